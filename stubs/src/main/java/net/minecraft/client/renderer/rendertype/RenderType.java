// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType (not served): only the members this mod uses.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** A named draw setup: pipeline plus the textures bound to its samplers. */
public class RenderType {
	private final String name;
	private final RenderPipeline pipeline;
	private final Map<String, Identifier> textures;

	public RenderType(String name, RenderPipeline pipeline, Map<String, Identifier> textures) {
		this.name = name;
		this.pipeline = pipeline;
		this.textures = Map.copyOf(textures);
	}

	public String name() {
		return this.name;
	}

	public RenderPipeline pipeline() {
		return this.pipeline;
	}

	public Map<String, Identifier> textures() {
		return this.textures;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("RenderType[").append(this.name).append(':').append(this.pipeline);
		this.textures.forEach((sampler, texture) -> builder.append(", ").append(sampler).append('=').append(texture));
		return builder.append(']').toString();
	}
}

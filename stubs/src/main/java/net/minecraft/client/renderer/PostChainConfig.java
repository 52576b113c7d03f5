// Stand-in for Minecraft's net.minecraft.client.renderer.PostChainConfig (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;

/** A post chain description: its internal targets and its passes. */
public record PostChainConfig(Map<Identifier, InternalTarget> internalTargets, List<Pass> passes) {
	public PostChainConfig {
		internalTargets = Map.copyOf(internalTargets);
		passes = List.copyOf(passes);
	}

	/** A target the chain owns; without a size it follows the screen size. */
	public record InternalTarget(Optional<Integer> width, Optional<Integer> height, boolean persistent, int clearColor) {
	}

	public record Pass(Identifier vertexShaderId, Identifier fragmentShaderId, List<Input> inputs, Identifier outputTarget,
			Map<String, List<UniformValue>> uniforms) {
		public Pass {
			inputs = List.copyOf(inputs);
			uniforms = Map.copyOf(uniforms);
		}

		public Identifier programId() {
			return this.fragmentShaderId;
		}
	}

	/** A sampler input of a pass. */
	public sealed interface Input permits TextureInput, TargetInput {
		String samplerName();

		Set<Identifier> referencedTargets();
	}

	/** A texture resource input of a fixed size. */
	public record TextureInput(String samplerName, Identifier location, int width, int height, boolean bilinear) implements Input {
		@Override
		public Set<Identifier> referencedTargets() {
			return Set.of();
		}
	}

	/** The colour (or depth) of a chain target. */
	public record TargetInput(String samplerName, Identifier targetId, boolean useDepthBuffer, boolean bilinear) implements Input {
		@Override
		public Set<Identifier> referencedTargets() {
			return Set.of(this.targetId);
		}
	}
}

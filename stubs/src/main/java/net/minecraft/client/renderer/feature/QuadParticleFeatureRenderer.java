// Stand-in for Minecraft's net.minecraft.client.renderer.feature.QuadParticleFeatureRenderer (not served): only the members this mod uses.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;

/**
 * Draws quad particles: each submitted render state becomes a group whose layers are staged into
 * vertex draws, then drawn layer by layer.
 */
public class QuadParticleFeatureRenderer {
	private final List<Group> groups = new ArrayList<>();
	private GpuBufferSlice dynamicTransforms;

	public void prepare(FeatureFrameContext context, List<Submit> submits, boolean translucent) {
		Map<SingleQuadParticle.Layer, StagedVertexBuffer.Draw> layers = new LinkedHashMap<>();
		StagedVertexBuffer staged = context.stagedVertexBuffer();
		for (Submit submit : submits) {
			for (SingleQuadParticle.Layer layer : submit.state().layers()) {
				if (layer.translucent() != translucent) {
					continue;
				}
				StagedVertexBuffer.Draw draw = staged.appendDraw(DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS);
				submit.state().buildLayer(layer, staged.getVertexBuilder(draw));
				layers.put(layer, draw);
			}
		}
		this.groups.add(new Group(layers, translucent));
	}

	public void executeGroup(FeatureFrameContext context, int index, List<Submit> submits, boolean strictlyOrdered) {
		if (index < 0 || index >= this.groups.size()) {
			return;
		}
		if (this.dynamicTransforms == null) {
			this.dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy());
		}
		Group group = this.groups.get(index);
		StagedVertexBuffer staged = context.stagedVertexBuffer();
		staged.upload();
		if (RenderSystem.tryGetDevice() == null) {
			return;
		}
		drawLayers(group.layers(), staged, context.textureManager(), this.dynamicTransforms);
	}

	private static void drawLayers(Map<SingleQuadParticle.Layer, StagedVertexBuffer.Draw> layers, StagedVertexBuffer staged,
			TextureManager textureManager, GpuBufferSlice dynamicTransforms) {
		for (Map.Entry<SingleQuadParticle.Layer, StagedVertexBuffer.Draw> entry : layers.entrySet()) {
			StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(entry.getValue());
			if (info == null) {
				continue;
			}
			SingleQuadParticle.Layer layer = entry.getKey();
			AbstractTexture texture = textureManager.getTexture(layer.textureAtlasLocation());
			try (RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder()
					.createRenderPass(() -> "Particles", null, java.util.Optional.empty())) {
				renderPass.setPipeline(layer.pipeline());
				RenderSystem.bindDefaultUniforms(renderPass);
				renderPass.setUniform("DynamicTransforms", dynamicTransforms);
				renderPass.setVertexBuffer(0, info.vertexBuffer().slice());
				renderPass.setIndexBuffer(info.indexBuffer(), info.indexType());
				renderPass.bindTexture("Sampler0", texture.getTextureView(), texture.getSampler());
				renderPass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
			}
		}
	}

	public void endFrame() {
		this.groups.clear();
		this.dynamicTransforms = null;
	}

	/** One particle render state to draw. */
	public record Submit(QuadParticleRenderState state) {
	}

	private record Group(Map<SingleQuadParticle.Layer, StagedVertexBuffer.Draw> layers, boolean translucent) {
	}

	/** Reused vertex storage for particle groups. */
	static final class ParticleBufferCache {
		private final Map<SingleQuadParticle.Layer, StagedVertexBuffer.Draw> draws = new LinkedHashMap<>();

		Map<SingleQuadParticle.Layer, StagedVertexBuffer.Draw> draws() {
			return this.draws;
		}
	}
}

// Stand-in for Minecraft's net.minecraft.client.renderer.PostPass (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** One full-screen pass of a post chain: reads its inputs, draws into its output target. */
/*
 * The mod's PostPassAccessor and PostPassExecutionGateMixin are not applied here (no mixin
 * runtime), so this stand-in implements the accessor and reads the gate itself, as the applied
 * mixins would.
 */
public class PostPass implements AutoCloseable, com.quavolin.mixin.client.accessor.PostPassAccessor {
	private final String name;
	private final RenderPipeline pipeline;
	private final Identifier outputTargetId;
	private final Map<String, List<UniformValue>> uniforms;
	private final Map<String, GpuBuffer> customUniforms = new HashMap<>();
	private final List<PostChainConfig.Input> inputs;
	private int executions;

	public PostPass(String name, RenderPipeline pipeline, Identifier outputTargetId, Map<String, List<UniformValue>> uniforms,
			List<PostChainConfig.Input> inputs) {
		this.name = name;
		this.pipeline = pipeline;
		this.outputTargetId = outputTargetId;
		this.uniforms = Map.copyOf(uniforms);
		this.inputs = List.copyOf(inputs);
		for (Map.Entry<String, List<UniformValue>> block : this.uniforms.entrySet()) {
			int size = Math.max(16, block.getValue().size() * 16);
			GpuBuffer buffer = RenderSystem.tryGetDevice() != null
					? RenderSystem.getDevice().createBuffer(() -> name + " " + block.getKey(), GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_MAP_WRITE, size)
					: new GpuBuffer(name + " " + block.getKey(), GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_MAP_WRITE, size);
			try (GpuBufferSlice.MappedView view = buffer.map(false, true)) {
				Std140Builder builder = Std140Builder.intoBuffer(view.data());
				for (UniformValue value : block.getValue()) {
					value.writeTo(builder);
				}
			}
			this.customUniforms.put(block.getKey(), buffer);
		}
	}

	/** The uniform blocks bound by name when the pass runs (the map may be changed). */
	public Map<String, GpuBuffer> customUniforms() {
		return this.customUniforms;
	}

	public String name() {
		return this.name;
	}

	public RenderPipeline pipeline() {
		return this.pipeline;
	}

	public Identifier outputTargetId() {
		return this.outputTargetId;
	}

	public Map<String, List<UniformValue>> uniforms() {
		return this.uniforms;
	}

	public List<PostChainConfig.Input> inputs() {
		return this.inputs;
	}

	@Override
	public String bloom$getName() {
		return this.name;
	}

	@Override
	public RenderPipeline bloom$getPipeline() {
		return this.pipeline;
	}

	@Override
	public Map<String, GpuBuffer> bloom$getCustomUniforms() {
		return this.customUniforms;
	}

	/** Times the pass body ran. */
	public int executions() {
		return this.executions;
	}

	public void addToFrame(FrameGraphBuilder frameGraphBuilder, Map<Identifier, ResourceHandle<RenderTarget>> targets, GpuBufferSlice projection) {
		if (com.quavolin.client.render.PostPassExecutionGate.isSkipped(this)) {
			return;
		}
		FramePass framePass = frameGraphBuilder.addPass(this.name);
		for (PostChainConfig.Input input : this.inputs) {
			if (input instanceof PostChainConfig.TargetInput targetInput) {
				ResourceHandle<RenderTarget> handle = targets.get(targetInput.targetId());
				if (handle == null) {
					throw new IllegalStateException("Missing handle for target " + targetInput.targetId());
				}
				framePass.reads(handle);
			}
		}
		ResourceHandle<RenderTarget> output = targets.get(this.outputTargetId);
		if (output == null) {
			throw new IllegalStateException("Missing handle for target " + this.outputTargetId);
		}
		ResourceHandle<RenderTarget> written = framePass.readsAndWrites(output);
		targets.put(this.outputTargetId, written);
		framePass.executes(() -> {
			this.executions++;
			RenderTarget target = written.get();
			// Without a device or a colour view this stub's pass only counts the run and returns,
			// unlike Minecraft, where the pass opens a render pass and draws.
			if (RenderSystem.tryGetDevice() == null || target.getColorTextureView() == null) {
				return;
			}
			try (RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder()
					.createRenderPass(() -> "Post pass " + this.name, target.getColorTextureView(), Optional.empty())) {
				renderPass.setPipeline(this.pipeline);
				RenderSystem.bindDefaultUniforms(renderPass);
				renderPass.setUniform("Projection", projection);
				this.customUniforms.forEach(renderPass::setUniform);
				// Only target inputs get a sampler in this stub; a TextureInput is skipped, unlike
				// Minecraft, which binds the texture that input names.
				for (PostChainConfig.Input input : this.inputs) {
					if (input instanceof PostChainConfig.TargetInput targetInput) {
						RenderTarget source = targets.get(targetInput.targetId()).get();
						renderPass.bindTexture(targetInput.samplerName() + "Sampler",
								targetInput.useDepthBuffer() ? source.getDepthTextureView() : source.getColorTextureView(),
								RenderSystem.getSamplerCache().getClampToEdge(targetInput.bilinear() ? FilterMode.LINEAR : FilterMode.NEAREST));
					}
				}
				renderPass.draw(0, 3);
			}
		});
	}

	@Override
	public void close() {
		this.customUniforms.values().forEach(GpuBuffer::close);
	}
}

// Stand-in for Minecraft's com.mojang.blaze3d.opengl.GlRenderPass (not served): keeps what it is given; draws count only.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class GlRenderPass implements RenderPass {
	private final String label;
	private final GpuTextureView colorTexture;
	private final GpuTextureView depthTexture;
	private final Map<String, GpuTextureView> textures = new HashMap<>();
	private final Map<String, GpuBufferSlice> uniforms = new HashMap<>();
	private RenderPipeline pipeline;
	private int drawCount;
	private boolean closed;

	public GlRenderPass(String label, GpuTextureView colorTexture, GpuTextureView depthTexture) {
		this.label = label;
		this.colorTexture = colorTexture;
		this.depthTexture = depthTexture;
	}

	public String label() {
		return this.label;
	}

	public GpuTextureView colorTexture() {
		return this.colorTexture;
	}

	public GpuTextureView depthTexture() {
		return this.depthTexture;
	}

	public RenderPipeline pipeline() {
		return this.pipeline;
	}

	public int drawCount() {
		return this.drawCount;
	}

	@Override
	public void pushDebugGroup(Supplier<String> label) {
	}

	@Override
	public void popDebugGroup() {
	}

	@Override
	public void setPipeline(RenderPipeline pipeline) {
		this.pipeline = pipeline;
	}

	@Override
	public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
		this.textures.put(name, texture);
	}

	@Override
	public void setUniform(String name, GpuBuffer buffer) {
		this.uniforms.put(name, buffer == null ? null : buffer.slice());
	}

	@Override
	public void setUniform(String name, GpuBufferSlice slice) {
		this.uniforms.put(name, slice);
	}

	/**
	 * Scissor state is ignored here; the real pass clips later draws to this rectangle.
	 */
	@Override
	public void enableScissor(int x, int y, int width, int height) {
	}

	@Override
	public void disableScissor() {
	}

	/**
	 * Vertex and index buffers are dropped here, unlike the real pass, which binds them for its
	 * draws.
	 */
	@Override
	public void setVertexBuffer(int slot, GpuBufferSlice slice) {
	}

	@Override
	public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType indexType) {
	}

	@Override
	public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
		if (this.pipelineCompiles()) {
			this.drawCount++;
		}
	}

	@Override
	public void draw(int firstVertex, int vertexCount) {
		if (this.pipelineCompiles()) {
			this.drawCount++;
		}
	}

	/** As the game: nothing draws with a pipeline that does not compile. */
	private boolean pipelineCompiles() {
		return this.pipeline == null || RenderSystem.tryGetDevice() == null || RenderSystem.getDevice().precompilePipeline(this.pipeline).isValid();
	}

	@Override
	public void close() {
		this.closed = true;
	}
}

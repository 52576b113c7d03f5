// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderPass (not served): only the members this mod uses.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

public interface RenderPass extends AutoCloseable {
	void pushDebugGroup(java.util.function.Supplier<String> label);

	void popDebugGroup();

	void setPipeline(RenderPipeline pipeline);

	void bindTexture(String name, GpuTextureView texture, GpuSampler sampler);

	void setUniform(String name, GpuBuffer buffer);

	void setUniform(String name, GpuBufferSlice slice);

	void enableScissor(int x, int y, int width, int height);

	void disableScissor();

	void setVertexBuffer(int slot, GpuBufferSlice slice);

	void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType indexType);

	void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance);

	void draw(int firstVertex, int vertexCount);

	@Override
	void close();
}

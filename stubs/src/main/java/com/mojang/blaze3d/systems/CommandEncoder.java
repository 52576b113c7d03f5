// Stand-in for Minecraft's com.mojang.blaze3d.systems.CommandEncoder (not served): only the members this mod uses.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import org.joml.Vector4f;
import org.joml.Vector4fc;

public interface CommandEncoder {
	RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, Optional<Vector4f> clearColor);

	RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, Optional<Vector4f> clearColor,
			GpuTextureView depthTexture, OptionalDouble clearDepth);

	void clearColorTexture(GpuTexture texture, Vector4fc color);

	void clearColorAndDepthTextures(GpuTexture colorTexture, Vector4fc color, GpuTexture depthTexture, double clearDepth);

	void clearDepthTexture(GpuTexture depthTexture, double clearDepth);

	void writeToBuffer(GpuBufferSlice slice, ByteBuffer data);

	GpuBufferSlice.MappedView mapBuffer(GpuBufferSlice slice, boolean read, boolean write);

	void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel);

	void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel,
			int x, int y, int width, int height);

	void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY,
			int sourceX, int sourceY, int width, int height);
}

// Stand-in for Minecraft's com.mojang.blaze3d.opengl.GlCommandEncoder (not served): commands are accepted and do nothing.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import org.joml.Vector4f;
import org.joml.Vector4fc;

public class GlCommandEncoder implements CommandEncoder {
	/** Where the opened render passes are recorded (the device's list). */
	private final java.util.List<GlRenderPass> opened;

	public GlCommandEncoder() {
		this(new java.util.ArrayList<>());
	}

	public GlCommandEncoder(java.util.List<GlRenderPass> opened) {
		this.opened = opened;
	}

	/**
	 * The clear color is ignored and the pass is only recorded in the shared list, while the real
	 * encoder clears the color target when the pass opens.
	 */
	@Override
	public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, Optional<Vector4f> clearColor) {
		GlRenderPass pass = new GlRenderPass(label == null ? null : label.get(), colorTexture, null);
		this.opened.add(pass);
		return pass;
	}

	@Override
	public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, Optional<Vector4f> clearColor,
			GpuTextureView depthTexture, OptionalDouble clearDepth) {
		GlRenderPass pass = new GlRenderPass(label == null ? null : label.get(), colorTexture, depthTexture);
		this.opened.add(pass);
		return pass;
	}

	/**
	 * Empty here, whereas the real encoder clears these textures on the GPU.
	 */
	@Override
	public void clearColorTexture(GpuTexture texture, Vector4fc color) {
	}

	@Override
	public void clearColorAndDepthTextures(GpuTexture colorTexture, Vector4fc color, GpuTexture depthTexture, double clearDepth) {
	}

	@Override
	public void clearDepthTexture(GpuTexture depthTexture, double clearDepth) {
	}

	@Override
	public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
		ByteBuffer target = slice.buffer().storage().duplicate();
		target.position((int) slice.offset());
		target.put(data.duplicate());
	}

	@Override
	public GpuBufferSlice.MappedView mapBuffer(GpuBufferSlice slice, boolean read, boolean write) {
		return slice.map(read, write);
	}

	/** No pixels exist to copy; the callback still runs, as the copy "completed". */
	@Override
	public void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel) {
		if (callback != null) {
			callback.run();
		}
	}

	@Override
	public void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel,
			int x, int y, int width, int height) {
		if (callback != null) {
			callback.run();
		}
	}

	@Override
	public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY,
			int sourceX, int sourceY, int width, int height) {
	}
}

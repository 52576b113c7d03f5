// Stand-in for Minecraft's com.mojang.blaze3d.opengl.GlDevice (not served): an inert device; nothing reaches a GPU.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

/** Inert device: creates holder objects that keep labels, sizes and formats; draws do nothing. */
public class GlDevice implements GpuDevice {
	private final DeviceInfo deviceInfo;
	private final int maxTextureSize;
	private int nextTextureId = 1;
	private boolean closed;
	/** The render passes opened through this device's encoders, in order (a caller may clear it). */
	public final java.util.List<GlRenderPass> renderPasses = new java.util.ArrayList<>();

	public GlDevice() {
		this(new DeviceInfo("Stand-in renderer", "Stand-in vendor", "OpenGL", "none"), 16384);
	}

	public GlDevice(DeviceInfo deviceInfo, int maxTextureSize) {
		this.deviceInfo = deviceInfo;
		this.maxTextureSize = maxTextureSize;
	}

	@Override
	public CommandEncoder createCommandEncoder() {
		return new GlCommandEncoder(this.renderPasses);
	}

	@Override
	public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		return this.createTexture(label == null ? null : label.get(), usage, format, width, height, depthOrLayers, mipLevels);
	}

	@Override
	public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		return new GlTexture(usage, label, format, width, height, depthOrLayers, mipLevels, this.nextTextureId++);
	}

	@Override
	public GpuTextureView createTextureView(GpuTexture texture) {
		return this.createTextureView(texture, 0, texture.getMipLevels());
	}

	@Override
	public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
		return new GpuTextureView(texture, baseMipLevel, mipLevels);
	}

	@Override
	public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
		return new GpuBuffer(label == null ? null : label.get(), usage, size);
	}

	@Override
	public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
		GpuBuffer buffer = new GpuBuffer(label == null ? null : label.get(), usage, data.remaining());
		buffer.storage().put(data.duplicate());
		buffer.storage().clear();
		return buffer;
	}

	@Override
	public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
		return () -> pipeline != null;
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return this.deviceInfo;
	}

	@Override
	public int getMaxTextureSize() {
		return this.maxTextureSize;
	}

	public boolean isClosed() {
		return this.closed;
	}

	@Override
	public void close() {
		this.closed = true;
	}
}

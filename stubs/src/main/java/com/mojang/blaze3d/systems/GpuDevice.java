// Stand-in for Minecraft's com.mojang.blaze3d.systems.GpuDevice (not served): only the members this mod uses.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

public interface GpuDevice {
	CommandEncoder createCommandEncoder();

	GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels);

	GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels);

	GpuTextureView createTextureView(GpuTexture texture);

	GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels);

	GpuBuffer createBuffer(Supplier<String> label, int usage, long size);

	GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data);

	CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline);

	DeviceInfo getDeviceInfo();

	int getMaxTextureSize();

	void close();
}

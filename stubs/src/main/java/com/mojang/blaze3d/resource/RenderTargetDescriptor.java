// Stand-in for Minecraft's com.mojang.blaze3d.resource.RenderTargetDescriptor (not served): only the members this mod uses.
package com.mojang.blaze3d.resource;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import org.joml.Vector4fc;

public record RenderTargetDescriptor(int width, int height, boolean useDepth, Vector4fc clearColor, GpuFormat format)
		implements ResourceDescriptor<RenderTarget> {
	@Override
	public RenderTarget allocate() {
		return new TextureTarget(null, this.width, this.height, this.useDepth, this.format);
	}

	@Override
	public void prepare(RenderTarget target) {
		// Clearing is skipped when no device is installed; Minecraft's version clears through
		// RenderSystem.getDevice() without this check.
		if (RenderSystem.tryGetDevice() != null) {
			if (this.useDepth) {
				RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(target.getColorTexture(), this.clearColor, target.getDepthTexture(), 1.0);
			} else {
				RenderSystem.getDevice().createCommandEncoder().clearColorTexture(target.getColorTexture(), this.clearColor);
			}
		}
	}

	@Override
	public void free(RenderTarget target) {
		target.destroyBuffers();
	}

	@Override
	public boolean canUsePhysicalResource(ResourceDescriptor<?> other) {
		return other instanceof RenderTargetDescriptor descriptor
				&& this.width == descriptor.width && this.height == descriptor.height
				&& this.useDepth == descriptor.useDepth && this.format == descriptor.format;
	}
}

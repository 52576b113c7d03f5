// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderTarget (not served): only the members this mod uses.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** A colour (+ optional depth) target made of inert texture holders. */
public abstract class RenderTarget {
	public int width;
	public int height;
	public int viewWidth;
	public int viewHeight;
	protected final String label;
	public final boolean useDepth;
	protected final GpuFormat colorFormat;
	protected GpuTexture colorTexture;
	protected GpuTextureView colorTextureView;
	protected GpuTexture depthTexture;
	protected GpuTextureView depthTextureView;

	public RenderTarget(String label, boolean useDepth, GpuFormat colorFormat) {
		this.label = label;
		this.useDepth = useDepth;
		this.colorFormat = colorFormat;
	}

	public RenderTarget(String label, boolean useDepth) {
		this(label, useDepth, GpuFormat.RGBA8_UNORM);
	}

	public void resize(int width, int height) {
		this.destroyBuffers();
		this.createBuffers(width, height);
	}

	public void destroyBuffers() {
		if (this.depthTexture != null) {
			this.depthTextureView.close();
			this.depthTexture.close();
			this.depthTextureView = null;
			this.depthTexture = null;
		}
		if (this.colorTexture != null) {
			this.colorTextureView.close();
			this.colorTexture.close();
			this.colorTextureView = null;
			this.colorTexture = null;
		}
	}

	public void createBuffers(int width, int height) {
		int usage = GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_COPY_SRC | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT;
		// With no device installed this falls back to bare texture holders instead of failing as
		// Minecraft's RenderSystem.getDevice() does, and views are built directly rather than
		// through the device.
		GpuDevice device = RenderSystem.tryGetDevice();
		this.viewWidth = width;
		this.viewHeight = height;
		this.width = width;
		this.height = height;
		if (this.useDepth) {
			this.depthTexture = device != null
					? device.createTexture(this.label + " / Depth", usage, GpuFormat.DEPTH32_FLOAT, width, height, 1, 1)
					: new GpuTexture(usage, this.label + " / Depth", GpuFormat.DEPTH32_FLOAT, width, height, 1, 1);
			this.depthTextureView = new GpuTextureView(this.depthTexture, 0, 1);
		}
		this.colorTexture = device != null
				? device.createTexture(this.label + " / Color", usage, this.colorFormat, width, height, 1, 1)
				: new GpuTexture(usage, this.label + " / Color", this.colorFormat, width, height, 1, 1);
		this.colorTextureView = new GpuTextureView(this.colorTexture, 0, 1);
	}

	/** Copies depth from another target (no pixels exist here: a no-op on the holders). */
	public void copyDepthFrom(RenderTarget other) {
	}

	public GpuTexture getColorTexture() {
		return this.colorTexture;
	}

	public GpuTextureView getColorTextureView() {
		return this.colorTextureView;
	}

	public GpuTexture getDepthTexture() {
		return this.depthTexture;
	}

	public GpuTextureView getDepthTextureView() {
		return this.depthTextureView;
	}
}

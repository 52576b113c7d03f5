// Stand-in for Minecraft's com.mojang.blaze3d.textures.GpuTexture (not served): only the members this mod uses.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

/** Inert GPU texture: keeps its label, size and format. */
public class GpuTexture implements AutoCloseable {
	public static final int USAGE_COPY_DST = 1;
	public static final int USAGE_COPY_SRC = 2;
	public static final int USAGE_TEXTURE_BINDING = 4;
	public static final int USAGE_RENDER_ATTACHMENT = 8;

	private final int usage;
	private final String label;
	private final GpuFormat format;
	private final int width;
	private final int height;
	private final int depthOrLayers;
	private final int mipLevels;
	private boolean closed;

	public GpuTexture(int usage, String label, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		this.usage = usage;
		this.label = label;
		this.format = format;
		this.width = width;
		this.height = height;
		this.depthOrLayers = depthOrLayers;
		this.mipLevels = mipLevels;
	}

	public int usage() {
		return this.usage;
	}

	public GpuFormat getFormat() {
		return this.format;
	}

	public int getWidth(int mipLevel) {
		return Math.max(1, this.width >> mipLevel);
	}

	public int getHeight(int mipLevel) {
		return Math.max(1, this.height >> mipLevel);
	}

	public int getMipLevels() {
		return this.mipLevels;
	}

	public boolean isClosed() {
		return this.closed;
	}

	@Override
	public void close() {
		// Closing only sets a flag here; in Minecraft the GPU texture is abstract and its backend
		// implementation frees the GPU storage on close.
		this.closed = true;
	}
}

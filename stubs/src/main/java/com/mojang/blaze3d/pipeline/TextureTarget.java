// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.TextureTarget (not served): only the members this mod uses.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

public class TextureTarget extends RenderTarget {
	public TextureTarget(String label, int width, int height, boolean useDepth, GpuFormat colorFormat) {
		super(label, useDepth, colorFormat);
		this.createBuffers(width, height);
	}

	public TextureTarget(String label, int width, int height, boolean useDepth) {
		this(label, width, height, useDepth, GpuFormat.RGBA8_UNORM);
	}
}

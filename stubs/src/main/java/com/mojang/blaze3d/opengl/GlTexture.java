// Stand-in for Minecraft's com.mojang.blaze3d.opengl.GlTexture (not served): only the members this mod uses.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;

/** An OpenGL texture holder: keeps the GL id it is given (no GL calls). */
public class GlTexture extends GpuTexture {
	private final int id;

	public GlTexture(int usage, String label, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels, int id) {
		super(usage, label, format, width, height, depthOrLayers, mipLevels);
		this.id = id;
	}

	public int glId() {
		return this.id;
	}
}

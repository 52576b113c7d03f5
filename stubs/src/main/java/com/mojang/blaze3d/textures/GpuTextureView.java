// Stand-in for Minecraft's com.mojang.blaze3d.textures.GpuTextureView (not served): only the members this mod uses.
package com.mojang.blaze3d.textures;

/** Inert view of a texture mip range. */
public class GpuTextureView implements AutoCloseable {
	private final GpuTexture texture;
	private final int baseMipLevel;
	private final int mipLevels;
	private boolean closed;

	public GpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
		this.texture = texture;
		this.baseMipLevel = baseMipLevel;
		this.mipLevels = mipLevels;
	}

	public GpuTexture texture() {
		return this.texture;
	}

	public int baseMipLevel() {
		return this.baseMipLevel;
	}

	public int mipLevels() {
		return this.mipLevels;
	}

	public int getWidth(int mipLevel) {
		return this.texture.getWidth(mipLevel + this.baseMipLevel);
	}

	public int getHeight(int mipLevel) {
		return this.texture.getHeight(mipLevel + this.baseMipLevel);
	}

	public boolean isClosed() {
		return this.closed;
	}

	@Override
	public void close() {
		this.closed = true;
	}
}

// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture (not served): only the members this mod uses.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.systems.RenderSystem;

/** Holds a GPU texture, its view and sampler. */
public abstract class AbstractTexture implements AutoCloseable {
	protected GpuTexture texture;
	protected GpuTextureView textureView;
	protected GpuSampler sampler;

	public GpuTexture getTexture() {
		if (this.texture == null) {
			throw new IllegalStateException("Texture does not exist, can't get it before something initializes it");
		}
		return this.texture;
	}

	public GpuTextureView getTextureView() {
		if (this.textureView == null) {
			throw new IllegalStateException("Texture view does not exist, can't get it before something initializes it");
		}
		return this.textureView;
	}

	public GpuSampler getSampler() {
		if (this.sampler == null) {
			RenderSystem.SamplerCache cache = RenderSystem.getSamplerCache();
			this.sampler = cache != null ? cache.getClampToEdge(FilterMode.NEAREST)
					: new GpuSampler(com.mojang.blaze3d.textures.AddressMode.CLAMP_TO_EDGE, com.mojang.blaze3d.textures.AddressMode.CLAMP_TO_EDGE, FilterMode.NEAREST, FilterMode.NEAREST);
		}
		return this.sampler;
	}

	/** Makes (or replaces) the texture holder for a width x height image. */
	protected void createTexture(String label, int width, int height, int mipLevels) {
		// Only the old GPU holders go here: a subclass's close() also drops its pixels.
		if (this.texture != null) {
			this.texture.close();
		}
		if (this.textureView != null) {
			this.textureView.close();
		}
		int usage = GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING;
		this.texture = RenderSystem.tryGetDevice() != null
				? RenderSystem.getDevice().createTexture(label, usage, com.mojang.blaze3d.GpuFormat.RGBA8_UNORM, width, height, 1, mipLevels)
				: new GpuTexture(usage, label, com.mojang.blaze3d.GpuFormat.RGBA8_UNORM, width, height, 1, mipLevels);
		this.textureView = new GpuTextureView(this.texture, 0, mipLevels);
	}

	@Override
	public void close() {
		if (this.texture != null) {
			this.texture.close();
			this.texture = null;
		}
		if (this.textureView != null) {
			this.textureView.close();
			this.textureView = null;
		}
	}
}

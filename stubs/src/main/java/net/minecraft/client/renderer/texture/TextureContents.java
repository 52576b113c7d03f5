// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureContents (not served): only the members this mod uses.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;

public record TextureContents(NativeImage image, TextureMetadataSection metadata) implements AutoCloseable {
	public boolean blur() {
		return this.metadata != null && this.metadata.blur();
	}

	public boolean clamp() {
		return this.metadata != null && this.metadata.clamp();
	}

	@Override
	public void close() {
		this.image.close();
	}
}

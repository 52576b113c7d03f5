// Stand-in for Minecraft's net.minecraft.client.renderer.texture.MissingTextureAtlasSprite (not served): only the members this mod uses.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;

public final class MissingTextureAtlasSprite {
	private static final Identifier MISSING_TEXTURE_LOCATION = Identifier.withDefaultNamespace("missingno");

	private MissingTextureAtlasSprite() {
	}

	public static Identifier getLocation() {
		return MISSING_TEXTURE_LOCATION;
	}

	/** The 16x16 magenta/black checker image. */
	public static NativeImage generateMissingImage() {
		NativeImage image = new NativeImage(16, 16, false);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				image.setPixel(x, y, (y < 8 ^ x < 8) ? 0xFFF800F8 : 0xFF000000);
			}
		}
		return image;
	}

	public static SpriteContents create() {
		return new SpriteContents(MISSING_TEXTURE_LOCATION, new FrameSize(16, 16), generateMissingImage());
	}
}

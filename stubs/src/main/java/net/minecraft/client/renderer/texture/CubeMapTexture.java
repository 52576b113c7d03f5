// Stand-in for Minecraft's net.minecraft.client.renderer.texture.CubeMapTexture (not served): only the members this mod uses.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.InputStream;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** Six panorama faces stacked vertically in one image. */
public class CubeMapTexture extends ReloadableTexture {
	private static final String[] SUFFIXES = {"_1.png", "_3.png", "_5.png", "_4.png", "_0.png", "_2.png"};

	/**
	 * No apply override here, so the inherited one sizes the texture to the whole stacked strip in
	 * one layer; vanilla makes a six-layer cube-compatible texture from it.
	 */
	public CubeMapTexture(Identifier base) {
		super(base);
	}

	@Override
	public TextureContents loadContents(ResourceManager resourceManager) throws IOException {
		Identifier base = this.resourceId();
		NativeImage stacked = null;
		int faceWidth = -1;
		int faceHeight = -1;
		try {
			for (int i = 0; i < SUFFIXES.length; i++) {
				Identifier faceId = base.withSuffix(SUFFIXES[i]);
				try (InputStream input = resourceManager.getResourceOrThrow(faceId).open();
						NativeImage face = NativeImage.read(input)) {
					if (stacked == null) {
						faceWidth = face.getWidth();
						faceHeight = face.getHeight();
						stacked = new NativeImage(faceWidth, faceHeight * SUFFIXES.length, false);
					} else if (face.getWidth() != faceWidth || face.getHeight() != faceHeight) {
						throw new IOException("Image dimensions of cubemap '" + base + "' sides do not match");
					}
					face.copyRect(stacked, 0, 0, 0, i * faceHeight, faceWidth, faceHeight, false, false);
				}
			}
			return new TextureContents(stacked, new TextureMetadataSection(true, false, MipmapStrategy.MEAN, 0.0F));
		} catch (IOException exception) {
			if (stacked != null) {
				stacked.close();
			}
			throw exception;
		}
	}
}

// Stand-in for Minecraft's net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader (not served): only the members this mod uses.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/** Decodes a sprite image resource into SpriteContents (one frame: the whole image). */
@FunctionalInterface
public interface SpriteResourceLoader {
	static SpriteResourceLoader create(Collection<?> additionalMetadataSections) {
		return (id, resource) -> {
			NativeImage image;
			try (InputStream input = resource.open()) {
				image = NativeImage.read(input);
			} catch (IOException exception) {
				return null;
			}
			return new SpriteContents(id, new FrameSize(image.getWidth(), image.getHeight()), image);
		};
	}

	SpriteContents loadSprite(Identifier id, Resource resource);
}

// Stand-in for Minecraft's net.minecraft.client.renderer.texture.SpriteLoader (not served): only the members this mod uses.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.Identifier;

public class SpriteLoader {
	/** A stitched atlas ready to upload. */
	public record Preparations(int width, int height, int mipLevel, TextureAtlasSprite missing,
			Map<Identifier, TextureAtlasSprite> regions, CompletableFuture<Void> readyForUpload) {

		public TextureAtlasSprite getSprite(Identifier id) {
			return this.regions.get(id);
		}
	}
}

// Stand-in for Minecraft's net.minecraft.client.resources.model.sprite.Material (not served): only the members this mod uses.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/** A texture in an atlas. */
public record Material(Identifier atlasLocation, Identifier texture) {
	/** A material resolved to its sprite. */
	public record Baked(TextureAtlasSprite sprite, boolean forceTranslucent) {
		public Baked(TextureAtlasSprite sprite) {
			this(sprite, false);
		}
	}
}

// Stand-in for Minecraft's net.minecraft.client.particle.SpriteSet (not served): only the members this mod uses.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
	TextureAtlasSprite get(int age, int lifetime);

	TextureAtlasSprite get(RandomSource random);

	TextureAtlasSprite first();
}

// Stand-in for Fabric API's net.fabricmc.fabric.api.client.particle.v1.FabricSpriteSet (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.List;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** The sprites of one particle type, handed to a {@link ParticleProviderRegistry.PendingParticleProvider}. */
public interface FabricSpriteSet extends SpriteSet {
	List<TextureAtlasSprite> getSprites();
}

// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas (not served): only the members this mod uses.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** An atlas: the sprites of its last upload, by name, and its size. */
/*
 * The mod's TextureAtlasAccessor mixin is not applied here (no mixin runtime), so this stand-in
 * implements the accessor itself, as the applied mixin would.
 */
public class TextureAtlas extends AbstractTexture implements com.quavolin.mixin.client.accessor.TextureAtlasAccessor {
	public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
	public static final Identifier LOCATION_ITEMS = Identifier.withDefaultNamespace("textures/atlas/items.png");
	public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");
	private static final int DEFAULT_MAX_TEXTURE_SIZE = 16384;

	private final Identifier location;
	private Map<Identifier, TextureAtlasSprite> texturesByName = Map.of();
	private TextureAtlasSprite missingSprite;
	private int width;
	private int height;
	private int mipLevel;

	public TextureAtlas(Identifier location) {
		this.location = location;
	}

	public void upload(SpriteLoader.Preparations preparations) {
		this.width = preparations.width();
		this.height = preparations.height();
		this.mipLevel = preparations.mipLevel();
		this.createTexture(this.location.toString(), this.width, this.height, this.mipLevel + 1);
		this.texturesByName = Map.copyOf(preparations.regions());
		this.missingSprite = preparations.missing();
	}

	public TextureAtlasSprite getSprite(Identifier id) {
		TextureAtlasSprite sprite = this.texturesByName.get(id);
		return sprite != null ? sprite : this.missingSprite;
	}

	public TextureAtlasSprite missingSprite() {
		return this.missingSprite;
	}

	public Identifier location() {
		return this.location;
	}

	public int maxSupportedTextureSize() {
		return RenderSystem.tryGetDevice() != null ? RenderSystem.getDevice().getMaxTextureSize() : DEFAULT_MAX_TEXTURE_SIZE;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	@Override
	public Map<Identifier, TextureAtlasSprite> bloom$getTexturesByName() {
		return this.texturesByName;
	}

	@Override
	public int bloom$getWidth() {
		return this.width;
	}

	@Override
	public int bloom$getHeight() {
		return this.height;
	}
}

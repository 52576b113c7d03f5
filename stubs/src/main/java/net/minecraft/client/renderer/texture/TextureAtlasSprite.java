// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite (not served): only the members this mod uses.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A region of an atlas: position, size and its u0/u1/v0/v1. */
public class TextureAtlasSprite {
	private final Identifier atlasLocation;
	private final SpriteContents contents;
	private final int x;
	private final int y;
	private final int padding;
	private final float u0;
	private final float u1;
	private final float v0;
	private final float v1;

	public TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y, int padding) {
		this.atlasLocation = atlasLocation;
		this.contents = contents;
		this.padding = padding;
		this.x = x;
		this.y = y;
		this.u0 = (float) (x + padding) / atlasWidth;
		this.u1 = (float) (x + padding + contents.width()) / atlasWidth;
		this.v0 = (float) (y + padding) / atlasHeight;
		this.v1 = (float) (y + padding + contents.height()) / atlasHeight;
	}

	public Identifier atlasLocation() {
		return this.atlasLocation;
	}

	public SpriteContents contents() {
		return this.contents;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public float getU0() {
		return this.u0;
	}

	public float getU1() {
		return this.u1;
	}

	public float getV0() {
		return this.v0;
	}

	public float getV1() {
		return this.v1;
	}

	public float getU(float offset) {
		return this.u0 + (this.u1 - this.u0) * offset;
	}

	public float getV(float offset) {
		return this.v0 + (this.v1 - this.v0) * offset;
	}

	@Override
	public String toString() {
		return "TextureAtlasSprite{contents='" + this.contents.name() + "', u0=" + this.u0 + ", u1=" + this.u1 + ", v0=" + this.v0 + ", v1=" + this.v1 + "}";
	}
}

// Stand-in for Minecraft's net.minecraft.client.renderer.texture.ReloadableTexture (not served): only the members this mod uses.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture whose image is (re)loaded from resources. */
public abstract class ReloadableTexture extends AbstractTexture {
	private final Identifier resourceId;

	public ReloadableTexture(Identifier resourceId) {
		this.resourceId = resourceId;
	}

	public Identifier resourceId() {
		return this.resourceId;
	}

	public abstract TextureContents loadContents(ResourceManager resourceManager) throws IOException;

	/** Takes the loaded image: the holder is sized to it. */
	public void apply(TextureContents contents) {
		this.createTexture(this.resourceId.toString(), contents.image().getWidth(), contents.image().getHeight(), 1);
	}
}

// Stand-in for Minecraft's net.minecraft.client.renderer.texture.SimpleTexture (not served): only the members this mod uses.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture read from one PNG resource. */
public class SimpleTexture extends ReloadableTexture {
	public SimpleTexture(Identifier location) {
		super(location);
	}

	@Override
	public TextureContents loadContents(ResourceManager resourceManager) throws IOException {
		try (InputStream input = resourceManager.getResourceOrThrow(this.resourceId()).open()) {
			return new TextureContents(NativeImage.read(input), null);
		}
	}
}

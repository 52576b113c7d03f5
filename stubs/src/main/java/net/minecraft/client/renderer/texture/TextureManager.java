// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager (not served): only the members this mod uses.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** The textures registered by id. An unknown id gets a texture loaded from resources (or an empty holder). */
public class TextureManager implements AutoCloseable {

	private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(TextureManager.class);
	private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();
	private final ResourceManager resourceManager;

	public TextureManager(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	public AbstractTexture getTexture(Identifier location) {
		AbstractTexture texture = this.byPath.get(location);
		if (texture != null) {
			return texture;
		}
		SimpleTexture loaded = new SimpleTexture(location);
		this.registerAndLoad(location, loaded);
		return loaded;
	}

	public boolean hasTexture(Identifier location) {
		return this.byPath.containsKey(location);
	}

	public void register(Identifier location, AbstractTexture texture) {
		AbstractTexture previous = this.byPath.put(location, texture);
		if (previous != null && previous != texture) {
			previous.close();
		}
	}

	/** Registers the texture and loads its contents now (an empty 1x1 holder and a logged warning if loading fails). */
	public void registerAndLoad(Identifier location, ReloadableTexture texture) {
		this.register(location, texture);
		TextureContents contents = null;
		try {
			if (this.resourceManager != null) {
				contents = texture.loadContents(this.resourceManager);
			}
		} catch (IOException | RuntimeException exception) {
			LOGGER.warn("Failed to load texture {}: {}", location, exception.toString());
			contents = null;
		}
		if (contents != null) {
			try (TextureContents loaded = contents) {
				texture.apply(loaded);
			}
		} else {
			texture.createTexture(location.toString(), 1, 1, 1);
		}
	}

	public void release(Identifier location) {
		AbstractTexture texture = this.byPath.remove(location);
		if (texture != null) {
			texture.close();
		}
	}

	@Override
	public void close() {
		this.byPath.values().forEach(AbstractTexture::close);
		this.byPath.clear();
	}
}

package com.quavolin.client.render;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * Catalogue of the entity textures seen while rendering, so the bloom settings can offer every
 * entity texture the player has met, including those still at strength 0.
 */
public final class BloomEntityTextureCatalog {
    /**
     * Entity model textures live under these folders, in any namespace. Armour layers are worn by
     * entities and count too.
     */
    private static final String[] ENTITY_TEXTURE_PREFIXES = {
            "textures/entity/",
            "textures/models/armor/",
            "textures/entity_equipment/"
    };
    /**
     * Keeps a runaway mod (a new texture id every frame) from growing the catalogue without end.
     */
    private static final int MAX_ENTRIES = 4096;

    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();

    private BloomEntityTextureCatalog() {
    }

    /**
     * True for a texture under one of the entity folders. A null id is no entity texture.
     */
    public static boolean isEntityTexture(Identifier textureId) {
        if (textureId == null) {
            return false;
        }
        String path = textureId.getPath();
        for (String prefix : ENTITY_TEXTURE_PREFIXES) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the id under its full "namespace:path" form, the key the strength overrides use.
     */
    public static void recordEntityTexture(Identifier textureId) {
        if (textureId == null || SEEN.size() >= MAX_ENTRIES) {
            return;
        }
        SEEN.add(textureId.toString());
    }
}

/*
 * Mixin generates these getters on TextureAtlas, and callers cast an atlas to this interface to
 * read the three fields.
 */
package com.quavolin.mixin.client.accessor;

import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a stitched atlas's sprites by name and its size in texels.
 */
@Mixin(TextureAtlas.class)
public interface TextureAtlasAccessor {
    @Accessor("texturesByName")
    Map<Identifier, TextureAtlasSprite> bloom$getTexturesByName();

    /**
     * Width and height are counts of texels, so a texel position divided by them gives a UV in
     * 0..1.
     */
    @Accessor("width")
    int bloom$getWidth();

    @Accessor("height")
    int bloom$getHeight();
}

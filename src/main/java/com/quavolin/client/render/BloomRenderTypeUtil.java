package com.quavolin.client.render;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * Finds the texture a render type binds to its Sampler0, the id the entity bloom lookup is keyed
 * by.
 */
public final class BloomRenderTypeUtil {
    private static final String SAMPLER_NAME = "Sampler0";

    private BloomRenderTypeUtil() {
    }

    /**
     * The Sampler0 texture id, or null for a null render type or one without a Sampler0 texture.
     */
    public static Identifier sampler0Texture(RenderType renderType) {
        return renderType == null ? null : renderType.textures().get(SAMPLER_NAME);
    }
}

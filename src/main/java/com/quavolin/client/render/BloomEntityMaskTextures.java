package com.quavolin.client.render;

/**
 * The per-entity-texture bloom masks. Like {@link BloomMaskAtlas}, they are rebuilt from the mask
 * settings on their next use after {@link #markDirty()}.
 */
public final class BloomEntityMaskTextures {
    /**
     * Starts dirty, so the first use always builds; bumped on every mark.
     */
    private static volatile long dirtyGeneration = 1L;

    private BloomEntityMaskTextures() {
    }

    /**
     * Called after the mask settings change (preset apply, preset state restore).
     */
    public static void markDirty() {
        dirtyGeneration++;
    }
}

package com.quavolin.client.render;

/**
 * The runtime mask atlas for block textures: one texel per block-atlas texel, saying which parts
 * of a bloom source texture glow. It is rebuilt from the mask settings on its next use after
 * {@link #markDirty()}.
 */
public final class BloomMaskAtlas {
    /**
     * Starts dirty, so the first use always builds. Bumped on every mark, so a builder that
     * started before a mark can tell its result is already stale.
     */
    private static volatile long dirtyGeneration = 1L;

    private BloomMaskAtlas() {
    }

    /**
     * Called after the mask settings change (preset apply, preset state restore).
     */
    public static void markDirty() {
        dirtyGeneration++;
    }
}

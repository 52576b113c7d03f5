package com.quavolin.client.render;

/**
 * Marks drawing into an off-screen target (the GUI item atlas, previews). While it is active,
 * entity models are not bloom-encoded: the off-screen image has no bloom pass, and encoded light
 * would show there as wrong lighting.
 */
public final class OffscreenRenderTargetGuard {
    /**
     * Counted per thread, so nested off-screen draws keep the guard until the outermost one ends.
     * Nothing in this build marks an off-screen draw, so the guard stays inactive.
     */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private OffscreenRenderTargetGuard() {
    }

    public static boolean isActive() {
        return DEPTH.get()[0] > 0;
    }
}

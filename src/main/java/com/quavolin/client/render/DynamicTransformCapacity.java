package com.quavolin.client.render;

/**
 * Marks the construction of the GUI item atlas's private DynamicUniforms, so the dynamic-transform
 * buffer being created can be sized for the atlas instead of the frame's default (no reader of the
 * mark is in this build).
 */
public final class DynamicTransformCapacity {
    /**
     * A depth rather than a flag, so nested begin/end pairs stay balanced. Thread-local, since
     * only the thread constructing the atlas is affected.
     */
    private static final ThreadLocal<int[]> GUI_ATLAS_DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private DynamicTransformCapacity() {
    }

    public static void beginGuiAtlasAllocation() {
        GUI_ATLAS_DEPTH.get()[0]++;
    }

    /**
     * An unmatched end leaves the depth at zero.
     */
    public static void endGuiAtlasAllocation() {
        int[] depth = GUI_ATLAS_DEPTH.get();
        if (depth[0] > 0) {
            depth[0]--;
        }
    }
}

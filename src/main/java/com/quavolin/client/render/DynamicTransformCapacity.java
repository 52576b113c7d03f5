package com.quavolin.client.render;

/**
 * Marks the construction of the GUI item atlas's private DynamicUniforms. While the mark is set,
 * the dynamic-transform buffer being created is sized for the atlas ({@link #GUI_ATLAS_SLOTS}
 * transforms) instead of the frame's default, so item slots never share transforms with the world.
 */
public final class DynamicTransformCapacity {
	/**
	 * Transform slots reserved for the GUI item atlas. GuiItemAtlasMixin logs the same number.
	 */
	public static final int GUI_ATLAS_SLOTS = 128;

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

	/**
	 * True between begin and end on this thread.
	 */
	public static boolean isGuiAtlasAllocation() {
		return GUI_ATLAS_DEPTH.get()[0] > 0;
	}

	/**
	 * The capacity a DynamicUniforms constructor should use: the atlas reservation while the mark
	 * is set, otherwise the given default.
	 */
	public static int transformCapacity(int defaultCapacity) {
		return isGuiAtlasAllocation() ? GUI_ATLAS_SLOTS : defaultCapacity;
	}
}

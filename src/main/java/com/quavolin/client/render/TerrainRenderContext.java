package com.quavolin.client.render;

public final class TerrainRenderContext {

	/**
	 * Per-thread nesting count; the terrain pass stays active until the outermost exit.
	 */
	private static final ThreadLocal<Integer> TERRAIN_PASS_DEPTH = ThreadLocal.withInitial(() -> 0);

	private TerrainRenderContext() {
	}

	public static void enterTerrainPass() {
		TERRAIN_PASS_DEPTH.set(TERRAIN_PASS_DEPTH.get() + 1);
	}

	public static void exitTerrainPass() {
		int depth = TERRAIN_PASS_DEPTH.get();
		// An unmatched exit resets the count to zero instead of going negative.
		if (depth <= 0) {
			TERRAIN_PASS_DEPTH.set(0);
			return;
		}
		TERRAIN_PASS_DEPTH.set(depth - 1);
	}

	public static boolean isTerrainPassActive() {
		return TERRAIN_PASS_DEPTH.get() > 0;
	}
}

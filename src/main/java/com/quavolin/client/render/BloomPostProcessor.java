package com.quavolin.client.render;

/**
 * Entry point of the bloom settings into the renderers. Saving the bloom settings calls
 * {@link #onConfigSaved()}; everything derived from them (the per-block, entity-texture and
 * particle source strengths in BloomSelection) compares {@link #configGeneration()} and is
 * recomputed after a save.
 *
 * <p>Source strengths already baked into chunk meshes change only when the chunks are rebuilt;
 * callers that change per-block strengths request that rebuild themselves.
 */
public final class BloomPostProcessor {
	private static volatile long configGeneration;

	private BloomPostProcessor() {
	}

	/**
	 * Called after BloomConfig was set and saved, including preset applies and diagnostics A/B
	 * switches.
	 */
	public static void onConfigSaved() {
		synchronized (BloomPostProcessor.class) {
			configGeneration++;
		}
	}

	/**
	 * Bumped by every {@link #onConfigSaved()}; cached bloom lookups compare it to drop values
	 * computed from older settings.
	 */
	public static long configGeneration() {
		return configGeneration;
	}
}

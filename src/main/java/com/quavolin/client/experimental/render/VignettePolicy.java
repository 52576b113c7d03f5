/*
 * Hides the vanilla vignette only under Shine control: once a custom vignette is ready, or
 * otherwise without a world-border warning.
 */
package com.quavolin.client.experimental.render;

final class VignettePolicy {
	private VignettePolicy() {
	}

	static boolean suppressVanilla(boolean shineControlsVignette, boolean customVignetteEnabled,
			boolean customVignetteReady, float worldBorderWarning) {
		if (!shineControlsVignette) {
			return false;
		}
		if (customVignetteEnabled) {
			return customVignetteReady;
		}
		return worldBorderWarning <= 0.0F;
	}
}

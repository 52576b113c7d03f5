package com.quavolin.api.v2;

/** Moments where optional post passes may be ordered around Bloom's internal pass. */
public enum ShinePostPhase {
	/**
	 * Passes are sorted by declaration order, so reordering these constants changes pass order.
	 */
	BEFORE_SCENE_POST,
	BEFORE_SHINE,
	AFTER_SHINE,
	FINAL
}

package com.quavolin.api.v2;

/** Logical render-pipeline channels exposed to public callbacks and contributions. */
public enum ShineRenderChannel {
	SCENE_VISIBILITY,
	BLOOM_SOURCE_VISIBILITY,
	RIM_MASK_VISIBILITY,
	/**
	 * Render-source contributions accept only BLOOM_SOURCE and RIM_MASK.
	 */
	BLOOM_SOURCE,
	RIM_MASK,
	COLORED_LIGHTING,
	PARTICLES,
	POST_PROCESSING,
	SOUND
}

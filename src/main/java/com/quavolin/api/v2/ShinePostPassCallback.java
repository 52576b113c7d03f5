package com.quavolin.api.v2;

/** Callback invoked for one enabled post pass. */
@FunctionalInterface
public interface ShinePostPassCallback {
	/**
	 * Receives the post context for the pass that owns this callback.
	 */
	void render(ShinePostContext context);
}

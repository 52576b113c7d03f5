package com.quavolin.api.v2;

/** Restores render state changed by a caller-owned push operation. */
@FunctionalInterface
public interface ShineRenderScope extends AutoCloseable {
	/**
	 * Narrowed to throw no checked exception, so try-with-resources needs no catch.
	 */
	@Override
	void close();

	static ShineRenderScope noop() {
		return () -> {};
	}
}

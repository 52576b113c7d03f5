/*
 * Holds two fixed warning sentences for experimental, off-by-default features; the private
 * constructor blocks instantiation.
 */
package com.quavolin.client.config;

final class ExperimentalFeatureNotice {
	static final String LINE_ONE =
			"EXPERIMENTAL & OPTIONAL: This feature is disabled by default because it is unfinished and may produce visual glitches.";
	static final String LINE_TWO =
			"It currently receives limited development. Enable it only if you want to experiment.";

	private ExperimentalFeatureNotice() {
	}
}

package com.quavolin.api.v2;

/** How a public shine rule affects the features it matches. */
public enum ShineRuleMode {
	SUPPRESS,
	CLAIM,
	INCLUDE,
	EXCLUDE;

	/**
	 * INCLUDE is the only mode that does not block shine.
	 */
	public boolean blocksShine() {
		return this == SUPPRESS || this == CLAIM || this == EXCLUDE;
	}
}

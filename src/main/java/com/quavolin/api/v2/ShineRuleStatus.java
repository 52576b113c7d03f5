/*
 * Read-only snapshot of one rule whose constructor swaps each null component for a default: empty
 * text, SUPPRESS mode, ShineFeatures.ALL and the GLOBAL selector, so readers need no null checks.
 */
package com.quavolin.api.v2;

/** Read-only public status for a suppression or local-inclusion declaration. */
public record ShineRuleStatus(
	String ownerId,
	String ruleId,
	String source,
	ShineRuleMode mode,
	ShineFeatureKey feature,
	ShineSelector selector,
	String reason
) {
	public ShineRuleStatus {
		ownerId = ownerId == null ? "" : ownerId;
		ruleId = ruleId == null ? "" : ruleId;
		source = source == null ? "" : source;
		mode = mode == null ? ShineRuleMode.SUPPRESS : mode;
		feature = feature == null ? ShineFeatures.ALL : feature;
		selector = selector == null ? ShineSelector.GLOBAL : selector;
		reason = reason == null ? "" : reason;
	}
}

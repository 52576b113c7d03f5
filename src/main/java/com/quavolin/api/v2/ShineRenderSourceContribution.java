/*
 * Immutable contribution to either the BLOOM_SOURCE or RIM_MASK channel, checked on construction
 * and ordered by owner id, then contribution id.
 */
package com.quavolin.api.v2;

/**
 * Explicit owner contribution to Bloom's glow or rim buffers.
 * Contributions are ordered by owner id, then contribution id.
 */
public record ShineRenderSourceContribution(
	String ownerId,
	String contributionId,
	ShineRenderChannel channel,
	ShineSelector selector,
	float strength
) implements Comparable<ShineRenderSourceContribution> {
	public ShineRenderSourceContribution {
		ownerId = ownerId == null ? "" : ownerId;
		contributionId = contributionId == null ? "" : contributionId;
		selector = selector == null ? ShineSelector.GLOBAL : selector;
		// NaN and infinities become 0 and negatives clamp to 0, so -2.5 becomes 0.0 while 3.0
		// stays 3.0.
		strength = Float.isFinite(strength) ? Math.max(0.0F, strength) : 0.0F;
		// A null channel also fails here, because only the two buffer channels pass.
		if (channel != ShineRenderChannel.BLOOM_SOURCE && channel != ShineRenderChannel.RIM_MASK) {
			throw new IllegalArgumentException("Render-source contributions require BLOOM_SOURCE or RIM_MASK");
		}
	}

	@Override
	public int compareTo(ShineRenderSourceContribution other) {
		int owner = this.ownerId.compareTo(other.ownerId);
		return owner != 0 ? owner : this.contributionId.compareTo(other.contributionId);
	}
}

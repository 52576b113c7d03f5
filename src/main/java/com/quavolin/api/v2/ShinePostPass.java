/*
 * Immutable description of one ordered post-processing pass, whose natural order sorts by phase
 * enum order, then priority, then owner id, then pass id.
 */
package com.quavolin.api.v2;

import java.util.Set;

/**
 * Ordered optional post-processing callback for a frame.
 */
public record ShinePostPass(
	String ownerId,
	String passId,
	ShinePostPhase phase,
	int priority,
	Set<ShineRenderChannel> affectedChannels,
	ShinePostPassCallback callback
) implements Comparable<ShinePostPass> {
	/**
	 * Null ids become empty strings and a null phase becomes AFTER_SHINE, so compareTo never reads
	 * a null; ids are trimmed and the channel set is copied into an immutable set.
	 */
	public ShinePostPass {
		ownerId = ownerId == null ? "" : ownerId.trim();
		passId = passId == null ? "" : passId.trim();
		phase = phase == null ? ShinePostPhase.AFTER_SHINE : phase;
		affectedChannels = affectedChannels == null ? Set.of() : Set.copyOf(affectedChannels);
	}

	@Override
	public int compareTo(ShinePostPass other) {
		int phaseOrder = this.phase.compareTo(other.phase);
		if (phaseOrder != 0) return phaseOrder;
		int priorityOrder = Integer.compare(this.priority, other.priority);
		if (priorityOrder != 0) return priorityOrder;
		int ownerOrder = this.ownerId.compareTo(other.ownerId);
		if (ownerOrder != 0) return ownerOrder;
		return this.passId.compareTo(other.passId);
	}
}

/*
 * Immutable record pairing an owner's contribution with a shader symbol and render channel,
 * ordered by owner id, then contribution id, then channel enum order.
 */
package com.quavolin.api.v2;

/** Stable shader symbol for terrain-driven emissive, rim, or visibility inputs. */
public record ShineTerrainVisibilityContribution(
	String ownerId,
	String contributionId,
	ShineRenderChannel channel,
	String glslSymbol,
	String requiredSourceMarker
) implements Comparable<ShineTerrainVisibilityContribution> {
	public ShineTerrainVisibilityContribution {
		// Ids and the symbol are trimmed, but the marker is kept as given apart from null becoming
		// empty; a null channel defaults to SCENE_VISIBILITY.
		ownerId = ownerId == null ? "" : ownerId.trim();
		contributionId = contributionId == null ? "" : contributionId.trim();
		channel = channel == null ? ShineRenderChannel.SCENE_VISIBILITY : channel;
		glslSymbol = glslSymbol == null ? "" : glslSymbol.trim();
		requiredSourceMarker = requiredSourceMarker == null ? "" : requiredSourceMarker;
	}

	@Override
	public int compareTo(ShineTerrainVisibilityContribution other) {
		int owner = this.ownerId.compareTo(other.ownerId);
		if (owner != 0) return owner;
		int id = this.contributionId.compareTo(other.contributionId);
		if (id != 0) return id;
		return this.channel.compareTo(other.channel);
	}
}

/*
 * Named colored light bound to a selector, with null fields defaulted and a natural order by owner
 * id then contribution id.
 */
package com.quavolin.api.v2;

public record ShineColoredLightContribution(
        String ownerId,
        String contributionId,
        ShineSelector selector,
        ShineColoredLight light
) implements Comparable<ShineColoredLightContribution> {
    public ShineColoredLightContribution {
        ownerId = ownerId == null ? "" : ownerId.trim();
        contributionId = contributionId == null ? "" : contributionId.trim();
        selector = selector == null ? ShineSelector.GLOBAL : selector;
        // A missing light becomes white with zero radius and intensity.
        light = light == null ? new ShineColoredLight(0xFF_FF_FF, 0.0f, 0.0f) : light;
    }

    @Override
    public int compareTo(ShineColoredLightContribution other) {
        // Compares the trimmed ids with plain case-sensitive string order, so "B" sorts before
        // "a".
        int owner = ownerId.compareTo(other.ownerId);
        return owner != 0 ? owner : contributionId.compareTo(other.contributionId);
    }
}

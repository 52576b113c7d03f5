/*
 * Snapshot of one feature's configured, suppressed, claimed and active flags, with the reasons
 * behind them.
 */
package com.quavolin.api.v2;

import java.util.List;

public record ShineFeatureState(
        ShineFeatureKey feature,
        boolean configuredEnabled,
        boolean suppressed,
        boolean claimed,
        boolean active,
        List<String> reasons) {
    public ShineFeatureState {
        // A null feature falls back to ShineFeatures.ALL, and reasons are copied into an
        // unmodifiable list.
        feature = feature == null ? ShineFeatures.ALL : feature;
        reasons = reasons == null ? List.of() : List.copyOf(reasons);
    }
}

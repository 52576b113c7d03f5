/*
 * Holds three fixed, read-only tables that describe how Shine features reach runtime code: feature
 * keys that have a dedicated consumer (with text naming where it is enforced), config toggle names
 * that deliberately cannot be masked (with the reason), and feature keys that are leaves without a
 * toggle. The package-private accessors hand back the same immutable Map.of and Set.of instances,
 * so callers cannot change them.
 */
package com.quavolin.client.compat;

import com.quavolin.api.v2.ShineFeatureKey;
import com.quavolin.api.v2.ShineFeatures;

import java.util.Map;
import java.util.Set;

final class ShineFeatureCoverage {
    /**
     * Map.of rejects duplicate keys and null entries when the class loads, so listing a feature
     * twice throws during initialization.
     */
    private static final Map<ShineFeatureKey, String> DEDICATED_RUNTIME_CONSUMERS = Map.of(
            ShineFeatures.BLOOM_MASKS, "ShineInteropManager#bloomSourceStrength",
            ShineFeatures.RIM_LIGHT, "ShineInteropManager#rimMaskIncluded",
            ShineFeatures.EXPERIMENTAL_POST, "ExperimentalPostProcessor#shouldSkipForCompatibility",
            ShineFeatures.SHADING, "ShadingConfigManager compatibility gates",
            ShineFeatures.COLORED_LIGHTING,
            "ColoredLightConfigManager and ColoredLightRenderer compatibility gates");

    /**
     * Keys here are toggle names as plain strings, not feature keys; the values are human-readable
     * explanations.
     */
    private static final Map<String, String> INTENTIONALLY_NON_MASKABLE_TOGGLES = Map.of(
            "rainCloudsEnabled",
            "False hides otherwise-valid Shine cloud layers during rain; it is not a neutral rain-overlay suppression.",
            "rainUpperCloudsEnabled",
            "False hides otherwise-valid Shine upper cloud layers during rain; it is not a neutral rain-overlay suppression.");

    private static final Set<ShineFeatureKey> NON_TOGGLE_LEAVES = Set.of(ShineFeatures.SHINE_EFFECTS_OTHER);

    private ShineFeatureCoverage() {
    }

    static Map<ShineFeatureKey, String> dedicatedRuntimeConsumers() {
        return DEDICATED_RUNTIME_CONSUMERS;
    }

    static Map<String, String> intentionallyNonMaskableToggles() {
        return INTENTIONALLY_NON_MASKABLE_TOGGLES;
    }

    static Set<ShineFeatureKey> nonToggleLeaves() {
        return NON_TOGGLE_LEAVES;
    }
}

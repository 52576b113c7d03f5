/*
 * Registration surface handed to a single owner. Every rule helper funnels into registerRule with
 * a fixed ShineRuleMode and wraps the plain reason string in a constant supplier. The remaining
 * abstract methods register render scopes, terrain visibility, colored lights, bloom and rim-mask
 * sources, dynamic lights, weather providers and post passes, each under a caller-chosen id.
 */
package com.quavolin.api.v2;

import java.util.Collection;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public interface ShineCompatRegistrar {
    String ownerId();

    void registerRule(String ruleId,
                      ShineRuleMode mode,
                      ShineFeatureKey feature,
                      ShineSelector selector,
                      BooleanSupplier active,
                      Supplier<String> reason);

    /**
     * Uses ShineSelector.GLOBAL, so the suppression is not narrowed by any selector; it depends
     * only on the active supplier. The reason string is captured once and returned unchanged by
     * the supplier.
     */
    default void suppress(String ruleId, ShineFeatureKey feature, BooleanSupplier active, String reason) {
        registerRule(ruleId, ShineRuleMode.SUPPRESS, feature, ShineSelector.GLOBAL, active, () -> reason);
    }

    default void suppress(String ruleId,
                          ShineFeatureKey feature,
                          ShineSelector selector,
                          BooleanSupplier active,
                          String reason) {
        registerRule(ruleId, ShineRuleMode.SUPPRESS, feature, selector, active, () -> reason);
    }

    /**
     * Unlike suppress, claim has no global shortcut; the caller must always supply a selector.
     */
    default void claim(String ruleId,
                       ShineFeatureKey feature,
                       ShineSelector selector,
                       BooleanSupplier active,
                       String reason) {
        registerRule(ruleId, ShineRuleMode.CLAIM, feature, selector, active, () -> reason);
    }

    /**
     * The active supplier is fixed to () -> true, so include and exclude rules cannot be switched
     * by a condition the way suppress and claim rules can.
     */
    default void include(String ruleId, ShineFeatureKey feature, ShineSelector selector, String reason) {
        registerRule(ruleId, ShineRuleMode.INCLUDE, feature, selector, () -> true, () -> reason);
    }

    default void exclude(String ruleId, ShineFeatureKey feature, ShineSelector selector, String reason) {
        registerRule(ruleId, ShineRuleMode.EXCLUDE, feature, selector, () -> true, () -> reason);
    }

    /**
     * Counterpart of ShineInteropApi.openRenderScope, but without an owner id argument.
     */
    ShineRenderScope openRenderScope(Collection<ShineRenderChannel> channels);

    void registerTerrainVisibility(String id,
                                   ShineRenderChannel activationChannel,
                                   String selectedTag,
                                   String reason);

    void registerColoredLight(String id, ShineSelector selector, ShineColoredLight light);

    void registerBloomSource(String id, ShineSelector selector, float multiplier);

    void registerRimMaskSource(String id, ShineSelector selector);

    void registerDynamicLights(String id, ShineDynamicLightProvider provider);

    void registerWeatherProvider(String id, int priority, ShineWeatherProvider provider);

    /** Registers a post pass for the given phase. */
    void registerPostPass(String id,
                          ShinePostPhase phase,
                          int priority,
                          Collection<ShineRenderChannel> requiredChannels,
                          ShinePostPassCallback callback);
}

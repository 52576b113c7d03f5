/*
 * Static entry point for version 2 of the interop API; it keeps no state. Feature metadata queries
 * go to ShineFeatures, while registration, rule evaluation, render scopes and every contribution
 * list are delegated to ShineInteropManager. Other mods obtain a ShineCompatRegistrar for their
 * owner id to register rules and contributions. Rendering code then asks for decisions with a
 * ShineFeatureKey and a ShineContext. canSpawn and the single-channel openRenderScope only forward
 * to other methods of this class or the manager.
 */
package com.quavolin.api.v2;

import com.quavolin.client.compat.ShineInteropManager;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Public facade for interoperability with Shine.
 */
public final class ShineInteropApi {
    public static final int API_VERSION = 2;
    public static final String API_VERSION_STRING = "2";
    /**
     * Entrypoint name under which ShineCompatEntrypoint implementations are listed, matching the
     * example in that interface's documentation.
     */
    public static final String FABRIC_ENTRYPOINT = "shine:compat";

    private ShineInteropApi() {
    }

    /**
     * Always true, as in the version 1 API.
     */
    public static boolean isAvailable() {
        return true;
    }

    public static int apiVersion() {
        return API_VERSION;
    }

    public static String apiVersionString() {
        return API_VERSION_STRING;
    }

    public static List<ShineFeatureDescriptor> features() {
        return ShineFeatures.descriptors();
    }

    public static Optional<ShineFeatureDescriptor> feature(ShineFeatureKey key) {
        return ShineFeatures.descriptor(key);
    }

    public static Optional<ShineFeatureKey> resolveFeature(String id) {
        return ShineFeatures.resolve(id);
    }

    /**
     * Each call passes the owner id to the manager, which decides what registrar is returned.
     */
    public static ShineCompatRegistrar registrar(String ownerId) {
        return ShineInteropManager.registrar(ownerId);
    }

    /**
     * Overload without content context; the other overloads add a ShineContext, or dimension and
     * biome strings plus a context.
     */
    public static boolean isFeatureAllowed(ShineFeatureKey feature) {
        return ShineInteropManager.isFeatureAllowed(feature);
    }

    public static boolean isFeatureAllowed(ShineFeatureKey feature, ShineContext context) {
        return ShineInteropManager.isFeatureAllowed(feature, context);
    }

    public static boolean isFeatureAllowed(ShineFeatureKey feature,
                                           String dimension,
                                           String biome,
                                           ShineContext content) {
        return ShineInteropManager.isFeatureAllowed(feature, dimension, biome, content);
    }

    public static ShineContentDecision contentDecision(ShineFeatureKey feature, ShineContext context) {
        return ShineInteropManager.contentDecision(feature, context);
    }

    /** Spawn-oriented alias with identical semantics to {@link #isFeatureAllowed(ShineFeatureKey, ShineContext)}. */
    public static boolean canSpawn(ShineFeatureKey feature, ShineContext context) {
        return isFeatureAllowed(feature, context);
    }

    public static boolean canSpawn(ShineFeatureKey feature,
                                   String dimension,
                                   String biome,
                                   ShineContext content) {
        // Forwards to the four-argument isFeatureAllowed, so its result always matches that
        // method.
        return isFeatureAllowed(feature, dimension, biome, content);
    }

    public static ShineFeatureState featureState(ShineFeatureKey feature) {
        return ShineInteropManager.featureState(feature);
    }

    public static List<ShineFeatureState> featureStates() {
        return ShineInteropManager.featureStates();
    }

    public static List<ShineRuleStatus> activeRules(ShineFeatureKey feature, ShineContext context) {
        return ShineInteropManager.activeRules(feature, context);
    }

    public static List<ShineRuleStatus> rules() {
        return ShineInteropManager.rules();
    }

    public static ShineRenderScope openRenderScope(String ownerId, ShineRenderChannel channel) {
        // List.of throws NullPointerException on a null channel before the manager is reached.
        return ShineInteropManager.openRenderScope(ownerId, List.of(channel));
    }

    public static ShineRenderScope openRenderScope(String ownerId, Collection<ShineRenderChannel> channels) {
        return ShineInteropManager.openRenderScope(ownerId, channels);
    }

    public static boolean isRenderChannelAllowed(ShineRenderChannel channel) {
        return ShineInteropManager.isRenderChannelAllowed(channel);
    }

    public static List<ShineTerrainVisibilityContribution> terrainVisibilityContributions() {
        return ShineInteropManager.terrainVisibilityContributions();
    }

    /**
     * Context-dependent query; coloredLightDefinitions below takes no context.
     */
    public static List<ShineColoredLightContribution> coloredLights(ShineContext context) {
        return ShineInteropManager.coloredLights(context);
    }

    public static List<ShineColoredLightContribution> coloredLightDefinitions() {
        return ShineInteropManager.coloredLightDefinitions();
    }

    /**
     * Takes the configured strength and returns the value the manager derives from it for this
     * context.
     */
    public static double bloomSourceStrength(double configuredStrength, ShineContext context) {
        return ShineInteropManager.bloomSourceStrength(configuredStrength, context);
    }

    /**
     * Same pattern as bloomSourceStrength: the configured flag goes in and the manager's result
     * for the context comes out.
     */
    public static boolean rimMaskIncluded(boolean configuredIncluded, ShineContext context) {
        return ShineInteropManager.rimMaskIncluded(configuredIncluded, context);
    }

    public static List<ShineRenderSourceContribution> renderSourceContributions() {
        return ShineInteropManager.renderSourceContributions();
    }

    public static List<ShineDynamicLightSample> dynamicLights() {
        return ShineInteropManager.dynamicLights();
    }

    public static List<ShineWeatherContribution> weatherStates() {
        return ShineInteropManager.weatherStates();
    }

    public static List<ShinePostPass> postPasses() {
        return ShineInteropManager.postPasses();
    }

    public static List<ShineInteropDiagnostic> diagnostics() {
        return ShineInteropManager.diagnostics();
    }
}

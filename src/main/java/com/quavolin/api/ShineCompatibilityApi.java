/*
 * Static facade that hands blocker registration and state queries to ShineCompatibilityManager and
 * adds little logic of its own. Its own logic is the version constants, a version lookup through
 * the Fabric loader, and overloads that wrap one system, or the fixed post-processing trio, into
 * the collection form. Callers register a blocker with an owner id, an active supplier and a
 * reason, then read blocked flags, reasons, states and diagnostics for each system. Apart from the
 * constant system list the class holds no state. The nested records replace null lists and strings
 * with empty values on construction, and a null SystemState system with ALL.
 */
package com.quavolin.api;

import com.quavolin.client.compat.ShineCompatibilityManager;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Public entrypoint for mods that need to coordinate with Shine's
 * post-processing systems.
 *
 * <p>Other mods register dynamic blockers through this class instead of
 * mutating Shine internals directly. Blockers are handed to the compatibility
 * manager, which reports the resulting per-system state through the query
 * methods below.</p>
 *
 * <p>{@link #isAvailable()} is kept for source compatibility and always
 * returns true.</p>
 */
public final class ShineCompatibilityApi {
    /**
     * Fabric mod id that shineVersion looks up; it must match the id the mod is loaded under, or
     * the lookup falls back to "unknown".
     */
    public static final String MOD_ID = "shine";
    public static final int API_VERSION = 1;
    /**
     * Written separately from API_VERSION, and nothing derives one from the other, so the two must
     * be changed together.
     */
    public static final String API_VERSION_STRING = "1";

    /**
     * List.of gives an unmodifiable list in the order BLOOM, EXPERIMENTAL_POST, RIM_LIGHT, so
     * postProcessingSystems can return this same instance without callers changing what the
     * shortcuts cover.
     */
    private static final List<ShineSystem> POST_PROCESSING_SYSTEMS =
            List.of(ShineSystem.BLOOM, ShineSystem.EXPERIMENTAL_POST, ShineSystem.RIM_LIGHT);

    /**
     * Not instantiable; every member is static.
     */
    private ShineCompatibilityApi() {
    }

    /** Kept for compatibility with older integrations; always true. */
    public static boolean isAvailable() {
        return true;
    }

    /** Stable integer API version. */
    public static int apiVersion() {
        return API_VERSION;
    }

    public static String apiVersionString() {
        return API_VERSION_STRING;
    }

    /** Version of the Shine container currently running, or {@code unknown} if unavailable. */
    public static String shineVersion() {
        // If no container with id "shine" is loaded, getModContainer gives an empty Optional and
        // the result is "unknown"; otherwise it is the friendly string of the metadata version.
        return FabricLoader.getInstance()
                .getModContainer(MOD_ID)
                .map(ModContainer::getMetadata)
                .map(metadata -> metadata.getVersion().getFriendlyString())
                .orElse("unknown");
    }

    /**
     * Register a dynamic blocker for a single system.
     */
    public static void registerBlocker(String ownerId,
                                       ShineSystem system,
                                       BooleanSupplier active,
                                       String reason) {
        // List.of rejects a null system with NullPointerException here, before the manager is
        // reached.
        ShineCompatibilityManager.registerBlocker(ownerId, List.of(system), active, reason);
    }

    public static void registerBlocker(String ownerId,
                                       ShineSystem system,
                                       BooleanSupplier active,
                                       Supplier<String> reason) {
        // Same as the String overload, except the reason supplier is passed to the manager
        // unchanged instead of a fixed string.
        ShineCompatibilityManager.registerBlocker(ownerId, List.of(system), active, reason);
    }

    public static void registerBlocker(String ownerId,
                                       Collection<ShineSystem> systems,
                                       BooleanSupplier active,
                                       String reason) {
        // The caller's collection is passed on as given; no copy or null check is made at this
        // layer.
        ShineCompatibilityManager.registerBlocker(ownerId, systems, active, reason);
    }

    public static void registerBlocker(String ownerId,
                                       Collection<ShineSystem> systems,
                                       BooleanSupplier active,
                                       Supplier<String> reason) {
        ShineCompatibilityManager.registerBlocker(ownerId, systems, active, reason);
    }

    public static void registerPostProcessingBlocker(String ownerId,
                                                     BooleanSupplier active,
                                                     String reason) {
        // One registration covers all three post-processing systems, with the same owner, active
        // supplier and reason for each.
        registerBlocker(ownerId, POST_PROCESSING_SYSTEMS, active, reason);
    }

    public static void registerPostProcessingBlocker(String ownerId,
                                                     BooleanSupplier active,
                                                     Supplier<String> reason) {
        registerBlocker(ownerId, POST_PROCESSING_SYSTEMS, active, reason);
    }

    /** The systems covered by the post-processing blocker shortcuts. */
    public static List<ShineSystem> postProcessingSystems() {
        return POST_PROCESSING_SYSTEMS;
    }

    public static boolean isSystemBlocked(ShineSystem system) {
        // This and the query methods below are pure delegation; their results, including empty
        // lists and Optionals, come entirely from the manager.
        return ShineCompatibilityManager.isBlocked(system);
    }

    public static Optional<String> firstBlockReason(ShineSystem system) {
        return ShineCompatibilityManager.firstBlockReason(system);
    }

    public static List<String> blockReasons(ShineSystem system) {
        return ShineCompatibilityManager.blockReasons(system);
    }

    public static boolean isShineEnabled() {
        return ShineCompatibilityManager.isShineEnabled();
    }

    public static boolean isSystemEnabled(ShineSystem system) {
        return ShineCompatibilityManager.isSystemEnabled(system);
    }

    public static boolean isSystemActive(ShineSystem system) {
        return ShineCompatibilityManager.isSystemActive(system);
    }

    public static SystemState systemState(ShineSystem system) {
        return ShineCompatibilityManager.systemState(system);
    }

    public static List<SystemState> systemStates() {
        return ShineCompatibilityManager.systemStates();
    }

    public static List<BlockerStatus> activeBlockers(ShineSystem system) {
        return ShineCompatibilityManager.activeBlockers(system);
    }

    public static List<SystemStatus> diagnostics() {
        return ShineCompatibilityManager.diagnostics();
    }

    public static String diagnosticReport() {
        return ShineCompatibilityManager.diagnosticReport();
    }

    public record SystemStatus(ShineSystem system, boolean blocked, List<BlockerStatus> blockers) {
        public SystemStatus {
            // A null blocker list becomes empty; otherwise List.copyOf detaches it from the caller
            // and throws NullPointerException on any null element.
            blockers = blockers == null ? List.of() : List.copyOf(blockers);
        }
    }

    public record SystemState(ShineSystem system,
                              boolean enabled,
                              boolean blocked,
                              boolean active,
                              boolean compatibilityBlockingSupported,
                              List<BlockerStatus> blockers) {
        public SystemState {
            // A null system is replaced by ALL, so every SystemState names some system.
            system = system == null ? ShineSystem.ALL : system;
            blockers = blockers == null ? List.of() : List.copyOf(blockers);
        }
    }

    public record BlockerStatus(String ownerId, String source, String reason) {
        public BlockerStatus {
            // Null strings become empty so diagnostic text can be built without null checks.
            ownerId = ownerId == null ? "" : ownerId;
            source = source == null ? "" : source;
            reason = reason == null ? "" : reason;
        }
    }
}

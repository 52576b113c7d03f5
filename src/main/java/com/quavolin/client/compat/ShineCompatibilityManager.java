/*
 * Works out whether each Shine rendering system is switched on in its own config and whether
 * compatibility rules currently block it, then reports the combined state. Blockers come from Java
 * callers, a built-in Iris shader-pack check, and JSON rules in shine_compatibility.json, and
 * every one of them is handed to ShineInteropManager. The state and reason queries read active
 * rules back from ShineInteropManager. Most public queries go through ensureInitialized, which
 * runs init once; init starts the interop manager, registers the built-in blocker, then loads the
 * config rules, in that order. A system is active only when its config says enabled and no rule
 * whose mode blocks Shine is active for its feature.
 */
package com.quavolin.client.compat;

import com.quavolin.BloomMod;
import com.quavolin.api.ShineCompatibilityApi;
import com.quavolin.api.ShineSystem;
import com.quavolin.api.v2.ShineContext;
import com.quavolin.api.v2.ShineFeatureDescriptor;
import com.quavolin.api.v2.ShineFeatureKey;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.api.v2.ShineInteropDiagnostic;
import com.quavolin.api.v2.ShineRuleMode;
import com.quavolin.api.v2.ShineRuleStatus;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.config.BloomConfig;
import com.quavolin.client.config.ShineAtomicFiles;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.render.ShineRenderBackend;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.shading.ShadingConfig;
import com.quavolin.client.shading.ShadingConfigManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;

public final class ShineCompatibilityManager {
    /**
     * Pretty printing writes indented JSON, so the generated config file stays editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads, from the Fabric config directory. Every read, write and
     * report line uses this single path.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("shine_compatibility.json");
    /**
     * Fixes the order of entries in systemStates, diagnostics and the text report. ALL is not
     * listed, so aggregateSystemState and configuredEnabled(ALL) can walk this list without
     * recursing into ALL. Both skip MASTER when aggregating.
     */
    private static final List<ShineSystem> DIAGNOSTIC_SYSTEMS = List.of(
        ShineSystem.BLOOM,
        ShineSystem.EXPERIMENTAL_POST,
        ShineSystem.RIM_LIGHT,
        ShineSystem.COLORED_LIGHTING,
        ShineSystem.SHADING,
        ShineSystem.SKY,
        ShineSystem.PARTICLES,
        ShineSystem.MASTER
    );
    /**
     * Copy-on-write, so iterating the list while another thread adds a blocker cannot throw
     * ConcurrentModificationException.
     */
    private static final List<Blocker> BLOCKERS = new CopyOnWriteArrayList<>();

    /**
     * ensureInitialized reads this outside any lock, but init rechecks it under the class lock, so
     * the setup body runs at most once.
     */
    private static boolean initialized;

    private ShineCompatibilityManager() {
    }

    /**
     * The flag is set before the setup calls, so any call that reaches ensureInitialized during
     * setup returns at once instead of re-entering init. The interop manager is started first
     * because the registration and reload steps after it forward to it.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }

        initialized = true;
        ShineInteropManager.init();
        registerBuiltInBlockers();
        reloadConfigRules();
    }

    /**
     * Public registrations always pass configRule false, so reloadConfigRules never removes them.
     * A null reason becomes an empty string when it is read, through constantReason.
     */
    public static void registerBlocker(String ownerId, Collection<ShineSystem> systems, BooleanSupplier active, String reason) {
        registerBlocker(ownerId, systems, active, constantReason(reason), false);
    }

    public static void registerBlocker(String ownerId, Collection<ShineSystem> systems, BooleanSupplier active, Supplier<String> reason) {
        registerBlocker(ownerId, systems, active, reason, false);
    }

    /**
     * For ALL this asks whether any feature is globally blocked. For any other system, the system
     * is mapped to its feature key and counts as blocked when that feature is not allowed.
     */
    public static boolean isBlocked(ShineSystem system) {
        ensureInitialized();
        if (system == ShineSystem.ALL) {
            return ShineInteropManager.anyFeatureGloballyBlocked();
        }
        return !ShineInteropManager.isFeatureAllowed(ShineInteropManager.featureFor(system));
    }

    /**
     * Takes the first reason in the order blockReasons returns them. The result is empty when no
     * blocking rule is active.
     */
    public static Optional<String> firstBlockReason(ShineSystem system) {
        List<String> reasons = blockReasons(system);
        return reasons.isEmpty() ? Optional.empty() : Optional.of(reasons.getFirst());
    }

    /**
     * A rule adds a reason only when its mode's blocksShine() is true, so active rules in other
     * modes are left out. ALL collects the global blocking rules across features instead of
     * looking up a single feature.
     */
    public static List<String> blockReasons(ShineSystem system) {
        ensureInitialized();
        List<String> reasons = new ArrayList<>();
        List<ShineRuleStatus> rules = system == ShineSystem.ALL
            ? ShineInteropManager.allActiveGlobalBlockingRules()
            : ShineInteropManager.activeRules(ShineInteropManager.featureFor(system), ShineContext.EMPTY);
        for (ShineRuleStatus status : rules) {
            if (status.mode().blocksShine()) reasons.add(status.reason());
        }
        return List.copyOf(reasons);
    }

    public static boolean isShineEnabled() {
        return ShineMasterToggle.enabled();
    }

    /**
     * Reflects only the config flags for the system; compatibility blockers do not change this
     * value.
     */
    public static boolean isSystemEnabled(ShineSystem system) {
        return systemState(system).enabled();
    }

    /**
     * True only when the system is configured on and no blocking rule is active for it.
     */
    public static boolean isSystemActive(ShineSystem system) {
        return systemState(system).active();
    }

    /**
     * A null system is treated as ALL. Example: bloom is enabled in config and the Iris rule is
     * active, so the result is enabled=true, blocked=true and active=false, with the Iris entry in
     * blockers.
     */
    public static ShineCompatibilityApi.SystemState systemState(ShineSystem system) {
        ensureInitialized();
        ShineSystem target = system == null ? ShineSystem.ALL : system;
        if (target == ShineSystem.ALL) {
            return aggregateSystemState();
        }

        // Blocked is derived from the blocker list, so the flag and the list shown to users cannot
        // disagree.
        List<ShineCompatibilityApi.BlockerStatus> blockers = activeBlockerStatuses(target);
        boolean enabled = configuredEnabled(target);
        boolean blockingSupported = compatibilityBlockingSupported(target);
        boolean blocked = !blockers.isEmpty();
        boolean active = enabled && !blocked;
        return new ShineCompatibilityApi.SystemState(target, enabled, blocked, active, blockingSupported, blockers);
    }

    /**
     * One state per DIAGNOSTIC_SYSTEMS entry, in the same order. MASTER is included and ALL is
     * not.
     */
    public static List<ShineCompatibilityApi.SystemState> systemStates() {
        ensureInitialized();
        List<ShineCompatibilityApi.SystemState> states = new ArrayList<>();
        for (ShineSystem system : DIAGNOSTIC_SYSTEMS) {
            states.add(systemState(system));
        }
        return List.copyOf(states);
    }

    /**
     * Null means ALL, which lists every active global blocking rule rather than the rules for a
     * single feature.
     */
    public static List<ShineCompatibilityApi.BlockerStatus> activeBlockers(ShineSystem system) {
        ensureInitialized();
        return activeBlockerStatuses(system == null ? ShineSystem.ALL : system);
    }

    /**
     * A lighter view than systemStates: it gives only the blocked flag and blockers for each
     * system and never reads the config flags.
     */
    public static List<ShineCompatibilityApi.SystemStatus> diagnostics() {
        ensureInitialized();

        List<ShineCompatibilityApi.SystemStatus> statuses = new ArrayList<>();
        for (ShineSystem system : DIAGNOSTIC_SYSTEMS) {
            List<ShineCompatibilityApi.BlockerStatus> blockers = activeBlockerStatuses(system);
            statuses.add(new ShineCompatibilityApi.SystemStatus(system, !blockers.isEmpty(), blockers));
        }

        return List.copyOf(statuses);
    }

    /**
     * Initialization happens inside systemStates. The report has a header with the backend and the
     * absolute config path, then one line per system, e.g. "Bloom: BLOCKED (enabled=true,
     * blocked=true, active=false, blockersEnforced=true)", followed by indented "source | owner |
     * reason" lines for each blocker.
     */
    public static String diagnosticReport() {
        StringBuilder builder = new StringBuilder();
        builder.append("Shine compatibility diagnostics\n");
        builder.append("Graphics backend: ").append(ShineRenderBackend.current()).append("\n");
        builder.append("Config: ").append(CONFIG_PATH.toAbsolutePath().normalize()).append('\n');

        for (ShineCompatibilityApi.SystemState status : systemStates()) {
            builder.append(systemLabel(status.system()))
                .append(": ")
                .append(systemStateLabel(status))
                .append(" (enabled=")
                .append(status.enabled())
                .append(", blocked=")
                .append(status.blocked())
                .append(", active=")
                .append(status.active())
                .append(", blockersEnforced=")
                .append(status.compatibilityBlockingSupported())
                .append(")")
                .append('\n');

            for (ShineCompatibilityApi.BlockerStatus blocker : status.blockers()) {
                builder.append("  - ")
                    .append(blocker.source())
                    .append(" | ")
                    .append(blocker.ownerId())
                    .append(" | ")
                    .append(blocker.reason())
                    .append('\n');
            }
        }

        return builder.toString();
    }

    public static Path configPath() {
        return CONFIG_PATH;
    }

    /**
     * Synchronized on the class, like init, so a reload cannot interleave with setup or with
     * another reload. Earlier config-sourced entries are cleared first, then the file is created
     * or backfilled, then it is parsed. If parsing fails, the method returns with the old config
     * rules already cleared.
     */
    public static synchronized void reloadConfigRules() {
        BLOCKERS.removeIf(blocker -> blocker.configRule);
        ShineInteropManager.clearV1ConfigRules();
        ensureConfigFile();

        JsonObject root = readConfigRoot();
        if (root == null) return;

        JsonArray rules = arrayValue(root, "rules");
        // Entries that are not JSON objects are skipped silently. The array index is still passed
        // on so a rule without an id gets a stable fallback id.
        for (int i = 0; i < rules.size(); i++) {
            JsonElement element = rules.get(i);
            if (element == null || !element.isJsonObject()) continue;
            registerConfigRule(element.getAsJsonObject(), i);
        }
    }

    /**
     * Covers the three post-processing systems. Activity and reason are method references, so they
     * are evaluated each time the suppliers are asked, not fixed at registration.
     */
    private static void registerBuiltInBlockers() {
        registerBlocker(
            "shine:iris_shader_pack",
            List.of(ShineSystem.BLOOM, ShineSystem.EXPERIMENTAL_POST, ShineSystem.RIM_LIGHT),
            IrisCompat::shouldDisableBloom,
            ShineCompatibilityManager::irisDisableReason
        );
    }

    /**
     * A rule without an "enabled" field counts as enabled. Missing ids are derived: mod ids
     * ["mod_a", "mod_b"] give "mod_a_mod_b", and no mod ids at array index 3 gives "rule_3".
     */
    private static void registerConfigRule(JsonObject rule, int index) {
        if (!booleanValue(rule, "enabled", true)) return;

        List<String> modIds = modIdsValue(rule);
        String id = stringValue(rule, "id", "");
        if (id.isBlank()) id = modIds.isEmpty() ? "rule_" + index : String.join("_", modIds);
        // An effectively final copy of id, because the lambdas below capture it.
        String ruleId = id;
        ShineCompatibilityRuleTargets.ParseResult targets = ShineCompatibilityRuleTargets.parse(rule);
        // Unknown targets are reported one by one, but the rule is still registered if at least
        // one known feature remains.
        for (String invalid : targets.invalidTokens()) {
            ShineInteropManager.reportConfigDiagnostic(
                ShineInteropDiagnostic.Severity.ERROR,
                "config:" + ruleId,
                "Ignored unknown feature target '" + invalid + "' in rule '" + ruleId + "'"
            );
        }
        // With no known feature left the rule is dropped. This is both logged and reported as a
        // config diagnostic.
        if (targets.features().isEmpty()) {
            BloomMod.LOGGER.warn(
                "Ignoring Shine compatibility rule {} because it does not list any known features.",
                index
            );
            ShineInteropManager.reportConfigDiagnostic(
                ShineInteropDiagnostic.Severity.ERROR,
                "config:" + ruleId,
                "Rule '" + ruleId + "' does not list any known feature targets"
            );
            return;
        }
        // An unrecognised mode drops the whole rule, not just that field.
        Optional<ShineRuleMode> parsedMode = configRuleMode(rule);
        if (parsedMode.isEmpty()) {
            ShineInteropManager.reportConfigDiagnostic(
                ShineInteropDiagnostic.Severity.ERROR,
                "config:" + ruleId,
                "Ignored rule '" + ruleId + "': mode must be 'suppress' or 'claim'"
            );
            return;
        }
        // A blank reason is kept as "", so configRuleReason builds a message when it is asked.
        String reason = stringValue(rule, "reason", "");
        // The owner is "config:" plus the rule id. The active supplier checks loaded mods on every
        // call rather than once at load time.
        ShineInteropManager.registerV2ConfigRule(
            "config:" + ruleId,
            "target",
            parsedMode.get(),
            targets.features(),
            () -> configRuleActive(modIds),
            () -> configRuleReason(ruleId, modIds, reason)
        );
    }

    /**
     * Case-insensitive, and a missing or blank mode defaults to suppress. "ownership" is accepted
     * as an alias for claim. Example: "Claim" gives CLAIM, while "block" gives empty and
     * registerConfigRule drops the rule.
     */
    private static Optional<ShineRuleMode> configRuleMode(JsonObject rule) {
        String mode = stringValue(rule, "mode", "suppress").toLowerCase(Locale.ROOT);
        return switch (mode) {
            case "suppress" -> Optional.of(ShineRuleMode.SUPPRESS);
            case "claim", "ownership" -> Optional.of(ShineRuleMode.CLAIM);
            default -> Optional.empty();
        };
    }

    /**
     * Throws IllegalArgumentException when the owner is blank, active is null, or no non-null
     * system remains. Null entries are dropped and duplicates collapse while keeping their
     * first-seen order. The source label is "Config rule" for config entries, "Built-in" for
     * owners starting with "shine:", and "Java API" otherwise.
     */
    private static void registerBlocker(
        String ownerId,
        Collection<ShineSystem> systems,
        BooleanSupplier active,
        Supplier<String> reason,
        boolean configRule
    ) {
        if (ownerId == null || ownerId.isBlank()) throw new IllegalArgumentException("Shine compatibility blocker ownerId cannot be blank.");
        if (active == null) throw new IllegalArgumentException("Shine compatibility blocker active supplier cannot be null.");

        LinkedHashSet<ShineSystem> safeSystems = new LinkedHashSet<>();
        if (systems != null) {
            for (ShineSystem system : systems) {
                if (system != null) safeSystems.add(system);
            }
        }
        if (safeSystems.isEmpty()) {
            throw new IllegalArgumentException("Shine compatibility blocker must target at least one Shine system.");
        }

        // The same trimmed owner and the same non-null reason supplier go both into the local list
        // and to the interop manager.
        BLOCKERS.add(new Blocker(
            ownerId.trim(),
            Set.copyOf(safeSystems),
            active,
            reason == null ? constantReason("") : reason,
            configRule
        ));
        ShineInteropManager.registerV1Blocker(
            ownerId.trim(),
            safeSystems,
            active,
            reason == null ? constantReason("") : reason,
            configRule ? "Config rule" : ownerId.startsWith("shine:") ? "Built-in" : "Java API",
            configRule
        );
    }

    private static Optional<Blocker> firstActiveBlocker(ShineSystem system) {
        ensureInitialized();
        for (Blocker blocker : BLOCKERS) {
            if (!appliesTo(blocker, system)) continue;
            if (isActive(blocker)) {
                return Optional.of(blocker);
            }
        }
        return Optional.empty();
    }

    /**
     * Uses the same rule selection and blocksShine filter as blockReasons, but keeps the owner and
     * source alongside each reason.
     */
    private static List<ShineCompatibilityApi.BlockerStatus> activeBlockerStatuses(ShineSystem system) {
        List<ShineCompatibilityApi.BlockerStatus> statuses = new ArrayList<>();
        ShineFeatureKey feature = ShineInteropManager.featureFor(system);
        List<ShineRuleStatus> rules = system == ShineSystem.ALL
            ? ShineInteropManager.allActiveGlobalBlockingRules()
            : ShineInteropManager.activeRules(feature, ShineContext.EMPTY);
        for (ShineRuleStatus rule : rules) {
            if (rule.mode().blocksShine()) {
                statuses.add(new ShineCompatibilityApi.BlockerStatus(rule.ownerId(), rule.source(), rule.reason()));
            }
        }
        return List.copyOf(statuses);
    }

    /**
     * ORs each flag across every system except MASTER. Example: bloom active and sky disabled
     * gives enabled=true and active=true. Blocked is true if any system is blocked, even when
     * another system is active.
     */
    private static ShineCompatibilityApi.SystemState aggregateSystemState() {
        boolean enabled = false;
        boolean blocked = false;
        boolean active = false;
        boolean blockingSupported = false;
        List<ShineCompatibilityApi.BlockerStatus> blockers = new ArrayList<>();

        for (ShineSystem system : DIAGNOSTIC_SYSTEMS) {
            if (system == ShineSystem.MASTER) {
                continue;
            }

            ShineCompatibilityApi.SystemState state = systemState(system);
            enabled |= state.enabled();
            blocked |= state.blocked();
            active |= state.active();
            blockingSupported |= state.compatibilityBlockingSupported();
            blockers.addAll(state.blockers());
        }

        return new ShineCompatibilityApi.SystemState(
            ShineSystem.ALL,
            enabled,
            blocked,
            active,
            blockingSupported,
            dedupeBlockers(blockers)
        );
    }

    /**
     * Two entries count as the same when owner, source and reason all match; the key joins them
     * with newlines. The Iris blocker listed under bloom, experimental_post and rim_light
     * therefore appears once. The first occurrence and its order are kept.
     */
    private static List<ShineCompatibilityApi.BlockerStatus> dedupeBlockers(List<ShineCompatibilityApi.BlockerStatus> blockers) {
        if (blockers == null || blockers.isEmpty()) {
            return List.of();
        }

        LinkedHashSet<String> seen = new LinkedHashSet<>();
        List<ShineCompatibilityApi.BlockerStatus> unique = new ArrayList<>();
        for (ShineCompatibilityApi.BlockerStatus blocker : blockers) {
            String key = blocker.ownerId() + "\n" + blocker.source() + "\n" + blocker.reason();
            if (seen.add(key)) {
                unique.add(blocker);
            }
        }
        return List.copyOf(unique);
    }

    private static boolean compatibilityBlockingSupported(ShineSystem system) {
        return true;
    }

    /**
     * ALL is true as soon as any system other than MASTER is configured on. The switch has no
     * default, so adding a ShineSystem constant will not compile until a case is added here.
     */
    private static boolean configuredEnabled(ShineSystem system) {
        ShineSystem target = system == null ? ShineSystem.ALL : system;
        if (target == ShineSystem.ALL) {
            for (ShineSystem diagnosticSystem : DIAGNOSTIC_SYSTEMS) {
                if (diagnosticSystem != ShineSystem.MASTER && configuredEnabled(diagnosticSystem)) {
                    return true;
                }
            }
            return false;
        }

        // The master toggle gates bloom, colored lighting and shading here. The other cases read
        // their own config values directly.
        boolean masterEnabled = ShineMasterToggle.enabled();
        return switch (target) {
            case MASTER -> masterEnabled;
            case BLOOM -> masterEnabled && BloomConfig.get().enabled;
            case EXPERIMENTAL_POST -> experimentalPostConfigured();
            case RIM_LIGHT -> RimLightConfigManager.fastMode() > 0;
            case COLORED_LIGHTING -> masterEnabled && ColoredLightConfigManager.get().enabled;
            case SHADING -> masterEnabled && shadingConfigured();
            case SKY -> skyConfigured();
            case PARTICLES -> particlesConfigured();
            case ALL -> false;
        };
    }

    private static boolean experimentalPostConfigured() {
        return ExperimentalConfigManager.fastConfig().enabled;
    }

    /**
     * Shading is a removal system, so it counts as configured when any vanilla shading flag is
     * turned off. With all three flags on, the result is false.
     */
    private static boolean shadingConfigured() {
        ShadingConfig config = ShadingConfigManager.get();
        return !config.blockShadingEnabled || !config.cloudShadingEnabled || !config.entityShadingEnabled;
    }

    /**
     * Needs the experimental master flag plus at least one sky or atmosphere flag. Experimental on
     * with every flag below off gives false.
     */
    private static boolean skyConfigured() {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        return config.enabled && (
            config.skyEnabled
                || config.gradientEnabled
                || config.biomeFogEnabled
                || config.cloudLayerEnabled
                || config.cloudSecondLayerEnabled
                || config.cloudThirdLayerEnabled
                || config.cloudVeilEnabled
                || config.nightSkyNoiseEnabled
                || config.endSkyNoiseEnabled
                || config.starsEnabled
                || config.shootingStarsEnabled
                || config.auroraEnabled
                || config.rainBiomeVisualsEnabled
                || config.thunderBiomeVisualsEnabled
                || config.netherStormBiomeVisualsEnabled
                || config.rainbowEnabled
        );
    }

    /**
     * Follows the same pattern as skyConfigured: the experimental flag must be on and at least one
     * particle or ambience flag set.
     */
    private static boolean particlesConfigured() {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        return config.enabled && (
            config.fogFxEnabled
                || config.mistEnabled
                || config.groundMistEnabled
                || config.desertDustEnabled
                || config.lavaSteamEnabled
                || config.lavaEmbersEnabled
                || config.glowingAshEnabled
                || config.worldAmbienceWindGustsEnabled
                || config.passiveLeavesEnabled
                || config.fallingLeavesEnabled
                || config.leafGustBurstsEnabled
                || config.leafLitterEnabled
                || config.flowerLitterEnabled
                || config.lilyPadLitterEnabled
                || config.duckweedLitterEnabled
                || config.algaeFlecksEnabled
                || config.weatherParticlesEnabled
                || config.caveDustEnabled
                || config.jellyfishEnabled
                || config.xpGroundTrailsEnabled
                || config.boatTrailSplashesEnabled
                || config.boatSideWaveTrailsEnabled
                || config.worldAmbienceFirefliesEnabled
                || config.worldAmbiencePollenEnabled
                || config.worldAmbienceBirdsEnabled
                || config.worldAmbienceVulturesEnabled
                || config.worldAmbienceButterfliesEnabled
                || config.worldAmbienceGooseFlocksEnabled
                || config.worldAmbienceTumbleweedsEnabled
        );
    }

    private static String blockerSource(Blocker blocker) {
        if (blocker.configRule) return "Config rule";
        if (blocker.ownerId.startsWith("shine:")) return "Built-in";
        return "Java API";
    }

    /**
     * Cheap unsynchronized check; init rechecks under the lock, so racing callers do not run setup
     * twice.
     */
    private static void ensureInitialized() {
        if (!initialized) {
            init();
        }
    }

    private static boolean appliesTo(Blocker blocker, ShineSystem system) {
        ShineSystem target = system == null ? ShineSystem.ALL : system;
        return target == ShineSystem.ALL
            || blocker.systems.contains(ShineSystem.ALL)
            || blocker.systems.contains(target);
    }

    private static boolean isActive(Blocker blocker) {
        try {
            return blocker.active.getAsBoolean();
        } catch (RuntimeException exception) {
            if (!blocker.loggedException) {
                BloomMod.LOGGER.warn("Shine compatibility blocker '{}' failed; blocking its target systems as a safety fallback.", blocker.ownerId, exception);
                blocker.loggedException = true;
            }
            return true;
        }
    }

    private static String reasonFor(Blocker blocker) {
        String reason;
        try {
            reason = blocker.reason.get();
        } catch (RuntimeException exception) {
            reason = "";
        }

        if (reason == null || reason.isBlank()) {
            return "Compatibility blocker '" + blocker.ownerId + "' is active";
        }

        return reason.trim();
    }

    /**
     * A missing file is written with full defaults. An existing file only gets absent metadata
     * keys added. In both cases reloadConfigRules reads the file right after.
     */
    private static void ensureConfigFile() {
        if (Files.isRegularFile(CONFIG_PATH)) {
            backfillConfigMetadata();
            return;
        }

        JsonObject root = defaultConfigRoot();
        writeConfigRoot(root, "create");
    }

    /**
     * An unreadable or non-object file is overwritten with defaults, and any rules it held are
     * lost. Keys already present keep their values, even stale ones. The file is rewritten only
     * when a key was added.
     */
    private static void backfillConfigMetadata() {
        JsonObject root = readConfigRoot();
        if (root == null) {
            writeConfigRoot(defaultConfigRoot(), "replace unreadable");
            return;
        }

        JsonObject defaults = defaultConfigRoot();
        boolean changed = false;
        for (String key : List.of("schema", "help", "featureIds", "systemIds", "fieldAliases", "examples")) {
            if (!root.has(key)) {
                root.add(key, defaults.get(key));
                changed = true;
            }
        }
        if (!root.has("rules")) {
            root.add("rules", new JsonArray());
            changed = true;
        }
        if (!changed) return;

        writeConfigRoot(root, "update");
    }

    /**
     * Any exception, including a JSON syntax error, is logged and turned into null. A valid file
     * whose top level is not an object also returns null, but without a log line.
     */
    private static JsonObject readConfigRoot() {
        try {
            JsonElement element = ShineAtomicFiles.readUtf8WithBackup(CONFIG_PATH, reader -> JsonParser.parseReader(reader));
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception exception) {
            BloomMod.LOGGER.warn("Failed to read Shine compatibility config; config rules will be ignored.", exception);
            return null;
        }
    }

    /**
     * Write failures are logged with the operation word, such as "create" or "update", and are not
     * thrown, so init and reload carry on.
     */
    private static void writeConfigRoot(JsonObject root, String operation) {
        try {
            ShineAtomicFiles.writeUtf8(CONFIG_PATH, writer -> GSON.toJson(root, writer));
        } catch (IOException exception) {
            BloomMod.LOGGER.warn("Failed to {} Shine compatibility config.", operation, exception);
        }
    }

    private static List<ShineSystem> systemsValue(JsonObject root) {
        LinkedHashSet<ShineSystem> systems = new LinkedHashSet<>();
        addSystemTokens(root.get("system"), systems);
        addSystemTokens(root.get("systems"), systems);
        addSystemTokens(root.get("block"), systems);
        addSystemTokens(root.get("blocks"), systems);
        addSystemTokens(root.get("target"), systems);
        addSystemTokens(root.get("targets"), systems);
        return List.copyOf(systems);
    }

    private static void addSystemTokens(JsonElement element, Set<ShineSystem> systems) {
        if (element != null && element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                addSystemToken(item, systems);
            }
            return;
        }

        addSystemToken(element, systems);
    }

    private static void addSystemToken(JsonElement element, Set<ShineSystem> systems) {
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) return;

        String token = normalizeToken(element.getAsString());
        if (token.isBlank()) return;

        switch (token) {
            case "post", "postprocess", "postprocessing", "post_processor", "post_processors", "post_processing" -> {
                systems.add(ShineSystem.BLOOM);
                systems.add(ShineSystem.EXPERIMENTAL_POST);
                systems.add(ShineSystem.RIM_LIGHT);
            }
            case "experimental", "experimental_postprocessing", "experimental_post_processor",
                "experimental_post_processing" -> systems.add(ShineSystem.EXPERIMENTAL_POST);
            case "rim", "rimlight" -> systems.add(ShineSystem.RIM_LIGHT);
            case "colored_light", "colored_lights", "coloredlighting" -> systems.add(ShineSystem.COLORED_LIGHTING);
            default -> ShineSystem.fromId(token).ifPresent(systems::add);
        }
    }

    /**
     * Merges the six accepted field spellings in this order and deduplicates them. An empty result
     * means the rule does not depend on any mod.
     */
    private static List<String> modIdsValue(JsonObject root) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        addStringTokens(root.get("modId"), ids);
        addStringTokens(root.get("modIds"), ids);
        addStringTokens(root.get("mod"), ids);
        addStringTokens(root.get("mods"), ids);
        addStringTokens(root.get("mod_id"), ids);
        addStringTokens(root.get("mod_ids"), ids);
        return List.copyOf(ids);
    }

    /**
     * Recurses into arrays, including nested ones, and splits strings on commas. Example: "mod_a,
     * mod_b" adds "mod_a" and "mod_b". Numbers, booleans and objects are ignored.
     */
    private static void addStringTokens(JsonElement element, Set<String> values) {
        if (element == null || element.isJsonNull()) return;

        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                addStringTokens(item, values);
            }
            return;
        }

        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) return;

        for (String token : element.getAsString().split(",")) {
            String value = token.trim();
            if (!value.isBlank()) values.add(value);
        }
    }

    /**
     * A rule with no mod ids is always active. Otherwise it is active while any listed mod is
     * loaded.
     */
    private static boolean configRuleActive(List<String> modIds) {
        return modIds == null || modIds.isEmpty() || !firstLoadedModId(modIds).isBlank();
    }

    /**
     * Priority order is the explicit reason, then "mod '<id>' is loaded" for the first loaded mod,
     * then a generic message naming the rule.
     */
    private static String configRuleReason(String ruleId, List<String> modIds, String reason) {
        if (reason != null && !reason.isBlank()) {
            return reason.trim();
        }

        String loadedModId = firstLoadedModId(modIds);
        if (!loadedModId.isBlank()) {
            return "mod '" + loadedModId + "' is loaded";
        }

        return "compatibility rule '" + ruleId + "' is active";
    }

    /**
     * Returns the first id, in list order, that Fabric reports as loaded. Ids are trimmed before
     * the check, and "" means none is loaded.
     */
    private static String firstLoadedModId(List<String> modIds) {
        if (modIds == null) return "";

        for (String modId : modIds) {
            if (modId == null || modId.isBlank()) continue;
            if (FabricLoader.getInstance().isModLoaded(modId.trim())) {
                return modId.trim();
            }
        }

        return "";
    }

    /**
     * Strips the "Shine bloom disabled: " prefix so the text reads as a bare reason. Empty or null
     * messages fall back to a fixed phrase.
     */
    private static String irisDisableReason() {
        String message = IrisCompat.disableMessage();
        if (message == null || message.isBlank()) {
            return "Iris shader pack is active";
        }

        String prefix = "Shine bloom disabled: ";
        return message.startsWith(prefix) ? message.substring(prefix.length()) : message;
    }

    /**
     * The null check happens inside the supplier, so every call yields a non-null string.
     */
    private static Supplier<String> constantReason(String reason) {
        return () -> reason == null ? "" : reason;
    }

    /**
     * A missing or non-array value becomes a new empty array, so callers can loop without null
     * checks.
     */
    private static JsonArray arrayValue(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * backfillConfigMetadata copies individual keys from this object into existing files, so a key
     * added here reaches old files on the next load. featureIds gets one entry per feature
     * descriptor, mapping id to display name.
     */
    private static JsonObject defaultConfigRoot() {
        JsonObject root = new JsonObject();
        root.addProperty("schema", "shine-compatibility-v2");
        root.addProperty("help", "Use global suppression or ownership rules when listed mods are loaded. "
            + "Canonical targets use stable shine:<feature> IDs; legacy V1 rules remain readable.");

        JsonObject featureIds = new JsonObject();
        for (ShineFeatureDescriptor descriptor : ShineFeatures.descriptors()) {
            featureIds.addProperty(descriptor.key().id(), descriptor.displayName());
        }
        root.add("featureIds", featureIds);

        JsonObject systemIds = new JsonObject();
        systemIds.addProperty("bloom", "Selective bloom post-processing.");
        systemIds.addProperty("experimental_post", "Full-screen post-processing.");
        systemIds.addProperty("rim_light", "Rim-light post-processing and terrain mask capture.");
        systemIds.addProperty("post_processing", "Alias for bloom, experimental_post, and rim_light.");
        systemIds.addProperty("colored_lighting", "Client-side colored-light system.");
        systemIds.addProperty("shading", "Shine vanilla shading removal controls.");
        systemIds.addProperty("sky", "Sky and atmosphere systems.");
        systemIds.addProperty("particles", "Particle and ambient visual systems.");
        systemIds.addProperty("all", "All Shine systems that check compatibility blockers.");
        root.add("systemIds", systemIds);

        JsonObject fieldAliases = new JsonObject();
        fieldAliases.addProperty("modId", "Also accepts mod, mods, mod_id, modIds, and mod_ids.");
        fieldAliases.addProperty("systems", "Also accepts system, block, blocks, target, and targets.");
        root.add("fieldAliases", fieldAliases);

        JsonArray examples = new JsonArray();
        examples.add(exampleRule(
            "example_bloom_only",
            "example_renderer",
            "shine:bloom",
            "Example Renderer conflicts with Shine bloom only."
        ));
        examples.add(exampleRule(
            "example_post_processing",
            "example_renderer",
            "shine:post_processing",
            "Example Renderer owns Shine post-processing while loaded."
        ));
        root.add("examples", examples);
        root.add("rules", new JsonArray());
        return root;
    }

    /**
     * Examples are written with enabled false, so a copy pasted into rules without changing that
     * flag is skipped by registerConfigRule.
     */
    private static JsonObject exampleRule(String id, String modId, String feature, String reason) {
        JsonObject rule = new JsonObject();
        rule.addProperty("id", id);
        rule.addProperty("enabled", false);
        rule.addProperty("modId", modId);
        rule.addProperty("mode", "suppress");
        JsonArray features = new JsonArray();
        features.add(feature);
        rule.add("features", features);
        rule.addProperty("reason", reason);
        return rule;
    }

    /**
     * The value is trimmed, and a blank or non-string value gives the fallback. Example: "  " or 5
     * both return the fallback.
     */
    private static String stringValue(JsonObject root, String key, String fallback) {
        JsonElement element = root == null ? null : root.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            return fallback;
        }

        String value = element.getAsString().trim();
        return value.isBlank() ? fallback : value;
    }

    /**
     * Only real JSON booleans count. The string "false" returns the fallback, which is true for a
     * rule's enabled field.
     */
    private static boolean booleanValue(JsonObject root, String key, boolean fallback) {
        JsonElement element = root == null ? null : root.get(key);
        return element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()
            ? fallback
            : element.getAsBoolean();
    }

    private static String normalizeToken(String raw) {
        String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT)
            .replace('-', '_')
            .replace(' ', '_');
        while (normalized.contains("__")) {
            normalized = normalized.replace("__", "_");
        }
        return normalized;
    }

    /**
     * An exhaustive enum switch with no default, so a new ShineSystem constant needs a label here
     * before the code compiles.
     */
    private static String systemLabel(ShineSystem system) {
        return switch (system) {
            case MASTER -> "Master";
            case BLOOM -> "Bloom";
            case EXPERIMENTAL_POST -> "Post Processing";
            case RIM_LIGHT -> "Rim Light";
            case COLORED_LIGHTING -> "Colored Lighting";
            case SHADING -> "Vanilla Shading Removal";
            case SKY -> "Sky";
            case PARTICLES -> "Particles";
            case ALL -> "All";
        };
    }

    /**
     * The first matching check wins, so a disabled system shows DISABLED even while a blocker is
     * active for it.
     */
    private static String systemStateLabel(ShineCompatibilityApi.SystemState state) {
        if (!state.enabled()) return "DISABLED";
        if (state.blocked() && state.compatibilityBlockingSupported()) return "BLOCKED";
        if (state.blocked()) return "BLOCKER ACTIVE";
        return state.active() ? "ACTIVE" : "INACTIVE";
    }

    /**
     * Local record of a registration made through registerBlocker. configRule marks the entries
     * that reloadConfigRules removes. Every field except loggedException is fixed after
     * construction.
     */
    private static final class Blocker {
        private final String ownerId;
        private final Set<ShineSystem> systems;
        private final BooleanSupplier active;
        private final Supplier<String> reason;
        private final boolean configRule;
        private volatile boolean loggedException;

        private Blocker(
            String ownerId,
            Set<ShineSystem> systems,
            BooleanSupplier active,
            Supplier<String> reason,
            boolean configRule
        ) {
            this.ownerId = ownerId;
            this.systems = systems;
            this.active = active;
            this.reason = reason;
            this.configRule = configRule;
        }
    }
}

/*
 * Holds the shared registry of compatibility rules and contributions that integrations add through
 * a per-owner registrar, Fabric entrypoints, V1 blockers, config or JSON resources, and answers
 * render-time questions against one immutable Snapshot. Registration appends to the LOCK-guarded
 * lists and marks them dirty, and refreshSnapshot compiles the active rules into per-feature
 * arrays. Queries walk a feature's lineage, meaning the feature and its ancestors, over whichever
 * snapshot reference they read first. clientTick is meant to run once per tick. It advances
 * sampleEpoch so each rule condition is sampled at most once, refreshes the player's dimension and
 * biome, recompiles only when something changed, and then samples dynamic-light and weather
 * providers into volatile lists. Callbacks that throw are flagged as failed and reported as
 * diagnostics, and the exception does not propagate.
 */
package com.quavolin.client.compat;

import com.quavolin.BloomMod;
import com.quavolin.api.ShineSystem;
import com.quavolin.api.v2.ShineColoredLight;
import com.quavolin.api.v2.ShineColoredLightContribution;
import com.quavolin.api.v2.ShineCompatEntrypoint;
import com.quavolin.api.v2.ShineCompatRegistrar;
import com.quavolin.api.v2.ShineContentDecision;
import com.quavolin.api.v2.ShineContext;
import com.quavolin.api.v2.ShineDynamicLight;
import com.quavolin.api.v2.ShineDynamicLightProvider;
import com.quavolin.api.v2.ShineDynamicLightSample;
import com.quavolin.api.v2.ShineFeatureDescriptor;
import com.quavolin.api.v2.ShineFeatureKey;
import com.quavolin.api.v2.ShineFeatureState;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.api.v2.ShineInteropDiagnostic;
import com.quavolin.api.v2.ShinePostContext;
import com.quavolin.api.v2.ShinePostPass;
import com.quavolin.api.v2.ShinePostPassCallback;
import com.quavolin.api.v2.ShinePostPhase;
import com.quavolin.api.v2.ShineRenderChannel;
import com.quavolin.api.v2.ShineRenderScope;
import com.quavolin.api.v2.ShineRenderSourceContribution;
import com.quavolin.api.v2.ShineRuleMode;
import com.quavolin.api.v2.ShineRuleStatus;
import com.quavolin.api.v2.ShineSelector;
import com.quavolin.api.v2.ShineTerrainVisibilityContribution;
import com.quavolin.api.v2.ShineWeatherContribution;
import com.quavolin.api.v2.ShineWeatherProvider;
import com.quavolin.api.v2.ShineWeatherState;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.config.BloomConfig;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.shading.ShadingConfig;
import com.quavolin.client.shading.ShadingConfigManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

/**
 * Owns the third-party compatibility contract.
 *
 * <p>Rules can be registered from code, entrypoints, V1 blockers, config, or
 * JSON resources. Dynamic callbacks are exception-isolated and sampled at most
 * once per client tick. Queries read one immutable snapshot.</p>
 */
public final class ShineInteropManager {

    /**
     * Guards the mutable registries (RULES, RULE_KEYS, CONTRIBUTION_KEYS, FAILED_POST_PASSES, both
     * provider lists), sampleEpoch, v1Sequence and the lifecycle flags. The volatile fields below
     * are published under it but read without it.
     */
    private static final Object LOCK = new Object();
    /**
     * reloadResources scans this folder and keeps only identifiers ending in ".json". The files
     * are sorted by identifier, so load order is stable across reloads.
     */
    private static final String RESOURCE_PATH = "shine/compatibility";
    /**
     * Accepts an identifier, optionally followed by a dot and one to four swizzle letters from a
     * single set. For example "foo.rgb" matches, while "foo.rx" (mixed sets) and "1foo" (leading
     * digit) do not.
     */
    private static final Pattern GLSL_SYMBOL = Pattern.compile(
            "[A-Za-z_][A-Za-z0-9_]*(?:\\.(?:[rgba]{1,4}|[xyzw]{1,4}))?");
    /**
     * The position of a descriptor in this list is the feature index used by every per-feature
     * array in this class, so those arrays all have DESCRIPTORS.size() entries.
     */
    private static final List<ShineFeatureDescriptor> DESCRIPTORS = ShineFeatures.descriptors();
    /**
     * Static initialisers run top to bottom, and LINEAGES and the mask tables read FEATURE_INDEX.
     * Moving these declarations above it would make those builders see null.
     */
    private static final Map<ShineFeatureKey, Integer> FEATURE_INDEX = buildFeatureIndex();
    /**
     * For each feature index, the feature's own index comes first, followed by each ancestor
     * exactly once in depth-first order. A rule registered on any entry of the lineage applies to
     * the feature.
     */
    private static final int[][] LINEAGES = buildLineages();
    /**
     * True at the index of each feature listed by the experimental mask's compatibility set. Only
     * these features' allowed flags decide whether the mask must be reapplied.
     */
    private static final boolean[] EXPERIMENTAL_MASK_FEATURES = buildExperimentalMaskFeatures();
    /**
     * Marks every lineage member of a masked feature. A rule registered on a parent such as ALL
     * therefore still counts as able to change the experimental mask.
     */
    private static final boolean[] EXPERIMENTAL_MASK_RULE_TARGETS = buildExperimentalMaskRuleTargets();
    /**
     * One prebuilt context per post phase, holding only the lowercased phase name. runPostPasses
     * can then test render-phase selectors without building a context on every frame.
     */
    private static final ShineContext[] POST_PHASE_CONTEXTS = buildPostPhaseContexts();
    /**
     * Every registered rule in registration order, including inactive ones. Only compileSnapshot
     * turns them into the published snapshot.
     */
    private static final List<RegisteredRule> RULES = new ArrayList<>();
    /**
     * Owner and rule ID joined by a newline, across all origins. A second rule with the same pair
     * is rejected, even if it comes from a different origin.
     */
    private static final Set<String> RULE_KEYS = new LinkedHashSet<>();
    /**
     * Keys of the form "<family>\n<owner>\n<id>" for coloured lights, render sources,
     * dynamic-light providers, weather providers and post passes. Families do not collide with
     * each other.
     */
    private static final Set<String> CONTRIBUTION_KEYS = new LinkedHashSet<>();
    /**
     * Owner and pass ID of post passes whose callback threw. They stay skipped until resetForTests
     * clears this set.
     */
    private static final Set<String> FAILED_POST_PASSES = new LinkedHashSet<>();
    private static final List<DynamicLightRegistration> DYNAMIC_LIGHT_PROVIDERS = new ArrayList<>();
    private static final List<WeatherRegistration> WEATHER_PROVIDERS = new ArrayList<>();
    /**
     * A copy-on-write list, so diagnostics can be appended from callbacks on any thread and read
     * or copied without LOCK.
     */
    private static final List<ShineInteropDiagnostic> DIAGNOSTICS = new CopyOnWriteArrayList<>();
    /**
     * Per-thread nesting depth for each render channel. A depth above zero makes
     * isRenderChannelAllowed report false on that thread only, and nested scopes on the same
     * channel stack.
     */
    private static final ThreadLocal<int[]> RENDER_CHANNEL_DEPTHS =
            ThreadLocal.withInitial(() -> new int[ShineRenderChannel.values().length]);

    /**
     * Starts with every feature allowed and no rules. The snapshot is replaced wholesale and never
     * mutated, so readers copy the reference once and see one consistent view.
     */
    private static volatile Snapshot snapshot = Snapshot.empty(DESCRIPTORS.size());
    /**
     * This and the contribution lists below are immutable lists replaced under LOCK on each
     * registration. Getters can therefore return them directly.
     */
    private static volatile List<ShineTerrainVisibilityContribution> terrainVisibilityContributions = List.of();
    private static volatile List<ShineColoredLightContribution> coloredLightContributions = List.of();
    private static volatile Set<Block> coloredLightCandidateBlocks = Set.of();
    private static volatile List<ShineRenderSourceContribution> renderSourceContributions = List.of();
    private static volatile List<DynamicLightRegistration> dynamicLightProviderSnapshot = List.of();
    private static volatile List<WeatherRegistration> weatherProviderSnapshot = List.of();
    /**
     * The two sample lists below are rewritten by sampleFamilyProviders on each tick.
     */
    private static volatile List<ShineDynamicLightSample> dynamicLightSamples = List.of();
    private static volatile List<ShineWeatherContribution> weatherContributions = List.of();
    /**
     * These three amounts come from the first provider, in priority order, that returned a
     * non-null state on the last sample. They are 0 when there is none or when WEATHER is blocked.
     */
    private static volatile float externalRainAmount;
    private static volatile float externalThunderAmount;
    private static volatile float externalWindAmount;
    /**
     * The player's current dimension, biome and biome tags. They are empty strings or an empty set
     * when there is no level or player, and the *InCurrentWorld queries match against them.
     */
    private static volatile String clientDimension = "";
    private static volatile String clientBiome = "";
    private static volatile Set<String> clientBiomeTags = Set.of();
    /**
     * Forces refreshClientWorldContext to re-read biome tags even when the dimension and biome IDs
     * are unchanged. reloadResources sets it because tag contents can change on reload.
     */
    private static volatile boolean clientBiomeTagsDirty = true;
    private static volatile List<ShinePostPass> postPassContributions = List.of();
    /**
     * Incremented under LOCK once per tick. ConditionHandle calls its supplier only when the epoch
     * differs from the one it last sampled.
     */
    private static long sampleEpoch;
    /**
     * Bumped on every snapshot compile and every render-source registration. Consumers can cache
     * results and compare versions to detect a change.
     */
    private static volatile long ruleVersion;
    /**
     * Gives each registerV1Blocker call a distinct number, so repeated calls by one owner for the
     * same feature produce different rule IDs.
     */
    private static long v1Sequence;
    /**
     * Set when RULES changes. It forces the next refreshSnapshot to recompile even if no condition
     * flipped.
     */
    private static boolean rulesDirty;
    private static boolean initialized;
    private static boolean entrypointsLoaded;
    /**
     * Stays false if the mask could not be installed. In that case refreshSnapshot never asks the
     * config manager to reapply it.
     */
    private static boolean experimentalMaskInstalled;

    private ShineInteropManager() {}

    /**
     * Safe to call repeatedly, because the flag is claimed under LOCK before any work. The steps
     * then run in order: install the mask, load entrypoints (each registration compiles the
     * snapshot), and finally force one compile.
     */
    public static void init() {
        synchronized (LOCK) {
            if (initialized) return;
            initialized = true;
        }
        installExperimentalMask();
        loadEntrypoints();
        refreshSnapshot(true);
    }

    /**
     * The order matters. The epoch advances first so conditions are freshly sampled, and the world
     * context is read before the snapshot so contextual mask rules see the new biome. Providers
     * are sampled last so they are gated by the just-published allowed flags.
     */
    public static void clientTick() {
        ensureInitialized();
        synchronized (LOCK) { sampleEpoch++; }
        boolean worldContextChanged = refreshClientWorldContext(false);
        refreshSnapshot(false, worldContextChanged);
        sampleFamilyProviders();
    }

    /**
     * The owner ID is normalised, so " My Mod " becomes "my_mod", and every registration through
     * the returned registrar is filed under it.
     */
    public static ShineCompatRegistrar registrar(String ownerId) {
        return new Registrar(normalizeOwner(ownerId));
    }

    // ── Capability queries ───────────────────────────────────────────────────

    public static boolean isFeatureAllowed(ShineFeatureKey feature) {
        // Looks only at the global allowed flag. Contextual selectors are ignored, and an unknown
        // feature yields false.
        Integer index = indexOf(feature);
        return index != null && snapshot.allowed[index];
    }

    /**
     * Applies the global flag first, then every contextual rule on the lineage that blocks Shine
     * and whose selector matches the context. A single match is enough to return false.
     */
    public static boolean isFeatureAllowed(ShineFeatureKey feature, ShineContext context) {
        Integer index = indexOf(feature);
        if (index == null) return false;
        Snapshot current = snapshot;
        if (!current.allowed[index]) return false;
        ShineContext candidate = context == null ? ShineContext.EMPTY : context;
        for (int ancestor : LINEAGES[index]) {
            for (ActiveRule rule : current.contextualRules[ancestor]) {
                if (rule.mode.blocksShine() && rule.selector.matches(candidate))
                    return false;
            }
        }
        return true;
    }

    /**
     * Takes the biome tags from the content context, so callers supplying dimension and biome
     * strings still get tag-based biome selectors evaluated.
     */
    public static boolean isFeatureAllowed(
            ShineFeatureKey feature,
            String dimension, String biome, ShineContext content) {
        ShineContext candidate = content == null ? ShineContext.EMPTY : content;
        return isFeatureAllowed(feature, dimension, biome, candidate.biomeTags(), candidate);
    }

    /**
     * Same walk as the context-only overload, but each selector is matched against the explicit
     * world strings and tags instead of those inside the content context.
     */
    static boolean isFeatureAllowed(
            ShineFeatureKey feature,
            String dimension,
            String biome,
            Set<String> biomeTags,
            ShineContext content) {
        Integer index = indexOf(feature);
        if (index == null) return false;
        Snapshot current = snapshot;
        if (!current.allowed[index]) return false;
        for (int ancestor : LINEAGES[index]) {
            for (ActiveRule rule : current.contextualRules[ancestor]) {
                if (rule.mode.blocksShine()
                        && rule.selector.matches(dimension, biome, biomeTags, content))
                    return false;
            }
        }
        return true;
    }

    /**
     * Takes a fast path when no rule on the lineage is contextual. In that case the global allowed
     * array alone decides and no selector is matched against the client world.
     */
    static boolean isFeatureAllowedInCurrentWorld(ShineFeatureKey feature) {
        if (!hasContextualRules(feature))
            return isFeatureAllowed(feature);
        return isFeatureAllowed(
                feature, clientDimension, clientBiome, clientBiomeTags, ShineContext.EMPTY);
    }

    /**
     * Same shortcut as above. When contextual rules exist, the caller's content is combined with
     * the client's dimension, biome and tags.
     */
    static boolean isFeatureAllowedInCurrentWorld(ShineFeatureKey feature, ShineContext content) {
        if (!hasContextualRules(feature))
            return isFeatureAllowed(feature);
        return isFeatureAllowed(
                feature, clientDimension, clientBiome, clientBiomeTags, content);
    }

    /**
     * Walks all active rules on the lineage, global and contextual. The precedence is CLAIM, then
     * EXCLUDE or SUPPRESS, then INCLUDE, then DEFAULT. For example, a matching INCLUDE on the
     * feature plus a matching EXCLUDE on an ancestor yields EXCLUDE. The first matching CLAIM
     * returns at once. An unknown feature gives DEFAULT.
     */
    public static ShineContentDecision contentDecision(
            ShineFeatureKey feature, ShineContext context) {
        Integer index = indexOf(feature);
        if (index == null) return ShineContentDecision.DEFAULT;
        boolean included = false;
        boolean excluded = false;
        ShineContext candidate = context == null ? ShineContext.EMPTY : context;
        Snapshot current = snapshot;
        for (int ancestor : LINEAGES[index]) {
            for (ActiveRule rule : current.rules[ancestor]) {
                if (!rule.selector.matches(candidate)) continue;
                switch (rule.mode) {
                    case CLAIM -> {
                        return ShineContentDecision.CLAIMED;
                    }
                    case SUPPRESS, EXCLUDE -> excluded = true;
                    case INCLUDE -> included = true;
                }
            }
        }
        if (excluded) return ShineContentDecision.EXCLUDE;
        return included ? ShineContentDecision.INCLUDE : ShineContentDecision.DEFAULT;
    }

    /**
     * Public form of the world-aware decision. The biome tags are taken from the content context,
     * as in the matching isFeatureAllowed overload.
     */
    public static ShineContentDecision contentDecision(
            ShineFeatureKey feature,
            String dimension, String biome, ShineContext content) {
        ShineContext candidate = content == null ? ShineContext.EMPTY : content;
        return contentDecision(feature, dimension, biome, candidate.biomeTags(), candidate);
    }

    /**
     * Same precedence as the context-only overload. Selectors are matched against the explicit
     * dimension, biome and tags.
     */
    private static ShineContentDecision contentDecision(
            ShineFeatureKey feature,
            String dimension,
            String biome,
            Set<String> biomeTags,
            ShineContext content) {
        Integer index = indexOf(feature);
        if (index == null) return ShineContentDecision.DEFAULT;
        boolean included = false;
        boolean excluded = false;
        Snapshot current = snapshot;
        for (int ancestor : LINEAGES[index]) {
            for (ActiveRule rule : current.rules[ancestor]) {
                if (!rule.selector.matches(dimension, biome, biomeTags, content)) continue;
                switch (rule.mode) {
                    case CLAIM -> {
                        return ShineContentDecision.CLAIMED;
                    }
                    case SUPPRESS, EXCLUDE -> excluded = true;
                    case INCLUDE -> included = true;
                }
            }
        }
        if (excluded) return ShineContentDecision.EXCLUDE;
        return included ? ShineContentDecision.INCLUDE : ShineContentDecision.DEFAULT;
    }

    /**
     * Used by the render gates below so that content decisions honour the player's current
     * dimension and biome.
     */
    private static ShineContentDecision contentDecisionInCurrentWorld(
            ShineFeatureKey feature, ShineContext content) {
        return contentDecision(feature, clientDimension, clientBiome, clientBiomeTags,
                content == null ? ShineContext.EMPTY : content);
    }

    /**
     * Reads the experimental config once and delegates, so the configured flag and the mask are
     * evaluated against the same config object.
     */
    public static ShineFeatureState featureState(ShineFeatureKey feature) {
        return featureState(feature, ExperimentalConfigManager.get());
    }

    /**
     * Returns one state per descriptor, in descriptor order. All of them share a single config
     * read so the list is internally consistent.
     */
    public static List<ShineFeatureState> featureStates() {
        ExperimentalConfig experimental = ExperimentalConfigManager.get();
        List<ShineFeatureState> states = new ArrayList<>(DESCRIPTORS.size());
        for (ShineFeatureDescriptor descriptor : DESCRIPTORS)
            states.add(featureState(descriptor.key(), experimental));
        return List.copyOf(states);
    }

    /**
     * Reasons list only global blocking rules on the lineage, because contextual ones may not
     * apply to every content. "enabled" requires both the user configuration and the global
     * allowed flag. An unknown feature returns an all-false state with a single explanatory
     * reason.
     */
    private static ShineFeatureState featureState(
            ShineFeatureKey feature, ExperimentalConfig experimental) {
        ShineFeatureKey canonical = ShineFeatures.canonical(feature);
        Integer index = FEATURE_INDEX.get(canonical);
        if (index == null) {
            return new ShineFeatureState(
                    canonical, false, false, false, false, List.of("Unknown Shine feature"));
        }
        Snapshot current = snapshot;
        List<String> reasons = new ArrayList<>();
        for (int ancestor : LINEAGES[index]) {
            for (ActiveRule rule : current.rules[ancestor]) {
                if (rule.selector.global() && rule.mode.blocksShine())
                    reasons.add(rule.reason);
            }
        }
        boolean configured = configuredEnabled(canonical, experimental);
        boolean allowed = current.allowed[index];
        boolean suppressed = current.suppressed[index];
        boolean claimed = current.claimed[index];
        boolean enabled = configured && allowed;
        return new ShineFeatureState(
                canonical,
                configured,
                suppressed,
                claimed,
                enabled,
                List.copyOf(reasons));
    }

    /**
     * Active rules on the feature's lineage that match a caller-supplied content
     * context. Rule callbacks are not invoked by this query.
     */
    public static List<ShineRuleStatus> activeRules(ShineFeatureKey feature, ShineContext context) {
        // Lists results in lineage order, then in registration order within each feature. A rule
        // is stored under exactly one feature, so it appears at most once.
        Integer index = indexOf(feature);
        if (index == null) return List.of();
        ShineContext candidate = context == null ? ShineContext.EMPTY : context;
        List<ShineRuleStatus> statuses = new ArrayList<>();
        Snapshot current = snapshot;
        for (int ancestor : LINEAGES[index]) {
            for (ActiveRule rule : current.rules[ancestor]) {
                if (!rule.selector.matches(candidate)) continue;
                statuses.add(rule.status());
            }
        }
        return List.copyOf(statuses);
    }

    /** Diagnostic view of every currently-active compatibility rule. */
    public static List<ShineRuleStatus> rules() {
        // Returns statuses ordered by feature index, then by registration order. The seen set
        // keeps only the first entry per owner and rule ID.
        List<ShineRuleStatus> statuses = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (ActiveRule[] rules : snapshot.rules) {
            for (ActiveRule rule : rules) {
                String key = rule.ownerId + '\n' + rule.ruleId;
                if (seen.add(key)) statuses.add(rule.status());
            }
        }
        return List.copyOf(statuses);
    }

    /** True when any feature is blocked by a global rule. */
    static boolean anyFeatureGloballyBlocked() {
        // A false flag means a global SUPPRESS, EXCLUDE or CLAIM reached that feature through its
        // lineage.
        boolean[] allowed = snapshot.allowed;
        for (int index = 0; index < allowed.length; index++) {
            if (!allowed[index]) return true;
        }
        return false;
    }

    /**
     * Active rules whose global match proves that their affected family cannot run.
     * Contextual callers must still evaluate their block, biome, particle, or
     * entity selectors through {@link #isFeatureAllowed(ShineFeatureKey, ShineContext)}.
     */
    static List<ShineRuleStatus> allActiveGlobalBlockingRules() {
        // Filters to global selectors with a blocking mode and deduplicates by owner and rule ID,
        // in feature-index order.
        List<ShineRuleStatus> statuses = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (ActiveRule[] rules : snapshot.rules) {
            for (ActiveRule rule : rules) {
                String key = rule.ownerId + '\n' + rule.ruleId;
                if (rule.selector.global() && rule.mode.blocksShine() && seen.add(key))
                    statuses.add(rule.status());
            }
        }
        return List.copyOf(statuses);
    }

    // ── Render channels and immediate scene contributions ───────────────────

    public static ShineRenderScope openRenderScope(
            String ownerId, Collection<ShineRenderChannel> channels) {
        // An empty or null collection, or one holding only nulls, returns a no-op scope.
        // Duplicates count once, so [BLOOM_SOURCE, BLOOM_SOURCE, null] raises only the
        // BLOOM_SOURCE depth, and only by 1.
        if (channels == null || channels.isEmpty()) return ShineRenderScope.noop();
        boolean[] selected = new boolean[ShineRenderChannel.values().length];
        int count = 0;
        for (ShineRenderChannel channel : channels) {
            if (channel == null || selected[channel.ordinal()]) continue;
            selected[channel.ordinal()] = true;
            count++;
        }
        if (count == 0) return ShineRenderScope.noop();
        int[] ordinals = new int[count];
        int position = 0;
        // The depth array belongs to the calling thread. The scope keeps a reference to the same
        // array so close decrements exactly what was incremented here.
        int[] depths = RENDER_CHANNEL_DEPTHS.get();
        for (int ordinal = 0; ordinal < selected.length; ordinal++) {
            if (!selected[ordinal]) continue;
            ordinals[position++] = ordinal;
            depths[ordinal]++;
        }
        return new Scope(normalizeOwner(ownerId), depths, ordinals);
    }

    /**
     * An open scope on this thread wins before any rule check. Each remaining channel is then
     * gated by its feature in the current world, with the global fast path when there are no
     * contextual rules.
     */
    public static boolean isRenderChannelAllowed(ShineRenderChannel channel) {
        if (channel == null) return false;
        if (RENDER_CHANNEL_DEPTHS.get()[channel.ordinal()] > 0) return false;
        return switch (channel) {
            case BLOOM_SOURCE, BLOOM_SOURCE_VISIBILITY ->
                isFeatureAllowedInCurrentWorld(ShineFeatures.BLOOM);
            case RIM_MASK, RIM_MASK_VISIBILITY ->
                isFeatureAllowedInCurrentWorld(ShineFeatures.RIM_LIGHT);
            case COLORED_LIGHTING -> isFeatureAllowedInCurrentWorld(ShineFeatures.COLORED_LIGHTING);
            case PARTICLES -> isFeatureAllowedInCurrentWorld(ShineFeatures.PARTICLES);
            case POST_PROCESSING -> isFeatureAllowedInCurrentWorld(ShineFeatures.POST_PROCESSING);
            case SOUND -> isFeatureAllowedInCurrentWorld(ShineFeatures.SOUND);
            // Scene visibility is not gated by any Shine feature.
            case SCENE_VISIBILITY -> true;
        };
    }

    /** Immutable snapshots for consumers that must inspect many contributions. */
    public static List<ShineTerrainVisibilityContribution> terrainVisibilityContributions() {
        return terrainVisibilityContributions;
    }

    /**
     * Additional coloured light for one resolved block context. The feature gate
     * precedes definition iteration.
     */
    public static List<ShineColoredLightContribution> coloredLights(ShineContext context) {
        // The feature gate uses the caller's context, so contextual rules can block coloured
        // lighting for this block before any definition is examined.
        ShineContext candidate = context == null ? ShineContext.EMPTY : context;
        if (!isFeatureAllowedInCurrentWorld(ShineFeatures.COLORED_LIGHTING, candidate))
            return List.of();
        List<ShineColoredLightContribution> matches = new ArrayList<>();
        // Definitions are sorted by their natural order at registration, so results come back in a
        // stable order.
        for (ShineColoredLightContribution contribution : coloredLightContributions) {
            if (contribution.selector().matches(candidate)) matches.add(contribution);
        }
        return List.copyOf(matches);
    }

    public static List<ShineColoredLightContribution> coloredLightDefinitions() {
        return coloredLightContributions;
    }

    public static boolean hasColoredLightContributions() {
        return !coloredLightContributions.isEmpty();
    }

    public static Set<Block> coloredLightCandidateBlocks() {
        return coloredLightCandidateBlocks;
    }

    /**
     * True when any lineage entry holds a rule with a non-global selector. The *InCurrentWorld
     * queries use this to decide whether selector matching is needed at all.
     */
    public static boolean hasContextualRules(ShineFeatureKey feature) {
        Integer index = indexOf(feature);
        if (index == null) return false;
        Snapshot current = snapshot;
        for (int ancestor : LINEAGES[index]) {
            if (current.contextualRules[ancestor].length > 0) return true;
        }
        return false;
    }

    /**
     * Matches only the block and its tags. It ignores feature gates, dimension, biome and content
     * decisions, so it is a cheap upper bound that can be true where combinedColoredLight returns
     * null.
     */
    public static boolean hasPotentialColoredLightForBlock(ShineContext blockContext) {
        ShineContext candidate = blockContext == null ? ShineContext.EMPTY : blockContext;
        for (ShineColoredLightContribution contribution : coloredLightContributions) {
            if (contribution.selector().matchesBlock(candidate.block(), candidate.blockTags()))
                return true;
        }
        return false;
    }

    /**
     * Combines all matching light contributions into one light: intensity-weighted
     * colour, largest radius and summed intensity. Returns null when the feature is
     * blocked, the content is excluded or claimed, or nothing matches.
     */
    public static ShineColoredLight combinedColoredLight(ShineContext context) {
        // Passes worldContext=false, so each selector is matched against the candidate context
        // alone. The empty dimension and biome strings are not read on that path.
        ShineContext candidate = context == null ? ShineContext.EMPTY : context;
        if (!isFeatureAllowedInCurrentWorld(ShineFeatures.COLORED_LIGHTING, candidate)) return null;
        ShineContentDecision decision = contentDecisionInCurrentWorld(
                ShineFeatures.COLORED_LIGHTING, candidate);
        if (decision == ShineContentDecision.EXCLUDE
                || decision == ShineContentDecision.CLAIMED) return null;
        return combineColoredLights("", "", candidate, false);
    }

    /**
     * World-aware variant. Gating, the content decision and each contribution's selector all use
     * the explicit dimension and biome strings.
     */
    public static ShineColoredLight combinedColoredLight(
            String dimension, String biome, ShineContext content) {
        ShineContext candidate = content == null ? ShineContext.EMPTY : content;
        if (!isFeatureAllowed(ShineFeatures.COLORED_LIGHTING, dimension, biome, candidate))
            return null;
        ShineContentDecision decision = contentDecision(
                ShineFeatures.COLORED_LIGHTING, dimension, biome, candidate);
        if (decision == ShineContentDecision.EXCLUDE
                || decision == ShineContentDecision.CLAIMED) return null;
        return combineColoredLights(dimension, biome, candidate, true);
    }

    /**
     * Two matches, red 0xFF0000 at intensity 3 and radius 4 and blue 0x0000FF at intensity 1 and
     * radius 8, give red 765/4 -> 191 and blue 255/4 -> 64. The result is colour 0xBF0040, radius
     * 8 and intensity 4.
     */
    private static ShineColoredLight combineColoredLights(
            String dimension, String biome, ShineContext candidate, boolean worldContext) {
        float red = 0.0f;
        float green = 0.0f;
        float blue = 0.0f;
        float totalWeight = 0.0f;
        float radius = 0.0f;
        float intensity = 0.0f;
        for (ShineColoredLightContribution contribution : coloredLightContributions) {
            boolean matches = worldContext
                    ? contribution.selector().matches(dimension, biome, candidate)
                    : contribution.selector().matches(candidate);
            if (!matches) continue;
            ShineColoredLight light = contribution.light();
            // The weight floor keeps a zero-intensity light contributing a little colour and keeps
            // totalWeight above zero once anything matched. Summed intensity can still be 0, in
            // which case the check below returns null.
            float weight = Math.max(0.0001f, light.intensity());
            red += ((light.color() >>> 16) & 255) * weight;
            green += ((light.color() >>> 8) & 255) * weight;
            blue += (light.color() & 255) * weight;
            totalWeight += weight;
            radius = Math.max(radius, light.radius());
            intensity += light.intensity();
        }
        // Returns null when nothing matched, when every matching radius is non-positive, or when
        // summed intensity is non-positive. Otherwise each channel average is rounded and clamped
        // to 255.
        if (totalWeight <= 0.0f || radius <= 0.0f || intensity <= 0.0f) return null;
        int color = (Math.min(255, Math.round(red / totalWeight)) << 16)
                | (Math.min(255, Math.round(green / totalWeight)) << 8)
                | Math.min(255, Math.round(blue / totalWeight));
        return new ShineColoredLight(color, radius, intensity);
    }

    /**
     * Effective Bloom source strength for one content context; 0 when Bloom is
     * disabled, blocked, or the content is excluded or claimed.
     */
    public static double bloomSourceStrength(double configuredStrength, ShineContext context) {
        // Negative configured strength is treated as 0. The gates run in order: master toggle,
        // Bloom config, scoped BLOOM_SOURCE channel, and the BLOOM and BLOOM_MASKS features in the
        // current world. Any one failing returns 0.
        double normal = Math.max(0.0, configuredStrength);
        if (!ShineMasterToggle.enabled() || !BloomConfig.get().enabled
                || !isRenderChannelAllowed(ShineRenderChannel.BLOOM_SOURCE)
                || !isFeatureAllowedInCurrentWorld(ShineFeatures.BLOOM, context)
                || !isFeatureAllowedInCurrentWorld(ShineFeatures.BLOOM_MASKS, context))
            return 0.0;
        ShineContentDecision decision = contentDecisionInCurrentWorld(
                ShineFeatures.BLOOM, context);
        if (decision == ShineContentDecision.EXCLUDE
                || decision == ShineContentDecision.CLAIMED) return 0.0;
        // INCLUDE can raise the strength to the configured default. Matching external sources can
        // only raise it further, never lower it.
        double strength = applyBloomContentDecision(
                normal, BloomConfig.get().defaultLightSourceStrength, decision);
        ShineContext candidate = context == null ? ShineContext.EMPTY : context;
        for (ShineRenderSourceContribution contribution : renderSourceContributions) {
            if (contribution.channel() == ShineRenderChannel.BLOOM_SOURCE
                    && contribution.selector().matches(candidate)) {
                strength = Math.max(strength, contribution.strength());
            }
        }
        // Caps the result at 500. For example, configured 2 with INCLUDE and default 5 gives 5, a
        // matching source of 12 then gives 12, and a source of 800 is capped at 500.
        return Math.min(500.0, strength);
    }

    /** Combines additional external rim-mask contributions with one Shine mask gate. */
    public static boolean rimMaskIncluded(boolean configuredIncluded, ShineContext context) {
        // Rim masks need the master toggle, a fast mode above 0, the RIM_MASK channel not scoped
        // out on this thread, and RIM_LIGHT allowed for this content in the current world.
        if (!ShineMasterToggle.enabled()
                || RimLightConfigManager.fastMode() <= 0
                || !isRenderChannelAllowed(ShineRenderChannel.RIM_MASK)
                || !isFeatureAllowedInCurrentWorld(ShineFeatures.RIM_LIGHT, context))
            return false;
        ShineContentDecision decision = contentDecisionInCurrentWorld(
                ShineFeatures.RIM_LIGHT, context);
        if (decision == ShineContentDecision.EXCLUDE
                || decision == ShineContentDecision.CLAIMED) return false;
        // Either the user's choice or an INCLUDE decision includes the content. External RIM_MASK
        // sources are consulted only when neither does.
        if (applyRimContentDecision(configuredIncluded, decision)) return true;
        ShineContext candidate = context == null ? ShineContext.EMPTY : context;
        for (ShineRenderSourceContribution contribution : renderSourceContributions) {
            if (contribution.channel() == ShineRenderChannel.RIM_MASK
                    && contribution.selector().matches(candidate))
                return true;
        }
        return false;
    }

    /**
     * INCLUDE raises the strength to the configured default but never lowers it. Configured 1 with
     * default 3 gives 3, and configured 4 with default 3 stays 4. Other decisions keep the
     * configured value, clamped at 0.
     */
    static double applyBloomContentDecision(
            double configuredStrength,
            double configuredDefaultStrength,
            ShineContentDecision decision) {
        double normal = Math.max(0.0, configuredStrength);
        return decision == ShineContentDecision.INCLUDE
                ? Math.max(normal, Math.max(0.0, configuredDefaultStrength))
                : normal;
    }

    static boolean applyRimContentDecision(
            boolean configuredIncluded,
            ShineContentDecision decision) {
        // Only INCLUDE can turn on content the user left off. Exclusion is handled by the callers
        // before this point.
        return configuredIncluded || decision == ShineContentDecision.INCLUDE;
    }

    public static List<ShineRenderSourceContribution> renderSourceContributions() {
        return renderSourceContributions;
    }

    /** True only when an unrestricted or particle-scoped Bloom source can affect particles. */
    public static boolean hasBloomParticleSourceContribution() {
        // Checks only the global BLOOM flag, without context. A source counts if its selector is
        // global or names particle types.
        if (!ShineMasterToggle.enabled() || !BloomConfig.get().enabled
                || !isFeatureAllowed(ShineFeatures.BLOOM)) return false;
        for (ShineRenderSourceContribution contribution : renderSourceContributions) {
            if (contribution.channel() == ShineRenderChannel.BLOOM_SOURCE
                    && (!contribution.selector().particleTypes().isEmpty()
                        || contribution.selector().global()))
                return true;
        }
        return false;
    }

    /**
     * Read without LOCK. The value can advance between two reads within one frame.
     */
    public static long ruleVersion() { return ruleVersion; }

    // ── Family providers ─────────────────────────────────────────────────────

    public static List<ShineDynamicLightSample> dynamicLights() {
        // The next three getters return the samples from the most recent sampleFamilyProviders
        // call. Nothing here calls providers.
        return dynamicLightSamples;
    }

    public static List<ShineWeatherContribution> weatherStates() {
        return weatherContributions;
    }

    public static float externalRainAmount() {
        return externalRainAmount;
    }

    public static float externalThunderAmount() {
        return externalThunderAmount;
    }

    public static float externalWindAmount() {
        return externalWindAmount;
    }

    /** Returns the strongest independently-reported rain or thunder amount for one type. */
    public static float externalWeatherIntensity(String weatherType) {
        // The comparison ignores case. Across providers it takes the maximum of rain and thunder.
        // For example, "rain" states of (0.3, 0.6) and (0.8, 0.1) give 0.8. A null or blank type,
        // or no match, gives 0.
        if (weatherType == null || weatherType.isBlank()) return 0.0f;
        float amount = 0.0f;
        for (ShineWeatherContribution contribution : weatherContributions) {
            ShineWeatherState state = contribution.state();
            if (state.weatherType().equalsIgnoreCase(weatherType))
                amount = Math.max(amount, Math.max(state.rain(), state.thunder()));
        }
        return amount;
    }

    public static List<ShinePostPass> postPasses() {
        return postPassContributions;
    }

    /**
     * Runs the registered post passes of one phase. Each pass runs inside a render
     * scope over its affected channels; a failing pass is disabled for the session.
     */
    public static void runPostPasses(ShinePostPhase phase, ShinePostContext context) {
        // Returns early on a null phase or context, when no effect that uses post processing is
        // configured, or when POST_PROCESSING is blocked for this phase's render-phase context in
        // the current world.
        if (phase == null || context == null || !postProcessingConfiguredFast()
                || !isFeatureAllowedInCurrentWorld(
                        ShineFeatures.POST_PROCESSING, POST_PHASE_CONTEXTS[phase.ordinal()]))
            return;
        for (ShinePostPass pass : postPassContributions) {
            if (pass.phase() != phase) continue;
            // The failed-pass key is owner and pass ID. It is checked under LOCK on each pass
            // because a pass that failed on another thread must be skipped here too.
            String key = pass.ownerId() + '\n' + pass.passId();
            synchronized (LOCK) {
                if (FAILED_POST_PASSES.contains(key)) continue;
            }
            // try-with-resources closes the scope even when the callback throws, so the pass's
            // channel depths return to their previous values.
            try (ShineRenderScope ignored =
                    openRenderScope(pass.ownerId(), pass.affectedChannels())) {
                pass.callback().render(context);
            } catch (Throwable t) {
                synchronized (LOCK) { FAILED_POST_PASSES.add(key); }
                addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, pass.ownerId(), "post pass",
                        "Pass '" + pass.passId() + "' failed and was disabled for this session: "
                        + t.getMessage());
                BloomMod.LOGGER.warn(
                        "Shine post pass '{}:{}' failed and was disabled.",
                        pass.ownerId(), pass.passId(), t);
            }
        }
    }

    /**
     * Uses the fast config snapshots, since this runs every frame. A null experimental snapshot
     * counts as disabled.
     */
    private static boolean postProcessingConfiguredFast() {
        if (!ShineMasterToggle.enabled()) return false;
        ExperimentalConfig experimental = ExperimentalConfigManager.fastConfig();
        return BloomConfig.get().enabled || RimLightConfigManager.fastMode() > 0
                || experimental != null && experimental.enabled;
    }

    /**
     * Returns a copy, so later diagnostics do not appear in a list already handed out.
     */
    public static List<ShineInteropDiagnostic> diagnostics() {
        return List.copyOf(DIAGNOSTICS);
    }

    // ── V1 and resources ────────────────────────────────────────────────────

    static void resetForTests() {
        ShineSpawnInterop.clearCaches();
        synchronized (LOCK) {
            RULES.clear();
            RULE_KEYS.clear();
            CONTRIBUTION_KEYS.clear();
            FAILED_POST_PASSES.clear();
            DYNAMIC_LIGHT_PROVIDERS.clear();
            WEATHER_PROVIDERS.clear();
            DIAGNOSTICS.clear();
            terrainVisibilityContributions = List.of();
            coloredLightContributions = List.of();
            coloredLightCandidateBlocks = Set.of();
            renderSourceContributions = List.of();
            dynamicLightProviderSnapshot = List.of();
            weatherProviderSnapshot = List.of();
            dynamicLightSamples = List.of();
            weatherContributions = List.of();
            externalRainAmount = 0.0f;
            externalThunderAmount = 0.0f;
            externalWindAmount = 0.0f;
            clientDimension = "";
            clientBiome = "";
            clientBiomeTags = Set.of();
            clientBiomeTagsDirty = true;
            postPassContributions = List.of();
            snapshot = Snapshot.empty(DESCRIPTORS.size());
            sampleEpoch = 0L;
            ruleVersion = 0L;
            v1Sequence = 0L;
            rulesDirty = false;
            initialized = false;
            entrypointsLoaded = false;
            experimentalMaskInstalled = false;
        }
        RENDER_CHANNEL_DEPTHS.remove();
    }

    /**
     * Runs the same sequence as clientTick without reading the client world.
     */
    static void advanceSnapshotForTests() {
        synchronized (LOCK) { sampleEpoch++; }
        refreshSnapshot(false);
        sampleFamilyProviders();
    }

    /**
     * Advances the client tick and reports whether the experimental mask was reapplied.
     */
    static boolean advanceSnapshotAndReportMaskRefreshForTests() {
        synchronized (LOCK) { sampleEpoch++; }
        boolean refreshed = refreshSnapshot(false, false);
        sampleFamilyProviders();
        return refreshed;
    }

    static void forceSnapshotRefreshForTests() {
        refreshSnapshot(true);
    }

    /**
     * Simulates a world-context change without advancing the epoch. The mask is refreshed only if
     * the snapshot has contextual mask rules or a compile changed them.
     */
    static boolean refreshMaskForWorldContextChangeForTests() {
        return refreshSnapshot(false, true);
    }

    static int contextualMaskRuleCountForTests() {
        return snapshot.contextualMaskRules.size();
    }

    static ShineContext postPhaseContextForTests(ShinePostPhase phase) {
        return phase == null ? ShineContext.EMPTY : POST_PHASE_CONTEXTS[phase.ordinal()];
    }

    /**
     * Values go through the context builder, so they take the same normalised form as real client
     * values. Tags are marked clean, so the next refresh re-reads them only if the identifiers
     * differ.
     */
    static void setClientWorldContextForTests(
            String dimension, String biome, Collection<String> biomeTags) {
        ShineContext normalized = ShineContext.builder()
                .dimension(dimension)
                .biome(biome)
                .biomeTags(biomeTags)
                .build();
        clientDimension = normalized.dimension();
        clientBiome = normalized.biome();
        clientBiomeTags = normalized.biomeTags();
        clientBiomeTagsDirty = false;
    }

    /**
     * Uses the same "resource:" source prefix as real files, so reloadResources removes these
     * rules and diagnostics too.
     */
    static void loadResourceJsonForTests(String owner, String sourceId, JsonObject root) {
        loadResourceRoot(normalizeOwner(owner), "resource:" + sourceId, root);
        refreshSnapshot(true);
    }

    /**
     * The order matters. Caches are cleared and tags marked dirty first, and candidate blocks are
     * rebuilt since block tags may have changed. Then only RESOURCE rules are dropped and
     * RULE_KEYS is rebuilt from the survivors, so the same resource IDs can register again.
     * Finally the files are loaded and the world context is refreshed before a forced compile.
     */
    public static void reloadResources(ResourceManager manager) {
        ensureInitialized();
        ShineContentContexts.clearCaches();
        ShineSpawnInterop.clearCaches();
        clientBiomeTagsDirty = true;
        rebuildColoredLightCandidateBlocks();
        synchronized (LOCK) {
            RULES.removeIf(rule -> rule.origin == Origin.RESOURCE);
            RULE_KEYS.clear();
            for (RegisteredRule rule : RULES) RULE_KEYS.add(rule.uniqueKey);
            rulesDirty = true;
        }
        // Only diagnostics whose source starts with "resource:" are removed. Entrypoint, config
        // and runtime messages survive a reload.
        DIAGNOSTICS.removeIf(diagnostic -> diagnostic.source().startsWith("resource:"));
        if (manager != null) {
            List<Map.Entry<Identifier, Resource>> resources = new ArrayList<>(
                    manager.listResources(RESOURCE_PATH, id -> id.getPath().endsWith(".json"))
                            .entrySet());
            // Identifiers are sorted by string form. When two files register the same owner and
            // rule ID, the one sorting first wins and the other gets a duplicate diagnostic.
            resources.sort(Map.Entry.comparingByKey(Comparator.comparing(Identifier::toString)));
            // Each accepted rule goes through registerInternal, which forces a compile, so a
            // reload with many rules compiles once per rule.
            for (Map.Entry<Identifier, Resource> resource : resources) loadResource(resource);
        }
        boolean worldContextChanged = refreshClientWorldContext(true);
        refreshSnapshot(true, worldContextChanged);
    }

    /**
     * Creates one global SUPPRESS rule per distinct feature, all sharing one condition and one
     * reason handle. The supplier is therefore called at most once per epoch for the whole group.
     * MASTER and ALL both map to ALL, so passing both adds one rule.
     */
    public static void registerV1Blocker(
            String ownerId,
            Collection<ShineSystem> systems,
            BooleanSupplier active,
            Supplier<String> reason,
            String source,
            boolean configRule) {
        String owner = normalizeOwner(ownerId);
        ConditionHandle condition = new ConditionHandle(owner, source, active);
        ReasonHandle reasonHandle = new ReasonHandle(owner, source, reason);
        long sequence;
        synchronized (LOCK) { sequence = ++v1Sequence; }
        LinkedHashSet<ShineFeatureKey> features = new LinkedHashSet<>();
        if (systems != null) {
            for (ShineSystem system : systems) {
                if (system != null) features.add(featureFor(system));
            }
        }
        for (ShineFeatureKey feature : features) {
            // Rule IDs take the form "v1_<sequence>_<feature path>". configRule files them as
            // CONFIG, so clearV1ConfigRules removes them along with other config rules.
            registerInternal(owner, "v1_" + sequence + "_" + feature.path(),
                    ShineRuleMode.SUPPRESS, feature, ShineSelector.GLOBAL,
                    condition, reasonHandle, source,
                    configRule ? Origin.CONFIG : Origin.V1);
        }
    }

    /**
     * Shorthand for a global selector.
     */
    static void registerV2ConfigRule(
            String ownerId,
            String ruleId,
            ShineRuleMode mode,
            Collection<ShineFeatureKey> features,
            BooleanSupplier active,
            Supplier<String> reason) {
        registerV2ConfigRule(
                ownerId, ruleId, mode, features, ShineSelector.GLOBAL, active, reason);
    }

    /** Registers one config rule per feature with the given selector. */
    static void registerV2ConfigRule(
            String ownerId,
            String ruleId,
            ShineRuleMode mode,
            Collection<ShineFeatureKey> features,
            ShineSelector selector,
            BooleanSupplier active,
            Supplier<String> reason) {
        String owner = normalizeOwner(ownerId);
        ConditionHandle condition = new ConditionHandle(owner, "Config rule", active);
        ReasonHandle reasonHandle = new ReasonHandle(owner, "Config rule", reason);
        int targetIndex = 0;
        if (features != null) {
            for (ShineFeatureKey feature : features) {
                if (feature == null) continue;
                registerInternal(owner, ruleId + "_" + targetIndex++ + "_" + feature.path(),
                        mode, feature, selector == null ? ShineSelector.GLOBAL : selector,
                        condition, reasonHandle, "Config rule", Origin.CONFIG);
            }
        }
    }

    /**
     * Filed under the "Config rule" source, so clearV1ConfigRules removes it on the next config
     * reload.
     */
    static void reportConfigDiagnostic(
            ShineInteropDiagnostic.Severity severity, String ownerId, String message) {
        addDiagnostic(severity, normalizeOwner(ownerId), "Config rule", message);
    }

    /**
     * Removes every rule with CONFIG origin, whether it came from registerV1Blocker with
     * configRule set or from registerV2ConfigRule. It also removes their diagnostics, then forces
     * a compile so the removal takes effect immediately.
     */
    public static void clearV1ConfigRules() {
        synchronized (LOCK) {
            RULES.removeIf(rule -> rule.origin == Origin.CONFIG);
            RULE_KEYS.clear();
            for (RegisteredRule rule : RULES) RULE_KEYS.add(rule.uniqueKey);
            rulesDirty = true;
        }
        DIAGNOSTICS.removeIf(diagnostic -> diagnostic.source().equals("Config rule"));
        refreshSnapshot(true);
    }

    // ── Compile and registration ────────────────────────────────────────────

    public static ShineFeatureKey featureFor(ShineSystem system) {
        // A null system is treated as ALL, and MASTER also maps to ALL.
        return switch (system == null ? ShineSystem.ALL : system) {
            case BLOOM -> ShineFeatures.BLOOM;
            case RIM_LIGHT -> ShineFeatures.RIM_LIGHT;
            case COLORED_LIGHTING -> ShineFeatures.COLORED_LIGHTING;
            case SHADING -> ShineFeatures.SHADING;
            case SKY -> ShineFeatures.SKY;
            case EXPERIMENTAL_POST -> ShineFeatures.EXPERIMENTAL_POST;
            case PARTICLES -> ShineFeatures.PARTICLES;
            case MASTER -> ShineFeatures.ALL;
            case ALL -> ShineFeatures.ALL;
        };
    }

    /**
     * If the config manager rejects the transform, the error is only recorded and the flag stays
     * false, so later snapshot refreshes skip refreshing the mask.
     */
    private static void installExperimentalMask() {
        try {
            ExperimentalConfigManager.setFastSnapshotTransform(
                    ShineExperimentalFeatureMask::apply);
            experimentalMaskInstalled = true;
        } catch (RuntimeException exception) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, "shine", "runtime",
                    "Failed to install the experimental compatibility mask: "
                            + exception.getMessage());
        }
    }

    /**
     * Runs once; the flag is claimed under LOCK before enumerating. Each entrypoint registers
     * through a registrar owned by its providing mod's ID. A throw from one is recorded and the
     * rest continue, and the outer catch covers enumeration itself failing.
     */
    private static void loadEntrypoints() {
        synchronized (LOCK) {
            if (entrypointsLoaded) return;
            entrypointsLoaded = true;
        }
        try {
            for (EntrypointContainer<ShineCompatEntrypoint> container :
                    FabricLoader.getInstance().getEntrypointContainers(
                            "shine:compat", ShineCompatEntrypoint.class)) {
                String owner = container.getProvider().getMetadata().getId();
                try {
                    container.getEntrypoint().register(registrar(owner));
                    addDiagnostic(ShineInteropDiagnostic.Severity.INFO,
                            owner, "entrypoint", "Registered Shine compatibility entrypoint");
                } catch (Throwable throwable) {
                    addDiagnostic(ShineInteropDiagnostic.Severity.ERROR,
                            owner, "entrypoint", "Compatibility entrypoint failed and was isolated: "
                            + throwable.getMessage());
                    BloomMod.LOGGER.warn(
                            "Shine compatibility entrypoint from '{}' failed; other integrations remain active.",
                            owner, throwable);
                }
            }
        } catch (Throwable throwable) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, "shine", "entrypoint",
                    "Could not enumerate compatibility entrypoints: " + throwable.getMessage());
            BloomMod.LOGGER.warn(
                    "Failed to enumerate Shine compatibility entrypoints.", throwable);
        }
    }

    private static void refreshSnapshot(boolean force) {
        refreshSnapshot(force, false);
    }

    /**
     * Samples every rule condition, each supplier at most once per epoch. It recompiles when
     * forced, when RULES is dirty, or when any condition flipped. It returns whether the
     * experimental mask must be reapplied, and that config call is made outside LOCK.
     */
    private static boolean refreshSnapshot(boolean force, boolean worldContextChanged) {
        boolean refreshExperimental;
        synchronized (LOCK) {
            boolean changed = false;
            for (RegisteredRule rule : RULES) {
                // The previous value is read before sampling, so a flip within this epoch is
                // detected. A failed condition always reports false.
                boolean old = rule.condition.lastActive;
                boolean active = rule.condition.sample(sampleEpoch);
                changed |= old != active;
            }
            if (!force && !rulesDirty && !changed) {
                // Without a recompile, only a world change matters, and only when some contextual
                // mask rule depends on the dimension or biome.
                refreshExperimental = worldContextChanged
                        && !snapshot.contextualMaskRules.isEmpty();
            } else {
                Snapshot old = snapshot;
                Snapshot compiled = compileSnapshot();
                snapshot = compiled;
                ruleVersion++;
                rulesDirty = false;
                // The mask is reapplied when any masked feature's global allowed flag flipped,
                // when the set of contextual mask rules changed, or when the world changed while
                // such rules exist.
                refreshExperimental = experimentalMaskAllowedChanged(old, compiled)
                        || !old.contextualMaskRules.equals(compiled.contextualMaskRules)
                        || worldContextChanged && !compiled.contextualMaskRules.isEmpty();
            }
        }
        if (refreshExperimental && experimentalMaskInstalled)
            ExperimentalConfigManager.refreshFastSnapshotTransform();
        return refreshExperimental;
    }

    /**
     * Called with LOCK held. Rules that are inactive or whose condition failed are skipped. Each
     * remaining rule is filed under its own feature only, and lineage walks at query time combine
     * ancestors.
     */
    private static Snapshot compileSnapshot() {
        int count = DESCRIPTORS.size();
        List<ActiveRule>[] direct = new List[count];
        List<ActiveRule>[] contextual = new List[count];
        for (int index = 0; index < count; index++) {
            direct[index] = new ArrayList<>();
            contextual[index] = new ArrayList<>();
        }
        List<RegisteredRule> contextualMaskRules = new ArrayList<>();
        for (RegisteredRule registered : RULES) {
            if (!registered.condition.lastActive || registered.condition.failed) continue;
            // The reason is resolved once here, so queries never call integration callbacks.
            String reason = reasonFor(registered);
            ActiveRule active = new ActiveRule(
                    registered.ownerId,
                    registered.ruleId,
                    registered.source,
                    registered.mode,
                    registered.feature,
                    registered.selector,
                    reason);
            // Never null, because registerInternal rejects features missing from FEATURE_INDEX.
            int index = FEATURE_INDEX.get(registered.feature);
            direct[index].add(active);
            if (!registered.selector.global()) contextual[index].add(active);
            if (isContextualExperimentalMaskRule(registered, index))
                contextualMaskRules.add(registered);
        }
        ActiveRule[][] rules = new ActiveRule[count][];
        ActiveRule[][] contextualRules = new ActiveRule[count][];
        for (int index = 0; index < count; index++) {
            rules[index] = direct[index].toArray(ActiveRule[]::new);
            contextualRules[index] = contextual[index].toArray(ActiveRule[]::new);
        }
        boolean[] suppressed = new boolean[count];
        boolean[] claimed = new boolean[count];
        boolean[] allowed = new boolean[count];
        // Only global selectors set these flags. A global CLAIM on ALL, for example, marks every
        // feature whose lineage includes ALL as claimed and therefore not allowed.
        for (int index = 0; index < count; index++) {
            for (int ancestor : LINEAGES[index]) {
                for (ActiveRule rule : rules[ancestor]) {
                    if (!rule.selector.global()) continue;
                    if (rule.mode == ShineRuleMode.CLAIM) claimed[index] = true;
                    if (rule.mode == ShineRuleMode.SUPPRESS
                            || rule.mode == ShineRuleMode.EXCLUDE) {
                        suppressed[index] = true;
                    }
                }
            }
            allowed[index] = !suppressed[index] && !claimed[index];
        }
        return new Snapshot(allowed, suppressed, claimed, rules,
                contextualRules, List.copyOf(contextualMaskRules));
    }

    /**
     * Owner and ID are normalised, the feature is canonicalised, a null mode becomes SUPPRESS and
     * a null selector becomes GLOBAL. Unknown features and duplicate owner/ID pairs are rejected
     * with a diagnostic. An accepted rule triggers a forced compile outside LOCK.
     */
    private static void registerInternal(
            String ownerId,
            String ruleId,
            ShineRuleMode mode,
            ShineFeatureKey feature,
            ShineSelector selector,
            ConditionHandle condition,
            ReasonHandle reason,
            String source,
            Origin origin) {
        String owner = normalizeOwner(ownerId);
        String id = normalizeRuleId(ruleId);
        ShineFeatureKey canonical = ShineFeatures.canonical(feature);
        if (!FEATURE_INDEX.containsKey(canonical)) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, source,
                    "Ignored rule '" + id + "': unknown feature " + feature);
            return;
        }
        ShineRuleMode safeMode = mode == null ? ShineRuleMode.SUPPRESS : mode;
        ShineSelector safeSelector = selector == null ? ShineSelector.GLOBAL : selector;
        String uniqueKey = owner + '\n' + id;
        synchronized (LOCK) {
            if (!RULE_KEYS.add(uniqueKey)) {
                addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, source,
                        "Ignored duplicate compatibility rule ID '" + id + "'");
                return;
            }
            RULES.add(new RegisteredRule(
                    owner,
                    id,
                    safeMode,
                    canonical,
                    safeSelector,
                    condition,
                    reason == null ? new ReasonHandle(owner, source, null) : reason,
                    source,
                    origin,
                    uniqueKey));
            rulesDirty = true;
        }
        refreshSnapshot(true);
    }

    /**
     * Accepts only the three visibility channels, a symbol matching GLSL_SYMBOL after trimming,
     * and a single-line marker. Duplicates are detected by scanning the current list for the same
     * owner and ID, and CONTRIBUTION_KEYS is not used.
     */
    private static void registerTerrainVisibility(
            String ownerId,
            String contributionId,
            ShineRenderChannel channel,
            String glslSymbol,
            String requiredSourceMarker) {
        String owner = normalizeOwner(ownerId);
        String id = normalizeRuleId(contributionId);
        if (channel != ShineRenderChannel.SCENE_VISIBILITY
                && channel != ShineRenderChannel.BLOOM_SOURCE_VISIBILITY
                && channel != ShineRenderChannel.RIM_MASK_VISIBILITY) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, "Java API",
                    "Ignored terrain contribution '" + id + "': channel is not a visibility channel");
            return;
        }
        String symbol = glslSymbol == null ? "" : glslSymbol.trim();
        if (!GLSL_SYMBOL.matcher(symbol).matches()) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, "Java API",
                    "Ignored terrain contribution '" + id + "': invalid GLSL symbol/swizzle");
            return;
        }
        String marker = requiredSourceMarker == null ? "" : requiredSourceMarker;
        // A null marker becomes "" and is accepted. A 257-character marker, or one containing a
        // line break, is rejected.
        if (marker.length() > 256 || marker.indexOf('\n') >= 0 || marker.indexOf('\r') >= 0) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, "Java API",
                    "Ignored terrain contribution '" + id
                            + "': required marker must be one line and at most 256 characters");
            return;
        }
        ShineTerrainVisibilityContribution contribution = new ShineTerrainVisibilityContribution(
                owner, id, channel, symbol, marker);
        synchronized (LOCK) {
            List<ShineTerrainVisibilityContribution> updated =
                    new ArrayList<>(terrainVisibilityContributions);
            for (ShineTerrainVisibilityContribution existing : updated) {
                if (existing.ownerId().equals(owner) && existing.contributionId().equals(id)) {
                    addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, "Java API",
                            "Ignored duplicate terrain contribution ID '" + id + "'");
                    return;
                }
            }
            updated.add(contribution);
            updated.sort(Comparator.naturalOrder());
            terrainVisibilityContributions = List.copyOf(updated);
        }
    }

    /**
     * A null light is rejected, and so is a selector, after defaulting null to GLOBAL, that names
     * no blocks. Candidate blocks must be computable ahead of time from block entries.
     */
    private static void registerColoredLight(
            String ownerId, String contributionId, ShineSelector selector,
            ShineColoredLight light) {
        String owner = normalizeOwner(ownerId);
        String id = normalizeRuleId(contributionId);
        if (light == null) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, "Java API",
                    "Ignored colored light '" + id + "': light is null");
            return;
        }
        ShineSelector safeSelector = selector == null ? ShineSelector.GLOBAL : selector;
        if (safeSelector.blocks().isEmpty()) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, "Java API",
                    "Ignored colored light '" + id
                            + "': static definitions require a block or block-tag selector");
            return;
        }
        String key = "colored\n" + owner + '\n' + id;
        synchronized (LOCK) {
            if (!CONTRIBUTION_KEYS.add(key)) {
                addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, "Java API",
                        "Ignored duplicate colored-light contribution ID '" + id + "'");
                return;
            }
            List<ShineColoredLightContribution> updated =
                    new ArrayList<>(coloredLightContributions);
            updated.add(new ShineColoredLightContribution(owner, id, safeSelector, light));
            updated.sort(Comparator.naturalOrder());
            coloredLightContributions = List.copyOf(updated);
            // Rebuilt while still holding LOCK, so the candidate set published next always matches
            // the definitions list just published.
            rebuildColoredLightCandidateBlocks();
        }
    }

    /**
     * Tests each registered block's default state against the definitions, and the first match is
     * enough. With no definitions the set is empty and the registry is not iterated.
     */
    private static void rebuildColoredLightCandidateBlocks() {
        LinkedHashSet<Block> candidates = new LinkedHashSet<>();
        List<ShineColoredLightContribution> definitions = coloredLightContributions;
        if (!definitions.isEmpty()) {
            for (Block block : BuiltInRegistries.BLOCK) {
                ShineContext blockContext =
                        ShineContentContexts.block(block.defaultBlockState());
                for (ShineColoredLightContribution definition : definitions) {
                    if (definition.selector().matchesBlock(
                            blockContext.block(), blockContext.blockTags())) {
                        candidates.add(block);
                        break;
                    }
                }
            }
        }
        coloredLightCandidateBlocks = Set.copyOf(candidates);
    }

    /**
     * Only BLOOM_SOURCE and RIM_MASK are accepted, and strength must be finite and non-negative,
     * so NaN, infinity and -1 are all rejected. ruleVersion is bumped so cached decisions notice
     * the new source.
     */
    private static void registerRenderSource(
            String ownerId,
            String contributionId,
            ShineRenderChannel channel,
            ShineSelector selector,
            float strength) {
        String owner = normalizeOwner(ownerId);
        String id = normalizeRuleId(contributionId);
        if (channel != ShineRenderChannel.BLOOM_SOURCE && channel != ShineRenderChannel.RIM_MASK) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, "Java API",
                    "Ignored render-source contribution '" + id + "': unsupported channel");
            return;
        }
        if (!Float.isFinite(strength) || strength < 0.0f) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, "Java API",
                    "Ignored render-source contribution '" + id + "': invalid strength");
            return;
        }
        String key = "render_source\n" + owner + '\n' + id;
        synchronized (LOCK) {
            if (!CONTRIBUTION_KEYS.add(key)) {
                addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, "Java API",
                        "Ignored duplicate render-source contribution ID '" + id + "'");
                return;
            }
            List<ShineRenderSourceContribution> updated =
                    new ArrayList<>(renderSourceContributions);
            updated.add(new ShineRenderSourceContribution(
                    owner, id, channel, selector, strength));
            updated.sort(Comparator.naturalOrder());
            renderSourceContributions = List.copyOf(updated);
            ruleVersion++;
        }
    }

    /**
     * Providers are kept sorted by owner and then provider ID, so sampling order and sample order
     * are stable between ticks.
     */
    private static void registerDynamicLights(
            String ownerId, String providerId, ShineDynamicLightProvider provider) {
        String owner = normalizeOwner(ownerId);
        String id = normalizeRuleId(providerId);
        if (provider == null) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, "Java API",
                    "Ignored dynamic-light provider '" + id + "': provider is null");
            return;
        }
        String key = "dynamic_light\n" + owner + '\n' + id;
        synchronized (LOCK) {
            if (!CONTRIBUTION_KEYS.add(key)) {
                addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, "Java API",
                        "Ignored duplicate dynamic-light provider ID '" + id + "'");
                return;
            }
            DYNAMIC_LIGHT_PROVIDERS.add(new DynamicLightRegistration(owner, id, provider));
            DYNAMIC_LIGHT_PROVIDERS.sort(Comparator
                    .comparing(DynamicLightRegistration::ownerId)
                    .thenComparing(DynamicLightRegistration::providerId));
            dynamicLightProviderSnapshot = List.copyOf(DYNAMIC_LIGHT_PROVIDERS);
        }
    }

    /**
     * Sorted by priority, highest first, then owner and ID. With priorities 10 and 5, the 10
     * provider is sampled first and supplies the effective amounts.
     */
    private static void registerWeatherProvider(
            String ownerId,
            String providerId,
            int priority,
            ShineWeatherProvider provider) {
        String owner = normalizeOwner(ownerId);
        String id = normalizeRuleId(providerId);
        if (provider == null) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, "Java API",
                    "Ignored weather provider '" + id + "': provider is null");
            return;
        }
        String key = "weather\n" + owner + '\n' + id;
        synchronized (LOCK) {
            if (!CONTRIBUTION_KEYS.add(key)) {
                addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, "Java API",
                        "Ignored duplicate weather provider ID '" + id + "'");
                return;
            }
            WEATHER_PROVIDERS.add(new WeatherRegistration(owner, id, priority, provider));
            WEATHER_PROVIDERS.sort(Comparator
                    .comparingInt(WeatherRegistration::priority).reversed()
                    .thenComparing(WeatherRegistration::ownerId)
                    .thenComparing(WeatherRegistration::providerId));
            weatherProviderSnapshot = List.copyOf(WEATHER_PROVIDERS);
        }
    }

    /**
     * Null channels are dropped, and the affected set keeps first-seen order. Passes are kept
     * sorted by the pass type's natural order, which is the order runPostPasses runs them in.
     */
    private static void registerPostPass(
            String ownerId,
            String passId,
            ShinePostPhase phase,
            int priority,
            Collection<ShineRenderChannel> affectedChannels,
            ShinePostPassCallback callback) {
        String owner = normalizeOwner(ownerId);
        String id = normalizeRuleId(passId);
        if (callback == null) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, "Java API",
                    "Ignored post pass '" + id + "': callback is null");
            return;
        }
        String key = "post\n" + owner + '\n' + id;
        synchronized (LOCK) {
            if (!CONTRIBUTION_KEYS.add(key)) {
                addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, "Java API",
                        "Ignored duplicate post-pass ID '" + id + "'");
                return;
            }
            LinkedHashSet<ShineRenderChannel> channels = new LinkedHashSet<>();
            if (affectedChannels != null) {
                for (ShineRenderChannel channel : affectedChannels) {
                    if (channel != null) channels.add(channel);
                }
            }
            List<ShinePostPass> updated = new ArrayList<>(postPassContributions);
            updated.add(new ShinePostPass(
                    owner, id, phase, priority, channels, callback));
            updated.sort(Comparator.naturalOrder());
            postPassContributions = List.copyOf(updated);
        }
    }

    /**
     * Dynamic lights are gated only by the global COLORED_LIGHTING flag. A provider that throws is
     * disabled for the session, but any samples it added earlier in this call are kept.
     */
    private static void sampleFamilyProviders() {
        List<DynamicLightRegistration> dynamicProviders = dynamicLightProviderSnapshot;
        if (dynamicProviders.isEmpty()) {
            dynamicLightSamples = List.of();
        } else if (!isFeatureAllowed(ShineFeatures.COLORED_LIGHTING)) {
            dynamicLightSamples = List.of();
        } else {
            List<ShineDynamicLightSample> samples = new ArrayList<>();
            for (DynamicLightRegistration registration : dynamicProviders) {
                if (registration.failed) continue;
                try {
                    Collection<ShineDynamicLight> lights = registration.provider.sample();
                    if (lights == null) continue;
                    for (ShineDynamicLight light : lights) {
                        if (light == null) continue;
                        // A sample with a non-finite coordinate is dropped. Only the first one per
                        // provider produces a warning, so a provider that keeps returning bad
                        // positions does not flood diagnostics.
                        if (!Double.isFinite(light.x())
                                || !Double.isFinite(light.y())
                                || !Double.isFinite(light.z())) {
                            if (!registration.invalidSampleLogged) {
                                registration.invalidSampleLogged = true;
                                addDiagnostic(ShineInteropDiagnostic.Severity.WARNING,
                                        registration.ownerId, "dynamic light",
                                        "Provider '" + registration.providerId
                                                + "' returned a non-finite position; that sample was ignored");
                            }
                            continue;
                        }
                        samples.add(new ShineDynamicLightSample(
                                registration.ownerId,
                                registration.providerId,
                                light));
                    }
                } catch (Throwable exception) {
                    registration.failed = true;
                    addDiagnostic(ShineInteropDiagnostic.Severity.ERROR,
                            registration.ownerId, "dynamic light",
                            "Provider '" + registration.providerId
                                    + "' failed and was disabled for this session: "
                                    + exception.getMessage());
                    BloomMod.LOGGER.warn(
                            "Shine dynamic-light provider '{}:{}' failed and was disabled.",
                            registration.ownerId, registration.providerId, exception);
                }
            }
            dynamicLightSamples = List.copyOf(samples);
        }

        List<WeatherRegistration> weatherProviders = weatherProviderSnapshot;
        if (weatherProviders.isEmpty()) {
            weatherContributions = List.of();
            externalRainAmount = 0.0f;
            externalThunderAmount = 0.0f;
            externalWindAmount = 0.0f;
        } else if (!isFeatureAllowed(ShineFeatures.WEATHER)) {
            weatherContributions = List.of();
            externalRainAmount = 0.0f;
            externalThunderAmount = 0.0f;
            externalWindAmount = 0.0f;
        } else {
            List<ShineWeatherContribution> states = new ArrayList<>();
            float rain = 0.0f;
            float thunder = 0.0f;
            float wind = 0.0f;
            // The effective amounts come from the first non-null state in priority order.
            // Lower-priority states appear only in weatherContributions and in
            // externalWeatherIntensity.
            boolean effectiveStateSelected = false;
            for (WeatherRegistration registration : weatherProviders) {
                if (registration.failed) continue;
                try {
                    ShineWeatherState state = registration.provider.sample();
                    if (state == null) continue;
                    states.add(new ShineWeatherContribution(
                            registration.ownerId, registration.providerId,
                            registration.priority, state));
                    if (!effectiveStateSelected) {
                        rain = state.rain();
                        thunder = state.thunder();
                        wind = state.wind();
                        effectiveStateSelected = true;
                    }
                } catch (Throwable exception) {
                    registration.failed = true;
                    addDiagnostic(ShineInteropDiagnostic.Severity.ERROR,
                            registration.ownerId, "weather",
                            "Provider '" + registration.providerId
                                    + "' failed and was disabled for this session: "
                                    + exception.getMessage());
                    BloomMod.LOGGER.warn(
                            "Shine weather provider '{}:{}' failed and was disabled.",
                            registration.ownerId, registration.providerId, exception);
                }
            }
            weatherContributions = List.copyOf(states);
            externalRainAmount = rain;
            externalThunderAmount = thunder;
            externalWindAmount = wind;
        }
    }

    /**
     * Returns whether the dimension, biome or tags changed. Tags are re-read only when forced,
     * when marked dirty, or when an ID changed, which avoids walking tag holders on every tick.
     * Missing client, level or player yields empty values.
     */
    private static boolean refreshClientWorldContext(boolean forceBiomeTags) {
        Minecraft minecraft = Minecraft.getInstance();
        String dimension = "";
        String biome = "";
        ClientLevel level = minecraft == null ? null : minecraft.level;
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        BlockPos playerPos = level == null || player == null ? null : player.blockPosition();
        Holder<Biome> biomeHolder = playerPos == null ? null : level.getBiome(playerPos);
        if (biomeHolder != null) {
            dimension = ShineSoundInterop.dimensionId(level);
            biome = ShineSoundInterop.biomeId(level, playerPos);
        }
        boolean identifiersChanged = !dimension.equals(clientDimension)
                || !biome.equals(clientBiome);
        if (!forceBiomeTags && !clientBiomeTagsDirty && !identifiersChanged) return false;
        Set<String> biomeTags = Set.of();
        if (biomeHolder != null) {
            LinkedHashSet<String> resolved = new LinkedHashSet<>();
            biomeHolder.tags().forEach(tag -> resolved.add(tag.location().toString()));
            // An untagged biome keeps the shared empty set, so the equality check against the
            // previous empty set does not report a change.
            if (!resolved.isEmpty()) biomeTags = Set.copyOf(resolved);
        }
        boolean changed = identifiersChanged || !biomeTags.equals(clientBiomeTags);
        clientDimension = dimension;
        clientBiome = biome;
        clientBiomeTags = biomeTags;
        clientBiomeTagsDirty = false;
        return changed;
    }

    // ── Internal model ──────────────────────────────────────────────────────

    private static String reasonFor(RegisteredRule rule) {
        // Falls back to "Compatibility rule '<owner>:<id>' is active" when the supplier returns
        // null or blank, or has failed.
        return rule.reason.resolve(rule.fallbackReason, rule.ruleId);
    }

    /**
     * Canonicalises first, so an alias key finds the same index as its canonical feature.
     */
    private static Integer indexOf(ShineFeatureKey feature) {
        return FEATURE_INDEX.get(ShineFeatures.canonical(feature));
    }

    private static boolean configuredEnabled(ShineFeatureKey feature) {
        return configuredEnabled(feature, ExperimentalConfigManager.get());
    }

    /**
     * The master toggle gates every branch. POST_PROCESSING counts as configured when Bloom, rim
     * light or experimental post is configured. Any feature without its own branch needs the
     * experimental config enabled and the mask reporting it configured.
     */
    private static boolean configuredEnabled(
            ShineFeatureKey feature, ExperimentalConfig config) {
        boolean master = ShineMasterToggle.enabled();
        if (feature.equals(ShineFeatures.ALL)) return master;
        if (feature.equals(ShineFeatures.BLOOM) || feature.equals(ShineFeatures.BLOOM_MASKS))
            return master && BloomConfig.get().enabled;
        if (feature.equals(ShineFeatures.RIM_LIGHT))
            return master && RimLightConfigManager.fastMode() > 0;
        if (feature.equals(ShineFeatures.COLORED_LIGHTING))
            return master && ColoredLightConfigManager.get().enabled;
        if (feature.equals(ShineFeatures.SHADING)) {
            ShadingConfig shading = ShadingConfigManager.get();
            return master && (!shading.blockShadingEnabled
                    || !shading.cloudShadingEnabled
                    || !shading.entityShadingEnabled);
        }
        if (feature.equals(ShineFeatures.POST_PROCESSING)) {
            return configuredEnabled(ShineFeatures.BLOOM, config)
                    || configuredEnabled(ShineFeatures.RIM_LIGHT, config)
                    || configuredEnabled(ShineFeatures.EXPERIMENTAL_POST, config);
        }
        if (feature.equals(ShineFeatures.SHINE_EFFECTS_MASTER)
                || feature.equals(ShineFeatures.EXPERIMENTAL_POST))
            return master && config.enabled;
        return master && config.enabled
                && ShineExperimentalFeatureMask.isConfigured(feature, config);
    }

    private static Map<ShineFeatureKey, Integer> buildFeatureIndex() {
        LinkedHashMap<ShineFeatureKey, Integer> indices = new LinkedHashMap<>();
        for (int index = 0; index < DESCRIPTORS.size(); index++)
            indices.put(DESCRIPTORS.get(index).key(), index);
        return Map.copyOf(indices);
    }

    /**
     * Indexed by phase ordinal, so a lookup is a plain array access.
     */
    private static ShineContext[] buildPostPhaseContexts() {
        ShinePostPhase[] phases = ShinePostPhase.values();
        ShineContext[] contexts = new ShineContext[phases.length];
        for (ShinePostPhase phase : phases) {
            contexts[phase.ordinal()] = ShineContext.builder()
                    .renderPhase(phase.name().toLowerCase(Locale.ROOT))
                    .build();
        }
        return contexts;
    }

    /**
     * Features the descriptor list does not know are skipped, not rejected.
     */
    private static boolean[] buildExperimentalMaskFeatures() {
        boolean[] masked = new boolean[DESCRIPTORS.size()];
        for (ShineFeatureKey feature : ShineExperimentalFeatureMask.compatibilityMaskedFeatures()) {
            Integer index = FEATURE_INDEX.get(ShineFeatures.canonical(feature));
            if (index != null) masked[index] = true;
        }
        return masked;
    }

    private static boolean[] buildExperimentalMaskRuleTargets() {
        boolean[] targets = new boolean[DESCRIPTORS.size()];
        for (int featureIndex = 0; featureIndex < EXPERIMENTAL_MASK_FEATURES.length; featureIndex++) {
            if (!EXPERIMENTAL_MASK_FEATURES[featureIndex]) continue;
            for (int ancestor : LINEAGES[featureIndex]) targets[ancestor] = true;
        }
        return targets;
    }

    /**
     * Compares only masked features. A flip elsewhere does not require reapplying the mask.
     */
    private static boolean experimentalMaskAllowedChanged(Snapshot old, Snapshot current) {
        for (int index = 0; index < EXPERIMENTAL_MASK_FEATURES.length; index++) {
            if (EXPERIMENTAL_MASK_FEATURES[index]
                    && old.allowed[index] != current.allowed[index]) return true;
        }
        return false;
    }

    /**
     * A rule qualifies when it blocks Shine, has a non-global selector, sits on a lineage member
     * of a masked feature, and can match empty content. Its outcome then depends only on the world
     * context, which the mask must track.
     */
    private static boolean isContextualExperimentalMaskRule(
            RegisteredRule rule, int featureIndex) {
        return rule.mode.blocksShine()
                && !rule.selector.global()
                && EXPERIMENTAL_MASK_RULE_TARGETS[featureIndex]
                && selectorCanMatchEmptyContent(rule.selector);
    }

    /**
     * Dimensions and biomes are not checked here, since those are the world-dependent fields.
     * Every content field must be empty or contain "*".
     */
    private static boolean selectorCanMatchEmptyContent(ShineSelector selector) {
        return allowsEmpty(selector.blocks()) && allowsEmpty(selector.fluids())
                && allowsEmpty(selector.items()) && allowsEmpty(selector.entityTypes())
                && allowsEmpty(selector.particleTypes()) && allowsEmpty(selector.textures())
                && allowsEmpty(selector.sounds()) && allowsEmpty(selector.renderPhases());
    }

    /**
     * "*" acts as a wildcard that also matches content with no value for that field.
     */
    private static boolean allowsEmpty(Set<String> constraints) {
        return constraints.isEmpty() || constraints.contains("*");
    }

    /**
     * Runs during class initialisation. A cycle throws IllegalStateException, and a parent without
     * a descriptor throws from orElseThrow, which fails loading of this class.
     */
    private static int[][] buildLineages() {
        int[][] lineages = new int[DESCRIPTORS.size()][];
        for (int index = 0; index < DESCRIPTORS.size(); index++) {
            List<Integer> lineage = new ArrayList<>();
            collectLineage(DESCRIPTORS.get(index), lineage,
                    new LinkedHashSet<>(), new LinkedHashSet<>());
            lineages[index] = lineage.stream().mapToInt(Integer::intValue).toArray();
        }
        return lineages;
    }

    /**
     * Depth-first walk. The stack detects cycles, and the visited set keeps shared ancestors
     * single. For C with parents A and B, each of which has parent ALL, the lineage is [C, A, ALL,
     * B].
     */
    private static void collectLineage(
            ShineFeatureDescriptor descriptor,
            List<Integer> lineage,
            Set<ShineFeatureKey> visited,
            Set<ShineFeatureKey> stack) {
        if (!stack.add(descriptor.key()))
            throw new IllegalStateException("Cycle in Shine feature hierarchy at " + descriptor.key());
        if (visited.add(descriptor.key())) lineage.add(FEATURE_INDEX.get(descriptor.key()));
        for (ShineFeatureKey parent : descriptor.parents()) {
            if (stack.contains(parent))
                throw new IllegalStateException("Cycle in Shine feature hierarchy at " + parent);
            ShineFeatureDescriptor parentDescriptor = ShineFeatures.descriptor(parent).orElseThrow();
            if (!visited.contains(parent)) collectLineage(parentDescriptor, lineage, visited, stack);
        }
        stack.remove(descriptor.key());
    }

    /**
     * Lazy initialisation for callers that arrive before init, such as a first tick or a resource
     * reload.
     */
    private static void ensureInitialized() {
        if (!initialized) init();
    }

    /**
     * Trims, lowercases and replaces spaces with underscores. " My Mod " becomes "my_mod", and
     * null or blank becomes "unknown:integration".
     */
    private static String normalizeOwner(String ownerId) {
        String value = ownerId == null ? "" : ownerId.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return value.isBlank() ? "unknown:integration" : value;
    }

    /**
     * Same normalisation as owners, with "rule" as the fallback for a null or blank ID.
     */
    private static String normalizeRuleId(String ruleId) {
        String value = ruleId == null ? "" : ruleId.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return value.isBlank() ? "rule" : value;
    }

    private static void addDiagnostic(
            ShineInteropDiagnostic.Severity severity, String owner, String source, String message) {
        DIAGNOSTICS.add(new ShineInteropDiagnostic(severity, owner, source, message));
    }

    // ── Registrar, condition, and snapshot ──────────────────────────────────

    private static final class Registrar implements ShineCompatRegistrar {
        private final String ownerId;

        private Registrar(String ownerId) {
            this.ownerId = ownerId;
        }

        @Override
        public String ownerId() {
            return ownerId;
        }

        @Override
        public void registerRule(
                String ruleId,
                ShineRuleMode mode,
                ShineFeatureKey feature,
                ShineSelector selector,
                BooleanSupplier active,
                Supplier<String> reason) {
            // A null active callback is rejected here. A null supplier reaching ConditionHandle
            // directly would instead default to always-inactive.
            if (active == null) {
                addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, ownerId, "Java API",
                        "Ignored rule '" + ruleId + "': active callback is null");
                return;
            }
            ConditionHandle condition = new ConditionHandle(ownerId, "Java API", active);
            ReasonHandle reasonHandle = new ReasonHandle(ownerId, "Java API", reason);
            registerInternal(ownerId, ruleId, mode, feature, selector,
                    condition, reasonHandle, "Java API", Origin.JAVA);
        }

        @Override
        public ShineRenderScope openRenderScope(Collection<ShineRenderChannel> suppressedChannels) {
            return ShineInteropManager.openRenderScope(ownerId, suppressedChannels);
        }

        @Override
        public void registerTerrainVisibility(
                String contributionId,
                ShineRenderChannel channel,
                String glslSymbol,
                String requiredSourceMarker) {
            ShineInteropManager.registerTerrainVisibility(
                    ownerId, contributionId, channel, glslSymbol, requiredSourceMarker);
        }

        @Override
        public void registerColoredLight(
                String contributionId, ShineSelector selector,
                ShineColoredLight light) {
            ShineInteropManager.registerColoredLight(
                    ownerId, contributionId, selector, light);
        }

        @Override
        public void registerBloomSource(
                String contributionId, ShineSelector selector, float strength) {
            ShineInteropManager.registerRenderSource(
                    ownerId, contributionId, ShineRenderChannel.BLOOM_SOURCE,
                    selector, strength);
        }

        @Override
        public void registerRimMaskSource(
                String contributionId, ShineSelector selector) {
            // Rim sources are on or off. The fixed 1.0 strength only satisfies
            // registerRenderSource's validation.
            ShineInteropManager.registerRenderSource(
                    ownerId, contributionId, ShineRenderChannel.RIM_MASK,
                    selector, 1.0f);
        }

        @Override
        public void registerDynamicLights(
                String providerId, ShineDynamicLightProvider provider) {
            ShineInteropManager.registerDynamicLights(
                    ownerId, providerId, provider);
        }

        @Override
        public void registerWeatherProvider(
                String providerId, int priority, ShineWeatherProvider provider) {
            ShineInteropManager.registerWeatherProvider(
                    ownerId, providerId, priority, provider);
        }

        @Override
        public void registerPostPass(
                String passId,
                ShinePostPhase phase,
                int priority,
                Collection<ShineRenderChannel> affectedChannels,
                ShinePostPassCallback callback) {
            ShineInteropManager.registerPostPass(
                    ownerId, passId, phase, priority, affectedChannels, callback);
        }
    }

    /**
     * failed and invalidSampleLogged are written only by sampleFamilyProviders and persist for the
     * session.
     */
    private static final class DynamicLightRegistration {
        private final String ownerId;
        private final String providerId;
        private final ShineDynamicLightProvider provider;
        private boolean failed;
        private boolean invalidSampleLogged;

        private DynamicLightRegistration(
                String ownerId, String providerId, ShineDynamicLightProvider provider) {
            this.ownerId = ownerId;
            this.providerId = providerId;
            this.provider = provider;
        }

        private String ownerId() { return ownerId; }
        private String providerId() { return providerId; }
    }

    /**
     * failed is written only by sampleFamilyProviders. Once set, the provider is skipped until
     * resetForTests.
     */
    private static final class WeatherRegistration {
        private final String ownerId;
        private final String providerId;
        private final int priority;
        private final ShineWeatherProvider provider;
        private boolean failed;

        private WeatherRegistration(
                String ownerId, String providerId, int priority,
                ShineWeatherProvider provider) {
            this.ownerId = ownerId;
            this.providerId = providerId;
            this.priority = priority;
            this.provider = provider;
        }

        private String ownerId() { return ownerId; }
        private String providerId() { return providerId; }
        private int priority() { return priority; }
    }

    /**
     * One handle can back several rules, for example all rules from one V1 blocker call.
     * sampledEpoch starts at Long.MIN_VALUE so the first sample always calls the supplier.
     */
    private static final class ConditionHandle {
        private final String ownerId;
        private final String source;
        private final BooleanSupplier supplier;
        private long sampledEpoch = Long.MIN_VALUE;
        private boolean lastActive;
        private boolean failed;

        private ConditionHandle(String ownerId, String source, BooleanSupplier supplier) {
            this.ownerId = ownerId;
            this.source = source;
            this.supplier = supplier == null ? () -> false : supplier;
        }

        private boolean sample(long epoch) {
            // A failed handle, or one already sampled this epoch, returns its cached value without
            // calling the supplier. After a throw the value stays false for the session.
            if (failed || sampledEpoch == epoch) return lastActive;
            sampledEpoch = epoch;
            try {
                lastActive = supplier.getAsBoolean();
            } catch (Throwable t) {
                failed = true;
                lastActive = false;
                addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, ownerId, source,
                        "Dynamic compatibility callback failed and was disabled for this session: "
                        + t.getMessage());
                BloomMod.LOGGER.warn(
                        "Shine compatibility callback from '{}' failed and was disabled for this session.",
                        ownerId, t);
            }
            return lastActive;
        }
    }

    /**
     * Resolved only during compileSnapshot. A throw disables the handle, and every later resolve
     * returns the fallback.
     */
    private static final class ReasonHandle {
        private final String ownerId;
        private final String source;
        private final Supplier<String> supplier;
        private boolean failed;

        private ReasonHandle(String ownerId, String source, Supplier<String> supplier) {
            this.ownerId = ownerId;
            this.source = source;
            this.supplier = supplier == null ? () -> "" : supplier;
        }

        private String resolve(String fallback, String ruleId) {
            if (failed) return fallback;
            try {
                String value = supplier.get();
                // A null or blank reason yields the fallback. Other values are trimmed.
                return value == null || value.isBlank() ? fallback : value.trim();
            } catch (Throwable t) {
                failed = true;
                addDiagnostic(ShineInteropDiagnostic.Severity.WARNING, ownerId, source,
                        "Reason callback failed for rule '" + ruleId + "' and was disabled for this session");
                BloomMod.LOGGER.warn(
                        "Shine compatibility reason callback from '{}' failed and was disabled for this session.",
                        ownerId, t);
                return fallback;
            }
        }
    }

    /**
     * Keeps the handles, so a recompile re-reads the live condition and reason. uniqueKey matches
     * the RULE_KEYS entry that rebuilding after removals relies on.
     */
    private static final class RegisteredRule {
        private final String ownerId;
        private final String ruleId;
        private final ShineRuleMode mode;
        private final ShineFeatureKey feature;
        private final ShineSelector selector;
        private final ConditionHandle condition;
        private final ReasonHandle reason;
        private final String fallbackReason;
        private final String source;
        private final Origin origin;
        private final String uniqueKey;

        private RegisteredRule(
                String ownerId,
                String ruleId,
                ShineRuleMode mode,
                ShineFeatureKey feature,
                ShineSelector selector,
                ConditionHandle condition,
                ReasonHandle reason,
                String source,
                Origin origin,
                String uniqueKey) {
            this.ownerId = ownerId;
            this.ruleId = ruleId;
            this.mode = mode;
            this.feature = feature;
            this.selector = selector;
            this.condition = condition;
            this.reason = reason;
            this.fallbackReason =
                    "Compatibility rule '" + ownerId + ":" + ruleId + "' is active";
            this.source = source;
            this.origin = origin;
            this.uniqueKey = uniqueKey;
        }
    }

    /**
     * A frozen copy of one active rule with its reason already resolved. Queries read it without
     * touching callbacks.
     */
    private record ActiveRule(
            String ownerId,
            String ruleId,
            String source,
            ShineRuleMode mode,
            ShineFeatureKey feature,
            ShineSelector selector,
            String reason) {
        /**
         * Converts to the public status type, which all rule-listing queries return.
         */
        private ShineRuleStatus status() {
            return new ShineRuleStatus(
                    ownerId, ruleId, source, mode, feature, selector, reason);
        }
    }

    /**
     * All arrays are indexed by feature index and are treated as read-only once published. A rule
     * with a non-global selector appears in both rules and contextualRules at its own feature.
     */
    private record Snapshot(
            boolean[] allowed,
            boolean[] suppressed,
            boolean[] claimed,
            ActiveRule[][] rules,
            ActiveRule[][] contextualRules,
            List<RegisteredRule> contextualMaskRules) {
        /**
         * Every feature starts allowed, with no rules and no contextual mask rules.
         */
        private static Snapshot empty(int count) {
            boolean[] allowed = new boolean[count];
            Arrays.fill(allowed, true);
            ActiveRule[][] rules = new ActiveRule[count][];
            ActiveRule[][] contextual = new ActiveRule[count][];
            for (int index = 0; index < count; index++) {
                rules[index] = new ActiveRule[0];
                contextual[index] = new ActiveRule[0];
            }
            return new Snapshot(allowed, new boolean[count], new boolean[count], rules,
                    contextual, List.of());
        }
    }

    /**
     * Must be closed on the thread that opened it. A second close does nothing. A close from
     * another thread only records an error and leaves the channels suppressed on the opening
     * thread.
     */
    private static final class Scope implements ShineRenderScope {
        private final String ownerId;
        private final Thread ownerThread;
        private final int[] depths;
        private final int[] ordinals;
        private boolean closed;

        private Scope(String ownerId, int[] depths, int[] ordinals) {
            this.ownerId = ownerId;
            this.ownerThread = Thread.currentThread();
            this.depths = depths;
            this.ordinals = ordinals;
        }

        @Override
        public void close() {
            if (closed) return;
            if (Thread.currentThread() != ownerThread) {
                addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, ownerId, "render scope",
                        "Render scopes must be closed on the thread that opened them");
                return;
            }
            closed = true;
            for (int ordinal : ordinals) {
                // A depth already at zero is not decremented. The unbalanced close is reported
                // instead.
                if (depths[ordinal] > 0) {
                    depths[ordinal]--;
                } else {
                    addDiagnostic(ShineInteropDiagnostic.Severity.WARNING, ownerId,
                            "render scope", "Unbalanced render channel scope");
                }
            }
        }
    }

    /**
     * Origins let reloadResources drop only RESOURCE rules and clearV1ConfigRules drop only CONFIG
     * rules, while JAVA and V1 rules survive both.
     */
    private enum Origin {
        JAVA,
        V1,
        CONFIG,
        RESOURCE
    }

    /**
     * The owner is the identifier's namespace and the source is "resource:<identifier>". Any read
     * or parse exception is recorded for this file alone, and loading continues with the next
     * file.
     */
    private static void loadResource(Map.Entry<Identifier, Resource> resourceEntry) {
        String source = "resource:" + resourceEntry.getKey();
        String owner = resourceEntry.getKey().getNamespace();
        try (Reader reader = resourceEntry.getValue().openAsReader()) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (parsed == null || !parsed.isJsonObject()) {
                addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, source,
                        "Root must be a JSON object");
                return;
            }
            loadResourceRoot(owner, source, parsed.getAsJsonObject());
        } catch (Exception exception) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, source,
                    "Failed to parse compatibility resource: " + exception.getMessage());
            BloomMod.LOGGER.warn(
                    "Failed to read Shine compatibility resource '{}'.",
                    resourceEntry.getKey(), exception);
        }
    }

    /**
     * A missing schema counts as "shine-compat-v2". Root-level requiredMods apply to every rule in
     * the file. featureRules default to SUPPRESS and contentRules to EXCLUDE, and that default
     * also selects which modes parseMode accepts.
     */
    private static void loadResourceRoot(String owner, String source, JsonObject root) {
        String schema = stringValue(root, "schema", "shine-compat-v2");
        if (!"shine-compat-v2".equals(schema)) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, source,
                    "Unsupported schema '" + schema + "'");
            return;
        }
        Optional<List<String>> parsedRootMods = strictStrings(root.get("requiredMods"));
        if (parsedRootMods.isEmpty()) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, source,
                    "requiredMods must be a string or string array");
            return;
        }
        List<String> rootMods = parsedRootMods.get();
        if (!requiredModsLoaded(rootMods)) {
            addDiagnostic(ShineInteropDiagnostic.Severity.INFO, owner, source,
                    "Skipped because required mods are not loaded");
            return;
        }
        loadRuleArray(root.get("featureRules"), owner, source, rootMods,
                ShineRuleMode.SUPPRESS);
        loadRuleArray(root.get("contentRules"), owner, source, rootMods,
                ShineRuleMode.EXCLUDE);
    }

    /**
     * A missing or null collection is skipped silently. Rules with "enabled": false, or whose root
     * or own requiredMods are not all loaded, are skipped silently. Malformed entries are reported
     * and skipped individually, so one bad rule does not discard its file.
     */
    private static void loadRuleArray(
            JsonElement element, String owner, String source, List<String> rootMods,
            ShineRuleMode defaultMode) {
        if (element == null || element.isJsonNull()) return;
        if (!element.isJsonArray()) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, source,
                    "Rule collection must be an array");
            return;
        }
        JsonArray rules = element.getAsJsonArray();
        for (int index = 0; index < rules.size(); index++) {
            JsonElement item = rules.get(index);
            if (item == null || !item.isJsonObject()) {
                addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, source,
                        "Ignored non-object rule at index " + index);
                continue;
            }
            JsonObject rule = item.getAsJsonObject();
            if (!booleanValue(rule, "enabled", true)) continue;
            Optional<List<String>> parsedRequiredMods =
                    strictStrings(rule.get("requiredMods"));
            if (parsedRequiredMods.isEmpty()) {
                addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, source,
                        "Ignored rule at index " + index
                                + ": requiredMods must be a string or string array");
                continue;
            }
            List<String> requiredMods = new ArrayList<>(rootMods);
            requiredMods.addAll(parsedRequiredMods.get());
            if (!requiredModsLoaded(requiredMods)) continue;
            String featureId = stringValue(rule, "feature", "");
            Optional<ShineFeatureKey> feature = ShineFeatures.resolve(featureId);
            // A missing ID becomes "rule_<index>", so unnamed rules in one file still get distinct
            // IDs.
            String id = stringValue(rule, "id", "rule_" + index);
            if (feature.isEmpty()) {
                addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, source,
                        "Ignored rule '" + id + "': unknown feature '" + featureId + "'");
                continue;
            }
            Optional<ShineRuleMode> parsedMode =
                    parseMode(rule.get("mode"), defaultMode, owner, source, id);
            if (parsedMode.isEmpty()) continue;
            Optional<ShineSelector> parsedSelector = rule.has("selector")
                    ? parseSelector(rule.get("selector"), owner, source, id)
                    : Optional.of(ShineSelector.GLOBAL);
            if (parsedSelector.isEmpty()) continue;
            String reason = stringValue(
                    rule, "reason", "Compatibility resource '"
                            + source.substring("resource:".length()) + "' is active");
            // The ID is prefixed with the resource identifier. The same "id" used in two files
            // therefore does not collide, for example
            // "example:shine/compatibility/a.json#no_glow". registerInternal then lowercases it.
            String uniqueId = source.substring("resource:".length()) + '#' + id;
            // Resource rules are always active and carry a fixed reason. They change only through
            // a resource reload.
            ConditionHandle condition = new ConditionHandle(owner, source, () -> true);
            ReasonHandle reasonHandle = new ReasonHandle(owner, source, () -> reason);
            registerInternal(owner, uniqueId, parsedMode.get(), feature.get(),
                    parsedSelector.get(), condition, reasonHandle, source, Origin.RESOURCE);
        }
    }

    /**
     * A missing mode uses the fallback. A JSON null or any non-string is rejected. featureRules
     * accept SUPPRESS or CLAIM, and contentRules accept INCLUDE or EXCLUDE. A name that is not an
     * enum constant is reported as unknown.
     */
    private static Optional<ShineRuleMode> parseMode(
            JsonElement element, ShineRuleMode fallback, String owner, String source, String ruleId) {
        if (element == null) return Optional.of(fallback);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, source,
                    "Ignored rule '" + ruleId + "': mode must be a string");
            return Optional.empty();
        }
        try {
            ShineRuleMode mode = ShineRuleMode.valueOf(
                    element.getAsString().trim().toUpperCase(Locale.ROOT));
            boolean featureRule = fallback == ShineRuleMode.SUPPRESS;
            boolean valid = featureRule
                    ? mode == ShineRuleMode.SUPPRESS || mode == ShineRuleMode.CLAIM
                    : mode == ShineRuleMode.INCLUDE || mode == ShineRuleMode.EXCLUDE;
            if (!valid) {
                String family = featureRule ? "featureRules" : "contentRules";
                addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, source,
                        "Ignored rule '" + ruleId + "': mode '"
                                + mode.name().toLowerCase(Locale.ROOT)
                                + "' is not valid in " + family);
                return Optional.empty();
            }
            return Optional.of(mode);
        } catch (RuntimeException ignored) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, source,
                    "Ignored rule '" + ruleId + "': unknown mode '" + element.getAsString() + "'");
            return Optional.empty();
        }
    }

    /**
     * An empty object yields a selector with every field empty. Unknown keys are ignored as long
     * as at least one supported key is present. A selector that is present but null, or not an
     * object, rejects the rule.
     */
    private static Optional<ShineSelector> parseSelector(
            JsonElement element, String owner, String source, String ruleId) {
        if (element == null || !element.isJsonObject()) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, source,
                    "Ignored rule '" + ruleId + "': selector must be an object");
            return Optional.empty();
        }
        JsonObject object = element.getAsJsonObject();
        // Each row lists aliases, the first is the name used in error messages, and the first
        // alias present in the object wins. {"entity": "x"}, for example, fills entityTypes. The
        // row order must match the values indices used in the builder call below.
        String[][] keys = {
            {"dimensions", "dimension"},
            {"biomes", "biome"},
            {"blocks", "block"},
            {"fluids", "fluid"},
            {"items", "item"},
            {"entityTypes", "entities", "entity"},
            {"particleTypes", "particles", "particle"},
            {"textures", "texture"},
            {"sounds", "sound"},
            {"renderPhases", "renderChannels", "renderPhase"}
        };
        boolean hasSupportedKey = false;
        for (String[] aliases : keys) {
            for (String key : aliases) hasSupportedKey |= object.has(key);
        }
        // An empty object is a global selector; a non-empty one needs at least
        // one supported field.
        if (object.size() > 0 && !hasSupportedKey) {
            addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, source,
                    "Ignored rule '" + ruleId + "': selector contains no supported fields");
            return Optional.empty();
        }
        List<String>[] values = new List[keys.length];
        for (int index = 0; index < keys.length; index++) {
            Optional<List<String>> parsed = strictStrings(first(object, keys[index]));
            if (parsed.isEmpty()) {
                addDiagnostic(ShineInteropDiagnostic.Severity.ERROR, owner, source,
                        "Ignored rule '" + ruleId + "': selector field '" + keys[index][0]
                                + "' must be a string or string array");
                return Optional.empty();
            }
            values[index] = parsed.get();
        }
        return Optional.of(ShineSelector.builder()
                .dimensions(values[0]).biomes(values[1])
                .blocks(values[2]).fluids(values[3])
                .items(values[4]).entityTypes(values[5])
                .particleTypes(values[6]).textures(values[7])
                .sounds(values[8]).renderPhases(values[9]).build());
    }

    /**
     * A missing element becomes an empty list, and a single string becomes a one-element list.
     * Blank strings are dropped. A JSON null, a number or an object returns empty, which callers
     * report as an error.
     */
    private static Optional<List<String>> strictStrings(JsonElement element) {
        if (element == null) return Optional.of(List.of());
        List<String> values = new ArrayList<>();
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString().trim();
            if (!value.isBlank()) values.add(value);
            return Optional.of(List.copyOf(values));
        }
        if (!element.isJsonArray()) return Optional.empty();
        for (JsonElement item : element.getAsJsonArray()) {
            if (item != null && item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) {
                String value = item.getAsString().trim();
                if (!value.isBlank()) values.add(value);
            } else {
                // Any non-string entry rejects the whole value.
                return Optional.empty();
            }
        }
        return Optional.of(List.copyOf(values));
    }

    /**
     * Returns the value for the first alias present, or null so strictStrings treats the field as
     * absent.
     */
    private static JsonElement first(JsonObject object, String... keys) {
        for (String key : keys) {
            if (object.has(key)) return object.get(key);
        }
        return null;
    }

    /**
     * Flattens nested arrays recursively and silently skips nulls and non-string values.
     */
    private static List<String> strings(JsonElement element) {
        if (element == null || element.isJsonNull()) return List.of();
        List<String> values = new ArrayList<>();
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) values.addAll(strings(item));
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString().trim();
            if (!value.isBlank()) values.add(value);
        }
        return List.copyOf(values);
    }

    /**
     * Blank or null IDs are ignored, and an empty list counts as satisfied. IDs are trimmed before
     * the loader is asked.
     */
    private static boolean requiredModsLoaded(Collection<String> modIds) {
        for (String modId : modIds) {
            if (modId != null && !modId.isBlank()
                    && !FabricLoader.getInstance().isModLoaded(modId.trim()))
                return false;
        }
        return true;
    }

    /**
     * A non-string value, such as a number, uses the fallback instead of being converted. String
     * values are trimmed.
     */
    private static String stringValue(JsonObject object, String key, String fallback) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isString() ? value.getAsString().trim() : fallback;
    }

    /**
     * Only a JSON boolean is honoured. "false" as a string, for example, uses the fallback.
     */
    private static boolean booleanValue(JsonObject object, String key, boolean fallback) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                ? value.getAsBoolean() : fallback;
    }
}

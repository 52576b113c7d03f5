/*
 * Decides whether a Shine sound may play by asking ShineInteropManager about both the global SOUND
 * feature and the specific feature, building a context only when either has contextual rules. Each
 * allowsPlayback overload first calls requiredContextChecks: a negative result denies, zero
 * allows, and a positive bitmask leads to allowsContextual. That method adds the sound id to the
 * source context and looks up the dimension and biome ids. Sound ids, sound-augmented contexts,
 * the dimension id and biome ids are cached in static maps and fields that have no
 * synchronization.
 */
package com.quavolin.client.compat;

import com.quavolin.api.v2.ShineContext;
import com.quavolin.api.v2.ShineFeatureKey;
import com.quavolin.api.v2.ShineFeatures;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Call-site adapter for Shine-owned sound emitters. Context is only built when the sound or the feature
 * has contextual rules.
 */
public final class ShineSoundInterop {
    /**
     * IdentityHashMap keys by SoundEvent reference, so each instance resolves its registry id
     * once; a sound with no registry key is cached as the empty string.
     */
    private static final Map<SoundEvent, String> SOUND_IDS = new IdentityHashMap<>();
    /**
     * The outer map is keyed by the source context's reference and the inner map by sound id; a
     * caller that builds a new source context for each call gets a new inner map each time, and
     * nothing in this class removes entries.
     */
    private static final Map<ShineContext, Map<String, ShineContext>> SOUND_CONTEXTS = new IdentityHashMap<>();
    /**
     * Keyed by the biome ResourceKey object, so equal keys share one cached id string.
     */
    private static final Map<Object, String> BIOME_IDS = new HashMap<>();
    /**
     * Single-entry cache that remembers the last Level seen and its dimension id string.
     */
    private static Level dimensionLevel;
    private static String dimensionId = "";

    private ShineSoundInterop() {}

    /**
     * The block state is read only after the global checks pass; with a null level or position, a
     * null state is handed to blockAndFluid.
     */
    public static boolean allowsPlayback(ShineFeatureKey feature, Level level, BlockPos sourcePos, SoundEvent sound) {
        int checks = requiredContextChecks(feature);
        // Shared pattern across the overloads: -1 returns false, 0 returns true, and 1 to 3 fall
        // through to the contextual evaluation.
        if (checks <= 0) return checks == 0;
        BlockState sourceState = level == null || sourcePos == null ? null : level.getBlockState(sourcePos);
        return allowsContextual(feature, level, sourcePos, ShineContentContexts.blockAndFluid(sourceState), soundId(sound), checks);
    }

    public static boolean allowsPlayback(ShineFeatureKey feature, Level level, BlockPos sourcePos, BlockState sourceState, SoundEvent sound) {
        int checks = requiredContextChecks(feature);
        if (checks <= 0) return checks == 0;
        return allowsContextual(feature, level, sourcePos, ShineContentContexts.blockAndFluid(sourceState), soundId(sound), checks);
    }

    /**
     * Uses a caller-provided source context; only the sound identity is added here.
     */
    public static boolean allowsPlayback(ShineFeatureKey feature, Level level, BlockPos sourcePos,
                                         ShineContext source, SoundEvent sound) {
        int checks = requiredContextChecks(feature);
        if (checks <= 0) return checks == 0;
        return allowsContextual(feature, level, sourcePos, source, soundId(sound), checks);
    }

    public static boolean allowsPlayback(ShineFeatureKey feature, Level level, double sourceX, double sourceY, double sourceZ,
                                         ShineContext source, SoundEvent sound) {
        int checks = requiredContextChecks(feature);
        if (checks <= 0) return checks == 0;
        // BlockPos.containing floors each coordinate, e.g. (1.7, -0.2, 3.0) becomes (1, -1, 3).
        return allowsContextual(feature, level, BlockPos.containing(sourceX, sourceY, sourceZ), source, soundId(sound), checks);
    }

    public static boolean allowsPlayback(ShineFeatureKey feature, Level level, double sourceX, double sourceY, double sourceZ, SoundEvent sound) {
        int checks = requiredContextChecks(feature);
        if (checks <= 0) return checks == 0;
        BlockPos sourcePos = BlockPos.containing(sourceX, sourceY, sourceZ);
        BlockState sourceState = level == null ? null : level.getBlockState(sourcePos);
        return allowsContextual(feature, level, sourcePos, ShineContentContexts.blockAndFluid(sourceState), soundId(sound), checks);
    }

    /**
     * Global check with no sound identity, position, BlockState, Biome, or ShineContext work.
     */
    public static boolean allowsAnyPlayback(ShineFeatureKey feature) {
        // Unlike requiredContextChecks, this ignores contextual rules entirely, so it can return
        // true even when a contextual check would later deny.
        return feature != null && ShineInteropManager.isFeatureAllowed(ShineFeatures.SOUND)
                && ShineInteropManager.isFeatureAllowed(feature);
    }

    public static boolean allowsPlayback(ShineFeatureKey feature, Level level, BlockPos sourcePos, BlockState sourceState, Identifier soundId) {
        int checks = requiredContextChecks(feature);
        if (checks <= 0) return checks == 0;
        // A null Identifier becomes the empty sound id, the same as a null or unregistered
        // SoundEvent.
        return allowsContextual(feature, level, sourcePos, ShineContentContexts.blockAndFluid(sourceState),
                soundId == null ? "" : soundId.toString(), checks);
    }

    // -1: denied, 0: allowed without context, bit 1: sound rules, bit 2: feature rules
    private static int requiredContextChecks(ShineFeatureKey feature) {
        if (feature == null || !ShineInteropManager.isFeatureAllowed(ShineFeatures.SOUND)
                || !ShineInteropManager.isFeatureAllowed(feature)) return -1;
        // Example: if SOUND has contextual rules and the feature does not, checks is 1, so only
        // the SOUND rules are evaluated with context; if both have rules, 1 | 2 gives 3.
        int checks = ShineInteropManager.hasContextualRules(ShineFeatures.SOUND) ? 1 : 0;
        if (ShineInteropManager.hasContextualRules(feature)) checks |= 2;
        return checks;
    }

    /**
     * Dimension and biome are resolved from level and sourcePos and are not taken from the source
     * context.
     */
    private static boolean allowsContextual(ShineFeatureKey feature, Level level, BlockPos sourcePos, ShineContext source, String soundId, int checks) {
        ShineContext context = soundContext(source, soundId);
        String dimension = dimensionId(level);
        String biome = biomeId(level, sourcePos);
        // SOUND rules are evaluated first and short-circuit a denial; the feature's own rules run
        // only when bit 2 is set.
        if ((checks & 1) != 0 && !ShineInteropManager.isFeatureAllowed(ShineFeatures.SOUND, dimension, biome, context)) return false;
        return (checks & 2) == 0 || ShineInteropManager.isFeatureAllowed(feature, dimension, biome, context);
    }

    /**
     * Resolves the registry key once per SoundEvent instance and caches the result, including an
     * empty result.
     */
    private static String soundId(SoundEvent sound) {
        if (sound == null) return "";
        String cached = SOUND_IDS.get(sound);
        if (cached != null) return cached;
        net.minecraft.resources.Identifier id = BuiltInRegistries.SOUND_EVENT.getKey(sound);
        String resolved = id == null ? "" : id.toString();
        SOUND_IDS.put(sound, resolved);
        return resolved;
    }

    /** Copies the source context with the sound id added, cached by source identity and sound id. */
    private static ShineContext soundContext(ShineContext source, String soundId) {
        // A null source and a null sound id are normalized to EMPTY and "", so they share cache
        // entries.
        ShineContext base = source == null ? ShineContext.EMPTY : source;
        String id = soundId == null ? "" : soundId;
        Map<String, ShineContext> contexts = SOUND_CONTEXTS.get(base);
        if (contexts == null) {
            contexts = new HashMap<>();
            SOUND_CONTEXTS.put(base, contexts);
        }
        ShineContext cached = contexts.get(id);
        if (cached != null) return cached;
        // The copy carries over every field of the base context listed here and replaces only the
        // sound.
        ShineContext context = ShineContext.builder()
                .dimension(base.dimension())
                .biome(base.biome()).biomeTags(base.biomeTags())
                .block(base.block()).blockTags(base.blockTags())
                .fluid(base.fluid()).fluidTags(base.fluidTags())
                .item(base.item()).itemTags(base.itemTags())
                .entityType(base.entityType()).entityTags(base.entityTags())
                .particleType(base.particleType()).texture(base.texture())
                .sound(id)
                .renderPhase(base.renderPhase())
                .build();
        contexts.put(id, context);
        return context;
    }

    static String dimensionId(Level level) {
        if (level == null) return "";
        // Compares by reference; a different Level object recomputes the id, even when it has the
        // same dimension.
        if (dimensionLevel != level) {
            dimensionLevel = level;
            dimensionId = level.dimension().identifier().toString();
        }
        return dimensionId;
    }

    static String biomeId(Level level, BlockPos pos) {
        if (level == null || pos == null) return "";
        Optional<ResourceKey<Biome>> key = level.getBiome(pos).unwrapKey();
        // Biome holders without a ResourceKey yield the empty id and are not cached.
        if (key.isEmpty()) return "";
        Object identity = key.get();
        String cached = BIOME_IDS.get(identity);
        if (cached != null) return cached;
        String resolved = key.get().identifier().toString();
        BIOME_IDS.put(identity, resolved);
        return resolved;
    }
}

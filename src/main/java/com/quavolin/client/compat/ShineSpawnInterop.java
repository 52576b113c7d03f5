/*
 * Decides whether a Shine particle spawn may happen at a position by checking a single feature key
 * in ShineInteropManager, rather than a SOUND-plus-feature pair. Each allowsAt overload runs
 * requiredContextChecks first and reads block state, biome and dimension only when the feature has
 * contextual rules. allowsContextual then passes the dimension id, biome id, biome tags and a
 * block/fluid context. Biome data is cached in a ConcurrentHashMap, the dimension cache is updated
 * under the class lock, and clearCaches resets both.
 */
package com.quavolin.client.compat;

import com.quavolin.api.v2.ShineContext;
import com.quavolin.api.v2.ShineFeatureKey;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Spawn suppression adapter for Shine particle emitters. Dimension ids are cached by Level identity and
 * biome id/tags by holder identity.
 */
public final class ShineSpawnInterop {
    /**
     * Keyed by the biome Holder object; entries accumulate until clearCaches runs.
     */
    private static final ConcurrentMap<Object, BiomeContext> BIOMES = new ConcurrentHashMap<>();
    /**
     * Written only inside the synchronized dimensionId and clearCaches methods.
     */
    private static volatile Level dimensionLevel;
    private static volatile String dimensionId = "";

    private ShineSpawnInterop() {
    }

    /** Returns false only when this spawn can be denied by compatibility rules independent of material or position. */
    public static boolean allowsAny(ShineFeatureKey feature) {
        // Returns true whenever the feature is globally allowed, even if contextual rules could
        // still deny a specific spawn.
        return feature != null && ShineInteropManager.isFeatureAllowed(feature);
    }

    /** Position-only check; the block state is read from the level. */
    public static boolean allowsAt(ShineFeatureKey feature, Level level, BlockPos sourcePos) {
        int checks = requiredContextChecks(feature);
        if (checks <= 0) return checks == 0;
        BlockState sourceState = level == null || sourcePos == null ? null : level.getBlockState(sourcePos);
        return allowsContextual(feature, level, sourcePos, sourceState);
    }

    /** Check with a caller-supplied source block state. */
    public static boolean allowsAt(ShineFeatureKey feature, Level level, BlockPos sourcePos, BlockState sourceState) {
        int checks = requiredContextChecks(feature);
        if (checks <= 0) return checks == 0;
        return allowsContextual(feature, level, sourcePos, sourceState);
    }

    /** Position-only check; the block state is read from the level at the containing block. */
    public static boolean allowsAt(ShineFeatureKey feature, Level level, double sourceX, double sourceY, double sourceZ) {
        return allowsAt(feature, level, sourceX, sourceY, sourceZ, null);
    }

    public static boolean allowsAt(ShineFeatureKey feature, Level level, double sourceX, double sourceY, double sourceZ,
                                   BlockState sourceState) {
        int checks = requiredContextChecks(feature);
        if (checks <= 0) return checks == 0;
        BlockPos sourcePos = BlockPos.containing(sourceX, sourceY, sourceZ);
        // A caller-supplied state wins; the block is read at the floored position only when the
        // state is null and a level is present.
        BlockState resolvedState = sourceState == null && level != null ? level.getBlockState(sourcePos) : sourceState;
        return allowsContextual(feature, level, sourcePos, resolvedState);
    }

    // -1: denied, 0: allowed without context, 1: contextual rules apply
    private static int requiredContextChecks(ShineFeatureKey feature) {
        // There is only one rule bit here, so 1 means the feature's own contextual rules must be
        // evaluated.
        if (feature == null || !ShineInteropManager.isFeatureAllowed(feature)) return -1;
        return ShineInteropManager.hasContextualRules(feature) ? 1 : 0;
    }

    private static boolean allowsContextual(ShineFeatureKey feature, Level level, BlockPos sourcePos, BlockState sourceState) {
        ShineContext content = ShineContentContexts.blockAndFluid(sourceState);
        BiomeContext biome = biomeContext(level, sourcePos);
        // Biome tags are passed alongside the biome id, which the sound adapter does not do.
        return ShineInteropManager.isFeatureAllowed(feature, dimensionId(level), biome.id, biome.tags, content);
    }

    private static synchronized String dimensionId(Level level) {
        if (level == null) return "";
        if (dimensionLevel != level) {
            dimensionLevel = level;
            dimensionId = level.dimension().identifier().toString();
        }
        return dimensionId;
    }

    private static BiomeContext biomeContext(Level level, BlockPos pos) {
        if (level == null || pos == null) return BiomeContext.EMPTY;
        Holder<Biome> holder = level.getBiome(pos);
        // Cached by holder identity.
        return BIOMES.computeIfAbsent(holder, ignored -> {
            String id = holder.unwrapKey().map(key -> key.identifier().toString()).orElse("");
            // The tag set is unmodifiable, so the cached BiomeContext can be shared between
            // threads and calls.
            Set<String> tags = holder.tags().map(tag -> tag.location().toString())
                    .collect(Collectors.toUnmodifiableSet());
            return new BiomeContext(id, tags);
        });
    }

    /**
     * Uses the same lock as dimensionId, so a reset cannot interleave with an update of
     * dimensionLevel and dimensionId.
     */
    static synchronized void clearCaches() {
        BIOMES.clear();
        dimensionLevel = null;
        dimensionId = "";
    }

    private record BiomeContext(String id, Set<String> tags) {
        /**
         * Returned for a null level or position: an empty id and no tags.
         */
        private static final BiomeContext EMPTY = new BiomeContext("", Set.of());
    }
}

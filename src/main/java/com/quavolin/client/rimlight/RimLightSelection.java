/*
 * Decides whether rim lighting applies to a block, caching the answer per Block rather than per
 * BlockState. isBlockIncluded first clears the inclusion cache when the combined config and
 * interop version changes. It then uses a per-block override from the config if one exists,
 * otherwise the mode's default, and in both cases passes the result through the interop rim mask.
 * Plant-like detection uses block tags, then substring checks on the registry path, and its cache
 * is not cleared by version changes.
 */
package com.quavolin.client.rimlight;

import com.quavolin.client.compat.ShineContentContexts;
import com.quavolin.client.compat.ShineInteropManager;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.rimlight.config.RimLightMode;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class RimLightSelection {
    private static final ConcurrentMap<Block, Boolean> BLOCK_INCLUSION_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Block, Boolean> PLANT_LIKE_CACHE = new ConcurrentHashMap<>();
    /**
     * The sentinel makes the first refresh find a mismatch and clear the cache.
     */
    private static volatile long cachedConfigVersion = Long.MIN_VALUE;

    private RimLightSelection() {
    }

    public static boolean isBlockIncluded(BlockState state) {
        if (state == null) {
            // A null state counts as included.
            return true;
        }

        refreshCachesIfNeeded();

        // A fast mode of zero or below excludes every block before the cache is consulted.
        if (RimLightConfigManager.fastMode() <= 0) {
            return false;
        }

        // Keyed by Block, so the first state seen for a block decides the answer for all of that
        // block's states until the next invalidation.
        return BLOCK_INCLUSION_CACHE.computeIfAbsent(state.getBlock(), ignored -> computeBlockIncluded(state));
    }

    private static boolean computeBlockIncluded(BlockState state) {
        int modeId = RimLightConfigManager.fastMode();
        if (modeId <= 0) {
            return false;
        }

        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id != null) {
            Boolean override = RimLightConfigManager.fastBlockInclusionOverride(id.toString());
            if (override != null) {
                // A true override is still subject to the interop mask, while a false override
                // excludes the block outright.
                return override && ShineInteropManager.rimMaskIncluded(true, ShineContentContexts.block(state));
            }
        }

        return ShineInteropManager.rimMaskIncluded(
                defaultIncluded(state, RimLightMode.fromId(modeId)),
                ShineContentContexts.block(state)
        );
    }

    public static boolean defaultIncluded(BlockState state, RimLightMode mode) {
        if (mode == RimLightMode.OFF) {
            return false;
        }
        if (mode == RimLightMode.ALL) {
            return true;
        }
        // Any mode other than OFF and ALL excludes plant-like blocks.
        return !isPlantLike(state);
    }

    public static boolean isPlantLike(BlockState state) {
        if (state == null) {
            return false;
        }

        return PLANT_LIKE_CACHE.computeIfAbsent(state.getBlock(), ignored -> computePlantLike(state));
    }

    private static boolean computePlantLike(BlockState state) {
        if (state.is(BlockTags.LEAVES) ||
                state.is(BlockTags.FLOWERS) ||
                state.is(BlockTags.SMALL_FLOWERS) ||
                state.is(BlockTags.CROPS) ||
                state.is(BlockTags.REPLACEABLE_BY_TREES)) {
            return true;
        }

        Block block = state.getBlock();
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        if (id == null) {
            return false;
        }

        String path = id.getPath();
        // Exclusions are checked first, e.g. "moss_block" and "mossy_cobblestone" give false even
        // though they contain "moss".
        if (path.endsWith("_block") || path.endsWith("_stem") || path.startsWith("mossy_")) {
            return false;
        }
        return path.contains("grass") ||
                path.contains("fern") ||
                path.contains("bush") ||
                path.contains("vines") ||
                path.contains("vine") ||
                path.contains("seagrass") ||
                path.contains("kelp") ||
                path.contains("roots") ||
                path.contains("sprouts") ||
                path.contains("petals") ||
                path.contains("moss") ||
                path.contains("leaf_litter") ||
                path.contains("cactus") ||
                path.contains("bamboo") ||
                path.contains("mushroom") ||
                path.contains("fungus") ||
                path.contains("wart");
    }

    private static void refreshCachesIfNeeded() {
        // Combine the config and interop rule versions so a change to either invalidates the cache.
        long version = RimLightConfigManager.version() * 31L + ShineInteropManager.ruleVersion();
        if (cachedConfigVersion == version) {
            return;
        }

        // The version is checked again under the lock, so when several threads see a change at
        // once, only one of them clears the cache.
        synchronized (RimLightSelection.class) {
            if (cachedConfigVersion == version) {
                return;
            }
            BLOCK_INCLUSION_CACHE.clear();
            // The new version is stored only after clearing, so a thread that reads the new
            // version skips the refresh only after the cache has already been cleared.
            cachedConfigVersion = version;
        }
    }
}

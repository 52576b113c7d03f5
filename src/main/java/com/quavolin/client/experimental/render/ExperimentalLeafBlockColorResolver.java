/*
 * Replaces the tint of a block in the leaves tag with a colour configured for its block id, when
 * leaf block colours are on and that entry is enabled. The overloads that take a position also ask
 * ShineSpawnInterop whether the leaf-colour feature is allowed there. For that check they use the
 * given level when it is a ClientLevel and the game's current level otherwise, while the
 * state-only overloads skip it. A match returns a 24-bit RGB colour, and no match returns the
 * caller's colour unchanged.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSpawnInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public final class ExperimentalLeafBlockColorResolver {
    private ExperimentalLeafBlockColorResolver() {
    }

    public static int resolve(BlockAndTintGetter level, BlockPos pos, int originalColor) {
        if (level == null || pos == null) {
            return originalColor;
        }
        // Looks up the block state and uses the state-only path, so no per-position feature check
        // applies here.
        return resolve(level.getBlockState(pos), originalColor);
    }

    public static int resolve(BlockAndTintGetter level, BlockPos pos, BlockState state, int originalColor) {
        // A missing state is filled in from the level, so callers may pass null.
        if (state == null && level != null && pos != null) {
            state = level.getBlockState(pos);
        }
        ExperimentalConfig.LeafBlockColorProfile profile = activeProfile(level, pos, state);
        // The configured colour loses any alpha byte, while the original is returned as it was
        // given.
        return profile == null ? originalColor : profile.color & 0xFFFFFF;
    }

    public static int resolve(BlockState state, int originalColor) {
        ExperimentalConfig.LeafBlockColorProfile profile = activeProfile(state);
        return profile == null ? originalColor : profile.color & 0xFFFFFF;
    }

    public static boolean hasOverride(BlockState state) {
        return activeProfile(state) != null;
    }

    public static boolean hasOverride(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        return activeProfile(level, pos, state) != null;
    }

    private static ExperimentalConfig.LeafBlockColorProfile activeProfile(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        if (state == null || !state.is(BlockTags.LEAVES)) {
            return null;
        }
        // Falls back to the game's level when the getter is not a ClientLevel; this can be null
        // when no level is loaded.
        ClientLevel clientLevel = level instanceof ClientLevel direct ? direct :
                Minecraft.getInstance() == null ? null : Minecraft.getInstance().level;
        if (!ShineSpawnInterop.allowsAt(ShineFeatures.LEAF_BLOCK_COLORS, clientLevel, pos, state)) {
            return null;
        }
        return activeProfile(state);
    }

    private static ExperimentalConfig.LeafBlockColorProfile activeProfile(BlockState state) {
        if (state == null || !state.is(BlockTags.LEAVES)) {
            return null;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // A missing or empty map means no overrides, and no registry lookup is made.
        if (config == null || !config.leafBlockColorsEnabled || config.leafBlockColors == null || config.leafBlockColors.isEmpty()) {
            return null;
        }

        ExperimentalConfig.LeafBlockColorProfile profile = config.leafBlockColors.get(blockId(state));
        return profile != null && profile.enabled ? profile : null;
    }

    private static String blockId(BlockState state) {
        // Lookups use the lowercase namespaced id, so config keys must be written that way to
        // match.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().toLowerCase(Locale.ROOT);
    }
}

package com.quavolin.client.experimental.foliagesway;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.grassblades.GrassBladesModel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decides which plants the interactive foliage sway bends. Potential targets are marked in the
 * terrain mesh whatever the config says, so toggling grass in the settings needs no chunk rebuild;
 * the config is applied only when the controller picks the plants it bends this tick.
 */
final class FoliageSwayTargets {
    /**
     * Cached per Block, so every state of a plant (both halves of a double plant included) shares
     * one answer. The map is safe for the chunk-meshing threads that query it.
     */
    private static final ConcurrentMap<Block, Kind> KINDS = new ConcurrentHashMap<>();

    private FoliageSwayTargets() {
    }

    /**
     * True for grass, ferns and flowers (single and double). Waterlogged states are left out, since
     * a submerged plant is not pushed like one in the air.
     */
    static boolean isPotentialTarget(BlockState state) {
        return kind(state) != Kind.NONE;
    }

    /**
     * A potential target that the config allows this tick. Grass and ferns also need the grass
     * toggle; flowers only need the feature itself, which the controller checks before scanning.
     */
    static boolean isEnabledTarget(BlockState state, ExperimentalConfig config) {
        Kind kind = kind(state);
        if (kind == Kind.NONE || config == null) {
            return false;
        }
        return kind != Kind.GRASS || config.interactiveFoliageSwayGrassEnabled;
    }

    /**
     * Only grass and ferns rustle. The sound controller has its own sound toggles, so this only
     * checks the grass toggle.
     */
    static boolean isGrassSoundTarget(BlockState state, ExperimentalConfig config) {
        return config != null && config.interactiveFoliageSwayGrassEnabled && kind(state) == Kind.GRASS;
    }

    private static Kind kind(BlockState state) {
        if (state == null || state.isAir() || !state.getFluidState().isEmpty()) {
            return Kind.NONE;
        }
        return KINDS.computeIfAbsent(state.getBlock(), ignored -> classify(state));
    }

    private static Kind classify(BlockState state) {
        // Short grass, tall grass, fern and large fern: the same set the grass blades replace.
        if (GrassBladesModel.isReplaceablePlant(state)) {
            return Kind.GRASS;
        }
        if (state.is(BlockTags.FLOWERS) || state.is(BlockTags.SMALL_FLOWERS)) {
            return Kind.FLOWER;
        }
        return Kind.NONE;
    }

    private enum Kind {
        NONE,
        GRASS,
        FLOWER
    }
}

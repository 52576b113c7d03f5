/*
 * Gives a magma block the biome lava colour sampled at its column centre, and -1 for other blocks,
 * for missing input, or where no biome lava colour applies at or around it.
 */
package com.quavolin.client.experimental.render;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ExperimentalMagmaTint {
    private ExperimentalMagmaTint() {
    }

    public static int colorAt(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        if (level == null
                || pos == null
                || state == null
                || !state.is(Blocks.MAGMA_BLOCK)
                || !ExperimentalLavaNoiseTint.hasBiomeLavaColorAt(level, pos)) {
            return -1;
        }
        return ExperimentalLavaNoiseTint.biomeLavaColorAt(level, pos, pos.getX() + 0.5, pos.getZ() + 0.5);
    }
}

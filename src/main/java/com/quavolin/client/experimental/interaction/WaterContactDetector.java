/*
 * Reports whether water touches an entity's feet. It scans the single block column under the
 * entity's center, from just below its feet up to a probe height. It returns true when a water
 * block's surface is at least 0.075 above the feet and that block starts below the probe top.
 */
package com.quavolin.client.experimental.interaction;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public final class WaterContactDetector {
    private static final double SURFACE_EPSILON = 0.045;
    private static final double MIN_SUBMERSION_DEPTH = 0.075;
    private static final double FEET_PROBE_MIN_HEIGHT = 0.32;
    private static final double FEET_PROBE_MAX_HEIGHT = 0.72;

    private WaterContactDetector() {
    }

    public static boolean hasFeetWaterContact(Entity entity) {
        if (entity == null || !(entity.level() instanceof Level level)) {
            return false;
        }

        AABB bounds = entity.getBoundingBox();
        double feetY = bounds.minY;
        // The probe covers 34% of the entity height, held between 0.32 and 0.72; a 1.8-tall entity
        // probes 0.612.
        double probeHeight = Math.max(
                FEET_PROBE_MIN_HEIGHT,
                Math.min(FEET_PROBE_MAX_HEIGHT, entity.getBbHeight() * 0.34)
        );
        double probeTop = Math.min(bounds.maxY, feetY + probeHeight);

        int blockX = (int) Math.floor(entity.getX());
        int blockZ = (int) Math.floor(entity.getZ());
        // The epsilon lowers the start so that, with feet exactly on a block boundary, the block
        // just below is also checked.
        int minY = (int) Math.floor(feetY - SURFACE_EPSILON);
        int maxY = (int) Math.floor(probeTop);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            pos.set(blockX, y, blockZ);
            FluidState fluid = level.getFluidState(pos);
            if (!fluid.is(FluidTags.WATER)) {
                continue;
            }

            double surfaceY = y + fluid.getHeight(level, pos);
            // The y check skips a block whose bottom lies at or above the probe top, which maxY
            // includes when probeTop is a whole number.
            if (surfaceY >= feetY + MIN_SUBMERSION_DEPTH && y < probeTop) {
                return true;
            }
        }

        return false;
    }
}

/*
 * Spawns client-side duckweed particles on sky-lit water surfaces around the player in the
 * Overworld. tick adds a fractional budget to spawnAccumulator and spends whole units on calls to
 * trySpawn, stopping at several per-tick limits. trySpawn picks a random point near the player,
 * and findWaterPlacement scans that block column for a water surface. The placement is then
 * checked against the biome profile, the player's distance, a per-column quota and nearby
 * particles before spawnDuckweed adds the particle. The static RANDOM, spawnAccumulator and
 * lastLevelIdentity are shared by all calls and reset when the client has no level or the level
 * changes.
 */
package com.quavolin.client.experimental.duckweedlitter;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.groundlitter.GroundDecorationPopulation;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class DuckweedLitterSpawner {
    private static final RandomSource RANDOM = RandomSource.create();
    private static final double BASE_SPAWN_RATE = 0.42;
    private static final double SURFACE_OFFSET = 0.033;
    private static final long COLUMN_QUOTA_SALT = 3066548097874513995L;
    /**
     * Spawn budget carried between ticks; each whole unit pays for one placement attempt, whether
     * or not it succeeds.
     */
    private static double spawnAccumulator;
    /**
     * Identity hash of the last level seen, or 0 once the client has no level.
     */
    private static int lastLevelIdentity;

    private DuckweedLitterSpawner() {
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.particleEngine == null) {
            spawnAccumulator = 0.0;
            DuckweedLitterParticle.resetActiveCount();
            lastLevelIdentity = 0;
            return;
        }
        if (minecraft.isPaused()) {
            return;
        }

        var level = minecraft.level;
        int levelIdentity = System.identityHashCode(level);
        // A changed identity means a new level object, so the budget and the active particle count
        // restart from zero instead of carrying over from the old world.
        if (levelIdentity != lastLevelIdentity) {
            lastLevelIdentity = levelIdentity;
            spawnAccumulator = 0.0;
            DuckweedLitterParticle.resetActiveCount();
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.duckweedLitterEnabled || !level.dimension().equals(Level.OVERWORLD)) {
            spawnAccumulator = 0.0;
            return;
        }

        if (config.duckweedLitterDensity <= 0.0 || config.duckweedLitterParticleCap <= 0) {
            spawnAccumulator = 0.0;
            return;
        }

        int fullAreaTarget = Math.max(0, config.duckweedLitterParticleCap);
        double density = Mth.clamp(config.duckweedLitterDensity, 0.0, 80.0);
        int targetParticleCount = GroundDecorationPopulation.targetCount(BASE_SPAWN_RATE, density, fullAreaTarget);
        if (DuckweedLitterParticle.activeCount() >= targetParticleCount) {
            // While at the target, at most one unit stays banked, so a large stored budget (say
            // 5.3, cut to 1.0) cannot cause a burst once particles expire.
            spawnAccumulator = Math.min(spawnAccumulator, 1.0);
            return;
        }

        int maxSpawnsThisTick = GroundDecorationPopulation.maxSpawnsThisTick(
                config,
                targetParticleCount,
                DuckweedLitterParticle.activeCount(),
                maxSpawnsPerTick(density)
        );
        int maxSamplesThisTick = Mth.clamp(config.duckweedLitterScanAttempts, 1, 512);
        // The stored budget never exceeds twice the sample limit; with 64 scan attempts the cap is
        // 128.
        spawnAccumulator = Math.min(maxSamplesThisTick * 2.0,
                spawnAccumulator + GroundDecorationPopulation.budgetPerTick(
                        config, targetParticleCount, DuckweedLitterParticle.activeCount()
                ));

        int samples = 0;
        int spawns = 0;
        // Any of the four limits ends the loop; a failed attempt still costs one unit of budget.
        while (spawnAccumulator >= 1.0
                && samples < maxSamplesThisTick
                && spawns < maxSpawnsThisTick
                && DuckweedLitterParticle.activeCount() < targetParticleCount) {
            spawnAccumulator -= 1.0;
            samples++;
            if (trySpawn(level, minecraft.player, config, targetParticleCount)) {
                spawns++;
            }
        }
    }

    private static boolean trySpawn(
            net.minecraft.client.multiplayer.ClientLevel level,
            net.minecraft.client.player.LocalPlayer player,
            ExperimentalConfig config,
            int targetParticleCount
    ) {
        double range = Mth.clamp(config.duckweedLitterSpawnRange, 4.0, 96.0);
        // The square root spreads points evenly over the disc's area rather than bunching them
        // near the player; with range 32, a draw of 0.25 gives distance 16.
        double distance = Math.sqrt(RANDOM.nextDouble()) * range;
        double angle = RANDOM.nextDouble() * Math.PI * 2.0;
        int centerX = Mth.floor(player.getX() + Math.cos(angle) * distance);
        int centerZ = Mth.floor(player.getZ() + Math.sin(angle) * distance);
        int centerY = Mth.floor(player.getY());

        DuckweedPlacement placement = findWaterPlacement(level, centerX, centerY, centerZ);
        if (placement == null) {
            return false;
        }

        var profile = config.resolvedDuckweedLitterProfile(placement.biomeId());
        if (!profile.enabled) {
            return false;
        }

        // Squared distance 0.56 means anything within about 0.75 blocks of the player is rejected.
        if (player.distanceToSqr(placement.x(), placement.y(), placement.z()) < 0.56) {
            return false;
        }

        // Limit how many particles may share a single block column.
        int columnX = Mth.floor(placement.x());
        int columnZ = Mth.floor(placement.z());
        int columnQuota = GroundDecorationPopulation.columnQuota(
                columnX, columnZ, COLUMN_QUOTA_SALT, targetParticleCount, range, 1.0
        );
        // A zero quota or a full column rejects the spot; the quota is derived from the column
        // coordinates, the salt, the target count and the range.
        if (columnQuota <= 0 || DuckweedLitterParticle.countInColumn(columnX, columnZ, placement.y()) >= columnQuota) {
            return false;
        }

        if (DuckweedLitterParticle.hasNearby(placement.x(), placement.y(), placement.z(), duplicateDistance(config))) {
            return false;
        }

        spawnDuckweed(level, placement.x(), placement.y(), placement.z());
        return true;
    }

    private static DuckweedPlacement findWaterPlacement(
            net.minecraft.client.multiplayer.ClientLevel level,
            int x,
            int startY,
            int z
    ) {
        // Scans from 5 blocks above to 8 below the player's feet, clamped inside the world height;
        // a player at y=62 checks 67 down to 54.
        int topY = Mth.clamp(startY + 5, level.getMinY() + 1, level.getMaxY() - 2);
        int bottomY = Mth.clamp(startY - 8, level.getMinY() + 1, level.getMaxY() - 2);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, topY, z);

        for (int y = topY; y >= bottomY; y--) {
            pos.set(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (!isWater(state)) {
                continue;
            }

            BlockState above = level.getBlockState(pos.above());
            // A surface block is water whose block above holds no fluid and is air, replaceable or
            // a lily pad.
            if (isWater(above) || !isOpenAboveWater(above)) {
                continue;
            }
            // Water with no sky light above it, such as in caves or under roofs, is skipped.
            if (level.getBrightness(net.minecraft.world.level.LightLayer.SKY, pos.above()) <= 0) {
                continue;
            }

            // The 0.04 inset keeps spawn points between 0.04 and 0.96 within the block, away from
            // its edges.
            double spawnX = x + 0.04 + RANDOM.nextDouble() * 0.92;
            // The fluid's height plus the small offset sets the particle just above the actual
            // water surface.
            double spawnY = pos.getY() + state.getFluidState().getHeight(level, pos) + SURFACE_OFFSET;
            double spawnZ = z + 0.04 + RANDOM.nextDouble() * 0.92;
            String biomeId = level.getBiome(pos).unwrapKey()
                    .map(key -> key.identifier().toString())
                    .orElse("");
            return new DuckweedPlacement(spawnX, spawnY, spawnZ, biomeId);
        }

        return null;
    }

    private static void spawnDuckweed(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z) {
        double driftSpeed = 0.0045;
        // Horizontal drift ranges from -0.00225 to 0.00225 per axis, with no vertical motion.
        double velocityX = (RANDOM.nextDouble() - 0.5) * driftSpeed;
        double velocityY = 0.0;
        double velocityZ = (RANDOM.nextDouble() - 0.5) * driftSpeed;

        level.addParticle(BloomMod.DUCKWEED_LITTER_PARTICLE, x, y, z, velocityX, velocityY, velocityZ);
    }

    private static boolean isWater(BlockState state) {
        return state.getFluidState().is(FluidTags.WATER);
    }

    private static boolean isOpenAboveWater(BlockState state) {
        return state.getFluidState().isEmpty()
                && (state.isAir() || state.canBeReplaced() || state.is(Blocks.LILY_PAD));
    }

    private static double duplicateDistance(ExperimentalConfig config) {
        double size = Mth.clamp(config.duckweedLitterSize, 0.006, 0.2);
        double density = Mth.clamp(config.duckweedLitterDensity, 0.0, 80.0);
        // Interpolates from low at density 0 to high at density 36 and above. For size 0.05, low
        // is 0.06 and high is 0.0225, so density 18 gives t 0.5 and a spacing of 0.04125.
        double t = Mth.clamp(density / 36.0, 0.0, 1.0);
        double high = Math.max(0.010, size * 0.45);
        double low = Math.max(0.025, size * 1.2);
        return Mth.lerp(t, low, high);
    }

    private static int maxSpawnsPerTick(double density) {
        // Computes ceil(2 + 0.65 × density) and keeps it between 1 and 36; density 10 gives 9,
        // while density 80 would give 54 and is held to 36.
        return Math.max(1, Math.min(36, (int) Math.ceil(2.0 + density * 0.65)));
    }

    /**
     * Spawn point above the water surface, with the biome id used to look up the duckweed profile.
     */
    private record DuckweedPlacement(double x, double y, double z, String biomeId) {
    }
}

/*
 * Scatters lily pad litter particles on open, sky-lit water surfaces around the player in the
 * Overworld, driven once per client tick. tick resets shared state when the client or level
 * changes, checks config, sets a target population and adds to a fractional budget, spending one
 * unit per sample. Each sample goes through trySpawn, which picks a random point in a disc and
 * uses findWaterPlacement to find a water surface. It then applies the biome profile, column quota
 * and spacing filters before spawnLilyPad emits the particle. The spawner's static fields and the
 * particle class's active count carry state between ticks.
 */
package com.quavolin.client.experimental.lilypadlitter;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.groundlitter.GroundDecorationPopulation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public final class LilyPadLitterSpawner {
    /**
     * One shared generator serves disc sampling, in-block jitter and drift.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    private static final double BASE_SPAWN_RATE = 0.55;
    private static final double SURFACE_OFFSET = 0.032;
    private static final long COLUMN_QUOTA_SALT = 7347817563731707710L;

    /**
     * Fractional sample budget carried across ticks; each whole unit pays for one placement
     * attempt, whether it succeeds or not.
     */
    private static double spawnAccumulator;
    /**
     * Identity hash of the last level seen; 0 means no level has been recorded.
     */
    private static int lastLevelIdentity;

    private LilyPadLitterSpawner() {
    }

    public static void tick(Minecraft minecraft) {
        // With any client piece missing, all state is cleared so the next world starts from zero.
        if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.particleEngine == null) {
            spawnAccumulator = 0.0;
            LilyPadLitterParticle.resetActiveCount();
            lastLevelIdentity = 0;
            return;
        }
        // While paused, the budget is neither spent nor refilled.
        if (minecraft.isPaused()) {
            return;
        }

        ClientLevel level = minecraft.level;
        int levelIdentity = System.identityHashCode(level);
        // A different level object means a new world, so the budget and particle count from the
        // old one are dropped.
        if (levelIdentity != lastLevelIdentity) {
            lastLevelIdentity = levelIdentity;
            spawnAccumulator = 0.0;
            LilyPadLitterParticle.resetActiveCount();
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.lilyPadLitterEnabled || !level.dimension().equals(Level.OVERWORLD)) {
            spawnAccumulator = 0.0;
            return;
        }

        if (config.lilyPadLitterDensity <= 0.0 || config.lilyPadLitterParticleCap <= 0) {
            spawnAccumulator = 0.0;
            return;
        }

        int particleCap = Math.max(0, config.lilyPadLitterParticleCap);
        double safeDensity = Mth.clamp(config.lilyPadLitterDensity, 0.0, 30.0);
        int fullAreaTarget = GroundDecorationPopulation.targetCount(BASE_SPAWN_RATE, safeDensity, particleCap);
        // At target, the budget is held to at most 1 so it cannot bank up and burst once particles
        // expire.
        if (LilyPadLitterParticle.activeCount() >= fullAreaTarget) {
            spawnAccumulator = Math.min(spawnAccumulator, 1.0);
            return;
        }
        int maxSpawnsThisTick = GroundDecorationPopulation.maxSpawnsThisTick(
            config,
            fullAreaTarget,
            LilyPadLitterParticle.activeCount(),
            maxSpawnsPerTick(safeDensity)
        );
        int placementsThisTick = 0;
        int maxSamplesThisTick = Mth.clamp(config.lilyPadLitterScanAttempts, 1, 256);
        // The budget is capped at twice the sample limit; for example, 40 scan attempts cap it at
        // 80.
        spawnAccumulator = Math.min(maxSamplesThisTick * 2.0, spawnAccumulator
            + GroundDecorationPopulation.budgetPerTick(config, fullAreaTarget, LilyPadLitterParticle.activeCount()));

        int samplesThisTick = 0;
        // The loop stops on whichever limit comes first: budget below one, sample limit, or
        // placement limit.
        while (spawnAccumulator >= 1.0 && samplesThisTick < maxSamplesThisTick && placementsThisTick < maxSpawnsThisTick) {
            // Rechecked on every sample because the active count can change while the loop runs.
            if (LilyPadLitterParticle.activeCount() >= fullAreaTarget) {
                return;
            }
            spawnAccumulator -= 1.0;
            samplesThisTick++;
            if (trySpawn(level, minecraft.player, config, fullAreaTarget)) {
                placementsThisTick++;
            }
        }
    }

    private static boolean trySpawn(ClientLevel level, LocalPlayer player, ExperimentalConfig config, int fullAreaTarget) {
        double range = Mth.clamp(config.lilyPadLitterSpawnRange, 4.0, 96.0);
        // sqrt keeps samples uniformly distributed over the disc area
        double radius = Math.sqrt(RANDOM.nextDouble()) * range;
        double angle = RANDOM.nextDouble() * Math.PI * 2.0;
        int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
        int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
        // The vertical search is anchored on the block at the player's feet.
        int anchorY = Mth.floor(player.getY());

        LilyPadPlacement placement = findWaterPlacement(level, x, anchorY, z);
        if (placement == null) {
            return false;
        }

        if (!config.resolvedLilyPadLitterProfile(placement.biomeId()).enabled) {
            return false;
        }

        // Rejects spots whose squared distance from the player is below 1, that is, closer than
        // one block.
        if (player.distanceToSqr(placement.x(), placement.y(), placement.z()) < 1.0) {
            return false;
        }

        int blockX = Mth.floor(placement.x());
        int blockZ = Mth.floor(placement.z());
        // The quota depends on the block column, so several pads can share one column only up to
        // this count.
        int columnQuota = GroundDecorationPopulation.columnQuota(
            blockX,
            blockZ,
            COLUMN_QUOTA_SALT,
            fullAreaTarget,
            range,
            1.0
        );
        if (columnQuota <= 0) {
            return false;
        }

        if (LilyPadLitterParticle.countInColumn(blockX, blockZ, placement.y()) >= columnQuota) {
            return false;
        }

        // Rejects the spot if another pad is within the density-scaled spacing from
        // duplicateDistance.
        if (LilyPadLitterParticle.hasNearby(placement.x(), placement.y(), placement.z(), duplicateDistance(config))) {
            return false;
        }

        spawnLilyPad(level, placement.x(), placement.y(), placement.z());
        return true;
    }

    private static LilyPadPlacement findWaterPlacement(ClientLevel level, int x, int anchorY, int z) {
        // Scans from five blocks above the anchor down to eight below, kept inside the level; an
        // anchor of 64 scans 69 down to 56, returning the highest valid surface.
        int topY = Mth.clamp(anchorY + 5, level.getMinY() + 1, level.getMaxY() - 2);
        int bottomY = Mth.clamp(anchorY - 8, level.getMinY() + 1, level.getMaxY() - 2);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, topY, z);

        for (int y = topY; y >= bottomY; y--) {
            pos.set(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (!isWater(state)) {
                continue;
            }

            BlockState above = level.getBlockState(pos.above());
            // Only a surface block counts: water whose block above holds no fluid and is air or
            // replaceable.
            if (isWater(above) || !isOpenAboveWater(above)) {
                continue;
            }

            // Water with no sky light above, such as in caves or under roofs, is skipped.
            if (level.getBrightness(LightLayer.SKY, pos.above()) <= 0) {
                continue;
            }

            // Jitter keeps the pad between 0.12 and 0.88 within the block, away from its edges.
            double spawnX = x + 0.12 + RANDOM.nextDouble() * 0.76;
            // Placed at the fluid's actual height plus a small lift, so it sits just above partial
            // or full water.
            double spawnY = pos.getY() + state.getFluidState().getHeight(level, pos) + SURFACE_OFFSET;
            double spawnZ = z + 0.12 + RANDOM.nextDouble() * 0.76;
            // An unregistered biome gives an empty id.
            String biomeId = level.getBiome(pos).unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("");
            return new LilyPadPlacement(spawnX, spawnY, spawnZ, biomeId);
        }

        return null;
    }

    private static void spawnLilyPad(ClientLevel level, double x, double y, double z) {
        double drift = 0.006;
        // Horizontal speeds fall within ±0.003 and vertical speed is zero, so pads only drift
        // slowly across the surface.
        double xSpeed = (RANDOM.nextDouble() - 0.5) * drift;
        double zSpeed = (RANDOM.nextDouble() - 0.5) * drift;
        level.addParticle(BloomMod.LILY_PAD_LITTER_PARTICLE, x, y, z, xSpeed, 0.0, zSpeed);
    }

    private static boolean isWater(BlockState state) {
        return state.getFluidState().is(FluidTags.WATER);
    }

    private static boolean isOpenAboveWater(BlockState state) {
        return state.getFluidState().isEmpty() && (state.isAir() || state.canBeReplaced());
    }

    /**
     * Spacing shrinks as density rises; with separation 1.0 and density 10, dense is 0.5 and the
     * lerp from 0.8 to 0.45 gives 0.625, while density 20 or more gives 0.45.
     */
    private static double duplicateDistance(ExperimentalConfig config) {
        double separation = Mth.clamp(config.lilyPadLitterSeparationRadius, 0.05, 2.0);
        double density = Mth.clamp(config.lilyPadLitterDensity, 0.0, 30.0);
        double dense = Mth.clamp(density / 20.0, 0.0, 1.0);
        return Mth.lerp(dense, Math.max(0.12, separation * 0.8), Math.max(0.08, separation * 0.45));
    }

    /**
     * Density 5 gives ceil(5.0) = 5; density 0 gives 1; density 30 gives 25, capped at 16.
     */
    private static int maxSpawnsPerTick(double density) {
        return Math.max(1, Math.min(16, (int) Math.ceil(1.0 + density * 0.8)));
    }

    /**
     * Chosen spawn point with jitter applied, plus the biome id used to pick the config profile.
     */
    private record LilyPadPlacement(double x, double y, double z, String biomeId) {
    }
}

/*
 * Keeps a population of flower-litter particles scattered on the ground around the local player in
 * the overworld. tick runs once per client tick and clears its state when the client, level or
 * config is unavailable. Otherwise it turns a per-tick budget from GroundDecorationPopulation into
 * a bounded number of placement samples. Each sample in trySpawn picks a random column within the
 * configured range and scans down for a support block with open, sky-lit space above it. The spot
 * is then filtered by biome density, a per-column quota and a minimum spacing from existing
 * particles before a particle is added. The accumulator and last-level identity are static, so
 * every caller shares them.
 */
package com.quavolin.client.experimental.flowerlitter;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.groundlitter.GroundDecorationPopulation;
import com.quavolin.client.shinepack.ShinePackManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FlowerLitterSpawner {
    /**
     * One shared generator drives the sample position, the offset inside the block and the density
     * thinning roll.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    private static final double BASE_SPAWN_RATE = 0.040d;
    private static final double SCATTER_DUPLICATE_DISTANCE = 0.34d;
    private static final double MIN_SCATTER_DUPLICATE_DISTANCE = 0.13d;
    private static final double SURFACE_OFFSET = 0.006d;
    private static final long COLUMN_QUOTA_SALT = 1641373716615609615L;

    /**
     * Fractional sample budget carried between ticks; each whole unit pays for one placement
     * attempt, whether or not it spawns.
     */
    private static double spawnAccumulator;
    /**
     * Identity hash of the level seen last tick, set to 0 whenever the client state is missing.
     */
    private static int lastLevelIdentity;

    private FlowerLitterSpawner() {
    }

    public static void tick(Minecraft minecraft) {
        // With no level, player or particle engine, the budget and the active count are both
        // cleared, so a later world starts counting from zero.
        if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.particleEngine == null) {
            spawnAccumulator = 0.0d;
            FlowerLitterParticle.resetActiveCount();
            lastLevelIdentity = 0;
            return;
        }
        // A paused game returns without touching the budget, so spawning resumes where it stopped.
        if (minecraft.isPaused()) {
            return;
        }

        ClientLevel level = minecraft.level;
        // A different level instance means the previous particles are gone
        int levelIdentity = System.identityHashCode(level);
        if (levelIdentity != lastLevelIdentity) {
            lastLevelIdentity = levelIdentity;
            spawnAccumulator = 0.0d;
            FlowerLitterParticle.resetActiveCount();
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // A disabled feature or a non-overworld dimension drops the banked budget but keeps the
        // active count, since existing particles may still be alive.
        if (config == null || !config.enabled || !config.flowerLitterEnabled || !level.dimension().equals(Level.OVERWORLD)) {
            spawnAccumulator = 0.0d;
            return;
        }
        // The profile of the player's own biome sets the density and target for the whole area;
        // each candidate is later checked against its own biome.
        String playerBiomeId = biomeId(level, minecraft.player.blockPosition());
        ExperimentalConfig.FlowerLitterBiomeProfile playerProfile = config.resolvedFlowerLitterProfile(playerBiomeId);
        if (!playerProfile.enabled || playerProfile.density <= 0.0d || config.flowerLitterParticleCap <= 0) {
            spawnAccumulator = 0.0d;
            return;
        }
        int cap = Math.max(0, config.flowerLitterParticleCap);
        // Density is held to 0..30 here and in every other density use in this class.
        double density = Mth.clamp(playerProfile.density, 0.0d, 30.0d);
        int target = GroundDecorationPopulation.targetCount(BASE_SPAWN_RATE, density, cap);
        if (FlowerLitterParticle.activeCount() >= target) {
            // At or above target, at most one unit is kept, so dropping below target later cannot
            // release a burst of banked samples.
            spawnAccumulator = Math.min(spawnAccumulator, 1.0d);
            return;
        }
        int maxSpawnsThisTick = GroundDecorationPopulation.maxSpawnsThisTick(
                config,
                target,
                FlowerLitterParticle.activeCount(),
                maxSpawnsPerTick(density)
        );
        // Samples per tick are held to 1..256 however the config is set.
        int maxSamplesThisTick = Mth.clamp(config.flowerLitterScanAttempts, 1, 256);
        // The bank is capped at twice the per-tick sample limit, e.g. 16 scan attempts allow at
        // most 32 banked units.
        spawnAccumulator = Math.min(
                maxSamplesThisTick * 2d,
                spawnAccumulator + GroundDecorationPopulation.budgetPerTick(
                        config,
                        target,
                        FlowerLitterParticle.activeCount()
                )
        );

        int samples = 0;
        int spawned = 0;
        // The loop ends at the first of four limits: the budget runs out, samples are used up,
        // spawns are used up, or the live count reaches the target.
        while (spawnAccumulator >= 1.0d
                && samples < maxSamplesThisTick
                && spawned < maxSpawnsThisTick
                && FlowerLitterParticle.activeCount() < target) {
            spawnAccumulator -= 1.0d;
            samples++;
            if (trySpawn(level, minecraft.player, config, density)) {
                spawned++;
            }
        }
    }

    /**
     * Returns true only when a particle was actually added, so tick counts spawns separately from
     * spent samples.
     */
    private static boolean trySpawn(ClientLevel level, LocalPlayer player, ExperimentalConfig config, double playerDensity) {
        double range = Mth.clamp(config.flowerLitterSpawnRange, 4.0d, 96.0d);
        // Square root keeps samples evenly spread over the disc area
        double radius = Math.sqrt(RANDOM.nextDouble()) * range;
        double angle = RANDOM.nextDouble() * Math.PI * 2.0d;
        int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
        int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
        FlowerLitterPlacement placement = findGroundPlacement(level, x, Mth.floor(player.getY()), z);
        if (placement == null) {
            return false;
        }

        // Spots within one block of the player (squared distance under 1) are skipped.
        if (player.distanceToSqr(placement.x(), placement.y(), placement.z()) < 1.0d) {
            return false;
        }
        ExperimentalConfig.FlowerLitterBiomeProfile profile = config.resolvedFlowerLitterProfile(placement.biomeId());
        if (!profile.enabled || profile.density <= 0.0d) {
            return false;
        }
        double candidateDensity = Mth.clamp(profile.density, 0.0d, 30.0d);
        // A candidate in a sparser biome survives only with probability candidate/player density,
        // e.g. player 10 and candidate 4 passes 40% of rolls; denser biomes are never thinned.
        if (candidateDensity < playerDensity) {
            if (RANDOM.nextDouble() > candidateDensity / Math.max(0.0001d, playerDensity)) {
                return false;
            }
        }
        int blockX = Mth.floor(placement.x());
        int blockZ = Mth.floor(placement.z());
        // The quota is sized from the candidate biome's density, not the player's, so each column
        // is filled to its local level.
        int candidateTarget = GroundDecorationPopulation.targetCount(
                BASE_SPAWN_RATE,
                candidateDensity,
                Math.max(0, config.flowerLitterParticleCap)
        );
        int columnQuota = GroundDecorationPopulation.columnQuota(
                blockX,
                blockZ,
                COLUMN_QUOTA_SALT,
                candidateTarget,
                range,
                1.0d
        );
        // A zero quota, or a column whose particle count around this height has already reached
        // its quota, rejects the spot.
        if (columnQuota <= 0 || FlowerLitterParticle.countInColumn(blockX, blockZ, placement.y()) >= columnQuota) {
            return false;
        }
        // Minimum spacing shrinks as density rises, so dense biomes may pack particles closer
        // together.
        if (FlowerLitterParticle.hasNearby(placement.x(), placement.y(), placement.z(), scatterDuplicateDistance(profile.density))) {
            return false;
        }

        spawnFlower(level, placement.x(), placement.y(), placement.z());
        return true;
    }

    private static void spawnFlower(ClientLevel level, double x, double y, double z) {
        level.addParticle(BloomMod.FLOWER_LITTER_PARTICLE, x, y, z, 0.0d, 0.0d, 0.0d);
    }

    private static FlowerLitterPlacement findGroundPlacement(ClientLevel level, int x, int centerY, int z) {
        // The scan covers 5 blocks above to 8 below the player, kept inside the level's build
        // bounds, e.g. y 64 scans 69 down to 56; the first match from the top wins.
        int maxY = Mth.clamp(centerY + 5, level.getMinY() + 1, level.getMaxY() - 2);
        int minY = Mth.clamp(centerY - 8, level.getMinY() + 1, level.getMaxY() - 2);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(x, maxY, z);
        for (int y = maxY; y >= minY; y--) {
            mutable.set(x, y, z);
            BlockState support = level.getBlockState(mutable);
            BlockPos flowerSpace = mutable.above();
            if (isOpenFlowerSpace(level.getBlockState(flowerSpace))
                    && ShinePackManager.hasFlowerVariant(level, flowerSpace, support)
                    && level.getBrightness(LightLayer.SKY, flowerSpace) > 0) {
                // An offset of 0.12..0.88 keeps the particle away from the block's edges.
                double spawnX = x + 0.12d + RANDOM.nextDouble() * 0.76d;
                // The particle sits just above the support block's top face, so it does not clip
                // into it.
                double spawnY = mutable.getY() + 1.0d + SURFACE_OFFSET;
                double spawnZ = z + 0.12d + RANDOM.nextDouble() * 0.76d;
                return new FlowerLitterPlacement(spawnX, spawnY, spawnZ, biomeId(level, flowerSpace));
            }
        }
        // Null when no row in the window has open sky-lit space and a flower variant for its
        // support.
        return null;
    }

    static boolean isValidSupportBlock(BlockState state) {
        // Only a grass block without fluid qualifies.
        return state.is(Blocks.GRASS_BLOCK) && state.getFluidState().isEmpty();
    }

    static boolean isOpenFlowerSpace(BlockState state) {
        // Snow is rejected before the replaceable test, so a snow layer never counts as open; air,
        // leaves and other replaceable blocks pass.
        return state.getFluidState().isEmpty()
                && !state.is(Blocks.SNOW)
                && (state.isAir() || state.is(BlockTags.LEAVES) || state.canBeReplaced());
    }

    private static double scatterDuplicateDistance(double rawDensity) {
        double density = Mth.clamp(rawDensity, 0.0d, 30.0d);
        // Spacing falls linearly from 0.34 at density 0 to 0.13 at 18 and above, e.g. density 9
        // gives 0.235.
        double dense = Mth.clamp(density / 18.0d, 0.0d, 1.0d);
        return Mth.lerp(dense, SCATTER_DUPLICATE_DISTANCE, MIN_SCATTER_DUPLICATE_DISTANCE);
    }

    private static int maxSpawnsPerTick(double density) {
        // The cap grows with density: 0 gives 2, 5 gives ceil(7.5)=8, and 30 gives 35, which is
        // held at 20.
        return Math.max(1, Math.min(20, (int) Math.ceil(2.0d + density * 1.10d)));
    }

    private static String biomeId(ClientLevel level, BlockPos pos) {
        // Falls back to an empty string when the biome holder has no registry key.
        return level.getBiome(pos).unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("");
    }

    /**
     * Final spawn coordinates, plus the biome id taken at the open space above the support.
     */
    private record FlowerLitterPlacement(double x, double y, double z, String biomeId) {
    }
}

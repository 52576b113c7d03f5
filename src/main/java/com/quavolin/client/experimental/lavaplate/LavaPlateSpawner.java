/*
 * Spends a per-tick budget of plate spawns around the local player, using a fractional accumulator
 * that grows with the configured density and is capped by a per-tick maximum and the global
 * active-plate count. Each spawn tries random columns in a disc around the player. For each column
 * it finds the highest lava source in a band around the player's feet that has lava beside it and
 * open space above, checks the biome profile, and skips spots too near the player or an existing
 * plate. Leaving a level, or switching to another one, clears the accumulator and the shared plate
 * registry.
 */
package com.quavolin.client.experimental.lavaplate;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public final class LavaPlateSpawner {
    private static final RandomSource RANDOM = RandomSource.create();
    private static final double BASE_SPAWN_RATE = 0.45D;
    /**
     * Same float offset that LavaPlateParticle adds, so a new plate's y already matches the
     * surface it will track.
     */
    private static final double SURFACE_OFFSET = 0.026D;
    /**
     * Fractional spawn budget; each whole unit allows one spawn attempt this tick.
     */
    private static double spawnAccumulator;
    /**
     * Identity hash of the last seen level, compared each tick to detect a level switch; 0 after
     * reset.
     */
    private static int lastLevelIdentity;

    private LavaPlateSpawner() {
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.particleEngine == null) {
            reset();
            return;
        }
        // A paused game keeps the accumulator and registry as they are.
        if (minecraft.isPaused()) {
            return;
        }

        ClientLevel level = minecraft.level;
        int levelIdentity = System.identityHashCode(level);
        if (levelIdentity != lastLevelIdentity) {
            lastLevelIdentity = levelIdentity;
            spawnAccumulator = 0.0D;
            LavaPlateParticle.resetActiveCount();
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.lavaPlateEnabled || config.lavaPlateDensity <= 0.0D || config.lavaPlateParticleCap <= 0) {
            spawnAccumulator = 0.0D;
            return;
        }

        int cap = Mth.clamp(config.lavaPlateParticleCap, 0, 1024);
        if (LavaPlateParticle.activeCount() >= cap) {
            // At the cap the budget is held at no more than 1, so freed slots do not trigger a
            // burst of queued spawns.
            spawnAccumulator = Math.min(spawnAccumulator, 1.0D);
            return;
        }

        double density = Mth.clamp(config.lavaPlateDensity, 0.0D, 30.0D);
        // Example: density 2 gives ceil(2.3) = 3 spawns per tick at most, and the budget grows 0.9
        // per tick up to 6. Density 30 gives ceil(20.5), cut to 12, with growth 13.5 up to 24.
        int maxThisTick = Math.min(12, Math.max(1, Mth.ceil(1.0D + density * 0.65D)));
        spawnAccumulator = Math.min(maxThisTick * 2.0D, spawnAccumulator + BASE_SPAWN_RATE * density);

        int spawned = 0;
        while (spawnAccumulator >= 1.0D && spawned < maxThisTick && LavaPlateParticle.activeCount() < cap) {
            if (!trySpawn(level, minecraft.player, config)) {
                // A failed search costs 0.35 of the budget and ends this tick, so lava-free areas
                // do not repeat the full scan every tick.
                spawnAccumulator = Math.max(0.0D, spawnAccumulator - 0.35D);
                break;
            }
            spawnAccumulator -= 1.0D;
            spawned++;
        }
    }

    private static boolean trySpawn(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        double range = Mth.clamp(config.lavaPlateSpawnRange, 4.0D, 96.0D);
        int attempts = Mth.clamp(config.lavaPlateScanAttempts, 1, 256);
        for (int attempt = 0; attempt < attempts; attempt++) {
            // The square root makes points uniform over the disc area rather than bunched near the
            // player.
            double radius = Math.sqrt(RANDOM.nextDouble()) * range;
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
            Placement placement = findPlacement(level, x, Mth.floor(player.getY()), z);
            if (placement == null || !config.resolvedLavaPlateProfile(placement.biomeId()).enabled) {
                continue;
            }
            // Skips spots within one block of the player's position.
            if (player.distanceToSqr(placement.x(), placement.y(), placement.z()) < 1.0D) {
                continue;
            }
            if (LavaPlateParticle.hasNearby(placement.x(), placement.y(), placement.z(), duplicateDistance(config))) {
                continue;
            }
            // Gives a tiny random horizontal start velocity of at most ±0.0006 per axis; vertical
            // speed is zero.
            double drift = 0.0012D;
            level.addParticle(
                BloomMod.LAVA_PLATE_PARTICLE,
                placement.x(),
                placement.y(),
                placement.z(),
                (RANDOM.nextDouble() - 0.5D) * drift,
                0.0D,
                (RANDOM.nextDouble() - 0.5D) * drift
            );
            return true;
        }
        return false;
    }

    private static Placement findPlacement(ClientLevel level, int x, int centerY, int z) {
        // The scan runs from 6 above to 10 below the player's feet, kept one block inside the
        // level's height. It goes top down, so the highest qualifying source in the column wins.
        int maxY = Mth.clamp(centerY + 6, level.getMinY() + 1, level.getMaxY() - 2);
        int minY = Mth.clamp(centerY - 10, level.getMinY() + 1, level.getMaxY() - 2);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int y = maxY; y >= minY; y--) {
            pos.set(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (!state.getFluidState().is(FluidTags.LAVA) || !state.getFluidState().isSource()) {
                continue;
            }
            if (!hasLavaArea(level, pos)) {
                continue;
            }

            BlockState above = level.getBlockState(pos.above());
            if (above.getFluidState().is(FluidTags.LAVA) || !isOpenAbove(above)) {
                continue;
            }

            // x and z stay 0.12 from the block edges so the plate starts well inside the lava
            // cell.
            double spawnX = x + 0.12D + RANDOM.nextDouble() * 0.76D;
            double spawnY = y + state.getFluidState().getHeight(level, pos) + SURFACE_OFFSET;
            double spawnZ = z + 0.12D + RANDOM.nextDouble() * 0.76D;
            String biomeId = level.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("");
            return new Placement(spawnX, spawnY, spawnZ, biomeId);
        }
        return null;
    }

    /**
     * Counts lava of any kind, source or flowing, in the 3×3 layer including the centre. The
     * centre is already a lava source, so two more lava cells around it are enough.
     */
    private static boolean hasLavaArea(ClientLevel level, BlockPos center) {
        int count = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                pos.set(center.getX() + dx, center.getY(), center.getZ() + dz);
                if (level.getFluidState(pos).is(FluidTags.LAVA) && ++count >= 3) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isOpenAbove(BlockState state) {
        return state.getFluidState().isEmpty() && (state.isAir() || state.canBeReplaced());
    }

    /**
     * The minimum spacing shrinks as density rises. Example: separation 0.5 and density 10 give
     * dense = 0.5, endpoints 0.425 and 0.24, and a result of 0.3325.
     */
    private static double duplicateDistance(ExperimentalConfig config) {
        double separation = Mth.clamp(config.lavaPlateSeparationRadius, 0.05D, 2.0D);
        double dense = Mth.clamp(config.lavaPlateDensity / 20.0D, 0.0D, 1.0D);
        return Mth.lerp(dense, Math.max(0.14D, separation * 0.85D), Math.max(0.09D, separation * 0.48D));
    }

    private static void reset() {
        spawnAccumulator = 0.0D;
        // Zeroing the identity makes the next level seen count as new.
        lastLevelIdentity = 0;
        LavaPlateParticle.resetActiveCount();
    }

    private record Placement(double x, double y, double z, String biomeId) {
    }
}

/*
 * Spawns sparkle particles on amethyst buds and clusters near the player each client tick. tick
 * checks that a level and player exist and clears caches when the level instance changes. It then
 * adds density-scaled credit to an accumulator and spends whole units on spawn attempts, limited
 * per tick and by the live-particle cap. Candidate blocks come from a cached list of packed
 * positions. The list is refilled from the section feature index at most every 20 ticks, or sooner
 * once the player moves 4 or more blocks. Each spawn picks a random cached block, checks its range
 * and block type again, and places the particle just outside a face that borders air.
 */
package com.quavolin.client.experimental.amethyst;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.index.ClientSectionFeatureIndex;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class AmethystSparkleSpawner {

    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Spawn credit added per tick for each unit of density; density 5 adds 0.6 per tick.
     */
    private static final double BASE_SPAWN_RATE = 0.12D;
    private static final int RESCAN_INTERVAL_TICKS = 20;
    private static final int RESCAN_MOVE_DISTANCE_BLOCKS = 4;
    private static final int MAX_CACHED_AMETHYST_BLOCKS = 4096;
    private static final double SURFACE_OFFSET = 0.035D;

    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Packed BlockPos longs of amethyst found by the last scan, holding at most
     * MAX_CACHED_AMETHYST_BLOCKS as the limit passed to the collector.
     */
    private static final LongArrayList NEARBY_AMETHYST = new LongArrayList();

    /**
     * Fractional spawn credit carried from tick to tick; one whole unit buys one spawn.
     */
    private static double spawnAccumulator;
    private static int lastLevelIdentity;
    private static long nextScanGameTime;
    private static BlockPos lastScanCenter = BlockPos.ZERO;

    private AmethystSparkleSpawner() {
    }

    public static void tick(Minecraft minecraft) {
        // Missing game state clears everything, including the live-particle counter.
        if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.particleEngine == null) {
            reset();
            return;
        }

        // While paused, state is kept as it is, so spawning resumes where it stopped.
        if (minecraft.isPaused()) {
            return;
        }

        ClientLevel level = minecraft.level;
        // A different level instance means all cached positions and counted particles are stale.
        int levelIdentity = System.identityHashCode(level);
        if (levelIdentity != lastLevelIdentity) {
            lastLevelIdentity = levelIdentity;
            spawnAccumulator = 0.0D;
            nextScanGameTime = 0L;
            NEARBY_AMETHYST.clear();
            AmethystSparkleParticle.resetActiveCount();
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // When disabled, live sparkles remove themselves in their own tick, which brings the
        // counter down.
        if (config == null || !config.enabled || !config.amethystSparkleEnabled) {
            spawnAccumulator = 0.0D;
            NEARBY_AMETHYST.clear();
            return;
        }

        int cap = Mth.clamp(config.amethystSparkleParticleCap, 0, 2000);
        // At the cap, credit is held to at most 1, so at most one spawn is ready when room opens,
        // not a burst.
        if (cap <= 0 || AmethystSparkleParticle.activeCount() >= cap) {
            spawnAccumulator = Math.min(spawnAccumulator, 1.0D);
            return;
        }

        double density = Mth.clamp(config.amethystSparkleDensity, 0.0D, 20.0D);
        if (density <= 0.0D) {
            spawnAccumulator = 0.0D;
            return;
        }

        refreshNearbyAmethystIfNeeded(level, minecraft.player, config);
        if (NEARBY_AMETHYST.isEmpty()) {
            spawnAccumulator = Math.min(spawnAccumulator, 1.0D);
            return;
        }

        // Per-tick spawn limit: density 5 gives ceil(2.75) = 3, and the maximum density of 20
        // gives 8. Credit is held to twice this limit, so density 5 stores at most 6.
        int maxThisTick = Math.min(24, Math.max(1, (int) Math.ceil(1.0D + density * 0.35D)));
        spawnAccumulator = Math.min((double) maxThisTick * 2.0D, spawnAccumulator + BASE_SPAWN_RATE * density);

        int spawned = 0;
        while (spawnAccumulator >= 1.0D && spawned < maxThisTick && AmethystSparkleParticle.activeCount() < cap) {
            if (!trySpawn(level, minecraft.player, config)) {
                // A failed attempt costs 0.35 credit and ends the tick, so repeated misses don't
                // loop.
                spawnAccumulator = Math.max(0.0D, spawnAccumulator - 0.35D);
                break;
            }
            spawnAccumulator -= 1.0D;
            spawned++;
        }
    }

    private static void refreshNearbyAmethystIfNeeded(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        long gameTime = level.getGameTime();
        BlockPos center = player.blockPosition();
        // Rescans when the interval has passed or the player has moved 4 or more blocks (Manhattan
        // distance) from the last scan center.
        if (gameTime < nextScanGameTime && center.distManhattan(lastScanCenter) < RESCAN_MOVE_DISTANCE_BLOCKS) {
            return;
        }

        nextScanGameTime = gameTime + RESCAN_INTERVAL_TICKS;
        lastScanCenter = center.immutable();
        NEARBY_AMETHYST.clear();

        // The vertical scan extent is limited to 24 even when the horizontal range reaches 48.
        int range = Mth.ceil(Mth.clamp(config.amethystSparkleSpawnRange, 2.0D, 48.0D));
        int verticalRange = Math.min(range, 24);
        ClientSectionFeatureIndex.collectAmethyst(level, center, range, verticalRange, MAX_CACHED_AMETHYST_BLOCKS, NEARBY_AMETHYST);
    }

    private static boolean trySpawn(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        if (NEARBY_AMETHYST.isEmpty()) {
            return false;
        }

        double range = Mth.clamp(config.amethystSparkleSpawnRange, 2.0D, 48.0D);
        // At most 18 random picks, and no more than the number of cached blocks.
        int attempts = Math.min(18, Math.max(1, NEARBY_AMETHYST.size()));

        for (int attempt = 0; attempt < attempts; attempt++) {
            BlockPos pos = BlockPos.of(NEARBY_AMETHYST.getLong(RANDOM.nextInt(NEARBY_AMETHYST.size())));
            // Cached positions can drift out of range before the next rescan, so distance is
            // checked again against the live player position.
            if (player.distanceToSqr(Vec3.atCenterOf(pos)) > range * range) {
                continue;
            }

            BlockState state = level.getBlockState(pos);
            // The block may have been broken or changed since the scan.
            if (!isAmethyst(state)) {
                continue;
            }

            Vec3 spawn = randomSurfacePoint(level, pos, state, config);
            if (spawn == null) {
                continue;
            }

            level.addParticle(BloomMod.AMETHYST_SPARKLE_PARTICLE, spawn.x, spawn.y, spawn.z, 0.0D, 0.0D, 0.0D);
            return true;
        }

        return false;
    }

    // Picks a point just outside a random face of the block's shape that borders air, or null if none was found.
    private static Vec3 randomSurfacePoint(ClientLevel level, BlockPos pos, BlockState state, ExperimentalConfig config) {
        VoxelShape shape = state.getShape(level, pos);
        // An empty shape falls back to the full unit cube so a point can still be placed.
        AABB bounds = shape.isEmpty() ? new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D) : shape.bounds();
        double randomness = Mth.clamp(config.amethystSparklePositionRandomness, 0.0D, 1.5D);

        // Faces are drawn at random with replacement, six times, so a face can be tried twice
        // while another is never tried; the method returns null if no drawn face borders air.
        for (int attempt = 0; attempt < DIRECTIONS.length; attempt++) {
            Direction face = DIRECTIONS[RANDOM.nextInt(DIRECTIONS.length)];
            BlockPos neighbor = pos.relative(face);
            if (!level.getBlockState(neighbor).isAir()) {
                continue;
            }

            // Picks a random point inside the shape's bounds; the switch below then moves the
            // chosen face's axis just past that face.
            double x = pos.getX() + randomBetween(bounds.minX, bounds.maxX);
            double y = pos.getY() + randomBetween(bounds.minY, bounds.maxY);
            double z = pos.getZ() + randomBetween(bounds.minZ, bounds.maxZ);

            switch (face) {
                case DOWN -> y = pos.getY() + bounds.minY - SURFACE_OFFSET;
                case UP -> y = pos.getY() + bounds.maxY + SURFACE_OFFSET;
                case NORTH -> z = pos.getZ() + bounds.minZ - SURFACE_OFFSET;
                case SOUTH -> z = pos.getZ() + bounds.maxZ + SURFACE_OFFSET;
                case WEST -> x = pos.getX() + bounds.minX - SURFACE_OFFSET;
                case EAST -> x = pos.getX() + bounds.maxX + SURFACE_OFFSET;
            }

            // Jitter is ±0.10 at randomness 0 and ±0.37 at the maximum randomness of 1.5, on every
            // axis.
            double jitter = 0.10D + randomness * 0.18D;
            x += randomCentered(jitter);
            y += randomCentered(jitter);
            z += randomCentered(jitter);
            return new Vec3(x, y, z);
        }
        return null;
    }

    private static boolean isAmethyst(BlockState state) {
        return state.is(Blocks.SMALL_AMETHYST_BUD)
                || state.is(Blocks.MEDIUM_AMETHYST_BUD)
                || state.is(Blocks.LARGE_AMETHYST_BUD)
                || state.is(Blocks.AMETHYST_CLUSTER);
    }

    private static double randomBetween(double min, double max) {
        // Flat bounds on an axis return the minimum, which avoids a zero or negative span.
        if (max <= min) {
            return min;
        }
        return min + RANDOM.nextDouble() * (max - min);
    }

    private static double randomCentered(double amount) {
        return (RANDOM.nextDouble() * 2.0D - 1.0D) * amount;
    }

    /**
     * Clears all cached spawner state and zeroes the shared particle counter.
     */
    private static void reset() {
        lastLevelIdentity = 0;
        spawnAccumulator = 0.0D;
        nextScanGameTime = 0L;
        lastScanCenter = BlockPos.ZERO;
        NEARBY_AMETHYST.clear();
        AmethystSparkleParticle.resetActiveCount();
    }
}

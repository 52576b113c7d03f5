/*
 * Spawns rain puddle particles near the local player, both while it rains and for a set fade-out
 * time after the rain stops. tick works out how many spawns are due by adding to a fractional
 * accumulator from the density and the rain or after-rain level, then calls trySpawn for each one.
 * trySpawn scans random columns around a point pushed ahead of the player's motion. It checks sky
 * exposure, rain, block support and a nine-point footprint before adding a particle. The
 * accumulator, last level identity and last rain tick are static state kept across ticks and
 * cleared on a level change or when the feature is off.
 */
package com.quavolin.client.experimental.weather;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSpawnInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class RainPuddleSpawner {
    private static final RandomSource RANDOM = RandomSource.create();
    private static final int MAX_SPAWN_ATTEMPTS = 96;
    private static final double BASE_SPAWN_RATE = 0.032D;
    private static final double SURFACE_OFFSET = 0.018D;
    private static final double FOOTPRINT_SAMPLE_EDGE_SCALE = 0.92D;
    private static final double FOOTPRINT_SAMPLE_DIAGONAL_SCALE = 0.65D;
    /**
     * Fractional count of spawns owed; each spawn takes 1.0 off it, and tick caps it at twice the
     * per-tick maximum so a large burst cannot build up.
     */
    private static double spawnAccumulator;
    /**
     * Identity hash of the level seen on the previous tick; a different value means a new level
     * object.
     */
    private static int lastLevelIdentity;
    /**
     * Game time of the latest tick with rain above 0.001; Long.MIN_VALUE means no rain has been
     * seen since the last reset.
     */
    private static long lastRainTick = Long.MIN_VALUE;

    private RainPuddleSpawner() {
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.particleEngine == null) {
            reset();
            return;
        }

        if (minecraft.isPaused()) {
            return;
        }

        ClientLevel level = minecraft.level;
        // identityHashCode follows object identity, so reloading a level, even the same dimension,
        // resets the accumulator, the rain time and the particle count.
        int levelIdentity = System.identityHashCode(level);
        if (levelIdentity != lastLevelIdentity) {
            lastLevelIdentity = levelIdentity;
            spawnAccumulator = 0.0D;
            lastRainTick = Long.MIN_VALUE;
            RainPuddleParticle.resetActiveCount();
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.rainPuddlesEnabled) {
            spawnAccumulator = 0.0D;
            lastRainTick = Long.MIN_VALUE;
            return;
        }
        long gameTime = level.getGameTime();
        float rainLevel = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
        // The rain time is recorded before the interop check, so the after-rain fade still starts
        // from the real end of the rain even while spawning is blocked.
        if (rainLevel > 0.001F) {
            lastRainTick = gameTime;
        }

        if (!ShineSpawnInterop.allowsAny(ShineFeatures.RAIN_PUDDLES)) {
            spawnAccumulator = 0.0D;
            return;
        }

        double postRainLevel = postRainSpawnLevel(config, gameTime, rainLevel);
        boolean postRain = rainLevel <= 0.001F && postRainLevel > 0.0D;
        double density = postRain ? config.rainPuddleAfterRainDensity : config.rainPuddleDensity;
        double amount = postRain ? postRainLevel : rainLevel;
        if (amount <= 0.0D || density <= 0.0D) {
            spawnAccumulator = 0.0D;
            return;
        }

        int cap = Mth.clamp(config.rainPuddleParticleCap, 0, 2500);
        if (cap <= 0 || RainPuddleParticle.activeCount() >= cap) {
            // At the cap the accumulator is held to at most 1.0, so only one spawn is pending once
            // room opens.
            spawnAccumulator = Math.min(spawnAccumulator, 1.0D);
            return;
        }

        double clampedDensity = Mth.clamp(density, 0.0D, 40.0D);
        // Density 10 gives ceil(1 + 2) = 3 spawns per tick; density 40 gives ceil(9) = 9, which is
        // limited to 8.
        int maxThisTick = Math.max(1, Math.min(8, (int) Math.ceil(1.0D + clampedDensity * 0.2D)));
        // With density 10 and full rain each tick adds 0.032 * 10 * 1 = 0.32, about one spawn
        // every three ticks, and the total is capped at 3 * 2 = 6.
        spawnAccumulator = Math.min(maxThisTick * 2.0D, spawnAccumulator + BASE_SPAWN_RATE * clampedDensity * amount);

        int spawned = 0;
        while (spawnAccumulator >= 1.0D && spawned < maxThisTick && RainPuddleParticle.activeCount() < cap) {
            if (!trySpawn(level, minecraft.player, config)) {
                // A failed scan costs only 0.35 and ends this tick, so the next try waits a little
                // instead of rescanning at once.
                spawnAccumulator = Math.max(0.0D, spawnAccumulator - 0.35D);
                break;
            }
            spawnAccumulator -= 1.0D;
            spawned++;
        }
    }

    /**
     * Needs an air block with no fluid, resting on a block that isSolidPuddleSupport accepts.
     */
    static boolean canHostPuddle(BlockState surfaceState, BlockState supportState) {
        if (!surfaceState.getFluidState().isEmpty()) {
            return false;
        }

        if (!surfaceState.isAir()) {
            return false;
        }

        return RainPuddleParticle.isSolidPuddleSupport(supportState);
    }

    static boolean canHostPuddleFootprint(ClientLevel level, double x, double y, double z, double radius) {
        // Undoes the spawn offset: y = 65.018 gives floor(65.001) = 65 for the surface and 64 for
        // the support, and the extra 0.001 keeps rounding from dropping a block.
        int surfaceY = Mth.floor(y - SURFACE_OFFSET + 0.001D);
        int supportY = surfaceY - 1;
        // Besides the centre, four samples sit 0.92 radius along the axes, and four at 0.65 per
        // axis, about 0.92 radius out along the diagonals.
        double edge = radius * FOOTPRINT_SAMPLE_EDGE_SCALE;
        double diagonal = radius * FOOTPRINT_SAMPLE_DIAGONAL_SCALE;
        double[][] offsets = new double[][] {
                {0.0D, 0.0D},
                {edge, 0.0D},
                {-edge, 0.0D},
                {0.0D, edge},
                {0.0D, -edge},
                {diagonal, diagonal},
                {diagonal, -diagonal},
                {-diagonal, diagonal},
                {-diagonal, -diagonal}
        };

        BlockPos.MutableBlockPos surfacePos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos supportPos = new BlockPos.MutableBlockPos();
        // Every sample must pass; the first failing one returns false.
        for (double[] offset : offsets) {
            int sampleX = Mth.floor(x + offset[0]);
            int sampleZ = Mth.floor(z + offset[1]);
            surfacePos.set(sampleX, surfaceY, sampleZ);
            supportPos.set(sampleX, supportY, sampleZ);
            if (!level.canSeeSky(surfacePos) || !CustomRainSpawner.isRainAt(level, surfacePos)) {
                return false;
            }
            if (!canHostPuddle(level.getBlockState(surfacePos), level.getBlockState(supportPos))) {
                return false;
            }
        }

        return true;
    }

    private static boolean trySpawn(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        // Returns true after adding one particle, or false if every attempt fails.
        double spawnRange = Mth.clamp(config.rainPuddleSpawnRange, 4.0D, 64.0D);
        int attempts = Math.min(MAX_SPAWN_ATTEMPTS, Mth.clamp(config.rainPuddleScanAttempts, 4, MAX_SPAWN_ATTEMPTS));
        double centerX = player.getX();
        double centerZ = player.getZ();
        Vec3 movement = player.getDeltaMovement();
        double horizontalSpeed = movement.horizontalDistance();
        // Shift the scan center ahead of the player's horizontal movement.
        if (horizontalSpeed > 0.05D) {
            // At 0.5 blocks per tick the lead is 0.14 of the range, 4.48 blocks at range 32;
            // speeds of 1.0 or more give the full 0.28.
            double lead = spawnRange * Mth.clamp(horizontalSpeed * 0.28D, 0.0D, 0.28D);
            centerX += movement.x / horizontalSpeed * lead;
            centerZ += movement.z / horizontalSpeed * lead;
        }
        int cameraY = Mth.floor(player.getEyeY());
        double verticalRange = Mth.clamp(spawnRange * 0.9D, 6.0D, 30.0D);
        double size = Mth.clamp(config.rainPuddleSize, 0.05D, 4.0D);

        for (int attempt = 0; attempt < attempts; attempt++) {
            // Taking the square root of the random value spreads points evenly over the disc's
            // area instead of crowding them at the centre.
            double radius = Math.sqrt(RANDOM.nextDouble()) * spawnRange;
            double theta = RANDOM.nextDouble() * Math.PI * 2.0D;
            int x = Mth.floor(centerX + Math.cos(theta) * radius);
            int z = Mth.floor(centerZ + Math.sin(theta) * radius);
            // MOTION_BLOCKING gives the Y just above the top blocking block, so surfaceY is the
            // block a puddle would sit in.
            int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            if (surfaceY <= level.getMinY() + 1 || surfaceY >= level.getMaxY() - 2) {
                continue;
            }
            // The vertical window is uneven; range 16 gives 14.4, so from 18.72 below the eye to
            // 16.4 above it.
            if (surfaceY > cameraY + verticalRange + 2.0D || surfaceY < cameraY - verticalRange * 1.3D) {
                continue;
            }

            BlockPos weatherPos = new BlockPos(x, surfaceY, z);
            if (!level.canSeeSky(weatherPos) || !CustomRainSpawner.isRainAt(level, weatherPos)) {
                continue;
            }

            BlockPos surfacePos = new BlockPos(x, surfaceY, z);
            BlockPos supportPos = surfacePos.below();
            BlockState surfaceState = level.getBlockState(surfacePos);
            BlockState supportState = level.getBlockState(supportPos);
            if (!canHostPuddle(surfaceState, supportState)) {
                continue;
            }
            if (!ShineSpawnInterop.allowsAt(ShineFeatures.RAIN_PUDDLES, level, supportPos, supportState)) {
                continue;
            }

            // Keeps the spawn point in the inner 0.8 of the block on each axis.
            double spawnX = x + 0.1D + RANDOM.nextDouble() * 0.8D;
            double spawnZ = z + 0.1D + RANDOM.nextDouble() * 0.8D;
            double spawnY = supportPos.getY() + 1.0D + SURFACE_OFFSET;
            // Size 1.0 gives radius 0.58; small sizes are raised to 0.35.
            double footprintRadius = Math.max(0.35D, size * 0.58D);
            if (!canHostPuddleFootprint(level, spawnX, spawnY, spawnZ, footprintRadius)) {
                continue;
            }
            // A spot with a puddle already nearby is skipped and scanning goes on.
            if (!RainPuddleParticle.hasNearby(spawnX, spawnY, spawnZ, footprintRadius)) {
                level.addParticle(BloomMod.RAIN_PUDDLE_PARTICLE, spawnX, spawnY, spawnZ, 0.0D, 0.0D, 0.0D);
                return true;
            }
        }

        return false;
    }

    // Fades puddle spawning out over the configured time after rain stops.
    private static double postRainSpawnLevel(ExperimentalConfig config, long gameTime, double rainLevel) {
        // Returns 1 at the last rainy tick, falling by smoothstep to 0: with 30 s (600 ticks), 150
        // ticks later progress is 0.25, smooth gives 0.15625, and the level is 0.84375.
        if (rainLevel > 0.0D || lastRainTick == Long.MIN_VALUE) {
            return 0.0D;
        }

        double seconds = Mth.clamp(config.rainPuddleAfterRainSpawnSeconds, 0.0D, 600.0D);
        int durationTicks = Mth.ceil(seconds * 20.0D);
        if (durationTicks <= 0) {
            return 0.0D;
        }

        long ageTicks = gameTime - lastRainTick;
        // A negative age, such as after game time moves back, gives no after-rain spawning.
        if (ageTicks < 0L || ageTicks > durationTicks) {
            return 0.0D;
        }

        double progress = Mth.clamp((double) ageTicks / (double) durationTicks, 0.0D, 1.0D);
        return 1.0D - smooth(progress);
    }

    /**
     * Clears all shared state when there is no client, level, player or particle engine.
     */
    private static void reset() {
        lastLevelIdentity = 0;
        spawnAccumulator = 0.0D;
        lastRainTick = Long.MIN_VALUE;
        RainPuddleParticle.resetActiveCount();
    }

    /**
     * Smoothstep 3t² − 2t³ on a clamped t, flat at both ends.
     */
    private static double smooth(double value) {
        double clamped = Mth.clamp(value, 0.0D, 1.0D);
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }
}

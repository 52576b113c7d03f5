/*
 * Spawns desert-dust particles near the player on each client tick. tick first checks for a
 * loaded, unpaused Overworld level, an enabled config and room under the particle cap. It then
 * combines density, time of night, rain, thunder and player movement into a fractional spawn
 * budget kept in spawnAccumulator, and each whole unit of that budget triggers trySpawn. trySpawn
 * samples points around the player, shifted ahead when the player moves, and accepts a column
 * whose top sits on a listed ground block with two open blocks above it and whose biome profile
 * allows dust. Movement is measured as the position change between consecutive tick calls through
 * static state, which is cleared along with DesertDustParticle's active count when the level
 * changes or disappears.
 */
package com.quavolin.client.experimental.desertdust;

import com.quavolin.BloomMod;
import com.quavolin.client.compat.ShineWeatherInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Spawns desert-dust particles around the player with spatial biome/surface gating. */
public final class DesertDustSpawner {

    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * One trySpawn call examines at most this many random columns before reporting failure.
     */
    private static final int MAX_SEARCH_ATTEMPTS = 28;
    private static final double MOVEMENT_SPAWN_SCALE = 0.50;
    private static final double MAX_MOVEMENT_SPAWN_BOOST = 5.0;
    private static final double MAX_MOVEMENT_SPEED = 8.0;
    private static final double MOVEMENT_LEAD_MULTIPLIER = 2.2;
    private static final double MAX_MOVEMENT_LEAD_FRACTION = 0.42;

    /**
     * Fractional spawn budget carried between ticks; tick keeps it at or below twice that tick's
     * spawn limit.
     */
    private static double spawnAccumulator = 0.0;
    /**
     * Identity hash of the last level seen, where 0 means none; a different value resets the
     * per-level state.
     */
    private static int lastLevelIdentity = 0;
    /**
     * When false, the next sampleMovement only records the position and reports no movement.
     */
    private static boolean hasLastPlayerPos = false;
    private static double lastPlayerX;
    private static double lastPlayerY;
    private static double lastPlayerZ;

    private DesertDustSpawner() {}

    public static void tick(Minecraft mc) {
        if (mc == null || mc.level == null || mc.player == null || mc.particleEngine == null) {
            reset();
            return;
        }
        // Pausing clears the budget but keeps the level identity and last position.
        if (mc.isPaused()) {
            spawnAccumulator = 0.0;
            return;
        }

        ClientLevel level = mc.level;
        int levelIdentity = System.identityHashCode(level);
        if (levelIdentity != lastLevelIdentity) {
            lastLevelIdentity = levelIdentity;
            spawnAccumulator = 0.0;
            DesertDustParticle.resetActiveCount();
            hasLastPlayerPos = false;
        }

        // Sampled before the config checks so the last position stays current while dust is off;
        // otherwise, when dust is re-enabled, all the distance travelled meanwhile would count as
        // one tick's speed.
        MovementSample movement = sampleMovement(mc.player);

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.desertDustEnabled || !level.dimension().equals(Level.OVERWORLD)) {
            spawnAccumulator = 0.0;
            return;
        }
        // The cap is clamped to 0..4000, and 0 disables spawning. While at the cap, the budget is
        // held at 1 or less so it cannot build a burst.
        int cap = Mth.clamp(config.desertDustParticleCap, 0, 4000);
        if (cap <= 0 || DesertDustParticle.activeCount() >= cap) {
            spawnAccumulator = Math.min(spawnAccumulator, 1.0);
            return;
        }

        ExperimentalConfig.DesertDustBiomeProfile playerProfile = resolveProfile(level, mc.player.blockPosition(), config);
        // The density comes from the player's biome profile when that profile is enabled,
        // otherwise from the global setting, and is clamped to 0..40.
        double effectiveDensity = Mth.clamp(playerProfile.enabled ? playerProfile.density : config.desertDustDensity, 0.0, 40.0);
        if (effectiveDensity <= 0.0) {
            spawnAccumulator = 0.0;
            return;
        }

        double ambientAttemptsPerTick = computeSpawnRate(level, config, playerProfile, effectiveDensity);
        double movementAttemptsPerTick = computeMovementSpawnBoost(movement, effectiveDensity);
        double attemptsPerTick = ambientAttemptsPerTick + movementAttemptsPerTick;
        if (attemptsPerTick <= 0.0) {
            return;
        }

        // For example, density 10 while standing still in clear weather gives a limit of 7, so the
        // budget is capped at 14.
        int maxSpawnsThisTick = maxSpawnsPerTick(effectiveDensity, movement.speedBlocks(), level);
        spawnAccumulator = Math.min(maxSpawnsThisTick * 2.0, spawnAccumulator + attemptsPerTick);

        int spawned = 0;
        while (spawnAccumulator >= 1.0 && spawned < maxSpawnsThisTick && DesertDustParticle.activeCount() < cap) {
            // A failed search costs 0.35 of the budget and ends the tick, so an area with no valid
            // surface does not repeat up to 28 column checks for every remaining unit.
            if (!trySpawn(level, mc.player, config, movement)) {
                spawnAccumulator = Math.max(0.0, spawnAccumulator - 0.35);
                break;
            }
            spawned++;
            spawnAccumulator -= 1.0;
        }
    }

    /**
     * Example: density 10 at midday in clear weather gives 0.07 × 10 = 0.7 attempts per tick; at
     * full night with a night boost of 1 this doubles to 1.4.
     */
    private static double computeSpawnRate(ClientLevel level, ExperimentalConfig config,
                                           ExperimentalConfig.DesertDustBiomeProfile profile, double effectiveDensity) {
        float rain = ShineWeatherInterop.rain(level);
        float thunder = ShineWeatherInterop.thunder(level);
        float night = nightFactor(level.getOverworldClockTime());
        double nightMultiplier = 1.0 + night * (profile.enabled ? profile.nightBoost : config.desertDustNightBoost);
        double rainBoost = Mth.clamp(config.desertDustRainDensityBoost, 0.0, 20.0);
        double thunderBoost = Mth.clamp(config.desertDustThunderDensityBoost, 0.0, 20.0);

        // Rain and thunder boosts add together rather than compounding.
        return 0.070 * effectiveDensity * nightMultiplier * (1.0 + rain * rainBoost + thunder * thunderBoost);
    }



    /**
     * Scales with speed and density and is capped at 5. For example, speed 0.3 at density 10 gives
     * scale 1.55 and 0.3 × 0.5 × 1.55 ≈ 0.23 extra attempts per tick.
     */
    private static double computeMovementSpawnBoost(MovementSample movement, double effectiveDensity) {
        if (movement.speedBlocks() <= 0.05 || effectiveDensity <= 0.0) {
            return 0.0;
        }
        double densityScale = Mth.clamp(0.55 + effectiveDensity * 0.10, 0.55, 3.0);
        return Math.min(MAX_MOVEMENT_SPAWN_BOOST,
                movement.speedBlocks() * MOVEMENT_SPAWN_SCALE * densityScale);
    }
    /**
     * Example: density 9 gives 4 + ceil(2) = 6; moving at 0.5 adds ceil(0.65) = 1; full rain adds
     * 7, for 14 in all. The result never exceeds 42.
     */
    private static int maxSpawnsPerTick(double density, double movementSpeed, ClientLevel level) {
        float rain = ShineWeatherInterop.rain(level);
        float thunder = ShineWeatherInterop.thunder(level);
        int base = density <= 5.0 ? 4 : Math.min(16, 4 + (int) Math.ceil((density - 5.0) / 2.0));
        if (movementSpeed > 0.35) {
            base += Math.min(8, (int) Math.ceil(movementSpeed * 1.30));
        }
        if (rain > 0.0F || thunder > 0.0F) {
            base += Math.min(16, (int) Math.ceil(rain * 7.0 + thunder * 9.0));
        }
        return Math.min(42, base);
    }

    private static boolean trySpawn(ClientLevel level, LocalPlayer player, ExperimentalConfig config,
                                    MovementSample movement) {
        // The view distance is clamped to 8..80, so the sampling radius runs from 7.5 to 79.5
        // blocks.
        double maxDistance = Math.max(4.0, Mth.clamp(config.desertDustViewDistance, 8.0, 80.0) - 0.5);

        for (int attempt = 0; attempt < MAX_SEARCH_ATTEMPTS; attempt++) {
            double baseX = player.getX();
            double baseZ = player.getZ();

            // While moving, the circle's center shifts ahead by 35–100% of the lead distance, so
            // dust appears where the player is heading.
            if (movement.hasHorizontalMotion()) {
                double leadDistance = movement.leadDistance(maxDistance) * (0.35 + RANDOM.nextDouble() * 0.65);
                baseX += movement.unitX() * leadDistance;
                baseZ += movement.unitZ() * leadDistance;
            }

            double radius = sampleSpawnRadius(maxDistance, config.desertDustFarBias);
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            int x = Mth.floor(baseX + Math.cos(angle) * radius);
            int z = Mth.floor(baseZ + Math.sin(angle) * radius);

            // A rejected column just moves on to the next attempt.
            SpawnCandidate candidate = findSurfaceCandidate(level, x, z, config);
            if (candidate == null) {
                continue;
            }

            ExperimentalConfig.DesertDustBiomeProfile profile = config.resolvedDesertDustProfile(candidate.biomeId);
            double px = candidate.pos.getX() + RANDOM.nextDouble();
            // The vertical offset above the ground block's y ranges from 0.55 up to 1.2 + 0.1 ×
            // profile.size.
            double py = candidate.pos.getY() + 0.55 + RANDOM.nextDouble() * (0.65 + profile.size * 0.10);
            double pz = candidate.pos.getZ() + RANDOM.nextDouble();

            // The particle starts with velocity (0, 0.001, 0).
            level.addParticle(BloomMod.DESERT_DUST_PARTICLE, px, py, pz, 0.0, 0.001, 0.0);
            return true;
        }
        return false;
    }

    private static SpawnCandidate findSurfaceCandidate(ClientLevel level, int x, int z, ExperimentalConfig config) {
        // This heightmap gives the y just above the highest motion-blocking non-leaf block, so
        // topY - 1 is the surface block. Columns at the world floor or within 2 of the build top
        // are skipped.
        int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (topY <= level.getMinY() || topY >= level.getMaxY() - 2) {
            return null;
        }

        BlockPos floor = new BlockPos(x, topY - 1, z);
        BlockState below = level.getBlockState(floor);
        if (!isDustSurfaceBase(below) || !isOpenEnough(level, floor.above())) {
            return null;
        }

        // A biome without a key falls back to the desert profile here as well.
        String biomeId = level.getBiome(floor)
                .unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("minecraft:desert");
        ExperimentalConfig.DesertDustBiomeProfile profile = config.resolvedDesertDustProfile(biomeId);
        // The candidate's own biome must allow dust, so columns in biomes whose profile is
        // disabled or has zero density are rejected even when the player's biome allows dust.
        if (!profile.enabled || profile.density <= 0.0) {
            return null;
        }
        return new SpawnCandidate(floor, biomeId);
    }

    private static boolean isDustSurfaceBase(BlockState state) {
        return state.is(BlockTags.SAND)
                || state.is(BlockTags.TERRACOTTA)
                || state.is(Blocks.RED_SAND)
                || state.is(Blocks.GRASS_BLOCK)
                || state.is(BlockTags.DIRT)
                || state.is(Blocks.DEAD_BUSH);
    }

    private static boolean isOpenEnough(ClientLevel level, BlockPos pos) {
        return isAirLike(level.getBlockState(pos)) && isAirLike(level.getBlockState(pos.above()));
    }

    private static boolean isAirLike(BlockState state) {
        // Besides air, a block counts if it is replaceable, does not occlude, and holds no water.
        return state.isAir() || (state.canBeReplaced() && !state.canOcclude() && !state.getFluidState().is(FluidTags.WATER));
    }

    /**
     * The square root of a uniform draw spreads points evenly over the disc's area, and farBias
     * raises the minimum radius: bias 1 limits radii to 0.55–1 × maxDistance. For example, bias
     * 0.5 with a draw of 0.25 gives 0.275 + 0.5 × 0.725 ≈ 0.64 × maxDistance.
     */
    private static double sampleSpawnRadius(double maxDistance, double farBias) {
        double uniform = RANDOM.nextDouble();
        double weighted = Math.sqrt(uniform);
        double bias = Mth.clamp(farBias, 0.0, 1.0);
        double shaped = bias * 0.55 + weighted * (1.0 - bias * 0.55);
        return shaped * maxDistance;
    }

    private static ExperimentalConfig.DesertDustBiomeProfile resolveProfile(ClientLevel level, BlockPos pos, ExperimentalConfig config) {
        String biomeId = level.getBiome(pos)
                .unwrapKey()
                .map(key -> key.identifier().toString())
                // Biomes without a key fall back to the desert profile.
                .orElse("minecraft:desert");
        return config.resolvedDesertDustProfile(biomeId);
    }

    /**
     * The factor is 1 from 13000 through 23000, ramps up over 11500–13000, ramps down after 23000,
     * and is 0 otherwise; floorMod wraps negative or large times, and t = 12250 gives 0.5.
     */
    private static float nightFactor(long timeOfDay) {
        long t = Math.floorMod(timeOfDay, 24000L);
        if (t >= 13000L && t <= 23000L) {
            return 1.0F;
        }
        if (t >= 11500L && t < 13000L) {
            return smoothstep(11500.0F, 13000.0F, (float) t);
        }
        if (t > 23000L) {
            return 1.0F - smoothstep(23000.0F, 24000.0F, (float) t);
        }
        return 0.0F;
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * The first call after a reset only records the position and returns STILL.
     */
    private static MovementSample sampleMovement(LocalPlayer player) {
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        if (!hasLastPlayerPos) {
            hasLastPlayerPos = true;
            lastPlayerX = x;
            lastPlayerY = y;
            lastPlayerZ = z;
            return MovementSample.STILL;
        }

        double dx = x - lastPlayerX;
        double dy = y - lastPlayerY;
        double dz = z - lastPlayerZ;
        lastPlayerX = x;
        lastPlayerY = y;
        lastPlayerZ = z;

        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);
        // Vertical change counts at 35%, and the total is capped at 8: dx 3, dz 4, dy 2 give 5 +
        // 0.7 = 5.7.
        double speedBlocks = Math.min(MAX_MOVEMENT_SPEED, horizontalSpeed + Math.abs(dy) * 0.35);
        return new MovementSample(dx, dz, horizontalSpeed, speedBlocks);
    }

    private static void reset() {
        lastLevelIdentity = 0;
        spawnAccumulator = 0.0;
        hasLastPlayerPos = false;
        DesertDustParticle.resetActiveCount();
    }

    private record SpawnCandidate(BlockPos pos, String biomeId) {}

    private record MovementSample(double dx, double dz, double horizontalSpeed, double speedBlocks) {
        private static final MovementSample STILL = new MovementSample(0.0, 0.0, 0.0, 0.0);

        /**
         * Below 0.05 blocks per tick, the unit direction is 0 and no lead is applied.
         */
        boolean hasHorizontalMotion() {
            return horizontalSpeed > 0.05;
        }

        double unitX() {
            return hasHorizontalMotion() ? dx / horizontalSpeed : 0.0;
        }

        double unitZ() {
            return hasHorizontalMotion() ? dz / horizontalSpeed : 0.0;
        }

        /**
         * The lead is the smaller of 42% of maxDistance and 2.2 × speed: with maxDistance 31.5 and
         * speed 0.3 it is min(13.23, 0.66) = 0.66.
         */
        double leadDistance(double maxDistance) {
            return Math.min(maxDistance * MAX_MOVEMENT_LEAD_FRACTION,
                    speedBlocks * MOVEMENT_LEAD_MULTIPLIER);
        }
    }
}

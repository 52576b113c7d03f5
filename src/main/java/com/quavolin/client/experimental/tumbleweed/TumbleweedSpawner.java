/*
 * Spawns tumbleweed particles around the player on the client while they stand in a desert biome
 * in the Overworld and the experimental config enables them. tick is meant to run once per client
 * tick. It gates on level, config, biome and the live particle count from TumbleweedParticle, then
 * adds weather-scaled credit to a fractional accumulator. Each whole unit of credit pays for one
 * trySpawn call, which searches upwind of the player through findPlacement for open, sky-lit
 * sand-like ground. The accumulator and the last-seen level identity are static, so all callers
 * share one spawn state.
 */
package com.quavolin.client.experimental.tumbleweed;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class TumbleweedSpawner {
    /**
     * One shared generator feeds every random choice here: candidate offsets, side and ahead
     * jitter, and the in-block position.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Fractional spawn credit carried between ticks, where each 1.0 pays for one successful spawn.
     */
    private static double spawnAccumulator;
    /**
     * Identity hash of the level seen on the previous tick, used to detect a switch to a new level
     * instance.
     */
    private static int lastLevelIdentity;

    private TumbleweedSpawner() {
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.particleEngine == null) {
            // Without a level, player or particle engine there is nothing to spawn into, so all
            // state is cleared and the next level starts fresh.
            reset();
            return;
        }
        if (minecraft.isPaused()) {
            return;
        }

        ClientLevel level = minecraft.level;
        // Reset spawn state whenever the client switches to a different level instance.
        int levelIdentity = System.identityHashCode(level);
        if (levelIdentity != lastLevelIdentity) {
            lastLevelIdentity = levelIdentity;
            spawnAccumulator = 0.0D;
            TumbleweedParticle.resetActiveCount();
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null
            || !config.enabled
            || !config.worldAmbienceTumbleweedsEnabled
            || !level.dimension().equals(Level.OVERWORLD)
            || !isDesertBiome(level, minecraft.player.blockPosition())) {
            // Credit is dropped rather than kept, so returning to a desert does not release a
            // stored burst.
            spawnAccumulator = 0.0D;
            return;
        }

        int cap = Mth.clamp(config.worldAmbienceTumbleweedCap, 0, 96);
        if (cap <= 0 || TumbleweedParticle.activeCount() >= cap) {
            // Credit is capped at 1.0 while the cap is reached, so a backlog built while full
            // yields at most one spawn once a slot frees.
            spawnAccumulator = Math.min(spawnAccumulator, 1.0D);
            return;
        }

        double density = weatherAdjustedDensity(config, level);
        if (density <= 0.0D) {
            spawnAccumulator = 0.0D;
            return;
        }

        // While the live count is below this target, spawning runs faster to fill the area
        // quickly, e.g. density 4 gives ceil(3.6) = 4, limited by the cap.
        int seedTarget = Math.min(cap, Math.max(1, Mth.ceil(density * 0.90D)));
        boolean seeding = TumbleweedParticle.activeCount() < seedTarget;
        // With density 4 this gives 0.0065 + 0.05 = 0.0565 credit per tick, or 0.2825 while
        // seeding.
        double tickRate = 0.0065D + density * 0.0125D;
        if (seeding) {
            tickRate *= 5.0D;
        }

        // Per-tick spawn limit, e.g. density 4 gives ceil(1.28) = 2, so 2 normally and 3 while
        // seeding, never above 4.
        int maxThisTick = Math.max(seeding ? 2 : 1, Math.min(4, Mth.ceil(density * 0.32D) + (seeding ? 1 : 0)));
        // Credit is capped at twice the per-tick limit so long stretches cannot bank an unbounded
        // burst.
        spawnAccumulator = Math.min(maxThisTick * 2.0D, spawnAccumulator + tickRate);

        for (int spawned = 0; spawnAccumulator >= 1.0D && spawned < maxThisTick && TumbleweedParticle.activeCount() < cap; spawned++) {
            if (trySpawn(level, minecraft.player, config)) {
                spawnAccumulator -= 1.0D;
            } else {
                // A failed search costs 0.35 credit and ends this tick, so repeated failures on
                // bad terrain stop retrying at full rate.
                spawnAccumulator = Math.max(0.0D, spawnAccumulator - 0.35D);
                break;
            }
        }
    }

    private static boolean trySpawn(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        Vec3 windDirection = windDirection(config);
        // Wind direction rotated 90 degrees in the horizontal plane, used to spread candidates
        // sideways.
        Vec3 sideDirection = new Vec3(-windDirection.z, 0.0D, windDirection.x);
        double range = Mth.clamp(config.worldAmbienceTumbleweedSpawnRange, 8.0D, 128.0D);
        double minDistance = Mth.clamp(config.worldAmbienceTumbleweedMinSpawnDistance, 0.0D, Math.min(96.0D, range));
        // Keeps at least one block between minimum distance and range, e.g. range 8 with a
        // configured minimum of 10 clamps to 8, then to 7.
        minDistance = Math.min(minDistance, Math.max(0.0D, range - 1.0D));

        // Candidates lie upwind of the player so tumbleweeds roll toward them.
        for (int attempt = 0; attempt < 34; attempt++) {
            // Distance upwind, drawn uniformly from the minimum distance to the range, with a span
            // of at least one block.
            double along = minDistance + RANDOM.nextDouble() * Math.max(1.0D, range - minDistance);
            double side = RANDOM.triangle(0.0D, Math.max(3.0D, range * 0.34D));
            double aheadJitter = RANDOM.triangle(0.0D, Math.max(1.0D, range * 0.09D));
            int x = Mth.floor(player.getX() - windDirection.x * along + sideDirection.x * side + windDirection.x * aheadJitter);
            int z = Mth.floor(player.getZ() - windDirection.z * along + sideDirection.z * side + windDirection.z * aheadJitter);
            Placement placement = findPlacement(level, x, z);
            if (placement == null) {
                continue;
            }

            // Rejects spots closer than about 0.62 times the minimum distance (sqrt of 0.38), e.g.
            // within about 6.2 blocks for a minimum of 10, measured in 3D.
            if (player.distanceToSqr(placement.x(), placement.y(), placement.z()) < minDistance * minDistance * 0.38D) {
                continue;
            }

            // The wind direction is passed as the particle's initial velocity.
            level.addParticle(BloomMod.WORLD_AMBIENCE_TUMBLEWEED_PARTICLE,
                placement.x(), placement.y(), placement.z(),
                windDirection.x, 0.0D, windDirection.z);
            return true;
        }
        return false;
    }

    private static Placement findPlacement(ClientLevel level, int x, int z) {
        // The MOTION_BLOCKING height is the first free y above the top blocking block, so the
        // block below it is the ground.
        int height = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // Rejects columns with ground at the bottom of the world or too close to the build limit
        // for two open blocks above.
        if (height <= level.getMinY() + 1 || height >= level.getMaxY() - 2) {
            return null;
        }

        BlockPos supportPos = new BlockPos(x, height - 1, z);
        if (!isDesertBiome(level, supportPos)) {
            return null;
        }

        BlockState support = level.getBlockState(supportPos);
        if (!isTumbleweedSurface(support)) {
            return null;
        }

        BlockPos spawnSpace = supportPos.above();
        // Two open blocks are needed above the ground for the particle to sit in.
        if (!isOpen(level.getBlockState(spawnSpace)) || !isOpen(level.getBlockState(spawnSpace.above()))) {
            return null;
        }
        // Sky light of at least 11 keeps spawns out of caves and under overhangs.
        if (level.getBrightness(LightLayer.SKY, spawnSpace) < 11) {
            return null;
        }

        // Places the particle at a random point in the middle 64% of the block, x and z each from
        // 0.18 to 0.82, just above the ground surface.
        return new Placement(x + 0.18D + RANDOM.nextDouble() * 0.64D, height + 0.015D, z + 0.18D + RANDOM.nextDouble() * 0.64D);
    }

    private static Vec3 windDirection(ExperimentalConfig config) {
        double degrees = config == null ? 180.0D : config.worldAmbienceTumbleweedDirectionDegrees;
        double radians = Math.toRadians(Mth.clamp(degrees, 0.0D, 360.0D));
        // Degrees are measured from +Z toward +X: 0 points along +Z, 90 along +X, and the default
        // 180 along -Z.
        Vec3 direction = new Vec3(Math.sin(radians), 0.0D, Math.cos(radians));
        if (direction.lengthSqr() <= 0.000001D) {
            return new Vec3(0.0D, 0.0D, -1.0D);
        }
        return direction.normalize();
    }

    private static double weatherAdjustedDensity(ExperimentalConfig config, ClientLevel level) {
        double density = Mth.clamp(config.worldAmbienceTumbleweedDensity, 0.0D, 12.0D);
        double rain = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
        double thunder = Mth.clamp(level.getThunderLevel(1.0F), 0.0F, 1.0F);
        double rainBoost = Mth.clamp(config.worldAmbienceTumbleweedRainDensityBoost, 0.0D, 12.0D);
        double thunderBoost = Mth.clamp(config.worldAmbienceTumbleweedThunderDensityBoost, 0.0D, 12.0D);
        // Rain and thunder strengths from 0 to 1 scale their boosts, e.g. density 3, full rain and
        // boost 2 give 5.
        return Math.max(0.0D, density + rain * rainBoost + thunder * thunderBoost);
    }

    private static boolean isOpen(BlockState state) {
        // Fluid-filled blocks count as blocked even when replaceable, so waterlogged plants stop a
        // spawn.
        return state.getFluidState().isEmpty() && (state.isAir() || state.canBeReplaced());
    }

    private static boolean isTumbleweedSurface(BlockState state) {
        if (state.getFluidState().is(FluidTags.WATER)) {
            return false;
        }
        // Any occluding block also qualifies through the last check, so the listed sand and
        // terracotta blocks are not the only accepted surfaces.
        return state.is(Blocks.SAND)
            || state.is(Blocks.RED_SAND)
            || state.is(Blocks.SANDSTONE)
            || state.is(Blocks.RED_SANDSTONE)
            || state.is(Blocks.SMOOTH_SANDSTONE)
            || state.is(Blocks.SMOOTH_RED_SANDSTONE)
            || state.is(Blocks.CUT_SANDSTONE)
            || state.is(Blocks.CUT_RED_SANDSTONE)
            || state.is(Blocks.TERRACOTTA)
            || state.is(Blocks.DYED_TERRACOTTA.orange())
            || state.is(Blocks.DYED_TERRACOTTA.yellow())
            || state.canOcclude();
    }

    private static boolean isDesertBiome(ClientLevel level, BlockPos pos) {
        // Matches any biome whose registry id contains "desert" in any case; a biome without a
        // registry key counts as not desert.
        String id = level.getBiome(pos).unwrapKey()
            .map(key -> key.identifier().toString())
            .orElse("")
            .toLowerCase(Locale.ROOT);
        return id.contains("desert");
    }

    private static void reset() {
        spawnAccumulator = 0.0D;
        // Zero makes the next level seen count as new, so the particle count is cleared again
        // then.
        lastLevelIdentity = 0;
        TumbleweedParticle.resetActiveCount();
    }

    private record Placement(double x, double y, double z) {
    }
}

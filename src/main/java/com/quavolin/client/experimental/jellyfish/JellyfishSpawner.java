/*
 * Spawns jellyfish particles around the local player while the player's eyes are in water, in an
 * ocean biome of the overworld, at or below a configured Y. `tick` checks client state, pause,
 * level changes, config and habitat in that order. It then adds density / 20 to a static
 * fractional budget and spends whole units on `trySpawn` calls. `trySpawn` samples random points
 * in a ring around the player and returns after placing the first particle that lands in an ocean
 * biome with water in its block and the blocks above and below. The budget and the last level's
 * identity are static state shared across calls and cleared by `reset`.
 */
package com.quavolin.client.experimental.jellyfish;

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

public final class JellyfishSpawner {
    private static final RandomSource RANDOM = RandomSource.create();
    private static final int MAX_SPAWN_ATTEMPTS = 28;

    /**
     * Fractional spawn budget kept across ticks; each whole unit pays for one spawn.
     */
    private static double spawnAccumulator;
    /**
     * Identity hash of the level seen last, so a world switch clears the budget and the
     * active-particle count.
     */
    private static int lastLevelIdentity;

    private JellyfishSpawner() {
    }

    public static void tick(Minecraft client) {
        // Any missing client piece clears all state, so spawning starts fresh once a level is
        // loaded again.
        if (client == null || client.level == null || client.player == null || client.particleEngine == null) {
            reset();
            return;
        }
        // Pausing returns without touching the budget, so spawning resumes where it left off.
        if (client.isPaused()) {
            return;
        }
        ClientLevel level = client.level;
        int levelIdentity = System.identityHashCode(level);
        if (levelIdentity != lastLevelIdentity) {
            lastLevelIdentity = levelIdentity;
            spawnAccumulator = 0.0D;
            JellyfishParticle.resetActiveCount();
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.jellyfishEnabled || !isDeepOceanHabitat(level, client.player, config)) {
            spawnAccumulator = 0.0D;
            return;
        }

        int cap = Mth.clamp(config.jellyfishParticleCap, 0, 512);
        if (cap <= 0 || JellyfishParticle.activeCount() >= cap) {
            // At the cap the budget is held to at most 1, so particles expiring later do not
            // release a stored-up burst.
            spawnAccumulator = Math.min(spawnAccumulator, 1.0D);
            return;
        }

        double density = Mth.clamp(config.jellyfishDensity, 0.0D, 20.0D);
        if (density <= 0.0D) {
            spawnAccumulator = 0.0D;
            return;
        }
        // Example: density 5 gives ceil(1 + 1) = 2 spawns per tick; density 20, the clamped
        // maximum, gives ceil(5) = 5, so the limit of 8 is not reached.
        int maxThisTick = Math.min(8, Math.max(1, (int) Math.ceil(1.0D + density * 0.2D)));
        // With density 5 the budget grows by 0.25 per tick, which is one spawn every 4 ticks, and
        // it is capped at 2 × 2 = 4.
        spawnAccumulator = Math.min(maxThisTick * 2.0D, spawnAccumulator + density / 20.0D);
        for (int spawned = 0; spawnAccumulator >= 1.0D && spawned < maxThisTick && JellyfishParticle.activeCount() < cap; spawned++) {
            if (!trySpawn(level, client.player, config)) {
                // A spawn where all 28 tries fail costs 0.35 of budget and ends the tick, so spots
                // with no water are not sampled again right away.
                spawnAccumulator = Math.max(0.0D, spawnAccumulator - 0.35D);
                break;
            }
            spawnAccumulator -= 1.0D;
        }
    }

    private static boolean trySpawn(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        double range = Mth.clamp(config.jellyfishSpawnRange, 8.0D, 96.0D);
        double minDistance = Math.min(range, Mth.clamp(config.jellyfishMinDistance, 0.0D, 64.0D));
        double centerX = player.getX();
        double centerY = player.getEyeY();
        double centerZ = player.getZ();

        // Example: range 48 gives 15.36 blocks; range 8 gives 2.56, raised to 8; range 96 gives
        // 30.72, lowered to 22.
        double heightRange = Mth.clamp(range * 0.32D, 8.0D, 22.0D);
        // Spawns stay at or below the same depth limit as the habitat check, and at least 2 blocks
        // inside the world's height.
        double maxY = Math.min(level.getMaxY() - 2.0D, Mth.clamp(config.jellyfishDeepMaxY, -64, 64));
        double minY = Math.max(level.getMinY() + 2.0D, centerY - heightRange);
        // A player near the world floor can push minY above maxY; pinning minY to maxY keeps the
        // clamp range valid.
        if (minY > maxY) {
            minY = maxY;
        }

        for (int attempt = 0; attempt < MAX_SPAWN_ATTEMPTS; attempt++) {
            double radius = annulusRadius(minDistance, range);
            double theta = RANDOM.nextDouble() * Math.PI * 2.0D;
            double spawnX = centerX + Math.cos(theta) * radius;
            double spawnZ = centerZ + Math.sin(theta) * radius;
            double spawnY = Mth.clamp(centerY + randomCentered(heightRange), minY, maxY);
            BlockPos pos = BlockPos.containing(spawnX, spawnY, spawnZ);
            // Each sampled point must pass its own biome and water checks, because the ring can
            // reach past the player's own ocean.
            if (!isOceanBiome(level, pos) || !isWaterSpace(level, pos)) {
                continue;
            }

            double swimTheta = RANDOM.nextDouble() * Math.PI * 2.0D;
            double horizontal = 0.18D + RANDOM.nextDouble() * 1.05D;
            double vertical = randomCentered(1.05D);
            double profile = RANDOM.nextDouble();
            // About 24% of spawns mostly bob vertically at 0.55 to 1.25 speed, keeping the sign of
            // the first draw. About 38% mostly glide sideways with damped vertical speed. The rest
            // keep the base motion.
            if (profile < 0.24D) {
                horizontal *= 0.28D + RANDOM.nextDouble() * 0.22D;
                // A vertical draw of exactly 0 has no sign, so a fresh random value chooses the
                // direction.
                vertical = Math.copySign(0.55D + RANDOM.nextDouble() * 0.70D, vertical == 0.0D ? randomCentered(1.0D) : vertical);
            } else if (profile < 0.62D) {
                vertical *= 0.18D + RANDOM.nextDouble() * 0.28D;
                horizontal *= 0.85D + RANDOM.nextDouble() * 0.45D;
            }
            level.addParticle(BloomMod.JELLYFISH_PARTICLE, spawnX, spawnY, spawnZ,
                Math.cos(swimTheta) * horizontal, vertical, Math.sin(swimTheta) * horizontal);
            return true;
        }
        return false;
    }

    private static boolean isDeepOceanHabitat(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        if (!level.dimension().equals(Level.OVERWORLD)) {
            return false;
        }
        if (player.getY() > Mth.clamp(config.jellyfishDeepMaxY, -64, 64)) {
            return false;
        }
        BlockPos eyePos = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ());
        // The eye block is checked for water, but the biome is read at the player's feet block.
        return level.getFluidState(eyePos).is(FluidTags.WATER) && isOceanBiome(level, player.blockPosition());
    }

    private static boolean isWaterSpace(ClientLevel level, BlockPos pos) {
        // Requiring water in the block and the blocks above and below keeps spawns away from the
        // surface, floor and thin pockets.
        return level.getFluidState(pos).is(FluidTags.WATER)
            && level.getFluidState(pos.above()).is(FluidTags.WATER)
            && level.getFluidState(pos.below()).is(FluidTags.WATER);
    }

    private static boolean isOceanBiome(ClientLevel level, BlockPos pos) {
        // Any biome whose key contains "ocean", in any case and any namespace, counts. A biome
        // without a key counts as not ocean.
        return level.getBiome(pos).unwrapKey()
            .map(key -> key.identifier().toString().toLowerCase(Locale.ROOT).contains("ocean"))
            .orElse(false);
    }

    private static double annulusRadius(double minDistance, double maxDistance) {
        double minSquared = minDistance * minDistance;
        double maxSquared = maxDistance * maxDistance;
        if (maxSquared <= minSquared) {
            return minDistance;
        }
        // Drawing uniformly between the squared radii spreads points evenly over the ring's area.
        // Example: min 8, max 32 draws in 64..1024, so the square root lies in 8..32.
        return Math.sqrt(minSquared + RANDOM.nextDouble() * (maxSquared - minSquared));
    }

    private static double randomCentered(double amount) {
        return (RANDOM.nextDouble() * 2.0D - 1.0D) * amount;
    }

    private static void reset() {
        // Zero forces the next valid tick to treat its level as new.
        lastLevelIdentity = 0;
        spawnAccumulator = 0.0D;
        JellyfishParticle.resetActiveCount();
    }
}

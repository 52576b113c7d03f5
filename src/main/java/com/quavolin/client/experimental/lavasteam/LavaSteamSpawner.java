/*
 * Runs once per client tick to spawn steam particles above exposed lava source blocks near the
 * player. A fractional accumulator turns a density-based rate into whole spawns. The accumulator
 * is capped, and each tick also limits the number of spawns and respects the particle cap read
 * from LavaSteamParticle's live count. Each spawn samples random columns in a disc around the
 * player and scans each column downward for lava with two open blocks above it. Any missing client
 * state, pause, disabled config or level change clears the accumulator.
 */
package com.quavolin.client.experimental.lavasteam;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class LavaSteamSpawner {
    private static final RandomSource RANDOM = RandomSource.create();
    private static final double BASE_SPAWN_RATE = 0.10D;
    private static double spawnAccumulator;
    /**
     * A change in the level object's identity hash is treated as a new level, so the live count
     * from the old level is discarded.
     */
    private static int lastLevelIdentity;

    private LavaSteamSpawner() {
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.particleEngine == null) {
            spawnAccumulator = 0.0D;
            return;
        }

        if (minecraft.isPaused()) {
            spawnAccumulator = 0.0D;
            return;
        }

        ClientLevel level = minecraft.level;
        int levelIdentity = System.identityHashCode(level);
        if (levelIdentity != lastLevelIdentity) {
            lastLevelIdentity = levelIdentity;
            spawnAccumulator = 0.0D;
            LavaSteamParticle.resetActiveCount();
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.lavaSteamEnabled || config.lavaSteamDensity <= 0.0D || config.lavaSteamParticleCap <= 0) {
            spawnAccumulator = 0.0D;
            return;
        }

        if (LavaSteamParticle.activeCount() >= config.lavaSteamParticleCap) {
            // At the cap the accumulator is held at no more than 1, so at most one spawn is
            // pending when room frees up.
            spawnAccumulator = Math.min(spawnAccumulator, 1.0D);
            return;
        }

        double density = Mth.clamp(config.lavaSteamDensity, 0.0D, 20.0D);
        double spawnRate = BASE_SPAWN_RATE * density;
        if (level.dimension().equals(Level.NETHER)) {
            spawnRate *= 1.20D;
        } else {
            // Outside the Nether, rain raises the rate by up to 35%; for example, density 4 gives
            // 0.4 per tick in clear weather and 0.54 in full rain.
            spawnRate *= 1.0D + Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F) * 0.35D;
        }

        int maxSpawnsThisTick = maxSpawnsPerTick(density);
        // The accumulator never exceeds twice the per-tick limit; with density 4, the limit is 4
        // and the cap is 8.
        spawnAccumulator = Math.min(maxSpawnsThisTick * 2.0D, spawnAccumulator + spawnRate);

        int spawned = 0;
        while (spawnAccumulator >= 1.0D && spawned < maxSpawnsThisTick && LavaSteamParticle.activeCount() < config.lavaSteamParticleCap) {
            if (!trySpawn(level, minecraft.player, config)) {
                // A failed search costs 0.35 and ends this tick, which slows retries in areas
                // without reachable lava.
                spawnAccumulator = Math.max(0.0D, spawnAccumulator - 0.35D);
                break;
            }
            spawnAccumulator -= 1.0D;
            spawned++;
        }
    }

    private static boolean trySpawn(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        double radius = Mth.clamp(config.lavaSteamSpawnRange, 4.0D, 64.0D);
        double verticalRange = Mth.clamp(config.lavaSteamVerticalRange, 2.0D, 48.0D);
        int attempts = Mth.clamp(config.lavaSteamSearchAttempts, 4, 96);

        for (int i = 0; i < attempts; i++) {
            // Taking the square root of a uniform value spreads samples evenly over the disc's
            // area instead of clustering them near the player.
            double localRadius = Math.sqrt(RANDOM.nextDouble()) * radius;
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            int x = Mth.floor(player.getX() + Math.cos(angle) * localRadius);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * localRadius);
            int centerY = Mth.floor(player.getY());
            BlockPos lavaPos = findExposedLavaSurface(level, x, centerY, z, verticalRange);
            if (lavaPos == null) {
                continue;
            }

            // The spawn point is inset 0.12 from each block edge and placed 1.015 to 1.05 above
            // the block's base, so the particle's surfaceY falls on or just above the lava top.
            double spawnX = lavaPos.getX() + 0.12D + RANDOM.nextDouble() * 0.76D;
            double spawnY = lavaPos.getY() + 1.015D + RANDOM.nextDouble() * 0.035D;
            double spawnZ = lavaPos.getZ() + 0.12D + RANDOM.nextDouble() * 0.76D;
            level.addParticle(BloomMod.LAVA_STEAM_PARTICLE, spawnX, spawnY, spawnZ, 0.0D, config.lavaSteamRiseSpeed, 0.0D);
            return true;
        }
        return false;
    }

    private static BlockPos findExposedLavaSurface(ClientLevel level, int x, int centerY, int z, double verticalRange) {
        // The scan covers step blocks above and below the player; a vertical range of 16 gives
        // step 8 and 17 blocks checked.
        int step = Math.max(1, Mth.ceil(verticalRange * 0.5D));
        // Both ends are clamped inside the level so that the two blocks above a candidate still
        // fall within the height limits.
        int top = Mth.clamp(centerY + step, level.getMinY() + 1, level.getMaxY() - 2);
        int bottom = Mth.clamp(centerY - step, level.getMinY() + 1, level.getMaxY() - 2);
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos(x, top, z);
        // Scanning from the top down returns the highest matching lava block in the column.
        for (int y = top; y >= bottom; y--) {
            mutablePos.set(x, y, z);
            if (isExposedLavaSurface(level, mutablePos)) {
                return mutablePos.immutable();
            }
        }
        return null;
    }

    private static boolean isExposedLavaSurface(ClientLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only lava source blocks qualify, so flowing lava never spawns steam.
        if (!state.getFluidState().is(FluidTags.LAVA) || !state.getFluidState().isSource()) {
            return false;
        }

        BlockState above = level.getBlockState(pos.above());
        if (above.getFluidState().is(FluidTags.LAVA) || above.getFluidState().is(FluidTags.WATER)) {
            return false;
        }

        BlockState secondAbove = level.getBlockState(pos.above(2));
        return isOpenForSteam(above) && isOpenForSteam(secondAbove);
    }

    /**
     * A block counts as open if it is air, or replaceable, non-occluding and free of lava or
     * water.
     */
    private static boolean isOpenForSteam(BlockState state) {
        return state.isAir()
            || (state.canBeReplaced()
                && !state.canOcclude()
                && !state.getFluidState().is(FluidTags.LAVA)
                && !state.getFluidState().is(FluidTags.WATER));
    }

    private static int maxSpawnsPerTick(double density) {
        if (density <= 1.0D) {
            return 2;
        }
        // The limit is 2 up to density 1 and then 2 plus half the density rounded up; density 3
        // gives 4, and density 20 would give 12 but is capped at 10.
        return Math.min(10, 2 + (int)Math.ceil(density / 2.0D));
    }
}

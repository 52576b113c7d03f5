/*
 * Spawns cave dust around the local player on each client tick while the feature is enabled and
 * the game is not paused. A fractional accumulator turns the density setting into whole spawns per
 * tick, bounded by a per-tick limit and by the global particle cap. Each spawn samples random
 * points in a disc around a center that is pushed ahead of the player's movement, and keeps the
 * first unlit air block it finds. The spawner clears its state and the particle counter when the
 * client has no level or player, or when the level object changes.
 */
package com.quavolin.client.experimental.cavedust;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Decides how many dust motes to spawn each tick and where. This is purely
 * client-side.
 */
public final class CaveDustSpawner {
	private static final RandomSource RANDOM = RandomSource.create();
	private static final int MAX_SPAWN_ATTEMPTS = 18;

	private static double spawnAccumulator;
	/**
	 * Identity hash of the last level ticked; a new level object zeroes the accumulator and the
	 * live-mote count.
	 */
	private static int lastLevelIdentity;

	private CaveDustSpawner() {
	}

	public static void tick(Minecraft client) {
		if (client == null || client.level == null || client.player == null || client.particleEngine == null) {
			reset();
			return;
		}
		if (client.isPaused()) {
			return;
		}

		ClientLevel level = client.level;
		int levelIdentity = System.identityHashCode(level);
		if (levelIdentity != lastLevelIdentity) {
			lastLevelIdentity = levelIdentity;
			spawnAccumulator = 0.0D;
			CaveDustParticle.resetActiveCount();
		}

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null || !config.enabled || !config.caveDustEnabled) {
			spawnAccumulator = 0.0D;
			return;
		}

		int cap = Mth.clamp(config.caveDustParticleCap, 0, 3000);
		if (cap <= 0 || CaveDustParticle.activeCount() >= cap) {
			// At the cap, the accumulator is held at 1 or less, so no burst of stored spawns
			// follows once motes expire.
			spawnAccumulator = Math.min(spawnAccumulator, 1.0D);
			return;
		}

		double density = Mth.clamp(config.caveDustDensity, 0.0D, 20.0D);
		if (density <= 0.0D) {
			spawnAccumulator = 0.0D;
			return;
		}

		double perTick = density * 0.45D;
		// Example: density 1 gives 0.45 spawns per tick, at most 5 in one tick, and an accumulator
		// ceiling of 10; density 20 gives 9 per tick and at most 81.
		int maxThisTick = Math.min(96, Math.max(1, (int) Math.ceil(1.0D + density * 4.0D)));
		spawnAccumulator = Math.min(maxThisTick * 2.0D, spawnAccumulator + perTick);

		int spawned = 0;
		while (spawnAccumulator >= 1.0D && spawned < maxThisTick && CaveDustParticle.activeCount() < cap) {
			if (!trySpawn(level, client.player, config)) {
				// After 18 failed samples the player is probably not in a cave, so this tick stops
				// and the accumulator drops by 0.35.
				spawnAccumulator = Math.max(0.0D, spawnAccumulator - 0.35D);
				break;
			}
			spawned++;
			spawnAccumulator -= 1.0D;
		}
	}

	private static boolean trySpawn(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
		double range = Mth.clamp(config.caveDustSpawnRange, 4.0D, 64.0D);
		double centerX = player.getX();
		double centerY = player.getEyeY();
		double centerZ = player.getZ();
		Vec3 movement = player.getDeltaMovement();
		double horizontalSpeed = movement.horizontalDistance();
		if (horizontalSpeed > 0.04D) {
			// The center leads the player by up to a quarter of the range: at speed 0.5 and range
			// 16 it moves 16 * 0.16 = 2.56 blocks along the heading.
			double lead = range * Mth.clamp(horizontalSpeed * 0.32D, 0.0D, 0.25D);
			centerX += movement.x / horizontalSpeed * lead;
			centerZ += movement.z / horizontalSpeed * lead;
		}

		double heightSpread = Mth.clamp(config.caveDustHeightSpread, 0.25D, 12.0D);
		int maxSkyLight = Mth.clamp(config.caveDustMaxSkyLight, 0, 15);
		for (int attempt = 0; attempt < MAX_SPAWN_ATTEMPTS; attempt++) {
			// The square root of the random radius spreads points evenly over the disc's area
			// instead of bunching them at the center.
			double radius = Math.sqrt(RANDOM.nextDouble()) * range;
			double theta = RANDOM.nextDouble() * Math.PI * 2.0D;
			double spawnX = centerX + Math.cos(theta) * radius;
			double spawnZ = centerZ + Math.sin(theta) * radius;
			double spawnY = centerY + (RANDOM.nextDouble() * 2.0D - 1.0D) * heightSpread;
			// Spawn height is kept at least 1 block above the world bottom and 2 below the top.
			spawnY = Mth.clamp(spawnY, level.getMinY() + 1.0D, level.getMaxY() - 2.0D);

			BlockPos pos = BlockPos.containing(spawnX, spawnY, spawnZ);
			if (!isCaveAir(level, pos, maxSkyLight)) {
				continue;
			}

			double direction = Math.toRadians(Mth.clamp(config.caveDustDirectionDegrees, 0.0D, 360.0D));
			double speed = Mth.clamp(config.caveDustSpeed, 0.0D, 4.0D);
			// The horizontal velocity carries the direction and speed, with 0 degrees pointing
			// toward +X; the vertical slot carries the randomness, which the particle constructor
			// reads as such.
			level.addParticle(BloomMod.CAVE_DUST_PARTICLE,
					spawnX,
					spawnY,
					spawnZ,
					Math.cos(direction) * speed,
					config.caveDustRandomness,
					Math.sin(direction) * speed);
			return true;
		}
		return false;
	}

	private static boolean isCaveAir(ClientLevel level, BlockPos pos, int maxSkyLight) {
		BlockState state = level.getBlockState(pos);
		if (!state.isAir() || !state.getFluidState().isEmpty()) {
			return false;
		}
		if (level.getBrightness(LightLayer.SKY, pos) > maxSkyLight) {
			return false;
		}
		// A maximum sky light of 15 accepts any air position, including open sky; below that, the
		// position must also be unable to see the sky.
		return maxSkyLight >= 15 || !level.canSeeSky(pos);
	}

	private static void reset() {
		lastLevelIdentity = 0;
		spawnAccumulator = 0.0D;
		CaveDustParticle.resetActiveCount();
	}
}

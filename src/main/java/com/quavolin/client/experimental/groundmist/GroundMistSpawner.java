/*
 * Spawns ground mist particles around the local player once per client tick and keeps all of its
 * bookkeeping in static fields shared between calls. tick first checks the client state, a change
 * of level, the config and the dimension, then records when rain was last seen and measures how
 * far the player moved since the previous call. It derives a mist density from the biome profile
 * plus wet-biome, night, rain and after-rain boosts, and turns that density into a target
 * population and a per-tick spawn rate. Fractional spawn credit builds up across ticks and is
 * spent on random surface samples, each of which can still be rejected. groundSurfaceY exposes the
 * same surface test for a short vertical scan near a given height.
 */
package com.quavolin.client.experimental.groundmist;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class GroundMistSpawner {
	/**
	 * One generator shared by every random choice in spawning: lead distance, radius, angle,
	 * density thinning and the in-block offsets.
	 */
	private static final RandomSource RANDOM = RandomSource.create();

	private static final double MOVEMENT_SPAWN_SCALE = 0.34D;
	private static final double MAX_MOVEMENT_SPAWN_BOOST = 2.75D;
	private static final double MOVEMENT_LEAD_MULTIPLIER = 2.0D;
	private static final double MAX_MOVEMENT_LEAD_FRACTION = 0.38D;
	private static final double SURFACE_OFFSET = 0.035D;
	private static final int INITIAL_FILL_TICKS = 40;

	/**
	 * Fractional spawn credit carried over between ticks; a rate of 0.3 per tick yields roughly
	 * one spawn every three to four ticks.
	 */
	private static double spawnAccumulator;
	/**
	 * Identity hash of the last seen level; when it differs from the current level, per-level
	 * state is cleared, and reset sets it to 0.
	 */
	private static int lastLevelIdentity;
	/**
	 * Game time of the latest tick with rain above 0.02; Long.MIN_VALUE means no rain has been
	 * seen since the last reset, which turns the after-rain boost off.
	 */
	private static long lastRainTick = Long.MIN_VALUE;
	/**
	 * Ticks left in the fast-fill window that opens when mist becomes active after being inactive.
	 */
	private static int initialFillTicksRemaining;
	private static boolean populationWasActive;
	/**
	 * False until the first movement sample, so that a new level or a reset does not read as one
	 * huge jump.
	 */
	private static boolean hasLastPlayerPos;
	private static double lastPlayerX;
	private static double lastPlayerY;
	private static double lastPlayerZ;

	private GroundMistSpawner() {
	}

	/**
	 * While paused, only the spawn credit is cleared; the level, rain and movement state stay as
	 * they are.
	 */
	public static void tick(Minecraft minecraft) {
		if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.particleEngine == null) {
			reset();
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
			lastRainTick = Long.MIN_VALUE;
			initialFillTicksRemaining = 0;
			populationWasActive = false;
			// Clears the particle counter along with the rest of the per-level state.
			GroundMistParticle.resetActiveCount();
			hasLastPlayerPos = false;
		}

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null
			|| !config.enabled
			|| !config.groundMistEnabled
			|| config.groundMistParticleCap <= 0
			|| !level.dimension().equals(Level.OVERWORLD)) {
			spawnAccumulator = 0.0D;
			initialFillTicksRemaining = 0;
			populationWasActive = false;
			return;
		}

		float rain = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
		if (rain > 0.02F) {
			lastRainTick = level.getGameTime();
		}

		MovementSample movement = sampleMovement(minecraft.player);
		ExperimentalConfig.GroundMistBiomeProfile playerProfile = resolveProfile(level, minecraft.player.blockPosition(), config);
		double density = effectiveDensity(level, minecraft.player.blockPosition(), config, playerProfile, rain);
		// Checks the biome profile and density at the player, so mist stops everywhere once the
		// player stands somewhere without mist.
		if (!playerProfile.enabled || density <= 0.01D) {
			spawnAccumulator = 0.0D;
			initialFillTicksRemaining = 0;
			populationWasActive = false;
			return;
		}
		// The first active tick after an inactive one opens a 40-tick window in which the
		// population is filled faster.
		if (!populationWasActive) {
			populationWasActive = true;
			initialFillTicksRemaining = INITIAL_FILL_TICKS;
		}

		double basePerTick = computeSpawnRate(density);
		// Target equals spawn rate times mean lifetime, capped by the config; at density 10 with
		// lifetimes of 6 and 10 seconds, 0.52 × 160 = 83.2 rounds up to 84.
		int targetPopulation = Math.min(config.groundMistParticleCap, Math.max(1, Mth.ceil(basePerTick * averageLifetimeTicks(config))));
		// At or above the target no spawning happens, but the fill window still counts down and
		// the credit is held at 1 so that no burst is saved up.
		if (GroundMistParticle.activeCount() >= targetPopulation) {
			if (initialFillTicksRemaining > 0) {
				initialFillTicksRemaining--;
			}
			spawnAccumulator = Math.min(spawnAccumulator, 1.0D);
			return;
		}

		// During the fill window the rate is at least target divided by 40; a target of 84 gives
		// 2.1 per tick.
		double fillPerTick = initialFillTicksRemaining > 0
			? (double) targetPopulation / (double) INITIAL_FILL_TICKS
			: 0.0D;
		double perTick = Math.max(basePerTick, fillPerTick)
			+ computeMovementSpawnBoost(movement, density);
		if (initialFillTicksRemaining > 0) {
			initialFillTicksRemaining--;
		}
		if (perTick <= 0.0D) {
			return;
		}

		int maxSpawnsThisTick = maxSpawnsPerTick(density, movement.speedBlocks(), rain);
		// Credit is capped at twice this tick's spawn limit, which bounds any catch-up after
		// rejected or capped ticks.
		spawnAccumulator = Math.min(maxSpawnsThisTick * 2.0D, spawnAccumulator + perTick);
		int sampleCount = 0;
		// Each pass uses one credit even when sampleSpawn rejects its candidate, and the live
		// count is checked again on every pass.
		while (spawnAccumulator >= 1.0D
			&& sampleCount < maxSpawnsThisTick
			&& GroundMistParticle.activeCount() < targetPopulation) {
			spawnAccumulator -= 1.0D;
			sampleCount++;
			sampleSpawn(level, minecraft.player, config, playerProfile, movement, density, rain);
		}
	}

	/**
	 * Scans four block levels, from one above the floored y down to two below, skips levels
	 * outside the world's height range, and returns the first surface found or NaN.
	 */
	static double groundSurfaceY(ClientLevel level, double x, double y, double z) {
		int blockX = Mth.floor(x);
		int blockZ = Mth.floor(z);
		int centerY = Mth.floor(y);
		BlockPos.MutableBlockPos spacePos = new BlockPos.MutableBlockPos(blockX, centerY + 1, blockZ);

		for (int checkY = centerY + 1; checkY >= centerY - 2; checkY--) {
			if (checkY <= level.getMinY() || checkY >= level.getMaxY()) {
				continue;
			}
			spacePos.set(blockX, checkY, blockZ);
			BlockPos supportPos = spacePos.below();
			BlockState spaceState = level.getBlockState(spacePos);
			BlockState supportState = level.getBlockState(supportPos);
			double surfaceY = groundMistSurfaceY(level, spaceState, supportPos, supportState);
			if (!Double.isNaN(surfaceY)) {
				return surfaceY;
			}
		}

		return Double.NaN;
	}

	private static double computeSpawnRate(double density) {
		return 0.052D * density;
	}

	/**
	 * Both lifetimes are clamped to 2–30 seconds and the maximum is raised to the minimum when it
	 * is lower; 6 and 10 seconds give a mean of 8 s, which is 160 ticks.
	 */
	private static double averageLifetimeTicks(ExperimentalConfig config) {
		double minSeconds = Mth.clamp(config.groundMistMinLifetimeSeconds, 2.0D, 30.0D);
		double maxSeconds = Mth.clamp(config.groundMistMaxLifetimeSeconds, 2.0D, 30.0D);
		if (maxSeconds < minSeconds) {
			maxSeconds = minSeconds;
		}
		return ((minSeconds + maxSeconds) * 0.5D) * 20.0D;
	}

	/**
	 * Speed 1.0 at density 10 gives scale 0.45 + 1.2 = 1.65 and a boost of 0.34 × 1.65 ≈ 0.56
	 * extra spawns per tick, capped at 2.75.
	 */
	private static double computeMovementSpawnBoost(MovementSample movement, double density) {
		if (movement.speedBlocks() <= 0.05D || density <= 0.0D) {
			return 0.0D;
		}

		double densityScale = Mth.clamp(0.45D + density * 0.12D, 0.45D, 2.0D);
		return Math.min(MAX_MOVEMENT_SPAWN_BOOST, movement.speedBlocks() * MOVEMENT_SPAWN_SCALE * densityScale);
	}

	/**
	 * Density 10 allows 3 + ceil(3) = 6 spawns; speed 1.0 adds 1 and full rain adds 4, for 11 in
	 * total, with a hard cap of 24.
	 */
	private static int maxSpawnsPerTick(double density, double movementSpeed, float rain) {
		int max = density <= 4.0D
			? 3
			: Math.min(10, 3 + (int) Math.ceil((density - 4.0D) / 2.0D));
		if (movementSpeed > 0.35D) {
			max += Math.min(5, (int) Math.ceil(movementSpeed));
		}
		if (rain > 0.02F) {
			max += Math.min(5, (int) Math.ceil(rain * 4.0D));
		}
		return Math.min(24, max);
	}

	private static void sampleSpawn(
		ClientLevel level,
		net.minecraft.client.player.LocalPlayer player,
		ExperimentalConfig config,
		ExperimentalConfig.GroundMistBiomeProfile playerProfile,
		MovementSample movement,
		double playerDensity,
		float rain
	) {
		// The spawn disc radius is the profile view distance minus half a block, and never less
		// than 4.
		double maxDistance = Math.max(4.0D, playerProfile.viewDistance - 0.5D);
		double centerX = player.getX();
		double centerZ = player.getZ();

		// Shift the spawn area ahead of the player while moving.
		if (movement.hasHorizontalMotion()) {
			// The centre moves 35–100% of the lead distance along the player's horizontal
			// direction.
			double lead = movement.leadDistance(maxDistance) * (0.35D + RANDOM.nextDouble() * 0.65D);
			centerX += movement.unitX() * lead;
			centerZ += movement.unitZ() * lead;
		}

		double radius = sampleSpawnRadius(maxDistance, playerProfile.farBias);
		double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
		int x = Mth.floor(centerX + Math.cos(angle) * radius);
		int z = Mth.floor(centerZ + Math.sin(angle) * radius);

		SpawnCandidate candidate = findSurfaceCandidate(level, x, z);
		if (candidate == null) {
			return;
		}

		ExperimentalConfig.GroundMistBiomeProfile candidateProfile = resolveProfile(level, candidate.supportPos(), config);
		if (!candidateProfile.enabled) {
			return;
		}

		double candidateDensity = effectiveDensity(level, candidate.supportPos(), config, candidateProfile, rain);
		if (candidateDensity <= 0.01D) {
			return;
		}
		// A candidate thinner than the player's own density is kept with probability equal to the
		// ratio of the two; density 3 against 6 keeps half, and an equal or denser candidate is
		// always kept.
		if (candidateDensity < playerDensity
			&& RANDOM.nextDouble() > candidateDensity / Math.max(0.001D, playerDensity)) {
			return;
		}

		double spawnX = candidate.supportPos().getX() + RANDOM.nextDouble();
		double heightOffset = Mth.clamp(candidateProfile.heightOffset, -1.0D, 1.0D);
		double spawnY = candidate.surfaceY() + heightOffset + RANDOM.nextDouble() * 0.12D;
		double spawnZ = candidate.supportPos().getZ() + RANDOM.nextDouble();
		// The clamped height offset is passed in the vertical velocity argument of addParticle.
		level.addParticle(BloomMod.GROUND_MIST_PARTICLE, spawnX, spawnY, spawnZ, 0.0D, heightOffset, 0.0D);
	}

	/**
	 * The motion-blocking, no-leaves heightmap gives the first open Y above the column, so the
	 * support block is the one just below it.
	 */
	private static SpawnCandidate findSurfaceCandidate(ClientLevel level, int x, int z) {
		int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		if (topY <= level.getMinY() || topY >= level.getMaxY()) {
			return null;
		}

		BlockPos supportPos = new BlockPos(x, topY - 1, z);
		BlockPos spacePos = supportPos.above();
		BlockState spaceState = level.getBlockState(spacePos);
		BlockState supportState = level.getBlockState(supportPos);
		double surfaceY = groundMistSurfaceY(level, spaceState, supportPos, supportState);
		if (Double.isNaN(surfaceY)) {
			return null;
		}
		return new SpawnCandidate(supportPos, surfaceY);
	}

	/**
	 * The space above must be open; natural ground puts the surface 0.035 above the block top, and
	 * water is used only when the space above holds no water, at the fluid height plus 0.035;
	 * anything else gives NaN.
	 */
	private static double groundMistSurfaceY(ClientLevel level, BlockState spaceState, BlockPos supportPos, BlockState supportState) {
		if (!isOpenMistSpace(spaceState)) {
			return Double.NaN;
		}
		if (isNaturalGround(supportState)) {
			return supportPos.getY() + 1.0D + SURFACE_OFFSET;
		}
		if (supportState.getFluidState().is(FluidTags.WATER)) {
			double waterHeight = supportState.getFluidState().getHeight(level, supportPos);
			if (waterHeight > 0.0D && !spaceState.getFluidState().is(FluidTags.WATER)) {
				return supportPos.getY() + waterHeight + SURFACE_OFFSET;
			}
		}
		return Double.NaN;
	}

	private static boolean isOpenMistSpace(BlockState state) {
		return state.isAir() || (state.canBeReplaced() && !state.canOcclude() && state.getFluidState().isEmpty());
	}

	private static boolean isNaturalGround(BlockState state) {
		return state.getFluidState().isEmpty()
			&& (state.is(Blocks.GRASS_BLOCK)
			|| state.is(Blocks.PODZOL)
			|| state.is(Blocks.MYCELIUM)
			|| state.is(Blocks.MUD)
			|| state.is(Blocks.MOSS_BLOCK)
			|| state.is(Blocks.PALE_MOSS_BLOCK)
			|| state.is(Blocks.CLAY)
			|| state.is(Blocks.FARMLAND)
			|| state.is(BlockTags.DIRT));
	}

	/**
	 * Profile density, clamped to 0–40, is scaled by the night factor times the profile night
	 * boost; density 2 with night boost 1 at full night gives 4, then the additive boosts apply
	 * and the total is clamped to 0–80.
	 */
	private static double effectiveDensity(
		ClientLevel level,
		BlockPos pos,
		ExperimentalConfig config,
		ExperimentalConfig.GroundMistBiomeProfile profile,
		float rain
	) {
		String biomeId = biomeId(level, pos);
		float night = nightFactor(level.getOverworldClockTime());
		double base = Mth.clamp(profile.density, 0.0D, 40.0D) * (1.0D + night * Mth.clamp(profile.nightBoost, 0.0D, 5.0D));
		double wet = ExperimentalConfig.isDefaultGroundMistWetBiome(biomeId)
			? Mth.clamp(config.groundMistWetBiomeDensityBoost, 0.0D, 20.0D)
			: 0.0D;
		double nightBoost = night * Mth.clamp(config.groundMistNightDensityBoost, 0.0D, 20.0D);
		double rainBoost = rain * Mth.clamp(config.groundMistRainDensityBoost, 0.0D, 20.0D);
		double afterRainBoost = afterRainFactor(level, rain, config) * Mth.clamp(config.groundMistAfterRainDensityBoost, 0.0D, 20.0D);
		return Mth.clamp(base + wet + nightBoost + rainBoost + afterRainBoost, 0.0D, 80.0D);
	}

	/**
	 * Falls off linearly from 1 to 0 over the configured seconds after rain stops; with 60 s, 600
	 * elapsed ticks out of 1200 give 0.5.
	 */
	private static double afterRainFactor(ClientLevel level, float rain, ExperimentalConfig config) {
		if (rain > 0.02F || lastRainTick == Long.MIN_VALUE) {
			return 0.0D;
		}
		double seconds = Mth.clamp(config.groundMistAfterRainSeconds, 0.0D, 600.0D);
		if (seconds <= 0.0D) {
			return 0.0D;
		}
		long elapsed = Math.max(0L, level.getGameTime() - lastRainTick);
		double durationTicks = seconds * 20.0D;
		return Mth.clamp(1.0D - elapsed / durationTicks, 0.0D, 1.0D);
	}

	/**
	 * The square root of a uniform value spreads samples evenly over the disc's area; farBias
	 * raises the inner edge to as much as 0.55 of the distance, so a bias of 1 with distance 20
	 * gives radii from 11 to 20.
	 */
	private static double sampleSpawnRadius(double maxDistance, double farBias) {
		double normalized = Math.sqrt(RANDOM.nextDouble());
		double farFloor = Mth.clamp(farBias, 0.0D, 1.0D) * 0.55D;
		return (farFloor + normalized * (1.0D - farFloor)) * maxDistance;
	}

	private static ExperimentalConfig.GroundMistBiomeProfile resolveProfile(
		ClientLevel level,
		BlockPos pos,
		ExperimentalConfig config
	) {
		return config.resolvedGroundMistProfile(biomeId(level, pos));
	}

	/**
	 * A biome without a registry key falls back to plains, for both the profile lookup and the
	 * wet-biome check.
	 */
	private static String biomeId(ClientLevel level, BlockPos pos) {
		return level.getBiome(pos).unwrapKey()
			.map(key -> key.identifier().toString())
			.orElse("minecraft:plains");
	}

	/**
	 * Returns 1 for day times 13000–23000, eases up over 11500–13000, eases down over 23000–24000,
	 * and returns 0 otherwise.
	 */
	private static float nightFactor(long dayTime) {
		long wrapped = Math.floorMod(dayTime, 24000L);
		if (wrapped >= 13000L && wrapped <= 23000L) {
			return 1.0F;
		}
		if (wrapped >= 11500L && wrapped < 13000L) {
			return smoothstep(11500.0F, 13000.0F, wrapped);
		}
		if (wrapped > 23000L) {
			return 1.0F - smoothstep(23000.0F, 24000.0F, wrapped);
		}
		return 0.0F;
	}

	private static float smoothstep(float edge0, float edge1, float value) {
		float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * The first call only records the position; after that, speed is the horizontal distance plus
	 * a quarter of the vertical change, capped at 8 blocks per tick.
	 */
	private static MovementSample sampleMovement(net.minecraft.client.player.LocalPlayer player) {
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

		double horizontal = Math.sqrt(dx * dx + dz * dz);
		double speedBlocks = Math.min(8.0D, horizontal + Math.abs(dy) * 0.25D);
		return new MovementSample(dx, dz, horizontal, speedBlocks);
	}

	/**
	 * Clears every static field, so the next tick that has a valid level starts from empty state.
	 */
	private static void reset() {
		lastLevelIdentity = 0;
		spawnAccumulator = 0.0D;
		lastRainTick = Long.MIN_VALUE;
		initialFillTicksRemaining = 0;
		populationWasActive = false;
		GroundMistParticle.resetActiveCount();
		hasLastPlayerPos = false;
	}

	private record SpawnCandidate(BlockPos supportPos, double surfaceY) {
	}

	/**
	 * Per-tick player displacement; the unit direction falls back to zero at or below 0.05
	 * horizontal speed, which avoids dividing by a near-zero length.
	 */
	private record MovementSample(double dx, double dz, double horizontalSpeed, double speedBlocks) {
		private static final MovementSample STILL = new MovementSample(0.0D, 0.0D, 0.0D, 0.0D);

		boolean hasHorizontalMotion() {
			return horizontalSpeed > 0.05D;
		}

		double unitX() {
			return hasHorizontalMotion() ? dx / horizontalSpeed : 0.0D;
		}

		double unitZ() {
			return hasHorizontalMotion() ? dz / horizontalSpeed : 0.0D;
		}

		/**
		 * Lead is the smaller of 38% of the spawn distance and twice the speed; distance 20 at
		 * speed 1 gives min(7.6, 2) = 2.
		 */
		double leadDistance(double maxDistance) {
			return Math.min(maxDistance * MAX_MOVEMENT_LEAD_FRACTION, speedBlocks * MOVEMENT_LEAD_MULTIPLIER);
		}
	}
}

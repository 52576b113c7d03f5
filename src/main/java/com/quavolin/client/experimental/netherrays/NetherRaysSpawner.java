/*
 * Each client tick, this decides how many nether ray particles to emit in the Nether and places
 * each one just under a solid ceiling near the player. tick bails out or clears its budget when
 * client state is missing, the game is paused, the level changes, the effect is off, or the
 * particle cap is reached. Otherwise it adds a fractional per-tick rate to a carried-over
 * accumulator and spends whole units on trySpawn calls. Attempts are budgeted at the highest
 * density any enabled biome profile allows, and trySpawn then drops some of them to match the
 * local biome's density. Static fields hold the budget, the level identity and the last player
 * position across calls.
 */
package com.quavolin.client.experimental.netherrays;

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

public final class NetherRaysSpawner {

	private static final RandomSource RANDOM = RandomSource.create();
	private static final int MIN_CEILING_CLEARANCE = 12;
	private static final int MAX_CLEARANCE_SCAN = 96;
	private static final double FORWARD_SPAWN_CHANCE = 0.88D;
	private static final double FORWARD_SPAWN_ARC_RADIANS = Math.toRadians(120.0D);
	private static final double MOVEMENT_SPAWN_SCALE = 0.35D;
	private static final double MAX_MOVEMENT_SPAWN_BOOST = 4.0D;
	private static final double MAX_MOVEMENT_SPEED = 8.0D;
	private static final double MOVEMENT_LEAD_MULTIPLIER = 2.0D;
	private static final double MAX_MOVEMENT_LEAD_FRACTION = 0.35D;

	/**
	 * Fractional spawn budget carried between ticks; each whole unit buys one trySpawn attempt.
	 */
	private static double spawnAccumulator;
	/**
	 * Identity hash of the level seen last tick; reset() sets it to 0.
	 */
	private static int lastLevelIdentity;
	/**
	 * When false, the next sampleMovement records the position and reports no motion.
	 */
	private static boolean hasLastPlayerPos;
	private static double lastPlayerX;
	private static double lastPlayerY;
	private static double lastPlayerZ;

	private NetherRaysSpawner() {
	}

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
		// A different level object restarts the budget, the movement baseline and the shared
		// particle count.
		int levelIdentity = System.identityHashCode(level);
		if (levelIdentity != lastLevelIdentity) {
			lastLevelIdentity = levelIdentity;
			spawnAccumulator = 0.0D;
			NetherRaysParticle.resetActiveCount();
			hasLastPlayerPos = false;
		}

		// Sampled before the config check so the stored position keeps moving while the effect is
		// off, and the first enabled tick does not see one large jump.
		MovementSample movement = sampleMovement(minecraft.player);
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null || !config.enabled || !config.netherRaysEnabled || !level.dimension().equals(Level.NETHER)) {
			spawnAccumulator = 0.0D;
			return;
		}

		int cap = Mth.clamp(config.netherRaysParticleCap, 0, 1200);
		if (cap <= 0 || NetherRaysParticle.activeCount() >= cap) {
			// At the cap, at most one unit of backlog is kept, so freeing room does not release a
			// burst.
			spawnAccumulator = Math.min(spawnAccumulator, 1.0D);
			return;
		}

		SpawnEnvelope spawnEnvelope = resolveSpawnEnvelope(config);
		if (spawnEnvelope.maxDensity() <= 0.0D) {
			spawnAccumulator = 0.0D;
			return;
		}

		double density = spawnEnvelope.maxDensity();
		double perTick = computeSpawnRate(density) + computeMovementSpawnBoost(movement, density);
		if (perTick <= 0.0D) {
			return;
		}

		int maxSpawnsThisTick = maxSpawnsPerTick(density, movement.speedBlocks());
		// Example: density 10 at speed 1 gives perTick 0.75 + 0.4375 = 1.1875 and 7 spawns per
		// tick, so the accumulator is capped at 14.
		spawnAccumulator = Math.min(maxSpawnsThisTick * 2.0D, spawnAccumulator + perTick);

		int attempts = 0;
		// Each attempt costs a unit even when trySpawn rejects it, so rejected attempts are not
		// retried this tick.
		while (spawnAccumulator >= 1.0D && attempts < maxSpawnsThisTick && NetherRaysParticle.activeCount() < cap) {
			spawnAccumulator -= 1.0D;
			attempts++;
			trySpawn(level, minecraft.player, config, spawnEnvelope, movement);
		}
	}

	private static double computeSpawnRate(double density) {
		return 0.075D * density;
	}

	private static double computeMovementSpawnBoost(MovementSample movement, double density) {
		if (movement.speedBlocks() <= 0.05D || density <= 0.0D) {
			return 0.0D;
		}

		// Faster spawning while moving scales with density; density 10 gives a scale of 1.25, and
		// speed 1 then adds 0.4375 per tick.
		double densityScale = Mth.clamp(0.45D + density * 0.08D, 0.45D, 2.0D);
		return Math.min(
			MAX_MOVEMENT_SPAWN_BOOST,
			movement.speedBlocks() * MOVEMENT_SPAWN_SCALE * densityScale
		);
	}

	private static int maxSpawnsPerTick(double density, double movementSpeed) {
		// Up to density 4 the limit is 3, and each further 2.5 adds one, up to 12; movement adds
		// up to 6 more, with 18 overall.
		int max = density <= 4.0D ? 3 : Math.min(12, 3 + (int) Math.ceil((density - 4.0D) / 2.5D));
		if (movementSpeed > 0.35D) {
			max += Math.min(6, (int) Math.ceil(movementSpeed * 1.0D));
		}
		return Math.min(18, max);
	}

	private static boolean trySpawn(ClientLevel level, LocalPlayer player, ExperimentalConfig config, SpawnEnvelope spawnEnvelope, MovementSample movement) {
		double minDistance = Mth.clamp(config.netherRaysMinDistance, 4.0D, 96.0D);
		// Keeps half a block inside the view distance, then at least one block beyond the minimum
		// distance.
		double maxDistance = Mth.clamp(Math.min(config.netherRaysMaxDistance, spawnEnvelope.maxViewDistance() - 0.5D), 8.0D, 144.0D);
		if (maxDistance < minDistance + 1.0D) {
			maxDistance = minDistance + 1.0D;
		}
		double heightRange = Mth.clamp(config.netherRaysHeightRange, 2.0D, 72.0D);
		double drift = Mth.clamp(config.netherRaysDrift, 0.0D, 0.2D);
		double rise = Mth.clamp(config.netherRaysRise, -0.05D, 0.08D);

		// Shift the spawn center ahead of the player along their direction of travel.
		double centerX = player.getX();
		double centerZ = player.getZ();
		if (movement.hasHorizontalMotion()) {
			// The lead is randomly 25% to 100% of leadDistance, so spawns cluster where the player
			// is heading.
			double lead = movement.leadDistance(maxDistance) * (0.25D + RANDOM.nextDouble() * 0.75D);
			centerX += movement.unitX() * lead;
			centerZ += movement.unitZ() * lead;
		}

		double radius = sampleSpawnRadius(minDistance, maxDistance, spawnEnvelope.farBias());
		double angle = sampleSpawnAngle(player);
		double x = centerX + Math.cos(angle) * radius;
		double z = centerZ + Math.sin(angle) * radius;

		// A null result means an unloaded chunk or no usable ceiling, and the attempt is simply
		// lost.
		Double ceilingY = findCeilingSpawnY(level, Mth.floor(x), Mth.floor(z), heightRange);
		if (ceilingY == null) {
			return false;
		}
		double y = ceilingY;
		BlockPos pos = BlockPos.containing(x, y, z);
		String biomeId = level.getBiome(pos)
			.unwrapKey()
			.map(key -> key.identifier().toString())
			.orElse("minecraft:nether_wastes");
		ExperimentalConfig.NetherRaysBiomeProfile profile = config.resolvedNetherRaysProfile(biomeId);
		if (!profile.enabled || profile.density <= 0.0D) {
			return false;
		}
		// Spawn attempts are budgeted at the highest density; thin out to the local biome density.
		double localDensity = Mth.clamp(profile.density, 0.0D, 40.0D);
		// Keeps an attempt with probability localDensity / maxDensity; with a maximum of 20 and a
		// local density of 5, one attempt in four passes.
		if (RANDOM.nextDouble() * spawnEnvelope.maxDensity() >= localDensity) {
			return false;
		}

		double driftAngle = RANDOM.nextDouble() * Math.PI * 2.0D;
		// The horizontal drift is 35% to 100% of the configured drift in a random direction, while
		// vertical velocity is the fixed rise.
		double driftAmount = drift * (0.35D + RANDOM.nextDouble() * 0.65D);
		level.addParticle(
			BloomMod.NETHER_RAYS_PARTICLE,
			x,
			y,
			z,
			Math.cos(driftAngle) * driftAmount,
			rise,
			Math.sin(driftAngle) * driftAmount
		);
		return true;
	}

	/**
	 * The envelope is the largest density and view distance among the global settings and every
	 * enabled, non-null biome profile.
	 */
	private static SpawnEnvelope resolveSpawnEnvelope(ExperimentalConfig config) {
		double maxDensity = Mth.clamp(config.netherRaysDensity, 0.0D, 40.0D);
		double maxViewDistance = Mth.clamp(config.netherRaysViewDistance, 12.0D, 144.0D);
		if (config.netherRaysBiomes != null) {
			for (ExperimentalConfig.NetherRaysBiomeProfile profile : config.netherRaysBiomes.values()) {
				if (profile == null || !profile.enabled) {
					continue;
				}
				maxDensity = Math.max(maxDensity, Mth.clamp(profile.density, 0.0D, 40.0D));
				maxViewDistance = Math.max(maxViewDistance, Mth.clamp(profile.viewDistance, 12.0D, 144.0D));
			}
		}
		double farBias = Mth.clamp(config.netherRaysFarBias, 0.0D, 1.0D);
		return new SpawnEnvelope(maxDensity, maxViewDistance, farBias);
	}

	// Scans down from the top of the column for the first open space under a solid roof
	// and picks a height just below that ceiling.
	private static Double findCeilingSpawnY(ClientLevel level, int x, int z, double heightRange) {
		// A probe near the world bottom checks that the column's chunk is loaded before scanning
		// it.
		BlockPos chunkProbe = new BlockPos(x, Mth.clamp(Mth.floor(level.getMinY() + 4.0D), level.getMinY(), level.getMaxY() - 1), z);
		if (!level.hasChunkAt(chunkProbe)) {
			return null;
		}

		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, level.getMaxY() - 2, z);
		boolean foundRoof = false;
		// Stops MIN_CEILING_CLEARANCE + 2 above the world bottom, as a deeper air pocket could not
		// hold the required clearance.
		for (int y = level.getMaxY() - 2; y >= level.getMinY() + MIN_CEILING_CLEARANCE + 2; y--) {
			cursor.setY(y);
			if (!isAirLike(level.getBlockState(cursor))) {
				foundRoof = true;
				continue;
			}

			if (!foundRoof) {
				continue;
			}

			// Only the top air block of a gap counts, the one whose block directly above is solid.
			cursor.setY(y + 1);
			BlockState underside = level.getBlockState(cursor);
			if (isAirLike(underside)) {
				continue;
			}

			// openClearanceBelow moves the cursor, which is safe because each loop step sets its Y
			// again.
			int clearance = openClearanceBelow(level, cursor, y);
			if (clearance >= MIN_CEILING_CLEARANCE) {
				// Example: clearance 20 and heightRange 30 give a maximum drop of 17; a roll of
				// 0.5 raised to 2.4 is about 0.19, so the drop is about 4.2, and the exponent
				// keeps most spawns close to the ceiling.
				double maximumDrop = Math.min(Math.max(2.0D, heightRange), clearance - 3.0D);
				double topBiasedDrop = 1.25D + Math.pow(RANDOM.nextDouble(), 2.4D) * Math.max(0.0D, maximumDrop - 1.25D);
				return y + 0.5D - topBiasedDrop;
			}
		}
		return null;
	}

	private static int openClearanceBelow(ClientLevel level, BlockPos.MutableBlockPos cursor, int ceilingAirY) {
		int clearance = 0;
		// Counts at most 97 blocks and never goes below one above the world bottom.
		int minimumY = Math.max(level.getMinY() + 1, ceilingAirY - MAX_CLEARANCE_SCAN);
		for (int y = ceilingAirY; y >= minimumY; y--) {
			cursor.setY(y);
			if (!isAirLike(level.getBlockState(cursor))) {
				break;
			}
			clearance++;
		}
		return clearance;
	}

	private static boolean isAirLike(BlockState state) {
		// Replaceable, non-occluding blocks count as open space, but lava counts as solid, so rays
		// never start inside lava.
		return state.isAir() || state.canBeReplaced() && !state.canOcclude() && !state.getFluidState().is(FluidTags.LAVA);
	}

	private static double sampleSpawnRadius(double minDistance, double maxDistance, double farBias) {
		// Taking the square root pushes samples toward the far edge, and farBias 1 also raises the
		// lowest fraction to 0.45 of the way from min to max.
		double normalized = Math.sqrt(RANDOM.nextDouble());
		double farFloor = Mth.clamp(farBias, 0.0D, 1.0D) * 0.45D;
		double biased = farFloor + normalized * (1.0D - farFloor);
		return Mth.lerp(biased, minDistance, maxDistance);
	}

	private static double sampleSpawnAngle(LocalPlayer player) {
		if (RANDOM.nextDouble() > FORWARD_SPAWN_CHANCE) {
			return RANDOM.nextDouble() * Math.PI * 2.0D;
		}

		// Adding a quarter turn to the yaw makes cos and sin of the angle point the way the player
		// faces; the arc spans 60 degrees on each side.
		double facing = Math.toRadians(player.getYRot()) + Math.PI / 2.0D;
		return facing + (RANDOM.nextDouble() - 0.5D) * FORWARD_SPAWN_ARC_RADIANS;
	}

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
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		// Vertical motion counts at 30%, and the total is capped at 8 blocks per tick.
		double speedBlocks = Math.min(MAX_MOVEMENT_SPEED, horizontal + Math.abs(dy) * 0.3D);
		return new MovementSample(dx, dz, horizontal, speedBlocks);
	}

	private static void reset() {
		lastLevelIdentity = 0;
		spawnAccumulator = 0.0D;
		hasLastPlayerPos = false;
		NetherRaysParticle.resetActiveCount();
	}

	/**
	 * Holds per-tick displacement: dx and dz, their horizontal length, and the blended speed used
	 * for boosts and lead.
	 */
	private record MovementSample(double dx, double dz, double horizontalSpeed, double speedBlocks) {
		private static final MovementSample STILL = new MovementSample(0.0D, 0.0D, 0.0D, 0.0D);

		private boolean hasHorizontalMotion() {
			return this.horizontalSpeed > 0.001D;
		}

		private double unitX() {
			return this.hasHorizontalMotion() ? this.dx / this.horizontalSpeed : 0.0D;
		}

		private double unitZ() {
			return this.hasHorizontalMotion() ? this.dz / this.horizontalSpeed : 0.0D;
		}

		private double leadDistance(double maxDistance) {
			// Example: speed 1 with maxDistance 48 gives min(16.8, 2), a lead of 2 blocks.
			return Math.min(maxDistance * MAX_MOVEMENT_LEAD_FRACTION, this.speedBlocks * MOVEMENT_LEAD_MULTIPLIER);
		}
	}

	private record SpawnEnvelope(double maxDensity, double maxViewDistance, double farBias) {
	}
}

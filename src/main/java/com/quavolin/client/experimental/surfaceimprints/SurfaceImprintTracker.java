/*
 * Turns the movement of the local player and nearby mobs into footprint, landing and brush-stroke
 * marks on configured ground blocks. During rain or thunder in desert or badlands biomes, it also
 * spawns drifting wind streaks over sand. tick is the only entry point: it resets all static state
 * when the level object changes, stops early when the config disables the feature, then runs
 * handleBody for the player, handleMobs for other living entities, and tickWindStreaks. Per-entity
 * anchors live in TRACKED_BODIES and active streaks in WIND_STREAKS. Every mark first goes through
 * findSurfaceAt to choose a block top and material, then into SurfaceImprintRenderer, whose
 * activeCount is checked against the configured cap.
 */
package com.quavolin.client.experimental.surfaceimprints;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SurfaceImprintTracker {
	/**
	 * One shared source for density rolls, spawn positions and streak variation.
	 */
	private static final RandomSource RANDOM = RandomSource.create();
	/**
	 * Keyed by Entity.getId(). handleBody creates entries lazily, and tick drops any entry not
	 * seen for more than 80 ticks.
	 */
	private static final Map<Integer, TrackedBody> TRACKED_BODIES = new HashMap<>();
	private static final List<WindStreak> WIND_STREAKS = new ArrayList<>();
	/**
	 * Lifts the sample height just above the block top. findSurfaceAt tests this height against
	 * the query window and returns it alongside the unlifted top.
	 */
	private static final double SURFACE_SAMPLE_OFFSET = 0.021D;
	/**
	 * Horizontal blocks per tick below which a grounded body counts as standing still. Its anchors
	 * then follow it, so no mark is left.
	 */
	private static final double MIN_STEP_SPEED = 0.018D;
	/**
	 * Minimum downward speed from the previous tick for a landing mark. For example, lastYVelocity
	 * -0.2 gives an impactSpeed of 0.2, which passes.
	 */
	private static final double MIN_LANDING_SPEED = 0.16D;
	private static final double MAX_MOB_VERTICAL_RANGE = 8.0D;
	private static final int MAX_MOBS_PER_TICK = 48;
	private static final int MAX_WIND_STREAKS = 96;
	private static final int MAX_WIND_STREAK_SPAWN_ATTEMPTS = 24;
	/**
	 * Identity hash of the level seen last tick. reset sets it to 0, so the next level seen
	 * normally counts as new.
	 */
	private static int lastLevelIdentity;
	/**
	 * Fractional number of streaks owed. It grows by density/20 each tick, is capped at 16, and
	 * each spawned streak spends 1.
	 */
	private static double windStreakAccumulator;

	private SurfaceImprintTracker() {
	}

	public static void tick(Minecraft minecraft) {
		if (minecraft == null || minecraft.level == null || minecraft.player == null) {
			reset();
			return;
		}

		// Pausing returns without a reset, so tracked bodies and streaks resume where they were.
		if (minecraft.isPaused()) {
			return;
		}

		ClientLevel level = minecraft.level;
		// A changed identity means a new ClientLevel object, for example after a world or
		// dimension change. All anchors and marks from the old level are then dropped.
		int levelIdentity = System.identityHashCode(level);
		if (levelIdentity != lastLevelIdentity) {
			reset();
			lastLevelIdentity = levelIdentity;
		}

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		// Disabling clears this tracker's own state and leaves the renderer's existing imprints
		// alone.
		if (config == null || !config.enabled || !config.surfaceImprintsEnabled) {
			TRACKED_BODIES.clear();
			WIND_STREAKS.clear();
			windStreakAccumulator = 0.0D;
			return;
		}

		// A cap of 0 stops streaks but keeps TRACKED_BODIES, so anchors stay valid if the cap is
		// raised again.
		int cap = Mth.clamp(config.surfaceImprintParticleCap, 0, 2048);
		if (cap <= 0) {
			WIND_STREAKS.clear();
			windStreakAccumulator = 0.0D;
			return;
		}

		long gameTime = level.getGameTime();
		LocalPlayer player = minecraft.player;
		if (config.surfaceImprintsPlayersEnabled) {
			handleBody(level, player, config, gameTime, cap, true);
		}

		if (config.surfaceImprintsMobsEnabled && config.interactiveMobDisturbanceEnabled) {
			handleMobs(level, player, config, gameTime, cap);
		}

		tickWindStreaks(level, player, config, cap);
		// A body unseen for over 80 ticks loses its anchors. When it returns, computeIfAbsent
		// seeds it at its current position instead of drawing a step across the gap.
		TRACKED_BODIES.entrySet().removeIf(entry -> gameTime - entry.getValue().lastSeenTick > 80L);
	}

	static Surface findSurfaceAt(ClientLevel level, double x, double y, double z, ExperimentalConfig config) {
		return findSurfaceAt(level, x, y, z, config, false);
	}

	static Surface findWindStreakSurfaceAt(ClientLevel level, double x, double y, double z) {
		return findSurfaceAt(level, x, y, z, null, true);
	}

	/**
	 * Scans the block column downward, from just above y to about 1.55 below it, and returns the
	 * first block that has a material, a solid shape, a top inside the window and room above.
	 * Example: an entity on sand at 64.0 queries y 64.35, giving startY 64 and endY 62. Block 64
	 * is air and is skipped. Block 63 is sand with renderY 64.0 and sampleY 64.021, which lies
	 * inside 62.9..64.45.
	 */
	private static Surface findSurfaceAt(ClientLevel level, double x, double y, double z, ExperimentalConfig config, boolean windStreakOnly) {
		// The wind-streak path passes a null config, so the config check applies only to the
		// imprint path.
		if ((level == null || config == null) && !windStreakOnly) {
			return null;
		}

		int blockX = Mth.floor(x);
		int blockZ = Mth.floor(z);
		int startY = Mth.floor(y + 0.16D);
		int endY = Math.max(level.getMinY(), Mth.floor(y - 1.55D));
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(blockX, startY, blockZ);

		for (int supportY = startY; supportY >= endY; supportY--) {
			mutable.set(blockX, supportY, blockZ);
			BlockState state = level.getBlockState(mutable);
			SurfaceMaterial material = windStreakOnly ? windStreakMaterialFor(state) : materialFor(state, level, mutable, config);
			// The material test runs first, so only block types that can carry marks reach the
			// shape lookups.
			if (material == null || !isSolidSurface(state, level, mutable)) {
				continue;
			}

			VoxelShape shape = surfaceShape(state, level, mutable);
			// Uses the top of the actual shape, so partial blocks such as snow layers give a lower
			// mark height than a full block.
			double renderY = mutable.getY() + shape.max(Direction.Axis.Y);
			double sampleY = renderY + SURFACE_SAMPLE_OFFSET;
			if (sampleY > y + 0.10D || sampleY < y - 1.45D) {
				continue;
			}

			// When the space above is blocked, the scan carries on downward rather than failing.
			if (canRenderOnTop(level, mutable, x, sampleY, z)) {
				return new Surface(mutable.immutable(), sampleY, renderY, material);
			}
		}

		return null;
	}

	/**
	 * True for any non-air block without fluid. Neither material nor shape is checked here.
	 */
	static boolean isPotentialSurface(BlockState state) {
		return state != null && !state.isAir() && state.getFluidState().isEmpty();
	}

	private static void handleMobs(ClientLevel level, LocalPlayer player, ExperimentalConfig config, long gameTime, int cap) {
		double range = Mth.clamp(config.surfaceImprintRange, 4.0D, 64.0D);
		Vec3 center = player.position();
		// The box is 2*range wide on both horizontal axes and 16 tall, centred on the player.
		// handleBody then applies a spherical distance test.
		AABB bounds = AABB.ofSize(center, range * 2.0D, 16.0D, range * 2.0D);
		List<LivingEntity> entities = level.getEntitiesOfClass(LivingEntity.class, bounds);
		int handled = 0;

		for (LivingEntity living : entities) {
			// All players are skipped here, including the local one, which tick handles
			// separately. Remote players therefore never leave marks.
			if (living == player || living instanceof Player || !living.isAlive() || living.isSpectator() || living.isPassenger()) {
				continue;
			}

			handleBody(level, living, config, gameTime, cap, false);
			handled++;
			// The limit is checked after each handled mob, so at most 48 run per tick. The order
			// of the entity list decides which ones those are.
			if (handled >= MAX_MOBS_PER_TICK || SurfaceImprintRenderer.activeCount() >= cap) {
				return;
			}
		}
	}

	private static void tickWindStreaks(ClientLevel level, LocalPlayer player, ExperimentalConfig config, int cap) {
		if (!config.surfaceImprintWindStreaksEnabled) {
			WIND_STREAKS.clear();
			windStreakAccumulator = 0.0D;
			return;
		}

		if (!isWindStreakWeatherActive(level)) {
			WIND_STREAKS.clear();
			windStreakAccumulator = 0.0D;
			return;
		}

		// Each streak emits its segments for this tick and is removed once its travel is complete.
		WIND_STREAKS.removeIf(streak -> streak.tick(level, config));
		// Drop the oldest streaks when over the limit
		while (WIND_STREAKS.size() > MAX_WIND_STREAKS) {
			WIND_STREAKS.remove(0);
		}

		double density = windStreakDensity(config, level, player.blockPosition());
		if (density <= 0.0D || SurfaceImprintRenderer.activeCount() >= cap) {
			// While spawning is blocked, at most one streak stays banked, so no burst fires when
			// spawning resumes.
			windStreakAccumulator = Math.min(windStreakAccumulator, 1.0D);
			return;
		}

		// Example: density 4 adds 0.2 per tick, about one streak every 5 ticks. maxThisTick is
		// min(6, max(1, ceil(1.4))) = 2.
		windStreakAccumulator = Math.min(16.0D, windStreakAccumulator + density / 20.0D);
		int spawned = 0;
		int maxThisTick = Math.min(6, Math.max(1, (int) Math.ceil(density * 0.35D)));
		while (windStreakAccumulator >= 1.0D && spawned < maxThisTick && WIND_STREAKS.size() < MAX_WIND_STREAKS && SurfaceImprintRenderer.activeCount() < cap) {
			if (!tryStartWindStreak(level, player, config)) {
				// A failed placement charges 0.35 and ends this tick's loop, which limits repeated
				// 24-attempt searches over unsuitable ground.
				windStreakAccumulator = Math.max(0.0D, windStreakAccumulator - 0.35D);
				break;
			}

			spawned++;
			windStreakAccumulator -= 1.0D;
		}
	}

	/**
	 * Uses only the player's biome. Example: base 2, rain 1, thunder 0, rainBoost 0.5 gives 2 * (1
	 * + 1 * 0.5) = 3.
	 */
	private static double windStreakDensity(ExperimentalConfig config, ClientLevel level, BlockPos playerPos) {
		if (!isDesertBiome(biomeId(level, playerPos))) {
			return 0.0D;
		}

		double base = Mth.clamp(config.surfaceImprintWindStreakDensity, 0.0D, 12.0D);
		if (base <= 0.0D) {
			return 0.0D;
		}

		double rain = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
		double thunder = Mth.clamp(level.getThunderLevel(1.0F), 0.0F, 1.0F);
		double weatherBase = Math.max(rain, thunder);
		// Uses the same 0.02 threshold as isWindStreakWeatherActive, so weak weather yields zero
		// density.
		if (weatherBase <= 0.02D) {
			return 0.0D;
		}

		double rainBoost = Mth.clamp(config.surfaceImprintWindStreakRainDensityBoost, 0.0D, 20.0D);
		double thunderBoost = Mth.clamp(config.surfaceImprintWindStreakThunderDensityBoost, 0.0D, 20.0D);
		return base * (weatherBase + rain * rainBoost + thunder * thunderBoost);
	}

	private static boolean isWindStreakWeatherActive(ClientLevel level) {
		if (level == null) {
			return false;
		}

		return level.getRainLevel(1.0F) > 0.02F ||
			level.getThunderLevel(1.0F) > 0.02F;
	}

	private static boolean tryStartWindStreak(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
		double range = Mth.clamp(config.surfaceImprintWindStreakRange, 4.0D, 64.0D);
		double centerX = player.getX();
		double centerZ = player.getZ();
		Vec3 movement = player.getDeltaMovement();
		double horizontalSpeed = movement.horizontalDistance();
		// Moves the search centre ahead of a moving player. Example: range 24 and speed 0.2 give a
		// lead of 24 * 0.064 = 1.536 blocks; the factor reaches its 0.32 maximum at speed 1.0.
		if (horizontalSpeed > 0.05D) {
			double lead = range * Mth.clamp(horizontalSpeed * 0.32D, 0.0D, 0.32D);
			centerX += movement.x / horizontalSpeed * lead;
			centerZ += movement.z / horizontalSpeed * lead;
		}

		for (int attempt = 0; attempt < MAX_WIND_STREAK_SPAWN_ATTEMPTS; attempt++) {
			// Taking the square root of the random radius spreads samples evenly over the disc's
			// area instead of bunching them at the centre.
			double radius = Math.sqrt(RANDOM.nextDouble()) * range;
			double theta = RANDOM.nextDouble() * Math.PI * 2.0D;
			double sampleX = centerX + Math.cos(theta) * radius;
			double sampleZ = centerZ + Math.sin(theta) * radius;
			int x = Mth.floor(sampleX);
			int z = Mth.floor(sampleZ);
			// The heightmap ignores leaves. Columns at the bottom or top edge of the world are
			// rejected.
			int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			if (surfaceY <= level.getMinY() + 1 || surfaceY >= level.getMaxY() - 2) {
				continue;
			}

			BlockPos biomePos = BlockPos.containing(sampleX, surfaceY, sampleZ);
			// Each sample checks its own biome and needs open sky above, so streaks stay on
			// exposed desert ground even at the edge of the biome.
			if (!isDesertBiome(biomeId(level, biomePos)) || !level.canSeeSky(biomePos.above())) {
				continue;
			}

			// The heightmap gives the first free y above the top block. Querying 0.65 above it
			// makes startY equal surfaceY while sampleY, at surfaceY + 0.021, still fits the
			// window.
			Surface surface = findWindStreakSurfaceAt(level, sampleX, surfaceY + 0.65D, sampleZ);
			if (surface == null) {
				continue;
			}

			// Adds a uniform offset of up to ±variation degrees to the configured direction, wraps
			// the sum into 0..360, then converts it to radians.
			double direction = Math.toRadians(wrappedDegrees(Mth.clamp(config.surfaceImprintWindStreakDirection, 0.0D, 360.0D) + randomCentered(Mth.clamp(config.surfaceImprintWindStreakDirectionVariation, 0.0D, 180.0D))));
			double length = varied(Mth.clamp(config.surfaceImprintWindStreakLength, 0.25D, 9.0D), Mth.clamp(config.surfaceImprintWindStreakLengthVariation, 0.0D, 1.0D), 0.25D, 9.0D);
			double width = varied(Mth.clamp(config.surfaceImprintWindStreakWidth, 0.02D, 0.65D), Mth.clamp(config.surfaceImprintWindStreakWidthVariation, 0.0D, 1.0D), 0.02D, 0.65D);
			double speed = varied(Mth.clamp(config.surfaceImprintWindStreakSpeed, 0.05D, 12.0D), Mth.clamp(config.surfaceImprintWindStreakSpeedVariation, 0.0D, 1.0D), 0.05D, 12.0D);
			double opacity = Mth.clamp(config.surfaceImprintWindStreakOpacity, 0.0D, 1.0D);
			// Converts seconds to ticks, rounding up. For example, 2.5 seconds becomes 50 ticks.
			int lifetimeTicks = Math.max(1, Mth.ceil(Mth.clamp(config.surfaceImprintWindStreakLifetimeSeconds, 1.0D, 180.0D) * 20.0D));
			double dirX = Math.cos(direction);
			double dirZ = Math.sin(direction);
			// Starts half a length behind the sampled point, so the streak is centred on the
			// surface that was found.
			double startX = sampleX - dirX * length * 0.5D;
			double startZ = sampleZ - dirZ * length * 0.5D;
			WIND_STREAKS.add(new WindStreak(startX, surface.renderY(), startZ, direction, length, width, speed, opacity, lifetimeTicks));
			return true;
		}

		return false;
	}

	/**
	 * Updates one body's tracked state and may place a landing mark, brush strokes and an
	 * alternating footprint. The previous tick's ground state and vertical speed must be stored on
	 * every path through this method, which each return does.
	 */
	private static void handleBody(ClientLevel level, Entity entity, ExperimentalConfig config, long gameTime, int cap, boolean playerBody) {
		if (entity == null || entity.isSpectator() || entity.isInWater() || entity.isPassenger()) {
			return;
		}

		double range = Mth.clamp(config.surfaceImprintRange, 4.0D, 64.0D);
		// Mobs farther than range from the player in three dimensions are ignored. The player body
		// skips this test.
		if (!playerBody && Minecraft.getInstance().player != null && Minecraft.getInstance().player.distanceToSqr(entity) > range * range) {
			return;
		}

		int id = entity.getId();
		Vec3 movement = entity.getDeltaMovement();
		boolean onGround = entity.onGround();
		// On first sight both anchors are seeded at the current position, so the first tick paints
		// nothing.
		TrackedBody tracked = TRACKED_BODIES.computeIfAbsent(id, ignored -> new TrackedBody(entity.getX(), entity.getZ(), onGround, movement.y));
		tracked.lastSeenTick = gameTime;

		double impactSpeed = -tracked.lastYVelocity;
		// A landing is a change from airborne last tick to grounded now, with enough stored
		// downward speed.
		if (!tracked.wasOnGround && onGround && impactSpeed >= MIN_LANDING_SPEED && SurfaceImprintRenderer.activeCount() < cap && shouldLeaveMark(config)) {
			double widthScale = entityWidthScale(entity);
			double landingSize = Mth.clamp(config.surfaceImprintLandingSizeMultiplier, 0.0D, 4.0D);
			spawnImprint(level, entity.getX(), entity.getY() + 0.35D, entity.getZ(), yawFor(entity, movement), widthScale * landingSize, true, config);
		}

		double speed = horizontalSpeed(movement);
		// While airborne or standing, the brush anchor follows the entity, so no brush line
		// bridges a jump. The step anchor stays put.
		if (!onGround || speed < MIN_STEP_SPEED) {
			tracked.brushAnchorX = entity.getX();
			tracked.brushAnchorZ = entity.getZ();
			tracked.wasOnGround = onGround;
			tracked.lastYVelocity = movement.y;
			return;
		}

		// Brush strokes run on every moving grounded tick, before the step-distance check.
		paintBrushStroke(level, entity, config, tracked, speed, cap);

		double dx = entity.getX() - tracked.anchorX;
		double dz = entity.getZ() - tracked.anchorZ;
		double stepDistance = Mth.clamp(config.surfaceImprintStepDistance, 0.12D, 1.60D);
		// Scales the stride with body width. Width 0.6 gives a factor of 1; width 1.2 gives 2.0,
		// clamped to 1.8.
		stepDistance *= Mth.clamp(entity.getBbWidth() / 0.60D, 0.65D, 1.80D);
		if (dx * dx + dz * dz < stepDistance * stepDistance) {
			tracked.wasOnGround = onGround;
			tracked.lastYVelocity = movement.y;
			return;
		}

		if (SurfaceImprintRenderer.activeCount() < cap && shouldLeaveMark(config)) {
			double dirX = movement.x / speed;
			double dirZ = movement.z / speed;
			double sideX = -dirZ;
			double sideZ = dirX;
			// Toggles only when a footprint is attempted, so left and right alternate across
			// placed steps. For width 0.6, the side offset is 0.132 blocks.
			tracked.leftFoot = !tracked.leftFoot;
			double side = (tracked.leftFoot ? -1.0D : 1.0D) * Mth.clamp(entity.getBbWidth() * 0.22D, 0.055D, 0.32D);
			double spawnX = entity.getX() + sideX * side;
			double spawnZ = entity.getZ() + sideZ * side;
			// Heading angle minus π/2. yawFor and paintBrushStroke use the same convention.
			double yaw = Math.atan2(dirZ, dirX) - Math.PI * 0.5D;
			spawnImprint(level, spawnX, entity.getY() + 0.35D, spawnZ, yaw, entityWidthScale(entity), false, config);
		}

		// The anchor advances even when the cap or a density roll skipped the mark, so skipped
		// steps are not retried.
		tracked.anchorX = entity.getX();
		tracked.anchorZ = entity.getZ();
		tracked.wasOnGround = onGround;
		tracked.lastYVelocity = movement.y;
	}

	private static void spawnImprint(ClientLevel level, double x, double y, double z, double yaw, double sizeMultiplier, boolean landing, ExperimentalConfig config) {
		Surface surface = findSurfaceAt(level, x, y, z, config);
		if (surface == null) {
			return;
		}

		double baseSize = Mth.clamp(config.surfaceImprintSize, 0.06D, 1.20D) * Math.max(0.15D, sizeMultiplier);
		// Example: size 0.3 with multiplier 1 gives a footprint spacing of 0.084. Landings use the
		// smaller factor.
		double spacing = Math.max(0.045D, baseSize * (landing ? 0.20D : 0.28D));
		// Landings skip the nearby check, so they always appear if a surface is found.
		if (!landing && SurfaceImprintRenderer.hasNearby(x, surface.renderY(), z, spacing)) {
			return;
		}

		SurfaceImprintRenderer.addImprint(level, x, surface.renderY(), z, yaw, surface.material(), Math.max(0.15D, sizeMultiplier), landing, config);
	}

	/**
	 * Lays stamps at fixed spacing along the line from the brush anchor toward the entity.
	 * Example: size 0.3 and width 0.6 give a spacing of 0.102. A distance of 0.35 yields 3 stamps,
	 * and the anchor advances 0.306, carrying 0.044 into the next tick.
	 */
	private static void paintBrushStroke(ClientLevel level, Entity entity, ExperimentalConfig config, TrackedBody tracked, double speed, int cap) {
		double dx = entity.getX() - tracked.brushAnchorX;
		double dz = entity.getZ() - tracked.brushAnchorZ;
		double distance = Math.sqrt(dx * dx + dz * dz);
		double widthScale = entityWidthScale(entity);
		double baseSize = Mth.clamp(config.surfaceImprintSize, 0.06D, 1.20D) * widthScale;
		double spacing = Math.max(0.040D, baseSize * 0.34D);
		if (distance < spacing) {
			return;
		}
		// Jumps larger than 3 blocks, such as teleports, move the anchor without drawing a line.
		if (distance > 3.0D) {
			tracked.brushAnchorX = entity.getX();
			tracked.brushAnchorZ = entity.getZ();
			return;
		}

		double dirX = dx / distance;
		double dirZ = dz / distance;
		double yaw = Math.atan2(dirZ, dirX) - Math.PI * 0.5D;
		int count = Math.min(8, (int) Math.floor(distance / spacing));
		double density = Mth.clamp(config.surfaceImprintDensity, 0.0D, 4.0D);
		double sizeMultiplier = widthScale * Mth.clamp(0.86D + speed * 2.40D, 0.86D, 1.35D);

		for (int i = 1; i <= count && SurfaceImprintRenderer.activeCount() < cap; i++) {
			double x = tracked.brushAnchorX + dirX * spacing * i;
			double z = tracked.brushAnchorZ + dirZ * spacing * i;
			// Below density 1, each stamp survives with probability equal to the density.
			if (density < 1.0D && RANDOM.nextDouble() > density) {
				continue;
			}

			spawnBrush(level, x, entity.getY() + 0.35D, z, yaw, sizeMultiplier, config);
			// Above 1.65, an extra stamp is placed to the side with probability (density - 1) / 3;
			// density 4 always adds one.
			if (density > 1.65D && RANDOM.nextDouble() < (density - 1.0D) / 3.0D && SurfaceImprintRenderer.activeCount() < cap) {
				double side = (RANDOM.nextDouble() - 0.5D) * Math.max(0.05D, entity.getBbWidth() * 0.22D);
				spawnBrush(level, x - dirZ * side, entity.getY() + 0.35D, z + dirX * side, yaw, sizeMultiplier * 0.82D, config);
			}
		}

		// The anchor advances by whole spacings, including stamps skipped by density or the cap.
		tracked.brushAnchorX += dirX * spacing * count;
		tracked.brushAnchorZ += dirZ * spacing * count;
	}

	private static void spawnBrush(ClientLevel level, double x, double y, double z, double yaw, double sizeMultiplier, ExperimentalConfig config) {
		Surface surface = findSurfaceAt(level, x, y, z, config);
		if (surface == null) {
			return;
		}

		SurfaceImprintRenderer.addBrushImprint(level, x, surface.renderY(), z, yaw, surface.material(), sizeMultiplier, config);
	}

	/**
	 * 0 never leaves a mark, 1 or more always does, and values in between act as a probability.
	 */
	private static boolean shouldLeaveMark(ExperimentalConfig config) {
		double density = Mth.clamp(config.surfaceImprintDensity, 0.0D, 4.0D);
		if (density <= 0.0D) {
			return false;
		}
		if (density >= 1.0D) {
			return true;
		}
		return RANDOM.nextDouble() < density;
	}

	private static double entityWidthScale(Entity entity) {
		// Body width relative to 0.6, clamped to 0.62..1.85.
		return Mth.clamp(entity.getBbWidth() / 0.60D, 0.62D, 1.85D);
	}

	/**
	 * Uses the direction of motion when moving. Otherwise it turns the body's yaw rotation into
	 * the direction (-sin, cos) and applies the same angle convention.
	 */
	private static double yawFor(Entity entity, Vec3 movement) {
		double speed = horizontalSpeed(movement);
		if (speed > 0.001D) {
			return Math.atan2(movement.z / speed, movement.x / speed) - Math.PI * 0.5D;
		}

		double yaw = Math.toRadians(entity.getYRot());
		double dirX = -Math.sin(yaw);
		double dirZ = Math.cos(yaw);
		return Math.atan2(dirZ, dirX) - Math.PI * 0.5D;
	}

	/**
	 * Tests run in priority order, and the first enabled match wins. The wet-ground blocks are
	 * exactly the dirt and grass blocks, so that branch only matters when the dirt or grass toggle
	 * is off. Custom block ids fall back to closestMaterial.
	 */
	private static SurfaceMaterial materialFor(BlockState state, ClientLevel level, BlockPos pos, ExperimentalConfig config) {
		if (config.surfaceImprintsSnowEnabled && (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK))) {
			return SurfaceMaterial.SNOW;
		}
		// Checked before the sand tag, so red sand is not folded into SAND.
		if (config.surfaceImprintsSandEnabled && state.is(Blocks.RED_SAND)) {
			return SurfaceMaterial.RED_SAND;
		}
		if (config.surfaceImprintsSandEnabled && (state.is(Blocks.SAND) || state.is(BlockTags.SAND))) {
			return SurfaceMaterial.SAND;
		}
		if (config.surfaceImprintsMudEnabled && (state.is(Blocks.MUD) || state.is(Blocks.MUDDY_MANGROVE_ROOTS))) {
			return SurfaceMaterial.MUD;
		}
		if (config.surfaceImprintsDirtEnabled && (state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.PODZOL) || state.is(Blocks.ROOTED_DIRT))) {
			return SurfaceMaterial.DIRT;
		}
		if (config.surfaceImprintsGrassEnabled && state.is(Blocks.GRASS_BLOCK)) {
			return SurfaceMaterial.GRASS;
		}
		if (config.surfaceImprintsWetGroundEnabled && isRainExposedWetGround(state, level, pos)) {
			return state.is(Blocks.GRASS_BLOCK) ? SurfaceMaterial.GRASS : SurfaceMaterial.DIRT;
		}
		if (isCustomSurface(state, config)) {
			return closestMaterial(state);
		}
		return null;
	}

	/**
	 * Streaks only need sand or red sand, regardless of the per-material imprint toggles.
	 */
	private static SurfaceMaterial windStreakMaterialFor(BlockState state) {
		if (state.is(Blocks.RED_SAND)) {
			return SurfaceMaterial.RED_SAND;
		}
		if (state.is(Blocks.SAND) || state.is(BlockTags.SAND)) {
			return SurfaceMaterial.SAND;
		}
		return null;
	}

	private static boolean isRainExposedWetGround(BlockState state, ClientLevel level, BlockPos pos) {
		return level != null && pos != null && isWetGroundSurface(state) && level.isRainingAt(pos.above());
	}

	private static boolean isWetGroundSurface(BlockState state) {
		return state.is(Blocks.GRASS_BLOCK) ||
			state.is(Blocks.DIRT) ||
			state.is(Blocks.COARSE_DIRT) ||
			state.is(Blocks.PODZOL) ||
			state.is(Blocks.ROOTED_DIRT);
	}

	private static boolean isCustomSurface(BlockState state, ExperimentalConfig config) {
		if (state == null || config == null || config.surfaceImprintCustomBlocks == null || config.surfaceImprintCustomBlocks.isEmpty()) {
			return false;
		}

		Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		// Compares full registry ids in namespace:path form against the configured list.
		return id != null && config.surfaceImprintCustomBlocks.contains(id.toString());
	}

	/**
	 * Blocks that match no known group default to DIRT.
	 */
	private static SurfaceMaterial closestMaterial(BlockState state) {
		if (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK)) {
			return SurfaceMaterial.SNOW;
		}
		if (state.is(Blocks.RED_SAND)) {
			return SurfaceMaterial.RED_SAND;
		}
		if (state.is(Blocks.SAND) || state.is(BlockTags.SAND)) {
			return SurfaceMaterial.SAND;
		}
		if (state.is(Blocks.MUD) || state.is(Blocks.MUDDY_MANGROVE_ROOTS)) {
			return SurfaceMaterial.MUD;
		}
		if (state.is(Blocks.GRASS_BLOCK)) {
			return SurfaceMaterial.GRASS;
		}
		return SurfaceMaterial.DIRT;
	}

	private static boolean isSolidSurface(BlockState state, ClientLevel level, BlockPos pos) {
		if (state.isAir() || !state.getFluidState().isEmpty()) {
			return false;
		}

		VoxelShape shape = surfaceShape(state, level, pos);
		// The height test excludes near-flat shapes that would put marks at the block's floor.
		return !shape.isEmpty() && shape.max(Direction.Axis.Y) > 0.01D;
	}

	private static VoxelShape surfaceShape(BlockState state, ClientLevel level, BlockPos pos) {
		// Snow layers have no collision at their lowest height, so use the outline shape
		if (state != null && state.is(Blocks.SNOW)) {
			VoxelShape shape = state.getShape(level, pos);
			if (!shape.isEmpty()) {
				return shape;
			}
		}

		// Other blocks use their collision shape, so blocks without collision never count as
		// surfaces.
		return state.getCollisionShape(level, pos);
	}

	private static boolean canRenderOnTop(ClientLevel level, BlockPos surfacePos, double x, double y, double z) {
		// The space checked lies just above the sample point. If it is still inside the surface
		// block, as with a partial block, the mark can sit on that block.
		BlockPos spacePos = BlockPos.containing(x, y + 0.025D, z);
		if (spacePos.equals(surfacePos)) {
			return true;
		}

		BlockState state = level.getBlockState(spacePos);
		if (!state.getFluidState().isEmpty()) {
			return false;
		}
		// Air, leaves and replaceable blocks such as plants do not hide a mark. Other blocks hide
		// it unless their collision top is at most 0.05.
		if (state.isAir() || state.is(BlockTags.LEAVES) || state.canBeReplaced()) {
			return true;
		}

		VoxelShape shape = state.getCollisionShape(level, spacePos);
		return shape.isEmpty() || shape.max(Direction.Axis.Y) <= 0.05D;
	}

	private static double horizontalSpeed(Vec3 movement) {
		return Math.sqrt(movement.x * movement.x + movement.z * movement.z);
	}

	private static double randomCentered(double scale) {
		// Uniform in [-scale, scale).
		return (RANDOM.nextDouble() * 2.0D - 1.0D) * scale;
	}

	/**
	 * Example: value 2 and variation 0.5 give a multiplier in [0.5, 1.5), so the result lies
	 * between 1 and 3 before the min/max clamp.
	 */
	private static double varied(double value, double variation, double min, double max) {
		double multiplier = 1.0D + randomCentered(variation);
		return Mth.clamp(value * multiplier, min, max);
	}

	private static double wrappedDegrees(double degrees) {
		// Java's remainder keeps the sign, so negative inputs are shifted up. For example, -30
		// becomes 330 and 370 becomes 10.
		double wrapped = degrees % 360.0D;
		return wrapped < 0.0D ? wrapped + 360.0D : wrapped;
	}

	private static String biomeId(ClientLevel level, BlockPos pos) {
		// A biome with no registry key is treated as plains, so it never counts as desert.
		return level.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("minecraft:plains");
	}

	private static boolean isDesertBiome(String biomeId) {
		// A plain substring match on the full id, so any namespace and any variant name containing
		// either word qualifies.
		return biomeId.contains("desert") || biomeId.contains("badlands");
	}

	/**
	 * Also clears the renderer's marks. Setting lastLevelIdentity to 0 makes the next level seen
	 * count as a change.
	 */
	private static void reset() {
		TRACKED_BODIES.clear();
		WIND_STREAKS.clear();
		windStreakAccumulator = 0.0D;
		lastLevelIdentity = 0;
		SurfaceImprintRenderer.reset();
	}

	/**
	 * Each material carries its own fixed integer code, independent of declaration order.
	 */
	enum SurfaceMaterial {
		SNOW(0),
		SAND(1),
		RED_SAND(2),
		MUD(3),
		DIRT(4),
		GRASS(5);

		private final int code;

		SurfaceMaterial(int code) {
			this.code = code;
		}

		int code() {
			return code;
		}
	}

	/**
	 * y is the lifted sample height; renderY is the block top where marks are drawn.
	 */
	record Surface(BlockPos pos, double y, double renderY, SurfaceMaterial material) {
	}

	/**
	 * A streak that grows along a fixed direction at a fixed height and leaves segments in the
	 * renderer as it advances.
	 */
	private static final class WindStreak {
		private final double startX;
		private final double startY;
		private final double startZ;
		private final double directionRadians;
		private final double directionX;
		private final double directionZ;
		private final double length;
		private final double width;
		private final int durationTicks;
		private final double opacity;
		private final int lifetimeTicks;
		private int ageTicks;
		private double progress;

		private WindStreak(double startX, double startY, double startZ, double directionRadians, double length, double width, double speed, double opacity, int lifetimeTicks) {
			this.startX = startX;
			this.startY = startY;
			this.startZ = startZ;
			this.directionRadians = directionRadians;
			this.directionX = Math.cos(directionRadians);
			this.directionZ = Math.sin(directionRadians);
			this.length = Math.max(0.01D, length);
			this.width = Math.max(0.01D, width);
			double speedPerSecond = Math.max(0.05D, speed);
			// Travel time in ticks. For example, length 3 at 2 blocks per second gives 30 ticks,
			// with a minimum of 2.
			this.durationTicks = Math.max(2, Mth.ceil(this.length / speedPerSecond * 20.0D));
			this.opacity = Mth.clamp(opacity, 0.0D, 1.0D);
			this.lifetimeTicks = Math.max(1, lifetimeTicks);
		}

		/**
		 * Returns true when the streak is finished; zero opacity finishes it at once.
		 */
		private boolean tick(ClientLevel level, ExperimentalConfig config) {
			if (opacity <= 0.0D) {
				return true;
			}

			double previous = progress;
			ageTicks++;
			double travel = Mth.clamp((double) ageTicks / durationTicks, 0.0D, 1.0D);
			// Fast at first, then slowing. At half the duration, progress is already about 0.97 of
			// the length.
			progress = length * easeOutQuint(travel);
			double spacing = Math.max(0.045D, width * 0.56D);
			// Enough segments that gaps along this tick's advance stay at or below spacing, capped
			// at 12. At least one is always emitted.
			int steps = Math.max(1, Math.min(12, (int) Math.ceil((progress - previous) / spacing)));
			double segmentHalfLength = Math.max(width * 1.35D, spacing * 0.72D);
			double segmentHalfWidth = Math.max(0.012D, width * 0.5D);

			for (int i = 1; i <= steps; i++) {
				// i starts at 1, so the previous tick's end point is not drawn twice.
				double t = previous + (progress - previous) * ((double) i / steps);
				double x = startX + directionX * t;
				double z = startZ + directionZ * t;
				// Each segment receives lifetimeTicks, which is separate from the streak's own
				// travel duration.
				SurfaceImprintRenderer.addWindStreakSegment(level, x, startY, z, directionRadians, segmentHalfLength, segmentHalfWidth, opacity, lifetimeTicks, config);
			}

			return ageTicks >= durationTicks;
		}

		private static double easeOutQuint(double value) {
			double inverse = 1.0D - Mth.clamp(value, 0.0D, 1.0D);
			return 1.0D - inverse * inverse * inverse * inverse * inverse;
		}
	}

	/**
	 * Mutable per-entity state shared across ticks by handleBody and paintBrushStroke.
	 */
	static final class TrackedBody {
		/**
		 * Position of the last footprint, used for stride distance. The brush anchor is tracked
		 * separately.
		 */
		private double anchorX;
		private double anchorZ;
		private double brushAnchorX;
		private double brushAnchorZ;
		private boolean wasOnGround;
		/**
		 * Selects which side the next footprint is offset to.
		 */
		private boolean leftFoot;
		private double lastYVelocity;
		private long lastSeenTick;

		private TrackedBody(double anchorX, double anchorZ, boolean wasOnGround, double lastYVelocity) {
			this.anchorX = anchorX;
			this.anchorZ = anchorZ;
			this.brushAnchorX = anchorX;
			this.brushAnchorZ = anchorZ;
			this.wasOnGround = wasOnGround;
			this.lastYVelocity = lastYVelocity;
		}
	}
}

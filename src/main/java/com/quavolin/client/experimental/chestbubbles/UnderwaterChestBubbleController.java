package com.quavolin.client.experimental.chestbubbles;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * Spawns client-only air particles from known underwater chest instances at the top of their opening.
 *
 * <p>The effect is driven by the chest's lid openness value, as Minecraft already renders it. The controller keeps
 * the last sampled lid state per chest so bubbles can be deflected off the animated lid and the two read as one
 * effect.</p>
 */
public final class UnderwaterChestBubbleController {
	private static final double MIN_LID_MOTION = 0.0025D;
	private static final double LID_HINGE_Y = 0.625D;
	private static final double LID_HINGE_FORWARD_OFFSET = -0.4375D;
	private static final double LID_DEPTH = 0.875D;
	private static final double LID_COLLISION_CLEARANCE = 0.012D;
	private static final double SINGLE_OPENING_HALF_WIDTH = 0.38D;
	private static final double DOUBLE_OPENING_HALF_WIDTH = 0.82D;
	private static final int MAX_TRACKED_CHESTS = 512;
	private static final int STALE_TICKS = 100;
	private static final RandomSource RANDOM = RandomSource.create();
	/**
	 * Keyed by BlockPos.asLong. Only the left half of a double chest is ever stored, because tick
	 * returns early for the right half.
	 */
	private static final Map<Long, ChestBubbleState> STATES = new HashMap<>();

	/**
	 * Identity hash of the level these states were recorded in. Lid collisions are ignored for any
	 * other level.
	 */
	private static int levelIdentity;
	/**
	 * Long.MIN_VALUE means no cleanup has run yet, so the next cleanup call always sweeps.
	 */
	private static long lastCleanupTick = Long.MIN_VALUE;

	private UnderwaterChestBubbleController() {
	}

	/**
	 * Samples a chest block after Minecraft has updated its client block entity for this tick.
	 *
	 * <p>Keeping per-chest motion state lets a moving lid emit a burst scaled by how far it moved, while an open chest
	 * keeps emitting ambient bubbles at the configured density.</p>
	 */
	public static void tick(ClientLevel level, BlockPos pos, BlockState state, float openness, boolean enderChest) {
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (level == null || pos == null || state == null || config == null || !config.enabled
				|| !config.underwaterChestBubblesEnabled) {
			// Disabling drops every state, so re-enabling starts from fresh baselines instead of
			// emitting a burst from an old openness.
			STATES.clear();
			return;
		}
		if (enderChest && !config.underwaterChestBubblesEnderChests) {
			STATES.remove(pos.asLong());
			return;
		}

		// A different level object invalidates every stored position, since keys are only block
		// coordinates.
		int currentLevelIdentity = System.identityHashCode(level);
		if (levelIdentity != currentLevelIdentity) {
			levelIdentity = currentLevelIdentity;
			lastCleanupTick = Long.MIN_VALUE;
			STATES.clear();
		}

		ChestType chestType = state.hasProperty(ChestBlock.TYPE) ? state.getValue(ChestBlock.TYPE) : ChestType.SINGLE;
		if (chestType == ChestType.RIGHT) {
			// Double chests have one block entity; the left segment owns the full animated lid mesh.
			return;
		}
		// Both the chest block and the block above must hold water. Otherwise the chest stops
		// being tracked.
		if (!isSubmerged(level, pos)) {
			STATES.remove(pos.asLong());
			return;
		}

		Direction facing = state.hasProperty(HorizontalDirectionalBlock.FACING)
				? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
		double centerX = pos.getX() + 0.5D;
		double centerZ = pos.getZ() + 0.5D;
		boolean doubleChest = chestType != ChestType.SINGLE;
		if (doubleChest) {
			// The vanilla lid mesh rotates around the center of the double-size model, not around one half.
			BlockPos connectedPos = ChestBlock.getConnectedBlockPos(pos, state);
			// Example: halves at x=10 and x=11 give centerX = (10.5 + 11.5) / 2 = 11.0, the seam
			// between them.
			centerX = (centerX + connectedPos.getX() + 0.5D) * 0.5D;
			centerZ = (centerZ + connectedPos.getZ() + 0.5D) * 0.5D;
		}

		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null) {
			return;
		}
		// Range is clamped to 8..96 blocks, so a configured 200 behaves as 96.
		double range = Mth.clamp(config.underwaterChestBubbleRange, 8.0D, 96.0D);
		double dx = minecraft.player.getX() - centerX;
		double dy = minecraft.player.getY() - (pos.getY() + 0.65D);
		double dz = minecraft.player.getZ() - centerZ;
		// Squared distances avoid a square root. Leaving range drops the state, so coming back
		// re-baselines the lid instead of bursting.
		if (dx * dx + dy * dy + dz * dz > range * range) {
			STATES.remove(pos.asLong());
			return;
		}

		long gameTime = level.getGameTime();
		// Throttled inside cleanup to one sweep every 20 game ticks.
		cleanup(gameTime);

		long key = pos.asLong();
		float safeOpenness = Mth.clamp(openness, 0.0F, 1.0F);
		ChestBubbleState tracked = STATES.get(key);
		if (tracked == null) {
			// Caps memory at 512 chests by evicting the least recently seen one before inserting.
			if (STATES.size() >= MAX_TRACKED_CHESTS) {
				removeOldest();
			}
			// The first snapshot of an already-open chest is a baseline, not a movement event.
			tracked = new ChestBubbleState(safeOpenness, gameTime);
			STATES.put(key, tracked);
		}

		float lidDelta = safeOpenness - tracked.lastOpenness;
		float lidMotion = Math.abs(lidDelta);
		// Store the current lid inputs so particles can query the animated lid plane.
		tracked.centerX = centerX;
		tracked.centerZ = centerZ;
		tracked.baseY = pos.getY();
		tracked.facing = facing;
		tracked.doubleChest = doubleChest;
		tracked.openness = safeOpenness;
		tracked.lidDelta = lidDelta;
		tracked.lastSeenTick = gameTime;
		tracked.lastOpenness = safeOpenness;

		double ambientDensity = Mth.clamp(config.underwaterChestBubbleDensity, 0.0D, 400.0D);
		if (safeOpenness > 0.03F && ambientDensity > 0.0D) {
			// Density is per second; this runs once per tick at 20 ticks per second.
			tracked.ambientAccumulator += ambientDensity * safeOpenness / 20.0D;
			int count = Math.min(32, (int)tracked.ambientAccumulator);
			tracked.ambientAccumulator -= count;
			// Passing only closing lid velocity to collision filtering
			float ambientLidDelta = lidDelta < -MIN_LID_MOTION ? lidDelta : 0.0F;
			spawn(level, pos, centerX, centerZ, facing, doubleChest, enderChest, safeOpenness, ambientLidDelta, count, config);
		} else {
			// Do not let dense mode build an invisible burst while the chest remains closed.
			tracked.ambientAccumulator = 0.0D;
		}

		double burstDensity = Mth.clamp(config.underwaterChestBubbleBurstDensity, 0.0D, 240.0D);
		if (lidMotion > MIN_LID_MOTION && burstDensity > 0.0D) {
			// The burst scales with how far the lid moved this tick.
			tracked.burstAccumulator += burstDensity * lidMotion;
			int count = Math.min(64, (int)tracked.burstAccumulator);
			tracked.burstAccumulator -= count;
			spawn(level, pos, centerX, centerZ, facing, doubleChest, enderChest, safeOpenness, lidDelta, count, config);
		}
	}

	private static boolean isSubmerged(ClientLevel level, BlockPos pos) {
		return level.getFluidState(pos).is(FluidTags.WATER) && level.getFluidState(pos.above()).is(FluidTags.WATER);
	}

	private static void spawn(ClientLevel level, BlockPos pos, double centerX, double centerZ, Direction facing,
							  boolean doubleChest, boolean enderChest, float openness, float lidDelta, int count,
							  ExperimentalConfig config) {
		if (count <= 0) {
			return;
		}
		double riseSpeed = Mth.clamp(config.underwaterChestBubbleRiseSpeed, 0.01D, 2.0D);
		double drift = Mth.clamp(config.underwaterChestBubbleDrift, 0.0D, 0.75D);
		double spread = Mth.clamp(config.underwaterChestBubbleSpread, 0.0D, 0.75D);
		double forwardX = facing.getStepX();
		double forwardZ = facing.getStepZ();
		// Right is forward rotated a quarter turn. Facing north (0, -1) gives right (1, 0), east.
		double rightX = -forwardZ;
		double rightZ = forwardX;
		// Both halves of a double chest share one spread, widened 1.75 times.
		double widthScale = doubleChest ? 1.75D : 1.0D;
		double lidMotion = Math.abs(lidDelta);
		boolean closing = lidDelta < -MIN_LID_MOTION;

		for (int i = 0; i < count; i++) {
			double lateralRange;
			if (closing) {
				// While closing, keep bubbles within the chest opening under the lid.
				double maximumOpeningRange = doubleChest ? DOUBLE_OPENING_HALF_WIDTH : SINGLE_OPENING_HALF_WIDTH;
				lateralRange = Math.min(spread * widthScale, maximumOpeningRange);
			} else {
				lateralRange = spread * widthScale;
			}
			double lateralOffset = randomCentered(lateralRange);
			double depthOffset = randomCentered(spread * 0.28D);
			double x = centerX + rightX * lateralOffset + forwardX * depthOffset;
			// Spawn height runs from 0.61 to 0.87 above the chest base, rising with openness.
			double y = pos.getY() + 0.61D + openness * 0.18D + RANDOM.nextDouble() * 0.08D;
			double z = centerZ + rightZ * lateralOffset + forwardZ * depthOffset;

			double sideVelocity = randomCentered(drift);
			double forwardVelocity = randomCentered(drift * 0.35D);
			double velocityX = rightX * sideVelocity + forwardX * forwardVelocity;
			// Rise is 0.75 to 1.25 times the configured speed, plus 0.08 per unit of lid motion
			// this tick.
			double baseRise = riseSpeed * (0.75D + RANDOM.nextDouble() * 0.5D) + lidMotion * 0.08D;
			double velocityY = baseRise;
			double velocityZ = rightZ * sideVelocity + forwardZ * forwardVelocity;
			level.addParticle(enderChest ? BloomMod.UNDERWATER_ENDER_CHEST_BUBBLE_PARTICLE : BloomMod.UNDERWATER_CHEST_BUBBLE_PARTICLE, x, y, z, velocityX, velocityY, velocityZ);
		}
	}

	/**
	 * Searches the small neighborhood around one particle tick for an animated lid surface it crossed.
	 *
	 * <p>Only the earliest collision along the particle's motion is applied. Missing or stale chest state simply
	 * returns {@code null}.</p>
	 */
	static LidCollision collideWithAnimatedLid(ClientLevel level, double x, double y, double z, double velocityX,
											   double velocityY, double velocityZ, RandomSource random) {
		// States belong to the level that last ran tick. Particles in any other level never
		// collide.
		if (level == null || random == null || levelIdentity != System.identityHashCode(level) || STATES.isEmpty()) {
			return null;
		}
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null || !config.enabled || !config.underwaterChestBubblesEnabled) {
			return null;
		}
		int blockX = Mth.floor(x);
		int blockY = Mth.floor(y);
		int blockZ = Mth.floor(z);
		long gameTime = level.getGameTime();
		LidCollision nearest = null;
		// Two levels below catches bubbles above an open lid, while lateral range stays local to the particle.
		for (int yOffset = -2; yOffset <= 0; yOffset++) {
			for (int xOffset = -1; xOffset <= 1; xOffset++) {
				for (int zOffset = -1; zOffset <= 1; zOffset++) {
					ChestBubbleState chest = STATES.get(BlockPos.asLong(blockX + xOffset, blockY + yOffset, blockZ + zOffset));
					// A chest not sampled in the last 2 ticks is treated as absent, so lids do not
					// linger after tracking stops.
					if (chest == null || gameTime - chest.lastSeenTick > 2L || chest.facing == null) {
						continue;
					}
					LidCollision collision = collideWithLid(chest, x, y, z, velocityX, velocityY, velocityZ, config, random);
					if (collision != null && (nearest == null || collision.time() < nearest.time())) {
						nearest = collision;
					}
				}
			}
		}
		return nearest;
	}

	/** Continuous point-in-motion collision against the chest lid plane, with an outward push along the lid. */
	private static LidCollision collideWithLid(ChestBubbleState chest, double x, double y, double z, double velocityX,
											   double velocityY, double velocityZ, ExperimentalConfig config, RandomSource random) {
		double forwardX = chest.facing.getStepX();
		double forwardZ = chest.facing.getStepZ();
		double rightX = -forwardZ;
		double rightZ = forwardX;
		double endX = x + velocityX;
		double endY = y + velocityY;
		double endZ = z + velocityZ;
		double startForward = (x - chest.centerX) * forwardX + (z - chest.centerZ) * forwardZ;
		double endForward = (endX - chest.centerX) * forwardX + (endZ - chest.centerZ) * forwardZ;
		double startRelativeY = y - chest.baseY;
		double endRelativeY = endY - chest.baseY;
		// Cubic ease-out of openness. Example: 0.5 becomes 1 - 0.5^3 = 0.875, about 78.75 degrees.
		double renderedOpenness = 1.0D - Math.pow(1.0D - Mth.clamp(chest.openness, 0.0F, 1.0F), 3.0D);
		// The lid is rotated 0.5 * PI radians at full openness.
		double lidAngle = renderedOpenness * Math.PI * 0.5D;
		double sinAngle = Math.sin(lidAngle);
		double cosAngle = Math.cos(lidAngle);
		// Signed distance along the lid normal. Positive is above or outside the lid, negative is
		// underneath it.
		double startDistance = lidPlaneDistance(startForward, startRelativeY, sinAngle, cosAngle);
		double endDistance = lidPlaneDistance(endForward, endRelativeY, sinAngle, cosAngle);
		double collisionTime;
		double sweptDistance = 0.0D;
		// Clearance gives the lid a thickness of 0.012 on each side.
		if (startDistance > LID_COLLISION_CLEARANCE) {
			// A bubble already past the lid plane only collides if the closing lid swept over it this tick.
			if (chest.lidDelta >= -MIN_LID_MOTION) {
				return null;
			}
			// Check the bubble against the lid angle from before this tick.
			double previousOpenness = Mth.clamp(chest.openness - chest.lidDelta, 0.0F, 1.0F);
			double previousRenderedOpenness = 1.0D - Math.pow(1.0D - previousOpenness, 3.0D);
			double previousAngle = previousRenderedOpenness * Math.PI * 0.5D;
			double previousDistance = lidPlaneDistance(startForward, startRelativeY, Math.sin(previousAngle), Math.cos(previousAngle));
			// Only a bubble that was on the underside before this tick was swept over by the
			// closing lid.
			if (previousDistance > LID_COLLISION_CLEARANCE) {
				return null;
			}
			collisionTime = 0.0D;
			sweptDistance = startDistance;
		} else {
			double distanceDelta = endDistance - startDistance;
			// No hit if the bubble stays below the lid's underside, or is not moving toward the
			// lid.
			if (endDistance < -LID_COLLISION_CLEARANCE || distanceDelta <= 1.0E-8D) {
				return null;
			}
			// Fraction of this tick's motion at which the underside is reached. Example: start
			// -0.05, end 0.01 gives (-0.012 + 0.05) / 0.06 ≈ 0.63.
			collisionTime = Mth.clamp((-LID_COLLISION_CLEARANCE - startDistance) / distanceDelta, 0.0D, 1.0D);
		}
		double hitX = Mth.lerp(collisionTime, x, endX);
		double hitY = Mth.lerp(collisionTime, y, endY);
		double hitZ = Mth.lerp(collisionTime, z, endZ);
		double hitForward = (hitX - chest.centerX) * forwardX + (hitZ - chest.centerZ) * forwardZ;
		double hitLateral = (hitX - chest.centerX) * rightX + (hitZ - chest.centerZ) * rightZ;
		double hitRelativeY = hitY - chest.baseY;
		// Position along the lid measured from the hinge.
		double lidPosition = (hitForward - LID_HINGE_FORWARD_OFFSET) * cosAngle
				+ (hitRelativeY - LID_HINGE_Y) * sinAngle;
		double halfWidth = chest.doubleChest ? DOUBLE_OPENING_HALF_WIDTH : SINGLE_OPENING_HALF_WIDTH;
		// Accepts the 0.875-deep lid with 0.04 margin at each end (0.875 + 0.04 = 0.915), and 0.05
		// beyond the opening half-width.
		if (lidPosition < -0.04D || lidPosition > 0.915D || Math.abs(hitLateral) > halfWidth + 0.05D) {
			return null;
		}
		double normalX = -sinAngle * forwardX;
		double normalY = cosAngle;
		double normalZ = -sinAngle * forwardZ;
		// Only motion into the lid is removed. Motion away from it is kept.
		double normalVelocity = velocityX * normalX + velocityY * normalY + velocityZ * normalZ;
		double resolvedVelocityX = velocityX - normalX * Math.max(0.0D, normalVelocity);
		double resolvedVelocityY = velocityY - normalY * Math.max(0.0D, normalVelocity);
		double resolvedVelocityZ = velocityZ - normalZ * Math.max(0.0D, normalVelocity);
		double tangentX = cosAngle * forwardX;
		double tangentY = sinAngle;
		double tangentZ = cosAngle * forwardZ;
		double forwardSetting = Mth.clamp(config.underwaterChestBubbleForwardSpeed, 0.0D, 4.0D);
		double drift = Mth.clamp(config.underwaterChestBubbleDrift, 0.0D, 0.75D);
		// 0.25 for a still lid, reaching 1.0 once the lid moves 0.09375 or more per tick.
		double motionScale = Mth.clamp(0.25D + Math.abs(chest.lidDelta) * 8.0D, 0.25D, 1.0D);
		double outwardPush = forwardSetting * 0.20D * motionScale * (0.75D + random.nextDouble() * 0.25D);
		double sidePush = randomCentered(drift * 0.20D);
		resolvedVelocityX += tangentX * outwardPush + rightX * sidePush;
		resolvedVelocityY += tangentY * outwardPush;
		resolvedVelocityZ += tangentZ * outwardPush + rightZ * sidePush;
		// Placed 0.014 under the lid, beyond the 0.012 clearance, so the next tick starts on the
		// underside.
		double resolvedX = hitX - normalX * (sweptDistance + 0.014D);
		double resolvedY = hitY - normalY * (sweptDistance + 0.014D);
		double resolvedZ = hitZ - normalZ * (sweptDistance + 0.014D);
		return new LidCollision(collisionTime, resolvedX, resolvedY, resolvedZ, resolvedVelocityX, resolvedVelocityY, resolvedVelocityZ);
	}

	private static double lidPlaneDistance(double forward, double relativeY, double sinAngle, double cosAngle) {
		return -(forward - LID_HINGE_FORWARD_OFFSET) * sinAngle + (relativeY - LID_HINGE_Y) * cosAngle;
	}

	private static double randomCentered(double amount) {
		return (RANDOM.nextDouble() * 2.0D - 1.0D) * amount;
	}

	private static void cleanup(long gameTime) {
		// Sweeps at most once every 20 ticks.
		if (lastCleanupTick != Long.MIN_VALUE && gameTime - lastCleanupTick < 20L) {
			return;
		}
		lastCleanupTick = gameTime;
		Iterator<Map.Entry<Long, ChestBubbleState>> iterator = STATES.entrySet().iterator();
		while (iterator.hasNext()) {
			// Drops chests not sampled for over 100 ticks.
			if (gameTime - iterator.next().getValue().lastSeenTick > STALE_TICKS) {
				iterator.remove();
			}
		}
	}

	/**
	 * Called only when the map is full, so it always finds an entry. Ties keep the first one
	 * iterated.
	 */
	private static void removeOldest() {
		long oldestKey = 0L;
		long oldestTick = Long.MAX_VALUE;
		for (Map.Entry<Long, ChestBubbleState> entry : STATES.entrySet()) {
			if (entry.getValue().lastSeenTick < oldestTick) {
				oldestTick = entry.getValue().lastSeenTick;
				oldestKey = entry.getKey();
			}
		}
		STATES.remove(oldestKey);
	}

	/**
	 * After each tick, openness equals lastOpenness, and lidDelta is the change from the previous
	 * sample.
	 */
	private static final class ChestBubbleState {
		private float lastOpenness;
		private float openness;
		private float lidDelta;
		private double centerX;
		private double centerZ;
		private int baseY;
		private Direction facing;
		private boolean doubleChest;
		private long lastSeenTick;
		private double ambientAccumulator;
		private double burstAccumulator;

		private ChestBubbleState(float lastOpenness, long lastSeenTick) {
			this.lastOpenness = lastOpenness;
			this.lastSeenTick = lastSeenTick;
		}
	}

	/**
	 * Time is the fraction, 0..1, of this tick's motion at which the lid was hit.
	 */
	record LidCollision(double time, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
	}
}

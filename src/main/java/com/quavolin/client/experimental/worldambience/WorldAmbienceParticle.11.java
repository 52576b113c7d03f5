package com.quavolin.client.experimental.worldambience;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.leaflitter.LeafLitterParticle;
import com.quavolin.client.experimental.render.ExperimentalCanopyShadeTint;
import com.quavolin.client.experimental.wind.WindParticleSquishEncoding;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public final class WorldAmbienceParticle {
	/// Number of falling leaf particles currently alive.
	private static int activeFallingLeafCount;
	/// Falling leaves currently alive, rendered by the late leaf pass.
	private static final List<ImportedParticle> ACTIVE_LATE_LEAVES = new ArrayList<>();
	/// Set while the late leaf pass renders; leaf extraction is skipped otherwise.
	private static boolean renderingLeavesLate;

	/// Source kind of a falling leaf, with its default chance for the world falling style.
	private enum FallingLeafSource {
		GENERIC("generic", 1.0D),
		CHERRY("cherry", 0.0D),
		CHORUS("chorus", 0.0D),
		PALE_OAK("pale_oak", 1.0D),
		TINTED("tinted", 1.0D);

		private final String key;
		private final double defaultWorldStyleChance;

		FallingLeafSource(String key, double defaultWorldStyleChance) {
			this.key = key;
			this.defaultWorldStyleChance = defaultWorldStyleChance;
		}
	}

	private static final class FallingLeafParticle extends ImportedParticle {
		private static final double SETTLED_STOP_SPEED = 0.0008D;
		private static final double WORLD_FALLING_CIRCLE_RATE = 0.07D;
		private static final float WORLD_FALLING_TOP_BILLBOARD_STRENGTH = 0.18F;
		/// Horizontal spawn velocity above which a leaf uses the storm swirl style.
		private static final float STORM_SWIRL_MARKER_THRESHOLD = 4.0F;
		/// Horizontal spawn velocity above which a storm leaf uses the loose style.
		private static final float STORM_LOOSE_MARKER_THRESHOLD = 12.0F;
		/// Fade duration after hitting a side surface.
		private static final int SIDE_COLLISION_FADE_TICKS = 14;

		private final RandomSource leafRandom;
		private final float baseSize;
		private final float phase;
		private final float worldSwayPhase;
		/// Per-leaf direction for the world orbit.
		private final float worldOrbitDirection;
		private final float worldTiltPhase;
		private final float worldEdgePhase;
		private final float worldEdgeDirection;
		private final float directionX;
		private final float directionZ;
		private final float sideX;
		private final float sideZ;
		private final int groundRestTicks;
		private final int groundFadeTicks;
		private final int waterRestTicks;
		private final boolean preserveTextureColor;
		private final FallingLeafSource source;
		private final boolean leafLitterHandoff;
		/// Returned-litter data for a handed-off leaf, null otherwise.
		private final LeafLitterParticle.ReturnedLitterData leafLitterReturnData;
		/// Landing offset for a handed-off leaf, clamped to [0, 1].
		private final double leafLitterLandingOffset;
		/// Rolled once at spawn: true renders with the world rotation, false with the
		/// camera-facing billboard.
		private final boolean worldFallingStyle;
		private final boolean stormSwirlStyle;
		private final boolean stormLooseStyle;
		private final int stormSwirlFallTicks;
		/// Ensures the active falling-leaf count is decremented only once.
		private boolean countedFallingLeafActive = true;
		/// Ensures the returned-litter reservation is released only once.
		private boolean leafLitterReservationActive;

		/// Movement state for this falling leaf. 0 = falling, 1 = settled/grounded,
		/// 2 = floating on water, 3 = pressed against a vertical surface and fading out.
		private int state = 0;
		private int settledTicks;
		private int sideCollisionFadeTicks;
		private float spinMomentum;
		private int landingFace;
		/// Water surface height used while floating.
		private double surfaceY;
		/// Whole-body orbit offset, seeded at spawn for the world falling style.
		private double worldOrbitOffsetX;
		private double worldOrbitOffsetZ;
		/// Extra airborne velocity.
		private double airbornePushX;
		private double airbornePushY;
		private double airbornePushZ;
		/// Light sampled for the current extract call, or -1 outside of it.
		private int renderPackedLight = -1;

		FallingLeafParticle(
				ClientLevel level,
				double x,
				double y,
				double z,
				double velocityX,
				double velocityY,
				double velocityZ,
				SpriteSet sprites,
				RandomSource random) {
			this(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random, false, 0,
					FallingLeafSource.GENERIC);
		}

		FallingLeafParticle(
				ClientLevel level,
				double x,
				double y,
				double z,
				double velocityX,
				double velocityY,
				double velocityZ,
				SpriteSet sprites,
				RandomSource random,
				boolean preserveTextureColor) {
			this(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random, preserveTextureColor, 0,
					FallingLeafSource.GENERIC);
		}

		FallingLeafParticle(
				ClientLevel level,
				double x,
				double y,
				double z,
				double velocityX,
				double velocityY,
				double velocityZ,
				SpriteSet sprites,
				RandomSource random,
				boolean preserveTextureColor,
				int variantLastIndex) {
			this(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random, preserveTextureColor,
					variantLastIndex, FallingLeafSource.GENERIC);
		}

		FallingLeafParticle(
				ClientLevel level,
				double x,
				double y,
				double z,
				double velocityX,
				double velocityY,
				double velocityZ,
				SpriteSet sprites,
				RandomSource random,
				boolean preserveTextureColor,
				int variantLastIndex,
				FallingLeafSource source) {
			// The superclass gets zero velocity because the velocity arguments are reinterpreted
			// below: horizontal as travel direction and storm marker, Y as packed colour and
			// flags.
			super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites,
					WorldAmbienceParticle.fallingLeafSize(random, source), 3600, false);
			// Every constructed leaf is counted and listed here; remove() undoes both exactly
			// once, so the count and the list stay in step.
			WorldAmbienceParticle.activeFallingLeafCount++;
			WorldAmbienceParticle.ACTIVE_LATE_LEAVES.add(this);
			// A negative variant index is treated as 0, which keeps the sprite chosen by the
			// superclass; above 0, one of index + 1 variants is picked.
			int safeVariantLastIndex = Math.max(0, variantLastIndex);
			if (safeVariantLastIndex > 0) {
				this.setSprite(sprites.get(random.nextInt(safeVariantLastIndex + 1), safeVariantLastIndex));
			}
			this.leafRandom = random;
			// Built-in collision is off and friction 1.0 leaves velocity undamped by the base
			// particle; the state ticks drive movement instead.
			this.hasPhysics = false;
			this.friction = 1.0F;
			this.baseSize = this.quadSize;
			this.phase = random.nextFloat() * (float) (Math.PI * 2.0D);
			this.worldSwayPhase = random.nextFloat() * (float) (Math.PI * 2.0D);
			this.worldOrbitDirection = random.nextBoolean() ? 1.0F : -1.0F;
			this.worldTiltPhase = random.nextFloat() * (float) (Math.PI * 2.0D);
			this.worldEdgePhase = random.nextFloat() * (float) (Math.PI * 2.0D);
			this.worldEdgeDirection = random.nextBoolean() ? 1.0F : -1.0F;

			// The horizontal spawn velocity is normalised into a travel direction; below 0.0001 it
			// falls back to +X.
			float length = (float) Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
			if (length > 0.0001F) {
				this.directionX = (float) velocityX / length;
				this.directionZ = (float) velocityZ / length;
			} else {
				this.directionX = 1.0F;
				this.directionZ = 0.0F;
			}
			// The side axis is the travel direction turned 90 degrees in the horizontal plane,
			// e.g. direction (0.6, 0.8) gives side (-0.8, 0.6).
			this.sideX = -this.directionZ;
			this.sideZ = this.directionX;
			// Both checks use the same length, so a loose leaf is always also a swirl leaf.
			// Velocity (3, 4) has length 5, giving swirl but not loose; length 13 gives both.
			this.stormLooseStyle = length > STORM_LOOSE_MARKER_THRESHOLD;
			this.stormSwirlStyle = length > STORM_SWIRL_MARKER_THRESHOLD;
			ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
			this.groundRestTicks = randomRestTicks(config, random);
			this.groundFadeTicks = fadeTicks(config);
			this.waterRestTicks = waterRestTicks(config);
			this.stormSwirlFallTicks = this.stormSwirlStyle ? stormSwirlLifetimeTicks(config,
					random) : 0;
			this.preserveTextureColor = preserveTextureColor;
			// A null source falls back to GENERIC for everything below.
			this.source = source == null ? FallingLeafSource.GENERIC : source;
			ExperimentalConfig.FallingLeafSourceProfile profile = sourceProfile(config);
			// Storm swirl leaves never use the world falling style.
			this.worldFallingStyle = !this.stormSwirlStyle
					&& chooseWorldFallingStyle(config, profile, random);
			// Seed the orbit offset from the sway phase, stretched less along the travel direction.
			if (this.worldFallingStyle) {
				// With phase 0, u = 0 and v = 0.65 * radius, so the leaf starts offset along its
				// travel direction only.
				double radius = fallingWorldOrbitRadius(profile);
				double u = Math.sin(this.worldSwayPhase) * radius;
				double v = Math.cos(this.worldSwayPhase) * radius * 0.65D;
				this.worldOrbitOffsetX = this.directionX * v + this.sideX * u;
				this.worldOrbitOffsetZ = this.directionZ * v + this.sideZ * u;
			}
			this.xd = this.directionX * 0.004F + WorldAmbienceParticle.randomCentered(random, 0.01F);
			// Initial fall speed is between -0.006 and -0.02 per tick.
			this.yd = -0.006F - random.nextFloat() * 0.014F;
			this.zd = this.directionZ * 0.004F + WorldAmbienceParticle.randomCentered(random, 0.01F);
			this.roll = random.nextFloat() * (float) (Math.PI * 2.0D);
			this.oRoll = this.roll;
			// Spin magnitude is between 0.055 and 0.185 with a random sign; storm swirl leaves
			// spin 1.45 times faster.
			this.spinMomentum = (0.055F + random.nextFloat() * 0.13F) * (random.nextBoolean() ? 1.0F : -1.0F);
			if (this.stormSwirlStyle) {
				this.spinMomentum *= 1.45F;
			}

			// velocityY carries the packed colour plus flag bits.
			int packedColor = (int) Math.round(velocityY);
			LeafLitterParticle.ReturnedLitterData pendingLeafLitterHandoff =
					WorldAmbienceEffectsSpawner.pendingLeafLitterHandoff();
			this.leafLitterHandoff = (packedColor & 0x2000000) != 0
					&& pendingLeafLitterHandoff != null;
			this.leafLitterReturnData = this.leafLitterHandoff ? pendingLeafLitterHandoff : null;
			// The landing offset comes from the returned data's rest offset, clamped to [0, 1]; it
			// is 0 when there is no handoff.
			this.leafLitterLandingOffset = this.leafLitterHandoff
					? Mth.clamp(this.leafLitterReturnData == null
					? length - 1.0F
					: this.leafLitterReturnData.restOffset(), 0.0D, 1.0D)
					: 0.0D;
			// A reservation is held only while return data exists; remove() releases it.
			this.leafLitterReservationActive = this.leafLitterReturnData != null;
			this.applyColor(packedColor);
			this.setAlpha(1.0F);
		}

		@Override
		public void tick() {
			if (!this.tickAge()) {
				return;
			}
			ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
			// The leaf is removed when config is missing or disabled. With falling leaves off,
			// only a handed-off leaf survives, and only while leaf litter is on and uses the
			// falling leaf system.
			boolean handoffStillSupportedByConfig = config != null
					&& config.leafLitterEnabled
					&& config.leafLitterUseFallingLeafSystem;
			if (config == null
					|| !config.enabled
					|| (!config.fallingLeavesEnabled
					&& !(this.leafLitterHandoff && handoffStillSupportedByConfig))) {
				this.remove();
				return;
			}

			// State 0 falls, 3 fades after a side hit, 2 floats; any other value, including 1, is
			// ticked as grounded.
			if (this.state == 0) {
				this.tickFalling(config);
				return;
			}
			if (this.state == 3) {
				this.tickSideCollisionFade();
				return;
			}
			if (this.state == 2) {
				this.tickFloating(config);
				return;
			}
			this.tickGrounded(config);
		}

		@Override
		public SingleQuadParticle.Layer getLayer() {
			return WorldAmbienceParticle.LEAF_DEPTH_LAYER;
		}

		@Override
		public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
			if (!WorldAmbienceParticle.renderingLeavesLate) {
				// Leaves render only during the late leaf pass.
				return;
			}

			// Darken the colour by the canopy shade for this extract only; the sampled
			// light is also reused by getLightCoords until the call ends.
			int packedLight = this.getLightCoords(partialTick);
			double shade = ExperimentalCanopyShadeTint.multiplier(packedLight);
			float r0 = this.rCol;
			float g0 = this.gCol;
			float b0 = this.bCol;
			this.renderPackedLight = packedLight;
			this.rCol *= (float) shade;
			this.gCol *= (float) shade;
			this.bCol *= (float) shade;
			// The finally block restores the unshaded colour and clears the sampled light even if
			// extraction throws, so the shade never compounds across frames.
			try {
				this.extractCanopyShaded(renderState, camera, partialTick);
			} finally {
				this.rCol = r0;
				this.gCol = g0;
				this.bCol = b0;
				this.renderPackedLight = -1;
			}
		}

		private void extractCanopyShaded(QuadParticleRenderState renderState, Camera camera, float partialTick) {
			if (this.state == 0 || this.state == 3) {
				// Airborne stretch is encoded into quadSize for this extract only.
				float oldQuadSize = this.quadSize;
				float stretchScale = this.fallingLeafStretchXScale(
						ExperimentalConfigManager.fastConfig(), partialTick);
				// Stretch is only encoded when the scale differs from 1 by more than 0.001;
				// quadSize is restored after drawing.
				if (Math.abs(stretchScale - 1.0F) > 0.001F) {
					this.quadSize = WindParticleSquishEncoding.encode(oldQuadSize, stretchScale);
				}
				if (this.worldFallingStyle) {
					Vec3 camera3d = camera.position();
					double worldX = Mth.lerp(partialTick, this.xo, this.x);
					double worldY = Mth.lerp(partialTick, this.yo, this.y);
					double worldZ = Mth.lerp(partialTick, this.zo, this.z);
					float renderX = (float) (worldX - camera3d.x());
					float renderY = (float) (worldY - camera3d.y());
					float renderZ = (float) (worldZ - camera3d.z());
					extractRotatedQuad(renderState, this.fallingWorldRotation(
							ExperimentalConfigManager.fastConfig(),
							partialTick,
							camera3d,
							worldX,
							worldY,
							worldZ), renderX, renderY, renderZ, partialTick);
				} else {
					// Billboard with optional motion tilt and pre-landing flatten; with
					// neither, the plain billboard is used.
					ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
					ExperimentalConfig.FallingLeafSourceProfile profile = sourceProfile(config);
					// Align is clamped to [0, 1]; at 0.001 or below, the rotated path is used only
					// for the pre-landing flatten.
					float align = profile.billboardMotionTiltEnabled
							? (float) Mth.clamp(profile.billboardAlign, 0.0D, 1.0D) : 0.0F;
					if (align > 0.001F) {
						Vec3 camera3d = camera.position();
						double worldX = Mth.lerp(partialTick, this.xo, this.x);
						double worldY = Mth.lerp(partialTick, this.yo, this.y);
						double worldZ = Mth.lerp(partialTick, this.zo, this.z);
						float flatten = this.preLandingFlattenProgress(profile, worldX, worldY, worldZ);
						float renderX = (float) (worldX - camera3d.x());
						float renderY = (float) (worldY - camera3d.y());
						float renderZ = (float) (worldZ - camera3d.z());
						extractRotatedQuad(renderState, this.fallingBillboardRotation(
								partialTick, camera3d, worldX, worldY, worldZ, align, flatten),
								renderX, renderY, renderZ, partialTick);
					} else {
						Vec3 camera3d = camera.position();
						double worldX = Mth.lerp(partialTick, this.xo, this.x);
						double worldY = Mth.lerp(partialTick, this.yo, this.y);
						double worldZ = Mth.lerp(partialTick, this.zo, this.z);
						float flatten = this.preLandingFlattenProgress(profile, worldX, worldY, worldZ);
						if (flatten > 0.001F) {
							float renderX = (float) (worldX - camera3d.x());
							float renderY = (float) (worldY - camera3d.y());
							float renderZ = (float) (worldZ - camera3d.z());
							extractRotatedQuad(renderState, this.fallingBillboardRotation(
									partialTick, camera3d, worldX, worldY, worldZ, align, flatten),
									renderX, renderY, renderZ, partialTick);
						} else {
							// The plain billboard still reads the shaded light through
							// getLightCoords, which returns the value sampled in extract.
							super.extract(renderState, camera, partialTick);
						}
					}
				}
				this.quadSize = oldQuadSize;
				return;
			}

			Quaternionf rotation = this.groundedRotation(partialTick);
			Vec3 camera3d = camera.position();
			double worldX = Mth.lerp(partialTick, this.xo, this.x);
			double worldY = Mth.lerp(partialTick, this.yo, this.y);
			double worldZ = Mth.lerp(partialTick, this.zo, this.z);
			float renderX = (float) (worldX - camera3d.x());
			float renderY = (float) (worldY - camera3d.y());
			float renderZ = (float) (worldZ - camera3d.z());
			extractRotatedQuad(renderState, rotation, renderX, renderY, renderZ, partialTick);

			if (this.state == 2) {
				// Seen from below the water surface, draw a second quad just under it.
				double drawSurfaceY = this.surfaceY - 0.03F;
				if (camera3d.y() < drawSurfaceY - 0.02F) {
					float submergedRenderY = (float) (drawSurfaceY - 0.018F - camera3d.y());
					// A copy is passed so the second quad does not share the quaternion instance
					// with the first.
					extractRotatedQuad(renderState, new Quaternionf(rotation), renderX, submergedRenderY, renderZ,
							partialTick);
				}
			}
		}

		@Override
		public int getLightCoords(float partialTick) {
			// Reuse the light sampled for the current extract call when set.
			if (this.renderPackedLight >= 0) {
				return this.renderPackedLight;
			}
			// Light is sampled 0.15 above the particle so a leaf resting on a block reads the
			// light above it.
			return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y + 0.15D, this.z));
		}

		@Override
		public void remove() {
			// Each flag is cleared before its side effect, so calling remove() again releases
			// nothing twice; the count is also kept at 0 or above.
			if (this.leafLitterReservationActive) {
				this.leafLitterReservationActive = false;
				LeafLitterParticle.releaseFallingHandoffReservation();
			}
			if (this.countedFallingLeafActive) {
				this.countedFallingLeafActive = false;
				WorldAmbienceParticle.activeFallingLeafCount =
						Math.max(0, WorldAmbienceParticle.activeFallingLeafCount - 1);
				WorldAmbienceParticle.ACTIVE_LATE_LEAVES.remove(this);
			}
			super.remove();
		}

	}

}

package com.quavolin.client.experimental.worldambience;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.wind.WindParticleSquishEncoding;
import com.quavolin.client.selection.BloomParticleInfo;
import com.quavolin.client.selection.BloomSelection;
import com.quavolin.client.selection.BloomSourceEncoding;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public final class WorldAmbienceParticle {
	private static int activeButterflyCount;
	private static final List<ButterflyParticle> ACTIVE_LATE_BUTTERFLIES = new ArrayList<>();
	private static boolean renderingButterfliesLate;

	private static final class FireflyParticle extends ImportedParticle {
		private static final String FIREFLY_GLOW_PARTICLE_SOURCE_ID = "shine:world_ambience_firefly_glow";
		private static final String FIREFLY_CORE_PARTICLE_SOURCE_ID = "minecraft:firefly";
		private static final float FIREFLY_CORE_PIXEL_FRACTION = 0.015625F;
		private final float baseAlpha;
		private final float baseSize;
		private final float phase;
		private boolean renderingEmissiveCore;

		FireflyParticle(ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, SpriteSet sprites, RandomSource random) {
			super(level, x, y, z, velocityX, velocityY, velocityZ, sprites, fireflySize(random), 100 + random.nextInt(100));
			ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
			float intensity = config == null ? 1.0F : (float)config.worldAmbienceImportIntensity;
			float alphaScale = config == null ? 1.0F : Mth.clamp((float)config.worldAmbienceFireflyAlpha, 0.0F, 2.0F);
			// With default config the factor spans 0.616 to just under 1.012; tick clamps alpha to
			// 0.95.
			this.baseAlpha = 0.88F * intensity * alphaScale * (0.7F + random.nextFloat() * 0.45F);
			this.baseSize = this.quadSize;
			this.phase = random.nextFloat() * 6.2831855F;
			this.xd = (random.nextDouble() - 0.5) * 0.012;
			this.yd = (random.nextDouble() - 0.5) * 0.006;
			this.zd = (random.nextDouble() - 0.5) * 0.012;
			this.setSprite(this.sprites.get(random.nextInt(2), 2));
			this.applyFireflyColor(config);
		}

		private void applyFireflyColor(ExperimentalConfig config) {
			float hue = config == null ? 46.0F : Mth.clamp((float)config.worldAmbienceFireflyHue, 0.0F, 360.0F);
			float saturation = config == null ? 0.62F : Mth.clamp((float)config.worldAmbienceFireflySaturation, 0.0F, 1.0F);
			float brightness = config == null ? 1.0F : Mth.clamp((float)config.worldAmbienceFireflyBrightness, 0.0F, 4.0F);
			// Hue and saturation are converted at full value. Brightness then scales the channels
			// afterwards, so up to 4 it can push them above 1.
			int rgb = Color.HSBtoRGB(hue / 360.0F, saturation, 1.0F);
			float red = ((rgb >> 16) & 0xFF) / 255.0F;
			float green = ((rgb >> 8) & 0xFF) / 255.0F;
			float blue = (rgb & 0xFF) / 255.0F;
			this.setColor(red * brightness, green * brightness, blue * brightness);
		}

		public void tick() {
			if (!this.tickAge()) {
				return;
			}
			this.xd += Math.sin(this.age * 0.07F + this.phase) * 0.0007;
			this.zd += Math.cos(this.age * 0.06F + this.phase) * 0.0007;
			// yd is overwritten each tick rather than accumulated, so vertical bobbing stays
			// within ±0.006 per tick while horizontal drift builds up.
			this.yd = Math.sin(this.age * 0.045F + this.phase) * 0.006;
			this.setPos(this.x + this.xd, this.y + this.yd, this.z + this.zd);
			// The product of two sines lies in [-1, 1], so flicker is in [0.1, 1] and the alpha
			// factor below is in [0.505, 1].
			float flicker = 0.55F + 0.45F * Mth.sin(this.age * 0.18F + this.phase) * Mth.sin(this.age * 0.07F + this.phase);
			float fadeIn = Mth.clamp((float)this.age / (this.lifetime * 0.3F), 0.0F, 1.0F);
			float fadeOut = Mth.clamp((float)(this.lifetime - this.age) / (this.lifetime * 0.3F), 0.0F, 1.0F);
			float sizeFade = smooth(Math.min(fadeIn, fadeOut));
			// Size grows over the first 30% of lifetime and shrinks over the last 30%, down to 8%
			// of the base size at the ends.
			this.quadSize = this.baseSize * (0.08F + sizeFade * 0.92F);
			this.setAlpha(Mth.clamp(this.baseAlpha * (0.45F + flicker * 0.55F) * this.lifetimeFade(18.0F), 0.0F, 0.95F));
		}

		public int getLightCoords(float partialTick) {
			if (this.renderingEmissiveCore) {
				return 15728880;
			}
			return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y, this.z));
		}

		/**
		 * The glow quad is extracted under the glow source id with the flag off, so it takes world
		 * light. The core follows with the flag on. The finally block restores both the previous
		 * id and the flag even if extraction throws. Particles that are not BloomParticleInfo draw
		 * only the plain quad and no core.
		 */
		public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
			// Draws the glow quad under the glow source id, then a small full-bright core quad on top.
			if ((Object)this instanceof BloomParticleInfo particleInfo) {
				String previousParticleId = particleInfo.shine$getParticleTypeId();
				this.renderingEmissiveCore = false;
				try {
					particleInfo.shine$setParticleTypeId(FIREFLY_GLOW_PARTICLE_SOURCE_ID);
					super.extract(renderState, camera, partialTick);
					this.renderingEmissiveCore = true;
					this.extractEmissiveCore(renderState, camera, partialTick);
				} finally {
					this.renderingEmissiveCore = false;
					particleInfo.shine$setParticleTypeId(previousParticleId);
				}
				return;
			}

			super.extract(renderState, camera, partialTick);
		}

		private void extractEmissiveCore(QuadParticleRenderState renderState, Camera camera, float partialTick) {
			// An invisible or zero-sized core would add an empty quad, so it is skipped.
			if (this.alpha <= 0.0F || this.quadSize <= 0.0F) {
				return;
			}

			Vec3 cameraPos = camera.position();
			double renderWorldX = (double)Mth.lerp(partialTick, this.xo, this.x);
			double renderWorldY = (double)Mth.lerp(partialTick, this.yo, this.y);
			double renderWorldZ = (double)Mth.lerp(partialTick, this.zo, this.z);
			float renderX = (float)(renderWorldX - cameraPos.x());
			float renderY = (float)(renderWorldY - cameraPos.y());
			float renderZ = (float)(renderWorldZ - cameraPos.z());
			float u0 = this.getU0();
			float u1 = this.getU1();
			float v0 = this.getV0();
			float v1 = this.getV1();
			// 0.4921875 is 63/128, so the core samples the middle 1 - 2 * 0.4921875 = 0.015625 of
			// the sprite. This matches FIREFLY_CORE_PIXEL_FRACTION, so the core quad keeps the
			// sprite's texel density.
			float uvInset = 0.4921875F;
			float coreU0 = Mth.lerp(uvInset, u0, u1);
			float coreU1 = Mth.lerp(1.0F - uvInset, u0, u1);
			float coreV0 = Mth.lerp(uvInset, v0, v1);
			float coreV1 = Mth.lerp(1.0F - uvInset, v0, v1);
			float coreSize = this.getQuadSize(partialTick) * FIREFLY_CORE_PIXEL_FRACTION;
			int color = ARGB.colorFromFloat(this.alpha, this.rCol, this.gCol, this.bCol);
			// The core ignores getLightCoords and packs the fixed light value with the bloom
			// strength configured for the vanilla firefly id, not the glow id.
			int light = BloomSourceEncoding.encodePackedLight(15728880, BloomSelection.getParticleSourceStrength(FIREFLY_CORE_PARTICLE_SOURCE_ID));
			Quaternionf rotation = new Quaternionf(camera.rotation());
			renderState.add(
				this.getLayer(),
				renderX,
				renderY,
				renderZ,
				rotation.x,
				rotation.y,
				rotation.z,
				rotation.w,
				coreSize,
				coreU0,
				coreU1,
				coreV0,
				coreV1,
				color,
				light
			);
		}

	}

	private static final class ButterflyParticle extends ImportedParticle {
		private static final float CLOSE_FADE_START = 1.45F;
		private static final float CLOSE_FADE_END = 0.38F;
		private static final float TOP_BILLBOARD_STRENGTH = 0.3F;
		private static final double UPWARD_WEAVE_STRENGTH = 0.36;
		private final RandomSource butterflyRandom;
		private final float baseAlpha;
		private final float baseSize;
		private final float phase;
		private final float speed;
		private final float wander;
		private final float flapSpeed;
		private final float hingedFlapRateScale;
		private final int butterflyFamily;
		private final ButterflyHingedWingRenderer.Visual hingedVisual;
		private boolean countedButterflyActive = true;
		private double targetX;
		private double targetY;
		private double targetZ;
		private int nextDecisionTicks;
		private int climbArcTicks;
		private int climbArcDuration = 1;
		private boolean climbArcReturning;
		private float flightX = 1.0F;
		private float flightY = 0.0F;
		private float flightZ = 0.0F;
		private float headingX = 1.0F;
		private float headingZ = 0.0F;
		private float pitch;
		private float oPitch;
		private float flapCycle;
		private float wingAngle;
		private float previousWingAngle;
		private float wingVelocity;
		private float visualBank;
		private float previousVisualBank;

		ButterflyParticle(ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, SpriteSet sprites, RandomSource random) {
			super(level, x, y, z, velocityX, velocityY, velocityZ, sprites, butterflySize(level, x, y, z, random), butterflyLifetime(random), false);
			// Registration here is undone only in remove(), which must stay the single exit path.
			activeButterflyCount++;
			ACTIVE_LATE_BUTTERFLIES.add(this);
			this.butterflyRandom = random;
			ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
			this.baseAlpha = Mth.clamp(0.92F * (0.82F + random.nextFloat() * 0.2F), 0.0F, 1.0F);
			this.baseSize = this.quadSize;
			this.phase = random.nextFloat() * 6.2831855F;
			this.speed = butterflySpeed(config) * (0.75F + random.nextFloat() * 0.55F);
			this.wander = butterflyWander(config) * (0.7F + random.nextFloat() * 0.6F);
			this.flapSpeed = butterflyFlapSpeed(config) * (0.85F + random.nextFloat() * 0.35F);
			this.hingedFlapRateScale = 0.88F + random.nextFloat() * 0.24F;
			this.butterflyFamily = random.nextInt(5);
			this.roll = randomCentered(random, 0.35F);
			this.oRoll = this.roll;
			this.setColor(1.0F, 1.0F, 1.0F);
			this.setSpriteFrame(0);
			// A nonzero spawn velocity keeps its direction but is rescaled to this butterfly's
			// speed, with vertical speed cut to 35%. A zero velocity gets a random heading
			// instead.
			float initialLength = (float)Math.sqrt(velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ);
			if (initialLength > 0.0001F) {
				this.xd = velocityX / initialLength * this.speed;
				this.yd = velocityY / initialLength * this.speed * 0.35F;
				this.zd = velocityZ / initialLength * this.speed;
			} else {
				float angle = random.nextFloat() * 6.2831855F;
				this.xd = Mth.cos(angle) * this.speed;
				this.yd = randomCentered(random, this.speed * 0.3F);
				this.zd = Mth.sin(angle) * this.speed;
			}
			this.updateFlightVector();
			this.chooseTarget(config, true);
			this.flapCycle = random.nextFloat();
			this.wingAngle = hingedWingTarget(config);
			this.previousWingAngle = this.wingAngle;
			this.visualBank = Mth.sin(this.phase) * 0.08F;
			this.previousVisualBank = this.visualBank;
			this.hingedVisual = ButterflyHingedWingRenderer.create(this.butterflyFamily);
			this.syncHingedVisual();
		}

		public void tick() {
			if (!this.tickAge()) {
				return;
			}
			ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
			if (config == null || !config.enabled || !config.worldAmbienceButterfliesEnabled) {
				this.remove();
				return;
			}
			// A butterfly within about 0.38 blocks of the camera is removed. It is spared for its
			// first three ticks, so one spawned close is not dropped at once.
			float proximityFade = this.proximityFade();
			if (proximityFade <= 0.001F && this.age > 3) {
				this.remove();
				return;
			}
			// Previous values are saved before any update so rendering can interpolate between the
			// last two ticks.
			this.oRoll = this.roll;
			this.oPitch = this.pitch;
			this.previousVisualBank = this.visualBank;
			this.previousWingAngle = this.wingAngle;
			// The post-decrement lets the counter run one tick past zero. A new target is also
			// chosen within sqrt(1.4), about 1.18 blocks, of the current one.
			if (this.nextDecisionTicks-- <= 0 || this.distanceToTargetSqr() < 1.4) {
				this.chooseTarget(config, false);
			}
			this.tickClimbArc(config);
			this.steerAtConstantSpeed(config);

			double nextX = this.x + this.xd;
			double nextY = this.y + this.yd;
			double nextZ = this.z + this.zd;
			// When blocked, the butterfly does not move this tick. It retargets urgently and turns
			// 65% of the way toward the new target.
			if (this.isBlocked(nextX, nextY, nextZ)) {
				this.chooseTarget(config, true);
				this.setVelocityTowardTarget(config, 0.65);
			} else {
				this.setPos(nextX, nextY, nextZ);
			}
			this.updateFlightVector();
			this.updatePitch();
			this.roll += Mth.sin(this.age * 0.18F + this.phase) * 0.035F;
			this.visualBank = Mth.sin(this.age * 0.13F + this.phase) * 0.10F * Mth.clamp(this.wander, 0.0F, 1.0F);
			this.tickHingedWings(config);
			this.quadSize = this.baseSize * this.lifecycleScale();
			this.setAlpha(Mth.clamp(this.baseAlpha * this.easedLifetimeFade(9.0F, 18.0F) * proximityFade, 0.0F, 1.0F));
			this.setSpriteFrame(this.flapFrame());
			this.syncHingedVisual();
		}

		public SingleQuadParticle.Layer getLayer() {
			return ALPHA_LAYER;
		}

		public int getLightCoords(float partialTick) {
			return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y, this.z));
		}

		public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
			// Butterflies draw only while renderingButterfliesLate is set, so the normal particle
			// pass extracts nothing for them.
			if (!renderingButterfliesLate) {
				return;
			}

			ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
			// With hinged wings in use, this flat quad path draws nothing.
			if (this.usesHingedWings(config)) {
				return;
			}
			Vec3 cameraPos = camera.position();
			double renderWorldX = (double)Mth.lerp(partialTick, this.xo, this.x);
			double renderWorldY = (double)Mth.lerp(partialTick, this.yo, this.y);
			double renderWorldZ = (double)Mth.lerp(partialTick, this.zo, this.z);
			float renderX = (float)(renderWorldX - cameraPos.x());
			float renderY = (float)(renderWorldY - cameraPos.y());
			float renderZ = (float)(renderWorldZ - cameraPos.z());
			// quadSize briefly carries the squish-encoded size for this one extraction and is put
			// back afterwards. Encoding happens only when the x scale differs from 1 by more than
			// 0.001.
			float oldQuadSize = this.quadSize;
			float xScale = this.butterflySquishXScale(config, partialTick);
			if (Math.abs(xScale - 1.0F) > 1.0E-3F) {
				this.quadSize = WindParticleSquishEncoding.encode(oldQuadSize, xScale);
			}
			this.extractRotatedQuad(renderState, this.butterflyPlaneRotation(partialTick, cameraPos, renderWorldX, renderWorldY, renderWorldZ), renderX, renderY, renderZ, partialTick);
			this.quadSize = oldQuadSize;
		}

		/**
		 * countedButterflyActive makes the count and list cleanup run once, even if remove() is
		 * called again. Math.max keeps the count from going below zero.
		 */
		public void remove() {
			if (this.countedButterflyActive) {
				this.countedButterflyActive = false;
				activeButterflyCount = Math.max(0, activeButterflyCount - 1);
				ACTIVE_LATE_BUTTERFLIES.remove(this);
				this.hingedVisual.remove();
			}
			super.remove();
		}

		private void chooseTarget(ExperimentalConfig config, boolean urgent) {
			// Urgent picks are closer and spread wider: radius 3 to 8.5 and angle spread up to
			// ±1.45 rad. Normal picks use 4 to 11 and ±0.62 rad.
			double radius = urgent ? 3.0 + this.butterflyRandom.nextDouble() * 5.5 : 4.0 + this.butterflyRandom.nextDouble() * 7.0;
			double angle = Math.atan2(this.headingZ, this.headingX) + this.butterflyRandom.triangle(0.0, urgent ? 1.45 : 0.62);
			this.targetX = this.x + Math.cos(angle) * radius;
			this.targetZ = this.z + Math.sin(angle) * radius;
			double groundY = this.level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(this.targetX), Mth.floor(this.targetZ));
			double flightHeight = butterflyFlightHeight(config);
			double minY = groundY + 0.55;
			double maxY = groundY + Math.max(0.85, flightHeight);
			double yJitter;
			// 92% of picks aim near the top of the flight band, and always at least 0.45 above the
			// current height. The rest add a small jitter either way.
			if (this.butterflyRandom.nextFloat() < 0.92F) {
				double topTarget = groundY + Math.max(0.95, flightHeight * (0.82 + this.butterflyRandom.nextDouble() * 0.18));
				yJitter = Math.max(0.45, topTarget - this.y);
			} else {
				yJitter = this.butterflyRandom.triangle(0.0, Math.max(0.18, flightHeight * 0.16));
			}
			this.targetY = Mth.clamp(this.y + yJitter, (double)this.level.getMinY() + 1.0, (double)this.level.getMaxY() - 2.0);
			// This clamp runs last, so the ground-relative band [ground + 0.55, ground + max(0.85,
			// flightHeight)] wins over the world-height clamp.
			this.targetY = Mth.clamp(this.targetY, minY, maxY);
			// The urgent timer runs 20 to 37 ticks; the normal timer runs 55 to 109.
			this.nextDecisionTicks = urgent ? 20 + this.butterflyRandom.nextInt(18) : 55 + this.butterflyRandom.nextInt(55);
		}

		private void tickClimbArc(ExperimentalConfig config) {
			if (this.climbArcTicks > 0) {
				float progress = this.climbArcProgress();
				// Just before the midpoint, the target drops once to a low height above the ground
				// under the butterfly. climbArcReturning stops this repeating.
				if (!this.climbArcReturning && progress > 0.48F) {
					this.climbArcReturning = true;
					double groundY = this.level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(this.x), Mth.floor(this.z));
					double flightHeight = butterflyFlightHeight(config);
					this.targetY = Mth.clamp(groundY + 0.55 + this.butterflyRandom.nextDouble() * Math.max(0.35, flightHeight * 0.45), (double)this.level.getMinY() + 1.0, (double)this.level.getMaxY() - 2.0);
				}
				this.climbArcTicks--;
				return;
			}

			// wander is clamped to [0, 2], so the per-tick start chance ranges from 0.01 to
			// 0.0156.
			float chance = 0.0100F + Mth.clamp(this.wander, 0.0F, 2.0F) * 0.0028F;
			if (this.age > 8 && this.butterflyRandom.nextFloat() < chance) {
				this.startClimbArc(config);
			}
		}

		private void startClimbArc(ExperimentalConfig config) {
			// Arcs last 46 to 83 ticks.
			this.climbArcDuration = 46 + this.butterflyRandom.nextInt(38);
			this.climbArcTicks = this.climbArcDuration;
			this.climbArcReturning = false;
			double lift = 1.35 + this.butterflyRandom.nextDouble() * Math.max(1.4, butterflyFlightHeight(config) * 1.1);
			double angle = Math.atan2(this.headingZ, this.headingX) + this.butterflyRandom.triangle(0.0, 0.42);
			double distance = 3.0 + this.butterflyRandom.nextDouble() * 5.0;
			this.targetX = this.x + Math.cos(angle) * distance;
			this.targetZ = this.z + Math.sin(angle) * distance;
			this.targetY = Mth.clamp(this.y + lift, (double)this.level.getMinY() + 1.0, (double)this.level.getMaxY() - 2.0);
			// Holding off the decision timer for the whole arc stops chooseTarget from replacing
			// the climb target. Coming within the close distance still can.
			this.nextDecisionTicks = Math.max(this.nextDecisionTicks, this.climbArcDuration);
		}

		private float proximityFade() {
			Minecraft minecraft = Minecraft.getInstance();
			// With no camera available there is no fade, so nothing is removed for closeness.
			if (minecraft == null || minecraft.gameRenderer == null || minecraft.gameRenderer.mainCamera() == null) {
				return 1.0F;
			}

			Vec3 cameraPos = minecraft.gameRenderer.mainCamera().position();
			double dx = this.x - cameraPos.x();
			double dy = this.y - cameraPos.y();
			double dz = this.z - cameraPos.z();
			float distance = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
			// This maps distance linearly from 0.38 (progress 0) to 1.45 (progress 1); for
			// example, 0.915 gives 0.5. The literals repeat CLOSE_FADE_END and CLOSE_FADE_START.
			float progress = (distance - 0.38F) / Math.max(0.1F, 1.45F - 0.38F);
			return smooth(progress);
		}

		/**
		 * Progress runs from 0 at arc start to 1 at arc end. Math.max guards against dividing by
		 * zero.
		 */
		private float climbArcProgress() {
			return 1.0F - Mth.clamp((float)this.climbArcTicks / (float)Math.max(1, this.climbArcDuration), 0.0F, 1.0F);
		}

		private void steerAtConstantSpeed(ExperimentalConfig config) {
			Vec3 toTarget = new Vec3(this.targetX - this.x, this.targetY - this.y, this.targetZ - this.z);
			if (toTarget.lengthSqr() < 1.0E-4) {
				this.chooseTarget(config, false);
				toTarget = new Vec3(this.targetX - this.x, this.targetY - this.y, this.targetZ - this.z);
			}

			Vec3 desired = toTarget.lengthSqr() < 1.0E-4 ? new Vec3(this.flightX, this.flightY, this.flightZ) : toTarget.normalize();
			// upwardFactor is 0 for desired.y at or below 0.08 and reaches 1 at 0.62. Only rising
			// flight gets the extra weave and faster turning.
			double upwardFactor = Mth.clamp((desired.y - 0.08) / 0.54, 0.0, 1.0);
			double sideWeave = Math.sin(this.age * 0.055F + this.phase) * 0.10 * Mth.clamp(this.wander, 0.0F, 2.0F);
			if (upwardFactor > 0.0) {
				double climbWeave = this.climbArcTicks > 0 && !this.climbArcReturning
					? Math.sin(this.climbArcProgress() * Math.PI * 2.0)
					: Math.sin(this.age * 0.17F + this.phase);
				double climbBoost = this.climbArcTicks > 0 && !this.climbArcReturning ? 1.28 : 1.0;
				sideWeave += climbWeave * UPWARD_WEAVE_STRENGTH * climbBoost * upwardFactor * (0.75 + Mth.clamp(this.wander, 0.0F, 2.0F) * 0.25);
			}
			// (-headingZ, 0, headingX) is the horizontal perpendicular to the heading, so the
			// weave moves sideways without changing height.
			desired = desired.add(-this.headingZ * sideWeave, 0.0, this.headingX * sideWeave);
			desired = this.clampFlightPitch(desired);

			// This is the fraction of the turn toward the desired direction taken each tick. It is
			// at most 0.055 + 2 * 0.012 + 0.035 = 0.114.
			double response = 0.055 + Mth.clamp(this.wander, 0.0F, 2.0F) * 0.012;
			response += upwardFactor * 0.035;
			Vec3 current = new Vec3(this.flightX, this.flightY, this.flightZ);
			Vec3 blended = current.scale(1.0 - response).add(desired.scale(response));
			this.setVelocityFromDirection(blended);
		}

		private void setVelocityTowardTarget(ExperimentalConfig config, double response) {
			Vec3 toTarget = new Vec3(this.targetX - this.x, this.targetY - this.y, this.targetZ - this.z);
			if (toTarget.lengthSqr() < 1.0E-4) {
				this.chooseTarget(config, true);
				toTarget = new Vec3(this.targetX - this.x, this.targetY - this.y, this.targetZ - this.z);
			}
			Vec3 current = new Vec3(this.flightX, this.flightY, this.flightZ);
			Vec3 desired = this.clampFlightPitch(toTarget);
			this.setVelocityFromDirection(current.scale(1.0 - response).add(desired.scale(response)));
		}

		/**
		 * Returns a unit direction whose pitch is limited to [-0.22, 0.82] rad. While climbing in
		 * an arc the limit rises to 1.12, and while returning from one the descent limit drops to
		 * -0.52.
		 */
		private Vec3 clampFlightPitch(Vec3 direction) {
			if (direction.lengthSqr() < 1.0E-4) {
				return new Vec3(this.flightX, this.flightY, this.flightZ);
			}
			Vec3 normalized = direction.normalize();
			double horizontal = Math.sqrt(normalized.x * normalized.x + normalized.z * normalized.z);
			// A nearly vertical direction has no usable horizontal part, so a fixed climb or
			// descent slope along the current heading is used instead.
			if (horizontal < 1.0E-4) {
				return normalized.y >= 0.0 ? new Vec3(this.headingX * 0.72, 0.28, this.headingZ * 0.72).normalize() : new Vec3(this.headingX * 0.82, -0.18, this.headingZ * 0.82).normalize();
			}
			double pitchAngle = Math.atan2(normalized.y, horizontal);
			double maxRise = this.climbArcTicks > 0 && !this.climbArcReturning ? 1.12 : 0.82;
			double maxFall = this.climbArcTicks > 0 && this.climbArcReturning ? -0.52 : -0.22;
			pitchAngle = Mth.clamp(pitchAngle, maxFall, maxRise);
			double cos = Math.cos(pitchAngle);
			double sin = Math.sin(pitchAngle);
			return new Vec3(normalized.x / horizontal * cos, sin, normalized.z / horizontal * cos);
		}

	}

}

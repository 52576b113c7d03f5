/*
 * Creates and animates a camera-facing mist particle in three modes: ground mist, sky mist and
 * water-surface mist, chosen by a marker value passed as the spawn Y velocity. The constructor
 * reads the experimental config and the mist profile of the biome at the spawn point once, fixing
 * size, lifetime, opacities and fade distances. Each tick re-reads the config and removes the
 * particle when mist is disabled, its life is over or the camera is too far away. Otherwise it
 * recomputes drift from rain, thunder and nether storm intensity, moves, and eases alpha toward a
 * target built from lifetime, distance and day/night fades. A static counter tracks live
 * particles: the constructor increments it and remove decrements it at most once per particle.
 */
package com.quavolin.client.experimental.mist;

import com.quavolin.BloomMod;
import com.quavolin.client.compat.ShineWeatherInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.lavasteam.LavaSteamContactFadeEncoding;
import com.quavolin.client.experimental.render.ShineParticleRenderLayers;
import com.quavolin.client.experimental.weather.NetherStormController;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Client-only mist particle.
 */
public final class MistParticle extends SingleQuadParticle {
	/**
	 * Adds the source colour, weighted by its alpha, to what is already drawn, so overlapping mist
	 * only brightens.
	 */
	private static final BlendFunction ADDITIVE_BLEND = new BlendFunction(
			BlendFactor.SRC_ALPHA,
			BlendFactor.ONE
	);
	private static final BlendFunction ALPHA_BLEND = new BlendFunction(
			BlendFactor.SRC_ALPHA,
			BlendFactor.ONE_MINUS_SRC_ALPHA
	);
	/**
	 * The destination is scaled by one minus the source colour, so bright mist replaces more of
	 * the background than dark mist does, giving a softer glow than ADDITIVE_BLEND.
	 */
	private static final BlendFunction SOFT_ADDITIVE_BLEND = new BlendFunction(
			BlendFactor.SRC_ALPHA,
			BlendFactor.ONE_MINUS_SRC_COLOR
	);
	/**
	 * The layers are built in static initializers, so each pipeline is registered once, when this
	 * class is first loaded.
	 */
	private static final Layer ADDITIVE_LAYER = createLayer(
			"mist_additive_particle",
			ADDITIVE_BLEND
	);
	private static final Layer ALPHA_LAYER = createLayer(
			"mist_alpha_particle",
			ALPHA_BLEND
	);
	private static final Layer SOFT_ADDITIVE_LAYER = createLayer(
			"mist_soft_additive_particle",
			SOFT_ADDITIVE_BLEND
	);
	private static final float NEAR_FADE_SOFTNESS = 6.0F;
	/**
	 * Clock values in ticks of a 24000-tick day, used only by nightFactor.
	 */
	private static final long NIGHT_FADE_START = 11500L;
	private static final long NIGHT_START = 13000L;
	private static final long NIGHT_END = 23000L;
	private static final long DAY_FADE_START = 23000L;
	private static final long DAY_END = 24000L;
	/**
	 * Packed light value with block and sky light both at 15, so mist ignores world lighting.
	 */
	private static final int FULL_BRIGHT = 0x00F000F0;
	private static final int VARIANT_COUNT = 5;
	/**
	 * A spawn Y velocity near one of these markers selects the mode; they sit far outside any real
	 * particle speed.
	 */
	static final double WATER_SURFACE_MARKER = -1024.0D;
	static final double SKY_MARKER = 1024.0D;
	private static final float WATER_CONTACT_CLEARANCE = 0.045F;
	private static final float WATER_CONTACT_FADE_ANCHOR = 0.62F;
	/**
	 * Shared by every instance and only touched on the client thread through the constructor,
	 * remove and resetActiveCount.
	 */
	private static int activeCount = 0;

	private final float baseAlpha;
	private final float dayAlpha;
	private final float nightAlpha;
	private final float maxDistance;
	private final float farFadeRange;
	private final float nearFadeDistance;
	private final float phase;
	private final double driftX;
	private final double driftZ;
	private final double sideX;
	private final double sideZ;
	private final double baseDrift;
	private final boolean dayNightOpacityEnabled;
	/**
	 * Mutually exclusive with waterSurface; when both are false the particle is ground mist.
	 */
	private final boolean skyMist;
	private final boolean waterSurface;
	/**
	 * Block-floor Y of the water surface the particle touches, or NaN when it is not water-surface
	 * mist; only extract reads it.
	 */
	private final double contactSurfaceY;
	/**
	 * Guards remove so the shared counter drops only once, even if remove runs more than once.
	 */
	private boolean countedActive = true;
	/**
	 * Smoothed alpha carried between ticks; updateAlpha moves it 35% of the way to its target each
	 * tick.
	 */
	private float lastAlpha;

	private MistParticle(ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, SpriteSet sprites, RandomSource random) {
		super(level, x, y, z, velocityX, velocityY, velocityZ, sprites.first());
		// The config may be null here; every helper that takes it falls back to built-in defaults
		// in that case.
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		ExperimentalConfig.MistBiomeProfile profile = resolveProfile(level, x, y, z, config);
		int variant = random.nextInt(VARIANT_COUNT);
		// velocityY carries a marker selecting sky mist or water-surface mist
		this.skyMist = velocityY >= SKY_MARKER * 0.5D;
		// The thresholds sit halfway to each marker (at least 512 for sky, at most -512 for
		// water), so values near a marker still match.
		this.waterSurface = !this.skyMist && velocityY <= WATER_SURFACE_MARKER * 0.5D;
		this.contactSurfaceY = this.waterSurface ? Math.floor(y) : Double.NaN;
		this.hasPhysics = false;
		this.friction = 1.00F;
		// Ground and water mist live 110 to 200 ticks; sky mist derives its lifetime from the
		// configured seconds.
		this.lifetime = skyMist ? skyLifetime(config, random) : 110 + random.nextInt(91);
		double baseSize = skyMist ? skySize(config) : profile.size;
		// Example: profile size 2.0, variant multiplier 1.5 and random multiplier 0.8 give a quad
		// size of 2.4.
		this.quadSize = (float) (baseSize * variantSizeMultiplier(config, variant) * randomSizeMultiplier(config, random));
		double resolvedAlpha = skyMist ? skyOpacity(config) : profile.opacity;
		this.baseAlpha = (float) resolvedAlpha;
		this.dayAlpha = skyMist ? this.baseAlpha : (float) profile.dayOpacity;
		this.nightAlpha = skyMist ? this.baseAlpha : (float) profile.nightOpacity;
		this.maxDistance = skyMist ? skyMaxDistance(config, profile) : (float) Math.max(profile.viewDistance, profile.depthDistance);
		this.farFadeRange = skyMist ? skyFarFadeRange(config) : (float) profile.farFadeRange;
		this.nearFadeDistance = skyMist ? 0.0F : (float) resolveNearFadeDistance(level, x, y, z, config, profile);
		// Day/night opacity applies only to non-sky mist that spawns where sky light reaches;
		// elsewhere baseAlpha is used unchanged.
		this.dayNightOpacityEnabled = !skyMist && level.getBrightness(LightLayer.SKY, BlockPos.containing(x, y, z)) > 0;
		this.phase = random.nextFloat() * Mth.TWO_PI;
		double driftAngle = random.nextDouble() * Math.PI * 2.0D;
		// driftX/driftZ is a random horizontal unit direction and sideX/sideZ is that direction
		// turned 90 degrees, used for sideways sway.
		this.driftX = Math.cos(driftAngle);
		this.driftZ = Math.sin(driftAngle);
		this.sideX = Math.cos(driftAngle + Math.PI / 2.0D);
		this.sideZ = Math.sin(driftAngle + Math.PI / 2.0D);
		// Ground mist drifts 0.0012 to 0.0032 blocks per tick. Sky mist scales the configured sky
		// drift by a random 0.45 to 1.2.
		this.baseDrift = skyMist ? skyDrift(config) * (0.45D + random.nextDouble() * 0.75D) : 0.0012D + random.nextDouble() * 0.0020D;
		this.roll = this.phase;
		this.oRoll = this.roll;
		this.xd = velocityX;
		this.yd = skyMist ? 0.0D : waterSurface ? 0.0010D : velocityY;
		this.zd = velocityZ;
		// Starts invisible, so the first ticks fade in through the smoothing in updateAlpha rather
		// than popping in.
		this.setAlpha(0.0F);
		this.setSprite(sprites.get(variant, 4));
		this.applyNeutralColor();
		// Counted only after construction has finished without throwing, which matches
		// countedActive starting as true.
		activeCount++;
	}

	/**
	 * Fabric passes the sprite set to Provider::new once the particle's sprites are loaded.
	 */
	public static void registerFactory() {
		ParticleProviderRegistry.getInstance().register(
				BloomMod.MIST_PARTICLE,
				(ParticleProviderRegistry.PendingParticleProvider<SimpleParticleType>) Provider::new
		);
	}

	static int activeCount() {
		return activeCount;
	}

	/**
	 * Puts the counter back to zero. Later removals of older particles cannot push it below zero
	 * because remove clamps at zero.
	 */
	static void resetActiveCount() {
		activeCount = 0;
	}

	@Override
	public void tick() {
		// Previous position and roll are saved first, so extract can interpolate between the last
		// tick and this one.
		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;
		this.oRoll = this.roll;

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null || !config.enabled || !config.mistEnabled) {
			this.remove();
			return;
		}

		// The age is compared before it is increased, so a particle with lifetime 150 runs ticks
		// at ages 0 through 149 and is removed on the next tick.
		if (this.age++ >= this.lifetime) {
			this.remove();
			return;
		}

		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.gameRenderer == null || minecraft.gameRenderer.mainCamera() == null) {
			this.remove();
			return;
		}

		Vec3 cameraPos = minecraft.gameRenderer.mainCamera().position();
		float distanceSquared = (float) cameraPos.distanceToSqr(this.x, this.y, this.z);
		// Squared distances are compared to avoid a square root. updateAlpha takes the root later
		// for its fade maths.
		if (distanceSquared > this.maxDistance * this.maxDistance) {
			this.remove();
			return;
		}

		// Velocity is fully recomputed before the move. setPos moves the particle directly with no
		// collision, matching hasPhysics being false.
		this.updateMotion(config);
		this.setPos(this.x + this.xd, this.y + this.yd, this.z + this.zd);
		this.updateAlpha(config, distanceSquared);
	}

	@Override
	public Layer getLayer() {
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		// Mode 0 picks additive and mode 1 the shared soft-alpha layer. Any other value, including
		// the fallback of 2 when there is no config, picks soft additive.
		int blendMode = config == null ? 2 : config.mistBlendMode;
		return switch (blendMode) {
			case 0 -> ADDITIVE_LAYER;
			case 1 -> ShineParticleRenderLayers.softAlpha();
			default -> SOFT_ADDITIVE_LAYER;
		};
	}

	@Override
	public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
		// Only water-surface mist needs the custom path below; other modes use the default quad
		// extraction.
		if (!this.waterSurface) {
			super.extract(renderState, camera, partialTick);
			return;
		}

		Quaternionf rotation = new Quaternionf();
		this.getFacingCameraMode().setRotation(rotation, camera, partialTick);
		if (this.roll != 0.0F) {
			rotation.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));
		}

		Vec3 cameraPos = camera.position();
		float renderX = (float) (Mth.lerp(partialTick, this.xo, this.x) - cameraPos.x());
		float renderY = (float) (Mth.lerp(partialTick, this.yo, this.y) - cameraPos.y());
		float renderZ = (float) (Mth.lerp(partialTick, this.zo, this.z) - cameraPos.z());
		float size = this.getQuadSize(partialTick);
		float contactY = (float) (this.contactSurfaceY - cameraPos.y());
		// Raises the quad just enough to keep its centre at least the clearance plus 62% of the
		// size above the contact surface. Example: surface 63, particle at 63.2, size 1.0 give 63
		// + 0.045 + 0.62 - 63.2 = 0.465 of lift.
		float lift = Math.max(0.0F, contactY + WATER_CONTACT_CLEARANCE + size * WATER_CONTACT_FADE_ANCHOR - renderY);
		float oldQuadSize = this.quadSize;
		// quadSize is swapped for its encoded form only while the quad is written, then restored,
		// so getQuadSize and later ticks keep the real size.
		this.quadSize = LavaSteamContactFadeEncoding.encode(oldQuadSize);
		this.extractRotatedQuad(renderState, rotation, renderX, renderY + lift, renderZ, partialTick);
		this.quadSize = oldQuadSize;
	}

	@Override
	public void remove() {
		if (this.countedActive) {
			this.countedActive = false;
			// Clamped at zero so a removal after resetActiveCount cannot make the count negative.
			activeCount = Math.max(0, activeCount - 1);
		}
		super.remove();
	}

	@Override
	public int getLightCoords(float partialTick) {
		return FULL_BRIGHT;
	}

	private void updateMotion(ExperimentalConfig config) {
		float rain = ShineWeatherInterop.rain(this.level);
		float thunder = ShineWeatherInterop.thunder(this.level);
		float netherStorm = NetherStormController.intensity(this.level);
		double animationSpeed = Mth.clamp(config.mistAnimationSpeed, 0.0D, 4.0D);
		// Scaled time: with the animation speed clamped to 0..4, the age advances at 0.32 to 2.64
		// units per tick, so every sine wave below speeds up together.
		double t = this.age * (0.32D + animationSpeed * 0.58D);

		if (this.skyMist) {
			updateSkyMistMotion(config, rain, thunder, netherStorm, t);
			return;
		}

		double rainDrift = Mth.clamp(config.mistRainDrift, 0.0D, 0.16D);
		double thunderDrift = Mth.clamp(config.mistThunderDrift, 0.0D, 0.16D);
		// Weather adds to the random base drift; rain drift and thunder drift are each clamped to
		// at most 0.16 blocks per tick.
		double drift = this.baseDrift + rain * rainDrift + thunder * thunderDrift;
		double stormSpeed = netherStorm * Mth.clamp(config.mistNetherStormMistSpeed, 0.0D, 1.25D);
		double stormDirection = Math.toRadians(Mth.clamp(config.mistNetherStormFlowDirection, 0.0D, 360.0D));
		// The pulse swings between 0.36 and 1.0, so forward drift speeds up and slows down without
		// reversing.
		double pulse = 0.68D + Math.sin(t * 0.045D + this.phase) * 0.32D;
		double sideWave = Math.sin(t * 0.035D + this.phase * 1.7D) * (0.0015D + drift * 0.20D);
		// Nether storm flow adds a shared velocity along the configured compass angle, so all mist
		// leans the same way during a storm.
		this.xd = this.driftX * drift * pulse + this.sideX * sideWave
				+ Math.cos(stormDirection) * stormSpeed;
		this.zd = this.driftZ * drift * pulse + this.sideZ * sideWave
				+ Math.sin(stormDirection) * stormSpeed;
		// The vertical velocity is a small bob plus rises from weather; only the nether storm term
		// may be negative and push mist downward.
		this.yd = Math.sin(t * 0.040D + this.phase) * 0.0045D
				+ rain * Mth.clamp(config.mistRainRise, 0.0D, 0.08D)
				+ thunder * Mth.clamp(config.mistThunderRise, 0.0D, 0.08D)
				+ netherStorm * Mth.clamp(config.mistNetherStormRise, -0.20D, 0.20D);
		// Roll wobbles around the random start angle, and the wobble grows in rain and thunder.
		this.roll = this.phase + (float) Math.sin(t * 0.025D + this.phase) * (0.18F + rain * 0.12F + thunder * 0.18F);
	}

	private void updateSkyMistMotion(ExperimentalConfig config, float rain, float thunder, float netherStorm, double t) {
		double rainDrift = Mth.clamp(config.mistRainDrift, 0.0D, 0.16D);
		double thunderDrift = Mth.clamp(config.mistThunderDrift, 0.0D, 0.16D);
		// Unlike ground mist, weather also scales the base drift here: from 0.72 times in clear
		// weather up to 1.65 times in full rain and thunder.
		double drift = this.baseDrift * (0.72D + rain * 0.38D + thunder * 0.55D)
				+ rain * rainDrift + thunder * thunderDrift;
		double stormSpeed = netherStorm * Mth.clamp(config.mistNetherStormMistSpeed, 0.0D, 1.25D);
		double stormDirection = Math.toRadians(Mth.clamp(config.mistNetherStormFlowDirection, 0.0D, 360.0D));
		double pulse = 0.70D + Math.sin(t * 0.035D + this.phase) * 0.30D;
		double sideWave = Math.sin(t * 0.026D + this.phase * 1.9D) * (0.0025D + drift * 0.22D);

		this.xd = this.driftX * drift * pulse + this.sideX * sideWave + Math.cos(stormDirection) * stormSpeed;
		this.zd = this.driftZ * drift * pulse + this.sideZ * sideWave + Math.sin(stormDirection) * stormSpeed;
		// Sky mist rises at a steady configured rate (-0.04 to 0.08) instead of bobbing around
		// zero.
		this.yd = skyRise(config)
				+ netherStorm * Mth.clamp(config.mistNetherStormRise, -0.20D, 0.20D)
				+ Math.sin(t * 0.030D + this.phase) * 0.0028D;
		this.roll = this.phase + (float) Math.sin(t * 0.020D + this.phase) * (0.11F + rain * 0.06F + thunder * 0.10F);
	}

	private void updateAlpha(ExperimentalConfig config, float distanceSquared) {
		float lifetimeFade = this.lifetimeFadeFactor();
		float distance = Mth.sqrt(distanceSquared);
		float nearFade = this.nearFadeFactor(distance);
		// Keeps the far fade out of the near-fade zone and never narrower than one block, which
		// also prevents division by zero. Example: maxDistance 40, farFadeRange 12, near fade 8
		// give min(12, 32) = 12.
		float fadeRange = Math.min(this.farFadeRange, Math.max(1.0F, this.maxDistance - Math.max(0.0F, this.nearFadeDistance)));
		// Full opacity up to maxDistance minus fadeRange, falling linearly to zero at maxDistance.
		// With the numbers above, distance 34 gives (40 - 34) / 12 = 0.5.
		float farFade = Mth.clamp((this.maxDistance - distance) / fadeRange, 0.0F, 1.0F);
		float rain = ShineWeatherInterop.rain(this.level);
		float thunder = ShineWeatherInterop.thunder(this.level);
		float netherStorm = NetherStormController.intensity(this.level);
		float rainBoost = (float) Mth.clamp(config.mistRainAlphaBoost, 0.0D, 2.0D);
		float thunderBoost = (float) Mth.clamp(config.mistThunderAlphaBoost, 0.0D, 2.0D);
		float stormBoost = (float) Mth.clamp(config.mistNetherStormAlphaBoost, 0.0D, 4.0D);
		float stormSkyBoost = (float) Mth.clamp(config.mistNetherStormSkyAlphaBoost, 0.0D, 4.0D);
		// Sky mist multiplies by a weather factor clamped to 0..2, so it is invisible when rain,
		// thunder and storm intensity are all zero. Ground mist adds weather boosts to its base
		// opacity and also applies the near fade.
		float alpha = this.skyMist
				? this.currentBaseAlpha()
						* Mth.clamp(rain + thunder * 0.35F + netherStorm * (1.0F + stormSkyBoost), 0.0F, 2.0F)
						* lifetimeFade
						* farFade
				: (this.currentBaseAlpha() + rain * rainBoost + thunder * thunderBoost
						+ netherStorm * stormBoost)
						* lifetimeFade
						* nearFade
						* farFade;
		// Exponential smoothing: starting at 0 with a steady target of 0.5, alpha becomes 0.175
		// after one tick and about 0.289 after two.
		this.lastAlpha = Mth.lerp(0.35F, this.lastAlpha, Mth.clamp(alpha, 0.0F, 1.0F));
		this.setAlpha(this.lastAlpha);
	}

	private float lifetimeFadeFactor() {
		if (!this.skyMist) {
			// A half sine wave over the lifetime: zero at spawn and at death, peaking at 1
			// halfway. Example: lifetime 150 at age 75 gives 1.
			return (float) Math.sin(Math.PI / Math.max(1.0F, this.lifetime) * this.age);
		}

		float life = Math.max(1.0F, this.lifetime);
		// Sky mist fades in over at most 28 ticks and fades out over the last 28% of its life.
		// Example: life 180 fades in over 28 ticks and out from tick 129.6 to 180.
		float fadeIn = smoothstep(0.0F, Math.min(28.0F, life * 0.16F), this.age);
		float fadeOut = 1.0F - smoothstep(life * 0.72F, life, this.age);
		return fadeIn * fadeOut;
	}

	private float currentBaseAlpha() {
		if (!this.dayNightOpacityEnabled) {
			return this.baseAlpha;
		}
		// Uses the overworld clock even in other dimensions; nightFactor wraps it into one day.
		float night = nightFactor(this.level.getOverworldClockTime());
		return Mth.lerp(night, this.dayAlpha, this.nightAlpha);
	}

	private float nearFadeFactor(float distance) {
		// Zero or less disables the near fade, as decided by resolveNearFadeDistance.
		if (this.nearFadeDistance <= 0.0F) {
			return 1.0F;
		}

		float fadeStart = Math.max(0.0F, this.nearFadeDistance);
		float fadeEnd = Math.min(this.maxDistance, fadeStart + NEAR_FADE_SOFTNESS);
		// Taken when maxDistance leaves no room for a soft ramp. It becomes a hard cut: invisible
		// at or inside fadeStart and fully visible beyond it.
		if (fadeEnd <= fadeStart) {
			return distance > fadeStart ? 1.0F : 0.0F;
		}
		return smoothstep(fadeStart, fadeEnd, distance);
	}

	private void applyNeutralColor() {
		this.setColor(1.0F, 1.0F, 1.0F);
	}

	private static ExperimentalConfig.MistBiomeProfile resolveProfile(ClientLevel level, double x, double y, double z, ExperimentalConfig config) {
		if (config == null) {
			return ExperimentalConfig.MistBiomeProfile.defaults();
		}
		BlockPos pos = BlockPos.containing(x, y, z);
		// Biomes without a registry key fall back to the plains profile id.
		String biomeId = level.getBiome(pos).unwrapKey()
				.map(key -> key.identifier().toString())
				.orElse("minecraft:plains");
		return config.resolvedMistProfile(biomeId);
	}

	private static double resolveNearFadeDistance(ClientLevel level, double x, double y, double z, ExperimentalConfig config, ExperimentalConfig.MistBiomeProfile particleProfile) {
		double particleNearFade = particleProfile.nearFadeDistance;
		if (config == null) {
			return particleNearFade;
		}

		Minecraft minecraft = Minecraft.getInstance();
		// When the particle is in the player's current level, the profile of the biome the player
		// stands in can shrink or disable the near fade.
		if (minecraft != null && minecraft.level == level && minecraft.player != null) {
			var playerPos = minecraft.player.blockPosition();
			String playerBiomeId = level.getBiome(playerPos).unwrapKey()
					.map(key -> key.identifier().toString())
					.orElse("minecraft:plains");
			double playerNearFade = config.resolvedMistProfile(playerBiomeId).nearFadeDistance;
			if (playerNearFade <= 0.0) {
				return 0.0;
			}
			// Takes the smaller of the two distances. Example: particle biome 10 and player biome
			// 4 give 4.
			return Math.min(particleNearFade, playerNearFade);
		}

		// Without a player in this level, the global setting can still switch the near fade off.
		if (config.mistNearFadeDistance <= 0.0) {
			return 0.0;
		}

		return particleNearFade;
	}

	private static double randomSizeMultiplier(ExperimentalConfig config, RandomSource random) {
		double variation = Mth.clamp(config == null ? 0.25D : config.mistSizeVariation, 0.0D, 1.0D);
		if (variation <= 0.0D) {
			return 1.0D;
		}
		// Uniform in [1 - v, 1 + v]. Example: the default v = 0.25 gives 0.75 to 1.25.
		return 1.0D - variation + random.nextDouble() * variation * 2.0D;
	}

	private static double variantSizeMultiplier(ExperimentalConfig config, int variant) {
		if (config == null) {
			return 1.0D;
		}
		// Variant indices 0 to 4 map to the configured variant 1 to 5 multipliers.
		double multiplier = switch (variant) {
			case 1 -> config.mistVariant2SizeMultiplier;
			case 2 -> config.mistVariant3SizeMultiplier;
			case 3 -> config.mistVariant4SizeMultiplier;
			case 4 -> config.mistVariant5SizeMultiplier;
			default -> config.mistVariant1SizeMultiplier;
		};
		return Mth.clamp(multiplier, 0.25D, 3.0D);
	}

	private static int skyLifetime(ExperimentalConfig config, RandomSource random) {
		double seconds = config == null ? 9.0D : Mth.clamp(config.mistSkyLifetimeSeconds, 1.0D, 30.0D);
		// Seconds become ticks at 20 per second, with ±22% jitter and a floor of 10 ticks.
		// Example: 9 seconds gives 140 to 219 ticks.
		return Math.max(10, Mth.floor(seconds * 20.0D * (0.78D + random.nextDouble() * 0.44D)));
	}

	private static double skySize(ExperimentalConfig config) {
		return config == null ? 12.0D : Mth.clamp(config.mistSkySize, 0.5D, 36.0D);
	}

	private static double skyOpacity(ExperimentalConfig config) {
		return config == null ? 0.42D : Mth.clamp(config.mistSkyOpacity, 0.0D, 2.0D);
	}

	private static double skyDrift(ExperimentalConfig config) {
		return config == null ? 0.026D : Mth.clamp(config.mistSkyDrift, 0.0D, 0.20D);
	}

	private static double skyRise(ExperimentalConfig config) {
		return config == null ? 0.0D : Mth.clamp(config.mistSkyRise, -0.04D, 0.08D);
	}

	private static float skyMaxDistance(ExperimentalConfig config, ExperimentalConfig.MistBiomeProfile profile) {
		double height = config == null ? 24.0D : Mth.clamp(config.mistSkyHeight, 4.0D, 96.0D);
		double range = config == null ? 28.0D : Mth.clamp(config.mistSkyRange, 2.0D, 96.0D);
		double size = skySize(config);
		// The distance must cover the diagonal from camera to sky mist plus room for the quad.
		// With defaults, sqrt(24² + 28²) ≈ 36.9 plus 12 × 1.75 = 21 gives about 57.9, unless the
		// profile distance is larger.
		return (float) Math.max(
				Math.max(profile.viewDistance, profile.depthDistance),
				Math.sqrt(height * height + range * range) + size * 1.75D
		);
	}

	private static float skyFarFadeRange(ExperimentalConfig config) {
		double range = config == null ? 28.0D : Mth.clamp(config.mistSkyRange, 2.0D, 96.0D);
		// Example: the default range 28 gives 15.4; the clamp keeps the result between 8 and 48.
		return (float) Mth.clamp(range * 0.55D, 8.0D, 48.0D);
	}

	private static Layer createLayer(String name, BlendFunction blendFunction) {
		// Every mist layer shares the vanilla particle vertex shader, the soft-alpha fragment
		// shader, quad topology and the depth settings below; only the blend function differs.
		return new Layer(
				true,
				TextureAtlas.LOCATION_PARTICLES,
				RenderPipelines.register(
						RenderPipeline.builder(new RenderPipeline.Snippet[]{
										RenderPipelines.MATRICES_FOG_SNIPPET
								})
								.withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/" + name))
								.withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
								.withVertexShader(Identifier.withDefaultNamespace("core/particle"))
								.withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
								.withVertexBinding(0, DefaultVertexFormat.PARTICLE)
								.withPrimitiveTopology(PrimitiveTopology.QUADS)
								.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
								.withCull(true)
								.withColorTargetState(new ColorTargetState(blendFunction))
								.build()
				)
		);
	}

	private static float nightFactor(long dayTime) {
		// Day 0 to 11500 returns 0; the value ramps up until 13000, stays 1 through 23000, then
		// ramps down to 24000. Example: 12250 sits halfway up the ramp and gives 0.5.
		long wrapped = Math.floorMod(dayTime, DAY_END);
		if (wrapped >= NIGHT_START && wrapped <= NIGHT_END) {
			return 1.0F;
		}
		if (wrapped >= NIGHT_FADE_START && wrapped < NIGHT_START) {
			return smoothstep(NIGHT_FADE_START, NIGHT_START, wrapped);
		}
		// The check is strictly greater than 23000 because 23000 itself already returned 1 in the
		// full-night branch.
		if (wrapped > DAY_FADE_START && wrapped < DAY_END) {
			return 1.0F - smoothstep(DAY_FADE_START, DAY_END, wrapped);
		}
		return 0.0F;
	}

	private static float smoothstep(float edge0, float edge1, float value) {
		// Cubic Hermite ease. Callers keep edge1 above edge0, so the division is well defined.
		float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * Holds the sprite set supplied at registration and hands it, with the spawn velocity that may
	 * carry a marker, to every new particle.
	 */
	private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, RandomSource random) {
			return new MistParticle(level, x, y, z, velocityX, velocityY, velocityZ, this.sprites, random);
		}
	}
}

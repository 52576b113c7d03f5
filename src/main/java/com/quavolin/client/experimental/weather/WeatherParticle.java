/*
 * Client-side weather particle that draws one of four kinds from a shared sprite set: falling
 * snow, slow passive snow, drifting dust, or nether storm ash. The spawner picks the kind through
 * the x speed it passes in. The constructor rolls per-particle random traits once: sprite, phase,
 * jitter, drift, size, opacity and colour. Each tick re-reads the live config, removes the
 * particle if its kind is disabled or its weather has ended, then recomputes velocity, moves and
 * refades alpha. Two static counters track live particles so the spawner can query them, and
 * remove keeps them in step.
 */
package com.quavolin.client.experimental.weather;

import com.quavolin.BloomMod;
import com.quavolin.client.compat.ShineWeatherInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ShineParticleRenderLayers;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public final class WeatherParticle extends SingleQuadParticle {
	private static final BlendFunction WEATHER_BLEND = new BlendFunction(
		BlendFactor.SRC_ALPHA,
		BlendFactor.ONE_MINUS_SRC_ALPHA
	);
	private static final Layer WEATHER_LAYER = new Layer(
		true,
		TextureAtlas.LOCATION_PARTICLES,
		RenderPipelines.register(
			RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
				.withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/weather_particle"))
				.withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
				.withVertexShader(Identifier.withDefaultNamespace("core/particle"))
				.withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
				.withVertexBinding(0, DefaultVertexFormat.PARTICLE)
				.withPrimitiveTopology(PrimitiveTopology.QUADS)
				.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
				.withCull(false)
				.withColorTargetState(new ColorTargetState(WEATHER_BLEND))
				.build()
		)
	);
	/**
	 * Returned by getLightCoords for every particle, so light levels at the particle's position
	 * never dim it.
	 */
	private static final int FULL_BRIGHT = 15_728_880;
	/**
	 * Snow sprites are chosen from indices 1 through 4 out of a denominator of 4; dust and storm
	 * particles keep the first sprite.
	 */
	private static final int SNOW_FIRST_SPRITE_INDEX = 1;
	private static final int SNOW_SPRITE_COUNT = 4;
	private static final int SPRITE_INDEX_DENOMINATOR = 4;

	/**
	 * Shared across all instances and mutated on the client tick thread. Incremented once per
	 * construction and decremented once per removal, guarded by countedActive.
	 */
	private static int activeCount;
	private static int passiveSnowActiveCount;

	private final boolean dust;
	private final boolean netherStorm;
	private final boolean passiveSnow;
	private final float baseAlpha;
	private final double phase;
	private final double speedJitter;
	private final boolean snowRotationActive;
	private final double snowRotationDirection;
	private final double snowRotationRandom;
	private final double snowSwayPhase;
	private final double snowSwaySpeedJitter;
	private final double snowDriftX;
	private final double snowDriftZ;
	private final double snowAngleJitter;
	/**
	 * Starts true because the constructor counts the particle; remove flips it so a second remove
	 * call cannot decrement the counters twice.
	 */
	private boolean countedActive = true;

	private WeatherParticle(
		ClientLevel level,
		double x,
		double y,
		double z,
		double xSpeed,
		double ySpeed,
		double zSpeed,
		SpriteSet sprites,
		RandomSource random
	) {
		super(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites.first());
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		// The particle kind is encoded in the x speed passed by the spawner.
		this.passiveSnow = xSpeed >= 5.5D;
		this.netherStorm = !this.passiveSnow && xSpeed >= 3.5D;
		this.dust = !this.passiveSnow && !this.netherStorm && xSpeed >= 1.5D;
		if (this.dust || this.netherStorm) {
			this.setSprite(sprites.first());
		} else {
			// Passive snow also takes this branch, so both snow kinds draw a random flake sprite.
			this.setSprite(sprites.get(SNOW_FIRST_SPRITE_INDEX + random.nextInt(SNOW_SPRITE_COUNT), SPRITE_INDEX_DENOMINATOR));
		}
		// Every kind draws the same sequence of random values below, even the snow-only ones, so
		// the number of draws per particle does not depend on its kind.
		this.phase = random.nextDouble() * Math.PI * 2.0D;
		// Scales movement speed per particle into the range 0.72 to 1.28.
		this.speedJitter = 0.72D + random.nextDouble() * 0.56D;
		boolean snow = !this.dust && !this.netherStorm && !this.passiveSnow;
		// Falls back to a 65 percent chance of spinning when no config is loaded; out-of-range
		// settings clamp to 0 through 1.
		double rotationChance = config == null ? 0.65D : Mth.clamp(config.weatherSnowRotationChance, 0.0D, 1.0D);
		this.snowRotationActive = snow && random.nextDouble() < rotationChance;
		this.snowRotationDirection = random.nextBoolean() ? 1.0D : -1.0D;
		this.snowRotationRandom = random.nextDouble();
		this.snowSwayPhase = random.nextDouble() * Math.PI * 2.0D;
		this.snowSwaySpeedJitter = 0.65D + random.nextDouble() * 0.85D;
		double driftAngle = random.nextDouble() * Math.PI * 2.0D;
		double driftAmount = random.nextDouble();
		this.snowDriftX = Math.cos(driftAngle) * driftAmount;
		this.snowDriftZ = Math.sin(driftAngle) * driftAmount;
		this.snowAngleJitter = 0.7D + random.nextDouble() * 0.7D;
		// No collision physics; movement is handled by tick, which for every kind except regular
		// snow checks the block ahead itself and removes the particle there.
		this.hasPhysics = false;
		this.friction = 1.0F;
		// Lifetime and size are fixed at spawn, so later config changes only affect newly spawned
		// particles. Motion, visibility and fading still follow the live config each tick.
		this.lifetime = randomLifetime(random, this.dust, this.netherStorm, this.passiveSnow, config);
		this.quadSize = (float) (baseSize(config, level, this.dust, this.netherStorm, this.passiveSnow) * (0.75D + random.nextDouble() * 0.65D));
		double alphaJitter = this.dust
			? 0.9D + random.nextDouble() * 0.35D
			: this.passiveSnow
				? 0.84D + random.nextDouble() * 0.24D
				: 0.72D + random.nextDouble() * 0.36D;
		// The per-kind opacity may exceed 1 before this; multiplying by the jitter and clamping to
		// 0 through 1 gives the peak alpha that updateAlpha scales down.
		this.baseAlpha = (float) Mth.clamp(baseOpacity(config, level, this.dust, this.netherStorm, this.passiveSnow) * alphaJitter, 0.0D, 1.0D);
		applyColor(random);
		// Spawns invisible; updateAlpha raises alpha on the first tick so particles fade in
		// instead of popping.
		this.setAlpha(0.0F);
		activeCount++;
		if (this.passiveSnow) {
			passiveSnowActiveCount++;
		}
	}

	public static void registerFactory() {
		ParticleProviderRegistry.getInstance().register(BloomMod.WEATHER_PARTICLE, Provider::new);
	}

	static int activeCount() {
		return activeCount;
	}

	static int passiveSnowActiveCount() {
		return passiveSnowActiveCount;
	}

	/**
	 * Zeroes both counters outright; later remove calls from particles still alive clamp at zero
	 * instead of going negative.
	 */
	static void resetActiveCount() {
		activeCount = 0;
		passiveSnowActiveCount = 0;
	}

	@Override
	public void tick() {
		// Stores the previous position and roll before anything moves, so rendering can
		// interpolate between ticks.
		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;
		this.oRoll = this.roll;

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		// Removes the particle as soon as its kind is switched off or its weather source ends:
		// storm intensity for ash, rain strength for regular snow. Dust and passive snow need only
		// their enable flags.
		if (config == null
			|| !config.enabled
			|| !config.weatherParticlesEnabled
			|| this.netherStorm && (!config.netherStormParticlesEnabled || NetherStormController.intensity(this.level) <= 0.0F)
			|| this.dust && !config.weatherDustParticlesEnabled
			|| this.passiveSnow && !config.weatherPassiveSnowEnabled
			|| !this.dust && !this.netherStorm && !this.passiveSnow && (!config.weatherSnowParticlesEnabled || ShineWeatherInterop.rain(this.level) <= 0.0F)) {
			this.remove();
			return;
		}

		// Post-increment means a lifetime of 100 lets the particle move on ages 0 to 99 and
		// removes it when age reaches 100.
		if (this.age++ >= this.lifetime) {
			this.remove();
			return;
		}

		this.updateMotion(config);

		double nextX = this.x + this.xd;
		double nextY = this.y + this.yd;
		double nextZ = this.z + this.zd;
		// Regular snow skips this test and falls through terrain. The other kinds vanish the
		// moment their next position would enter a solid block.
		if ((this.dust || this.netherStorm || this.passiveSnow) && this.blocked(nextX, nextY, nextZ)) {
			this.remove();
			return;
		}

		this.setPos(nextX, nextY, nextZ);
		// Alpha is computed after the age increment and move, so progress is measured against the
		// updated age.
		this.updateAlpha(config);
	}

	@Override
	public Layer getLayer() {
		return ShineParticleRenderLayers.softAlpha();
	}

	@Override
	public void remove() {
		// Decrements only once per particle, then hands off to the base removal.
		if (this.countedActive) {
			this.countedActive = false;
			activeCount = Math.max(0, activeCount - 1);
			if (this.passiveSnow) {
				passiveSnowActiveCount = Math.max(0, passiveSnowActiveCount - 1);
			}
		}
		super.remove();
	}

	@Override
	public int getLightCoords(float partialTicks) {
		return FULL_BRIGHT;
	}

	private void updateMotion(ExperimentalConfig config) {
		// Wind direction is in degrees clamped to 0 through 360. Forward is the unit vector along
		// it in the x-z plane, and side is that vector rotated 90 degrees, used for crosswise
		// sway.
		double direction = Math.toRadians(Mth.clamp(config.weatherParticleWindDirection, 0.0D, 360.0D));
		double forwardX = Math.cos(direction);
		double forwardZ = Math.sin(direction);
		double sideX = Math.cos(direction + Math.PI / 2.0D);
		double sideZ = Math.sin(direction + Math.PI / 2.0D);
		// The phase, up to 2π, shifts each particle's oscillations by up to about 56 ticks so
		// neighbours do not sway in unison.
		double time = this.age + this.phase * 9.0D;

		if (this.passiveSnow) {
			double passiveDirection = Math.toRadians(Mth.clamp(config.weatherPassiveSnowDirection, 0.0D, 360.0D));
			double passiveForwardX = Math.cos(passiveDirection);
			double passiveForwardZ = Math.sin(passiveDirection);
			double passiveSideX = Math.cos(passiveDirection + Math.PI / 2.0D);
			double passiveSideZ = Math.sin(passiveDirection + Math.PI / 2.0D);
			double speed = Mth.clamp(config.weatherPassiveSnowSpeed, 0.0D, 6.0D);
			double wind = Mth.clamp(config.weatherPassiveSnowWindStrength, 0.0D, 8.0D);
			double swayStrength = Mth.clamp(config.weatherPassiveSnowSwayStrength, 0.0D, 4.0D);
			double swaySpeed = Mth.clamp(config.weatherPassiveSnowSwaySpeed, 0.0D, 3.0D);
			double randomDrift = Mth.clamp(config.weatherPassiveSnowRandomDrift, 0.0D, 4.0D);
			// With speed 1 and jitter 1 this gives a fall of 0.014 blocks per tick, roughly a
			// tenth of regular snow's 0.08.
			double downward = (0.004D + speed * 0.010D) * this.speedJitter;
			double forward = (0.0008D + wind * 0.0026D) * this.speedJitter;
			double sway = Math.sin(time * (0.012D + swaySpeed * 0.018D) * this.snowSwaySpeedJitter + this.snowSwayPhase) * (0.0012D + swayStrength * 0.0036D);
			double randomHorizontal = randomDrift * 0.0012D;
			this.xd = passiveForwardX * forward
				+ passiveSideX * sway
				+ this.snowDriftX * randomHorizontal;
			this.zd = passiveForwardZ * forward
				+ passiveSideZ * sway
				+ this.snowDriftZ * randomHorizontal;
			this.yd = -downward + Math.sin(time * 0.029D + this.phase) * 0.0013D;
			double rotationSpeed = Mth.clamp(config.weatherPassiveSnowRotationSpeed, 0.0D, 3.0D);
			// Roll grows linearly with age at a rate between 0.006 and 0.012 radians per tick per
			// unit of rotation speed, clockwise or counter-clockwise by the rolled direction.
			this.roll = (float) (this.phase + this.age * rotationSpeed * this.snowRotationDirection * (0.006D + this.snowRotationRandom * 0.006D));
			return;
		}

		if (this.netherStorm) {
			double storm = Mth.clamp(NetherStormController.intensity(this.level), 0.0F, 1.0F);
			double speed = Mth.clamp(config.netherStormParticleSpeed, 0.0D, 6.0D);
			double wind = Mth.clamp(config.netherStormParticleWindStrength, 0.0D, 100.0D);
			// Gust strength pulses by ±0.22 around 0.70 and rises with storm intensity. With
			// intensity 1 and the sine at zero it is 1.0, so wind 2 gives a horizontal speed of
			// 0.023 at jitter 1.
			double gust = 0.70D + Math.sin(time * 0.061D + this.phase) * 0.22D + storm * 0.30D;
			double horizontal = (0.003D + wind * 0.010D) * this.speedJitter * gust;
			double sideWave = Math.sin(time * 0.085D + this.phase) * (0.002D + wind * 0.0014D);
			this.xd = forwardX * horizontal + sideX * sideWave;
			this.zd = forwardZ * horizontal + sideZ * sideWave;
			this.yd = -(0.008D + speed * 0.010D) * this.speedJitter + Math.sin(time * 0.053D + this.phase) * 0.0025D;
			this.roll = (float) (this.phase + Math.sin(time * 0.045D + this.phase) * 0.36D);
			return;
		}

		if (this.dust) {
			double rain = ShineWeatherInterop.rain(this.level);
			double thunder = ShineWeatherInterop.thunder(this.level);
			// Thunder counts at 65 percent toward the weather factor, which is capped at 1, so
			// full rain alone already saturates it.
			double weather = Mth.clamp(rain + thunder * 0.65F, 0.0D, 1.0D);
			// Base speed and wind interpolate between their day and night settings by the
			// spawner's night amount.
			double baseSpeed = nightBlend(this.level, config.weatherDustSpeed, config.weatherDustNightSpeed, 0.0D, 6.0D);
			double rainSpeedBoost = Mth.clamp(config.weatherDustWeatherSpeedBoost, 0.0D, 20.0D);
			double stormSpeedBoost = Mth.clamp(config.weatherDustStormSpeedBoost, 0.0D, 20.0D);
			double speed = baseSpeed * (1.0D + rain * rainSpeedBoost + thunder * stormSpeedBoost);
			double baseWind = nightBlend(this.level, config.weatherDustWindStrength, config.weatherDustNightWindStrength, 0.0D, 8.0D);
			double wind = Mth.clamp(baseWind + weather * config.weatherDustWeatherWindBoost, 0.0D, 8.0D);
			double gust = 0.72D + Math.sin(time * 0.055D) * 0.20D + weather * 0.35D;
			// Wind multiplies the whole horizontal term, so a wind strength of 0 leaves dust with
			// only its side wave and no forward drift.
			double horizontal = (0.010D + speed * 0.010D) * wind * this.speedJitter * gust;
			double sideWave = Math.sin(time * 0.071D + this.phase) * (0.002D + wind * 0.0018D);
			this.xd = forwardX * horizontal + sideX * sideWave;
			this.zd = forwardZ * horizontal + sideZ * sideWave;
			// Dust bobs up and down, with a slow sink that grows with speed: 0.0015 blocks per
			// tick per unit of speed.
			this.yd = Math.sin(time * 0.043D + this.phase) * 0.0035D - 0.0015D * speed;
			this.roll = (float) (this.phase + Math.sin(time * 0.040D + this.phase) * 0.28D);
			return;
		}

		double speed = Mth.clamp(config.weatherSnowSpeed, 0.0D, 6.0D);
		double wind = Mth.clamp(config.weatherSnowWindStrength, 0.0D, 8.0D);
		double swayStrength = Mth.clamp(config.weatherSnowSwayStrength, 0.0D, 4.0D);
		double swaySpeed = Mth.clamp(config.weatherSnowSwaySpeed, 0.0D, 3.0D);
		double randomDrift = Mth.clamp(config.weatherSnowRandomDrift, 0.0D, 4.0D);
		double fallAngle = Math.toRadians(Mth.clamp(config.weatherSnowFallAngle, 0.0D, 45.0D));
		// With speed 1 and jitter 1 a flake falls 0.08 blocks per tick.
		double downward = (0.040D + speed * 0.040D) * this.speedJitter;
		double windHorizontal = (0.0015D + wind * 0.0040D) * this.speedJitter;
		// Slant from the fall angle: tan of an angle clamped to 45 degrees is at most 1. At 45
		// degrees a flake falling 0.08 per tick moves forward 0.08 times its angle jitter of 0.7
		// to 1.4.
		double angledHorizontal = Math.tan(fallAngle) * downward * this.snowAngleJitter;
		double sway = Math.sin(time * (0.018D + swaySpeed * 0.022D) * this.snowSwaySpeedJitter + this.snowSwayPhase) * (0.0020D + swayStrength * 0.0060D);
		double slowSway = Math.sin(time * (0.008D + swaySpeed * 0.012D) + this.phase) * swayStrength * 0.0025D;
		double randomHorizontal = randomDrift * (0.0010D + wind * 0.0008D);
		this.xd = forwardX * (windHorizontal + angledHorizontal) + sideX * (sway + slowSway) + this.snowDriftX * randomHorizontal;
		this.zd = forwardZ * (windHorizontal + angledHorizontal) + sideZ * (sway + slowSway) + this.snowDriftZ * randomHorizontal;
		this.yd = -downward + Math.sin(time * 0.037D + this.phase) * 0.0022D;
		if (config.weatherSnowRotationEnabled && this.snowRotationActive) {
			double rotationSpeed = Mth.clamp(config.weatherSnowRotationSpeed, 0.0D, 3.0D);
			double variation = Mth.clamp(config.weatherSnowRotationVariation, 0.0D, 2.0D);
			// The random value maps to -1 through 1 and scales the variation. With random 0.1 and
			// variation 2 the scale is 1 - 1.6, clamped to 0, so that flake stops spinning.
			double variationScale = Math.max(0.0D, 1.0D + (this.snowRotationRandom * 2.0D - 1.0D) * variation);
			this.roll = (float) (this.phase + this.age * rotationSpeed * variationScale * 0.01D * this.snowRotationDirection);
		} else {
			// Non-spinning flakes keep a fixed roll equal to their phase, giving each a different
			// static orientation.
			this.roll = (float) this.phase;
		}
	}

	private void updateAlpha(ExperimentalConfig config) {
		// Math.max guards against a zero lifetime. Progress runs from 0 at spawn to 1 at the end
		// of life.
		float progress = (float) this.age / Math.max(1, this.lifetime);
		// Fade-in windows differ by kind: the first 3.5 percent of life for storm ash, 12 percent
		// for passive snow, and 8 percent for the rest. Fade-out starts at 72, 78 or 92 percent.
		float fadeIn = smoothstep(0.0F, this.netherStorm ? 0.035F : this.passiveSnow ? 0.12F : 0.08F, progress);
		float fadeOut = 1.0F - smoothstep(this.passiveSnow ? 0.78F : (this.netherStorm || this.dust) ? 0.72F : 0.92F, 1.0F, progress);
		// Live weather scales visibility each tick: storm ash follows storm intensity and regular
		// snow follows rain strength. Dust varies only between 92 and 100 percent, and passive
		// snow ignores weather.
		float amount = this.netherStorm
			? NetherStormController.intensity(this.level)
			: this.dust
				? (float) (0.92D + WeatherParticleSpawner.weatherAmount(this.level) * 0.08D)
				: this.passiveSnow
					? 1.0F
					: ShineWeatherInterop.rain(this.level);
		this.setAlpha(Mth.clamp(this.baseAlpha * amount * fadeIn * fadeOut, 0.0F, 1.0F));
	}

	private boolean blocked(double x, double y, double z) {
		BlockState state = this.level.getBlockState(BlockPos.containing(x, y, z));
		// Water and other fluid-filled blocks, air, and replaceable blocks such as grass do not
		// block. Only solid, dry blocks end the particle.
		return !state.isAir() && !state.canBeReplaced() && state.getFluidState().isEmpty();
	}

	private void applyColor(RandomSource random) {
		if (this.netherStorm) {
			float warmth = random.nextFloat();
			float ash = random.nextFloat();
			float r = 0.72F + warmth * 0.24F;
			float g = 0.28F + warmth * 0.18F + ash * 0.08F;
			float b = 0.12F + ash * 0.10F;
			this.setColor(r, g, b);
			return;
		}
		// Both snow kinds get a near-white tint with blue at full and red and green between 0.92
		// and 1, giving a faint cool cast.
		if (!this.dust) {
			float tone = 0.92F + random.nextFloat() * 0.08F;
			this.setColor(tone, Math.min(1.0F, tone + 0.02F), 1.0F);
			return;
		}
		float warmth = random.nextFloat();
		float ash = random.nextFloat();
		float r = 0.86F + warmth * 0.10F;
		float g = 0.72F + warmth * 0.09F + ash * 0.03F;
		float b = 0.52F + warmth * 0.09F + ash * 0.04F;
		this.setColor(r, g, b);
	}

	private static int randomLifetime(RandomSource random, boolean dust, boolean netherStorm, boolean passiveSnow, ExperimentalConfig config) {
		if (netherStorm) {
			// Storm ash lives 62 to 119 ticks and dust 86 to 155, independent of config.
			return 62 + random.nextInt(58);
		}
		if (dust) {
			return 86 + random.nextInt(70);
		}
		if (passiveSnow) {
			double minSeconds = config == null ? 10.0D : Mth.clamp(config.weatherPassiveSnowMinLifetimeSeconds, 1.0D, 60.0D);
			double maxSeconds = config == null ? 18.0D : Mth.clamp(config.weatherPassiveSnowMaxLifetimeSeconds, minSeconds, 60.0D);
			// Seconds are converted to ticks at 20 per second. The max is clamped to at least the
			// min, so a config with min 15 and max 10 yields exactly 300 ticks.
			return Math.max(1, (int) Math.round((minSeconds + random.nextDouble() * (maxSeconds - minSeconds)) * 20.0D));
		}
		// Lifetime is sized so a flake can cover the spawn height. With the fallback height of 24
		// and speed 0.72, fall speed is 0.0688 and 24/0.0688 + 90 ≈ 438.8. Times 0.78 that rounds
		// to 342, inside the 220 to 560 clamp, plus up to 170 random ticks.
		double spawnHeight = config == null ? 24.0D : Mth.clamp(config.weatherSnowSpawnHeight, 2.0D, 64.0D);
		double speed = config == null ? 0.72D : Mth.clamp(config.weatherSnowSpeed, 0.0D, 6.0D);
		double fallSpeed = Math.max(0.035D, 0.04D + speed * 0.04D);
		int base = Mth.clamp((int) Math.round((spawnHeight / fallSpeed + 90.0D) * 0.78D), 220, 560);
		return base + random.nextInt(Math.max(90, base / 2));
	}

	private static double baseSize(ExperimentalConfig config, ClientLevel level, boolean dust, boolean netherStorm, boolean passiveSnow) {
		if (config == null) {
			return netherStorm ? 0.065D : dust ? 0.085D : passiveSnow ? 0.055D : 0.100D;
		}
		double size = config.weatherSnowSize;
		if (netherStorm) {
			size = config.netherStormParticleSize;
		} else if (dust) {
			size = nightBlend(level, config.weatherDustSize, config.weatherDustNightSize, 0.01D, 1.5D);
		} else if (passiveSnow) {
			size = config.weatherPassiveSnowSize;
		}
		// Rain and thunder enlarge dust, each boost capped at 3, before the final clamp to 0.01
		// through 1.5.
		if (dust && config != null) {
			size *= weatherVisualMultiplier(level, config.weatherDustWeatherSizeBoost, config.weatherDustStormSizeBoost, 3.0D);
		}
		return Mth.clamp(size, 0.01D, 1.5D);
	}

	private static double baseOpacity(ExperimentalConfig config, ClientLevel level, boolean dust, boolean netherStorm, boolean passiveSnow) {
		double opacity;
		if (config == null) {
			opacity = netherStorm ? 0.55D : dust ? 0.44D : passiveSnow ? 0.72D : 0.72D;
		} else if (netherStorm) {
			opacity = config.netherStormParticleOpacity;
		} else if (dust) {
			opacity = nightBlend(level, config.weatherDustOpacity, config.weatherDustNightOpacity, 0.0D, 2.0D);
		} else if (passiveSnow) {
			opacity = config.weatherPassiveSnowOpacity;
		} else {
			opacity = config.weatherSnowOpacity;
		}
		// Dust opacity is raised by weather, with boosts capped at 1, then multiplied by 1.45. The
		// result can exceed 1 until the constructor's final clamp.
		if (dust && config != null) {
			opacity *= weatherVisualMultiplier(level, config.weatherDustWeatherOpacityBoost, config.weatherDustStormOpacityBoost, 1.0D);
			opacity *= 1.45D;
		}
		return Mth.clamp(opacity, 0.0D, 2.0D);
	}

	/**
	 * Linear blend from the clamped day value to the clamped night value. A day value of 1, night
	 * value of 3 and night amount of 0.5 give 2.
	 */
	private static double nightBlend(ClientLevel level, double dayValue, double nightValue, double min, double max) {
		double day = Mth.clamp(dayValue, min, max);
		double night = Mth.clamp(nightValue, min, max);
		double amount = WeatherParticleSpawner.nightAmount(level);
		return day + (night - day) * amount;
	}

	/**
	 * Returns 1 plus each weather strength times its clamped boost. Full rain, no thunder and a
	 * rain boost of 0.5 give 1.5.
	 */
	private static double weatherVisualMultiplier(ClientLevel level, double rainBoost, double thunderBoost, double maxBoost) {
		if (level == null) {
			return 1.0D;
		}
		double rain = ShineWeatherInterop.rain(level);
		double thunder = ShineWeatherInterop.thunder(level);
		return 1.0D
			+ rain * Mth.clamp(rainBoost, 0.0D, maxBoost)
			+ thunder * Mth.clamp(thunderBoost, 0.0D, maxBoost);
	}

	/**
	 * Hermite smoothstep: 0 at or below edge0, 1 at or above edge1, and 0.5 at the midpoint. The
	 * edges must differ or the division is undefined.
	 */
	private static float smoothstep(float edge0, float edge1, float value) {
		float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * Holds the sprite set the registry supplies and forwards each spawn request to the
	 * constructor, x speed included, so the kind encoding survives.
	 */
	private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
		@Override
		public Particle createParticle(
			SimpleParticleType type,
			ClientLevel level,
			double x,
			double y,
			double z,
			double xSpeed,
			double ySpeed,
			double zSpeed,
			RandomSource random
		) {
			return new WeatherParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, random);
		}
	}
}

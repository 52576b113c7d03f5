/*
 * Client-side dust motes that drift along a configured horizontal heading with a sideways and
 * vertical wobble, grow and fade in and out over a random lifetime, and disappear when they would
 * enter a fluid or a solid block. The constructor turns the spawn velocity into a unit heading, a
 * base speed and a randomness amount; tick() then steers the velocity back toward that heading
 * every step. A static counter of live motes goes up in the constructor and down once in remove(),
 * and the spawner reads it to enforce its cap. The config is read again on every tick, so turning
 * the feature off removes the live motes.
 */
package com.quavolin.client.experimental.cavedust;

import com.quavolin.BloomMod;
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
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A slow, drifting dust mote. Previous-tick position and roll are copied at the
 * start of tick() so the renderer can interpolate between ticks.
 */
public final class CaveDustParticle extends SingleQuadParticle {
	private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
	private static final SingleQuadParticle.Layer CAVE_DUST_LAYER = new SingleQuadParticle.Layer(true, TextureAtlas.LOCATION_PARTICLES,
			RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
					.withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/cave_dust_particle"))
					.withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
					.withVertexShader(Identifier.withDefaultNamespace("core/particle"))
					.withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
					.withVertexBinding(0, DefaultVertexFormat.PARTICLE)
					.withPrimitiveTopology(PrimitiveTopology.QUADS)
					.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
					.withCull(false)
					.withColorTargetState(new ColorTargetState(ALPHA_BLEND))
					.build()));
	/**
	 * Returned from getLightCoords for every frame, so a mote's brightness does not depend on the
	 * light where it floats.
	 */
	private static final int FULL_BRIGHT = 0x00F000F0;
	/**
	 * Shared by all instances: incremented once per construction, decremented once per removal,
	 * and zeroed by the spawner when the level changes.
	 */
	private static int activeCount;

	private final float baseAlpha;
	private final float baseSize;
	private final double directionX;
	private final double directionZ;
	private final double sideX;
	private final double sideZ;
	private final double movementSpeed;
	private final double randomness;
	private final double verticalDrift;
	private final double phase;
	/**
	 * Guards remove() so that each mote lowers activeCount at most once, even if remove() is
	 * called again.
	 */
	private boolean countedActive = true;

	/**
	 * The spawner passes its randomness setting in the velocityY slot, so super receives zero
	 * vertical velocity and velocityY is read only as randomness. Example: velocity (3, 0, 4)
	 * gives length 5, heading (0.6, 0.8), side (-0.8, 0.6) and movementSpeed 0.0025 + 4 * 0.01 =
	 * 0.0425.
	 */
	private CaveDustParticle(ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, SpriteSet sprites, RandomSource random) {
		super(level, x, y, z, velocityX, 0.0D, velocityZ, sprites.first());
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();

		double directionLength = Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
		if (directionLength > 0.00001D) {
			this.directionX = velocityX / directionLength;
			this.directionZ = velocityZ / directionLength;
		} else {
			// A near-zero horizontal velocity has no usable heading, so the motes drift along +X
			// at the minimum speed of 0.0025.
			this.directionX = 1.0D;
			this.directionZ = 0.0D;
		}
		// The side vector is the heading rotated 90 degrees in the horizontal plane and carries
		// the lateral wobble.
		this.sideX = -this.directionZ;
		this.sideZ = this.directionX;
		this.movementSpeed = 0.0025D + Mth.clamp(directionLength, 0.0D, 4.0D) * 0.01D;
		this.randomness = Mth.clamp(velocityY, 0.0D, 3.0D);
		this.verticalDrift = randomCentered(random, 0.0022D * this.randomness);
		this.phase = random.nextDouble() * Math.PI * 2.0D;

		this.hasPhysics = false;
		this.friction = 1.0F;
		this.lifetime = randomLifetime(config, random);
		this.quadSize = (float) (baseSize(config) * (0.7D + random.nextDouble() * 0.6D));
		this.baseSize = this.quadSize;
		this.baseAlpha = (float) Mth.clamp(baseOpacity(config) * (0.72D + random.nextDouble() * 0.34D), 0.0D, 1.0D);
		this.xd = this.directionX * this.movementSpeed + this.sideX * randomCentered(random, 0.0028D * this.randomness);
		this.yd = this.verticalDrift + randomCentered(random, 0.0018D * this.randomness);
		this.zd = this.directionZ * this.movementSpeed + this.sideZ * randomCentered(random, 0.0028D * this.randomness);
		applyColor(config, random);
		// The mote starts fully transparent; tick() brings alpha in through easedLifetimeFade.
		this.setAlpha(0.0F);
		this.setSprite(sprites.first());
		activeCount++;
	}

	public static void registerFactory() {
		ParticleProviderRegistry.getInstance().register(BloomMod.CAVE_DUST_PARTICLE, Provider::new);
	}

	static int activeCount() {
		return activeCount;
	}

	static void resetActiveCount() {
		activeCount = 0;
	}

	@Override
	public void tick() {
		// Previous position and roll must be saved before any early removal or movement, so that
		// interpolation never jumps.
		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;
		this.oRoll = this.roll;

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null || !config.enabled || !config.caveDustEnabled) {
			this.remove();
			return;
		}

		// The age is compared before it is incremented, so a mote with lifetime L runs L ticks and
		// is removed on the next one.
		if (this.age++ >= this.lifetime) {
			this.remove();
			return;
		}

		double normalizedRandomness = Mth.clamp(this.randomness / 3.0D, 0.0D, 1.0D);
		double time = this.age + this.phase * 8.0D;
		double lateral = Math.sin(time * 0.075D + this.phase) * 0.0014D * this.randomness;
		double vertical = this.verticalDrift + Math.cos(time * 0.063D + this.phase) * 0.0011D * this.randomness;
		// The pull back toward the base heading is 0.22 per tick at randomness 0 and 0.12 at
		// randomness 3, so more random motes wander further from the heading.
		double correction = 0.12D + (1.0D - normalizedRandomness) * 0.10D;
		this.xd += ((this.directionX * this.movementSpeed) - this.xd) * correction + this.sideX * lateral;
		this.zd += ((this.directionZ * this.movementSpeed) - this.zd) * correction + this.sideZ * lateral;
		// The vertical velocity moves 10% of the way toward the oscillating target on each tick,
		// which smooths the bob.
		this.yd += (vertical - this.yd) * 0.10D;
		double nextX = this.x + this.xd;
		double nextY = this.y + this.yd;
		double nextZ = this.z + this.zd;
		// A mote is removed instead of being clipped, so it never overlaps fluid or solid blocks.
		if (this.blocked(nextX, nextY, nextZ)) {
			this.remove();
			return;
		}
		this.setPos(nextX, nextY, nextZ);
		this.roll = (float) (this.phase + Math.sin(time * 0.04D + this.phase) * 0.18D * normalizedRandomness);

		// Example: lifetime 100 at age 10 gives progress 0.1; appear is smoothstep(0.1/0.2 = 0.5)
		// = 0.5 and disappear is 1, so the size is half of baseSize.
		this.quadSize = this.baseSize * this.lifecycleScale();
		this.setAlpha(Mth.clamp(this.baseAlpha * this.easedLifetimeFade(16.0F), 0.0F, 1.0F));
	}

	@Override
	public SingleQuadParticle.Layer getLayer() {
		return ShineParticleRenderLayers.softAlpha();
	}

	@Override
	public int getLightCoords(float partialTick) {
		return FULL_BRIGHT;
	}

	@Override
	public void remove() {
		if (this.countedActive) {
			this.countedActive = false;
			activeCount = Math.max(0, activeCount - 1);
		}
		super.remove();
	}

	private boolean blocked(double x, double y, double z) {
		BlockPos blockPos = BlockPos.containing(x, y, z);
		BlockState blockState = this.level.getBlockState(blockPos);
		// Fluids block movement even inside an air or replaceable block; any other block blocks it
		// only if it is neither air nor replaceable.
		return !blockState.getFluidState().isEmpty() || (!blockState.isAir() && !blockState.canBeReplaced());
	}

	private float lifecycleScale() {
		float progress = (float) this.age / Math.max(1, this.lifetime);
		float appear = smoothstep(0.0F, 0.20F, progress);
		float disappear = 1.0F - smoothstep(0.68F, 1.0F, progress);
		// The floor of 0.001 keeps the quad from reaching zero size at the first and last ticks.
		return Math.max(0.001F, appear * disappear);
	}

	private float easedLifetimeFade(float fadeTicks) {
		float fade = Math.max(1.0F, fadeTicks);
		float fadeIn = smoothstep(0.0F, fade, this.age);
		// Both fades last fadeTicks at each end; when the lifetime is shorter than twice that, the
		// two overlap and the peak alpha stays below baseAlpha.
		float fadeOut = 1.0F - smoothstep(this.lifetime - fade, this.lifetime, this.age);
		return fadeIn * fadeOut;
	}

	private void applyColor(ExperimentalConfig config, RandomSource random) {
		// With no config, brightness 0.85 and warmth 0.25 are used.
		double brightness = config == null ? 0.85D : Mth.clamp(config.caveDustBrightness, 0.0D, 2.0D);
		double warmth = config == null ? 0.25D : Mth.clamp(config.caveDustWarmth, -1.0D, 1.0D);
		double tone = brightness * (0.86D + random.nextDouble() * 0.28D);
		// Warmth shifts the tint: at warmth 1 and tone 1 the color is (0.71, 0.62, 0.47), which is
		// warmer, and at warmth -1 it is (0.45, 0.50, 0.57), which is cooler.
		float r = (float) Mth.clamp((0.58D + warmth * 0.13D) * tone, 0.0D, 1.0D);
		float g = (float) Mth.clamp((0.56D + warmth * 0.06D) * tone, 0.0D, 1.0D);
		float b = (float) Mth.clamp((0.52D - warmth * 0.05D) * tone, 0.0D, 1.0D);
		this.setColor(r, g, b);
	}

	private static int randomLifetime(ExperimentalConfig config, RandomSource random) {
		double minSeconds = config == null ? 3.0D : Mth.clamp(config.caveDustMinLifetimeSeconds, 0.5D, 30.0D);
		double maxSeconds = config == null ? 6.0D : Mth.clamp(config.caveDustMaxLifetimeSeconds, 0.5D, 30.0D);
		// If the maximum is set below the minimum it is raised to match, so the range is never
		// inverted.
		if (maxSeconds < minSeconds) {
			maxSeconds = minSeconds;
		}
		int minTicks = Math.max(1, (int) Math.round(minSeconds * 20.0D));
		int maxTicks = Math.max(minTicks, (int) Math.round(maxSeconds * 20.0D));
		// Seconds become ticks at 20 per second, and both ends are inclusive: 3 to 6 seconds gives
		// 60 plus nextInt(61), which is 60 to 120 ticks.
		return minTicks + (maxTicks > minTicks ? random.nextInt(maxTicks - minTicks + 1) : 0);
	}

	private static double baseSize(ExperimentalConfig config) {
		if (config == null) {
			return 0.045D;
		}
		return Mth.clamp(config.caveDustSize, 0.005D, 0.25D);
	}

	private static double baseOpacity(ExperimentalConfig config) {
		if (config == null) {
			return 0.52D;
		}
		return Mth.clamp(config.caveDustOpacity, 0.0D, 2.0D);
	}

	private static double randomCentered(RandomSource random, double amount) {
		// Returns a uniform value in [-amount, amount].
		return (random.nextDouble() * 2.0D - 1.0D) * amount;
	}

	private static float smoothstep(float edge0, float edge1, float value) {
		// When the edges are equal or reversed, a hard step at edge1 is used in place of a
		// division by zero.
		if (edge1 <= edge0) {
			return value >= edge1 ? 1.0F : 0.0F;
		}
		float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * Holds the sprite set that the registry hands in; registerFactory binds it through the
	 * Provider::new constructor reference.
	 */
	private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, RandomSource random) {
			return new CaveDustParticle(level, x, y, z, velocityX, velocityY, velocityZ, this.sprites, random);
		}
	}
}

/*
 * Draws the air bubbles that the chest bubble controller spawns, with one provider per particle
 * type; the ender variant is tinted and drawn full-bright. Each tick the particle ages, gains
 * buoyancy, and asks the controller whether this step crosses an animated lid; on a hit it takes
 * the returned position and velocity before moving. Velocity is then damped. The bubble pops when
 * its lifetime runs out or it ends a move outside water, optionally with a pop particle and sound
 * chosen from the config at that moment.
 */
package com.quavolin.client.experimental.chestbubbles;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.fabricmc.fabric.api.client.particle.v1.FabricSpriteSet;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/** Slow, lifetime-aware air bubble rising from a submerged chest, with optional ender-chest color. */
public final class UnderwaterChestBubbleParticle extends SingleQuadParticle {
	/**
	 * Packed light value with block and sky light both at 15.
	 */
	private static final int FULL_BRIGHT = 0x00F000F0;
	private static final float ENDER_RED = 0.08F;
	private static final float ENDER_GREEN = 1.0F;
	private static final float ENDER_BLUE = 0.6F;
	private static final double VANILLA_AVERAGE_LIFETIME_SECONDS = 0.8D;
	private static final double VELOCITY_DAMPING = 0.85F;
	private static final double VANILLA_FLOAT_SPEED = 0.011333335D;
	private final boolean enderChest;

	private UnderwaterChestBubbleParticle(ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, SpriteSet sprites, RandomSource random, boolean enderChest) {
		super(level, x, y, z, sprites.get(random));
		this.enderChest = enderChest;
		if (enderChest) {
			setColor(ENDER_RED, ENDER_GREEN, ENDER_BLUE);
		}
		setSize(0.02F, 0.02F);
		// Shrinks the sprite to between 0.2 and 0.8 of its default size.
		quadSize *= random.nextFloat() * 0.6F + 0.2F;
		// Keeps a fifth of the controller's spawn velocity and adds up to ±0.02 of jitter per
		// axis.
		xd = velocityX * 0.2F + (random.nextFloat() * 2.0F - 1.0F) * 0.02F;
		yd = velocityY * 0.2F + (random.nextFloat() * 2.0F - 1.0F) * 0.02F;
		zd = velocityZ * 0.2F + (random.nextFloat() * 2.0F - 1.0F) * 0.02F;
		// The divisor lies in [0.2, 1.0), so the result falls in (8, 40] ticks; for example, 0.5
		// gives 16.
		int vanillaLifetime = (int)(8.0D / (random.nextFloat() * 0.8D + 0.2D));
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		double lifetimeSeconds = config == null ? VANILLA_AVERAGE_LIFETIME_SECONDS
				: Mth.clamp(config.underwaterChestBubbleLifetimeSeconds, 0.1D, 30.0D);
		// Scale the vanilla bubble lifetime so its average matches the configured seconds.
		lifetime = Math.max(1, (int)Math.round(vanillaLifetime * lifetimeSeconds / VANILLA_AVERAGE_LIFETIME_SECONDS));
	}

	public static void registerFactories() {
		ParticleProviderRegistry.getInstance().register(BloomMod.UNDERWATER_CHEST_BUBBLE_PARTICLE, (FabricSpriteSet sprites) -> new Provider(sprites, false));
		ParticleProviderRegistry.getInstance().register(BloomMod.UNDERWATER_ENDER_CHEST_BUBBLE_PARTICLE, (FabricSpriteSet sprites) -> new Provider(sprites, true));
	}

	@Override
	public void tick() {
		xo = x;
		yo = y;
		zo = z;
		// Decrements before testing, so a lifetime of 1 pops on the first tick.
		if (--lifetime <= 0) {
			popAndRemove();
			return;
		}
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		// Apply upward buoyancy, scaled against the velocity damping applied after the move.
		double floatSpeed = config == null ? VANILLA_FLOAT_SPEED : Mth.clamp(config.underwaterChestBubbleFloatSpeed, 0.0D, 1.0D);
		// Adding a*(1-d)/d before each damping step makes yd settle at a, so floatSpeed becomes
		// the terminal rise speed. The vanilla value adds about 0.002 per tick.
		yd += floatSpeed * (1.0D - VELOCITY_DAMPING) / VELOCITY_DAMPING;
		// Runs after buoyancy and before move, so a lid hit replaces both the start point and the
		// velocity used for this tick's move.
		UnderwaterChestBubbleController.LidCollision lidCollision =
				UnderwaterChestBubbleController.collideWithAnimatedLid(level, x, y, z, xd, yd, zd, random);
		if (lidCollision != null) {
			setPos(lidCollision.x(), lidCollision.y(), lidCollision.z());
			xd = lidCollision.velocityX();
			yd = lidCollision.velocityY();
			zd = lidCollision.velocityZ();
		}
		move(xd, yd, zd);
		xd *= VELOCITY_DAMPING;
		yd *= VELOCITY_DAMPING;
		zd *= VELOCITY_DAMPING;
		// Checked after the move, so a bubble that rises through the water surface pops that same
		// tick.
		if (!level.getFluidState(BlockPos.containing(x, y, z)).is(FluidTags.WATER)) {
			popAndRemove();
		}
	}

	private void popAndRemove() {
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		// Pop effects need a config with popping enabled and a passing chance roll; the particle
		// is removed either way.
		if (config != null && config.underwaterChestBubblePopEnabled) {
			double chance = Mth.clamp(config.underwaterChestBubblePopChance, 0.0D, 1.0D);
			if (random.nextDouble() < chance) {
				level.addParticle(ParticleTypes.BUBBLE_POP, x, y, z, xd, Math.max(0.0D, yd), zd);
				if (config.underwaterChestBubblePopSoundEnabled) {
					float volume = (float)Mth.clamp(config.underwaterChestBubblePopVolume, 0.0D, 2.0D);
					// Jitters the configured pitch by ±10%, then clamps it to 0.5–2.0.
					float pitch = (float)Mth.clamp(config.underwaterChestBubblePopPitch * (0.9D + random.nextDouble() * 0.2D), 0.5D, 2.0D);
					// The sound plays only when the interop layer permits playback for this
					// feature at this position.
					if (ShineSoundInterop.allowsPlayback(ShineFeatures.CHEST_BUBBLES, level, x, y, z, SoundEvents.BUBBLE_POP)) {
						level.playLocalSound(x, y, z, SoundEvents.BUBBLE_POP, SoundSource.BLOCKS, volume, pitch, false);
					}
				}
			}
		}
		remove();
	}

	@Override
	public Layer getLayer() {
		return Layer.OPAQUE;
	}

	@Override
	public int getLightCoords(float partialTick) {
		// Ender chest bubbles render full-bright regardless of surrounding light.
		return enderChest ? FULL_BRIGHT : super.getLightCoords(partialTick);
	}

	/**
	 * Binds a sprite set to the ender flag, so one particle class serves both registered types.
	 */
	private record Provider(SpriteSet sprites, boolean enderChest) implements ParticleProvider<SimpleParticleType> {
		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, RandomSource random) {
			return new UnderwaterChestBubbleParticle(level, x, y, z, velocityX, velocityY, velocityZ, sprites, random, enderChest);
		}
	}
}

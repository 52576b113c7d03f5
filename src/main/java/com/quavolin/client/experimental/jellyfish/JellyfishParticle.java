package com.quavolin.client.experimental.jellyfish;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ShineParticleRenderLayers;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * An emissive jellyfish drifting in deep ocean water. JellyfishSpawner passes the swim velocity
 * in blocks per second; the jellyfish moves in slow pulses along it and turns back at the edge of
 * the water instead of leaving it.
 */
public final class JellyfishParticle extends SingleQuadParticle {
    /**
     * Packed block and sky light both at maximum, so the jellyfish glows in dark water.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * The spawner's velocities are blocks per second; there are 20 ticks in a second.
     */
    private static final double TICKS_PER_SECOND = 20.0D;
    private static final int MIN_LIFETIME_TICKS = 240;
    private static final int LIFETIME_VARIATION_TICKS = 160;
    private static final int FADE_TICKS = 30;
    /**
     * One swim pulse (contract, push, glide) lasts about 2.2 seconds.
     */
    private static final float PULSE_TICKS = 44.0F;
    /**
     * Frames of the pulse passed to SpriteSet.get, which spreads them over however many sprites
     * the texture list holds.
     */
    private static final int PULSE_STEPS = 7;

    /**
     * Live jellyfish across all instances. The spawner checks it against jellyfishParticleCap and
     * zeroes it on a level change, so it can drop below the true count.
     */
    private static int activeCount;

    private final SpriteSet sprites;
    private final float baseSize;
    private final float baseAlpha;
    private final double swimX;
    private final double swimY;
    private final double swimZ;
    private final float pulseOffset;
    /**
     * This starts true because the constructor has already counted this particle in activeCount.
     */
    private boolean countedActive = true;

    private JellyfishParticle(
        ClientLevel level,
        double x,
        double y,
        double z,
        double velocityX,
        double velocityY,
        double velocityZ,
        SpriteSet sprites,
        RandomSource random
    ) {
        super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites.first());
        this.sprites = sprites;
        // Movement is done by hand in tick(), so the engine's physics and friction stay out.
        this.hasPhysics = false;
        this.friction = 1.0F;
        this.swimX = velocityX / TICKS_PER_SECOND;
        this.swimY = velocityY / TICKS_PER_SECOND;
        this.swimZ = velocityZ / TICKS_PER_SECOND;
        this.xd = this.swimX;
        this.yd = this.swimY;
        this.zd = this.swimZ;
        this.lifetime = MIN_LIFETIME_TICKS + random.nextInt(LIFETIME_VARIATION_TICKS + 1);
        // Sizes vary between 0.22 and 0.40 blocks, so a group never looks cloned.
        this.baseSize = 0.22F + random.nextFloat() * 0.18F;
        this.baseAlpha = 0.70F + random.nextFloat() * 0.20F;
        // A random start in the pulse keeps neighbours from pulsing in step.
        this.pulseOffset = random.nextFloat() * PULSE_TICKS;
        this.quadSize = this.baseSize;
        this.roll = 0.0F;
        this.oRoll = this.roll;
        this.setColor(1.0F, 1.0F, 1.0F);
        this.setAlpha(0.0F);
        activeCount++;
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(BloomMod.JELLYFISH_PARTICLE, Provider::new);
    }

    static int activeCount() {
        return activeCount;
    }

    static void resetActiveCount() {
        activeCount = 0;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Turning the feature off removes live jellyfish on their next tick. The age check
        // compares the value before the increment.
        if (config == null || !config.enabled || !config.jellyfishEnabled || this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        if (!isWater(this.x, this.y, this.z)) {
            this.remove();
            return;
        }

        // 0 at the start of a pulse, rising to 1 at its end.
        float pulse = ((this.age + this.pulseOffset) % PULSE_TICKS) / PULSE_TICKS;
        // The push comes in the first third of the pulse; the rest is a glide at 35% speed.
        float push = pulse < 0.33F ? Mth.sin(pulse / 0.33F * Mth.PI) : 0.0F;
        double speed = 0.35D + push * 1.30D;
        double nextX = this.x + this.swimX * speed;
        double nextY = this.y + this.swimY * speed;
        double nextZ = this.z + this.swimZ * speed;
        if (isWater(nextX, nextY, nextZ)) {
            this.setPos(nextX, nextY, nextZ);
        } else {
            // At the surface, the floor or a wall the jellyfish stays put this tick and sinks or
            // rises slowly, so it never leaves the water.
            this.setPos(this.x, this.y - Math.signum(this.swimY) * 0.004D, this.z);
        }

        // The bell narrows while it pushes and widens again while it glides.
        this.quadSize = this.baseSize * (1.0F - push * 0.12F);
        this.setSprite(this.sprites.get(Math.round(pulse * PULSE_STEPS), PULSE_STEPS));
        int fadeIn = Math.min(this.age, FADE_TICKS);
        int fadeOut = Math.min(this.lifetime - this.age, FADE_TICKS);
        float fade = Mth.clamp(Math.min(fadeIn, fadeOut) / (float) FADE_TICKS, 0.0F, 1.0F);
        this.setAlpha(this.baseAlpha * fade);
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
        // Only decrement once per particle, even if remove() is called repeatedly. The floor at
        // zero matters because resetActiveCount can zero the counter while old particles live.
        if (this.countedActive) {
            this.countedActive = false;
            activeCount = Math.max(0, activeCount - 1);
        }
        super.remove();
    }

    private boolean isWater(double x, double y, double z) {
        return this.level.getFluidState(BlockPos.containing(x, y, z)).is(FluidTags.WATER);
    }

    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(
            SimpleParticleType type,
            ClientLevel level,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ,
            RandomSource random
        ) {
            return new JellyfishParticle(level, x, y, z, velocityX, velocityY, velocityZ, this.sprites, random);
        }
    }
}

/*
 * Creates and animates one water-splash quad for boat wakes. The constructor reads tuning from the
 * experimental config, with fixed fallbacks when the config is null. tick moves the particle,
 * bounces it off the nearest water surface, steps through seven sprite frames, greys it a little
 * with each bounce and fades its alpha in quarter steps. A static counter goes up in the
 * constructor and down once in remove, so spawners can read how many splashes are alive. Provider
 * builds instances once registerFactory has tied it to BloomMod.BOAT_SPLASH_PARTICLE.
 */
package com.quavolin.client.experimental.reactivewater;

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
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FluidState;

public final class BoatSplashParticle extends SingleQuadParticle {
    private static final int FRAME_COUNT = 7;
    private static final int LAST_FRAME = FRAME_COUNT - 1;
    /**
     * Shared by all instances and read through activeCount; it is changed only in the constructor
     * and in remove.
     */
    private static int activeCount;

    private final SpriteSet sprites;
    private final float baseSize;
    private final float baseAlpha;
    private final float gravity;
    private final float bounceScale;
    private final float animationSpeed;
    private int bounceCount;
    /**
     * Lets remove decrement activeCount at most once per particle, even if remove runs again.
     */
    private boolean countedActive = true;

    private BoatSplashParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource random) {
        super(level, x, y, z, 0.0, 0.0, 0.0, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        float configuredSize = config == null ? 0.72F : (float) Mth.clamp(config.reactiveWaterBoatSplashSize, 0.15, 2.5);
        this.animationSpeed = config == null ? 1.0F : (float) Mth.clamp(config.reactiveWaterBoatSplashAnimationSpeed, 0.05, 3.0);
        float lifetimeSeconds = config == null ? 0.55F : (float) Mth.clamp(config.reactiveWaterBoatSplashFadeSeconds, 0.0, 2.5);
        float configuredOpacity = config == null ? 1.0F : (float) Mth.clamp(config.reactiveWaterBoatSplashOpacity, 0.0, 1.0);
        float gravityScale = config == null ? 1.0F : (float) Mth.clamp(config.reactiveWaterBoatSplashGravity, 0.1, 4.0);
        // Maps the initial upward speed onto 0..1: yd 0.030 gives 0, yd 0.085 gives 1, and yd
        // 0.0575 gives 0.5.
        float strength = Mth.clamp((float) ((yd - 0.030) / 0.055), 0.0F, 1.0F);

        this.sprites = sprites;
        this.hasPhysics = false;
        this.friction = 0.92F;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        // With gravityScale 1 this is 0.0062 to 0.0080 per tick.
        this.gravity = (0.0062F + random.nextFloat() * 0.0018F) * gravityScale;
        // The rebound speed grows with the square root of the gravity scale, so a scale of 4
        // doubles it.
        this.bounceScale = Mth.sqrt(gravityScale);
        // Seconds become ticks at 20 per second, rounded up, with at least one tick; the default
        // 0.55 s gives 11 ticks.
        this.lifetime = Math.max(1, Mth.ceil(lifetimeSeconds * 20.0F));
        // For example, size 0.72 at strength 1 gives 0.72 × 1.12 ≈ 0.806, then a random factor of
        // 0.88 to 1.10 is applied.
        this.baseSize = configuredSize * (0.80F + strength * 0.32F) * (0.88F + random.nextFloat() * 0.22F);
        this.quadSize = this.baseSize;
        this.baseAlpha = configuredOpacity * (0.92F + strength * 0.08F);
        this.roll = 0.0F;
        this.oRoll = this.roll;
        this.setColor(1.0F, 1.0F, 1.0F);
        this.setAlpha(this.baseAlpha);
        this.setFrame(0);
        // Balanced by the guarded decrement in remove.
        activeCount++;
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(BloomMod.BOAT_SPLASH_PARTICLE, Provider::new);
    }

    public static int activeCount() {
        return activeCount;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // Roll is forced to zero every tick so the quad never rotates.
        this.roll = 0.0F;
        this.oRoll = 0.0F;

        // age is compared before it is incremented, so with lifetime 11 the particle is removed on
        // the tick when age is already 11.
        if (age++ >= lifetime) {
            remove();
            return;
        }

        this.setPos(this.x + this.xd, this.y + this.yd, this.z + this.zd);
        double surfaceY = waterSurfaceY();
        // Only a falling particle that is within 0.045 above a found water top is snapped onto it
        // and given a new upward kick.
        if (surfaceY != Double.NEGATIVE_INFINITY && this.yd < 0.0 && this.y <= surfaceY + 0.045) {
            this.y = surfaceY + 0.045;
            // Each earlier bounce cuts the rebound by 0.22, down to a floor of 0.28: the factor is
            // 1.0 on the first bounce, 0.78 on the second, 0.34 on the fourth and 0.28 after that.
            this.yd = (0.045 + this.random.nextDouble() * 0.018) * Math.max(0.28, 1.0 - bounceCount * 0.22) * bounceScale;
            this.xd *= 0.96;
            this.zd *= 0.96;
            bounceCount++;
        }

        this.xd *= this.friction;
        // Gravity is subtracted first, then vertical speed is damped by a fixed 0.92 that does not
        // depend on friction.
        this.yd = (this.yd - this.gravity) * 0.92;
        this.zd *= this.friction;

        // age has already been incremented, so the first tick shows frame 0; at speed 1 the last
        // frame (6) is reached at age 7, and at 0.5 each frame lasts two ticks.
        int frame = Mth.clamp((int) ((age - 1) * animationSpeed), 0, LAST_FRAME);
        this.setFrame(frame);

        float lifetimeProgress = Mth.clamp(age / (float) Math.max(1, lifetime), 0.0F, 1.0F);
        // The particle stays fully opaque for the first 15% of its life and fades over the
        // remaining 85%.
        float fadeProgress = Mth.clamp((lifetimeProgress - 0.15F) / 0.85F, 0.0F, 1.0F);
        // Greying grows by 0.18 per bounce and is capped at 0.56; after one bounce the colour is
        // lerp 0.91 × brightness 0.9136 ≈ 0.83.
        float bounceGrey = Mth.clamp(bounceCount * 0.18F, 0.0F, 0.56F);
        float greyAmount = Mth.clamp(bounceGrey, 0.0F, 0.56F);
        float brightness = Mth.clamp(1.0F - bounceGrey * 0.48F, 0.35F, 1.0F);
        this.quadSize = baseSize;
        float fadedWhite = Mth.lerp(greyAmount, 1.0F, 0.5F) * brightness;
        this.setColor(fadedWhite, fadedWhite, fadedWhite);
        // Alpha is rounded up to quarters: fadeProgress 0.3 gives ceil(2.8) / 4 = 0.75, and alpha
        // reaches 0 only when fadeProgress is 1.
        float alphaStep = (float) Math.ceil((1.0F - fadeProgress) * 4.0F) / 4.0F;
        this.setAlpha(this.baseAlpha * Mth.clamp(alphaStep, 0.0F, 1.0F));
    }

    @Override
    public Layer getLayer() {
        return ShineParticleRenderLayers.boatSplashForeground();
    }

    @Override
    public int getLightCoords(float partialTick) {
        // Light is sampled at the block containing a point 0.10 above the particle rather than at
        // its own position.
        return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y + 0.10, this.z));
    }

    private void setFrame(int frame) {
        // The frame is clamped to 0..6 and passed with LAST_FRAME as the maximum, so index 6
        // selects the final sprite.
        this.setSprite(sprites.get(Mth.clamp(frame, 0, LAST_FRAME), LAST_FRAME));
    }

    /**
     * Scans from one block above down to two blocks below the particle. It returns the top of the
     * first water block found (block Y plus fluid height), or negative infinity, which tick treats
     * as no water.
     */
    private double waterSurfaceY() {
        int centerY = Mth.floor(this.y);
        for (int offset = 1; offset >= -2; offset--) {
            BlockPos pos = BlockPos.containing(this.x, centerY + offset, this.z);
            FluidState state = this.level.getFluidState(pos);
            if (state.is(FluidTags.WATER)) {
                return pos.getY() + state.getHeight(this.level, pos);
            }
        }
        return Double.NEGATIVE_INFINITY;
    }

    @Override
    public void remove() {
        if (this.countedActive) {
            this.countedActive = false;
            activeCount = Math.max(0, activeCount - 1);
        }
        super.remove();
    }

    /**
     * The sprite set given at registration is shared by every particle this provider creates.
     */
    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd, RandomSource random) {
            return new BoatSplashParticle(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }
}

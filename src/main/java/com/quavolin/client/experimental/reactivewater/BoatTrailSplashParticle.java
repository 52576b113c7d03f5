/*
 * Client-side particle for boat trail splashes, in two modes: flat surface foam that lies on the
 * water and fades in and out, and outward splashes that rise, fall under gravity and land on the
 * surface. The constructor reads the experimental config, using fallbacks when it is null, and
 * derives drag, gravity, lifetime, size and opacity. Each tick moves the particle, finds the water
 * surface by scanning nearby blocks, and advances a 24-frame sprite by age over lifetime. A static
 * live count goes up in the constructor and down once in remove, so the spawner can cap how many
 * particles exist.
 */
package com.quavolin.client.experimental.reactivewater;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ShineParticleRenderLayers;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class BoatTrailSplashParticle extends SingleQuadParticle {
    private static final int FRAME_COUNT = 24;
    private static final int LAST_FRAME = FRAME_COUNT - 1;
    /**
     * Shared by all instances and read by the spawner to work out how many more particles it may
     * emit.
     */
    private static int activeCount;

    private final SpriteSet sprites;
    private final Mode mode;
    private final float baseSize;
    private final float baseAlpha;
    private final float dragFactor;
    private final float earlyGravity;
    private final float lateGravity;
    private final float fixedRoll;
    /**
     * Makes remove() decrement the shared count only once, even if it is called several times.
     */
    private boolean countedActive = true;

    private BoatTrailSplashParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double xSpeed,
            double ySpeed,
            double zSpeed,
            SpriteSet sprites,
            RandomSource random,
            Mode mode) {
        // Velocity is passed as zero here and set below, once the mode decides whether vertical
        // speed is kept.
        super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        double configuredSize = config == null
                ? 0.48D
                : Mth.clamp(config.boatTrailSplashSize, 0.1D, 2.5D);
        double animationSpeed = config == null
                ? 1.0D
                : Mth.clamp(config.boatTrailSplashAnimationSpeed, 0.1D, 3.0D);
        double opacity = config == null
                ? 1.0D
                : Mth.clamp(config.boatTrailSplashOpacity, 0.0D, 1.0D);
        double configuredDrag = config == null
                ? 1.0D
                : Mth.clamp(config.boatTrailSplashDrag, 0.0D, 3.0D);
        double configuredGravity = config == null
                ? 1.0D
                : Mth.clamp(config.boatTrailSplashGravity, 0.1D, 4.0D);
        double configuredLift = config == null
                ? 1.0D
                : Mth.clamp(config.boatTrailSplashLift, 0.0D, 4.0D);
        // Each particle plays between 0.88x and 1.12x of the configured animation speed. The 0.05
        // floor stops the lifetime division from blowing up.
        float animationVariation = 0.88F + random.nextFloat() * 0.24F;
        float playbackScale = Math.max(0.05F, (float) animationSpeed * animationVariation);

        this.sprites = sprites;
        this.mode = mode;
        this.hasPhysics = false;
        this.xd = xSpeed;
        // Only outward splashes keep the spawner's lift; foam stays pinned to the surface.
        this.yd = mode == Mode.OUTWARD ? ySpeed : 0.0D;
        this.zd = zSpeed;
        double dragPerTick = mode == Mode.SURFACE_FOAM ? 0.050D : 0.030D;
        // Per-tick velocity multiplier. With drag 1.0 it is 0.95 for foam and 0.97 for outward
        // splashes; with drag 0 it is 1.0, meaning no slowdown.
        this.dragFactor = (float) Mth.clamp(1.0D - configuredDrag * dragPerTick, 0.82D, 1.0D);
        // Undoes the spawner's lift formula (speed × about 0.18 × lift) to recover boat speed. For
        // example, lift 0.072 at lift scale 1 gives 0.4, so early gravity is max(0.003, 0.4 ×
        // 0.0375 = 0.015) × gravity.
        double inferredBoatSpeed = Math.abs(ySpeed) / Math.max(0.0001D, configuredLift * 0.18D);
        this.earlyGravity = mode == Mode.OUTWARD
                ? (float) (Math.max(0.003D, inferredBoatSpeed * 0.075D * 0.5D) * configuredGravity)
                : 0.0F;
        this.lateGravity = mode == Mode.OUTWARD ? (float) (0.003D * configuredGravity) : 0.0F;
        // Foam lives 13–22 ticks and outward splashes 8–13, each divided by playback scale, with a
        // minimum of 4.
        this.lifetime = BoatWakeBehavior.lifetimeTicks(mode == Mode.SURFACE_FOAM, random.nextFloat(), playbackScale);
        this.baseSize = (float) configuredSize * (0.94F + random.nextFloat() * 0.12F);
        this.baseAlpha = (float) opacity;
        // Outward splashes start at zero size and grow through visualSize.
        this.quadSize = mode == Mode.OUTWARD ? 0.0F : this.baseSize;
        this.fixedRoll = BoatWakeBehavior.rollRadians(random.nextFloat());
        this.roll = this.fixedRoll;
        this.oRoll = this.fixedRoll;
        setColor(1.0F, 1.0F, 1.0F);
        // Foam starts invisible and fades in through visualAlpha.
        setAlpha(mode == Mode.SURFACE_FOAM ? 0.0F : this.baseAlpha);
        setSprite(this.sprites.get(0, LAST_FRAME));
        activeCount++;
    }

    /**
     * Both particle types share this class; the registered provider fixes the mode for each type.
     */
    public static void registerFactories() {
        ParticleProviderRegistry.getInstance().register(
                BloomMod.BOAT_TRAIL_FOAM_PARTICLE,
                spriteSet -> new Provider(spriteSet, Mode.SURFACE_FOAM));
        ParticleProviderRegistry.getInstance().register(
                BloomMod.BOAT_TRAIL_WAKE_PARTICLE,
                spriteSet -> new Provider(spriteSet, Mode.OUTWARD));
    }

    public static int activeCount() {
        return activeCount;
    }

    /**
     * Lets the spawner restart the count from zero when the level goes away or changes.
     */
    static void resetActiveCount() {
        activeCount = 0;
    }

    @Override
    public void tick() {
        // Previous position and roll are saved for interpolation in extract. Roll is reset each
        // tick so the quad never spins.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.roll = this.fixedRoll;
        this.oRoll = this.fixedRoll;

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // The post-increment compares age before raising it. Turning the feature off in the config
        // removes live particles on their next tick.
        if (config == null
                || !config.enabled
                || !config.boatTrailSplashesEnabled
                || this.age++ >= this.lifetime) {
            remove();
            return;
        }

        // The particle moves first, then the surface is looked up at its new position.
        setPos(this.x + this.xd, this.y + this.yd, this.z + this.zd);
        double surfaceY = waterSurfaceY();
        // No water from one block above to three below means the particle has left the water, so
        // it is removed.
        if (surfaceY == Double.NEGATIVE_INFINITY) {
            remove();
            return;
        }
        if (this.mode == Mode.SURFACE_FOAM) {
            this.y = surfaceY + 0.024D;
            this.yd = 0.0D;
        } else {
            // Gravity is stronger for the first 6 ticks and weaker after that, giving a fast arc
            // that then settles.
            this.yd -= this.age <= 6 ? this.earlyGravity : this.lateGravity;
            // Landing only clamps a falling particle, so a rising splash that starts below the
            // surface offset is not pushed back.
            if (this.y <= surfaceY + 0.030D && this.yd < 0.0D) {
                this.y = surfaceY + 0.030D;
                this.yd = 0.0D;
            }
        }
        this.xd *= this.dragFactor;
        this.yd *= this.dragFactor;
        this.zd *= this.dragFactor;

        // Integer arithmetic picks the frame. For example, age 10 with lifetime 20 gives 10 × 24 /
        // 20 = frame 12. max(1, …) guards against a zero lifetime.
        int frame = Mth.clamp((int) (this.age * FRAME_COUNT / Math.max(1, this.lifetime)), 0, LAST_FRAME);
        setSprite(this.sprites.get(frame, LAST_FRAME));
        this.quadSize = visualSize();
        setColor(1.0F, 1.0F, 1.0F);
        setAlpha(visualAlpha());
    }

    @Override
    public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
        if (this.mode == Mode.OUTWARD) {
            super.extract(renderState, camera, partialTick);
            return;
        }
        // Foam is drawn as a quad rotated 90° about X so it lies flat, then rolled about its
        // normal. Outward splashes use the default camera-facing quad above.
        Quaternionf quaternion = new Quaternionf().rotationX((float) (Math.PI / 2.0D));
        quaternion.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));
        Vec3 cameraPosition = camera.position();
        // Interpolated world position, turned into camera-relative coordinates for the quad.
        double renderWorldX = Mth.lerp((double) partialTick, this.xo, this.x);
        double renderWorldY = Mth.lerp((double) partialTick, this.yo, this.y);
        double renderWorldZ = Mth.lerp((double) partialTick, this.zo, this.z);
        extractRotatedQuad(
                renderState,
                quaternion,
                (float) (renderWorldX - cameraPosition.x()),
                (float) (renderWorldY - cameraPosition.y()),
                (float) (renderWorldZ - cameraPosition.z()),
                partialTick);
    }

    @Override
    public SingleQuadParticle.Layer getLayer() {
        return ShineParticleRenderLayers.boatWake();
    }

    @Override
    public int getLightCoords(float partialTick) {
        // Light is sampled at the block containing a point 0.1 above the particle.
        return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y + 0.1D, this.z));
    }

    @Override
    public void remove() {
        if (this.countedActive) {
            this.countedActive = false;
            // max(0, …) keeps the count from going negative when the spawner reset it while
            // particles were still alive.
            activeCount = Math.max(0, activeCount - 1);
        }
        super.remove();
    }

    /**
     * Checks five blocks, from one above the particle's block down to three below, and returns the
     * top of the first water found (block Y plus fluid height). Returns negative infinity when
     * none is found.
     */
    private double waterSurfaceY() {
        int centerY = Mth.floor(this.y);
        for (int offset = 1; offset >= -3; offset--) {
            BlockPos pos = BlockPos.containing(this.x, centerY + offset, this.z);
            FluidState fluidState = this.level.getFluidState(pos);
            if (fluidState.is(FluidTags.WATER)) {
                return pos.getY() + fluidState.getHeight(this.level, pos);
            }
        }
        return Double.NEGATIVE_INFINITY;
    }

    private float visualAlpha() {
        if (this.mode == Mode.OUTWARD) {
            return this.baseAlpha;
        }
        // Foam fades in over the first 16% of its life, then fades linearly to 30%. Progress 0.08
        // gives 0.5; progress 0.58 gives fade 0.5, so alpha is 0.65 × base.
        float progress = Mth.clamp((float) this.age / Math.max(1, this.lifetime), 0.0F, 1.0F);
        float alphaScale;
        if (progress <= 0.16F) {
            alphaScale = progress / 0.16F;
        } else {
            float fadeProgress = (progress - 0.16F) / 0.84F;
            alphaScale = Mth.lerp(fadeProgress, 1.0F, 0.30F);
        }
        return this.baseAlpha * Mth.clamp(alphaScale, 0.0F, 1.0F);
    }

    private float visualSize() {
        if (this.mode == Mode.SURFACE_FOAM) {
            return this.baseSize;
        }
        float progress = Mth.clamp((float) this.age / Math.max(1, this.lifetime), 0.0F, 1.0F);
        // Grows to full size by 18% of life, then shrinks by up to 12% near the end.
        return this.baseSize * BoatWakeBehavior.outwardSizeScale(progress);
    }

    private enum Mode {
        SURFACE_FOAM,
        OUTWARD
    }

    /**
     * The sprite set and mode are bound when registered; the aux arguments become the particle's
     * initial velocity.
     */
    private record Provider(SpriteSet sprites, Mode mode) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(
                SimpleParticleType type,
                ClientLevel level,
                double x,
                double y,
                double z,
                double xAux,
                double yAux,
                double zAux,
                RandomSource random) {
            return new BoatTrailSplashParticle(level, x, y, z, xAux, yAux, zAux, this.sprites, random, this.mode);
        }
    }
}

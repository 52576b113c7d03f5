/*
 * Animates a small droplet thrown from a splash. It moves by its spawn velocity, with friction and
 * randomized gravity, spins, and fades late in its life. When it falls back to the height it was
 * spawned at, it spawns a splash particle at that surface and may play a water sound, then removes
 * itself. Size, opacity and fall speed come from clamped config values, or fixed defaults when no
 * config is loaded, each jittered by the random source the provider supplies.
 */
package com.quavolin.client.experimental.reactivewater;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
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
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class WaterSplashDropletParticle extends SingleQuadParticle {
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
            BlendFactor.SRC_ALPHA,
            BlendFactor.ONE_MINUS_SRC_ALPHA
    );
    private static final SingleQuadParticle.Layer DROPLET_LAYER = new SingleQuadParticle.Layer(
            true,
            TextureAtlas.LOCATION_PARTICLES,
            RenderPipelines.register(
                    RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/water_splash_droplet_particle"))
                            .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                            .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                            .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
                            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                            .withPrimitiveTopology(PrimitiveTopology.QUADS)
                            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                            .withCull(false)
                            .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                            .build()
            )
    );

    /**
     * Downward acceleration subtracted from yd each tick.
     */
    private final float gravity;
    private final float baseAlpha;
    /**
     * Spawn height, used as the water surface for the landing test and for the impact effects.
     */
    private final double surfaceY;
    /**
     * Kept after construction so the impact sound can randomize volume and pitch.
     */
    private final RandomSource dropletRandom;
    private boolean waterImpactPlayed;

    private WaterSplashDropletParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double dx,
            double dy,
            double dz,
            SpriteSet sprites,
            RandomSource random
    ) {
        // Zero is passed here and the velocity is assigned directly below, so the droplet uses
        // exactly the spawn velocity.
        super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        float fallSpeed = config == null
                ? 1.0F
                : (float) Mth.clamp(config.reactiveWaterTrailerSplashDropletFallSpeed, 0.1D, 10.0D);
        float configuredSize = config == null
                ? 0.075F
                : (float) Mth.clamp(config.reactiveWaterTrailerSplashDropletSize, 0.01D, 0.3D);
        float configuredOpacity = config == null
                ? 1.0F
                : (float) Mth.clamp(config.reactiveWaterTrailerSplashDropletOpacity, 0.0D, 1.0D);
        this.hasPhysics = false;
        // Applied only to horizontal velocity; vertical velocity uses its own 0.985 drag in tick.
        this.friction = 0.92F;
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.surfaceY = y;
        this.dropletRandom = random;
        // Gravity is 0.0105 to 0.014 per tick, times the fall speed.
        this.gravity = (0.0105F + random.nextFloat() * 0.0035F) * fallSpeed;
        // Lives 22 to 33 ticks unless it lands first.
        this.lifetime = 22 + random.nextInt(12);
        // With the default 0.075, the half-size falls between about 0.055 and 0.095.
        this.quadSize = configuredSize * (0.73F + random.nextFloat() * 0.54F);
        this.baseAlpha = configuredOpacity * (0.86F + random.nextFloat() * 0.14F);
        this.roll = random.nextFloat() * ((float) Math.PI * 2.0F);
        this.oRoll = this.roll;
        // A fixed pale blue-white tint, not sampled from biome water color.
        this.setColor(0.92F, 0.98F, 1.0F);
        this.setAlpha(this.baseAlpha);
        this.setSprite(sprites.first());
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(BloomMod.WATER_SPLASH_DROPLET_PARTICLE, Provider::new);
    }

    @Override
    public void tick() {
        // Previous position and roll are stored before any change so rendering can interpolate
        // between ticks.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        // Moves with last tick's velocity before damping it, so the first tick travels the full
        // spawn velocity.
        this.setPos(this.x + this.xd, this.y + this.yd, this.z + this.zd);
        this.xd *= this.friction;
        this.zd *= this.friction;
        // Gravity is subtracted before drag: yd 0.1 with gravity 0.012 becomes 0.088 × 0.985 ≈
        // 0.0867.
        this.yd = (this.yd - this.gravity) * 0.985D;
        // Spin speeds up with horizontal speed on top of a base 0.08 radians per tick.
        this.roll += 0.08F + Math.abs((float) this.xd + (float) this.zd) * 0.9F;
        // The first three ticks are skipped and yd must be negative, so a droplet launched from
        // the surface is not caught as landing at once. The 0.018 margin catches a droplet that is
        // just above the surface.
        if (this.age > 3 && this.yd < 0.0D && this.y <= this.surfaceY + 0.018D) {
            this.spawnWaterImpact();
            this.remove();
            return;
        }

        // Fade example: lifetime 30 at age 24 gives progress 0.8 and t ≈ 0.524, so smoothstep ≈
        // 0.536 and alpha drops to about 46% of the base.
        float progress = Mth.clamp((float) this.age / Math.max(1, this.lifetime), 0.0F, 1.0F);
        float fadeOut = 1.0F - smoothstep(0.58F, 1.0F, progress);
        this.setAlpha(this.baseAlpha * fadeOut);
    }

    @Override
    public SingleQuadParticle.Layer getLayer() {
        return ShineParticleRenderLayers.softAlpha();
    }

    @Override
    public int getLightCoords(float partialTick) {
        return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y + 0.1D, this.z));
    }

    /**
     * Hermite ease from 0 to 1 between the two edges; edge1 must be above edge0.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * The flag keeps the splash and sound to one per droplet.
     */
    private void spawnWaterImpact() {
        if (this.waterImpactPlayed) {
            return;
        }

        this.waterImpactPlayed = true;
        // The splash is placed just above the recorded surface rather than at the droplet's y,
        // which may already be slightly below it.
        this.level.addParticle(BloomMod.WORLD_AMBIENCE_LEAF_WATER_SPLASH_PARTICLE, this.x, this.surfaceY + 0.006D, this.z, 0.0D, 0.0D, 0.0D);
        this.playWaterImpactSound();
    }

    /**
     * Plays only if the config exists, its sound toggle is on, the volume scale is above zero, and
     * the interop check allows it.
     */
    private void playWaterImpactSound() {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.fallingLeavesWaterSoundEnabled) {
            return;
        }

        float volumeScale = (float) Mth.clamp(config.fallingLeavesWaterSoundVolume, 0.0D, 2.0D);
        if (volumeScale <= 0.0F) {
            return;
        }

        // Volume is 0.14 to 0.22 times the scale, and pitch is 0.92 to 1.08. Both draws happen
        // before the interop check.
        float volume = (0.14F + this.dropletRandom.nextFloat() * 0.08F) * volumeScale;
        float pitch = 0.92F + this.dropletRandom.nextFloat() * 0.16F;
        if (!ShineSoundInterop.allowsPlayback(
                ShineFeatures.WATER_SPLASH,
                this.level,
                this.x,
                this.surfaceY,
                this.z,
                BloomMod.FALLING_LEAF_WATER_SOUND
        )) {
            return;
        }
        // The last argument false plays the sound immediately, with no delay for distance.
        this.level.playLocalSound(
                this.x,
                this.surfaceY,
                this.z,
                BloomMod.FALLING_LEAF_WATER_SOUND,
                SoundSource.BLOCKS,
                volume,
                pitch,
                false
        );
    }

    /**
     * Hands the level's random source to each droplet, which uses it both for spawn jitter and
     * later for the sound.
     */
    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(
                SimpleParticleType type,
                ClientLevel level,
                double x,
                double y,
                double z,
                double dx,
                double dy,
                double dz,
                RandomSource random
        ) {
            return new WaterSplashDropletParticle(level, x, y, z, dx, dy, dz, this.sprites, random);
        }
    }
}

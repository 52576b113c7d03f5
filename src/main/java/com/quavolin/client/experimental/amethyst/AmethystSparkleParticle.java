/*
 * Plays a six-frame sparkle sprite sequence once at a fixed point, then removes itself. Size,
 * opacity and playback speed are read from the experimental config when the particle is built. A
 * static counter goes up in the constructor and down once in remove(), so the spawner can cap how
 * many sparkles are alive. Each tick checks the config again and removes the particle as soon as
 * the feature is turned off. Sparkles draw through a custom alpha-blended layer and can be lit at
 * full brightness when the emissive option is set. registerFactory binds the provider to the
 * particle type.
 */
package com.quavolin.client.experimental.amethyst;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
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
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class AmethystSparkleParticle extends SingleQuadParticle {

    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
            BlendFactor.SRC_ALPHA,
            BlendFactor.ONE_MINUS_SRC_ALPHA
    );

    /**
     * Packed light coordinates with block and sky light both at 0xF0, the maximum; used in place
     * of world light when the sparkle is emissive.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    private static final int FRAME_COUNT = 6;
    private static final int LAST_FRAME = FRAME_COUNT - 1;
    /**
     * One layer shared by every sparkle: the particle atlas, the vanilla particle vertex shader
     * with a custom fragment shader, a depth compare with writes off, no face culling, and
     * standard alpha blending.
     */
    private static final SingleQuadParticle.Layer SPARKLE_LAYER = new SingleQuadParticle.Layer(
            true,
            TextureAtlas.LOCATION_PARTICLES,
            RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/amethyst_sparkle_particle"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                    .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/amethyst_sparkle_particle"))
                    .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                    .build())
    );

    /**
     * Number of live sparkles across all instances; the spawner reads it to enforce its cap and
     * zeroes it when the level changes.
     */
    private static int activeCount;

    private final SpriteSet sprites;
    private final float baseAlpha;
    private final float baseSize;
    private final float animationSpeed;
    /**
     * Keeps remove() from decrementing the shared counter more than once for this particle.
     */
    private boolean countedActive = true;

    private AmethystSparkleParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            SpriteSet sprites,
            RandomSource random
    ) {
        // The particle never moves, so all velocities are zero; the first sprite is only a
        // placeholder until the frame-0 sprite is set below.
        super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        this.sprites = sprites;
        this.hasPhysics = false;
        this.friction = 1.0F;
        this.xd = 0.0D;
        this.yd = 0.0D;
        this.zd = 0.0D;

        // Sets playback speed, which fixes lifetime: the default 0.85 gives ceil(6 / 0.85) = 8
        // ticks, and a speed of 1.0 gives 6 ticks.
        this.animationSpeed = (float) (config == null ? 0.85D : Mth.clamp(config.amethystSparkleAnimationSpeed, 0.05D, 4.0D));
        this.lifetime = sequenceTicks(this.animationSpeed);
        // Scales the configured size by a random factor from 0.82 to 1.18; the default 0.16 gives
        // a size between about 0.131 and 0.189.
        this.baseSize = (float) (baseSize(config) * (0.82D + random.nextDouble() * 0.36D));
        this.quadSize = this.baseSize;
        // Opacity is jittered by a factor from 0.86 to 1.08 and then clamped to 1, so settings
        // above 1 (baseOpacity allows up to 2) mostly end up fully opaque.
        this.baseAlpha = (float) Mth.clamp(baseOpacity(config) * (0.86D + random.nextDouble() * 0.22D), 0.0D, 1.0D);
        this.roll = 0.0F;
        this.oRoll = this.roll;

        this.setColor(1.0F, 1.0F, 1.0F);
        this.setAlpha(this.baseAlpha);
        this.setSprite(this.sprites.get(0, LAST_FRAME));
        // Must stay paired with the guarded decrement in remove().
        activeCount++;
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(
                BloomMod.AMETHYST_SPARKLE_PARTICLE,
                Provider::new
        );
    }

    static int activeCount() {
        return activeCount;
    }

    static void resetActiveCount() {
        activeCount = 0;
    }

    @Override
    public void tick() {
        // The previous position is set equal to the current one, so interpolation draws the
        // sparkle standing still.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.roll = 0.0F;
        this.oRoll = this.roll;

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.amethystSparkleEnabled) {
            this.remove();
            return;
        }

        // The age check comes before the frame update, so the last frame shown is at age lifetime
        // - 1, which oneShotFrame maps to the final frame.
        if (this.age >= this.lifetime) {
            this.remove();
            return;
        }

        int frame = oneShotFrame(this.age, this.lifetime);
        this.setSprite(this.sprites.get(frame, LAST_FRAME));
        this.quadSize = this.baseSize;
        this.setAlpha(this.baseAlpha);
        this.age++;
    }

    @Override
    public SingleQuadParticle.Layer getLayer() {
        return SPARKLE_LAYER;
    }

    @Override
    public int getLightCoords(float partialTick) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config != null && config.amethystSparkleEmissive) {
            return FULL_BRIGHT;
        }
        return super.getLightCoords(partialTick);
    }

    @Override
    public void remove() {
        // Only decrement once per particle, even if remove() is called repeatedly.
        if (this.countedActive) {
            this.countedActive = false;
            activeCount = Math.max(0, activeCount - 1);
        }
        super.remove();
    }

    /**
     * Speed is clamped again here. At speed 4, ceil(6 / 4) = 2 ticks; at speed 0.05, 120 ticks.
     * The minimum of 2 keeps the lifetime - 1 divisor in oneShotFrame at 1 or more.
     */
    private static int sequenceTicks(float animationSpeed) {
        float safeSpeed = Mth.clamp(animationSpeed, 0.05F, 4.0F);
        return Math.max(2, Mth.ceil(FRAME_COUNT / safeSpeed));
    }

    // Maps the particle's age onto the sprite sequence so it plays exactly once over its lifetime.
    private static int oneShotFrame(int age, int lifetime) {
        if (lifetime <= 1) {
            return LAST_FRAME;
        }
        // With lifetime 8: age 0 gives frame 0; age 3 gives 3/7 × 5 ≈ 2.14, rounded to frame 2;
        // age 7 gives frame 5.
        float progress = Mth.clamp((float) age / (float) (lifetime - 1), 0.0F, 1.0F);
        return Mth.clamp(Math.round(progress * LAST_FRAME), 0, LAST_FRAME);
    }

    private static double baseSize(ExperimentalConfig config) {
        if (config == null) {
            return 0.16D;
        }
        return Mth.clamp(config.amethystSparkleSize, 0.02D, 0.75D);
    }

    /**
     * Values up to 2 are allowed because the constructor clamps the jittered result to 1.
     */
    private static double baseOpacity(ExperimentalConfig config) {
        if (config == null) {
            return 1.0D;
        }
        return Mth.clamp(config.amethystSparkleOpacity, 0.0D, 2.0D);
    }

    /**
     * Ignores the requested velocity and uses the registered sprite set for every sparkle.
     */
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
            return new AmethystSparkleParticle(level, x, y, z, this.sprites, random);
        }
    }
}

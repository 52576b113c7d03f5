/*
 * A client-side gray smoke puff that drifts up, wobbles, grows and fades. The constructor reads
 * the config once to fix size, opacity, lifetime and rise speed. Each tick re-reads the config and
 * removes the particle as soon as the smoke toggles are off. registerFactory binds Provider to
 * BloomMod.TORCH_SMOKE_PARTICLE, and Provider makes no particle while smoke is disabled.
 */
package com.quavolin.client.experimental.lanterntorch;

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
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class LanternTorchSmokeParticle extends SingleQuadParticle {
    /**
     * Standard source-over blending, weighting the new colour by its alpha.
     */
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    /**
     * Registers pipeline shine:pipeline/lantern_torch_smoke: the vanilla particle vertex shader, a
     * soft-alpha fragment shader, quads, a greater-or-equal depth compare, no face culling and the
     * alpha blend above.
     */
    private static final Layer SMOKE_LAYER = new Layer(
        true,
        TextureAtlas.LOCATION_PARTICLES,
        RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/lantern_torch_smoke"))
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
    private final SpriteSet sprites;
    private final float baseSize;
    private final float baseAlpha;
    /**
     * A random angle in 0..2π that offsets the wobble and roll so neighbouring puffs move
     * differently.
     */
    private final float phase;

    private LanternTorchSmokeParticle(
        ClientLevel world,
        double x,
        double y,
        double z,
        double velocityX,
        double velocityY,
        double velocityZ,
        SpriteSet sprites,
        RandomSource random
    ) {
        super(world, x, y, z, velocityX, velocityY, velocityZ, sprites.first());
        // The exact caller velocities are set again after the superclass constructor, so only the
        // small jitter added below changes them.
        this.xd = velocityX;
        this.yd = velocityY;
        this.zd = velocityZ;

        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        this.sprites = sprites;
        this.hasPhysics = false;
        this.friction = 0.965F;
        this.phase = random.nextFloat() * (float) (Math.PI * 2.0D);
        // Size defaults to 0.20 without a config, is clamped to 0.02..1, then scaled by a random
        // 0.82..1.14.
        this.baseSize = (float) Mth.clamp(cfg == null ? 0.20D : cfg.torchModernSmokeSize, 0.02D, 1.0D) * (0.82F + random.nextFloat() * 0.32F);
        this.baseAlpha = (float) Mth.clamp(cfg == null ? 0.34D : cfg.torchModernSmokeOpacity, 0.0D, 1.0D);
        double lifeSeconds = Mth.clamp(cfg == null ? 1.35D : cfg.torchModernSmokeLifetimeSeconds, 0.20D, 8.0D);
        // Seconds become ticks at 20 per second with ±18% jitter, never below 2; 1.35 s gives
        // about 22..32 ticks.
        this.lifetime = Math.max(2, (int) Math.round(lifeSeconds * 20.0D * (0.82D + random.nextDouble() * 0.36D)));

        double riseSpeed = Mth.clamp(cfg == null ? 0.018D : cfg.torchModernSmokeRiseSpeed, 0.0D, 0.15D);
        this.xd += (random.nextDouble() - 0.5D) * 0.004D;
        this.yd += riseSpeed * (0.82D + random.nextDouble() * 0.36D);
        this.zd += (random.nextDouble() - 0.5D) * 0.004D;

        // A gray of 0.30..0.41 with blue 2% higher, for a faintly cool tint.
        float gray = 0.30F + random.nextFloat() * 0.11F;
        this.setColor(gray, gray, gray * 1.02F);
        // The particle starts at 62% of its base size and fully transparent; tick then grows and
        // fades it in.
        this.quadSize = this.baseSize * 0.62F;
        this.setAlpha(0.0F);
        this.roll = this.phase;
        this.oRoll = this.roll;
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(BloomMod.TORCH_SMOKE_PARTICLE, Provider::new);
    }

    @Override
    public void tick() {
        // Previous position and roll are saved first so rendering can interpolate between ticks.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;

        ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
        // age is compared before it is incremented, so a particle with lifetime 27 ticks 27 times
        // before removal. Turning off any toggle also removes live smoke.
        if (this.age++ >= this.lifetime || cfg == null || !cfg.enabled || !cfg.lanternTorchParticlesEnabled || !cfg.torchModernSmokeEnabled) {
            this.remove();
            return;
        }

        // phaseTime adds phase × 4 to the age, so puffs spawned on the same tick sway out of step.
        double phaseTime = this.age + this.phase * 4.0D;
        this.xd += Math.sin(phaseTime * 0.13D + this.phase) * 0.00035D;
        this.zd += Math.cos(phaseTime * 0.11D + this.phase) * 0.00035D;
        this.move(this.xd, this.yd, this.zd);
        // Damping is applied after the move; vertical speed decays at 0.992 per tick, much slower
        // than the 0.965 horizontal friction, so upward drift lasts.
        this.xd *= this.friction;
        this.yd *= 0.992D;
        this.zd *= this.friction;

        float life = (float) this.age / (float) Math.max(1, this.lifetime);
        // life runs 0..1, and the quad grows from 0.62 to 1.28 times baseSize.
        this.quadSize = this.baseSize * Mth.lerp(life, 0.62F, 1.28F);
        // Fades in over the first 12% of life and out from 55% to the end; at life 0.06 the
        // fade-in gives 0.5, so alpha is half of baseAlpha.
        this.setAlpha(this.baseAlpha * smoothstep(0.0F, 0.12F, life) * (1.0F - smoothstep(0.55F, 1.0F, life)));
        this.roll = this.phase + Mth.sin((float) phaseTime * 0.08F) * 0.16F;
        // Picks the animation frame from age relative to lifetime.
        this.setSprite(this.sprites.get(this.age, Math.max(1, this.lifetime)));
    }

    @Override
    public Layer getLayer() {
        return ShineParticleRenderLayers.softAlpha();
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        // The divisor is kept at least 0.0001 so equal edges cannot divide by zero, then the cubic
        // 3t² − 2t³ eases t.
        float t = Mth.clamp((value - edge0) / Math.max(0.0001F, edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Holds the sprite set supplied at registration; createParticle returns null instead of a
     * particle while smoke is disabled.
     */
    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(
            SimpleParticleType type,
            ClientLevel world,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ,
            RandomSource random
        ) {
            ExperimentalConfig cfg = ExperimentalConfigManager.fastConfig();
            if (cfg == null || !cfg.enabled || !cfg.lanternTorchParticlesEnabled || !cfg.torchModernSmokeEnabled) {
                return null;
            }
            return new LanternTorchSmokeParticle(world, x, y, z, velocityX, velocityY, velocityZ, this.sprites, random);
        }
    }
}

/*
 * Additive glow flash that marks a lava spray point. The constructor reads the experimental config
 * once to fix size, opacity and lifetime, and tints the quad with the biome lava colour sampled
 * just below the spawn point. Each tick fades the alpha quadratically while slightly enlarging the
 * quad, and the particle never moves. It removes itself once the config is unavailable or the
 * global, spray or flash toggle is off, so turning any of these off ends flashes already on
 * screen.
 */
package com.quavolin.client.experimental.lavaparticles;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalLavaNoiseTint;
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

public final class LavaSprayFlashParticle extends SingleQuadParticle {
    /**
     * Packed light with block and sky light both at 15, returned every frame so the flash ignores
     * world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * Adds source colour times source alpha onto the destination, so overlapping flashes brighten
     * instead of covering each other.
     */
    private static final BlendFunction ADDITIVE_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE);
    private static final Layer FLASH_LAYER = new Layer(
            true,
            TextureAtlas.LOCATION_PARTICLES,
            RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/lava_spray_flash_particle"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                    .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/lava_spray_flash_particle"))
                    .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(ADDITIVE_BLEND))
                    .build()));

    private final float baseAlpha;
    private final float baseSize;

    private LavaSprayFlashParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        this.hasPhysics = false;
        // Config values are clamped even when present, so a hand-edited value cannot yield a
        // vanishing or huge quad; a null config falls back to size 0.85, opacity 0.60 and 5 ticks.
        this.baseSize = (float) Mth.clamp(config == null ? 0.85D : config.lavaSprayFlashSize, 0.05D, 4.0D);
        this.baseAlpha = (float) Mth.clamp(config == null ? 0.60D : config.lavaSprayFlashOpacity, 0.0D, 1.0D);
        this.lifetime = Mth.clamp(config == null ? 5 : config.lavaSprayFlashDurationTicks, 1, 20);
        this.quadSize = this.baseSize;
        this.roll = 0.0F;
        this.oRoll = 0.0F;
        this.setSprite(sprites.first());
        // Offsetting 0.05 down makes a spawn height on a block's top face resolve to that block
        // rather than the one above it.
        BlockPos lavaPos = BlockPos.containing(x, y - 0.05D, z);
        int lavaColor = ExperimentalLavaNoiseTint.biomeLavaColorAt(level, lavaPos, x, z);
        // Unpacks the 0xRRGGBB channels into 0–1 floats; for example 0xFF8000 gives 1.0, about
        // 0.502 and 0.0.
        this.setColor(((lavaColor >> 16) & 0xFF) / 255.0F, ((lavaColor >> 8) & 0xFF) / 255.0F, (lavaColor & 0xFF) / 255.0F);
        this.setAlpha(this.baseAlpha);
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(BloomMod.LAVA_SPRAY_FLASH_PARTICLE, Provider::new);
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // The post-increment compares the age before this tick is counted, so with a lifetime of 5
        // the flash lives through ages 1 to 5 and is removed on the sixth call.
        if (config == null || !config.enabled || !config.lavaSprayEnabled || !config.lavaSprayFlashEnabled || this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        // Example with lifetime 5 and opacity 0.6: at age 1 progress is 0.2, remaining 0.8 and
        // alpha 0.6 × 0.64 = 0.384; at age 5 alpha reaches 0 while size has grown 18%, e.g. 0.85
        // to about 1.003.
        float progress = (float) this.age / (float) Math.max(1, this.lifetime);
        float remaining = 1.0F - Mth.clamp(progress, 0.0F, 1.0F);
        this.setAlpha(this.baseAlpha * remaining * remaining);
        this.quadSize = this.baseSize * (1.0F + progress * 0.18F);
    }

    @Override
    public Layer getLayer() {
        return FLASH_LAYER;
    }

    @Override
    public int getLightCoords(float partialTick) {
        return FULL_BRIGHT;
    }

    /**
     * Keeps the sprite set and discards the requested velocity and random source, since the flash
     * is stationary.
     */
    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new LavaSprayFlashParticle(level, x, y, z, this.sprites);
        }
    }
}

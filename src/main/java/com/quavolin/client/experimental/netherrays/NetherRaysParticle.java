/*
 * A camera-facing, full-bright Nether ray particle that plays through an animated sprite strip,
 * drifts with a sideways sway and fades in and out by age and camera distance. Each instance takes
 * its size, opacity, view distance and fade ranges from a biome profile in the experimental
 * config, falling back to built-in defaults when no config is loaded. Its tint comes from
 * substrings of the biome id. A static counter tracks live instances: the constructor increments
 * it and the overridden remove decrements it once per particle. The config is read again on every
 * tick and render for animation speed and blend mode, so changes reach particles that are already
 * alive.
 */
package com.quavolin.client.experimental.netherrays;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.particle.ShineParticleAtlases;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class NetherRaysParticle extends SingleQuadParticle {
    /**
     * Additive blending adds the source colour scaled by alpha to the background, so overlapping
     * rays keep brightening.
     */
    private static final BlendFunction VFX_ADDITIVE_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE);
    private static final BlendFunction VFX_ALPHA_BLEND = new BlendFunction(
        BlendFactor.SRC_ALPHA,
        BlendFactor.ONE_MINUS_SRC_ALPHA
    );
    /**
     * Scaling the destination by one minus the source colour darkens what is behind a bright ray,
     * so stacked rays saturate less than with plain additive blending.
     */
    private static final BlendFunction VFX_SOFT_ADDITIVE_BLEND = new BlendFunction(
        BlendFactor.SRC_ALPHA,
        BlendFactor.ONE_MINUS_SRC_COLOR
    );
    /**
     * Static fields initialise in textual order, so the blend functions above must stay declared
     * before these layers or createLayer would receive null.
     */
    private static final SingleQuadParticle.Layer ADDITIVE_LAYER = createLayer("nether_rays_additive_particle", VFX_ADDITIVE_BLEND);
    private static final SingleQuadParticle.Layer ALPHA_LAYER = createLayer("nether_rays_alpha_particle", VFX_ALPHA_BLEND);
    private static final SingleQuadParticle.Layer SOFT_ADDITIVE_LAYER = createLayer("nether_rays_soft_additive_particle", VFX_SOFT_ADDITIVE_BLEND);
    /**
     * Packed light with block and sky levels both at 15, so the rays ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    private static final int FRAME_COUNT = 128;
    /**
     * Frame indices 0 to 127 are passed against this denominator, so index 127 selects the last
     * sprite of the set.
     */
    private static final int SPRITE_DENOMINATOR = 127;
    private static final float NEAR_FADE_SOFTNESS = 8.0F;
    /**
     * The constructor increments this count; remove decrements it.
     */
    private static int activeCount;

    private final SpriteSet sprites;
    private final int animationFrameOffset;
    private final float baseAlpha;
    private final float maxDistance;
    private final float farFadeRange;
    private final float nearFadeDistance;
    private final float phase;
    private final float rollSpeed;
    private final float wobbleStrength;
    /**
     * Guards remove so a particle lowers the count at most once, even if remove is called again.
     */
    private boolean countedActive = true;
    private float lastAlpha;

    private NetherRaysParticle(ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, SpriteSet sprites, RandomSource random) {
        super(level, x, y, z, velocityX, velocityY, velocityZ, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        ExperimentalConfig.NetherRaysBiomeProfile profile = resolveProfile(level, x, y, z, config);

        this.sprites = sprites;
        // Random starting frame, so particles spawned together do not animate in lockstep.
        this.animationFrameOffset = random.nextInt(FRAME_COUNT);
        this.hasPhysics = false;
        this.friction = 1.0F;
        // Lifetime falls between 150 and 260 ticks inclusive.
        this.lifetime = 150 + random.nextInt(111);
        // With the default variation of 0.28 the multiplier lies between 0.72 and 1.28.
        this.quadSize = (float) (profile.size * randomSizeMultiplier(config, random));
        // The bounding box is twice the quad size, with a floor of 1: size 0.4 gives 1.0 and size
        // 3 gives 6.
        float cullingDiameter = Math.max(1.0F, this.quadSize * 2.0F);
        setSize(cullingDiameter, cullingDiameter);
        this.baseAlpha = (float) profile.opacity;
        this.maxDistance = (float) profile.viewDistance;
        this.farFadeRange = (float) profile.farFadeRange;
        this.nearFadeDistance = (float) profile.nearFadeDistance;
        this.phase = random.nextFloat() * (float) Math.PI * 2.0F;
        this.roll = (random.nextFloat() - 0.5F) * 0.16F;
        this.oRoll = this.roll;
        this.rollSpeed = (random.nextFloat() - 0.5F) * 0.006F;
        this.wobbleStrength = 0.25F + random.nextFloat() * 0.75F;
        this.xd = velocityX;
        this.yd = velocityY;
        this.zd = velocityZ;
        // Starts invisible; updateAlpha fades the particle in from its first tick.
        setAlpha(0.0F);
        setSprite(spriteForAge());
        applyBiomeColor(level, x, y, z);
        activeCount++;
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance()
            .register(
                BloomMod.NETHER_RAYS_PARTICLE,
                new Provider(ShineParticleAtlases.netherRaysSprites())
            );
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;

        // The age is compared before it is incremented, so the particle takes lifetime + 1 ticks
        // before it is removed.
        if (this.age++ >= this.lifetime) {
            remove();
            return;
        }

        setSprite(spriteForAge());

        Minecraft minecraft = Minecraft.getInstance();
        // Without a camera there is no distance to fade by, so the particle is discarded instead.
        if (minecraft == null || minecraft.gameRenderer == null || minecraft.gameRenderer.mainCamera() == null) {
            remove();
            return;
        }

        Vec3 cameraPos = minecraft.gameRenderer.mainCamera().position();
        float distanceSquared = (float) cameraPos.distanceToSqr(this.x, this.y, this.z);
        // Half the quad width is about 0.5 × quadSize; using 0.75 keeps a wide ray alive slightly
        // past maxDistance.
        float visibleDistance = this.maxDistance + this.quadSize * 0.75F;
        if (distanceSquared > visibleDistance * visibleDistance) {
            remove();
            return;
        }

        // Sideways sway perpendicular to the horizontal drift direction.
        double wave = Math.sin(this.age * 0.035F + this.phase) * this.wobbleStrength;
        // The offset (zd·w, −xd·w) has a zero dot product with (xd, zd), so the sway is always at
        // right angles to the horizontal drift.
        double nextX = this.x + this.xd + this.zd * wave * 0.08D;
        double nextY = this.y + this.yd;
        double nextZ = this.z + this.zd - this.xd * wave * 0.08D;
        setPos(nextX, nextY, nextZ);

        this.roll += this.rollSpeed;
        updateAlpha(distanceSquared);
    }

    @Override
    public SingleQuadParticle.Layer getLayer() {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // With no config loaded the soft additive layer is used, and any unknown mode falls back
        // to additive.
        int blendMode = config == null ? 2 : config.netherRaysBlendMode;
        return switch (blendMode) {
            case 1 -> ALPHA_LAYER;
            case 2 -> SOFT_ADDITIVE_LAYER;
            default -> ADDITIVE_LAYER;
        };
    }

    @Override
    public SingleQuadParticle.FacingCameraMode getFacingCameraMode() {
        return SingleQuadParticle.FacingCameraMode.LOOKAT_Y;
    }

    @Override
    public void remove() {
        // The count is clamped at zero, so particles still alive after resetActiveCount cannot
        // drive it negative.
        if (this.countedActive) {
            this.countedActive = false;
            activeCount = Math.max(0, activeCount - 1);
        }
        super.remove();
    }

    @Override
    public int getLightCoords(float partialTick) {
        return FULL_BRIGHT;
    }

    static int activeCount() {
        return activeCount;
    }

    /**
     * Particles alive at the moment of reset keep their countedActive flag and are clamped at zero
     * when they are removed.
     */
    static void resetActiveCount() {
        activeCount = 0;
    }

    // Combines a sine fade over the lifetime with near and far distance fades, smoothed between ticks.
    private void updateAlpha(float distanceSquared) {
        // The fade is sin(π·age/lifetime): zero at spawn, 1 at half the lifetime and back to zero
        // at the end.
        float lifetimeFade = (float) Math.sin((Math.PI / Math.max(1.0F, this.lifetime)) * this.age);
        float distance = Mth.sqrt(distanceSquared);
        float nearFade = nearFadeFactor(distance);
        float visibleDistance = this.maxDistance + this.quadSize * 0.75F;
        // The far fade band is never wider than the span between the near fade distance and the
        // visible edge, and never below 1. For example, maxDistance 48, quadSize 4 and near
        // distance 6 give an edge of 51 and a span of 45, so farFadeRange 16 applies and distance
        // 43 yields (51−43)/16 = 0.5.
        float fadeRange = Math.min(this.farFadeRange, Math.max(1.0F, visibleDistance - Math.max(0.0F, this.nearFadeDistance)));
        float farFade = Mth.clamp((visibleDistance - distance) / fadeRange, 0.0F, 1.0F);
        float alpha = this.baseAlpha * lifetimeFade * nearFade * farFade;
        // Moving 35% toward the target each tick hides jumps: aiming at 0.8 from 0 gives 0.28,
        // then 0.462.
        this.lastAlpha = Mth.lerp(0.35F, this.lastAlpha, Mth.clamp(alpha, 0.0F, 1.0F));
        setAlpha(this.lastAlpha);
    }

    private float nearFadeFactor(float distance) {
        // A near distance of zero or less turns the near fade off entirely.
        if (this.nearFadeDistance <= 0.0F) {
            return 1.0F;
        }

        float fadeStart = Math.max(0.0F, this.nearFadeDistance);
        // The ramp spans up to 8 blocks but ends no later than maxDistance. Near distance 6 gives
        // 6 to 14, so distance 10 gives smoothstep 0.5. If maxDistance is not beyond the start,
        // the fade becomes a hard cut.
        float fadeEnd = Math.min(this.maxDistance, fadeStart + NEAR_FADE_SOFTNESS);
        if (fadeEnd <= fadeStart) {
            return distance > fadeStart ? 1.0F : 0.0F;
        }

        return smoothstep(fadeStart, fadeEnd, distance);
    }

    private TextureAtlasSprite spriteForAge() {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        double animationSpeed = Mth.clamp(config == null ? 1.0D : config.netherRaysAnimationSpeed, 0.0D, 4.0D);
        // floorMod wraps the frame into 0 to 127. For example, age 10 at speed 1.5 with offset 120
        // gives 15 + 120 = 135, which is frame 7. Speed 0 freezes the particle on its offset
        // frame.
        int frame = Math.floorMod((int) Math.floor(this.age * animationSpeed) + this.animationFrameOffset, FRAME_COUNT);
        return this.sprites.get(frame, SPRITE_DENOMINATOR);
    }

    private static ExperimentalConfig.NetherRaysBiomeProfile resolveProfile(ClientLevel level, double x, double y, double z, ExperimentalConfig config) {
        if (config == null) {
            return ExperimentalConfig.NetherRaysBiomeProfile.defaults();
        }

        BlockPos pos = BlockPos.containing(x, y, z);
        // Biomes without a registry key are treated as Nether wastes.
        String biomeId = level.getBiome(pos)
            .unwrapKey()
            .map(key -> key.identifier().toString())
            .orElse("minecraft:nether_wastes");
        return config.resolvedNetherRaysProfile(biomeId);
    }

    private static double randomSizeMultiplier(ExperimentalConfig config, RandomSource random) {
        double variation = Mth.clamp(config == null ? 0.28D : config.netherRaysSizeVariation, 0.0D, 1.0D);
        if (variation <= 0.0D) {
            return 1.0D;
        }
        // This draws uniformly from [1 − variation, 1 + variation).
        return 1.0D - variation + random.nextDouble() * variation * 2.0D;
    }

    private void applyBiomeColor(ClientLevel level, double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        String biomeId = level.getBiome(pos)
            .unwrapKey()
            .map(key -> key.identifier().toString())
            .orElse("minecraft:nether_wastes");
        int color = resolveBiomeColor(biomeId);
        setColor(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F);
    }

    private static int resolveBiomeColor(String biomeId) {
        String key = biomeId == null ? "" : biomeId;
        // The first matching substring wins, so an id containing both "warped" and "crimson" gets
        // the warped tint.
        if (key.contains("warped")) {
            return 0x8FCFDA;
        }
        if (key.contains("soul_sand")) {
            return 0xA8B9C8;
        }
        if (key.contains("basalt")) {
            return 0xB7A28F;
        }
        if (key.contains("crimson")) {
            return 0xE08466;
        }
        return 0xE7A06E;
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        // The input must satisfy edge1 > edge0; nearFadeFactor checks this before calling. With t
        // = 0.25 the result is 0.0625 × 2.5 = 0.15625.
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static SingleQuadParticle.Layer createLayer(String name, BlendFunction blendFunction) {
        // Each call registers a new render pipeline under the shine namespace. The pipeline pairs
        // the vanilla particle vertex shader with a custom fragment shader and differs between
        // layers only in its blend function.
        return new SingleQuadParticle.Layer(
            true,
            ShineParticleAtlases.NETHER_RAYS_TEXTURE,
            RenderPipelines.register(
                RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/" + name))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                    .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/nether_rays_particle"))
                    .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(true)
                    .withColorTargetState(new ColorTargetState(blendFunction))
                    .build()
            )
        );
    }

    /**
     * The sprite set comes from the rays atlas at registration; every particle this provider
     * creates shares it.
     */
    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new NetherRaysParticle(level, x, y, z, velocityX, velocityY, velocityZ, this.sprites, random);
        }
    }
}

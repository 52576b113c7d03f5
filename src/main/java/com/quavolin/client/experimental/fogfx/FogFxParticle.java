/*
 * Spawns and animates drifting mist quads on the client, each one textured, sized, tinted and
 * faded from a per-biome profile plus the experimental config. The constructor resolves the
 * profile, fits the quad against any nearby water surface, and adds each accepted particle to a
 * static identity set that the counting methods read. Each tick computes one cached environment
 * shared by every particle in that tick (rain, Nether storm, night factor and config clamps), then
 * moves, animates and fades the particle. getLayer picks one of sixteen layers by texture, blend
 * mode and sky stabilization. prepareSkyOpacityUniform must run before drawing so that getLayer
 * can choose the sky layers and bindSkyOpacityIfNeeded can bind their depth sampler and uniform.
 */
package com.quavolin.client.experimental.fogfx;

import com.quavolin.BloomMod;
import com.quavolin.client.compat.ShineWeatherInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ParticleLayerDrawOrder;
import com.quavolin.client.experimental.weather.NetherStormController;
import com.quavolin.client.particle.ShineParticleAtlases;
import com.quavolin.client.render.BloomSourceRenderer;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public final class FogFxParticle extends SingleQuadParticle {
    /**
     * Adds the source, scaled by its alpha, on top of the destination, so overlapping quads keep
     * getting brighter.
     */
    private static final BlendFunction VFX_ADDITIVE_BLEND = new BlendFunction(
        BlendFactor.SRC_ALPHA, BlendFactor.ONE
    );
    /**
     * Ordinary alpha blending: the source covers the destination in proportion to its alpha.
     */
    private static final BlendFunction VFX_ALPHA_BLEND = new BlendFunction(
        BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA
    );
    /**
     * Scales the destination by one minus the source colour before adding the alpha-scaled source,
     * so bright fragments dim what lies behind them and overlaps grow more slowly than with plain
     * additive.
     */
    private static final BlendFunction VFX_SOFT_ADDITIVE_BLEND = new BlendFunction(
        BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_COLOR
    );
    /**
     * Adds the source unscaled and scales the destination by one minus the source colour, so each
     * channel becomes s + d(1 − s), which stays at or below 1 when both are in [0, 1]. Example:
     * 0.6 over 0.6 gives 0.6 + 0.6 × 0.4 = 0.84.
     */
    private static final BlendFunction VFX_BOUNDED_ADDITIVE_BLEND = new BlendFunction(
        BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_COLOR
    );
    /**
     * The three-argument createPipeline picks this shader for normal pipelines and the
     * sky-stabilized one below for sky pipelines; the bounded additive pair is passed explicitly
     * instead.
     */
    private static final Identifier PARTICLE_SHADER = Identifier.fromNamespaceAndPath(
        "shine", "core/fog_fx_soft_alpha"
    );
    private static final Identifier SKY_STABILIZED_PARTICLE_SHADER = Identifier.fromNamespaceAndPath(
        "shine", "core/fog_fx_sky_stabilized_soft_alpha"
    );
    private static final Identifier BOUNDED_ADDITIVE_PARTICLE_SHADER = Identifier.fromNamespaceAndPath(
        "shine", "core/fog_fx_bounded_additive"
    );
    private static final Identifier BOUNDED_ADDITIVE_SKY_PARTICLE_SHADER = Identifier.fromNamespaceAndPath(
        "shine", "core/fog_fx_sky_stabilized_bounded_additive"
    );
    /**
     * Static fields initialize in source order, so the shader identifiers above must stay declared
     * before these pipelines. There are eight pipelines: four blend functions, each in a normal
     * and a sky variant.
     */
    private static final RenderPipeline ADDITIVE_PIPELINE = createPipeline(
        "fog_fx_additive_particle", VFX_ADDITIVE_BLEND, false
    );
    private static final RenderPipeline ALPHA_PIPELINE = createPipeline(
        "fog_fx_alpha_particle", VFX_ALPHA_BLEND, false
    );
    private static final RenderPipeline SOFT_ADDITIVE_PIPELINE = createPipeline(
        "fog_fx_soft_additive_particle", VFX_SOFT_ADDITIVE_BLEND, false
    );
    private static final RenderPipeline BOUNDED_ADDITIVE_PIPELINE = createPipeline(
        "fog_fx_bounded_additive_particle", VFX_BOUNDED_ADDITIVE_BLEND, false,
        BOUNDED_ADDITIVE_PARTICLE_SHADER
    );
    private static final RenderPipeline ADDITIVE_SKY_PIPELINE = createPipeline(
        "fog_fx_sky_additive_particle", VFX_ADDITIVE_BLEND, true
    );
    private static final RenderPipeline ALPHA_SKY_PIPELINE = createPipeline(
        "fog_fx_sky_alpha_particle", VFX_ALPHA_BLEND, true
    );
    private static final RenderPipeline SOFT_ADDITIVE_SKY_PIPELINE = createPipeline(
        "fog_fx_sky_soft_additive_particle", VFX_SOFT_ADDITIVE_BLEND, true
    );
    private static final RenderPipeline BOUNDED_ADDITIVE_SKY_PIPELINE = createPipeline(
        "fog_fx_sky_bounded_additive_particle", VFX_BOUNDED_ADDITIVE_BLEND, true,
        BOUNDED_ADDITIVE_SKY_PARTICLE_SHADER
    );
    /**
     * Sixteen layers pair each of the eight pipelines with either the fog atlas or the sharp dust
     * atlas. getLayer selects among them.
     */
    private static final SingleQuadParticle.Layer ADDITIVE_LAYER = createLayer(
        ShineParticleAtlases.FOG_TEXTURE, ADDITIVE_PIPELINE
    );
    private static final SingleQuadParticle.Layer ALPHA_LAYER = createLayer(
        ShineParticleAtlases.FOG_TEXTURE, ALPHA_PIPELINE
    );
    private static final SingleQuadParticle.Layer SOFT_ADDITIVE_LAYER = createLayer(
        ShineParticleAtlases.FOG_TEXTURE, SOFT_ADDITIVE_PIPELINE
    );
    private static final SingleQuadParticle.Layer BOUNDED_ADDITIVE_LAYER = createLayer(
        ShineParticleAtlases.FOG_TEXTURE, BOUNDED_ADDITIVE_PIPELINE
    );
    private static final SingleQuadParticle.Layer ADDITIVE_SKY_LAYER = createLayer(
        ShineParticleAtlases.FOG_TEXTURE, ADDITIVE_SKY_PIPELINE
    );
    private static final SingleQuadParticle.Layer ALPHA_SKY_LAYER = createLayer(
        ShineParticleAtlases.FOG_TEXTURE, ALPHA_SKY_PIPELINE
    );
    private static final SingleQuadParticle.Layer SOFT_ADDITIVE_SKY_LAYER = createLayer(
        ShineParticleAtlases.FOG_TEXTURE, SOFT_ADDITIVE_SKY_PIPELINE
    );
    private static final SingleQuadParticle.Layer BOUNDED_ADDITIVE_SKY_LAYER = createLayer(
        ShineParticleAtlases.FOG_TEXTURE, BOUNDED_ADDITIVE_SKY_PIPELINE
    );
    /**
     * The sharp dust layers reuse the same eight pipelines and differ only in texture.
     */
    private static final SingleQuadParticle.Layer SHARP_ADDITIVE_LAYER = createLayer(
        ShineParticleAtlases.DESERT_DUST_TEXTURE, ADDITIVE_PIPELINE
    );
    private static final SingleQuadParticle.Layer SHARP_ALPHA_LAYER = createLayer(
        ShineParticleAtlases.DESERT_DUST_TEXTURE, ALPHA_PIPELINE
    );
    private static final SingleQuadParticle.Layer SHARP_SOFT_ADDITIVE_LAYER = createLayer(
        ShineParticleAtlases.DESERT_DUST_TEXTURE, SOFT_ADDITIVE_PIPELINE
    );
    private static final SingleQuadParticle.Layer SHARP_BOUNDED_ADDITIVE_LAYER = createLayer(
        ShineParticleAtlases.DESERT_DUST_TEXTURE, BOUNDED_ADDITIVE_PIPELINE
    );
    private static final SingleQuadParticle.Layer SHARP_ADDITIVE_SKY_LAYER = createLayer(
        ShineParticleAtlases.DESERT_DUST_TEXTURE, ADDITIVE_SKY_PIPELINE
    );
    private static final SingleQuadParticle.Layer SHARP_ALPHA_SKY_LAYER = createLayer(
        ShineParticleAtlases.DESERT_DUST_TEXTURE, ALPHA_SKY_PIPELINE
    );
    private static final SingleQuadParticle.Layer SHARP_SOFT_ADDITIVE_SKY_LAYER = createLayer(
        ShineParticleAtlases.DESERT_DUST_TEXTURE, SOFT_ADDITIVE_SKY_PIPELINE
    );
    private static final SingleQuadParticle.Layer SHARP_BOUNDED_ADDITIVE_SKY_LAYER = createLayer(
        ShineParticleAtlases.DESERT_DUST_TEXTURE, BOUNDED_ADDITIVE_SKY_PIPELINE
    );
    /**
     * Length in blocks of the near-fade ramp, which begins at nearFadeDistance.
     */
    private static final float VFX_NEAR_FADE_SOFTNESS = 6.0F;
    /**
     * Smallest non-zero value an 8-bit alpha channel can hold; extract skips any particle whose
     * smoothed alpha falls below it.
     */
    private static final float MIN_PACKED_PARTICLE_ALPHA = 1.0F / 255.0F;
    /**
     * One float padded to a full 16-byte std140 block, matching what writeSkyStabilizerUniform
     * writes.
     */
    private static final int SKY_STABILIZER_UNIFORM_SIZE = 16;
    private static final int DYNAMIC_UNIFORM_USAGE = 130;
    /**
     * Positions within the 24,000-tick day used by nightFactor: the fade toward night runs from
     * 11,500 to 13,000, full night lasts through 23,000, and the fade back to day ends at 24,000.
     */
    private static final long NIGHT_FADE_START = 11_500L;
    private static final long NIGHT_START = 13_000L;
    private static final long NIGHT_END = 23_000L;
    private static final long DAY_FADE_START = 23_000L;
    private static final long DAY_END = 24_000L;
    private static final int FULL_BRIGHT = 15_728_880;
    /**
     * Fog sprite indices are four variants of 64 frames each (0–255); the 128 sharp dust frames
     * follow at 256–383.
     */
    private static final int VARIANT_FRAME_COUNT = 64;
    private static final int VARIANT_COUNT = 4;
    private static final int DEFAULT_SPRITE_COUNT = VARIANT_FRAME_COUNT * VARIANT_COUNT;
    private static final int SHARP_DUST_FRAME_COUNT = 128;
    private static final int SHARP_DUST_FRAME_OFFSET = DEFAULT_SPRITE_COUNT;
    // Last sprite index of the combined fog and sharp dust sprite set.
    private static final int SPRITE_DENOMINATOR = DEFAULT_SPRITE_COUNT + SHARP_DUST_FRAME_COUNT - 1;
    /**
     * Gap in blocks kept between the quad's visible edge and the water surface.
     */
    private static final double WATER_PLANE_CLEARANCE = 0.02D;
    /**
     * Upper bound on the downward air scan in waterPlanePlacement; MAX_WATER_COLUMN_SCAN bounds
     * the upward scan in waterSurfaceY.
     */
    private static final int MAX_WATER_PLANE_SCAN = 32;
    private static final int MAX_WATER_COLUMN_SCAN = 256;
    /**
     * Particles are compared by reference. Only constructed particles whose placement was accepted
     * are added, remove takes them out, and resetActiveCount clears the set.
     */
    private static final Set<FogFxParticle> ACTIVE_PARTICLES = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Shared by every sky pipeline. It is created lazily and replaced whenever it is missing,
     * closed or too small.
     */
    private static GpuBuffer skyStabilizerUniformBuffer;
    /**
     * NaN means no usable value has been written, which makes hasPreparedSkyStabilizerUniform
     * false and keeps getLayer on the normal layers.
     */
    private static float preparedSkyOpacity = Float.NaN;
    /**
     * Shared by preparation and binding, so only the first failure from either path is logged.
     */
    private static boolean warnedSkyStabilizerBindFailure;
    /**
     * Kept in step with ACTIVE_PARTICLES; it is decremented only when the set actually held the
     * removed particle.
     */
    private static int activeCount;
    /**
     * Cache key for the per-tick environment: level identity, game time and config object
     * identity.
     */
    private static ClientLevel cachedTickLevel;
    private static long cachedTickGameTime = Long.MIN_VALUE;
    private static ExperimentalConfig cachedTickConfig;
    private static TickEnvironment cachedTickEnvironment;

    static {
        // All sixteen layers get the same draw priority of 0, which drawPriority relies on by
        // reading only the alpha layer.
        for (SingleQuadParticle.Layer layer : List.of(
            ADDITIVE_LAYER,
            ALPHA_LAYER,
            SOFT_ADDITIVE_LAYER,
            BOUNDED_ADDITIVE_LAYER,
            ADDITIVE_SKY_LAYER,
            ALPHA_SKY_LAYER,
            SOFT_ADDITIVE_SKY_LAYER,
            BOUNDED_ADDITIVE_SKY_LAYER,
            SHARP_ADDITIVE_LAYER,
            SHARP_ALPHA_LAYER,
            SHARP_SOFT_ADDITIVE_LAYER,
            SHARP_BOUNDED_ADDITIVE_LAYER,
            SHARP_ADDITIVE_SKY_LAYER,
            SHARP_ALPHA_SKY_LAYER,
            SHARP_SOFT_ADDITIVE_SKY_LAYER,
            SHARP_BOUNDED_ADDITIVE_SKY_LAYER
        )) {
            ParticleLayerDrawOrder.register(layer, 0, true);
        }
    }
    private final SpriteSet sprites;
    private final FogTextureVariant textureVariant;
    /**
     * Fixed at spawn from the config. It selects the sprite range, the layer family, whether the
     * variant size multiplier applies, and whether extract encodes the quad size.
     */
    private final boolean sharpDustTexture;
    /**
     * Random starting frame, so particles spawned together do not animate in step.
     */
    private final int animationFrameOffset;
    /**
     * Used whenever the spawn point had no sky light; otherwise currentBaseAlpha blends between
     * dayAlpha and nightAlpha.
     */
    private final float baseAlpha;
    private final float dayAlpha;
    private final float nightAlpha;
    /**
     * The larger of the profile's view and depth distances. tick removes the particle beyond it,
     * and the far fade ends there.
     */
    private final float maxDistance;
    private final float farFadeRange;
    private final float nearFadeDistance;
    /**
     * Random angle in [0, 2π) that offsets both the vertical bob and the roll sway, so
     * neighbouring particles move out of phase.
     */
    private final float phase;
    /**
     * Decided once from sky light at the original spawn position, before any water adjustment.
     */
    private final boolean dayNightOpacityEnabled;
    /**
     * In a cave context updateAlpha ignores the rain boost.
     */
    private final boolean caveContext;
    /**
     * When set, getLayer always uses blend mode 1, whatever the config says.
     */
    private final boolean forceDepthOccludingBlend;
    /**
     * Makes remove decrement the active count at most once, even if it is called again.
     */
    private boolean countedActive = true;
    /**
     * Smoothed alpha. Starting at zero makes every particle fade in over its first ticks.
     */
    private float lastAlpha;

    private FogFxParticle(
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
        // The first sprite is only a placeholder until setSprite below picks the animated frame.
        super(level, x, y, z, velocityX, velocityY, velocityZ, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // The profile comes from the biome at the block containing the spawn point.
        FogFxProfileResolver.Resolution resolution = FogFxProfileResolver.resolve(
            level,
            BlockPos.containing(x, y, z),
            config
        );
        ExperimentalConfig.FogFxBiomeProfile profile = resolution.profile();
        this.sprites = sprites;
        this.textureVariant = FogTextureVariant.pick(random);
        this.sharpDustTexture = config != null && config.fogFxSharpDustTexture;
        // The start frame falls in 0–127 for sharp dust and 0–63 for fog, matching each texture's
        // frame count.
        this.animationFrameOffset = random.nextInt(this.sharpDustTexture
            ? SHARP_DUST_FRAME_COUNT
            : VARIANT_FRAME_COUNT);
        this.hasPhysics = false;
        this.friction = 1.0F;
        // Lifetime is 100 to 180 ticks inclusive.
        this.lifetime = 100 + random.nextInt(81);
        // Example: profile size 2.0, SPREAD_MIST with no config (1.20) and a random multiplier of
        // 0.9 give 2.16. Sharp dust skips the variant multiplier.
        this.quadSize = (float) (profile.size
            * (this.sharpDustTexture ? 1.0D : this.textureVariant.sizeMultiplier(config))
            * randomSizeMultiplier(config, random));
        // The half extent is derived from quadSize, so the size must already be set.
        WaterPlacement waterPlacement = waterPlanePlacement(
            level,
            x,
            y,
            z,
            visibleWaterPlaneHalfExtent()
        );
        if (waterPlacement.valid()) {
            // Only the height changes; x and z stay at the spawn point.
            this.setPos(x, waterPlacement.y(), z);
        }
        this.baseAlpha = (float) profile.opacity;
        this.dayAlpha = (float) profile.dayOpacity;
        this.nightAlpha = (float) profile.nightOpacity;
        this.maxDistance = (float) Math.max(profile.viewDistance, profile.depthDistance);
        this.farFadeRange = (float) profile.farFadeRange;
        this.nearFadeDistance = (float) profile.nearFadeDistance;
        // Samples the spawn position, not the water-adjusted height.
        this.dayNightOpacityEnabled = level.getBrightness(
            LightLayer.SKY,
            BlockPos.containing(x, y, z)
        ) > 0;
        this.caveContext = resolution.caveContext();
        this.forceDepthOccludingBlend = "minecraft:sulfur_caves".equals(resolution.biomeId());
        this.phase = random.nextFloat() * (float) Math.PI * 2.0F;
        this.roll = this.phase;
        this.oRoll = this.roll;
        this.xd = velocityX;
        this.yd = velocityY;
        this.zd = velocityZ;
        // Zero alpha keeps the particle invisible until updateAlpha runs on its first tick.
        this.setAlpha(0.0F);
        this.setSprite(this.spriteForAge(animationSpeed(config)));
        // Rejected placements call super.remove directly, because the particle was never added to
        // ACTIVE_PARTICLES. Provider then sees it is not alive and returns null.
        if (!waterPlacement.valid()) {
            super.remove();
            return;
        }
        // Colour is sampled at the adjusted height this.y, not the original y.
        this.applyBiomeColor(level, x, this.y, z, profile);
        ACTIVE_PARTICLES.add(this);
        activeCount++;
    }

    /**
     * Example: quadSize 2.0 with ROUND_MIST_C (0.92) gives 1.84; sharp dust at the same size gives
     * 1.44.
     */
    private double visibleWaterPlaneHalfExtent() {
        return this.sharpDustTexture
            ? this.quadSize * 0.72D
            : this.quadSize * this.textureVariant.waterPlaneHeightScale;
    }

    /**
     * If the spawn block is water, the quad is sunk below the surface. Otherwise the scan looks
     * downward through air for water and lifts the quad above it.
     */
    private static WaterPlacement waterPlanePlacement(
        ClientLevel level,
        double x,
        double y,
        double z,
        double renderedVerticalHalfExtent
    ) {
        BlockPos origin = BlockPos.containing(x, y, z);
        if (isWater(level, origin)) {
            double surfaceY = waterSurfaceY(level, origin);

            // Sink the quad below the surface by its visible half extent;
            // the placement is rejected if that leaves the water.
            double adjustedY = Math.min(y, surfaceY
                - renderedVerticalHalfExtent
                - WATER_PLANE_CLEARANCE);
            // Example: top water block at y 62 with fluid height h and a half extent of 1.76 gives
            // adjustedY = 62 + h − 1.78. If that block is not water, as in shallow water, the
            // spawn is rejected. Math.min keeps spawns that are already deeper.
            return isWater(level, BlockPos.containing(x, adjustedY, z))
                ? new WaterPlacement(adjustedY, true)
                : WaterPlacement.INVALID;
        }

        // Example: a half extent of 1.76 gives ceil(3.78) = 4, so the origin and four blocks below
        // are checked. The reach is never under 2 and never over 32.
        int scanDistance = Math.min(
            MAX_WATER_PLANE_SCAN,
            Math.max(2, Mth.ceil(
                renderedVerticalHalfExtent + WATER_PLANE_CLEARANCE + 2.0D
            ))
        );
        BlockPos.MutableBlockPos cursor = origin.mutable();
        for (int step = 0; step <= scanDistance; step++) {
            // Water below lifts the quad so its lower edge clears the surface; Math.max leaves
            // higher spawns where they are.
            if (isWater(level, cursor)) {
                double surfaceY = waterSurfaceY(level, cursor);
                double adjustedY = Math.max(y, surfaceY
                    + renderedVerticalHalfExtent
                    + WATER_PLANE_CLEARANCE);
                return new WaterPlacement(adjustedY, true);
            }
            // Any non-air, non-water block ends the scan, including the origin block itself.
            if (!level.getBlockState(cursor).isAir()) {
                break;
            }
            cursor.move(0, -1, 0);
        }
        // If no water is in reach, the spawn height is kept and still counts as valid.
        return new WaterPlacement(y, true);
    }

    /**
     * Climbs from waterPos to the topmost connected water block, then adds that block's fluid
     * height to get the surface y. The climb stops after 256 steps.
     */
    private static double waterSurfaceY(ClientLevel level, BlockPos waterPos) {
        BlockPos.MutableBlockPos top = waterPos.mutable();
        for (int step = 0; step < MAX_WATER_COLUMN_SCAN; step++) {
            top.move(0, 1, 0);
            if (!isWater(level, top)) {
                top.move(0, -1, 0);
                break;
            }
        }
        return top.getY() + level.getFluidState(top).getHeight(level, top);
    }

    private static boolean isWater(ClientLevel level, BlockPos pos) {
        return level.getFluidState(pos).is(FluidTags.WATER);
    }

    /**
     * Every spawn of this particle type goes through Provider, which shares a single fog sprite
     * set.
     */
    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(
            BloomMod.FOG_FX_PARTICLE,
            new Provider(ShineParticleAtlases.fogSprites())
        );
    }

    @Override
    public void tick() {
        // The previous position and roll are stored before moving, so rendering can interpolate
        // between ticks.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;

        // Compares the age before incrementing it. With a lifetime of 100, the particle is removed
        // on the tick that finds age at 100.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Without a camera the distance check is impossible, so the particle is removed.
        if (minecraft == null || minecraft.gameRenderer == null
            || minecraft.gameRenderer.mainCamera() == null) {
            this.remove();
            return;
        }

        Vec3 cameraPos = minecraft.gameRenderer.mainCamera().position();
        // The squared distance avoids a square root here and is passed on to updateAlpha.
        float distanceSquared = (float) cameraPos.distanceToSqr(this.x, this.y, this.z);
        if (distanceSquared > this.maxDistance * this.maxDistance) {
            this.remove();
            return;
        }
        // Every particle in the same tick receives one cached environment object.
        TickEnvironment environment = tickEnvironment(this.level);
        this.setSprite(this.spriteForAge(environment.animationSpeed));
        // Whenever a config exists, the horizontal velocity is replaced each tick. At zero storm
        // intensity that velocity is zero, so horizontal drift stops.
        if (environment.applyStormFlow) {
            this.xd = environment.stormVelocityX;
            this.zd = environment.stormVelocityZ;
        }
        // Vertical bob of up to 0.01 blocks per tick, with a period of about 157 ticks (2π /
        // 0.04).
        this.yd = Math.sin(this.age * 0.04F + this.phase) * 0.01D;
        // hasPhysics is false, so the position is moved directly without collision.
        this.setPos(this.x + this.xd, this.y + this.yd, this.z + this.zd);
        // Roll sways up to ±0.25 radians around phase, with a period of about 251 ticks.
        this.roll = this.phase + (float) Math.sin(this.age * 0.025F + this.phase) * 0.25F;
        this.updateAlpha(distanceSquared, environment);
    }

    @Override
    public Layer getLayer() {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Mode 1 is alpha and mode 2 is soft additive; every other value, including the default 0
        // when no config exists, falls to the additive branch.
        int blendMode = this.forceDepthOccludingBlend
            ? 1
            : config == null ? 0 : config.fogFxBlendMode;
        // The bounded variant replaces only plain additive mode.
        boolean stabilizeAdditiveOverlap = config != null
            && config.fogFxAdditiveOverlapStabilizer
            && blendMode == 0;
        // Sky layers need three things together: a snapshot is needed, terrain depth was captured
        // this frame, and the uniform is prepared. Otherwise the normal layer with the same blend
        // is used.
        boolean stabilizeSky = needsSkyOpacitySnapshot()
            && BloomSourceRenderer.hasCapturedTerrainDepthThisFrame()
            && hasPreparedSkyStabilizerUniform();
        if (stabilizeSky) {
            return switch (blendMode) {
                case 1 -> this.sharpDustTexture ? SHARP_ALPHA_SKY_LAYER : ALPHA_SKY_LAYER;
                case 2 -> this.sharpDustTexture ? SHARP_SOFT_ADDITIVE_SKY_LAYER : SOFT_ADDITIVE_SKY_LAYER;
                default -> stabilizeAdditiveOverlap
                    ? (this.sharpDustTexture ? SHARP_BOUNDED_ADDITIVE_SKY_LAYER : BOUNDED_ADDITIVE_SKY_LAYER)
                    : (this.sharpDustTexture ? SHARP_ADDITIVE_SKY_LAYER : ADDITIVE_SKY_LAYER);
            };
        }
        return switch (blendMode) {
            case 1 -> this.sharpDustTexture ? SHARP_ALPHA_LAYER : ALPHA_LAYER;
            case 2 -> this.sharpDustTexture ? SHARP_SOFT_ADDITIVE_LAYER : SOFT_ADDITIVE_LAYER;
            default -> stabilizeAdditiveOverlap
                ? (this.sharpDustTexture ? SHARP_BOUNDED_ADDITIVE_LAYER : BOUNDED_ADDITIVE_LAYER)
                : (this.sharpDustTexture ? SHARP_ADDITIVE_LAYER : ADDITIVE_LAYER);
        };
    }

    @Override
    public void remove() {
        // countedActive makes a second remove call skip the set and the counter; Math.max keeps
        // the count from going negative.
        if (this.countedActive) {
            this.countedActive = false;
            if (ACTIVE_PARTICLES.remove(this)) {
                activeCount = Math.max(0, activeCount - 1);
            }
        }
        super.remove();
    }

    @Override
    public int getLightCoords(float partialTick) {
        return FULL_BRIGHT;
    }

    @Override
    public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
        // Skip particles whose alpha would pack to zero.
        if (this.lastAlpha < MIN_PACKED_PARTICLE_ALPHA) {
            return;
        }
        // Only sharp dust needs the encoded size; fog quads use the normal extract.
        if (!this.sharpDustTexture) {
            super.extract(renderState, camera, partialTick);
            return;
        }
        // Sharp dust passes an encoded quad size to the mesher; the real
        // size is restored afterwards.
        float originalQuadSize = this.quadSize;
        // The finally block restores the real size even if extract throws, so tick and later
        // frames never see the encoded value.
        this.quadSize = FogFxCropEncoding.encode(originalQuadSize);
        try {
            super.extract(renderState, camera, partialTick);
        } finally {
            this.quadSize = originalQuadSize;
        }
    }

    public static void renderAfterClouds(RenderTarget target) {
    }

    /**
     * Reads the set itself rather than the counter.
     */
    public static boolean hasActiveParticles() {
        return !ACTIVE_PARTICLES.isEmpty();
    }

    /**
     * All Fog FX layers are registered with the same draw priority, so the
     * alpha layer's priority stands for all of them.
     */
    public static int drawPriority() {
        return ParticleLayerDrawOrder.priority(ALPHA_LAYER);
    }

    /**
     * At open-sky opacity of about 1 the stabilizer would change nothing, so the sky layers and
     * uniform are skipped.
     */
    public static boolean needsSkyOpacitySnapshot() {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        return config != null
            && config.enabled
            && config.fogFxEnabled
            && openSkyOpacity(config) < 0.9999F;
    }

    /**
     * Must run before particles draw, because getLayer reads the prepared state. The write is
     * skipped when the value has changed by 0.00001 or less.
     */
    public static void prepareSkyOpacityUniform() {
        if (!needsSkyOpacitySnapshot()) {
            return;
        }
        float skyOpacity = openSkyOpacity(ExperimentalConfigManager.fastConfig());
        if (hasPreparedSkyStabilizerUniform()
            && Math.abs(preparedSkyOpacity - skyOpacity) <= 0.00001F) {
            return;
        }

        try {
            writeSkyStabilizerUniform(skyOpacity);
            preparedSkyOpacity = skyOpacity;
        } catch (RuntimeException exception) {
            preparedSkyOpacity = Float.NaN;
            if (!warnedSkyStabilizerBindFailure) {
                warnedSkyStabilizerBindFailure = true;
                BloomMod.LOGGER.warn("Shine Fog FX open-sky opacity stabilization could not prepare its uniform; using normal particle opacity.", exception);
            }
        }
    }

    /**
     * Only the four sky pipelines are handled. The sampler and uniform names must match the bind
     * group layout built in createPipeline; terrain depth is sampled with nearest filtering and
     * clamp-to-edge.
     */
    public static void bindSkyOpacityIfNeeded(RenderPipeline pipeline, RenderPass renderPass) {
        if (!isSkyStabilizerPipeline(pipeline)) {
            return;
        }
        RenderTarget terrainDepthTarget = BloomSourceRenderer.getTerrainDepthTarget();
        // Without a terrain depth texture nothing is bound.
        if (terrainDepthTarget == null || terrainDepthTarget.getDepthTextureView() == null) {
            return;
        }
        try {
            if (!hasPreparedSkyStabilizerUniform()) {
                return;
            }
            renderPass.bindTexture(
                "ShineTerrainDepthSampler",
                terrainDepthTarget.getDepthTextureView(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST)
            );
            renderPass.setUniform("ShineFogFxSkyStabilizer", skyStabilizerUniformBuffer.slice());
        } catch (RuntimeException exception) {
            if (!warnedSkyStabilizerBindFailure) {
                warnedSkyStabilizerBindFailure = true;
                BloomMod.LOGGER.warn("Shine Fog FX open-sky opacity stabilization failed; using normal particle opacity.", exception);
            }
        }
    }

    static int activeCount() {
        return activeCount;
    }

    /**
     * Counts by horizontal distance only, with the boundary included. Example: with radius 10, a
     * particle at dx 6, dz 8 gives 100 ≤ 100 and is counted.
     */
    static int activeCountWithin(double centerX, double centerZ, double radius) {
        double radiusSquared = radius * radius;
        int count = 0;
        for (FogFxParticle particle : ACTIVE_PARTICLES) {
            double dx = particle.x - centerX;
            double dz = particle.z - centerZ;
            if (dx * dx + dz * dz <= radiusSquared) {
                count++;
            }
        }
        return count;
    }

    /**
     * Also clears the tick cache, so the next tick recomputes the environment.
     */
    static void resetActiveCount() {
        ACTIVE_PARTICLES.clear();
        activeCount = 0;
        cachedTickLevel = null;
        cachedTickGameTime = Long.MIN_VALUE;
        cachedTickConfig = null;
        cachedTickEnvironment = null;
    }

    private void updateAlpha(float distanceSquared, TickEnvironment environment) {
        float lifetimeFade = this.lifetimeFade(environment.fadeInTicks);
        float distance = Mth.sqrt(distanceSquared);
        float nearFade = this.nearFadeFactor(distance);
        // The far fade may not extend inside the near-fade start. Example: maxDistance 64,
        // farFadeRange 16 and nearFade 4 give min(16, 60) = 16, so at distance 56 farFade = 8 / 16
        // = 0.5.
        float fadeRange = Math.min(
            this.farFadeRange,
            Math.max(1.0F, this.maxDistance - Math.max(0.0F, this.nearFadeDistance))
        );
        float farFade = Mth.clamp((this.maxDistance - distance) / fadeRange, 0.0F, 1.0F);
        // The base alpha plus the rain and Nether storm boosts is scaled by the global multiplier
        // and all three fades; rain adds nothing in caves.
        float alpha = (
            this.currentBaseAlpha(environment.nightFactor)
                + (this.caveContext ? 0.0F : environment.rain * environment.rainAlphaBoost)
                + environment.netherStorm * environment.netherStormAlphaBoost
        ) * environment.globalOpacityMultiplier * lifetimeFade * nearFade * farFade;
        // Moves 35% of the way toward the target each tick. Example: from 0 toward 0.5 gives
        // 0.175, then 0.289.
        this.lastAlpha = Mth.lerp(
            0.35F,
            this.lastAlpha,
            Mth.clamp(alpha, 0.0F, 1.0F)
        );
        this.setAlpha(this.lastAlpha);
    }

    /**
     * A fade-in of 0.001 ticks or less is immediate. Example: 12 fade-in ticks at age 6 give 0.5.
     * The fade-out covers the last 28% of life: with lifetime 100 at age 86, progress 0.86 maps to
     * t = 0.5, giving 0.5.
     */
    private float lifetimeFade(float fadeInTicks) {
        float fadeIn = fadeInTicks <= 0.001F
            ? 1.0F
            : smoothstep(0.0F, fadeInTicks, this.age);
        float progress = this.age / (float) Math.max(1, this.lifetime);
        float fadeOut = 1.0F - smoothstep(0.72F, 1.0F, progress);
        return fadeIn * fadeOut;
    }

    private float currentBaseAlpha(float nightFactor) {
        // No sky light at spawn means a fixed opacity, whatever the time of day.
        if (!this.dayNightOpacityEnabled) {
            return this.baseAlpha;
        }
        return Mth.lerp(nightFactor, this.dayAlpha, this.nightAlpha);
    }

    /**
     * Computed at most once per level, game time and config object. A new config instance
     * invalidates the cache even if its values are equal.
     */
    private static TickEnvironment tickEnvironment(ClientLevel level) {
        long gameTime = level.getGameTime();
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (cachedTickEnvironment != null
            && cachedTickLevel == level
            && cachedTickGameTime == gameTime
            && cachedTickConfig == config) {
            return cachedTickEnvironment;
        }

        float rain = ShineWeatherInterop.rain(level);
        float netherStorm = NetherStormController.intensity(level);
        // Clamped ranges and no-config defaults: rain boost 0–2 (default 1), Nether storm boost
        // 0–4 (default 0), global multiplier 0–1 (default 1), fade-in 0–3 seconds (default 0.6).
        float rainAlphaBoost = config == null
            ? 1.0F
            : (float) Mth.clamp(config.fogFxRainAlphaBoost, 0.0D, 2.0D);
        float netherStormAlphaBoost = config == null
            ? 0.0F
            : (float) Mth.clamp(config.fogFxNetherStormAlphaBoost, 0.0D, 4.0D);
        float globalOpacityMultiplier = config == null
            ? 1.0F
            : (float) Mth.clamp(config.fogFxGlobalOpacityMultiplier, 0.0D, 1.0D);
        double fadeInSeconds = Mth.clamp(
            config == null ? 0.6D : config.fogFxFadeInSeconds,
            0.0D,
            3.0D
        );

        // Storm flow speed scales with the Nether storm intensity.
        double stormVelocityX = 0.0D;
        double stormVelocityZ = 0.0D;
        if (config != null) {
            // Example: intensity 0.5 and flow speed 1.0 give 0.5 blocks per tick. A direction of
            // 0° points along +X and 90° along +Z.
            double stormSpeed = netherStorm * Mth.clamp(
                config.fogFxNetherStormFlowSpeed,
                0.0D,
                1.25D
            );
            double stormDirection = Math.toRadians(Mth.clamp(
                config.mistNetherStormFlowDirection,
                0.0D,
                360.0D
            ));
            stormVelocityX = Math.cos(stormDirection) * stormSpeed;
            stormVelocityZ = Math.sin(stormDirection) * stormSpeed;
        }

        // applyStormFlow is simply whether a config exists. Fade-in seconds become ticks at 20 per
        // second, so 0.6 s gives 12 ticks.
        TickEnvironment environment = new TickEnvironment(
            config != null,
            stormVelocityX,
            stormVelocityZ,
            rain,
            netherStorm,
            rainAlphaBoost,
            netherStormAlphaBoost,
            globalOpacityMultiplier,
            nightFactor(level.getOverworldClockTime()),
            (float) (fadeInSeconds * 20.0D),
            animationSpeed(config)
        );
        cachedTickLevel = level;
        cachedTickGameTime = gameTime;
        cachedTickConfig = config;
        cachedTickEnvironment = environment;
        return environment;
    }

    /**
     * Example: time 12,250 gives t = 750 / 1,500 = 0.5, so 0.5; time 23,500 gives 1 − 0.5 = 0.5.
     * floorMod wraps negative and multi-day times into 0–23,999.
     */
    private static float nightFactor(long dayTime) {
        long wrapped = Math.floorMod(dayTime, DAY_END);
        if (wrapped >= NIGHT_START && wrapped <= NIGHT_END) {
            return 1.0F;
        }
        if (wrapped >= NIGHT_FADE_START && wrapped < NIGHT_START) {
            return smoothstep(NIGHT_FADE_START, NIGHT_START, wrapped);
        }
        if (wrapped > DAY_FADE_START && wrapped < DAY_END) {
            return 1.0F - smoothstep(DAY_FADE_START, DAY_END, wrapped);
        }
        return 0.0F;
    }

    /**
     * Cubic Hermite easing of the clamped position. Example: t = 0.25 gives 0.0625 × 2.5 =
     * 0.15625.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Hides particles close to the camera. Example: nearFade 4 with maxDistance 64 ramps from 4 to
     * 10 blocks, so at 7 blocks t = 0.5 and the factor is 0.5.
     */
    private float nearFadeFactor(float distance) {
        if (this.nearFadeDistance <= 0.0F) {
            return 1.0F;
        }
        float fadeStart = Math.max(0.0F, this.nearFadeDistance);
        float fadeEnd = Math.min(this.maxDistance, fadeStart + VFX_NEAR_FADE_SOFTNESS);
        // When the near-fade start is at or beyond maxDistance, the fade becomes a hard cut at
        // that start.
        if (fadeEnd <= fadeStart) {
            return distance > fadeStart ? 1.0F : 0.0F;
        }
        return smoothstep(fadeStart, fadeEnd, distance);
    }

    private void applyBiomeColor(
        ClientLevel level,
        double x,
        double y,
        double z,
        ExperimentalConfig.FogFxBiomeProfile profile
    ) {
        BlockPos pos = BlockPos.containing(x, y, z);
        // A biome without a registry key falls back to the plains id.
        String biomeId = level.getBiome(pos).unwrapKey()
            .map(key -> key.identifier().toString())
            .orElse("minecraft:plains");
        int color = this.resolveBiomeColor(level, pos, biomeId);
        if (profile != null && profile.tintEnabled) {
            // Tints the biome colour toward the profile colour by the profile strength.
            color = mixRgb(color, profile.tintColor, profile.tintStrength);
        }
        // Unpacks the RGB bytes into 0–1 channels for setColor.
        float r = ((color >> 16) & 0xFF) / 255.0F;
        float g = ((color >> 8) & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        this.setColor(r, g, b);
    }

    /**
     * Blends each 8-bit channel separately and drops any top byte. Example: base red 100, tint red
     * 200, amount 0.25 gives 125.
     */
    private static int mixRgb(int baseColor, int tintColor, double amount) {
        float blend = (float) Mth.clamp(amount, 0.0D, 1.0D);
        int red = Math.round(Mth.lerp(blend, (baseColor >> 16) & 0xFF, (tintColor >> 16) & 0xFF));
        int green = Math.round(Mth.lerp(blend, (baseColor >> 8) & 0xFF, (tintColor >> 8) & 0xFF));
        int blue = Math.round(Mth.lerp(blend, baseColor & 0xFF, tintColor & 0xFF));
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * The final sprite index is the texture's frame offset plus the looped frame. Example:
     * ROUND_MIST_B (offset 128), age 10, speed 1.5 and start frame 60 give (15 + 60) mod 64 = 11,
     * so index 139. The denominator is the last combined index (383).
     */
    private TextureAtlasSprite spriteForAge(double animationSpeed) {
        int frameCount = this.sharpDustTexture
            ? SHARP_DUST_FRAME_COUNT
            : VARIANT_FRAME_COUNT;
        int frame = Math.floorMod(
            (int) Math.floor(this.age * animationSpeed) + this.animationFrameOffset,
            frameCount
        );
        int frameOffset = this.sharpDustTexture
            ? SHARP_DUST_FRAME_OFFSET
            : this.textureVariant.frameOffset();
        return this.sprites.get(frameOffset + frame, SPRITE_DENOMINATOR);
    }

    private static double animationSpeed(ExperimentalConfig config) {
        // Clamped to 0–4 (default 1). At 0 the frame stays at the particle's start frame.
        return Mth.clamp(config == null ? 1.0D : config.fogFxAnimationSpeed, 0.0D, 4.0D);
    }

    /**
     * Returns a uniform value in [1 − v, 1 + v). The default v of 0.2 gives 0.8 to 1.2, and v of
     * zero always gives 1.
     */
    private static double randomSizeMultiplier(
        ExperimentalConfig config,
        RandomSource random
    ) {
        double variation = Mth.clamp(
            config == null ? 0.2D : config.fogFxSizeVariation,
            0.0D,
            1.0D
        );
        if (variation <= 0.0D) {
            return 1.0D;
        }
        return (1.0D - variation) + random.nextDouble() * variation * 2.0D;
    }

    private static SingleQuadParticle.Layer createLayer(
        Identifier texture,
        RenderPipeline pipeline
    ) {
        return new SingleQuadParticle.Layer(true, texture, pipeline);
    }

    /**
     * Sky pipelines get the sky-stabilized soft-alpha shader and the others the plain one.
     */
    private static RenderPipeline createPipeline(
        String name,
        BlendFunction blendFunction,
        boolean stabilizeSky
    ) {
        return createPipeline(
            name, blendFunction, stabilizeSky,
            stabilizeSky ? SKY_STABILIZED_PARTICLE_SHADER : PARTICLE_SHADER
        );
    }

    /**
     * Uses the vanilla particle vertex shader with the chosen fragment shader, quad topology, face
     * culling and a GREATER_THAN_OR_EQUAL depth compare. Sky variants add a bind group layout
     * whose sampler and uniform names bindSkyOpacityIfNeeded binds by string, so renaming one side
     * breaks binding.
     */
    private static RenderPipeline createPipeline(
        String name,
        BlendFunction blendFunction,
        boolean stabilizeSky,
        Identifier fragmentShader
    ) {
        RenderPipeline.Builder builder = RenderPipeline.builder(
                RenderPipelines.MATRICES_FOG_SNIPPET
            )
            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/" + name))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
            .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
            .withFragmentShader(fragmentShader)
            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(true)
            .withColorTargetState(new ColorTargetState(blendFunction));
        if (stabilizeSky) {
            builder.withBindGroupLayout(BindGroupLayout.builder()
                .withSampler("ShineTerrainDepthSampler")
                .withUniform("ShineFogFxSkyStabilizer", UniformType.UNIFORM_BUFFER)
                .build()
            );
        }
        return RenderPipelines.register(builder.build());
    }

    /**
     * Matches by identity against the four sky pipelines built above.
     */
    private static boolean isSkyStabilizerPipeline(RenderPipeline pipeline) {
        return pipeline == ADDITIVE_SKY_PIPELINE
            || pipeline == ALPHA_SKY_PIPELINE
            || pipeline == SOFT_ADDITIVE_SKY_PIPELINE
            || pipeline == BOUNDED_ADDITIVE_SKY_PIPELINE;
    }

    /**
     * Every condition must hold; a NaN opacity, from startup or a failed write, is enough to fail.
     */
    private static boolean hasPreparedSkyStabilizerUniform() {
        return skyStabilizerUniformBuffer != null
            && !skyStabilizerUniformBuffer.isClosed()
            && skyStabilizerUniformBuffer.size() >= SKY_STABILIZER_UNIFORM_SIZE
            && Float.isFinite(preparedSkyOpacity);
    }

    /**
     * Lerps between the day and night multipliers by nightFactor; with no level loaded the day
     * value is used. Example: day 0.6, night 0.2 and factor 0.5 give 0.4.
     */
    private static float openSkyOpacity(ExperimentalConfig config) {
        if (config == null) {
            return 1.0F;
        }
        float dayOpacity = (float) Mth.clamp(
            config.fogFxOpenSkyOpacityMultiplier,
            0.0D,
            1.0D
        );
        float nightOpacity = (float) Mth.clamp(
            config.fogFxOpenSkyNightOpacityMultiplier,
            0.0D,
            1.0D
        );
        ClientLevel level = Minecraft.getInstance().level;
        return level == null
            ? dayOpacity
            : Mth.lerp(
                nightFactor(level.getOverworldClockTime()),
                dayOpacity,
                nightOpacity
            );
    }

    /**
     * Replaces a missing, closed or undersized buffer and closes the old one if it is still open.
     */
    private static void writeSkyStabilizerUniform(float openSkyOpacity) {
        if (skyStabilizerUniformBuffer == null
            || skyStabilizerUniformBuffer.isClosed()
            || skyStabilizerUniformBuffer.size() < SKY_STABILIZER_UNIFORM_SIZE) {
            if (skyStabilizerUniformBuffer != null
                && !skyStabilizerUniformBuffer.isClosed()) {
                skyStabilizerUniformBuffer.close();
            }
            skyStabilizerUniformBuffer = RenderSystem.getDevice().createBuffer(
                () -> "Shine Fog FX sky stabilizer",
                DYNAMIC_UNIFORM_USAGE,
                SKY_STABILIZER_UNIFORM_SIZE
            );
        }

        // Writes the opacity followed by three zero floats, filling exactly the 16-byte std140
        // block.
        try (
            GpuBufferSlice.MappedView mappedView = skyStabilizerUniformBuffer.map(
                false,
                true
            )
        ) {
            ByteBuffer data = mappedView.data();
            data.clear();
            Std140Builder builder = Std140Builder.intoBuffer(data);
            builder.putFloat(openSkyOpacity);
            builder.putFloat(0.0F);
            builder.putFloat(0.0F);
            builder.putFloat(0.0F);
        }
    }

    /**
     * Checks run in order, and the first match wins: no sky light comes before any dimension, and
     * dimensions come before biome names. Matching is by substring, so "minecraft:snowy_taiga"
     * takes the taiga colour before the snow check is reached.
     */
    private int resolveBiomeColor(ClientLevel level, BlockPos pos, String biomeId) {
        if (level.getBrightness(LightLayer.SKY, pos) <= 0) {
            return 0x8EA1B1;
        }
        if (level.dimension().equals(Level.END)) {
            return 0xBBA6D8;
        }
        if (level.dimension().equals(Level.NETHER)) {
            return 0xB48A70;
        }
        if (biomeId.contains("swamp")) {
            return 0x93B68A;
        }
        if (biomeId.contains("pale_garden")) {
            return 0xC9D7C7;
        }
        if (biomeId.contains("jungle")) {
            return 0x90B998;
        }
        if (biomeId.contains("taiga")) {
            return 0xA4BDC0;
        }
        if (biomeId.contains("snow") || biomeId.contains("frozen")
            || biomeId.contains("ice") || biomeId.contains("grove")) {
            return 0xC8DDEE;
        }
        if (biomeId.contains("desert")) {
            return 0xD6C499;
        }
        if (biomeId.contains("badlands")) {
            return 0xD8A074;
        }
        if (biomeId.contains("savanna")) {
            return 0xC2BE8A;
        }
        if (biomeId.contains("cherry")) {
            return 0xE0B7C9;
        }
        return 0xAFCBE5;
    }

    /**
     * Builds a particle per spawn request and hands back only particles the constructor accepted.
     */
    private static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        private Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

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
            FogFxParticle particle = new FogFxParticle(
                level,
                x,
                y,
                z,
                velocityX,
                velocityY,
                velocityZ,
                sprites,
                random
            );
            // Null means the water placement was rejected and nothing is spawned.
            return particle.isAlive() ? particle : null;
        }
    }

    /**
     * Each fog variant owns a 64-frame block of sprites, a size multiplier used when no config
     * exists, and a scale for its visible half height in water placement.
     */
    private enum FogTextureVariant {
        SPREAD_MIST(0, 1.20D, 0.88D) {
            @Override
            double sizeMultiplier(ExperimentalConfig config) {
                return config == null ? this.defaultSizeMultiplier : config.fogFxSpreadMistSizeMultiplier;
            }
        },
        ROUND_MIST_A(1, 0.95D, 0.86D) {
            @Override
            double sizeMultiplier(ExperimentalConfig config) {
                return config == null ? this.defaultSizeMultiplier : config.fogFxRoundMistASizeMultiplier;
            }
        },
        ROUND_MIST_B(2, 1.00D, 0.86D) {
            @Override
            double sizeMultiplier(ExperimentalConfig config) {
                return config == null ? this.defaultSizeMultiplier : config.fogFxRoundMistBSizeMultiplier;
            }
        },
        ROUND_MIST_C(3, 1.05D, 0.92D) {
            @Override
            double sizeMultiplier(ExperimentalConfig config) {
                return config == null ? this.defaultSizeMultiplier : config.fogFxRoundMistCSizeMultiplier;
            }
        };
        private static final FogTextureVariant[] VALUES = values();
        private final int variantIndex;
        protected final double defaultSizeMultiplier;
        private final double waterPlaneHeightScale;

        FogTextureVariant(
            int variantIndex,
            double defaultSizeMultiplier,
            double waterPlaneHeightScale
        ) {
            this.variantIndex = variantIndex;
            this.defaultSizeMultiplier = defaultSizeMultiplier;
            this.waterPlaneHeightScale = waterPlaneHeightScale;
        }

        /**
         * Each of the four variants is equally likely.
         */
        static FogTextureVariant pick(RandomSource random) {
            return VALUES[random.nextInt(VALUES.length)];
        }

        /**
         * Example: ROUND_MIST_C has index 3, so it starts at 192 and uses frames 192–255.
         */
        int frameOffset() {
            return this.variantIndex * VARIANT_FRAME_COUNT;
        }

        abstract double sizeMultiplier(ExperimentalConfig config);
    }

    private record WaterPlacement(double y, boolean valid) {
        /**
         * Only valid is read for this value; its y is never used.
         */
        private static final WaterPlacement INVALID = new WaterPlacement(0.0D, false);
    }

    /**
     * Per-tick values shared by every particle during one game tick.
     */
    private record TickEnvironment(
        boolean applyStormFlow,
        double stormVelocityX,
        double stormVelocityZ,
        float rain,
        float netherStorm,
        float rainAlphaBoost,
        float netherStormAlphaBoost,
        float globalOpacityMultiplier,
        float nightFactor,
        float fadeInTicks,
        double animationSpeed
    ) {
    }
}

/*
 * Simulates and draws client-side desert dust particles that drift with wind and weather, animate
 * through a ping-pong sprite strip, and fade by lifetime, distance and time of day. The provider
 * builds each particle from the configured biome profile; tick moves it and sets a target opacity,
 * while extract re-picks the sprite at the sub-tick position before the base quad is emitted.
 * getLayer chooses one of six pre-registered pipelines from the blend mode and whether terrain
 * depth was captured this frame. For the three depth pipelines, bindDepthSoftnessIfNeeded must be
 * called on the render pass to supply the terrain depth sampler and the softness uniform. A static
 * identity set and counter track live particles, and a pending flag lets a resource reload clear
 * them at a later, chosen point.
 */
package com.quavolin.client.experimental.desertdust;

import com.quavolin.BloomMod;
import com.quavolin.client.compat.ShineWeatherInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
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
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public final class DesertDustParticle extends SingleQuadParticle {
    private static final BlendFunction ADDITIVE_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE);
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
        BlendFactor.SRC_ALPHA,
        BlendFactor.ONE_MINUS_SRC_ALPHA
    );
    // Color already arrives premultiplied by particle opacity.
    private static final BlendFunction SOFT_ADDITIVE_BLEND = new BlendFunction(
        BlendFactor.ONE,
        BlendFactor.ONE_MINUS_SRC_COLOR
    );

    private static final Identifier PARTICLE_SHADER = Identifier.fromNamespaceAndPath(
        "shine",
        "core/shine_particle_soft_alpha"
    );
    private static final Identifier PREMULTIPLIED_PARTICLE_SHADER = Identifier.fromNamespaceAndPath(
        "shine",
        "core/shine_particle_premultiplied_soft_add"
    );
    private static final Identifier DEPTH_PARTICLE_SHADER = Identifier.fromNamespaceAndPath(
        "shine",
        "core/shine_particle_depth_soft_alpha"
    );
    private static final Identifier PREMULTIPLIED_DEPTH_PARTICLE_SHADER = Identifier.fromNamespaceAndPath(
        "shine",
        "core/shine_particle_premultiplied_depth_soft_add"
    );

    /**
     * The six pipelines pair each of three blend functions with a plain or a terrain-depth
     * fragment shader; isDepthSoftnessPipeline compares against the last three by identity.
     */
    private static final RenderPipeline ADDITIVE_PIPELINE = createPipeline(
        "desert_dust_additive_particle",
        ADDITIVE_BLEND,
        PARTICLE_SHADER,
        false
    );
    private static final RenderPipeline ALPHA_PIPELINE = createPipeline(
        "desert_dust_alpha_particle",
        ALPHA_BLEND,
        PARTICLE_SHADER,
        false
    );
    private static final RenderPipeline SOFT_ADDITIVE_PIPELINE = createPipeline(
        "desert_dust_soft_additive_particle",
        SOFT_ADDITIVE_BLEND,
        PREMULTIPLIED_PARTICLE_SHADER,
        false
    );
    private static final RenderPipeline ADDITIVE_DEPTH_PIPELINE = createPipeline(
        "desert_dust_depth_additive_particle",
        ADDITIVE_BLEND,
        DEPTH_PARTICLE_SHADER,
        true
    );
    private static final RenderPipeline ALPHA_DEPTH_PIPELINE = createPipeline(
        "desert_dust_depth_alpha_particle",
        ALPHA_BLEND,
        DEPTH_PARTICLE_SHADER,
        true
    );
    private static final RenderPipeline SOFT_ADDITIVE_DEPTH_PIPELINE = createPipeline(
        "desert_dust_depth_soft_additive_particle",
        SOFT_ADDITIVE_BLEND,
        PREMULTIPLIED_DEPTH_PARTICLE_SHADER,
        true
    );

    private static final Layer ADDITIVE_LAYER = createLayer(ADDITIVE_PIPELINE);
    private static final Layer ALPHA_LAYER = createLayer(ALPHA_PIPELINE);
    private static final Layer SOFT_ADDITIVE_LAYER = createLayer(SOFT_ADDITIVE_PIPELINE);
    private static final Layer ADDITIVE_DEPTH_LAYER = createLayer(ADDITIVE_DEPTH_PIPELINE);
    private static final Layer ALPHA_DEPTH_LAYER = createLayer(ALPHA_DEPTH_PIPELINE);
    private static final Layer SOFT_ADDITIVE_DEPTH_LAYER = createLayer(SOFT_ADDITIVE_DEPTH_PIPELINE);

    /**
     * Constant light value returned by getLightCoords, so dust is not darkened by the world's
     * block or sky light.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    private static final int VARIANT_FRAME_COUNT = 128;
    private static final int VARIANT_COUNT = 2;
    private static final int SPRITE_DENOMINATOR = 255;
    /**
     * Ping-pong cycle length over one 128-frame variant: frames 0..127 forward, then 126..1 back,
     * giving 254 steps before repeating.
     */
    private static final int ANIMATION_CYCLE_FRAME_COUNT = VARIANT_FRAME_COUNT * VARIANT_COUNT - 2;
    private static final int DEPTH_SOFTNESS_UNIFORM_SIZE = 16;
    private static final int DYNAMIC_UNIFORM_USAGE = 130;
    /**
     * Frames advanced per tick at animation speed 1; at speed 2 the strip moves 6 frames per tick.
     */
    private static final double SOURCE_FRAMES_PER_TICK = 3.0D;
    private static final float NEAR_FADE_SOFTNESS = 7.0F;
    /**
     * Time-of-day thresholds within a 24000-tick day used by nightFactor; opacity ramps toward
     * night from 11500 to 13000, holds from 13000 to 23000, and ramps back to day from 23000 to
     * 24000.
     */
    private static final long NIGHT_FADE_START = 11500L;
    private static final long NIGHT_START = 13000L;
    private static final long NIGHT_END = 23000L;
    private static final long DAY_FADE_START = 23000L;
    private static final long DAY_END = 24000L;

    /**
     * Identity-based set of live particles, shared by all instances; it is kept in step with
     * activeCount by the constructor, remove and resetActiveCount.
     */
    private static final Set<DesertDustParticle> ACTIVE_PARTICLES = Collections.newSetFromMap(new IdentityHashMap<>());
    private static GpuBuffer depthSoftnessUniformBuffer;
    private static boolean warnedDepthSoftnessBindFailure;
    private static int activeCount;
    private static boolean resourceReloadResetPending;

    private final SpriteSet sprites;
    private final int variantOffset;
    private final int animationFrameOffset;
    private final float baseAlpha;
    private final float dayAlpha;
    private final float nightAlpha;
    private final float maxDistance;
    private final float farFadeRange;
    private final float nearFadeDistance;
    private final float baseSize;
    private final float phase;
    private final double driftX;
    private final double driftZ;
    private final double randomLift;
    private final boolean dayNightOpacityEnabled;
    /**
     * Guards remove so that a particle removed more than once lowers the count only once.
     */
    private boolean countedActive = true;

    /**
     * Smoothed opacity carried between ticks; it starts at zero, so a new particle eases in even
     * before the lifetime fade.
     */
    private float lastAlpha;

    private DesertDustParticle(
        ClientLevel level,
        double x,
        double y,
        double z,
        double xd,
        double yd,
        double zd,
        SpriteSet sprites,
        RandomSource random
    ) {
        // The first sprite is only a placeholder for the super constructor and is replaced at the
        // end of this constructor by the age-based animation frame.
        super(level, x, y, z, xd, yd, zd, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        ExperimentalConfig.DesertDustBiomeProfile profile = resolveProfile(level, x, y, z, config);
        this.sprites = sprites;
        // Picks the starting sprite index of one of the two 128-frame variants, 0 or 128.
        this.variantOffset = random.nextInt(VARIANT_COUNT) * VARIANT_FRAME_COUNT;
        this.animationFrameOffset = random.nextInt(ANIMATION_CYCLE_FRAME_COUNT);

        this.hasPhysics = false;
        this.friction = 1.0F;
        // Lifetime runs from 92 to 175 ticks.
        this.lifetime = 92 + random.nextInt(84);
        double sizeVariation = Mth.clamp(config == null ? 0.35D : config.desertDustSizeVariation, 0.0D, 1.0D);
        // The scale is uniform in [1 - v, 1 + v); with the default v of 0.35 the size ranges from
        // 0.65 to 1.35 times the profile size.
        double sizeScale = 1.0D - sizeVariation + random.nextDouble() * sizeVariation * 2.0D;
        this.baseSize = (float) (profile.size * sizeScale);
        this.quadSize = this.baseSize;
        this.baseAlpha = (float) profile.opacity;
        this.dayAlpha = (float) profile.dayOpacity;
        this.nightAlpha = (float) profile.nightOpacity;
        this.maxDistance = (float) profile.viewDistance;
        this.farFadeRange = (float) profile.farFadeRange;
        this.nearFadeDistance = (float) profile.nearFadeDistance;
        // Day/night opacity applies only when the spawn block has sky light above zero; the choice
        // is fixed for the particle's life, and otherwise the flat profile opacity is used.
        this.dayNightOpacityEnabled = level.getBrightness(LightLayer.SKY, BlockPos.containing(x, y, z)) > 0;
        this.phase = random.nextFloat() * (float) (Math.PI * 2.0D);
        // A random unit vector in the horizontal plane gives this particle its own drift direction
        // when no weather direction lock applies.
        double driftAngle = random.nextDouble() * Math.PI * 2.0D;
        this.driftX = Math.cos(driftAngle);
        this.driftZ = Math.sin(driftAngle);
        this.randomLift = 0.65D + random.nextDouble() * 0.70D;
        this.roll = this.phase;
        this.oRoll = this.roll;
        // The incoming velocity is kept only until the first tick, where updateMotion replaces it.
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.setColor(1.0F, 1.0F, 1.0F);
        // Starts fully transparent; updateAlpha raises opacity gradually from the first tick.
        this.setAlpha(0.0F);
        this.setSprite(spriteForAge(config, 0.0F));
        // Each constructed particle is both added to the set and counted, and remove undoes both
        // at most once.
        ACTIVE_PARTICLES.add(this);
        activeCount++;
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance()
            .register(BloomMod.DESERT_DUST_PARTICLE, new Provider(ShineParticleAtlases.desertDustSprites()));
    }

    static int activeCount() {
        return activeCount;
    }

    /**
     * Live particles are dropped from the set without being removed; their later remove call finds
     * them absent and does not lower the counter.
     */
    static void resetActiveCount() {
        ACTIVE_PARTICLES.clear();
        activeCount = 0;
    }

    public static void requestResourceReloadReset() {
        resourceReloadResetPending = true;
    }

    /**
     * Does the deferred reset at most once for each request, then clears the flag so later calls
     * do nothing.
     */
    public static void applyPendingResourceReloadReset() {
        if (!resourceReloadResetPending) {
            return;
        }

        resourceReloadResetPending = false;
        resetActiveCount();
    }

    public static boolean hasActiveParticles() {
        return !ACTIVE_PARTICLES.isEmpty();
    }

    @Override
    public void tick() {
        // Previous position and roll are saved before any early return, so interpolation between
        // ticks stays valid on the particle's last frame.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Disabling the feature, or having no config, removes live dust on its next tick; this
        // also guarantees that updateMotion and updateAlpha below get a non-null config.
        if (config == null || !config.enabled || !config.desertDustEnabled) {
            this.remove();
            return;
        }

        // Post-increment compares the age before this tick, so a particle with lifetime 100
        // survives the tick where age goes from 99 to 100 and is removed on the next one.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        this.setSprite(spriteForAge(config, 0.0F));

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.gameRenderer == null || minecraft.gameRenderer.mainCamera() == null) {
            this.remove();
            return;
        }

        Vec3 cameraPos = minecraft.gameRenderer.mainCamera().position();
        // Squared distance is compared against maxDistance squared to avoid a square root;
        // updateAlpha takes the root only for particles that stay alive.
        float distanceSquared = (float) cameraPos.distanceToSqr(this.x, this.y, this.z);
        if (distanceSquared > this.maxDistance * this.maxDistance) {
            this.remove();
            return;
        }

        updateMotion(config);
        // Velocity is applied directly, without friction, gravity or collision, because physics is
        // off and the base tick is not called.
        this.setPos(this.x + this.xd, this.y + this.yd, this.z + this.zd);
        // Roll sways by at most 0.16 radians around the particle's fixed random phase.
        this.roll = this.phase + (float) Math.sin(this.age * 0.021F + this.phase) * 0.16F;
        this.quadSize = this.baseSize;
        updateAlpha(config, distanceSquared);
    }

    @Override
    public Layer getLayer() {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Mode 0 is additive, 1 is alpha-blended, and any other value, including the default 2
        // used when there is no config, is soft additive.
        int blendMode = config == null ? 2 : config.desertDustBlendMode;
        // The depth variants are used only when softness is on and terrain depth was captured this
        // frame, so their shaders never sample a depth texture that was not filled.
        boolean useDepthSoftness = depthSoftnessEnabled(config) && BloomSourceRenderer.hasCapturedTerrainDepthThisFrame();

        if (useDepthSoftness) {
            return switch (blendMode) {
                case 0 -> ADDITIVE_DEPTH_LAYER;
                case 1 -> ALPHA_DEPTH_LAYER;
                default -> SOFT_ADDITIVE_DEPTH_LAYER;
            };
        }

        return switch (blendMode) {
            case 0 -> ADDITIVE_LAYER;
            case 1 -> ALPHA_LAYER;
            default -> SOFT_ADDITIVE_LAYER;
        };
    }

    @Override
    public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
        // Re-samples the animation at the sub-tick position, because several frames can pass in
        // one tick; the frame set in tick alone would step visibly.
        AnimationSample sample = animationSample(ExperimentalConfigManager.fastConfig(), partialTick);
        this.setSprite(sample.current());
        super.extract(renderState, camera, partialTick);
    }

    public static void renderAfterClouds(RenderTarget target) {
    }

    @Override
    public int getLightCoords(float partialTick) {
        return FULL_BRIGHT;
    }

    public static boolean needsDepthSoftnessSnapshot() {
        return depthSoftnessEnabled(ExperimentalConfigManager.fastConfig());
    }

    /**
     * Must run for any pass using one of this class's depth pipelines; it leaves other pipelines,
     * zero softness and a missing depth texture untouched.
     */
    public static void bindDepthSoftnessIfNeeded(RenderPipeline pipeline, RenderPass renderPass) {
        if (!isDepthSoftnessPipeline(pipeline)) {
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        float softness = depthSoftness(config);
        if (softness <= 0.0001F) {
            return;
        }

        RenderTarget terrainDepthTarget = BloomSourceRenderer.getTerrainDepthTarget();
        if (terrainDepthTarget == null || terrainDepthTarget.getDepthTextureView() == null) {
            return;
        }

        try {
            // Nearest filtering with clamped edges reads exact depth values, without blending
            // depths across edges.
            renderPass.bindTexture(
                "ShineTerrainDepthSampler",
                terrainDepthTarget.getDepthTextureView(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST)
            );
            GpuBufferSlice depthUniform = writeDepthSoftnessUniform(softness);
            if (depthUniform != null) {
                renderPass.setUniform("ShineParticleDepthSoftness", depthUniform);
            }
        } catch (RuntimeException exception) {
            // Failures are logged only the first time, so a bind error that repeats every frame
            // does not flood the log; drawing continues without the softness inputs.
            if (!warnedDepthSoftnessBindFailure) {
                warnedDepthSoftnessBindFailure = true;
                BloomMod.LOGGER.warn("Shine desert dust terrain-depth softening failed; falling back to hard depth cuts.", exception);
            }
        }
    }

    @Override
    public void remove() {
        if (countedActive) {
            countedActive = false;
            // The set membership check keeps the counter from going down for particles already
            // dropped by resetActiveCount.
            if (ACTIVE_PARTICLES.remove(this)) {
                activeCount = Math.max(0, activeCount - 1);
            }
        }
        super.remove();
    }

    private void updateMotion(ExperimentalConfig config) {
        float rain = ShineWeatherInterop.rain(this.level);
        float thunder = ShineWeatherInterop.thunder(this.level);
        // The stronger of rain and thunder sets how much the weather-only variation and direction
        // lock apply.
        double weather = Math.max(rain, thunder);
        // Motion time runs faster with the animation speed: at speed 1 it advances 1.07 units per
        // tick, at speed 0 it advances 0.62.
        double t = this.age * (0.62D + Mth.clamp(config.desertDustAnimationSpeed, 0.0D, 4.0D) * 0.45D);
        double baseDrift = Mth.clamp(config.desertDustDrift, 0.0D, 1.5D);
        double weatherDrift = rain * Mth.clamp(config.desertDustRainDrift, 0.0D, 1.5D)
            + thunder * Mth.clamp(config.desertDustThunderDrift, 0.0D, 1.5D);
        double driftVariation = weather * Mth.clamp(config.desertDustWeatherDriftVariation, 0.0D, 1.0D);
        if (driftVariation > 0.0001D && weatherDrift > 0.0001D) {
            double speedWave = Math.sin(t * 0.031D + this.phase * 1.37D) * 0.62D
                + Math.sin(t * 0.083D + this.phase * 2.11D) * 0.38D;
            // Two sine waves give a speed factor between -1 and 1 that scales weather drift up or
            // down; the floor of 0.12 keeps gusts from stopping or reversing the dust.
            weatherDrift *= Math.max(0.12D, 1.0D + speedWave * driftVariation);
        }
        double drift = baseDrift + weatherDrift;
        double rise = Mth.clamp(config.desertDustRise, 0.0D, 0.16D)
            + rain * Mth.clamp(config.desertDustRainRise, 0.0D, 0.16D)
            + thunder * Mth.clamp(config.desertDustThunderRise, 0.0D, 0.16D);
        double directionLock = weather * Mth.clamp(config.desertDustWeatherDirectionLock, 0.0D, 1.0D);
        double moveX = this.driftX;
        double moveZ = this.driftZ;
        // Blends the particle's own direction toward the configured compass direction by the lock
        // amount, then renormalizes to unit length.
        if (directionLock > 0.0001D) {
            double directionRadians = Math.toRadians(Mth.clamp(config.desertDustWeatherDirectionDegrees, 0.0D, 360.0D));
            double targetX = Math.cos(directionRadians);
            double targetZ = Math.sin(directionRadians);
            moveX += (targetX - moveX) * directionLock;
            moveZ += (targetZ - moveZ) * directionLock;
            double length = Math.sqrt(moveX * moveX + moveZ * moveZ);
            if (length > 1.0E-6D) {
                moveX /= length;
                moveZ /= length;
            } else {
                // If the blend cancels to nearly zero, for example at lock 0.5 with opposite
                // directions, the target direction is used instead of dividing by zero.
                moveX = targetX;
                moveZ = targetZ;
            }
        }
        // Perpendicular to the movement direction in the horizontal plane, for sideways sway.
        double sideX = -moveZ;
        double sideZ = moveX;
        // Forward speed pulses between 0.28 and 1.0 of the drift value.
        double pulse = 0.64D + Math.sin(t * 0.034D + this.phase) * 0.36D;
        // Sideways sway shrinks as the direction lock grows and disappears at full lock, so locked
        // dust moves in straight lines.
        double side = Math.sin(t * 0.047D + this.phase * 1.8D) * (0.002D + drift * 0.18D) * (1.0D - directionLock);

        this.xd = moveX * drift * pulse + sideX * side;
        this.zd = moveZ * drift * pulse + sideZ * side;
        // Lift is scaled by the particle's own factor of 0.65 to 1.35 and gets a small vertical
        // wobble of up to 0.0035 blocks per tick.
        this.yd = rise * this.randomLift + Math.sin(t * 0.030D + this.phase) * 0.0035D;
    }

    private void updateAlpha(ExperimentalConfig config, float distanceSquared) {
        float distance = Mth.sqrt(distanceSquared);
        float nearFade = nearFadeFactor(distance);
        // The far fade band is at most farFadeRange and never wider than the space beyond the near
        // fade distance, with a floor of 1 block; with maxDistance 64, farFadeRange 16 and near
        // distance 4 the band is 16, so a particle at distance 56 has a far fade of 0.5.
        float fadeRange = Math.min(this.farFadeRange, Math.max(1.0F, this.maxDistance - Math.max(0.0F, this.nearFadeDistance)));
        float farFade = Mth.clamp((this.maxDistance - distance) / fadeRange, 0.0F, 1.0F);
        float rain = ShineWeatherInterop.rain(this.level);
        float thunder = ShineWeatherInterop.thunder(this.level);
        float rainBoost = (float) Mth.clamp(config.desertDustRainAlphaBoost, 0.0D, 2.0D);
        float thunderBoost = (float) Mth.clamp(config.desertDustThunderAlphaBoost, 0.0D, 2.0D);
        // Weather boosts add to the base opacity before the fades multiply, so weather cannot make
        // dust visible where a fade is zero.
        float alpha = (currentBaseAlpha() + rain * rainBoost + thunder * thunderBoost) * lifetimeFade() * nearFade * farFade;
        // Each tick moves the shown opacity 35 percent of the way toward the clamped target, which
        // smooths sudden changes from weather or camera movement.
        this.lastAlpha = Mth.lerp(0.35F, this.lastAlpha, Mth.clamp(alpha, 0.0F, 1.0F));
        this.setAlpha(this.lastAlpha);
    }

    private TextureAtlasSprite spriteForAge(ExperimentalConfig config, float partialTicks) {
        return animationSample(config, partialTicks).current();
    }

    private AnimationSample animationSample(ExperimentalConfig config, float partialTicks) {
        double animationSpeed = Mth.clamp(config == null ? 1.0D : config.desertDustAnimationSpeed, 0.0D, 4.0D);
        // Negative ages are clamped and partial ticks are limited to 0..1, so the frame position
        // never runs backward.
        double animatedAge = Math.max(0.0D, this.age + Mth.clamp(partialTicks, 0.0F, 1.0F));
        // For example, age 10, speed 1 and offset 200 give position 230, which pingPongFrame maps
        // to frame 24 of the chosen variant.
        double framePosition = animatedAge * SOURCE_FRAMES_PER_TICK * animationSpeed + this.animationFrameOffset;
        int baseFrame = (int) Math.floor(framePosition);
        int frame = pingPongFrame(baseFrame);
        // Sprite indices run from 0 to 255 across both variants; they are passed with 255 as the
        // maximum to the sprite set lookup.
        return new AnimationSample(this.sprites.get(this.variantOffset + frame, SPRITE_DENOMINATOR));
    }

    private static int pingPongFrame(int frame) {
        int wrapped = Math.floorMod(frame, ANIMATION_CYCLE_FRAME_COUNT);
        // Values 0..127 are used as they are; 128..253 map back down to 126..1, so the strip plays
        // forward and then in reverse without repeating an end frame.
        return wrapped < VARIANT_FRAME_COUNT ? wrapped : ANIMATION_CYCLE_FRAME_COUNT - wrapped;
    }

    private float currentBaseAlpha() {
        if (!this.dayNightOpacityEnabled) {
            return this.baseAlpha;
        }

        float night = nightFactor(this.level.getOverworldClockTime());
        // Blends from the profile's day opacity to its night opacity by the night factor from the
        // level's overworld clock.
        return Mth.lerp(night, this.dayAlpha, this.nightAlpha);
    }

    private float lifetimeFade() {
        // Lifetime is clamped to at least 1 so a zero lifetime cannot divide by zero.
        float progress = (float) this.age / Math.max(1, this.lifetime);
        float fadeIn = smoothstep(0.0F, 0.16F, progress);
        // Fades in over the first 16 percent of life and out over the last 30 percent; with
        // lifetime 100 and age 8 the fade-in is 0.5 and the fade-out is 1.
        float fadeOut = 1.0F - smoothstep(0.70F, 1.0F, progress);
        return fadeIn * fadeOut;
    }

    private float nearFadeFactor(float distance) {
        if (this.nearFadeDistance <= 0.0F) {
            return 1.0F;
        }

        float fadeStart = Math.max(0.0F, this.nearFadeDistance);
        // Dust fades in over up to 7 blocks beyond the near distance, but the fade never ends past
        // the view distance.
        float fadeEnd = Math.min(this.maxDistance, fadeStart + NEAR_FADE_SOFTNESS);
        if (fadeEnd <= fadeStart) {
            // When the view distance does not reach past the near distance, there is no room to
            // fade, so a hard cutoff is used.
            return distance > fadeStart ? 1.0F : 0.0F;
        }

        return smoothstep(fadeStart, fadeEnd, distance);
    }

    private static ExperimentalConfig.DesertDustBiomeProfile resolveProfile(ClientLevel level, double x, double y, double z, ExperimentalConfig config) {
        if (config == null) {
            return ExperimentalConfig.DesertDustBiomeProfile.fromGlobal(null, true);
        }

        BlockPos pos = BlockPos.containing(x, y, z);
        // A biome without a registry key is treated as the desert biome when its profile is looked
        // up.
        String biomeId = level.getBiome(pos).unwrapKey()
            .map(key -> key.identifier().toString())
            .orElse("minecraft:desert");
        return config.resolvedDesertDustProfile(biomeId);
    }

    private static Layer createLayer(RenderPipeline pipeline) {
        return new Layer(true, ShineParticleAtlases.DESERT_DUST_TEXTURE, pipeline);
    }

    /**
     * Every pipeline uses the vanilla particle vertex shader with this class's fragment shaders;
     * the depth variants add a second bind group whose sampler and uniform names must match the
     * names used in bindDepthSoftnessIfNeeded.
     */
    private static RenderPipeline createPipeline(String name, BlendFunction blendFunction, Identifier fragmentShader, boolean depthSoftness) {
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/" + name))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
            .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
            .withFragmentShader(fragmentShader)
            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            // Reverse-Z depth test (larger depth is closer) without depth writes,
            // so translucent dust does not occlude later layers.
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .withColorTargetState(new ColorTargetState(blendFunction));
        if (depthSoftness) {
            builder
                .withBindGroupLayout(BindGroupLayout.builder()
                    .withSampler("ShineTerrainDepthSampler")
                    .withUniform("ShineParticleDepthSoftness", UniformType.UNIFORM_BUFFER)
                    .build());
        }
        return RenderPipelines.register(builder.build());
    }

    private static boolean depthSoftnessEnabled(ExperimentalConfig config) {
        return config != null
            && config.enabled
            && config.desertDustEnabled
            && depthSoftness(config) > 0.0001F;
    }

    private static float depthSoftness(ExperimentalConfig config) {
        if (config == null) {
            return 0.0F;
        }
        return (float) Mth.clamp(config.desertDustGroundSoftness, 0.0D, 1.0D);
    }

    private static boolean isDepthSoftnessPipeline(RenderPipeline pipeline) {
        return pipeline == ADDITIVE_DEPTH_PIPELINE
            || pipeline == ALPHA_DEPTH_PIPELINE
            || pipeline == SOFT_ADDITIVE_DEPTH_PIPELINE;
    }

    /**
     * Reuses one small uniform buffer and creates it again only when it is missing, closed or
     * smaller than the four floats it must hold, closing the old one first.
     */
    private static GpuBufferSlice writeDepthSoftnessUniform(float softness) {
        if (depthSoftnessUniformBuffer == null
            || depthSoftnessUniformBuffer.isClosed()
            || depthSoftnessUniformBuffer.size() < DEPTH_SOFTNESS_UNIFORM_SIZE) {
            if (depthSoftnessUniformBuffer != null && !depthSoftnessUniformBuffer.isClosed()) {
                depthSoftnessUniformBuffer.close();
            }
            depthSoftnessUniformBuffer = RenderSystem.getDevice().createBuffer(
                () -> "Shine desert dust depth softness",
                DYNAMIC_UNIFORM_USAGE,
                DEPTH_SOFTNESS_UNIFORM_SIZE
            );
        }

        try (GpuBufferSlice.MappedView mappedView = depthSoftnessUniformBuffer.map(false, true)) {
            ByteBuffer data = mappedView.data();
            // Resets the position so the four floats are written from offset zero, filling the
            // 16-byte block.
            data.clear();
            Std140Builder builder = Std140Builder.intoBuffer(data);
            builder.putFloat(softness);
            // Lower softness is a tighter contact band; higher softness widens the ground halo.
            builder.putFloat(0.00000025F);
            // The third value widens as softness grows; softness 0.5 gives 0.000039.
            builder.putFloat(0.000004F + softness * 0.000070F);
            builder.putFloat(0.0F);
        }

        return depthSoftnessUniformBuffer.slice();
    }

    private static float nightFactor(long dayTime) {
        // floorMod keeps negative clock values in 0..23999; for example, 12250 lies halfway
        // through the evening ramp and gives 0.5.
        long wrapped = Math.floorMod(dayTime, DAY_END);
        if (wrapped >= NIGHT_START && wrapped <= NIGHT_END) {
            return 1.0F;
        }
        if (wrapped >= NIGHT_FADE_START && wrapped < NIGHT_START) {
            return smoothstep(NIGHT_FADE_START, NIGHT_START, wrapped);
        }
        // Covers the morning ramp back to day; the value 23000 itself is already handled as full
        // night above.
        if (wrapped > NIGHT_END && wrapped < DAY_END) {
            return 1.0F - smoothstep(DAY_FADE_START, DAY_END, wrapped);
        }
        return 0.0F;
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        // Equal or reversed edges turn into a hard step at edge1 instead of dividing by zero.
        if (edge1 <= edge0) {
            return value >= edge1 ? 1.0F : 0.0F;
        }
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        // Hermite curve 3t² - 2t³, flat at both ends; t = 0.5 gives 0.5 and t = 0.25 gives about
        // 0.156.
        return t * t * (3.0F - 2.0F * t);
    }

    private record AnimationSample(TextureAtlasSprite current) {
    }

    /**
     * Holds the desert dust sprite set given at registration and hands it to every particle it
     * creates.
     */
    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(
            SimpleParticleType type,
            ClientLevel level,
            double x,
            double y,
            double z,
            double xd,
            double yd,
            double zd,
            RandomSource random
        ) {
            return new DesertDustParticle(level, x, y, z, xd, yd, zd, this.sprites, random);
        }
    }
}

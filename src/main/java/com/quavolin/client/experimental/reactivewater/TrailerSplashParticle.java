/*
 * Draws a water-colored splash as a flipbook sprite that stands on its bottom edge and is turned
 * to a fixed yaw instead of facing the camera. Three particle types share this class and differ
 * only by Variant, which selects which config values set size, frame count, speed, easing, drift
 * and opacity; when no config is loaded, fixed defaults are used. Each tick advances the age,
 * passes the age fraction through an eased curve to choose a sprite frame, and can slide the quad
 * outward along the yaw while it grows. A static counter tracks live instances: the constructor
 * raises it, and remove lowers it once per particle.
 */
package com.quavolin.client.experimental.reactivewater;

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
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Quaternionf;

public final class TrailerSplashParticle extends SingleQuadParticle {
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
            BlendFactor.SRC_ALPHA,
            BlendFactor.ONE_MINUS_SRC_ALPHA
    );
    /**
     * Exponent of the start and end curves in fastSlowFastProgress; the curves themselves use this
     * plus one, so 4.
     */
    private static final float TIMING_CURVE_POWER = 3.0F;
    /**
     * The depth test is GREATER_THAN_OR_EQUAL with depth writes on. Culling is off so the quad,
     * which only turns about Y, shows from both sides.
     */
    private static final SingleQuadParticle.Layer SPLASH_LAYER = new SingleQuadParticle.Layer(
            true,
            TextureAtlas.LOCATION_PARTICLES,
            RenderPipelines.register(
                    RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/trailer_splash_particle"))
                            .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                            .withVertexShader(Identifier.fromNamespaceAndPath("shine", "core/trailer_splash_particle"))
                            .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/trailer_splash_particle"))
                            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                            .withPrimitiveTopology(PrimitiveTopology.QUADS)
                            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                            .withCull(false)
                            .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                            .build()
            )
    );

    /**
     * Number of animation steps, not sprite count: sprites.get(frame, lastFrame) maps
     * frame/lastFrame across whatever sprites the set holds.
     */
    private static final int HIGH_FRAME_COUNT = 13;
    private static final int LOW_FRAME_COUNT = 8;
    /**
     * Constructed splashes not yet removed, shared by all instances; it is read and reset through
     * the static accessors below.
     */
    private static int activeCount;

    private final SpriteSet sprites;
    private final int frameCount;
    private final int lastFrame;
    private final float yaw;
    private final float baseQuadSize;
    private final float animationSpeed;
    private final float easeOutAmount;
    private final float easeOutStartSpeed;
    private final float easeOutEndSpeed;
    private final float driftSpeed;
    private final double baseX;
    private final double bottomY;
    private final double baseZ;
    private final double outwardX;
    private final double outwardZ;
    private final float baseAlpha;
    /**
     * Makes sure remove lowers activeCount only once, even if it is called again.
     */
    private boolean countedActive = true;

    private TrailerSplashParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double yaw,
            double dz,
            double dy,
            SpriteSet sprites,
            Variant variant
    ) {
        // Velocity is passed as zero because the spawn velocity arguments hold parameters rather
        // than motion.
        super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        boolean inner = variant == Variant.MIDDLE;
        boolean low = variant == Variant.LOW;
        double size = config == null ? 1.0D : Mth.clamp(config.reactiveWaterTrailerSplashSize, 0.25D, 4.0D);
        double innerScale = config == null ? 0.75D : Mth.clamp(config.reactiveWaterTrailerSplashInnerScale, 0.25D, 1.0D);
        // The spawn's second velocity component arrives here as dz and is the size scale; the
        // third arrives as dy and is the animation scale.
        double sizeScale = sanitizeSizeScale(dz);
        float animationScale = sanitizeAnimationScale(dy);
        double lowSize = config == null ? 0.35D : Mth.clamp(config.reactiveWaterTrailerSplashLowSize, 0.25D, 4.0D);
        // LOW ignores the outer size entirely. With size 1, innerScale 0.75 and sizeScale 1,
        // MIDDLE gives 0.75, OUTER gives 1, and LOW gives lowSize, 0.35 by default.
        double resolvedSize = sizeScale * (low ? lowSize : size * (inner ? innerScale : 1.0D));
        // Offset added to the spawn y to form bottomY, the height the quad's bottom edge rests on.
        double yOffset = config == null
                ? 0.02D
                : Mth.clamp(
                        low
                                ? config.reactiveWaterTrailerSplashLowVerticalOffset
                                : (inner ? config.reactiveWaterTrailerSplashInnerVerticalOffset : config.reactiveWaterTrailerSplashOuterVerticalOffset),
                        -5.0D,
                        1.0D
                );
        this.sprites = sprites;
        this.frameCount = low ? LOW_FRAME_COUNT : HIGH_FRAME_COUNT;
        this.lastFrame = this.frameCount - 1;
        this.yaw = (float) yaw;
        this.baseQuadSize = (float) resolvedSize;
        // quadSize is half the quad's extent, so centering at bottomY + quadSize puts the bottom
        // edge at bottomY.
        this.quadSize = this.baseQuadSize;
        // Frames advanced per tick. The animation scale can only slow this down, because it is
        // clamped to at most 1.
        this.animationSpeed = (config == null
                ? 0.65F
                : (float) Mth.clamp(
                        low
                                ? config.reactiveWaterTrailerSplashLowAnimationSpeed
                                : (inner ? config.reactiveWaterTrailerSplashInnerAnimationSpeed : config.reactiveWaterTrailerSplashAnimationSpeed),
                        0.1D,
                        4.0D
                )) * animationScale;
        this.easeOutAmount = config == null
                ? 0.85F
                : (float) Mth.clamp(low ? config.reactiveWaterTrailerSplashLowEaseOutAmount : config.reactiveWaterTrailerSplashEaseOutAmount, 0.0D, 1.0D);
        this.easeOutStartSpeed = config == null
                ? 3.0F
                : (float) Mth.clamp(
                        low
                                ? config.reactiveWaterTrailerSplashLowEaseOutStartSpeed
                                : (inner ? config.reactiveWaterTrailerSplashInnerEaseOutStartSpeed : config.reactiveWaterTrailerSplashEaseOutStartSpeed),
                        1.0D,
                        6.0D
                );
        this.easeOutEndSpeed = config == null
                ? 3.0F
                : (float) Mth.clamp(
                        low
                                ? config.reactiveWaterTrailerSplashLowEaseOutEndSpeed
                                : (inner ? config.reactiveWaterTrailerSplashInnerEaseOutEndSpeed : config.reactiveWaterTrailerSplashEaseOutEndSpeed),
                        1.0D,
                        6.0D
                );
        // LOW never drifts. Other variants scale drift by sizeScale so bigger splashes spread
        // farther, and by animationScale so slowed splashes also drift slower.
        this.driftSpeed = (config == null
                ? 0.0F
                : (float) (low ? 0.0D : (inner
                        ? Mth.clamp(config.reactiveWaterTrailerSplashInnerDriftSpeed, 0.0D, 1.5D)
                        : Mth.clamp(config.reactiveWaterTrailerSplashOuterDriftSpeed, 0.0D, 1.5D)) * sizeScale)) * animationScale;
        this.baseAlpha = config == null ? 1.0F : (float) Mth.clamp(
                low ? config.reactiveWaterTrailerSplashLowOpacity : config.reactiveWaterTrailerSplashOpacity,
                0.0D,
                1.0D
        );
        this.hasPhysics = false;
        // Enough ticks to pass every frame: 13 / 0.65 = 20 ticks, and LOW gives ceil(8 / 0.65) =
        // 13. The smallest speed is 0.1 × 0.1 = 0.01, which gives 1300 ticks for 13 frames.
        this.lifetime = Math.max(1, Mth.ceil(this.frameCount / this.animationSpeed));
        this.baseX = x;
        this.bottomY = y + yOffset;
        this.baseZ = z;
        this.outwardX = Math.sin(yaw);
        this.outwardZ = Math.cos(yaw);
        // Moving to the quad center does not update the previous position, so it is copied next;
        // otherwise the first frame would interpolate up from the raw spawn y.
        this.setPos(x, this.bottomY + this.quadSize, z);
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // Sampled slightly below the spawn point so a splash at the surface reads the biome water
        // color of the block under it.
        int color = BiomeColors.getAverageWaterColor(level, BlockPos.containing(x, y - 0.05D, z));
        this.setColor(
                (color >> 16 & 0xFF) / 255.0F,
                (color >> 8 & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F
        );
        this.setAlpha(this.baseAlpha);
        // Starts on the first sprite, matching frame 0 of the tick mapping.
        this.setSprite(this.sprites.get(0, this.lastFrame));
        activeCount++;
    }

    /**
     * Must run before these particle types are spawned; each type gets a provider bound to its
     * Variant.
     */
    public static void registerFactories() {
        ParticleProviderRegistry.getInstance().register(BloomMod.TRAILER_SPLASH_OUTER_PARTICLE, sprites -> new Provider(sprites, Variant.OUTER));
        ParticleProviderRegistry.getInstance().register(BloomMod.TRAILER_SPLASH_MIDDLE_PARTICLE, sprites -> new Provider(sprites, Variant.MIDDLE));
        ParticleProviderRegistry.getInstance().register(BloomMod.TRAILER_SPLASH_LOW_PARTICLE, sprites -> new Provider(sprites, Variant.LOW));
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
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Removes the splash at once if the config is missing or any of these toggles is off, so
        // turning the feature off clears splashes already playing. age is post-incremented, so the
        // comparison sees the age before this tick.
        if (config == null || !config.enabled || !config.reactiveWaterEnabled || !config.reactiveWaterTrailerSplashEnabled || this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        // Drift runs first so quadSize and position are current before the frame is chosen.
        this.updateDrift();
        // Linear fraction of the flipbook: with age 10, speed 0.65 and 13 frames, 6.5 / 13 = 0.5.
        float completion = Mth.clamp(this.age * this.animationSpeed / (float) this.frameCount, 0.0F, 1.0F);
        // Eased progress 1 would give index 13, so the clamp holds it at lastFrame.
        int frame = Mth.clamp((int) Math.floor(this.fastSlowFastProgress(completion) * this.frameCount), 0, this.lastFrame);
        this.setSprite(this.sprites.get(frame, this.lastFrame));
        // Opacity stays at the base value for the whole life; the splash ends on its last frame
        // rather than fading out.
        this.setAlpha(this.baseAlpha);
    }

    private void updateDrift() {
        if (this.driftSpeed <= 0.0F) {
            return;
        }
        // driftSpeed is in blocks per second, hence the division by 20 ticks. Capping at lifetime
        // stops growth if age runs past it.
        float drift = this.driftSpeed * Math.min(this.age, this.lifetime) / 20.0F;
        // The quad grows by twice the drift while its center rises by the same amount, so the
        // bottom edge stays at bottomY.
        this.quadSize = this.baseQuadSize + drift * 2.0F;
        this.setPos(this.baseX + this.outwardX * drift, this.bottomY + this.quadSize, this.baseZ + this.outwardZ * drift);
    }

    // Speeds up the start and end of the animation, normalized so that progress 1 still maps to 1.
    private float fastSlowFastProgress(float progress) {
        // Worked case with ease 0.85 and both speeds 3: at progress 0.5 the result is 0.925 / 1.85
        // = 0.5, and at 0.25 it is about 0.293. The slope starts near 1.46 and dips to about 0.77
        // in the middle.
        float ease = this.easeOutAmount;
        if (ease <= 0.0F) {
            return progress;
        }

        float power = TIMING_CURVE_POWER + 1.0F;
        // A speed of 1 gives a blend of 0, which adds nothing at that end.
        float startBlend = Math.max(1.0F, this.easeOutStartSpeed) - 1.0F;
        float endBlend = Math.max(1.0F, this.easeOutEndSpeed) - 1.0F;
        float startCurve = (1.0F - (float) Math.pow(1.0F - progress, power)) / power;
        float endCurve = (float) Math.pow(progress, power) / power;
        float blended = progress + ease * (startBlend * startCurve + endBlend * endCurve);
        // Both curves equal 1/power at progress 1, so this equals the blended value at 1 and
        // divides it back to exactly 1.
        float normalize = 1.0F + ease * (startBlend + endBlend) / power;
        return Mth.clamp(blended / normalize, 0.0F, 1.0F);
    }

    /**
     * NaN or infinite input falls back to 1. Anything else, including 0 or negatives, is held
     * within 0.45 to 8.
     */
    private static double sanitizeSizeScale(double sizeScale) {
        if (!Double.isFinite(sizeScale)) {
            return 1.0D;
        }

        return Mth.clamp(sizeScale, 0.45D, 8.0D);
    }

    /**
     * NaN or infinite input means normal speed. The range tops out at 1, so a spawner can slow the
     * animation and drift but never speed them up.
     */
    private static float sanitizeAnimationScale(double animationScale) {
        if (!Double.isFinite(animationScale)) {
            return 1.0F;
        }

        return (float) Mth.clamp(animationScale, 0.1D, 1.0D);
    }

    @Override
    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        // Turns the quad about the vertical axis only, so the splash keeps its yaw however the
        // camera moves.
        this.extractRotatedQuad(state, camera, new Quaternionf().rotateY(this.yaw), partialTick);
    }

    @Override
    public SingleQuadParticle.Layer getLayer() {
        return SPLASH_LAYER;
    }

    @Override
    public int getLightCoords(float partialTick) {
        // Light is sampled just above the bottom edge rather than at the center, which climbs as
        // the quad grows.
        return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.bottomY + 0.1D, this.z));
    }

    @Override
    public void remove() {
        if (this.countedActive) {
            this.countedActive = false;
            activeCount = Math.max(0, activeCount - 1);
        }
        super.remove();
    }

    private enum Variant {
        OUTER,
        MIDDLE,
        LOW
    }

    private record Provider(SpriteSet sprites, Variant variant) implements ParticleProvider<SimpleParticleType> {
        // The velocity arguments carry yaw, size scale and animation scale.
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
            // The spawn's dx, dy and dz fill the constructor's yaw, dz and dy slots in that order.
            return new TrailerSplashParticle(level, x, y, z, dx, dy, dz, this.sprites, this.variant);
        }
    }
}

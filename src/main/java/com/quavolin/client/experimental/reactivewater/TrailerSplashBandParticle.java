/*
 * Draws a flat, water-tinted splash band that lies on the water surface and plays a ten-frame
 * sprite animation once before removing itself. A registered provider builds each band from a
 * spawn request. The constructor reads the current experimental config to fix the band's size,
 * height, speed, drift and opacity. Each tick advances the age, picks the frame and widens the
 * quad when drift is set. Rendering turns the quad flat and draws it in a custom alpha-blended
 * pipeline. The tick re-checks the config, so turning the effect off or setting its opacity to
 * zero removes live bands on their next tick.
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
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class TrailerSplashBandParticle extends SingleQuadParticle {
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
        BlendFactor.SRC_ALPHA,
        BlendFactor.ONE_MINUS_SRC_ALPHA
    );

    /**
     * The sprite set is indexed over frames 0 through LAST_FRAME, so the lifetime and frame maths
     * assume exactly this many frames.
     */
    private static final int FRAME_COUNT = 10;
    private static final int LAST_FRAME = FRAME_COUNT - 1;
    private static final double MIN_ENTITY_SIZE_SCALE = 0.45D;
    private static final double MAX_ENTITY_SIZE_SCALE = 8.0D;

    /**
     * Depth writes are off and culling is disabled, so overlapping bands do not hide each other
     * and the flat quad still shows when seen from below.
     */
    private static final SingleQuadParticle.Layer BAND_LAYER = new SingleQuadParticle.Layer(
        true,
        TextureAtlas.LOCATION_PARTICLES,
        RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/trailer_splash_band_particle"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                .withVertexShader(Identifier.fromNamespaceAndPath("shine", "core/trailer_splash_particle"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/trailer_splash_particle"))
                .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withCull(false)
                .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                .build()
        )
    );

    private final SpriteSet sprites;
    private final float yaw;
    private final float baseQuadSize;
    private final float animationSpeed;
    private final float driftSpeed;
    private final float baseAlpha;
    private final boolean inner;
    private final double baseX;
    private final double baseY;
    private final double baseZ;

    /**
     * Without a config, fixed defaults apply. Otherwise each configured value is clamped, and the
     * inner band reads its own set of keys.
     */
    private TrailerSplashBandParticle(
        ClientLevel level,
        double x,
        double y,
        double z,
        double yaw,
        double bandScale,
        double rippleSizeScale,
        boolean inner,
        SpriteSet sprites
    ) {
        super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites.first());

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        double defaultBandSize = inner ? 0.09D : 0.12D;
        double configuredBandSize = config == null ? defaultBandSize
                : Mth.clamp(inner ? config.reactiveWaterTrailerSplashInnerBandSize : config.reactiveWaterTrailerSplashBandSize, 0.02D, 1.0D);
        double defaultVerticalOffset = inner ? 0.037D : 0.035D;
        double bandVerticalOffset = config == null ? defaultVerticalOffset
                : Mth.clamp(inner ? config.reactiveWaterTrailerSplashInnerBandVerticalOffset : config.reactiveWaterTrailerSplashBandVerticalOffset, -0.10D, 0.25D);
        // A non-finite scale falls back to 1. The size scale multiplies both the quad size and the
        // drift speed, while the animation scale only slows the frame rate.
        double sizeScale = sanitizeSizeScale(bandScale);
        float animationScale = sanitizeAnimationScale(rippleSizeScale);

        this.sprites = sprites;
        this.inner = inner;
        this.yaw = (float)yaw;
        this.baseQuadSize = (float)(configuredBandSize * sizeScale);
        // The super constructor only received the sprite, so quadSize is replaced here with the
        // band size.
        this.quadSize = this.baseQuadSize;
        float fps = config == null ? 0.5F : (float)Mth.clamp(inner ? config.reactiveWaterTrailerSplashInnerBandAnimationSpeed : config.reactiveWaterTrailerSplashBandAnimationSpeed, 0.1D, 4.0D);
        this.animationSpeed = fps * animationScale;
        this.driftSpeed = config == null ? 0.0F : (float)(Mth.clamp(inner ? config.reactiveWaterTrailerSplashInnerBandDriftSpeed : config.reactiveWaterTrailerSplashBandDriftSpeed, 0.0D, 1.5D) * sizeScale);
        this.baseAlpha = config == null ? 1.0F : (float)Mth.clamp(inner ? config.reactiveWaterTrailerSplashInnerBandOpacity : config.reactiveWaterTrailerSplashBandOpacity, 0.0D, 1.0D);
        this.hasPhysics = false;
        // The lifetime is the tick count needed to step through every frame. With the default 0.5
        // frames per tick and a scale of 1, the speed is 0.5 and the lifetime is ceil(10 / 0.5) =
        // 20 ticks. At a speed of 0.01 it becomes 1000 ticks.
        this.lifetime = Math.max(1, Mth.ceil((float)FRAME_COUNT / this.animationSpeed));

        this.baseX = x;
        this.baseY = y + bandVerticalOffset;
        this.baseZ = z;
        // The band is lifted by the vertical offset after construction. The previous position is
        // then matched to it, so the first rendered frame does not interpolate up from the
        // unshifted spawn height.
        this.setPos(this.baseX, this.baseY, this.baseZ);
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        // The tint comes from the biome water colour just below the spawn point, unpacked from
        // 0xRRGGBB into 0–1 channels.
        int waterColor = BiomeColors.getAverageWaterColor(level, BlockPos.containing(x, y - 0.05D, z));
        this.setColor(
            ((waterColor >> 16) & 255) / 255.0F,
            ((waterColor >> 8) & 255) / 255.0F,
            (waterColor & 255) / 255.0F
        );
        this.setAlpha(this.baseAlpha);

        this.setSprite(this.sprites.get(0, LAST_FRAME));
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(
            BloomMod.TRAILER_SPLASH_BAND_PARTICLE,
            Provider::new
        );
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        double configuredOpacity = config == null
                ? 0.0D
                : (this.inner ? config.reactiveWaterTrailerSplashInnerBandOpacity : config.reactiveWaterTrailerSplashBandOpacity);
        // The checks short-circuit, so the age only advances once every enable flag and the
        // opacity have passed. When any of them fails the band is removed before it ages.
        if (config == null
                || !config.enabled
                || !config.reactiveWaterEnabled
                || !config.reactiveWaterTrailerSplashEnabled
                || configuredOpacity <= 0.0D
                || this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        this.updateDrift();
        // For example, at a speed of 0.5 and age 7 the frame is floor(3.5) = 3. The clamp keeps
        // late or rounded ages on the final frame.
        int frame = Mth.clamp((int)Math.floor((float)this.age * this.animationSpeed), 0, LAST_FRAME);
        this.setSprite(this.sprites.get(frame, LAST_FRAME));
        this.setAlpha(this.baseAlpha);
    }

    private void updateDrift() {
        if (this.driftSpeed <= 0.0F) {
            return;
        }

        // Age is turned into seconds at 20 ticks per second and capped at the lifetime, so growth
        // stops at the last tick.
        float elapsedSeconds = (float)Math.min(this.age, this.lifetime) / 20.0F;
        float displacement = this.driftSpeed * elapsedSeconds;
        // The size grows by twice the displacement, as the edges spread outward on both sides. For
        // example, a drift of 0.5 after 20 ticks adds 0.5 * 1 * 2 = 1.0 to the base size.
        this.quadSize = this.baseQuadSize + displacement * 2.0F;
    }

    @Override
    public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
        // A quarter turn about X lays the camera-independent quad flat on the horizontal plane.
        // The yaw is then applied about the quad's own normal.
        Quaternionf rotation = new Quaternionf().rotationX((float)(Math.PI * 0.5D));
        rotation.rotateZ(this.yaw);

        Vec3 cameraPos = camera.position();
        // The position is interpolated between the last and current tick and made relative to the
        // camera, as the quad renderer expects.
        double renderWorldX = Mth.lerp((double)partialTick, this.xo, this.x);
        double renderWorldY = Mth.lerp((double)partialTick, this.yo, this.y);
        double renderWorldZ = Mth.lerp((double)partialTick, this.zo, this.z);
        float renderX = (float)(renderWorldX - cameraPos.x());
        float renderY = (float)(renderWorldY - cameraPos.y());
        float renderZ = (float)(renderWorldZ - cameraPos.z());

        this.extractRotatedQuad(renderState, rotation, renderX, renderY, renderZ, partialTick);
    }

    @Override
    public Layer getLayer() {
        return BAND_LAYER;
    }

    @Override
    public int getLightCoords(float partialTick) {
        // Light is sampled 0.1 above the band's base height rather than at the band itself, so a
        // band sitting in the water block is lit like the space above it.
        return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.baseY + 0.1D, this.z));
    }

    /**
     * Non-finite input maps to a neutral 1, and other values are clamped to the 0.45–8 range.
     */
    private static double sanitizeSizeScale(double value) {
        if (!Double.isFinite(value)) {
            return 1.0D;
        }
        return Mth.clamp(value, MIN_ENTITY_SIZE_SCALE, MAX_ENTITY_SIZE_SCALE);
    }

    /**
     * The animation scale can only slow the animation: it is clamped to 0.1–1, so the frame rate
     * never exceeds the configured speed.
     */
    private static float sanitizeAnimationScale(double value) {
        if (!Double.isFinite(value)) {
            return 1.0F;
        }
        return (float)Mth.clamp(value, 0.1D, 1.0D);
    }

    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        // The velocity components carry the inner-band flag, the size scale and the animation scale.
        @Override
        public Particle createParticle(
            SimpleParticleType options,
            ClientLevel level,
            double x,
            double y,
            double z,
            double bandScale,
            double rippleSizeScale,
            double alphaNoise,
            RandomSource random
        ) {
            // The first velocity component is read as a flag at 0.5. The second is passed on as
            // the constructor's size scale and the third as its animation scale, and the yaw is
            // fixed at zero.
            boolean inner = bandScale >= 0.5D;
            return new TrailerSplashBandParticle(level, x, y, z, 0.0D, rippleSizeScale, alphaNoise, inner, this.sprites);
        }
    }
}

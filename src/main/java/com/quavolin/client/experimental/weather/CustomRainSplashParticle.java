/*
 * Client-side rain splash particle: a flat quad on the ground that plays a 16-frame sprite
 * animation while it fades in and out, then removes itself. Splashes are created through the
 * Provider that registerFactory registers. The spawn call's x motion reaches the constructor,
 * which uses it to pick a normal, clearing or light-rain variant and reads that variant's size,
 * opacity and speed from the experimental config. A static counter goes up in the constructor and
 * down once in remove, so activeCount reports live splashes. tick drives the frame and alpha, and
 * extract turns the interpolated position into a camera-relative quad.
 */
package com.quavolin.client.experimental.weather;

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
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.BindGroupLayouts;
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

public final class CustomRainSplashParticle extends SingleQuadParticle {
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    private static final Layer SPLASH_LAYER = new Layer(
            true,
            TextureAtlas.LOCATION_PARTICLES,
            RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/custom_rain_splash_particle"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                    .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
                    .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                    .build()));
    /**
     * Frames run from 0 to LAST_FRAME. Passing LAST_FRAME as the SpriteSet lifetime maps frame 0
     * to the first sprite of the set and frame 15 to the last.
     */
    private static final int FRAME_COUNT = 16;
    private static final int LAST_FRAME = FRAME_COUNT - 1;

    private final SpriteSet sprites;
    private final float baseAlpha;
    private final float playbackSpeed;
    private final boolean clearing;
    private final boolean lightRain;
    /**
     * Shared by every instance; only the constructor raises it and only remove lowers it.
     */
    private static int activeCount;
    /**
     * Guards remove so that a particle removed more than once lowers activeCount only once.
     */
    private boolean countedActive = true;

    private CustomRainSplashParticle(ClientLevel level, double x, double y, double z, double motionX, double motionY, double motionZ, SpriteSet sprites, RandomSource random) {
        // Velocity is zeroed here because the spawn motion values carry variant data, not
        // movement.
        super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // The x motion value selects the splash variant rather than moving the particle.
        this.lightRain = motionX >= 1.75D;
        // A value of 1.75 or more means light rain, 0.5 up to 1.75 means clearing, and anything
        // lower, including 0, gives the normal splash; the two flags are never both true.
        this.clearing = !lightRain && motionX >= 0.5D;
        this.sprites = sprites;
        // With no physics and a friction of 1, the particle stays exactly where it spawned.
        this.hasPhysics = false;
        this.friction = 1.0F;
        this.quadSize = randomSize(config, level, random, clearing, lightRain);
        this.baseAlpha = randomAlpha(config, level, random, clearing, lightRain);
        this.playbackSpeed = playbackSpeed(config, level, clearing, lightRain);
        // Sized so the animation can finish: at speed 1 the lifetime is 17 ticks, at speed 2 it is
        // ceil(8.5) = 9, and at speed 8 ceil(2.125) = 3 is raised to the 4-tick floor.
        this.lifetime = Math.max(4, Mth.ceil(17.0F / this.playbackSpeed));
        // A random spin in [0, 2π) about the quad's normal; oRoll is set to match so the first
        // frame does not interpolate a spin.
        this.roll = random.nextFloat() * (float) (Math.PI * 2.0D);
        this.oRoll = this.roll;
        this.setColor(0.92F, 0.98F, 1.0F);
        // Starts invisible; tick raises alpha through the fade-in.
        this.setAlpha(0.0F);
        this.setSprite(this.sprites.get(0, LAST_FRAME));
        activeCount++;
    }

    public static void registerFactory() {
        // Fabric builds a Provider with the particle type's sprite set, and each spawn then calls
        // createParticle on it.
        ParticleProviderRegistry.getInstance().register(BloomMod.CUSTOM_RAIN_SPLASH_PARTICLE, Provider::new);
    }

    public static int activeCount() {
        return activeCount;
    }

    /**
     * Particles still alive at reset keep countedActive, so their later removals hit the zero
     * floor in remove instead of making the count negative.
     */
    public static void resetActiveCount() {
        activeCount = 0;
    }

    @Override
    public void tick() {
        // Previous position and roll are saved so extract can interpolate between ticks.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;
        // The check uses age before the increment, so the particle keeps updating until age
        // reaches lifetime and is removed on the following tick, skipping the sprite and alpha
        // updates.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        // At speed 1, age 5 shows frame 5; at speed 2, age 9 gives 18, which is clamped to 15.
        int frame = Mth.clamp(Mth.floor(this.age * this.playbackSpeed), 0, LAST_FRAME);
        this.setSprite(this.sprites.get(frame, LAST_FRAME));

        // With lifetime 17, age 2 gives progress 0.118, fadeIn 0.826 and fadeOut 1, so alpha is
        // 82.6% of baseAlpha; at age 17 progress is 1 and fadeOut brings alpha to 0.
        float progress = this.age / (float) Math.max(1, this.lifetime);
        float fadeIn = smoothstep(0.0F, 0.16F, progress);
        float fadeOut = 1.0F - smoothstep(0.68F, 1.0F, progress);
        this.setAlpha(this.baseAlpha * fadeIn * fadeOut);
    }

    @Override
    public Layer getLayer() {
        return ShineParticleRenderLayers.softAlpha();
    }

    @Override
    public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
        // The quarter turn about X lays the quad flat. The Z turn is applied first in the quad's
        // own frame, so the interpolated roll spins the quad within that flat plane.
        Quaternionf rotation = new Quaternionf().rotationX((float) (Math.PI / 2.0D));
        rotation.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));

        Vec3 cameraPos = camera.position();
        double renderWorldX = Mth.lerp((double) partialTick, this.xo, this.x);
        double renderWorldY = Mth.lerp((double) partialTick, this.yo, this.y);
        double renderWorldZ = Mth.lerp((double) partialTick, this.zo, this.z);
        // Positions are made camera-relative before the quad is emitted.
        float renderX = (float) (renderWorldX - cameraPos.x());
        float renderY = (float) (renderWorldY - cameraPos.y());
        float renderZ = (float) (renderWorldZ - cameraPos.z());
        extractRotatedQuad(renderState, rotation, renderX, renderY, renderZ, partialTick);
    }

    @Override
    public int getLightCoords(float partialTick) {
        // Raising the sample point by 0.1 means a splash resting on a block's top face reads the
        // light of the block above it.
        return LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y + 0.1D, this.z));
    }

    @Override
    public void remove() {
        if (this.countedActive) {
            this.countedActive = false;
            // The zero floor absorbs removals of particles that were counted before
            // resetActiveCount.
            activeCount = Math.max(0, activeCount - 1);
        }
        super.remove();
    }

    private static float randomSize(ExperimentalConfig config, ClientLevel level, RandomSource random, boolean clearing, boolean lightRain) {
        double size = config == null ? 0.28D : CustomRainSpawner.splashSize(config, level, clearing, lightRain);
        // Scales the base size by a random factor in [0.86, 1.14); with the 0.28 fallback this
        // gives about 0.241 to 0.319.
        return (float) size * (0.86F + random.nextFloat() * 0.28F);
    }

    private static float randomAlpha(ExperimentalConfig config, ClientLevel level, RandomSource random, boolean clearing, boolean lightRain) {
        double opacity = config == null ? 0.78D : CustomRainSpawner.splashOpacity(config, level, clearing, lightRain);
        // The random factor in [0.78, 1.0) only lowers opacity, so the 0.78 fallback becomes 0.608
        // to 0.78. The clamp keeps configured opacities above 1 at full alpha.
        return Mth.clamp((float) opacity * (0.78F + random.nextFloat() * 0.22F), 0.0F, 1.0F);
    }

    private static float playbackSpeed(ExperimentalConfig config, ClientLevel level, boolean clearing, boolean lightRain) {
        // The fallback speed of 1.0 gives the 17-tick lifetime.
        double speed = config == null ? 1.0D : CustomRainSpawner.splashSpeed(config, level, clearing, lightRain);
        return (float) speed;
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        // Hermite curve: 0 at edge0, 1 at edge1, and flat at both ends; t = 0.5 gives 0.5.
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Holds the sprite set that Fabric supplies, so every splash it creates shares the same
     * frames.
     */
    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double motionX, double motionY, double motionZ, RandomSource random) {
            return new CustomRainSplashParticle(level, x, y, z, motionX, motionY, motionZ, this.sprites, random);
        }
    }
}

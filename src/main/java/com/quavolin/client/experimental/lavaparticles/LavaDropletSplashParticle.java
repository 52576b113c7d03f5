/*
 * Flat lava droplet splash: a 16-frame sprite animation laid horizontally, tinted with the biome
 * lava color sampled just below its spawn point and drawn at a constant light level. shouldSpawn
 * gates new splashes on config switches, a cap on live splashes tracked by a static counter, and a
 * random chance. The constructor fixes size, opacity, playback speed and lifetime, and tick steps
 * the animation frame and fades it out near the end. The splash never moves, since its spawn
 * velocity is discarded, and it draws with the layer supplied by LavaSprayParticle.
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
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class LavaDropletSplashParticle extends SingleQuadParticle {
    private static final int FRAME_COUNT = 16;
    private static final int LAST_FRAME = FRAME_COUNT - 1;
    private static final int FULL_BRIGHT = 15728880;
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    /**
     * Built and registered with RenderPipelines when the class initializes.
     */
    private static final Layer SPLASH_LAYER = new Layer(
            true,
            TextureAtlas.LOCATION_PARTICLES,
            RenderPipelines.register(
                    RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/lava_droplet_splash_particle"))
                            .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                            .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                            .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/lava_spray_particle"))
                            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                            .withPrimitiveTopology(PrimitiveTopology.QUADS)
                            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                            .withCull(false)
                            .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                            .build()
            )
    );

    /**
     * Count of live splashes shared by all instances and compared with the cap in shouldSpawn; the
     * constructor raises it and remove lowers it at most once per particle.
     */
    private static int activeCount;

    private final SpriteSet sprites;
    private final float baseAlpha;
    private final float playbackSpeed;
    private boolean countedActive = true;

    private LavaDropletSplashParticle(ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, SpriteSet sprites, RandomSource random) {
        // Zero velocity is passed on, so the incoming velocity arguments have no effect and the
        // splash stays where it spawned.
        super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        this.sprites = sprites;
        this.hasPhysics = false;
        this.friction = 1.0F;
        this.quadSize = randomSize(config, random);
        this.baseAlpha = randomAlpha(config, random);
        this.playbackSpeed = playbackSpeed(config);
        // Lifetime covers the animation at the chosen speed, with a floor of 4 ticks: speed 1
        // gives ceil(17/1) = 17 ticks, speed 4 gives ceil(4.25) = 5, and speed 0.25 gives 68.
        this.lifetime = Math.max(4, Mth.ceil(17.0F / this.playbackSpeed));
        this.roll = random.nextFloat() * (float) (Math.PI * 2.0D);
        this.oRoll = this.roll;
        // Color is sampled 0.05 below the spawn point, so a splash sitting on the lava surface
        // reads the block beneath it.
        BlockPos colorPos = BlockPos.containing(x, y - 0.05D, z);
        int biomeColor = ExperimentalLavaNoiseTint.biomeLavaColorAt(level, colorPos, x, z);
        // Unpacks the 0xRRGGBB value into channels; e.g. 0xFF8000 gives red 1.0, green about 0.50,
        // blue 0.0.
        this.setColor(((biomeColor >> 16) & 0xFF) / 255.0F, ((biomeColor >> 8) & 0xFF) / 255.0F, (biomeColor & 0xFF) / 255.0F);
        this.setAlpha(this.baseAlpha);
        this.setSprite(this.sprites.get(0, LAST_FRAME));
        activeCount++;
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(BloomMod.LAVA_DROPLET_SPLASH_PARTICLE, Provider::new);
    }

    static boolean shouldSpawn(ExperimentalConfig config, RandomSource random) {
        if (config == null || !config.enabled || !config.lavaSprayEnabled || !config.lavaDropletSplashEnabled) {
            return false;
        }
        // A zero or negative cap, size or opacity turns splashes off entirely.
        if (config.lavaDropletSplashParticleCap <= 0 || config.lavaDropletSplashSize <= 0.0D || config.lavaDropletSplashOpacity <= 0.0D) {
            return false;
        }
        // The cap is limited to 512, so a setting of 1000 still stops new splashes once 512 are
        // alive.
        if (activeCount >= Mth.clamp(config.lavaDropletSplashParticleCap, 0, 512)) {
            return false;
        }
        double chance = Mth.clamp(config.lavaDropletSplashChance, 0.0D, 1.0D);
        // A chance of 1 or more skips the random draw; a chance of 0 never passes, since
        // nextDouble() < 0 is never true.
        return chance >= 1.0D || random.nextDouble() < chance;
    }

    static void resetActiveCount() {
        activeCount = 0;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // The config is checked first, so switching splashes off removes live ones on their next
        // tick; the post-increment compares the age from before this tick's step.
        if (config == null || !config.enabled || !config.lavaDropletSplashEnabled || this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        // The frame advances by playbackSpeed per tick and stops at the last one; at speed 1 the
        // last frame is reached at age 15 and held until removal at 17.
        int frame = Mth.clamp(Mth.floor(this.age * this.playbackSpeed), 0, LAST_FRAME);
        this.setSprite(this.sprites.get(frame, LAST_FRAME));
        // Opacity fades linearly over the final 4 ticks; with lifetime 17, age 15 gives half of
        // baseAlpha.
        float fadeOut = Mth.clamp((this.lifetime - this.age) / 4.0F, 0.0F, 1.0F);
        this.setAlpha(this.baseAlpha * fadeOut);
    }

    @Override
    public Layer getLayer() {
        return LavaSprayParticle.renderLayer();
    }

    @Override
    public void extract(QuadParticleRenderState renderState, Camera camera, float partialTickTime) {
        // A quarter turn about X lays the quad flat in the horizontal plane instead of facing the
        // camera; the Z rotation then spins it about its normal by the roll interpolated between
        // ticks.
        Quaternionf rotation = new Quaternionf().rotationX((float) (Math.PI / 2));
        rotation.rotateZ(Mth.lerp(partialTickTime, this.oRoll, this.roll));
        Vec3 cameraPos = camera.position();
        // Position is interpolated between the previous and current tick and made relative to the
        // camera before the quad is written.
        double renderWorldX = Mth.lerp((double) partialTickTime, this.xo, this.x);
        double renderWorldY = Mth.lerp((double) partialTickTime, this.yo, this.y);
        double renderWorldZ = Mth.lerp((double) partialTickTime, this.zo, this.z);
        float renderX = (float) (renderWorldX - cameraPos.x());
        float renderY = (float) (renderWorldY - cameraPos.y());
        float renderZ = (float) (renderWorldZ - cameraPos.z());
        this.extractRotatedQuad(renderState, rotation, renderX, renderY, renderZ, partialTickTime);
    }

    @Override
    public int getLightCoords(float partialTicks) {
        return FULL_BRIGHT;
    }

    @Override
    public void remove() {
        if (this.countedActive) {
            this.countedActive = false;
            activeCount = Math.max(0, activeCount - 1);
        }
        super.remove();
    }

    private static float randomSize(ExperimentalConfig config, RandomSource random) {
        double base = config == null ? 0.34D : Mth.clamp(config.lavaDropletSplashSize, 0.05D, 3.0D);
        // Each splash gets 90%..110% of the configured size, default 0.34, clamped to 0.05..3.
        return (float) base * (0.9F + random.nextFloat() * 0.2F);
    }

    private static float randomAlpha(ExperimentalConfig config, RandomSource random) {
        double base = config == null ? 1.0D : Mth.clamp(config.lavaDropletSplashOpacity, 0.0D, 1.0D);
        // Opacity varies randomly down to 88% of the setting and is clamped to 0..1.
        return Mth.clamp((float) base * (0.88F + random.nextFloat() * 0.12F), 0.0F, 1.0F);
    }

    private static float playbackSpeed(ExperimentalConfig config) {
        // The lower bound of 0.25 keeps the constructor's division for the lifetime away from
        // zero.
        double base = config == null ? 1.0D : Mth.clamp(config.lavaDropletSplashSpeed, 0.25D, 4.0D);
        return (float) base;
    }

    /**
     * Registered by registerFactory for the splash particle type; it keeps the whole sprite set so
     * tick can switch frames.
     */
    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new LavaDropletSplashParticle(level, x, y, z, velocityX, velocityY, velocityZ, this.sprites, random);
        }
    }
}

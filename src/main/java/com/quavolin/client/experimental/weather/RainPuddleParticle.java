/*
 * Draws a rain puddle as a flat, horizontal quad particle lying on the ground, created by a
 * provider registered with Fabric's particle registry. Each instance draws a random lifetime,
 * size, opacity and rotation from config, then joins a static list that hasNearby scans so new
 * puddles can be kept apart. Every tick it finds the ground again, checks its footprint with
 * RainPuddleSpawner and fades its size and alpha in and out. It removes itself when config turns
 * puddles off, when there is no player, when it is too far away, or when the ground check fails.
 * remove keeps the static count and list in step, once per particle.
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

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class RainPuddleParticle extends SingleQuadParticle {
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
            BlendFactor.SRC_ALPHA,
            BlendFactor.ONE_MINUS_SRC_ALPHA
    );

    private static final SingleQuadParticle.Layer PUDDLE_LAYER = new SingleQuadParticle.Layer(
            true,
            TextureAtlas.LOCATION_PARTICLES,
            RenderPipelines.register(
                    RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/rain_puddle_particle"))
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

    /**
     * Height above the supporting block's top face; groundSurfaceAt adds it, and subtracts it
     * again when finding the block.
     */
    private static final float SURFACE_OFFSET = 0.018F;
    /**
     * Floor on the sky light level, on the 0–15 scale.
     */
    private static final int MIN_SKY_LIGHT = 12;
    /**
     * Live puddles that hasNearby scans; entries leave through remove or are pruned during a scan.
     */
    private static final List<RainPuddleParticle> ACTIVE = new ArrayList<>();

    /**
     * Number of counted puddles, lowered in remove and never below 0.
     */
    private static int activeCount;

    private final float baseSize;
    private final float baseAlpha;
    /**
     * True until the first remove, so each particle lowers the count only once.
     */
    private boolean countedActive = true;

    private RainPuddleParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double xa,
            double ya,
            double za,
            SpriteSet sprites,
            RandomSource random
    ) {
        // Spawn velocities are passed as zero, so the puddle stays where it spawned.
        super(level, x, y, z, 0.0D, 0.0D, 0.0D, sprites.first());

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();

        this.hasPhysics = false;
        this.friction = 1.0F;
        this.lifetime = randomLifetime(config, random);
        this.baseSize = randomSize(config, random);
        this.baseAlpha = randomAlpha(config, random);
        // The quad starts at 92% of its base size; updateVisuals then scales it between 88% and
        // 100%.
        this.quadSize = baseSize * 0.92F;
        this.roll = random.nextFloat() * (float) (Math.PI * 2.0D);
        this.oRoll = this.roll;

        this.setSprite(sprites.get(random));
        this.setColor(1.0F, 1.0F, 1.0F);
        // Fully transparent until the first tick applies the fade-in.
        this.setAlpha(0.0F);
        activeCount++;
        ACTIVE.add(this);
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(
                (ParticleType) BloomMod.RAIN_PUDDLE_PARTICLE,
                (ParticleProviderRegistry.PendingParticleProvider) Provider::new
        );
    }

    static int activeCount() {
        return activeCount;
    }

    static void resetActiveCount() {
        activeCount = 0;
        ACTIVE.clear();
    }

    static boolean hasNearby(double x, double y, double z, double radius) {
        // The list is walked backwards, so removing by index does not skip the next entry.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            RainPuddleParticle particle = ACTIVE.get(i);
            if (particle == null || !particle.isAlive() || !particle.countedActive) {
                ACTIVE.remove(i);
                continue;
            }

            // Only puddles within 0.16 blocks in height are compared.
            if (Math.abs(particle.y - y) > 0.16D) {
                continue;
            }

            double dx = particle.x - x;
            double dz = particle.z - z;
            // Puddles count as near when their circles overlap; a radius of 0.5 against a
            // neighbour of baseSize 1.0 (spacing 0.55) gives 1.05, so one 1.0 away matches.
            double combinedRadius = radius + particle.spacingRadius();
            if (dx * dx + dz * dz <= combinedRadius * combinedRadius) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;

        // age is compared before it is incremented, so a lifetime of 100 removes the particle on
        // the tick where age was 100.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.rainPuddlesEnabled) {
            this.remove();
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            this.remove();
            return;
        }

        // The keep distance is the spawn range plus 8, and at least 8; a range of 24 keeps puddles
        // within 32 blocks.
        double renderDistance = Math.max(8.0D, config.rainPuddleSpawnRange + 8.0D);
        if (minecraft.player.distanceToSqr(this.x, this.y, this.z) > renderDistance * renderDistance) {
            this.remove();
            return;
        }

        GroundSurface surface = this.groundSurfaceAt(this.x, this.y, this.z);
        if (surface == null) {
            this.remove();
            return;
        }

        // Snapping y to the surface each tick lets a puddle follow ground that moves up or down by
        // one block.
        this.y = surface.y();
        if (!RainPuddleSpawner.canHostPuddleFootprint(this.level, this.x, this.y, this.z, this.spacingRadius())) {
            this.remove();
            return;
        }
        this.updateVisuals(config);
    }

    @Override
    public Layer getLayer() {
        return ShineParticleRenderLayers.softAlpha();
    }

    @Override
    public void extract(QuadParticleRenderState renderState, Camera camera, float partialTicks) {
        // The 90° X rotation lays the quad flat instead of facing the camera; roll then spins it
        // about the vertical axis.
        Quaternionf quaternionf = new Quaternionf().rotationX((float) (Math.PI / 2.0D));
        quaternionf.rotateZ(Mth.lerp(partialTicks, this.oRoll, this.roll));

        Vec3 cameraPos = camera.position();
        double rendWorldX = Mth.lerp(partialTicks, this.xo, this.x);
        double rendWorldY = Mth.lerp(partialTicks, this.yo, this.y);
        double rendWorldZ = Mth.lerp(partialTicks, this.zo, this.z);
        // Vertices are built relative to the camera, from positions interpolated between ticks.
        float rendX = (float) (rendWorldX - cameraPos.x());
        float rendY = (float) (rendWorldY - cameraPos.y());
        float rendZ = (float) (rendWorldZ - cameraPos.z());
        this.extractRotatedQuad(renderState, quaternionf, rendX, rendY, rendZ, partialTicks);
    }

    @Override
    public int getLightCoords(float partialTick) {
        // Light is sampled one block above the puddle's position and then raised to the sky floor.
        return withMinimumSkyLight(LightCoordsUtil.getLightCoords(this.level, BlockPos.containing(this.x, this.y + 1.0D, this.z)));
    }

    @Override
    public void remove() {
        if (this.countedActive) {
            this.countedActive = false;
            activeCount = Math.max(0, activeCount - 1);
            ACTIVE.remove(this);
        }
        super.remove();
    }

    private void updateVisuals(ExperimentalConfig config) {
        // Fade times are clamped to 0–60 s and turned into ticks. With a 2 s fade-in (40 ticks),
        // age 20 gives t = 0.5 and a smoothstep of 0.5. The weaker of fade-in and fade-out sets
        // both size and alpha.
        float fadeIn = (float) (Mth.clamp(config.rainPuddleFadeInSeconds, 0.0D, 60.0D) * 20.0D);
        float fadeOut = (float) (Mth.clamp(config.rainPuddleFadeOutSeconds, 0.0D, 60.0D) * 20.0D);
        float in = smoothstep(0.0F, fadeIn, this.age);
        float out = smoothstep(0.0F, fadeOut, this.lifetime - this.age);
        float fade = Math.min(in, out);

        this.quadSize = this.baseSize * Mth.lerp(fade, 0.88F, 1.0F);
        this.setColor(1.0F, 1.0F, 1.0F);
        this.setAlpha(this.baseAlpha * fade);
    }

    private double spacingRadius() {
        // At least 0.4; a baseSize of 0.86 gives about 0.473.
        return Math.max(0.4D, this.baseSize * 0.55D);
    }

    private GroundSurface groundSurfaceAt(double x, double y, double z) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        // A puddle on a support at y 63 sits at 64.018, and 64.018 − 0.018 + 0.02 floors to 64,
        // the space above the support.
        int topY = Mth.floor(y - SURFACE_OFFSET + 0.02F);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(blockX, topY, blockZ);

        // Tries the levels one above, at, and one below that space, from the top down. It skips
        // levels at or beyond the level's Y bounds, and returns the first whose block and the
        // block under it pass canHostPuddle. It returns null when none do.
        for (int checkTopY = topY + 1; checkTopY >= topY - 1; checkTopY--) {
            if (checkTopY <= this.level.getMinY() || checkTopY >= this.level.getMaxY()) {
                continue;
            }

            pos.set(blockX, checkTopY, blockZ);
            BlockPos support = pos.below();
            BlockState state = this.level.getBlockState(pos);
            BlockState supportState = this.level.getBlockState(support);
            if (!RainPuddleSpawner.canHostPuddle(state, supportState)) {
                continue;
            }

            return new GroundSurface(support.getY() + 1.0D + SURFACE_OFFSET);
        }
        return null;
    }

    private static int randomLifetime(ExperimentalConfig config, RandomSource random) {
        // With no config the lifetime is 70–180 s; configured limits are clamped to 2–900 s, with
        // max raised to min. It rounds up to ticks, at least 20, so 70 s gives 1400.
        double min = config == null ? 70.0D : Mth.clamp(config.rainPuddleMinLifetimeSeconds, 2.0D, 900.0D);
        double max = config == null ? 180.0D : Mth.clamp(config.rainPuddleMaxLifetimeSeconds, 2.0D, 900.0D);
        if (max < min) {
            max = min;
        }
        double seconds = min + random.nextDouble() * (max - min);
        return Math.max(20, Mth.ceil(seconds * 20.0D));
    }

    private static float randomSize(ExperimentalConfig config, RandomSource random) {
        double baseSize = config == null ? 0.86D : Mth.clamp(config.rainPuddleSize, 0.05D, 4.0D);
        // The base size is scaled by a factor from 0.74 to 1.16; the default 0.86 gives about
        // 0.64–1.0.
        return (float) baseSize * (0.74F + random.nextFloat() * 0.42F);
    }

    private static float randomAlpha(ExperimentalConfig config, RandomSource random) {
        double baseOpacity = config == null ? 0.58D : Mth.clamp(config.rainPuddleOpacity, 0.0D, 1.0D);
        // The opacity factor runs from 0.78 to 1.02, so the result is clamped back into 0–1.
        return Mth.clamp((float) baseOpacity * (0.78F + random.nextFloat() * 0.24F), 0.0F, 1.0F);
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        // A zero-length fade acts as a step, so a 0 s fade-in is fully visible from age 0, and a 0
        // s fade-out stays at 1 until removal.
        if (edge1 <= edge0) {
            return value >= edge1 ? 1.0F : 0.0F;
        }
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    static boolean isSolidPuddleSupport(BlockState state) {
        return !state.isAir()
                && !state.is(BlockTags.LEAVES)
                && state.getFluidState().isEmpty()
                && state.canOcclude();
    }

    // Raises the packed sky light to a floor so puddles don't render too dark.
    private static int withMinimumSkyLight(int light) {
        // Each half of the packed value holds its level shifted left by 4, so the floor is 12 << 4
        // = 192; a sky of 5 (80) is raised to 192, and both halves are shifted back before
        // repacking.
        int block = light & 0xFFFF;
        int sky = light >>> 16 & 0xFFFF;
        int minSky = MIN_SKY_LIGHT << 4;
        if (sky < minSky) {
            sky = minSky;
        }
        return LightCoordsUtil.pack(block >> 4, sky >> 4);
    }

    /**
     * Holds the sprite set handed over by the registry and builds each puddle from it.
     */
    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(
                SimpleParticleType type,
                ClientLevel level,
                double x,
                double y,
                double z,
                double xa,
                double ya,
                double za,
                RandomSource random
        ) {
            return new RainPuddleParticle(level, x, y, z, xa, ya, za, this.sprites, random);
        }
    }

    /**
     * Height at which the puddle sits; groundSurfaceAt returns null instead when no level fits.
     */
    private record GroundSurface(double y) {
    }
}

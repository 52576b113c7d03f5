/*
 * Glowing ash particles that drift mostly horizontally along the direction of their spawn
 * velocity, sway sideways and climb slowly, drawn additively at a constant light level. The
 * constructor reads the experimental config once to fix speed, drift, lifetime, size, opacity and
 * color for each particle, using built-in defaults when the config is null. tick reads the config
 * again every tick and removes the particle once its lifetime ends, ash is switched off, the
 * player is absent or too far away, or its next position lands in a solid block. A static counter
 * tracks live particles: the constructor raises it and remove lowers it at most once per particle.
 */
package com.quavolin.client.experimental.lavaparticles;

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
import net.minecraft.client.Minecraft;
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

public final class GlowingAshParticle extends SingleQuadParticle {
    /**
     * Additive blending: the fragment color scaled by its alpha is added to what is already drawn,
     * so overlapping ash brightens instead of hiding what lies behind.
     */
    private static final BlendFunction ASH_BLEND = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE);
    /**
     * Built and registered once when the class initializes; every particle returns this same layer
     * from getLayer.
     */
    private static final Layer ASH_LAYER = new Layer(
            true,
            TextureAtlas.LOCATION_PARTICLES,
            RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/glowing_ash_particle"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                    .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
                    .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(ASH_BLEND))
                    .build())
    );
    /**
     * Returned by getLightCoords for every frame, so the level's light at the particle's position
     * never changes its brightness.
     */
    private static final int FULL_BRIGHT = 15728880;

    /**
     * Shared across all instances; resetActiveCount sets it to zero without touching live
     * particles, and remove clamps at zero so their later removal cannot drive it negative.
     */
    private static int activeCount;

    private final float baseSize;
    private final float baseAlpha;
    /**
     * Random angle in [0, 2π) that offsets every sine and cosine in tick, so particles spawned
     * together do not sway in step; it is also the base roll.
     */
    private final float phase;
    private final double directionX;
    private final double directionZ;
    private final double sideX;
    private final double sideZ;
    private final double movementSpeed;
    private final double driftStrength;
    private final double verticalDrift;
    /**
     * Guards remove so that a second call does not decrement activeCount again.
     */
    private boolean countedActive = true;

    private GlowingAshParticle(ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, SpriteSet sprites, RandomSource random) {
        super(level, x, y, z, velocityX, velocityY, velocityZ, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        this.hasPhysics = false;
        this.friction = 1.0F;
        this.phase = random.nextFloat() * (float) (Math.PI * 2.0);
        // Only the horizontal part of the spawn velocity is used, and only for its direction; e.g.
        // velocity (3, 5, 4) gives length 5 and heading (0.6, 0.8). A near-zero horizontal
        // velocity picks a random heading instead of dividing by almost zero.
        double horizontalLength = Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
        if (horizontalLength > 0.00001D) {
            this.directionX = velocityX / horizontalLength;
            this.directionZ = velocityZ / horizontalLength;
        } else {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            this.directionX = Math.cos(angle);
            this.directionZ = Math.sin(angle);
        }
        // Turning (dx, dz) a quarter turn gives (-dz, dx), the sideways sway axis; e.g. heading
        // (0.6, 0.8) gives side (-0.8, 0.6).
        this.sideX = -this.directionZ;
        this.sideZ = this.directionX;
        // Target horizontal speed per tick: the clamped speed setting times 0.008, plus a floor of
        // 0.0015; the default 0.55 gives 0.0015 + 0.0044 = 0.0059.
        this.movementSpeed = 0.0015D + Mth.clamp(config == null ? 0.55D : config.glowingAshSpeed, 0.0D, 4.0D) * 0.008D;
        // Sway amplitude, never negative, randomized to 65%..145% of the setting; the default 0.03
        // gives about 0.0195 to 0.0435.
        this.driftStrength = Math.max(0.0D, config == null ? 0.03D : config.glowingAshDrift) * (0.65D + random.nextDouble() * 0.8D);
        // Steady vertical rate: a random signed share of up to 18% of the sway plus 0.0012, so it
        // can be negative; with the default drift it ranges from about -0.0066 to 0.009, and some
        // ash sinks.
        this.verticalDrift = ((random.nextDouble() * 2.0D - 1.0D) * this.driftStrength * 0.18D) + 0.0012D;
        this.lifetime = randomLifetime(config, random);
        this.baseSize = (float) baseSize(config) * (0.72F + random.nextFloat() * 0.55F);
        this.baseAlpha = (float) Mth.clamp(baseOpacity(config) * (0.70D + random.nextDouble() * 0.42D), 0.0D, 1.0D);
        // Starting size only; the first tick replaces it with baseSize scaled by lifecycleScale.
        this.quadSize = this.baseSize * 0.42F;
        this.roll = this.phase;
        this.oRoll = this.roll;
        applyColor(config, random);
        // Starts invisible; tick fades it in through lifecycleAlpha.
        this.setAlpha(0.0F);
        this.setSprite(sprites.first());
        activeCount++;
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(BloomMod.GLOWING_ASH_PARTICLE, Provider::new);
    }

    static int activeCount() {
        return activeCount;
    }

    static void resetActiveCount() {
        activeCount = 0;
    }

    @Override
    public void tick() {
        // Previous position and roll are saved before anything changes, so rendering can
        // interpolate between ticks.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;
        // The post-increment compares the old age, so with lifetime 60 the particle is removed on
        // the tick where age reads 60.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        // Re-read every tick so that switching ash off clears existing particles within one tick.
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.glowingAshEnabled) {
            this.remove();
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            this.remove();
            return;
        }
        // Cull radius is the spawn range plus 12 blocks, never below 6; e.g. a range of 20 removes
        // ash farther than 32 blocks from the player. Comparing squared distances avoids a square
        // root.
        double culledDistance = Math.max(6.0D, config.glowingAshSpawnRange + 12.0D);
        if (client.player.distanceToSqr(this.x, this.y, this.z) > culledDistance * culledDistance) {
            this.remove();
            return;
        }

        double phaseTime = this.age + this.phase * 11.0D;
        double lateralDrift = Math.sin(phaseTime * 0.056D + this.phase) * this.driftStrength;
        double climbDrift = this.verticalDrift + Math.cos(phaseTime * 0.043D + this.phase) * this.driftStrength * 0.12D;
        // Each tick the velocity closes 8% of the gap to the heading speed (6% vertically), easing
        // changes smoothly; the sine term added along the side axis makes the path weave left and
        // right of the heading.
        this.xd += (this.directionX * this.movementSpeed - this.xd) * 0.08D + this.sideX * lateralDrift;
        this.zd += (this.directionZ * this.movementSpeed - this.zd) * 0.08D + this.sideZ * lateralDrift;
        this.yd += (climbDrift - this.yd) * 0.06D;

        double nextX = this.x + this.xd;
        double nextY = this.y + this.yd;
        double nextZ = this.z + this.zd;
        // The move is tested before it is applied, so ash vanishes at a solid block instead of
        // entering it.
        if (blocked(nextX, nextY, nextZ)) {
            this.remove();
            return;
        }
        this.setPos(nextX, nextY, nextZ);
        this.roll = this.phase + (float) Math.sin(phaseTime * 0.035D + this.phase) * 0.16F;
        // The divisor is at least 1; progress runs from near 0 up to 1 over the lifetime.
        float progress = this.age / (float) Math.max(1, this.lifetime);
        this.quadSize = this.baseSize * lifecycleScale(progress);
        this.setAlpha(this.baseAlpha * lifecycleAlpha(progress));
    }

    @Override
    public Layer getLayer() {
        return ASH_LAYER;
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

    private boolean blocked(double x, double y, double z) {
        // A target block that is air or replaceable counts as open; any other block state stops
        // the particle.
        BlockPos pos = BlockPos.containing(x, y, z);
        return !this.level.getBlockState(pos).isAir() && !this.level.getBlockState(pos).canBeReplaced();
    }

    private void applyColor(ExperimentalConfig config, RandomSource random) {
        // Brightness scales all channels by a random 80%..114% of the setting, and warmth raises
        // red and green while lowering blue. With defaults and a factor of exactly 1, tint is 0.82
        // and the color is about (0.69, 0.37, 0.15).
        double brightness = config == null ? 0.82D : Mth.clamp(config.glowingAshBrightness, 0.0D, 2.0D);
        double warmth = config == null ? 0.40D : Mth.clamp(config.glowingAshWarmth, -1.0D, 1.0D);
        double tint = brightness * (0.80D + random.nextDouble() * 0.34D);
        float red = (float) Mth.clamp((0.78D + warmth * 0.16D) * tint, 0.0D, 1.0D);
        float green = (float) Mth.clamp((0.42D + warmth * 0.08D) * tint, 0.0D, 1.0D);
        float blue = (float) Mth.clamp((0.20D - warmth * 0.04D) * tint, 0.0D, 1.0D);
        this.setColor(red, green, blue);
    }

    private static int randomLifetime(ExperimentalConfig config, RandomSource random) {
        double min = config == null ? 3.0D : Mth.clamp(config.glowingAshMinLifetimeSeconds, 0.5D, 30.0D);
        double max = config == null ? 7.0D : Mth.clamp(config.glowingAshMaxLifetimeSeconds, 0.5D, 30.0D);
        // An inverted range collapses to the minimum; e.g. min 5 s and max 2 s give exactly 100
        // ticks.
        if (max < min) {
            max = min;
        }
        // Seconds become ticks at 20 per second; the defaults of 3 and 7 seconds give a uniform
        // pick from 60 to 140 inclusive, the +1 making up for nextInt's exclusive bound.
        int minTicks = Math.max(1, (int) Math.round(min * 20.0D));
        int maxTicks = Math.max(minTicks, (int) Math.round(max * 20.0D));
        return minTicks + (maxTicks > minTicks ? random.nextInt(maxTicks - minTicks + 1) : 0);
    }

    private static double baseSize(ExperimentalConfig config) {
        return config == null ? 0.055D : Mth.clamp(config.glowingAshSize, 0.005D, 0.30D);
    }

    private static double baseOpacity(ExperimentalConfig config) {
        return config == null ? 0.62D : Mth.clamp(config.glowingAshOpacity, 0.0D, 2.0D);
    }

    /**
     * Size grows over the first 22% of life and shrinks over the last 28%; the 0.001 floor keeps
     * the quad from collapsing to zero.
     */
    private static float lifecycleScale(float progress) {
        float spawn = smoothstep(0.0F, 0.22F, progress);
        float despawn = 1.0F - smoothstep(0.72F, 1.0F, progress);
        return Math.max(0.001F, spawn * despawn);
    }

    /**
     * Opacity fades in slightly sooner, over the first 18%, and out over the same last 28%; unlike
     * the scale it reaches zero.
     */
    private static float lifecycleAlpha(float progress) {
        float spawn = smoothstep(0.0F, 0.18F, progress);
        float despawn = 1.0F - smoothstep(0.72F, 1.0F, progress);
        return spawn * despawn;
    }

    /**
     * Eases as 3x² - 2x³ of the value's position between the edges; e.g. progress 0.11 between 0
     * and 0.22 gives x = 0.5 and a result of 0.5. Equal or reversed edges become a hard step at
     * edge1.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        if (edge1 <= edge0) {
            return value >= edge1 ? 1.0F : 0.0F;
        }
        float x = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Registered for the ash particle type; each particle is created with the first sprite of the
     * set.
     */
    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double velocityX, double velocityY, double velocityZ, RandomSource random) {
            return new GlowingAshParticle(level, x, y, z, velocityX, velocityY, velocityZ, this.sprites, random);
        }
    }
}

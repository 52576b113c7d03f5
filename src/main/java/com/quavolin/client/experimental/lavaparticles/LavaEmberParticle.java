/*
 * Simulates a glowing lava ember that drifts upward and then fades, drawn additively at full
 * brightness. Provider builds each ember, and the constructor rolls its per-particle randomness
 * from the experimental config, falling back to fixed defaults when the config is null. Each tick
 * rebuilds the velocity from a steady base drift, a sine/cosine swirl, jitter and a rise speed.
 * Size and alpha follow smoothstep envelopes over the ember's life. The static activeCount is
 * shared by all embers: it rises once per constructor call and falls once per particle in remove,
 * and resetActiveCount zeroes it.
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

public final class LavaEmberParticle extends SingleQuadParticle {
    /**
     * Source-alpha times ONE adds each ember's colour onto what is already drawn, scaled by its
     * alpha, so overlapping embers brighten rather than cover each other.
     */
    private static final BlendFunction EMBER_BLEND = new BlendFunction(
            BlendFactor.SRC_ALPHA,
            BlendFactor.ONE
    );

    /**
     * Registered once when the class loads and returned by getLayer for every ember. Culling is
     * off, so the quad draws whichever way it faces.
     */
    private static final SingleQuadParticle.Layer EMBER_LAYER = new SingleQuadParticle.Layer(
            true,
            TextureAtlas.LOCATION_PARTICLES,
            RenderPipelines.register(
                    RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/lava_ember_particle"))
                            .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                            .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
                            .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
                            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                            .withPrimitiveTopology(PrimitiveTopology.QUADS)
                            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                            .withCull(false)
                            .withColorTargetState(new ColorTargetState(EMBER_BLEND))
                            .build()
            )
    );
    private static final int FULL_BRIGHT = 15728880;

    /**
     * Only the constructor and remove change this counter, so it tracks live embers unless
     * resetActiveCount clears it while embers still exist.
     */
    private static int activeCount;

    private final RandomSource emberRandom;
    private final float baseSize;
    private final float baseAlpha;
    private final float phase;
    private final double riseSpeed;
    private final double driftStrength;
    private final double baseXd;
    private final double baseZd;
    /**
     * Makes remove decrement activeCount at most once per ember, even when remove is called again.
     */
    private boolean countedActive = true;

    private LavaEmberParticle(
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
        super(level, x, y, z, xd, yd, zd, sprites.first());
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        this.emberRandom = random;
        this.hasPhysics = false;
        this.friction = 1.0F;
        // A random angle in [0, 2π) that offsets the roll, swirl and time, so embers spawned
        // together do not move in step.
        this.phase = random.nextFloat() * (float) (Math.PI * 2.0);
        this.lifetime = randomLifetime(config, random);
        // With the default size 0.050 this gives 0.035 to 0.0675.
        this.baseSize = (float) baseSize(config) * (0.7F + random.nextFloat() * 0.65F);
        this.baseAlpha = (float) Mth.clamp(baseOpacity(config) * (0.78D + random.nextDouble() * 0.36D), 0.0D, 1.0D);
        // With the default 0.042 the rise is about 0.030 to 0.055 blocks per tick, and a negative
        // configured value becomes 0.
        this.riseSpeed = Math.max(0.0D, config == null ? 0.042D : config.lavaEmberRiseSpeed)
                * (0.72D + random.nextDouble() * 0.58D);
        this.driftStrength = Math.max(0.0D, config == null ? 0.020D : config.lavaEmberDrift)
                * (0.55D + random.nextDouble() * 0.70D);
        // A fixed random heading that adds 30% of the drift strength to the spawn velocity, giving
        // each ember a steady sideways lean.
        double angle = random.nextDouble() * Math.PI * 2.0D;
        this.baseXd = xd + Math.cos(angle) * this.driftStrength * 0.30D;
        this.baseZd = zd + Math.sin(angle) * this.driftStrength * 0.30D;
        // Only a placeholder: the first tick overwrites it with the lifecycle scale.
        this.quadSize = this.baseSize * 0.35F;
        this.roll = this.phase;
        this.oRoll = this.roll;
        this.applyColor(random);
        // Starts invisible, and tick then fades it in through lifecycleAlpha.
        this.setAlpha(0.0F);
        this.setSprite(sprites.first());

        activeCount++;
    }

    public static void registerFactory() {
        ParticleProviderRegistry.getInstance().register(
                BloomMod.LAVA_EMBER_PARTICLE,
                Provider::new
        );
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
        this.oRoll = this.roll;
        // The post-increment compares the age before it rises, so with a lifetime of 24 the ember
        // runs ticks at ages 0 to 23 and is removed on the next call.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        // Read again every tick, so turning embers off in the config removes ones already alive.
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.lavaEmbersEnabled) {
            this.remove();
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            this.remove();
            return;
        }
        // The limit is the spawn range plus 12 blocks, with a floor of 6. A range of 20 gives 32
        // blocks, compared as squared distance to avoid a square root.
        double maxDistance = Math.max(6.0D, config.lavaEmberSpawnRange + 12.0D);
        if (client.player.distanceToSqr(this.x, this.y, this.z) > maxDistance * maxDistance) {
            this.remove();
            return;
        }

        float ageProgress = (float) this.age / Math.max(1, this.lifetime);
        double time = this.age + this.phase * 9.0D;
        double swirlX = Math.sin(time * 0.18D + this.phase) * this.driftStrength;
        double swirlZ = Math.cos(time * 0.16D + this.phase * 0.7F) * this.driftStrength;
        // Small random jitter, applied in opposite directions on X and Z
        double noise = (this.emberRandom.nextDouble() - 0.5D) * this.driftStrength * 0.10D;
        this.xd = this.baseXd + swirlX + noise;
        // The rise eases from 82% of riseSpeed to the full value over the first 35% of life.
        this.yd = this.riseSpeed * (0.82D + 0.18D * smoothstep(0.0F, 0.35F, ageProgress));
        this.zd = this.baseZd + swirlZ - noise;
        // The next position is tested before moving, because hasPhysics is false and nothing else
        // stops an ember. An ember heading into a solid, non-replaceable block is removed instead
        // of passing through it.
        if (this.blocked(this.x + this.xd, this.y + this.yd, this.z + this.zd)) {
            this.remove();
            return;
        }

        this.setPos(this.x + this.xd, this.y + this.yd, this.z + this.zd);
        // Wobbles the roll by up to ±0.18 radians around the ember's phase.
        this.roll = this.phase + (float) Math.sin(time * 0.08D) * 0.18F;
        this.quadSize = this.baseSize * lifecycleScale(ageProgress);
        this.setAlpha(this.baseAlpha * lifecycleAlpha(ageProgress));
    }

    @Override
    public SingleQuadParticle.Layer getLayer() {
        return EMBER_LAYER;
    }

    @Override
    public int getLightCoords(float partialTicks) {
        return FULL_BRIGHT;
    }

    @Override
    public void remove() {
        if (this.countedActive) {
            this.countedActive = false;
            // Math.max keeps the counter at zero or above when resetActiveCount zeroed it before
            // these embers were removed.
            activeCount = Math.max(0, activeCount - 1);
        }
        super.remove();
    }

    private boolean blocked(double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        // Air and replaceable blocks such as plants let the ember pass.
        return !this.level.getBlockState(pos).isAir() && !this.level.getBlockState(pos).canBeReplaced();
    }

    private void applyColor(RandomSource random) {
        // Red and green share one dimming factor, so the hue stays orange while the brightness
        // varies. Blue, 0.07 to 0.12, is not dimmed.
        float dimming = 0.82F + random.nextFloat() * 0.18F;
        float red = Mth.clamp(1.0F * dimming, 0.0F, 1.0F);
        float green = Mth.clamp((0.34F + random.nextFloat() * 0.22F) * dimming, 0.0F, 1.0F);
        float blue = Mth.clamp(0.07F + random.nextFloat() * 0.05F, 0.0F, 1.0F);
        this.setColor(red, green, blue);
    }

    /**
     * Seconds are clamped to [0.25, 12], a max below the min is raised to it, and the result is
     * converted at 20 ticks per second. The defaults give 24 + nextInt(49), which is 24 to 72
     * ticks inclusive.
     */
    private static int randomLifetime(ExperimentalConfig config, RandomSource random) {
        double minConfigured = config == null ? 1.2D : Mth.clamp(config.lavaEmberMinLifetimeSeconds, 0.25D, 12.0D);
        double maxConfigured = config == null ? 3.6D : Mth.clamp(config.lavaEmberMaxLifetimeSeconds, 0.25D, 12.0D);
        if (maxConfigured < minConfigured) {
            maxConfigured = minConfigured;
        }
        int min = Math.max(1, (int) Math.round(minConfigured * 20.0D));
        int max = Math.max(min, (int) Math.round(maxConfigured * 20.0D));
        return min + (max > min ? random.nextInt(max - min + 1) : 0);
    }

    private static double baseSize(ExperimentalConfig config) {
        return config == null ? 0.050D : Mth.clamp(config.lavaEmberSize, 0.005D, 0.35D);
    }

    private static double baseOpacity(ExperimentalConfig config) {
        return config == null ? 1.0D : Mth.clamp(config.lavaEmberOpacity, 0.0D, 2.0D);
    }

    private static float lifecycleScale(float progress) {
        float fadeIn = smoothstep(0.0F, 0.14F, progress);
        float fadeOut = 1.0F - smoothstep(0.68F, 1.0F, progress);
        // The 0.001 floor keeps the quad from collapsing to zero size at birth and death.
        return Math.max(0.001F, fadeIn * fadeOut);
    }

    private static float lifecycleAlpha(float progress) {
        // Alpha reaches full by 10% of life and fades over the last 30%. At progress 0.05, t = 0.5
        // gives 0.5.
        return smoothstep(0.0F, 0.10F, progress) * (1.0F - smoothstep(0.70F, 1.0F, progress));
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        // When the edges coincide or are reversed, this becomes a hard step at edge1 and avoids
        // dividing by zero or a negative width.
        if (edge1 <= edge0) {
            return value >= edge1 ? 1.0F : 0.0F;
        }
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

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
            return new LavaEmberParticle(level, x, y, z, xd, yd, zd, this.sprites, random);
        }
    }
}

/*
 * Client particle used for lantern motes and torch sparks in warm, soul and copper palettes.
 * `registerFactories` binds six particle types to `Provider` records. A provider returns null
 * instead of a particle when the feature is disabled or the static active count has reached the
 * configured cap. The constructor reads the config once to set physics, drag, lifetime, size,
 * opacity and a randomised HSV colour, then raises the count. Each `tick` re-reads the config and
 * drifts the particle with turbulence, pulses it, and scales it and fades it along smoothstep
 * curves over its life. `remove` lowers the shared count at most once per particle.
 */
package com.quavolin.client.experimental.lanterntorch;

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

import java.util.function.ToDoubleFunction;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class LanternTorchParticle extends SingleQuadParticle {
    /**
     * Chooses which drag and turbulence settings apply.
     */
    public enum Kind {
        LANTERN,
        TORCH
    }

    /**
     * Chooses the default hue, saturation and brightness.
     */
    public enum Palette {
        WARM,
        SOUL,
        COPPER
    }

    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
        BlendFactor.SRC_ALPHA,
        BlendFactor.ONE_MINUS_SRC_ALPHA
    );

    /**
     * Packed light coordinates with block and sky light both at full level 15 (0xF0 in each 16-bit
     * half).
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final Layer GLOW_LAYER = new Layer(
        true,
        TextureAtlas.LOCATION_PARTICLES,
        RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/lantern_torch_particle"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
            .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("shine", "core/shine_particle_soft_alpha"))
            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
            .build())
    );

    /**
     * Live particles of every kind and palette together; the providers compare it to the cap.
     */
    private static int activeCount;

    private final Kind kind;
    private final RandomSource moteRandom;
    private final float baseSize;
    private final float baseAlpha;
    private final float phase;
    /**
     * Guards `remove` so a particle removed twice lowers `activeCount` only once.
     */
    private boolean countedActive = true;

    private LanternTorchParticle(
        ClientLevel level,
        double x,
        double y,
        double z,
        double xSpeed,
        double ySpeed,
        double zSpeed,
        SpriteSet sprites,
        Kind kind,
        Palette palette,
        RandomSource random
    ) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites.first());
        // The speeds are written again after `super`, so the provider's velocity is used
        // unchanged.
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        this.kind = kind;
        this.moteRandom = random;
        this.hasPhysics = config != null && config.lanternTorchParticlesCollide;
        // Drag is a per-tick speed multiplier; clamping to 0.75..1 stops it from reversing the
        // particle or speeding it up.
        this.friction = (float) Mth.clamp(kind == Kind.LANTERN
            ? value(config, c -> c.lanternParticleDrag, 0.955D)
            : value(config, c -> c.torchParticleDrag, 0.940D), 0.75D, 1.00D);
        this.lifetime = randomLifetime(config, random);
        double minSize = value(config, c -> c.lanternTorchParticleMinSize, 0.025D);
        double maxSize = Math.max(minSize, value(config, c -> c.lanternTorchParticleMaxSize, 0.070D));
        this.baseSize = (float) Mth.lerp(random.nextDouble(), minSize, maxSize);
        // Configured opacity times a random 0.82..1.0 factor, clamped to 0..1.
        this.baseAlpha = (float) Mth.clamp(
            value(config, c -> c.lanternTorchParticleOpacity, 0.95D) * (0.82D + random.nextDouble() * 0.18D),
            0.0D,
            1.0D
        );
        this.phase = random.nextFloat() * (float) (Math.PI * 2.0D);
        // The particle starts at a fifth of its size with zero alpha; the first `tick` sets the
        // real values.
        this.quadSize = this.baseSize * 0.20F;
        this.roll = this.phase;
        this.oRoll = this.roll;
        applyColor(config, palette, random);
        setAlpha(0.0F);
        this.setSprite(sprites.first());
        activeCount++;
    }

    /**
     * Must run before any of these particle types is spawned on the client, or they have no
     * provider.
     */
    public static void registerFactories() {
        register(BloomMod.LANTERN_MOTE_PARTICLE, Kind.LANTERN, Palette.WARM);
        register(BloomMod.SOUL_LANTERN_MOTE_PARTICLE, Kind.LANTERN, Palette.SOUL);
        register(BloomMod.COPPER_LANTERN_MOTE_PARTICLE, Kind.LANTERN, Palette.COPPER);
        register(BloomMod.TORCH_SPARK_PARTICLE, Kind.TORCH, Palette.WARM);
        register(BloomMod.SOUL_TORCH_SPARK_PARTICLE, Kind.TORCH, Palette.SOUL);
        register(BloomMod.COPPER_TORCH_SPARK_PARTICLE, Kind.TORCH, Palette.COPPER);
    }

    private static void register(SimpleParticleType type, Kind kind, Palette palette) {
        ParticleProviderRegistry.getInstance().register(type, sprites -> new Provider(sprites, kind, palette));
    }

    public static int activeCount() {
        return activeCount;
    }

    public static void resetActiveCount() {
        activeCount = 0;
    }

    @Override
    public void tick() {
        // Previous position and roll are saved before moving, for frame interpolation.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Post-increment: a particle with lifetime 9 gets ticks at age 0..8 and is removed when
        // age reaches 9. Disabling the feature removes live particles on their next tick.
        if (this.age++ >= this.lifetime || config == null || !config.enabled || !config.lanternTorchParticlesEnabled) {
            this.remove();
            return;
        }

        // Clamped to 0..0.08. At 0.08 the sway adds up to 0.0036 per tick and the jitter up to
        // ±0.0012, on x and z only.
        double turbulence = Mth.clamp(kind == Kind.LANTERN
            ? config.lanternParticleTurbulence
            : config.torchParticleTurbulence, 0.0D, 0.08D);
        double time = this.age + phase * 5.0D;
        this.xd += Math.sin(time * 0.21D + phase) * turbulence * 0.045D
            + (moteRandom.nextDouble() - 0.5D) * turbulence * 0.030D;
        this.zd += Math.cos(time * 0.18D + phase * 0.73D) * turbulence * 0.045D
            + (moteRandom.nextDouble() - 0.5D) * turbulence * 0.030D;
        this.move(this.xd, this.yd, this.zd);
        this.xd *= this.friction;
        this.yd *= this.friction;
        this.zd *= this.friction;

        // Example: lifetime 40 at age 34 gives progress 0.85.
        float progress = (float) this.age / Math.max(1, this.lifetime);
        // Brightness breathing: the size factor swings between 0.8 and 1.0.
        float pulse = 0.90F + 0.10F * Mth.sin((float) time * 0.32F);
        this.quadSize = Math.max(0.001F, this.baseSize * lifecycleScale(progress) * pulse);
        this.setAlpha(this.baseAlpha * lifecycleAlpha(progress));
        this.roll = this.phase + Mth.sin((float) time * 0.13F) * 0.22F;
    }

    @Override
    public Layer getLayer() {
        return ShineParticleRenderLayers.softAlpha();
    }

    @Override
    public int getLightCoords(float partialTick) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        return config != null && config.lanternTorchParticlesEmissive ? FULL_BRIGHT : super.getLightCoords(partialTick);
    }

    /**
     * The count never drops below zero, so a `resetActiveCount` while particles are alive cannot
     * make it negative.
     */
    @Override
    public void remove() {
        if (countedActive) {
            countedActive = false;
            activeCount = Math.max(0, activeCount - 1);
        }
        super.remove();
    }

    private void applyColor(ExperimentalConfig config, Palette palette, RandomSource random) {
        double hue = switch (palette) {
            case WARM -> value(config, c -> c.lanternTorchWarmHue, 38.0D);
            case SOUL -> value(config, c -> c.lanternTorchSoulHue, 184.0D);
            case COPPER -> value(config, c -> c.lanternTorchCopperHue, 128.0D);
        };
        double saturation = switch (palette) {
            case WARM -> value(config, c -> c.lanternTorchWarmSaturation, 0.96D);
            case SOUL -> value(config, c -> c.lanternTorchSoulSaturation, 0.92D);
            case COPPER -> value(config, c -> c.lanternTorchCopperSaturation, 0.62D);
        };
        double brightness = switch (palette) {
            case WARM -> value(config, c -> c.lanternTorchWarmBrightness, 1.00D);
            case SOUL -> value(config, c -> c.lanternTorchSoulBrightness, 1.00D);
            case COPPER -> value(config, c -> c.lanternTorchCopperBrightness, 0.92D);
        };
        double hueVariation = value(config, c -> c.lanternTorchHueVariation, 10.0D);
        double brightnessVariation = value(config, c -> c.lanternTorchBrightnessVariation, 0.18D);
        // Hue is in degrees, jittered by ± the variation and converted to a turn fraction. Warm
        // defaults give 28..48 degrees. Brightness can go above 1 here, and `hsvToRgb` clamps it.
        hue = (hue + (random.nextDouble() * 2.0D - 1.0D) * hueVariation) / 360.0D;
        brightness *= 1.0D + (random.nextDouble() * 2.0D - 1.0D) * brightnessVariation;

        float[] rgb = hsvToRgb(hue, saturation, brightness);
        this.setColor(rgb[0], rgb[1], rgb[2]);
    }

    private static float[] hsvToRgb(double hue, double saturation, double value) {
        // Wrapping maps out-of-range hues back into 0..1, so -0.02 becomes 0.98.
        double wrappedHue = hue - Math.floor(hue);
        double safeSaturation = Mth.clamp(saturation, 0.0D, 1.0D);
        double safeValue = Mth.clamp(value, 0.0D, 1.0D);
        double sector = wrappedHue * 6.0D;
        int index = (int) Math.floor(sector);
        double fraction = sector - index;
        double p = safeValue * (1.0D - safeSaturation);
        double q = safeValue * (1.0D - safeSaturation * fraction);
        double t = safeValue * (1.0D - safeSaturation * (1.0D - fraction));
        // Sextant HSV conversion. Example: hue 38/360 ≈ 0.106 gives sector 0.633 and index 0, so
        // red = value, green = t, blue = p. The modulo folds a sector of 6 back to 0.
        return switch (index % 6) {
            case 0 -> new float[] { (float) safeValue, (float) t, (float) p };
            case 1 -> new float[] { (float) q, (float) safeValue, (float) p };
            case 2 -> new float[] { (float) p, (float) safeValue, (float) t };
            case 3 -> new float[] { (float) p, (float) q, (float) safeValue };
            case 4 -> new float[] { (float) t, (float) p, (float) safeValue };
            default -> new float[] { (float) safeValue, (float) p, (float) q };
        };
    }

    private static int randomLifetime(ExperimentalConfig config, RandomSource random) {
        double minSeconds = value(config, c -> c.lanternTorchParticleMinLifetimeSeconds, 0.45D);
        double maxSeconds = Math.max(minSeconds, value(config, c -> c.lanternTorchParticleMaxLifetimeSeconds, 2.20D));
        // Seconds become 20 ticks each, with at least 2 ticks. Defaults give 9 and 44 ticks, and
        // `nextInt(36)` makes the range 9..44 inclusive.
        int minTicks = Math.max(2, (int) Math.round(minSeconds * 20.0D));
        int maxTicks = Math.max(minTicks, (int) Math.round(maxSeconds * 20.0D));
        return minTicks + (maxTicks > minTicks ? random.nextInt(maxTicks - minTicks + 1) : 0);
    }

    private static float lifecycleScale(float progress) {
        // Size grows from 0 to full over the first 13% of life, then shrinks to half over the last
        // 32%. Example: at progress 0.84 the inner smoothstep is 0.5, so the scale is 0.75.
        return smoothstep(0.0F, 0.13F, progress) * (1.0F - 0.50F * smoothstep(0.68F, 1.0F, progress));
    }

    private static float lifecycleAlpha(float progress) {
        // Alpha fades in over the first 10% of life and out to 0 over the last 32%.
        return smoothstep(0.0F, 0.10F, progress) * (1.0F - smoothstep(0.68F, 1.0F, progress));
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        // The denominator has a floor so equal edges do not divide by zero.
        float t = Mth.clamp((value - edge0) / Math.max(0.0001F, edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static double value(ExperimentalConfig config, ToDoubleFunction<ExperimentalConfig> getter, double fallback) {
        // Fallback defaults apply only when no config object exists.
        return config == null ? fallback : getter.applyAsDouble(config);
    }

    private record Provider(SpriteSet sprites, Kind kind, Palette palette)
        implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(
            SimpleParticleType type,
            ClientLevel level,
            double x,
            double y,
            double z,
            double xSpeed,
            double ySpeed,
            double zSpeed,
            RandomSource random
        ) {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            // The cap is compared without clamping, so a cap of 0 or less blocks all spawns.
            if (config == null || !config.enabled || !config.lanternTorchParticlesEnabled
                || activeCount >= config.lanternTorchParticleCap) {
                return null;
            }
            return new LanternTorchParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites, kind, palette, random);
        }
    }
}

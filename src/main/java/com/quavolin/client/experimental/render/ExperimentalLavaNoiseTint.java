/*
 * Recolours lava from two sources: per-biome lava colours from the experimental config, and a
 * single-octave simplex noise that varies over x and z. The biome colours are blended over a
 * weighted grid of nearby positions. When any nearby biome sets a lava colour, that blend takes
 * over and the noise only changes its brightness. Otherwise the noise picks a colour between two
 * configured ends and mixes it into the original colour by the configured strength. Blends are
 * cached per thread by position, and the cache is cleared whenever the config or level instance
 * changes; public results are 24-bit RGB unless an ARGB variant restores the caller's alpha.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.synth.PerlinSimplexNoise;
import net.minecraft.world.level.material.FluidState;

public final class ExperimentalLavaNoiseTint {
    private static final List<Integer> OCTAVES = List.of(0);
    private static final double NOISE_RANGE = 1.0;

    /**
     * Normal lava colour, used for positions without a custom biome colour and as the fallback
     * result.
     */
    private static final int BASE_LAVA_COLOR = 0xFF6600;
    /**
     * The grid reaches 8 blocks each way in steps of 2, so each calculation takes 9 × 9 = 81
     * samples.
     */
    private static final int BIOME_BLEND_RADIUS = 8;
    private static final int BIOME_BLEND_STEP = 2;
    /**
     * Upper limit of cached blends per thread; past it the least recently used entry is evicted.
     */
    private static final int MAX_BLEND_CACHE_ENTRIES = 4096;

    /**
     * Seeded from a fixed string's hash, so the noise pattern is the same on every run and every
     * thread.
     */
    private static final PerlinSimplexNoise LAVA_NOISE = new PerlinSimplexNoise(
            new XoroshiroRandomSource("SHINE_LAVA_NOISE".hashCode()),
            OCTAVES
    );

    private static final ThreadLocal<BlendCache> BLEND_CACHE = ThreadLocal.withInitial(BlendCache::new);

    private ExperimentalLavaNoiseTint() {
    }

    public static int apply(BlockAndTintGetter level, BlockPos pos, FluidState fluidState, int originalColor) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Non-lava fluids and a missing or disabled config return the original colour with its
        // alpha stripped.
        if (config == null || !config.enabled || pos == null || fluidState == null || !fluidState.is(FluidTags.LAVA)) {
            return originalColor & 0xFFFFFF;
        }

        LavaBlend biomeBlend = biomeLavaBlend(config, level, pos.getX(), pos.getY(), pos.getZ());
        // A biome blend replaces the original colour outright instead of being mixed with it.
        if (biomeBlend.active()) {
            return applyBiomeLavaNoise(config, pos.getX(), pos.getZ(), biomeBlend.color());
        }

        if (!config.lavaNoiseEnabled || config.lavaNoiseStrength <= 0.0) {
            return originalColor & 0xFFFFFF;
        }

        double noise = sample(pos, config.lavaNoiseScale);
        int gradientColor = blend(config.lavaNoiseColorA, config.lavaNoiseColorB, noise);
        // For example, noise 0.5 between 0x000000 and 0xFFFFFF gives 0x808080, and a strength of
        // 0.25 then mixes a quarter of that into the original.
        return blend(originalColor, gradientColor, config.lavaNoiseStrength);
    }

    public static int applyArgb(BlockAndTintGetter level, BlockPos pos, FluidState fluidState, int originalColor) {
        // Puts back the caller's alpha byte, since apply returns only RGB.
        int alpha = originalColor & 0xFF000000;
        int rgb = apply(level, pos, fluidState, originalColor);
        return alpha | rgb;
    }

    /**
     * Tints every entry in place toward one target computed for pos and keeps each entry's own
     * alpha; entries stay unchanged in the cases where apply would return the original colour.
     */
    public static void applyArgb(BlockAndTintGetter level, BlockPos pos, FluidState fluidState, int[] colors) {
        if (colors == null || colors.length == 0) {
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || pos == null || fluidState == null || !fluidState.is(FluidTags.LAVA)) {
            return;
        }

        int targetColor;
        double strength;
        LavaBlend biomeBlend = biomeLavaBlend(config, level, pos.getX(), pos.getY(), pos.getZ());
        if (biomeBlend.active()) {
            targetColor = applyBiomeLavaNoise(config, pos.getX(), pos.getZ(), biomeBlend.color());
            // A strength of 1 makes every entry exactly the biome colour, which matches the
            // single-colour apply.
            strength = 1.0;
        } else {
            // The negated comparison also stops when the strength is NaN.
            if (!config.lavaNoiseEnabled || !(config.lavaNoiseStrength > 0.0)) {
                return;
            }
            double noise = sample(pos, config.lavaNoiseScale);
            targetColor = blend(config.lavaNoiseColorA, config.lavaNoiseColorB, noise);
            strength = config.lavaNoiseStrength;
        }

        for (int i = 0; i < colors.length; i++) {
            int alpha = colors[i] & 0xFF000000;
            colors[i] = alpha | blend(colors[i], targetColor, strength);
        }
    }

    public static boolean hasBiomeLavaColor(BlockAndTintGetter level, BlockPos pos, FluidState fluidState) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || pos == null || fluidState == null || !fluidState.is(FluidTags.LAVA)) {
            return false;
        }
        // Checks pos and its +x, +z and diagonal neighbours, so a block counts as tinted when any
        // of those four is near a custom biome colour; the check stops at the first hit.
        return biomeLavaBlend(config, level, pos.getX(), pos.getY(), pos.getZ()).active()
                || biomeLavaBlend(config, level, pos.getX() + 1, pos.getY(), pos.getZ()).active()
                || biomeLavaBlend(config, level, pos.getX(), pos.getY(), pos.getZ() + 1).active()
                || biomeLavaBlend(config, level, pos.getX() + 1, pos.getY(), pos.getZ() + 1).active();
    }

    public static boolean hasBiomeLavaColorAt(BlockAndTintGetter level, BlockPos pos) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Needs no fluid state, so non-fluid blocks such as fire and magma can use it.
        if (config == null || !config.enabled || !config.biomeColorsEnabled || level == null || pos == null) {
            return false;
        }
        return biomeLavaBlend(config, level, pos.getX(), pos.getY(), pos.getZ()).active()
                || biomeLavaBlend(config, level, pos.getX() + 1, pos.getY(), pos.getZ()).active()
                || biomeLavaBlend(config, level, pos.getX(), pos.getY(), pos.getZ() + 1).active()
                || biomeLavaBlend(config, level, pos.getX() + 1, pos.getY(), pos.getZ() + 1).active();
    }

    public static int biomeLavaColorAt(BlockAndTintGetter level, BlockPos pos, double worldX, double worldZ) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.biomeColorsEnabled || level == null || pos == null) {
            // With biome colours off, returns the base colour with no noise applied.
            return BASE_LAVA_COLOR;
        }

        LavaBlend blend = biomeLavaBlend(config, level, Mth.floor(worldX), pos.getY(), Mth.floor(worldZ));
        // With no custom biome nearby, the noise still changes the normal lava colour.
        int baseColor = blend.active() ? blend.color() : BASE_LAVA_COLOR;
        return applyBiomeLavaNoise(config, Mth.floor(worldX), Mth.floor(worldZ), baseColor);
    }

    /**
     * Keeps the biome colour's hue and saturation and scales only its brightness, so the noise
     * gradient cannot shift a custom lava toward its own hues.
     */
    private static int applyBiomeLavaNoise(ExperimentalConfig config, int x, int z, int biomeColor) {
        if (!config.lavaNoiseEnabled || config.lavaNoiseStrength <= 0.0) {
            return biomeColor & 0xFFFFFF;
        }

        double noise = sample(x, z, config.lavaNoiseScale);
        int noiseColor = blend(config.lavaNoiseColorA, config.lavaNoiseColorB, noise);
        float[] biomeHsb = hsb(biomeColor);
        float strength = (float) Mth.clamp(config.lavaNoiseStrength, 0.0, 1.0);
        float brightnessFactor = normalLavaBrightnessFactor(noiseColor);
        // The brightness multiplier runs from 1 at strength 0 to the noise factor at strength 1;
        // strength 0.5 with a factor of 0.6 multiplies brightness by 0.8.
        float brightness = Mth.clamp(
                biomeHsb[2] * Mth.lerp(strength, 1.0F, brightnessFactor),
                0.0F,
                1.0F
        );
        return Color.HSBtoRGB(biomeHsb[0], biomeHsb[1], brightness) & 0xFFFFFF;
    }

    private static float normalLavaBrightnessFactor(int noiseColor) {
        float noiseRed = ((noiseColor >> 16) & 0xFF) / 255.0F;
        float noiseGreen = ((noiseColor >> 8) & 0xFF) / 255.0F;
        // Equals 0.2126 + 0.7152 × 0.4, the weighted sum for the normal lava colour 0xFF6600, so
        // that colour gives a factor of 1. Blue is ignored.
        float baseLuminance = 0.49868F;
        float tintedLuminance = 0.2126F * noiseRed + 0.7152F * noiseGreen;
        // Clamping at 1 means the noise can only darken; a noise colour brighter than the normal
        // lava colour leaves brightness unchanged.
        return Mth.clamp(tintedLuminance / baseLuminance, 0.0F, 1.0F);
    }

    private static float[] hsb(int color) {
        return Color.RGBtoHSB((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, null);
    }

    private static LavaBlend biomeLavaBlend(ExperimentalConfig config, BlockAndTintGetter level, int x, int y, int z) {
        if (config == null || !config.biomeColorsEnabled || level == null) {
            return LavaBlend.NONE;
        }
        // Each thread gets its own cache, so no LinkedHashMap is shared across threads.
        BlendCache cache = BLEND_CACHE.get();
        return cache.resolve(config, level, x, y, z);
    }

    private static LavaBlend calculateBiomeLavaBlend(ExperimentalConfig config, BlockAndTintGetter level, int x, int y, int z) {
        double red = 0.0;
        double green = 0.0;
        double blue = 0.0;
        double totalWeight = 0.0;
        double customWeight = 0.0;
        BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();

        for (int dz = -BIOME_BLEND_RADIUS; dz <= BIOME_BLEND_RADIUS; dz += BIOME_BLEND_STEP) {
            int zWeight = (BIOME_BLEND_RADIUS + 1) - Math.abs(dz);
            for (int dx = -BIOME_BLEND_RADIUS; dx <= BIOME_BLEND_RADIUS; dx += BIOME_BLEND_STEP) {
                // Weights fall off linearly, from 9 on the centre row to 1 at the edge; the centre
                // sample weighs 81 and a corner sample 1, for a total of 41 × 41 = 1681.
                int weight = ((BIOME_BLEND_RADIUS + 1) - Math.abs(dx)) * zWeight;
                samplePos.set(x + dx, y, z + dz);
                ExperimentalConfig.BiomeColorProfile profile = ExperimentalBiomeColorResolver.resolveProfile(config, level, samplePos);
                boolean custom = profile != null && profile.lavaEnabled;
                // Positions without an enabled custom colour still add the base colour, so a
                // single custom sample at the centre makes up only 81/1681, about 5%, of the
                // result.
                int color = custom ? profile.lavaColor & 0xFFFFFF : BASE_LAVA_COLOR;
                red += ((color >> 16) & 0xFF) * weight;
                green += ((color >> 8) & 0xFF) * weight;
                blue += (color & 0xFF) * weight;
                totalWeight += weight;
                if (custom) {
                    customWeight += weight;
                }
            }
        }

        // With no custom sample in range the blend is inactive, and callers keep their own colour.
        if (customWeight <= 0.0 || totalWeight <= 0.0) {
            return LavaBlend.NONE;
        }

        int blended = ((int) Math.round(red / totalWeight) << 16)
                | ((int) Math.round(green / totalWeight) << 8)
                | (int) Math.round(blue / totalWeight);
        return new LavaBlend(true, blended & 0xFFFFFF);
    }

    private static double sample(BlockPos pos, double scale) {
        return sample(pos.getX(), pos.getZ(), scale);
    }

    private static double sample(int x, int z, double scale) {
        // The scale is floored at 0.0001 to avoid dividing by zero; larger scales stretch the
        // pattern.
        double safeScale = Math.max(0.0001, scale);
        double value = LAVA_NOISE.getValue(x / safeScale, z / safeScale, false);
        // Maps -1..1 onto 0..1, so a raw value of 0.2 gives 0.6.
        return Mth.clamp((value / NOISE_RANGE + 1.0) * 0.5, 0.0, 1.0);
    }

    /**
     * Linear mix per channel, with the ratio clamped to 0..1 and alpha dropped; blend(0xFF0000,
     * 0x0000FF, 0.25) gives 0xBF0040.
     */
    private static int blend(int color, int target, double ratio) {
        double resolved = Mth.clamp(ratio, 0.0, 1.0);
        double inverse = 1.0 - resolved;

        int red = (int) Math.round(((target >> 16) & 0xFF) * resolved + ((color >> 16) & 0xFF) * inverse) & 0xFF;
        int green = (int) Math.round(((target >> 8) & 0xFF) * resolved + ((color >> 8) & 0xFF) * inverse) & 0xFF;
        int blue = (int) Math.round((target & 0xFF) * resolved + (color & 0xFF) * inverse) & 0xFF;

        return (red << 16) | (green << 8) | blue;
    }

    /**
     * active is false when no custom biome colour is nearby; NONE then carries the base colour.
     */
    private record LavaBlend(boolean active, int color) {
        private static final LavaBlend NONE = new LavaBlend(false, BASE_LAVA_COLOR);
    }

    private record SampleKey(int x, int y, int z) {
    }

    private static final class BlendCache {
        private ExperimentalConfig config;
        private BlockAndTintGetter level;
        /**
         * Access order makes eviction remove the least recently used entry.
         */
        private final Map<SampleKey, LavaBlend> values = new LinkedHashMap<>(256, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<SampleKey, LavaBlend> eldest) {
                return size() > MAX_BLEND_CACHE_ENTRIES;
            }
        };

        private LavaBlend resolve(ExperimentalConfig config, BlockAndTintGetter level, int x, int y, int z) {
            // Compared by identity, so a new config object or level clears every cached blend,
            // since both feed the calculation.
            if (this.config != config || this.level != level) {
                this.config = config;
                this.level = level;
                values.clear();
            }

            // The key includes y because the grid samples are taken at that height.
            SampleKey key = new SampleKey(x, y, z);
            return values.computeIfAbsent(key, ignored -> calculateBiomeLavaBlend(config, level, x, y, z));
        }
    }
}

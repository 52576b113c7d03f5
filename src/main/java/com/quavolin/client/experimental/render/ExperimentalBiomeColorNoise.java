/*
 * Shifts biome tint colors toward black or white with deterministic noise. Each target has a fine
 * and a coarse Perlin simplex noise, and their weighted average sets a signed shift. A grid of
 * randomly placed round patches can then add lighter or darker blotches on top. apply, which takes
 * a block position, and applyWaterAt, which takes raw coordinates, both lead into applyAt. A
 * thread-local flag marks per-vertex water tinting, and while it is set, apply leaves water colors
 * untouched so that only applyWaterAt changes them. The noise generators are seeded from fixed
 * strings, so the same coordinates always give the same color.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSpawnInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.synth.PerlinSimplexNoise;

public final class ExperimentalBiomeColorNoise {
    private static final int NOISE_OCTAVES = 2;
    /**
     * rangeClosed(0, 2) gives octaves 0, 1 and 2, so three entries.
     */
    private static final List<Integer> OCTAVES = IntStream.rangeClosed(0, NOISE_OCTAVES)
            .boxed()
            .toList();
    /**
     * Assumed output range of getValue. Samples outside ±3 end up clamped to 0 or 1 by curve.
     */
    private static final double NOISE_RANGE = 3.0D;

    private static final PerlinSimplexNoise GRASS_FINE = noise("SHINE_GRASS_FINE");
    private static final PerlinSimplexNoise GRASS_COARSE = noise("SHINE_GRASS_COARSE");
    private static final PerlinSimplexNoise FOLIAGE_FINE = noise("SHINE_FOLIAGE_FINE");
    private static final PerlinSimplexNoise FOLIAGE_COARSE = noise("SHINE_FOLIAGE_COARSE");
    private static final PerlinSimplexNoise DRY_FOLIAGE_FINE = noise("SHINE_DRY_FOLIAGE_FINE");
    private static final PerlinSimplexNoise DRY_FOLIAGE_COARSE = noise("SHINE_DRY_FOLIAGE_COARSE");
    private static final PerlinSimplexNoise WATER_FINE = noise("SHINE_WATER_FINE");
    private static final PerlinSimplexNoise WATER_COARSE = noise("SHINE_WATER_COARSE");
    private static final PerlinSimplexNoise PATCH_EDGE = noise("SHINE_BIOME_PATCH_EDGE");
    /**
     * Defaults to false on each thread until pushPerVertexWaterNoise sets it.
     */
    private static final ThreadLocal<Boolean> PER_VERTEX_WATER_NOISE = ThreadLocal.withInitial(() -> false);

    private ExperimentalBiomeColorNoise() {
    }

    /**
     * Returns the old value so the caller can hand it back to popPerVertexWaterNoise when done,
     * which gives nested push and pop calls proper restore behavior.
     */
    public static boolean pushPerVertexWaterNoise(boolean enabled) {
        boolean previous = PER_VERTEX_WATER_NOISE.get();
        PER_VERTEX_WATER_NOISE.set(enabled);
        return previous;
    }

    /**
     * Restoring false removes the thread-local entry instead of storing false. That reads the same
     * afterwards, because the initial value is false.
     */
    public static void popPerVertexWaterNoise(boolean previous) {
        if (previous) {
            PER_VERTEX_WATER_NOISE.set(true);
        } else {
            PER_VERTEX_WATER_NOISE.remove();
        }
    }

    public static boolean isPerVertexWaterNoiseActive() {
        return PER_VERTEX_WATER_NOISE.get();
    }

    public static int applyWaterAt(double x, double z, int color) {
        return applyWaterAt(null, null, x, z, color);
    }

    public static int applyWaterAt(BlockAndTintGetter level, BlockPos pos, double x, double z, int color) {
        // The feature gate is consulted only for a ClientLevel. A null or other level, as in the
        // two-argument overload, always goes on to the noise.
        if (level instanceof ClientLevel clientLevel
                && !ShineSpawnInterop.allowsAt(ShineFeatures.BIOME_NOISE, clientLevel, pos)) {
            return color;
        }
        return applyAt(ExperimentalConfigManager.fastConfig(), x, z, ExperimentalBiomeColorResolver.Target.WATER, color);
    }

    public static int apply(ExperimentalConfig config,
                            BlockPos pos,
                            ExperimentalBiomeColorResolver.Target target,
                            int color) {
        if (pos == null || target == null) {
            return color;
        }
        if (target == ExperimentalBiomeColorResolver.Target.WATER && isPerVertexWaterNoiseActive()) {
            return color;
        }
        return applyAt(config, pos.getX(), pos.getZ(), target, color);
    }

    private static int applyAt(ExperimentalConfig config,
                               double x,
                               double z,
                               ExperimentalBiomeColorResolver.Target target,
                               int color) {
        // A zero global strength disables everything, including patches, since the patch amount
        // below is also multiplied by it.
        if (config == null || target == null || !config.biomeColorNoiseEnabled || config.biomeColorNoiseStrength <= 0.0D) {
            return color;
        }

        TargetNoise targetNoise = targetNoise(config, target);
        if (!targetNoise.enabled() || targetNoise.amount() <= 0.0D) {
            return color;
        }

        double fineAmount = Math.max(0.0D, config.biomeColorNoiseFineAmount);
        double coarseAmount = Math.max(0.0D, config.biomeColorNoiseCoarseAmount);
        double totalWeight = fineAmount + coarseAmount;
        double patchStrength = Mth.clamp(config.biomeColorNoisePatchStrength, -1.0D, 1.0D);
        // Exits early only when neither the noise layer nor the patch layer could change the
        // color.
        if (totalWeight <= 0.0001D && Math.abs(patchStrength) <= 0.0001D) {
            return color;
        }

        // Water multiplies both noise scales and patch sizes by this factor, which is at least
        // 0.25, so a larger value stretches water features.
        double waterScale = target == ExperimentalBiomeColorResolver.Target.WATER
                ? Math.max(0.25D, config.biomeColorNoiseWaterScaleMultiplier)
                : 1.0D;

        int output = color;
        if (totalWeight > 0.0001D) {
            double fine = sample(targetNoise.fineNoise(), x, z, config.biomeColorNoiseFineScale * waterScale);
            double coarse = sample(targetNoise.coarseNoise(), x, z, config.biomeColorNoiseCoarseScale * waterScale);

            // Weighted average of the two samples, for example fine 0.8 with weight 1 and coarse
            // 0.2 with weight 3 gives (0.8 + 0.6) / 4 = 0.35.
            double noise = (fine * fineAmount + coarse * coarseAmount) / totalWeight;
            noise = applyContrast(noise, config.biomeColorNoiseContrast);

            double strength = Mth.clamp(config.biomeColorNoiseStrength * targetNoise.amount(), 0.0D, 1.0D);
            double darkBias = Mth.clamp(config.biomeColorNoiseDarkBias, 0.0D, 1.0D);

            // Dark bias splits the range between darkening and lightening. With noise 0.7 and bias
            // 0.5, darkMix is 0.35, brightMix is 0.15, and the signed value +0.2 × strength moves
            // toward black. Bias 0 can only lighten and bias 1 can only darken.
            double darkMix = noise * darkBias;
            double brightMix = (1.0D - noise) * (1.0D - darkBias);
            double signedStrength = (darkMix - brightMix) * strength;

            output = signedStrength >= 0.0D
                    ? blend(output, 0x000000, signedStrength)
                    : blend(output, 0xFFFFFF, -signedStrength);
        }

        if (Math.abs(patchStrength) <= 0.0001D) {
            return output;
        }

        double patchMask = patchMask(config, x, z, waterScale);
        if (patchMask <= 0.0001D) {
            return output;
        }

        // The patch amount multiplies the patch strength, the mask, the global strength and the
        // per-target amount, then is clamped to 0–1.
        double patchAmount = Mth.clamp(
                Math.abs(patchStrength) * patchMask * config.biomeColorNoiseStrength * targetNoise.amount(),
                0.0D,
                1.0D
        );

        // The sign runs opposite to the noise layer: a positive patch strength lightens, and a
        // negative one darkens.
        return patchStrength >= 0.0D
                ? blend(output, 0xFFFFFF, patchAmount)
                : blend(output, 0x000000, patchAmount);
    }

    private static TargetNoise targetNoise(ExperimentalConfig config, ExperimentalBiomeColorResolver.Target target) {
        return switch (target) {
            case GRASS -> new TargetNoise(config.biomeColorNoiseGrassEnabled, config.biomeColorNoiseGrassAmount, GRASS_FINE, GRASS_COARSE);
            case FOLIAGE -> new TargetNoise(config.biomeColorNoiseFoliageEnabled, config.biomeColorNoiseFoliageAmount, FOLIAGE_FINE, FOLIAGE_COARSE);
            case DRY_FOLIAGE -> new TargetNoise(config.biomeColorNoiseDryFoliageEnabled, config.biomeColorNoiseDryFoliageAmount, DRY_FOLIAGE_FINE, DRY_FOLIAGE_COARSE);
            case WATER -> new TargetNoise(config.biomeColorNoiseWaterEnabled, config.biomeColorNoiseWaterAmount, WATER_FINE, WATER_COARSE);
        };
    }

    /**
     * Coordinates are divided by the scale, so a larger scale gives larger features, and the
     * 0.0001 floor prevents division by zero. For example, a raw value of 1.5 is remapped to 0.75,
     * and the smoothstep in curve turns that into 0.84375.
     */
    private static double sample(PerlinSimplexNoise noise, double x, double z, double scale) {
        double safeScale = Math.max(0.0001D, scale);
        double value = noise.getValue(x / safeScale, z / safeScale, false);
        double normalized = remap(value, -NOISE_RANGE, NOISE_RANGE, 0.0D, 1.0D);
        return curve(0.0D, 1.0D, normalized);
    }

    /**
     * The plane is split into square cells of gridSize. Each cell in the 3×3 block around the
     * point may hold one patch, with a jittered center and a diameter between the min and max
     * sizes, and its edge is made uneven by noise. The mask is 1 inside 30% of the effective
     * radius and eases to 0 at the radius, and the strongest patch wins.
     */
    private static double patchMask(ExperimentalConfig config, double x, double z, double waterScale) {
        double minSize = Mth.clamp(config.biomeColorNoisePatchMinSize * waterScale, 1.0D, 96.0D);
        double maxSize = Mth.clamp(config.biomeColorNoisePatchMaxSize * waterScale, 1.0D, 96.0D);
        if (maxSize < minSize) {
            maxSize = minSize;
        }

        double coverage = Mth.clamp(config.biomeColorNoisePatchCoverage, 0.0D, 1.0D);
        if (coverage <= 0.0D || maxSize <= 0.0D) {
            return 0.0D;
        }

        double roughness = Mth.clamp(config.biomeColorNoisePatchRoughness, 0.0D, 1.0D);
        // For example, min 8 and max 24 give 24 × 1.45 + 8 × 0.35 = 37.6. The largest effective
        // radius, about 0.705 × maxSize, stays under gridSize, so checking only the neighboring
        // cells finds every patch that can reach the point.
        double gridSize = Math.max(2.0D, maxSize * 1.45D + minSize * 0.35D);
        long cellX = fastFloor(x / gridSize);
        long cellZ = fastFloor(z / gridSize);

        double strongest = 0.0D;
        for (long dx = cellX - 1L; dx <= cellX + 1L; dx++) {
            for (long dz = cellZ - 1L; dz <= cellZ + 1L; dz++) {
                // Each salt gives an independent per-cell value, used for presence, center X,
                // center Z and diameter. A cell holds a patch only when its presence value is at
                // most the coverage.
                double presence = random01(dx, dz, 1617555L);
                if (presence > coverage) {
                    continue;
                }

                double centerX = (dx + random01(dx, dz, 3912797L)) * gridSize;
                double centerZ = (dz + random01(dx, dz, 6380071L)) * gridSize;
                double diameter = minSize + random01(dx, dz, 8266185L) * Math.max(0.0D, maxSize - minSize);
                double radius = Math.max(0.5D, diameter * 0.5D);

                double deltaX = x - centerX;
                double deltaZ = z - centerZ;
                // The per-cell offsets make neighboring patches sample different parts of the edge
                // noise, so their outlines differ.
                double edgeVariance = sample(PATCH_EDGE, x + dx * 19.37D, z + dz * 13.91D, Math.max(1.0D, diameter * 0.42D));
                double effectiveRadius = Math.max(0.35D, radius * (1.0D + (edgeVariance - 0.5D) * roughness * 0.82D));
                double distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
                double mask = 1.0D - smoothstep(effectiveRadius * 0.30D, effectiveRadius, distance);
                strongest = Math.max(strongest, mask);
            }
        }

        return Mth.clamp(strongest, 0.0D, 1.0D);
    }

    private static double applyContrast(double value, double contrast) {
        double pivot = 0.5D;
        // Stretches the value around 0.5, for example 0.7 with contrast 2 gives 0.9. The contrast
        // never drops below 0.01, so the result cannot collapse to a flat value.
        double result = (Mth.clamp(value, 0.0D, 1.0D) - pivot) * Math.max(0.01D, contrast) + pivot;
        return Mth.clamp(result, 0.0D, 1.0D);
    }

    private static double remap(double value, double min1, double max1, double min2, double max2) {
        return min2 + (value - min1) * (max2 - min2) / (max1 - min1);
    }

    private static double smoothstep(double edge0, double edge1, double value) {
        // With a zero-width or reversed edge, the result becomes a hard step at edge1.
        if (edge1 <= edge0) {
            return value < edge1 ? 0.0D : 1.0D;
        }
        double t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    private static double curve(double min, double max, double value) {
        value = Mth.clamp(value, 0.0D, 1.0D);
        value = (value - min) / (max - min);
        value = Mth.clamp(value, 0.0D, 1.0D);
        return Mth.clamp(value * value * (3.0D - 2.0D * value), 0.0D, 1.0D);
    }

    /**
     * fading 0 keeps the foreground and fading 1 gives the background. Each channel is floored,
     * and the result has no alpha bits. For example, blending 0x808080 toward black with 0.25
     * gives 128 × 0.75 = 96, which is 0x606060.
     */
    private static int blend(int foreground, int background, double fading) {
        fading = Mth.clamp(fading, 0.0D, 1.0D);
        double factor = 1.0D - fading;
        int r = ((int) Math.floor((background >> 16 & 0xFF) * fading + (foreground >> 16 & 0xFF) * factor)) & 0xFF;
        int g = ((int) Math.floor((background >> 8 & 0xFF) * fading + (foreground >> 8 & 0xFF) * factor)) & 0xFF;
        int b = ((int) Math.floor((background & 0xFF) * fading + (foreground & 0xFF) * factor)) & 0xFF;
        return r << 16 | g << 8 | b;
    }

    /**
     * String.hashCode is fixed for a given string, so each generator gives the same noise every
     * run.
     */
    private static PerlinSimplexNoise noise(String seedStr) {
        return new PerlinSimplexNoise(new XoroshiroRandomSource(seedStr.hashCode()), OCTAVES);
    }

    /**
     * The cast truncates toward zero, so negative fractions are adjusted down, for example -1.5
     * casts to -1 and is corrected to -2.
     */
    private static long fastFloor(double value) {
        long asLong = (long) value;
        return value < asLong ? asLong - 1L : asLong;
    }

    // Deterministic per-cell value in [0, 1) from the top 53 bits of the mixed hash.
    private static double random01(long x, long z, long salt) {
        long value = (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL) ^ salt;
        value = mix(value);
        return (value >>> 11) * (1.0D / (1L << 53));
    }

    /**
     * Alternating xor-shifts and multiplications spread every input bit across the output, so
     * adjacent cells get unrelated values.
     */
    private static long mix(long value) {
        value ^= value >>> 33;
        value *= 0xFF51AFD7ED558CCDL;
        value ^= value >>> 33;
        value *= 0xC4CEB9FE1A85EC53L;
        value ^= value >>> 33;
        return value;
    }

    /**
     * The per-target switch and amount plus that target's pair of noise generators, as chosen by
     * targetNoise.
     */
    private record TargetNoise(boolean enabled,
                               double amount,
                               PerlinSimplexNoise fineNoise,
                               PerlinSimplexNoise coarseNoise) {
    }
}

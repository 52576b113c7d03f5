/*
 * Computes a per-block brightness multiplier from sky light and a seeded, multi-scale value-noise
 * field over block X/Z, and packs the same settings into vec4 uniforms for GL and Vulkan terrain
 * shaders that animate the effect on the GPU. Every entry point first passes the same gates: the
 * master toggle, the feature flags, at least one non-zero noise amount and the current dimension's
 * flag. Per-block calls also check membership in a block set resolved from configured ids. That
 * set is cached in volatile static fields keyed by the config manager's version number, so it is
 * rebuilt only after the configuration changes. multiplyArgb scales an ARGB colour by such a
 * multiplier.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.lwjgl.opengl.GL20;

/**
 * Shader-friendly vanilla lighting modifications.
 *
 * Uses a smooth value-noise field with multi-scale terms: fine variation, soft
 * patches, and very broad regional dimming.
 */
public final class ExperimentalWorldShadowTint {
    /**
     * Mixed into every lattice hash in random01, so changing it reshapes the whole noise pattern.
     */
    private static final long FIELD_SEED = 6491879297264619361L;
    /**
     * Captured once at class initialisation; shader time is measured in seconds from this point,
     * so it starts near zero when the class is first used.
     */
    private static final long MOTION_START_NANOS = System.nanoTime();
    /**
     * Alpha byte written by markAnimatedReceiverArgb; 190 is 0xBE.
     */
    private static final int ANIMATED_RECEIVER_ALPHA = 190;

    private static volatile List<String> resolvedIds = List.of();
    private static volatile Set<Block> resolvedBlocks = Set.of();
    /**
     * Starts at Long.MIN_VALUE so the first enabledBlocks call never matches and always resolves.
     * It is written after resolvedBlocks and resolvedIds, so a thread that reads a matching
     * version through this volatile field also sees the matching set.
     */
    private static volatile long resolvedConfigVersion = Long.MIN_VALUE;

    private ExperimentalWorldShadowTint() {
    }

    /**
     * Replaces the top byte with 190 and keeps the RGB bits; for example 0xFF336699 becomes
     * 0xBE336699.
     */
    public static int markAnimatedReceiverArgb(int argb) {
        return (ANIMATED_RECEIVER_ALPHA << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * True only when the feature gates pass, animation is on, the current dimension is enabled and
     * the block is in the resolved set; a null state gives false.
     */
    public static boolean usesAnimatedSodium(final BlockState state) {
        final ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        return featureEnabled(config)
                && config.worldShadowAnimated
                && state != null
                && dimensionEnabled(config)
                && enabledBlocks(config).contains(state.getBlock());
    }

    /**
     * Writes five vec4 uniforms into the GL program, component for component in the same order as
     * the arrays of sodiumVulkanUniforms. glUniform calls apply to the program currently in use,
     * so programId must be bound before this call. When disabled only u_ShineWorldShadowControl is
     * zeroed, and the other four keep whatever values they last held.
     */
    public static void uploadSodiumTerrainUniforms(final int programId) {
        final ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        final boolean enabled = featureEnabled(config) && config.worldShadowAnimated && dimensionEnabled(config);
        if (!enabled) {
            setVec4(programId, "u_ShineWorldShadowControl", 0.0F, 0.0F, 0.0F, 0.0F);
            return;
        }

        // Nanoseconds since MOTION_START_NANOS times 1e-9; for example 2,500,000,000 ns gives 2.5
        // seconds.
        final float timeSeconds = (float) ((System.nanoTime() - MOTION_START_NANOS) * 0.000000001D);
        setVec4(
                programId,
                "u_ShineWorldShadowControl",
                1.0F,
                timeSeconds,
                (float) config.worldShadowMotionSpeed,
                (float) config.worldShadowMotionDirection
        );
        setVec4(
                programId,
                "u_ShineWorldShadowStrengths",
                (float) config.worldShadowStrength,
                (float) config.worldShadowBrightStrength,
                config.worldShadowBrighteningEnabled ? 1.0F : 0.0F,
                (float) config.worldShadowCoverage
        );
        setVec4(
                programId,
                "u_ShineWorldShadowScales",
                (float) config.worldShadowFineScale,
                (float) config.worldShadowMediumScale,
                (float) config.worldShadowCloudScale,
                (float) config.worldShadowRegionalScale
        );
        setVec4(
                programId,
                "u_ShineWorldShadowAmounts",
                (float) config.worldShadowFineAmount,
                (float) config.worldShadowMediumAmount,
                (float) config.worldShadowCloudAmount,
                (float) config.worldShadowRegionalAmount
        );
        // z is 1 when any grass or fern block is in the resolved set; w is always 0.
        setVec4(
                programId,
                "u_ShineWorldShadowShape",
                (float) config.worldShadowSmoothness,
                (float) config.worldShadowContrast,
                grassBladesReceiveAnimatedShadow(config) ? 1.0F : 0.0F,
                0.0F
        );
    }

    /**
     * Builds the Sodium Vulkan terrain uniform values for the animated world-shadow
     * effect: control flag and timing, strengths, scales, amounts, and shape.
     */
    public static VulkanUniforms sodiumVulkanUniforms() {
        final ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        final boolean enabled = featureEnabled(config) && config.worldShadowAnimated && dimensionEnabled(config);
        if (!enabled) {
            return VulkanUniforms.DISABLED;
        }

        // Same clock as the GL path, so both back ends see the same animation time.
        final float timeSeconds = (float) ((System.nanoTime() - MOTION_START_NANOS) * 0.000000001D);
        return new VulkanUniforms(
                new float[] {
                        1.0F,
                        timeSeconds,
                        (float) config.worldShadowMotionSpeed,
                        (float) config.worldShadowMotionDirection
                },
                new float[] {
                        (float) config.worldShadowStrength,
                        (float) config.worldShadowBrightStrength,
                        config.worldShadowBrighteningEnabled ? 1.0F : 0.0F,
                        (float) config.worldShadowCoverage
                },
                new float[] {
                        (float) config.worldShadowFineScale,
                        (float) config.worldShadowMediumScale,
                        (float) config.worldShadowCloudScale,
                        (float) config.worldShadowRegionalScale
                },
                new float[] {
                        (float) config.worldShadowFineAmount,
                        (float) config.worldShadowMediumAmount,
                        (float) config.worldShadowCloudAmount,
                        (float) config.worldShadowRegionalAmount
                },
                new float[] {
                        (float) config.worldShadowSmoothness,
                        (float) config.worldShadowContrast,
                        grassBladesReceiveAnimatedShadow(config) ? 1.0F : 0.0F,
                        0.0F
                }
        );
    }

    /**
     * True when any of the five grass and fern blocks is in the resolved set; sent as a 0/1 flag
     * in the shape vector.
     */
    private static boolean grassBladesReceiveAnimatedShadow(final ExperimentalConfig config) {
        final Set<Block> blocks = enabledBlocks(config);
        return blocks.contains(Blocks.GRASS_BLOCK)
                || blocks.contains(Blocks.SHORT_GRASS)
                || blocks.contains(Blocks.FERN)
                || blocks.contains(Blocks.TALL_GRASS)
                || blocks.contains(Blocks.LARGE_FERN);
    }

    /**
     * Uses the brightest sky light among the packed values, so one bright value is enough for the
     * block to be tinted; a null or empty array counts as sky light 0 and gives 1.0.
     */
    public static double multiplier(
            final BlockState state,
            final BlockPos pos,
            final int[] packedLights
    ) {
        return multiplierForSkyLight(state, pos, maxSkyLight(packedLights));
    }

    /**
     * Four-value form of the same calculation, without building an array.
     */
    public static double multiplier(
            final BlockState state,
            final BlockPos pos,
            final int packedLight0,
            final int packedLight1,
            final int packedLight2,
            final int packedLight3
    ) {
        return multiplierForSkyLight(state, pos, maxSkyLight(packedLight0, packedLight1, packedLight2, packedLight3));
    }

    /**
     * Returns 1.0, meaning no change, whenever a gate fails; otherwise a value in [0, 1.5] that
     * dims patches below the dark threshold and optionally brightens the lightest ones.
     */
    private static double multiplierForSkyLight(final BlockState state, final BlockPos pos, final int skyLight) {
        final ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (!featureEnabled(config) || state == null || pos == null) {
            return 1.0D;
        }
        if (!dimensionEnabled(config) || !enabledBlocks(config).contains(state.getBlock())) {
            return 1.0D;
        }

        // Exposure ramps from 0 at sky light 2 to 1 at 12; sky light 7 gives 0.5, so dimly sky-lit
        // blocks get a weaker effect and blocks at 2 or below none.
        final double exposure = smoothstep(2.0D, 12.0D, Mth.clamp(skyLight, 0, 15));
        if (exposure <= 0.0001D) {
            return 1.0D;
        }

        // Negative amounts are clamped to zero so they cannot invert a term.
        final double fineAmount = Math.max(0.0D, config.worldShadowFineAmount);
        final double mediumAmount = Math.max(0.0D, config.worldShadowMediumAmount);
        final double cloudAmount = Math.max(0.0D, config.worldShadowCloudAmount);
        final double regionalAmount = Math.max(0.0D, config.worldShadowRegionalAmount);
        final double totalAmount = fineAmount + mediumAmount + cloudAmount + regionalAmount;
        if (totalAmount <= 0.0001D) {
            return 1.0D;
        }

        // Samples at the block centre, so each block reads one fixed point of the field.
        final double x = pos.getX() + 0.5D;
        final double z = pos.getZ() + 0.5D;
        final double fine = sample(x, z, config.worldShadowFineScale);
        // The medium and cloud samples are offset so they do not coincide with the fine sample
        // when the scales are equal.
        final double medium = sample(x + 91.0D, z - 47.0D, config.worldShadowMediumScale);
        final double cloud = sample(x + 32.0D, z + 32.0D, config.worldShadowCloudScale);
        // Regional term is subtracted from the combined field rather than added.
        final double regional = sample(x, z, config.worldShadowRegionalScale);

        // Terms are centred on 0.5 and weighted 1, 0.45 and 0.34 for cloud, medium and fine, with
        // regional subtracted at 0.62; contrast then stretches the result about 0.5. For example
        // cloud 0.8 with amount 1 and the rest at 0.5 gives 0.8, and contrast 2 turns that into
        // 1.1, clamped to 1.
        double field = 0.5D;
        field += (cloud - 0.5D) * cloudAmount;
        field += (medium - 0.5D) * mediumAmount * 0.45D;
        field += (fine - 0.5D) * fineAmount * 0.34D;
        field -= (regional - 0.5D) * regionalAmount * 0.62D;
        field = Mth.clamp((field - 0.5D) * config.worldShadowContrast + 0.5D, 0.0D, 1.0D);

        final double coverage = Mth.clamp(config.worldShadowCoverage, 0.0D, 1.0D);
        // Coverage 0 puts the dark threshold at 0.24 and coverage 1 at 0.74, so more coverage
        // darkens more of the field; smoothness widens the edge band from 0.004 to 0.104. Field
        // values below the band give darkMask 1, above it 0.
        final double threshold = 0.24D + coverage * 0.50D;
        final double softness = 0.004D + Mth.clamp(config.worldShadowSmoothness, 0.0D, 1.0D) * 0.10D;
        double darkMask = 1.0D - smoothstep(threshold - softness, threshold + softness, field);

        // The fine sample only slightly modulates the dark mask.
        darkMask *= 0.78D + fine * 0.22D;

        // The bright threshold falls from 0.90 to 0.78 as coverage rises; coverage 0.5 gives 0.84.
        final double brightThreshold = 0.90D - coverage * 0.12D;
        final double brightMask = config.worldShadowBrighteningEnabled
                ? smoothstep(brightThreshold - softness, brightThreshold + softness, field)
                : 0.0D;

        // For example strength 0.4 with darkMask 1 and no brightening gives 0.6.
        final double affected = Mth.clamp(
                1.0D - config.worldShadowStrength * darkMask
                        + config.worldShadowBrightStrength * brightMask,
                0.0D,
                1.5D
        );
        // Blends from 1.0 toward the tinted value by exposure, so exposure 0.5 turns 0.6 into 0.8.
        return Mth.lerp(exposure, 1.0D, affected);
    }

    /**
     * LightCoordsUtil.sky extracts the sky channel of each packed value, and the largest is kept.
     */
    private static int maxSkyLight(final int[] packedLights) {
        if (packedLights == null || packedLights.length == 0) {
            return 0;
        }

        int maxSkyLight = 0;
        for (final int packedLight : packedLights) {
            maxSkyLight = Math.max(maxSkyLight, LightCoordsUtil.sky(packedLight));
        }
        return maxSkyLight;
    }

    private static int maxSkyLight(
            final int packedLight0,
            final int packedLight1,
            final int packedLight2,
            final int packedLight3
    ) {
        return Math.max(
                Math.max(LightCoordsUtil.sky(packedLight0), LightCoordsUtil.sky(packedLight1)),
                Math.max(LightCoordsUtil.sky(packedLight2), LightCoordsUtil.sky(packedLight3))
        );
    }

    /**
     * Shared gate for every entry point. Fails on a null config, an off master toggle or enable
     * flag, when neither the darkening strength nor an enabled brightening strength is positive,
     * or when every noise amount is at or below 0.0001, since the field would then stay flat.
     */
    private static boolean featureEnabled(final ExperimentalConfig config) {
        if (config == null || !ShineMasterToggle.enabled() || !config.enabled || !config.worldShadowEnabled) {
            return false;
        }
        if (config.worldShadowStrength <= 0.0D
                && (!config.worldShadowBrighteningEnabled || config.worldShadowBrightStrength <= 0.0D)) {
            return false;
        }
        return config.worldShadowFineAmount > 0.0001D
                || config.worldShadowMediumAmount > 0.0001D
                || config.worldShadowCloudAmount > 0.0001D
                || config.worldShadowRegionalAmount > 0.0001D;
    }

    private static void setVec4(
            final int programId,
            final String uniformName,
            final float x,
            final float y,
            final float z,
            final float w
    ) {
        // glGetUniformLocation returns -1 for a name the program lacks or has optimised out, and
        // such uniforms are skipped.
        final int location = GL20.glGetUniformLocation(programId, uniformName);
        if (location >= 0) {
            GL20.glUniform4f(location, x, y, z, w);
        }
    }

    /**
     * Scales red, green and blue by the multiplier with rounding, clamps each to 0..255 and keeps
     * alpha; multipliers within 0.0001 of 1 return the input unchanged. For example 0xFF804020
     * times 0.5 gives 0xFF402010.
     */
    public static int multiplyArgb(final int argb, final double multiplier) {
        if (Math.abs(multiplier - 1.0D) <= 0.0001D) {
            return argb;
        }

        final int alpha = argb >>> 24 & 255;
        final int red = Mth.clamp((int) Math.round((argb >>> 16 & 255) * multiplier), 0, 255);
        final int green = Mth.clamp((int) Math.round((argb >>> 8 & 255) * multiplier), 0, 255);
        final int blue = Mth.clamp((int) Math.round((argb & 255) * multiplier), 0, 255);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Reads the client's current level; with no client or no level the effect is off. Dimensions
     * other than the three vanilla ones use the overworld flag.
     */
    private static boolean dimensionEnabled(final ExperimentalConfig config) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            return false;
        }
        if (minecraft.level.dimension().equals(Level.OVERWORLD)) {
            return config.worldShadowOverworldEnabled;
        }
        if (minecraft.level.dimension().equals(Level.NETHER)) {
            return config.worldShadowNetherEnabled;
        }
        if (minecraft.level.dimension().equals(Level.END)) {
            return config.worldShadowEndEnabled;
        }
        return config.worldShadowOverworldEnabled;
    }

    /**
     * Returns the cached set while the config manager's version is unchanged; the config argument
     * is read only when a rebuild is needed. The second version check inside the lock stops
     * threads that waited behind a rebuild from repeating it.
     */
    private static Set<Block> enabledBlocks(final ExperimentalConfig config) {
        final long configVersion = ExperimentalConfigManager.version();
        if (configVersion == resolvedConfigVersion) {
            return resolvedBlocks;
        }

        synchronized (ExperimentalWorldShadowTint.class) {
            if (configVersion == resolvedConfigVersion) {
                return resolvedBlocks;
            }

            // A null id list falls back to the default list.
            final List<String> source = config.worldShadowBlocks == null
                    ? ExperimentalConfig.DEFAULT_WORLD_SHADOW_BLOCKS
                    : config.worldShadowBlocks;
            // Ids are trimmed and lowercased, null and blank entries dropped, then deduplicated
            // and sorted; for example " Minecraft:Stone " becomes "minecraft:stone".
            List<String> normalized = new ArrayList<>();
            for (final String raw : source) {
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                normalized.add(raw.trim().toLowerCase(Locale.ROOT));
            }
            normalized = normalized.stream().distinct().sorted().toList();

            final Set<Block> blocks = new HashSet<>();
            for (final String text : normalized) {
                try {
                    // Ids that fail to parse throw and are skipped by the catch; parsed ids
                    // missing from the block registry are skipped by the containsKey check.
                    final Identifier id = Identifier.parse(text);
                    if (BuiltInRegistries.BLOCK.containsKey(id)) {
                        blocks.add(BuiltInRegistries.BLOCK.getValue(id));
                    }
                } catch (final RuntimeException ignored) {
                    // Ignore bad ids.
                }
            }

            // Set.copyOf makes the published set immutable.
            resolvedBlocks = Set.copyOf(blocks);
            resolvedIds = normalized;
            resolvedConfigVersion = configVersion;
            return resolvedBlocks;
        }
    }

    /**
     * Value noise: coordinates are divided by scale, the four surrounding integer lattice points
     * are hashed, and the corner values are blended by faded fractions, giving a result in [0, 1).
     * Scales below 0.0001 are raised to it. For example scale 16 and x 8.5 give sampleX 0.53125,
     * cell 0 and fraction 0.53125.
     */
    private static double sample(final double x, final double z, final double scale) {
        final double safeScale = Math.max(0.0001D, scale);
        final double sampleX = x / safeScale;
        final double sampleZ = z / safeScale;
        final long x0 = fastFloor(sampleX);
        final long z0 = fastFloor(sampleZ);
        final double tx = fade(sampleX - x0);
        final double tz = fade(sampleZ - z0);

        final double n00 = random01(x0, z0);
        final double n10 = random01(x0 + 1L, z0);
        final double n01 = random01(x0, z0 + 1L);
        final double n11 = random01(x0 + 1L, z0 + 1L);

        final double nx0 = Mth.lerp(tx, n00, n10);
        final double nx1 = Mth.lerp(tx, n01, n11);
        return Mth.lerp(tz, nx0, nx1);
    }

    /**
     * Quintic 6t^5 - 15t^4 + 10t^3 on t clamped to [0, 1]; its first and second derivatives are
     * zero at both ends, so blends meet smoothly at cell edges. fade(0.5) is 0.5.
     */
    private static double fade(final double value) {
        final double t = Mth.clamp(value, 0.0D, 1.0D);
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }

    /**
     * Hermite smoothstep with the span floored at 0.0001 so equal edges do not divide by zero;
     * smoothstep(2, 12, 7) gives t 0.5 and result 0.5.
     */
    private static double smoothstep(final double start, final double end, final double value) {
        final double t = Mth.clamp((value - start) / Math.max(0.0001D, end - start), 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * A cast truncates toward zero, so negative fractions need one subtracted: -1.5 truncates to
     * -1 and becomes -2, while -2.0 stays -2.
     */
    private static long fastFloor(final double value) {
        final long truncated = (long) value;
        return value < truncated ? truncated - 1L : truncated;
    }

    // Hashes a lattice point to a value in [0, 1).
    private static double random01(final long x, final long z) {
        // Both coordinates are multiplied by fixed constants and combined with FIELD_SEED, then
        // rounds of shift-xor and multiply scramble the bits.
        long value = x * -7046029254386353131L;
        value ^= z * -4417276706812531889L;
        value ^= FIELD_SEED;
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        value ^= value >>> 33;
        // Keeps the upper 53 bits, the precision of a double mantissa, and scales them by 2^-53.
        return (value >>> 11) * 0x1.0p-53D;
    }

    /**
     * Five vec4s in the same order and layout as the GL uniforms: control, strengths, scales,
     * amounts and shape.
     */
    public record VulkanUniforms(
            float[] control,
            float[] strengths,
            float[] scales,
            float[] amounts,
            float[] shape
    ) {
        /**
         * All components are zero, matching the zeroed control vector written on the GL path.
         */
        private static final VulkanUniforms DISABLED = new VulkanUniforms(
                new float[4],
                new float[4],
                new float[4],
                new float[4],
                new float[4]
        );
    }
}

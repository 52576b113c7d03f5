/*
 * Turns a sampled vanilla tint (grass, foliage, dry foliage or water) into the color Shine
 * renders, in two stages. The source stage may replace the color with an entry from the config's
 * per-biome profile table. The post-blend stage applies biome noise and, for foliage targets, the
 * leaf block resolver. The full resolve runs both stages, while the public resolveSourceColor and
 * applyPostBlend expose each stage alone for callers that blend in between. Every entry point
 * reads the current config fresh and returns the input color when there is no config or no target.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.api.v2.ShineFeatureKey;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSpawnInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.fogfx.FogFxProfileResolver;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LevelReader;

public final class ExperimentalBiomeColorResolver {
    private ExperimentalBiomeColorResolver() {
    }

    /**
     * Resolve the effective post-resolver color for a sampled vanilla tint.
     *
     * <p>Where the Shine biome color feature is allowed, the source color is first replaced through the
     * configured per-biome override table (or, with enhanced biome blending, only through the synthetic
     * cave profile). The post-blend transforms then run on the result.</p>
     */
    public static int resolve(BlockAndTintGetter level, BlockPos pos, int originalColor, Target target) {
        // A null config means no Shine settings are loaded, so the input passes through untouched
        // and post-blend is skipped as well.
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || target == null) {
            return originalColor;
        }

        boolean colorsAllowed = allowsAt(ShineFeatures.BIOME_COLORS, level, pos);
        // With enhanced blending on, only the synthetic cave profile can replace the color here
        // and per-biome overrides are skipped. Otherwise the per-biome table is used with an empty
        // biome id, so the id is looked up from the position, and cave substitution is allowed.
        int resolvedColor = !colorsAllowed
                ? originalColor
                : config.enhancedBiomeBlendingEnabled
                        ? resolveSyntheticCaveColor(config, level, pos, originalColor, target)
                        : resolveSourceColor(config, level, pos, "", originalColor, target, true);
        // Post-blend runs even when BIOME_COLORS is not allowed at this position or biome colors
        // are switched off, because noise has its own feature gate.
        return applyPostBlend(config, level, pos, resolvedColor, target);
    }

    /**
     * Resolve the pre-blend source color for a colormap lookup through the per-biome override table,
     * without the synthetic cave profile and without post-blend transforms.
     */
    public static int resolveSourceColor(BlockAndTintGetter level, BlockPos pos, String biomeId, int originalColor, Target target) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        return config == null || target == null ? originalColor
                : resolveSourceColor(config, level, pos, biomeId, originalColor, target);
    }

    /**
     * Apply Shine's post-blend transforms to a color that was already blended elsewhere.
     */
    public static int applyPostBlend(BlockAndTintGetter level, BlockPos pos, int blendedColor, Target target) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        return config == null || target == null ? blendedColor
                : applyPostBlend(config, level, pos, blendedColor, target);
    }

    /**
     * Gates on the config switch and on the BIOME_COLORS feature at this position, then resolves
     * without cave substitution, so an explicit biome id maps to its own entry or to the default
     * profile.
     */
    static int resolveSourceColor(ExperimentalConfig config, BlockAndTintGetter level, BlockPos pos, String biomeId, int originalColor, Target target) {
        if (!config.biomeColorsEnabled || !allowsAt(ShineFeatures.BIOME_COLORS, level, pos)) {
            return originalColor;
        }
        return resolveSourceColor(config, level, pos, biomeId, originalColor, target, false);
    }

    private static int resolveSourceColor(
            ExperimentalConfig config,
            BlockAndTintGetter level,
            BlockPos pos,
            String biomeId,
            int originalColor,
            Target target,
            boolean allowSyntheticCaves) {
        // Checked again here because resolve calls this overload directly and skips the gate in
        // the overload above.
        if (!config.biomeColorsEnabled) {
            return originalColor;
        }
        ExperimentalConfig.BiomeColorProfile profile = resolveProfile(
                config,
                level,
                pos,
                biomeId,
                allowSyntheticCaves);
        // Null only when pos is null or no biome id could be found; a biome without an entry still
        // gets the default profile.
        if (profile == null) {
            return originalColor;
        }
        return applyProfileColor(profile, originalColor, target);
    }

    private static int resolveSyntheticCaveColor(
            ExperimentalConfig config,
            BlockAndTintGetter level,
            BlockPos pos,
            int originalColor,
            Target target) {
        // Needs an explicit shine:caves entry, and the default profile is never used on this path,
        // so outside caves the vanilla color is kept.
        if (!config.biomeColorsEnabled
                || config.biomeColors == null
                || !config.biomeColors.containsKey("shine:caves")) {
            return originalColor;
        }
        // Falls back to the current client level when the given level is not a ClientLevel,
        // including when it is null.
        ClientLevel clientLevel = level instanceof ClientLevel direct ? direct : currentClientLevel();
        if (clientLevel == null || !FogFxProfileResolver.isGenericCaveContext(clientLevel, pos, config)) {
            return originalColor;
        }
        ExperimentalConfig.BiomeColorProfile profile = config.biomeColors.get("shine:caves");
        // The key can map to a null value, so the containsKey check above does not guarantee a
        // profile.
        if (profile == null) {
            return originalColor;
        }
        return applyProfileColor(profile, originalColor, target);
    }

    private static int applyProfileColor(
            ExperimentalConfig.BiomeColorProfile profile,
            int originalColor,
            Target target) {
        // Each target has its own enable flag, and a disabled channel keeps the sampled color. The
        // mask drops the top byte, so a configured 0xFF33AA11 yields 0x33AA11.
        return switch (target) {
            case GRASS -> profile.grassEnabled ? profile.grassColor & 0xffffff : originalColor;
            case FOLIAGE -> profile.foliageEnabled ? profile.foliageColor & 0xffffff : originalColor;
            case DRY_FOLIAGE -> profile.dryFoliageEnabled ? profile.dryFoliageColor & 0xffffff : originalColor;
            case WATER -> profile.waterEnabled ? profile.waterColor & 0xffffff : originalColor;
        };
    }

    private static int applyPostBlend(ExperimentalConfig config, BlockAndTintGetter level, BlockPos pos, int blendedColor, Target target) {
        // Noise is gated by its own feature key, independent of BIOME_COLORS.
        int resolvedColor = allowsAt(ShineFeatures.BIOME_NOISE, level, pos)
                ? ExperimentalBiomeColorNoise.apply(config, pos, target, blendedColor)
                : blendedColor;
        return switch (target) {
            // Only foliage targets get the leaf block pass; grass and water return the color after
            // noise.
            case FOLIAGE, DRY_FOLIAGE -> ExperimentalLeafBlockColorResolver.resolve(level, pos, resolvedColor);
            default -> resolvedColor;
        };
    }

    /**
     * Wrapper for callers that already have vanilla's {@link ColorResolver}.
     * Unknown resolvers leave the vanilla value untouched.
     */
    public static int resolve(BlockAndTintGetter level, BlockPos pos, ColorResolver resolver, int originalColor) {
        Target target = targetFor(resolver);
        return target == null ? originalColor : resolve(level, pos, originalColor, target);
    }

    /**
     * Convenience wrapper for callers that know the world position but have no level accessor in
     * their color-provider lambda.
     */
    public static int resolve(BlockPos pos, ColorResolver resolver, int originalColor) {
        Target target = targetFor(resolver);
        // A null level makes the feature checks and the biome lookup fall back to the current
        // client level.
        return target == null ? originalColor : resolve(null, pos, originalColor, target);
    }

    public static Target targetFor(ColorResolver resolver) {
        // Matches by reference identity against vanilla's shared resolver constants. Any other
        // resolver instance, even one that computes the same tint, gives null, and the callers
        // above then keep the vanilla value.
        if (resolver == BiomeColors.GRASS_COLOR_RESOLVER) {
            return Target.GRASS;
        }
        if (resolver == BiomeColors.FOLIAGE_COLOR_RESOLVER) {
            return Target.FOLIAGE;
        }
        if (resolver == BiomeColors.DRY_FOLIAGE_COLOR_RESOLVER) {
            return Target.DRY_FOLIAGE;
        }
        if (resolver == BiomeColors.WATER_COLOR_RESOLVER) {
            return Target.WATER;
        }
        return null;
    }

    /**
     * Resolves the normalized {@code namespace:path} biome key and returns its per-target override.
     * A biome without an explicit entry uses the configurable default profile rather than no-opping.
     */
    public static ExperimentalConfig.BiomeColorProfile resolveProfile(ExperimentalConfig config, BlockAndTintGetter level, BlockPos pos) {
        return resolveProfile(config, level, pos, "", true);
    }

    private static ExperimentalConfig.BiomeColorProfile resolveProfile(
            ExperimentalConfig config,
            BlockAndTintGetter level,
            BlockPos pos,
            String knownBiomeId,
            boolean allowSyntheticCaves) {
        if (config == null || pos == null) {
            return null;
        }
        // A caller-supplied id wins, and a blank one triggers a lookup from the level at pos.
        String biomeId = normalizeBiomeId(knownBiomeId);
        if (biomeId.isBlank()) {
            biomeId = resolveBiomeId(level, pos);
        }
        if (biomeId.isBlank()) {
            return null;
        }
        // With cave substitution off, the lookup key is the biome id itself.
        String profileId = allowSyntheticCaves
                ? resolveProfileId(config, level, pos, biomeId)
                : biomeId;
        ExperimentalConfig.BiomeColorProfile override = config.biomeColors == null ? null : config.biomeColors.get(profileId);
        if (override != null) {
            return override;
        }
        // Falls back first to the config's default profile and then to the built-in defaults, so a
        // resolved biome id always yields a profile.
        return config.defaultBiomeColors == null ? ExperimentalConfig.BiomeColorProfile.defaults() : config.defaultBiomeColors;
    }

    private static String resolveProfileId(ExperimentalConfig config, BlockAndTintGetter level, BlockPos pos, String biomeId) {
        // Without a shine:caves entry the cave-context check is skipped entirely and the biome's
        // own key is used.
        if (config.biomeColors == null || !config.biomeColors.containsKey("shine:caves")) {
            return biomeId;
        }
        ClientLevel clientLevel = level instanceof ClientLevel direct ? direct : currentClientLevel();
        return clientLevel != null && FogFxProfileResolver.isGenericCaveContext(clientLevel, pos, config)
                ? "shine:caves"
                : biomeId;
    }

    private static ClientLevel currentClientLevel() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? null : minecraft.level;
    }

    private static boolean allowsAt(ShineFeatureKey feature, BlockAndTintGetter level, BlockPos pos) {
        ClientLevel clientLevel = level instanceof ClientLevel direct ? direct : currentClientLevel();
        return ShineSpawnInterop.allowsAt(feature, clientLevel, pos);
    }

    private static String resolveBiomeId(BlockAndTintGetter level, BlockPos pos) {
        String biomeId = "";
        // Biome keys come through unwrapKey, so a biome holder that has no registry key gives an
        // empty id.
        if (level instanceof LevelReader levelReader) {
            biomeId = levelReader.getBiome(pos).unwrapKey()
                    .map(key -> key.identifier().toString())
                    .orElse("");
        }
        // If the given level yields nothing (null, not a LevelReader, or a keyless biome), the
        // current client level is tried at the same position.
        if (biomeId.isBlank()) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null && minecraft.level != null) {
                biomeId = minecraft.level.getBiome(pos).unwrapKey()
                        .map(key -> key.identifier().toString())
                        .orElse("");
            }
        }
        return normalizeBiomeId(biomeId);
    }

    /**
     * Lower-cases with Locale.ROOT so ids compare the same under any default locale. Text
     * containing worldgen/biome/ is cut to the path after its last occurrence, stopped at the
     * first character outside the path set, and given the minecraft namespace:
     * 'minecraft:worldgen/biome/cherry_grove]' becomes 'minecraft:cherry_grove'. Other input is
     * only trimmed and lower-cased, so ' Minecraft:Plains ' becomes 'minecraft:plains'.
     */
    private static String normalizeBiomeId(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String resolved = raw.trim().toLowerCase(Locale.ROOT);
        int worldgenBiome = resolved.lastIndexOf("worldgen/biome/");
        if (worldgenBiome >= 0) {
            String path = resolved.substring(worldgenBiome + "worldgen/biome/".length());
            int end = 0;
            while (end < path.length() && isBiomePathChar(path.charAt(end))) {
                end++;
            }
            // No path characters after the marker means no id at all, which callers treat as
            // unresolved.
            return end == 0 ? "" : "minecraft:" + path.substring(0, end);
        }
        return resolved;
    }

    /**
     * Accepts only lowercase letters because the input has already been lower-cased.
     */
    private static boolean isBiomePathChar(char value) {
        return (value >= 'a' && value <= 'z')
                || (value >= '0' && value <= '9')
                || value == '_'
                || value == '.'
                || value == '-'
                || value == '/';
    }

    /**
     * One value per vanilla color resolver, which targetFor maps onto these values.
     */
    public enum Target {
        GRASS,
        FOLIAGE,
        DRY_FOLIAGE,
        WATER
    }
}

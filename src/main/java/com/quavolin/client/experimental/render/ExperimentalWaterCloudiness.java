/*
 * Works out how cloudy water looks from per-biome profiles and packs that 0..1 value into a vertex
 * alpha byte. resolve first reads the position's own profile. If that profile is the one stored
 * under "shine:caves", it is used directly. Other positions let the level blend cloudiness across
 * biomes through CLOUDINESS_RESOLVER, which encodes the value as a grey tint. Biome ids for that
 * resolver come from the current level's registry.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.Collections;
import java.util.WeakHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.FluidState;

public final class ExperimentalWaterCloudiness {
    /**
     * Biome ids are cached per biome instance while that instance is reachable. An empty id resolved
     * while no level was loaded also stays cached.
     */
    private static final Map<Biome, String> BIOME_IDS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Encodes cloudiness as an equal-channel grey so the level's tint blending averages it like a
     * colour; 0.5 becomes 128, which is 0x808080.
     */
    private static final ColorResolver CLOUDINESS_RESOLVER = new ColorResolver() {
        @Override
        public int getColor(Biome biome, double x, double z) {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            if (config == null || !config.biomeColorsEnabled) {
                return 0;
            }
            // The id comes from the game's current level, not from the getter passed to resolve.
            String biomeId = BIOME_IDS.computeIfAbsent(biome, ExperimentalWaterCloudiness::resolveBiomeId);
            ExperimentalConfig.BiomeColorProfile profile = config.resolvedBiomeColorProfile(biomeId);
            int value = Math.round((float) (clamp(profile.waterCloudiness) * 255.0));
            return (value << 16) | (value << 8) | value;
        }
    };

    private ExperimentalWaterCloudiness() {
    }

    public static double resolve(BlockAndTintGetter level, BlockPos pos, FluidState fluidState) {
        if (level == null || pos == null || fluidState == null || !fluidState.is(FluidTags.WATER)) {
            return 0.0;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.biomeColorsEnabled) {
            return 0.0;
        }

        ExperimentalConfig.BiomeColorProfile profile = ExperimentalBiomeColorResolver.resolveProfile(config, level, pos);
        ExperimentalConfig.BiomeColorProfile caveProfile = config.biomeColors == null
                ? null
                : config.biomeColors.get("shine:caves");
        // An identity check, so only the exact cave profile object skips biome blending.
        if (profile != null && profile == caveProfile) {
            return clamp(profile.waterCloudiness);
        }

        int blended = level.getBlockTint(pos, CLOUDINESS_RESOLVER);
        // Reads the red channel back; 0x808080 gives about 0.502.
        double blendedCloudiness = clamp(((blended >> 16) & 0xFF) / 255.0);
        // When blending averages to zero but this position's own profile is cloudy, the local
        // value is used.
        if (blendedCloudiness <= 0.0 && profile != null && profile.waterCloudiness > 0.0) {
            return clamp(profile.waterCloudiness);
        }
        return blendedCloudiness;
    }

    public static int encodedAlphaByte(double cloudiness) {
        double clamped = clamp(cloudiness);
        // Maps 0..1 onto 127..254, so 0.5 gives 127 + 64 = 191, and the result never reaches 255.
        return Mth.clamp(127 + (int) Math.round(clamped * 127.0), 127, 254);
    }

    public static float encodedAlpha(double cloudiness) {
        // For example, 191 becomes about 0.749.
        return encodedAlphaByte(cloudiness) / 255.0F;
    }

    public static boolean isEncodingEnabled(FluidState fluidState) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        return fluidState != null
                && fluidState.is(FluidTags.WATER)
                && config != null
                && config.biomeColorsEnabled;
    }

    private static double clamp(double value) {
        return Mth.clamp(value, 0.0, 1.0);
    }

    private static String resolveBiomeId(Biome biome) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft == null ? null : minecraft.level;
        if (level == null || biome == null) {
            return "";
        }
        Registry<Biome> registry = level.registryAccess().lookupOrThrow(Registries.BIOME);
        Identifier id = registry.getKey(biome);
        // An unregistered biome gives an empty id.
        return id == null ? "" : id.toString();
    }
}

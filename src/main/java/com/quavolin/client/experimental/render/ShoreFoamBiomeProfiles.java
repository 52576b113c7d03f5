package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import java.util.List;
import java.util.Map;

/**
 * The biome profiles of shore foam, numbered 1..7 so a profile fits the three material bits the
 * terrain shader reads; 0 is the default foam. Biome variants (deep, snowy, river) share the
 * profile of the water they look like.
 */
public final class ShoreFoamBiomeProfiles {
    /**
     * Index i + 1 is the profile of PROFILE_BIOMES.get(i).
     */
    private static final List<String> PROFILE_BIOMES = List.of(
            "minecraft:ocean",
            "minecraft:warm_ocean",
            "minecraft:lukewarm_ocean",
            "minecraft:cold_ocean",
            "minecraft:frozen_ocean",
            "minecraft:swamp",
            "minecraft:mangrove_swamp"
    );
    private static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("minecraft:deep_ocean", "minecraft:ocean"),
            Map.entry("minecraft:beach", "minecraft:ocean"),
            Map.entry("minecraft:stony_shore", "minecraft:ocean"),
            Map.entry("minecraft:deep_lukewarm_ocean", "minecraft:lukewarm_ocean"),
            Map.entry("minecraft:deep_cold_ocean", "minecraft:cold_ocean"),
            Map.entry("minecraft:deep_frozen_ocean", "minecraft:frozen_ocean"),
            Map.entry("minecraft:snowy_beach", "minecraft:frozen_ocean"),
            Map.entry("minecraft:frozen_river", "minecraft:frozen_ocean")
    );
    /**
     * Sodium's alpha-cutoff bits (0-1 of the base material bits). Foam tints only the plain,
     * non-cutout water surface; cutout quads (kelp, seagrass) in the same water keep no profile.
     */
    private static final int ALPHA_CUTOFF_MASK = 0x3;

    private ShoreFoamBiomeProfiles() {
    }

    /**
     * The biome id of a profile, or "" for 0 and unknown indices.
     */
    public static String biomeId(int profileIndex) {
        if (profileIndex < 1 || profileIndex > PROFILE_BIOMES.size()) {
            return "";
        }
        return PROFILE_BIOMES.get(profileIndex - 1);
    }

    /**
     * The profile for a biome on a quad with the given material: 0 while shore foam is off, for
     * unknown biomes and for cutout materials. A glowing surface (non-zero source code) keeps its
     * profile; the source code is taken so the caller can pass the final material state as a whole.
     */
    public static int profileIndex(String biomeId, int materialSourceCode, int baseMaterialBits) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (!config.enabled || !config.shoreFoamEnabled || biomeId == null || biomeId.isEmpty() || (baseMaterialBits & ALPHA_CUTOFF_MASK) != 0) {
            return 0;
        }
        String canonical = ALIASES.getOrDefault(biomeId, biomeId);
        int index = PROFILE_BIOMES.indexOf(canonical);
        return index < 0 ? 0 : index + 1;
    }
}

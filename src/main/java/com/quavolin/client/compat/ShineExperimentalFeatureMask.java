/*
 * Clears the settings in an ExperimentalConfig that belong to Shine features ShineInteropManager
 * does not allow, and reports whether a config currently turns a given feature on. A fixed table
 * maps feature keys to public boolean field names. Sound toggles are found by scanning the config
 * class. Both name sets are resolved once into reflected Field handles, which apply writes and
 * isConfigured reads. The master switch, rain type, biome visuals map and camera shake are handled
 * by dedicated code outside the table, and two queries report which features and field names the
 * masking covers.
 */
package com.quavolin.client.compat;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatureDescriptor;
import com.quavolin.api.v2.ShineFeatureKey;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.experimental.config.ExperimentalConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ShineExperimentalFeatureMask {
    /**
     * Static fields initialize in textual order and reflectFields reads this map, so it must stay
     * declared before REFLECTED_FIELDS.
     */
    private static final Map<ShineFeatureKey, List<String>> BOOLEAN_FIELDS = buildFields();
    /**
     * Built by scanning ExperimentalConfig's public fields rather than from a list, and likewise
     * declared before REFLECTED_FIELDS, which needs it.
     */
    private static final List<String> SOUND_BOOLEAN_FIELDS = discoverSoundFields();
    /**
     * Holds only names that resolved through getField; a name absent from the class is logged once
     * at class load, then skipped by setBoolean and read as true by getBoolean.
     */
    private static final Map<String, Field> REFLECTED_FIELDS = reflectFields();
    /**
     * Features in this set, matched after canonicalization, use isFeatureAllowed instead of the
     * current-world check. Set.of rejects duplicate elements, so each constant listed must be a
     * distinct key or class initialization fails.
     */
    private static final Set<ShineFeatureKey> CANDIDATE_SCOPED_FEATURES = Set.of(
            ShineFeatures.BIOME_COLORS, ShineFeatures.BIOME_NOISE,
            ShineFeatures.LEAF_BLOCK_COLORS, ShineFeatures.GRASS_BLADES,
            ShineFeatures.LEAF_LITTER, ShineFeatures.RAIN_PUDDLES,
            ShineFeatures.WATER_CASCADES, ShineFeatures.NATURE_AMBIENCE_CORE,
            ShineFeatures.NATURE_LIGHT_RAYS, ShineFeatures.DISTANT_LIGHT_RAYS,
            ShineFeatures.WIND_GUSTS, ShineFeatures.FIREFLIES,
            ShineFeatures.POLLEN, ShineFeatures.BIRDS,
            ShineFeatures.BUTTERFLIES, ShineFeatures.GEESE,
            ShineFeatures.PASSIVE_LEAVES, ShineFeatures.FALLING_LEAVES,
            ShineFeatures.LEAF_GUSTS);

    private ShineExperimentalFeatureMask() {
    }

    /**
     * Mutates the given config in place and returns the same instance, or null for null input.
     * Each feature is checked on its own, so denying the master only clears config.enabled and
     * leaves allowed feature fields as they were; nothing is ever set back to true.
     */
    static ExperimentalConfig apply(ExperimentalConfig config) {
        if (config == null) {
            return null;
        }
        if (!allowed(ShineFeatures.SHINE_EFFECTS_MASTER)) {
            config.enabled = false;
        }
        // A denied feature with several fields, such as GENERAL_INTERACTION with four, has all of
        // them cleared together.
        for (Map.Entry<ShineFeatureKey, List<String>> entry : BOOLEAN_FIELDS.entrySet()) {
            if (!allowed(entry.getKey())) {
                for (String field : entry.getValue()) {
                    setBoolean(config, field, false);
                }
            }
        }
        // Sound toggles come from the name scan, not the table; some of them, such as
        // grassAmbientWindSoundsEnabled, also appear in the table and may be cleared twice with
        // the same result.
        if (!allowed(ShineFeatures.SOUND)) {
            for (String field : SOUND_BOOLEAN_FIELDS) {
                setBoolean(config, field, false);
            }
        }
        if (!allowed(ShineFeatures.CUSTOM_RAIN)) {
            // isConfigured counts only rainType 1 as custom rain being on, so 0 reads as off
            // there.
            config.rainType = 0;
        }
        if (!allowed(ShineFeatures.BIOME_VISUALS)) {
            // A new empty map replaces the old one rather than clearing it, so any other holder of
            // the previous map keeps its entries.
            config.biomeVisuals = new LinkedHashMap<>();
        }
        // A null camera shake object is left untouched.
        if (!allowed(ShineFeatures.CAMERA_SHAKE) && config.cameraShake != null) {
            config.cameraShake.enabled = false;
        }
        return config;
    }

    /**
     * Canonicalization only chooses which check runs; the original key, not the canonical one, is
     * passed on to ShineInteropManager.
     */
    private static boolean allowed(ShineFeatureKey feature) {
        if (CANDIDATE_SCOPED_FEATURES.contains(ShineFeatures.canonical(feature))) {
            return ShineInteropManager.isFeatureAllowed(feature);
        }
        return ShineInteropManager.isFeatureAllowedInCurrentWorld(feature);
    }

    /**
     * Returns true at the first source that turns the feature on: any of its table fields,
     * rainType 1 for custom rain, a non-empty biome visuals map, enabled camera shake, or
     * recursively any descriptor listing it as a parent. Example: PEBBLES with pebbleLitterEnabled
     * false and beachPebbleLitterEnabled true returns true at the second field. A feature with no
     * table entry, special case or child is assumed configured, except SHINE_EFFECTS_OTHER, which
     * returns false.
     */
    static boolean isConfigured(ShineFeatureKey feature, ExperimentalConfig config) {
        if (config == null) {
            return false;
        }
        ShineFeatureKey canonical = ShineFeatures.canonical(feature);
        List<String> fields = BOOLEAN_FIELDS.get(canonical);
        // Any table entry, even one with an empty field list, marks the feature as represented, so
        // the final fallback no longer applies.
        boolean represented = fields != null;
        if (fields != null && !fields.isEmpty()) {
            for (String field : fields) {
                // getBoolean reads unresolved or unreadable fields as true, so such a field makes
                // the feature count as configured.
                if (getBoolean(config, field)) {
                    return true;
                }
            }
        }
        if (ShineFeatures.CUSTOM_RAIN.equals(canonical)) {
            represented = true;
            if (config.rainType == 1) {
                return true;
            }
        }
        if (ShineFeatures.BIOME_VISUALS.equals(canonical)) {
            represented = true;
            if (config.biomeVisuals != null && !config.biomeVisuals.isEmpty()) {
                return true;
            }
        }
        if (ShineFeatures.CAMERA_SHAKE.equals(canonical)) {
            represented = true;
            if (config.cameraShake != null && config.cameraShake.enabled) {
                return true;
            }
        }
        // Scans every descriptor on each call and recurses into children, so a parent is
        // configured when any descendant is.
        for (ShineFeatureDescriptor descriptor : ShineFeatures.descriptors()) {
            if (descriptor.parents().contains(canonical)) {
                represented = true;
                if (isConfigured(descriptor.key(), config)) {
                    return true;
                }
            }
        }
        // Reached only when no source returned true: a represented feature is then off, while an
        // unknown one defaults to configured.
        return !represented && !ShineFeatures.SHINE_EFFECTS_OTHER.equals(canonical);
    }

    /**
     * Returns every Shine feature that this mask can disable in the config.
     */
    static Set<ShineFeatureKey> compatibilityMaskedFeatures() {
        // Starts from every table key and adds the five features that apply masks through
        // dedicated code; SOUND stands for the scanned sound fields.
        LinkedHashSet<ShineFeatureKey> features = new LinkedHashSet<>(BOOLEAN_FIELDS.keySet());
        features.add(ShineFeatures.SHINE_EFFECTS_MASTER);
        features.add(ShineFeatures.CUSTOM_RAIN);
        features.add(ShineFeatures.BIOME_VISUALS);
        features.add(ShineFeatures.CAMERA_SHAKE);
        features.add(ShineFeatures.SOUND);
        // Set.copyOf returns an unmodifiable set with unspecified iteration order, so the
        // insertion order built above is not kept.
        return Set.copyOf(features);
    }

    /**
     * Union of every table field name and every scanned sound name, with duplicates collapsed:
     * weatherDustParticlesEnabled, listed under both DESERT_DUST_PARTICLES and
     * WEATHER_DUST_PARTICLES, appears once. Names that failed reflection are still included.
     */
    static Set<String> directlyMaskedBooleanFields() {
        LinkedHashSet<String> fields = new LinkedHashSet<>();
        for (List<String> names : BOOLEAN_FIELDS.values()) {
            fields.addAll(names);
        }
        fields.addAll(SOUND_BOOLEAN_FIELDS);
        return Set.copyOf(fields);
    }

    /**
     * Writes through the cached handle; a name that did not resolve at class load is skipped
     * silently, its warning having been logged then.
     */
    private static void setBoolean(ExperimentalConfig config, String field, boolean value) {
        Field handle = REFLECTED_FIELDS.get(field);
        if (handle == null) {
            return;
        }
        try {
            handle.setBoolean(config, value);
        } catch (IllegalAccessException exception) {
            // An access failure is logged and the field keeps its value, and apply goes on with
            // the remaining fields.
            BloomMod.LOGGER.warn("Unable to compatibility-mask ExperimentalConfig field '{}'.", field, exception);
        }
    }

    /**
     * Fails toward true: an unresolved name or an access failure reads as enabled, so isConfigured
     * reports the feature as configured rather than off.
     */
    private static boolean getBoolean(ExperimentalConfig config, String field) {
        Field handle = REFLECTED_FIELDS.get(field);
        if (handle == null) {
            return true;
        }
        try {
            return handle.getBoolean(config);
        } catch (IllegalAccessException exception) {
            return true;
        }
    }

    /**
     * Resolves table names, then scanned sound names, to public fields of ExperimentalConfig,
     * inherited public ones included. A name in both lists maps to the same Field, so the second
     * put only replaces an equal entry. Missing names are logged with the catalog that referenced
     * them and left out.
     */
    private static Map<String, Field> reflectFields() {
        LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
        for (List<String> names : BOOLEAN_FIELDS.values()) {
            for (String name : names) {
                try {
                    fields.put(name, ExperimentalConfig.class.getField(name));
                } catch (NoSuchFieldException exception) {
                    BloomMod.LOGGER.warn("Shine V2 feature catalog references missing ExperimentalConfig field '{}'.", name);
                }
            }
        }
        for (String name : SOUND_BOOLEAN_FIELDS) {
            try {
                fields.put(name, ExperimentalConfig.class.getField(name));
            } catch (NoSuchFieldException exception) {
                BloomMod.LOGGER.warn("Shine V2 sound catalog references missing ExperimentalConfig field '{}'.", name);
            }
        }
        // The unmodifiable copy fixes the set of handles once class initialization ends.
        return Map.copyOf(fields);
    }

    /**
     * Collects boolean fields whose name, lower-cased with Locale.ROOT so the default locale
     * cannot change matching, contains sound and ends with enabled. Example:
     * grassAmbientWindSoundsEnabled becomes grassambientwindsoundsenabled and matches, while a
     * field named soundVolume would not.
     */
    private static List<String> discoverSoundFields() {
        List<String> fields = new ArrayList<>();
        for (Field field : ExperimentalConfig.class.getFields()) {
            String name = field.getName().toLowerCase(Locale.ROOT);
            if (Modifier.isPublic(field.getModifiers()) && field.getType() == boolean.class
                    && name.contains("sound") && name.endsWith("enabled")) {
                fields.add(field.getName());
            }
        }
        // getFields returns fields in no particular order, so sorting by original name keeps this
        // list, and the order apply clears sound fields, the same across runs.
        fields.sort(String::compareTo);
        return List.copyOf(fields);
    }

    /**
     * Maps each feature key to the boolean config fields that turn it on; a feature may name
     * several fields and a field may serve several features. A key added twice keeps only its last
     * list, since add uses put, and Map.copyOf keeps no entry order.
     */
    private static Map<ShineFeatureKey, List<String>> buildFields() {
        LinkedHashMap<ShineFeatureKey, List<String>> map = new LinkedHashMap<>();
        add(map, ShineFeatures.WATER_REFLECTIONS, "waterReflectionsEnabled");
        add(map, ShineFeatures.WORLD_SHADOW, "worldShadowEnabled");
        add(map, ShineFeatures.CANOPY_SHADE, "canopyShadeEnabled");
        add(map, ShineFeatures.PLANT_CONTACT_SHADOWS, "plantContactShadowsEnabled");
        add(map, ShineFeatures.GOD_RAYS, "godRaysEnabled");
        add(map, ShineFeatures.SKY_VOLUMETRIC_RAYS, "skyVolumetricRaysEnabled");
        add(map, ShineFeatures.CHUNKS_FADE, "chunksFadeEnabled");
        add(map, ShineFeatures.BLOCK_MOTION, "blockMotionEnabled");

        add(map, ShineFeatures.BIOME_COLORS, "biomeColorsEnabled");
        add(map, ShineFeatures.LEAF_BLOCK_COLORS, "leafBlockColorsEnabled");
        add(map, ShineFeatures.BIOME_NOISE, "biomeColorNoiseEnabled");
        add(map, ShineFeatures.BIOME_FOG, "biomeFogEnabled");

        add(map, ShineFeatures.SKY, "skyEnabled");
        add(map, ShineFeatures.HAZE, "gradientEnabled");
        add(map, ShineFeatures.CLOUD_MAIN_LAYER, "cloudLayerEnabled");
        add(map, ShineFeatures.CLOUD_SECOND_LAYER, "cloudSecondLayerEnabled");
        add(map, ShineFeatures.CLOUD_THIRD_LAYER, "cloudThirdLayerEnabled");
        add(map, ShineFeatures.CLOUD_VEIL, "cloudVeilEnabled");
        add(map, ShineFeatures.STARS, "starsEnabled");
        add(map, ShineFeatures.VANILLA_STARS, "vanillaStarsEnabled");
        add(map, ShineFeatures.DAY_STARS, "dayStars");
        add(map, ShineFeatures.CUSTOM_STARS, "customStarsEnabled");
        add(map, ShineFeatures.SHOOTING_STARS, "shootingStarsEnabled");
        add(map, ShineFeatures.NIGHT_NOISE, "nightSkyNoiseEnabled");
        add(map, ShineFeatures.END_SKY_NOISE, "endSkyNoiseEnabled");

        add(map, ShineFeatures.FOLIAGE_WIND, "foliagePixelWindEnabled");
        add(map, ShineFeatures.GRASS_BLADES, "grassBladesEnabled");
        add(map, ShineFeatures.SHORE_FOAM, "shoreFoamEnabled");
        add(map, ShineFeatures.WATER_CAUSTICS, "terrainCausticsEnabled");
        add(map, ShineFeatures.UNDERWATER_POLISH, "underwaterPolishEnabled");
        add(map, ShineFeatures.LAVA_NOISE, "lavaNoiseEnabled");
        add(map, ShineFeatures.HEAT_HAZE, "heatHazeEnabled");
        add(map, ShineFeatures.LAYERED_ATMOSPHERE, "layeredAtmosphereEnabled");
        add(map, ShineFeatures.COLD_REFRACTION, "coldRefractionEnabled");
        add(map, ShineFeatures.CHROMATIC_REFRACTION, "chromaticRefractionEnabled");
        add(map, ShineFeatures.PSYCHEDELIC_REFRACTION, "psychedelicRefractionEnabled");
        add(map, ShineFeatures.PSYCHEDELIC_AFTERIMAGE, "psychedelicAfterimageEnabled");
        add(map, ShineFeatures.FOG_FX, "fogFxEnabled");
        add(map, ShineFeatures.MIST, "mistEnabled");
        add(map, ShineFeatures.GROUND_MIST, "groundMistEnabled");
        add(map, ShineFeatures.DESERT_DUST, "desertDustEnabled");
        add(map, ShineFeatures.DESERT_DUST_PARTICLES, "weatherDustParticlesEnabled");
        add(map, ShineFeatures.LAVA_STEAM, "lavaSteamEnabled");
        add(map, ShineFeatures.LAVA_EMBERS, "lavaEmbersEnabled");
        add(map, ShineFeatures.LAVA_BIG_POP, "lavaPopBigEnabled");
        add(map, ShineFeatures.LAVA_SMALL_POP, "lavaPopSmallEnabled");
        add(map, ShineFeatures.LAVA_SPRAY, "lavaSprayEnabled");
        add(map, ShineFeatures.LAVA_DROPLETS, "lavaDropletSplashEnabled");
        add(map, ShineFeatures.GLOWING_ASH, "glowingAshEnabled");
        add(map, ShineFeatures.WIND_PARTICLES, "windParticlesEnabled");
        add(map, ShineFeatures.PASSIVE_LEAVES, "passiveLeavesEnabled");
        add(map, ShineFeatures.FALLING_LEAVES, "fallingLeavesEnabled");
        add(map, ShineFeatures.LEAF_GUSTS, "leafGustBurstsEnabled");
        add(map, ShineFeatures.NATURE_AMBIENCE_CORE, "worldAmbienceImportEnabled");
        add(map, ShineFeatures.NATURE_LIGHT_RAYS, "worldAmbienceLightRaysEnabled");
        add(map, ShineFeatures.DISTANT_LIGHT_RAYS, "worldAmbienceDistantLightRaysEnabled");
        add(map, ShineFeatures.LENS_FLARE, "worldAmbienceLensFlareEnabled");
        add(map, ShineFeatures.WIND_GUSTS, "worldAmbienceWindGustsEnabled");
        add(map, ShineFeatures.POLLEN, "worldAmbiencePollenEnabled");
        add(map, ShineFeatures.FIREFLIES, "worldAmbienceFirefliesEnabled");
        add(map, ShineFeatures.BIRDS, "worldAmbienceBirdsEnabled");
        add(map, ShineFeatures.VULTURES, "worldAmbienceVulturesEnabled");
        add(map, ShineFeatures.BUTTERFLIES, "worldAmbienceButterfliesEnabled");
        add(map, ShineFeatures.GEESE, "worldAmbienceGooseFlocksEnabled");
        add(map, ShineFeatures.TUMBLEWEEDS, "worldAmbienceTumbleweedsEnabled");
        add(map, ShineFeatures.JELLYFISH, "jellyfishEnabled");
        add(map, ShineFeatures.XP_ORB_TRAILS, "xpGroundTrailsEnabled");
        add(map, ShineFeatures.CAVE_DUST, "caveDustEnabled");
        add(map, ShineFeatures.AMETHYST_SPARKLES, "amethystSparkleEnabled");
        add(map, ShineFeatures.LANTERN_TORCH_PARTICLES, "lanternTorchParticlesEnabled");
        add(map, ShineFeatures.LANTERN_PARTICLES, "lanternParticlesEnabled");
        add(map, ShineFeatures.TORCH_PARTICLES, "torchParticlesEnabled");
        add(map, ShineFeatures.WALL_TORCH_PARTICLES, "wallTorchParticlesEnabled");
        add(map, ShineFeatures.TORCH_SMOKE, "torchModernSmokeEnabled");
        add(map, ShineFeatures.END_PORTAL_EFFECTS, "endPortalEffectsEnabled");
        add(map, ShineFeatures.END_PORTAL_EYE_PLACEMENT, "endPortalEyePlacementEnabled");
        add(map, ShineFeatures.END_PORTAL_RISING_BURST, "endPortalRisingBurstEnabled");
        add(map, ShineFeatures.END_PORTAL_LIGHT_RAYS, "endPortalLightRaysEnabled");
        add(map, ShineFeatures.END_PORTAL_FIREFLIES, "endPortalFirefliesEnabled");
        add(map, ShineFeatures.END_DUST, "endDustEnabled");
        add(map, ShineFeatures.NETHER_LAVA_DUST, "netherLavaDustEnabled");
        add(map, ShineFeatures.NETHER_RAYS, "netherRaysEnabled");
        add(map, ShineFeatures.SCULK_DUST, "sculkDustEnabled");
        add(map, ShineFeatures.PALE_GARDEN_DUST, "paleGardenDustEnabled");
        add(map, ShineFeatures.PALE_GARDEN_EYES, "paleGardenEyesEnabled");
        add(map, ShineFeatures.CUSTOM_PARTICLES, "customParticlesEnabled");
        add(map, ShineFeatures.GENERAL_INTERACTION, "interactiveMobDisturbanceEnabled", "interactiveLandingPuffEnabled",
                "interactiveWindWavesEnabled", "interactiveAmbientMotionEnabled");
        add(map, ShineFeatures.FOLIAGE_SWAY, "interactiveFoliageSwayEnabled");
        add(map, ShineFeatures.SURFACE_IMPRINTS, "surfaceImprintsEnabled");
        add(map, ShineFeatures.LEAF_LITTER, "leafLitterEnabled");
        add(map, ShineFeatures.FLOWER_LITTER, "flowerLitterEnabled");
        add(map, ShineFeatures.PETAL_LITTER, "petalLitterEnabled");
        add(map, ShineFeatures.BRANCH_LITTER, "branchLitterEnabled");
        add(map, ShineFeatures.PEBBLES, "pebbleLitterEnabled", "beachPebbleLitterEnabled");
        add(map, ShineFeatures.SHELLS, "shellLitterEnabled");
        add(map, ShineFeatures.LILY_PADS, "lilyPadLitterEnabled");
        add(map, ShineFeatures.DUCKWEED, "duckweedLitterEnabled");
        add(map, ShineFeatures.ALGAE_FLECKS, "algaeFlecksEnabled");
        add(map, ShineFeatures.LAVA_PLATES, "lavaPlateEnabled");
        add(map, ShineFeatures.REACTIVE_WATER, "reactiveWaterEnabled");
        add(map, ShineFeatures.WATER_SPLASH_IMPACT, "reactiveWaterSplashEnabled");
        add(map, ShineFeatures.WATER_TRAILER_SPLASH, "reactiveWaterTrailerSplashEnabled");
        add(map, ShineFeatures.BOAT_TRAIL_SPLASHES, "boatTrailSplashesEnabled");
        add(map, ShineFeatures.BOAT_SIDE_WAVES, "boatSideWaveTrailsEnabled");
        add(map, ShineFeatures.WATER_CASCADES, "waterCascadesEnabled");
        add(map, ShineFeatures.CHEST_BUBBLES, "underwaterChestBubblesEnabled");

        add(map, ShineFeatures.RAIN_BIOME_VISUALS, "rainBiomeVisualsEnabled");
        add(map, ShineFeatures.THUNDER_BIOME_VISUALS, "thunderBiomeVisualsEnabled");
        add(map, ShineFeatures.NETHER_STORM_BIOME_VISUALS, "netherStormBiomeVisualsEnabled");
        add(map, ShineFeatures.BLOCK_SIDE_RAIN, "blockSideRainEnabled");
        add(map, ShineFeatures.LIGHT_RAIN, "lightRainEnabled");
        add(map, ShineFeatures.LIGHT_RAIN_BIOME_VISUALS, "lightRainBiomeVisualsEnabled");
        add(map, ShineFeatures.CLEARING_RAIN, "customRainClearingEnabled");
        add(map, ShineFeatures.RAIN_PUDDLES, "rainPuddlesEnabled");
        add(map, ShineFeatures.WEATHER_PARTICLES, "weatherParticlesEnabled");
        add(map, ShineFeatures.WEATHER_SNOW_PARTICLES, "weatherSnowParticlesEnabled");
        add(map, ShineFeatures.WEATHER_DUST_PARTICLES, "weatherDustParticlesEnabled");
        add(map, ShineFeatures.WEATHER_PASSIVE_SNOW, "weatherPassiveSnowEnabled");
        add(map, ShineFeatures.NETHER_STORM, "netherStormEnabled");
        add(map, ShineFeatures.LIGHTNING_FLASH, "lightningFlashEnabled");
        add(map, ShineFeatures.RAINBOW, "rainbowEnabled");
        add(map, ShineFeatures.AURORA, "auroraEnabled");
        add(map, ShineFeatures.WET_WEATHER, "wetWeatherEnabled");

        add(map, ShineFeatures.DEPTH_OF_FIELD, "depthOfFieldEnabled");
        add(map, ShineFeatures.VIGNETTE, "vignetteEnabled");
        add(map, ShineFeatures.CAMERA_NOISE, "cameraNoiseEnabled");
        add(map, ShineFeatures.LOW_LIGHT_DESATURATION, "lowLightDesaturationEnabled");
        add(map, ShineFeatures.ADAPTIVE_PALETTE, "adaptivePaletteEnabled");
        add(map, ShineFeatures.MOTION_BLUR, "motionBlurEnabled");
        add(map, ShineFeatures.COLOR_GRADING, "colorGradingEnabled");
        add(map, ShineFeatures.PARTICLES, "softParticlesEnabled");

        add(map, ShineFeatures.GRASS_WIND_SOUNDS, "grassAmbientWindSoundsEnabled");
        add(map, ShineFeatures.DEEP_DARK_SOUNDS, "deepDarkAmbientSoundEnabled");
        add(map, ShineFeatures.FIREFLY_SOUNDS, "fireflyBushAmbientSoundsEnabled", "fireflyParticleAmbientSoundsEnabled");
        add(map, ShineFeatures.CICADA_SOUNDS, "cicadaAmbientSoundsEnabled");
        return Map.copyOf(map);
    }

    /**
     * List.of stores the names as an unmodifiable list and rejects null names; a call with no
     * names stores an empty list.
     */
    private static void add(Map<ShineFeatureKey, List<String>> map, ShineFeatureKey feature, String... fields) {
        map.put(feature, List.of(fields));
    }
}

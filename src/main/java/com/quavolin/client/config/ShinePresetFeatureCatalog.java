/*
 * Catalogs the features a Shine preset can carry, each bound to a key in the canonical
 * ShineFeatures registry, and works out which of them a preset's JSON touches. presentFeatures
 * reads top-level section objects, the keys of the "experimental" object and the keys of each
 * domain object under "effects". It assigns each settings key to an owning feature by longest
 * prefix and adds that owner's catalog parents. filteredRoot drops excluded features, together
 * with every catalog feature descending from them, from a deep copy of a root, and
 * sanitizeExclusions trims a requested exclusion set to the ids a preset actually has. Two static
 * caches shared across threads hold results, and class initialization fails if any entry is
 * missing from the registry.
 */
package com.quavolin.client.config;

import com.quavolin.api.v2.ShineFeatureDescriptor;
import com.quavolin.api.v2.ShineFeatureKey;
import com.quavolin.api.v2.ShineFeatures;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class ShinePresetFeatureCatalog {
    /**
     * Serves both as the root key of the experimental settings object and as the section value
     * that marks a Feature as experimental (see Feature.isExperimental).
     */
    private static final String EXPERIMENTAL = "experimental";
    /**
     * Root key of an object whose values are per-domain settings objects; their keys are owned by
     * prefix, the same way as experimental keys.
     */
    private static final String EFFECTS = "effects";
    /**
     * Fallback owner for any settings key that matches no prefix. It has no prefixes of its own
     * and is skipped during matching by identity, so it can only be chosen as the default. It must
     * be initialized before FEATURES, which lists it as its last element.
     */
    private static final Feature EXPERIMENTAL_OTHER = experimental(
            "shine_effects_other",
            "Other Shine Effects",
            "Other");
    /**
     * Keyed by object identity rather than JSON equality, so two equal but distinct roots are
     * computed separately. A root mutated in place keeps its old cached result until clearCaches
     * runs. Entries hold the roots strongly and are only released by clearCaches.
     */
    private static final Map<JsonObject, List<Feature>> PRESENT_FEATURE_CACHE = new IdentityHashMap<>();
    /**
     * Maps a lower-cased settings key to its owner. Owners depend only on the key text and the
     * fixed FEATURES list, so clearCaches leaves this cache alone; it gains one entry per distinct
     * normalized key.
     */
    private static final Map<String, Feature> EXPERIMENTAL_OWNER_CACHE = new HashMap<>();

    /**
     * The order here is the order presentFeatures returns. The first five entries own whole
     * top-level sections; the rest own experimental or effects keys by prefix. Entries without
     * prefixes can never be picked by prefix matching, but they can still show up as a registry
     * parent of another entry.
     */
    private static final List<Feature> FEATURES = List.of(
            section("bloom", "Bloom", "Lighting", "bloom"),
            section("bloom_masks", "Bloom Masks", "Lighting", "bloomMasks"),
            section("rim_light", "Rim Light", "Lighting", "rimLight"),
            section("shading", "Shading", "Lighting", "shading"),
            section("colored_lighting", "Colored Lighting", "Lighting", "coloredLight"),
            experimental("shine_effects_master", "Shine Effects Master", "Core", "enabled"),
            experimental("particles", "Particles", "Particles", "softParticles"),
            experimental("water_reflections", "Water Reflections", "Lighting", "waterReflection"),
            experimental("world_shadow", "World Shadow", "Lighting", "worldShadow"),
            experimental("canopy_shade", "Canopy Shade", "Lighting", "canopyShade"),
            experimental("plant_contact_shadows", "Plant Contact Shadows", "Lighting", "plantContactShadow"),
            experimental("god_rays", "God Rays", "Lighting", "godRay"),
            experimental("sky_volumetric_rays", "Sky Volumetric Lighting", "Lighting", "skyVolumetricRay"),
            experimental("chunks_fade", "Chunks Fade", "Lighting", "chunksFade"),
            experimental("block_motion", "Block Motion", "Lighting", "blockMotion"),
            experimental("biome_colors", "Biome Colors", "World", "biomeColors", "defaultBiomeColors",
                    "biomeTint", "enhancedBiomeBlend"),
            experimental("leaf_block_colors", "Leaf Block Colors", "World", "leafBlockColors"),
            experimental("biome_noise", "Biome Noise", "World", "biomeColorNoise"),
            experimental("biome_visuals", "Biome Visuals", "World", "defaultBiomeVisuals", "biomeVisuals",
                    "worldColorPickerSavedColors", "biomeTransitionSpeed"),
            experimental("biome_fog", "Biome Fog", "World", "biomeFog"),
            experimental("sky", "Sky", "World", "sky", "sun", "moon"),
            experimental("haze", "Haze", "World", "gradient", "haze", "nightHaze", "netherHaze",
                    "fogNightColorDarkening"),
            experimental("clouds", "Clouds", "World", "cloud"),
            experimental("cloud_main_layer", "Main Cloud Layer", "World", "cloudLayer"),
            experimental("cloud_second_layer", "Second Cloud Layer", "World", "cloudSecondLayer"),
            experimental("cloud_third_layer", "Third Cloud Layer", "World", "cloudThirdLayer"),
            experimental("cloud_veil", "Cloud Veil", "World", "cloudVeil"),
            experimental("stars", "Stars", "World", "star"),
            experimental("vanilla_stars", "Vanilla Stars", "World", "vanillaStars"),
            experimental("day_stars", "Day Stars", "World", "dayStar"),
            experimental("custom_stars", "Custom Stars", "World", "customStar", "customLogoStar", "customPlanet"),
            experimental("night_noise", "Night Noise", "World", "nightSkyNoise"),
            experimental("end_sky_noise", "End Sky Noise", "World", "endSkyNoise"),
            experimental("shooting_stars", "Shooting Stars", "World", "shootingStar"),
            experimental("foliage_wind", "Foliage Wind", "World", "foliagePixelWind"),
            experimental("grass_blades", "Grass Blades", "World", "grassBlades", "surfaceMovementVariationGrassBlades"),
            experimental("shore_foam", "Shore Foam", "World", "shoreFoam"),
            experimental("water_caustics", "Water Caustics", "World", "terrainCaustics", "underwaterCaustic"),
            experimental("underwater_polish", "Underwater Polish", "World", "underwaterPolish", "underwaterColorRolloff"),
            experimental("lava_noise", "Lava Noise", "World", "lavaNoise"),
            experimental("heat_distortion", "Distortion Effects", "World"),
            experimental("heat_haze", "Heat Haze", "World", "heatHaze", "heatUseShimmer", "heatShimmer"),
            experimental("layered_atmosphere", "Layered Atmosphere", "World", "layeredAtmosphere"),
            experimental("cold_refraction", "Cold Refraction", "World", "coldRefraction"),
            experimental("chromatic_refraction", "Chromatic Refraction", "World", "chromaticRefraction"),
            experimental("psychedelic_refraction", "Psychedelic Refraction", "World", "psychedelicRefraction"),
            experimental("psychedelic_afterimage", "Psychedelic Afterimage", "World", "psychedelicAfterimage"),
            experimental("fog_fx", "Fog FX", "Particles", "fogFx"),
            experimental("mist", "Mist", "Particles", "mist"),
            experimental("ground_mist", "Ground Mist", "Particles", "groundMist"),
            experimental("desert_dust", "Desert Dust", "Particles", "desertDustEnabled"),
            experimental("desert_dust_particles", "Desert Dust Particles", "Particles", "desertDust"),
            experimental("lava_particles", "Lava Particles", "Particles"),
            experimental("lava_steam", "Lava Steam", "Particles", "lavaSteam"),
            experimental("lava_embers", "Lava Embers", "Particles", "lavaEmber"),
            experimental("lava_pop", "Lava Pops", "Particles", "lavaPop"),
            experimental("lava_big_pop", "Big Lava Pops", "Particles", "lavaPopBig"),
            experimental("lava_small_pop", "Small Lava Pops", "Particles", "lavaPopSmall"),
            experimental("lava_spray", "Lava Spray", "Particles", "lavaSpray"),
            experimental("lava_droplets", "Lava Droplets", "Particles", "lavaDroplet"),
            experimental("glowing_ash", "Glowing Ash", "Particles", "glowingAsh"),
            experimental("wind_particles", "Wind Particles", "Particles", "wind"),
            experimental("passive_leaves", "Passive Leaves", "Particles", "passiveLeaves"),
            experimental("falling_leaves", "Falling Leaves", "Particles", "fallingLeaves"),
            experimental("leaf_gusts", "Leaf Gusts", "Particles", "leafGust"),
            experimental("nature_light_rays", "Ambient Light Rays", "Particles", "worldAmbienceLightRay"),
            experimental("distant_light_rays", "Distant Light Rays", "Particles", "worldAmbienceDistantLightRay"),
            experimental("lens_flare", "Lens Flare", "Particles", "worldAmbienceLensFlare"),
            experimental("wind_gusts", "Wind Gusts", "Particles", "worldAmbienceWind"),
            experimental("pollen", "Pollen", "Particles", "worldAmbiencePollen", "worldAmbienceWaterPollen"),
            experimental("fireflies", "Fireflies", "Particles", "worldAmbienceFirefl"),
            experimental("birds", "Birds", "Particles", "worldAmbienceBird"),
            experimental("vultures", "Vultures", "Particles", "worldAmbienceVulture", "defaultWorldAmbienceVulture"),
            experimental("butterflies", "Butterflies", "Particles", "worldAmbienceButterfl"),
            experimental("geese", "Geese", "Particles", "worldAmbienceGoose", "defaultWorldAmbienceGoose"),
            experimental("tumbleweeds", "Tumbleweeds", "Particles", "worldAmbienceTumbleweed"),
            experimental("nature_ambience_core", "Nature Ambience Core", "Particles", "worldAmbienceImport"),
            experimental("jellyfish", "Jellyfish", "Particles", "jellyfish"),
            experimental("xp_orb_trails", "XP Orb Trails", "Particles", "xpGroundTrail", "xpOrbTrail"),
            experimental("cave_dust", "Cave Dust", "Particles", "caveDust"),
            experimental("amethyst_sparkles", "Amethyst Sparkles", "Particles", "amethystSparkle"),
            experimental("lantern_torch_particles", "Lantern & Torch Particles", "Particles", "lanternTorch"),
            experimental("lantern_particles", "Lantern Particles", "Particles", "lanternParticle"),
            experimental("torch_particles", "Torch Particles", "Particles", "torchParticle"),
            experimental("wall_torch_particles", "Wall-Torch Particles", "Particles", "wallTorchParticles"),
            experimental("torch_smoke", "Modern Torch Smoke", "Particles", "torchModernSmoke"),
            experimental("end_portal_effects", "End Portal Effects", "Particles", "endPortalEffects"),
            experimental("end_portal_eye_placement", "End Portal Eye Placement", "Particles", "endPortalEyePlacement"),
            experimental("end_portal_rising_burst", "End Portal Rising Burst", "Particles", "endPortalRisingBurst"),
            experimental("end_portal_light_rays", "End Portal Light Rays", "Particles", "endPortalLightRay"),
            experimental("end_portal_fireflies", "End Portal Fireflies", "Particles", "endPortalFirefl"),
            experimental("end_dust", "End Dust", "Particles", "endDust"),
            experimental("nether_lava_dust", "Nether Lava Dust", "Particles", "netherLavaDust"),
            experimental("sculk_dust", "Sculk Dust", "Particles", "sculkDust"),
            experimental("pale_garden_effects", "Pale Garden Effects", "Particles"),
            experimental("pale_garden_dust", "Pale Garden Dust", "Particles", "paleGardenDust"),
            experimental("pale_garden_eyes", "Pale Garden Eyes", "Particles", "paleGardenEyes"),
            experimental("custom_particles", "Custom Particles", "Particles", "customParticles"),
            experimental("nether_rays", "Nether Rays", "Particles", "netherRays"),
            experimental("general_interaction", "General Interaction", "Interactive", "interactiveMob",
                    "interactiveLanding", "interactiveWind", "interactiveAmbient", "groundDecorationPopulation"),
            experimental("foliage_sway", "Foliage Sway", "Interactive", "interactiveFoliageSway",
                    "surfaceMovementVariationFoliageSway"),
            experimental("surface_imprints", "Surface Imprints", "Interactive", "surfaceImprint"),
            experimental("leaf_litter", "Leaf Litter", "Interactive", "leafLitter", "surfaceMovementVariationLeafLitter"),
            experimental("flower_litter", "Flower Litter", "Interactive", "flowerLitter"),
            experimental("petal_litter", "Petal Litter", "Interactive", "petalLitter"),
            experimental("branch_litter", "Branch Litter", "Interactive", "branchLitter"),
            experimental("pebbles", "Pebbles", "Interactive", "pebbleLitter", "beachPebble"),
            experimental("shells", "Beach Shells", "Interactive", "shellLitter"),
            experimental("water_surface_life", "Water Surface Life", "Interactive"),
            experimental("lily_pads", "Lily Pads", "Interactive", "lilyPad"),
            experimental("duckweed", "Duckweed", "Interactive", "duckweed"),
            experimental("algae_flecks", "Algae Flecks", "Interactive", "algaeFlecks"),
            experimental("lava_plates", "Lava Plates", "Interactive", "lavaPlate"),
            experimental("reactive_water", "Reactive Water", "Interactive", "reactiveWater"),
            experimental("water_splash", "Water Splash", "Interactive"),
            experimental("water_splash_impact", "Water Splash Impact", "Interactive", "reactiveWaterSplash"),
            experimental("water_trailer_splash", "Water Trailer Splash", "Interactive", "reactiveWaterTrailerSplash"),
            experimental("boat_trails", "Boat Trails & Splashes", "Interactive", "boatTrail"),
            experimental("boat_trail_splashes", "Boat Trail Splashes", "Interactive", "boatTrailSplashes"),
            experimental("boat_side_waves", "Boat Side Waves", "Interactive", "boatSideWave"),
            experimental("water_cascades", "Water Cascades", "Interactive", "waterCascade"),
            experimental("chest_bubbles", "Chest Bubbles", "Interactive", "underwaterChestBubble"),
            experimental("block_side_rain", "Block-Side Rain", "Weather", "blockSideRain"),
            experimental("custom_rain", "Custom Rain", "Weather", "customRain", "rainType"),
            experimental("clearing_rain", "Clearing Rain", "Weather", "customRainClearing"),
            experimental("light_rain", "Light Rain", "Weather", "lightRain", "defaultLightRainBiomeVisuals"),
            experimental("light_rain_biome_visuals", "Light-Rain Biome Visuals", "Weather", "lightRainBiomeVisuals"),
            experimental("rain_puddles", "Rain Puddles", "Weather", "rainPuddle"),
            experimental("weather_particles", "Weather Particles", "Weather", "weather"),
            experimental("weather_snow_particles", "Weather Snow Particles", "Weather", "weatherSnow"),
            experimental("weather_dust_particles", "Weather Dust Particles", "Weather", "weatherDust"),
            experimental("weather_passive_snow", "Passive Snow", "Weather", "weatherPassiveSnow"),
            experimental("nether_storm", "Nether Storm", "Weather", "netherStorm"),
            experimental("rain_visuals", "Rain Visuals", "Weather", "rainBiome", "rainCloud",
                    "rainUpperCloud", "rainFog", "rainSky", "rainHaze", "thunder",
                    "defaultRainBiomeVisuals", "defaultThunderBiomeVisuals", "defaultNetherStormBiomeVisuals"),
            experimental("rain_biome_visuals", "Rain Biome Visuals", "Weather", "rainBiomeVisuals"),
            experimental("thunder_biome_visuals", "Thunder Biome Visuals", "Weather", "thunderBiomeVisuals"),
            experimental("nether_storm_biome_visuals", "Nether-Storm Biome Visuals", "Weather", "netherStormBiomeVisuals"),
            experimental("lightning_flash", "Lightning Flash", "Weather", "lightningFlash"),
            experimental("rainbow_aurora", "Rainbow & Aurora", "Weather"),
            experimental("rainbow", "Rainbow", "Weather", "rainbow"),
            experimental("aurora", "Aurora", "Weather", "aurora"),
            experimental("wet_weather", "Wet Weather", "Weather", "wetWeather"),
            experimental("depth_of_field", "Depth of Field", "Camera", "depthOfField"),
            experimental("vignette", "Vignette", "Camera", "vignette", "filmHaze"),
            experimental("camera_noise", "Camera Noise", "Camera", "cameraNoise"),
            experimental("camera_shake", "Camera Shake", "Camera", "cameraShake"),
            experimental("low_light_desaturation", "Low-Light Desaturation", "Camera", "lowLight"),
            experimental("adaptive_palette", "Adaptive Palette", "Camera", "adaptivePalette"),
            experimental("motion_blur", "Motion Blur", "Camera", "motionBlur"),
            experimental("color_grading", "Color Grading", "Camera", "colorGrading",
                    "defaultColorGrade", "saturation", "vibrance", "contrast", "warmth",
                    "lift", "gain", "useDimensionTweaks", "overworldSaturation",
                    "netherSaturation", "endSaturation", "overworldWarmth", "netherWarmth",
                    "endWarmth", "biomeColorGrade"),
            experimental("ambient_sounds", "Ambient Sounds", "Audio"),
            experimental("grass_wind_sounds", "Grass Wind Sounds", "Audio", "grassAmbientWindSound"),
            experimental("deep_dark_sounds", "Deep Dark Sounds", "Audio", "deepDarkAmbientSound"),
            experimental("firefly_sounds", "Firefly Sounds", "Audio",
                    "fireflyBushAmbientSound", "fireflyParticleAmbientSound"),
            experimental("cicada_sounds", "Cicada Sounds", "Audio", "cicadaAmbientSound"),
            EXPERIMENTAL_OTHER
    );
    /**
     * Built after FEATURES and before the validation block below. If two entries shared a key the
     * later would overwrite the earlier here, but the block then rejects the duplicate.
     */
    private static final Map<ShineFeatureKey, Feature> FEATURE_BY_KEY =
            featuresByKey();
    private static final Map<String, Feature> FEATURE_BY_ID =
            featuresById();

    static {
        // Runs once when the class loads. Any throw here fails class initialization, so every
        // later use of the catalog fails as well.
        Set<ShineFeatureKey> canonicalKeys = new LinkedHashSet<>();
        for (Feature feature : FEATURES) {
            ShineFeatureDescriptor descriptor = ShineFeatures.descriptor(feature.canonicalKey())
                    .orElseThrow(() -> new IllegalStateException(
                            "Preset owner is absent from the canonical Shine registry: "
                                    + feature.canonicalKey()));
            // Each entry must round-trip through the registry: its descriptor's key equals its own
            // key, its id equals that key's path, and no two entries share a canonical key.
            if (!descriptor.key().equals(feature.canonicalKey())
                    || !feature.id().equals(descriptor.key().path())
                    || !canonicalKeys.add(feature.canonicalKey())) {
                throw new IllegalStateException(
                        "Invalid or duplicate canonical preset owner: " + feature.id());
            }
        }
    }

    private ShinePresetFeatureCatalog() {
    }

    /**
     * Call this after mutating a root in place, or after dropping roots that should no longer be
     * held, so the next presentFeatures call recomputes instead of returning the stale
     * identity-keyed result.
     */
    static void clearCaches() {
        synchronized (PRESENT_FEATURE_CACHE) { PRESENT_FEATURE_CACHE.clear(); }
    }

    static List<Feature> features() {
        return FEATURES;
    }

    /**
     * Gives a single settings field the owner that presentFeatures and filteredRoot would use for
     * it; unmatched or null names yield the shared "Other" feature.
     */
    static Feature ownerForSetting(String fieldName) {
        return ownerForExperimentalKey(fieldName);
    }

    /**
     * A null entry counts as a preset with no features.
     */
    static List<Feature> presentFeatures(ShinePresetLibrary.Entry entry) {
        return entry == null ? List.of() : presentFeatures(entry.root());
    }

    /**
     * Returns an immutable list in FEATURES order. Null or empty roots return an empty list and
     * are not cached. The cache is checked and filled under separate locks with the scan in
     * between, so two threads may compute the same root at once; both produce equal lists and the
     * later put wins. Example: a root of {"bloom":{"r":1},"experimental":{"lavaPopBigSize":2}}
     * yields bloom and lava_big_pop, plus any catalog parents the registry lists for them.
     */
    static List<Feature> presentFeatures(JsonObject root) {
        if (root == null || root.entrySet().isEmpty()) {
            return List.of();
        }
        synchronized (PRESENT_FEATURE_CACHE) {
            List<Feature> cached = PRESENT_FEATURE_CACHE.get(root);
            if (cached != null) {
                return cached;
            }
        }
        Set<String> presentIds = new LinkedHashSet<>();
        for (Feature feature : FEATURES) {
            // Section features count only when their top-level value is a non-empty object; an
            // empty or non-object section adds nothing.
            if (!feature.isExperimental() && hasObjectSection(root, feature.section())) {
                addPresentFeatureAndParents(presentIds, feature);
            }
        }
        JsonElement experimental = root.get(EXPERIMENTAL);
        if (experimental != null && experimental.isJsonObject()) {
            for (String key : experimental.getAsJsonObject().keySet()) {
                // Every key adds a feature, because unmatched keys resolve to the "Other" entry
                // rather than to null.
                addPresentFeatureAndParents(presentIds, ownerForExperimentalKey(key));
            }
        }
        JsonElement effects = root.get(EFFECTS);
        if (effects != null && effects.isJsonObject()) {
            for (Map.Entry<String, JsonElement> domainEntry : effects.getAsJsonObject().entrySet()) {
                JsonElement domain = domainEntry.getValue();
                // Domains whose value is not an object are skipped; only object members carry
                // settings keys.
                if (domain == null || !domain.isJsonObject()) {
                    continue;
                }
                for (String key : domain.getAsJsonObject().keySet()) {
                    addPresentFeatureAndParents(presentIds, ownerForExperimentalKey(key));
                }
            }
        }

        // Rebuilding from FEATURES rather than from presentIds makes the order independent of the
        // JSON key order and of the order parents were reached.
        List<Feature> present = new ArrayList<>();
        for (Feature feature : FEATURES) {
            if (presentIds.contains(feature.id())) {
                present.add(feature);
            }
        }
        List<Feature> result = List.copyOf(present);
        synchronized (PRESENT_FEATURE_CACHE) {
            PRESENT_FEATURE_CACHE.put(root, result);
        }
        return result;
    }

    /**
     * Never modifies the given root: the work happens on a deep copy, and a null root yields an
     * empty object. Exclusion ids are trimmed and blank ones dropped; ids naming no catalog
     * feature remove nothing. A feature is removed when it is excluded itself or descends, through
     * registry parents, from an excluded feature.
     */
    static JsonObject filteredRoot(JsonObject root, Set<String> excludedIds) {
        JsonObject filtered = root == null ? new JsonObject() : root.deepCopy();
        if (excludedIds == null || excludedIds.isEmpty()) {
            return filtered;
        }
        Set<String> excluded = new LinkedHashSet<>();
        for (String id : excludedIds) {
            if (id != null && !id.isBlank()) {
                excluded.add(id.trim());
            }
        }
        for (Feature feature : FEATURES) {
            if (!feature.isExperimental() && isExcluded(feature, excluded)) {
                // Section features are removed as a whole top-level member, not key by key.
                filtered.remove(feature.section());
            }
        }
        JsonElement experimental = filtered.get(EXPERIMENTAL);
        if (experimental != null && experimental.isJsonObject()) {
            JsonObject settings = experimental.getAsJsonObject();
            // Keys are iterated over a snapshot so removals inside the loop do not disturb the
            // live key set.
            for (String key : List.copyOf(settings.keySet())) {
                if (isExcluded(ownerForExperimentalKey(key), excluded)) {
                    settings.remove(key);
                }
            }
            // A now-empty experimental object is dropped. This check runs after the loop, so an
            // object that was already empty in the source is dropped too.
            if (settings.entrySet().isEmpty()) {
                filtered.remove(EXPERIMENTAL);
            }
        }
        JsonElement effects = filtered.get(EFFECTS);
        if (effects != null && effects.isJsonObject()) {
            JsonObject domains = effects.getAsJsonObject();
            // Same key-by-key filtering as the experimental object, applied to each domain.
            // Non-object domains are left in place untouched.
            for (String domainId : List.copyOf(domains.keySet())) {
                JsonElement domainElement = domains.get(domainId);
                if (domainElement == null || !domainElement.isJsonObject()) {
                    continue;
                }
                JsonObject settings = domainElement.getAsJsonObject();
                for (String key : List.copyOf(settings.keySet())) {
                    if (isExcluded(ownerForExperimentalKey(key), excluded)) {
                        settings.remove(key);
                    }
                }
                if (settings.entrySet().isEmpty()) {
                    domains.remove(domainId);
                }
            }
            // Drops the effects wrapper once every domain under it has been removed; a root whose
            // effects held only non-object domains keeps it.
            if (domains.entrySet().isEmpty()) {
                filtered.remove(EFFECTS);
            }
        }
        return filtered;
    }

    /**
     * Keeps only requested ids, trimmed, that presentFeatures reports for this entry, so stale or
     * unknown ids drop out; null ids become the empty string before the check. The result comes
     * from Set.copyOf, so it is immutable and its iteration order is unspecified even though the
     * working set was ordered.
     */
    static Set<String> sanitizeExclusions(ShinePresetLibrary.Entry entry, Set<String> rawIds) {
        if (entry == null || rawIds == null || rawIds.isEmpty()) {
            return Set.of();
        }
        Set<String> available = new LinkedHashSet<>();
        for (Feature feature : presentFeatures(entry)) {
            available.add(feature.id());
        }
        LinkedHashSet<String> sanitized = new LinkedHashSet<>();
        for (String rawId : rawIds) {
            String id = rawId == null ? "" : rawId.trim();
            if (available.contains(id)) {
                sanitized.add(id);
            }
        }
        return Set.copyOf(sanitized);
    }

    /**
     * Lookup from registry key to catalog entry, used to turn a descriptor's parent keys back into
     * features.
     */
    private static Map<ShineFeatureKey, Feature> featuresByKey() {
        Map<ShineFeatureKey, Feature> result = new HashMap<>();
        for (Feature feature : FEATURES) {
            result.put(feature.canonicalKey(), feature);
        }
        return Map.copyOf(result);
    }

    /**
     * Lookup from id to entry, used by isExcluded to resolve the keys of excluded ids.
     */
    private static Map<String, Feature> featuresById() {
        Map<String, Feature> result = new HashMap<>();
        for (Feature feature : FEATURES) {
            result.put(feature.id(), feature);
        }
        return Map.copyOf(result);
    }

    /**
     * Adds the feature, then walks up its registry parents. The early return when the id is
     * already present both prevents duplicates and stops any parent cycle. Only parents that are
     * themselves catalog entries are added and followed, so a parent outside the catalog ends that
     * branch and its own ancestors are not reached. A null feature or a key with no descriptor
     * adds nothing further.
     */
    private static void addPresentFeatureAndParents(Set<String> presentIds, Feature feature) {
        if (feature == null || !presentIds.add(feature.id())) {
            return;
        }
        ShineFeatureDescriptor descriptor = ShineFeatures.descriptor(feature.canonicalKey())
                .orElse(null);
        if (descriptor == null) {
            return;
        }
        for (ShineFeatureKey parentKey : descriptor.parents()) {
            Feature parent = FEATURE_BY_KEY.get(parentKey);
            if (parent != null) {
                addPresentFeatureAndParents(presentIds, parent);
            }
        }
    }

    /**
     * Matches directly on id first. Otherwise the candidate is excluded if it equals or descends
     * from the key of any excluded id that names a catalog entry. For example, if the registry
     * lists clouds as a parent of cloud_main_layer, excluding "clouds" also removes cloudLayer
     * keys.
     */
    private static boolean isExcluded(Feature candidate, Set<String> excludedIds) {
        if (candidate == null || excludedIds == null || excludedIds.isEmpty()) {
            return false;
        }
        if (excludedIds.contains(candidate.id())) {
            return true;
        }
        for (String excludedId : excludedIds) {
            Feature excluded = FEATURE_BY_ID.get(excludedId);
            if (excluded != null && isSameOrDescendant(
                    candidate.canonicalKey(), excluded.canonicalKey(), new LinkedHashSet<>())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first walk upward from candidate through registry parents, looking for ancestor.
     * Unlike addPresentFeatureAndParents it follows every parent key, including those outside the
     * catalog. The visited set stops cycles by returning false on a revisit, and a key with no
     * descriptor ends that path.
     */
    private static boolean isSameOrDescendant(
            ShineFeatureKey candidate,
            ShineFeatureKey ancestor,
            Set<ShineFeatureKey> visited) {
        if (candidate.equals(ancestor)) {
            return true;
        }
        if (!visited.add(candidate)) {
            return false;
        }
        ShineFeatureDescriptor descriptor =
                ShineFeatures.descriptor(candidate).orElse(null);
        if (descriptor == null) {
            return false;
        }
        for (ShineFeatureKey parent : descriptor.parents()) {
            if (isSameOrDescendant(parent, ancestor, visited)) {
                return true;
            }
        }
        return false;
    }

    // Longest case-insensitive prefix match wins; unmatched keys fall back to EXPERIMENTAL_OTHER.
    private static Feature ownerForExperimentalKey(String key) {
        // Matching is case-insensitive on both sides, and a null key normalizes to the empty
        // string. No prefix is empty, so that string always falls through to the "Other" feature.
        String normalized = key == null ? "" : key.toLowerCase(Locale.ROOT);
        synchronized (EXPERIMENTAL_OWNER_CACHE) {
            Feature cached = EXPERIMENTAL_OWNER_CACHE.get(normalized);
            if (cached != null) {
                return cached;
            }
        }
        Feature best = EXPERIMENTAL_OTHER;
        // Starting at -1 lets any match, whatever its length, beat the fallback.
        int bestLength = -1;
        for (Feature feature : FEATURES) {
            // Only experimental entries take part. Section entries own whole sections and carry no
            // prefixes.
            if (!feature.isExperimental() || feature == EXPERIMENTAL_OTHER) {
                continue;
            }
            for (String prefix : feature.prefixes()) {
                String normalizedPrefix = prefix.toLowerCase(Locale.ROOT);
                // Only a strictly longer match replaces the current best, so among equal-length
                // matches the entry listed first in FEATURES wins. Example: "lavaPopBigSize"
                // matches "lavaPop" (7 chars) of lava_pop and "lavaPopBig" (10 chars) of
                // lava_big_pop, and lava_big_pop wins. Likewise "cloudLayerHeight" goes to
                // cloud_main_layer over clouds.
                if (normalized.startsWith(normalizedPrefix)
                        && normalizedPrefix.length() > bestLength) {
                    best = feature;
                    bestLength = normalizedPrefix.length();
                }
            }
        }
        synchronized (EXPERIMENTAL_OWNER_CACHE) {
            EXPERIMENTAL_OWNER_CACHE.put(normalized, best);
        }
        return best;
    }

    /**
     * Treats an empty object the same as an absent section, so a preset with "bloom":{} does not
     * report bloom.
     */
    private static boolean hasObjectSection(JsonObject root, String section) {
        JsonElement element = root.get(section);
        return element != null
                && element.isJsonObject()
                && !element.getAsJsonObject().entrySet().isEmpty();
    }

    /**
     * Creates an entry that owns a whole top-level section named by section and has no prefixes.
     * The entry's label and category come from the registry descriptor.
     */
    private static Feature section(String id, String label, String category, String section) {
        return canonicalFeature(id, section, List.of());
    }

    private static Feature experimental(String id, String label, String category, String... prefixes) {
        return experimental(id, label, category, List.of(prefixes));
    }

    /**
     * Creates an entry whose settings live under the experimental or effects objects and are
     * claimed by the given prefixes.
     */
    private static Feature experimental(String id, String label, String category, List<String> prefixes) {
        return canonicalFeature(id, EXPERIMENTAL, prefixes);
    }

    private static Feature canonicalFeature(
            String id,
            String section,
            List<String> prefixes) {
        // The id is resolved through the registry, so the stored id is the resolved key's path. An
        // unknown id throws while FEATURES is being built, which fails class initialization.
        ShineFeatureKey canonicalKey = ShineFeatures.resolve(id)
                .orElseThrow(() -> new IllegalStateException(
                        "Preset feature is absent from the canonical Shine registry: "
                                + id));
        ShineFeatureDescriptor descriptor = ShineFeatures.descriptor(canonicalKey)
                .orElseThrow(() -> new IllegalStateException(
                        "Preset feature has no canonical descriptor: " + canonicalKey));
        // Maps the registry's category to the display name kept on the entry; the switch
        // expression must cover every constant of the category enum.
        String category = switch (descriptor.category()) {
            case CORE -> "Core";
            case LIGHTING -> "Lighting";
            case WORLD -> "World";
            case PARTICLES -> "Particles";
            case INTERACTION -> "Interactive";
            case WEATHER -> "Weather";
            case CAMERA -> "Camera";
            case SOUND -> "Audio";
            case CUSTOM -> "Other";
        };
        return new Feature(
                descriptor.key().path(),
                descriptor.displayName(),
                category,
                section,
                prefixes,
                descriptor.key());
    }

    /**
     * One catalog entry. Section is either a top-level section name or "experimental", and
     * prefixes are the settings-key prefixes it owns when experimental.
     */
    record Feature(
            String id,
            String label,
            String category,
            String section,
            List<String> prefixes,
            ShineFeatureKey canonicalKey
    ) {
        /**
         * Normalizes inputs so every field except canonicalKey is non-null: text is trimmed, a
         * null category becomes "Other", and prefixes become an immutable copy. A null
         * canonicalKey throws a NullPointerException.
         */
        Feature {
            id = id == null ? "" : id.trim();
            label = label == null ? "" : label.trim();
            category = category == null ? "Other" : category.trim();
            section = section == null ? "" : section.trim();
            prefixes = prefixes == null ? List.of() : List.copyOf(prefixes);
            canonicalKey = Objects.requireNonNull(canonicalKey, "canonicalKey");
        }

        boolean isExperimental() {
            return EXPERIMENTAL.equals(section);
        }
    }
}

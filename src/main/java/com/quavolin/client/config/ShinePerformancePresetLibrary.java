/*
 * Builds the performance presets: five built-in tiers made by scaling workload settings of a
 * bundled reference configuration, plus user JSON presets from a folder in the Fabric config
 * directory. A Settings value bundles the bloom, shading, colored-light and experimental configs;
 * capture turns it into a JSON root that keeps only whitelisted fields, with experimental fields
 * split into per-domain objects under "effects". applyTo overlays a preset's whitelisted values
 * onto copies of a base, saveSettings persists the result and runs each config's change hooks, and
 * matchingPreset finds a preset equal to the current settings within a small numeric tolerance.
 * The static field order matters: the key sets must be initialized before EXPERIMENTAL_KEYS and
 * the feature index are computed from them.
 */
package com.quavolin.client.config;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatureKey;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigDomains;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalPostProcessor;
import com.quavolin.client.render.BloomPostProcessor;
import com.quavolin.client.render.LevelRendererRebuilds;
import com.quavolin.client.shading.ShadingConfig;
import com.quavolin.client.shading.ShadingConfigManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Holds only static members and nested records; every path into and out of preset JSON goes
 * through capture or comparableRoot so that the same whitelists apply to saving, loading, applying
 * and matching.
 */
final class ShinePerformancePresetLibrary {
    /**
     * Shared by reading, export writing and the object-to-tree conversions used for capturing and
     * merging; pretty printing only affects exported files.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Written into every exported file next to name and description; comparableRoot drops it
     * again, so it plays no part in matching.
     */
    private static final String SCHEMA = "shine-performance-preset-v2";
    /**
     * Read on each ultraReferenceSettings call; a missing or empty resource makes that call, and
     * so builtIns and load, throw IllegalStateException.
     */
    private static final String ULTRA_REFERENCE_RESOURCE = "/assets/shine/defaults/base_preset.json";
    /**
     * Resolves to the second, so two exports with the same cleaned name inside the same second
     * resolve to the same target path.
     */
    private static final DateTimeFormatter FILE_TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss", Locale.ROOT);

    /**
     * Only these bloom fields are captured, compared and applied; every other bloom field of the
     * base settings stays as it was.
     */
    private static final Set<String> BLOOM_KEYS = Set.of(
            "blurPassCount",
            "bloomDistance"
    );
    /**
     * Empty, so the captured "shading" object is always {} and applying a preset copies no shading
     * value from it.
     */
    private static final Set<String> SHADING_KEYS = Set.of();
    /**
     * The only colored-light field a preset carries; builtIn snaps it to a multiple of 8 in
     * scaleColoredLight.
     */
    private static final Set<String> COLORED_LIGHT_KEYS = Set.of("scanRadius");

    // Candidate experimental fields; the registered domain field mappings are
    // added to these before the performance fields are selected.
    private static final Set<String> EXPERIMENTAL_CANDIDATE_KEYS = new LinkedHashSet<>(List.of(
            "cloudLayerEnabled",
            "cloudRenderDistanceScale",
            "cloudSecondLayerEnabled",
            "cloudThirdLayerEnabled",
            "cloudVeilEnabled",
            "depthOfFieldEnabled",
            "depthOfFieldSamples",
            "depthOfFieldMaxBlur",
            "motionBlurEnabled",
            "motionBlurSamples",
            "motionBlurMaxRadius",
            "heatHazeEnabled",
            "heatHazeDistance",
            "layeredAtmosphereEnabled",
            "layeredAtmosphereStrength",
            "coldRefractionEnabled",
            "coldRefractionStrength",
            "chromaticRefractionEnabled",
            "chromaticRefractionStrength",
            "psychedelicRefractionEnabled",
            "psychedelicRefractionStrength",
            "psychedelicAfterimageEnabled",
            "psychedelicAfterimageStrength",
            "psychedelicAfterimageEchoCount",
            "psychedelicAfterimageCaptureIntervalSeconds",
            "psychedelicAfterimageFadeInSeconds",
            "psychedelicAfterimageFadeOutSeconds",
            "chromaticRefractionEndFlashBoostEnabled",
            "chromaticRefractionEndFlashStrengthMultiplier",
            "chromaticRefractionEndFlashSeparationMultiplier",
            "chromaticRefractionEndFlashBlendMultiplier",
            "terrainCausticsEnabled",
            "waterReflectionsEnabled",
            "waterReflectionStyle",
            "waterReflectionColorSaturation",
            "waterReflectionContrast",
            "waterReflectionStrength",
            "waterReflectionTerrainStrength",
            "waterReflectionSkyStrength",
            "waterReflectionGrazingBoost",
            "waterReflectionPixelResolution",
            "waterReflectionMotionStrength",
            "waterReflectionMotionScale",
            "waterReflectionMotionSpeed",
            "waterReflectionMotionDirection",
            "waterReflectionWakeInfluence",
            "waterReflectionFoamSuppression",
            "waterReflectionSurfaceRoughness",
            "waterReflectionRippleStretch",
            "waterReflectionSunGlintStrength",
            "waterReflectionSunGlintSharpness",
            "waterReflectionDepthAbsorption",
            "waterReflectionShallowClarity",
            "waterReflectionBodySaturation",
            "waterReflectionBodyDarkness",
            "waterReflectionCloudsEnabled",
            "waterReflectionCaptureResolution",
            "waterReflectionRange",
            "waterReflectionUpdateInterval",
            "waterReflectionFocusStability",
            "waterReflectionHeightTolerance",
            "shoreFoamEnabled",
            "chunksFadeEnabled",
            "chunksFadeSeconds",
            "chunksFadeStartVisibility",
            "chunksFadeCurve",
            "godRaysEnabled",
            "godRaysSamples",
            "customRainDensity",
            "customRainStormDensity",
            "customRainSpawnRange",
            "customRainParticleCap",
            "customRainSurfaceSplashDensity",
            "customRainSurfaceSplashRange",
            "customRainSurfaceSplashCap",
            "customRainClearingDensity",
            "customRainClearingSpawnRange",
            "customRainClearingParticleCap",
            "rainPuddlesEnabled",
            "rainPuddleDensity",
            "rainPuddleParticleCap",
            "rainPuddleSpawnRange",
            "rainPuddleScanAttempts",
            "weatherParticlesEnabled",
            "weatherVanillaSnowEnabled",
            "weatherParticleCap",
            "weatherSnowDensity",
            "weatherPassiveSnowEnabled",
            "weatherPassiveSnowDensity",
            "weatherPassiveSnowParticleCap",
            "weatherSnowSpawnRange",
            "weatherSnowSpawnHeight",
            "weatherSnowRotationEnabled",
            "weatherSnowRotationChance",
            "weatherSnowRotationSpeed",
            "weatherSnowRotationVariation",
            "weatherSnowSwayStrength",
            "weatherSnowSwaySpeed",
            "weatherSnowRandomDrift",
            "weatherSnowFallAngle",
            "weatherDustDensity",
            "weatherDustSpawnRange",
            "netherStormParticlesEnabled",
            "netherStormParticleDensity",
            "netherStormParticleSpawnRange",
            "caveDustEnabled",
            "caveDustDensity",
            "caveDustParticleCap",
            "caveDustSpawnRange",
            "fogFxEnabled",
            "fogFxDensity",
            "fogFxViewDistance",
            "fogFxDepthDistance",
            "fogFxParticleCap",
            "fogFxCaveAirAmount",
            "mistEnabled",
            "mistDensity",
            "mistViewDistance",
            "mistDepthDistance",
            "mistParticleCap",
            "mistSkyEnabled",
            "mistSkyDensity",
            "mistSkyRange",
            "mistNetherStormDensityBoost",
            "mistNetherStormSkyDensityBoost",
            "groundMistEnabled",
            "groundMistDensity",
            "groundMistWetBiomeDensityBoost",
            "groundMistNightDensityBoost",
            "groundMistRainDensityBoost",
            "groundMistViewDistance",
            "groundMistParticleCap",
            "lavaSteamEnabled",
            "lavaSteamDensity",
            "lavaSteamParticleCap",
            "lavaSteamSpawnRange",
            "lavaEmbersEnabled",
            "lavaEmberDensity",
            "lavaEmberParticleCap",
            "lavaEmberSpawnRange",
            "lavaSprayEnabled",
            "lavaSprayBurstRate",
            "lavaSprayParticleCap",
            "lavaSpraySpawnRange",
            "lavaSpraySolidImpactSoundEnabled",
            "lavaSpraySolidImpactSmokeEnabled",
            "lavaSpraySolidImpactSmokeCount",
            "lavaDropletSplashEnabled",
            "lavaDropletSplashParticleCap",
            "glowingAshEnabled",
            "glowingAshDensity",
            "glowingAshParticleCap",
            "glowingAshSpawnRange",
            "passiveLeavesEnabled",
            "passiveLeavesDensity",
            "passiveLeavesParticleCap",
            "passiveLeavesSpawnRange",
            "fallingLeavesEnabled",
            "fallingLeavesDensity",
            "fallingLeavesDeadChorusDensity",
            "fallingLeavesParticleCap",
            "fallingLeavesSpawnRange",
            "fallingLeavesScanAttempts",
            "leafGustBurstsEnabled",
            "leafGustBurstDensity",
            "leafGustBurstParticleCap",
            "leafGustBurstSpawnRange",
            "leafGustBurstLeafCount",
            "interactiveWindWavesEnabled",
            "interactiveFoliageSwayEnabled",
            "interactiveFoliageSwayRange",
            "foliagePixelWindEnabled",
            "grassBladesEnabled",
            "grassBladesDensity",
            "grassBladesMicroTuftsEnabled",
            "grassBladesMicroTuftFrequency",
            "grassBladesMicroTuftCount",
            "grassBladesLodEnabled",
            "grassBladesFullDetailDistance",
            "grassBladesRenderDistance",
            "grassBladesFarDensity",
            "grassBladesAdaptiveGeometryEnabled",
            "surfaceImprintsEnabled",
            "surfaceImprintDensity",
            "surfaceImprintParticleCap",
            "surfaceImprintRange",
            "leafLitterEnabled",
            "leafLitterDensity",
            "leafLitterParticleCap",
            "leafLitterSpawnRange",
            "leafLitterScanAttempts",
            "flowerLitterEnabled",
            "flowerLitterDensity",
            "flowerLitterParticleCap",
            "flowerLitterSpawnRange",
            "flowerLitterScanAttempts",
            "petalLitterEnabled",
            "petalLitterDensity",
            "petalLitterParticleCap",
            "petalLitterSpawnRange",
            "petalLitterScanAttempts",
            "branchLitterEnabled",
            "branchLitterDensity",
            "branchLitterParticleCap",
            "branchLitterSpawnRange",
            "branchLitterScanAttempts",
            "pebbleLitterEnabled",
            "pebbleLitterDensity",
            "pebbleLitterParticleCap",
            "pebbleLitterSpawnRange",
            "pebbleLitterScanAttempts",
            "beachPebbleLitterEnabled",
            "beachPebbleLitterDensity",
            "beachPebbleLitterParticleCap",
            "beachPebbleLitterSpawnRange",
            "beachPebbleLitterScanAttempts",
            "shellLitterEnabled",
            "shellLitterDensity",
            "shellLitterParticleCap",
            "shellLitterSpawnRange",
            "shellLitterScanAttempts",
            "lilyPadLitterEnabled",
            "lilyPadLitterDensity",
            "lilyPadLitterParticleCap",
            "lilyPadLitterSpawnRange",
            "lilyPadLitterScanAttempts",
            "lavaPlateEnabled",
            "lavaPlateDensity",
            "lavaPlateParticleCap",
            "lavaPlateSpawnRange",
            "lavaPlateScanAttempts",
            "duckweedLitterEnabled",
            "duckweedLitterDensity",
            "duckweedLitterParticleCap",
            "duckweedLitterSpawnRange",
            "duckweedLitterScanAttempts",
            "algaeFlecksEnabled",
            "algaeFlecksDensity",
            "algaeFlecksPatchCap",
            "algaeFlecksSpawnRange",
            "algaeFlecksScanAttempts",
            "reactiveWaterEnabled",
            "reactiveWaterCellCap",
            "reactiveWaterRange",
            "reactiveWaterSplashEnabled",
            "reactiveWaterTrailerSplashEnabled",
            "reactiveWaterTrailerSplashParticleCap",
            "worldAmbienceImportEnabled",
            "worldAmbienceImportParticleCap",
            "worldAmbienceImportSpawnRange",
            "worldAmbienceLightRaysEnabled",
            "worldAmbienceLensFlareEnabled",
            "worldAmbienceWindGustsEnabled",
            "worldAmbienceFirefliesEnabled",
            "worldAmbienceWindDensity",
            "worldAmbienceFireflyDensity",
            "worldAmbiencePollenEnabled",
            "worldAmbiencePollenDensity",
            "worldAmbienceWaterPollenDensity",
            "worldAmbienceWaterPollenCap",
            "worldAmbienceBirdsEnabled",
            "worldAmbienceBirdDensity",
            "worldAmbienceBirdCap",
            "worldAmbienceBirdSpawnRange",
            "worldAmbienceVulturesEnabled",
            "worldAmbienceVultureCap",
            "worldAmbienceVultureSpawnRange",
            "worldAmbienceVultureRenderDistance",
            "worldAmbienceButterfliesEnabled",
            "worldAmbienceButterflyDensity",
            "worldAmbienceButterflyCap",
            "worldAmbienceButterflySpawnRange",
            "worldAmbienceGooseFlocksEnabled",
            "worldAmbienceGooseFlockCap",
            "worldAmbienceTumbleweedsEnabled",
            "worldAmbienceTumbleweedDensity",
            "worldAmbienceTumbleweedRainDensityBoost",
            "worldAmbienceTumbleweedThunderDensityBoost",
            "worldAmbienceTumbleweedCap",
            "worldAmbienceTumbleweedSpawnRange",
            "rainbowEnabled",
            "auroraEnabled",
            "starsEnabled",
            "starGlowEnabled",
            "starGlowCap",
            "customStarsEnabled",
            "customStarAmount"
    ));
    /**
     * Non-integer work amounts scaled by the tier's capScale through scaleNumber, so fractional
     * values stay fractional.
     */
    private static final Set<String> EXPLICIT_SCALAR_WORK_KEYS = Set.of(
            "lavaSprayBurstRate",
            "grassBladesMicroTuftFrequency",
            "psychedelicAfterimageEchoCount"
    );
    /**
     * Count-like work values scaled by capScale but never below 1, so no tier reduces them to
     * zero; names missing from the candidate list still need an explicit domain mapping to be
     * selected.
     */
    private static final Set<String> EXPLICIT_INTEGER_WORK_KEYS = Set.of(
            "endPortalRisingBurstCount",
            "lavaSpraySolidImpactSmokeCount",
            "leafGustBurstLeafCount",
            "leafGustBurstWindStreakCount",
            "grassBladesMicroTuftCount",
            "windAirSamples"
    );
    /**
     * Quality values scaled by sampleScale with a floor of 1, the same way as sample keys.
     */
    private static final Set<String> EXPLICIT_QUALITY_KEYS = Set.of(
            "reactiveWaterResolution"
    );
    /**
     * These match none of the name patterns, so this set is what lets them be selected; tiers then
     * overwrite them with fixed TierTuning values instead of scaling.
     */
    private static final Set<String> REFLECTION_WORK_KEYS = Set.of(
            "waterReflectionCaptureResolution",
            "waterReflectionUpdateInterval"
    );
    /**
     * Excluded from selection even where a name pattern matches, e.g. biomeFogDensity contains
     * "Density" and heatHazeDistance ends in "Distance", so presets never carry or change them.
     */
    private static final Set<String> PROTECTED_VISUAL_KEYS = Set.of(
            "biomeFogDensity",
            "depthOfFieldFocusRange",
            "heatHazeDistance",
            "layeredAtmosphereMaxDistance",
            "coldRefractionMaxDistance",
            "chromaticRefractionMaxDistance",
            "psychedelicRefractionMaxDistance",
            "lightningFlashTriggerRange",
            "godRaysDensity",
            "skyVolumetricRaysDensity",
            "waterCascadeSoundRange",
            "worldAmbienceBirdCallRange"
    );
    /**
     * Must stay below every key set it reads; static initializers run in textual order, and moving
     * this line up would hand selectPerformanceFields null sets.
     */
    private static final Set<String> EXPERIMENTAL_KEYS = selectPerformanceFields();
    /**
     * Built from EXPERIMENTAL_KEYS, so it must follow that field; any selected field without a
     * canonical owner fails initialization of the whole class.
     */
    private static final Map<ShineFeatureKey, Set<String>> EXPERIMENTAL_FIELDS_BY_FEATURE =
            indexCanonicalPerformanceFields();

    /**
     * Not instantiable; all behaviour is static.
     */
    private ShinePerformancePresetLibrary() {
    }

    /**
     * Returns built-ins first, then user presets ordered by lower-cased file name; with no preset
     * folder only the built-ins come back.
     */
    static List<Entry> load() {
        List<Entry> entries = new ArrayList<>(builtIns());
        Path directory = presetDirectory();
        if (!Files.isDirectory(directory)) {
            return entries;
        }

        // The stream holds an open directory handle, so it is closed by try-with-resources; an
        // IOException from opening the listing is logged and the entries collected so far are
        // still returned.
        try (Stream<Path> stream = Files.list(directory)) {
            // Only regular files whose name ends in ".json" in any letter case are read;
            // subfolders and other files are ignored.
            stream.filter(path -> Files.isRegularFile(path)
                            && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .forEach(path -> {
                        // Each file is read on its own, so a malformed or empty preset is logged
                        // and skipped without dropping the others.
                        try {
                            entries.add(read(path));
                        } catch (Exception exception) {
                            BloomMod.LOGGER.error("Failed to read Shine performance preset {}.", path, exception);
                        }
                    });
        } catch (IOException exception) {
            BloomMod.LOGGER.error("Failed to list Shine performance presets.", exception);
        }
        return entries;
    }

    /**
     * True in a development environment or whenever the flag file exists in the config directory;
     * the file's content is never read.
     */
    static boolean authoringToolsVisible() {
        return FabricLoader.getInstance().isDevelopmentEnvironment()
                || Files.exists(authoringFlag());
    }

    /**
     * Bloom is taken through BloomConfig.copy(), the other three as returned by their managers'
     * get().
     */
    static Settings currentSettings() {
        return new Settings(
                BloomConfig.copy(),
                ShadingConfigManager.get(),
                ColoredLightConfigManager.get(),
                ExperimentalConfigManager.get()
        );
    }

    /**
     * A null base or entry returns base unchanged, which can itself be null; otherwise the preset
     * is merged into the copy() of each base section and base's own objects are not passed to
     * mergeInto.
     */
    static Settings applyTo(Settings base, Entry entry) {
        if (base == null || entry == null) {
            return base;
        }
        BloomConfig.Data bloom = base.bloom().copy();
        ShadingConfig shading = base.shading().copy();
        ColoredLightConfig coloredLight = base.coloredLight().copy();
        ExperimentalConfig experimental = base.experimental().copy();
        mergeInto(bloom, shading, coloredLight, experimental, entry.root());
        return new Settings(bloom, shading, coloredLight, experimental);
    }

    /**
     * A null argument does nothing; each section is stored in turn and followed by its own hook,
     * and the level rebuild comes last.
     */
    static void saveSettings(Settings settings) {
        if (settings == null) {
            return;
        }
        // Keep the previous shading state so the change hook can compare it
        // with the newly saved one.
        ShadingConfig oldShading = ShadingConfigManager.get();

        // Bloom is set and saved before BloomPostProcessor is told, so the processor sees the new
        // values.
        BloomConfig.set(settings.bloom());
        BloomConfig.save();
        BloomPostProcessor.onConfigSaved();
        // Saving first and then calling applyChangesBetween with the old and new shading gives the
        // hook both states to compare.
        ShadingConfigManager.setAndSave(settings.shading());
        ShadingConfigManager.applyChangesBetween(oldShading, settings.shading());
        ColoredLightConfigManager.setAndSave(settings.coloredLight());
        ExperimentalConfigManager.setAndSave(settings.experimental());
        ExperimentalPostProcessor.onConfigSaved();
        rebuildLevel();
    }

    /**
     * A null or blank name becomes "Custom Performance"; the directory is created if missing, and
     * the returned path names the file just written.
     */
    static Path export(Settings settings, String name, String description) throws IOException {
        String displayName = name == null || name.isBlank() ? "Custom Performance" : name.trim();
        String baseFileName = safeFileBase(displayName);
        Path directory = presetDirectory();
        Files.createDirectories(directory);

        // The settings are captured first, then schema, name and description are added at root
        // level beside the config sections.
        JsonObject root = capture(settings);
        root.addProperty("schema", SCHEMA);
        root.addProperty("name", displayName);
        root.addProperty("description", description == null ? "" : description.trim());

        // Example: name "My Preset!" gives the base "my_preset_" and a file
        // my_preset__<yyyyMMdd_HHmmss>.json, so repeated exports with the same name normally get
        // distinct files.
        Path target = directory.resolve(baseFileName + "_" + LocalDateTime.now().format(FILE_TIMESTAMP) + ".json");
        // GSON streams the tree into the writer that ShineAtomicFiles.writeUtf8 supplies for the
        // target path.
        ShineAtomicFiles.writeUtf8(target, writer -> GSON.toJson(root, writer));
        return target;
    }

    /**
     * Returns the first entry, in list order, whose comparable root equals the captured settings,
     * or null if none does; with load's ordering a built-in wins over an identical user file.
     */
    static Entry matchingPreset(Settings settings, List<Entry> entries) {
        // Both sides go through comparableRoot, so name, description, schema and non-whitelisted
        // fields never affect the comparison.
        JsonObject current = comparableRoot(capture(settings));
        for (Entry entry : entries) {
            if (sameJson(current, comparableRoot(entry.root()))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Builds an entry whose id is the absolute, normalized path and whose root is already reduced
     * by comparableRoot.
     */
    private static Entry read(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            // GSON returns null for an empty file; turning that into an exception lets load log
            // and skip it.
            if (root == null) {
                throw new JsonParseException("empty performance preset");
            }

            // getFileName is null only for a root path; the fixed name covers that case.
            String fileName = path.getFileName() == null
                    ? "performance_preset"
                    : path.getFileName().toString();
            // The ".json" suffix is stripped case-insensitively for the fallback, e.g. "Fast.JSON"
            // becomes "Fast" when the file has no usable "name".
            String fallbackName = fileName.toLowerCase(Locale.ROOT).endsWith(".json")
                    ? fileName.substring(0, fileName.length() - 5)
                    : fileName;
            String displayName = stringValue(root, "name", fallbackName);
            String description = stringValue(root, "description", "");
            return new Entry(
                    path.toAbsolutePath().normalize().toString(),
                    displayName,
                    description,
                    comparableRoot(root),
                    false
            );
        }
    }

    /**
     * Every tier is derived from the same bundled reference, read afresh on each call. TierTuning
     * arguments are, in order: cap, density, range, sample and colored-light scales, bloom passes,
     * reflection capture resolution, range and update interval. Ultra keeps scale 1.0 and the
     * reference's own passes and reflection values; Low, for example, multiplies caps by 0.50,
     * densities by 0.65 and ranges by 0.60, uses one blur pass, capture resolution 512, range 72
     * and interval 2.
     */
    static List<Entry> builtIns() {
        Settings ultra = ultraReferenceSettings();
        return List.of(
                builtIn("builtin:perf_ultra", "Ultra",
                        "Shine Default workload with every visual choice preserved.",
                        ultra, new TierTuning(1.00, 1.00, 1.00, 1.00, 1.00, ultra.bloom().blurPassCount,
                                ultra.experimental().waterReflectionCaptureResolution,
                                ultra.experimental().waterReflectionRange,
                                ultra.experimental().waterReflectionUpdateInterval)),
                builtIn("builtin:perf_high", "High",
                        "Very small workload cuts with the same effects and cloud appearance.",
                        ultra, new TierTuning(0.90, 0.95, 0.90, 0.85, 0.84, 2, 1024, 112, 1)),
                builtIn("builtin:perf_medium", "Medium",
                        "Balanced caps, distances, and sampling without disabling effects.",
                        ultra, new TierTuning(0.72, 0.82, 0.78, 0.65, 0.67, 1, 512, 96, 1)),
                builtIn("builtin:perf_low", "Low",
                        "Stronger workload limits while preserving Shine's visual identity.",
                        ultra, new TierTuning(0.50, 0.65, 0.60, 0.45, 0.42, 1, 512, 72, 2)),
                builtIn("builtin:perf_max", "Max Performance",
                        "Lowest practical caps and ranges without turning effects off.",
                        ultra, new TierTuning(0.32, 0.48, 0.45, 0.30, 0.25, 1, 256, 48, 4))
        );
    }

    /**
     * Starts from capture(ultra), so only whitelisted fields exist to be scaled; shading is left
     * as captured.
     */
    private static Entry builtIn(String id, String name, String description,
                                 Settings ultra, TierTuning tuning) {
        JsonObject root = capture(ultra);
        // capture always adds "bloom" and "coloredLight" objects, so section returns those
        // attached objects and the in-place edits land in root.
        JsonObject bloom = section(root, "bloom");
        scaleBloom(bloom, tuning.rangeScale(), tuning.bloomPasses());

        JsonObject coloredLight = section(root, "coloredLight");
        scaleColoredLight(coloredLight, tuning.coloredLightScale());

        // Experimental values are flattened from their domains, scaled, then split back into
        // domains, because the scaling rules work on flat field names.
        JsonObject experimental = experimentalSettings(root);
        scaleExperimental(experimental, tuning);
        setExperimentalSettings(root, experimental);

        return new Entry(id, name, description, comparableRoot(root), true);
    }

    /**
     * blurPassCount is replaced only if the captured bloom object has it; bloomDistance is scaled
     * by the tier's range scale, e.g. 100.0 at Medium (0.78) becomes 78.0.
     */
    private static void scaleBloom(JsonObject bloom, double rangeScale, int passes) {
        setInt(bloom, "blurPassCount", passes);
        scaleNumber(bloom, "bloomDistance", rangeScale);
    }

    private static void scaleColoredLight(JsonObject coloredLight, double rangeScale) {
        // Round the scaled radius to a multiple of 8, then clamp it to [8, 512].
        JsonElement radius = coloredLight.get("scanRadius");
        // A missing or non-numeric radius is left as it is.
        if (radius == null || !radius.isJsonPrimitive() || !radius.getAsJsonPrimitive().isNumber()) {
            return;
        }
        // Example: radius 128 at Low (0.42) gives 53.76, divided by 8 is 6.72, rounded to 7, times
        // 8 is 56. Even at scale 1.0 a radius off the grid moves, e.g. 100 becomes 104.
        int scaled = (int) Math.round(radius.getAsDouble() * rangeScale / 8.0) * 8;
        coloredLight.addProperty("scanRadius", Math.max(8, Math.min(512, scaled)));
    }

    /**
     * The checks are separate ifs, so a key that matches several categories gets each matching
     * scale in turn. Iterating a snapshot of the key set keeps the writes back into the same
     * object away from the loop.
     */
    private static void scaleExperimental(JsonObject experimental, TierTuning tuning) {
        for (String key : new ArrayList<>(experimental.keySet())) {
            if (isDensityKey(key)) {
                scaleNumber(experimental, key, tuning.densityScale());
            }
            if (isCapKey(key)) {
                scaleInteger(experimental, key, tuning.capScale());
            }
            if (isRangeKey(key)) {
                scaleNumber(experimental, key, tuning.rangeScale());
            }
            if (isSampleKey(key)) {
                scaleIntegerAtLeastOne(experimental, key, tuning.sampleScale());
            }
            if (EXPLICIT_SCALAR_WORK_KEYS.contains(key)) {
                scaleNumber(experimental, key, tuning.capScale());
            }
            if (EXPLICIT_INTEGER_WORK_KEYS.contains(key)) {
                scaleIntegerAtLeastOne(experimental, key, tuning.capScale());
            }
            if (EXPLICIT_QUALITY_KEYS.contains(key)) {
                scaleIntegerAtLeastOne(experimental, key, tuning.sampleScale());
            }
        }
        // Applied after scaling: waterReflectionRange, which also matches the range pattern, is
        // first scaled and then replaced here; setInt adds none of the three if the captured
        // object lacks it.
        setInt(experimental, "waterReflectionCaptureResolution", tuning.reflectionCaptureResolution());
        setInt(experimental, "waterReflectionRange", tuning.reflectionRange());
        setInt(experimental, "waterReflectionUpdateInterval", tuning.reflectionUpdateInterval());
    }

    /**
     * Hands out an immutable copy, so callers cannot change the selected field set.
     */
    static Set<String> performanceExperimentalKeys() {
        return java.util.Set.copyOf(EXPERIMENTAL_KEYS);
    }

    /**
     * The map and its sets are immutable copies made during class initialization.
     */
    static Map<ShineFeatureKey, Set<String>> performanceFieldsByFeature() {
        return EXPERIMENTAL_FIELDS_BY_FEATURE;
    }

    static String performanceSchema() {
        return SCHEMA;
    }

    /**
     * The "effects" domains of the bundled file are merged into one flat object before GSON binds
     * it to ExperimentalConfig; any section GSON returns as null falls back to that config's
     * defaults().
     */
    static Settings ultraReferenceSettings() {
        // The Ultra tier is read from the bundled default preset.
        JsonObject root = readUltraReferenceRoot();
        BloomConfig.Data bloom = GSON.fromJson(section(root, "bloom"), BloomConfig.Data.class);
        ShadingConfig shading = GSON.fromJson(section(root, "shading"), ShadingConfig.class);
        ColoredLightConfig coloredLight =
                GSON.fromJson(section(root, "coloredLight"), ColoredLightConfig.class);
        ExperimentalConfig experimental = GSON.fromJson(
                ExperimentalConfigDomains.mergeSettings(section(root, "effects")),
                ExperimentalConfig.class
        );
        return new Settings(
                bloom == null ? BloomConfig.defaults() : bloom.copy(),
                shading == null ? ShadingConfig.defaults() : shading.copy(),
                coloredLight == null ? ColoredLightConfig.defaults() : coloredLight.copy(),
                experimental == null ? ExperimentalConfig.defaults() : experimental.copy()
        );
    }

    private static JsonObject readUltraReferenceRoot() {
        // The resource is resolved against the class's own loader with an absolute path and closed
        // by try-with-resources.
        try (InputStream input = ShinePerformancePresetLibrary.class.getResourceAsStream(ULTRA_REFERENCE_RESOURCE)) {
            if (input == null) {
                throw new IOException("Bundled Shine Default preset is missing.");
            }
            try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                JsonObject root = GSON.fromJson(reader, JsonObject.class);
                if (root == null) {
                    throw new JsonParseException("Bundled Shine Default preset is empty.");
                }
                return root;
            }
        } catch (IOException | JsonParseException exception) {
            // Both a missing resource and unreadable or empty JSON surface as an unchecked
            // IllegalStateException, so callers such as builtIns need no checked handling.
            throw new IllegalStateException(
                    "Unable to read the bundled Shine Default performance reference.",
                    exception
            );
        }
    }

    /**
     * Selects the explicitly mapped experimental fields that control workload:
     * densities, caps, ranges, samples and the listed work keys, excluding
     * toggles and protected visual settings.
     */
    private static Set<String> selectPerformanceFields() {
        // Insertion order is kept: candidate keys first, then any extra keys from the domain field
        // mappings; duplicates collapse.
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        LinkedHashSet<String> candidates = new LinkedHashSet<>(EXPERIMENTAL_CANDIDATE_KEYS);
        candidates.addAll(ExperimentalConfigDomains.fieldMappings().keySet());
        for (String key : candidates) {
            // A candidate without an explicit domain mapping is skipped even when its name would
            // qualify.
            if (!ExperimentalConfigDomains.hasExplicitMapping(key)) {
                continue;
            }
            // Example: cloudRenderDistanceScale matches no pattern and is dropped, mistSkyRange
            // ends in "Range" and is kept, any "HeightRange" name is dropped despite that ending,
            // and waterReflectionUpdateInterval is kept only through REFLECTION_WORK_KEYS.
            if (!key.endsWith("Enabled")
                    && !key.endsWith("FarFadeRange")
                    && !key.endsWith("HeightRange")
                    && !key.endsWith("VerticalRange")
                    && !PROTECTED_VISUAL_KEYS.contains(key)
                    && (isDensityKey(key)
                    || isCapKey(key)
                    || isRangeKey(key)
                    || isSampleKey(key)
                    || EXPLICIT_SCALAR_WORK_KEYS.contains(key)
                    || EXPLICIT_INTEGER_WORK_KEYS.contains(key)
                    || EXPLICIT_QUALITY_KEYS.contains(key)
                    || REFLECTION_WORK_KEYS.contains(key))) {
                selected.add(key);
            }
        }
        return Collections.unmodifiableSet(selected);
    }

    /**
     * Groups the selected fields by the canonical feature key that owns each setting.
     */
    private static Map<ShineFeatureKey, Set<String>> indexCanonicalPerformanceFields() {
        LinkedHashMap<ShineFeatureKey, LinkedHashSet<String>> mutable = new LinkedHashMap<>();
        for (String field : EXPERIMENTAL_KEYS) {
            ShineFeatureKey owner = ShinePresetFeatureCatalog.ownerForSetting(field).canonicalKey();
            // A field whose owner resolves to SHINE_EFFECTS_OTHER stops class initialization with
            // this error rather than being indexed.
            if (ShineFeatures.SHINE_EFFECTS_OTHER.equals(owner)) {
                throw new ExceptionInInitializerError(
                        "Performance preset field has no canonical feature owner: " + field
                );
            }
            mutable.computeIfAbsent(owner, ignored -> new LinkedHashSet<>()).add(field);
        }
        LinkedHashMap<ShineFeatureKey, Set<String>> indexed = new LinkedHashMap<>();
        // Set.copyOf and Map.copyOf make the index immutable; their iteration order is
        // unspecified, so the grouping order is not kept.
        mutable.forEach((owner, fields) -> indexed.put(owner, Set.copyOf(fields)));
        return Map.copyOf(indexed);
    }
    /**
     * Both exports and user presets live in this folder under the Fabric config directory.
     */
    private static Path presetDirectory() {
        return FabricLoader.getInstance().getConfigDir().resolve("shine_performance_presets");
    }

    /**
     * Only the file's existence is checked by authoringToolsVisible.
     */
    private static Path authoringFlag() {
        return FabricLoader.getInstance().getConfigDir().resolve("shine_performance_authoring.flag");
    }

    /**
     * Boost and multiplier modifiers are not densities: groundMistNightDensityBoost is rejected,
     * grassBladesFarDensity is accepted.
     */
    private static boolean isDensityKey(String key) {
        return key.contains("Density") && !key.contains("Boost") && !key.contains("Multiplier");
    }

    /**
     * endsWith("Cap") already covers the longer Cap suffixes; StarAmount adds customStarAmount,
     * which has no Cap suffix.
     */
    private static boolean isCapKey(String key) {
        return key.endsWith("Cap")
                || key.endsWith("ParticleCap")
                || key.endsWith("PatchCap")
                || key.endsWith("CellCap")
                || key.endsWith("StarAmount")
                || key.endsWith("WaterPollenCap");
    }

    /**
     * endsWith("Range") and endsWith("Distance") cover most names; the contains check also catches
     * "SpawnRange" inside a longer name.
     */
    private static boolean isRangeKey(String key) {
        return key.contains("SpawnRange")
                || key.endsWith("ViewDistance")
                || key.endsWith("DepthDistance")
                || key.endsWith("Range")
                || key.endsWith("Distance");
    }

    /**
     * Covers names such as godRaysSamples and rainPuddleScanAttempts.
     */
    private static boolean isSampleKey(String key) {
        return key.endsWith("Samples") || key.endsWith("Attempts");
    }

    /**
     * Each config is turned into a GSON tree and cut down to its whitelist, so the result always
     * has bloom, shading, coloredLight and effects entries and never an "experimental" one.
     */
    private static JsonObject capture(Settings settings) {
        JsonObject root = new JsonObject();
        root.add("bloom", selectedObject(GSON.toJsonTree(settings.bloom()).getAsJsonObject(), BLOOM_KEYS));
        root.add("shading", selectedObject(GSON.toJsonTree(settings.shading()).getAsJsonObject(), SHADING_KEYS));
        root.add("coloredLight", selectedObject(
                GSON.toJsonTree(settings.coloredLight()).getAsJsonObject(), COLORED_LIGHT_KEYS));
        setExperimentalSettings(root, selectedObject(GSON.toJsonTree(settings.experimental()).getAsJsonObject(), EXPERIMENTAL_KEYS));
        return root;
    }

    /**
     * Rebuilds the same shape as capture from any preset JSON: extra root fields and
     * non-whitelisted values are dropped and a legacy "experimental" object is moved into domain
     * form, so capture output and file content compare like for like.
     */
    private static JsonObject comparableRoot(JsonObject source) {
        JsonObject root = new JsonObject();
        root.add("bloom", selectedObject(section(source, "bloom"), BLOOM_KEYS));
        root.add("shading", selectedObject(section(source, "shading"), SHADING_KEYS));
        root.add("coloredLight", selectedObject(section(source, "coloredLight"), COLORED_LIGHT_KEYS));
        setExperimentalSettings(root, selectedObject(experimentalSettings(source), EXPERIMENTAL_KEYS));
        return root;
    }

    /**
     * Presets remain a compact field-name setting map, but the user-file layout
     * may contain either a legacy {@code experimental} object or per-effect
     * {@code effects} domains. This adapter reads both and the presets are
     * always written in the domain layout.
     */
    private static JsonObject experimentalSettings(JsonObject root) {
        // A null root, or one with neither section, gives an empty object; values are deep-copied
        // so edits to the result never reach the source.
        JsonObject result = new JsonObject();
        JsonElement legacy = root == null ? null : root.get("experimental");
        if (legacy != null && legacy.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : legacy.getAsJsonObject().entrySet()) {
                result.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        JsonElement effects = root == null ? null : root.get("effects");
        if (effects != null && effects.isJsonObject()) {
            // Domain values override legacy values for the same field.
            JsonObject domainSettings = ExperimentalConfigDomains.mergeSettings(effects.getAsJsonObject());
            for (Map.Entry<String, JsonElement> entry : domainSettings.entrySet()) {
                result.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return result;
    }

    private static void setExperimentalSettings(JsonObject root, JsonObject flatSettings) {
        // Dropping the legacy key keeps a root from carrying the same fields twice.
        root.remove("experimental");
        JsonObject effects = ExperimentalConfigDomains.splitSettings(flatSettings);
        for (String key : List.copyOf(effects.keySet())) {
            // Empty domains are removed, so files and compared roots only list domains that hold
            // at least one value.
            if (effects.getAsJsonObject(key).entrySet().isEmpty()) {
                effects.remove(key);
            }
        }
        root.add("effects", effects);
    }

    /**
     * Absent and JSON-null values are both left out, so a null config field never appears in a
     * preset or in a comparison.
     */
    private static JsonObject selectedObject(JsonObject source, Set<String> keys) {
        JsonObject selected = new JsonObject();
        for (String key : keys) {
            JsonElement value = source.get(key);
            if (value != null && !value.isJsonNull()) {
                selected.add(key, value.deepCopy());
            }
        }
        return selected;
    }

    /**
     * Each target is turned into JSON, the preset's whitelisted values are written over it and the
     * result is bound back by GSON; the merged values are then copied into the objects passed in,
     * which are mutated in place.
     */
    private static void mergeInto(BloomConfig.Data bloom, ShadingConfig shading,
                                  ColoredLightConfig coloredLight,
                                  ExperimentalConfig experimental, JsonObject root) {
        JsonObject bloomJson = GSON.toJsonTree(bloom).getAsJsonObject();
        JsonObject shadingJson = GSON.toJsonTree(shading).getAsJsonObject();
        JsonObject coloredLightJson = GSON.toJsonTree(coloredLight).getAsJsonObject();
        JsonObject experimentalJson = GSON.toJsonTree(experimental).getAsJsonObject();
        copyWhitelisted(section(root, "bloom"), bloomJson, BLOOM_KEYS);
        copyWhitelisted(section(root, "shading"), shadingJson, SHADING_KEYS);
        copyWhitelisted(section(root, "coloredLight"), coloredLightJson, COLORED_LIGHT_KEYS);
        copyWhitelisted(experimentalSettings(root), experimentalJson, EXPERIMENTAL_KEYS);

        BloomConfig.Data mergedBloom = GSON.fromJson(bloomJson, BloomConfig.Data.class);
        ShadingConfig mergedShading = GSON.fromJson(shadingJson, ShadingConfig.class);
        ColoredLightConfig mergedColoredLight = GSON.fromJson(coloredLightJson, ColoredLightConfig.class);
        ExperimentalConfig mergedExperimental = GSON.fromJson(experimentalJson, ExperimentalConfig.class);
        copyBloom(mergedBloom, bloom);
        copyShading(mergedShading, shading);
        // Only scanRadius is copied back, matching the single colored-light key a preset can
        // carry.
        if (mergedColoredLight != null) {
            coloredLight.scanRadius = mergedColoredLight.scanRadius;
        }
        copyExperimental(mergedExperimental, experimental);
    }

    /**
     * A key absent or null in the preset leaves the target's current value, so a partial preset
     * changes only what it names.
     */
    private static void copyWhitelisted(JsonObject from, JsonObject to, Set<String> keys) {
        for (String key : keys) {
            JsonElement value = from.get(key);
            if (value != null && !value.isJsonNull()) {
                to.add(key, value.deepCopy());
            }
        }
    }

    /**
     * A null merge result falls back to defaults(); every bloom field is written back, but only
     * the whitelisted ones can differ from the base after the overlay.
     */
    private static void copyBloom(BloomConfig.Data source, BloomConfig.Data target) {
        BloomConfig.Data safe = source == null ? BloomConfig.defaults() : source.copy();
        target.enabled = safe.enabled;
        target.strength = safe.strength;
        target.threshold = safe.threshold;
        target.radius = safe.radius;
        target.tinyRadius = safe.tinyRadius;
        target.broadRadius = safe.broadRadius;
        target.radiusScaleVersion = safe.radiusScaleVersion;
        target.blurPassCount = safe.blurPassCount;
        target.bloomDistance = safe.bloomDistance;
        target.highlightClamp = safe.highlightClamp;
        target.softKnee = safe.softKnee;
        target.defaultLightSourceStrength = safe.defaultLightSourceStrength;
        target.defaultNonLightStrength = safe.defaultNonLightStrength;
        target.defaultEntityTextureStrength = safe.defaultEntityTextureStrength;
        target.defaultParticleStrength = safe.defaultParticleStrength;
        target.sourceStrengthOverrides = safe.sourceStrengthOverrides;
        target.sourceRadiusProfiles = safe.sourceRadiusProfiles;
        target.entityTextureStrengthOverrides = safe.entityTextureStrengthOverrides;
        target.particleStrengthOverrides = safe.particleStrengthOverrides;
    }

    /**
     * Only the three shading toggles are written back to the target.
     */
    private static void copyShading(ShadingConfig source, ShadingConfig target) {
        ShadingConfig safe = source == null ? ShadingConfig.defaults() : source.copy();
        target.blockShadingEnabled = safe.blockShadingEnabled;
        target.cloudShadingEnabled = safe.cloudShadingEnabled;
        target.entityShadingEnabled = safe.entityShadingEnabled;
    }

    /**
     * A null merge result falls back to defaults() before the whitelisted fields are moved onto
     * target.
     */
    private static void copyExperimental(ExperimentalConfig source, ExperimentalConfig target) {
        ExperimentalConfig safe = source == null ? ExperimentalConfig.defaults() : source.copy();
        JsonObject safeJson = GSON.toJsonTree(safe).getAsJsonObject();
        JsonObject targetJson = GSON.toJsonTree(target).getAsJsonObject();
        copyWhitelisted(safeJson, targetJson, EXPERIMENTAL_KEYS);
        // The whitelisted fields reach target through this call.
        mergeIntoMutableExperimental(safe, target);
    }

    /**
     * Overlays source's whitelisted fields on target's JSON, binds that, then copies each
     * whitelisted field back by reflection, so target keeps its identity and every other
     * experimental field keeps its value.
     */
    private static void mergeIntoMutableExperimental(ExperimentalConfig source, ExperimentalConfig target) {
        JsonObject targetJson = GSON.toJsonTree(target).getAsJsonObject();
        JsonObject sourceJson = GSON.toJsonTree(source).getAsJsonObject();
        copyWhitelisted(sourceJson, targetJson, EXPERIMENTAL_KEYS);
        ExperimentalConfig merged = GSON.fromJson(targetJson, ExperimentalConfig.class);
        ExperimentalConfig safeMerged = merged == null ? ExperimentalConfig.defaults() : merged.copy();
        for (String key : EXPERIMENTAL_KEYS) {
            copyExperimentalField(key, safeMerged, target);
        }
    }

    /**
     * getField finds public fields only; a missing or inaccessible field is logged as a warning
     * and skipped, so one renamed setting does not stop the rest being applied.
     */
    private static void copyExperimentalField(String key, ExperimentalConfig source, ExperimentalConfig target) {
        try {
            Field field = ExperimentalConfig.class.getField(key);
            field.set(target, field.get(source));
        } catch (ReflectiveOperationException exception) {
            BloomMod.LOGGER.warn("Missing Shine performance config field {}.", key);
        }
    }

    /**
     * Chunk geometry is only rebuilt while a world is loaded; on the title screen nothing is
     * requested.
     */
    private static void rebuildLevel() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            LevelRendererRebuilds.requestChunkGeometryRebuild();
        }
    }

    /**
     * A missing or non-object entry yields a new object that is not attached to root, so writes
     * into it are lost unless it is added back.
     */
    private static JsonObject section(JsonObject root, String key) {
        JsonElement value = root.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    /**
     * Key sets must match exactly, so a preset missing a field the current settings carry, or
     * holding an extra one, is not a match.
     */
    private static boolean sameJson(JsonObject left, JsonObject right) {
        if (!left.keySet().equals(right.keySet())) {
            return false;
        }
        for (String key : left.keySet()) {
            JsonElement leftValue = left.get(key);
            JsonElement rightValue = right.get(key);
            if (!sameElement(leftValue, rightValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null and JSON null count as equal; nested objects recurse through sameJson; anything else
     * uses JsonElement equality.
     */
    private static boolean sameElement(JsonElement left, JsonElement right) {
        if (left == null || left.isJsonNull()) {
            return right == null || right.isJsonNull();
        }
        if (right == null || right.isJsonNull()) {
            return false;
        }
        if (left.isJsonObject() && right.isJsonObject()) {
            return sameJson(left.getAsJsonObject(), right.getAsJsonObject());
        }
        if (left.isJsonPrimitive() && right.isJsonPrimitive()
                && left.getAsJsonPrimitive().isNumber() && right.getAsJsonPrimitive().isNumber()) {
            // Numbers match within 0.0001, so 0.384 and 0.38400001 are equal, as are 1 and 1.0,
            // which absorbs small floating differences after scaling.
            return Math.abs(left.getAsDouble() - right.getAsDouble()) <= 0.0001;
        }
        return left.equals(right);
    }

    private static void scaleNumber(JsonObject object, String key, double scale) {
        JsonElement value = object.get(key);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            // Scaled doubles are clamped at 0. Example: density 0.8 at 0.48 gives 0.384. An int
            // setting (such as grassBladesDensity) stays whole, or it would never match again.
            Number number = value.getAsNumber();
            // An int field serialized by toJsonTree holds an Integer, so the scaled value is
            // rounded back to a whole number, e.g. 12 at 0.65 gives 7.8 and is stored as 8.
            if (number instanceof Integer || number instanceof Long) {
                object.addProperty(key, Math.max(0, (int) Math.round(number.doubleValue() * scale)));
                return;
            }
            object.addProperty(key, Math.max(0.0, value.getAsDouble() * scale));
        }
    }

    /**
     * Always stores a whole number no lower than 0, e.g. a cap of 300 at Max Performance (0.32)
     * becomes 96, and a cap of 1 becomes 0.
     */
    private static void scaleInteger(JsonObject object, String key, double scale) {
        JsonElement value = object.get(key);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            object.addProperty(key, Math.max(0, (int) Math.round(value.getAsDouble() * scale)));
        }
    }

    /**
     * The floor of 1 keeps counts from disappearing: 8 samples at 0.30 give 2, 2 give 1 after
     * rounding 0.6, and 1 stays 1.
     */
    private static void scaleIntegerAtLeastOne(JsonObject object, String key, double scale) {
        JsonElement value = object.get(key);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            object.addProperty(key, Math.max(1, (int) Math.round(value.getAsDouble() * scale)));
        }
    }

    /**
     * Only replaces an existing key and never adds one, so fixed tier values appear only where the
     * captured reference already has that field.
     */
    private static void setInt(JsonObject object, String key, int value) {
        if (object.has(key)) {
            object.addProperty(key, value);
        }
    }

    /**
     * Non-string or blank values fall back; accepted strings are trimmed.
     */
    private static String stringValue(JsonObject root, String key, String fallback) {
        JsonElement value = root.get(key);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            String string = value.getAsString();
            if (string != null && !string.isBlank()) {
                return string.trim();
            }
        }
        return fallback;
    }

    /**
     * Lower-cases, turns each run of characters outside a-z, 0-9, dot, underscore and hyphen into
     * one underscore, strips leading dots and underscores and cuts to 48 characters. Example:
     * "...." becomes empty and so "performance_preset"; "Ünïcode" becomes "_n_code" and then
     * "n_code".
     */
    private static String safeFileBase(String name) {
        String result = name == null ? "" : name.toLowerCase(Locale.ROOT).trim()
                .replaceAll("[^a-z0-9._-]+", "_");
        while (result.startsWith(".") || result.startsWith("_")) {
            result = result.substring(1);
        }
        if (result.isBlank()) {
            return "performance_preset";
        }
        return result.length() > 48 ? result.substring(0, 48) : result;
    }

    /**
     * One snapshot of the four configs that a preset can read from or write to.
     */
    record Settings(BloomConfig.Data bloom, ShadingConfig shading,
                    ColoredLightConfig coloredLight, ExperimentalConfig experimental) {
    }

    /**
     * id is "builtin:..." for built-ins or the file's absolute path for user presets; root is
     * always in comparable form.
     */
    record Entry(String id, String name, String description, JsonObject root, boolean builtIn) {
    }

    /**
     * Per-tier multipliers and fixed values; only builtIns and the scaling methods use it.
     */
    private record TierTuning(double capScale, double densityScale, double rangeScale, double sampleScale,
                              double coloredLightScale, int bloomPasses,
                              int reflectionCaptureResolution, int reflectionRange,
                              int reflectionUpdateInterval) {
    }
}

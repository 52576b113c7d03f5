package com.quavolin.client.config;

import com.quavolin.BloomMod;
import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.render.SkyLightOcclusionRenderer;
import com.quavolin.client.experimental.render.WaterReflectionRenderer;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.shading.ShadingConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import net.fabricmc.loader.api.FabricLoader;

public final class ShineConfigScreen extends FixedScaleScreen {
    private static final Path PRESET_DIR = FabricLoader.getInstance().getConfigDir().resolve("shine_presets");
    /**
     * Last nonzero rim light mode seen. It starts at 1 and is only updated by rimLightEnabled.
     */
    private static int rememberedRimLightMode = 1;
    private final List<ShinePresetLibrary.Entry> presetEntries = new ArrayList<>();
    private final List<ShinePresetLibrary.Entry> presetStack = new ArrayList<>();
    private BloomConfig.Data toggleBloomDraft;
    private RimLightConfig toggleRimLightDraft;
    private ShadingConfig toggleShadingDraft;
    private ColoredLightConfig toggleColoredLightDraft;
    private ExperimentalConfig toggleExperimentalDraft;

    private record PresetFile(Path path, String name, String description) {}

    /**
     * Copies one zip entry into memory and fails once more than maximumBytes have been read. The
     * count is checked before each chunk is written, so the buffer never holds more than the
     * limit. An entry of exactly maximumBytes passes. For example, with a limit of 10000, a read
     * of 8192 and then another of 8192 gives a total of 16384, so it throws before the second
     * chunk is written.
     */
    private static byte[] readBoundedZipEntry(ZipInputStream zip, String name, int maximumBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maximumBytes, 8192));
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = zip.read(buffer)) != -1) {
            total += read;
            if (total > maximumBytes) {
                throw new IOException("Preset package entry is too large: " + name);
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Maps a zip entry name to a path inside PRESET_DIR, or throws. Backslashes become slashes
     * first so both separator styles face the same tests. A null name becomes "", which resolves
     * to the preset directory itself.
     */
    private static Path safePresetZipTarget(String entryName) throws IOException {
        String normalizedName = entryName == null ? "" : entryName.replace('\\', '/');
        if (normalizedName.startsWith("/") || normalizedName.contains("../") || normalizedName.contains("..\\")) {
            throw new IOException("Unsafe preset package entry: " + entryName);
        }
        Path base = PRESET_DIR.toAbsolutePath().normalize();
        // The normalized target must still start with the base. This also rejects names the string
        // tests let through, such as a bare "..".
        Path target = base.resolve(normalizedName).normalize();
        if (!target.startsWith(base)) {
            throw new IOException("Unsafe preset package entry: " + entryName);
        }
        return target;
    }

    /**
     * Only the extension is checked, without regard to case.
     */
    private static boolean isSupportedPresetImageName(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }

    /**
     * Returns the trimmed string value, or null when the root or key is missing, the value isn't a
     * JSON string (numbers and booleans included), or it is blank.
     */
    private static String jsonString(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            return null;
        }
        String value = element.getAsString().trim();
        return value.isBlank() ? null : value;
    }

    private void importPreset(Path path) throws IOException {
        ShinePresetLibrary.Entry preset = ShinePresetLibrary.read(path, false);
        reloadPresetEntries();
        if (!presetStackContains(preset)) {
            // New presets go below any leading edit layers.
            int insertIndex = 0;
            // Counts the edit layers at the top of the stack. For example, with [edit, edit, A]
            // the new preset lands at index 2, just above A.
            while (insertIndex < presetStack.size()
                    && ShinePresetStateManager.isEditLayer(presetStack.get(insertIndex))) {
                insertIndex++;
            }
            presetStack.add(insertIndex, preset);
        }
        // The stack is passed as a copy, so later edits to presetStack don't alter what was saved.
        // Chunks are rebuilt after applying, and the entries are reloaded again so the list shows
        // the saved state.
        ShinePresetStateManager.saveAndApplyStack(List.copyOf(presetStack));
        rebuildChunks();
        reloadPresetEntries();
        refreshLandingControls();
        showLandingMessage("Imported Preset");
    }

    /**
     * The check is case-insensitive and the extension is appended, never swapped. So "a.JSON" is
     * kept as it is, and "a.zip" becomes "a.zip.json". A null path gives a relative default name.
     */
    private static Path ensureJsonExtension(Path path) {
        if (path == null) {
            return Paths.get("shine_preset.json");
        }
        String fileName = path.getFileName() == null ? "" : path.getFileName().toString();
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".json")) {
            return path;
        }
        Path parent = path.getParent();
        Path withExtension = Paths.get(fileName + ".json");
        return parent == null ? withExtension : parent.resolve(withExtension);
    }

    /**
     * Same rules as ensureJsonExtension. For example, "a.json" becomes "a.json.zip".
     */
    private static Path ensureZipExtension(Path path) {
        if (path == null) {
            return Paths.get("shine_preset.zip");
        }
        String fileName = path.getFileName() == null ? "" : path.getFileName().toString();
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            return path;
        }
        Path parent = path.getParent();
        Path withExtension = Paths.get(fileName + ".zip");
        return parent == null ? withExtension : parent.resolve(withExtension);
    }

    /**
     * Case-insensitive, and false for a null path or one with no file name.
     */
    private static boolean isZipPath(Path path) {
        return path != null && path.getFileName() != null
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    /**
     * Strips only the last extension, so "pack.v2.zip" gives "pack.v2". With dot > 0, a name like
     * ".zip" is kept whole rather than becoming empty.
     */
    private static String packageStem(Path path) {
        if (path == null || path.getFileName() == null) {
            return "shine_preset";
        }
        String fileName = path.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Compares the absolute, normalized forms without touching the file system. Paths that don't
     * exist can still match, and symlinks are not followed. Null on either side gives false.
     */
    private static boolean samePath(Path first, Path second) {
        return first != null && second != null
                && first.toAbsolutePath().normalize().equals(second.toAbsolutePath().normalize());
    }

    /**
     * A missing directory gives an empty list. Files are sorted by lowercased name so the order
     * doesn't depend on case. If the listing fails, the error is logged and the list built so far
     * is returned.
     */
    private static List<PresetFile> readPresetFiles() {
        List<PresetFile> presets = new ArrayList<>();
        if (!Files.isDirectory(PRESET_DIR)) {
            return presets;
        }
        try (Stream<Path> stream = Files.list(PRESET_DIR)) {
            stream.filter(path -> Files.isRegularFile(path)
                            && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .forEach(path -> presets.add(readPresetFile(path)));
        } catch (IOException exception) {
            BloomMod.LOGGER.error("Failed to list Shine presets.", exception);
        }
        return presets;
    }

    /**
     * Any failure to read the preset falls back to the file name without ".json" and an empty
     * description. The strip is case-sensitive, so "A.JSON" keeps its full name.
     */
    private static PresetFile readPresetFile(Path path) {
        try {
            ShinePresetLibrary.Entry preset = ShinePresetLibrary.read(path, false);
            return new PresetFile(path, preset.name(), preset.description() == null ? "" : preset.description());
        } catch (Exception ignored) {
            String fileName = path.getFileName().toString();
            return new PresetFile(path, fileName.endsWith(".json")
                    ? fileName.substring(0, fileName.length() - 5) : fileName, "");
        }
    }

    private static String safePresetFileName(String name) {
        return safePresetBaseName(name) + ".json";
    }

    /**
     * Lowercases the name and trims it. Runs of characters outside a-z, 0-9, '.', '_' and '-'
     * become one underscore, and underscores at either end are dropped. For example, "  My
     * Preset!! " becomes "my_preset". A null name, or one left empty, becomes "shine_preset".
     */
    private static String safePresetBaseName(String name) {
        String sanitized = name == null ? "" : name.toLowerCase(Locale.ROOT).trim()
                .replaceAll("[^a-z0-9._-]+", "_");
        sanitized = sanitized.replaceAll("_+", "_").replaceAll("^_+|_+$", "");
        return sanitized.isBlank() ? "shine_preset" : sanitized;
    }

    /**
     * The first stack entry that matches a listed preset decides the selection. The result is 0
     * when nothing matches, including when presetEntries is empty.
     */
    private int initialPresetSelection() {
        for (ShinePresetLibrary.Entry stacked : presetStack) {
            for (int preset = 0; preset < presetEntries.size(); preset++) {
                if (samePresetEntry(stacked, presetEntries.get(preset))) {
                    return preset;
                }
            }
        }
        return 0;
    }

    /**
     * Availability is checked first, so an unsupported feature shows UNAVAILABLE even if its draft
     * flag is set.
     */
    private String toggleLabel(ToggleKind kind) {
        if (!featureToggleAvailable(kind)) {
            return "UNAVAILABLE";
        }
        return featureEnabled(kind) ? "ON" : "OFF";
    }

    private static boolean featureToggleAvailable(ToggleKind kind) {
        return switch (kind) {
            case WATER_REFLECTIONS -> waterReflectionsAvailable();
            case SKY_VOLUMETRIC_RAYS -> SkyLightOcclusionRenderer.isSupported();
            default -> true;
        };
    }

    /**
     * Only the two renderer-dependent toggles carry the experimental warning.
     */
    private static boolean featureToggleNeedsExperimentalWarning(ToggleKind kind) {
        return kind == ToggleKind.WATER_REFLECTIONS
                || kind == ToggleKind.SKY_VOLUMETRIC_RAYS;
    }

    /**
     * The availability notes take the place of the normal description only while the feature can't
     * run.
     */
    private static String featureToggleDescription(ToggleKind kind) {
        if (kind == ToggleKind.SKY_VOLUMETRIC_RAYS && !SkyLightOcclusionRenderer.isSupported()) {
            return "Unavailable while the Vulkan renderer is active.";
        }
        if (kind == ToggleKind.WATER_REFLECTIONS && !waterReflectionsAvailable()) {
            return "Unavailable with the current renderer.";
        }
        return kind.description;
    }

    private static boolean waterReflectionsAvailable() {
        return WaterReflectionRenderer.isAvailable();
    }

    /**
     * Reads the draft copies, not the live configs. Grouped toggles report ON if any of their
     * sub-flags is set. Desert dust particles and end portal effects also need their parent flag
     * set.
     */
    private boolean featureEnabled(ToggleKind kind) {
        ensureToggleDrafts();
        return switch (kind) {
            case BLOOM -> toggleBloomDraft.enabled;
            // ENABLE_RIM_LIGHT is a mode number, and any value above 0 counts as on.
            case RIM -> toggleRimLightDraft.ENABLE_RIM_LIGHT > 0;
            case SHADING -> customShadingEnabled(toggleShadingDraft);
            case COLOR -> toggleColoredLightDraft.enabled;
            case WATER_REFLECTIONS -> toggleExperimentalDraft.waterReflectionsEnabled;
            case EXPERIMENTAL -> toggleExperimentalDraft.enabled;
            case BIOME_COLORS -> toggleExperimentalDraft.biomeColorsEnabled;
            case LEAF_BLOCK_COLORS -> toggleExperimentalDraft.leafBlockColorsEnabled;
            case BIOME_NOISE -> toggleExperimentalDraft.biomeColorNoiseEnabled;
            case BIOME_FOG -> toggleExperimentalDraft.biomeFogEnabled;
            case SKY -> toggleExperimentalDraft.skyEnabled;
            case HAZE -> toggleExperimentalDraft.gradientEnabled;
            case CLOUDS -> toggleExperimentalDraft.cloudLayerEnabled;
            case CLOUD_VEIL -> toggleExperimentalDraft.cloudVeilEnabled;
            case STARS -> toggleExperimentalDraft.starsEnabled;
            case SHOOTING_STARS -> toggleExperimentalDraft.shootingStarsEnabled;
            case NIGHT_NOISE -> toggleExperimentalDraft.nightSkyNoiseEnabled;
            case END_SKY_NOISE -> toggleExperimentalDraft.endSkyNoiseEnabled;
            case WORLD_SHADOW -> toggleExperimentalDraft.worldShadowEnabled;
            case CANOPY_SHADE -> toggleExperimentalDraft.canopyShadeEnabled;
            case PLANT_CONTACT_SHADOWS -> toggleExperimentalDraft.plantContactShadowsEnabled;
            case FOLIAGE_PIXEL_WIND -> toggleExperimentalDraft.foliagePixelWindEnabled;
            case GRASS_BLADES -> toggleExperimentalDraft.grassBladesEnabled;
            case BLOCK_MOTION -> toggleExperimentalDraft.blockMotionEnabled;
            case CHUNKS_FADE -> toggleExperimentalDraft.chunksFadeEnabled;
            case SHORE_FOAM -> toggleExperimentalDraft.shoreFoamEnabled;
            case WATER_CAUSTICS -> toggleExperimentalDraft.terrainCausticsEnabled;
            case FOG_FX -> toggleExperimentalDraft.fogFxEnabled;
            case MIST -> toggleExperimentalDraft.mistEnabled;
            case GROUND_MIST -> toggleExperimentalDraft.groundMistEnabled;
            case DESERT_DUST -> toggleExperimentalDraft.desertDustEnabled;
            case DESERT_DUST_PARTICLES -> toggleExperimentalDraft.weatherParticlesEnabled
                    && toggleExperimentalDraft.weatherDustParticlesEnabled;
            case LAVA_PARTICLES -> toggleExperimentalDraft.lavaSteamEnabled
                    || toggleExperimentalDraft.lavaEmbersEnabled
                    || toggleExperimentalDraft.lavaPopBigEnabled
                    || toggleExperimentalDraft.lavaPopSmallEnabled
                    || toggleExperimentalDraft.lavaSprayEnabled
                    || toggleExperimentalDraft.lavaDropletSplashEnabled
                    || toggleExperimentalDraft.glowingAshEnabled;
            case WIND_GUSTS -> toggleExperimentalDraft.worldAmbienceWindGustsEnabled;
            case PASSIVE_LEAVES -> toggleExperimentalDraft.passiveLeavesEnabled;
            case FALLING_LEAVES -> toggleExperimentalDraft.fallingLeavesEnabled;
            case LEAF_GUSTS -> toggleExperimentalDraft.leafGustBurstsEnabled;
            case NATURE_AMBIENCE -> toggleExperimentalDraft.worldAmbienceImportEnabled
                    || toggleExperimentalDraft.worldAmbienceLightRaysEnabled
                    || toggleExperimentalDraft.worldAmbienceLensFlareEnabled;
            case POLLEN -> toggleExperimentalDraft.worldAmbiencePollenEnabled;
            case FIREFLIES -> toggleExperimentalDraft.worldAmbienceFirefliesEnabled;
            case JELLYFISH -> toggleExperimentalDraft.jellyfishEnabled;
            case XP_GROUND_TRAILS -> toggleExperimentalDraft.xpGroundTrailsEnabled;
            case CAVE_DUST -> toggleExperimentalDraft.caveDustEnabled;
            case AMETHYST_SPARKLES -> toggleExperimentalDraft.amethystSparkleEnabled;
            case LANTERN_TORCH_PARTICLES -> toggleExperimentalDraft.lanternTorchParticlesEnabled;
            case END_PORTAL_EFFECTS -> toggleExperimentalDraft.endPortalEffectsEnabled
                    && (toggleExperimentalDraft.endPortalEyePlacementEnabled
                    || toggleExperimentalDraft.endPortalRisingBurstEnabled
                    || toggleExperimentalDraft.endPortalLightRaysEnabled
                    || toggleExperimentalDraft.endPortalFirefliesEnabled);
            case END_DUST -> toggleExperimentalDraft.endDustEnabled;
            case NETHER_LAVA_DUST -> toggleExperimentalDraft.netherLavaDustEnabled;
            case NETHER_RAYS -> toggleExperimentalDraft.netherRaysEnabled;
            case SCULK_DUST -> toggleExperimentalDraft.sculkDustEnabled;
            case PALE_GARDEN_DUST -> toggleExperimentalDraft.paleGardenDustEnabled;
            case PALE_GARDEN_EYES -> toggleExperimentalDraft.paleGardenEyesEnabled;
            case CUSTOM_PARTICLES -> toggleExperimentalDraft.customParticlesEnabled;
            case BIRDS -> toggleExperimentalDraft.worldAmbienceBirdsEnabled;
            case VULTURES -> toggleExperimentalDraft.worldAmbienceVulturesEnabled;
            case BUTTERFLIES -> toggleExperimentalDraft.worldAmbienceButterfliesEnabled;
            case GEESE -> toggleExperimentalDraft.worldAmbienceGooseFlocksEnabled;
            case TUMBLEWEEDS -> toggleExperimentalDraft.worldAmbienceTumbleweedsEnabled;
            case INTERACTIVE_GENERAL -> toggleExperimentalDraft.interactiveMobDisturbanceEnabled
                    || toggleExperimentalDraft.interactiveLandingPuffEnabled
                    || toggleExperimentalDraft.interactiveWindWavesEnabled
                    || toggleExperimentalDraft.interactiveAmbientMotionEnabled;
            case FOLIAGE_SWAY -> toggleExperimentalDraft.interactiveFoliageSwayEnabled;
            case SURFACE_IMPRINTS -> toggleExperimentalDraft.surfaceImprintsEnabled;
            case LEAF_LITTER -> toggleExperimentalDraft.leafLitterEnabled;
            case FLOWERS -> toggleExperimentalDraft.flowerLitterEnabled;
            case PETALS -> toggleExperimentalDraft.petalLitterEnabled;
            case BRANCHES -> toggleExperimentalDraft.branchLitterEnabled;
            case PEBBLES -> toggleExperimentalDraft.pebbleLitterEnabled
                    || toggleExperimentalDraft.beachPebbleLitterEnabled;
            case SHELLS -> toggleExperimentalDraft.shellLitterEnabled;
            case WATER_LIFE -> toggleExperimentalDraft.lilyPadLitterEnabled
                    || toggleExperimentalDraft.duckweedLitterEnabled
                    || toggleExperimentalDraft.algaeFlecksEnabled;
            case LAVA_PLATES -> toggleExperimentalDraft.lavaPlateEnabled;
            case REACTIVE_WATER -> toggleExperimentalDraft.reactiveWaterEnabled;
            case WATER_SPLASH -> toggleExperimentalDraft.reactiveWaterTrailerSplashEnabled;
            case BOAT_TRAILS -> toggleExperimentalDraft.boatTrailSplashesEnabled
                    || toggleExperimentalDraft.boatSideWaveTrailsEnabled;
            case WATER_CASCADES -> toggleExperimentalDraft.waterCascadesEnabled;
            case CHEST_BUBBLES -> toggleExperimentalDraft.underwaterChestBubblesEnabled;
            case RAIN_VISUALS -> toggleExperimentalDraft.rainBiomeVisualsEnabled;
            case BLOCK_SIDE_RAIN -> toggleExperimentalDraft.blockSideRainEnabled;
            // Custom rain counts as on only when rainType is exactly 1.
            case CUSTOM_RAIN -> toggleExperimentalDraft.rainType == 1;
            case LIGHT_RAIN -> toggleExperimentalDraft.lightRainEnabled;
            case CLEARING_RAIN -> toggleExperimentalDraft.customRainClearingEnabled;
            case RAIN_PUDDLES -> toggleExperimentalDraft.rainPuddlesEnabled;
            case WEATHER_PARTICLES -> toggleExperimentalDraft.weatherParticlesEnabled;
            case NETHER_STORM -> toggleExperimentalDraft.netherStormEnabled;
            case GOD_RAYS -> toggleExperimentalDraft.godRaysEnabled;
            // Reports OFF when the renderer is unsupported, whatever the draft holds.
            case SKY_VOLUMETRIC_RAYS -> SkyLightOcclusionRenderer.isSupported()
                    && toggleExperimentalDraft.skyVolumetricRaysEnabled;
            case RAINBOW_AURORA -> toggleExperimentalDraft.rainbowEnabled
                    || toggleExperimentalDraft.auroraEnabled;
            case HEAT_DISTORTION -> toggleExperimentalDraft.heatHazeEnabled
                    || toggleExperimentalDraft.layeredAtmosphereEnabled
                    || toggleExperimentalDraft.coldRefractionEnabled
                    || toggleExperimentalDraft.chromaticRefractionEnabled
                    || toggleExperimentalDraft.psychedelicRefractionEnabled
                    || toggleExperimentalDraft.psychedelicAfterimageEnabled;
            case LAVA_NOISE -> toggleExperimentalDraft.lavaNoiseEnabled;
            case WET_WEATHER -> toggleExperimentalDraft.wetWeatherEnabled;
            case UNDERWATER_POLISH -> toggleExperimentalDraft.underwaterPolishEnabled;
            case DEPTH_OF_FIELD -> toggleExperimentalDraft.depthOfFieldEnabled;
            case VIGNETTE -> toggleExperimentalDraft.vignetteEnabled;
            case CAMERA_NOISE -> toggleExperimentalDraft.cameraNoiseEnabled;
            case LOW_LIGHT_DESATURATION -> toggleExperimentalDraft.lowLightDesaturationEnabled;
            case ADAPTIVE_PALETTE -> toggleExperimentalDraft.adaptivePaletteEnabled;
            case MOTION_BLUR -> toggleExperimentalDraft.motionBlurEnabled;
            case COLOR_GRADING -> toggleExperimentalDraft.colorGradingEnabled;
            case AMBIENT_SOUNDS -> toggleExperimentalDraft.grassAmbientWindSoundsEnabled
                    || toggleExperimentalDraft.deepDarkAmbientSoundEnabled
                    || toggleExperimentalDraft.fireflyBushAmbientSoundsEnabled
                    || toggleExperimentalDraft.fireflyParticleAmbientSoundsEnabled
                    || toggleExperimentalDraft.cicadaAmbientSoundsEnabled;
        };
    }

    private boolean bloomEnabled() {
        return BloomConfig.get().enabled;
    }

    /**
     * Reading the live rim light state also records its current nonzero mode. That value is
     * static, so it outlives this screen. A mode of 0 leaves the remembered value unchanged.
     */
    private boolean rimLightEnabled() {
        RimLightConfig rimLight = RimLightConfigManager.get();
        if (rimLight.ENABLE_RIM_LIGHT > 0) {
            rememberedRimLightMode = rimLight.ENABLE_RIM_LIGHT;
            return true;
        }
        return false;
    }
}

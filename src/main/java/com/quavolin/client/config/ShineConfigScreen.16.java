package com.quavolin.client.config;

import com.quavolin.BloomMod;
import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.SkyLightOcclusionRenderer;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.shading.ShadingConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ShineConfigScreen extends FixedScaleScreen {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The snapshot lives in the Fabric config directory, so it outlives the screen and the game
     * session.
     */
    private static final Path FEATURE_TOGGLE_SNAPSHOT_PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("shine_feature_toggle_snapshot.json");
    /**
     * The last nonzero rim light mode. It is static, so it is shared by every instance of this
     * screen for the session, but it is not written to disk. It starts at 1.
     */
    private static int rememberedRimLightMode = 1;
    private boolean toggleDraftDirty;
    private BloomConfig.Data toggleBloomDraft;
    private RimLightConfig toggleRimLightDraft;
    private ShadingConfig toggleShadingDraft;
    private ColoredLightConfig toggleColoredLightDraft;
    private ExperimentalConfig toggleExperimentalDraft;
    private Set<ToggleKind> previousBulkToggleSelection;
    private boolean previousBulkToggleSelectionLoaded;

    private boolean coloredLightingEnabled() {
        return ColoredLightConfigManager.get().enabled;
    }

    private boolean customShadingEnabled(com.quavolin.client.shading.ShadingConfig shading) {
        // Custom shading counts as on if any one of the three vanilla flags is off, not only when
        // all three are.
        return !shading.blockShadingEnabled || !shading.cloudShadingEnabled || !shading.entityShadingEnabled;
    }

    private boolean experimentalEnabled() {
        return ExperimentalConfigManager.get().enabled;
    }

    private void toggleFeature(ToggleKind kind) {
        setFeatureEnabled(kind, !featureEnabled(kind));
        refreshLandingControls();
    }

    private void setFeatureEnabled(ToggleKind kind, boolean enabled) {
        ensureToggleDrafts();

        switch (kind) {
            case BLOOM -> toggleBloomDraft.enabled = enabled;
            case RIM -> {
                // Only a nonzero mode is remembered, so turning rim light off twice in a row keeps
                // the earlier mode instead of storing 0.
                if (!enabled && toggleRimLightDraft.ENABLE_RIM_LIGHT > 0) {
                    rememberedRimLightMode = toggleRimLightDraft.ENABLE_RIM_LIGHT;
                }
                // Turning it back on restores the remembered mode, never less than 1. For example,
                // mode 3 is turned off (stored as 3, set to 0) and then turned on again as 3.
                toggleRimLightDraft.ENABLE_RIM_LIGHT = enabled ? Math.max(1, rememberedRimLightMode) : 0;
            }
            case SHADING -> {
                // Custom shading means the vanilla shading flags are switched off.
                toggleShadingDraft.blockShadingEnabled = !enabled;
                toggleShadingDraft.cloudShadingEnabled = !enabled;
                toggleShadingDraft.entityShadingEnabled = !enabled;
            }
            case COLOR -> toggleColoredLightDraft.enabled = enabled;
            case WATER_REFLECTIONS -> {
                // The break only leaves the switch. The dirty flag and the refresh below still
                // run, so a refused enable still counts as a change even though no field was
                // written.
                if (enabled && !waterReflectionsAvailable()) {
                    break;
                }
                toggleExperimentalDraft.waterReflectionsEnabled = enabled;
            }
            case EXPERIMENTAL -> toggleExperimentalDraft.enabled = enabled;
            case BIOME_COLORS -> toggleExperimentalDraft.biomeColorsEnabled = enabled;
            case LEAF_BLOCK_COLORS -> toggleExperimentalDraft.leafBlockColorsEnabled = enabled;
            case BIOME_NOISE -> toggleExperimentalDraft.biomeColorNoiseEnabled = enabled;
            case BIOME_FOG -> toggleExperimentalDraft.biomeFogEnabled = enabled;
            case SKY -> toggleExperimentalDraft.skyEnabled = enabled;
            case HAZE -> toggleExperimentalDraft.gradientEnabled = enabled;
            case CLOUDS -> toggleExperimentalDraft.cloudLayerEnabled = enabled;
            case CLOUD_VEIL -> toggleExperimentalDraft.cloudVeilEnabled = enabled;
            case STARS -> toggleExperimentalDraft.starsEnabled = enabled;
            case SHOOTING_STARS -> toggleExperimentalDraft.shootingStarsEnabled = enabled;
            case NIGHT_NOISE -> toggleExperimentalDraft.nightSkyNoiseEnabled = enabled;
            case END_SKY_NOISE -> toggleExperimentalDraft.endSkyNoiseEnabled = enabled;
            case WORLD_SHADOW -> toggleExperimentalDraft.worldShadowEnabled = enabled;
            case CANOPY_SHADE -> toggleExperimentalDraft.canopyShadeEnabled = enabled;
            case PLANT_CONTACT_SHADOWS -> toggleExperimentalDraft.plantContactShadowsEnabled = enabled;
            case FOLIAGE_PIXEL_WIND -> toggleExperimentalDraft.foliagePixelWindEnabled = enabled;
            case GRASS_BLADES -> toggleExperimentalDraft.grassBladesEnabled = enabled;
            case BLOCK_MOTION -> toggleExperimentalDraft.blockMotionEnabled = enabled;
            case CHUNKS_FADE -> toggleExperimentalDraft.chunksFadeEnabled = enabled;
            case SHORE_FOAM -> toggleExperimentalDraft.shoreFoamEnabled = enabled;
            case WATER_CAUSTICS -> toggleExperimentalDraft.terrainCausticsEnabled = enabled;
            case FOG_FX -> toggleExperimentalDraft.fogFxEnabled = enabled;
            // One toggle drives several draft fields. The PEBBLES, WATER_LIFE, LAVA_PARTICLES and
            // similar groups work the same way, and featureEnabled has to read them consistently.
            case INTERACTIVE_GENERAL -> {
                toggleExperimentalDraft.interactiveMobDisturbanceEnabled = enabled;
                toggleExperimentalDraft.interactiveLandingPuffEnabled = enabled;
                toggleExperimentalDraft.interactiveWindWavesEnabled = enabled;
                toggleExperimentalDraft.interactiveAmbientMotionEnabled = enabled;
            }
            case FOLIAGE_SWAY -> toggleExperimentalDraft.interactiveFoliageSwayEnabled = enabled;
            case SURFACE_IMPRINTS -> toggleExperimentalDraft.surfaceImprintsEnabled = enabled;
            case LEAF_LITTER -> toggleExperimentalDraft.leafLitterEnabled = enabled;
            case FLOWERS -> toggleExperimentalDraft.flowerLitterEnabled = enabled;
            case PETALS -> toggleExperimentalDraft.petalLitterEnabled = enabled;
            case BRANCHES -> toggleExperimentalDraft.branchLitterEnabled = enabled;
            case PEBBLES -> {
                toggleExperimentalDraft.pebbleLitterEnabled = enabled;
                toggleExperimentalDraft.beachPebbleLitterEnabled = enabled;
            }
            case SHELLS -> toggleExperimentalDraft.shellLitterEnabled = enabled;
            case WATER_LIFE -> {
                toggleExperimentalDraft.lilyPadLitterEnabled = enabled;
                toggleExperimentalDraft.duckweedLitterEnabled = enabled;
                toggleExperimentalDraft.algaeFlecksEnabled = enabled;
            }
            case LAVA_PLATES -> toggleExperimentalDraft.lavaPlateEnabled = enabled;
            case REACTIVE_WATER -> toggleExperimentalDraft.reactiveWaterEnabled = enabled;
            case WATER_SPLASH -> toggleExperimentalDraft.reactiveWaterTrailerSplashEnabled = enabled;
            case BOAT_TRAILS -> {
                toggleExperimentalDraft.boatTrailSplashesEnabled = enabled;
                toggleExperimentalDraft.boatSideWaveTrailsEnabled = enabled;
            }
            case MIST -> toggleExperimentalDraft.mistEnabled = enabled;
            case GROUND_MIST -> toggleExperimentalDraft.groundMistEnabled = enabled;
            case DESERT_DUST -> toggleExperimentalDraft.desertDustEnabled = enabled;
            case DESERT_DUST_PARTICLES -> {
                // Enabling dust particles also forces the general weather particle flag on.
                // Disabling leaves that flag alone, so the two can end up out of step.
                if (enabled) {
                    toggleExperimentalDraft.weatherParticlesEnabled = true;
                }
                toggleExperimentalDraft.weatherDustParticlesEnabled = enabled;
            }
            case LAVA_PARTICLES -> {
                toggleExperimentalDraft.lavaSteamEnabled = enabled;
                toggleExperimentalDraft.lavaEmbersEnabled = enabled;
                toggleExperimentalDraft.lavaPopBigEnabled = enabled;
                toggleExperimentalDraft.lavaPopSmallEnabled = enabled;
                toggleExperimentalDraft.lavaSprayEnabled = enabled;
                toggleExperimentalDraft.lavaDropletSplashEnabled = enabled;
                toggleExperimentalDraft.glowingAshEnabled = enabled;
            }
            case WIND_GUSTS -> toggleExperimentalDraft.worldAmbienceWindGustsEnabled = enabled;
            case PASSIVE_LEAVES -> toggleExperimentalDraft.passiveLeavesEnabled = enabled;
            case FALLING_LEAVES -> toggleExperimentalDraft.fallingLeavesEnabled = enabled;
            case LEAF_GUSTS -> toggleExperimentalDraft.leafGustBurstsEnabled = enabled;
            case NATURE_AMBIENCE -> {
                toggleExperimentalDraft.worldAmbienceImportEnabled = enabled;
                toggleExperimentalDraft.worldAmbienceLightRaysEnabled = enabled;
                toggleExperimentalDraft.worldAmbienceLensFlareEnabled = enabled;
            }
            case WATER_CASCADES -> toggleExperimentalDraft.waterCascadesEnabled = enabled;
            case CHEST_BUBBLES -> toggleExperimentalDraft.underwaterChestBubblesEnabled = enabled;
            case RAIN_VISUALS -> toggleExperimentalDraft.rainBiomeVisualsEnabled = enabled;
            case BLOCK_SIDE_RAIN -> toggleExperimentalDraft.blockSideRainEnabled = enabled;
            // rainType is treated as a two-state value here. Enabling always sets 1 and disabling
            // always sets 0, so any other stored rain type is overwritten.
            case CUSTOM_RAIN -> toggleExperimentalDraft.rainType = enabled ? 1 : 0;
            case LIGHT_RAIN -> toggleExperimentalDraft.lightRainEnabled = enabled;
            case CLEARING_RAIN -> toggleExperimentalDraft.customRainClearingEnabled = enabled;
            case RAIN_PUDDLES -> toggleExperimentalDraft.rainPuddlesEnabled = enabled;
            case WEATHER_PARTICLES -> toggleExperimentalDraft.weatherParticlesEnabled = enabled;
            case NETHER_STORM -> toggleExperimentalDraft.netherStormEnabled = enabled;
            case GOD_RAYS -> toggleExperimentalDraft.godRaysEnabled = enabled;
            case SKY_VOLUMETRIC_RAYS -> {
                // When the renderer is unsupported, both enabling and disabling do nothing, and
                // the draft keeps whatever value it already had.
                if (SkyLightOcclusionRenderer.isSupported()) {
                    toggleExperimentalDraft.skyVolumetricRaysEnabled = enabled;
                }
            }
            case RAINBOW_AURORA -> {
                toggleExperimentalDraft.rainbowEnabled = enabled;
                toggleExperimentalDraft.auroraEnabled = enabled;
            }
            case HEAT_DISTORTION -> {
                toggleExperimentalDraft.heatHazeEnabled = enabled;
                toggleExperimentalDraft.layeredAtmosphereEnabled = enabled;
                toggleExperimentalDraft.coldRefractionEnabled = enabled;
                toggleExperimentalDraft.chromaticRefractionEnabled = enabled;
                toggleExperimentalDraft.psychedelicRefractionEnabled = enabled;
                toggleExperimentalDraft.psychedelicAfterimageEnabled = enabled;
            }
            case LAVA_NOISE -> toggleExperimentalDraft.lavaNoiseEnabled = enabled;
            case END_PORTAL_EFFECTS -> {
                toggleExperimentalDraft.endPortalEffectsEnabled = enabled;
                toggleExperimentalDraft.endPortalEyePlacementEnabled = enabled;
                toggleExperimentalDraft.endPortalRisingBurstEnabled = enabled;
                toggleExperimentalDraft.endPortalLightRaysEnabled = enabled;
                toggleExperimentalDraft.endPortalFirefliesEnabled = enabled;
            }
            case END_DUST -> toggleExperimentalDraft.endDustEnabled = enabled;
            case NETHER_LAVA_DUST -> toggleExperimentalDraft.netherLavaDustEnabled = enabled;
            case NETHER_RAYS -> toggleExperimentalDraft.netherRaysEnabled = enabled;
            case SCULK_DUST -> toggleExperimentalDraft.sculkDustEnabled = enabled;
            case PALE_GARDEN_DUST -> toggleExperimentalDraft.paleGardenDustEnabled = enabled;
            case PALE_GARDEN_EYES -> toggleExperimentalDraft.paleGardenEyesEnabled = enabled;
            case WET_WEATHER -> toggleExperimentalDraft.wetWeatherEnabled = enabled;
            case POLLEN -> toggleExperimentalDraft.worldAmbiencePollenEnabled = enabled;
            case FIREFLIES -> toggleExperimentalDraft.worldAmbienceFirefliesEnabled = enabled;
            case BIRDS -> toggleExperimentalDraft.worldAmbienceBirdsEnabled = enabled;
            case VULTURES -> toggleExperimentalDraft.worldAmbienceVulturesEnabled = enabled;
            case BUTTERFLIES -> toggleExperimentalDraft.worldAmbienceButterfliesEnabled = enabled;
            case GEESE -> toggleExperimentalDraft.worldAmbienceGooseFlocksEnabled = enabled;
            case TUMBLEWEEDS -> toggleExperimentalDraft.worldAmbienceTumbleweedsEnabled = enabled;
            case JELLYFISH -> toggleExperimentalDraft.jellyfishEnabled = enabled;
            case XP_GROUND_TRAILS -> toggleExperimentalDraft.xpGroundTrailsEnabled = enabled;
            case CAVE_DUST -> toggleExperimentalDraft.caveDustEnabled = enabled;
            case AMETHYST_SPARKLES -> toggleExperimentalDraft.amethystSparkleEnabled = enabled;
            case LANTERN_TORCH_PARTICLES -> toggleExperimentalDraft.lanternTorchParticlesEnabled = enabled;
            case UNDERWATER_POLISH -> toggleExperimentalDraft.underwaterPolishEnabled = enabled;
            case DEPTH_OF_FIELD -> toggleExperimentalDraft.depthOfFieldEnabled = enabled;
            case VIGNETTE -> toggleExperimentalDraft.vignetteEnabled = enabled;
            case CAMERA_NOISE -> toggleExperimentalDraft.cameraNoiseEnabled = enabled;
            case LOW_LIGHT_DESATURATION -> toggleExperimentalDraft.lowLightDesaturationEnabled = enabled;
            case ADAPTIVE_PALETTE -> toggleExperimentalDraft.adaptivePaletteEnabled = enabled;
            case MOTION_BLUR -> toggleExperimentalDraft.motionBlurEnabled = enabled;
            case COLOR_GRADING -> toggleExperimentalDraft.colorGradingEnabled = enabled;
            case CUSTOM_PARTICLES -> toggleExperimentalDraft.customParticlesEnabled = enabled;
            case AMBIENT_SOUNDS -> {
                toggleExperimentalDraft.grassAmbientWindSoundsEnabled = enabled;
                toggleExperimentalDraft.deepDarkAmbientSoundEnabled = enabled;
                toggleExperimentalDraft.fireflyBushAmbientSoundsEnabled = enabled;
                toggleExperimentalDraft.fireflyParticleAmbientSoundsEnabled = enabled;
                toggleExperimentalDraft.cicadaAmbientSoundsEnabled = enabled;
            }
        }

        // This is set whenever a toggle is applied, even when a case left every field unchanged.
        toggleDraftDirty = true;
        refreshLandingControls();
    }

    private int enabledFeatureCount() {
        int enabled = 0;
        for (ToggleKind kind : ToggleKind.values()) {
            // Unavailable kinds are left out, so the count matches availableFeatureCount and
            // cannot exceed it.
            if (featureToggleAvailable(kind) && featureEnabled(kind)) {
                enabled++;
            }
        }
        return enabled;
    }

    private int availableFeatureCount() {
        int available = 0;
        for (ToggleKind kind : ToggleKind.values()) {
            if (featureToggleAvailable(kind)) {
                available++;
            }
        }
        return available;
    }

    /**
     * This touches every kind, including ones not available right now. Each case guards
     * availability where it needs to, as WATER_REFLECTIONS and SKY_VOLUMETRIC_RAYS do.
     */
    private void setAllFeatureToggles(boolean enabled) {
        for (ToggleKind kind : ToggleKind.values()) {
            setFeatureEnabled(kind, enabled);
        }
        toggleDraftDirty = true;
    }

    private boolean anyFeatureTogglesEnabled() {
        for (ToggleKind kind : ToggleKind.values()) {
            // Like the count, this ignores unavailable kinds, so a stale enabled flag on an
            // unavailable feature does not turn the label into "Disable All".
            if (featureToggleAvailable(kind) && featureEnabled(kind)) {
                return true;
            }
        }
        return false;
    }

    private String bulkToggleButtonLabel() {
        return anyFeatureTogglesEnabled() ? "Disable All" : "Enable Features...";
    }

    private boolean disableAllFeatureToggles() {
        Set<ToggleKind> enabled = captureEnabledFeatureSelection();
        // Nothing enabled means nothing to snapshot. Returning early keeps the earlier snapshot
        // instead of replacing it with an empty one.
        if (enabled.isEmpty()) {
            return false;
        }
        // The snapshot is taken and saved before anything is switched off, so it records the state
        // the user had.
        previousBulkToggleSelection = EnumSet.copyOf(enabled);
        previousBulkToggleSelectionLoaded = true;
        savePreviousBulkToggleSelection();
        setAllFeatureToggles(false);
        return true;
    }

    private void openBulkFeatureEnableDialog(Screen returnScreen) {
        Minecraft.getInstance().gui.setScreen(new BulkFeatureEnableScreen(this, returnScreen));
    }

    private boolean hasPreviousBulkToggleSelection() {
        // This may read the snapshot file the first time it is called. After that, only the
        // in-memory state is used.
        loadPreviousBulkToggleSelection();
        return previousBulkToggleSelection != null && !previousBulkToggleSelection.isEmpty();
    }

    private String restoreBulkToggleLabel() {
        return hasPreviousBulkToggleSelection() ? "Restore Previous" : "Enable Defaults";
    }

    private void restorePreviousOrDefaultFeatureToggles() {
        // Only a non-empty previous selection is used, so copyOf never sees an empty collection.
        // The copy keeps applyFeatureSelection from sharing the stored set.
        Set<ToggleKind> selection = hasPreviousBulkToggleSelection()
                ? EnumSet.copyOf(previousBulkToggleSelection)
                : captureDefaultFeatureSelection();
        applyFeatureSelection(selection);
    }

    private void applyFeatureSelection(Set<ToggleKind> selection) {
        // Everything is cleared first, so kinds absent from the selection end up off, and a null
        // selection turns all of them off. Enabling DESERT_DUST_PARTICLES afterwards still turns
        // weather particles back on, even if WEATHER_PARTICLES is not in the selection.
        setAllFeatureToggles(false);
        if (selection != null) {
            for (ToggleKind kind : ToggleKind.values()) {
                if (selection.contains(kind)) {
                    setFeatureEnabled(kind, true);
                }
            }
        }
        toggleDraftDirty = true;
    }

    private Set<ToggleKind> captureEnabledFeatureSelection() {
        EnumSet<ToggleKind> enabled = EnumSet.noneOf(ToggleKind.class);
        for (ToggleKind kind : ToggleKind.values()) {
            if (featureToggleAvailable(kind) && featureEnabled(kind)) {
                enabled.add(kind);
            }
        }
        return enabled;
    }

    // Temporarily swaps in default drafts to read which features are on by default.
    private Set<ToggleKind> captureDefaultFeatureSelection() {
        // The drafts are created first, so the references saved below are the live drafts that get
        // put back.
        ensureToggleDrafts();
        BloomConfig.Data savedBloom = toggleBloomDraft;
        RimLightConfig savedRimLight = toggleRimLightDraft;
        ShadingConfig savedShading = toggleShadingDraft;
        ColoredLightConfig savedColoredLight = toggleColoredLightDraft;
        ExperimentalConfig savedExperimental = toggleExperimentalDraft;
        // The dirty flag is restored too, so reading the defaults does not leave the screen marked
        // as changed.
        boolean savedDirty = toggleDraftDirty;
        try {
            toggleBloomDraft = BloomConfig.defaults();
            toggleRimLightDraft = RimLightConfig.defaults();
            toggleShadingDraft = ShadingConfig.defaults();
            toggleColoredLightDraft = ColoredLightConfig.defaults();
            toggleExperimentalDraft = ExperimentalConfig.defaults();
            toggleDraftDirty = true;
            return captureEnabledFeatureSelection();
        } finally {
            toggleBloomDraft = savedBloom;
            toggleRimLightDraft = savedRimLight;
            toggleShadingDraft = savedShading;
            toggleColoredLightDraft = savedColoredLight;
            toggleExperimentalDraft = savedExperimental;
            toggleDraftDirty = savedDirty;
        }
    }

    private void loadPreviousBulkToggleSelection() {
        if (previousBulkToggleSelectionLoaded) {
            return;
        }
        // The flag is set before any disk access, so a missing or unreadable file is tried only
        // once per screen instance.
        previousBulkToggleSelectionLoaded = true;
        if (!Files.exists(FEATURE_TOGGLE_SNAPSHOT_PATH)) {
            return;
        }
        try {
            JsonObject root = ShineAtomicFiles.readUtf8WithBackup(
                    FEATURE_TOGGLE_SNAPSHOT_PATH,
                    reader -> JsonParser.parseReader(reader).getAsJsonObject());
            // The call returns null when the key is missing. A value of another type throws and is
            // caught below.
            JsonArray values = root.getAsJsonArray("enabledFeatures");
            if (values == null) {
                return;
            }
            EnumSet<ToggleKind> loaded = EnumSet.noneOf(ToggleKind.class);
            for (JsonElement value : values) {
                if (value == null || !value.isJsonPrimitive()) {
                    continue;
                }
                try {
                    // Names that no longer match a ToggleKind are skipped, so a snapshot with
                    // renamed or removed kinds still loads the rest.
                    loaded.add(ToggleKind.valueOf(value.getAsString()));
                } catch (IllegalArgumentException ignored) {
                }
            }
            // An empty result leaves the selection null, so the restore button falls back to
            // defaults.
            if (!loaded.isEmpty()) {
                previousBulkToggleSelection = loaded;
            }
        } catch (Exception exception) {
            BloomMod.LOGGER.warn("Failed to read the Shine feature-toggle snapshot.", exception);
        }
    }

    private void savePreviousBulkToggleSelection() {
        // An empty snapshot is never written, so the file on disk always holds at least one
        // feature.
        if (previousBulkToggleSelection == null || previousBulkToggleSelection.isEmpty()) {
            return;
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        JsonArray enabled = new JsonArray();
        // Names are written in enum declaration order, not set order, so the file contents are
        // stable for the same selection.
        for (ToggleKind kind : ToggleKind.values()) {
            if (previousBulkToggleSelection.contains(kind)) {
                enabled.add(kind.name());
            }
        }
        root.add("enabledFeatures", enabled);
        try {
            ShineAtomicFiles.writeUtf8(
                    FEATURE_TOGGLE_SNAPSHOT_PATH,
                    writer -> GSON.toJson(root, writer));
        } catch (IOException exception) {
            BloomMod.LOGGER.warn("Failed to save the Shine feature-toggle snapshot.", exception);
        }
    }

}

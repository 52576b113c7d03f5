/*
 * Keeps one-time flags in a JSON state file in the config directory and runs a one-time conversion
 * of an older config layout. prepare runs first and decides, from which config files exist and
 * whether the conversion was already recorded, if classic mode is needed. applyAfterConfigLoad
 * then keeps the old bloom sliders, resets and saves the other feature configs, and records the
 * conversion. Each flag read loads the file afresh, and each mark loads, updates and writes back
 * the whole state. The static session booleans hold a marked or dismissed value in memory even
 * when saving fails.
 */
package com.quavolin.client.migration;

import com.quavolin.BloomMod;
import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.config.BloomConfig;
import com.quavolin.client.config.BloomMaskConfig;
import com.quavolin.client.config.ShineAtomicFiles;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.shading.ShadingConfig;
import com.quavolin.client.shading.ShadingConfigManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class ShineUpgradeMigration {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path STATE_PATH = CONFIG_DIR.resolve("shine_state.json");
    private static final Path SHINE_CONFIG_PATH = CONFIG_DIR.resolve("shine.json");
    private static final Path LEGACY_BLOOM_CONFIG_PATH = CONFIG_DIR.resolve("bloom.json");
    private static final Path RIM_LIGHT_CONFIG_PATH = CONFIG_DIR.resolve("rimlight.json");
    private static final Path COLORED_LIGHT_CONFIG_PATH = CONFIG_DIR.resolve("colored_lighting.json");
    private static final Path SHADING_CONFIG_PATH = CONFIG_DIR.resolve("shine_shading.json");
    private static final Path MASK_CONFIG_PATH = CONFIG_DIR.resolve("shine_masks.json");

    /**
     * Set by the mark and dismiss methods before saving, so the answer holds for the session even
     * if the write fails.
     */
    private static boolean dismissedThisSession;
    private static boolean vulkanRecommendationHandledThisSession;
    private static boolean vanillaVignetteDefaultAppliedThisSession;
    private static boolean shineMenuAcknowledgementAcceptedThisSession;

    private ShineUpgradeMigration() {
    }

    public static MigrationPlan prepare() {
        State state = loadState();
        // Either of the two older file names counts as a legacy config.
        boolean legacyBloomConfigExists = Files.exists(SHINE_CONFIG_PATH) || Files.exists(LEGACY_BLOOM_CONFIG_PATH);
        boolean shine2ConfigExists = Files.exists(RIM_LIGHT_CONFIG_PATH)
            || Files.exists(COLORED_LIGHT_CONFIG_PATH)
            || Files.exists(SHADING_CONFIG_PATH)
            || Files.exists(MASK_CONFIG_PATH);

        // Legacy config present, no newer feature config, and no recorded conversion. If the newer
        // configs already exist, no conversion is planned.
        boolean needsClassicMode = legacyBloomConfigExists && !shine2ConfigExists && !state.classicModeMigrationApplied;
        return new MigrationPlan(needsClassicMode);
    }

    public static void applyAfterConfigLoad(MigrationPlan plan) {
        // A null plan, or one that needs no conversion, changes nothing.
        if (plan == null || !plan.classicModeFromLegacyConfig()) {
            return;
        }

        // Bloom is converted first; the masks, rim light, colored lighting and shading are then
        // reset to defaults and saved, with rim light and colored lighting turned off.
        preserveLegacyBloomSlidersOnly();

        BloomMaskConfig.set(BloomMaskConfig.defaults());
        BloomMaskConfig.save();

        RimLightConfig rimLight = RimLightConfig.defaults();
        rimLight.ENABLE_RIM_LIGHT = 0;
        RimLightConfigManager.setAndSave(rimLight);

        ColoredLightConfig coloredLight = ColoredLightConfig.defaults();
        coloredLight.enabled = false;
        ColoredLightConfigManager.setAndSave(coloredLight);

        ShadingConfig shading = ShadingConfig.defaults();
        // Shading for blocks, clouds and entities is explicitly enabled on top of the defaults.
        shading.blockShadingEnabled = true;
        shading.cloudShadingEnabled = true;
        shading.entityShadingEnabled = true;
        ShadingConfigManager.setAndSave(shading);

        // Reloads the state instead of reusing prepare's copy, so flags written in between are not
        // lost.
        State state = loadState();
        state.classicModeMigrationApplied = true;
        // Re-arms the notice so it is shown again after this conversion.
        state.classicModeNoticeDismissed = false;
        saveState(state);
        BloomMod.LOGGER.info("Detected a Shine 1.x config; preserving global bloom sliders and keeping the updated setup in Bloom Only mode.");
    }

    private static void preserveLegacyBloomSlidersOnly() {
        // Only these six values carry over from the loaded config; every other bloom setting
        // returns to its default.
        BloomConfig.Data legacy = BloomConfig.copy();
        BloomConfig.Data migrated = BloomConfig.defaults();
        migrated.strength = legacy.strength;
        migrated.threshold = legacy.threshold;
        migrated.blurPassCount = legacy.blurPassCount;
        migrated.bloomDistance = legacy.bloomDistance;
        migrated.highlightClamp = legacy.highlightClamp;
        migrated.softKnee = legacy.softKnee;
        BloomConfig.set(migrated);
        BloomConfig.save();
    }

    public static boolean shouldShowClassicModeNotice() {
        // A session dismissal answers without reading the file.
        if (dismissedThisSession) {
            return false;
        }

        State state = loadState();
        return state.classicModeMigrationApplied && !state.classicModeNoticeDismissed;
    }

    public static void dismissClassicModeNotice() {
        dismissedThisSession = true;
        State state = loadState();
        state.classicModeNoticeDismissed = true;
        saveState(state);
    }

    public static boolean isVulkanRecommendationHandled() {
        return vulkanRecommendationHandledThisSession || loadState().vulkanRecommendationHandled;
    }

    public static void markVulkanRecommendationHandled() {
        vulkanRecommendationHandledThisSession = true;
        State state = loadState();
        state.vulkanRecommendationHandled = true;
        saveState(state);
    }

    public static boolean isVanillaVignetteDefaultApplied() {
        return vanillaVignetteDefaultAppliedThisSession || loadState().vanillaVignetteDefaultApplied;
    }

    public static void markVanillaVignetteDefaultApplied() {
        vanillaVignetteDefaultAppliedThisSession = true;
        State state = loadState();
        state.vanillaVignetteDefaultApplied = true;
        saveState(state);
    }

    public static boolean isShineMenuAcknowledgementAccepted() {
        if (shineMenuAcknowledgementAcceptedThisSession) {
            return true;
        }

        // A true result is cached in the session flag, so later calls skip the disk.
        boolean accepted = loadState().shineMenuAcknowledgementAccepted;
        shineMenuAcknowledgementAcceptedThisSession = accepted;
        return accepted;
    }

    public static void markShineMenuAcknowledgementAccepted() {
        shineMenuAcknowledgementAcceptedThisSession = true;
        State state = loadState();
        state.shineMenuAcknowledgementAccepted = true;
        saveState(state);
    }

    /**
     * A missing, empty or unreadable file yields a fresh State with every flag false. A read
     * failure is logged, and the next save overwrites the file.
     */
    private static State loadState() {
        if (!Files.exists(STATE_PATH)) {
            return new State();
        }

        try {
            State state = ShineAtomicFiles.readUtf8WithBackup(STATE_PATH, reader -> GSON.fromJson(reader, State.class));
            return state == null ? new State() : state;
        } catch (Exception exception) {
            BloomMod.LOGGER.error("Failed to read Shine migration state; recreating it.", exception);
            return new State();
        }
    }

    /**
     * A null state writes defaults. IO failures are only logged, so callers continue with their
     * session flags.
     */
    private static void saveState(State state) {
        try {
            ShineAtomicFiles.writeUtf8(STATE_PATH, writer -> GSON.toJson(state == null ? new State() : state, writer));
        } catch (IOException exception) {
            BloomMod.LOGGER.error("Failed to save Shine migration state.", exception);
        }
    }

    public record MigrationPlan(boolean classicModeFromLegacyConfig) {
    }

    /**
     * Serialized by Gson under these field names; keys absent from the file stay false.
     */
    private static final class State {
        private boolean classicModeMigrationApplied;
        private boolean classicModeNoticeDismissed;
        private boolean vulkanRecommendationHandled;
        private boolean vanillaVignetteDefaultApplied;
        private boolean shineMenuAcknowledgementAccepted;
    }
}

/*
 * Keeps the active shading config in memory, saves it to shine_shading.json in the loader config
 * directory, and starts rebuilds when flags change. The synchronized methods replace current and
 * then call refreshFastState(), so the volatile mirrors match it. The per-frame getters read only
 * the mirrors and take no lock. Until init() or load() runs, the fields hold the defaults() values
 * set when the class loaded.
 */
package com.quavolin.client.shading;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.api.v2.ShineInteropApi;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.config.ShineAtomicFiles;
import com.quavolin.client.config.ShinePresetStateManager;
import com.quavolin.client.render.LevelRendererRebuilds;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class ShadingConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("shine_shading.json");

    private static ShadingConfig current = ShadingConfig.defaults();
    private static volatile boolean blockShadingEnabled = current.blockShadingEnabled;
    private static volatile boolean cloudShadingEnabled = current.cloudShadingEnabled;
    private static volatile boolean entityShadingEnabled = current.entityShadingEnabled;

    private ShadingConfigManager() {
    }

    public static synchronized void init() {
        load();
    }

    public static synchronized ShadingConfig get() {
        return current.copy();
    }

    public static synchronized void setAndSave(ShadingConfig config) {
        current = config == null ? ShadingConfig.defaults() : config.copy();
        refreshFastState();
        save(current);
    }

    public static synchronized void load() {
        if (!Files.exists(CONFIG_PATH)) {
            current = ShadingConfig.defaults();
            refreshFastState();
            save(current);
            return;
        }

        try {
            ShadingConfig parsed = ShineAtomicFiles.readUtf8WithBackup(CONFIG_PATH,
                    reader -> GSON.fromJson(reader, ShadingConfig.class));
            // A file that parses to null, such as an empty file, gives defaults in memory but is
            // not rewritten, unlike the missing-file and failure paths.
            current = parsed == null ? ShadingConfig.defaults() : parsed.copy();
            refreshFastState();
        } catch (Exception e) {
            BloomMod.LOGGER.error("Failed to read Shine shading config, resetting defaults.", e);
            current = ShadingConfig.defaults();
            refreshFastState();
            save(current);
        }
    }

    public static boolean blockShadingEnabled() {
        // True whenever the master toggle is off or the SHADING feature is not allowed. Only when
        // both checks pass does the stored flag decide. The two sibling getters follow the same
        // rule.
        return !ShineMasterToggle.enabled()
                || !ShineInteropApi.isFeatureAllowed(ShineFeatures.SHADING)
                || blockShadingEnabled;
    }

    public static boolean cloudShadingEnabled() {
        return !ShineMasterToggle.enabled()
                || !ShineInteropApi.isFeatureAllowed(ShineFeatures.SHADING)
                || cloudShadingEnabled;
    }

    public static boolean entityShadingEnabled() {
        return !ShineMasterToggle.enabled()
                || !ShineInteropApi.isFeatureAllowed(ShineFeatures.SHADING)
                || entityShadingEnabled;
    }

    public static synchronized void save(ShadingConfig config) {
        try {
            // A null config writes the defaults instead. Only IOException is caught, so other
            // exceptions reach the caller. Every successful write, including those made by load(),
            // is followed by the preset override capture.
            ShineAtomicFiles.writeUtf8(CONFIG_PATH,
                    writer -> GSON.toJson(config == null ? ShadingConfig.defaults() : config, writer));
            ShinePresetStateManager.captureLocalOverridesAfterUserSave();
        } catch (IOException e) {
            BloomMod.LOGGER.error("Failed to save Shine shading config.", e);
        }
    }

    public static void applyChangesBetween(ShadingConfig oldConfig, ShadingConfig newConfig) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;

        boolean blockChanged = oldConfig.blockShadingEnabled != newConfig.blockShadingEnabled;
        boolean cloudChanged = oldConfig.cloudShadingEnabled != newConfig.cloudShadingEnabled;
        boolean entityChanged = oldConfig.entityShadingEnabled != newConfig.entityShadingEnabled;

        // A resource reload takes precedence, so a block or cloud change in the same call gets no
        // separate chunk rebuild. Example: block going true to false while entity goes false to
        // true gives one reload only.
        if (entityChanged) {
            minecraft.reloadResourcePacks();
            return;
        }

        if (blockChanged || cloudChanged) {
            LevelRendererRebuilds.requestChunkGeometryRebuild();
        }
    }

    public static void onMasterToggleChanged() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        // Reads the raw flags, not the getters. A true flag makes its getter true whatever the
        // master toggle says, so only false flags can change effect here and need a reload or
        // rebuild.
        if (!entityShadingEnabled) {
            minecraft.reloadResourcePacks();
            return;
        }
        if (!blockShadingEnabled || !cloudShadingEnabled) {
            LevelRendererRebuilds.requestChunkGeometryRebuild();
        }
    }

    private static void refreshFastState() {
        blockShadingEnabled = current.blockShadingEnabled;
        cloudShadingEnabled = current.cloudShadingEnabled;
        entityShadingEnabled = current.entityShadingEnabled;
    }
}

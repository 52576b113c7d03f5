/*
 * Keeps the single process-wide rim-light config, loads and saves it as JSON in the loader's
 * config directory, and publishes snapshots for code that reads settings without locking. After
 * class initialization, every change to current goes through a synchronized method that sanitizes
 * the value, calls refreshFastState() to rebuild the volatile snapshots and bump the version, and,
 * except after a successful file read, writes the file. The fast accessors consult the master
 * toggle on each call and return disabled values while it is off.
 */
package com.quavolin.client.rimlight.config;

import com.quavolin.BloomMod;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.config.ShineAtomicFiles;
import com.quavolin.client.config.ShinePresetStateManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class RimLightConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("rimlight.json");

    /**
     * Guarded by the class lock and never handed out directly, since get() returns a copy.
     */
    private static RimLightConfig current = RimLightConfig.defaults();
    /**
     * Volatile so an unsynchronized reader sees each replacement; the same fastConfig instance
     * goes to every reader, so mutating it would change what all of them see.
     */
    private static volatile RimLightConfig fastConfig = current.copy();
    private static volatile RimLightConfig disabledFastConfig = disabledCopy(fastConfig);
    private static volatile int fastMode = current.ENABLE_RIM_LIGHT;
    /**
     * Map.copyOf gives an unmodifiable map and rejects null keys or values, which sanitizing has
     * already removed.
     */
    private static volatile Map<String, Boolean> fastBlockInclusionOverrides = Map.copyOf(current.blockInclusionOverrides);
    private static volatile long version;

    private RimLightConfigManager() {
    }

    public static void init() {
        load();
    }

    public static synchronized RimLightConfig get() {
        return current.copy();
    }

    public static synchronized void setAndSave(RimLightConfig newConfig) {
        current = newConfig.sanitized();
        refreshFastState();
        save(current);
    }

    public static synchronized void load() {
        // On first run the defaults are written out so a file exists for the next load.
        if (!Files.exists(CONFIG_PATH)) {
            current = RimLightConfig.defaults();
            refreshFastState();
            save(current);
            return;
        }

        try {
            RimLightConfig parsed = ShineAtomicFiles.readUtf8WithBackup(CONFIG_PATH, reader -> {
                return GSON.fromJson(reader, RimLightConfig.class);
            });
            // An empty file parses to null and is handled like a parse error, so the catch below
            // resets to defaults and overwrites the file.
            if (parsed == null) {
                throw new JsonParseException("rimlight config is empty");
            }
            current = parsed.sanitized();
            refreshFastState();
        } catch (Exception exception) {
            BloomMod.LOGGER.error("Failed to read rimlight config, resetting defaults", exception);
            current = RimLightConfig.defaults();
            refreshFastState();
            save(current);
        }
    }

    /**
     * Returns 0 while the master toggle is off, whatever mode is stored.
     */
    public static int fastMode() {
        return ShineMasterToggle.enabled() ? fastMode : 0;
    }

    public static RimLightConfig fastConfig() {
        return ShineMasterToggle.enabled() ? fastConfig : disabledFastConfig;
    }

    /**
     * Null means no override, either because none is stored for this block or because the master
     * toggle is off.
     */
    public static Boolean fastBlockInclusionOverride(String blockId) {
        if (!ShineMasterToggle.enabled()) {
            return null;
        }

        return fastBlockInclusionOverrides.get(blockId);
    }

    /**
     * Combines the local change counter with the toggle's own version so that a change to either
     * moves the result; local 3 and toggle 5 give 98.
     */
    public static long version() {
        return version * 31L + ShineMasterToggle.version();
    }

    /**
     * Sanitizes again before writing; the preset state capture runs only when the write returns
     * without an IOException.
     */
    private static synchronized void save(RimLightConfig config) {
        try
        {
            ShineAtomicFiles.writeUtf8(CONFIG_PATH, writer -> {
                GSON.toJson(config.sanitized(), writer);
            });
            ShinePresetStateManager.captureLocalOverridesAfterUserSave();
        } catch(IOException exception)
        {
            BloomMod.LOGGER.error("Failed to save rimlight config", exception);
        }
    }

    /**
     * Called only from synchronized methods, so version increments never interleave; the version
     * is bumped last, after every snapshot has been replaced.
     */
    private static void refreshFastState() {
        fastConfig = current.copy();
        disabledFastConfig = disabledCopy(fastConfig);
        fastMode = current.ENABLE_RIM_LIGHT;
        fastBlockInclusionOverrides = Map.copyOf(current.blockInclusionOverrides);
        version++;
    }

    /**
     * Same settings as the source with both rim switches off; a null source starts from the
     * defaults.
     */
    private static RimLightConfig disabledCopy(RimLightConfig source) {
        RimLightConfig copy = source == null ? RimLightConfig.defaults() : source.copy();
        copy.ENABLE_RIM_LIGHT = 0;
        copy.ENABLE_CLOUD_RIM_LIGHT = 0;
        return copy;
    }
}

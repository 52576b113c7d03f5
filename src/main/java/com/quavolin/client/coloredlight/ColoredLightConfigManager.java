/*
 * Owns two process-wide colored-lighting configs. current is the sanitized user config persisted
 * to colored_lighting.json. effective is current merged over the built-in resource defaults. Every
 * change to either one recomputes effective and then calls ColoredLightRenderer.onConfigChanged,
 * so the renderer always reads the new merge. active() returns effective only while the master
 * toggle and the interop feature and render-channel checks all pass, and otherwise returns a fixed
 * all-off config. All state access is synchronized on the class, and both fields hold defaults
 * from class initialization until load runs.
 */
package com.quavolin.client.coloredlight;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineContext;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.api.v2.ShineInteropApi;
import com.quavolin.api.v2.ShineRenderChannel;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.compat.ShineContentContexts;
import com.quavolin.client.compat.ShineInteropManager;
import com.quavolin.client.config.ShineAtomicFiles;
import com.quavolin.client.config.ShinePresetStateManager;
import com.quavolin.client.resource.ShineResourceDefaults;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 彩色光源配置管理器。
 *
 * <p>持久化文件位于配置目录下的 colored_lighting.json。</p>
 */
public final class ColoredLightConfigManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("colored_lighting.json");
    /**
     * Shared instance that active() returns directly, just as it returns effective, without
     * copying; unlike get(), those results are not private to the caller.
     */
    private static final ColoredLightConfig DISABLED_CONFIG = disabledConfig();

    private static ColoredLightConfig current = ColoredLightConfig.defaults();
    private static ColoredLightConfig effective = withResourceDefaults(current);

    private ColoredLightConfigManager() {
    }

    public static void init() {
        load();
    }

    /**
     * Returns a copy so an editor can change it freely; changes only take effect through
     * setAndSave.
     */
    public static synchronized ColoredLightConfig get() {
        return current.copy();
    }

    /**
     * Returns the config used by all colored-lighting consumers, or a fully disabled
     * config when the master toggle, the feature or the render channel is off.
     */
    static synchronized ColoredLightConfig active() {
        return ShineMasterToggle.enabled()
                && ShineInteropApi.isFeatureAllowed(ShineFeatures.COLORED_LIGHTING)
                && ShineInteropApi.isRenderChannelAllowed(ShineRenderChannel.COLORED_LIGHTING)
                ? effective : DISABLED_CONFIG;
    }

    /**
     * Order matters: sanitize, rebuild effective, persist, and only then notify, so the renderer
     * sees the new merge.
     */
    public static synchronized void setAndSave(ColoredLightConfig newConfig) {
        current = newConfig.sanitized();
        effective = withResourceDefaults(current);
        save(current);
        ColoredLightRenderer.onConfigChanged();
    }

    /**
     * The user config is untouched and nothing is written; only the merge with the new resource
     * defaults is redone.
     */
    public static synchronized void onResourceDefaultsChanged() {
        effective = withResourceDefaults(current);
        ColoredLightRenderer.onConfigChanged();
    }

    public static synchronized void load() {
        // A missing file gets the defaults, which are then written so the next start reads them
        // back.
        if (!Files.exists(CONFIG_PATH)) {
            current = ColoredLightConfig.defaults();
            effective = withResourceDefaults(current);
            save(current);
            ColoredLightRenderer.onConfigChanged();
            return;
        }

        try {
            ColoredLightConfig parsed = ShineAtomicFiles.readUtf8WithBackup(
                    CONFIG_PATH,
                    reader -> GSON.fromJson(reader, ColoredLightConfig.class)
            );
            // An empty file parses to null and takes the same reset path as malformed JSON.
            if (parsed == null) {
                throw new JsonParseException("colored lighting config is empty");
            }
            current = parsed.sanitized();
            effective = withResourceDefaults(current);
        } catch (Exception exception) {
            BloomMod.LOGGER.error("Failed to read colored lighting config, resetting defaults", exception);
            current = ColoredLightConfig.defaults();
            effective = withResourceDefaults(current);
            save(current);
        }

        ColoredLightRenderer.onConfigChanged();
    }

    /**
     * Checks the global gates, then the per-block interop context, then accepts either a config
     * entry for the block or a light supplied through interop.
     */
    public static synchronized boolean hasActiveColoredLight(BlockState state) {
        if (!ShineMasterToggle.enabled()
                || !ShineInteropApi.isFeatureAllowed(ShineFeatures.COLORED_LIGHTING)
                || !ShineInteropApi.isRenderChannelAllowed(ShineRenderChannel.COLORED_LIGHTING)) {
            return false;
        }
        if (state == null || !effective.enabled) {
            return false;
        }
        ShineContext context = ShineContentContexts.block(state);
        if (!ShineInteropApi.isFeatureAllowed(ShineFeatures.COLORED_LIGHTING, context)) {
            return false;
        }
        return effective.lightForState(state) != null || ShineInteropManager.combinedColoredLight(context) != null;
    }

    /**
     * Built-in resource defaults are product data, not persisted user overrides.
     * User config wins for every block it contains; everything else follows Shine Default.
     */
    private static ColoredLightConfig withResourceDefaults(ColoredLightConfig userConfig) {
        // Resource defaults go in first and user entries overwrite them key by key, so a user
        // entry with enabled=false hides a built-in light for that block.
        ColoredLightConfig merged = userConfig.copy();
        LinkedHashMap<String, ColoredLightConfig.BlockLight> blockLights = new LinkedHashMap<>();
        for (Map.Entry<String, ColoredLightConfig.BlockLight> entry : ShineResourceDefaults.coloredLights().entrySet()) {
            blockLights.put(entry.getKey(), entry.getValue().copy());
        }
        if (userConfig.blockLights != null) {
            for (Map.Entry<String, ColoredLightConfig.BlockLight> entry : userConfig.blockLights.entrySet()) {
                // Null user values are skipped, so the resource default for that key stays.
                if (entry.getValue() != null) {
                    blockLights.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
        merged.blockLights = blockLights;
        // Sanitizing the merge normalizes the resource keys and drops entries for unknown blocks
        // or enabled lights that cannot render.
        return merged.sanitized();
    }

    /**
     * Every switch is off and both maps are empty, so every lookup on this config returns null.
     */
    private static ColoredLightConfig disabledConfig() {
        ColoredLightConfig config = new ColoredLightConfig();
        config.enabled = false;
        config.dynamicHeldLightsEnabled = false;
        config.dynamicNaturalLightsEnabled = false;
        config.dynamicColoredLightsEnabled = false;
        config.dynamicItemLights = new LinkedHashMap<>();
        config.blockLights = new LinkedHashMap<>();
        return config;
    }

    private static synchronized void save(ColoredLightConfig config) {
        try {
            // The config is sanitized again on write; the preset capture that follows runs after
            // every successful write, including the writes made by load, and is skipped when
            // writing throws.
            ShineAtomicFiles.writeUtf8(CONFIG_PATH, writer -> GSON.toJson(config.sanitized(), writer));
            ShinePresetStateManager.captureLocalOverridesAfterUserSave();
        } catch (IOException exception) {
            BloomMod.LOGGER.error("Failed to save colored lighting config", exception);
        }
    }
}

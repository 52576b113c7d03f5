/*
 * Loads a small set of first-run flags once from their own JSON file in the loader's config
 * directory and exposes them through read-only getters. A missing file is created with defaults; a
 * read failure or empty result is logged or replaced by defaults without rewriting the file.
 * Nothing here changes the flags after init, so the stored file only ever receives defaults from
 * this code.
 */
package com.quavolin.client.config;

import com.quavolin.BloomMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Stores first-run guidance flags outside the user-facing settings interface.
 */
public final class ShineOnboardingConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("shine_onboarding.json");
    private static volatile Data current = Data.defaults();

    private ShineOnboardingConfig() {
    }

    public static synchronized void init() {
        if (!Files.exists(CONFIG_PATH)) {
            current = Data.defaults();
            save(current);
            return;
        }
        try {
            Data loaded = ShineAtomicFiles.readUtf8WithBackup(CONFIG_PATH, reader -> GSON.fromJson(reader, Data.class));
            // Gson returns null when the file has no content, so defaults are used instead of
            // keeping a null snapshot.
            current = loaded == null ? Data.defaults() : loaded;
        } catch (Exception exception) {
            BloomMod.LOGGER.error("Failed to read Shine onboarding settings, using defaults.", exception);
            current = Data.defaults();
        }
    }

    public static boolean showVulkanRecommendationOnFirstRun() {
        // Reads the volatile snapshot directly, so before init it reports the default of true.
        return current.showVulkanRecommendationOnFirstRun;
    }

    private static void save(Data value) {
        try {
            // A write failure is only logged; the defaults remain in memory, and init will try to
            // create the file again next time because it still does not exist.
            ShineAtomicFiles.writeUtf8(CONFIG_PATH, writer -> GSON.toJson(value, writer));
        } catch (Exception exception) {
            BloomMod.LOGGER.error("Failed to save Shine onboarding settings.", exception);
        }
    }

    public static final class Data {
        public boolean showVulkanRecommendationOnFirstRun = true;

        public static Data defaults() {
            return new Data();
        }
    }
}

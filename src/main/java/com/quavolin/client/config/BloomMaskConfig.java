/*
 * Holds the per-block, per-texture and per-entity mask maps as one Data object. Writers replace it
 * under the class lock and never mutate it. A first run, or a file that cannot be read, falls back
 * to the baseline defaults and writes them to disk. Readers take the current object without
 * locking.
 */
package com.quavolin.client.config;

import com.quavolin.BloomMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Per-block, per-texture and per-entity bloom masks, stored in {@code shine_masks.json} in the
 * config folder. After {@link #set} the caller marks the mask atlas and entity mask textures dirty.
 */
public final class BloomMaskConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("shine_masks.json");

    /**
     * Set from defaults() when the class loads, so get() returns the baseline masks before load()
     * runs. volatile lets unlocked readers see each replacement.
     */
    private static volatile Data current = defaults();

    private BloomMaskConfig() {
    }

    public static void init() {
        load();
    }

    public static synchronized void load() {
        // Only when both the file and its backup are missing is this treated as a first run. A
        // leftover backup still goes through the read path instead of being overwritten with
        // defaults.
        if (!Files.exists(CONFIG_PATH) && !Files.exists(ShineAtomicFiles.backupPath(CONFIG_PATH))) {
            current = defaults();
            save();
            return;
        }
        try {
            Data parsed = ShineAtomicFiles.readUtf8WithBackup(CONFIG_PATH, reader -> GSON.fromJson(reader, Data.class));
            // Gson returns null for an empty document. Throwing here sends that case into the
            // reset branch below.
            if (parsed == null) {
                throw new JsonParseException("bloom mask config is empty");
            }
            // copy() turns null maps into empty ones and drops null entries, so the isEmpty checks
            // in hasCustomMasks cannot hit a null.
            current = parsed.copy();
        } catch (Exception exception) {
            // Covers both I/O errors and malformed JSON. The file on disk is then rewritten with
            // the defaults.
            BloomMod.LOGGER.error("Failed to read bloom mask config, resetting defaults", exception);
            current = defaults();
            save();
        }
    }

    /** The live masks. Callers must treat the result as read-only; use copy() to edit. */
    public static Data get() {
        return current;
    }

    public static Data copy() {
        return current.copy();
    }

    public static synchronized void set(Data data) {
        // Storing a copy keeps the caller's later edits to its own Data out of the live masks.
        current = data == null ? defaults() : data.copy();
    }

    public static synchronized void save() {
        // The snapshot is taken under the lock, so what gets written matches current at the moment
        // of the call.
        Data snapshot = current.copy();
        try {
            ShineAtomicFiles.writeUtf8(CONFIG_PATH, writer -> GSON.toJson(snapshot, writer));
            // This runs only if writeUtf8 did not throw.
            ShinePresetStateManager.captureLocalOverridesAfterUserSave();
        } catch (IOException exception) {
            BloomMod.LOGGER.error("Failed to save bloom mask config", exception);
        }
    }

    public static boolean hasCustomMasks() {
        // current is read once, so all three checks look at the same Data even if set replaces it
        // in the meantime.
        Data data = current;
        return !data.blockMasks.isEmpty() || !data.textureMasks.isEmpty() || !data.entityMasks.isEmpty();
    }

    /** The "bloomMasks" section of the bundled Shine Default preset, else no masks. */
    public static Data defaults() {
        JsonObject canonical = ShineDefaultBaseline.section("bloomMasks");
        if (canonical != null) {
            try {
                // If the baseline section is missing or cannot be parsed, the result falls through
                // to empty maps.
                Data loaded = GSON.fromJson(canonical, Data.class);
                if (loaded != null) {
                    return loaded.copy();
                }
            } catch (Exception exception) {
                BloomMod.LOGGER.error("Failed to read bloom mask defaults from the canonical Shine Default baseline.", exception);
            }
        }
        return new Data();
    }

    public static final class Data {
        /** Block id → mask. */
        public Map<String, String> blockMasks = new LinkedHashMap<>();
        /** Texture id → mask. */
        public Map<String, String> textureMasks = new LinkedHashMap<>();
        /** Entity texture id → mask. */
        public Map<String, String> entityMasks = new LinkedHashMap<>();

        /** Deep copy; null maps become empty and null entries are dropped. */
        public Data copy() {
            Data copy = new Data();
            copy.blockMasks = copyMap(blockMasks);
            copy.textureMasks = copyMap(textureMasks);
            copy.entityMasks = copyMap(entityMasks);
            return copy;
        }

        private static Map<String, String> copyMap(Map<String, String> source) {
            Map<String, String> copy = new LinkedHashMap<>();
            if (source != null) {
                for (Map.Entry<String, String> entry : source.entrySet()) {
                    // An entry with a null key or value is dropped, so JSON like {"stone": null}
                    // gives an empty map.
                    if (entry.getKey() != null && entry.getValue() != null) {
                        copy.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            return copy;
        }
    }
}

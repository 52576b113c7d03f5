/*
 * Keeps one process-wide on/off flag for Shine, stored as JSON in the loader's config directory,
 * plus a version counter that readers can poll to notice changes. init loads the flag from disk. A
 * missing, empty or unreadable file resets the flag to on and rewrites the file. toggle flips the
 * flag under the class lock and saves it at once. Reads of the flag and the version take no lock
 * and rely on the volatile fields.
 */
package com.quavolin.client;

import com.quavolin.BloomMod;
import com.quavolin.client.config.ShineAtomicFiles;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Small persisted state for the global Shine active toggle.
 */
public final class ShineMasterToggle {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("shine_master.json");

    /**
     * Reads true until init runs; volatile so threads that call enabled() without the lock see the
     * latest write.
     */
    private static volatile boolean enabled = true;
    /**
     * Starts at 0 and grows on every load and on each real change, so a reader that caches the
     * last value it saw can tell when to re-read enabled().
     */
    private static volatile long version;

    private ShineMasterToggle() {}

    public static void init() {
        load();
    }

    public static boolean enabled() {
        return enabled;
    }

    public static long version() {
        return version;
    }

    /**
     * Synchronized so the read of enabled and the flip happen as one step with respect to load and
     * other toggles.
     */
    public static synchronized boolean toggle() {
        setEnabled(!enabled);
        return enabled;
    }

    private static synchronized void setEnabled(boolean nextEnabled) {
        // Setting the same value is a no-op: the version is not bumped and nothing is written.
        if (enabled == nextEnabled) {
            return;
        }
        enabled = nextEnabled;
        version += 1L;
        save();
    }

    private static synchronized void load() {
        // A missing file counts as enabled, and the file is written so later starts find it.
        if (!Files.exists(CONFIG_PATH)) {
            enabled = true;
            version += 1L;
            save();
            return;
        }
        try {
            State state = ShineAtomicFiles.readUtf8WithBackup(
                    CONFIG_PATH,
                    reader -> GSON.fromJson(reader, State.class)
            );
            // Gson yields null for an empty document; throwing here sends that case through the
            // same reset path as a parse error.
            if (state == null) {
                throw new JsonParseException("master toggle config is empty");
            }
            enabled = state.enabled;
            version += 1L;
        } catch (Exception exception) {
            BloomMod.LOGGER.error("Failed to read Shine master toggle config, resetting to enabled.", exception);
            enabled = true;
            version += 1L;
            save();
        }
    }

    /**
     * Not synchronized itself, but both callers hold the class lock, so the enabled value written
     * matches the one just set; a write failure is only logged and the in-memory flag stays.
     */
    private static void save() {
        try {
            ShineAtomicFiles.writeUtf8(CONFIG_PATH, writer -> {
                State state = new State();
                state.enabled = enabled;
                GSON.toJson(state, writer);
            });
        } catch (IOException exception) {
            BloomMod.LOGGER.error("Failed to save Shine master toggle config.", exception);
        }
    }

    /**
     * JSON shape of the file; Gson builds it with the no-arg constructor, so a file without the
     * enabled key reads as enabled.
     */
    private static final class State {
        private boolean enabled = true;
    }
}

/*
 * Persists one boolean, whether the Sodium fog occlusion notice was acknowledged, as
 * pretty-printed JSON in the Fabric config directory. Both public methods are synchronized and
 * call load first, which reads the file at most once per run. The setter writes atomically through
 * ShineAtomicFiles, and only when the value actually changes.
 */
package com.quavolin.client.compat;

import com.quavolin.BloomMod;
import com.quavolin.client.config.ShineAtomicFiles;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** File-based persistence for the Sodium fog occlusion acknowledgement. */
public final class SodiumFogOcclusionState {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("shine_sodium_compat.json");

    /**
     * Set before the file is read, so a failed read is not retried during this run.
     */
    private static boolean loaded;
    private static boolean fogOcclusionAcknowledged;

    private SodiumFogOcclusionState() {
    }

    public static synchronized boolean isFogOcclusionAcknowledged() {
        load();
        return fogOcclusionAcknowledged;
    }

    public static synchronized void setFogOcclusionAcknowledged(boolean acknowledged) {
        load();
        // The in-memory value is updated before the write, so a failed save still keeps the new
        // choice for this session and only logs a warning.
        if (fogOcclusionAcknowledged == acknowledged) return;
        fogOcclusionAcknowledged = acknowledged;
        try {
            State state = new State();
            state.fogOcclusionAcknowledged = acknowledged;
            ShineAtomicFiles.writeUtf8(CONFIG_PATH, writer -> GSON.toJson(state, writer));
        } catch (Exception exception) {
            BloomMod.LOGGER.warn("Could not save Shine's Sodium compatibility choice", exception);
        }
    }

    private static void load() {
        if (loaded) return;
        loaded = true;
        // A missing file leaves the default of false.
        if (!Files.isRegularFile(CONFIG_PATH)) return;
        try {
            State state = ShineAtomicFiles.readUtf8WithBackup(CONFIG_PATH, reader -> GSON.fromJson(reader, State.class));
            // A null parse result, e.g. from an empty file, counts as not acknowledged.
            fogOcclusionAcknowledged = state != null && state.fogOcclusionAcknowledged;
        } catch (Exception exception) {
            BloomMod.LOGGER.warn("Could not read Shine's Sodium compatibility choice; using the safe default", exception);
            fogOcclusionAcknowledged = false;
        }
    }

    /**
     * Gson maps the JSON field fogOcclusionAcknowledged to this field by name.
     */
    private static final class State {
        private boolean fogOcclusionAcknowledged;
    }
}

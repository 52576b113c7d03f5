/*
 * Holds the interface settings as one shared snapshot in a volatile field, loads it from a
 * pretty-printed JSON file in the loader's config directory and writes it back through
 * ShineAtomicFiles. init replaces the built-in defaults with the file's contents; when the file is
 * absent it writes defaults, and when reading fails it logs and keeps defaults. Callers either
 * take an editable copy with get or read single fields from the snapshot, while init and
 * setAndSave are synchronized so two writers never interleave. It also reports whether the
 * imported panorama folder holds all six face images.
 */
package com.quavolin.client.config;

import com.quavolin.BloomMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class ShineInterfaceConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("shine_interface.json");
    private static final Path IMPORTED_PANORAMA_DIR = FabricLoader.getInstance().getConfigDir().resolve("shine").resolve("menu_panorama");
    /**
     * Only ever replaced by a whole new object, never mutated in place, so each getter's volatile
     * read sees one complete Data; starting as defaults lets getters work before init runs.
     */
    private static volatile Data current = Data.defaults();

    private ShineInterfaceConfig() {
    }

    public static synchronized void init() {
        if (!Files.exists(CONFIG_PATH)) {
            current = Data.defaults();
            save(current);
            return;
        }
        try {
            // sanitize turns a null result or a missing panoramaSource from the file into usable
            // values before it becomes current.
            current = sanitize(ShineAtomicFiles.readUtf8WithBackup(CONFIG_PATH, reader -> GSON.fromJson(reader, Data.class)));
        } catch (Exception exception) {
            BloomMod.LOGGER.error("Failed to read Shine interface settings, using defaults.", exception);
            current = Data.defaults();
        }
    }

    public static Data get() {
        // Returns a copy so callers can change fields freely; nothing takes effect until the copy
        // is passed to setAndSave.
        return current.copy();
    }

    public static PanoramaSource panoramaSource() {
        return current.panoramaSource;
    }

    public static boolean panoramaMouseMovement() {
        return current.panoramaMouseMovement;
    }

    public static boolean showMainMenuButton() {
        return current.showMainMenuButton;
    }

    public static boolean showOptionsMenuButton() {
        return current.showOptionsMenuButton;
    }

    public static synchronized void setAndSave(Data value) {
        current = sanitize(value);
        save(current);
    }

    public static Path importedPanoramaDirectory() {
        return IMPORTED_PANORAMA_DIR;
    }

    public static boolean importedPanoramaComplete() {
        // Faces must be panorama_0.png through panorama_5.png; one missing face, or one that is
        // not a regular file, makes the set incomplete.
        for (int face = 0; face < 6; face++) {
            if (!Files.isRegularFile(IMPORTED_PANORAMA_DIR.resolve("panorama_" + face + ".png"))) {
                return false;
            }
        }
        return true;
    }

    public static void ensureImportedPanoramaDirectory() {
        try {
            // Existing folders are not an error here, and any failure is only logged, so callers
            // continue either way.
            Files.createDirectories(IMPORTED_PANORAMA_DIR);
        } catch (Exception exception) {
            BloomMod.LOGGER.error("Failed to create the Shine panorama folder.", exception);
        }
    }

    private static Data sanitize(Data value) {
        // Always works on a copy, so the caller's object is never stored and its later edits do
        // not leak into the live settings.
        Data safe = value == null ? Data.defaults() : value.copy();
        if (safe.panoramaSource == null) {
            safe.panoramaSource = PanoramaSource.SHINE;
        }
        return safe;
    }

    private static void save(Data value) {
        try {
            // Write failures are logged and swallowed, so the in-memory settings stay changed even
            // when the file was not updated.
            ShineAtomicFiles.writeUtf8(CONFIG_PATH, writer -> GSON.toJson(value, writer));
        } catch (Exception exception) {
            BloomMod.LOGGER.error("Failed to save Shine interface settings.", exception);
        }
    }

    public enum PanoramaSource {
        SHINE("Shine"),
        MINECRAFT("Minecraft / Resource Pack"),
        IMPORTED("Imported");

        private final String label;

        PanoramaSource(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        public PanoramaSource next() {
            PanoramaSource[] values = values();
            // Wraps around: IMPORTED has ordinal 2, so (2 + 1) % 3 = 0 gives SHINE.
            return values[(ordinal() + 1) % values.length];
        }
    }

    public static final class Data {
        public PanoramaSource panoramaSource = PanoramaSource.SHINE;
        public boolean panoramaMouseMovement = true;
        public boolean showMainMenuButton = true;
        public boolean showOptionsMenuButton = true;

        public static Data defaults() {
            return new Data();
        }

        public Data copy() {
            // Field-by-field copy; a field added to Data must also be copied here, or get and
            // sanitize will reset it to its default.
            Data copy = new Data();
            copy.panoramaSource = panoramaSource;
            copy.panoramaMouseMovement = panoramaMouseMovement;
            copy.showMainMenuButton = showMainMenuButton;
            copy.showOptionsMenuButton = showOptionsMenuButton;
            return copy;
        }
    }
}

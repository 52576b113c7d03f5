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
 * Global bloom settings, stored in {@code shine.json} in the config folder. {@link #set} only
 * changes memory; {@link #save} writes the current settings. The master toggle is not folded in
 * here: callers check {@code ShineMasterToggle.enabled()} themselves.
 */
public final class BloomConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("shine.json");

    /** Replaced, never mutated, so get() can hand it out without locking. */
    private static volatile Data current = defaults();

    private BloomConfig() {
    }

    public static void init() {
        load();
    }

    /**
     * A missing file is created with the defaults. An unreadable file (and an unreadable backup)
     * resets to the defaults and rewrites the file.
     */
    public static synchronized void load() {
        if (!Files.exists(CONFIG_PATH) && !Files.exists(ShineAtomicFiles.backupPath(CONFIG_PATH))) {
            // A 1.x install may hold only bloom.json; its values are read so that the upgrade
            // migration can keep the bloom sliders from it.
            current = readLegacyOrDefaults();
            save();
            return;
        }
        try {
            Data parsed = ShineAtomicFiles.readUtf8WithBackup(CONFIG_PATH, reader -> GSON.fromJson(reader, Data.class));
            if (parsed == null) {
                throw new JsonParseException("bloom config is empty");
            }
            current = parsed.sanitized();
        } catch (Exception exception) {
            BloomMod.LOGGER.error("Failed to read bloom config, resetting defaults", exception);
            current = defaults();
            save();
        }
    }

    private static Data readLegacyOrDefaults() {
        Path legacyPath = CONFIG_PATH.resolveSibling("bloom.json");
        if (Files.isRegularFile(legacyPath)) {
            try {
                Data legacy = ShineAtomicFiles.readUtf8WithBackup(legacyPath, reader -> GSON.fromJson(reader, Data.class));
                if (legacy != null) {
                    return legacy.sanitized();
                }
            } catch (Exception exception) {
                BloomMod.LOGGER.error("Failed to read legacy bloom.json, using defaults", exception);
            }
        }
        return defaults();
    }

    /** The live settings. Callers must treat the result as read-only; use copy() to edit. */
    public static Data get() {
        return current;
    }

    public static Data copy() {
        return current.copy();
    }

    /** A null value resets to the defaults. The value is copied and sanitized. */
    public static synchronized void set(Data data) {
        current = data == null ? defaults() : data.sanitized();
    }

    /**
     * Writes the current settings. A write failure is logged; memory keeps the settings. The preset
     * state hook runs only after a successful write.
     */
    public static synchronized void save() {
        Data snapshot = current.copy();
        try {
            ShineAtomicFiles.writeUtf8(CONFIG_PATH, writer -> GSON.toJson(snapshot, writer));
            ShinePresetStateManager.captureLocalOverridesAfterUserSave();
        } catch (IOException exception) {
            BloomMod.LOGGER.error("Failed to save bloom config", exception);
        }
    }

    /** The "bloom" section of the bundled Shine Default preset, else the field initialisers. */
    public static Data defaults() {
        JsonObject canonical = ShineDefaultBaseline.section("bloom");
        if (canonical != null) {
            try {
                Data loaded = GSON.fromJson(canonical, Data.class);
                if (loaded != null) {
                    return loaded.sanitized();
                }
            } catch (Exception exception) {
                BloomMod.LOGGER.error("Failed to read bloom defaults from the canonical Shine Default baseline.", exception);
            }
        }
        return new Data().sanitized();
    }

    public static final class Data {
        public boolean enabled = true;
        public double strength = 1.0D;
        public double threshold = 0.8D;
        public double radius = 100.0D;
        public double tinyRadius = 25.0D;
        public double broadRadius = 300.0D;
        public int radiusScaleVersion = 1;
        public int blurPassCount = 2;
        public double bloomDistance = 128.0D;
        public double highlightClamp = 4.0D;
        public double softKnee = 0.5D;
        /**
         * Source strengths are in config units, 0..500, where 100 is shader strength 1.0 (the
         * scale of ShineResourceDefaults' clamp and the interop cap).
         */
        public double defaultLightSourceStrength = 100.0D;
        public double defaultNonLightStrength = 0.0D;
        public double defaultEntityTextureStrength = 100.0D;
        public double defaultParticleStrength = 100.0D;
        /** Block, fluid or item id → bloom strength. */
        public Map<String, Double> sourceStrengthOverrides = new LinkedHashMap<>();
        /** Source id → radius profile (0 normal, 1 tiny, 2 broad). */
        public Map<String, Integer> sourceRadiusProfiles = new LinkedHashMap<>();
        /** Entity texture id → bloom strength. */
        public Map<String, Double> entityTextureStrengthOverrides = new LinkedHashMap<>();
        /** Particle type id → bloom strength. */
        public Map<String, Double> particleStrengthOverrides = new LinkedHashMap<>();

        /** Deep copy: the maps are new. */
        public Data copy() {
            Data copy = new Data();
            copy.enabled = enabled;
            copy.strength = strength;
            copy.threshold = threshold;
            copy.radius = radius;
            copy.tinyRadius = tinyRadius;
            copy.broadRadius = broadRadius;
            copy.radiusScaleVersion = radiusScaleVersion;
            copy.blurPassCount = blurPassCount;
            copy.bloomDistance = bloomDistance;
            copy.highlightClamp = highlightClamp;
            copy.softKnee = softKnee;
            copy.defaultLightSourceStrength = defaultLightSourceStrength;
            copy.defaultNonLightStrength = defaultNonLightStrength;
            copy.defaultEntityTextureStrength = defaultEntityTextureStrength;
            copy.defaultParticleStrength = defaultParticleStrength;
            copy.sourceStrengthOverrides = copyMap(sourceStrengthOverrides);
            copy.sourceRadiusProfiles = copyMap(sourceRadiusProfiles);
            copy.entityTextureStrengthOverrides = copyMap(entityTextureStrengthOverrides);
            copy.particleStrengthOverrides = copyMap(particleStrengthOverrides);
            return copy;
        }

        /** A copy with every value in its range and no null maps or map entries. */
        Data sanitized() {
            Data copy = copy();
            copy.strength = clamp(copy.strength, 0.0D, 10.0D, 1.0D);
            copy.threshold = clamp(copy.threshold, 0.0D, 4.0D, 0.8D);
            copy.radius = clamp(copy.radius, 0.0D, 700.0D, 100.0D);
            copy.tinyRadius = clamp(copy.tinyRadius, 0.0D, 700.0D, 25.0D);
            copy.broadRadius = clamp(copy.broadRadius, 0.0D, 700.0D, 300.0D);
            copy.blurPassCount = Math.max(1, Math.min(4, copy.blurPassCount));
            copy.bloomDistance = clamp(copy.bloomDistance, 1.0D, 256.0D, 128.0D);
            copy.highlightClamp = clamp(copy.highlightClamp, 0.0D, 64.0D, 4.0D);
            copy.softKnee = clamp(copy.softKnee, 0.0D, 1.0D, 0.5D);
            copy.defaultLightSourceStrength = clamp(copy.defaultLightSourceStrength, 0.0D, 500.0D, 100.0D);
            copy.defaultNonLightStrength = clamp(copy.defaultNonLightStrength, 0.0D, 500.0D, 0.0D);
            copy.defaultEntityTextureStrength = clamp(copy.defaultEntityTextureStrength, 0.0D, 500.0D, 100.0D);
            copy.defaultParticleStrength = clamp(copy.defaultParticleStrength, 0.0D, 500.0D, 100.0D);
            return copy;
        }

        private static <V> Map<String, V> copyMap(Map<String, V> source) {
            Map<String, V> copy = new LinkedHashMap<>();
            if (source != null) {
                for (Map.Entry<String, V> entry : source.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        copy.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            return copy;
        }

        private static double clamp(double value, double min, double max, double fallback) {
            return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
        }
    }
}

/*
 * Holds three shading on/off flags and works out their default values. Each call to defaults()
 * parses a fresh instance. It tries the shared baseline's shading section first, then the bundled
 * JSON resource, and last the field values of a plain new instance, where every flag is false. The
 * caller always receives a copy.
 */
package com.quavolin.client.shading;

import com.quavolin.BloomMod;
import com.quavolin.client.config.ShineDefaultBaseline;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class ShadingConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String DEFAULT_CONFIG_RESOURCE = "/assets/shine/defaults/shine_shading.json";

    /**
     * Gson fills these fields by name, so a key missing from the JSON leaves its field at the Java
     * default of false.
     */
    public boolean blockShadingEnabled;
    public boolean cloudShadingEnabled;
    public boolean entityShadingEnabled;

    public static ShadingConfig defaults() {
        return loadBundledDefaults().copy();
    }

    /**
     * Reads the "shading" section of the Shine Default baseline, then falls back to
     * {@code assets/shine/defaults/shine_shading.json}. Missing, empty or unreadable
     * data falls back to the hardcoded values; read failures are logged.
     */
    private static ShadingConfig loadBundledDefaults() {
        JsonObject canonical = ShineDefaultBaseline.section("shading");
        if (canonical != null) {
            try {
                ShadingConfig loaded = GSON.fromJson(canonical, ShadingConfig.class);
                if (loaded != null) return loaded;
            } catch (Exception e) {
                BloomMod.LOGGER.error("Failed to read shading defaults from the canonical Shine Default baseline.", e);
            }
        }
        try (InputStream stream = ShadingConfig.class.getResourceAsStream(DEFAULT_CONFIG_RESOURCE)) {
            if (stream == null) return new ShadingConfig();
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                ShadingConfig loaded = GSON.fromJson(reader, ShadingConfig.class);
                return loaded == null ? new ShadingConfig() : loaded;
            }
        } catch (Exception e) {
            BloomMod.LOGGER.error("Failed to read bundled shading defaults, using hardcoded defaults.", e);
            return new ShadingConfig();
        }
    }

    /**
     * Copies field by field. Any flag added to this class must also be added here, or get(),
     * setAndSave() and load() in the manager will drop it.
     */
    public ShadingConfig copy() {
        ShadingConfig copy = new ShadingConfig();
        copy.blockShadingEnabled = blockShadingEnabled;
        copy.cloudShadingEnabled = cloudShadingEnabled;
        copy.entityShadingEnabled = entityShadingEnabled;
        return copy;
    }
}

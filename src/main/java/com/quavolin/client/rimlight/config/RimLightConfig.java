/*
 * Holds the rim-light and cloud-rim settings as public fields that Gson maps directly to and from
 * JSON, and turns any loaded values into a valid set. defaults() reads a JSON baseline section
 * first, then a bundled resource, then falls back to the field initializers, and always passes the
 * result through sanitized(). sanitized() works on a copy: it snaps the main rim values to fixed
 * steps, clamps the others to ranges, and strips and sorts the per-block overrides.
 */
package com.quavolin.client.rimlight.config;

import com.quavolin.BloomMod;
import com.quavolin.client.config.ShineDefaultBaseline;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RimLightConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String DEFAULT_CONFIG_RESOURCE = "/assets/shine/defaults/rimlight.json";

    /**
     * Allowed steps for RIM_COLOR_INFLUENCE; sanitized() replaces the stored value with the
     * nearest entry, so a value between steps, such as 0.6, becomes 0.5.
     */
    private static final float[] COLOR_INFLUENCE_VALUES = new float[]{
            0.0f,
            0.25f,
            0.5f,
            0.75f,
            1.0f,
            1.25f,
            1.5f,
            1.75f,
            2.0f
    };

    /**
     * The thickness, strength, depth-threshold and distance lists below work the same way; they
     * need not be evenly spaced, and snap() scans the whole array, so it does not rely on sorting
     * except for which entry wins a tie.
     */
    private static final float[] THICKNESS_VALUES = new float[]{
            1.0f,
            2.0f,
            3.0f,
            4.0f,
            5.0f,
            6.0f,
            7.0f,
            8.0f,
            9.0f,
            10.0f,
            11.0f,
            12.0f
    };

    private static final float[] STRENGTH_VALUES = new float[]{
            0.1f,
            0.2f,
            0.3f,
            0.4f,
            0.5f,
            0.6f,
            0.7f,
            0.8f,
            0.9f,
            1.0f
    };

    private static final float[] DEPTH_THRESHOLD_VALUES = new float[]{
            0.1f,
            0.2f,
            0.3f,
            0.4f,
            0.5f,
            0.6f,
            0.8f,
            1.0f
    };

    /**
     * Example: a RIM_MAX_DISTANCE of 80 is 16 away from both 64 and 96; snap() keeps the earlier
     * entry on a tie, so it becomes 64.
     */
    private static final float[] MAX_DISTANCE_VALUES = new float[]{
            16.0f,
            32.0f,
            48.0f,
            64.0f,
            96.0f,
            128.0f
    };

    /**
     * Bounds for the fields that are clamped rather than snapped; any value inside a range is kept
     * exactly.
     */
    public static final float MIN_RIM_DARKNESS_RESPONSE = 0.0f;
    public static final float MAX_RIM_DARKNESS_RESPONSE = 1.0f;
    public static final float MIN_CLOUD_RIM_STRENGTH = 0.0f;
    public static final float MAX_CLOUD_RIM_STRENGTH = 2.0f;
    public static final float MIN_CLOUD_RIM_THICKNESS = 0.0f;
    public static final float MAX_CLOUD_RIM_THICKNESS = 5.0f;
    public static final float MIN_CLOUD_RIM_COLOR_INFLUENCE = 0.0f;
    public static final float MAX_CLOUD_RIM_COLOR_INFLUENCE = 2.0f;
    /**
     * Cloud rim style codes; sanitized() clamps CLOUD_RIM_STYLE into this pair, so an out-of-range
     * code such as 5 becomes the blob style and a negative one the cell style.
     */
    public static final int CLOUD_RIM_STYLE_CELL = 0;
    public static final int CLOUD_RIM_STYLE_BLOB = 1;
    public static final int MIN_CLOUD_RIM_STYLE = CLOUD_RIM_STYLE_CELL;
    public static final int MAX_CLOUD_RIM_STYLE = CLOUD_RIM_STYLE_BLOB;


    /**
     * Field names are the JSON keys Gson reads and writes; because the class has an implicit
     * no-argument constructor, Gson keeps these initial values for any key missing from the JSON.
     * ENABLE_RIM_LIGHT is an int mode clamped to 0 through 2, while ENABLE_CLOUD_RIM_LIGHT is
     * clamped to 0 or 1.
     */
    public int ENABLE_RIM_LIGHT = 1;
    public float RIM_COLOR_INFLUENCE = 1.0f;
    public float RIM_THICKNESS = 2.0f;
    public float RIM_STRENGTH = 0.3f;
    public float RIM_DEPTH_THRESHOLD = 0.1f;
    public float RIM_MAX_DISTANCE = 64.0f;
    public float RIM_DARKNESS_RESPONSE = 0.0f;
    public int ENABLE_CLOUD_RIM_LIGHT = 0;
    public int CLOUD_RIM_STYLE = CLOUD_RIM_STYLE_CELL;
    public float CLOUD_RIM_STRENGTH = 0.55f;
    public float CLOUD_RIM_THICKNESS = 0.35f;
    public float CLOUD_RIM_COLOR_INFLUENCE = 0.6f;
    /**
     * Block id to include or exclude flag; after sanitizing it has no null keys or values and is
     * ordered by key.
     */
    public Map<String, Boolean> blockInclusionOverrides = new LinkedHashMap<>();

    /**
     * Returns a new object on every call, so callers may modify it freely.
     */
    public static RimLightConfig defaults() {
        return loadBundledDefaults().sanitized();
    }

    private static RimLightConfig loadBundledDefaults() {
        JsonObject canonical = ShineDefaultBaseline.section("rimLight");
        // A null section, a null parse result or a failed parse falls through to the bundled
        // resource instead of returning, so a broken baseline still gets the packaged defaults.
        if (canonical != null) {
            try {
                RimLightConfig loaded = GSON.fromJson(canonical, RimLightConfig.class);
                if (loaded != null) {
                    return loaded;
                }
            } catch (Exception exception) {
                BloomMod.LOGGER.error("Failed to read rim-light defaults from the canonical Shine Default baseline.", exception);
            }
        }
        try (InputStream stream = RimLightConfig.class.getResourceAsStream(DEFAULT_CONFIG_RESOURCE)) {
            // A missing resource is not treated as an error: the field initializers are used
            // without logging.
            if (stream == null) {
                return new RimLightConfig();
            }

            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                RimLightConfig loaded = GSON.fromJson(reader, RimLightConfig.class);
                // Gson returns null for an empty document, which also falls back to the field
                // initializers.
                return loaded == null ? new RimLightConfig() : loaded;
            }
        } catch (Exception exception) {
            BloomMod.LOGGER.error("Failed to read bundled rim light defaults, using hardcoded defaults.", exception);
            return new RimLightConfig();
        }
    }

    /**
     * Field-by-field copy with a new override map, so changes to the copy's map never reach this
     * object; entries with a null key or value are dropped, and a null map becomes an empty one.
     */
    public RimLightConfig copy() {
        RimLightConfig config = new RimLightConfig();
        config.ENABLE_RIM_LIGHT = this.ENABLE_RIM_LIGHT;
        config.RIM_COLOR_INFLUENCE = this.RIM_COLOR_INFLUENCE;
        config.RIM_THICKNESS = this.RIM_THICKNESS;
        config.RIM_STRENGTH = this.RIM_STRENGTH;
        config.RIM_DEPTH_THRESHOLD = this.RIM_DEPTH_THRESHOLD;
        config.RIM_MAX_DISTANCE = this.RIM_MAX_DISTANCE;
        config.RIM_DARKNESS_RESPONSE = this.RIM_DARKNESS_RESPONSE;
        config.ENABLE_CLOUD_RIM_LIGHT = this.ENABLE_CLOUD_RIM_LIGHT;
        config.CLOUD_RIM_STYLE = this.CLOUD_RIM_STYLE;
        config.CLOUD_RIM_STRENGTH = this.CLOUD_RIM_STRENGTH;
        config.CLOUD_RIM_THICKNESS = this.CLOUD_RIM_THICKNESS;
        config.CLOUD_RIM_COLOR_INFLUENCE = this.CLOUD_RIM_COLOR_INFLUENCE;
        config.blockInclusionOverrides = new LinkedHashMap<>();
        if (this.blockInclusionOverrides != null) {
            for (Map.Entry<String, Boolean> entry : this.blockInclusionOverrides.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    config.blockInclusionOverrides.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return config;
    }

    /**
     * Never modifies this object; every field of a copy is clamped or snapped. Applying it twice
     * gives the same result as once, since every output is already an allowed step or inside its
     * range.
     */
    public RimLightConfig sanitized() {
        RimLightConfig config = copy();
        config.ENABLE_RIM_LIGHT = clamp(config.ENABLE_RIM_LIGHT, 0, 2);
        config.RIM_COLOR_INFLUENCE = snap(config.RIM_COLOR_INFLUENCE, COLOR_INFLUENCE_VALUES);
        config.RIM_THICKNESS = snap(config.RIM_THICKNESS, THICKNESS_VALUES);
        config.RIM_STRENGTH = snap(config.RIM_STRENGTH, STRENGTH_VALUES);
        config.RIM_DEPTH_THRESHOLD = snap(config.RIM_DEPTH_THRESHOLD, DEPTH_THRESHOLD_VALUES);
        config.RIM_MAX_DISTANCE = snap(config.RIM_MAX_DISTANCE, MAX_DISTANCE_VALUES);
        config.RIM_DARKNESS_RESPONSE = clamp(config.RIM_DARKNESS_RESPONSE, MIN_RIM_DARKNESS_RESPONSE, MAX_RIM_DARKNESS_RESPONSE);
        config.ENABLE_CLOUD_RIM_LIGHT = clamp(config.ENABLE_CLOUD_RIM_LIGHT, 0, 1);
        config.CLOUD_RIM_STYLE = clamp(config.CLOUD_RIM_STYLE, MIN_CLOUD_RIM_STYLE, MAX_CLOUD_RIM_STYLE);
        config.CLOUD_RIM_STRENGTH = clamp(config.CLOUD_RIM_STRENGTH, MIN_CLOUD_RIM_STRENGTH, MAX_CLOUD_RIM_STRENGTH);
        config.CLOUD_RIM_THICKNESS = clamp(config.CLOUD_RIM_THICKNESS, MIN_CLOUD_RIM_THICKNESS, MAX_CLOUD_RIM_THICKNESS);
        config.CLOUD_RIM_COLOR_INFLUENCE = clamp(config.CLOUD_RIM_COLOR_INFLUENCE, MIN_CLOUD_RIM_COLOR_INFLUENCE, MAX_CLOUD_RIM_COLOR_INFLUENCE);
        config.blockInclusionOverrides = sanitizeOverrides(config.blockInclusionOverrides);
        return config;
    }

    /**
     * Sorting by key makes the stored order independent of insertion order, so overrides added as
     * stone then dirt are kept as dirt then stone; the LinkedHashMap preserves that sorted order.
     */
    private static Map<String, Boolean> sanitizeOverrides(Map<String, Boolean> overrides) {
        LinkedHashMap<String, Boolean> sanitized = new LinkedHashMap<>();
        if (overrides == null) {
            return sanitized;
        }

        overrides.entrySet().stream()
                .filter(entry -> entry.getKey() != null && entry.getValue() != null)
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> sanitized.put(entry.getKey(), entry.getValue()));
        return sanitized;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Linear nearest-value search; only a strictly smaller distance replaces the current best, so
     * ties go to the earlier entry. An empty array returns the input unchanged, and a NaN input
     * never compares smaller, so it returns the first entry.
     */
    private static float snap(float value, float[] allowed) {
        if (allowed.length == 0) {
            return value;
        }

        float best = allowed[0];
        float bestDistance = Math.abs(value - best);
        for (int i = 1; i < allowed.length; i++) {
            float candidate = allowed[i];
            float distance = Math.abs(value - candidate);
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }

        return best;
    }
}

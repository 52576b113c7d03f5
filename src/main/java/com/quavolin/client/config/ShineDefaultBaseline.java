/*
 * Loads the bundled preset JSON once, when the class initialises, and checks that it declares the
 * expected schema. Lookups then hand out deep copies. On any failure it logs an error and keeps an
 * empty object, so section and experimentalSettings return null instead of throwing.
 */
package com.quavolin.client.config;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfigDomains;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/// Bundled Shine Default preset, loaded once from the mod resources.
public final class ShineDefaultBaseline {
    public static final String RESOURCE = "/assets/shine/defaults/base_preset.json";
    private static final String SCHEMA = "shine-preset-v2";
    /**
     * Set exactly once by load during class initialisation; it is never null, because failures
     * leave an empty JsonObject.
     */
    private static final JsonObject ROOT = load();

    private ShineDefaultBaseline() {
    }

    public static JsonObject section(final String name) {
        final JsonElement value = name == null ? null : ROOT.get(name);
        // Returns null for a null name, a missing key or a non-object value. The deep copy lets
        // callers modify the result without changing ROOT.
        return value != null && value.isJsonObject() ? value.getAsJsonObject().deepCopy() : null;
    }

    public static JsonObject experimentalSettings() {
        final JsonObject effects = section("effects");
        return effects == null ? null : ExperimentalConfigDomains.mergeSettings(effects);
    }

    static JsonObject presetRoot() {
        return ROOT.deepCopy();
    }

    private static JsonObject load() {
        try (InputStream stream = ShineDefaultBaseline.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) throw new IllegalStateException("Bundled Shine Default preset is missing");
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                final JsonElement parsed = JsonParser.parseReader(reader);
                if (parsed == null || !parsed.isJsonObject()) {
                    throw new IllegalStateException("Bundled Shine Default preset is empty");
                }
                final JsonObject root = parsed.getAsJsonObject();
                final JsonElement schema = root.get("schema");
                // The "schema" value must be a primitive whose string form equals SCHEMA; anything
                // else is rejected.
                if (schema == null || !schema.isJsonPrimitive() || !SCHEMA.equals(schema.getAsString())) {
                    throw new IllegalStateException("Bundled Shine Default preset must use " + SCHEMA);
                }
                return root;
            }
        } catch (Exception exception) {
            BloomMod.LOGGER.error("Failed to read the canonical Shine Default baseline; legacy defaults will be used.", exception);
            return new JsonObject();
        }
    }
}

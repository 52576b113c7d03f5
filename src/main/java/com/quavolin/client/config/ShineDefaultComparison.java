/*
 * Decides whether a current setting differs from the built-in defaults by turning both sides into
 * Gson JSON trees and comparing them structurally. The defaults are read once, when the class
 * loads: the preset library's default sections, plus an experimental baseline merged from their
 * "effects" section. Map entries are looked up by field and key, and collection entries by
 * membership in a JSON array.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfigDomains;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Map;

/// Small JSON-based default comparison helpers.
final class ShineDefaultComparison {

    /**
     * serializeNulls keeps null members inside serialized objects as JSON nulls, so they can match
     * defaults that also hold nulls.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final JsonObject DEFAULT_SECTIONS = ShinePresetLibrary.defaultSections();
    /**
     * Built once from the "effects" object of the default sections; every experimental comparison
     * reads this fixed baseline.
     */
    private static final JsonObject DEFAULT_EXPERIMENTAL = ExperimentalConfigDomains.mergeSettings(
            DEFAULT_SECTIONS.getAsJsonObject("effects"));

    private ShineDefaultComparison() {
    }

    static boolean experimentalMapEntryDiffers(String field, String key, Map<String, ?> current) {
        return mapEntryDiffers(DEFAULT_EXPERIMENTAL, field, key, current);
    }

    static boolean sectionMapEntryDiffers(String section, String field, String key, Map<String, ?> current) {
        JsonObject defaults = object(DEFAULT_SECTIONS, section);
        return mapEntryDiffers(defaults, field, key, current);
    }

    static boolean experimentalCollectionMembershipDiffers(
            String field, String value, Collection<String> current) {
        // A null collection counts as empty, so it contains nothing.
        boolean currentContains = current != null && current.contains(value);
        JsonElement baseline = DEFAULT_EXPERIMENTAL.get(field);
        boolean baselineContains = false;
        if (baseline != null && baseline.isJsonArray()) {
            JsonArray array = baseline.getAsJsonArray();
            for (JsonElement element : array) {
                // Non-primitive elements are skipped, and a numeric element is compared through
                // its string form.
                if (element != null && element.isJsonPrimitive()
                        && value.equals(element.getAsString())) {
                    baselineContains = true;
                    break;
                }
            }
        }
        // Differs only when exactly one side contains the value, e.g. default ["a"] with current
        // {"a"} gives false, while current {} gives true.
        return currentContains != baselineContains;
    }

    private static boolean mapEntryDiffers(
            JsonObject defaults, String field, String key, Map<String, ?> current) {
        // A missing or blank key is never reported as differing.
        if (key == null || key.isBlank()) {
            return false;
        }
        JsonObject defaultMap = object(defaults, field);
        JsonElement defaultValue = defaultMap == null ? null : defaultMap.get(key);
        // An absent key and a key mapped to null both end up as JsonNull, so they read the same.
        boolean currentContains = current != null && current.containsKey(key);
        JsonElement currentValue = currentContains
                ? GSON.toJsonTree(current.get(key))
                : null;
        // Both sides are JSON trees at this point, so a current Integer 2 equals a default of 2.
        return !sameJson(defaultValue, currentValue);
    }

    private static JsonObject object(JsonObject parent, String key) {
        // Returns null for a null parent or key, an absent member, or a member that is not an
        // object.
        JsonElement element = parent != null && key != null ? parent.get(key) : null;
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static boolean sameJson(JsonElement first, JsonElement second) {
        // Nulls become JsonNull, so a key missing from both defaults and current compares as
        // equal.
        JsonElement left = first == null ? JsonNull.INSTANCE : first;
        JsonElement right = second == null ? JsonNull.INSTANCE : second;
        return left.equals(right);
    }
}

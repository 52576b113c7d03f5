/*
 * Loads per-block colored light settings and bloom source strengths from JSON resources under two
 * resource folders, and publishes them as shared defaults. reload parses everything outside the
 * lock, then swaps both maps and bumps a version counter together under LOCK, so a reader never
 * sees one map from a newer load than the other. Callers can poll version() to detect a change,
 * take a copy of the colored lights, or look up one bloom strength by id. Files are read in sorted
 * identifier order, so when several files name the same key, the last file in that order wins.
 * Unreadable files are skipped with a warning and bad entries are skipped silently, so one broken
 * file does not abort the reload.
 */
package com.quavolin.client.resource;

import com.quavolin.BloomMod;
import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ShineResourceDefaults {
    /**
     * Only files ending in .json under these folders are read, via sortedResources.
     */
    private static final String COLORED_LIGHTS_PATH = "shine/colored_lights";
    private static final String BLOOM_PATH = "shine/bloom";

    private static final Object LOCK = new Object();
    /**
     * Replaced wholesale on each reload and never mutated in place; both maps stay empty until the
     * first reload.
     */
    private static Map<String, ColoredLightConfig.BlockLight> coloredLights = Map.of();
    private static Map<String, Double> bloomSourceStrengths = Map.of();
    /**
     * Starts at 0 and grows by one per reload, even when the new maps equal the old ones.
     */
    private static long version;

    private ShineResourceDefaults() {
    }

    /**
     * A null manager yields empty maps, so reloading with null clears every default and still
     * bumps the version.
     */
    public static void reload(ResourceManager manager) {
        Loaded loaded = load(manager);
        synchronized (LOCK) {
            coloredLights = loaded.coloredLights();
            bloomSourceStrengths = loaded.bloomSourceStrengths();
            version++;
        }
        BloomMod.LOGGER.info(
                "Loaded Shine resource defaults: {} colored lights, {} bloom sources.",
                loaded.coloredLights().size(),
                loaded.bloomSourceStrengths().size()
        );
    }

    public static long version() {
        synchronized (LOCK) {
            return version;
        }
    }

    /**
     * Builds a fresh LinkedHashMap and passes each value through BlockLight.copy(), so edits to
     * the returned map do not touch the stored defaults.
     */
    public static Map<String, ColoredLightConfig.BlockLight> coloredLights() {
        synchronized (LOCK) {
            LinkedHashMap<String, ColoredLightConfig.BlockLight> copy = new LinkedHashMap<>();
            for (Map.Entry<String, ColoredLightConfig.BlockLight> entry : coloredLights.entrySet()) {
                copy.put(entry.getKey(), entry.getValue().copy());
            }
            return copy;
        }
    }

    /**
     * Returns null when no file supplied a strength for this id; ids are stored in
     * Identifier.toString form, so a raw key "glowstone" is found as "minecraft:glowstone".
     */
    public static Double bloomSourceStrength(String id) {
        synchronized (LOCK) {
            return bloomSourceStrengths.get(id);
        }
    }

    private static Loaded load(ResourceManager manager) {
        LinkedHashMap<String, ColoredLightConfig.BlockLight> loadedColoredLights = new LinkedHashMap<>();
        LinkedHashMap<String, Double> loadedBloomSources = new LinkedHashMap<>();
        if (manager == null) {
            return new Loaded(loadedColoredLights, loadedBloomSources);
        }

        loadColoredLights(manager, loadedColoredLights);
        loadBloomSources(manager, loadedBloomSources);
        return new Loaded(loadedColoredLights, loadedBloomSources);
    }

    private static void loadColoredLights(ResourceManager manager, Map<String, ColoredLightConfig.BlockLight> out) {
        for (Map.Entry<Identifier, Resource> resourceEntry : sortedResources(manager, COLORED_LIGHTS_PATH)) {
            JsonObject root = readObject(resourceEntry);
            if (root == null) {
                continue;
            }

            // Entries may be wrapped in a "blockLights" object or listed directly at the root.
            JsonObject entries = objectMember(root, "blockLights");
            if (entries == null) {
                entries = root;
            }

            for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
                // Keys that fail to parse or name no registered block are dropped, as are values
                // that are not objects.
                Identifier blockId = parseKnownBlockId(entry.getKey());
                if (blockId == null || entry.getValue() == null || !entry.getValue().isJsonObject()) {
                    continue;
                }
                ColoredLightConfig.BlockLight light = parseColoredLight(entry.getValue().getAsJsonObject());
                if (light != null) {
                    // Keyed by the normalized id, so "torch" and "minecraft:torch" land on the
                    // same entry and the later one replaces the earlier.
                    out.put(blockId.toString(), light);
                }
            }
        }
    }

    private static void loadBloomSources(ResourceManager manager, Map<String, Double> out) {
        for (Map.Entry<Identifier, Resource> resourceEntry : sortedResources(manager, BLOOM_PATH)) {
            JsonObject root = readObject(resourceEntry);
            if (root == null) {
                continue;
            }

            // Same wrapper rule as colored lights, using the "sourceStrengthOverrides" member.
            JsonObject entries = objectMember(root, "sourceStrengthOverrides");
            if (entries == null) {
                entries = root;
            }

            for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
                // Unlike colored lights, these ids are not checked against the block registry, so
                // any parseable id is accepted.
                String sourceId = parseResourceId(entry.getKey());
                if (sourceId == null) {
                    continue;
                }
                // A null result leaves any value set by an earlier file in place.
                Double strength = parseBloomStrength(entry.getValue());
                if (strength != null) {
                    out.put(sourceId, strength);
                }
            }
        }
    }

    private static List<Map.Entry<Identifier, Resource>> sortedResources(ResourceManager manager, String path) {
        List<Map.Entry<Identifier, Resource>> resources = new ArrayList<>(manager.listResources(
                path,
                id -> id.getPath().endsWith(".json")
        ).entrySet());
        // Sorting by the identifier's string form fixes the order in which files override each
        // other, independent of the order listResources returns.
        resources.sort(Map.Entry.comparingByKey((left, right) -> left.toString().compareTo(right.toString())));
        return resources;
    }

    private static JsonObject readObject(Map.Entry<Identifier, Resource> resourceEntry) {
        // The reader is closed by try-with-resources; any exception while opening or parsing is
        // logged and the file yields null.
        try (Reader reader = resourceEntry.getValue().openAsReader()) {
            JsonElement element = JsonParser.parseReader(reader);
            if (element != null && element.isJsonObject()) {
                return element.getAsJsonObject();
            }
            BloomMod.LOGGER.warn(
                    "Ignoring Shine resource defaults at '{}' because the root is not a JSON object.",
                    resourceEntry.getKey()
            );
        } catch (Exception exception) {
            BloomMod.LOGGER.warn("Failed to read Shine resource defaults at '{}'.", resourceEntry.getKey(), exception);
        }
        return null;
    }

    private static JsonObject objectMember(JsonObject root, String name) {
        JsonElement element = root.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static ColoredLightConfig.BlockLight parseColoredLight(JsonObject object) {
        // Starts from BlockLight defaults; each present field that parses overrides its default,
        // and a field that fails to parse keeps the default.
        ColoredLightConfig.BlockLight light = new ColoredLightConfig.BlockLight();
        if (object.has("enabled")) {
            light.enabled = safeBoolean(object.get("enabled"), light.enabled);
        }
        if (object.has("color")) {
            Integer color = safeInt(object.get("color"));
            if (color != null) {
                light.color = color;
            }
        }
        if (object.has("radius")) {
            Double radius = safeDouble(object.get("radius"));
            if (radius != null) {
                light.radius = radius;
            }
        }
        if (object.has("intensity")) {
            Double intensity = safeDouble(object.get("intensity"));
            if (intensity != null) {
                light.intensity = intensity;
            }
        }
        if (object.has("flashingEnabled")) {
            light.flashingEnabled = safeBoolean(object.get("flashingEnabled"), light.flashingEnabled);
        }
        if (object.has("fadeEnabled")) {
            light.fadeEnabled = safeBoolean(object.get("fadeEnabled"), light.fadeEnabled);
        }
        if (object.has("onDurationSeconds")) {
            Double duration = safeDouble(object.get("onDurationSeconds"));
            if (duration != null) {
                light.onDurationSeconds = duration;
            }
        }
        if (object.has("offDurationSeconds")) {
            Double duration = safeDouble(object.get("offDurationSeconds"));
            if (duration != null) {
                light.offDurationSeconds = duration;
            }
        }
        if (object.has("fadeDurationSeconds")) {
            Double duration = safeDouble(object.get("fadeDurationSeconds"));
            if (duration != null) {
                light.fadeDurationSeconds = duration;
            }
        }

        // After sanitizing, an enabled light with intensity at or below 0 or a radius under 1 is
        // dropped entirely, e.g. radius 0.5 gives no entry. Disabled lights are kept whatever
        // their values, so a file can switch a block's light off.
        ColoredLightConfig.BlockLight safe = light.sanitized();
        if (safe.enabled && (safe.intensity <= 0.0 || safe.radius < 1.0)) {
            return null;
        }
        return safe;
    }

    private static Double parseBloomStrength(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // A bare number is used directly after clamping, e.g. 750 becomes 500 and -3 becomes 0.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return clampSourceStrength(safeDouble(element));
        }
        if (!element.isJsonObject()) {
            return null;
        }

        JsonObject object = element.getAsJsonObject();
        // "enabled": false forces 0.0 before any strength key is looked at; an unreadable enabled
        // value counts as true.
        if (object.has("enabled") && !safeBoolean(object.get("enabled"), true)) {
            return 0.0;
        }
        // The first of these keys holding a numeric value wins, e.g. {"strength": "x",
        // "intensity": 2} yields 2, because "x" fails safeDouble.
        for (String key : new String[]{"strength", "sourceStrength", "intensity"}) {
            if (object.has(key)) {
                Double value = safeDouble(object.get(key));
                if (value != null) {
                    return clampSourceStrength(value);
                }
            }
        }
        // Objects with no usable strength key give null, so they add no override.
        return null;
    }

    private static Identifier parseKnownBlockId(String rawId) {
        try {
            Identifier id = Identifier.parse(rawId);
            return BuiltInRegistries.BLOCK.containsKey(id) ? id : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String parseResourceId(String rawId) {
        try {
            return Identifier.parse(rawId).toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Double clampSourceStrength(Double value) {
        if (value == null) {
            return null;
        }
        // Keeps strengths within 0 to 500 inclusive.
        return Math.max(0.0, Math.min(500.0, value));
    }

    /**
     * Returns the fallback when the element cannot be read as a boolean, e.g. an object or an
     * array.
     */
    private static boolean safeBoolean(JsonElement element, boolean fallback) {
        try {
            return element.getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static Integer safeInt(JsonElement element) {
        try {
            return element.getAsInt();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Double safeDouble(JsonElement element) {
        try {
            return element.getAsDouble();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Carries both maps out of load, so reload can publish them in one locked step.
     */
    private record Loaded(
            Map<String, ColoredLightConfig.BlockLight> coloredLights,
            Map<String, Double> bloomSourceStrengths
    ) {
    }
}

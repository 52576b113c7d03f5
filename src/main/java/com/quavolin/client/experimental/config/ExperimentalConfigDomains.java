/*
 * Assigns each experimental setting name to one of eight storage domains and converts settings
 * between one flat JSON object and a nested object keyed by domain id. The name-to-domain table is
 * read once, during class initialization, from a JSON manifest on the classpath, and any name the
 * manifest lacks falls back to CORE. splitSettings and mergeSettings are inverses: split nests
 * each field under its domain, and merge flattens the result again while rejecting unknown
 * domains, non-object domains, fields placed under a domain other than their mapped one, and
 * fields repeated across domains. A missing or invalid manifest fails class initialization, so no
 * method here runs with a partial table.
 */
package com.quavolin.client.experimental.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Deterministic storage taxonomy for experimental field preferences. */
public final class ExperimentalConfigDomains {

    public static final int SCHEMA_VERSION = 1;
    public static final String EFFECTS_PRESET_SECTION = "effects";
    /**
     * The manifest's "schema" and "schemaVersion" entries must equal these exactly, or loading
     * fails.
     */
    public static final String FIELD_DOMAIN_SCHEMA = "shine-experimental-field-domains-v1";
    public static final int FIELD_DOMAIN_SCHEMA_VERSION = 1;

    private static final String FIELD_DOMAIN_RESOURCE = "/assets/shine/config/experimental_field_domains.json";

    /**
     * The id is the key used both in nested effects objects and in manifest values; fileName
     * derives from it, so WORLD gives "world.json".
     */
    public enum Domain {
        CORE("core", "shine-effects-core-v1"),
        WORLD("world", "shine-effects-world-v1"),
        LIGHTING("lighting", "shine-effects-lighting-v1"),
        PARTICLES("particles", "shine-effects-particles-v1"),
        INTERACTION("interaction", "shine-effects-interaction-v1"),
        WEATHER("weather", "shine-effects-weather-v1"),
        CAMERA("camera", "shine-effects-camera-v1"),
        SOUND("sound", "shine-effects-sound-v1");

        private final String id;
        private final String schema;

        Domain(String id, String schema) {
            this.id = id;
            this.schema = schema;
        }

        public String id() { return id; }
        public String schema() { return schema; }
        public String fileName() { return id + ".json"; }
    }

    private ExperimentalConfigDomains() { }

    /**
     * DOMAIN_BY_ID must be declared before FIELD_DOMAINS because loadFieldDomains resolves
     * manifest values through domainById; static fields initialize in declaration order, and
     * swapping the two would hit a null map.
     */
    private static final Map<String, Domain> DOMAIN_BY_ID = domainsById();
    private static final Map<String, Domain> FIELD_DOMAINS = loadFieldDomains();

    /**
     * Null or unmapped names resolve to CORE, so every field has a domain; hasExplicitMapping
     * tells a manifest entry apart from this fallback.
     */
    public static Domain domainFor(String fieldName) {
        Domain domain = fieldName == null ? null : FIELD_DOMAINS.get(fieldName);
        return domain == null ? Domain.CORE : domain;
    }

    public static boolean hasExplicitMapping(String fieldName) {
        return fieldName != null && FIELD_DOMAINS.containsKey(fieldName);
    }

    /**
     * Returns the shared unmodifiable map itself, iterating in manifest order.
     */
    public static Map<String, Domain> fieldMappings() {
        return FIELD_DOMAINS;
    }

    /**
     * Matching ignores case and surrounding spaces, so " Lighting " gives LIGHTING; null
     * normalizes to "", which matches no id and returns null.
     */
    public static Domain domainById(String id) {
        return DOMAIN_BY_ID.get(normalize(id));
    }

    /**
     * Starting from emptyEffects means all eight domain keys appear even when empty, and values
     * are deep-copied so the result shares no mutable JSON with the input. For example, a field
     * "foo" absent from the manifest ends up at effects.core.foo.
     */
    public static JsonObject splitSettings(JsonObject flatSettings) {
        JsonObject effects = emptyEffects();
        if (flatSettings == null) {
            return effects;
        }
        for (Map.Entry<String, JsonElement> entry : flatSettings.entrySet()) {
            if (entry.getValue() == null) continue;
            domainObject(effects, domainFor(entry.getKey())).add(entry.getKey(), entry.getValue().deepCopy());
        }
        return effects;
    }

    /**
     * Domain keys go through domainById, so "Camera" is accepted as CAMERA. Fields with no
     * manifest entry may sit under any domain, but each name may appear only once across all
     * domains.
     */
    public static JsonObject mergeSettings(JsonObject effects) {
        JsonObject flat = new JsonObject();
        if (effects == null) {
            return flat;
        }
        for (Map.Entry<String, JsonElement> domainEntry : effects.entrySet()) {
            Domain domain = domainById(domainEntry.getKey());
            if (domain == null) {
                throw new IllegalArgumentException("Unknown Shine effects domain: " + domainEntry.getKey());
            }
            if (domainEntry.getValue() == null || !domainEntry.getValue().isJsonObject()) {
                throw new IllegalArgumentException("Shine effects domain '" + domain.id() + "' must be an object");
            }
            for (Map.Entry<String, JsonElement> field : domainEntry.getValue().getAsJsonObject().entrySet()) {
                // Only manifest-mapped names are checked for ownership, so a mapped field stored
                // under the wrong domain throws here.
                Domain explicitOwner = FIELD_DOMAINS.get(field.getKey());
                if (explicitOwner != null && explicitOwner != domain) {
                    throw new IllegalArgumentException("Experimental setting '" + field.getKey()
                            + "' belongs to '" + explicitOwner.id() + "', not '" + domain.id() + "'");
                }
                // Checked before adding, so the second occurrence of a name throws no matter which
                // domain it is under.
                if (flat.has(field.getKey())) {
                    throw new IllegalArgumentException("Experimental setting appears in multiple domains: " + field.getKey());
                }
                // A Java-null value adds no key, so it also cannot trigger the duplicate check for
                // a later domain.
                if (field.getValue() != null) {
                    flat.add(field.getKey(), field.getValue().deepCopy());
                }
            }
        }
        return flat;
    }

    /**
     * Keys are added in enum order, each with its own new empty object.
     */
    public static JsonObject emptyEffects() {
        JsonObject effects = new JsonObject();
        for (Domain domain : Domain.values()) {
            effects.add(domain.id(), new JsonObject());
        }
        return effects;
    }

    /**
     * Ids come out in enum order, because DOMAIN_BY_ID is a LinkedHashMap filled from
     * Domain.values().
     */
    public static Set<String> domainIds() {
        return Collections.unmodifiableSet(DOMAIN_BY_ID.keySet());
    }

    /**
     * Reuses the object already under the domain id; if the entry is missing or is not an object,
     * it is replaced with a new empty object.
     */
    private static JsonObject domainObject(JsonObject effects, Domain domain) {
        JsonElement existing = effects.get(domain.id());
        if (existing != null && existing.isJsonObject()) {
            return existing.getAsJsonObject();
        }
        JsonObject object = new JsonObject();
        effects.add(domain.id(), object);
        return object;
    }

    private static Map<String, Domain> domainsById() {
        Map<String, Domain> result = new LinkedHashMap<>();
        for (Domain domain : Domain.values()) {
            result.put(domain.id(), domain);
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Validation runs in order: the stream exists, the root is an object, schema and schemaVersion
     * match, "fields" is an object, and each entry names a known domain.
     */
    private static Map<String, Domain> loadFieldDomains() {
        InputStream stream = ExperimentalConfigDomains.class.getResourceAsStream(FIELD_DOMAIN_RESOURCE);
        if (stream == null) {
            throw new ExceptionInInitializerError("Missing checked-in field-domain manifest: " + FIELD_DOMAIN_RESOURCE);
        }
        // The existing stream variable in the resource list makes try-with-resources close it
        // along with the reader.
        try (stream; InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (root == null || !root.isJsonObject()) {
                throw new IllegalStateException("Field-domain manifest must be a JSON object");
            }
            JsonObject object = root.getAsJsonObject();
            // stringValue returns "" when "schema" is missing or not a string, and "" never equals
            // the expected name.
            if (!FIELD_DOMAIN_SCHEMA.equals(stringValue(object, "schema"))) {
                throw new IllegalStateException("Unsupported field-domain manifest schema");
            }
            JsonElement version = object.get("schemaVersion");
            // A non-numeric primitive makes getAsInt throw; the catch below wraps that exception
            // like any other validation failure.
            if (version == null || !version.isJsonPrimitive() || version.getAsInt() != FIELD_DOMAIN_SCHEMA_VERSION) {
                throw new IllegalStateException("Unsupported field-domain manifest schemaVersion");
            }
            JsonElement fieldsElement = object.get("fields");
            if (fieldsElement == null || !fieldsElement.isJsonObject()) {
                throw new IllegalStateException("Field-domain manifest is missing its fields object");
            }
            Map<String, Domain> result = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : fieldsElement.getAsJsonObject().entrySet()) {
                String fieldName = entry.getKey();
                // Each value must be a JSON string, and keys may not be blank.
                if (fieldName == null || fieldName.isBlank() || entry.getValue() == null
                        || !entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString()) {
                    throw new IllegalStateException("Invalid field-domain manifest entry: " + fieldName);
                }
                // Manifest values are matched the same case-insensitive way as domainById, so
                // "World" maps to WORLD.
                Domain domain = domainById(entry.getValue().getAsString());
                if (domain == null) {
                    throw new IllegalStateException("Unknown domain for ExperimentalConfig field '"
                            + fieldName + "': " + entry.getValue());
                }
                result.put(fieldName, domain);
            }
            return Collections.unmodifiableMap(result);
        } catch (IOException | RuntimeException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * Returns "" for a null root, a missing key, or any value that is not a JSON string.
     */
    private static String stringValue(JsonObject root, String key) {
        JsonElement value = root == null ? null : root.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : "";
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}

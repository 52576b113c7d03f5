/*
 * Freezes an ExperimentalConfig together with a generation number. capture copies the config,
 * serializes it with Gson into a flat JSON object, splits that object by domain through
 * ExperimentalConfigDomains.splitSettings, and wraps each domain's part in a DomainSnapshot. The
 * accessors aggregate, value and settings return copies, so callers never receive the stored
 * objects. capture is package-private, so snapshots are created only inside this package.
 */
package com.quavolin.client.experimental.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable, copy-backed experimental preference snapshot tagged with a generation.
 */
public final class ExperimentalConfigSnapshot {

    /**
     * A default Gson serializes fields under their Java names unless they are annotated, so those
     * names are the keys the field-domain manifest maps.
     */
    private static final Gson GSON = new Gson();

    private final long generation;
    private final ExperimentalConfig aggregate;
    private final Map<ExperimentalConfigDomains.Domain, DomainSnapshot> domains;

    private ExperimentalConfigSnapshot(long generation, ExperimentalConfig aggregate,
                                       Map<ExperimentalConfigDomains.Domain, DomainSnapshot> domains) {
        this.generation = generation;
        this.aggregate = aggregate;
        this.domains = domains;
    }

    /**
     * A null config is captured as ExperimentalConfig.defaults(); the generation is stored as
     * given.
     */
    static ExperimentalConfigSnapshot capture(ExperimentalConfig config, long generation) {
        ExperimentalConfig aggregate = config == null ? ExperimentalConfig.defaults() : config.copy();
        JsonElement flatTree = GSON.toJsonTree(aggregate);
        if (!flatTree.isJsonObject()) {
            throw new IllegalStateException("ExperimentalConfig did not serialize as an object");
        }
        JsonObject effects = ExperimentalConfigDomains.splitSettings(flatTree.getAsJsonObject());
        EnumMap<ExperimentalConfigDomains.Domain, DomainSnapshot> domains =
                new EnumMap<>(ExperimentalConfigDomains.Domain.class);
        // Iterating every Domain, rather than the split result's keys, guarantees one
        // DomainSnapshot per domain, with an empty object when its key is absent.
        for (ExperimentalConfigDomains.Domain domain : ExperimentalConfigDomains.Domain.values()) {
            JsonElement settings = effects.get(domain.id());
            JsonObject object = settings != null && settings.isJsonObject()
                    ? settings.getAsJsonObject() : new JsonObject();
            domains.put(domain, new DomainSnapshot(domain, object));
        }
        return new ExperimentalConfigSnapshot(generation, aggregate.copy(),
                Collections.unmodifiableMap(domains));
    }

    public long generation() { return generation; }
    /**
     * Each call returns a fresh copy, while enabled() reads the stored instance directly without
     * copying.
     */
    public ExperimentalConfig aggregate() { return aggregate.copy(); }
    public boolean enabled() { return aggregate.enabled; }
    public DomainSnapshot domain(ExperimentalConfigDomains.Domain domain) {
        // A null argument throws NullPointerException with message "domain"; for any non-null
        // domain the result is present, because capture fills every one.
        return domains.get(Objects.requireNonNull(domain, "domain"));
    }
    public Map<ExperimentalConfigDomains.Domain, DomainSnapshot> domains() { return domains; }

    /** A deep-copied, immutable domain-local view. */
    public static final class DomainSnapshot {
        private final ExperimentalConfigDomains.Domain domain;
        private final JsonObject settings;

        private DomainSnapshot(ExperimentalConfigDomains.Domain domain, JsonObject settings) {
            this.domain = domain;
            // A deep copy detaches this snapshot from the split tree it was built from.
            this.settings = settings == null ? new JsonObject() : settings.deepCopy();
        }

        public ExperimentalConfigDomains.Domain domain() { return domain; }
        public int size() { return settings.size(); }
        public boolean contains(String fieldName) { return fieldName != null && settings.has(fieldName); }
        public JsonElement value(String fieldName) {
            JsonElement value = fieldName == null ? null : settings.get(fieldName);
            // Returns null when the field is absent, otherwise a fresh copy on every call.
            return value == null ? null : value.deepCopy();
        }
        public JsonObject settings() { return settings.deepCopy(); }
    }
}

/*
 * Canonical namespaced feature id. of() trims, lower-cases and replaces spaces, adds the shine
 * namespace when none is given, and rejects anything that does not match VALID_ID. parse() turns
 * that rejection into an empty Optional. Equality, hashing, ordering and toString all use the
 * normalized id, so keys built from differently spaced or cased input compare equal.
 */
package com.quavolin.api.v2;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/** Namespaced feature identifier. */
public final class ShineFeatureKey implements Comparable<ShineFeatureKey> {
    /**
     * Exactly one colon; the namespace allows a-z, 0-9, '_', '.' and '-', and the path allows '/'
     * as well.
     */
    private static final Pattern VALID_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private final String id;

    private ShineFeatureKey(String id) {
        this.id = id;
    }

    public static ShineFeatureKey of(String raw) {
        String normalized = normalize(raw);
        if (!normalized.contains(":")) {
            // Trace: " Rim Light " becomes "rim_light", then "shine:rim_light". An empty input
            // becomes "shine:", which fails the pattern.
            normalized = "shine:" + normalized;
        }
        if (!VALID_ID.matcher(normalized).matches()) {
            throw new IllegalArgumentException("Invalid Shine feature ID: " + raw);
        }
        return new ShineFeatureKey(normalized);
    }

    public static Optional<ShineFeatureKey> parse(String raw) {
        try {
            return Optional.of(of(raw));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    public String id() {
        return id;
    }

    public String namespace() {
        // indexOf always finds a colon here, because every instance passed VALID_ID.
        return id.substring(0, id.indexOf(':'));
    }

    public String path() {
        return id.substring(id.indexOf(':') + 1);
    }

    @Override
    public int compareTo(ShineFeatureKey other) {
        return id.compareTo(other.id);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ShineFeatureKey key && id.equals(key.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }

    private static String normalize(String raw) {
        String value = Objects.requireNonNull(raw, "feature ID").trim().toLowerCase(Locale.ROOT);
        return value.replace(' ', '_');
    }
}

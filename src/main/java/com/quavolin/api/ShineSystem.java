package com.quavolin.api;

import java.util.Locale;
import java.util.Optional;

/**
 * The Shine subsystems that compatibility rules and blockers can target. {@link #MASTER} is the
 * master toggle itself; {@link #ALL} stands for every system at once and is never a system of its
 * own.
 */
public enum ShineSystem {
    BLOOM("bloom"),
    EXPERIMENTAL_POST("experimental_post"),
    RIM_LIGHT("rim_light"),
    COLORED_LIGHTING("colored_lighting"),
    SHADING("shading"),
    SKY("sky"),
    PARTICLES("particles"),
    MASTER("master"),
    ALL("all");

    /**
     * The lower-case id used in compatibility rule files.
     */
    private final String id;

    ShineSystem(String id) {
        this.id = id;
    }

    /**
     * Matches a rule token against the ids. Callers pass tokens already trimmed, lower-cased and
     * with '-' and ' ' turned into '_'; this normalizes again so other callers may pass raw text.
     * Unknown or blank tokens give an empty result.
     */
    public static Optional<ShineSystem> fromId(String token) {
        if (token == null) {
            return Optional.empty();
        }
        String normalized = token.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if (normalized.isEmpty()) {
            return Optional.empty();
        }
        for (ShineSystem system : values()) {
            if (system.id.equals(normalized)) {
                return Optional.of(system);
            }
        }
        return Optional.empty();
    }
}

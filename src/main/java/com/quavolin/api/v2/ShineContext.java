/*
 * Immutable description of where content is being checked: dimension, biome, block, fluid, item,
 * entity, particle, texture, sound and render phase, plus tag sets. Callers fill a Builder with
 * raw values, and build() normalizes each string once, turning null into an empty string and
 * spaces into underscores. Tag sets also lose a leading '#' and any blank entries, and are copied
 * into unmodifiable sets. Later changes to the caller's collections therefore never reach a built
 * context.
 */
package com.quavolin.api.v2;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Immutable content context built by the caller. All values and tags are normalized
 * to trimmed, lower-case identifiers.
 */
public final class ShineContext {
    /**
     * Every string field is empty and every tag set is empty; use it for checks that carry no
     * content.
     */
    public static final ShineContext EMPTY = builder().build();

    private final String dimension;
    private final String biome;
    private final Set<String> biomeTags;
    private final String block;
    private final Set<String> blockTags;
    private final String fluid;
    private final Set<String> fluidTags;
    private final String item;
    private final Set<String> itemTags;
    private final String entityType;
    private final Set<String> entityTags;
    private final String particleType;
    private final String texture;
    private final String sound;
    private final String renderPhase;

    /**
     * The builder is only read here, so it can be reused, and later setter calls do not affect
     * contexts already built.
     */
    private ShineContext(Builder builder) {
        this.dimension = normalize(builder.dimension);
        this.biome = normalize(builder.biome);
        this.biomeTags = immutableTags(builder.biomeTags);
        this.block = normalize(builder.block);
        this.blockTags = immutableTags(builder.blockTags);
        this.fluid = normalize(builder.fluid);
        this.fluidTags = immutableTags(builder.fluidTags);
        this.item = normalize(builder.item);
        this.itemTags = immutableTags(builder.itemTags);
        this.entityType = normalize(builder.entityType);
        this.entityTags = immutableTags(builder.entityTags);
        this.particleType = normalize(builder.particleType);
        this.texture = normalize(builder.texture);
        this.sound = normalize(builder.sound);
        this.renderPhase = normalize(builder.renderPhase);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String dimension() {
        return dimension;
    }

    public String biome() {
        return biome;
    }

    public Set<String> biomeTags() {
        return biomeTags;
    }

    public String block() {
        return block;
    }

    public Set<String> blockTags() {
        return blockTags;
    }

    public String fluid() {
        return fluid;
    }

    public Set<String> fluidTags() {
        return fluidTags;
    }

    public String item() {
        return item;
    }

    public Set<String> itemTags() {
        return itemTags;
    }

    public String entityType() {
        return entityType;
    }

    public Set<String> entityTags() {
        return entityTags;
    }

    public String particleType() {
        return particleType;
    }

    public String texture() {
        return texture;
    }

    public String sound() {
        return sound;
    }

    public String renderPhase() {
        return renderPhase;
    }

    private static Set<String> immutableTags(Collection<String> values) {
        // Null or empty input yields the shared empty set without any allocation.
        if (values == null || values.isEmpty()) return Set.of();
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String value : values) {
            String token = normalize(value);
            // Trace: " #Minecraft:Is Forest " becomes "#minecraft:is_forest" after normalize, then
            // "minecraft:is_forest". Only one leading '#' is removed, so "##a" gives "#a".
            if (token.startsWith("#")) token = token.substring(1);
            // Tokens that end up blank, such as "#" or "   ", are dropped; duplicates after
            // normalization collapse into one entry.
            if (!token.isBlank()) normalized.add(token);
        }
        // Set.copyOf makes the set unmodifiable, but it does not keep the LinkedHashSet's
        // insertion order, so callers must not rely on iteration order.
        return Set.copyOf(normalized);
    }

    private static String normalize(String value) {
        // Only ASCII spaces inside the value become underscores; trim removes leading and trailing
        // control characters, but tabs inside the value remain.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    public static final class Builder {
        private String dimension;
        private String biome;
        /**
         * Tag collections default to empty; passing null to a tag setter is also accepted and ends
         * up as an empty set.
         */
        private Collection<String> biomeTags = Set.of();
        private String block;
        private Collection<String> blockTags = Set.of();
        private String fluid;
        private Collection<String> fluidTags = Set.of();
        private String item;
        private Collection<String> itemTags = Set.of();
        private String entityType;
        private Collection<String> entityTags = Set.of();
        private String particleType;
        private String texture;
        private String sound;
        private String renderPhase;

        private Builder() {
        }

        public Builder dimension(String value) { dimension = value; return this; }
        public Builder biome(String value) { biome = value; return this; }
        /**
         * The collection is stored by reference and read only at build(), so changes made to it
         * before build() are included.
         */
        public Builder biomeTags(Collection<String> values) { biomeTags = values; return this; }
        public Builder block(String value) { block = value; return this; }
        public Builder blockTags(Collection<String> values) { blockTags = values; return this; }
        public Builder fluid(String value) { fluid = value; return this; }
        public Builder fluidTags(Collection<String> values) { fluidTags = values; return this; }
        public Builder item(String value) { item = value; return this; }
        public Builder itemTags(Collection<String> values) { itemTags = values; return this; }
        public Builder entityType(String value) { entityType = value; return this; }
        public Builder entityTags(Collection<String> values) { entityTags = values; return this; }
        public Builder particleType(String value) { particleType = value; return this; }
        public Builder texture(String value) { texture = value; return this; }
        public Builder sound(String value) { sound = value; return this; }
        public Builder renderPhase(String value) { renderPhase = value; return this; }

        public Builder renderChannel(ShineRenderChannel value) {
            // Writes the same field as renderPhase(String), so whichever is called last wins. The
            // enum constant name is lower-cased, and a null channel gives an empty phase.
            renderPhase = value == null ? "" : value.name().toLowerCase(Locale.ROOT);
            return this;
        }

        public ShineContext build() {
            return new ShineContext(this);
        }
    }
}

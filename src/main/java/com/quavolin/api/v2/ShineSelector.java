/*
 * Matches a context against per-category sets of exact ids and '#'-prefixed tags. The builder
 * collects raw collections, and the private constructor normalizes each into an immutable
 * lowercase set and records whether every set is empty. Each matches method requires every
 * category to pass. An empty category, or one holding '*', accepts anything.
 */
package com.quavolin.api.v2;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Exact-id and tag selector for a public shine rule.
 */
public final class ShineSelector {
	/**
	 * Built with every category empty, so its global flag is true and matches(ShineContext)
	 * returns true at once.
	 */
	public static final ShineSelector GLOBAL = builder().build();

	private final Set<String> dimensions;
	private final Set<String> biomes;
	private final Set<String> blocks;
	private final Set<String> fluids;
	private final Set<String> items;
	private final Set<String> entityTypes;
	private final Set<String> particleTypes;
	private final Set<String> textures;
	private final Set<String> sounds;
	private final Set<String> renderPhases;
	/**
	 * True only when all ten normalized sets are empty; it is computed after normalization, so a
	 * list holding only blanks or nulls still counts as empty.
	 */
	private final boolean global;

	private ShineSelector(Builder builder) {
		this.dimensions = immutable(builder.dimensions);
		this.biomes = immutable(builder.biomes);
		this.blocks = immutable(builder.blocks);
		this.fluids = immutable(builder.fluids);
		this.items = immutable(builder.items);
		this.entityTypes = immutable(builder.entityTypes);
		this.particleTypes = immutable(builder.particleTypes);
		this.textures = immutable(builder.textures);
		this.sounds = immutable(builder.sounds);
		this.renderPhases = immutable(builder.renderPhases);
		this.global = this.dimensions.isEmpty()
			&& this.biomes.isEmpty()
			&& this.blocks.isEmpty()
			&& this.fluids.isEmpty()
			&& this.items.isEmpty()
			&& this.entityTypes.isEmpty()
			&& this.particleTypes.isEmpty()
			&& this.textures.isEmpty()
			&& this.sounds.isEmpty()
			&& this.renderPhases.isEmpty();
	}

	public static Builder builder() {
		return new Builder();
	}

	public Set<String> dimensions() { return this.dimensions; }
	public Set<String> biomes() { return this.biomes; }
	public Set<String> blocks() { return this.blocks; }
	public Set<String> fluids() { return this.fluids; }
	public Set<String> items() { return this.items; }
	public Set<String> entityTypes() { return this.entityTypes; }
	public Set<String> particleTypes() { return this.particleTypes; }
	public Set<String> textures() { return this.textures; }
	public Set<String> sounds() { return this.sounds; }
	public Set<String> renderPhases() { return this.renderPhases; }
	public boolean global() { return this.global; }

	/**
	 * Categories are joined with AND: dimensions, particle types, textures, sounds and render
	 * phases take exact ids only, while biomes, blocks, fluids, items and entity types also accept
	 * tag constraints. Context values are compared as supplied, without normalization here.
	 */
	public boolean matches(ShineContext context) {
		if (this.global) return true;
		// A null context falls back to ShineContext.EMPTY instead of throwing.
		ShineContext candidate = context == null ? ShineContext.EMPTY : context;
		return matchesDirect(this.dimensions, candidate.dimension())
			&& matchesTagged(this.biomes, candidate.biome(), candidate.biomeTags())
			&& matchesTagged(this.blocks, candidate.block(), candidate.blockTags())
			&& matchesTagged(this.fluids, candidate.fluid(), candidate.fluidTags())
			&& matchesTagged(this.items, candidate.item(), candidate.itemTags())
			&& matchesTagged(this.entityTypes, candidate.entityType(), candidate.entityTags())
			&& matchesDirect(this.particleTypes, candidate.particleType())
			&& matchesDirect(this.textures, candidate.texture())
			&& matchesDirect(this.sounds, candidate.sound())
			&& matchesDirect(this.renderPhases, candidate.renderPhase());
	}

	/**
	 * Delegates to the four-argument overload, taking biome tags from the context while the
	 * dimension and biome come from the arguments.
	 */
	public boolean matches(String dimension, String biome, ShineContext content) {
		ShineContext candidate = content == null ? ShineContext.EMPTY : content;
		return matches(dimension, biome, candidate.biomeTags(), candidate);
	}

	/**
	 * No global shortcut here, but with all sets empty every check passes anyway; null dimension,
	 * biome and tags become empty values, and the other categories are read from the context.
	 */
	public boolean matches(String dimension, String biome, Set<String> biomeTags, ShineContext content) {
		ShineContext candidate = content == null ? ShineContext.EMPTY : content;
		return matchesDirect(this.dimensions, dimension == null ? "" : dimension)
			&& matchesTagged(this.biomes, biome == null ? "" : biome, biomeTags == null ? Set.of() : biomeTags)
			&& matchesTagged(this.blocks, candidate.block(), candidate.blockTags())
			&& matchesTagged(this.fluids, candidate.fluid(), candidate.fluidTags())
			&& matchesTagged(this.items, candidate.item(), candidate.itemTags())
			&& matchesTagged(this.entityTypes, candidate.entityType(), candidate.entityTags())
			&& matchesDirect(this.particleTypes, candidate.particleType())
			&& matchesDirect(this.textures, candidate.texture())
			&& matchesDirect(this.sounds, candidate.sound())
			&& matchesDirect(this.renderPhases, candidate.renderPhase());
	}

	/**
	 * Single-category checks normalize the given id the same way as stored constraints, so
	 * "Foo:Bar " matches a constraint "foo:bar"; tags are used as given.
	 */
	public boolean matchesBlock(String block, Set<String> tags) {
		return matchesTagged(this.blocks, normalizeValue(block), tags == null ? Set.of() : tags);
	}

	public boolean matchesFluid(String fluid, Set<String> tags) {
		return matchesTagged(this.fluids, normalizeValue(fluid), tags == null ? Set.of() : tags);
	}

	public boolean matchesTexture(String texture) {
		return matchesDirect(this.textures, normalizeValue(texture));
	}

	public boolean matchesParticle(String particleType) {
		return matchesDirect(this.particleTypes, normalizeValue(particleType));
	}

	/**
	 * Passes when unconstrained or wildcarded; otherwise a blank value never matches, so a context
	 * with no dimension fails a dimension constraint.
	 */
	private static boolean matchesDirect(Set<String> constraints, String value) {
		return constraints.isEmpty() || constraints.contains("*") || !value.isBlank() && constraints.contains(value);
	}

	/**
	 * Checks run in order: wildcard, then exact id, then each '#' constraint against the tag set;
	 * for example, constraint "#ores" matches a value tagged "ores" even when its id is not
	 * listed.
	 */
	private static boolean matchesTagged(Set<String> constraints, String value, Set<String> tags) {
		if (constraints.isEmpty() || constraints.contains("*")) return true;
		if (!value.isBlank() && constraints.contains(value)) return true;
		if (tags.isEmpty()) return false;
		// Constraints starting with '#' name a tag rather than an exact id.
		for (String constraint : constraints) {
			if (constraint.startsWith("#") && tags.contains(constraint.substring(1))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each token is trimmed, lowercased with Locale.ROOT and has spaces turned into underscores,
	 * so " Deep Dark " becomes "deep_dark"; null and blank entries are dropped and duplicates
	 * collapse.
	 */
	private static Set<String> immutable(Collection<String> values) {
		if (values == null || values.isEmpty()) return Set.of();
		LinkedHashSet<String> normalized = new LinkedHashSet<>();
		for (String value : values) {
			String token = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
			if (!token.isBlank()) {
				normalized.add(token);
			}
		}
		return Set.copyOf(normalized);
	}

	private static String normalizeValue(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
	}

	/**
	 * Setters keep the caller's collection reference without copying and normalization happens
	 * only in build, so changing a passed collection before build changes the result; a null
	 * collection yields an empty category.
	 */
	public static final class Builder {
		private Collection<String> dimensions = Set.of();
		private Collection<String> biomes = Set.of();
		private Collection<String> blocks = Set.of();
		private Collection<String> fluids = Set.of();
		private Collection<String> items = Set.of();
		private Collection<String> entityTypes = Set.of();
		private Collection<String> particleTypes = Set.of();
		private Collection<String> textures = Set.of();
		private Collection<String> sounds = Set.of();
		private Collection<String> renderPhases = Set.of();

		private Builder() {}
		public Builder dimensions(Collection<String> values) { this.dimensions = values; return this; }
		public Builder biomes(Collection<String> values) { this.biomes = values; return this; }
		public Builder blocks(Collection<String> values) { this.blocks = values; return this; }
		public Builder fluids(Collection<String> values) { this.fluids = values; return this; }
		public Builder items(Collection<String> values) { this.items = values; return this; }
		public Builder entityTypes(Collection<String> values) { this.entityTypes = values; return this; }
		public Builder particleTypes(Collection<String> values) { this.particleTypes = values; return this; }
		public Builder textures(Collection<String> values) { this.textures = values; return this; }
		public Builder sounds(Collection<String> values) { this.sounds = values; return this; }
		public Builder renderPhases(Collection<String> values) { this.renderPhases = values; return this; }
		/**
		 * Each call creates a new selector from the current builder state, so one builder can
		 * produce several selectors.
		 */
		public ShineSelector build() { return new ShineSelector(this); }
	}
}

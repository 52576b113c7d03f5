/*
 * Holds the editable settings of one user-made particle effect as public mutable fields with
 * defaults, plus factories and a normalizer. create starts from the defaults and applies presets
 * for the chosen behavior. copy produces an independent instance with its own list copies, and
 * sanitized builds on copy to return a normalized copy in which every numeric field is clamped to
 * a range, choice strings are mapped to known values and id lists are cleaned, leaving the
 * original untouched. The is-predicates compare the raw behavior string, so they are only
 * guaranteed to match one behavior after sanitizing.
 */
package com.quavolin.client.customparticles;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.util.Mth;

/** Authoring model for user-created custom particle effects. */
public final class CustomParticleDefinition {
	/**
	 * sanitized stamps this value onto every result regardless of what was loaded.
	 */
	public static final int SCHEMA_VERSION = 2;

	public static final String AMBIENT_AIR = "ambient_air";
	public static final String FALLING_FROM_BLOCKS = "falling_from_blocks";
	public static final String INTERACTIVE_GROUND = "interactive_ground";
	public static final String ANIMATION_NONE = "none";
	public static final String ANIMATION_OPACITY = "opacity";
	public static final String ANIMATION_SQUISH = "squish";

	public int schemaVersion = SCHEMA_VERSION;
	/**
	 * Each new instance gets a fresh random id; copy carries the id over, so a copy shares its
	 * source's identity.
	 */
	public String id = UUID.randomUUID().toString();
	public String name = "New Custom Particle";
	public boolean enabled = true;
	public String behavior = AMBIENT_AIR;

	public String textureFile = "";
	public int frameCount = 1;
	public int frameTicks = 2;
	public double size = 0.18D;
	public double sizeVariation = 0.25D;
	public double opacity = 0.80D;
	public String fadeInAnimation = ANIMATION_OPACITY;
	public String fadeOutAnimation = ANIMATION_OPACITY;
	public int tint = 0xFFFFFF;
	public double rotationSpeed = 0.0D;

	public double density = 3.0D;
	public int particleCap = 180;
	public double spawnRange = 18.0D;
	public int lifetimeTicks = 160;
	public double directionDegrees = 0.0D;
	public double horizontalSpeed = 0.20D;
	public double verticalSpeed = 0.0D;
	public double gravity = 0.0D;
	public double drift = 0.25D;
	public double interactionStrength = 0.65D;

	public String dimension = "any";
	public String weather = "any";
	public String time = "any";
	public int minY = -64;
	public int maxY = 320;
	public List<String> biomeIds = new ArrayList<>();
	public List<String> blockIds = new ArrayList<>();

	public static CustomParticleDefinition create(String behavior) {
		CustomParticleDefinition particle = new CustomParticleDefinition();
		// Unknown or null behaviors become AMBIENT_AIR, which then selects the ambient name and
		// keeps the plain defaults.
		particle.behavior = normalizeBehavior(behavior);
		particle.name = switch (particle.behavior) {
			case FALLING_FROM_BLOCKS -> "Custom Falling Particle";
			case INTERACTIVE_GROUND -> "Custom Ground Litter";
			default -> "Custom Ambient Particle";
		};
		if (FALLING_FROM_BLOCKS.equals(particle.behavior)) {
			// Falling preset: negative vertical speed plus gravity makes particles descend, and a
			// longer life gives them time to reach the ground.
			particle.verticalSpeed = -0.18D;
			particle.gravity = 0.35D;
			particle.lifetimeTicks = 240;
		} else if (INTERACTIVE_GROUND.equals(particle.behavior)) {
			particle.size = 0.28D;
			particle.horizontalSpeed = 0.0D;
			particle.gravity = 0.0D;
			particle.density = 1.5D;
			particle.lifetimeTicks = 1200;
		}
		return particle;
	}

	public CustomParticleDefinition copy() {
		CustomParticleDefinition copy = new CustomParticleDefinition();
		copy.schemaVersion = this.schemaVersion;
		copy.id = this.id;
		copy.name = this.name;
		copy.enabled = this.enabled;
		copy.behavior = this.behavior;
		copy.textureFile = this.textureFile;
		copy.frameCount = this.frameCount;
		copy.frameTicks = this.frameTicks;
		copy.size = this.size;
		copy.sizeVariation = this.sizeVariation;
		copy.opacity = this.opacity;
		copy.fadeInAnimation = this.fadeInAnimation;
		copy.fadeOutAnimation = this.fadeOutAnimation;
		copy.tint = this.tint;
		copy.rotationSpeed = this.rotationSpeed;
		copy.density = this.density;
		copy.particleCap = this.particleCap;
		copy.spawnRange = this.spawnRange;
		copy.lifetimeTicks = this.lifetimeTicks;
		copy.directionDegrees = this.directionDegrees;
		copy.horizontalSpeed = this.horizontalSpeed;
		copy.verticalSpeed = this.verticalSpeed;
		copy.gravity = this.gravity;
		copy.drift = this.drift;
		copy.interactionStrength = this.interactionStrength;
		copy.dimension = this.dimension;
		copy.weather = this.weather;
		copy.time = this.time;
		copy.minY = this.minY;
		copy.maxY = this.maxY;
		// Null lists become empty lists, and new lists are made, so editing the copy's ids never
		// changes the source.
		copy.biomeIds = new ArrayList<>(this.biomeIds == null ? List.of() : this.biomeIds);
		copy.blockIds = new ArrayList<>(this.blockIds == null ? List.of() : this.blockIds);
		return copy;
	}

	public CustomParticleDefinition sanitized() {
		CustomParticleDefinition result = copy();
		result.schemaVersion = SCHEMA_VERSION;
		if (result.id == null || result.id.isBlank()) {
			result.id = UUID.randomUUID().toString();
		}
		// Characters outside letters, digits, underscore and hyphen become underscores, then the
		// result is lowercased; for example "My Rain!" becomes "my_rain_".
		result.id = result.id.replaceAll("[^a-zA-Z0-9_-]", "_").toLowerCase(
				java.util.Locale.ROOT);
		if (result.name == null || result.name.isBlank()) {
			result.name = "Custom Particle";
		}
		result.name = result.name.trim();
		// Names are cut to at most 64 characters after trimming.
		if (result.name.length() > 64) {
			result.name = result.name.substring(0, 64);
		}
		result.behavior = normalizeBehavior(result.behavior);
		result.textureFile = result.textureFile == null ? "" : result.textureFile.trim();
		result.frameCount = Mth.clamp(result.frameCount, 1, 64);
		result.frameTicks = Mth.clamp(result.frameTicks, 1, 40);
		result.size = Mth.clamp(result.size, 0.01D, 8.0D);
		result.sizeVariation = Mth.clamp(result.sizeVariation, 0.0D, 1.0D);
		result.opacity = Mth.clamp(result.opacity, 0.0D, 1.0D);
		result.fadeInAnimation = normalizeAnimation(result.fadeInAnimation);
		result.fadeOutAnimation = normalizeAnimation(result.fadeOutAnimation);
		// Drops any alpha byte so only RGB remains; 0xFF336699 becomes 0x336699.
		result.tint &= 0xFFFFFF;
		result.rotationSpeed = Mth.clamp(result.rotationSpeed, -8.0D, 8.0D);
		result.density = Mth.clamp(result.density, 0.0D, 200.0D);
		result.particleCap = Mth.clamp(result.particleCap, 1, 5000);
		result.spawnRange = Mth.clamp(result.spawnRange, 2.0D, 128.0D);
		result.lifetimeTicks = Mth.clamp(result.lifetimeTicks, 10, 72000);
		result.directionDegrees = wrapDegrees(result.directionDegrees);
		result.horizontalSpeed = Mth.clamp(result.horizontalSpeed, 0.0D, 20.0D);
		result.verticalSpeed = Mth.clamp(result.verticalSpeed, -20.0D, 20.0D);
		result.gravity = Mth.clamp(result.gravity, 0.0D, 20.0D);
		result.drift = Mth.clamp(result.drift, 0.0D, 10.0D);
		result.interactionStrength = Mth.clamp(result.interactionStrength, 0.0D, 4.0D);
		result.dimension = normalizeChoice(result.dimension, Set.of(
				"any", "overworld", "nether", "end"), "any");
		result.weather = normalizeChoice(result.weather, Set.of(
				"any", "clear", "rain", "thunder"), "any");
		result.time = normalizeChoice(result.time, Set.of(
				"any", "day", "night"), "any");
		result.minY = Mth.clamp(result.minY, -2048, 2048);
		// maxY is clamped with minY as its lower bound, so this must follow the minY clamp; minY
		// 100 with maxY 50 yields maxY 100.
		result.maxY = Mth.clamp(result.maxY, result.minY, 2048);
		result.biomeIds = sanitizeIds(result.biomeIds);
		result.blockIds = sanitizeIds(result.blockIds);
		return result;
	}

	public boolean isAmbient() {
		return AMBIENT_AIR.equals(behavior);
	}

	/**
	 * Compares the stored string as is, so an unsanitized unknown behavior makes all three
	 * predicates false even though normalizing would treat it as ambient.
	 */
	public boolean isFalling() {
		return FALLING_FROM_BLOCKS.equals(behavior);
	}

	public boolean isGround() {
		return INTERACTIVE_GROUND.equals(behavior);
	}

	private static String normalizeBehavior(String value) {
		String normalized = value == null ? "" : value.trim().toLowerCase(
				java.util.Locale.ROOT);
		return switch (normalized) {
			case FALLING_FROM_BLOCKS -> FALLING_FROM_BLOCKS;
			case INTERACTIVE_GROUND -> INTERACTIVE_GROUND;
			default -> AMBIENT_AIR;
		};
	}

	private static String normalizeAnimation(String value) {
		String normalized = value == null ? "" : value.trim().toLowerCase(
				java.util.Locale.ROOT);
		return switch (normalized) {
			case ANIMATION_NONE -> ANIMATION_NONE;
			case ANIMATION_SQUISH -> ANIMATION_SQUISH;
			default -> ANIMATION_OPACITY;
		};
	}

	/**
	 * Lowercases and trims before the lookup, so " Rain " matches "rain"; anything not in the
	 * allowed set returns the fallback.
	 */
	private static String normalizeChoice(String value, Set<String> allowed, String fallback) {
		String normalized = value == null ? "" : value.trim().toLowerCase(
				java.util.Locale.ROOT);
		return allowed.contains(normalized) ? normalized : fallback;
	}

	private static List<String> sanitizeIds(List<String> values) {
		// The linked set drops duplicates that appear after trimming and lowercasing while keeping
		// first-seen order.
		LinkedHashSet<String> result = new LinkedHashSet<>();
		if (values != null) {
			for (String value : values) {
				if (value == null) {
					continue;
				}
				String id = value.trim().toLowerCase(java.util.Locale.ROOT);
				// Keeps only ids of at most 160 characters with a colon after at least one
				// character, so "minecraft:stone" passes while "stone" and ":stone" are dropped.
				if (!id.isBlank() && id.length() <= 160 && id.indexOf(':') > 0) {
					result.add(id);
				}
			}
		}
		return new ArrayList<>(result);
	}

	private static double wrapDegrees(double value) {
		// Java's remainder keeps the sign of the dividend, so negatives are shifted up: -90 stays
		// -90, then becomes 270; 725 becomes 5.
		double result = value % 360.0D;
		return result < 0.0D ? result + 360.0D : result;
	}
}

/*
 * Turns the target fields of a compatibility rule JSON object into feature keys and collects the
 * tokens that do not resolve. parse reads the feature fields first and the legacy fields second,
 * and both pass through stringTokens. Because every key goes into one insertion-ordered set,
 * duplicates across fields collapse into one entry. Legacy tokens go through addLegacyTarget,
 * which expands coarse group names into one or more keys before falling back to
 * ShineFeatures.resolve. toJson works the other way, writing resolved ids back out as a JSON
 * array.
 */
package com.quavolin.client.compat;

import com.quavolin.api.v2.ShineFeatureKey;
import com.quavolin.api.v2.ShineFeatures;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shared target-key parsing for client compatibility rules.
 *
 * <p>Feature fields take feature ids. Legacy fields may also contain coarse
 * target names, which are translated to feature keys here.
 */
public final class ShineCompatibilityRuleTargets {
    /**
     * Tokens from these fields go straight to ShineFeatures.resolve, and the fields are read in
     * this order.
     */
    private static final List<String> FEATURE_FIELDS = List.of(
            "feature", "features"
    );
    /**
     * Tokens from these fields are first matched against the alias table in addLegacyTarget.
     */
    private static final List<String> LEGACY_FIELDS = List.of(
            "system", "systems", "block", "blocks", "target", "targets"
    );

    private ShineCompatibilityRuleTargets() {
    }

    /**
     * Keys keep first-seen order. For example, {"targets":"post, rim"} expands "post" to BLOOM,
     * EXPERIMENTAL_POST and RIM_LIGHT, and the set ignores the second RIM_LIGHT from "rim", so
     * three keys result.
     */
    public static ParseResult parse(JsonObject rule) {
        LinkedHashSet<ShineFeatureKey> features = new LinkedHashSet<>();
        LinkedHashSet<String> invalid = new LinkedHashSet<>();
        if (rule == null) {
            return new ParseResult(List.of(), List.of());
        }
        for (String field : FEATURE_FIELDS) {
            for (String token : stringTokens(rule.get(field))) {
                // An unresolved token is recorded exactly as it was tokenized, with surrounding
                // whitespace trimmed.
                ShineFeatures.resolve(token).ifPresentOrElse(features::add, () -> invalid.add(token));
            }
        }
        for (String field : LEGACY_FIELDS) {
            for (String token : stringTokens(rule.get(field))) {
                addLegacyTarget(token, features, invalid);
            }
        }
        return new ParseResult(List.copyOf(features), List.copyOf(invalid));
    }

    /**
     * Ids that do not resolve are dropped silently. Ids that resolve to the same key are written
     * once, using the key's own id rather than the input spelling.
     */
    public static JsonArray toJson(Set<String> featureIds) {
        JsonArray array = new JsonArray();
        if (featureIds == null) {
            return array;
        }
        LinkedHashSet<ShineFeatureKey> canonical = new LinkedHashSet<>();
        for (String id : featureIds) {
            ShineFeatures.resolve(id).ifPresent(canonical::add);
        }
        for (ShineFeatureKey feature : canonical) {
            array.add(feature.id());
        }
        return array;
    }

    /**
     * Matching uses the normalized token, but an unmatched token is recorded in invalid in its raw
     * form. For example, "Rim Light" normalizes to "rim_light", which matches no case, so it falls
     * through to resolve.
     */
    private static void addLegacyTarget(String raw, Set<ShineFeatureKey> features, Set<String> invalid) {
        String token = normalizeLegacy(raw);
        switch (token) {
            case "master" -> features.add(ShineFeatures.ALL);
            // This group name expands to three separate keys.
            case "post", "postprocess", "postprocessing", "post_processor", "post_processors", "post_processing" -> {
                features.add(ShineFeatures.BLOOM);
                features.add(ShineFeatures.EXPERIMENTAL_POST);
                features.add(ShineFeatures.RIM_LIGHT);
            }
            case "experimental", "experimental_postprocessing", "experimental_post_processor", "experimental_post_processing" ->
                    features.add(ShineFeatures.EXPERIMENTAL_POST);
            case "rim", "rimlight" -> features.add(ShineFeatures.RIM_LIGHT);
            case "colored_light", "colored_lights", "coloredlighting" -> features.add(ShineFeatures.COLORED_LIGHTING);
            default -> ShineFeatures.resolve(token).ifPresentOrElse(features::add, () -> invalid.add(raw));
        }
    }

    /**
     * Flattens nested arrays recursively and splits strings on commas, while numbers, booleans and
     * objects yield nothing. For example, ["a, b", ["c"], 5] gives a, b, c.
     */
    private static List<String> stringTokens(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return List.of();
        }
        if (element.isJsonArray()) {
            List<String> tokens = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                tokens.addAll(stringTokens(item));
            }
            return tokens;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            List<String> tokens = new ArrayList<>();
            for (String part : element.getAsString().split(",")) {
                String token = part.trim();
                // Drops the empty pieces left by input such as "a,,b" or a trailing comma.
                if (!token.isBlank()) {
                    tokens.add(token);
                }
            }
            return tokens;
        }
        return List.of();
    }

    /**
     * Lower-casing with Locale.ROOT keeps matching independent of the default locale. Turning
     * hyphens and spaces into underscores lets "Post-Processing" match "post_processing".
     */
    private static String normalizeLegacy(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_');
    }

    public record ParseResult(List<ShineFeatureKey> features, List<String> invalidTokens) {
        /**
         * Copies both lists and replaces null with an empty list, so a result never holds null or
         * a list the caller can still change.
         */
        public ParseResult {
            features = features == null ? List.of() : List.copyOf(features);
            invalidTokens = invalidTokens == null ? List.of() : List.copyOf(invalidTokens);
        }
    }
}

/*
 * Writes a pretty-printed JSON catalog of the ShineFeatures descriptors to the one path given on
 * the command line. catalog builds the JSON tree in memory; main only checks the argument,
 * resolves the path, creates parent directories and writes the text as UTF-8.
 */
package com.quavolin.client.compat;

import com.quavolin.api.v2.ShineFeatureDescriptor;
import com.quavolin.api.v2.ShineFeatureKey;
import com.quavolin.api.v2.ShineFeatures;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Generates the Shine feature catalog JSON from the API's feature descriptors.
 */
public final class ShineFeatureCatalogGenerator {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ShineFeatureCatalogGenerator() {
    }

    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 1) {
            throw new IllegalArgumentException("Expected the generated catalog output path");
        }
        // Making the path absolute and normalized first gives relative input a real parent, so
        // only a root path ends up with none.
        Path output = Path.of(arguments[0]).toAbsolutePath().normalize();
        Path directory = output.getParent();
        if (directory == null) {
            throw new IllegalArgumentException("Catalog output has no parent directory: " + output);
        }
        Files.createDirectories(directory);
        // Files.writeString with no options creates the file or truncates an existing one before
        // writing.
        Files.writeString(output, GSON.toJson(catalog()), StandardCharsets.UTF_8);
    }

    public static JsonObject catalog() {
        JsonObject root = new JsonObject();
        root.addProperty("schema", "shine-feature-catalog-v2");
        root.addProperty("apiVersion", 2);
        JsonArray features = new JsonArray();
        // Features appear in the order descriptors() returns them.
        for (ShineFeatureDescriptor descriptor : ShineFeatures.descriptors()) {
            JsonObject feature = new JsonObject();
            feature.addProperty("id", descriptor.key().id());
            feature.addProperty("name", descriptor.displayName());
            // Locale.ROOT keeps the lower-cased category name the same under any default locale.
            feature.addProperty("category", descriptor.category().name().toLowerCase(Locale.ROOT));
            // parent is written only when present, while parents and aliases are always written,
            // possibly as empty arrays.
            descriptor.parent().ifPresent(parent -> feature.addProperty("parent", parent.id()));
            JsonArray parents = new JsonArray();
            for (ShineFeatureKey parent : descriptor.parents()) {
                parents.add(parent.id());
            }
            feature.add("parents", parents);
            feature.addProperty("group", descriptor.group());
            JsonArray aliases = new JsonArray();
            for (ShineFeatureKey alias : descriptor.aliases()) {
                aliases.add(alias.id());
            }
            feature.add("aliases", aliases);
            features.add(feature);
        }
        root.add("features", features);
        return root;
    }
}

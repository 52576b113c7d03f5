/*
 * Loads, validates and layers Shine presets from four sources: two bundled presets cached on first
 * use, JSON files in a local folder, and single presets or creator-pack manifests from resource
 * packs. Each source is parsed with Gson, has retired keys stripped, is checked against a schema
 * built from each config class's serialized defaults, and has its legacy "experimental" section
 * folded into "effects". The result is wrapped in an immutable Entry; a failure becomes an invalid
 * Entry with ValidationIssue records instead of being dropped. applyStack merges the valid entries
 * over the defaults, then saves each config and optionally notifies its renderer.
 */
package com.quavolin.client.config;

import com.quavolin.BloomMod;
import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigDomains;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalPostProcessor;
import com.quavolin.client.render.BloomEntityMaskTextures;
import com.quavolin.client.render.BloomMaskAtlas;
import com.quavolin.client.render.BloomPostProcessor;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.rimlight.render.RimLightRenderer;
import com.quavolin.client.shading.ShadingConfig;
import com.quavolin.client.shading.ShadingConfigManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Never instantiated; all state is static and shared process-wide, and the methods that read or
 * replace the cached entries are synchronized on the class.
 */
final class ShinePresetLibrary {
    /**
     * Top-level preset keys. "experimental" is the older flat form, which normalizeSections and
     * resolveStack convert into per-domain "effects" objects.
     */
    static final String SECTION_BLOOM = "bloom";
    static final String SECTION_BLOOM_MASKS = "bloomMasks";
    static final String SECTION_RIM_LIGHT = "rimLight";
    static final String SECTION_SHADING = "shading";
    static final String SECTION_COLORED_LIGHT = "coloredLight";
    static final String SECTION_EXPERIMENTAL = "experimental";
    static final String SECTION_EFFECTS = "effects";
    /**
     * Set.of has no defined iteration order, so the loops over this set report validation issues
     * in an unspecified order. Their copy and merge results do not depend on that order, because
     * each section key is distinct.
     */
    private static final Set<String> CONFIG_SECTIONS = Set.of(
            SECTION_BLOOM,
            SECTION_BLOOM_MASKS,
            SECTION_RIM_LIGHT,
            SECTION_SHADING,
            SECTION_COLORED_LIGHT,
            SECTION_EXPERIMENTAL,
            SECTION_EFFECTS
    );
    /**
     * These keys are not reported as unknown inside an experimental section. The check matches any
     * schema path ending in "experimental", such as "experimental" or "preset.experimental".
     * Anywhere else the same keys still produce "Unknown preset key".
     */
    private static final Set<String> REMOVED_EXPERIMENTAL_PRESET_KEYS = Set.of(
            "fxaaEnabled",
            "fxaaSubpixel",
            "fxaaEdgeThreshold",
            "fxaaEdgeThresholdMin",
            "distanceHazeEnabled",
            "distanceHazeStrength",
            "distanceHazeStart",
            "distanceHazeEnd",
            "distanceHazeDesaturation",
            "distanceHazeWarmth",
            "temporalEnabled",
            "temporalBlend",
            "temporalLumaClamp",
            "moltenCrustEnabled",
            "moltenCrustDensity",
            "moltenCrustPatchCap",
            "moltenCrustSpawnRange",
            "moltenCrustScanAttempts",
            "moltenCrustPatchSize",
            "moltenCrustOpacity",
            "moltenCrustEdgeSoftness",
            "moltenCrustNoiseScale",
            "moltenCrustCrackBrightness",
            "moltenCrustDarkness",
            "moltenCrustDisturbanceRadius",
            "moltenCrustDisturbanceStrength",
            "moltenCrustLavaFriction",
            "moltenCrustFlowSpeed",
            "moltenCrustRecoverySeconds"
    );
    /**
     * Entries with this id are skipped by resolveStack, which starts from defaultSections instead.
     * withBasePresetAtBottom removes every copy of the entry and appends one.
     */
    static final String BASE_PRESET_ID = "builtin:shine_default";
    private static final String SHINING_ORES_PRESET_ID = "builtin:shining_ores";
    /**
     * Used both to parse preset files and to turn config objects into trees. Plain Gson leaves out
     * fields whose value is null, so those fields are missing from currentSections and
     * defaultSections.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * serializeNulls keeps fields whose default is null in the schema as JsonNull. Without it
     * those keys would be reported as unknown, and validateValueAgainstSchema then accepts any
     * non-null value for them.
     */
    private static final Gson PRESET_SCHEMA_GSON = new GsonBuilder().serializeNulls().create();
    /**
     * Used only as the file label in validation issues. The base preset's content comes from
     * ShineDefaultBaseline.presetRoot().
     */
    private static final String BASE_PRESET_RESOURCE = "/assets/shine/defaults/base_preset.json";
    private static final String SHINING_ORES_PRESET_RESOURCE = "/assets/shine/defaults/shining_ores.json";
    /**
     * Resource-manager folders scanned on reload. They also serve as the allowed roots for
     * relative preview image paths of each kind.
     */
    private static final String RESOURCE_PRESET_PATH = "shine/presets";
    private static final String RESOURCE_PRESET_PACK_PATH = "shine/preset_packs";
    /**
     * Replaced as a whole by reloadResourcePresets and appended to the end of every load result.
     * It is only touched inside synchronized methods.
     */
    private static final List<Entry> resourcePresetEntries = new ArrayList<>();
    /**
     * Once set, the cached entry is returned as is by basePreset and shiningOresPreset. That
     * includes a fallback or invalid entry built after a failure, so a failed bundled load is not
     * retried.
     */
    private static Entry basePresetEntry;
    private static Entry shiningOresPresetEntry;

    private ShinePresetLibrary() {
    }

    /**
     * Returns the base preset, then Shining Ores, then local .json files sorted by lower-cased
     * file name, then the resource entries from the last reload. A missing folder yields only the
     * built-in and resource entries. A listing failure is logged and those same entries are still
     * returned.
     */
    static synchronized List<Entry> load(Path presetDir) {
        // Drops ShinePresetFeatureCatalog's caches before a new entry list is produced.
        ShinePresetFeatureCatalog.clearCaches();
        List<Entry> entries = new ArrayList<>();
        entries.add(basePreset());
        entries.add(shiningOresPreset());
        if (Files.isDirectory(presetDir)) {
            try (Stream<Path> stream = Files.list(presetDir)) {
                // The extension test ignores case, so "Glow.JSON" is accepted. Sorting on the
                // lower-cased name keeps "a.json" before "B.json".
                stream.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .forEach(path -> {
                            try {
                                // With builtIn false, each entry is LOCAL and its id is the
                                // absolute, normalized file path. A file that fails still appears
                                // in the list as a Broken entry carrying its issues.
                                entries.add(read(path, false));
                            } catch (Exception exception) {
                                BloomMod.LOGGER.error("Failed to read Shine preset {}.", path, exception);
                                entries.add(invalidLocalEntry(path, exception));
                            }
                        });
            } catch (IOException exception) {
                BloomMod.LOGGER.error("Failed to list Shine presets.", exception);
            }
        }
        // Invalid resource entries are included too, so broken packs appear in the list alongside
        // working ones.
        entries.addAll(resourcePresetEntries);
        return entries;
    }

    /**
     * The bundled root is validated, but canonicalBaseRoot then replaces every config section with
     * the current code defaults. Only the root's metadata (name, description, author, images,
     * changes) carries through. Any failure falls back to defaultSections, and both branches
     * produce a valid BUILT_IN entry.
     */
    static synchronized Entry basePreset() {
        if (basePresetEntry != null) {
            return basePresetEntry;
        }
        try {
            JsonObject root = ShineDefaultBaseline.presetRoot();
            // An empty root throws here so the catch below builds the fallback entry instead of an
            // entry with no sections.
            if (root.entrySet().isEmpty()) {
                throw new IOException("Bundled Shine default preset is empty.");
            }
            // Retired keys are removed before validation so that older bundled data does not fail
            // as unknown keys.
            stripRetiredPresetSettings(root);
            List<ValidationIssue> issues = validatePresetRoot(BASE_PRESET_RESOURCE, root, true);
            if (!issues.isEmpty()) {
                throw new PresetValidationException(issues);
            }
            // "images" takes precedence; "previewImages" is read only when "images" yields no
            // usable strings.
            List<String> images = stringList(root, "images");
            if (images.isEmpty()) {
                images = stringList(root, "previewImages");
            }
            List<String> changes = stringList(root, "changes");
            if (changes.isEmpty()) {
                // Labels are derived from the root before normalization, so a legacy experimental
                // section still contributes its own labels.
                changes = deriveChanges(root);
            }
            // normalizeSections upgrades the schema and folds experimental into effects.
            // canonicalBaseRoot then overwrites the sections and sets the schema to v2 anyway.
            root = canonicalBaseRoot(normalizeSections(root));
            basePresetEntry = new Entry(
                    BASE_PRESET_ID,
                    stringValue(root, "name", "Shine Default"),
                    stringValue(root, "description", "Shine's canonical default settings."),
                    stringValue(root, "author", ""),
                    images,
                    changes,
                    root,
                    true,
                    SourceKind.BUILT_IN,
                    "",
                    List.of("Default")
            );
        } catch (Exception exception) {
            BloomMod.LOGGER.error("Failed to load Shine's bundled default preset; using configuration defaults.", exception);
            // defaultSections has all five plain sections, which give five labels in
            // deriveChanges. Any effects label then reaches six and collapses the list to "Broad
            // Shine preset".
            JsonObject fallback = defaultSections();
            basePresetEntry = new Entry(
                    BASE_PRESET_ID,
                    "Shine Default",
                    "Shine's canonical default settings.",
                    "",
                    List.of(),
                    deriveChanges(fallback),
                    fallback,
                    true,
                    SourceKind.BUILT_IN,
                    "",
                    List.of("Default")
            );
        }
        return basePresetEntry;
    }

    /**
     * Deep-copies the metadata root and keeps its non-section keys, such as name or images. A null
     * root gives an object holding only the default sections and the schema.
     */
    private static JsonObject canonicalBaseRoot(JsonObject metadata) {
        JsonObject root = metadata == null ? new JsonObject() : metadata.deepCopy();
        // Keep the metadata, but replace every config section with the current defaults.
        root.remove(SECTION_EXPERIMENTAL);
        JsonObject defaults = defaultSections();
        for (String section : List.of(
                SECTION_BLOOM,
                SECTION_BLOOM_MASKS,
                SECTION_RIM_LIGHT,
                SECTION_SHADING,
                SECTION_COLORED_LIGHT,
                SECTION_EFFECTS
        )) {
            root.remove(section);
            root.add(section, section(defaults, section).deepCopy());
        }
        // Set unconditionally, whatever schema string the bundled root declared.
        root.addProperty("schema", "shine-preset-v2");
        return root;
    }

    /**
     * Unlike the base preset, a failure here produces an invalid entry with an empty root and the
     * collected issues, not a fallback to defaults. Neither branch canonicalizes the root, so this
     * preset keeps its own section values.
     */
    private static synchronized Entry shiningOresPreset() {
        if (shiningOresPresetEntry != null) {
            return shiningOresPresetEntry;
        }
        // getResourceAsStream returns null when the classpath resource is absent, which is turned
        // into an IOException so the catch below handles it.
        try (InputStream stream = ShinePresetLibrary.class.getResourceAsStream(SHINING_ORES_PRESET_RESOURCE)) {
            if (stream == null) {
                throw new IOException("Bundled Shining Ores preset is missing.");
            }
            JsonObject root;
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                root = GSON.fromJson(reader, JsonObject.class);
            }
            // Gson's fromJson returns null for an empty stream, which is treated as a read
            // failure.
            if (root == null) {
                throw new IOException("Bundled Shining Ores preset is empty.");
            }
            stripRetiredPresetSettings(root);
            List<ValidationIssue> issues = validatePresetRoot(SHINING_ORES_PRESET_RESOURCE, root, true);
            if (!issues.isEmpty()) {
                throw new PresetValidationException(issues);
            }
            List<String> changes = stringList(root, "changes");
            if (changes.isEmpty()) {
                changes = deriveChanges(root);
            }
            root = normalizeSections(root);
            shiningOresPresetEntry = new Entry(
                    SHINING_ORES_PRESET_ID,
                    stringValue(root, "name", "Shining Ores"),
                    stringValue(root, "description", "Make ores glow and emit light!"),
                    stringValue(root, "author", ""),
                    stringList(root, "images"),
                    changes,
                    root,
                    true,
                    SourceKind.BUILT_IN,
                    "",
                    List.of("Bloom")
            );
        } catch (Exception exception) {
            BloomMod.LOGGER.error("Failed to load Shine's bundled Shining Ores preset.", exception);
            // A PresetValidationException gives back its full issue list. Any other exception
            // becomes a single issue at "$" carrying the exception's message.
            List<ValidationIssue> issues = issuesFromException(SHINING_ORES_PRESET_RESOURCE, exception);
            // The trailing false, false arguments are autoApply and valid. Because valid is false
            // and issues are attached, the entry shows as "Broken built-in" in sourceDetail.
            shiningOresPresetEntry = new Entry(
                    SHINING_ORES_PRESET_ID,
                    "Shining Ores",
                    "Make ores glow and emit light!",
                    "",
                    List.of(),
                    List.of("Invalid preset"),
                    new JsonObject(),
                    true,
                    SourceKind.BUILT_IN,
                    "",
                    List.of("Broken"),
                    false,
                    false,
                    issues
            );
        }
        return shiningOresPresetEntry;
    }

    /**
     * Compares ids only, so any entry carrying BASE_PRESET_ID counts, whatever its content.
     */
    static boolean isBasePreset(Entry entry) {
        return entry != null && BASE_PRESET_ID.equals(entry.id());
    }

    /**
     * Drops null entries and every base-preset entry, then appends one base entry at the end. For
     * example, [A, base, null, B] becomes [A, B, base], and a null stack gives [base]. The
     * returned list is immutable.
     */
    static List<Entry> withBasePresetAtBottom(List<Entry> stack) {
        List<Entry> effective = new ArrayList<>();
        if (stack != null) {
            for (Entry entry : stack) {
                if (entry != null && !isBasePreset(entry)) {
                    effective.add(entry);
                }
            }
        }
        effective.add(basePreset());
        return List.copyOf(effective);
    }

    /**
     * Reads single presets first, then creator packs, each sorted by identifier. Per-resource
     * failures become invalid entries and do not abort the pass. The shared list is swapped only
     * after both passes finish, and a null manager clears it.
     */
    static synchronized void reloadResourcePresets(ResourceManager manager) {
        ShinePresetFeatureCatalog.clearCaches();
        List<Entry> loaded = new ArrayList<>();
        if (manager != null) {
            for (Map.Entry<Identifier, Resource> resourceEntry : sortedResourceJson(manager, RESOURCE_PRESET_PATH)) {
                try {
                    loaded.add(readResource(resourceEntry.getKey(), resourceEntry.getValue()));
                } catch (Exception exception) {
                    BloomMod.LOGGER.warn("Failed to read Shine resource-pack preset '{}'.", resourceEntry.getKey(), exception);
                    loaded.add(invalidResourceEntry(resourceEntry.getKey(), SourceKind.RESOURCE_PRESET, exception));
                }
            }
            for (Map.Entry<Identifier, Resource> resourceEntry : sortedResourceJson(manager, RESOURCE_PRESET_PACK_PATH)) {
                try {
                    loaded.add(readPresetPack(resourceEntry.getKey(), resourceEntry.getValue()));
                } catch (Exception exception) {
                    BloomMod.LOGGER.warn("Failed to read Shine preset pack '{}'.", resourceEntry.getKey(), exception);
                    loaded.add(invalidResourceEntry(resourceEntry.getKey(), SourceKind.CREATOR_PACK, exception));
                }
            }
        }
        // Clear-then-add runs inside the synchronized method, so load and
        // automaticResourcePackEntries never see a half-filled list.
        resourcePresetEntries.clear();
        resourcePresetEntries.addAll(loaded);
        BloomMod.LOGGER.info("Loaded {} Shine resource-pack preset entries.", loaded.size());
    }

    /**
     * Only valid entries with autoApply set are returned. The Entry constructor forces autoApply
     * to false for every source kind other than RESOURCE_PRESET and CREATOR_PACK.
     */
    static synchronized List<Entry> automaticResourcePackEntries() {
        List<Entry> entries = new ArrayList<>();
        for (Entry entry : resourcePresetEntries) {
            if (entry != null && entry.valid() && entry.autoApply()) {
                entries.add(entry);
            }
        }
        return List.copyOf(entries);
    }

    /**
     * The ".json" filter here is case-sensitive, unlike the local folder scan. Sorting uses the
     * full "namespace:path" string, so "a:shine/presets/z.json" comes before
     * "b:shine/presets/a.json".
     */
    private static List<Map.Entry<Identifier, Resource>> sortedResourceJson(ResourceManager manager, String path) {
        List<Map.Entry<Identifier, Resource>> resources = new ArrayList<>(manager.listResources(
                path,
                id -> id.getPath().endsWith(".json")
        ).entrySet());
        resources.sort(Map.Entry.comparingByKey((left, right) -> left.toString().compareTo(right.toString())));
        return resources;
    }

    /**
     * Steps: parse, strip retired keys, read metadata, then validate. Validation issues are thrown
     * as PresetValidationException, and load turns them into a Broken local entry. The entry id is
     * the absolute, normalized path string.
     */
    static Entry read(Path path, boolean builtIn) throws IOException {
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(path)) {
            root = GSON.fromJson(reader, JsonObject.class);
        }
        if (root == null) {
            throw new IOException("Preset file is empty.");
        }
        stripRetiredPresetSettings(root);
        // getFileName is null for a root path, hence the generic fallback name.
        String fileName = path.getFileName() == null ? "shine_preset" : path.getFileName().toString();
        // Strips a case-insensitive ".json" suffix: "Night Glow.JSON" gives "Night Glow", while a
        // name without the suffix is kept whole.
        String fallbackName = fileName.toLowerCase(Locale.ROOT).endsWith(".json") ? fileName.substring(0, fileName.length() - ".json".length()) : fileName;
        String name = stringValue(root, "name", fallbackName);
        String description = stringValue(root, "description", "");
        String author = stringValue(root, "author", "");
        List<String> images = stringList(root, "images");
        if (images.isEmpty()) {
            images = stringList(root, "previewImages");
        }
        List<String> changes = stringList(root, "changes");
        if (changes.isEmpty()) {
            changes = deriveChanges(root);
        }
        // Validation runs on the stripped root before normalization, so legacy experimental keys
        // are checked against the flat experimental schema.
        List<ValidationIssue> issues = validatePresetRoot(path.toAbsolutePath().normalize().toString(), root, true);
        if (!issues.isEmpty()) {
            throw new PresetValidationException(issues);
        }
        root = normalizeSections(root);
        return new Entry(
                path.toAbsolutePath().normalize().toString(),
                name,
                description,
                author,
                images,
                changes,
                root,
                builtIn,
                builtIn ? SourceKind.BUILT_IN : SourceKind.LOCAL,
                "",
                List.of()
        );
    }

    /**
     * Unlike read, a validation failure here returns an invalid entry that keeps the preset's
     * name, author and resolved images. Only read and parse failures throw, and
     * reloadResourcePresets catches those.
     */
    private static Entry readResource(Identifier id, Resource resource) throws IOException {
        JsonObject root;
        try (Reader reader = resource.openAsReader()) {
            root = GSON.fromJson(reader, JsonObject.class);
        }
        if (root == null) {
            throw new IOException("Preset resource is empty.");
        }
        stripRetiredPresetSettings(root);
        String name = stringValue(root, "name", resourceFallbackName(id));
        String description = stringValue(root, "description", "");
        String author = stringValue(root, "author", "");
        // Image paths are resolved relative to the preset file's folder and must stay under
        // shine/presets.
        List<String> images = resourceImageList(id, root);
        List<String> changes = stringList(root, "changes");
        if (changes.isEmpty()) {
            changes = deriveChanges(root);
        }
        // When autoApply is missing or not a boolean, the preset applies automatically. A
        // non-boolean value is also reported by validation, which makes the entry invalid.
        boolean autoApply = booleanValue(root, "autoApply", true);
        List<ValidationIssue> issues = validatePresetRoot(id.toString(), root, true);
        if (!issues.isEmpty()) {
            return invalidEntry(resourcePresetId(id), name, description, author, images, SourceKind.RESOURCE_PRESET, "", List.of("Broken"), issues);
        }
        root = normalizeSections(root);
        return new Entry(
                resourcePresetId(id),
                name,
                description,
                author,
                images,
                changes,
                root,
                false,
                SourceKind.RESOURCE_PRESET,
                "",
                List.of(),
                autoApply
        );
    }

    /**
     * A manifest may hold config sections at top level or under "preset", "overrides" or
     * "sections". Its tags are kept even on failure, with "Broken" used only when there are no
     * tags. Preview images must stay under shine/preset_packs.
     */
    private static Entry readPresetPack(Identifier id, Resource resource) throws IOException {
        JsonObject manifest;
        try (Reader reader = resource.openAsReader()) {
            manifest = GSON.fromJson(reader, JsonObject.class);
        }
        if (manifest == null) {
            throw new IOException("Preset pack manifest is empty.");
        }
        // Stripping recurses through the whole manifest, so bloom objects nested in the containers
        // are cleaned too.
        stripRetiredPresetSettings(manifest);
        JsonObject root = packConfigRoot(manifest);
        String name = stringValue(manifest, "name", resourceFallbackName(id));
        String description = stringValue(manifest, "description", "");
        String author = stringValue(manifest, "author", "");
        String version = stringValue(manifest, "version", "");
        List<String> images = resourceImageList(id, manifest, RESOURCE_PRESET_PACK_PATH);
        List<String> tags = stringList(manifest, "tags");
        List<String> changes = stringList(manifest, "changes");
        if (changes.isEmpty()) {
            // Pack labels also look at the manifest's "effects" and "slots" metadata, not just the
            // merged sections.
            changes = derivePackChanges(manifest, root);
        }
        boolean autoApply = booleanValue(manifest, "autoApply", true);
        // Validation runs on the raw manifest and its containers, not on the merged root. Each
        // issue path shows where the section was written, for example "overrides.bloom.intensity".
        List<ValidationIssue> issues = validatePresetPackManifest(id.toString(), manifest);
        if (!issues.isEmpty()) {
            return invalidEntry(presetPackId(id), name, description, author, images, SourceKind.CREATOR_PACK, version, tags.isEmpty() ? List.of("Broken") : tags, issues);
        }
        root = normalizeSections(root);
        return new Entry(
                presetPackId(id),
                name,
                description,
                author,
                images,
                changes,
                root,
                false,
                SourceKind.CREATOR_PACK,
                version,
                tags,
                autoApply
        );
    }

    /**
     * Each copy replaces whole sections, with no merging inside a section. Later sources win in
     * this order: preset, overrides, sections, then top level. For example, if preset.bloom and a
     * top-level bloom both exist, the top-level bloom object is used alone.
     */
    private static JsonObject packConfigRoot(JsonObject manifest) {
        JsonObject root = new JsonObject();
        copyConfigSections(objectValue(manifest, "preset"), root);
        copyConfigSections(objectValue(manifest, "overrides"), root);
        copyConfigSections(objectValue(manifest, "sections"), root);
        copyConfigSections(manifest, root);
        return root;
    }

    /**
     * Nulls are skipped and the other values are deep-copied. An effects value is copied only when
     * it is shaped like domain config, so a manifest's effects slot list is treated as metadata. A
     * non-object section is copied unchanged, and validation reports its type.
     */
    private static void copyConfigSections(JsonObject source, JsonObject target) {
        if (source == null || target == null) {
            return;
        }
        for (String section : CONFIG_SECTIONS) {
            JsonElement value = source.get(section);
            if (SECTION_EFFECTS.equals(section) && !isEffectsConfigValue(value)) {
                continue;
            }
            if (value != null && !value.isJsonNull()) {
                target.add(section, value.deepCopy());
            }
        }
    }

    /**
     * Every caller passes requireSections as true, so a root with no non-null config section gets
     * a "$" issue. Issues are returned as an immutable copy.
     */
    private static List<ValidationIssue> validatePresetRoot(String file, JsonObject root, boolean requireSections) {
        List<ValidationIssue> issues = new ArrayList<>();
        if (root == null) {
            issues.add(new ValidationIssue(file, "$", "Preset JSON is empty."));
            return issues;
        }
        validateMetadataFields(file, root, issues);
        // With allowEffectsMetadata false, any non-null effects value counts as a section and is
        // validated. An effects array therefore fails with "Section must be a JSON object".
        boolean hasSection = validateConfigSections(file, "", root, issues, false);
        if (requireSections && !hasSection) {
            issues.add(new ValidationIssue(file, "$", "Preset does not contain any supported Shine config sections."));
        }
        return List.copyOf(issues);
    }

    /**
     * Top-level sections are checked with effects metadata allowed. Each container is checked with
     * its name as a path prefix and effects metadata not allowed. The manifest needs at least one
     * section somewhere, so OR-ing hasSection across all of them is what lets a pack keep its
     * sections in a single container.
     */
    private static List<ValidationIssue> validatePresetPackManifest(String file, JsonObject manifest) {
        List<ValidationIssue> issues = new ArrayList<>();
        if (manifest == null) {
            issues.add(new ValidationIssue(file, "$", "Preset pack JSON is empty."));
            return issues;
        }
        validateMetadataFields(file, manifest, issues);
        boolean hasSection = validateConfigSections(file, "", manifest, issues, true);
        for (String container : List.of("preset", "overrides", "sections")) {
            JsonElement element = manifest.get(container);
            if (element == null || element.isJsonNull()) {
                continue;
            }
            // A non-object container is reported and skipped, so its contents neither count as
            // sections nor get validated.
            if (!element.isJsonObject()) {
                issues.add(new ValidationIssue(file, container, "Preset pack field must be a JSON object."));
                continue;
            }
            hasSection |= validateConfigSections(file, container, element.getAsJsonObject(), issues, false);
        }
        if (!hasSection) {
            issues.add(new ValidationIssue(file, "$", "Preset pack does not contain any supported Shine config sections."));
        }
        return List.copyOf(issues);
    }

    /**
     * The schema is rebuilt from the default configs on every call. Returns whether any non-null,
     * non-skipped section was present, even if that section then failed validation.
     */
    private static boolean validateConfigSections(String file, String prefix, JsonObject source, List<ValidationIssue> issues, boolean allowEffectsMetadata) {
        if (source == null) {
            return false;
        }
        JsonObject schema = presetSchemaSections();
        boolean hasSection = false;
        for (String section : CONFIG_SECTIONS) {
            JsonElement value = source.get(section);
            if (value == null || value.isJsonNull()) {
                continue;
            }
            if (SECTION_EFFECTS.equals(section) && allowEffectsMetadata && !isEffectsConfigValue(value)) {
                continue;
            }
            hasSection = true;
            // Prefixed paths look like "preset.bloom"; a blank prefix gives just "bloom".
            String path = prefix == null || prefix.isBlank() ? section : prefix + "." + section;
            validateConfigSection(file, path, value, schema.get(section), issues);
        }
        return hasSection;
    }

    /**
     * An object counts as effects config when it has at least one known domain id as a key, or
     * when it is empty. For example, {} and {"<domain>": {...}} qualify, while {"rain": true},
     * arrays and strings do not.
     */
    private static boolean isEffectsConfigValue(JsonElement value) {
        if (value == null || !value.isJsonObject()) {
            return false;
        }
        JsonObject object = value.getAsJsonObject();
        for (String domain : ExperimentalConfigDomains.domainIds()) {
            if (object.has(domain)) {
                return true;
            }
        }
        return object.entrySet().isEmpty();
    }

    /**
     * A section must be a JSON object. Its keys are checked only when the schema has an object for
     * that section.
     */
    private static void validateConfigSection(String file, String path, JsonElement value, JsonElement schema, List<ValidationIssue> issues) {
        if (value == null || value.isJsonNull()) {
            issues.add(new ValidationIssue(file, path, "Section must not be null."));
            return;
        }
        if (!value.isJsonObject()) {
            issues.add(new ValidationIssue(file, path, "Section must be a JSON object."));
            return;
        }
        if (schema != null && schema.isJsonObject()) {
            validateObjectAgainstSchema(file, path, value.getAsJsonObject(), schema.getAsJsonObject(), issues);
        }
    }

    /**
     * Only keys present in the preset are checked, so partial sections are valid and missing keys
     * are never reported. An empty schema object accepts any keys.
     */
    private static void validateObjectAgainstSchema(String file, String path, JsonObject object, JsonObject schema, List<ValidationIssue> issues) {
        if (object == null || schema == null || schema.entrySet().isEmpty()) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            String childPath = path + "." + key;
            JsonElement value = entry.getValue();
            JsonElement expected = schema.get(key);
            if (expected == null) {
                if (path != null && path.endsWith(SECTION_EXPERIMENTAL) && REMOVED_EXPERIMENTAL_PRESET_KEYS.contains(key)) {
                    continue;
                }
                issues.add(new ValidationIssue(file, childPath, "Unknown preset key."));
                continue;
            }
            validateValueAgainstSchema(file, childPath, key, value, expected, issues);
        }
    }

    /**
     * Null values are rejected even where the schema default is null, and a null default accepts
     * any other type. Nested objects are checked unless the key is map-like or the schema object
     * is empty. Arrays are checked only for being arrays, with no item checks. Primitive kinds
     * must match; a default of 1.5 with a value of "1.5" gives "Expected a numeric value".
     */
    private static void validateValueAgainstSchema(String file, String path, String key, JsonElement value, JsonElement expected, List<ValidationIssue> issues) {
        if (value == null || value.isJsonNull()) {
            issues.add(new ValidationIssue(file, path, "Value must not be null."));
            return;
        }
        if (expected == null || expected.isJsonNull()) {
            return;
        }
        if (expected.isJsonObject()) {
            if (!value.isJsonObject()) {
                issues.add(new ValidationIssue(file, path, "Expected a JSON object."));
                return;
            }
            // For map-like keys such as "blockLights", the nested keys are not matched against the
            // default's keys, so any entries are accepted.
            if (!isMapLikeKey(key) && !expected.getAsJsonObject().entrySet().isEmpty()) {
                validateObjectAgainstSchema(file, path, value.getAsJsonObject(), expected.getAsJsonObject(), issues);
            }
            return;
        }
        if (expected.isJsonArray()) {
            if (!value.isJsonArray()) {
                issues.add(new ValidationIssue(file, path, "Expected a JSON array."));
            }
            return;
        }
        if (expected.isJsonPrimitive() && value.isJsonPrimitive()) {
            if (expected.getAsJsonPrimitive().isBoolean() && !value.getAsJsonPrimitive().isBoolean()) {
                issues.add(new ValidationIssue(file, path, "Expected a boolean value."));
            } else if (expected.getAsJsonPrimitive().isNumber() && !value.getAsJsonPrimitive().isNumber()) {
                issues.add(new ValidationIssue(file, path, "Expected a numeric value."));
            } else if (expected.getAsJsonPrimitive().isString() && !value.getAsJsonPrimitive().isString()) {
                issues.add(new ValidationIssue(file, path, "Expected a string value."));
            }
            return;
        }
        // Reached when the schema expects a primitive but the value is an object or an array,
        // which gives the generic wrong-type message.
        issues.add(new ValidationIssue(file, path, expectedTypeMessage(expected)));
    }

    /**
     * null is allowed for every metadata field. Otherwise text fields must be strings, the list
     * fields must be string arrays, and autoApply must be a boolean.
     */
    private static void validateMetadataFields(String file, JsonObject root, List<ValidationIssue> issues) {
        for (String key : List.of("schema", "name", "author", "description", "version")) {
            JsonElement element = root.get(key);
            if (element != null && !element.isJsonNull() && (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())) {
                issues.add(new ValidationIssue(file, key, "Metadata field must be a string."));
            }
        }
        for (String key : List.of("images", "previewImages", "changes", "tags")) {
            JsonElement element = root.get(key);
            if (element != null && !element.isJsonNull()) {
                validateStringArray(file, key, element, issues);
            }
        }
        JsonElement autoApply = root.get("autoApply");
        if (autoApply != null && !autoApply.isJsonNull() && (!autoApply.isJsonPrimitive() || !autoApply.getAsJsonPrimitive().isBoolean())) {
            issues.add(new ValidationIssue(file, "autoApply", "Metadata field must be a boolean."));
        }
    }

    /**
     * Each bad item is reported at its own index path, such as "tags[2]". An empty array passes.
     */
    private static void validateStringArray(String file, String path, JsonElement element, List<ValidationIssue> issues) {
        if (!element.isJsonArray()) {
            issues.add(new ValidationIssue(file, path, "Field must be an array of strings."));
            return;
        }
        JsonArray array = element.getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            JsonElement item = array.get(i);
            if (item == null || !item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
                issues.add(new ValidationIssue(file, path + "[" + i + "]", "Array item must be a string."));
            }
        }
    }

    /**
     * Lower-cases the key and strips every non-alphanumeric character before substring matching.
     * For example, "Biome_Overrides" becomes "biomeoverrides", which matches.
     */
    private static boolean isMapLikeKey(String key) {
        String normalized = normalizeKey(key);
        return normalized.contains("overrides")
                || normalized.contains("biome")
                || normalized.contains("blocklights")
                || normalized.contains("masks")
                || normalized.contains("texturemasks")
                || normalized.contains("sourcestrength")
                || normalized.contains("particlestrength")
                || normalized.contains("entitytexturestrength");
    }

    /**
     * Picks the message from the schema element's kind; a primitive or null schema gets the
     * generic text.
     */
    private static String expectedTypeMessage(JsonElement expected) {
        if (expected != null && expected.isJsonArray()) {
            return "Expected a JSON array.";
        }
        if (expected != null && expected.isJsonObject()) {
            return "Expected a JSON object.";
        }
        return "Value has the wrong JSON type.";
    }

    /**
     * A null path gives the id "invalid:local". Otherwise the id matches the one read would have
     * produced, so the broken entry has the same id a valid read of the same path would give.
     */
    private static Entry invalidLocalEntry(Path path, Exception exception) {
        String id = path == null ? "invalid:local" : path.toAbsolutePath().normalize().toString();
        String fileName = path == null || path.getFileName() == null ? "Broken preset" : path.getFileName().toString();
        String name = fileName.toLowerCase(Locale.ROOT).endsWith(".json") ? fileName.substring(0, fileName.length() - ".json".length()) : fileName;
        return invalidEntry(id, name, "", "", List.of(), SourceKind.LOCAL, "", List.of("Broken"), issuesFromException(id, exception));
    }

    /**
     * Creator packs get a "pack:" id and single presets a "resource:" id. The issue file label is
     * the raw identifier string.
     */
    private static Entry invalidResourceEntry(Identifier id, SourceKind sourceKind, Exception exception) {
        String entryId = sourceKind == SourceKind.CREATOR_PACK ? presetPackId(id) : resourcePresetId(id);
        String file = id == null ? entryId : id.toString();
        return invalidEntry(entryId, resourceFallbackName(id), "", "", List.of(), sourceKind, "", List.of("Broken"), issuesFromException(file, exception));
    }

    /**
     * Builds an entry with an empty root, valid and autoApply false, and the "Invalid preset"
     * change label. At least one issue is always stored, so validationSummary never comes back
     * empty for these entries.
     */
    private static Entry invalidEntry(
            String id,
            String name,
            String description,
            String author,
            List<String> images,
            SourceKind sourceKind,
            String version,
            List<String> tags,
            List<ValidationIssue> issues
    ) {
        List<ValidationIssue> safeIssues = issues == null || issues.isEmpty()
                ? List.of(new ValidationIssue(id, "$", "Preset failed validation."))
                : List.copyOf(issues);
        List<String> changes = List.of("Invalid preset");
        return new Entry(id, name, description, author, images, changes, new JsonObject(), false, sourceKind, version, tags, false, false, safeIssues);
    }

    /**
     * A validation exception returns its own issue list. Other exceptions give a single "$" issue
     * using the exception message, or a generic text when the message is blank or the exception is
     * null.
     */
    private static List<ValidationIssue> issuesFromException(String file, Exception exception) {
        if (exception instanceof PresetValidationException validationException) {
            return validationException.issues();
        }
        String message = exception == null || exception.getMessage() == null || exception.getMessage().isBlank()
                ? "Preset JSON could not be read."
                : exception.getMessage();
        return List.of(new ValidationIssue(file, "$", message));
    }

    /**
     * Same as applyStack with renderer notification enabled.
     */
    static void applyStack(List<Entry> stack) {
        applyStack(stack, true);
    }

    /**
     * Does nothing unless at least one entry is valid, so a stack of only broken entries leaves
     * the saved configs untouched. Otherwise the resolved tree holds defaults for every section,
     * so each non-empty section is deserialized, saved, and its renderer notified unless
     * notifyRenderers is false.
     */
    static void applyStack(List<Entry> stack, boolean notifyRenderers) {
        if (!hasValidEntries(stack)) {
            return;
        }
        JsonObject resolved = resolveStack(stack);
        JsonObject bloom = section(resolved, SECTION_BLOOM);
        JsonObject bloomMasks = section(resolved, SECTION_BLOOM_MASKS);
        JsonObject rimLight = section(resolved, SECTION_RIM_LIGHT);
        JsonObject shading = section(resolved, SECTION_SHADING);
        JsonObject coloredLight = section(resolved, SECTION_COLORED_LIGHT);
        JsonObject effects = section(resolved, SECTION_EFFECTS);

        if (bloom.size() > 0) {
            BloomConfig.set(GSON.fromJson(bloom, BloomConfig.Data.class));
            BloomConfig.save();
            if (notifyRenderers) {
                BloomPostProcessor.onConfigSaved();
            }
        }
        if (bloomMasks.size() > 0) {
            BloomMaskConfig.set(GSON.fromJson(bloomMasks, BloomMaskConfig.Data.class));
            BloomMaskConfig.save();
            if (notifyRenderers) {
                BloomMaskAtlas.markDirty();
                BloomEntityMaskTextures.markDirty();
            }
        }
        if (rimLight.size() > 0) {
            RimLightConfigManager.setAndSave(GSON.fromJson(rimLight, RimLightConfig.class));
            if (notifyRenderers) {
                RimLightRenderer.onConfigSaved();
            }
        }
        if (coloredLight.size() > 0) {
            ColoredLightConfigManager.setAndSave(GSON.fromJson(coloredLight, ColoredLightConfig.class));
        }
        if (shading.size() > 0) {
            // The old config is read before setAndSave so that applyChangesBetween can compare the
            // previous and new shading settings.
            ShadingConfig oldShading = ShadingConfigManager.get();
            ShadingConfig newShading = GSON.fromJson(shading, ShadingConfig.class);
            ShadingConfigManager.setAndSave(newShading);
            if (notifyRenderers) {
                ShadingConfigManager.applyChangesBetween(oldShading, newShading);
            }
        }
        if (effects.size() > 0) {
            // mergeSettings goes the opposite direction from the splitSettings call in
            // currentSections: it turns per-domain effects objects into the tree that is
            // deserialized as ExperimentalConfig.
            JsonObject experimental = ExperimentalConfigDomains.mergeSettings(effects);
            ExperimentalConfigManager.setAndSave(GSON.fromJson(experimental, ExperimentalConfig.class));
            if (notifyRenderers) {
                ExperimentalPostProcessor.onConfigSaved();
            }
        }
    }

    /**
     * Null entries and invalid entries do not count.
     */
    private static boolean hasValidEntries(List<Entry> stack) {
        if (stack == null) {
            return false;
        }
        for (Entry entry : stack) {
            if (entry != null && entry.valid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Snapshot of the live configs in the same shape as defaultSections, with effects split into
     * domains and no experimental key.
     */
    static JsonObject currentSections() {
        JsonObject root = new JsonObject();
        root.add(SECTION_BLOOM, toObject(BloomConfig.copy()));
        root.add(SECTION_BLOOM_MASKS, toObject(BloomMaskConfig.copy()));
        root.add(SECTION_RIM_LIGHT, toObject(RimLightConfigManager.get()));
        root.add(SECTION_SHADING, toObject(ShadingConfigManager.get()));
        root.add(SECTION_COLORED_LIGHT, toObject(ColoredLightConfigManager.get()));
        root.add(SECTION_EFFECTS, ExperimentalConfigDomains.splitSettings(toObject(ExperimentalConfigManager.get())));
        return root;
    }

    /**
     * Builds a new tree on each call, so resolveStack can merge into it without changing later
     * results.
     */
    static JsonObject defaultSections() {
        JsonObject root = new JsonObject();
        root.add(SECTION_BLOOM, toObject(BloomConfig.defaults()));
        root.add(SECTION_BLOOM_MASKS, toObject(BloomMaskConfig.defaults()));
        root.add(SECTION_RIM_LIGHT, toObject(RimLightConfig.defaults()));
        root.add(SECTION_SHADING, toObject(ShadingConfig.defaults()));
        root.add(SECTION_COLORED_LIGHT, toObject(ColoredLightConfig.defaults()));
        root.add(SECTION_EFFECTS, ExperimentalConfigDomains.splitSettings(toObject(ExperimentalConfig.defaults())));
        return root;
    }

    /**
     * Holds both the flat experimental schema and the split effects schema, so legacy and current
     * presets validate against the same defaults.
     */
    private static JsonObject presetSchemaSections() {
        JsonObject root = new JsonObject();
        root.add(SECTION_BLOOM, toSchemaObject(BloomConfig.defaults()));
        root.add(SECTION_BLOOM_MASKS, toSchemaObject(BloomMaskConfig.defaults()));
        root.add(SECTION_RIM_LIGHT, toSchemaObject(RimLightConfig.defaults()));
        root.add(SECTION_SHADING, toSchemaObject(ShadingConfig.defaults()));
        root.add(SECTION_COLORED_LIGHT, toSchemaObject(ColoredLightConfig.defaults()));
        root.add(SECTION_EXPERIMENTAL, toSchemaObject(ExperimentalConfig.defaults()));
        root.add(SECTION_EFFECTS, ExperimentalConfigDomains.splitSettings(toSchemaObject(ExperimentalConfig.defaults())));
        return root;
    }

    /**
     * Starts from defaults and merges valid, non-base entries from the last index to the first, so
     * index 0 is applied last and wins. For [Edits, PackA, base], base is skipped, PackA is
     * merged, then Edits overrides any key they share.
     */
    static JsonObject resolveStack(List<Entry> stack) {
        JsonObject resolved = defaultSections();
        if (stack == null || stack.isEmpty()) {
            return resolved;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry == null || !entry.valid() || isBasePreset(entry)) {
                continue;
            }
            JsonObject root = entry.root();
            mergeSection(root, SECTION_BLOOM, section(resolved, SECTION_BLOOM));
            mergeSection(root, SECTION_BLOOM_MASKS, section(resolved, SECTION_BLOOM_MASKS));
            mergeSection(root, SECTION_RIM_LIGHT, section(resolved, SECTION_RIM_LIGHT));
            mergeSection(root, SECTION_SHADING, section(resolved, SECTION_SHADING));
            mergeSection(root, SECTION_COLORED_LIGHT, section(resolved, SECTION_COLORED_LIGHT));
            JsonObject targetEffects = section(resolved, SECTION_EFFECTS);
            JsonElement legacyExperimental = root.get(SECTION_EXPERIMENTAL);
            if (legacyExperimental != null && legacyExperimental.isJsonObject()) {
                // Within one entry the legacy section is merged first, so that entry's effects
                // values win on overlapping keys.
                deepMerge(targetEffects, ExperimentalConfigDomains.splitSettings(legacyExperimental.getAsJsonObject()));
            }
            JsonElement effects = root.get(SECTION_EFFECTS);
            if (isEffectsConfigValue(effects)) {
                deepMerge(targetEffects, effects.getAsJsonObject());
            }
        }
        return resolved;
    }

    /**
     * Works on a deep copy of the input. A legacy experimental section is removed, and if it was
     * an object it is split into domains, with any current effects merged on top and empty domains
     * dropped. A "shine-preset-v1" schema then becomes v2. A root without experimental keeps its
     * effects and schema unchanged.
     */
    static JsonObject normalizeSections(JsonObject source) {
        JsonObject normalized = source == null ? new JsonObject() : source.deepCopy();
        JsonElement legacy = normalized.remove(SECTION_EXPERIMENTAL);
        if (legacy != null && legacy.isJsonObject()) {
            JsonObject combined = ExperimentalConfigDomains.splitSettings(legacy.getAsJsonObject());
            JsonElement currentEffects = normalized.get(SECTION_EFFECTS);
            if (isEffectsConfigValue(currentEffects)) {
                deepMerge(combined, currentEffects.getAsJsonObject());
            }
            for (String domain : List.copyOf(combined.keySet())) {
                JsonElement value = combined.get(domain);
                if (value != null && value.isJsonObject() && value.getAsJsonObject().entrySet().isEmpty()) {
                    combined.remove(domain);
                }
            }
            // If every domain is empty, effects is removed entirely, including an effects {} that
            // was already present.
            if (combined.entrySet().isEmpty()) {
                normalized.remove(SECTION_EFFECTS);
            } else {
                normalized.add(SECTION_EFFECTS, combined);
            }
            JsonElement schema = normalized.get("schema");
            if (schema != null && schema.isJsonPrimitive() && schema.getAsJsonPrimitive().isString()
                    && "shine-preset-v1".equals(schema.getAsString())) {
                normalized.addProperty("schema", "shine-preset-v2");
            }
        }
        return normalized;
    }

    /**
     * A valid BUILT_IN entry with the fixed id "local:overrides". Labels come from the raw root
     * before normalization, and a null root gives an empty root labelled "Local overrides".
     */
    static Entry localOverrides(JsonObject root) {
        List<String> changes = root == null ? List.of() : deriveChanges(root);
        return new Entry(
                "local:overrides",
                "Your Edits",
                "Auto-saved local changes. Keep this on top to override preset layers.",
                "",
                List.of(),
                changes.isEmpty() ? List.of("Local overrides") : changes,
                normalizeSections(root),
                true,
                SourceKind.BUILT_IN,
                "",
                List.of()
        );
    }

    /**
     * Like localOverrides, but with the caller's id and name, EDIT_LAYER as the source kind, and
     * builtIn false.
     */
    static Entry editLayer(String id, String name, JsonObject root) {
        List<String> changes = root == null ? List.of() : deriveChanges(root);
        return new Entry(
                id,
                name,
                "Reusable settings captured from your changes.",
                "",
                List.of(),
                changes.isEmpty() ? List.of("Edit layer") : changes,
                normalizeSections(root),
                false,
                SourceKind.EDIT_LAYER,
                "",
                List.of("Edit layer")
        );
    }

    /**
     * Returns the same instance when there is nothing to exclude. Otherwise every field is copied
     * except root, which is replaced by the catalog's filtered version.
     */
    static Entry withExcludedFeatures(Entry entry, Set<String> excludedFeatureIds) {
        if (entry == null || excludedFeatureIds == null || excludedFeatureIds.isEmpty()) {
            return entry;
        }
        JsonObject filteredRoot = ShinePresetFeatureCatalog.filteredRoot(entry.root(), excludedFeatureIds);
        return new Entry(
                entry.id(),
                entry.name(),
                entry.description(),
                entry.author(),
                entry.imageIds(),
                entry.changes(),
                filteredRoot,
                entry.builtIn(),
                entry.sourceKind(),
                entry.version(),
                entry.tags(),
                entry.autoApply(),
                entry.valid(),
                entry.validationIssues()
        );
    }

    /**
     * Any tree that is not an object, such as JsonNull from a null config, becomes an empty
     * object. Callers such as applyStack then skip that section because its size is 0.
     */
    private static JsonObject toObject(Object value) {
        JsonElement element = GSON.toJsonTree(value);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject toSchemaObject(Object value) {
        JsonElement element = PRESET_SCHEMA_GSON.toJsonTree(value);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * Has a side effect: a missing or non-object section is replaced by a new empty object added
     * to root, so merges always have a target object.
     */
    private static JsonObject section(JsonObject root, String section) {
        JsonElement element = root.get(section);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        JsonObject object = new JsonObject();
        root.add(section, object);
        return object;
    }

    /**
     * An object section is deep-merged into target. Returns whether root held a non-null value for
     * the section.
     */
    private static boolean mergeSection(JsonObject root, String section, JsonObject target) {
        JsonElement source = root.get(section);
        if (source == null || source.isJsonNull()) {
            return false;
        }
        if (source.isJsonObject()) {
            deepMerge(target, source.getAsJsonObject());
        } else {
            target.add(section, source.deepCopy());
        }
        return true;
    }

    /**
     * A null in the source removes the key from the target. Objects merge recursively, while
     * arrays and primitives replace the old value as deep copies, so the target never holds an
     * entry's own JSON objects. For example, target {a:{x:1,y:2}} and source {a:{y:3},b:[1]} give
     * {a:{x:1,y:3},b:[1]}.
     */
    private static void deepMerge(JsonObject target, JsonObject source) {
        for (String key : source.keySet()) {
            JsonElement incoming = source.get(key);
            if (incoming == null || incoming.isJsonNull()) {
                target.remove(key);
                continue;
            }
            JsonElement existing = target.get(key);
            if (incoming.isJsonObject() && existing != null && existing.isJsonObject()) {
                deepMerge(existing.getAsJsonObject(), incoming.getAsJsonObject());
            } else {
                target.add(key, incoming.deepCopy());
            }
        }
    }

    /**
     * Labels are added in a fixed order and kept unique. has() counts a key even when its value is
     * null. For example, bloom, shading and coloredLight give [Bloom, Shading, Colored lighting],
     * and six or more labels collapse to "Broad Shine preset".
     */
    private static List<String> deriveChanges(JsonObject root) {
        LinkedHashSet<String> changes = new LinkedHashSet<>();
        if (root.has(SECTION_BLOOM)) {
            changes.add("Bloom");
        }
        if (root.has(SECTION_BLOOM_MASKS)) {
            changes.add("Bloom masks");
        }
        if (root.has(SECTION_RIM_LIGHT)) {
            changes.add("Rim light");
        }
        if (root.has(SECTION_SHADING)) {
            changes.add("Shading");
        }
        if (root.has(SECTION_COLORED_LIGHT)) {
            changes.add("Colored lighting");
        }
        JsonElement experimental = root.get(SECTION_EXPERIMENTAL);
        if (experimental != null && experimental.isJsonObject()) {
            addExperimentalChanges(experimental.getAsJsonObject(), changes);
        }
        JsonElement effects = root.get(SECTION_EFFECTS);
        if (isEffectsConfigValue(effects)) {
            try {
                // If mergeSettings throws IllegalArgumentException for this effects object, a
                // single generic label is used instead.
                addExperimentalChanges(ExperimentalConfigDomains.mergeSettings(effects.getAsJsonObject()), changes);
            } catch (IllegalArgumentException ignored) {
                changes.add("Visual systems");
            }
        }
        if (changes.size() >= 6) {
            return List.of("Broad Shine preset");
        }
        return List.copyOf(changes);
    }

    /**
     * Each key is classified by the first matching substring group, so "lavaHaze" hits "haze" and
     * counts as World settings, not Lava particles. A bare "enabled" key adds nothing. More than
     * three distinct labels collapse to "Visual systems".
     */
    private static void addExperimentalChanges(JsonObject experimental, Set<String> changes) {
        LinkedHashSet<String> experimentalChanges = new LinkedHashSet<>();
        for (String key : experimental.keySet()) {
            String normalized = key.toLowerCase(Locale.ROOT);
            if (normalized.contains("grassblades")) {
                experimentalChanges.add("Grass blades");
            } else if (normalized.contains("biomevisual") || normalized.contains("sky") || normalized.contains("cloud") || normalized.contains("haze") || normalized.contains("veil") || normalized.contains("chunksfade")) {
                experimentalChanges.add("World settings");
            } else if (normalized.contains("weather") || normalized.contains("rain") || normalized.contains("drizzle") || normalized.contains("puddle")) {
                experimentalChanges.add("Weather");
            } else if (normalized.contains("lava") || normalized.contains("ember") || normalized.contains("ash")) {
                experimentalChanges.add("Lava particles");
            } else if (normalized.contains("fogfx") || normalized.contains("mist")) {
                experimentalChanges.add("Atmosphere particles");
            } else if (normalized.contains("litter") || normalized.contains("leaf") || normalized.contains("pollen") || normalized.contains("bird") || normalized.contains("vulture") || normalized.contains("butterfly") || normalized.contains("goose") || normalized.contains("tumbleweed") || normalized.contains("algae") || normalized.contains("duckweed")) {
                experimentalChanges.add("Particles");
            } else if (!normalized.equals("enabled")) {
                experimentalChanges.add("Visual systems");
            }
        }
        if (experimentalChanges.size() > 3) {
            changes.add("Visual systems");
        } else {
            changes.addAll(experimentalChanges);
        }
    }

    /**
     * A missing or non-array value gives an empty list. Non-strings are skipped, and strings are
     * trimmed with blanks dropped, so ["  a ", 3, ""] gives ["a"].
     */
    private static List<String> stringList(JsonObject root, String key) {
        JsonElement element = root.get(key);
        if (element == null || !element.isJsonArray()) {
            return List.of();
        }
        JsonArray array = element.getAsJsonArray();
        List<String> values = new ArrayList<>();
        for (JsonElement item : array) {
            if (item == null || !item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
                continue;
            }
            String value = item.getAsString().trim();
            if (!value.isBlank()) {
                values.add(value);
            }
        }
        return List.copyOf(values);
    }

    /**
     * A missing key, a non-boolean value or a null root gives the fallback.
     */
    private static boolean booleanValue(JsonObject root, String key, boolean fallback) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
                ? element.getAsBoolean()
                : fallback;
    }

    /**
     * Section labels come first, then labels from the manifest's effects and slots metadata. When
     * nothing matches, the list is ["Creator pack"].
     */
    private static List<String> derivePackChanges(JsonObject manifest, JsonObject root) {
        LinkedHashSet<String> changes = new LinkedHashSet<>(deriveChanges(root));
        addEffectSlotChanges(manifest.get("effects"), changes);
        addEffectSlotChanges(manifest.get("slots"), changes);
        if (changes.isEmpty()) {
            changes.add("Creator pack");
        }
        return List.copyOf(changes);
    }

    /**
     * Walks strings, arrays and objects recursively. An object key is labelled when its value
     * counts as enabled, and the value is then walked as well. For example, {"rain": true,
     * "birds": ["x"]} adds Weather and Ambient creatures; "x" matches no group. Numbers are
     * ignored.
     */
    private static void addEffectSlotChanges(JsonElement element, Set<String> changes) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            addEffectSlotLabel(element.getAsString(), changes);
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                addEffectSlotChanges(item, changes);
            }
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject object = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (effectSlotEnabled(entry.getValue())) {
                addEffectSlotLabel(entry.getKey(), changes);
            }
            addEffectSlotChanges(entry.getValue(), changes);
        }
    }

    /**
     * Booleans count by value; arrays and objects count when non-empty, and strings when not
     * blank. Numbers never count.
     */
    private static boolean effectSlotEnabled(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return false;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        if (element.isJsonArray()) {
            return !element.getAsJsonArray().isEmpty();
        }
        if (element.isJsonObject()) {
            return !element.getAsJsonObject().entrySet().isEmpty();
        }
        return element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && !element.getAsString().isBlank();
    }

    /**
     * The first matching group wins. "fogfx" is kept out of World settings so that "fogFxMist"
     * lands in Atmosphere particles, while "groundFog" contains "fog" and lands in World settings.
     * "moonLight" hits "moon" before "light".
     */
    private static void addEffectSlotLabel(String raw, Set<String> changes) {
        String normalized = normalizeKey(raw);
        if (normalized.isBlank()) {
            return;
        }
        if (!normalized.contains("fogfx") && containsAny(normalized, "world", "sky", "fog", "haze", "cloud", "biome", "moon", "star", "aurora")) {
            changes.add("World settings");
        } else if (containsAny(normalized, "atmosphere", "fogfx", "mist", "groundmist", "desertdust", "dust")) {
            changes.add("Atmosphere particles");
        } else if (containsAny(normalized, "weather", "rain", "thunder", "storm", "puddle", "snow")) {
            changes.add("Weather");
        } else if (containsAny(normalized, "creature", "bird", "butterfly", "moth", "firefly", "wisp", "goose")) {
            changes.add("Ambient creatures");
        } else if (containsAny(normalized, "sound", "audio", "ambient")) {
            changes.add("Ambient sounds");
        } else if (containsAny(normalized, "light", "bloom", "rim", "coloredlight", "glow")) {
            changes.add("Lighting");
        } else if (containsAny(normalized, "foliage", "leaf", "leaves", "litter", "wind", "flower", "pollen", "grass")) {
            changes.add("Particles");
        }
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null gives "". For example, "Ground_Mist-2" becomes "groundmist2".
     */
    private static String normalizeKey(String raw) {
        return raw == null ? "" : raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    private static List<String> resourceImageList(Identifier presetId, JsonObject root) {
        return resourceImageList(presetId, root, RESOURCE_PRESET_PATH);
    }

    /**
     * Uses "images", or "previewImages" when that is empty. Entries that cannot be resolved or
     * that escape allowedRoot are dropped, keeping the rest in order.
     */
    private static List<String> resourceImageList(Identifier presetId, JsonObject root, String allowedRoot) {
        List<String> rawImages = stringList(root, "images");
        if (rawImages.isEmpty()) {
            rawImages = stringList(root, "previewImages");
        }
        if (rawImages.isEmpty()) {
            return List.of();
        }
        List<String> images = new ArrayList<>();
        for (String raw : rawImages) {
            String resolved = resolveResourceImageId(presetId, raw, allowedRoot);
            if (resolved != null) {
                images.add(resolved);
            }
        }
        return List.copyOf(images);
    }

    /**
     * A value containing ':' is parsed as a full identifier and accepted without the folder check.
     * Any other value is resolved against the preset's folder. For example, preset
     * "ns:shine/presets/night/preset.json" with "./img/a.png" gives
     * "ns:shine/presets/night/img/a.png".
     */
    private static String resolveResourceImageId(Identifier presetId, String raw, String allowedRoot) {
        if (presetId == null || raw == null) {
            return null;
        }
        String trimmed = raw.trim().replace('\\', '/');
        while (trimmed.startsWith("./")) {
            trimmed = trimmed.substring(2);
        }
        if (trimmed.isBlank()) {
            return null;
        }
        if (trimmed.indexOf(':') >= 0) {
            try {
                return Identifier.parse(trimmed).toString();
            } catch (Exception exception) {
                BloomMod.LOGGER.warn("Ignoring invalid Shine resource-pack preset preview id '{}'.", raw);
                return null;
            }
        }
        // Absolute paths and ".." segments are rejected outright before normalization, so
        // normalizeResourcePath below never sees an upward step.
        if (trimmed.startsWith("/")
                || trimmed.startsWith("../")
                || trimmed.contains("/../")
                || trimmed.endsWith("/..")) {
            BloomMod.LOGGER.warn("Ignoring Shine resource-pack preset preview path outside the preset folder: '{}'.", raw);
            return null;
        }
        String presetPath = presetId.getPath();
        int slash = presetPath.lastIndexOf('/');
        String basePath = slash < 0 ? "" : presetPath.substring(0, slash + 1);
        String imagePath = normalizeResourcePath(basePath + trimmed);
        // Checking the prefix with a trailing slash stops "shine/presets_extra/x.png" from passing
        // for the root "shine/presets".
        if (imagePath == null || !imagePath.startsWith(allowedRoot + "/")) {
            BloomMod.LOGGER.warn("Ignoring Shine resource-pack preset preview path outside '{}': '{}'.", allowedRoot, raw);
            return null;
        }
        return Identifier.fromNamespaceAndPath(presetId.getNamespace(), imagePath).toString();
    }

    /**
     * Skips empty and "." parts and lets ".." remove the previous part. Returns null when ".."
     * would go above the start. For example, "a/./b//c/../d" gives "a/b/d".
     */
    private static String normalizeResourcePath(String path) {
        if (path == null) {
            return null;
        }
        String[] parts = path.replace('\\', '/').split("/");
        List<String> normalized = new ArrayList<>();
        for (String part : parts) {
            if (part.isBlank() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                if (normalized.isEmpty()) {
                    return null;
                }
                normalized.remove(normalized.size() - 1);
                continue;
            }
            normalized.add(part);
        }
        return String.join("/", normalized);
    }

    /**
     * Mutates the object in place. bloom.distanceStability is removed at this level, then every
     * nested object and every object directly inside an array is visited. A "bloom" object at any
     * depth, such as manifest.preset.bloom, is therefore cleaned too.
     */
    private static void stripRetiredPresetSettings(JsonObject object) {
        if (object == null) {
            return;
        }
        JsonElement bloomElement = object.get(SECTION_BLOOM);
        if (bloomElement != null && bloomElement.isJsonObject()) {
            bloomElement.getAsJsonObject().remove("distanceStability");
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            if (value == null) {
                continue;
            }
            if (value.isJsonObject()) {
                stripRetiredPresetSettings(value.getAsJsonObject());
                continue;
            }
            if (value.isJsonArray()) {
                for (JsonElement item : value.getAsJsonArray()) {
                    if (item != null && item.isJsonObject()) {
                        stripRetiredPresetSettings(item.getAsJsonObject());
                    }
                }
            }
        }
    }

    private static String resourcePresetId(Identifier id) {
        return "resource:" + id;
    }

    private static String presetPackId(Identifier id) {
        return "pack:" + id;
    }

    /**
     * Takes the last path segment without a case-sensitive ".json".
     * "shine/presets/night_glow.json" gives "night_glow", while
     * "shine/preset_packs/cozy/preset.json" uses its folder and gives "cozy". A null id or blank
     * result gives "shine_preset".
     */
    private static String resourceFallbackName(Identifier id) {
        String path = id == null ? "" : id.getPath();
        int slash = path.lastIndexOf('/');
        String fileName = slash < 0 ? path : path.substring(slash + 1);
        String fallback = fileName.endsWith(".json") ? fileName.substring(0, fileName.length() - ".json".length()) : fileName;
        if ("preset".equalsIgnoreCase(fallback) && slash > 0) {
            String parent = path.substring(0, slash);
            int parentSlash = parent.lastIndexOf('/');
            fallback = parentSlash < 0 ? parent : parent.substring(parentSlash + 1);
        }
        return fallback.isBlank() ? "shine_preset" : fallback;
    }

    /**
     * Returns null when root is null or the value is not an object, which copyConfigSections
     * treats as nothing to copy.
     */
    private static JsonObject objectValue(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * root must be non-null. A string is trimmed, and a blank or non-string value gives the
     * fallback.
     */
    private static String stringValue(JsonObject root, String key, String fallback) {
        JsonElement element = root.get(key);
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString().trim();
            return value.isBlank() ? fallback : value;
        }
        return fallback;
    }

    /**
     * The list fields are immutable copies, while root is stored by reference. resolveStack and
     * deepMerge only read entry roots and copy values out of them.
     */
    record Entry(
            String id,
            String name,
            String description,
            String author,
            List<String> imageIds,
            List<String> changes,
            JsonObject root,
            boolean builtIn,
            SourceKind sourceKind,
            String version,
            List<String> tags,
            boolean autoApply,
            boolean valid,
            List<ValidationIssue> validationIssues
    ) {
        /**
         * Shorthand for a valid entry with no issues and autoApply false.
         */
        Entry(String id, String name, String description, String author, List<String> imageIds, List<String> changes, JsonObject root, boolean builtIn, SourceKind sourceKind, String version, List<String> tags) {
            this(id, name, description, author, imageIds, changes, root, builtIn, sourceKind, version, tags, false, true, List.of());
        }

        /**
         * Shorthand for a valid entry with no issues and the given autoApply, which the compact
         * constructor still limits to resource sources.
         */
        Entry(String id, String name, String description, String author, List<String> imageIds, List<String> changes, JsonObject root, boolean builtIn, SourceKind sourceKind, String version, List<String> tags, boolean autoApply) {
            this(id, name, description, author, imageIds, changes, root, builtIn, sourceKind, version, tags, autoApply, true, List.of());
        }

        /**
         * A null sourceKind becomes LOCAL before the autoApply check runs, so it can never
         * auto-apply. Issues are normalized before valid is computed, so an entry given any issue
         * is invalid even if valid was passed as true.
         */
        Entry {
            id = id == null ? "" : id;
            name = name == null || name.isBlank() ? "Shine Preset" : name;
            description = description == null ? "" : description;
            author = author == null ? "" : author;
            imageIds = imageIds == null ? List.of() : List.copyOf(imageIds);
            changes = changes == null ? List.of() : List.copyOf(changes);
            root = root == null ? new JsonObject() : root;
            sourceKind = sourceKind == null ? SourceKind.LOCAL : sourceKind;
            version = version == null ? "" : version;
            tags = tags == null ? List.of() : List.copyOf(tags);
            autoApply = autoApply && (sourceKind == SourceKind.RESOURCE_PRESET || sourceKind == SourceKind.CREATOR_PACK);
            validationIssues = validationIssues == null ? List.of() : List.copyOf(validationIssues);
            valid = valid && validationIssues.isEmpty();
        }

        String sourceLabel() {
            return sourceKind.label();
        }

        /**
         * For example, an invalid creator pack gives "Broken creator pack", and a valid pack with
         * version " 1.2 " gives "Creator pack v1.2".
         */
        String sourceDetail() {
            if (!valid) {
                return "Broken " + sourceLabel().toLowerCase(Locale.ROOT);
            }
            if (version.isBlank()) {
                return sourceLabel();
            }
            return sourceLabel() + " v" + version.trim();
        }

        /**
         * Only the first issue is shown. This returns an empty string when the entry has no
         * issues.
         */
        String validationSummary() {
            if (validationIssues.isEmpty()) {
                return "";
            }
            return validationIssues.get(0).summary();
        }

        String validationDetail() {
            if (validationIssues.isEmpty()) {
                return "";
            }
            return validationIssues.get(0).detail();
        }
    }

    /**
     * Each label is the text sourceLabel and sourceDetail display.
     */
    enum SourceKind {
        BUILT_IN("Built-in"),
        LOCAL("Local preset"),
        EDIT_LAYER("Edit layer"),
        RESOURCE_PRESET("Resource preset"),
        CREATOR_PACK("Creator pack");

        private final String label;

        SourceKind(String label) {
            this.label = label;
        }

        String label() {
            return label;
        }
    }

    /**
     * "$" stands for the document root. A blank path or message is replaced by a default, so
     * summary and detail always have text.
     */
    record ValidationIssue(String file, String path, String message) {
        ValidationIssue {
            file = file == null ? "" : file;
            path = path == null || path.isBlank() ? "$" : path;
            message = message == null || message.isBlank() ? "Preset failed validation." : message;
        }

        /**
         * For example, "bloom.intensity: Expected a numeric value."; detail prefixes the file and
         * " | " when a file is set.
         */
        String summary() {
            return path + ": " + message;
        }

        String detail() {
            return file.isBlank() ? summary() : file + " | " + summary();
        }
    }

    /**
     * Extends IOException so validation failures travel through the same throws IOException paths
     * as read errors. issuesFromException gets the full list back, and the message holds only the
     * first issue's detail.
     */
    private static final class PresetValidationException extends IOException {
        private final List<ValidationIssue> issues;

        private PresetValidationException(List<ValidationIssue> issues) {
            super(issues != null && !issues.isEmpty() ? issues.get(0).detail() : "Preset failed validation.");
            this.issues = issues == null ? List.of() : List.copyOf(issues);
        }

        private List<ValidationIssue> issues() {
            return issues;
        }
    }
}

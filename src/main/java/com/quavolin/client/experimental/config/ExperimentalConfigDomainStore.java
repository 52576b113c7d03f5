/*
 * Keeps the experimental Shine configuration on disk as one JSON document per settings domain,
 * tied together by an index that records each document's SHA-256, and migrates a single legacy
 * aggregate file into that layout. loadOrMigrate has to run first: it chooses between loading the
 * index, migrating the legacy file and writing fresh defaults, and it sets the two flags that save
 * checks later. Both load paths fill retained state: raw known values, unknown settings, unmapped
 * legacy keys and extra JSON members at the index, descriptor and document levels. writeDomains
 * and writeLegacy merge that state back in, so members the config class does not model survive a
 * rewrite. The methods that read or change the flags and retained state synchronize on the store.
 */
package com.quavolin.client.experimental.config;

import com.quavolin.BloomMod;
import com.quavolin.client.config.ShineAtomicFiles;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ExperimentalConfigDomainStore {
    /**
     * Written into the index header and required there by validateHeader; any other schema string
     * makes the whole split load fail.
     */
    public static final String INDEX_SCHEMA = "shine-effects-index-v1";
    public static final String LEGACY_UNMAPPED_SCHEMA = "shine-effects-legacy-unmapped-v1";

    /**
     * Pretty printing fixes the exact bytes that are hashed and compared in writeJsonIfChanged, so
     * changing these settings changes every stored hash on the next write.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String LEGACY_FILE = "shine_experimental.json";
    private static final String INDEX_FILE = "index.json";
    private static final String UNMAPPED_FILE = "legacy-unmapped.json";

    private final Path configRoot;
    private final Path effectsDirectory;
    private final Path legacyPath;
    private final Path indexPath;
    /**
     * Per domain, the members of a document's settings object whose keys are not known fields;
     * writeDomains writes them back into the same domain.
     */
    private final EnumMap<ExperimentalConfigDomains.Domain, JsonObject> unknownSettings;
    /**
     * Per domain, the top-level document members other than schema, schemaVersion and settings,
     * kept so a rewrite does not drop them.
     */
    private final EnumMap<ExperimentalConfigDomains.Domain, JsonObject> documentExtras;
    /**
     * Per domain, the index descriptor members other than file, schema and sha256.
     */
    private final EnumMap<ExperimentalConfigDomains.Domain, JsonObject> descriptorExtras;
    /**
     * Index entries whose keys are not domain ids; writeDomains starts its descriptor object from
     * a copy of these, so they survive a rewrite.
     */
    private JsonObject unknownDomainDescriptors = new JsonObject();
    /**
     * The last JSON read or written for each known field, in insertion order;
     * preserveNestedUnknowns takes nested members the config class does not model from these
     * values.
     */
    private final Map<String, JsonElement> rawKnownValues = new LinkedHashMap<>();
    /**
     * For each public instance field of ExperimentalConfig, whether its type is a Map; a name
     * missing from this map counts as not a Map.
     */
    private static final Map<String, Boolean> TOP_LEVEL_MAP_FIELDS = topLevelMapFields();
    private JsonObject indexExtras = new JsonObject();
    /**
     * Top-level legacy keys that are not known fields; they are stored in legacy-unmapped.json,
     * and only while there is at least one.
     */
    private JsonObject legacyUnmapped = new JsonObject();
    private JsonObject legacyUnmappedDocumentExtras = new JsonObject();
    private JsonObject legacyUnmappedDescriptorExtras = new JsonObject();
    /**
     * Stays empty until loadOrMigrate runs or writeDomains fills it from the config it is writing.
     */
    private Set<String> knownFields = Set.of();
    /**
     * True only when the split files are the source that save writes to.
     */
    private boolean domainStorageActive;
    /**
     * Once set, save throws for the rest of the run instead of writing.
     */
    private boolean persistenceBlocked;

    public ExperimentalConfigDomainStore(Path configRoot) {
        this.unknownSettings = new EnumMap<>(ExperimentalConfigDomains.Domain.class);
        this.documentExtras = new EnumMap<>(ExperimentalConfigDomains.Domain.class);
        this.descriptorExtras = new EnumMap<>(ExperimentalConfigDomains.Domain.class);
        this.configRoot = configRoot.toAbsolutePath().normalize();
        this.effectsDirectory = this.configRoot.resolve("shine");
        this.legacyPath = this.configRoot.resolve(LEGACY_FILE);
        this.indexPath = this.effectsDirectory.resolve(INDEX_FILE);
        // Every domain constant gets its own empty objects, so lookups by domain return an object
        // before any load has run.
        for (ExperimentalConfigDomains.Domain domain : ExperimentalConfigDomains.Domain.values()) {
            this.unknownSettings.put(domain, new JsonObject());
            this.documentExtras.put(domain, new JsonObject());
            this.descriptorExtras.put(domain, new JsonObject());
        }
    }

    public synchronized LoadResult loadOrMigrate(ExperimentalConfig defaults) throws Exception {
        // A null argument falls back to the built-in defaults, and a given config is sanitized
        // before use.
        ExperimentalConfig safeDefaults = defaults == null
            ? ExperimentalConfig.defaults()
            : defaults.sanitized();
        JsonObject defaultJson = objectOf(safeDefaults);
        // Computed before any branch, because captureLegacyUnknownFields and loadDomainsFromIndex
        // both sort keys by this set.
        this.knownFields = knownTopLevelFields(defaultJson);
        this.domainStorageActive = false;
        this.persistenceBlocked = false;
        clearRetainedState();
        // Either the index or its backup counts as a committed split layout, so a start with only
        // the backup still takes the domain path.
        boolean domainBackupExists = Files.isRegularFile(indexPath)
            || Files.isRegularFile(ShineAtomicFiles.backupPath(indexPath));
        if (domainBackupExists) {
            try {
                ExperimentalConfig loaded = loadDomains(defaultJson).sanitized();
                this.domainStorageActive = true;
                return new LoadResult(loaded, false, true);
            } catch (Exception domainFailure) {
                this.domainStorageActive = false;
                this.persistenceBlocked = true;
                if (!Files.isRegularFile(legacyPath)
                    && !Files.isRegularFile(ShineAtomicFiles.backupPath(legacyPath))) {
                    // Rethrows the domain failure rather than a legacy-read error, because it is
                    // the real cause when no legacy source exists.
                    throw domainFailure;
                }
                JsonObject legacy = readJsonWithBackup(legacyPath);
                ExperimentalConfig parsed = GSON.fromJson(legacy, ExperimentalConfig.class);
                if (parsed == null) {
                    throw domainFailure;
                }
                captureLegacyUnknownFields(legacy);
                this.domainStorageActive = false;
                BloomMod.LOGGER.error(
                    "Committed split Shine configuration is unreadable; using the preserved legacy file without overwriting either source.",
                    domainFailure);
                return new LoadResult(parsed.sanitized(), false, false);
            }
        }
        // No split layout exists, so an existing legacy file is migrated.
        if (Files.isRegularFile(legacyPath)
            || Files.isRegularFile(ShineAtomicFiles.backupPath(legacyPath))) {
            // Blocked from the start of the migration and cleared only after the committed files
            // pass verification.
            this.persistenceBlocked = true;
            JsonObject legacy = readJsonWithBackup(legacyPath);
            ExperimentalConfig parsed = GSON.fromJson(legacy, ExperimentalConfig.class);
            if (parsed == null) {
                throw new JsonParseException("experimental config is empty");
            }
            ExperimentalConfig sanitized = parsed.sanitized();
            captureLegacyUnknownFields(legacy);
            try {
                // Checked before any file is written. The split and merge of the raw legacy object
                // must reproduce it exactly.
                verifyPartitionRoundTrip(legacy);
                // These snapshots are needed because loadDomains clears retained state and refills
                // it from disk, and verifyCommittedMigration compares the result against the
                // values captured from the legacy file.
                Map<String, JsonElement> expectedRawKnownValues =
                    deepCopyElements(rawKnownValues);
                JsonObject expectedLegacyUnmapped = legacyUnmapped.deepCopy();
                // Archives the legacy sources before any split file is written, so their content
                // exists under shine/legacy before removeLegacySourcesAfterArchive deletes them.
                prepareLegacyArchiveCopies();
                // Passes the raw legacy object as overrides, so known settings are stored as they
                // appeared in the legacy file rather than in their sanitized form.
                writeDomains(sanitized, legacy);

                // Reads back through the same loader a normal start uses, which tests the hashes,
                // schemas and domain ownership of what was just written.
                ExperimentalConfig persisted = loadDomains(defaultJson).sanitized();
                verifyCommittedMigration(sanitized, persisted, expectedRawKnownValues,
                    expectedLegacyUnmapped);
                this.domainStorageActive = true;
                this.persistenceBlocked = false;
                // Deleting only after verification means a failed migration never loses the legacy
                // file.
                removeLegacySourcesAfterArchive();
                BloomMod.LOGGER.info("Migrated {} into transactional config/shine domain files.", legacyPath);
                return new LoadResult(persisted, true, true);
            } catch (Exception migrationFailure) {
                // Removes the index and its backup so the next start sees no split layout and
                // retries the migration from the legacy file; the domain documents and the archive
                // copies stay on disk.
                rollbackFailedMigrationCommit(migrationFailure);
                this.domainStorageActive = false;
                this.persistenceBlocked = true;
                BloomMod.LOGGER.error(
                    "Could not commit the split Shine effects configuration; using the untouched legacy file for this run.",
                    migrationFailure);
                return new LoadResult(sanitized, false, false);
            }
        }
        this.domainStorageActive = false;
        this.persistenceBlocked = false;
        try {
            // Fresh install: the defaults are written with no raw overrides. On failure both flags
            // stay false, so save falls back to writeLegacy.
            writeDomains(safeDefaults);
            this.domainStorageActive = true;
            return new LoadResult(safeDefaults, true, true);
        } catch (Exception creationFailure) {
            BloomMod.LOGGER.error("Could not create split Shine effects configuration.", creationFailure);
            return new LoadResult(safeDefaults, false, false);
        }
    }

    public synchronized void save(ExperimentalConfig config) throws IOException {
        ExperimentalConfig sanitized = config == null
            ? ExperimentalConfig.defaults()
            : config.sanitized();
        // Checked before anything is written, so a blocked run cannot overwrite files that it
        // loaded as fallbacks.
        if (persistenceBlocked) {
            throw new IOException("Shine configuration persistence is disabled for this run because existing user state could not be committed safely");
        }
        if (domainStorageActive) {
            try {
                writeDomains(sanitized);
            } catch (Exception failure) {
                // Any failed split write blocks further saves this run, because the index and the
                // domain files may now disagree.
                this.persistenceBlocked = true;
                if (failure instanceof IOException ioFailure) {
                    throw ioFailure;
                }
                throw new IOException("Could not commit the Shine effects configuration", failure);
            }
            return;
        }
        // Reached only when loadOrMigrate has not run or its fresh split files could not be
        // created; every other load outcome sets one of the two flags.
        writeLegacy(sanitized);
    }

    public synchronized boolean domainStorageActive() {
        return domainStorageActive;
    }

    private void writeLegacy(ExperimentalConfig config) throws IOException {
        JsonObject aggregate = objectOf(config.sanitized());
        // Iterates over a copy of the key set because aggregate.add replaces members inside the
        // loop.
        for (String key : List.copyOf(aggregate.keySet())) {
            JsonElement rawValue = rawKnownValues.get(key);
            JsonElement currentValue = aggregate.get(key);
            if (rawValue != null && currentValue != null) {
                aggregate.add(key, preserveNestedUnknowns(key, rawValue, currentValue));
            }
        }
        // Unmapped legacy keys are written back only where the serialized config has no member of
        // the same name.
        for (Map.Entry<String, JsonElement> entry : legacyUnmapped.entrySet()) {
            if (!aggregate.has(entry.getKey())) {
                aggregate.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        writeJson(legacyPath, aggregate);
        // After the write, records the known values just stored, so that the next save merges
        // against them.
        for (Map.Entry<String, JsonElement> entry : aggregate.entrySet()) {
            if (knownFields.contains(entry.getKey())) {
                rawKnownValues.put(entry.getKey(), entry.getValue().deepCopy());
            }
        }
    }

    public Path effectsDirectory() {
        return effectsDirectory;
    }

    /**
     * Tries the index through readJsonWithBackup first. If that fails and a backup index file
     * exists, it parses that file directly and restores it only after a complete load from it
     * succeeds.
     */
    private ExperimentalConfig loadDomains(JsonObject defaultJson) throws Exception {
        try {
            // Cleared before each attempt so that partial state from a failed attempt cannot leak
            // into the next.
            clearRetainedState();
            return loadDomainsFromIndex(readJsonWithBackup(indexPath), defaultJson);
        } catch (Exception primaryFailure) {
            Path backupIndexPath = ShineAtomicFiles.backupPath(indexPath);
            if (Files.isRegularFile(backupIndexPath)) {
                try {
                    clearRetainedState();
                    ExperimentalConfig recovered = loadDomainsFromIndex(readPlainJson(backupIndexPath), defaultJson);
                    ShineAtomicFiles.restoreFromBackup(indexPath);
                    BloomMod.LOGGER.warn("Recovered the previous committed generation of the split Shine configuration.");
                    return recovered;
                } catch (Exception backupFailure) {
                    // When both attempts fail, the primary failure is thrown with the backup
                    // failure attached as suppressed.
                    primaryFailure.addSuppressed(backupFailure);
                }
            }
            throw primaryFailure;
        }
    }

    private ExperimentalConfig loadDomainsFromIndex(JsonObject index, JsonObject defaultJson) throws Exception {
        validateHeader(index, INDEX_SCHEMA, indexPath);
        // Keeps unrecognized index members so that writeDomains can copy them back into the
        // rewritten index.
        this.indexExtras = extras(index,
            Set.of("schema", "schemaVersion", "domains", "legacyUnmapped"));
        JsonObject domainIndex = requiredObject(index, "domains", indexPath);
        for (Map.Entry<String, JsonElement> entry : domainIndex.entrySet()) {
            if (!ExperimentalConfigDomains.domainIds().contains(entry.getKey())) {
                unknownDomainDescriptors.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        // Starts from the serialized defaults, so a known field missing from every domain file
        // keeps its default value.
        JsonObject aggregate = defaultJson.deepCopy();
        Set<String> loadedKnownFields = new LinkedHashSet<>();
        for (ExperimentalConfigDomains.Domain domain : ExperimentalConfigDomains.Domain.values()) {
            // Every domain needs a descriptor, and a single missing one fails the whole load.
            JsonObject descriptor = requiredObject(domainIndex, domain.id(), indexPath);
            descriptorExtras.put(domain, extras(descriptor, Set.of("file", "schema", "sha256")));
            String expectedHash = requiredString(descriptor, "sha256", indexPath)
                .toLowerCase(Locale.ROOT);
            // The document path comes from the domain's own file name; the descriptor's file
            // member is not read here.
            Path domainPath = effectsDirectory.resolve(domain.fileName());
            JsonObject document = readHashedJson(domainPath, expectedHash);
            validateHeader(document, domain.schema(), domainPath);
            documentExtras.put(domain, extras(document, Set.of("schema", "schemaVersion", "settings")));
            JsonObject settings = requiredObject(document, "settings", domainPath);
            JsonObject unknown = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : settings.entrySet()) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();
                // Keys outside knownFields are kept per domain as unknown settings rather than
                // rejected.
                if (!knownFields.contains(key)) {
                    unknown.add(key, value.deepCopy());
                    continue;
                }
                // A known key must sit in the domain that domainFor assigns it. A key that is
                // correct but appears in two domain files passes this test in both and is rejected
                // at the second one by the duplicate check below.
                if (ExperimentalConfigDomains.domainFor(key) != domain) {
                    throw new JsonParseException("Setting '" + key + "' is stored in " + domain.id()
                        + " but belongs to " + ExperimentalConfigDomains.domainFor(key).id());
                }
                if (!loadedKnownFields.add(key)) {
                    throw new JsonParseException("Setting is duplicated across Shine effects domains: " + key);
                }
                rawKnownValues.put(key, value.deepCopy());
                aggregate.add(key, value.deepCopy());
            }
            unknownSettings.put(domain, unknown);
        }
        // The unmapped document is optional. When the member is missing or not an object,
        // legacyUnmapped stays empty after clearRetainedState.
        JsonElement unmappedDescriptor = index.get("legacyUnmapped");
        if (unmappedDescriptor != null && unmappedDescriptor.isJsonObject()) {
            JsonObject descriptor = unmappedDescriptor.getAsJsonObject();
            this.legacyUnmappedDescriptorExtras =
                extras(descriptor, Set.of("file", "schema", "sha256"));
            String expectedHash = requiredString(descriptor, "sha256", indexPath)
                .toLowerCase(Locale.ROOT);
            Path unmappedPath = effectsDirectory.resolve(UNMAPPED_FILE);
            JsonObject unmappedDocument = readHashedJson(unmappedPath, expectedHash);
            validateHeader(unmappedDocument, LEGACY_UNMAPPED_SCHEMA, unmappedPath);
            this.legacyUnmappedDocumentExtras =
                extras(unmappedDocument, Set.of("schema", "schemaVersion", "settings"));
            this.legacyUnmapped =
                requiredObject(unmappedDocument, "settings", unmappedPath).deepCopy();
        }
        // Binds the merged defaults and stored values; the result is not sanitized here, because
        // both callers sanitize it.
        ExperimentalConfig parsed = GSON.fromJson(aggregate, ExperimentalConfig.class);
        if (parsed == null) {
            throw new JsonParseException("split experimental config is empty");
        }
        return parsed;
    }

    /**
     * Resets only the retained JSON state; knownFields and both flags are left as they are.
     */
    private void clearRetainedState() {
        indexExtras = new JsonObject();
        legacyUnmapped = new JsonObject();
        legacyUnmappedDocumentExtras = new JsonObject();
        legacyUnmappedDescriptorExtras = new JsonObject();
        unknownDomainDescriptors = new JsonObject();
        rawKnownValues.clear();
        for (ExperimentalConfigDomains.Domain domain : ExperimentalConfigDomains.Domain.values()) {
            unknownSettings.put(domain, new JsonObject());
            documentExtras.put(domain, new JsonObject());
            descriptorExtras.put(domain, new JsonObject());
        }
    }

    private void writeDomains(ExperimentalConfig config) throws IOException {
        writeDomains(config, null);
    }

    /**
     * Writes every domain document, then the unmapped document, then the index last, so the index
     * always carries hashes of files that are already on disk.
     */
    private void writeDomains(
        ExperimentalConfig config,
        JsonObject rawKnownOverrides
    ) throws IOException {
        JsonObject aggregate = objectOf(config.sanitized());
        // Covers a save that runs before loadOrMigrate has computed the known fields.
        if (knownFields.isEmpty()) {
            knownFields = knownTopLevelFields(aggregate);
        }
        if (rawKnownOverrides != null) {
            for (Map.Entry<String, JsonElement> entry : rawKnownOverrides.entrySet()) {
                // Only known keys are overridden; unmapped legacy keys are handled through
                // legacyUnmapped instead.
                if (knownFields.contains(entry.getKey()) && entry.getValue() != null) {
                    aggregate.add(entry.getKey(), entry.getValue().deepCopy());
                }
            }
        }
        JsonObject split = ExperimentalConfigDomains.splitSettings(aggregate);
        // Descriptors of unknown domains are the starting object; each known domain id then
        // receives a newly built descriptor.
        JsonObject descriptors = unknownDomainDescriptors.deepCopy();
        for (ExperimentalConfigDomains.Domain domain : ExperimentalConfigDomains.Domain.values()) {
            JsonObject settings = split.getAsJsonObject(domain.id()).deepCopy();
            for (String key : List.copyOf(settings.keySet())) {
                JsonElement rawValue = rawKnownValues.get(key);
                JsonElement currentValue = settings.get(key);
                if (rawValue != null && currentValue != null) {
                    settings.add(key, preserveNestedUnknowns(key, rawValue, currentValue));
                }
            }
            // Unknown settings are added only where no key of the same name exists, so modelled
            // values always take precedence.
            JsonObject unknown = unknownSettings.get(domain);
            if (unknown != null) {
                for (Map.Entry<String, JsonElement> entry : unknown.entrySet()) {
                    if (!settings.has(entry.getKey())) {
                        settings.add(entry.getKey(), entry.getValue().deepCopy());
                    }
                }
            }
            JsonObject document = header(domain.schema());
            // Copied after the header and before settings, and copyExtras skips existing keys, so
            // extras can never replace the schema or version.
            copyExtras(documentExtras.get(domain), document);
            document.add("settings", settings);
            // Records the values exactly as written, including the nested unknowns that were
            // merged back in.
            for (Map.Entry<String, JsonElement> entry : settings.entrySet()) {
                if (knownFields.contains(entry.getKey())) {
                    rawKnownValues.put(entry.getKey(), entry.getValue().deepCopy());
                }
            }
            Path path = effectsDirectory.resolve(domain.fileName());
            // Returns the hash of the intended bytes whether or not the file had to be rewritten.
            String documentHash = writeJsonIfChanged(path, document);
            JsonObject descriptor = new JsonObject();
            descriptor.addProperty("file", domain.fileName());
            descriptor.addProperty("schema", domain.schema());
            descriptor.addProperty("sha256", documentHash);
            copyExtras(descriptorExtras.get(domain), descriptor);
            descriptors.add(domain.id(), descriptor);
        }

        JsonObject unmappedDescriptor = null;
        // With no unmapped keys, no descriptor goes into the index and the loader treats that
        // document as absent.
        if (legacyUnmapped != null && !legacyUnmapped.entrySet().isEmpty()) {
            JsonObject document = header(LEGACY_UNMAPPED_SCHEMA);
            copyExtras(legacyUnmappedDocumentExtras, document);
            document.add("settings", legacyUnmapped.deepCopy());
            Path path = effectsDirectory.resolve(UNMAPPED_FILE);
            String documentHash = writeJsonIfChanged(path, document);
            unmappedDescriptor = new JsonObject();
            unmappedDescriptor.addProperty("file", UNMAPPED_FILE);
            unmappedDescriptor.addProperty("schema", LEGACY_UNMAPPED_SCHEMA);
            unmappedDescriptor.addProperty("sha256", documentHash);
            copyExtras(legacyUnmappedDescriptorExtras, unmappedDescriptor);
        }

        JsonObject index = header(INDEX_SCHEMA);
        copyExtras(indexExtras, index);
        index.add("domains", descriptors);
        if (unmappedDescriptor != null) {
            index.add("legacyUnmapped", unmappedDescriptor);
        }
        writeJsonIfChanged(indexPath, index);
    }

    /**
     * Needs knownFields to be set already. Known keys go to rawKnownValues and every other key
     * goes to legacyUnmapped, with each value deep-copied.
     */
    private void captureLegacyUnknownFields(JsonObject legacy) {
        this.legacyUnmapped = new JsonObject();
        if (legacy == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : legacy.entrySet()) {
            if (knownFields.contains(entry.getKey())) {
                rawKnownValues.put(entry.getKey(), entry.getValue().deepCopy());
            } else {
                legacyUnmapped.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        if (!legacyUnmapped.entrySet().isEmpty()) {
            BloomMod.LOGGER.warn(
                "Preserving {} unmapped legacy Shine setting(s) in {}: {}",
                legacyUnmapped.size(), UNMAPPED_FILE, legacyUnmapped.keySet());
        }
    }

    /**
     * Current values always win, and the raw value only adds object members that the current value
     * lacks. For example, raw {"a":1,"x":{"y":2}} with current {"a":5} gives {"a":5,"x":{"y":2}}.
     */
    private static JsonElement preserveNestedUnknowns(
        String fieldName,
        JsonElement raw,
        JsonElement current
    ) {
        JsonElement merged = current.deepCopy();
        // For Map fields, merging happens only inside entries still present in the current map:
        // raw {"k1":{"z":9},"k2":{}} with current {"k1":{"c":2}} gives {"k1":{"c":2,"z":9}}, and
        // k2 is not restored.
        if (Boolean.TRUE.equals(TOP_LEVEL_MAP_FIELDS.get(fieldName))) {
            mergeMapEntryUnknowns(raw, merged);
        } else {
            mergeUnknownMembers(raw, merged);
        }
        return merged;
    }

    /**
     * Entries removed from the current map stay removed, because only keys that are present in
     * both maps are merged.
     */
    private static void mergeMapEntryUnknowns(JsonElement raw, JsonElement current) {
        if (raw == null || current == null
            || !raw.isJsonObject() || !current.isJsonObject()) {
            return;
        }
        JsonObject rawMap = raw.getAsJsonObject();
        JsonObject currentMap = current.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : rawMap.entrySet()) {
            JsonElement currentEntry = currentMap.get(entry.getKey());
            if (currentEntry != null) {
                mergeUnknownMembers(entry.getValue(), currentEntry);
            }
        }
    }

    /**
     * Changes current in place and recurses only where both sides are objects; arrays and
     * primitives are never merged.
     */
    private static void mergeUnknownMembers(JsonElement raw, JsonElement current) {
        if (raw == null || current == null
            || !raw.isJsonObject() || !current.isJsonObject()) {
            return;
        }
        JsonObject rawObject = raw.getAsJsonObject();
        JsonObject currentObject = current.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : rawObject.entrySet()) {
            JsonElement currentChild = currentObject.get(entry.getKey());
            if (currentChild == null) {
                currentObject.add(entry.getKey(), entry.getValue().deepCopy());
            } else {
                mergeUnknownMembers(entry.getValue(), currentChild);
            }
        }
    }

    private static Map<String, Boolean> topLevelMapFields() {
        Map<String, Boolean> result = new HashMap<>();
        // getFields returns only public fields, including inherited ones, so non-public fields
        // never appear in this map.
        for (Field field : ExperimentalConfig.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                result.put(field.getName(), Map.class.isAssignableFrom(field.getType()));
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Combines the keys Gson serialized for the defaults with the public instance fields found by
     * reflection. Reflection adds fields that Gson left out of the defaults, such as ones whose
     * default value is null.
     */
    private static Set<String> knownTopLevelFields(JsonObject serializedDefaults) {
        Set<String> result = new LinkedHashSet<>(serializedDefaults.keySet());
        for (Field field : ExperimentalConfig.class.getFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers)
                && !Modifier.isTransient(modifiers)
                && !field.isSynthetic()) {
                result.add(field.getName());
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Fails if the split followed by the merge drops a key, moves one or changes any value
     * compared with the legacy object.
     */
    private static void verifyPartitionRoundTrip(JsonObject aggregate) {
        JsonObject reconstructed = ExperimentalConfigDomains.mergeSettings(
            ExperimentalConfigDomains.splitSettings(aggregate));
        if (!aggregate.equals(reconstructed)) {
            throw new IllegalStateException(
                "Experimental config domain mapping did not round-trip exactly");
        }
    }

    private void verifyCommittedMigration(
        ExperimentalConfig expected,
        ExperimentalConfig persisted,
        Map<String, JsonElement> expectedRawKnownValues,
        JsonObject expectedLegacyUnmapped
    ) {
        // First check: the migrated and reloaded configs must serialize to equal objects.
        if (!objectOf(expected).equals(objectOf(persisted))) {
            throw new IllegalStateException(
                "Committed Shine domain configuration does not match the migrated aggregate");
        }
        // Second check: every raw legacy value captured before the write must reload unchanged.
        for (Map.Entry<String, JsonElement> entry : expectedRawKnownValues.entrySet()) {
            JsonElement persistedRaw = rawKnownValues.get(entry.getKey());
            if (!entry.getValue().equals(persistedRaw)) {
                throw new IllegalStateException(
                    "Committed Shine domain configuration changed raw legacy setting '" + entry.getKey() + "'");
            }
        }
        // Third check: the unmapped legacy keys must reload exactly as captured.
        if (!expectedLegacyUnmapped.equals(legacyUnmapped)) {
            throw new IllegalStateException(
                "Committed Shine domain configuration lost unmapped legacy properties");
        }
    }

    /**
     * A delete failure is attached to the migration failure instead of replacing it.
     */
    private void rollbackFailedMigrationCommit(Exception migrationFailure) {
        try {
            Files.deleteIfExists(indexPath);
            Files.deleteIfExists(ShineAtomicFiles.backupPath(indexPath));
        } catch (IOException rollbackFailure) {
            migrationFailure.addSuppressed(rollbackFailure);
        }
    }

    /**
     * Null values are skipped; every other value is deep-copied so later changes to the source
     * cannot alter the snapshot.
     */
    private static Map<String, JsonElement> deepCopyElements(Map<String, JsonElement> source) {
        Map<String, JsonElement> copy = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            if (entry.getValue() != null) {
                copy.put(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return copy;
    }

    private void prepareLegacyArchiveCopies() throws IOException {
        // The archive directory sits inside the effects directory and is created when needed.
        Path archiveDirectory = effectsDirectory.resolve("legacy");
        Files.createDirectories(archiveDirectory);
        archiveCopyIfPresent(legacyPath,
            archiveDirectory.resolve("shine_experimental-v3-migration.json"));
        archiveCopyIfPresent(ShineAtomicFiles.backupPath(legacyPath),
            archiveDirectory.resolve("shine_experimental-v3-migration.json.bak"));
    }

    /**
     * A failed delete is only logged and the migration still counts as committed. On the next
     * start the index takes precedence, and the leftover legacy file is read only if the domain
     * load fails.
     */
    private void removeLegacySourcesAfterArchive() {
        try {
            Files.deleteIfExists(legacyPath);
            Files.deleteIfExists(ShineAtomicFiles.backupPath(legacyPath));
        } catch (IOException exception) {
            BloomMod.LOGGER.warn(
                "Migrated Shine configuration was archived, but a redundant legacy source could not be removed.",
                exception);
        }
    }

    /**
     * Never overwrites an existing archive. If x.json exists the copy goes to x.json.2, and if
     * that exists too, to x.json.3, and so on.
     */
    private static void archiveCopyIfPresent(
        Path source,
        Path requestedTarget
    ) throws IOException {
        if (!Files.exists(source)) {
            return;
        }
        Path target = requestedTarget.toAbsolutePath().normalize();
        int suffix = 2;
        while (Files.exists(target)) {
            target = requestedTarget.resolveSibling(
                requestedTarget.getFileName() + "." + suffix++);
        }
        Path parent = target.getParent();
        if (parent == null) {
            throw new IOException("Legacy archive path has no parent: " + target);
        }
        // The temporary file sits in the target's directory so that the final move can be an
        // atomic rename within one directory.
        Path temporary = Files.createTempFile(parent, "." + target.getFileName() + "-", ".archive.tmp");
        try {
            Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
            // Forces the copy to storage before comparing, so the check covers what was flushed.
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            // mismatch returns -1 only when both files have identical bytes.
            if (Files.mismatch(source, temporary) != -1L) {
                throw new IOException("Legacy archive verification failed for " + source);
            }
            try {
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporary, target);
            }
            // Cleared after a successful move, so the finally block deletes the temporary file
            // only on failure.
            temporary = null;
        } finally {
            if (temporary != null) {
                Files.deleteIfExists(temporary);
            }
        }
    }

    /**
     * Reads the full text, encodes it as UTF-8 and checks the hash before parsing. The comparison
     * ignores case, and writeJsonIfChanged hashes the same UTF-8 bytes it writes.
     */
    private static JsonObject readHashedJson(Path path, String expectedHash) throws Exception {
        Path primary = path.toAbsolutePath().normalize();
        return ShineAtomicFiles.readUtf8WithBackup(primary, reader -> {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) >= 0) {
                text.append(buffer, 0, count);
            }
            byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
            String actualHash = sha256(bytes);
            if (!actualHash.equalsIgnoreCase(expectedHash)) {
                throw new IOException("Hash mismatch for " + primary);
            }
            JsonElement parsed = JsonParser.parseString(text.toString());
            if (!parsed.isJsonObject()) {
                throw new JsonParseException("Configuration document is not an object: " + primary);
            }
            return parsed.getAsJsonObject();
        });
    }

    private static JsonObject readJsonWithBackup(Path path) throws Exception {
        return ShineAtomicFiles.readUtf8WithBackup(path, ExperimentalConfigDomainStore::parseObject);
    }

    /**
     * Reads one file directly without any backup handling; loadDomains uses it on the backup index
     * itself.
     */
    private static JsonObject readPlainJson(Path path) throws Exception {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return parseObject(reader);
        }
    }

    /**
     * Any top-level value that is not an object, including JSON null, is rejected.
     */
    private static JsonObject parseObject(Reader reader) {
        JsonElement parsed = JsonParser.parseReader(reader);
        if (parsed == null || !parsed.isJsonObject()) {
            throw new JsonParseException("JSON document must be an object");
        }
        return parsed.getAsJsonObject();
    }

    private static void writeJson(Path path, JsonObject object) throws IOException {
        writeJsonIfChanged(path, object);
    }

    /**
     * Skips the write when the file already holds exactly these bytes. Otherwise it writes through
     * ShineAtomicFiles and reads the file back, throwing unless the stored bytes match exactly.
     */
    private static String writeJsonIfChanged(Path path, JsonObject object) throws IOException {
        String serialized = GSON.toJson(object);
        byte[] desiredBytes = serialized.getBytes(StandardCharsets.UTF_8);
        String desiredHash = sha256(desiredBytes);
        if (Files.isRegularFile(path) && Arrays.equals(desiredBytes, Files.readAllBytes(path))) {
            return desiredHash;
        }
        ShineAtomicFiles.writeUtf8(path, writer -> writer.write(serialized));
        byte[] persistedBytes = Files.readAllBytes(path);
        if (!Arrays.equals(desiredBytes, persistedBytes)) {
            throw new IOException(
                "Atomic configuration write did not persist the expected bytes: " + path);
        }
        return desiredHash;
    }

    /**
     * validateHeader accepts only schemaVersion 1, the same value written here.
     */
    private static JsonObject header(String schema) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", schema);
        root.addProperty("schemaVersion", 1);
        return root;
    }

    private static void validateHeader(JsonObject root, String expectedSchema, Path path) {
        String schema = requiredString(root, "schema", path);
        if (!expectedSchema.equals(schema)) {
            throw new JsonParseException("Unsupported schema in " + path + ": " + schema);
        }
        JsonElement version = root.get("schemaVersion");
        if (version == null || !version.isJsonPrimitive()
            || !version.getAsJsonPrimitive().isNumber() || version.getAsInt() != 1) {
            throw new JsonParseException("Unsupported schemaVersion in " + path);
        }
    }

    /**
     * A null root or a member that is not an object both raise the same parse error.
     */
    private static JsonObject requiredObject(JsonObject root, String key, Path path) {
        JsonElement value = root == null ? null : root.get(key);
        if (value == null || !value.isJsonObject()) {
            throw new JsonParseException("Missing object '" + key + "' in " + path);
        }
        return value.getAsJsonObject();
    }

    private static String requiredString(JsonObject root, String key, Path path) {
        JsonElement value = root == null ? null : root.get(key);
        if (value == null || !value.isJsonPrimitive()
            || !value.getAsJsonPrimitive().isString()) {
            throw new JsonParseException("Missing string '" + key + "' in " + path);
        }
        return value.getAsString();
    }

    /**
     * Collects the non-reserved members as deep copies; a null source yields an empty object.
     */
    private static JsonObject extras(JsonObject source, Set<String> reserved) {
        JsonObject extras = new JsonObject();
        if (source == null) {
            return extras;
        }
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            if (!reserved.contains(entry.getKey()) && entry.getValue() != null) {
                extras.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return extras;
    }

    /**
     * Never replaces members the target already has, so generated fields always take precedence
     * over retained extras.
     */
    private static void copyExtras(JsonObject extras, JsonObject target) {
        if (extras == null || target == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : extras.entrySet()) {
            if (!target.has(entry.getKey()) && entry.getValue() != null) {
                target.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
    }

    private static JsonObject objectOf(ExperimentalConfig config) {
        JsonElement element = GSON.toJsonTree(config);
        if (!element.isJsonObject()) {
            throw new IllegalStateException("ExperimentalConfig did not serialize as an object");
        }
        return element.getAsJsonObject();
    }

    /**
     * Gives 64 lowercase hex characters, two per digest byte, with the high nibble first.
     */
    private static String sha256(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder result = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                result.append(Character.forDigit((value >>> 4) & 0xF, 16));
                result.append(Character.forDigit(value & 0xF, 16));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * createdOrMigrated is true only when fresh files were written or a migration was committed;
     * domainStorageActive is the store's flag at the moment of return.
     */
    public record LoadResult(
        ExperimentalConfig config,
        boolean createdOrMigrated,
        boolean domainStorageActive
    ) {
    }
}

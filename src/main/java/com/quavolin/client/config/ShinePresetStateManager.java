/*
 * Keeps the persisted preset setup for the Shine configs and applies it. That setup is the ordered
 * list of chosen presets, the user's own changes stored as numbered edit layers, per-preset
 * feature exclusions, a snapshot taken before automatic resource-pack presets were applied, and a
 * single undo step. The static `state` object is loaded from and saved to a pretty-printed JSON
 * file in the Fabric config directory. Stacks are resolved and applied through ShinePresetLibrary,
 * and renderers are told afterwards. initAfterConfigLoad must run first: until it sets
 * `initialized`, resource reloads skip syncing and edit capture does nothing. Every public and
 * package-level entry point except readStateJsonWithBackup is synchronized on the class, and
 * `suppressLocalCapture` keeps applies from being recorded as edits.
 */
package com.quavolin.client.config;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.render.ExperimentalPostProcessor;
import com.quavolin.client.render.BloomEntityMaskTextures;
import com.quavolin.client.render.BloomMaskAtlas;
import com.quavolin.client.render.BloomPostProcessor;
import com.quavolin.client.rimlight.render.RimLightRenderer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Holds only static members and has a private constructor. The synchronized static methods lock
 * the class object, so UI calls and resource-reload calls never interleave their changes to
 * `state`.
 */
public final class ShinePresetStateManager {

    /**
     * Reserved id that is never stored as a preset id: sanitizeStackIds, stringList and stackIds
     * drop it, and canExcludeFeatures refuses it.
     */
    static final String LOCAL_OVERRIDES_ID = "local:overrides";

    /**
     * Only ids starting with this prefix are accepted as edit-layer ids by upsertSavedEditLayer,
     * deleteEditLayer, restoreActiveEditLayer and State.fromJson. The rest of the id is parsed as
     * an integer by editLayerNumber, so prefix plus "3" yields 3.
     */
    private static final String EDIT_LAYER_ID_PREFIX = "local:edits:";

    /**
     * Joined with a layer number to build display names: number 3 gives "Your Edits 3".
     */
    private static final String EDIT_LAYER_NAME_PREFIX = "Your Edits ";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The one in-memory state. load() replaces the whole object, so code must read it through this
     * field and not keep an older reference.
     */
    private static State state = new State();

    /**
     * Set only after load() in initAfterConfigLoad and never cleared.
     */
    private static boolean initialized;

    /**
     * True only while applyStack runs, and reset in a finally block. Capture calls made meanwhile
     * return without touching the edit layer, so config writes made during an apply are not
     * recorded as user edits.
     */
    private static boolean suppressLocalCapture;

    private ShinePresetStateManager() {
    }

    public static synchronized void initAfterConfigLoad() {
        // With no saved state yet, applying the (base-only) stack would reset the configs just
        // loaded, and the upgrade migration's writes with them; they are kept as the first edit
        // layer instead (an unchanged default setup yields none).
        Path statePath = configPaths().statePath;
        // Both the primary file and its backup count as saved state. A lost primary whose backup
        // survives still takes the normal apply path and does not create a new edit layer.
        boolean noSavedState = !Files.isRegularFile(statePath) && !Files.isRegularFile(ShineAtomicFiles.backupPath(statePath));
        load();
        // Must be set before the capture call just below, which returns early while `initialized`
        // is false.
        initialized = true;
        if (noSavedState) {
            // Diffs the configs just loaded against the stack resolved from the fresh state. Only
            // a non-empty difference creates edit layer 1 and saves.
            captureLocalOverridesAfterUserSave();
            return;
        }
        // Applies without notifying renderers.
        applyPersistedState();
    }

    /**
     * The library reload always happens. Automatic resource-pack presets are synced only after
     * initialization, so a reload that arrives before config loading neither snapshots nor applies
     * anything.
     */
    public static synchronized void reloadResourcePresets(ResourceManager manager) {
        ShinePresetLibrary.reloadResourcePresets(manager);
        if (initialized) {
            syncAutomaticResourcePackPresets();
        }
    }

    /**
     * Returns the library presets from the directory, then the edit layers: the active one first,
     * then the saved ones. Because edit layers come last, entriesById lets an edit layer overwrite
     * a library entry with the same id.
     */
    static synchronized List<ShinePresetLibrary.Entry> availableEntries(Path presetDir) {
        List<ShinePresetLibrary.Entry> entries = new ArrayList<>(ShinePresetLibrary.load(presetDir));
        entries.addAll(editLayerEntries());
        return List.copyOf(entries);
    }

    static synchronized boolean isEditLayer(ShinePresetLibrary.Entry entry) {
        return entry != null && entry.sourceKind() == ShinePresetLibrary.SourceKind.EDIT_LAYER;
    }

    /**
     * Only a valid, non-base library preset that is neither an edit layer nor the local-overrides
     * entry, and that has at least one present feature, may have features excluded.
     */
    static synchronized boolean canExcludeFeatures(ShinePresetLibrary.Entry entry) {
        return entry != null
                && entry.valid()
                && !isEditLayer(entry)
                && !ShinePresetLibrary.isBasePreset(entry)
                && !LOCAL_OVERRIDES_ID.equals(entry.id())
                && !ShinePresetFeatureCatalog.presentFeatures(entry).isEmpty();
    }

    /**
     * Stored ids are passed through ShinePresetFeatureCatalog.sanitizeExclusions for this entry on
     * every read. Entries that cannot exclude features report none, even if ids remain stored
     * under their id.
     */
    static synchronized Set<String> excludedFeatures(ShinePresetLibrary.Entry entry) {
        if (!canExcludeFeatures(entry)) {
            return Set.of();
        }
        List<String> stored = state.excludedFeatures.get(entry.id());
        if (stored == null || stored.isEmpty()) {
            return Set.of();
        }
        return ShinePresetFeatureCatalog.sanitizeExclusions(entry, new LinkedHashSet<>(stored));
    }

    static synchronized int excludedFeatureCount(ShinePresetLibrary.Entry entry) {
        return excludedFeatures(entry).size();
    }

    /**
     * Stores the exclusions in the order of presentFeatures, not in the caller's set order. With
     * features [a, b, c] and a request of {c, a}, [a, c] is stored. An empty result removes the
     * key so toJson leaves it out. The state is saved but nothing is re-applied.
     */
    static synchronized void setExcludedFeatures(ShinePresetLibrary.Entry entry, Set<String> excludedFeatureIds) {
        if (!canExcludeFeatures(entry)) {
            return;
        }
        Set<String> sanitized = ShinePresetFeatureCatalog.sanitizeExclusions(entry, excludedFeatureIds);
        if (sanitized.isEmpty()) {
            state.excludedFeatures.remove(entry.id());
        } else {
            List<String> ordered = new ArrayList<>();
            for (ShinePresetFeatureCatalog.Feature feature : ShinePresetFeatureCatalog.presentFeatures(entry)) {
                if (sanitized.contains(feature.id())) {
                    ordered.add(feature.id());
                }
            }
            state.excludedFeatures.put(entry.id(), ordered);
        }
        save();
    }

    /**
     * The id is trimmed, and the name has whitespace collapsed and is cut to 80 characters; a
     * blank result for either returns false. The active layer is matched only when
     * hasActiveEditLayer holds, so an id with empty overrides falls through to the saved-layer
     * search. The method returns false when no layer has the id.
     */
    static synchronized boolean renameEditLayer(String id, String requestedName) {
        String safeId = id == null ? "" : id.trim();
        String safeName = sanitizeEditLayerName(requestedName, "");
        if (safeId.isBlank() || safeName.isBlank()) {
            return false;
        }

        if (safeId.equals(state.activeEditLayerId) && hasActiveEditLayer()) {
            state.activeEditLayerName = safeName;
            state.upsertSavedEditLayer(state.activeEditLayerId, safeName, state.localOverrides);
            save();
            return true;
        }

        for (int i = 0; i < state.savedEditLayers.size(); i++) {
            EditLayer layer = state.savedEditLayers.get(i);
            if (safeId.equals(layer.id)) {
                // The record is immutable, so a new instance replaces it in the same list
                // position, keeping its sections as a deep copy.
                state.savedEditLayers.set(i, new EditLayer(layer.id, safeName, deepCopyObject(layer.sections)));
                save();
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only ids with the edit-layer prefix. The id is removed from the active slot, the
     * saved layers, both stack-id lists and the resource-pack base. The result is false only when
     * neither the active slot nor a saved layer held it.
     */
    static synchronized boolean deleteEditLayer(String id) {
        String safeId = id == null ? "" : id.trim();
        if (!safeId.startsWith(EDIT_LAYER_ID_PREFIX)) {
            return false;
        }

        boolean removed = false;
        if (safeId.equals(state.activeEditLayerId)) {
            clearActiveEditLayer();
            removed = true;
        }
        int savedLayerCount = state.savedEditLayers.size();
        state.savedEditLayers.removeIf(layer -> layer != null && safeId.equals(layer.id));
        // Compares list sizes to find out whether removeIf dropped a saved layer.
        removed |= state.savedEditLayers.size() != savedLayerCount;
        if (!removed) {
            return false;
        }

        state.stackIds.removeIf(safeId::equals);
        state.activeResourcePackStackIds.removeIf(safeId::equals);

        // Records whether the deletion touched the snapshot taken before automatic presets, since
        // the snapshot's resolved sections then need to be rebuilt.
        boolean resourcePackBaseChanged = state.resourcePackBaseStackIds.removeIf(safeId::equals);
        if (safeId.equals(state.resourcePackBaseActiveEditLayerId)) {
            state.resourcePackBaseActiveEditLayerId = "";
            state.resourcePackBaseActiveEditLayerName = "";
            state.resourcePackBaseLocalOverrides = new JsonObject();
            resourcePackBaseChanged = true;
        }

        // The rebuild happens only when a snapshot exists, so a cleared snapshot stays cleared.
        if (resourcePackBaseChanged && hasResourcePackBase()) {
            state.resourcePackBaseSections = resolveResourcePackBaseSections();
        }

        // Undo is dropped on every successful delete, so undoLastApply cannot bring the deleted
        // layer back through restoreActiveEditLayer.
        state.undo = null;
        save();
        return true;
    }

    /**
     * Builds the list in this order: the active edit layer, the automatic resource-pack entries
     * found in the given list, then the persisted stack ids looked up in that list. Ids that are
     * unknown or invalid, and the active layer's id, are skipped. The result is passed through
     * withBasePresetAtBottom.
     */
    public static synchronized List<ShinePresetLibrary.Entry> currentStack(List<ShinePresetLibrary.Entry> availableEntries) {
        List<ShinePresetLibrary.Entry> resolved = new ArrayList<>();
        ShinePresetLibrary.Entry activeEditLayer = activeEditLayerEntry();
        if (activeEditLayer != null) {
            resolved.add(activeEditLayer);
        }
        resolved.addAll(automaticResourcePackEntries(availableEntries));

        Map<String, ShinePresetLibrary.Entry> byId = entriesById(availableEntries);
        for (String id : state.stackIds) {
            if (id.equals(state.activeEditLayerId)) {
                continue;
            }
            ShinePresetLibrary.Entry entry = byId.get(id);
            if (entry != null && entry.valid()) {
                resolved.add(entry);
            }
        }
        return ShinePresetLibrary.withBasePresetAtBottom(resolved);
    }

    public static synchronized void saveAndApplyStack(List<ShinePresetLibrary.Entry> stack) {
        // Automatic and base entries are removed before anything is persisted. Automatic entries
        // are fetched again on every apply, and sanitizeStackIds drops the base id anyway.
        List<ShinePresetLibrary.Entry> manualStack = manualPresetStack(validStack(stack));

        // Captured before any state changes, so the snapshot holds the stack, edit layer and
        // config sections as they were before this apply.
        state.undo = UndoSnapshot.capture(state);
        archiveActiveEditLayerIfMissing(manualStack);
        // Must run before stackIds() below, because stackIds() skips whatever id is active at that
        // moment, and reconciling can make a layer from the new stack the active one.
        reconcileActiveEditLayer(manualStack);
        state.stackIds = stackIds(manualStack);
        save();
        applyCurrentEffectiveStack(true);
    }

    public static synchronized void persistStackWithoutApplying(List<ShinePresetLibrary.Entry> stack) {
        // Same steps as saveAndApplyStack but without an undo snapshot and without applying. The
        // live config is left as it is, and any earlier undo snapshot is kept.
        List<ShinePresetLibrary.Entry> manualStack = manualPresetStack(validStack(stack));
        archiveActiveEditLayerIfMissing(manualStack);
        reconcileActiveEditLayer(manualStack);
        state.stackIds = stackIds(manualStack);
        save();
    }

    public static synchronized boolean canUndoLastApply() {
        // An undo is possible only when a snapshot exists and its captured sections are not empty.
        return state.undo != null && state.undo.hasSections();
    }

    public static synchronized boolean undoLastApply() {
        if (!canUndoLastApply()) {
            return false;
        }

        UndoSnapshot undo = state.undo;
        // Copied so that the apply below cannot alter the snapshot's JSON; state.undo is cleared
        // afterwards anyway.
        JsonObject restoreSections = deepCopyObject(undo.sections);

        List<ShinePresetLibrary.Entry> previousEntries = new ArrayList<>();
        previousEntries.addAll(currentAutomaticResourcePackEntries());
        // Rebuilds the stack that was in force before the last apply: today's automatic entries
        // plus the snapshot's ids. loadPresetEntriesByIds skips the currently active layer id, not
        // the snapshot's.
        previousEntries.addAll(loadPresetEntriesByIds(undo.stackIds));
        JsonObject base = resolveStackWithExclusions(previousEntries);

        // The restored edit layer keeps only what differs from that rebuilt stack. If the snapshot
        // had x = 2 in a section where the old stack resolves x = 1, the layer gets x = 2; values
        // equal to the stack are left out.
        JsonObject restoredOverrides = diffObject(base, restoreSections);
        state.stackIds = sanitizeStackIds(undo.stackIds);
        restoreActiveEditLayer(undo.activeEditLayerId, undo.activeEditLayerName, restoredOverrides);
        state.undo = null;
        save();

        // Applies the snapshot's full sections as one overrides entry over the base, so the live
        // config matches the snapshot exactly instead of a fresh resolve of the stack.
        applyStack(List.of(ShinePresetLibrary.localOverrides(restoreSections)), true);
        return true;
    }

    /**
     * Does nothing before init or while a stack is being applied. When the config equals the
     * preset stack, the active layer is parked (its saved copy stays). With no active layer a new
     * numbered one is created. An unchanged diff skips saving, and otherwise the active layer's
     * sections are replaced. Failures are logged and not rethrown.
     */
    public static synchronized void captureLocalOverridesAfterUserSave() {
        if (!initialized || suppressLocalCapture) {
            return;
        }
        try {
            List<ShinePresetLibrary.Entry> baseStack = new ArrayList<>();
            baseStack.addAll(currentAutomaticResourcePackEntries());
            baseStack.addAll(loadPersistedPresetEntries());
            // The base is the automatic entries plus the persisted stack, without the active edit
            // layer, so the diff measures the user's changes on top of the presets.
            JsonObject base = resolveStackWithExclusions(baseStack);
            JsonObject current = ShinePresetLibrary.currentSections();
            JsonObject diff = diffObject(base, current);
            if (diff.entrySet().isEmpty()) {
                if (hasActiveEditLayer()) {
                    parkActiveEditLayer();
                    save();
                }
                return;
            }

            if (!hasActiveEditLayer()) {
                state.createActiveEditLayer(diff);
                save();
                return;
            }

            if (sameJsonObject(state.localOverrides, diff)) {
                return;
            }

            state.localOverrides = diff;
            state.upsertSavedEditLayer(state.activeEditLayerId, state.activeEditLayerName, diff);
            save();
        } catch (Exception exception) {
            BloomMod.LOGGER.warn("Failed to update Shine edit layer.", exception);
        }
    }

    /**
     * Uses the same diff as the edit capture, but changes no state. If resolving fails it returns
     * a copy of the stored overrides instead.
     */
    static synchronized JsonObject currentOverridesForExport() {
        try {
            List<ShinePresetLibrary.Entry> baseStack = new ArrayList<>();
            baseStack.addAll(currentAutomaticResourcePackEntries());
            baseStack.addAll(loadPersistedPresetEntries());
            JsonObject base = resolveStackWithExclusions(baseStack);
            return diffObject(base, ShinePresetLibrary.currentSections());
        } catch (Exception exception) {
            BloomMod.LOGGER.warn("Failed to calculate Shine preset export overrides.", exception);
            return deepCopyObject(state.localOverrides);
        }
    }

    private static void applyPersistedState() {
        applyCurrentEffectiveStack(false);
    }

    /**
     * Stack order is the active edit layer, then the automatic resource-pack entries, then the
     * persisted manual presets.
     */
    private static void applyCurrentEffectiveStack(boolean notifyRenderers) {
        List<ShinePresetLibrary.Entry> stack = new ArrayList<>();
        ShinePresetLibrary.Entry activeEditLayer = activeEditLayerEntry();
        if (activeEditLayer != null) {
            stack.add(activeEditLayer);
        }
        stack.addAll(currentAutomaticResourcePackEntries());
        stack.addAll(loadPersistedPresetEntries());
        applyStack(stack, notifyRenderers);
    }

    /**
     * With no automatic presets active, a stored snapshot is restored and then cleared; without a
     * snapshot the stack is re-applied only if there is a manual stack or an edit layer. With
     * automatic presets active, a snapshot is taken once, the active automatic ids are tracked,
     * and the combined stack is always applied.
     */
    private static void syncAutomaticResourcePackPresets() {
        List<ShinePresetLibrary.Entry> automaticEntries = currentAutomaticResourcePackEntries();
        if (automaticEntries.isEmpty()) {
            if (hasResourcePackBase()) {
                // Copied before clearResourcePackBase below replaces the snapshot fields.
                JsonObject restoreSections = deepCopyObject(state.resourcePackBaseSections);
                state.stackIds = sanitizeStackIds(state.resourcePackBaseStackIds);
                restoreActiveEditLayer(
                        state.resourcePackBaseActiveEditLayerId,
                        state.resourcePackBaseActiveEditLayerName,
                        state.resourcePackBaseLocalOverrides
                );
                clearResourcePackBase();
                save();
                // Saved before applying, so the state file already lacks the snapshot when the
                // config changes.
                applyStack(List.of(ShinePresetLibrary.localOverrides(restoreSections)), true);
                BloomMod.LOGGER.info("Restored Shine settings after disabling automatic resource-pack presets.");
            } else if (!state.stackIds.isEmpty() || hasActiveEditLayer()) {
                applyCurrentEffectiveStack(true);
            }
            return;
        }

        // Remember the settings from before any automatic preset was applied so they can be restored later.
        boolean changed = false;
        if (!hasResourcePackBase()) {
            // Read before the automatic entries are applied at the end of this method, so it holds
            // the config from before any automatic preset.
            state.resourcePackBaseSections = ShinePresetLibrary.currentSections();
            state.resourcePackBaseStackIds = sanitizeStackIds(state.stackIds);
            state.resourcePackBaseLocalOverrides = deepCopyObject(state.localOverrides);
            state.resourcePackBaseActiveEditLayerId = state.activeEditLayerId;
            state.resourcePackBaseActiveEditLayerName = state.activeEditLayerName;
            changed = true;
        }

        // The file is written only when the snapshot was just taken or the set of automatic ids
        // changed, not on every reload.
        List<String> activeIds = stackIds(automaticEntries);
        if (!state.activeResourcePackStackIds.equals(activeIds)) {
            state.activeResourcePackStackIds = activeIds;
            changed = true;
        }
        if (changed) {
            save();
        }
        applyCurrentEffectiveStack(true);
    }

    private static void applyStack(List<ShinePresetLibrary.Entry> stack, boolean notifyRenderers) {
        // Invalid entries are dropped after withBasePresetAtBottom, so whatever that call adds is
        // filtered too.
        List<ShinePresetLibrary.Entry> safeStack = validStack(ShinePresetLibrary.withBasePresetAtBottom(stack));
        suppressLocalCapture = true;
        try {
            ShinePresetLibrary.applyStack(stackWithExclusions(safeStack, true), notifyRenderers);
            if (notifyRenderers) {
                // The renderer hooks run only when asked, and only after
                // ShinePresetLibrary.applyStack has returned.
                BloomPostProcessor.onConfigSaved();
                BloomMaskAtlas.markDirty();
                BloomEntityMaskTextures.markDirty();
                RimLightRenderer.onConfigSaved();
                ExperimentalPostProcessor.onConfigSaved();
            }
        } finally {
            suppressLocalCapture = false;
        }
    }

    /**
     * Drops null and invalid entries and returns an immutable list; null input yields an empty
     * list.
     */
    private static List<ShinePresetLibrary.Entry> validStack(List<ShinePresetLibrary.Entry> stack) {
        List<ShinePresetLibrary.Entry> valid = new ArrayList<>();
        if (stack != null) {
            for (ShinePresetLibrary.Entry entry : stack) {
                if (entry != null && entry.valid()) {
                    valid.add(entry);
                }
            }
        }
        return List.copyOf(valid);
    }

    /**
     * Returns the resolved JSON sections and applies nothing. The same valid, base-at-bottom and
     * exclusion steps as applyStack run here, so diffs compare against what an apply would use.
     */
    private static JsonObject resolveStackWithExclusions(List<ShinePresetLibrary.Entry> stack) {
        List<ShinePresetLibrary.Entry> effective = ShinePresetLibrary.withBasePresetAtBottom(validStack(stack));
        return ShinePresetLibrary.resolveStack(stackWithExclusions(effective, true));
    }

    /**
     * Each entry that has exclusions is swapped for a ShinePresetLibrary.withExcludedFeatures
     * copy, and null entries are dropped. The current-sections entry is appended once, at the end,
     * and only when some entry had exclusions and the flag is true. Both callers here pass true.
     */
    private static List<ShinePresetLibrary.Entry> stackWithExclusions(
            List<ShinePresetLibrary.Entry> stack,
            boolean preserveCurrentForExcludedFeatures
    ) {
        List<ShinePresetLibrary.Entry> filtered = new ArrayList<>();
        boolean hasExclusions = false;
        if (stack != null) {
            for (ShinePresetLibrary.Entry entry : stack) {
                if (entry == null) {
                    continue;
                }
                Set<String> excluded = excludedFeatures(entry);
                hasExclusions |= !excluded.isEmpty();
                filtered.add(excluded.isEmpty() ? entry : ShinePresetLibrary.withExcludedFeatures(entry, excluded));
            }
        }
        // Excluded features keep their current values, supplied by an extra overrides entry.
        if (hasExclusions && preserveCurrentForExcludedFeatures) {
            filtered.add(ShinePresetLibrary.localOverrides(ShinePresetLibrary.currentSections()));
        }
        return List.copyOf(filtered);
    }

    /**
     * Keeps only entries the user placed, leaving out automatic resource-pack entries and the base
     * preset.
     */
    private static List<ShinePresetLibrary.Entry> manualPresetStack(List<ShinePresetLibrary.Entry> stack) {
        List<ShinePresetLibrary.Entry> manual = new ArrayList<>();
        if (stack != null) {
            for (ShinePresetLibrary.Entry entry : stack) {
                if (!isAutomaticResourcePackEntry(entry) && !ShinePresetLibrary.isBasePreset(entry)) {
                    manual.add(entry);
                }
            }
        }
        return List.copyOf(manual);
    }

    private static List<ShinePresetLibrary.Entry> currentAutomaticResourcePackEntries() {
        return ShinePresetLibrary.automaticResourcePackEntries();
    }

    private static List<ShinePresetLibrary.Entry> automaticResourcePackEntries(List<ShinePresetLibrary.Entry> entries) {
        List<ShinePresetLibrary.Entry> automaticEntries = new ArrayList<>();
        if (entries != null) {
            for (ShinePresetLibrary.Entry entry : entries) {
                if (isAutomaticResourcePackEntry(entry)) {
                    automaticEntries.add(entry);
                }
            }
        }
        return List.copyOf(automaticEntries);
    }

    /**
     * Automatic means valid, marked auto-apply, and from a resource preset or creator pack. An
     * auto-apply entry of any other source kind is treated as a manual preset.
     */
    private static boolean isAutomaticResourcePackEntry(ShinePresetLibrary.Entry entry) {
        return entry != null
                && entry.valid()
                && entry.autoApply()
                && (entry.sourceKind() == ShinePresetLibrary.SourceKind.RESOURCE_PRESET
                || entry.sourceKind() == ShinePresetLibrary.SourceKind.CREATOR_PACK);
    }

    /**
     * Only the captured sections decide whether a snapshot exists; the other snapshot fields are
     * not checked.
     */
    private static boolean hasResourcePackBase() {
        return state.resourcePackBaseSections != null && !state.resourcePackBaseSections.entrySet().isEmpty();
    }

    private static void clearResourcePackBase() {
        state.activeResourcePackStackIds = new ArrayList<>();
        state.resourcePackBaseStackIds = new ArrayList<>();
        state.resourcePackBaseLocalOverrides = new JsonObject();
        state.resourcePackBaseActiveEditLayerId = "";
        state.resourcePackBaseActiveEditLayerName = "";
        state.resourcePackBaseSections = new JsonObject();
    }

    /**
     * Rebuilds the snapshot's sections from its stored stack ids and edit layer. The layer is
     * included only when it has an id and non-empty overrides. No automatic entries are added,
     * since the snapshot predates them.
     */
    private static JsonObject resolveResourcePackBaseSections() {
        List<ShinePresetLibrary.Entry> stack = new ArrayList<>();
        if (!state.resourcePackBaseActiveEditLayerId.isBlank() && !state.resourcePackBaseLocalOverrides.entrySet().isEmpty()) {
            stack.add(ShinePresetLibrary.editLayer(
                    state.resourcePackBaseActiveEditLayerId,
                    state.resourcePackBaseActiveEditLayerName,
                    deepCopyObject(state.resourcePackBaseLocalOverrides)
            ));
        }
        Map<String, ShinePresetLibrary.Entry> byId = entriesById(availableEntries(configPaths().presetDir));
        for (String id : sanitizeStackIds(state.resourcePackBaseStackIds)) {
            if (id.equals(state.resourcePackBaseActiveEditLayerId)) {
                continue;
            }
            ShinePresetLibrary.Entry entry = byId.get(id);
            if (entry != null && entry.valid()) {
                stack.add(entry);
            }
        }
        return resolveStackWithExclusions(stack);
    }

    private static List<ShinePresetLibrary.Entry> loadPersistedPresetEntries() {
        return loadPresetEntriesByIds(state.stackIds);
    }

    /**
     * Ids are trimmed and de-duplicated first. Ids with no valid match are skipped here but stay
     * in the caller's list, so they resolve again if the preset reappears.
     */
    private static List<ShinePresetLibrary.Entry> loadPresetEntriesByIds(List<String> ids) {
        Map<String, ShinePresetLibrary.Entry> byId = entriesById(availableEntries(configPaths().presetDir));
        List<ShinePresetLibrary.Entry> entries = new ArrayList<>();
        for (String id : sanitizeStackIds(ids)) {
            if (id.equals(state.activeEditLayerId)) {
                continue;
            }
            ShinePresetLibrary.Entry entry = byId.get(id);
            if (entry != null && entry.valid()) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * A later entry with the same id replaces the earlier value but keeps the earlier key's
     * position. Invalid entries and those with blank ids are left out.
     */
    private static Map<String, ShinePresetLibrary.Entry> entriesById(List<ShinePresetLibrary.Entry> entries) {
        Map<String, ShinePresetLibrary.Entry> byId = new LinkedHashMap<>();
        if (entries != null) {
            for (ShinePresetLibrary.Entry entry : entries) {
                if (entry != null && entry.valid() && entry.id() != null && !entry.id().isBlank()) {
                    byId.put(entry.id(), entry);
                }
            }
        }
        return byId;
    }

    /**
     * Saved layers matching the active id are skipped so the active layer is listed only once,
     * built from the live overrides. Every entry gets a deep copy of its sections.
     */
    private static List<ShinePresetLibrary.Entry> editLayerEntries() {
        List<ShinePresetLibrary.Entry> entries = new ArrayList<>();
        ShinePresetLibrary.Entry active = activeEditLayerEntry();
        if (active != null) {
            entries.add(active);
        }
        for (EditLayer layer : state.savedEditLayers) {
            if (layer == null || layer.id.isBlank() || layer.id.equals(state.activeEditLayerId) || layer.sections.entrySet().isEmpty()) {
                continue;
            }
            entries.add(ShinePresetLibrary.editLayer(layer.id, layer.name, deepCopyObject(layer.sections)));
        }
        return List.copyOf(entries);
    }

    private static ShinePresetLibrary.Entry activeEditLayerEntry() {
        if (!hasActiveEditLayer()) {
            return null;
        }
        return ShinePresetLibrary.editLayer(
                state.activeEditLayerId,
                state.activeEditLayerName,
                deepCopyObject(state.localOverrides)
        );
    }

    /**
     * An id alone is not enough: empty overrides mean there is no active layer.
     */
    private static boolean hasActiveEditLayer() {
        return state.activeEditLayerId != null
                && !state.activeEditLayerId.isBlank()
                && state.localOverrides != null
                && !state.localOverrides.entrySet().isEmpty();
    }

    /**
     * The active layer is always written to the saved layers first. It stays active only when the
     * new manual stack contains its id; otherwise it is parked and remains selectable as a saved
     * layer.
     */
    private static void archiveActiveEditLayerIfMissing(List<ShinePresetLibrary.Entry> manualStack) {
        if (!hasActiveEditLayer()) {
            return;
        }
        persistActiveEditLayer();
        for (ShinePresetLibrary.Entry entry : manualStack) {
            if (entry != null && state.activeEditLayerId.equals(entry.id())) {
                return;
            }
        }
        parkActiveEditLayer();
    }

    /**
     * Only the first edit layer with non-empty sections in the stack is considered. If it is
     * already active it is just persisted; otherwise the old active layer is parked and this one
     * takes its place, raising the number counter. Other edit layers stay ordinary stack ids.
     */
    private static void reconcileActiveEditLayer(List<ShinePresetLibrary.Entry> manualStack) {
        if (manualStack == null) {
            return;
        }
        for (ShinePresetLibrary.Entry entry : manualStack) {
            if (!isEditLayer(entry) || entry.root() == null || entry.root().entrySet().isEmpty()) {
                continue;
            }
            if (hasActiveEditLayer() && state.activeEditLayerId.equals(entry.id())) {
                persistActiveEditLayer();
                return;
            }
            if (hasActiveEditLayer()) {
                parkActiveEditLayer();
            }
            state.activeEditLayerId = entry.id();
            state.activeEditLayerName = sanitizeEditLayerName(entry.name(), defaultEditLayerName(entry.id()));
            state.localOverrides = deepCopyObject(entry.root());
            state.upsertSavedEditLayer(state.activeEditLayerId, state.activeEditLayerName, state.localOverrides);
            state.updateNextEditLayerNumber(entry.id());
            return;
        }
    }

    /**
     * Runs during load when no layer is active. The first stack id, in stack order, that matches a
     * non-empty saved layer becomes active and leaves stackIds. It returns true so load rewrites
     * the file. It loops over copies because stackIds is modified inside the loop.
     */
    private static boolean promoteFirstPersistedEditLayer() {
        if (hasActiveEditLayer()) {
            return false;
        }
        for (String id : List.copyOf(state.stackIds)) {
            for (EditLayer layer : List.copyOf(state.savedEditLayers)) {
                if (!id.equals(layer.id) || layer.sections.entrySet().isEmpty()) {
                    continue;
                }
                state.activeEditLayerId = layer.id;
                state.activeEditLayerName = layer.name;
                state.localOverrides = deepCopyObject(layer.sections);
                state.upsertSavedEditLayer(state.activeEditLayerId, state.activeEditLayerName, state.localOverrides);
                state.stackIds.removeIf(layer.id::equals);
                state.updateNextEditLayerNumber(layer.id);
                return true;
            }
        }
        return false;
    }

    /**
     * Empty sections after normalizing park the current layer and stop. An id without the edit
     * prefix gets a newly allocated number and name, while a prefixed id raises the counter. A
     * different active layer is saved before being replaced.
     */
    private static void restoreActiveEditLayer(String id, String name, JsonObject sections) {
        JsonObject safeSections = ShinePresetLibrary.normalizeSections(sections);
        if (safeSections.entrySet().isEmpty()) {
            parkActiveEditLayer();
            return;
        }

        String safeId = id == null ? "" : id.trim();
        String safeName = sanitizeEditLayerName(name, "");
        if (!safeId.startsWith(EDIT_LAYER_ID_PREFIX)) {
            EditIdentity identity = state.allocateEditIdentity();
            safeId = identity.id;
            if (safeName.isBlank()) {
                safeName = identity.name;
            }
        } else {
            state.updateNextEditLayerNumber(safeId);
        }
        if (safeName.isBlank()) {
            safeName = defaultEditLayerName(safeId);
        }

        if (hasActiveEditLayer() && !safeId.equals(state.activeEditLayerId)) {
            persistActiveEditLayer();
        }
        state.activeEditLayerId = safeId;
        state.activeEditLayerName = safeName;
        state.localOverrides = safeSections;
        state.upsertSavedEditLayer(safeId, safeName, safeSections);
    }

    private static void clearActiveEditLayer() {
        state.activeEditLayerId = "";
        state.activeEditLayerName = "";
        state.localOverrides = new JsonObject();
    }

    /**
     * Copies the live overrides into savedEditLayers; does nothing without an active layer.
     */
    private static void persistActiveEditLayer() {
        if (hasActiveEditLayer()) {
            state.upsertSavedEditLayer(state.activeEditLayerId, state.activeEditLayerName, state.localOverrides);
        }
    }

    /**
     * Parking keeps the layer's saved copy and only empties the active slot.
     */
    private static void parkActiveEditLayer() {
        persistActiveEditLayer();
        clearActiveEditLayer();
    }

    /**
     * Keeps first-seen order, drops duplicates, and skips invalid entries, the base preset, the
     * local-overrides id and the currently active layer's id.
     */
    private static List<String> stackIds(List<ShinePresetLibrary.Entry> stack) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (ShinePresetLibrary.Entry entry : stack) {
            if (entry != null
                    && entry.valid()
                    && !ShinePresetLibrary.isBasePreset(entry)
                    && !LOCAL_OVERRIDES_ID.equals(entry.id())
                    && !entry.id().equals(state.activeEditLayerId)) {
                ids.add(entry.id());
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * Trims ids, keeps the first of any duplicates, and drops blanks, the local-overrides id and
     * the default built-in id. For example [" a", "a", "local:overrides", ""] becomes ["a"].
     */
    private static List<String> sanitizeStackIds(List<String> rawIds) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        if (rawIds != null) {
            for (String raw : rawIds) {
                String id = raw == null ? "" : raw.trim();
                if (!id.isBlank()
                        && !LOCAL_OVERRIDES_ID.equals(id)
                        && !"builtin:shine_default".equals(id)) {
                    ids.add(id);
                }
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * Nested objects present on both sides are diffed recursively, and only non-empty child diffs
     * are kept. Other values are deep-copied when they differ. For example, base {a:{x:1,y:2},
     * b:3} against current {a:{x:1,y:5}} gives {a:{y:5}, b:null}.
     */
    private static JsonObject diffObject(JsonObject base, JsonObject current) {
        JsonObject diff = new JsonObject();
        if (current == null) {
            return diff;
        }

        for (String key : current.keySet()) {
            JsonElement currentValue = current.get(key);
            JsonElement baseValue = base == null ? null : base.get(key);

            if (currentValue != null
                    && currentValue.isJsonObject()
                    && baseValue != null
                    && baseValue.isJsonObject()) {
                JsonObject child = diffObject(baseValue.getAsJsonObject(), currentValue.getAsJsonObject());
                if (!child.entrySet().isEmpty()) {
                    diff.add(key, child);
                }
                continue;
            }

            if (!sameJson(baseValue, currentValue)) {
                // A value that differs is copied so the diff shares no JSON nodes with the current
                // config.
                diff.add(key, currentValue == null ? null : currentValue.deepCopy());
            }
        }

        // Keys that exist only in the base are recorded as explicit nulls.
        if (base != null) {
            for (String key : base.keySet()) {
                if (!current.has(key)) {
                    diff.add(key, JsonNull.INSTANCE);
                }
            }
        }
        return diff;
    }

    /**
     * Null objects compare as empty objects, so null and {} are equal.
     */
    private static boolean sameJsonObject(JsonObject first, JsonObject second) {
        return sameJson(first == null ? new JsonObject() : first, second == null ? new JsonObject() : second);
    }

    /**
     * A missing value and JSON null compare as equal; any other pair uses Gson's structural
     * equals.
     */
    private static boolean sameJson(JsonElement first, JsonElement second) {
        if (first == null || first.isJsonNull()) {
            return second == null || second.isJsonNull();
        }
        return first.equals(second);
    }

    private static JsonObject deepCopyObject(JsonObject object) {
        return object == null ? new JsonObject() : object.deepCopy();
    }

    /**
     * Reads string items only, trimmed, and drops blanks and the local-overrides id. A missing or
     * non-array key gives an empty mutable list; duplicates are kept.
     */
    private static List<String> stringList(JsonObject root, String key) {
        List<String> values = new ArrayList<>();
        JsonElement element = root == null ? null : root.get(key);
        if (element == null || !element.isJsonArray()) {
            return values;
        }
        for (JsonElement item : element.getAsJsonArray()) {
            if (item != null && item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) {
                String value = item.getAsString().trim();
                if (!value.isBlank() && !LOCAL_OVERRIDES_ID.equals(value)) {
                    values.add(value);
                }
            }
        }
        return values;
    }

    /**
     * Written ids go through sanitizeStackIds, so saved arrays are de-duplicated and never contain
     * the reserved ids.
     */
    private static JsonArray stringArray(List<String> values) {
        JsonArray array = new JsonArray();
        for (String value : sanitizeStackIds(values)) {
            array.add(value);
        }
        return array;
    }

    /**
     * A missing, non-string or blank value returns the fallback; other values are returned
     * trimmed.
     */
    private static String stringValue(JsonObject root, String key, String fallback) {
        JsonElement element = root == null ? null : root.get(key);
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString().trim();
            return value.isBlank() ? fallback : value;
        }
        return fallback;
    }

    /**
     * A missing or non-numeric value, or one whose conversion to int throws, returns the fallback.
     */
    private static int intValue(JsonObject root, String key, int fallback) {
        JsonElement element = root == null ? null : root.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            return fallback;
        }
        try {
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * For each non-blank preset key with an array value, keeps the unique, trimmed, non-blank
     * string ids. Presets whose list ends up empty are left out.
     */
    private static Map<String, List<String>> featureExclusionMap(JsonObject root, String key) {
        Map<String, List<String>> exclusions = new LinkedHashMap<>();
        JsonElement element = root == null ? null : root.get(key);
        if (element == null || !element.isJsonObject()) {
            return exclusions;
        }
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            String presetId = entry.getKey() == null ? "" : entry.getKey().trim();
            if (presetId.isBlank() || entry.getValue() == null || !entry.getValue().isJsonArray()) {
                continue;
            }
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            for (JsonElement item : entry.getValue().getAsJsonArray()) {
                if (item == null || !item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
                    continue;
                }
                String id = item.getAsString().trim();
                if (!id.isBlank()) {
                    ids.add(id);
                }
            }
            if (!ids.isEmpty()) {
                exclusions.put(presetId, List.copyOf(ids));
            }
        }
        return exclusions;
    }

    /**
     * Builds the persisted form of the exclusion map, trimming and de-duplicating again so
     * hand-edited maps are written in clean form. Presets with no ids are omitted.
     */
    private static JsonObject featureExclusionJson(Map<String, List<String>> exclusions) {
        JsonObject root = new JsonObject();
        if (exclusions == null) {
            return root;
        }
        for (Map.Entry<String, List<String>> entry : exclusions.entrySet()) {
            String presetId = entry.getKey() == null ? "" : entry.getKey().trim();
            if (presetId.isBlank() || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            JsonArray array = new JsonArray();
            LinkedHashSet<String> unique = new LinkedHashSet<>();
            for (String rawId : entry.getValue()) {
                String id = rawId == null ? "" : rawId.trim();
                if (!id.isBlank() && unique.add(id)) {
                    array.add(id);
                }
            }
            if (!array.isEmpty()) {
                root.add(presetId, array);
            }
        }
        return root;
    }

    /**
     * No file gives a fresh state that is not saved. A read or parse failure also gives a fresh
     * state, with a warning. After a successful parse, a legacy migration or an edit-layer
     * promotion rewrites the file in the current schema.
     */
    private static void load() {
        Path statePath = configPaths().statePath;
        try {
            JsonObject root = readStateJsonWithBackup(statePath);
            if (root == null) {
                state = new State();
                return;
            }
            state = State.fromJson(root);
            boolean promotedAppliedEditLayer = promoteFirstPersistedEditLayer();
            if (state.migratedLegacyState || promotedAppliedEditLayer) {
                save();
                if (state.migratedLegacyState) {
                    BloomMod.LOGGER.info("Migrated Shine edit layers into durable preset storage.");
                }
            }
        } catch (Exception exception) {
            BloomMod.LOGGER.warn("Failed to read Shine preset state; starting with an empty preset stack.", exception);
            state = new State();
        }
    }

    /**
     * Returns null when neither the file nor its backup exists; reading itself is delegated to
     * ShineAtomicFiles.readUtf8WithBackup. A top-level value that is not an object makes
     * getAsJsonObject throw, and load() catches that.
     */
    static JsonObject readStateJsonWithBackup(Path statePath) throws Exception {
        if (statePath == null
                || (!Files.isRegularFile(statePath)
                    && !Files.isRegularFile(ShineAtomicFiles.backupPath(statePath)))) {
            return null;
        }
        return ShineAtomicFiles.readUtf8WithBackup(statePath, reader -> JsonParser.parseReader(reader).getAsJsonObject());
    }

    private static void save() {
        try {
            // Runs first so the saved-layers list written to the file always contains the active
            // layer's latest sections.
            persistActiveEditLayer();
            ShineAtomicFiles.writeUtf8(configPaths().statePath, writer -> GSON.toJson(state.toJson(), writer));
        } catch (IOException exception) {
            BloomMod.LOGGER.warn("Failed to save Shine preset state.", exception);
        }
    }

    /**
     * Collapses whitespace runs to single spaces, trims, uses the trimmed fallback when blank, and
     * cuts to 80 characters before trimming again. For example "  My   edits " becomes "My edits".
     */
    private static String sanitizeEditLayerName(String value, String fallback) {
        String name = value == null ? "" : value.trim().replaceAll("\\s+", " ");
        if (name.isBlank()) {
            name = fallback == null ? "" : fallback.trim();
        }
        if (name.length() > 80) {
            name = name.substring(0, 80).trim();
        }
        return name;
    }

    /**
     * Ids without a usable number (-1), and 0, fall back to 1: "local:edits:7" gives "Your Edits
     * 7", while "other" gives "Your Edits 1".
     */
    private static String defaultEditLayerName(String id) {
        int number = editLayerNumber(id);
        return EDIT_LAYER_NAME_PREFIX + Math.max(1, number);
    }

    /**
     * Returns -1 for null, for an id without the edit prefix, or for a suffix that is not an
     * integer. A negative suffix parses as is, and updateNextEditLayerNumber ignores it.
     */
    private static int editLayerNumber(String id) {
        if (id == null || !id.startsWith(EDIT_LAYER_ID_PREFIX)) {
            return -1;
        }
        try {
            return Integer.parseInt(id.substring(EDIT_LAYER_ID_PREFIX.length()));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static ConfigPaths configPaths() {
        return ConfigPaths.INSTANCE;
    }

    /**
     * Both paths are resolved once, from the Fabric config directory, when this nested record is
     * first initialized.
     */
    private record ConfigPaths(
            Path presetDir,
            Path statePath
    ) {
        private static final ConfigPaths INSTANCE = create();

        private static ConfigPaths create() {
            Path configDir = FabricLoader.getInstance().getConfigDir();
            return new ConfigPaths(configDir.resolve("shine_presets"), configDir.resolve("shine_preset_state.json"));
        }
    }

    private static final class State {
        /**
         * Ids of the presets the user chose, in stack order. The active edit layer's id, the base
         * id and the local-overrides id are kept out of it.
         */
        private List<String> stackIds = new ArrayList<>();
        /**
         * Excluded feature ids, keyed by preset id.
         */
        private Map<String, List<String>> excludedFeatures = new LinkedHashMap<>();
        /**
         * Sections of the active edit layer; when empty, no layer counts as active whatever the id
         * fields say.
         */
        private JsonObject localOverrides = new JsonObject();
        private String activeEditLayerId = "";
        private String activeEditLayerName = "";
        /**
         * Every non-empty edit layer by id, including a copy of the active one that save()
         * refreshes.
         */
        private List<EditLayer> savedEditLayers = new ArrayList<>();
        /**
         * Lower bound for the next allocated layer number. It only grows, through allocation and
         * updateNextEditLayerNumber.
         */
        private int nextEditLayerNumber = 1;
        /**
         * Ids of the automatic entries last synced, compared on each sync to decide whether to
         * save.
         */
        private List<String> activeResourcePackStackIds = new ArrayList<>();
        /**
         * This group is the snapshot from before automatic presets were applied; it counts as
         * present only while resourcePackBaseSections is non-empty.
         */
        private List<String> resourcePackBaseStackIds = new ArrayList<>();
        private JsonObject resourcePackBaseLocalOverrides = new JsonObject();
        private String resourcePackBaseActiveEditLayerId = "";
        private String resourcePackBaseActiveEditLayerName = "";
        private JsonObject resourcePackBaseSections = new JsonObject();
        /**
         * Single undo step, set by saveAndApplyStack and cleared by undo or delete.
         */
        private UndoSnapshot undo;
        /**
         * Set while parsing, and never written by toJson; it tells load() to rewrite the file.
         */
        private boolean migratedLegacyState;

        private static State fromJson(JsonObject root) {
            State state = new State();
            if (root == null) {
                return state;
            }
            // Any schema string other than the current one, including a missing one, marks the
            // state as migrated.
            state.migratedLegacyState = !"shine-preset-state-v3".equals(stringValue(root, "schema", ""));
            state.stackIds = sanitizeStackIds(stringList(root, "stack"));
            state.excludedFeatures = featureExclusionMap(root, "excludedFeatures");
            JsonElement layers = root.get("editLayers");
            if (layers != null && layers.isJsonArray()) {
                // Layers are keyed by id, so a later duplicate replaces an earlier one but keeps
                // its position. Layers lacking the prefix or with empty sections are dropped.
                LinkedHashMap<String, EditLayer> uniqueLayers = new LinkedHashMap<>();
                for (JsonElement element : layers.getAsJsonArray()) {
                    if (element == null || !element.isJsonObject()) {
                        continue;
                    }
                    EditLayer layer = EditLayer.fromJson(element.getAsJsonObject());
                    if (layer != null && layer.id.startsWith(EDIT_LAYER_ID_PREFIX) && !layer.sections.entrySet().isEmpty()) {
                        uniqueLayers.put(layer.id, layer);
                        state.updateNextEditLayerNumber(layer.id);
                    }
                }
                state.savedEditLayers = new ArrayList<>(uniqueLayers.values());
            }
            // The stored counter can only raise the number derived from the layer ids, never lower
            // it below that or below 1.
            state.nextEditLayerNumber = Math.max(state.nextEditLayerNumber, Math.max(1, intValue(root, "nextEditLayerNumber", 1)));

            JsonElement overrides = root.get("localOverrides");
            if (overrides != null && overrides.isJsonObject()) {
                state.localOverrides = ShinePresetLibrary.normalizeSections(overrides.getAsJsonObject());
            }

            JsonElement activeEditLayer = root.get("activeEditLayer");
            if (activeEditLayer != null && activeEditLayer.isJsonObject()) {
                JsonObject active = activeEditLayer.getAsJsonObject();
                state.activeEditLayerId = stringValue(active, "id", "");
                state.activeEditLayerName = stringValue(active, "name", "");
            }

            // Allocations from here on run after the saved layers and active id are filled in, so
            // hasEditLayerId steers new numbers past them. Each allocation advances the counter,
            // giving the active layer, the base snapshot and the undo snapshot distinct ids.
            if (!state.localOverrides.entrySet().isEmpty()) {
                if (!state.activeEditLayerId.startsWith(EDIT_LAYER_ID_PREFIX)) {
                    EditIdentity identity = state.allocateEditIdentity();
                    state.activeEditLayerId = identity.id;
                    state.activeEditLayerName = identity.name;
                    state.migratedLegacyState = true;
                } else {
                    state.updateNextEditLayerNumber(state.activeEditLayerId);
                    state.activeEditLayerName = sanitizeEditLayerName(
                            state.activeEditLayerName,
                            defaultEditLayerName(state.activeEditLayerId)
                    );
                }
                // The file is also flagged for rewrite when the active layer was missing from, or
                // different in, the saved layers.
                state.migratedLegacyState |= state.upsertSavedEditLayer(
                        state.activeEditLayerId,
                        state.activeEditLayerName,
                        state.localOverrides
                );
                // The active layer is applied from its own slot, so its id must not also sit in
                // the manual stack.
                state.stackIds.removeIf(state.activeEditLayerId::equals);
            } else {
                state.activeEditLayerId = "";
                state.activeEditLayerName = "";
            }

            state.activeResourcePackStackIds = sanitizeStackIds(stringList(root, "activeResourcePackStack"));

            JsonElement resourcePackBase = root.get("resourcePackBase");
            if (resourcePackBase != null && resourcePackBase.isJsonObject()) {
                JsonObject base = resourcePackBase.getAsJsonObject();
                state.resourcePackBaseStackIds = sanitizeStackIds(stringList(base, "stack"));

                JsonElement baseOverrides = base.get("localOverrides");
                if (baseOverrides != null && baseOverrides.isJsonObject()) {
                    state.resourcePackBaseLocalOverrides = ShinePresetLibrary.normalizeSections(baseOverrides.getAsJsonObject());
                }

                JsonElement baseActiveLayer = base.get("activeEditLayer");
                if (baseActiveLayer != null && baseActiveLayer.isJsonObject()) {
                    JsonObject active = baseActiveLayer.getAsJsonObject();
                    state.resourcePackBaseActiveEditLayerId = stringValue(active, "id", "");
                    state.resourcePackBaseActiveEditLayerName = stringValue(active, "name", "");
                }

                if (!state.resourcePackBaseLocalOverrides.entrySet().isEmpty()
                        && !state.resourcePackBaseActiveEditLayerId.startsWith(EDIT_LAYER_ID_PREFIX)) {
                    // Snapshot overrides identical to the current active layer reuse that layer's
                    // identity instead of creating a second numbered layer.
                    if (sameJsonObject(state.resourcePackBaseLocalOverrides, state.localOverrides)
                            && !state.activeEditLayerId.isBlank()) {
                        state.resourcePackBaseActiveEditLayerId = state.activeEditLayerId;
                        state.resourcePackBaseActiveEditLayerName = state.activeEditLayerName;
                    } else {
                        EditIdentity identity = state.allocateEditIdentity();
                        state.resourcePackBaseActiveEditLayerId = identity.id;
                        state.resourcePackBaseActiveEditLayerName = identity.name;
                    }
                    state.migratedLegacyState = true;
                }

                JsonElement baseSections = base.get("sections");
                if (baseSections != null && baseSections.isJsonObject()) {
                    state.resourcePackBaseSections = ShinePresetLibrary.normalizeSections(baseSections.getAsJsonObject());
                }
            }

            JsonElement undo = root.get("undoLastApply");
            if (undo != null && undo.isJsonObject()) {
                state.undo = UndoSnapshot.fromJson(undo.getAsJsonObject());
                if (state.undo != null && !state.undo.localOverrides.entrySet().isEmpty()
                        && !state.undo.activeEditLayerId.startsWith(EDIT_LAYER_ID_PREFIX)) {
                    if (sameJsonObject(state.undo.localOverrides, state.localOverrides) && !state.activeEditLayerId.isBlank()) {
                        state.undo.activeEditLayerId = state.activeEditLayerId;
                        state.undo.activeEditLayerName = state.activeEditLayerName;
                    } else {
                        EditIdentity identity = state.allocateEditIdentity();
                        state.undo.activeEditLayerId = identity.id;
                        state.undo.activeEditLayerName = identity.name;
                    }
                    state.migratedLegacyState = true;
                }
            }
            return state;
        }

        /**
         * Optional keys are written only when they have content: exclusions, the active layer,
         * automatic ids, the resource-pack snapshot and undo. Older or missing data therefore
         * reads back as empty defaults.
         */
        private JsonObject toJson() {
            JsonObject root = new JsonObject();
            root.addProperty("schema", "shine-preset-state-v3");
            root.add("stack", stringArray(stackIds));
            JsonObject exclusions = featureExclusionJson(excludedFeatures);
            if (!exclusions.entrySet().isEmpty()) {
                root.add("excludedFeatures", exclusions);
            }
            root.add("localOverrides", localOverrides == null ? new JsonObject() : localOverrides.deepCopy());
            if (!activeEditLayerId.isBlank() && localOverrides != null && !localOverrides.entrySet().isEmpty()) {
                JsonObject active = new JsonObject();
                active.addProperty("id", activeEditLayerId);
                active.addProperty("name", activeEditLayerName);
                root.add("activeEditLayer", active);
            }
            JsonArray editLayers = new JsonArray();
            for (EditLayer layer : savedEditLayers) {
                if (layer != null && !layer.sections.entrySet().isEmpty()) {
                    editLayers.add(layer.toJson());
                }
            }
            root.add("editLayers", editLayers);
            root.addProperty("nextEditLayerNumber", Math.max(1, nextEditLayerNumber));
            if (!activeResourcePackStackIds.isEmpty()) {
                root.add("activeResourcePackStack", stringArray(activeResourcePackStackIds));
            }
            if (resourcePackBaseSections != null && !resourcePackBaseSections.entrySet().isEmpty()) {
                JsonObject base = new JsonObject();
                base.add("stack", stringArray(resourcePackBaseStackIds));
                base.add("localOverrides", resourcePackBaseLocalOverrides == null
                        ? new JsonObject()
                        : resourcePackBaseLocalOverrides.deepCopy());
                if (!resourcePackBaseActiveEditLayerId.isBlank()
                        && resourcePackBaseLocalOverrides != null
                        && !resourcePackBaseLocalOverrides.entrySet().isEmpty()) {
                    JsonObject active = new JsonObject();
                    active.addProperty("id", resourcePackBaseActiveEditLayerId);
                    active.addProperty("name", resourcePackBaseActiveEditLayerName);
                    base.add("activeEditLayer", active);
                }
                base.add("sections", resourcePackBaseSections.deepCopy());
                root.add("resourcePackBase", base);
            }
            if (undo != null && undo.hasSections()) {
                root.add("undoLastApply", undo.toJson());
            }
            return root;
        }

        /**
         * Takes a new unused identity and also records the layer in savedEditLayers.
         */
        private void createActiveEditLayer(JsonObject sections) {
            EditIdentity identity = allocateEditIdentity();
            activeEditLayerId = identity.id;
            activeEditLayerName = identity.name;
            localOverrides = ShinePresetLibrary.normalizeSections(sections);
            upsertSavedEditLayer(activeEditLayerId, activeEditLayerName, localOverrides);
        }

        /**
         * Returns whether savedEditLayers changed. A prefixed id with non-empty normalized
         * sections replaces the layer with that id in place, or is appended. A structurally equal
         * record, compared through Gson JsonObject equality, leaves the list untouched.
         */
        private boolean upsertSavedEditLayer(String id, String name, JsonObject sections) {
            String safeId = id == null ? "" : id.trim();
            JsonObject safeSections = ShinePresetLibrary.normalizeSections(sections);
            if (!safeId.startsWith(EDIT_LAYER_ID_PREFIX) || safeSections.entrySet().isEmpty()) {
                return false;
            }
            EditLayer replacement = new EditLayer(
                    safeId,
                    sanitizeEditLayerName(name, defaultEditLayerName(safeId)),
                    safeSections
            );
            for (int i = 0; i < savedEditLayers.size(); i++) {
                EditLayer existing = savedEditLayers.get(i);
                if (existing == null || !safeId.equals(existing.id)) {
                    continue;
                }
                if (replacement.equals(existing)) {
                    return false;
                }
                savedEditLayers.set(i, replacement);
                return true;
            }
            savedEditLayers.add(replacement);
            return true;
        }

        /**
         * Starts at the counter, at least 1, and moves past any number already in use. With the
         * counter at 3 and layers 3 and 4 existing, the result is id 5, and the counter becomes 6.
         */
        private EditIdentity allocateEditIdentity() {
            int number = Math.max(1, nextEditLayerNumber);
            String id = EDIT_LAYER_ID_PREFIX + number;
            while (hasEditLayerId(id)) {
                number++;
                id = EDIT_LAYER_ID_PREFIX + number;
            }
            nextEditLayerNumber = number + 1;
            return new EditIdentity(id, EDIT_LAYER_NAME_PREFIX + number);
        }

        /**
         * Checks the active id, the snapshot's active id and the saved layers; undo snapshot ids
         * are not consulted.
         */
        private boolean hasEditLayerId(String id) {
            if (id == null || id.isBlank()) {
                return false;
            }
            if (id.equals(activeEditLayerId) || id.equals(resourcePackBaseActiveEditLayerId)) {
                return true;
            }
            for (EditLayer layer : savedEditLayers) {
                if (layer != null && id.equals(layer.id)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Only raises the counter: "local:edits:9" makes it at least 10, and ids that are not
         * numbered leave it alone.
         */
        private void updateNextEditLayerNumber(String id) {
            int number = editLayerNumber(id);
            if (number >= 0) {
                nextEditLayerNumber = Math.max(nextEditLayerNumber, number + 1);
            }
        }
    }

    /**
     * Everything needed to reverse one saveAndApplyStack: the manual stack ids, the edit-layer
     * identity and overrides, and the full config sections.
     */
    private static final class UndoSnapshot {
        private List<String> stackIds = new ArrayList<>();
        private JsonObject localOverrides = new JsonObject();
        private String activeEditLayerId = "";
        private String activeEditLayerName = "";
        private JsonObject sections = new JsonObject();

        private static UndoSnapshot capture(State state) {
            UndoSnapshot snapshot = new UndoSnapshot();
            snapshot.stackIds = sanitizeStackIds(state == null ? null : state.stackIds);
            snapshot.localOverrides = deepCopyObject(state == null ? null : state.localOverrides);
            snapshot.activeEditLayerId = state == null ? "" : state.activeEditLayerId;
            snapshot.activeEditLayerName = state == null ? "" : state.activeEditLayerName;
            // Read before the new stack is applied, so these are the values the user saw before
            // pressing apply.
            snapshot.sections = ShinePresetLibrary.currentSections();
            return snapshot;
        }

        private static UndoSnapshot fromJson(JsonObject root) {
            UndoSnapshot snapshot = new UndoSnapshot();
            if (root == null) {
                return snapshot;
            }
            snapshot.stackIds = sanitizeStackIds(stringList(root, "stack"));
            JsonElement overrides = root.get("localOverrides");
            if (overrides != null && overrides.isJsonObject()) {
                snapshot.localOverrides = ShinePresetLibrary.normalizeSections(overrides.getAsJsonObject());
            }
            JsonElement activeEditLayer = root.get("activeEditLayer");
            if (activeEditLayer != null && activeEditLayer.isJsonObject()) {
                JsonObject active = activeEditLayer.getAsJsonObject();
                snapshot.activeEditLayerId = stringValue(active, "id", "");
                snapshot.activeEditLayerName = stringValue(active, "name", "");
            }
            JsonElement sections = root.get("sections");
            if (sections != null && sections.isJsonObject()) {
                snapshot.sections = ShinePresetLibrary.normalizeSections(sections.getAsJsonObject());
            }
            return snapshot;
        }

        /**
         * A snapshot with empty sections is neither offered for undo nor written to the file.
         */
        private boolean hasSections() {
            return sections != null && !sections.entrySet().isEmpty();
        }

        private JsonObject toJson() {
            JsonObject root = new JsonObject();
            root.add("stack", stringArray(stackIds));
            root.add("localOverrides", localOverrides == null ? new JsonObject() : localOverrides.deepCopy());
            if (!activeEditLayerId.isBlank() && localOverrides != null && !localOverrides.entrySet().isEmpty()) {
                JsonObject active = new JsonObject();
                active.addProperty("id", activeEditLayerId);
                active.addProperty("name", activeEditLayerName);
                root.add("activeEditLayer", active);
            }
            root.add("sections", sections == null ? new JsonObject() : sections.deepCopy());
            return root;
        }
    }

    private record EditIdentity(String id, String name) {
    }

    private record EditLayer(
            String id,
            String name,
            JsonObject sections
    ) {
        /**
         * Every instance has a trimmed id, a sanitized name that defaults from the id's number,
         * and normalized sections. Records built with different raw input therefore compare equal
         * once cleaned.
         */
        private EditLayer {
            id = id == null ? "" : id.trim();
            name = sanitizeEditLayerName(name, defaultEditLayerName(id));
            sections = ShinePresetLibrary.normalizeSections(sections);
        }

        /**
         * Returns null for a blank id or for missing or non-object sections. State.fromJson
         * additionally requires the prefix and non-empty sections.
         */
        private static EditLayer fromJson(JsonObject root) {
            if (root == null) {
                return null;
            }
            String id = stringValue(root, "id", "");
            String name = stringValue(root, "name", defaultEditLayerName(id));
            JsonElement sections = root.get("sections");
            if (id.isBlank() || sections == null || !sections.isJsonObject()) {
                return null;
            }
            return new EditLayer(id, name, ShinePresetLibrary.normalizeSections(sections.getAsJsonObject()));
        }

        private JsonObject toJson() {
            JsonObject root = new JsonObject();
            root.addProperty("id", id);
            root.addProperty("name", name);
            root.add("sections", sections.deepCopy());
            return root;
        }
    }
}

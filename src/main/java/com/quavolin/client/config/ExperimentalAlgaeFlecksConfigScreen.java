/*
 * Edits the algae-fleck settings of an ExperimentalConfig in place, through a searchable biome
 * list on the left and a panel of toggles, sliders and action buttons on the right. The
 * constructor and init build allBiomes, applyFilter narrows it into filteredBiomes, and
 * selectedIndex, selectedBiomeId and listScroll are shared by rendering, clicking and scrolling.
 * Every edit writes straight into the editing config and is then followed by updateButtons and
 * applyPreview. The defaults config is only read here, and its values are copied across on reset.
 * Closing the screen sends one more preview and returns to the parent screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class ExperimentalAlgaeFlecksConfigScreen extends FixedScaleScreen {
    private static final int PANEL_MARGIN = 16;
    /**
     * Height of one list row; rendering and click hit-testing both use it, so they must agree.
     */
    private static final int ROW_HEIGHT = 18;
    /**
     * Vertical step between control rows: a 20-pixel widget plus 5 pixels of spacing.
     */
    private static final int ROW_GAP = 25;
    /**
     * Width of the scrollbar strip at the list's right edge; clicks inside it are not treated as
     * row selections.
     */
    private static final int SCROLLBAR_WIDTH = 8;

    private final Screen parent;
    /**
     * Mutated in place by every control; nothing here copies it, so the caller sees every edit.
     */
    private final ExperimentalConfig editing;
    /**
     * Only read in this class; values taken from it are copied into the editing config.
     */
    private final ExperimentalConfig defaults;
    /**
     * Global entry first, then every known biome id in sorted order; filteredBiomes is rebuilt
     * from it.
     */
    private final List<BiomeEntry> allBiomes = new ArrayList<>();
    private final List<BiomeEntry> filteredBiomes = new ArrayList<>();
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    private EditBox searchBox;
    private String searchText = "";
    private int listScroll;
    /**
     * Index into filteredBiomes, not allBiomes; -1 when the filter matches nothing.
     */
    private int selectedIndex;
    /**
     * Id of the selected biome, kept so a selection survives re-filtering; empty when the global
     * entry or nothing is selected.
     */
    private String selectedBiomeId = "";

    private Button enabledButton;
    private Button overrideButton;
    private Button biomeEnabledButton;
    private Button resetSelectedButton;

    /**
     * Cached by init because renderSelectedSummary draws relative to the right panel.
     */
    private int rightPanelX;
    private int rightPanelWidth;

    private ExperimentalAlgaeFlecksConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Algae Flecks"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
        // Preselects the player's current biome; applyFilter below finds it by this id.
        this.selectedBiomeId = resolveCurrentBiomeId(Minecraft.getInstance());
        rebuildBiomeEntries();
        applyFilter("");
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalAlgaeFlecksConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        // init can run more than once, so old widgets and their hover descriptions are dropped
        // first to avoid duplicates.
        clearWidgets();
        describedWidgets.clear();
        // Rebuilt here as well because the player's current biome may have changed since
        // construction.
        rebuildBiomeEntries();

        int listWidth = listWidth();
        rightPanelX = PANEL_MARGIN + listWidth + 18;
        // Worked example: width 960 gives listWidth 320, rightPanelX 16 + 320 + 18 = 354, and
        // rightPanelWidth max(280, 960 - 354 - 16) = 590.
        rightPanelWidth = Math.max(280, this.width - rightPanelX - PANEL_MARGIN);
        int y = 58;
        int top = 58;
        int controlWidth = rightPanelWidth;

        this.searchBox = addRenderableWidget(new EditBox(this.font, PANEL_MARGIN, y, listWidth, 20, Component.literal("Search biomes")));
        this.searchBox.setMaxLength(160);
        this.searchBox.setValue(this.searchText);
        this.searchBox.setResponder(value -> {
            // A null value is stored as an empty query.
            this.searchText = value == null ? "" : value;
            applyFilter(this.searchText);
        });

        this.enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.algaeFlecksEnabled = !editing.algaeFlecksEnabled;
            updateButtons();
            applyPreview();
        }).bounds(rightPanelX, top, controlWidth, 20).build(), "Global master switch for procedural client-only algae residue on water.");
        top += ROW_GAP;

        this.overrideButton = addDescribedWidget(Button.builder(Component.empty(), button -> toggleSelectedOverride())
                .bounds(rightPanelX, top, controlWidth, 20).build(), "Create or remove a per-biome algae override for the selected biome.");
        top += ROW_GAP;

        this.biomeEnabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            // Reads the effective profile, with the global fallback if there is no override;
            // setSelectedEnabled then creates an override if needed.
            setSelectedEnabled(!selectedProfileView().enabled);
            updateButtons();
            applyPreview();
        }).bounds(rightPanelX, top, controlWidth, 20).build(), "Enable or disable algae spawning in the selected biome. Swamps are ON by default.");
        top += ROW_GAP + 8;

        int columnGap = 8;
        // With a control width of 590 each column is (590 - 8) / 2 = 291 pixels wide.
        int halfWidth = (controlWidth - columnGap) / 2;
        int leftControl = rightPanelX;
        int rightControl = rightPanelX + halfWidth + columnGap;

        // All sliders read and write the global algae fields of the editing config, whichever
        // biome is selected.
        addSlider(leftControl, top, halfWidth, "Density", 0.0D, 20.0D, 0.05D,
                () -> editing.algaeFlecksDensity, value -> editing.algaeFlecksDensity = value, "%.2f",
                "How quickly water-surface algae patches fill in around the player.");
        // Count-valued fields are rounded on write and shown with "%d", which formatValue handles
        // separately.
        addSlider(rightControl, top, halfWidth, "Patch Cap", 0.0D, 128.0D, 1.0D,
                () -> editing.algaeFlecksPatchCap, value -> editing.algaeFlecksPatchCap = (int) Math.round(value), "%d",
                "Maximum active procedural algae patches.");
        top += ROW_GAP;

        addSlider(leftControl, top, halfWidth, "Spawn Range", 4.0D, 96.0D, 1.0D,
                () -> editing.algaeFlecksSpawnRange, value -> editing.algaeFlecksSpawnRange = value, "%.0f",
                "Horizontal radius around the player used to find water surfaces.");
        addSlider(rightControl, top, halfWidth, "Scan Attempts", 1.0D, 256.0D, 1.0D,
                () -> editing.algaeFlecksScanAttempts, value -> editing.algaeFlecksScanAttempts = (int) Math.round(value), "%d",
                "How many nearby water spots are checked per spawn attempt.");
        top += ROW_GAP;

        addSlider(leftControl, top, halfWidth, "Patch Size", 0.8D, 12.0D, 0.1D,
                () -> editing.algaeFlecksPatchSize, value -> editing.algaeFlecksPatchSize = value, "%.1f",
                "Average patch diameter before random stretching.");
        addSlider(rightControl, top, halfWidth, "Opacity", 0.0D, 1.0D, 0.01D,
                () -> editing.algaeFlecksOpacity, value -> editing.algaeFlecksOpacity = value, "%.2f",
                "Maximum opacity of dense algae film.");
        top += ROW_GAP;

        addSlider(leftControl, top, halfWidth, "Edge Softness", 0.04D, 0.8D, 0.01D,
                () -> editing.algaeFlecksEdgeSoftness, value -> editing.algaeFlecksEdgeSoftness = value, "%.2f",
                "How gradually patch edges fade into the water.");
        addSlider(rightControl, top, halfWidth, "Noise Scale", 0.15D, 4.0D, 0.05D,
                () -> editing.algaeFlecksNoiseScale, value -> editing.algaeFlecksNoiseScale = value, "%.2f",
                "Controls how broken-up and blobby each procedural patch is.");
        top += ROW_GAP;

        addSlider(leftControl, top, halfWidth, "Disturb Radius", 0.2D, 4.0D, 0.05D,
                () -> editing.algaeFlecksDisturbanceRadius, value -> editing.algaeFlecksDisturbanceRadius = value, "%.2f",
                "Radius around players, swimmers, mobs, and boats that cuts through algae.");
        addSlider(rightControl, top, halfWidth, "Disturb Power", 0.0D, 2.0D, 0.05D,
                () -> editing.algaeFlecksDisturbanceStrength, value -> editing.algaeFlecksDisturbanceStrength = value, "%.2f",
                "How strongly motion erases and pushes algae patches.");
        top += ROW_GAP;

        addSlider(leftControl, top, halfWidth, "Water Friction", 0.8D, 0.999D, 0.001D,
                () -> editing.algaeFlecksWaterFriction, value -> editing.algaeFlecksWaterFriction = value, "%.3f",
                "Damping for algae drift; higher values glide longer.");
        int buttonGap = 8;
        // Four buttons share the panel width with three gaps, so 590 pixels gives (590 - 24) / 4 =
        // 141 each.
        int buttonWidth = (rightPanelWidth - buttonGap * 3) / 4;
        int buttonY = this.height - 30;
        this.resetSelectedButton = addDescribedWidget(Button.builder(Component.literal("Reset Selected"), button -> resetSelected()).bounds(rightPanelX, buttonY, buttonWidth, 20).build(), "Reset the selected biome override, or reset global algae settings if Default / Global is selected.");
        addRenderableWidget(Button.builder(Component.literal("Copy To..."), button -> openBulkApply()).bounds(rightPanelX + buttonWidth + buttonGap, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose()).bounds(rightPanelX + (buttonWidth + buttonGap) * 2, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Reset All"), button -> resetAll()).bounds(rightPanelX + (buttonWidth + buttonGap) * 3, buttonY, buttonWidth, 20).build());

        // Re-filters with the kept search text so the rebuilt entries and the preselected biome
        // are reflected, then scrolls the selection into view.
        applyFilter(searchText);
        keepSelectedBiomeVisible();
        // Buttons are created with empty labels; this call fills in their text and active state.
        updateButtons();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        // The title and the hover description sit above the controls, which start at y 58.
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 18, 0xFFFFFFFF);
        // The description comes from whichever described widget is under the mouse; an empty
        // string means no text line is drawn.
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(this.font, trimToWidth(description, this.width - 40), this.width / 2, 32, 0xFFBDBDBD);
        }
        renderBiomeList(guiGraphics);
        renderSelectedSummary(guiGraphics);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        // Coordinates are converted through fixedMouseX/fixedMouseY before hit-testing, matching
        // the scroll handler.
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        // Only the primary button selects list rows; any other click, or a click outside the rows,
        // goes to the normal widget handling.
        if (event.button() == 0 && clickBiomeList(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fx = fixedMouseX(mouseX);
        double fy = fixedMouseY(mouseY);
        // The scroll area includes the scrollbar strip, unlike the click area.
        if (fx >= PANEL_MARGIN && fx <= PANEL_MARGIN + listWidth() && fy >= listTop() && fy <= listBottom()) {
            // Signum moves exactly one row per scroll event, whatever its magnitude; scrolling up
            // (positive) moves toward the top.
            listScroll = clampListScroll(listScroll - (int) Math.signum(verticalAmount));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        // Pushes a final preview of the edited config; no other write-back of the config happens
        // in this screen.
        ExperimentalConfigManager.preview(editing);
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void renderBiomeList(GuiGraphicsExtractor guiGraphics) {
        int x = PANEL_MARGIN;
        int width = listWidth();
        int top = listTop();
        int bottom = listBottom();
        int contentRight = x + width - SCROLLBAR_WIDTH - 2;
        guiGraphics.fill(x, top, x + width, bottom, 0x77000000);
        // Clamped every frame because filtering or rebuilding can shrink the list below the
        // current scroll offset.
        listScroll = clampListScroll(listScroll);
        int maxRows = visibleRows();
        // Only rows from listScroll up to one window's worth are drawn; with 30 matches, 22
        // visible rows and scroll 5, rows 5 to 26 are drawn.
        int end = Math.min(filteredBiomes.size(), listScroll + maxRows);
        // With no matches the loop below draws nothing, so this placeholder is all that appears in
        // the list.
        if (filteredBiomes.isEmpty()) {
            guiGraphics.text(this.font, "No matches", x + 6, top + 6, 0xFFAAAAAA);
        }
        for (int i = listScroll; i < end; i++) {
            BiomeEntry entry = filteredBiomes.get(i);
            int rowY = top + 4 + (i - listScroll) * ROW_HEIGHT;
            boolean selected = i == selectedIndex;
            if (selected) {
                guiGraphics.fill(x + 2, rowY - 1, contentRight, rowY + ROW_HEIGHT - 2, 0x88666666);
            }
            // A biome row is marked modified when the ShineDefaultComparison check reports that
            // its entry in the editing map differs for that id; the global row is never marked.
            boolean modified = !entry.global && ShineDefaultComparison.experimentalMapEntryDiffers("algaeFlecksBiomes", entry.id, editing.algaeFlecksBiomes);
            int color = entry.global ? 0xFFFFFFAA : modified ? 0xFFFFFFFF : 0xFFBDBDBD;
            String label = entry.global ? "Default / Global" : entry.id + (modified ? " *" : "");
            // The scissor clips long ids to the row area so text cannot spill into the scrollbar.
            guiGraphics.enableScissor(x + 4, rowY - 2, contentRight - 2, rowY + ROW_HEIGHT);
            guiGraphics.text(this.font, label, x + 6, rowY + 3, color);
            guiGraphics.disableScissor();
        }
        renderScrollbar(guiGraphics, x, top, bottom, width);
    }

    private void renderScrollbar(GuiGraphicsExtractor guiGraphics, int x, int top, int bottom, int width) {
        int scrollbarX = x + width - SCROLLBAR_WIDTH;
        guiGraphics.fill(scrollbarX, top, x + width, bottom, 0xCC000000);
        int rows = visibleRows();
        // maxScroll matches clampListScroll's upper bound, so the thumb sits at the bottom exactly
        // when the list is scrolled to its end.
        int maxScroll = Math.max(0, filteredBiomes.size() - rows);
        int trackHeight = Math.max(1, bottom - top - 4);
        // Thumb length is proportional to the visible share, with a 12-pixel minimum; for example
        // track 406, 22 rows and 26 entries give round(406 * 22 / 26) = 344.
        int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) rows / Math.max(rows, filteredBiomes.size()))));
        int travel = Math.max(0, trackHeight - thumbHeight);
        // Continuing that example, travel is 62, and listScroll 2 of maxScroll 4 puts the thumb at
        // top + 2 + 31.
        int thumbY = top + 2 + (maxScroll == 0 ? 0 : Math.round(travel * ((float) listScroll / (float) maxScroll)));
        guiGraphics.fill(scrollbarX + 1, thumbY, x + width - 1, thumbY + thumbHeight, 0xFFBBBBBB);
    }

    private void renderSelectedSummary(GuiGraphicsExtractor guiGraphics) {
        BiomeEntry selected = selectedBiome();
        if (selected == null) {
            return;
        }
        int x = rightPanelX;
        int y = 42;
        // Override status is read straight from the editing map; the global entry never has one.
        boolean hasOverride = !selected.global && editing.algaeFlecksBiomes != null && editing.algaeFlecksBiomes.containsKey(selected.id);
        String title = selected.global ? "Default / Global" : selected.id;
        guiGraphics.text(this.font, trimToWidth(title, rightPanelWidth), x, y, 0xFFFFFFFF);
        String state = selected.global
                ? "Global fallback: OFF"
                : hasOverride
                ? "Override: Yes"
                : "Override: No, inheriting global";
        guiGraphics.text(this.font, state, x, y + 12, selected.global || hasOverride ? 0xFFFFFFAA : 0xFFBDBDBD);
    }

    private boolean clickBiomeList(double mouseX, double mouseY) {
        int x = PANEL_MARGIN;
        int top = listTop();
        int right = x + listWidth() - SCROLLBAR_WIDTH;
        // The right edge stops before the scrollbar strip, so scrollbar clicks fall through to the
        // superclass.
        if (mouseX < x || mouseX > right || mouseY < top || mouseY > listBottom()) {
            return false;
        }
        // Rows begin 4 pixels below the list top; mouseY 130 with top 86 gives (130 - 86 - 4) / 18
        // = 2. Integer division truncates toward zero, so clicks in the top padding also land on
        // row 0.
        int row = ((int) mouseY - top - 4) / ROW_HEIGHT;
        if (row < 0 || row >= visibleRows()) {
            return false;
        }
        int index = listScroll + row;
        // Guards against clicks on empty rows below the last match when the list is shorter than
        // the window.
        if (index < 0 || index >= filteredBiomes.size()) {
            return false;
        }
        selectedIndex = index;
        BiomeEntry selected = filteredBiomes.get(index);
        // The selection is remembered by id so later re-filtering can find it again.
        selectedBiomeId = selected.global ? "" : selected.id;
        updateButtons();
        return true;
    }

    private void rebuildBiomeEntries() {
        // A LinkedHashSet merges the built-in list, both configs' map keys and the current biome
        // without duplicates before sorting.
        Set<String> ids = new LinkedHashSet<>();
        for (String id : VANILLA_BIOME_IDS) {
            ids.add(id);
        }
        if (defaults.algaeFlecksBiomes != null) {
            ids.addAll(defaults.algaeFlecksBiomes.keySet());
        }
        if (editing.algaeFlecksBiomes != null) {
            ids.addAll(editing.algaeFlecksBiomes.keySet());
        }
        String currentBiome = resolveCurrentBiomeId(Minecraft.getInstance());
        if (!currentBiome.isBlank()) {
            ids.add(currentBiome);
        }

        allBiomes.clear();
        // The global entry is always added first with an empty id, ahead of the sorted biome ids.
        allBiomes.add(new BiomeEntry("", true));
        List<String> sorted = new ArrayList<>(ids);
        sorted.sort(Comparator.naturalOrder());
        for (String id : sorted) {
            // Blank ids are skipped, so the empty current biome never becomes a row.
            if (id == null || id.isBlank()) {
                continue;
            }
            allBiomes.add(new BiomeEntry(id, false));
        }
    }

    private void applyFilter(String rawQuery) {
        // Matching is a case-insensitive substring test on the trimmed query; an empty query keeps
        // every entry.
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        String previous = selectedBiomeId;
        filteredBiomes.clear();
        for (BiomeEntry entry : allBiomes) {
            // The global row matches against "default global", so typing "global" keeps it
            // visible.
            String label = entry.global ? "default global" : entry.id.toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !label.contains(query)) {
                continue;
            }
            filteredBiomes.add(entry);
        }
        // Defaults to the first match, then moves to the previously selected id if it survived the
        // filter. Example: with swamp selected, the query "river" leaves only river, so river
        // becomes selected and selectedBiomeId changes to it.
        selectedIndex = filteredBiomes.isEmpty() ? -1 : 0;
        if (!previous.isEmpty()) {
            for (int i = 0; i < filteredBiomes.size(); i++) {
                BiomeEntry entry = filteredBiomes.get(i);
                if (!entry.global && previous.equals(entry.id)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        BiomeEntry selected = selectedBiome();
        // The remembered id is resynced to whatever ended up selected, so a filter that drops the
        // old selection also forgets it.
        selectedBiomeId = selected == null || selected.global ? "" : selected.id;
        listScroll = clampListScroll(listScroll);
        // The constructor reaches this before init creates the buttons, which is why updateButtons
        // checks each button for null.
        updateButtons();
    }

    private void keepSelectedBiomeVisible() {
        if (selectedIndex < 0) {
            return;
        }
        int maxRows = visibleRows();
        // Scrolls the smallest distance needed; selectedIndex 30 with scroll 0 and 22 visible rows
        // gives scroll 30 - 22 + 1 = 9.
        if (selectedIndex < listScroll) {
            listScroll = selectedIndex;
        } else if (selectedIndex >= listScroll + maxRows) {
            listScroll = selectedIndex - maxRows + 1;
        }
        listScroll = clampListScroll(listScroll);
    }

    private void updateButtons() {
        BiomeEntry selected = selectedBiome();
        boolean global = selected == null || selected.global;
        boolean hasOverride = !global && editing.algaeFlecksBiomes != null && editing.algaeFlecksBiomes.containsKey(selected.id);
        // When there is no override this is the fallback profile, so the biome button shows the
        // inherited enabled state.
        ExperimentalConfig.LilyPadLitterBiomeProfile profile = selectedProfileView();
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal((editing.algaeFlecksEnabled ? "Algae Master: ON" : "Algae Master: OFF")));
        }
        if (overrideButton != null) {
            // The override and biome toggles apply only to a real biome, so both are disabled for
            // the global entry or when nothing is selected.
            overrideButton.active = !global;
            overrideButton.setMessage(Component.literal(global ? "Global Fallback: OFF" : hasOverride ? "Biome Override: ON" : "Biome Override: OFF"));
        }
        if (biomeEnabledButton != null) {
            biomeEnabledButton.active = !global;
            biomeEnabledButton.setMessage(Component.literal(profile.enabled ? "Selected Biome: ON" : "Selected Biome: OFF"));
        }
        if (resetSelectedButton != null) {
            // Reset is offered for the global entry, for any biome with an override, and for a
            // biome whose default profile is enabled.
            resetSelectedButton.active = global || hasOverride || defaultProfileFor(selected).enabled;
        }
    }

    private void toggleSelectedOverride() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global) {
            return;
        }
        if (editing.algaeFlecksBiomes == null) {
            // The map is created on first use because the config may hold null here.
            editing.algaeFlecksBiomes = new LinkedHashMap<>();
        }
        if (editing.algaeFlecksBiomes.containsKey(selected.id)) {
            editing.algaeFlecksBiomes.remove(selected.id);
        } else {
            // The new override starts from the editing config's fallback profile.
            editing.algaeFlecksBiomes.put(selected.id, editing.defaultAlgaeFlecksProfile());
        }
        updateButtons();
        applyPreview();
    }

    private void resetSelected() {
        BiomeEntry selected = selectedBiome();
        if (selected == null) {
            return;
        }
        if (selected.global) {
            // Resetting the global entry copies only the global scalar fields; biome overrides are
            // left as they are.
            copyGlobalAlgae(defaults, editing);
        } else {
            if (editing.algaeFlecksBiomes == null) {
                editing.algaeFlecksBiomes = new LinkedHashMap<>();
            }
            ExperimentalConfig.LilyPadLitterBiomeProfile defaultProfile = defaults.algaeFlecksBiomes == null ? null : defaults.algaeFlecksBiomes.get(selected.id);
            // Biomes with a default profile get a copy of it. Otherwise the override is dropped,
            // so the biome inherits global again.
            if (defaultProfile != null) {
                editing.algaeFlecksBiomes.put(selected.id, defaultProfile.copy());
            } else {
                editing.algaeFlecksBiomes.remove(selected.id);
            }
        }
        // The id list is rebuilt and re-filtered because removing an override can change which ids
        // exist.
        rebuildBiomeEntries();
        applyFilter(searchText);
        updateButtons();
        applyPreview();
    }

    private void resetAll() {
        copyGlobalAlgae(defaults, editing);
        // The map is replaced outright, so overrides missing from the defaults disappear and the
        // rest are copied from the defaults.
        editing.algaeFlecksBiomes = new LinkedHashMap<>();
        if (defaults.algaeFlecksBiomes != null) {
            for (Map.Entry<String, ExperimentalConfig.LilyPadLitterBiomeProfile> entry : defaults.algaeFlecksBiomes.entrySet()) {
                // Null keys or profiles in the defaults are skipped rather than copied.
                if (entry.getKey() != null && entry.getValue() != null) {
                    // Each profile is copied so later edits here never write into the defaults'
                    // objects.
                    editing.algaeFlecksBiomes.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
        rebuildBiomeEntries();
        applyFilter(searchText);
        updateButtons();
        applyPreview();
    }

    private void openBulkApply() {
        // The source is copied when the bulk screen opens, so later changes to the selected biome
        // do not change what gets applied.
        ExperimentalConfig.LilyPadLitterBiomeProfile source = selectedProfileView().copy();
        Minecraft.getInstance().gui.setScreen(ExperimentalBiomeBulkApplyScreen.create(
                this,
                Component.literal("Copy Algae To Biomes"),
                selectedBiomeLabel(),
                bulkBiomeIds(),
                selectedIds -> {
                    if (editing.algaeFlecksBiomes == null) {
                        editing.algaeFlecksBiomes = new LinkedHashMap<>();
                    }
                    for (String id : selectedIds) {
                        // Each target biome gets its own copy, so the overrides do not share one
                        // mutable profile.
                        editing.algaeFlecksBiomes.put(id, source.copy());
                    }
                    rebuildBiomeEntries();
                    applyFilter(searchText);
                    // Unlike the resets, this callback also scrolls the selection back into view
                    // after the rebuild.
                    keepSelectedBiomeVisible();
                    updateButtons();
                    applyPreview();
                }
        ));
    }

    /**
     * Offers every biome row, with the global entry left out, as a copy target.
     */
    private List<String> bulkBiomeIds() {
        List<String> ids = new ArrayList<>();
        for (BiomeEntry entry : allBiomes) {
            if (!entry.global && entry.id != null && !entry.id.isBlank()) {
                ids.add(entry.id);
            }
        }
        return ids;
    }

    private String selectedBiomeLabel() {
        BiomeEntry selected = selectedBiome();
        return selected == null || selected.global ? "Default / Global" : selected.id;
    }

    /**
     * Read-only view: returns the biome's override if present and otherwise the editing config's
     * fallback; it never adds to the map.
     */
    private ExperimentalConfig.LilyPadLitterBiomeProfile selectedProfileView() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global || editing.algaeFlecksBiomes == null) {
            return editing.defaultAlgaeFlecksProfile();
        }
        ExperimentalConfig.LilyPadLitterBiomeProfile override = editing.algaeFlecksBiomes.get(selected.id);
        return override == null ? editing.defaultAlgaeFlecksProfile() : override;
    }

    private ExperimentalConfig.LilyPadLitterBiomeProfile ensureSelectedProfile() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global) {
            return null;
        }
        if (editing.algaeFlecksBiomes == null) {
            editing.algaeFlecksBiomes = new LinkedHashMap<>();
        }
        // computeIfAbsent creates the override on first edit, so toggling a biome without one
        // turns it into an override.
        return editing.algaeFlecksBiomes.computeIfAbsent(selected.id, ignored -> editing.defaultAlgaeFlecksProfile());
    }

    private void setSelectedEnabled(boolean value) {
        BiomeEntry selected = selectedBiome();
        // This guard makes sure ensureSelectedProfile cannot return null below.
        if (selected == null || selected.global) {
            return;
        }
        ensureSelectedProfile().enabled = value;
    }

    private ExperimentalConfig.LilyPadLitterBiomeProfile defaultProfileFor(BiomeEntry selected) {
        // Gives the default-side profile for a row; a stored default is copied so the caller
        // cannot change the defaults through it.
        if (selected == null || selected.global || defaults.algaeFlecksBiomes == null) {
            return defaults.defaultAlgaeFlecksProfile();
        }
        ExperimentalConfig.LilyPadLitterBiomeProfile profile = defaults.algaeFlecksBiomes.get(selected.id);
        return profile == null ? defaults.defaultAlgaeFlecksProfile() : profile.copy();
    }

    private void addSlider(int x, int y, int width, String label, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter, setter, value -> formatValue(format, value)), description);
    }

    private static String formatValue(String format, double value) {
        // String.format rejects a double for "%d", so integer-valued sliders are rounded and boxed
        // as an int first; 37.6 shows as 38.
        if ("%d".equals(format)) {
            return String.format(Locale.ROOT, "%d", (int) Math.round(value));
        }
        return String.format(Locale.ROOT, format, value);
    }

    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    private BiomeEntry selectedBiome() {
        if (selectedIndex < 0 || selectedIndex >= filteredBiomes.size()) {
            return null;
        }
        return filteredBiomes.get(selectedIndex);
    }

    private int listWidth() {
        // A third of the screen width, held between 240 and 390 pixels.
        return Math.min(390, Math.max(240, this.width / 3));
    }

    private int listTop() {
        return 86;
    }

    private int listBottom() {
        // Kept at least one row below the top (86 + 18 + 4 = 108) so tiny windows still show a
        // row; height 540 gives 496.
        return Math.max(listTop() + ROW_HEIGHT + 4, this.height - 44);
    }

    private int visibleRows() {
        // Continuing that example, (496 - 86 - 6) / 18 = 22 rows; at least one row is always
        // reported.
        return Math.max(1, (listBottom() - listTop() - 6) / ROW_HEIGHT);
    }

    private int clampListScroll(int scroll) {
        // Limits scroll to 0 through size minus visible rows; 5 matches in a 22-row window always
        // clamp to 0.
        return Math.max(0, Math.min(scroll, Math.max(0, filteredBiomes.size() - visibleRows())));
    }

    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        // Registration order is also hover lookup order, so the first registered widget wins when
        // two overlap.
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget();
            // Bounds are half-open, so the pixel just past a widget's right or bottom edge is
            // outside it.
            if (!widget.visible || mouseX < widget.getX() || mouseX >= widget.getX() + widget.getWidth()
                    || mouseY < widget.getY() || mouseY >= widget.getY() + widget.getHeight()) {
                continue;
            }
            return described.description();
        }
        return "";
    }

    private String trimToWidth(String text, int maxWidth) {
        if (this.font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        // The ellipsis width is reserved first, then characters are removed from the end until the
        // rest fits; a very narrow limit can leave only "...".
        int limit = Math.max(0, maxWidth - this.font.width(ellipsis));
        String trimmed = text;
        while (!trimmed.isEmpty() && this.font.width(trimmed) > limit) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + ellipsis;
    }

    private static String resolveCurrentBiomeId(Minecraft minecraft) {
        // Returns an empty id when there is no world or player, for example when the screen is
        // opened without a loaded world.
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            return "";
        }
        BlockPos pos = minecraft.player.blockPosition();
        return minecraft.level.getBiome(pos)
                .unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("");
    }

    private static void copyGlobalAlgae(ExperimentalConfig from, ExperimentalConfig to) {
        // Copies the twelve global algae fields one by one; the per-biome map is not touched.
        to.algaeFlecksEnabled = from.algaeFlecksEnabled;
        to.algaeFlecksDensity = from.algaeFlecksDensity;
        to.algaeFlecksPatchCap = from.algaeFlecksPatchCap;
        to.algaeFlecksSpawnRange = from.algaeFlecksSpawnRange;
        to.algaeFlecksScanAttempts = from.algaeFlecksScanAttempts;
        to.algaeFlecksPatchSize = from.algaeFlecksPatchSize;
        to.algaeFlecksOpacity = from.algaeFlecksOpacity;
        to.algaeFlecksEdgeSoftness = from.algaeFlecksEdgeSoftness;
        to.algaeFlecksNoiseScale = from.algaeFlecksNoiseScale;
        to.algaeFlecksDisturbanceRadius = from.algaeFlecksDisturbanceRadius;
        to.algaeFlecksDisturbanceStrength = from.algaeFlecksDisturbanceStrength;
        to.algaeFlecksWaterFriction = from.algaeFlecksWaterFriction;
    }

    /**
     * An inner class so that applyValue can refresh the outer screen's buttons and preview; the
     * base slider's value is the 0 to 1 fraction of min..max, and max must be greater than min.
     */
    private final class LabeledSlider extends AbstractSliderButton {
        private final Component label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final DoubleFunction<String> formatter;

        private LabeledSlider(int x, int y, int width, Component label, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, DoubleFunction<String> formatter) {
            super(x, y, width, 20, Component.empty(), 0.0D);
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            // The initial position comes from the config rather than the 0.0 passed to the
            // superclass.
            syncFromValue();
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Resyncing on each render picks up changes made elsewhere, such as a reset, without
            // rebuilding the widget.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            // Out-of-range stored values are clamped before conversion, so the knob stays on the
            // track.
            double current = clamp(getter.getAsDouble());
            this.value = (current - min) / (max - min);
            updateMessage();
        }

        private double clamp(double value) {
            return Math.max(min, Math.min(max, value));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // Adds one whole step as a fraction of the range; for Patch Cap that is 1 / 128.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            double resolved = min + value * (max - min);
            // Snaps to the nearest step; for Density a fraction of 0.4137 gives 8.274, which
            // rounds to 165 steps, or 8.25.
            resolved = Math.round(resolved / step) * step;
            setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            double resolved = min + value * (max - min);
            resolved = Math.round(resolved / step) * step;
            // The same snapping as the label, clamped again because rounding can land just past
            // max.
            setter.accept(clamp(resolved));
            updateButtons();
            applyPreview();
        }
    }

    /**
     * The global row is the single entry with global set and an empty id.
     */
    private record BiomeEntry(String id, boolean global) {}

    private record DescribedWidget(AbstractWidget widget, String description) {}

    /**
     * Built-in ids so common biomes appear in the list even with no overrides configured.
     */
    private static final String[] VANILLA_BIOME_IDS = {
            "minecraft:plains",
            "minecraft:sunflower_plains",
            "minecraft:forest",
            "minecraft:flower_forest",
            "minecraft:birch_forest",
            "minecraft:old_growth_birch_forest",
            "minecraft:dark_forest",
            "minecraft:taiga",
            "minecraft:snowy_taiga",
            "minecraft:old_growth_pine_taiga",
            "minecraft:old_growth_spruce_taiga",
            "minecraft:jungle",
            "minecraft:bamboo_jungle",
            "minecraft:sparse_jungle",
            "minecraft:cherry_grove",
            "minecraft:meadow",
            "minecraft:grove",
            "minecraft:savanna",
            "minecraft:savanna_plateau",
            "minecraft:windswept_savanna",
            "minecraft:swamp",
            "minecraft:mangrove_swamp",
            "minecraft:river",
            "minecraft:beach"
    };
}

/*
 * Edits the lily pad settings of an ExperimentalConfig in place: a set of global values plus an
 * optional map of per-biome override profiles. The left side is a searchable, scrollable biome
 * list built from a fixed vanilla id list, the keys of both the defaults and editing maps, and the
 * biome the player stands in, with a Default / Global entry always first. The right side has
 * toggle buttons, ten sliders and reset, copy, done and reset-all buttons. The selection is kept
 * both as an index into the filtered list and as a biome id, so rebuilding or refiltering the list
 * can find the same biome again. Every edit pushes the whole editing config to
 * ExperimentalConfigManager.preview, and closing does so once more before returning to the parent
 * screen.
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

/**
 * Instances come only from create. Widgets are rebuilt on each init, such as after a resize, but
 * searchText, selectedBiomeId and listScroll live on the instance, so the filter, selection and
 * scroll survive a rebuild.
 */
public final class ExperimentalLilyPadLitterConfigScreen extends FixedScaleScreen {

    /**
     * The screen restored by onClose.
     */
    private final Screen parent;
    /**
     * Mutated directly by every control, and the config sent to preview.
     */
    private final ExperimentalConfig editing;
    /**
     * Only read here: it is the source for the reset buttons and the default-profile checks.
     */
    private final ExperimentalConfig defaults;

    /**
     * Index 0 is always the global entry. Biome entries follow, sorted by id.
     */
    private final List<BiomeEntry> allBiomes = new ArrayList<>();
    /**
     * Entries from allBiomes that match the search, in the same order. selectedIndex and
     * listScroll both index into this list.
     */
    private final List<BiomeEntry> filteredBiomes = new ArrayList<>();
    /**
     * Filled by addDescribedWidget and cleared at the start of init, so hover text never points at
     * widgets from an earlier layout.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    private EditBox searchBox;
    private String searchText = "";

    /**
     * Index in filteredBiomes of the first visible row.
     */
    private int listScroll;
    /**
     * -1 when the filter matches nothing.
     */
    private int selectedIndex;
    /**
     * An empty string stands for the global entry, or for no selection.
     */
    private String selectedBiomeId = "";

    /**
     * These stay null until the first init. The constructor already reaches updateButtons through
     * applyFilter, which is why that method checks each button for null.
     */
    private Button enabledButton;
    private Button overrideButton;
    private Button biomeEnabledButton;
    private Button resetSelectedButton;

    /**
     * Set in init and reused when drawing the summary text above the buttons.
     */
    private int rightPanelX;
    private int rightPanelWidth;

    private ExperimentalLilyPadLitterConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Lily Pads"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;

        // The current biome is resolved before the list is built, so applyFilter can select it at
        // once. For example, a player standing in minecraft:river opens the screen with that row
        // selected, not the global row.
        this.selectedBiomeId = resolveCurrentBiomeId(Minecraft.getInstance());
        rebuildBiomeEntries();
        applyFilter("");
    }

    /**
     * The only way to build the screen, since the constructor is private.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalLilyPadLitterConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // The order matters: fixed-scale width and height must be set before listWidth, listBottom
        // and the layout below read them. The entries are also rebuilt here, so map changes made
        // elsewhere appear.
        applyFixedScaleDimensions();
        clearWidgets();
        describedWidgets.clear();
        rebuildBiomeEntries();

        final int pad = 16;
        int listWidth = listWidth();
        rightPanelX = pad + listWidth + 18;
        // The right panel is at least 260 pixels wide. For example, with width 900 the list is 300
        // wide, rightPanelX is 16 + 300 + 18 = 334, and rightPanelWidth is max(260, 900 - 334 -
        // 16) = 550.
        rightPanelWidth = Math.max(260, width - rightPanelX - pad);

        int y = 58;
        int rightY = 58;
        int rightWidth = rightPanelWidth;

        searchBox = addRenderableWidget(new EditBox(font, pad, y, listWidth, 20, Component.literal("Search biomes")));
        searchBox.setMaxLength(160);
        searchBox.setValue(searchText);
        // The responder fires on each edit. A null value is treated as empty, so the filter shows
        // every entry.
        searchBox.setResponder(value -> {
            searchText = value == null ? "" : value;
            applyFilter(searchText);
        });

        // Flips only the global master flag. The biome map is left alone.
        enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.lilyPadLitterEnabled = !editing.lilyPadLitterEnabled;
            updateButtons();
            applyPreview();
        }).bounds(rightPanelX, rightY, rightWidth, 20).build(),
                "Global master switch for client-only lily pads floating on water.");
        rightY += 26;

        overrideButton = addDescribedWidget(Button.builder(Component.empty(), button -> toggleSelectedOverride())
                .bounds(rightPanelX, rightY, rightWidth, 20).build(),
                "Create or remove a per-biome lily pad override for the selected biome.");
        rightY += 26;

        // For a biome with no override, setSelectedEnabled first creates one from the global
        // profile, so toggling this button also turns the override on. It is inactive for the
        // global entry.
        biomeEnabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            setSelectedEnabled(!selectedProfileView().enabled);
            updateButtons();
            applyPreview();
        }).bounds(rightPanelX, rightY, rightWidth, 20).build(),
                "Enable or disable lily pad spawning in the selected biome. The global master must still be ON.");
        rightY += 36;

        int gap = 8;
        // Two slider columns share the panel width. With rightWidth 550, each slider is (550 - 8)
        // / 2 = 271 wide and the right column starts 279 pixels in.
        int sliderWidth = (rightWidth - gap) / 2;
        int leftX = rightPanelX;
        int rightSliderX = rightPanelX + sliderWidth + gap;
        // Every slider reads and writes the global fields of editing directly, whichever biome is
        // selected.
        addSlider(leftX, rightY, sliderWidth, "Density", 0.0, 30.0, 0.05,
                () -> editing.lilyPadLitterDensity, value -> editing.lilyPadLitterDensity = value, "%.2f",
                "How quickly valid water surfaces fill in around the player.");
        // Integer fields round the slider value. This slider and Scan Attempts format with %d,
        // which formatValue handles.
        addSlider(rightSliderX, rightY, sliderWidth, "Particle Cap", 0.0, 2048.0, 1.0,
                () -> editing.lilyPadLitterParticleCap, value -> editing.lilyPadLitterParticleCap = (int) Math.round(value), "%d",
                "Maximum active lily pads around the client.");
        rightY += 26;
        addSlider(leftX, rightY, sliderWidth, "Spawn Range", 4.0, 96.0, 1.0,
                () -> editing.lilyPadLitterSpawnRange, value -> editing.lilyPadLitterSpawnRange = value, "%.0f",
                "Horizontal radius around the player used to find water surfaces.");
        addSlider(rightSliderX, rightY, sliderWidth, "Scan Attempts", 1.0, 256.0, 1.0,
                () -> editing.lilyPadLitterScanAttempts, value -> editing.lilyPadLitterScanAttempts = (int) Math.round(value), "%d",
                "How many nearby water spots are checked per spawn attempt.");
        rightY += 26;
        addSlider(leftX, rightY, sliderWidth, "Size", 0.08, 1.5, 0.01,
                () -> editing.lilyPadLitterSize, value -> editing.lilyPadLitterSize = value, "%.2f",
                "Base quad size. A value near 0.25 renders about half a block wide.");
        addSlider(rightSliderX, rightY, sliderWidth, "Water Friction", 0.80, 0.999, 0.001,
                () -> editing.lilyPadLitterWaterFriction, value -> editing.lilyPadLitterWaterFriction = value, "%.3f",
                "Damping for lily pad water drift; higher values glide longer.");
        rightY += 26;
        addSlider(leftX, rightY, sliderWidth, "Push Radius", 0.2, 4.0, 0.05,
                () -> editing.lilyPadLitterReactionRadius, value -> editing.lilyPadLitterReactionRadius = value, "%.2f",
                "Radius around the player that pushes lily pads while in or near water.");
        addSlider(rightSliderX, rightY, sliderWidth, "Push Strength", 0.0, 0.22, 0.002,
                () -> editing.lilyPadLitterPushStrength, value -> editing.lilyPadLitterPushStrength = value, "%.3f",
                "How strongly player movement pushes lily pads.");
        rightY += 26;
        addSlider(leftX, rightY, sliderWidth, "Collision Radius", 0.05, 2.0, 0.01,
                () -> editing.lilyPadLitterSeparationRadius, value -> editing.lilyPadLitterSeparationRadius = value, "%.2f",
                "How close two lily pads can get before they separate.");
        addSlider(rightSliderX, rightY, sliderWidth, "Collision Strength", 0.0, 0.16, 0.001,
                () -> editing.lilyPadLitterSeparationStrength, value -> editing.lilyPadLitterSeparationStrength = value, "%.3f",
                "How strongly overlapping lily pads push away from each other.");

        // The bottom row splits the panel into four buttons with three gaps. With rightWidth 550,
        // each is (550 - 24) / 4 = 131 wide.
        int bottomY = height - 30;
        int bottomGap = 8;
        int bottomWidth = (rightWidth - bottomGap * 3) / 4;
        resetSelectedButton = addDescribedWidget(Button.builder(Component.literal("Reset Selected"), button -> resetSelected())
                .bounds(rightPanelX, bottomY, bottomWidth, 20).build(),
                "Reset the selected biome override, or reset global lily pad settings if Default / Global is selected.");
        addRenderableWidget(Button.builder(Component.literal("Copy To..."), button -> openBulkApply())
                .bounds(rightPanelX + bottomWidth + bottomGap, bottomY, bottomWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(rightPanelX + (bottomWidth + bottomGap) * 2, bottomY, bottomWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Reset All"), button -> resetAll())
                .bounds(rightPanelX + (bottomWidth + bottomGap) * 3, bottomY, bottomWidth, 20).build());

        // The filter is applied again after the rebuild, because allBiomes was replaced. Scrolling
        // to the selection afterwards keeps the restored selection on screen after a resize.
        applyFilter(searchText);
        keepSelectedBiomeVisible();
        updateButtons();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first. Title, hover text, list and summary are then drawn over them.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, width / 2, 18, 0xFFFFFFFF);
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            // The description is cut with an ellipsis to fit 20 pixels inside each edge.
            guiGraphics.centeredText(font, trimToWidth(description, width - 40), width / 2, 32, 0xFFBDBDBD);
        }
        renderBiomeList(guiGraphics);
        renderSelectedSummary(guiGraphics);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        // Event coordinates are converted to the fixed-scale space the layout uses. Only a left
        // click is checked against the list, and it takes priority over the widgets.
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        if (event.button() == 0 && clickBiomeList(mouseX, mouseY)) {
            return true;
        }

        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fx = fixedMouseX(mouseX);
        double fy = fixedMouseY(mouseY);
        // The hit area includes the scrollbar strip. Each scroll event moves exactly one row,
        // whatever its magnitude, and a positive amount scrolls toward the top.
        if (fx >= 16 && fx <= 16 + listWidth() && fy >= listTop() && fy <= listBottom()) {
            listScroll = clampListScroll(listScroll - (int) Math.signum(verticalAmount));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        // Pushes the current edits once more before the parent screen returns.
        ExperimentalConfigManager.preview(editing);
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Rows are 18 pixels tall and start 4 pixels below the list top. contentRight leaves room for
     * the 8-pixel scrollbar plus a 2-pixel margin.
     */
    private void renderBiomeList(GuiGraphicsExtractor guiGraphics) {
        int x = 16;
        int width = listWidth();
        int top = listTop();
        int bottom = listBottom();
        int rowHeight = 18;
        int contentRight = x + width - 8 - 2;
        guiGraphics.fill(x, top, x + width, bottom, 0x77000000);
        // Clamped on every frame, because the filter or the screen height may have changed since
        // the last one.
        listScroll = clampListScroll(listScroll);

        int maxRows = visibleRows();
        // Only rows that fit are drawn. For example, with 40 matches, 19 visible rows and
        // listScroll 10, rows 10 to 28 are drawn.
        int end = Math.min(filteredBiomes.size(), listScroll + maxRows);
        if (filteredBiomes.isEmpty()) {
            guiGraphics.text(font, "No matches", x + 6, top + 6, 0xFFAAAAAA);
        }

        for (int i = listScroll; i < end; i++) {
            BiomeEntry entry = filteredBiomes.get(i);
            int rowY = top + 4 + (i - listScroll) * rowHeight;
            boolean selected = i == selectedIndex;
            if (selected) {
                guiGraphics.fill(x + 2, rowY - 1, contentRight, rowY + rowHeight - 2, 0x88666666);
            }
            // Only biome rows get the modified marker. ShineDefaultComparison decides it for this
            // id under the lilyPadLitterBiomes key, and a marked row is drawn brighter with a
            // trailing asterisk.
            boolean modified = !entry.global
                    && ShineDefaultComparison.experimentalMapEntryDiffers(
                            "lilyPadLitterBiomes", entry.id, editing.lilyPadLitterBiomes);
            int color = entry.global ? 0xFFFFFFAA : modified ? 0xFFFFFFFF : 0xFFBDBDBD;
            String label = entry.global ? "Default / Global" : entry.id + (modified ? " *" : "");
            // The scissor clips long ids to the row, so text cannot spill over the scrollbar.
            guiGraphics.enableScissor(x + 4, rowY - 2, contentRight - 2, rowY + rowHeight);
            guiGraphics.text(font, label, x + 6, rowY + 3, color);
            guiGraphics.disableScissor();
        }

        renderScrollbar(guiGraphics, x, top, bottom, width);
    }

    /**
     * Thumb size is the visible fraction of the list, at least 12 pixels, and its offset is the
     * scroll fraction. With height 480 the track is 346 pixels and there are 19 rows. With 40
     * entries the thumb is round(346 * 19 / 40) = 164 pixels, and at listScroll 21, the maximum,
     * it sits 182 pixels down the track.
     */
    private void renderScrollbar(GuiGraphicsExtractor g, int x, int top, int bottom, int width) {
        int scrollbarX = x + width - 8;
        g.fill(scrollbarX, top, x + width, bottom, 0xCC000000);
        int rows = visibleRows();
        int maxScroll = Math.max(0, filteredBiomes.size() - rows);
        int trackHeight = Math.max(1, bottom - top - 4);
        int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) rows / Math.max(rows, filteredBiomes.size()))));
        int thumbY = top + 2 + Math.round((trackHeight - thumbHeight) * (maxScroll == 0 ? 0 : ((float) listScroll / maxScroll)));
        g.fill(scrollbarX + 1, thumbY, x + width - 1, thumbY + thumbHeight, 0xFFBBBBBB);
    }

    /**
     * Drawn at y 42, between the description line and the first right-side button.
     */
    private void renderSelectedSummary(GuiGraphicsExtractor guiGraphics) {
        BiomeEntry selected = selectedBiome();
        if (selected == null) {
            return;
        }
        int x = rightPanelX;
        int y = 42;
        boolean hasOverride = !selected.global && editing.lilyPadLitterBiomes != null && editing.lilyPadLitterBiomes.containsKey(selected.id);
        String title = selected.global ? "Default / Global" : selected.id;
        guiGraphics.text(font, trimToWidth(title, rightPanelWidth), x, y, 0xFFFFFFFF);
        String state = selected.global ? "Global fallback: OFF" : hasOverride ? "Override: Yes" : "Override: No, inheriting global";
        guiGraphics.text(font, state, x, y + 12, hasOverride || selected.global ? 0xFFFFFFAA : 0xFFBDBDBD);
    }

    /**
     * Clicks on the scrollbar strip fall outside this hit area. Example: with top 86, mouseY 130
     * gives (130 - 86 - 4) / 18 = 2, the third visible row. Integer division truncates toward
     * zero, so the 4-pixel margin above the first row also counts as row 0.
     */
    private boolean clickBiomeList(double mouseX, double mouseY) {
        int x = 16;
        int top = listTop();
        int right = x + listWidth() - 8;
        if (mouseX < x || mouseX > right || mouseY < top || mouseY > listBottom()) {
            return false;
        }
        int row = ((int) mouseY - top - 4) / 18;
        if (row < 0 || row >= visibleRows()) {
            return false;
        }
        int index = listScroll + row;
        // Rejects clicks on empty rows below the last match.
        if (index < 0 || index >= filteredBiomes.size()) {
            return false;
        }
        selectedIndex = index;
        BiomeEntry selected = filteredBiomes.get(index);
        // Both forms of the selection are updated together, so a later applyFilter can find this
        // entry again.
        selectedBiomeId = selected.global ? "" : selected.id;
        updateButtons();
        return true;
    }

    /**
     * The LinkedHashSet removes ids that appear in several sources. The natural sort then sets the
     * order, so insertion order plays no part.
     */
    private void rebuildBiomeEntries() {
        Set<String> ids = new LinkedHashSet<>();
        for (String id : VANILLA_BIOME_IDS) {
            ids.add(id);
        }
        if (defaults.lilyPadLitterBiomes != null) {
            ids.addAll(defaults.lilyPadLitterBiomes.keySet());
        }
        if (editing.lilyPadLitterBiomes != null) {
            ids.addAll(editing.lilyPadLitterBiomes.keySet());
        }
        // The player's current biome is added, so it can be selected even when it is neither
        // vanilla nor already overridden.
        String currentBiome = resolveCurrentBiomeId(Minecraft.getInstance());
        if (!currentBiome.isBlank()) {
            ids.add(currentBiome);
        }
        if (ids.isEmpty()) {
            ids.add("minecraft:swamp");
        }
        allBiomes.clear();
        allBiomes.add(new BiomeEntry("", true));
        List<String> sorted = new ArrayList<>(ids);
        sorted.sort(Comparator.naturalOrder());
        for (String id : sorted) {
            // Null or blank ids are skipped, so only the global entry ever has an empty id.
            if (id != null && !id.isBlank()) {
                allBiomes.add(new BiomeEntry(id, false));
            }
        }
    }

    /**
     * Matching is a case-insensitive substring test on the trimmed query. The global entry is
     * matched against "default global". For example, "swamp" keeps minecraft:swamp and
     * minecraft:mangrove_swamp but hides the global row, while "glob" keeps only the global row.
     */
    private void applyFilter(String rawQuery) {
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        String previous = selectedBiomeId;
        filteredBiomes.clear();
        for (BiomeEntry entry : allBiomes) {
            String label = entry.global ? "default global" : entry.id.toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !label.contains(query)) {
                continue;
            }
            filteredBiomes.add(entry);
        }
        // The selection falls back to the first match. The previous biome id wins only while it is
        // still in the filtered list, and selectedBiomeId then follows whatever ended up selected,
        // so clearing the search later does not bring back a biome the filter hid.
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
        selectedBiomeId = selected == null || selected.global ? "" : selected.id;
        listScroll = clampListScroll(listScroll);
        updateButtons();
    }

    /**
     * Scrolls the least needed. Example: with selectedIndex 30, listScroll 0 and 19 rows,
     * listScroll becomes 12, which puts row 30 at the bottom.
     */
    private void keepSelectedBiomeVisible() {
        if (selectedIndex < 0) {
            return;
        }
        int maxRows = visibleRows();
        if (selectedIndex < listScroll) {
            listScroll = selectedIndex;
        } else if (selectedIndex >= listScroll + maxRows) {
            listScroll = selectedIndex - maxRows + 1;
        }
        listScroll = clampListScroll(listScroll);
    }

    /**
     * Labels and active states come from the current selection and the map. It is safe to call
     * before init because each button is checked for null.
     */
    private void updateButtons() {
        BiomeEntry selected = selectedBiome();
        boolean global = selected == null || selected.global;
        boolean hasOverride = !global && editing.lilyPadLitterBiomes != null && editing.lilyPadLitterBiomes.containsKey(selected.id);
        ExperimentalConfig.LilyPadLitterBiomeProfile profile = selectedProfileView();
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal(editing.lilyPadLitterEnabled ? "Lily Pads Master: ON" : "Lily Pads Master: OFF"));
        }
        if (overrideButton != null) {
            overrideButton.active = !global;
            overrideButton.setMessage(Component.literal(global
                    ? "Global Fallback: OFF"
                    : hasOverride ? "Biome Override: ON" : "Biome Override: OFF"));
        }
        if (biomeEnabledButton != null) {
            biomeEnabledButton.active = !global;
            biomeEnabledButton.setMessage(Component.literal(profile.enabled ? "Selected Biome: ON" : "Selected Biome: OFF"));
        }
        if (resetSelectedButton != null) {
            // Reset Selected is only active when it would change something: the global entry, an
            // existing override, or a biome whose default profile is enabled.
            resetSelectedButton.active = global || hasOverride || defaultProfileFor(selected).enabled;
        }
    }

    /**
     * Adds an override seeded from editing's global profile, or removes the override so the biome
     * inherits the global values again. Nothing happens for the global entry.
     */
    private void toggleSelectedOverride() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global) {
            return;
        }
        if (editing.lilyPadLitterBiomes == null) {
            editing.lilyPadLitterBiomes = new LinkedHashMap<>();
        }
        if (editing.lilyPadLitterBiomes.containsKey(selected.id)) {
            editing.lilyPadLitterBiomes.remove(selected.id);
        } else {
            editing.lilyPadLitterBiomes.put(selected.id, editing.defaultLilyPadLitterProfile());
        }
        updateButtons();
        applyPreview();
    }

    /**
     * For the global entry, only the global scalar fields are copied from defaults, and the biome
     * map is left as it is.
     */
    private void resetSelected() {
        BiomeEntry selected = selectedBiome();
        if (selected == null) {
            return;
        }
        if (selected.global) {
            copyGlobalLilyPads(defaults, editing);
        } else {
            if (editing.lilyPadLitterBiomes == null) {
                editing.lilyPadLitterBiomes = new LinkedHashMap<>();
            }
            ExperimentalConfig.LilyPadLitterBiomeProfile defaultProfile = defaults.lilyPadLitterBiomes == null ? null : defaults.lilyPadLitterBiomes.get(selected.id);
            // A biome with a default profile gets a copy of that profile back. Otherwise its
            // override is removed and it inherits the global profile.
            if (defaultProfile != null) {
                editing.lilyPadLitterBiomes.put(selected.id, defaultProfile.copy());
            } else {
                editing.lilyPadLitterBiomes.remove(selected.id);
            }
        }
        // The entries are rebuilt because the map keys may have changed. Refiltering then restores
        // the selection by id.
        rebuildBiomeEntries();
        applyFilter(searchText);
        updateButtons();
        applyPreview();
    }

    /**
     * Restores the global fields, then replaces the whole map with copies of the default profiles.
     * Entries with a null key or value are dropped.
     */
    private void resetAll() {
        copyGlobalLilyPads(defaults, editing);
        editing.lilyPadLitterBiomes = new LinkedHashMap<>();
        if (defaults.lilyPadLitterBiomes != null) {
            for (Map.Entry<String, ExperimentalConfig.LilyPadLitterBiomeProfile> entry : defaults.lilyPadLitterBiomes.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    editing.lilyPadLitterBiomes.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
        rebuildBiomeEntries();
        applyFilter(searchText);
        updateButtons();
        applyPreview();
    }

    private void openBulkApply() {
        // A snapshot of the selected profile, or of the global profile when the global entry is
        // selected, is taken when the picker opens. Each target biome gets its own copy, so
        // editing one later leaves the others unchanged.
        ExperimentalConfig.LilyPadLitterBiomeProfile source = selectedProfileView().copy();
        Minecraft.getInstance().gui.setScreen(ExperimentalBiomeBulkApplyScreen.create(
                this,
                Component.literal("Copy Lily Pads To Biomes"),
                selectedBiomeLabel(),
                bulkBiomeIds(),
                selectedIds -> {
                    if (editing.lilyPadLitterBiomes == null) {
                        editing.lilyPadLitterBiomes = new LinkedHashMap<>();
                    }
                    for (String id : selectedIds) {
                        editing.lilyPadLitterBiomes.put(id, source.copy());
                    }
                    rebuildBiomeEntries();
                    applyFilter(searchText);
                    keepSelectedBiomeVisible();
                    updateButtons();
                    applyPreview();
                }));
    }

    /**
     * Lists every known biome, whatever the search filter, so any of them can be a copy target.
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
     * A read-only lookup that never creates an override. A biome without one shows editing's
     * global profile.
     */
    private ExperimentalConfig.LilyPadLitterBiomeProfile selectedProfileView() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global || editing.lilyPadLitterBiomes == null) {
            return editing.defaultLilyPadLitterProfile();
        }
        ExperimentalConfig.LilyPadLitterBiomeProfile override = editing.lilyPadLitterBiomes.get(selected.id);
        return override == null ? editing.defaultLilyPadLitterProfile() : override;
    }

    /**
     * Unlike selectedProfileView, this inserts an override seeded from the global profile when
     * none exists. It returns null for the global entry.
     */
    private ExperimentalConfig.LilyPadLitterBiomeProfile ensureSelectedProfile() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global) {
            return null;
        }
        if (editing.lilyPadLitterBiomes == null) {
            editing.lilyPadLitterBiomes = new LinkedHashMap<>();
        }
        return editing.lilyPadLitterBiomes.computeIfAbsent(selected.id, ignored -> editing.defaultLilyPadLitterProfile());
    }

    private void setSelectedEnabled(boolean value) {
        BiomeEntry selected = selectedBiome();
        if (selected != null && !selected.global) {
            // The guard above keeps ensureSelectedProfile from returning null here.
            ensureSelectedProfile().enabled = value;
        }
    }

    /**
     * Gives the profile a reset would restore for this entry: the biome's default override copy,
     * or the defaults' global profile when the biome has none.
     */
    private ExperimentalConfig.LilyPadLitterBiomeProfile defaultProfileFor(BiomeEntry selected) {
        if (selected == null || selected.global || defaults.lilyPadLitterBiomes == null) {
            return defaults.defaultLilyPadLitterProfile();
        }
        ExperimentalConfig.LilyPadLitterBiomeProfile profile = defaults.lilyPadLitterBiomes.get(selected.id);
        return profile == null ? defaults.defaultLilyPadLitterProfile() : profile.copy();
    }

    private void addSlider(int x, int y, int width, String label, double min, double max, double step,
            DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step,
                getter, setter, value -> formatValue(format, value)), description);
    }

    /**
     * %d is handled on its own because String.format rejects a double argument for %d, so the
     * value is rounded to an int first. Locale.ROOT keeps the decimal point from depending on the
     * system locale.
     */
    private static String formatValue(String format, double value) {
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

    /**
     * One third of the screen width, clamped to 240..390. For example, width 900 gives 300 and
     * width 1500 gives 390.
     */
    private int listWidth() {
        return Math.min(390, Math.max(240, width / 3));
    }

    private int listTop() {
        return 86;
    }

    /**
     * Keeps room for at least one row plus padding, even on a very short screen.
     */
    private int listBottom() {
        return Math.max(listTop() + 18 + 4, height - 44);
    }

    /**
     * The 6 pixels cover the top and bottom padding. With listBottom 436 this is (436 - 86 - 6) /
     * 18 = 19 rows.
     */
    private int visibleRows() {
        return Math.max(1, (listBottom() - listTop() - 6) / 18);
    }

    /**
     * Limits scroll to 0..(matches - visible rows). With 10 matches and 19 rows, the result is
     * always 0.
     */
    private int clampListScroll(int scroll) {
        return Math.max(0, Math.min(scroll, Math.max(0, filteredBiomes.size() - visibleRows())));
    }

    /**
     * Registering a widget here gives it hover text. Widgets added directly, such as Copy To, Done
     * and Reset All, show none.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Uses the raw render coordinates against widget bounds. The first widget hit, in the order
     * added, supplies the text.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget();
            if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    /**
     * Drops one character at a time until the text plus the ellipsis fits. If not even the
     * ellipsis fits, only "..." is returned.
     */
    private String trimToWidth(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int limit = Math.max(0, maxWidth - font.width(ellipsis));
        String trimmed = text;
        while (!trimmed.isEmpty() && font.width(trimmed) > limit) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + ellipsis;
    }

    /**
     * Returns an empty string when there is no client, world or player, or when the biome holder
     * has no registry key.
     */
    private static String resolveCurrentBiomeId(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            return "";
        }
        BlockPos pos = minecraft.player.blockPosition();
        return minecraft.level.getBiome(pos).unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("");
    }

    /**
     * Copies the eleven global scalar lily pad fields and leaves the biome override map alone.
     */
    private static void copyGlobalLilyPads(ExperimentalConfig from, ExperimentalConfig to) {
        to.lilyPadLitterEnabled = from.lilyPadLitterEnabled;
        to.lilyPadLitterDensity = from.lilyPadLitterDensity;
        to.lilyPadLitterParticleCap = from.lilyPadLitterParticleCap;
        to.lilyPadLitterSpawnRange = from.lilyPadLitterSpawnRange;
        to.lilyPadLitterScanAttempts = from.lilyPadLitterScanAttempts;
        to.lilyPadLitterSize = from.lilyPadLitterSize;
        to.lilyPadLitterReactionRadius = from.lilyPadLitterReactionRadius;
        to.lilyPadLitterPushStrength = from.lilyPadLitterPushStrength;
        to.lilyPadLitterWaterFriction = from.lilyPadLitterWaterFriction;
        to.lilyPadLitterSeparationRadius = from.lilyPadLitterSeparationRadius;
        to.lilyPadLitterSeparationStrength = from.lilyPadLitterSeparationStrength;
    }

    /**
     * The global entry uses an empty id.
     */
    private record BiomeEntry(String id, boolean global) { }

    private record DescribedWidget(AbstractWidget widget, String description) { }

    /**
     * Keeps AbstractSliderButton's normalized 0..1 value in step with a config field, in both
     * directions, through the getter and setter.
     */
    private final class LabeledSlider extends AbstractSliderButton {
        private final Component label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final DoubleFunction<String> formatter;

        private LabeledSlider(int x, int y, int width, Component label, double min, double max, double step,
                DoubleSupplier getter, DoubleConsumer setter, DoubleFunction<String> formatter) {
            super(x, y, width, 20, Component.empty(), 0.0);
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            syncFromValue();
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Resyncs on every frame, so changes made by reset or copy appear on the slider
            // without rebuilding it.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            double current = clamp(getter.getAsDouble());
            // Maps the field into 0..1. For example, Density 15 on the 0..30 range gives 0.5.
            // Out-of-range stored values are clamped first.
            this.value = (current - min) / (max - min);
            updateMessage();
        }

        private double clamp(double value) {
            return Math.max(min, Math.min(max, value));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Compares the stored field before and after the default key handling, to detect an
            // arrow press that changed nothing.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // Moves by one full step in normalized units. For Particle Cap that is 1 / 2048.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // Snaps to the nearest step before formatting. For example, Size at value 0.5 gives
            // 0.08 + 0.71 = 0.79, which is already a multiple of 0.01.
            double resolved = min + (value * (max - min));
            resolved = Math.round(resolved / step) * step;
            setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            // Writes the snapped and clamped value, then refreshes the buttons and the preview, so
            // slider drags take effect live.
            double resolved = min + (value * (max - min));
            resolved = Math.round(resolved / step) * step;
            setter.accept(clamp(resolved));
            updateButtons();
            applyPreview();
        }
    }

    /**
     * These ids are always listed, even without any override. Their order does not matter, because
     * rebuildBiomeEntries sorts all ids.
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

/*
 * Builds a two-tab configuration screen for the Nether lava dust effect. It edits an
 * ExperimentalConfig in place and passes it to ExperimentalConfigManager.preview after changes.
 * init lays out the shared toggle and tab buttons, then builds one of two layouts: a grid of
 * LabeledSlider rows bound to config fields through getter and setter lambdas, or a searchable
 * biome list with hue, saturation and brightness sliders for the selected color. Rendering,
 * clicking, scrolling and the color accessors all share the biome list state: allBiomes,
 * filteredBiomes, selectedIndex, selectedBiomeId and listScroll. Switching tabs reruns init, which
 * discards and recreates all widgets.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.awt.Color;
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
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Constructed only through create. Closing previews the edited config once more and returns to the
 * parent screen.
 */
public final class ExperimentalNetherLavaDustConfigScreen extends FixedScaleScreen {
    private static final int PANEL_MARGIN = 16;
    /**
     * Pixel height of one biome list row. It places rows when drawing and maps a click's y back to
     * a row index.
     */
    private static final int ROW_HEIGHT = 18;
    /**
     * Vertical step between slider rows in both tabs.
     */
    private static final int ROW_GAP = 22;
    /**
     * Width of the scrollbar strip at the right edge of the biome list; clicks inside it are not
     * treated as row clicks.
     */
    private static final int SCROLLBAR_WIDTH = 8;
    /**
     * Nether biomes that are listed even when no config stores a color for them.
     */
    private static final String[] NETHER_BIOME_IDS = {
            "minecraft:nether_wastes",
            "minecraft:crimson_forest",
            "minecraft:warped_forest",
            "minecraft:soul_sand_valley",
            "minecraft:basalt_deltas"
    };

    private final Screen parent;
    /**
     * The config being edited. Every control writes straight into it, so changes take effect
     * before the screen closes.
     */
    private final ExperimentalConfig editing;
    /**
     * Read for reset actions and for the bundled biome override ids; this screen never writes to
     * it.
     */
    private final ExperimentalConfig defaults;
    /**
     * The global entry first, then every known biome id in sorted order. Rebuilt on each init and
     * after a full reset.
     */
    private final List<BiomeEntry> allBiomes = new ArrayList<>();
    /**
     * The subset of allBiomes that matches the search text. selectedIndex and listScroll index
     * into this list, not into allBiomes.
     */
    private final List<BiomeEntry> filteredBiomes = new ArrayList<>();
    /**
     * Widgets that carry hover text. syncSliders also scans this list, so a slider added some
     * other way would not be re-synced.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    private Tab activeTab = Tab.SETTINGS;
    private Button enabledButton;
    private Button emissiveButton;
    private Button settingsTabButton;
    private Button colorsTabButton;
    private Button overrideButton;
    private Button resetSelectedButton;
    private EditBox searchBox;
    /**
     * Kept across init, so switching tabs or resizing restores the search text and filter.
     */
    private String searchText = "";
    /**
     * Index of the first visible filtered row, held within the bounds of clampListScroll.
     */
    private int listScroll;
    /**
     * Index into filteredBiomes, or -1 when the filter matches nothing.
     */
    private int selectedIndex;
    /**
     * Biome id of the selection, or empty for the global entry. It outlives refiltering so
     * applyFilter can reselect the same biome.
     */
    private String selectedBiomeId = "";
    /**
     * Last hue the picker wrote, paired with the RGB it produced in pickerHueRgb.
     */
    private float pickerHue;
    /**
     * -1 has every bit set, so it cannot equal a color masked to 24 bits; the cached hue starts
     * unused.
     */
    private int pickerHueRgb = -1;
    /**
     * Set by initColorsTab and read when drawing the color summary.
     */
    private int rightPanelX;
    private int rightPanelWidth;

    /**
     * Picks the player's current biome as the first selection before the list is built and
     * filtered, so applyFilter can select it. No widgets exist yet, so refreshLabels skips every
     * label here.
     */
    private ExperimentalNetherLavaDustConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Nether Lava Dust"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
        this.selectedBiomeId = resolveCurrentBiomeId(Minecraft.getInstance());
        rebuildBiomeEntries();
        applyFilter("");
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalNetherLavaDustConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // Called before the layout math below reads width and height.
        applyFixedScaleDimensions();
        // Tab buttons rerun init, so old widgets and their references are dropped here. Hover
        // lookups and label refreshes then see only the current tab's widgets.
        clearWidgets();
        describedWidgets.clear();
        enabledButton = null;
        emissiveButton = null;
        settingsTabButton = null;
        colorsTabButton = null;
        overrideButton = null;
        resetSelectedButton = null;
        searchBox = null;

        // Rebuilt here so a biome entered since the last init, such as the player's current one,
        // joins the list.
        rebuildBiomeEntries();
        int columnGap = 10;
        // Three equal columns fit between the side insets; for example, width 640 gives (640 - 52
        // - 20) / 3 = 189 pixels per column.
        int columnWidth = (width - (PANEL_MARGIN + 10) * 2 - columnGap * 2) / 3;
        // Recomputed from the rounded column width so the top rows line up with the three columns;
        // 189 gives 587.
        int fullWidth = columnWidth * 3 + columnGap * 2;
        int leftX = PANEL_MARGIN + 10;
        int middleX = leftX + columnWidth + columnGap;
        int rightX = middleX + columnWidth + columnGap;
        int row = 58;
        int tabGap = 8;
        // Four buttons share the top row; with fullWidth 587, each is (587 - 24) / 4 = 140 pixels
        // wide.
        int tabWidth = (fullWidth - tabGap * 3) / 4;

        // Each toggle writes to the config at once, updates its own label and pushes a preview.
        enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.netherLavaDustEnabled = !editing.netherLavaDustEnabled;
            refreshLabels();
            applyPreview();
        }).bounds(leftX, row, tabWidth, 20).build(), "Master switch for slow floating lava-colored dust in the Nether.");

        emissiveButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.netherLavaDustEmissive = !editing.netherLavaDustEmissive;
            refreshLabels();
            applyPreview();
        }).bounds(leftX + tabWidth + tabGap, row, tabWidth, 20).build(), "Full-bright mode. On keeps the particles visible in dark Nether areas; off uses world lighting.");

        // Tab switches rerun init so the other tab's widgets replace the current ones.
        settingsTabButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            activeTab = Tab.SETTINGS;
            init();
        }).bounds(leftX + (tabWidth + tabGap) * 2, row, tabWidth, 20).build(), "Show motion, density, and lifetime settings.");

        colorsTabButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            activeTab = Tab.COLORS;
            init();
        }).bounds(leftX + (tabWidth + tabGap) * 3, row, tabWidth, 20).build(), "Show global and per-biome particle color settings.");

        // Tab content starts one row gap plus 10 pixels below the top row.
        if (activeTab == Tab.SETTINGS) {
            initSettingsTab(leftX, middleX, rightX, columnWidth, row + ROW_GAP + 10);
        } else {
            initColorsTab(row + ROW_GAP + 10);
        }

        int buttonGap = 8;
        // The two bottom buttons split the full width; 587 gives (587 - 8) / 2 = 289 each.
        int buttonWidth = (fullWidth - buttonGap) / 2;
        int buttonY = height - 30;
        addRenderableWidget(Button.builder(Component.literal("Reset Nether Lava Dust"), button -> resetAll())
                .bounds(leftX, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20).build());

        // Buttons are created with empty text; this fills in their labels from the current config
        // and selection.
        refreshLabels();
    }

    /**
     * Lays out the motion and appearance sliders in a three-column grid, one row per ROW_GAP. Each
     * slider reads and writes one config field through its lambdas and shows the value through its
     * format string.
     */
    private void initSettingsTab(int leftX, int middleX, int rightX, int columnWidth, int row) {
        // The cap is an integer field, so the setter rounds the slider value, and formatValue
        // treats the "%d" format specially.
        addSlider(leftX, row, columnWidth, "Particle Cap", 0.0, 4096.0, 10.0,
                () -> editing.netherLavaDustParticleCap,
                value -> editing.netherLavaDustParticleCap = (int) Math.round(value),
                "%d",
                "Maximum active Nether Lava Dust particles.");
        addSlider(middleX, row, columnWidth, "Density", 0.0, 200.0, 0.1,
                () -> editing.netherLavaDustDensity,
                value -> editing.netherLavaDustDensity = value,
                "%.1f/s",
                "Average particles spawned per second around the player.");
        addSlider(rightX, row, columnWidth, "Size", 0.02, 1.0, 0.005,
                () -> editing.netherLavaDustSize,
                value -> editing.netherLavaDustSize = value,
                "%.3f",
                "Base size of each white alpha-mask dust billboard.");
        row += ROW_GAP;
        addSlider(leftX, row, columnWidth, "Spawn Range", 4.0, 96.0, 1.0,
                () -> editing.netherLavaDustSpawnRange,
                value -> editing.netherLavaDustSpawnRange = value,
                "%.0f",
                "Horizontal radius around the camera where dust can spawn.");
        addSlider(middleX, row, columnWidth, "Height Range", 1.0, 48.0, 0.25,
                () -> editing.netherLavaDustHeightRange,
                value -> editing.netherLavaDustHeightRange = value,
                "%.2f",
                "Vertical spawn band around the camera.");
        addSlider(rightX, row, columnWidth, "Opacity", 0.0, 2.0, 0.01,
                () -> editing.netherLavaDustOpacity,
                value -> editing.netherLavaDustOpacity = value,
                "%.2f",
                "Alpha multiplier for the dust.");
        row += ROW_GAP;
        addSlider(leftX, row, columnWidth, "Lifetime", 0.25, 12.0, 0.05,
                () -> editing.netherLavaDustLifetimeSeconds,
                value -> editing.netherLavaDustLifetimeSeconds = value,
                "%.2fs",
                "How long each particle stays alive before fading and squishing out.");
        addSlider(middleX, row, columnWidth, "Drift Speed", 0.0, 6.0, 0.01,
                () -> editing.netherLavaDustDriftSpeed,
                value -> editing.netherLavaDustDriftSpeed = value,
                "%.2f",
                "Horizontal floating speed in the selected direction.");
        // The range spans zero; the slider midpoint 0.5 maps to -2 + 0.5 * 8 = 2.
        addSlider(rightX, row, columnWidth, "Upward Drift", -2.0, 6.0, 0.01,
                () -> editing.netherLavaDustUpwardSpeed,
                value -> editing.netherLavaDustUpwardSpeed = value,
                "%.2f",
                "Vertical drift. Negative values slowly sink; positive values slowly rise.");
        row += ROW_GAP;
        addSlider(leftX, row, columnWidth, "Direction", 0.0, 360.0, 1.0,
                () -> editing.netherLavaDustDirectionDegrees,
                value -> editing.netherLavaDustDirectionDegrees = value,
                "%.0f°",
                "Base horizontal drift direction.");
        addSlider(middleX, row, columnWidth, "Direction Random", 0.0, 1.0, 0.01,
                () -> editing.netherLavaDustDirectionRandomness,
                value -> editing.netherLavaDustDirectionRandomness = value,
                "%.2f",
                "How much particles are allowed to deviate from the base direction. 1 can drift any horizontal direction.");
        addSlider(rightX, row, columnWidth, "Speed Variation", 0.0, 1.0, 0.01,
                () -> editing.netherLavaDustSpeedVariation,
                value -> editing.netherLavaDustSpeedVariation = value,
                "%.2f",
                "Randomizes each particle's drift speed. 0 means all particles use the exact same speed.");
        row += ROW_GAP;
        addSlider(leftX, row, columnWidth, "Wiggle Amount", 0.0, 1.5, 0.01,
                () -> editing.netherLavaDustWiggleAmplitude,
                value -> editing.netherLavaDustWiggleAmplitude = value,
                "%.2f",
                "Horizontal sine-wave wiggle amplitude in blocks.");
        addSlider(middleX, row, columnWidth, "Wiggle Frequency", 0.0, 8.0, 0.05,
                () -> editing.netherLavaDustWiggleFrequency,
                value -> editing.netherLavaDustWiggleFrequency = value,
                "%.2fHz",
                "How quickly dust wiggles left and right.");
        addSlider(rightX, row, columnWidth, "Disappear Squish", 0.0, 1.0, 0.01,
                () -> editing.netherLavaDustSquish,
                value -> editing.netherLavaDustSquish = value,
                "%.2f",
                "How strongly particles collapse into themselves near the end of their lifetime.");
        row += ROW_GAP;
        addSlider(leftX, row, columnWidth, "Near Fade", 0.0, 24.0, 0.25,
                () -> editing.netherLavaDustNearFadeDistance,
                value -> editing.netherLavaDustNearFadeDistance = value,
                "%.2f",
                "Distance in blocks used to fade particles in near the camera. 0 disables near fade.");
    }

    /**
     * Builds the colors tab: a search box above the biome list on the left, and on the right the
     * override toggle, three HSB sliders and a reset button. All of them act on the selected list
     * entry.
     */
    private void initColorsTab(int row) {
        // Same formula as listWidth: one third of the screen width, held between 240 and 390
        // pixels; a 640-pixel screen gives 240.
        int listWidth = Math.min(390, Math.max(240, width / 3));
        rightPanelX = PANEL_MARGIN + listWidth + 18;
        // The right panel takes the remaining width, with a floor of 280 pixels.
        rightPanelWidth = Math.max(280, width - rightPanelX - PANEL_MARGIN);

        // The search box is not a described widget, so it shows no hover text.
        searchBox = addRenderableWidget(new EditBox(font, PANEL_MARGIN, row, listWidth, 20, Component.literal("Search Nether biomes")));
        searchBox.setMaxLength(160);
        searchBox.setValue(searchText);
        // Every edit refilters the list. That may move the selection, and it also re-syncs the
        // sliders.
        searchBox.setResponder(value -> {
            searchText = value == null ? "" : value;
            applyFilter(searchText);
        });

        overrideButton = addDescribedWidget(Button.builder(Component.empty(), button -> toggleSelectedOverride())
                .bounds(rightPanelX, row, rightPanelWidth, 20).build(), "Create or remove a color override for the selected biome. Default / Global controls the fallback color.");
        row += ROW_GAP;
        // The color sliders go through the selectedHsb helpers instead of a config field, so they
        // follow whichever entry is selected.
        addSlider(rightPanelX, row, rightPanelWidth, "Hue", 0.0, 360.0, 1.0,
                this::selectedHue,
                this::setSelectedHue,
                "%.0f",
                "Hue for the selected global or biome color.");
        row += ROW_GAP;
        addSlider(rightPanelX, row, rightPanelWidth, "Saturation", 0.0, 1.0, 0.01,
                this::selectedSaturation,
                this::setSelectedSaturation,
                "%.2f",
                "Colorfulness for the selected global or biome color.");
        row += ROW_GAP;
        addSlider(rightPanelX, row, rightPanelWidth, "Brightness", 0.0, 1.0, 0.01,
                this::selectedBrightness,
                this::setSelectedBrightness,
                "%.2f",
                "Brightness for the selected global or biome color.");
        resetSelectedButton = addDescribedWidget(Button.builder(Component.literal("Reset Selected Color"), button -> resetSelectedColor())
                .bounds(rightPanelX, row + ROW_GAP + 6, rightPanelWidth, 20).build(), "Reset the selected biome color to its bundled default, or reset the global fallback color.");

        // Refilters now that the sliders exist, so their positions reflect the selection, then
        // scrolls the selection into view.
        applyFilter(searchText);
        keepSelectedBiomeVisible();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(font, trimToWidth(description, width - 40), width / 2, 34, 0xFFBDBDBD);
        }
        if (activeTab == Tab.COLORS) {
            renderBiomeList(guiGraphics);
            renderSelectedColorSummary(guiGraphics);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        // Coordinates pass through fixedMouseX and fixedMouseY, the same way mouseScrolled
        // converts them before its hit test.
        if (activeTab == Tab.COLORS && event.button() == 0 && clickBiomeList(fixedMouseX(event.x()), fixedMouseY(event.y()))) {
            return true;
        }
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fx = fixedMouseX(mouseX);
        double fy = fixedMouseY(mouseY);
        if (activeTab == Tab.COLORS && fx >= PANEL_MARGIN && fx <= PANEL_MARGIN + listWidth() && fy >= listTop() && fy <= listBottom()) {
            listScroll = clampListScroll(listScroll - (int) Math.signum(verticalAmount));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        ExperimentalConfigManager.preview(editing);
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Draws only the filtered rows from listScroll up to the number that fit, and highlights
     * selectedIndex. Biome rows flagged by ShineDefaultComparison get an asterisk and brighter
     * text.
     */
    private void renderBiomeList(GuiGraphicsExtractor guiGraphics) {
        int x = PANEL_MARGIN;
        int width = listWidth();
        int top = listTop();
        int bottom = listBottom();
        int contentRight = x + width - SCROLLBAR_WIDTH - 2;
        guiGraphics.fill(x, top, x + width, bottom, 0x77000000);
        // Clamped again at draw time, since a resize can change the number of visible rows.
        listScroll = clampListScroll(listScroll);
        int maxRows = visibleRows();
        int end = Math.min(filteredBiomes.size(), listScroll + maxRows);
        if (filteredBiomes.isEmpty()) {
            guiGraphics.text(font, "No matches", x + 6, top + 6, 0xFFAAAAAA);
        }
        for (int i = listScroll; i < end; i++) {
            BiomeEntry entry = filteredBiomes.get(i);
            // Rows start 4 pixels below the top; clickBiomeList subtracts the same offset to map a
            // y back to a row.
            int rowY = top + 4 + (i - listScroll) * ROW_HEIGHT;
            boolean selected = i == selectedIndex;
            if (selected) {
                guiGraphics.fill(x + 2, rowY - 1, contentRight, rowY + ROW_HEIGHT - 2, 0x88666666);
            }
            // The global entry is never marked; biome entries are checked against the
            // netherLavaDustBiomeColors map.
            boolean modified = !entry.global && ShineDefaultComparison.experimentalMapEntryDiffers(
                    "netherLavaDustBiomeColors",
                    entry.id,
                    editing.netherLavaDustBiomeColors
            );
            int color = entry.global ? 0xFFFFFFAA : modified ? 0xFFFFFFFF : 0xFFBDBDBD;
            String label = entry.global ? "Default / Global" : entry.id + (modified ? " *" : "");
            // Clips each label to its row so long ids stop short of the scrollbar.
            guiGraphics.enableScissor(x + 4, rowY - 2, contentRight - 2, rowY + ROW_HEIGHT);
            guiGraphics.text(font, label, x + 6, rowY + 3, color);
            guiGraphics.disableScissor();
        }

        renderScrollbar(guiGraphics, x, top, bottom, width);
    }

    /**
     * The thumb height is the visible fraction of the list, at least 12 pixels. Its offset is
     * listScroll's share of the maximum scroll. For example, a 200-pixel track with 10 of 40 rows
     * shown gives a 50-pixel thumb and 150 pixels of travel; listScroll 15 of a maximum 30 puts it
     * 75 pixels down.
     */
    private void renderScrollbar(GuiGraphicsExtractor guiGraphics, int x, int top, int bottom, int width) {
        int scrollbarX = x + width - SCROLLBAR_WIDTH;
        guiGraphics.fill(scrollbarX, top, x + width, bottom, 0xCC000000);
        int rows = visibleRows();
        int maxScroll = Math.max(0, filteredBiomes.size() - rows);
        int trackHeight = Math.max(1, bottom - top - 4);
        // Math.max(rows, size) keeps the fraction at or below 1, so a list that fits gets a
        // full-height thumb.
        int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) rows / Math.max(rows, filteredBiomes.size()))));
        int travel = Math.max(0, trackHeight - thumbHeight);
        // When everything fits, maxScroll is 0 and the thumb stays at the top instead of dividing
        // by zero.
        int thumbY = top + 2 + (maxScroll == 0 ? 0 : Math.round(travel * ((float) listScroll / maxScroll)));
        guiGraphics.fill(scrollbarX + 1, thumbY, x + width - 1, thumbY + thumbHeight, 0xFFBBBBBB);
    }

    /**
     * Shows the selected entry's name, whether it has its own override, and a bordered swatch of
     * the color the sliders edit. It is drawn at a fixed y in the right panel and skipped when
     * nothing is selected.
     */
    private void renderSelectedColorSummary(GuiGraphicsExtractor guiGraphics) {
        BiomeEntry selected = selectedBiome();
        if (selected == null) {
            return;
        }
        int x = rightPanelX;
        int y = 42;
        boolean hasOverride = !selected.global
                && editing.netherLavaDustBiomeColors != null
                && editing.netherLavaDustBiomeColors.containsKey(selected.id);
        String title = selected.global ? "Default / Global" : selected.id;
        guiGraphics.text(font, trimToWidth(title, rightPanelWidth - 64), x, y, 0xFFFFFFFF);
        String state = selected.global
                ? "Global fallback color"
                : hasOverride ? "Override: Yes" : "Override: No, using global";
        guiGraphics.text(font, state, x, y + 12, !hasOverride && !selected.global ? 0xFFBDBDBD : 0xFFFFFFAA);
        // selectedColor returns 24 bits, so full alpha is added for drawing.
        int swatch = 0xFF000000 | selectedColor();
        int swatchX = rightPanelX + rightPanelWidth - 28;
        int swatchY = y + 2;
        guiGraphics.fill(swatchX, swatchY, swatchX + 20, swatchY + 20, swatch);
        // Four one-pixel strips form the border around the 20 by 20 swatch.
        guiGraphics.fill(swatchX - 1, swatchY - 1, swatchX + 21, swatchY, 0xFFFFFFFF);
        guiGraphics.fill(swatchX - 1, swatchY + 20, swatchX + 21, swatchY + 21, 0xFFFFFFFF);
        guiGraphics.fill(swatchX - 1, swatchY, swatchX, swatchY + 20, 0xFFFFFFFF);
        guiGraphics.fill(swatchX + 20, swatchY, swatchX + 21, swatchY + 20, 0xFFFFFFFF);
    }

    /**
     * Collects ids from the fixed Nether list, both configs' override maps and the current biome,
     * and the set drops duplicates. The list then gets one global entry with an empty id, followed
     * by the sorted ids, skipping null or blank ones.
     */
    private void rebuildBiomeEntries() {
        Set<String> ids = new LinkedHashSet<>();
        for (String id : NETHER_BIOME_IDS) {
            ids.add(id);
        }
        if (defaults.netherLavaDustBiomeColors != null) {
            ids.addAll(defaults.netherLavaDustBiomeColors.keySet());
        }
        if (editing.netherLavaDustBiomeColors != null) {
            ids.addAll(editing.netherLavaDustBiomeColors.keySet());
        }
        // Adds the player's biome so it can be selected even when no color is stored for it.
        String currentBiome = resolveCurrentBiomeId(Minecraft.getInstance());
        if (!currentBiome.isBlank()) {
            ids.add(currentBiome);
        }
        allBiomes.clear();
        allBiomes.add(new BiomeEntry("", true));
        List<String> sorted = new ArrayList<>(ids);
        sorted.sort(Comparator.naturalOrder());
        for (String id : sorted) {
            if (id != null && !id.isBlank()) {
                allBiomes.add(new BiomeEntry(id, false));
            }
        }
    }

    /**
     * Keeps entries whose lowercase id contains the trimmed, lowercased query, then reselects the
     * previous biome if it is still listed, otherwise the first row. The global entry matches
     * against the text "default global fallback". For example, the query "Crimson" becomes
     * "crimson", which keeps minecraft:crimson_forest but drops the global entry.
     */
    private void applyFilter(String rawQuery) {
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        String previous = selectedBiomeId;
        filteredBiomes.clear();
        for (BiomeEntry entry : allBiomes) {
            String label = entry.global ? "default global fallback" : entry.id.toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !label.contains(query)) {
                continue;
            }
            filteredBiomes.add(entry);
        }
        // Defaults to the first match. Because allBiomes starts with the global entry, that is the
        // global entry whenever it matched.
        selectedIndex = filteredBiomes.isEmpty() ? -1 : 0;
        // An empty previous id means the global entry was selected; the search is skipped and the
        // first match stays selected.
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
        // Writes the resulting selection back, so a biome hidden by the filter is replaced and
        // clearing the search later does not bring it back.
        selectedBiomeId = selected == null || selected.global ? "" : selected.id;
        // The list may have shrunk, so the scroll is clamped again.
        listScroll = clampListScroll(listScroll);
        refreshLabels();
        syncSliders();
    }

    /**
     * Scrolls the least amount needed to bring selectedIndex into view; with 10 visible rows,
     * listScroll 0 and selectedIndex 14, listScroll becomes 5.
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
     * Maps a click inside the list, excluding the scrollbar strip, to a filtered index and selects
     * it. Returns false for clicks outside the list or below the last entry, so other widgets get
     * them.
     */
    private boolean clickBiomeList(double mouseX, double mouseY) {
        int x = PANEL_MARGIN;
        int top = listTop();
        int right = x + listWidth() - SCROLLBAR_WIDTH;
        if (mouseX < x || mouseX > right || mouseY < top || mouseY > listBottom()) {
            return false;
        }
        // Uses the same 4-pixel top offset as renderBiomeList; y = top + 40 gives (40 - 4) / 18 =
        // row 2.
        int row = ((int) mouseY - top - 4) / ROW_HEIGHT;
        if (row < 0 || row >= visibleRows()) {
            return false;
        }
        int index = listScroll + row;
        if (index < 0 || index >= filteredBiomes.size()) {
            return false;
        }
        selectedIndex = index;
        BiomeEntry selected = filteredBiomes.get(index);
        selectedBiomeId = selected.global ? "" : selected.id;
        refreshLabels();
        syncSliders();
        return true;
    }

    /**
     * Moves every slider knob to its getter's current value. Needed after the selection or stored
     * colors change without the slider being dragged.
     */
    private void syncSliders() {
        for (DescribedWidget described : describedWidgets) {
            if (described.widget() instanceof LabeledSlider slider) {
                slider.syncFromConfig();
            }
        }
    }

    private double selectedHue() {
        return selectedHsb()[0] * 360.0;
    }

    private double selectedSaturation() {
        return selectedHsb()[1];
    }

    private double selectedBrightness() {
        return selectedHsb()[2];
    }

    private float[] selectedHsb() {
        int color = selectedColor();
        // RGBtoHSB returns hue as a fraction in [0, 1), which selectedHue scales to degrees. For
        // black or any grey, hue and saturation come back as 0, so the last hue set here is kept
        // while the stored color still matches the one it produced.
        float[] hsb = Color.RGBtoHSB((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, null);
        // Only the RGB is compared, so another entry with the same stored color also gets this
        // cached hue.
        if (color == pickerHueRgb) {
            hsb[0] = pickerHue;
        }
        return hsb;
    }

    /**
     * Each setter reads the other two components first, so moving one slider leaves the others
     * where they were.
     */
    private void setSelectedHue(double value) {
        float[] hsb = selectedHsb();
        setSelectedHsb((float) (value / 360.0), hsb[1], hsb[2]);
    }

    private void setSelectedSaturation(double value) {
        float[] hsb = selectedHsb();
        setSelectedHsb(hsb[0], (float) value, hsb[2]);
    }

    private void setSelectedBrightness(double value) {
        float[] hsb = selectedHsb();
        setSelectedHsb(hsb[0], hsb[1], (float) value);
    }

    private void setSelectedHsb(float hue, float saturation, float brightness) {
        // Color.HSBtoRGB fills the alpha byte. The mask keeps 24 bits, matching selectedColor and
        // the equality check in selectedHsb.
        int rgb = Color.HSBtoRGB(hue, saturation, brightness) & 0x00ffffff;
        setSelectedColor(rgb);
        pickerHue = hue;
        pickerHueRgb = rgb;
    }

    /**
     * The global entry, or no selection, uses the global color. A biome without an override also
     * shows the global color, but moving a slider on it creates an override through
     * setSelectedColor.
     */
    private int selectedColor() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global || editing.netherLavaDustBiomeColors == null) {
            return editing.netherLavaDustColor & 0x00ffffff;
        }
        Integer override = editing.netherLavaDustBiomeColors.get(selected.id);
        return override == null ? editing.netherLavaDustColor & 0x00ffffff : override & 0x00ffffff;
    }

    /**
     * Writes the global color for the global entry or no selection. Otherwise it stores a
     * per-biome override, creating the map when it is absent.
     */
    private void setSelectedColor(int color) {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global) {
            editing.netherLavaDustColor = color & 0x00ffffff;
        } else {
            if (editing.netherLavaDustBiomeColors == null) {
                editing.netherLavaDustBiomeColors = new LinkedHashMap<>();
            }
            editing.netherLavaDustBiomeColors.put(selected.id, color & 0x00ffffff);
        }
        refreshLabels();
        applyPreview();
    }

    /**
     * Turning an override on copies the color currently shown, the global color, so nothing looks
     * different until a slider moves. Turning it off removes the entry, and the biome falls back
     * to the global color.
     */
    private void toggleSelectedOverride() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global) {
            return;
        }
        if (editing.netherLavaDustBiomeColors == null) {
            editing.netherLavaDustBiomeColors = new LinkedHashMap<>();
        }
        if (editing.netherLavaDustBiomeColors.containsKey(selected.id)) {
            editing.netherLavaDustBiomeColors.remove(selected.id);
        } else {
            editing.netherLavaDustBiomeColors.put(selected.id, selectedColor());
        }
        refreshLabels();
        syncSliders();
        applyPreview();
    }

    /**
     * The global entry gets back the bundled global color. A biome gets back its bundled override,
     * or loses its override when defaults has none.
     */
    private void resetSelectedColor() {
        BiomeEntry selected = selectedBiome();
        if (selected == null) {
            return;
        }
        if (selected.global) {
            editing.netherLavaDustColor = defaults.netherLavaDustColor;
        } else {
            if (editing.netherLavaDustBiomeColors == null) {
                editing.netherLavaDustBiomeColors = new LinkedHashMap<>();
            }
            Integer defaultColor = defaults.netherLavaDustBiomeColors == null
                    ? null
                    : defaults.netherLavaDustBiomeColors.get(selected.id);
            if (defaultColor == null) {
                editing.netherLavaDustBiomeColors.remove(selected.id);
            } else {
                editing.netherLavaDustBiomeColors.put(selected.id, defaultColor & 0x00ffffff);
            }
        }
        refreshLabels();
        syncSliders();
        applyPreview();
    }

    /**
     * Copies every lava dust field from defaults and replaces the biome map with a fresh copy. The
     * copy skips null keys or values and masks colors to 24 bits. The list is then rebuilt and
     * refiltered, since its ids may have changed.
     */
    private void resetAll() {
        editing.netherLavaDustEnabled = defaults.netherLavaDustEnabled;
        editing.netherLavaDustEmissive = defaults.netherLavaDustEmissive;
        editing.netherLavaDustParticleCap = defaults.netherLavaDustParticleCap;
        editing.netherLavaDustDensity = defaults.netherLavaDustDensity;
        editing.netherLavaDustSpawnRange = defaults.netherLavaDustSpawnRange;
        editing.netherLavaDustHeightRange = defaults.netherLavaDustHeightRange;
        editing.netherLavaDustSize = defaults.netherLavaDustSize;
        editing.netherLavaDustOpacity = defaults.netherLavaDustOpacity;
        editing.netherLavaDustLifetimeSeconds = defaults.netherLavaDustLifetimeSeconds;
        editing.netherLavaDustDriftSpeed = defaults.netherLavaDustDriftSpeed;
        editing.netherLavaDustUpwardSpeed = defaults.netherLavaDustUpwardSpeed;
        editing.netherLavaDustSpeedVariation = defaults.netherLavaDustSpeedVariation;
        editing.netherLavaDustDirectionDegrees = defaults.netherLavaDustDirectionDegrees;
        editing.netherLavaDustDirectionRandomness = defaults.netherLavaDustDirectionRandomness;
        editing.netherLavaDustWiggleAmplitude = defaults.netherLavaDustWiggleAmplitude;
        editing.netherLavaDustWiggleFrequency = defaults.netherLavaDustWiggleFrequency;
        editing.netherLavaDustSquish = defaults.netherLavaDustSquish;
        editing.netherLavaDustNearFadeDistance = defaults.netherLavaDustNearFadeDistance;
        editing.netherLavaDustColor = defaults.netherLavaDustColor;
        // A new map, so later edits do not write into the defaults' map.
        editing.netherLavaDustBiomeColors = new LinkedHashMap<>();
        if (defaults.netherLavaDustBiomeColors != null) {
            for (Map.Entry<String, Integer> entry : defaults.netherLavaDustBiomeColors.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    editing.netherLavaDustBiomeColors.put(entry.getKey(), entry.getValue() & 0x00ffffff);
                }
            }
        }
        rebuildBiomeEntries();
        applyFilter(searchText);
        refreshLabels();
        applyPreview();
    }

    /**
     * Rewrites button labels from the current config and selection. Each reference is checked for
     * null because only the current tab's buttons exist, and the constructor reaches this before
     * init.
     */
    private void refreshLabels() {
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal("Nether Lava Dust: " + onOff(editing.netherLavaDustEnabled)));
        }
        if (emissiveButton != null) {
            emissiveButton.setMessage(Component.literal("Emissive: " + onOff(editing.netherLavaDustEmissive)));
        }
        if (settingsTabButton != null) {
            settingsTabButton.setMessage(Component.literal((activeTab == Tab.SETTINGS ? "> " : "") + "Settings"));
        }
        if (colorsTabButton != null) {
            colorsTabButton.setMessage(Component.literal((activeTab == Tab.COLORS ? "> " : "") + "Biome Colors"));
        }
        BiomeEntry selected = selectedBiome();
        boolean global = selected == null || selected.global;
        boolean hasOverride = !global
                && editing.netherLavaDustBiomeColors != null
                && editing.netherLavaDustBiomeColors.containsKey(selected.id);
        if (overrideButton != null) {
            // Greyed out for the global entry, which has no override to toggle.
            overrideButton.active = !global;
            overrideButton.setMessage(Component.literal(global
                    ? "Global Fallback Color"
                    : hasOverride ? "Biome Color Override: ON" : "Biome Color Override: OFF"));
        }
        if (resetSelectedButton != null) {
            // Stays active for both global and biome entries, and goes inactive only when nothing
            // is selected.
            resetSelectedButton.active = selected != null;
        }
    }

    /**
     * Wraps a config field in a LabeledSlider whose text shows the value through formatValue. It
     * registers the slider as a described widget, so syncSliders and the hover text both see it.
     */
    private void addSlider(
            int x,
            int y,
            int width,
            String label,
            double min,
            double max,
            double step,
            DoubleSupplier getter,
            DoubleConsumer setter,
            String format,
            String description
    ) {
        addDescribedWidget(
                new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter, setter, value -> formatValue(format, value)),
                description
        );
    }

    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    /**
     * "%d" needs an integer argument, so that format rounds the double first; every other format
     * receives the double as is. Locale.ROOT keeps a dot as the decimal separator.
     */
    private static String formatValue(String format, double value) {
        if ("%d".equals(format)) {
            return String.format(Locale.ROOT, "%d", (int) Math.round(value));
        }
        return String.format(Locale.ROOT, format, value);
    }

    private static String onOff(boolean value) {
        return value ? "On" : "Off";
    }

    /**
     * Null when the filter matched nothing or the index is past the end of the list.
     */
    private BiomeEntry selectedBiome() {
        if (selectedIndex < 0 || selectedIndex >= filteredBiomes.size()) {
            return null;
        }
        return filteredBiomes.get(selectedIndex);
    }

    private int listWidth() {
        // One third of the screen width, held between 240 and 390 pixels.
        return Math.min(390, Math.max(240, width / 3));
    }

    private int listTop() {
        return 112;
    }

    private int listBottom() {
        // Ends 44 pixels above the bottom edge, but leaves room for at least one row on a very
        // short screen.
        return Math.max(listTop() + ROW_HEIGHT + 4, height - 44);
    }

    private int visibleRows() {
        // Height 360 gives a bottom of 316, so (316 - 112 - 6) / 18 = 11 rows; the result is never
        // below 1.
        return Math.max(1, (listBottom() - listTop() - 6) / ROW_HEIGHT);
    }

    private int clampListScroll(int scroll) {
        // The range is 0 to the entry count minus the visible rows. 20 entries with 11 visible
        // allow 0 to 9, and a list that fits allows only 0.
        return Math.max(0, Math.min(scroll, Math.max(0, filteredBiomes.size() - visibleRows())));
    }

    /**
     * Registers the widget for hover text and slider syncing as well as with the screen, and
     * returns it for the caller's field.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Returns the description of the first visible described widget under the pointer, treating
     * right and bottom edges as exclusive, or empty text when there is none.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget();
            if (widget.visible
                    && mouseX >= widget.getX()
                    && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY()
                    && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it cuts the text so that what remains,
     * plus three dots, fits within width.
     */
    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    // Outside the Nether (or without a world) the first Nether biome is used as the fallback.
    private static String resolveCurrentBiomeId(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null) {
            return NETHER_BIOME_IDS[0];
        }
        if (!minecraft.level.dimension().equals(Level.NETHER)) {
            return NETHER_BIOME_IDS[0];
        }
        BlockPos pos = minecraft.player == null ? BlockPos.ZERO : minecraft.player.blockPosition();
        return minecraft.level.getBiome(pos)
                .unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse(NETHER_BIOME_IDS[0]);
    }

    /**
     * Selects which controls init builds; the value survives init reruns.
     */
    private enum Tab {
        SETTINGS,
        COLORS
    }

    /**
     * Pairs a widget with the text shown above the panels while the pointer is over it.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * One row of the biome list; the global entry has an empty id and global set to true.
     */
    private record BiomeEntry(String id, boolean global) {
    }

    /**
     * A slider that holds a normalized 0..1 position but reads and writes real config values
     * through its getter and setter, snapping to step. The position is recomputed from the snapped
     * value after each change, so the knob jumps to the nearest allowed value.
     */
    private final class LabeledSlider extends AbstractSliderButton {
        private final Component label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final DoubleFunction<String> formatter;

        private LabeledSlider(
                int x,
                int y,
                int width,
                Component label,
                double min,
                double max,
                double step,
                DoubleSupplier getter,
                DoubleConsumer setter,
                DoubleFunction<String> formatter
        ) {
            // Starts at the field's current value, normalized into the slider range.
            super(x, y, width, 20, Component.empty(), normalized(getter.getAsDouble(), min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            // Fills in the label text, since the superclass was given an empty message.
            updateMessage();
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // setValue takes a normalized position, so one step is step / (max - min); for
                // Opacity that is 0.01 / 2 = 0.005.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // Shows the field value clamped to the slider range, so an out-of-range stored value
            // is shown as the nearest end.
            double actual = actualValue();
            setMessage(Component.literal(label.getString() + ": " + formatter.apply(actual)));
        }

        @Override
        protected void applyValue() {
            // Maps the position back to real units, snaps to the nearest step, then clamps. For
            // Density, a position of 0.4237 gives 84.74, which snaps to 84.7.
            double actual = min + value * (max - min);
            if (step > 0.0) {
                actual = Math.round(actual / step) * step;
            }
            // Clamping after snapping keeps a rounded value inside min..max.
            actual = Mth.clamp(actual, min, max);
            setter.accept(actual);
            // Moves the knob to the stored value so the knob and the field agree.
            value = normalized(actual, min, max);
            // Each change previews the whole edited config held by the outer screen.
            ExperimentalConfigManager.preview(editing);
        }

        private void syncFromConfig() {
            // Called after outside changes to the field. It sets the position directly, so
            // applyValue and the setter do not run.
            value = normalized(getter.getAsDouble(), min, max);
            updateMessage();
        }

        private double actualValue() {
            return Mth.clamp(getter.getAsDouble(), min, max);
        }

        /**
         * Returns 0 for a zero or inverted range. Otherwise it maps actual into 0..1; Upward Drift
         * 1.0 gives (1 + 2) / 8 = 0.375.
         */
        private static double normalized(double actual, double min, double max) {
            if (max <= min) {
                return 0.0;
            }
            return Mth.clamp((actual - min) / (max - min), 0.0, 1.0);
        }
    }
}

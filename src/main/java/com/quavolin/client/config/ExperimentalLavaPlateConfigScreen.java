/*
 * Edits the lava plate settings of the `editing` config in place. A biome list on the left is
 * filtered by a search box, and the controls on the right act on the selected entry. Every toggle,
 * slider move and reset writes straight into `editing` and pushes it through
 * ExperimentalConfigManager.preview, which also runs on close. `defaults` is only read, as the
 * source for resets and for the reset button's state. The selection is kept both as an index into
 * filteredBiomes and as selectedBiomeId, so rebuilding or refiltering the list can find the same
 * biome again. A synthetic entry with an empty id stands for the global settings, and a biome with
 * no key in lavaPlateBiomes is shown with the default lava plate profile.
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
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;

public final class ExperimentalLavaPlateConfigScreen extends FixedScaleScreen {
    /**
     * Pixel layout constants. ROW_HEIGHT is the height of one list row, ROW_GAP is the vertical
     * step between control rows, and SCROLLBAR_WIDTH is the strip at the list's right edge where
     * clicks do not select rows.
     */
    private static final int PANEL_MARGIN = 16;
    private static final int ROW_HEIGHT = 18;
    private static final int ROW_GAP = 26;
    private static final int SCROLLBAR_WIDTH = 8;

    /**
     * Screen that onClose returns to.
     */
    private final Screen parent;
    /**
     * Mutated in place by every control; nothing here copies it before editing.
     */
    private final ExperimentalConfig editing;
    /**
     * Only read, by resets and by defaultProfileFor; overrides taken from it are stored via copy()
     * so later edits do not reach back into it.
     */
    private final ExperimentalConfig defaults;
    /**
     * Always holds the global entry first, followed by the sorted biome ids; rebuildBiomeEntries
     * refills it and leaves filteredBiomes alone, so every caller follows it with applyFilter.
     */
    private final List<BiomeEntry> allBiomes = new ArrayList<>();
    /**
     * Subset of allBiomes in the same order; selectedIndex and listScroll both index into this
     * list.
     */
    private final List<BiomeEntry> filteredBiomes = new ArrayList<>();
    /**
     * Widgets that show hover text, checked in insertion order; cleared in init along with the
     * screen's widgets.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    private EditBox searchBox;
    /**
     * Kept outside the search box so a fresh init can restore the query into the recreated box.
     */
    private String searchText = "";
    /**
     * Index in filteredBiomes of the first visible row; kept in range by clampListScroll.
     */
    private int listScroll;
    /**
     * Set to -1 when the filter matches nothing, which makes selectedBiome return null.
     */
    private int selectedIndex;
    /**
     * Empty for the global entry or for no selection; applyFilter uses it to find the same biome
     * after the list changes.
     */
    private String selectedBiomeId = "";

    private Button enabledButton;
    private Button overrideButton;
    private Button biomeEnabledButton;
    private Button resetSelectedButton;
    /**
     * Set in init and read later by renderSelectedSummary, so drawing relies on init having run.
     */
    private int rightPanelX;
    private int rightPanelWidth;

    /**
     * Preselects the biome the player is standing in. rebuildBiomeEntries always adds that id, so
     * the empty-query filter finds and selects it; with no player, the index falls to 0, the
     * global entry. updateButtons runs here through applyFilter before any button exists, which is
     * why it null-checks each one.
     */
    private ExperimentalLavaPlateConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Lava Plates"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
        this.selectedBiomeId = resolveCurrentBiomeId(Minecraft.getInstance());
        rebuildBiomeEntries();
        applyFilter("");
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalLavaPlateConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // init can run again on resize, so the old widgets and hover entries are dropped before
        // new ones are added, and the biome list is rebuilt from the current level.
        applyFixedScaleDimensions();
        clearWidgets();
        describedWidgets.clear();
        rebuildBiomeEntries();

        int listWidth = listWidth();
        // The list width is a third of the screen, clamped to 240–390. For a width of 900 that is
        // 300, so rightPanelX = 16 + 300 + 18 = 334 and rightPanelWidth = max(260, 900 - 334 - 16)
        // = 550. The panel never goes below 260 even if that runs past the screen edge.
        rightPanelX = PANEL_MARGIN + listWidth + 18;
        rightPanelWidth = Math.max(260, this.width - rightPanelX - PANEL_MARGIN);
        int top = 58;

        searchBox = addRenderableWidget(new EditBox(this.font, PANEL_MARGIN, top, listWidth, 20, Component.literal("Search biomes")));
        searchBox.setMaxLength(160);
        // The value is restored before the responder is attached, so this does not trigger a
        // filter pass; the applyFilter call at the end of init covers it.
        searchBox.setValue(searchText);
        // Every keystroke refilters the list; a null value is treated as an empty query.
        searchBox.setResponder(value -> {
            searchText = value == null ? "" : value;
            applyFilter(searchText);
        });

        top = 58;
        int controlWidth = rightPanelWidth;
        int y = top;
        // Buttons start with an empty label. updateButtons fills in every message and active flag,
        // so its call at the end of init is required.
        enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.lavaPlateEnabled = !editing.lavaPlateEnabled;
            updateButtons();
            applyPreview();
        }).bounds(rightPanelX, y, controlWidth, 20).build(), "Global master switch for client-only plates floating on exposed lava.");
        y += ROW_GAP;

        overrideButton = addDescribedWidget(Button.builder(Component.empty(), button -> toggleSelectedOverride())
                .bounds(rightPanelX, y, controlWidth, 20).build(), "Create or remove a per-biome lava plate override for the selected biome.");
        y += ROW_GAP;
        // For a biome without an override, this creates one through ensureSelectedProfile and
        // seeds it from the default profile. So turning a biome OFF makes it explicit. The button
        // is inactive for the global entry, and setSelectedEnabled also ignores that case.
        biomeEnabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            setSelectedEnabled(!selectedProfileView().enabled);
            updateButtons();
            applyPreview();
        }).bounds(rightPanelX, y, controlWidth, 20).build(), "Enable or disable lava plate spawning in the selected biome. The global master must still be ON.");
        // The extra 10 pixels separate the toggle buttons from the two-column slider grid.
        y += ROW_GAP + 10;

        int columnGap = 8;
        // Two columns split the panel. With a width of 550, halfWidth = (550 - 8) / 2 = 271 and
        // the right column starts at 334 + 271 + 8 = 613.
        int halfWidth = (controlWidth - columnGap) / 2;
        int leftX = rightPanelX;
        int rightX = rightPanelX + halfWidth + columnGap;

        // Each slider pairs a range and step with a getter and setter on `editing`. Integer fields
        // are rounded when written, and their "%d" format is handled by formatValue.
        addSlider(leftX, y, halfWidth, "Density", 0.0, 30.0, 0.05, () -> editing.lavaPlateDensity, value -> editing.lavaPlateDensity = value, "%.2f", "How quickly qualifying lava surfaces fill with plates around the player.");
        addSlider(rightX, y, halfWidth, "Particle Cap", 0.0, 1024.0, 1.0, () -> editing.lavaPlateParticleCap, value -> editing.lavaPlateParticleCap = (int) Math.round(value), "%d", "Maximum active lava plates around the client.");
        y += ROW_GAP;
        addSlider(leftX, y, halfWidth, "Spawn Range", 4.0, 96.0, 1.0, () -> editing.lavaPlateSpawnRange, value -> editing.lavaPlateSpawnRange = value, "%.0f", "Horizontal radius around the player used to find exposed lava.");
        addSlider(rightX, y, halfWidth, "Scan Attempts", 1.0, 256.0, 1.0, () -> editing.lavaPlateScanAttempts, value -> editing.lavaPlateScanAttempts = (int) Math.round(value), "%d", "Nearby columns checked for a lava surface with at least three lava cells in its 3 by 3 area.");
        y += ROW_GAP;
        addSlider(leftX, y, halfWidth, "Size", 0.08, 1.50, 0.01, () -> editing.lavaPlateSize, value -> editing.lavaPlateSize = value, "%.2f", "Base quad size. A value near 0.25 renders about half a block wide.");
        addSlider(rightX, y, halfWidth, "Opacity", 0.0, 1.0, 0.01, () -> editing.lavaPlateOpacity, value -> editing.lavaPlateOpacity = value, "%.2f", "Opacity of the animated lava crust texture.");
        y += ROW_GAP;
        addSlider(leftX, y, halfWidth, "Lava Friction", 0.80, 0.999, 0.001, () -> editing.lavaPlateWaterFriction, value -> editing.lavaPlateWaterFriction = value, "%.3f", "Heavy damping for plate motion in lava. Lower values stop movement sooner.");
        addSlider(rightX, y, halfWidth, "Sway Amount", 0.0, 0.35, 0.005, () -> editing.lavaPlateSwayAmount, value -> editing.lavaPlateSwayAmount = value, "%.3f", "Maximum angle of the slow back-and-forth floating rock motion.");
        y += ROW_GAP;
        addSlider(leftX, y, halfWidth, "Push Radius", 0.20, 4.0, 0.05, () -> editing.lavaPlateReactionRadius, value -> editing.lavaPlateReactionRadius = value, "%.2f", "Radius around a player swimming in lava that can push a plate.");
        addSlider(rightX, y, halfWidth, "Push Strength", 0.0, 0.080, 0.001, () -> editing.lavaPlatePushStrength, value -> editing.lavaPlatePushStrength = value, "%.3f", "How strongly lava-swimming movement pushes these heavy plates.");
        y += ROW_GAP;
        addSlider(leftX, y, halfWidth, "Collision Radius", 0.05, 2.0, 0.01, () -> editing.lavaPlateSeparationRadius, value -> editing.lavaPlateSeparationRadius = value, "%.2f", "How close two lava plates can get before they separate.");
        addSlider(rightX, y, halfWidth, "Collision Strength", 0.0, 0.08, 0.001, () -> editing.lavaPlateSeparationStrength, value -> editing.lavaPlateSeparationStrength = value, "%.3f", "How strongly overlapping lava plates push away from each other.");
        y += ROW_GAP;
        addSlider(leftX, y, halfWidth, "Sway Speed", 0.001, 0.050, 0.001, () -> editing.lavaPlateSwaySpeed, value -> editing.lavaPlateSwaySpeed = value, "%.3f", "Speed of the slow floating sway cycle.");

        int buttonGap = 8;
        // Four equal buttons share the bottom row with three 8-pixel gaps. For a width of 550 each
        // is (550 - 24) / 4 = 131 wide, and the row sits 30 pixels above the screen bottom.
        int buttonWidth = (rightPanelWidth - buttonGap * 3) / 4;
        int buttonY = this.height - 30;
        resetSelectedButton = addDescribedWidget(Button.builder(Component.literal("Reset Selected"), button -> resetSelected())
                .bounds(rightPanelX, buttonY, buttonWidth, 20).build(), "Reset the selected biome override, or reset global lava plate settings if Default / Global is selected.");
        // Added without a description, so hovering it shows no help text.
        addRenderableWidget(Button.builder(Component.literal("Copy To..."), button -> openBulkApply())
                .bounds(rightPanelX + buttonWidth + buttonGap, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose())
                .bounds(rightPanelX + (buttonWidth + buttonGap) * 2, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Reset All"), button -> resetAll())
                .bounds(rightPanelX + (buttonWidth + buttonGap) * 3, buttonY, buttonWidth, 20).build());

        // applyFilter runs again because init rebuilt allBiomes. keepSelectedBiomeVisible then
        // scrolls the selection into view, and updateButtons labels the buttons that were just
        // created.
        applyFilter(searchText);
        keepSelectedBiomeVisible();
        updateButtons();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first; the title, hover help, biome list and selection summary are
        // drawn over them.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 18, 0xFFFFFFFF);
        String tooltip = hoverDescription(mouseX, mouseY);
        // The help line shows only while a described widget is hovered, trimmed to 40 pixels less
        // than the screen width.
        if (!tooltip.isBlank()) guiGraphics.centeredText(this.font, trimToWidth(tooltip, this.width - 40), this.width / 2, 32, 0xFFBDBDBD);
        renderBiomeList(guiGraphics);
        renderSelectedSummary(guiGraphics);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // List hit-testing uses the converted coordinates, while the original event goes on to the
        // widgets unchanged.
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        // Only the left button selects rows; other buttons and clicks outside a row fall through
        // to the widgets.
        if (event.button() == 0 && clickBiomeList(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double fixedMouseX = fixedMouseX(mouseX);
        double fixedMouseY = fixedMouseY(mouseY);
        // Scrolling over the list moves exactly one row per event, whatever the wheel delta,
        // because of Math.signum. A positive scrollY moves toward the top of the list.
        if (fixedMouseX >= PANEL_MARGIN && fixedMouseX <= PANEL_MARGIN + listWidth() && fixedMouseY >= listTop() && fixedMouseY <= listBottom()) {
            listScroll = clampListScroll(listScroll - (int) Math.signum(scrollY));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Closing pushes one last preview of `editing` and returns to the parent; nothing here
        // writes the config anywhere else.
        ExperimentalConfigManager.preview(editing);
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Draws the filtered rows from listScroll onward, as many as fit. The scroll is clamped first
     * because the filtered list may have shrunk since the last frame.
     */
    private void renderBiomeList(GuiGraphicsExtractor guiGraphics) {
        int x = PANEL_MARGIN;
        int width = listWidth();
        int top = listTop();
        int bottom = listBottom();
        int rowRight = x + width - SCROLLBAR_WIDTH - 2;
        guiGraphics.fill(x, top, x + width, bottom, 0x77000000);
        listScroll = clampListScroll(listScroll);
        int rows = visibleRows();
        int end = Math.min(filteredBiomes.size(), listScroll + rows);
        if (filteredBiomes.isEmpty()) guiGraphics.text(this.font, "No matches", x + 6, top + 6, 0xFFAAAAAA);
        for (int i = listScroll; i < end; i++) {
            BiomeEntry entry = filteredBiomes.get(i);
            // Rows start 4 pixels below the list top; clickBiomeList uses the same offset to map a
            // click back to a row.
            int rowY = top + 4 + (i - listScroll) * ROW_HEIGHT;
            boolean selected = i == selectedIndex;
            if (selected) guiGraphics.fill(x + 2, rowY - 1, rowRight, rowY + ROW_HEIGHT - 2, 0x88666666);
            // A biome row gets a " *" suffix and white text when ShineDefaultComparison reports
            // that its lavaPlateBiomes entry differs; the global row is never marked.
            boolean changed = !entry.global && ShineDefaultComparison.experimentalMapEntryDiffers("lavaPlateBiomes", entry.id, editing.lavaPlateBiomes);
            int color = entry.global ? 0xFFFFFFAA : changed ? 0xFFFFFFFF : 0xFFBDBDBD;
            String label = entry.global ? "Default / Global" : entry.id + (changed ? " *" : "");
            // The scissor clips long ids to the row so they do not spill over the scrollbar.
            guiGraphics.enableScissor(x + 4, rowY - 2, rowRight - 2, rowY + ROW_HEIGHT);
            guiGraphics.text(this.font, label, x + 6, rowY + 3, color);
            guiGraphics.disableScissor();
        }
        renderScrollbar(guiGraphics, x, top, bottom, width);
    }

    /**
     * Thumb height is the visible share of the list, at least 12 pixels. With a 200-pixel track,
     * 10 visible rows and 40 entries, the thumb is 200 × 10 / 40 = 50. With maxScroll 30 and
     * listScroll 15, it sits 150 × 0.5 = 75 pixels down the track.
     */
    private void renderScrollbar(GuiGraphicsExtractor guiGraphics, int x, int top, int bottom, int width) {
        int barX = x + width - SCROLLBAR_WIDTH;
        guiGraphics.fill(barX, top, x + width, bottom, 0xCC000000);
        int rows = visibleRows();
        int maxScroll = Math.max(0, filteredBiomes.size() - rows);
        int trackHeight = Math.max(1, bottom - top - 4);
        int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) rows / Math.max(rows, filteredBiomes.size()))));
        int thumbTravel = Math.max(0, trackHeight - thumbHeight);
        int thumbY = top + 2 + (maxScroll == 0 ? 0 : Math.round(thumbTravel * ((float) listScroll / maxScroll)));
        guiGraphics.fill(barX + 1, thumbY, x + width - 1, thumbY + thumbHeight, 0xFFBBBBBB);
    }

    /**
     * Two summary lines above the controls show the selected name and whether it has its own
     * override. For the global entry the status text is fixed.
     */
    private void renderSelectedSummary(GuiGraphicsExtractor guiGraphics) {
        BiomeEntry selected = selectedBiome();
        if (selected == null) return;
        int x = rightPanelX;
        int y = 42;
        // An override counts as explicit only when the id is a key in editing.lavaPlateBiomes;
        // biomes without a key are labelled as inheriting.
        boolean explicit = !selected.global && editing.lavaPlateBiomes != null && editing.lavaPlateBiomes.containsKey(selected.id);
        String label = selected.global ? "Default / Global" : selected.id;
        guiGraphics.text(this.font, trimToWidth(label, rightPanelWidth), x, y, 0xFFFFFFFF);
        String status = selected.global ? "Global fallback: OFF" : explicit ? "Override: Yes" : "Override: No, inheriting global";
        guiGraphics.text(this.font, status, x, y + 12, explicit || selected.global ? 0xFFFFFFAA : 0xFFBDBDBD);
    }

    /**
     * Maps a click to a filtered index, leaving out the scrollbar strip. With top 86 and mouseY
     * 130, row = (130 - 86 - 4) / 18 = 2, the third visible row. The int cast and integer division
     * truncate toward zero, so clicks in the 4-pixel pad above the first row also give row 0.
     */
    private boolean clickBiomeList(double mouseX, double mouseY) {
        int x = PANEL_MARGIN;
        int top = listTop();
        int right = x + listWidth() - SCROLLBAR_WIDTH;
        int bottom = listBottom();
        if (mouseX < x || mouseX > right || mouseY < top || mouseY > bottom) return false;
        int row = (int) (mouseY - top - 4) / ROW_HEIGHT;
        if (row < 0 || row >= visibleRows()) return false;
        int index = listScroll + row;
        if (index < 0 || index >= filteredBiomes.size()) return false;
        // Selecting only changes the selection and button labels; it does not push a preview.
        selectedIndex = index;
        BiomeEntry entry = filteredBiomes.get(index);
        // The global entry is stored as an empty id, matching how applyFilter treats the global
        // selection.
        selectedBiomeId = entry.global ? "" : entry.id;
        updateButtons();
        return true;
    }

    /**
     * Collects ids from the loaded level's biome registry, the built-in list, keys from both
     * override maps and the current biome. The LinkedHashSet removes duplicates before sorting.
     */
    private void rebuildBiomeEntries() {
        Set<String> ids = new LinkedHashSet<>();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level != null) {
            minecraft.level.registryAccess().lookupOrThrow(Registries.BIOME).keySet().forEach(id -> ids.add(id.toString()));
        }
        for (String id : VANILLA_BIOME_IDS) ids.add(id);
        if (defaults.lavaPlateBiomes != null) ids.addAll(defaults.lavaPlateBiomes.keySet());
        if (editing.lavaPlateBiomes != null) ids.addAll(editing.lavaPlateBiomes.keySet());
        String currentBiome = resolveCurrentBiomeId(minecraft);
        if (!currentBiome.isBlank()) ids.add(currentBiome);
        if (ids.isEmpty()) ids.add("minecraft:swamp");
        allBiomes.clear();
        // The global entry is always index 0 of allBiomes, ahead of the naturally sorted ids.
        allBiomes.add(new BiomeEntry("", true));
        List<String> sorted = new ArrayList<>(ids);
        sorted.sort(Comparator.naturalOrder());
        // Null or blank ids taken from the override maps are dropped here.
        for (String id : sorted) if (id != null && !id.isBlank()) allBiomes.add(new BiomeEntry(id, false));
    }

    /**
     * Keeps entries whose lowercased id contains the trimmed, lowercased query. The global entry
     * matches against "default global", so a query of "glob" keeps it. The selection returns to
     * the previous biome if it still matches, and otherwise falls to the first match.
     */
    private void applyFilter(String query) {
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        String previousId = selectedBiomeId;
        filteredBiomes.clear();
        for (BiomeEntry entry : allBiomes) {
            String label = entry.global ? "default global" : entry.id.toLowerCase(Locale.ROOT);
            if (normalized.isEmpty() || label.contains(normalized)) filteredBiomes.add(entry);
        }
        selectedIndex = filteredBiomes.isEmpty() ? -1 : 0;
        // If the global entry was selected, previousId is empty and this loop is skipped. The
        // first match, which is the global entry whenever it matched, stays selected.
        if (!previousId.isEmpty()) for (int i = 0; i < filteredBiomes.size(); i++) {
            BiomeEntry entry = filteredBiomes.get(i);
            if (!entry.global && previousId.equals(entry.id)) { selectedIndex = i; break; }
        }
        BiomeEntry selected = selectedBiome();
        // selectedBiomeId is overwritten with whatever is now selected. A biome hidden by the
        // search stays unselected when the query is cleared.
        selectedBiomeId = selected == null || selected.global ? "" : selected.id;
        listScroll = clampListScroll(listScroll);
        updateButtons();
    }

    /**
     * Scrolls as little as possible to show the selection. With 10 visible rows, listScroll 0 and
     * selectedIndex 14, listScroll becomes 14 - 10 + 1 = 5.
     */
    private void keepSelectedBiomeVisible() {
        if (selectedIndex < 0) return;
        int visibleRows = visibleRows();
        if (selectedIndex < listScroll) listScroll = selectedIndex;
        else if (selectedIndex >= listScroll + visibleRows) listScroll = selectedIndex - visibleRows + 1;
        listScroll = clampListScroll(listScroll);
    }

    /**
     * Relabels the buttons from the current selection and `editing`. Each button is null-checked
     * because the constructor calls this before init creates them.
     */
    private void updateButtons() {
        BiomeEntry selected = selectedBiome();
        boolean global = selected == null || selected.global;
        boolean explicit = !global && editing.lavaPlateBiomes != null && editing.lavaPlateBiomes.containsKey(selected.id);
        ExperimentalConfig.LilyPadLitterBiomeProfile view = selectedProfileView();
        if (enabledButton != null) enabledButton.setMessage(Component.literal(editing.lavaPlateEnabled ? "Lava Plates Master: ON" : "Lava Plates Master: OFF"));
        if (overrideButton != null) { overrideButton.active = !global; overrideButton.setMessage(Component.literal(global ? "Global Fallback: OFF" : explicit ? "Biome Override: ON" : "Biome Override: OFF")); }
        if (biomeEnabledButton != null) { biomeEnabledButton.active = !global; biomeEnabledButton.setMessage(Component.literal(view.enabled ? "Selected Biome: ON" : "Selected Biome: OFF")); }
        // Reset Selected is usable for the global entry, for a biome with an explicit override, or
        // when the default profile for the selection is enabled.
        if (resetSelectedButton != null) resetSelectedButton.active = global || explicit || defaultProfileFor(selected).enabled;
    }

    /**
     * Removing the override discards that biome's settings. Adding one seeds it from
     * editing.defaultLavaPlateProfile().
     */
    private void toggleSelectedOverride() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global) return;
        if (editing.lavaPlateBiomes == null) editing.lavaPlateBiomes = new LinkedHashMap<>();
        // Removing an existing key is the toggle's off direction; the key's presence is what every
        // status line reads as the override state.
        if (editing.lavaPlateBiomes.containsKey(selected.id)) editing.lavaPlateBiomes.remove(selected.id);
        else editing.lavaPlateBiomes.put(selected.id, editing.defaultLavaPlateProfile());
        updateButtons();
        applyPreview();
    }

    /**
     * For the global entry, the global fields are copied from `defaults` and the biome map is left
     * as it is. For a biome, its key follows the defaults map. The list is then rebuilt, because a
     * removed key can drop a biome that only the map listed.
     */
    private void resetSelected() {
        BiomeEntry selected = selectedBiome();
        if (selected == null) return;
        if (selected.global) {
            copyGlobalLavaPlates(defaults, editing);
        } else {
            if (editing.lavaPlateBiomes == null) editing.lavaPlateBiomes = new LinkedHashMap<>();
            ExperimentalConfig.LilyPadLitterBiomeProfile defaultProfile = defaults.lavaPlateBiomes == null ? null : defaults.lavaPlateBiomes.get(selected.id);
            // Reset restores a copy of the default override when the defaults hold one. Otherwise it
            // removes the entry, so the biome inherits the global settings.
            if (defaultProfile != null) editing.lavaPlateBiomes.put(selected.id, defaultProfile.copy());
            else editing.lavaPlateBiomes.remove(selected.id);
        }
        rebuildBiomeEntries();
        applyFilter(searchText);
        updateButtons();
        applyPreview();
    }

    /**
     * Restores the global fields and replaces the whole override map with copies of the defaults'
     * entries, skipping null keys and values.
     */
    private void resetAll() {
        copyGlobalLavaPlates(defaults, editing);
        editing.lavaPlateBiomes = new LinkedHashMap<>();
        if (defaults.lavaPlateBiomes != null) {
            for (var entry : defaults.lavaPlateBiomes.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) editing.lavaPlateBiomes.put(entry.getKey(), entry.getValue().copy());
            }
        }
        rebuildBiomeEntries();
        applyFilter(searchText);
        updateButtons();
        applyPreview();
    }

    /**
     * The source profile is copied when the button is pressed, and each chosen id gets its own
     * copy. Targets do not share one object, and existing overrides for those ids are replaced.
     * For the global entry the source is the default profile.
     */
    private void openBulkApply() {
        ExperimentalConfig.LilyPadLitterBiomeProfile source = selectedProfileView().copy();
        Minecraft.getInstance().gui.setScreen(ExperimentalBiomeBulkApplyScreen.create(this, Component.literal("Copy Lava Plates To Biomes"), selectedBiomeLabel(), bulkBiomeIds(), selectedIds -> {
            if (editing.lavaPlateBiomes == null) editing.lavaPlateBiomes = new LinkedHashMap<>();
            for (String id : selectedIds) editing.lavaPlateBiomes.put(id, source.copy());
            rebuildBiomeEntries();
            applyFilter(searchText);
            keepSelectedBiomeVisible();
            updateButtons();
            applyPreview();
        }));
    }

    /**
     * Every known biome id except the global entry, in the sorted order of allBiomes.
     */
    private List<String> bulkBiomeIds() {
        List<String> ids = new ArrayList<>();
        for (BiomeEntry entry : allBiomes) if (!entry.global && entry.id != null && !entry.id.isBlank()) ids.add(entry.id);
        return ids;
    }

    private String selectedBiomeLabel() {
        BiomeEntry selected = selectedBiome();
        return selected == null || selected.global ? "Default / Global" : selected.id;
    }

    /**
     * Read-only lookup that never adds a key. When an override exists, the live object from the
     * map is returned, so changing it changes `editing`.
     */
    private ExperimentalConfig.LilyPadLitterBiomeProfile selectedProfileView() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global || editing.lavaPlateBiomes == null) return editing.defaultLavaPlateProfile();
        ExperimentalConfig.LilyPadLitterBiomeProfile explicit = editing.lavaPlateBiomes.get(selected.id);
        return explicit == null ? editing.defaultLavaPlateProfile() : explicit;
    }

    /**
     * Unlike selectedProfileView, this inserts a default-seeded profile when the biome has no
     * override. It returns null for the global entry, so callers must rule that out first.
     */
    private ExperimentalConfig.LilyPadLitterBiomeProfile ensureSelectedProfile() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global) return null;
        if (editing.lavaPlateBiomes == null) editing.lavaPlateBiomes = new LinkedHashMap<>();
        return editing.lavaPlateBiomes.computeIfAbsent(selected.id, ignored -> editing.defaultLavaPlateProfile());
    }

    private void setSelectedEnabled(boolean enabled) {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global) return;
        ensureSelectedProfile().enabled = enabled;
    }

    /**
     * Used only to decide whether Reset Selected is active; an override found in the defaults is
     * returned as a copy.
     */
    private ExperimentalConfig.LilyPadLitterBiomeProfile defaultProfileFor(BiomeEntry selected) {
        if (selected == null || selected.global || defaults.lavaPlateBiomes == null) return defaults.defaultLavaPlateProfile();
        ExperimentalConfig.LilyPadLitterBiomeProfile profile = defaults.lavaPlateBiomes.get(selected.id);
        return profile == null ? defaults.defaultLavaPlateProfile() : profile.copy();
    }

    private void addSlider(int x, int y, int width, String label, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter, setter, value -> formatValue(format, value)), description);
    }

    /**
     * Integer formats need an int argument, so the value is rounded first. A value of 511.6 with
     * "%d" shows as 512.
     */
    private static String formatValue(String format, double value) {
        // Integer formats need an int argument, so round the slider value first.
        if ("%d".equals(format)) return String.format(Locale.ROOT, "%d", (int) Math.round(value));
        return String.format(Locale.ROOT, format, value);
    }

    private void applyPreview() { ExperimentalConfigManager.preview(editing); }
    /**
     * Null when the filter matched nothing or the index is out of range.
     */
    private BiomeEntry selectedBiome() { return selectedIndex >= 0 && selectedIndex < filteredBiomes.size() ? filteredBiomes.get(selectedIndex) : null; }
    private int listWidth() { return Math.min(390, Math.max(240, this.width / 3)); }
    private int listTop() { return 86; }
    /**
     * At least one row plus padding below the list top (86 + 22). Otherwise 44 pixels above the
     * screen bottom: a height of 300 gives 256.
     */
    private int listBottom() { return Math.max(listTop() + ROW_HEIGHT + 4, this.height - 44); }
    /**
     * With the list running from 86 to 256, (256 - 86 - 6) / 18 = 9 rows. It is never less than 1,
     * so the scroll math always has a row to work with.
     */
    private int visibleRows() { return Math.max(1, (listBottom() - listTop() - 6) / ROW_HEIGHT); }
    /**
     * Limits scroll to 0 through entries minus visible rows: 40 entries with 9 rows allow 0 to 31,
     * and a list that fits pins it to 0.
     */
    private int clampListScroll(int value) { return Math.max(0, Math.min(value, Math.max(0, filteredBiomes.size() - visibleRows()))); }

    /**
     * Registers the widget for hover help and adds it to the screen, returning it so fields can
     * keep the typed reference.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Returns the description of the first visible described widget under the mouse, using
     * half-open bounds, or an empty string, which hides the help line.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget();
            if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth() && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) return described.description();
        }
        return "";
    }

    /**
     * Drops one character at a time until the text fits the width less the ellipsis. If nothing
     * fits, only "..." is returned.
     */
    private String trimToWidth(String text, int width) {
        if (this.font.width(text) <= width) return text;
        String ellipsis = "...";
        int allowed = Math.max(0, width - this.font.width(ellipsis));
        String trimmed = text;
        while (!trimmed.isEmpty() && this.font.width(trimmed) > allowed) trimmed = trimmed.substring(0, trimmed.length() - 1);
        return trimmed + ellipsis;
    }

    /**
     * Empty when there is no level or player, or when the biome holder has no registry key.
     */
    private static String resolveCurrentBiomeId(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) return "";
        BlockPos pos = minecraft.player.blockPosition();
        return minecraft.level.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("");
    }

    /**
     * Copies the fourteen global lava plate fields but not lavaPlateBiomes. A new global field
     * needs a line here, or both resets will leave it unchanged.
     */
    private static void copyGlobalLavaPlates(ExperimentalConfig source, ExperimentalConfig target) {
        target.lavaPlateEnabled = source.lavaPlateEnabled;
        target.lavaPlateDensity = source.lavaPlateDensity;
        target.lavaPlateParticleCap = source.lavaPlateParticleCap;
        target.lavaPlateSpawnRange = source.lavaPlateSpawnRange;
        target.lavaPlateScanAttempts = source.lavaPlateScanAttempts;
        target.lavaPlateSize = source.lavaPlateSize;
        target.lavaPlateOpacity = source.lavaPlateOpacity;
        target.lavaPlateReactionRadius = source.lavaPlateReactionRadius;
        target.lavaPlatePushStrength = source.lavaPlatePushStrength;
        target.lavaPlateWaterFriction = source.lavaPlateWaterFriction;
        target.lavaPlateSeparationRadius = source.lavaPlateSeparationRadius;
        target.lavaPlateSeparationStrength = source.lavaPlateSeparationStrength;
        target.lavaPlateSwayAmount = source.lavaPlateSwayAmount;
        target.lavaPlateSwaySpeed = source.lavaPlateSwaySpeed;
    }

    /**
     * `global` marks the synthetic global entry, whose id is empty.
     */
    private record BiomeEntry(String id, boolean global) {}
    private record DescribedWidget(AbstractWidget widget, String description) {}

    /**
     * Maps one config field onto the slider's 0–1 fraction. Each value is snapped to the step and
     * clamped to the range before it is shown or stored.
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
            // The starting fraction of 0 is replaced at once by syncFromValue, which reads the
            // field.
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
            // The slider reads the field again every frame, so resets and bulk copies show up at
            // once. The handle also snaps to the stored, step-rounded value while dragging.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            double value = clamp(getter.getAsDouble());
            // The value is clamped into the range before conversion. Density 7.5 on 0–30 gives a
            // fraction of 0.25.
            this.value = (value - min) / (max - min);
            updateMessage();
        }

        private double clamp(double value) { return Math.max(min, Math.min(max, value)); }

        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // Snaps to multiples of step counted from zero, then clamps. A Density fraction of
            // 0.3337 gives 10.011, and 10.011 / 0.05 rounds to 200, so it shows 10.00. The clamp
            // catches rounding that lands past either end.
            double value = min + this.value * (max - min);
            value = Math.round(value / step) * step;
            setMessage(label.copy().append(": ").append(formatter.apply(clamp(value))));
        }

        @Override
        protected void applyValue() {
            // Uses the same snapping as the label, so the stored value matches the shown one. Each
            // move also relabels the screen's buttons and pushes a live preview.
            double value = min + this.value * (max - min);
            value = Math.round(value / step) * step;
            setter.accept(clamp(value));
            updateButtons();
            applyPreview();
        }
    }

    /**
     * Ids always added to the list, so it has biome entries even when no level is loaded.
     */
    private static final String[] VANILLA_BIOME_IDS = {
            "minecraft:nether_wastes", "minecraft:crimson_forest", "minecraft:warped_forest", "minecraft:soul_sand_valley", "minecraft:basalt_deltas",
            "minecraft:plains", "minecraft:sunflower_plains", "minecraft:forest", "minecraft:flower_forest", "minecraft:birch_forest", "minecraft:old_growth_birch_forest",
            "minecraft:dark_forest", "minecraft:taiga", "minecraft:snowy_taiga", "minecraft:old_growth_pine_taiga", "minecraft:old_growth_spruce_taiga",
            "minecraft:jungle", "minecraft:bamboo_jungle", "minecraft:sparse_jungle", "minecraft:cherry_grove", "minecraft:meadow", "minecraft:grove",
            "minecraft:savanna", "minecraft:savanna_plateau", "minecraft:windswept_savanna", "minecraft:swamp", "minecraft:mangrove_swamp", "minecraft:river", "minecraft:beach"
    };
}

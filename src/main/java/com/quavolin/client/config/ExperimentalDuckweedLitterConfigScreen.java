/*
 * Edits the duckweed settings of an ExperimentalConfig in place. It offers a global master switch,
 * global sliders, and per-biome override profiles stored in its duckweedLitterBiomes map. A
 * searchable, scrollable biome list on the left drives which override the toggle buttons act on.
 * The selection is held both as selectedIndex into filteredBiomes and as selectedBiomeId, so
 * applyFilter can find the same biome again after the list changes. Every edit writes to
 * `editing`, then calls updateButtons and applyPreview; `defaults` is only read, for list ids and
 * for resets.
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
 * init clears and recreates every widget, so state that must survive a re-layout (search text,
 * scroll, selection) lives in fields and is reapplied at the end of init.
 */
public final class ExperimentalDuckweedLitterConfigScreen extends FixedScaleScreen {
    private static final int PANEL_MARGIN = 16;
    /**
     * Height of one biome list row; clickBiomeList divides by the same value, so drawn rows and
     * clickable rows stay aligned.
     */
    private static final int ROW_HEIGHT = 18;
    /**
     * Vertical step between right-panel control rows: a 20-pixel widget plus a 6-pixel gap.
     */
    private static final int ROW_GAP = 26;
    private static final int SCROLLBAR_WIDTH = 8;

    private final Screen parent;
    /**
     * Mutated directly by every control; the sliders write its global duckweed fields, and
     * overrides live in duckweedLitterBiomes, which may be null until an action creates it.
     */
    private final ExperimentalConfig editing;
    /**
     * Only read here: it supplies extra biome ids for the list and the values restored by Reset
     * Selected and Reset All.
     */
    private final ExperimentalConfig defaults;
    /**
     * The global entry is always at index 0, followed by the sorted biome ids; rebuilt by
     * rebuildBiomeEntries.
     */
    private final List<BiomeEntry> allBiomes = new ArrayList<>();
    /**
     * selectedIndex and listScroll index into this filtered list, not into allBiomes.
     */
    private final List<BiomeEntry> filteredBiomes = new ArrayList<>();
    /**
     * Cleared in init together with the widgets, so hover text is never looked up on widgets from
     * an earlier layout.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    private EditBox searchBox;
    private String searchText = "";
    /**
     * First visible row in filteredBiomes, kept within 0 to size minus visibleRows by
     * clampListScroll.
     */
    private int listScroll;
    /**
     * Set to -1 when the search matches nothing; selectedBiome then returns null and the buttons
     * treat it like the global entry.
     */
    private int selectedIndex;
    /**
     * An empty string stands for the global entry; any other value is the id applyFilter tries to
     * select again.
     */
    private String selectedBiomeId = "";
    private Button enabledButton;
    private Button overrideButton;
    private Button biomeEnabledButton;
    private Button resetSelectedButton;
    /**
     * Set by init and read by the summary renderer; zero until init runs.
     */
    private int rightPanelX;
    private int rightPanelWidth;

    private ExperimentalDuckweedLitterConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Duckweed"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
        // Preselects the biome the player stands in, so the first applyFilter lands on it; with no
        // level or player this is empty and the global entry at index 0 stays selected.
        this.selectedBiomeId = resolveCurrentBiomeId(Minecraft.getInstance());
        rebuildBiomeEntries();
        // Runs before any widget exists; updateButtons null-checks each button for this reason.
        applyFilter("");
    }

    /**
     * Only way to build the screen, since the constructor is private.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalDuckweedLitterConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // Layout below reads this.width and this.height, so this call comes before any position
        // math.
        applyFixedScaleDimensions();
        clearWidgets();
        describedWidgets.clear();
        // Rebuilt on every init, so biome ids that appeared since construction (such as a new
        // current biome) are listed.
        rebuildBiomeEntries();

        int listWidth = listWidth();
        rightPanelX = PANEL_MARGIN + listWidth + 18;
        // The right panel is at least 260 wide, even past the screen edge. Example: width 600
        // gives list width 240, rightPanelX 16+240+18=274, and panel width max(260,
        // 600-274-16)=310.
        rightPanelWidth = Math.max(260, this.width - rightPanelX - PANEL_MARGIN);
        // The search box and the first control both start at y 58; listTop places the list 28
        // pixels lower, below the 20-pixel box.
        int y = 58;
        int top = 58;
        int controlWidth = rightPanelWidth;

        searchBox = addRenderableWidget(new EditBox(this.font, PANEL_MARGIN, y, listWidth, 20, Component.literal("Search biomes")));
        searchBox.setMaxLength(160);
        // Restored before setResponder is attached, so re-filling the box after a re-layout does
        // not trigger the responder.
        searchBox.setValue(searchText);
        searchBox.setResponder(value -> {
            // Guards against a null value so applyFilter and later searches always get a string.
            searchText = value == null ? "" : value;
            applyFilter(searchText);
        });

        enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            // Flips only the global switch; biome overrides keep their own enabled flag.
            editing.duckweedLitterEnabled = !editing.duckweedLitterEnabled;
            updateButtons();
            applyPreview();
        }).bounds(rightPanelX, top, controlWidth, 20).build(), "Global master switch for client-only duckweed floating on water.");
        top += ROW_GAP;
        overrideButton = addDescribedWidget(Button.builder(Component.empty(), button -> toggleSelectedOverride())
                .bounds(rightPanelX, top, controlWidth, 20).build(), "Create or remove a per-biome duckweed override for the selected biome.");
        top += ROW_GAP;
        biomeEnabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            // For a biome without an override, setSelectedEnabled first creates one from the
            // default profile, so this toggle can add an entry to the map. The button is inactive
            // for the global entry.
            setSelectedEnabled(!selectedProfileView().enabled);
            updateButtons();
            applyPreview();
        }).bounds(rightPanelX, top, controlWidth, 20).build(), "Enable or disable duckweed spawning in the selected biome. The global master must still be ON.");
        // Adds 10 extra pixels between the toggle rows and the slider grid.
        top += ROW_GAP + 10;

        int columnGap = 8;
        // Two slider columns share the width. Example: width 310 gives (310-8)/2=151 per column,
        // and the right column starts at rightPanelX+159.
        int halfWidth = (controlWidth - columnGap) / 2;
        int leftControl = rightPanelX;
        int rightControl = rightPanelX + halfWidth + columnGap;

        // Each slider binds to a global field of `editing`, not to the selected biome's profile,
        // so it edits the same value whatever entry is selected.
        addSlider(leftControl, top, halfWidth, "Density", 0.0, 80.0, 0.05,
                () -> editing.duckweedLitterDensity,
                value -> editing.duckweedLitterDensity = value,
                "%.2f", "How quickly valid water surfaces fill in around the player.");
        // Integer fields are rounded when written; the "%d" format is routed through formatValue,
        // which rounds first because String.format rejects a double for %d.
        addSlider(rightControl, top, halfWidth, "Particle Cap", 0.0, 8192.0, 1.0,
                () -> editing.duckweedLitterParticleCap,
                value -> editing.duckweedLitterParticleCap = (int) Math.round(value),
                "%d", "Maximum active duckweed pixels around the client.");
        top += ROW_GAP;
        addSlider(leftControl, top, halfWidth, "Spawn Range", 4.0, 96.0, 1.0,
                () -> editing.duckweedLitterSpawnRange,
                value -> editing.duckweedLitterSpawnRange = value,
                "%.0f", "Horizontal radius around the player used to find water surfaces.");
        addSlider(rightControl, top, halfWidth, "Scan Attempts", 1.0, 512.0, 1.0,
                () -> editing.duckweedLitterScanAttempts,
                value -> editing.duckweedLitterScanAttempts = (int) Math.round(value),
                "%d", "How many nearby water spots are checked per spawn attempt.");
        top += ROW_GAP;
        addSlider(leftControl, top, halfWidth, "Size", 0.006, 0.200, 0.001,
                () -> editing.duckweedLitterSize,
                value -> editing.duckweedLitterSize = value,
                "%.3f", "Base quad size for the one-pixel duckweed sprite.");
        addSlider(rightControl, top, halfWidth, "Water Friction", 0.800, 0.999, 0.001,
                () -> editing.duckweedLitterWaterFriction,
                value -> editing.duckweedLitterWaterFriction = value,
                "%.3f", "Damping for duckweed water drift; higher values glide longer.");
        top += ROW_GAP;
        addSlider(leftControl, top, halfWidth, "Push Radius", 0.200, 4.000, 0.050,
                () -> editing.duckweedLitterReactionRadius,
                value -> editing.duckweedLitterReactionRadius = value,
                "%.2f", "Radius around players, swimmers, and boats that pushes duckweed.");
        addSlider(rightControl, top, halfWidth, "Push Strength", 0.000, 0.220, 0.002,
                () -> editing.duckweedLitterPushStrength,
                value -> editing.duckweedLitterPushStrength = value,
                "%.3f", "How strongly movement pushes duckweed.");

        int buttonGap = 8;
        // Four equal buttons with three gaps. Example: width 310 gives (310-24)/4=71 each.
        int buttonWidth = (rightPanelWidth - buttonGap * 3) / 4;
        // The bottom row sits 30 pixels above the screen bottom, below listBottom, which is at
        // least 44 pixels up.
        int buttonY = this.height - 30;
        resetSelectedButton = addDescribedWidget(Button.builder(Component.literal("Reset Selected"), button -> resetSelected())
                .bounds(rightPanelX, buttonY, buttonWidth, 20).build(), "Reset the selected biome override, or reset global duckweed settings if Default / Global is selected.");
        addRenderableWidget(Button.builder(Component.literal("Copy To..."), button -> openBulkApply())
                .bounds(rightPanelX + buttonWidth + buttonGap, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(rightPanelX + (buttonWidth + buttonGap) * 2, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Reset All"), button -> resetAll())
                .bounds(rightPanelX + (buttonWidth + buttonGap) * 3, buttonY, buttonWidth, 20).build());

        // Refiltered because rebuildBiomeEntries replaced allBiomes. The selection is then
        // scrolled into view, and the labels are set now that the buttons exist.
        applyFilter(searchText);
        keepSelectedBiomeVisible();
        updateButtons();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        // The title is at y 18; the hover description goes at y 32 and is trimmed to 40 pixels
        // less than the screen width.
        guiGraphics.centeredText(font, title, width / 2, 18, 0xFFFFFFFF);
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(font, trimToWidth(description, width - 40), width / 2, 32, 0xFFBDBDBD);
        }
        // The list and summary are drawn by this class itself rather than as widgets, after the
        // superclass pass.
        renderBiomeList(guiGraphics);
        renderSelectedSummary(guiGraphics);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        // Hit tests use fixedMouseX and fixedMouseY, the same conversion mouseScrolled applies
        // before its bounds check.
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        // Only the left button can select a row; a click that lands on a row is consumed and never
        // reaches the widgets.
        if (event.button() == 0 && clickBiomeList(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fx = fixedMouseX(mouseX);
        double fy = fixedMouseY(mouseY);
        // The scroll area covers the full list width, scrollbar included, unlike clickBiomeList,
        // which stops before the scrollbar.
        if (fx >= PANEL_MARGIN && fx <= PANEL_MARGIN + listWidth() && fy >= listTop() && fy <= listBottom()) {
            // Moves one row per event, whatever the amount. Example: verticalAmount +1 gives
            // listScroll-1, showing earlier rows.
            listScroll = clampListScroll(listScroll - (int) Math.signum(verticalAmount));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        // Passes the final edit to the preview and returns to the parent; no save call is made
        // here.
        ExperimentalConfigManager.preview(editing);
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void renderBiomeList(GuiGraphicsExtractor guiGraphics) {
        int x = PANEL_MARGIN;
        int width = listWidth();
        int top = listTop();
        int bottom = listBottom();
        // Leaves SCROLLBAR_WIDTH plus 2 pixels on the right for the scrollbar.
        int contentRight = x + width - SCROLLBAR_WIDTH - 2;
        guiGraphics.fill(x, top, x + width, bottom, 0x77000000);
        // Clamped on every frame because a filter change or resize may have shrunk the list since
        // the last scroll.
        listScroll = clampListScroll(listScroll);
        int maxRows = visibleRows();
        int end = Math.min(filteredBiomes.size(), listScroll + maxRows);
        if (filteredBiomes.isEmpty()) {
            guiGraphics.text(font, "No matches", x + 6, top + 6, 0xFFAAAAAA);
        }
        for (int i = listScroll; i < end; i++) {
            BiomeEntry entry = filteredBiomes.get(i);
            // Rows start 4 pixels below the list top; clickBiomeList inverts this same formula.
            int rowY = top + 4 + (i - listScroll) * ROW_HEIGHT;
            boolean selected = i == selectedIndex;
            if (selected) {
                guiGraphics.fill(x + 2, rowY - 1, contentRight, rowY + ROW_HEIGHT - 2, 0x88666666);
            }
            // The global entry is never marked; for a biome, the map entry is compared by
            // ShineDefaultComparison, and a difference adds " *" and white text.
            boolean modified = !entry.global && ShineDefaultComparison.experimentalMapEntryDiffers(
                "duckweedLitterBiomes", entry.id, editing.duckweedLitterBiomes);
            int color = entry.global ? 0xFFFFFFAA : modified ? 0xFFFFFFFF : 0xFFBDBDBD;
            String label = entry.global ? "Default / Global" : entry.id + (modified ? " *" : "");
            // Clips each label to its row, so long ids cannot spill over the scrollbar or the next
            // row.
            guiGraphics.enableScissor(x + 4, rowY - 2, contentRight - 2, rowY + ROW_HEIGHT);
            guiGraphics.text(font, label, x + 6, rowY + 3, color);
            guiGraphics.disableScissor();
        }
        renderScrollbar(guiGraphics, x, top, bottom, width);
    }

    private void renderScrollbar(GuiGraphicsExtractor guiGraphics, int x, int top, int bottom, int width) {
        int scrollbarX = x + width - SCROLLBAR_WIDTH;
        guiGraphics.fill(scrollbarX, top, x + width, bottom, 0xCC000000);
        int rows = visibleRows();
        int maxScroll = Math.max(0, filteredBiomes.size() - rows);
        int trackHeight = Math.max(1, bottom - top - 4);
        // The thumb is proportional to visible rows over total rows, with a minimum of 12.
        // Example: track 200, 10 rows, 40 entries gives 200*0.25=50. When everything fits, the
        // ratio is 1 and the thumb fills the track.
        int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) rows / Math.max(rows, filteredBiomes.size()))));
        int travel = Math.max(0, trackHeight - thumbHeight);
        // Example: maxScroll 30, listScroll 15, travel 150 gives a thumb 75 pixels down; maxScroll
        // 0 pins it to the top and avoids dividing by zero.
        int thumbY = top + 2 + (maxScroll == 0 ? 0 : Math.round(travel * ((float) listScroll / maxScroll)));
        guiGraphics.fill(scrollbarX + 1, thumbY, x + width - 1, thumbY + thumbHeight, 0xFFBBBBBB);
    }

    private void renderSelectedSummary(GuiGraphicsExtractor guiGraphics) {
        BiomeEntry selected = selectedBiome();
        if (selected == null) return;
        int x = rightPanelX;
        int y = 42;
        // An override counts as present whenever the key exists, even if its values equal the
        // default.
        boolean hasOverride = !selected.global && editing.duckweedLitterBiomes != null && editing.duckweedLitterBiomes.containsKey(selected.id);
        String title = selected.global ? "Default / Global" : selected.id;
        guiGraphics.text(font, trimToWidth(title, rightPanelWidth), x, y, 0xFFFFFFFF);
        String state = selected.global
                ? "Global fallback: OFF"
                : hasOverride ? "Override: Yes" : "Override: No, inheriting global";
        guiGraphics.text(font, state, x, y + 12, hasOverride || selected.global ? 0xFFFFFFAA : 0xFFBDBDBD);
    }

    private boolean clickBiomeList(double mouseX, double mouseY) {
        int x = PANEL_MARGIN;
        int top = listTop();
        // The right edge stops before the scrollbar column, so clicks there fall through to super.
        int right = x + listWidth() - SCROLLBAR_WIDTH;
        if (mouseX < x || mouseX > right || mouseY < top || mouseY > listBottom()) {
            return false;
        }
        // Integer division truncates toward zero. Example: top 86, mouseY 130 gives (130-90)/18=2,
        // the third visible row. The 4-pixel strip above the first row also maps to row 0.
        int row = ((int) mouseY - top - 4) / ROW_HEIGHT;
        if (row < 0 || row >= visibleRows()) return false;
        int index = listScroll + row;
        if (index < 0 || index >= filteredBiomes.size()) return false;
        selectedIndex = index;
        BiomeEntry selected = filteredBiomes.get(index);
        // The global entry is stored as an empty id, which applyFilter reads as no biome to
        // re-find.
        selectedBiomeId = selected.global ? "" : selected.id;
        // Selection alone changes no config, so only labels are refreshed and no preview is sent.
        updateButtons();
        return true;
    }

    private void rebuildBiomeEntries() {
        // Ids can come from four sources; the set drops duplicates, and order does not matter
        // since the list is sorted below.
        Set<String> ids = new LinkedHashSet<>();
        for (String id : VANILLA_BIOME_IDS) ids.add(id);
        if (defaults.duckweedLitterBiomes != null) ids.addAll(defaults.duckweedLitterBiomes.keySet());
        if (editing.duckweedLitterBiomes != null) ids.addAll(editing.duckweedLitterBiomes.keySet());
        String currentBiome = resolveCurrentBiomeId(Minecraft.getInstance());
        // The current biome is listed even when it is not in the built-in list or either map.
        if (!currentBiome.isBlank()) ids.add(currentBiome);
        if (ids.isEmpty()) ids.add("minecraft:swamp");

        allBiomes.clear();
        // Added before sorting so the global row always stays first.
        allBiomes.add(new BiomeEntry("", true));
        List<String> sorted = new ArrayList<>(ids);
        // Plain string order, which groups ids by namespace prefix.
        sorted.sort(Comparator.naturalOrder());
        for (String id : sorted) {
            // Skips null or blank keys that either config map may hold.
            if (id == null || id.isBlank()) continue;
            allBiomes.add(new BiomeEntry(id, false));
        }
    }

    private void applyFilter(String rawQuery) {
        // Case-insensitive substring match on the trimmed query. The global entry matches against
        // "default global", so "glob" keeps it and "swamp" hides it.
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        String previous = selectedBiomeId;
        filteredBiomes.clear();
        for (BiomeEntry entry : allBiomes) {
            String label = entry.global ? "default global" : entry.id.toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !label.contains(query)) continue;
            filteredBiomes.add(entry);
        }
        // Falls back to the first match. If the global row is filtered out, that is the first
        // biome. Example: global selected, typing "river" selects minecraft:river, and it stays
        // selected after the search is cleared.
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
        // Syncs the id to whatever is now selected, so the next filter tracks this entry.
        selectedBiomeId = selected == null || selected.global ? "" : selected.id;
        // Scroll is only clamped here, not moved to the selection; init and the bulk-apply
        // callback add keepSelectedBiomeVisible for that.
        listScroll = clampListScroll(listScroll);
        updateButtons();
    }

    private void keepSelectedBiomeVisible() {
        if (selectedIndex < 0) return;
        int maxRows = visibleRows();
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
        boolean hasOverride = !global && editing.duckweedLitterBiomes != null && editing.duckweedLitterBiomes.containsKey(selected.id);
        // Either the live override or a default profile from `editing`, so the biome button shows
        // what the biome would use.
        ExperimentalConfig.LilyPadLitterBiomeProfile profile = selectedProfileView();
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal(editing.duckweedLitterEnabled ? "Duckweed Master: ON" : "Duckweed Master: OFF"));
        }
        if (overrideButton != null) {
            // For the global entry, both per-biome buttons are inactive; the biome button then
            // shows the enabled flag of editing's default profile.
            overrideButton.active = !global;
            overrideButton.setMessage(Component.literal(global ? "Global Fallback: OFF" : hasOverride ? "Biome Override: ON" : "Biome Override: OFF"));
        }
        if (biomeEnabledButton != null) {
            biomeEnabledButton.active = !global;
            biomeEnabledButton.setMessage(Component.literal(profile.enabled ? "Selected Biome: ON" : "Selected Biome: OFF"));
        }
        if (resetSelectedButton != null) {
            // Always active for the global entry. For a biome, it is active when it has an
            // override or when its profile from `defaults` is enabled.
            resetSelectedButton.active = global || hasOverride || defaultProfileFor(selected).enabled;
        }
    }

    private void toggleSelectedOverride() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global) return;
        // The map is created lazily because a config may carry none.
        if (editing.duckweedLitterBiomes == null) editing.duckweedLitterBiomes = new java.util.LinkedHashMap<>();
        if (editing.duckweedLitterBiomes.containsKey(selected.id)) {
            editing.duckweedLitterBiomes.remove(selected.id);
        } else {
            // A new override starts from editing's default profile; removing one discards its
            // values without any prompt.
            editing.duckweedLitterBiomes.put(selected.id, editing.defaultDuckweedLitterProfile());
        }
        updateButtons();
        applyPreview();
    }

    private void resetSelected() {
        BiomeEntry selected = selectedBiome();
        if (selected == null) return;
        if (selected.global) {
            // A global reset copies only the scalar global fields back and leaves every biome
            // override in place.
            copyGlobalDuckweed(defaults, editing);
        } else {
            if (editing.duckweedLitterBiomes == null) editing.duckweedLitterBiomes = new java.util.LinkedHashMap<>();
            ExperimentalConfig.LilyPadLitterBiomeProfile defaultProfile = defaults.duckweedLitterBiomes == null ? null : defaults.duckweedLitterBiomes.get(selected.id);
            // Stores a copy, so later edits to this biome cannot change `defaults`. Without a
            // default entry the override is removed and the biome inherits again.
            if (defaultProfile != null) {
                editing.duckweedLitterBiomes.put(selected.id, defaultProfile.copy());
            } else {
                editing.duckweedLitterBiomes.remove(selected.id);
            }
        }
        // Rebuilt because map keys may have changed; an id dropped from the map stays listed only
        // if another source still supplies it.
        rebuildBiomeEntries();
        applyFilter(searchText);
        updateButtons();
        applyPreview();
    }

    private void resetAll() {
        copyGlobalDuckweed(defaults, editing);
        // Replaced with a new map holding copies of the default entries, skipping null keys or
        // values; ids present only in `editing` are discarded.
        editing.duckweedLitterBiomes = new java.util.LinkedHashMap<>();
        if (defaults.duckweedLitterBiomes != null) {
            for (Map.Entry<String, ExperimentalConfig.LilyPadLitterBiomeProfile> entry : defaults.duckweedLitterBiomes.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                editing.duckweedLitterBiomes.put(entry.getKey(), entry.getValue().copy());
            }
        }
        rebuildBiomeEntries();
        applyFilter(searchText);
        updateButtons();
        applyPreview();
    }

    private void openBulkApply() {
        // Copied once when the button is pressed, so later edits to the selected profile do not
        // reach the targets. With the global entry selected, the source is editing's default
        // profile.
        ExperimentalConfig.LilyPadLitterBiomeProfile source = selectedProfileView().copy();
        Minecraft.getInstance().gui.setScreen(ExperimentalBiomeBulkApplyScreen.create(
                this,
                Component.literal("Copy Duckweed To Biomes"),
                selectedBiomeLabel(),
                bulkBiomeIds(),
                selectedIds -> {
                    if (editing.duckweedLitterBiomes == null) editing.duckweedLitterBiomes = new java.util.LinkedHashMap<>();
                    // Each target gets its own copy, so the biomes never share one mutable
                    // profile.
                    for (String id : selectedIds) editing.duckweedLitterBiomes.put(id, source.copy());
                    rebuildBiomeEntries();
                    applyFilter(searchText);
                    keepSelectedBiomeVisible();
                    updateButtons();
                    applyPreview();
                }));
    }

    /**
     * Every biome id in list order, regardless of the current search filter.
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
     * Returns the live override object when one exists, so writing to the result edits `editing`.
     * The fallback default profile is not stored in the map.
     */
    private ExperimentalConfig.LilyPadLitterBiomeProfile selectedProfileView() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global || editing.duckweedLitterBiomes == null) {
            return editing.defaultDuckweedLitterProfile();
        }
        ExperimentalConfig.LilyPadLitterBiomeProfile override = editing.duckweedLitterBiomes.get(selected.id);
        return override == null ? editing.defaultDuckweedLitterProfile() : override;
    }

    /**
     * Creates the override on first write through computeIfAbsent; returns null for the global
     * entry or no selection.
     */
    private ExperimentalConfig.LilyPadLitterBiomeProfile ensureSelectedProfile() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global) return null;
        if (editing.duckweedLitterBiomes == null) editing.duckweedLitterBiomes = new java.util.LinkedHashMap<>();
        return editing.duckweedLitterBiomes.computeIfAbsent(selected.id, ignored -> editing.defaultDuckweedLitterProfile());
    }

    private void setSelectedEnabled(boolean value) {
        BiomeEntry selected = selectedBiome();
        // The same guard as ensureSelectedProfile, so the call below never dereferences null.
        if (selected == null || selected.global) return;
        ensureSelectedProfile().enabled = value;
    }

    private ExperimentalConfig.LilyPadLitterBiomeProfile defaultProfileFor(BiomeEntry selected) {
        if (selected == null || selected.global || defaults.duckweedLitterBiomes == null) {
            return defaults.defaultDuckweedLitterProfile();
        }
        ExperimentalConfig.LilyPadLitterBiomeProfile profile = defaults.duckweedLitterBiomes.get(selected.id);
        // Returns a copy of the map entry, so callers cannot change `defaults` through it.
        return profile == null ? defaults.defaultDuckweedLitterProfile() : profile.copy();
    }

    private void addSlider(int x, int y, int width, String label, double min, double max, double step,
            DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter, setter,
                value -> formatValue(format, value)), description);
    }

    private static String formatValue(String format, double value) {
        // Rounds first so integer-backed sliders format a double through %d without an exception.
        if ("%d".equals(format)) return String.format(Locale.ROOT, "%d", (int) Math.round(value));
        return String.format(Locale.ROOT, format, value);
    }

    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    private BiomeEntry selectedBiome() {
        // Null for -1 or any index past the filtered list, which covers an empty search result.
        if (selectedIndex < 0 || selectedIndex >= filteredBiomes.size()) return null;
        return filteredBiomes.get(selectedIndex);
    }

    private int listWidth() {
        // One third of the screen width, clamped to 240..390. Example: width 900 gives 300; width
        // 1500 gives 390.
        return Math.min(390, Math.max(240, this.width / 3));
    }

    private int listTop() {
        // 58+18+10 = 86, just below the search box.
        return 58 + ROW_HEIGHT + 10;
    }

    private int listBottom() {
        // At least one row plus padding tall. Example: height 300 gives max(108, 256)=256.
        return Math.max(listTop() + ROW_HEIGHT + 4, this.height - 44);
    }

    private int visibleRows() {
        // Example: (256-86-6)/18 = 9 rows; never less than 1, so scroll math never divides by
        // zero.
        return Math.max(1, (listBottom() - listTop() - 6) / ROW_HEIGHT);
    }

    private int clampListScroll(int scroll) {
        // Example: 40 entries with 9 rows gives a scroll range of 0..31; a list that fits, or a
        // negative scroll, yields 0.
        return Math.max(0, Math.min(scroll, Math.max(0, filteredBiomes.size() - visibleRows())));
    }

    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        // Registration order sets hover priority, since hoverDescription returns the first widget
        // under the cursor.
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget();
            // Uses half-open bounds; only visibility is checked, so inactive buttons still show
            // their text.
            if (widget.visible
                    && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    private String trimToWidth(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        // Cuts one character at a time until the text plus "..." fits. If maxWidth is narrower
        // than the ellipsis, the limit is 0 and the result is "..." alone.
        int limit = Math.max(0, maxWidth - font.width(ellipsis));
        String trimmed = text;
        while (!trimmed.isEmpty() && font.width(trimmed) > limit) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + ellipsis;
    }

    private static String resolveCurrentBiomeId(Minecraft minecraft) {
        // Returns an empty string when there is no client, level or player, or when the biome has
        // no registry key; callers treat empty as no current biome.
        if (minecraft == null || minecraft.level == null || minecraft.player == null) return "";
        BlockPos pos = minecraft.player.blockPosition();
        return minecraft.level.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("");
    }

    private static void copyGlobalDuckweed(ExperimentalConfig from, ExperimentalConfig to) {
        // Copies only the global scalar fields; the biome map is left to the caller.
        to.duckweedLitterEnabled = from.duckweedLitterEnabled;
        to.duckweedLitterDensity = from.duckweedLitterDensity;
        to.duckweedLitterParticleCap = from.duckweedLitterParticleCap;
        to.duckweedLitterSpawnRange = from.duckweedLitterSpawnRange;
        to.duckweedLitterScanAttempts = from.duckweedLitterScanAttempts;
        to.duckweedLitterSize = from.duckweedLitterSize;
        to.duckweedLitterReactionRadius = from.duckweedLitterReactionRadius;
        to.duckweedLitterPushStrength = from.duckweedLitterPushStrength;
        to.duckweedLitterWaterFriction = from.duckweedLitterWaterFriction;
    }

    /**
     * The global row uses an empty id with global set to true.
     */
    private record BiomeEntry(String id, boolean global) {
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Maps a config field to the slider's 0..1 value and back. It is an inner class so applyValue
     * can call updateButtons and applyPreview.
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
            // The initial value of 0.0 is replaced at once by syncFromValue.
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
            // Reads the field again on every frame, so resets and other edits show without
            // rebuilding the widget.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            double current = clamp(getter.getAsDouble());
            // Example: Density 20 on a 0..80 range gives 0.25; out-of-range stored values are
            // clamped first.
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
                // step / (max - min) turns one field step into a slider fraction. Example:
                // Particle Cap moves 1/8192 per key press.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            double resolved = min + (this.value * (max - min));
            // Snaps to the nearest step, then clamps into range. Example: Push Radius at 0.3 gives
            // 0.2+1.14=1.34, then 26.8 steps rounded to 27, which is 1.35.
            resolved = Math.round(resolved / step) * step;
            setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            double resolved = min + (this.value * (max - min));
            resolved = Math.round(resolved / step) * step;
            // Writes the field on every slider change, then refreshes the buttons and sends a
            // preview, so each drag step is previewed at once.
            setter.accept(clamp(resolved));
            updateButtons();
            applyPreview();
        }
    }

    /**
     * Always listed, even with no override or default entry for the biome.
     */
    private static final String[] VANILLA_BIOME_IDS = {
            "minecraft:plains", "minecraft:sunflower_plains", "minecraft:forest", "minecraft:flower_forest",
            "minecraft:birch_forest", "minecraft:old_growth_birch_forest", "minecraft:dark_forest",
            "minecraft:taiga", "minecraft:snowy_taiga", "minecraft:old_growth_pine_taiga",
            "minecraft:old_growth_spruce_taiga", "minecraft:jungle", "minecraft:bamboo_jungle",
            "minecraft:sparse_jungle", "minecraft:cherry_grove", "minecraft:meadow", "minecraft:grove",
            "minecraft:savanna", "minecraft:savanna_plateau", "minecraft:windswept_savanna",
            "minecraft:swamp", "minecraft:mangrove_swamp", "minecraft:river", "minecraft:beach"
    };
}

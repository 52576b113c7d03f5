/*
 * Builds a fixed-scale settings screen that edits per-block breathing motion profiles held in an
 * ExperimentalConfig supplied by the caller. A left panel lists either the configured block IDs
 * or, while the search box holds text, registry blocks matching the query. Clicking a row adds a
 * default profile when needed, selects it and rebuilds every widget through init(). The right
 * panel's toggles, sliders and buttons write straight into the selected profile and push the
 * config to ExperimentalConfigManager.preview, requesting a chunk geometry rebuild when block
 * membership or an enabled flag changes. Layout fields set in init are shared by drawing, hit
 * testing and scrolling, so init must run before those.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.render.LevelRendererRebuilds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;

public final class ExperimentalBlockMotionConfigScreen extends FixedScaleScreen {
    private static final int PANEL_MARGIN = 26;
    private static final int PANEL_TOP = 74;
    private static final int ROW_GAP = 24;
    private static final int BLOCK_ROW_HEIGHT = 20;
    /**
     * Trimmed, lower-cased queries shorter than this list no rows; the list area shows a hint
     * instead, so "s" shows the hint while "st" runs a search.
     */
    private static final int BLOCK_SEARCH_MIN_CHARS = 2;

    private static final int ACCENT = -5599233;
    private static final int WARNING = -10645;

    private final Screen parent;
    /**
     * Edited in place: every widget writes directly into this object, and each preview is built
     * from it.
     */
    private final ExperimentalConfig editing;
    /**
     * Read only by resetAll, as the source for the master flag and the block map.
     */
    private final ExperimentalConfig defaults;
    /**
     * Built once per screen instance from the block registry and sorted by ID; it feeds both
     * search matching and the ID-to-name lookup.
     */
    private final List<BlockEntry> allBlocks = collectBlockEntries();
    /**
     * Rows currently listed, rebuilt by refreshBlockRows and indexed from blockListScroll.
     */
    private final List<BlockEntry> visibleBlockRows = new ArrayList<>();
    /**
     * Hover descriptions paired with their widgets; cleared on each init because the widgets are
     * recreated.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    /**
     * These stay null while no profile is selected, which is why refreshToggleLabels checks each
     * one.
     */
    private Button enabledButton;
    private Button profileEnabledButton;
    private Button topFacesOnlyButton;
    private EditBox blockSearchBox;
    /**
     * Kept across init calls so a selection click does not wipe the current query.
     */
    private String blockSearchText = "";
    /**
     * An empty string means no block is selected.
     */
    private String selectedBlockId = "";

    private int blockPanelX;
    private int blockPanelY;
    private int blockPanelWidth;
    private int blockPanelHeight;
    private int contentPanelX;
    private int contentPanelY;
    private int contentPanelWidth;
    private int contentPanelHeight;
    /**
     * Index of the first visible row, not a pixel offset; clampBlockScroll keeps it within the
     * list.
     */
    private int blockListScroll;

    private ExperimentalBlockMotionConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Block Motion"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalBlockMotionConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        // init runs again after every selection change, so old widgets and cached button
        // references are dropped first; without this, label updates could land on detached
        // buttons.
        clearWidgets();
        describedWidgets.clear();
        enabledButton = null;
        profileEnabledButton = null;
        topFacesOnlyButton = null;
        blockSearchBox = null;

        // The map must exist before ensureSelectedBlock, which calls containsKey on it when an ID
        // is already selected.
        ensureBlockMap();
        ensureSelectedBlock();

        int gap = 14;
        // A quarter of the width, held between 230 and 270; a width of 1280 gives 320, clamped to
        // 270, and a width of 800 gives 200, raised to 230.
        this.blockPanelWidth = Math.min(270, Math.max(230, this.width / 4));
        this.blockPanelX = PANEL_MARGIN;
        this.blockPanelY = PANEL_TOP;
        // Leaves 42 pixels at the bottom for the footer buttons placed at height - 30.
        this.blockPanelHeight = this.height - this.blockPanelY - 42;
        this.contentPanelX = this.blockPanelX + this.blockPanelWidth + gap;
        this.contentPanelY = PANEL_TOP;
        // At least 300 wide; with a width of 1280 the panel starts at 26 + 270 + 14 = 310 and
        // spans 1280 - 310 - 26 = 944.
        this.contentPanelWidth = Math.max(300, this.width - this.contentPanelX - 26);
        this.contentPanelHeight = this.blockPanelHeight;

        this.blockSearchBox = addRenderableWidget(new EditBox(
                this.font,
                this.blockPanelX + 10,
                this.blockPanelY + 27,
                this.blockPanelWidth - 20,
                BLOCK_ROW_HEIGHT,
                Component.literal("Search blocks")
        ));
        this.blockSearchBox.setMaxLength(120);
        // The responder is attached only after the saved text is restored, so restoring cannot
        // fire it; refreshBlockRows at the end of init fills the list instead.
        this.blockSearchBox.setValue(this.blockSearchText);
        this.blockSearchBox.setResponder(value -> {
            // A null value is stored as an empty string, which turns search off.
            this.blockSearchText = value == null ? "" : value;
            this.refreshBlockRows();
        });

        int x = this.contentPanelX + 12;
        int width = this.contentPanelWidth - 24;
        int columnGap = 10;
        // Two columns split by a 10-pixel gap; an inner width of 920 gives (920 - 10) / 2 = 455
        // per column, and never less than 130.
        int halfWidth = Math.max(130, (width - columnGap) / 2);
        int rightX = x + halfWidth + columnGap;
        int y = this.contentPanelY + 36;

        // Built with an empty label; refreshToggleLabels sets the ON/OFF text once every button
        // exists.
        this.enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.blockMotionEnabled = !editing.blockMotionEnabled;
            this.refreshToggleLabels();
            applyPreviewAndRebuild();
        }).bounds(x, y, width, BLOCK_ROW_HEIGHT).build(), "Master switch for the separate per-block breathing motion system. Toggling requires chunk rebuild.");
        y += ROW_GAP + 8;

        // The lambdas below capture this exact profile object, which stays valid only because
        // every path that replaces or removes the map entry calls init again.
        ExperimentalConfig.BlockMotionProfile profile = selectedProfile();
        if (profile != null) {
            this.profileEnabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
                profile.enabled = !profile.enabled;
                this.refreshToggleLabels();
                applyPreviewAndRebuild();
            }).bounds(x, y, halfWidth, BLOCK_ROW_HEIGHT).build(), "Enables or disables motion for this selected block ID. Toggling requires chunk rebuild.");

            this.topFacesOnlyButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
                profile.topFacesOnly = !profile.topFacesOnly;
                this.refreshToggleLabels();
                // Only the preview is refreshed here; unlike the enabled toggle, this change
                // requests no chunk rebuild.
                applyPreview();
            }).bounds(rightX, y, halfWidth, BLOCK_ROW_HEIGHT).build(), "Limits breathing and texture distortion to top faces only.");
            y += ROW_GAP + 4;

            // Its click handler does nothing, so it acts only as a label with a hover description.
            addDescribedWidget(Button.builder(Component.literal("Effect: Breathing"), button -> {})
                    .bounds(x, y, halfWidth, BLOCK_ROW_HEIGHT).build(), "Effect type. The current implementation is Breathing.");
            addDescribedWidget(Button.builder(Component.literal("Remove Block"), button -> this.removeSelectedBlock())
                    .bounds(rightX, y, halfWidth, BLOCK_ROW_HEIGHT).build(), "Removes this block from Block Motion and rebuilds chunks.");
            y += ROW_GAP + 12;

            // Both slider columns start at the same y and advance by ROW_GAP on their own.
            int leftY = y;
            // The range runs from 0 to 0.16 in steps of 0.002, so the slider can hold 81 distinct
            // amplitudes.
            addSlider(x, leftY, halfWidth, "Amplitude", 0.0D, 0.16D, 0.002D, () -> profile.amplitude, value -> profile.amplitude = value, "%.3f", "How far the face moves in and out, in blocks.");
            leftY += ROW_GAP;
            addSlider(x, leftY, halfWidth, "Speed", 0.0D, 4.0D, 0.05D, () -> profile.speed, value -> profile.speed = value, "%.2f", "Breathing animation speed.");
            leftY += ROW_GAP;
            addSlider(x, leftY, halfWidth, "Scale / Phase", 0.0D, 4.0D, 0.05D, () -> profile.scale, value -> profile.scale = value, "%.2f", "World-space phase variation. Higher values desync nearby blocks more.");

            int rightY = y;
            addSlider(rightX, rightY, halfWidth, "Randomness", 0.0D, 1.0D, 0.05D, () -> profile.randomness, value -> profile.randomness = value, "%.2f", "Per-block random phase offset.");
            rightY += ROW_GAP;
            addSlider(rightX, rightY, halfWidth, "Texture Distortion", 0.0D, 4.0D, 0.25D, () -> profile.textureDistortion, value -> profile.textureDistortion = value, "%.2f", "Optional whole-pixel texture wobble. 0 keeps texture stable.");
            rightY += ROW_GAP;
            addDescribedWidget(Button.builder(Component.literal("Reset Selected"), button -> this.resetSelectedProfile())
                    .bounds(rightX, rightY, halfWidth, BLOCK_ROW_HEIGHT).build(), "Restores this block's breathing settings to defaults.");
        }

        int footerGap = 8;
        // The two footer buttons split the inner width; with a width of 920 each gets (920 - 8) /
        // 2 = 456.
        int footerWidth = (width - footerGap) / 2;
        int footerY = this.height - 30;
        // The footer buttons go through addRenderableWidget and carry no hover description.
        addRenderableWidget(Button.builder(Component.literal("Reset Block Motion"), button -> this.resetAll())
                .bounds(x, footerY, footerWidth, BLOCK_ROW_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose())
                .bounds(x + footerWidth + footerGap, footerY, footerWidth, BLOCK_ROW_HEIGHT)
                .build());

        // Runs after all widgets exist so labels reach the new buttons and the list matches the
        // restored search text.
        this.refreshToggleLabels();
        this.refreshBlockRows();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        // Dark band behind the title, subtitle and hover description lines.
        guiGraphics.fill(0, 0, this.width, 46, -1442443238);
        drawPanel(guiGraphics, this.blockPanelX, this.blockPanelY, this.blockPanelX + this.blockPanelWidth, this.blockPanelY + this.blockPanelHeight, -586477286, 1720691132);
        drawPanel(guiGraphics, this.contentPanelX, this.contentPanelY, this.contentPanelX + this.contentPanelWidth, this.contentPanelY + this.contentPanelHeight, -586477286, 1720691132);

        // Divider lines under the content header and under the search box.
        guiGraphics.fill(this.contentPanelX, this.contentPanelY + 28, this.contentPanelX + this.contentPanelWidth, this.contentPanelY + 29, 866815999);
        guiGraphics.fill(this.blockPanelX, this.blockPanelY + 50, this.blockPanelX + this.blockPanelWidth, this.blockPanelY + 51, 866815999);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 14, 0xFFFFFFFF);
        guiGraphics.centeredText(this.font, "Per-block breathing motion. Block selection changes require a chunk rebuild.", this.width / 2, 29, ACCENT);
        // Shows the description of whichever described widget sits under the mouse, trimmed to the
        // screen width less 40.
        String hoveredDescription = hoverDescription(mouseX, mouseY);
        if (!hoveredDescription.isBlank()) {
            guiGraphics.centeredText(this.font, trimToWidth(hoveredDescription, this.width - 40), this.width / 2, 46, -4342339);
        }
        renderPanelHeaders(guiGraphics);
        renderBlockRows(guiGraphics, mouseX, mouseY);

        // With no profile selected, the content panel holds only the master toggle, so these hints
        // fill the empty space.
        if (selectedProfile() == null) {
            guiGraphics.text(this.font, "Search for a block on the left and click it to add a breathing profile.", this.contentPanelX + 12, this.contentPanelY + 72, -4342339);
            guiGraphics.text(this.font, "Nothing is animated by default.", this.contentPanelX + 12, this.contentPanelY + 88, -7365981);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        // Row hit tests use the converted coordinates, while the super call below still receives
        // the original event.
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        // Only the left button selects rows; a row click consumes the event before other widgets
        // see it.
        if (event.button() == 0 && clickBlockRow(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fixedMouseX = fixedMouseX(mouseX);
        double fixedMouseY = fixedMouseY(mouseY);
        if (insideBlockList(fixedMouseX, fixedMouseY)) {
            // Moves exactly one row per scroll event, whatever its size: verticalAmount 3.0 gives
            // signum 1, so scroll drops by one row.
            this.blockListScroll = clampBlockScroll(this.blockListScroll - (int) Math.signum(verticalAmount));
            return true;
        }
        // Outside the list, the unconverted coordinates are handed to the parent handler.
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        // Returns to the parent screen; edits already written into the config stay there.
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    private void renderPanelHeaders(GuiGraphicsExtractor guiGraphics) {
        // The header and subtitle switch between search mode and the configured list, following
        // the same test refreshBlockRows uses.
        guiGraphics.text(this.font, isBlockSearchActive() ? "Search Blocks" : "Configured Blocks", this.blockPanelX + 10, this.blockPanelY + 8, 0xFFFFFFFF);
        guiGraphics.text(this.font, blockPanelSubtitle(), this.blockPanelX + 10, this.blockPanelY + 20, -6313292);

        guiGraphics.text(this.font, "Breathing Blocks", this.contentPanelX + 12, this.contentPanelY + 8, 0xFFFFFFFF);
        guiGraphics.text(this.font, selectedBlockId().isBlank() ? "No block selected" : selectedBlockId(), this.contentPanelX + 12, this.contentPanelY + 20, -6313292);
    }

    private void renderBlockRows(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // Placeholder text is drawn by hand only while the box is empty and unfocused.
        if (this.blockSearchBox != null && this.blockSearchText.isBlank() && !this.blockSearchBox.isFocused()) {
            guiGraphics.text(this.font, "Search blocks...", this.blockSearchBox.getX() + 6, this.blockSearchBox.getY() + 6, -8418154, false);
        }

        // Returns before the row loop; refreshBlockRows leaves the list empty in this state
        // anyway.
        if (isBlockSearchActive() && normalizedBlockSearch().length() < BLOCK_SEARCH_MIN_CHARS) {
            guiGraphics.text(this.font, "Type at least 2 letters.", this.blockPanelX + 10, this.blockListTop() + 8, -4342339);
            guiGraphics.text(this.font, "Then click a result to add it.", this.blockPanelX + 10, this.blockListTop() + 22, -7365981);
            return;
        }

        if (this.visibleBlockRows.isEmpty()) {
            guiGraphics.text(this.font, isBlockSearchActive() ? "No matching blocks" : "No blocks configured", this.blockPanelX + 10, this.blockListTop() + 8, -5592406);
            return;
        }

        int right = this.blockPanelX + this.blockPanelWidth - 10;
        // Draws at most one screen of rows: 40 rows with scroll 5 and 20 visible draws indexes 5
        // to 24.
        int end = Math.min(this.visibleBlockRows.size(), this.blockListScroll + visibleBlockRows());
        for (int i = this.blockListScroll; i < end; i++) {
            BlockEntry entry = this.visibleBlockRows.get(i);
            int y = this.blockListTop() + (i - this.blockListScroll) * BLOCK_ROW_HEIGHT;
            boolean selected = entry.id().equals(this.selectedBlockId);
            boolean configured = editing.blockMotionBlocks.containsKey(entry.id());
            // The highlight covers only 18 of the 20 pixels, leaving a 2-pixel gap; clickBlockRow
            // still counts that gap as part of the row above it.
            boolean hovered = mouseX >= this.blockPanelX + 8
                    && mouseX < right
                    && mouseY >= y
                    && mouseY < y + BLOCK_ROW_HEIGHT - 2;
            guiGraphics.fill(
                    this.blockPanelX + 8,
                    y,
                    right,
                    y + BLOCK_ROW_HEIGHT - 2,
                    selected ? -299356089 : hovered ? -870570958 : 1712133152
            );
            // A 3-pixel stripe on the left edge marks rows that already have a profile.
            guiGraphics.fill(
                    this.blockPanelX + 8,
                    y,
                    this.blockPanelX + 11,
                    y + BLOCK_ROW_HEIGHT - 2,
                    configured ? ACCENT : 1719371669
            );
            // The name is trimmed to leave room on the right for the status suffix.
            String name = trimToWidth(entry.name(), (right - this.blockPanelX) - 56);
            guiGraphics.text(this.font, name, this.blockPanelX + 16, y + 3, configured ? 0xFFFFFFFF : -2893085);
            String suffix = rowSuffix(entry.id());
            // The suffix colour marks the state: grey for OFF, warning for WAIT, a muted tone for
            // slots and ADD.
            guiGraphics.text(this.font, suffix, right - this.font.width(suffix) - 4, y + 3, suffix.equals("OFF") ? 0xFF888888 : suffix.equals("WAIT") ? WARNING : -6313292);
        }
    }

    private boolean clickBlockRow(double mouseX, double mouseY) {
        if (!insideBlockList(mouseX, mouseY) || this.visibleBlockRows.isEmpty()) {
            return false;
        }
        // Integer division maps a position to a row; 45 pixels below the list top gives row 2.
        int row = (int) ((mouseY - this.blockListTop()) / (double) BLOCK_ROW_HEIGHT);
        int index = this.blockListScroll + row;
        // Rejects clicks on the empty space below the last row of a short list.
        if (index < 0 || index >= this.visibleBlockRows.size()) {
            return false;
        }
        selectBlock(this.visibleBlockRows.get(index).id());
        return true;
    }

    private void selectBlock(String blockId) {
        ensureBlockMap();
        // Membership is read before putIfAbsent, because afterwards the key always exists.
        boolean added = !editing.blockMotionBlocks.containsKey(blockId);
        editing.blockMotionBlocks.putIfAbsent(blockId, ExperimentalConfig.BlockMotionProfile.defaults());
        this.selectedBlockId = blockId;
        if (added) {
            // A newly added block changes chunk geometry, so it gets a rebuild; selecting an
            // existing block only refreshes the preview.
            applyPreviewAndRebuild();
        } else {
            applyPreview();
        }
        // Rebuilds the content panel so its widgets bind to the newly selected profile; the search
        // text stays, so search results remain listed.
        init();
    }

    private void removeSelectedBlock() {
        if (selectedBlockId().isBlank()) {
            return;
        }
        // After removal the selection falls to the first remaining configured block, or to none.
        editing.blockMotionBlocks.remove(this.selectedBlockId);
        this.selectedBlockId = firstConfiguredBlock();
        applyPreviewAndRebuild();
        init();
    }

    private void resetSelectedProfile() {
        ExperimentalConfig.BlockMotionProfile profile = selectedProfile();
        if (profile == null) {
            return;
        }
        // The enabled state counts as changed only when the old profile was disabled, and only
        // then is a chunk rebuild requested.
        boolean enabledChanged = !profile.enabled;
        // A new profile object replaces the old one, which is why init must rebind the widget
        // lambdas below.
        editing.blockMotionBlocks.put(this.selectedBlockId, ExperimentalConfig.BlockMotionProfile.defaults());
        applyPreview();
        if (enabledChanged) {
            rebuildChunks();
        }
        init();
    }

    private void resetAll() {
        // Worked out before the map is replaced: any existing profile counts, even when the
        // defaults restore the same IDs.
        boolean removedProfiles = editing.blockMotionBlocks != null && !editing.blockMotionBlocks.isEmpty();
        boolean enabledChanged = editing.blockMotionEnabled != defaults.blockMotionEnabled;
        editing.blockMotionEnabled = defaults.blockMotionEnabled;
        // A fresh map is filled from copy() of each default value, and null default values become
        // new default profiles.
        editing.blockMotionBlocks = new LinkedHashMap<>();
        if (defaults.blockMotionBlocks != null) {
            for (Map.Entry<String, ExperimentalConfig.BlockMotionProfile> entry : defaults.blockMotionBlocks.entrySet()) {
                editing.blockMotionBlocks.put(entry.getKey(), entry.getValue() == null ? ExperimentalConfig.BlockMotionProfile.defaults() : entry.getValue().copy());
            }
        }
        this.selectedBlockId = firstConfiguredBlock();
        applyPreview();
        // A rebuild is requested only when profiles existed or the master flag moved; otherwise
        // the preview alone is refreshed.
        if (removedProfiles || enabledChanged) {
            rebuildChunks();
        }
        init();
    }

    private void refreshBlockRows() {
        this.visibleBlockRows.clear();
        String query = normalizedBlockSearch();
        // Three cases: a long enough query lists matching registry blocks, a shorter non-blank
        // query lists nothing, and no query lists configured IDs in map order.
        if (isBlockSearchActive() && query.length() >= BLOCK_SEARCH_MIN_CHARS) {
            for (BlockEntry entry : this.allBlocks) {
                if (entry.matches(query)) {
                    this.visibleBlockRows.add(entry);
                }
            }
        } else if (!isBlockSearchActive()) {
            ensureBlockMap();
            for (String id : editing.blockMotionBlocks.keySet()) {
                BlockEntry entry = blockEntry(id);
                // An ID missing from the registry is still listed, using the ID itself as its
                // name.
                this.visibleBlockRows.add(entry == null ? new BlockEntry(id, id) : entry);
            }
        }
        // Re-clamped because the list size may have changed; if it shrinks from 40 rows to 3,
        // scroll returns to 0.
        this.blockListScroll = clampBlockScroll(this.blockListScroll);
    }

    private void refreshToggleLabels() {
        if (this.enabledButton != null) {
            this.enabledButton.setMessage(Component.literal(editing.blockMotionEnabled ? "Enable Block Motion: ON" : "Enable Block Motion: OFF"));
        }
        ExperimentalConfig.BlockMotionProfile profile = selectedProfile();
        if (this.profileEnabledButton != null && profile != null) {
            this.profileEnabledButton.setMessage(Component.literal(profile.enabled ? "Selected Block: ON" : "Selected Block: OFF"));
        }
        if (this.topFacesOnlyButton != null && profile != null) {
            this.topFacesOnlyButton.setMessage(Component.literal(profile.topFacesOnly ? "Top Faces Only: ON" : "Top Faces Only: OFF"));
        }
    }

    private void addSlider(int x, int y, int width, String name, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale.
        addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(name), min, max, step, getter, setter, value -> String.format(Locale.ROOT, format, value)), description);
    }

    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    private void applyPreviewAndRebuild() {
        applyPreview();
        rebuildChunks();
    }

    /**
     * A rebuild is requested only while a level and level renderer exist; otherwise nothing
     * happens, though the preview has already been applied.
     */
    private void rebuildChunks() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level != null && minecraft.levelRenderer != null) {
            LevelRendererRebuilds.requestChunkGeometryRebuild();
        }
    }

    private void ensureBlockMap() {
        if (editing.blockMotionBlocks == null) {
            editing.blockMotionBlocks = new LinkedHashMap<>();
        }
    }

    private void ensureSelectedBlock() {
        // Keeps the current selection only if its ID is still a key in the map; otherwise the
        // first configured block, or none, is chosen.
        if (!selectedBlockId().isBlank() && editing.blockMotionBlocks.containsKey(this.selectedBlockId)) {
            return;
        }
        this.selectedBlockId = firstConfiguredBlock();
    }

    /**
     * Returns the first key in map iteration order, or an empty string when the map is empty; the
     * loop body returns on its first pass.
     */
    private String firstConfiguredBlock() {
        ensureBlockMap();
        for (String id : editing.blockMotionBlocks.keySet()) {
            return id;
        }
        return "";
    }

    private ExperimentalConfig.BlockMotionProfile selectedProfile() {
        // Null when nothing is selected, when the map is null, or when the ID has no entry.
        return selectedBlockId().isBlank() || editing.blockMotionBlocks == null ? null : editing.blockMotionBlocks.get(this.selectedBlockId);
    }

    private String selectedBlockId() {
        return this.selectedBlockId == null ? "" : this.selectedBlockId;
    }

    private String blockPanelSubtitle() {
        if (isBlockSearchActive()) {
            return "Click a result to add/select it";
        }
        int total = editing.blockMotionBlocks == null ? 0 : editing.blockMotionBlocks.size();
        // With 18 saved profiles of which 17 are enabled, this reads "18 saved, 15/15 active
        // slots", because activeProfileCount caps at 15.
        return total + " saved, " + activeProfileCount() + "/15 active slots";
    }

    private String rowSuffix(String blockId) {
        ExperimentalConfig.BlockMotionProfile profile = editing.blockMotionBlocks == null ? null : editing.blockMotionBlocks.get(blockId);
        if (profile == null) {
            return "ADD";
        }
        if (!profile.enabled) {
            return "OFF";
        }
        int slot = activeSlotFor(blockId);
        // An enabled profile beyond the first 15 gets slot 0 and shows WAIT instead of a number.
        return slot > 0 ? "#" + slot : "WAIT";
    }

    private int activeProfileCount() {
        int count = 0;
        if (editing.blockMotionBlocks == null) {
            return 0;
        }
        for (ExperimentalConfig.BlockMotionProfile profile : editing.blockMotionBlocks.values()) {
            if (profile != null && profile.enabled) {
                count++;
            }
        }
        // Enabled profiles past 15 are left out of the count, matching the slot limit in
        // activeSlotFor.
        return Math.min(count, 15);
    }

    // Only the first 15 enabled profiles, in map order, get a slot; later ones return 0.
    private int activeSlotFor(String blockId) {
        if (editing.blockMotionBlocks == null) {
            return 0;
        }
        int slot = 1;
        for (Map.Entry<String, ExperimentalConfig.BlockMotionProfile> entry : editing.blockMotionBlocks.entrySet()) {
            ExperimentalConfig.BlockMotionProfile profile = entry.getValue();
            if (profile == null || !profile.enabled) {
                continue;
            }
            if (entry.getKey().equals(blockId)) {
                return slot <= 15 ? slot : 0;
            }
            slot++;
        }
        return 0;
    }

    private boolean isBlockSearchActive() {
        // Whitespace-only text counts as no search, so the configured list is shown instead.
        return this.blockSearchText != null && !this.blockSearchText.trim().isEmpty();
    }

    private String normalizedBlockSearch() {
        return this.blockSearchText == null ? "" : this.blockSearchText.trim().toLowerCase(Locale.ROOT);
    }

    private int blockListTop() {
        // The list starts 58 pixels below the panel top, under the divider drawn at +50.
        return this.blockPanelY + 58;
    }

    private int visibleBlockRows() {
        // With a height of 600 the panel is 484 tall and the list top is 132, so (558 - 132 - 8) /
        // 20 gives 20 rows, and never fewer than 1.
        return Math.max(1, (this.blockPanelY + this.blockPanelHeight - this.blockListTop() - 8) / BLOCK_ROW_HEIGHT);
    }

    private int clampBlockScroll(int scroll) {
        // The largest scroll is row count minus visible rows: 45 rows with 20 visible allow 0 to
        // 25, and a short list allows only 0.
        return Mth.clamp(scroll, 0, Math.max(0, this.visibleBlockRows.size() - visibleBlockRows()));
    }

    private boolean insideBlockList(double mouseX, double mouseY) {
        // Matches the horizontal span of the drawn rows and stops 8 pixels above the panel bottom.
        return mouseX >= this.blockPanelX + 8
                && mouseX < this.blockPanelX + this.blockPanelWidth - 10
                && mouseY >= this.blockListTop()
                && mouseY < this.blockPanelY + this.blockPanelHeight - 8;
    }

    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        // The description is stored before the widget is added, so hover lookup follows creation
        // order.
        this.describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    private String hoverDescription(int mouseX, int mouseY) {
        // The first visible described widget under the mouse wins; invisible ones are skipped, and
        // an empty string means no match.
        for (DescribedWidget describedWidget : this.describedWidgets) {
            AbstractWidget widget = describedWidget.widget();
            if (!widget.visible) {
                continue;
            }
            if (mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return describedWidget.description();
            }
        }
        return "";
    }

    private String trimToWidth(String text, int maxWidth) {
        if (this.font.width(text) <= maxWidth) {
            return text;
        }
        // Keeps the longest prefix that fits together with the ellipsis, so the result never
        // exceeds maxWidth when maxWidth is at least the ellipsis width.
        return this.font.plainSubstrByWidth(text, Math.max(0, maxWidth - this.font.width("..."))) + "...";
    }

    private BlockEntry blockEntry(String id) {
        // A linear scan over every registry block, used once per configured ID in
        // refreshBlockRows.
        for (BlockEntry entry : this.allBlocks) {
            if (entry.id().equals(id)) {
                return entry;
            }
        }
        return null;
    }

    private static List<BlockEntry> collectBlockEntries() {
        List<BlockEntry> blocks = new ArrayList<>();
        // The three air IDs are left out, so they can never be searched for or added.
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier key = BuiltInRegistries.BLOCK.getKey(block);
            if (key != null) {
                String id = key.toString();
                if (!"minecraft:air".equals(id) && !"minecraft:cave_air".equals(id) && !"minecraft:void_air".equals(id)) {
                    blocks.add(new BlockEntry(id, block.getName().getString()));
                }
            }
        }
        // Sorted by ID string rather than display name, so blocks from one namespace stay
        // together.
        blocks.sort(Comparator.comparing(BlockEntry::id));
        return blocks;
    }

    private static void drawPanel(GuiGraphicsExtractor guiGraphics, int x0, int y0, int x1, int y1, int fill, int border) {
        guiGraphics.fill(x0, y0, x1, y1, fill);
        // The outline is drawn over the fill's edges, so the border colour shows on top.
        drawOutline(guiGraphics, x0, y0, x1, y1, border);
    }

    private static void drawOutline(GuiGraphicsExtractor guiGraphics, int x0, int y0, int x1, int y1, int color) {
        // Four one-pixel strips along the inner edges of the rectangle.
        guiGraphics.fill(x0, y0, x1, y0 + 1, color);
        guiGraphics.fill(x0, y1 - 1, x1, y1, color);
        guiGraphics.fill(x0, y0, x0 + 1, y1, color);
        guiGraphics.fill(x1 - 1, y0, x1, y1, color);
    }

    private record BlockEntry(String id, String name) {
        private boolean matches(String query) {
            // The query arrives already trimmed and lower-cased, and it can match either the ID or
            // the display name.
            return this.id.toLowerCase(Locale.ROOT).contains(query)
                    || this.name.toLowerCase(Locale.ROOT).contains(query);
        }
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Maps the slider position in the 0..1 range onto min..max, snaps to the step and writes
     * through the setter, reading the model back each frame so outside changes such as resets show
     * up.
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
            // Starts at position 0, then syncFromValue moves it to the current model value.
            super(x, y, width, BLOCK_ROW_HEIGHT, Component.empty(), 0.0D);
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            this.syncFromValue();
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Re-reading before every frame keeps the knob in line with values changed outside the
            // slider.
            this.syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            double actual = clamp(this.getter.getAsDouble());
            // Turns the clamped value into a position: an amplitude of 0.04 on the 0 to 0.16 range
            // gives 0.25.
            this.value = (actual - this.min) / (this.max - this.min);
            this.updateMessage();
        }

        private double clamp(double value) {
            return Math.max(this.min, Math.min(this.max, value));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = this.getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && this.getter.getAsDouble() == before) {
                // The step becomes a position delta: step 0.05 over a range of 4 moves the knob by
                // 0.0125.
                setValue(this.value + (event.isLeft() ? -this.step : this.step) / (this.max - this.min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            double actual = this.min + this.value * (this.max - this.min);
            // Snaps to the nearest step: position 0.337 on 0 to 4 gives 1.348, and 1.348 / 0.05
            // rounds to 27, giving 1.35.
            actual = Math.round(actual / this.step) * this.step;
            this.setMessage(this.label.copy().append(": ").append(this.formatter.apply(clamp(actual))));
        }

        @Override
        protected void applyValue() {
            double actual = this.min + this.value * (this.max - this.min);
            actual = Math.round(actual / this.step) * this.step;
            // Slider edits only refresh the preview; none of them requests a chunk rebuild.
            this.setter.accept(clamp(actual));
            applyPreview();
        }
    }
}

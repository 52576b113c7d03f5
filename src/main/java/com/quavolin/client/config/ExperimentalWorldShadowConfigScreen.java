/*
 * Builds a two-panel settings screen that edits the world-shadow fields of an ExperimentalConfig
 * in place: the left panel lists registry blocks and toggles their membership in the
 * affected-block list, and the right panel holds toggle buttons and stepped sliders for the
 * layered field and its drift. Every edit writes straight into the editing config and hands it to
 * ExperimentalConfigManager.preview. Changes that need new chunk geometry only set a dirty flag,
 * which is flushed as one rebuild request when a mouse button is released or the screen closes.
 * Sliders read their value only when built, so the preset and reset actions call init again to
 * rebuild every widget from the updated config. init computes the panel geometry that drawing, hit
 * testing and scrolling all share, so it must run before any of them.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.render.LevelRendererRebuilds;

import java.util.ArrayList;
import java.util.Comparator;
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;

public final class ExperimentalWorldShadowConfigScreen extends FixedScaleScreen {
    private static final int MARGIN = 24;
    private static final int PANEL_TOP = 70;
    private static final int ROW_HEIGHT = 20;
    /**
     * A non-empty query shorter than this lists no blocks and shows a hint instead, and clicks in
     * the list are ignored until the query is long enough.
     */
    private static final int SEARCH_MIN = 2;
    private static final int ACCENT = 0xFF8EA8C8;

    private final Screen parent;
    /**
     * Config that every control mutates directly; the screen holds no separate working copy, so a
     * change is live as soon as applyPreview passes it on.
     */
    private final ExperimentalConfig editing;
    /**
     * Read only by resetDefaults, as the source for each world-shadow field it restores.
     */
    private final ExperimentalConfig defaults;
    /**
     * Filled once per screen instance from the block registry and sorted by id; refreshBlocks
     * filters it into visibleBlocks and never changes it.
     */
    private final List<BlockEntry> allBlocks = collectBlocks();
    private final List<BlockEntry> visibleBlocks = new ArrayList<>();
    /**
     * Widgets that carry hover text, in creation order; cleared in init because clearWidgets
     * discards the widgets these entries point to.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    private Button enabledButton;
    private Button overworldButton;
    private Button netherButton;
    private Button endButton;
    private Button brighteningButton;
    private Button animatedButton;
    private EditBox searchBox;
    /**
     * Held outside the EditBox so the query survives init rebuilding the widgets, which happens on
     * resize and after the preset and reset actions.
     */
    private String searchText = "";

    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int settingsX;
    private int settingsWidth;
    /**
     * Index in visibleBlocks of the first drawn row, kept within 0..maxScroll() by refreshBlocks
     * and mouseScrolled.
     */
    private int scroll;
    /**
     * Set when an edit needs chunk geometry rebuilt; cleared by flushChunkRebuild so a burst of
     * edits yields a single rebuild request.
     */
    private boolean previewChunksDirty;

    /**
     * Private so screens are made through create, which returns the plain Screen type.
     */
    private ExperimentalWorldShadowConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("World Shadow"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalWorldShadowConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        // init can run more than once, so old widgets and their hover entries are dropped before
        // new ones are added.
        clearWidgets();
        describedWidgets.clear();
        listX = MARGIN;
        listY = PANEL_TOP;
        // Width is a quarter of the screen held within 226..272: a width of 800 gives 200, raised
        // to 226, and 1280 gives 320, lowered to 272.
        listWidth = Math.min(272, Math.max(226, width / 4));
        // Leaves 40 pixels under the panels for the bottom button row.
        listHeight = height - PANEL_TOP - 40;
        settingsX = listX + listWidth + 13;
        // With a width of 1280, settingsX is 24 + 272 + 13 = 309 and settingsWidth is 1280 - 309 -
        // 24 = 947.
        settingsWidth = width - settingsX - MARGIN;

        searchBox = addRenderableWidget(new EditBox(font, listX + 10, listY + 29, listWidth - 20, ROW_HEIGHT,
                Component.literal("Search affected blocks")));
        searchBox.setMaxLength(120);
        searchBox.setValue(searchText);
        // Each keystroke restarts the list at its top and rebuilds visibleBlocks, since the old
        // scroll offset belongs to a different filtered list.
        searchBox.setResponder(value -> {
            searchText = value == null ? "" : value;
            scroll = 0;
            refreshBlocks();
        });

        int innerX = settingsX + 12;
        int innerW = settingsWidth - 24;
        int gap = 9;
        // Two columns split the inner width around one gap: an innerW of 923 gives half = 457 and
        // puts the right column at innerX + 466.
        int half = (innerW - gap) / 2;
        int rightX = innerX + half + gap;
        int y = listY + 34;
        // Buttons are built with empty labels; refreshLabels at the end of init fills them in from
        // the config.
        enabledButton = addDescribed(Button.builder(Component.empty(), button -> {
            editing.worldShadowEnabled = !editing.worldShadowEnabled;
            refreshLabels();
            applyPreview(true);
        }).bounds(innerX, y, innerW, ROW_HEIGHT).build(),
                "Master switch for the independent world-position shadow field.");
        y += ROW_HEIGHT + 7;
        // Four buttons share this row with three gaps between them: an innerW of 923 gives (923 -
        // 27) / 4 = 224 pixels each.
        int tripletW = (innerW - gap * 3) / 4;
        overworldButton = addDescribed(Button.builder(Component.empty(), button -> {
            editing.worldShadowOverworldEnabled = !editing.worldShadowOverworldEnabled;
            refreshLabels();
            applyPreview(true);
        }).bounds(innerX, y, tripletW, ROW_HEIGHT).build(),
                "Apply World Shadow to selected blocks in the Overworld.");
        netherButton = addDescribed(Button.builder(Component.empty(), button -> {
            editing.worldShadowNetherEnabled = !editing.worldShadowNetherEnabled;
            refreshLabels();
            applyPreview(true);
        }).bounds(innerX + tripletW + gap, y, tripletW, ROW_HEIGHT).build(),
                "Apply World Shadow in the Nether.");
        endButton = addDescribed(Button.builder(Component.empty(), button -> {
            editing.worldShadowEndEnabled = !editing.worldShadowEndEnabled;
            refreshLabels();
            applyPreview(true);
        }).bounds(innerX + (tripletW + gap) * 2, y, tripletW, ROW_HEIGHT).build(),
                "Apply World Shadow in the End.");
        brighteningButton = addDescribed(Button.builder(Component.empty(), button -> {
            editing.worldShadowBrighteningEnabled = !editing.worldShadowBrighteningEnabled;
            refreshLabels();
            applyPreview(true);
        }).bounds(innerX + (tripletW + gap) * 3, y, tripletW, ROW_HEIGHT).build(),
                "Allow the opposite side of the field to brighten the current block color. Disable for dark-only shading.");
        y += ROW_HEIGHT + 10;
        animatedButton = addDescribed(Button.builder(Component.empty(), button -> {
            editing.worldShadowAnimated = !editing.worldShadowAnimated;
            refreshLabels();
            applyPreview(true);
        }).bounds(innerX, y, innerW, ROW_HEIGHT).build(),
                "Drifting evaluates the selected-block shadow field live in Sodium's terrain shader. Static retains the chunk-baked compatibility path.");
        y += ROW_HEIGHT + 7;
        // Each slider takes a getter and a setter over one config field; the getter is read once
        // at construction to place the knob.
        addSlider(innerX, y, half, "Drift Speed", 0.0, 12.0, 0.05,
                () -> editing.worldShadowMotionSpeed, value -> editing.worldShadowMotionSpeed = value,
                "%.2f", "World blocks traveled per second by the broad shadow layer. Fine and regional detail move more slowly.");
        addSlider(rightX, y, half, "Drift Direction", 0.0, 360.0, 1.0,
                () -> editing.worldShadowMotionDirection, value -> editing.worldShadowMotionDirection = value,
                "%.0f deg", "Direction the shadow field travels across the world, measured clockwise from positive X.");
        y += ROW_HEIGHT + 7;

        addSlider(innerX, y, half, "Shadow Strength", 0.0, 1.0, 0.01,
                () -> editing.worldShadowStrength, value -> editing.worldShadowStrength = value,
                "%.2f", "Maximum relative darkening. This multiplies the current biome or texture color rather than replacing it.");
        addSlider(rightX, y, half, "Bright Strength", 0.0, 0.5, 0.01,
                () -> editing.worldShadowBrightStrength, value -> editing.worldShadowBrightStrength = value,
                "%.2f", "Maximum relative brightening when Bright Areas is enabled.");
        y += ROW_HEIGHT + 4;
        addSlider(innerX, y, half, "Fine Scale", 4.0, 64.0, 1.0,
                () -> editing.worldShadowFineScale, value -> editing.worldShadowFineScale = value,
                "%.0f", "Size of the smallest smooth detail layer in world blocks.");
        addSlider(rightX, y, half, "Fine Amount", 0.0, 2.0, 0.01,
                () -> editing.worldShadowFineAmount, value -> editing.worldShadowFineAmount = value,
                "%.2f", "Contribution of the fine layer.");
        y += ROW_HEIGHT + 4;
        addSlider(innerX, y, half, "Medium Scale", 4.0, 128.0, 1.0,
                () -> editing.worldShadowMediumScale, value -> editing.worldShadowMediumScale = value,
                "%.0f", "Size of medium terrain patches.");
        addSlider(rightX, y, half, "Medium Amount", 0.0, 2.0, 0.01,
                () -> editing.worldShadowMediumAmount, value -> editing.worldShadowMediumAmount = value,
                "%.2f", "Contribution of the medium layer.");
        y += ROW_HEIGHT + 4;
        addSlider(innerX, y, half, "Cloud Scale", 4.0, 256.0, 1.0,
                () -> editing.worldShadowCloudScale, value -> editing.worldShadowCloudScale = value,
                "%.0f", "Main broad cloud-shadow patch size.");
        addSlider(rightX, y, half, "Cloud Amount", 0.0, 2.0, 0.01,
                () -> editing.worldShadowCloudAmount, value -> editing.worldShadowCloudAmount = value,
                "%.2f", "Contribution of the broad cloud layer.");
        y += ROW_HEIGHT + 4;
        addSlider(innerX, y, half, "Regional Scale", 4.0, 1024.0, 4.0,
                () -> editing.worldShadowRegionalScale, value -> editing.worldShadowRegionalScale = value,
                "%.0f", "Size of the very broad regional brightness drift.");
        addSlider(rightX, y, half, "Regional Amount", 0.0, 2.0, 0.01,
                () -> editing.worldShadowRegionalAmount, value -> editing.worldShadowRegionalAmount = value,
                "%.2f", "Contribution of the regional layer.");
        y += ROW_HEIGHT + 4;
        addSlider(innerX, y, half, "Smoothness", 0.0, 1.0, 0.01,
                () -> editing.worldShadowSmoothness, value -> editing.worldShadowSmoothness = value,
                "%.2f", "Softens transitions so neighboring blocks read as one continuous shadow mass.");
        addSlider(rightX, y, half, "Contrast", 0.25, 4.0, 0.01,
                () -> editing.worldShadowContrast, value -> editing.worldShadowContrast = value,
                "%.2f", "Expands or compresses differences between light and shadow regions.");
        y += ROW_HEIGHT + 4;
        addSlider(innerX, y, half, "Shadow Coverage", 0.0, 1.0, 0.01,
                () -> editing.worldShadowCoverage, value -> editing.worldShadowCoverage = value,
                "%.2f", "Moves the neutral boundary to control how much terrain belongs to the darker side.");

        // The bottom row is placed from the screen height, not from y, so it stays anchored below
        // the panels whatever the slider count.
        int buttonY = height - ROW_HEIGHT - 9;
        int buttonW = (innerW - gap * 3) / 4;
        addRenderableWidget(Button.builder(Component.literal("Patch Field"), button -> setPatchField())
                .bounds(innerX, buttonY, buttonW, ROW_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.literal("Natural Blocks"), button -> restoreNaturalBlocks())
                .bounds(innerX + buttonW + gap, buttonY, buttonW, ROW_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.literal("Reset"), button -> resetDefaults())
                .bounds(innerX + (buttonW + gap) * 2, buttonY, buttonW, ROW_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(innerX + (buttonW + gap) * 3, buttonY, buttonW, ROW_HEIGHT).build());
        // Labels are set before the block list is filtered so the first frame already shows the
        // current toggle states.
        refreshLabels();
        refreshBlocks();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        drawPanel(graphics, listX, listY, listX + listWidth, listY + listHeight);
        drawPanel(graphics, settingsX, listY, settingsX + settingsWidth, listY + listHeight);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        graphics.centeredText(font, "Static or drifting layered brightness over selected terrain",
                width / 2, 29, ACCENT);
        // Only widgets registered through addDescribed have hover text; the search box and the
        // bottom row show none.
        String tip = hoverDescription(mouseX, mouseY);
        if (!tip.isBlank()) {
            graphics.centeredText(font, trim(tip, width - 42), width / 2, 46, 0xFFBDBDBD);
        }

        graphics.text(font, "Affected Blocks", listX + 10, listY + 8, 0xFFFFFFFF);
        graphics.text(font, enabledIds().size() + " enabled", listX + 10, listY + 19, 0xFF9FAAB4);
        graphics.text(font, "Layered Field & Motion", settingsX + 12, listY + 9, 0xFFFFFFFF);
        renderBlockList(graphics);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        double x = fixedMouseX(event.x());
        double y = fixedMouseY(event.y());
        // Only the left button toggles blocks, and the fixed-scale mouse position is used so hit
        // testing matches the layout computed in init.
        if (event.button() == 0 && clickBlock(x, y)) {
            return true;
        }
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Ending a drag or click is when pending chunk rebuilds are sent, so dragging a slider
        // over many steps causes only one rebuild.
        flushChunkRebuild();
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        double fixedX = fixedMouseX(x);
        double fixedY = fixedMouseY(y);
        if (fixedX >= listX && fixedX <= listX + listWidth && fixedY >= listTop() && fixedY <= listBottom()) {
            // Each scroll event moves exactly one row whatever its magnitude, since only the sign
            // of scrollY is used, and the result is clamped to 0..maxScroll().
            scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0, maxScroll());
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Pending rebuilds are flushed before switching back, because no release event reaches
        // this screen once it is gone.
        flushChunkRebuild();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void renderBlockList(GuiGraphicsExtractor graphics) {
        String query = normalizedQuery();
        // The same short-query check runs in clickBlock, so a hint screen can never be clicked
        // through to rows that are not drawn.
        if (!query.isEmpty() && query.length() < SEARCH_MIN) {
            graphics.text(font, "Type at least " + SEARCH_MIN + " letters.", listX + 10, listTop() + 8, 0xFFBDBDBD);
            return;
        }
        if (visibleBlocks.isEmpty()) {
            // An empty query lists only enabled blocks, so an empty list there means no block is
            // enabled rather than no match.
            graphics.text(font, query.isEmpty() ? "No blocks enabled" : "No matching blocks",
                    listX + 10, listTop() + 8, 0xFFAAAAAA);
            return;
        }

        // Draws at most visibleRows() rows starting at scroll; the last page may hold fewer.
        int end = Math.min(visibleBlocks.size(), scroll + visibleRows());
        // Fetched once per frame rather than per row, since enabledIds builds a new set on each
        // call.
        Set<String> enabled = enabledIds();
        for (int index = scroll; index < end; index++) {
            BlockEntry entry = visibleBlocks.get(index);
            int y = listTop() + (index - scroll) * ROW_HEIGHT;
            boolean on = enabled.contains(entry.id());
            graphics.fill(listX + 4, y, listX + listWidth - 5, y + ROW_HEIGHT - 2,
                    on ? 0x554B6686 : 0x22000000);
            graphics.text(font, on ? "ON" : "OFF", listX + 8, y + 6, on ? 0xFFAECFFF : 0xFF74808A);
            // Clips the id and name to the row so long text cannot spill past the panel edge.
            graphics.enableScissor(listX + 39, y, listX + listWidth - 7, y + ROW_HEIGHT - 1);
            graphics.text(font, entry.id(), listX + 41, y + 3, 0xFFFFFFFF);
            graphics.text(font, entry.name(), listX + 41, y + 12, 0xFF9FAAB4);
            graphics.disableScissor();
        }
    }

    /**
     * Returns true only when a drawn row was hit and toggled, letting other clicks fall through to
     * the normal widget handling.
     */
    private boolean clickBlock(double x, double y) {
        if (x < listX || x > listX + listWidth || y < listTop() || y > listBottom()) {
            return false;
        }
        String query = normalizedQuery();
        if (!query.isEmpty() && query.length() < SEARCH_MIN) {
            return false;
        }
        // Row is the offset from the list top in whole rows: a click 45 pixels below listTop()
        // gives row 2, which with scroll 10 selects index 12.
        int row = ((int) y - listTop()) / ROW_HEIGHT;
        int index = scroll + row;
        // A click in the partial strip under the last full row gives row == visibleRows() and is
        // rejected, as is any row past the end of the list.
        if (row < 0 || row >= visibleRows() || index < 0 || index >= visibleBlocks.size()) {
            return false;
        }

        // Works on the normalized ids, so toggling one block also writes back every other id
        // trimmed, lowercased and without duplicates.
        List<String> blocks = new ArrayList<>(enabledIds());
        String id = visibleBlocks.get(index).id();
        // remove returns false when the id was absent, so one call both turns a block off and
        // decides whether to add it.
        if (!blocks.remove(id)) {
            blocks.add(id);
        }
        blocks.sort(String::compareTo);
        // A new list is assigned rather than the old one edited, so a list shared with the
        // defaults or the default constant is never changed.
        editing.worldShadowBlocks = blocks;
        refreshBlocks();
        // Block membership changes chunk geometry, so a rebuild is always marked pending here.
        applyPreview(true);
        return true;
    }

    private void refreshBlocks() {
        visibleBlocks.clear();
        String query = normalizedQuery();
        // A non-empty query searches every registry block; an empty one lists only enabled blocks;
        // a one-letter query leaves the list empty.
        if (!query.isEmpty()) {
            if (query.length() >= SEARCH_MIN) {
                for (BlockEntry entry : allBlocks) {
                    if (entry.matches(query)) {
                        visibleBlocks.add(entry);
                    }
                }
            }
        } else {
            Set<String> enabled = enabledIds();
            for (BlockEntry entry : allBlocks) {
                if (enabled.contains(entry.id())) {
                    visibleBlocks.add(entry);
                }
            }
        }
        // Filtering can shrink the list, so the offset is pulled back in range to keep the last
        // page full.
        scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    /**
     * A null block list falls back to the default list; blank or null entries are skipped and the
     * rest are trimmed and lowercased, so case variants of one id count once.
     */
    private Set<String> enabledIds() {
        List<String> source = editing.worldShadowBlocks == null
                ? ExperimentalConfig.DEFAULT_WORLD_SHADOW_BLOCKS
                : editing.worldShadowBlocks;
        Set<String> ids = new LinkedHashSet<>();
        for (String id : source) {
            if (id != null && !id.isBlank()) {
                ids.add(id.trim().toLowerCase(Locale.ROOT));
            }
        }
        return ids;
    }

    /**
     * Copies the default list so later toggles edit a private list instead of the shared constant.
     */
    private void restoreNaturalBlocks() {
        editing.worldShadowBlocks = new ArrayList<>(ExperimentalConfig.DEFAULT_WORLD_SHADOW_BLOCKS);
        refreshBlocks();
        applyPreview(true);
    }

    /**
     * Overwrites only the field-shape values and leaves the switches, motion settings and block
     * list untouched.
     */
    private void setPatchField() {
        editing.worldShadowBrighteningEnabled = false;
        editing.worldShadowStrength = 0.52;
        editing.worldShadowBrightStrength = 0.0;
        editing.worldShadowFineScale = 20.0;
        editing.worldShadowFineAmount = 1.0;
        editing.worldShadowMediumScale = 50.0;
        editing.worldShadowMediumAmount = 0.0;
        editing.worldShadowCloudScale = 50.0;
        editing.worldShadowCloudAmount = 1.0;
        editing.worldShadowRegionalScale = 200.0;
        editing.worldShadowRegionalAmount = 1.0;
        editing.worldShadowSmoothness = 0.25;
        editing.worldShadowContrast = 1.35;
        editing.worldShadowCoverage = 0.50;
        refreshLabels();
        applyPreview(true);
        // The existing sliders still hold their old knob positions, so init rebuilds every widget
        // from the new values.
        init();
    }

    /**
     * Restores every world-shadow field, including motion and the block list, from defaults.
     */
    private void resetDefaults() {
        editing.worldShadowEnabled = defaults.worldShadowEnabled;
        editing.worldShadowAnimated = defaults.worldShadowAnimated;
        editing.worldShadowOverworldEnabled = defaults.worldShadowOverworldEnabled;
        editing.worldShadowNetherEnabled = defaults.worldShadowNetherEnabled;
        editing.worldShadowEndEnabled = defaults.worldShadowEndEnabled;
        editing.worldShadowBrighteningEnabled = defaults.worldShadowBrighteningEnabled;
        editing.worldShadowStrength = defaults.worldShadowStrength;
        editing.worldShadowBrightStrength = defaults.worldShadowBrightStrength;
        editing.worldShadowFineScale = defaults.worldShadowFineScale;
        editing.worldShadowFineAmount = defaults.worldShadowFineAmount;
        editing.worldShadowMediumScale = defaults.worldShadowMediumScale;
        editing.worldShadowMediumAmount = defaults.worldShadowMediumAmount;
        editing.worldShadowCloudScale = defaults.worldShadowCloudScale;
        editing.worldShadowCloudAmount = defaults.worldShadowCloudAmount;
        editing.worldShadowRegionalScale = defaults.worldShadowRegionalScale;
        editing.worldShadowRegionalAmount = defaults.worldShadowRegionalAmount;
        editing.worldShadowSmoothness = defaults.worldShadowSmoothness;
        editing.worldShadowContrast = defaults.worldShadowContrast;
        editing.worldShadowCoverage = defaults.worldShadowCoverage;
        editing.worldShadowMotionSpeed = defaults.worldShadowMotionSpeed;
        editing.worldShadowMotionDirection = defaults.worldShadowMotionDirection;
        // The block list is copied either way, so later toggles never change the defaults config
        // or the default constant.
        editing.worldShadowBlocks = defaults.worldShadowBlocks == null
                ? new ArrayList<>(ExperimentalConfig.DEFAULT_WORLD_SHADOW_BLOCKS)
                : new ArrayList<>(defaults.worldShadowBlocks);
        refreshLabels();
        refreshBlocks();
        applyPreview(true);
        // As in setPatchField, the rebuild is what moves the existing sliders to the restored
        // values.
        init();
    }

    private int listTop() {
        // Leaves 56 pixels at the top of the list panel for the title, enabled count and search
        // box.
        return listY + 56;
    }

    private int listBottom() {
        return listY + listHeight - 7;
    }

    /**
     * With a screen height of 480, listHeight is 370 and the list spans 370 - 63 = 307 pixels,
     * giving 15 rows; at least one row is reported even when the panel is tiny.
     */
    private int visibleRows() {
        return Math.max(1, (listBottom() - listTop()) / ROW_HEIGHT);
    }

    /**
     * Zero when every visible block fits, so scrolling has no effect on a short list.
     */
    private int maxScroll() {
        return Math.max(0, visibleBlocks.size() - visibleRows());
    }

    /**
     * searchText is normalized here, and BlockEntry.matches lowercases only its own side, so
     * comparisons ignore case on both sides.
     */
    private String normalizedQuery() {
        return searchText == null ? "" : searchText.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Null checks let this run safely before init has created the buttons.
     */
    private void refreshLabels() {
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal(editing.worldShadowEnabled
                    ? "World Shadow: ON" : "World Shadow: OFF"));
        }
        if (overworldButton != null) {
            overworldButton.setMessage(Component.literal(editing.worldShadowOverworldEnabled
                    ? "Overworld: ON" : "Overworld: OFF"));
        }
        if (netherButton != null) {
            netherButton.setMessage(Component.literal(editing.worldShadowNetherEnabled
                    ? "Nether: ON" : "Nether: OFF"));
        }
        if (endButton != null) {
            endButton.setMessage(Component.literal(editing.worldShadowEndEnabled
                    ? "End: ON" : "End: OFF"));
        }
        if (brighteningButton != null) {
            brighteningButton.setMessage(Component.literal(editing.worldShadowBrighteningEnabled
                    ? "Bright Areas: ON" : "Dark Only"));
        }
        if (animatedButton != null) {
            animatedButton.setMessage(Component.literal(editing.worldShadowAnimated
                    ? "Motion: DRIFTING (SODIUM)" : "Motion: STATIC"));
        }
    }

    /**
     * Wraps the printf-style format in a formatter using Locale.ROOT, so decimals show with a dot
     * in every locale.
     */
    private void addSlider(int x, int y, int width, String label, double min, double max, double step,
            DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        addDescribed(new LabeledSlider(x, y, width, Component.literal(label), min, max, step,
                getter, setter, value -> String.format(Locale.ROOT, format, value)), description);
    }

    /**
     * Each edit is previewed at once; rebuildChunks only marks a rebuild as pending for the next
     * flushChunkRebuild.
     */
    private void applyPreview(boolean rebuildChunks) {
        ExperimentalConfigManager.preview(editing);
        if (rebuildChunks) {
            previewChunksDirty = true;
        }
    }

    private void flushChunkRebuild() {
        if (!previewChunksDirty) {
            return;
        }
        // The flag is cleared before checking for a level, so edits made with no world loaded are
        // dropped rather than held until later.
        previewChunksDirty = false;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.levelRenderer != null && minecraft.level != null) {
            LevelRendererRebuilds.requestChunkGeometryRebuild();
        }
    }

    /**
     * Records the hover text before adding the widget, so its position in describedWidgets follows
     * creation order.
     */
    private <T extends AbstractWidget> T addDescribed(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Bounds are half-open, so a pixel on a shared edge belongs to the widget to its right or
     * below, and hidden widgets are skipped.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget();
            if (widget.visible
                    && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    /**
     * Text wider than the limit is cut to leave room for the ellipsis, then "..." is appended; a
     * limit narrower than the ellipsis keeps no characters.
     */
    private String trim(String text, int width) {
        return font.width(text) <= width
                ? text
                : font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    /**
     * Fills the panel, then draws a one-pixel border inside its edges on all four sides.
     */
    private static void drawPanel(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1) {
        graphics.fill(x0, y0, x1, y1, 0xDD0B111A);
        graphics.fill(x0, y0, x1, y0 + 1, 0x668EA8C8);
        graphics.fill(x0, y1 - 1, x1, y1, 0x668EA8C8);
        graphics.fill(x0, y0, x0 + 1, y1, 0x668EA8C8);
        graphics.fill(x1 - 1, y0, x1, y1, 0x668EA8C8);
    }

    /**
     * Skips any id whose path is exactly air; ids such as cave_air do not end in ":air" and are
     * kept.
     */
    private static List<BlockEntry> collectBlocks() {
        List<BlockEntry> blocks = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (id != null && !id.toString().endsWith(":air")) {
                blocks.add(new BlockEntry(id.toString(), block.getName().getString()));
            }
        }
        // Sorting by the full id groups blocks by namespace first, then by path.
        blocks.sort(Comparator.comparing(BlockEntry::id));
        return blocks;
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    private record BlockEntry(String id, String name) {
        /**
         * Matches a substring of either the id or the display name, so a query can name a block
         * either way.
         */
        private boolean matches(String query) {
            return id.toLowerCase(Locale.ROOT).contains(query)
                    || name.toLowerCase(Locale.ROOT).contains(query);
        }
    }

    /**
     * Keeps the widget's 0..1 position in sync with one config field, snapping every stored value
     * to the slider's step.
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
            // The starting position comes from the field's current value, so a slider built after
            // a preset or reset shows the new value.
            super(x, y, width, ROW_HEIGHT, Component.empty(), normalized(getter.getAsDouble(), min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            updateMessage();
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // The value before the key press is kept to detect a press that left the stored value
            // unchanged.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // One step is converted to slider units: for Drift Direction, 0..360 with step 1,
                // each press moves by 1 / 360.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // The label shows the stepped value, the same one applyValue stores, not the raw knob
            // position.
            double current = steppedValue(this.value, min, max, step);
            setMessage(Component.literal(label.getString() + ": " + formatter.apply(current)));
        }

        @Override
        protected void applyValue() {
            // After storing the stepped value, the knob is moved back onto it, so dragging snaps
            // to whole steps.
            setter.accept(steppedValue(this.value, min, max, step));
            this.value = normalized(getter.getAsDouble(), min, max);
            updateMessage();
            // While drifting is on, slider changes are previewed without a chunk rebuild; in
            // static mode each one marks a rebuild as pending.
            applyPreview(!editing.worldShadowAnimated);
        }
    }

    /**
     * An empty or inverted range gives 0: for Contrast, 0.25..4, a value of 1.35 maps to 1.1 /
     * 3.75, about 0.293.
     */
    private static double normalized(double value, double min, double max) {
        return max <= min ? 0.0 : Mth.clamp((value - min) / (max - min), 0.0, 1.0);
    }

    /**
     * Maps 0..1 to the range and rounds to the nearest step from min: for Regional Scale, 4..1024
     * step 4, a position of 0.5 gives 514, which rounds to 4 + 128 * 4 = 516; the final clamp
     * keeps the rounding inside the range.
     */
    private static double steppedValue(double normalized, double min, double max, double step) {
        double raw = min + Mth.clamp(normalized, 0.0, 1.0) * (max - min);
        if (step > 0.0) {
            raw = min + Math.round((raw - min) / step) * step;
        }
        return Mth.clamp(raw, min, max);
    }
}

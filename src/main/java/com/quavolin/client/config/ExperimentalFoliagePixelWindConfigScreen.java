/*
 * Builds a two-panel screen that edits the foliage wind fields of an ExperimentalConfig in place.
 * The left panel lists either the currently enabled block ids or, while the search box holds text,
 * matching registry blocks that toggle on click. The right panel holds toggle buttons and
 * step-snapped sliders that scroll vertically inside a clipped viewport. Each change goes straight
 * into `editing` and then through applyPreview, which marks the renderer dirty and hands the
 * edited config to the preview manager. Block-set changes and resets also request a chunk geometry
 * rebuild. Scrolling the controls works by storing a pixel offset and rerunning init, which
 * rebuilds every widget at shifted positions.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.FoliagePixelWindRenderer;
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

/**
 * Holds the mutable config being edited, layout geometry computed in init, and scroll state for
 * both panels; rendering and input handlers read the geometry that init last computed.
 */
public final class ExperimentalFoliagePixelWindConfigScreen extends FixedScaleScreen {
    private static final int PANEL_MARGIN = 26;
    private static final int PANEL_TOP = 74;
    private static final int ROW_GAP = 24;
    private static final int BLOCK_ROW_HEIGHT = 20;
    private static final int BLOCK_SCROLLBAR_WIDTH = 8;
    /**
     * A trimmed query shorter than this lists no rows and ignores row clicks, and the list shows a
     * hint instead of registry results.
     */
    private static final int BLOCK_SEARCH_MIN_CHARS = 2;
    private static final int ACCENT = 0xFF9FF2B5;
    private static final int WEATHER_ACCENT = 0xFF73D7FF;

    private final Screen parent;
    /**
     * Every control writes directly into this object; `defaults` is only read by resetDefaults.
     */
    private final ExperimentalConfig editing;
    private final ExperimentalConfig defaults;
    /**
     * Built once when the screen is constructed: all registry blocks except the three air kinds,
     * sorted by id. blockEntry scans it linearly to resolve ids.
     */
    private final List<BlockEntry> allBlocks = collectBlockEntries();
    /**
     * Holds either search matches or resolved enabled blocks, depending on the search text.
     * blockListScroll is an index into this list, not a pixel offset.
     */
    private final List<BlockEntry> visibleBlockRows = new ArrayList<>();
    /**
     * Hover descriptions in registration order; hoverDescription returns the first visible widget
     * under the pointer.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Only the toggles and sliders in the scrolling viewport; the Reset and Back buttons are never
     * added, so they are never hidden by viewport clipping.
     */
    private final Set<AbstractWidget> scrolledControlWidgets = new LinkedHashSet<>();

    private Button enabledButton;
    private Button modeButton;
    private Button groundEnabledButton;
    private Button leavesEnabledButton;
    private EditBox blockSearchBox;
    /**
     * Kept across init calls so a rebuilt search box is seeded with the previous query.
     */
    private String blockSearchText = "";
    private int blockPanelX;
    private int blockPanelY;
    private int blockPanelWidth;
    private int blockPanelHeight;
    private int contentPanelX;
    private int contentPanelY;
    private int contentPanelWidth;
    private int contentPanelHeight;
    /**
     * Index of the first drawn block row, kept in 0..(rows - visible rows) by clampBlockScroll.
     */
    private int blockListScroll;
    private boolean draggingBlockScrollbar;
    /**
     * Pixel offset of the controls, kept across init calls; controlsMaxScroll is the value
     * computed by the previous layout pass.
     */
    private int controlsScroll;
    private int controlsMaxScroll;
    private int controlsViewportTop;
    private int controlsViewportBottom;

    private ExperimentalFoliagePixelWindConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Foliage Wind"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    /**
     * Sole way to build the screen; `editing` is the instance mutated live and `defaults` supplies
     * the reset values.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalFoliagePixelWindConfigScreen(parent, editing, defaults);
    }

    /**
     * Rebuilds every widget from scratch. mouseScrolled and the clamp step below both call it
     * again, so every widget reference and per-layout list is reset first to avoid stale entries.
     */
    @Override
    protected void init() {
        applyFixedScaleDimensions();
        clearWidgets();
        // Without this, hover lookups would also match widgets removed by clearWidgets.
        describedWidgets.clear();
        scrolledControlWidgets.clear();
        enabledButton = null;
        modeButton = null;
        groundEnabledButton = null;
        leavesEnabledButton = null;
        blockSearchBox = null;
        draggingBlockScrollbar = false;

        int panelGap = 14;
        // A quarter of the width, held to 220..250: width 960 gives 240, width 800 gives 200,
        // raised to 220.
        blockPanelWidth = Math.min(250, Math.max(220, width / 4));
        blockPanelX = PANEL_MARGIN;
        blockPanelY = PANEL_TOP;
        // Leaves 42 px at the bottom for the Reset/Back row placed at height - 30.
        blockPanelHeight = height - blockPanelY - 42;

        contentPanelX = blockPanelX + blockPanelWidth + panelGap;
        contentPanelY = PANEL_TOP;
        // The controls panel takes the remaining width beside the block panel, but never less than
        // 280.
        contentPanelWidth = Math.max(280, width - contentPanelX - PANEL_MARGIN);
        contentPanelHeight = blockPanelHeight;

        this.blockSearchBox = addRenderableWidget(new EditBox(this.font, blockPanelX + 10, blockPanelY + 27, blockPanelWidth - 20, 20, Component.literal("Search blocks")));
        this.blockSearchBox.setMaxLength(120);
        this.blockSearchBox.setValue(this.blockSearchText);
        // Each edit re-filters the block list immediately. A null value is stored as empty, which
        // turns search mode off.
        this.blockSearchBox.setResponder(value -> {
            this.blockSearchText = value == null ? "" : value;
            refreshBlockRows();
        });

        int innerX = contentPanelX + 12;
        int innerWidth = contentPanelWidth - 24;
        int columnGap = 10;
        // Two equal columns with a 10 px gap. For example, innerWidth 600 gives (600 - 10) / 2 =
        // 295 per column, and the right column starts 305 px right of innerX.
        int columnWidth = Math.max(130, (innerWidth - columnGap) / 2);
        int rightX = innerX + columnWidth + columnGap;

        int buttonY = height - 30;
        controlsViewportTop = contentPanelY + 36;
        // The viewport ends 8 px above the button row or 6 px above the panel bottom, whichever is
        // higher.
        controlsViewportBottom = Math.min(buttonY - 8, contentPanelY + contentPanelHeight - 6);
        // Clamped against the maximum from the previous pass; on first open controlsMaxScroll is
        // 0, so the offset starts at 0.
        controlsScroll = Mth.clamp(controlsScroll, 0, controlsMaxScroll);

        // Marks where the scrolling controls begin in describedWidgets, so only widgets added
        // after this point join scrolledControlWidgets.
        int describedBeforeControls = describedWidgets.size();
        // Every control row is positioned relative to this shifted top, so one offset moves the
        // whole column.
        int top = controlsViewportTop - controlsScroll;
        this.enabledButton = addDescribedWidget(new PanelButton(innerX, top, innerWidth, 20, Component.empty(), ACCENT, button -> {
            this.editing.foliagePixelWindEnabled = !this.editing.foliagePixelWindEnabled;
            refreshToggleLabels();
            applyPreview();
        }), "Master switch for foliage wind on selected block textures.");
        this.modeButton = addDescribedWidget(new PanelButton(innerX, top + 24, innerWidth, 20, Component.empty(), WEATHER_ACCENT, button -> {
            // Only 1 maps to 0; any other stored value, not just 0, becomes 1 (Smooth).
            this.editing.foliagePixelWindMode = this.editing.foliagePixelWindMode == 1 ? 0 : 1;
            refreshToggleLabels();
            applyPreview();
        }), "Switches between whole-pixel texture displacement and smooth motion.");
        int categoryY = top + 48;
        this.groundEnabledButton = addDescribedWidget(new PanelButton(innerX, categoryY, columnWidth, 20, Component.empty(), 0xFF9FD67A, button -> {
            this.editing.foliagePixelWindGroundEnabled = !this.editing.foliagePixelWindGroundEnabled;
            refreshToggleLabels();
            applyPreview();
        }), "Enables rooted wind motion for grass, flowers, crops, vines, and other ground foliage.");
        this.leavesEnabledButton = addDescribedWidget(new PanelButton(rightX, categoryY, columnWidth, 20, Component.empty(), 0xFF78CFA8, button -> {
            this.editing.foliagePixelWindLeavesEnabled = !this.editing.foliagePixelWindLeavesEnabled;
            refreshToggleLabels();
            applyPreview();
        }), "Enables the separate lower-intensity canopy motion for leaf blocks.");

        // Category buttons occupy top+48..top+68, so sliders start 16 px below the next 24 px row
        // step.
        int sliderTop = top + 72 + 16;
        int leftY = sliderTop;
        // Each slider gets a range, snap step, getter/setter pair bound to one config field, and a
        // format pattern used for its label.
        addSlider(innerX, leftY, columnWidth, "Ground Strength", 0.0D, 2.0D, 0.05D, () -> this.editing.foliagePixelWindStrength, value -> this.editing.foliagePixelWindStrength = value, "%.2f", "Strength of rooted grass and plant movement. Leaves use their own strength.");
        leftY += ROW_GAP;
        addSlider(innerX, leftY, columnWidth, "Speed", 0.0D, 20.0D, 0.05D, () -> this.editing.foliagePixelWindSpeed, value -> this.editing.foliagePixelWindSpeed = value, "%.2f", "Base rate for wind movement.");
        leftY += ROW_GAP;
        addSlider(innerX, leftY, columnWidth, "Anim FPS", 0.0D, 240.0D, 1.0D, () -> this.editing.foliagePixelWindFrameRate, value -> this.editing.foliagePixelWindFrameRate = value, "%.0f", "Animation sample rate. 0 leaves smooth motion uncapped.");
        leftY += ROW_GAP;
        addSlider(innerX, leftY, columnWidth, "Ground Max Offset", 0.0D, 8.0D, 0.25D, () -> this.editing.foliagePixelWindMaxOffset, value -> this.editing.foliagePixelWindMaxOffset = value, "%.2f", "Maximum displacement for grass and ground plants.");
        leftY += ROW_GAP;
        addSlider(innerX, leftY, columnWidth, "Ground Weather Strength", 0.0D, 6.0D, 0.05D, () -> this.editing.foliagePixelWindWeatherStrengthBoost, value -> this.editing.foliagePixelWindWeatherStrengthBoost = value, "%.2f", "Extra ground-foliage strength added by rain or thunder.");
        leftY += ROW_GAP;
        addSlider(innerX, leftY, columnWidth, "Weather Speed", 0.0D, 40.0D, 0.05D, () -> this.editing.foliagePixelWindWeatherSpeedBoost, value -> this.editing.foliagePixelWindWeatherSpeedBoost = value, "%.2f", "Extra animation speed added by rain or thunder.");
        leftY += ROW_GAP;
        addSlider(innerX, leftY, columnWidth, "Ground Weather Offset", 0.0D, 32.0D, 0.25D, () -> this.editing.foliagePixelWindWeatherMaxOffsetBoost, value -> this.editing.foliagePixelWindWeatherMaxOffsetBoost = value, "%.2f", "Extra ground-foliage offset added by rain or thunder.");
        leftY += ROW_GAP;
        addSlider(innerX, leftY, columnWidth, "Direction", 0.0D, 360.0D, 5.0D, () -> this.editing.foliagePixelWindDirection, value -> this.editing.foliagePixelWindDirection = value, "%.0f", "Texture-space direction for wind drift.");
        leftY += ROW_GAP;
        addSlider(innerX, leftY, columnWidth, "Gust Var", 0.0D, 1.0D, 0.05D, () -> this.editing.foliagePixelWindGust, value -> this.editing.foliagePixelWindGust = value, "%.2f", "Slow wind acceleration variation.");
        leftY += ROW_GAP;
        addSlider(innerX, leftY, columnWidth, "Grass Slice", 0.0D, 2.0D, 0.05D, () -> this.editing.foliagePixelWindGrassSlice, value -> this.editing.foliagePixelWindGrassSlice = value, "%.2f", "Moving slice-line displacement for grass and plants.");
        leftY += ROW_GAP;
        addSlider(innerX, leftY, columnWidth, "Grass Drift", 0.0D, 2.0D, 0.05D, () -> this.editing.foliagePixelWindGrassDrift, value -> this.editing.foliagePixelWindGrassDrift = value, "%.2f", "Side drift for grass and plant sprites.");
        leftY += ROW_GAP;
        addSlider(innerX, leftY, columnWidth, "Root Steady", 0.0D, 3.0D, 0.05D, () -> this.editing.foliagePixelWindTopBias, value -> this.editing.foliagePixelWindTopBias = value, "%.2f", "Keeps lower plant pixels steadier.");

        // The right column starts at the same height as the left one, and its rows advance
        // independently.
        int rightY = sliderTop;
        addSlider(rightX, rightY, columnWidth, "Leaf Strength", 0.0D, 2.0D, 0.05D, () -> this.editing.foliagePixelWindLeafStrength, value -> this.editing.foliagePixelWindLeafStrength = value, "%.2f", "Independent canopy-motion strength. This no longer inherits Ground Strength.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Leaf Speed", 0.0D, 3.0D, 0.05D, () -> this.editing.foliagePixelWindLeafSpeedMultiplier, value -> this.editing.foliagePixelWindLeafSpeedMultiplier = value, "%.2fx", "Leaf motion speed relative to the shared wind clock; gust timing remains synchronized.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Leaf Max Offset", 0.0D, 8.0D, 0.25D, () -> this.editing.foliagePixelWindLeafMaxOffset, value -> this.editing.foliagePixelWindLeafMaxOffset = value, "%.2f", "Maximum canopy-geometry displacement. Leaf texture pixels remain locked to the moving surface.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Leaf Lift", 0.0D, 2.0D, 0.05D, () -> this.editing.foliagePixelWindLeafWave, value -> this.editing.foliagePixelWindLeafWave = value, "%.2f", "Vertical canopy lift using coherent shared-vertex motion.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Leaf Sway", 0.0D, 2.0D, 0.05D, () -> this.editing.foliagePixelWindLeafDrift, value -> this.editing.foliagePixelWindLeafDrift = value, "%.2f", "Horizontal canopy bending. Neighboring leaf blocks share the same world-space deformation.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Leaf Flutter", 0.0D, 2.0D, 0.05D, () -> this.editing.foliagePixelWindLeafFlutter, value -> this.editing.foliagePixelWindLeafFlutter = value, "%.2f", "Subtle faster local flutter layered over the slow canopy movement.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Leaf Weather Response", 0.0D, 2.0D, 0.05D, () -> this.editing.foliagePixelWindLeafWeatherResponse, value -> this.editing.foliagePixelWindLeafWeatherResponse = value, "%.2f", "How strongly the ground weather boosts are inherited by leaves.");

        // Captures every toggle and slider just created, so their visibility can follow the
        // viewport.
        for (int i = describedBeforeControls; i < describedWidgets.size(); i++) {
            scrolledControlWidgets.add(describedWidgets.get(i).widget());
        }
        // leftY ends at the last left slider's top, and adding ROW_GAP - 4 (20) reaches that
        // slider's bottom. Twelve left sliders give top + 88 + 11*24 + 20 = top + 372, so
        // contentHeight is 372 at any scroll.
        int contentEnd = Math.max(leftY, rightY) + ROW_GAP - 4;
        int contentHeight = Math.max(0, contentEnd - top);
        int viewportHeight = Math.max(1, controlsViewportBottom - controlsViewportTop);
        // With a 300 px viewport this gives 372 - 300 = 72 px of scroll; content that fits gives
        // 0.
        controlsMaxScroll = Math.max(0, contentHeight - viewportHeight);
        // Content height does not depend on the offset, so the nested init finds the clamped
        // offset valid and never recurses again. The early return leaves the bottom buttons to
        // that nested pass.
        if (controlsScroll > controlsMaxScroll) {
            // Lay out again with the scroll offset clamped to the new content height.
            controlsScroll = controlsMaxScroll;
            init();
            return;
        }

        int buttonGap = 8;
        // Reset and Back split the inner width evenly around an 8 px gap.
        int buttonWidth = (innerWidth - buttonGap) / 2;
        addRenderableWidget(new PanelButton(innerX, buttonY, buttonWidth, 20, Component.literal("Reset Foliage Wind"), 0xFFFFD66B, button -> resetDefaults()));
        addRenderableWidget(new PanelButton(innerX + buttonWidth + buttonGap, buttonY, buttonWidth, 20, Component.literal("Back"), 0xFF8FA9BC, button -> onClose()));
        // Toggle buttons are created with empty text, so their labels, and with them the
        // highlighted state, are filled in here.
        refreshToggleLabels();
        refreshBlockRows();
        // Must run after scrolledControlWidgets is filled; otherwise rows pushed outside the
        // viewport by scrolling would still draw and take clicks.
        updateScrolledControlVisibility();
    }

    /**
     * Draws the header band, both panel backgrounds and the divider lines under each panel header,
     * all behind the widgets.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.fill(0, 0, width, 46, 0xAA06101A);
        drawPanel(guiGraphics, blockPanelX, blockPanelY, blockPanelX + blockPanelWidth, blockPanelY + blockPanelHeight, 0xDD0B111A, 0x668FA9BC);
        drawPanel(guiGraphics, contentPanelX, contentPanelY, contentPanelX + contentPanelWidth, contentPanelY + contentPanelHeight, 0xDD0B111A, 0x668FA9BC);
        guiGraphics.fill(contentPanelX, contentPanelY + 28, contentPanelX + contentPanelWidth, contentPanelY + 29, 0x339FF2B5);
        guiGraphics.fill(blockPanelX, blockPanelY + 50, blockPanelX + blockPanelWidth, blockPanelY + 51, 0x339FF2B5);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 14, 0xFFFFFFFF);
        guiGraphics.centeredText(this.font, "Selected block textures receive shader-side wind", this.width / 2, 29, ACCENT);
        // Shows the description of the hovered control as one line under the title, trimmed with
        // an ellipsis to the screen width minus 40.
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(this.font, trimToWidth(description, this.width - 40), this.width / 2, 46, 0xFFBDBDBD);
        }
        renderPanelHeaders(guiGraphics);
        renderEnabledBlocks(guiGraphics);
        renderControlsScrollbar(guiGraphics);
    }

    /**
     * Event coordinates pass through fixedMouseX/Y so they match the geometry computed in init.
     * Left clicks try the block scrollbar first and then the rows; anything else falls through to
     * the standard widget handling.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        if (event.button() == 0 && (handleBlockScrollbarClick(mouseX, mouseY) || clickBlockRow(mouseX, mouseY))) {
            return true;
        }
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // A drag started on the block scrollbar keeps steering it even if the pointer leaves the
        // track, until mouseReleased clears the flag.
        if (draggingBlockScrollbar) {
            setBlockScrollFromMouse(fixedMouseY(event.y()));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        draggingBlockScrollbar = false;
        return super.mouseReleased(event);
    }

    /**
     * Uses converted coordinates for hit tests but passes the raw ones to the superclass.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fixedMouseX = fixedMouseX(mouseX);
        double fixedMouseY = fixedMouseY(mouseY);
        if (insideBlockList(fixedMouseX, fixedMouseY)) {
            // Moves exactly one row per wheel event whatever its magnitude; a positive (upward)
            // amount lowers the index.
            blockListScroll = clampBlockScroll(blockListScroll - (int) Math.signum(verticalAmount));
            return true;
        }
        // Scrolls the controls only when the pointer is over the viewport band and the content
        // actually overflows.
        if (fixedMouseX >= contentPanelX && fixedMouseX <= contentPanelX + contentPanelWidth
                && fixedMouseY >= controlsViewportTop && fixedMouseY <= controlsViewportBottom
                && controlsMaxScroll > 0) {
            // Steps 24 px, one row, per event. Widget positions are fixed at creation, so init is
            // rerun to lay them out at the new offset.
            controlsScroll = Mth.clamp(controlsScroll - (int) Math.signum(verticalAmount) * 24, 0, controlsMaxScroll);
            init();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        draggingBlockScrollbar = false;
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void renderPanelHeaders(GuiGraphicsExtractor guiGraphics) {
        guiGraphics.text(this.font, "Enabled Blocks", blockPanelX + 10, blockPanelY + 8, 0xFFFFFFFF);
        guiGraphics.text(this.font, blockPanelSubtitle(), blockPanelX + 10, blockPanelY + 20, 0xFF9FAAB4);
        guiGraphics.text(this.font, "Foliage Wind", contentPanelX + 12, contentPanelY + 8, 0xFFFFFFFF);
        guiGraphics.text(this.font, "Motion and weather response", contentPanelX + 12, contentPanelY + 20, 0xFF9FAAB4);
    }

    private void renderEnabledBlocks(GuiGraphicsExtractor guiGraphics) {
        // Draws a placeholder inside the search box when it is empty and unfocused.
        if (this.blockSearchBox != null && this.blockSearchText.isBlank() && !this.blockSearchBox.isFocused()) {
            guiGraphics.text(this.font, "Search blocks...", this.blockSearchBox.getX() + 6, this.blockSearchBox.getY() + 6, 0xFF7F8C96, false);
        }

        // A one-letter query shows a hint and no rows; clickBlockRow applies the same test so
        // hidden rows cannot be toggled.
        if (isBlockSearchActive() && normalizedBlockSearch().length() < BLOCK_SEARCH_MIN_CHARS) {
            guiGraphics.text(this.font, "Type at least 2 letters.", blockPanelX + 10, blockListTop() + 8, 0xFFBDBDBD);
            guiGraphics.text(this.font, "Registry results stay hidden until then.", blockPanelX + 10, blockListTop() + 22, 0xFF8F9AA3);
            return;
        }

        if (visibleBlockRows.isEmpty()) {
            guiGraphics.text(this.font, isBlockSearchActive() ? "No matching blocks" : "No blocks enabled", blockPanelX + 10, blockListTop() + 8, 0xFFAAAAAA);
            return;
        }

        renderBlockRows(guiGraphics);
        renderBlockScrollbar(guiGraphics);
    }

    /**
     * Draws at most one visible page of rows starting at blockListScroll. Each row's ON/OFF state
     * is looked up in the effective enabled list, so search results show whether each block is
     * already enabled.
     */
    private void renderBlockRows(GuiGraphicsExtractor guiGraphics) {
        int contentRight = blockPanelX + blockPanelWidth - BLOCK_SCROLLBAR_WIDTH - 2;
        int end = Math.min(visibleBlockRows.size(), blockListScroll + visibleBlockRows());
        for (int i = blockListScroll; i < end; i++) {
            BlockEntry entry = visibleBlockRows.get(i);
            int rowY = blockListTop() + (i - blockListScroll) * BLOCK_ROW_HEIGHT;
            boolean enabled = isBlockEnabled(entry.id());
            guiGraphics.fill(blockPanelX + 4, rowY, contentRight, rowY + BLOCK_ROW_HEIGHT - 2, enabled ? 0x553A887B : 0x22000000);
            guiGraphics.text(this.font, enabled ? "ON" : "OFF", blockPanelX + 8, rowY + 6, enabled ? 0xFF7FE8D5 : 0xFF6F7C86);
            // Clips the id and display name to the row, so long names do not run over the
            // scrollbar.
            guiGraphics.enableScissor(blockPanelX + 38, rowY, contentRight - 4, rowY + BLOCK_ROW_HEIGHT);
            guiGraphics.text(this.font, entry.id(), blockPanelX + 40, rowY + 3, 0xFFFFFFFF);
            guiGraphics.text(this.font, entry.name(), blockPanelX + 40, rowY + 12, 0xFF9FAAB4);
            guiGraphics.disableScissor();
        }
    }

    private void renderBlockScrollbar(GuiGraphicsExtractor guiGraphics) {
        int scrollbarX = blockPanelX + blockPanelWidth - BLOCK_SCROLLBAR_WIDTH;
        int top = blockListTop();
        int bottom = blockListBottom();
        guiGraphics.fill(scrollbarX, top, blockPanelX + blockPanelWidth, bottom, 0xCC000000);

        int rows = visibleBlockRows();
        int maxScroll = Math.max(0, visibleBlockRows.size() - rows);
        int trackHeight = Math.max(1, bottom - top - 4);
        // The thumb is proportional to the visible share of rows, never below 12 px. For example,
        // a 200 px track with 10 of 40 rows visible gives 50 px.
        int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) rows / Math.max(rows, visibleBlockRows.size()))));
        int travel = Math.max(0, trackHeight - thumbHeight);
        // The thumb travels over the track left by its own height, in proportion to
        // blockListScroll / maxScroll; a list that fits keeps it at the top.
        int thumbY = top + 2 + (maxScroll == 0 ? 0 : Math.round(travel * ((float) blockListScroll / maxScroll)));
        guiGraphics.fill(scrollbarX + 1, thumbY, blockPanelX + blockPanelWidth - 1, thumbY + thumbHeight, 0xFF9FAAB4);
    }

    /**
     * The total content height is rebuilt as viewport + max scroll. For example, a 300 px viewport
     * with 72 px of scroll gives a 372 px content height and a 300*300/372 = 241 px thumb. That
     * leaves 59 px of travel, so offset 36 puts the thumb 36*59/72 = 29 px down.
     */
    private void renderControlsScrollbar(GuiGraphicsExtractor guiGraphics) {
        if (controlsMaxScroll <= 0 || controlsViewportBottom <= controlsViewportTop) {
            return;
        }

        int scrollbarX = contentPanelX + contentPanelWidth - BLOCK_SCROLLBAR_WIDTH;
        int top = controlsViewportTop;
        int bottom = controlsViewportBottom;
        guiGraphics.fill(scrollbarX, top, contentPanelX + contentPanelWidth, bottom, 0x66000000);
        int viewportHeight = Math.max(1, bottom - top);
        int contentHeight = viewportHeight + controlsMaxScroll;
        int thumbHeight = Math.max(24, viewportHeight * viewportHeight / Math.max(1, contentHeight));
        int travel = Math.max(1, viewportHeight - thumbHeight);
        int thumbY = top + controlsScroll * travel / Math.max(1, controlsMaxScroll);
        guiGraphics.fill(scrollbarX + 1, thumbY, contentPanelX + contentPanelWidth - 1, thumbY + thumbHeight, 0xFF9FAAB4);
    }

    /**
     * A control is shown only when it lies wholly inside the viewport. Partly clipped rows are
     * hidden and made inactive so they neither draw over the headers or buttons nor take clicks,
     * and hoverDescription skips them.
     */
    private void updateScrolledControlVisibility() {
        for (AbstractWidget widget : scrolledControlWidgets) {
            boolean visible = widget.getY() >= controlsViewportTop && widget.getY() + widget.getHeight() <= controlsViewportBottom;
            widget.visible = visible;
            widget.active = visible;
        }
    }

    /**
     * Any press on the track starts a drag and jumps the list to that position at once.
     */
    private boolean handleBlockScrollbarClick(double mouseX, double mouseY) {
        int scrollbarX = blockPanelX + blockPanelWidth - BLOCK_SCROLLBAR_WIDTH;
        if (mouseX < scrollbarX || mouseX > blockPanelX + blockPanelWidth || mouseY < blockListTop() || mouseY > blockListBottom()) {
            return false;
        }
        draggingBlockScrollbar = true;
        setBlockScrollFromMouse(mouseY);
        return true;
    }

    /**
     * Places the thumb centre under the pointer, with progress clamped to 0..1. For example, top
     * 130, thumb 50, travel 150 and mouseY 207 give (207-130-2-25)/150 = 0.33; with maxScroll 30,
     * scroll becomes 10. A list that fits forces scroll 0.
     */
    private void setBlockScrollFromMouse(double mouseY) {
        int rows = visibleBlockRows();
        int maxScroll = Math.max(0, visibleBlockRows.size() - rows);
        if (maxScroll <= 0) {
            blockListScroll = 0;
            return;
        }
        int top = blockListTop();
        int bottom = blockListBottom();
        int trackHeight = Math.max(1, bottom - top - 4);
        int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) rows / Math.max(rows, visibleBlockRows.size()))));
        int travel = Math.max(1, trackHeight - thumbHeight);
        double progress = (mouseY - top - 2.0D - thumbHeight / 2.0D) / travel;
        blockListScroll = Math.max(0, Math.min(maxScroll, (int) Math.round(maxScroll * Math.max(0.0D, Math.min(1.0D, progress)))));
    }

    /**
     * Maps the pointer's y to a page row and then to a list index. Both are range-checked because
     * the last page can be shorter than the visible row count.
     */
    private boolean clickBlockRow(double mouseX, double mouseY) {
        if (!insideBlockList(mouseX, mouseY)) {
            return false;
        }
        if (isBlockSearchActive() && normalizedBlockSearch().length() < BLOCK_SEARCH_MIN_CHARS) {
            return false;
        }
        // With blockListTop 130 and mouseY 175, (175-130)/20 gives page row 2.
        int row = ((int) mouseY - blockListTop()) / BLOCK_ROW_HEIGHT;
        if (row < 0 || row >= visibleBlockRows()) {
            return false;
        }
        int index = blockListScroll + row;
        if (index < 0 || index >= visibleBlockRows.size()) {
            return false;
        }
        toggleEnabledBlock(visibleBlockRows.get(index).id());
        return true;
    }

    /**
     * Excludes the scrollbar strip on the right, so presses there count as scrollbar input, not
     * row clicks.
     */
    private boolean insideBlockList(double mouseX, double mouseY) {
        return mouseX >= blockPanelX && mouseX <= blockPanelX + blockPanelWidth - BLOCK_SCROLLBAR_WIDTH
                && mouseY >= blockListTop() && mouseY <= blockListBottom();
    }

    private int blockListTop() {
        return blockPanelY + 56;
    }

    private int blockListBottom() {
        return blockPanelY + blockPanelHeight - 6;
    }

    /**
     * Counts the rows that fit, at least 1. Height 400 gives a panel of 400-74-42 = 284, a list
     * from 130 to 352, and (352-130-4)/20 = 10 rows.
     */
    private int visibleBlockRows() {
        return Math.max(1, (blockListBottom() - blockListTop() - 4) / BLOCK_ROW_HEIGHT);
    }

    private int clampBlockScroll(int scroll) {
        return Math.max(0, Math.min(scroll, Math.max(0, visibleBlockRows.size() - visibleBlockRows())));
    }

    /**
     * In search mode the list shows every registry block matching the query, in id order.
     * Otherwise it shows the enabled ids that resolve to registry entries. Scroll is clamped
     * afterwards because the list may have shrunk.
     */
    private void refreshBlockRows() {
        visibleBlockRows.clear();
        String query = normalizedBlockSearch();
        if (isBlockSearchActive()) {
            if (query.length() >= BLOCK_SEARCH_MIN_CHARS) {
                for (BlockEntry entry : allBlocks) {
                    if (entry.matches(query)) {
                        visibleBlockRows.add(entry);
                    }
                }
            }
        } else {
            for (String id : effectiveEnabledBlockIds()) {
                BlockEntry entry = blockEntry(id);
                if (entry != null) {
                    visibleBlockRows.add(entry);
                }
            }
        }
        blockListScroll = clampBlockScroll(blockListScroll);
    }

    /**
     * Reports the match count while searching, or the size of the effective enabled list.
     */
    private String blockPanelSubtitle() {
        if (isBlockSearchActive()) {
            String query = normalizedBlockSearch();
            return query.length() < BLOCK_SEARCH_MIN_CHARS ? "Search hidden until 2 letters" : visibleBlockRows.size() + " matches";
        }
        return effectiveEnabledBlockIds().size() + " enabled blocks";
    }

    private boolean isBlockSearchActive() {
        return !normalizedBlockSearch().isEmpty();
    }

    /**
     * Trimmed and lowercased with Locale.ROOT so matching does not depend on the system language;
     * BlockEntry.matches lowercases the other side the same way.
     */
    private String normalizedBlockSearch() {
        return this.blockSearchText == null ? "" : this.blockSearchText.trim().toLowerCase(Locale.ROOT);
    }

    private boolean isBlockEnabled(String id) {
        return effectiveEnabledBlockIds().contains(id);
    }

    /**
     * Works on the normalised list, so an id stored with other case or spacing is still found and
     * removed. A missing id is added, then the list is re-sorted. A chunk geometry rebuild follows
     * because the block set changed.
     */
    private void toggleEnabledBlock(String id) {
        List<String> blocks = materializedEnabledBlocks();
        if (!blocks.remove(id)) {
            blocks.add(id);
        }
        blocks.sort(String::compareTo);
        refreshBlockRows();
        applyPreview();
        rebuildChunksForCandidateMarkers();
    }

    /**
     * Replaces the config's list, or its null, with the cleaned effective list and returns that
     * live list, so the caller's edits land in the config.
     */
    private List<String> materializedEnabledBlocks() {
        List<String> enabled = effectiveEnabledBlockIds();
        this.editing.foliagePixelWindEnabledBlocks = new ArrayList<>(enabled);
        return this.editing.foliagePixelWindEnabledBlocks;
    }

    /**
     * A null config list means the default list. Ids are trimmed, lowercased, de-duplicated and
     * filtered to registered blocks, then sorted. For example, [" Mod:Fern", "mod:fern", ""]
     * becomes ["mod:fern"] if that block exists.
     */
    private List<String> effectiveEnabledBlockIds() {
        List<String> configured = this.editing.foliagePixelWindEnabledBlocks == null
                ? ExperimentalConfig.DEFAULT_FOLIAGE_PIXEL_WIND_ENABLED_BLOCKS
                : this.editing.foliagePixelWindEnabledBlocks;
        Set<String> ids = new LinkedHashSet<>();
        for (String id : configured) {
            if (id != null && !id.isBlank()) {
                ids.add(id.trim().toLowerCase(Locale.ROOT));
            }
        }
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            if (blockEntry(id) != null) {
                out.add(id);
            }
        }
        out.sort(String::compareTo);
        return out;
    }

    /**
     * Null checks cover calls made before the buttons are created. The label text also decides
     * PanelButton's highlight, since that button checks whether its text ends in "ON".
     */
    private void refreshToggleLabels() {
        if (this.enabledButton != null) {
            this.enabledButton.setMessage(Component.literal(this.editing.foliagePixelWindEnabled ? "Foliage Wind: ON" : "Foliage Wind: OFF"));
        }
        if (this.modeButton != null) {
            String mode = this.editing.foliagePixelWindMode == 1 ? "Smooth" : "Pixelized";
            this.modeButton.setMessage(Component.literal("Mode: " + mode));
        }
        if (this.groundEnabledButton != null) {
            this.groundEnabledButton.setMessage(Component.literal(this.editing.foliagePixelWindGroundEnabled ? "Ground Foliage: ON" : "Ground Foliage: OFF"));
        }
        if (this.leavesEnabledButton != null) {
            this.leavesEnabledButton.setMessage(Component.literal(this.editing.foliagePixelWindLeavesEnabled ? "Leaves: ON" : "Leaves: OFF"));
        }
    }

    /**
     * Formats with Locale.ROOT, so slider labels always use a dot as the decimal separator.
     */
    private void addSlider(int x, int y, int width, String label, double min, double max, double step, java.util.function.DoubleSupplier getter, java.util.function.DoubleConsumer setter, String format, String description) {
        addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter, setter, value -> String.format(Locale.ROOT, format, value)), description);
    }

    /**
     * Every control calls this after writing to `editing`, so changes are previewed live.
     */
    private void applyPreview() {
        FoliagePixelWindRenderer.markDirty();
        ExperimentalConfigManager.preview(editing);
    }

    /**
     * Copies every foliage wind field back from `defaults`. The block list is copied into a new
     * list so later toggles cannot change `defaults` or the shared default constant.
     */
    private void resetDefaults() {
        editing.foliagePixelWindEnabled = defaults.foliagePixelWindEnabled;
        editing.foliagePixelWindGroundEnabled = defaults.foliagePixelWindGroundEnabled;
        editing.foliagePixelWindLeavesEnabled = defaults.foliagePixelWindLeavesEnabled;
        editing.foliagePixelWindMode = defaults.foliagePixelWindMode;
        editing.foliagePixelWindStrength = defaults.foliagePixelWindStrength;
        editing.foliagePixelWindSpeed = defaults.foliagePixelWindSpeed;
        editing.foliagePixelWindFrameRate = defaults.foliagePixelWindFrameRate;
        editing.foliagePixelWindMaxOffset = defaults.foliagePixelWindMaxOffset;
        editing.foliagePixelWindWeatherStrengthBoost = defaults.foliagePixelWindWeatherStrengthBoost;
        editing.foliagePixelWindWeatherSpeedBoost = defaults.foliagePixelWindWeatherSpeedBoost;
        editing.foliagePixelWindWeatherMaxOffsetBoost = defaults.foliagePixelWindWeatherMaxOffsetBoost;
        editing.foliagePixelWindDirection = defaults.foliagePixelWindDirection;
        editing.foliagePixelWindLeafWave = defaults.foliagePixelWindLeafWave;
        editing.foliagePixelWindLeafDrift = defaults.foliagePixelWindLeafDrift;
        editing.foliagePixelWindGrassSlice = defaults.foliagePixelWindGrassSlice;
        editing.foliagePixelWindGrassDrift = defaults.foliagePixelWindGrassDrift;
        editing.foliagePixelWindTopBias = defaults.foliagePixelWindTopBias;
        editing.foliagePixelWindGust = defaults.foliagePixelWindGust;
        editing.foliagePixelWindLeafStrength = defaults.foliagePixelWindLeafStrength;
        editing.foliagePixelWindLeafSpeedMultiplier = defaults.foliagePixelWindLeafSpeedMultiplier;
        editing.foliagePixelWindLeafMaxOffset = defaults.foliagePixelWindLeafMaxOffset;
        editing.foliagePixelWindLeafFlutter = defaults.foliagePixelWindLeafFlutter;
        editing.foliagePixelWindLeafWeatherResponse = defaults.foliagePixelWindLeafWeatherResponse;
        editing.foliagePixelWindEnabledBlocks = defaults.foliagePixelWindEnabledBlocks == null
                ? new ArrayList<>(ExperimentalConfig.DEFAULT_FOLIAGE_PIXEL_WIND_ENABLED_BLOCKS)
                : new ArrayList<>(defaults.foliagePixelWindEnabledBlocks);
        refreshToggleLabels();
        refreshBlockRows();
        applyPreview();
        rebuildChunksForCandidateMarkers();
    }

    /**
     * Skipped when no level or level renderer exists, such as when the screen is opened outside a
     * world.
     */
    private static void rebuildChunksForCandidateMarkers() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.levelRenderer == null) {
            return;
        }
        LevelRendererRebuilds.requestChunkGeometryRebuild();
    }

    /**
     * Registers the hover text before adding the widget and returns the same widget, so init can
     * assign it straight to a field.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * The right and bottom edges are exclusive; with no hit it returns an empty string, which
     * suppresses the description line.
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
     * Reserves room for "..." before cutting. If the width is smaller than the ellipsis, only
     * "..." remains.
     */
    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    private BlockEntry blockEntry(String id) {
        for (BlockEntry entry : allBlocks) {
            if (entry.id().equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Skips blocks without a registry key and the three air blocks. Display names are resolved
     * once, here, for search matching and row text.
     */
    private static List<BlockEntry> collectBlockEntries() {
        List<BlockEntry> entries = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (id == null) {
                continue;
            }
            String blockId = id.toString();
            if (!"minecraft:air".equals(blockId)
                    && !"minecraft:cave_air".equals(blockId)
                    && !"minecraft:void_air".equals(blockId)) {
                entries.add(new BlockEntry(blockId, block.getName().getString()));
            }
        }
        entries.sort(Comparator.comparing(BlockEntry::id));
        return entries;
    }

    private static void drawPanel(GuiGraphicsExtractor guiGraphics, int x0, int y0, int x1, int y1, int fill, int border) {
        guiGraphics.fill(x0, y0, x1, y1, fill);
        drawOutline(guiGraphics, x0, y0, x1, y1, border);
    }

    /**
     * Draws a 1 px border just inside the rectangle's four edges.
     */
    private static void drawOutline(GuiGraphicsExtractor guiGraphics, int x0, int y0, int x1, int y1, int color) {
        guiGraphics.fill(x0, y0, x1, y0 + 1, color);
        guiGraphics.fill(x0, y1 - 1, x1, y1, color);
        guiGraphics.fill(x0, y0, x0 + 1, y1, color);
        guiGraphics.fill(x1 - 1, y0, x1, y1, color);
    }

    /**
     * Replaces the top byte of rgb with alpha scaled to 0..255. For example, 0.5 becomes
     * round(127.5) = 128, or 0x80.
     */
    private static int alphaColor(int rgb, float alpha) {
        return Mth.clamp(Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F), 0, 255) << 24
                | (rgb & 0xFFFFFF);
    }

    /**
     * Selected or hovered cards get a faint accent glow 2 px outside the card. The 3 px accent
     * strip on the left brightens from 0.4 through 0.7 (hovered) to 0.95 (selected) alpha.
     */
    private void renderCardShell(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height, int accent, boolean selected, boolean hovered) {
        int right = x + width;
        int bottom = y + height;
        int fill = selected
                ? 0xEE243040
                : hovered ? 0xEE202835 : 0xDD111722;
        int border = selected
                ? 0xFFE4EEFF
                : hovered ? 0xAAE4EEFF : 0x667B8795;
        if (selected || hovered) {
            guiGraphics.fill(x - 2, y - 2, right + 2, bottom + 2, alphaColor(accent, selected ? 0.08F : 0.045F));
        }
        guiGraphics.fill(x, y, right, bottom, fill);
        guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, selected ? 0.95F : hovered ? 0.7F : 0.4F));
        drawOutline(guiGraphics, x, y, right, bottom, border);
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * A button whose selected look is inferred from its label text rather than from stored state.
     */
    private final class PanelButton extends Button {
        private final int accent;

        private PanelButton(int x, int y, int width, int height, Component label, int accent, Button.OnPress onPress) {
            super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            String text = getMessage().getString();
            // Labels such as "Leaves: ON" count as on, while "OFF" labels, "Mode: ..." and the
            // Reset/Back labels do not.
            boolean on = text.endsWith(": ON") || text.endsWith("ON");
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, on, isHoveredOrFocused());
            guiGraphics.centeredText(font, trimToWidth(text, getWidth() - 10), getX() + getWidth() / 2, getY() + 6, on ? 0xFFFFFFFF : 0xFFE8EDF5);
        }
    }

    /**
     * Keeps the superclass's normalised 0..1 position, while the real value lives in the config
     * field behind the getter and setter and is snapped to `step`.
     */
    private final class LabeledSlider extends AbstractSliderButton {
        private final Component label;
        private final double min, max, step;
        private final java.util.function.DoubleSupplier getter;
        private final java.util.function.DoubleConsumer setter;
        private final DoubleFunction<String> formatter;

        private LabeledSlider(int x, int y, int width, Component label, double min, double max, double step,
                              java.util.function.DoubleSupplier getter, java.util.function.DoubleConsumer setter,
                              DoubleFunction<String> formatter) {
            // Starts at position 0 and is immediately moved to the stored value by syncFromValue.
            super(x, y, width, 20, Component.empty(), 0.0D);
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
            // Resynchronises from the config every frame, so a reset or another change to the
            // field shows without rebuilding the slider.
            syncFromValue();
            // Of the labels created here, only "Weather Speed" starts with "Weather" and gets the
            // weather accent.
            int accent = label.getString().startsWith("Weather") ? WEATHER_ACCENT : ACCENT;
            boolean hovered = isHoveredOrFocused();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, hovered);

            int barX = getX() + 8;
            int barY = getY() + getHeight() - 5;
            int barWidth = getWidth() - 16;
            guiGraphics.fill(barX, barY, barX + barWidth, barY + 2, 0xFF0A0E15);
            // The filled part of the bar is proportional to the normalised position.
            guiGraphics.fill(barX, barY, barX + Math.round(barWidth * (float) value), barY + 2, accent);
            guiGraphics.centeredText(font, trimToWidth(getMessage().getString(), getWidth() - 12), getX() + getWidth() / 2, getY() + 6, 0xFFE8EDF5);
        }

        /**
         * Clamps the stored value into range before normalising; for example, Direction 90 on
         * 0..360 gives position 0.25.
         */
        private void syncFromValue() {
            double current = clamp(getter.getAsDouble());
            this.value = (current - min) / (max - min);
            updateMessage();
        }

        private double clamp(double value) {
            return Math.max(min, Math.min(max, value));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Records the stored value so a key press that left it unchanged can be detected.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        /**
         * Snaps to the nearest multiple of step. For example, Speed at position 0.1234 gives
         * 2.468, then 49 steps, so the label reads "Speed: 2.45". Multiples count from 0, which
         * matches every min used here.
         */
        @Override
        protected void updateMessage() {
            double resolved = min + this.value * (max - min);
            resolved = Math.round(resolved / step) * step;
            setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
        }

        /**
         * Uses the same snapping as the label, so the stored value equals what the label shows,
         * then previews it immediately.
         */
        @Override
        protected void applyValue() {
            double resolved = min + this.value * (max - min);
            resolved = Math.round(resolved / step) * step;
            setter.accept(clamp(resolved));
            applyPreview();
        }
    }

    /**
     * Matches when the already lowercased query occurs anywhere in the id or the display name.
     */
    private record BlockEntry(String id, String name) {
        private boolean matches(String query) {
            return id.toLowerCase(Locale.ROOT).contains(query) || name.toLowerCase(Locale.ROOT).contains(query);
        }
    }
}

/*
 * Builds a paged editor for the sun lens flare settings held in an ExperimentalConfig, writing
 * every change straight into the `editing` instance and pushing it to
 * ExperimentalConfigManager.preview so the effect updates while the screen is open. A column of
 * page buttons chooses one of four Page values. Each init call clears and rebuilds all widgets,
 * the hover-help list and the text labels for that page. Sliders and the toggle hold getter and
 * setter lambdas bound to config fields, so the widgets hold no copy of the values. The reset
 * buttons copy fields back from `defaults` and rebuild the page. Each frame ticks the status and
 * sparkle counters, draws the panels behind the widgets, then draws the labels, the summary
 * column, the sparkles and the status line on top.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Screen that edits a config object in place; the private constructor leaves create as the only
 * way to build it from outside. Layout fields are recomputed in every init, and activePage is the
 * only page state that survives a rebuild.
 */
public final class ExperimentalLensFlareConfigScreen extends FixedScaleScreen {
    /**
     * Distance from the left and right screen edges to the navigation and summary panels.
     */
    private static final int PANEL_MARGIN = 18;
    /**
     * Top y of all three panels, below the title drawn at y 14 and the subtitle at y 29.
     */
    private static final int MAIN_TOP = 52;
    /**
     * Space kept under the panels for the footer row, whose buttons sit at height - 29.
     */
    private static final int BOTTOM_PAD = 38;
    private static final int NAV_WIDTH = 148;
    private static final int SUMMARY_WIDTH = 210;
    private static final int PANEL_GAP = 10;
    /**
     * Height shared by every toggle and slider, so the rows line up across columns.
     */
    private static final int CONTROL_HEIGHT = 22;
    /**
     * Vertical step between control rows on the overview page; part pages use their own fixed
     * spacing instead.
     */
    private static final int ROW_GAP = 30;

    /**
     * Screen that onClose returns to.
     */
    private final Screen parent;
    /**
     * Config that every control reads and mutates directly and that applyPreview hands to the
     * preview manager.
     */
    private final ExperimentalConfig editing;
    /**
     * Source values for the reset buttons and for the size comparison in layoutModified; this
     * class only reads from it.
     */
    private final ExperimentalConfig defaults;
    /**
     * Pairs each control on the current page with its hover text, in creation order; init clears
     * it so it never holds widgets from an earlier page.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Section titles and descriptions drawn as plain text each frame; init rebuilds it alongside
     * the widgets.
     */
    private final List<Label> labels = new ArrayList<>();
    /**
     * Kept across init calls, so a page switch sets this first and then rebuilds.
     */
    private Page activePage = Page.OVERVIEW;
    private int navX;
    private int navY;
    private int panelHeight;
    private int contentX;
    private int contentWidth;
    private int summaryX;
    private int summaryY;
    /**
     * Running total of real-time delta ticks; only the sparkle rotation reads it.
     */
    private float ticks;
    private String status = "";
    /**
     * Frames left to show `status`. It counts render calls, because tickUi decrements it once per
     * frame.
     */
    private int statusTicks;
    /**
     * Frames left in the sparkle burst; flashStatus sets it to 22, which renderSparkles uses as
     * the full lifetime.
     */
    private int sparkleTicks;
    /**
     * Color for the sparkles and for the status text while a status is showing.
     */
    private int sparkleAccent = Page.OVERVIEW.accent;

    private ExperimentalLensFlareConfigScreen(
            Screen parent,
            ExperimentalConfig editing,
            ExperimentalConfig defaults
    ) {
        // The title text is drawn centered at y 14 by extractRenderState.
        super(Component.literal("Sun Lens Flare"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    /**
     * Returns a new editor bound to the given objects; `editing` is changed live, `defaults` is
     * only read.
     */
    public static Screen create(
            Screen parent,
            ExperimentalConfig editing,
            ExperimentalConfig defaults
    ) {
        return new ExperimentalLensFlareConfigScreen(parent, editing, defaults);
    }

    /**
     * Runs when the screen opens or resizes, and is called again by page buttons and resets. It
     * clears widgets and both lists first, so repeated calls rebuild the page instead of stacking
     * duplicates.
     */
    @Override
    protected void init() {
        // Runs before any layout value below reads width or height.
        applyFixedScaleDimensions();
        clearWidgets();
        describedWidgets.clear();
        labels.clear();

        this.navX = PANEL_MARGIN;
        this.navY = MAIN_TOP;
        // With height 360 the panels are 360 - 52 - 38 = 270 tall.
        this.panelHeight = height - MAIN_TOP - BOTTOM_PAD;
        // The summary panel is anchored to the right edge, so its x follows the screen width.
        this.summaryX = width - PANEL_MARGIN - SUMMARY_WIDTH;
        this.summaryY = MAIN_TOP;
        // Content starts right of the nav panel: 18 + 148 + 10 = 176 for any width.
        this.contentX = navX + NAV_WIDTH + PANEL_GAP;
        // With width 800, summaryX is 572 and the gap-based width is 572 - 10 - 176 = 386. Below a
        // width of 774 that figure drops under 360, and the floor of 360 wins.
        this.contentWidth = Math.max(360, summaryX - PANEL_GAP - contentX);

        // Footer buttons read contentX and summaryX, so all three builders run only after the
        // layout fields above are set.
        addPageButtons();
        addPageControls();
        addFooterButtons();
    }

    /**
     * Draws the panel shells after the default background and before any widget, so the controls
     * appear on top of them.
     */
    @Override
    public void extractBackground(
            GuiGraphicsExtractor guiGraphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        renderShell(guiGraphics);
    }

    /**
     * Per-frame draw: it advances the timers, lets super draw the widgets, then overlays the
     * header text, labels, summary, sparkles and status.
     */
    @Override
    public void extractRenderState(
            GuiGraphicsExtractor guiGraphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        // Timers advance here, so status and sparkle lifetimes are measured in rendered frames.
        tickUi();
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        // The subtitle takes the active page's accent, so it changes color when the page changes.
        guiGraphics.centeredText(font, activePage.subtitle, width / 2, 29, activePage.accent);

        // Labels are drawn after super, so section text sits above the widgets.
        for (Label label : labels) {
            guiGraphics.text(font, label.text(), label.x(), label.y(), label.color(), false);
        }

        renderSummary(guiGraphics, mouseX, mouseY);
        renderSparkles(guiGraphics);
        renderStatus(guiGraphics);
    }

    /**
     * Switches back to the parent screen. No save call is made here; edits are already in
     * `editing` and were pushed to the preview as they happened.
     */
    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Adds one nav button per Page in declaration order. Buttons are 24 tall and 29 apart, leaving
     * 5-pixel gaps; with four pages they span navY+57 to navY+168.
     */
    private void addPageButtons() {
        int x = navX + 10;
        int y = navY + 57;
        int width = NAV_WIDTH - 20;
        for (Page page : Page.values()) {
            addRenderableWidget(new PageButton(x, y, width, 24, page));
            y += 29;
        }
    }

    /**
     * Controls are inset 14 pixels from each side of the content panel. Any page other than
     * OVERVIEW takes the three-column part layout.
     */
    private void addPageControls() {
        int innerX = contentX + 14;
        int innerWidth = contentWidth - 28;
        if (activePage == Page.OVERVIEW) {
            addOverviewControls(innerX, innerWidth);
        } else {
            addPartPageControls(innerX, innerWidth);
        }
    }

    /**
     * Lays out the twelve global controls in two columns. With an inner width of 332, each column
     * is (332 - 10) / 2 = 161 wide and the right column starts 171 pixels from x.
     */
    private void addOverviewControls(int x, int width) {
        int gap = 10;
        int columnWidth = (width - gap) / 2;
        int rightX = x + columnWidth + gap;
        int y = navY + 48;

        addSectionLabel(
                "Visibility & color",
                "Overall output without changing individual geometry",
                x,
                y,
                activePage.accent
        );
        // Skips past the section label line before the first row of controls.
        y += 25;

        // The toggle flips the boolean field directly; addToggle wraps this so the preview and
        // status also update.
        addToggle(
                x,
                y,
                columnWidth,
                "Sun Lens Flare",
                () -> editing.worldAmbienceLensFlareEnabled,
                () -> editing.worldAmbienceLensFlareEnabled = !editing.worldAmbienceLensFlareEnabled,
                "Master switch for the screen-space optical flare aligned with the visible Overworld sun."
        );
        addSlider(
                rightX,
                y,
                columnWidth,
                "Intensity",
                0.0D,
                4.0D,
                0.05D,
                () -> editing.worldAmbienceLensFlareStrength,
                value -> editing.worldAmbienceLensFlareStrength = value,
                "%.2f",
                "Overall flare strength before brightness and opacity are applied."
        );
        y += ROW_GAP;

        addSlider(
                x,
                y,
                columnWidth,
                "Brightness",
                0.0D,
                5.0D,
                0.05D,
                () -> editing.worldAmbienceLensFlareBrightness,
                value -> editing.worldAmbienceLensFlareBrightness = value,
                "%.2fx",
                "Additive light output of the flare without changing geometry."
        );
        addSlider(
                rightX,
                y,
                columnWidth,
                "Opacity",
                0.0D,
                2.0D,
                0.05D,
                () -> editing.worldAmbienceLensFlareOpacity,
                value -> editing.worldAmbienceLensFlareOpacity = value,
                "%.2fx",
                "Visibility multiplier for every flare texture."
        );
        y += ROW_GAP;

        addSlider(
                x,
                y,
                columnWidth,
                "Saturation",
                0.0D,
                3.0D,
                0.05D,
                () -> editing.worldAmbienceLensFlareSaturation,
                value -> editing.worldAmbienceLensFlareSaturation = value,
                "%.2fx",
                "Colorfulness of the blue, gold, green, orange, and violet pieces."
        );
        addSlider(
                rightX,
                y,
                columnWidth,
                "Hue Shift",
                -180.0D,
                180.0D,
                1.0D,
                () -> editing.worldAmbienceLensFlareHueShift,
                value -> editing.worldAmbienceLensFlareHueShift = value,
                "%.0f deg",
                "Rotates all flare colors while retaining their differences."
        );
        y += ROW_GAP;

        addSlider(
                x,
                y,
                columnWidth,
                "Edge Fade",
                0.0D,
                1.0D,
                0.01D,
                () -> editing.worldAmbienceLensFlareEdgeFade,
                value -> editing.worldAmbienceLensFlareEdgeFade = value,
                "%.2f",
                "Fades low-alpha texture edges more strongly."
        );
        addSlider(
                rightX,
                y,
                columnWidth,
                "All Parts Scale",
                0.25D,
                3.0D,
                0.05D,
                () -> editing.worldAmbienceLensFlareSize,
                value -> editing.worldAmbienceLensFlareSize = value,
                "%.2fx",
                "Master size multiplier. Leave at 1.00 for completely independent part sizing."
        );
        // An extra 13 pixels separate the second section from the first.
        y += ROW_GAP + 13;

        addSectionLabel(
                "Optical path",
                "Ghost count, spacing, pixel grid, and natural scatter",
                x,
                y,
                0xFF79D8FF
        );
        y += 25;

        addSlider(
                x,
                y,
                columnWidth,
                "Ghost Spread",
                0.25D,
                2.5D,
                0.05D,
                () -> editing.worldAmbienceLensFlareGhostSpread,
                value -> editing.worldAmbienceLensFlareGhostSpread = value,
                "%.2fx",
                "Base distance between the sun and repeated circular ghosts along the optical axis."
        );
        // The slider delivers a double. A step of 1.0 already snaps it to a whole number in
        // applyValue, and the round-and-cast stores it in the int field the summary prints with
        // %d.
        addSlider(
                rightX,
                y,
                columnWidth,
                "Ghost Count",
                3.0D,
                6.0D,
                1.0D,
                () -> editing.worldAmbienceLensFlareGhostCount,
                value -> editing.worldAmbienceLensFlareGhostCount = (int)Math.round(value),
                "%.0f",
                "Number of circular ghosts. Ghosts 4 through 6 are optional."
        );
        y += ROW_GAP;

        // The step of 1.0 keeps the pixel grid at whole screen pixels between 0 and 32.
        addSlider(
                x,
                y,
                columnWidth,
                "Ghost Pixelation",
                0.0D,
                32.0D,
                1.0D,
                () -> editing.worldAmbienceLensFlareGhostPixelation,
                value -> editing.worldAmbienceLensFlareGhostPixelation = value,
                "%.0f px",
                "Screen-pixel grid used only by circular ghosts. Zero keeps them smooth."
        );
        addSlider(
                rightX,
                y,
                columnWidth,
                "Vertical Scatter",
                0.0D,
                2.0D,
                0.05D,
                () -> editing.worldAmbienceLensFlareVerticalScatter,
                value -> editing.worldAmbienceLensFlareVerticalScatter = value,
                "%.2fx",
                "Built-in stagger above and below the optical axis. Per-piece Y offsets are added afterward."
        );
    }

    /**
     * Lays out one page of part rows with three equal columns for Size, X and Y. With an inner
     * width of 332 each column is (332 - 16) / 3 = 105 wide. Each addPartRow call returns the y
     * where the next row begins.
     */
    private void addPartPageControls(int x, int width) {
        int gap = 8;
        int columnWidth = (width - gap * 2) / 3;
        int y = navY + 49;

        // The final else covers GHOSTS_FAR, since OVERVIEW never reaches this method.
        if (activePage == Page.SUN) {
            y = addPartRow(
                    x,
                    y,
                    columnWidth,
                    gap,
                    "Wide sun streak",
                    0xFF79D8FF,
                    () -> editing.worldAmbienceLensFlareWideSize,
                    value -> editing.worldAmbienceLensFlareWideSize = value,
                    () -> editing.worldAmbienceLensFlareWideOffsetX,
                    value -> editing.worldAmbienceLensFlareWideOffsetX = value,
                    () -> editing.worldAmbienceLensFlareWideOffsetY,
                    value -> editing.worldAmbienceLensFlareWideOffsetY = value,
                    "The wide blue streak normally centered on the sun."
            );
            // Placed after the first row returns, at y - 36, which is 55 below that row's start.
            // It lands in the gap between the row's sliders (25 to 47 below its start) and the
            // next label, and it spans the full inner width. For a row starting at 101, the
            // stretch slider sits at 156 and the next label at 192.
            addSlider(
                    x,
                    y - 36,
                    width,
                    "Sun Streak Y Stretch",
                    0.10D,
                    10.0D,
                    0.10D,
                    () -> editing.worldAmbienceLensFlareWideHeightScale,
                    value -> editing.worldAmbienceLensFlareWideHeightScale = value,
                    "%.1fx",
                    "Vertical-only scale for the wide sun streak. Raises its thickness without making it longer."
            );
            y = addPartRow(
                    x,
                    y,
                    columnWidth,
                    gap,
                    "Round sun halo",
                    0xFFFFD06A,
                    () -> editing.worldAmbienceLensFlareHaloSize,
                    value -> editing.worldAmbienceLensFlareHaloSize = value,
                    () -> editing.worldAmbienceLensFlareHaloOffsetX,
                    value -> editing.worldAmbienceLensFlareHaloOffsetX = value,
                    () -> editing.worldAmbienceLensFlareHaloOffsetY,
                    value -> editing.worldAmbienceLensFlareHaloOffsetY = value,
                    "The round circle around the sun, independently movable from the streak."
            );
            addPartRow(
                    x,
                    y,
                    columnWidth,
                    gap,
                    "Vertical streak",
                    0xFF9BB8FF,
                    () -> editing.worldAmbienceLensFlareVerticalSize,
                    value -> editing.worldAmbienceLensFlareVerticalSize = value,
                    () -> editing.worldAmbienceLensFlareVerticalOffsetX,
                    value -> editing.worldAmbienceLensFlareVerticalOffsetX = value,
                    () -> editing.worldAmbienceLensFlareVerticalOffsetY,
                    value -> editing.worldAmbienceLensFlareVerticalOffsetY = value,
                    "The tall rotated streak placed among the circular ghosts."
            );
        } else if (activePage == Page.GHOSTS_NEAR) {
            y = addPartRow(
                    x,
                    y,
                    columnWidth,
                    gap,
                    "Ghost 1 · gold",
                    0xFFFFE07A,
                    () -> editing.worldAmbienceLensFlareGhost1Size,
                    value -> editing.worldAmbienceLensFlareGhost1Size = value,
                    () -> editing.worldAmbienceLensFlareGhost1OffsetX,
                    value -> editing.worldAmbienceLensFlareGhost1OffsetX = value,
                    () -> editing.worldAmbienceLensFlareGhost1OffsetY,
                    value -> editing.worldAmbienceLensFlareGhost1OffsetY = value,
                    "First core ghost. Its offset is added after Ghost Spread and Vertical Scatter."
            );
            y = addPartRow(
                    x,
                    y,
                    columnWidth,
                    gap,
                    "Ghost 2 · orange",
                    0xFFFFA06A,
                    () -> editing.worldAmbienceLensFlareGhost2Size,
                    value -> editing.worldAmbienceLensFlareGhost2Size = value,
                    () -> editing.worldAmbienceLensFlareGhost2OffsetX,
                    value -> editing.worldAmbienceLensFlareGhost2OffsetX = value,
                    () -> editing.worldAmbienceLensFlareGhost2OffsetY,
                    value -> editing.worldAmbienceLensFlareGhost2OffsetY = value,
                    "Second core ghost. It remains visible at every Ghost Count setting."
            );
            addPartRow(
                    x,
                    y,
                    columnWidth,
                    gap,
                    "Ghost 3 · green",
                    0xFFB8F07A,
                    () -> editing.worldAmbienceLensFlareGhost3Size,
                    value -> editing.worldAmbienceLensFlareGhost3Size = value,
                    () -> editing.worldAmbienceLensFlareGhost3OffsetX,
                    value -> editing.worldAmbienceLensFlareGhost3OffsetX = value,
                    () -> editing.worldAmbienceLensFlareGhost3OffsetY,
                    value -> editing.worldAmbienceLensFlareGhost3OffsetY = value,
                    "Third core ghost on the far side of the screen center."
            );
        } else {
            // Rows for ghosts 4 to 6; whether these ghosts show at all depends on the Ghost Count
            // chosen on the overview page.
            y = addPartRow(
                    x,
                    y,
                    columnWidth,
                    gap,
                    "Ghost 4 · blue",
                    0xFF83C8FF,
                    () -> editing.worldAmbienceLensFlareGhost4Size,
                    value -> editing.worldAmbienceLensFlareGhost4Size = value,
                    () -> editing.worldAmbienceLensFlareGhost4OffsetX,
                    value -> editing.worldAmbienceLensFlareGhost4OffsetX = value,
                    () -> editing.worldAmbienceLensFlareGhost4OffsetY,
                    value -> editing.worldAmbienceLensFlareGhost4OffsetY = value,
                    "Optional ghost shown when Ghost Count is at least 4."
            );
            y = addPartRow(
                    x,
                    y,
                    columnWidth,
                    gap,
                    "Ghost 5 · rose",
                    0xFFFF8FB8,
                    () -> editing.worldAmbienceLensFlareGhost5Size,
                    value -> editing.worldAmbienceLensFlareGhost5Size = value,
                    () -> editing.worldAmbienceLensFlareGhost5OffsetX,
                    value -> editing.worldAmbienceLensFlareGhost5OffsetX = value,
                    () -> editing.worldAmbienceLensFlareGhost5OffsetY,
                    value -> editing.worldAmbienceLensFlareGhost5OffsetY = value,
                    "Optional ghost shown when Ghost Count is at least 5."
            );
            addPartRow(
                    x,
                    y,
                    columnWidth,
                    gap,
                    "Ghost 6 · violet",
                    0xFFC09AFF,
                    () -> editing.worldAmbienceLensFlareGhost6Size,
                    value -> editing.worldAmbienceLensFlareGhost6Size = value,
                    () -> editing.worldAmbienceLensFlareGhost6OffsetX,
                    value -> editing.worldAmbienceLensFlareGhost6OffsetX = value,
                    () -> editing.worldAmbienceLensFlareGhost6OffsetY,
                    value -> editing.worldAmbienceLensFlareGhost6OffsetY = value,
                    "Optional ghost shown only when Ghost Count is 6."
            );
        }
    }

    /**
     * Adds a labeled row of three sliders: size from 0 to 4, and X and Y offsets from -1 to 1. It
     * returns y + 91, which is 25 for the label plus 66 for the sliders and spacing, as the start
     * of the next row.
     */
    private int addPartRow(
            int x,
            int y,
            int columnWidth,
            int gap,
            String title,
            int accent,
            DoubleSupplier sizeGetter,
            DoubleConsumer sizeSetter,
            DoubleSupplier xGetter,
            DoubleConsumer xSetter,
            DoubleSupplier yGetter,
            DoubleConsumer ySetter,
            String description
    ) {
        addSectionLabel(title, description, x, y, accent);
        y += 25;
        addSlider(
                x,
                y,
                columnWidth,
                "Size",
                0.0D,
                4.0D,
                0.05D,
                sizeGetter,
                sizeSetter,
                "%.2fx",
                "Independent size multiplier for " + title.toLowerCase(Locale.ROOT) + ". Zero hides this piece."
        );
        addSlider(
                x + columnWidth + gap,
                y,
                columnWidth,
                "X Offset",
                -1.0D,
                1.0D,
                0.01D,
                xGetter,
                xSetter,
                "%+.2f",
                "Horizontal screen offset. Negative moves left; positive moves right."
        );
        addSlider(
                x + (columnWidth + gap) * 2,
                y,
                columnWidth,
                "Y Offset",
                -1.0D,
                1.0D,
                0.01D,
                yGetter,
                ySetter,
                "%+.2f",
                "Vertical screen offset applied directly to this piece after its normal placement."
        );
        return y + 66;
    }

    /**
     * Queues two text labels: the title at x in the accent color, and the description 112 pixels
     * to the right in gray. The description is cut to contentWidth - 130, which is 230 pixels when
     * the content width is 360.
     */
    private void addSectionLabel(String title, String description, int x, int y, int accent) {
        labels.add(new Label(title, x, y + 2, accent));
        labels.add(new Label(trimToWidth(description, contentWidth - 130), x + 112, y + 3, 0xFF8F9BA8));
    }

    /**
     * Wraps the raw toggle so every click also pushes the preview and flashes a status in the
     * current page accent.
     */
    private void addToggle(
            int x,
            int y,
            int width,
            String label,
            BooleanSupplier getter,
            Runnable toggle,
            String description
    ) {
        addDescribedWidget(
                new StudioToggleButton(x, y, width, CONTROL_HEIGHT, label, getter, () -> {
                    toggle.run();
                    applyPreview();
                    flashStatus("Lens flare updated", activePage.accent);
                }),
                description
        );
    }

    /**
     * Creates a slider bound to one config field and records its help text for the hint area.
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
                new StudioSlider(x, y, width, CONTROL_HEIGHT, label, min, max, step, getter, setter, format),
                description
        );
    }

    /**
     * Adds three equal buttons across the span from the content panel's left edge to the summary
     * panel's right edge. With width 800, the span is 176 to 782, so each button is (606 - 16) / 3
     * = 196 wide. Back is aligned to the right edge, so any rounding remainder goes into the gap
     * before it.
     */
    private void addFooterButtons() {
        int y = height - 29;
        int left = contentX;
        int right = summaryX + SUMMARY_WIDTH;
        int gap = 8;
        int width = (right - left - gap * 2) / 3;
        addRenderableWidget(new StudioActionButton(
                left,
                y,
                width,
                20,
                Component.literal("Reset This Page"),
                activePage.accent,
                button -> resetCurrentPage()
        ));
        addRenderableWidget(new StudioActionButton(
                left + width + gap,
                y,
                width,
                20,
                Component.literal("Reset All Flare"),
                0xFFFFD66B,
                button -> resetAll()
        ));
        addRenderableWidget(new StudioActionButton(
                right - width,
                y,
                width,
                20,
                Component.literal("Back"),
                0xFF8FA9BC,
                button -> onClose()
        ));
    }

    /**
     * Draws a 46-pixel header strip and three panels of equal height. It then draws an accent
     * divider 39 pixels below the panel top under the page title, plus the fixed header text of
     * each panel.
     */
    private void renderShell(GuiGraphicsExtractor guiGraphics) {
        guiGraphics.fill(0, 0, width, 46, 0xAA06101A);
        drawPanel(
                guiGraphics,
                navX,
                navY,
                navX + NAV_WIDTH,
                navY + panelHeight,
                0xEE0B111A,
                0x668FA9BC
        );
        drawPanel(
                guiGraphics,
                contentX,
                navY,
                contentX + contentWidth,
                navY + panelHeight,
                0xE80B111A,
                0x668FA9BC
        );
        drawPanel(
                guiGraphics,
                summaryX,
                summaryY,
                summaryX + SUMMARY_WIDTH,
                summaryY + panelHeight,
                0xEE0B111A,
                0x668FA9BC
        );
        guiGraphics.fill(
                contentX,
                navY + 39,
                contentX + contentWidth,
                navY + 40,
                alphaColor(activePage.accent, 0.35F)
        );
        guiGraphics.text(font, "Optics Studio", navX + 12, navY + 14, 0xFFFFFFFF, false);
        guiGraphics.text(font, "Lens flare workspace", navX + 12, navY + 28, 0xFF9FAAB5, false);
        guiGraphics.text(font, activePage.title, contentX + 14, navY + 14, 0xFFFFFFFF, false);
        guiGraphics.text(font, activePage.description, contentX + 14, navY + 28, 0xFF9FAAB5, false);
        guiGraphics.text(font, "Flare summary", summaryX + 12, summaryY + 14, 0xFFFFFFFF, false);
        guiGraphics.text(
                font,
                "Current settings and status",
                summaryX + 12,
                summaryY + 28,
                0xFF9FAAB5,
                false
        );
    }

    /**
     * Fills the summary column top to bottom. It draws two value chips, a layout-state bar, then
     * up to five wrapped lines of help text, 11 pixels apart. The help is the hovered control's
     * description, or the page hint when nothing is hovered.
     */
    private void renderSummary(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int x = summaryX + 12;
        int y = summaryY + 50;
        int width = SUMMARY_WIDTH - 24;
        renderValueChip(
                guiGraphics,
                x,
                y,
                width,
                "Master scale",
                String.format(Locale.ROOT, "%.2fx", editing.worldAmbienceLensFlareSize),
                0xFFFFD66B
        );
        y += 25;
        renderValueChip(
                guiGraphics,
                x,
                y,
                width,
                "Ghost path",
                String.format(
                        Locale.ROOT,
                        "%d pieces · %.2fx",
                        editing.worldAmbienceLensFlareGhostCount,
                        editing.worldAmbienceLensFlareGhostSpread
                ),
                0xFF79D8FF
        );
        // A slightly larger step than between the two chips separates the chips from the
        // layout-state bar.
        y += 31;

        // The bar uses the page accent only when some part size differs from its default or some
        // part offset is nonzero.
        int layoutAccent = layoutModified() ? activePage.accent : 0xFF8FA9BC;
        guiGraphics.fill(x, y, x + width, y + 20, 0x66111722);
        guiGraphics.fill(x, y, x + 3, y + 20, layoutAccent);
        guiGraphics.text(
                font,
                layoutModified() ? "Custom part layout" : "Default part layout",
                x + 8,
                y + 6,
                0xFFE8EDF5,
                false
        );
        y += 34;

        String help = hoverDescription(mouseX, mouseY);
        // hoverDescription returns an empty string when no control is under the cursor, which
        // selects the page's hint.
        if (help.isBlank()) {
            help = activePage.hint;
        }
        guiGraphics.text(font, "Hint", x, y, 0xFF9FAAB5, false);
        y += 13;
        for (String line : wrap(help, width, 5)) {
            guiGraphics.text(font, line, x, y, 0xFFBDBDBD, false);
            y += 11;
        }
    }

    /**
     * Draws a 20-pixel strip with a 3-pixel accent bar, the label on the left and the value
     * right-aligned 7 pixels from the edge. The value's x comes from its measured font width.
     */
    private void renderValueChip(
            GuiGraphicsExtractor guiGraphics,
            int x,
            int y,
            int width,
            String label,
            String value,
            int accent
    ) {
        guiGraphics.fill(x, y, x + width, y + 20, 0x66111722);
        guiGraphics.fill(x, y, x + 3, y + 20, accent);
        guiGraphics.text(font, label, x + 8, y + 6, 0xFF9FAAB5, false);
        guiGraphics.text(
                font,
                value,
                x + width - 7 - font.width(value),
                y + 6,
                0xFFE8EDF5,
                false
        );
    }

    /**
     * Advances the animation clock by real elapsed ticks, floored at 0.1 so the sparkle ring keeps
     * turning when the tracker reports zero. The status and sparkle counters each drop by exactly
     * one per call, whatever the delta.
     */
    private void tickUi() {
        float delta = Math.max(0.1F, Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks());
        ticks += delta;
        if (statusTicks > 0) {
            statusTicks--;
        }
        if (sparkleTicks > 0) {
            sparkleTicks--;
        }
    }

    private void renderStatus(GuiGraphicsExtractor guiGraphics) {
        // While no status is active, the line shows a fixed reminder in muted gray instead of the
        // last message.
        String text = statusTicks > 0 && !status.isBlank() ? status : "Changes preview live";
        int color = statusTicks > 0 ? sparkleAccent : 0xFF718091;
        guiGraphics.text(
                font,
                trimToWidth(text, NAV_WIDTH - 24),
                navX + 12,
                navY + panelHeight - 24,
                color,
                false
        );
    }

    /**
     * Draws a ring of twelve 2x2 dots around the nav header. It runs while sparkleTicks is
     * positive and returns at once otherwise.
     */
    private void renderSparkles(GuiGraphicsExtractor guiGraphics) {
        if (sparkleTicks <= 0) {
            return;
        }

        // life runs from 1.0 on the first frame (22 / 22) down toward 0 as the burst ends.
        float life = sparkleTicks / 22.0F;
        int cx = navX + NAV_WIDTH / 2;
        int cy = navY + 29;
        for (int i = 0; i < 12; i++) {
            // Dots are spaced 0.88 radians apart, and the whole ring turns slowly as ticks grows.
            float angle = i * 0.88F + ticks * 0.07F;
            // The radius grows as life falls, toward 15, 19, 23 or 27 by dot index mod 4. For dot
            // 3 at sparkleTicks 11, life is 0.5, so the distance is round(0.5 * 27) = 14.
            int distance = Math.round((1.0F - life) * (15 + i % 4 * 4));
            int px = cx + Math.round(Mth.cos(angle) * distance);
            // Vertical travel is scaled by 0.55, which flattens the ring into an ellipse.
            int py = cy + Math.round(Mth.sin(angle) * distance * 0.55F);
            guiGraphics.fill(
                    px,
                    py,
                    px + 2,
                    py + 2,
                    alphaColor(i % 3 == 0 ? 0xFFFFFFFF : sparkleAccent, life * 0.75F)
            );
        }
    }

    /**
     * Starts both effects together: 80 frames of status text and a 22-frame sparkle burst, both in
     * the given accent.
     */
    private void flashStatus(String text, int accent) {
        this.status = text;
        this.statusTicks = 80;
        this.sparkleTicks = 22;
        this.sparkleAccent = accent;
    }

    /**
     * Sends the same `editing` instance on every call, after each change.
     */
    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    /**
     * Copies only the active page's fields from defaults, then previews and flashes. init then
     * rebuilds the page's widgets.
     */
    private void resetCurrentPage() {
        switch (activePage) {
            case OVERVIEW -> resetOverviewFields();
            case SUN -> resetSunFields();
            case GHOSTS_NEAR -> resetNearGhostFields();
            case GHOSTS_FAR -> resetFarGhostFields();
        }
        applyPreview();
        flashStatus(activePage.title + " reset", activePage.accent);
        init();
    }

    /**
     * Restores all four field groups before one preview call, so the preview sees the full reset
     * at once.
     */
    private void resetAll() {
        resetOverviewFields();
        resetSunFields();
        resetNearGhostFields();
        resetFarGhostFields();
        applyPreview();
        flashStatus("Lens flare reset", 0xFFFFD66B);
        init();
    }

    /**
     * Covers exactly the twelve fields the overview page edits: the toggle and its eleven sliders.
     */
    private void resetOverviewFields() {
        editing.worldAmbienceLensFlareEnabled = defaults.worldAmbienceLensFlareEnabled;
        editing.worldAmbienceLensFlareStrength = defaults.worldAmbienceLensFlareStrength;
        editing.worldAmbienceLensFlareBrightness = defaults.worldAmbienceLensFlareBrightness;
        editing.worldAmbienceLensFlareSaturation = defaults.worldAmbienceLensFlareSaturation;
        editing.worldAmbienceLensFlareHueShift = defaults.worldAmbienceLensFlareHueShift;
        editing.worldAmbienceLensFlareSize = defaults.worldAmbienceLensFlareSize;
        editing.worldAmbienceLensFlareEdgeFade = defaults.worldAmbienceLensFlareEdgeFade;
        editing.worldAmbienceLensFlareGhostSpread = defaults.worldAmbienceLensFlareGhostSpread;
        editing.worldAmbienceLensFlareOpacity = defaults.worldAmbienceLensFlareOpacity;
        editing.worldAmbienceLensFlareGhostCount = defaults.worldAmbienceLensFlareGhostCount;
        editing.worldAmbienceLensFlareGhostPixelation = defaults.worldAmbienceLensFlareGhostPixelation;
        editing.worldAmbienceLensFlareVerticalScatter = defaults.worldAmbienceLensFlareVerticalScatter;
    }

    /**
     * Covers the ten sun-page fields, including the Y stretch slider that sits between the first
     * two rows.
     */
    private void resetSunFields() {
        editing.worldAmbienceLensFlareWideSize = defaults.worldAmbienceLensFlareWideSize;
        editing.worldAmbienceLensFlareWideHeightScale = defaults.worldAmbienceLensFlareWideHeightScale;
        editing.worldAmbienceLensFlareWideOffsetX = defaults.worldAmbienceLensFlareWideOffsetX;
        editing.worldAmbienceLensFlareWideOffsetY = defaults.worldAmbienceLensFlareWideOffsetY;
        editing.worldAmbienceLensFlareHaloSize = defaults.worldAmbienceLensFlareHaloSize;
        editing.worldAmbienceLensFlareHaloOffsetX = defaults.worldAmbienceLensFlareHaloOffsetX;
        editing.worldAmbienceLensFlareHaloOffsetY = defaults.worldAmbienceLensFlareHaloOffsetY;
        editing.worldAmbienceLensFlareVerticalSize = defaults.worldAmbienceLensFlareVerticalSize;
        editing.worldAmbienceLensFlareVerticalOffsetX = defaults.worldAmbienceLensFlareVerticalOffsetX;
        editing.worldAmbienceLensFlareVerticalOffsetY = defaults.worldAmbienceLensFlareVerticalOffsetY;
    }

    private void resetNearGhostFields() {
        editing.worldAmbienceLensFlareGhost1Size = defaults.worldAmbienceLensFlareGhost1Size;
        editing.worldAmbienceLensFlareGhost1OffsetX = defaults.worldAmbienceLensFlareGhost1OffsetX;
        editing.worldAmbienceLensFlareGhost1OffsetY = defaults.worldAmbienceLensFlareGhost1OffsetY;
        editing.worldAmbienceLensFlareGhost2Size = defaults.worldAmbienceLensFlareGhost2Size;
        editing.worldAmbienceLensFlareGhost2OffsetX = defaults.worldAmbienceLensFlareGhost2OffsetX;
        editing.worldAmbienceLensFlareGhost2OffsetY = defaults.worldAmbienceLensFlareGhost2OffsetY;
        editing.worldAmbienceLensFlareGhost3Size = defaults.worldAmbienceLensFlareGhost3Size;
        editing.worldAmbienceLensFlareGhost3OffsetX = defaults.worldAmbienceLensFlareGhost3OffsetX;
        editing.worldAmbienceLensFlareGhost3OffsetY = defaults.worldAmbienceLensFlareGhost3OffsetY;
    }

    private void resetFarGhostFields() {
        editing.worldAmbienceLensFlareGhost4Size = defaults.worldAmbienceLensFlareGhost4Size;
        editing.worldAmbienceLensFlareGhost4OffsetX = defaults.worldAmbienceLensFlareGhost4OffsetX;
        editing.worldAmbienceLensFlareGhost4OffsetY = defaults.worldAmbienceLensFlareGhost4OffsetY;
        editing.worldAmbienceLensFlareGhost5Size = defaults.worldAmbienceLensFlareGhost5Size;
        editing.worldAmbienceLensFlareGhost5OffsetX = defaults.worldAmbienceLensFlareGhost5OffsetX;
        editing.worldAmbienceLensFlareGhost5OffsetY = defaults.worldAmbienceLensFlareGhost5OffsetY;
        editing.worldAmbienceLensFlareGhost6Size = defaults.worldAmbienceLensFlareGhost6Size;
        editing.worldAmbienceLensFlareGhost6OffsetX = defaults.worldAmbienceLensFlareGhost6OffsetX;
        editing.worldAmbienceLensFlareGhost6OffsetY = defaults.worldAmbienceLensFlareGhost6OffsetY;
    }

    /**
     * Reports whether the per-part geometry departs from the baseline. Sizes and the streak
     * stretch are compared with `defaults`, while offsets count as custom whenever they are
     * nonzero, whatever their defaults hold. The || chain stops at the first hit.
     */
    private boolean layoutModified() {
        return different(
                editing.worldAmbienceLensFlareWideSize,
                defaults.worldAmbienceLensFlareWideSize
        )
                || different(
                        editing.worldAmbienceLensFlareWideHeightScale,
                        defaults.worldAmbienceLensFlareWideHeightScale
                )
                || different(
                        editing.worldAmbienceLensFlareHaloSize,
                        defaults.worldAmbienceLensFlareHaloSize
                )
                || different(
                        editing.worldAmbienceLensFlareVerticalSize,
                        defaults.worldAmbienceLensFlareVerticalSize
                )
                || different(
                        editing.worldAmbienceLensFlareGhost1Size,
                        defaults.worldAmbienceLensFlareGhost1Size
                )
                || different(
                        editing.worldAmbienceLensFlareGhost2Size,
                        defaults.worldAmbienceLensFlareGhost2Size
                )
                || different(
                        editing.worldAmbienceLensFlareGhost3Size,
                        defaults.worldAmbienceLensFlareGhost3Size
                )
                || different(
                        editing.worldAmbienceLensFlareGhost4Size,
                        defaults.worldAmbienceLensFlareGhost4Size
                )
                || different(
                        editing.worldAmbienceLensFlareGhost5Size,
                        defaults.worldAmbienceLensFlareGhost5Size
                )
                || different(
                        editing.worldAmbienceLensFlareGhost6Size,
                        defaults.worldAmbienceLensFlareGhost6Size
                )
                || hasOffset(
                        editing.worldAmbienceLensFlareWideOffsetX,
                        editing.worldAmbienceLensFlareWideOffsetY
                )
                || hasOffset(
                        editing.worldAmbienceLensFlareHaloOffsetX,
                        editing.worldAmbienceLensFlareHaloOffsetY
                )
                || hasOffset(
                        editing.worldAmbienceLensFlareVerticalOffsetX,
                        editing.worldAmbienceLensFlareVerticalOffsetY
                )
                || hasOffset(
                        editing.worldAmbienceLensFlareGhost1OffsetX,
                        editing.worldAmbienceLensFlareGhost1OffsetY
                )
                || hasOffset(
                        editing.worldAmbienceLensFlareGhost2OffsetX,
                        editing.worldAmbienceLensFlareGhost2OffsetY
                )
                || hasOffset(
                        editing.worldAmbienceLensFlareGhost3OffsetX,
                        editing.worldAmbienceLensFlareGhost3OffsetY
                )
                || hasOffset(
                        editing.worldAmbienceLensFlareGhost4OffsetX,
                        editing.worldAmbienceLensFlareGhost4OffsetY
                )
                || hasOffset(
                        editing.worldAmbienceLensFlareGhost5OffsetX,
                        editing.worldAmbienceLensFlareGhost5OffsetY
                )
                || hasOffset(
                        editing.worldAmbienceLensFlareGhost6OffsetX,
                        editing.worldAmbienceLensFlareGhost6OffsetY
                );
    }

    /**
     * The 0.00001 tolerance keeps stepped slider values equal to their defaults. For example, 21 *
     * 0.05 is not exactly 1.05 in floating point.
     */
    private static boolean different(double first, double second) {
        return Math.abs(first - second) > 0.00001D;
    }

    /**
     * True when either offset component leaves zero by more than the same tolerance.
     */
    private static boolean hasOffset(double x, double y) {
        return Math.abs(x) > 0.00001D || Math.abs(y) > 0.00001D;
    }

    /**
     * Fills the rectangle, then draws four one-pixel border lines on its inner edges, so the
     * border stays inside the given bounds.
     */
    private void drawPanel(
            GuiGraphicsExtractor guiGraphics,
            int left,
            int top,
            int right,
            int bottom,
            int fill,
            int border
    ) {
        guiGraphics.fill(left, top, right, bottom, fill);
        guiGraphics.fill(left, top, right, top + 1, border);
        guiGraphics.fill(left, bottom - 1, right, bottom, border);
        guiGraphics.fill(left, top, left + 1, bottom, border);
        guiGraphics.fill(right - 1, top, right, bottom, border);
    }

    /**
     * Shared card look for nav buttons, toggles, footer buttons and sliders. Selected wins over
     * hovered when choosing fill, border and accent-bar opacity.
     */
    private void renderCardShell(
            GuiGraphicsExtractor guiGraphics,
            int x,
            int y,
            int width,
            int height,
            int accent,
            boolean selected,
            boolean hovered
    ) {
        int right = x + width;
        int bottom = y + height;
        int fill = selected ? 0xEE243040 : hovered ? 0xEE202835 : 0xDD111722;
        int border = selected ? 0xFFE4EEFF : hovered ? 0xAAE4EEFF : 0x667B8795;

        if (selected || hovered) {
            // Draws the wider glow layer first, 4 pixels out, then the 2-pixel layer. Where they
            // overlap, the translucent fills stack, so the glow is strongest near the card.
            for (int layer = 2; layer >= 1; layer--) {
                guiGraphics.fill(
                        x - layer * 2,
                        y - layer * 2,
                        right + layer * 2,
                        bottom + layer * 2,
                        alphaColor(accent, selected ? 0.08F : 0.045F)
                );
            }
        }

        guiGraphics.fill(x, y, right, bottom, fill);
        // A 3-pixel accent bar on the left at 95%, 70% or 40% opacity for selected, hovered and
        // idle cards.
        guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, selected ? 0.95F : hovered ? 0.7F : 0.4F));
        guiGraphics.fill(x, y, right, y + 1, border);
        guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, selected ? 0.9F : 0.48F));
        guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, 0.52F));
    }

    /**
     * Returns the description of the first visible registered control whose half-open bounds
     * contain the cursor, checked in creation order. Widgets added without a description, such as
     * page and footer buttons, are never matched.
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
     * Records the widget with its help text and then registers it with the screen, returning it as
     * its own type.
     */
    @SuppressWarnings("unchecked")
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return (T)addRenderableWidget(widget);
    }

    /**
     * Greedily word-wraps text to the pixel width and stops after maxLines, dropping any
     * remainder. A null or blank input yields an empty list.
     */
    private List<String> wrap(String text, int width, int maxLines) {
        List<String> lines = new ArrayList<>();
        String remaining = text == null ? "" : text;
        while (!remaining.isBlank() && lines.size() < maxLines) {
            String line = font.plainSubstrByWidth(remaining, width);
            // When the fitted prefix is shorter than the rest, the break moves back to the last
            // space. It only does so when that space is past index 8; otherwise the word is split
            // at the width limit.
            if (line.length() < remaining.length()) {
                int split = line.lastIndexOf(' ');
                if (split > 8) {
                    line = line.substring(0, split);
                }
            }
            lines.add(line.trim());
            // Advances by the untrimmed line length; Math.min keeps substring within bounds, and
            // the trim drops the space at the break.
            remaining = remaining.substring(Math.min(remaining.length(), line.length())).trim();
        }
        return lines;
    }

    /**
     * Returns text unchanged if it fits. Otherwise it cuts to the width minus the width of "..."
     * and appends "...". The floor of zero covers widths smaller than the ellipsis.
     */
    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    /**
     * Maps a value to 0..1 across the range and clamps the result. Hue Shift at 90 in -180..180
     * gives 270 / 360 = 0.75. An empty or inverted range gives 0.
     */
    private static double normalize(double value, double min, double max) {
        return max <= min ? 0.0D : Mth.clamp((value - min) / (max - min), 0.0D, 1.0D);
    }

    /**
     * Keeps the RGB bits and replaces the alpha byte. 0xFFFFD66B at 0.35 gives round(89.25) = 89,
     * which is 0x59, so the result is 0x59FFD66B.
     */
    private static int alphaColor(int color, float alpha) {
        int resolved = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        return (resolved << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Locale.ROOT keeps a period as the decimal separator whatever the system locale.
     */
    private static String formatValue(String format, double value) {
        return String.format(Locale.ROOT, format, value);
    }

    /**
     * Declaration order sets the nav button order. title labels the nav button, the content header
     * and reset messages. subtitle appears under the screen title, description under the content
     * header, hint is the fallback help text, and accent colors the page.
     */
    private enum Page {
        OVERVIEW(
                "Overall",
                "Global output & optical path",
                "Intensity, color, master scale, count, spread, and scatter",
                "Tune the global look here, then use the part pages for independent geometry.",
                0xFFFFD66B
        ),
        SUN(
                "Sun Pieces",
                "Sun-linked size & placement",
                "Streak, halo, and vertical flare geometry",
                "Every row has independent Size, X Offset, and Y Offset controls. The preview clips pieces that move off screen.",
                0xFFFFB36B
        ),
        GHOSTS_NEAR(
                "Ghosts 1–3",
                "Core ghost size & placement",
                "The three ghosts that are always present",
                "Offsets are added after the normal Ghost Spread and Vertical Scatter placement.",
                0xFF79D8FF
        ),
        GHOSTS_FAR(
                "Ghosts 4–6",
                "Optional ghost size & placement",
                "Extra ghosts controlled by Ghost Count",
                "Set Ghost Count to 6 on Overall to preview and position every optional ghost.",
                0xFFC09AFF
        );

        private final String title;
        private final String subtitle;
        private final String description;
        private final String hint;
        private final int accent;

        Page(String title, String subtitle, String description, String hint, int accent) {
            this.title = title;
            this.subtitle = subtitle;
            this.description = description;
            this.hint = hint;
            this.accent = accent;
        }
    }

    /**
     * A piece of static text, positioned at build time, that extractRenderState draws each frame.
     */
    private record Label(String text, int x, int y, int color) {}

    /**
     * Links a control to the help text shown in the summary while the cursor is over it.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {}

    /**
     * Nav button for one page. Pressing it sets activePage before calling init, so addPageControls
     * and the footer see the new page. The rebuild replaces this button as well.
     */
    private final class PageButton extends Button {
        private final Page page;

        private PageButton(int x, int y, int width, int height, Page page) {
            super(
                    x,
                    y,
                    width,
                    height,
                    Component.literal(page.title),
                    button -> {
                        activePage = page;
                        flashStatus(page.title, page.accent);
                        init();
                    },
                    DEFAULT_NARRATION
            );
            this.page = page;
        }

        @Override
        protected void extractContents(
                GuiGraphicsExtractor guiGraphics,
                int mouseX,
                int mouseY,
                float partialTick
        ) {
            // Selection is read from activePage each frame; the selected card gets a "> " prefix
            // and white text.
            boolean selected = activePage == page;
            boolean hovered = isHoveredOrFocused();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), page.accent, selected, hovered);
            guiGraphics.text(
                    font,
                    (selected ? "> " : "") + page.title,
                    getX() + 10,
                    getY() + 8,
                    selected ? 0xFFFFFFFF : 0xFFBDBDBD,
                    false
            );
        }
    }

    /**
     * On/off button whose state is read from the getter every frame, so resets and other writes to
     * the field show without rebuilding.
     */
    private final class StudioToggleButton extends Button {
        private final String label;
        private final BooleanSupplier getter;

        private StudioToggleButton(
                int x,
                int y,
                int width,
                int height,
                String label,
                BooleanSupplier getter,
                Runnable toggle
        ) {
            // The wrapped runnable from addToggle becomes the press action, so the flip, preview
            // and status run on each click.
            super(x, y, width, height, Component.literal(label), button -> toggle.run(), DEFAULT_NARRATION);
            this.label = label;
            this.getter = getter;
        }

        @Override
        protected void extractContents(
                GuiGraphicsExtractor guiGraphics,
                int mouseX,
                int mouseY,
                float partialTick
        ) {
            boolean on = getter.getAsBoolean();
            // The on state reuses the selected card look.
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), activePage.accent, on, isHoveredOrFocused());
            String text = label + ": " + (on ? "ON" : "OFF");
            guiGraphics.centeredText(
                    font,
                    trimToWidth(text, getWidth() - 12),
                    getX() + getWidth() / 2,
                    getY() + 7,
                    on ? 0xFFFFFFFF : 0xFFBDBDBD
            );
        }
    }

    /**
     * Plain footer button; it passes false for selected, so only hover or focus changes its card.
     */
    private final class StudioActionButton extends Button {
        private final int accent;

        private StudioActionButton(
                int x,
                int y,
                int width,
                int height,
                Component label,
                int accent,
                OnPress onPress
        ) {
            super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        protected void extractContents(
                GuiGraphicsExtractor guiGraphics,
                int mouseX,
                int mouseY,
                float partialTick
        ) {
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, isHoveredOrFocused());
            guiGraphics.centeredText(
                    font,
                    trimToWidth(getMessage().getString(), getWidth() - 10),
                    getX() + getWidth() / 2,
                    getY() + 6,
                    isHoveredOrFocused() ? 0xFFFFFFFF : 0xFFE8EDF5
            );
        }
    }

    /**
     * Slider bound to one double field. The base class keeps a 0..1 position in `value`, and
     * applyValue maps it to min..max, snapped to step. The bound field is the source of truth, and
     * the position is re-derived from it each frame.
     */
    private final class StudioSlider extends AbstractSliderButton {
        private final String label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final String format;

        private StudioSlider(
                int x,
                int y,
                int width,
                int height,
                String label,
                double min,
                double max,
                double step,
                DoubleSupplier getter,
                DoubleConsumer setter,
                String format
        ) {
            // The starting position is taken from the field's current value.
            super(
                    x,
                    y,
                    width,
                    height,
                    Component.empty(),
                    normalize(getter.getAsDouble(), min, max)
            );
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.format = format;
            // Sets the text before the first frame so the label and value show immediately.
            updateMessage();
        }

        @Override
        public void extractWidgetRenderState(
                GuiGraphicsExtractor guiGraphics,
                int mouseX,
                int mouseY,
                float partialTick
        ) {
            // Re-reading the field each frame snaps the bar to the stored, stepped value instead
            // of the raw drag position. Dragging Intensity (0..4, step 0.05) to 0.513 stores 2.05,
            // and the next frame shows 2.05 / 4 = 0.5125.
            this.value = normalize(getter.getAsDouble(), min, max);
            updateMessage();
            boolean hovered = isHoveredOrFocused();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), activePage.accent, false, hovered);

            int barX = getX() + 8;
            int barY = getY() + getHeight() - 6;
            int barWidth = getWidth() - 16;
            // With a bar width of 145 and a value of 0.5125, the marker sits round(74.31) = 74
            // pixels in.
            int markerX = barX + Math.round(barWidth * (float)this.value);
            guiGraphics.fill(barX, barY, barX + barWidth, barY + 3, 0xFF05070B);
            guiGraphics.fill(barX, barY, markerX, barY + 3, activePage.accent);
            guiGraphics.fill(markerX - 1, barY - 3, markerX + 2, barY + 6, 0xFFE8EDF5);
            guiGraphics.text(
                    font,
                    trimToWidth(getMessage().getString(), getWidth() - 16),
                    getX() + 8,
                    getY() + 5,
                    0xFFE8EDF5,
                    false
            );
        }

        /**
         * Lets the base class handle the key first, then checks whether the bound field actually
         * changed.
         */
        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // The extra move is one step as a fraction of the range. For Hue Shift that is 1 /
                // 360 of the bar; for Ghost Count it is 1 / 3.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // The text shows the stored field through the page's format, not the slider position,
            // so it always matches what was saved.
            setMessage(Component.literal(label + ": " + formatValue(format, getter.getAsDouble())));
        }

        /**
         * Turns the position into a field value, writes it, pushes the preview and restarts the
         * status flash. During a drag this runs on each change, so the status and sparkles keep
         * restarting.
         */
        @Override
        protected void applyValue() {
            // Maps 0..1 onto the range. For Hue Shift, 0.25 gives -180 + 360 * 0.25 = -90; for
            // Ghost Count, 0.4 gives 3 + 3 * 0.4 = 4.2, which the rounding turns into 4.
            double resolved = min + (max - min) * this.value;
            // The guard skips snapping when step is not positive, since dividing by zero would
            // give NaN or infinity.
            if (step > 0.0D) {
                resolved = Math.round(resolved / step) * step;
            }
            // The clamp comes after rounding, because the nearest multiple of step can fall
            // outside min..max when a bound is not itself a multiple of the step.
            resolved = Mth.clamp(resolved, min, max);
            setter.accept(resolved);
            applyPreview();
            flashStatus("Live flare preview", activePage.accent);
            updateMessage();
        }
    }
}

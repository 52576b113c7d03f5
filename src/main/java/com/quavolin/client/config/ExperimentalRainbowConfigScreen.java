/*
 * Builds a two-page settings screen for rainbow and aurora options that writes straight into a
 * shared ExperimentalConfig as the user edits. init rebuilds every widget for whichever page is
 * active, and the page buttons switch pages by changing activePage and running init again. Each
 * toggle and slider changes a field on the editing object, refreshes the button labels and sends
 * the object to ExperimentalConfigManager.preview. The reset button copies only the current page's
 * fields back from the defaults object. Widgets registered with a description show that text under
 * the title while the mouse is over them.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Lays out controls in three equal columns between fixed side margins, with a reset button and a
 * back button along the bottom edge.
 */
public final class ExperimentalRainbowConfigScreen extends FixedScaleScreen {
    /**
     * Blank space kept at both the left and right edges of the panel. With a screen width of 480,
     * the columns are (480 - 52 - 20) / 3 = 136 wide and the full row is 408 wide.
     */
    private static final int PANEL_MARGIN = 26;
    /**
     * Vertical step between stacked rows. Sliders and buttons are 20 tall, so rows placed only
     * ROW_GAP apart leave a 2-pixel gap.
     */
    private static final int ROW_GAP = 22;

    private final Screen parent;
    /**
     * Config object that every control changes in place. Edits take effect as they happen; no
     * separate working copy is made in this class.
     */
    private final ExperimentalConfig editing;
    /**
     * Only read, and only by the reset methods, as the source of default values.
     */
    private final ExperimentalConfig defaults;
    /**
     * Hover descriptions in registration order. It is emptied on every init so it never refers to
     * widgets from a page that was removed. The first matching entry wins a hover test.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Not reset by init, so it decides which page the next rebuild lays out.
     */
    private Page activePage = Page.RAINBOWS;

    /**
     * Widget fields are null whenever their page is not built. refreshToggleLabels depends on
     * those null checks.
     */
    private Button rainbowsPageButton;
    private Button auroraPageButton;

    private Button enabledButton;
    private Button doubleButton;
    private Button rainbowBiomeModeButton;
    private Button rainbowBiomesButton;

    private Button auroraEnabledButton;
    private Button auroraColdBiomesOnlyButton;
    private Button resetButton;

    /**
     * Private constructor; callers obtain the screen through create.
     */
    private ExperimentalRainbowConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Rainbows / Aurora"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalRainbowConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // Runs before any layout math, because the layout below reads width and height.
        applyFixedScaleDimensions();
        // init runs again on every page switch, so the old page's widgets must be removed first or
        // they would stay on screen beside the new ones.
        clearWidgets();
        describedWidgets.clear();

        // Clearing the references stops refreshToggleLabels from relabeling buttons that belonged
        // to the previous page and are no longer shown.
        rainbowsPageButton = null;
        auroraPageButton = null;
        enabledButton = null;
        doubleButton = null;
        rainbowBiomeModeButton = null;
        rainbowBiomesButton = null;
        auroraEnabledButton = null;
        auroraColdBiomesOnlyButton = null;
        resetButton = null;

        int columnGap = 10;
        // The space between the margins, minus two column gaps, is split into three equal columns.
        // fullWidth adds those gaps back, so full-width rows line up with the outer edges of the
        // columns.
        int columnWidth = (width - PANEL_MARGIN * 2 - columnGap * 2) / 3;
        int fullWidth = columnWidth * 3 + columnGap * 2;
        int leftX = PANEL_MARGIN;
        int middleX = leftX + columnWidth + columnGap;
        int rightX = middleX + columnWidth + columnGap;
        // Page buttons sit below the title at y 20 and the hover description at y 34. Page content
        // starts at top.
        int pageY = 48;
        int top = 76;

        addPageButtons(leftX, pageY, fullWidth);

        // Only one page's controls exist at a time. The other page's widget fields stay null.
        if (activePage == Page.RAINBOWS) {
            addRainbowControls(leftX, middleX, rightX, columnWidth, fullWidth, top);
        } else {
            addAuroraControls(leftX, middleX, rightX, columnWidth, fullWidth, top);
        }

        int buttonGap = 8;
        // The bottom row is split into two equal buttons; for example, a full width of 408 gives
        // (408 - 8) / 2 = 200 each.
        int buttonWidth = (fullWidth - buttonGap) / 2;
        int buttonY = height - 30;
        // Created with an empty label because refreshToggleLabels names it after the active page.
        // It is added without a hover description.
        resetButton = addRenderableWidget(Button.builder(Component.empty(), button -> resetDefaults())
                .bounds(leftX, buttonY, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20)
                .build());
        // Runs last so that every button built above already exists when its label is filled in.
        refreshToggleLabels();
    }

    /**
     * Splits the given width into two page tabs. Each tab sets activePage and rebuilds the whole
     * screen for that page.
     */
    private void addPageButtons(int x, int y, int width) {
        int gap = 8;
        int pageWidth = (width - gap) / 2;
        rainbowsPageButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            activePage = Page.RAINBOWS;
            // A full rebuild is needed because the two pages use entirely different widgets.
            init();
        }).bounds(x, y, pageWidth, 20).build(), "Show rainbow controls.");
        auroraPageButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            activePage = Page.AURORA;
            init();
        }).bounds(x + pageWidth + gap, y, pageWidth, 20).build(), "Show aurora controls.");
    }

    private void addRainbowControls(int leftX, int middleX, int rightX, int columnWidth, int fullWidth, int top) {
        // Every toggle follows the same order: flip the field, relabel the buttons, then preview.
        // The new label and the preview both reflect the changed value.
        enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.rainbowEnabled = !editing.rainbowEnabled;
            refreshToggleLabels();
            applyPreview();
        }).bounds(leftX, top, fullWidth, 20).build(), "Client-only generated rainbow quads after rain clears.");
        // Toggle rows use ROW_GAP plus 4 pixels so they sit a little farther apart than slider
        // rows.
        int toggleY = top + ROW_GAP + 4;
        doubleButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.rainbowDoubleEnabled = !editing.rainbowDoubleEnabled;
            refreshToggleLabels();
            applyPreview();
        }).bounds(leftX, toggleY, fullWidth, 20).build(), "Render a weaker second arc behind the main rainbow.");
        int biomeY = toggleY + ROW_GAP + 4;
        int biomeGap = 8;
        // Splits the biome row in half, with the rule toggle on the left and the list button on
        // the right.
        int biomeButtonWidth = (fullWidth - biomeGap) / 2;
        rainbowBiomeModeButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.rainbowBiomeAllowlist = !editing.rainbowBiomeAllowlist;
            refreshToggleLabels();
            applyPreview();
        }).bounds(leftX, biomeY, biomeButtonWidth, 20).build(),
                "Choose whether listed biomes are the only allowed rainbow biomes or are blocked from spawning rainbows.");
        // Opens a biome picker with this screen as its parent. The hint text is chosen from the
        // allowlist mode at the moment of the click, so it describes the rule that is active while
        // the picker is open.
        rainbowBiomesButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            Minecraft.getInstance().gui.setScreen(CustomParticleSelectorScreen.biomes(
                    this,
                    Component.literal("Rainbow Biomes"),
                    editing.rainbowBiomes,
                    values -> {
                        // Stores a fresh list built from the selection, so the picker's own
                        // collection is not kept as the config list.
                        editing.rainbowBiomes = new ArrayList<>(values);
                        refreshToggleLabels();
                        applyPreview();
                    },
                    editing.rainbowBiomeAllowlist
                            ? "Only selected biomes can spawn rainbows; empty blocks every biome."
                            : "Selected biomes cannot spawn rainbows; empty allows every biome."));
        }).bounds(leftX + biomeButtonWidth + biomeGap, biomeY, biomeButtonWidth, 20).build(),
                "Open a searchable list of vanilla and currently loaded modded biomes.");

        // Leaves an extra 10 pixels between the toggle rows and the three slider columns.
        int sliderTop = biomeY + ROW_GAP + 10;
        int leftY = sliderTop;
        addSlider(leftX, leftY, columnWidth, "Alpha", 0.0, 1.0, 0.01,
                () -> editing.rainbowAlpha, value -> editing.rainbowAlpha = value, "%.2f", "Overall rainbow opacity.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Double Alpha", 0.0, 1.0, 0.01,
                () -> editing.rainbowDoubleAlpha, value -> editing.rainbowDoubleAlpha = value, "%.2f", "Opacity multiplier for the second arc.");
        leftY += ROW_GAP;
        // Duration is whole ticks. The setter rounds the slider value, and the "%d" format has its
        // own branch in formatValue.
        addSlider(leftX, leftY, columnWidth, "Duration", 200.0, 12000.0, 20.0,
                () -> editing.rainbowDurationTicks, value -> editing.rainbowDurationTicks = (int) Math.round(value), "%d", "How long a triggered rainbow can stay active, in ticks.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Fade Ticks", 20.0, 1200.0, 10.0,
                () -> editing.rainbowFadeTicks, value -> editing.rainbowFadeTicks = value, "%.0f", "Fade-in and fade-out duration in ticks.");

        int middleY = sliderTop;
        // Each column keeps its own running y position, starting again from sliderTop, so the
        // three columns line up at the top.
        addSlider(middleX, middleY, columnWidth, "Distance", 64.0, 512.0, 4.0,
                () -> editing.rainbowDistance, value -> editing.rainbowDistance = value, "%.0f",
                "World distance from the rainbow's original spawn point.");
        middleY += ROW_GAP;
        addSlider(middleX, middleY, columnWidth, "Near Fade", 0.0, 256.0, 2.0,
                () -> editing.rainbowNearFadeDistance, value -> editing.rainbowNearFadeDistance = value, "%.0f",
                "Distance over which the world-anchored rainbow fades away as you approach it. Zero disables proximity fading.");
        middleY += ROW_GAP;
        addSlider(middleX, middleY, columnWidth, "Height", -24.0, 96.0, 1.0,
                () -> editing.rainbowHeight, value -> editing.rainbowHeight = value, "%.0f",
                "Vertical offset above the position where the rainbow spawned.");
        middleY += ROW_GAP;
        addSlider(middleX, middleY, columnWidth, "Radius", 18.0, 180.0, 1.0,
                () -> editing.rainbowRadius, value -> editing.rainbowRadius = value, "%.0f",
                "Arc radius in world units.");
        middleY += ROW_GAP;
        addSlider(middleX, middleY, columnWidth, "Thickness", 2.0, 32.0, 0.5,
                () -> editing.rainbowThickness, value -> editing.rainbowThickness = value, "%.1f",
                "Total thickness shared by the color bands.");

        int rightY = sliderTop;
        // Segments is rounded to a whole number, like Duration.
        addSlider(rightX, rightY, columnWidth, "Segments", 16.0, 128.0, 1.0,
                () -> editing.rainbowSegments, value -> editing.rainbowSegments = (int) Math.round(value), "%d",
                "Arc subdivision count; lower values cost fewer vertices.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Rain Cutoff", 0.0, 0.8, 0.01,
                () -> editing.rainbowRainThreshold, value -> editing.rainbowRainThreshold = value, "%.2f",
                "Rain level that counts as cleared enough to trigger the rainbow.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Min Sky Light", 0.0, 15.0, 1.0,
                () -> editing.rainbowMinSkyLight, value -> editing.rainbowMinSkyLight = value, "%.0f",
                "Required sky light near the player before a rainbow may appear.");
    }

    /**
     * Same column layout as the rainbow page, with nine sliders in the left column. With top at
     * 76, the last left slider sits at 108 + 8 * 22 = 284 and ends at 304.
     */
    private void addAuroraControls(int leftX, int middleX, int rightX, int columnWidth, int fullWidth, int top) {
        int gap = 8;
        // The two aurora toggles share the first row and split it in half.
        int toggleWidth = (fullWidth - gap) / 2;
        auroraEnabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.auroraEnabled = !editing.auroraEnabled;
            refreshToggleLabels();
            applyPreview();
        }).bounds(leftX, top, toggleWidth, 20).build(),
                "Enable Auroras-style procedural sky curtains. When off, the renderer returns before building any aurora geometry.");
        auroraColdBiomesOnlyButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.auroraColdBiomesOnly = !editing.auroraColdBiomesOnly;
            refreshToggleLabels();
            applyPreview();
        }).bounds(leftX + toggleWidth + gap, top, toggleWidth, 20).build(),
                "Only show auroras in cold, snowy, icy, taiga, grove, and peak biomes.");

        // Sliders start one row below the toggles, plus 10 pixels of extra space.
        int sliderTop = top + ROW_GAP + 10;
        int leftY = sliderTop;
        addSlider(leftX, leftY, columnWidth, "Intensity", 0.0, 2.0, 0.01,
                () -> editing.auroraIntensity, value -> editing.auroraIntensity = value, "%.2f",
                "Overall aurora opacity.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Activity", 0.0, 5.0, 0.05,
                () -> editing.auroraFrequency, value -> editing.auroraFrequency = value, "%.2f",
                "How present the aurora is. Lower values make it intermittent; higher values add stronger, busier curtains.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Detail", 12.0, 240.0, 1.0,
                () -> editing.auroraDetail, value -> editing.auroraDetail = value, "%.0f",
                "Number of horizontal curtain segments.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Bands", 1.0, 8.0, 1.0,
                () -> editing.auroraBands, value -> editing.auroraBands = value, "%.0f",
                "How many separate aurora sheets can render at once.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Direction", -180.0, 180.0, 1.0,
                () -> editing.auroraDirection, value -> editing.auroraDirection = value, "%.0f",
                "Sky direction for the center of the aurora arc.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Elevation", 8.0, 82.0, 1.0,
                () -> editing.auroraElevation, value -> editing.auroraElevation = value, "%.0f",
                "How high the aurora sits above the horizon.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Spread", 20.0, 180.0, 1.0,
                () -> editing.auroraSpread, value -> editing.auroraSpread = value, "%.0f",
                "How far the aurora stretches around the sky.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Width", 35.0, 180.0, 1.0,
                () -> editing.auroraWidth, value -> editing.auroraWidth = value, "%.0f",
                "Horizontal size of each sheet.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Curtain Height", 8.0, 70.0, 1.0,
                () -> editing.auroraCurtainHeight, value -> editing.auroraCurtainHeight = value, "%.0f",
                "Vertical height of the aurora curtains.");

        int middleY = sliderTop;
        addSlider(middleX, middleY, columnWidth, "Wave Amp", 0.0, 28.0, 0.25,
                () -> editing.auroraWaveAmplitude, value -> editing.auroraWaveAmplitude = value, "%.2f",
                "How much the curtain waves and folds.");
        middleY += ROW_GAP;
        addSlider(middleX, middleY, columnWidth, "Wave Freq", 0.2, 7.0, 0.05,
                () -> editing.auroraWaveFrequency, value -> editing.auroraWaveFrequency = value, "%.2f",
                "How many wave folds appear along the curtain.");
        middleY += ROW_GAP;
        addSlider(middleX, middleY, columnWidth, "Wave Speed", 0.0, 2.0, 0.01,
                () -> editing.auroraWaveSpeed, value -> editing.auroraWaveSpeed = value, "%.2f",
                "Animation speed for aurora waves.");
        middleY += ROW_GAP;
        addSlider(middleX, middleY, columnWidth, "Drift Speed", 0.0, 0.5, 0.005,
                () -> editing.auroraDriftSpeed, value -> editing.auroraDriftSpeed = value, "%.3f",
                "Slow horizontal drift speed across the sky.");
        // The extra 6 pixels set the top-color sliders apart from the wave sliders above them.
        middleY += ROW_GAP + 6;
        addSlider(middleX, middleY, columnWidth, "Top Hue", 0.0, 360.0, 1.0,
                () -> editing.auroraTopHue, value -> editing.auroraTopHue = value, "%.0f",
                "Hue for the upper aurora color.");
        middleY += ROW_GAP;
        addSlider(middleX, middleY, columnWidth, "Top Saturation", 0.0, 1.0, 0.01,
                () -> editing.auroraTopSaturation, value -> editing.auroraTopSaturation = value, "%.2f",
                "Saturation for the upper aurora color.");
        middleY += ROW_GAP;
        addSlider(middleX, middleY, columnWidth, "Top Brightness", 0.0, 1.0, 0.01,
                () -> editing.auroraTopBrightness, value -> editing.auroraTopBrightness = value, "%.2f",
                "Brightness for the upper aurora color.");

        int rightY = sliderTop;
        addSlider(rightX, rightY, columnWidth, "Mid Hue", 0.0, 360.0, 1.0,
                () -> editing.auroraMiddleHue, value -> editing.auroraMiddleHue = value, "%.0f",
                "Hue for the middle aurora color.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Mid Saturation", 0.0, 1.0, 0.01,
                () -> editing.auroraMiddleSaturation, value -> editing.auroraMiddleSaturation = value, "%.2f",
                "Saturation for the middle aurora color.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Mid Brightness", 0.0, 1.0, 0.01,
                () -> editing.auroraMiddleBrightness, value -> editing.auroraMiddleBrightness = value, "%.2f",
                "Brightness for the middle aurora color.");
        // The extra 6 pixels set the bottom-color sliders apart from the middle-color sliders.
        rightY += ROW_GAP + 6;
        addSlider(rightX, rightY, columnWidth, "Bottom Hue", 0.0, 360.0, 1.0,
                () -> editing.auroraBottomHue, value -> editing.auroraBottomHue = value, "%.0f",
                "Hue for the lower aurora color.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Bottom Saturation", 0.0, 1.0, 0.01,
                () -> editing.auroraBottomSaturation, value -> editing.auroraBottomSaturation = value, "%.2f",
                "Saturation for the lower aurora color.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Bottom Brightness", 0.0, 1.0, 0.01,
                () -> editing.auroraBottomBrightness, value -> editing.auroraBottomBrightness = value, "%.2f",
                "Brightness for the lower aurora color.");
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The parent draws first, so the title and description text drawn afterward appear on top.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);
        // An empty string means no described widget is under the mouse, so the description line is
        // skipped.
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            // Trimmed to the screen width minus 20 pixels on each side, so long descriptions end
            // with an ellipsis instead of running off the screen.
            guiGraphics.centeredText(font, trimToWidth(description, width - 40), width / 2, 34, 0xFFBDBDBD);
        }
    }

    @Override
    public void onClose() {
        // Goes back to the screen that opened this one. The edits stay on the editing object.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Rewrites the label of every button that currently exists. Buttons belonging to the page that
     * is not built are null and are skipped.
     */
    private void refreshToggleLabels() {
        if (rainbowsPageButton != null) {
            rainbowsPageButton.setMessage(Component.literal(activePage == Page.RAINBOWS ? "> Rainbows" : "Rainbows"));
        }
        if (auroraPageButton != null) {
            auroraPageButton.setMessage(Component.literal(activePage == Page.AURORA ? "> Aurora" : "Aurora"));
        }
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal(editing.rainbowEnabled ? "Rainbows: ON" : "Rainbows: OFF"));
        }
        if (doubleButton != null) {
            doubleButton.setMessage(Component.literal(editing.rainbowDoubleEnabled ? "Double Rainbow: ON" : "Double Rainbow: OFF"));
        }
        if (rainbowBiomeModeButton != null) {
            rainbowBiomeModeButton.setMessage(Component.literal(editing.rainbowBiomeAllowlist ? "Biome Rule: Only Listed" : "Biome Rule: Block Listed"));
        }
        if (rainbowBiomesButton != null) {
            // A null biome list is counted as empty, so it shows the same label as a list with no
            // entries.
            int count = editing.rainbowBiomes == null ? 0 : editing.rainbowBiomes.size();
            rainbowBiomesButton.setMessage(Component.literal(count == 0 ? "Biome List: Empty" : "Biome List: " + count));
        }
        if (auroraEnabledButton != null) {
            auroraEnabledButton.setMessage(Component.literal(editing.auroraEnabled ? "Aurora: ON" : "Aurora: OFF"));
        }
        if (auroraColdBiomesOnlyButton != null) {
            auroraColdBiomesOnlyButton.setMessage(Component.literal(editing.auroraColdBiomesOnly ? "Cold Biomes: ON" : "Cold Biomes: OFF"));
        }
        if (resetButton != null) {
            resetButton.setMessage(Component.literal(activePage == Page.AURORA ? "Reset Aurora" : "Reset Rainbows"));
        }
    }

    /**
     * Wraps a config field in a LabeledSlider and registers its hover text. The format string is
     * turned into a formatter that the slider calls whenever its label changes.
     */
    private void addSlider(int x, int y, int width, String label, double min, double max, double step,
                           DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter, setter,
                value -> formatValue(format, value)), description);
    }

    /**
     * "%d" needs its own branch because String.format throws IllegalFormatConversionException when
     * %d receives a double. The value is rounded to an int first. Locale.ROOT keeps the decimal
     * point as "." in every locale.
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

    /**
     * Resets only the page that is currently shown, then refreshes the labels and previews the
     * result. Sliders pick up the new values on their next frame through syncFromValue.
     */
    private void resetDefaults() {
        if (activePage == Page.AURORA) {
            resetAuroraDefaults();
        } else {
            resetRainbowDefaults();
        }
        refreshToggleLabels();
        applyPreview();
    }

    private void resetRainbowDefaults() {
        editing.rainbowEnabled = defaults.rainbowEnabled;
        editing.rainbowDoubleEnabled = defaults.rainbowDoubleEnabled;
        editing.rainbowBiomeAllowlist = defaults.rainbowBiomeAllowlist;
        // The editing config gets its own copy of the list, and a null default becomes an empty
        // list. Later edits therefore never change the defaults object's list.
        editing.rainbowBiomes = defaults.rainbowBiomes == null ? new ArrayList<>() : new ArrayList<>(defaults.rainbowBiomes);
        editing.rainbowAlpha = defaults.rainbowAlpha;
        editing.rainbowDoubleAlpha = defaults.rainbowDoubleAlpha;
        editing.rainbowDistance = defaults.rainbowDistance;
        editing.rainbowNearFadeDistance = defaults.rainbowNearFadeDistance;
        editing.rainbowHeight = defaults.rainbowHeight;
        editing.rainbowRadius = defaults.rainbowRadius;
        editing.rainbowThickness = defaults.rainbowThickness;
        editing.rainbowSegments = defaults.rainbowSegments;
        editing.rainbowDurationTicks = defaults.rainbowDurationTicks;
        editing.rainbowFadeTicks = defaults.rainbowFadeTicks;
        editing.rainbowRainThreshold = defaults.rainbowRainThreshold;
        editing.rainbowMinSkyLight = defaults.rainbowMinSkyLight;
    }

    private void resetAuroraDefaults() {
        editing.auroraEnabled = defaults.auroraEnabled;
        editing.auroraColdBiomesOnly = defaults.auroraColdBiomesOnly;
        editing.auroraIntensity = defaults.auroraIntensity;
        editing.auroraFrequency = defaults.auroraFrequency;
        editing.auroraDetail = defaults.auroraDetail;
        editing.auroraBands = defaults.auroraBands;
        editing.auroraDirection = defaults.auroraDirection;
        editing.auroraElevation = defaults.auroraElevation;
        editing.auroraSpread = defaults.auroraSpread;
        editing.auroraWidth = defaults.auroraWidth;
        editing.auroraCurtainHeight = defaults.auroraCurtainHeight;
        editing.auroraWaveAmplitude = defaults.auroraWaveAmplitude;
        editing.auroraWaveFrequency = defaults.auroraWaveFrequency;
        editing.auroraWaveSpeed = defaults.auroraWaveSpeed;
        editing.auroraDriftSpeed = defaults.auroraDriftSpeed;
        editing.auroraTopHue = defaults.auroraTopHue;
        editing.auroraTopSaturation = defaults.auroraTopSaturation;
        editing.auroraTopBrightness = defaults.auroraTopBrightness;
        editing.auroraMiddleHue = defaults.auroraMiddleHue;
        editing.auroraMiddleSaturation = defaults.auroraMiddleSaturation;
        editing.auroraMiddleBrightness = defaults.auroraMiddleBrightness;
        editing.auroraBottomHue = defaults.auroraBottomHue;
        editing.auroraBottomSaturation = defaults.auroraBottomSaturation;
        editing.auroraBottomBrightness = defaults.auroraBottomBrightness;
    }

    /**
     * Records the hover text and then adds the widget to the screen. It returns the same widget
     * with its own type so callers can keep a typed reference.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Scans the widgets in the order they were added and returns the description of the first
     * visible widget whose box contains the mouse. The right and bottom edges count as outside.
     * Returns an empty string if nothing matches.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget();
            if (!widget.visible) {
                continue;
            }
            if (mouseX >= widget.getX()
                    && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY()
                    && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        // Leaves room for the "..." suffix before cutting the text. Math.max stops the allowed
        // width from going negative when the target is narrower than the ellipsis itself.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    /**
     * Which set of controls init builds and which fields the reset button restores.
     */
    private enum Page {
        RAINBOWS,
        AURORA
    }

    /**
     * Pairs a widget with the text shown while the mouse is over it.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Slider that maps a config field onto the 0-to-1 position used by the base slider. It snaps
     * values to step and clamps them to min through max. Because it reads the field through
     * getter, it stays in sync with changes made elsewhere.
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
            // The initial position of 0.0 is replaced by syncFromValue straight away.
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
            // Re-reading the field every frame lets the reset button change values without
            // rebuilding the sliders. It also means the track shows the stored snapped value, not
            // the raw drag position.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            // Clamping keeps the position inside 0 to 1 even if the config holds a value outside
            // the slider's range; for example, an Alpha of 1.4 shows as 1.0.
            double current = clamp(getter.getAsDouble());
            // For example, Distance ranges from 64 to 512, so a stored 288 gives (288 - 64) / 448
            // = 0.5.
            this.value = (current - min) / (max - min);
            updateMessage();
        }

        private double clamp(double value) {
            return Math.max(min, Math.min(max, value));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // The stored value is captured before the key is handled, so the code can tell whether
            // the base key handling actually changed it.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // One step is converted into a fraction of the track. On the Duration slider, a
                // step of 20 across 200 to 12000 adds 20 / 11800, about 0.0017, to the position.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // Map the normalized slider position back into range and snap it to the step size.
            double resolved = min + value * (max - min);
            // For example, on Thickness (2 to 32, step 0.5), a position of 0.31 gives 11.3.
            // Dividing by 0.5 gives 22.6, which rounds to 23, and 23 times 0.5 is 11.5.
            resolved = Math.round(resolved / step) * step;
            // The clamp keeps the snapped value between min and max if rounding lands past either
            // end.
            setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            // Uses the same mapping and snapping as updateMessage, so the stored value always
            // matches the label. A preview follows each change.
            double resolved = min + value * (max - min);
            resolved = Math.round(resolved / step) * step;
            setter.accept(clamp(resolved));
            applyPreview();
        }
    }
}

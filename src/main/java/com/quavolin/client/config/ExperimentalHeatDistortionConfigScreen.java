/*
 * Builds a scrollable two-panel settings screen that edits the heat-distortion fields of one
 * ExperimentalConfig in place, and can reset them from a second defaults instance. init places
 * every control in content coordinates, converts them to screen coordinates by subtracting the
 * scroll offset, and creates only the rows that fit fully inside the viewport. Because of that,
 * scroll movement, toggles, style changes and resets all re-run init to rebuild the widget list.
 * Each frame, extractRenderState first eases scroll toward targetScroll, then draws the widgets,
 * section labels, navigation summary and scrollbar. Section anchors recorded during layout drive
 * the navigation buttons, the header line and the highlighted card.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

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
 * Controls write straight into editing. Nothing here copies the edited values elsewhere or
 * discards them: Back and onClose only show parent again.
 */
public final class ExperimentalHeatDistortionConfigScreen extends FixedScaleScreen {
    /**
     * Layout metrics in screen units. ROW_GAP is the step between control rows, leaving 6 units of
     * spacing under a CONTROL_HEIGHT control. SUITE_HEIGHT is the taller two-line card used for
     * suite buttons.
     */
    private static final int PANEL_MARGIN = 18;
    private static final int MAIN_TOP = 52;
    private static final int BOTTOM_PAD = 38;
    private static final int NAV_WIDTH = 184;
    private static final int PANEL_GAP = 10;
    private static final int CONTROL_HEIGHT = 22;
    private static final int ROW_GAP = 28;
    private static final int SUITE_HEIGHT = 46;

    private final Screen parent;
    /**
     * Mutated directly by every control's setter lambda and by resetDefaults.
     */
    private final ExperimentalConfig editing;
    /**
     * Only read here: by resetDefaults, and when it is handed to the suite sub-screens.
     */
    private final ExperimentalConfig defaults;
    /**
     * Pairs each widget from the current layout pass with its hint text. hoverDescription searches
     * it in insertion order. It is cleared on every init, so it never holds widgets that were
     * scrolled away.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Section header texts that passed the viewport check during the last init, drawn each frame
     * after the widgets.
     */
    private final List<Label> labels = new ArrayList<>();
    /**
     * One entry per Section, added in layout order, so contentY values ascend. activeSection
     * relies on that order.
     */
    private final List<SectionAnchor> sectionAnchors = new ArrayList<>();

    /**
     * Current offset in units by which content is shifted upward. Any change must be followed by
     * init, because widget positions are computed from it only at layout time.
     */
    private int scroll;
    /**
     * Where the smooth scroll is heading. Wheel input and navigation buttons set it, and tickUi
     * moves scroll toward it.
     */
    private int targetScroll;
    /**
     * Total laid-out height, including the trailing padding. It feeds maxScroll.
     */
    private int contentHeight;
    /**
     * contentTop and contentBottom bound the visible content area in screen y. Widgets and labels
     * are only created when they lie entirely between them.
     */
    private int contentTop;
    private int contentBottom;
    private int contentX;
    private int contentWidth;
    private int navX;
    private int navY;
    private int navHeight;

    private ExperimentalHeatDistortionConfigScreen(final Screen parent, final ExperimentalConfig editing,
                                                   final ExperimentalConfig defaults) {
        super(Component.literal("Distortion Effects"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    /**
     * Only way to construct the screen. The constructor is private.
     */
    public static Screen create(final Screen parent, final ExperimentalConfig editing,
                                final ExperimentalConfig defaults) {
        return new ExperimentalHeatDistortionConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // init runs again after every scroll step and every edit that rebuilds the screen. The
        // clears below keep the widget, label and anchor lists from gaining duplicates on each
        // pass.
        applyFixedScaleDimensions();
        clearWidgets();
        describedWidgets.clear();
        labels.clear();
        sectionAnchors.clear();

        navX = PANEL_MARGIN;
        navY = MAIN_TOP;
        // The nav panel spans from MAIN_TOP down to BOTTOM_PAD above the bottom edge. The content
        // panel reuses the same vertical extent.
        navHeight = height - MAIN_TOP - BOTTOM_PAD;
        contentX = navX + NAV_WIDTH + PANEL_GAP;
        // Never narrower than 360, even when the screen width leaves less room than that.
        contentWidth = Math.max(360, width - PANEL_MARGIN - contentX);
        contentTop = MAIN_TOP + 12;
        contentBottom = height - BOTTOM_PAD - 10;

        final int gap = 10;
        final int innerWidth = contentWidth - 28;
        // Example with width 854: contentX = 18 + 184 + 10 = 212 and contentWidth = 854 − 18 − 212
        // = 624. That gives innerWidth 596, columnWidth (596 − 10) / 2 = 293, leftX 226, rightX
        // 529 and fullWidth 596.
        final int columnWidth = Math.max(150, (innerWidth - gap) / 2);
        final int leftX = contentX + 14;
        final int rightX = leftX + columnWidth + gap;
        final int fullWidth = columnWidth * 2 + gap;
        // Content-space cursor that starts at 0 for the first section. screenY maps it to the
        // screen using contentTop and scroll.
        int contentY = 0;

        contentY = section(contentY, Section.CORE);
        addToggle(leftX, screenY(contentY), columnWidth, "Heat Distortion", () -> editing.heatHazeEnabled,
                () -> editing.heatHazeEnabled = !editing.heatHazeEnabled, 0xFFFFB36B,
                "Enable screen-space heat distortion in the selected biomes.");
        // The value text is read through the supplier on each draw. The press handler flips the
        // flag and then rebuilds the layout with init.
        addValueAction(rightX, screenY(contentY), columnWidth, "Rendering Style",
                () -> editing.heatUseShimmerStyle ? "SHIMMER" : "CLASSIC", 0xFFFFD66B, button -> {
                    editing.heatUseShimmerStyle = !editing.heatUseShimmerStyle;
                    init();
                }, false,
                "Switch between Shine's classic color-masked heat haze and depth-based shimmer.");
        contentY += ROW_GAP;
        // Opens the biome selector with this screen as its parent. The callback replaces
        // editing.heatHazeBiomeIds with whatever list the selector hands back.
        addValueAction(leftX, screenY(contentY), fullWidth, "Heat Biomes", this::biomeSummary, 0xFF9FF2B5,
                button -> Minecraft.getInstance().gui.setScreen(CustomParticleSelectorScreen.biomes(
                        ExperimentalHeatDistortionConfigScreen.this, Component.literal("Heat Distortion Biomes"),
                        editing.heatHazeBiomeIds, values -> editing.heatHazeBiomeIds = values,
                        "Empty keeps the Nether-only default.")),
                true,
                "Choose exactly which biomes receive heat distortion. Modded biome IDs are supported.");
        // Extra 10 units separate the last row of a section from the next section header.
        contentY += ROW_GAP + 10;

        contentY = section(contentY, Section.SUITES);
        // Each suite card reads its enabled flag live, and its press handler opens a separate
        // editor screen that receives this screen, editing and defaults.
        addSuite(leftX, screenY(contentY), columnWidth, "Layered Atmosphere", "Near, middle, far, and mirage layers",
                () -> editing.layeredAtmosphereEnabled, 0xFFFFC36B,
                button -> Minecraft.getInstance().gui.setScreen(ExperimentalLayeredAtmosphereConfigScreen.create(this,
                        editing, defaults)),
                "Open the independent close, middle, far, and desert-mirage atmosphere controls.");
        addSuite(rightX, screenY(contentY), columnWidth, "Cold Air Refraction", "Snowfall and nighttime response",
                () -> editing.coldRefractionEnabled, 0xFF9CEBFF,
                button -> Minecraft.getInstance().gui.setScreen(ExperimentalColdRefractionConfigScreen.create(this,
                        editing, defaults)),
                "Open sharp, slow cold-air refraction controls with snowfall and nighttime response.");
        // Suite cards are 46 tall, so the next suite row starts 54 below this one.
        contentY += SUITE_HEIGHT + 8;
        addSuite(leftX, screenY(contentY), columnWidth, "Chromatic Refraction", "Independent RGB depth refraction",
                () -> editing.chromaticRefractionEnabled, 0xFFFF8FD7,
                button -> Minecraft.getInstance().gui.setScreen(ExperimentalChromaticRefractionConfigScreen.create(
                        this, editing, defaults)),
                "Open independent depth-based RGB refraction controls and biome selection.");
        addSuite(rightX, screenY(contentY), columnWidth, "Psychedelic Refraction", "Biome-gated scene warping",
                () -> editing.psychedelicRefractionEnabled, 0xFFAA8FFF,
                button -> Minecraft.getInstance().gui.setScreen(ExperimentalPsychedelicRefractionConfigScreen.create(
                        this, editing, defaults)),
                "Open biome-gated bad-trip depth refraction controls.");
        contentY += SUITE_HEIGHT + 18;

        contentY = section(contentY, Section.CLASSIC);
        // Slider arguments are min, max and step in config units, then a getter, a setter and a
        // String.format pattern for the displayed value.
        addSlider(leftX, screenY(contentY), columnWidth, "Heat Strength", 0.0D, 1.5D, 0.01D,
                () -> editing.heatHazeStrength, value -> editing.heatHazeStrength = value, "%.2f",
                "Base distortion intensity in enabled biomes.");
        addSlider(rightX, screenY(contentY), columnWidth, "Heat Speed", 0.0D, 4.0D, 0.01D,
                () -> editing.heatHazeSpeed, value -> editing.heatHazeSpeed = value, "%.2f",
                "Base animation speed.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Heat Distance", 16.0D, 256.0D, 1.0D,
                () -> editing.heatHazeDistance, value -> editing.heatHazeDistance = value, "%.0f",
                "Classic mode max distance. In shimmer mode this is where the wave reaches full strength.");
        addSlider(rightX, screenY(contentY), columnWidth, "Heat Scale", 8.0D, 96.0D, 0.5D,
                () -> editing.heatHazeScale, value -> editing.heatHazeScale = value, "%.1f",
                "Classic mode wave density.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Heat Source Bias", 0.0D, 1.0D, 0.01D,
                () -> editing.heatHazeSourceBias, value -> editing.heatHazeSourceBias = value, "%.2f",
                "Classic mode only: threshold for hot-color masking.");
        addSlider(rightX, screenY(contentY), columnWidth, "Heat Depth Fade", 0.0D, 1.0D, 0.01D,
                () -> editing.heatHazeDepthFade, value -> editing.heatHazeDepthFade = value, "%.2f",
                "Classic mode only: controls distance fade strength.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Nether Multiplier", 0.25D, 2.0D, 0.01D,
                () -> editing.heatHazeNetherMultiplier, value -> editing.heatHazeNetherMultiplier = value, "%.2f",
                "Per-dimension distortion multiplier in the Nether.");
        contentY += ROW_GAP + 10;

        contentY = section(contentY, Section.SHIMMER);
        addSlider(leftX, screenY(contentY), columnWidth, "Frequency", 8.0D, 240.0D, 1.0D,
                () -> editing.heatShimmerFrequency, value -> editing.heatShimmerFrequency = value, "%.0f",
                "Shimmer mode: density of the drifting distortion cells.");
        addSlider(rightX, screenY(contentY), columnWidth, "Minimum Distance", 0.0D, 192.0D, 1.0D,
                () -> editing.heatShimmerMinDistance, value -> editing.heatShimmerMinDistance = value, "%.0f",
                "Shimmer mode distance where the distortion begins fading in.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Smoothing", 0.01D, 0.35D, 0.005D,
                () -> editing.heatShimmerSmoothing, value -> editing.heatShimmerSmoothing = value, "%.3f",
                "How quickly shimmer mode eases in or out when the effect changes.");
        addSlider(rightX, screenY(contentY), columnWidth, "Vertical Scale", 0.0D, 1.0D, 0.01D,
                () -> editing.heatShimmerVerticalScale, value -> editing.heatShimmerVerticalScale = value, "%.2f",
                "Vertical offset multiplier in shimmer mode. Zero disables movement.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Wave Amplitude", 0.0D, 4.0D, 0.01D,
                () -> editing.heatShimmerAmplitude, value -> editing.heatShimmerAmplitude = value, "%.2f",
                "Shimmer mode: extra strength for the depth-based wave offset.");
        addSlider(rightX, screenY(contentY), columnWidth, "Side Drift", 0.0D, 1.0D, 0.01D,
                () -> editing.heatShimmerHorizontalScale, value -> editing.heatShimmerHorizontalScale = value,
                "%.2f", "Shimmer mode: sideways wave movement. Use zero for vertical-only heat waves.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Wave Detail", 0.0D, 1.0D, 0.01D,
                () -> editing.heatShimmerDetail, value -> editing.heatShimmerDetail = value, "%.2f",
                "Shimmer mode: smaller secondary ripples layered into the main wave.");
        addSlider(rightX, screenY(contentY), columnWidth, "Wave Blend", 0.0D, 2.0D, 0.01D,
                () -> editing.heatShimmerBlend, value -> editing.heatShimmerBlend = value, "%.2f",
                "Shimmer mode: how strongly the distorted sample replaces the original scene.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Camera Anchor", 0.0D, 1.5D, 0.01D,
                () -> editing.heatShimmerCameraAnchor, value -> editing.heatShimmerCameraAnchor = value, "%.2f",
                "Horizontal camera stabilization. Zero disables it, while one applies full compensation.");
        // Running total after the Shimmer rows, before padding: the anchors come out at 0 (Setup),
        // 96 (Effect Suites), 244 (Classic Heat) and 396 (Depth Shimmer).
        contentY += ROW_GAP + 10;

        // Trailing padding so the last section can still be scrolled up to the top of the viewport.
        final int viewportHeight = contentBottom - contentTop;
        // Example: with a viewport height of 400, 332 units are added, so the final section header
        // can be scrolled up to near the top of the viewport.
        contentY += Math.max(0, viewportHeight - 68);
        contentHeight = Math.max(0, contentY);
        // Clamped only now, because maxScroll depends on contentHeight computed just above. This
        // matters after a resize that shrinks the scrollable range.
        scroll = Mth.clamp(scroll, 0, maxScroll());
        targetScroll = Mth.clamp(targetScroll, 0, maxScroll());

        // Navigation and footer buttons are added last and outside the visibility checks, so they
        // exist whatever the scroll position.
        addSectionButtons();
        addFooterButtons();
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY,
                                  final float partialTick) {
        // The panel shell is drawn over the inherited background and under all widgets.
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        renderShell(guiGraphics);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY,
                                   final float partialTick) {
        // Runs before super so that widgets rebuilt by a scroll step are drawn at their new
        // positions in this same frame.
        tickUi();
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

        final Section active = activeSection();
        guiGraphics.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        // The second header line names the section that activeSection picks for the current
        // scroll, in that section's accent colour.
        guiGraphics.centeredText(font, active.title + "  /  " + active.description, width / 2, 29,
                active.accent);
        for (final Label label : labels) {
            guiGraphics.text(font, label.text(), label.x(), label.y(), label.color(), false);
        }
        renderNavigationInfo(guiGraphics, mouseX, mouseY);
        renderScrollbar(guiGraphics);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double horizontalAmount,
                                 final double verticalAmount) {
        // With nothing to scroll, the event falls through to the inherited handling.
        if (maxScroll() <= 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // Each wheel notch moves the target by 52 units. A positive verticalAmount (wheel up)
        // lowers targetScroll, and the result is kept within 0..maxScroll.
        targetScroll = Mth.clamp(targetScroll - (int) Math.round(verticalAmount * 52.0D), 0, maxScroll());
        return true;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Called once per frame. It moves scroll about 35% of the remaining distance toward
     * targetScroll and rebuilds the layout whenever the integer offset changes.
     */
    private void tickUi() {
        if (scroll == targetScroll) {
            return;
        }
        // Eases the scroll offset toward the target and rebuilds widgets at the new position.
        final float next = Mth.lerp(0.35F, scroll, targetScroll);
        // Example from 0 toward 100: 35, then 57.75 rounded to 58, then about 72.7 rounded to 73,
        // and so on. Once the lerp result is within 0.75 of the target it snaps there, so the
        // easing terminates instead of stalling on rounding.
        final int resolved = Math.abs(next - (float) targetScroll) < 0.75F
                ? targetScroll
                : Math.round(next);
        if (resolved != scroll) {
            // Clamping again keeps the offset valid if maxScroll has shrunk, and init then places
            // the widgets for the new offset.
            scroll = Mth.clamp(resolved, 0, maxScroll());
            init();
        }
    }

    /**
     * Records the section's content y as its anchor and adds its title and description labels. It
     * returns the cursor 30 units lower, which is the header's height.
     */
    private int section(final int contentY, final Section section) {
        final int y = screenY(contentY);
        sectionAnchors.add(new SectionAnchor(section, contentY));
        addLabel(section.title, contentX + 16, y + 8, section.accent);
        addLabel(section.description, contentX + 124, y + 9, 0xFF9FAAB5);
        return contentY + 30;
    }

    private void addToggle(final int x, final int y, final int width, final String label,
                           final BooleanSupplier getter, final Runnable toggle, final int accent,
                           final String description) {
        // Rows that only partly fit are skipped rather than clipped. The same rule applies in the
        // other add methods below.
        if (isVisibleY(y, CONTROL_HEIGHT)) {
            addDescribedWidget(new ToggleButton(x, y, width, CONTROL_HEIGHT, label, getter,
                    () -> {
                        toggle.run();
                        init();
                    }, accent), description);
        }
    }

    private void addValueAction(final int x, final int y, final int width, final String label,
                                final Supplier<String> value, final int accent, final Button.OnPress onPress,
                                final boolean openArrow, final String description) {
        if (isVisibleY(y, CONTROL_HEIGHT)) {
            addDescribedWidget(new ValueActionButton(x, y, width, CONTROL_HEIGHT, label, value, accent, openArrow,
                    onPress), description);
        }
    }

    private void addSuite(final int x, final int y, final int width, final String title, final String description,
                          final BooleanSupplier enabled, final int accent, final Button.OnPress onPress,
                          final String hoverDescription) {
        if (isVisibleY(y, SUITE_HEIGHT)) {
            addDescribedWidget(new SuiteButton(x, y, width, SUITE_HEIGHT, title, description, enabled, accent, onPress),
                    hoverDescription);
        }
    }

    private void addSlider(final int x, final int y, final int width, final String label, final double min,
                           final double max, final double step, final DoubleSupplier getter,
                           final DoubleConsumer setter, final String format, final String description) {
        if (isVisibleY(y, CONTROL_HEIGHT)) {
            addDescribedWidget(new LabeledSlider(x, y, width, label, min, max, step, getter, setter, format),
                    description);
        }
    }

    /**
     * Uses the font's line height as the label height for the same fully-inside test that controls
     * use.
     */
    private void addLabel(final String text, final int x, final int y, final int color) {
        if (y >= contentTop && y + font.lineHeight <= contentBottom) {
            labels.add(new Label(text, x, y, color));
        }
    }

    /**
     * One 22-tall button per Section in enum order, placed 25 apart from navY + 49. With four
     * sections the last ends at navY + 146, above the summary that starts at navY + 161.
     */
    private void addSectionButtons() {
        int x = navX + 10;
        int y = navY + 49;
        final int width = NAV_WIDTH - 20;
        for (final Section section : Section.values()) {
            addRenderableWidget(new SectionNavButton(x, y, width, 22, section));
            y += 25;
        }
    }

    private void addFooterButtons() {
        final int footerY = height - 29;
        final int buttonGap = 8;
        final int availableWidth = contentWidth;
        // Each footer button is at most 190 wide, otherwise half the content width minus the gap.
        // With contentWidth 624 both are 190: Reset sits flush left and Back flush right.
        final int buttonWidth = Math.min(190, (availableWidth - buttonGap) / 2);
        final int leftX = contentX;
        final int rightX = contentX + contentWidth - buttonWidth;

        addRenderableWidget(new ActionButton(leftX, footerY, buttonWidth, 20,
                Component.literal("Reset Heat"), 0xFFFFD66B, button -> resetDefaults()));
        addRenderableWidget(new ActionButton(rightX, footerY, buttonWidth, 20,
                Component.literal("Back"), 0xFF8FA9BC, button -> onClose()));
    }

    /**
     * Example: contentTop 64, contentY 96 and scroll 50 give screen y 110.
     */
    private int screenY(final int contentY) {
        return contentTop + contentY - scroll;
    }

    private boolean isVisibleY(final int y, final int height) {
        return y >= contentTop && y + height <= contentBottom;
    }

    /**
     * Example: contentHeight 800 with a 400-unit viewport allows scrolling from 0 to 400. Content
     * shorter than the viewport gives 0, which disables scrolling and the scrollbar.
     */
    private int maxScroll() {
        return Math.max(0, contentHeight - (contentBottom - contentTop));
    }

    /**
     * Only sets the target; tickUi animates the actual move. The anchor's content y is clamped, so
     * sections near the end stop at maxScroll.
     */
    private void scrollToSection(final Section section) {
        for (final SectionAnchor anchor : sectionAnchors) {
            if (anchor.section() == section) {
                targetScroll = Mth.clamp(anchor.contentY(), 0, maxScroll());
                return;
            }
        }
    }

    /**
     * Returns the last anchor at or above the point 8 units below the top of the view, and
     * defaults to CORE. Example: scroll 90 gives 98, which is past the Suites anchor at 96, so
     * SUITES is active.
     */
    private Section activeSection() {
        Section active = Section.CORE;
        for (final SectionAnchor anchor : sectionAnchors) {
            if (scroll + 8 >= anchor.contentY()) {
                active = anchor.section();
            }
        }
        return active;
    }

    /**
     * A null list and an empty list both report the Nether default.
     */
    private String biomeSummary() {
        final int count = editing.heatHazeBiomeIds == null ? 0 : editing.heatHazeBiomeIds.size();
        return count == 0 ? "NETHER DEFAULT" : count + " SELECTED";
    }

    /**
     * Restores every heat field from defaults but leaves the suite enable flags untouched.
     */
    private void resetDefaults() {
        editing.heatHazeEnabled = defaults.heatHazeEnabled;
        editing.heatHazeStrength = defaults.heatHazeStrength;
        editing.heatHazeScale = defaults.heatHazeScale;
        editing.heatHazeSpeed = defaults.heatHazeSpeed;
        editing.heatHazeDistance = defaults.heatHazeDistance;
        editing.heatHazeSourceBias = defaults.heatHazeSourceBias;
        editing.heatHazeDepthFade = defaults.heatHazeDepthFade;
        // The Overworld and End multipliers have no slider on this screen but are still reset.
        editing.heatHazeOverworldMultiplier = defaults.heatHazeOverworldMultiplier;
        editing.heatHazeNetherMultiplier = defaults.heatHazeNetherMultiplier;
        editing.heatHazeEndMultiplier = defaults.heatHazeEndMultiplier;
        // Copies into a new list so later edits to editing's biome list do not alter the defaults
        // instance. A null default becomes an empty list.
        editing.heatHazeBiomeIds = defaults.heatHazeBiomeIds == null
                ? new ArrayList<>()
                : new ArrayList<>(defaults.heatHazeBiomeIds);
        editing.heatUseShimmerStyle = defaults.heatUseShimmerStyle;
        editing.heatShimmerFrequency = defaults.heatShimmerFrequency;
        editing.heatShimmerMinDistance = defaults.heatShimmerMinDistance;
        editing.heatShimmerSmoothing = defaults.heatShimmerSmoothing;
        editing.heatShimmerVerticalScale = defaults.heatShimmerVerticalScale;
        editing.heatShimmerAmplitude = defaults.heatShimmerAmplitude;
        editing.heatShimmerHorizontalScale = defaults.heatShimmerHorizontalScale;
        editing.heatShimmerDetail = defaults.heatShimmerDetail;
        editing.heatShimmerBlend = defaults.heatShimmerBlend;
        editing.heatShimmerCameraAnchor = defaults.heatShimmerCameraAnchor;
        // Rebuild so the widgets pick up the restored values.
        init();
    }

    private void renderShell(final GuiGraphicsExtractor guiGraphics) {
        // Dark band behind the two header lines, ending just above the panels.
        guiGraphics.fill(0, 0, width, MAIN_TOP - 6, 0xAA100B08);
        drawPanel(guiGraphics, navX, navY, navX + NAV_WIDTH, navY + navHeight,
                0xEE0B111A, 0x668FA9BC);
        drawPanel(guiGraphics, contentX, navY, contentX + contentWidth, navY + navHeight,
                0xE80B111A, 0x668FA9BC);
        // Thin accent rules drawn just above and just below the scrollable area mark its edges.
        guiGraphics.fill(contentX, contentTop - 8, contentX + contentWidth, contentTop - 7, 0x44FFB36B);
        guiGraphics.fill(contentX, contentBottom + 4, contentX + contentWidth, contentBottom + 5, 0x22FFB36B);
        guiGraphics.text(font, "Heat Studio", navX + 12, navY + 14, 0xFFFFFFFF, false);
        guiGraphics.text(font, "Atmosphere and refraction", navX + 12, navY + 28, 0xFF9FAAB5, false);
    }

    /**
     * Draws the live summary of the main settings, followed by a hint. The hint is the hovered
     * widget's description, or the active section's description when nothing described is under
     * the cursor.
     */
    private void renderNavigationInfo(final GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY) {
        final int x = navX + 12;
        final int width = NAV_WIDTH - 24;
        // Starts below the last navigation button, which ends at navY + 146.
        int y = navY + 161;
        guiGraphics.fill(x, y, x + width, y + 1, 0x447B8795);
        y += 12;

        guiGraphics.text(font, "Current setup", x, y, 0xFFFFFFFF, false);
        y += 16;
        renderInfoRow(guiGraphics, x, y, width, "Effect", editing.heatHazeEnabled ? "ON" : "OFF",
                editing.heatHazeEnabled ? 0xFFFFB36B : 0xFF8FA9BC);
        y += 15;
        renderInfoRow(guiGraphics, x, y, width, "Style", editing.heatUseShimmerStyle ? "Shimmer" : "Classic",
                0xFFFFD66B);
        y += 15;
        renderInfoRow(guiGraphics, x, y, width, "Biomes", biomeSummary().toLowerCase(Locale.ROOT),
                0xFF9FF2B5);
        y += 24;

        guiGraphics.fill(x, y, x + width, y + 1, 0x447B8795);
        y += 12;
        guiGraphics.text(font, "Hint", x, y, 0xFF9FAAB5, false);
        y += 13;
        String help = hoverDescription(mouseX, mouseY);
        if (help.isBlank()) {
            help = activeSection().description;
        }
        // At most six wrapped lines, 11 units apart.
        for (final String line : wrap(help, width, 6)) {
            guiGraphics.text(font, line, x, y, 0xFFBDBDBD, false);
            y += 11;
        }
    }

    /**
     * The label sits at the left and the value is right-aligned. The value is trimmed to leave 52
     * units for the label.
     */
    private void renderInfoRow(final GuiGraphicsExtractor guiGraphics, final int x, final int y, final int width,
                               final String label, final String value, final int color) {
        guiGraphics.text(font, label, x, y, 0xFF9FAAB5, false);
        guiGraphics.text(font, trimToWidth(value, width - 52),
                x + width - font.width(trimToWidth(value, width - 52)), y, color, false);
    }

    /**
     * Drawn only when there is something to scroll. The track runs the full height of the viewport
     * at the right edge of the content panel.
     */
    private void renderScrollbar(final GuiGraphicsExtractor guiGraphics) {
        final int maxScroll = maxScroll();
        if (maxScroll <= 0) {
            return;
        }
        final int x = contentX + contentWidth - 7;
        final int y = contentTop;
        final int height = contentBottom - contentTop;
        guiGraphics.fill(x, y, x + 2, y + height, 0x335B6C7D);
        // The thumb is sized by the visible fraction, with a minimum of 22. Example: a 400-unit
        // viewport with maxScroll 200 gives a thumb of round(400 × 400 / 600) = 267. That leaves
        // 133 units of travel, so scroll 100 puts the thumb 67 below the top.
        final int thumbHeight = Math.max(22, Math.round(height * ((float) height / (height + maxScroll))));
        final int thumbY = y + Math.round((height - thumbHeight) * ((float) scroll / (float) maxScroll));
        guiGraphics.fill(x - 1, thumbY, x + 3, thumbY + thumbHeight, 0xCCFFB36B);
    }

    /**
     * Fills the rectangle, then draws a one-unit border along each of its four edges.
     */
    private void drawPanel(final GuiGraphicsExtractor guiGraphics, final int left, final int top, final int right,
                           final int bottom, final int fill, final int border) {
        guiGraphics.fill(left, top, right, bottom, fill);
        guiGraphics.fill(left, top, right, top + 1, border);
        guiGraphics.fill(left, bottom - 1, right, bottom, border);
        guiGraphics.fill(left, top, left + 1, bottom, border);
        guiGraphics.fill(right - 1, top, right, bottom, border);
    }

    /**
     * Shared card look for every button and slider. The selected state wins over hovered, which
     * wins over idle, for both the fill and the top border colour.
     */
    private void renderCardShell(final GuiGraphicsExtractor guiGraphics, final int x, final int y, final int width,
                                 final int height, final int accent, final boolean selected, final boolean hovered) {
        final int right = x + width;
        final int bottom = y + height;
        final int fill = selected ? 0xEE2B2A2B : hovered ? 0xEE25252A : 0xDD111722;
        final int border = selected ? 0xFFFFE9D6 : hovered ? 0xAAFFE9D6 : 0x667B8795;
        if (selected || hovered) {
            // Soft accent glow around the card.
            for (int layer = 2; layer >= 1; layer--) {
                guiGraphics.fill(x - layer * 2, y - layer * 2, right + layer * 2, bottom + layer * 2,
                        alphaColor(accent, selected ? 0.08F : 0.045F));
            }
        }
        guiGraphics.fill(x, y, right, bottom, fill);
        // A three-unit accent strip on the left edge, whose opacity shows the card's state.
        guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, selected ? 0.95F : hovered ? 0.70F : 0.40F));
        guiGraphics.fill(x, y, right, y + 1, border);
        guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, selected ? 0.90F : 0.48F));
        guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, 0.52F));
    }

    /**
     * Keeps the RGB of color and replaces its alpha byte. Example: alpha 0.40 gives 102 (0x66),
     * and any alpha outside 0..1 is clamped to 0..255.
     */
    private static int alphaColor(final int color, final float alpha) {
        final int resolved = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        return (resolved << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Uses half-open bounds, so a point on the right or bottom edge belongs to the next widget. It
     * returns an empty string when no visible described widget contains the point.
     */
    private String hoverDescription(final int mouseX, final int mouseY) {
        for (final DescribedWidget described : describedWidgets) {
            final AbstractWidget widget = described.widget();
            if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    /**
     * Every described control goes through here so its hint is registered with the same widget
     * instance that is rendered.
     */
    private <T extends AbstractWidget> T addDescribedWidget(final T widget, final String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Greedy word wrap. Each pass takes the longest prefix that fits the width, and once maxLines
     * is reached the remaining text is dropped. A null or blank text yields no lines.
     */
    private List<String> wrap(final String text, final int width, final int maxLines) {
        final List<String> lines = new ArrayList<>();
        String remaining = text == null ? "" : text;
        while (!remaining.isBlank() && lines.size() < maxLines) {
            String line = font.plainSubstrByWidth(remaining, width);
            if (line.length() < remaining.length()) {
                // Prefer breaking at the last space unless that would leave a very short line.
                final int split = line.lastIndexOf(' ');
                if (split > 8) {
                    line = line.substring(0, split);
                }
            }
            lines.add(line.trim());
            // Advances by the untrimmed line length, then trims the leading space that follows a
            // break.
            remaining = remaining.substring(Math.min(remaining.length(), line.length())).trim();
        }
        return lines;
    }

    /**
     * When the text is too wide, cuts it to fit together with a trailing "..." whose width is
     * reserved first. A width smaller than the ellipsis leaves only the "...".
     */
    private String trimToWidth(final String text, final int width) {
        if (font.width(text) <= width) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    private static String formatValue(final String format, final double value) {
        // Locale.ROOT keeps the decimal separator a dot whatever the user's locale.
        return String.format(Locale.ROOT, format, value);
    }

    /**
     * Maps a config value onto the slider's 0..1 range, clamping values outside min..max. Example:
     * 0.75 on 0..1.5 gives 0.5. A degenerate range yields 0.
     */
    private static double normalize(final double value, final double min, final double max) {
        if (max <= min) {
            return 0.0D;
        }
        return Mth.clamp((value - min) / (max - min), 0.0D, 1.0D);
    }

    /**
     * Declaration order sets the order of the navigation buttons. It matches the order in which
     * init lays the sections out.
     */
    private enum Section {
        CORE("Setup", "Enable, style, and biome targeting", 0xFFFFB36B),
        SUITES("Effect Suites", "Independent atmosphere and refraction editors", 0xFFFF8FD7),
        CLASSIC("Classic Heat", "Color-masked heat haze controls", 0xFFFFD66B),
        SHIMMER("Depth Shimmer", "Depth-aware drifting wave controls", 0xFF9CEBFF);

        private final String title;
        private final String description;
        private final int accent;

        Section(final String title, final String description, final int accent) {
            this.title = title;
            this.description = description;
            this.accent = accent;
        }
    }

    private final class SectionNavButton extends Button {
        private final Section section;

        private SectionNavButton(final int x, final int y, final int width, final int height,
                                 final Section section) {
            super(x, y, width, height, Component.literal(section.title),
                    button -> scrollToSection(section), DEFAULT_NARRATION);
            this.section = section;
        }

        @Override
        protected void extractContents(final GuiGraphicsExtractor guiGraphics, final int mouseX,
                                       final int mouseY, final float partialTick) {
            // Highlights the button of the section that the current scroll position falls in, not
            // the one that was last clicked.
            final boolean selected = activeSection() == section;
            final boolean hovered = isHoveredOrFocused();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), section.accent, selected, hovered);
            guiGraphics.text(font, (selected ? "> " : "") + section.title,
                    getX() + 10, getY() + 7, selected ? 0xFFFFFFFF : 0xFFBDBDBD, false);
        }
    }

    private final class ToggleButton extends Button {
        private final String label;
        private final BooleanSupplier getter;
        private final int accent;

        private ToggleButton(final int x, final int y, final int width, final int height, final String label,
                             final BooleanSupplier getter, final Runnable toggle, final int accent) {
            super(x, y, width, height, Component.literal(label),
                    button -> toggle.run(), DEFAULT_NARRATION);
            this.label = label;
            this.getter = getter;
            this.accent = accent;
        }

        @Override
        protected void extractContents(final GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY,
                                       final float partialTick) {
            // The state is read through the getter on each draw, so the ON/OFF text follows
            // external changes without a rebuild.
            final boolean on = getter.getAsBoolean();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, on, isHoveredOrFocused());
            final String text = label + ": " + (on ? "ON" : "OFF");
            guiGraphics.centeredText(font, trimToWidth(text, getWidth() - 12),
                    getX() + getWidth() / 2, getY() + 7, on ? 0xFFFFFFFF : 0xFFBDBDBD);
        }
    }

    private final class ValueActionButton extends Button {
        private final String label;
        private final Supplier<String> value;
        private final int accent;
        private final boolean openArrow;

        private ValueActionButton(final int x, final int y, final int width, final int height, final String label,
                                  final Supplier<String> value, final int accent, final boolean openArrow,
                                  final Button.OnPress onPress) {
            super(x, y, width, height, Component.literal(label), onPress, DEFAULT_NARRATION);
            this.label = label;
            this.value = value;
            this.accent = accent;
            this.openArrow = openArrow;
        }

        @Override
        protected void extractContents(final GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY,
                                       final float partialTick) {
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, isHoveredOrFocused());
            guiGraphics.text(font, label, getX() + 10, getY() + 7, 0xFFE8EDF5, false);
            // The value text comes from the supplier on each draw. openArrow appends a marker for
            // buttons that open another screen.
            final String suffix = value.get() + (openArrow ? "  >" : "");
            // The value gets whatever room the label leaves, but never less than 30 units.
            final String shown = trimToWidth(suffix, Math.max(30, getWidth() - font.width(label) - 28));
            guiGraphics.text(font, shown, getX() + getWidth() - 10 - font.width(shown), getY() + 7, accent, false);
        }
    }

    private final class SuiteButton extends Button {
        private final String title;
        private final String description;
        private final BooleanSupplier enabled;
        private final int accent;

        private SuiteButton(final int x, final int y, final int width, final int height, final String title,
                            final String description, final BooleanSupplier enabled, final int accent,
                            final Button.OnPress onPress) {
            super(x, y, width, height, Component.literal(title), onPress, DEFAULT_NARRATION);
            this.title = title;
            this.description = description;
            this.enabled = enabled;
            this.accent = accent;
        }

        @Override
        protected void extractContents(final GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY,
                                       final float partialTick) {
            final boolean on = enabled.getAsBoolean();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, on, isHoveredOrFocused());
            // Title and description are trimmed to leave room for the ON/OFF and OPEN > texts on
            // the right.
            guiGraphics.text(font, trimToWidth(title, getWidth() - 86), getX() + 10, getY() + 8, 0xFFFFFFFF, false);
            guiGraphics.text(font, on ? "ON" : "OFF", getX() + getWidth() - 10 - font.width(on ? "ON" : "OFF"),
                    getY() + 8, on ? accent : 0xFF8FA9BC, false);
            guiGraphics.text(font, trimToWidth(description, getWidth() - 72), getX() + 10, getY() + 27, 0xFF9FAAB5, false);
            final String open = "OPEN >";
            guiGraphics.text(font, open, getX() + getWidth() - 10 - font.width(open), getY() + 27, accent, false);
        }
    }

    private final class ActionButton extends Button {
        private final int accent;

        private ActionButton(final int x, final int y, final int width, final int height, final Component label,
                             final int accent, final Button.OnPress onPress) {
            super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        protected void extractContents(final GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY,
                                       final float partialTick) {
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, isHoveredOrFocused());
            // The label is trimmed to the button width less 10 units, and brightens while hovered
            // or focused.
            guiGraphics.centeredText(font, trimToWidth(getMessage().getString(), getWidth() - 10),
                    getX() + getWidth() / 2, getY() + 6, isHoveredOrFocused() ? 0xFFFFFFFF : 0xFFE8EDF5);
        }
    }

    /**
     * Adapts the inherited 0..1 slider position to a config field. The position is converted to
     * config units, snapped to step, clamped to min..max, and written through setter.
     */
    private final class LabeledSlider extends AbstractSliderButton {
        private final String label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final String format;

        private LabeledSlider(final int x, final int y, final int width, final String label, final double min,
                              final double max, final double step, final DoubleSupplier getter,
                              final DoubleConsumer setter, final String format) {
            // The initial handle position comes from the current config value.
            super(x, y, width, CONTROL_HEIGHT, Component.empty(), normalize(getter.getAsDouble(), min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.format = format;
            updateMessage();
        }

        @Override
        public void extractWidgetRenderState(final GuiGraphicsExtractor guiGraphics, final int mouseX,
                                             final int mouseY, final float partialTick) {
            // Re-sync with the config value so external resets are reflected immediately.
            this.value = normalize(getter.getAsDouble(), min, max);
            this.updateMessage();
            // Uses the active section's accent for every visible slider, so sliders of other
            // sections on screen share that colour.
            final int accent = activeSection().accent;
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, isHoveredOrFocused());
            final int barX = getX() + 8;
            final int barY = getY() + getHeight() - 6;
            final int barWidth = getWidth() - 16;
            // Example: a 277-wide slider at position 0.5 has a 261-wide bar, so the marker sits
            // 131 units from the bar start.
            final int markerX = barX + Math.round(barWidth * (float) this.value);
            guiGraphics.fill(barX, barY, barX + barWidth, barY + 3, 0xFF05070B);
            guiGraphics.fill(barX, barY, markerX, barY + 3, accent);
            guiGraphics.fill(markerX - 1, barY - 3, markerX + 2, barY + 6, 0xFFE8EDF5);
            guiGraphics.text(font, trimToWidth(getMessage().getString(), getWidth() - 16),
                    getX() + 8, getY() + 5, 0xFFE8EDF5, false);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Compares config values before and after the inherited handling to detect a key press
            // that left the stored value unchanged.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // Converts one step into slider units. Example: Heat Strength with step 0.01 over
                // 0..1.5 moves the position by about 0.00667, which the next snap turns into
                // exactly ±0.01.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // The text shows the stored config value, not the raw slider position, so it always
            // matches the snapped result.
            setMessage(Component.literal(label + ": " + formatValue(format, getter.getAsDouble())));
        }

        @Override
        protected void applyValue() {
            // Example: Heat Strength at position 0.5 gives 0.75. Dividing by step 0.01 gives about
            // 75, which rounds to 75 and then multiplies back to roughly 0.75, and the clamp keeps
            // floating error inside min..max.
            double resolved = min + ((max - min) * this.value);
            resolved = Math.round(resolved / step) * step;
            setter.accept(Mth.clamp(resolved, min, max));
            updateMessage();
        }
    }

    /**
     * A header text with its screen position and colour, fixed for one layout pass.
     */
    private record Label(String text, int x, int y, int color) {
    }

    /**
     * Links a section to the content-space y of its header, independent of scroll.
     */
    private record SectionAnchor(Section section, int contentY) {
    }

    /**
     * Hint text shown in the navigation panel while the widget is hovered.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {
    }
}

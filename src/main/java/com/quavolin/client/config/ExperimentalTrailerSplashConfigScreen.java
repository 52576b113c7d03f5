/*
 * Builds a scrolling editor for the water splash settings held in an ExperimentalConfig. A left
 * navigation panel holds section buttons and hint text, and a right panel holds two-column rows of
 * one toggle and many sliders. All layout happens in init: it places every row at a content-space
 * Y, shifts it by the current scroll and creates widgets only for rows that fit fully in the
 * viewport, so every change of scroll rebuilds all widgets and labels. The wheel and the section
 * buttons only set targetScroll, and tickUi eases scroll toward it once per rendered frame. Every
 * edit writes straight into the shared editing config and passes it to
 * ExperimentalConfigManager.preview, and the reset button copies values from defaults the same
 * way.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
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
 * Instances come only from create. The screen holds no copy of the config, so the caller's editing
 * object changes live and keeps its changes after Back.
 */
public final class ExperimentalTrailerSplashConfigScreen extends FixedScaleScreen {
    /**
     * Layout constants are in GUI pixels. The nav panel starts PANEL_MARGIN from the left and
     * MAIN_TOP from the top, and both panels end BOTTOM_PAD above the bottom edge, which leaves a
     * strip for the footer buttons.
     */
    private static final int PANEL_MARGIN = 18;
    private static final int MAIN_TOP = 52;
    private static final int BOTTOM_PAD = 38;
    /**
     * Vertical pitch between control rows, a CONTROL_HEIGHT row plus 6 pixels of space; the end of
     * each section uses a fixed step of 36 instead.
     */
    private static final int ROW_GAP = 28;
    /**
     * Together with PANEL_MARGIN and PANEL_GAP this puts the content panel at x = 18 + 154 + 10 =
     * 182.
     */
    private static final int NAV_WIDTH = 154;
    private static final int PANEL_GAP = 10;
    private static final int CONTROL_HEIGHT = 22;

    /**
     * Screen shown again by onClose.
     */
    private final Screen parent;
    /**
     * Every control reads and writes this object directly through lambdas; resetDefaults copies
     * into it field by field because the reference is final.
     */
    private final ExperimentalConfig editing;
    /**
     * Read only by resetDefaults and never written here.
     */
    private final ExperimentalConfig defaults;
    /**
     * Rebuilt by each init alongside the widget list and used only for hover hints, so the nav and
     * footer buttons have no entry.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Header texts drawn over the widgets, already placed in screen coordinates for the scroll
     * that init used.
     */
    private final List<Label> labels = new ArrayList<>();
    /**
     * One anchor per section header, in top-to-bottom order, recorded even when the header is out
     * of view so that navigation and activeSection can still find it.
     */
    private final List<SectionAnchor> sectionAnchors = new ArrayList<>();

    /**
     * scroll is the offset the current widgets were laid out with; targetScroll is where the wheel
     * and nav buttons want it, and tickUi closes the gap.
     */
    private int scroll;
    private int targetScroll;
    /**
     * Total height of all rows in content space, set at the end of init and used by maxScroll.
     */
    private int contentHeight;
    /**
     * Screen-space top and bottom of the scrolling viewport; a widget or label is created only
     * when it lies fully between them.
     */
    private int contentTop;
    private int contentBottom;
    private int contentX;
    private int contentWidth;
    private int navX;
    private int navY;
    private int navHeight;
    /**
     * Footer message and its remaining frame count; it is drawn only while the count is positive.
     */
    private String status = "";
    private int statusTicks;

    /**
     * Only stores references; all layout waits for init.
     */
    private ExperimentalTrailerSplashConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Water Splash"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    /**
     * Returns the plain Screen type, so callers need not name this class.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalTrailerSplashConfigScreen(parent, editing, defaults);
    }

    /**
     * Rebuilds the whole screen for the current scroll. It runs when the framework initialises the
     * screen, on every scroll step from tickUi and after resetDefaults, so it first clears every
     * widget and list; without that each call would stack duplicates on the last.
     */
    @Override
    protected void init() {
        // Runs before the layout below, which reads this.width and this.height.
        applyFixedScaleDimensions();
        clearWidgets();
        describedWidgets.clear();
        labels.clear();
        sectionAnchors.clear();

        // Example for a 640 by 360 screen: navHeight = 360 - 52 - 38 = 270, contentX = 182,
        // contentWidth = max(360, 640 - 200) = 440, contentTop = 64 and contentBottom = 312,
        // giving a 248 pixel viewport.
        navX = PANEL_MARGIN;
        navY = MAIN_TOP;
        navHeight = this.height - MAIN_TOP - BOTTOM_PAD;
        contentX = navX + NAV_WIDTH + PANEL_GAP;
        // The 360 floor keeps two columns usable on narrow screens; below a width of 560 the panel
        // then reaches past PANEL_MARGIN on the right.
        contentWidth = Math.max(360, this.width - PANEL_MARGIN - contentX);
        contentTop = MAIN_TOP + 12;
        contentBottom = this.height - BOTTOM_PAD - 10;

        final int gap = 10;
        // With contentWidth 440 each column is max(150, (440 - 28 - 10) / 2) = 201 wide, so leftX
        // = 196 and rightX = 196 + 201 + 10 = 407; the 28 gives a 14 pixel inset on each side.
        final int columnWidth = Math.max(150, (contentWidth - 28 - gap) / 2);
        final int leftX = contentX + 14;
        final int rightX = leftX + columnWidth + gap;
        // contentY is measured from the top of the content and ignores scrolling; screenY turns
        // each row's value into a screen position.
        int contentY = 0;

        // section reserves 30 pixels for its header, so the first Core row sits at contentY 30.
        contentY = section(contentY, Section.CORE);
        // The only toggle on the screen; its getter is polled at draw time, so the button face
        // always matches the field.
        addToggle(leftX, screenY(contentY), columnWidth, "Water Splash", () -> editing.reactiveWaterTrailerSplashEnabled,
                () -> editing.reactiveWaterTrailerSplashEnabled = !editing.reactiveWaterTrailerSplashEnabled, Section.CORE.accent,
                "Enables the low- and high-impact animated water-entry splashes.");
        addSlider(rightX, screenY(contentY), columnWidth, "High Fall Speed", 0.02D, 3.0D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashMinFallSpeed,
                value -> editing.reactiveWaterTrailerSplashMinFallSpeed = value, "%.2f",
                "Minimum downward impact speed required for the splash.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "High-Impact Speed Scale", 0.10D, 1.0D, 0.05D,
                () -> editing.reactiveWaterTrailerSplashImpactAnimationScale,
                value -> editing.reactiveWaterTrailerSplashImpactAnimationScale = value, "%.2fx",
                "Global animation-speed multiplier reached by a very fast impact. Lower values make large splashes play more slowly without changing their start/end timing curve.");
        addSlider(rightX, screenY(contentY), columnWidth, "High-Impact Size Scale", 1.0D, 4.0D, 0.05D,
                () -> editing.reactiveWaterTrailerSplashImpactSizeScale,
                value -> editing.reactiveWaterTrailerSplashImpactSizeScale = value, "%.2fx",
                "Maximum size multiplier reached by a very fast impact. The scale grows smoothly with downward impact speed.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Panel Size", 0.25D, 4.0D, 0.05D,
                () -> editing.reactiveWaterTrailerSplashSize, value -> editing.reactiveWaterTrailerSplashSize = value, "%.2f",
                "Outer panel width in blocks; height remains twice the width to preserve 16x32 pixels.");
        addSlider(rightX, screenY(contentY), columnWidth, "Opacity", 0.0D, 1.0D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashOpacity, value -> editing.reactiveWaterTrailerSplashOpacity = value, "%.2f",
                "Alpha applied to the upright splash panels.");
        contentY += ROW_GAP;
        // Integer fields store the rounded slider value, and the %d format makes formatValue round
        // the shown number the same way.
        addSlider(leftX, screenY(contentY), columnWidth, "Particle Cap", 0.0D, 64.0D, 1.0D,
                () -> editing.reactiveWaterTrailerSplashParticleCap,
                value -> editing.reactiveWaterTrailerSplashParticleCap = (int) Math.round(value), "%d",
                "Maximum active fixed splash panels. One complete two-stage splash uses eight panels.");
        addSlider(rightX, screenY(contentY), columnWidth, "Outer Y Offset", -5.0D, 1.0D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashOuterVerticalOffset,
                value -> editing.reactiveWaterTrailerSplashOuterVerticalOffset = value, "%.2f",
                "Moves the bottom of the outer upright splash ring above or below the detected water surface.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Inner Y Offset", -5.0D, 1.0D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashInnerVerticalOffset,
                value -> editing.reactiveWaterTrailerSplashInnerVerticalOffset = value, "%.2f",
                "Moves the bottom of the inner upright splash ring above or below the detected water surface.");
        // Core rows sit at 30, 58, 86, 114 and 142, and this 36 pixel step after the last one puts
        // the next header at 178.
        contentY += 36;

        // Low Intensity starts at 178, so its first row is at 208 and this section ends at 328.
        contentY = section(contentY, Section.LOW_INTENSITY);
        addSlider(leftX, screenY(contentY), columnWidth, "Low Fall Speed", 0.02D, 1.25D, 0.01D,
                () -> editing.reactiveWaterSplashMinFallSpeed, value -> editing.reactiveWaterSplashMinFallSpeed = value, "%.2f",
                "Minimum downward impact speed for the small splash. Impacts at the high threshold use the full splash instead.");
        addSlider(rightX, screenY(contentY), columnWidth, "Low Panel Size", 0.25D, 4.0D, 0.05D,
                () -> editing.reactiveWaterTrailerSplashLowSize, value -> editing.reactiveWaterTrailerSplashLowSize = value, "%.2f",
                "Uniform size of each small 16x16 upright splash panel.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Low Opacity", 0.0D, 1.0D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashLowOpacity, value -> editing.reactiveWaterTrailerSplashLowOpacity = value, "%.2f",
                "Alpha applied to the small splash panels. Zero disables the small upright ring.");
        addSlider(rightX, screenY(contentY), columnWidth, "Low Y Offset", -5.0D, 1.0D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashLowVerticalOffset, value -> editing.reactiveWaterTrailerSplashLowVerticalOffset = value, "%.2f",
                "Moves the bottom of the small splash above or below the detected water surface.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Low Anim Speed", 0.10D, 4.0D, 0.05D,
                () -> editing.reactiveWaterTrailerSplashLowAnimationSpeed, value -> editing.reactiveWaterTrailerSplashLowAnimationSpeed = value, "%.2f",
                "Playback rate for the eight-frame small splash animation.");
        addSlider(rightX, screenY(contentY), columnWidth, "Low Ease Amount", 0.0D, 1.0D, 0.05D,
                () -> editing.reactiveWaterTrailerSplashLowEaseOutAmount, value -> editing.reactiveWaterTrailerSplashLowEaseOutAmount = value, "%.2f",
                "Blends the small splash from linear playback to the fast-slow-fast curve.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Low Start Burst", 1.0D, 6.0D, 0.10D,
                () -> editing.reactiveWaterTrailerSplashLowEaseOutStartSpeed, value -> editing.reactiveWaterTrailerSplashLowEaseOutStartSpeed = value, "%.1f",
                "How aggressively the small splash advances through its initial frames.");
        addSlider(rightX, screenY(contentY), columnWidth, "Low End Burst", 1.0D, 6.0D, 0.10D,
                () -> editing.reactiveWaterTrailerSplashLowEaseOutEndSpeed, value -> editing.reactiveWaterTrailerSplashLowEaseOutEndSpeed = value, "%.1f",
                "How aggressively the small splash accelerates through its ending frames.");
        contentY += 36;

        // Starts at 328; its four rows run from 358 to 442, and the section ends at 478.
        contentY = section(contentY, Section.ANIMATION);
        addSlider(leftX, screenY(contentY), columnWidth, "Ease Amount", 0.0D, 1.0D, 0.05D,
                () -> editing.reactiveWaterTrailerSplashEaseOutAmount, value -> editing.reactiveWaterTrailerSplashEaseOutAmount = value, "%.2f",
                "Blends from linear playback at zero to a fast-slow-fast curve at one.");
        addSlider(rightX, screenY(contentY), columnWidth, "Outer Anim Speed", 0.10D, 4.0D, 0.05D,
                () -> editing.reactiveWaterTrailerSplashAnimationSpeed, value -> editing.reactiveWaterTrailerSplashAnimationSpeed = value, "%.2f",
                "Playback rate for the outer ring animation.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Outer Start Burst", 1.0D, 6.0D, 0.10D,
                () -> editing.reactiveWaterTrailerSplashEaseOutStartSpeed, value -> editing.reactiveWaterTrailerSplashEaseOutStartSpeed = value, "%.1f",
                "How aggressively the outer ring jumps through early frames before slowing down.");
        addSlider(rightX, screenY(contentY), columnWidth, "Outer End Burst", 1.0D, 6.0D, 0.10D,
                () -> editing.reactiveWaterTrailerSplashEaseOutEndSpeed, value -> editing.reactiveWaterTrailerSplashEaseOutEndSpeed = value, "%.1f",
                "How aggressively the outer ring accelerates through final frames.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Inner Anim Speed", 0.10D, 4.0D, 0.05D,
                () -> editing.reactiveWaterTrailerSplashInnerAnimationSpeed, value -> editing.reactiveWaterTrailerSplashInnerAnimationSpeed = value, "%.2f",
                "Playback rate for the delayed inner ring animation.");
        addSlider(rightX, screenY(contentY), columnWidth, "Inner Start Burst", 1.0D, 6.0D, 0.10D,
                () -> editing.reactiveWaterTrailerSplashInnerEaseOutStartSpeed, value -> editing.reactiveWaterTrailerSplashInnerEaseOutStartSpeed = value, "%.1f",
                "How aggressively the delayed inner ring jumps through early frames before slowing down.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Inner End Burst", 1.0D, 6.0D, 0.10D,
                () -> editing.reactiveWaterTrailerSplashInnerEaseOutEndSpeed, value -> editing.reactiveWaterTrailerSplashInnerEaseOutEndSpeed = value, "%.1f",
                "How aggressively the delayed inner ring accelerates through final frames.");
        contentY += 36;

        // Starts at 478; the rotation row at 592 is its last, and the section ends at 628.
        contentY = section(contentY, Section.SHAPE);
        addSlider(leftX, screenY(contentY), columnWidth, "Outer Spacing", 0.50D, 2.0D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashOuterSpacing, value -> editing.reactiveWaterTrailerSplashOuterSpacing = value, "%.2f",
                "Distance of the outer panel square from the impact center.");
        addSlider(rightX, screenY(contentY), columnWidth, "Outer Drift Speed", 0.0D, 1.5D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashOuterDriftSpeed, value -> editing.reactiveWaterTrailerSplashOuterDriftSpeed = value, "%.2f",
                "How quickly the outer ring moves away from the impact point while scaling up.");
        contentY += ROW_GAP;
        // Tick delays are whole numbers: a 0 to 40 range with step 1 gives 41 positions, shown as
        // for example "12 ticks".
        addSlider(leftX, screenY(contentY), columnWidth, "Inner Delay", 0.0D, 40.0D, 1.0D,
                () -> editing.reactiveWaterTrailerSplashInnerDelayTicks, value -> editing.reactiveWaterTrailerSplashInnerDelayTicks = (int) Math.round(value), "%d ticks",
                "Delay after the outer splash before the inner upright and surface rings begin.");
        addSlider(rightX, screenY(contentY), columnWidth, "Inner Scale", 0.25D, 1.0D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashInnerScale, value -> editing.reactiveWaterTrailerSplashInnerScale = value, "%.2f",
                "Uniform size multiplier for the inner panels and inner flat surface ring.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Inner Spacing", 0.25D, 1.5D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashInnerSpacing, value -> editing.reactiveWaterTrailerSplashInnerSpacing = value, "%.2f",
                "Pulls the narrower inner panels closer to the impact point than the outer square.");
        addSlider(rightX, screenY(contentY), columnWidth, "Inner Drift Speed", 0.0D, 1.5D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashInnerDriftSpeed, value -> editing.reactiveWaterTrailerSplashInnerDriftSpeed = value, "%.2f",
                "How quickly the delayed inner ring moves away from the impact point while scaling up.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Square Rotation", 0.0D, 90.0D, 1.0D,
                () -> editing.reactiveWaterTrailerSplashRotationDegrees, value -> editing.reactiveWaterTrailerSplashRotationDegrees = value, "%.0f deg",
                "Rotates both upright square rings around the impact point.");
        contentY += 36;

        // Starts at 628 and has six rows, from 658 to 798, ending at 834.
        contentY = section(contentY, Section.BAND);
        addSlider(leftX, screenY(contentY), columnWidth, "Outer Ring Size", 0.02D, 1.0D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashBandSize, value -> editing.reactiveWaterTrailerSplashBandSize = value, "%.2f",
                "Direct size of the animated outer flat surface ring.");
        addSlider(rightX, screenY(contentY), columnWidth, "Outer Ring Opacity", 0.0D, 1.0D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashBandOpacity, value -> editing.reactiveWaterTrailerSplashBandOpacity = value, "%.2f",
                "Alpha for the outer flat water ring. Zero disables only the outer ring.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Outer Ring Anim Speed", 0.10D, 4.0D, 0.05D,
                () -> editing.reactiveWaterTrailerSplashBandAnimationSpeed, value -> editing.reactiveWaterTrailerSplashBandAnimationSpeed = value, "%.2f",
                "Playback rate for the outer flat 10-frame ring animation.");
        addSlider(rightX, screenY(contentY), columnWidth, "Outer Ring Drift", 0.0D, 1.5D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashBandDriftSpeed, value -> editing.reactiveWaterTrailerSplashBandDriftSpeed = value, "%.2f",
                "Optional in-place growth speed for the outer surface ring.");
        contentY += ROW_GAP;
        // Only the left column is filled on this row, but it still advances by a full ROW_GAP.
        addSlider(leftX, screenY(contentY), columnWidth, "Outer Ring Y Offset", -0.10D, 0.25D, 0.005D,
                () -> editing.reactiveWaterTrailerSplashBandVerticalOffset, value -> editing.reactiveWaterTrailerSplashBandVerticalOffset = value, "%.3f",
                "Raises or lowers the outer flat ring relative to the water surface.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Inner Ring Size", 0.02D, 1.0D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashInnerBandSize, value -> editing.reactiveWaterTrailerSplashInnerBandSize = value, "%.2f",
                "Direct size of the independently animated inner flat surface ring.");
        addSlider(rightX, screenY(contentY), columnWidth, "Inner Ring Opacity", 0.0D, 1.0D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashInnerBandOpacity, value -> editing.reactiveWaterTrailerSplashInnerBandOpacity = value, "%.2f",
                "Alpha for the inner flat water ring. Zero disables only the inner ring.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Inner Ring Anim Speed", 0.10D, 4.0D, 0.05D,
                () -> editing.reactiveWaterTrailerSplashInnerBandAnimationSpeed, value -> editing.reactiveWaterTrailerSplashInnerBandAnimationSpeed = value, "%.2f",
                "Playback rate for the inner flat 10-frame ring animation.");
        addSlider(rightX, screenY(contentY), columnWidth, "Inner Ring Drift", 0.0D, 1.5D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashInnerBandDriftSpeed, value -> editing.reactiveWaterTrailerSplashInnerBandDriftSpeed = value, "%.2f",
                "Optional in-place growth speed for the inner surface ring.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Inner Ring Y Offset", -0.10D, 0.25D, 0.005D,
                () -> editing.reactiveWaterTrailerSplashInnerBandVerticalOffset, value -> editing.reactiveWaterTrailerSplashInnerBandVerticalOffset = value, "%.3f",
                "Raises or lowers the inner flat ring relative to the water surface.");
        addSlider(rightX, screenY(contentY), columnWidth, "Inner Ring Delay", 0.0D, 40.0D, 1.0D,
                () -> editing.reactiveWaterTrailerSplashInnerBandDelayTicks, value -> editing.reactiveWaterTrailerSplashInnerBandDelayTicks = (int) Math.round(value), "%d ticks",
                "Delay after the outer surface ring before the inner surface ring begins.");
        contentY += 36;

        // Starts at 834; the last row sits at 976, so the final 36 pixel step makes the total
        // content height 1012.
        contentY = section(contentY, Section.DROPLETS);
        addSlider(leftX, screenY(contentY), columnWidth, "Outer Droplets", 0.0D, 64.0D, 1.0D,
                () -> editing.reactiveWaterTrailerSplashOuterDropletCount, value -> editing.reactiveWaterTrailerSplashOuterDropletCount = (int) Math.round(value), "%d",
                "How many billboard water droplets burst with the first outer splash.");
        addSlider(rightX, screenY(contentY), columnWidth, "Inner Droplets", 0.0D, 64.0D, 1.0D,
                () -> editing.reactiveWaterTrailerSplashInnerDropletCount, value -> editing.reactiveWaterTrailerSplashInnerDropletCount = (int) Math.round(value), "%d",
                "How many billboard water droplets burst with the delayed inner splash.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Droplet Size", 0.01D, 0.30D, 0.005D,
                () -> editing.reactiveWaterTrailerSplashDropletSize, value -> editing.reactiveWaterTrailerSplashDropletSize = value, "%.3f",
                "Rendered size of each billboard droplet.");
        addSlider(rightX, screenY(contentY), columnWidth, "Droplet Opacity", 0.0D, 1.0D, 0.01D,
                () -> editing.reactiveWaterTrailerSplashDropletOpacity, value -> editing.reactiveWaterTrailerSplashDropletOpacity = value, "%.2f",
                "Alpha applied to each billboard droplet.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Outer Launch Delay", 0.0D, 40.0D, 1.0D,
                () -> editing.reactiveWaterTrailerSplashOuterDropletDelayTicks, value -> editing.reactiveWaterTrailerSplashOuterDropletDelayTicks = (int) Math.round(value), "%d ticks",
                "Delay after the outer ring begins before its droplets launch.");
        addSlider(rightX, screenY(contentY), columnWidth, "Inner Launch Delay", 0.0D, 40.0D, 1.0D,
                () -> editing.reactiveWaterTrailerSplashInnerDropletDelayTicks, value -> editing.reactiveWaterTrailerSplashInnerDropletDelayTicks = (int) Math.round(value), "%d ticks",
                "Delay after the inner ring begins before its droplets launch.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Outer Rise Intensity", 0.0D, 10.0D, 0.05D,
                () -> editing.reactiveWaterTrailerSplashOuterDropletLift, value -> editing.reactiveWaterTrailerSplashOuterDropletLift = value, "%.2f",
                "How hard the outer ring's droplets are propelled upward.");
        addSlider(rightX, screenY(contentY), columnWidth, "Inner Rise Intensity", 0.0D, 10.0D, 0.05D,
                () -> editing.reactiveWaterTrailerSplashInnerDropletLift, value -> editing.reactiveWaterTrailerSplashInnerDropletLift = value, "%.2f",
                "How hard the inner ring's droplets are propelled upward.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Droplet Fall Speed", 0.10D, 10.0D, 0.05D,
                () -> editing.reactiveWaterTrailerSplashDropletFallSpeed, value -> editing.reactiveWaterTrailerSplashDropletFallSpeed = value, "%.2f",
                "How quickly droplets accelerate back down toward the water.");
        addSlider(rightX, screenY(contentY), columnWidth, "Droplet Spread", 0.0D, 1.5D, 0.05D,
                () -> editing.reactiveWaterTrailerSplashDropletSpread, value -> editing.reactiveWaterTrailerSplashDropletSpread = value, "%.2f",
                "How far droplets scatter in random sideways directions.");
        contentY += 36;

        // With the 248 pixel viewport above, maxScroll is 1012 - 248 = 764.
        contentHeight = Math.max(0, contentY);
        // A resize can shrink maxScroll below the current offset; targetScroll is clamped too, so
        // tickUi never eases toward an offset outside the content.
        int clampedScroll = Mth.clamp(scroll, 0, maxScroll());
        targetScroll = Mth.clamp(targetScroll, 0, maxScroll());
        if (clampedScroll != scroll) {
            // Everything above was placed with the old scroll, so lay out again at the new one.
            scroll = clampedScroll;
            // The nested call sees an in-range scroll, finishes normally and adds the buttons, and
            // the return stops this outer call from adding them a second time.
            init();
            return;
        }
        // Nav and footer buttons are added after the rows at fixed screen positions, so scrolling
        // never moves them.
        addSectionButtons();
        addFooterButtons();
    }

    /**
     * The panels are drawn after the default background so that the widgets and text drawn later
     * in extractRenderState land on top of them.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        renderShell(guiGraphics);
    }

    /**
     * tickUi runs first, so any scroll step rebuilds the widgets before super draws them; labels,
     * hint, scrollbar and status are then drawn over the widgets. Because tickUi is driven from
     * here, both the smoothing and the status timer advance once per rendered frame, not per game
     * tick.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        tickUi();
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, this.width / 2, 14, 0xFFFFFFFF);
        // The subtitle names the section at the top of the viewport, in that section's accent
        // colour.
        guiGraphics.centeredText(font, activeSection().title + " controls", this.width / 2, 29, activeSection().accent);
        for (Label label : labels) {
            guiGraphics.text(font, label.text(), label.x(), label.y(), label.color(), false);
        }
        renderHint(guiGraphics, mouseX, mouseY);
        renderScrollbar(guiGraphics);
        // status starts empty, so nothing is shown until the first change.
        if (!status.isBlank() && statusTicks > 0) {
            guiGraphics.text(font, status, contentX, this.height - 50, 0xFFAAFFAA);
        }
    }

    /**
     * Each wheel unit moves targetScroll by 52 pixels: one notch down (verticalAmount -1.0) adds
     * 52, clamped to the content. The visible offset follows over later frames through tickUi.
     * When nothing can scroll, the event goes to the default handling instead.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (maxScroll() <= 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        targetScroll = Mth.clamp(targetScroll - (int) Math.round(verticalAmount * 52.0D), 0, maxScroll());
        return true;
    }

    /**
     * Only switches back to the parent screen; edits are already in editing and have already been
     * previewed.
     */
    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Eases scroll toward targetScroll by 35 percent of the remaining gap per call, snapping once
     * the gap is under 0.75 pixel. From 0 toward 100 the offsets run 35, 58, 73 and onward.
     */
    private void tickUi() {
        if (statusTicks > 0) statusTicks--;
        if (scroll != targetScroll) {
            float next = Mth.lerp(0.35F, scroll, targetScroll);
            // Without the snap the ease could stall: from 99 toward 100 the lerp gives 99.35,
            // which rounds back to 99 on every call.
            int resolved = Math.abs(next - targetScroll) < 0.75F ? targetScroll : Math.round(next);
            // Equal values mean nothing moved on screen, so the full rebuild is skipped.
            if (resolved != scroll) {
                scroll = Mth.clamp(resolved, 0, maxScroll());
                // Widgets are positioned by scroll offset, so rebuild them
                init();
            }
        }
    }

    /**
     * Records the header's content Y before any visibility test, then queues its title and
     * description labels, which are kept only inside the viewport. Example: at scroll 100 the Low
     * Intensity header at contentY 178 lands at screen y 142, with its title at 150.
     */
    private int section(int contentY, Section section) {
        int y = screenY(contentY);
        sectionAnchors.add(new SectionAnchor(section, contentY));
        addLabel(section.title, contentX + 16, y + 8, section.accent);
        addLabel(section.description, contentX + 104, y + 9, 0xFF9FAAB5);
        // The 30 pixel header height is the space above the section's first control row.
        return contentY + 30;
    }

    /**
     * Rows outside the viewport get no widget at all, so off-screen controls cannot be hovered,
     * clicked or focused. The wrapped action flips the field, previews the whole config and shows
     * the status line.
     */
    private void addToggle(int x, int y, int width, String label, BooleanSupplier getter, Runnable toggle, int accent, String description) {
        if (isVisibleY(y)) {
            addDescribedWidget(new ToggleButton(x, y, width, CONTROL_HEIGHT, label, getter, () -> {
                toggle.run();
                applyPreview();
                flashStatus("Water splash tuning", accent);
            }, accent), description);
        }
    }

    /**
     * As with addToggle, only rows that fit get a slider. The callback runs after the slider has
     * stored its snapped value, so the preview sees the new value.
     */
    private void addSlider(int x, int y, int width, String label, double min, double max, double step,
                           DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        if (isVisibleY(y)) {
            addDescribedWidget(new LabeledSlider(x, y, width, label, min, max, step, getter, setter, format, () -> {
                applyPreview();
                flashStatus("Water splash tuning", Section.CORE.accent);
            }), description);
        }
    }

    /**
     * The fit test uses the font's line height instead of CONTROL_HEIGHT, so a header can show
     * while the taller row below it is left out.
     */
    private void addLabel(String text, int x, int y, int color) {
        if (isLabelVisibleY(y)) {
            labels.add(new Label(text, x, y, color));
        }
    }

    /**
     * One button per Section in declaration order, starting 61 pixels below the nav top, under the
     * two title lines from renderShell. At 22 pixels tall and a 25 pixel pitch they leave 3 pixels
     * between them, and the sixth ends at navY + 208.
     */
    private void addSectionButtons() {
        final int x = navX + 10;
        int y = navY + 61;
        final int width = NAV_WIDTH - 20;
        for (Section section : Section.values()) {
            addRenderableWidget(new SectionNavButton(x, y, width, 22, section));
            y += 25;
        }
    }

    /**
     * Buttons sit 29 pixels above the bottom, in the BOTTOM_PAD strip below both panels. Each is
     * at most 180 wide: with contentWidth 440, (440 - 8) / 2 = 216, so 180 is used. Reset aligns
     * to the content panel's left edge and Back to its right edge.
     */
    private void addFooterButtons() {
        final int footerY = this.height - 29;
        final int buttonGap = 8;
        final int buttonWidth = Math.min(180, (contentWidth - buttonGap) / 2);
        final int leftX = contentX;
        final int rightX = contentX + contentWidth - buttonWidth;
        addRenderableWidget(new ActionButton(leftX, footerY, buttonWidth, 20, Component.literal("Reset Water Splash"), 0xFFFFD66B,
                button -> resetDefaults()));
        addRenderableWidget(new ActionButton(rightX, footerY, buttonWidth, 20, Component.literal("Back"), 0xFF8FA9BC,
                button -> onClose()));
    }

    /**
     * Example: at scroll 100, contentY 30 maps to 64 + 30 - 100 = -6, above the viewport, so that
     * row gets no widget.
     */
    private int screenY(int contentY) {
        return contentTop + contentY - scroll;
    }

    /**
     * The whole control height must fit: a row at screen y 300 fails when contentBottom is 312,
     * because 300 + 22 > 312.
     */
    private boolean isVisibleY(int y) {
        return y >= contentTop && y + CONTROL_HEIGHT <= contentBottom;
    }

    private boolean isLabelVisibleY(int y) {
        return y >= contentTop && y + font.lineHeight <= contentBottom;
    }

    /**
     * Zero when everything fits, which turns off wheel handling and the scrollbar.
     */
    private int maxScroll() {
        return Math.max(0, contentHeight - (contentBottom - contentTop));
    }

    /**
     * Sets only the target, and tickUi then animates toward it; anchors deeper than maxScroll are
     * clamped to it.
     */
    private void scrollToSection(Section section) {
        for (SectionAnchor anchor : sectionAnchors) {
            if (anchor.section() == section) {
                targetScroll = Mth.clamp(anchor.contentY(), 0, maxScroll());
                return;
            }
        }
    }

    /**
     * Returns the last section whose header is at or above scroll + 8, relying on anchors being
     * stored top to bottom. Example: at scroll 172, 180 passes the Low Intensity anchor at 178 but
     * not Animation at 328, so Low Intensity is active. The 8 pixels let a header count slightly
     * before it reaches the top, and CORE is the result when no anchors are recorded.
     */
    private Section activeSection() {
        Section active = Section.CORE;
        for (SectionAnchor anchor : sectionAnchors) {
            if (scroll + 8 >= anchor.contentY()) {
                active = anchor.section();
            }
        }
        return active;
    }

    /**
     * Called after every edit and after reset, always with the whole editing config rather than
     * the single changed field.
     */
    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    /**
     * Copies values into the existing editing object rather than replacing it, since the reference
     * is final and every getter and setter lambda reads through it.
     */
    private void resetDefaults() {
        editing.reactiveWaterTrailerSplashEnabled = defaults.reactiveWaterTrailerSplashEnabled;
        editing.reactiveWaterSplashMinFallSpeed = defaults.reactiveWaterSplashMinFallSpeed;
        editing.reactiveWaterTrailerSplashMinFallSpeed = defaults.reactiveWaterTrailerSplashMinFallSpeed;
        editing.reactiveWaterTrailerSplashImpactAnimationScale = defaults.reactiveWaterTrailerSplashImpactAnimationScale;
        editing.reactiveWaterTrailerSplashImpactSizeScale = defaults.reactiveWaterTrailerSplashImpactSizeScale;
        editing.reactiveWaterTrailerSplashLowAnimationSpeed = defaults.reactiveWaterTrailerSplashLowAnimationSpeed;
        editing.reactiveWaterTrailerSplashLowEaseOutAmount = defaults.reactiveWaterTrailerSplashLowEaseOutAmount;
        editing.reactiveWaterTrailerSplashLowEaseOutStartSpeed = defaults.reactiveWaterTrailerSplashLowEaseOutStartSpeed;
        editing.reactiveWaterTrailerSplashLowEaseOutEndSpeed = defaults.reactiveWaterTrailerSplashLowEaseOutEndSpeed;
        editing.reactiveWaterTrailerSplashLowSize = defaults.reactiveWaterTrailerSplashLowSize;
        editing.reactiveWaterTrailerSplashLowOpacity = defaults.reactiveWaterTrailerSplashLowOpacity;
        editing.reactiveWaterTrailerSplashLowVerticalOffset = defaults.reactiveWaterTrailerSplashLowVerticalOffset;
        editing.reactiveWaterTrailerSplashAnimationSpeed = defaults.reactiveWaterTrailerSplashAnimationSpeed;
        editing.reactiveWaterTrailerSplashInnerAnimationSpeed = defaults.reactiveWaterTrailerSplashInnerAnimationSpeed;
        editing.reactiveWaterTrailerSplashEaseOutAmount = defaults.reactiveWaterTrailerSplashEaseOutAmount;
        editing.reactiveWaterTrailerSplashEaseOutStartSpeed = defaults.reactiveWaterTrailerSplashEaseOutStartSpeed;
        editing.reactiveWaterTrailerSplashEaseOutEndSpeed = defaults.reactiveWaterTrailerSplashEaseOutEndSpeed;
        editing.reactiveWaterTrailerSplashInnerEaseOutStartSpeed = defaults.reactiveWaterTrailerSplashInnerEaseOutStartSpeed;
        editing.reactiveWaterTrailerSplashInnerEaseOutEndSpeed = defaults.reactiveWaterTrailerSplashInnerEaseOutEndSpeed;
        editing.reactiveWaterTrailerSplashSize = defaults.reactiveWaterTrailerSplashSize;
        editing.reactiveWaterTrailerSplashOpacity = defaults.reactiveWaterTrailerSplashOpacity;
        editing.reactiveWaterTrailerSplashInnerDelayTicks = defaults.reactiveWaterTrailerSplashInnerDelayTicks;
        editing.reactiveWaterTrailerSplashInnerScale = defaults.reactiveWaterTrailerSplashInnerScale;
        editing.reactiveWaterTrailerSplashOuterSpacing = defaults.reactiveWaterTrailerSplashOuterSpacing;
        editing.reactiveWaterTrailerSplashOuterDriftSpeed = defaults.reactiveWaterTrailerSplashOuterDriftSpeed;
        editing.reactiveWaterTrailerSplashInnerSpacing = defaults.reactiveWaterTrailerSplashInnerSpacing;
        editing.reactiveWaterTrailerSplashInnerDriftSpeed = defaults.reactiveWaterTrailerSplashInnerDriftSpeed;
        editing.reactiveWaterTrailerSplashRotationDegrees = defaults.reactiveWaterTrailerSplashRotationDegrees;
        editing.reactiveWaterTrailerSplashVerticalOffset = defaults.reactiveWaterTrailerSplashVerticalOffset;
        editing.reactiveWaterTrailerSplashOuterVerticalOffset = defaults.reactiveWaterTrailerSplashOuterVerticalOffset;
        editing.reactiveWaterTrailerSplashInnerVerticalOffset = defaults.reactiveWaterTrailerSplashInnerVerticalOffset;
        editing.reactiveWaterTrailerSplashParticleCap = defaults.reactiveWaterTrailerSplashParticleCap;
        editing.reactiveWaterTrailerSplashBandSize = defaults.reactiveWaterTrailerSplashBandSize;
        editing.reactiveWaterTrailerSplashBandOpacity = defaults.reactiveWaterTrailerSplashBandOpacity;
        editing.reactiveWaterTrailerSplashBandAnimationSpeed = defaults.reactiveWaterTrailerSplashBandAnimationSpeed;
        editing.reactiveWaterTrailerSplashBandDriftSpeed = defaults.reactiveWaterTrailerSplashBandDriftSpeed;
        editing.reactiveWaterTrailerSplashBandVerticalOffset = defaults.reactiveWaterTrailerSplashBandVerticalOffset;
        editing.reactiveWaterTrailerSplashInnerBandSize = defaults.reactiveWaterTrailerSplashInnerBandSize;
        editing.reactiveWaterTrailerSplashInnerBandOpacity = defaults.reactiveWaterTrailerSplashInnerBandOpacity;
        editing.reactiveWaterTrailerSplashInnerBandAnimationSpeed = defaults.reactiveWaterTrailerSplashInnerBandAnimationSpeed;
        editing.reactiveWaterTrailerSplashInnerBandDriftSpeed = defaults.reactiveWaterTrailerSplashInnerBandDriftSpeed;
        editing.reactiveWaterTrailerSplashInnerBandVerticalOffset = defaults.reactiveWaterTrailerSplashInnerBandVerticalOffset;
        editing.reactiveWaterTrailerSplashInnerBandDelayTicks = defaults.reactiveWaterTrailerSplashInnerBandDelayTicks;
        editing.reactiveWaterTrailerSplashOuterDropletCount = defaults.reactiveWaterTrailerSplashOuterDropletCount;
        editing.reactiveWaterTrailerSplashInnerDropletCount = defaults.reactiveWaterTrailerSplashInnerDropletCount;
        editing.reactiveWaterTrailerSplashDropletSize = defaults.reactiveWaterTrailerSplashDropletSize;
        editing.reactiveWaterTrailerSplashDropletOpacity = defaults.reactiveWaterTrailerSplashDropletOpacity;
        editing.reactiveWaterTrailerSplashOuterDropletDelayTicks = defaults.reactiveWaterTrailerSplashOuterDropletDelayTicks;
        editing.reactiveWaterTrailerSplashInnerDropletDelayTicks = defaults.reactiveWaterTrailerSplashInnerDropletDelayTicks;
        editing.reactiveWaterTrailerSplashDropletLift = defaults.reactiveWaterTrailerSplashDropletLift;
        editing.reactiveWaterTrailerSplashOuterDropletLift = defaults.reactiveWaterTrailerSplashOuterDropletLift;
        editing.reactiveWaterTrailerSplashInnerDropletLift = defaults.reactiveWaterTrailerSplashInnerDropletLift;
        editing.reactiveWaterTrailerSplashDropletFallSpeed = defaults.reactiveWaterTrailerSplashDropletFallSpeed;
        editing.reactiveWaterTrailerSplashDropletSpread = defaults.reactiveWaterTrailerSplashDropletSpread;
        // Previews first so the reset values take effect, then rebuilds the widgets at the
        // unchanged scroll offset.
        applyPreview();
        flashStatus("Water splash reset", 0xFFFFD66B);
        init();
    }

    /**
     * The message stays for 90 calls of tickUi, which means 90 rendered frames because tickUi runs
     * on each render.
     */
    private void flashStatus(String status, int accent) {
        this.status = status;
        statusTicks = 90;
    }

    /**
     * Draws the header strip, the two panel boxes, faint rules 8 pixels above the viewport and 4
     * below it, and the two fixed nav title lines that addSectionButtons leaves room for.
     */
    private void renderShell(GuiGraphicsExtractor guiGraphics) {
        guiGraphics.fill(0, 0, this.width, 46, 0xAA06101A);
        drawPanel(guiGraphics, navX, navY, navX + NAV_WIDTH, navY + navHeight, 0xEE0B111A, 0x668FA9BC);
        drawPanel(guiGraphics, contentX, navY, contentX + contentWidth, navY + navHeight, 0xE80B111A, 0x668FA9BC);
        guiGraphics.fill(contentX, contentTop - 8, contentX + contentWidth, contentTop - 7, 0x339BE8D8);
        guiGraphics.fill(contentX, contentBottom + 4, contentX + contentWidth, contentBottom + 5, 0x229BE8D8);
        guiGraphics.text(font, "Interactive", navX + 12, navY + 14, 0xFFFFFFFF, false);
        guiGraphics.text(font, "Water Splash", navX + 12, navY + 28, 0xFF9FAAB5, false);
    }

    /**
     * Shows the hovered control's description, or the active section's description when no
     * described control is under the mouse. Text starts 92 pixels above the nav bottom, and the 13
     * pixel heading plus up to five 11 pixel lines take 68 of them. Wrap width is NAV_WIDTH - 24 =
     * 130 pixels.
     */
    private void renderHint(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        String help = hoverDescription(mouseX, mouseY);
        if (help.isBlank()) help = activeSection().description;
        final int x = navX + 12;
        int y = navY + navHeight - 92;
        final int width = NAV_WIDTH - 24;
        guiGraphics.text(font, "Hint", x, y, 0xFF9FAAB5, false);
        y += 13;
        for (String line : wrap(help, width, 5)) {
            guiGraphics.text(font, line, x, y, 0xFFBDBDBD, false);
            y += 11;
        }
    }

    /**
     * Thumb height is the viewport's share of all content, at least 22 pixels, and its travel
     * follows scroll over maxScroll. With a 248 viewport and maxScroll 764: 248 * 248 / 1012 =
     * 60.8, rounded to 61; at scroll 382 the thumb top is 64 + round(187 * 0.5) = 158.
     */
    private void renderScrollbar(GuiGraphicsExtractor guiGraphics) {
        final int maxScroll = maxScroll();
        // This also keeps the division by maxScroll below from seeing zero.
        if (maxScroll <= 0) return;
        final int x = contentX + contentWidth - 7;
        final int y = contentTop;
        final int height = contentBottom - contentTop;
        guiGraphics.fill(x, y, x + 2, y + height, 0x335B6C7D);
        final int thumbHeight = Math.max(22, Math.round(height * ((float) height / (height + maxScroll))));
        final int thumbY = y + Math.round((height - thumbHeight) * ((float) scroll / maxScroll));
        guiGraphics.fill(x - 1, thumbY, x + 3, thumbY + thumbHeight, 0xCC9BE8D8);
    }

    /**
     * Fills the rectangle, then draws one-pixel borders inside its edges, so the outer size stays
     * exactly left to right and top to bottom.
     */
    private void drawPanel(GuiGraphicsExtractor guiGraphics, int left, int top, int right, int bottom, int fill, int border) {
        guiGraphics.fill(left, top, right, bottom, fill);
        guiGraphics.fill(left, top, right, top + 1, border);
        guiGraphics.fill(left, bottom - 1, right, bottom, border);
        guiGraphics.fill(left, top, left + 1, bottom, border);
        guiGraphics.fill(right - 1, top, right, bottom, border);
    }

    /**
     * Common look for every custom widget. A selected or hovered card first gets two translucent
     * accent rectangles, 4 and then 2 pixels larger; they overlap, so the band next to the card is
     * painted twice and looks stronger. Then come the fill, a 3 pixel accent strip on the left
     * whose strength follows the state, a light top edge and darker bottom and right edges.
     */
    private void renderCardShell(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height, int accent,
                                 boolean selected, boolean hovered) {
        final int right = x + width;
        final int bottom = y + height;
        final int fill = selected ? 0xEE243040 : hovered ? 0xEE202835 : 0xDD111722;
        final int border = selected ? 0xFFE4EEFF : hovered ? 0xAAE4EEFF : 0x667B8795;
        if (selected || hovered) {
            for (int layer = 2; layer >= 1; layer--) {
                final int expand = layer * 2;
                guiGraphics.fill(x - expand, y - expand, right + expand, bottom + expand,
                        alphaColor(accent, selected ? 0.08F : 0.045F));
            }
        }
        guiGraphics.fill(x, y, right, bottom, fill);
        guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, selected ? 0.95F : hovered ? 0.7F : 0.4F));
        guiGraphics.fill(x, y, right, y + 1, border);
        guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, selected ? 0.9F : 0.48F));
        guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, 0.52F));
    }

    /**
     * Keeps the colour's RGB and replaces its top byte with alpha scaled to 0..255; for example
     * 0.4 gives round(102.0) = 102. The clamp keeps out-of-range alphas from spilling into other
     * bits.
     */
    private static int alphaColor(int color, float alpha) {
        final int resolved = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        return (resolved << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Returns the first described widget whose box holds the mouse, using half-open bounds so a
     * point on a right or bottom edge counts for the neighbour. An empty result makes renderHint
     * fall back to the section text.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget widget : describedWidgets) {
            AbstractWidget target = widget.widget();
            if (target.visible && mouseX >= target.getX() && mouseX < target.getX() + target.getWidth()
                    && mouseY >= target.getY() && mouseY < target.getY() + target.getHeight()) {
                return widget.description();
            }
        }
        return "";
    }

    /**
     * Keeps the hint list and the screen's widget list in step; only controls added through here
     * show hints.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Greedy wrap: takes the longest prefix that fits, backs up to its last space when text
     * remains, and repeats on the trimmed rest until the text runs out or maxLines is reached,
     * dropping anything further. Example: if the prefix that fits is 'Alpha applied to the up',
     * the last space is at index 20, so the line is 'Alpha applied to the' and the next begins at
     * 'upright'. Null text gives no lines.
     */
    private List<String> wrap(String text, int width, int maxLines) {
        List<String> lines = new ArrayList<>();
        String remaining = text == null ? "" : text;
        while (!remaining.isBlank() && lines.size() < maxLines) {
            String line = font.plainSubstrByWidth(remaining, width);
            if (line.length() < remaining.length()) {
                int split = line.lastIndexOf(' ');
                // A space at index 8 or earlier is ignored and the word is cut mid-way, so a line
                // never shrinks to a tiny fragment.
                if (split > 8) line = line.substring(0, split);
            }
            lines.add(line.trim());
            // Advances by the untrimmed line length, which is exactly what was taken from
            // remaining.
            remaining = remaining.substring(Math.min(remaining.length(), line.length())).trim();
        }
        return lines;
    }

    /**
     * Text that fits is returned unchanged; longer text is cut to leave room for '...', which is
     * appended, so the result fits the width.
     */
    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) return text;
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    /**
     * %d cannot format a double in String.format, so integer formats get the rounded int: '%d
     * ticks' with 12.0 gives '12 ticks'. Locale.ROOT keeps a dot as the decimal separator whatever
     * the user's locale.
     */
    private static String formatValue(String format, double value) {
        if (format.contains("%d")) {
            return String.format(Locale.ROOT, format, (int) Math.round(value));
        }
        return String.format(Locale.ROOT, format, value);
    }

    /**
     * Maps a config value to the slider's 0..1 position and clamps out-of-range values to an end;
     * for example 1.5 on 0.02..3.0 gives 1.48 / 2.98 = 0.497. An empty or reversed range returns 0
     * instead of dividing by zero or a negative span.
     */
    private static double normalize(double value, double min, double max) {
        if (max <= min) return 0.0D;
        return Mth.clamp((value - min) / (max - min), 0.0D, 1.0D);
    }

    /**
     * Nav entry whose press sets targetScroll to its section's anchor; it is drawn as selected,
     * with a '> ' prefix, while its section is the active one.
     */
    private final class SectionNavButton extends Button {
        private final Section section;

        private SectionNavButton(int x, int y, int width, int height, Section section) {
            super(x, y, width, height, Component.literal(section.title), button -> scrollToSection(section), DEFAULT_NARRATION);
            this.section = section;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            final boolean selected = activeSection() == section;
            final boolean hovered = isHoveredOrFocused();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), section.accent, selected, hovered);
            guiGraphics.text(font, (selected ? "> " : "") + section.title, getX() + 10, getY() + 7,
                    selected ? 0xFFFFFFFF : 0xFFBDBDBD, false);
        }
    }

    /**
     * A press runs the supplied toggle action, while the ON/OFF text and the selected style are
     * read from the getter at each draw, so they follow the config even after a reset.
     */
    private final class ToggleButton extends Button {
        private final String label;
        private final BooleanSupplier getter;
        private final int accent;

        private ToggleButton(int x, int y, int width, int height, String label, BooleanSupplier getter,
                             Runnable toggle, int accent) {
            super(x, y, width, height, Component.literal(label), button -> toggle.run(), DEFAULT_NARRATION);
            this.label = label;
            this.getter = getter;
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            final boolean on = getter.getAsBoolean();
            final boolean hovered = isHoveredOrFocused();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, on, hovered);
            final String text = label + ": " + (on ? "ON" : "OFF");
            guiGraphics.centeredText(font, trimToWidth(text, getWidth() - 10), getX() + getWidth() / 2,
                    getY() + 7, on ? 0xFFFFFFFF : 0xFFBDBDBD);
        }
    }

    /**
     * Footer button with the card look; it is never drawn as selected, and its text brightens on
     * hover.
     */
    private final class ActionButton extends Button {
        private final int accent;

        private ActionButton(int x, int y, int width, int height, Component label, int accent, OnPress onPress) {
            super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            final boolean hovered = isHoveredOrFocused();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, hovered);
            guiGraphics.centeredText(font, trimToWidth(getMessage().getString(), getWidth() - 10),
                    getX() + getWidth() / 2, getY() + 6, hovered ? 0xFFFFFFFF : 0xFFE8EDF5);
        }
    }

    /**
     * Maps its 0..1 position onto [min, max] with step snapping, writing through setter and
     * reading back through getter. The config field, not the slider position, is the source of
     * truth, because the position is reset from getter on every draw.
     */
    private final class LabeledSlider extends AbstractSliderButton {
        private final String label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final String format;
        private final Runnable changed;

        private LabeledSlider(int x, int y, int width, String label, double min, double max, double step,
                              DoubleSupplier getter, DoubleConsumer setter, String format, Runnable changed) {
            // Starts at the field's current position; the message is set by the updateMessage call
            // at the end, once the fields it reads are assigned.
            super(x, y, width, CONTROL_HEIGHT, Component.empty(), normalize(getter.getAsDouble(), min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.format = format;
            this.changed = changed;
            updateMessage();
        }

        /**
         * Replaces the stock slider drawing. value is recomputed from the field first, so a reset
         * shows at once. The marker sits at barX + barWidth * value: a 201 pixel slider has a 185
         * pixel bar, and value 0.5 puts the marker 93 pixels in. The accent follows the active
         * section, not the section the slider belongs to.
         */
        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            value = normalize(getter.getAsDouble(), min, max);
            updateMessage();
            final boolean hovered = isHoveredOrFocused();
            final int accent = activeSection().accent;
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, hovered);
            final int barX = getX() + 8;
            final int barY = getY() + getHeight() - 6;
            final int barWidth = getWidth() - 16;
            final int markerX = barX + Math.round((float) barWidth * (float) value);
            guiGraphics.fill(barX, barY, barX + barWidth, barY + 3, 0xFF05070B);
            guiGraphics.fill(barX, barY, markerX, barY + 3, accent);
            guiGraphics.fill(markerX - 1, barY - 3, markerX + 2, barY + 6, 0xFFE8EDF5);
            guiGraphics.text(font, trimToWidth(getMessage().getString(), getWidth() - 16), getX() + 8, getY() + 5,
                    0xFFE8EDF5, false);
        }

        /**
         * Records the field before the stock key handling so it can tell whether the key changed
         * anything.
         */
        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // Dividing by the range turns the step into slider units: a 0.05 step on 0.10..1.0
                // moves the position by 0.05 / 0.9 = 0.056. setValue then clamps the position and
                // goes through applyValue, which snaps and stores the new value.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        /**
         * Reads the field rather than the slider position, so the number shown is the stored,
         * snapped value.
         */
        @Override
        protected void updateMessage() {
            setMessage(Component.literal(label + ": " + formatValue(format, getter.getAsDouble())));
        }

        /**
         * Turns the position back into a value, rounds it to the nearest multiple of step, then
         * clamps, because rounding to a multiple can land just outside the range when min or max
         * is not itself a multiple. Example: position 0.5034 on 0.02..3.0 gives 1.5201, stored as
         * 1.52. The change callback runs after the setter, so the preview sees the new value.
         */
        @Override
        protected void applyValue() {
            double value = min + (max - min) * this.value;
            if (step > 0.0D) value = Math.round(value / step) * step;
            value = Mth.clamp(value, min, max);
            setter.accept(value);
            if (changed != null) changed.run();
            updateMessage();
        }
    }

    /**
     * Declaration order sets the nav button order. Each description doubles as the header subtitle
     * and as the hint shown when nothing described is hovered, and each accent is an ARGB colour
     * for headers, card strips and slider bars.
     */
    private enum Section {
        CORE("Core", "Enable, size, opacity, and trigger threshold", 0xFF9BE8D8),
        LOW_INTENSITY("Low Intensity", "Small splash threshold, appearance, and fast-slow-fast timing", 0xFFA8FF9B),
        ANIMATION("Animation", "Playback speed and fast-slow-fast frame timing", 0xFFFFD66B),
        SHAPE("Shape", "Outer and inner ring spacing, drift, and rotation", 0xFF73D7FF),
        BAND("Band", "Flat impact band size, playback, and height", 0xFFB8F7FF),
        DROPLETS("Droplets", "Outer and inner upward billboard spray", 0xFFDCEEFF);

        private final String title;
        private final String description;
        private final int accent;

        Section(String title, String description, int accent) {
            this.title = title;
            this.description = description;
            this.accent = accent;
        }
    }

    /**
     * contentY is the header's position from the top of the content, which scrollToSection uses
     * directly as a scroll target.
     */
    private record SectionAnchor(Section section, int contentY) {
    }

    /**
     * Pairs a control with the hint shown while it is hovered.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Coordinates are screen positions worked out for the scroll in effect when init ran.
     */
    private record Label(String text, int x, int y, int color) {
    }
}

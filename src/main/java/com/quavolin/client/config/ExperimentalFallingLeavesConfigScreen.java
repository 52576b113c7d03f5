/*
 * Builds a scrollable settings screen for the falling-leaves options of an ExperimentalConfig. It
 * has a left navigation panel of source cards and section links, a central column of toggles,
 * sliders and choice buttons, and a right summary panel of cost meters and hover hints. Every
 * control reads and writes the editing config through lambdas and sends each change to
 * ExperimentalConfigManager.preview. Scrolling works by rebuilding the whole widget set: init lays
 * controls out in content coordinates, shifts them by scroll and skips those outside the viewport,
 * while tickUi eases scroll toward targetScroll each frame and calls init again whenever it moves.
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
 * Instances are made only through create, and closing hands control back to the screen that opened
 * it; applyFixedScaleDimensions from FixedScaleScreen is the first step of every layout pass.
 */
public final class ExperimentalFallingLeavesConfigScreen extends FixedScaleScreen {
    private static final int PANEL_MARGIN = 18;
    private static final int MAIN_TOP = 54;
    private static final int BOTTOM_PAD = 38;
    /**
     * Vertical advance between control rows in content coordinates; with CONTROL_HEIGHT 22 this
     * leaves a 6-pixel gap between rows.
     */
    private static final int ROW_GAP = 28;
    private static final int NAV_WIDTH = 154;
    private static final int SUMMARY_WIDTH = 190;
    private static final int PANEL_GAP = 10;
    private static final int CONTROL_HEIGHT = 22;
    /**
     * Source cards start 48 pixels below the nav panel top, under the two heading lines that
     * renderShell draws at 14 and 28.
     */
    private static final int SOURCE_TOP_OFFSET = 48;
    private static final int SOURCE_CARD_HEIGHT = 27;
    /**
     * Card pitch is a 27-pixel card plus a 4-pixel gap, so the four cards end at 48 + 3*31 + 27 =
     * 168 below the panel top.
     */
    private static final int SOURCE_CARD_STEP = 31;
    /**
     * Space between the last source card and the Sections heading; sectionHeaderOffset adds it to
     * reach 186.
     */
    private static final int SECTION_HEADER_GAP = 18;

    /**
     * Array order fixes both the card order in the nav panel and the meaning of
     * selectedSourceIndex. The key is what fallingLeafSourceProfileForEdit receives to find the
     * profile that the Motion, Style and Landing Prep sliders edit.
     */
    private static final SourceOption[] SOURCE_OPTIONS = new SourceOption[] {
            new SourceOption("generic", "Generic", "Oak-style tint", 0xFF9BD37C),
            new SourceOption("cherry", "Cherry", "Petal fall", 0xFFFF9CCF),
            new SourceOption("chorus", "Chorus Petals", "End petals", 0xFFC89CFF),
            new SourceOption("pale_oak", "Pale Oak", "Pale leaves", 0xFFE8E1B7)
    };

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /**
     * The config every control mutates in place; the screen only reads from defaults, copying its
     * values into editing in resetDefaults.
     */
    private final ExperimentalConfig editing;
    private final ExperimentalConfig defaults;
    /**
     * Parallel to the widget list: each control added through addDescribedWidget is paired with
     * its hint text here for hoverDescription to search. Cleared together with the widgets in init
     * so no entry outlives its widget.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Static text placed by init and drawn every frame by extractRenderState; rebuilt with culling
     * on every init.
     */
    private final List<Label> labels = new ArrayList<>();
    /**
     * One anchor per section holding its content-space y, recorded even when the header is off
     * screen, so scrollToSection and activeSection can reach every section.
     */
    private final List<SectionAnchor> sectionAnchors = new ArrayList<>();

    /**
     * Index into SOURCE_OPTIONS; selectedSource wraps it with floorMod before any use.
     */
    private int selectedSourceIndex;
    /**
     * scroll is the offset the current layout was built with, targetScroll is where tickUi is
     * easing toward. Both count pixels of content scrolled past the top of the viewport and are
     * held within 0..maxScroll.
     */
    private int scroll;
    private int targetScroll;
    /**
     * Total content height reached by the last init, the y after the final row.
     */
    private int contentHeight;
    /**
     * Top and bottom screen y of the scrolling viewport; controls outside it are not created at
     * all.
     */
    private int contentTop;
    private int contentBottom;
    private int contentX;
    private int contentWidth;
    private int navX;
    private int navY;
    private int navHeight;
    private int summaryX;
    private int summaryY;
    private int summaryHeight;
    /**
     * Accumulated frame time in ticks, used only to rotate the sparkle ring.
     */
    private float ticks;
    /**
     * statusTicks and sparkleTicks count down once per rendered frame in tickUi, not once per game
     * tick.
     */
    private String status = "";
    private int statusTicks;
    private int sparkleTicks;
    /**
     * Colour for the sparkle ring, set by flashStatus from the accent of whatever just changed.
     */
    private int sparkleAccent = 0xFF9BD37C;

    /**
     * Title is fixed; editing and defaults are stored as given.
     */
    private ExperimentalFallingLeavesConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Falling Leaves"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    /**
     * Sole way to build the screen from outside.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalFallingLeavesConfigScreen(parent, editing, defaults);
    }

    /**
     * Rebuilds every widget, label and anchor from scratch, so it runs on open, on resize, on each
     * step of scroll animation, and after any change that alters which rows exist or which profile
     * the per-source sliders edit.
     */
    @Override
    protected void init() {
        // Runs before any layout arithmetic below reads width and height.
        applyFixedScaleDimensions();
        // The three side lists are cleared along with the widgets so hover hints, labels and
        // anchors always match the fresh layout.
        clearWidgets();
        describedWidgets.clear();
        labels.clear();
        sectionAnchors.clear();

        navX = PANEL_MARGIN;
        navY = MAIN_TOP;
        // Nav and summary panels share the same vertical span, from the header band down to the
        // footer padding.
        navHeight = height - MAIN_TOP - BOTTOM_PAD;
        summaryY = MAIN_TOP;
        summaryHeight = navHeight;
        summaryX = width - PANEL_MARGIN - SUMMARY_WIDTH;
        contentX = navX + NAV_WIDTH + PANEL_GAP;
        // Content width never drops below 340. With width 854, summaryX is 854-18-190 = 646,
        // contentX is 18+154+10 = 182, and 646-10-182 gives 454.
        contentWidth = Math.max(340, summaryX - PANEL_GAP - contentX);
        // The viewport starts 12 pixels inside the panel top and ends one panel gap above the
        // footer padding.
        contentTop = MAIN_TOP + 12;
        contentBottom = height - BOTTOM_PAD - PANEL_GAP;

        int columnGap = PANEL_GAP;
        // Two columns inside 14 pixels of padding on each side; at contentWidth 454 this is
        // (454-28-10)/2 = 208, never below 142, and rightX lies 208+10 to the right of leftX.
        int columnWidth = Math.max(142, (contentWidth - 28 - columnGap) / 2);
        int leftX = contentX + 14;
        int rightX = leftX + columnWidth + columnGap;
        // y is in content coordinates starting at 0 for the first section header; screenY turns it
        // into a screen position for each control.
        int y = 0;

        // section records the anchor, adds the header labels and returns y moved 30 pixels past
        // the header.
        y = section(y, Section.OVERVIEW);
        addToggle(leftX, screenY(y), columnWidth, "Falling Leaves",
                () -> editing.fallingLeavesEnabled,
                () -> editing.fallingLeavesEnabled = !editing.fallingLeavesEnabled,
                0xFF9BD37C,
                "Master switch for client-only falling leaves from exposed leaf blocks.",
                false);
        // rebuild is true because the storm style buttons and storm sliders in the Weather section
        // are laid out only while this is on.
        addToggle(rightX, screenY(y), columnWidth, "Storm Swirl",
                () -> editing.fallingLeavesStormSwirlEnabled,
                () -> editing.fallingLeavesStormSwirlEnabled = !editing.fallingLeavesStormSwirlEnabled,
                0xFF73D7FF,
                "Adds extra rolling billboard leaves around exposed leaf blocks during rain and thunderstorms.",
                true);
        y += ROW_GAP;
        // Full-width toggle spanning both columns, contentWidth minus the 28 pixels of padding.
        addToggle(leftX, screenY(y), contentWidth - 28, "Per-Tree Textures",
                () -> editing.fallingLeavesPerTreeTextures,
                () -> editing.fallingLeavesPerTreeTextures = !editing.fallingLeavesPerTreeTextures,
                0xFFFFD66B,
                "Keeps Minecraft's normal leaf release count but replaces each release with the matching Shine tree texture. Off uses Shine's custom oak/default fallback.",
                false);
        y += ROW_GAP;

        int styleGap = PANEL_GAP;
        // Three equal buttons separated by two gaps; at contentWidth 454 each is (454-28-20)/3 =
        // 135, and never narrower than 74.
        int styleWidth = Math.max(74, (contentWidth - 28 - styleGap * 2) / 3);
        // Style indices 0, 1 and 2 read as World, Billboard and Hybrid through renderStyleLabel;
        // pressing one rebuilds the layout because the Style section's rows depend on the current
        // style.
        addStyleButton(leftX, screenY(y), styleWidth, 0);
        addStyleButton(leftX + styleWidth + styleGap, screenY(y), styleWidth, 1);
        addStyleButton(leftX + (styleWidth + styleGap) * 2, screenY(y), styleWidth, 2);
        // The extra 12 pixels separate a section's last row from the next header.
        y += ROW_GAP + 12;

        y = section(y, Section.SPAWN);
        addSlider(leftX, screenY(y), columnWidth, "Density", 0.0D, 20.0D, 0.05D,
                () -> editing.fallingLeavesDensity,
                value -> editing.fallingLeavesDensity = value,
                "%.2f",
                "How often exposed leaves release falling particles.");
        // Integer-backed settings round the snapped slider value before storing it, and the getter
        // widens the int back to double for display.
        addSlider(rightX, screenY(y), columnWidth, "Particle Cap", 0.0D, 4096.0D, 1.0D,
                () -> editing.fallingLeavesParticleCap,
                value -> editing.fallingLeavesParticleCap = (int) Math.round(value),
                "%.0f",
                "Maximum active falling leaves.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Spawn Range", 4.0D, 96.0D, 1.0D,
                () -> editing.fallingLeavesSpawnRange,
                value -> editing.fallingLeavesSpawnRange = value,
                "%.0f",
                "Horizontal radius around the player sampled for leaf blocks.");
        addSlider(rightX, screenY(y), columnWidth, "Scan Attempts", 1.0D, 192.0D, 1.0D,
                () -> editing.fallingLeavesScanAttempts,
                value -> editing.fallingLeavesScanAttempts = (int) Math.round(value),
                "%.0f",
                "How hard each release attempt searches for an exposed leaf underside.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Max Per Tick", 1.0D, 12.0D, 1.0D,
                () -> editing.fallingLeavesMaxPerTick,
                value -> editing.fallingLeavesMaxPerTick = (int) Math.round(value),
                "%.0f",
                "Burst guard for high density values.");
        addSlider(rightX, screenY(y), columnWidth, "Age 5 Density", 0.0D, 1.0D, 0.05D,
                () -> editing.fallingLeavesDeadChorusDensity,
                value -> editing.fallingLeavesDeadChorusDensity = value,
                "%.2f",
                "Relative chorus petal spawn chance for dead age-5 chorus flowers.");
        y += ROW_GAP + 12;

        y = section(y, Section.MOTION);
        // Fetched once per init, and every per-source lambda below captures this object. Switching
        // sources or replacing profiles therefore needs a new init to rebind them; the Style rows
        // and Landing Prep use the same captured profile.
        ExperimentalConfig.FallingLeafSourceProfile source = selectedSourceProfile(editing);
        // A 0.001 step over a 0.30 range gives 300 snap positions; applyValue rounds to them.
        addSlider(leftX, screenY(y), columnWidth, "Leaf Size", 0.0D, 0.30D, 0.001D,
                () -> source.size,
                value -> source.size = value,
                "%.3f",
                "Base size for the selected source's falling leaf sprite.");
        addSlider(rightX, screenY(y), columnWidth, "Fall Speed", 0.01D, 0.22D, 0.002D,
                () -> source.fallSpeed,
                value -> source.fallSpeed = value,
                "%.3f",
                "Terminal downward speed for the selected source.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Wind Drift", 0.0D, 0.12D, 0.002D,
                () -> source.windDrift,
                value -> source.windDrift = value,
                "%.3f",
                "Horizontal wind drift for the selected source.");
        addSlider(rightX, screenY(y), columnWidth, "Flutter", 0.0D, 1.0D, 0.02D,
                () -> source.flutter,
                value -> source.flutter = value,
                "%.2f",
                "Back-and-forth wobble for the selected source.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Direction", 0.0D, 360.0D, 1.0D,
                () -> source.directionDegrees,
                value -> source.directionDegrees = value,
                "%.0f",
                "Horizontal drift direction in degrees for the selected source.");
        addSlider(rightX, screenY(y), columnWidth, "Stretch Amt", 0.0D, 0.95D, 0.01D,
                () -> source.stretchAmount,
                value -> source.stretchAmount = value,
                "%.2f",
                "How much the selected source stretches and unstretches while falling.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Stretch Freq", 0.0D, 12.0D, 0.05D,
                () -> source.stretchFrequency,
                value -> source.stretchFrequency = value,
                "%.2f/s",
                "How many stretch cycles this source plays per second.");
        y += ROW_GAP + 4;
        // Sub-heading for the air interaction block, drawn as plain labels rather than a section,
        // so it has no nav anchor.
        addLabel("Air Interaction", leftX, screenY(y) + 7, 0xFF9BD37C);
        addLabel("Player wake while leaves are falling", leftX + 112, screenY(y) + 8, 0xFF9FAAB5);
        y += 22;
        // rebuild is true so the four air sliders below appear or disappear as soon as this is
        // toggled.
        addToggle(leftX, screenY(y), contentWidth - 28, "Air Interaction",
                () -> editing.fallingLeavesAirInteractionEnabled,
                () -> editing.fallingLeavesAirInteractionEnabled = !editing.fallingLeavesAirInteractionEnabled,
                0xFF9BD37C,
                "Let airborne leaves softly react to walking, sprinting, and upward player movement without replacing their normal fall motion.",
                true);
        y += ROW_GAP;
        // The condition is read at layout time, so these rows only change when init runs again.
        if (editing.fallingLeavesAirInteractionEnabled) {
            addSlider(leftX, screenY(y), columnWidth, "Air Radius", 0.25D, 3.0D, 0.05D,
                    () -> editing.fallingLeavesAirInteractionRadius,
                    value -> editing.fallingLeavesAirInteractionRadius = value,
                    "%.2f",
                    "Horizontal reach of the soft player wake around the body.");
            addSlider(rightX, screenY(y), columnWidth, "Fall Resistance", 0.0D, 3.0D, 0.05D,
                    () -> editing.fallingLeavesAirLiftStrength,
                    value -> editing.fallingLeavesAirLiftStrength = value,
                    "%.2f",
                    "How fully a horizontal wake pauses downward fall. Only upward player movement makes leaves rise.");
            y += ROW_GAP;
            addSlider(leftX, screenY(y), columnWidth, "Wake Push", 0.0D, 3.0D, 0.05D,
                    () -> editing.fallingLeavesAirPushStrength,
                    value -> editing.fallingLeavesAirPushStrength = value,
                    "%.2f",
                    "Sideways wake strength from walking, sprinting, and jumping through falling leaves.");
            addSlider(rightX, screenY(y), columnWidth, "Air Drag", 0.005D, 0.5D, 0.005D,
                    () -> editing.fallingLeavesAirRecovery,
                    value -> editing.fallingLeavesAirRecovery = value,
                    "%.3f",
                    "How quickly pushed momentum fades. Lower values carry leaves farther after you stop; higher values slow them sooner.");
            y += ROW_GAP;
        }
        y += 12;

        y = section(y, Section.STYLE);
        // Hybrid shows World Chance plus both the world and billboard groups; World shows only the
        // world group and Billboard only the billboard group.
        if (isHybridStyle()) {
            addSlider(leftX, screenY(y), columnWidth, "World Chance", 0.0D, 1.0D, 0.05D,
                    () -> source.worldStyleChance,
                    value -> source.worldStyleChance = value,
                    "%.2f",
                    "Chance this source uses the world-oriented falling style instead of the billboard style.");
            y += ROW_GAP;
        }
        if (showsWorldControls()) {
            addSlider(leftX, screenY(y), columnWidth, "Circle Size", 0.0D, 8.0D, 0.1D,
                    () -> source.circleSize,
                    value -> source.circleSize = value,
                    "%.2f",
                    "Radius in blocks for this source's world-oriented circular falling path.");
            addSlider(rightX, screenY(y), columnWidth, "World Sway Spd", 0.1D, 4.0D, 0.05D,
                    () -> source.worldSwaySpeed,
                    value -> source.worldSwaySpeed = value,
                    "%.2f",
                    "How quickly this source loops through the circular path.");
            y += ROW_GAP;
            addSlider(leftX, screenY(y), columnWidth, "World Tilt", 0.0D, 1.2D, 0.02D,
                    () -> source.worldTilt,
                    value -> source.worldTilt = value,
                    "%.2f",
                    "How far this source can rock toward side-facing angles while falling.");
            addSlider(rightX, screenY(y), columnWidth, "World Spin", 0.0D, 2.0D, 0.05D,
                    () -> source.worldSpin,
                    value -> source.worldSpin = value,
                    "%.2f",
                    "Rotation multiplier for this source's world-oriented falling leaves.");
            y += ROW_GAP;
        }
        if (showsBillboardControls()) {
            addSlider(leftX, screenY(y), columnWidth, "Billboard Roll", 0.0D, 6.0D, 0.05D,
                    () -> source.billboardRollSpeed,
                    value -> source.billboardRollSpeed = value,
                    "%.2f",
                    "Roll speed multiplier for camera-facing falling leaves.");
            addSlider(rightX, screenY(y), columnWidth, "Roll Wobble", 0.0D, 1.5D, 0.02D,
                    () -> source.billboardRollWobble,
                    value -> source.billboardRollWobble = value,
                    "%.2f",
                    "Extra uneven wobble layered onto billboard leaf roll.");
            y += ROW_GAP;
            // Writes to the selected source profile, not to a global field, and asks for a rebuild
            // on press.
            addToggle(leftX, screenY(y), contentWidth - 28, "3D Motion Tilt",
                    () -> source.billboardMotionTiltEnabled,
                    () -> source.billboardMotionTiltEnabled = !source.billboardMotionTiltEnabled,
                    0xFF73D7FF,
                    "Lets billboard leaves tilt out of the screen plane from their changing 3D travel direction, without using the World or Hybrid leaf style.",
                    true);
            y += ROW_GAP;
            addSlider(leftX, screenY(y), columnWidth, "Billboard Sway", 0.0D, 0.30D, 0.002D,
                    () -> source.billboardSway,
                    value -> source.billboardSway = value,
                    "%.3f",
                    "Side-to-side billboard leaf motion before the leaf lands.");
            addSlider(rightX, screenY(y), columnWidth, "Tilt Amount", 0.0D, 1.0D, 0.02D,
                    () -> source.billboardAlign,
                    value -> source.billboardAlign = value,
                    "%.2f",
                    "Strength of the camera-aware 3D motion tilt. Strong tilts appear naturally only while the leaf travels toward or away from the camera.");
            y += ROW_GAP;
        }
        y += 12;

        y = section(y, Section.WEATHER);
        addSlider(leftX, screenY(y), columnWidth, "Weather Density", 0.0D, 100.0D, 0.25D,
                () -> editing.fallingLeavesWeatherDensityMultiplier,
                value -> editing.fallingLeavesWeatherDensityMultiplier = value,
                "%.2f",
                "Multiplier for falling leaf spawn density during rain and thunderstorms.");
        addSlider(rightX, screenY(y), columnWidth, "Weather Fall", 0.0D, 8.0D, 0.05D,
                () -> editing.fallingLeavesWeatherFallSpeedMultiplier,
                value -> editing.fallingLeavesWeatherFallSpeedMultiplier = value,
                "%.2f",
                "Multiplier for falling speed during rain and thunderstorms.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Weather Drift", 0.0D, 8.0D, 0.05D,
                () -> editing.fallingLeavesWeatherDriftMultiplier,
                value -> editing.fallingLeavesWeatherDriftMultiplier = value,
                "%.2f",
                "Multiplier for horizontal drift during rain and thunderstorms.");
        addSlider(rightX, screenY(y), columnWidth, "Weather Flutter", 0.0D, 8.0D, 0.05D,
                () -> editing.fallingLeavesWeatherFlutterMultiplier,
                value -> editing.fallingLeavesWeatherFlutterMultiplier = value,
                "%.2f",
                "Multiplier for flutter and circular falling motion during rain and thunderstorms.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Weather Radius", 0.0D, 8.0D, 0.05D,
                () -> editing.fallingLeavesWeatherCircleRadiusMultiplier,
                value -> editing.fallingLeavesWeatherCircleRadiusMultiplier = value,
                "%.2f",
                "Multiplier for the circular path radius during rain and thunderstorms.");
        // 8 extra pixels before the storm block, which is laid out only while Storm Swirl is on.
        y += ROW_GAP + 8;
        if (editing.fallingLeavesStormSwirlEnabled) {
            int stormGap = PANEL_GAP;
            // Same three-way split as the render style row above.
            int stormWidth = Math.max(74, (contentWidth - 28 - stormGap * 2) / 3);
            addStormStyleButton(leftX, screenY(y), stormWidth, 0);
            addStormStyleButton(leftX + stormWidth + stormGap, screenY(y), stormWidth, 1);
            addStormStyleButton(leftX + (stormWidth + stormGap) * 2, screenY(y), stormWidth, 2);
            y += ROW_GAP;
            addSlider(leftX, screenY(y), columnWidth, "Storm Density", 0.0D, 20.0D, 0.05D,
                    () -> editing.fallingLeavesStormSwirlDensity,
                    value -> editing.fallingLeavesStormSwirlDensity = value,
                    "%.2f",
                    "Extra billboard falling leaves spawned from exposed leaf faces during rain and thunderstorms.");
            addSlider(rightX, screenY(y), columnWidth, "Storm Strength", 0.0D, 2.0D, 0.02D,
                    () -> editing.fallingLeavesStormSwirlStrength,
                    value -> editing.fallingLeavesStormSwirlStrength = value,
                    "%.2f",
                    "How strongly storm billboard leaves roll, sweep, and lift while falling.");
            y += ROW_GAP;
            addSlider(leftX, screenY(y), columnWidth, "Storm Range", 4.0D, 96.0D, 1.0D,
                    () -> editing.fallingLeavesStormSwirlSpawnRange,
                    value -> editing.fallingLeavesStormSwirlSpawnRange = value,
                    "%.0f",
                    "Horizontal search radius for storm billboard leaves.");
            addSlider(rightX, screenY(y), columnWidth, "Storm Height", 1.0D, 32.0D, 1.0D,
                    () -> editing.fallingLeavesStormSwirlVerticalRange,
                    value -> editing.fallingLeavesStormSwirlVerticalRange = value,
                    "%.0f",
                    "Vertical search height above the lower player offset for storm billboard leaves.");
            y += ROW_GAP;
            addSlider(leftX, screenY(y), columnWidth, "Storm Life", 1.0D, 12.0D, 0.25D,
                    () -> editing.fallingLeavesStormSwirlLifetimeSeconds,
                    value -> editing.fallingLeavesStormSwirlLifetimeSeconds = value,
                    "%.2fs",
                    "Maximum airborne lifetime for extra storm billboard leaves before they fade if they have not landed.");
            addSlider(rightX, screenY(y), columnWidth, "Loose Spread", 0.0D, 12.0D, 0.25D,
                    () -> editing.fallingLeavesStormLooseSpawnSpread,
                    value -> editing.fallingLeavesStormLooseSpawnSpread = value,
                    "%.2f",
                    "Extra random spawn spread for loose storm leaves after they are released from exposed leaf blocks.");
            y += ROW_GAP;
            addSlider(leftX, screenY(y), columnWidth, "Loose Horiz", 0.0D, 0.30D, 0.005D,
                    () -> editing.fallingLeavesStormLooseHorizontal,
                    value -> editing.fallingLeavesStormLooseHorizontal = value,
                    "%.3f",
                    "Independent side-to-side sine motion for loose storm leaves.");
            addSlider(rightX, screenY(y), columnWidth, "Loose Vertical", 0.0D, 0.30D, 0.005D,
                    () -> editing.fallingLeavesStormLooseVertical,
                    value -> editing.fallingLeavesStormLooseVertical = value,
                    "%.3f",
                    "Independent up-and-down sine motion for loose storm leaves.");
            y += ROW_GAP;
            addSlider(leftX, screenY(y), columnWidth, "Loose Freq", 0.1D, 3.0D, 0.05D,
                    () -> editing.fallingLeavesStormLooseFrequency,
                    value -> editing.fallingLeavesStormLooseFrequency = value,
                    "%.2f",
                    "Speed multiplier for loose storm sine movement.");
            addSlider(rightX, screenY(y), columnWidth, "Loose Fall", 0.0D, 0.20D, 0.005D,
                    () -> editing.fallingLeavesStormLooseFall,
                    value -> editing.fallingLeavesStormLooseFall = value,
                    "%.3f",
                    "Downward pull for loose storm leaves. Lower values float longer.");
            y += ROW_GAP;
        }
        y += 12;

        // Most Landing rows write global fields; only Landing Prep reads the per-source profile.
        y = section(y, Section.LANDING);
        addSlider(leftX, screenY(y), columnWidth, "Ground Min Sec", 0.0D, 30.0D, 0.5D,
                () -> editing.fallingLeavesGroundMinSeconds,
                value -> editing.fallingLeavesGroundMinSeconds = value,
                "%.1f",
                "Minimum time a landed leaf stays before fading.");
        addSlider(rightX, screenY(y), columnWidth, "Ground Max Sec", 0.0D, 30.0D, 0.5D,
                () -> editing.fallingLeavesGroundMaxSeconds,
                value -> editing.fallingLeavesGroundMaxSeconds = value,
                "%.1f",
                "Maximum time a landed leaf stays before fading.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Landing Prep", 0.0D, 4.0D, 0.05D,
                () -> source.landingPrepDistance,
                value -> source.landingPrepDistance = value,
                "%.2f",
                "Distance above the landing surface where the selected source starts easing flat. 0 disables pre-landing positioning.");
        addSlider(rightX, screenY(y), columnWidth, "Disappear Sec", 0.25D, 10.0D, 0.25D,
                () -> editing.fallingLeavesFadeSeconds,
                value -> editing.fallingLeavesFadeSeconds = value,
                "%.2f",
                "Shrink-away duration after the rest period. Visible leaf pixels remain fully opaque.");
        y += ROW_GAP;
        // Sized to columnWidth, so it fills only the left column and leaves the right one empty.
        addToggle(leftX, screenY(y), columnWidth, "Ground Interaction",
                () -> editing.fallingLeavesInteractiveEnabled,
                () -> editing.fallingLeavesInteractiveEnabled = !editing.fallingLeavesInteractiveEnabled,
                0xFF4BBFFF,
                "Let settled falling leaves be pushed and spun by same-level player movement before they fade.",
                false);
        y += ROW_GAP + 8;
        addSlider(leftX, screenY(y), columnWidth, "Water Sec", 0.0D, 60.0D, 0.5D,
                () -> editing.fallingLeavesWaterFloatSeconds,
                value -> editing.fallingLeavesWaterFloatSeconds = value,
                "%.1f",
                "How long a leaf floats after landing on water.");
        addToggle(rightX, screenY(y), columnWidth, "Water Hit Sound",
                () -> editing.fallingLeavesWaterSoundEnabled,
                () -> editing.fallingLeavesWaterSoundEnabled = !editing.fallingLeavesWaterSoundEnabled,
                0xFF73D7FF,
                "Play a drip sound when a falling leaf lands on water.",
                false);
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Water Bob", 0.0D, 0.2D, 0.002D,
                () -> editing.fallingLeavesWaterBob,
                value -> editing.fallingLeavesWaterBob = value,
                "%.3f",
                "Vertical bob amount for floating leaves.");
        addSlider(rightX, screenY(y), columnWidth, "Water Drift", 0.0D, 0.1D, 0.002D,
                () -> editing.fallingLeavesWaterDrift,
                value -> editing.fallingLeavesWaterDrift = value,
                "%.3f",
                "Side-to-side and horizontal drift on water.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Splash Size", 0.05D, 2.0D, 0.02D,
                () -> editing.fallingLeavesSplashSize,
                value -> editing.fallingLeavesSplashSize = value,
                "%.2f",
                "Size of the water impact ripple animation.");
        addSlider(rightX, screenY(y), columnWidth, "Splash Speed", 0.25D, 4.0D, 0.05D,
                () -> editing.fallingLeavesSplashSpeed,
                value -> editing.fallingLeavesSplashSpeed = value,
                "%.2f",
                "Playback speed for the water impact animation.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Water Hit Vol", 0.0D, 2.0D, 0.05D,
                () -> editing.fallingLeavesWaterSoundVolume,
                value -> editing.fallingLeavesWaterSoundVolume = value,
                "%.2f",
                "Volume multiplier for the falling leaf water-hit drip sound.");
        y += ROW_GAP;

        // The final y becomes contentHeight; maxScroll subtracts the viewport height from it.
        contentHeight = Math.max(0, y);
        // After a resize or when conditional rows disappear, the old scroll can lie past the new
        // maximum.
        int clampedScroll = Mth.clamp(scroll, 0, maxScroll());
        // targetScroll is clamped in place; scroll is only compared here because every widget
        // above was already positioned with it.
        targetScroll = Mth.clamp(targetScroll, 0, maxScroll());
        if (clampedScroll != scroll) {
            // Everything above was placed with the old scroll, so lay out again at the new one.
            scroll = clampedScroll;
            init();
            return;
        }
        // Nav and footer buttons ignore scroll, so they are added once per completed layout, after
        // the scroll check.
        addSourceButtons();
        addSectionButtons();
        addFooterButtons();
    }

    /**
     * Panel frames and static headings are drawn after the base background, so widgets rendered
     * later sit on top of them.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        renderShell(guiGraphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Advances animation and scroll before drawing, so a scroll step that calls init replaces
        // the widgets before super draws them.
        tickUi();
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        // The subtitle takes the selected source's accent colour.
        guiGraphics.centeredText(font, "Style: " + renderStyleLabel(editing.fallingLeavesRenderStyle)
                        + "  |  Source: " + selectedSource().label(),
                width / 2, 29, selectedSource().accent());

        // Labels are stored already culled and in screen space, so they are drawn as is.
        for (Label label : labels) {
            guiGraphics.text(font, label.text(), label.x(), label.y(), label.color(), false);
        }

        // Summary, sparkles and scrollbar are drawn after the widgets and labels.
        renderSummary(guiGraphics, mouseX, mouseY);
        renderSparkles(guiGraphics);
        renderScrollbar(guiGraphics);

        // Status text shows only while its counter runs, for 90 frames after each flashStatus.
        if (!status.isBlank() && statusTicks > 0) {
            guiGraphics.text(font, status, navX, height - 50, 0xFFAAFFAA);
        }
    }

    /**
     * Only takes the wheel when there is something to scroll; otherwise the base screen handles
     * it. Each notch moves the target 52 pixels and tickUi eases the real scroll toward it.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (maxScroll() <= 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // Positive amounts scroll toward the top. Example: targetScroll 100 with verticalAmount -1
        // gives 100 + 52 = 152, then clamped to maxScroll.
        targetScroll = Mth.clamp(targetScroll - (int) Math.round(verticalAmount * 52.0D), 0, maxScroll());
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Runs once per rendered frame from extractRenderState.
     */
    private void tickUi() {
        // The 0.1 floor keeps the sparkle rotation moving even when the realtime delta reads as
        // zero.
        float delta = Math.max(0.1F, Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks());
        ticks += delta;
        if (statusTicks > 0) {
            statusTicks -= 1;
        }
        if (sparkleTicks > 0) {
            sparkleTicks -= 1;
        }
        if (scroll != targetScroll) {
            // Moves 35% of the remaining distance per frame. Example: scroll 0 toward 100 gives
            // 35, then 35 + 0.35*65 = 57.75 rounded to 58, and so on.
            float next = Mth.lerp(0.35F, scroll, targetScroll);
            // Within 0.75 pixels it snaps to the target so the easing ends instead of creeping by
            // rounding.
            int resolved = Math.abs(next - targetScroll) < 0.75F ? targetScroll : Math.round(next);
            // Every real change rebuilds the layout, since widget positions are fixed at init.
            if (resolved != scroll) {
                scroll = Mth.clamp(resolved, 0, maxScroll());
                init();
            }
        }
    }

    /**
     * Cards stack at SOURCE_CARD_STEP intervals from SOURCE_TOP_OFFSET in the fixed nav panel and
     * don't scroll.
     */
    private void addSourceButtons() {
        int x = navX + 10;
        int y = navY + SOURCE_TOP_OFFSET;
        // Cards leave 10 pixels of panel padding on each side.
        int width = NAV_WIDTH - 20;
        for (int i = 0; i < SOURCE_OPTIONS.length; i += 1) {
            addDescribedWidget(
                    new SourceCardButton(x, y + i * SOURCE_CARD_STEP, width, SOURCE_CARD_HEIGHT, i),
                    "Edit " + SOURCE_OPTIONS[i].label() + " falling leaf motion.");
        }
    }

    /**
     * One 20-pixel button per Section in declaration order, 23 pixels apart, starting 16 pixels
     * under the Sections heading.
     */
    private void addSectionButtons() {
        int x = navX + 10;
        int y = navY + sectionButtonsOffset();
        int width = NAV_WIDTH - 20;
        for (Section section : Section.values()) {
            addDescribedWidget(new SectionNavButton(x, y, width, 20, section), section.description);
            y += 23;
        }
    }

    /**
     * Reset sits at the content panel's left edge and Back is right-aligned to the summary panel's
     * right edge. With contentX 182 and a summary right edge of 836, available width is 654 and
     * each button gets min(160, 323) = 160.
     */
    private void addFooterButtons() {
        int footerY = height - 29;
        int buttonGap = 8;
        int availableWidth = summaryX + SUMMARY_WIDTH - contentX;
        int buttonWidth = Math.min(160, (availableWidth - buttonGap) / 2);
        int resetX = contentX;
        int backX = summaryX + SUMMARY_WIDTH - buttonWidth;

        addRenderableWidget(new ActionButton(
                resetX,
                footerY,
                buttonWidth,
                20,
                Component.literal("Reset Falling Leaves"),
                0xFFFFD66B,
                button -> resetDefaults()));
        addRenderableWidget(new ActionButton(
                backX,
                footerY,
                buttonWidth,
                20,
                Component.literal("Back"),
                0xFF8FA9BC,
                button -> onClose()));
    }

    /**
     * Records the header anchor in content space and places the title and description labels in
     * screen space; the anchor stays even when the labels are culled.
     */
    private int section(int y, Section section) {
        int actualY = screenY(y);
        sectionAnchors.add(new SectionAnchor(section, y));
        // The description starts 92 pixels in, leaving room for the section title.
        addLabel(section.title, contentX + 16, actualY + 8, section.accent);
        addLabel(section.description, contentX + 92, actualY + 9, 0xFF9FAAB5);
        // The header takes one row gap plus 2 pixels, 30 in total, before the first control row.
        return y + ROW_GAP + 2;
    }

    /**
     * Off-screen toggles are not created. The press handler is wrapped so every press previews,
     * flashes a status using the toggle's own label and rebuilds when asked.
     */
    private void addToggle(int x, int y, int width, String label, BooleanSupplier getter, Runnable toggle, int accent,
            String description, boolean rebuild) {
        if (!isVisibleY(y)) {
            return;
        }
        addDescribedWidget(new ToggleButton(x, y, width, CONTROL_HEIGHT, label, getter, () -> {
            toggle.run();
            settingChanged(label, accent, rebuild);
        }, accent), description);
    }

    /**
     * Slider counterpart of addToggle. Every value change, including each drag step, previews the
     * config and flashes the generic Custom tuning status without a rebuild.
     */
    private void addSlider(int x, int y, int width, String label, double min, double max, double step,
            DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        if (!isVisibleY(y)) {
            return;
        }
        addDescribedWidget(new LabeledSlider(
                x,
                y,
                width,
                label,
                min,
                max,
                step,
                getter,
                setter,
                format,
                () -> settingChanged("Custom tuning", 0xFF73D7FF, false)), description);
    }

    /**
     * The hover hint names the style through renderStyleLabel.
     */
    private void addStyleButton(int x, int y, int width, int style) {
        if (!isVisibleY(y)) {
            return;
        }
        addDescribedWidget(new StyleChoiceButton(x, y, width, CONTROL_HEIGHT, style),
                "Switch falling leaves to " + renderStyleLabel(style) + " style.");
    }

    private void addStormStyleButton(int x, int y, int width, int style) {
        if (!isVisibleY(y)) {
            return;
        }
        addDescribedWidget(new StormStyleChoiceButton(x, y, width, CONTROL_HEIGHT, style),
                "Switch rainy falling leaves to " + stormStyleLabel(style) + " storm motion.");
    }

    /**
     * Labels up to 18 pixels above the viewport top are still kept; anything below contentBottom
     * is dropped.
     */
    private void addLabel(String text, int x, int y, int color) {
        if (y < contentTop - 18 || y > contentBottom) {
            return;
        }
        labels.add(new Label(text, x, y, color));
    }

    /**
     * Content y 0 lands at contentTop when scroll is 0; with scroll 60, content y 90 lands at
     * contentTop + 30.
     */
    private int screenY(int y) {
        return contentTop + y - scroll;
    }

    /**
     * A control whose top is up to CONTROL_HEIGHT above the viewport is still created, so a row
     * leaving the top stays until it is fully above it.
     */
    private boolean isVisibleY(int y) {
        return y >= contentTop - CONTROL_HEIGHT && y <= contentBottom;
    }

    /**
     * Sets only targetScroll to the section's anchor, clamped to the scroll range; tickUi then
     * eases toward it. Does nothing if no anchor matches.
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
     * Anchors are stored in layout order, so the last one at or above scroll + 8 wins. The 8-pixel
     * lead marks a section active slightly early: with an anchor at 300, scroll 292 already
     * selects it.
     */
    private Section activeSection() {
        Section active = Section.OVERVIEW;
        for (SectionAnchor anchor : sectionAnchors) {
            if (scroll + 8 >= anchor.contentY()) {
                active = anchor.section();
            }
        }
        return active;
    }

    /**
     * Example: content 900 tall in a 300-pixel viewport allows 600 pixels of scroll; content
     * shorter than the viewport gives 0, which turns off wheel handling and the scrollbar.
     */
    private int maxScroll() {
        return Math.max(0, contentHeight - (contentBottom - contentTop));
    }

    /**
     * Previews first, then optionally rebuilds; the rebuild is what lets conditional rows follow a
     * toggle or style change.
     */
    private void settingChanged(String status, int accent, boolean rebuild) {
        applyPreview();
        flashStatus(status, accent);
        if (rebuild) {
            init();
        }
    }

    /**
     * 90 frames of status text and 24 frames of sparkles; renderSparkles divides by 24 so its life
     * runs from 1 down to 0.
     */
    private void flashStatus(String status, int accent) {
        this.status = status;
        this.statusTicks = 90;
        this.sparkleTicks = 24;
        this.sparkleAccent = accent;
    }

    /**
     * Draws a translucent header band above the panels, three bordered panels, two hairlines at
     * the viewport edges and the static headings.
     */
    private void renderShell(GuiGraphicsExtractor guiGraphics) {
        guiGraphics.fill(0, 0, width, MAIN_TOP - 8, 0xAA06101A);

        drawPanel(guiGraphics, navX, navY, navX + NAV_WIDTH, navY + navHeight, 0xEE0B111A, 0x668FA9BC);
        drawPanel(guiGraphics, contentX, navY, contentX + contentWidth, navY + navHeight, 0xE80B111A, 0x668FA9BC);
        drawPanel(guiGraphics, summaryX, summaryY, summaryX + SUMMARY_WIDTH, summaryY + summaryHeight, 0xEE0B111A, 0x668FA9BC);

        // Hairlines mark the viewport top just above contentTop and its bottom just below
        // contentBottom.
        guiGraphics.fill(contentX, contentTop - 8, contentX + contentWidth, contentTop - 7, 0x3373D7FF);
        guiGraphics.fill(contentX, contentBottom + 4, contentX + contentWidth, contentBottom + 5, 0x2273D7FF);

        guiGraphics.text(font, "Sources", navX + 12, navY + 14, 0xFFFFFFFF, false);
        guiGraphics.text(font, "Per-leaf tuning", navX + 12, navY + 28, 0xFF9FAAB5, false);
        guiGraphics.text(font, "Sections", navX + 12, navY + sectionHeaderOffset(), 0xFFFFF3C4, false);
        guiGraphics.text(font, "Leaf summary", summaryX + 12, summaryY + 14, 0xFFFFFFFF, false);
        guiGraphics.text(font, "Current settings and status", summaryX + 12, summaryY + 28, 0xFF9FAAB5, false);
    }

    /**
     * Stacks three cost meters, the active source and style, the storm line, the enabled chip and
     * a hint, each at a fixed vertical offset from the panel top.
     */
    private void renderSummary(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int x = summaryX + 12;
        int y = summaryY + 48;
        int meterWidth = SUMMARY_WIDTH - 24;
        renderMeter(guiGraphics, x, y, meterWidth, "Spawn", spawnCost(), 0xFF9BD37C);
        y += 35;
        renderMeter(guiGraphics, x, y, meterWidth, "Motion", motionCost(), 0xFFFFD66B);
        y += 35;
        renderMeter(guiGraphics, x, y, meterWidth, "Weather", weatherCost(), 0xFF73D7FF);
        y += 43;

        guiGraphics.text(font, "Active", x, y, 0xFF9FAAB5, false);
        guiGraphics.text(font, trimToWidth(selectedSource().label() + " / " + renderStyleLabel(editing.fallingLeavesRenderStyle), meterWidth),
                x, y + 12, selectedSource().accent(), false);
        y += 32;

        String stormLine = editing.fallingLeavesStormSwirlEnabled
                ? "Storm " + stormStyleLabel(editing.fallingLeavesStormStyle)
                : "Storm extra leaves off";
        // Storm line uses the storm accent only while extra storm leaves are on.
        guiGraphics.text(font, stormLine, x, y, editing.fallingLeavesStormSwirlEnabled ? 0xFF73D7FF : 0xFF9FAAB5, false);
        y += 24;
        renderChangedChip(guiGraphics, x, y, meterWidth);
        y += 32;

        String hint = hoverDescription(mouseX, mouseY);
        // Falls back to the active section's description when nothing with a hint is hovered.
        if (hint.isBlank()) {
            hint = activeSection().description;
        }
        guiGraphics.text(font, "Hint", x, y, 0xFF9FAAB5, false);
        y += 13;
        // The hint is wrapped to the meter width and cut at five lines.
        for (String line : wrap(hint, meterWidth, 5)) {
            guiGraphics.text(font, line, x, y, 0xFFBDBDBD, false);
            y += 11;
        }
    }

    /**
     * Approximates a leaf from three overlapping rectangles plus a faint white highlight at the
     * tip.
     */
    private void drawMiniLeaf(GuiGraphicsExtractor guiGraphics, int x, int y, int color) {
        guiGraphics.fill(x, y, x + 3, y + 2, color);
        guiGraphics.fill(x + 1, y - 1, x + 5, y + 1, color);
        guiGraphics.fill(x + 3, y + 1, x + 6, y + 3, color);
        guiGraphics.fill(x + 5, y + 2, x + 7, y + 4, alphaColor(0xFFFFFFFF, 0.24F));
    }

    /**
     * Green edge strip when falling leaves are enabled, red otherwise.
     */
    private void renderChangedChip(GuiGraphicsExtractor guiGraphics, int x, int y, int width) {
        int chipColor = editing.fallingLeavesEnabled ? 0xFF9BD37C : 0xFFFF8A80;
        guiGraphics.fill(x, y, x + width, y + 18, 0x66111722);
        guiGraphics.fill(x, y, x + 3, y + 18, chipColor);
        String label = editing.fallingLeavesEnabled ? "Falling leaves active" : "Falling leaves disabled";
        guiGraphics.text(font, label, x + 8, y + 5, 0xFFE8EDF5, false);
    }

    /**
     * The value is clamped so the filled bar never passes the track; the cost label is
     * right-aligned and coloured by the same thresholds as costLabel.
     */
    private void renderMeter(GuiGraphicsExtractor guiGraphics, int x, int y, int width, String label, float value, int accent) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        guiGraphics.text(font, label, x, y, 0xFFE8EDF5, false);
        guiGraphics.text(font, costLabel(value), x + width - font.width(costLabel(value)), y, costColor(value), false);
        int barY = y + 13;
        guiGraphics.fill(x, barY, x + width, barY + 7, 0xFF111722);
        // Filled length is proportional: width 166 at value 0.5 fills 83 pixels.
        guiGraphics.fill(x, barY, x + Math.round(width * value), barY + 7, accent);
        guiGraphics.fill(x, barY, x + width, barY + 1, 0x44FFFFFF);
    }

    /**
     * 14 dots orbit the nav panel heading. As life falls from 1 to 0 each dot moves outward to a
     * radius of 18 to 34 pixels, set by i mod 5, and fades with it.
     */
    private void renderSparkles(GuiGraphicsExtractor guiGraphics) {
        if (sparkleTicks <= 0) {
            return;
        }
        float life = sparkleTicks / 24.0F;
        int cx = navX + NAV_WIDTH / 2;
        int cy = navY + 26;
        for (int i = 0; i < 14; i += 1) {
            // 0.79 radians between dots spreads the 14 of them over about 11 radians, so the ring
            // wraps once; ticks rotates it.
            float angle = i * 0.79F + ticks * 0.08F;
            int distance = Math.round((1.0F - life) * (18 + i % 5 * 4));
            int x = cx + Math.round(Mth.cos(angle) * distance);
            // The vertical radius is squashed to 55%, and every third dot is white instead of the
            // accent.
            int y = cy + Math.round(Mth.sin(angle) * distance * 0.55F);
            int color = alphaColor(i % 3 == 0 ? 0xFFFFFFFF : sparkleAccent, life * 0.72F);
            guiGraphics.fill(x, y, x + 2, y + 2, color);
        }
    }

    /**
     * Thumb length is proportional to the visible fraction: barHeight 200 with maxScroll 300 gives
     * 200*200/500 = 80, never below 22. At scroll 150 the thumb top sits (200-80)*0.5 = 60 pixels
     * down.
     */
    private void renderScrollbar(GuiGraphicsExtractor guiGraphics) {
        int maxScroll = maxScroll();
        if (maxScroll <= 0) {
            return;
        }
        int barX = contentX + contentWidth - 7;
        int barY = contentTop;
        int barHeight = contentBottom - contentTop;
        guiGraphics.fill(barX, barY, barX + 2, barY + barHeight, 0x335B6C7D);
        int thumbHeight = Math.max(22, Math.round(barHeight * ((float) barHeight / (barHeight + maxScroll))));
        int thumbY = barY + Math.round((barHeight - thumbHeight) * ((float) scroll / maxScroll));
        guiGraphics.fill(barX - 1, thumbY, barX + 3, thumbY + thumbHeight, 0xCC73D7FF);
    }

    /**
     * Fills the rectangle, then draws four one-pixel edges inside it, so the border does not
     * enlarge the panel.
     */
    private void drawPanel(GuiGraphicsExtractor guiGraphics, int left, int top, int right, int bottom, int fill, int border) {
        guiGraphics.fill(left, top, right, bottom, fill);
        guiGraphics.fill(left, top, right, top + 1, border);
        guiGraphics.fill(left, bottom - 1, right, bottom, border);
        guiGraphics.fill(left, top, left + 1, bottom, border);
        guiGraphics.fill(right - 1, top, right, bottom, border);
    }

    /**
     * Two overlapping mini leaves, the second slightly dimmer, with a faint vertical stem through
     * them.
     */
    private void drawSourceIcon(GuiGraphicsExtractor guiGraphics, int centerX, int centerY, int accent, float alpha) {
        drawMiniLeaf(guiGraphics, centerX - 4, centerY - 2, alphaColor(accent, alpha));
        drawMiniLeaf(guiGraphics, centerX - 1, centerY + 2, alphaColor(accent, alpha * 0.72F));
        guiGraphics.fill(centerX - 1, centerY - 6, centerX + 1, centerY + 7, alphaColor(0xFFFFFFFF, alpha * 0.24F));
    }

    /**
     * Shared look for all custom buttons and sliders, with state shown by fill, border and
     * accent-strip opacity.
     */
    private void renderCardShell(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height, int accent,
            boolean selected, boolean hovered) {
        int right = x + width;
        int bottom = y + height;
        int fill = selected ? 0xEE243040 : hovered ? 0xEE202835 : 0xDD111722;
        int border = selected ? 0xFFE4EEFF : hovered ? 0xAAE4EEFF : 0x667B8795;

        if (selected || hovered) {
            // Selected or hovered cards get two translucent glow rings, 4 then 2 pixels out, drawn
            // outer first; where they overlap the alpha stacks, so the glow is stronger near the
            // card.
            for (int layer = 2; layer >= 1; layer -= 1) {
                guiGraphics.fill(x - layer * 2, y - layer * 2, right + layer * 2, bottom + layer * 2,
                        alphaColor(accent, selected ? 0.08F : 0.045F));
            }
        }

        guiGraphics.fill(x, y, right, bottom, fill);
        guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, selected ? 0.95F : hovered ? 0.70F : 0.40F));
        guiGraphics.fill(x, y, right, y + 1, border);
        guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, selected ? 0.90F : 0.48F));
        guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, 0.52F));
    }

    /**
     * Weighted sum of normalized spawn settings. The weights add up to 1.05, so maxing everything
     * saturates the clamp; density 10 of 20 alone contributes 0.5*0.32 = 0.16.
     */
    private float spawnCost() {
        double density = normalize(editing.fallingLeavesDensity, 0.0D, 20.0D) * 0.32D;
        double cap = normalize(editing.fallingLeavesParticleCap, 0.0D, 4096.0D) * 0.30D;
        double range = normalize(editing.fallingLeavesSpawnRange, 4.0D, 96.0D) * 0.18D;
        double scan = normalize(editing.fallingLeavesScanAttempts, 1.0D, 192.0D) * 0.20D;
        double deadChorus = normalize(editing.fallingLeavesDeadChorusDensity, 0.0D, 1.0D) * 0.05D;
        return (float) Mth.clamp(density + cap + range + scan + deadChorus, 0.0D, 1.0D);
    }

    /**
     * Reads the selected source. World and billboard terms weigh 0.20 when their controls are
     * shown for the current style and 0.05 otherwise; in Hybrid the weights sum to exactly 1.0.
     */
    private float motionCost() {
        ExperimentalConfig.FallingLeafSourceProfile source = selectedSourceProfile(editing);
        double fall = normalize(source.fallSpeed, 0.01D, 0.22D) * 0.22D;
        double drift = normalize(source.windDrift, 0.0D, 0.12D) * 0.18D;
        double flutter = normalize(source.flutter, 0.0D, 1.0D) * 0.20D;
        double world = normalize(source.circleSize, 0.0D, 8.0D) * (showsWorldControls() ? 0.20D : 0.05D);
        double billboard = normalize(source.billboardSway, 0.0D, 0.30D) * (showsBillboardControls() ? 0.20D : 0.05D);
        return (float) Mth.clamp(fall + drift + flutter + world + billboard, 0.0D, 1.0D);
    }

    /**
     * Storm terms count only while Storm Swirl is on; the weather fall-speed and radius
     * multipliers are not part of the score.
     */
    private float weatherCost() {
        double weather = normalize(editing.fallingLeavesWeatherDensityMultiplier, 0.0D, 100.0D) * 0.34D
                + normalize(editing.fallingLeavesWeatherDriftMultiplier, 0.0D, 8.0D) * 0.18D
                + normalize(editing.fallingLeavesWeatherFlutterMultiplier, 0.0D, 8.0D) * 0.14D;
        double storm = editing.fallingLeavesStormSwirlEnabled
                ? normalize(editing.fallingLeavesStormSwirlDensity, 0.0D, 20.0D) * 0.18D
                + normalize(editing.fallingLeavesStormSwirlStrength, 0.0D, 2.0D) * 0.16D
                + normalize(editing.fallingLeavesStormLooseHorizontal, 0.0D, 0.30D) * 0.08D
                + normalize(editing.fallingLeavesStormLooseVertical, 0.0D, 0.30D) * 0.06D
                : 0.0D;
        return (float) Mth.clamp(weather + storm, 0.0D, 1.0D);
    }

    /**
     * Maps value to 0..1 over min..max and clamps; an empty or reversed range returns 0 instead of
     * dividing by zero. Example: 50 over 4..96 gives 46/92 = 0.5.
     */
    private static double normalize(double value, double min, double max) {
        if (max <= min) {
            return 0.0D;
        }
        return Mth.clamp((value - min) / (max - min), 0.0D, 1.0D);
    }

    /**
     * Light below 0.22, Medium below 0.48, Heavy below 0.74 and Extreme from there up; costColor
     * uses the same cut points.
     */
    private static String costLabel(float value) {
        if (value < 0.22F) {
            return "Light";
        }
        if (value < 0.48F) {
            return "Medium";
        }
        if (value < 0.74F) {
            return "Heavy";
        }
        return "Extreme";
    }

    private static int costColor(float value) {
        if (value < 0.22F) {
            return 0xFFAAFFAA;
        }
        if (value < 0.48F) {
            return 0xFF73D7FF;
        }
        if (value < 0.74F) {
            return 0xFFFFD66B;
        }
        return 0xFFFF8A80;
    }

    /**
     * Writes the wrapped index back, so a negative or oversized index is corrected the first time
     * it is read; floorMod maps -1 to 3 with four options.
     */
    private SourceOption selectedSource() {
        selectedSourceIndex = Math.floorMod(selectedSourceIndex, SOURCE_OPTIONS.length);
        return SOURCE_OPTIONS[selectedSourceIndex];
    }

    /**
     * The profile is looked up by the selected source's key; what fallingLeafSourceProfileForEdit
     * returns is decided by ExperimentalConfig.
     */
    private ExperimentalConfig.FallingLeafSourceProfile selectedSourceProfile(ExperimentalConfig config) {
        return config.fallingLeafSourceProfileForEdit(selectedSource().key());
    }

    /**
     * Derived from the card constants so the Sections heading follows the source list: 48 + 3*31 +
     * 27 + 18 = 186. Math.max keeps the card term non-negative for an empty list.
     */
    private static int sectionHeaderOffset() {
        return SOURCE_TOP_OFFSET + Math.max(0, SOURCE_OPTIONS.length - 1)
                * SOURCE_CARD_STEP + SOURCE_CARD_HEIGHT + SECTION_HEADER_GAP;
    }

    /**
     * Section buttons start 16 pixels under their heading, at 202.
     */
    private static int sectionButtonsOffset() {
        return sectionHeaderOffset() + 16;
    }

    /**
     * Style 2 is Hybrid, the one style that shows both control groups.
     */
    private boolean isHybridStyle() {
        return editing.fallingLeavesRenderStyle == 2;
    }

    private boolean showsWorldControls() {
        return editing.fallingLeavesRenderStyle == 0 || isHybridStyle();
    }

    private boolean showsBillboardControls() {
        return editing.fallingLeavesRenderStyle == 1 || isHybridStyle();
    }

    /**
     * Out-of-range styles are clamped first, so -1 reads as World and any value above 2 as Hybrid.
     */
    private static String renderStyleLabel(int style) {
        return switch (Mth.clamp(style, 0, 2)) {
            case 0 -> "World";
            case 1 -> "Billboard";
            default -> "Hybrid";
        };
    }

    private static int styleAccent(int style) {
        return switch (Mth.clamp(style, 0, 2)) {
            case 0 -> 0xFF9BD37C;
            case 1 -> 0xFFFFD66B;
            default -> 0xFF73D7FF;
        };
    }

    private static String stormStyleLabel(int style) {
        return switch (Mth.clamp(style, 0, 2)) {
            case 0 -> "Swirl";
            case 1 -> "Loose";
            default -> "Mixed";
        };
    }

    private static int stormStyleAccent(int style) {
        return switch (Mth.clamp(style, 0, 2)) {
            case 0 -> 0xFF73D7FF;
            case 1 -> 0xFFFFD66B;
            default -> 0xFFAA8FFF;
        };
    }

    /**
     * Every change funnels through here, passing the live editing object to
     * ExperimentalConfigManager.preview.
     */
    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    /**
     * Copies each default field into editing, then previews, flashes a status and calls init so
     * every control reflects the reset values.
     */
    private void resetDefaults() {
        editing.fallingLeavesEnabled = defaults.fallingLeavesEnabled;
        editing.fallingLeavesPerTreeTextures = defaults.fallingLeavesPerTreeTextures;
        editing.fallingLeavesDensity = defaults.fallingLeavesDensity;
        editing.fallingLeavesDeadChorusDensity = defaults.fallingLeavesDeadChorusDensity;
        editing.fallingLeavesParticleCap = defaults.fallingLeavesParticleCap;
        editing.fallingLeavesSpawnRange = defaults.fallingLeavesSpawnRange;
        editing.fallingLeavesScanAttempts = defaults.fallingLeavesScanAttempts;
        editing.fallingLeavesMaxPerTick = defaults.fallingLeavesMaxPerTick;
        editing.fallingLeavesSize = defaults.fallingLeavesSize;
        editing.fallingLeavesFallSpeed = defaults.fallingLeavesFallSpeed;
        editing.fallingLeavesWindDrift = defaults.fallingLeavesWindDrift;
        editing.fallingLeavesFlutter = defaults.fallingLeavesFlutter;
        editing.fallingLeavesDirectionDegrees = defaults.fallingLeavesDirectionDegrees;
        editing.fallingLeavesRenderStyle = defaults.fallingLeavesRenderStyle;
        editing.fallingLeavesWorldStyleChance = defaults.fallingLeavesWorldStyleChance;
        editing.fallingLeavesWorldCircleSize = defaults.fallingLeavesWorldCircleSize;
        editing.fallingLeavesWorldSway = defaults.fallingLeavesWorldSway;
        editing.fallingLeavesWorldSwaySpeed = defaults.fallingLeavesWorldSwaySpeed;
        editing.fallingLeavesWorldTilt = defaults.fallingLeavesWorldTilt;
        editing.fallingLeavesWorldSpin = defaults.fallingLeavesWorldSpin;
        // Each per-source profile is replaced by copy() of the matching default, for generic,
        // cherry, chorus, pale_oak and tinted; tinted has no card in SOURCE_OPTIONS.
        editing.fallingLeavesGenericSource = defaults.fallingLeafSourceProfile("generic").copy();
        editing.fallingLeavesCherrySource = defaults.fallingLeafSourceProfile("cherry").copy();
        editing.fallingLeavesChorusSource = defaults.fallingLeafSourceProfile("chorus").copy();
        editing.fallingLeavesPaleOakSource = defaults.fallingLeafSourceProfile("pale_oak").copy();
        editing.fallingLeavesTintedSource = defaults.fallingLeafSourceProfile("tinted").copy();
        editing.fallingLeavesGroundMinSeconds = defaults.fallingLeavesGroundMinSeconds;
        editing.fallingLeavesGroundMaxSeconds = defaults.fallingLeavesGroundMaxSeconds;
        editing.fallingLeavesFadeSeconds = defaults.fallingLeavesFadeSeconds;
        editing.fallingLeavesWaterFloatSeconds = defaults.fallingLeavesWaterFloatSeconds;
        editing.fallingLeavesWaterBob = defaults.fallingLeavesWaterBob;
        editing.fallingLeavesWaterDrift = defaults.fallingLeavesWaterDrift;
        editing.fallingLeavesSplashSize = defaults.fallingLeavesSplashSize;
        editing.fallingLeavesSplashSpeed = defaults.fallingLeavesSplashSpeed;
        editing.fallingLeavesWaterSoundEnabled = defaults.fallingLeavesWaterSoundEnabled;
        editing.fallingLeavesWaterSoundVolume = defaults.fallingLeavesWaterSoundVolume;
        editing.fallingLeavesInteractiveEnabled = defaults.fallingLeavesInteractiveEnabled;
        editing.fallingLeavesAirInteractionEnabled = defaults.fallingLeavesAirInteractionEnabled;
        editing.fallingLeavesAirInteractionRadius = defaults.fallingLeavesAirInteractionRadius;
        editing.fallingLeavesAirLiftStrength = defaults.fallingLeavesAirLiftStrength;
        editing.fallingLeavesAirPushStrength = defaults.fallingLeavesAirPushStrength;
        editing.fallingLeavesAirRecovery = defaults.fallingLeavesAirRecovery;
        editing.fallingLeavesWeatherDensityMultiplier = defaults.fallingLeavesWeatherDensityMultiplier;
        editing.fallingLeavesWeatherFallSpeedMultiplier = defaults.fallingLeavesWeatherFallSpeedMultiplier;
        editing.fallingLeavesWeatherDriftMultiplier = defaults.fallingLeavesWeatherDriftMultiplier;
        editing.fallingLeavesWeatherFlutterMultiplier = defaults.fallingLeavesWeatherFlutterMultiplier;
        editing.fallingLeavesWeatherCircleRadiusMultiplier = defaults.fallingLeavesWeatherCircleRadiusMultiplier;
        editing.fallingLeavesStormSwirlEnabled = defaults.fallingLeavesStormSwirlEnabled;
        editing.fallingLeavesStormSwirlDensity = defaults.fallingLeavesStormSwirlDensity;
        editing.fallingLeavesStormSwirlStrength = defaults.fallingLeavesStormSwirlStrength;
        editing.fallingLeavesStormSwirlSpawnRange = defaults.fallingLeavesStormSwirlSpawnRange;
        editing.fallingLeavesStormSwirlVerticalRange = defaults.fallingLeavesStormSwirlVerticalRange;
        editing.fallingLeavesStormSwirlLifetimeSeconds = defaults.fallingLeavesStormSwirlLifetimeSeconds;
        editing.fallingLeavesStormStyle = defaults.fallingLeavesStormStyle;
        editing.fallingLeavesStormLooseSpawnSpread = defaults.fallingLeavesStormLooseSpawnSpread;
        editing.fallingLeavesStormLooseHorizontal = defaults.fallingLeavesStormLooseHorizontal;
        editing.fallingLeavesStormLooseVertical = defaults.fallingLeavesStormLooseVertical;
        editing.fallingLeavesStormLooseFrequency = defaults.fallingLeavesStormLooseFrequency;
        editing.fallingLeavesStormLooseFall = defaults.fallingLeavesStormLooseFall;
        // init comes last because style and toggle fields may have changed which rows appear, and
        // the per-source sliders must capture the newly assigned profile objects.
        applyPreview();
        flashStatus("Reset Falling Leaves", 0xFFFFD66B);
        init();
    }

    /**
     * Registers the widget with its hint and returns it with its concrete type.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Returns the first visible registered widget containing the point, using half-open bounds; an
     * empty string means nothing is hovered and renderSummary falls back to the section hint.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget();
            if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    /**
     * Cuts to the widest prefix that leaves room for the ellipsis, with the available width
     * clamped at 0.
     */
    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    /**
     * Greedy wrap: take the widest prefix that fits, back up to its last space, trim, repeat. The
     * loop is bounded by maxLines, so text beyond that many lines is dropped, and null counts as
     * empty.
     */
    private List<String> wrap(String text, int width, int maxLines) {
        List<String> lines = new ArrayList<>();
        String remaining = text == null ? "" : text;
        while (!remaining.isBlank() && lines.size() < maxLines) {
            String line = font.plainSubstrByWidth(remaining, width);
            if (line.length() < remaining.length()) {
                int split = line.lastIndexOf(' ');
                // A space at index 8 or earlier is ignored and the word is cut mid-way instead, so
                // no very short lines are produced.
                if (split > 8) {
                    line = line.substring(0, split);
                }
            }
            lines.add(line.trim());
            // Advances by the untrimmed line length; the trim then skips the space the line was
            // broken at.
            remaining = remaining.substring(Math.min(remaining.length(), line.length())).trim();
        }
        return lines;
    }

    /**
     * Replaces the alpha byte of an ARGB colour; alpha 0.5 gives round(127.5) = 128, so 0xFF9BD37C
     * becomes 0x809BD37C.
     */
    private static int alphaColor(int color, float alpha) {
        alpha = Mth.clamp(alpha, 0.0F, 1.0F);
        return (color & 0x00FFFFFF) | (Math.round(alpha * 255.0F) << 24);
    }

    /**
     * Declaration order drives the nav button order and, through init, the anchor order that
     * activeSection relies on.
     */
    private enum Section {
        OVERVIEW("Overview", "Switches, source style, and global behavior.", 0xFF9BD37C),
        SPAWN("Spawn", "How many leaves appear and where they search.", 0xFF73D7FF),
        MOTION("Motion", "Per-source fall speed, drift, flutter, and stretch.", 0xFFFFD66B),
        STYLE("Style", "World planes, billboards, or hybrid falling shape.", 0xFFFFB36B),
        WEATHER("Weather", "Rain multipliers and storm leaf motion.", 0xFFAA8FFF),
        LANDING("Landing", "Ground rest, water floating, ripples, and sound.", 0xFF4BBFFF);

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
     * key selects the profile, label and description fill the card text, and accent colours the
     * card and subtitle.
     */
    private record SourceOption(String key, String label, String description, int accent) {
    }

    /**
     * Pairs a widget with the hint shown in the summary panel while it is hovered.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Screen-space text placed by init and drawn without shadow.
     */
    private record Label(String text, int x, int y, int color) {
    }

    /**
     * contentY is the unscrolled y of the section header, which is also the scroll value that puts
     * it at the viewport top.
     */
    private record SectionAnchor(Section section, int contentY) {
    }

    /**
     * Card for one source in the nav panel.
     */
    private final class SourceCardButton extends Button {
        private final int sourceIndex;

        private SourceCardButton(int x, int y, int width, int height, int sourceIndex) {
            // Pressing selects the source, flashes its name and calls init so the per-source
            // sliders bind to the new profile.
            super(x, y, width, height, Component.literal(SOURCE_OPTIONS[sourceIndex].label()), button -> {
                selectedSourceIndex = sourceIndex;
                flashStatus("Editing " + SOURCE_OPTIONS[sourceIndex].label(), SOURCE_OPTIONS[sourceIndex].accent());
                init();
            }, DEFAULT_NARRATION);
            this.sourceIndex = sourceIndex;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            SourceOption source = SOURCE_OPTIONS[sourceIndex];
            // Compares keys through selectedSource, which also normalizes the stored index.
            boolean selected = selectedSource().key().equals(source.key());
            boolean hovered = isHoveredOrFocused();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), source.accent(), selected, hovered);
            // Icon is brighter when the card is selected or hovered.
            drawSourceIcon(guiGraphics, getX() + 14, getY() + getHeight() / 2, source.accent(), selected || hovered ? 0.95F : 0.68F);
            guiGraphics.text(font, trimToWidth(source.label(), getWidth() - 34), getX() + 29, getY() + 5, selected ? 0xFFFFFFFF : 0xFFE8EDF5, false);
            guiGraphics.text(font, trimToWidth(source.description(), getWidth() - 34), getX() + 29, getY() + 16, selected ? source.accent() : 0xFF9FAAB5, false);
        }
    }

    /**
     * Highlighting follows activeSection every frame, so it moves as the scroll animation passes
     * each header.
     */
    private final class SectionNavButton extends Button {
        private final Section section;

        private SectionNavButton(int x, int y, int width, int height, Section section) {
            // Pressing only sets the scroll target; tickUi does the movement.
            super(x, y, width, height, Component.literal(section.title), button -> scrollToSection(section), DEFAULT_NARRATION);
            this.section = section;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean selected = activeSection() == section;
            boolean hovered = isHoveredOrFocused();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), section.accent, selected, hovered);
            guiGraphics.text(font, (selected ? "> " : "") + section.title, getX() + 10, getY() + 6,
                    selected ? 0xFFFFFFFF : 0xFFBDBDBD, false);
        }
    }

    /**
     * Choice button for one render style; the current style draws as selected.
     */
    private final class StyleChoiceButton extends Button {
        private final int style;

        private StyleChoiceButton(int x, int y, int width, int height, int style) {
            super(x, y, width, height, Component.literal(renderStyleLabel(style)), button -> {
                // A press on the style already chosen does nothing, skipping the preview and
                // rebuild.
                if (editing.fallingLeavesRenderStyle != style) {
                    editing.fallingLeavesRenderStyle = style;
                    settingChanged("Style: " + renderStyleLabel(style), styleAccent(style), true);
                }
            }, DEFAULT_NARRATION);
            this.style = style;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean selected = editing.fallingLeavesRenderStyle == style;
            boolean hovered = isHoveredOrFocused();
            int accent = styleAccent(style);
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, selected, hovered);
            guiGraphics.centeredText(font, renderStyleLabel(style), getX() + getWidth() / 2, getY() + 7,
                    selected ? 0xFFFFFFFF : 0xFFBDBDBD);
        }
    }

    /**
     * Same behaviour as StyleChoiceButton, applied to the storm style field.
     */
    private final class StormStyleChoiceButton extends Button {
        private final int style;

        private StormStyleChoiceButton(int x, int y, int width, int height, int style) {
            super(x, y, width, height, Component.literal(stormStyleLabel(style)), button -> {
                if (editing.fallingLeavesStormStyle != style) {
                    editing.fallingLeavesStormStyle = style;
                    settingChanged("Storm: " + stormStyleLabel(style), stormStyleAccent(style), true);
                }
            }, DEFAULT_NARRATION);
            this.style = style;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean selected = editing.fallingLeavesStormStyle == style;
            boolean hovered = isHoveredOrFocused();
            int accent = stormStyleAccent(style);
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, selected, hovered);
            guiGraphics.centeredText(font, stormStyleLabel(style), getX() + getWidth() / 2, getY() + 7,
                    selected ? 0xFFFFFFFF : 0xFFBDBDBD);
        }
    }

    /**
     * Reads the live value from getter every frame, so it stays correct after a reset without a
     * rebuild; the on state doubles as the selected look.
     */
    private final class ToggleButton extends Button {
        private final String label;
        private final BooleanSupplier getter;
        private final int accent;

        private ToggleButton(int x, int y, int width, int height, String label, BooleanSupplier getter,
                Runnable onPress, int accent) {
            super(x, y, width, height, Component.literal(label), button -> onPress.run(), DEFAULT_NARRATION);
            this.label = label;
            this.getter = getter;
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean on = getter.getAsBoolean();
            boolean hovered = isHoveredOrFocused();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, on, hovered);
            // Label and state are trimmed together to fit inside a 5-pixel margin on each side.
            String text = label + ": " + (on ? "ON" : "OFF");
            guiGraphics.centeredText(font, trimToWidth(text, getWidth() - 10), getX() + getWidth() / 2, getY() + 7,
                    on ? 0xFFFFFFFF : 0xFFBDBDBD);
        }
    }

    /**
     * Plain footer button in the card style; it never draws as selected.
     */
    private final class ActionButton extends Button {
        private final int accent;

        private ActionButton(int x, int y, int width, int height, Component label, int accent, OnPress onPress) {
            super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = isHoveredOrFocused();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, hovered);
            guiGraphics.centeredText(font, trimToWidth(getMessage().getString(), getWidth() - 10), getX() + getWidth() / 2, getY() + 6,
                    hovered ? 0xFFFFFFFF : 0xFFE8EDF5);
        }
    }

    /**
     * Maps a 0..1 slider position to min..max, snapped to step, through the supplied getter and
     * setter. The getter, not the slider's own position, holds the true value.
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
            // The starting position comes from the current setting; the message starts empty and
            // is filled by updateMessage right after.
            super(x, y, width, CONTROL_HEIGHT, Component.empty(), normalized(getter.getAsDouble(), min, max));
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

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Re-reading value from the getter every frame makes external changes, such as a
            // reset, show without a rebuild.
            value = normalized(getter.getAsDouble(), min, max);
            updateMessage();
            boolean hovered = isHoveredOrFocused();
            // The bar colour comes from costColor on the normalized position, so it moves through
            // the cost colours as the value rises.
            int accent = costColor((float) value);
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, hovered);
            int barX = getX() + 8;
            int barY = getY() + getHeight() - 6;
            int barWidth = getWidth() - 16;
            // Marker x: barWidth 192 at value 0.25 puts it 48 pixels from the bar start.
            int markerX = barX + Math.round(barWidth * (float) value);
            guiGraphics.fill(barX, barY, barX + barWidth, barY + 3, 0xFF050B0B);
            guiGraphics.fill(barX, barY, markerX, barY + 3, accent);
            guiGraphics.fill(markerX - 1, barY - 3, markerX + 2, barY + 6, 0xFFE8EDF5);
            // Text is trimmed 16 pixels narrower than the card to keep clear of both edges.
            guiGraphics.text(font, trimToWidth(getMessage().getString(), getWidth() - 16), getX() + 8, getY() + 5, 0xFFE8EDF5, false);
        }

        /**
         * Returns whatever the base handler reported; the extra step applies only to left or right
         * keys the base already handled.
         */
        @Override
        public boolean keyPressed(KeyEvent event) {
            // The stored value before handling, used to detect a key press that left the setting
            // unchanged.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // Adds one step in normalized units: step 1 over 4..96 is 1/92, about 0.0109.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // Locale.ROOT keeps a period as the decimal separator whatever the system locale;
            // formats may carry units such as /s or s.
            setMessage(Component.literal(label + ": " + String.format(Locale.ROOT, format, getter.getAsDouble())));
        }

        @Override
        protected void applyValue() {
            // Example: Density at position 0.3337 over 0..20 gives 6.674, and 6.674/0.05 = 133.48
            // rounds to 133, so 6.65 is stored.
            double actual = min + (max - min) * value;
            if (step > 0.0D) {
                // A step of 0 or less skips snapping.
                actual = Math.round(actual / step) * step;
            }
            // Clamped after snapping so the stored value stays within min..max even when rounding
            // lands past an end.
            actual = Mth.clamp(actual, min, max);
            setter.accept(actual);
            // The callback is optional; passing null skips the preview and status flash.
            if (changed != null) {
                changed.run();
            }
            updateMessage();
        }

        /**
         * Same mapping as normalize; being static, it can be called in the super(...) argument
         * list.
         */
        private static double normalized(double value, double min, double max) {
            if (max <= min) {
                return 0.0D;
            }
            return Mth.clamp((value - min) / (max - min), 0.0D, 1.0D);
        }
    }
}

/*
 * Builds a tabbed settings screen that edits the lantern and torch particle values of an
 * ExperimentalConfig in place. init lays out the tab row, then the widgets of the active tab only,
 * then the Reset and Back buttons. Switching tabs or resetting calls rebuildWidgets, so the whole
 * layout is built again from activeTab. Each toggle and slider reads its field through a getter
 * lambda and writes through a setter lambda on the shared editing object, then hands that object
 * to ExperimentalConfigManager.preview. Descriptions are stored beside their widgets and drawn
 * under the panel while the mouse is over one.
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
import net.minecraft.util.Mth;

/**
 * Only one tab's widgets exist at a time. activeTab is a field, so it survives rebuilds, while
 * every widget and hover entry is recreated on each init.
 */
public final class ExperimentalLanternTorchParticlesConfigScreen extends FixedScaleScreen {
    /**
     * Left and right inset of the tabs, panel and columns. The content width is width minus twice
     * this, e.g. 480 - 52 = 428.
     */
    private static final int MARGIN = 26;
    /**
     * Bottom edge of the title band painted in extractBackground; the title at y 10 and the
     * subtitle at y 25 sit inside it.
     */
    private static final int HEADER_BOTTOM = 42;
    /**
     * y of the tab button row, between the header band and the content panel.
     */
    private static final int TABS_Y = 48;
    /**
     * Top of the content panel. Rows start 12 below it, or 28 below on the Colors tab to leave
     * room for the column headings drawn at CONTENT_TOP + 10.
     */
    private static final int CONTENT_TOP = 78;
    /**
     * Vertical step between widget rows; with 20-pixel-high widgets this leaves a 5-pixel gap.
     */
    private static final int ROW_GAP = 25;

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /**
     * Mutated live by every widget and passed to preview. Closing neither copies nor reverts it,
     * so the caller sees every edit in this object.
     */
    private final ExperimentalConfig editing;
    /**
     * Read only by resetDefaults, as the source of the values it copies.
     */
    private final ExperimentalConfig defaults;
    /**
     * Widget and description pairs used for hover text. Cleared in init so that widgets of a tab
     * no longer shown never answer hover checks.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    /**
     * Chooses which build method init runs; starts on General and keeps its value across rebuilds.
     */
    private Tab activeTab = Tab.GENERAL;
    /**
     * The General tab's master toggle, or null on other tabs, which is why refreshLabels checks
     * for null.
     */
    private Button masterButton;

    /**
     * Private; instances come from create.
     */
    private ExperimentalLanternTorchParticlesConfigScreen(
            Screen parent,
            ExperimentalConfig editing,
            ExperimentalConfig defaults
    ) {
        super(Component.literal("Lantern & Torch Particles"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    /**
     * Takes the screen to return to, the config to edit, and the config whose values Reset copies.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalLanternTorchParticlesConfigScreen(parent, editing, defaults);
    }

    /**
     * Builds the whole screen from scratch. It runs on first open and again through rebuildWidgets
     * after a tab switch or a reset.
     */
    @Override
    protected void init() {
        // Runs first, so the width and height read below come from the fixed-scale sizing.
        applyFixedScaleDimensions();
        // These three resets matter because init reruns on every rebuild. Clearing masterButton
        // means refreshLabels never touches a button from an earlier build.
        clearWidgets();
        describedWidgets.clear();
        masterButton = null;

        addTabs();

        // Two-column layout. With width 480: contentWidth is 428, columnWidth is (428 - 10) / 2 =
        // 209, leftX is 26 and rightX is 26 + 209 + 10 = 245. Full-row widgets use width * 2 + 10
        // = 428 to span both columns.
        int contentWidth = width - MARGIN * 2;
        int gap = 10;
        int columnWidth = (contentWidth - gap) / 2;
        int leftX = MARGIN;
        int rightX = leftX + columnWidth + gap;

        // Exactly one tab builder runs. Any tab not matched above falls through to the Colors
        // builder, which takes the full content width for its three columns.
        if (activeTab == Tab.GENERAL) buildGeneral(leftX, rightX, columnWidth);
        else if (activeTab == Tab.LANTERNS) buildLanterns(leftX, rightX, columnWidth);
        else if (activeTab == Tab.TORCHES) buildTorches(leftX, rightX, columnWidth);
        else buildColors(contentWidth);

        // Reset and Back share the bottom row, each at most 230 wide and centred as a pair. At
        // width 480 each is min(230, 210) = 210, and buttonsX is (480 - 420 - 8) / 2 = 26.
        int buttonGap = 8;
        int buttonWidth = Math.min(230, (contentWidth - buttonGap) / 2);
        int buttonY = height - 29;
        int buttonsX = (width - buttonWidth * 2 - buttonGap) / 2;

        // Reset and Back are added without descriptions, so hovering them shows no help text.
        addRenderableWidget(
                Button.builder(
                        Component.literal("Reset Lantern & Torch Particles"),
                        button -> resetDefaults()
                ).bounds(buttonsX, buttonY, buttonWidth, 20).build()
        );
        addRenderableWidget(
                Button.builder(Component.literal("Back"), button -> onClose())
                        .bounds(buttonsX + buttonWidth + buttonGap, buttonY, buttonWidth, 20)
                        .build()
        );

        // Runs last, so the master toggle's text matches the stored value once every widget
        // exists.
        refreshLabels();
    }

    /**
     * Splits the content width into equal tab buttons separated by 6 pixels. At width 480 each tab
     * is (428 - 18) / 4 = 102 wide, and tab i starts at 26 + i * 108.
     */
    private void addTabs() {
        int totalWidth = width - MARGIN * 2;
        int gap = 6;
        // Declares a local width that shadows the screen field from here on; totalWidth was
        // already read from the field.
        int width = (totalWidth - gap * (Tab.values().length - 1)) / Tab.values().length;

        for (int i = 0; i < Tab.values().length; i++) {
            Tab tab = Tab.values()[i];
            Button button = Button.builder(
                    Component.literal(tabLabel(tab)),
                    ignored -> {
                        // Clicking another tab stores it and rebuilds, which reruns init with the
                        // new activeTab.
                        activeTab = tab;
                        rebuildWidgets();
                    }
            ).bounds(MARGIN + i * (width + gap), TABS_Y, width, 20).build();
            // The current tab's button is disabled, so clicking it cannot trigger a rebuild;
            // tabLabel also marks it with a diamond.
            button.active = tab != activeTab;
            addRenderableWidget(button);
        }
    }

    /**
     * General tab: shared switches and limits in six rows of left and right pairs, followed by a
     * full-width opacity slider.
     */
    private void buildGeneral(int leftX, int rightX, int width) {
        int row = CONTENT_TOP + 12;
        // Kept in masterButton so that refreshLabels can update its text.
        masterButton = addToggle(
                leftX,
                row,
                width,
                () -> editing.lanternTorchParticlesEnabled,
                value -> editing.lanternTorchParticlesEnabled = value,
                "Feature",
                "Master switch for all lantern and torch particles."
        );
        addToggle(
                rightX,
                row,
                width,
                () -> editing.lanternTorchParticlesEmissive,
                value -> editing.lanternTorchParticlesEmissive = value,
                "Full Bright",
                "Makes glow particles ignore block shadows."
        );
        row += ROW_GAP;
        addToggle(
                leftX,
                row,
                width,
                () -> editing.lanternTorchParticlesCollide,
                value -> editing.lanternTorchParticlesCollide = value,
                "Collision",
                "Allows motes and sparks to collide with nearby blocks."
        );
        addToggle(
                rightX,
                row,
                width,
                () -> editing.lanternTorchSoulVariantsEnabled,
                value -> editing.lanternTorchSoulVariantsEnabled = value,
                "Soul Variants",
                "Enables cyan particles for soul lanterns and soul torches."
        );
        row += ROW_GAP;
        addToggle(
                leftX,
                row,
                width,
                () -> editing.lanternTorchCopperVariantsEnabled,
                value -> editing.lanternTorchCopperVariantsEnabled = value,
                "Copper Variants",
                "Enables green particles for copper lantern and torch variants."
        );
        // The cap is stored as an int. The setter rounds the snapped double, and the "%d" format
        // makes formatValue round it for display too.
        addSlider(
                rightX,
                row,
                width,
                "Particle Cap",
                0.0D,
                1000.0D,
                10.0D,
                () -> editing.lanternTorchParticleCap,
                value -> editing.lanternTorchParticleCap = (int) Math.round(value),
                "%d",
                "Maximum active glow particles from this feature."
        );
        row += ROW_GAP;
        addSlider(
                leftX,
                row,
                width,
                "Render Distance",
                4.0D,
                48.0D,
                1.0D,
                () -> editing.lanternTorchParticleRange,
                value -> editing.lanternTorchParticleRange = value,
                "%.0f",
                "Maximum player distance for emission."
        );
        addSlider(
                rightX,
                row,
                width,
                "Bloom Strength",
                0.0D,
                500.0D,
                5.0D,
                () -> editing.lanternTorchParticleBloomStrength,
                value -> editing.lanternTorchParticleBloomStrength = value,
                "%.0f",
                "Selective Shine bloom strength for motes and sparks."
        );
        row += ROW_GAP;
        // Minimum and maximum size are separate sliders, and each writes only its own field. For
        // example, a thumb at 0.5 gives 0.005 + 0.5 * 0.295 = 0.1525, which snaps to 31 steps,
        // 0.155.
        addSlider(
                leftX,
                row,
                width,
                "Minimum Size",
                0.005D,
                0.300D,
                0.005D,
                () -> editing.lanternTorchParticleMinSize,
                value -> editing.lanternTorchParticleMinSize = value,
                "%.3f",
                "Smallest randomized glow particle size."
        );
        addSlider(
                rightX,
                row,
                width,
                "Maximum Size",
                0.005D,
                0.300D,
                0.005D,
                () -> editing.lanternTorchParticleMaxSize,
                value -> editing.lanternTorchParticleMaxSize = value,
                "%.3f",
                "Largest randomized glow particle size."
        );
        row += ROW_GAP;
        addSlider(
                leftX,
                row,
                width,
                "Minimum Lifetime",
                0.100D,
                10.000D,
                0.050D,
                () -> editing.lanternTorchParticleMinLifetimeSeconds,
                value -> editing.lanternTorchParticleMinLifetimeSeconds = value,
                "%.2fs",
                "Shortest randomized glow lifetime."
        );
        addSlider(
                rightX,
                row,
                width,
                "Maximum Lifetime",
                0.100D,
                10.000D,
                0.050D,
                () -> editing.lanternTorchParticleMaxLifetimeSeconds,
                value -> editing.lanternTorchParticleMaxLifetimeSeconds = value,
                "%.2fs",
                "Longest randomized glow lifetime."
        );
        row += ROW_GAP;
        // Spans both columns: width * 2 + 10 equals the two columns plus the 10-pixel gap used in
        // init.
        addSlider(
                leftX,
                row,
                width * 2 + 10,
                "Opacity",
                0.0D,
                1.5D,
                0.01D,
                () -> editing.lanternTorchParticleOpacity,
                value -> editing.lanternTorchParticleOpacity = value,
                "%.2f",
                "Opacity shared by lantern motes and torch sparks."
        );
    }

    /**
     * Lanterns tab: a full-width enable toggle, then four rows of paired sliders for emission and
     * motion.
     */
    private void buildLanterns(int leftX, int rightX, int width) {
        int row = CONTENT_TOP + 12;
        addToggle(
                leftX,
                row,
                width * 2 + 10,
                () -> editing.lanternParticlesEnabled,
                value -> editing.lanternParticlesEnabled = value,
                "Lantern Motes",
                "Floating motes around normal, soul, and copper lanterns."
        );
        // A 33-pixel step instead of ROW_GAP leaves extra space under the full-width toggle.
        row += 33;
        addSlider(
                leftX,
                row,
                width,
                "Frequency",
                0.0D,
                4.0D,
                0.05D,
                () -> editing.lanternParticleDensity,
                value -> editing.lanternParticleDensity = value,
                "%.2f",
                "How often sampled lanterns emit a mote group. Zero disables emission."
        );
        // An integer slider like the cap: step 1 and a rounding setter keep whole mote counts from
        // 1 to 12.
        addSlider(
                rightX,
                row,
                width,
                "Motes Per Group",
                1.0D,
                12.0D,
                1.0D,
                () -> editing.lanternParticlesPerEvent,
                value -> editing.lanternParticlesPerEvent = (int) Math.round(value),
                "%d",
                "Number of motes emitted together."
        );
        row += ROW_GAP;
        addSlider(
                leftX,
                row,
                width,
                "Spawn Radius",
                0.0D,
                0.75D,
                0.01D,
                () -> editing.lanternParticleSpawnRadius,
                value -> editing.lanternParticleSpawnRadius = value,
                "%.2f",
                "Horizontal radius around the lantern body."
        );
        addSlider(
                rightX,
                row,
                width,
                "Spawn Height",
                0.0D,
                1.0D,
                0.01D,
                () -> editing.lanternParticleSpawnHeight,
                value -> editing.lanternParticleSpawnHeight = value,
                "%.2f",
                "Vertical spread above the lower edge of the lantern."
        );
        row += ROW_GAP;
        addSlider(
                leftX,
                row,
                width,
                "Drift Speed",
                0.000D,
                0.150D,
                0.001D,
                () -> editing.lanternParticleDriftSpeed,
                value -> editing.lanternParticleDriftSpeed = value,
                "%.3f",
                "Initial sideways drifting speed."
        );
        addSlider(
                rightX,
                row,
                width,
                "Rise Speed",
                0.000D,
                0.150D,
                0.001D,
                () -> editing.lanternParticleRiseSpeed,
                value -> editing.lanternParticleRiseSpeed = value,
                "%.3f",
                "Gentle upward motion."
        );
        row += ROW_GAP;
        addSlider(
                leftX,
                row,
                width,
                "Turbulence",
                0.000D,
                0.080D,
                0.001D,
                () -> editing.lanternParticleTurbulence,
                value -> editing.lanternParticleTurbulence = value,
                "%.3f",
                "Soft irregular movement during flight."
        );
        // The range starts at 0.75, so the slider's left end writes 0.75 rather than zero. 0.75 is
        // a whole number of 0.005 steps, so snapping keeps the minimum reachable.
        addSlider(
                rightX,
                row,
                width,
                "Drag",
                0.750D,
                1.000D,
                0.005D,
                () -> editing.lanternParticleDrag,
                value -> editing.lanternParticleDrag = value,
                "%.3f",
                "Momentum retention. Higher values drift longer."
        );
    }

    /**
     * Torches tab: two rows of toggles, then paired sliders for sparks and the replacement smoke,
     * ending with a full-width smoke rise slider.
     */
    private void buildTorches(int leftX, int rightX, int width) {
        int row = CONTENT_TOP + 12;
        addToggle(
                leftX,
                row,
                width,
                () -> editing.torchParticlesEnabled,
                value -> editing.torchParticlesEnabled = value,
                "Torch Sparks",
                "Short rising sparks from placed torches."
        );
        addToggle(
                rightX,
                row,
                width,
                () -> editing.wallTorchParticlesEnabled,
                value -> editing.wallTorchParticlesEnabled = value,
                "Wall Torches",
                "Allows sparks on wall-mounted torches."
        );
        row += ROW_GAP;
        addToggle(
                leftX,
                row,
                width * 2 + 10,
                () -> editing.torchModernSmokeEnabled,
                value -> editing.torchModernSmokeEnabled = value,
                "Soft Torch Smoke",
                "Replaces vanilla torch smoke with Shine's configurable soft smoke."
        );
        // Same extra spacing after a full-width toggle as on the Lanterns tab.
        row += 33;
        addSlider(
                leftX,
                row,
                width,
                "Spark Frequency",
                0.0D,
                4.0D,
                0.05D,
                () -> editing.torchParticleDensity,
                value -> editing.torchParticleDensity = value,
                "%.2f",
                "How often sampled torches produce a spark group."
        );
        addSlider(
                rightX,
                row,
                width,
                "Sparks Per Group",
                1.0D,
                12.0D,
                1.0D,
                () -> editing.torchParticlesPerEvent,
                value -> editing.torchParticlesPerEvent = (int) Math.round(value),
                "%d",
                "Number of sparks emitted together."
        );
        row += ROW_GAP;
        addSlider(
                leftX,
                row,
                width,
                "Spark Radius",
                0.000D,
                0.750D,
                0.005D,
                () -> editing.torchParticleSpawnRadius,
                value -> editing.torchParticleSpawnRadius = value,
                "%.3f",
                "Spawn jitter around the torch flame."
        );
        addSlider(
                rightX,
                row,
                width,
                "Upward Speed",
                0.000D,
                0.040D,
                0.001D,
                () -> editing.torchParticleRiseSpeed,
                value -> editing.torchParticleRiseSpeed = value,
                "%.3f",
                "Actual upward speed. Zero means no upward launch."
        );
        row += ROW_GAP;
        addSlider(
                leftX,
                row,
                width,
                "Sideways Speed",
                0.000D,
                0.040D,
                0.001D,
                () -> editing.torchParticleSpreadSpeed,
                value -> editing.torchParticleSpreadSpeed = value,
                "%.3f",
                "Actual randomized sideways speed. Zero means no sideways launch."
        );
        addSlider(
                rightX,
                row,
                width,
                "Gentle Wobble",
                0.000D,
                0.020D,
                0.001D,
                () -> editing.torchParticleTurbulence,
                value -> editing.torchParticleTurbulence = value,
                "%.3f",
                "Adds a small drifting wobble after launch."
        );
        row += ROW_GAP;
        addSlider(
                leftX,
                row,
                width,
                "Momentum",
                0.750D,
                1.000D,
                0.005D,
                () -> editing.torchParticleDrag,
                value -> editing.torchParticleDrag = value,
                "%.3f",
                "How long movement is retained. Lower values slow down sooner."
        );
        // The 0.02 minimum is a multiple of the 0.01 step, so the slider's left end snaps back
        // onto itself.
        addSlider(
                rightX,
                row,
                width,
                "Smoke Size",
                0.020D,
                1.000D,
                0.010D,
                () -> editing.torchModernSmokeSize,
                value -> editing.torchModernSmokeSize = value,
                "%.2f",
                "Maximum apparent size of the soft smoke."
        );
        row += ROW_GAP;
        addSlider(
                leftX,
                row,
                width,
                "Smoke Opacity",
                0.000D,
                1.000D,
                0.010D,
                () -> editing.torchModernSmokeOpacity,
                value -> editing.torchModernSmokeOpacity = value,
                "%.2f",
                "Opacity of the replacement smoke."
        );
        addSlider(
                rightX,
                row,
                width,
                "Smoke Lifetime",
                0.200D,
                8.000D,
                0.050D,
                () -> editing.torchModernSmokeLifetimeSeconds,
                value -> editing.torchModernSmokeLifetimeSeconds = value,
                "%.2fs",
                "How long replacement smoke remains visible."
        );
        row += ROW_GAP;
        addSlider(
                leftX,
                row,
                width * 2 + 10,
                "Smoke Rise Speed",
                0.000D,
                0.040D,
                0.001D,
                () -> editing.torchModernSmokeRiseSpeed,
                value -> editing.torchModernSmokeRiseSpeed = value,
                "%.3f",
                "Upward speed of replacement smoke."
        );
    }

    /**
     * Colors tab: three columns (warm, soul, copper) of hue, saturation and brightness, then a
     * two-column row for the shared variation sliders.
     */
    private void buildColors(int contentWidth) {
        int gap = 10;
        // Three columns with two 10-pixel gaps. At contentWidth 428 each column is (428 - 20) / 3
        // = 136, giving x positions 26, 172 and 318. extractRenderState repeats this arithmetic to
        // centre the column headings, so both must change together.
        int columnWidth = (contentWidth - gap * 2) / 3;
        int warmX = MARGIN;
        int soulX = warmX + columnWidth + gap;
        int copperX = soulX + columnWidth + gap;
        // Starts 28 below the panel top, below the headings drawn at CONTENT_TOP + 10.
        int row = CONTENT_TOP + 28;

        // Hue sliders run from 0 to 360 in whole degrees; "%.0f°" shows a value such as 37°.
        addSlider(
                warmX,
                row,
                columnWidth,
                "Warm Hue",
                0.0D,
                360.0D,
                1.0D,
                () -> editing.lanternTorchWarmHue,
                value -> editing.lanternTorchWarmHue = value,
                "%.0f°",
                "Hue for normal lantern and torch particles."
        );
        addSlider(
                soulX,
                row,
                columnWidth,
                "Soul Hue",
                0.0D,
                360.0D,
                1.0D,
                () -> editing.lanternTorchSoulHue,
                value -> editing.lanternTorchSoulHue = value,
                "%.0f°",
                "Hue for soul lantern and torch particles."
        );
        addSlider(
                copperX,
                row,
                columnWidth,
                "Copper Hue",
                0.0D,
                360.0D,
                1.0D,
                () -> editing.lanternTorchCopperHue,
                value -> editing.lanternTorchCopperHue = value,
                "%.0f°",
                "Hue for copper lantern and torch particles."
        );
        row += ROW_GAP;
        addSlider(
                warmX,
                row,
                columnWidth,
                "Warm Saturation",
                0.0D,
                1.0D,
                0.01D,
                () -> editing.lanternTorchWarmSaturation,
                value -> editing.lanternTorchWarmSaturation = value,
                "%.2f",
                "Warm palette saturation."
        );
        addSlider(
                soulX,
                row,
                columnWidth,
                "Soul Saturation",
                0.0D,
                1.0D,
                0.01D,
                () -> editing.lanternTorchSoulSaturation,
                value -> editing.lanternTorchSoulSaturation = value,
                "%.2f",
                "Soul palette saturation."
        );
        addSlider(
                copperX,
                row,
                columnWidth,
                "Copper Saturation",
                0.0D,
                1.0D,
                0.01D,
                () -> editing.lanternTorchCopperSaturation,
                value -> editing.lanternTorchCopperSaturation = value,
                "%.2f",
                "Copper palette saturation."
        );
        row += ROW_GAP;
        addSlider(
                warmX,
                row,
                columnWidth,
                "Warm Brightness",
                0.0D,
                1.5D,
                0.01D,
                () -> editing.lanternTorchWarmBrightness,
                value -> editing.lanternTorchWarmBrightness = value,
                "%.2f",
                "Warm palette brightness."
        );
        addSlider(
                soulX,
                row,
                columnWidth,
                "Soul Brightness",
                0.0D,
                1.5D,
                0.01D,
                () -> editing.lanternTorchSoulBrightness,
                value -> editing.lanternTorchSoulBrightness = value,
                "%.2f",
                "Soul palette brightness."
        );
        addSlider(
                copperX,
                row,
                columnWidth,
                "Copper Brightness",
                0.0D,
                1.5D,
                0.01D,
                () -> editing.lanternTorchCopperBrightness,
                value -> editing.lanternTorchCopperBrightness = value,
                "%.2f",
                "Copper palette brightness."
        );
        // An extra 12 pixels separates the shared variation row from the palette columns.
        row += ROW_GAP + 12;
        // Two halves with one gap: (428 - 10) / 2 = 209 each, matching the two-column split in
        // init.
        int halfWidth = (contentWidth - gap) / 2;
        addSlider(
                MARGIN,
                row,
                halfWidth,
                "Hue Variation",
                0.0D,
                60.0D,
                1.0D,
                () -> editing.lanternTorchHueVariation,
                value -> editing.lanternTorchHueVariation = value,
                "%.0f°",
                "Random hue variation applied per particle."
        );
        addSlider(
                MARGIN + halfWidth + gap,
                row,
                halfWidth,
                "Brightness Variation",
                0.0D,
                1.0D,
                0.01D,
                () -> editing.lanternTorchBrightnessVariation,
                value -> editing.lanternTorchBrightnessVariation = value,
                "%.2f",
                "Random brightness variation applied per particle."
        );
    }

    /**
     * Builds a toggle whose text reads "label: On" or "label: Off". A click flips the stored
     * boolean through the setter, re-reads it through the getter so the text shows what was
     * actually stored, then previews. Returns the button so that callers can keep it.
     */
    private Button addToggle(
            int x,
            int y,
            int width,
            BoolGetter getter,
            BoolSetter setter,
            String label,
            String description
    ) {
        Button button = Button.builder(Component.empty(), clicked -> {
            setter.set(!getter.get());
            clicked.setMessage(toggleLabel(label, getter.get()));
            applyPreview();
        }).bounds(x, y, width, 20).build();
        // Sets the first text from the current value, because the builder started with empty text.
        button.setMessage(toggleLabel(label, getter.get()));
        return addDescribedWidget(button, description);
    }

    /**
     * Binds the format string into a formatter through formatValue, then registers the new slider
     * together with its description.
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
                new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter, setter, value -> formatValue(format, value)),
                description
        );
    }

    /**
     * Paints the header band with a one-pixel line along its bottom. It then paints the content
     * panel, which reaches 7 pixels past the margins and down to 37 above the bottom. The panel
     * gets a two-pixel stripe in the tab's accent colour on its left and a one-pixel line along
     * its top.
     */
    @Override
    public void extractBackground(
            GuiGraphicsExtractor guiGraphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.fill(0, 0, width, HEADER_BOTTOM, 0xB806101A);
        guiGraphics.fill(0, HEADER_BOTTOM - 1, width, HEADER_BOTTOM, 0x5573D7FF);

        int right = width - MARGIN + 7;
        // The panel ends at height - 37, above the button row at height - 29, and it contains the
        // hover description drawn at height - 43.
        guiGraphics.fill(MARGIN - 7, CONTENT_TOP - 2, right, height - 37, 0xDA0B111A);
        guiGraphics.fill(MARGIN - 7, CONTENT_TOP - 2, MARGIN - 5, height - 37, activeTab.accent);
        guiGraphics.fill(MARGIN - 7, CONTENT_TOP - 2, right, CONTENT_TOP - 1, 0x557B8795);
    }

    /**
     * Draws the widgets through the superclass first, then the title, the tab subtitle in its
     * accent colour, the Colors column headings, and the hover help on top.
     */
    @Override
    public void extractRenderState(
            GuiGraphicsExtractor guiGraphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);
        guiGraphics.centeredText(font, activeTab.subtitle, width / 2, 25, activeTab.accent);

        if (activeTab == Tab.COLORS) {
            int contentWidth = width - MARGIN * 2;
            int gap = 10;
            int columnWidth = (contentWidth - gap * 2) / 3;
            // Centres each heading on its column at the column start plus half its width. With the
            // 136-pixel columns at width 480, the centres are 94, 240 and 386.
            guiGraphics.centeredText(font, "WARM LIGHT", MARGIN + columnWidth / 2, CONTENT_TOP + 10, 0xFFFFC46B);
            guiGraphics.centeredText(font, "SOUL LIGHT", MARGIN + columnWidth + gap + columnWidth / 2, CONTENT_TOP + 10, 0xFF62EAF2);
            guiGraphics.centeredText(font, "COPPER LIGHT", MARGIN + (columnWidth + gap) * 2 + columnWidth / 2, CONTENT_TOP + 10, 0xFF75D997);
        }

        // An empty string means nothing is hovered, so no line is drawn. Longer text is cut to 70
        // pixels less than the screen width.
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(font, trimToWidth(description, width - 70), width / 2, height - 43, 0xFFB9C4CF);
        }
    }

    /**
     * Only switches back to the parent. The edits remain in the editing object, and this method
     * writes nothing to storage.
     */
    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Only the General tab sets masterButton; on the other tabs it is null and this method does
     * nothing.
     */
    private void refreshLabels() {
        if (masterButton != null) {
            masterButton.setMessage(toggleLabel("Feature", editing.lanternTorchParticlesEnabled));
        }
    }

    /**
     * Copies from defaults into editing each value that the four tabs edit. It then previews the
     * result and rebuilds, so every widget re-reads its getter and shows the reset values. Config
     * fields not listed here keep their edited values.
     */
    private void resetDefaults() {
        editing.lanternTorchParticlesEnabled = defaults.lanternTorchParticlesEnabled;
        editing.lanternParticlesEnabled = defaults.lanternParticlesEnabled;
        editing.torchParticlesEnabled = defaults.torchParticlesEnabled;
        editing.wallTorchParticlesEnabled = defaults.wallTorchParticlesEnabled;
        editing.lanternTorchSoulVariantsEnabled = defaults.lanternTorchSoulVariantsEnabled;
        editing.lanternTorchCopperVariantsEnabled = defaults.lanternTorchCopperVariantsEnabled;
        editing.lanternTorchParticlesEmissive = defaults.lanternTorchParticlesEmissive;
        editing.lanternTorchParticlesCollide = defaults.lanternTorchParticlesCollide;
        editing.lanternTorchParticleCap = defaults.lanternTorchParticleCap;
        editing.lanternTorchParticleRange = defaults.lanternTorchParticleRange;
        editing.lanternTorchParticleMinSize = defaults.lanternTorchParticleMinSize;
        editing.lanternTorchParticleMaxSize = defaults.lanternTorchParticleMaxSize;
        editing.lanternTorchParticleOpacity = defaults.lanternTorchParticleOpacity;
        editing.lanternTorchParticleMinLifetimeSeconds = defaults.lanternTorchParticleMinLifetimeSeconds;
        editing.lanternTorchParticleMaxLifetimeSeconds = defaults.lanternTorchParticleMaxLifetimeSeconds;
        editing.lanternTorchParticleBloomStrength = defaults.lanternTorchParticleBloomStrength;
        editing.lanternParticleDensity = defaults.lanternParticleDensity;
        editing.lanternParticlesPerEvent = defaults.lanternParticlesPerEvent;
        editing.lanternParticleSpawnRadius = defaults.lanternParticleSpawnRadius;
        editing.lanternParticleSpawnHeight = defaults.lanternParticleSpawnHeight;
        editing.lanternParticleDriftSpeed = defaults.lanternParticleDriftSpeed;
        editing.lanternParticleRiseSpeed = defaults.lanternParticleRiseSpeed;
        editing.lanternParticleTurbulence = defaults.lanternParticleTurbulence;
        editing.lanternParticleDrag = defaults.lanternParticleDrag;
        editing.torchParticleDensity = defaults.torchParticleDensity;
        editing.torchParticlesPerEvent = defaults.torchParticlesPerEvent;
        editing.torchParticleSpawnRadius = defaults.torchParticleSpawnRadius;
        editing.torchParticleRiseSpeed = defaults.torchParticleRiseSpeed;
        editing.torchParticleSpreadSpeed = defaults.torchParticleSpreadSpeed;
        editing.torchParticleTurbulence = defaults.torchParticleTurbulence;
        editing.torchParticleDrag = defaults.torchParticleDrag;
        editing.torchModernSmokeEnabled = defaults.torchModernSmokeEnabled;
        editing.torchModernSmokeSize = defaults.torchModernSmokeSize;
        editing.torchModernSmokeOpacity = defaults.torchModernSmokeOpacity;
        editing.torchModernSmokeLifetimeSeconds = defaults.torchModernSmokeLifetimeSeconds;
        editing.torchModernSmokeRiseSpeed = defaults.torchModernSmokeRiseSpeed;
        editing.lanternTorchWarmHue = defaults.lanternTorchWarmHue;
        editing.lanternTorchWarmSaturation = defaults.lanternTorchWarmSaturation;
        editing.lanternTorchWarmBrightness = defaults.lanternTorchWarmBrightness;
        editing.lanternTorchSoulHue = defaults.lanternTorchSoulHue;
        editing.lanternTorchSoulSaturation = defaults.lanternTorchSoulSaturation;
        editing.lanternTorchSoulBrightness = defaults.lanternTorchSoulBrightness;
        editing.lanternTorchCopperHue = defaults.lanternTorchCopperHue;
        editing.lanternTorchCopperSaturation = defaults.lanternTorchCopperSaturation;
        editing.lanternTorchCopperBrightness = defaults.lanternTorchCopperBrightness;
        editing.lanternTorchHueVariation = defaults.lanternTorchHueVariation;
        editing.lanternTorchBrightnessVariation = defaults.lanternTorchBrightnessVariation;
        // The preview runs after all the copies; the rebuild comes last so the new widgets start
        // from the reset values.
        applyPreview();
        rebuildWidgets();
    }

    /**
     * Used by toggles and by reset; sliders call the same preview directly from applyValue.
     */
    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    /**
     * Records the description before adding the widget. The generic return type keeps the caller's
     * widget type, which lets addToggle return a Button.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Returns the description of the first visible registered widget that contains the point,
     * checking widgets in the order they were added. Bounds include the left and top edges and
     * exclude the right and bottom, so a 20-high widget at y 90 covers y 90 to 109. Returns an
     * empty string when nothing matches.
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
     * For example, toggleLabel("Collision", true) gives "Collision: On".
     */
    private Component toggleLabel(String label, boolean enabled) {
        return Component.literal(label + ": " + (enabled ? "On" : "Off"));
    }

    /**
     * Prefixes the active tab with a diamond marker, e.g. "◆ General".
     */
    private String tabLabel(Tab tab) {
        return (tab == activeTab ? "◆ " : "") + tab.title;
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it keeps the longest prefix that fits
     * within width minus the width of "...", then appends "...". Math.max keeps that target
     * non-negative on very narrow screens.
     */
    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) return text;
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("...")))
                + "...";
    }

    /**
     * "%d" needs its own branch because String.format rejects a double for %d, so the value is
     * rounded to an int first; 149.6 shows as 150. Locale.ROOT keeps a dot as the decimal
     * separator in every locale.
     */
    private static String formatValue(String format, double value) {
        if ("%d".equals(format)) {
            return String.format(Locale.ROOT, "%d", (int) Math.round(value));
        }
        return String.format(Locale.ROOT, format, value);
    }

    /**
     * Tabs in button order. Each holds its button text, the subtitle drawn under the title, and an
     * ARGB accent used for that subtitle and for the panel's left stripe.
     */
    private enum Tab {
        GENERAL("General", "Shared rendering, performance, size, lifetime, and bloom", 0xFF73D7FF),
        LANTERNS("Lanterns", "Floating motes distributed around the lantern body", 0xFFFFC46B),
        TORCHES("Torches", "Rising sparks and soft replacement smoke", 0xFFFF8B63),
        COLORS("Colors", "Independent warm, soul, and copper light palettes", 0xFF75D997);

        private final String title;
        private final String subtitle;
        private final int accent;

        Tab(String title, String subtitle, int accent) {
            this.title = title;
            this.subtitle = subtitle;
            this.accent = accent;
        }
    }

    /**
     * Pairs a widget with the help text shown while the mouse is over it.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {}

    /**
     * Getter and setter for toggles, letting lambdas read and write primitive boolean fields.
     */
    @FunctionalInterface
    private interface BoolGetter {
        boolean get();
    }

    @FunctionalInterface
    private interface BoolSetter {
        void set(boolean value);
    }

    /**
     * Maps the base slider's 0-to-1 value onto the range from min to max in fixed steps, and reads
     * and writes the config through the given lambdas. It is an inner class, so applyValue can
     * reach the screen's editing object for previews.
     */
    private final class LabeledSlider extends AbstractSliderButton {
        private final Component label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final DoubleFunction<String> formatter;

        private LabeledSlider(
                int x,
                int y,
                int width,
                Component label,
                double min,
                double max,
                double step,
                DoubleSupplier getter,
                DoubleConsumer setter,
                DoubleFunction<String> formatter
        ) {
            // The starting thumb position is the stored value mapped into 0..1. updateMessage is
            // called only after the label and formatter it uses have been assigned.
            super(x, y, width, 20, Component.empty(), normalized(getter.getAsDouble(), min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            updateMessage();
        }

        /**
         * When the base left or right key handling leaves the stored value unchanged, this moves
         * the slider by one step's share of the range instead. For example, Particle Cap (0 to
         * 1000, step 10) on a track about 200 pixels wide moves about 5 per pixel, which can round
         * back to the same multiple of 10; the fallback then adds 10 / 1000 = 0.01.
         */
        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // value already holds the snapped position that applyValue wrote back, so the step
                // is added from the current stored value. setValue runs applyValue again, which
                // snaps and clamps the result.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        /**
         * Shows "label: formatted value" using the stored value clamped to the range, e.g.
         * "Opacity: 0.85".
         */
        @Override
        protected void updateMessage() {
            setMessage(Component.literal(label.getString() + ": " + formatter.apply(actualValue())));
        }

        /**
         * Turns the thumb position into a real value, snaps and clamps it, then stores it. The
         * thumb is then moved to the stored value so it sits exactly on a step, and the edit is
         * previewed.
         */
        @Override
        protected void applyValue() {
            // A linear map: at value 0.25 on Render Distance (4 to 48) this gives 4 + 0.25 * 44 =
            // 15.
            double actual = min + value * (max - min);
            // Snap to the slider step before clamping to the range
            if (step > 0.0D) actual = Math.round(actual / step) * step;
            // Clamping after snapping stops rounding from pushing a value past either end of the
            // range.
            actual = Mth.clamp(actual, min, max);
            setter.accept(actual);
            // Writing value back keeps the thumb on the snapped position rather than where the
            // mouse left it.
            value = normalized(actual, min, max);
            ExperimentalConfigManager.preview(editing);
        }

        /**
         * Clamped for display only: a stored value outside the range shows at the nearest end but
         * is not written back until the slider moves.
         */
        private double actualValue() {
            return Mth.clamp(getter.getAsDouble(), min, max);
        }

        /**
         * The inverse of the mapping in applyValue, clamped to 0..1. A range whose max is not
         * above its min returns 0 instead of dividing by zero or by a negative span. For example,
         * 0.155 in 0.005 to 0.300 gives 0.15 / 0.295 ≈ 0.508.
         */
        private static double normalized(double actual, double min, double max) {
            if (max <= min) return 0.0D;
            return Mth.clamp((actual - min) / (max - min), 0.0D, 1.0D);
        }
    }
}

/*
 * Builds a fixed-scale settings screen that edits the Light Rain fields of an ExperimentalConfig
 * in place, laid out as a three-column grid of toggle buttons and stepped sliders. Every toggle
 * click and slider change writes straight into the editing object and then hands it to
 * ExperimentalConfigManager.preview, so changes can be seen while the screen is open. Each widget
 * is registered with a one-line description, which is drawn under the title while the mouse is
 * over that widget. Reset copies the Light Rain fields from the defaults object and rebuilds every
 * widget with init, because sliders read their position only when they are constructed. Closing
 * stops any forced preview and returns to the parent screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.weather.LightRainController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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

public final class ExperimentalWeatherLightRainConfigScreen extends FixedScaleScreen {
    /**
     * Horizontal margin on both the left and right sides of the three-column grid.
     */
    private static final int PANEL_MARGIN = 26;
    /**
     * Vertical step between widget rows; widgets are 20 pixels tall, so each row leaves a 2 pixel
     * gap below it.
     */
    private static final int ROW_GAP = 22;

    private final Screen parent;
    /**
     * The object every widget reads and writes. The constructor stores the reference it is given,
     * so edits land in the caller's instance.
     */
    private final ExperimentalConfig editing;
    /**
     * Only read on reset and passed on to the World Visuals screen; this screen never writes to
     * it.
     */
    private final ExperimentalConfig defaults;
    /**
     * Widgets paired with their hover text, in the order they were added, which is the order
     * hoverDescription searches.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Toggle buttons are kept in fields so refreshLabels can rewrite their text after a click;
     * they stay null until init first runs.
     */
    private Button enabledButton;
    private Button naturalButton;
    private Button previewButton;
    private Button soundButton;
    private Button splashesButton;
    private Button collisionButton;
    private Button leavesButton;
    private Button bounceDropletsButton;
    private Button currentBiomeButton;

    private ExperimentalWeatherLightRainConfigScreen(Screen parent, ExperimentalConfig editing,
            ExperimentalConfig defaults) {
        super(Component.literal("Light Rain"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    /**
     * The only way to build the screen from outside; the private constructor is reached only
     * through this factory.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalWeatherLightRainConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // The layout below reads width and height, so the fixed-scale dimensions are applied
        // before anything is measured.
        applyFixedScaleDimensions();
        // init runs again on reset, so the old widgets and their descriptions are both cleared to
        // avoid duplicates and stale hover entries.
        clearWidgets();
        describedWidgets.clear();

        int gap = 10;
        // Three equal columns fit between the margins with two gaps; for a width of 480 this gives
        // (480 - 52 - 20) / 3 = 136, so the columns start at x 26, 172 and 318.
        int columnWidth = (width - PANEL_MARGIN * 2 - gap * 2) / 3;
        // Rebuilt from the rounded column width, so any integer-division remainder is dropped: a
        // width of 481 still gives 136 per column and a fullWidth of 428.
        int fullWidth = columnWidth * 3 + gap * 2;
        int leftX = PANEL_MARGIN;
        int middleX = leftX + columnWidth + gap;
        int rightX = middleX + columnWidth + gap;
        // The first row starts at y 58, below the title at 20 and the hover description at 34.
        int row = 58;

        // Each toggle action only flips one boolean; addToggle then runs the preview and relabels
        // every button.
        enabledButton = addToggle(leftX, row, columnWidth, () -> editing.lightRainEnabled = !editing.lightRainEnabled,
                "Master toggle for autonomous client-side Light Rain.");
        naturalButton = addToggle(middleX, row, columnWidth,
                () -> editing.lightRainNaturalEvents = !editing.lightRainNaturalEvents,
                "Allow Light Rain to begin naturally at randomized intervals.");
        // Unlike the plain toggles, this one can also turn the master switch on and write a biome
        // entry; see togglePreview.
        previewButton = addToggle(rightX, row, columnWidth, this::togglePreview,
                "Start or stop a forced Light Rain preview in the current biome.");
        row += ROW_GAP;

        soundButton = addToggle(leftX, row, columnWidth,
                () -> editing.lightRainSoundEnabled = !editing.lightRainSoundEnabled,
                "Toggle the listener-relative gentle drizzle ambience.");
        splashesButton = addToggle(middleX, row, columnWidth,
                () -> editing.lightRainSurfaceSplashes = !editing.lightRainSurfaceSplashes,
                "Toggle animated ground and water splashes.");
        currentBiomeButton = addToggle(rightX, row, columnWidth, this::toggleCurrentBiome,
                "Allow or block natural Light Rain in the biome you are currently standing in.");
        row += ROW_GAP;

        collisionButton = addToggle(leftX, row, columnWidth,
                () -> editing.lightRainCollideWithBlocks = !editing.lightRainCollideWithBlocks,
                "Make Light Rain streaks stop when they hit blocks.");
        leavesButton = addToggle(middleX, row, columnWidth,
                () -> editing.lightRainPassThroughLeaves = !editing.lightRainPassThroughLeaves,
                "Allow Light Rain streaks to pass through leaf blocks.");
        bounceDropletsButton = addToggle(rightX, row, columnWidth,
                () -> editing.lightRainBounceDroplets = !editing.lightRainBounceDroplets,
                "Emit one or two small velocity-oriented rain droplets from each animated collision splash.");
        // A larger step of 30 instead of ROW_GAP separates the toggle rows from the slider rows.
        row += 30;

        // The interval pair keeps min no greater than max: each setter clamps against the other
        // field, so with a stored max of 600, dragging Min to 900 stores 600.
        addSlider(leftX, row, columnWidth, "Min Interval", 10.0D, 3600.0D, 5.0D,
                () -> editing.lightRainMinIntervalSeconds,
                value -> editing.lightRainMinIntervalSeconds = Math.min(value, editing.lightRainMaxIntervalSeconds),
                "%.0fs", "Shortest clear interval before a natural Light Rain event.");
        addSlider(middleX, row, columnWidth, "Max Interval", 10.0D, 3600.0D, 5.0D,
                () -> editing.lightRainMaxIntervalSeconds,
                value -> editing.lightRainMaxIntervalSeconds = Math.max(value, editing.lightRainMinIntervalSeconds),
                "%.0fs", "Longest clear interval before a natural Light Rain event.");
        addSlider(rightX, row, columnWidth, "Visual Blend", 0.0D, 1.0D, 0.01D,
                () -> editing.lightRainBiomeVisualBlend,
                value -> editing.lightRainBiomeVisualBlend = value, "%.2f",
                "Strength of the per-biome Light Rain World Settings profile.");
        row += ROW_GAP;

        // Same interlock as the interval pair, applied to the duration range.
        addSlider(leftX, row, columnWidth, "Min Duration", 5.0D, 1800.0D, 5.0D,
                () -> editing.lightRainMinDurationSeconds,
                value -> editing.lightRainMinDurationSeconds = Math.min(value, editing.lightRainMaxDurationSeconds),
                "%.0fs", "Shortest natural Light Rain event.");
        addSlider(middleX, row, columnWidth, "Max Duration", 5.0D, 1800.0D, 5.0D,
                () -> editing.lightRainMaxDurationSeconds,
                value -> editing.lightRainMaxDurationSeconds = Math.max(value, editing.lightRainMinDurationSeconds),
                "%.0fs", "Longest natural Light Rain event.");
        addSlider(rightX, row, columnWidth, "Fade In", 0.1D, 60.0D, 0.1D,
                () -> editing.lightRainFadeInSeconds,
                value -> editing.lightRainFadeInSeconds = value,
                "%.1fs", "How gently a Light Rain event appears.");
        row += ROW_GAP;

        addSlider(leftX, row, columnWidth, "Fade Out", 0.1D, 60.0D, 0.1D,
                () -> editing.lightRainFadeOutSeconds,
                value -> editing.lightRainFadeOutSeconds = value,
                "%.1fs", "How gently a Light Rain event ends.");
        addSlider(middleX, row, columnWidth, "Density", 0.0D, 20.0D, 0.01D,
                () -> editing.lightRainDensity,
                value -> editing.lightRainDensity = value,
                "%.2f", "Amount of Light Rain streaks.");
        // Stored as an int; the "%d" format is handled in formatValue by rounding before it is
        // printed.
        addSlider(rightX, row, columnWidth, "Particle Cap", 64.0D, 5000.0D, 25.0D,
                () -> editing.lightRainParticleCap,
                value -> editing.lightRainParticleCap = (int) Math.round(value),
                "%d", "Maximum active Light Rain streaks.");
        row += ROW_GAP;

        addSlider(leftX, row, columnWidth, "Range", 4.0D, 64.0D, 1.0D,
                () -> editing.lightRainSpawnRange,
                value -> editing.lightRainSpawnRange = value,
                "%.0f", "Spawn radius around the player.");
        addSlider(middleX, row, columnWidth, "X Size", 0.10D, 3.0D, 0.01D,
                () -> editing.lightRainXSize,
                value -> editing.lightRainXSize = value,
                "%.2f", "Width of each Light Rain streak.");
        addSlider(rightX, row, columnWidth, "Y Size", 0.10D, 3.0D, 0.01D,
                () -> editing.lightRainYSize,
                value -> editing.lightRainYSize = value,
                "%.2f", "Length of each Light Rain streak.");
        row += ROW_GAP;

        addSlider(leftX, row, columnWidth, "Opacity", 0.0D, 2.0D, 0.01D,
                () -> editing.lightRainOpacity,
                value -> editing.lightRainOpacity = value,
                "%.2f", "Alpha multiplier for Light Rain streaks.");
        addSlider(middleX, row, columnWidth, "Speed", 0.0D, 4.0D, 0.01D,
                () -> editing.lightRainSpeed,
                value -> editing.lightRainSpeed = value,
                "%.2f", "Falling speed of Light Rain streaks.");
        addSlider(rightX, row, columnWidth, "Move Boost", 0.0D, 3.0D, 0.05D,
                () -> editing.lightRainMovementBoost,
                value -> editing.lightRainMovementBoost = value,
                "%.2f", "Extra local density while the player is moving.");
        row += ROW_GAP;

        addSlider(leftX, row, columnWidth, "Angle", -65.0D, 65.0D, 1.0D,
                () -> editing.lightRainAngle,
                value -> editing.lightRainAngle = value,
                "%.0f", "Slant of Light Rain streaks.");
        addSlider(middleX, row, columnWidth, "Direction", 0.0D, 360.0D, 1.0D,
                () -> editing.lightRainDirection,
                value -> editing.lightRainDirection = value,
                "%.0f", "Horizontal travel direction.");
        addSlider(rightX, row, columnWidth, "Wind", 0.0D, 4.0D, 0.05D,
                () -> editing.lightRainWindStrength,
                value -> editing.lightRainWindStrength = value,
                "%.2f", "Strength of horizontal drift.");
        row += ROW_GAP;

        addSlider(leftX, row, columnWidth, "Variation", 0.0D, 3.0D, 0.05D,
                () -> editing.lightRainWindVariation,
                value -> editing.lightRainWindVariation = value,
                "%.2f", "Amount of wind variation.");
        addSlider(middleX, row, columnWidth, "Gust Rate", 0.0D, 5.0D, 0.05D,
                () -> editing.lightRainGustFrequency,
                value -> editing.lightRainGustFrequency = value,
                "%.2f", "How often the gentle wind target changes.");
        addSlider(rightX, row, columnWidth, "Gust Speed", 0.0D, 6.0D, 0.05D,
                () -> editing.lightRainGustSpeed,
                value -> editing.lightRainGustSpeed = value,
                "%.2f", "How quickly Light Rain reacts to gust changes.");
        row += ROW_GAP;

        // The droplet counts are rounded to whole numbers before the interlock compares them, so
        // with a stored max of 2, sliding Min to 3 stores 2.
        addSlider(leftX, row, columnWidth, "Min Bounce Drops", 0.0D, 4.0D, 1.0D,
                () -> editing.lightRainBounceMinDroplets,
                value -> editing.lightRainBounceMinDroplets = Math.min((int) Math.round(value),
                        editing.lightRainBounceMaxDroplets),
                "%d", "Minimum smooth curved droplets emitted by each collision splash.");
        addSlider(middleX, row, columnWidth, "Max Bounce Drops", 0.0D, 4.0D, 1.0D,
                () -> editing.lightRainBounceMaxDroplets,
                value -> editing.lightRainBounceMaxDroplets = Math.max((int) Math.round(value),
                        editing.lightRainBounceMinDroplets),
                "%d", "Maximum smooth curved droplets emitted by each collision splash.");
        addSlider(rightX, row, columnWidth, "Bounce Arc Cap", 0.0D, 512.0D, 8.0D,
                () -> editing.lightRainBounceArcCap,
                value -> editing.lightRainBounceArcCap = (int) Math.round(value),
                "%d", "Maximum simultaneously active curved bounce droplets.");
        row += ROW_GAP;

        addSlider(leftX, row, columnWidth, "Up Launch", 0.0D, 0.20D, 0.0025D,
                () -> editing.lightRainBounceVerticalLaunch,
                value -> editing.lightRainBounceVerticalLaunch = value,
                "%.3f", "Initial upward speed. Lower values keep the curved droplets close to the splash.");
        addSlider(middleX, row, columnWidth, "Side Launch", 0.0D, 0.20D, 0.0025D,
                () -> editing.lightRainBounceHorizontalLaunch,
                value -> editing.lightRainBounceHorizontalLaunch = value,
                "%.3f", "Initial sideways speed and horizontal reach of each curved droplet.");
        addSlider(rightX, row, columnWidth, "Launch Random", 0.0D, 1.0D, 0.01D,
                () -> editing.lightRainBounceLaunchRandomness,
                value -> editing.lightRainBounceLaunchRandomness = value,
                "%.2f", "Variation applied independently to each droplet's upward and sideways launch speed.");
        row += ROW_GAP;

        addSlider(leftX, row, columnWidth, "Bounce Gravity", 0.002D, 0.060D, 0.001D,
                () -> editing.lightRainBounceGravity,
                value -> editing.lightRainBounceGravity = value,
                "%.3f", "Downward acceleration. Higher values make the arcs shorter and return them to the ground faster.");
        addSlider(middleX, row, columnWidth, "Arc Length", 0.05D, 0.80D, 0.01D,
                () -> editing.lightRainBounceArcLengthSeconds,
                value -> editing.lightRainBounceArcLengthSeconds = value,
                "%.2fs", "How much recent ballistic path is retained as the visible curved droplet.");
        addSlider(rightX, row, columnWidth, "Arc Width", 0.005D, 0.200D, 0.0025D,
                () -> editing.lightRainBounceArcWidth,
                value -> editing.lightRainBounceArcWidth = value,
                "%.3f", "Uniform thickness along the entire white curved droplet.");
        row += ROW_GAP;

        addSlider(leftX, row, columnWidth, "Arc Opacity", 0.0D, 1.0D, 0.01D,
                () -> editing.lightRainBounceArcOpacity,
                value -> editing.lightRainBounceArcOpacity = value,
                "%.2f", "Opacity of the white curved bounce droplets.");
        // Integer setting with a step of 1, so the slider lands only on 1 through 6.
        addSlider(middleX, row, columnWidth, "Curve Smoothness", 1.0D, 6.0D, 1.0D,
                () -> editing.lightRainBounceCurveSmoothness,
                value -> editing.lightRainBounceCurveSmoothness = (int) Math.round(value),
                "%d", "Catmull-Rom subdivisions per movement segment. Higher is smoother but uses more geometry.");
        addSlider(rightX, row, columnWidth, "Arc Fade", 0.02D, 0.80D, 0.01D,
                () -> editing.lightRainBounceFadeSeconds,
                value -> editing.lightRainBounceFadeSeconds = value,
                "%.2fs", "How quickly a curved droplet fades after touching the surface again.");
        row += ROW_GAP;

        addSlider(leftX, row, columnWidth, "Splash Cap", 0.0D, 4000.0D, 25.0D,
                () -> editing.lightRainSurfaceSplashCap,
                value -> editing.lightRainSurfaceSplashCap = (int) Math.round(value),
                "%d", "Safety cap for collision-linked animated ground splashes.");
        addSlider(middleX, row, columnWidth, "Splash Size", 0.05D, 3.0D, 0.01D,
                () -> editing.lightRainSurfaceSplashSize,
                value -> editing.lightRainSurfaceSplashSize = value,
                "%.2f", "Size of the animated ground splash at the exact collision point.");
        addSlider(rightX, row, columnWidth, "Splash Opacity", 0.0D, 1.0D, 0.01D,
                () -> editing.lightRainSurfaceSplashOpacity,
                value -> editing.lightRainSurfaceSplashOpacity = value,
                "%.2f", "Opacity of collision-linked ground splashes.");
        row += ROW_GAP;

        addSlider(leftX, row, columnWidth, "Splash Speed", 0.10D, 4.0D, 0.05D,
                () -> editing.lightRainSurfaceSplashSpeed,
                value -> editing.lightRainSurfaceSplashSpeed = value,
                "%.2f", "Playback speed of the collision-linked splash animation.");
        addSlider(middleX, row, columnWidth, "Sound Volume", 0.0D, 2.0D, 0.01D,
                () -> editing.lightRainSoundVolume,
                value -> editing.lightRainSoundVolume = value,
                "%.2f", "Volume of the gentle listener-relative rain loop.");
        addSlider(rightX, row, columnWidth, "Indoor Volume", 0.0D, 1.0D, 0.01D,
                () -> editing.lightRainIndoorVolume,
                value -> editing.lightRainIndoorVolume = value,
                "%.2f", "Remaining ambience volume when fully sheltered.");

        // The bottom button row sits 30 pixels above the screen bottom; with fullWidth 428 each of
        // the three buttons is (428 - 16) / 3 = 137 wide.
        int buttonY = height - 30;
        int buttonGap = 8;
        int buttonWidth = (fullWidth - buttonGap * 2) / 3;
        // The sky screen receives this screen as its parent along with the same editing and
        // defaults objects, so changes made there apply to the same config instance.
        addRenderableWidget(Button.builder(Component.literal("World Visuals"),
                button -> Minecraft.getInstance().gui.setScreen(
                        ExperimentalSkyConfigScreen.createLightRain(this, editing, defaults)))
                .bounds(leftX, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Reset Light Rain"), button -> resetDefaults())
                .bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(leftX + (buttonWidth + buttonGap) * 2, buttonY, buttonWidth, 20).build());

        // The toggles are built with empty text, so their labels are filled in once every button
        // exists.
        refreshLabels();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(font, trimToWidth(description, width - 40), width / 2, 34,
                    0xFFBDBDBD);
        }
    }

    @Override
    public void onClose() {
        // Stops any forced preview before switching back, so a preview started here does not keep
        // running once this screen is left.
        LightRainController.stopForced();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * A click runs the field change first, then previews the edited config, then refreshes labels,
     * so both the preview and the text see the new value.
     */
    private Button addToggle(int x, int y, int width, Runnable action, String description) {
        return addDescribedWidget(Button.builder(Component.empty(), button -> {
            action.run();
            applyPreview();
            refreshLabels();
        }).bounds(x, y, width, 20).build(), description);
    }

    /**
     * LightRainController.forcedActive decides the direction. Starting forces the master switch on
     * and, when a biome is known, writes an explicit true entry for it, creating the map on first
     * use. Stopping leaves those fields as they are.
     */
    private void togglePreview() {
        if (LightRainController.forcedActive()) {
            LightRainController.stopForced();
        } else {
            editing.lightRainEnabled = true;
            String biomeId = currentBiomeId();
            if (!biomeId.isBlank()) {
                if (editing.lightRainBiomeEnabled == null) {
                    editing.lightRainBiomeEnabled = new LinkedHashMap<>();
                }
                editing.lightRainBiomeEnabled.put(biomeId, true);
            }
            LightRainController.startForced();
        }
    }

    /**
     * Does nothing when no biome id is available. Otherwise it stores the opposite of
     * lightRainEnabledInBiome, so a biome with no entry yet gets an explicit one.
     */
    private void toggleCurrentBiome() {
        String biomeId = currentBiomeId();
        if (biomeId.isBlank()) {
            return;
        }
        if (editing.lightRainBiomeEnabled == null) {
            editing.lightRainBiomeEnabled = new LinkedHashMap<>();
        }
        editing.lightRainBiomeEnabled.put(biomeId, !editing.lightRainEnabledInBiome(biomeId));
    }

    /**
     * Returns an empty string when there is no level or player, or when the biome holder carries
     * no key; every caller treats a blank id as unknown.
     */
    private String currentBiomeId() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return "";
        }
        return minecraft.level.getBiome(minecraft.player.blockPosition()).unwrapKey()
                .map(key -> key.identifier().toString()).orElse("");
    }

    /**
     * Every button is null-checked because the fields stay null until init has built them. Current
     * Biome reads ON when the id is blank, since no biome entry can be checked.
     */
    private void refreshLabels() {
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal("Light Rain: " + onOff(editing.lightRainEnabled)));
        }
        if (naturalButton != null) {
            naturalButton.setMessage(Component.literal("Natural Events: " + onOff(editing.lightRainNaturalEvents)));
        }
        if (previewButton != null) {
            previewButton.setMessage(Component.literal(
                    LightRainController.forcedActive() ? "Stop Preview" : "Preview Light Rain"));
        }
        if (soundButton != null) {
            soundButton.setMessage(Component.literal("Gentle Sound: " + onOff(editing.lightRainSoundEnabled)));
        }
        if (splashesButton != null) {
            splashesButton.setMessage(Component.literal("Surface Splashes: "
                    + onOff(editing.lightRainSurfaceSplashes)));
        }
        if (collisionButton != null) {
            collisionButton.setMessage(Component.literal("Collision: " + onOff(editing.lightRainCollideWithBlocks)));
        }
        if (leavesButton != null) {
            leavesButton.setMessage(Component.literal("Through Leaves: "
                    + onOff(editing.lightRainPassThroughLeaves)));
        }
        if (bounceDropletsButton != null) {
            bounceDropletsButton.setMessage(Component.literal("Bounce Droplets: "
                    + onOff(editing.lightRainBounceDroplets)));
        }
        if (currentBiomeButton != null) {
            String id = currentBiomeId();
            currentBiomeButton.setMessage(Component.literal("Current Biome: "
                    + onOff(id.isBlank() || editing.lightRainEnabledInBiome(id))));
        }
    }

    /**
     * Binds the slider to one config field through the getter and setter, and turns the format
     * string into the formatter the slider uses for its label.
     */
    private void addSlider(int x, int y, int width, String label, double min, double max, double step,
            DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step,
                getter, setter, value -> formatValue(format, value)), description);
    }

    /**
     * The single place edits are handed to the config manager; it is called after each toggle
     * click, each slider apply and each reset.
     */
    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    /**
     * The fields are copied first, then any forced preview is stopped and the result is previewed.
     * init runs last because sliders take their knob position only from the getter in their
     * constructor.
     */
    private void resetDefaults() {
        editing.copyLightRainFrom(defaults);
        LightRainController.stopForced();
        applyPreview();
        init();
    }

    /**
     * Returns the same widget with its own type, so callers such as addToggle can keep a typed
     * reference.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Returns the first matching widget in the order they were added. The right and bottom edges
     * are exclusive and hidden widgets are skipped; when nothing matches it returns "".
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
     * Text that fits is returned unchanged. Otherwise it is cut to the width left after the
     * ellipsis, and Math.max keeps that width from going negative on very narrow screens.
     */
    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("...")))
                + "...";
    }

    private static String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    /**
     * A "%d" conversion rejects a double, so the value is rounded to an int first. Locale.ROOT
     * keeps the decimal point a dot whatever the user's locale is.
     */
    private static String formatValue(String format, double value) {
        return "%d".equals(format) ? String.format(Locale.ROOT, "%d", (int) Math.round(value))
                : String.format(Locale.ROOT, format, value);
    }

    /**
     * Pairs a widget with the text shown while the mouse is over it.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * A non-static inner class, so applyValue can call the enclosing screen's applyPreview. The
     * inherited value is a 0 to 1 knob position; min, max and step map it onto the config field
     * reached through the getter and setter.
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
            // The initial knob position comes from the field's current stored value, clamped into
            // the 0 to 1 range.
            super(x, y, width, 20, Component.empty(), normalized(getter.getAsDouble(), min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            // The base class received an empty message, so the label is built as soon as the
            // fields it needs are set.
            updateMessage();
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(label.getString() + ": "
                    + formatter.apply(actualValue())));
        }

        @Override
        protected void applyValue() {
            double actual = min + value * (max - min);
            if (step > 0.0D) {
                actual = Math.round(actual / step) * step;
            }
            actual = Mth.clamp(actual, min, max);
            setter.accept(actual);
            value = normalized(actual, min, max);
            applyPreview();
        }

        /**
         * Clamped for display only, so a stored value outside the slider's range is shown at the
         * nearest end.
         */
        private double actualValue() {
            return Mth.clamp(getter.getAsDouble(), min, max);
        }

        /**
         * Returns 0 when the range is empty or inverted to avoid dividing by zero. Otherwise it
         * returns the fraction of the range, clamped to 0 through 1.
         */
        private static double normalized(double actual, double min, double max) {
            return max <= min ? 0.0D : Mth.clamp((actual - min) / (max - min), 0.0D, 1.0D);
        }
    }
}

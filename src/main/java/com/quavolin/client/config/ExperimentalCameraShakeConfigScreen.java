/*
 * Builds a three-panel settings screen for camera shake: the left panel picks one of four events,
 * the centre panel edits that event's profile, and the right panel edits the shared settings.
 * Every control reads and writes fields of the passed-in `editing` config through lambdas, and
 * each change calls applyPreview, which hands `editing` to ExperimentalConfigManager.preview.
 * Choosing another event or resetting calls rebuildWidgets so that init recreates controls bound
 * to the current objects. Hover text recorded in describedWidgets feeds the hint area drawn under
 * the event list. ensureSettings fills any null settings or profile before they are read.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.camera.CameraShakeController;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfig.CameraShakeProfile;
import com.quavolin.client.experimental.config.ExperimentalConfig.CameraShakeSettings;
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

public final class ExperimentalCameraShakeConfigScreen extends FixedScaleScreen {
    /**
     * Layout constants in scaled GUI pixels; init combines them with the screen size to place the
     * three side-by-side panels and the footer strip of height BOTTOM_PAD.
     */
    private static final int MARGIN = 18;
    private static final int MAIN_TOP = 52;
    private static final int BOTTOM_PAD = 38;
    private static final int NAV_WIDTH = 156;
    private static final int GLOBAL_WIDTH = 196;
    private static final int PANEL_GAP = 10;
    private static final int CONTROL_HEIGHT = 22;
    private static final int ROW_GAP = 28;
    /**
     * Opaque ARGB accent colours shared by panel headers, section rules, card strips and the
     * slider fill chosen by valueAccent.
     */
    private static final int ACCENT = 0xFFFFD66B;
    private static final int MOTION_ACCENT = 0xFF73D7FF;
    private static final int RESPONSE_ACCENT = 0xFF9BE8D8;
    private static final int GLOBAL_ACCENT = 0xFFAA8FFF;

    private final Screen parent;
    /**
     * The object every control mutates in place; resetDefaults replaces its cameraShake field
     * rather than editing it.
     */
    private final ExperimentalConfig editing;
    /**
     * Read only by resetDefaults, as the source for restoring camera shake values.
     */
    private final ExperimentalConfig defaults;
    /**
     * Hover text for each registered widget, in insertion order; init clears it together with the
     * widgets so stale entries never answer a hover.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Starts at LIGHTNING and is not reset by init, so a rebuild keeps the current selection.
     */
    private CameraShakeController.Event selectedEvent = CameraShakeController.Event.LIGHTNING;

    /**
     * Panel geometry computed in init and read by the draw methods; all are zero until init has
     * run.
     */
    private int navX;
    private int navY;
    private int panelHeight;
    private int contentX;
    private int contentWidth;
    private int globalX;

    private ExperimentalCameraShakeConfigScreen(
            Screen parent,
            ExperimentalConfig editing,
            ExperimentalConfig defaults
    ) {
        // This title is drawn centred at the top by extractRenderState.
        super(Component.literal("Camera Shake"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
        // Called here as well as in init so profile() and settings() have non-null objects even
        // before the first layout.
        ensureSettings();
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalCameraShakeConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // Runs first because every position computed below depends on width and height.
        applyFixedScaleDimensions();
        // Clearing both lists lets init run again on resize or rebuild without duplicating widgets
        // or keeping hover text for removed ones.
        clearWidgets();
        describedWidgets.clear();
        ensureSettings();

        navX = MARGIN;
        navY = MAIN_TOP;
        // Example for a 640x360 screen: panelHeight = 360 - 52 - 38 = 270, globalX = 640 - 18 -
        // 196 = 426, contentX = 18 + 156 + 10 = 184, contentWidth = 426 - 10 - 184 = 232.
        panelHeight = height - MAIN_TOP - BOTTOM_PAD;
        globalX = width - MARGIN - GLOBAL_WIDTH;
        contentX = navX + NAV_WIDTH + PANEL_GAP;
        contentWidth = globalX - PANEL_GAP - contentX;

        // Adding order is also the order hoverDescription searches, so the first widget under the
        // cursor supplies the hint.
        addEventButtons();
        addSelectedProfileControls();
        addGlobalControls();
        addFooterButtons();
    }

    private void addEventButtons() {
        // Cards start 52 px below the panel top, under the 42 px header, and are inset 10 px on
        // each side.
        int x = navX + 10;
        int y = navY + 52;
        int width = NAV_WIDTH - 20;
        addEventButton(
                x,
                y,
                width,
                CameraShakeController.Event.LIGHTNING,
                "Lightning / Thunder",
                "Impulse",
                "Nearby lightning strikes use this short impulse profile."
        );
        // Each card is 36 px tall, so a 43 px step leaves a 7 px gap; the fourth card ends at navY
        // + 217, above the summary drawn at navY + 242.
        y += 43;
        addEventButton(
                x,
                y,
                width,
                CameraShakeController.Event.EXPLOSION,
                "Explosion",
                "Distance impulse",
                "Client-received explosions use this distance-aware impulse profile."
        );
        y += 43;
        addEventButton(
                x,
                y,
                width,
                CameraShakeController.Event.DESERT_STORM,
                "Desert Storm",
                "Continuous",
                "Rain and storms in desert or badlands biomes ease this profile in and out."
        );
        y += 43;
        addEventButton(
                x,
                y,
                width,
                CameraShakeController.Event.END_PORTAL,
                "End Portal Opening",
                "Impulse",
                "Creating an End Portal triggers this profile once for the complete portal."
        );
    }

    private void addSelectedProfileControls() {
        // The lambdas below capture this exact profile object, so a control only follows a new
        // profile after the screen is rebuilt.
        CameraShakeProfile profile = profile();
        int innerX = contentX + 12;
        int innerWidth = contentWidth - 24;
        int gap = 10;
        // With contentWidth 232: innerWidth = 208, columnWidth = (208 - 10) / 2 = 99, and the
        // right column starts 109 px after innerX.
        int columnWidth = (innerWidth - gap) / 2;
        int rightX = innerX + columnWidth + gap;

        // The first row sits directly under the header, whose bottom edge is at navY + 42.
        int y = navY + 42;
        addToggle(
                innerX,
                y,
                columnWidth,
                "Selected Event",
                () -> profile.enabled,
                () -> profile.enabled = !profile.enabled,
                ACCENT,
                "Enable or disable only the selected event profile."
        );
        addAction(
                rightX,
                y,
                columnWidth,
                "Preview Selected",
                MOTION_ACCENT,
                () -> {
                    // The current edits are pushed before playback starts, so the preview plays
                    // with the values currently on screen.
                    applyPreview();
                    CameraShakeController.preview(selectedEvent);
                },
                "Play the selected profile immediately in the current world."
        );

        y += ROW_GAP;
        addSlider(
                innerX,
                y,
                innerWidth,
                "Event Intensity",
                0.0D,
                2.0D,
                0.01D,
                () -> profile.intensity,
                value -> profile.intensity = value,
                "%.2f",
                "Strength of this event before the global master intensity is applied."
        );

        // Fixed offsets keep these rows under the "Motion Axes" section drawn at navY + 108, whose
        // rule ends at navY + 122.
        y = navY + 128;
        addSlider(
                innerX,
                y,
                columnWidth,
                "X Amplitude",
                0.0D,
                0.35D,
                0.001D,
                () -> profile.xAmplitude,
                value -> profile.xAmplitude = value,
                "%.3f",
                "Maximum X-axis camera translation in blocks."
        );
        addSlider(
                rightX,
                y,
                columnWidth,
                "X Frequency",
                0.0D,
                30.0D,
                0.05D,
                () -> profile.xFrequency,
                value -> profile.xFrequency = value,
                "%.2f Hz",
                "How quickly the X-axis motion oscillates."
        );

        y += ROW_GAP;
        addSlider(
                innerX,
                y,
                columnWidth,
                "Y Amplitude",
                0.0D,
                0.35D,
                0.001D,
                () -> profile.yAmplitude,
                value -> profile.yAmplitude = value,
                "%.3f",
                "Maximum Y-axis camera translation in blocks."
        );
        addSlider(
                rightX,
                y,
                columnWidth,
                "Y Frequency",
                0.0D,
                30.0D,
                0.05D,
                () -> profile.yFrequency,
                value -> profile.yFrequency = value,
                "%.2f Hz",
                "How quickly the Y-axis motion oscillates."
        );

        y += ROW_GAP;
        addSlider(
                innerX,
                y,
                columnWidth,
                "Tilt Amount",
                0.0D,
                15.0D,
                0.05D,
                () -> profile.tiltAmplitude,
                value -> profile.tiltAmplitude = value,
                "%.2f deg",
                "Maximum side-to-side camera roll in degrees."
        );
        addSlider(
                rightX,
                y,
                columnWidth,
                "Tilt Speed",
                0.0D,
                30.0D,
                0.05D,
                () -> profile.tiltFrequency,
                value -> profile.tiltFrequency = value,
                "%.2f Hz",
                "How quickly the camera roll oscillates."
        );

        y = navY + 250;
        // Desert storm reuses attackSeconds and releaseSeconds but presents them as a fade in and
        // a fade out.
        String attackLabel = selectedEvent == CameraShakeController.Event.DESERT_STORM ? "Fade In" : "Attack";
        String releaseLabel = selectedEvent == CameraShakeController.Event.DESERT_STORM ? "Fade Out" : "Release";
        addSlider(
                innerX,
                y,
                columnWidth,
                attackLabel,
                0.0D,
                3.0D,
                0.01D,
                () -> profile.attackSeconds,
                value -> profile.attackSeconds = value,
                "%.2f s",
                selectedEvent == CameraShakeController.Event.DESERT_STORM
                        ? "How smoothly desert-storm shake reaches its active strength."
                        : "How quickly the impulse rises to full strength."
        );
        // The lower bound is 0.02 rather than 0, so the slider cannot set a zero release time.
        addSlider(
                rightX,
                y,
                columnWidth,
                releaseLabel,
                0.02D,
                10.0D,
                0.01D,
                () -> profile.releaseSeconds,
                value -> profile.releaseSeconds = value,
                "%.2f s",
                selectedEvent == CameraShakeController.Event.DESERT_STORM
                        ? "How smoothly desert-storm shake settles after the storm."
                        : "How long the event decays after its peak."
        );

        y += ROW_GAP;
        // Desert storm gets a single full-width threshold row; every other event gets hold, range
        // and falloff instead.
        if (selectedEvent == CameraShakeController.Event.DESERT_STORM) {
            addSlider(
                    innerX,
                    y,
                    innerWidth,
                    "Weather Threshold",
                    0.0D,
                    1.0D,
                    0.01D,
                    () -> profile.weatherThreshold,
                    value -> profile.weatherThreshold = value,
                    "%.2f",
                    "Minimum rain or storm strength before continuous desert shake begins."
            );
        } else {
            addSlider(
                    innerX,
                    y,
                    columnWidth,
                    "Peak Hold",
                    0.0D,
                    5.0D,
                    0.01D,
                    () -> profile.holdSeconds,
                    value -> profile.holdSeconds = value,
                    "%.2f s",
                    "How long the impulse remains at full strength before releasing."
            );
            addSlider(
                    rightX,
                    y,
                    columnWidth,
                    "Trigger Range",
                    0.0D,
                    512.0D,
                    1.0D,
                    () -> profile.triggerRange,
                    value -> profile.triggerRange = value,
                    "%.0f blocks",
                    "Maximum distance from the event that can affect the camera."
            );

            y += ROW_GAP;
            addSlider(
                    innerX,
                    y,
                    columnWidth,
                    "Distance Falloff",
                    0.25D,
                    4.0D,
                    0.05D,
                    () -> profile.distanceFalloff,
                    value -> profile.distanceFalloff = value,
                    "%.2f",
                    "How strongly shake fades with distance from the event."
            );
            // Only the explosion profile gets this toggle; for lightning and the end portal the
            // right cell of this row stays empty.
            if (selectedEvent == CameraShakeController.Event.EXPLOSION) {
                addToggle(
                        rightX,
                        y,
                        columnWidth,
                        "Scale By Blast Size",
                        () -> profile.scaleBySourceStrength,
                        () -> profile.scaleBySourceStrength = !profile.scaleBySourceStrength,
                        RESPONSE_ACCENT,
                        "Scale explosion shake by explosion radius as well as camera distance."
                );
            }
        }
    }

    private void addGlobalControls() {
        // Captured once like the profile above, so a reset needs a rebuild before these controls
        // follow the new object.
        CameraShakeSettings settings = settings();
        int x = globalX + 10;
        int width = GLOBAL_WIDTH - 20;

        // These offsets line up with the "Views" section at navY + 92 and the "Global Limits"
        // section at navY + 226 drawn in extractBackground.
        int y = navY + 52;
        addToggle(
                x,
                y,
                width,
                "Camera Shake",
                () -> settings.enabled,
                () -> settings.enabled = !settings.enabled,
                GLOBAL_ACCENT,
                "Master switch. Existing presets remain unchanged until this is enabled."
        );

        y = navY + 112;
        addToggle(
                x,
                y,
                width,
                "First Person",
                () -> settings.firstPerson,
                () -> settings.firstPerson = !settings.firstPerson,
                MOTION_ACCENT,
                "Allow camera shake in first-person view."
        );
        y += ROW_GAP;
        addToggle(
                x,
                y,
                width,
                "Third Person",
                () -> settings.thirdPerson,
                () -> settings.thirdPerson = !settings.thirdPerson,
                MOTION_ACCENT,
                "Allow camera shake in third-person front and back views."
        );
        y += ROW_GAP;
        addToggle(
                x,
                y,
                width,
                "Pause In Menus",
                () -> settings.pauseInMenus,
                () -> settings.pauseInMenus = !settings.pauseInMenus,
                MOTION_ACCENT,
                "Stop camera motion while another menu is open."
        );

        y = navY + 246;
        addSlider(
                x,
                y,
                width,
                "Master Intensity",
                0.0D,
                2.0D,
                0.01D,
                () -> settings.masterIntensity,
                value -> settings.masterIntensity = value,
                "%.2f",
                "Global multiplier applied after all active events are combined."
        );
        y += ROW_GAP;
        addSlider(
                x,
                y,
                width,
                "Max Translation",
                0.0D,
                0.5D,
                0.005D,
                () -> settings.maximumTranslation,
                value -> settings.maximumTranslation = value,
                "%.3f",
                "Safety cap for combined horizontal and vertical movement."
        );
        y += ROW_GAP;
        addSlider(
                x,
                y,
                width,
                "Max Tilt",
                0.0D,
                20.0D,
                0.1D,
                () -> settings.maximumTilt,
                value -> settings.maximumTilt = value,
                "%.1f deg",
                "Safety cap for combined camera roll."
        );
    }

    private void addFooterButtons() {
        // The footer sits inside the 38 px bottom pad left free by panelHeight.
        int y = height - 29;
        int gap = 8;
        // Two equal halves across the margins; on a 640 px screen each is (640 - 36 - 8) / 2 = 298
        // px wide.
        int width = (this.width - (MARGIN * 2) - gap) / 2;
        addRenderableWidget(new ActionButton(
                MARGIN,
                y,
                width,
                20,
                Component.literal("Reset Camera Shake"),
                0xFFFF8F8F,
                button -> resetDefaults()
        ));
        addRenderableWidget(new ActionButton(
                MARGIN + width + gap,
                y,
                width,
                20,
                Component.literal("Back"),
                0xFF8FA9BC,
                button -> onClose()
        ));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The superclass background is drawn first, then the three panels are filled over it.
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);

        // All three panels share the same top and height and differ only in x extent and fill
        // opacity.
        drawPanel(guiGraphics, navX, navY, navX + NAV_WIDTH, navY + panelHeight, 0xE80B111A, 0x668FA9BC);
        drawPanel(guiGraphics, contentX, navY, contentX + contentWidth, navY + panelHeight, 0xE30B111A, 0x668FA9BC);
        drawPanel(guiGraphics, globalX, navY, globalX + GLOBAL_WIDTH, navY + panelHeight, 0xEE0B111A, 0x668FA9BC);

        drawPanelHeader(guiGraphics, navX, NAV_WIDTH, "Event Profiles", "Choose what causes the shake", ACCENT);
        drawPanelHeader(guiGraphics, contentX, contentWidth, selectedEventTitle(), selectedEventMode(), selectedEventAccent());
        drawPanelHeader(guiGraphics, globalX, GLOBAL_WIDTH, "Global Camera", "Shared view and safety controls", GLOBAL_ACCENT);

        // These section y values must match the slider rows placed in addSelectedProfileControls
        // and addGlobalControls, or the headers overlap the controls.
        drawSection(guiGraphics, contentX + 12, navY + 108, contentWidth - 24, "Motion Axes", "amount + speed stay paired", MOTION_ACCENT);
        drawSection(guiGraphics, contentX + 12, navY + 230, contentWidth - 24, "Response", responseDescription(), RESPONSE_ACCENT);
        drawSection(guiGraphics, globalX + 10, navY + 92, GLOBAL_WIDTH - 20, "Views", "", MOTION_ACCENT);
        drawSection(guiGraphics, globalX + 10, navY + 226, GLOBAL_WIDTH - 20, "Global Limits", "", GLOBAL_ACCENT);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        // Title and subtitle sit at y 14 and 29, both above MAIN_TOP, where the panels begin.
        guiGraphics.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        guiGraphics.centeredText(
                font,
                "Event profiles with paired motion controls",
                width / 2,
                29,
                ACCENT
        );

        int summaryY = navY + 242;
        guiGraphics.text(font, "Selected", navX + 12, summaryY, 0xFF9FAAB5, false);
        guiGraphics.text(font, selectedEventShortTitle(), navX + 12, summaryY + 14, selectedEventAccent(), false);
        // profile() is looked up on each frame, so the status follows the toggle immediately
        // without a rebuild.
        guiGraphics.text(
                font,
                profile().enabled ? "Profile enabled" : "Profile disabled",
                navX + 12,
                summaryY + 28,
                profile().enabled ? 0xFFAAFFAA : 0xFFFF8F8F,
                false
        );

        // An empty string means no described widget is under the cursor, which is why the generic
        // instructions are shown instead.
        String hint = hoverDescription(mouseX, mouseY);
        if (hint.isBlank()) {
            hint = "Select an event, shape its horizontal, vertical, and tilt motion, then "
                    + "tune how it enters and leaves.";
        }
        guiGraphics.text(font, "Hint", navX + 12, summaryY + 54, 0xFF9FAAB5, false);
        int hintY = summaryY + 68;
        // At most five lines of 11 px, wrapped to the nav panel width minus 12 px padding on each
        // side; any text past that is dropped.
        for (String line : wrap(hint, NAV_WIDTH - 24, 5)) {
            guiGraphics.text(font, line, navX + 12, hintY, 0xFFBDBDBD, false);
            hintY += 11;
        }
    }

    @Override
    public void onClose() {
        // The latest edits are pushed once more before the parent screen is shown again.
        applyPreview();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void addEventButton(
            int x,
            int y,
            int width,
            CameraShakeController.Event event,
            String label,
            String description,
            String hoverDescription
    ) {
        // Event cards are 36 px tall, taller than CONTROL_HEIGHT, to fit a label line and a mode
        // line.
        addDescribedWidget(new EventButton(x, y, width, 36, event, label, description), hoverDescription);
    }

    private void addToggle(
            int x,
            int y,
            int width,
            String label,
            BooleanSupplier getter,
            Runnable toggle,
            int accent,
            String description
    ) {
        // The toggle is wrapped so that each press also calls applyPreview after the field flips.
        addDescribedWidget(new ToggleButton(x, y, width, CONTROL_HEIGHT, label, getter, () -> {
            toggle.run();
            applyPreview();
        }, accent), description);
    }

    private void addAction(int x, int y, int width, String label, int accent, Runnable action, String description) {
        // Unlike toggles and sliders, actions do not call applyPreview on their own; the given
        // Runnable must do it if needed.
        addDescribedWidget(new ActionButton(
                x,
                y,
                width,
                CONTROL_HEIGHT,
                Component.literal(label),
                accent,
                button -> action.run()
        ), description);
    }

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
        addDescribedWidget(new LabeledSlider(x, y, width, label, min, max, step, getter, setter, format), description);
    }

    private void selectEvent(CameraShakeController.Event event) {
        // Pressing the already selected card returns early, so no rebuild happens.
        if (event == selectedEvent) {
            return;
        }
        selectedEvent = event;
        // The rebuild is required because the centre controls captured the previous event's
        // profile.
        rebuildWidgets();
    }

    private void resetDefaults() {
        // The whole settings object is replaced, so the existing widgets still hold the old
        // objects until rebuildWidgets runs below; when defaults has no camera shake settings, a
        // new CameraShakeSettings is used.
        editing.cameraShake = defaults.cameraShake == null
                ? new CameraShakeSettings()
                : defaults.cameraShake.copy();
        applyPreview();
        rebuildWidgets();
    }

    /**
     * Fills only the missing pieces, each event with its own default profile, and leaves existing
     * values untouched.
     */
    private void ensureSettings() {
        if (editing.cameraShake == null) {
            editing.cameraShake = new CameraShakeSettings();
        }
        CameraShakeSettings settings = editing.cameraShake;
        if (settings.lightning == null) {
            settings.lightning = CameraShakeProfile.lightningDefaults();
        }
        if (settings.explosion == null) {
            settings.explosion = CameraShakeProfile.explosionDefaults();
        }
        if (settings.desertStorm == null) {
            settings.desertStorm = CameraShakeProfile.desertStormDefaults();
        }
        if (settings.endPortal == null) {
            settings.endPortal = CameraShakeProfile.endPortalDefaults();
        }
    }

    /**
     * Going through ensureSettings means callers never see a null settings object, even if
     * editing.cameraShake was cleared elsewhere.
     */
    private CameraShakeSettings settings() {
        ensureSettings();
        return editing.cameraShake;
    }

    private CameraShakeProfile profile() {
        CameraShakeSettings settings = settings();
        // Switch expressions over an enum must cover every constant, so adding an Event requires
        // new cases here and in the other switches below.
        return switch (selectedEvent) {
            case LIGHTNING -> settings.lightning;
            case EXPLOSION -> settings.explosion;
            case DESERT_STORM -> settings.desertStorm;
            case END_PORTAL -> settings.endPortal;
        };
    }

    private String selectedEventTitle() {
        return switch (selectedEvent) {
            case LIGHTNING -> "Lightning / Thunder";
            case EXPLOSION -> "Explosion";
            case DESERT_STORM -> "Desert Storm";
            case END_PORTAL -> "End Portal Opening";
        };
    }

    private String selectedEventShortTitle() {
        return switch (selectedEvent) {
            case LIGHTNING -> "Lightning";
            case EXPLOSION -> "Explosion";
            case DESERT_STORM -> "Desert storm";
            case END_PORTAL -> "End Portal";
        };
    }

    /**
     * Desert storm is the only event treated as continuous; the other three share the impulse
     * wording.
     */
    private String selectedEventMode() {
        return selectedEvent == CameraShakeController.Event.DESERT_STORM
                ? "Continuous weather response"
                : "One-shot impulse response";
    }

    private String responseDescription() {
        return selectedEvent == CameraShakeController.Event.DESERT_STORM
                ? "fade in, fade out, and weather trigger"
                : "attack, release, hold, and distance";
    }

    /**
     * Same mapping as eventAccent further down; the two need to stay in step so the header and the
     * card use the same colour.
     */
    private int selectedEventAccent() {
        return switch (selectedEvent) {
            case LIGHTNING -> ACCENT;
            case EXPLOSION -> 0xFFFF8F8F;
            case DESERT_STORM -> 0xFFFFB36B;
            case END_PORTAL -> GLOBAL_ACCENT;
        };
    }

    /**
     * The single path by which edits reach ExperimentalConfigManager; toggles, sliders, reset,
     * preview and close all call it.
     */
    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    private void drawPanelHeader(
            GuiGraphicsExtractor guiGraphics,
            int x,
            int width,
            String title,
            String subtitle,
            int accent
    ) {
        // The header band covers rows navY + 1 to navY + 41, and its last row is repainted in the
        // accent at 55% alpha as an underline.
        guiGraphics.fill(x + 1, navY + 1, x + width - 1, navY + 42, 0xEE1C2633);
        guiGraphics.fill(x + 1, navY + 41, x + width - 1, navY + 42, alphaColor(accent, 0.55F));
        // Text is trimmed to width - 24, leaving 12 px of padding on each side.
        guiGraphics.text(font, trimToWidth(title, width - 24), x + 12, navY + 11, 0xFFFFFFFF, false);
        guiGraphics.text(font, trimToWidth(subtitle, width - 24), x + 12, navY + 25, 0xFF9FAAB5, false);
    }

    private void drawSection(
            GuiGraphicsExtractor guiGraphics,
            int x,
            int y,
            int width,
            String title,
            String subtitle,
            int accent
    ) {
        guiGraphics.text(font, title, x, y, accent, false);
        // The subtitle starts 12 px after the title; its width budget subtracts 18 and is clamped
        // at zero so a long title never gives a negative width.
        int titleWidth = font.width(title);
        if (!subtitle.isBlank()) {
            guiGraphics.text(
                    font,
                    trimToWidth(subtitle, Math.max(0, width - titleWidth - 18)),
                    x + titleWidth + 12,
                    y + 1,
                    0xFF9FAAB5,
                    false
            );
        }
        // A 1 px rule 13 px below the section's top y, at 30% alpha.
        guiGraphics.fill(x, y + 13, x + width, y + 14, alphaColor(accent, 0.30F));
    }

    private void drawPanel(
            GuiGraphicsExtractor guiGraphics,
            int left,
            int top,
            int right,
            int bottom,
            int fill,
            int border
    ) {
        // Fill first, then four 1 px border strips along the top, bottom, left and right edges.
        guiGraphics.fill(left, top, right, bottom, fill);
        guiGraphics.fill(left, top, right, top + 1, border);
        guiGraphics.fill(left, bottom - 1, right, bottom, border);
        guiGraphics.fill(left, top, left + 1, bottom, border);
        guiGraphics.fill(right - 1, top, right, bottom, border);
    }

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
        // Selected takes precedence over hovered; a card that is both uses the selected colours.
        int fill = selected ? 0xEE243040 : hovered ? 0xEE202835 : 0xDD111722;
        int border = selected ? 0xFFE4EEFF : hovered ? 0xAAE4EEFF : 0x667B8795;
        guiGraphics.fill(x, y, right, bottom, fill);
        // A 3 px accent strip on the left whose alpha steps from 0.40 (idle) to 0.70 (hovered) to
        // 0.95 (selected).
        guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, selected ? 0.95F : hovered ? 0.70F : 0.40F));
        guiGraphics.fill(x, y, right, y + 1, border);
        guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, selected ? 0.90F : 0.48F));
        guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, 0.52F));
    }

    /**
     * Replaces the alpha byte and keeps RGB; for example ACCENT with alpha 0.55 gives
     * round(140.25) = 140 = 0x8C, so 0x8CFFD66B; the clamp keeps alphas outside 0 to 1 inside one
     * byte.
     */
    private static int alphaColor(int color, float alpha) {
        int resolved = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        return resolved << 24 | (color & 0x00FFFFFF);
    }

    /**
     * Maps a value onto 0 to 1; X Amplitude 0.175 in the range 0 to 0.35 gives 0.5. An empty or
     * inverted range returns 0 rather than dividing by zero or a negative width.
     */
    private static double normalize(double value, double min, double max) {
        if (max <= min) {
            return 0.0D;
        }
        return Mth.clamp((value - min) / (max - min), 0.0D, 1.0D);
    }

    /**
     * Colours a slider by its position: below 0.34 uses RESPONSE_ACCENT, below 0.67 uses
     * MOTION_ACCENT, otherwise ACCENT; a slider at 0.5 is drawn in MOTION_ACCENT.
     */
    private static int valueAccent(float value) {
        if (value < 0.34F) {
            return RESPONSE_ACCENT;
        }
        if (value < 0.67F) {
            return MOTION_ACCENT;
        }
        return ACCENT;
    }

    /**
     * The hover entry is recorded before the widget is added, and the widget is returned for
     * chaining.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Bounds are half-open, so the right and bottom edge pixels are outside; hidden widgets are
     * skipped and the first match in insertion order wins.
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
     * Greedy wrap: takes the longest prefix that fits the width and, if the text was cut, backs up
     * to the last space, but only when that space is past index 8; otherwise the cut is kept
     * mid-word to avoid a very short line.
     */
    private List<String> wrap(String text, int width, int maxLines) {
        List<String> lines = new ArrayList<>();
        // A null text is treated as empty and yields no lines.
        String remaining = text == null ? "" : text;
        while (!remaining.isBlank() && lines.size() < maxLines) {
            String line = font.plainSubstrByWidth(remaining, width);
            if (line.length() < remaining.length()) {
                int split = line.lastIndexOf(' ');
                if (split > 8) {
                    line = line.substring(0, split);
                }
            }
            lines.add(line.trim());
            // Advances by the untrimmed line length, then trims, so the space at a break is not
            // carried to the start of the next line.
            remaining = remaining.substring(Math.min(remaining.length(), line.length())).trim();
        }
        return lines;
    }

    /**
     * Text that fits is returned unchanged; otherwise room for "..." is reserved first, clamped at
     * zero, so the result with the dots still fits the width.
     */
    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    /**
     * Clicking a card calls selectEvent with its event; the card draws a title line and a smaller
     * mode line.
     */
    private final class EventButton extends Button {
        private final CameraShakeController.Event event;
        private final String label;
        private final String description;

        private EventButton(
                int x,
                int y,
                int width,
                int height,
                CameraShakeController.Event event,
                String label,
                String description
        ) {
            super(
                    x,
                    y,
                    width,
                    height,
                    Component.literal(label),
                    button -> selectEvent(event),
                    DEFAULT_NARRATION
            );
            this.event = event;
            this.label = label;
            this.description = description;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Selection is read from the outer screen's field on each frame instead of being
            // stored in the button.
            boolean selected = selectedEvent == event;
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), eventAccent(event), selected, isHoveredOrFocused());
            // The selected card gets a "> " prefix, trimmed together with the label so the pair
            // still fits.
            guiGraphics.text(
                    font,
                    trimToWidth((selected ? "> " : "") + label, getWidth() - 18),
                    getX() + 9,
                    getY() + 7,
                    selected ? 0xFFFFFFFF : 0xFFE8EDF5,
                    false
            );
            guiGraphics.text(
                    font,
                    trimToWidth(description, getWidth() - 18),
                    getX() + 9,
                    getY() + 20,
                    selected ? eventAccent(event) : 0xFF9FAAB5,
                    false
            );
        }
    }

    /**
     * Must match selectedEventAccent so each card and its centre panel header share one colour.
     */
    private int eventAccent(CameraShakeController.Event event) {
        return switch (event) {
            case LIGHTNING -> ACCENT;
            case EXPLOSION -> 0xFFFF8F8F;
            case DESERT_STORM -> 0xFFFFB36B;
            case END_PORTAL -> GLOBAL_ACCENT;
        };
    }

    /**
     * Holds no on/off state of its own; the getter is read on every frame, so the display follows
     * the config after a reset or any other change.
     */
    private final class ToggleButton extends Button {
        private final String label;
        private final BooleanSupplier getter;
        private final int accent;

        private ToggleButton(
                int x,
                int y,
                int width,
                int height,
                String label,
                BooleanSupplier getter,
                Runnable toggle,
                int accent
        ) {
            // The press handler is the wrapped Runnable from addToggle, which flips the field and
            // then pushes the preview.
            super(x, y, width, height, Component.literal(label), button -> toggle.run(), DEFAULT_NARRATION);
            this.label = label;
            this.getter = getter;
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean on = getter.getAsBoolean();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, on, isHoveredOrFocused());
            // Renders for example "First Person: ON"; the ON state is drawn with the card's
            // selected styling.
            String text = label + ": " + (on ? "ON" : "OFF");
            guiGraphics.centeredText(
                    font,
                    trimToWidth(text, getWidth() - 10),
                    getX() + getWidth() / 2,
                    getY() + 7,
                    on ? 0xFFFFFFFF : 0xFFBDBDBD
            );
        }
    }

    /**
     * Always drawn unselected; only hover or focus changes its look.
     */
    private final class ActionButton extends Button {
        private final int accent;

        private ActionButton(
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
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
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
     * Shows a 0 to 1 slider position that applyValue maps to a min to max config value, snapped to
     * step.
     */
    private final class LabeledSlider extends AbstractSliderButton {
        private final String label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final String format;

        private LabeledSlider(
                int x,
                int y,
                int width,
                String label,
                double min,
                double max,
                double step,
                DoubleSupplier getter,
                DoubleConsumer setter,
                String format
        ) {
            // The superclass is given an empty message because label and format are not assigned
            // yet; updateMessage is called once the fields are set.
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
        public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // The position is re-derived from the config on every frame, so a reset or a snapped
            // value moves the knob to the stored value.
            this.value = normalize(getter.getAsDouble(), min, max);
            updateMessage();
            int accent = valueAccent((float) this.value);
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, isHoveredOrFocused());
            int barX = getX() + 8;
            int barY = getY() + getHeight() - 6;
            int barWidth = getWidth() - 16;
            // Marker x is proportional to the position; for barWidth 83 at 0.5, round(41.5) = 42
            // px from barX.
            int markerX = barX + Math.round(barWidth * (float) this.value);
            guiGraphics.fill(barX, barY, barX + barWidth, barY + 3, 0xFF05070B);
            guiGraphics.fill(barX, barY, markerX, barY + 3, accent);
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

        @Override
        public boolean keyPressed(KeyEvent event) {
            // The stored value is sampled before the key is handled so the check below can see
            // whether the key changed it.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // A whole step is converted to slider units; X Amplitude's step of 0.001 over a
                // range of 0.35 moves the position by about 0.00286.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // Locale.ROOT keeps a dot as the decimal separator whatever the system locale is,
            // giving for example "X Frequency: 12.35 Hz".
            setMessage(Component.literal(label + ": " + String.format(Locale.ROOT, format, getter.getAsDouble())));
        }

        @Override
        protected void applyValue() {
            // Maps the position back to the config range; Trigger Range at 0.25 gives 0 + 512 *
            // 0.25 = 128, and X Amplitude at 0.5 gives 0.175, which rounds to 175 steps of 0.001.
            double resolved = min + ((max - min) * value);
            if (step > 0.0D) {
                resolved = Math.round(resolved / step) * step;
            }
            // The clamp keeps step rounding from leaving the allowed range before the value is
            // stored and pushed by applyPreview.
            setter.accept(Mth.clamp(resolved, min, max));
            applyPreview();
            updateMessage();
        }
    }

    /**
     * Pairs each registered widget with the hint text shown while the cursor is over it.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {
    }
}

/*
 * Provides a full-page screen that edits the water-reflection fields of one shared
 * ExperimentalConfig in place and pushes every change to ExperimentalConfigManager.preview as it
 * happens. init() rebuilds all widgets for the selected section and is re-entered whenever the
 * section, quality preset or defaults change, so slider positions always start from current config
 * values. Sliders write through DoubleConsumer setters and toggle buttons flip fields directly;
 * refreshLabels then re-derives button captions and the enabled state of style-dependent sliders.
 * Cancel and Escape copy the construction-time snapshot back into the config and preview it, Save
 * previews the edited values as they are, and both then return to the parent screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.WaterReflectionRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
 * Dedicated full-page settings screen for Experimental Water Reflections.
 *
 * <p>Every edit is mirrored into
 * {@link ExperimentalConfigManager#preview(ExperimentalConfig)} so the effect can be inspected
 * while the screen remains open.</p>
 */
public final class ExperimentalWaterReflectionConfigScreen extends FixedScaleScreen {
    /**
     * Layout constants: the panel starts PANEL_MARGIN pixels from each side and PANEL_TOP from the
     * top, the footer band reserves FOOTER_HEIGHT at the bottom, and ROW_GAP is the vertical step
     * between control rows.
     */
    private static final int PANEL_MARGIN = 34;
    private static final int PANEL_TOP = 66;
    private static final int FOOTER_HEIGHT = 42;
    private static final int ROW_GAP = 31;
    private static final int ACCENT = 0xFF69D8F0;
    private static final int TERRAIN_ACCENT = 0xFF8FD39A;
    private static final int MOTION_ACCENT = 0xFF7CA9FF;
    private static final int WARNING_ACCENT = 0xFFFFB36B;

    private final Screen parent;
    /**
     * The live config object, mutated directly by every control; it is never replaced, so callers
     * holding the same reference see edits immediately.
     */
    private final ExperimentalConfig editing;
    /**
     * Set from editing.copy() at construction; cancelAndClose restores the water fields from it.
     */
    private final ExperimentalConfig original;
    /**
     * Source for the Reset button; only its water fields are read, through copyWaterSettings.
     */
    private final ExperimentalConfig defaults;
    /**
     * Widgets registered with a hover description; both hoverDescription and refreshLabels walk
     * this list, so it must be cleared on every rebuild.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Sliders that only apply to the Muted Specular style; refreshMutedControlState toggles their
     * active flag together.
     */
    private final List<AbstractWidget> mutedOnlyWidgets = new ArrayList<>();
    /**
     * Blank means the renderer reported no obstacle; any other value is shown as the status line
     * and blocks turning reflections on.
     */
    private final String availabilityReason;
    /**
     * Survives init() calls, so rebuilding the screen keeps the current section; starts on
     * CORE_LOOK.
     */
    private Section section = Section.CORE_LOOK;
    /**
     * Only set while CORE_LOOK is shown; null in every other section, which refreshLabels checks
     * before use.
     */
    private Button enabledButton;

    private ExperimentalWaterReflectionConfigScreen(
            Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Water Reflections"));
        this.parent = parent;
        this.editing = editing;
        this.original = editing.copy();
        this.defaults = defaults;
        // Resolved once here, so the availability status stays fixed while the screen is open.
        this.availabilityReason = resolveAvailabilityReason();
    }

    /** Creates the dedicated settings screen. */
    public static Screen create(
            Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalWaterReflectionConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // Runs before any layout math below reads width and height.
        applyFixedScaleDimensions();
        // Clearing widgets and both lists first is what makes re-calling init() safe; without it
        // each section switch would stack duplicate widgets and stale hover entries.
        clearWidgets();
        describedWidgets.clear();
        mutedOnlyWidgets.clear();
        enabledButton = null;

        // Example at width 640: panelWidth 572, contentX 200, contentWidth 406, innerX 216,
        // innerWidth 374, columnWidth (374 - 10) / 2 = 182 and rightX 408, giving two 182-pixel
        // columns with a 10-pixel gap.
        int panelX = PANEL_MARGIN;
        int panelWidth = width - PANEL_MARGIN * 2;
        int navWidth = 154;
        int gap = 12;
        int contentX = panelX + navWidth + gap;
        int contentWidth = panelWidth - navWidth - gap;
        int innerX = contentX + 16;
        int innerWidth = contentWidth - 32;
        int columnGap = 10;
        int columnWidth = (innerWidth - columnGap) / 2;
        int rightX = innerX + columnWidth + columnGap;
        int y = PANEL_TOP + 54;

        int navX = panelX + 10;
        int navY = PANEL_TOP + 46;
        // One navigation button per Section, 27 pixels apart; the selected one is prefixed with ">
        // " so the marker appears only after init() rebuilds the labels.
        for (Section value : Section.values()) {
            // Copied to a separate local so the lambda captures the button's own section value.
            Section selected = value;
            Button sectionButton = Button.builder(
                    Component.literal((section == value ? "> " : "") + value.title),
                    button -> {
                        section = selected;
                        // Rebuilding is how the content area switches sections; the new section's
                        // controls are created from current config values.
                        init();
                    })
                    .bounds(navX, navY, navWidth - 20, 22)
                    .build();
            addRenderableWidget(sectionButton);
            navY += 27;
        }

        // The quality buttons sit 25 pixels below the last section button; with four sections navY
        // ends at 66 + 46 + 108 = 220, so the first preset is at y 245.
        int qualityY = navY + 25;
        addRenderableWidget(Button.builder(Component.literal("Low"), button -> applyQuality(Quality.LOW))
                .bounds(navX, qualityY, navWidth - 20, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Medium"), button -> applyQuality(Quality.MEDIUM))
                .bounds(navX, qualityY + 24, navWidth - 20, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("High"), button -> applyQuality(Quality.HIGH))
                .bounds(navX, qualityY + 48, navWidth - 20, 20)
                .build());

        switch (section) {
            case CORE_LOOK -> {
                enabledButton = addDescribed(Button.builder(Component.empty(), button -> {
                    // Turning reflections off is always allowed; turning them on is only allowed
                    // while no availability reason is set, matching the active flag computed
                    // below.
                    if (editing.waterReflectionsEnabled || availabilityReason.isBlank()) {
                        editing.waterReflectionsEnabled = !editing.waterReflectionsEnabled;
                        refreshLabels();
                        applyPreview();
                    }
                })
                        .bounds(innerX, y, innerWidth, 22)
                        .build(),
                        "Master switch. Requires Sodium and is suspended while an Iris shader pack is active.");
                enabledButton.active = availabilityReason.isBlank() || editing.waterReflectionsEnabled;
                y += ROW_GAP + 4;
                addDescribed(Button.builder(Component.empty(), button -> {
                    // Two-way toggle: a style of 1 becomes 0, and any other stored value becomes
                    // 1.
                    editing.waterReflectionStyle = isMutedSpecularStyle() ? 0 : 1;
                    refreshLabels();
                    applyPreview();
                })
                        .bounds(innerX, y, innerWidth, 22)
                        .build(),
                        "Select the reflection art direction. Muted Specular emphasizes silver highlights, depth, "
                                + "and restrained color; Color Mirror preserves the original colorful mirror look.");
                y += ROW_GAP;
                addSlider(innerX, y, columnWidth, "Overall Strength", 0.0, 1.0, 0.01,
                        () -> editing.waterReflectionStrength, value -> editing.waterReflectionStrength = value,
                        "%.2f", "Final reflection intensity before Minecraft fog and water transparency.");
                addSlider(rightX, y, columnWidth, "Terrain Strength", 0.0, 1.0, 0.01,
                        () -> editing.waterReflectionTerrainStrength, value -> editing.waterReflectionTerrainStrength = value,
                        "%.2f", "Strength of rasterized solid and cutout terrain in the reflection.");
                y += ROW_GAP;
                addSlider(innerX, y, columnWidth, "Sky & Clouds", 0.0, 1.0, 0.01,
                        () -> editing.waterReflectionSkyStrength, value -> editing.waterReflectionSkyStrength = value,
                        "%.2f", "Strength of the procedural sky, celestial bodies, stars, and cloud reflection.");
                addSlider(rightX, y, columnWidth, "Grazing Boost", 0.0, 1.0, 0.01,
                        () -> editing.waterReflectionGrazingBoost, value -> editing.waterReflectionGrazingBoost = value,
                        "%.2f", "Raises reflection visibility when looking across the water instead of straight down.");
                y += ROW_GAP;
                // Muted-only sliders stay on the page in both styles but are greyed out unless the
                // style is 1.
                addMutedSlider(innerX, y, columnWidth, "Color Saturation", 0.0, 1.0, 0.01,
                        () -> editing.waterReflectionColorSaturation, value -> editing.waterReflectionColorSaturation = value,
                        "%.2f", "Muted Specular only: amount of reflected scene color retained in the otherwise silver-toned highlight.");
                addMutedSlider(rightX, y, columnWidth, "Contrast", 0.5, 2.0, 0.01,
                        () -> editing.waterReflectionContrast, value -> editing.waterReflectionContrast = value,
                        "%.2f", "Muted Specular only: separation between dim water-body tones and bright reflected highlights.");
                y += ROW_GAP;
                addDescribed(Button.builder(Component.empty(), button -> {
                    // Any value other than 16, including unexpected ones, becomes 16; only 16 goes
                    // to 32.
                    editing.waterReflectionPixelResolution = editing.waterReflectionPixelResolution == 16 ? 32 : 16;
                    refreshLabels();
                    applyPreview();
                })
                        .bounds(innerX, y, innerWidth, 22)
                        .build(),
                        "World-anchored reflection cells per block. 16 is chunkier and faster; 32 is finer.");
            }
            case MOTION_WAKES -> {
                addSlider(innerX, y, columnWidth, "Motion Amount", 0.0, 1.0, 0.01,
                        () -> editing.waterReflectionMotionStrength, value -> editing.waterReflectionMotionStrength = value,
                        "%.2f", "How far gentle ambient waves move the reflected image without moving water geometry.");
                addSlider(rightX, y, columnWidth, "Motion Scale", 0.25, 4.0, 0.05,
                        () -> editing.waterReflectionMotionScale, value -> editing.waterReflectionMotionScale = value,
                        "%.2f", "World-space size of the two ambient reflection wave bands.");
                y += ROW_GAP;
                addSlider(innerX, y, columnWidth, "Motion Speed", 0.0, 4.0, 0.05,
                        () -> editing.waterReflectionMotionSpeed, value -> editing.waterReflectionMotionSpeed = value,
                        "%.2f", "Animation speed of the ambient reflection waves.");
                addSlider(rightX, y, columnWidth, "Direction", 0.0, 360.0, 5.0,
                        () -> editing.waterReflectionMotionDirection, value -> editing.waterReflectionMotionDirection = value,
                        "%.0f°", "World-space direction in which the ambient reflection pattern drifts.");
                y += ROW_GAP;
                addSlider(innerX, y, columnWidth, "Wake Influence", 0.0, 1.0, 0.01,
                        () -> editing.waterReflectionWakeInfluence, value -> editing.waterReflectionWakeInfluence = value,
                        "%.2f", "How strongly active Reactive Water gradients bend reflected terrain and sky.");
                addSlider(rightX, y, columnWidth, "Foam Suppression", 0.0, 1.0, 0.01,
                        () -> editing.waterReflectionFoamSuppression, value -> editing.waterReflectionFoamSuppression = value,
                        "%.2f", "How strongly wake foam breaks up and suppresses the reflection beneath it.");
                y += ROW_GAP;
                addMutedSlider(innerX, y, columnWidth, "Roughness", 0.0, 1.0, 0.01,
                        () -> editing.waterReflectionSurfaceRoughness, value -> editing.waterReflectionSurfaceRoughness = value,
                        "%.2f", "Muted Specular only: broadens and softens the reflected highlight while retaining the pixel grid.");
                addMutedSlider(rightX, y, columnWidth, "Ripple Stretch", 0.0, 1.0, 0.01,
                        () -> editing.waterReflectionRippleStretch, value -> editing.waterReflectionRippleStretch = value,
                        "%.2f", "Muted Specular only: stretches bright reflection fragments along the ambient wave direction.");
            }
            case DEPTH_SUN -> {
                addMutedSlider(innerX, y, columnWidth, "Absorption", 0.0, 1.5, 0.01,
                        () -> editing.waterReflectionDepthAbsorption, value -> editing.waterReflectionDepthAbsorption = value,
                        "%.2f", "Muted Specular only: darkens and desaturates the visible water body as apparent depth increases.");
                addMutedSlider(rightX, y, columnWidth, "Shallow Clarity", 0.0, 1.0, 0.01,
                        () -> editing.waterReflectionShallowClarity, value -> editing.waterReflectionShallowClarity = value,
                        "%.2f", "Muted Specular only: preserves Minecraft water color and clarity in shallow areas.");
                y += ROW_GAP;
                addMutedSlider(innerX, y, columnWidth, "Body Saturation", 0.0, 1.0, 0.01,
                        () -> editing.waterReflectionBodySaturation, value -> editing.waterReflectionBodySaturation = value,
                        "%.2f", "Muted Specular only: color retained in the water body beneath the reflected highlight.");
                addMutedSlider(rightX, y, columnWidth, "Body Darkness", 0.0, 1.0, 0.01,
                        () -> editing.waterReflectionBodyDarkness, value -> editing.waterReflectionBodyDarkness = value,
                        "%.2f", "Muted Specular only: depth-driven darkening of the water body without changing reflection brightness.");
                y += ROW_GAP;
                addMutedSlider(innerX, y, columnWidth, "Sun Glitter", 0.0, 1.5, 0.01,
                        () -> editing.waterReflectionSunGlintStrength, value -> editing.waterReflectionSunGlintStrength = value,
                        "%.2f", "Muted Specular only: strength of pixelated sun glitter across favorably angled ripples.");
                addMutedSlider(rightX, y, columnWidth, "Sharpness", 0.0, 1.0, 0.01,
                        () -> editing.waterReflectionSunGlintSharpness, value -> editing.waterReflectionSunGlintSharpness = value,
                        "%.2f", "Muted Specular only: concentrates sun glitter into smaller, brighter reflection fragments.");
            }
            case ADVANCED -> {
                addDescribed(Button.builder(Component.empty(), button -> {
                    editing.waterReflectionCloudsEnabled = !editing.waterReflectionCloudsEnabled;
                    refreshLabels();
                    applyPreview();
                })
                        .bounds(innerX, y, columnWidth, 22)
                        .build(),
                        "Include Shine and vanilla-style cloud layers in the procedural reflection background.");
                addDescribed(Button.builder(Component.empty(), button -> {
                    // Cycles through 256, 512 and 1024 via nextCaptureResolution.
                    editing.waterReflectionCaptureResolution = nextCaptureResolution(editing.waterReflectionCaptureResolution);
                    refreshLabels();
                    applyPreview();
                })
                        .bounds(rightX, y, columnWidth, 22)
                        .build(),
                        "Long-edge resolution of the low-resolution rasterized terrain target.");
                y += ROW_GAP;
                addSlider(innerX, y, columnWidth, "Capture Range", 32.0, 160.0, 1.0,
                        () -> editing.waterReflectionRange, value -> editing.waterReflectionRange = (int)Math.round(value),
                        "%.0f", "Maximum block range used to collect built Sodium terrain sections for reflection.");
                addDescribed(Button.builder(Component.empty(), button -> {
                    // Cycles through 1, 2 and 4 via nextUpdateInterval.
                    editing.waterReflectionUpdateInterval = nextUpdateInterval(editing.waterReflectionUpdateInterval);
                    refreshLabels();
                    applyPreview();
                })
                        .bounds(rightX, y, columnWidth, 22)
                        .build(),
                        "Rebuild the rasterized terrain target every one, two, or four frames.");
                y += ROW_GAP;
                addSlider(innerX, y, columnWidth, "Focus Stability", 0.0, 1.0, 0.01,
                        () -> editing.waterReflectionFocusStability, value -> editing.waterReflectionFocusStability = value,
                        "%.2f", "Resistance to switching the dominant reflected water elevation when several surfaces are visible.");
                addSlider(rightX, y, columnWidth, "Height Tolerance", 0.25, 1.0, 0.025,
                        () -> editing.waterReflectionHeightTolerance, value -> editing.waterReflectionHeightTolerance = value,
                        "%.3f", "Vertical distance from the focused water plane over which terrain reflection fades out.");
            }
        }

        // The footer row holds three equal buttons centred on the screen; example with panelWidth
        // 572: footerWidth = min(128, 556 / 3 = 185) = 128, total row width 128 * 3 + 16 = 400, so
        // footerX = 320 - 200 = 120 at width 640.
        int footerY = height - FOOTER_HEIGHT + 12;
        int footerGap = 8;
        int footerWidth = Math.min(128, (panelWidth - footerGap * 2) / 3);
        int footerX = width / 2 - ((footerWidth * 3) + (footerGap * 2)) / 2;
        addRenderableWidget(Button.builder(Component.literal("Reset"), button -> resetDefaults())
                .bounds(footerX, footerY, footerWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Save"), button -> saveAndClose())
                .bounds(footerX + footerWidth + footerGap, footerY, footerWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> cancelAndClose())
                .bounds(footerX + (footerWidth + footerGap) * 2, footerY, footerWidth, 20)
                .build());
        // Must come last so the empty-caption buttons built above get their text and the muted
        // sliders get their active state.
        refreshLabels();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int panelX = PANEL_MARGIN;
        int panelWidth = width - PANEL_MARGIN * 2;
        // Panel body spans from PANEL_TOP down to the footer band, with a 2-pixel accent strip
        // along its top edge.
        graphics.fill(panelX, PANEL_TOP, panelX + panelWidth, height - FOOTER_HEIGHT, 0xE50B111A);
        graphics.fill(panelX, PANEL_TOP, panelX + panelWidth, PANEL_TOP + 2, ACCENT);
        // Vertical divider at x offset 154, the same as the navigation column width used in
        // init().
        graphics.fill(panelX + 154, PANEL_TOP + 35, panelX + 155, height - FOOTER_HEIGHT - 10, 0x445C7184);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 7, 0xFFFFFFFF);

        // Warning banner drawn every frame between the title and the panel, with a one-pixel
        // accent line on top.
        graphics.fill(PANEL_MARGIN, 19, width - PANEL_MARGIN, 45, 0x663A2512);
        graphics.fill(PANEL_MARGIN, 19, width - PANEL_MARGIN, 20, WARNING_ACCENT);
        graphics.centeredText(font,
                "EXPERIMENTAL & OPTIONAL: This feature is disabled by default because it is unfinished and may produce visual glitches.",
                width / 2, 22, WARNING_ACCENT);
        graphics.centeredText(font,
                "It currently receives limited development. Enable it only if you want to experiment.",
                width / 2, 34, 0xFFFFD6A0);
        // The status line turns green when no availability reason is set and uses the warning
        // color otherwise.
        String status = availabilityReason.isBlank() ? "Ready: Sodium raster capture available" : availabilityReason;
        graphics.centeredText(font, status, width / 2, 50,
                availabilityReason.isBlank() ? 0xFF8FE7B0 : WARNING_ACCENT);

        int panelX = PANEL_MARGIN;
        graphics.text(font, "Sections", panelX + 12, PANEL_TOP + 14, 0xFFFFFFFF, false);
        // The heading's y tracks the section count: 66 + 54 + 4 * 27 = 228, just above the first
        // quality button at 245.
        graphics.text(font, "Quality", panelX + 12, PANEL_TOP + 54 + Section.values().length * 27,
                0xFFFFD66B, false);
        // Section heading and description are drawn at panelX + 174, inside the content area that
        // begins at panelX + 166.
        graphics.text(font, section.title, panelX + 174, PANEL_TOP + 15, section.accent, false);
        graphics.text(font, section.description, panelX + 174, PANEL_TOP + 29, 0xFF9FAAB5, false);

        // Only the first described widget under the cursor supplies text; hovering navigation,
        // quality or footer buttons shows nothing because they are not registered with
        // descriptions.
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            // Trimmed to the panel width minus 12 so long descriptions end in an ellipsis instead
            // of running off screen.
            graphics.centeredText(font, trimToWidth(description, width - PANEL_MARGIN * 2 - 12),
                    width / 2, height - FOOTER_HEIGHT - 2, 0xFFBDBDBD);
        }
    }

    @Override
    public void onClose() {
        // Closing through Escape discards edits the same way the Cancel button does.
        cancelAndClose();
    }

    private void refreshLabels() {
        if (enabledButton != null) {
            // The suffix marks the switch while an availability reason exists; the button stays
            // clickable in that case only so reflections can be switched off.
            String suffix = availabilityReason.isBlank() ? "" : " (unavailable)";
            enabledButton.setMessage(Component.literal(
                    "Water Reflections: " + (editing.waterReflectionsEnabled ? "ON" : "OFF") + suffix));
            enabledButton.active = availabilityReason.isBlank() || editing.waterReflectionsEnabled;
        }

        for (DescribedWidget described : describedWidgets) {
            // Anything that is not a Button is skipped, and the enabled button was already handled
            // above.
            Button button = described.widget() instanceof Button candidate ? candidate : null;
            if (button == null || button == enabledButton) {
                continue;
            }
            String description = described.description();
            // Buttons are matched by the start of their hover description, so editing the first
            // words of one of those description strings in init() leaves that button without a
            // caption.
            if (description.startsWith("Select the reflection art direction")) {
                button.setMessage(Component.literal("Style: "
                        + (isMutedSpecularStyle() ? "Muted Specular" : "Color Mirror")));
            } else if (description.startsWith("World-anchored reflection cells")) {
                button.setMessage(Component.literal(
                        "Pixel Grid: " + editing.waterReflectionPixelResolution + "x"
                                + editing.waterReflectionPixelResolution));
            } else if (description.startsWith("Include Shine and vanilla-style cloud")) {
                button.setMessage(Component.literal(
                        "Reflected Clouds: " + (editing.waterReflectionCloudsEnabled ? "ON" : "OFF")));
            } else if (description.startsWith("Long-edge resolution")) {
                button.setMessage(Component.literal(
                        "Capture: " + editing.waterReflectionCaptureResolution));
            } else if (description.startsWith("Rebuild the rasterized terrain")) {
                button.setMessage(Component.literal(
                        "Update: every " + editing.waterReflectionUpdateInterval
                                + (editing.waterReflectionUpdateInterval == 1 ? " frame" : " frames")));
            }
        }
        // Runs after every label refresh so a style toggle immediately enables or greys out the
        // muted-only sliders.
        refreshMutedControlState();
    }

    private void applyQuality(Quality quality) {
        // The preset only writes the four capture-related fields; the saved enabled flag is
        // written back afterwards.
        boolean enabled = editing.waterReflectionsEnabled;
        editing.waterReflectionCaptureResolution = quality.captureResolution;
        editing.waterReflectionRange = quality.range;
        editing.waterReflectionUpdateInterval = quality.updateInterval;
        editing.waterReflectionPixelResolution = quality.pixelResolution;
        editing.waterReflectionsEnabled = enabled;
        applyPreview();
        // Re-running init() is required because sliders read their position only when constructed;
        // without it the Capture Range slider would show the old value.
        init();
    }

    private void resetDefaults() {
        // Copies only the water fields, so other settings in the shared config are left as they
        // are.
        copyWaterSettings(defaults, editing);
        applyPreview();
        init();
    }

    private void saveAndClose() {
        // Passes the edited values to the manager as they stand; the snapshot in original is not
        // touched.
        ExperimentalConfigManager.preview(editing);
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void cancelAndClose() {
        // The snapshot is copied back into the same object rather than swapping references, so
        // anything holding editing also sees the restored values.
        copyWaterSettings(original, editing);
        ExperimentalConfigManager.preview(editing);
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    private LabeledSlider addSlider(
            int x, int y, int width, String label, double min, double max, double step,
            DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        // Every slider is registered with a description, which also makes it reachable by
        // hoverDescription.
        return addDescribed(
                new LabeledSlider(x, y, width, label, min, max, step, getter, setter, format),
                description);
    }

    private LabeledSlider addMutedSlider(
            int x, int y, int width, String label, double min, double max, double step,
            DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        LabeledSlider slider = addSlider(
                x, y, width, label, min, max, step, getter, setter, format, description);
        mutedOnlyWidgets.add(slider);
        // Initial state only; later style changes are applied through refreshMutedControlState.
        slider.active = isMutedSpecularStyle();
        return slider;
    }

    private void refreshMutedControlState() {
        boolean active = isMutedSpecularStyle();
        for (AbstractWidget widget : mutedOnlyWidgets) {
            widget.active = active;
        }
    }

    private boolean isMutedSpecularStyle() {
        // Style value 1 is Muted Specular; every other value is treated as Color Mirror by the
        // labels and the toggle.
        return editing.waterReflectionStyle == 1;
    }

    private <T extends AbstractWidget> T addDescribed(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        // Returns the widget with its own type so callers such as the enabled-button assignment
        // keep a typed reference.
        return addRenderableWidget(widget);
    }

    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget();
            // Bounds are half-open: a point exactly on the right or bottom edge does not count as
            // inside.
            if (widget.visible
                    && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    private String trimToWidth(String text, int width) {
        // Example: if the text is too wide, it is cut to width minus the width of "..." and the
        // ellipsis is appended; Math.max keeps a negative budget at zero for very narrow limits.
        return font.width(text) <= width
                ? text
                : font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    private static String resolveAvailabilityReason() {
        String reason = WaterReflectionRenderer.availabilityReason();
        // Adds the "Unavailable: " prefix unless the reason is blank or already carries it, so the
        // prefix never appears twice.
        if (!reason.isBlank() && !reason.startsWith("Unavailable")) {
            return "Unavailable: " + reason;
        }
        return reason;
    }

    private static int nextCaptureResolution(int current) {
        // Cycle 256 → 512 → 1024 → 256; off-cycle values snap forward, e.g. 300 gives 1024 and
        // 2048 gives 256.
        return current <= 256 ? 512 : current <= 512 ? 1024 : 256;
    }

    private static int nextUpdateInterval(int current) {
        // Cycle 1 → 2 → 4 → 1; off-cycle values snap forward, e.g. 3 gives 4 and 0 gives 2.
        return current <= 1 ? 2 : current <= 2 ? 4 : 1;
    }

    /**
     * Shared by Reset and Cancel; a water field missing here is left unchanged by both buttons.
     */
    private static void copyWaterSettings(ExperimentalConfig from, ExperimentalConfig to) {
        to.waterReflectionsEnabled = from.waterReflectionsEnabled;
        to.waterReflectionStyle = from.waterReflectionStyle;
        to.waterReflectionColorSaturation = from.waterReflectionColorSaturation;
        to.waterReflectionContrast = from.waterReflectionContrast;
        to.waterReflectionStrength = from.waterReflectionStrength;
        to.waterReflectionTerrainStrength = from.waterReflectionTerrainStrength;
        to.waterReflectionSkyStrength = from.waterReflectionSkyStrength;
        to.waterReflectionGrazingBoost = from.waterReflectionGrazingBoost;
        to.waterReflectionPixelResolution = from.waterReflectionPixelResolution;
        to.waterReflectionMotionStrength = from.waterReflectionMotionStrength;
        to.waterReflectionMotionScale = from.waterReflectionMotionScale;
        to.waterReflectionMotionSpeed = from.waterReflectionMotionSpeed;
        to.waterReflectionMotionDirection = from.waterReflectionMotionDirection;
        to.waterReflectionWakeInfluence = from.waterReflectionWakeInfluence;
        to.waterReflectionFoamSuppression = from.waterReflectionFoamSuppression;
        to.waterReflectionSurfaceRoughness = from.waterReflectionSurfaceRoughness;
        to.waterReflectionRippleStretch = from.waterReflectionRippleStretch;
        to.waterReflectionSunGlintStrength = from.waterReflectionSunGlintStrength;
        to.waterReflectionSunGlintSharpness = from.waterReflectionSunGlintSharpness;
        to.waterReflectionDepthAbsorption = from.waterReflectionDepthAbsorption;
        to.waterReflectionShallowClarity = from.waterReflectionShallowClarity;
        to.waterReflectionBodySaturation = from.waterReflectionBodySaturation;
        to.waterReflectionBodyDarkness = from.waterReflectionBodyDarkness;
        to.waterReflectionCloudsEnabled = from.waterReflectionCloudsEnabled;
        to.waterReflectionCaptureResolution = from.waterReflectionCaptureResolution;
        to.waterReflectionRange = from.waterReflectionRange;
        to.waterReflectionUpdateInterval = from.waterReflectionUpdateInterval;
        to.waterReflectionFocusStability = from.waterReflectionFocusStability;
        to.waterReflectionHeightTolerance = from.waterReflectionHeightTolerance;
    }

    /**
     * Each section carries the navigation title, the subtitle drawn under the heading and the
     * heading color.
     */
    private enum Section {
        CORE_LOOK("Core Look", "Style, strength, reflected color, and pixel grid", 0xFF69D8F0),
        MOTION_WAKES("Motion & Wakes", "Movement, roughness, stretch, and Reactive Water", 0xFF7CA9FF),
        DEPTH_SUN("Depth & Sun", "Water-body depth shaping and pixelated sun glitter", 0xFFFFB36B),
        ADVANCED("Advanced", "Capture quality, range, and plane focus", 0xFF8FD39A);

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
     * Constructor order is capture resolution, range, update interval, pixel resolution; for
     * example HIGH means 1024, 128 blocks, every frame, 32 cells.
     */
    private enum Quality {
        LOW(256, 64, 2, 16),
        MEDIUM(512, 96, 1, 16),
        HIGH(1024, 128, 1, 32);

        private final int captureResolution;
        private final int range;
        private final int updateInterval;
        private final int pixelResolution;

        Quality(int captureResolution, int range, int updateInterval, int pixelResolution) {
            this.captureResolution = captureResolution;
            this.range = range;
            this.updateInterval = updateInterval;
            this.pixelResolution = pixelResolution;
        }
    }

    /**
     * Pairs a widget with the hover text that also serves as its identity key in refreshLabels.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {}

    /**
     * Maps the slider's normalized 0–1 value onto [min, max] snapped to step, and keeps the config
     * field as the single source of truth by re-deriving its position from the getter after each
     * write.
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
                int x, int y, int width, String label, double min, double max, double step,
                DoubleSupplier getter, DoubleConsumer setter, String format) {
            // The initial position comes from the current config value, clamped into 0–1 by
            // normalized.
            super(x, y, width, 22, Component.empty(), normalized(getter.getAsDouble(), min, max));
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
        public boolean keyPressed(KeyEvent event) {
            // The stored value is captured so the check below can tell whether the default key
            // handling actually changed the config.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // Converts one step into normalized units; for Direction that is 5 / 360 of the
                // track per key press.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(
                    label + ": "
                            + String.format(Locale.ROOT, format, getter.getAsDouble())));
        }

        @Override
        protected void applyValue() {
            // Example for Height Tolerance (0.25 to 1.0, step 0.025) at value 0.5: resolved =
            // 0.625, (0.625 - 0.25) / 0.025 = 15 steps, so 0.625 is stored.
            double resolved = min + (max - min) * value;
            if (step > 0.0) {
                resolved = min + Math.round((resolved - min) / step) * step;
            }
            // Clamping after snapping keeps a rounded step from landing outside the allowed range.
            setter.accept(Mth.clamp(resolved, min, max));
            // Reading back through the getter lets fields that round, such as the int range, place
            // the knob exactly on the stored value.
            value = normalized(getter.getAsDouble(), min, max);
            updateMessage();
            // Each slider move triggers a preview, as the toggle buttons do.
            applyPreview();
        }
    }

    private static double normalized(double value, double min, double max) {
        // Returns 0 when the range is empty or inverted, avoiding a division by zero; otherwise,
        // e.g. Contrast 1.25 on 0.5–2.0 gives 0.5.
        return max <= min ? 0.0 : Mth.clamp((value - min) / (max - min), 0.0, 1.0);
    }
}

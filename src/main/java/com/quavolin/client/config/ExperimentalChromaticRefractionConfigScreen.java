/*
 * Builds a two-column settings screen that edits the chromatic refraction fields of an
 * ExperimentalConfig in place, and opens sub-screens for biome selection and add-ons. Each slider
 * reads its field through a getter and writes through a setter straight into the shared editing
 * object, so there is no separate draft copy. The defaults object is only read, by the reset
 * button. Every widget registered with a description is remembered in order, and each frame the
 * first one under the cursor supplies a hint line drawn under the title.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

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
 * Screen over one live config object: the parent and both config objects are fixed at
 * construction, and widgets are rebuilt on each init.
 */
public final class ExperimentalChromaticRefractionConfigScreen extends FixedScaleScreen {
    private static final int PANEL_MARGIN = 24;
    private static final int ROW_GAP = 24;

    private final Screen parent;
    private final ExperimentalConfig editing;
    private final ExperimentalConfig defaults;
    /**
     * Rebuilt on every init in the same order the widgets are created, so hover lookup finds the
     * first registered match.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    /**
     * Kept only so refreshLabels can rewrite their text; both are null until the first init, which
     * refreshLabels checks for.
     */
    private Button enabledButton;
    private Button biomeButton;

    private ExperimentalChromaticRefractionConfigScreen(Screen parent, ExperimentalConfig editing,
                                                       ExperimentalConfig defaults) {
        super(Component.literal("Chromatic Refraction"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalChromaticRefractionConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // Runs before any layout math, because the positions below are derived from width and
        // height.
        applyFixedScaleDimensions();
        // init can run more than once on one screen, so both widget lists are emptied first to
        // avoid stale or duplicate hover entries.
        clearWidgets();
        describedWidgets.clear();

        int columnGap = 14;
        // With width 400: columnWidth = (400 - 48 - 14) / 2 = 169 and fullWidth = 352, and the
        // right column starts at 24 + 169 + 14 = 207. Integer division can leave the panel one
        // pixel short when the remainder is odd.
        int columnWidth = (width - PANEL_MARGIN * 2 - columnGap) / 2;
        int fullWidth = columnWidth * 2 + columnGap;
        int leftX = PANEL_MARGIN;
        int rightX = leftX + columnWidth + columnGap;
        int top = 48;

        // Built with an empty label because refreshLabels supplies the ON/OFF text; the toggle
        // flips the flag and relabels immediately.
        enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.chromaticRefractionEnabled = !editing.chromaticRefractionEnabled;
            refreshLabels();
        }).bounds(leftX, top, fullWidth, 20).build(),
                "Enable depth-based refraction with slight red, green, and blue channel separation.");
        // The selector receives this screen as its parent and the current list. Its callback
        // replaces the list reference on editing and then updates the count label.
        biomeButton = addDescribedWidget(Button.builder(Component.empty(), button -> Minecraft.getInstance().gui.setScreen(
                CustomParticleSelectorScreen.biomes(
                        this,
                        Component.literal("Chromatic Refraction Biomes"),
                        editing.chromaticRefractionBiomeIds,
                        values -> {
                            editing.chromaticRefractionBiomeIds = values;
                            refreshLabels();
                        },
                        "Empty disables chromatic refraction everywhere."
                ))).bounds(leftX, top + ROW_GAP, fullWidth, 20).build(),
                "Choose the vanilla or modded biomes that receive chromatic refraction.");
        // The add-ons screen gets the same editing and defaults objects, so its edits land in the
        // same config. Its label never changes, so no field keeps this button.
        addDescribedWidget(Button.builder(Component.literal("Chromatic Add-ons"), button -> Minecraft.getInstance().gui.setScreen(
                ExperimentalChromaticRefractionAddonsConfigScreen.create(this, editing, defaults)
        )).bounds(leftX, top + ROW_GAP * 2, fullWidth, 20).build(),
                "Open optional refraction crests, lens compression, and scintillation controls.");

        // 48 + 48 + 24 gives 120, so the five left rows sit at 120, 144, 168, 192 and 216, below
        // the three full-width buttons.
        int sliderTop = top + ROW_GAP * 2 + 24;
        int leftY = sliderTop;
        // Each slider gives its range, step and format; for example, Distortion spans 0 to 2 in
        // steps of 0.01 and shows two decimals.
        addSlider(leftX, leftY, columnWidth, "Distortion", 0.00, 2.00, 0.01,
                () -> editing.chromaticRefractionStrength, value -> editing.chromaticRefractionStrength = value, "%.2f",
                "Strength of the underlying animated refractive movement.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "RGB Separation", 0.00, 8.00, 0.05,
                () -> editing.chromaticRefractionSeparation, value -> editing.chromaticRefractionSeparation = value, "%.2f",
                "Maximum pixel distance separating red and blue from the green channel.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Wave Scale", 8.0, 200.0, 1.0,
                () -> editing.chromaticRefractionScale, value -> editing.chromaticRefractionScale = value, "%.0f",
                "Density of the animated refractive pattern.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Speed", 0.00, 4.00, 0.01,
                () -> editing.chromaticRefractionSpeed, value -> editing.chromaticRefractionSpeed = value, "%.2f",
                "Animation speed independent from the other distortion effects.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Scene Blend", 0.00, 1.00, 0.01,
                () -> editing.chromaticRefractionBlend, value -> editing.chromaticRefractionBlend = value, "%.2f",
                "How strongly the chromatically refracted image replaces the original scene.");

        // The right column restarts at the same top, so its five rows line up with the left ones.
        int rightY = sliderTop;
        addSlider(rightX, rightY, columnWidth, "Start Distance", 0.0, 256.0, 1.0,
                () -> editing.chromaticRefractionStartDistance, value -> editing.chromaticRefractionStartDistance = value, "%.0f",
                "Distance where chromatic refraction begins fading in.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Max Distance", 0.0, 256.0, 1.0,
                () -> editing.chromaticRefractionMaxDistance, value -> editing.chromaticRefractionMaxDistance = value, "%.0f",
                "Distance where chromatic refraction fades out.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Side Movement", 0.00, 1.00, 0.01,
                () -> editing.chromaticRefractionHorizontal, value -> editing.chromaticRefractionHorizontal = value, "%.2f",
                "Horizontal share of the animated refraction and channel separation.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Fine Detail", 0.00, 1.00, 0.01,
                () -> editing.chromaticRefractionDetail, value -> editing.chromaticRefractionDetail = value, "%.2f",
                "Amount of smaller secondary variation in the refraction direction.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Camera Anchor", 0.00, 1.50, 0.01,
                () -> editing.chromaticRefractionCameraAnchor, value -> editing.chromaticRefractionCameraAnchor = value, "%.2f",
                "Horizontal camera stabilization for the refractive pattern.");

        int buttonGap = 8;
        // With fullWidth 352 each bottom button is (352 - 8) / 2 = 172 wide, and Back starts at 24
        // + 172 + 8 = 204.
        int buttonWidth = (fullWidth - buttonGap) / 2;
        int buttonY = height - 30;
        // Added without a description, so hovering Reset or Back leaves the hint line empty.
        addRenderableWidget(Button.builder(Component.literal("Reset Chromatic"), button -> resetDefaults())
                .bounds(leftX, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20).build());
        // Needed once after creation so the two toggle buttons replace their empty placeholder
        // text.
        refreshLabels();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        // The title sits at y 20 and the hint at y 34, both above the first widget row at y 48.
        guiGraphics.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);

        String description = hoverDescription(mouseX, mouseY);
        // Skips drawing when nothing is hovered and when the hovered widget's text is blank.
        if (!description.isBlank()) {
            guiGraphics.centeredText(font, trimToWidth(description, width - 40), width / 2, 34,
                    0xFFBDBDBD);
        }
    }

    @Override
    public void onClose() {
        // Only switches back; the edits already live in the editing object, so nothing is copied
        // or discarded here.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void refreshLabels() {
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal("Chromatic Refraction: "
                    + (editing.chromaticRefractionEnabled ? "ON" : "OFF")));
        }
        if (biomeButton != null) {
            // A null biome list counts as zero, so it shows "Biomes: None" the same as an empty
            // list.
            int count = editing.chromaticRefractionBiomeIds == null ? 0 : editing.chromaticRefractionBiomeIds.size();
            biomeButton.setMessage(Component.literal(count == 0 ? "Biomes: None" : "Biomes: " + count + " Selected"));
        }
    }

    /**
     * Also restores crest, lens, scintillation and end-flash fields that are not edited on this
     * screen. Sliders need no update because they read their getters on every render.
     */
    private void resetDefaults() {
        editing.chromaticRefractionEnabled = defaults.chromaticRefractionEnabled;
        // Copies the default list so later edits to editing cannot change defaults. A null default
        // becomes a new empty list.
        editing.chromaticRefractionBiomeIds = defaults.chromaticRefractionBiomeIds == null
                ? new ArrayList<>()
                : new ArrayList<>(defaults.chromaticRefractionBiomeIds);
        editing.chromaticRefractionStrength = defaults.chromaticRefractionStrength;
        editing.chromaticRefractionSeparation = defaults.chromaticRefractionSeparation;
        editing.chromaticRefractionScale = defaults.chromaticRefractionScale;
        editing.chromaticRefractionSpeed = defaults.chromaticRefractionSpeed;
        editing.chromaticRefractionStartDistance = defaults.chromaticRefractionStartDistance;
        editing.chromaticRefractionMaxDistance = defaults.chromaticRefractionMaxDistance;
        editing.chromaticRefractionHorizontal = defaults.chromaticRefractionHorizontal;
        editing.chromaticRefractionDetail = defaults.chromaticRefractionDetail;
        editing.chromaticRefractionBlend = defaults.chromaticRefractionBlend;
        editing.chromaticRefractionCameraAnchor = defaults.chromaticRefractionCameraAnchor;
        editing.chromaticRefractionCrestsEnabled = defaults.chromaticRefractionCrestsEnabled;
        editing.chromaticRefractionCrestThreshold = defaults.chromaticRefractionCrestThreshold;
        editing.chromaticRefractionCrestSoftness = defaults.chromaticRefractionCrestSoftness;
        editing.chromaticRefractionCrestSeparation = defaults.chromaticRefractionCrestSeparation;
        editing.chromaticRefractionLensEnabled = defaults.chromaticRefractionLensEnabled;
        editing.chromaticRefractionLensStrength = defaults.chromaticRefractionLensStrength;
        editing.chromaticRefractionLensScale = defaults.chromaticRefractionLensScale;
        editing.chromaticRefractionScintillationEnabled = defaults.chromaticRefractionScintillationEnabled;
        editing.chromaticRefractionScintillationStrength = defaults.chromaticRefractionScintillationStrength;
        editing.chromaticRefractionScintillationSpeed = defaults.chromaticRefractionScintillationSpeed;
        editing.chromaticRefractionEndFlashBoostEnabled = defaults.chromaticRefractionEndFlashBoostEnabled;
        editing.chromaticRefractionEndFlashStrengthMultiplier = defaults.chromaticRefractionEndFlashStrengthMultiplier;
        editing.chromaticRefractionEndFlashSeparationMultiplier = defaults.chromaticRefractionEndFlashSeparationMultiplier;
        editing.chromaticRefractionEndFlashBlendMultiplier = defaults.chromaticRefractionEndFlashBlendMultiplier;
        refreshLabels();
    }

    /**
     * Wraps the format in Locale.ROOT so the decimal mark is always a dot; "%.2f" turns 1.5 into
     * "1.50".
     */
    private void addSlider(int x, int y, int width, String label, double min, double max, double step,
                           DoubleSupplier getter, DoubleConsumer setter, String format,
                           String description) {
        addDescribedWidget(new LabeledSlider(
                x,
                y,
                width,
                Component.literal(label),
                min,
                max,
                step,
                getter,
                setter,
                value -> String.format(Locale.ROOT, format, value)
        ), description);
    }

    /**
     * Returns the widget with its exact type so callers like enabledButton can keep a Button
     * reference, after it has been added to both the hover list and the screen.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Bounds are half-open, so a widget 20 high at y 48 covers rows 48 to 67. Hidden widgets are
     * skipped, and an empty string means nothing is hovered.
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

    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        // Reserves the width of the dots before cutting, and clamps at zero so a very narrow
        // screen yields just "...".
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Slider whose stored field is the source of truth: the normalized 0..1 position is recomputed
     * from the getter and mapped back to the field's range, rounded to a step.
     */
    private static final class LabeledSlider extends AbstractSliderButton {
        private final Component label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final DoubleFunction<String> formatter;

        private LabeledSlider(int x, int y, int width, Component label, double min, double max, double step,
                              DoubleSupplier getter, DoubleConsumer setter, DoubleFunction<String> formatter) {
            // The starting position and empty message are placeholders; syncFromValue replaces
            // both once the fields below are assigned, which is why it is called last.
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
            // Re-reads the field before drawing, so a reset or an edit made elsewhere moves the
            // knob. It also snaps a dragged knob to the stored step.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            // A stored value outside the range is shown at the nearest end but is not written back
            // until the slider moves.
            double current = clamp(getter.getAsDouble());
            // Wave Scale 8 to 200 holding 104 gives (104 - 8) / 192 = 0.5.
            value = (current - min) / (max - min);
            updateMessage();
        }

        private double clamp(double value) {
            return Math.max(min, Math.min(max, value));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // One step in normalized units: for RGB Separation 0 to 8 in steps of 0.05, a
                // stored 2.00 at 0.25 moves to 0.25625, which resolves to 2.05.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // Distortion at position 0.3337 resolves to 0.6674, rounds to 67 steps and shows 0.67.
            double resolved = min + value * (max - min);
            // Rounds to whole multiples of the step counted from zero, not from min, so the result
            // is clamped afterwards to stay inside the range.
            resolved = Math.round(resolved / step) * step;
            setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            // Uses the same mapping and rounding as updateMessage, so the label always matches
            // what the setter stores.
            double resolved = min + value * (max - min);
            resolved = Math.round(resolved / step) * step;
            setter.accept(clamp(resolved));
        }
    }
}

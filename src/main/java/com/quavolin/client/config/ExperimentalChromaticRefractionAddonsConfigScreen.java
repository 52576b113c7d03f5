/*
 * Builds a two-column settings screen for four optional chromatic-refraction effects (crests, lens
 * compression, scintillation and an End-flash boost) and edits an ExperimentalConfig in place.
 * Each group has a full-width ON/OFF toggle made by addToggle and sliders made by addSlider, and
 * both register hover help through addDescribedWidget. Sliders bind to config fields through
 * getter/setter lambdas, snap to their step and re-read the field every frame, so Reset only
 * copies defaults and relabels the toggles. Hover text is looked up each frame from the
 * described-widget list and drawn under the title. Back returns to the parent screen without
 * copying anything.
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

public final class ExperimentalChromaticRefractionAddonsConfigScreen extends FixedScaleScreen {
    /**
     * Left inset. The column maths subtracts 48, twice this value, to leave matching margins.
     */
    private static final int PANEL_MARGIN = 24;
    /**
     * Row pitch for all groups. Group tops sit at top plus multiples of it, with an empty row
     * between groups.
     */
    private static final int ROW_GAP = 24;

    private final Screen parent;
    private final ExperimentalConfig editing;
    private final ExperimentalConfig defaults;
    /**
     * Hover-help entries in insertion order. init clears them, so a rebuilt layout keeps no
     * entries for discarded widgets.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    /**
     * The toggle buttons are kept so refreshLabels can rewrite their ON/OFF text; each stays null
     * until init first runs.
     */
    private Button crestsButton;
    private Button lensButton;
    private Button scintillationButton;
    private Button endFlashButton;

    private ExperimentalChromaticRefractionAddonsConfigScreen(
            Screen parent,
            ExperimentalConfig editing,
            ExperimentalConfig defaults
    ) {
        super(Component.literal("Chromatic Add-ons"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    /**
     * Public factory typed as Screen; the constructor stays private.
     */
    public static Screen create(
            Screen parent,
            ExperimentalConfig editing,
            ExperimentalConfig defaults
    ) {
        return new ExperimentalChromaticRefractionAddonsConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // Runs before width or height is read for the column maths below.
        applyFixedScaleDimensions();
        // init can run again, so both the screen's widgets and the hover list are emptied before
        // the rebuild.
        clearWidgets();
        describedWidgets.clear();

        // Two columns share the inner width around a 14-pixel gap. For width 400 this gives (400 −
        // 48 − 14) / 2 = 169 per column, a full width of 169 × 2 + 14 = 352 and a right column
        // starting at 24 + 169 + 14 = 207.
        int columnGap = 14;
        int columnWidth = (width - 48 - columnGap) / 2;
        int fullWidth = columnWidth * 2 + columnGap;
        int leftX = PANEL_MARGIN;
        int rightX = leftX + columnWidth + columnGap;
        // With top 48 and 24-pixel rows, the crests toggle is at 48 with sliders at 72 and 96.
        // Lens is at 144 and 168, scintillation at 216 and 240, and End flash at 288, 312 and 336.
        int top = 48;

        // The lambda only flips the flag; addToggle relabels the button straight after.
        crestsButton = addToggle(
                leftX,
                top,
                fullWidth,
                "Refraction Crests",
                () -> editing.chromaticRefractionCrestsEnabled = !editing.chromaticRefractionCrestsEnabled,
                "Adds extra RGB separation only along the strongest distortion-wave "
                        + "crests."
        );
        // Threshold and Softness share one row across the two columns, and Separation drops to the
        // next row in the left column only.
        addSlider(
                leftX,
                top + ROW_GAP,
                columnWidth,
                "Crest Threshold",
                0.0D,
                1.0D,
                0.01D,
                () -> editing.chromaticRefractionCrestThreshold,
                value -> editing.chromaticRefractionCrestThreshold = value,
                "%.2f",
                "Wave intensity required before the extra crest separation appears."
        );
        // The minimum is 0.01, so the far left of the track reads 0.01 rather than 0. Because 0.01
        // is itself a multiple of the step, snapping keeps it there.
        addSlider(
                rightX,
                top + ROW_GAP,
                columnWidth,
                "Crest Softness",
                0.01D,
                0.50D,
                0.01D,
                () -> editing.chromaticRefractionCrestSoftness,
                value -> editing.chromaticRefractionCrestSoftness = value,
                "%.2f",
                "Width and softness of the transition into highlighted wave crests."
        );
        // Range 0–4 in 0.05 steps: a handle at 0.33 resolves to 1.32, snaps to 26 × 0.05 = 1.30
        // and reads "Crest Separation: 1.30 px".
        addSlider(
                leftX,
                top + ROW_GAP * 2,
                columnWidth,
                "Crest Separation",
                0.0D,
                4.0D,
                0.05D,
                () -> editing.chromaticRefractionCrestSeparation,
                value -> editing.chromaticRefractionCrestSeparation = value,
                "%.2f px",
                "Additional red and blue pixel separation applied at wave crests."
        );

        // Four rows below top: row 2 holds Separation and row 3 stays empty to set the groups
        // apart.
        int lensTop = top + ROW_GAP * 4;
        lensButton = addToggle(
                leftX,
                lensTop,
                fullWidth,
                "Lens Compression",
                () -> editing.chromaticRefractionLensEnabled = !editing.chromaticRefractionLensEnabled,
                "Adds local magnification and compression pockets inside the refractive "
                        + "pattern."
        );
        addSlider(
                leftX,
                lensTop + ROW_GAP,
                columnWidth,
                "Lens Strength",
                0.0D,
                3.0D,
                0.05D,
                () -> editing.chromaticRefractionLensStrength,
                value -> editing.chromaticRefractionLensStrength = value,
                "%.2f",
                "Pixel displacement strength of the local refractive lenses."
        );
        // The range starts at 0.25, so a stored 1.00 sits at (1.00 − 0.25) / 3.75 = 0.20 of the
        // track.
        addSlider(
                rightX,
                lensTop + ROW_GAP,
                columnWidth,
                "Lens Scale",
                0.25D,
                4.0D,
                0.05D,
                () -> editing.chromaticRefractionLensScale,
                value -> editing.chromaticRefractionLensScale = value,
                "%.2f",
                "Density of the magnification and compression pockets."
        );

        // Seven rows down: the lens slider row is at 5 and row 6 is the spacer.
        int scintillationTop = top + ROW_GAP * 7;
        scintillationButton = addToggle(
                leftX,
                scintillationTop,
                fullWidth,
                "Scintillation",
                () -> editing.chromaticRefractionScintillationEnabled = !editing.chromaticRefractionScintillationEnabled,
                "Adds synchronized brightness shimmer along the moving refractive "
                        + "pattern."
        );
        // Over a 0.5-wide range, one step of 0.01 is 0.01 / 0.5 = 0.02 of the track, the amount an
        // unchanged arrow-key press adds.
        addSlider(
                leftX,
                scintillationTop + ROW_GAP,
                columnWidth,
                "Shimmer Strength",
                0.0D,
                0.50D,
                0.01D,
                () -> editing.chromaticRefractionScintillationStrength,
                value -> editing.chromaticRefractionScintillationStrength = value,
                "%.2f",
                "Maximum brightness variation caused by scintillation."
        );
        addSlider(
                rightX,
                scintillationTop + ROW_GAP,
                columnWidth,
                "Shimmer Speed",
                0.0D,
                4.0D,
                0.05D,
                () -> editing.chromaticRefractionScintillationSpeed,
                value -> editing.chromaticRefractionScintillationSpeed = value,
                "%.2f",
                "Animation rate of the scintillation brightness changes."
        );

        // Ten rows down, after the scintillation slider row at 8 and a spacer at 9.
        int endFlashTop = top + ROW_GAP * 10;
        endFlashButton = addToggle(
                leftX,
                endFlashTop,
                fullWidth,
                "End Flash Boost",
                () -> editing.chromaticRefractionEndFlashBoostEnabled = !editing.chromaticRefractionEndFlashBoostEnabled,
                "Boosts chromatic distortion during the End sky flash."
        );
        // The "%.2fx" format shows a stored 2.5 as "Flash Distortion: 2.50x"; 0–8 in 0.05 steps
        // gives 160 positions.
        addSlider(
                leftX,
                endFlashTop + ROW_GAP,
                columnWidth,
                "Flash Distortion",
                0.0D,
                8.0D,
                0.05D,
                () -> editing.chromaticRefractionEndFlashStrengthMultiplier,
                value -> editing.chromaticRefractionEndFlashStrengthMultiplier = value,
                "%.2fx",
                "Extra distortion multiplier added at the peak of the End flash."
        );
        addSlider(
                rightX,
                endFlashTop + ROW_GAP,
                columnWidth,
                "Flash RGB Split",
                0.0D,
                8.0D,
                0.05D,
                () -> editing.chromaticRefractionEndFlashSeparationMultiplier,
                value -> editing.chromaticRefractionEndFlashSeparationMultiplier = value,
                "%.2fx",
                "Extra red and blue channel separation added at the peak of the End flash."
        );
        // The third End-flash control is alone on its row, in the left column at y 336.
        addSlider(
                leftX,
                endFlashTop + ROW_GAP * 2,
                columnWidth,
                "Flash Blend",
                0.0D,
                4.0D,
                0.05D,
                () -> editing.chromaticRefractionEndFlashBlendMultiplier,
                value -> editing.chromaticRefractionEndFlashBlendMultiplier = value,
                "%.2fx",
                "Extra scene blend applied at the peak of the End flash."
        );

        // Reset and Back split the full width around an 8-pixel gap, e.g. (352 − 8) / 2 = 172
        // each, with Back at x 24 + 172 + 8 = 204, 30 pixels above the bottom edge.
        int buttonGap = 8;
        int buttonWidth = (fullWidth - buttonGap) / 2;
        int buttonY = height - 30;
        // Added without a description, so hovering Reset or Back shows no help text.
        addRenderableWidget(Button.builder(
                Component.literal("Reset Add-ons"),
                button -> resetDefaults()
        ).bounds(leftX, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(
                Component.literal("Back"),
                button -> onClose()
        ).bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20)
                .build());

        refreshLabels();
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick
    ) {
        // The title and help line are added after the base widgets.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);
        // An empty result means no described widget is under the pointer, and the line is skipped.
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(
                    font,
                    trimToWidth(description, width - 40),
                    width / 2,
                    34,
                    0xFFBDBDBD
            );
        }
    }

    @Override
    public void onClose() {
        // Only switches back to the parent screen; the edits already live in editing.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Creates a full-width, 20-pixel toggle whose first text is the bare label. refreshLabels at
     * the end of init, and after every click, replaces that text with "label: ON/OFF". The action
     * runs first, so the relabel reads the new flag.
     */
    private Button addToggle(
            int x,
            int y,
            int width,
            String label,
            Runnable action,
            String description
    ) {
        return addDescribedWidget(Button.builder(
                Component.literal(label),
                button -> {
                    action.run();
                    refreshLabels();
                }
        ).bounds(x, y, width, 20).build(), description);
    }

    /**
     * Each button is null-checked, so a call before init does nothing. The text is derived from
     * the current flag rather than toggled, so repeated calls give the same result.
     */
    private void refreshLabels() {
        if (crestsButton != null) {
            crestsButton.setMessage(Component.literal(
                    "Refraction Crests: " + (editing.chromaticRefractionCrestsEnabled
                            ? "ON"
                            : "OFF")
            ));
        }
        if (lensButton != null) {
            lensButton.setMessage(Component.literal(
                    "Lens Compression: " + (editing.chromaticRefractionLensEnabled
                            ? "ON"
                            : "OFF")
            ));
        }
        if (scintillationButton != null) {
            scintillationButton.setMessage(Component.literal(
                    "Scintillation: "
                            + (editing.chromaticRefractionScintillationEnabled
                                    ? "ON"
                                    : "OFF")
            ));
        }
        if (endFlashButton != null) {
            endFlashButton.setMessage(Component.literal(
                    "End Flash Boost: "
                            + (editing.chromaticRefractionEndFlashBoostEnabled
                                    ? "ON"
                                    : "OFF")
            ));
        }
    }

    /**
     * Copies all fourteen add-on fields, flags and slider values alike, and no other config
     * fields. The sliders show the new values on their next frame through syncFromValue.
     */
    private void resetDefaults() {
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
     * Turns a printf-style format into the slider's formatter with Locale.ROOT, so the decimal
     * separator is a period whatever the system locale.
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
     * Records the widget with its help text and registers it with the screen, then returns the
     * same widget so callers such as addToggle keep a typed reference.
     */
    private <T extends AbstractWidget> T addDescribedWidget(
            T widget,
            String description
    ) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Returns the help of the first visible described widget, in insertion order, whose box holds
     * the pointer. Right and bottom edges are exclusive, so a left-column slider at x 24 with
     * width 169 covers x 24 through 192, and x 193 through 206 is gap.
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
     * Cuts text to fit the width and appends an ellipsis. The cut width is floored at zero, so a
     * limit narrower than "..." yields just the ellipsis.
     */
    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("...")))
                + "...";
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Maps the base class's 0–1 position onto a field in [min, max] snapped to multiples of step.
     * It divides by max − min, so every range here has max above min.
     */
    private static final class LabeledSlider extends AbstractSliderButton {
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
            // Position 0 is a placeholder that syncFromValue overwrites from the field.
            super(x, y, width, 20, Component.empty(), 0.0D);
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
        public void extractWidgetRenderState(
                GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick
        ) {
            // Re-reading every frame is what lets Reset move the handles without rebuilding the
            // sliders.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            // Clamping affects the handle only. For example, a stored Lens Scale of 5 shows at
            // position 1 and 4.00, while the field keeps 5 until the slider is moved.
            double current = clamp(getter.getAsDouble());
            value = (current - min) / (max - min);
            updateMessage();
        }

        private double clamp(double value) {
            return Math.max(min, Math.min(max, value));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Snapshot used to detect that the base key handling left the field unchanged.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // Adds one step in slider units, e.g. 0.05 / 8 for Flash Distortion or 0.01 / 0.49
                // for Crest Softness.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // Snaps to multiples of step counted from zero, then clamps, so a Lens Scale position
            // of 0.5 gives 2.125, which rounds to 43 × 0.05 = 2.15.
            double resolved = min + value * (max - min);
            resolved = Math.round(resolved / step) * step;
            setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            // Uses the same resolve, snap and clamp as updateMessage, so the stored value matches
            // the label exactly.
            double resolved = min + value * (max - min);
            resolved = Math.round(resolved / step) * step;
            setter.accept(clamp(resolved));
        }
    }
}

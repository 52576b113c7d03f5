/*
 * Builds a settings page that edits the low-light desaturation fields of a shared
 * ExperimentalConfig object in place, using two toggle buttons, five sliders, and Reset and Back
 * buttons. Each slider reads and writes one field through a getter and setter pair and snaps the
 * value to a fixed step. Each slider also re-reads its field before every draw, so changes made by
 * Reset or by another slider appear without rebuilding the widgets. Widgets registered through
 * addDescribedWidget carry a hint line, which the render pass draws under the title while the
 * mouse is over them.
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

public final class ExperimentalLowLightDesaturationConfigScreen extends FixedScaleScreen {

    /**
     * Inset on the left and right, so every row spans the screen width minus 52 pixels.
     */
    private static final int PANEL_MARGIN = 26;
    /**
     * Vertical distance between widget rows; the toggle above the sliders gets twice this gap.
     */
    private static final int ROW_GAP = 24;

    private final Screen parent;
    /**
     * Every control writes straight into this object, so the change lives on it as soon as a
     * button is clicked or a slider moves.
     */
    private final ExperimentalConfig editing;
    /**
     * Read only by resetDefaults as the source of reset values.
     */
    private final ExperimentalConfig defaults;
    /**
     * Searched in insertion order by hoverDescription, and emptied at each init so that widgets
     * from an earlier layout cannot answer hover lookups.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Stays null until init runs, which is why refreshLabels checks it before use.
     */
    private Button enabledButton;
    private Button affectSkyButton;

    private ExperimentalLowLightDesaturationConfigScreen(
            Screen parent,
            ExperimentalConfig editing,
            ExperimentalConfig defaults
    ) {
        super(Component.literal("Low-Light Desaturation"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalLowLightDesaturationConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // init runs again on every resize, so the old widgets and their hint entries are dropped
        // before the layout is rebuilt at the new size.
        applyFixedScaleDimensions();
        clearWidgets();
        describedWidgets.clear();

        int panelWidth = this.width - PANEL_MARGIN * 2;
        int column = PANEL_MARGIN;
        // The first row starts at 56, below the title at y 20 and the hint line at y 34.
        int row = 56;

        this.enabledButton = addDescribedWidget(
                Button.builder(Component.empty(), button -> {
                    // The button text comes from the field, so it is rebuilt after each flip
                    // rather than kept as separate toggle state.
                    this.editing.lowLightDesaturationEnabled = !this.editing.lowLightDesaturationEnabled;
                    refreshLabels();
                }).bounds(column, row, panelWidth, 20).build(),
                "Desaturate dark world pixels while allowing torch-lit and otherwise bright areas to retain their color."
        );
        row += ROW_GAP * 2;

        addDescribedWidget(new LabeledSlider(
                        column, row, panelWidth, Component.literal("Maximum Desaturation"), 0.0, 1.0, 0.01,
                        () -> this.editing.lowLightDesaturationStrength,
                        value -> this.editing.lowLightDesaturationStrength = value,
                        value -> String.format(Locale.ROOT, "%.2f", value)),
                "Maximum amount of color removed in the darkest parts of the image."
        );
        row += ROW_GAP;

        addDescribedWidget(new LabeledSlider(
                        column, row, panelWidth, Component.literal("Darkness Start"), 0.02, 1.0, 0.01,
                        () -> this.editing.lowLightDesaturationStart,
                        value -> {
                            // Lowering Darkness Start also pulls Full Effect Point down so that
                            // Full never exceeds Start; for example, Start set to 0.30 while Full
                            // is 0.40 leaves both at 0.30. Raising Start leaves Full unchanged.
                            this.editing.lowLightDesaturationStart = value;
                            this.editing.lowLightDesaturationFull = Math.min(
                                    this.editing.lowLightDesaturationFull,
                                    value
                            );
                        },
                        value -> String.format(Locale.ROOT, "%.2f", value)),
                "Pixels below this perceived brightness begin losing saturation. Raise it to affect more of the scene."
        );
        row += ROW_GAP;

        // The setter caps the value at the current Darkness Start. If Start is 0.20 and the handle
        // is dragged to 0.50, 0.20 is stored, and the handle jumps back on the next frame when the
        // slider re-syncs from the field.
        addDescribedWidget(new LabeledSlider(
                        column, row, panelWidth, Component.literal("Full Effect Point"), 0.0, 0.75, 0.01,
                        () -> this.editing.lowLightDesaturationFull,
                        value -> this.editing.lowLightDesaturationFull = Math.min(
                                value,
                                this.editing.lowLightDesaturationStart
                        ),
                        value -> String.format(Locale.ROOT, "%.2f", value)),
                "Pixels at or below this brightness receive the maximum effect. It cannot exceed Darkness Start."
        );
        row += ROW_GAP;

        addDescribedWidget(new LabeledSlider(
                        column, row, panelWidth, Component.literal("Response Curve"), 0.25, 4.0, 0.05,
                        () -> this.editing.lowLightDesaturationCurve,
                        value -> this.editing.lowLightDesaturationCurve = value,
                        value -> String.format(Locale.ROOT, "%.2f", value)),
                "Shapes the transition. Lower values spread the effect broadly; higher values concentrate it in deep darkness."
        );
        row += ROW_GAP;

        addDescribedWidget(new LabeledSlider(
                        column, row, panelWidth, Component.literal("Minimum Saturation"), 0.0, 1.0, 0.01,
                        () -> this.editing.lowLightSaturationFloor,
                        value -> this.editing.lowLightSaturationFloor = value,
                        value -> String.format(Locale.ROOT, "%.2f", value)),
                "Preserves this fraction of the original saturation even at maximum darkness. Zero allows full grayscale."
        );
        row += ROW_GAP;

        this.affectSkyButton = addDescribedWidget(
                Button.builder(Component.empty(), button -> {
                    this.editing.lowLightDesaturationAffectSky = !this.editing.lowLightDesaturationAffectSky;
                    refreshLabels();
                }).bounds(column, row, panelWidth, 20).build(),
                "When enabled, dark sky pixels are treated like the rest of the world. Disable it to preserve all sky colors."
        );

        // The two bottom buttons split the panel with an 8-pixel gap; a 400-pixel-wide screen
        // gives a panel of 348 and buttons of 170 each.
        int buttonWidth = (panelWidth - 8) / 2;
        int bottom = this.height - 30;
        // Reset and Back go through addRenderableWidget directly, so hovering them shows no hint.
        addRenderableWidget(Button.builder(Component.literal("Reset Low Light"), button -> resetDefaults())
                .bounds(PANEL_MARGIN, bottom, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(PANEL_MARGIN + buttonWidth + 8, bottom, buttonWidth, 20)
                .build());

        // Both toggles are built with empty text, so their ON/OFF labels only appear after this
        // call.
        refreshLabels();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 20, 0xFFFFFFFF);
        // The hint line is drawn only while the pointer is inside a described widget, trimmed so
        // it fits with 20 pixels spare on each side.
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(
                    this.font,
                    trimToWidth(description, this.width - 40),
                    this.width / 2,
                    34,
                    0xFFBDBDBD
            );
        }
    }

    @Override
    public void onClose() {
        // Only switches the active screen; nothing here writes or copies the edited config.
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    private void refreshLabels() {
        if (this.enabledButton != null) {
            this.enabledButton.setMessage(Component.literal(
                    this.editing.lowLightDesaturationEnabled
                            ? "Low-Light Desaturation: ON"
                            : "Low-Light Desaturation: OFF"
            ));
        }
        if (this.affectSkyButton != null) {
            this.affectSkyButton.setMessage(Component.literal(
                    this.editing.lowLightDesaturationAffectSky
                            ? "Affect Sky: ON"
                            : "Affect Sky: OFF"
            ));
        }
    }

    /**
     * Copies only the seven low-light fields. The sliders show the new values on their next draw
     * through syncFromValue, so only the two button labels need refreshing here.
     */
    private void resetDefaults() {
        this.editing.lowLightDesaturationEnabled = this.defaults.lowLightDesaturationEnabled;
        this.editing.lowLightDesaturationStrength = this.defaults.lowLightDesaturationStrength;
        this.editing.lowLightDesaturationStart = this.defaults.lowLightDesaturationStart;
        this.editing.lowLightDesaturationFull = this.defaults.lowLightDesaturationFull;
        this.editing.lowLightDesaturationCurve = this.defaults.lowLightDesaturationCurve;
        this.editing.lowLightSaturationFloor = this.defaults.lowLightSaturationFloor;
        this.editing.lowLightDesaturationAffectSky = this.defaults.lowLightDesaturationAffectSky;
        refreshLabels();
    }

    /**
     * Records the hint, then registers the widget for drawing and input, and returns it with its
     * own type so callers can keep a typed reference.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        this.describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Returns the hint of the first visible widget, in registration order, whose box holds the
     * point. The box includes its left and top edges but not its right and bottom edges. An empty
     * string means nothing was hit.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget describedWidget : this.describedWidgets) {
            AbstractWidget widget = describedWidget.widget();
            if (!widget.visible) {
                continue;
            }
            if (mouseX >= widget.getX()
                    && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY()
                    && mouseY < widget.getY() + widget.getHeight()) {
                return describedWidget.description();
            }
        }
        return "";
    }

    private String trimToWidth(String text, int width) {
        if (this.font.width(text) <= width) {
            return text;
        }
        // Leaves room for the ellipsis before cutting the text; Math.max stops the cut width going
        // negative when the allowed width is narrower than the ellipsis itself.
        return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("...")))
                + "...";
    }

    private record DescribedWidget(AbstractWidget widget, String description) {}

    /**
     * Maps the widget's normalized 0 to 1 position onto the range min to max, rounds to a multiple
     * of step, and shows the result as "label: value".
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
            // Starts at position 0.0 because the field values are not stored yet; syncFromValue
            // then places the handle from the config.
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
            // Re-syncing before every draw keeps the handle and label matched to the field, even
            // when another slider or Reset has changed it.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            // Clamping puts the handle at an end when the stored value is out of range; the
            // division relies on max being greater than min, which holds for every slider this
            // screen creates.
            double current = clamp(this.getter.getAsDouble());
            this.value = (current - this.min) / (this.max - this.min);
            updateMessage();
        }

        private double clamp(double value) {
            return Math.max(this.min, Math.min(this.max, value));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = this.getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && this.getter.getAsDouble() == before) {
                // The step is turned into a normalized offset; for Response Curve, 0.05 / (4.0 −
                // 0.25) is about 0.0133 of the track.
                setValue(this.value + (event.isLeft() ? -this.step : this.step) / (this.max - this.min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            double resolved = this.min + this.value * (this.max - this.min);
            // Rounding is to multiples of step counted from zero. For Response Curve, position
            // 0.31 gives 0.25 + 0.31 × 3.75 = 1.4125, and 1.4125 / 0.05 = 28.25 rounds to 28, so
            // the label shows 1.40.
            resolved = Math.round(resolved / this.step) * this.step;
            setMessage(this.label.copy()
                    .append(": ")
                    .append(this.formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            // Uses the same resolution as updateMessage, so the stored number equals the one
            // shown. The handle itself is not snapped here; it moves to the snapped spot when
            // syncFromValue runs on the next draw.
            double resolved = this.min + this.value * (this.max - this.min);
            resolved = Math.round(resolved / this.step) * this.step;
            this.setter.accept(clamp(resolved));
        }
    }
}

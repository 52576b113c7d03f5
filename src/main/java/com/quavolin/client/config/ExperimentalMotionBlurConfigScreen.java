/*
 * Builds a single editor screen for the motion blur fields of an ExperimentalConfig. It has an
 * on/off button, four stepped sliders, and Reset and Back buttons, and each control writes
 * straight into the editing instance as the user interacts. The toggle and sliders are also
 * recorded with a description string. Every frame, the screen hit-tests the mouse against those
 * records and draws a one-line hint under the title. Sliders re-read their backing field each
 * frame, so a reset only copies values from defaults and then relabels the toggle.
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

public final class ExperimentalMotionBlurConfigScreen extends FixedScaleScreen {
    private static final int PANEL_MARGIN = 26;
    private static final int ROW_GAP = 24;
    private final Screen parent;
    private final ExperimentalConfig editing;
    private final ExperimentalConfig defaults;
    /**
     * Widgets that show a hover hint, kept in insertion order. The Reset and Back buttons are
     * added without an entry, so hovering them shows no hint.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Kept so refreshLabels can rewrite its ON/OFF text. It stays null until init has run once.
     */
    private Button enabledButton;

    private ExperimentalMotionBlurConfigScreen(Screen parent, ExperimentalConfig editing,
            ExperimentalConfig defaults) {
        super(Component.literal("Motion Blur"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalMotionBlurConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // Both widget lists are cleared before layout, so a repeated init call rebuilds the screen
        // instead of stacking duplicate widgets and stale hint entries.
        applyFixedScaleDimensions();
        clearWidgets();
        describedWidgets.clear();
        // Example: a width of 400 gives a 348-wide panel starting at x 26.
        int panelWidth = width - PANEL_MARGIN * 2;
        int leftX = PANEL_MARGIN;
        int top = 56;

        // The label starts empty; the refreshLabels call at the end of init fills it in from the
        // current flag.
        enabledButton = addDescribedWidget(Button.builder(Component.empty(),
                button -> {
            editing.motionBlurEnabled = !editing.motionBlurEnabled;
            refreshLabels();
        }).bounds(leftX, top, panelWidth, 20).build(),
                "Enable temporal motion blur using Shine's previous rendered frame. The world is blurred before the hand and menus are drawn.");

        // Sliders start two rows below the toggle, which leaves one empty row as a gap.
        int y = top + ROW_GAP * 2;
        addDescribedWidget(new LabeledSlider(leftX, y, panelWidth, Component.literal("Strength"), 0.0, 1.0, 0.01,
                () -> editing.motionBlurStrength, value -> editing.motionBlurStrength = value,
                value -> String.format(Locale.ROOT, "%.2f", value)),
                "How strongly the current frame blends with the recent frame history.");
        y += ROW_GAP;
        // Samples is an int field, so the setter rounds the already-snapped value before casting.
        addDescribedWidget(new LabeledSlider(leftX, y, panelWidth, Component.literal("Samples"), 2.0, 16.0, 1.0,
                () -> editing.motionBlurSamples, value -> editing.motionBlurSamples = (int) Math.round(value),
                value -> String.format(Locale.ROOT, "%.0f", value)),
                "History sampling quality along fast camera motion. Higher values cost more only while motion blur is enabled.");
        y += ROW_GAP;
        addDescribedWidget(new LabeledSlider(leftX, y, panelWidth, Component.literal("Camera Scale"), 0.0, 2.0, 0.01,
                () -> editing.motionBlurCameraScale, value -> editing.motionBlurCameraScale = value,
                value -> String.format(Locale.ROOT, "%.2f", value)),
                "How strongly camera turning stretches the temporal trail direction.");
        y += ROW_GAP;
        // With step 0.5, a slider position of 0.3 resolves to 1 + 0.3 × 23 = 7.9, then snaps to
        // 8.0 and reads Max Radius: 8.0 px.
        addDescribedWidget(new LabeledSlider(leftX, y, panelWidth, Component.literal("Max Radius"), 1.0, 24.0, 0.5,
                () -> editing.motionBlurMaxRadius, value -> editing.motionBlurMaxRadius = value,
                value -> String.format(Locale.ROOT, "%.1f px", value)),
                "Maximum directional trail radius in screen pixels; temporal blending still handles object and movement blur.");

        int buttonGap = 8;
        // With a 348-wide panel this gives two 170-wide buttons, and the second starts at 26 + 170
        // + 8 = 204.
        int buttonWidth = (panelWidth - buttonGap) / 2;
        int buttonY = height - 30;
        addRenderableWidget(Button.builder(Component.literal("Reset Blur"), button -> resetDefaults())
                .bounds(leftX, buttonY, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20)
                .build());
        refreshLabels();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY,
            float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);
        // The hint sits at y 34, between the title and the first row at y 56, and is trimmed to
        // leave 20 pixels on each side.
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(font, trimToWidth(description, width - 40), width / 2, 34,
                    0xFFBDBDBD);
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Only the toggle needs relabeling, because slider labels are rebuilt from their fields each
     * frame.
     */
    private void refreshLabels() {
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal(editing.motionBlurEnabled
                    ? "Motion Blur: ON" : "Motion Blur: OFF"));
        }
    }

    /**
     * Copies only the five motion blur fields and leaves every other setting in editing as it was.
     */
    private void resetDefaults() {
        editing.motionBlurEnabled = defaults.motionBlurEnabled;
        editing.motionBlurStrength = defaults.motionBlurStrength;
        editing.motionBlurSamples = defaults.motionBlurSamples;
        editing.motionBlurCameraScale = defaults.motionBlurCameraScale;
        editing.motionBlurMaxRadius = defaults.motionBlurMaxRadius;
        refreshLabels();
    }

    /**
     * Records the hint, then adds the widget and returns it with its own type, so the caller can
     * keep a Button reference.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Bounds are half-open, so the pixel at x + width is outside the widget. The first match in
     * insertion order wins, and the empty result tells the caller to skip the hint line.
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
        // Keeps as much text as fits in the width minus the ellipsis. The width is floored at
        // zero, so a very narrow space yields just the ellipsis.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Slider that maps its 0..1 track position onto [min, max] and snaps the result to multiples
     * of step. It reads and writes its field only through the supplied getter and setter.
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
        public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY,
                float partialTick) {
            // Re-reading the field each frame makes the knob follow outside changes, such as
            // resetDefaults, without rebuilding the widget.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            // An out-of-range stored value is clamped only for placing the knob; nothing is
            // written back here.
            double current = clamp(getter.getAsDouble());
            this.value = (current - min) / (max - min);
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
                // Adds one step as a fraction of the track; for Samples that is 1 / 14 of the
                // range.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            double resolved = min + value * (max - min);
            // Example: Strength at position 0.437 resolves to 0.437, 0.437 / 0.01 rounds to 44,
            // and the label shows 0.44.
            resolved = Math.round(resolved / step) * step;
            setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            double resolved = min + value * (max - min);
            resolved = Math.round(resolved / step) * step;
            // Clamping after the snap keeps the stored value inside [min, max] even if rounding
            // would land past an end.
            setter.accept(clamp(resolved));
        }
    }
}

/*
 * Builds a settings screen that edits the camera-noise fields of an ExperimentalConfig in place,
 * using one on/off toggle, four sliders for intensity, grain size, animation speed and colour
 * blend, and Reset and Back buttons. Each slider reads and writes its field through a
 * getter/setter pair and snaps to its step. Each slider also re-reads its field before every
 * render, so changes made by Reset appear without rebuilding any widget. Hovering a described
 * widget shows its help text under the title, found by scanning the list that init fills. Back
 * hands control to the parent screen, and the edits stay in the editing object.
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

public final class ExperimentalCameraNoiseConfigScreen extends FixedScaleScreen {
    /**
     * Left and right inset of every control. The panel width is the screen width minus twice this,
     * e.g. 400 − 52 = 348.
     */
    private static final int PANEL_MARGIN = 26;
    /**
     * Vertical pitch between slider rows; with 20-pixel sliders this leaves a 4-pixel gap.
     */
    private static final int ROW_GAP = 24;

    private final Screen parent;
    /**
     * Config object that the controls mutate directly; every toggle click and slider move writes
     * here at once.
     */
    private final ExperimentalConfig editing;
    /**
     * Read only by resetDefaults as the source of reset values; this screen never writes to it.
     */
    private final ExperimentalConfig defaults;
    /**
     * Widgets that have hover help, in insertion order. It is emptied at the start of each init,
     * so a rebuild after a resize keeps no entries for discarded widgets.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    /**
     * Kept so that refreshLabels can rewrite its ON/OFF text; it is null until init first runs.
     */
    private Button enabledButton;

    private ExperimentalCameraNoiseConfigScreen(
            Screen parent,
            ExperimentalConfig editing,
            ExperimentalConfig defaults
    ) {
        super(Component.literal("Camera Noise"));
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
        return new ExperimentalCameraNoiseConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // Runs before any width or height is read below, so the layout uses the dimensions it
        // sets.
        applyFixedScaleDimensions();
        // init can run again, for example on resize, so both the screen's widgets and the hover
        // list are emptied before rebuilding.
        clearWidgets();
        describedWidgets.clear();

        int panelWidth = width - PANEL_MARGIN * 2;
        int leftX = PANEL_MARGIN;
        int top = 56;

        // Built with empty text. refreshLabels at the end of init fills in ON or OFF, and the
        // click handler flips the flag first, then relabels.
        enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.cameraNoiseEnabled = !editing.cameraNoiseEnabled;
            refreshLabels();
        }).bounds(leftX, top, panelWidth, 20).build(),
                "Enable independent screen-space camera grain. This is visual "
                        + "noise and does not move the camera.");

        // Leaves a 48-pixel band under the toggle. The sliders then sit at y 104, 128, 152 and
        // 176.
        int y = top + 48;
        addDescribedWidget(new LabeledSlider(
                leftX,
                y,
                panelWidth,
                Component.literal("Intensity"),
                0.0D,
                1.0D,
                0.01D,
                () -> editing.cameraNoiseIntensity,
                value -> editing.cameraNoiseIntensity = value,
                value -> String.format(Locale.ROOT, "%.2f", value)
        ), "Controls how visible the grain is. The upper half progressively "
                + "becomes dense black-and-white television static.");

        y += ROW_GAP;
        // Range 1–12 in 0.25 steps: a handle at 30% resolves to 1 + 0.3 × 11 = 4.3, snaps to 17 ×
        // 0.25 = 4.25 and reads "Grain Size: 4.25 px".
        addDescribedWidget(new LabeledSlider(
                leftX,
                y,
                panelWidth,
                Component.literal("Grain Size"),
                1.0D,
                12.0D,
                0.25D,
                () -> editing.cameraNoiseSize,
                value -> editing.cameraNoiseSize = value,
                value -> String.format(Locale.ROOT, "%.2f px", value)
        ), "Sets the screen-space size of each noise cell. 1.00 px is fine "
                + "pixel grain; larger values are chunkier.");

        y += ROW_GAP;
        // With a step of 1 the resolved value is always a whole number, so the "Static" label
        // under 0.5 appears only at exactly 0.
        addDescribedWidget(new LabeledSlider(
                leftX,
                y,
                panelWidth,
                Component.literal("Animation Speed"),
                0.0D,
                60.0D,
                1.0D,
                () -> editing.cameraNoiseSpeed,
                value -> editing.cameraNoiseSpeed = value,
                value -> value < 0.5D
                        ? "Static"
                        : String.format(Locale.ROOT, "%.0f fps", value)
        ), "How often the entire random pattern is regenerated. Zero freezes "
                + "it; every update is a fresh pattern with no scrolling.");

        y += ROW_GAP;
        addDescribedWidget(new LabeledSlider(
                leftX,
                y,
                panelWidth,
                Component.literal("Color Noise"),
                0.0D,
                1.0D,
                0.01D,
                () -> editing.cameraNoiseColor,
                value -> editing.cameraNoiseColor = value,
                value -> String.format(Locale.ROOT, "%.2f", value)
        ), "Blends from monochrome film grain at 0.00 to independent red, "
                + "green, and blue sensor noise at 1.00.");

        // Reset and Back split the panel width around an 8-pixel gap, e.g. (348 − 8) / 2 = 170
        // each, on a row 30 pixels above the bottom edge.
        int buttonGap = 8;
        int buttonWidth = (panelWidth - buttonGap) / 2;
        int buttonY = height - 30;
        // Added without a description, so hovering Reset or Back shows no help text.
        addRenderableWidget(Button.builder(
                Component.literal("Reset Noise"),
                button -> resetDefaults()
        ).bounds(leftX, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(
                Component.literal("Back"),
                button -> onClose()
        ).bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20).build());

        refreshLabels();
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick
    ) {
        // The title and help line are added after the base widgets and background.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);
        // An empty result means the pointer is over no described widget, and then the help line is
        // skipped.
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(font, trimToWidth(description, width - 40), width / 2, 34, 0xFFBDBDBD);
        }
    }

    @Override
    public void onClose() {
        // Only switches back to the parent screen. The edits already sit in editing, and nothing
        // is copied or discarded here.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void refreshLabels() {
        // Guards against calls made before init has created the button.
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal(editing.cameraNoiseEnabled
                    ? "Camera Noise: ON"
                    : "Camera Noise: OFF"));
        }
    }

    /**
     * Copies only the five camera-noise fields. The sliders need no update here because each one
     * re-reads its field in syncFromValue on the next render; only the toggle text must be
     * refreshed.
     */
    private void resetDefaults() {
        editing.cameraNoiseEnabled = defaults.cameraNoiseEnabled;
        editing.cameraNoiseIntensity = defaults.cameraNoiseIntensity;
        editing.cameraNoiseSize = defaults.cameraNoiseSize;
        editing.cameraNoiseSpeed = defaults.cameraNoiseSpeed;
        editing.cameraNoiseColor = defaults.cameraNoiseColor;
        refreshLabels();
    }

    /**
     * Records the widget with its help text and registers it with the screen. It returns the same
     * widget, so callers keep a typed reference.
     */
    private <T extends AbstractWidget> T addDescribedWidget(
            T widget,
            String description
    ) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Returns the text of the first visible described widget, in insertion order, whose box
     * contains the pointer. The right and bottom edges are exclusive, so a widget at x 26 with
     * width 348 covers x 26 through 373.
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
     * Shortens text to fit and appends an ellipsis. The cut width is floored at zero, so a very
     * narrow limit yields just "...".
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
     * Slider that maps the base class's 0–1 position onto a config field in [min, max], snapping
     * to multiples of step. Its maths divides by max − min, so max must exceed min.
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
            // Position 0 is only a placeholder; syncFromValue replaces it from the stored field
            // straight away.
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
            // Re-reads the field every frame, so outside changes such as Reset move the handle and
            // update the label.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            // An out-of-range stored value is clamped for display only; the field itself is not
            // rewritten here. For example, grain size 3.5 in [1, 12] gives a position of 2.5 / 11
            // ≈ 0.227.
            double current = clamp(getter.getAsDouble());
            value = (current - min) / (max - min);
            updateMessage();
        }

        private double clamp(double value) {
            return Math.max(min, Math.min(max, value));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Snapshot used to tell whether the base key handling changed the stored field.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // Converts one step into slider units: 0.01 / 1 for intensity, 1 / 60 for speed
                // and 0.25 / 11 for grain size.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // Rounds to multiples of step counted from zero and then clamps, so the label always
            // matches what applyValue stores.
            double resolved = min + value * (max - min);
            resolved = Math.round(resolved / step) * step;
            setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            // Uses the same resolve, snap and clamp as updateMessage, so the stored value equals
            // the one shown. For example, a speed position of 0.51 gives 30.6, which rounds to 31
            // and stores 31.0.
            double resolved = min + value * (max - min);
            resolved = Math.round(resolved / step) * step;
            setter.accept(clamp(resolved));
        }
    }
}

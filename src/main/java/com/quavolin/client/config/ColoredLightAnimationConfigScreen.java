/*
 * Edits the flashing and fade animation of one block type's colored light. The block's stored
 * light is copied into a working copy, and each button or slider changes that copy through getter
 * and setter lambdas. refreshControls then updates labels and enabled states. Each frame draws a
 * live preview from the copy at the current time. On close, the copy is written back to the shared
 * config only under the rule in onClose, and the parent screen is shown again.
 */
package com.quavolin.client.config;

import com.quavolin.client.coloredlight.ColoredLightConfig;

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

public final class ColoredLightAnimationConfigScreen extends FixedScaleScreen {
    private final Screen parent;
    private final String blockId;
    private final ColoredLightConfig config;
    private final ColoredLightConfig.BlockLight editing;
    /**
     * Snapshot of the working copy as it was on opening; onClose compares against it to decide
     * whether a block with no prior entry gets one.
     */
    private final ColoredLightConfig.BlockLight original;
    private final boolean originalPresent;
    /**
     * Values that Reset Animation restores; it is a private copy, so later changes to the caller's
     * object do not affect a reset.
     */
    private final ColoredLightConfig.BlockLight baseline;
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    private Button flashingButton;
    private Button fadeButton;
    private AbstractWidget onDurationSlider;
    private AbstractWidget offDurationSlider;
    private AbstractWidget fadeDurationSlider;

    private ColoredLightAnimationConfigScreen(
            Screen parent,
            String blockId,
            ColoredLightConfig config,
            ColoredLightConfig.BlockLight baseline) {
        super(Component.literal("Colored Light Animation"));
        this.parent = parent;
        this.blockId = blockId;
        this.config = config;
        // A block with no entry starts from a disabled light, so an entry created only by
        // animation edits still has enabled set to false.
        ColoredLightConfig.BlockLight existing = config.blockLights.get(blockId);
        this.originalPresent = existing != null;
        this.editing = existing == null ? disabledLight() : existing.copy();
        this.original = editing.copy();
        // A null baseline falls back to a default BlockLight, so resetAnimation never reads from
        // null.
        this.baseline = baseline == null
                ? new ColoredLightConfig.BlockLight()
                : baseline.copy();
    }

    public static Screen create(
            Screen parent,
            String blockId,
            ColoredLightConfig config,
            ColoredLightConfig.BlockLight baseline) {
        return new ColoredLightAnimationConfigScreen(parent, blockId, config, baseline);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        // init can run again when the screen is resized. Clearing both lists stops stale widgets
        // and duplicate hover entries from piling up.
        clearWidgets();
        describedWidgets.clear();

        // Layout example: width 500 gives panelWidth min(650, 416) = 416, panelX 42, innerX 60,
        // innerWidth 380, columnWidth (380 - 12) / 2 = 184 and rightX 60 + 184 + 12 = 256.
        int panelWidth = Math.min(650, width - 84);
        int panelX = (width - panelWidth) / 2;
        int innerX = panelX + 18;
        int innerWidth = panelWidth - 36;
        int gap = 12;
        int columnWidth = (innerWidth - gap) / 2;
        int rightX = innerX + columnWidth + gap;
        int y = 100;

        // Toggle buttons are built with empty text; the refreshControls call at the end of init
        // fills in their labels.
        flashingButton = addDescribed(Button.builder(Component.empty(), button -> {
            editing.flashingEnabled = !editing.flashingEnabled;
            refreshControls();
        }).bounds(innerX, y, columnWidth, 20).build(),
                "Enables a repeating bright, fade, dark, and fade-in cycle for this block type only.");

        fadeButton = addDescribed(Button.builder(Component.empty(), button -> {
            editing.fadeEnabled = !editing.fadeEnabled;
            refreshControls();
        }).bounds(rightX, y, columnWidth, 20).build(),
                "Chooses smooth fade transitions or immediate 100% to 0% flashing.");
        y += 34;

        // Both time sliders cover 0.05 to 30 seconds in 0.05-second steps, so a duration set here
        // is never zero.
        onDurationSlider = addSlider(innerX, y, columnWidth, "Full Bright Time", 0.05, 30.0, 0.05,
                () -> editing.onDurationSeconds,
                value -> editing.onDurationSeconds = value,
                "How long this block stays at full colored-light intensity during each cycle.");
        offDurationSlider = addSlider(rightX, y, columnWidth, "Dark Time", 0.05, 30.0, 0.05,
                () -> editing.offDurationSeconds,
                value -> editing.offDurationSeconds = value,
                "How long this block emits no colored light during each cycle.");
        y += 34;
        fadeDurationSlider = addSlider(innerX, y, innerWidth, "Fade In / Out Time",
                0.05, 10.0, 0.05,
                () -> editing.fadeDurationSeconds,
                value -> editing.fadeDurationSeconds = value,
                "Duration of each smooth transition. One fade-out and one fade-in are added to every cycle.");

        int buttonY = height - 42;
        int buttonWidth = (innerWidth - gap) / 2;
        addRenderableWidget(Button.builder(Component.literal("Reset Animation"),
                button -> resetAnimation()).bounds(innerX, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"),
                button -> onClose()).bounds(rightX, buttonY, buttonWidth, 20).build());

        refreshControls();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // This repeats the panel geometry from init and must stay in step with it, or the
        // background would not line up with the widgets.
        int panelWidth = Math.min(650, width - 84);
        int panelX = (width - panelWidth) / 2;
        int panelBottom = height - 53;
        graphics.fill(panelX, 44, panelX + panelWidth, panelBottom, 0xCC0B111A);
        graphics.fill(panelX, 44, panelX + panelWidth, 46, 0xFFFF8FD7);
        // The panel is filled before super draws the widgets, so the widgets appear on top of the
        // background.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        graphics.centeredText(font, title, width / 2, 18, 0xFFFFFFFF);
        graphics.centeredText(font, trim(blockId, panelWidth - 36), width / 2, 53, 0xFFFFC7E8);
        graphics.centeredText(font, "Each block type has its own independent animation timing.",
                width / 2, 67, 0xFFBDBDBD);

        // The preview scale comes from the working copy at the current wall-clock time in seconds,
        // so the swatch animates every frame without stored state.
        double scale = editing.animationScale(System.nanoTime() / 1_000_000_000.0);
        int rgb = scaledRgb(editing.color, scale);
        int previewWidth = panelWidth - 72;
        int previewX = (width - previewWidth) / 2;
        int previewY = 211;
        // OR-ing with 0xFF000000 makes the scaled color fully opaque. The thin bar above it is
        // scale times the preview width, but never less than 1 pixel.
        graphics.fill(previewX, previewY, previewX + previewWidth, previewY + 42, 0xFF000000 | rgb);
        graphics.fill(previewX, previewY, previewX + Math.max(1, (int) Math.round(previewWidth * scale)), previewY + 3, 0xFFFF8FD7);
        graphics.centeredText(font, String.format(Locale.ROOT,
                        "Live preview: %.0f%% light  |  Full cycle: %.2f seconds",
                        scale * 100.0, editing.animationCycleSeconds()),
                width / 2, previewY + 55, 0xFFFFFFFF);

        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            graphics.centeredText(font, trim(description, panelWidth - 36),
                    width / 2, previewY + 75, 0xFFBDBDBD);
        }
    }

    @Override
    public void onClose() {
        // Existing entries are always rewritten, while a block that had none gains an entry only
        // if an animation field changed, so simply opening and closing the screen adds nothing to
        // the config.
        if (originalPresent || animationChanged(editing, original)) {
            config.blockLights.put(blockId, editing.copy());
        }
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Only the five animation fields are restored; color and enabled in the working copy keep
     * their current values.
     */
    private void resetAnimation() {
        editing.flashingEnabled = baseline.flashingEnabled;
        editing.fadeEnabled = baseline.fadeEnabled;
        editing.onDurationSeconds = baseline.onDurationSeconds;
        editing.offDurationSeconds = baseline.offDurationSeconds;
        editing.fadeDurationSeconds = baseline.fadeDurationSeconds;
        refreshControls();
    }

    /**
     * The null checks cover calls made before init has assigned the widgets. The fade toggle and
     * both time sliders follow the flashing flag, and the fade time also needs smooth fade on.
     */
    private void refreshControls() {
        if (flashingButton != null) {
            flashingButton.setMessage(Component.literal("Flashing: " + onOff(editing.flashingEnabled)));
        }
        if (fadeButton != null) {
            fadeButton.active = editing.flashingEnabled;
            fadeButton.setMessage(Component.literal("Smooth Fade: " + onOff(editing.fadeEnabled)));
        }
        if (onDurationSlider != null) {
            onDurationSlider.active = editing.flashingEnabled;
        }
        if (offDurationSlider != null) {
            offDurationSlider.active = editing.flashingEnabled;
        }
        if (fadeDurationSlider != null) {
            fadeDurationSlider.active = editing.flashingEnabled && editing.fadeEnabled;
        }
    }

    private AbstractWidget addSlider(
            int x, int y, int width, String label,
            double min, double max, double step,
            DoubleSupplier getter, DoubleConsumer setter,
            String description) {
        return addDescribed(new LabeledSlider(x, y, width,
                Component.literal(label), min, max, step, getter, setter), description);
    }

    /**
     * Records the widget for hover lookup and adds it to the screen, returning it with its own
     * type so callers can keep typed fields.
     */
    private <T extends AbstractWidget> T addDescribed(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Returns the description of the first visible widget under the mouse, in the order the
     * widgets were added, or an empty string, which the render step skips.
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
     * Cuts text that is too wide so that the kept part plus "..." fits within the width; the kept
     * width is floored at zero for very narrow widths.
     */
    private String trim(String text, int width) {
        return font.width(text) <= width
                ? text
                : font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    /**
     * Each channel is multiplied and rounded separately, and the alpha byte is dropped. Example:
     * 0xFF8040 at scale 0.5 gives 128, 64 and 32, which is 0x804020.
     */
    private static int scaledRgb(int color, double scale) {
        int red = (int) Math.round(((color >> 16) & 0xff) * scale);
        int green = (int) Math.round(((color >> 8) & 0xff) * scale);
        int blue = (int) Math.round((color & 0xff) * scale);
        return (red << 16) | (green << 8) | blue;
    }

    private static String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    private static ColoredLightConfig.BlockLight disabledLight() {
        ColoredLightConfig.BlockLight light = new ColoredLightConfig.BlockLight();
        light.enabled = false;
        return light;
    }

    /**
     * The durations are compared with a 1e-6 tolerance, so floating-point noise from slider
     * stepping does not count as a change.
     */
    private static boolean animationChanged(ColoredLightConfig.BlockLight a, ColoredLightConfig.BlockLight b) {
        return a.flashingEnabled != b.flashingEnabled
                || a.fadeEnabled != b.fadeEnabled
                || Math.abs(a.onDurationSeconds - b.onDurationSeconds) > 0.000001
                || Math.abs(a.offDurationSeconds - b.offDurationSeconds) > 0.000001
                || Math.abs(a.fadeDurationSeconds - b.fadeDurationSeconds) > 0.000001;
    }

    private record DescribedWidget(AbstractWidget widget, String description) {}

    /**
     * A slider whose position is the inherited 0 to 1 value, mapped onto a seconds range. The real
     * value lives behind the getter and setter, not in the slider.
     */
    private static final class LabeledSlider extends AbstractSliderButton {
        private final Component label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;

        private LabeledSlider(
                int x, int y, int width, Component label,
                double min, double max, double step,
                DoubleSupplier getter, DoubleConsumer setter) {
            super(x, y, width, 20, Component.empty(), normalized(getter.getAsDouble(), min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            updateMessage();
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // The slider position is re-read from the stored value every frame, so outside changes
            // such as Reset Animation appear at once.
            value = normalized(getter.getAsDouble(), min, max);
            updateMessage();
            super.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // The whole step is turned into a fraction of the range. For the time sliders this
                // is 0.05 / 29.95 of the track.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // The label shows the stepped seconds value rather than the raw slider position.
            double current = steppedValue(value, min, max, step);
            setMessage(Component.literal(String.format(Locale.ROOT, "%s: %.2f s",
                    label.getString(), current)));
        }

        @Override
        protected void applyValue() {
            // The stored value is stepped first, and then the slider is moved back to match it, so
            // the knob always rests on a valid step.
            setter.accept(steppedValue(value, min, max, step));
            value = normalized(getter.getAsDouble(), min, max);
            updateMessage();
        }
    }

    private static double normalized(double value, double min, double max) {
        // An empty or inverted range returns 0 instead of dividing by zero or a negative span.
        return max <= min ? 0.0 : Mth.clamp((value - min) / (max - min), 0.0, 1.0);
    }

    /**
     * Example: position 0.25 on 0.05 to 30 gives raw 7.5375. (7.5375 - 0.05) / 0.05 = 149.75,
     * which rounds to 150, giving 0.05 + 7.5 = 7.55 seconds.
     */
    private static double steppedValue(double normalized, double min, double max, double step) {
        double raw = min + Mth.clamp(normalized, 0.0, 1.0) * (max - min);
        if (step > 0.0) {
            raw = min + Math.round((raw - min) / step) * step;
        }
        // The final clamp keeps a value rounded up to the next step within min and max.
        return Mth.clamp(raw, min, max);
    }
}

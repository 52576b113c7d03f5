/*
 * Builds a settings screen that edits the adaptive-palette fields of an ExperimentalConfig in
 * place. init lays out toggle buttons and sliders and registers each with a hover description.
 * Each frame, the render pass draws the title, the description of the control under the cursor and
 * a strip of preview colors taken from ExperimentalPostProcessor. Sliders read and write the
 * config through getter and setter lambdas. Toggle handlers call refreshLabels so button text
 * follows the fields. Every control writes into `editing` at once; Reset copies the same nine
 * fields back from `defaults`, and Back only switches to the parent screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.render.ExperimentalPostProcessor;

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

public final class ExperimentalAdaptivePaletteConfigScreen extends FixedScaleScreen {
    /**
     * Left and right inset shared by the widget column and the palette strip, so a screen 400 wide
     * gives a column of 400 - 52 = 348.
     */
    private static final int PANEL_MARGIN = 26;
    /**
     * Vertical distance between row tops; with 20-pixel-high controls this leaves a 4-pixel gap.
     */
    private static final int ROW_GAP = 24;

    private final Screen parent;
    /**
     * Mutated directly by every control and by resetDefaults; this screen keeps no separate copy
     * to revert to.
     */
    private final ExperimentalConfig editing;
    private final ExperimentalConfig defaults;
    /**
     * Order matters: hoverDescription returns the first entry whose bounds contain the cursor.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    /**
     * These three buttons are kept so refreshLabels can rewrite their text; they stay null until
     * init has run, hence the null checks there.
     */
    private Button enabledButton;
    private Button ditherStyleButton;
    private Button lockedButton;

    private ExperimentalAdaptivePaletteConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Adaptive Palette"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalAdaptivePaletteConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        this.applyFixedScaleDimensions();
        // Clearing both lists keeps a repeated init from stacking duplicate widgets or leaving
        // hover entries for widgets that are no longer shown.
        this.clearWidgets();
        this.describedWidgets.clear();
        int panelWidth = this.width - PANEL_MARGIN * 2;
        int leftX = PANEL_MARGIN;
        int top = 58;

        // Toggle buttons start with empty text; the refreshLabels call at the end of init fills it
        // in from the current config.
        this.enabledButton = this.addDescribedWidget(
                Button.builder(Component.empty(), button -> {
                    this.editing.adaptivePaletteEnabled = !this.editing.adaptivePaletteEnabled;
                    this.refreshLabels();
                }).bounds(leftX, top, panelWidth, 20).build(),
                "Reduce the rendered world to a scene-adaptive palette and blend missing shades with the selected dithering style."
        );

        // Rows after the first start two gaps down, so with top 58 the first slider sits at 106
        // and the slot at 82 stays empty.
        int y = top + ROW_GAP * 2;
        this.addDescribedWidget(
                new LabeledSlider(leftX, y, panelWidth, Component.literal("Palette Colors"), 2.0, 32.0, 1.0,
                        () -> this.editing.adaptivePaletteColors,
                        value -> this.editing.adaptivePaletteColors = (int) Math.round(value),
                        value -> String.format(Locale.ROOT, "%.0f", value)),
                "Maximum number of colors visible in the processed world. Lower values create a stronger indexed-color look."
        );
        y += ROW_GAP;
        this.ditherStyleButton = this.addDescribedWidget(
                Button.builder(Component.empty(), button -> {
                    // Any stored value other than 0 flips to 0, and refreshLabels shows "Ordered"
                    // for every value except 1.
                    this.editing.adaptivePaletteDitherStyle = this.editing.adaptivePaletteDitherStyle == 0 ? 1 : 0;
                    this.refreshLabels();
                }).bounds(leftX, y, panelWidth, 20).build(),
                "Switch between the original stable Bayer pattern and Floyd-Steinberg error diffusion."
        );
        y += ROW_GAP;
        this.addDescribedWidget(
                new LabeledSlider(leftX, y, panelWidth, Component.literal("Dither Strength"), 0.0, 1.0, 0.01,
                        () -> this.editing.adaptivePaletteDither,
                        value -> this.editing.adaptivePaletteDither = value,
                        value -> String.format(Locale.ROOT, "%.2f", value)),
                "Controls how strongly neighboring palette colors are interleaved to suggest shades that are not in the palette."
        );
        y += ROW_GAP;
        this.addDescribedWidget(
                new LabeledSlider(leftX, y, panelWidth, Component.literal("Dither Pixel Size"), 1.0, 6.0, 1.0,
                        () -> this.editing.adaptivePaletteDitherScale,
                        value -> this.editing.adaptivePaletteDitherScale = Math.round(value),
                        value -> String.format(Locale.ROOT, "%.0f px", value)),
                "Sets the size of each stable screen-space dither cell. One pixel gives the finest result."
        );
        y += ROW_GAP;
        this.addDescribedWidget(
                new LabeledSlider(leftX, y, panelWidth, Component.literal("Palette Updates"), 1.0, 20.0, 1.0,
                        () -> this.editing.adaptivePaletteUpdateRate,
                        value -> this.editing.adaptivePaletteUpdateRate = value,
                        value -> String.format(Locale.ROOT, "%.0f / sec", value)),
                "How often Shine analyzes the tiny scene sample. Higher rates react faster but perform more palette work."
        );
        y += ROW_GAP;
        this.addDescribedWidget(
                new LabeledSlider(leftX, y, panelWidth, Component.literal("Adaptation Speed"), 0.25, 10.0, 0.25,
                        () -> this.editing.adaptivePaletteAdaptSpeed,
                        value -> this.editing.adaptivePaletteAdaptSpeed = value,
                        value -> String.format(Locale.ROOT, "%.2f", value)),
                "How quickly displayed palette colors move toward newly analyzed scene colors."
        );
        y += ROW_GAP;
        this.addDescribedWidget(
                new LabeledSlider(leftX, y, panelWidth, Component.literal("Palette Stability"), 0.0, 1.0, 0.01,
                        () -> this.editing.adaptivePaletteStability,
                        value -> this.editing.adaptivePaletteStability = value,
                        value -> String.format(Locale.ROOT, "%.2f", value)),
                "Retains more of the previous palette during each analysis to reduce color popping."
        );
        y += ROW_GAP;
        this.lockedButton = this.addDescribedWidget(
                Button.builder(Component.empty(), button -> {
                    this.editing.adaptivePaletteLocked = !this.editing.adaptivePaletteLocked;
                    this.refreshLabels();
                }).bounds(leftX, y, panelWidth, 20).build(),
                "Stops scene analysis after a palette has been captured. Unlock it to resume adapting to the world."
        );

        int buttonGap = 8;
        // Splits the column into two equal buttons with an 8-pixel gap; a 348 column gives 170
        // each, with Back starting at 26 + 170 + 8 = 204.
        int buttonWidth = (panelWidth - buttonGap) / 2;
        int buttonY = this.height - 30;
        this.addRenderableWidget(Button.builder(Component.literal("Reset Palette"), button -> this.resetDefaults())
                .bounds(leftX, buttonY, buttonWidth, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose())
                .bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20)
                .build());

        this.refreshLabels();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        // Layout from top to bottom: title at y 16, hover description at 29, palette strip at 43
        // to 50, first control at 58.
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 16, 0xFFFFFFFF);

        String description = this.hoverDescription(mouseX, mouseY);
        // An empty string means the cursor is over no described widget, so the description line is
        // skipped.
        if (!description.isBlank()) {
            guiGraphics.centeredText(this.font, this.trimToWidth(description, this.width - 40), this.width / 2, 29, 0xFFBDBDBD);
        }
        this.renderPaletteStrip(guiGraphics);
    }

    @Override
    public void onClose() {
        // Only switches screens; whatever the controls wrote into `editing` stays there.
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    private void renderPaletteStrip(GuiGraphicsExtractor guiGraphics) {
        int[] colors = ExperimentalPostProcessor.adaptivePalettePreview();
        // An empty preview draws no strip at all.
        if (colors.length == 0) {
            return;
        }
        int stripX = PANEL_MARGIN;
        int stripY = 43;
        int stripWidth = this.width - PANEL_MARGIN * 2;
        for (int index = 0; index < colors.length; index++) {
            // Integer division spreads the remainder across cells. With a 348-pixel strip and 5
            // colors the boundaries are 0, 69, 139, 208, 278 and 348, giving widths 69, 70, 69, 70
            // and 70.
            int x0 = stripX + index * stripWidth / colors.length;
            int x1 = stripX + (index + 1) * stripWidth / colors.length;
            // Math.max keeps each cell at least one pixel wide when there are more colors than
            // pixels. The OR forces full alpha, so preview entries are used as plain RGB.
            guiGraphics.fill(x0, stripY, Math.max(x0 + 1, x1), stripY + 7, 0xFF000000 | colors[index]);
        }
    }

    private void refreshLabels() {
        // The guards let this run safely before init has created the buttons.
        if (this.enabledButton != null) {
            this.enabledButton.setMessage(Component.literal("Adaptive Palette: " + (this.editing.adaptivePaletteEnabled ? "ON" : "OFF")));
        }
        if (this.ditherStyleButton != null) {
            this.ditherStyleButton.setMessage(Component.literal(
                    "Dither Style: " + (this.editing.adaptivePaletteDitherStyle == 1 ? "Floyd-Steinberg" : "Ordered")));
        }
        if (this.lockedButton != null) {
            this.lockedButton.setMessage(Component.literal(
                    "Current Palette: " + (this.editing.adaptivePaletteLocked ? "LOCKED" : "ADAPTING")));
        }
    }

    private void resetDefaults() {
        // Covers the same nine fields the controls edit. Sliders need no update here because they
        // resync from their getters on every frame.
        this.editing.adaptivePaletteEnabled = this.defaults.adaptivePaletteEnabled;
        this.editing.adaptivePaletteColors = this.defaults.adaptivePaletteColors;
        this.editing.adaptivePaletteDither = this.defaults.adaptivePaletteDither;
        this.editing.adaptivePaletteDitherStyle = this.defaults.adaptivePaletteDitherStyle;
        this.editing.adaptivePaletteDitherScale = this.defaults.adaptivePaletteDitherScale;
        this.editing.adaptivePaletteUpdateRate = this.defaults.adaptivePaletteUpdateRate;
        this.editing.adaptivePaletteAdaptSpeed = this.defaults.adaptivePaletteAdaptSpeed;
        this.editing.adaptivePaletteStability = this.defaults.adaptivePaletteStability;
        this.editing.adaptivePaletteLocked = this.defaults.adaptivePaletteLocked;
        this.refreshLabels();
    }

    /**
     * Records the description before adding the widget. It returns the same widget with its own
     * type T so callers can keep a typed reference.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        this.describedWidgets.add(new DescribedWidget(widget, description));
        return this.addRenderableWidget(widget);
    }

    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : this.describedWidgets) {
            AbstractWidget widget = described.widget();
            // Hidden widgets are ignored. The left and top edges count as inside, the right and
            // bottom edges do not.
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

    private String trimToWidth(String text, int width) {
        // Text that already fits is returned unchanged.
        if (this.font.width(text) <= width) {
            return text;
        }
        // The ellipsis width is reserved first, and Math.max stops a very narrow limit from going
        // negative.
        return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("..."))) + "...";
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Maps the slider's normalized position (0 to 1) onto [min, max] and snaps it to multiples of
     * step. Reading and writing go through the supplied getter and setter, so the slider holds no
     * copy of the config value.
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
            // The initial position 0.0 is replaced straight away by syncFromValue.
            super(x, y, width, 20, Component.empty(), 0.0);
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            this.syncFromValue();
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Resyncing before each draw lets changes made elsewhere, such as Reset Palette, show
            // on the slider without rebuilding it.
            this.syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            double current = clamp(this.getter.getAsDouble());
            // Normalizes the clamped value, so 8 colors on the 2-to-32 range becomes (8 - 2) / 30
            // = 0.2. min and max must differ or this divides by zero.
            this.value = (current - this.min) / (this.max - this.min);
            this.updateMessage();
        }

        private double clamp(double value) {
            return Math.max(this.min, Math.min(this.max, value));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // The stored value is read before the key is handled so an unchanged result can be
            // detected afterwards.
            double before = this.getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && this.getter.getAsDouble() == before) {
                // The step is converted to normalized units, so one key press on the 2-to-32
                // colors slider moves the position by 1/30.
                setValue(this.value + (event.isLeft() ? -this.step : this.step) / (this.max - this.min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // Snaps the displayed value the same way applyValue stores it. For example, Dither
            // Strength at 0.4567 gives 45.67 steps, which rounds to 46, shown as 0.46.
            double resolved = this.min + this.value * (this.max - this.min);
            resolved = Math.round(resolved / this.step) * this.step;
            this.setMessage(this.label.copy()
                    .append(": ")
                    .append(this.formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            double resolved = this.min + this.value * (this.max - this.min);
            resolved = Math.round(resolved / this.step) * this.step;
            // Clamping after snapping keeps the stored value inside [min, max] even if rounding
            // lands just past an end.
            this.setter.accept(clamp(resolved));
        }
    }
}

/*
 * Builds the Mist weather settings page: two top buttons and a three-column grid of sliders that
 * edit the mist fields of a shared ExperimentalConfig in place. After the sky toggle or any slider
 * changes a field, ExperimentalConfigManager.preview is called with the whole edited config. A
 * slider sets its handle position only when it is created and after its own changes, so
 * resetDefaults rebuilds every widget through init to move the handles to the reset values. The
 * Nether Storm button opens a sub-screen that receives this screen as its parent and the same two
 * config objects.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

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
import net.minecraft.util.Mth;

public final class ExperimentalMistWeatherConfigScreen extends FixedScaleScreen {

    /**
     * Inset on each side of the grid.
     */
    private static final int PANEL_MARGIN = 26;
    /**
     * Spacing between slider rows; the gap between the weather group and the sky group adds
     * another 8 pixels.
     */
    private static final int ROW_GAP = 22;

    private final Screen parent;
    /**
     * The same instance is handed to the Nether Storm sub-screen, so edits made there land in this
     * object too.
     */
    private final ExperimentalConfig editing;
    private final ExperimentalConfig defaults;
    /**
     * Emptied at every init; resetDefaults relies on this when it rebuilds the layout.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    private Button skyMistButton;
    /**
     * Opens a sub-screen rather than toggling; its label is fixed text set in updateButtons.
     */
    private Button netherStormButton;

    private ExperimentalMistWeatherConfigScreen(
            Screen parent,
            ExperimentalConfig editing,
            ExperimentalConfig defaults
    ) {
        super(Component.literal("Mist Weather"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalMistWeatherConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        clearWidgets();
        describedWidgets.clear();

        int gap = 10;
        // Integer division drops the remainder, and panelWidth is recomputed from the rounded
        // column width. On a 400-pixel screen, (400 − 52 − 20) / 3 = 109, so the panel is 347 wide
        // and the right column starts at x 264.
        int columnWidth = (this.width - PANEL_MARGIN * 2 - gap * 2) / 3;
        int panelWidth = columnWidth * 3 + gap * 2;
        int leftX = PANEL_MARGIN;
        int middleX = leftX + columnWidth + gap;
        int rightX = middleX + columnWidth + gap;
        // Rows start at 58, below the title at y 20, the subtitle at y 34, and the hint line at y
        // 48.
        int row = 58;

        int genericButtonGap = 8;
        int genericButtonWidth = (panelWidth - genericButtonGap) / 2;
        this.skyMistButton = addDescribedWidget(
                Button.builder(Component.empty(), button -> {
                    // Flips the field, rebuilds the ON/OFF text, then previews the whole config so
                    // the change shows while the screen is open.
                    this.editing.mistSkyEnabled = !this.editing.mistSkyEnabled;
                    updateButtons();
                    ExperimentalConfigManager.preview(this.editing);
                }).bounds(leftX, row, genericButtonWidth, 20).build(),
                "Toggle the overhead rain mist layer that spawns above the player while rain or thunder is active."
        );
        // Passing this as the parent lets Back on the sub-screen return here, and passing the same
        // editing and defaults keeps one shared set of values.
        this.netherStormButton = addDescribedWidget(
                Button.builder(Component.empty(), button -> Minecraft.getInstance().gui.setScreen(
                        ExperimentalMistNetherStormConfigScreen.create(this, this.editing, this.defaults)
                )).bounds(leftX + genericButtonWidth + genericButtonGap, row, genericButtonWidth, 20).build(),
                "Open Nether storm Mist and Fog FX density, opacity, direction, and flow controls."
        );
        // Moves down past the 20-pixel top buttons plus a 6-pixel gap.
        row += 26;

        addSlider(leftX, row, columnWidth, "Rain Density", 0.0, 20.0, 0.05,
                () -> this.editing.mistRainDensityBoost, value -> this.editing.mistRainDensityBoost = value, "%.2f",
                "Extra mist spawn multiplier while raining.");
        addSlider(middleX, row, columnWidth, "Thunder Density", 0.0, 20.0, 0.05,
                () -> this.editing.mistThunderDensityBoost, value -> this.editing.mistThunderDensityBoost = value, "%.2f",
                "Extra mist spawn multiplier from thunder strength.");
        addSlider(rightX, row, columnWidth, "Water Rain", 0.0, 20.0, 0.05,
                () -> this.editing.mistRainWaterDensityBoost, value -> this.editing.mistRainWaterDensityBoost = value, "%.2f",
                "Extra preference and density for mist spawning directly over water while raining.");
        row += ROW_GAP;

        addSlider(leftX, row, columnWidth, "Rain Alpha", 0.0, 2.0, 0.01,
                () -> this.editing.mistRainAlphaBoost, value -> this.editing.mistRainAlphaBoost = value, "%.2f",
                "Extra opacity added to mist while raining.");
        addSlider(middleX, row, columnWidth, "Thunder Alpha", 0.0, 2.0, 0.01,
                () -> this.editing.mistThunderAlphaBoost, value -> this.editing.mistThunderAlphaBoost = value, "%.2f",
                "Extra opacity added by thunder strength.");
        // The field is an int, so the setter rounds the slider value, and the "%d" format goes
        // through formatValue's integer branch.
        addSlider(rightX, row, columnWidth, "Particle Cap", 32.0, 2048.0, 16.0,
                () -> this.editing.mistParticleCap, value -> this.editing.mistParticleCap = (int) Math.round(value), "%d",
                "Maximum active mist particles. Raise this when pushing water rain density high.");
        row += ROW_GAP;

        addSlider(leftX, row, columnWidth, "Rain Drift", 0.0, 0.16, 0.001,
                () -> this.editing.mistRainDrift, value -> this.editing.mistRainDrift = value, "%.3f",
                "Horizontal mist motion added while raining.");
        addSlider(middleX, row, columnWidth, "Thunder Drift", 0.0, 0.16, 0.001,
                () -> this.editing.mistThunderDrift, value -> this.editing.mistThunderDrift = value, "%.3f",
                "Horizontal mist motion added by thunder strength.");
        addSlider(rightX, row, columnWidth, "Anim Speed", 0.0, 4.0, 0.05,
                () -> this.editing.mistAnimationSpeed, value -> this.editing.mistAnimationSpeed = value, "%.2f",
                "Mist texture animation and motion pulse speed.");
        row += ROW_GAP;

        addSlider(leftX, row, columnWidth, "Rain Rise", 0.0, 0.08, 0.001,
                () -> this.editing.mistRainRise, value -> this.editing.mistRainRise = value, "%.3f",
                "Upward motion added to mist while raining.");
        addSlider(middleX, row, columnWidth, "Thunder Rise", 0.0, 0.08, 0.001,
                () -> this.editing.mistThunderRise, value -> this.editing.mistThunderRise = value, "%.3f",
                "Upward motion added by thunder strength.");
        addSlider(rightX, row, columnWidth, "Size Variance", 0.0, 1.0, 0.01,
                () -> this.editing.mistSizeVariation, value -> this.editing.mistSizeVariation = value, "%.2f",
                "Random size spread across spawned mist particles.");
        // The extra 8 pixels set the sky mist sliders apart from the rain and thunder rows above
        // them.
        row += ROW_GAP + 8;

        addSlider(leftX, row, columnWidth, "Sky Density", 0.0, 20.0, 0.05,
                () -> this.editing.mistSkyDensity, value -> this.editing.mistSkyDensity = value, "%.2f",
                "How much overhead sky mist spawns while raining.");
        addSlider(middleX, row, columnWidth, "Sky Storm Boost", 0.0, 8.0, 0.05,
                () -> this.editing.mistSkyThunderDensityBoost, value -> this.editing.mistSkyThunderDensityBoost = value, "%.2f",
                "Extra sky mist density added by thunder strength.");
        addSlider(rightX, row, columnWidth, "Sky Opacity", 0.0, 2.0, 0.01,
                () -> this.editing.mistSkyOpacity, value -> this.editing.mistSkyOpacity = value, "%.2f",
                "Peak alpha for the overhead rain mist layer.");
        row += ROW_GAP;

        addSlider(leftX, row, columnWidth, "Sky Size", 0.5, 36.0, 0.05,
                () -> this.editing.mistSkySize, value -> this.editing.mistSkySize = value, "%.2f",
                "Base billboard size for overhead sky mist.");
        addSlider(middleX, row, columnWidth, "Sky Height", 4.0, 96.0, 0.5,
                () -> this.editing.mistSkyHeight, value -> this.editing.mistSkyHeight = value, "%.1f",
                "How far above the player the sky mist appears.");
        addSlider(rightX, row, columnWidth, "Sky Range", 2.0, 96.0, 0.5,
                () -> this.editing.mistSkyRange, value -> this.editing.mistSkyRange = value, "%.1f",
                "Horizontal radius around the player used by overhead sky mist.");
        row += ROW_GAP;

        addSlider(leftX, row, columnWidth, "Sky Drift", 0.0, 0.2, 0.001,
                () -> this.editing.mistSkyDrift, value -> this.editing.mistSkyDrift = value, "%.3f",
                "Horizontal movement for overhead sky mist.");
        // The only range here with a negative minimum; a stored 0.0 places the handle at (0.0 +
        // 0.04) / 0.12, about a third of the way along.
        addSlider(middleX, row, columnWidth, "Sky Rise", -0.04, 0.08, 0.001,
                () -> this.editing.mistSkyRise, value -> this.editing.mistSkyRise = value, "%.3f",
                "Vertical movement for overhead sky mist. Negative values sink downward.");
        // The "%.1fs" format adds a literal s after the number, so 12.5 shows as "12.5s".
        addSlider(rightX, row, columnWidth, "Sky Lifetime", 1.0, 30.0, 0.5,
                () -> this.editing.mistSkyLifetimeSeconds, value -> this.editing.mistSkyLifetimeSeconds = value, "%.1fs",
                "How long overhead sky mist particles live before fading out.");
        row += ROW_GAP + 8;

        int bottom = this.height - 30;
        // The same half-panel width as the top pair, so the bottom buttons line up with them.
        int buttonWidth = (panelWidth - genericButtonGap) / 2;
        addRenderableWidget(Button.builder(Component.literal("Reset Weather"), button -> resetDefaults())
                .bounds(leftX, bottom, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(leftX + buttonWidth + genericButtonGap, bottom, buttonWidth, 20)
                .build());

        // Both top buttons are built with empty text, so their labels only appear after this call.
        updateButtons();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 20, 0xFFFFFFFF);
        // The subtitle is always drawn; the hint for the hovered widget sits one line lower, at y
        // 48.
        guiGraphics.centeredText(
                this.font,
                "Rain, thunder, water-surface density, and weather motion for Mist.",
                this.width / 2,
                34,
                0xFFBDBDBD
        );
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(
                    this.font,
                    trimToWidth(description, this.width - 40),
                    this.width / 2,
                    48,
                    0xFFBDBDBD
            );
        }
    }

    @Override
    public void onClose() {
        // Only switches the active screen back to the parent.
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    /**
     * Wraps the plain format string into the slider's formatter through formatValue and registers
     * the slider with its hint.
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
                        value -> formatValue(format, value)),
                description
        );
    }

    /**
     * Copies the listed weather and sky fields from defaults, previews the result, then rebuilds
     * the layout. Because these sliders do not re-read their field before drawing, the rebuild is
     * what moves every handle and label to the reset values.
     */
    private void resetDefaults() {
        this.editing.mistRainDensityBoost = this.defaults.mistRainDensityBoost;
        this.editing.mistThunderDensityBoost = this.defaults.mistThunderDensityBoost;
        this.editing.mistRainWaterDensityBoost = this.defaults.mistRainWaterDensityBoost;
        this.editing.mistRainAlphaBoost = this.defaults.mistRainAlphaBoost;
        this.editing.mistThunderAlphaBoost = this.defaults.mistThunderAlphaBoost;
        this.editing.mistRainDrift = this.defaults.mistRainDrift;
        this.editing.mistThunderDrift = this.defaults.mistThunderDrift;
        this.editing.mistRainRise = this.defaults.mistRainRise;
        this.editing.mistThunderRise = this.defaults.mistThunderRise;
        this.editing.mistParticleCap = this.defaults.mistParticleCap;
        this.editing.mistAnimationSpeed = this.defaults.mistAnimationSpeed;
        this.editing.mistSizeVariation = this.defaults.mistSizeVariation;
        this.editing.mistSkyEnabled = this.defaults.mistSkyEnabled;
        this.editing.mistSkyDensity = this.defaults.mistSkyDensity;
        this.editing.mistSkyThunderDensityBoost = this.defaults.mistSkyThunderDensityBoost;
        this.editing.mistSkyOpacity = this.defaults.mistSkyOpacity;
        this.editing.mistSkySize = this.defaults.mistSkySize;
        this.editing.mistSkyHeight = this.defaults.mistSkyHeight;
        this.editing.mistSkyRange = this.defaults.mistSkyRange;
        this.editing.mistSkyDrift = this.defaults.mistSkyDrift;
        this.editing.mistSkyRise = this.defaults.mistSkyRise;
        this.editing.mistSkyLifetimeSeconds = this.defaults.mistSkyLifetimeSeconds;
        ExperimentalConfigManager.preview(this.editing);
        // Screen.init(width, height) runs this screen's init, which also refreshes the sky toggle
        // label through updateButtons.
        init(this.width, this.height);
    }

    /**
     * The null checks cover calls made before init has created the buttons.
     */
    private void updateButtons() {
        if (this.skyMistButton != null) {
            this.skyMistButton.setMessage(Component.literal(
                    this.editing.mistSkyEnabled ? "Sky Mist: ON" : "Sky Mist: OFF"
            ));
        }
        if (this.netherStormButton != null) {
            this.netherStormButton.setMessage(Component.literal("Nether Storm..."));
        }
    }

    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        this.describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Searches the hint list in registration order and returns the first visible widget whose box
     * holds the point. Left and top edges count as inside, right and bottom edges do not. Returns
     * an empty string when nothing matches.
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
        // The ellipsis width is subtracted before cutting, and Math.max keeps the cut width from
        // going negative on very narrow screens.
        return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("..."))) + "...";
    }

    /**
     * String.format rejects a double for %d with an IllegalFormatConversionException, so that
     * format is rounded to an int first; 1040.0 prints as "1040". Every other format receives the
     * double unchanged.
     */
    private static String formatValue(String format, double value) {
        if ("%d".equals(format)) {
            return String.format(Locale.ROOT, "%d", (int) Math.round(value));
        }
        return String.format(Locale.ROOT, format, value);
    }

    private record DescribedWidget(AbstractWidget widget, String description) {}

    /**
     * Not static, so applyValue can reach this screen's editing config to pass it to preview.
     */
    private final class LabeledSlider extends AbstractSliderButton {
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
            // The handle starts at the current field value, converted to a 0 to 1 position by
            // normalized.
            super(x, y, width, 20, Component.empty(), normalized(getter.getAsDouble(), min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            // The super constructor got an empty label, so the real text is built here.
            updateMessage();
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // The step is converted to a normalized offset; for Particle Cap, 16 / (2048 − 32)
                // is about 0.0079 of the track.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // The label reads the stored field rather than the handle position, so it always shows
            // the snapped value that was actually written.
            double actual = actualValue();
            setMessage(Component.literal(this.label.getString() + ": " + this.formatter.apply(actual)));
        }

        @Override
        protected void applyValue() {
            // For Particle Cap, position 0.503 gives 32 + 0.503 × 2016 = 1046.048; dividing by 16
            // gives 65.378, which rounds to 65, so 1040 is stored. A step of zero or below skips
            // the rounding.
            double actual = this.min + this.value * (this.max - this.min);
            if (this.step > 0.0) {
                actual = Math.round(actual / this.step) * this.step;
            }
            actual = Mth.clamp(actual, this.min, this.max);
            this.setter.accept(actual);
            // Moving the handle to the stored value makes it snap visibly; in the Particle Cap
            // example it lands at exactly 0.5.
            this.value = normalized(actual, this.min, this.max);
            // Every slider change previews the whole edited config, not only the field that moved.
            ExperimentalConfigManager.preview(ExperimentalMistWeatherConfigScreen.this.editing);
        }

        private double actualValue() {
            // Clamped so the label never shows a stored value outside the slider's own range.
            return Mth.clamp(this.getter.getAsDouble(), this.min, this.max);
        }

        private static double normalized(double actual, double min, double max) {
            // An empty or inverted range would divide by zero or a negative span, so the handle is
            // placed at the start instead.
            if (max <= min) {
                return 0.0;
            }
            // Out-of-range stored values put the handle at whichever end is closer.
            return Mth.clamp((actual - min) / (max - min), 0.0D, 1.0D);
        }
    }
}

/*
 * Builds a fixed-scale settings screen that edits the water-cascade fields of an
 * ExperimentalConfig in place and pushes each change to ExperimentalConfigManager.preview. init
 * lays out two full-width toggles and a two-column grid of sliders, and registers every control
 * with a one-line description that the header shows while the mouse is over it. Each slider reads
 * and writes one field through a getter/setter pair, converting between its normalized 0..1
 * position and the field's real range with step snapping. The reset button copies values from the
 * defaults config and then reruns init so the widgets pick up the restored values.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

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
 * Detailed water-cascade controls.
 */
public final class ExperimentalWaterCascadeConfigScreen extends FixedScaleScreen {
    /**
     * Horizontal inset of the panel from both screen edges; the Reset and Done buttons also align
     * to it.
     */
    private static final int MARGIN = 22;
    /**
     * Y of the panel's top edge; the first control row starts 12 pixels below it.
     */
    private static final int TOP = 50;
    /**
     * Height of the strip left free below the panel, where the bottom buttons at height - 29 are
     * placed.
     */
    private static final int BOTTOM = 38;
    private static final int PANEL = 0xD20A1018;
    private static final int BORDER = 0x668FA9BC;

    /**
     * Screen that onClose returns to.
     */
    private final Screen parent;
    /**
     * Config that every control mutates directly; toggles and sliders write to it immediately
     * rather than to a separate copy.
     */
    private final ExperimentalConfig editing;
    /**
     * Only read by resetDefaults as the source of restored values.
     */
    private final ExperimentalConfig defaults;
    /**
     * Lookup list for hover descriptions, kept in insertion order; init clears it so a rebuilt
     * layout leaves no stale widgets behind.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    /**
     * Kept so refreshLabels can update the On/Off text after a click or reset.
     */
    private Button enabledButton;
    private Button soundButton;

    private ExperimentalWaterCascadeConfigScreen(Screen parent,
                                                 ExperimentalConfig editing,
                                                 ExperimentalConfig defaults) {
        super(Component.literal("Water Cascades"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    /**
     * Only way to build the screen, since the constructor is private.
     */
    public static Screen create(Screen parent,
                                ExperimentalConfig editing,
                                ExperimentalConfig defaults) {
        return new ExperimentalWaterCascadeConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // Runs before any of the layout math below reads width and height.
        applyFixedScaleDimensions();
        // Clearing both widget lists makes init safe to call again, which resetDefaults relies on.
        clearWidgets();
        describedWidgets.clear();
        soundButton = null;

        int x = MARGIN;
        int width = this.width - MARGIN * 2;
        int gap = 8;
        // Two columns with an 8 px gap inside a 12 px inner padding; for a 400 px wide screen,
        // width = 356, column = (356 - 24 - 8) / 2 = 162, left = 34 and right = 204, so the right
        // column ends at 366, 12 px inside the panel edge.
        int column = (width - 24 - gap) / 2;
        int left = x + 12;
        int right = left + column + gap;
        int y = TOP + 12;

        // Built with an empty message; refreshLabels at the end of init fills in the On/Off text.
        enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.waterCascadesEnabled = !editing.waterCascadesEnabled;
            refreshLabels();
            applyPreview();
        }).bounds(left, y, width - 24, 22).build(), "Master switch for animated water cascades.");
        // The toggle row gets 34 px; slider rows advance 32 px, which leaves 12 px between 20 px
        // tall sliders.
        y += 34;

        addSlider(left, y, column, "Density", 0.0, 4.0, 0.05,
                () -> editing.waterCascadeDensity,
                value -> editing.waterCascadeDensity = value,
                "%.2f", "Particles emitted per cached cascade site each tick.");
        addSlider(right, y, column, "Particle Cap", 0.0, 2048.0, 16.0,
                () -> editing.waterCascadeParticleCap,
                value -> editing.waterCascadeParticleCap = (int) Math.round(value),
                "%d", "Maximum active cascade particles.");
        y += 32;

        addSlider(left, y, column, "Size", 0.05, 3.0, 0.01,
                () -> editing.waterCascadeSize,
                value -> editing.waterCascadeSize = value,
                "%.2f", "Base size before water-neighbor strength scaling.");
        addSlider(right, y, column, "Size Variation", 0.0, 1.0, 0.01,
                () -> editing.waterCascadeSizeVariation,
                value -> editing.waterCascadeSizeVariation = value,
                "%.2f", "Random size variation between individual particles.");
        y += 32;

        addSlider(left, y, column, "Opacity", 0.0, 1.0, 0.01,
                () -> editing.waterCascadeOpacity,
                value -> editing.waterCascadeOpacity = value,
                "%.2f", "Maximum cascade texture opacity.");
        addSlider(right, y, column, "Animation Speed", 0.1, 1.0, 0.05,
                () -> editing.waterCascadeAnimationSpeed,
                value -> editing.waterCascadeAnimationSpeed = value,
                "%.2f", "How quickly the eight animation frames advance.");
        y += 32;

        addSlider(left, y, column, "Gravity", 0.0, 4.0, 0.05,
                () -> editing.waterCascadeGravity,
                value -> editing.waterCascadeGravity = value,
                "%.2f", "Downward acceleration after spawning.");
        addSlider(right, y, column, "Bounce", 0.0, 1.0, 0.01,
                () -> editing.waterCascadeBounce,
                value -> editing.waterCascadeBounce = value,
                "%.2f", "Vertical velocity retained when the particle rebounds at the water surface.");
        y += 32;

        addSlider(left, y, column, "Lift", 0.0, 1.5, 0.01,
                () -> editing.waterCascadeLift,
                value -> editing.waterCascadeLift = value,
                "%.2f", "Initial upward movement before gravity takes over.");
        addSlider(right, y, column, "Edge Spread", 0.0, 1.5, 0.01,
                () -> editing.waterCascadeSpread,
                value -> editing.waterCascadeSpread = value,
                "%.2f", "Outward movement from the selected water-block edge.");
        y += 32;

        addSlider(left, y, column, "Range", 8.0, 64.0, 1.0,
                () -> editing.waterCascadeRange,
                value -> editing.waterCascadeRange = value,
                "%.0f", "Horizontal detection and cache range around the player.");
        addSlider(right, y, column, "Vertical Range", 4.0, 64.0, 1.0,
                () -> editing.waterCascadeVerticalRange,
                value -> editing.waterCascadeVerticalRange = value,
                "%.0f", "Detection distance above and below the player.");
        y += 32;

        addSlider(left, y, column, "Scan Columns", 1.0, 24.0, 1.0,
                () -> editing.waterCascadeScanColumns,
                value -> editing.waterCascadeScanColumns = (int) Math.round(value),
                "%d", "Columns inspected per tick. Higher values discover cascades sooner but use more CPU.");
        addSlider(right, y, column, "Cached Sites", 8.0, 1024.0, 8.0,
                () -> editing.waterCascadeSiteCap,
                value -> editing.waterCascadeSiteCap = (int) Math.round(value),
                "%d", "Maximum remembered cascade locations.");
        y += 32;

        addSlider(left, y, column, "Minimum Strength", 1.0, 4.0, 1.0,
                () -> editing.waterCascadeMinimumStrength,
                value -> editing.waterCascadeMinimumStrength = (int) Math.round(value),
                "%d", "Required horizontal water neighbors, from one to four.");
        // The format's trailing "s" is literal text, so a value of 2.5 shows as "Revalidate:
        // 2.5s".
        addSlider(right, y, column, "Revalidate", 1.0, 15.0, 0.5,
                () -> editing.waterCascadeRevalidateSeconds,
                value -> editing.waterCascadeRevalidateSeconds = value,
                "%.1fs", "Seconds between full checks of cached cascade locations.");
        y += 32;

        // Same pattern as the master switch, spanning both columns.
        soundButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.waterCascadeSoundEnabled = !editing.waterCascadeSoundEnabled;
            refreshLabels();
            applyPreview();
        }).bounds(left, y, width - 24, 22).build(),
                "One managed positional waterfall loop per clustered cascade, with nearby cascade blocks merged to prevent sound stacking.");
        y += 32;

        addSlider(left, y, column, "Sound Volume", 0.0, 2.0, 0.01,
                () -> editing.waterCascadeSoundVolume,
                value -> editing.waterCascadeSoundVolume = value,
                "%.2f", "Volume of each positional waterfall ambience source.");
        addSlider(right, y, column, "Sound Range", 4.0, 64.0, 1.0,
                () -> editing.waterCascadeSoundRange,
                value -> editing.waterCascadeSoundRange = value,
                "%.0f", "Maximum distance where a discovered waterfall keeps an ambience loop active.");

        // Places the bottom buttons inside the BOTTOM strip, 9 px above the screen edge.
        int bottomY = height - 29;
        addRenderableWidget(Button.builder(Component.literal("Reset Cascades"),
                        button -> resetDefaults())
                .bounds(MARGIN, bottomY, 132, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"),
                        button -> onClose())
                .bounds(this.width - MARGIN - 104, bottomY, 104, 20).build());
        // Needed because both toggles were created with empty text.
        refreshLabels();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics,
                                  int mouseX,
                                  int mouseY,
                                  float partialTick) {
        // Draws in order: base background, a full-screen dim overlay, then the bordered panel on
        // top of it.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.fill(0, 0, width, height, 0xE006090E);
        drawPanel(graphics, MARGIN, TOP, width - MARGIN * 2, height - TOP - BOTTOM);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics,
                                   int mouseX,
                                   int mouseY,
                                   float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        graphics.centeredText(font, title, width / 2, 13, 0xFFFFFFFF);
        // An empty result means no described widget is under the mouse, so the default tagline is
        // shown instead.
        String description = hoverDescription(mouseX, mouseY);
        graphics.centeredText(font, description.isBlank()
                        ? "Animated edge spray where falling water enters a water column."
                        : trim(description, width - MARGIN * 2),
                width / 2, 29, 0xFF9FAAB5);
    }

    @Override
    public void onClose() {
        // Leaves the edited values in editing; this method does nothing else with them.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void drawPanel(GuiGraphicsExtractor graphics,
                           int x,
                           int y,
                           int width,
                           int height) {
        // The four one-pixel border strips are drawn inside the filled rectangle, so the panel's
        // outer size stays width by height.
        graphics.fill(x, y, x + width, y + height, PANEL);
        graphics.fill(x, y, x + width, y + 1, BORDER);
        graphics.fill(x, y, x + 1, y + height, BORDER);
        graphics.fill(x + width - 1, y, x + width, y + height, BORDER);
        graphics.fill(x, y + height - 1, x + width, y + height, BORDER);
    }

    private void refreshLabels() {
        // The null checks let this run before the buttons exist or after init has reset
        // soundButton.
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal("Water Cascades: "
                    + (editing.waterCascadesEnabled ? "On" : "Off")));
        }
        if (soundButton != null) {
            soundButton.setMessage(Component.literal("Waterfall Sound: "
                    + (editing.waterCascadeSoundEnabled ? "On" : "Off")));
        }
    }

    /**
     * Copies every water-cascade field from defaults; a field added to the config and left out
     * here would keep its edited value after a reset.
     */
    private void resetDefaults() {
        editing.waterCascadesEnabled = defaults.waterCascadesEnabled;
        editing.waterCascadeDensity = defaults.waterCascadeDensity;
        editing.waterCascadeParticleCap = defaults.waterCascadeParticleCap;
        editing.waterCascadeRange = defaults.waterCascadeRange;
        editing.waterCascadeVerticalRange = defaults.waterCascadeVerticalRange;
        editing.waterCascadeScanColumns = defaults.waterCascadeScanColumns;
        editing.waterCascadeSiteCap = defaults.waterCascadeSiteCap;
        editing.waterCascadeMinimumStrength = defaults.waterCascadeMinimumStrength;
        editing.waterCascadeSize = defaults.waterCascadeSize;
        editing.waterCascadeSizeVariation = defaults.waterCascadeSizeVariation;
        editing.waterCascadeOpacity = defaults.waterCascadeOpacity;
        editing.waterCascadeAnimationSpeed = defaults.waterCascadeAnimationSpeed;
        editing.waterCascadeGravity = defaults.waterCascadeGravity;
        editing.waterCascadeBounce = defaults.waterCascadeBounce;
        editing.waterCascadeLift = defaults.waterCascadeLift;
        editing.waterCascadeSpread = defaults.waterCascadeSpread;
        editing.waterCascadeRevalidateSeconds = defaults.waterCascadeRevalidateSeconds;
        editing.waterCascadeSoundEnabled = defaults.waterCascadeSoundEnabled;
        editing.waterCascadeSoundVolume = defaults.waterCascadeSoundVolume;
        editing.waterCascadeSoundRange = defaults.waterCascadeSoundRange;
        // Rebuilding the widgets moves every slider thumb and label to the restored values.
        init();
        // Sends the restored values to the preview once the widgets are rebuilt.
        applyPreview();
    }

    private void addSlider(int x,
                           int y,
                           int width,
                           String label,
                           double min,
                           double max,
                           double step,
                           DoubleSupplier getter,
                           DoubleConsumer setter,
                           String format,
                           String description) {
        addDescribedWidget(new LabeledSlider(
                x, y, width, label, min, max, step, getter, setter, format), description);
    }

    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    /**
     * Generic so callers get their widget back with its own type, as init does for the two Button
     * fields.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Returns the first match in insertion order; bounds are half-open, so a pixel on the right or
     * bottom edge belongs to the next widget, and hidden widgets are skipped.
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
     * Cuts text to fit maxWidth including a trailing ellipsis; if "..." measured 9 px and maxWidth
     * were 356, the prefix would get 347 px.
     */
    private String trim(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        // Math.max keeps the requested width positive when maxWidth is smaller than the ellipsis.
        return font.plainSubstrByWidth(text, Math.max(1, maxWidth - font.width("..."))) + "...";
    }

    /**
     * Pairs a widget with the text shown while the mouse is over it.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Slider whose position value is the normalized 0..1 fraction held by AbstractSliderButton,
     * mapped onto min..max and snapped to step before it is written through setter.
     */
    private final class LabeledSlider extends AbstractSliderButton {
        private final String label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final String format;

        private LabeledSlider(int x,
                              int y,
                              int width,
                              String label,
                              double min,
                              double max,
                              double step,
                              DoubleSupplier getter,
                              DoubleConsumer setter,
                              String format) {
            // The starting position is derived from the current field value, so a field already
            // outside min..max starts the thumb at an end.
            super(x, y, width, 20, Component.empty(),
                    normalized(getter.getAsDouble(), min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.format = format;
            // Called after the fields are assigned because updateMessage reads label, format and
            // getter.
            updateMessage();
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // The field value is captured before the base handler runs so the code can tell
            // whether the key moved it.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // Adds one step as a fraction of the range; for Density (0..4, step 0.05) that is
                // 0.0125 of the slider.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // Shows the value clamped to the slider range even if the stored field lies outside
            // it.
            double actual = Mth.clamp(getter.getAsDouble(), min, max);
            // Integer formats skip String.format, since "%d" with a double argument throws
            // IllegalFormatConversionException.
            String text = "%d".equals(format)
                    ? Integer.toString((int) Math.round(actual))
                    : String.format(Locale.ROOT, format, actual);
            setMessage(Component.literal(label + ": " + text));
        }

        @Override
        protected void applyValue() {
            // Worked example for Density: value 0.3 gives 1.2, 1.2 / 0.05 rounds to 24, and 24 *
            // 0.05 stores about 1.2; for Particle Cap, value 0.5 gives 1024, which is exactly 64
            // steps of 16.
            double actual = min + value * (max - min);
            if (step > 0.0) {
                actual = Math.round(actual / step) * step;
            }
            // The clamp after snapping keeps floating-point rounding from landing just outside min
            // or max.
            actual = Mth.clamp(actual, min, max);
            setter.accept(actual);
            // Re-normalizing moves the thumb onto the snapped position, so it jumps in steps
            // rather than following the mouse freely.
            value = normalized(actual, min, max);
            updateMessage();
            applyPreview();
        }

        private static double normalized(double value, double min, double max) {
            // A range where max is not above min returns 0 instead of dividing by zero or a
            // negative span; other results are clamped to 0..1.
            return max <= min ? 0.0 : Mth.clamp((value - min) / (max - min), 0.0, 1.0);
        }
    }
}

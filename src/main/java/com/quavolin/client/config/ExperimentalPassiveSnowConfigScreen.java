/*
 * Builds the editor screen for the passive snow fields of an ExperimentalConfig. It has a
 * full-width on/off button, a full-width button that opens a biome picker, fifteen stepped sliders
 * in two columns, and Reset and Back buttons. Every control writes straight into the editing
 * instance. The toggle, the biome button and the sliders are each recorded with a description
 * string, which is drawn under the title while the mouse is over that control. Sliders re-read
 * their field every frame, so resetting from defaults only needs to relabel the two buttons.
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

public final class ExperimentalPassiveSnowConfigScreen extends FixedScaleScreen {
    private static final int PANEL_MARGIN = 24;
    private static final int ROW_GAP = 24;
    private final Screen parent;
    private final ExperimentalConfig editing;
    private final ExperimentalConfig defaults;
    /**
     * Hover-hint entries in insertion order. The bottom buttons have none.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Kept so refreshLabels can rewrite its ON/OFF text after a toggle or reset.
     */
    private Button enabledButton;
    /**
     * Kept so its label can show how many biomes are selected after the picker or a reset changes
     * the list.
     */
    private Button biomeButton;

    private ExperimentalPassiveSnowConfigScreen(Screen parent, ExperimentalConfig editing,
            ExperimentalConfig defaults) {
        super(Component.literal("Passive Snow"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalPassiveSnowConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        // Both widget lists are cleared first, so a repeated init rebuilds the layout instead of
        // piling up duplicate widgets and hint entries.
        clearWidgets();
        describedWidgets.clear();
        int leftX = PANEL_MARGIN;

        int right = width - PANEL_MARGIN;
        int columnGap = 14;
        // Example: a width of 401 gives right = 377, columnWidth = (377 − 24 − 14) / 2 = 169, and
        // rightX = 24 + 169 + 14 = 207.
        int columnWidth = (right - leftX - columnGap) / 2;
        // Rebuilt from the rounded-down column width so full-width rows end exactly where the
        // right column ends. In the example above it is 352, one short of the 353-pixel span.
        int fullWidth = columnWidth * 2 + columnGap;
        int rightX = leftX + columnWidth + columnGap;
        int top = 48;

        enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.weatherPassiveSnowEnabled = !editing.weatherPassiveSnowEnabled;
            refreshLabels();
        }).bounds(leftX, top, fullWidth, 20).build(),
                "Enable small ambient snowflakes in the selected biomes without requiring rain or snowfall.");

        // The picker receives this screen as its parent and the current list. Its callback
        // replaces the whole list reference and relabels, so this screen never changes the list in
        // place.
        biomeButton = addDescribedWidget(Button.builder(Component.empty(),
                button -> Minecraft.getInstance().gui.setScreen(
                        CustomParticleSelectorScreen.biomes(this, Component.literal("Passive Snow Biomes"),
                                editing.weatherPassiveSnowBiomeIds, values -> {
                            editing.weatherPassiveSnowBiomeIds = values;
                            refreshLabels();
                        }, "Empty disables passive snow everywhere.")))
                .bounds(leftX, top + ROW_GAP, fullWidth, 20)
                .build(),
                "Choose the vanilla or modded biomes where passive snowflakes can spawn.");

        // Slider rows begin one empty row below the biome button, at 48 + 24 × 3 = 120.
        int sliderTop = top + ROW_GAP * 3;
        int leftY = sliderTop;
        addSlider(leftX, leftY, columnWidth, "Density", 0.0, 40.0, 0.05,
                () -> editing.weatherPassiveSnowDensity, value -> editing.weatherPassiveSnowDensity = value, "%.2f",
                "Ambient snowflake spawn rate inside selected biomes.");
        leftY += ROW_GAP;
        // The cap is an int field, so the snapped value, a multiple of 10 up to 6000, is rounded
        // before the cast.
        addSlider(leftX, leftY, columnWidth, "Particle Cap", 0.0, 6000.0, 10.0,
                () -> editing.weatherPassiveSnowParticleCap,
                value -> editing.weatherPassiveSnowParticleCap = (int) Math.round(value), "%.0f",
                "Maximum active passive snowflakes; the shared Weather Particle cap still applies.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Opacity", 0.0, 2.0, 0.01, () -> editing.weatherPassiveSnowOpacity,
                value -> editing.weatherPassiveSnowOpacity = value, "%.2f",
                "Visibility of each small snowflake.");
        leftY += ROW_GAP;
        // A 0.005 step with three decimals shows every reachable size. Position 0.5 resolves to
        // 0.01 + 0.5 × 1.49 = 0.755, which is exactly 151 steps.
        addSlider(leftX, leftY, columnWidth, "Size", 0.01, 1.5, 0.005, () -> editing.weatherPassiveSnowSize,
                value -> editing.weatherPassiveSnowSize = value, "%.3f",
                "World-space size of the individual snowflake textures.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Fall Speed", 0.0, 6.0, 0.05, () -> editing.weatherPassiveSnowSpeed,
                value -> editing.weatherPassiveSnowSpeed = value, "%.2f",
                "How quickly passive snowflakes descend.");
        leftY += ROW_GAP;
        // Whole seconds from 1 to 60; the format appends an s, so 12 reads as 12s.
        addSlider(leftX, leftY, columnWidth, "Min Lifetime", 1.0, 60.0, 1.0,
                () -> editing.weatherPassiveSnowMinLifetimeSeconds,
                value -> editing.weatherPassiveSnowMinLifetimeSeconds = value, "%.0fs",
                "Shortest time a passive snowflake can remain alive.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Max Lifetime", 1.0, 60.0, 1.0,
                () -> editing.weatherPassiveSnowMaxLifetimeSeconds,
                value -> editing.weatherPassiveSnowMaxLifetimeSeconds = value, "%.0fs",
                "Longest time a passive snowflake can remain alive.");

        // The right column restarts at sliderTop and holds eight rows, one more than the seven on
        // the left.
        int rightY = sliderTop;
        addSlider(rightX, rightY, columnWidth, "Wind", 0.0, 8.0, 0.05, () -> editing.weatherPassiveSnowWindStrength,
                value -> editing.weatherPassiveSnowWindStrength = value, "%.2f",
                "Steady horizontal drift strength.");
        rightY += ROW_GAP;
        // Whole degrees from 0 to 360, so position 0.25 resolves to 90.
        addSlider(rightX, rightY, columnWidth, "Direction", 0.0, 360.0, 1.0,
                () -> editing.weatherPassiveSnowDirection, value -> editing.weatherPassiveSnowDirection = value,
                "%.0f", "Horizontal drift direction in degrees.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Sway", 0.0, 4.0, 0.05, () -> editing.weatherPassiveSnowSwayStrength,
                value -> editing.weatherPassiveSnowSwayStrength = value, "%.2f",
                "Side-to-side movement while flakes descend.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Sway Speed", 0.0, 3.0, 0.05,
                () -> editing.weatherPassiveSnowSwaySpeed, value -> editing.weatherPassiveSnowSwaySpeed = value,
                "%.2f", "How quickly passive snowflakes sway.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Random Drift", 0.0, 4.0, 0.05,
                () -> editing.weatherPassiveSnowRandomDrift, value -> editing.weatherPassiveSnowRandomDrift = value,
                "%.2f", "Per-particle movement variation that breaks up uniform paths.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Rotation", 0.0, 3.0, 0.05,
                () -> editing.weatherPassiveSnowRotationSpeed, value -> editing.weatherPassiveSnowRotationSpeed = value,
                "%.2f", "Slow randomized clockwise or counterclockwise rotation.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Spawn Range", 4.0, 96.0, 1.0,
                () -> editing.weatherPassiveSnowSpawnRange, value -> editing.weatherPassiveSnowSpawnRange = value,
                "%.0f", "Horizontal spawn radius around the player.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Spawn Height", 2.0, 64.0, 1.0,
                () -> editing.weatherPassiveSnowSpawnHeight, value -> editing.weatherPassiveSnowSpawnHeight = value,
                "%.0f", "Vertical area around and above the player used for spawning.");

        int buttonGap = 8;
        // The bottom buttons split fullWidth, so their outer edges line up with the columns above.
        int buttonWidth = (fullWidth - buttonGap) / 2;
        int buttonY = height - 30;
        addRenderableWidget(Button.builder(Component.literal("Reset Passive Snow"), button -> resetDefaults())
                .bounds(leftX, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20).build());
        refreshLabels();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY,
            float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);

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
     * Sliders resync themselves every frame, so only these two buttons need new text. The null
     * checks skip any button not yet created.
     */
    private void refreshLabels() {
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal("Passive Snow: "
                    + (editing.weatherPassiveSnowEnabled ? "ON" : "OFF")));
        }
        if (biomeButton != null) {
            // A null list is shown the same way as an empty one, as Biomes: None.
            int count = editing.weatherPassiveSnowBiomeIds == null ? 0 : editing.weatherPassiveSnowBiomeIds.size();
            biomeButton.setMessage(Component.literal(count == 0 ? "Biomes: None" : "Biomes: " + count + " Selected"));
        }
    }

    private void resetDefaults() {
        editing.weatherPassiveSnowEnabled = defaults.weatherPassiveSnowEnabled;
        // Gives editing its own copy of the list, so later changes through editing leave the
        // defaults' list as it is. A null default becomes an empty list.
        editing.weatherPassiveSnowBiomeIds = defaults.weatherPassiveSnowBiomeIds == null
                ? new ArrayList<>() : new ArrayList<>(defaults.weatherPassiveSnowBiomeIds);
        editing.weatherPassiveSnowDensity = defaults.weatherPassiveSnowDensity;
        editing.weatherPassiveSnowParticleCap = defaults.weatherPassiveSnowParticleCap;
        editing.weatherPassiveSnowOpacity = defaults.weatherPassiveSnowOpacity;
        editing.weatherPassiveSnowSize = defaults.weatherPassiveSnowSize;
        editing.weatherPassiveSnowSpeed = defaults.weatherPassiveSnowSpeed;
        editing.weatherPassiveSnowWindStrength = defaults.weatherPassiveSnowWindStrength;
        editing.weatherPassiveSnowDirection = defaults.weatherPassiveSnowDirection;
        editing.weatherPassiveSnowSpawnRange = defaults.weatherPassiveSnowSpawnRange;
        editing.weatherPassiveSnowSpawnHeight = defaults.weatherPassiveSnowSpawnHeight;
        editing.weatherPassiveSnowSwayStrength = defaults.weatherPassiveSnowSwayStrength;
        editing.weatherPassiveSnowSwaySpeed = defaults.weatherPassiveSnowSwaySpeed;
        editing.weatherPassiveSnowRandomDrift = defaults.weatherPassiveSnowRandomDrift;
        editing.weatherPassiveSnowRotationSpeed = defaults.weatherPassiveSnowRotationSpeed;
        editing.weatherPassiveSnowMinLifetimeSeconds = defaults.weatherPassiveSnowMinLifetimeSeconds;
        editing.weatherPassiveSnowMaxLifetimeSeconds = defaults.weatherPassiveSnowMaxLifetimeSeconds;
        refreshLabels();
    }

    /**
     * Wraps the format string in a formatter that uses Locale.ROOT, so decimals always print with
     * a dot whatever the system locale.
     */
    private void addSlider(int x, int y, int width, String label, double min, double max,
            double step, DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter,
                setter, value -> String.format(Locale.ROOT, format, value)), description);
    }

    /**
     * Records the hint, then adds the widget and returns it with its own type, so init can keep
     * the Button references.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Uses half-open bounds, and the first match in insertion order wins. An empty result tells
     * extractRenderState to skip the hint line.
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
        // Cuts the text to the width minus the ellipsis, floored at zero so a very narrow space
        // leaves just the ellipsis.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Slider that maps its 0..1 track position onto [min, max], snapped to multiples of step. It
     * reads and writes its field through the given getter and setter.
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
            // Re-reading the field every frame makes the knob follow outside changes, such as
            // resetDefaults, without rebuilding the widget.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            double current = clamp(getter.getAsDouble());
            // Maps the clamped field onto the track. Example: Direction at 90 gives 90 / 360 =
            // 0.25. Out-of-range values are clamped only for display and are not written back.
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
                // Moves by one step as a fraction of the track; for Particle Cap that is 10 /
                // 6000.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            double resolved = min + value * (max - min);
            // Example: Density at position 0.123 resolves to 4.92, 4.92 / 0.05 rounds to 98, and
            // the label shows 4.90.
            resolved = Math.round(resolved / step) * step;
            setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            double resolved = min + value * (max - min);
            resolved = Math.round(resolved / step) * step;
            // Clamping after the snap keeps the stored value inside [min, max] even if rounding
            // would pass an end.
            setter.accept(clamp(resolved));
        }
    }
}

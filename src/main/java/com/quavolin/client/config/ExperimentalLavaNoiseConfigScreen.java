/*
 * Shows a screen that edits the lava noise settings of an ExperimentalConfig in place, and the
 * caller keeps ownership of that config. Each slider reads its config field through a getter and
 * writes it through a setter. Every edit, toggle or reset pushes the config to
 * ExperimentalConfigManager.preview. Chunk geometry is only rebuilt on close, and only when a
 * level and a level renderer exist; the screen then returns to its parent. The two gradient
 * colours are packed RGB ints, and each colour slider edits a single 8-bit channel of one of them.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.render.LevelRendererRebuilds;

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

public final class ExperimentalLavaNoiseConfigScreen extends FixedScaleScreen {
    /**
     * Both sides use this inset, so the two columns and the bottom buttons share the same outer
     * edges.
     */
    private static final int PANEL_MARGIN = 26;
    private static final int ROW_GAP = 24;

    private final Screen parent;
    private final ExperimentalConfig editing;
    private final ExperimentalConfig defaults;
    /**
     * Kept in the order widgets are added; hoverDescription returns the first match, so
     * overlapping widgets resolve to the earlier one.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    /**
     * Stays null until init runs, which is why refreshToggleLabels checks it.
     */
    private Button enabledButton;

    private ExperimentalLavaNoiseConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Lava Noise"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalLavaNoiseConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // Runs before the layout below reads width and height.
        applyFixedScaleDimensions();
        // Both the widgets and the hover list are cleared, so running init again does not add
        // duplicate sliders or stale descriptions.
        clearWidgets();
        describedWidgets.clear();

        int columnGap = 14;
        // For width 400, each column is (400 - 52 - 14) / 2 = 167, fullWidth is 348 and rightX is
        // 26 + 167 + 14 = 207; integer division can leave fullWidth a pixel short of the panel.
        int columnWidth = (width - PANEL_MARGIN * 2 - columnGap) / 2;
        int fullWidth = columnWidth * 2 + columnGap;
        int leftX = PANEL_MARGIN;
        int rightX = leftX + columnWidth + columnGap;
        int top = 56;

        // The toggle starts with an empty label, which refreshToggleLabels fills in at the end of
        // init.
        enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.lavaNoiseEnabled = !editing.lavaNoiseEnabled;
            refreshToggleLabels();
            applyPreview();
        }).bounds(leftX, top, fullWidth, 20).build(), "Chunk-baked lava tint variation using world-position noise.");

        // The first slider row sits 36 pixels below the 20-pixel-high toggle, leaving a gap under
        // it.
        int leftY = top + ROW_GAP + 12;
        addSlider(leftX, leftY, columnWidth, "Strength", 0.0, 1.0, 0.01, () -> editing.lavaNoiseStrength, value -> editing.lavaNoiseStrength = value, "%.2f", "How strongly the generated lava gradient replaces vanilla lava tint.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Scale", 2.0, 96.0, 0.5, () -> editing.lavaNoiseScale, value -> editing.lavaNoiseScale = value, "%.1f", "World-space noise scale. Lower values make smaller pockets; higher values make broader patches.");
        leftY += ROW_GAP;
        // Shift 16 selects red, 8 green and 0 blue; the setter rebuilds the whole packed colour so
        // the other two channels keep their values.
        addSlider(leftX, leftY, columnWidth, "Bright Red", 0.0, 255.0, 1.0, () -> channel(editing.lavaNoiseColorA, 16), value -> editing.lavaNoiseColorA = withChannel(editing.lavaNoiseColorA, 16, value), "%d", "Red channel for the bright end of the lava gradient.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Bright Green", 0.0, 255.0, 1.0, () -> channel(editing.lavaNoiseColorA, 8), value -> editing.lavaNoiseColorA = withChannel(editing.lavaNoiseColorA, 8, value), "%d", "Green channel for the bright end of the lava gradient.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Bright Blue", 0.0, 255.0, 1.0, () -> channel(editing.lavaNoiseColorA, 0), value -> editing.lavaNoiseColorA = withChannel(editing.lavaNoiseColorA, 0, value), "%d", "Blue channel for the bright end of the lava gradient.");

        // The right column restarts at the same y, so warm rows line up with the first three
        // bright rows.
        int rightY = top + ROW_GAP + 12;
        addSlider(rightX, rightY, columnWidth, "Warm Red", 0.0, 255.0, 1.0, () -> channel(editing.lavaNoiseColorB, 16), value -> editing.lavaNoiseColorB = withChannel(editing.lavaNoiseColorB, 16, value), "%d", "Red channel for the warm end of the lava gradient.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Warm Green", 0.0, 255.0, 1.0, () -> channel(editing.lavaNoiseColorB, 8), value -> editing.lavaNoiseColorB = withChannel(editing.lavaNoiseColorB, 8, value), "%d", "Green channel for the warm end of the lava gradient.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Warm Blue", 0.0, 255.0, 1.0, () -> channel(editing.lavaNoiseColorB, 0), value -> editing.lavaNoiseColorB = withChannel(editing.lavaNoiseColorB, 0, value), "%d", "Blue channel for the warm end of the lava gradient.");

        int buttonGap = 8;
        // Two buttons plus one gap fill fullWidth; for fullWidth 348 each button is 170 wide.
        int buttonWidth = (fullWidth - buttonGap) / 2;
        int buttonY = height - 30;
        addRenderableWidget(Button.builder(Component.literal("Reset Lava"), button -> resetDefaults())
            .bounds(leftX, buttonY, buttonWidth, 20)
            .build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
            .bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20)
            .build());
        // Called last because the button's click handler and this label both depend on
        // enabledButton having been assigned.
        refreshToggleLabels();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 20, 0xFFFFFFFF);
        // An empty string means the pointer is over no described widget; isBlank also skips a
        // blank description.
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(this.font, trimToWidth(description, width - 40), this.width / 2, 34, 0xFFBDBDBD);
        }
        // The bright colour is drawn left-aligned and the warm colour right-aligned by subtracting
        // its text width from the right margin.
        guiGraphics.text(this.font, "#" + hex(editing.lavaNoiseColorA), PANEL_MARGIN, this.height - 52, 0xFFBDBDBD);
        guiGraphics.text(this.font, "#" + hex(editing.lavaNoiseColorB), this.width - PANEL_MARGIN - this.font.width("#" + hex(editing.lavaNoiseColorB)), this.height - 52, 0xFFBDBDBD);
    }

    @Override
    public void onClose() {
        // Slider and toggle edits only call preview, so this is the single place where existing
        // chunk geometry is asked to rebuild with the final values.
        applyPreview();
        rebuildChunks();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void refreshToggleLabels() {
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal("Lava Noise: " + (editing.lavaNoiseEnabled ? "ON" : "OFF")));
        }
    }

    private void addSlider(int x, int y, int width, String label, double min, double max, double step,
                           DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        // The format string is captured in a formatter lambda, so each slider renders its label
        // with its own precision.
        addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter, setter, value -> formatValue(format, value)), description);
    }

    private static String formatValue(String format, double value) {
        // Channel sliders hold doubles, and "%d" cannot format a double, so the value is rounded
        // first; 127.6 shows as 128.
        if ("%d".equals(format)) {
            return String.format(Locale.ROOT, "%d", (int) Math.round(value));
        }
        return String.format(Locale.ROOT, format, value);
    }

    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    private void rebuildChunks() {
        Minecraft minecraft = Minecraft.getInstance();
        // With no loaded level or renderer, only the preview is applied and no rebuild is
        // requested.
        if (minecraft != null && minecraft.level != null && minecraft.levelRenderer != null) {
            LevelRendererRebuilds.requestChunkGeometryRebuild();
        }
    }

    /**
     * Copies only the five lava fields from defaults; other fields of editing are left as they
     * are.
     */
    private void resetDefaults() {
        editing.lavaNoiseEnabled = defaults.lavaNoiseEnabled;
        editing.lavaNoiseStrength = defaults.lavaNoiseStrength;
        editing.lavaNoiseScale = defaults.lavaNoiseScale;
        editing.lavaNoiseColorA = defaults.lavaNoiseColorA;
        editing.lavaNoiseColorB = defaults.lavaNoiseColorB;
        refreshToggleLabels();
        applyPreview();
    }

    /**
     * The widget is returned with its own type, which lets init keep the toggle as a Button.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return this.addRenderableWidget(widget);
    }

    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget();
            if (!widget.visible) {
                continue;
            }
            // Bounds are half-open, so a pointer on the right or bottom edge pixel belongs to the
            // next widget, not this one.
            if (mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    private String trimToWidth(String text, int width) {
        if (this.font.width(text) <= width) {
            return text;
        }
        // The text is cut to the width left after reserving room for "...", and Math.max keeps
        // that width from going negative on very narrow screens.
        return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("..."))) + "...";
    }

    private static int channel(int color, int shift) {
        // For 0xFF8800 with shift 8 this gives 0x88, which is 136.
        return (color >> shift) & 0xFF;
    }

    private static int withChannel(int color, int shift, double value) {
        // The slider value is rounded and clamped to 0–255; for example, 300.4 becomes 255.
        int channel = Math.max(0, Math.min(255, (int) Math.round(value)));
        int mask = 0xFF << shift;
        // Setting green to 0x44 in 0xFF8800: the mask 0x00FF00 clears 0x88, giving 0xFF4400.
        return (color & ~mask) | (channel << shift);
    }

    private static String hex(int color) {
        // The mask drops any bits above 24, so the label always shows exactly six hex digits.
        return String.format(Locale.ROOT, "%06X", color & 0xFFFFFF);
    }

    /**
     * Holds a normalized position from 0 to 1 and maps it onto [min, max] in steps of step, with
     * the config field as the real source of value.
     */
    private final class LabeledSlider extends AbstractSliderButton {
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
            // Sets the initial position and label from the current config value instead of the 0.0
            // passed to super.
            syncFromValue();
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Re-reads the config every frame, so changes made elsewhere, such as Reset Lava, show
            // up on the slider without re-creating it.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            double current = clamp(getter.getAsDouble());
            // For Scale (2–96) with a stored 49, the position is (49 - 2) / 94 = 0.5; out-of-range
            // stored values are clamped first.
            this.value = (current - min) / (max - min);
            updateMessage();
        }

        private double clamp(double value) {
            return Math.max(min, Math.min(max, value));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // The stored value is read before the key is handled, so the code below can tell
            // whether the default handling changed anything.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // The step is converted to normalized units; for Strength this is 0.01 / 1.0 =
                // 0.01, and for Scale it is 0.5 / 94.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // For Scale at position 0.503, the raw value is 2 + 0.503 × 94 = 49.282, which snaps
            // to round(98.564) × 0.5 = 49.5.
            double resolved = min + value * (max - min);
            resolved = Math.round(resolved / step) * step;
            this.setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            // Uses the same snapping as updateMessage, so the stored value matches the number the
            // label shows.
            double resolved = min + value * (max - min);
            resolved = Math.round(resolved / step) * step;
            setter.accept(clamp(resolved));
            applyPreview();
        }
    }

    /**
     * Pairs each widget with its hover text for hoverDescription.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {
    }
}

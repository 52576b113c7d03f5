/*
 * Builds a settings screen for block-side rain that edits the given ExperimentalConfig in place,
 * so every toggle, slider and target-list action writes straight into its fields and then calls
 * ExperimentalConfigManager.preview. init lays out a two-column grid of buttons and sliders, and
 * resetDefaults calls it again to rebuild the widgets. Buttons are created with empty labels, and
 * refreshLabels fills them in from the config, so it must run after the buttons are assigned.
 * Widgets added with a description feed the hover line under the title. When nothing is hovered,
 * that line shows a status message for 80 ticks, counted down in tick, or else a default blurb.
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.BlockHitResult;

public final class ExperimentalBlockSideRainConfigScreen extends FixedScaleScreen {

    /**
     * Layout insets in scaled pixels: the content panel spans from MARGIN at each side and from
     * TOP down to BOTTOM above the screen's lower edge, leaving room for the title, hover line and
     * footer buttons.
     */
    private static final int MARGIN = 22;
    private static final int TOP = 50;
    private static final int BOTTOM = 38;
    /**
     * ARGB fill colours passed to graphics.fill for the panel body and its one-pixel border.
     */
    private static final int PANEL = 0xD20A1018;
    private static final int BORDER = 0x668FA9BC;

    /**
     * Screen that onClose returns to; it is also where the screen goes when Done is pressed.
     */
    private final Screen parent;
    /**
     * Live config object mutated by every control; no copy is taken, so edits take effect on the
     * caller's instance immediately.
     */
    private final ExperimentalConfig editing;
    /**
     * Read only by resetDefaults as the source of restored values.
     */
    private final ExperimentalConfig defaults;
    /**
     * Cleared and refilled on each init in the order widgets are added; hoverDescription returns
     * the first entry whose bounds contain the mouse.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    /**
     * Assigned in init and null before it, which is why refreshLabels checks each one.
     */
    private Button enabledButton;
    private Button standardButton;
    private Button lightRainButton;
    private Button connectedButton;
    private Button detachButton;
    private Button targetButton;
    /**
     * statusMessage is shown only while statusTicks is above zero; showStatus sets it to 80 and
     * tick counts it down by one.
     */
    private String statusMessage = "";
    private int statusTicks;

    private ExperimentalBlockSideRainConfigScreen(Screen parent, ExperimentalConfig editing,
            ExperimentalConfig defaults) {
        super(Component.literal("Block-Side Rain"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalBlockSideRainConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        // Both lists are cleared so a second init call, as from resetDefaults, does not stack
        // duplicate widgets or stale hover entries.
        clearWidgets();
        describedWidgets.clear();

        int contentX = MARGIN;
        int contentWidth = width - MARGIN * 2;
        int columnGap = 8;
        // Two columns share the panel width minus 12 pixels of padding per side and an 8-pixel
        // gap; with width 400, contentWidth is 356, columnWidth (356-24-8)/2 = 162, leftX 34,
        // rightX 204, and the right column ends at 366, 12 pixels inside the panel.
        int columnWidth = (contentWidth - 24 - columnGap) / 2;
        int leftX = contentX + 12;
        int rightX = leftX + columnWidth + columnGap;
        int fullWidth = contentWidth - 24;
        // Rows start 12 pixels below the panel top; row advances by 32 between rows of one group
        // and by 34 or 38 before a new group.
        int row = TOP + 12;

        // Each toggle flips its boolean, relabels every button, then pushes a preview so the world
        // reflects the change at once.
        enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.blockSideRainEnabled = !editing.blockSideRainEnabled;
            refreshLabels();
            applyPreview();
        }).bounds(leftX, row, fullWidth, 22).build(),
                "Master switch for rain that slides down selected vertical block faces.");
        row += 32;

        standardButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.blockSideRainStandardWeather = !editing.blockSideRainStandardWeather;
            refreshLabels();
            applyPreview();
        }).bounds(leftX, row, columnWidth, 22).build(),
                "Use block-side streaks during normal rain and thunder.");
        lightRainButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.blockSideRainLightRain = !editing.blockSideRainLightRain;
            refreshLabels();
            applyPreview();
        }).bounds(rightX, row, columnWidth, 22).build(),
                "Use block-side streaks during Shine Light Rain events.");
        row += 38;

        // Density moves in 0.05 steps across 0 to 4, so dragging yields 81 possible stored values.
        addSlider(leftX, row, columnWidth, "Density", 0.0, 4.0, 0.05,
                () -> editing.blockSideRainDensity, value -> editing.blockSideRainDensity = value, "%.2f",
                "How frequently new streaks appear across cached exposed faces.");
        addSlider(rightX, row, columnWidth, "Range", 4.0, 32.0, 1.0,
                () -> editing.blockSideRainRange, value -> editing.blockSideRainRange = value, "%.0f",
                "Horizontal detection and rendering range around the player.");
        row += 32;

        // The slider works in doubles but the cap field is an int, so the setter rounds; the "%d"
        // format relies on formatValue's special case.
        addSlider(leftX, row, columnWidth, "Active Cap", 0.0, 1500.0, 25.0,
                () -> editing.blockSideRainParticleCap,
                value -> editing.blockSideRainParticleCap = (int) Math.round(value), "%d",
                "Maximum active block-side rain streaks.");
        // Its label shows the current target count, updated by refreshLabels.
        targetButton = addDescribedWidget(Button.builder(Component.empty(), button -> openTargetSelector())
                .bounds(rightX, row, columnWidth, 22).build(),
                "Choose exactly which blocks can receive sliding rain.");
        row += 38;

        // The setter caps the minimum at the current maximum, so the pair never crosses; with a
        // maximum of 0.1, dragging this slider to 0.2 stores 0.1 and applyValue snaps the thumb
        // back to it.
        addSlider(leftX, row, columnWidth, "Minimum Speed", 0.002, 0.3, 0.002,
                () -> editing.blockSideRainMinSpeed,
                value -> editing.blockSideRainMinSpeed = Math.min(value, editing.blockSideRainMaxSpeed), "%.3f",
                "Slowest downward speed selected for an individual streak.");
        // Mirror of the minimum rule: the maximum is floored at the current minimum.
        addSlider(rightX, row, columnWidth, "Maximum Speed", 0.002, 0.3, 0.002,
                () -> editing.blockSideRainMaxSpeed,
                value -> editing.blockSideRainMaxSpeed = Math.max(value, editing.blockSideRainMinSpeed), "%.3f",
                "Fastest downward speed selected for an individual streak.");
        row += 32;

        addSlider(leftX, row, columnWidth, "Size Multiplier", 0.1, 3.0, 0.05,
                () -> editing.blockSideRainSizeMultiplier,
                value -> editing.blockSideRainSizeMultiplier = value, "%.2f",
                "Multiplier applied after inheriting the active Rain or Light Rain size.");
        addSlider(rightX, row, columnWidth, "Opacity Multiplier", 0.1, 3.0, 0.05,
                () -> editing.blockSideRainOpacityMultiplier,
                value -> editing.blockSideRainOpacityMultiplier = value, "%.2f",
                "Multiplier applied after inheriting the active Rain or Light Rain opacity.");
        row += 32;

        addSlider(leftX, row, columnWidth, "Fade In", 0.0, 2.0, 0.05,
                () -> editing.blockSideRainFadeInSeconds,
                value -> editing.blockSideRainFadeInSeconds = value, "%.2fs",
                "How gently a new attached streak appears.");
        addSlider(rightX, row, columnWidth, "Fade Out", 0.0, 2.0, 0.05,
                () -> editing.blockSideRainFadeOutSeconds,
                value -> editing.blockSideRainFadeOutSeconds = value, "%.2fs",
                "How gently a streak disappears when it leaves an eligible face.");
        row += 38;

        connectedButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.blockSideRainContinueConnected = !editing.blockSideRainContinueConnected;
            refreshLabels();
            applyPreview();
        }).bounds(leftX, row, columnWidth, 22).build(),
                "Let streaks continue across vertically connected selected blocks.");
        detachButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.blockSideRainDetachAtBottom = !editing.blockSideRainDetachAtBottom;
            refreshLabels();
            applyPreview();
        }).bounds(rightX, row, columnWidth, 22).build(),
                "Turn a streak back into falling rain when it reaches the bottom edge.");
        row += 34;

        // Both list buttons are described widgets but keep fixed labels, so refreshLabels leaves
        // them alone.
        addDescribedWidget(Button.builder(Component.literal("Add Looked-At Block"),
                button -> addLookedAtBlock()).bounds(leftX, row, columnWidth, 22).build(),
                "Add the block currently under the crosshair to the target list.");
        addDescribedWidget(Button.builder(Component.literal("Restore Default Glass"),
                button -> restoreDefaultGlass()).bounds(rightX, row, columnWidth, 22).build(),
                "Replace the target list with all vanilla glass blocks and panes.");

        // The footer row sits 9 pixels below the panel's bottom edge; with height 300 the panel
        // ends at 262 and the buttons start at 271.
        int footerY = height - BOTTOM + 9;
        // Added without a description, so hovering it leaves the default or status text in place.
        addRenderableWidget(Button.builder(Component.literal("Reset Block-Side Rain"),
                button -> resetDefaults()).bounds(MARGIN, footerY, 158, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"),
                button -> onClose()).bounds(width - MARGIN - 104, footerY, 104, 20).build());
        // Fills in the empty labels given to the toggle and target buttons above.
        refreshLabels();
    }

    @Override
    public void tick() {
        super.tick();
        if (statusTicks > 0) {
            statusTicks--;
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractBackground(graphics, mouseX, mouseY, delta);
        // A near-opaque overlay covers the whole screen after the base background, then the panel
        // is drawn on top of it.
        graphics.fill(0, 0, width, height, 0xE006090E);
        drawPanel(graphics, MARGIN, TOP, width - MARGIN * 2, height - TOP - BOTTOM);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title, width / 2, 13, 0xFFFFFFFF);
        // Priority for the line under the title: hovered widget description first, then a live
        // status message, then the fixed blurb.
        String description = hoverDescription(mouseX, mouseY);
        if (description.isBlank()) {
            description = statusTicks > 0
                    ? statusMessage
                    : "World-aligned rain streaks that slide down exposed selected block faces.";
        }
        // Trimmed to the panel width so long status text such as a block id never overflows the
        // screen.
        graphics.centeredText(font, trim(description, width - MARGIN * 2), width / 2, 29, 0xFF9FAAAB);
    }

    @Override
    public void onClose() {
        // Only switches screens; anything already written to editing stays there.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Fills the body first, then draws the top, left, right and bottom one-pixel edges over it.
     */
    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, PANEL);
        graphics.fill(x, y, x + width, y + 1, BORDER);
        graphics.fill(x, y, x + 1, y + height, BORDER);
        graphics.fill(x + width - 1, y, x + width, y + height, BORDER);
        graphics.fill(x, y + height - 1, x + width, y + height, BORDER);
    }

    private void openTargetSelector() {
        // A null list is passed as an empty one so the selector always gets a list.
        List<String> selected = editing.blockSideRainBlocks == null
                ? List.of() : editing.blockSideRainBlocks;
        Minecraft.getInstance().gui.setScreen(CustomParticleSelectorScreen.blocks(
                this, Component.literal("Block-Side Rain Targets"), selected, values -> {
                    editing.blockSideRainBlocks = new ArrayList<>(values);
                    applyPreview();
                    refreshLabels();
                }, "Empty disables block-side spawning."));
    }

    private void addLookedAtBlock() {
        Minecraft minecraft = Minecraft.getInstance();
        // Requires both a block under the crosshair and a loaded level; a miss, an entity hit or
        // no world falls through to the hint at the end.
        if (minecraft.hitResult instanceof BlockHitResult hit && minecraft.level != null) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(
                    minecraft.level.getBlockState(hit.getBlockPos()).getBlock());
            // Guards a registry lookup that yields no key; nothing is changed in that case.
            if (id == null) {
                showStatus("That block could not be identified.");
                return;
            }
            // The list is created on first use because the config may hold null, which targetCount
            // and openTargetSelector also treat as empty.
            if (editing.blockSideRainBlocks == null) {
                editing.blockSideRainBlocks = new ArrayList<>();
            }
            // Entries are compared as id strings, so a duplicate is reported rather than added,
            // and the preview is refreshed only when the list actually changed.
            if (!editing.blockSideRainBlocks.contains(id.toString())) {
                editing.blockSideRainBlocks.add(id.toString());
                showStatus("Added " + id + ".");
                applyPreview();
            } else {
                showStatus(id + " is already selected.");
            }
            refreshLabels();
            return;
        }
        showStatus("Look directly at a block first.");
    }

    private void restoreDefaultGlass() {
        // Copied into a new list so later additions change this copy and not the shared default
        // constant.
        editing.blockSideRainBlocks = new ArrayList<>(ExperimentalConfig.DEFAULT_BLOCK_SIDE_RAIN_BLOCKS);
        showStatus("Restored all vanilla glass blocks and panes.");
        refreshLabels();
        applyPreview();
    }

    private void showStatus(String text) {
        statusMessage = text;
        statusTicks = 80;
    }

    /**
     * A null list counts as zero targets.
     */
    private int targetCount() {
        return editing.blockSideRainBlocks == null ? 0 : editing.blockSideRainBlocks.size();
    }

    private void refreshLabels() {
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal("Block-Side Rain: "
                    + onOff(editing.blockSideRainEnabled)));
        }
        if (standardButton != null) {
            standardButton.setMessage(Component.literal("Normal / Thunder: "
                    + onOff(editing.blockSideRainStandardWeather)));
        }
        if (lightRainButton != null) {
            lightRainButton.setMessage(Component.literal("Light Rain: "
                    + onOff(editing.blockSideRainLightRain)));
        }
        if (connectedButton != null) {
            connectedButton.setMessage(Component.literal("Connected Faces: "
                    + onOff(editing.blockSideRainContinueConnected)));
        }
        if (detachButton != null) {
            detachButton.setMessage(Component.literal("Detach at Edge: "
                    + onOff(editing.blockSideRainDetachAtBottom)));
        }
        if (targetButton != null) {
            targetButton.setMessage(Component.literal("Target Blocks: " + targetCount()));
        }
    }

    /**
     * Copies every block-side rain field from defaults; the target list gets a fresh copy, falling
     * back to the default constant when defaults holds null.
     */
    private void resetDefaults() {
        editing.blockSideRainEnabled = defaults.blockSideRainEnabled;
        editing.blockSideRainStandardWeather = defaults.blockSideRainStandardWeather;
        editing.blockSideRainLightRain = defaults.blockSideRainLightRain;
        editing.blockSideRainDensity = defaults.blockSideRainDensity;
        editing.blockSideRainMinSpeed = defaults.blockSideRainMinSpeed;
        editing.blockSideRainMaxSpeed = defaults.blockSideRainMaxSpeed;
        editing.blockSideRainRange = defaults.blockSideRainRange;
        editing.blockSideRainParticleCap = defaults.blockSideRainParticleCap;
        editing.blockSideRainSizeMultiplier = defaults.blockSideRainSizeMultiplier;
        editing.blockSideRainOpacityMultiplier = defaults.blockSideRainOpacityMultiplier;
        editing.blockSideRainFadeInSeconds = defaults.blockSideRainFadeInSeconds;
        editing.blockSideRainFadeOutSeconds = defaults.blockSideRainFadeOutSeconds;
        editing.blockSideRainContinueConnected = defaults.blockSideRainContinueConnected;
        editing.blockSideRainDetachAtBottom = defaults.blockSideRainDetachAtBottom;
        editing.blockSideRainBlocks = defaults.blockSideRainBlocks == null
                ? new ArrayList<>(ExperimentalConfig.DEFAULT_BLOCK_SIDE_RAIN_BLOCKS)
                : new ArrayList<>(defaults.blockSideRainBlocks);
        // Rebuilding the widgets moves every slider thumb and label to the restored values.
        init();
        applyPreview();
    }

    /**
     * Every change path funnels through here or the slider's applyValue to push the edited config
     * as a preview.
     */
    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    /**
     * Registers the hover text before adding the widget and returns it with its own type, so
     * callers can keep a Button reference.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Bounds are half-open on the right and bottom edges, and hidden widgets are skipped.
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

    /**
     * Every slider becomes a described widget whose label shows the value formatted with the given
     * pattern.
     */
    private void addSlider(int x, int y, int width, String label, double min, double max,
            double step, DoubleSupplier getter, DoubleConsumer setter, String format,
            String description) {
        addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step,
                getter, setter, value -> formatValue(format, value)), description);
    }

    private static String onOff(boolean value) {
        return value ? "On" : "Off";
    }

    /**
     * "%d" needs an integer argument, and formatting a double with it would throw, so the value is
     * rounded and cast first; Locale.ROOT keeps a dot as the decimal separator.
     */
    private static String formatValue(String format, double value) {
        if ("%d".equals(format)) {
            return String.format(Locale.ROOT, "%d", (int) Math.round(value));
        }
        return String.format(Locale.ROOT, format, value);
    }

    /**
     * If the text is too wide, it is cut so that the remaining prefix plus "..." fits in width,
     * and a negative remaining width becomes zero.
     */
    private String trim(String text, int width) {
        return font.width(text) <= width ? text :
                font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Adapts the base slider's 0-to-1 position to a real range: applyValue maps position to a
     * stepped, clamped value and writes it through the setter, and updateMessage reads it back
     * through the getter.
     */
    private final class LabeledSlider extends AbstractSliderButton {
        private final Component label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final DoubleFunction<String> formatter;

        private LabeledSlider(int x, int y, int width, Component label, double min, double max,
                double step, DoubleSupplier getter, DoubleConsumer setter,
                DoubleFunction<String> formatter) {
            // The starting thumb position comes from the config's current value, clamped into the
            // track.
            super(x, y, width, 20, Component.empty(), normalized(getter.getAsDouble(), min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            updateMessage();
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // The stored value is sampled before the key is handled so a nudge that changed
            // nothing can be detected.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // One step as a fraction of the track; on the Range slider (4 to 32, step 1) that
                // is 1/28 of the track per key press.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // Rebuilt from the getter, so the label shows what the config holds, not the raw thumb
            // position.
            setMessage(Component.literal(label.getString() + ": "
                    + formatter.apply(actualValue())));
        }

        @Override
        protected void applyValue() {
            // Worked example on Density (0 to 4, step 0.05): a thumb at 0.513 gives 2.052, which
            // rounds to 41 steps and becomes 2.05.
            double actual = min + value * (max - min);
            if (step > 0.0) actual = Math.round(actual / step) * step;
            // Clamped after rounding because rounding to the nearest step, or floating-point
            // error, can land just outside the range.
            actual = Mth.clamp(actual, min, max);
            setter.accept(actual);
            // Re-derive the thumb position from the value the setter kept, so the thumb jumps to
            // the step it stores. The label also reads back through the getter, so both agree.
            value = normalized(getter.getAsDouble(), min, max);
            // Each drag update pushes a preview immediately rather than waiting for release.
            ExperimentalConfigManager.preview(editing);
        }

        private double actualValue() {
            // A stored value outside the slider's range is shown as the nearest end rather than as
            // its raw value.
            return Mth.clamp(getter.getAsDouble(), min, max);
        }

        private static double normalized(double actual, double min, double max) {
            // A zero or inverted range returns 0 instead of dividing by zero; otherwise the result
            // is clamped to the 0-to-1 track.
            return max <= min ? 0.0 : Mth.clamp((actual - min) / (max - min), 0.0, 1.0);
        }
    }
}

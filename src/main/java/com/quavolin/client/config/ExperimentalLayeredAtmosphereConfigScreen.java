/*
 * Builds a three-column settings screen whose buttons and sliders write straight into the
 * `editing` config object, with no separate apply step. Toggle buttons flip booleans, the biome
 * button opens a selector screen that hands back a replacement list, and each slider reads and
 * writes one field through getter/setter lambdas. Every control added through `addDescribedWidget`
 * carries a help text that the render pass shows while the mouse is over it. Button captions are
 * rebuilt by `refreshLabels` after each change, while sliders re-read their field every frame, so
 * a reset from `defaults` shows up on all controls.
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

/** Controls for the layered atmosphere settings. */
public final class ExperimentalLayeredAtmosphereConfigScreen extends FixedScaleScreen {
    /**
     * Horizontal inset on both sides of the layout; the three columns and the full-width rows
     * share the space left between these margins.
     */
    private static final int PANEL_MARGIN = 24;
    /**
     * Vertical pitch between rows; with 20-pixel-tall controls this leaves a 4-pixel gap.
     */
    private static final int ROW_GAP = 24;

    /**
     * Screen restored by onClose; the biome selector gets this screen as its parent instead.
     */
    private final Screen parent;
    /**
     * Mutated in place by every control; defaults is only read, by resetDefaults.
     */
    private final ExperimentalConfig editing;
    private final ExperimentalConfig defaults;
    /**
     * Order matters: hoverDescription returns the first widget under the cursor. The list is
     * cleared in init because init can run again and would otherwise keep stale widgets.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Kept so refreshLabels can rewrite their captions; they stay null until the first init, hence
     * the null checks there.
     */
    private Button enabledButton;
    private Button combineButton;
    private Button biomeButton;

    private ExperimentalLayeredAtmosphereConfigScreen(
            Screen parent,
            ExperimentalConfig editing,
            ExperimentalConfig defaults) {
        super(Component.literal("Layered Atmosphere"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    /**
     * Sole entry point, since the constructor is private.
     */
    public static Screen create(
            Screen parent,
            ExperimentalConfig editing,
            ExperimentalConfig defaults) {
        return new ExperimentalLayeredAtmosphereConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // Runs before width and height are read below, so the layout uses whatever dimensions it
        // leaves.
        applyFixedScaleDimensions();
        clearWidgets();
        describedWidgets.clear();
        int columnGap = 10;
        // Integer division: at width 400, (400 - 48 - 20) / 3 = 110, so fullWidth is 350 and the
        // right edge lands at 374, up to two pixels short of width - 24.
        int columnWidth = (width - PANEL_MARGIN * 2 - columnGap * 2) / 3;
        int fullWidth = columnWidth * 3 + columnGap * 2;
        int leftX = PANEL_MARGIN;
        int middleX = leftX + columnWidth + columnGap;
        int rightX = middleX + columnWidth + columnGap;
        int top = 48;

        // Created with an empty caption; the refreshLabels call at the end of init fills in the
        // ON/OFF text.
        enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.layeredAtmosphereEnabled = !editing.layeredAtmosphereEnabled;
            refreshLabels();
        }).bounds(leftX, top, fullWidth, 20).build(),
                "Enable the independent depth-layered atmosphere in its selected biomes. Turning it off restores current heat distortion without changing those settings.");
        combineButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
            editing.layeredAtmosphereCombineClassicHeat =
                    !editing.layeredAtmosphereCombineClassicHeat;
            refreshLabels();
        }).bounds(leftX, top + ROW_GAP, fullWidth, 20).build(),
                "When off, layered atmosphere temporarily replaces current heat in matching biomes. When on, both offsets are combined before one scene sample.");
        // Opens the selector with this screen as its parent; its callback replaces the whole biome
        // list rather than editing it, then updates the count caption.
        biomeButton = addDescribedWidget(Button.builder(Component.empty(), button -> Minecraft.getInstance().gui.setScreen(
                CustomParticleSelectorScreen.biomes(
                        this,
                        Component.literal("Layered Atmosphere Biomes"),
                        editing.layeredAtmosphereBiomeIds,
                        values -> {
                            editing.layeredAtmosphereBiomeIds = values;
                            refreshLabels();
                        },
                        "Empty disables the layered atmosphere everywhere.")))
                .bounds(leftX, top + ROW_GAP * 2, fullWidth, 20).build(),
                "Choose the vanilla or modded biomes that use this layered atmosphere profile.");

        // Uses four row gaps after three button rows, leaving one empty row; with top 48, sliders
        // start at 144 and the seven-slider left column's last row starts at 288.
        int sliderTop = top + ROW_GAP * 4;
        int leftY = sliderTop;
        addSlider(leftX, leftY, columnWidth, "Overall Strength", 0.0, 2.0, 0.01,
                () -> editing.layeredAtmosphereStrength,
                value -> editing.layeredAtmosphereStrength = value, "%.2f",
                "Overall pixel displacement shared by all three atmospheric depths.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Start Distance", 0.0, 256.0, 1.0,
                () -> editing.layeredAtmosphereStartDistance,
                value -> editing.layeredAtmosphereStartDistance = value, "%.0f",
                "Distance where the subtle close wave begins fading in.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Layer Spacing", 4.0, 96.0, 1.0,
                () -> editing.layeredAtmosphereLayerSpacing,
                value -> editing.layeredAtmosphereLayerSpacing = value, "%.0f",
                "Distance between the close, middle, and far wave entrances.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Max Distance", 0.0, 256.0, 1.0,
                () -> editing.layeredAtmosphereMaxDistance,
                value -> editing.layeredAtmosphereMaxDistance = value, "%.0f",
                "Distance where the complete layered atmosphere fades away.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Wave Speed", 0.0, 4.0, 0.01,
                () -> editing.layeredAtmosphereSpeed,
                value -> editing.layeredAtmosphereSpeed = value, "%.2f",
                "Base animation speed. Each depth layer uses a different fraction of this speed.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Scene Blend", 0.0, 1.0, 0.01,
                () -> editing.layeredAtmosphereBlend,
                value -> editing.layeredAtmosphereBlend = value, "%.2f",
                "How strongly the single combined distorted sample replaces the original scene.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Camera Anchor", 0.0, 1.5, 0.01,
                () -> editing.layeredAtmosphereCameraAnchor,
                value -> editing.layeredAtmosphereCameraAnchor = value, "%.2f",
                "Horizontal camera stabilization for the layered pattern.");

        // Middle column starts level with the left one and holds five sliders.
        int middleY = sliderTop;
        addSlider(middleX, middleY, columnWidth, "Close Strength", 0.0, 2.0, 0.01,
                () -> editing.layeredAtmosphereNearStrength,
                value -> editing.layeredAtmosphereNearStrength = value, "%.2f",
                "Small detailed wave visible closer to the camera.");
        middleY += ROW_GAP;
        addSlider(middleX, middleY, columnWidth, "Middle Strength", 0.0, 2.0, 0.01,
                () -> editing.layeredAtmosphereMidStrength,
                value -> editing.layeredAtmosphereMidStrength = value, "%.2f",
                "Second wave that fades in one spacing interval farther away.");
        middleY += ROW_GAP;
        addSlider(middleX, middleY, columnWidth, "Far Strength", 0.0, 2.0, 0.01,
                () -> editing.layeredAtmosphereFarStrength,
                value -> editing.layeredAtmosphereFarStrength = value, "%.2f",
                "Broad distant wave added after the third depth threshold.");
        middleY += ROW_GAP;
        addSlider(middleX, middleY, columnWidth, "Side Drift", 0.0, 1.0, 0.01,
                () -> editing.layeredAtmosphereHorizontal,
                value -> editing.layeredAtmosphereHorizontal = value, "%.2f",
                "Horizontal movement mixed into primarily vertical atmospheric refraction.");
        middleY += ROW_GAP;
        addSlider(middleX, middleY, columnWidth, "Wave Detail", 0.0, 1.0, 0.01,
                () -> editing.layeredAtmosphereDetail,
                value -> editing.layeredAtmosphereDetail = value, "%.2f",
                "Fine secondary distortion added without another texture sample.");

        // Right column holds the three scale sliders and the three mirage sliders.
        int rightY = sliderTop;
        addSlider(rightX, rightY, columnWidth, "Close Scale", 4.0, 160.0, 1.0,
                () -> editing.layeredAtmosphereNearScale,
                value -> editing.layeredAtmosphereNearScale = value, "%.0f",
                "Wave density for the close layer. Higher values create smaller ripples.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Middle Scale", 4.0, 160.0, 1.0,
                () -> editing.layeredAtmosphereMidScale,
                value -> editing.layeredAtmosphereMidScale = value, "%.0f",
                "Wave density for the middle-distance layer.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Far Scale", 4.0, 160.0, 1.0,
                () -> editing.layeredAtmosphereFarScale,
                value -> editing.layeredAtmosphereFarScale = value, "%.0f",
                "Wave density for broad distant atmospheric movement.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Mirage Strength", 0.0, 2.0, 0.01,
                () -> editing.layeredAtmosphereMirageStrength,
                value -> editing.layeredAtmosphereMirageStrength = value, "%.2f",
                "Extra vertical bending limited to distant terrain near the lower horizon. Set to 0 to disable it.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Mirage Horizon", 0.1, 0.9, 0.01,
                () -> editing.layeredAtmosphereMirageHorizon,
                value -> editing.layeredAtmosphereMirageHorizon = value, "%.2f",
                "Screen height below which the distant mirage is strongest.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Mirage Fade", 0.02, 0.5, 0.01,
                () -> editing.layeredAtmosphereMirageFade,
                value -> editing.layeredAtmosphereMirageFade = value, "%.2f",
                "Vertical softness above the mirage horizon boundary.");

        // With fullWidth 350, each bottom button is (350 - 8) / 2 = 171 wide.
        int buttonGap = 8;
        int buttonWidth = (fullWidth - buttonGap) / 2;
        // Pinned to the bottom edge, independent of how far the slider rows reach.
        int buttonY = height - 30;
        // Reset and Back go through addRenderableWidget directly, so they have no hover
        // description.
        addRenderableWidget(Button.builder(Component.literal("Reset Layered"), button -> resetDefaults())
                .bounds(leftX, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20).build());
        // Called last so all three button fields are assigned before their captions are set.
        refreshLabels();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        // Title at y 20 and the hover text at y 34 both sit above the first control row at y 48.
        guiGraphics.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            // Trimmed to the screen width less 20 pixels per side so long help texts stay on one
            // line.
            guiGraphics.centeredText(font, trimToWidth(description, width - 40), width / 2, 34, 0xFFBDBDBD);
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Only the three buttons need this; sliders build their own text in updateMessage from the
     * current field value.
     */
    private void refreshLabels() {
        if (enabledButton != null) {
            enabledButton.setMessage(Component.literal("Layered Atmosphere: "
                    + (editing.layeredAtmosphereEnabled ? "ON" : "OFF")));
        }
        if (combineButton != null) {
            combineButton.setMessage(Component.literal("Current Heat Alongside Layers: "
                    + (editing.layeredAtmosphereCombineClassicHeat ? "ON" : "OFF")));
        }
        if (biomeButton != null) {
            // A null list is shown the same as an empty one, as "Biomes: None".
            int count = editing.layeredAtmosphereBiomeIds == null
                    ? 0 : editing.layeredAtmosphereBiomeIds.size();
            biomeButton.setMessage(Component.literal(count == 0 ? "Biomes: None" : "Biomes: " + count + " Selected"));
        }
    }

    /**
     * Copies each layered field from defaults; sliders need no explicit refresh because they
     * re-sync from their getters on every render.
     */
    private void resetDefaults() {
        editing.layeredAtmosphereEnabled = defaults.layeredAtmosphereEnabled;
        editing.layeredAtmosphereCombineClassicHeat =
                defaults.layeredAtmosphereCombineClassicHeat;
        // A fresh ArrayList, so later edits to the editing list do not touch the defaults list; a
        // null default becomes an empty list.
        editing.layeredAtmosphereBiomeIds = defaults.layeredAtmosphereBiomeIds == null
                ? new ArrayList<>() : new ArrayList<>(defaults.layeredAtmosphereBiomeIds);
        editing.layeredAtmosphereStrength = defaults.layeredAtmosphereStrength;
        editing.layeredAtmosphereStartDistance = defaults.layeredAtmosphereStartDistance;
        editing.layeredAtmosphereLayerSpacing = defaults.layeredAtmosphereLayerSpacing;
        editing.layeredAtmosphereMaxDistance = defaults.layeredAtmosphereMaxDistance;
        editing.layeredAtmosphereNearStrength = defaults.layeredAtmosphereNearStrength;
        editing.layeredAtmosphereMidStrength = defaults.layeredAtmosphereMidStrength;
        editing.layeredAtmosphereFarStrength = defaults.layeredAtmosphereFarStrength;
        editing.layeredAtmosphereNearScale = defaults.layeredAtmosphereNearScale;
        editing.layeredAtmosphereMidScale = defaults.layeredAtmosphereMidScale;
        editing.layeredAtmosphereFarScale = defaults.layeredAtmosphereFarScale;
        editing.layeredAtmosphereSpeed = defaults.layeredAtmosphereSpeed;
        editing.layeredAtmosphereHorizontal = defaults.layeredAtmosphereHorizontal;
        editing.layeredAtmosphereDetail = defaults.layeredAtmosphereDetail;
        editing.layeredAtmosphereBlend = defaults.layeredAtmosphereBlend;
        editing.layeredAtmosphereMirageStrength = defaults.layeredAtmosphereMirageStrength;
        editing.layeredAtmosphereMirageHorizon = defaults.layeredAtmosphereMirageHorizon;
        editing.layeredAtmosphereMirageFade = defaults.layeredAtmosphereMirageFade;
        editing.layeredAtmosphereCameraAnchor = defaults.layeredAtmosphereCameraAnchor;
        refreshLabels();
    }

    /**
     * Wraps a format string into the slider's formatter; format is applied to the clamped,
     * step-rounded value that updateMessage passes in.
     */
    private void addSlider(int x, int y, int width, String label, double min, double max, double step,
                           DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        // "%d" cannot format a double, so that case is given the rounded long instead; the "%.2f"
        // and "%.0f" formats used here receive the double unchanged.
        addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter, setter,
                value -> String.format(Locale.ROOT, format, "%d".equals(format) ? Math.round(value) : value)),
                description);
    }

    /**
     * Generic return lets callers keep the concrete type, such as Button, for the fields above.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Hit test uses half-open bounds, so a pixel on a shared edge belongs to only one widget;
     * hidden widgets are skipped and an empty string means nothing to show.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget describedWidget : describedWidgets) {
            AbstractWidget widget = describedWidget.widget();
            if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return describedWidget.description();
            }
        }
        return "";
    }

    /**
     * Returns the text unchanged when it fits; otherwise it cuts the text to leave room for the
     * ellipsis and appends it.
     */
    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        // Math.max keeps the width passed to plainSubstrByWidth from going negative when width is
        // narrower than the ellipsis itself.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("...")))
                + "...";
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Maps the slider's normalized 0..1 position onto [min, max] in whole steps and keeps that
     * position in step with a config field it reaches only through the getter and setter.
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
            // The 0.0 starting position is only a placeholder; syncFromValue replaces it at once
            // from the getter.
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
            // Re-reading on every render lets changes made elsewhere, such as resetDefaults, move
            // the handle and the text.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            // Out-of-range stored values are clamped for display only; nothing is written back
            // until the user moves the slider.
            double current = clamp(getter.getAsDouble());
            // Example: Mirage Horizon has range 0.1 to 0.9, so a stored 0.5 gives (0.5 - 0.1) /
            // 0.8 = 0.5, the middle of the track.
            this.value = (current - min) / (max - min);
            updateMessage();
        }

        private double clamp(double value) {
            return Math.max(min, Math.min(max, value));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Captured before the default key handling so a change to the stored value can be
            // detected afterwards.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // One step in normalized units: for Start Distance (0 to 256, step 1) that is
                // 1/256 of the track.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // Rounds to the step grid counted from zero, not from min. Example: position 0.503 on
            // the 0 to 256 range gives 128.77, which rounds to 129 and shows as "129".
            double resolved = min + value * (max - min);
            resolved = Math.round(resolved / step) * step;
            // Clamping after rounding keeps the text within [min, max] even when a bound is not a
            // whole multiple of step.
            setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            // Uses the same rounding and clamping as updateMessage, so the value stored in the
            // config always matches the value shown.
            double resolved = min + value * (max - min);
            resolved = Math.round(resolved / step) * step;
            setter.accept(clamp(resolved));
        }
    }
}

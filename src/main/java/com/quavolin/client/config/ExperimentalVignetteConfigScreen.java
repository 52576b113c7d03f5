/*
 * Builds a single-column settings page for the camera vignette that edits an ExperimentalConfig
 * object in place. init stacks an on/off toggle, ten sliders and a world-border toggle, registers
 * each with a hover description, and adds Reset and Back buttons at the bottom. Three of the
 * sliders edit one byte each of the packed vignetteColor integer through colorChannel and
 * setColorChannel. extractRenderState draws a swatch of that colour beside the title. Sliders keep
 * no value of their own and re-read editing every frame, so resetDefaults only has to refresh the
 * two toggle labels.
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

public final class ExperimentalVignetteConfigScreen extends FixedScaleScreen {
	private static final int PANEL_MARGIN = 26;
	private static final int ROW_GAP = 24;
	private final Screen parent;
	private final ExperimentalConfig editing;
	private final ExperimentalConfig defaults;
	/**
	 * Only the two toggles and the ten sliders are listed here, in layout order, for hover lookup.
	 */
	private final List<DescribedWidget> describedWidgets = new ArrayList<>();
	private Button enabledButton;
	/**
	 * Null until init creates it, which is why refreshLabels checks before writing.
	 */
	private Button preserveWorldBorderButton;

	private ExperimentalVignetteConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		super(Component.literal("Vignette"));
		this.parent = parent;
		this.editing = editing;
		this.defaults = defaults;
	}

	public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) { return new ExperimentalVignetteConfigScreen(parent, editing, defaults); }

	@Override
	protected void init() {
		applyFixedScaleDimensions();
		// Clearing both lists first means a second init call rebuilds the layout without leaving
		// old widgets in the hover list.
		clearWidgets();
		describedWidgets.clear();

		// One full-width column between 26 px margins; a 400 px wide screen gives 348 px.
		final int panelWidth = this.width - PANEL_MARGIN * 2;
		final int leftX = PANEL_MARGIN;
		final int row = ROW_GAP;
		int y = 56;
		enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> { editing.vignetteEnabled = !editing.vignetteEnabled; refreshLabels(); }).bounds(leftX, y, panelWidth, 20).build(), "Replace Minecraft's vignette with Shine's configurable camera vignette.");
		// Skips one row, so the first slider sits at y 104 and the ten sliders run in 24 px steps
		// to 320, with the world-border toggle at 344.
		y += row * 2;

		addSlider(leftX, y, panelWidth, "Intensity", 0.0D, 1.0D, 0.01D, () -> editing.vignetteIntensity, value -> editing.vignetteIntensity = value, "Overall edge opacity. Zero keeps the replacement active but makes its normal darkening invisible.");
		y += row;
		addSlider(leftX, y, panelWidth, "Inner Radius", 0.0D, 1.5D, 0.01D, () -> editing.vignetteRadius, value -> editing.vignetteRadius = value, "Moves the point where the vignette begins. Higher values leave more of the center untouched.");
		y += row;
		addSlider(leftX, y, panelWidth, "Softness", 0.01D, 1.5D, 0.01D, () -> editing.vignetteSoftness, value -> editing.vignetteSoftness = value, "Controls the width of the fade from the clear center into the colored edge.");
		y += row;
		addSlider(leftX, y, panelWidth, "Roundness", 0.0D, 1.0D, 0.01D, () -> editing.vignetteRoundness, value -> editing.vignetteRoundness = value, "Blends between a screen-following rounded rectangle and a round camera-lens shape.");
		y += row;
		addSlider(leftX, y, panelWidth, "Horizontal Position", -0.5D, 0.5D, 0.01D, () -> editing.vignetteOffsetX, value -> editing.vignetteOffsetX = value, "Moves the clear center left or right.");
		y += row;
		addSlider(leftX, y, panelWidth, "Vertical Position", -0.5D, 0.5D, 0.01D, () -> editing.vignetteOffsetY, value -> editing.vignetteOffsetY = value, "Moves the clear center up or down.");
		y += row;
		addSlider(leftX, y, panelWidth, "Darkness Response", 0.0D, 1.0D, 0.01D, () -> editing.vignetteDarknessResponse, value -> editing.vignetteDarknessResponse = value, "Adds more edge opacity in locally dark areas. Torches and other nearby light naturally reduce it.");
		y += row;
		// Colour sliders use a step of 1/255 so each snapped position matches a whole channel
		// value; red is the byte at bit 16, green at 8 and blue at 0.
		addSlider(leftX, y, panelWidth, "Color - Red", 0.0D, 1.0D, 1.0D / 255.0D, () -> colorChannel(16), value -> setColorChannel(16, value), "Red component of the edge color.");
		y += row;
		addSlider(leftX, y, panelWidth, "Color - Green", 0.0D, 1.0D, 1.0D / 255.0D, () -> colorChannel(8), value -> setColorChannel(8, value), "Green component of the edge color.");
		y += row;
		addSlider(leftX, y, panelWidth, "Color - Blue", 0.0D, 1.0D, 1.0D / 255.0D, () -> colorChannel(0), value -> setColorChannel(0, value), "Blue component of the edge color.");
		y += row;
		preserveWorldBorderButton = addDescribedWidget(Button.builder(Component.empty(), button -> { editing.vignettePreserveWorldBorder = !editing.vignettePreserveWorldBorder; refreshLabels(); }).bounds(leftX, y, panelWidth, 20).build(), "Preserve Minecraft's red world-border warning through the Shine vignette.");

		final int buttonGap = 8;
		// For a 348 px panel each bottom button is (348 - 8) / 2 = 170 px wide.
		final int buttonWidth = (panelWidth - buttonGap) / 2;
		final int buttonY = this.height - 30;
		addRenderableWidget(Button.builder(Component.literal("Reset Vignette"), button -> resetDefaults()).bounds(leftX, buttonY, buttonWidth, 20).build());
		addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose()).bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20).build());
		// Fills in both toggle labels, which were created empty.
		refreshLabels();
	}

	@Override
	public void extractRenderState(final GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.centeredText(this.font, this.title, this.width / 2, 20, 0xFFFFFFFF);
		// Color swatch with a white border next to the title.
		int swatchX = this.width - PANEL_MARGIN - 26;
		// With swatchX at the screen width minus 52, this white 28 by 18 rectangle reaches 2 px
		// beyond the 24 by 14 colour fill drawn next on every side, forming the border.
		guiGraphics.fill(swatchX - 2, 17, swatchX + 26, 35, 0xFFFFFFFF);
		// Because & binds tighter than |, the colour keeps its low 24 RGB bits and always gets
		// full alpha, so the swatch is opaque whatever the top byte of vignetteColor holds.
		guiGraphics.fill(swatchX, 19, swatchX + 24, 33, 0xFF000000 | editing.vignetteColor & 0x00FFFFFF);
		String description = hoverDescription(mouseX, mouseY);
		// Hover text is clipped to 100 px under the screen width, 300 px on a 400 px screen, and
		// drawn at y 34.
		if (!description.isBlank()) guiGraphics.centeredText(this.font, trimToWidth(description, this.width - 100), this.width / 2, 34, 0xFFBDBDBD);
	}

	/**
	 * Returns to parent without touching editing.
	 */
	@Override
	public void onClose() { Minecraft.getInstance().gui.setScreen(this.parent); }

	/**
	 * All vignette sliders share a two-decimal Locale.ROOT format, so colour channels also show as
	 * fractions: a channel of 102 reads 0.40.
	 */
	private void addSlider(int x, int y, int width, String label, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, String description) {
		addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter, setter, value -> String.format(Locale.ROOT, "%.2f", value)), description);
	}

	/**
	 * Extracts one 8-bit channel as a 0 to 1 fraction; for colour 0x336699 and shift 8 this is
	 * 0x66 = 102, giving 0.4.
	 */
	private double colorChannel(final int shift) { return ((editing.vignetteColor >> shift) & 0xFF) / 255.0D; }

	/**
	 * Rounds the fraction to 0..255, clears that channel with the mask and ORs in the new byte,
	 * leaving the other channels and the top byte untouched; 0.4 on shift 8 writes 102 into bits 8
	 * to 15.
	 */
	private void setColorChannel(final int shift, final double value) {
		int channel = Math.max(0, Math.min(255, (int) Math.round(value * 255.0D)));
		int mask = 0xFF << shift;
		editing.vignetteColor = (editing.vignetteColor & ~mask) | (channel << shift);
	}

	/**
	 * Rebuilds both toggle labels from the current booleans.
	 */
	private void refreshLabels() {
		if (enabledButton != null) enabledButton.setMessage(Component.literal(editing.vignetteEnabled ? "Vignette: ON" : "Vignette: OFF"));
		if (preserveWorldBorderButton != null) preserveWorldBorderButton.setMessage(Component.literal(editing.vignettePreserveWorldBorder ? "World-Border Warning: ON" : "World-Border Warning: OFF"));
	}

	/**
	 * Restores all ten vignette fields from defaults, the whole packed colour included.
	 */
	private void resetDefaults() {
		editing.vignetteEnabled = defaults.vignetteEnabled;
		editing.vignetteIntensity = defaults.vignetteIntensity;
		editing.vignetteRadius = defaults.vignetteRadius;
		editing.vignetteSoftness = defaults.vignetteSoftness;
		editing.vignetteRoundness = defaults.vignetteRoundness;
		editing.vignetteOffsetX = defaults.vignetteOffsetX;
		editing.vignetteOffsetY = defaults.vignetteOffsetY;
		editing.vignetteDarknessResponse = defaults.vignetteDarknessResponse;
		editing.vignetteColor = defaults.vignetteColor;
		editing.vignettePreserveWorldBorder = defaults.vignettePreserveWorldBorder;
		refreshLabels();
	}

	/**
	 * Registers the widget for hover text, then adds it to the screen and returns it with its own
	 * type.
	 */
	private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
		describedWidgets.add(new DescribedWidget(widget, description));
		return addRenderableWidget(widget);
	}

	/**
	 * The first visible widget in insertion order whose box contains the mouse wins, with right
	 * and bottom edges excluded; otherwise an empty string comes back.
	 */
	private String hoverDescription(final int mouseX, final int mouseY) {
		for (DescribedWidget described : describedWidgets) {
			AbstractWidget widget = described.widget();
			if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth() && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) return described.description();
		}
		return "";
	}

	/**
	 * Shortens the text to fit the width while reserving room for the ellipsis; Math.max stops a
	 * width narrower than the ellipsis from going negative.
	 */
	private String trimToWidth(final String text, final int width) {
		if (this.font.width(text) <= width) return text;
		return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("..."))) + "...";
	}

	/**
	 * Widget paired with its hover text.
	 */
	private record DescribedWidget(AbstractWidget widget, String description) {}

	/**
	 * Maps a 0 to 1 slider position onto min..max snapped to step, and reads and writes the real
	 * value only through getter and setter.
	 */
	private static final class LabeledSlider extends AbstractSliderButton {
		private final Component label;
		private final double min;
		private final double max;
		private final double step;
		private final DoubleSupplier getter;
		private final DoubleConsumer setter;
		private final DoubleFunction<String> formatter;

		private LabeledSlider(int x, int y, int width, Component label, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, DoubleFunction<String> formatter) {
			super(x, y, width, 20, Component.empty(), 0.0D);
			this.label = label;
			this.min = min;
			this.max = max;
			this.step = step;
			this.getter = getter;
			this.setter = setter;
			this.formatter = formatter;
			// Sets the starting position from the config right away, since the superclass was
			// given 0.
			syncFromValue();
		}

		@Override
		public void extractWidgetRenderState(final GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
			// The position is refreshed from the getter before every draw, so it follows
			// resetDefaults and other outside edits.
			syncFromValue();
			super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
		}

		private void syncFromValue() {
			double current = clamp(getter.getAsDouble());
			// Normalises into the slider's 0 to 1 range; a Horizontal Position of 0.1 over
			// -0.5..0.5 gives (0.1 + 0.5) / 1 = 0.6.
			this.value = (current - min) / (max - min);
			updateMessage();
		}

		private double clamp(double value) { return Math.max(min, Math.min(max, value)); }

		@Override
		public boolean keyPressed(KeyEvent event) {
			// Stored value before the key is handled, compared exactly afterwards.
			double before = getter.getAsDouble();
			boolean handled = super.keyPressed(event);
			// A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
			if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
				// For a colour channel one step is (1/255) / 1 of the track, so a press moves the
				// channel by exactly one unit out of 255.
				setValue(value + (event.isLeft() ? -step : step) / (max - min));
			}
			return handled;
		}

		@Override
		protected void updateMessage() {
			double resolved = min + this.value * (max - min);
			// Snaps to the nearest step for the label; Roundness at position 0.333 gives 33.3
			// steps, rounding to 33 and showing 0.33.
			resolved = Math.round(resolved / step) * step;
			// Clamping after the snap keeps the shown value within min and max; the label is
			// copied so that appending never alters the stored component.
			setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
		}

		@Override
		protected void applyValue() {
			double resolved = min + this.value * (max - min);
			// Uses the same snap and clamp as the label, so the stored value matches what is
			// shown; for Inner Radius a position of 0.5 stores 0.75.
			resolved = Math.round(resolved / step) * step;
			setter.accept(clamp(resolved));
		}
	}
}

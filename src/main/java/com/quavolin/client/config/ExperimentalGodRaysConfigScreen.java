/*
 * Edits god-ray settings on a shared editing config and previews every change live. Init lays out
 * a toggle, a button for the biome color sub-screen, four titled section panels of sliders in two
 * columns, a color summary, and Reset/Back. Each LabeledSlider reads its setting through a getter
 * and writes it through a setter, then calls applyPreview. The toggle and reset also call
 * applyPreview. Sliders resync from the config on every frame, so values changed by reset show
 * without rebuilding widgets.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalPostProcessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

public final class ExperimentalGodRaysConfigScreen extends FixedScaleScreen {
	private static final int PANEL_MARGIN = 26;
	/**
	 * Sliders are 20 high, so consecutive rows have a 2-pixel gap.
	 */
	private static final int ROW_GAP = 22;
	/**
	 * Accent colors are opaque ARGB; they are used for the panel stripe and the title text.
	 */
	private static final int GOLD = 0xFFFFD66B;
	private static final int CYAN = 0xFF73D7FF;
	private static final int PEACH = 0xFFFFB36B;
	private static final int GREEN = 0xFF9FF2B5;

	private final Screen parent;
	private final ExperimentalConfig editing;
	private final ExperimentalConfig defaults;
	private final List<DescribedWidget> describedWidgets = new ArrayList<>();
	/**
	 * Filled by addSection during init and drawn each frame behind the widgets.
	 */
	private final List<SectionPanel> sectionPanels = new ArrayList<>();

	private Button raysToggleButton;
	/**
	 * Set in init; colorSummaryWidth stays 0 before then, which makes renderColorSummary skip
	 * drawing.
	 */
	private int colorSummaryX;
	private int colorSummaryY;
	private int colorSummaryWidth;

	private ExperimentalGodRaysConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		super(Component.literal("God Rays"));
		this.parent = parent;
		this.editing = editing;
		this.defaults = defaults;
	}

	public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		return new ExperimentalGodRaysConfigScreen(parent, editing, defaults);
	}

	@Override
	protected void init() {
		// Both lists are cleared so that a repeated init does not duplicate panels or hover
		// entries.
		applyFixedScaleDimensions();
		clearWidgets();
		describedWidgets.clear();
		sectionPanels.clear();

		int columnGap = 14;
		// Example with width 400: columnWidth (400-52-14)/2 = 167, fullWidth 348, rightX 207,
		// controlWidth 151, leftControlX 34.
		int columnWidth = (width - PANEL_MARGIN * 2 - columnGap) / 2;
		int fullWidth = columnWidth * 2 + columnGap;
		int leftX = PANEL_MARGIN;
		int rightX = leftX + columnWidth + columnGap;
		int controlInset = 8;
		int controlWidth = columnWidth - controlInset * 2;
		int leftControlX = leftX + controlInset;
		int rightControlX = rightX + controlInset;
		int top = 52;

		int topButtonGap = 8;
		// With fullWidth 348 each top button is 170 wide, and the second one starts at x 204.
		int topButtonWidth = (fullWidth - topButtonGap) / 2;
		raysToggleButton = addDescribedWidget(
				Button.builder(Component.empty(), button -> {
							// The label is updated before applyPreview, so the button text matches
							// the flag being previewed.
							editing.godRaysEnabled = !editing.godRaysEnabled;
							refreshToggleLabels();
							applyPreview();
						})
						.bounds(leftX, top, topButtonWidth, 20)
						.build(),
				"Enable Polytone-style sun and moon shafts."
		);
		// The sub-screen gets this screen as its parent and shares the editing object, so its
		// color changes appear in the summary here.
		addDescribedWidget(
				Button.builder(Component.literal("Biome Colors..."), button -> Minecraft.getInstance().gui.setScreen(ExperimentalGodRaysBiomeColorConfigScreen.create(this, editing, defaults)))
						.bounds(leftX + topButtonWidth + topButtonGap, top, topButtonWidth, 20)
						.build(),
				"Open global and per-biome sun god-ray color overrides."
		);

		// Panel spans y 84 to 182. Sliders sit at 108, 130 and 152, and the last one ends at 172.
		int coreY = addSection("CORE OUTPUT", leftX, 84, columnWidth, 98, GOLD);
		addSlider(leftControlX, coreY, controlWidth, "Sun Strength", 0.0D, 1.0D, 0.01D,
				() -> editing.godRaysStrength, value -> editing.godRaysStrength = value, "%.2f",
				"Overall sun shaft intensity.");
		coreY += ROW_GAP;
		addSlider(leftControlX, coreY, controlWidth, "Moon Strength", 0.0D, 1.0D, 0.01D,
				() -> editing.godRaysMoonStrength, value -> editing.godRaysMoonStrength = value, "%.2f",
				"Moon shaft intensity at night.");
		coreY += ROW_GAP;
		addSlider(leftControlX, coreY, controlWidth, "Exposure", 0.0D, 1.0D, 0.01D,
				() -> editing.godRaysExposure, value -> editing.godRaysExposure = value, "%.2f",
				"Final ray brightness multiplier.");

		// Panel spans 190 to 310. Rows run from 214 to 280, and the last slider ends at 300.
		int shapeY = addSection("RAY SHAPE", leftX, 190, columnWidth, 120, CYAN);
		addSlider(leftControlX, shapeY, controlWidth, "Decay", 0.0D, 1.0D, 0.01D,
				() -> editing.godRaysDecay, value -> editing.godRaysDecay = value, "%.2f",
				"How quickly light fades per ray step.");
		shapeY += ROW_GAP;
		addSlider(leftControlX, shapeY, controlWidth, "Density", 0.2D, 1.5D, 0.01D,
				() -> editing.godRaysDensity, value -> editing.godRaysDensity = value, "%.2f",
				"Ray step spacing density.");
		shapeY += ROW_GAP;
		addSlider(leftControlX, shapeY, controlWidth, "Weight", 0.0D, 1.0D, 0.01D,
				() -> editing.godRaysWeight, value -> editing.godRaysWeight = value, "%.2f",
				"Per-sample contribution weight.");
		shapeY += ROW_GAP;
		// The setter rounds to an int. The "%d" format is special-cased in addSlider because
		// Java's %d rejects a double argument.
		addSlider(leftControlX, shapeY, controlWidth, "Samples", 8.0D, 64.0D, 1.0D,
				() -> editing.godRaysSamples, value -> editing.godRaysSamples = (int) Math.round(value), "%d",
				"Number of marching samples per pixel. Higher is smoother but heavier.");

		// The right column mirrors the left: 84 to 204 here, then 212 to 310 below, so both
		// columns end at 310.
		int sourceY = addSection("CELESTIAL SOURCE", rightX, 84, columnWidth, 120, PEACH);
		addSlider(rightControlX, sourceY, controlWidth, "Sun Size", 0.01D, 0.25D, 0.005D,
				() -> editing.godRaysSunSize, value -> editing.godRaysSunSize = value, "%.3f",
				"Disc core size used for the sun and moon source shape.");
		sourceY += ROW_GAP;
		addSlider(rightControlX, sourceY, controlWidth, "Sun Glow", 0.05D, 1.5D, 0.01D,
				() -> editing.godRaysSunGlow, value -> editing.godRaysSunGlow = value, "%.2f",
				"Soft halo spread around the light source.");
		sourceY += ROW_GAP;
		addSlider(rightControlX, sourceY, controlWidth, "Transition Degrees", 2.0D, 40.0D, 0.5D,
				() -> editing.godRaysTransitionDegrees, value -> editing.godRaysTransitionDegrees = value, "%.1f",
				"Sun-to-moon transition width around dawn and dusk.");
		sourceY += ROW_GAP;
		addSlider(rightControlX, sourceY, controlWidth, "Source Y Offset", -0.5D, 0.5D, 0.01D,
				() -> editing.godRaysSourceYOffset, value -> editing.godRaysSourceYOffset = value, "%.2f",
				"Moves the projected sun or moon ray origin vertically on screen.");

		int conditionsY = addSection("CONDITIONS & COLOR", rightX, 212, columnWidth, 98, GREEN);
		addSlider(rightControlX, conditionsY, controlWidth, "Rain Cutoff", 0.0D, 1.0D, 0.01D,
				() -> editing.godRaysRainCutoff, value -> editing.godRaysRainCutoff = value, "%.2f",
				"God rays disable above this rain level.");
		colorSummaryX = rightX + 8;
		// Placed one row below the Rain Cutoff slider. With conditionsY 236 this gives y 261, text
		// lines at 261 and 273, and a swatch ending at 283, inside the panel bottom at 310.
		colorSummaryY = conditionsY + ROW_GAP + 3;
		colorSummaryWidth = columnWidth - 16;

		int buttonGap = 8;
		int buttonWidth = (fullWidth - buttonGap) / 2;
		int buttonY = height - 30;
		addRenderableWidget(Button.builder(Component.literal("Reset God Rays"), button -> resetDefaults())
				.bounds(leftX, buttonY, buttonWidth, 20)
				.build());
		addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
				.bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20)
				.build());

		refreshToggleLabels();
	}

	/**
	 * Records the panel for drawing and returns y+24, the first control row just below the title
	 * divider at y+20.
	 */
	private int addSection(String title, int x, int y, int width, int height, int accent) {
		sectionPanels.add(new SectionPanel(title, x, y, width, height, accent));
		return y + 24;
	}

	private void addSlider(int x, int y, int width, String label, double min, double max, double step, DoubleSupplier getter,
						   DoubleConsumer setter, String format, String description) {
		// For "%d" the value is rounded and formatted as an int; every other pattern formats the
		// double directly with Locale.ROOT, giving a dot decimal separator.
		addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter, setter, value -> "%d".equals(format)
				? String.format(Locale.ROOT, "%d", (int) Math.round(value))
				: String.format(Locale.ROOT, format, value)), description);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Panels are drawn before super so widgets appear over them; titles and the summary are
		// drawn afterwards, on top.
		renderSectionPanels(guiGraphics);
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.centeredText(font, title, width / 2, 18, 0xFFFFFFFF);
		String description = hoverDescription(mouseX, mouseY);
		if (description.isBlank()) {
			description = "Screen-space celestial shafts projected from the sun and moon.";
		}
		guiGraphics.centeredText(font, trimToWidth(description, width - 40), width / 2, 32, 0xFFBDBDBD);
		for (SectionPanel panel : sectionPanels) {
			// Titles sit at x+8, y+8, above the divider line at y+20.
			guiGraphics.text(font, panel.title(), panel.x() + 8, panel.y() + 8, panel.accent(), false);
		}
		renderColorSummary(guiGraphics);
	}

	/**
	 * Draws layers in order: a translucent body, a 4-pixel accent stripe on the left, a 1-pixel
	 * top highlight, a 1-pixel bottom shade, and a divider inset 8 pixels on each side.
	 */
	private void renderSectionPanels(GuiGraphicsExtractor guiGraphics) {
		for (SectionPanel panel : sectionPanels) {
			int right = panel.x() + panel.width();
			int bottom = panel.y() + panel.height();
			guiGraphics.fill(panel.x(), panel.y(), right, bottom, 0x99121924);
			guiGraphics.fill(panel.x(), panel.y(), panel.x() + 4, bottom, panel.accent());
			guiGraphics.fill(panel.x(), panel.y(), right, panel.y() + 1, 0x887F8C9C);
			guiGraphics.fill(panel.x(), bottom - 1, right, bottom, 0x66455261);
			guiGraphics.fill(panel.x() + 8, panel.y() + 20, right - 8, panel.y() + 21, 0x554D5C6D);
		}
	}

	private void renderColorSummary(GuiGraphicsExtractor guiGraphics) {
		if (colorSummaryWidth <= 0) {
			return;
		}
		// Masking drops any alpha bits. The swatch later ORs in full alpha, so the stored alpha
		// never affects the display.
		int rgb = editing.godRaysSunColor & 0xFFFFFF;
		// A null map is shown as 0 overrides, not treated as an error.
		int overrides = editing.godRaysSunBiomeColors == null ? 0 : editing.godRaysSunBiomeColors.size();
		// %06X zero-pads, so 0xFFA5 prints as "#00FFA5".
		guiGraphics.text(font, String.format(Locale.ROOT, "Global #%06X", rgb), colorSummaryX, colorSummaryY, 0xFFFFFFFF, false);
		guiGraphics.text(font, "Biome overrides: " + overrides, colorSummaryX, colorSummaryY + 12, 0xFFBDBDBD, false);

		int swatchSize = 22;
		// The swatch is right-aligned in the summary area, level with the first text line.
		int swatchX = colorSummaryX + colorSummaryWidth - swatchSize;
		int swatchY = colorSummaryY;
		// Filling a larger white square first leaves a 1-pixel border around the color fill.
		guiGraphics.fill(swatchX - 1, swatchY - 1, swatchX + swatchSize + 1, swatchY + swatchSize + 1, 0xFFFFFFFF);
		guiGraphics.fill(swatchX, swatchY, swatchX + swatchSize, swatchY + swatchSize, 0xFF000000 | rgb);
	}

	@Override
	public void onClose() {
		Minecraft.getInstance().gui.setScreen(parent);
	}

	private void refreshToggleLabels() {
		if (raysToggleButton != null) {
			raysToggleButton.setMessage(Component.literal(editing.godRaysEnabled ? "God Rays: ON" : "God Rays: OFF"));
		}
	}

	/**
	 * Pushes the editing config to the manager's preview, then notifies the post processor, in
	 * that order. Runs after each toggle, slider change and reset.
	 */
	private void applyPreview() {
		ExperimentalConfigManager.preview(editing);
		ExperimentalPostProcessor.onConfigSaved();
	}

	/**
	 * Copies each scalar god-ray setting from defaults. Sliders are not touched here; they pick up
	 * the new values on their next render through syncFromValue.
	 */
	private void resetDefaults() {
		editing.godRaysEnabled = defaults.godRaysEnabled;
		editing.godRaysStrength = defaults.godRaysStrength;
		editing.godRaysMoonStrength = defaults.godRaysMoonStrength;
		editing.godRaysDecay = defaults.godRaysDecay;
		editing.godRaysSamples = defaults.godRaysSamples;
		editing.godRaysExposure = defaults.godRaysExposure;
		editing.godRaysDensity = defaults.godRaysDensity;
		editing.godRaysWeight = defaults.godRaysWeight;
		editing.godRaysSunSize = defaults.godRaysSunSize;
		editing.godRaysSunGlow = defaults.godRaysSunGlow;
		editing.godRaysTransitionDegrees = defaults.godRaysTransitionDegrees;
		editing.godRaysRainCutoff = defaults.godRaysRainCutoff;
		editing.godRaysSourceYOffset = defaults.godRaysSourceYOffset;
		editing.godRaysSunColor = defaults.godRaysSunColor;
		// Built as a new map, so editing never shares the defaults map. Entries with a null key or
		// value are skipped, and values are masked to 24-bit RGB. A null defaults map leaves an
		// empty map.
		editing.godRaysSunBiomeColors = new LinkedHashMap<>();
		if (defaults.godRaysSunBiomeColors != null) {
			for (Map.Entry<String, Integer> entry : defaults.godRaysSunBiomeColors.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					editing.godRaysSunBiomeColors.put(entry.getKey(), entry.getValue() & 0xFFFFFF);
				}
			}
		}
		refreshToggleLabels();
		applyPreview();
	}

	private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
		describedWidgets.add(new DescribedWidget(widget, description));
		return addRenderableWidget(widget);
	}

	/**
	 * Same half-open hit test as the other screens; the first visible widget containing the
	 * pointer wins.
	 */
	private String hoverDescription(int mouseX, int mouseY) {
		for (DescribedWidget described : describedWidgets) {
			AbstractWidget widget = described.widget();
			if (!widget.visible) {
				continue;
			}
			if (mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
					&& mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
				return described.description();
			}
		}
		return "";
	}

	/**
	 * When the text is too wide, it is cut to the width minus the ellipsis width (floored at 0),
	 * then "..." is appended.
	 */
	private String trimToWidth(String text, int width) {
		if (font.width(text) <= width) {
			return text;
		}
		return font.plainSubstrByWidth(text, Math.max(0, width - font.width("...")))
				+ "...";
	}

	/**
	 * Maps a config value in [min, max] to the slider's normalized 0..1 position and back,
	 * snapping to the step on the way out.
	 */
	private final class LabeledSlider extends AbstractSliderButton {
		private final Component label;
		private final double min;
		private final double max;
		private final double step;
		private final DoubleSupplier getter;
		private final DoubleConsumer setter;
		private final DoubleFunction<String> formatter;

		private LabeledSlider(int x, int y, int width, Component label, double min, double max, double step, DoubleSupplier getter,
							  DoubleConsumer setter, DoubleFunction<String> formatter) {
			// Starts at 0.0 only as a placeholder; syncFromValue replaces it with the real
			// position before the constructor returns.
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
		public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
			// Resyncing every frame keeps the slider in step with changes made elsewhere, such as
			// resetDefaults.
			syncFromValue();
			super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
		}

		private void syncFromValue() {
			// The value is clamped first so the position stays in 0..1. Example for Density (0.2
			// to 1.5): a stored 0.85 gives (0.85-0.2)/1.3 = 0.5.
			double current = clamp(getter.getAsDouble());
			value = (current - min) / (max - min);
			updateMessage();
		}

		private double clamp(double value) {
			return Math.max(min, Math.min(max, value));
		}

		@Override
		public boolean keyPressed(KeyEvent event) {
			// Compares the stored value before and after the default key handling to detect a
			// nudge that changed nothing.
			double before = getter.getAsDouble();
			boolean handled = super.keyPressed(event);
			// A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
			if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
				// The step is converted to normalized units. For Samples (8 to 64, step 1) that is
				// 1/56, about 0.018.
				setValue(value + (event.isLeft() ? -step : step) / (max - min));
			}
			return handled;
		}

		@Override
		protected void updateMessage() {
			double resolved = min + value * (max - min);
			// Snaps to the nearest multiple of step counted from zero. Example for Transition
			// Degrees (2 to 40, step 0.5): position 0.3 gives 13.4, then 26.8 rounds to 27, giving
			// 13.5.
			resolved = Math.round(resolved / step) * step;
			// The clamp keeps the rounded figure inside the range before it is formatted.
			setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
		}

		@Override
		protected void applyValue() {
			// Uses the same snapping as updateMessage, so the stored value matches the label
			// shown.
			double resolved = min + value * (max - min);
			resolved = Math.round(resolved / step) * step;
			setter.accept(clamp(resolved));
			// Previews on every value change, including drag steps and arrow-key nudges.
			applyPreview();
		}
	}

	/**
	 * Pairs a widget with its hover text for hoverDescription.
	 */
	private record DescribedWidget(AbstractWidget widget, String description) {
	}

	/**
	 * Layout and accent color of one titled background panel.
	 */
	private record SectionPanel(String title, int x, int y, int width, int height, int accent) {
	}
}

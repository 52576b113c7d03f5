/*
 * Builds a two-column settings page for underwater chest bubble effects that edits an
 * ExperimentalConfig object in place. init lays out four toggle buttons, twelve sliders and a
 * Reset/Back pair, and registers each toggle and slider with a description string.
 * extractRenderState then shows the description of whichever of those the mouse is over. Toggles
 * flip a boolean on editing and call refreshLabels to rewrite their ON/OFF text. Each
 * LabeledSlider reads and writes its double through a getter and setter lambda and re-reads it on
 * every frame, while resetDefaults copies values from defaults into editing and onClose returns to
 * the parent screen.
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

public final class ExperimentalUnderwaterChestBubblesConfigScreen extends FixedScaleScreen {
	private static final int PANEL_MARGIN = 24;
	private static final int ROW_GAP = 26;
	/**
	 * Screen that onClose switches back to.
	 */
	private final Screen parent;
	/**
	 * Config object that every control reads and writes directly; this screen never copies it, so
	 * a change lands as soon as a button is clicked or a slider is moved.
	 */
	private final ExperimentalConfig editing;
	/**
	 * Source of values for resetDefaults; it is only read here.
	 */
	private final ExperimentalConfig defaults;
	/**
	 * Hover lookup list, kept in the order widgets were added; only toggles and sliders go in,
	 * never the Reset and Back buttons.
	 */
	private final List<DescribedWidget> describedWidgets = new ArrayList<>();
	/**
	 * Toggle buttons are kept as fields so refreshLabels can rewrite their text; they stay null
	 * until init builds them.
	 */
	private Button enabledButton;
	private Button enderChestButton;
	private Button bubblePopButton;
	private Button bubblePopSoundButton;

	private ExperimentalUnderwaterChestBubblesConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		super(Component.literal("Underwater Chest Bubbles"));
		this.parent = parent;
		this.editing = editing;
		this.defaults = defaults;
	}

	public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) { return new ExperimentalUnderwaterChestBubblesConfigScreen(parent, editing, defaults); }

	@Override
	protected void init() {
		applyFixedScaleDimensions();
		// Clearing both the screen's widgets and describedWidgets first keeps a repeated init,
		// such as after a resize, from leaving stale or duplicate hover entries.
		clearWidgets();
		describedWidgets.clear();

		final int gap = 14;
		// Two equal columns with a 14 px gap between 24 px margins; on a 400 px wide screen (400 -
		// 48 - 14) / 2 = 169, so the right column starts at 24 + 169 + 14 = 207 and fullWidth is
		// 352. Integer division drops an odd leftover pixel.
		final int columnWidth = (this.width - PANEL_MARGIN * 2 - gap) / 2;
		final int fullWidth = columnWidth * 2 + gap;
		final int leftX = PANEL_MARGIN;
		final int rightX = leftX + columnWidth + gap;
		final int row = ROW_GAP;
		// Rows start below the title at y 20 and the hover text at y 36; the toggle rows sit at 54
		// and 80.
		int y = 54;
		// The label starts empty and gets its ON/OFF text from the refreshLabels call at the end
		// of init.
		enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> { editing.underwaterChestBubblesEnabled = !editing.underwaterChestBubblesEnabled; refreshLabels(); }).bounds(leftX, y, columnWidth, 22).build(), "Enable vanilla bubble particles from open underwater chests.");
		enderChestButton = addDescribedWidget(Button.builder(Component.empty(), button -> { editing.underwaterChestBubblesEnderChests = !editing.underwaterChestBubblesEnderChests; refreshLabels(); }).bounds(rightX, y, columnWidth, 22).build(), "Allow the same effect on underwater Ender chests.");
		y += row;

		bubblePopButton = addDescribedWidget(Button.builder(Component.empty(), button -> { editing.underwaterChestBubblePopEnabled = !editing.underwaterChestBubblePopEnabled; refreshLabels(); }).bounds(leftX, y, columnWidth, 22).build(), "Spawn Minecraft's vanilla Bubble Pop effect when a chest bubble reaches the surface or expires.");
		bubblePopSoundButton = addDescribedWidget(Button.builder(Component.empty(), button -> { editing.underwaterChestBubblePopSoundEnabled = !editing.underwaterChestBubblePopSoundEnabled; refreshLabels(); }).bounds(rightX, y, columnWidth, 22).build(), "Play Minecraft's vanilla bubble pop sound with the visual effect.");
		// Leave an empty row between the toggles and the sliders.
		y += row * 2;

		// After the blank row the sliders start at y 132 and run in six rows to 262. For this
		// slider a position of 0.3013 resolves to 120.52, snaps to the 0.5 step as 120.5 and shows
		// as 120.5/s.
		addSlider(leftX, y, columnWidth, "Open Density", 0.0D, 400.0D, 0.5D, () -> editing.underwaterChestBubbleDensity, value -> editing.underwaterChestBubbleDensity = value, "%.1f/s", "Average bubbles per second while a submerged chest remains open.");
		addSlider(rightX, y, columnWidth, "Lid Burst Density", 0.0D, 240.0D, 0.5D, () -> editing.underwaterChestBubbleBurstDensity, value -> editing.underwaterChestBubbleBurstDensity = value, "%.1f", "Extra bubbles generated in proportion to opening or closing lid movement.");
		y += row;

		addSlider(leftX, y, columnWidth, "Initial Lift", 0.01D, 2.0D, 0.005D, () -> editing.underwaterChestBubbleRiseSpeed, value -> editing.underwaterChestBubbleRiseSpeed = value, "%.3f", "Initial upward launch velocity supplied when each bubble spawns.");
		addSlider(rightX, y, columnWidth, "Float Speed", 0.0D, 1.0D, 0.001D, () -> editing.underwaterChestBubbleFloatSpeed, value -> editing.underwaterChestBubbleFloatSpeed = value, "%.3f", "Sustained upward speed after the initial launch motion decays.");
		y += row;

		addSlider(leftX, y, columnWidth, "Side Drift", 0.0D, 0.75D, 0.002D, () -> editing.underwaterChestBubbleDrift, value -> editing.underwaterChestBubbleDrift = value, "%.3f", "Random lateral motion that prevents perfectly straight bubble lines.");
		addSlider(rightX, y, columnWidth, "Lid Deflection Speed", 0.0D, 4.0D, 0.01D, () -> editing.underwaterChestBubbleForwardSpeed, value -> editing.underwaterChestBubbleForwardSpeed = value, "%.2f", "How quickly a rising bubble is redirected outward after it physically reaches the underside of the lid.");
		y += row;

		addSlider(leftX, y, columnWidth, "Spawn Spread", 0.0D, 0.75D, 0.01D, () -> editing.underwaterChestBubbleSpread, value -> editing.underwaterChestBubbleSpread = value, "%.2f", "Horizontal variation across the chest opening.");
		addSlider(rightX, y, columnWidth, "Effect Range", 8.0D, 96.0D, 1.0D, () -> editing.underwaterChestBubbleRange, value -> editing.underwaterChestBubbleRange = value, "%.0f blocks", "Maximum distance from the camera player where chest bubbles are generated.");
		y += row;

		addSlider(leftX, y, columnWidth, "Bubble Lifetime", 0.1D, 30.0D, 0.1D, () -> editing.underwaterChestBubbleLifetimeSeconds, value -> editing.underwaterChestBubbleLifetimeSeconds = value, "%.1fs", "Average bubble lifetime. Individual bubbles retain vanilla-style lifetime variation.");
		addSlider(rightX, y, columnWidth, "Pop Chance", 0.0D, 1.0D, 0.01D, () -> editing.underwaterChestBubblePopChance, value -> editing.underwaterChestBubblePopChance = value, "%.2f", "Chance that a disappearing bubble creates the Bubble Pop visual and sound.");
		y += row;

		addSlider(leftX, y, columnWidth, "Pop Volume", 0.0D, 2.0D, 0.05D, () -> editing.underwaterChestBubblePopVolume, value -> editing.underwaterChestBubblePopVolume = value, "%.2f", "Volume of the vanilla bubble pop sound.");
		addSlider(rightX, y, columnWidth, "Pop Pitch", 0.5D, 2.0D, 0.05D, () -> editing.underwaterChestBubblePopPitch, value -> editing.underwaterChestBubblePopPitch = value, "%.2f", "Base pitch of the vanilla bubble pop sound.");

		final int buttonGap = 8;
		// Reset and Back split the full panel width; with fullWidth 352 each is (352 - 8) / 2 =
		// 172 px wide.
		final int buttonWidth = (fullWidth - buttonGap) / 2;
		// Pinned 30 px above the bottom edge, whatever height the rows above reach.
		final int buttonY = this.height - 30;
		addRenderableWidget(Button.builder(Component.literal("Reset Chest Bubbles"), button -> resetDefaults()).bounds(leftX, buttonY, buttonWidth, 20).build());
		addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose()).bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20).build());
		// Sets the initial toggle text now that all four buttons exist.
		refreshLabels();
	}

	@Override
	public void extractRenderState(final GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
		// The superclass call adds the widgets first, so the title and hover text are added after
		// them.
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.centeredText(this.font, this.title, this.width / 2, 20, 0xFFFFFFFF);
		// Empty when the mouse is over no described widget, and then no line is drawn.
		String description = hoverDescription(mouseX, mouseY);
		// Clipped to 40 px less than the screen width and centred between the title and the first
		// row.
		if (!description.isBlank()) guiGraphics.centeredText(this.font, trimToWidth(description, this.width - 40), this.width / 2, 36, 0xFFBDBDBD);
	}

	/**
	 * Only switches back to parent; values already written into editing stay as they are.
	 */
	@Override
	public void onClose() { Minecraft.getInstance().gui.setScreen(this.parent); }

	/**
	 * Each toggle's text is rebuilt from the current booleans; the null checks cover a call made
	 * before init has created the buttons.
	 */
	private void refreshLabels() {
		if (enabledButton != null) enabledButton.setMessage(Component.literal("Chest Bubbles: " + (editing.underwaterChestBubblesEnabled ? "ON" : "OFF")));
		if (enderChestButton != null) enderChestButton.setMessage(Component.literal("Ender Chests: " + (editing.underwaterChestBubblesEnderChests ? "ON" : "OFF")));
		if (bubblePopButton != null) bubblePopButton.setMessage(Component.literal("Bubble Pop: " + (editing.underwaterChestBubblePopEnabled ? "ON" : "OFF")));
		if (bubblePopSoundButton != null) bubblePopSoundButton.setMessage(Component.literal("Pop Sound: " + (editing.underwaterChestBubblePopSoundEnabled ? "ON" : "OFF")));
	}

	/**
	 * Copies all sixteen chest bubble fields back from defaults. Sliders need no update because
	 * they re-read their values every frame, so only the toggle labels are refreshed.
	 */
	private void resetDefaults() {
		editing.underwaterChestBubblesEnabled = defaults.underwaterChestBubblesEnabled;
		editing.underwaterChestBubblesEnderChests = defaults.underwaterChestBubblesEnderChests;
		editing.underwaterChestBubbleDensity = defaults.underwaterChestBubbleDensity;
		editing.underwaterChestBubbleBurstDensity = defaults.underwaterChestBubbleBurstDensity;
		editing.underwaterChestBubbleRiseSpeed = defaults.underwaterChestBubbleRiseSpeed;
		editing.underwaterChestBubbleFloatSpeed = defaults.underwaterChestBubbleFloatSpeed;
		editing.underwaterChestBubbleDrift = defaults.underwaterChestBubbleDrift;
		editing.underwaterChestBubbleForwardSpeed = defaults.underwaterChestBubbleForwardSpeed;
		editing.underwaterChestBubbleSpread = defaults.underwaterChestBubbleSpread;
		editing.underwaterChestBubbleRange = defaults.underwaterChestBubbleRange;
		editing.underwaterChestBubbleLifetimeSeconds = defaults.underwaterChestBubbleLifetimeSeconds;
		editing.underwaterChestBubblePopEnabled = defaults.underwaterChestBubblePopEnabled;
		editing.underwaterChestBubblePopSoundEnabled = defaults.underwaterChestBubblePopSoundEnabled;
		editing.underwaterChestBubblePopChance = defaults.underwaterChestBubblePopChance;
		editing.underwaterChestBubblePopVolume = defaults.underwaterChestBubblePopVolume;
		editing.underwaterChestBubblePopPitch = defaults.underwaterChestBubblePopPitch;
		refreshLabels();
	}

	/**
	 * Wraps the printf-style format in a formatter using Locale.ROOT, so decimals print with a dot
	 * whatever the player's locale is.
	 */
	private void addSlider(int x, int y, int width, String label, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
		addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter, setter, value -> String.format(Locale.ROOT, format, value)), description);
	}

	/**
	 * Records the widget with its description before adding it to the screen, and returns it with
	 * its own type so the caller can keep a button in a field.
	 */
	private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
		describedWidgets.add(new DescribedWidget(widget, description));
		return addRenderableWidget(widget);
	}

	/**
	 * Scans in insertion order and returns the first visible widget whose box holds the point. The
	 * right and bottom edges are exclusive, so a 169 px wide button at x 24 covers x 24 to 192.
	 */
	private String hoverDescription(final int mouseX, final int mouseY) {
		for (DescribedWidget described : describedWidgets) {
			AbstractWidget widget = described.widget();
			if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth() && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) return described.description();
		}
		return "";
	}

	/**
	 * Cuts text to fit the given pixel width and adds a trailing ellipsis. The ellipsis width is
	 * taken off first so the result still fits, and Math.max keeps a very small width from going
	 * negative.
	 */
	private String trimToWidth(final String text, final int width) {
		if (this.font.width(text) <= width) return text;
		return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("..."))) + "...";
	}

	/**
	 * Pairs a widget with the text shown while hovering it.
	 */
	private record DescribedWidget(AbstractWidget widget, String description) {}

	/**
	 * Slider that maps its 0 to 1 position onto min..max, snaps to step and pushes the result
	 * through setter; the config field, not the slider, holds the real value.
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
			// Height is fixed at 20, and the initial position of 0 is replaced at once by
			// syncFromValue from the getter.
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
		public void extractWidgetRenderState(final GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
			// Re-reading the getter each frame keeps the handle in step with changes made
			// elsewhere, such as resetDefaults.
			syncFromValue();
			super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
		}

		private void syncFromValue() {
			// An out-of-range stored value is clamped first. For Effect Range a stored 120 puts
			// the handle at the end, (96 - 8) / 88 = 1.0, while the field itself stays 120.
			double current = clamp(getter.getAsDouble());
			this.value = (current - min) / (max - min);
			updateMessage();
		}

		private double clamp(double value) { return Math.max(min, Math.min(max, value)); }

		@Override
		public boolean keyPressed(KeyEvent event) {
			// Stored value before the superclass handles the key, compared with exact equality
			// afterwards.
			double before = getter.getAsDouble();
			boolean handled = super.keyPressed(event);
			// A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
			if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
				// For Effect Range, with step 1 over 8 to 96, one press moves the position by 1 /
				// 88, about 0.0114, which lands exactly one block further.
				setValue(value + (event.isLeft() ? -step : step) / (max - min));
			}
			return handled;
		}

		@Override
		protected void updateMessage() {
			// Converts the position to a value and snaps it to the nearest multiple of step, so
			// the label shows what applyValue would store.
			double resolved = min + this.value * (max - min);
			resolved = Math.round(resolved / step) * step;
			// Clamping after the snap keeps a rounded value within min and max; label.copy()
			// leaves the shared label component unchanged when appending.
			setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
		}

		@Override
		protected void applyValue() {
			// Same snap and clamp as updateMessage, so the stored value and the label agree; Pop
			// Chance at position 0.456 gives 45.6 steps, rounds to 46 and stores 0.46.
			double resolved = min + this.value * (max - min);
			resolved = Math.round(resolved / step) * step;
			setter.accept(clamp(resolved));
		}
	}
}

/*
 * Builds a tabbed settings screen for the client's lava particle effects, with one tab per Mode:
 * steam, embers, big and small pops, spray, splash and ash. Every control reads and writes fields
 * of the ExperimentalConfig passed in as editing, and each change is followed by a call to
 * ExperimentalConfigManager.preview with that same object. init lays out a row of tabs, a master
 * on/off button for the current mode, and three columns of LabeledSlider and toggle widgets chosen
 * by the mode, with reset and back buttons along the bottom. Tabs, toggles and sliders are
 * registered through addDescribedWidget, so hovering one shows its description line under the
 * title. Switching tabs constructs a new screen over the same parent, editing and defaults
 * objects. Edits therefore carry across tabs, and Back always returns to the screen that opened
 * the editor.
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

/**
 * Each instance is fixed to one Mode for its lifetime. Choosing another tab opens a new instance
 * instead of rebuilding this one, so init only ever builds the widgets of this.mode.
 */
public final class ExperimentalLavaSteamConfigScreen extends FixedScaleScreen {
	/**
	 * Horizontal margin on each side of the three-column panel; init subtracts it twice from the
	 * screen width before dividing the rest into columns.
	 */
	private static final int PANEL_MARGIN = 26;
	/**
	 * Vertical distance between consecutive rows in a column. Widgets are 20 pixels tall, so this
	 * leaves a 4-pixel gap.
	 */
	private static final int ROW_GAP = 24;

	/**
	 * Screen shown by onClose. It is passed unchanged to every tab screen that addModeButton
	 * creates, so Back leaves the whole lava editor rather than returning to the previous tab.
	 */
	private final Screen parent;
	/**
	 * Config object that every slider and toggle writes into directly. The same instance is shared
	 * by all tab screens and is the argument handed to ExperimentalConfigManager.preview.
	 */
	private final ExperimentalConfig editing;
	/**
	 * Read only by resetDefaults, which copies its values over editing; this class never writes to
	 * it.
	 */
	private final ExperimentalConfig defaults;
	/**
	 * Tab shown by this instance. It selects the slider set in init, the field used by
	 * currentModeEnabled and toggleCurrentMode, and which tab label gets the marker prefix.
	 */
	private final Mode mode;

	/**
	 * Widgets paired with their hover text, kept in insertion order so hoverDescription returns
	 * the first one under the cursor. The list is rebuilt from scratch on every init.
	 */
	private final List<DescribedWidget> describedWidgets = new ArrayList<>();
	/**
	 * Master on/off button for the current mode; its text is set by refreshToggleLabels rather
	 * than when it is built.
	 */
	private Button enabledButton;
	/**
	 * The secondary toggle fields are assigned only by the slider builder of the tab that owns
	 * them. On any other tab they stay null, which is why refreshToggleLabels checks each one.
	 */
	private Button lavaPopSoundsButton;
	private Button lavaSprayFlashButton;
	private Button lavaSpraySoundsButton;
	private Button lavaSpraySolidImpactSoundButton;
	private Button lavaSpraySolidImpactSmokeButton;
	private Button lavaDropletSoundsButton;

	/**
	 * Opens on the Steam tab; create goes through this constructor, so the editor always starts on
	 * Steam.
	 */
	private ExperimentalLavaSteamConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		this(parent, editing, defaults, Mode.STEAM);
	}

	/**
	 * Used by addModeButton to open a specific tab over the same config objects.
	 */
	private ExperimentalLavaSteamConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults, Mode mode) {
		super(Component.literal("Lava Particles"));
		this.parent = parent;
		this.editing = editing;
		this.defaults = defaults;
		// A null mode falls back to STEAM, so the switches on this.mode never receive null.
		this.mode = mode == null ? Mode.STEAM : mode;
	}

	/**
	 * Public entry point. The caller owns editing and defaults, and this screen changes editing in
	 * place rather than working on a copy of it.
	 */
	public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		return new ExperimentalLavaSteamConfigScreen(parent, editing, defaults);
	}

	@Override
	protected void init() {
		// Runs before the layout arithmetic below, which reads this.width and this.height.
		applyFixedScaleDimensions();
		// Old widgets and describedWidgets are cleared together. This keeps the hover list
		// matching what is on screen when init runs again on the same instance, for example after
		// a resize.
		clearWidgets();
		this.describedWidgets.clear();

		int columnGap = 10;
		// Three equal columns separated by two 10-pixel gaps. With a width of 480, (480 - 52 - 20)
		// / 3 = 136, which places the columns at x 26, 172 and 318, with the last one ending at
		// 454.
		int columnWidth = (this.width - PANEL_MARGIN * 2 - columnGap * 2) / 3;
		// Rebuilt from the truncated column width, so the panel can be up to two pixels narrower
		// than the space between the margins. With a width of 481 the columns are still 136 wide,
		// and the right margin grows to 27.
		int fullWidth = columnWidth * 3 + columnGap * 2;
		int leftX = PANEL_MARGIN;
		int middleX = leftX + columnWidth + columnGap;
		int rightX = middleX + columnWidth + columnGap;

		int tabGap = 6;
		// Splits the panel width across all Mode values with 6-pixel gaps. With fullWidth 428 and
		// seven modes, (428 - 36) / 7 = 56, so tab i starts at 26 + 62i and the last tab ends at
		// 454.
		int tabWidth = (fullWidth - tabGap * (Mode.values().length - 1)) / Mode.values().length;
		int tabsY = 48;
		// Tabs follow enum declaration order, so reordering the Mode constants reorders the tab
		// row.
		for (int i = 0; i < Mode.values().length; i++) {
			this.addModeButton(Mode.values()[i], leftX + i * (tabWidth + tabGap), tabsY, tabWidth);
		}

		// The master toggle row sits 28 pixels below the tabs, at y 76 when tabsY is 48.
		int top = tabsY + 28;
		// Built with an empty label because refreshToggleLabels, called at the end of init, fills
		// in the mode name and ON or OFF.
		this.enabledButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> {
					// The field is flipped first so that the relabel and the preview both see the
					// new state.
					this.toggleCurrentMode();
					this.refreshToggleLabels();
					this.applyPreview();
				}).bounds(leftX, top, fullWidth, 20).build(),
				this.currentToggleDescription());

		// First slider row at y 110, leaving a 14-pixel gap below the 20-pixel master toggle.
		int sliderTop = top + 34;
		// This is a switch statement, not an expression, so the compiler does not require a case
		// for every Mode. A new constant added without a case here would get a tab holding only
		// the master toggle.
		switch (this.mode) {
			case STEAM -> this.addSteamSliders(leftX, middleX, rightX, sliderTop, columnWidth);
			case EMBERS -> this.addEmberSliders(leftX, middleX, rightX, sliderTop, columnWidth);
			case BIG_POP -> this.addPopSliders(leftX, middleX, rightX, sliderTop, columnWidth, false);
			case SMALL_POP -> this.addPopSliders(leftX, middleX, rightX, sliderTop, columnWidth, true);
			case SPRAY -> this.addSpraySliders(leftX, middleX, rightX, sliderTop, columnWidth);
			case SPLASH -> this.addSplashSliders(leftX, middleX, rightX, sliderTop, columnWidth);
			case ASH -> this.addAshSliders(leftX, middleX, rightX, sliderTop, columnWidth);
		}

		int buttonGap = 8;
		// Reset and Back split the panel width with an 8-pixel gap. With fullWidth 428 each button
		// is 210 wide, and Back starts at x 244.
		int buttonWidth = (fullWidth - buttonGap) / 2;
		// The bottom buttons are anchored to the screen height. The tallest tab, Lava Spray, has
		// nine rows per column ending at y 322, so the rows and the buttons stay apart only when
		// the height is at least 352.
		int buttonY = this.height - 30;
		// Added directly rather than through addDescribedWidget, so neither bottom button shows a
		// hover description; the reset handler covers every tab's fields, not only this one.
		this.addRenderableWidget(Button.builder(Component.literal("Reset Lava Particles"), button -> this.resetDefaults())
				.bounds(leftX, buttonY, buttonWidth, 20)
				.build());
		this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose())
				.bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20)
				.build());

		// Sets the text on the master toggle and on whichever secondary toggles this tab created,
		// all of which were built with empty labels.
		this.refreshToggleLabels();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Superclass rendering runs first; the title and the description line are added after it.
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		// The title is centered at y 18 in opaque white (ARGB 0xFFFFFFFF).
		guiGraphics.centeredText(this.font, this.title, this.width / 2, 18, 0xFFFFFFFF);
		// Recomputed every frame from the mouse position. An empty string means no described
		// widget is under the cursor, and the line is skipped.
		String description = this.hoverDescription(mouseX, mouseY);
		if (!description.isBlank()) {
			// Drawn at y 32, between the title and the tab row at y 48, in opaque light gray. It
			// is cut to leave at least 20 pixels at each screen edge.
			guiGraphics.centeredText(this.font, this.trimToWidth(description, this.width - 40), this.width / 2, 32, 0xFFBDBDBD);
		}
	}

	@Override
	public void onClose() {
		// Only switches the screen; it neither saves nor restores editing, so whatever values were
		// previewed remain in that object when the parent is shown.
		Minecraft.getInstance().gui.setScreen(this.parent);
	}

	private void addModeButton(Mode target, int x, int y, int width) {
		// The active tab is marked with a leading "> ", while the other tabs show the bare label.
		String label = target == this.mode ? "> " + target.label : target.label;
		this.addDescribedWidget(Button.builder(Component.literal(label), button -> {
			// Clicking the active tab does nothing, so this screen and its widgets are kept as
			// they are.
			if (target != this.mode) {
				// Opens a fresh screen for the target tab with the same parent, editing and
				// defaults. Edits made on this tab therefore remain, and Back still returns to the
				// original parent.
				Minecraft.getInstance().gui.setScreen(new ExperimentalLavaSteamConfigScreen(
						this.parent, this.editing, this.defaults, target));
			}
		}).bounds(x, y, width, 20).build(), target.description);
	}

	/**
	 * Steam tab, with four rows on the left, four in the middle and three on the right. Every
	 * getter and setter closes over this.editing, so the sliders always show and change the live
	 * config object.
	 */
	private void addSteamSliders(int leftX, int middleX, int rightX, int sliderTop, int columnWidth) {
		int leftY = sliderTop;
		this.addSlider(leftX, leftY, columnWidth, "Density", 0.0D, 20.0D, 0.05D,
				() -> this.editing.lavaSteamDensity, value -> this.editing.lavaSteamDensity = value, "%.2f",
				"How aggressively lava steam tries to spawn near exposed lava.");
		leftY += ROW_GAP;
		// Integer fields are stored by rounding the slider's double to the nearest whole number;
		// the getter widens the int back to a double for display.
		this.addSlider(leftX, leftY, columnWidth, "Particle Cap", 0.0D, 512.0D, 1.0D,
				() -> this.editing.lavaSteamParticleCap, value -> this.editing.lavaSteamParticleCap = (int) Math.round(value), "%d",
				"Maximum active lava steam particles.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Lava Samples", 4.0D, 96.0D, 1.0D,
				() -> this.editing.lavaSteamSearchAttempts, value -> this.editing.lavaSteamSearchAttempts = (int) Math.round(value), "%d",
				"How many nearby positions are checked when looking for valid lava.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Opacity", 0.0D, 1.0D, 0.01D,
				() -> this.editing.lavaSteamOpacity, value -> this.editing.lavaSteamOpacity = value, "%.2f",
				"Steam alpha before lifetime and distance fading.");

		int middleY = sliderTop;
		// The "%.0f" format shows whole numbers, while the field itself stays a double.
		this.addSlider(middleX, middleY, columnWidth, "Spawn Range", 4.0D, 64.0D, 1.0D,
				() -> this.editing.lavaSteamSpawnRange, value -> this.editing.lavaSteamSpawnRange = value, "%.0f",
				"Horizontal radius around the player used to find lava surfaces.");
		middleY += ROW_GAP;
		this.addSlider(middleX, middleY, columnWidth, "Vertical Range", 2.0D, 48.0D, 1.0D,
				() -> this.editing.lavaSteamVerticalRange, value -> this.editing.lavaSteamVerticalRange = value, "%.0f",
				"Vertical lava search range around the player.");
		middleY += ROW_GAP;
		this.addSlider(middleX, middleY, columnWidth, "Size", 0.5D, 12.0D, 0.05D,
				() -> this.editing.lavaSteamSize, value -> this.editing.lavaSteamSize = value, "%.2f",
				"Base steam quad size.");
		middleY += ROW_GAP;
		this.addSlider(middleX, middleY, columnWidth, "Size Var", 0.0D, 1.0D, 0.01D,
				() -> this.editing.lavaSteamSizeVariation, value -> this.editing.lavaSteamSizeVariation = value, "%.2f",
				"Random per-particle size variation.");

		int rightY = sliderTop;
		this.addSlider(rightX, rightY, columnWidth, "Anim Speed", 0.0D, 4.0D, 0.05D,
				() -> this.editing.lavaSteamAnimationSpeed, value -> this.editing.lavaSteamAnimationSpeed = value, "%.2f",
				"How quickly the 64-frame steam animation advances.");
		rightY += ROW_GAP;
		// With a range of 0.08 and a step of 0.001, this slider has 81 distinct values, and "%.3f"
		// shows all three decimals of each one.
		this.addSlider(rightX, rightY, columnWidth, "Rise Speed", 0.0D, 0.08D, 0.001D,
				() -> this.editing.lavaSteamRiseSpeed, value -> this.editing.lavaSteamRiseSpeed = value, "%.3f",
				"How fast steam lifts away from the lava surface.");
		rightY += ROW_GAP;
		this.addSlider(rightX, rightY, columnWidth, "Drift", 0.0D, 0.08D, 0.001D,
				() -> this.editing.lavaSteamDrift, value -> this.editing.lavaSteamDrift = value, "%.3f",
				"Horizontal sway and drift strength.");
	}

	/**
	 * Embers tab, with four rows on the left, three in the middle and four on the right, all bound
	 * to lavaEmber fields.
	 */
	private void addEmberSliders(int leftX, int middleX, int rightX, int sliderTop, int columnWidth) {
		int leftY = sliderTop;
		this.addSlider(leftX, leftY, columnWidth, "Density", 0.0D, 40.0D, 0.05D,
				() -> this.editing.lavaEmberDensity, value -> this.editing.lavaEmberDensity = value, "%.2f",
				"How many tiny embers rise from exposed lava.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Particle Cap", 0.0D, 2000.0D, 1.0D,
				() -> this.editing.lavaEmberParticleCap, value -> this.editing.lavaEmberParticleCap = (int) Math.round(value), "%d",
				"Maximum active lava ember particles.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Lava Samples", 4.0D, 96.0D, 1.0D,
				() -> this.editing.lavaEmberSearchAttempts, value -> this.editing.lavaEmberSearchAttempts = (int) Math.round(value), "%d",
				"How many nearby positions are checked for ember spawn lava.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Opacity", 0.0D, 2.0D, 0.01D,
				() -> this.editing.lavaEmberOpacity, value -> this.editing.lavaEmberOpacity = value, "%.2f",
				"Base ember alpha before fade-in and fade-out.");

		int middleY = sliderTop;
		this.addSlider(middleX, middleY, columnWidth, "Spawn Range", 4.0D, 64.0D, 1.0D,
				() -> this.editing.lavaEmberSpawnRange, value -> this.editing.lavaEmberSpawnRange = value, "%.0f",
				"Horizontal radius around the player used to find lava for embers.");
		middleY += ROW_GAP;
		this.addSlider(middleX, middleY, columnWidth, "Vertical Range", 2.0D, 48.0D, 1.0D,
				() -> this.editing.lavaEmberVerticalRange, value -> this.editing.lavaEmberVerticalRange = value, "%.0f",
				"Vertical lava search range for embers.");
		middleY += ROW_GAP;
		this.addSlider(middleX, middleY, columnWidth, "Size", 0.005D, 0.35D, 0.005D,
				() -> this.editing.lavaEmberSize, value -> this.editing.lavaEmberSize = value, "%.3f",
				"Base one-pixel ember particle size.");

		int rightY = sliderTop;
		this.addSlider(rightX, rightY, columnWidth, "Rise Speed", 0.0D, 0.18D, 0.001D,
				() -> this.editing.lavaEmberRiseSpeed, value -> this.editing.lavaEmberRiseSpeed = value, "%.3f",
				"How quickly embers lift away from lava.");
		rightY += ROW_GAP;
		this.addSlider(rightX, rightY, columnWidth, "Drift", 0.0D, 0.12D, 0.001D,
				() -> this.editing.lavaEmberDrift, value -> this.editing.lavaEmberDrift = value, "%.3f",
				"Sideways ember wobble and drift.");
		rightY += ROW_GAP;
		// Min Life and Max Life are written independently. Unlike the spray droplet pair, neither
		// setter adjusts the other.
		this.addSlider(rightX, rightY, columnWidth, "Min Life", 0.25D, 12.0D, 0.05D,
				() -> this.editing.lavaEmberMinLifetimeSeconds, value -> this.editing.lavaEmberMinLifetimeSeconds = value, "%.2fs",
				"Shortest ember lifetime in seconds.");
		rightY += ROW_GAP;
		this.addSlider(rightX, rightY, columnWidth, "Max Life", 0.25D, 12.0D, 0.05D,
				() -> this.editing.lavaEmberMaxLifetimeSeconds, value -> this.editing.lavaEmberMaxLifetimeSeconds = value, "%.2fs",
				"Longest ember lifetime in seconds.");
	}

	/**
	 * Ash tab, with four rows on the left, four in the middle and five on the right, all bound to
	 * glowingAsh fields.
	 */
	private void addAshSliders(int leftX, int middleX, int rightX, int sliderTop, int columnWidth) {
		int leftY = sliderTop;
		this.addSlider(leftX, leftY, columnWidth, "Density", 0.0D, 40.0D, 0.05D,
				() -> this.editing.glowingAshDensity, value -> this.editing.glowingAshDensity = value, "%.2f",
				"How much glowing ash appears around lava.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Particle Cap", 0.0D, 3000.0D, 1.0D,
				() -> this.editing.glowingAshParticleCap, value -> this.editing.glowingAshParticleCap = (int) Math.round(value), "%d",
				"Maximum active glowing ash particles.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Lava Samples", 4.0D, 96.0D, 1.0D,
				() -> this.editing.glowingAshSearchAttempts, value -> this.editing.glowingAshSearchAttempts = (int) Math.round(value), "%d",
				"How many nearby lava positions are checked for ash.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Opacity", 0.0D, 2.0D, 0.01D,
				() -> this.editing.glowingAshOpacity, value -> this.editing.glowingAshOpacity = value, "%.2f",
				"Base ash alpha before lifetime fading.");

		int middleY = sliderTop;
		this.addSlider(middleX, middleY, columnWidth, "Spawn Range", 4.0D, 64.0D, 1.0D,
				() -> this.editing.glowingAshSpawnRange, value -> this.editing.glowingAshSpawnRange = value, "%.0f",
				"Horizontal radius around the player used to find lava for ash.");
		middleY += ROW_GAP;
		this.addSlider(middleX, middleY, columnWidth, "Vertical Range", 2.0D, 48.0D, 1.0D,
				() -> this.editing.glowingAshVerticalRange, value -> this.editing.glowingAshVerticalRange = value, "%.0f",
				"Vertical lava search range for ash.");
		middleY += ROW_GAP;
		this.addSlider(middleX, middleY, columnWidth, "Size", 0.005D, 0.3D, 0.005D,
				() -> this.editing.glowingAshSize, value -> this.editing.glowingAshSize = value, "%.3f",
				"Base one-pixel ash particle size.");
		middleY += ROW_GAP;
		this.addSlider(middleX, middleY, columnWidth, "Speed", 0.0D, 4.0D, 0.05D,
				() -> this.editing.glowingAshSpeed, value -> this.editing.glowingAshSpeed = value, "%.2f",
				"General horizontal ash travel speed.");

		int rightY = sliderTop;
		this.addSlider(rightX, rightY, columnWidth, "Drift", 0.0D, 0.12D, 0.001D,
				() -> this.editing.glowingAshDrift, value -> this.editing.glowingAshDrift = value, "%.3f",
				"Random ash sway around its movement direction.");
		rightY += ROW_GAP;
		this.addSlider(rightX, rightY, columnWidth, "Brightness", 0.0D, 2.0D, 0.01D,
				() -> this.editing.glowingAshBrightness, value -> this.editing.glowingAshBrightness = value, "%.2f",
				"Overall glow brightness for ash particles.");
		rightY += ROW_GAP;
		// This is the only slider here with a negative minimum. The normalized position maps -1 to
		// the left edge, so 0.0 sits at the middle of the track.
		this.addSlider(rightX, rightY, columnWidth, "Warmth", -1.0D, 1.0D, 0.01D,
				() -> this.editing.glowingAshWarmth, value -> this.editing.glowingAshWarmth = value, "%.2f",
				"Ash color bias from cooler dark orange to hotter red-orange.");
		rightY += ROW_GAP;
		this.addSlider(rightX, rightY, columnWidth, "Min Life", 0.5D, 30.0D, 0.05D,
				() -> this.editing.glowingAshMinLifetimeSeconds, value -> this.editing.glowingAshMinLifetimeSeconds = value, "%.2fs",
				"Shortest glowing ash lifetime in seconds.");
		rightY += ROW_GAP;
		this.addSlider(rightX, rightY, columnWidth, "Max Life", 0.5D, 30.0D, 0.05D,
				() -> this.editing.glowingAshMaxLifetimeSeconds, value -> this.editing.glowingAshMaxLifetimeSeconds = value, "%.2fs",
				"Longest glowing ash lifetime in seconds.");
	}

	/**
	 * Shared by the Big Pop and Small Pop tabs. The small flag picks which set of fields the
	 * per-size sliders read and write, while the range, sample and sound controls edit a single
	 * set of fields used by both tabs.
	 */
	private void addPopSliders(int leftX, int middleX, int rightX, int sliderTop, int columnWidth, boolean small) {
		int leftY = sliderTop;
		this.addSlider(leftX, leftY, columnWidth, "Density", 0.0D, 20.0D, 0.05D,
				() -> small ? this.editing.lavaPopSmallDensity : this.editing.lavaPopBigDensity,
				value -> {
					if (small) this.editing.lavaPopSmallDensity = value;
					else this.editing.lavaPopBigDensity = value;
				}, "%.2f",
				"Per-surface lava-pop activity. Larger pools produce more total pops while keeping the same visual density per exposed lava block.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Particle Cap", 0.0D, 512.0D, 1.0D,
				() -> small ? this.editing.lavaPopSmallParticleCap : this.editing.lavaPopBigParticleCap,
				value -> {
					if (small) this.editing.lavaPopSmallParticleCap = (int) Math.round(value);
					else this.editing.lavaPopBigParticleCap = (int) Math.round(value);
				}, "%d",
				"Maximum active animated pops of this size.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Opacity", 0.0D, 1.0D, 0.01D,
				() -> small ? this.editing.lavaPopSmallOpacity : this.editing.lavaPopBigOpacity,
				value -> {
					if (small) this.editing.lavaPopSmallOpacity = value;
					else this.editing.lavaPopBigOpacity = value;
				}, "%.2f",
				"Constant opacity for every animation frame. Lava pops do not fade in or out.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Anim Speed", 0.1D, 4.0D, 0.05D,
				() -> small ? this.editing.lavaPopSmallAnimationSpeed : this.editing.lavaPopBigAnimationSpeed,
				value -> {
					if (small) this.editing.lavaPopSmallAnimationSpeed = value;
					else this.editing.lavaPopBigAnimationSpeed = value;
				}, "%.2f",
				"Playback speed for the 14-frame lava-pop animation.");

		int middleY = sliderTop;
		// Spawn Range, Vertical Range and Lava Samples have no big or small variant, so changing
		// them on one pop tab also changes them on the other.
		this.addSlider(middleX, middleY, columnWidth, "Spawn Range", 4.0D, 64.0D, 1.0D,
				() -> this.editing.lavaPopSpawnRange, value -> this.editing.lavaPopSpawnRange = value, "%.0f",
				"Horizontal radius used to find exposed lava surfaces.");
		middleY += ROW_GAP;
		this.addSlider(middleX, middleY, columnWidth, "Vertical Range", 2.0D, 48.0D, 1.0D,
				() -> this.editing.lavaPopVerticalRange, value -> this.editing.lavaPopVerticalRange = value, "%.0f",
				"Vertical lava search range around the player.");
		middleY += ROW_GAP;
		this.addSlider(middleX, middleY, columnWidth, "Lava Samples", 4.0D, 96.0D, 1.0D,
				() -> this.editing.lavaPopSearchAttempts, value -> this.editing.lavaPopSearchAttempts = (int) Math.round(value), "%d",
				"Nearby columns checked per spawn attempt. The surface must belong to at least a three-block lava area.");
		middleY += ROW_GAP;
		// This toggle edits the same lavaPopSoundsEnabled field on both pop tabs; its label is
		// filled in by refreshToggleLabels.
		this.lavaPopSoundsButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> {
				this.editing.lavaPopSoundsEnabled = !this.editing.lavaPopSoundsEnabled;
				this.refreshToggleLabels();
				this.applyPreview();
			}).bounds(middleX, middleY, columnWidth, 20).build(),
				"Play positional sounds at lava-pop animation locations. Shared by the big and small pop variants.");

		int rightY = sliderTop;
		this.addSlider(rightX, rightY, columnWidth, "Size", 0.05D, 4.0D, 0.01D,
				() -> small ? this.editing.lavaPopSmallSize : this.editing.lavaPopBigSize,
				value -> {
					if (small) this.editing.lavaPopSmallSize = value;
					else this.editing.lavaPopBigSize = value;
				}, "%.2f",
				"Billboard size anchored to the top of the lava surface.");
		rightY += ROW_GAP;
		this.addSlider(rightX, rightY, columnWidth, "Size Variation", 0.0D, 1.0D, 0.01D,
				() -> small ? this.editing.lavaPopSmallSizeVariation : this.editing.lavaPopBigSizeVariation,
				value -> {
					if (small) this.editing.lavaPopSmallSizeVariation = value;
					else this.editing.lavaPopBigSizeVariation = value;
				}, "%.2f",
				"Random size difference between individual lava pops.");
		rightY += ROW_GAP;
		// Volume, chance, pitch variation and cooldown in this column are likewise shared by both
		// pop sizes.
		this.addSlider(rightX, rightY, columnWidth, "Sound Volume", 0.0D, 2.0D, 0.01D,
				() -> this.editing.lavaPopSoundVolume, value -> this.editing.lavaPopSoundVolume = value, "%.2f",
				"Volume of positional lava-pop sounds.");
		rightY += ROW_GAP;
		// The minimum of 1 keeps the stored one-in-N value from ever being 0; the slider cannot
		// write anything lower.
		this.addSlider(rightX, rightY, columnWidth, "Sound Chance", 1.0D, 100.0D, 1.0D,
				() -> this.editing.lavaPopSoundChance, value -> this.editing.lavaPopSoundChance = (int) Math.round(value), "%d",
				"One in this many pop animations plays a sound. Lower values play more often; 1 always plays.");
		rightY += ROW_GAP;
		this.addSlider(rightX, rightY, columnWidth, "Pitch Variation", 0.0D, 0.5D, 0.01D,
				() -> this.editing.lavaPopSoundPitchVariation, value -> this.editing.lavaPopSoundPitchVariation = value, "%.2f",
				"Random pitch difference applied independently to each lava-pop sound.");
		rightY += ROW_GAP;
		// Stored in ticks as an int. At 20 ticks per second, the 200-tick maximum is ten seconds.
		this.addSlider(rightX, rightY, columnWidth, "Sound Cooldown", 0.0D, 200.0D, 1.0D,
				() -> this.editing.lavaPopSoundCooldownTicks, value -> this.editing.lavaPopSoundCooldownTicks = (int) Math.round(value), "%d",
				"Global minimum ticks between lava-pop sounds, preventing dense pools from stacking too many samples.");
	}

	/**
	 * Lava Spray tab, with nine rows in each of the three columns, the tallest layout on this
	 * screen.
	 */
	private void addSpraySliders(int leftX, int middleX, int rightX, int sliderTop, int columnWidth) {
		int leftY = sliderTop;
		this.addSlider(leftX, leftY, columnWidth, "Burst Rate", 0.0D, 20.0D, 0.05D,
				() -> this.editing.lavaSprayBurstRate, value -> this.editing.lavaSprayBurstRate = value, "%.2f",
				"Per-surface burst activity. Total bursts scale with exposed lava area instead of concentrating one global rate onto small pools.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Spawn Range", 4.0D, 48.0D, 1.0D,
				() -> this.editing.lavaSpraySpawnRange, value -> this.editing.lavaSpraySpawnRange = value, "%.0f",
				"Maximum horizontal distance for lava-spray bursts. A shorter range keeps intermittent bursts visible.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Particle Cap", 0.0D, 512.0D, 1.0D,
				() -> this.editing.lavaSprayParticleCap, value -> this.editing.lavaSprayParticleCap = (int) Math.round(value), "%d",
				"Maximum active ballistic spray droplets across all bursts.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Min Droplets", 1.0D, 32.0D, 1.0D,
				() -> this.editing.lavaSprayMinBurstParticles, value -> {
					this.editing.lavaSprayMinBurstParticles = (int) Math.round(value);
					this.editing.lavaSprayMaxBurstParticles = Math.max(this.editing.lavaSprayMaxBurstParticles,
							this.editing.lavaSprayMinBurstParticles);
				}, "%d",
				"Minimum number of randomized spray particles emitted by one burst.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Max Droplets", 1.0D, 32.0D, 1.0D,
				() -> this.editing.lavaSprayMaxBurstParticles, value -> {
					this.editing.lavaSprayMaxBurstParticles = (int) Math.round(value);
					this.editing.lavaSprayMinBurstParticles = Math.min(this.editing.lavaSprayMinBurstParticles,
							this.editing.lavaSprayMaxBurstParticles);
				}, "%d",
				"Maximum number of randomized spray particles emitted by one burst.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Sound Volume", 0.0D, 2.0D, 0.01D,
				() -> this.editing.lavaSpraySoundVolume, value -> this.editing.lavaSpraySoundVolume = value, "%.2f",
				"Volume of the positional sound emitted by a successful lava-spray burst.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Impact Volume", 0.0D, 2.0D, 0.01D,
				() -> this.editing.lavaSpraySolidImpactSoundVolume, value -> this.editing.lavaSpraySolidImpactSoundVolume = value, "%.2f",
				"Volume of the vanilla lava-extinguish fizz when a spray droplet hits a solid block.");
		leftY += ROW_GAP;
		// Chance sliders start at 1, so the one-in-N value written here is never zero.
		this.addSlider(leftX, leftY, columnWidth, "Impact Chance", 1.0D, 100.0D, 1.0D,
				() -> this.editing.lavaSpraySolidImpactSoundChance, value -> this.editing.lavaSpraySolidImpactSoundChance = (int) Math.round(value), "%d",
				"One in this many eligible solid impacts plays the fizz sound. Set to 1 for every allowed impact.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Impact Cooldown", 0.0D, 100.0D, 1.0D,
				() -> this.editing.lavaSpraySolidImpactSoundCooldownTicks, value -> this.editing.lavaSpraySolidImpactSoundCooldownTicks = (int) Math.round(value), "%d",
				"Minimum ticks between solid-impact fizz sounds across all droplets in a burst.");

		// The middle column mixes four physics sliders with three toggle buttons and one chance
		// slider.
		int middleY = sliderTop;
		this.addSlider(middleX, middleY, columnWidth, "Launch Force", 0.02D, 0.6D, 0.005D,
				() -> this.editing.lavaSprayLaunchForce, value -> this.editing.lavaSprayLaunchForce = value, "%.3f",
				"Upward force applied when droplets spurt out of the lava.");
		middleY += ROW_GAP;
		this.addSlider(middleX, middleY, columnWidth, "Force Variation", 0.0D, 1.0D, 0.01D,
				() -> this.editing.lavaSprayLaunchVariation, value -> this.editing.lavaSprayLaunchVariation = value, "%.2f",
				"Random difference in upward force between droplets in the same burst.");
		middleY += ROW_GAP;
		this.addSlider(middleX, middleY, columnWidth, "Radial Spread", 0.0D, 0.35D, 0.005D,
				() -> this.editing.lavaSpraySpread, value -> this.editing.lavaSpraySpread = value, "%.3f",
				"Horizontal explosion speed spreading droplets away from the burst origin.");
		middleY += ROW_GAP;
		this.addSlider(middleX, middleY, columnWidth, "Gravity", 0.0D, 0.08D, 0.001D,
				() -> this.editing.lavaSprayGravity, value -> this.editing.lavaSprayGravity = value, "%.3f",
				"Downward acceleration that pulls spray droplets back into the lava.");
		middleY += ROW_GAP;
		// Each toggle flips one boolean, relabels every toggle, then previews: the same three
		// steps, in the same order, as the master toggle.
		this.lavaSprayFlashButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> {
				this.editing.lavaSprayFlashEnabled = !this.editing.lavaSprayFlashEnabled;
				this.refreshToggleLabels();
				this.applyPreview();
			}).bounds(middleX, middleY, columnWidth, 20).build(),
				"Enable the additive lava-colored bloom flash at the origin of every spray burst.");
		middleY += ROW_GAP;
		this.lavaSpraySoundsButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> {
				this.editing.lavaSpraySoundsEnabled = !this.editing.lavaSpraySoundsEnabled;
				this.refreshToggleLabels();
				this.applyPreview();
			}).bounds(middleX, middleY, columnWidth, 20).build(),
				"Play one randomized positional sound at the origin of each qualifying spray burst.");
		middleY += ROW_GAP;
		this.addSlider(middleX, middleY, columnWidth, "Sound Chance", 1.0D, 100.0D, 1.0D,
				() -> this.editing.lavaSpraySoundChance, value -> this.editing.lavaSpraySoundChance = (int) Math.round(value), "%d",
				"One in this many spray bursts plays a sound. Set to 1 to play every time.");
		middleY += ROW_GAP;
		this.lavaSpraySolidImpactSoundButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> {
				this.editing.lavaSpraySolidImpactSoundEnabled = !this.editing.lavaSpraySolidImpactSoundEnabled;
				this.refreshToggleLabels();
				this.applyPreview();
			}).bounds(middleX, middleY, columnWidth, 20).build(),
				"Enable the positional vanilla fizz sound when spray droplets hit solid blocks.");
		middleY += ROW_GAP;
		this.lavaSpraySolidImpactSmokeButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> {
				this.editing.lavaSpraySolidImpactSmokeEnabled = !this.editing.lavaSpraySolidImpactSmokeEnabled;
				this.refreshToggleLabels();
				this.applyPreview();
			}).bounds(middleX, middleY, columnWidth, 20).build(),
				"Enable vanilla animated large-smoke particles at solid-block impact points.");

		int rightY = sliderTop;
		this.addSlider(rightX, rightY, columnWidth, "Droplet Size", 0.02D, 1.0D, 0.01D,
				() -> this.editing.lavaSpraySize, value -> this.editing.lavaSpraySize = value, "%.2f",
				"Base billboard size for all three randomly selected spray textures.");
		rightY += ROW_GAP;
		this.addSlider(rightX, rightY, columnWidth, "Size Variation", 0.0D, 1.0D, 0.01D,
				() -> this.editing.lavaSpraySizeVariation, value -> this.editing.lavaSpraySizeVariation = value, "%.2f",
				"Random size difference between droplets in each burst.");
		rightY += ROW_GAP;
		this.addSlider(rightX, rightY, columnWidth, "Droplet Opacity", 0.0D, 1.0D, 0.01D,
				() -> this.editing.lavaSprayOpacity, value -> this.editing.lavaSprayOpacity = value, "%.2f",
				"Opacity of the alpha-blended spray particles.");
		rightY += ROW_GAP;
		this.addSlider(rightX, rightY, columnWidth, "Flash Size", 0.05D, 4.0D, 0.01D,
				() -> this.editing.lavaSprayFlashSize, value -> this.editing.lavaSprayFlashSize = value, "%.2f",
				"Billboard size of the additive bloom flash at the burst origin.");
		rightY += ROW_GAP;
		this.addSlider(rightX, rightY, columnWidth, "Flash Opacity", 0.0D, 1.0D, 0.01D,
				() -> this.editing.lavaSprayFlashOpacity, value -> this.editing.lavaSprayFlashOpacity = value, "%.2f",
				"Starting intensity of the additive bloom flash.");
		rightY += ROW_GAP;
		this.addSlider(rightX, rightY, columnWidth, "Flash Duration", 1.0D, 20.0D, 1.0D,
				() -> this.editing.lavaSprayFlashDurationTicks, value -> this.editing.lavaSprayFlashDurationTicks = (int) Math.round(value), "%d",
				"Number of ticks the bloom flash takes to decay.");
		rightY += ROW_GAP;
		this.addSlider(rightX, rightY, columnWidth, "Pitch Variation", 0.0D, 0.5D, 0.01D,
				() -> this.editing.lavaSpraySoundPitchVariation, value -> this.editing.lavaSpraySoundPitchVariation = value, "%.2f",
				"Random pitch difference applied independently to each lava-spray burst sound.");
		rightY += ROW_GAP;
		this.addSlider(rightX, rightY, columnWidth, "Impact Pitch Var", 0.0D, 1.5D, 0.05D,
				() -> this.editing.lavaSpraySolidImpactSoundPitchVariation, value -> this.editing.lavaSpraySolidImpactSoundPitchVariation = value, "%.2f",
				"Pitch variation around Minecraft's normal high lava-extinguish fizz pitch.");
		rightY += ROW_GAP;
		// Stored as a whole count from 0 to 8, and 0 is a reachable value.
		this.addSlider(rightX, rightY, columnWidth, "Impact Smoke", 0.0D, 8.0D, 1.0D,
				() -> this.editing.lavaSpraySolidImpactSmokeCount, value -> this.editing.lavaSpraySolidImpactSmokeCount = (int) Math.round(value), "%d",
				"Number of vanilla large-smoke particles emitted by each solid impact.");
	}

	/**
	 * Splash tab, with three rows on the left, three in the middle and four on the right.
	 */
	private void addSplashSliders(int leftX, int middleX, int rightX, int sliderTop, int columnWidth) {
		int leftY = sliderTop;
		this.addSlider(leftX, leftY, columnWidth, "Splash Size", 0.05D, 3.0D, 0.01D,
				() -> this.editing.lavaDropletSplashSize, value -> this.editing.lavaDropletSplashSize = value, "%.2f",
				"Size of the lava-colored splash when a spray droplet lands in lava or water.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Splash Speed", 0.25D, 4.0D, 0.05D,
				() -> this.editing.lavaDropletSplashSpeed, value -> this.editing.lavaDropletSplashSpeed = value, "%.2f",
				"Playback speed for the lava droplet splash animation.");
		leftY += ROW_GAP;
		this.addSlider(leftX, leftY, columnWidth, "Sound Volume", 0.0D, 2.0D, 0.01D,
				() -> this.editing.lavaDropletSoundVolume, value -> this.editing.lavaDropletSoundVolume = value, "%.2f",
				"Volume of positional lava-droplet impact sounds.");

		int middleY = sliderTop;
		this.addSlider(middleX, middleY, columnWidth, "Splash Opacity", 0.0D, 1.0D, 0.01D,
				() -> this.editing.lavaDropletSplashOpacity, value -> this.editing.lavaDropletSplashOpacity = value, "%.2f",
				"Alpha of the splash frames after biome lava tinting.");
		middleY += ROW_GAP;
		// Unlike the one-in-N sound chances, this chance is a fraction from 0 to 1 with a 0.01
		// step, so a setting of 0.25 is stored as 0.25.
		this.addSlider(middleX, middleY, columnWidth, "Splash Chance", 0.0D, 1.0D, 0.01D,
				() -> this.editing.lavaDropletSplashChance, value -> this.editing.lavaDropletSplashChance = value, "%.2f",
				"Chance that an individual lava spray droplet creates a splash when it reaches lava or water.");
		middleY += ROW_GAP;
		this.addSlider(middleX, middleY, columnWidth, "Pitch Variation", 0.0D, 0.5D, 0.01D,
				() -> this.editing.lavaDropletSoundPitchVariation, value -> this.editing.lavaDropletSoundPitchVariation = value, "%.2f",
				"Random pitch difference applied to each lava-droplet impact sound.");

		int rightY = sliderTop;
		this.addSlider(rightX, rightY, columnWidth, "Splash Cap", 0.0D, 512.0D, 1.0D,
				() -> this.editing.lavaDropletSplashParticleCap, value -> this.editing.lavaDropletSplashParticleCap = (int) Math.round(value), "%d",
				"Maximum active lava droplet splash animations.");
		rightY += ROW_GAP;
		// The only toggle on this tab besides the master switch, placed in the right column.
		this.lavaDropletSoundsButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> {
				this.editing.lavaDropletSoundsEnabled = !this.editing.lavaDropletSoundsEnabled;
				this.refreshToggleLabels();
				this.applyPreview();
			}).bounds(rightX, rightY, columnWidth, 20).build(),
				"Play randomized positional sounds when spray droplets create their lava splash.");
		rightY += ROW_GAP;
		this.addSlider(rightX, rightY, columnWidth, "Sound Chance", 1.0D, 100.0D, 1.0D,
				() -> this.editing.lavaDropletSoundChance, value -> this.editing.lavaDropletSoundChance = (int) Math.round(value), "%d",
				"One in this many eligible lava impacts plays a sound. Set to 1 for every allowed impact.");
		rightY += ROW_GAP;
		this.addSlider(rightX, rightY, columnWidth, "Sound Cooldown", 0.0D, 100.0D, 1.0D,
				() -> this.editing.lavaDropletSoundCooldownTicks, value -> this.editing.lavaDropletSoundCooldownTicks = (int) Math.round(value), "%d",
				"Global minimum ticks between droplet sounds so one burst cannot stack excessive voices.");
	}

	/**
	 * Rewrites the text of every toggle that exists on this tab. It is called after init, after
	 * any toggle click and after a reset, because a button's label does not follow the config
	 * field by itself.
	 */
	private void refreshToggleLabels() {
		if (this.enabledButton != null) {
			// The label is the mode's name followed by ON or OFF, for example "Lava Spray: ON".
			this.enabledButton.setMessage(Component.literal(this.mode.label + ": " + (this.currentModeEnabled() ? "ON" : "OFF")));
		}
		if (this.lavaPopSoundsButton != null) {
			this.lavaPopSoundsButton.setMessage(Component.literal("Pop Sounds: " + (this.editing.lavaPopSoundsEnabled ? "ON" : "OFF")));
		}
		if (this.lavaSprayFlashButton != null) {
			this.lavaSprayFlashButton.setMessage(Component.literal("Bloom Flash: " + (this.editing.lavaSprayFlashEnabled ? "ON" : "OFF")));
		}
		if (this.lavaSpraySoundsButton != null) {
			this.lavaSpraySoundsButton.setMessage(Component.literal("Spray Sounds: " + (this.editing.lavaSpraySoundsEnabled ? "ON" : "OFF")));
		}
		if (this.lavaSpraySolidImpactSoundButton != null) {
			this.lavaSpraySolidImpactSoundButton.setMessage(Component.literal("Impact Fizz: " + (this.editing.lavaSpraySolidImpactSoundEnabled ? "ON" : "OFF")));
		}
		if (this.lavaSpraySolidImpactSmokeButton != null) {
			this.lavaSpraySolidImpactSmokeButton.setMessage(Component.literal("Impact Smoke: " + (this.editing.lavaSpraySolidImpactSmokeEnabled ? "ON" : "OFF")));
		}
		if (this.lavaDropletSoundsButton != null) {
			this.lavaDropletSoundsButton.setMessage(Component.literal("Droplet Sounds: " + (this.editing.lavaDropletSoundsEnabled ? "ON" : "OFF")));
		}
	}

	/**
	 * A switch expression must cover every Mode constant or the class will not compile, so adding
	 * a mode forces an entry here and in currentToggleDescription.
	 */
	private boolean currentModeEnabled() {
		return switch (this.mode) {
			case STEAM -> this.editing.lavaSteamEnabled;
			case EMBERS -> this.editing.lavaEmbersEnabled;
			case BIG_POP -> this.editing.lavaPopBigEnabled;
			case SMALL_POP -> this.editing.lavaPopSmallEnabled;
			case SPRAY -> this.editing.lavaSprayEnabled;
			case SPLASH -> this.editing.lavaDropletSplashEnabled;
			case ASH -> this.editing.glowingAshEnabled;
		};
	}

	/**
	 * Written as a switch statement, so unlike currentModeEnabled the compiler would accept a
	 * missing Mode case. Each case must flip the same field that currentModeEnabled reads, or the
	 * master label would not change after a click.
	 */
	private void toggleCurrentMode() {
		switch (this.mode) {
			case STEAM -> this.editing.lavaSteamEnabled = !this.editing.lavaSteamEnabled;
			case EMBERS -> this.editing.lavaEmbersEnabled = !this.editing.lavaEmbersEnabled;
			case BIG_POP -> this.editing.lavaPopBigEnabled = !this.editing.lavaPopBigEnabled;
			case SMALL_POP -> this.editing.lavaPopSmallEnabled = !this.editing.lavaPopSmallEnabled;
			case SPRAY -> this.editing.lavaSprayEnabled = !this.editing.lavaSprayEnabled;
			case SPLASH -> this.editing.lavaDropletSplashEnabled = !this.editing.lavaDropletSplashEnabled;
			case ASH -> this.editing.glowingAshEnabled = !this.editing.glowingAshEnabled;
		}
	}

	/**
	 * Read once in init when the master toggle is registered, so its hover text matches the tab
	 * the screen was built for.
	 */
	private String currentToggleDescription() {
		return switch (this.mode) {
			case STEAM -> "Master switch for client-only steam particles over exposed lava.";
			case EMBERS -> "Master switch for small glowing embers rising from lava.";
			case BIG_POP -> "Master switch for the large 14-frame lava surface pop.";
			case SMALL_POP -> "Master switch for the small 14-frame lava surface pop.";
			case SPRAY -> "Master switch for ballistic lava-spray bursts and their optional additive flash.";
			case SPLASH -> "Master switch for lava spray droplets splashing when they land in water.";
			case ASH -> "Master switch for glowing ash drifting near lava.";
		};
	}

	/**
	 * Builds a LabeledSlider and registers it with its hover text. The format pattern is passed to
	 * formatValue each time the slider's text is rebuilt.
	 */
	private void addSlider(int x, int y, int width, String label, double min, double max, double step,
			DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
		this.addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step,
				getter, setter, value -> formatValue(format, value)), description);
	}

	/**
	 * Turns a slider value into display text using a printf-style pattern.
	 */
	private static String formatValue(String format, double value) {
		// The "%d" pattern needs an integer argument, and String.format throws an
		// IllegalFormatConversionException when given a double, so integer sliders are rounded
		// first.
		if ("%d".equals(format)) {
			return String.format(Locale.ROOT, "%d", (int) Math.round(value));
		}
		// Locale.ROOT keeps the decimal separator a dot regardless of the player's locale.
		// Patterns such as "%.2fs" append a literal s after the number, giving text like 1.50s.
		return String.format(Locale.ROOT, format, value);
	}

	/**
	 * Each control calls this after writing to editing, so the config manager receives every
	 * intermediate slider position, not only the final one.
	 */
	private void applyPreview() {
		ExperimentalConfigManager.preview(this.editing);
	}

	/**
	 * Copies every lava field of all seven tabs from defaults, not just the visible one, then
	 * relabels the toggles and previews once.
	 */
	private void resetDefaults() {
		this.editing.lavaSteamEnabled = this.defaults.lavaSteamEnabled;
		this.editing.lavaSteamDensity = this.defaults.lavaSteamDensity;
		this.editing.lavaSteamParticleCap = this.defaults.lavaSteamParticleCap;
		this.editing.lavaSteamSpawnRange = this.defaults.lavaSteamSpawnRange;
		this.editing.lavaSteamVerticalRange = this.defaults.lavaSteamVerticalRange;
		this.editing.lavaSteamSearchAttempts = this.defaults.lavaSteamSearchAttempts;
		this.editing.lavaSteamSize = this.defaults.lavaSteamSize;
		this.editing.lavaSteamSizeVariation = this.defaults.lavaSteamSizeVariation;
		this.editing.lavaSteamOpacity = this.defaults.lavaSteamOpacity;
		this.editing.lavaSteamAnimationSpeed = this.defaults.lavaSteamAnimationSpeed;
		this.editing.lavaSteamRiseSpeed = this.defaults.lavaSteamRiseSpeed;
		this.editing.lavaSteamDrift = this.defaults.lavaSteamDrift;
		this.editing.lavaEmbersEnabled = this.defaults.lavaEmbersEnabled;
		this.editing.lavaEmberDensity = this.defaults.lavaEmberDensity;
		this.editing.lavaEmberParticleCap = this.defaults.lavaEmberParticleCap;
		this.editing.lavaEmberSpawnRange = this.defaults.lavaEmberSpawnRange;
		this.editing.lavaEmberVerticalRange = this.defaults.lavaEmberVerticalRange;
		this.editing.lavaEmberSearchAttempts = this.defaults.lavaEmberSearchAttempts;
		this.editing.lavaEmberSize = this.defaults.lavaEmberSize;
		this.editing.lavaEmberOpacity = this.defaults.lavaEmberOpacity;
		this.editing.lavaEmberRiseSpeed = this.defaults.lavaEmberRiseSpeed;
		this.editing.lavaEmberDrift = this.defaults.lavaEmberDrift;
		this.editing.lavaEmberMinLifetimeSeconds = this.defaults.lavaEmberMinLifetimeSeconds;
		this.editing.lavaEmberMaxLifetimeSeconds = this.defaults.lavaEmberMaxLifetimeSeconds;
		this.editing.lavaPopBigEnabled = this.defaults.lavaPopBigEnabled;
		this.editing.lavaPopBigDensity = this.defaults.lavaPopBigDensity;
		this.editing.lavaPopBigParticleCap = this.defaults.lavaPopBigParticleCap;
		this.editing.lavaPopBigSize = this.defaults.lavaPopBigSize;
		this.editing.lavaPopBigSizeVariation = this.defaults.lavaPopBigSizeVariation;
		this.editing.lavaPopBigOpacity = this.defaults.lavaPopBigOpacity;
		this.editing.lavaPopBigAnimationSpeed = this.defaults.lavaPopBigAnimationSpeed;
		this.editing.lavaPopSmallEnabled = this.defaults.lavaPopSmallEnabled;
		this.editing.lavaPopSmallDensity = this.defaults.lavaPopSmallDensity;
		this.editing.lavaPopSmallParticleCap = this.defaults.lavaPopSmallParticleCap;
		this.editing.lavaPopSmallSize = this.defaults.lavaPopSmallSize;
		this.editing.lavaPopSmallSizeVariation = this.defaults.lavaPopSmallSizeVariation;
		this.editing.lavaPopSmallOpacity = this.defaults.lavaPopSmallOpacity;
		this.editing.lavaPopSmallAnimationSpeed = this.defaults.lavaPopSmallAnimationSpeed;
		this.editing.lavaPopSoundsEnabled = this.defaults.lavaPopSoundsEnabled;
		this.editing.lavaPopSoundVolume = this.defaults.lavaPopSoundVolume;
		this.editing.lavaPopSoundChance = this.defaults.lavaPopSoundChance;
		this.editing.lavaPopSoundPitchVariation = this.defaults.lavaPopSoundPitchVariation;
		this.editing.lavaPopSoundCooldownTicks = this.defaults.lavaPopSoundCooldownTicks;
		this.editing.lavaSprayEnabled = this.defaults.lavaSprayEnabled;
		this.editing.lavaSprayBurstRate = this.defaults.lavaSprayBurstRate;
		this.editing.lavaSpraySpawnRange = this.defaults.lavaSpraySpawnRange;
		this.editing.lavaSprayParticleCap = this.defaults.lavaSprayParticleCap;
		this.editing.lavaSprayMinBurstParticles = this.defaults.lavaSprayMinBurstParticles;
		this.editing.lavaSprayMaxBurstParticles = this.defaults.lavaSprayMaxBurstParticles;
		this.editing.lavaSprayLaunchForce = this.defaults.lavaSprayLaunchForce;
		this.editing.lavaSprayLaunchVariation = this.defaults.lavaSprayLaunchVariation;
		this.editing.lavaSpraySpread = this.defaults.lavaSpraySpread;
		this.editing.lavaSprayGravity = this.defaults.lavaSprayGravity;
		this.editing.lavaSpraySize = this.defaults.lavaSpraySize;
		this.editing.lavaSpraySizeVariation = this.defaults.lavaSpraySizeVariation;
		this.editing.lavaSprayOpacity = this.defaults.lavaSprayOpacity;
		this.editing.lavaSprayFlashEnabled = this.defaults.lavaSprayFlashEnabled;
		this.editing.lavaSprayFlashSize = this.defaults.lavaSprayFlashSize;
		this.editing.lavaSprayFlashOpacity = this.defaults.lavaSprayFlashOpacity;
		this.editing.lavaSprayFlashDurationTicks = this.defaults.lavaSprayFlashDurationTicks;
		this.editing.lavaSpraySoundsEnabled = this.defaults.lavaSpraySoundsEnabled;
		this.editing.lavaSpraySoundVolume = this.defaults.lavaSpraySoundVolume;
		this.editing.lavaSpraySoundChance = this.defaults.lavaSpraySoundChance;
		this.editing.lavaSpraySoundPitchVariation = this.defaults.lavaSpraySoundPitchVariation;
		this.editing.lavaSpraySolidImpactSoundEnabled = this.defaults.lavaSpraySolidImpactSoundEnabled;
		this.editing.lavaSpraySolidImpactSoundVolume = this.defaults.lavaSpraySolidImpactSoundVolume;
		this.editing.lavaSpraySolidImpactSoundChance = this.defaults.lavaSpraySolidImpactSoundChance;
		this.editing.lavaSpraySolidImpactSoundPitchVariation = this.defaults.lavaSpraySolidImpactSoundPitchVariation;
		this.editing.lavaSpraySolidImpactSoundCooldownTicks = this.defaults.lavaSpraySolidImpactSoundCooldownTicks;
		this.editing.lavaSpraySolidImpactSmokeEnabled = this.defaults.lavaSpraySolidImpactSmokeEnabled;
		this.editing.lavaSpraySolidImpactSmokeCount = this.defaults.lavaSpraySolidImpactSmokeCount;
		this.editing.lavaDropletSplashEnabled = this.defaults.lavaDropletSplashEnabled;
		this.editing.lavaDropletSplashSize = this.defaults.lavaDropletSplashSize;
		this.editing.lavaDropletSplashOpacity = this.defaults.lavaDropletSplashOpacity;
		this.editing.lavaDropletSplashSpeed = this.defaults.lavaDropletSplashSpeed;
		this.editing.lavaDropletSplashChance = this.defaults.lavaDropletSplashChance;
		this.editing.lavaDropletSplashParticleCap = this.defaults.lavaDropletSplashParticleCap;
		this.editing.lavaDropletSoundsEnabled = this.defaults.lavaDropletSoundsEnabled;
		this.editing.lavaDropletSoundVolume = this.defaults.lavaDropletSoundVolume;
		this.editing.lavaDropletSoundChance = this.defaults.lavaDropletSoundChance;
		this.editing.lavaDropletSoundPitchVariation = this.defaults.lavaDropletSoundPitchVariation;
		this.editing.lavaDropletSoundCooldownTicks = this.defaults.lavaDropletSoundCooldownTicks;
		// The shared pop range and sample fields are reset here, after the droplet group. The
		// order does not matter, because each line copies an independent field.
		this.editing.lavaPopSpawnRange = this.defaults.lavaPopSpawnRange;
		this.editing.lavaPopVerticalRange = this.defaults.lavaPopVerticalRange;
		this.editing.lavaPopSearchAttempts = this.defaults.lavaPopSearchAttempts;
		this.editing.glowingAshEnabled = this.defaults.glowingAshEnabled;
		this.editing.glowingAshDensity = this.defaults.glowingAshDensity;
		this.editing.glowingAshParticleCap = this.defaults.glowingAshParticleCap;
		this.editing.glowingAshSpawnRange = this.defaults.glowingAshSpawnRange;
		this.editing.glowingAshVerticalRange = this.defaults.glowingAshVerticalRange;
		this.editing.glowingAshSearchAttempts = this.defaults.glowingAshSearchAttempts;
		this.editing.glowingAshSize = this.defaults.glowingAshSize;
		this.editing.glowingAshOpacity = this.defaults.glowingAshOpacity;
		this.editing.glowingAshSpeed = this.defaults.glowingAshSpeed;
		this.editing.glowingAshDrift = this.defaults.glowingAshDrift;
		this.editing.glowingAshBrightness = this.defaults.glowingAshBrightness;
		this.editing.glowingAshWarmth = this.defaults.glowingAshWarmth;
		this.editing.glowingAshMinLifetimeSeconds = this.defaults.glowingAshMinLifetimeSeconds;
		this.editing.glowingAshMaxLifetimeSeconds = this.defaults.glowingAshMaxLifetimeSeconds;
		// Sliders need no explicit refresh, because each LabeledSlider re-reads its getter on the
		// next frame. Toggle buttons do not re-read anything, so their labels are rewritten here.
		this.refreshToggleLabels();
		this.applyPreview();
	}

	/**
	 * Records the widget with its hover text and registers it with the screen. It returns the same
	 * widget typed as T, so init can store it in a Button field.
	 */
	private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
		this.describedWidgets.add(new DescribedWidget(widget, description));
		return this.addRenderableWidget(widget);
	}

	/**
	 * Linear scan of describedWidgets that returns the first widget whose box contains the cursor,
	 * or an empty string when none does.
	 */
	private String hoverDescription(int mouseX, int mouseY) {
		for (DescribedWidget described : this.describedWidgets) {
			AbstractWidget widget = described.widget();
			// Hidden widgets are skipped. The box is half-open, so a widget at x 26 with width 136
			// matches mouseX 26 through 161 but not 162.
			if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
					&& mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
				return described.description();
			}
		}
		return "";
	}

	/**
	 * Shortens text to fit the given width by cutting it and appending an ellipsis; text that
	 * already fits is returned unchanged.
	 */
	private String trimToWidth(String text, int width) {
		if (this.font.width(text) <= width) {
			return text;
		}
		// Room for the three dots is reserved first. Math.max keeps that budget from going
		// negative when the width is narrower than the ellipsis itself.
		return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("...")))
				+ "...";
	}

	/**
	 * Tab definitions: label is shown on the tab and on the master toggle, and description is the
	 * tab's hover text. The order of values() drives both the tab row and the tab-width division.
	 */
	private enum Mode {
		STEAM("Steam", "Animated lava steam settings."),
		EMBERS("Embers", "Tiny glowing embers rising from lava."),
		BIG_POP("Big Pop", "Large animated billboard pops on lava pools."),
		SMALL_POP("Small Pop", "Small animated billboard pops on lava pools."),
		SPRAY("Lava Spray", "Ballistic lava bursts with a short additive bloom flash."),
		SPLASH("Splash", "Water impact splash from lava spray droplets."),
		ASH("Ash", "Glowing ash drifting around lava pockets.");

		private final String label;
		private final String description;

		Mode(String label, String description) {
			this.label = label;
			this.description = description;
		}
	}

	/**
	 * Pairs a widget with its hover text for hoverDescription.
	 */
	private record DescribedWidget(AbstractWidget widget, String description) {
	}

	/**
	 * Slider bound to one config field through a getter and a setter. The superclass stores the
	 * position as a fraction from 0 to 1 in value; this class maps that fraction onto min..max,
	 * snaps it to step, and clamps it on both the display path and the write path.
	 */
	private final class LabeledSlider extends AbstractSliderButton {
		/**
		 * Fixed text placed before the formatted value, as in "Density: 3.35".
		 */
		private final Component label;
		private final double min;
		private final double max;
		/**
		 * Snapping increment in config units. It must be positive, since the resolved value is
		 * divided by it.
		 */
		private final double step;
		private final DoubleSupplier getter;
		private final DoubleConsumer setter;
		private final DoubleFunction<String> formatter;

		private LabeledSlider(int x, int y, int width, Component label, double min, double max, double step,
				DoubleSupplier getter, DoubleConsumer setter, DoubleFunction<String> formatter) {
			// Created at position 0 with an empty message; syncFromValue below replaces both with
			// the real config value.
			super(x, y, width, 20, Component.empty(), 0.0D);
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
			// Because this sync runs every frame, the handle is redrawn at the snapped, stored
			// value rather than at the raw drag position, so dragging moves the handle in visible
			// steps.
			this.syncFromValue();
			super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
		}

		// Re-reads the bound config value so outside changes (such as a reset) show up on the slider.
		private void syncFromValue() {
			// A stored value outside min..max is displayed at the nearest end of the track. The
			// field itself is only rewritten if the user moves the slider.
			double current = this.clamp(this.getter.getAsDouble());
			// Normalizes into 0..1. For example, Density with min 0 and max 20 storing 3.37 gives
			// 0.1685. For every slider built here, max - min is non-zero.
			this.value = (current - this.min) / (this.max - this.min);
			this.updateMessage();
		}

		/**
		 * Limits a value to the closed range min..max.
		 */
		private double clamp(double value) {
			return Math.max(this.min, Math.min(this.max, value));
		}

		@Override
		public boolean keyPressed(KeyEvent event) {
			// Config value before the key is handled, used to detect a nudge that snapped back to
			// the same step.
			double before = getter.getAsDouble();
			boolean handled = super.keyPressed(event);
			// A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
			if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
				// Adds one step as a fraction of the range. For example, Impact Smoke spans 0 to 8
				// with step 1, so this adds 0.125 and a stored 3 becomes 4, even when the built-in
				// nudge was under half a step.
				setValue(value + (event.isLeft() ? -step : step) / (max - min));
			}
			return handled;
		}

		@Override
		protected void updateMessage() {
			// Maps the fraction back to config units, snaps it to the nearest step and clamps it.
			// For example, 0.1685 on Density resolves to 3.37; 3.37 / 0.05 = 67.4 rounds to 67,
			// giving 3.35, which is shown as "Density: 3.35".
			double resolved = this.min + this.value * (this.max - this.min);
			// Math.round on the quotient yields a long, so the product can carry floating-point
			// noise such as 3.3500000000000005. The format patterns round it away, and the clamp
			// keeps it inside the range.
			resolved = Math.round(resolved / this.step) * this.step;
			// copy() is used so that appending does not modify the shared label component.
			this.setMessage(this.label.copy().append(": ").append(this.formatter.apply(this.clamp(resolved))));
		}

		@Override
		protected void applyValue() {
			// Called by the superclass when the user changes the slider. It uses the same resolve,
			// snap and clamp as updateMessage, so the value written matches the value displayed.
			double resolved = this.min + this.value * (this.max - this.min);
			resolved = Math.round(resolved / this.step) * this.step;
			// Integer fields round again in their setter lambdas. With a step of 1 the snapped
			// value is already whole, so that second rounding only removes floating-point noise.
			this.setter.accept(this.clamp(resolved));
			// A preview is requested on every change, including each step of a drag.
			ExperimentalLavaSteamConfigScreen.this.applyPreview();
		}
	}
}

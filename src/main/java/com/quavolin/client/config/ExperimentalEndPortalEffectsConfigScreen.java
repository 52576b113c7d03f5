/*
 * Builds a tabbed settings screen that edits the End Portal particle settings of an
 * ExperimentalConfig in place. init lays out a master toggle and four tab buttons, calls the
 * builder for the active tab, then adds Reset and Back buttons. Switching tabs or resetting calls
 * init again to rebuild every widget. Each toggle and slider writes straight into the editing
 * config and calls ExperimentalConfigManager.preview so the effects change live, while
 * refreshLabels rewrites the button texts. Hover descriptions are kept as widget/text pairs and
 * drawn under the subtitle.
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

/**
 * Calls applyFixedScaleDimensions at the start of init, so all layout below uses the fixed-scale
 * width and height rather than the raw window size.
 */
public final class ExperimentalEndPortalEffectsConfigScreen extends FixedScaleScreen {
	/**
	 * Horizontal inset on both sides of the panel. It is subtracted twice when computing the
	 * column width.
	 */
	private static final int PANEL_MARGIN = 26;
	/**
	 * Vertical step between slider rows. Sliders are 20 px tall, so this leaves a 2 px gap between
	 * rows.
	 */
	private static final int ROW_GAP = 22;

	private final Screen parent;
	/**
	 * The config every widget reads from and writes to. Changes land here immediately and are
	 * pushed to preview without any confirm step.
	 */
	private final ExperimentalConfig editing;
	/**
	 * Read only by resetDefaults, which copies its values into editing. This screen never writes
	 * to it.
	 */
	private final ExperimentalConfig defaults;
	/**
	 * Cleared and refilled on every init. hoverDescription uses the first matching entry, so the
	 * order in which widgets are added decides which text wins.
	 */
	private final List<DescribedWidget> describedWidgets = new ArrayList<>();

	/**
	 * Kept across init rebuilds, so a tab click can set it and then rebuild the screen to show
	 * that tab.
	 */
	private Tab activeTab = Tab.BOXES;
	/**
	 * Each of these button fields stays null until the tab that creates it is first built.
	 * refreshLabels null-checks every one of them for that reason.
	 */
	private Button effectsEnabledButton;
	private Button boxesTabButton;
	private Button burstTabButton;
	private Button lightRaysTabButton;
	private Button firefliesTabButton;
	private Button placementEnabledButton;
	private Button placementEmissiveButton;
	private Button risingBurstEnabledButton;
	private Button risingBurstEmissiveButton;
	private Button lightRaysEnabledButton;
	private Button lightRaysEmissiveButton;
	private Button firefliesEnabledButton;
	private Button firefliesEmissiveButton;

	private ExperimentalEndPortalEffectsConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		super(Component.literal("End Portal Effects"));
		this.parent = parent;
		this.editing = editing;
		this.defaults = defaults;
	}

	/**
	 * The only way to construct the screen, because the constructor is private.
	 */
	public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		return new ExperimentalEndPortalEffectsConfigScreen(parent, editing, defaults);
	}

	@Override
	protected void init() {
		// Must run before width and height are read, because every position below is derived from
		// them.
		applyFixedScaleDimensions();
		// Both lists are cleared because init runs again on each tab switch and reset. Without
		// this, widgets and stale descriptions would pile up.
		clearWidgets();
		describedWidgets.clear();
		int columnGap = 10;
		// Three equal columns with two gaps between them. For example, a width of 480 gives
		// (480-52-20)/3 = 136, a fullWidth of 428, a middleX of 172 and a rightX of 318. The
		// integer division can leave a few pixels unused on the right.
		int columnWidth = (width - PANEL_MARGIN * 2 - columnGap * 2) / 3;
		int fullWidth = columnWidth * 3 + columnGap * 2;
		int leftX = PANEL_MARGIN;
		int middleX = leftX + columnWidth + columnGap;
		int rightX = middleX + columnWidth + columnGap;
		// The first row starts at y 58, below the title (y 20), the subtitle (y 34) and the hover
		// description line (y 46).
		int row = 58;

		int tabGap = 8;
		// Five equal slots share the full width: the master toggle plus four tabs. With a
		// fullWidth of 428, this gives (428-32)/5 = 79.
		int tabWidth = (fullWidth - tabGap * 4) / 5;
		// The master toggle fills the first slot. Like every toggle, it flips the field, relabels
		// the buttons and pushes a live preview.
		effectsEnabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
			editing.endPortalEffectsEnabled = !editing.endPortalEffectsEnabled;
			refreshLabels();
			applyPreview();
		}).bounds(leftX, row, tabWidth, 20).build(), "Master switch for this End Portal Effects category.");
		// Tab buttons only change activeTab and rebuild the screen. The old widgets, this button
		// included, are replaced by the new init pass.
		boxesTabButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
			activeTab = Tab.BOXES;
			init();
		}).bounds(leftX + tabWidth + tabGap, row, tabWidth, 20).build(), "Show Eye Placement Box settings.");
		burstTabButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
			activeTab = Tab.RISING_BURST;
			init();
		}).bounds(leftX + (tabWidth + tabGap) * 2, row, tabWidth, 20).build(), "Show Rising Burst particle settings.");
		lightRaysTabButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
			activeTab = Tab.LIGHT_RAYS;
			init();
		}).bounds(leftX + (tabWidth + tabGap) * 3, row, tabWidth, 20).build(), "Show End Portal Light Ray settings.");
		firefliesTabButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
			activeTab = Tab.FIREFLIES;
			init();
		}).bounds(leftX + (tabWidth + tabGap) * 4, row, tabWidth, 20).build(), "Show End Portal Glow Dust particle settings.");
		// Adds a 32 px step, larger than ROW_GAP, to separate the tab row from the tab content.
		row += 32;

		// The final else covers FIREFLIES, so every Tab constant builds exactly one content
		// section.
		if (activeTab == Tab.BOXES) {
			initBoxesTab(leftX, middleX, rightX, columnWidth, row);
		} else if (activeTab == Tab.RISING_BURST) {
			initRisingBurstTab(leftX, middleX, rightX, columnWidth, row);
		} else if (activeTab == Tab.LIGHT_RAYS) {
			initLightRaysTab(leftX, middleX, rightX, columnWidth, row);
		} else {
			initFirefliesTab(leftX, middleX, rightX, columnWidth, row);
		}

		int buttonGap = 8;
		// Two bottom buttons split the full width. With a fullWidth of 428, each is (428-8)/2 =
		// 210.
		int buttonWidth = (fullWidth - buttonGap) / 2;
		int buttonY = height - 30;
		// The Reset and Back buttons are added directly rather than through addDescribedWidget, so
		// hovering them shows no description.
		addRenderableWidget(Button.builder(Component.literal("Reset End Portal Effects"), button -> resetDefaults())
			.bounds(leftX, buttonY, buttonWidth, 20)
			.build());
		addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
			.bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20)
			.build());
		// Runs after every button exists, because all toggle and tab buttons are built with empty
		// text and get their labels only here.
		refreshLabels();
	}

	/**
	 * Places the two toggles in the middle and right columns of the first row, leaving the left
	 * column empty. Two rows of three sliders follow.
	 */
	private void initBoxesTab(int leftX, int middleX, int rightX, int columnWidth, int row) {
		placementEnabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
			editing.endPortalEyePlacementEnabled = !editing.endPortalEyePlacementEnabled;
			refreshLabels();
			applyPreview();
		}).bounds(middleX, row, columnWidth, 20).build(), "Spawns the box/cage effect when an Eye of Ender is placed into an end portal frame.");
		placementEmissiveButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
			editing.endPortalEyePlacementEmissive = !editing.endPortalEyePlacementEmissive;
			refreshLabels();
			applyPreview();
		}).bounds(rightX, row, columnWidth, 20).build(), "Full-bright mode. On keeps the boxes visible in darkness; off uses world lighting.");
		row += 32;

		// The cap is an int field, so the slider value is rounded before it is stored. The step of
		// 1 keeps the handle on whole numbers.
		addSlider(leftX, row, columnWidth, "Placement Cap", 0.0, 256.0, 1.0,
			() -> editing.endPortalEyePlacementParticleCap,
			value -> editing.endPortalEyePlacementParticleCap = (int) Math.round(value), "%d", "Maximum active eye-placement box particles.");
		addSlider(middleX, row, columnWidth, "Box Size", 0.05, 1.0, 0.01,
			() -> editing.endPortalEyePlacementSize,
			value -> editing.endPortalEyePlacementSize = value, "%.2f", "Size of each textured square panel.");
		addSlider(rightX, row, columnWidth, "Opacity", 0.0, 2.0, 0.01,
			() -> editing.endPortalEyePlacementOpacity,
			value -> editing.endPortalEyePlacementOpacity = value, "%.2f", "Alpha multiplier for the box panels.");
		row += ROW_GAP;

		addSlider(leftX, row, columnWidth, "Lifetime", 0.25, 8.0, 0.05,
			() -> editing.endPortalEyePlacementLifetimeSeconds,
			value -> editing.endPortalEyePlacementLifetimeSeconds = value, "%.2fs", "How long the placement box effect remains visible.");
		addSlider(middleX, row, columnWidth, "Box Spread", 0.1, 1.25, 0.01,
			() -> editing.endPortalEyePlacementSpread,
			value -> editing.endPortalEyePlacementSpread = value, "%.2f", "Expands the cube while keeping all six faces connected.");
		addSlider(rightX, row, columnWidth, "Rise", -0.5, 1.5, 0.01,
			() -> editing.endPortalEyePlacementRise,
			value -> editing.endPortalEyePlacementRise = value, "%.2f", "Vertical offset above or below the eye.");
	}

	/**
	 * The two toggles are followed by slider rows of three, three, two and two, with the right
	 * column empty in the last two rows.
	 */
	private void initRisingBurstTab(int leftX, int middleX, int rightX, int columnWidth, int row) {
		risingBurstEnabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
			editing.endPortalRisingBurstEnabled = !editing.endPortalRisingBurstEnabled;
			refreshLabels();
			applyPreview();
		}).bounds(middleX, row, columnWidth, 20).build(), "Spawns a green explosive burst that rises after an Eye of Ender is placed.");
		risingBurstEmissiveButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
			editing.endPortalRisingBurstEmissive = !editing.endPortalRisingBurstEmissive;
			refreshLabels();
			applyPreview();
		}).bounds(rightX, row, columnWidth, 20).build(), "Full-bright mode. On keeps burst particles visible in darkness; off uses world lighting.");
		row += 32;

		// The Burst Cap and Particles sliders store integers, rounded the same way as the other
		// cap sliders.
		addSlider(leftX, row, columnWidth, "Burst Cap", 0.0, 1024.0, 1.0,
			() -> editing.endPortalRisingBurstParticleCap,
			value -> editing.endPortalRisingBurstParticleCap = (int) Math.round(value), "%d", "Maximum active rising-burst particles.");
		addSlider(middleX, row, columnWidth, "Particles", 0.0, 160.0, 1.0,
			() -> editing.endPortalRisingBurstCount,
			value -> editing.endPortalRisingBurstCount = (int) Math.round(value), "%d", "Particles spawned per Eye of Ender placement.");
		addSlider(rightX, row, columnWidth, "Size", 0.02, 0.75, 0.005,
			() -> editing.endPortalRisingBurstSize,
			value -> editing.endPortalRisingBurstSize = value, "%.3f", "Base size of each rising particle.");
		row += ROW_GAP;

		addSlider(leftX, row, columnWidth, "Opacity", 0.0, 2.0, 0.01,
			() -> editing.endPortalRisingBurstOpacity,
			value -> editing.endPortalRisingBurstOpacity = value, "%.2f", "Alpha multiplier for the rising particles.");
		addSlider(middleX, row, columnWidth, "Lifetime", 0.25, 8.0, 0.05,
			() -> editing.endPortalRisingBurstLifetimeSeconds,
			value -> editing.endPortalRisingBurstLifetimeSeconds = value, "%.2fs", "How long the rising burst remains visible.");
		addSlider(rightX, row, columnWidth, "Burst Speed", 0.0, 3.0, 0.01,
			() -> editing.endPortalRisingBurstSpeed,
			value -> editing.endPortalRisingBurstSpeed = value, "%.2f", "Initial outward explosive motion.");
		row += ROW_GAP;

		addSlider(leftX, row, columnWidth, "Rise Speed", 0.0, 3.0, 0.01,
			() -> editing.endPortalRisingBurstRiseSpeed,
			value -> editing.endPortalRisingBurstRiseSpeed = value, "%.2f", "How strongly particles lift upward after the burst.");
		addSlider(middleX, row, columnWidth, "Spread", 0.0, 1.5, 0.01,
			() -> editing.endPortalRisingBurstSpread,
			value -> editing.endPortalRisingBurstSpread = value, "%.2f", "Initial random placement radius around the eye.");
		row += ROW_GAP;

		addSlider(leftX, row, columnWidth, "Wiggle Amount", 0.0, 1.5, 0.01,
			() -> editing.endPortalRisingBurstWiggleAmplitude,
			value -> editing.endPortalRisingBurstWiggleAmplitude = value, "%.2f", "Horizontal left-right sine-wave movement amplitude in blocks.");
		addSlider(middleX, row, columnWidth, "Wiggle Frequency", 0.0, 8.0, 0.05,
			() -> editing.endPortalRisingBurstWiggleFrequency,
			value -> editing.endPortalRisingBurstWiggleFrequency = value, "%.2fHz", "How quickly the rising particles wiggle left and right.");
	}

	/**
	 * Uses the same layout as the other tabs: toggles in the middle and right columns, then four
	 * slider rows, the last of which uses only two columns.
	 */
	private void initLightRaysTab(int leftX, int middleX, int rightX, int columnWidth, int row) {
		lightRaysEnabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
			editing.endPortalLightRaysEnabled = !editing.endPortalLightRaysEnabled;
			refreshLabels();
			applyPreview();
		}).bounds(middleX, row, columnWidth, 20).build(), "Continuously spawns animated light rays from actual End Portal blocks.");
		lightRaysEmissiveButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
			editing.endPortalLightRaysEmissive = !editing.endPortalLightRaysEmissive;
			refreshLabels();
			applyPreview();
		}).bounds(rightX, row, columnWidth, 20).build(), "Full-bright mode. On keeps portal rays visible in darkness; off uses world lighting.");
		row += 32;

		addSlider(leftX, row, columnWidth, "Ray Cap", 0.0, 2048.0, 1.0,
			() -> editing.endPortalLightRayParticleCap,
			value -> editing.endPortalLightRayParticleCap = (int) Math.round(value), "%d", "Maximum active End Portal light rays.");
		// The "%.1f/s" format shows one decimal place followed by a literal "/s" suffix, which
		// matches the 0.1 step.
		addSlider(middleX, row, columnWidth, "Density", 0.0, 200.0, 0.1,
			() -> editing.endPortalLightRayDensity,
			value -> editing.endPortalLightRayDensity = value, "%.1f/s", "Average rays spawned per second near visible portal blocks.");
		addSlider(rightX, row, columnWidth, "Scan Range", 4.0, 96.0, 1.0,
			() -> editing.endPortalLightRaySpawnRange,
			value -> editing.endPortalLightRaySpawnRange = value, "%.0f", "How far from the player to look for End Portal blocks.");
		row += ROW_GAP;

		addSlider(leftX, row, columnWidth, "Size", 0.05, 4.0, 0.01,
			() -> editing.endPortalLightRaySize,
			value -> editing.endPortalLightRaySize = value, "%.2f", "Overall base scale of the animated light ray.");
		addSlider(middleX, row, columnWidth, "Opacity", 0.0, 2.0, 0.01,
			() -> editing.endPortalLightRayOpacity,
			value -> editing.endPortalLightRayOpacity = value, "%.2f", "Alpha multiplier for the light rays.");
		addSlider(rightX, row, columnWidth, "Lifetime", 0.25, 12.0, 0.05,
			() -> editing.endPortalLightRayLifetimeSeconds,
			value -> editing.endPortalLightRayLifetimeSeconds = value, "%.2fs", "How long each light ray remains visible.");
		row += ROW_GAP;

		addSlider(leftX, row, columnWidth, "X Size", 0.05, 4.0, 0.01,
			() -> editing.endPortalLightRayXSize,
			value -> editing.endPortalLightRayXSize = value, "%.2f", "Horizontal width multiplier for each light ray.");
		addSlider(middleX, row, columnWidth, "Y Size", 0.05, 4.0, 0.01,
			() -> editing.endPortalLightRayYSize,
			value -> editing.endPortalLightRayYSize = value, "%.2f", "Vertical height multiplier for each light ray.");
		addSlider(rightX, row, columnWidth, "Rise Speed", 0.0, 6.0, 0.01,
			() -> editing.endPortalLightRayRiseSpeed,
			value -> editing.endPortalLightRayRiseSpeed = value, "%.2f", "How fast rays move upward from the portal.");
		row += ROW_GAP;

		addSlider(leftX, row, columnWidth, "Anim Speed", 0.0, 4.0, 0.05,
			() -> editing.endPortalLightRayAnimationSpeed,
			value -> editing.endPortalLightRayAnimationSpeed = value, "%.2fx", "Playback speed for the 48-frame light ray animation.");
		addSlider(middleX, row, columnWidth, "Spawn Spread", 0.0, 1.0, 0.01,
			() -> editing.endPortalLightRaySpawnSpread,
			value -> editing.endPortalLightRaySpawnSpread = value, "%.2f", "Randomized spawn width inside each End Portal block.");
	}

	/**
	 * Builds the largest tab, with four full slider rows under the toggles.
	 */
	private void initFirefliesTab(int leftX, int middleX, int rightX, int columnWidth, int row) {
		firefliesEnabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
			editing.endPortalFirefliesEnabled = !editing.endPortalFirefliesEnabled;
			refreshLabels();
			applyPreview();
		}).bounds(middleX, row, columnWidth, 20).build(), "Continuously spawns small glow dust particles from actual End Portal blocks.");
		firefliesEmissiveButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
			editing.endPortalFirefliesEmissive = !editing.endPortalFirefliesEmissive;
			refreshLabels();
			applyPreview();
		}).bounds(rightX, row, columnWidth, 20).build(), "Full-bright mode. On keeps portal glow dust visible in darkness; off uses world lighting.");
		row += 32;

		addSlider(leftX, row, columnWidth, "Dust Cap", 0.0, 2048.0, 1.0,
			() -> editing.endPortalFireflyParticleCap,
			value -> editing.endPortalFireflyParticleCap = (int) Math.round(value), "%d", "Maximum active End Portal glow dust particles.");
		addSlider(middleX, row, columnWidth, "Density", 0.0, 200.0, 0.1,
			() -> editing.endPortalFireflyDensity,
			value -> editing.endPortalFireflyDensity = value, "%.1f/s", "Average glow dust particles spawned per second near visible portal blocks.");
		addSlider(rightX, row, columnWidth, "Scan Range", 4.0, 96.0, 1.0,
			() -> editing.endPortalFireflySpawnRange,
			value -> editing.endPortalFireflySpawnRange = value, "%.0f", "How far from the player to look for End Portal blocks.");
		row += ROW_GAP;

		addSlider(leftX, row, columnWidth, "Size", 0.02, 1.0, 0.005,
			() -> editing.endPortalFireflySize,
			value -> editing.endPortalFireflySize = value, "%.3f", "Base size of each glow dust billboard.");
		addSlider(middleX, row, columnWidth, "Opacity", 0.0, 2.0, 0.01,
			() -> editing.endPortalFireflyOpacity,
			value -> editing.endPortalFireflyOpacity = value, "%.2f", "Alpha multiplier for portal glow dust.");
		addSlider(rightX, row, columnWidth, "Lifetime", 0.25, 12.0, 0.05,
			() -> editing.endPortalFireflyLifetimeSeconds,
			value -> editing.endPortalFireflyLifetimeSeconds = value, "%.2fs", "How long each glow dust particle remains visible.");
		row += ROW_GAP;

		addSlider(leftX, row, columnWidth, "Initial Rise", 0.0, 6.0, 0.01,
			() -> editing.endPortalFireflyInitialRiseSpeed,
			value -> editing.endPortalFireflyInitialRiseSpeed = value, "%.2f", "Short upward spawn boost before settling into the normal rise speed.");
		addSlider(middleX, row, columnWidth, "Rise Speed", 0.0, 6.0, 0.01,
			() -> editing.endPortalFireflyRiseSpeed,
			value -> editing.endPortalFireflyRiseSpeed = value, "%.2f", "Steady upward speed after the initial boost.");
		addSlider(rightX, row, columnWidth, "Spawn Spread", 0.0, 1.0, 0.01,
			() -> editing.endPortalFireflySpawnSpread,
			value -> editing.endPortalFireflySpawnSpread = value, "%.2f", "Randomized spawn width inside each End Portal block.");
		row += ROW_GAP;

		addSlider(leftX, row, columnWidth, "Wiggle Amount", 0.0, 1.5, 0.01,
			() -> editing.endPortalFireflyWiggleAmplitude,
			value -> editing.endPortalFireflyWiggleAmplitude = value, "%.2f", "Horizontal left-right sine-wave movement amplitude in blocks.");
		addSlider(middleX, row, columnWidth, "Wiggle Frequency", 0.0, 8.0, 0.05,
			() -> editing.endPortalFireflyWiggleFrequency,
			value -> editing.endPortalFireflyWiggleFrequency = value, "%.2fHz", "How quickly portal glow dust wiggles left and right.");
		// A value of 0 means no randomisation, according to the slider's own description.
		addSlider(rightX, row, columnWidth, "Speed Variation", 0.0, 1.0, 0.01,
			() -> editing.endPortalFireflySpeedVariation,
			value -> editing.endPortalFireflySpeedVariation = value, "%.2f", "Randomizes each particle's initial boost and steady rise speed. 0 means all particles use the exact slider speeds.");
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		// The base screen draws its widgets and background first; the title, subtitle and
		// description text are then drawn at fixed heights above the first widget row at y 58.
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.centeredText(this.font, this.title, width / 2, 20, -1);
		// A switch over every Tab constant, so no default branch is needed. Adding a tab requires
		// a new case here.
		String subtitle = switch (activeTab) {
			case BOXES -> "Eye Placement Box settings.";
			case RISING_BURST -> "Rising Burst particle settings.";
			case LIGHT_RAYS -> "End Portal Light Ray settings.";
			case FIREFLIES -> "End Portal Glow Dust settings.";
		};
		guiGraphics.centeredText(this.font, subtitle, width / 2, 34, 0xFFBDBDBD);
		// An empty string means no described widget is under the cursor. The blank check then
		// skips the third line of text.
		String description = hoverDescription(mouseX, mouseY);
		if (!description.isBlank()) {
			// Leaves a 20 px margin on each side. Longer descriptions are cut short with an
			// ellipsis instead of wrapping.
			guiGraphics.centeredText(this.font, trimToWidth(description, width - 40), width / 2, 46, 0xFFBDBDBD);
		}
	}

	@Override
	public void onClose() {
		// Only switches back to the screen that opened this one. The editing config keeps whatever
		// values were set while the screen was open.
		Minecraft.getInstance().gui.setScreen(parent);
	}

	/**
	 * Rebuilds each button label from the current config and tab. The active tab's button gets a
	 * "> " prefix, for example "> Rising Burst".
	 */
	private void refreshLabels() {
		if (effectsEnabledButton != null) {
			effectsEnabledButton.setMessage(Component.literal("End Portal Effects: " + onOff(editing.endPortalEffectsEnabled)));
		}
		if (boxesTabButton != null) {
			boxesTabButton.setMessage(Component.literal((activeTab == Tab.BOXES ? "> " : "") + "Eye Placement Boxes"));
		}
		if (burstTabButton != null) {
			burstTabButton.setMessage(Component.literal((activeTab == Tab.RISING_BURST ? "> " : "") + "Rising Burst"));
		}
		if (lightRaysTabButton != null) {
			lightRaysTabButton.setMessage(Component.literal((activeTab == Tab.LIGHT_RAYS ? "> " : "") + "Light Rays"));
		}
		if (firefliesTabButton != null) {
			firefliesTabButton.setMessage(Component.literal((activeTab == Tab.FIREFLIES ? "> " : "") + "Glow Dust"));
		}
		if (placementEnabledButton != null) {
			placementEnabledButton.setMessage(Component.literal("Eye Placement Boxes: " + onOff(editing.endPortalEyePlacementEnabled)));
		}
		if (placementEmissiveButton != null) {
			placementEmissiveButton.setMessage(Component.literal("Emissive: " + onOff(editing.endPortalEyePlacementEmissive)));
		}
		if (risingBurstEnabledButton != null) {
			risingBurstEnabledButton.setMessage(Component.literal("Rising Burst: " + onOff(editing.endPortalRisingBurstEnabled)));
		}
		if (risingBurstEmissiveButton != null) {
			risingBurstEmissiveButton.setMessage(Component.literal("Emissive: " + onOff(editing.endPortalRisingBurstEmissive)));
		}
		if (lightRaysEnabledButton != null) {
			lightRaysEnabledButton.setMessage(Component.literal("Light Rays: " + onOff(editing.endPortalLightRaysEnabled)));
		}
		if (lightRaysEmissiveButton != null) {
			lightRaysEmissiveButton.setMessage(Component.literal("Emissive: " + onOff(editing.endPortalLightRaysEmissive)));
		}
		if (firefliesEnabledButton != null) {
			firefliesEnabledButton.setMessage(Component.literal("Glow Dust: " + onOff(editing.endPortalFirefliesEnabled)));
		}
		if (firefliesEmissiveButton != null) {
			firefliesEmissiveButton.setMessage(Component.literal("Emissive: " + onOff(editing.endPortalFirefliesEmissive)));
		}
	}

	/**
	 * Copies every End Portal field from defaults into editing, one by one. A field that gets a
	 * slider or toggle must also get a line here, or Reset will leave it unchanged.
	 */
	private void resetDefaults() {
		editing.endPortalEffectsEnabled = defaults.endPortalEffectsEnabled;
		editing.endPortalEyePlacementEnabled = defaults.endPortalEyePlacementEnabled;
		editing.endPortalEyePlacementEmissive = defaults.endPortalEyePlacementEmissive;
		editing.endPortalEyePlacementParticleCap = defaults.endPortalEyePlacementParticleCap;
		editing.endPortalEyePlacementSize = defaults.endPortalEyePlacementSize;
		editing.endPortalEyePlacementOpacity = defaults.endPortalEyePlacementOpacity;
		editing.endPortalEyePlacementLifetimeSeconds = defaults.endPortalEyePlacementLifetimeSeconds;
		editing.endPortalEyePlacementSpread = defaults.endPortalEyePlacementSpread;
		editing.endPortalEyePlacementRise = defaults.endPortalEyePlacementRise;
		editing.endPortalRisingBurstEnabled = defaults.endPortalRisingBurstEnabled;
		editing.endPortalRisingBurstEmissive = defaults.endPortalRisingBurstEmissive;
		editing.endPortalRisingBurstParticleCap = defaults.endPortalRisingBurstParticleCap;
		editing.endPortalRisingBurstCount = defaults.endPortalRisingBurstCount;
		editing.endPortalRisingBurstSize = defaults.endPortalRisingBurstSize;
		editing.endPortalRisingBurstOpacity = defaults.endPortalRisingBurstOpacity;
		editing.endPortalRisingBurstLifetimeSeconds = defaults.endPortalRisingBurstLifetimeSeconds;
		editing.endPortalRisingBurstSpeed = defaults.endPortalRisingBurstSpeed;
		editing.endPortalRisingBurstRiseSpeed = defaults.endPortalRisingBurstRiseSpeed;
		editing.endPortalRisingBurstSpread = defaults.endPortalRisingBurstSpread;
		editing.endPortalRisingBurstWiggleAmplitude = defaults.endPortalRisingBurstWiggleAmplitude;
		editing.endPortalRisingBurstWiggleFrequency = defaults.endPortalRisingBurstWiggleFrequency;
		editing.endPortalLightRaysEnabled = defaults.endPortalLightRaysEnabled;
		editing.endPortalLightRaysEmissive = defaults.endPortalLightRaysEmissive;
		editing.endPortalLightRayParticleCap = defaults.endPortalLightRayParticleCap;
		editing.endPortalLightRayDensity = defaults.endPortalLightRayDensity;
		editing.endPortalLightRaySpawnRange = defaults.endPortalLightRaySpawnRange;
		editing.endPortalLightRaySize = defaults.endPortalLightRaySize;
		editing.endPortalLightRayXSize = defaults.endPortalLightRayXSize;
		editing.endPortalLightRayYSize = defaults.endPortalLightRayYSize;
		editing.endPortalLightRayOpacity = defaults.endPortalLightRayOpacity;
		editing.endPortalLightRayLifetimeSeconds = defaults.endPortalLightRayLifetimeSeconds;
		editing.endPortalLightRayRiseSpeed = defaults.endPortalLightRayRiseSpeed;
		editing.endPortalLightRayAnimationSpeed = defaults.endPortalLightRayAnimationSpeed;
		editing.endPortalLightRaySpawnSpread = defaults.endPortalLightRaySpawnSpread;
		editing.endPortalFirefliesEnabled = defaults.endPortalFirefliesEnabled;
		editing.endPortalFirefliesEmissive = defaults.endPortalFirefliesEmissive;
		editing.endPortalFireflyParticleCap = defaults.endPortalFireflyParticleCap;
		editing.endPortalFireflyDensity = defaults.endPortalFireflyDensity;
		editing.endPortalFireflySpawnRange = defaults.endPortalFireflySpawnRange;
		editing.endPortalFireflySize = defaults.endPortalFireflySize;
		editing.endPortalFireflyOpacity = defaults.endPortalFireflyOpacity;
		editing.endPortalFireflyLifetimeSeconds = defaults.endPortalFireflyLifetimeSeconds;
		editing.endPortalFireflyInitialRiseSpeed = defaults.endPortalFireflyInitialRiseSpeed;
		editing.endPortalFireflyRiseSpeed = defaults.endPortalFireflyRiseSpeed;
		editing.endPortalFireflySpeedVariation = defaults.endPortalFireflySpeedVariation;
		editing.endPortalFireflySpawnSpread = defaults.endPortalFireflySpawnSpread;
		editing.endPortalFireflyWiggleAmplitude = defaults.endPortalFireflyWiggleAmplitude;
		editing.endPortalFireflyWiggleFrequency = defaults.endPortalFireflyWiggleFrequency;
		// Rebuilding the widgets places slider handles and labels at the reset values.
		init();
		// Runs after the rebuild so the preview reflects every value that was just reset, not only
		// the one that was last touched.
		applyPreview();
	}

	/**
	 * Wraps the slider so its label shows the formatted stored value. The getter also supplies the
	 * initial handle position, and the slider is registered with its description for hover text.
	 */
	private void addSlider(int x, int y, int width, String label, double min, double max, double step,
	                       DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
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
			value -> formatValue(format, value)
		), description);
	}

	private void applyPreview() {
		// Sends the whole editing config each time. This is called after every toggle, every
		// slider change and every reset.
		ExperimentalConfigManager.preview(editing);
	}

	private static String onOff(boolean value) {
		return value ? "On" : "Off";
	}

	/**
	 * "%d" is treated as a special case because String.format rejects a double for %d, so the
	 * value is rounded to an int first (76.6 becomes "77"). Locale.ROOT keeps the decimal
	 * separator as "." whatever the system locale is.
	 */
	private static String formatValue(String format, double value) {
		if ("%d".equals(format)) {
			return String.format(Locale.ROOT, "%d", (int) Math.round(value));
		}
		return String.format(Locale.ROOT, format, value);
	}

	/**
	 * The method is generic and returns the widget it was given, so callers can keep the concrete
	 * Button type in their fields.
	 */
	private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
		describedWidgets.add(new DescribedWidget(widget, description));
		return addRenderableWidget(widget);
	}

	/**
	 * Uses half-open bounds: a widget at x 26 with width 136 matches mouseX from 26 to 161. Hidden
	 * widgets are skipped, and the first match in insertion order wins.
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
	 * Reserves room for the three-dot ellipsis before cutting the text. Math.max keeps the target
	 * width at zero or above when the available width is smaller than the ellipsis itself.
	 */
	private String trimToWidth(String text, int width) {
		if (this.font.width(text) <= width) {
			return text;
		}
		return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("..."))) + "...";
	}

	/**
	 * The tab that init builds and that the subtitle describes. The order of the constants does
	 * not matter; every use is by name.
	 */
	private enum Tab {
		BOXES,
		RISING_BURST,
		LIGHT_RAYS,
		FIREFLIES
	}

	/**
	 * Pairs a widget with the text shown while the mouse is over it.
	 */
	private record DescribedWidget(AbstractWidget widget, String description) {}

	/**
	 * Maps the slider's 0..1 position onto [min, max], snaps the result to step and writes it
	 * through setter. Its label is always read back through getter, so it shows the stored value
	 * rather than the raw handle position.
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
			// The base slider needs a 0..1 start value. A stored cap of 128 on the 0..256 slider
			// starts at 0.5. The message starts empty and is filled in by updateMessage.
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
			// Records the stored value before the base handler runs, to detect an arrow press that
			// changed nothing.
			double before = getter.getAsDouble();
			boolean handled = super.keyPressed(event);
			// A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
			if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
				// Moves the position by one step's share of the range. For Box Size (0.05 to 1.0,
				// step 0.01), that is 0.01/0.95 ≈ 0.0105.
				setValue(value + (event.isLeft() ? -step : step) / (max - min));
			}
			return handled;
		}

		@Override
		protected void updateMessage() {
			// Reads the clamped stored value rather than the slider position, so the label and the
			// config cannot disagree.
			double actual = actualValue();
			setMessage(Component.literal(label.getString() + ": " + formatter.apply(actual)));
		}

		@Override
		protected void applyValue() {
			// Converts the position to the setting's range, then snaps it. On the Placement Cap
			// slider (0 to 256, step 1), a position of 0.3 gives 76.8, which rounds to 77.
			double actual = min + value * (max - min);
			if (step > 0.0) {
				// The positive-step check avoids dividing by zero.
				actual = Math.round(actual / step) * step;
			}
			// Clamps after snapping, because rounding to a multiple of step can land just outside
			// [min, max].
			actual = Mth.clamp(actual, min, max);
			setter.accept(actual);
			// Moves the handle onto the snapped value. In the example above, 77/256 ≈ 0.3008
			// replaces 0.3.
			value = normalized(actual, min, max);
			// Pushes the preview on every change, so dragging updates the effect continuously.
			applyPreview();
		}

		private double actualValue() {
			// A stored value outside the slider range is clamped for display only; the config
			// field itself is not changed here.
			return Mth.clamp(getter.getAsDouble(), min, max);
		}

		/**
		 * Returns 0 when the range is empty or reversed, avoiding a division by zero or a negative
		 * span. Otherwise it clamps the result, so 300 on the 0..256 slider gives 1.0.
		 */
		private static double normalized(double actual, double min, double max) {
			if (max <= min) {
				return 0.0;
			}
			return Mth.clamp((actual - min) / (max - min), 0.0, 1.0);
		}
	}
}

/*
 * Builds a scrollable settings screen that edits the reactive-water fields of the given
 * ExperimentalConfig directly and sends every change to ExperimentalConfigManager.preview.
 * Controls are laid out in content coordinates starting at 0; screenY shifts them by contentTop
 * and the current scroll, and only rows that fit entirely inside the viewport become widgets, so
 * scrolling works by re-running init at the new offset. Each frame, extractRenderState first calls
 * tickUi, which eases scroll toward targetScroll and rebuilds the layout when it moves, then draws
 * the section labels, the summary meters, the sparkle burst and the scrollbar. The summary meters
 * are weighted sums of each setting's position within its slider range, so they follow the
 * settings rather than any runtime measurement. Toggle presses and the reset button also re-run
 * init, while slider drags only preview and flash a status message.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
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
 * Extends FixedScaleScreen; init calls applyFixedScaleDimensions before any layout arithmetic
 * reads width and height.
 */
public final class ExperimentalReactiveWaterConfigScreen extends FixedScaleScreen {
	private static final int PANEL_MARGIN = 18;
	/**
	 * Top edge of all three panels, leaving room above for the title at y 14 and the section
	 * subtitle at y 29; renderShell darkens the band down to 46.
	 */
	private static final int MAIN_TOP = 52;
	/**
	 * Space kept below the panels for the footer buttons, which sit at height - 29.
	 */
	private static final int BOTTOM_PAD = 38;
	/**
	 * Vertical advance between control rows; the last row of a section advances 36 instead, to
	 * leave a gap before the next header.
	 */
	private static final int ROW_GAP = 28;
	private static final int NAV_WIDTH = 156;
	private static final int SUMMARY_WIDTH = 174;
	private static final int PANEL_GAP = 10;
	/**
	 * Shared height of toggles, sliders, nav buttons and action buttons, and the size isVisibleY
	 * tests against.
	 */
	private static final int CONTROL_HEIGHT = 22;

	/**
	 * Screen that onClose switches back to.
	 */
	private final Screen parent;
	/**
	 * The screen keeps the caller's instance, so every control lambda writes straight into that
	 * object and preview receives the same object.
	 */
	private final ExperimentalConfig editing;
	/**
	 * Read only by resetDefaults, as the source of values to copy back into editing.
	 */
	private final ExperimentalConfig defaults;
	/**
	 * Rebuilt on each init in the same order the widgets are added; hoverDescription scans it to
	 * choose the hint text.
	 */
	private final List<DescribedWidget> describedWidgets = new ArrayList<>();
	/**
	 * Section titles and descriptions, drawn by hand in extractRenderState because they are not
	 * widgets; only those inside the viewport are stored.
	 */
	private final List<Label> labels = new ArrayList<>();
	/**
	 * One anchor per section in content coordinates, recorded even when the header is scrolled out
	 * of view, so nav buttons and activeSection always have every section to work with.
	 */
	private final List<SectionAnchor> sectionAnchors = new ArrayList<>();
	/**
	 * Offset the layout is currently built at; only tickUi and init change it, and each change is
	 * followed by a rebuild.
	 */
	private int scroll;
	/**
	 * Offset that scrolling and nav buttons request; tickUi moves scroll toward it a fraction per
	 * frame.
	 */
	private int targetScroll;
	/**
	 * Total laid-out content height including the trailing padding added at the end of init;
	 * maxScroll is derived from it.
	 */
	private int contentHeight;
	/**
	 * Viewport bounds in screen coordinates; contentTop is where content Y 0 lands when scroll is
	 * 0.
	 */
	private int contentTop;
	private int contentBottom;
	private int contentX;
	private int contentWidth;
	private int navX;
	private int navY;
	private int navHeight;
	private int summaryX;
	private int summaryY;
	private int summaryHeight;
	/**
	 * Accumulated real-time ticks, used only to rotate the sparkle ring.
	 */
	private float ticks;
	private String status = "";
	/**
	 * Countdown decremented once per tickUi call, so the status lasts 90 rendered frames rather
	 * than a fixed time.
	 */
	private int statusTicks;
	/**
	 * Counts down from 24; renderSparkles turns it into a 1-to-0 life fraction.
	 */
	private int sparkleTicks;
	private int sparkleAccent = 0xFF73D7FF;

	/**
	 * Construction goes through create, which returns the instance typed as a plain Screen.
	 */
	private ExperimentalReactiveWaterConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		super(Component.literal("Reactive Water"));
		this.parent = parent;
		this.editing = editing;
		this.defaults = defaults;
	}

	public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		return new ExperimentalReactiveWaterConfigScreen(parent, editing, defaults);
	}

	/**
	 * Serves as both first-time setup and every later re-layout: it is called when the screen
	 * opens and on resize, and also from tickUi after a scroll step, from toggle presses and from
	 * resetDefaults.
	 */
	@Override
	protected void init() {
		applyFixedScaleDimensions();
		// All three lists are cleared together with the widgets; without this each re-run would
		// stack duplicate controls, labels and anchors.
		clearWidgets();
		describedWidgets.clear();
		labels.clear();
		sectionAnchors.clear();
		navX = PANEL_MARGIN;
		navY = MAIN_TOP;
		// The nav, content and summary panels all share this height, so they line up top and
		// bottom.
		navHeight = height - MAIN_TOP - BOTTOM_PAD;
		summaryY = MAIN_TOP;
		summaryHeight = navHeight;
		summaryX = width - PANEL_MARGIN - SUMMARY_WIDTH;
		contentX = navX + NAV_WIDTH + PANEL_GAP;
		// For example, at width 800 summaryX is 608, contentX is 184 and the width is 608 - 10 -
		// 184 = 414; the 330 floor takes over once the screen is narrower than 716.
		contentWidth = Math.max(330, summaryX - PANEL_GAP - contentX);
		contentTop = MAIN_TOP + 12;
		// The viewport stops 10 pixels above the panel's bottom edge and starts 12 below its top,
		// matching the divider lines drawn in renderShell.
		contentBottom = height - BOTTOM_PAD - 10;
		int gap = 10;
		// Two columns with a 14-pixel inset on each side and a 10-pixel gap between them, e.g. a
		// content width of 414 gives (414 - 28 - 10) / 2 = 188, never less than 130.
		int columnWidth = Math.max(130, (contentWidth - 28 - gap) / 2);
		int leftX = contentX + 14;
		int rightX = leftX + columnWidth + gap;
		// Running layout cursor in content coordinates; each add call converts it with screenY,
		// and add calls for rows outside the viewport return without adding anything.
		int contentY = 0;

		// section records the anchor, adds the header labels and returns the cursor moved 30
		// pixels down, past the header.
		contentY = section(contentY, Section.CORE);
		// Toggles take a getter and a flip action instead of a setter; ToggleButton reads the
		// getter on every draw, so the label always shows the current field.
		addToggle(leftX, screenY(contentY), columnWidth, "Reactive Water", () -> editing.reactiveWaterEnabled, () -> editing.reactiveWaterEnabled = !editing.reactiveWaterEnabled, 0xFF73D7FF, "Paints and simulates temporary ripple and foam masks on nearby water blocks.");
		addToggle(rightX, screenY(contentY), columnWidth, "Pixel Style", () -> editing.reactiveWaterPixelatedStyle, () -> editing.reactiveWaterPixelatedStyle = !editing.reactiveWaterPixelatedStyle, 0xFFFFD66B, "Switches between smooth wake masks and chunky pixel-art wake bands.");
		contentY += ROW_GAP;
		// Slider arguments are min, max, step and display format; the step is applied by
		// LabeledSlider.applyValue before the setter writes into editing.
		addSlider(leftX, screenY(contentY), columnWidth, "Range", 8.0D, 128.0D, 1.0D, () -> editing.reactiveWaterRange, value -> editing.reactiveWaterRange = value, "%.0f", "How far active simulated water cells can remain around the player.");
		addSlider(rightX, screenY(contentY), columnWidth, "Speed Threshold", 0.0D, 0.7D, 0.005D, () -> editing.reactiveWaterSpeedThreshold, value -> editing.reactiveWaterSpeedThreshold = value, "%.3f", "Minimum water movement speed before the mask is painted.");
		contentY += 36;

		contentY = section(contentY, Section.WAKE);
		addSlider(leftX, screenY(contentY), columnWidth, "Wake Strength", 0.0D, 8.0D, 0.05D, () -> editing.reactiveWaterWakeStrength, value -> editing.reactiveWaterWakeStrength = value, "%.2f", "How hard movement pushes energy into the ripple simulation.");
		addSlider(rightX, screenY(contentY), columnWidth, "Foam Strength", 0.0D, 8.0D, 0.05D, () -> editing.reactiveWaterFoamStrength, value -> editing.reactiveWaterFoamStrength = value, "%.2f", "How much pale crest color is created from strong movement.");
		contentY += ROW_GAP;
		addSlider(leftX, screenY(contentY), columnWidth, "Wake Opacity", 0.0D, 1.5D, 0.01D, () -> editing.reactiveWaterOpacity, value -> editing.reactiveWaterOpacity = value, "%.2f", "Visibility of the biome-colored ripple and contour bands.");
		addSlider(rightX, screenY(contentY), columnWidth, "Foam Opacity", 0.0D, 1.5D, 0.01D, () -> editing.reactiveWaterFoamOpacity, value -> editing.reactiveWaterFoamOpacity = value, "%.2f", "Visibility of the pale moving crest highlights.");
		contentY += ROW_GAP;
		addSlider(leftX, screenY(contentY), columnWidth, "Boat Mult", 0.0D, 8.0D, 0.05D, () -> editing.reactiveWaterBoatMultiplier, value -> editing.reactiveWaterBoatMultiplier = value, "%.2f", "Boat-only wake force and foam intensity. Boat Wake Size and Length control its footprint separately.");
		addSlider(rightX, screenY(contentY), columnWidth, "Swim Mult", 0.0D, 4.0D, 0.05D, () -> editing.reactiveWaterSwimMultiplier, value -> editing.reactiveWaterSwimMultiplier = value, "%.2f", "Wake strength and brush size for swimming without a boat.");
		contentY += ROW_GAP;
		addSlider(leftX, screenY(contentY), columnWidth, "Boat Wake Size", 0.2D, 1.25D, 0.01D, () -> editing.reactiveWaterBoatWakeSize, value -> editing.reactiveWaterBoatWakeSize = value, "%.2f", "Boat-only width scale for the simulated wake brushes. Swimming wakes are unaffected.");
		addSlider(rightX, screenY(contentY), columnWidth, "Boat Wake Length", 0.3D, 1.5D, 0.01D, () -> editing.reactiveWaterBoatWakeLength, value -> editing.reactiveWaterBoatWakeLength = value, "%.2f", "Boat-only length scale for the simulated trail behind the hull. Swimming wakes are unaffected.");
		contentY += 36;

		contentY = section(contentY, Section.FLOW);
		addSlider(leftX, screenY(contentY), columnWidth, "Wave Spread", 0.0D, 0.42D, 0.005D, () -> editing.reactiveWaterSpread, value -> editing.reactiveWaterSpread = value, "%.3f", "How much the simulated mask spreads to neighboring pixels.");
		addSlider(rightX, screenY(contentY), columnWidth, "Decay", 0.70D, 0.995D, 0.001D, () -> editing.reactiveWaterDecay, value -> editing.reactiveWaterDecay = value, "%.3f", "How long ripples keep moving. Higher values linger longer.");
		contentY += ROW_GAP;
		addSlider(leftX, screenY(contentY), columnWidth, "Side Wake", 0.0D, 2.5D, 0.01D, () -> editing.reactiveWaterSideWakeStrength, value -> editing.reactiveWaterSideWakeStrength = value, "%.2f", "Adds rounded side displacement lobes around the main wake trail.");
		addSlider(rightX, screenY(contentY), columnWidth, "Side Width", 0.05D, 2.0D, 0.01D, () -> editing.reactiveWaterSideWakeWidth, value -> editing.reactiveWaterSideWakeWidth = value, "%.2f", "How far the side wake lobes spread from the center trail.");
		contentY += ROW_GAP;
		addSlider(leftX, screenY(contentY), columnWidth, "Cell Lifetime", 0.35D, 12.0D, 0.05D, () -> editing.reactiveWaterCellLifetimeSeconds, value -> editing.reactiveWaterCellLifetimeSeconds = value, "%.2fs", "How long inactive water cells are kept alive after the last disturbance.");
		contentY += 36;

		contentY = section(contentY, Section.PIXEL);
		// Integer fields are rounded on write and use the "%d" format, which formatValue handles
		// separately because the slider always reports a double.
		addSlider(leftX, screenY(contentY), columnWidth, "Bands", 2.0D, 9.0D, 1.0D, () -> editing.reactiveWaterBandCount, value -> editing.reactiveWaterBandCount = (int) Math.round(value), "%d", "Number of chunky color steps used by Pixel Style.");
		addSlider(rightX, screenY(contentY), columnWidth, "Band Hard", 0.0D, 1.0D, 0.01D, () -> editing.reactiveWaterBandHardness, value -> editing.reactiveWaterBandHardness = value, "%.2f", "How hard the Pixel Style transitions are between wake color bands.");
		contentY += ROW_GAP;
		addSlider(leftX, screenY(contentY), columnWidth, "Foam Cutoff", 0.02D, 1.0D, 0.01D, () -> editing.reactiveWaterFoamThreshold, value -> editing.reactiveWaterFoamThreshold = value, "%.2f", "How strong a wake must be before it gains a pale crest in Pixel Style.");
		addSlider(rightX, screenY(contentY), columnWidth, "Water Tint", 0.0D, 1.0D, 0.01D, () -> editing.reactiveWaterWaterTintMix, value -> editing.reactiveWaterWaterTintMix = value, "%.2f", "How much biome water color is mixed into Pixel Style wake bands.");
		contentY += ROW_GAP;
		addSlider(leftX, screenY(contentY), columnWidth, "Colorful", 0.0D, 1.0D, 0.01D, () -> editing.reactiveWaterColorfulness, value -> editing.reactiveWaterColorfulness = value, "%.2f", "How much cyan/blue/grey color variation the Pixel Style bands use.");
		addSlider(rightX, screenY(contentY), columnWidth, "Dither", 0.0D, 0.35D, 0.005D, () -> editing.reactiveWaterDither, value -> editing.reactiveWaterDither = value, "%.3f", "Stable per-pixel variation that breaks up perfectly smooth wake bands.");
		contentY += ROW_GAP;
		addSlider(leftX, screenY(contentY), columnWidth, "Mask Blur", 0.0D, 1.0D, 0.01D, () -> editing.reactiveWaterRenderBlur, value -> editing.reactiveWaterRenderBlur = value, "%.2f", "Softens the rendered water mask. Lower values keep more pixel-art detail.");
		contentY += 36;

		contentY = section(contentY, Section.SPLASH);
		addToggle(leftX, screenY(contentY), columnWidth, "Entry Splash Ring", () -> editing.reactiveWaterSplashEnabled, () -> editing.reactiveWaterSplashEnabled = !editing.reactiveWaterSplashEnabled, 0xFF9BE8D8, "Paints a circular splash ring when the local player enters water with enough downward speed.");
		addSlider(rightX, screenY(contentY), columnWidth, "Entry Strength", 0.0D, 4.0D, 0.05D, () -> editing.reactiveWaterSplashStrength, value -> editing.reactiveWaterSplashStrength = value, "%.2f", "How much ripple and foam the player-entry splash ring creates.");
		contentY += ROW_GAP;
		addSlider(leftX, screenY(contentY), columnWidth, "Entry Radius", 0.25D, 4.0D, 0.05D, () -> editing.reactiveWaterSplashRadius, value -> editing.reactiveWaterSplashRadius = value, "%.2f", "How wide the circular player-entry splash ring is.");
		addSlider(rightX, screenY(contentY), columnWidth, "Entry Fall Speed", 0.02D, 1.25D, 0.01D, () -> editing.reactiveWaterSplashMinFallSpeed, value -> editing.reactiveWaterSplashMinFallSpeed = value, "%.2f", "Minimum downward speed needed to create a player-entry splash ring.");
		contentY += ROW_GAP;
		addSlider(leftX, screenY(contentY), columnWidth, "Boat Spawn Speed", 0.0D, 0.45D, 0.01D, () -> editing.reactiveWaterBoatSplashSpeedThreshold, value -> editing.reactiveWaterBoatSplashSpeedThreshold = value, "%.2f", "How fast a boat must move before bow splash particles start spawning.");
		addSlider(rightX, screenY(contentY), columnWidth, "Boat Density", 0.0D, 2.0D, 0.05D, () -> editing.reactiveWaterBoatSplashDensity, value -> editing.reactiveWaterBoatSplashDensity = value, "%.2f", "How many bow splash particle pairs fast boats emit over time.");
		contentY += ROW_GAP;
		// At 0 the particle cap reaches the bottom of both its slider and its share of splashCost.
		addSlider(leftX, screenY(contentY), columnWidth, "Boat Particle Cap", 0.0D, 100.0D, 1.0D, () -> editing.reactiveWaterBoatSplashParticleCap, value -> editing.reactiveWaterBoatSplashParticleCap = (int) Math.round(value), "%d", "Maximum active boat splash particles. Set to 0 to stop them from spawning.");
		addSlider(rightX, screenY(contentY), columnWidth, "Boat Splash Size", 0.15D, 2.5D, 0.05D, () -> editing.reactiveWaterBoatSplashSize, value -> editing.reactiveWaterBoatSplashSize = value, "%.2f", "Size of the animated billboard splashes kicked up by fast boats.");
		contentY += ROW_GAP;
		addSlider(leftX, screenY(contentY), columnWidth, "Boat Anim Speed", 0.05D, 3.0D, 0.05D, () -> editing.reactiveWaterBoatSplashAnimationSpeed, value -> editing.reactiveWaterBoatSplashAnimationSpeed = value, "%.2f", "How quickly the boat splash sprite animation plays.");
		addSlider(rightX, screenY(contentY), columnWidth, "Boat Bow Offset", 0.0D, 3.0D, 0.05D, () -> editing.reactiveWaterBoatSplashForwardOffset, value -> editing.reactiveWaterBoatSplashForwardOffset = value, "%.2f", "How far in front of the boat the airborne splash lanes begin.");
		contentY += ROW_GAP;
		addSlider(leftX, screenY(contentY), columnWidth, "Boat Splash Opacity", 0.0D, 1.0D, 0.01D, () -> editing.reactiveWaterBoatSplashOpacity, value -> editing.reactiveWaterBoatSplashOpacity = value, "%.2f", "Opacity of the animated billboard splashes kicked up by fast boats.");
		addSlider(rightX, screenY(contentY), columnWidth, "Boat Lifetime", 0.0D, 2.5D, 0.05D, () -> editing.reactiveWaterBoatSplashFadeSeconds, value -> editing.reactiveWaterBoatSplashFadeSeconds = value, "%.2fs", "Total lifetime of each boat splash particle. This controls how long it exists, independent of animation speed.");
		contentY += ROW_GAP;
		addSlider(leftX, screenY(contentY), columnWidth, "Boat Push", 0.0D, 2.0D, 0.05D, () -> editing.reactiveWaterBoatSplashPushStrength, value -> editing.reactiveWaterBoatSplashPushStrength = value, "%.2f", "How hard boat splash particles are pushed forward away from the bow.");
		addSlider(rightX, screenY(contentY), columnWidth, "Boat Spread", 0.0D, 1.5D, 0.05D, () -> editing.reactiveWaterBoatSplashSpread, value -> editing.reactiveWaterBoatSplashSpread = value, "%.2f", "How wide across the bow splashes can spawn, plus some forward direction randomness.");
		contentY += ROW_GAP;
		addSlider(leftX, screenY(contentY), columnWidth, "Boat Gravity", 0.1D, 4.0D, 0.05D, () -> editing.reactiveWaterBoatSplashGravity, value -> editing.reactiveWaterBoatSplashGravity = value, "%.2f", "How quickly airborne boat splashes fall back down and rebound from the water.");
		addSlider(rightX, screenY(contentY), columnWidth, "Boat Lift", 0.0D, 4.0D, 0.05D, () -> editing.reactiveWaterBoatSplashLift, value -> editing.reactiveWaterBoatSplashLift = value, "%.2f", "How much upward velocity bow splash particles get when they spawn.");
		contentY += 36;

		contentY = section(contentY, Section.PERFORMANCE);
		// The cell cap carries the largest weight in loadCost, 0.35 of the Load meter.
		addSlider(leftX, screenY(contentY), columnWidth, "Cell Cap", 0.0D, 4096.0D, 1.0D, () -> editing.reactiveWaterCellCap, value -> editing.reactiveWaterCellCap = (int) Math.round(value), "%d", "Maximum active water cells that can hold simulated wake masks.");
		addSlider(rightX, screenY(contentY), columnWidth, "Resolution", 8.0D, 32.0D, 1.0D, () -> editing.reactiveWaterResolution, value -> editing.reactiveWaterResolution = (int) Math.round(value), "%d", "Pixel grid per water block. Higher values look smoother and cost more.");
		contentY += 36;

		// Pads the content so maxScroll equals the last anchor: 66 is the 30-pixel header plus the
		// 36-pixel row after the PERFORMANCE anchor, so content ends at that anchor plus the
		// viewport height; a viewport of 300 adds 234.
		int viewportHeight = contentBottom - contentTop;
		contentY += Math.max(0, viewportHeight - (CONTROL_HEIGHT + 44));
		contentHeight = Math.max(0, contentY);
		// Both offsets are clamped again after contentHeight is known, because a resize can shrink
		// maxScroll below a stored offset.
		scroll = Mth.clamp(scroll, 0, maxScroll());
		targetScroll = Mth.clamp(targetScroll, 0, maxScroll());

		// Nav and footer buttons use fixed screen positions and skip the viewport test, so
		// scrolling never hides them.
		addSectionButtons();
		addFooterButtons();
	}

	/**
	 * The panels belong to the background pass, so the backdrop from super is drawn first and the
	 * panels go over it.
	 */
	@Override
	public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
		renderShell(guiGraphics);
	}

	/**
	 * tickUi runs before super so that any rebuild caused by scrolling takes effect before this
	 * frame's widgets are drawn; labels, summary, sparkles and scrollbar are drawn after the
	 * widgets and so appear on top.
	 */
	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		tickUi();
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
		guiGraphics.centeredText(font, activeSection().title + " controls", width / 2, 29, activeSection().accent);
		for (Label label : labels) {
			guiGraphics.text(font, label.text, label.x, label.y, label.color, false);
		}
		renderSummary(guiGraphics, mouseX, mouseY);
		renderSparkles(guiGraphics);
		renderScrollbar(guiGraphics);
		// The status stays visible until its countdown reaches 0, and a blank status is never
		// drawn.
		if (!status.isBlank() && statusTicks > 0) {
			guiGraphics.text(font, status, navX, height - 50, 0xFFAAFFAA);
		}
	}

	/**
	 * When the content fits in the viewport the event goes to super; otherwise each notch moves
	 * the target by 52 pixels (verticalAmount 1 lowers targetScroll by 52) and the event is
	 * consumed.
	 */
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		if (maxScroll() <= 0) return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
		targetScroll = Mth.clamp(targetScroll - (int) Math.round(verticalAmount * 52.0D), 0, maxScroll());
		return true;
	}

	/**
	 * Switches back to the parent screen instead of closing to the game.
	 */
	@Override
	public void onClose() {
		Minecraft.getInstance().gui.setScreen(parent);
	}

	/**
	 * Runs once per rendered frame. The 0.1 floor on the delta keeps the sparkle ring turning even
	 * when the reported delta is near zero.
	 */
	private void tickUi() {
		float delta = Math.max(0.1F, Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks());
		ticks += delta;
		if (statusTicks > 0) statusTicks--;
		if (sparkleTicks > 0) sparkleTicks--;
		// Eases 35% of the remaining distance per frame, e.g. 0 toward 100 gives 35, then 58, and
		// so on; once the next value is within 0.75 of the target it snaps, so 99 goes straight to
		// 100 instead of creeping.
		if (scroll != targetScroll) {
			float next = Mth.lerp(0.35F, scroll, targetScroll);
			int resolved = Math.abs(next - targetScroll) < 0.75F ? targetScroll : Math.round(next);
			// The full rebuild through init runs only when the whole-pixel offset actually
			// changes, because it recreates every widget.
			if (resolved != scroll) {
				scroll = Mth.clamp(resolved, 0, maxScroll());
				init();
			}
		}
	}

	/**
	 * The anchor is stored before any visibility test, so nav jumps work for headers that are
	 * off-screen; addLabel then drops the labels if they fall outside the viewport.
	 */
	private int section(int contentY, Section section) {
		int y = screenY(contentY);
		sectionAnchors.add(new SectionAnchor(section, contentY));
		addLabel(section.title, contentX + 16, y + 8, section.accent);
		addLabel(section.description, contentX + 96, y + 9, 0xFF9FAAB5);
		return contentY + 30;
	}

	/**
	 * Rows not fully inside the viewport are skipped entirely rather than clipped. On press the
	 * field flips, the config is previewed, the status flashes and the layout is rebuilt.
	 */
	private void addToggle(int x, int y, int width, String label, BooleanSupplier getter, Runnable toggle, int accent, String description) {
		if (!isVisibleY(y)) return;
		addDescribedWidget(new ToggleButton(x, y, width, CONTROL_HEIGHT, label, getter, () -> {
			toggle.run();
			applyPreview();
			flashStatus("Custom water tuning", accent);
			init();
		}, accent), description);
	}

	/**
	 * Unlike toggles, slider changes do not re-run init, so a slider being dragged stays the same
	 * widget object for the whole drag.
	 */
	private void addSlider(int x, int y, int width, String label, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
		if (!isVisibleY(y)) return;
		addDescribedWidget(new LabeledSlider(x, y, width, label, min, max, step, getter, setter, format, () -> {
			applyPreview();
			flashStatus("Custom water tuning", 0xFF73D7FF);
		}), description);
	}

	/**
	 * Uses the same viewport gate as the other controls and registers the button with a hover
	 * description.
	 */
	private void addAction(int x, int y, int width, String label, int accent, Button.OnPress onPress, String description) {
		if (!isVisibleY(y)) return;
		addDescribedWidget(new ActionButton(x, y, width, CONTROL_HEIGHT, Component.literal(label), accent, onPress), description);
	}

	/**
	 * Visibility is tested against the font line height instead of CONTROL_HEIGHT, so a header can
	 * show while the row below it is hidden.
	 */
	private void addLabel(String text, int x, int y, int color) {
		if (isLabelVisibleY(y)) labels.add(new Label(text, x, y, color));
	}

	/**
	 * One button per Section in enum order at a 25-pixel pitch (22 high plus 3 of gap), starting
	 * 49 pixels into the nav panel below the panel headings at 14 and 28; these buttons carry no
	 * hover description.
	 */
	private void addSectionButtons() {
		int x = navX + 10;
		int y = navY + 49;
		int width = NAV_WIDTH - 20;
		for (Section section : Section.values()) {
			addRenderableWidget(new SectionNavButton(x, y, width, CONTROL_HEIGHT, section));
			y += 25;
		}
	}

	/**
	 * The two buttons span from the content panel's left edge to the summary panel's right edge,
	 * e.g. at width 800 the available width is 608 + 174 - 184 = 598, giving buttons of min(170,
	 * 295) = 170 at x 184 and x 612.
	 */
	private void addFooterButtons() {
		int footerY = height - 29;
		int buttonGap = 8;
		int availableWidth = (summaryX + SUMMARY_WIDTH) - contentX;
		int buttonWidth = Math.min(170, (availableWidth - buttonGap) / 2);
		int leftX = contentX;
		int rightX = (summaryX + SUMMARY_WIDTH) - buttonWidth;
		addRenderableWidget(new ActionButton(leftX, footerY, buttonWidth, 20, Component.literal("Reset Reactive Water"), 0xFFFFD66B, button -> resetDefaults()));
		addRenderableWidget(new ActionButton(rightX, footerY, buttonWidth, 20, Component.literal("Back"), 0xFF8FA9BC, button -> onClose()));
	}

	/**
	 * Example: contentTop 64, content Y 58 and scroll 20 give screen Y 102.
	 */
	private int screenY(int contentY) {
		return contentTop + contentY - scroll;
	}

	/**
	 * The whole control height must fit between the viewport bounds for the row to be created.
	 */
	private boolean isVisibleY(int y) {
		return y >= contentTop && y + CONTROL_HEIGHT <= contentBottom;
	}

	private boolean isLabelVisibleY(int y) {
		return y >= contentTop && y + font.lineHeight <= contentBottom;
	}

	/**
	 * Returns 0 when the content fits, which turns off wheel handling and the scrollbar.
	 */
	private int maxScroll() {
		return Math.max(0, contentHeight - (contentBottom - contentTop));
	}

	/**
	 * Sets only the target, so nav jumps ease like wheel scrolling; the clamp means anchors past
	 * maxScroll stop at the end of the content.
	 */
	private void scrollToSection(Section section) {
		for (SectionAnchor anchor : sectionAnchors) {
			if (anchor.section == section) {
				targetScroll = Mth.clamp(anchor.contentY, 0, maxScroll());
				return;
			}
		}
	}

	/**
	 * Anchors are in layout order, so the last one at or above scroll + 8 wins; the 8-pixel lead
	 * marks a section active just before its header reaches the top. CORE sits at 0 and is also
	 * the fallback when no anchors exist.
	 */
	private Section activeSection() {
		Section active = Section.CORE;
		for (SectionAnchor anchor : sectionAnchors) {
			if (scroll + 8 >= anchor.contentY) active = anchor.section;
		}
		return active;
	}

	/**
	 * Sends the entire editing object, not just the changed field.
	 */
	private void applyPreview() {
		ExperimentalConfigManager.preview(editing);
	}

	/**
	 * Copies only the reactive-water fields, one by one, from defaults; any setting added to the
	 * controls must also be added here or Reset will skip it. Other ExperimentalConfig fields are
	 * left as they are.
	 */
	private void resetDefaults() {
		editing.reactiveWaterEnabled = defaults.reactiveWaterEnabled;
		editing.reactiveWaterCellCap = defaults.reactiveWaterCellCap;
		editing.reactiveWaterResolution = defaults.reactiveWaterResolution;
		editing.reactiveWaterRange = defaults.reactiveWaterRange;
		editing.reactiveWaterSpeedThreshold = defaults.reactiveWaterSpeedThreshold;
		editing.reactiveWaterWakeStrength = defaults.reactiveWaterWakeStrength;
		editing.reactiveWaterFoamStrength = defaults.reactiveWaterFoamStrength;
		editing.reactiveWaterOpacity = defaults.reactiveWaterOpacity;
		editing.reactiveWaterFoamOpacity = defaults.reactiveWaterFoamOpacity;
		editing.reactiveWaterSpread = defaults.reactiveWaterSpread;
		editing.reactiveWaterDecay = defaults.reactiveWaterDecay;
		editing.reactiveWaterCellLifetimeSeconds = defaults.reactiveWaterCellLifetimeSeconds;
		editing.reactiveWaterBoatMultiplier = defaults.reactiveWaterBoatMultiplier;
		editing.reactiveWaterBoatWakeSize = defaults.reactiveWaterBoatWakeSize;
		editing.reactiveWaterBoatWakeLength = defaults.reactiveWaterBoatWakeLength;
		editing.reactiveWaterSwimMultiplier = defaults.reactiveWaterSwimMultiplier;
		editing.reactiveWaterRenderBlur = defaults.reactiveWaterRenderBlur;
		editing.reactiveWaterPixelatedStyle = defaults.reactiveWaterPixelatedStyle;
		editing.reactiveWaterBandCount = defaults.reactiveWaterBandCount;
		editing.reactiveWaterBandHardness = defaults.reactiveWaterBandHardness;
		editing.reactiveWaterFoamThreshold = defaults.reactiveWaterFoamThreshold;
		editing.reactiveWaterWaterTintMix = defaults.reactiveWaterWaterTintMix;
		editing.reactiveWaterColorfulness = defaults.reactiveWaterColorfulness;
		editing.reactiveWaterDither = defaults.reactiveWaterDither;
		editing.reactiveWaterSplashEnabled = defaults.reactiveWaterSplashEnabled;
		editing.reactiveWaterSplashStrength = defaults.reactiveWaterSplashStrength;
		editing.reactiveWaterSplashRadius = defaults.reactiveWaterSplashRadius;
		editing.reactiveWaterSplashMinFallSpeed = defaults.reactiveWaterSplashMinFallSpeed;
		editing.reactiveWaterSideWakeStrength = defaults.reactiveWaterSideWakeStrength;
		editing.reactiveWaterSideWakeWidth = defaults.reactiveWaterSideWakeWidth;
		editing.reactiveWaterBoatSplashSize = defaults.reactiveWaterBoatSplashSize;
		editing.reactiveWaterBoatSplashAnimationSpeed = defaults.reactiveWaterBoatSplashAnimationSpeed;
		editing.reactiveWaterBoatSplashFadeSeconds = defaults.reactiveWaterBoatSplashFadeSeconds;
		editing.reactiveWaterBoatSplashPushStrength = defaults.reactiveWaterBoatSplashPushStrength;
		editing.reactiveWaterBoatSplashSpread = defaults.reactiveWaterBoatSplashSpread;
		editing.reactiveWaterBoatSplashSpeedThreshold = defaults.reactiveWaterBoatSplashSpeedThreshold;
		editing.reactiveWaterBoatSplashDensity = defaults.reactiveWaterBoatSplashDensity;
		editing.reactiveWaterBoatSplashParticleCap = defaults.reactiveWaterBoatSplashParticleCap;
		editing.reactiveWaterBoatSplashLift = defaults.reactiveWaterBoatSplashLift;
		editing.reactiveWaterBoatSplashGravity = defaults.reactiveWaterBoatSplashGravity;
		editing.reactiveWaterBoatSplashForwardOffset = defaults.reactiveWaterBoatSplashForwardOffset;
		editing.reactiveWaterBoatSplashOpacity = defaults.reactiveWaterBoatSplashOpacity;
		// Preview and rebuild run after all fields are copied, so the preview sees one consistent
		// state and the rebuilt sliders show the reset values.
		applyPreview();
		flashStatus("Reactive water reset", 0xFFFFD66B);
		init();
	}

	/**
	 * Showing a status also restarts the sparkle burst in the given accent color: the text lasts
	 * 90 frames and the burst 24.
	 */
	private void flashStatus(String status, int accent) {
		this.status = status;
		this.statusTicks = 90;
		this.sparkleTicks = 24;
		this.sparkleAccent = accent;
	}

	/**
	 * Draws the darkened header band, the three panel frames, faint divider lines just outside the
	 * content viewport and the fixed headings of the nav and summary panels.
	 */
	private void renderShell(GuiGraphicsExtractor guiGraphics) {
		guiGraphics.fill(0, 0, width, 46, 0xAA06101A);
		drawPanel(guiGraphics, navX, navY, navX + NAV_WIDTH, navY + navHeight, 0xEE0B111A, 0x668FA9BC);
		drawPanel(guiGraphics, contentX, navY, contentX + contentWidth, navY + navHeight, 0xE80B111A, 0x668FA9BC);
		drawPanel(guiGraphics, summaryX, summaryY, summaryX + SUMMARY_WIDTH, summaryY + summaryHeight, 0xEE0B111A, 0x668FA9BC);
		guiGraphics.fill(contentX, contentTop - 8, contentX + contentWidth, contentTop - 7, 0x3373D7FF);
		guiGraphics.fill(contentX, contentBottom + 4, contentX + contentWidth, contentBottom + 5, 0x2273D7FF);
		guiGraphics.text(font, "Water Studio", navX + 12, navY + 14, 0xFFFFFFFF, false);
		guiGraphics.text(font, "Wakes and splash", navX + 12, navY + 28, 0xFF9FAAB5, false);
		guiGraphics.text(font, "Reactive summary", summaryX + 12, summaryY + 14, 0xFFFFFFFF, false);
		guiGraphics.text(font, "Current settings and status", summaryX + 12, summaryY + 28, 0xFF9FAAB5, false);
	}

	/**
	 * Stacks four meters at a 35-pixel pitch, then the on/off state, the renderer chip and a hint
	 * of up to five wrapped lines taken from the hovered control, or from the active section's
	 * description when nothing is hovered.
	 */
	private void renderSummary(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
		int x = summaryX + 12;
		int y = summaryY + 52;
		int width = SUMMARY_WIDTH - 24;
		renderMeter(guiGraphics, x, y, width, "Wake", wakeCost(), 0xFF73D7FF);
		y += 35;
		renderMeter(guiGraphics, x, y, width, "Pixel", pixelCost(), 0xFFFFD66B);
		y += 35;
		renderMeter(guiGraphics, x, y, width, "Splash", splashCost(), 0xFF9BE8D8);
		y += 35;
		renderMeter(guiGraphics, x, y, width, "Load", loadCost(), 0xFFFF8F8F);
		y += 43;
		guiGraphics.text(font, "Active", x, y, 0xFF9FAAB5, false);
		guiGraphics.text(font, editing.reactiveWaterEnabled ? "Reactive water on" : "Reactive water off", x, y + 12, editing.reactiveWaterEnabled ? 0xFF73D7FF : 0xFFFF8F8F, false);
		y += 32;
		renderChangedChip(guiGraphics, x, y, width);
		y += 32;
		String help = hoverDescription(mouseX, mouseY);
		if (help.isBlank()) help = activeSection().description;
		guiGraphics.text(font, "Hint", x, y, 0xFF9FAAB5, false);
		y += 13;
		for (String line : wrap(help, width, 5)) {
			guiGraphics.text(font, line, x, y, 0xFFBDBDBD, false);
			y += 11;
		}
	}

	/**
	 * The value is clamped to 0..1 before its label, color and bar width are chosen, e.g. 0.5 on a
	 * 150-pixel bar fills 75 pixels and shows "Heavy" in yellow.
	 */
	private void renderMeter(GuiGraphicsExtractor guiGraphics, int x, int y, int width, String label, float value, int accent) {
		value = Mth.clamp(value, 0.0F, 1.0F);
		guiGraphics.text(font, label, x, y, 0xFFE8EDF5, false);
		guiGraphics.text(font, costLabel(value), x + width - font.width(costLabel(value)), y, costColor(value), false);
		int barY = y + 13;
		guiGraphics.fill(x, barY, x + width, barY + 7, 0xFF111722);
		guiGraphics.fill(x, barY, x + Math.round(width * value), barY + 7, accent);
		guiGraphics.fill(x, barY, x + width, barY + 1, 0x44FFFFFF);
	}

	/**
	 * Shows which wake renderer the Pixel Style toggle currently selects, with a matching accent
	 * stripe.
	 */
	private void renderChangedChip(GuiGraphicsExtractor guiGraphics, int x, int y, int width) {
		int color = editing.reactiveWaterPixelatedStyle ? 0xFFFFD66B : 0xFF9BE8D8;
		guiGraphics.fill(x, y, x + width, y + 18, 0x66111722);
		guiGraphics.fill(x, y, x + 3, y + 18, color);
		String text = editing.reactiveWaterPixelatedStyle ? "Pixel wake renderer" : "Smooth wake renderer";
		guiGraphics.text(font, trimToWidth(text, width - 10), x + 8, y + 5, 0xFFE8EDF5, false);
	}

	/**
	 * Fourteen dots spread out from the nav heading as life falls from 1 to 0, each to a radius of
	 * 18 plus 4 per step of i mod 5 (dot 4 reaches 34), on an ellipse flattened to 0.55 in Y; the
	 * ring turns with ticks, every third dot is white, and alpha fades from 0.72.
	 */
	private void renderSparkles(GuiGraphicsExtractor guiGraphics) {
		if (sparkleTicks <= 0) return;
		float life = sparkleTicks / 24.0F;
		int cx = navX + (NAV_WIDTH / 2);
		int cy = navY + 26;
		for (int i = 0; i < 14; i++) {
			float angle = i * 0.79F + ticks * 0.08F;
			int distance = Math.round((1.0F - life) * (18 + (i % 5) * 4));
			int x = cx + Math.round(Mth.cos(angle) * distance);
			int y = cy + Math.round(Mth.sin(angle) * distance * 0.55F);
			int color = alphaColor(i % 3 == 0 ? 0xFFFFFFFF : sparkleAccent, life * 0.72F);
			guiGraphics.fill(x, y, x + 2, y + 2, color);
		}
	}

	/**
	 * Uses scroll rather than targetScroll, so the thumb follows the eased position.
	 */
	private void renderScrollbar(GuiGraphicsExtractor guiGraphics) {
		int maxScroll = maxScroll();
		if (maxScroll <= 0) return;
		int x = contentX + contentWidth - 7;
		int y = contentTop;
		int height = contentBottom - contentTop;
		guiGraphics.fill(x, y, x + 2, y + height, 0x335B6C7D);
		// The thumb is proportional to the visible share but at least 22 pixels, e.g. a 300-pixel
		// viewport with maxScroll 600 gives 300 * 300 / 900 = 100, and scroll 300 puts it (300 -
		// 100) * 0.5 = 100 below the top.
		int thumbHeight = Math.max(22, Math.round(height * ((float) height / (height + maxScroll))));
		int thumbY = y + Math.round((height - thumbHeight) * ((float) scroll / maxScroll));
		guiGraphics.fill(x - 1, thumbY, x + 3, thumbY + thumbHeight, 0xCC73D7FF);
	}

	/**
	 * Each term is the setting's position within its own slider range times a weight; the weights
	 * add up to 1.00, so all sliders at maximum fill the Wake meter exactly.
	 */
	private float wakeCost() {
		double wake = normalize(editing.reactiveWaterWakeStrength, 0.0D, 8.0D) * 0.22D;
		double foam = normalize(editing.reactiveWaterFoamStrength, 0.0D, 8.0D) * 0.18D;
		double boat = normalize(editing.reactiveWaterBoatMultiplier, 0.0D, 8.0D) * 0.18D;
		double boatSize = normalize(editing.reactiveWaterBoatWakeSize, 0.2D, 1.25D) * 0.14D;
		double boatLength = normalize(editing.reactiveWaterBoatWakeLength, 0.3D, 1.5D) * 0.12D;
		double flow = normalize(editing.reactiveWaterSpread, 0.0D, 0.42D) * 0.16D;
		return (float) Mth.clamp(wake + foam + boat + boatSize + boatLength + flow, 0.0D, 1.0D);
	}

	/**
	 * The weights add up to 0.86 with Pixel Style on, which still reaches "Extreme" at 0.74 and
	 * above; with it off and the other sliders at minimum the meter reads 0.08.
	 */
	private float pixelCost() {
		double style = editing.reactiveWaterPixelatedStyle ? 0.20D : 0.08D;
		double bands = normalize(editing.reactiveWaterBandCount, 2.0D, 9.0D) * 0.22D;
		double dither = normalize(editing.reactiveWaterDither, 0.0D, 0.35D) * 0.24D;
		double blur = normalize(editing.reactiveWaterRenderBlur, 0.0D, 1.0D) * 0.20D;
		return (float) Mth.clamp(style + bands + dither + blur, 0.0D, 1.0D);
	}

	/**
	 * The weights add up to 1.68, so the clamp caps the result; with the entry ring off its term
	 * drops to 0.02, while the boat splash terms still count.
	 */
	private float splashCost() {
		double entry = editing.reactiveWaterSplashEnabled ? normalize(editing.reactiveWaterSplashStrength, 0.0D, 4.0D) * 0.28D : 0.02D;
		double size = normalize(editing.reactiveWaterBoatSplashSize, 0.15D, 2.5D) * 0.34D;
		double speed = normalize(editing.reactiveWaterBoatSplashAnimationSpeed, 0.05D, 3.0D) * 0.18D;
		double fade = normalize(editing.reactiveWaterBoatSplashFadeSeconds, 0.0D, 2.5D) * 0.10D;
		double push = normalize(editing.reactiveWaterBoatSplashPushStrength, 0.0D, 2.0D) * 0.14D;
		double spread = normalize(editing.reactiveWaterBoatSplashSpread, 0.0D, 1.5D) * 0.08D;
		double density = normalize(editing.reactiveWaterBoatSplashDensity, 0.0D, 2.0D) * 0.16D;
		double cap = normalize(editing.reactiveWaterBoatSplashParticleCap, 0.0D, 100.0D) * 0.08D;
		double lift = normalize(editing.reactiveWaterBoatSplashLift, 0.0D, 4.0D) * 0.06D;
		double gravity = normalize(editing.reactiveWaterBoatSplashGravity, 0.1D, 4.0D) * 0.06D;
		double offset = normalize(editing.reactiveWaterBoatSplashForwardOffset, 0.0D, 3.0D) * 0.12D;
		double opacity = normalize(editing.reactiveWaterBoatSplashOpacity, 0.0D, 1.0D) * 0.08D;
		return (float) Mth.clamp(entry + size + speed + fade + push + spread + density + cap + lift + gravity + offset + opacity, 0.0D, 1.0D);
	}

	/**
	 * The weights add up to 1.00; when reactive water is off the sum is scaled by 0.08, so the
	 * meter can reach at most 0.08 and always reads "Light".
	 */
	private float loadCost() {
		double cap = normalize(editing.reactiveWaterCellCap, 0.0D, 4096.0D) * 0.35D;
		double resolution = normalize(editing.reactiveWaterResolution, 8.0D, 32.0D) * 0.29D;
		double range = normalize(editing.reactiveWaterRange, 8.0D, 128.0D) * 0.20D;
		double boatSize = normalize(editing.reactiveWaterBoatWakeSize, 0.2D, 1.25D) * 0.09D;
		double boatLength = normalize(editing.reactiveWaterBoatWakeLength, 0.3D, 1.5D) * 0.07D;
		return (float) Mth.clamp((cap + resolution + range + boatSize + boatLength) * (editing.reactiveWaterEnabled ? 1.0D : 0.08D), 0.0D, 1.0D);
	}

	/**
	 * A zero or inverted range returns 0 instead of dividing by zero, and out-of-range values pin
	 * to 0 or 1; slider construction and redraw rely on this too.
	 */
	private static double normalize(double value, double min, double max) {
		if (max <= min) return 0.0D;
		return Mth.clamp((value - min) / (max - min), 0.0D, 1.0D);
	}

	/**
	 * Fills the rectangle and then draws a 1-pixel border on each edge.
	 */
	private void drawPanel(GuiGraphicsExtractor guiGraphics, int left, int top, int right, int bottom, int fill, int border) {
		guiGraphics.fill(left, top, right, bottom, fill);
		guiGraphics.fill(left, top, right, top + 1, border);
		guiGraphics.fill(left, bottom - 1, right, bottom, border);
		guiGraphics.fill(left, top, left + 1, bottom, border);
		guiGraphics.fill(right - 1, top, right, bottom, border);
	}

	/**
	 * Priority is selected, then hovered, then idle. The glow draws the 4-pixel ring before the
	 * 2-pixel ring, both translucent, so the band nearest the card receives both layers and looks
	 * stronger. The accent stripe on the left is 3 pixels wide.
	 */
	private void renderCardShell(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height, int accent, boolean selected, boolean hovered) {
		int right = x + width;
		int bottom = y + height;
		int fill = selected ? 0xEE243040 : (hovered ? 0xEE202835 : 0xDD111722);
		int border = selected ? 0xFFE4EEFF : (hovered ? 0xAAE4EEFF : 0x667B8795);
		if (selected || hovered) {
			for (int layer = 2; layer >= 1; layer--) {
				guiGraphics.fill(x - layer * 2, y - layer * 2, right + layer * 2, bottom + layer * 2, alphaColor(accent, selected ? 0.08F : 0.045F));
			}
		}
		guiGraphics.fill(x, y, right, bottom, fill);
		guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, selected ? 0.95F : (hovered ? 0.70F : 0.40F)));
		guiGraphics.fill(x, y, right, y + 1, border);
		guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, selected ? 0.90F : 0.48F));
		guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, 0.52F));
	}

	/**
	 * These thresholds must match costColor; meters and slider accents both rely on the two
	 * agreeing.
	 */
	private static String costLabel(float value) {
		if (value < 0.22F) return "Light";
		if (value < 0.48F) return "Medium";
		if (value < 0.74F) return "Heavy";
		return "Extreme";
	}

	/**
	 * Same cut points as costLabel: green below 0.22, blue below 0.48, yellow below 0.74, red from
	 * there up.
	 */
	private static int costColor(float value) {
		if (value < 0.22F) return 0xFFAAFFAA;
		if (value < 0.48F) return 0xFF73D7FF;
		if (value < 0.74F) return 0xFFFFD66B;
		return 0xFFFF8F8F;
	}

	/**
	 * Replaces the alpha byte and keeps the RGB, e.g. alpha 0.5 rounds 127.5 to 128 and gives 0x80
	 * in the top byte; alpha outside 0..1 is clamped.
	 */
	private static int alphaColor(int color, float alpha) {
		int resolved = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
		return (resolved << 24) | (color & 0x00FFFFFF);
	}

	/**
	 * Returns the first described widget under the cursor, in insertion order, using half-open
	 * bounds; nav and footer buttons are not in the list, so hovering them leaves the section
	 * fallback in place.
	 */
	private String hoverDescription(int mouseX, int mouseY) {
		for (DescribedWidget described : describedWidgets) {
			AbstractWidget widget = described.widget;
			if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth() && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
				return described.description;
			}
		}
		return "";
	}

	/**
	 * Records the description before registering the widget, so both lists keep the same order.
	 */
	@SuppressWarnings("unchecked")
	private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
		describedWidgets.add(new DescribedWidget(widget, description));
		return (T) addRenderableWidget(widget);
	}

	/**
	 * Takes the longest prefix that fits the width and, if text remains, backs up to the last
	 * space, but only when that space is past index 8; otherwise it breaks mid-word. Output stops
	 * at maxLines, dropping the rest, and null counts as empty. An empty prefix adds a blank line
	 * without using up text, so maxLines also bounds the loop.
	 */
	private List<String> wrap(String text, int width, int maxLines) {
		List<String> lines = new ArrayList<>();
		String remaining = text == null ? "" : text;
		while (!remaining.isBlank() && lines.size() < maxLines) {
			String line = font.plainSubstrByWidth(remaining, width);
			if (line.length() < remaining.length()) {
				int split = line.lastIndexOf(' ');
				if (split > 8) line = line.substring(0, split);
			}
			lines.add(line.trim());
			remaining = remaining.substring(Math.min(remaining.length(), line.length())).trim();
		}
		return lines;
	}

	/**
	 * Text that fits is returned unchanged; otherwise the prefix is cut so that it plus the
	 * ellipsis stays within the width, and the prefix can be empty when the width is tiny.
	 */
	private String trimToWidth(String text, int width) {
		if (font.width(text) <= width) return text;
		return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
	}

	/**
	 * "%d" rejects a double argument, so the value is rounded to an int first; Locale.ROOT keeps a
	 * dot as the decimal mark whatever the player's locale.
	 */
	private static String formatValue(String format, double value) {
		if ("%d".equals(format)) return String.format(Locale.ROOT, "%d", (int) Math.round(value));
		return String.format(Locale.ROOT, format, value);
	}

	/**
	 * Declaration order sets the order of the nav buttons. The title and accent color the headers
	 * and subtitle, and the description doubles as the fallback hint.
	 */
	private enum Section {
		CORE("Core", "Enable, style, and trigger range", 0xFF73D7FF),
		WAKE("Wake", "Strength, foam, and riders", 0xFF9BE8D8),
		FLOW("Flow", "Spread, decay, and side lanes", 0xFF8FA9BC),
		PIXEL("Pixel", "Banding and color texture", 0xFFFFD66B),
		SPLASH("Splash", "Entry rings and boat billboards", 0xFFFFB36B),
		PERFORMANCE("Performance", "Cell budget and resolution", 0xFFFF8F8F);

		private final String title;
		private final String description;
		private final int accent;

		Section(String title, String description, int accent) {
			this.title = title;
			this.description = description;
			this.accent = accent;
		}
	}

	/**
	 * Position is in screen coordinates, already shifted by scroll when the label was created.
	 */
	private record Label(String text, int x, int y, int color) {
	}

	/**
	 * contentY is unshifted, so it can be compared directly with scroll and used as a scroll
	 * target.
	 */
	private record SectionAnchor(Section section, int contentY) {
	}

	private record DescribedWidget(AbstractWidget widget, String description) {
	}

	/**
	 * Pressing scrolls to the section; the card is drawn selected, with a "> " prefix, while
	 * activeSection matches it.
	 */
	private final class SectionNavButton extends Button {
		private final Section section;

		private SectionNavButton(int x, int y, int width, int height, Section section) {
			super(x, y, width, height, Component.literal(section.title), button -> scrollToSection(section), DEFAULT_NARRATION);
			this.section = section;
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
			boolean selected = activeSection() == section;
			boolean hovered = isHoveredOrFocused();
			renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), section.accent, selected, hovered);
			guiGraphics.text(font, (selected ? "> " : "") + section.title, getX() + 10, getY() + 7, selected ? 0xFFFFFFFF : 0xFFBDBDBD, false);
		}
	}

	/**
	 * Displays ON or OFF from the getter on each draw and uses the ON state as renderCardShell's
	 * selected flag; the press action is the wrapped runnable built in addToggle.
	 */
	private final class ToggleButton extends Button {
		private final String label;
		private final BooleanSupplier getter;
		private final int accent;

		private ToggleButton(int x, int y, int width, int height, String label, BooleanSupplier getter, Runnable toggle, int accent) {
			super(x, y, width, height, Component.literal(label), button -> toggle.run(), DEFAULT_NARRATION);
			this.label = label;
			this.getter = getter;
			this.accent = accent;
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
			boolean on = getter.getAsBoolean();
			boolean hovered = isHoveredOrFocused();
			renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, on, hovered);
			String text = label + ": " + (on ? "ON" : "OFF");
			guiGraphics.centeredText(font, trimToWidth(text, getWidth() - 10), getX() + getWidth() / 2, getY() + 7, on ? 0xFFFFFFFF : 0xFFBDBDBD);
		}
	}

	/**
	 * Plain button drawn with the shared card look; the label is trimmed with an ellipsis to fit
	 * 10 pixels inside the width.
	 */
	private final class ActionButton extends Button {
		private final int accent;

		private ActionButton(int x, int y, int width, int height, Component label, int accent, Button.OnPress onPress) {
			super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
			this.accent = accent;
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
			boolean hovered = isHoveredOrFocused();
			renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, hovered);
			guiGraphics.centeredText(font, trimToWidth(getMessage().getString(), getWidth() - 10), getX() + getWidth() / 2, getY() + 6, hovered ? 0xFFFFFFFF : 0xFFE8EDF5);
		}
	}

	/**
	 * Slider whose 0..1 fraction maps linearly onto min..max, snapped to step; the displayed value
	 * always comes from the getter, so it shows the stored, snapped number.
	 */
	private final class LabeledSlider extends AbstractSliderButton {
		private final String label;
		private final double min;
		private final double max;
		private final double step;
		private final DoubleSupplier getter;
		private final DoubleConsumer setter;
		private final String format;
		private final Runnable changed;

		/**
		 * The starting fraction comes from the current field value, and the message is set at once
		 * so the first frame has text.
		 */
		private LabeledSlider(int x, int y, int width, String label, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, String format, Runnable changed) {
			super(x, y, width, CONTROL_HEIGHT, Component.empty(), normalize(getter.getAsDouble(), min, max));
			this.label = label;
			this.min = min;
			this.max = max;
			this.step = step;
			this.getter = getter;
			this.setter = setter;
			this.format = format;
			this.changed = changed;
			updateMessage();
		}

		@Override
		public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
			// The fraction is re-read from the field before drawing, so changes made elsewhere,
			// such as a reset, appear without rebuilding the slider. The accent follows costColor
			// of the position, from green at the low end to red at the high end.
			value = normalize(getter.getAsDouble(), min, max);
			updateMessage();
			boolean hovered = isHoveredOrFocused();
			int accent = costColor((float) value);
			renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, hovered);
			int barX = getX() + 8;
			int barY = getY() + getHeight() - 6;
			int barWidth = getWidth() - 16;
			int markerX = barX + Math.round(barWidth * (float) value);
			guiGraphics.fill(barX, barY, barX + barWidth, barY + 3, 0xFF05070B);
			guiGraphics.fill(barX, barY, markerX, barY + 3, accent);
			guiGraphics.fill(markerX - 1, barY - 3, markerX + 2, barY + 6, 0xFFE8EDF5);
			guiGraphics.text(font, trimToWidth(getMessage().getString(), getWidth() - 16), getX() + 8, getY() + 5, 0xFFE8EDF5, false);
		}

		@Override
		public boolean keyPressed(KeyEvent event) {
			// The value is stored first so the step nudge below runs only when the default key
			// handling left the field unchanged.
			double before = getter.getAsDouble();
			boolean handled = super.keyPressed(event);
			// A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
			if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
				// One step as a fraction of the track, e.g. Range with step 1 over 8..128 moves by
				// 1/120.
				setValue(value + (event.isLeft() ? -step : step) / (max - min));
			}
			return handled;
		}

		@Override
		protected void updateMessage() {
			setMessage(Component.literal(label + ": " + formatValue(format, getter.getAsDouble())));
		}

		@Override
		protected void applyValue() {
			double value = min + (max - min) * this.value;
			if (step > 0.0D) value = Math.round(value / step) * step;
			value = Mth.clamp(value, min, max);
			setter.accept(value);
			if (changed != null) changed.run();
			updateMessage();
		}
	}
}

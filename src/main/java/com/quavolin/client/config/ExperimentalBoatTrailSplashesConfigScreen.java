/*
 * Builds a scrollable settings screen that edits the boat trail, splash and side-wave fields of an
 * ExperimentalConfig in place, and sends every change straight to
 * ExperimentalConfigManager.preview. init lays out a navigation panel, a scrolling column of
 * toggles and sliders, and a summary panel. Each control gets a content-space Y that screenY
 * shifts by the current scroll, and only controls fully inside the viewport become widgets. Every
 * frame tickUi eases scroll toward targetScroll and reruns init whenever the rounded offset moves,
 * so widget positions follow the scroll. Section anchors recorded in init drive the nav buttons,
 * the active-section highlight and the scroll range, while the summary panel turns current values
 * into weighted meters.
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

public final class ExperimentalBoatTrailSplashesConfigScreen extends FixedScaleScreen {
	/**
	 * Layout constants are in screen pixels. MAIN_TOP and BOTTOM_PAD bound all three panels
	 * vertically, and ROW_GAP is the content-space step between control rows. CONTROL_HEIGHT must
	 * equal the 22-pixel height given to every toggle and slider, because isVisibleY uses it as
	 * the widget's bottom.
	 */
	private static final int PANEL_MARGIN = 18;
	private static final int MAIN_TOP = 52;
	private static final int BOTTOM_PAD = 38;
	private static final int ROW_GAP = 28;
	private static final int NAV_WIDTH = 156;
	private static final int SUMMARY_WIDTH = 174;
	private static final int PANEL_GAP = 10;
	private static final int CONTROL_HEIGHT = 22;
	private final Screen parent;
	/**
	 * The config the controls write into directly; the screen keeps no copy of its own, so every
	 * toggle and slider step changes it at once and is previewed.
	 */
	private final ExperimentalConfig editing;
	/**
	 * Read only by resetDefaults.
	 */
	private final ExperimentalConfig defaults;
	/**
	 * All three lists are emptied and refilled on every init. describedWidgets and labels hold
	 * only what is visible at the current scroll, while sectionAnchors always gets one entry per
	 * section.
	 */
	private final List<DescribedWidget> describedWidgets = new ArrayList<>();
	private final List<Label> labels = new ArrayList<>();
	private final List<SectionAnchor> sectionAnchors = new ArrayList<>();
	/**
	 * Both values are in content pixels and are clamped to [0, maxScroll()]. scroll is the offset
	 * the current layout was built with, and targetScroll is where the wheel and nav buttons ask
	 * to go; tickUi moves the first toward the second.
	 */
	private int scroll;
	private int targetScroll;
	/**
	 * contentHeight is measured in unscrolled content space. contentTop and contentBottom are the
	 * screen Y bounds of the scrolling viewport.
	 */
	private int contentHeight;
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
	 * ticks adds up real-time ticks and only turns the sparkles. statusTicks and sparkleTicks drop
	 * by one per rendered frame, not per game tick.
	 */
	private float ticks;
	private String status = "";
	private int statusTicks;
	private int sparkleTicks;
	private int sparkleAccent = 0xFF73D7FF;

	private ExperimentalBoatTrailSplashesConfigScreen(
		final Screen parent,
		final ExperimentalConfig editing,
		final ExperimentalConfig defaults
	) {
		super(Component.literal("Boat Trails & Splashes"));
		this.parent = parent;
		this.editing = editing;
		this.defaults = defaults;
	}

	public static Screen create(
		final Screen parent,
		final ExperimentalConfig editing,
		final ExperimentalConfig defaults
	) {
		return new ExperimentalBoatTrailSplashesConfigScreen(parent, editing, defaults);
	}

	@Override
	protected void init() {
		// Runs before any geometry below is derived from width and height.
		this.applyFixedScaleDimensions();
		// Clearing the widgets and all three lists first lets init run again and again. tickUi,
		// the toggles and resetDefaults all call it, and without the clears each call would stack
		// duplicate widgets, labels and anchors.
		this.clearWidgets();
		this.describedWidgets.clear();
		this.labels.clear();
		this.sectionAnchors.clear();
		this.navX = PANEL_MARGIN;
		this.navY = MAIN_TOP;
		// All three panels share one vertical band, from MAIN_TOP down to BOTTOM_PAD above the
		// bottom edge.
		this.navHeight = this.height - MAIN_TOP - BOTTOM_PAD;
		this.summaryY = MAIN_TOP;
		this.summaryHeight = this.navHeight;
		this.summaryX = this.width - PANEL_MARGIN - SUMMARY_WIDTH;
		this.contentX = this.navX + NAV_WIDTH + PANEL_GAP;
		// With a width of 854: summaryX = 854 - 18 - 174 = 662, contentX = 18 + 156 + 10 = 184,
		// and contentWidth = 662 - 10 - 184 = 468. On narrow screens the 330 floor wins, so the
		// content panel then reaches past summaryX.
		this.contentWidth = Math.max(330, this.summaryX - PANEL_GAP - this.contentX);
		// The viewport sits 12 pixels inside the panel top and 10 pixels above the panel bottom.
		// At a height of 360 it runs from Y 64 to Y 312, which is 248 pixels.
		this.contentTop = MAIN_TOP + 12;
		this.contentBottom = this.height - BOTTOM_PAD - 10;

		final int gap = PANEL_GAP;
		// The two columns are inset 14 pixels on each side with PANEL_GAP between them. For
		// contentWidth 468 this gives (468 - 28 - 10) / 2 = 215, so rightX = 184 + 14 + 215 + 10 =
		// 423.
		final int columnWidth = Math.max(130, (this.contentWidth - 28 - gap) / 2);
		final int leftX = this.contentX + 14;
		final int rightX = leftX + columnWidth + gap;
		// contentY is the unscrolled position of the current row, starting at 0 for the first
		// heading. Each row adds ROW_GAP, and the end of each section adds 8 more before the next
		// heading.
		int contentY = 0;

		// section records the anchor and returns contentY + 30, so the first row sits 30 pixels
		// below its heading. Tracing the rows gives anchors at CORE 0, DISTRIBUTION 122,
		// SIDE_LINES 216, MOTION 366 and PERFORMANCE 488, and a final contentY of 554.
		contentY = this.section(contentY, Section.CORE);
		// The getter reads the field live and the runnable only flips it. addToggle wraps that
		// runnable with preview, status flash and a rebuild.
		this.addToggle(
			leftX,
			this.screenY(contentY),
			columnWidth,
			"Boat Trail Splashes",
			() -> this.editing.boatTrailSplashesEnabled,
			() -> this.editing.boatTrailSplashesEnabled = !this.editing.boatTrailSplashesEnabled,
			0xFF73D7FF,
			"Master switch for animated round splashes that sit on the water around and behind a moving boat."
		);
		// Each slider's min and max define how the 0..1 slider position maps to the value. The
		// same bounds are repeated in the cost functions further down, so changing a range here
		// without changing it there makes the summary meters misread.
		this.addSlider(
			rightX,
			this.screenY(contentY),
			columnWidth,
			"Start Speed",
			0.0,
			0.45,
			0.01,
			() -> this.editing.boatTrailSplashSpeedThreshold,
			value -> this.editing.boatTrailSplashSpeedThreshold = value,
			"%.2f",
			"Minimum horizontal boat speed before the surface trail begins spawning."
		);
		contentY += ROW_GAP;
		this.addSlider(
			leftX,
			this.screenY(contentY),
			columnWidth,
			"Particle Size",
			0.1,
			2.5,
			0.01,
			() -> this.editing.boatTrailSplashSize,
			value -> this.editing.boatTrailSplashSize = value,
			"%.2f",
			"Rendered size of every round surface splash."
		);
		this.addSlider(
			rightX,
			this.screenY(contentY),
			columnWidth,
			"Animation Speed",
			0.1,
			3.0,
			0.05,
			() -> this.editing.boatTrailSplashAnimationSpeed,
			value -> this.editing.boatTrailSplashAnimationSpeed = value,
			"%.2f",
			"Playback rate for the splash texture's frame sequence."
		);
		contentY += ROW_GAP;
		this.addSlider(
			leftX,
			this.screenY(contentY),
			columnWidth,
			"Opacity",
			0.0,
			1.0,
			0.01,
			() -> this.editing.boatTrailSplashOpacity,
			value -> this.editing.boatTrailSplashOpacity = value,
			"%.2f",
			"Overall alpha multiplier. The hull foam keeps its brief reference-style birth fade at 1.00."
		);
		// "%.0f/s" shows whole numbers, so a stored 20.0 reads "20/s".
		this.addSlider(
			rightX,
			this.screenY(contentY),
			columnWidth,
			"Spawn Rate",
			5.0,
			60.0,
			1.0,
			() -> this.editing.boatTrailSplashSpawnRate,
			value -> this.editing.boatTrailSplashSpawnRate = value,
			"%.0f/s",
			"Emission passes per second. 20/s matches the reference tick cadence; higher values add interpolated passes for an even smoother trail."
		);
		contentY += ROW_GAP + 8;

		contentY = this.section(contentY, Section.DISTRIBUTION);
		this.addSlider(
			leftX,
			this.screenY(contentY),
			columnWidth,
			"Hull Foam Density",
			0.0,
			12.0,
			0.05,
			() -> this.editing.boatTrailSplashFoamDensity,
			value -> this.editing.boatTrailSplashFoamDensity = value,
			"%.2f",
			"Surface-foam amount per emission pass. The upper range is calibrated for the reference's heavy overlapping wake."
		);
		this.addSlider(
			rightX,
			this.screenY(contentY),
			columnWidth,
			"Side Spray Density",
			0.0,
			6.0,
			0.05,
			() -> this.editing.boatTrailSplashOutwardDensity,
			value -> this.editing.boatTrailSplashOutwardDensity = value,
			"%.2f",
			"Amount of the secondary group that fans outward from both sides of the hull."
		);
		contentY += ROW_GAP;
		this.addSlider(
			leftX,
			this.screenY(contentY),
			columnWidth,
			"Hull Spread",
			0.3,
			2.0,
			0.05,
			() -> this.editing.boatTrailSplashHullSpread,
			value -> this.editing.boatTrailSplashHullSpread = value,
			"%.2f",
			"Width of the close foam lanes around the boat's hull."
		);
		this.addSlider(
			rightX,
			this.screenY(contentY),
			columnWidth,
			"Trail Length",
			0.0,
			3.0,
			0.05,
			() -> this.editing.boatTrailSplashTrailLength,
			value -> this.editing.boatTrailSplashTrailLength = value,
			"%.2f",
			"Fore-and-aft depth of the all-around hull envelope and its lingering wake."
		);
		contentY += ROW_GAP + 8;

		contentY = this.section(contentY, Section.SIDE_LINES);
		this.addToggle(
			leftX,
			this.screenY(contentY),
			columnWidth,
			"White Wave Lines",
			() -> this.editing.boatSideWaveTrailsEnabled,
			() -> this.editing.boatSideWaveTrailsEnabled = !this.editing.boatSideWaveTrailsEnabled,
			0xFFEAFBFF,
			"Independent switch for the two smooth white geometry trails that follow the left and right sides of the boat."
		);
		this.addSlider(
			rightX,
			this.screenY(contentY),
			columnWidth,
			"Line Opacity",
			0.0,
			1.0,
			0.01,
			() -> this.editing.boatSideWaveTrailOpacity,
			value -> this.editing.boatSideWaveTrailOpacity = value,
			"%.2f",
			"Alpha of the white inner line and its softer outer glow."
		);
		contentY += ROW_GAP;
		this.addSlider(
			leftX,
			this.screenY(contentY),
			columnWidth,
			"Wave Amplitude",
			0.0,
			0.6,
			0.01,
			() -> this.editing.boatSideWaveTrailAmplitude,
			value -> this.editing.boatSideWaveTrailAmplitude = value,
			"%.2f",
			"Maximum sideways displacement of each mirrored wave, in blocks."
		);
		this.addSlider(
			rightX,
			this.screenY(contentY),
			columnWidth,
			"Wave Frequency",
			0.0,
			8.0,
			0.05,
			() -> this.editing.boatSideWaveTrailFrequency,
			value -> this.editing.boatSideWaveTrailFrequency = value,
			"%.2f Hz",
			"How quickly the paired wake lines oscillate. Zero pauses the wave while keeping its current shape."
		);
		contentY += ROW_GAP;
		// Three decimals are needed so that the 0.005 steps of this range are shown and not
		// rounded away.
		this.addSlider(
			leftX,
			this.screenY(contentY),
			columnWidth,
			"Line Width",
			0.01,
			0.1,
			0.005,
			() -> this.editing.boatSideWaveTrailWidth,
			value -> this.editing.boatSideWaveTrailWidth = value,
			"%.3f",
			"Thickness of each XP-trail-style white geometry line."
		);
		this.addSlider(
			rightX,
			this.screenY(contentY),
			columnWidth,
			"Trail Lifetime",
			0.2,
			4.0,
			0.05,
			() -> this.editing.boatSideWaveTrailLifetimeSeconds,
			value -> this.editing.boatSideWaveTrailLifetimeSeconds = value,
			"%.2f s",
			"How long the water-anchored line remains behind the moving boat before fading away."
		);
		contentY += ROW_GAP;
		this.addSlider(
			leftX,
			this.screenY(contentY),
			columnWidth,
			"Hull Offset",
			0.7,
			1.2,
			0.01,
			() -> this.editing.boatSideWaveTrailDistance,
			value -> this.editing.boatSideWaveTrailDistance = value,
			"%.2f",
			"Base distance from the boat center to each line. Raise this if a line intersects the hull."
		);
		contentY += ROW_GAP + 8;

		contentY = this.section(contentY, Section.MOTION);
		this.addSlider(
			leftX,
			this.screenY(contentY),
			columnWidth,
			"Boat Follow",
			0.0,
			1.5,
			0.01,
			() -> this.editing.boatTrailSplashFollowStrength,
			value -> this.editing.boatTrailSplashFollowStrength = value,
			"%.2f",
			"Inherited boat motion for both groups. The reference 0.78 setting travels at about half boat speed, leaving a longer wake."
		);
		this.addSlider(
			rightX,
			this.screenY(contentY),
			columnWidth,
			"Outward Speed",
			0.0,
			2.0,
			0.01,
			() -> this.editing.boatTrailSplashOutwardSpeed,
			value -> this.editing.boatTrailSplashOutwardSpeed = value,
			"%.2f",
			"Sideways velocity of both the flat trailing fan and the raised spray that peels away from the boat."
		);
		contentY += ROW_GAP;
		this.addSlider(
			leftX,
			this.screenY(contentY),
			columnWidth,
			"Lift",
			0.0,
			4.0,
			0.01,
			() -> this.editing.boatTrailSplashLift,
			value -> this.editing.boatTrailSplashLift = value,
			"%.2f",
			"Upward velocity applied to outward-moving splashes."
		);
		this.addSlider(
			rightX,
			this.screenY(contentY),
			columnWidth,
			"Gravity",
			0.1,
			4.0,
			0.01,
			() -> this.editing.boatTrailSplashGravity,
			value -> this.editing.boatTrailSplashGravity = value,
			"%.2f",
			"How quickly lifted side splashes settle back toward the water surface."
		);
		contentY += ROW_GAP;
		this.addSlider(
			leftX,
			this.screenY(contentY),
			columnWidth,
			"Drag",
			0.0,
			3.0,
			0.005,
			() -> this.editing.boatTrailSplashDrag,
			value -> this.editing.boatTrailSplashDrag = value,
			"%.3f",
			"Horizontal slowdown applied each tick to both close foam and outward spray."
		);
		contentY += ROW_GAP + 8;

		contentY = this.section(contentY, Section.PERFORMANCE);
		// The only integer setting. formatValue sends the "%d" format a rounded int, and the
		// setter rounds the slider's double before storing it.
		this.addSlider(
			leftX,
			this.screenY(contentY),
			columnWidth,
			"Particle Cap",
			0.0,
			512.0,
			1.0,
			() -> this.editing.boatTrailSplashParticleCap,
			value -> this.editing.boatTrailSplashParticleCap = (int) Math.round(value),
			"%d",
			"Maximum number of active boat trail splash particles."
		);
		contentY += ROW_GAP + 8;

		// Leave enough room for the last section to scroll up to the top of the viewport.
		final int viewportHeight = this.contentBottom - this.contentTop;
		// At a height of 360 the viewport is 248 and the last anchor is 488, so contentHeight =
		// max(554, 488 + 248 - 8) = 728 and maxScroll = 480. That is 488 - 8, exactly where
		// activeSection's scroll + 8 test switches to PERFORMANCE.
		final int lastSectionY = this.sectionAnchors.isEmpty() ? 0 : this.sectionAnchors.get(this.sectionAnchors.size() - 1).contentY();
		this.contentHeight = Math.max(contentY, lastSectionY + viewportHeight - 8);
		// Re-clamped because new geometry, such as a taller window, can shrink maxScroll below the
		// offsets that were stored.
		this.scroll = Mth.clamp(this.scroll, 0, this.maxScroll());
		this.targetScroll = Mth.clamp(this.targetScroll, 0, this.maxScroll());
		// Nav and footer buttons are added after the content and ignore scroll. They are not
		// described widgets, so hovering them gives no hint.
		this.addSectionButtons();
		this.addFooterButtons();
	}

	@Override
	public void extractBackground(
		final GuiGraphicsExtractor guiGraphics,
		final int mouseX,
		final int mouseY,
		final float partialTick
	) {
		// The shell panels are drawn in the background pass, so widgets and labels drawn later in
		// extractRenderState appear on top of them.
		super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
		this.renderShell(guiGraphics);
	}

	@Override
	public void extractRenderState(
		final GuiGraphicsExtractor guiGraphics,
		final int mouseX,
		final int mouseY,
		final float partialTick
	) {
		// Runs first because it may call init; widgets drawn in this frame then already sit at the
		// new scroll offset.
		this.tickUi();
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.centeredText(this.font, this.title, this.width / 2, 14, 0xFFFFFFFF);
		guiGraphics.centeredText(
			this.font,
			this.activeSection().title + " controls",
			this.width / 2,
			29,
			this.activeSection().accent
		);

		// Labels are not widgets, so they are drawn by hand after super. addLabel already dropped
		// any that fell outside the viewport.
		for (final Label label : this.labels) {
			guiGraphics.text(this.font, label.text(), label.x(), label.y(), label.color(), false);
		}

		this.renderSummary(guiGraphics, mouseX, mouseY);
		this.renderSparkles(guiGraphics);
		this.renderScrollbar(guiGraphics);

		// The status line shows until flashStatus's 90-frame countdown runs out.
		if (!this.status.isBlank() && this.statusTicks > 0) {
			guiGraphics.text(this.font, this.status, this.navX, this.height - 50, 0xFFAAFFAA);
		}
	}

	@Override
	public boolean mouseScrolled(
		final double mouseX,
		final double mouseY,
		final double horizontalAmount,
		final double verticalAmount
	) {
		// When the content fits there is nothing to scroll, so the event goes to the default
		// handling.
		if (this.maxScroll() <= 0) {
			return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
		}

		// Each wheel notch moves 52 pixels, and wheel-up (positive amount) lowers the target. With
		// target 100, an amount of 1.0 gives 48 and -2.0 gives 204, clamped to maxScroll. Only the
		// target changes here; tickUi animates toward it.
		this.targetScroll = Mth.clamp(this.targetScroll - (int) Math.round(verticalAmount * 52.0), 0, this.maxScroll());
		return true;
	}

	@Override
	public void onClose() {
		// Only switches back to the parent screen. The edits stay in editing and were already
		// previewed; this method writes nothing more.
		Minecraft.getInstance().gui.setScreen(this.parent);
	}

	private void tickUi() {
		// The 0.1 floor keeps ticks, and so the sparkle rotation, moving even when the reported
		// delta is near zero.
		final float delta = Math.max(0.1F, Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks());
		this.ticks += delta;

		if (this.statusTicks > 0) {
			this.statusTicks--;
		}

		if (this.sparkleTicks > 0) {
			this.sparkleTicks--;
		}

		if (this.scroll != this.targetScroll) {
			// Each frame closes 35% of the gap: from 0 toward 100 it goes 35, then 58, then 73,
			// and so on. Without the 0.75 snap it could stall: at 99, next is 99.35, which rounds
			// back to 99 forever, so the snap jumps it to 100.
			final float next = Mth.lerp(0.35F, this.scroll, this.targetScroll);
			final int resolved = Math.abs(next - this.targetScroll) < 0.75F ? this.targetScroll : Math.round(next);

			// init runs only when the whole-pixel offset actually changes. The clamp catches a
			// targetScroll left over from an earlier, larger layout.
			if (resolved != this.scroll) {
				this.scroll = Mth.clamp(resolved, 0, this.maxScroll());
				// Widgets are placed at absolute positions, so rebuild them for the new scroll offset.
				this.init();
			}
		}
	}

	/**
	 * The anchor is recorded even when the heading is off screen, so scrollToSection and
	 * activeSection know every section at any scroll. The title is drawn 16 pixels in and the
	 * description 102 pixels in, one pixel lower.
	 */
	private int section(
		final int contentY,
		final Section section
	) {
		final int y = this.screenY(contentY);
		this.sectionAnchors.add(new SectionAnchor(section, contentY));
		this.addLabel(section.title, this.contentX + 16, y + 8, section.accent);
		this.addLabel(section.description, this.contentX + 102, y + 9, 0xFF9FAAB5);
		return contentY + 30;
	}

	private void addToggle(
		final int x,
		final int y,
		final int width,
		final String label,
		final BooleanSupplier getter,
		final Runnable toggle,
		final int accent,
		final String description
	) {
		// A control partly outside the viewport is not created at all rather than clipped. A row
		// vanishes as soon as its top or bottom crosses an edge and comes back on the next init.
		if (this.isVisibleY(y)) {
			// On press, the wrapper runs the caller's flip, previews the config, flashes the
			// status in this toggle's accent, and rebuilds everything through init.
			this.addDescribedWidget(new ToggleButton(x, y, width, 22, label, getter, () -> {
				toggle.run();
				this.applyPreview();
				this.flashStatus("Boat trail tuning", accent);
				this.init();
			}, accent), description);
		}
	}

	private void addSlider(
		final int x,
		final int y,
		final int width,
		final String label,
		final double min,
		final double max,
		final double step,
		final DoubleSupplier getter,
		final DoubleConsumer setter,
		final String format,
		final String description
	) {
		if (this.isVisibleY(y)) {
			this.addDescribedWidget(new LabeledSlider(
				x,
				y,
				width,
				label,
				min,
				max,
				step,
				getter,
				setter,
				format,
				() -> {
					// Unlike the toggle wrapper, this callback does not call init, so the slider
					// being moved stays the same widget while its value changes.
					this.applyPreview();
					this.flashStatus("Boat trail tuning", 0xFF73D7FF);
				}
			), description);
		}
	}

	private void addLabel(
		final String text,
		final int x,
		final int y,
		final int color
	) {
		// Labels are tested against the font's line height rather than CONTROL_HEIGHT.
		if (this.isLabelVisibleY(y)) {
			this.labels.add(new Label(text, x, y, color));
		}
	}

	private void addSectionButtons() {
		final int x = this.navX + 10;
		// Starting 49 pixels down clears the two nav headings that renderShell draws at +14 and
		// +28. Buttons are 22 tall on a 25-pixel pitch, so the five sections end at navY + 171.
		int y = this.navY + 49;
		final int width = NAV_WIDTH - 20;

		for (final Section section : Section.values()) {
			this.addRenderableWidget(new SectionNavButton(x, y, width, 22, section));
			y += 25;
		}
	}

	private void addFooterButtons() {
		final int footerY = this.height - 29;
		final int buttonGap = 8;
		// The footer spans from the content panel's left edge to the summary panel's right edge.
		// At a width of 854: available = 662 + 174 - 184 = 652, buttonWidth = min(190, 322) = 190,
		// and Back starts at 836 - 190 = 646, right-aligned.
		final int availableWidth = this.summaryX + SUMMARY_WIDTH - this.contentX;
		final int buttonWidth = Math.min(190, (availableWidth - buttonGap) / 2);
		final int leftX = this.contentX;
		final int rightX = this.summaryX + SUMMARY_WIDTH - buttonWidth;
		this.addRenderableWidget(new ActionButton(leftX, footerY, buttonWidth, 20, Component.literal("Reset Boat Effects"), 0xFFFFD66B, button -> this.resetDefaults()));
		this.addRenderableWidget(new ActionButton(rightX, footerY, buttonWidth, 20, Component.literal("Back"), 0xFF8FA9BC, button -> this.onClose()));
	}

	private int screenY(final int contentY) {
		// Converts content space to screen space. With contentTop 64, a row at contentY 122 and
		// scroll 100 is drawn at Y 86.
		return this.contentTop + contentY - this.scroll;
	}

	private boolean isVisibleY(final int y) {
		// A control must fit entirely inside the viewport, top and bottom.
		return y >= this.contentTop && y + CONTROL_HEIGHT <= this.contentBottom;
	}

	private boolean isLabelVisibleY(final int y) {
		return y >= this.contentTop && y + this.font.lineHeight <= this.contentBottom;
	}

	private int maxScroll() {
		// Zero when the content is no taller than the viewport, which also turns off wheel
		// scrolling and the scrollbar.
		return Math.max(0, this.contentHeight - (this.contentBottom - this.contentTop));
	}

	private void scrollToSection(final Section section) {
		// Only the target is set, and tickUi animates toward it. The clamp stops the last sections
		// from asking for more than maxScroll. If no anchor matches, the target is left as it was.
		for (final SectionAnchor anchor : this.sectionAnchors) {
			if (anchor.section() == section) {
				this.targetScroll = Mth.clamp(anchor.contentY(), 0, this.maxScroll());
				return;
			}
		}
	}

	private Section activeSection() {
		Section active = Section.CORE;

		// Anchors are added in ascending contentY, so the last one the scroll has reached wins.
		// The +8 slack matches the -8 in contentHeight: at scroll 114, 114 + 8 >= 122 selects
		// DISTRIBUTION. With no anchors yet the result is CORE.
		for (final SectionAnchor anchor : this.sectionAnchors) {
			if (this.scroll + 8 >= anchor.contentY()) {
				active = anchor.section();
			}
		}

		return active;
	}

	private void applyPreview() {
		// Called after every toggle, slider change and reset, so the effect updates live.
		ExperimentalConfigManager.preview(this.editing);
	}

	private void resetDefaults() {
		// Copies back from defaults each of the 23 fields this screen's toggles and sliders edit.
		// Adding a control without adding a line here leaves that control untouched by Reset.
		this.editing.boatTrailSplashesEnabled = this.defaults.boatTrailSplashesEnabled;
		this.editing.boatTrailSplashSpeedThreshold = this.defaults.boatTrailSplashSpeedThreshold;
		this.editing.boatTrailSplashSize = this.defaults.boatTrailSplashSize;
		this.editing.boatTrailSplashAnimationSpeed = this.defaults.boatTrailSplashAnimationSpeed;
		this.editing.boatTrailSplashOpacity = this.defaults.boatTrailSplashOpacity;
		this.editing.boatTrailSplashSpawnRate = this.defaults.boatTrailSplashSpawnRate;
		this.editing.boatTrailSplashFoamDensity = this.defaults.boatTrailSplashFoamDensity;
		this.editing.boatTrailSplashOutwardDensity = this.defaults.boatTrailSplashOutwardDensity;
		this.editing.boatTrailSplashHullSpread = this.defaults.boatTrailSplashHullSpread;
		this.editing.boatTrailSplashTrailLength = this.defaults.boatTrailSplashTrailLength;
		this.editing.boatTrailSplashFollowStrength = this.defaults.boatTrailSplashFollowStrength;
		this.editing.boatTrailSplashOutwardSpeed = this.defaults.boatTrailSplashOutwardSpeed;
		this.editing.boatTrailSplashLift = this.defaults.boatTrailSplashLift;
		this.editing.boatTrailSplashGravity = this.defaults.boatTrailSplashGravity;
		this.editing.boatTrailSplashDrag = this.defaults.boatTrailSplashDrag;
		this.editing.boatTrailSplashParticleCap = this.defaults.boatTrailSplashParticleCap;
		this.editing.boatSideWaveTrailsEnabled = this.defaults.boatSideWaveTrailsEnabled;
		this.editing.boatSideWaveTrailAmplitude = this.defaults.boatSideWaveTrailAmplitude;
		this.editing.boatSideWaveTrailFrequency = this.defaults.boatSideWaveTrailFrequency;
		this.editing.boatSideWaveTrailWidth = this.defaults.boatSideWaveTrailWidth;
		this.editing.boatSideWaveTrailLifetimeSeconds = this.defaults.boatSideWaveTrailLifetimeSeconds;
		this.editing.boatSideWaveTrailOpacity = this.defaults.boatSideWaveTrailOpacity;
		this.editing.boatSideWaveTrailDistance = this.defaults.boatSideWaveTrailDistance;
		this.applyPreview();
		this.flashStatus("Boat trail reset", 0xFFFFD66B);
		// Rebuilds the layout after the bulk change. Sliders would pick up the new values on the
		// next frame anyway, because they re-read their getters when drawn.
		this.init();
	}

	private void flashStatus(
		final String status,
		final int accent
	) {
		this.status = status;
		// Both counters are counted in rendered frames: the text shows for 90 frames and the
		// sparkles last 24.
		this.statusTicks = 90;
		this.sparkleTicks = 24;
		this.sparkleAccent = accent;
	}

	private void renderShell(final GuiGraphicsExtractor guiGraphics) {
		// A translucent band behind the title and section subtitle, which are drawn at Y 14 and
		// 29.
		guiGraphics.fill(0, 0, this.width, 46, 0xAA06101A);
		this.drawPanel(guiGraphics, this.navX, this.navY, this.navX + NAV_WIDTH, this.navY + this.navHeight, 0xEE0B111A, 0x668FA9BC);
		this.drawPanel(guiGraphics, this.contentX, this.navY, this.contentX + this.contentWidth, this.navY + this.navHeight, 0xE80B111A, 0x668FA9BC);
		this.drawPanel(guiGraphics, this.summaryX, this.summaryY, this.summaryX + SUMMARY_WIDTH, this.summaryY + this.summaryHeight, 0xEE0B111A, 0x668FA9BC);
		// One-pixel accent lines just above contentTop and just below contentBottom mark the edges
		// of the scrolling viewport.
		guiGraphics.fill(this.contentX, this.contentTop - 8, this.contentX + this.contentWidth, this.contentTop - 7, 0x3373D7FF);
		guiGraphics.fill(this.contentX, this.contentBottom + 4, this.contentX + this.contentWidth, this.contentBottom + 5, 0x2273D7FF);
		guiGraphics.text(this.font, "Particle Studio", this.navX + 12, this.navY + 14, 0xFFFFFFFF, false);
		guiGraphics.text(this.font, "Boat surface effects", this.navX + 12, this.navY + 28, 0xFF9FAAB5, false);
		guiGraphics.text(this.font, "Trail summary", this.summaryX + 12, this.summaryY + 14, 0xFFFFFFFF, false);
		guiGraphics.text(this.font, "Current settings and status", this.summaryX + 12, this.summaryY + 28, 0xFF9FAAB5, false);
	}

	private void renderSummary(
		final GuiGraphicsExtractor guiGraphics,
		final int mouseX,
		final int mouseY
	) {
		final int x = this.summaryX + 12;
		int y = this.summaryY + 52;
		final int width = SUMMARY_WIDTH - 24;
		// Meters are stacked 35 pixels apart, and the gap before the "Active" line is 43.
		this.renderMeter(guiGraphics, x, y, width, "Presence", this.presenceCost(), 0xFF73D7FF);
		y += 35;
		this.renderMeter(guiGraphics, x, y, width, "Shape", this.shapeCost(), 0xFF9BE8D8);
		y += 35;
		this.renderMeter(guiGraphics, x, y, width, "Motion", this.motionCost(), 0xFFFFB36B);
		y += 35;
		this.renderMeter(guiGraphics, x, y, width, "Load", this.loadCost(), 0xFFFF8F8F);
		y += 43;
		guiGraphics.text(this.font, "Active", x, y, 0xFF9FAAB5, false);
		final boolean splashes = this.editing.boatTrailSplashesEnabled;
		final boolean lines = this.editing.boatSideWaveTrailsEnabled;
		// Picks one of four texts from the two master switches. It turns red only when both are
		// off.
		final String active = splashes && lines
			? "Splashes + wave lines"
			: splashes
				? "Splashes only"
				: lines
					? "Wave lines only"
					: "All boat trails off";
		guiGraphics.text(this.font, active, x, y + 12, splashes || lines ? 0xFF73D7FF : 0xFFFF8F8F, false);
		y += 32;
		this.renderChangedChip(guiGraphics, x, y, width);
		y += 32;
		String help = this.hoverDescription(mouseX, mouseY);

		if (help.isBlank()) {
			help = this.activeSection().description;
		}

		guiGraphics.text(this.font, "Hint", x, y, 0xFF9FAAB5, false);
		y += 13;

		for (final String line : this.wrap(help, width, 5)) {
			guiGraphics.text(this.font, line, x, y, 0xFFBDBDBD, false);
			y += 11;
		}
	}

	private void renderMeter(
		final GuiGraphicsExtractor guiGraphics,
		final int x,
		final int y,
		final int width,
		final String label,
		float value,
		final int accent
	) {
		// Clamped so the bar can never draw wider than width. A value of 0.5 on the 150-pixel
		// summary width fills 75 pixels.
		value = Mth.clamp(value, 0.0F, 1.0F);
		guiGraphics.text(this.font, label, x, y, 0xFFE8EDF5, false);
		guiGraphics.text(this.font, costLabel(value), x + width - this.font.width(costLabel(value)), y, costColor(value), false);
		final int barY = y + 13;
		guiGraphics.fill(x, barY, x + width, barY + 7, 0xFF111722);
		guiGraphics.fill(x, barY, x + Math.round(width * value), barY + 7, accent);
		guiGraphics.fill(x, barY, x + width, barY + 1, 0x44FFFFFF);
	}

	private void renderChangedChip(final GuiGraphicsExtractor guiGraphics, final int x, final int y, final int width) {
		// In the Wave Lines section the chip shows amplitude and frequency. Elsewhere it shows
		// whether splash opacity is at its 0.995-or-higher full setting.
		final boolean waveSection = this.activeSection() == Section.SIDE_LINES;
		final int color = waveSection
			? 0xFFEAFBFF
			: this.editing.boatTrailSplashOpacity >= 0.995 ? 0xFF9BE8D8 : 0xFFFFD66B;
		guiGraphics.fill(x, y, x + width, y + 18, 0x66111722);
		guiGraphics.fill(x, y, x + 3, y + 18, color);
		final String text = waveSection
			? String.format(Locale.ROOT, "Wave %.2f blocks / %.2f Hz", this.editing.boatSideWaveTrailAmplitude, this.editing.boatSideWaveTrailFrequency)
			: this.editing.boatTrailSplashOpacity >= 0.995
				? "Reference birth fade"
				: "Custom opacity applied";
		guiGraphics.text(this.font, this.trimToWidth(text, width - 10), x + 8, y + 5, 0xFFE8EDF5, false);
	}

	private void renderSparkles(final GuiGraphicsExtractor guiGraphics) {
		if (this.sparkleTicks <= 0) {
			return;
		}

		// life falls from 1 to 0 as sparkleTicks counts down from 24, which pushes the dots
		// outward and fades them out.
		final float life = this.sparkleTicks / 24.0F;
		final int cx = this.navX + NAV_WIDTH / 2;
		final int cy = this.navY + 26;

		for (int i = 0; i < 14; i++) {
			final float angle = i * 0.79F + this.ticks * 0.08F;
			// Each dot's final radius is 18 + (i % 5) * 4. For i = 7 that is 26, and at half life
			// (sparkleTicks 12) it sits 13 pixels out.
			final int distance = Math.round((1.0F - life) * (18 + i % 5 * 4));
			final int x = cx + Math.round(Mth.cos(angle) * distance);
			// The 0.55 factor squashes the circle into a flat ellipse. Every third dot is white,
			// and alpha peaks at 0.72.
			final int y = cy + Math.round(Mth.sin(angle) * distance * 0.55F);
			final int color = alphaColor(i % 3 == 0 ? 0xFFFFFFFF : this.sparkleAccent, life * 0.72F);
			guiGraphics.fill(x, y, x + 2, y + 2, color);
		}
	}

	private void renderScrollbar(final GuiGraphicsExtractor guiGraphics) {
		final int maxScroll = this.maxScroll();

		if (maxScroll <= 0) {
			return;
		}

		final int x = this.contentX + this.contentWidth - 7;
		final int y = this.contentTop;
		final int height = this.contentBottom - this.contentTop;
		guiGraphics.fill(x, y, x + 2, y + height, 0x335B6C7D);
		// The thumb's share of the track equals the viewport's share of the content, with a
		// 22-pixel minimum. For height 248 and maxScroll 480: 248 * 248 / 728 ≈ 84.
		final int thumbHeight = Math.max(22, Math.round(height * (height / (float) (height + maxScroll))));
		// The thumb travels the remaining track in proportion to scroll. At scroll 240 of 480 it
		// is offset by (248 - 84) / 2 = 82.
		final int thumbY = y + Math.round((height - thumbHeight) * (this.scroll / (float) maxScroll));
		guiGraphics.fill(x - 1, thumbY, x + 3, thumbY + thumbHeight, 0xCC73D7FF);
	}

	/**
	 * Each cost is a weighted sum of normalized settings whose weights add up to 1.0. For example,
	 * foam 6, side spray 3, rate 32.5 and opacity 1 give 0.21 + 0.125 + 0.1 + 0.13 = 0.565, which
	 * reads "Heavy".
	 */
	private float presenceCost() {
		final double foam = normalize(this.editing.boatTrailSplashFoamDensity, 0.0, 12.0) * 0.42;
		final double outward = normalize(this.editing.boatTrailSplashOutwardDensity, 0.0, 6.0) * 0.25;
		final double rate = normalize(this.editing.boatTrailSplashSpawnRate, 5.0, 60.0) * 0.2;
		final double opacity = normalize(this.editing.boatTrailSplashOpacity, 0.0, 1.0) * 0.13;
		return (float) Mth.clamp(foam + outward + rate + opacity, 0.0, 1.0);
	}

	private float shapeCost() {
		final double size = normalize(this.editing.boatTrailSplashSize, 0.1, 2.5) * 0.34;
		final double spread = normalize(this.editing.boatTrailSplashHullSpread, 0.3, 2.0) * 0.30;
		final double length = normalize(this.editing.boatTrailSplashTrailLength, 0.0, 3.0) * 0.36;
		return (float) Mth.clamp(size + spread + length, 0.0, 1.0);
	}

	private float motionCost() {
		final double follow = normalize(this.editing.boatTrailSplashFollowStrength, 0.0, 1.5) * 0.22;
		final double outward = normalize(this.editing.boatTrailSplashOutwardSpeed, 0.0, 2.0) * 0.25;
		final double lift = normalize(this.editing.boatTrailSplashLift, 0.0, 4.0) * 0.18;
		final double gravity = normalize(this.editing.boatTrailSplashGravity, 0.1, 4.0) * 0.15;
		final double drag = normalize(this.editing.boatTrailSplashDrag, 0.0, 3.0) * 0.10;
		final double animation = normalize(this.editing.boatTrailSplashAnimationSpeed, 0.1, 3.0) * 0.10;
		return (float) Mth.clamp(follow + outward + lift + gravity + drag + animation, 0.0, 1.0);
	}

	private float loadCost() {
		final double cap = normalize(this.editing.boatTrailSplashParticleCap, 0.0, 512.0) * 0.50;
		final double foam = normalize(this.editing.boatTrailSplashFoamDensity, 0.0, 12.0) * 0.22;
		final double outward = normalize(this.editing.boatTrailSplashOutwardDensity, 0.0, 6.0) * 0.12;
		final double rate = normalize(this.editing.boatTrailSplashSpawnRate, 5.0, 60.0) * 0.16;
		// The weights add up to 1.0. With splashes disabled the sum is scaled by 0.08, so even
		// maximum settings read 0.08, which is "Light".
		return (float) Mth.clamp((cap + foam + outward + rate) * (this.editing.boatTrailSplashesEnabled ? 1.0 : 0.08), 0.0, 1.0);
	}

	private static double normalize(
		final double value,
		final double min,
		final double max
	) {
		// A zero or inverted range returns 0 instead of dividing by zero or flipping the sign.
		// Out-of-range values pin to the ends: a spawn rate of 20 gives (20 - 5) / 55 ≈ 0.27.
		if (max <= min) {
			return 0.0;
		}

		return Mth.clamp((value - min) / (max - min), 0.0, 1.0);
	}

	private void drawPanel(
		final GuiGraphicsExtractor guiGraphics,
		final int left,
		final int top,
		final int right,
		final int bottom,
		final int fill,
		final int border
	) {
		// The border is drawn one pixel inside the rectangle, over the fill.
		guiGraphics.fill(left, top, right, bottom, fill);
		guiGraphics.fill(left, top, right, top + 1, border);
		guiGraphics.fill(left, bottom - 1, right, bottom, border);
		guiGraphics.fill(left, top, left + 1, bottom, border);
		guiGraphics.fill(right - 1, top, right, bottom, border);
	}

	private void renderCardShell(
		final GuiGraphicsExtractor guiGraphics,
		final int x,
		final int y,
		final int width,
		final int height,
		final int accent,
		final boolean selected,
		final boolean hovered
	) {
		final int right = x + width;
		final int bottom = y + height;
		// Selected beats hovered for fill and border. Toggles pass their on state as selected, and
		// ActionButton never passes selected.
		final int fill = selected ? 0xEE243040 : hovered ? 0xEE202835 : 0xDD111722;
		final int border = selected ? 0xFFE4EEFF : hovered ? 0xAAE4EEFF : 0x667B8795;

		if (selected || hovered) {
			// Two translucent halos, reaching 4 and then 2 pixels out, overlap so the glow is
			// densest next to the card.
			for (int layer = 2; layer >= 1; layer--) {
				guiGraphics.fill(
					x - layer * 2,
					y - layer * 2,
					right + layer * 2,
					bottom + layer * 2,
					alphaColor(accent, selected ? 0.08F : 0.045F)
				);
			}
		}

		guiGraphics.fill(x, y, right, bottom, fill);
		// A 3-pixel accent stripe on the left, whose opacity rises from idle to hovered to
		// selected. The bottom and right edges get a darker shade.
		guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, selected ? 0.95F : hovered ? 0.70F : 0.40F));
		guiGraphics.fill(x, y, right, y + 1, border);
		guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, selected ? 0.90F : 0.48F));
		guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, 0.52F));
	}

	/**
	 * Uses the same thresholds as costColor, so a label and its colour always agree: below 0.22,
	 * 0.48 and 0.74 give Light, Medium and Heavy, and anything higher is Extreme.
	 */
	private static String costLabel(final float value) {
		if (value < 0.22F) {
			return "Light";
		}

		if (value < 0.48F) {
			return "Medium";
		}

		if (value < 0.74F) {
			return "Heavy";
		}

		return "Extreme";
	}

	private static int costColor(final float value) {
		if (value < 0.22F) {
			return 0xFFAAFFAA;
		}

		if (value < 0.48F) {
			return 0xFF73D7FF;
		}

		if (value < 0.74F) {
			return 0xFFFFD66B;
		}

		return 0xFFFF8F8F;
	}

	private static int alphaColor(
		final int color,
		final float alpha
	) {
		// Replaces the top byte and keeps the RGB. An alpha of 0.5 becomes round(127.5) = 128, or
		// 0x80.
		final int resolved = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
		return resolved << 24 | color & 0x00FFFFFF;
	}

	private String hoverDescription(
		final int mouseX,
		final int mouseY
	) {
		// Returns the first visible widget, in insertion order, whose half-open bounds contain the
		// mouse. An empty string tells renderSummary to fall back.
		for (final DescribedWidget described : this.describedWidgets) {
			final AbstractWidget widget = described.widget();

			if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth() && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
				return described.description();
			}
		}

		return "";
	}

	@SuppressWarnings("unchecked")
	private <T extends AbstractWidget> T addDescribedWidget(
		final T widget,
		final String description
	) {
		// Registers the widget with the screen so it renders and takes input, and pairs it with
		// its hint text for hoverDescription.
		this.describedWidgets.add(new DescribedWidget(widget, description));
		return (T) this.addRenderableWidget(widget);
	}

	private List<String> wrap(
		final String text,
		final int width,
		final int maxLines
	) {
		final List<String> lines = new ArrayList<>();
		// A null text gives an empty list. The loop is bounded because every pass adds one line,
		// so it stops at maxLines even if nothing is consumed.
		String remaining = text == null ? "" : text;

		while (!remaining.isBlank() && lines.size() < maxLines) {
			String line = this.font.plainSubstrByWidth(remaining, width);

			// The width-cut ran into the text, so it breaks at the last space, but only when that
			// space is past index 8. An earlier space, or none, keeps the hard cut so a short
			// first word does not become a line of its own.
			if (line.length() < remaining.length()) {
				final int split = line.lastIndexOf(' ');

				if (split > 8) {
					line = line.substring(0, split);
				}
			}

			lines.add(line.trim());
			// Drops exactly the characters placed on this line, then trims so the next line does
			// not start with the break space.
			remaining = remaining.substring(Math.min(remaining.length(), line.length())).trim();
		}

		return lines;
	}

	private String trimToWidth(
		final String text,
		final int width
	) {
		if (this.font.width(text) <= width) {
			return text;
		}

		// Space is kept for the ellipsis: the text is cut to width minus the width of "..." and
		// then "..." is appended.
		return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("..."))) + "...";
	}

	private static String formatValue(
		final String format,
		final double value
	) {
		// A "%d" format given a double would throw IllegalFormatConversionException, so the value
		// is rounded to an int first. Locale.ROOT keeps the decimal point as '.' whatever the
		// system locale.
		if (format.contains("%d")) {
			return String.format(Locale.ROOT, format, (int) Math.round(value));
		}

		return String.format(Locale.ROOT, format, value);
	}

	/**
	 * Declaration order sets the nav button order. title appears in headings, nav buttons and the
	 * subtitle, description in headings and as the fallback hint, and accent colours them.
	 */
	private enum Section {
		CORE("Core", "Trigger, cadence, playback, and reference fade", 0xFF73D7FF),
		DISTRIBUTION("Distribution", "Dense hull foam, side spray, width, and wake length", 0xFF9BE8D8),
		SIDE_LINES("Wave Lines", "Twin white XP-style trails with adjustable wave motion", 0xFFEAFBFF),
		MOTION("Motion", "Boat following, outward push, lift, gravity, and drag", 0xFFFFB36B),
		PERFORMANCE("Performance", "Active particle safety budget", 0xFFFF8F8F);
		private final String title;
		private final String description;
		private final int accent;

		Section(
			final String title,
			final String description,
			final int accent
		) {
			this.title = title;
			this.description = description;
			this.accent = accent;
		}
	}

	/**
	 * x and y are screen coordinates already shifted by scroll when the label was made.
	 */
	private record Label(String text, int x, int y, int color) {
	}

	/**
	 * contentY is the heading's unscrolled position, the value scrollToSection uses as a scroll
	 * target.
	 */
	private record SectionAnchor(Section section, int contentY) {
	}

	private record DescribedWidget(AbstractWidget widget, String description) {
	}

	private final class SectionNavButton extends Button {
		private final Section section;

		private SectionNavButton(
			final int x,
			final int y,
			final int width,
			final int height,
			final Section section
		) {
			// Pressing only sets targetScroll; the visible scroll follows over the next frames.
			super(x, y, width, height, Component.literal(section.title), button -> ExperimentalBoatTrailSplashesConfigScreen.this.scrollToSection(section), DEFAULT_NARRATION);
			this.section = section;
		}

		@Override
		protected void extractContents(
			final GuiGraphicsExtractor guiGraphics,
			final int mouseX,
			final int mouseY,
			final float partialTick
		) {
			// The highlight follows the current scroll, not the button last pressed, so it changes
			// while the list animates or is scrolled by wheel.
			final boolean selected = ExperimentalBoatTrailSplashesConfigScreen.this.activeSection() == this.section;
			final boolean hovered = this.isHoveredOrFocused();
			ExperimentalBoatTrailSplashesConfigScreen.this.renderCardShell(guiGraphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.section.accent, selected, hovered);
			guiGraphics.text(ExperimentalBoatTrailSplashesConfigScreen.this.font, (selected ? "> " : "") + this.section.title, this.getX() + 10, this.getY() + 7, selected ? 0xFFFFFFFF : 0xFFBDBDBD, false);
		}
	}

	private final class ToggleButton extends Button {
		private final String label;
		private final BooleanSupplier getter;
		private final int accent;

		private ToggleButton(
			final int x,
			final int y,
			final int width,
			final int height,
			final String label,
			final BooleanSupplier getter,
			final Runnable toggle,
			final int accent
		) {
			// The runnable is addToggle's wrapper, so pressing flips the field, previews it and
			// rebuilds the screen.
			super(x, y, width, height, Component.literal(label), button -> toggle.run(), DEFAULT_NARRATION);
			this.label = label;
			this.getter = getter;
			this.accent = accent;
		}

		@Override
		protected void extractContents(
			final GuiGraphicsExtractor guiGraphics,
			final int mouseX,
			final int mouseY,
			final float partialTick
		) {
			final boolean on = this.getter.getAsBoolean();
			final boolean hovered = this.isHoveredOrFocused();
			// The on state is passed as selected, so enabled toggles glow and disabled ones stay
			// plain.
			ExperimentalBoatTrailSplashesConfigScreen.this.renderCardShell(guiGraphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.accent, on, hovered);
			final String text = this.label + ": " + (on ? "ON" : "OFF");
			guiGraphics.centeredText(ExperimentalBoatTrailSplashesConfigScreen.this.font, ExperimentalBoatTrailSplashesConfigScreen.this.trimToWidth(text, this.getWidth() - 10), this.getX() + this.getWidth() / 2, this.getY() + 7, on ? 0xFFFFFFFF : 0xFFBDBDBD);
		}
	}

	private final class ActionButton extends Button {
		private final int accent;

		private ActionButton(
			final int x,
			final int y,
			final int width,
			final int height,
			final Component label,
			final int accent,
			final Button.OnPress onPress
		) {
			super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
			this.accent = accent;
		}

		@Override
		protected void extractContents(
			final GuiGraphicsExtractor guiGraphics,
			final int mouseX,
			final int mouseY,
			final float partialTick
		) {
			final boolean hovered = this.isHoveredOrFocused();
			ExperimentalBoatTrailSplashesConfigScreen.this.renderCardShell(guiGraphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.accent, false, hovered);
			guiGraphics.centeredText(ExperimentalBoatTrailSplashesConfigScreen.this.font, ExperimentalBoatTrailSplashesConfigScreen.this.trimToWidth(this.getMessage().getString(), this.getWidth() - 10), this.getX() + this.getWidth() / 2, this.getY() + 6, hovered ? 0xFFFFFFFF : 0xFFE8EDF5);
		}
	}

	private final class LabeledSlider extends AbstractSliderButton {
		private final String label;
		private final double min;
		private final double max;
		private final double step;
		private final DoubleSupplier getter;
		private final DoubleConsumer setter;
		private final String format;
		private final Runnable changed;

		private LabeledSlider(
			final int x,
			final int y,
			final int width,
			final String label,
			final double min,
			final double max,
			final double step,
			final DoubleSupplier getter,
			final DoubleConsumer setter,
			final String format,
			final Runnable changed
		) {
			// The starting position is normalized from the stored value. The empty message is
			// replaced at once by updateMessage.
			super(x, y, width, 22, Component.empty(), ExperimentalBoatTrailSplashesConfigScreen.normalize(getter.getAsDouble(), min, max));
			this.label = label;
			this.min = min;
			this.max = max;
			this.step = step;
			this.getter = getter;
			this.setter = setter;
			this.format = format;
			this.changed = changed;
			this.updateMessage();
		}

		@Override
		public void extractWidgetRenderState(
			final GuiGraphicsExtractor guiGraphics,
			final int mouseX,
			final int mouseY,
			final float partialTick
		) {
			// The position is re-read from the getter every frame, so outside changes such as
			// Reset show up, and after a drag the marker settles on the rounded stored value. A
			// drag to 0.5 on Spawn Rate stores 33 and redraws at (33 - 5) / 55 ≈ 0.51.
			this.value = ExperimentalBoatTrailSplashesConfigScreen.normalize(this.getter.getAsDouble(), this.min, this.max);
			this.updateMessage();
			final boolean hovered = this.isHoveredOrFocused();
			// The bar and stripe colour follow the slider's own position through the cost
			// thresholds, not the setting's meaning.
			final int accent = ExperimentalBoatTrailSplashesConfigScreen.costColor((float) this.value);
			ExperimentalBoatTrailSplashesConfigScreen.this.renderCardShell(guiGraphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), accent, false, hovered);
			final int barX = this.getX() + 8;
			final int barY = this.getY() + this.getHeight() - 6;
			final int barWidth = this.getWidth() - 16;
			final int markerX = barX + Math.round(barWidth * (float) this.value);
			guiGraphics.fill(barX, barY, barX + barWidth, barY + 3, 0xFF05070B);
			guiGraphics.fill(barX, barY, markerX, barY + 3, accent);
			guiGraphics.fill(markerX - 1, barY - 3, markerX + 2, barY + 6, 0xFFE8EDF5);
			guiGraphics.text(ExperimentalBoatTrailSplashesConfigScreen.this.font, ExperimentalBoatTrailSplashesConfigScreen.this.trimToWidth(this.getMessage().getString(), this.getWidth() - 16), this.getX() + 8, this.getY() + 5, 0xFFE8EDF5, false);
		}

		@Override
		public boolean keyPressed(KeyEvent event) {
			double before = getter.getAsDouble();
			boolean handled = super.keyPressed(event);
			// A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
			if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
				// Dividing step by the range turns it into slider units. For Particle Cap that is
				// 1 / 512 of the track, one whole step per key press.
				setValue(value + (event.isLeft() ? -step : step) / (max - min));
			}
			return handled;
		}

		@Override
		protected void updateMessage() {
			// Shows the getter's stored value, not the raw slider position, so the text always
			// shows the rounded step.
			this.setMessage(Component.literal(this.label + ": " + ExperimentalBoatTrailSplashesConfigScreen.formatValue(this.format, this.getter.getAsDouble())));
		}

		@Override
		protected void applyValue() {
			// Maps the position back into the range. For Spawn Rate, 0.5 gives 5 + 55 * 0.5 =
			// 32.5, and Math.round(32.5) yields 33.
			double value = this.min + (this.max - this.min) * this.value;

			if (this.step > 0.0) {
				value = Math.round(value / this.step) * this.step;
			}

			// Rounding is to multiples of step measured from zero, not from min, so it can land
			// just outside [min, max]; the clamp pulls it back in.
			value = Mth.clamp(value, this.min, this.max);
			this.setter.accept(value);

			// Skipped when null. The callback here previews the config and flashes the status
			// line.
			if (this.changed != null) {
				this.changed.run();
			}

			this.updateMessage();
		}
	}
}

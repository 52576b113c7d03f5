/*
 * Edits the grass-blade settings of a shared ExperimentalConfig in place, with a fixed left panel
 * of blade-shape controls and a right panel whose controls depend on the selected tab. Each
 * control writes to the editing object through a lambda and then calls settingChanged. That call
 * always pushes a live preview through ExperimentalConfigManager, and for geometry settings it
 * also marks the screen dirty. Toggles rebuild chunk geometry at once, while slider changes wait
 * until a mouse release, onClose or the jump to the wind screen flushes them. Switching tabs
 * reruns init, which discards and re-creates every widget and its hover-help entry, and the render
 * methods read the layout fields that init stores.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.render.LevelRendererRebuilds;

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
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Focused controls for generated terrain grass-blade geometry.
 */
public final class ExperimentalGrassBladesConfigScreen extends FixedScaleScreen {
	/**
	 * Horizontal margin on both sides of the screen, so the usable width is width minus 52.
	 */
	private static final int MARGIN = 26;
	/**
	 * Height of the dark header strip drawn in extractBackground; the title at y 14 and the
	 * subtitle at y 29 both sit inside it.
	 */
	private static final int HEADER_BOTTOM = 46;
	/**
	 * Row of the full-width master toggle, placed between the header and the panels.
	 */
	private static final int MASTER_Y = 55;
	/**
	 * Top edge of both panels; the first control row of each panel starts 42 pixels lower, at y
	 * 134, leaving room for the panel heading and subtitle.
	 */
	private static final int PANEL_TOP = 92;
	/**
	 * Bottom edge of both panels; the summary meters start at PANEL_BOTTOM minus 51 (y 363) and
	 * the hover-help line at PANEL_BOTTOM plus 9 (y 423), so control rows must end above y 363.
	 */
	private static final int PANEL_BOTTOM = 414;
	/**
	 * Gap between the two panels; each panel is (fullWidth - 12) / 2 wide.
	 */
	private static final int PANEL_GAP = 12;
	/**
	 * Height shared by toggles, sliders, tab buttons and the wind-settings button; the footer
	 * buttons use 20 instead.
	 */
	private static final int CONTROL_HEIGHT = 23;
	/**
	 * Vertical step between control rows, which leaves 6 pixels between controls of height 23.
	 */
	private static final int ROW_GAP = 29;
	/**
	 * Opaque ARGB accents; currentAccent picks one from the selected tab, and alphaColor swaps in
	 * a lower alpha for panel borders and card stripes.
	 */
	private static final int GRASS_ACCENT = 0xff9ff2b5;
	private static final int WIND_ACCENT = 0xff8fd9f2;
	private static final int CONTACT_ACCENT = 0xffffb36b;
	private static final int SOUND_ACCENT = 0xffc9a8ff;

	/**
	 * Categories of the right panel; each title heads the panel and each description serves as the
	 * panel subtitle and as the hover help of that tab's button. Button positions are set one by
	 * one in init, not from the constant order.
	 */
	private enum RightPanelTab {
		APPEARANCE("Blade Appearance", "Style, tip shape, brightness, and gradient"),
		DISTRIBUTION("Blade Distribution", "Patches, clearings, and uphill-riser blending"),
		MICRO_TUFTS("Micro Tufts", "Short clustered pockets with independent size, spacing, and color"),
		PERFORMANCE("Performance & LOD", "Distance detail, draw range, and rebuild load"),
		WIND("Blade Wind", "Per-blade timing, stiffness, response, and tip follow-through"),
		CONTACT("Reactive Contact", "Entity pressure, persistent trails, and spring recovery"),
		SOUND("Blade Sounds", "Independent contact audio using the interactive-grass sound layer");

		private final String title;
		private final String description;

		RightPanelTab(String title, String description) {
			this.title = title;
			this.description = description;
		}
	}

	/**
	 * Screen that onClose returns to.
	 */
	private final Screen parent;
	/**
	 * Config object that every control mutates directly; the same object is handed to the foliage
	 * wind screen, so edits made there are seen here.
	 */
	private final ExperimentalConfig editing;
	/**
	 * Source of the values copied by resetDefaults; this screen only reads it and passes it on to
	 * the wind screen.
	 */
	private final ExperimentalConfig defaults;
	/**
	 * Widgets paired with help text, emptied and refilled on every init and searched in insertion
	 * order by hoverDescription. The footer buttons are added without an entry, so hovering them
	 * shows the default help line.
	 */
	private final List<DescribedWidget> describedWidgets = new ArrayList<>();
	/**
	 * Panel geometry computed in init and read by the background, heading, summary and meter
	 * drawing.
	 */
	private int leftPanelX;
	private int rightPanelX;
	private int panelWidth;
	/**
	 * True while a geometry-affecting change has been previewed but chunks have not been rebuilt;
	 * rebuildChunks clears it.
	 */
	private boolean geometryPreviewDirty;
	/**
	 * Selected right-panel tab; since it is a field and not rebuilt by init, the re-init after a
	 * tab click keeps the new selection.
	 */
	private RightPanelTab rightPanelTab = RightPanelTab.APPEARANCE;

	/**
	 * Private so instances come only from create; the title component is what extractRenderState
	 * centers in the header.
	 */
	private ExperimentalGrassBladesConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		super(Component.literal("Grass Blades"));
		this.parent = parent;
		this.editing = editing;
		this.defaults = defaults;
	}

	/**
	 * Factory that returns the screen typed as a plain Screen.
	 */
	public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		return new ExperimentalGrassBladesConfigScreen(parent, editing, defaults);
	}

	/**
	 * Builds the whole widget set for the current tab. It runs on first display and again from
	 * RightPanelTabButton, so it must start from an empty widget list each time.
	 */
	@Override
	protected void init() {
		applyFixedScaleDimensions();
		// Both lists are cleared because init is re-entered on each tab switch; without this,
		// widgets and help entries from the previous tab would pile up and overlap.
		clearWidgets();
		describedWidgets.clear();

		// Layout example for a width of 640: fullWidth 588, panelWidth (588 - 12) / 2 = 288,
		// leftPanelX 26, rightPanelX 26 + 288 + 12 = 326, and controlWidth 288 - 24 = 264.
		int fullWidth = width - MARGIN * 2;
		panelWidth = (fullWidth - PANEL_GAP) / 2;
		leftPanelX = MARGIN;
		rightPanelX = leftPanelX + panelWidth + PANEL_GAP;
		// Controls sit 12 pixels inside each panel edge, while panel headings and meters are drawn
		// 14 pixels in.
		int innerPad = 12;
		int leftX = leftPanelX + innerPad;
		int rightX = rightPanelX + innerPad;
		int controlWidth = panelWidth - innerPad * 2;

		// Master switch.
		addToggle(MARGIN, MASTER_Y, fullWidth, "Grass Blades", () -> editing.grassBladesEnabled, () -> editing.grassBladesEnabled = !editing.grassBladesEnabled,
				GRASS_ACCENT, "Adds a deterministic carpet of biome-colored blade geometry to the tops of supported grass blocks.", true);

		// Left panel: broad geometry shape and distribution.
		int y = PANEL_TOP + 42;
		// Left-panel rows run from y 134 in steps of 29 (134, 163, ... 308), so the last control
		// ends at 331, above the summary meter at 363. Every left-panel control passes true, so
		// each change also triggers a chunk rebuild.
		addToggle(leftX, y, controlWidth, "Replace Vanilla Plants", () -> editing.grassBladesReplaceVanillaPlants,
				() -> editing.grassBladesReplaceVanillaPlants = !editing.grassBladesReplaceVanillaPlants, GRASS_ACCENT,
				"Optionally replace short grass, tall grass, ferns, and large ferns with generated blades. This is off by default for resource-pack compatibility.", true);
		y += ROW_GAP;
		// The density field is an int, so the setter rounds the snapped slider value; formatValue
		// also rounds for the %d label.
		addSlider(leftX, y, controlWidth, "Blade Density", 4.0D, 48.0D, 1.0D, () -> editing.grassBladesDensity,
				value -> editing.grassBladesDensity = (int) Math.round(value), "%d",
				"Number of blade placements attempted on each eligible block. Higher values use more terrain geometry.", true);
		y += ROW_GAP;
		addSlider(leftX, y, controlWidth, "Surface Coverage", 0.10D, 1.0D, 0.01D, () -> editing.grassBladesCoverage,
				value -> editing.grassBladesCoverage = value, "%.2f",
				"How much of each block top is available to the randomized blade carpet.", true);
		y += ROW_GAP;
		addSlider(leftX, y, controlWidth, "Blade Height", 0.20D, 1.50D, 0.01D, () -> editing.grassBladesHeight,
				value -> editing.grassBladesHeight = value, "%.2f",
				"Average blade height in blocks before per-blade variation is applied.", true);
		y += ROW_GAP;
		addSlider(leftX, y, controlWidth, "Height Variation", 0.0D, 0.75D, 0.01D, () -> editing.grassBladesHeightVariation,
				value -> editing.grassBladesHeightVariation = value, "%.2f",
				"Random height range that breaks up an otherwise uniform lawn silhouette.", true);
		y += ROW_GAP;
		addSlider(leftX, y, controlWidth, "Blade Width", 0.025D, 0.200D, 0.005D, () -> editing.grassBladesWidth,
				value -> editing.grassBladesWidth = value, "%.3f",
				"Width of each generated blade strip. Narrower blades look finer but can shimmer at a distance.", true);
		y += ROW_GAP;
		addSlider(leftX, y, controlWidth, "Placement Randomness", 0.0D, 1.0D, 0.01D, () -> editing.grassBladesPlacementRandomness,
				value -> editing.grassBladesPlacementRandomness = value, "%.2f",
				"Blends evenly distributed placements toward fully random, block-stable clustering. Zero is even; one is fully random.", true);

		// Right panel: tabs switch between the setting categories.
		y = PANEL_TOP + 42;
		// Seven tabs share one row with six 5-pixel gaps between them.
		int tabGap = 5;
		// With controlWidth 264: (264 - 30) / 7 = 33 by integer division, so each of the first six
		// tabs is 33 pixels wide.
		int tabWidth = (controlWidth - tabGap * 6) / 7;
		addRightPanelTab(rightX, y, tabWidth, RightPanelTab.APPEARANCE);
		addRightPanelTab(rightX + tabWidth + tabGap, y, tabWidth, RightPanelTab.DISTRIBUTION);
		addRightPanelTab(rightX + (tabWidth + tabGap) * 2, y, tabWidth, RightPanelTab.MICRO_TUFTS);
		addRightPanelTab(rightX + (tabWidth + tabGap) * 3, y, tabWidth, RightPanelTab.PERFORMANCE);
		addRightPanelTab(rightX + (tabWidth + tabGap) * 4, y, tabWidth, RightPanelTab.WIND);
		addRightPanelTab(rightX + (tabWidth + tabGap) * 5, y, tabWidth, RightPanelTab.CONTACT);
		// The last tab takes whatever width is left, 264 - 198 - 30 = 36 in the example, so the
		// lost remainder of the division is absorbed and the row ends exactly at controlWidth.
		addRightPanelTab(rightX + (tabWidth + tabGap) * 6, y, controlWidth - tabWidth * 6 - tabGap * 6, RightPanelTab.SOUND);

		// Tab content begins one row below the tabs, at y 163.
		y += ROW_GAP;
		// Appearance and Micro Tufts each have seven rows, at 163 through 337; the last ends at
		// 360, just above the summary meter at 363.
		if (rightPanelTab == RightPanelTab.APPEARANCE) {
			addStyleCycle(rightX, y, controlWidth);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Tip Sharpness", 0.0D, 1.0D, 0.01D, () -> editing.grassBladesTipSharpness,
					value -> editing.grassBladesTipSharpness = value, "%.2f",
					"Controls how much the blade narrows at its tip. Zero is square; one ends in a sharp point.", true);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Grass Brightness", 0.25D, 2.00D, 0.05D, () -> editing.grassBladesBrightness,
					value -> editing.grassBladesBrightness = value, "%.2fx",
					"Overall brightness multiplier applied after the biome grass tint.", true);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Gradient Base", 0.25D, 2.00D, 0.05D, () -> editing.grassBladesGradientBaseBrightness,
					value -> editing.grassBladesGradientBaseBrightness = value, "%.2fx",
					"Brightness multiplier at the blade root.", true);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Gradient Tip", 0.25D, 2.00D, 0.05D, () -> editing.grassBladesGradientTipBrightness,
					value -> editing.grassBladesGradientTipBrightness = value, "%.2fx",
					"Brightness multiplier at the blade tip.", true);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Gradient Curve", 0.10D, 4.00D, 0.05D, () -> editing.grassBladesGradientCurve,
					value -> editing.grassBladesGradientCurve = value, "%.2f",
					"Shapes the root-to-tip brightness transition. One is linear; higher values hold the base value longer.", true);
			y += ROW_GAP;
			addToggle(rightX, y, controlWidth, "Rim Light", () -> editing.grassBladesRimLightEnabled,
					() -> editing.grassBladesRimLightEnabled = !editing.grassBladesRimLightEnabled, GRASS_ACCENT,
					"Allow Shine's terrain rim-light pass on generated blade geometry. Turning this off affects only these blades, not the grass block below or other foliage.", true);
		} else if (rightPanelTab == RightPanelTab.DISTRIBUTION) {
			// Distribution has four sliders, all with rebuildGeometry true.
			addSlider(rightX, y, controlWidth, "Regional Coverage", 0.0D, 1.0D, 0.01D, () -> editing.grassBladesRegionalCoverage,
					value -> editing.grassBladesRegionalCoverage = value, "%.2f",
					"Controls how much world-space terrain belongs to grass patches. One fills every eligible block; lower values create coherent bare areas beside dense islands.", true);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Patch Size", 2.0D, 32.0D, 0.5D, () -> editing.grassBladesPatchSize,
					value -> editing.grassBladesPatchSize = value, "%.1f blocks",
					"Scale of the regional distribution. Larger values make broader fields and broader empty clearings; smaller values make frequent mottled patches.", true);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Riser Extra Height", 0.0D, 2.0D, 0.05D, () -> editing.grassBladesEdgeHeight,
					value -> editing.grassBladesEdgeHeight = value, "+%.2f blocks",
					"Adds height only where a solid neighboring block rises one level above the grass, helping lower grass cover the visible hill riser. Flat ground and downhill edges remain unchanged.", true);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Riser Density", 0.0D, 2.0D, 0.05D, () -> editing.grassBladesEdgeDensity,
					value -> editing.grassBladesEdgeDensity = value, "%.2fx",
					"Adds blade placements only along the base of higher neighboring blocks. One roughly doubles local riser coverage; zero adds no geometry.", true);
		} else if (rightPanelTab == RightPanelTab.MICRO_TUFTS) {
			addToggle(rightX, y, controlWidth, "Micro Tufts", () -> editing.grassBladesMicroTuftsEnabled,
					() -> editing.grassBladesMicroTuftsEnabled = !editing.grassBladesMicroTuftsEnabled, GRASS_ACCENT,
					"Adds independent pockets of short, tightly grouped blades while inheriting the main grass wind, contact, shadows, and distance LOD.", true);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Pocket Frequency", 0.0D, 1.0D, 0.01D, () -> editing.grassBladesMicroTuftFrequency,
					value -> editing.grassBladesMicroTuftFrequency = value, "%.2f",
					"Chance for each stable world-space pocket cell to contain a tuft. Lower values leave more uninterrupted ground between pockets.", true);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Blades Per Tuft", 2.0D, 20.0D, 1.0D, () -> editing.grassBladesMicroTuftCount,
					value -> editing.grassBladesMicroTuftCount = (int) Math.round(value), "%d",
					"Average number of short blades grouped around each tuft center. Individual pockets vary slightly around this value.", true);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Tuft Blade Height", 0.04D, 0.35D, 0.005D, () -> editing.grassBladesMicroTuftHeight,
					value -> editing.grassBladesMicroTuftHeight = value, "%.3f",
					"Average height of the micro blades in blocks. A small built-in variation keeps every tuft from having a flat top.", true);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Tuft Blade Width", 0.015D, 0.12D, 0.005D, () -> editing.grassBladesMicroTuftWidth,
					value -> editing.grassBladesMicroTuftWidth = value, "%.3f",
					"Width of the short blade strips. Narrow blades look finer; very thin blades can shimmer at long distances.", true);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Tuft Spread", 0.04D, 0.42D, 0.01D, () -> editing.grassBladesMicroTuftSpread,
					value -> editing.grassBladesMicroTuftSpread = value, "%.2f blocks",
					"Radius around each pocket center. Lower values pack blades tightly; higher values produce broader patches that can cross block edges.", true);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Color Variation", 0.0D, 0.35D, 0.01D, () -> editing.grassBladesMicroTuftColorVariation,
					value -> editing.grassBladesMicroTuftColorVariation = value, "%.2f",
					"Makes whole tufts stably darker or lighter, then adds a smaller per-blade difference so each pocket remains visually cohesive.", true);
		} else if (rightPanelTab == RightPanelTab.PERFORMANCE) {
			// On this tab the first four controls pass false, so they only preview and never
			// rebuild chunks; Adaptive Mesh Detail passes true.
			addToggle(rightX, y, controlWidth, "Adaptive Distance LOD", () -> editing.grassBladesLodEnabled,
					() -> editing.grassBladesLodEnabled = !editing.grassBladesLodEnabled, GRASS_ACCENT,
					"Keeps every blade nearby, then deterministically thins distant blades in the terrain shader. This reduces vertex work and cutout overdraw without rebuilding chunks as the camera moves.", false);
			y += ROW_GAP;
			// The setter caps full detail at 8 below the render distance. With a render distance
			// of 64, dragging to 60 stores 56, and the slider snaps back to 56 on the next frame
			// because it re-reads the getter. The render distance minimum of 32 keeps the cap at
			// 24 or more, above this slider's minimum of 4.
			addSlider(rightX, y, controlWidth, "Full Detail Radius", 4.0D, 64.0D, 2.0D, () -> editing.grassBladesFullDetailDistance,
					value -> editing.grassBladesFullDetailDistance = Math.min(value, editing.grassBladesRenderDistance - 8.0D), "%.0f blocks",
					"Every generated blade remains visible inside this radius. LOD begins only beyond it.", false);
			y += ROW_GAP;
			// Lowering the render distance also pulls full detail down. For example, render 48
			// with full detail 60 stores full detail 40, so the 8-block gap holds whichever slider
			// moves.
			addSlider(rightX, y, controlWidth, "Blade Render Distance", 32.0D, 192.0D, 8.0D, () -> editing.grassBladesRenderDistance, value -> {
				editing.grassBladesRenderDistance = value;
				editing.grassBladesFullDetailDistance = Math.min(editing.grassBladesFullDetailDistance, value - 8.0D);
			}, "%.0f blocks",
					"Distance where the final sparse blades smoothly finish fading out. Grass blocks and normal terrain remain unaffected.", false);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Far Blade Density", 0.05D, 0.60D, 0.05D, () -> editing.grassBladesFarDensity,
					value -> editing.grassBladesFarDensity = value, "%.2fx",
					"Lowest retained blade density before the outer distance fade. Stable per-blade selection prevents flicker while moving.", false);
			y += ROW_GAP;
			addToggle(rightX, y, controlWidth, "Adaptive Mesh Detail", () -> editing.grassBladesAdaptiveGeometryEnabled,
					() -> editing.grassBladesAdaptiveGeometryEnabled = !editing.grassBladesAdaptiveGeometryEnabled, GRASS_ACCENT,
					"Uses one segment for tiny stubble, two for ordinary blades, and three for tall blades. This directly reduces chunk rebuild time and mesh memory with only a small curvature difference.", true);
		} else if (rightPanelTab == RightPanelTab.WIND) {
			// Wind controls pass false, so they preview without rebuilding chunks.
			addToggle(rightX, y, controlWidth, "Blade Wind", () -> editing.grassBladesWindEnabled,
					() -> editing.grassBladesWindEnabled = !editing.grassBladesWindEnabled, WIND_ACCENT,
					"Lets generated blades inherit Shine's shared foliage-wind direction, speed, gusts, and weather response.", false);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Wind Response", 0.0D, 2.0D, 0.05D, () -> editing.grassBladesWindResponse,
					value -> editing.grassBladesWindResponse = value, "%.2fx",
					"Overall amount of shared foliage wind inherited by generated blades. Other foliage is unchanged.", false);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Average Stiffness", 0.0D, 1.0D, 0.01D, () -> editing.grassBladesWindStiffness,
					value -> editing.grassBladesWindStiffness = value, "%.2f",
					"Sets the typical resistance of a blade. Flexible blades travel farther; stiff blades keep most bending near the tip.", false);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Stiffness Variation", 0.0D, 1.0D, 0.01D, () -> editing.grassBladesWindStiffnessVariation,
					value -> editing.grassBladesWindStiffnessVariation = value, "%.2f",
					"Deterministically varies stiffness per blade. Zero gives every blade exactly the average stiffness.", false);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Phase Variation", 0.0D, 1.0D, 0.01D, () -> editing.grassBladesWindPhaseVariation,
					value -> editing.grassBladesWindPhaseVariation = value, "%.2f",
					"Offsets each blade within the shared wave. Zero moves neighboring blades in phase; one fully distributes their timing.", false);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Tip Lag", 0.0D, 1.0D, 0.01D, () -> editing.grassBladesWindTipLag,
					value -> editing.grassBladesWindTipLag = value, "%.2f",
					"Delays the upper blade behind its rooted lower section, creating a flowing follow-through along each strip.", false);
			y += ROW_GAP;
			// Registered through addDescribedWidget so the button has hover help; its press
			// flushes pending geometry before leaving.
			addDescribedWidget(new ActionButton(rightX, y, controlWidth, CONTROL_HEIGHT, Component.literal("Open Foliage Wind Settings"),
					WIND_ACCENT, button -> openFoliageWindSettings()),
					"Opens the shared wind controls for global direction, speed, strength, gusts, and weather response.");
		} else if (rightPanelTab == RightPanelTab.CONTACT) {
			// Contact uses a 25-pixel step because it has eight rows; at 29 pixels the last row
			// would start at 163 + 7 * 29 = 366, past the meter at 363, while at 25 it starts at
			// 338 and ends at 361.
			int contactRowGap = 25;
			addToggle(rightX, y, controlWidth, "Entity Bending", () -> editing.grassBladesEntityBendEnabled,
					() -> editing.grassBladesEntityBendEnabled = !editing.grassBladesEntityBendEnabled, CONTACT_ACCENT,
					"Lets the local player press blades aside; moving mobs join in when Shine's shared mob-disturbance setting is enabled.", false);
			y += contactRowGap;
			int contactToggleGap = 5;
			// Two toggles share one row: (264 - 5) / 2 = 129 for the first, and the second gets
			// 264 - 129 - 5 = 130, so the pair fills controlWidth exactly.
			int contactToggleWidth = (controlWidth - contactToggleGap) / 2;
			addToggle(rightX, y, contactToggleWidth, "Spring Return", () -> editing.grassBladesSpringEnabled,
					() -> editing.grassBladesSpringEnabled = !editing.grassBladesSpringEnabled, CONTACT_ACCENT,
					"Lets disturbed blades overshoot and settle with a spring motion instead of returning rigidly.", false);
			addToggle(rightX + contactToggleWidth + contactToggleGap, y, controlWidth - contactToggleWidth - contactToggleGap, "Persistent Trails",
					() -> editing.grassBladesPersistentFlatteningEnabled,
					() -> editing.grassBladesPersistentFlatteningEnabled = !editing.grassBladesPersistentFlatteningEnabled, CONTACT_ACCENT,
					"Leaves recently contacted cells pressed down briefly, producing readable footprints and entity trails before recovery begins.", false);
			y += contactRowGap;
			addSlider(rightX, y, controlWidth, "Trail Hold Time", 0.10D, 3.00D, 0.05D, () -> editing.grassBladesFlatteningHoldTime,
					value -> editing.grassBladesFlatteningHoldTime = value, "%.2f sec",
					"How long a footprint remains fully pressed after contact ends. Spring settings control the gradual recovery that follows.", false);
			y += contactRowGap;
			addSlider(rightX, y, controlWidth, "Bend Intensity", 0.0D, 3.0D, 0.05D, () -> editing.grassBladesEntityBendIntensity,
					value -> editing.grassBladesEntityBendIntensity = value, "%.2f",
					"Maximum displacement generated by an entity brushing through the blade carpet.", false);
			y += contactRowGap;
			addSlider(rightX, y, controlWidth, "Bend Radius", 0.25D, 4.0D, 0.05D, () -> editing.grassBladesEntityBendRadius,
					value -> editing.grassBladesEntityBendRadius = value, "%.2f",
					"Horizontal contact radius around each tracked body, measured in blocks.", false);
			y += contactRowGap;
			addSlider(rightX, y, controlWidth, "Spring Strength", 0.02D, 0.65D, 0.01D, () -> editing.grassBladesSpringStrength,
					value -> editing.grassBladesSpringStrength = value, "%.2f",
					"How strongly a displaced blade is pulled back toward its flowing wind pose.", false);
			y += contactRowGap;
			addSlider(rightX, y, controlWidth, "Spring Bounce", 0.0D, 1.0D, 0.01D, () -> editing.grassBladesSpringBounce,
					value -> editing.grassBladesSpringBounce = value, "%.2f",
					"Velocity retained for the overshoot and wobble after an entity moves away.", false);
			y += contactRowGap;
			addSlider(rightX, y, controlWidth, "Recovery Speed", 0.10D, 3.00D, 0.05D, () -> editing.grassBladesSpringRecovery,
					value -> editing.grassBladesSpringRecovery = value, "%.2fx",
					"Overall rate at which contact memory fades and blades become fully wind-driven again.", false);
		} else {
			// SOUND is the only tab left for this final branch.
			addToggle(rightX, y, controlWidth, "Contact Sounds", () -> editing.grassBladesSoundsEnabled,
					() -> editing.grassBladesSoundsEnabled = !editing.grassBladesSoundsEnabled, SOUND_ACCENT,
					"Plays the same soft grass-slide loop used by interactive grass while the player moves through generated blades.", false);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Sound Volume", 0.0D, 3.0D, 0.01D, () -> editing.grassBladesSoundVolume,
					value -> editing.grassBladesSoundVolume = value, "%.2f",
					"Volume of the generated grass-blade contact loop.", false);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Sound Pitch", 0.5D, 1.75D, 0.01D, () -> editing.grassBladesSoundPitch,
					value -> editing.grassBladesSoundPitch = value, "%.2f",
					"Base pitch of the generated grass-blade contact loop.", false);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Minimum Speed", 0.0D, 0.30D, 0.005D, () -> editing.grassBladesSoundMinSpeed,
					value -> editing.grassBladesSoundMinSpeed = value, "%.3f",
					"Minimum player movement speed before grass-blade audio fades in.", false);
			y += ROW_GAP;
			addSlider(rightX, y, controlWidth, "Sound Fade", 0.05D, 1.0D, 0.01D, () -> editing.grassBladesSoundFadeSpeed,
					value -> editing.grassBladesSoundFadeSpeed = value, "%.2f",
					"How quickly grass-blade audio responds and fades after contact ends.", false);
		}

		// Footer.
		int footerY = height - 29;
		// Footer buttons sit 29 pixels above the bottom and split fullWidth in two: (588 - 8) / 2
		// = 290 each in the example.
		int footerGap = 8;
		int footerWidth = (fullWidth - footerGap) / 2;
		// The reset and back buttons go through addRenderableWidget directly, so they have no
		// hover-help entry; Back calls onClose, which flushes pending geometry.
		addRenderableWidget(new ActionButton(MARGIN, footerY, footerWidth, 20, Component.literal("Reset Grass Blades"), 0xffffd66b,
				button -> resetDefaults()));
		addRenderableWidget(new ActionButton(MARGIN + footerWidth + footerGap, footerY, footerWidth, 20, Component.literal("Back"), 0xff8fa9bc,
				button -> onClose()));
	}

	/**
	 * Draws the header strip and both panels behind the widgets, tinting the borders with the
	 * selected tab's accent so the whole screen recolors when the tab changes.
	 */
	@Override
	public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
		int accent = currentAccent();
		guiGraphics.fill(0, 0, width, HEADER_BOTTOM, 0xaa06101a);
		// alphaColor at 0.40 gives alpha round(102.0) = 102 (0x66), so GRASS_ACCENT becomes
		// 0x669ff2b5 for the thin borders.
		drawPanel(guiGraphics, leftPanelX, PANEL_TOP, leftPanelX + panelWidth, PANEL_BOTTOM, 0xe80b111a, alphaColor(accent, 0.40F));
		drawPanel(guiGraphics, rightPanelX, PANEL_TOP, rightPanelX + panelWidth, PANEL_BOTTOM, 0xe80b111a, alphaColor(accent, 0.40F));
		// A 4-pixel stripe on each panel's left edge uses alpha round(170.85) = 171, which is
		// stronger than the border.
		guiGraphics.fill(leftPanelX, PANEL_TOP, leftPanelX + 4, PANEL_BOTTOM, alphaColor(accent, 0.67F));
		guiGraphics.fill(rightPanelX, PANEL_TOP, rightPanelX + 4, PANEL_BOTTOM, alphaColor(accent, 0.67F));
	}

	/**
	 * Calls super first so the widgets are drawn, then overlays the titles, headings, summary
	 * meters and the help line.
	 */
	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.centeredText(font, title, width / 2, 14, 0xffffffff);
		guiGraphics.centeredText(font, "Generated terrain blades with Shine wind and springy contact response", width / 2, 29, 0xff9faab5);

		int accent = currentAccent();
		guiGraphics.text(font, "Blade Carpet", leftPanelX + 14, PANEL_TOP + 13, accent, false);
		guiGraphics.text(font, "Shape, density, and vanilla plant replacement", leftPanelX + 14, PANEL_TOP + 27, 0xff9faab5, false);
		guiGraphics.text(font, rightPanelTitle(rightPanelTab), rightPanelX + 14, PANEL_TOP + 13, accent, false);
		guiGraphics.text(font, rightPanelDescription(rightPanelTab), rightPanelX + 14, PANEL_TOP + 27, 0xff9faab5, false);

		// Drawn every frame from the editing values, so the meters follow sliders and resets
		// without re-init.
		renderSummary(guiGraphics);

		// Help text follows the cursor; when no described widget is under it, a fixed explanatory
		// line is shown instead.
		String help = hoverDescription(mouseX, mouseY);
		if (help.isBlank()) {
			help = "Wind motion follows Shine's current grass-wave settings; this page controls the blade feature itself.";
		}
		// Help text is trimmed to 32 pixels short of each screen edge so long descriptions never
		// run off screen.
		guiGraphics.centeredText(font, trimToWidth(help, width - 64), width / 2, PANEL_BOTTOM + 9, 0xffbdbdbd);
	}

	/**
	 * Any mouse release, on a slider or not, flushes a pending rebuild before normal handling, so
	 * a slider drag ends in one rebuild and not one per step.
	 */
	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		flushGeometryPreview();
		return super.mouseReleased(event);
	}

	/**
	 * Flushes first so a slider change that has not been rebuilt yet still reaches the chunk
	 * geometry before control returns to the parent screen.
	 */
	@Override
	public void onClose() {
		flushGeometryPreview();
		Minecraft.getInstance().gui.setScreen(parent);
	}

	/**
	 * Meters sit 51 pixels above the panel bottom. The left meter always shows density over its
	 * slider range: density 26 gives (26 - 4) / 44 = 0.5, drawn as 50%.
	 */
	private void renderSummary(GuiGraphicsExtractor guiGraphics) {
		int y = PANEL_BOTTOM - 51;
		int leftX = leftPanelX + 14;
		int rightX = rightPanelX + 14;
		int meterWidth = panelWidth - 28;
		renderMeter(guiGraphics, leftX, y, meterWidth, "Geometry load", normalize(editing.grassBladesDensity, 4.0D, 48.0D),
			GRASS_ACCENT);
		if (rightPanelTab == RightPanelTab.APPEARANCE) {
			renderMeter(guiGraphics, rightX, y, meterWidth, "Visual brightness", normalize(editing.grassBladesBrightness, 0.25D, 2.0D),
					GRASS_ACCENT);
		} else if (rightPanelTab == RightPanelTab.DISTRIBUTION) {
			renderMeter(guiGraphics, rightX, y, meterWidth, "Regional fill", editing.grassBladesRegionalCoverage,
					GRASS_ACCENT);
		} else if (rightPanelTab == RightPanelTab.MICRO_TUFTS) {
			// Tuft load combines frequency with the normalized blade count and is zero while tufts
			// are off; frequency 0.5 and count 11 give 0.5 * (9 / 18) = 0.25, drawn as 25%.
			double tuftLoad = editing.grassBladesMicroTuftsEnabled
					? editing.grassBladesMicroTuftFrequency * normalize(editing.grassBladesMicroTuftCount, 2.0D, 20.0D)
					: 0.0D;
			renderMeter(guiGraphics, rightX, y, meterWidth, "Micro tuft load", Mth.clamp(tuftLoad, 0.0D, 1.0D),
					GRASS_ACCENT);
		} else if (rightPanelTab == RightPanelTab.PERFORMANCE) {
			// With LOD off no far blades are dropped, so the meter shows 100%.
			renderMeter(guiGraphics, rightX, y, meterWidth, "Far blades retained",
					editing.grassBladesLodEnabled ? editing.grassBladesFarDensity : 1.0D, GRASS_ACCENT);
		} else if (rightPanelTab == RightPanelTab.WIND) {
			renderMeter(guiGraphics, rightX, y, meterWidth, "Blade wind response",
					editing.grassBladesWindEnabled ? normalize(editing.grassBladesWindResponse, 0.0D, 2.0D) : 0.0D, WIND_ACCENT);
		} else if (rightPanelTab == RightPanelTab.SOUND) {
			renderMeter(guiGraphics, rightX, y, meterWidth, "Contact sound volume",
					editing.grassBladesSoundsEnabled ? normalize(editing.grassBladesSoundVolume, 0.0D, 3.0D) : 0.0D, SOUND_ACCENT);
		} else {
			renderMeter(guiGraphics, rightX, y, meterWidth, "Contact response",
					editing.grassBladesEntityBendEnabled ? normalize(editing.grassBladesEntityBendIntensity, 0.0D, 3.0D) : 0.0D, CONTACT_ACCENT);
		}
	}

	/**
	 * Draws the label on the left, the value as a rounded percentage right-aligned to the meter
	 * width, and a 4-pixel bar 13 pixels lower. A value of 0.5 over a width of 260 fills 130
	 * pixels.
	 */
	private void renderMeter(GuiGraphicsExtractor guiGraphics, int x, int y, int width, String label, double value, int accent) {
		int labelWidth = font.width(label);
		guiGraphics.text(font, label, x, y, 0xff9faab5, false);
		guiGraphics.text(font, Math.round(value * 100.0D) + "%", x + width - font.width(Math.round(value * 100.0D) + "%"), y, 0xffe8edf5, false);
		int barY = y + 13;
		guiGraphics.fill(x, barY, x + width, barY + 4, 0xff05070b);
		guiGraphics.fill(x, barY, x + Math.round((float) (width * value)), barY + 4, accent);
		if (labelWidth > width) {
			return;
		}
	}

	/**
	 * Wraps the caller's flip so every click also runs settingChanged with immediate true; a click
	 * is a single event, so a geometry toggle can rebuild at once.
	 */
	private void addToggle(int x, int y, int width, String label, BooleanSupplier getter, Runnable toggle, int accent, String description, boolean rebuildGeometry) {
		addDescribedWidget(new ToggleButton(x, y, width, CONTROL_HEIGHT, label, getter, () -> {
			toggle.run();
			settingChanged(rebuildGeometry, true);
		}, accent), description);
	}

	/**
	 * Sliders report changes with immediate false, so dragging previews every step but leaves the
	 * rebuild to the mouse release.
	 */
	private void addSlider(int x, int y, int width, String label, double min, double max, double step,
			DoubleSupplier getter, DoubleConsumer setter, String format, String description, boolean rebuildGeometry) {
		addDescribedWidget(new LabeledSlider(x, y, width, label, min, max, step, getter, setter, format,
				() -> settingChanged(rebuildGeometry, false)), description);
	}

	/**
	 * The tab's description doubles as its hover help.
	 */
	private void addRightPanelTab(int x, int y, int width, RightPanelTab tab) {
		addDescribedWidget(new RightPanelTabButton(x, y, width, CONTROL_HEIGHT, tab), rightPanelDescription(tab));
	}

	/**
	 * Appearance-tab button that switches blade style; its label is set while it draws.
	 */
	private void addStyleCycle(int x, int y, int width) {
		addDescribedWidget(new StyleCycleButton(x, y, width, CONTROL_HEIGHT),
				"Switches between blockier segmented blades and smoothly tapered blades.");
	}

	/**
	 * Most generated grass values are sampled during chunk compilation. Preview
	 * those values during slider dragging, but defer the expensive chunk rebuild
	 * until interaction ends. Toggles have only one event and can rebuild
	 * immediately.
	 */
	private void settingChanged(boolean rebuildGeometry, boolean immediate) {
		// Preview runs for every change, geometry or not, so shader-side and audio settings apply
		// live without a rebuild.
		ExperimentalConfigManager.preview(editing);
		if (!rebuildGeometry) {
			return;
		}

		// The flag is set even on the immediate path; rebuildChunks then clears it, so a later
		// flush does not rebuild a second time.
		geometryPreviewDirty = true;
		if (immediate) {
			rebuildChunks();
		}
	}

	/**
	 * Does nothing unless a geometry change is still pending, so calling it on every mouse release
	 * costs nothing when idle.
	 */
	private void flushGeometryPreview() {
		if (geometryPreviewDirty) {
			rebuildChunks();
		}
	}

	/**
	 * Requests a rebuild of loaded chunk geometry and clears the dirty flag.
	 */
	private void rebuildChunks() {
		Minecraft minecraft = Minecraft.getInstance();
		// With no level or level renderer there is nothing to rebuild, so the request is skipped.
		if (minecraft != null && minecraft.level != null && minecraft.levelRenderer != null) {
			// Blade geometry is generated while compiling chunk sections, so
			// loaded terrain is rebuilt to make changes visible.
			LevelRendererRebuilds.requestChunkGeometryRebuild();
		}
		// Cleared on both paths, so a change made while no level is loaded is not kept waiting for
		// a later flush.
		geometryPreviewDirty = false;
	}

	/**
	 * Flushes before switching because this screen stops seeing mouse releases once the wind
	 * screen is open. It passes itself as parent along with the same editing and defaults objects.
	 */
	private void openFoliageWindSettings() {
		flushGeometryPreview();
		Minecraft.getInstance().gui.setScreen(ExperimentalFoliagePixelWindConfigScreen.create(this, editing, defaults));
	}

	/**
	 * Copies each grass-blade field from defaults one by one; a field missing from this list keeps
	 * its edited value. Widgets need no re-init because toggles, sliders and the style button all
	 * re-read their fields while drawing.
	 */
	private void resetDefaults() {
		editing.grassBladesEnabled = defaults.grassBladesEnabled;
		editing.grassBladesSoundsEnabled = defaults.grassBladesSoundsEnabled;
		editing.grassBladesSoundVolume = defaults.grassBladesSoundVolume;
		editing.grassBladesSoundPitch = defaults.grassBladesSoundPitch;
		editing.grassBladesSoundMinSpeed = defaults.grassBladesSoundMinSpeed;
		editing.grassBladesSoundFadeSpeed = defaults.grassBladesSoundFadeSpeed;
		editing.grassBladesDensity = defaults.grassBladesDensity;
		editing.grassBladesHeight = defaults.grassBladesHeight;
		editing.grassBladesHeightVariation = defaults.grassBladesHeightVariation;
		editing.grassBladesWidth = defaults.grassBladesWidth;
		editing.grassBladesCoverage = defaults.grassBladesCoverage;
		editing.grassBladesRegionalCoverage = defaults.grassBladesRegionalCoverage;
		editing.grassBladesPatchSize = defaults.grassBladesPatchSize;
		editing.grassBladesEdgeHeight = defaults.grassBladesEdgeHeight;
		editing.grassBladesEdgeDensity = defaults.grassBladesEdgeDensity;
		editing.grassBladesMicroTuftsEnabled = defaults.grassBladesMicroTuftsEnabled;
		editing.grassBladesMicroTuftFrequency = defaults.grassBladesMicroTuftFrequency;
		editing.grassBladesMicroTuftCount = defaults.grassBladesMicroTuftCount;
		editing.grassBladesMicroTuftHeight = defaults.grassBladesMicroTuftHeight;
		editing.grassBladesMicroTuftWidth = defaults.grassBladesMicroTuftWidth;
		editing.grassBladesMicroTuftSpread = defaults.grassBladesMicroTuftSpread;
		editing.grassBladesMicroTuftColorVariation = defaults.grassBladesMicroTuftColorVariation;
		editing.grassBladesLodEnabled = defaults.grassBladesLodEnabled;
		editing.grassBladesFullDetailDistance = defaults.grassBladesFullDetailDistance;
		editing.grassBladesRenderDistance = defaults.grassBladesRenderDistance;
		editing.grassBladesFarDensity = defaults.grassBladesFarDensity;
		editing.grassBladesAdaptiveGeometryEnabled = defaults.grassBladesAdaptiveGeometryEnabled;
		editing.grassBladesStyle = defaults.grassBladesStyle;
		editing.grassBladesTipSharpness = defaults.grassBladesTipSharpness;
		editing.grassBladesPlacementRandomness = defaults.grassBladesPlacementRandomness;
		editing.grassBladesBrightness = defaults.grassBladesBrightness;
		editing.grassBladesGradientBaseBrightness = defaults.grassBladesGradientBaseBrightness;
		editing.grassBladesGradientTipBrightness = defaults.grassBladesGradientTipBrightness;
		editing.grassBladesGradientCurve = defaults.grassBladesGradientCurve;
		editing.grassBladesRimLightEnabled = defaults.grassBladesRimLightEnabled;
		editing.grassBladesReplaceVanillaPlants = defaults.grassBladesReplaceVanillaPlants;
		editing.grassBladesWindEnabled = defaults.grassBladesWindEnabled;
		editing.grassBladesWindResponse = defaults.grassBladesWindResponse;
		editing.grassBladesWindStiffness = defaults.grassBladesWindStiffness;
		editing.grassBladesWindStiffnessVariation = defaults.grassBladesWindStiffnessVariation;
		editing.grassBladesWindPhaseVariation = defaults.grassBladesWindPhaseVariation;
		editing.grassBladesWindTipLag = defaults.grassBladesWindTipLag;
		editing.grassBladesEntityBendEnabled = defaults.grassBladesEntityBendEnabled;
		editing.grassBladesEntityBendIntensity = defaults.grassBladesEntityBendIntensity;
		editing.grassBladesEntityBendRadius = defaults.grassBladesEntityBendRadius;
		editing.grassBladesPersistentFlatteningEnabled = defaults.grassBladesPersistentFlatteningEnabled;
		editing.grassBladesFlatteningHoldTime = defaults.grassBladesFlatteningHoldTime;
		editing.grassBladesSpringEnabled = defaults.grassBladesSpringEnabled;
		editing.grassBladesSpringStrength = defaults.grassBladesSpringStrength;
		editing.grassBladesSpringBounce = defaults.grassBladesSpringBounce;
		editing.grassBladesSpringRecovery = defaults.grassBladesSpringRecovery;
		// Preview first, then the flag is set so rebuildChunks always runs, even if no geometry
		// value actually changed.
		ExperimentalConfigManager.preview(editing);
		geometryPreviewDirty = true;
		rebuildChunks();
	}

	/**
	 * Records the help entry and then registers the widget for drawing and input, returning it
	 * with its own type.
	 */
	private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
		describedWidgets.add(new DescribedWidget(widget, description));
		@SuppressWarnings("unchecked")
		T added = addRenderableWidget(widget);
		return added;
	}

	/**
	 * Returns the help text of the first visible described widget under the cursor, in insertion
	 * order, or an empty string, which extractRenderState replaces with its default line.
	 */
	private String hoverDescription(int mouseX, int mouseY) {
		for (DescribedWidget described : describedWidgets) {
			AbstractWidget widget = described.widget();
			// Bounds are half-open, so a point on the right or bottom edge belongs to the next
			// widget, not this one.
			if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
					&& mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
				return described.description();
			}
		}
		return "";
	}

	/**
	 * Fills the panel and then draws 1-pixel borders inside its top, bottom, left and right edges.
	 */
	private void drawPanel(GuiGraphicsExtractor guiGraphics, int left, int top, int right, int bottom, int fill, int border) {
		guiGraphics.fill(left, top, right, bottom, fill);
		guiGraphics.fill(left, top, right, top + 1, border);
		guiGraphics.fill(left, bottom - 1, right, bottom, border);
		guiGraphics.fill(left, top, left + 1, bottom, border);
		guiGraphics.fill(right - 1, top, right, bottom, border);
	}

	/**
	 * Shared card look for every custom widget, with three states where selected takes precedence
	 * over hovered.
	 */
	private void renderCardShell(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height, int accent, boolean selected, boolean hovered) {
		// The accent stripe is 3 pixels wide with alpha 0.95, 0.70 or 0.40 by state; the top
		// border follows the state, while the bottom and right edges keep one fixed dim color.
		int fill = selected ? 0xee243040 : hovered ? 0xee202835 : 0xdd111722;
		int border = selected ? 0xffe4eeff : hovered ? 0xaae4eeff : 0x667b8795;
		guiGraphics.fill(x, y, x + width, y + height, fill);
		guiGraphics.fill(x, y, x + 3, y + height, alphaColor(accent, selected ? 0.95F : hovered ? 0.70F : 0.40F));
		guiGraphics.fill(x, y, x + width, y + 1, border);
		guiGraphics.fill(x, y + height - 1, x + width, y + height, 0x662f3744);
		guiGraphics.fill(x + width - 1, y, x + width, y + height, 0x662f3744);
	}

	/**
	 * Keeps the RGB of color and replaces its alpha byte; the clamp keeps alphas outside 0 to 1
	 * from spilling into the color bits.
	 */
	private static int alphaColor(int color, float alpha) {
		int resolved = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
		return resolved << 24 | (color & 0x00ffffff);
	}

	/**
	 * Maps value onto 0 to 1 within [min, max] and clamps it. Brightness 1.125 on 0.25 to 2.0
	 * gives 0.875 / 1.75 = 0.5. An empty or inverted range returns 0 and so avoids dividing by
	 * zero.
	 */
	private static double normalize(double value, double min, double max) {
		return max <= min ? 0.0D : Mth.clamp((value - min) / (max - min), 0.0D, 1.0D);
	}

	/**
	 * Wind, Contact and Sound have their own colors and every other tab uses the grass color;
	 * RightPanelTabButton repeats this mapping for its own tab.
	 */
	private int currentAccent() {
		return switch (rightPanelTab) {
			case WIND -> WIND_ACCENT;
			case CONTACT -> CONTACT_ACCENT;
			case SOUND -> SOUND_ACCENT;
			default -> GRASS_ACCENT;
		};
	}

	private String rightPanelTitle(RightPanelTab tab) {
		return tab.title;
	}

	private String rightPanelDescription(RightPanelTab tab) {
		return tab.description;
	}

	/**
	 * Formats a slider label value in Locale.ROOT so decimals always use a dot; for example
	 * "%.2fx" with 1.5 gives "1.50x".
	 */
	private static String formatValue(String format, double value) {
		// A %d conversion needs an integral argument, and String.format would throw for a double,
		// so integer formats get the rounded value.
		if (format.contains("%d")) {
			return String.format(Locale.ROOT, format, (int) Math.round(value));
		}
		return String.format(Locale.ROOT, format, value);
	}

	/**
	 * Returns the text unchanged when it fits; otherwise it cuts the text short enough to append
	 * "..." within width.
	 */
	private String trimToWidth(String text, int width) {
		if (font.width(text) <= width) {
			return text;
		}
		// Math.max keeps the cut width at zero or above when width is narrower than the ellipsis,
		// leaving just "...".
		return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
	}

	/**
	 * One hover-help entry, pairing a registered widget with the text shown under the panels.
	 */
	private record DescribedWidget(AbstractWidget widget, String description) {
	}

	/**
	 * Tab button whose label is a short name, because each tab is only about 33 pixels wide.
	 */
	private final class RightPanelTabButton extends Button {
		private final RightPanelTab tab;

		private RightPanelTabButton(int x, int y, int width, int height, RightPanelTab tab) {
			// Only a change of tab re-runs init; this rebuilds every widget, including this
			// button, and lays out the new tab's controls. Clicking the current tab does nothing.
			super(x, y, width, height, Component.literal(tabLabel(tab)), button -> {
				if (rightPanelTab != tab) {
					rightPanelTab = tab;
					init();
				}
			}, DEFAULT_NARRATION);
			this.tab = tab;
		}

		/**
		 * Draws the selected tab with the selected card look and white text, and other tabs
		 * dimmed.
		 */
		@Override
		protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
			boolean selected = rightPanelTab == tab;
			int accent = switch (tab) {
				case WIND -> WIND_ACCENT;
				case CONTACT -> CONTACT_ACCENT;
				case SOUND -> SOUND_ACCENT;
				default -> GRASS_ACCENT;
			};
			renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, selected, isHoveredOrFocused());
			guiGraphics.centeredText(font, getMessage(), getX() + getWidth() / 2, getY() + 7, selected ? 0xffffffff : 0xffbdbdbd);
		}

		/**
		 * The switch covers all seven constants, so it needs no default.
		 */
		private static String tabLabel(RightPanelTab tab) {
			return switch (tab) {
				case APPEARANCE -> "Look";
				case DISTRIBUTION -> "Layout";
				case MICRO_TUFTS -> "Tufts";
				case PERFORMANCE -> "LOD";
				case WIND -> "Wind";
				case CONTACT -> "Contact";
				case SOUND -> "Sound";
			};
		}
	}

	/**
	 * Flips grassBladesStyle and rebuilds geometry at once; 1 becomes 0 and any other value
	 * becomes 1 only when it is 0, so values other than 0 and 1 turn into 0.
	 */
	private final class StyleCycleButton extends Button {
		private StyleCycleButton(int x, int y, int width, int height) {
			super(x, y, width, height, Component.empty(), button -> {
				// Only 1 is labeled Tapered below, and every other value shows as Segmented.
				editing.grassBladesStyle = editing.grassBladesStyle == 0 ? 1 : 0;
				settingChanged(true, true);
			}, DEFAULT_NARRATION);
		}

		/**
		 * Always drawn with the selected look, since it shows a current choice, not an on/off
		 * state.
		 */
		@Override
		protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
			renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), GRASS_ACCENT, true, isHoveredOrFocused());
			String style = editing.grassBladesStyle == 1 ? "Tapered" : "Segmented";
			// The message is rebuilt every frame, so the label follows both clicks and
			// resetDefaults.
			setMessage(Component.literal("Grass Style: " + style));
			guiGraphics.centeredText(font, trimToWidth(getMessage().getString(), getWidth() - 12), getX() + getWidth() / 2,
					getY() + 7, 0xffffffff);
		}
	}

	/**
	 * Toggle that keeps its bare label and adds ON or OFF from the getter each frame; the on state
	 * uses the selected card look.
	 */
	private final class ToggleButton extends Button {
		private final String label;
		private final BooleanSupplier getter;
		private final int accent;

		/**
		 * The press only runs the given toggle; addToggle's wrapper adds the settingChanged call.
		 */
		private ToggleButton(int x, int y, int width, int height, String label, BooleanSupplier getter,
				Runnable toggle, int accent) {
			super(x, y, width, height, Component.literal(label), button -> toggle.run(), DEFAULT_NARRATION);
			this.label = label;
			this.getter = getter;
			this.accent = accent;
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
			boolean on = getter.getAsBoolean();
			renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, on, isHoveredOrFocused());
			String text = label + ": " + (on ? "ON" : "OFF");
			guiGraphics.centeredText(font, trimToWidth(text, getWidth() - 12), getX() + getWidth() / 2,
					getY() + 7, on ? 0xffffffff : 0xffbdbdbd);
		}
	}

	/**
	 * Plain button that uses the card shell but never the selected look, brightening its text only
	 * on hover or focus.
	 */
	private final class ActionButton extends Button {
		private final int accent;

		private ActionButton(int x, int y, int width, int height, Component label, int accent, OnPress onPress) {
			super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
			this.accent = accent;
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
			// Text sits at y + 6 here, while the other cards use y + 7.
			renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, isHoveredOrFocused());
			guiGraphics.centeredText(font, trimToWidth(getMessage().getString(), getWidth() - 12), getX() + getWidth() / 2,
					getY() + 6, isHoveredOrFocused() ? 0xffffffff : 0xffe8edf5);
		}
	}

	/**
	 * Slider whose normalized 0 to 1 position maps onto [min, max], snaps to step, and writes
	 * through setter. Getter and setter are separate lambdas, so the setter may store a different
	 * value, which the next frame shows.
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

		private LabeledSlider(int x, int y, int width, String label, double min, double max, double step,
				DoubleSupplier getter, DoubleConsumer setter, String format, Runnable changed) {
			// The start position is the current config value normalized to the slider range.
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

		/**
		 * Re-syncs the position from the stored value every frame, so resets, the render-distance
		 * cap and snapped values all move the marker without rebuilding the widget.
		 */
		@Override
		public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
			value = normalize(getter.getAsDouble(), min, max);
			updateMessage();
			int accent = currentAccent();
			renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, isHoveredOrFocused());
			int barX = getX() + 8;
			int barY = getY() + getHeight() - 6;
			int barWidth = getWidth() - 16;
			// The marker is a 3-pixel-wide tick at the position's share of the bar; everything
			// left of it is filled with the accent color.
			int markerX = barX + Math.round(barWidth * (float) value);
			guiGraphics.fill(barX, barY, barX + barWidth, barY + 3, 0xff05070b);
			guiGraphics.fill(barX, barY, markerX, barY + 3, accent);
			guiGraphics.fill(markerX - 1, barY - 3, markerX + 2, barY + 6, 0xffe8edf5);
			guiGraphics.text(font, trimToWidth(getMessage().getString(), getWidth() - 16), getX() + 8, getY() + 5, 0xffe8edf5, false);
		}

		/**
		 * Lets the base class handle keys first, then checks whether a left or right arrow
		 * actually changed the stored value.
		 */
		@Override
		public boolean keyPressed(KeyEvent event) {
			double before = getter.getAsDouble();
			boolean handled = super.keyPressed(event);
			// A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
			if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
				// Moves by one step's share of the range. For Full Detail Radius, a step of 2 over
				// 4 to 64 is 2 / 60, about 0.033 of the track.
				setValue(value + (event.isLeft() ? -step : step) / (max - min));
			}
			return handled;
		}

		@Override
		protected void updateMessage() {
			setMessage(Component.literal(label + ": " + formatValue(format, getter.getAsDouble())));
		}

		/**
		 * Composes the label from the stored value, not the raw position, so it always shows what
		 * the config actually holds.
		 */
		@Override
		protected void applyValue() {
			// Maps the position onto the range. For Blade Density, 4 to 48 at position 0.3 gives
			// 17.2, which snaps to 17.
			double resolved = min + (max - min) * value;
			if (step > 0.0D) {
				// Snapping is skipped for a step of zero or less, which would otherwise divide by
				// zero.
				resolved = Math.round(resolved / step) * step;
			}
			// Clamped after snapping in case rounding lands past either end of the range.
			setter.accept(Mth.clamp(resolved, min, max));
			// Runs after the setter so the preview sees the new value, and the label is refreshed
			// last.
			changed.run();
			updateMessage();
		}
	}
}

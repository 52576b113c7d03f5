/*
 * Builds a menu of six buttons in a two-column grid. Each button opens a separate dust-effect
 * editor and hands it this screen as its parent, along with the same editing and defaults configs.
 * Button labels show ON or OFF from the editing config and are set at the end of each init pass.
 * Every card is registered with a hover description, and the render pass shows the description
 * under the pointer or a fallback line. Back returns to the parent screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ExperimentalDustParticlesConfigScreen extends FixedScaleScreen {
	/**
	 * Inset on both sides, so the panel ends 26 pixels from the right edge just as it starts 26
	 * from the left.
	 */
	private static final int PANEL_MARGIN = 26;
	/**
	 * Vertical step between card rows; with 24-pixel buttons this leaves a 10-pixel gap.
	 */
	private static final int ROW_GAP = 34;

	private final Screen parent;
	/**
	 * The same object is passed into every sub-editor, so edits made there are what refreshLabels
	 * reads here.
	 */
	private final ExperimentalConfig editing;
	private final ExperimentalConfig defaults;
	/**
	 * Kept in registration order; hoverDescription returns the first visible match.
	 */
	private final List<DescribedWidget> describedWidgets = new ArrayList<>();

	/**
	 * Held so refreshLabels can relabel them; null until init has run.
	 */
	private Button desertDustParticlesButton;
	private Button caveDustButton;
	private Button netherLavaDustButton;
	private Button endDustButton;
	private Button sculkDustButton;
	private Button paleGardenDustButton;

	private ExperimentalDustParticlesConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		super(Component.literal("Dust Particles"));
		this.parent = parent;
		this.editing = editing;
		this.defaults = defaults;
	}

	public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		return new ExperimentalDustParticlesConfigScreen(parent, editing, defaults);
	}

	@Override
	protected void init() {
		applyFixedScaleDimensions();
		// Both lists are cleared so that a repeated init does not stack duplicate widgets or stale
		// hover entries.
		clearWidgets();
		describedWidgets.clear();

		// Example with width 400: panelWidth 348, cardWidth (348-10)/2 = 169, rightX 26+169+10 =
		// 205, right edge 374. An odd leftover pixel from the division goes to the right margin.
		int panelWidth = width - PANEL_MARGIN * 2;
		int columnGap = 10;
		int cardWidth = (panelWidth - columnGap) / 2;
		int leftX = PANEL_MARGIN;
		int rightX = leftX + cardWidth + columnGap;
		// Cards start below the title at y 20 and the description line at y 34.
		int top = 62;

		// Created with an empty message; refreshLabels fills in the real text once all six exist.
		desertDustParticlesButton = addDescribedWidget(
				Button.builder(Component.empty(), button -> Minecraft.getInstance().gui.setScreen(ExperimentalDesertDustParticlesConfigScreen.create(this, editing, defaults)))
						.bounds(leftX, top, cardWidth, 24)
						.build(),
				"Open desert and badlands dust mote settings."
		);
		caveDustButton = addDescribedWidget(
				Button.builder(Component.empty(), button -> Minecraft.getInstance().gui.setScreen(ExperimentalCaveDustConfigScreen.create(this, editing, defaults)))
						.bounds(rightX, top, cardWidth, 24)
						.build(),
				"Open underground cave dust mote settings."
		);
		netherLavaDustButton = addDescribedWidget(
				Button.builder(Component.empty(), button -> Minecraft.getInstance().gui.setScreen(ExperimentalNetherLavaDustConfigScreen.create(this, editing, defaults)))
						.bounds(leftX, top + ROW_GAP, cardWidth, 24)
						.build(),
				"Open Nether lava dust mote settings and per-biome colors."
		);
		endDustButton = addDescribedWidget(
				Button.builder(Component.empty(), button -> Minecraft.getInstance().gui.setScreen(ExperimentalEndDustConfigScreen.create(this, editing, defaults)))
						.bounds(rightX, top + ROW_GAP, cardWidth, 24)
						.build(),
				"Open End dimension rising dust mote settings."
		);
		sculkDustButton = addDescribedWidget(
				Button.builder(Component.empty(), button -> Minecraft.getInstance().gui.setScreen(ExperimentalSculkDustConfigScreen.create(this, editing, defaults)))
						.bounds(leftX, top + ROW_GAP * 2, cardWidth, 24)
						.build(),
				"Open sculk block-emitted emissive dust mote settings."
		);
		paleGardenDustButton = addDescribedWidget(
				Button.builder(Component.empty(), button -> Minecraft.getInstance().gui.setScreen(ExperimentalPaleGardenDustConfigScreen.create(this, editing, defaults)))
						.bounds(rightX, top + ROW_GAP * 2, cardWidth, 24)
						.build(),
				"Open orange pollen-texture rising dust settings for Pale Garden biomes."
		);

		// Not registered through addDescribedWidget, so hovering Back shows the fallback text.
		addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
				.bounds(leftX, height - 30, panelWidth, 20)
				.build());
		// Runs last because it needs the button fields assigned above.
		refreshLabels();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Widgets are drawn first, then the title and description are drawn over them.
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);
		String description = hoverDescription(mouseX, mouseY);
		if (description.isBlank()) {
			description = "Open an existing dust particle editor. Settings remain separate per effect.";
		}
		// Trimmed so the line keeps a 20-pixel margin on each side.
		guiGraphics.centeredText(font, trimToWidth(description, width - 40), width / 2, 34, 0xFFBDBDBD);
	}

	@Override
	public void onClose() {
		Minecraft.getInstance().gui.setScreen(parent);
	}

	private void refreshLabels() {
		// Null checks let this run safely before init has assigned the buttons.
		if (desertDustParticlesButton != null) {
			desertDustParticlesButton.setMessage(Component.literal(String.format(Locale.ROOT, "Desert Dust Particles (%s)", onOff(isDesertDustParticlesEnabled()))));
		}
		if (caveDustButton != null) {
			caveDustButton.setMessage(Component.literal(String.format(Locale.ROOT, "Cave Dust (%s)", onOff(editing.caveDustEnabled))));
		}
		if (netherLavaDustButton != null) {
			netherLavaDustButton.setMessage(Component.literal(String.format(Locale.ROOT, "Nether Lava Dust (%s)", onOff(editing.netherLavaDustEnabled))));
		}
		if (endDustButton != null) {
			endDustButton.setMessage(Component.literal(String.format(Locale.ROOT, "End Dust (%s)", onOff(editing.endDustEnabled))));
		}
		if (sculkDustButton != null) {
			sculkDustButton.setMessage(Component.literal(String.format(Locale.ROOT, "Sculk Dust (%s)", onOff(editing.sculkDustEnabled))));
		}
		if (paleGardenDustButton != null) {
			paleGardenDustButton.setMessage(Component.literal(String.format(Locale.ROOT, "Pale Garden Dust (%s)", onOff(editing.paleGardenDustEnabled))));
		}
	}

	/**
	 * Desert dust counts as ON only when both the general weather flag and the dust flag are true.
	 */
	private boolean isDesertDustParticlesEnabled() {
		return editing.weatherParticlesEnabled && editing.weatherDustParticlesEnabled;
	}

	private static String onOff(boolean enabled) {
		return enabled ? "ON" : "OFF";
	}

	private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
		describedWidgets.add(new DescribedWidget(widget, description));
		return addRenderableWidget(widget);
	}

	/**
	 * Bounds are half-open: a 169-wide card at x 26 matches mouseX 26 through 194, but not 195.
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

	private record DescribedWidget(AbstractWidget widget, String description) {
	}
}

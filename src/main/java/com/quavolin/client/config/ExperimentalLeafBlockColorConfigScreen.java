/*
 * Provides an in-game screen for editing per-leaf-block recolor profiles in an ExperimentalConfig,
 * with a searchable block list on the left and an HSB color picker, saved-color swatches and
 * action buttons on the right. The constructor and init build the list of block ids from a fixed
 * vanilla list, both configs' map keys and every registered block tagged as leaves, and
 * applyFilter then narrows it to the search text while keeping the selection by id. Mouse handlers
 * route clicks to the list scrollbar, saved swatches, the saturation/brightness square, the hue
 * bar or the list rows. Each color change writes into the edited config and pushes a live preview,
 * with chunk rebuilds throttled while dragging and flushed on release. Closing prunes profiles
 * equal to the defaults, previews once more, frees the picker texture and returns to the parent
 * screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.render.LevelRendererRebuilds;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;

/**
 * Layout is recomputed in init from the current width and height, so the position fields below
 * only hold meaningful values after init; wheelSize, hueBarHeight and savedColorSize stay zero
 * until then, and the render and pick methods check them to skip work.
 */
public final class ExperimentalLeafBlockColorConfigScreen extends FixedScaleScreen {
	private static final int PANEL_MARGIN = 16;
	private static final int ROW_HEIGHT = 18;
	private static final int SCROLLBAR_WIDTH = 8;
	/**
	 * Cap on the saved-color list: rememberCurrentColor trims the list's tail down to this count,
	 * and visibleSavedColorCount never shows more.
	 */
	private static final int MAX_SAVED_WORLD_COLORS = 10;

	private final Screen parent;
	/**
	 * Mutated in place by every control on this screen; it is also what
	 * ExperimentalConfigManager.preview receives, so changes show before the screen closes.
	 */
	private final ExperimentalConfig editing;
	/**
	 * Only read here, as the source for Reset All and as an extra source of ids for the block
	 * list.
	 */
	private final ExperimentalConfig defaults;
	private final List<LeafBlockEntry> allLeafBlocks = new ArrayList<>();
	/**
	 * selectedIndex and listScroll index into this list, not into allLeafBlocks.
	 */
	private final List<LeafBlockEntry> filteredLeafBlocks = new ArrayList<>();
	private final List<DescribedWidget> describedWidgets = new ArrayList<>();

	private EditBox searchBox;
	private String searchText = "";
	private int listScroll;
	/**
	 * -1 when the filter matches nothing, which makes selectedLeaf return null.
	 */
	private int selectedIndex;
	/**
	 * The selection is kept by id so applyFilter can find the same block again after the list is
	 * rebuilt or refiltered; it becomes empty when nothing matches.
	 */
	private String selectedLeafBlockId = "minecraft:birch_leaves";
	private boolean draggingListScrollbar;
	private boolean draggingColorSquare;
	private boolean draggingColorHue;
	/**
	 * True while the square or hue bar is being dragged; rendering then draws only the picker,
	 * with no background, list or swatches, and mouseReleased clears it.
	 */
	private boolean colorEditFocusMode;

	private Button enabledButton;
	private Button overrideButton;
	private Button resetLeafButton;
	private int rightPanelX;
	private int rightPanelWidth;
	private int wheelX;
	private int wheelY;
	private int wheelSize;
	private int hueBarX;
	private int hueBarY;
	private int hueBarWidth;
	private int hueBarHeight;
	private int colorInfoX;
	private int colorInfoY;
	private int colorInfoWidth;
	private int savedColorsX;
	private int savedColorsY;
	private int savedColorSize;
	private int savedColorGap;
	private DynamicTexture colorWheelTexture;
	private Identifier colorWheelTextureId;
	/**
	 * Size and hue the wheel texture was last filled for; -1 forces a refill on the next
	 * ensureColorWheelTexture call.
	 */
	private int cachedWheelSize = -1;
	private float cachedWheelHue = -1.0F;
	/**
	 * Last hue chosen in the picker and the RGB it produced; selectedHsb reads both.
	 */
	private float pickerHue;
	private int pickerHueRgb = -1;
	/**
	 * Set when a throttled preview skipped its chunk rebuild, so flushPreviewRebuild knows to
	 * issue one on release; lastChunkRebuildNanos is compared with System.nanoTime for the 250 ms
	 * throttle.
	 */
	private boolean previewChunksDirty;
	private long lastChunkRebuildNanos;

	/**
	 * Builds entries and an unfiltered list straight away so selection state is consistent before
	 * init runs; init repeats both against the current search text.
	 */
	private ExperimentalLeafBlockColorConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		super(Component.literal("Leaf Block Colors"));
		this.parent = parent;
		this.editing = editing;
		this.defaults = defaults;
		rebuildLeafBlockEntries();
		applyFilter("");
	}

	public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		return new ExperimentalLeafBlockColorConfigScreen(parent, editing, defaults);
	}

	/**
	 * Runs on first open and again on every resize, so it first clears widgets, described widgets
	 * and the picker dimensions, then rebuilds everything from the current width and height.
	 */
	@Override
	protected void init() {
		applyFixedScaleDimensions();
		clearWidgets();
		describedWidgets.clear();
		enabledButton = null;
		overrideButton = null;
		resetLeafButton = null;
		wheelSize = 0;
		hueBarHeight = 0;
		savedColorSize = 0;
		colorEditFocusMode = false;
		// Rebuilt here so ids added to editing.leafBlockColors since the last layout appear in the
		// list.
		rebuildLeafBlockEntries();

		int listWidth = listWidth();
		// The right panel starts 18 pixels past the list and has a 300 pixel width floor. Example:
		// width 960 gives listWidth 320, rightPanelX 16 + 320 + 18 = 354 and rightPanelWidth 960 -
		// 354 - 16 = 590.
		rightPanelX = PANEL_MARGIN + listWidth + 18;
		rightPanelWidth = Math.max(300, width - rightPanelX - PANEL_MARGIN);
		int y = 58;
		searchBox = addRenderableWidget(new EditBox(font, PANEL_MARGIN, y, listWidth, 20, Component.literal("Search leaf blocks")));
		searchBox.setMaxLength(160);
		// The value is restored before the responder is attached, so this restore triggers no
		// filtering; init calls applyFilter itself near the end.
		searchBox.setValue(searchText);
		searchBox.setResponder(value -> {
			searchText = value == null ? "" : value;
			applyFilter(searchText);
		});

		// Buttons start with empty labels; updateButtons writes them at the end of init and after
		// each change. Flipping the master switch forces an immediate chunk rebuild.
		enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
			editing.leafBlockColorsEnabled = !editing.leafBlockColorsEnabled;
			applyPreview(true);
			updateButtons();
		}).bounds(rightPanelX, y, rightPanelWidth, 20).build(), "Master switch for per-leaf-block recolors.");

		overrideButton = addDescribedWidget(Button.builder(Component.empty(), button -> toggleSelectedOverride())
				.bounds(rightPanelX, y + 28, rightPanelWidth, 20).build(), "Enable or disable the selected leaf block recolor.");

		int controlsY = y + 64;
		addColorControls(rightPanelX, rightPanelWidth, controlsY);

		int buttonY = height - 30;
		int buttonGap = 8;
		// Three equal bottom buttons share the panel width with two 8 pixel gaps: with
		// rightPanelWidth 590 each is (590 - 16) / 3 = 191 pixels.
		int buttonWidth = (rightPanelWidth - buttonGap * 2) / 3;
		resetLeafButton = addDescribedWidget(Button.builder(Component.literal("Reset Leaf"), button -> resetSelectedLeaf())
				.bounds(rightPanelX, buttonY, buttonWidth, 20).build(), "Remove the saved recolor for the selected leaf block.");
		addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
				.bounds(rightPanelX + buttonWidth + buttonGap, buttonY, buttonWidth, 20).build());
		addRenderableWidget(Button.builder(Component.literal("Reset All"), button -> resetAll())
				.bounds(rightPanelX + (buttonWidth + buttonGap) * 2, buttonY, buttonWidth, 20).build());

		// Refiltering after the widgets exist lets the updateButtons call inside applyFilter label
		// them; the selected row is then scrolled into view.
		applyFilter(searchText);
		keepSelectedLeafVisible();
		updateButtons();
	}

	/**
	 * The background is skipped while colorEditFocusMode is set, leaving the picker as the only
	 * thing this screen draws during a drag.
	 */
	@Override
	public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		if (colorEditFocusMode) {
			return;
		}
		super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
	}

	/**
	 * In focus mode only the picker is drawn and super is not called, so the regular widgets are
	 * not drawn. Otherwise widgets come first, then title, hover text and the custom panels, with
	 * the panel background drawn before the picker so it sits behind it.
	 */
	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		if (colorEditFocusMode) {
			renderColorPicker(guiGraphics);
			return;
		}
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.centeredText(font, title, width / 2, 18, 0xFFFFFFFF);
		String description = hoverDescription(mouseX, mouseY);
		if (!description.isBlank()) {
			guiGraphics.centeredText(font, trimToWidth(description, width - 40), width / 2, 32, 0xFFBDBDBD);
		}
		renderLeafList(guiGraphics);
		renderSelectedLeafSummary(guiGraphics);
		renderColorControlsHeader(guiGraphics);
		renderColorPickerPanelBackground(guiGraphics);
		renderColorPicker(guiGraphics);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
		double mouseX = fixedMouseX(event.x());
		double mouseY = fixedMouseY(event.y());
		if (event.button() == 0 && handleListScrollbarClick(mouseX, mouseY)) {
			return true;
		}
		if (event.button() == 0) {
			if (trySavedColorClick(mouseX, mouseY)) {
				return true;
			}
			// A hit on the square or hue bar applies the color at once and also starts a drag in
			// focus mode.
			if (tryColorSquarePick(mouseX, mouseY)) {
				draggingColorSquare = true;
				colorEditFocusMode = true;
				return true;
			}
			if (tryHueBarPick(mouseX, mouseY)) {
				draggingColorHue = true;
				colorEditFocusMode = true;
				return true;
			}
		}
		if (clickLeafList(mouseX, mouseY)) {
			return true;
		}
		return super.mouseClicked(event, playSound);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		if (draggingListScrollbar) {
			setListScrollFromMouse(fixedMouseY(event.y()));
			return true;
		}
		if (draggingColorSquare) {
			tryColorSquarePick(fixedMouseX(event.x()), fixedMouseY(event.y()));
			return true;
		}
		if (draggingColorHue) {
			tryHueBarPick(fixedMouseX(event.x()), fixedMouseY(event.y()));
			return true;
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		draggingListScrollbar = false;
		draggingColorSquare = false;
		draggingColorHue = false;
		colorEditFocusMode = false;
		flushPreviewRebuild();
		return super.mouseReleased(event);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		double fx = fixedMouseX(mouseX);
		double fy = fixedMouseY(mouseY);
		if (fx >= PANEL_MARGIN && fx <= PANEL_MARGIN + listWidth() && fy >= listTop() && fy <= listBottom()) {
			listScroll = clampListScroll(listScroll - (int) Math.signum(verticalAmount));
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	@Override
	public void onClose() {
		pruneLeafOverrides();
		applyPreview(true);
		releaseColorWheelTexture();
		Minecraft.getInstance().gui.setScreen(parent);
	}

	@Override
	public void removed() {
		super.removed();
		releaseColorWheelTexture();
	}

	/**
	 * Adds no widgets; it only lays out the square, hue bar, info panel and saved swatches. The
	 * square is width - 130 clamped to 112..150 and the hue bar matches its height: with width 590
	 * the square is 150, the hue bar sits at x + 158, the info panel at x + 186 and colorInfoWidth
	 * is 404.
	 */
	private void addColorControls(int x, int width, int y) {
		wheelSize = Math.min(150, Math.max(112, width - 130));
		wheelX = x;
		wheelY = y;
		hueBarWidth = 16;
		hueBarHeight = wheelSize;
		hueBarX = wheelX + wheelSize + 8;
		hueBarY = wheelY;
		colorInfoX = hueBarX + hueBarWidth + 12;
		colorInfoY = y;
		colorInfoWidth = Math.max(92, x + width - colorInfoX);
		savedColorSize = 16;
		savedColorGap = 5;
		savedColorsX = colorInfoX;
		// Swatches start 84 pixels below the info text, below the three text lines and the 18
		// pixel preview bar at +40, leaving room for the Saved Colors label drawn 12 pixels above
		// them.
		savedColorsY = colorInfoY + 84;
	}

	/**
	 * The note under the square is drawn only when it lands above height - 58, which keeps it
	 * clear of the bottom buttons at height - 30.
	 */
	private void renderColorControlsHeader(GuiGraphicsExtractor guiGraphics) {
		int y = wheelY + wheelSize + 10;
		if (y < height - 58) {
			guiGraphics.centeredText(font, trimToWidth("This recolors the leaf block itself and Shine falling leaves spawned from that block.", rightPanelWidth), rightPanelX + rightPanelWidth / 2, y, 0xFFBDBDBD);
		}
	}

	/**
	 * Rows are drawn from listScroll for at most visibleRows entries; the scroll is clamped here
	 * too because the filtered list can shrink between frames.
	 */
	private void renderLeafList(GuiGraphicsExtractor guiGraphics) {
		int x = PANEL_MARGIN;
		int width = listWidth();
		int top = listTop();
		int bottom = listBottom();
		int contentRight = x + width - SCROLLBAR_WIDTH - 2;
		guiGraphics.fill(x, top, x + width, bottom, 0x77000000);
		listScroll = clampListScroll(listScroll);
		int maxRows = visibleRows();
		int end = Math.min(filteredLeafBlocks.size(), listScroll + maxRows);
		if (filteredLeafBlocks.isEmpty()) {
			guiGraphics.text(font, "No matches", x + 6, top + 6, 0xFFAAAAAA);
		}
		for (int i = listScroll; i < end; i++) {
			LeafBlockEntry entry = filteredLeafBlocks.get(i);
			int rowY = top + 4 + (i - listScroll) * ROW_HEIGHT;
			boolean selected = i == selectedIndex;
			if (selected) {
				guiGraphics.fill(x + 2, rowY - 1, contentRight, rowY + ROW_HEIGHT - 2, 0x88666666);
			}
			// A row counts as modified when experimentalMapEntryDiffers reports a difference for
			// its id; yellow with ON marks an enabled profile, white with * a modified but
			// disabled one, and grey the rest.
			boolean modified = ShineDefaultComparison.experimentalMapEntryDiffers("leafBlockColors", entry.id, editing.leafBlockColors);
			boolean enabled = modified && editing.leafBlockColors.get(entry.id).enabled;
			int color = enabled ? 0xFFFFFFAA : modified ? 0xFFFFFFFF : 0xFFBDBDBD;
			String suffix = enabled ? " ON" : modified ? " *" : "";
			// The scissor clips long ids to the row so text never runs under the scrollbar.
			guiGraphics.enableScissor(x + 4, rowY - 2, contentRight - 2, rowY + ROW_HEIGHT);
			guiGraphics.text(font, entry.id + suffix, x + 6, rowY + 3, color);
			guiGraphics.disableScissor();
		}
		renderScrollbar(guiGraphics, x, top, bottom, width);
	}

	/**
	 * Thumb height is the visible fraction of the track with a 12 pixel minimum, and its offset is
	 * listScroll / maxScroll of the remaining travel. Example: track 400 with 20 of 80 rows
	 * visible gives thumb 100 and travel 300, and listScroll 30 of maxScroll 60 puts it 150 pixels
	 * below top + 2.
	 */
	private void renderScrollbar(GuiGraphicsExtractor guiGraphics, int x, int top, int bottom, int width) {
		int scrollbarX = x + width - SCROLLBAR_WIDTH;
		guiGraphics.fill(scrollbarX, top, x + width, bottom, 0xCC000000);
		int rows = visibleRows();
		int maxScroll = Math.max(0, filteredLeafBlocks.size() - rows);
		int trackHeight = Math.max(1, bottom - top - 4);
		int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) rows / Math.max(rows, filteredLeafBlocks.size()))));
		int travel = Math.max(0, trackHeight - thumbHeight);
		int thumbY = top + 2 + (maxScroll == 0 ? 0 : Math.round(travel * ((float) listScroll / maxScroll)));
		guiGraphics.fill(scrollbarX + 1, thumbY, x + width - 1, thumbY + thumbHeight, 0xFFBBBBBB);
	}

	/**
	 * Shows the id, recolor state and a white-bordered 20 pixel swatch at the panel's top right;
	 * "/ saved" appears whenever editing has an entry for the id, even one equal to the defaults.
	 */
	private void renderSelectedLeafSummary(GuiGraphicsExtractor guiGraphics) {
		LeafBlockEntry selected = selectedLeaf();
		if (selected == null) {
			return;
		}
		int x = rightPanelX;
		int y = 42;
		ExperimentalConfig.LeafBlockColorProfile profile = selectedProfileView();
		boolean hasSavedProfile = editing.leafBlockColors != null && editing.leafBlockColors.containsKey(selected.id);
		guiGraphics.text(font, trimToWidth(selected.id, rightPanelWidth - 64), x, y, 0xFFFFFFFF);
		guiGraphics.text(font, "Recolor: " + (profile.enabled ? "ON" : "OFF") + (hasSavedProfile ? " / saved" : ""), x, y + 12, profile.enabled ? 0xFFFFFFAA : 0xFFBDBDBD);
		// Forcing alpha to FF means only the RGB part of profile.color affects the swatch.
		int swatch = 0xFF000000 | (profile.color & 0x00FFFFFF);
		int swatchX = rightPanelX + rightPanelWidth - 28;
		int swatchY = y + 2;
		guiGraphics.fill(swatchX, swatchY, swatchX + 20, swatchY + 20, swatch);
		guiGraphics.fill(swatchX - 1, swatchY - 1, swatchX + 21, swatchY, 0xFFFFFFFF);
		guiGraphics.fill(swatchX - 1, swatchY + 20, swatchX + 21, swatchY + 21, 0xFFFFFFFF);
		guiGraphics.fill(swatchX - 1, swatchY, swatchX, swatchY + 20, 0xFFFFFFFF);
		guiGraphics.fill(swatchX + 20, swatchY, swatchX + 21, swatchY + 20, 0xFFFFFFFF);
	}

	private void renderColorPickerPanelBackground(GuiGraphicsExtractor guiGraphics) {
		// The box spans from the square to whichever reaches further right, info panel or hue bar,
		// and down to whichever is lower, square or swatch grid, with 6 pixels of padding.
		if (colorEditFocusMode || wheelSize <= 0) {
			return;
		}
		int left = wheelX - 6;
		int top = wheelY - 6;
		int right = Math.max(colorInfoX + colorInfoWidth, hueBarX + hueBarWidth) + 6;
		int bottom = Math.max(wheelY + wheelSize, savedColorsBottom()) + 6;
		guiGraphics.fill(left, top, right, bottom, 0xAA070A12);
		guiGraphics.fill(left, top, right, top + 1, 0x88DEDEDE);
		guiGraphics.fill(left, bottom - 1, right, bottom, 0x665A6574);
		guiGraphics.fill(left, top, left + 1, bottom, 0x88DEDEDE);
		guiGraphics.fill(right - 1, top, right, bottom, 0x665A6574);
	}

	/**
	 * The square is a texture refilled only when the hue or size changes; the marker maps
	 * saturation to x and inverted brightness to y over wheelSize - 1 pixels, so saturation 1 with
	 * brightness 0 lands on the last column and last row.
	 */
	private void renderColorPicker(GuiGraphicsExtractor guiGraphics) {
		if (wheelSize <= 0) {
			return;
		}
		float[] hsb = selectedHsb();
		float hue = hsb[0];
		float saturation = hsb[1];
		float brightness = hsb[2];
		int rgb = selectedProfileView().color & 0x00FFFFFF;
		guiGraphics.fill(wheelX - 2, wheelY - 2, wheelX + wheelSize + 2, wheelY + wheelSize + 2, 0xAA141414);
		if (ensureColorWheelTexture(hue)) {
			guiGraphics.blit(RenderPipelines.GUI_TEXTURED, colorWheelTextureId, wheelX, wheelY, 0f, 0f, wheelSize, wheelSize, wheelSize, wheelSize, wheelSize, wheelSize);
		}
		int markerX = wheelX + Math.round(saturation * (wheelSize - 1));
		int markerY = wheelY + Math.round((1.0F - brightness) * (wheelSize - 1));
		guiGraphics.fill(markerX - 4, markerY, markerX - 1, markerY + 1, 0xFFFFFFFF);
		guiGraphics.fill(markerX + 2, markerY, markerX + 5, markerY + 1, 0xFFFFFFFF);
		guiGraphics.fill(markerX, markerY - 4, markerX + 1, markerY - 1, 0xFFFFFFFF);
		guiGraphics.fill(markerX, markerY + 2, markerX + 1, markerY + 5, 0xFFFFFFFF);
		guiGraphics.fill(markerX - 1, markerY - 1, markerX + 2, markerY + 2, 0xFF000000);
		renderHueBar(guiGraphics, hue);
		renderSelectedColorPanel(guiGraphics, rgb);
		// Swatches are left out during a drag so focus mode shows only the color controls.
		if (!colorEditFocusMode) {
			renderSavedColorSwatches(guiGraphics);
		}
	}

	/**
	 * One 1 pixel fill per row, hue running from 0 at the top to 1 at the bottom: with height 150,
	 * row 75 has hue 75 / 149, about 0.503. The marker uses the same mapping as tryHueBarPick.
	 */
	private void renderHueBar(GuiGraphicsExtractor guiGraphics, float hue) {
		guiGraphics.fill(hueBarX - 1, hueBarY - 1, hueBarX + hueBarWidth + 1, hueBarY + hueBarHeight + 1, 0xFF808080);
		for (int py = 0; py < hueBarHeight; py++) {
			float rowHue = (float) py / Math.max(1, hueBarHeight - 1);
			int color = 0xFF000000 | (Color.HSBtoRGB(rowHue, 1.0F, 1.0F) & 0x00FFFFFF);
			guiGraphics.fill(hueBarX, hueBarY + py, hueBarX + hueBarWidth, hueBarY + py + 1, color);
		}
		int markerY = hueBarY + Math.round(hue * (hueBarHeight - 1));
		guiGraphics.fill(hueBarX - 3, markerY - 1, hueBarX + hueBarWidth + 3, markerY + 2, 0xFFFFFFFF);
		guiGraphics.fill(hueBarX - 2, markerY, hueBarX + hueBarWidth + 2, markerY + 1, 0xFF000000);
	}

	/**
	 * Hex and RGB text come from the low 24 bits only; in focus mode the preview bar is capped at
	 * 128 pixels wide.
	 */
	private void renderSelectedColorPanel(GuiGraphicsExtractor guiGraphics, int rgb) {
		String hex = String.format(Locale.ROOT, "#%06X", rgb & 0x00FFFFFF);
		int red = (rgb >> 16) & 0xFF;
		int green = (rgb >> 8) & 0xFF;
		int blue = rgb & 0xFF;
		guiGraphics.text(font, "Leaf Block Color", colorInfoX, colorInfoY, 0xFFFFFFFF);
		guiGraphics.text(font, hex, colorInfoX, colorInfoY + 12, 0xFFDDDDDD);
		guiGraphics.text(font, "RGB " + red + ", " + green + ", " + blue, colorInfoX, colorInfoY + 24, 0xFFBDBDBD);
		int previewY = colorInfoY + 40;
		int previewWidth = colorEditFocusMode ? Math.min(colorInfoWidth, 128) : colorInfoWidth;
		guiGraphics.fill(colorInfoX - 1, previewY - 1, colorInfoX + previewWidth + 1, previewY + 19, 0xFF000000);
		guiGraphics.fill(colorInfoX, previewY, colorInfoX + previewWidth, previewY + 18, 0xFF000000 | rgb);
	}

	/**
	 * Draws up to visibleSavedColorCount swatches and then a plus cell in the next slot, with null
	 * entries drawn white. Positions come from savedColorCellX/Y, the same helpers
	 * trySavedColorClick uses, so drawing and hit testing stay aligned.
	 */
	private void renderSavedColorSwatches(GuiGraphicsExtractor guiGraphics) {
		List<Integer> colors = savedWorldColors();
		guiGraphics.text(font, "Saved Colors", savedColorsX, savedColorsY - 12, 0xFFBDBDBD);
		int visible = visibleSavedColorCount(colors.size());
		for (int i = 0; i < visible; i++) {
			int swatchX = savedColorCellX(i);
			int swatchY = savedColorCellY(i);
			int color = 0xFF000000 | (colors.get(i) == null ? 0xFFFFFF : colors.get(i) & 0x00FFFFFF);
			guiGraphics.fill(swatchX - 1, swatchY - 1, swatchX + savedColorSize + 1, swatchY + savedColorSize + 1, 0xFF000000);
			guiGraphics.fill(swatchX, swatchY, swatchX + savedColorSize, swatchY + savedColorSize, color);
		}
		int addX = savedColorCellX(visible);
		int addY = savedColorCellY(visible);
		guiGraphics.fill(addX - 1, addY - 1, addX + savedColorSize + 1, addY + savedColorSize + 1, 0xFF000000);
		guiGraphics.fill(addX, addY, addX + savedColorSize, addY + savedColorSize, 0xFF303030);
		int cx = addX + savedColorSize / 2;
		int cy = addY + savedColorSize / 2;
		guiGraphics.fill(cx - 4, cy, cx + 5, cy + 1, 0xFFFFFFFF);
		guiGraphics.fill(cx, cy - 4, cx + 1, cy + 5, 0xFFFFFFFF);
	}

	/**
	 * Columns that fit in colorInfoWidth, counting a gap after all but the last: width 404 with
	 * size 16 and gap 5 gives (404 + 5) / 21 = 19.
	 */
	private int savedColorColumns() {
		int cell = Math.max(1, savedColorSize + savedColorGap);
		return Math.max(1, (colorInfoWidth + savedColorGap) / cell);
	}

	/**
	 * Two rows are available and one cell is kept for the add button, so the count is the smallest
	 * of the cap, the saved count and cells - 1. With 19 columns the cap of 10 wins; with 3
	 * columns only 5 colors show.
	 */
	private int visibleSavedColorCount(int savedCount) {
		int cells = Math.max(1, savedColorColumns() * 2);
		return Math.min(Math.min(MAX_SAVED_WORLD_COLORS, savedCount), Math.max(0, cells - 1));
	}

	/**
	 * Bottom edge of the swatch grid including the add cell, rounded up to whole rows: 6 used
	 * cells in 19 columns make one row, giving savedColorsY + 16.
	 */
	private int savedColorsBottom() {
		int usedCells = visibleSavedColorCount(savedWorldColors().size()) + 1;
		int rows = Math.max(1, (usedCells + savedColorColumns() - 1) / savedColorColumns());
		return savedColorsY + rows * savedColorSize + (rows - 1) * savedColorGap;
	}

	/**
	 * Row-major layout: with 19 columns, index 20 sits in column 1 of the second row.
	 */
	private int savedColorCellX(int index) {
		int column = index % savedColorColumns();
		return savedColorsX + column * (savedColorSize + savedColorGap);
	}

	private int savedColorCellY(int index) {
		int row = index / savedColorColumns();
		return savedColorsY + row * (savedColorSize + savedColorGap);
	}

	/**
	 * The row comes from the offset below the list top minus the 4 pixel padding used when
	 * drawing: with top 86, a click at y 130 gives (130 - 86 - 4) / 18 = 2, the third visible row.
	 * Selecting changes only selectedIndex and the id; no config is written.
	 */
	private boolean clickLeafList(double mouseX, double mouseY) {
		int x = PANEL_MARGIN;
		int top = listTop();
		int right = x + listWidth() - SCROLLBAR_WIDTH;
		if (mouseX < x || mouseX > right || mouseY < top || mouseY > listBottom()) {
			return false;
		}
		int row = ((int) mouseY - top - 4) / ROW_HEIGHT;
		if (row < 0 || row >= visibleRows()) {
			return false;
		}
		int index = listScroll + row;
		if (index < 0 || index >= filteredLeafBlocks.size()) {
			return false;
		}
		selectedIndex = index;
		selectedLeafBlockId = filteredLeafBlocks.get(index).id;
		updateButtons();
		return true;
	}

	/**
	 * Claims the click, starts a scrollbar drag and jumps the scroll to the pointer position.
	 */
	private boolean handleListScrollbarClick(double mouseX, double mouseY) {
		int x = PANEL_MARGIN;
		int scrollbarX = x + listWidth() - SCROLLBAR_WIDTH;
		if (mouseX < scrollbarX || mouseX > x + listWidth() || mouseY < listTop() || mouseY > listBottom()) {
			return false;
		}
		draggingListScrollbar = true;
		setListScrollFromMouse(mouseY);
		return true;
	}

	/**
	 * Maps the pointer's position along the track to 0..maxScroll: with a 400 pixel track and
	 * maxScroll 60, y = top + 202 gives 0.5 and scroll 30.
	 */
	private void setListScrollFromMouse(double mouseY) {
		int rows = visibleRows();
		int maxScroll = Math.max(0, filteredLeafBlocks.size() - rows);
		if (maxScroll <= 0) {
			listScroll = 0;
			return;
		}
		int top = listTop();
		int bottom = listBottom();
		int trackHeight = Math.max(1, bottom - top - 4);
		double normalized = Mth.clamp((mouseY - top - 2.0) / Math.max(1.0, trackHeight), 0.0, 1.0);
		listScroll = clampListScroll((int) Math.round(normalized * maxScroll));
	}

	/**
	 * Keeps the current hue and sets saturation from x and brightness from inverted y. The clamp
	 * matters because inside accepts offsets up to just under wheelSize, which divided by
	 * wheelSize - 1 can pass 1. Example: size 150, offset 74.5 across and 149 down gives
	 * saturation 0.5 and brightness 0.
	 */
	private boolean tryColorSquarePick(double mouseX, double mouseY) {
		if (wheelSize <= 0) {
			return false;
		}
		if (!inside(mouseX, mouseY, wheelX, wheelY, wheelSize, wheelSize)) {
			return false;
		}
		float[] hsb = selectedHsb();
		float saturation = (float) ((mouseX - wheelX) / Math.max(1.0F, wheelSize - 1));
		float brightness = 1.0F - (float) ((mouseY - wheelY) / Math.max(1.0F, wheelSize - 1));
		setSelectedHsb(hsb[0], Mth.clamp(saturation, 0.0F, 1.0F), Mth.clamp(brightness, 0.0F, 1.0F));
		return true;
	}

	/**
	 * Keeps saturation and brightness and sets hue from the y offset, mirroring renderHueBar's
	 * mapping.
	 */
	private boolean tryHueBarPick(double mouseX, double mouseY) {
		if (hueBarHeight <= 0 || !inside(mouseX, mouseY, hueBarX, hueBarY, hueBarWidth, hueBarHeight)) {
			return false;
		}
		float[] hsb = selectedHsb();
		float hue = (float) ((mouseY - hueBarY) / Math.max(1.0F, hueBarHeight - 1));
		setSelectedHsb(Mth.clamp(hue, 0.0F, 1.0F), hsb[1], hsb[2]);
		return true;
	}

	/**
	 * A swatch click applies its color, and a null entry still consumes the click without changing
	 * anything; the cell after the last swatch saves the current color instead.
	 */
	private boolean trySavedColorClick(double mouseX, double mouseY) {
		if (savedColorSize <= 0) {
			return false;
		}
		List<Integer> colors = savedWorldColors();
		int visible = visibleSavedColorCount(colors.size());
		for (int i = 0; i < visible; i++) {
			int swatchX = savedColorCellX(i);
			int swatchY = savedColorCellY(i);
			if (inside(mouseX, mouseY, swatchX, swatchY, savedColorSize, savedColorSize)) {
				Integer color = colors.get(i);
				if (color != null) {
					setSelectedColor(color & 0x00FFFFFF);
				}
				return true;
			}
		}
		int addX = savedColorCellX(visible);
		int addY = savedColorCellY(visible);
		if (inside(mouseX, mouseY, addX, addY, savedColorSize, savedColorSize)) {
			rememberCurrentColor();
			return true;
		}
		return false;
	}

	/**
	 * Half-open test: the right and bottom edges are excluded.
	 */
	private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
		return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
	}

	/**
	 * Creates the list in the edited config on first use and returns that field itself, so callers
	 * add to and remove from the config's list directly.
	 */
	private List<Integer> savedWorldColors() {
		if (editing.worldColorPickerSavedColors == null) {
			editing.worldColorPickerSavedColors = new ArrayList<>();
		}
		return editing.worldColorPickerSavedColors;
	}

	/**
	 * Removes any entry with the same RGB, inserts the color at the front, then trims from the end
	 * to the cap, so saving an existing color moves it to the front instead of adding a second
	 * copy.
	 */
	private void rememberCurrentColor() {
		int rgb = selectedProfileView().color & 0x00FFFFFF;
		List<Integer> colors = savedWorldColors();
		colors.removeIf(saved -> saved != null && (saved & 0x00FFFFFF) == rgb);
		colors.add(0, rgb);
		while (colors.size() > MAX_SAVED_WORLD_COLORS) {
			colors.remove(colors.size() - 1);
		}
	}

	/**
	 * Collects ids from the built-in array, both configs' maps and every registered block whose
	 * default state carries the leaves tag; the set drops repeated raw strings, the result is
	 * sorted alphabetically, and blank ids are skipped while the rest are normalized.
	 */
	private void rebuildLeafBlockEntries() {
		Set<String> ids = new LinkedHashSet<>();
		for (String id : VANILLA_LEAF_BLOCK_IDS) {
			ids.add(id);
		}
		if (defaults.leafBlockColors != null) {
			ids.addAll(defaults.leafBlockColors.keySet());
		}
		if (editing.leafBlockColors != null) {
			ids.addAll(editing.leafBlockColors.keySet());
		}
		for (Block block : BuiltInRegistries.BLOCK) {
			if (block != null && block.defaultBlockState().is(BlockTags.LEAVES)) {
				ids.add(BuiltInRegistries.BLOCK.getKey(block).toString());
			}
		}
		allLeafBlocks.clear();
		List<String> sorted = new ArrayList<>(ids);
		sorted.sort(Comparator.naturalOrder());
		for (String id : sorted) {
			if (id != null && !id.isBlank()) {
				allLeafBlocks.add(new LeafBlockEntry(normalizeBlockId(id)));
			}
		}
	}

	/**
	 * Case-insensitive substring match on the trimmed query, with an empty query keeping all
	 * entries. The previous selection is kept by id when it survives the filter, otherwise the
	 * first match is selected; with no matches the index is -1 and the id becomes empty.
	 */
	private void applyFilter(String rawQuery) {
		String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
		String previous = selectedLeafBlockId;
		filteredLeafBlocks.clear();
		for (LeafBlockEntry entry : allLeafBlocks) {
			if (!query.isEmpty() && !entry.id.toLowerCase(Locale.ROOT).contains(query)) {
				continue;
			}
			filteredLeafBlocks.add(entry);
		}
		selectedIndex = filteredLeafBlocks.isEmpty() ? -1 : 0;
		if (!previous.isEmpty()) {
			for (int i = 0; i < filteredLeafBlocks.size(); i++) {
				if (previous.equals(filteredLeafBlocks.get(i).id)) {
					selectedIndex = i;
					break;
				}
			}
		}
		selectedLeafBlockId = selectedIndex >= 0 ? filteredLeafBlocks.get(selectedIndex).id : "";
		listScroll = clampListScroll(listScroll);
		updateButtons();
	}

	/**
	 * Scrolls the least amount: up to the selected row when it is above, or until it is the last
	 * visible row when below. With 20 visible rows and selectedIndex 25 at scroll 0, scroll
	 * becomes 25 - 20 + 1 = 6.
	 */
	private void keepSelectedLeafVisible() {
		if (selectedIndex < 0) {
			return;
		}
		int maxRows = visibleRows();
		if (selectedIndex < listScroll) {
			listScroll = selectedIndex;
		} else if (selectedIndex >= listScroll + maxRows) {
			listScroll = selectedIndex - maxRows + 1;
		}
		listScroll = clampListScroll(listScroll);
	}

	/**
	 * Each button is null-checked because applyFilter calls this from the constructor, before init
	 * creates them.
	 */
	private void updateButtons() {
		if (enabledButton != null) {
			enabledButton.setMessage(Component.literal(editing.leafBlockColorsEnabled ? "Leaf Block Recolors: ON" : "Leaf Block Recolors: OFF"));
		}
		if (overrideButton != null) {
			boolean enabled = selectedProfileView().enabled;
			overrideButton.setMessage(Component.literal("Selected Leaf Recolor: " + (enabled ? "ON" : "OFF")));
			overrideButton.active = selectedLeaf() != null;
		}
		if (resetLeafButton != null) {
			LeafBlockEntry selected = selectedLeaf();
			resetLeafButton.active = selected != null && editing.leafBlockColors != null && editing.leafBlockColors.containsKey(selected.id);
		}
	}

	/**
	 * Creates a default profile for the selection if none exists and flips it; turning a leaf on
	 * also turns the master switch on, while turning it off leaves the master switch alone.
	 */
	private void toggleSelectedOverride() {
		ExperimentalConfig.LeafBlockColorProfile profile = ensureSelectedProfile();
		profile.enabled = !profile.enabled;
		if (profile.enabled) {
			editing.leafBlockColorsEnabled = true;
		}
		applyPreview(true);
		updateButtons();
	}

	/**
	 * Removes the id's entry entirely, so selectedProfileView falls back to a default profile for
	 * it.
	 */
	private void resetSelectedLeaf() {
		LeafBlockEntry selected = selectedLeaf();
		if (selected == null || editing.leafBlockColors == null) {
			return;
		}
		editing.leafBlockColors.remove(selected.id);
		applyPreview(true);
		updateButtons();
	}

	/**
	 * Replaces the map with copy() results of each non-null default profile under normalized ids,
	 * then rebuilds and refilters the list because the set of keys may have changed.
	 */
	private void resetAll() {
		editing.leafBlockColorsEnabled = defaults.leafBlockColorsEnabled;
		editing.leafBlockColors = new LinkedHashMap<>();
		if (defaults.leafBlockColors != null) {
			for (Map.Entry<String, ExperimentalConfig.LeafBlockColorProfile> entry : defaults.leafBlockColors.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					editing.leafBlockColors.put(normalizeBlockId(entry.getKey()), entry.getValue().copy());
				}
			}
		}
		rebuildLeafBlockEntries();
		applyFilter(searchText);
		keepSelectedLeafVisible();
		applyPreview(true);
		updateButtons();
	}

	/**
	 * Drops each entry whose enabled flag and RGB match a fresh default profile, so only changed
	 * profiles stay; a null map becomes an empty one.
	 */
	private void pruneLeafOverrides() {
		if (editing.leafBlockColors == null) {
			editing.leafBlockColors = new LinkedHashMap<>();
			return;
		}
		ExperimentalConfig.LeafBlockColorProfile base = ExperimentalConfig.LeafBlockColorProfile.defaults();
		editing.leafBlockColors.entrySet().removeIf(entry -> sameProfile(entry.getValue(), base));
	}

	/**
	 * Compares only enabled and the low 24 bits of color; two nulls match, and a null against a
	 * non-null profile does not.
	 */
	private static boolean sameProfile(ExperimentalConfig.LeafBlockColorProfile left, ExperimentalConfig.LeafBlockColorProfile right) {
		if (left == null || right == null) {
			return left == right;
		}
		return left.enabled == right.enabled
				&& (left.color & 0x00FFFFFF) == (right.color & 0x00FFFFFF);
	}

	/**
	 * The hue is recomputed from the stored RGB, except that the last hue picked here is kept
	 * while the stored RGB still matches the color it produced. Color.RGBtoHSB gives hue 0 for
	 * any grey, black or white, so the kept hue stops those colors from reading as red.
	 */
	private float[] selectedHsb() {
		int rgb = selectedProfileView().color & 0x00FFFFFF;
		float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
		// Example: after dragging saturation to 0 at hue 0.6 the stored color is grey, RGBtoHSB
		// reports hue 0, and the kept 0.6 is returned instead.
		if (rgb == pickerHueRgb) {
			hsb[0] = pickerHue;
		}
		return hsb;
	}

	/**
	 * The hue is recorded right after the color is stored, so the next selectedHsb call, including
	 * the redraw, reuses it while the stored RGB still equals this rgb.
	 */
	private void setSelectedHsb(float hue, float saturation, float brightness) {
		int rgb = Color.HSBtoRGB(hue, saturation, brightness) & 0x00FFFFFF;
		setSelectedColor(rgb);
		pickerHue = hue;
		pickerHueRgb = rgb;
	}

	/**
	 * Any color change also enables the selected profile and the master switch, and uses the
	 * throttled preview because drags call this on every step.
	 */
	private void setSelectedColor(int rgb) {
		ExperimentalConfig.LeafBlockColorProfile profile = ensureSelectedProfile();
		profile.color = rgb & 0x00FFFFFF;
		profile.enabled = true;
		editing.leafBlockColorsEnabled = true;
		applyPreview(false);
		updateButtons();
	}

	/**
	 * Always sends the edited config to ExperimentalConfigManager.preview; with forceRebuild the
	 * chunk rebuild is requested at once, which the toggle, reset and close paths use.
	 */
	private void applyPreview(boolean forceRebuild) {
		ExperimentalConfigManager.preview(editing);
		if (forceRebuild) {
			rebuildChunks();
			return;
		}
		// While dragging, rebuild chunk geometry at most every 250 ms; the rest is flushed on release.
		previewChunksDirty = true;
		long now = System.nanoTime();
		// A drag step 100 ms after the last rebuild only leaves previewChunksDirty set; one 300 ms
		// after rebuilds and clears it.
		if (now - lastChunkRebuildNanos >= 250_000_000L) {
			rebuildChunks();
		}
	}

	private void flushPreviewRebuild() {
		if (previewChunksDirty) {
			rebuildChunks();
		}
	}

	/**
	 * The request is skipped when no level or level renderer exists, but the dirty flag and
	 * timestamp are reset either way, so the throttle window restarts from this call.
	 */
	private void rebuildChunks() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft != null && minecraft.level != null && minecraft.levelRenderer != null) {
			LevelRendererRebuilds.requestChunkGeometryRebuild();
		}
		previewChunksDirty = false;
		lastChunkRebuildNanos = System.nanoTime();
	}

	/**
	 * Returns the stored profile when present, otherwise a fresh default that is not added to the
	 * map, so reading never creates entries; changes to the result persist only when it came from
	 * the map.
	 */
	private ExperimentalConfig.LeafBlockColorProfile selectedProfileView() {
		LeafBlockEntry selected = selectedLeaf();
		if (selected == null) {
			return ExperimentalConfig.LeafBlockColorProfile.defaults();
		}
		if (editing.leafBlockColors != null) {
			ExperimentalConfig.LeafBlockColorProfile override = editing.leafBlockColors.get(selected.id);
			if (override != null) {
				return override;
			}
		}
		return ExperimentalConfig.LeafBlockColorProfile.defaults();
	}

	/**
	 * Inserts a default profile for the selected id on first use. With no selection the returned
	 * default is detached, so writes to it are lost.
	 */
	private ExperimentalConfig.LeafBlockColorProfile ensureSelectedProfile() {
		LeafBlockEntry selected = selectedLeaf();
		if (selected == null) {
			return ExperimentalConfig.LeafBlockColorProfile.defaults();
		}
		if (editing.leafBlockColors == null) {
			editing.leafBlockColors = new LinkedHashMap<>();
		}
		return editing.leafBlockColors.computeIfAbsent(selected.id, ignored -> ExperimentalConfig.LeafBlockColorProfile.defaults());
	}

	/**
	 * Null when the filter is empty or the index is out of range.
	 */
	private LeafBlockEntry selectedLeaf() {
		if (selectedIndex < 0 || selectedIndex >= filteredLeafBlocks.size()) {
			return null;
		}
		return filteredLeafBlocks.get(selectedIndex);
	}

	/**
	 * A third of the screen width clamped to 240..390: width 600 gives 240, 960 gives 320 and 1500
	 * gives 390.
	 */
	private int listWidth() {
		return Math.min(390, Math.max(240, width / 3));
	}

	private int listTop() {
		return 86;
	}

	/**
	 * At least one row plus padding below listTop, otherwise 44 pixels above the screen bottom.
	 */
	private int listBottom() {
		return Math.max(listTop() + ROW_HEIGHT + 4, height - 44);
	}

	/**
	 * Whole rows after 6 pixels of padding, never fewer than 1: height 540 gives bottom 496 and
	 * (496 - 86 - 6) / 18 = 22 rows.
	 */
	private int visibleRows() {
		return Math.max(1, (listBottom() - listTop() - 6) / ROW_HEIGHT);
	}

	/**
	 * Limits scroll to 0..size - visibleRows so the last page stays full; with fewer entries than
	 * rows the result is always 0.
	 */
	private int clampListScroll(int scroll) {
		return Math.max(0, Math.min(scroll, Math.max(0, filteredLeafBlocks.size() - visibleRows())));
	}

	/**
	 * Registers the widget for hover text as well as adding it to the screen.
	 */
	private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
		describedWidgets.add(new DescribedWidget(widget, description));
		return addRenderableWidget(widget);
	}

	/**
	 * The first visible described widget under the pointer wins; an empty string means no hover
	 * text is drawn.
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
	 * Cuts the text to fit the width minus the ellipsis width and appends "..."; text that already
	 * fits is returned unchanged.
	 */
	private String trimToWidth(String text, int width) {
		if (font.width(text) <= width) {
			return text;
		}
		return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
	}

	/**
	 * Creates and registers the texture on first use or when the size changes, and refills and
	 * uploads every pixel only when the size changed or the hue moved by more than 0.0001.
	 * Saturation runs left to right and brightness top to bottom as in the marker math, so in a
	 * 150 pixel texture pixel (149, 0) has full saturation and brightness.
	 */
	private boolean ensureColorWheelTexture(float hue) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.getTextureManager() == null || wheelSize <= 0) {
			return false;
		}
		boolean sizeChanged = cachedWheelSize != wheelSize;
		boolean hueChanged = Math.abs(cachedWheelHue - hue) > 0.0001F;
		if (colorWheelTexture == null || colorWheelTextureId == null || sizeChanged) {
			releaseColorWheelTexture();
			NativeImage image = new NativeImage(wheelSize, wheelSize, false);
			colorWheelTexture = new DynamicTexture(() -> "Shine leaf block color picker", image);
			colorWheelTextureId = Identifier.fromNamespaceAndPath("shine", "ui/leaf_block_colors_color_picker");
			minecraft.getTextureManager().register(colorWheelTextureId, colorWheelTexture);
			// Marks a fresh texture for filling so its pixels are written before its first upload.
			sizeChanged = true;
		}
		if (sizeChanged || hueChanged) {
			NativeImage image = colorWheelTexture.getPixels();
			if (image == null) {
				return false;
			}
			for (int py = 0; py < wheelSize; py++) {
				for (int px = 0; px < wheelSize; px++) {
					float saturation = (float) px / Math.max(1, wheelSize - 1);
					float brightness = 1.0F - (float) py / Math.max(1, wheelSize - 1);
					int argb = 0xFF000000 | (Color.HSBtoRGB(hue, saturation, brightness) & 0x00FFFFFF);
					image.setPixel(px, py, argb);
				}
			}
			colorWheelTexture.upload();
			cachedWheelSize = wheelSize;
			cachedWheelHue = hue;
		}
		return true;
	}

	/**
	 * Closes the texture and resets both cache markers to -1 so the next ensureColorWheelTexture
	 * call creates and fills a new one.
	 */
	private void releaseColorWheelTexture() {
		if (colorWheelTexture != null) {
			colorWheelTexture.close();
			colorWheelTexture = null;
		}
		colorWheelTextureId = null;
		cachedWheelSize = -1;
		cachedWheelHue = -1.0F;
	}

	/**
	 * Trims and lowercases the id and adds the minecraft namespace when none is given: "
	 * Oak_Leaves " becomes "minecraft:oak_leaves"; null or blank input gives an empty string.
	 */
	private static String normalizeBlockId(String raw) {
		if (raw == null || raw.isBlank()) {
			return "";
		}
		String normalized = raw.trim().toLowerCase(Locale.ROOT);
		if (normalized.indexOf(':') < 0) {
			normalized = "minecraft:" + normalized;
		}
		return normalized;
	}

	/**
	 * Always added to the list, independent of the registry scan; the set in
	 * rebuildLeafBlockEntries drops ids found by both.
	 */
	private static final String[] VANILLA_LEAF_BLOCK_IDS = new String[]{
			"minecraft:acacia_leaves",
			"minecraft:azalea_leaves",
			"minecraft:birch_leaves",
			"minecraft:cherry_leaves",
			"minecraft:dark_oak_leaves",
			"minecraft:flowering_azalea_leaves",
			"minecraft:jungle_leaves",
			"minecraft:mangrove_leaves",
			"minecraft:oak_leaves",
			"minecraft:pale_oak_leaves",
			"minecraft:spruce_leaves"
	};

	/**
	 * Holds the normalized id that list rows display and the config map is keyed by.
	 */
	private record LeafBlockEntry(String id) {
	}

	/**
	 * Pairs a widget with the text hoverDescription shows when the pointer is over it.
	 */
	private record DescribedWidget(AbstractWidget widget, String description) {
	}
}

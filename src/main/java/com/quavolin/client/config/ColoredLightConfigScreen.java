/*
 * A client screen for editing the colored-light configuration. It shows a searchable, scrollable
 * list of registry blocks on the left, with global and per-block controls and a color swatch to
 * the right. Every control writes into the `editing` config obtained from the manager's
 * `sanitized()`. That config is compared against a fresh `defaults` instance to mark modified
 * blocks. Done saves through `ColoredLightConfigManager` and requests a chunk geometry rebuild,
 * while Cancel only returns to the parent screen. The selection is tracked both as an index into
 * `filteredBlocks` and as a block id, so it can be found again after the search filter changes.
 */
package com.quavolin.client.config;

import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.render.LevelRendererRebuilds;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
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
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class ColoredLightConfigScreen extends FixedScaleScreen {
	private static final int PANEL_MARGIN = 16;
	private static final int ROW_HEIGHT = 18;
	private static final int SCROLLBAR_WIDTH = 8;
	/**
	 * Tolerance for the double fields compared in sameLight, so tiny floating-point differences do
	 * not mark a block as modified.
	 */
	private static final double LIGHT_EPSILON = 0.000001;

	private final Screen parent;
	/**
	 * Every widget writes here, and nothing is persisted until saveAndClose hands this object to
	 * the manager.
	 */
	private final ColoredLightConfig editing;
	/**
	 * Separate baseline used for the " *" modified marker, the Reset Block button and the baseline
	 * passed to the animation screen.
	 */
	private final ColoredLightConfig defaults;
	private final String initialBlockId;
	/**
	 * Built once per screen instance, sorted by id and without the three air blocks.
	 */
	private final List<BlockEntry> allBlocks = collectBlockEntries();
	private final List<BlockEntry> filteredBlocks = new ArrayList<>();
	private final List<DescribedWidget> describedWidgets = new ArrayList<>();
	private EditBox searchBox;
	private Button enabledButton;
	private Button selectedEnabledButton;
	private Button animationButton;
	private Button resetBlockButton;
	private Button matchRadiusButton;
	private int listScroll;
	/**
	 * Indexes filteredBlocks, not allBlocks; selectedBlock treats an out-of-range value, such as 0
	 * on an empty filter, as no selection.
	 */
	private int selectedIndex;
	/**
	 * Kept across filter changes so applyFilter can find the same block again at its new index.
	 */
	private String selectedBlockId = "";
	private float pickerHue;
	/**
	 * Together with pickerHue, this remembers the last hue the picker set and the RGB it produced;
	 * it is -1 until a hue has been set.
	 */
	private int pickerHueRgb = -1;
	/**
	 * Set by a left click on the scrollbar and cleared by any mouse release, so drags keep
	 * scrolling even when the pointer leaves the list.
	 */
	private boolean draggingListScrollbar;

	/**
	 * Computed in init and read by renderSelectedInfo each frame.
	 */
	private int previewX;
	private int previewY;
	private int previewWidth;

	private ColoredLightConfigScreen(Screen parent) {
		this(parent, null);
	}

	/**
	 * applyFilter runs here before init has built any widgets, which is why updateButtons checks
	 * each button for null. An unknown or blank initial id normalizes to null, and the selection
	 * then falls to the first list entry.
	 */
	private ColoredLightConfigScreen(Screen parent, String initialBlockId) {
		super(Component.literal("Colored Lighting Settings"));
		this.parent = parent;
		this.editing = ColoredLightConfigManager.get().sanitized();
		this.defaults = ColoredLightConfig.defaults();
		this.initialBlockId = normalizeBlockId(initialBlockId);
		this.selectedBlockId = this.initialBlockId == null ? "" : this.initialBlockId;
		applyFilter("");
	}

	public static Screen create(Screen parent) {
		return new ColoredLightConfigScreen(parent);
	}

	public static Screen create(Screen parent, String initialBlockId) {
		return new ColoredLightConfigScreen(parent, initialBlockId);
	}

	@Override
	protected void init() {
		applyFixedScaleDimensions();
		clearWidgets();
		describedWidgets.clear();

		int listWidth = listWidth();
		int rightX = PANEL_MARGIN + listWidth + 18;
		int fullRightWidth = Math.max(300, width - rightX - PANEL_MARGIN);
		int rightWidth = fullRightWidth;
		previewX = rightX;
		previewY = 58;
		previewWidth = rightWidth;
		int previewGap = 12;
		int minControlWidth = 220;
		int maxControlWidth = 330;
		int minPreviewWidth = 150;
		// The preview column is split off only when there is room. For example, fullRightWidth 500
		// is at least 382, so rightWidth = min(330, max(220, 338)) = 330, previewWidth = max(150,
		// 158) = 158, and previewX = rightX + 342. Otherwise the controls keep the full width and
		// the preview stays at rightX.
		if (fullRightWidth >= minControlWidth + previewGap + minPreviewWidth) {
			rightWidth = Math.min(maxControlWidth, Math.max(minControlWidth, fullRightWidth - minPreviewWidth - previewGap));
			previewWidth = Math.max(minPreviewWidth, fullRightWidth - rightWidth - previewGap);
			previewX = rightX + rightWidth + previewGap;
		}
		int y = 58;

		// The query survives a re-init. setValue runs before setResponder, so restoring the text
		// does not re-run applyFilter; filteredBlocks already matches this query.
		String previousQuery = searchBox == null ? "" : searchBox.getValue();
		searchBox = addRenderableWidget(new EditBox(font, PANEL_MARGIN, y, listWidth, 20, Component.literal("Search blocks")));
		searchBox.setMaxLength(120);
		searchBox.setValue(previousQuery);
		searchBox.setResponder(this::applyFilter);

		int settingsY = 58;
		int rowGap = 22;
		enabledButton = addDescribedWidget(Button.builder(globalLabel(), button -> {
			editing.enabled = !editing.enabled;
			button.setMessage(globalLabel());
		}).bounds(rightX, settingsY, rightWidth, 20).build(), "Turns colored lighting on or off without deleting saved block colors.");
		settingsY += rowGap;
		// The slider works in doubles, and the setter rounds to the int scanRadius.
		addDescribedWidget(new LabeledSlider(rightX, settingsY, rightWidth, Component.literal("Scan Distance"), 8, 512, 1,
				() -> editing.scanRadius, value -> editing.scanRadius = (int) Math.round(value),
				value -> String.format(Locale.ROOT, "%.0f blocks", value)), "How far around the camera Shine searches for configured colored-light blocks.");

		// The larger 34-pixel step separates the global settings from the per-block controls
		// below.
		settingsY += 34;
		selectedEnabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> toggleSelectedLight())
				.bounds(rightX, settingsY, rightWidth, 20).build(), "Enables or disables colored lighting for the selected block.");
		settingsY += rowGap;
		// Hue, saturation and brightness are not stored; they are derived from and written back to
		// the block's packed RGB color through the HSB helpers.
		addDescribedWidget(new LabeledSlider(rightX, settingsY, rightWidth, Component.literal("Hue"), 0, 360, 1,
				this::selectedHue, this::setSelectedHue, value -> String.format(Locale.ROOT, "%.0f", value)), "Changes the selected block light color around the color wheel.");
		settingsY += rowGap;
		addDescribedWidget(new LabeledSlider(rightX, settingsY, rightWidth, Component.literal("Saturation"), 0, 1, 0.01,
				this::selectedSaturation, this::setSelectedSaturation, value -> String.format(Locale.ROOT, "%.2f", value)), "Controls how colorful or gray the selected block light is.");
		settingsY += rowGap;
		addDescribedWidget(new LabeledSlider(rightX, settingsY, rightWidth, Component.literal("Brightness"), 0, 1, 0.01,
				this::selectedBrightness, this::setSelectedBrightness, value -> String.format(Locale.ROOT, "%.2f", value)), "Controls how bright the selected block light color is.");
		settingsY += rowGap;
		// The getter reads through selectedLight, which never inserts an override. The setter goes
		// through ensureSelectedLight, which creates one. Intensity below follows the same
		// pattern.
		addDescribedWidget(new LabeledSlider(rightX, settingsY, rightWidth, Component.literal("Radius"), 1, 64, 1,
				() -> selectedLight().radius,
				value -> {
					ensureSelectedLight().radius = value;
					updateButtons();
				}, value -> String.format(Locale.ROOT, "%.0f blocks", value)), "Controls how far the selected block color spreads.");
		settingsY += rowGap;
		addDescribedWidget(new LabeledSlider(rightX, settingsY, rightWidth, Component.literal("Intensity"), 0, 4, 0.05,
				() -> selectedLight().intensity,
				value -> {
					ensureSelectedLight().intensity = value;
					updateButtons();
				}, value -> String.format(Locale.ROOT, "%.2f", value)), "Controls how strongly the selected block color affects nearby lighting.");
		settingsY += 28;
		animationButton = addDescribedWidget(Button.builder(Component.empty(), button -> openSelectedAnimationSettings())
				.bounds(rightX, settingsY, rightWidth, 20).build(), "Configures per-block flashing, on/off timing, and smooth fade timing.");
		settingsY += rowGap;
		resetBlockButton = addDescribedWidget(Button.builder(Component.literal("Reset Block Color"), button -> resetSelectedBlock())
				.bounds(rightX, settingsY, rightWidth, 20).build(), "Removes the selected block's saved colored-light override, including its animation settings.");
		settingsY += rowGap;
		matchRadiusButton = addDescribedWidget(Button.builder(Component.literal("Match Light Radius"), button -> matchSelectedLightRadius())
				.bounds(rightX, settingsY, rightWidth, 20).build(), "Sets the selected block radius to its vanilla light range.");

		// The bottom row holds three equal buttons. For example, rightWidth 330 gives (330 - 16) /
		// 3 = 104 pixels each, with a floor of 72.
		int bottomY = height - 34;
		int buttonGap = 8;
		int buttonWidth = Math.max(72, (rightWidth - buttonGap * 2) / 3);
		addDescribedWidget(Button.builder(Component.literal("Reset All"), button -> resetAll())
				.bounds(rightX, bottomY, buttonWidth, 20).build(), "Clears every colored-light block override and restores defaults.");
		// Done and Cancel are added without descriptions, so hovering them shows no help text.
		addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndClose())
				.bounds(rightX + buttonWidth + buttonGap, bottomY, buttonWidth, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
				.bounds(rightX + (buttonWidth + buttonGap) * 2, bottomY, buttonWidth, 20).build());
		// Labels are refreshed only now that the buttons exist, then the list scrolls so the
		// initial selection is on screen.
		updateButtons();
		keepSelectedBlockVisible();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		// The list and preview are drawn after super, so they appear over the screen's widget
		// layer.
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.centeredText(font, title, width / 2, 18, 0xFFFFFFFF);
		String description = hoverDescription(mouseX, mouseY);
		if (!description.isBlank()) {
			guiGraphics.centeredText(font, trimToWidth(description, width - 40), width / 2, 32, 0xFFBDBDBD);
		}

		renderBlockList(guiGraphics);
		renderSelectedInfo(guiGraphics);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
		// Mouse coordinates are converted to the fixed-scale space before any hit test. The
		// scrollbar is tested first and only for the left button, so it wins at the shared edge
		// with the list.
		double mouseX = fixedMouseX(event.x());
		double mouseY = fixedMouseY(event.y());
		if (event.button() == 0 && handleListScrollbarClick(mouseX, mouseY)) {
			return true;
		}
		if (clickBlockList(mouseX, mouseY)) {
			return true;
		}
		return super.mouseClicked(event, playSound);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		// While a scrollbar drag is active, only the vertical position matters, and it is mapped
		// straight to a scroll offset.
		if (draggingListScrollbar) {
			setListScrollFromMouse(fixedMouseY(event.y()));
			return true;
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		draggingListScrollbar = false;
		return super.mouseReleased(event);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		double fixedMouseX = fixedMouseX(mouseX);
		double fixedMouseY = fixedMouseY(mouseY);
		if (fixedMouseX >= PANEL_MARGIN && fixedMouseX <= PANEL_MARGIN + listWidth()
				&& fixedMouseY >= listTop() && fixedMouseY <= listBottom()) {
			// signum makes each wheel event move exactly one row, whatever its magnitude; a
			// positive amount (wheel up) scrolls toward the top.
			listScroll = clampListScroll(listScroll - (int) Math.signum(verticalAmount));
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	@Override
	public void onClose() {
		// Used by Cancel as well as Done, so on Cancel `editing` is dropped without being saved.
		Minecraft.getInstance().gui.setScreen(parent);
	}

	/**
	 * Draws only the visible slice from listScroll. Row i sits at top + 4 + (i - listScroll) * 18,
	 * and the scroll is re-clamped first because the filter may have shrunk the list.
	 */
	private void renderBlockList(GuiGraphicsExtractor guiGraphics) {
		int x = PANEL_MARGIN;
		int width = listWidth();
		int top = listTop();
		int bottom = listBottom();
		int contentRight = x + width - SCROLLBAR_WIDTH - 2;
		guiGraphics.fill(x, top, x + width, bottom, 0x77000000);
		listScroll = clampListScroll(listScroll);
		int maxRows = visibleRows();
		int end = Math.min(filteredBlocks.size(), listScroll + maxRows);
		if (filteredBlocks.isEmpty()) {
			guiGraphics.text(font, "No matches", x + 6, top + 6, 0xFFAAAAAA);
		}
		for (int i = listScroll; i < end; i++) {
			BlockEntry entry = filteredBlocks.get(i);
			int rowY = top + 4 + (i - listScroll) * ROW_HEIGHT;
			boolean selected = i == selectedIndex;
			if (selected) {
				guiGraphics.fill(x + 2, rowY - 1, contentRight, rowY + ROW_HEIGHT - 2, 0x88666666);
			}
			boolean modified = blockDiffersFromDefault(entry.id);
			int color = modified ? 0xFFFFFFFF : 0xFFBDBDBD;
			// The scissor clips long block ids so they do not run under the scrollbar.
			guiGraphics.enableScissor(x + 4, rowY - 2, contentRight - 2, rowY + ROW_HEIGHT);
			guiGraphics.text(font, entry.id + (modified ? " *" : ""), x + 6, rowY + 3, color);
			guiGraphics.disableScissor();
		}

		renderScrollbar(guiGraphics, x, top, bottom, width);
	}

	/**
	 * The thumb size is proportional to the visible fraction. For example, 20 rows of 200 entries
	 * on a 300-pixel track gives a thumb of max(12, 30) = 30, a travel of 270, and at listScroll
	 * 90 of maxScroll 180 the thumb starts 135 pixels down.
	 */
	private void renderScrollbar(GuiGraphicsExtractor guiGraphics, int x, int top, int bottom, int width) {
		int scrollbarX = x + width - SCROLLBAR_WIDTH;
		guiGraphics.fill(scrollbarX, top, x + width, bottom, 0xCC000000);
		int rows = visibleRows();
		int maxScroll = Math.max(0, filteredBlocks.size() - rows);
		int trackHeight = Math.max(1, bottom - top - 4);
		int thumbHeight = Math.max(12, Math.round(trackHeight * (rows / (float) Math.max(rows, filteredBlocks.size()))));
		int travel = Math.max(0, trackHeight - thumbHeight);
		int thumbY = top + 2 + (maxScroll == 0 ? 0 : Math.round(travel * (listScroll / (float) maxScroll)));
		guiGraphics.fill(scrollbarX + 1, thumbY, x + width - 1, thumbY + thumbHeight, 0xFFBBBBBB);
	}

	/**
	 * Shows the current or fallback color of the selected block as a square swatch, followed by
	 * its id and its hex RGB.
	 */
	private void renderSelectedInfo(GuiGraphicsExtractor guiGraphics) {
		BlockEntry selected = selectedBlock();
		if (selected == null) {
			return;
		}
		int sectionWidth = previewWidth;
		int rightX = previewX;
		int y = previewY;
		ColoredLightConfig.BlockLight light = selectedLight();
		int rgb = light.color & 0xFFFFFF;
		int maxAvailableHeight = Math.max(72, height - y - 116);
		// The swatch is capped by 180, the column width minus 8 and the free height, then raised
		// to at least 96 even if that overflows.
		int swatchSize = Math.min(Math.min(180, sectionWidth - 8), maxAvailableHeight);
		swatchSize = Math.max(96, swatchSize);
		guiGraphics.fill(rightX, y, rightX + swatchSize, y + swatchSize, 0xFF000000 | rgb);
		// Four one-pixel strips form a white border around the swatch.
		guiGraphics.fill(rightX - 1, y - 1, rightX + swatchSize + 1, y, 0xFFFFFFFF);
		guiGraphics.fill(rightX - 1, y + swatchSize, rightX + swatchSize + 1, y + swatchSize + 1, 0xFFFFFFFF);
		guiGraphics.fill(rightX - 1, y, rightX, y + swatchSize, 0xFFFFFFFF);
		guiGraphics.fill(rightX + swatchSize, y, rightX + swatchSize + 1, y + swatchSize, 0xFFFFFFFF);
		guiGraphics.text(font, trimToWidth(selected.id, sectionWidth), rightX, y + swatchSize + 10, 0xFFFFFFFF);
		guiGraphics.text(font, String.format(Locale.ROOT, "#%06X", rgb), rightX, y + swatchSize + 24, 0xFFBDBDBD);
	}

	private boolean clickBlockList(double mouseX, double mouseY) {
		int x = PANEL_MARGIN;
		int top = listTop();
		int right = x + listWidth() - SCROLLBAR_WIDTH;
		if (mouseX < x || mouseX > right || mouseY < top || mouseY > listBottom()) {
			return false;
		}
		// Integer division truncates toward zero, so the 4-pixel padding above the first row also
		// maps to row 0.
		int row = ((int) mouseY - top - 4) / ROW_HEIGHT;
		if (row < 0 || row >= visibleRows()) {
			return false;
		}
		int index = listScroll + row;
		if (index < 0 || index >= filteredBlocks.size()) {
			return false;
		}
		// Both the index and the id are updated, so a later filter change can restore this
		// selection.
		selectedIndex = index;
		selectedBlockId = filteredBlocks.get(index).id;
		updateButtons();
		return true;
	}

	/**
	 * A click jumps the thumb centre to the pointer and starts a drag that mouseDragged continues.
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
	 * Inverts the thumb placement in renderScrollbar. progress = (mouseY - top - 2 - thumb/2) /
	 * travel is clamped to 0..1 and scaled by maxScroll. For example, with travel 270 and thumb
	 * 30, a pointer 152 pixels below top gives 0.5, which is 90 of 180. The travel floor of 1
	 * avoids dividing by zero.
	 */
	private void setListScrollFromMouse(double mouseY) {
		int rows = visibleRows();
		int maxScroll = Math.max(0, filteredBlocks.size() - rows);
		if (maxScroll <= 0) {
			listScroll = 0;
			return;
		}
		int top = listTop();
		int bottom = listBottom();
		int trackHeight = Math.max(1, bottom - top - 4);
		int thumbHeight = Math.max(12, Math.round(trackHeight * (rows / (float) Math.max(rows, filteredBlocks.size()))));
		int travel = Math.max(1, trackHeight - thumbHeight);
		double progress = ((mouseY - top - 2.0 - thumbHeight / 2.0) / travel);
		listScroll = clampListScroll((int) Math.round(maxScroll * Math.max(0.0, Math.min(1.0, progress))));
	}

	/**
	 * Matches the trimmed query as a case-insensitive substring of the id. The previous block is
	 * reselected by id if it is still listed, otherwise the first match is selected. On an empty
	 * result selectedBlockId is left unchanged, so widening the query can find it again.
	 */
	private void applyFilter(String rawQuery) {
		String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
		String previous = selectedBlockId;
		filteredBlocks.clear();
		for (BlockEntry entry : allBlocks) {
			if (query.isEmpty() || entry.id.toLowerCase(Locale.ROOT).contains(query)) {
				filteredBlocks.add(entry);
			}
		}
		selectedIndex = 0;
		if (!previous.isEmpty()) {
			for (int i = 0; i < filteredBlocks.size(); i++) {
				if (previous.equals(filteredBlocks.get(i).id)) {
					selectedIndex = i;
					break;
				}
			}
		}
		if (!filteredBlocks.isEmpty()) {
			selectedBlockId = filteredBlocks.get(selectedIndex).id;
		}
		listScroll = clampListScroll(listScroll);
		updateButtons();
	}

	/**
	 * Scrolls as little as needed. For example, selectedIndex 50 with 20 visible rows at scroll 0
	 * becomes scroll 31, putting the block on the last visible row.
	 */
	private void keepSelectedBlockVisible() {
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
	 * creates the buttons.
	 */
	private void updateButtons() {
		BlockEntry selected = selectedBlock();
		if (selectedEnabledButton != null) {
			ColoredLightConfig.BlockLight light = selectedLight();
			selectedEnabledButton.active = selected != null;
			selectedEnabledButton.setMessage(Component.literal(selected == null
					? "No Block Selected"
					: "Selected Block Light: " + (light.enabled ? "ON" : "OFF")));
		}
		if (resetBlockButton != null) {
			resetBlockButton.active = selected != null && blockDiffersFromDefault(selected.id);
		}
		if (animationButton != null) {
			ColoredLightConfig.BlockLight light = selectedLight();
			animationButton.active = selected != null;
			// Flashing off shows OFF; flashing with fade shows SMOOTH FADE; flashing without fade
			// shows HARD FLASH.
			String mode = !light.flashingEnabled ? "OFF" : light.fadeEnabled ? "SMOOTH FADE" : "HARD FLASH";
			animationButton.setMessage(Component.literal("Light Animation: " + mode));
		}
		if (matchRadiusButton != null) {
			int radius = selected == null ? 0 : vanillaLightRadius(selected);
			matchRadiusButton.active = selected != null && radius > 0;
			matchRadiusButton.setMessage(Component.literal(radius > 0
					? "Match Light Radius: " + radius + " blocks"
					: "Match Light Radius"));
		}
		if (enabledButton != null) {
			enabledButton.setMessage(globalLabel());
		}
	}

	private Component globalLabel() {
		return Component.literal("Master Toggle: " + (editing.enabled ? "Colored Lighting ON" : "Colored Lighting OFF"));
	}

	/**
	 * The stored override is read before ensureSelectedLight can create one. A block with no
	 * override therefore turns ON, matching the OFF that selectedLight reports for it.
	 */
	private void toggleSelectedLight() {
		BlockEntry selected = selectedBlock();
		if (selected == null) {
			return;
		}
		ColoredLightConfig.BlockLight current = editing.blockLights.get(selected.id);
		ColoredLightConfig.BlockLight light = ensureSelectedLight();
		light.enabled = current == null || !current.enabled;
		updateButtons();
	}

	/**
	 * Restores a copy of the default entry so later edits cannot change `defaults`, or removes the
	 * override when the block has no default.
	 */
	private void resetSelectedBlock() {
		BlockEntry selected = selectedBlock();
		if (selected == null) {
			return;
		}
		ColoredLightConfig.BlockLight defaultLight = defaults.blockLights.get(selected.id);
		if (defaultLight == null) {
			editing.blockLights.remove(selected.id);
		} else {
			editing.blockLights.put(selected.id, defaultLight.copy());
		}
		updateButtons();
	}

	/**
	 * The animation screen receives `editing` itself and a baseline that may be null, with this
	 * screen as its parent.
	 */
	private void openSelectedAnimationSettings() {
		BlockEntry selected = selectedBlock();
		if (selected == null) {
			return;
		}
		ColoredLightConfig.BlockLight baseline = defaults.blockLights.get(selected.id);
		Minecraft.getInstance().gui.setScreen(ColoredLightAnimationConfigScreen.create(this, selected.id, editing, baseline));
	}

	private boolean blockDiffersFromDefault(String blockId) {
		ColoredLightConfig.BlockLight current = editing.blockLights.get(blockId);
		ColoredLightConfig.BlockLight baseline = defaults.blockLights.get(blockId);
		return !sameLight(current, baseline);
	}

	/**
	 * Two missing entries count as equal and one missing entry counts as different. Colors are
	 * compared on their low 24 bits only, and doubles within LIGHT_EPSILON.
	 */
	private static boolean sameLight(ColoredLightConfig.BlockLight left, ColoredLightConfig.BlockLight right) {
		if (left == null || right == null) {
			return left == right;
		}
		return left.enabled == right.enabled
				&& (left.color & 0xFFFFFF) == (right.color & 0xFFFFFF)
				&& Math.abs(left.radius - right.radius) <= LIGHT_EPSILON
				&& Math.abs(left.intensity - right.intensity) <= LIGHT_EPSILON
				&& left.flashingEnabled == right.flashingEnabled
				&& left.fadeEnabled == right.fadeEnabled
				&& Math.abs(left.onDurationSeconds - right.onDurationSeconds) <= LIGHT_EPSILON
				&& Math.abs(left.offDurationSeconds - right.offDurationSeconds) <= LIGHT_EPSILON
				&& Math.abs(left.fadeDurationSeconds - right.fadeDurationSeconds) <= LIGHT_EPSILON;
	}

	/**
	 * The emission level is used directly as a radius in blocks, clamped to the Radius slider's
	 * 1..64 range.
	 */
	private void matchSelectedLightRadius() {
		BlockEntry selected = selectedBlock();
		if (selected == null) {
			return;
		}
		int radius = vanillaLightRadius(selected);
		if (radius <= 0) {
			return;
		}
		ensureSelectedLight().radius = ColoredLightConfig.clampDouble(radius, 1.0, 64.0);
		updateButtons();
	}

	/**
	 * Starts from a fresh defaults object, which shadows the field here. The block table is
	 * replaced with the map from defaults.copy(). Nothing is saved until Done.
	 */
	private void resetAll() {
		ColoredLightConfig defaults = ColoredLightConfig.defaults();
		editing.enabled = defaults.enabled;
		editing.scanRadius = defaults.scanRadius;
		editing.blockLights.clear();
		editing.blockLights.putAll(defaults.copy().blockLights);
		updateButtons();
	}

	/**
	 * Saves first, then requests a geometry rebuild only when a level and renderer exist, so the
	 * new colors appear in already built chunks.
	 */
	private void saveAndClose() {
		ColoredLightConfigManager.setAndSave(editing);
		rebuildChunks();
		onClose();
	}

	private void rebuildChunks() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level != null && minecraft.levelRenderer != null) {
			LevelRendererRebuilds.requestChunkGeometryRebuild();
		}
	}

	/**
	 * Never returns null. A stored override is returned as the live object, while a missing one
	 * yields a detached object with enabled false, so reads show OFF without adding an entry.
	 */
	private ColoredLightConfig.BlockLight selectedLight() {
		BlockEntry selected = selectedBlock();
		if (selected == null) {
			return new ColoredLightConfig.BlockLight();
		}
		ColoredLightConfig.BlockLight light = editing.blockLights.get(selected.id);
		if (light != null) {
			return light;
		}

		ColoredLightConfig.BlockLight fallback = new ColoredLightConfig.BlockLight();
		fallback.enabled = false;
		return fallback;
	}

	/**
	 * Creates and stores an override on first write. With no selection, it returns a detached
	 * object whose changes are discarded.
	 */
	private ColoredLightConfig.BlockLight ensureSelectedLight() {
		BlockEntry selected = selectedBlock();
		if (selected == null) {
			return new ColoredLightConfig.BlockLight();
		}
		return editing.blockLights.computeIfAbsent(selected.id, ignored -> new ColoredLightConfig.BlockLight());
	}

	/**
	 * Takes the highest emission over every block state, so a block that emits light only in some
	 * states still reports a radius.
	 */
	private int vanillaLightRadius(BlockEntry entry) {
		Block block = blockForEntry(entry);
		if (block == null) {
			return 0;
		}
		int maxEmission = block.defaultBlockState().getLightEmission();
		for (BlockState state : block.getStateDefinition().getPossibleStates()) {
			maxEmission = Math.max(maxEmission, state.getLightEmission());
		}
		return maxEmission;
	}

	/**
	 * An id that fails to parse yields null, which vanillaLightRadius treats as a radius of 0.
	 */
	private Block blockForEntry(BlockEntry entry) {
		if (entry == null) {
			return null;
		}
		try {
			Identifier id = Identifier.parse(entry.id);
			return BuiltInRegistries.BLOCK.getValue(id);
		} catch (Exception ignored) {
			return null;
		}
	}

	private double selectedHue() {
		// RGBtoHSB reports hue 0 for grays, and saturation 0 at brightness 0. Because only RGB is
		// stored, saturation snaps back to 0 there; the hue last set here is kept by hsb().
		return hsb()[0] * 360.0;
	}

	private double selectedSaturation() {
		return hsb()[1];
	}

	private double selectedBrightness() {
		return hsb()[2];
	}

	private void setSelectedHue(double hue) {
		float[] hsb = hsb();
		setSelectedHsb((float) (hue / 360.0), hsb[1], hsb[2]);
	}

	private void setSelectedSaturation(double saturation) {
		float[] hsb = hsb();
		setSelectedHsb(hsb[0], (float) saturation, hsb[2]);
	}

	private void setSelectedBrightness(double brightness) {
		float[] hsb = hsb();
		setSelectedHsb(hsb[0], hsb[1], (float) brightness);
	}

	/**
	 * Unpacks the 24-bit color into its channels before converting to HSB.
	 */
	private float[] hsb() {
		int rgb = selectedLight().color;
		float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
		// While the stored color is still the one the last hue produced, that hue is kept.
		if (rgb == pickerHueRgb) {
			hsb[0] = pickerHue;
		}
		return hsb;
	}

	private void setSelectedHsb(float hue, float saturation, float brightness) {
		// HSBtoRGB sets the alpha byte, so it is masked off to match the 24-bit colors stored
		// elsewhere.
		int rgb = Color.HSBtoRGB(hue, saturation, brightness) & 0xFFFFFF;
		ensureSelectedLight().color = rgb;
		pickerHue = hue;
		pickerHueRgb = rgb;
		updateButtons();
	}

	private BlockEntry selectedBlock() {
		if (selectedIndex < 0 || selectedIndex >= filteredBlocks.size()) {
			return null;
		}
		return filteredBlocks.get(selectedIndex);
	}

	/**
	 * One third of the width, clamped to 220..380. For example, a width of 900 gives 300.
	 */
	private int listWidth() {
		return Math.min(380, Math.max(220, width / 3));
	}

	private int listTop() {
		return 86;
	}

	private int listBottom() {
		// Keeps at least one row of space below listTop on very short screens.
		return Math.max(listTop() + ROW_HEIGHT + 4, height - 44);
	}

	private int visibleRows() {
		// For example, a height of 400 gives listBottom 356 and (356 - 86 - 6) / 18 = 14 rows,
		// never fewer than 1.
		return Math.max(1, (listBottom() - listTop() - 6) / ROW_HEIGHT);
	}

	private int clampListScroll(int scroll) {
		// The maximum scroll is the number of entries minus the visible rows, or 0 when everything
		// fits.
		return Math.max(0, Math.min(scroll, Math.max(0, filteredBlocks.size() - visibleRows())));
	}

	/**
	 * Registers the widget for hover help; hoverDescription returns the first registered widget
	 * under the pointer.
	 */
	private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
		describedWidgets.add(new DescribedWidget(widget, description));
		return addRenderableWidget(widget);
	}

	private String hoverDescription(int mouseX, int mouseY) {
		for (DescribedWidget described : describedWidgets) {
			AbstractWidget widget = described.widget;
			if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
					&& mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
				return described.description;
			}
		}
		return "";
	}

	private String trimToWidth(String text, int width) {
		if (font.width(text) <= width) {
			return text;
		}
		// Leaves room for the "..." suffix; a width smaller than the ellipsis trims the text to
		// nothing.
		return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
	}

	/**
	 * Reads the block registry at screen construction. Sorting the full "namespace:path" strings
	 * groups blocks by namespace.
	 */
	private static List<BlockEntry> collectBlockEntries() {
		List<BlockEntry> entries = new ArrayList<>();
		for (Block block : BuiltInRegistries.BLOCK) {
			Identifier id = BuiltInRegistries.BLOCK.getKey(block);
			if (id == null) {
				continue;
			}
			String blockId = id.toString();
			if ("minecraft:air".equals(blockId) || "minecraft:cave_air".equals(blockId) || "minecraft:void_air".equals(blockId)) {
				continue;
			}
			entries.add(new BlockEntry(blockId));
		}
		entries.sort(Comparator.comparing(entry -> entry.id));
		return entries;
	}

	/**
	 * Returns the canonical id string only for registered blocks; blank, unparsable or
	 * unregistered ids become null.
	 */
	private static String normalizeBlockId(String blockId) {
		if (blockId == null || blockId.isBlank()) {
			return null;
		}
		try {
			Identifier id = Identifier.parse(blockId);
			return BuiltInRegistries.BLOCK.containsKey(id) ? id.toString() : null;
		} catch (Exception ignored) {
			return null;
		}
	}

	private record BlockEntry(String id) {
	}

	private record DescribedWidget(AbstractWidget widget, String description) {
	}

	/**
	 * A slider whose 0..1 position maps to min..max snapped to step. The value is read and written
	 * only through the getter and setter lambdas, and it is resynced every frame so changes made
	 * elsewhere, such as selecting another block, show up.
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
			super(x, y, width, 20, Component.empty(), 0.0);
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
			syncFromValue();
			super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
		}

		private void syncFromValue() {
			double current = clamp(getter.getAsDouble());
			// Converts the clamped current value back to a 0..1 position. For example, hue 90 on
			// 0..360 gives 0.25.
			this.value = (current - min) / (max - min);
			updateMessage();
		}

		private double clamp(double value) {
			return Math.max(min, Math.min(max, value));
		}

		@Override
		public boolean keyPressed(KeyEvent event) {
			double before = getter.getAsDouble();
			boolean handled = super.keyPressed(event);
			// A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
			if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
				setValue(value + (event.isLeft() ? -step : step) / (max - min));
			}
			return handled;
		}

		@Override
		protected void updateMessage() {
			// Snaps the value to step before formatting. For example, Intensity on 0..4 at
			// position 0.31 is 1.24, which rounds to 25 steps, or 1.25.
			double resolved = min + value * (max - min);
			resolved = Math.round(resolved / step) * step;
			setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
		}

		@Override
		protected void applyValue() {
			// Uses the same snap as updateMessage, so the stored value matches the label shown.
			double resolved = min + value * (max - min);
			resolved = Math.round(resolved / step) * step;
			setter.accept(clamp(resolved));
		}
	}
}

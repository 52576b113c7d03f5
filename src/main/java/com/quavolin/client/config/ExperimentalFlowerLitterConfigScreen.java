/*
 * A screen for editing the flower-litter settings of an ExperimentalConfig. On the left is a
 * searchable biome list whose first entry is "Default / Global"; on the right are toggles and
 * sliders bound to whichever entry is selected. Sliders read through selectedProfileView and write
 * through the setSelected* methods. Those methods either change the global fields or lazily create
 * a per-biome override in editing.flowerLitterBiomes. Each edit ends in applyPreview, which hands
 * editing to ExperimentalConfigManager.preview, and onClose previews once more before returning to
 * the parent screen. The defaults config is only read here, as the source for the reset actions.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;

/**
 * Instances come only from create, and the constructor builds the list and selection before init
 * runs.
 */
public final class ExperimentalFlowerLitterConfigScreen extends FixedScaleScreen {
	private static final int PANEL_MARGIN = 16;
	private static final int ROW_HEIGHT = 18;
	private static final int ROW_GAP = 26;
	private static final int SCROLLBAR_WIDTH = 8;

	private final Screen parent;
	private final ExperimentalConfig editing;
	private final ExperimentalConfig defaults;
	/**
	 * Master list, rebuilt by rebuildBiomeEntries; index 0 is always the global entry, followed by
	 * sorted biome ids. filteredBiomes is the searched subset in the same order.
	 */
	private final List<BiomeEntry> allBiomes = new ArrayList<>();
	private final List<BiomeEntry> filteredBiomes = new ArrayList<>();
	/**
	 * Cleared on every init so that tooltips never point at widgets from an earlier layout.
	 */
	private final List<DescribedWidget> describedWidgets = new ArrayList<>();

	private EditBox searchBox;
	private String searchText = "";
	/**
	 * Index in filteredBiomes of the first visible row, kept within the range set by
	 * clampListScroll.
	 */
	private int listScroll;
	/**
	 * Index into filteredBiomes, or -1 when the filter matches nothing; selectedBiome treats any
	 * out-of-range value as no selection.
	 */
	private int selectedIndex;
	/**
	 * An empty string means the global entry or nothing is selected; a non-empty id lets
	 * applyFilter find the same biome again after the list is refiltered.
	 */
	private String selectedBiomeId = "";

	private Button enabledButton;
	private Button overrideButton;
	private Button biomeEnabledButton;
	private Button resetSelectedButton;

	private int rightPanelX;
	private int rightPanelWidth;

	private ExperimentalFlowerLitterConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		super(Component.literal("Flower Litter"));
		this.parent = parent;
		this.editing = editing;
		this.defaults = defaults;
		// Starts on the player's current biome so that the first applyFilter selects it when it is
		// in the list.
		this.selectedBiomeId = resolveCurrentBiomeId(Minecraft.getInstance());
		rebuildBiomeEntries();
		applyFilter("");
	}

	public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
		return new ExperimentalFlowerLitterConfigScreen(parent, editing, defaults);
	}

	@Override
	protected void init() {
		applyFixedScaleDimensions();
		// init runs again on every resize, so the old widgets and their descriptions are dropped
		// before the layout is rebuilt.
		clearWidgets();
		describedWidgets.clear();
		// Rebuilt here as well as in the constructor so that registry biomes available now are
		// picked up.
		rebuildBiomeEntries();

		int listWidth = listWidth();
		// For a 960-wide screen, listWidth is 320, rightPanelX is 16+320+18=354 and
		// rightPanelWidth is max(300, 960-354-16)=590.
		rightPanelX = PANEL_MARGIN + listWidth + 18;
		rightPanelWidth = Math.max(300, this.width - rightPanelX - PANEL_MARGIN);
		int y = 72;
		int controlWidth = rightPanelWidth;

		this.searchBox = addRenderableWidget(new EditBox(this.font, PANEL_MARGIN, 58, listWidth, 20, Component.literal("Search biomes")));
		this.searchBox.setMaxLength(160);
		this.searchBox.setValue(searchText);
		this.searchBox.setResponder(value -> {
			this.searchText = value == null ? "" : value;
			applyFilter(this.searchText);
		});

		this.enabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
			editing.flowerLitterEnabled = !editing.flowerLitterEnabled;
			updateButtons();
			applyPreview();
		}).bounds(rightPanelX, y, controlWidth, 20).build(), "Global master switch for client-only interactive ground flowers.");
		y += ROW_GAP;

		this.overrideButton = addDescribedWidget(Button.builder(Component.empty(), button -> toggleSelectedOverride()).bounds(rightPanelX, y, controlWidth, 20).build(),
				"Create or remove a per-biome flower override for the selected biome.");
		y += ROW_GAP;

		this.biomeEnabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> {
			// Reads the effective profile, which may be the global fallback. setSelectedEnabled
			// then creates an override through ensureSelectedProfile, so switching a biome without
			// an override gives it one. On the global entry it does nothing, and the button is
			// inactive there anyway.
			setSelectedEnabled(!selectedProfileView().enabled);
			updateButtons();
			applyPreview();
		}).bounds(rightPanelX, y, controlWidth, 20).build(), "Enable or disable interactive ground flowers in the selected biome.");
		y += ROW_GAP + 10;

		int column = 8;
		// With controlWidth 590, half is (590-8)/2=291 and the right column starts at
		// 354+291+8=653.
		int half = (controlWidth - column) / 2;
		int left = rightPanelX;
		int right = rightPanelX + half + column;

		// Getters go through selectedProfileView, so each slider shows the selected entry. Setters
		// send the value to the global field, or to the biome override, creating it if needed.
		addSlider(left, y, half, "Density", 0.0, 30.0, 0.05, () -> selectedProfileView().density, this::setSelectedDensity, "%.2f",
				"How densely interactive flowers fill this biome.");
		addSlider(right, y, half, "Size", 0.08, 1.2, 0.01, () -> selectedProfileView().size, this::setSelectedSize, "%.2f",
				"Flower height in this biome.");
		y += ROW_GAP;

		addSlider(left, y, half, "Wobble Radius", 0.2, 4.0, 0.05, () -> selectedProfileView().reactionRadius, this::setSelectedReactionRadius, "%.2f",
				"Same-level radius around the player that makes flowers bend.");
		addSlider(right, y, half, "Wobble Strength", 0.0, 0.35, 0.002, () -> selectedProfileView().wobbleStrength, this::setSelectedWobbleStrength, "%.3f",
				"How strongly flowers react when brushed.");
		y += ROW_GAP;

		addSlider(left, y, half, "Wobble Return", 0.02, 0.55, 0.01, () -> selectedProfileView().wobbleReturn, this::setSelectedWobbleReturn, "%.2f",
				"How strongly flowers pull back upright.");
		addSlider(right, y, half, "Wobble Damping", 0.35, 0.96, 0.01, () -> selectedProfileView().wobbleDamping, this::setSelectedWobbleDamping, "%.2f",
				"How much wobble energy remains each tick.");
		y += ROW_GAP + 10;

		// These three sliders always read and write global fields, whatever entry is selected.
		addSlider(left, y, half, "Particle Cap", 0.0, 4096.0, 1.0, () -> editing.flowerLitterParticleCap, value -> editing.flowerLitterParticleCap = (int) Math.round(value), "%d",
				"Global maximum active interactive flowers.");
		addSlider(right, y, half, "Spawn Range", 4.0, 96.0, 1.0, () -> editing.flowerLitterSpawnRange, value -> editing.flowerLitterSpawnRange = value, "%.0f",
				"Global search radius around the player.");
		y += ROW_GAP;

		addSlider(left, y, half, "Scan Attempts", 1.0, 256.0, 1.0, () -> editing.flowerLitterScanAttempts, value -> editing.flowerLitterScanAttempts = (int) Math.round(value), "%d",
				"Global placement checks per spawn attempt.");

		int buttonGap = 8;
		// Four buttons share the panel width less three gaps; with width 590 each is
		// (590-24)/4=141 wide.
		int buttonWidth = (rightPanelWidth - buttonGap * 3) / 4;
		int buttonY = this.height - 30;
		this.resetSelectedButton = addDescribedWidget(Button.builder(Component.literal("Reset Selected"), button -> resetSelected())
				.bounds(rightPanelX, buttonY, buttonWidth, 20).build(), "Reset the selected override, or the global flower defaults.");
		addRenderableWidget(Button.builder(Component.literal("Copy To..."), button -> openBulkApply())
				.bounds(rightPanelX + buttonWidth + buttonGap, buttonY, buttonWidth, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
				.bounds(rightPanelX + (buttonWidth + buttonGap) * 2, buttonY, buttonWidth, 20).build());
		addRenderableWidget(Button.builder(Component.literal("Reset All"), button -> resetAll())
				.bounds(rightPanelX + (buttonWidth + buttonGap) * 3, buttonY, buttonWidth, 20).build());

		// Refilters the freshly rebuilt list with the kept search text, then scrolls so the
		// restored selection is on screen.
		applyFilter(searchText);
		keepSelectedBiomeVisible();
		updateButtons();
	}

	@Override
	public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Widgets are drawn first; the title, hover description, list and summary are then drawn
		// over them.
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		guiGraphics.centeredText(this.font, this.title, this.width / 2, 18, 0xFFFFFFFF);
		String tooltip = hoverDescription(mouseX, mouseY);
		if (!tooltip.isBlank()) {
			guiGraphics.centeredText(this.font, trimToWidth(tooltip, this.width - 40), this.width / 2, 32, 0xFFBDBDBD);
		}
		renderBiomeList(guiGraphics);
		renderSelectedSummary(guiGraphics);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double x = fixedMouseX(event.x());
		double y = fixedMouseY(event.y());
		// Only the primary button is hit-tested against the list, using the converted coordinates;
		// every other click goes to the widgets with the original event.
		if (event.button() == 0 && clickBiomeList(x, y)) {
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		double x = fixedMouseX(mouseX);
		double y = fixedMouseY(mouseY);
		if (x >= PANEL_MARGIN && x <= PANEL_MARGIN + listWidth() && y >= listTop() && y <= listBottom()) {
			// Moves exactly one row per wheel event whatever its size. A positive amount
			// (scrolling up) lowers listScroll; for example, 3.0 gives signum 1 and scroll-1.
			this.listScroll = clampListScroll(this.listScroll - (int) Math.signum(verticalAmount));
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	@Override
	public void onClose() {
		// Pushes the edited config to the preview again before switching back to the parent;
		// nothing is saved here.
		ExperimentalConfigManager.preview(editing);
		Minecraft.getInstance().gui.setScreen(parent);
	}

	/**
	 * Also called from the constructor through applyFilter, before init has created the buttons,
	 * which is why each button is null-checked.
	 */
	private void updateButtons() {
		BiomeEntry selected = selectedBiome();
		boolean global = selected == null || selected.global;
		boolean hasOverride = !global && editing.flowerLitterBiomes != null && editing.flowerLitterBiomes.containsKey(selected.id);
		ExperimentalConfig.FlowerLitterBiomeProfile profile = selectedProfileView();

		if (enabledButton != null) {
			enabledButton.setMessage(Component.literal(editing.flowerLitterEnabled ? "Flower Litter: ON" : "Flower Litter: OFF"));
		}
		if (overrideButton != null) {
			overrideButton.active = !global;
			overrideButton.setMessage(Component.literal(global ? "Global Defaults" : (hasOverride ? "Biome Override: ON" : "Biome Override: OFF")));
		}
		if (biomeEnabledButton != null) {
			biomeEnabledButton.active = !global;
			biomeEnabledButton.setMessage(Component.literal(profile.enabled ? "Selected Biome: ON" : "Selected Biome: OFF"));
		}
		if (resetSelectedButton != null) {
			// On a biome, Reset only has something to remove when an override exists; on the
			// global entry it always restores the global defaults.
			resetSelectedButton.active = global || hasOverride;
		}
	}

	private void renderBiomeList(net.minecraft.client.gui.GuiGraphicsExtractor guiGraphics) {
		int x = PANEL_MARGIN;
		int width = listWidth();
		int top = listTop();
		int bottom = listBottom();
		int rowRight = x + width - SCROLLBAR_WIDTH - 2;
		guiGraphics.fill(x, top, x + width, bottom, 0x77000000);
		// Clamped every frame because filteredBiomes can shrink between frames after a search or
		// reset.
		listScroll = clampListScroll(listScroll);
		int visible = visibleRows();
		int end = Math.min(filteredBiomes.size(), listScroll + visible);
		if (filteredBiomes.isEmpty()) {
			guiGraphics.text(font, "No matches", x + 6, top + 6, 0xFFAAAAAA);
		}
		for (int index = listScroll; index < end; index++) {
			BiomeEntry entry = filteredBiomes.get(index);
			// With top 86 and listScroll 5, index 7 is drawn at 86+4+2*18=126.
			int rowY = top + 4 + (index - listScroll) * ROW_HEIGHT;
			if (index == selectedIndex) {
				guiGraphics.fill(x + 2, rowY - 1, rowRight, rowY + ROW_HEIGHT - 2, 0x88666666);
			}
			// Entries for which the comparison returns true are drawn in white with a trailing "
			// *"; the others are grey, and the global row is yellow.
			boolean modifiedBiome = !entry.global && ShineDefaultComparison.experimentalMapEntryDiffers(
					"flowerLitterBiomes", entry.id, this.editing.flowerLitterBiomes);
			int color = entry.global ? 0xFFFFFFAA : (modifiedBiome ? 0xFFFFFFFF : 0xFFBDBDBD);
			String text = entry.global ? "Default / Global" : (entry.id + (modifiedBiome ? " *" : ""));
			// The scissor clips long ids before they reach the scrollbar column.
			guiGraphics.enableScissor(x + 4, rowY - 2, rowRight - 2, rowY + ROW_HEIGHT);
			guiGraphics.text(font, text, x + 6, rowY + 3, color);
			guiGraphics.disableScissor();
		}
		renderScrollbar(guiGraphics, x, top, bottom, width);
	}

	private void renderScrollbar(net.minecraft.client.gui.GuiGraphicsExtractor guiGraphics, int x, int top, int bottom, int width) {
		int scrollbarX = x + width - SCROLLBAR_WIDTH;
		guiGraphics.fill(scrollbarX, top, x + width, bottom, 0xCC000000);
		int visible = visibleRows();
		int maxScroll = Math.max(0, filteredBiomes.size() - visible);
		int trackHeight = Math.max(1, bottom - top - 4);
		// Thumb size is proportional to the visible share, with a floor of 12. At height 400 the
		// track is 356-86-4=266 and 14 rows are visible; with 50 entries the thumb is
		// round(266*14/50)=74, and listScroll 18 of a maximum 36 puts it at 88+round(192*0.5)=184.
		int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) visible / Math.max(visible, filteredBiomes.size()))));
		int thumbTravel = Math.max(0, trackHeight - thumbHeight);
		int thumbY = top + 2 + (maxScroll == 0 ? 0 : Math.round(thumbTravel * ((float) listScroll / maxScroll)));
		guiGraphics.fill(scrollbarX + 1, thumbY, x + width - 1, thumbY + thumbHeight, 0xFFBBBBBB);
	}

	private void renderSelectedSummary(net.minecraft.client.gui.GuiGraphicsExtractor guiGraphics) {
		BiomeEntry selected = selectedBiome();
		if (selected == null) {
			return;
		}
		boolean hasOverride = !selected.global && editing.flowerLitterBiomes != null && editing.flowerLitterBiomes.containsKey(selected.id);
		String label = selected.global ? "Default / Global" : selected.id;
		guiGraphics.text(font, trimToWidth(label, rightPanelWidth), rightPanelX, 42, 0xFFFFFFFF);
		// Tells the user whether a biome is using its own override or the global values that
		// selectedProfileView falls back to.
		String status = selected.global ? "Editing global fallback" : (hasOverride ? "Override: Yes" : "Override: No, inheriting global");
		guiGraphics.text(font, status, rightPanelX, 54, selected.global || hasOverride ? 0xFFFFFFAA : 0xFFBDBDBD);
	}

	private boolean clickBiomeList(double mouseX, double mouseY) {
		int top = listTop();
		// The right edge excludes the scrollbar column, so clicks on the scrollbar never select a
		// row.
		int right = PANEL_MARGIN + listWidth() - SCROLLBAR_WIDTH;
		if (mouseX < PANEL_MARGIN || mouseX > right || mouseY < top || mouseY > listBottom()) {
			return false;
		}
		// A click at y=130 with top 86 maps to row (130-86-4)/18=2, that is, listScroll+2 in
		// filteredBiomes.
		int row = ((int) mouseY - top - 4) / ROW_HEIGHT;
		if (row < 0 || row >= visibleRows()) {
			return false;
		}
		int index = listScroll + row;
		if (index < 0 || index >= filteredBiomes.size()) {
			return false;
		}
		selectedIndex = index;
		BiomeEntry selected = filteredBiomes.get(index);
		// Stores an empty id for the global entry, matching the convention used by applyFilter.
		selectedBiomeId = selected.global ? "" : selected.id;
		updateButtons();
		return true;
	}

	private void rebuildBiomeEntries() {
		// The LinkedHashSet merges the built-in vanilla list, the level's biome registry, ids from
		// defaults and editing overrides, and the current biome, with duplicates collapsed.
		Set<String> ids = new LinkedHashSet<>();
		for (String id : ExperimentalButterflyConfigScreen.VANILLA_BIOME_IDS) {
			ids.add(id);
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft != null && minecraft.level != null) {
			try {
				// Any runtime failure while reading the registry is ignored, and the other id
				// sources are still used.
				minecraft.level.registryAccess().lookupOrThrow(Registries.BIOME).keySet().forEach(key -> ids.add(key.toString()));
			} catch (RuntimeException ignored) {
			}
		}
		if (defaults.flowerLitterBiomes != null) {
			ids.addAll(defaults.flowerLitterBiomes.keySet());
		}
		if (editing.flowerLitterBiomes != null) {
			ids.addAll(editing.flowerLitterBiomes.keySet());
		}
		String current = resolveCurrentBiomeId(Minecraft.getInstance());
		if (!current.isBlank()) {
			ids.add(current);
		}
		allBiomes.clear();
		// The global entry is always added first and unsorted, so it stays at index 0 of
		// allBiomes.
		allBiomes.add(new BiomeEntry("", true));
		List<String> sorted = new ArrayList<>(ids);
		sorted.sort(Comparator.naturalOrder());
		for (String id : sorted) {
			// Blank ids are dropped, so a blank key in an override map never shows up as its own
			// row.
			if (id != null && !id.isBlank()) {
				allBiomes.add(new BiomeEntry(id, false));
			}
		}
	}

	private void applyFilter(String rawFilter) {
		String filter = rawFilter == null ? "" : rawFilter.trim().toLowerCase(Locale.ROOT);
		String previousSelectedId = selectedBiomeId;
		filteredBiomes.clear();
		for (BiomeEntry entry : allBiomes) {
			// The global entry is matched against "default global", so typing "glob" keeps it in
			// the list.
			String haystack = entry.global ? "default global" : entry.id.toLowerCase(Locale.ROOT);
			if (!filter.isEmpty() && !haystack.contains(filter)) {
				continue;
			}
			filteredBiomes.add(entry);
		}
		// Falls back to the first match unless the previous biome survives the filter. For
		// example, if "minecraft:plains" is selected and the filter is "des", plains drops out and
		// the first desert-like match becomes the selection.
		selectedIndex = filteredBiomes.isEmpty() ? -1 : 0;
		if (!previousSelectedId.isEmpty()) {
			for (int index = 0; index < filteredBiomes.size(); index++) {
				BiomeEntry entry = filteredBiomes.get(index);
				if (!entry.global && previousSelectedId.equals(entry.id)) {
					selectedIndex = index;
					break;
				}
			}
		}
		BiomeEntry selected = selectedBiome();
		// Re-derives the id from whatever is now selected, so a later refilter restores this entry
		// rather than the old one.
		selectedBiomeId = selected == null || selected.global ? "" : selected.id;
		listScroll = clampListScroll(listScroll);
		updateButtons();
	}

	private void keepSelectedBiomeVisible() {
		if (selectedIndex < 0) {
			return;
		}
		int visible = visibleRows();
		if (selectedIndex < listScroll) {
			listScroll = selectedIndex;
		} else if (selectedIndex >= listScroll + visible) {
			// Puts the selection on the bottom row. With 14 visible rows, selectedIndex 30 and
			// listScroll 0, listScroll becomes 17.
			listScroll = selectedIndex - visible + 1;
		}
		listScroll = clampListScroll(listScroll);
	}

	private void toggleSelectedOverride() {
		BiomeEntry selected = selectedBiome();
		if (selected == null || selected.global) {
			return;
		}
		if (editing.flowerLitterBiomes == null) {
			editing.flowerLitterBiomes = new LinkedHashMap<>();
		}
		if (editing.flowerLitterBiomes.containsKey(selected.id)) {
			editing.flowerLitterBiomes.remove(selected.id);
		} else {
			// A new override starts from the current global profile, so the biome looks unchanged
			// until it is edited.
			editing.flowerLitterBiomes.put(selected.id, editing.defaultFlowerLitterProfile());
		}
		updateButtons();
		applyPreview();
	}

	private void resetSelected() {
		BiomeEntry selected = selectedBiome();
		if (selected == null) {
			return;
		}
		if (selected.global) {
			// For the global entry, the ten global flower fields are copied back from defaults,
			// while per-biome overrides are left alone. For a biome, the override is simply
			// removed rather than replaced by the default's entry.
			copyGlobalFlowerLitter(defaults, editing);
		} else if (editing.flowerLitterBiomes != null) {
			editing.flowerLitterBiomes.remove(selected.id);
		}
		updateButtons();
		applyPreview();
	}

	private void resetAll() {
		copyGlobalFlowerLitter(defaults, editing);
		// Replaces the whole override map with copies of the default overrides, skipping null keys
		// and values.
		editing.flowerLitterBiomes = new LinkedHashMap<>();
		if (defaults.flowerLitterBiomes != null) {
			for (Map.Entry<String, ExperimentalConfig.FlowerLitterBiomeProfile> entry : defaults.flowerLitterBiomes.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					editing.flowerLitterBiomes.put(entry.getKey(), entry.getValue().copy());
				}
			}
		}
		// The set of override ids may have changed, so the list is rebuilt and refiltered, and
		// selection is restored by id.
		rebuildBiomeEntries();
		applyFilter(searchText);
		updateButtons();
		applyPreview();
	}

	private void openBulkApply() {
		// Snapshots the effective profile when the dialog opens, so edits made afterwards do not
		// change what is copied.
		ExperimentalConfig.FlowerLitterBiomeProfile source = selectedProfileView().copy();
		Minecraft.getInstance().gui.setScreen(ExperimentalBiomeBulkApplyScreen.create(
				this,
				Component.literal("Copy Ground Flowers To Biomes"),
				selectedBiomeLabel(),
				bulkBiomeIds(),
				selectedIds -> {
					if (editing.flowerLitterBiomes == null) {
						editing.flowerLitterBiomes = new LinkedHashMap<>();
					}
					for (String id : selectedIds) {
						// Each chosen id gets its own copy() of the snapshot rather than one
						// shared instance, and any existing override for that id is replaced.
						editing.flowerLitterBiomes.put(id, source.copy());
					}
					rebuildBiomeEntries();
					applyFilter(searchText);
					keepSelectedBiomeVisible();
					updateButtons();
					applyPreview();
				}
		));
	}

	private List<String> bulkBiomeIds() {
		List<String> ids = new ArrayList<>();
		for (BiomeEntry entry : allBiomes) {
			if (!entry.global && entry.id != null && !entry.id.isBlank()) {
				ids.add(entry.id);
			}
		}
		return ids;
	}

	private String selectedBiomeLabel() {
		BiomeEntry selected = selectedBiome();
		return selected == null || selected.global ? "Default / Global" : selected.id;
	}

	/**
	 * Read-only lookup: returns the biome's override, or the global fallback, without inserting
	 * anything into the map.
	 */
	private ExperimentalConfig.FlowerLitterBiomeProfile selectedProfileView() {
		BiomeEntry selected = selectedBiome();
		if (selected != null && !selected.global && editing.flowerLitterBiomes != null) {
			ExperimentalConfig.FlowerLitterBiomeProfile profile = editing.flowerLitterBiomes.get(selected.id);
			return profile == null ? editing.defaultFlowerLitterProfile() : profile;
		}
		return editing.defaultFlowerLitterProfile();
	}

	private ExperimentalConfig.FlowerLitterBiomeProfile ensureSelectedProfile() {
		BiomeEntry selected = selectedBiome();
		if (selected == null || selected.global) {
			return null;
		}
		if (editing.flowerLitterBiomes == null) {
			editing.flowerLitterBiomes = new LinkedHashMap<>();
		}
		// Unlike selectedProfileView, this inserts a fallback-based profile when none exists. Any
		// slider change on a biome therefore creates an override for it.
		return editing.flowerLitterBiomes.computeIfAbsent(selected.id, ignored -> editing.defaultFlowerLitterProfile());
	}

	private void setSelectedEnabled(boolean value) {
		ExperimentalConfig.FlowerLitterBiomeProfile profile = ensureSelectedProfile();
		if (profile != null) {
			profile.enabled = value;
		}
	}

	private void setSelectedDensity(double value) {
		BiomeEntry selected = selectedBiome();
		if (selected == null || selected.global) {
			editing.flowerLitterDensity = value;
		} else {
			// This branch is only reached with a non-global selection, so ensureSelectedProfile
			// cannot return null here.
			ensureSelectedProfile().density = value;
		}
	}

	private void setSelectedSize(double value) {
		BiomeEntry selected = selectedBiome();
		if (selected == null || selected.global) {
			editing.flowerLitterSize = value;
		} else {
			ensureSelectedProfile().size = value;
		}
	}

	private void setSelectedReactionRadius(double value) {
		BiomeEntry selected = selectedBiome();
		if (selected == null || selected.global) {
			editing.flowerLitterReactionRadius = value;
		} else {
			ensureSelectedProfile().reactionRadius = value;
		}
	}

	private void setSelectedWobbleStrength(double value) {
		BiomeEntry selected = selectedBiome();
		if (selected == null || selected.global) {
			editing.flowerLitterWobbleStrength = value;
		} else {
			ensureSelectedProfile().wobbleStrength = value;
		}
	}

	private void setSelectedWobbleReturn(double value) {
		BiomeEntry selected = selectedBiome();
		if (selected == null || selected.global) {
			editing.flowerLitterWobbleReturn = value;
		} else {
			ensureSelectedProfile().wobbleReturn = value;
		}
	}

	private void setSelectedWobbleDamping(double value) {
		BiomeEntry selected = selectedBiome();
		if (selected == null || selected.global) {
			editing.flowerLitterWobbleDamping = value;
		} else {
			ensureSelectedProfile().wobbleDamping = value;
		}
	}

	private void addSlider(int x, int y, int width, String name, double min, double max, double step,
						   DoubleSupplier getter, DoubleConsumer setter, String format, String tooltip) {
		addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(name), min, max, step, getter, setter,
				value -> formatValue(format, value)), tooltip);
	}

	private static String formatValue(String format, double value) {
		if ("%d".equals(format)) {
			// A double cannot be formatted with %d, so the value is rounded to an int first; for
			// example, 12.6 shows as "13".
			return String.format(Locale.ROOT, "%d", (int) Math.round(value));
		}
		return String.format(Locale.ROOT, format, value);
	}

	private void applyPreview() {
		ExperimentalConfigManager.preview(editing);
	}

	private BiomeEntry selectedBiome() {
		if (selectedIndex >= 0 && selectedIndex < filteredBiomes.size()) {
			return filteredBiomes.get(selectedIndex);
		}
		return null;
	}

	private int listWidth() {
		// Clamps a third of the screen width to between 240 and 390; a 1500-wide screen gives 500,
		// capped at 390.
		return Math.min(390, Math.max(240, this.width / 3));
	}

	private int listTop() {
		return 86;
	}

	private int listBottom() {
		// Keeps the list at least one row tall, with a bottom edge of 86+18+4=108, even on very
		// short screens.
		return Math.max(listTop() + ROW_HEIGHT + 4, this.height - 44);
	}

	private int visibleRows() {
		return Math.max(1, (listBottom() - listTop() - 6) / ROW_HEIGHT);
	}

	private int clampListScroll(int scroll) {
		// Limits the scroll to between 0 and size minus visible rows; with 10 entries and 14
		// visible rows, it is always 0.
		return Math.max(0, Math.min(scroll, Math.max(0, filteredBiomes.size() - visibleRows())));
	}

	private static String resolveCurrentBiomeId(Minecraft minecraft) {
		// Returns an empty string when there is no level or player, or when the biome holder has
		// no key; callers treat empty as no biome.
		if (minecraft == null || minecraft.level == null || minecraft.player == null) {
			return "";
		}
		BlockPos pos = minecraft.player.blockPosition();
		return minecraft.level.getBiome(pos).unwrapKey()
				.map(key -> key.identifier().toString())
				.orElse("");
	}

	private static void copyGlobalFlowerLitter(ExperimentalConfig from, ExperimentalConfig to) {
		to.flowerLitterEnabled = from.flowerLitterEnabled;
		to.flowerLitterDensity = from.flowerLitterDensity;
		to.flowerLitterParticleCap = from.flowerLitterParticleCap;
		to.flowerLitterSpawnRange = from.flowerLitterSpawnRange;
		to.flowerLitterScanAttempts = from.flowerLitterScanAttempts;
		to.flowerLitterSize = from.flowerLitterSize;
		to.flowerLitterReactionRadius = from.flowerLitterReactionRadius;
		to.flowerLitterWobbleStrength = from.flowerLitterWobbleStrength;
		to.flowerLitterWobbleReturn = from.flowerLitterWobbleReturn;
		to.flowerLitterWobbleDamping = from.flowerLitterWobbleDamping;
	}

	private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
		describedWidgets.add(new DescribedWidget(widget, description));
		// Descriptions are kept in registration order, so when bounds overlap, the first widget
		// registered wins in hoverDescription.
		return addRenderableWidget(widget);
	}

	private String hoverDescription(int mouseX, int mouseY) {
		for (DescribedWidget described : describedWidgets) {
			AbstractWidget widget = described.widget();
			if (!widget.visible) {
				continue;
			}
			// Hidden widgets are skipped, and the bounds are half-open on the right and bottom
			// edges.
			if (mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
					&& mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
				return described.description();
			}
		}
		return "";
	}

	private String trimToWidth(String value, int maxWidth) {
		if (this.font.width(value) <= maxWidth) {
			return value;
		}
		// Leaves room for the "..." so that the shortened text plus the ellipsis fits within
		// maxWidth.
		return this.font.plainSubstrByWidth(value, Math.max(0, maxWidth - this.font.width("..."))) + "...";
	}

	private record BiomeEntry(String id, boolean global) {
	}

	private record DescribedWidget(AbstractWidget widget, String description) {
	}

	/**
	 * Keeps the base class's normalized 0..1 value and maps it onto [min, max] snapped to step,
	 * reading and writing the real setting through getter and setter.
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
		public void extractWidgetRenderState(net.minecraft.client.gui.GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
			// Re-read the backing value each frame so the slider follows biome selection changes.
			syncFromValue();
			super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
		}

		private void syncFromValue() {
			double current = clamp(getter.getAsDouble());
			// For Density (range 0–30), a stored 7.5 gives the normalized value 0.25. Values
			// outside the range are clamped first, so the position always stays within 0..1.
			this.value = (current - min) / (max - min);
			updateMessage();
		}

		private double clamp(double input) {
			return Math.max(min, Math.min(max, input));
		}

		@Override
		public boolean keyPressed(KeyEvent event) {
			double before = getter.getAsDouble();
			boolean handled = super.keyPressed(event);
			// A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
			if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
				// Dividing the step by the range turns it into normalized units; for Density,
				// 0.05/30 is about 0.00167.
				setValue(value + (event.isLeft() ? -step : step) / (max - min));
			}
			return handled;
		}

		@Override
		protected void updateMessage() {
			double output = min + this.value * (max - min);
			// Snaps for display. For Density, a normalized value of 0.2517 gives 7.551, then
			// round(151.02)=151, then 151*0.05=7.55.
			output = Math.round(output / step) * step;
			setMessage(label.copy().append(": ").append(formatter.apply(clamp(output))));
		}

		@Override
		protected void applyValue() {
			double output = min + this.value * (max - min);
			// Uses the same snapping as the label, so the stored value matches what is shown.
			output = Math.round(output / step) * step;
			setter.accept(clamp(output));
			// Refreshes the buttons because a slider change on a biome may have just created its
			// override, which changes the override and biome labels.
			updateButtons();
			applyPreview();
		}
	}
}

/*
 * Edits rim-light settings in a screen with two panes: a searchable, scrollable list of registered
 * blocks on the left, and sliders and buttons on the right that write straight into the `editing`
 * config. Nothing reaches the config manager until Done; Done prunes overrides that match the
 * current mode default, saves, notifies the renderer, requests a chunk geometry rebuild and
 * returns to the parent. Cancel only returns to the parent. `init` rebuilds every widget each time
 * it runs and keeps the search text. The selection is tracked both as an index into
 * `filteredBlocks` and as a block id, so it can survive refiltering.
 */
package com.quavolin.client.config;

import com.quavolin.client.render.LevelRendererRebuilds;
import com.quavolin.client.rimlight.RimLightSelection;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.rimlight.config.RimLightMode;
import com.quavolin.client.rimlight.render.RimLightRenderer;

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

/**
 * Mouse event coordinates are converted with `fixedMouseX`/`fixedMouseY` before any hit test, and
 * `applyFixedScaleDimensions` sets `width`/`height` before the layout is computed.
 */
public final class RimLightConfigScreen extends FixedScaleScreen {
    /**
     * Left margin of the list, also used as the right-hand margin of the settings column.
     */
    private static final int PANEL_MARGIN = 16;
    /**
     * Pixel pitch of one list row, shared by drawing, click hit-testing and `visibleRows`, so
     * these three stay in step only while they all use this value.
     */
    private static final int ROW_HEIGHT = 18;
    /**
     * Width taken from the right edge of the list for the scrollbar; clicks in that strip scroll
     * instead of selecting.
     */
    private static final int SCROLLBAR_WIDTH = 8;

    private final Screen parent;
    /**
     * All widgets read and write this object directly; it is only handed to
     * `RimLightConfigManager` in `saveAndClose`.
     */
    private final RimLightConfig editing;
    /**
     * Null when the given id was blank, unparseable or not a registered block.
     */
    private final String initialBlockId;
    /**
     * Built once per screen instance and sorted by id; every search filters this list.
     */
    private final List<BlockEntry> allBlocks = collectBlockEntries();
    /**
     * Entries from `allBlocks` whose id contains the search query; `selectedIndex` and
     * `listScroll` both index into this list.
     */
    private final List<BlockEntry> filteredBlocks = new ArrayList<>();
    /**
     * Cleared and refilled by `init`; `hoverDescription` returns the first widget in this order
     * that contains the pointer.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    private EditBox searchBox;
    private Button modeButton;
    private Button cloudRimButton;
    private Button cloudRimStyleButton;
    private Button inclusionButton;
    private Button resetBlockButton;

    /**
     * Index in `filteredBlocks` of the first visible row, kept between 0 and `size - visibleRows`
     * by `clampListScroll`.
     */
    private int listScroll;
    /**
     * Position in `filteredBlocks`, not in `allBlocks`, so it changes whenever the filter changes;
     * `selectedBlockId` is what carries the selection across refilters.
     */
    private int selectedIndex;
    private String selectedBlockId = "";
    private boolean draggingListScrollbar;
    /**
     * Stays 0 until `init` runs; rendering skips the "Cloud Rim" heading while it is 0.
     */
    private int cloudSectionLabelY;
    /**
     * Only a starting value; `init` moves it to 34 pixels below the inclusion/reset buttons.
     */
    private int selectedBlockInfoY = 248;

    private RimLightConfigScreen(Screen parent) {
        this(parent, null);
    }

    private RimLightConfigScreen(Screen parent, String initialBlockId) {
        super(Component.literal("Rim Light Settings"));
        this.parent = parent;
        this.editing = RimLightConfigManager.get().sanitized();
        this.initialBlockId = normalizeBlockId(initialBlockId);
        // Seeds the id that `applyFilter` looks for, so an opening block such as "minecraft:stone"
        // starts selected; otherwise the first block in the list is selected.
        this.selectedBlockId = this.initialBlockId == null ? "" : this.initialBlockId;
        // Fills `filteredBlocks` before any widget exists, which is why `updateBlockButtons`
        // tolerates null buttons.
        applyFilter("");
    }

    public static Screen create(Screen parent) {
        return new RimLightConfigScreen(parent);
    }

    public static Screen create(Screen parent, String initialBlockId) {
        return new RimLightConfigScreen(parent, initialBlockId);
    }

    @Override
    protected void init() {
        // Must run before any layout arithmetic, because `listWidth`, `listBottom` and the button
        // rows all read `width`/`height`.
        applyFixedScaleDimensions();
        // `init` can run again on a resize, so old widgets and their hover descriptions are
        // dropped before the new ones are built.
        clearWidgets();
        describedWidgets.clear();

        int listWidth = listWidth();
        // Example: width 960 gives `listWidth` 320, so rightX = 16 + 320 + 18 = 354 and rightWidth
        // = max(260, 960 - 354 - 16) = 590.
        int rightX = PANEL_MARGIN + listWidth + 18;
        int rightWidth = Math.max(260, width - rightX - PANEL_MARGIN);
        int y = 58;
        int rowGap = 24;

        // Keeps the query typed before a re-init. The responder is attached after the value is
        // restored, and `filteredBlocks` already matches that query from earlier responder calls.
        String previousQuery = searchBox == null ? "" : searchBox.getValue();
        searchBox = addRenderableWidget(new EditBox(font, PANEL_MARGIN, y, listWidth, 20, Component.literal("Search blocks")));
        searchBox.setMaxLength(120);
        searchBox.setValue(previousQuery);
        searchBox.setResponder(this::applyFilter);

        // The settings column starts level with the search box.
        y = 58;
        modeButton = addDescribedWidget(Button.builder(modeLabel(), button -> {
            // Changing the mode changes `defaultIncluded` for every block, so the inclusion button
            // label is refreshed as well.
            RimLightMode next = RimLightMode.fromId(editing.ENABLE_RIM_LIGHT).next();
            editing.ENABLE_RIM_LIGHT = next.getId();
            button.setMessage(modeLabel());
            updateBlockButtons();
        }).bounds(rightX, y, rightWidth, 20).build(), "Controls which blocks get rim lighting by default.");
        y += rowGap;

        // Each slider is given a range, a step, a getter and a setter on `editing` (the setter
        // narrows to float), and a formatter for its label.
        addDescribedWidget(new LabeledSlider(rightX, y, rightWidth, Component.literal("Color Influence"), 0.0, 2.0, 0.05,
                () -> editing.RIM_COLOR_INFLUENCE, value -> editing.RIM_COLOR_INFLUENCE = (float) value,
                value -> String.format(Locale.ROOT, "%.2f", value)), "Controls how much the rim line inherits the block's own color.");
        y += rowGap;

        addDescribedWidget(new LabeledSlider(rightX, y, rightWidth, Component.literal("Thickness"), 1.0, 12.0, 1.0,
                () -> editing.RIM_THICKNESS, value -> editing.RIM_THICKNESS = (float) value,
                value -> String.format(Locale.ROOT, "%.0f", value)), "Controls how many pixels wide the edge highlight appears.");
        y += rowGap;

        addDescribedWidget(new LabeledSlider(rightX, y, rightWidth, Component.literal("Strength"), 0.1, 1.0, 0.1,
                () -> editing.RIM_STRENGTH, value -> editing.RIM_STRENGTH = (float) value,
                value -> String.format(Locale.ROOT, "%.1f", value)), "Controls how bright the rim highlight is.");
        y += rowGap;

        addDescribedWidget(new LabeledSlider(rightX, y, rightWidth, Component.literal("Darkness Response"), 0.0, 1.0, 0.05,
                () -> editing.RIM_DARKNESS_RESPONSE, value -> editing.RIM_DARKNESS_RESPONSE = (float) value,
                value -> String.format(Locale.ROOT, "%.2f", value)), "Dims terrain rim lighting in locally dark areas. Zero preserves the current brightness.");
        y += rowGap;

        addDescribedWidget(new LabeledSlider(rightX, y, rightWidth, Component.literal("Depth Sensitivity"), 0.1, 1.0, 0.1,
                () -> editing.RIM_DEPTH_THRESHOLD, value -> editing.RIM_DEPTH_THRESHOLD = (float) value,
                value -> String.format(Locale.ROOT, "%.1f", value)), "Controls how sensitive rim lighting is to depth changes at edges.");
        y += rowGap;

        addDescribedWidget(new LabeledSlider(rightX, y, rightWidth, Component.literal("Max Distance"), 16.0, 128.0, 16.0,
                () -> editing.RIM_MAX_DISTANCE, value -> editing.RIM_MAX_DISTANCE = (float) value,
                value -> String.format(Locale.ROOT, "%.0f blocks", value)), "Limits how far from the camera rim lighting is rendered.");
        // Leaves a 12-pixel gap, places the "Cloud Rim" heading drawn in `extractRenderState`,
        // then adds 14 pixels before the cloud controls.
        y += 12;
        cloudSectionLabelY = y;
        y += 14;

        cloudRimButton = addDescribedWidget(Button.builder(cloudRimLabel(), button -> {
            // Any positive value counts as on and becomes 0; 0 or a negative value becomes 1.
            editing.ENABLE_CLOUD_RIM_LIGHT = editing.ENABLE_CLOUD_RIM_LIGHT > 0 ? 0 : 1;
            button.setMessage(cloudRimLabel());
        }).bounds(rightX, y, rightWidth, 20).build(), "Adds a shader-level rim highlight to story and white-fade clouds.");
        y += rowGap;

        cloudRimStyleButton = addDescribedWidget(Button.builder(cloudRimStyleLabel(), button -> {
            // Cycles 0 → 1 → 0; any value of 1 or more wraps to 0, and a negative value steps up
            // by one.
            editing.CLOUD_RIM_STYLE = editing.CLOUD_RIM_STYLE >= 1 ? 0 : editing.CLOUD_RIM_STYLE + 1;
            button.setMessage(cloudRimStyleLabel());
        }).bounds(rightX, y, rightWidth, 20).build(), "Switches between per-cell cloud rims and a broader blob-style cloud rim.");
        y += rowGap;

        addDescribedWidget(new LabeledSlider(rightX, y, rightWidth, Component.literal("Cloud Strength"), 0.0, 2.0, 0.05,
                () -> editing.CLOUD_RIM_STRENGTH, value -> editing.CLOUD_RIM_STRENGTH = (float) value,
                value -> String.format(Locale.ROOT, "%.2f", value)), "Controls how bright the cloud edge highlight appears.");
        y += rowGap;

        addDescribedWidget(new LabeledSlider(rightX, y, rightWidth, Component.literal("Cloud Thickness"), 0.0, 5.0, 0.01,
                () -> editing.CLOUD_RIM_THICKNESS, value -> editing.CLOUD_RIM_THICKNESS = (float) value,
                value -> String.format(Locale.ROOT, "%.2f", value)), "Controls how far the cloud rim spreads from exposed cloud edges.");
        y += rowGap;

        addDescribedWidget(new LabeledSlider(rightX, y, rightWidth, Component.literal("Cloud Color Influence"), 0.0, 2.0, 0.05,
                () -> editing.CLOUD_RIM_COLOR_INFLUENCE, value -> editing.CLOUD_RIM_COLOR_INFLUENCE = (float) value,
                value -> String.format(Locale.ROOT, "%.2f", value)), "Controls how much the cloud rim inherits the cloud color instead of staying white.");
        // The larger gap separates the per-block controls from the cloud sliders.
        y += 34;

        // Two buttons share the row with an 8-pixel gap; with rightWidth 590 each is (590 - 8) / 2
        // = 291 wide.
        int halfButton = (rightWidth - 8) / 2;
        // Starts with an empty label; `updateBlockButtons` at the end of `init` sets the real one.
        inclusionButton = addDescribedWidget(Button.builder(Component.empty(), button -> toggleSelectedBlock())
                .bounds(rightX, y, halfButton, 20)
                .build(), "Overrides whether the selected block gets rim lighting.");
        resetBlockButton = addDescribedWidget(Button.builder(Component.literal("Reset Block"), button -> resetSelectedBlock())
                .bounds(rightX + halfButton + 8, y, halfButton, 20)
                .build(), "Removes the selected block's rim-light override.");
        selectedBlockInfoY = y + 34;

        // Bottom row of three buttons, each at least 72 wide; with rightWidth 590 each is (590 -
        // 16) / 3 = 191.
        int bottomY = height - 34;
        int buttonGap = 8;
        int buttonWidth = Math.max(72, (rightWidth - buttonGap * 2) / 3);
        addDescribedWidget(Button.builder(Component.literal("Reset Defaults"), button -> resetDefaults())
                .bounds(rightX, bottomY, buttonWidth, 20)
                .build(), "Restores all rim-light settings and block overrides to defaults.");
        // Done and Cancel are added without a description, so hovering them shows no help text.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndClose())
                .bounds(rightX + buttonWidth + buttonGap, bottomY, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(rightX + (buttonWidth + buttonGap) * 2, bottomY, buttonWidth, 20)
                .build());

        // Runs last because the buttons must exist before their state is set, and
        // `keepSelectedBlockVisible` depends on the height-based `visibleRows`.
        updateBlockButtons();
        keepSelectedBlockVisible();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first; the title, hover text, list and block info are drawn
        // afterwards.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, width / 2, 18, 0xFFFFFFFF);
        // The help line sits at y 32, between the title and the first widget row at y 58, and is
        // trimmed to 20 pixels inside each edge.
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(font, trimToWidth(description, width - 40), width / 2, 32, 0xFFBDBDBD);
        }
        int rightX = PANEL_MARGIN + listWidth() + 18;
        if (cloudSectionLabelY > 0) {
            guiGraphics.text(font, "Cloud Rim", rightX, cloudSectionLabelY, 0xFFE6E6E6);
        }
        renderBlockList(guiGraphics);
        renderSelectedBlockInfo(guiGraphics);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        // Hit tests use the converted coordinates, while `super` still receives the original
        // event. The scrollbar is tested first, so the column where the list and the scrollbar
        // meet scrolls rather than selects.
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        if (event.button() == 0 && handleListScrollbarClick(mouseX, mouseY)) {
            return true;
        }
        // The list accepts any mouse button; only the scrollbar is restricted to the left button.
        if (clickBlockList(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Once a drag starts on the scrollbar, it keeps scrolling even after the pointer leaves
        // the bar, until release.
        if (draggingListScrollbar) {
            setListScrollFromMouse(fixedMouseY(event.y()));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Cleared on every release, whatever the button or position.
        draggingListScrollbar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fixedMouseX = fixedMouseX(mouseX);
        double fixedMouseY = fixedMouseY(mouseY);
        if (fixedMouseX >= PANEL_MARGIN && fixedMouseX <= PANEL_MARGIN + listWidth()
                && fixedMouseY >= listTop() && fixedMouseY <= listBottom()) {
            // Moves exactly one row per scroll event, whatever the magnitude; a positive
            // `verticalAmount` moves toward the top of the list.
            listScroll = clampListScroll(listScroll - (int) Math.signum(verticalAmount));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        // Both Cancel and `saveAndClose` end here; this path by itself does not save `editing`.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void renderBlockList(GuiGraphicsExtractor guiGraphics) {
        int x = PANEL_MARGIN;
        int width = listWidth();
        int top = listTop();
        int bottom = listBottom();
        int contentRight = x + width - SCROLLBAR_WIDTH - 2;
        guiGraphics.fill(x, top, x + width, bottom, 0x77000000);
        // A refilter or a resize can leave `listScroll` past the end, so it is clamped before
        // drawing.
        listScroll = clampListScroll(listScroll);
        int maxRows = visibleRows();
        // Example: 50 matches, `listScroll` 40, 22 visible rows gives end = min(50, 62) = 50, so
        // only 10 rows are drawn.
        int end = Math.min(filteredBlocks.size(), listScroll + maxRows);
        if (filteredBlocks.isEmpty()) {
            guiGraphics.text(font, "No matches", x + 6, top + 6, 0xFFAAAAAA);
        }
        for (int i = listScroll; i < end; i++) {
            BlockEntry entry = filteredBlocks.get(i);
            // Example: top 86, `listScroll` 10, i 12 gives rowY = 86 + 4 + 2 × 18 = 126.
            int rowY = top + 4 + (i - listScroll) * ROW_HEIGHT;
            boolean selected = i == selectedIndex;
            if (selected) {
                guiGraphics.fill(x + 2, rowY - 1, contentRight, rowY + ROW_HEIGHT - 2, 0x88666666);
            }
            // Selected rows are white, included blocks light grey and excluded blocks dark grey.
            int color = selected ? 0xFFFFFFFF : isBlockIncluded(entry) ? 0xFFDDDDDD : 0xFF888888;
            // Appends " *" when `ShineDefaultComparison` reports that this block's override entry
            // differs from the default config.
            String suffix = ShineDefaultComparison.sectionMapEntryDiffers("rimLight", "blockInclusionOverrides",
                    entry.id, editing.blockInclusionOverrides) ? " *" : "";
            // Clips long ids to the row so they do not run into the scrollbar.
            guiGraphics.enableScissor(x + 4, rowY - 2, contentRight - 2, rowY + ROW_HEIGHT);
            guiGraphics.text(font, entry.id + suffix, x + 6, rowY + 3, color);
            guiGraphics.disableScissor();
        }
        renderScrollbar(guiGraphics, x, top, bottom, width);
    }

    private void renderScrollbar(GuiGraphicsExtractor guiGraphics, int x, int top, int bottom, int width) {
        int scrollbarX = x + width - SCROLLBAR_WIDTH;
        guiGraphics.fill(scrollbarX, top, x + width, bottom, 0xCC000000);
        int rows = visibleRows();
        int maxScroll = Math.max(0, filteredBlocks.size() - rows);
        int trackHeight = Math.max(1, bottom - top - 4);
        // The thumb covers the visible fraction of the list, with a minimum height of 12. Example:
        // track 400, 20 rows, 200 matches gives 400 × 0.1 = 40; with 20 or fewer matches it fills
        // the track.
        int thumbHeight = Math.max(12, Math.round(trackHeight * (rows / (float) Math.max(rows, filteredBlocks.size()))));
        int travel = Math.max(0, trackHeight - thumbHeight);
        // The thumb offset is proportional to `listScroll / maxScroll` over the free travel; with
        // nothing to scroll it stays at the top.
        int thumbY = top + 2 + (maxScroll == 0 ? 0 : Math.round(travel * (listScroll / (float) maxScroll)));
        guiGraphics.fill(scrollbarX + 1, thumbY, x + width - 1, thumbY + thumbHeight, 0xFFBBBBBB);
    }

    private void renderSelectedBlockInfo(GuiGraphicsExtractor guiGraphics) {
        BlockEntry selected = selectedBlock();
        if (selected == null) {
            return;
        }
        int rightX = PANEL_MARGIN + listWidth() + 18;
        int y = selectedBlockInfoY;
        boolean included = isBlockIncluded(selected);
        boolean defaultIncluded = defaultIncluded(selected);
        // Tests only whether the key is present, so an override equal to the current default still
        // shows "Yes" until Done prunes it.
        boolean hasOverride = editing.blockInclusionOverrides.containsKey(selected.id);
        guiGraphics.text(font, selected.id, rightX, y, 0xFFFFFFFF);
        guiGraphics.text(font, included ? "Current: Included" : "Current: Excluded", rightX, y + 14,
                included ? 0xFFAAFFAA : 0xFFFFAAAA);
        guiGraphics.text(font, defaultIncluded ? "Mode default: Included" : "Mode default: Excluded", rightX, y + 28, 0xFFBDBDBD);
        guiGraphics.text(font, hasOverride ? "Override: Yes" : "Override: No", rightX, y + 42,
                hasOverride ? 0xFFFFFFAA : 0xFFBDBDBD);
    }

    private boolean clickBlockList(double mouseX, double mouseY) {
        int x = PANEL_MARGIN;
        int top = listTop();
        int right = x + listWidth() - SCROLLBAR_WIDTH;
        if (mouseX < x || mouseX > right || mouseY < top || mouseY > listBottom()) {
            return false;
        }
        // Integer division truncates toward zero, so the 4-pixel strip above the first row (values
        // -3 to -1 before dividing) also maps to row 0. Example: mouseY 127 gives (127 - 86 - 4) /
        // 18 = 2.
        int row = ((int) mouseY - top - 4) / ROW_HEIGHT;
        if (row < 0 || row >= visibleRows()) {
            return false;
        }
        int index = listScroll + row;
        // Rejects clicks below the last entry when fewer matches exist than visible rows.
        if (index < 0 || index >= filteredBlocks.size()) {
            return false;
        }
        selectedIndex = index;
        // The id is stored too, so a later search change can find the same block again.
        selectedBlockId = filteredBlocks.get(index).id;
        updateBlockButtons();
        return true;
    }

    private boolean handleListScrollbarClick(double mouseX, double mouseY) {
        int x = PANEL_MARGIN;
        int scrollbarX = x + listWidth() - SCROLLBAR_WIDTH;
        if (mouseX < scrollbarX || mouseX > x + listWidth() || mouseY < listTop() || mouseY > listBottom()) {
            return false;
        }
        // A click anywhere on the track jumps there and also starts a drag.
        draggingListScrollbar = true;
        setListScrollFromMouse(mouseY);
        return true;
    }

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
        // Maps the pointer so that the thumb's centre follows it; `travel` is at least 1, which
        // avoids dividing by zero. Example: top 86, thumb 40, travel 360, mouseY 288 gives (288 -
        // 86 - 2 - 20) / 360 = 0.5, so `listScroll` is maxScroll × 0.5.
        double progress = (mouseY - top - 2.0D - thumbHeight / 2.0D) / travel;
        listScroll = clampListScroll((int) Math.round(maxScroll * Math.max(0.0D, Math.min(1.0D, progress))));
    }

    private void applyFilter(String rawQuery) {
        // Null counts as empty; matching is a case-insensitive substring test on the trimmed query
        // against the full id.
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        String previous = selectedBlockId;
        filteredBlocks.clear();
        for (BlockEntry entry : allBlocks) {
            if (!query.isEmpty() && !entry.id.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            filteredBlocks.add(entry);
        }
        // If the previous block is not among the matches, the selection falls back to the first
        // match, and `selectedBlockId` is overwritten with it below. Clearing the search
        // afterwards therefore keeps that new block rather than returning to the earlier one.
        selectedIndex = 0;
        if (!previous.isEmpty()) {
            for (int i = 0; i < filteredBlocks.size(); i++) {
                if (previous.equals(filteredBlocks.get(i).id)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        // With no matches the old id is kept, while `selectedBlock` returns null because index 0
        // is out of range.
        if (!filteredBlocks.isEmpty()) {
            selectedBlockId = filteredBlocks.get(selectedIndex).id;
        }
        // Only clamps the scroll position; it does not scroll to the selection.
        listScroll = clampListScroll(listScroll);
        // Can run from the constructor before any button exists; `updateBlockButtons` skips null
        // buttons.
        updateBlockButtons();
    }

    private void keepSelectedBlockVisible() {
        if (selectedIndex < 0) {
            return;
        }
        int maxRows = visibleRows();
        // Scrolls the least amount needed. Example: 22 visible rows, `selectedIndex` 45,
        // `listScroll` 0 gives 45 - 22 + 1 = 24.
        if (selectedIndex < listScroll) {
            listScroll = selectedIndex;
        } else if (selectedIndex >= listScroll + maxRows) {
            listScroll = selectedIndex - maxRows + 1;
        }
        listScroll = clampListScroll(listScroll);
    }

    private Component modeLabel() {
        return Component.literal("Mode: " + RimLightMode.fromId(editing.ENABLE_RIM_LIGHT).displayName());
    }

    private Component cloudRimLabel() {
        return Component.literal("Cloud Rim: " + (editing.ENABLE_CLOUD_RIM_LIGHT > 0 ? "On" : "Off"));
    }

    private Component cloudRimStyleLabel() {
        return Component.literal("Cloud Style: " + cloudRimStyleName(editing.CLOUD_RIM_STYLE));
    }

    private static String cloudRimStyleName(int style) {
        // Any style other than 1 is shown as "Cell".
        return style == 1 ? "Blob" : "Cell";
    }

    private void updateBlockButtons() {
        BlockEntry selected = selectedBlock();
        // The buttons are null until the first `init`, because the constructor's `applyFilter`
        // already calls this method.
        if (inclusionButton != null) {
            inclusionButton.active = selected != null;
            inclusionButton.setMessage(Component.literal(selected == null ? "No Block Selected"
                    : isBlockIncluded(selected) ? "Included" : "Excluded"));
        }
        if (resetBlockButton != null) {
            // Reset is enabled only when the selected block has an override entry to remove.
            resetBlockButton.active = selected != null && editing.blockInclusionOverrides.containsKey(selected.id);
        }
    }

    private void toggleSelectedBlock() {
        BlockEntry selected = selectedBlock();
        if (selected == null) {
            return;
        }
        // An override is stored only when the request differs from the mode default; otherwise the
        // entry is removed. Example: block included by default with no override: first click
        // stores false, second click requests true, which equals the default, so the entry is
        // removed.
        boolean requested = !isBlockIncluded(selected);
        if (requested == defaultIncluded(selected)) {
            editing.blockInclusionOverrides.remove(selected.id);
        } else {
            editing.blockInclusionOverrides.put(selected.id, requested);
        }
        updateBlockButtons();
    }

    private void resetSelectedBlock() {
        BlockEntry selected = selectedBlock();
        if (selected == null) {
            return;
        }
        editing.blockInclusionOverrides.remove(selected.id);
        updateBlockButtons();
    }

    private void resetDefaults() {
        // Only the fields listed here are reset. Sliders pick up the new values on their next
        // render through their getters, but the three toggle button labels are cached and are
        // refreshed below.
        RimLightConfig defaults = RimLightConfig.defaults();
        editing.ENABLE_RIM_LIGHT = defaults.ENABLE_RIM_LIGHT;
        editing.RIM_COLOR_INFLUENCE = defaults.RIM_COLOR_INFLUENCE;
        editing.RIM_THICKNESS = defaults.RIM_THICKNESS;
        editing.RIM_STRENGTH = defaults.RIM_STRENGTH;
        editing.RIM_DEPTH_THRESHOLD = defaults.RIM_DEPTH_THRESHOLD;
        editing.RIM_MAX_DISTANCE = defaults.RIM_MAX_DISTANCE;
        editing.RIM_DARKNESS_RESPONSE = defaults.RIM_DARKNESS_RESPONSE;
        editing.ENABLE_CLOUD_RIM_LIGHT = defaults.ENABLE_CLOUD_RIM_LIGHT;
        editing.CLOUD_RIM_STYLE = defaults.CLOUD_RIM_STYLE;
        editing.CLOUD_RIM_STRENGTH = defaults.CLOUD_RIM_STRENGTH;
        editing.CLOUD_RIM_THICKNESS = defaults.CLOUD_RIM_THICKNESS;
        editing.CLOUD_RIM_COLOR_INFLUENCE = defaults.CLOUD_RIM_COLOR_INFLUENCE;
        // Clear then `putAll`, so the overrides end up exactly equal to the defaults' map and no
        // edited entry is left over.
        editing.blockInclusionOverrides.clear();
        editing.blockInclusionOverrides.putAll(defaults.blockInclusionOverrides);
        if (modeButton != null) {
            modeButton.setMessage(modeLabel());
        }
        if (cloudRimButton != null) {
            cloudRimButton.setMessage(cloudRimLabel());
        }
        if (cloudRimStyleButton != null) {
            cloudRimStyleButton.setMessage(cloudRimStyleLabel());
        }
        updateBlockButtons();
    }

    private void saveAndClose() {
        // Pruning runs before the save, so redundant overrides are never written; the renderer is
        // notified and chunks are rebuilt after the config is stored.
        pruneInactiveOverrides();
        RimLightConfigManager.setAndSave(editing);
        RimLightRenderer.onConfigSaved();
        rebuildChunks();
        onClose();
    }

    private void pruneInactiveOverrides() {
        // Uses the mode being saved; ids that no longer match a registered block have a null entry
        // and are kept as they are.
        editing.blockInclusionOverrides.entrySet().removeIf(entry -> {
            BlockEntry block = blockById(entry.getKey());
            return block != null && entry.getValue().booleanValue() == defaultIncluded(block);
        });
    }

    private void rebuildChunks() {
        Minecraft minecraft = Minecraft.getInstance();
        // A rebuild is requested only when a level and a level renderer exist, such as when the
        // screen is opened in-world.
        if (minecraft.level != null && minecraft.levelRenderer != null) {
            LevelRendererRebuilds.requestChunkGeometryRebuild();
        }
    }

    private BlockEntry selectedBlock() {
        // Null when the filtered list is empty.
        return selectedIndex >= 0 && selectedIndex < filteredBlocks.size() ? filteredBlocks.get(selectedIndex) : null;
    }

    /**
     * Linear scan over every registered block; `pruneInactiveOverrides` calls it once per override
     * entry.
     */
    private BlockEntry blockById(String id) {
        for (BlockEntry entry : allBlocks) {
            if (entry.id.equals(id)) {
                return entry;
            }
        }
        return null;
    }

    private boolean isBlockIncluded(BlockEntry entry) {
        Boolean override = editing.blockInclusionOverrides.get(entry.id);
        // An override entry, when present, wins over the mode default.
        return override == null ? defaultIncluded(entry) : override.booleanValue();
    }

    private boolean defaultIncluded(BlockEntry entry) {
        // Depends on the current mode in `editing`, so a mode change moves every block that has no
        // override.
        return RimLightSelection.defaultIncluded(entry.defaultState, RimLightMode.fromId(editing.ENABLE_RIM_LIGHT));
    }

    private int listWidth() {
        // One third of the width, kept between 220 and 380; width 960 gives 320 and width 600
        // gives 220.
        return Math.min(380, Math.max(220, width / 3));
    }

    private int listTop() {
        return 86;
    }

    private int listBottom() {
        // Normally ends 44 pixels above the bottom, just above the button row at `height - 34`,
        // but always leaves at least one row below `listTop`.
        return Math.max(listTop() + ROW_HEIGHT + 4, height - 44);
    }

    private int visibleRows() {
        // At least 1. Example: height 540 gives bottom 496, so (496 - 86 - 6) / 18 = 22 rows.
        return Math.max(1, (listBottom() - listTop() - 6) / ROW_HEIGHT);
    }

    private int clampListScroll(int scroll) {
        // Keeps scroll in 0..max(0, matches − visible rows); with fewer matches than rows it is
        // always 0.
        return Math.max(0, Math.min(scroll, Math.max(0, filteredBlocks.size() - visibleRows())));
    }

    /**
     * Registers the hover text, then adds the widget to the screen and returns it, so callers keep
     * a typed reference.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * The bounds are half-open; invisible widgets are skipped, and the first match in insertion
     * order wins.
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

    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        // Shortens the text so it fits together with "..."; if `width` is narrower than the
        // ellipsis itself, only "..." remains.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    /**
     * Walks the block registry, skips ids that are null and the three air blocks, and sorts by the
     * full "namespace:path" string.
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
            entries.add(new BlockEntry(blockId, block.defaultBlockState()));
        }
        entries.sort(Comparator.comparing(entry -> entry.id));
        return entries;
    }

    /**
     * Returns the parsed id's `toString`, so the result is in the same form as the ids in
     * `allBlocks`; parse failures and unregistered ids become null.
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

    /**
     * Keeps each block's default state so the mode default can be evaluated without looking the
     * block up again.
     */
    private record BlockEntry(String id, BlockState defaultState) {
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Maps a stored config value to the slider's 0..1 position and back, snapping to `step` and
     * clamping to [min, max]. Reading through `getter` every frame makes changes made elsewhere,
     * such as Reset Defaults, appear on the slider.
     */
    private static final class LabeledSlider extends AbstractSliderButton {
        private final Component label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final DoubleFunction<String> formatter;

        private LabeledSlider(int x, int y, int width, Component label, double min, double max, double step,
                              DoubleSupplier getter, DoubleConsumer setter, DoubleFunction<String> formatter) {
            // Fixed height of 20; the initial position 0 is replaced at once by `syncFromValue`.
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
        public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Re-reading every frame also replaces any unsnapped position left by dragging with
            // the snapped stored value.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            double current = clamp(getter.getAsDouble());
            // Normalises the value into 0..1. Example: Thickness 1..12 with a stored 4 gives (4 -
            // 1) / 11 ≈ 0.27.
            this.value = (current - min) / (max - min);
            updateMessage();
        }

        private double clamp(double value) {
            return Math.max(min, Math.min(max, value));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // The stored value from before the key press is compared afterwards to detect a nudge
            // that snapped back.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // The step is converted into slider units; for Thickness that is 1 / 11 per press.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            double resolved = min + this.value * (max - min);
            // Snaps to a multiple of `step` counted from zero, not from `min`, then clamps.
            // Example: Max Distance 16..128 at position 0.3 gives 49.6, then 49.6 / 16 = 3.1
            // rounds to 3, so the label shows 48.
            resolved = Math.round(resolved / step) * step;
            setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            double resolved = min + this.value * (max - min);
            // Same snapping as the label, so the displayed and stored values agree; the setter
            // then narrows to float.
            resolved = Math.round(resolved / step) * step;
            setter.accept(clamp(resolved));
        }
    }
}

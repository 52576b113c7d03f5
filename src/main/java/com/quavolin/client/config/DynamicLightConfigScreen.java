/*
 * Edits the held-item dynamic-light part of the colored-light configuration: global switches and
 * sliders on the right, and a searchable list of every registered item on the left for per-item
 * overrides. The constructor takes the config from ColoredLightConfigManager.get().sanitized()
 * plus a defaults instance, and builds the sorted item list once. All controls write straight into
 * that edited config. updateButtons then refreshes labels, enabled states and slider positions.
 * Typing in the search box narrows filteredItems, and the selection is tracked both by index and
 * by item id so it survives filtering and re-layout. The edited config is passed to setAndSave
 * only when Done is pressed; Cancel returns to the parent screen without saving.
 */
package com.quavolin.client.config;

import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;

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
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Controls for dynamic held-item lighting.
 */
public final class DynamicLightConfigScreen extends FixedScaleScreen {
    /**
     * Left edge of the list and search box, and the right-hand margin that init subtracts from the
     * controls column.
     */
    private static final int PANEL_MARGIN = 16;
    /**
     * Row pitch shared by drawing, click hit-testing and visibleRows, so changing it keeps those
     * three in agreement.
     */
    private static final int ROW_HEIGHT = 18;
    /**
     * Strip at the right of the list reserved for the scrollbar; clickItemList excludes it from
     * row clicks.
     */
    private static final int SCROLLBAR_WIDTH = 8;

    private final Screen parent;
    /**
     * The config every control mutates; handed to setAndSave only by saveAndClose.
     */
    private final ColoredLightConfig editing;
    /**
     * Source values for the Reset Dynamic Lights button.
     */
    private final ColoredLightConfig defaults;
    /**
     * Built once per screen instance from the item registry. Field initializers run before the
     * constructor body, so applyFilter("") already sees it.
     */
    private final List<ItemEntry> allItems = collectItemEntries();
    /**
     * Subset of allItems in the same sorted order. selectedIndex and listScroll are both indices
     * into this list, not into allItems.
     */
    private final List<ItemEntry> filteredItems = new ArrayList<>();
    /**
     * Rebuilt on every init. It drives both hover text and slider resync, and its order decides
     * which description wins when widgets overlap.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    private EditBox searchBox;
    private Button masterButton;
    private Button naturalButton;
    private Button coloredButton;
    private Button mainHandButton;
    private Button offhandButton;
    private Button otherPlayersButton;
    private Button wallAwareButton;
    private Button itemModeButton;
    private Button resetItemButton;
    private AbstractWidget otherPlayerRangeSlider;
    private AbstractWidget itemLightLevelSlider;

    /**
     * Index of the first visible row. clampListScroll keeps it between 0 and size minus
     * visibleRows.
     */
    private int listScroll;
    /**
     * Can point past the end of an empty filtered list; selectedItem then returns null and the
     * per-item controls go inactive.
     */
    private int selectedIndex;
    /**
     * Id of the selected item, kept so that applyFilter can find the same item again at its new
     * index.
     */
    private String selectedItemId = "";
    /**
     * Set by a left press on the scrollbar and cleared on any mouse release, so drag events move
     * the list only between those two.
     */
    private boolean draggingListScrollbar;

    /**
     * Set by init only when the window leaves room for the preview panel; renderSelectedInfo draws
     * nothing otherwise.
     */
    private boolean showPreview;
    private int previewX;
    private int previewY;
    private int previewWidth;

    private DynamicLightConfigScreen(Screen parent) {
        super(Component.literal("Dynamic Lights"));
        this.parent = parent;
        this.editing = ColoredLightConfigManager.get().sanitized();
        this.defaults = ColoredLightConfig.defaults();
        // Fills filteredItems before the first init. The button fields are still null here, which
        // is why updateButtons null-checks each one.
        this.applyFilter("");
    }

    public static Screen create(Screen parent) {
        return new DynamicLightConfigScreen(parent);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        // init runs again on every resize, so the old widgets and their hover entries are dropped
        // before the layout is rebuilt.
        this.clearWidgets();
        this.describedWidgets.clear();

        // Worked layout for width 1000: listW 333, controlsX 367, fullControlsWidth 617. Because
        // 617 ≥ 442, controlsWidth = min(420, max(260, 435)) = 420, previewWidth = max(170, 185) =
        // 185 and previewX = 799.
        int listW = this.listWidth();
        int controlsX = PANEL_MARGIN + listW + 18;
        int fullControlsWidth = Math.max(300, this.width - controlsX - PANEL_MARGIN);
        int controlsWidth = fullControlsWidth;
        this.showPreview = false;
        this.previewX = controlsX;
        this.previewY = 58;
        this.previewWidth = 0;
        int previewGap = 12;
        int minControlWidth = 260;
        int maxControlWidth = 420;
        int minPreviewWidth = 170;
        // With width 640, fullControlsWidth is 370, below 260+12+170 = 442, so the controls take
        // the whole 370 and no preview is shown.
        if (fullControlsWidth >= minControlWidth + previewGap + minPreviewWidth) {
            controlsWidth = Math.min(maxControlWidth, Math.max(minControlWidth, fullControlsWidth - minPreviewWidth - previewGap));
            this.previewWidth = Math.max(minPreviewWidth, fullControlsWidth - controlsWidth - previewGap);
            this.previewX = controlsX + controlsWidth + previewGap;
            this.showPreview = true;
        }

        // Keeps the typed query across re-layout. The responder is attached only after setValue,
        // so restoring the text does not call applyFilter again; filteredItems already holds that
        // query's result.
        String previousQuery = this.searchBox == null ? "" : this.searchBox.getValue();
        this.searchBox = this.addRenderableWidget(new EditBox(this.font, PANEL_MARGIN, 58, listW, 20,
                Component.literal("Search items")));
        this.searchBox.setMaxLength(120);
        this.searchBox.setValue(previousQuery);
        this.searchBox.setResponder(this::applyFilter);

        int y = 58;
        int gap = 22;
        // Each toggle flips one boolean in the edited config and then calls updateButtons, which
        // rewrites the label and re-derives which dependent controls are active.
        this.masterButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> {
            this.editing.dynamicHeldLightsEnabled = !this.editing.dynamicHeldLightsEnabled;
            this.updateButtons();
        }).bounds(controlsX, y, controlsWidth, 20).build(), "Master switch for all held dynamic lights.");
        y += gap;

        // Two-button rows split the width with a 6 px gap; the right button takes the remainder.
        // With controlsWidth 420 both halves are 207. The 90 floor can push the right button
        // narrower than the left.
        int half = Math.max(90, (controlsWidth - 6) / 2);
        this.naturalButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> {
            this.editing.dynamicNaturalLightsEnabled = !this.editing.dynamicNaturalLightsEnabled;
            this.updateButtons();
        }).bounds(controlsX, y, half, 20).build(), "Automatically makes held luminous block items produce ordinary white light.");
        this.coloredButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> {
            this.editing.dynamicColoredLightsEnabled = !this.editing.dynamicColoredLightsEnabled;
            this.updateButtons();
        }).bounds(controlsX + half + 6, y, controlsWidth - half - 6, 20).build(), "Uses Shine's configured block colors for held colored-light blocks.");
        y += gap;

        this.mainHandButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> {
            this.editing.dynamicHeldLightsMainHand = !this.editing.dynamicHeldLightsMainHand;
            this.updateButtons();
        }).bounds(controlsX, y, half, 20).build(), "Allows the local player's main-hand item to emit dynamic light.");
        this.offhandButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> {
            this.editing.dynamicHeldLightsOffhand = !this.editing.dynamicHeldLightsOffhand;
            this.updateButtons();
        }).bounds(controlsX + half + 6, y, controlsWidth - half - 6, 20).build(), "Allows the local player's offhand item to emit dynamic light.");
        y += gap;

        this.otherPlayersButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> {
            this.editing.dynamicHeldLightsOtherPlayers = !this.editing.dynamicHeldLightsOtherPlayers;
            this.updateButtons();
        }).bounds(controlsX, y, half, 20).build(), "Adds nearby players' held lights, distance-limited and capped at sixteen sources.");
        this.wallAwareButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> {
            this.editing.dynamicHeldLightsClientBlockLight = !this.editing.dynamicHeldLightsClientBlockLight;
            this.updateButtons();
        }).bounds(controlsX + half + 6, y, controlsWidth - half - 6, 20).build(), "Uses Minecraft's client light engine for wall-aware lighting. Off uses the faster shader-only path.");
        y += gap;

        // Stored so updateButtons can disable it unless both the master switch and Other Players
        // are on.
        this.otherPlayerRangeSlider = this.addDescribedWidget(new LabeledSlider(controlsX, y, controlsWidth,
                Component.literal("Other Player Range"), 16.0D, 128.0D, 1.0D,
                () -> this.editing.dynamicHeldLightsOtherPlayersRange,
                value -> this.editing.dynamicHeldLightsOtherPlayersRange = value,
                value -> String.format(Locale.ROOT, "%.0f blocks", value)),
                "Maximum distance for other players' held dynamic lights.");
        y += gap;

        this.addDescribedWidget(new LabeledSlider(controlsX, y, controlsWidth,
                Component.literal("Radius"), 0.25D, 2.0D, 0.05D,
                () -> this.editing.dynamicHeldLightsRadiusMultiplier,
                value -> this.editing.dynamicHeldLightsRadiusMultiplier = value,
                value -> String.format(Locale.ROOT, "%.2fx", value)),
                "Multiplies the radius of every held dynamic light.");
        y += gap;

        this.addDescribedWidget(new LabeledSlider(controlsX, y, controlsWidth,
                Component.literal("Intensity"), 0.0D, 4.0D, 0.05D,
                () -> this.editing.dynamicHeldLightsIntensityMultiplier,
                value -> this.editing.dynamicHeldLightsIntensityMultiplier = value,
                value -> String.format(Locale.ROOT, "%.2fx", value)),
                "Multiplies shader-side brightness for held dynamic lights.");
        y += gap;

        this.addDescribedWidget(new LabeledSlider(controlsX, y, controlsWidth,
                Component.literal("Dark-Area Strength"), 0.0D, 1.0D, 0.05D,
                () -> this.editing.dynamicHeldLightsDarknessBoost,
                value -> this.editing.dynamicHeldLightsDarknessBoost = value,
                value -> String.format(Locale.ROOT, "%.2f", value)),
                "Controls shader-only brightness in areas with no existing Minecraft block light.");
        // The larger gap separates the global controls from the per-item block below.
        y += 32;

        this.itemModeButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> this.cycleSelectedMode())
                .bounds(controlsX, y, controlsWidth, 20).build(), "Cycles the selected item between automatic behavior, always enabled, and disabled.");
        y += gap;
        // Writes go through ensureSelectedOverride, so moving this slider creates an override if
        // none exists and stores the rounded integer. updateButtons enables it only in mode 1.
        this.itemLightLevelSlider = this.addDescribedWidget(new LabeledSlider(controlsX, y, controlsWidth,
                Component.literal("Manual Light Level"), 1.0D, 15.0D, 1.0D,
                this::selectedLightLevel,
                value -> this.ensureSelectedOverride().lightLevel = (int) Math.round(value),
                value -> String.format(Locale.ROOT, "%.0f / 15", value)), "Brightness used when the selected item is explicitly enabled.");
        y += gap;
        this.resetItemButton = this.addDescribedWidget(Button.builder(Component.literal("Reset Selected Item"), button -> this.resetSelectedItem())
                .bounds(controlsX, y, controlsWidth, 20).build(), "Removes the selected item's override and returns it to automatic behavior.");

        // The footer sits 10 px below listBottom's height-44, so it never overlaps the list.
        int bottomY = this.height - 34;
        int footerGap = 8;
        // Three footer buttons share fullControlsWidth with two 8 px gaps, e.g. 617 gives
        // (617-16)/3 = 200 each, with a 72 px minimum.
        int footerWidth = Math.max(72, (fullControlsWidth - footerGap * 2) / 3);
        this.addDescribedWidget(Button.builder(Component.literal("Reset Dynamic Lights"), button -> this.resetDynamicLights())
                .bounds(controlsX, bottomY, footerWidth, 20).build(), "Restores all dynamic-light controls and item overrides to their defaults.");
        // Done and Cancel are added without descriptions, so hovering them leaves the default
        // subtitle.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.saveAndClose())
                .bounds(controlsX + footerWidth + footerGap, bottomY, footerWidth, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> this.onClose())
                .bounds(controlsX + (footerWidth + footerGap) * 2, bottomY, footerWidth, 20).build());

        // Widgets now exist, so labels and active states can be filled in. The selection is then
        // scrolled into view, because a resize changes visibleRows.
        this.updateButtons();
        this.keepSelectedItemVisible();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The list panel and preview are drawn after super, so they appear after anything super
        // draws.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 18, 0xFFFFFFFF);
        // The hovered control's description replaces the default subtitle; an empty result means
        // nothing described is under the pointer.
        String description = this.hoverDescription(mouseX, mouseY);
        if (description.isBlank()) {
            description = "Held-item lighting with independent natural and Shine-colored sources.";
        }
        guiGraphics.centeredText(this.font, this.trimToWidth(description, this.width - 40), this.width / 2, 32, 0xFFBDBDBD);
        this.renderItemList(guiGraphics);
        this.renderSelectedInfo(guiGraphics);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        // The list hit-tests below use the coordinates returned by fixedMouseX and fixedMouseY
        // rather than the raw event position.
        double mouseX = this.fixedMouseX(event.x());
        double mouseY = this.fixedMouseY(event.y());
        // The scrollbar is tested before the rows and reacts only to the left button. Row
        // selection in clickItemList accepts any button.
        if (event.button() == 0 && this.handleListScrollbarClick(mouseX, mouseY)) {
            return true;
        }
        if (this.clickItemList(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // While a drag is active, every drag event scrolls the list, even after the pointer leaves
        // the scrollbar.
        if (this.draggingListScrollbar) {
            this.setListScrollFromMouse(this.fixedMouseY(event.y()));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        this.draggingListScrollbar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fixedX = this.fixedMouseX(mouseX);
        double fixedY = this.fixedMouseY(mouseY);
        // The wheel area includes the scrollbar strip. Each event moves one row by sign: at
        // listScroll 5, a positive amount gives 4, clamped at both ends.
        if (fixedX >= PANEL_MARGIN && fixedX <= PANEL_MARGIN + this.listWidth()
                && fixedY >= this.listTop() && fixedY <= this.listBottom()) {
            this.listScroll = this.clampListScroll(this.listScroll - (int) Math.signum(verticalAmount));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        // Also the Cancel action, so unsaved edits in editing are simply abandoned.
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    private void renderItemList(GuiGraphicsExtractor guiGraphics) {
        int x = PANEL_MARGIN;
        int width = this.listWidth();
        int top = this.listTop();
        int bottom = this.listBottom();
        int contentRight = x + width - SCROLLBAR_WIDTH - 2;
        guiGraphics.fill(x, top, x + width, bottom, 0x77000000);
        // Clamped again here because filtering or a resize may have shrunk the valid range since
        // the last frame.
        this.listScroll = this.clampListScroll(this.listScroll);
        // Exclusive end; fewer rows are drawn when the list is shorter than the view.
        int end = Math.min(this.filteredItems.size(), this.listScroll + this.visibleRows());
        if (this.filteredItems.isEmpty()) {
            guiGraphics.text(this.font, "No matches", x + 6, top + 6, 0xFFAAAAAA);
        }
        for (int i = this.listScroll; i < end; i++) {
            ItemEntry entry = this.filteredItems.get(i);
            int rowY = top + 4 + (i - this.listScroll) * ROW_HEIGHT;
            boolean selected = i == this.selectedIndex;
            if (selected) {
                guiGraphics.fill(x + 2, rowY - 1, contentRight, rowY + ROW_HEIGHT - 2, 0x88666666);
            }
            // Overridden rows are white with a trailing asterisk. Otherwise items whose block
            // emits light are gold and the rest grey.
            boolean overridden = ShineDefaultComparison.sectionMapEntryDiffers("coloredLight", "dynamicItemLights",
                    entry.id, this.editing.dynamicItemLights);
            int color = overridden ? 0xFFFFFFFF : (entry.naturalEmission > 0 ? 0xFFFFD66B : 0xFFBDBDBD);
            // Clip long ids so they stay inside the list row.
            guiGraphics.enableScissor(x + 4, rowY - 2, contentRight - 2, rowY + ROW_HEIGHT);
            guiGraphics.text(this.font, entry.id + (overridden ? " *" : ""), x + 6, rowY + 3, color);
            guiGraphics.disableScissor();
        }
        this.renderScrollbar(guiGraphics, x, top, bottom, width);
    }

    private void renderScrollbar(GuiGraphicsExtractor guiGraphics, int x, int top, int bottom, int width) {
        int scrollbarX = x + width - SCROLLBAR_WIDTH;
        guiGraphics.fill(scrollbarX, top, x + width, bottom, 0xCC000000);
        int rows = this.visibleRows();
        int maxScroll = Math.max(0, this.filteredItems.size() - rows);
        int trackHeight = Math.max(1, bottom - top - 4);
        // Thumb height is proportional to the visible fraction, with a 12 px minimum. Example:
        // track 200, 10 rows of 100 items gives a 20 px thumb and 180 px of travel; listScroll 45
        // of maxScroll 90 puts the thumb 90 px down.
        int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) rows / Math.max(rows, this.filteredItems.size()))));
        int travel = Math.max(0, trackHeight - thumbHeight);
        // With nothing to scroll, the thumb stays at the top, which also avoids dividing by zero.
        int thumbY = top + 2 + (maxScroll == 0 ? 0 : Math.round(travel * ((float) this.listScroll / maxScroll)));
        guiGraphics.fill(scrollbarX + 1, thumbY, x + width - 1, thumbY + thumbHeight, 0xFFBBBBBB);
    }

    private void renderSelectedInfo(GuiGraphicsExtractor guiGraphics) {
        if (!this.showPreview) {
            return;
        }
        ItemEntry selected = this.selectedItem();
        if (selected == null) {
            return;
        }
        int x = this.previewX;
        int y = this.previewY;
        int right = x + this.previewWidth;
        // The panel has a fixed 154 px height; text rows are placed at fixed offsets inside it.
        guiGraphics.fill(x, y, right, y + 154, 0x77000000);
        guiGraphics.fill(x, y, right, y + 1, 0xFF73D7FF);
        guiGraphics.text(this.font, "Selected item", x + 10, y + 10, 0xFFFFFFFF);
        guiGraphics.text(this.font, this.trimToWidth(selected.id, this.previewWidth - 20), x + 10, y + 28, 0xFFBDBDBD);
        guiGraphics.text(this.font, "Natural emission", x + 10, y + 54, 0xFFBDBDBD);
        String natural = selected.naturalEmission > 0 ? selected.naturalEmission + " / 15" : "None";
        // Values are right-aligned by subtracting their rendered width from the panel's right edge
        // minus 10 px padding.
        guiGraphics.text(this.font, natural, right - 10 - this.font.width(natural), y + 54,
                selected.naturalEmission > 0 ? 0xFFFFD66B : 0xFFAAAAAA);
        guiGraphics.text(this.font, "Configured color", x + 10, y + 74, 0xFFBDBDBD);
        String colored = this.hasConfiguredColor(selected) ? "Available" : "None";
        guiGraphics.text(this.font, colored, right - 10 - this.font.width(colored), y + 74,
                this.hasConfiguredColor(selected) ? 0xFFFF8FD7 : 0xFFAAAAAA);
        guiGraphics.text(this.font, "Current result", x + 10, y + 100, 0xFFFFFFFF);
        String result = this.selectedResult(selected);
        guiGraphics.text(this.font, this.trimToWidth(result, this.previewWidth - 20), x + 10, y + 120, 0xFF73D7FF);
    }

    private boolean clickItemList(double mouseX, double mouseY) {
        int x = PANEL_MARGIN;
        int top = this.listTop();
        // The right limit stops at the scrollbar strip, so those clicks are left to
        // handleListScrollbarClick.
        int right = x + this.listWidth() - SCROLLBAR_WIDTH;
        if (mouseX < x || mouseX > right || mouseY < top || mouseY > this.listBottom()) {
            return false;
        }
        // Rows start 4 px below top, matching renderItemList's rowY, so clicks map to the row
        // drawn under the pointer.
        int row = ((int) mouseY - top - 4) / ROW_HEIGHT;
        if (row < 0 || row >= this.visibleRows()) {
            return false;
        }
        int index = this.listScroll + row;
        if (index >= 0 && index < this.filteredItems.size()) {
            // The clicked row is already visible, so no scroll adjustment is needed. Both index
            // and id are updated so a later filter can relocate the item.
            this.selectedIndex = index;
            this.selectedItemId = this.filteredItems.get(index).id;
            this.updateButtons();
            return true;
        }
        return false;
    }

    private boolean handleListScrollbarClick(double mouseX, double mouseY) {
        int x = PANEL_MARGIN;
        int scrollbarX = x + this.listWidth() - SCROLLBAR_WIDTH;
        if (mouseX >= scrollbarX && mouseX <= x + this.listWidth() && mouseY >= this.listTop() && mouseY <= this.listBottom()) {
            this.draggingListScrollbar = true;
            this.setListScrollFromMouse(mouseY);
            return true;
        }
        return false;
    }

    /**
     * Maps the pointer so the thumb centre follows it. Example: listTop 86, 20 px thumb, 180 px
     * travel, maxScroll 90; mouseY 188 gives progress (188-86-2-10)/180 = 0.5, so listScroll is
     * 45.
     */
    private void setListScrollFromMouse(double mouseY) {
        int rows = this.visibleRows();
        int maxScroll = Math.max(0, this.filteredItems.size() - rows);
        if (maxScroll <= 0) {
            this.listScroll = 0;
            return;
        }
        int trackHeight = Math.max(1, this.listBottom() - this.listTop() - 4);
        int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) rows / Math.max(rows, this.filteredItems.size()))));
        // Travel has a floor of 1 here, unlike in renderScrollbar, because it is used as a
        // divisor.
        int travel = Math.max(1, trackHeight - thumbHeight);
        double progress = (mouseY - this.listTop() - 2.0D - thumbHeight / 2.0D) / travel;
        this.listScroll = this.clampListScroll((int) Math.round(maxScroll * Math.max(0.0D, Math.min(1.0D, progress))));
    }

    private void applyFilter(String rawQuery) {
        // Matching is a case-insensitive substring test on the full id after trimming; an empty or
        // null query keeps every item.
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        String previous = this.selectedItemId;
        this.filteredItems.clear();
        for (ItemEntry entry : this.allItems) {
            if (!query.isEmpty() && !entry.id.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            this.filteredItems.add(entry);
        }
        // If the previous id is no longer in the results, the selection falls back to the first
        // match and selectedItemId moves to it. If the results are empty, selectedItemId keeps the
        // old id, so clearing the query restores it.
        this.selectedIndex = 0;
        if (!previous.isEmpty()) {
            for (int i = 0; i < this.filteredItems.size(); i++) {
                if (previous.equals(this.filteredItems.get(i).id)) {
                    this.selectedIndex = i;
                    break;
                }
            }
        }
        if (!this.filteredItems.isEmpty()) {
            this.selectedItemId = this.filteredItems.get(this.selectedIndex).id;
        }
        // Only clamps the scroll position; it does not move the view to the restored selection.
        this.listScroll = this.clampListScroll(this.listScroll);
        this.updateButtons();
    }

    /**
     * Example: selectedIndex 30, listScroll 0, 10 visible rows gives listScroll 21, so the
     * selection becomes the last visible row.
     */
    private void keepSelectedItemVisible() {
        if (this.selectedIndex < 0) {
            return;
        }
        if (this.selectedIndex < this.listScroll) {
            this.listScroll = this.selectedIndex;
        } else if (this.selectedIndex >= this.listScroll + this.visibleRows()) {
            this.listScroll = this.selectedIndex - this.visibleRows() + 1;
        }
        this.listScroll = this.clampListScroll(this.listScroll);
    }

    private void updateButtons() {
        boolean master = this.editing.dynamicHeldLightsEnabled;
        if (this.masterButton != null) this.masterButton.setMessage(Component.literal("Dynamic Lights: " + onOff(master)));
        if (this.naturalButton != null) {
            this.naturalButton.setMessage(Component.literal("Natural Items: " + onOff(this.editing.dynamicNaturalLightsEnabled)));
            // Every sub-switch is greyed out while the master switch is off, but its stored value
            // is kept.
            this.naturalButton.active = master;
        }
        if (this.coloredButton != null) {
            this.coloredButton.setMessage(Component.literal("Colored Items: " + onOff(this.editing.dynamicColoredLightsEnabled)));
            this.coloredButton.active = master;
        }
        if (this.mainHandButton != null) {
            this.mainHandButton.setMessage(Component.literal("Main Hand: " + onOff(this.editing.dynamicHeldLightsMainHand)));
            this.mainHandButton.active = master;
        }
        if (this.offhandButton != null) {
            this.offhandButton.setMessage(Component.literal("Offhand: " + onOff(this.editing.dynamicHeldLightsOffhand)));
            this.offhandButton.active = master;
        }
        if (this.otherPlayersButton != null) {
            this.otherPlayersButton.setMessage(Component.literal("Other Players: " + onOff(this.editing.dynamicHeldLightsOtherPlayers)));
            this.otherPlayersButton.active = master;
        }
        if (this.wallAwareButton != null) {
            this.wallAwareButton.setMessage(Component.literal("Wall-Aware: " + onOff(this.editing.dynamicHeldLightsClientBlockLight)));
            this.wallAwareButton.active = master;
        }
        if (this.otherPlayerRangeSlider != null) {
            this.otherPlayerRangeSlider.active = master && this.editing.dynamicHeldLightsOtherPlayers;
        }
        // The per-item controls reflect the selected item's override. Reset is enabled only when
        // an override entry actually exists for that item.
        ItemEntry selected = this.selectedItem();
        int mode = this.selectedMode();
        if (this.itemModeButton != null) {
            this.itemModeButton.active = selected != null;
            this.itemModeButton.setMessage(Component.literal(selected == null ? "No Item Selected" : "Selected Item: " + modeName(mode)));
        }
        if (this.itemLightLevelSlider != null) {
            this.itemLightLevelSlider.active = selected != null && mode == 1;
        }
        if (this.resetItemButton != null) {
            this.resetItemButton.active = selected != null && this.editing.dynamicItemLights.containsKey(selected.id);
        }
        // Sliders are re-read from the config so that resets and mode changes move their thumbs
        // and labels.
        for (DescribedWidget described : this.describedWidgets) {
            if (described.widget instanceof LabeledSlider slider) {
                slider.syncFromConfig();
            }
        }
    }

    /**
     * Cycles automatic (no map entry) to enabled to disabled and back. Returning to automatic
     * deletes the entry instead of storing mode 0.
     */
    private void cycleSelectedMode() {
        ItemEntry selected = this.selectedItem();
        if (selected == null) {
            return;
        }
        int mode = this.selectedMode();
        // Modes: 0 = automatic, 1 = always enabled, -1 = disabled.
        int next = switch (mode) {
            case 0 -> 1;
            case 1 -> -1;
            default -> 0;
        };
        if (next == 0) {
            this.editing.dynamicItemLights.remove(selected.id);
        } else {
            ColoredLightConfig.DynamicItemLight override = this.ensureSelectedOverride();
            override.mode = next;
            // Entering enabled mode with no usable level seeds it from the block's natural
            // emission, or 12 for items whose block emits nothing and for non-block items.
            if (next == 1 && override.lightLevel <= 0) {
                override.lightLevel = selected.naturalEmission > 0 ? selected.naturalEmission : 12;
            }
        }
        this.updateButtons();
    }

    private void resetSelectedItem() {
        ItemEntry selected = this.selectedItem();
        if (selected != null) {
            this.editing.dynamicItemLights.remove(selected.id);
            this.updateButtons();
        }
    }

    /**
     * Only the dynamic-light fields are reset; the rest of the edited config is left as it is.
     * Nothing is saved until Done.
     */
    private void resetDynamicLights() {
        this.editing.dynamicHeldLightsEnabled = this.defaults.dynamicHeldLightsEnabled;
        this.editing.dynamicNaturalLightsEnabled = this.defaults.dynamicNaturalLightsEnabled;
        this.editing.dynamicColoredLightsEnabled = this.defaults.dynamicColoredLightsEnabled;
        this.editing.dynamicHeldLightsMainHand = this.defaults.dynamicHeldLightsMainHand;
        this.editing.dynamicHeldLightsOffhand = this.defaults.dynamicHeldLightsOffhand;
        this.editing.dynamicHeldLightsOtherPlayers = this.defaults.dynamicHeldLightsOtherPlayers;
        this.editing.dynamicHeldLightsClientBlockLight = this.defaults.dynamicHeldLightsClientBlockLight;
        this.editing.dynamicHeldLightsOtherPlayersRange = this.defaults.dynamicHeldLightsOtherPlayersRange;
        this.editing.dynamicHeldLightsRadiusMultiplier = this.defaults.dynamicHeldLightsRadiusMultiplier;
        this.editing.dynamicHeldLightsIntensityMultiplier = this.defaults.dynamicHeldLightsIntensityMultiplier;
        this.editing.dynamicHeldLightsDarknessBoost = this.defaults.dynamicHeldLightsDarknessBoost;
        this.editing.dynamicItemLights.clear();
        // The item map entries are taken from defaults.copy() rather than from defaults directly.
        this.editing.dynamicItemLights.putAll(this.defaults.copy().dynamicItemLights);
        this.updateButtons();
    }

    private void saveAndClose() {
        ColoredLightConfigManager.setAndSave(this.editing);
        this.onClose();
    }

    /**
     * An item with no map entry reports 0, the automatic mode, which is also what the cycle
     * removes entries for.
     */
    private int selectedMode() {
        ItemEntry selected = this.selectedItem();
        if (selected == null) {
            return 0;
        }
        ColoredLightConfig.DynamicItemLight override = this.editing.dynamicItemLights.get(selected.id);
        return override == null ? 0 : override.mode;
    }

    /**
     * The fallback chain is the override's level, then the block's natural emission, then 12. This
     * is what the Manual Light Level slider shows before an override exists.
     */
    private double selectedLightLevel() {
        ItemEntry selected = this.selectedItem();
        if (selected == null) {
            return 12.0D;
        }
        ColoredLightConfig.DynamicItemLight override = this.editing.dynamicItemLights.get(selected.id);
        if (override != null) {
            return override.lightLevel;
        }
        return selected.naturalEmission > 0 ? selected.naturalEmission : 12.0D;
    }

    /**
     * With nothing selected, the returned object is not stored in the map, so writes to it are
     * discarded.
     */
    private ColoredLightConfig.DynamicItemLight ensureSelectedOverride() {
        ItemEntry selected = this.selectedItem();
        if (selected == null) {
            return new ColoredLightConfig.DynamicItemLight();
        }
        // Adds the entry only on first use, seeded with the same level fallback as
        // selectedLightLevel.
        return this.editing.dynamicItemLights.computeIfAbsent(selected.id, ignored -> {
            ColoredLightConfig.DynamicItemLight created = new ColoredLightConfig.DynamicItemLight();
            created.lightLevel = selected.naturalEmission > 0 ? selected.naturalEmission : 12;
            return created;
        });
    }

    /**
     * Null when the filtered list is empty or the index is out of range; callers treat null as no
     * selection.
     */
    private ItemEntry selectedItem() {
        return this.selectedIndex >= 0 && this.selectedIndex < this.filteredItems.size()
                ? this.filteredItems.get(this.selectedIndex) : null;
    }

    /**
     * Only block items can have a configured color, and only if the edited config returns a light
     * for that block.
     */
    private boolean hasConfiguredColor(ItemEntry entry) {
        return entry != null && entry.block != null && this.editing.lightForBlock(entry.block) != null;
    }

    /**
     * Checks are in priority order: disabled, then manual, then automatic colored, then automatic
     * white. Manual mode reports the level cast to int and does not consult the natural-lights
     * switch.
     */
    private String selectedResult(ItemEntry entry) {
        int mode = this.selectedMode();
        if (mode == -1) {
            return "Disabled";
        }
        boolean colored = this.editing.dynamicColoredLightsEnabled && this.hasConfiguredColor(entry);
        if (mode == 1) {
            return (colored ? "Colored" : "White") + " \u00b7 level " + (int) this.selectedLightLevel();
        }
        if (colored) {
            return "Automatic Shine color";
        }
        if (this.editing.dynamicNaturalLightsEnabled && entry.naturalEmission > 0) {
            return "Automatic white \u00b7 level " + entry.naturalEmission;
        }
        return "Automatic \u00b7 no light";
    }

    private int listWidth() {
        // A third of the width, clamped to 220–380: 1000 gives 333 and 600 gives 220.
        return Math.min(380, Math.max(220, this.width / 3));
    }

    private int listTop() {
        return 86;
    }

    private int listBottom() {
        // At least one row plus padding below the fixed top, so very short windows still have a
        // list area.
        return Math.max(this.listTop() + ROW_HEIGHT + 4, this.height - 44);
    }

    private int visibleRows() {
        // Example: height 400 gives listBottom 356 and (356-86-6)/18 = 14 rows; the result is
        // never less than 1.
        return Math.max(1, (this.listBottom() - this.listTop() - 6) / ROW_HEIGHT);
    }

    private int clampListScroll(int scroll) {
        // Example: 5 items and 14 rows give a maximum of 0, so every scroll value clamps to 0.
        return Math.max(0, Math.min(scroll, Math.max(0, this.filteredItems.size() - this.visibleRows())));
    }

    @SuppressWarnings("unchecked")
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        this.describedWidgets.add(new DescribedWidget(widget, description));
        return (T) this.addRenderableWidget(widget);
    }

    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : this.describedWidgets) {
            AbstractWidget widget = described.widget;
            // The first widget in registration order that contains the point wins. Inactive
            // widgets still show their description; only visibility is checked.
            if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return described.description;
            }
        }
        return "";
    }

    private String trimToWidth(String text, int width) {
        if (this.font.width(text) <= width) {
            return text;
        }
        // Reserves room for the ellipsis before cutting. If even that does not fit, the result is
        // just "...".
        return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("..."))) + "...";
    }

    private static String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    private static String modeName(int mode) {
        return switch (mode) {
            case 1 -> "ENABLED";
            case -1 -> "DISABLED";
            default -> "AUTO";
        };
    }

    private static List<ItemEntry> collectItemEntries() {
        List<ItemEntry> entries = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            // Air is skipped. Non-block items get a null block and zero emission.
            if (id == null || "minecraft:air".equals(id.toString())) {
                continue;
            }
            Block block = item instanceof BlockItem blockItem ? blockItem.getBlock() : null;
            entries.add(new ItemEntry(id.toString(), block, maxEmission(block)));
        }
        // Sorted by the full id string, so items are grouped by namespace first.
        entries.sort(Comparator.comparing(entry -> entry.id));
        return entries;
    }

    /**
     * Takes the brightest of all block states, so a block that lights up only in some states still
     * counts as luminous. The result is clamped to 0–15.
     */
    private static int maxEmission(Block block) {
        if (block == null) {
            return 0;
        }
        int emission = block.defaultBlockState().getLightEmission();
        for (BlockState state : block.getStateDefinition().getPossibleStates()) {
            emission = Math.max(emission, state.getLightEmission());
        }
        return Math.max(0, Math.min(15, emission));
    }

    /**
     * One list row: the registry id string, the block for block items or null, and the precomputed
     * 0–15 emission.
     */
    private record ItemEntry(String id, Block block, int naturalEmission) {
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * A slider whose inherited 0–1 position maps onto min..max, snapped to step. Each change is
     * written through the setter and read back through the getter, so the thumb always matches
     * what the config actually stored.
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
            // The initial position comes from the current config value via the getter.
            super(x, y, width, 20, Component.empty(), normalized(getter.getAsDouble(), min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            this.updateMessage();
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
            double value = this.resolvedValue();
            this.setMessage(Component.literal(this.label.getString() + ": " + this.formatter.apply(value)));
        }

        @Override
        protected void applyValue() {
            double resolved = this.resolvedValue();
            this.setter.accept(resolved);
            // Re-reading after the write snaps the thumb to the stored value, e.g. the rounded
            // integer written by the light-level setter.
            this.value = normalized(this.getter.getAsDouble(), this.min, this.max);
            this.updateMessage();
        }

        private void syncFromConfig() {
            this.value = normalized(this.getter.getAsDouble(), this.min, this.max);
            this.updateMessage();
        }

        private double resolvedValue() {
            // Example for Manual Light Level: position 0.52 gives 1 + 0.52 × 14 = 8.28, which
            // snaps to step 1 as 8, inside 1–15.
            double raw = this.min + this.value * (this.max - this.min);
            if (this.step > 0.0D) {
                raw = Math.round(raw / this.step) * this.step;
            }
            return Math.max(this.min, Math.min(this.max, raw));
        }

        private static double normalized(double value, double min, double max) {
            // A degenerate range maps to 0. Otherwise the result is clamped, e.g. 72 on 16–128
            // gives 0.5.
            if (max <= min) {
                return 0.0D;
            }
            return Math.max(0.0D, Math.min(1.0D, (value - min) / (max - min)));
        }
    }
}

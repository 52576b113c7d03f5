/*
 * A selection screen lets the user tick entries (biome ids unless another noun is passed) in a
 * searchable, scrollable list and, when copy options are supplied, tick which settings to copy,
 * then hands both selections to a callback. The constructor removes duplicates from its inputs and
 * fills the filtered list. init builds the widgets, and their vertical layout depends on whether
 * copy options exist. The search box, list clicks, scrollbar and shortcut buttons all edit shared
 * state: the filtered list, the two selection sets and the scroll offset. Apply runs the callback
 * only when the selection is complete, and both Apply and Cancel return to the parent screen.
 */
package com.quavolin.client.config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The selection sets are LinkedHashSets, so the sets given to the callback keep the order in which
 * ids were added, either by clicks or by the sorted order used by Select All.
 */
public final class ExperimentalBiomeBulkApplyScreen extends FixedScaleScreen {
    /**
     * Used as the left and right inset of the list, as the width limit for the search box and as
     * the width limit for the trimmed source label.
     */
    private static final int PANEL_MARGIN = 28;
    private static final int ROW_HEIGHT = 18;
    private static final int SCROLLBAR_WIDTH = 8;

    private final Screen parent;
    private final String sourceLabel;
    private final String entryPlural;
    /**
     * Holds the ids deduplicated, non-blank and sorted, and is not changed after the constructor;
     * filteredBiomeIds is always rebuilt from it.
     */
    private final List<String> biomeIds;
    private final List<String> filteredBiomeIds = new ArrayList<>();
    /**
     * May hold ids that the current search hides, so a selection survives changes to the filter.
     */
    private final Set<String> selectedBiomeIds = new LinkedHashSet<>();
    private final List<CopyOption> copyOptions;
    private final Set<String> selectedCopyOptionIds = new LinkedHashSet<>();
    private final List<Button> copyOptionButtons = new ArrayList<>();
    private final BiConsumer<Set<String>, Set<String>> applyAction;

    private EditBox searchBox;
    private Button applyButton;
    private Button selectAllSettingsButton;
    private Button selectNoSettingsButton;
    private String searchText = "";
    /**
     * Index into filteredBiomeIds of the first visible row, kept within 0 to size minus
     * visibleRows by clampListScroll.
     */
    private int listScroll;
    /**
     * Set by a press on the scrollbar strip and cleared by any mouse release.
     */
    private boolean draggingListScrollbar;

    private ExperimentalBiomeBulkApplyScreen(
        Screen parent,
        Component title,
        String sourceLabel,
        String entryPlural,
        List<String> biomeIds,
        List<CopyOption> copyOptions,
        Set<String> initiallySelectedCopyOptionIds,
        BiConsumer<Set<String>, Set<String>> applyAction
    ) {
        super(title);
        this.parent = parent;
        // Null or blank labels fall back to defaults; the source label is not trimmed, but the
        // plural noun is.
        this.sourceLabel = sourceLabel == null || sourceLabel.isBlank() ? "Current biome" : sourceLabel;
        this.entryPlural = entryPlural == null || entryPlural.isBlank() ? "biomes" : entryPlural.trim();
        this.biomeIds = new ArrayList<>();
        if (biomeIds != null) {
            // Duplicates and blank ids are dropped before sorting, e.g. ["b", "a", "b", " "]
            // becomes ["a", "b"].
            Set<String> unique = new LinkedHashSet<>();
            for (String id : biomeIds) {
                if (id == null || id.isBlank()) {
                    continue;
                }
                unique.add(id);
            }
            this.biomeIds.addAll(unique);
            this.biomeIds.sort(String::compareTo);
        }
        this.copyOptions = new ArrayList<>();
        if (copyOptions != null) {
            Set<String> unique = new LinkedHashSet<>();
            for (CopyOption option : copyOptions) {
                // option.id() is never null because the record turns null into "". Options with a
                // blank id are skipped, and for a repeated id only the first option is kept.
                if (option == null || option.id().isBlank() || !unique.add(option.id())) {
                    continue;
                }
                this.copyOptions.add(option);
            }
        }
        // Only ids that match a kept option start selected; other ids in the initial set are
        // ignored.
        if (initiallySelectedCopyOptionIds != null) {
            for (CopyOption option : this.copyOptions) {
                if (initiallySelectedCopyOptionIds.contains(option.id())) {
                    this.selectedCopyOptionIds.add(option.id());
                }
            }
        }
        this.applyAction = applyAction;
        // Fills the filtered list before init runs; with an empty query every id passes.
        applyFilter("");
    }

    public static Screen create(
        Screen parent,
        Component title,
        String sourceLabel,
        List<String> biomeIds,
        Consumer<Set<String>> applyAction
    ) {
        return create(parent, title, sourceLabel, "biomes", biomeIds, applyAction);
    }

    public static Screen create(
        Screen parent,
        Component title,
        String sourceLabel,
        String entryPlural,
        List<String> entryIds,
        Consumer<Set<String>> applyAction
    ) {
        // Adapts a single-set consumer by passing no copy options, so hasCopyOptions is false and
        // the second set is ignored.
        return new ExperimentalBiomeBulkApplyScreen(
            parent,
            title,
            sourceLabel,
            entryPlural,
            entryIds,
            List.of(),
            Set.of(),
            (selectedIds, ignored) -> {
                // With a null consumer, Apply only closes the screen.
                if (applyAction != null) {
                    applyAction.accept(selectedIds);
                }
            }
        );
    }

    public static Screen create(
        Screen parent,
        Component title,
        String sourceLabel,
        List<String> biomeIds,
        List<CopyOption> copyOptions,
        Set<String> initiallySelectedCopyOptionIds,
        BiConsumer<Set<String>, Set<String>> applyAction
    ) {
        return new ExperimentalBiomeBulkApplyScreen(
            parent,
            title,
            sourceLabel,
            "biomes",
            biomeIds,
            copyOptions,
            initiallySelectedCopyOptionIds,
            applyAction
        );
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        // init can run more than once, for example on resize, so old widgets and button references
        // are dropped first. The shortcut fields are reset to null, so updateCopyOptionButtons
        // does not touch stale buttons when there are no options.
        this.clearWidgets();
        this.copyOptionButtons.clear();
        this.selectAllSettingsButton = null;
        this.selectNoSettingsButton = null;
        int searchWidth = Math.min(520, this.width - PANEL_MARGIN * 2);
        int searchX = (this.width - searchWidth) / 2;

        if (this.hasCopyOptions()) {
            int shortcutWidth = 74;
            int shortcutGap = 6;
            // Right-aligns the two shortcut buttons to the list edge, e.g. with listWidth 424
            // shortcutX = 28 + 424 - 148 - 6 = 298.
            int shortcutX = this.listX() + this.listWidth() - shortcutWidth * 2 - shortcutGap;
            this.selectAllSettingsButton = this.addRenderableWidget(Button.builder(
                Component.literal("All Settings"),
                button -> this.selectAllCopyOptions()
            ).bounds(shortcutX, 48, shortcutWidth, 18).build());
            this.selectNoSettingsButton = this.addRenderableWidget(Button.builder(
                Component.literal("No Settings"),
                button -> this.selectNoCopyOptions()
            ).bounds(shortcutX + shortcutWidth + shortcutGap, 48, shortcutWidth, 18).build());
            this.addCopyOptionButtons();
        }

        this.searchBox = this.addRenderableWidget(new EditBox(
            this.font,
            searchX,
            this.searchY(),
            searchWidth,
            20,
            Component.literal("Search " + this.entryPlural)
        ));
        this.searchBox.setMaxLength(160);
        // Restores the saved query so a rebuilt screen keeps the user's search.
        this.searchBox.setValue(this.searchText);
        // Each edit stores the text and rebuilds the filtered list, so searchText and
        // filteredBiomeIds stay in step.
        this.searchBox.setResponder(value -> {
            this.searchText = value == null ? "" : value;
            this.applyFilter(this.searchText);
        });

        int buttonGap = 8;
        int buttonY = this.height - 30;
        // The four bottom buttons split the list width around three 8px gaps, with a minimum of 92
        // each, e.g. listWidth 424 gives (424 - 24) / 4 = 100.
        int buttonWidth = Math.max(92, (this.listWidth() - buttonGap * 3) / 4);
        int x = this.listX();

        // Selects every id, including ids that the current search hides.
        this.addRenderableWidget(Button.builder(Component.literal("Select All"), button -> {
            this.selectedBiomeIds.clear();
            this.selectedBiomeIds.addAll(this.biomeIds);
            this.updateApplyButton();
        }).bounds(x, buttonY, buttonWidth, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("Select None"), button -> {
            this.selectedBiomeIds.clear();
            this.updateApplyButton();
        }).bounds(x + buttonWidth + buttonGap, buttonY, buttonWidth, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> this.onClose())
            .bounds(x + (buttonWidth + buttonGap) * 2, buttonY, buttonWidth, 20).build());

        this.applyButton = this.addRenderableWidget(Button.builder(Component.literal("Apply"), button -> this.applyAndClose())
            .bounds(x + (buttonWidth + buttonGap) * 3, buttonY, buttonWidth, 20).build());
        // updateApplyButton does nothing while applyButton is null, so the first label and enabled
        // state are set only here.
        this.updateApplyButton();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 18, 0xFFFFFFFF);
        guiGraphics.centeredText(
            this.font,
            this.trimToWidth("Copying from: " + this.sourceLabel, this.width - PANEL_MARGIN * 2),
            this.width / 2,
            34,
            0xFFBDBDBD
        );
        if (this.hasCopyOptions()) {
            guiGraphics.text(this.font, "Copy settings:", this.listX(), 53, 0xFFE6E6E6);
        }
        // With copy options the summary counts both selections; otherwise it counts only the
        // selected entries.
        String count = this.hasCopyOptions()
            ? this.selectedBiomeIds.size() + " biomes selected | " + this.selectedCopyOptionIds.size() + " settings selected"
            : this.selectedBiomeIds.size() + " selected";
        guiGraphics.text(this.font, count, this.listX(), this.selectionSummaryY(), 0xFFBDBDBD);
        this.renderBiomeList(guiGraphics);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        double mouseX = this.fixedMouseX(event.x());
        double mouseY = this.fixedMouseY(event.y());
        // The scrollbar is tested before the list because the list hit area reaches scrollbarX, so
        // a click on that shared edge goes to the scrollbar.
        if (event.button() == 0 && this.handleListScrollbarClick(mouseX, mouseY)) {
            return true;
        }
        if (event.button() == 0 && this.clickBiomeList(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // While a drag is active, every drag event moves the scroll, even if the pointer has left
        // the list.
        if (this.draggingListScrollbar) {
            this.setListScrollFromMouse(this.fixedMouseY(event.y()));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends a scrollbar drag before the default handling runs.
        this.draggingListScrollbar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fx = this.fixedMouseX(mouseX);
        double fy = this.fixedMouseY(mouseY);
        if (fx >= this.listX() && fx <= this.listX() + this.listWidth() && fy >= this.listTop() && fy <= this.listBottom()) {
            // Moves one row per wheel event, in the direction of the sign only; scrolling up
            // (positive) lowers the offset.
            this.listScroll = this.clampListScroll(this.listScroll - (int) Math.signum(verticalAmount));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        // Returns to the parent without applying anything.
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    private void applyAndClose() {
        // The callback runs only if at least one entry is selected and, when options exist, at
        // least one option too. It receives copies of the sets. The screen closes either way.
        if (!this.selectedBiomeIds.isEmpty()
            && (!this.hasCopyOptions() || !this.selectedCopyOptionIds.isEmpty())
            && this.applyAction != null) {
            this.applyAction.accept(new LinkedHashSet<>(this.selectedBiomeIds), new LinkedHashSet<>(this.selectedCopyOptionIds));
        }
        this.onClose();
    }

    private void addCopyOptionButtons() {
        int count = this.copyOptions.size();
        if (count <= 0) {
            return;
        }
        int gap = 6;
        // The options share the list width. The last button takes what is left so the row ends
        // flush, e.g. width 424 with 3 options gives widths 137, 137 and 138.
        int availableWidth = this.listWidth() - gap * (count - 1);
        int buttonWidth = Math.max(44, availableWidth / count);
        int x = this.listX();
        for (int i = 0; i < count; i++) {
            CopyOption option = this.copyOptions.get(i);
            int width = i == count - 1
                ? this.listX() + this.listWidth() - x
                : buttonWidth;
            Button button = this.addRenderableWidget(Button.builder(
                Component.empty(),
                ignored -> this.toggleCopyOption(option.id())
            ).bounds(x, 68, width, 20).build());
            this.copyOptionButtons.add(button);
            x += width + gap;
        }
        this.updateCopyOptionButtons();
    }

    private void toggleCopyOption(String id) {
        if (this.selectedCopyOptionIds.contains(id)) {
            this.selectedCopyOptionIds.remove(id);
        } else {
            this.selectedCopyOptionIds.add(id);
        }
        this.updateCopyOptionButtons();
        this.updateApplyButton();
    }

    private void selectAllCopyOptions() {
        this.selectedCopyOptionIds.clear();
        for (CopyOption option : this.copyOptions) {
            this.selectedCopyOptionIds.add(option.id());
        }
        this.updateCopyOptionButtons();
        this.updateApplyButton();
    }

    private void selectNoCopyOptions() {
        this.selectedCopyOptionIds.clear();
        this.updateCopyOptionButtons();
        this.updateApplyButton();
    }

    private void updateCopyOptionButtons() {
        // The index stops at the shorter of the two lists; the labels show [x] or [ ] before each
        // option label.
        for (int i = 0; i < this.copyOptionButtons.size() && i < this.copyOptions.size(); i++) {
            CopyOption option = this.copyOptions.get(i);
            boolean selected = this.selectedCopyOptionIds.contains(option.id());
            this.copyOptionButtons.get(i).setMessage(Component.literal((selected ? "[x] " : "[ ] ") + option.label()));
        }
        if (this.selectAllSettingsButton != null) {
            // All Settings is disabled once every option is selected, and No Settings is disabled
            // when none are selected.
            this.selectAllSettingsButton.active = this.selectedCopyOptionIds.size() < this.copyOptions.size();
        }
        if (this.selectNoSettingsButton != null) {
            this.selectNoSettingsButton.active = !this.selectedCopyOptionIds.isEmpty();
        }
    }

    private void applyFilter(String rawQuery) {
        // Matching ignores case and looks for a substring after trimming, e.g. "  Forest" matches
        // "minecraft:dark_forest"; a blank query keeps every id.
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        this.filteredBiomeIds.clear();
        for (String id : this.biomeIds) {
            if (!query.isEmpty() && !id.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            this.filteredBiomeIds.add(id);
        }
        // The filtered list may have shrunk, so the old offset is clamped again.
        this.listScroll = this.clampListScroll(this.listScroll);
    }

    private void renderBiomeList(GuiGraphicsExtractor guiGraphics) {
        int x = this.listX();
        int width = this.listWidth();
        int top = this.listTop();
        int bottom = this.listBottom();
        // The row content stops before the scrollbar and a 2px gap.
        int contentRight = x + width - SCROLLBAR_WIDTH - 2;
        guiGraphics.fill(x, top, x + width, bottom, 0x77000000);
        // Clamped on every frame because the list size or the screen height may have changed since
        // the last scroll.
        this.listScroll = this.clampListScroll(this.listScroll);
        int maxRows = this.visibleRows();
        int end = Math.min(this.filteredBiomeIds.size(), this.listScroll + maxRows);

        if (this.filteredBiomeIds.isEmpty()) {
            guiGraphics.text(this.font, "No matches", x + 6, top + 6, 0xFFAAAAAA);
        }

        for (int i = this.listScroll; i < end; i++) {
            String id = this.filteredBiomeIds.get(i);
            // Rows start 4px below the list top, matching the inverse used in clickBiomeList.
            int rowY = top + 4 + (i - this.listScroll) * ROW_HEIGHT;
            boolean selected = this.selectedBiomeIds.contains(id);
            if (selected) {
                guiGraphics.fill(x + 2, rowY - 1, contentRight, rowY + ROW_HEIGHT - 2, 0x88666666);
            }
            String label = (selected ? "[x] " : "[ ] ") + id;
            // The scissor clips long ids so they do not draw over the scrollbar.
            guiGraphics.enableScissor(x + 4, rowY - 2, contentRight - 2, rowY + ROW_HEIGHT);
            guiGraphics.text(this.font, label, x + 6, rowY + 3, selected ? 0xFFFFFFFF : 0xFFBDBDBD);
            guiGraphics.disableScissor();
        }

        this.renderScrollbar(guiGraphics, x, top, bottom, width);
    }

    private void renderScrollbar(GuiGraphicsExtractor guiGraphics, int x, int top, int bottom, int width) {
        int scrollbarX = x + width - SCROLLBAR_WIDTH;
        guiGraphics.fill(scrollbarX, top, x + width, bottom, 0xCC000000);

        int rows = this.visibleRows();
        int maxScroll = Math.max(0, this.filteredBiomeIds.size() - rows);
        int trackHeight = Math.max(1, bottom - top - 4);
        // The thumb height follows the visible fraction, with a minimum of 12, e.g. track 200, 10
        // rows and 40 entries give thumb 50, travel 150, and scroll 15 of maxScroll 30 puts the
        // thumb at top + 2 + 75.
        int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) rows / Math.max(rows, this.filteredBiomeIds.size()))));
        int travel = Math.max(0, trackHeight - thumbHeight);
        int thumbY = top + 2 + (maxScroll == 0 ? 0 : Math.round(travel * ((float) this.listScroll / maxScroll)));
        guiGraphics.fill(scrollbarX + 1, thumbY, x + width - 1, thumbY + thumbHeight, 0xFFBBBBBB);
    }

    private boolean clickBiomeList(double mouseX, double mouseY) {
        int x = this.listX();
        int top = this.listTop();
        int right = x + this.listWidth() - SCROLLBAR_WIDTH;
        if (mouseX < x || mouseX > right || mouseY < top || mouseY > this.listBottom()) {
            return false;
        }
        // Inverts rowY = top + 4 + row * 18, e.g. top 134 and mouseY 160 give (160 - 138) / 18 =
        // 1. Integer division rounds toward zero, so clicks in the 4px padding also map to row 0.
        int row = ((int) mouseY - top - 4) / ROW_HEIGHT;
        // Clicks below the last visible row or past the end of the filtered list return false, so
        // the default handling still gets them.
        if (row < 0 || row >= this.visibleRows()) {
            return false;
        }
        int index = this.listScroll + row;
        if (index < 0 || index >= this.filteredBiomeIds.size()) {
            return false;
        }
        String id = this.filteredBiomeIds.get(index);
        if (this.selectedBiomeIds.contains(id)) {
            this.selectedBiomeIds.remove(id);
        } else {
            this.selectedBiomeIds.add(id);
        }
        this.updateApplyButton();
        return true;
    }

    private boolean handleListScrollbarClick(double mouseX, double mouseY) {
        int x = this.listX();
        int scrollbarX = x + this.listWidth() - SCROLLBAR_WIDTH;
        // The hit area is the rightmost SCROLLBAR_WIDTH pixels over the list height. A press jumps
        // the scroll to that point and starts a drag.
        if (mouseX < scrollbarX || mouseX > x + this.listWidth() || mouseY < this.listTop() || mouseY > this.listBottom()) {
            return false;
        }
        this.draggingListScrollbar = true;
        this.setListScrollFromMouse(mouseY);
        return true;
    }

    private void setListScrollFromMouse(double mouseY) {
        int rows = this.visibleRows();
        int maxScroll = Math.max(0, this.filteredBiomeIds.size() - rows);
        if (maxScroll <= 0) {
            this.listScroll = 0;
            return;
        }
        int top = this.listTop();
        int bottom = this.listBottom();
        int trackHeight = Math.max(1, bottom - top - 4);
        // Maps the pointer offset along the track linearly onto 0 to maxScroll, e.g. track 200
        // with the pointer 100px down gives 0.5, which is scroll 15 of 30.
        double normalized = Mth.clamp((mouseY - top - 2.0D) / Math.max(1.0D, trackHeight), 0.0D, 1.0D);
        this.listScroll = this.clampListScroll((int) Math.round(normalized * maxScroll));
    }

    private void updateApplyButton() {
        if (this.applyButton != null) {
            int biomeCount = this.selectedBiomeIds.size();
            int settingCount = this.selectedCopyOptionIds.size();
            // Uses the same rule as applyAndClose, so a disabled button matches a click that would
            // not apply.
            this.applyButton.active = biomeCount > 0 && (!this.hasCopyOptions() || settingCount > 0);
            // Labels read, for example, "Copy 3 to 5" with copy options, or "Apply (2)" without
            // them.
            String label = this.hasCopyOptions()
                ? (this.applyButton.active ? "Copy " + settingCount + " to " + biomeCount : "Copy")
                : (biomeCount == 0 ? "Apply" : "Apply (" + biomeCount + ")");
            this.applyButton.setMessage(Component.literal(label));
        }
    }

    private boolean hasCopyOptions() {
        return !this.copyOptions.isEmpty();
    }

    private String trimToWidth(String text, int width) {
        if (this.font.width(text) <= width) {
            return text;
        }
        // Keeps room for the "..." so the trimmed text plus the dots fits within width.
        return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("..."))) + "...";
    }

    private int listX() {
        return PANEL_MARGIN;
    }

    private int listWidth() {
        return this.width - PANEL_MARGIN * 2;
    }

    private int listTop() {
        return this.searchY() + 40;
    }

    private int searchY() {
        // With copy options the search box moves down to leave room for the shortcut row at 48 and
        // the option row at 68; the list and summary positions follow from it.
        return this.hasCopyOptions() ? 94 : 56;
    }

    private int selectionSummaryY() {
        return this.searchY() + 24;
    }

    private int listBottom() {
        // Keeps the list at least one row tall, even on very short screens.
        return Math.max(this.listTop() + ROW_HEIGHT + 4, this.height - 44);
    }

    private int visibleRows() {
        // Counts the whole rows that fit after 6px of padding, with a minimum of 1.
        return Math.max(1, (this.listBottom() - this.listTop() - 6) / ROW_HEIGHT);
    }

    private int clampListScroll(int scroll) {
        // Gives 0 when every entry fits, e.g. 5 entries with 10 visible rows.
        return Math.max(0, Math.min(scroll, Math.max(0, this.filteredBiomeIds.size() - this.visibleRows())));
    }

    public record CopyOption(String id, String label) {
        public CopyOption {
            // Null ids become "" and ids are trimmed; a null or blank label falls back to the id.
            id = id == null ? "" : id.trim();
            label = label == null || label.isBlank() ? id : label.trim();
        }
    }
}

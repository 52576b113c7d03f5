package com.quavolin.client.config;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.util.Mth;

public final class ShineConfigScreen extends FixedScaleScreen {
    private final List<ShinePresetLibrary.Entry> presetStack = new ArrayList<>();
    private float lastFrameDeltaTicks;
    private float hoveredPresetDescriptionTicks;
    private String hoveredPresetDescriptionKey = "";
    private int presetSelectionPulseTicks;
    private int presetAvailableX;
    private int presetAvailableY;
    private int presetAvailableWidth;
    private int presetAvailableHeight;
    private int presetAppliedX;
    private int presetAppliedY;
    private int presetAppliedWidth;
    private int presetAppliedHeight;
    private int presetAvailableScroll;
    private ShinePresetLibrary.Entry presetDraggedEntry;
    private PresetDragOrigin presetDragOrigin;
    private int presetDragIndex = -1;
    private int presetDragOffsetX;
    private int presetDragOffsetY;
    private Button undoPresetApplyButton;
    private Button importPresetButton;
    private String presetTagFilter = "";

    private void renderPresetListPanel(
            GuiGraphicsExtractor guiGraphics,
            String title,
            String subtitle,
            List<ShinePresetLibrary.Entry> entries,
            PresetDragOrigin origin,
            int x,
            int y,
            int width,
            int height,
            int mouseX,
            int mouseY
    ) {
        guiGraphics.fill(x, y, x + width, y + height, 1140850688);
        guiGraphics.fill(x, y, x + width, y + 1, 1720691132);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, 865053116);
        guiGraphics.fill(x, y, x + 1, y + height, 865053116);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, 865053116);

        int headerActionsLeft = x + width - 8;
        // Header text stops 6 px left of the visible import or undo button, otherwise 8 px from
        // the right edge.
        if (origin == PresetDragOrigin.AVAILABLE && importPresetButton != null && importPresetButton.visible) {
            headerActionsLeft = importPresetButton.getX() - 6;
        } else if (origin == PresetDragOrigin.APPLIED
                && undoPresetApplyButton != null
                && undoPresetApplyButton.visible) {
            headerActionsLeft = undoPresetApplyButton.getX() - 6;
        }
        // Header text always keeps at least 24 px, even if the button crowds it.
        int headerTextWidth = Math.max(24, headerActionsLeft - (x + 8));
        guiGraphics.text(font, trimToWidth(title, headerTextWidth), x + 8, y + 8, -1);
        guiGraphics.text(font, trimToWidth(subtitle, headerTextWidth), x + 8, y + 20, -6313291);
        if (origin == PresetDragOrigin.AVAILABLE) {
            // Only the available panel has filter chips. Their position is mirrored in
            // presetFilterTagAt.
            renderPresetFilterChips(guiGraphics, x + 8, y + 34, width - 16);
        }

        int rowY = presetListRowsY(origin, y);
        int rowHeight = presetListRowHeight();
        int maxRows = presetVisibleRows(origin, height);
        // Scroll is re-clamped against the current entry count before rows are drawn.
        int scroll = clampPresetListScroll(origin, entries.size(), maxRows);
        if (entries.isEmpty()) {
            // Empty-state text differs when an active tag filter, rather than the list itself,
            // leaves nothing to show.
            String empty = origin == PresetDragOrigin.AVAILABLE && !presetTagFilter.isBlank()
                    ? "No presets match this tag"
                    : origin == PresetDragOrigin.AVAILABLE ? "No more available presets" : "Drop presets here";
            String hint = origin == PresetDragOrigin.AVAILABLE && !presetTagFilter.isBlank()
                    ? "Click All to clear the filter."
                    : origin == PresetDragOrigin.AVAILABLE ? "Drag from the right to remove." : "Apply keeps your current settings until clicked.";
            guiGraphics.text(font, empty, x + 10, rowY + 8, -4342339);
            guiGraphics.text(font, trimToWidth(hint, width - 20), x + 10, rowY + 22, -7432027);
            return;
        }

        for (int visibleIndex = 0; visibleIndex < maxRows && scroll + visibleIndex < entries.size(); visibleIndex++) {
            int entryIndex = scroll + visibleIndex;
            ShinePresetLibrary.Entry entry = entries.get(entryIndex);
            int currentRowY = rowY + visibleIndex * rowHeight;
            // The row being dragged leaves a placeholder at its index in the list it came from.
            if (presetDraggedEntry != null && presetDragOrigin == origin && presetDragIndex == entryIndex) {
                renderPresetRowPlaceholder(guiGraphics, x + 6, currentRowY, width - 12, rowHeight - 4);
                continue;
            }
            // Rows never show hover while something is being dragged.
            boolean hovered = presetDraggedEntry == null
                    && isInside(mouseX, mouseY, x + 6, currentRowY, width - 12, rowHeight - 4);
            renderPresetRow(guiGraphics, entry, x + 6, currentRowY, width - 12, rowHeight - 4, hovered);
        }
        if (entries.size() > maxRows) {
            int last = Math.min(entries.size(), scroll + maxRows);
            // The range is 1-based. Example: scroll 4, 5 visible rows and 12 entries show "5-9 of
            // 12".
            guiGraphics.text(font, scroll + 1 + "-" + last + " of " + entries.size(), x + 10, y + height - 14, -6313291);
            renderPresetListScrollbar(guiGraphics, origin, entries.size(), x, y, width, height, maxRows);
        }
    }

    private void renderPresetFilterChips(GuiGraphicsExtractor guiGraphics, int x, int y, int width) {
        List<String> tags = presetFilterTags();
        if (tags.isEmpty()) {
            return;
        }
        int cursorX = x;
        cursorX = renderPresetFilterChip(guiGraphics, "All", cursorX, y, width, presetTagFilter.isBlank());
        for (String tag : tags) {
            // A chip that did not fit returns -1, which stops all later chips.
            if (cursorX < 0) {
                return;
            }
            // Each chip gets only the width left between the cursor and the panel's right edge.
            cursorX = renderPresetFilterChip(guiGraphics, tag, cursorX, y, x + width - cursorX, presetTagEquals(presetTagFilter, tag));
        }
    }

    private int renderPresetFilterChip(GuiGraphicsExtractor guiGraphics, String label, int x, int y, int remainingWidth, boolean selected) {
        // A chip is at least 28 px wide but is clamped to the remaining space. If that leaves less
        // than 24 px, nothing is drawn.
        int chipWidth = Math.min(Math.max(28, font.width(label) + 14), Math.max(0, remainingWidth));
        if (chipWidth < 24) {
            return -1;
        }
        int fill = selected ? -1435248641 : 858012490;
        int border = selected ? -4655105 : 1434158997;
        guiGraphics.fill(x, y, x + chipWidth, y + 14, fill);
        guiGraphics.fill(x, y, x + chipWidth, y + 1, border);
        guiGraphics.fill(x, y + 13, x + chipWidth, y + 14,
                selected ? -1426063361 : 863733653);
        guiGraphics.text(font, trimToWidth(label, chipWidth - 8), x + 7, y + 3, selected ? -16248812 : -1511947, false);
        // Returns the next chip's x, leaving a 5 px gap.
        return x + chipWidth + 5;
    }

    private boolean clickPresetTagFilter(int mouseX, int mouseY) {
        // A non-positive panel x, or no tags at all, means no filter click is taken.
        if (presetAvailableX <= 0 || presetFilterTags().isEmpty()) {
            return false;
        }
        String tag = presetFilterTagAt(mouseX, mouseY);
        if (tag == null) {
            return false;
        }
        // The "All" chip clears the filter. Scroll resets because the filtered list length
        // changes.
        presetTagFilter = tag.equals("All") ? "" : tag;
        presetAvailableScroll = 0;
        resetPresetDescriptionHover();
        refreshLandingControls();
        return true;
    }

    private String presetFilterTagAt(int mouseX, int mouseY) {
        int x = presetAvailableX + 8;
        // These bounds must match where renderPresetListPanel draws the chips: x + 8, y + 34,
        // width − 16, 14 px tall.
        int y = presetAvailableY + 34;
        int width = presetAvailableWidth - 16;
        if (!isInside(mouseX, mouseY, x, y, width, 14)) {
            return null;
        }
        int cursorX = x;
        String all = "All";
        // Chip widths follow the minimum width used when the chips are drawn.
        int chipWidth = Math.max(28, font.width(all) + 14);
        if (mouseX >= cursorX && mouseX < cursorX + chipWidth) {
            return all;
        }
        cursorX += chipWidth + 5;
        for (String tag : presetFilterTags()) {
            chipWidth = Math.max(28, font.width(tag) + 14);
            // Hit testing stops at the first tag whose full width would pass the row's right edge.
            if (cursorX + chipWidth > x + width) {
                return null;
            }
            if (mouseX >= cursorX && mouseX < cursorX + chipWidth) {
                return tag;
            }
            cursorX += chipWidth + 5;
        }
        return null;
    }

    private void renderPresetRow(
            GuiGraphicsExtractor guiGraphics,
            ShinePresetLibrary.Entry entry,
            int x,
            int y,
            int width,
            int height,
            boolean hovered
    ) {
        boolean valid = entry == null || entry.valid();
        boolean selected = samePresetEntry(entry, selectedPresetEntry());
        int rowFill = valid
                ? selected ? (hovered ? 1883937718 : 1479962505) : hovered ? 1148442623 : 570425344
                : hovered ? 1442798170 : 858394640;
        guiGraphics.fill(x, y, x + width, y + height, rowFill);
        if (selected && valid) {
            guiGraphics.fill(x, y, x + width, y + 1, -579610625);
            guiGraphics.fill(x, y + height - 1, x + width, y + height, -579610625);
            guiGraphics.fill(x, y, x + 1, y + height, -579610625);
            guiGraphics.fill(x + width - 1, y, x + width, y + height, -579610625);
            guiGraphics.fill(x, y, x + 4, y + height, -9185281);
            if (presetSelectionPulseTicks > 0) {
                // Pulse strength is ticks / 10, scaled to at most 0.72 alpha at 10 ticks.
                float pulse = presetSelectionPulseTicks / 10.0F;
                int pulseColor = alphaColor(-4655105, pulse * 0.72F);
                guiGraphics.fill(x + 1, y + 1, x + width - 1, y + 2, pulseColor);
                guiGraphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, pulseColor);
            }
        }
        if (!valid) {
            guiGraphics.fill(x, y, x + 3, y + height, -42406);
        }
        // Thumbnail width is a quarter of the row width, clamped to 44–58 px. Example: a 200 px
        // row gives 50 px.
        int thumbnailWidth = Math.min(58, Math.max(44, width / 4));
        int thumbnailHeight = Math.max(24, height - 10);
        int thumbnailX = x + 6;
        int thumbnailY = y + 5;
        renderPresetStaticThumbnail(guiGraphics, entry, thumbnailX, thumbnailY, thumbnailWidth, thumbnailHeight);

        int textX = thumbnailX + thumbnailWidth + 8;
        int textWidth = Math.max(24, x + width - textX - 6);
        String badge = presetSourceBadge(entry);
        // A badge is its text width + 12, at least 36 px, and capped at a third of the row (never
        // below 36). Example: a 90 px row caps it at 36.
        int badgeWidth = badge.isBlank() ? 0 : Math.min(Math.max(36, font.width(badge) + 12), Math.max(36, width / 3));
        if (badgeWidth > 0) {
            renderPresetSourceBadge(guiGraphics, badge, x + width - badgeWidth - 6, y + 6, badgeWidth, entry);
        }
        // The title shrinks by the badge width plus an 8 px gap.
        int titleWidth = Math.max(24, textWidth - (badgeWidth > 0 ? badgeWidth + 8 : 0));

        guiGraphics.text(font, trimToWidth(entry.name(), titleWidth), textX, y + 7, valid ? -3132 : -19533);
        String descriptionLine = presetDescriptionLine(entry);
        boolean descriptionHovered = hovered && presetDescriptionKey(entry).equals(hoveredPresetDescriptionKey);
        renderScrollingPresetDescription(guiGraphics, descriptionLine, textX, y + 23, textWidth, valid ? -4342339 : -28785, descriptionHovered);
        // Tags are shown when present, otherwise the change list.
        String tagLine = !entry.tags().isEmpty() ? String.join(", ", entry.tags()) : String.join(", ", entry.changes());
        int excludedCount = ShinePresetStateManager.excludedFeatureCount(entry);
        if (excludedCount > 0) {
            // The skipped-feature count is put in front of the tag line.
            String excludedLabel = excludedCount + (excludedCount == 1 ? " feature skipped" : " features skipped");
            tagLine = tagLine.isBlank() ? excludedLabel : excludedLabel + " | " + tagLine;
        }
        if (!tagLine.isBlank()) {
            guiGraphics.text(font, trimToWidth(tagLine, textWidth), textX, y + 40, valid ? -6559528 : -10645);
        }
    }

    private void renderPresetSourceBadge(GuiGraphicsExtractor guiGraphics, String label, int x, int y, int width, ShinePresetLibrary.Entry entry) {
        if (label == null || label.isBlank()) {
            return;
        }
        int color = presetSourceColor(entry);
        boolean valid = entry != null && entry.valid();
        guiGraphics.fill(x, y, x + width, y + 14, alphaColor(color, valid ? 0.72F : 0.82F));
        guiGraphics.fill(x, y, x + width, y + 1, alphaColor(-1, 0.28F));
        guiGraphics.fill(x, y + 13, x + width, y + 14,
                alphaColor(-16447733, 0.38F));
        guiGraphics.centeredText(font, trimToWidth(label, width - 6), x + width / 2, y + 3, -1);
    }

    /**
     * The switch has no default, so a new source kind must get a case here and in
     * presetSourceBadge or compilation fails.
     */
    private static int presetSourceColor(ShinePresetLibrary.Entry entry) {
        if (entry == null || !entry.valid()) {
            return -42406;
        }
        return switch (entry.sourceKind()) {
            case BUILT_IN -> -9185281;
            case LOCAL -> -19605;
            case EDIT_LAYER -> -5701733;
            case RESOURCE_PRESET -> -6559528;
            case CREATOR_PACK -> -10645;
        };
    }

    private static String presetSourceBadge(ShinePresetLibrary.Entry entry) {
        if (entry == null || !entry.valid()) {
            return "Broken";
        }
        // The base preset shows "Default" whatever its source kind.
        if (ShinePresetLibrary.isBasePreset(entry)) {
            return "Default";
        }
        return switch (entry.sourceKind()) {
            case BUILT_IN -> "Built-in";
            case EDIT_LAYER -> "Edit";
            // These kinds show no badge, so the row's title keeps the full width.
            case LOCAL, RESOURCE_PRESET, CREATOR_PACK -> "";
        };
    }

    private void updatePresetDescriptionHover(int mouseX, int mouseY) {
        // No description scrolling while a row is being dragged.
        if (presetDraggedEntry != null) {
            resetPresetDescriptionHover();
            return;
        }

        String hoveredKey = presetDescriptionHoverKey(
                availablePresetEntries(),
                PresetDragOrigin.AVAILABLE,
                presetAvailableX,
                presetAvailableY,
                presetAvailableWidth,
                presetAvailableHeight,
                mouseX,
                mouseY
        );
        // The available panel is checked first. The applied stack is only checked when nothing in
        // the available panel is under the mouse.
        if (hoveredKey.isEmpty()) {
            hoveredKey = presetDescriptionHoverKey(
                    presetStack,
                    PresetDragOrigin.APPLIED,
                    presetAppliedX,
                    presetAppliedY,
                    presetAppliedWidth,
                    presetAppliedHeight,
                    mouseX,
                    mouseY
            );
        }
        if (hoveredKey.isEmpty()) {
            resetPresetDescriptionHover();
        } else if (hoveredKey.equals(hoveredPresetDescriptionKey)) {
            // Time builds up only while the same key stays hovered. Negative frame deltas are
            // ignored, so the timer never runs backwards.
            hoveredPresetDescriptionTicks += Math.max(0.0F, lastFrameDeltaTicks);
        } else {
            hoveredPresetDescriptionKey = hoveredKey;
            hoveredPresetDescriptionTicks = 0.0F;
        }
    }

    private String presetDescriptionHoverKey(
            List<ShinePresetLibrary.Entry> entries,
            PresetDragOrigin origin,
            int x,
            int y,
            int width,
            int height,
            int mouseX,
            int mouseY
    ) {
        int index = presetRowIndex(entries, origin, x, y, width, height, mouseX, mouseY);
        if (index < 0 || index >= entries.size()) {
            return "";
        }
        return presetDescriptionKey(entries.get(index));
    }

    private void resetPresetDescriptionHover() {
        hoveredPresetDescriptionKey = "";
        hoveredPresetDescriptionTicks = 0.0F;
    }

    private void renderScrollingPresetDescription(
            GuiGraphicsExtractor guiGraphics,
            String description,
            int x,
            int y,
            int width,
            int color,
            boolean hovered
    ) {
        int fullWidth = font.width(description);
        if (fullWidth <= width) {
            guiGraphics.text(font, description, x, y, color);
            return;
        }
        // Overflowing text stays trimmed until the same row has been hovered for 11 ticks.
        if (!hovered || hoveredPresetDescriptionTicks < 11.0F) {
            guiGraphics.text(font, trimToWidth(description, width), x, y, color);
            return;
        }

        // Marquee cycle: scroll to the end, pause, fade out, then fade back in at the start.
        int scrollDistance = Math.max(0, fullWidth - width + 14);
        // Text moves 0.52 px per tick, so scroll time is the distance divided by that speed.
        float scrollTicks = scrollDistance / Math.max(0.01F, 0.52F);
        float fadeTicks = Math.max(1.0F, 8.0F);
        float cycleTicks = scrollTicks + 26.0F + fadeTicks * 2.0F;
        // Ticks count from the end of the 11-tick hover delay and wrap every cycle. Example: a 200
        // px line in a 100 px column gives scrollDistance 114, about 219 scroll ticks and a cycle
        // of about 261 ticks (219 + 26 pause + 2 × 8 fade).
        float localTicks = (hoveredPresetDescriptionTicks - 11.0F) % Math.max(1.0F, cycleTicks);
        int offset;
        float textAlpha = 1.0F;
        if (localTicks < scrollTicks) {
            offset = Math.round(localTicks * 0.52F);
        } else if (localTicks < scrollTicks + 26.0F) {
            offset = scrollDistance;
        } else if (localTicks < scrollTicks + 26.0F + fadeTicks) {
            float fadeProgress = (localTicks - scrollTicks - 26.0F) / fadeTicks;
            offset = scrollDistance;
            // Fades out while held at the end position.
            textAlpha *= 1.0F - easeInOut(Mth.clamp(fadeProgress, 0.0F, 1.0F));
        } else {
            // Fades back in at offset 0, so the next cycle restarts from the beginning.
            float fadeProgress = (localTicks - scrollTicks - 26.0F - fadeTicks) / fadeTicks;
            offset = 0;
            textAlpha *= easeInOut(Mth.clamp(fadeProgress, 0.0F, 1.0F));
        }
        // Skip drawing when the text is practically invisible.
        if (textAlpha <= 0.01F) {
            return;
        }
        // Clip the shifted full-length text to the text column, with one pixel of slack above and
        // below for glyphs.
        guiGraphics.enableScissor(x, y - 1, x + width, y + font.lineHeight + 1);
        guiGraphics.text(font, description, x - offset, y, alphaColor(color, textAlpha));
        guiGraphics.disableScissor();
    }

    private String presetDescriptionLine(ShinePresetLibrary.Entry entry) {
        List<String> parts = new ArrayList<>();
        // A null author counts as blank and adds no "By" part.
        String author = entry.author() == null ? "" : entry.author().trim();
        if (!author.isBlank()) {
            parts.add("By " + author);
        }
        parts.add(presetSourceLine(entry));
        String detail = presetDetailText(entry);
        if (!detail.isBlank()) {
            parts.add(detail);
        }
        return String.join(" | ", parts);
    }

    private String presetDetailText(ShinePresetLibrary.Entry entry) {
        // Invalid entries show their validation summary instead of a description.
        if (!entry.valid()) {
            return entry.validationSummary();
        }
        if (entry.description() != null && !entry.description().isBlank()) {
            return entry.description();
        }
        return entry.changes().isEmpty() ? "Custom Shine preset" : String.join(", ", entry.changes());
    }

    /**
     * The key includes the rendered line, so if the description changes, the key no longer matches
     * and the hover timer restarts.
     */
    private String presetDescriptionKey(ShinePresetLibrary.Entry entry) {
        return entry.id() + "|" + presetDescriptionLine(entry);
    }

    private String presetSourceLine(ShinePresetLibrary.Entry entry) {
        String source = entry.sourceDetail();
        String resource = presetResourceLocation(entry);
        return resource.isBlank() ? source : source + " from " + resource;
    }

    private static String presetResourceLocation(ShinePresetLibrary.Entry entry) {
        if (entry == null) {
            return "";
        }
        String id = entry.id() == null ? "" : entry.id();
        // Only "pack:" and "resource:" ids have a location. The prefix is removed for display.
        if (id.startsWith("pack:")) {
            return id.substring("pack:".length());
        }
        if (id.startsWith("resource:")) {
            return id.substring("resource:".length());
        }
        return "";
    }

    private void renderPresetRowPlaceholder(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        guiGraphics.fill(x, y, x + width, y + height, 570425344);
        guiGraphics.fill(x + 4, y + height / 2 - 1, x + width - 4, y + height / 2 + 1, 1433655295);
    }

    private void renderPresetDragTargets(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        if (presetDraggedEntry == null) {
            return;
        }
        if (isInside(mouseX, mouseY, presetAppliedX, presetAppliedY, presetAppliedWidth, presetAppliedHeight)) {
            int visibleRows = presetVisibleRows(PresetDragOrigin.APPLIED, presetAppliedHeight);
            int scroll = clampPresetListScroll(PresetDragOrigin.APPLIED, presetStack.size(), visibleRows);
            // The drop index is passed through clampPresetDropIndexToBase before the indicator is
            // placed.
            int index = clampPresetDropIndexToBase(presetDropIndex(presetAppliedY, presetAppliedHeight, mouseY, presetStack.size(), scroll));
            int y = presetListRowsY(PresetDragOrigin.APPLIED, presetAppliedY)
                    + (index - scroll) * presetListRowHeight();
            // Keeps the insertion line between the first row and 8 px above the panel's bottom
            // when the drop point is past the visible rows.
            y = Mth.clamp(y, presetListRowsY(PresetDragOrigin.APPLIED, presetAppliedY), presetAppliedY + presetAppliedHeight - 8);
            guiGraphics.fill(presetAppliedX + 8, y - 1, presetAppliedX + presetAppliedWidth - 8, y + 2,
                    -579610625);
        }
        // The available panel highlights only for drags that started in the applied list.
        if (presetDragOrigin == PresetDragOrigin.APPLIED
                && isInside(mouseX, mouseY, presetAvailableX, presetAvailableY, presetAvailableWidth, presetAvailableHeight)) {
            guiGraphics.fill(presetAvailableX + 3, presetAvailableY + 3, presetAvailableX + presetAvailableWidth - 3,
                    presetAvailableY + presetAvailableHeight - 3, 578017279);
        }
    }

    private void renderDraggedPreset(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        if (presetDraggedEntry == null) {
            return;
        }
        // The dragged row matches the row width of the panel it came from (panel width − 12).
        int width = presetDragOrigin == PresetDragOrigin.APPLIED
                ? presetAppliedWidth - 12 : presetAvailableWidth - 12;
        int height = presetListRowHeight() - 4;
        // The grab offsets keep the point where the row was picked up under the cursor.
        int x = mouseX - presetDragOffsetX;
        int y = mouseY - presetDragOffsetY;
        guiGraphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, 1711276032);
        renderPresetRow(guiGraphics, presetDraggedEntry, x, y, width, height, true);
    }

    private enum PresetDragOrigin {
        AVAILABLE,
        APPLIED
    }
}

package com.quavolin.client.config;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Preset screen with an available list and an applied stack. Presets are dragged between them, and
 * the base preset always stays last.
 */
public final class ShineConfigScreen extends FixedScaleScreen {
    private static final Identifier LOGO_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/gui/shine_bare.png");
    private final List<ShinePresetLibrary.Entry> presetEntries = new ArrayList<>();
    private final List<ShinePresetLibrary.Entry> presetStack = new ArrayList<>();
    private float presetPreviewTicks;
    private int selectedPreset;
    private int previousPreset;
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
    private int presetAppliedScroll;
    private ShinePresetLibrary.Entry presetDraggedEntry;
    private PresetDragOrigin presetDragOrigin;
    /**
     * -1 while no drag is in progress.
     */
    private int presetDragIndex = -1;
    private int presetDragOffsetX;
    private int presetDragOffsetY;
    private int presetDragMouseX;
    private int presetDragMouseY;
    private String presetTagFilter = "";

    private enum PresetDragOrigin {
        AVAILABLE,
        APPLIED
    }

    /**
     * Returns true whenever a row was hit, even if no drag starts, so the click is consumed.
     */
    private boolean beginPresetDrag(int mouseX, int mouseY) {
        List<ShinePresetLibrary.Entry> available = availablePresetEntries();
        int availableIndex = presetRowIndex(available, PresetDragOrigin.AVAILABLE,
                presetAvailableX, presetAvailableY, presetAvailableWidth, presetAvailableHeight, mouseX, mouseY);
        if (availableIndex >= 0) {
            ShinePresetLibrary.Entry entry = available.get(availableIndex);
            setSelectedPreset(entry);
            // Invalid presets can be selected for inspection but never dragged into the stack.
            if (!entry.valid()) {
                showLandingMessage("Preset has validation errors");
                return true;
            }
            // Row top = first row y + (index - scroll) * 60. The offset stored from it keeps the
            // grab point under the pointer while dragging.
            int scroll = clampPresetListScroll(PresetDragOrigin.AVAILABLE, available.size(),
                    presetVisibleRows(PresetDragOrigin.AVAILABLE, presetAvailableHeight));
            startPresetDrag(entry, PresetDragOrigin.AVAILABLE, availableIndex, presetAvailableX + 6,
                    presetListRowsY(PresetDragOrigin.AVAILABLE, presetAvailableY)
                            + (availableIndex - scroll) * presetListRowHeight(), mouseX, mouseY);
            return true;
        }

        int appliedIndex = presetRowIndex(presetStack, PresetDragOrigin.APPLIED,
                presetAppliedX, presetAppliedY, presetAppliedWidth, presetAppliedHeight, mouseX, mouseY);
        if (appliedIndex >= 0) {
            ShinePresetLibrary.Entry entry = presetStack.get(appliedIndex);
            // The base preset cannot be dragged out of or within the applied stack.
            if (ShinePresetLibrary.isBasePreset(entry)) {
                setSelectedPreset(entry);
                showLandingMessage("Shine Default always stays at the bottom");
                return true;
            }
            int scroll = clampPresetListScroll(PresetDragOrigin.APPLIED, presetStack.size(),
                    presetVisibleRows(PresetDragOrigin.APPLIED, presetAppliedHeight));
            startPresetDrag(entry, PresetDragOrigin.APPLIED, appliedIndex, presetAppliedX + 6,
                    presetListRowsY(PresetDragOrigin.APPLIED, presetAppliedY)
                            + (appliedIndex - scroll) * presetListRowHeight(), mouseX, mouseY);
            return true;
        }
        return false;
    }

    private void startPresetDrag(ShinePresetLibrary.Entry entry, PresetDragOrigin origin, int index, int rowX, int rowY, int mouseX, int mouseY) {
        presetDraggedEntry = entry;
        presetDragOrigin = origin;
        presetDragIndex = index;
        presetDragOffsetX = mouseX - rowX;
        presetDragOffsetY = mouseY - rowY;
        presetDragMouseX = mouseX;
        presetDragMouseY = mouseY;
        setSelectedPreset(entry);
    }

    private void finishPresetDrag(int mouseX, int mouseY) {
        // The drag fields are copied into locals because clearPresetDrag nulls them before the
        // message below is built.
        ShinePresetLibrary.Entry entry = presetDraggedEntry;
        PresetDragOrigin origin = presetDragOrigin;
        int sourceIndex = presetDragIndex;
        boolean changed = false;
        boolean applyChanged = false;
        // Without an entry and origin no drag is in progress, and only the drag state is reset.
        if (entry != null && origin != null) {
            if (!entry.valid()) {
                clearPresetDrag();
                refreshLandingControls();
                return;
            }
            if (isInside(mouseX, mouseY, presetAppliedX, presetAppliedY, presetAppliedWidth, presetAppliedHeight)) {
                int appliedScroll = clampPresetListScroll(PresetDragOrigin.APPLIED, presetStack.size(),
                        presetVisibleRows(PresetDragOrigin.APPLIED, presetAppliedHeight));
                int targetIndex = clampPresetDropIndexToBase(presetDropIndex(presetAppliedY, presetAppliedHeight,
                        mouseY, presetStack.size(), appliedScroll));
                if (origin == PresetDragOrigin.AVAILABLE) {
                    if (!presetStackContains(entry)) {
                        // The clamp keeps the insert position within 0 to size, so add cannot
                        // throw.
                        presetStack.add(Mth.clamp(targetIndex, 0, presetStack.size()), entry);
                        changed = true;
                        applyChanged = ShinePresetStateManager.isEditLayer(entry);
                    }
                } else if (sourceIndex >= 0 && sourceIndex < presetStack.size()) {
                    ShinePresetLibrary.Entry moving = presetStack.remove(sourceIndex);
                    // Removing the source row shifts every later row up by one, so a gap below it
                    // is one lower afterwards. Example: in a stack of 4, dragging row 1 to gap 3
                    // inserts it at index 2, between the rows that were 2 and 3.
                    if (targetIndex > sourceIndex) {
                        targetIndex--;
                    }
                    presetStack.add(Mth.clamp(targetIndex, 0, presetStack.size()), moving);
                    changed = true;
                }
            } else if (origin == PresetDragOrigin.APPLIED && isInside(mouseX, mouseY, presetAvailableX, presetAvailableY, presetAvailableWidth, presetAvailableHeight)
                    && sourceIndex >= 0 && sourceIndex < presetStack.size()) {
                presetStack.remove(sourceIndex);
                changed = true;
                applyChanged = ShinePresetStateManager.isEditLayer(entry);
            }
            // Both lists change size after a move: an entry added to the stack also leaves the
            // available list. Their scroll offsets are re-clamped so neither points past its end.
            normalizePresetStack();
            clampPresetListScroll(PresetDragOrigin.AVAILABLE, availablePresetEntries().size(),
                    presetVisibleRows(PresetDragOrigin.AVAILABLE, presetAvailableHeight));
            clampPresetListScroll(PresetDragOrigin.APPLIED, presetStack.size(),
                    presetVisibleRows(PresetDragOrigin.APPLIED, presetAppliedHeight));
            clearPresetDrag();
            // Adding or removing an edit layer is saved and applied right away
            if (changed && applyChanged) {
                // List.copyOf hands over an unmodifiable snapshot, so later drags don't change
                // what was saved.
                ShinePresetStateManager.saveAndApplyStack(List.copyOf(presetStack));
                rebuildChunks();
                reloadPresetEntries();
                showLandingMessage(origin == PresetDragOrigin.AVAILABLE ? "Applied " + entry.name() : "Removed " + entry.name());
            }
            refreshLandingControls();
            return;
        }
        clearPresetDrag();
    }

    private void clearPresetDrag() {
        presetDraggedEntry = null;
        presetDragOrigin = null;
        presetDragIndex = -1;
        presetDragOffsetX = 0;
        presetDragOffsetY = 0;
    }

    private int presetRowIndex(List<ShinePresetLibrary.Entry> entries, PresetDragOrigin origin, int x, int y, int width, int height, int mouseX, int mouseY) {
        int rowHeight = presetListRowHeight();
        int rowsY = presetListRowsY(origin, y);
        int maxRows = presetVisibleRows(origin, height);
        int scroll = clampPresetListScroll(origin, entries.size(), maxRows);
        // Only rows that hold entries take clicks. Example: 5 entries, scroll 3, room for 4 rows
        // gives a hit area 2 rows tall, so a click below the last entry returns -1.
        int visibleRows = Math.min(Math.max(0, entries.size() - scroll), maxRows);
        if (!isInside(mouseX, mouseY, x + 6, rowsY, width - 12, visibleRows * rowHeight)) {
            return -1;
        }
        int index = scroll + ((mouseY - rowsY) / rowHeight);
        return index >= 0 && index < entries.size() ? index : -1;
    }

    private int presetDropIndex(int y, int height, int mouseY, int size, int scroll) {
        int rowHeight = presetListRowHeight();
        int rowsY = presetListRowsY(PresetDragOrigin.APPLIED, y);
        // Snap to the nearest gap between rows
        int visibleIndex = (mouseY - rowsY + rowHeight / 2) / rowHeight;
        // A pointer below the last visible row still drops into the gap after it. The scroll
        // offset then turns the visible gap into a stack index no larger than the stack size.
        visibleIndex = Mth.clamp(visibleIndex, 0, presetVisibleRows(PresetDragOrigin.APPLIED, height));
        return Mth.clamp(scroll + visibleIndex, 0, size);
    }

    private boolean scrollPresetList(int mouseX, int mouseY, double verticalAmount) {
        // A negative wheel amount scrolls one row toward the end of the list, a positive one
        // toward the start.
        int direction = verticalAmount < 0.0D ? 1 : -1;
        if (isInside(mouseX, mouseY, presetAvailableX, presetAvailableY, presetAvailableWidth, presetAvailableHeight)) {
            List<ShinePresetLibrary.Entry> available = availablePresetEntries();
            presetAvailableScroll = scrollPresetListValue(presetAvailableScroll, available.size(),
                    presetVisibleRows(PresetDragOrigin.AVAILABLE, presetAvailableHeight), direction);
            return true;
        }
        if (isInside(mouseX, mouseY, presetAppliedX, presetAppliedY, presetAppliedWidth, presetAppliedHeight)) {
            presetAppliedScroll = scrollPresetListValue(presetAppliedScroll, presetStack.size(),
                    presetVisibleRows(PresetDragOrigin.APPLIED, presetAppliedHeight), direction);
            return true;
        }
        return false;
    }

    private int scrollPresetListValue(int current, int size, int visibleRows, int direction) {
        // Example: 7 entries with 3 visible allow offsets 0 to 4.
        return Mth.clamp(current + direction, 0, Math.max(0, size - visibleRows));
    }

    /**
     * Clamps and writes the offset back, so hit tests and rendering also repair a stale offset.
     * The range is 0 to size - visibleRows, and 0 when everything fits.
     */
    private int clampPresetListScroll(PresetDragOrigin origin, int size, int visibleRows) {
        int value = Mth.clamp(presetListScroll(origin), 0, Math.max(0, size - visibleRows));
        setPresetListScroll(origin, value);
        return value;
    }

    private int presetListScroll(PresetDragOrigin origin) {
        return origin == PresetDragOrigin.APPLIED ? presetAppliedScroll : presetAvailableScroll;
    }

    private void setPresetListScroll(PresetDragOrigin origin, int value) {
        if (origin == PresetDragOrigin.APPLIED) {
            presetAppliedScroll = value;
        } else {
            presetAvailableScroll = value;
        }
    }

    private void renderPresetListScrollbar(GuiGraphicsExtractor guiGraphics, PresetDragOrigin origin, int size, int x, int y, int width, int height, int visibleRows) {
        int maxScroll = Math.max(0, size - visibleRows);
        // Returning when nothing can scroll keeps maxScroll and size above zero for the divisions
        // below.
        if (maxScroll <= 0) {
            return;
        }
        int scroll = clampPresetListScroll(origin, size, visibleRows);
        int rowsY = presetListRowsY(origin, y);
        int rowsHeight = height - 18;
        int trackY = rowsY;
        int trackHeight = Math.max(12, rowsHeight - (rowsY - y));
        // Handle height is proportional to the visible share, at least 14 pixels. Example: a
        // 200-pixel track with 3 of 12 rows visible gives 50. At scroll 4 of 9 the handle sits
        // round(150 * 4 / 9) = 67 pixels down.
        int handleHeight = Math.max(14, Math.round(trackHeight * (visibleRows / (float) size)));
        int handleTravel = Math.max(1, trackHeight - handleHeight);
        int handleY = trackY + Math.round(handleTravel * (scroll / (float) maxScroll));
        int scrollbarX = x + width - 6;
        guiGraphics.fill(scrollbarX, trackY, scrollbarX + 2, y + rowsHeight, 0x335B6C7D);
        guiGraphics.fill(scrollbarX - 1, handleY, scrollbarX + 3, handleY + handleHeight, 0xAA73D7FF);
    }

    private boolean hasInvalidPresetEntries() {
        for (ShinePresetLibrary.Entry entry : presetEntries) {
            if (entry != null && !entry.valid()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasValidPresetStack() {
        for (ShinePresetLibrary.Entry entry : presetStack) {
            if (entry != null && entry.valid()) {
                return true;
            }
        }
        return false;
    }

    private List<ShinePresetLibrary.Entry> availablePresetEntries() {
        List<ShinePresetLibrary.Entry> available = new ArrayList<>();
        for (ShinePresetLibrary.Entry entry : presetEntries) {
            if (!presetStackContains(entry) && matchesPresetTagFilter(entry)) {
                available.add(entry);
            }
        }
        return available;
    }

    private List<String> presetFilterTags() {
        // Keyed by the normalized tag, so spellings that differ only in case, dashes, underscores
        // or spacing collapse into one. The first spelling seen is kept, in first-seen order.
        LinkedHashMap<String, String> tags = new LinkedHashMap<>();
        for (ShinePresetLibrary.Entry entry : presetEntries) {
            // Edit layers and the base preset add no filter tags.
            if (entry == null || ShinePresetStateManager.isEditLayer(entry) || ShinePresetLibrary.isBasePreset(entry)) {
                continue;
            }
            for (String tag : presetFilterLabels(entry)) {
                String normalized = normalizedPresetTag(tag);
                if (!normalized.isBlank()) {
                    tags.putIfAbsent(normalized, tag.trim());
                }
            }
        }
        return List.copyOf(tags.values());
    }

    private void ensurePresetTagFilterValid() {
        if (presetTagFilter == null || presetTagFilter.isBlank()) {
            return;
        }
        for (String tag : presetFilterTags()) {
            if (presetTagEquals(presetTagFilter, tag)) {
                return;
            }
        }
        // A filter whose tag no longer exists is dropped, and the available list returns to the
        // top.
        presetTagFilter = "";
        presetAvailableScroll = 0;
    }

    private boolean matchesPresetTagFilter(ShinePresetLibrary.Entry entry) {
        if (presetTagFilter == null || presetTagFilter.isBlank()) {
            return true;
        }
        for (String tag : presetFilterLabels(entry)) {
            if (presetTagEquals(presetTagFilter, tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A filter can match a tag, a listed change or the source-kind label.
     */
    private List<String> presetFilterLabels(ShinePresetLibrary.Entry entry) {
        if (entry == null) {
            return List.of();
        }
        List<String> labels = new ArrayList<>();
        if (!entry.tags().isEmpty()) {
            labels.addAll(entry.tags());
        }
        if (!entry.changes().isEmpty()) {
            labels.addAll(entry.changes());
        }
        if (entry.sourceKind() == ShinePresetLibrary.SourceKind.CREATOR_PACK) {
            labels.add("Creator pack");
        } else if (entry.sourceKind() == ShinePresetLibrary.SourceKind.RESOURCE_PRESET) {
            labels.add("Resource pack");
        }
        return labels;
    }

    private static boolean presetTagEquals(String first, String second) {
        return normalizedPresetTag(first).equals(normalizedPresetTag(second));
    }

    /**
     * Example: " Night_Sky-Vibes " becomes "night sky vibes". Locale.ROOT keeps lowercasing
     * independent of the user's locale.
     */
    private static String normalizedPresetTag(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
                .replace('-', ' ')
                .replace('_', ' ')
                .replaceAll("\\s+", " ");
    }

    private boolean presetStackContains(ShinePresetLibrary.Entry entry) {
        for (ShinePresetLibrary.Entry candidate : presetStack) {
            if (samePresetEntry(candidate, entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries are the same when their ids match. A null never matches anything.
     */
    private boolean samePresetEntry(ShinePresetLibrary.Entry first, ShinePresetLibrary.Entry second) {
        return first != null && second != null && first.id().equals(second.id());
    }

    /**
     * Stores an index into the full preset list, not the filtered one. An entry not found there
     * leaves the selection unchanged. The pulse only restarts when the selection moves.
     */
    private void setSelectedPreset(ShinePresetLibrary.Entry entry) {
        for (int i = 0; i < presetEntries.size(); i++) {
            if (samePresetEntry(presetEntries.get(i), entry)) {
                if (i != selectedPreset) {
                    presetSelectionPulseTicks = 10;
                }
                previousPreset = selectedPreset;
                selectedPreset = i;
                return;
            }
        }
    }

    private int presetListRowsY(PresetDragOrigin origin, int panelY) {
        // The available panel gets 22 extra pixels of header when there are tag filters to show.
        return panelY + (origin == PresetDragOrigin.AVAILABLE && !presetFilterTags().isEmpty() ? 60 : 38);
    }

    private int presetVisibleRows(PresetDragOrigin origin, int panelHeight) {
        int header = origin == PresetDragOrigin.AVAILABLE && !presetFilterTags().isEmpty() ? 62 : 40;
        // Never fewer than one row, even in a panel shorter than the header. Example: a 300-pixel
        // panel with a 40-pixel header fits 260 / 60 = 4 rows.
        return Math.max(1, (panelHeight - header) / presetListRowHeight());
    }

    private static int presetListRowHeight() {
        return 60;
    }

    private void renderPresetStaticThumbnail(GuiGraphicsExtractor guiGraphics, ShinePresetLibrary.Entry preset, int x, int y, int width, int height) {
        guiGraphics.fill(x, y, x + width, y + height, 0xFF05070B);
        // Only a present but invalid preset gets the warning thumbnail. A null preset goes through
        // the normal image path.
        if (preset != null && !preset.valid()) {
            renderInvalidPresetThumbnail(guiGraphics, x, y, width, height);
            return;
        }
        List<Identifier> images = presetImageIdentifiers(preset);
        guiGraphics.enableScissor(x, y, x + width, y + height);
        if (images.isEmpty()) {
            renderPresetLogoFallback(guiGraphics, x, y, width, height);
        } else {
            renderPresetImageFrame(guiGraphics, images.get(0), x, y, width, height, 0.5F, 1.0F);
        }
        guiGraphics.disableScissor();
        guiGraphics.fill(x, y, x + width, y + 1, 0x668FA9BC);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, 0x668FA9BC);
        guiGraphics.fill(x, y, x + 1, y + height, 0x668FA9BC);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, 0x668FA9BC);
    }

    private void renderInvalidPresetThumbnail(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        guiGraphics.fillGradient(x, y, x + width, y + height, 0xFF2A1010, 0xFF05070B);
        int centerX = x + width / 2;
        int centerY = y + height / 2;
        // The badge is a fifth of the smaller side, kept between 34 and 48. Example: 200 by 150
        // gives 30, raised to 34.
        int badgeSize = Mth.clamp(Math.min(width, height) / 5, 34, 48);
        int badgeX = centerX - badgeSize / 2;
        int badgeY = centerY - badgeSize / 2;
        int badgeRight = badgeX + badgeSize;
        int badgeBottom = badgeY + badgeSize;
        guiGraphics.fill(badgeX, badgeY, badgeRight, badgeBottom, 0xAA180B0B);
        guiGraphics.fill(badgeX, badgeY, badgeRight, badgeY + 1, 0xCCFF5A5A);
        guiGraphics.fill(badgeX, badgeBottom - 1, badgeRight, badgeBottom, 0x88FF5A5A);
        guiGraphics.fill(badgeX, badgeY, badgeX + 1, badgeBottom, 0x88FF5A5A);
        guiGraphics.fill(badgeRight - 1, badgeY, badgeRight, badgeBottom, 0x88FF5A5A);
        // The "!" glyph is scaled with the badge so it fills about the same share at any badge
        // size.
        float scale = badgeSize / 12.0F;
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(centerX, centerY - 1.0F);
        guiGraphics.pose().scale(scale);
        guiGraphics.centeredText(this.font, "!", 0, -this.font.lineHeight / 2, 0xFFFFD6D6);
        guiGraphics.pose().popMatrix();
        guiGraphics.fill(x, y, x + width, y + 1, 0xAAFF5A5A);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, 0x66FF5A5A);
        guiGraphics.fill(x, y, x + 1, y + height, 0x66FF5A5A);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, 0x66FF5A5A);
    }

    private void renderPresetCinematicPreview(GuiGraphicsExtractor guiGraphics, ShinePresetLibrary.Entry preset, int x, int y, int width, int height) {
        guiGraphics.fill(x, y, x + width, y + height, 0xFF05070B);
        List<Identifier> images = presetImageIdentifiers(preset);
        if (images.isEmpty()) {
            guiGraphics.enableScissor(x, y, x + width, y + height);
            renderPresetLogoFallback(guiGraphics, x, y, width, height);
            guiGraphics.disableScissor();
            renderPresetPreviewBorder(guiGraphics, x, y, width, height);
            return;
        }

        // Each image is shown for frameTicks, panning slowly, and crossfades into the next one
        int frameTicks = 100;
        float crossfadeTicks = 42.0F;
        float totalTicks = frameTicks + crossfadeTicks;
        // Pan range scales with the cycle length. 0.4 * 142 / 274 is about 0.207, so the pan runs
        // from about 0.396 to 0.604 of the image.
        float imagePanScale = 0.4F * (totalTicks / 274.0F);
        float start = 0.5F - imagePanScale * 0.5F;
        float previewTick = presetPreviewTicks % frameTicks;
        // Blend stays 0 until tick 58 (100 - 42) of each 100-tick frame, then eases up to 1 at
        // tick 100, when the index moves on.
        float blend = easeInOut(Mth.clamp((previewTick - (frameTicks - crossfadeTicks)) / crossfadeTicks, 0.0F, 1.0F));
        // The current image keeps panning from where it was while it faded in. As the next image
        // it covered progress 0 to 42/142, so here it resumes at (tick + 42) / 142.
        float currentPan = presetPreviewPan((previewTick + crossfadeTicks) / totalTicks, start, imagePanScale);
        float nextPan = presetPreviewPan(Math.max(0.0F, previewTick - (frameTicks - crossfadeTicks)) / totalTicks, start, imagePanScale);
        // floorMod keeps the index non-negative. The index advances every 100 ticks and wraps
        // around the image list.
        int currentIndex = Math.floorMod((int) (presetPreviewTicks / frameTicks), images.size());
        int nextIndex = (currentIndex + 1) % images.size();

        guiGraphics.enableScissor(x, y, x + width, y + height);
        renderPresetImageFrame(guiGraphics, images.get(currentIndex), x, y, width, height, currentPan, 1.0F - blend);
        // A next frame at almost zero opacity is not drawn.
        if (blend > 0.01F) {
            renderPresetImageFrame(guiGraphics, images.get(nextIndex), x, y, width, height, nextPan, blend);
        }
        guiGraphics.disableScissor();
        renderPresetPreviewBorder(guiGraphics, x, y, width, height);
    }

    private void renderPresetLogoFallback(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        guiGraphics.fill(x, y, x + width, y + height, 0xFF000000);
        // The logo takes 62% of the smaller side, kept between 20 and 128 pixels. Example: 100 by
        // 80 gives 50.
        int logoSize = Math.max(20, Math.min(128, Math.round(Math.min(width, height) * 0.62F)));
        int logoX = x + (width - logoSize) / 2;
        int logoY = y + (height - logoSize) / 2;
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, LOGO_TEXTURE, logoX, logoY, 0.0F, 0.0F, logoSize, logoSize, 512, 512, 512, 512);
    }

    private static void renderPresetPreviewBorder(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        guiGraphics.fill(x, y, x + width, y + 1, 0x668FA9BC);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, 0x668FA9BC);
        guiGraphics.fill(x, y, x + 1, y + height, 0x668FA9BC);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, 0x668FA9BC);
    }

    private static float presetPreviewPan(float progress, float start, float imagePanScale) {
        return start + Mth.clamp(progress, 0.0F, 1.0F) * imagePanScale;
    }

}

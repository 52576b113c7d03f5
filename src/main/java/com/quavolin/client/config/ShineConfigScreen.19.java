package com.quavolin.client.config;

import com.quavolin.BloomMod;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;

public final class ShineConfigScreen extends FixedScaleScreen {
    private final Screen parent;

    private static final class ExportPresetScreen extends FixedScaleScreen {
        private final ShineConfigScreen parent;
        private EditBox nameBox;
        private EditBox authorBox;
        private EditBox descriptionBox;
        private final List<Path> imageFiles = new ArrayList<>();
        private boolean includeBloom = true;
        private boolean includeBloomMasks = true;
        private boolean includeRimLight = true;
        private boolean includeShading = true;
        private boolean includeColoredLight = true;
        private boolean includeWorldSettings = true;
        private boolean includeFogFx = true;
        private boolean includeMist = true;
        private boolean includeLavaParticles = true;
        private boolean includeWeather = true;
        private boolean includePassiveParticles = true;
        private boolean includeInteractive = true;
        private boolean includeBiomeOverrides = true;
        private boolean includeCameraEffects = true;
        /**
         * -1 means no drag is in progress. imageDropTargetIndex uses -1 for no target.
         */
        private int draggedImageIndex = -1;
        private int imageDropTargetIndex = -1;
        private int imageDragMouseX;
        private int imageDragMouseY;
        private int imageDragOffsetX;
        private int imageDragOffsetY;
        private String status = "";

        private void addCategoryTile(
            String title,
            String description,
            int x,
            int y,
            int width,
            int height,
            int accent,
            BooleanSupplier value,
            Runnable toggle
        ) {
            // The button is an inner class of the owning screen, so it is created against that
            // screen instance.
            this.addRenderableWidget(this.parent.new ExportCategoryButton(x, y, width, height, title, description, accent, value, toggle));
        }

        // Two side-by-side panels, centered and clamped to the screen size.
        private ExportLayout layout()
        {
            // Example: a 900x500 screen gives totalWidth 806, leftWidth min(338, 396) = 338,
            // rightWidth 806 - 338 - 14 = 454 and x = 47. A 400-wide screen gives totalWidth 364
            // and two 175-wide panels.
            int totalWidth = Math.min(806, this.width - 36);
            int gap = 14;
            int leftWidth = Math.min(338, (totalWidth - gap) / 2);
            int rightWidth = totalWidth - leftWidth - gap;
            int x = (this.width - totalWidth) / 2;
            // Top stays between 30 and 42. For a height of 500, 250 - 208 = 42 is used.
            int top = Math.max(30, Math.min(42, this.height / 2 - 208));
            // Leaves 58 pixels under the panels for the status line. At height 500 this gives
            // min(390, 400) = 390.
            int height = Math.min(390, this.height - top - 58);
            return new ExportLayout(x, top, leftWidth, gap, rightWidth, height);
        }

        private void chooseImages()
        {
            Path origin = this.imageFiles.isEmpty() || this.imageFiles.get(0).getParent() == null
                ? FabricLoader.getInstance().getConfigDir()
                : this.imageFiles.get(0).getParent();
            this.status = "Choose up to 5 preview images";
            // The dialog reports back later. Each result is posted to the client thread with
            // execute, so imageFiles and status only change on the thread that renders and handles
            // clicks.
            NativeFileDialogs.openFiles("Choose Preset Preview Images", origin, "Images (*.png, *.jpg)", "*.png", "*.jpg", "*.jpeg")
                .thenAccept(paths -> Minecraft.getInstance().execute(() -> {
                    // An empty result counts as a cancel, and the previous selection is kept.
                    if (paths.isEmpty()) {
                        this.status = "Image selection cancelled";
                        return;
                    }
                    // Any non-empty result replaces the old list. If every path is filtered out,
                    // the list ends up empty and the status reads "0 preview images selected".
                    this.imageFiles.clear();
                    // Drops nulls and paths whose extension presetImageExtension rejects, and
                    // stores absolute normalized paths. Files are ordered by file name ignoring
                    // case, with the full path breaking ties, so "A.png" in one folder comes
                    // before "b.png" in another.
                    List<Path> orderedPaths = paths.stream()
                        .filter(path -> path != null && ShineConfigScreen.presetImageExtension(path) != null)
                        .map(path -> path.toAbsolutePath().normalize())
                        .sorted((left, right) -> {
                            String leftName = left.getFileName() == null ? left.toString() : left.getFileName().toString();
                            String rightName = right.getFileName() == null ? right.toString() : right.getFileName().toString();
                            int nameOrder = String.CASE_INSENSITIVE_ORDER.compare(leftName, rightName);
                            return nameOrder != 0 ? nameOrder : left.toString().compareToIgnoreCase(right.toString());
                        })
                        .toList();
                    for (Path path : orderedPaths) {
                        // At most five images are kept; the rest are dropped in sorted order.
                        if (this.imageFiles.size() >= 5) {
                            break;
                        }
                        this.imageFiles.add(path);
                    }
                    // Counts images after filtering, so the "first 5" message appears only when
                    // more than five usable images were chosen.
                    this.status = orderedPaths.size() > 5
                        ? "Using first 5 preview images"
                        : this.imageFiles.size() + " preview image" + (this.imageFiles.size() == 1 ? "" : "s") + " selected";
                }))
                .exceptionally(throwable -> {
                    Minecraft.getInstance().execute(() -> this.status = "Image selection failed");
                    BloomMod.LOGGER.error("Failed to choose Shine preset preview images.", throwable);
                    return null;
                });
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent clickEvent, boolean bl) {
            // Only a left click on a slot that holds an image starts a drag. Clicks on empty slots
            // or elsewhere go to the widgets.
            if (clickEvent.button() == 0) {
                // Converted with fixedMouseX/Y so the point is in the same space as the
                // layout-derived slot bounds.
                int mouseX = (int)this.fixedMouseX(clickEvent.x());
                int mouseY = (int)this.fixedMouseY(clickEvent.y());
                int imageIndex = this.imageSlotAt(mouseX, mouseY);
                if (imageIndex >= 0 && imageIndex < this.imageFiles.size()) {
                    ExportPresetScreen.ImageSlotBounds slot = this.imageSlotBounds(imageIndex);
                    this.draggedImageIndex = imageIndex;
                    this.imageDropTargetIndex = imageIndex;
                    this.imageDragMouseX = mouseX;
                    this.imageDragMouseY = mouseY;
                    // The grab offset keeps the ghost anchored where the thumbnail was picked up
                    // instead of snapping its corner to the cursor.
                    this.imageDragOffsetX = mouseX - slot.x();
                    this.imageDragOffsetY = mouseY - slot.y();
                    return true;
                }

            }
            return super.mouseClicked(clickEvent, bl);
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent dragEvent, double offsetX, double offsetY) {
            // While a drag is active every drag event is consumed, so widgets under the cursor
            // don't react.
            if (this.draggedImageIndex >= 0) {
                this.imageDragMouseX = (int)this.fixedMouseX(dragEvent.x());
                this.imageDragMouseY = (int)this.fixedMouseY(dragEvent.y());
                int targetIndex = this.imageSlotAt(this.imageDragMouseX, this.imageDragMouseY);
                // -1 means no valid drop target, either because the cursor is outside the slots or
                // over an empty one.
                this.imageDropTargetIndex = targetIndex >= 0 && targetIndex < this.imageFiles.size() ? targetIndex : -1;
                return true;
            }
            return super.mouseDragged(dragEvent, offsetX, offsetY);
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent clickEvent) {
            // A release always ends the drag and is consumed, even when dropped outside any slot.
            if (this.draggedImageIndex >= 0) {
                int targetIndex = this.imageSlotAt((int)this.fixedMouseX(clickEvent.x()), (int)this.fixedMouseY(clickEvent.y()));
                // This is a swap, not an insert. Dragging slot 1 onto slot 3 turns [A, B, C] into
                // [C, B, A].
                if (targetIndex >= 0 && targetIndex < this.imageFiles.size() && targetIndex != this.draggedImageIndex) {
                    // Swap the dragged image with the one in the drop slot.
                    Path displaced = this.imageFiles.set(this.draggedImageIndex, this.imageFiles.get(targetIndex));
                    this.imageFiles.set(targetIndex, displaced);
                    this.status = "Preview images reordered";
                }
                this.draggedImageIndex = -1;
                this.imageDropTargetIndex = -1;
                this.imageDragOffsetX = 0;
                this.imageDragOffsetY = 0;
                return true;
            }
            return super.mouseReleased(clickEvent);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float deltaTicks) {
            // Draw order matters. Backgrounds, panels and labels come first, then super draws the
            // widgets, then the drag ghost so it floats above them, and the status line comes
            // last.
            guiGraphics.fill(0, 0, this.width, this.height, -1442840576);
            guiGraphics.fillGradient(0, 0, this.width, 56, -1442511093, 0);
            guiGraphics.fillGradient(0, this.height - 72, this.width, this.height, 0, -1157298421);
            ExportLayout layout = this.layout();
            int leftContentX = layout.leftX() + 14;
            int rightContentX = layout.rightX() + 14;
            int leftContentWidth = layout.leftWidth() - 28;
            int rightContentWidth = layout.rightWidth() - 28;
            guiGraphics.centeredText(this.font, this.title, this.width / 2, 12, -1);
            ShineConfigScreen.ExportPresetScreen.drawExportPanel(guiGraphics, layout.leftX(), layout.top(), layout.leftWidth(), layout.height(), -9185281);
            ShineConfigScreen.ExportPresetScreen.drawExportPanel(guiGraphics, layout.rightX(), layout.top(), layout.rightWidth(), layout.height(), -10645);
            guiGraphics.text(this.font, "Details", leftContentX, layout.top() + 14, -3132, false);
            guiGraphics.text(this.font, "Name", leftContentX, layout.top() + 36, -4342339, false);
            guiGraphics.text(this.font, "Author", leftContentX, layout.top() + 74, -4342339, false);
            guiGraphics.text(this.font, "Description", leftContentX, layout.top() + 112, -4342339, false);
            guiGraphics.text(this.font, "Preview images", leftContentX, layout.top() + 150, -3132, false);
            this.renderImageDropZone(guiGraphics, leftContentX, layout.top() + 164, leftContentWidth, 76);
            guiGraphics.text(this.font, this.selectedImageSummary(leftContentWidth), leftContentX, layout.top() + 282, -6313291, false);
            guiGraphics.text(this.font, "Preset card", rightContentX, layout.top() + 14, -3132, false);
            this.renderPresetPreviewCard(guiGraphics, rightContentX, layout.top() + 30, rightContentWidth, 82);
            guiGraphics.text(this.font, "Quick select", rightContentX, layout.top() + 114, -4342339, false);
            guiGraphics.text(this.font, "Include sections", rightContentX, layout.top() + 149, -3132, false);
            guiGraphics.text(
                this.font,
                this.selectedCategorySummary(),
                layout.rightX() + layout.rightWidth() - 14 - this.font.width(this.selectedCategorySummary()),
                layout.top() + 149,
                -6559528,
                false
            );
            super.extractRenderState(guiGraphics, mouseX, mouseY, deltaTicks);
            this.renderImageDragGhost(guiGraphics);
            if (!this.status.isBlank()) {
                // The colour depends on the message text. Any status containing "failed", such as
                // "Export failed", uses the warning colour.
                int color = this.status.toLowerCase().contains("failed") ? -30070 : -3132;
                guiGraphics.centeredText(this.font, ShineConfigScreen.trimToWidth(this.font, this.status, this.width - 40), this.width / 2, this.height - 48, color);
            }

        }

        private String selectedImageSummary(int maxWidth)
        {
            if (this.imageFiles.isEmpty()) {
                return "No preview images selected";
            } else {
                List<String> names = new ArrayList<>();
                for (Path path : this.imageFiles) {
                    names.add(path.getFileName() == null ? path.toString() : path.getFileName().toString());
                }

                // Trimmed to the panel width because the joined file names can be arbitrarily
                // long.
                return ShineConfigScreen.trimToWidth(this.font, this.imageFiles.size() + "/5 selected: " + String.join(", ", names), maxWidth);
            }
        }

        private String selectedCategorySummary()
        {
            // 14 is the number of include flags. It must stay in step with selectedCategoryCount,
            // setAll, the presets and currentOptions.
            return this.selectedCategoryCount() + "/14 selected";
        }

        private int selectedCategoryCount()
        {
            int count = 0;
            if (this.includeBloom) {
                count++;
            }
            if (this.includeBloomMasks) {
                count++;
            }
            if (this.includeRimLight) {
                count++;
            }
            if (this.includeShading) {
                count++;
            }
            if (this.includeColoredLight) {
                count++;
            }
            if (this.includeWorldSettings) {
                count++;
            }
            if (this.includeFogFx) {
                count++;
            }
            if (this.includeMist) {
                count++;
            }
            if (this.includeLavaParticles) {
                count++;
            }
            if (this.includeWeather) {
                count++;
            }
            if (this.includePassiveParticles) {
                count++;
            }
            if (this.includeInteractive) {
                count++;
            }
            if (this.includeBiomeOverrides) {
                count++;
            }
            if (this.includeCameraEffects) {
                count++;
            }
            return count;
        }

        /**
         * Also overwrites status. The preset methods call this first and then replace the message.
         */
        private void setAll(boolean enabled)
        {
            this.includeBloom = enabled;
            this.includeBloomMasks = enabled;
            this.includeRimLight = enabled;
            this.includeShading = enabled;
            this.includeColoredLight = enabled;
            this.includeWorldSettings = enabled;
            this.includeFogFx = enabled;
            this.includeMist = enabled;
            this.includeLavaParticles = enabled;
            this.includeWeather = enabled;
            this.includePassiveParticles = enabled;
            this.includeInteractive = enabled;
            this.includeBiomeOverrides = enabled;
            this.includeCameraEffects = enabled;
            this.status = enabled ? "All preset sections selected" : "All preset sections cleared";
        }

        private void setVisualsPreset()
        {
            // Clearing everything first makes each preset an exact set of sections rather than
            // adding to the current selection.
            this.setAll(false);
            this.includeBloom = true;
            this.includeBloomMasks = true;
            this.includeRimLight = true;
            this.includeShading = true;
            this.includeColoredLight = true;
            this.includeWorldSettings = true;
            this.includeCameraEffects = true;
            this.status = "Visual preset sections selected";
        }

        private void setParticlesPreset()
        {
            this.setAll(false);
            this.includeFogFx = true;
            this.includeMist = true;
            this.includeLavaParticles = true;
            this.includeWeather = true;
            this.includePassiveParticles = true;
            this.includeInteractive = true;
            this.status = "Particle preset sections selected";
        }

        private void setWorldPreset()
        {
            this.setAll(false);
            this.includeWorldSettings = true;
            this.includeWeather = true;
            this.includeBiomeOverrides = true;
            this.includeCameraEffects = true;
            this.status = "World preset sections selected";
        }

        private void renderImageDropZone(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height)
        {
            guiGraphics.fill(x, y, x + width, y + height, -1509290218);
            guiGraphics.fill(x, y, x + width, y + 1, 1720691132);
            guiGraphics.fill(x, y + height - 1, x + width, y + height, 1430079060);
            guiGraphics.fill(x, y, x + 1, y + height, 1720691132);
            guiGraphics.fill(x + width - 1, y, x + width, y + height, 1430079060);
            int slotGap = 6;
            // Five slots with four 6-pixel gaps and 12 pixels of margin on each side. For a
            // 310-wide zone this gives (310 - 24 - 24) / 5 = 52, using integer division.
            int slotWidth = (width - 24 - slotGap * 4) / 5;
            int slotY = y + 18;
            for (int i = 0; i < 5; i++) {
                int slotX = x + 12 + i * (slotWidth + slotGap);
                boolean filled = i < this.imageFiles.size();
                boolean dragged = i == this.draggedImageIndex;
                // The target is highlighted only during a drag and never on the slot being
                // dragged.
                boolean dropTarget = this.draggedImageIndex >= 0 && i == this.imageDropTargetIndex && !dragged;
                // Accent priority is drop target, then dragged slot, then filled slot, then empty
                // slot.
                int accent = dropTarget ? -6294859 : (dragged ? -10645 : (filled ? -9185281 : -8681579));
                guiGraphics.fill(slotX, slotY, slotX + slotWidth, slotY + 36, filled ? -15722718 : 1428170290);
                // The dragged slot is left blank with a bar, and its image is drawn by the ghost
                // instead.
                if (filled && !dragged) {
                    this.renderExportImage(guiGraphics, this.imageFiles.get(i), slotX + 1, slotY + 1, slotWidth - 2, 34);
                }

                if (dragged) {
                    guiGraphics.fill(slotX + 2, slotY + 2, slotX + slotWidth - 2, slotY + 34, -1441328373);
                    guiGraphics.fill(slotX + 5, slotY + 17, slotX + slotWidth - 5, slotY + 19, -1996499349);
                } else if (dropTarget) {
                    guiGraphics.fill(slotX + 1, slotY + 1, slotX + slotWidth - 1, slotY + 35, 1430572151);
                }

                guiGraphics.fill(slotX, slotY, slotX + slotWidth, slotY + 1, ShineConfigScreen.alphaColor(accent, filled ? 0.8F : 0.28F));
                guiGraphics.fill(slotX, slotY, slotX + 1, slotY + 36, ShineConfigScreen.alphaColor(accent, filled ? 0.65F : 0.25F));
                guiGraphics.fill(slotX + slotWidth - 1, slotY, slotX + slotWidth, slotY + 36, ShineConfigScreen.alphaColor(-12761516, 0.55F));
                if (filled) {
                    guiGraphics.fill(slotX + 3, slotY + 3, slotX + 14, slotY + 14, -872085749);
                    guiGraphics.centeredText(this.font, Integer.toString(i + 1), slotX + 8, slotY + 5, -1);
                } else {
                    guiGraphics.centeredText(this.font, "+", slotX + slotWidth / 2, slotY + 14, -8418154);
                }

            }
            guiGraphics.centeredText(
                this.font,
                this.imageFiles.isEmpty()
                    ? "No preview images selected"
                    : this.imageFiles.size() + " preview image" + (this.imageFiles.size() == 1 ? "" : "s") + " \u00b7 drag to reorder",
                x + width / 2,
                y + 58,
                this.imageFiles.isEmpty() ? -8418154 : -6559528
            );
        }

        /**
         * Returns the first slot containing the point, or -1. Bounds are half-open, and empty
         * slots are also returned, so callers compare the result against imageFiles.size().
         */
        private int imageSlotAt(int mouseX, int mouseY)
        {
            for (int i = 0; i < 5; i++) {
                ExportPresetScreen.ImageSlotBounds slot = this.imageSlotBounds(i);
                if (mouseX >= slot.x() && mouseX < slot.x() + slot.width() && mouseY >= slot.y() && mouseY < slot.y() + slot.height()) {
                    return i;
                }
            }

            return -1;
        }

        // Mirrors the slot geometry used by renderImageDropZone.
        private ExportPresetScreen.ImageSlotBounds imageSlotBounds(int index)
        {
            // The offsets 14, 164 and 28 must match the drop-zone arguments in extractRenderState,
            // and the slot y offset of 18 and height of 36 must match renderImageDropZone.
            // Otherwise clicks and drops hit the wrong slot.
            ExportLayout layout = this.layout();
            int zoneX = layout.leftX() + 14;
            int zoneY = layout.top() + 164;
            int zoneWidth = layout.leftWidth() - 28;
            int slotGap = 6;
            int slotWidth = (zoneWidth - 24 - slotGap * 4) / 5;
            return new ExportPresetScreen.ImageSlotBounds(zoneX + 12 + index * (slotWidth + slotGap), zoneY + 18, slotWidth, 36);
        }

        private void renderExportImage(GuiGraphicsExtractor guiGraphics, Path path, int x, int y, int width, int height)
        {
            // A null texture gets a flat placeholder. Otherwise the frame is scissored so it
            // cannot draw outside the slot.
            Identifier texture = this.parent.registerPresetPreviewTexture(path);
            if (texture == null) {
                guiGraphics.fill(x, y, x + width, y + height, -15722718);
            } else {
                guiGraphics.enableScissor(x, y, x + width, y + height);
                this.parent.renderPresetImageFrame(guiGraphics, texture, x, y, width, height, 0.5F, 1.0F);
                guiGraphics.disableScissor();
            }
        }

        private void renderImageDragGhost(GuiGraphicsExtractor guiGraphics)
        {
            // The upper bound also rejects an index that no longer points into the list.
            if (this.draggedImageIndex >= 0 && this.draggedImageIndex < this.imageFiles.size()) {
                ExportPresetScreen.ImageSlotBounds sourceSlot = this.imageSlotBounds(this.draggedImageIndex);
                // The ghost follows the cursor minus the grab offset, keeping the original slot's
                // size.
                int x = this.imageDragMouseX - this.imageDragOffsetX;
                int y = this.imageDragMouseY - this.imageDragOffsetY;
                int width = sourceSlot.width();
                int height = sourceSlot.height();
                guiGraphics.fill(x - 3, y - 3, x + width + 3, y + height + 3, 1996488704);
                guiGraphics.fill(x, y, x + width, y + height, -15722718);
                this.renderExportImage(guiGraphics, this.imageFiles.get(this.draggedImageIndex), x + 1, y + 1, width - 2, height - 2);
                guiGraphics.fill(x, y, x + width, y + 1, -10645);
                guiGraphics.fill(x, y + height - 1, x + width, y + height, -10645);
                guiGraphics.fill(x, y, x + 1, y + height, -10645);
                guiGraphics.fill(x + width - 1, y, x + width, y + height, -10645);
                guiGraphics.fill(x + 3, y + 3, x + 14, y + 14, -872085749);
                guiGraphics.centeredText(this.font, Integer.toString(this.draggedImageIndex + 1), x + 8, y + 5, -1);
            }

        }

        private void renderPresetPreviewCard(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height)
        {
            guiGraphics.fillGradient(x, y, x + width, y + height, -870308302, -871295198);
            guiGraphics.fill(x, y, x + width, y + 1, -1996499349);
            guiGraphics.fill(x, y, x + 4, y + height, -1435248641);
            guiGraphics.fill(x, y + height - 1, x + width, y + height, 1715291732);
            int iconX = x + 22;
            int iconY = y + 22;
            guiGraphics.fill(iconX - 10, iconY - 10, iconX + 10, iconY + 10, 1142959930);
            guiGraphics.fill(iconX - 1, iconY - 11, iconX + 1, iconY + 11, -1435248641);
            guiGraphics.fill(iconX - 11, iconY - 1, iconX + 11, iconY + 1, 1728042603);
            int textX = x + 42;
            // The card shows defaults for empty or not-yet-created boxes. These defaults are for
            // display only.
            String titleText = ShineConfigScreen.ExportPresetScreen.textOrDefault(this.nameBox, "My Shine Preset");
            String authorText = ShineConfigScreen.ExportPresetScreen.textOrDefault(this.authorBox, "Unknown author");
            String descriptionText = ShineConfigScreen.ExportPresetScreen.textOrDefault(this.descriptionBox, "No description yet");
            guiGraphics.text(this.font, ShineConfigScreen.trimToWidth(this.font, titleText, width - 56), textX, y + 10, -1, false);
            guiGraphics.text(this.font, ShineConfigScreen.trimToWidth(this.font, "By " + authorText, width - 56), textX, y + 24, -6313291, false);
            guiGraphics.text(this.font, ShineConfigScreen.trimToWidth(this.font, descriptionText, width - 56), textX, y + 39, -4342339, false);
            String detail = this.selectedCategorySummary() + "  |  " + this.imageFiles.size() + "/5 images";
            guiGraphics.text(this.font, detail, textX, y + 57, -6559528, false);
        }

        /**
         * A null box or text that is empty after trimming yields the fallback, so whitespace-only
         * input counts as empty.
         */
        private static String textOrDefault(EditBox box, String fallback)
        {
            if (box == null) {
                return fallback;
            } else {
                String value = box.getValue().trim();
                return value.isEmpty() ? fallback : value;
            }
        }

        private static void drawExportPanel(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height, int accent)
        {
            guiGraphics.fill(x + 2, y + 2, x + width + 2, y + height + 2, 1711605515);
            guiGraphics.fill(x, y, x + width, y + height, -586477286);
            guiGraphics.fill(x, y, x + width, y + 1, 1719371669);
            guiGraphics.fill(x, y + height - 1, x + width, y + height, 1430079060);
            guiGraphics.fill(x, y, x + 1, y + height, 1719371669);
            guiGraphics.fill(x + width - 1, y, x + width, y + height, 1430079060);
            guiGraphics.fill(x, y, x + 4, y + height, ShineConfigScreen.alphaColor(accent, 0.38F));
            guiGraphics.fill(x + 4, y, x + 5, y + height, ShineConfigScreen.alphaColor(accent, 0.14F));
        }

        public void onClose()
        {
            // Always returns to the owning config screen.
            Minecraft.getInstance().gui.setScreen(this.parent);
        }

        private void export()
        {
            try {
                // The raw, untrimmed box values are exported. The screen closes only if the export
                // call returns without throwing; on failure it stays open with a status message.
                this.parent.exportPresetWithDialog(this.nameBox.getValue(), this.authorBox.getValue(), this.descriptionBox.getValue(), this.currentOptions());
                Minecraft.getInstance().gui.setScreen(this.parent);
            } catch (Exception exception) {
                BloomMod.LOGGER.error("Failed to export Shine preset.", exception);
                String message = exception.getMessage();
                // Maps one known failure message, matched by its prefix, to a short status.
                // Changing that message's wording turns it into the generic "Export failed".
                this.status = message != null && message.startsWith("None of the selected settings") ? "No selected changes" : "Export failed";
            }
        }

        private ExportPresetOptions currentOptions()
        {
            // Arguments follow the record's component order, so reordering the flags here or there
            // silently swaps sections. List.copyOf takes an unmodifiable snapshot, so later
            // reordering on this screen does not alter the options.
            return new ExportPresetOptions(
                this.includeBloom,
                this.includeBloomMasks,
                this.includeRimLight,
                this.includeShading,
                this.includeColoredLight,
                this.includeWorldSettings,
                this.includeFogFx,
                this.includeMist,
                this.includeLavaParticles,
                this.includeWeather,
                this.includePassiveParticles,
                this.includeInteractive,
                this.includeBiomeOverrides,
                this.includeCameraEffects,
                List.copyOf(this.imageFiles)
            );
        }

        private record ExportLayout(int x, int top, int leftWidth, int gap, int rightWidth, int height) {

            private int leftX()
            {
                return this.x;
            }

            private int rightX()
            {
                // The right panel starts after the left panel plus the gap. For the 900-wide
                // example that is 47 + 338 + 14 = 399.
                return this.x + this.leftWidth + this.gap;
            }
        }

        private record ImageSlotBounds(int x, int y, int width, int height) {
        }
    }

}

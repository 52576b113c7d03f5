package com.quavolin.client.config;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class ShineConfigScreen extends FixedScaleScreen {
    private final Screen parent;
    private final List<FeatureButton> featureButtons = new ArrayList<>();

    /**
     * Sub-screen listing the features present in one preset in two scrolling columns. Clicking a
     * feature toggles whether it is skipped on import, and each toggle is stored at once.
     */
    private static final class PresetFeatureExclusionsScreen extends FixedScaleScreen {
        private static final int MARGIN = 32;
        private static final int GAP = 10;
        private static final int ROW_HEIGHT = 26;

        private final ShineConfigScreen parent;
        private final ShinePresetLibrary.Entry preset;
        private final List<ShinePresetFeatureCatalog.Feature> features;
        private final Set<String> excluded;
        private final List<FeatureExclusionToggleButton> featureButtons = new ArrayList<>();
        private int listTop;
        private int listBottom;
        private int columnWidth;
        private int visibleRows;
        private int scrollRow;

        private PresetFeatureExclusionsScreen(ShineConfigScreen parent, ShinePresetLibrary.Entry preset) {
            super(Component.literal("Preset Imported Features"));
            this.parent = parent;
            this.preset = preset;
            this.features = ShinePresetFeatureCatalog.presentFeatures(preset);
            // A mutable copy owned by this screen, so toggles edit it directly. LinkedHashSet
            // keeps ids in the order they were added and ignores duplicates.
            this.excluded = new LinkedHashSet<>(ShinePresetStateManager.excludedFeatures(preset));
        }

        @Override
        protected void init() {
            applyFixedScaleDimensions();
            // init runs again on every resize. Clearing the widgets and the button list first
            // keeps buttons from being added twice.
            clearWidgets();
            featureButtons.clear();

            listTop = 88;
            listBottom = height - 54;
            // Two columns share the width left after both margins and the gap. For width 640: (640
            // - 64 - 10) / 2 = 283.
            columnWidth = (width - MARGIN * 2 - GAP) / 2;
            // At least one row, even on a very short screen. For height 360: listBottom is 306,
            // and (306 - 88) / 26 = 8 rows.
            visibleRows = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
            for (ShinePresetFeatureCatalog.Feature feature : features) {
                FeatureExclusionToggleButton button = new FeatureExclusionToggleButton(feature);
                featureButtons.add(addRenderableWidget(button));
            }

            // The footer buttons are capped at 190 px but shrink to a column width on narrow
            // screens.
            int footerWidth = Math.min(190, (width - MARGIN * 2 - GAP) / 2);
            // The "parent.new" syntax is needed because StudioPresetActionButton is an inner class
            // of ShineConfigScreen and must be bound to an instance of it.
            addRenderableWidget(parent.new StudioPresetActionButton(
                    MARGIN, height - 34, footerWidth, 20, Component.literal("Import All Features"),
                    0xFF9FF2B5, button -> importAll()));
            addRenderableWidget(parent.new StudioPresetActionButton(
                    width - MARGIN - footerWidth, height - 34, footerWidth, 20, Component.literal("Done"),
                    0xFF73D7FF, button -> onClose()));
            // The buttons were built at a placeholder position and size. This call gives them
            // their real layout, visibility and labels.
            updateFeatureButtons();
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.fill(0, 0, width, height, 0xF205090F);
            guiGraphics.fill(18, 18, width - 18, height - 12, 0xDD0B111B);
            guiGraphics.fill(18, 18, width - 18, 19, 0xAA73D7FF);
            guiGraphics.fill(18, 66, width - 18, 67, 0x4473D7FF);
            guiGraphics.fill(MARGIN - 8, listTop - 8, width - MARGIN + 8, listBottom + 5, 0x77131B27);
            guiGraphics.fill(MARGIN - 8, listTop - 8, width - MARGIN + 8, listTop - 7, 0x557B8795);

            guiGraphics.centeredText(font, "Imported Features", width / 2, 30, 0xFFFFFFFF);
            guiGraphics.centeredText(font, ShineConfigScreen.trimToWidth(font, preset.name(), width - 96), width / 2, 44, 0xFFFFF3C4);

            String status = excluded.isEmpty()
                    ? "Everything imports. Click a feature to skip it."
                    : excluded.size() + (excluded.size() == 1 ? " feature is skipped." : " features are skipped.")
                            + " Lower layers or your current settings remain in control.";
            guiGraphics.centeredText(font, ShineConfigScreen.trimToWidth(font, status, width - 96), width / 2, 57, 0xFFBDBDBD);
            // Widgets draw after the panels so they sit on top. The scrollbar and footer hint draw
            // after the widgets.
            super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            renderScrollbar(guiGraphics);
            guiGraphics.centeredText(font, "Selections are saved here; use Apply Stack when the stack is ready.",
                    width / 2, height - 47, 0xFF8E98A5);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
            int maxScroll = maxScrollRows();
            // The event goes to the default handler when everything fits or when the scroll is
            // purely horizontal.
            if (maxScroll <= 0 || verticalAmount == 0.0) {
                return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
            }
            // Moves exactly one row per event, whatever the magnitude. A negative amount (wheel
            // down) moves further down the list.
            scrollRow = Mth.clamp(scrollRow + (verticalAmount < 0.0 ? 1 : -1), 0, maxScroll);
            updateFeatureButtons();
            return true;
        }

        @Override
        public void onClose() {
            // Escape and Done return to the owning config screen instead of closing the GUI.
            Minecraft.getInstance().gui.setScreen(parent);
        }

        private void toggleFeature(ShinePresetFeatureCatalog.Feature feature) {
            // Set.add returns false when the id is already present. That case means "currently
            // skipped", so the id is removed instead.
            if (!excluded.add(feature.id())) excluded.remove(feature.id());
            // The whole set is stored after every click, so leaving the screen has nothing further
            // to save.
            ShinePresetStateManager.setExcludedFeatures(preset, excluded);
            updateFeatureButtons();
        }

        private void importAll() {
            // Nothing to clear, so no redundant write.
            if (excluded.isEmpty()) return;
            excluded.clear();
            // Both the local set and the stored state are emptied so they stay in agreement.
            ShinePresetStateManager.setExcludedFeatures(preset, Set.of());
            updateFeatureButtons();
        }

        // Lays the buttons out in two columns and hides rows scrolled out of view.
        private void updateFeatureButtons() {
            // Re-clamped first because a resize or a shorter list can lower the maximum below the
            // current scroll.
            scrollRow = Mth.clamp(scrollRow, 0, maxScrollRows());
            for (int i = 0; i < featureButtons.size(); i++) {
                FeatureExclusionToggleButton button = featureButtons.get(i);
                // Buttons fill rows two at a time. For example, index 5 is row 2, right column.
                int absoluteRow = i / 2;
                int visibleRow = absoluteRow - scrollRow;
                boolean visible = visibleRow >= 0 && visibleRow < visibleRows;
                button.visible = visible;
                // Rows scrolled out of view are also made inactive, so they cannot be clicked or
                // activated while hidden.
                button.active = visible;
                button.setX(MARGIN + (i % 2) * (columnWidth + GAP));
                // Hidden rows get positions outside the list area. This is harmless because they
                // are neither drawn nor active.
                button.setY(listTop + visibleRow * ROW_HEIGHT);
                button.setWidth(columnWidth);
                button.refreshMessage();
            }
        }

        private int maxScrollRows() {
            // Rounds up, because an odd last feature still takes a row. For example, 5 features
            // need 3 rows.
            int totalRows = (features.size() + 1) / 2;
            // 0 means every row fits and no scrolling is possible.
            return Math.max(0, totalRows - visibleRows);
        }

        private void renderScrollbar(GuiGraphicsExtractor guiGraphics) {
            int maxScroll = maxScrollRows();
            // The early return also keeps the scrollRow / maxScroll division below from dividing
            // by zero.
            if (maxScroll <= 0) return;
            int totalRows = (features.size() + 1) / 2;
            int trackX = width - MARGIN + 1;
            int trackHeight = Math.max(12, listBottom - listTop - 2);
            // The thumb is proportional to the visible share but never shorter than 16 px. For
            // track 216, 8 of 20 rows: 216 * 0.4 = 86.
            int thumbHeight = Math.max(16, Math.round(trackHeight * ((float) visibleRows / totalRows)));
            // At least 1, so the thumb position stays defined when the thumb fills the track.
            int travel = Math.max(1, trackHeight - thumbHeight);
            // For travel 130 with scrollRow 6 of maxScroll 12, the thumb sits 65 px below listTop.
            int thumbY = listTop + Math.round(travel * ((float) scrollRow / maxScroll));
            guiGraphics.fill(trackX, listTop, trackX + 2, listTop + trackHeight, 0x335B6C7D);
            guiGraphics.fill(trackX - 1, thumbY, trackX + 3, thumbY + thumbHeight, 0xAA73D7FF);
        }

        private final class FeatureExclusionToggleButton extends Button {
            private final ShinePresetFeatureCatalog.Feature feature;

            private FeatureExclusionToggleButton(ShinePresetFeatureCatalog.Feature feature) {
                // Position and width are placeholders; updateFeatureButtons sets the real ones.
                super(0, 0, 10, 20, Component.empty(),
                        button -> PresetFeatureExclusionsScreen.this.toggleFeature(feature),
                        Button.DEFAULT_NARRATION);
                this.feature = feature;
            }

            /**
             * Called on every layout pass, so the label follows the current skip state after each
             * toggle.
             */
            private void refreshMessage() {
                boolean skipped = excluded.contains(feature.id());
                setMessage(Component.literal((skipped ? "SKIP  " : "IMPORT  ")
                        + feature.category() + " / " + feature.label()));
            }

            @Override
            protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
                boolean skipped = excluded.contains(feature.id());
                boolean hovered = isHoveredOrFocused();
                int x = getX();
                int y = getY();
                int right = x + getWidth();
                int bottom = y + getHeight();
                int accent = skipped ? 0xFFFF8F8F : 0xFF9FF2B5;
                guiGraphics.fillGradient(x, y, right, bottom, hovered ? 0xFF29313C : 0xFF202632, hovered ? 0xFF1A202B : 0xFF171C27);
                guiGraphics.fill(x, y, x + 4, bottom, accent);
                guiGraphics.fill(x, y, right, y + 1, hovered ? 0xAAE4EEFF : 0x557B8795);
                guiGraphics.fill(x, bottom - 1, right, bottom, 0x663D4654);
                String label = ShineConfigScreen.trimToWidth(PresetFeatureExclusionsScreen.this.font,
                        getMessage().getString(), getWidth() - 18);
                guiGraphics.text(PresetFeatureExclusionsScreen.this.font, label, x + 10, y + 6,
                        skipped ? 0xFFFFC1C1 : 0xFFD8FFE0, false);
            }
        }
    }

    /**
     * Modal screen for renaming an edit layer. It returns to the parent on cancel, Escape or
     * success.
     */
    private static final class RenameEditLayerScreen extends FixedScaleScreen {
        private final ShineConfigScreen parent;
        private final String layerId;
        private final String currentName;

        private EditBox nameBox;
        private String status = "";
        private int panelX;
        private int panelY;
        private int panelWidth;

        private RenameEditLayerScreen(ShineConfigScreen parent, String layerId, String currentName) {
            super(Component.literal("Rename Edit Layer"));
            this.parent = parent;
            this.layerId = layerId;
            this.currentName = currentName;
        }

        @Override
        protected void init() {
            applyFixedScaleDimensions();
            panelWidth = Math.min(420, width - 40);
            panelX = (width - panelWidth) / 2;
            // Centred slightly above the middle, but never higher than 42 px from the top.
            panelY = Math.max(42, height / 2 - 72);

            nameBox = addRenderableWidget(new EditBox(font, panelX + 18, panelY + 48, panelWidth - 36, 20,
                    Component.literal("Edit layer name")));
            nameBox.setMaxLength(80);
            nameBox.setValue(currentName);
            nameBox.setFocused(true);

            // Two buttons with an 8 px gap and 18 px side margins. For panelWidth 420, each is
            // (420 - 44) / 2 = 188.
            int buttonWidth = (panelWidth - 44) / 2;
            addRenderableWidget(Button.builder(Component.literal("Save Name"), button -> saveName())
                    .bounds(panelX + 18, panelY + 82, buttonWidth, 20)
                    .build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
                            button -> Minecraft.getInstance().gui.setScreen(parent))
                    .bounds(panelX + 26 + buttonWidth, panelY + 82, buttonWidth, 20)
                    .build());
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.fill(0, 0, width, height, 0xCC05070B);
            guiGraphics.fill(panelX, panelY, panelX + panelWidth, panelY + 126, 0xEE111822);
            guiGraphics.fill(panelX, panelY, panelX + panelWidth, panelY + 1, 0xAAD8A3FF);
            guiGraphics.centeredText(font, title, width / 2, panelY + 16, 0xFFFFFFFF);
            guiGraphics.centeredText(font, "Reusable with every preset",
                    width / 2, panelY + 30, 0xFFBDBDBD);
            super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            if (!status.isBlank()) guiGraphics.centeredText(font, status, width / 2, panelY + 110, 0xFFFF8F8F);
        }

        @Override
        public void onClose() {
            Minecraft.getInstance().gui.setScreen(parent);
        }

        private void saveName() {
            // Surrounding whitespace is dropped, so a name of only spaces is rejected as blank.
            String requestedName = nameBox == null ? "" : nameBox.getValue().trim();
            if (requestedName.isBlank()) {
                status = "Enter a name";
                return;
            }
            // A false result leaves this screen open with an error instead of returning to the
            // parent.
            if (!ShinePresetStateManager.renameEditLayer(layerId, requestedName)) {
                status = "That edit layer is no longer available";
                return;
            }
            Minecraft.getInstance().gui.setScreen(parent);
            // The confirmation is posted only after a successful rename.
            parent.showLandingMessage("Renamed edit layer");
        }
    }

    /**
     * Confirmation screen shown before an edit layer is permanently deleted.
     */
    private static final class DeleteEditLayerScreen extends FixedScaleScreen {
        private final ShineConfigScreen parent;
        private final String layerId;
        private final String layerName;
        private final boolean applied;

        private String status = "";
        private int panelX;
        private int panelY;
        private int panelWidth;

        private DeleteEditLayerScreen(ShineConfigScreen parent, String layerId, String layerName, boolean applied) {
            super(Component.literal("Delete Edit Layer"));
            this.parent = parent;
            this.layerId = layerId;
            this.layerName = layerName;
            this.applied = applied;
        }

        @Override
        protected void init() {
            applyFixedScaleDimensions();
            panelWidth = Math.min(440, width - 40);
            panelX = (width - panelWidth) / 2;
            panelY = Math.max(36, height / 2 - 80);

            int buttonWidth = (panelWidth - 44) / 2;
            addRenderableWidget(Button.builder(Component.literal("Delete Permanently"), button -> confirmDelete())
                    .bounds(panelX + 18, panelY + 114, buttonWidth, 20)
                    .build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
                            button -> Minecraft.getInstance().gui.setScreen(parent))
                    .bounds(panelX + 26 + buttonWidth, panelY + 114, buttonWidth, 20)
                    .build());
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.fill(0, 0, width, height, 0xCC05070B);
            guiGraphics.fill(panelX, panelY, panelX + panelWidth, panelY + 154, 0xEE111822);
            guiGraphics.fill(panelX, panelY, panelX + panelWidth, panelY + 1, 0xAAFF8F8F);
            guiGraphics.centeredText(font, title, width / 2, panelY + 16, 0xFFFFFFFF);

            // The name is cut to fit the panel. The lower bound of 1 keeps the width positive when
            // the panel is very narrow.
            String displayName = font.plainSubstrByWidth(layerName, Math.max(1, panelWidth - 48));
            guiGraphics.centeredText(font, "\"" + displayName + "\"", width / 2, panelY + 34, 0xFFFFFFFF);
            guiGraphics.centeredText(font, "will be permanently deleted.", width / 2, panelY + 48, 0xFFFFFFFF);
            guiGraphics.centeredText(font, "Are you sure? This is irreversible.", width / 2, panelY + 64, 0xFFFF8F8F);
            guiGraphics.centeredText(font, "This cannot be undone.", width / 2, panelY + 78, 0xFFFF8F8F);
            // The closing line depends on whether the layer is currently applied. This was fixed
            // when the screen was created.
            guiGraphics.centeredText(font, applied
                            ? "It will leave Applied; current settings stay unchanged."
                            : "The saved layer will be removed from your library.",
                    width / 2, panelY + 96, 0xFFBDBDBD);

            super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            if (!status.isBlank()) guiGraphics.centeredText(font, status, width / 2, panelY + 140, 0xFFFF8F8F);
        }

        @Override
        public void onClose() {
            Minecraft.getInstance().gui.setScreen(parent);
        }

        private void confirmDelete() {
            // On failure the screen stays open and shows why.
            if (!ShinePresetStateManager.deleteEditLayer(layerId)) {
                status = "That edit layer is no longer available";
                return;
            }
            Minecraft.getInstance().gui.setScreen(parent);
            // Uses the name captured when the screen opened, because the layer itself is gone by
            // now.
            parent.showLandingMessage("Deleted " + layerName);
        }
    }

    /**
     * Screen for exporting the current settings as a preset. It has name, author, description,
     * preview images and per-category include switches.
     */
    private static final class ExportPresetScreen extends FixedScaleScreen {
        private static final int EXPORT_PANEL_FILL = 0xDD0B111A;
        private static final int EXPORT_PANEL_BORDER = 0x667B8795;
        /**
         * Matches the fourteen include flags and category tiles below; keep them in step when
         * adding a category.
         */
        private static final int EXPORT_CATEGORY_COUNT = 14;
        private final ShineConfigScreen parent;
        private EditBox nameBox;
        private EditBox authorBox;
        private EditBox descriptionBox;
        private final List<Path> imageFiles = new ArrayList<>();
        /**
         * Every category starts included.
         */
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
         * -1 means no image is being dragged or targeted.
         */
        private int draggedImageIndex = -1;
        private int imageDropTargetIndex = -1;
        private int imageDragMouseX;
        private int imageDragMouseY;
        private int imageDragOffsetX;
        private int imageDragOffsetY;
        private String status = "";

        private ExportPresetScreen(ShineConfigScreen parent) {
            super(Component.literal("Export Preset"));
            this.parent = parent;
        }

        @Override
        protected void init() {
            applyFixedScaleDimensions();
            ExportLayout layout = layout();
            // Contents are inset 14 px on each side of both columns.
            int leftContentX = layout.leftX() + 14;
            int leftContentWidth = layout.leftWidth() - 28;
            int rightContentX = layout.rightX() + 14;
            int rightContentWidth = layout.rightWidth() - 28;

            nameBox = addRenderableWidget(new EditBox(font, leftContentX, layout.top() + 48,
                    leftContentWidth, 20, Component.literal("Preset name")));
            nameBox.setMaxLength(80);
            nameBox.setValue("My Shine Preset");

            authorBox = addRenderableWidget(new EditBox(font, leftContentX, layout.top() + 86,
                    leftContentWidth, 20, Component.literal("Author name")));
            authorBox.setMaxLength(80);

            descriptionBox = addRenderableWidget(new EditBox(font, leftContentX, layout.top() + 124,
                    leftContentWidth, 20, Component.literal("Description")));
            descriptionBox.setMaxLength(140);

            // Two image buttons share the row with an 8 px gap.
            int imageButtonWidth = (leftContentWidth - 8) / 2;
            addRenderableWidget(new ExportActionButton(
                    leftContentX, layout.top() + 254,
                    imageButtonWidth, 20, Component.literal("Choose Images..."), 0xFF73D7FF,
                    button -> chooseImages()));
            addRenderableWidget(new ExportActionButton(
                    leftContentX + imageButtonWidth + 8, layout.top() + 254,
                    imageButtonWidth, 20, Component.literal("Clear Images"), 0xFFFF8F8F,
                    button -> {
                        imageFiles.clear();
                        status = "Preview images cleared";
                    }));

            int quickGap = 5;
            // Five quick-select buttons with four gaps. For a content width of 300: (300 - 20) / 5
            // = 56 each.
            int quickWidth = (rightContentWidth - quickGap * 4) / 5;
            int quickY = layout.top() + 126;
            addRenderableWidget(new ExportActionButton(
                    rightContentX, quickY, quickWidth, 20, Component.literal("All"), 0xFF73D7FF,
                    button -> setAll(true)));
            addRenderableWidget(new ExportActionButton(
                    rightContentX + quickWidth + quickGap, quickY, quickWidth, 20, Component.literal("None"),
                    0xFF7B8795, button -> setAll(false)));
            addRenderableWidget(new ExportActionButton(
                    rightContentX + (quickWidth + quickGap) * 2, quickY, quickWidth, 20,
                    Component.literal("Visuals"), 0xFFFFD66B, button -> setVisualsPreset()));
            addRenderableWidget(new ExportActionButton(
                    rightContentX + (quickWidth + quickGap) * 3, quickY, quickWidth, 20,
                    Component.literal("Particles"), 0xFF9BE8D8, button -> setParticlesPreset()));
            addRenderableWidget(new ExportActionButton(
                    rightContentX + (quickWidth + quickGap) * 4, quickY, quickWidth, 20,
                    Component.literal("World"), 0xFF9FF2B5, button -> setWorldPreset()));

            int tileGap = 5;
            // Category tiles form two columns separated by tileGap.
            int tileWidth = (rightContentWidth - tileGap) / 2;
            int tileHeight = 27;
            int tileStartY = layout.top() + 158;
            int tileRightX = rightContentX + tileWidth + tileGap;

            // Each tile receives a getter and a toggle for its flag, so the tile reads and flips
            // that field directly.
            addCategoryTile("Bloom", "Glow and bloom core",
                    rightContentX, tileStartY, tileWidth, tileHeight, 0xFFFFD66B,
                    () -> includeBloom, () -> includeBloom = !includeBloom);
            addCategoryTile("Bloom Masks", "Entity and block masks",
                    tileRightX, tileStartY, tileWidth, tileHeight, 0xFFFFB35A,
                    () -> includeBloomMasks, () -> includeBloomMasks = !includeBloomMasks);

            // Each row moves down 32 px (27 + 5). The seven rows start at top + 158, and the last
            // ends at top + 377.
            tileStartY += tileHeight + tileGap;
            addCategoryTile("Rim Light", "Edges and silhouettes",
                    rightContentX, tileStartY, tileWidth, tileHeight, 0xFF9CBFFF,
                    () -> includeRimLight, () -> includeRimLight = !includeRimLight);
            addCategoryTile("Shading", "Block and cloud shade",
                    tileRightX, tileStartY, tileWidth, tileHeight, 0xFFCFCFCF,
                    () -> includeShading, () -> includeShading = !includeShading);

            tileStartY += tileHeight + tileGap;
            addCategoryTile("Colored Lighting", "Tinted block light",
                    rightContentX, tileStartY, tileWidth, tileHeight, 0xFFFF8FD7,
                    () -> includeColoredLight, () -> includeColoredLight = !includeColoredLight);
            addCategoryTile("World Settings", "Sky, haze, clouds",
                    tileRightX, tileStartY, tileWidth, tileHeight, 0xFF73D7FF,
                    () -> includeWorldSettings, () -> includeWorldSettings = !includeWorldSettings);

            tileStartY += tileHeight + tileGap;
            addCategoryTile("Fog FX", "Fog particles",
                    rightContentX, tileStartY, tileWidth, tileHeight, 0xFFB8F7FF,
                    () -> includeFogFx, () -> includeFogFx = !includeFogFx);
            addCategoryTile("Mist", "Mist layers",
                    tileRightX, tileStartY, tileWidth, tileHeight, 0xFF9BE8D8,
                    () -> includeMist, () -> includeMist = !includeMist);

            tileStartY += tileHeight + tileGap;
            addCategoryTile("Lava Particles", "Steam, embers, ash",
                    rightContentX, tileStartY, tileWidth, tileHeight, 0xFFFF7A55,
                    () -> includeLavaParticles, () -> includeLavaParticles = !includeLavaParticles);
            addCategoryTile("Weather", "Rain and storms",
                    tileRightX, tileStartY, tileWidth, tileHeight, 0xFF7EB6FF,
                    () -> includeWeather, () -> includeWeather = !includeWeather);

            tileStartY += tileHeight + tileGap;
            addCategoryTile("Passive Particles", "Leaves and ambience",
                    rightContentX, tileStartY, tileWidth, tileHeight, 0xFFA8FF9B,
                    () -> includePassiveParticles, () -> includePassiveParticles = !includePassiveParticles);
            addCategoryTile("Interactive", "Litter reactions",
                    tileRightX, tileStartY, tileWidth, tileHeight, 0xFFB08A42,
                    () -> includeInteractive, () -> includeInteractive = !includeInteractive);

            tileStartY += tileHeight + tileGap;
            addCategoryTile("Biome Overrides", "Per-biome tuning",
                    rightContentX, tileStartY, tileWidth, tileHeight, 0xFF9FF2B5,
                    () -> includeBiomeOverrides, () -> includeBiomeOverrides = !includeBiomeOverrides);
            addCategoryTile("Camera FX", "Post effects",
                    tileRightX, tileStartY, tileWidth, tileHeight, 0xFFFFB36B,
                    () -> includeCameraEffects, () -> includeCameraEffects = !includeCameraEffects);

            int footerWidth = 156;
            int footerY = height - 34;
            // The two footer buttons sit symmetrically around the centre with a 12 px gap between
            // them.
            addRenderableWidget(new ExportActionButton(
                    width / 2 - footerWidth - 6, footerY, footerWidth, 22,
                    Component.literal("Export"), 0xFF73D7FF, button -> export()));
            addRenderableWidget(new ExportActionButton(
                    width / 2 + 6, footerY, footerWidth, 22, Component.translatable("gui.cancel"),
                    0xFF7B8795, button -> Minecraft.getInstance().gui.setScreen(parent)));
            // The name box takes initial focus, since the name is the first field expected to
            // change.
            setInitialFocus(nameBox);
        }

        /**
         * Geometry of the two-column export panel. The right column starts after the left width
         * plus the gap.
         */
        private record ExportLayout(int x, int top, int leftWidth, int gap, int rightWidth, int height) {
            private int leftX() {
                return x;
            }

            private int rightX() {
                return x + leftWidth + gap;
            }
        }

    }

}

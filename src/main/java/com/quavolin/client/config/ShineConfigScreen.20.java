package com.quavolin.client.config;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalPostProcessor;
import com.quavolin.client.menu.ShineMenuPanorama;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class ShineConfigScreen extends FixedScaleScreen {
    private final Screen parent;

    private record PresetFile(Path path, String name, String description) {
    }

    private static final class ExportPresetScreen extends FixedScaleScreen {

        private final class ExportCategoryButton extends Button {
            private final String title;
            private final String description;
            private final int accent;
            private final BooleanSupplier getter;

            private ExportCategoryButton(int x, int y, int width, int height, String title, String description, int accent,
                                         BooleanSupplier getter, Runnable onPress) {
                super(x, y, width, height, Component.literal(title), button -> onPress.run(), DEFAULT_NARRATION);
                this.title = title;
                this.description = description;
                this.accent = accent;
                this.getter = getter;
            }

            @Override
            protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
                // Selection is read from the getter every frame, so the card follows the real
                // state even when it changes outside this button.
                boolean selected = this.getter.getAsBoolean();
                boolean hovered = this.isHoveredOrFocused();
                int x = this.getX();
                int y = this.getY();
                int right = x + this.getWidth();
                int bottom = y + this.getHeight();
                int fillTop = selected ? 0xFF253140 : (hovered ? 0xFF222A36 : 0xFF171D27);
                int fillBottom = selected ? 0xFF18222E : (hovered ? 0xFF1A202B : 0xFF111722);
                guiGraphics.fillGradient(x, y, right, bottom, fillTop, fillBottom);
                guiGraphics.fill(x, y, x + 3, bottom, alphaColor(this.accent, selected ? 0.92F : hovered ? 0.62F : 0.34F));
                guiGraphics.fill(x, y, right, y + 1, alphaColor(selected ? 0xFFE4EEFF : 0xFF7B8795, selected ? 0.70F : hovered ? 0.40F : 0.22F));
                guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF3D4654, selected ? 0.70F : 0.32F));
                guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, selected ? 0.72F : 0.40F));
                // Check box on the left edge of the card
                int checkX = x + 12;
                int checkY = y + this.getHeight() / 2;
                // The check box is 10 by 10, centred 12 pixels from the left edge and halfway down
                // the card. When selected, a white 5-by-5 mark is drawn inside it.
                guiGraphics.fill(checkX - 5, checkY - 5, checkX + 5, checkY + 5, selected ? alphaColor(this.accent, 0.55F) : 0x66202632);
                guiGraphics.fill(checkX - 5, checkY - 5, checkX + 5, checkY - 4, alphaColor(this.accent, selected ? 0.80F : 0.28F));
                if (selected) {
                    guiGraphics.fill(checkX - 2, checkY - 2, checkX + 3, checkY + 3, 0xFFFFFFFF);
                }

                int textX = x + 25;
                // Text starts 25 pixels in, past the check box, and keeps a 7-pixel right margin.
                // Both lines are trimmed to that width.
                int textWidth = this.getWidth() - 32;
                guiGraphics.text(ExportPresetScreen.this.font, trimToWidth(ExportPresetScreen.this.font, this.title, textWidth), textX, y + 4, selected ? 0xFFFFFFFF : hovered ? 0xFFE8EDF5 : 0xFFBDBDBD, false);
                guiGraphics.text(ExportPresetScreen.this.font, trimToWidth(ExportPresetScreen.this.font, this.description, textWidth), textX, y + 15, selected ? this.accent : 0xFF7F8C96, false);
            }
        }

        private final class ExportActionButton extends Button {
            private final int accent;

            private ExportActionButton(int x, int y, int width, int height, Component label, int accent, Button.OnPress onPress) {
                super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
                this.accent = accent;
            }

            @Override
            protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
                boolean hovered = this.isHoveredOrFocused();
                int x = this.getX();
                int y = this.getY();
                int right = x + this.getWidth();
                int bottom = y + this.getHeight();
                guiGraphics.fillGradient(x, y, right, bottom, hovered ? 0xFF29313C : 0xFF202632, hovered ? 0xFF1A202B : 0xFF171C27);
                guiGraphics.fill(x, y, x + 3, bottom, alphaColor(this.accent, hovered ? 0.82F : 0.48F));
                guiGraphics.fill(x, y, right, y + 1, alphaColor(hovered ? 0xFFE4EEFF : 0xFF7B8795, hovered ? 0.62F : 0.34F));
                guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF3D4654, hovered ? 0.70F : 0.42F));
                guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, hovered ? 0.78F : 0.46F));
                guiGraphics.centeredText(ExportPresetScreen.this.font, trimToWidth(ExportPresetScreen.this.font, this.getMessage().getString(), this.getWidth() - 10),
                        x + this.getWidth() / 2, y + (this.getHeight() - 8) / 2, hovered ? 0xFFFFFFFF : 0xFFE8EDF5);
            }
        }
    }

    private static final class ImportPresetScreen extends FixedScaleScreen {
        private static final int ROW_HEIGHT = 24;

        private final ShineConfigScreen parent;
        /**
         * The preset folder is read once when the screen is created. Files added while it is open
         * do not show up until it is opened again.
         */
        private final List<PresetFile> files = readPresetFiles();
        private final List<Button> rowButtons = new ArrayList<>();
        private int scroll;
        private String status = "";

        private ImportPresetScreen(ShineConfigScreen parent) {
            super(Component.literal("Import Preset"));
            this.parent = parent;
        }

        @Override
        protected void init() {
            applyFixedScaleDimensions();
            // init runs again on every resize, so old row buttons are dropped before the row count
            // is recomputed. The file list and scroll offset are kept across resizes.
            rowButtons.clear();
            int panelWidth = Math.min(420, width - 32);
            int panelX = (width - panelWidth) / 2;
            int top = 54;
            int visibleRows = visibleRows();
            for (int i = 0; i < visibleRows; i++) {
                int row = i;
                Button button = Button.builder(Component.empty(), clicked -> importRow(row)).bounds(panelX, top + i * ROW_HEIGHT, panelWidth, 20).build();
                rowButtons.add(addRenderableWidget(button));
            }

            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> Minecraft.getInstance().gui.setScreen(parent)).bounds(width / 2 - 80, height - 30, 160, 20).build());
            updateRows();
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.fill(0, 0, width, height, 0xAA000000);
            guiGraphics.centeredText(this.font, this.title, width / 2, 22, 0xFFFFFFFF);
            if (files.isEmpty()) {
                guiGraphics.centeredText(this.font, "No presets found in config/shine_presets", width / 2, 58, 0xFFBDBDBD);
            }

            // Descriptions are drawn after the widgets so they sit on top of the row buttons, 12
            // pixels into each 20-pixel button.
            super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            int panelWidth = Math.min(420, width - 32);
            int panelX = (width - panelWidth) / 2;
            int top = 54;
            for (int i = 0; i < rowButtons.size(); i++) {
                int index = this.scroll + i;
                if (index < 0 || index >= files.size()) {
                    continue;
                }

                PresetFile file = files.get(index);
                // A preset without a description is treated as blank and gets no second line.
                String description = file.description() == null ? "" : file.description();
                if (!description.isBlank()) {
                    guiGraphics.text(this.font, trimToWidth(this.font, description, panelWidth - 12), panelX + 6, top + i * ROW_HEIGHT + 12, 0xFFAAAAAA);
                }
            }

            if (!status.isBlank()) {
                guiGraphics.centeredText(this.font, status, width / 2, height - 44, 0xFFFFAAAA);
            }
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
            // maxScroll is how many files lie past the visible rows. For example, 10 files and 6
            // rows allow offsets 0 to 4. When everything fits, the event falls through to the
            // default handling.
            int maxScroll = Math.max(0, files.size() - visibleRows());
            if (maxScroll > 0) {
                // Math.signum makes every wheel event move exactly one row however large the
                // delta, and a positive (upward) delta lowers the scroll index. The result is
                // clamped to [0, maxScroll].
                scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(verticalAmount)));
                updateRows();
                return true;
            }

            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        @Override
        public void onClose() {
            Minecraft.getInstance().gui.setScreen(parent);
        }

        private int visibleRows() {
            // 94 pixels are reserved for the title above the list (rows start at 54) and for the
            // status and cancel area below. For example, height 240 gives (240 - 94) / 24 = 6
            // rows. At least one row is always built.
            return Math.max(1, (height - 94) / ROW_HEIGHT);
        }

        private void updateRows() {
            for (int i = 0; i < rowButtons.size(); i++) {
                int index = scroll + i;
                Button button = rowButtons.get(i);
                // Slots past the end of the list are hidden, so a short list or an oversized
                // scroll leaves blank rows rather than stale labels.
                button.visible = index >= 0 && index < files.size();
                if (button.visible) {
                    button.setMessage(Component.literal(trimToWidth(this.font, files.get(index).name(), button.getWidth() - 12)));
                }
            }
        }

        private void importRow(int row) {
            // Row buttons are bound to their slot, not to a file, so the file is resolved from the
            // current scroll at click time. The bounds check drops clicks on slots that show no
            // file.
            int index = scroll + row;
            if (index < 0 || index >= files.size()) {
                return;
            }

            // The screen returns to the parent only if the import succeeds. On any exception it
            // stays open and shows the status line so another preset can be picked.
            try {
                parent.importPreset(files.get(index).path());
                Minecraft.getInstance().gui.setScreen(parent);
            } catch (Exception exception) {
                BloomMod.LOGGER.error("Failed to import Shine preset.", exception);
                status = "Import failed";
            }
        }
    }

    private enum StudioPage {
        HOME("Home", "Feature overview and quick actions."),
        WORLD("World", "Atmosphere, biome colors, interaction, water, vegetation, and sky."),
        LIGHTING_RENDERING("Lighting & Rendering", "Bloom, lighting, shading, reflections, and terrain rendering."),
        ENVIRONMENTAL_SHADOWS("Environmental Lighting", "World-anchored volumetric light, canopy shade, and environmental shadows."),
        TERRAIN_RENDERING("Terrain Rendering", "Water reflections, chunk appearance transitions, and per-block vertex motion."),
        PARTICLES("Particles", "Fog FX, wind, leaves, and ambient particle pages."),
        WEATHER("Weather", "Rain, storms, puddles, weather particles, and sky reactions."),
        SOUNDS("Sounds", "Environmental, wildlife, and biome ambience controls."),
        CAMERA("Camera", "Depth of field, vignette, and color grading."),
        CUSTOM("Custom", "Create and share user-defined Shine effects."),
        PRESETS("Presets", "Apply, import, and export complete Shine presets."),
        TOGGLES("Toggles", "Enable or disable Shine features from one place."),
        PERFORMANCE("Performance", "Quality caps, compatibility, and diagnostics.");

        private final String title;
        private final String description;

        StudioPage(String title, String description) {
            this.title = title;
            this.description = description;
        }

        private String title() {
            return this.title;
        }

        private String description() {
            return this.description;
        }

        private boolean isNested() {
            // Only these two pages report as nested. Every other page is top-level.
            return this == ENVIRONMENTAL_SHADOWS || this == TERRAIN_RENDERING;
        }
    }

    private record StudioNavButton(Button button, StudioPage page) {
    }

    private record TogglePageCard(Button button, ToggleKind kind) {
    }

    private record StudioSearchEntry(String path, String title, String description, String keywords,
                                     StudioPage page, Runnable action) {
    }

    private record StudioCard(Button button, String title, String description, int accentColor, IconKind icon) {
    }

    private static final class LogoParticle {
        private final Identifier texture;
        private final int textureSize;
        private float x;
        private float y;
        private float motionX;
        private float motionY;
        private float rotation;
        private final float rotationSpeed;
        private final float size;
        private final float lifetime;
        private float age;

        private LogoParticle(Identifier texture, int textureSize, float x, float y, float motionX, float motionY,
                             float rotation, float rotationSpeed, float size, float lifetime) {
            this.texture = texture;
            this.textureSize = textureSize;
            this.x = x;
            this.y = y;
            this.motionX = motionX;
            this.motionY = motionY;
            this.rotation = rotation;
            this.rotationSpeed = rotationSpeed;
            this.size = size;
            this.lifetime = lifetime;
        }

        // Advances the particle; returns true once it has expired
        private boolean tick(float deltaTicks) {
            // Position moves with the velocity from before this step. Gravity and drag are applied
            // afterwards, so they only affect the next tick.
            this.age += deltaTicks;
            this.x += this.motionX * deltaTicks;
            this.y += this.motionY * deltaTicks;
            this.motionY += 0.08F * deltaTicks;
            // Drag is scaled by elapsed ticks so the slowdown does not depend on frame rate. The
            // exponent is floored at 0.05, so even a zero-length step damps by about 0.4%.
            float drag = (float) Math.pow(0.925F, Math.max(0.05F, deltaTicks));
            this.motionX *= drag;
            this.motionY *= drag;
            this.rotation += this.rotationSpeed * deltaTicks;
            return this.age >= this.lifetime;
        }

        private void render(GuiGraphicsExtractor guiGraphics) {
            // progress is clamped so an overrun age still draws at its final size. The 1 -
            // easeInOut curve shrinks the sprite from full size toward nothing.
            float progress = Mth.clamp(this.age / this.lifetime, 0.0F, 1.0F);
            float scale = 1.0F - easeInOut(progress);
            // Nearly vanished sprites are skipped instead of being drawn at a size of 1 pixel.
            if (scale <= 0.035F) {
                return;
            }

            int drawSize = Math.max(1, Math.round(this.size * scale));
            guiGraphics.pose().pushMatrix();
            // The particle is moved to its position and rotated there before the half-size offset,
            // so it spins about its centre and not its top-left corner.
            guiGraphics.pose().translate(this.x, this.y);
            guiGraphics.pose().rotate(this.rotation);
            guiGraphics.pose().translate(drawSize * -0.5F, drawSize * -0.5F);
            guiGraphics.blit(
                    RenderPipelines.GUI_TEXTURED,
                    this.texture,
                    0,
                    0,
                    0.0F,
                    0.0F,
                    drawSize,
                    drawSize,
                    this.textureSize,
                    this.textureSize,
                    this.textureSize,
                    this.textureSize
            );
            guiGraphics.pose().popMatrix();
        }

    }

    @FunctionalInterface
    private interface LastVisitedPageFactory {
        Screen create(ShineConfigScreen studio);
    }

    @FunctionalInterface
    private interface ExperimentalPageFactory {
        Screen create(Screen parent, ExperimentalConfig config, ExperimentalConfig last);
    }

    private static final class ExperimentalStudioReturnScreen extends FixedScaleScreen implements ExperimentalSkyConfigScreen.DraftController {
        private final ShineConfigScreen parent;
        private final ExperimentalConfig editing;
        private boolean saved;

        private ExperimentalStudioReturnScreen(ShineConfigScreen parent, ExperimentalConfig editing) {
            super(Component.literal("Saving Shine Settings"));
            this.parent = parent;
            this.editing = editing;
        }

        /**
         * This screen never waits for input. Opening it commits the edited config at once and
         * switches back to the studio.
         */
        @Override
        protected void init() {
            saveAndReturn();
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.fill(0, 0, width, height, 0xAA000000);
            guiGraphics.centeredText(this.font, "Saving Shine settings...", width / 2, height / 2 - 5, 0xFFFFFFFF);
        }

        @Override
        public void onClose() {
            saveAndReturn();
        }

        @Override
        public void saveWorldSettingsDraft() {
            saveAndReturn();
        }

        @Override
        public void discardWorldSettingsDraft() {
            if (saved) {
                return;
            }

            saved = true;
            // Discarding resets the preview instead of saving. The renderer and chunks are
            // refreshed the same way as on save, so the preview edits stop showing.
            ExperimentalConfigManager.resetPreview();
            ExperimentalPostProcessor.onConfigSaved();
            parent.rebuildChunks();
            Minecraft.getInstance().gui.setScreen(parent);
        }

        private void saveAndReturn() {
            // The saved flag makes save and discard take effect only once. Whichever of init,
            // onClose, save or discard runs first wins, and later calls do nothing. It is set
            // before any work, so a call made during the switch-back is ignored.
            if (saved) {
                return;
            }

            saved = true;
            // The config is persisted before the post processor is told and chunks are rebuilt, so
            // both see the new values.
            ExperimentalConfigManager.setAndSave(editing);
            ExperimentalPostProcessor.onConfigSaved();
            parent.rebuildChunks();
            Minecraft.getInstance().gui.setScreen(parent);
        }
    }

    private static final class FeatureTogglesScreen extends FixedScaleScreen {
        private final ShineConfigScreen parent;
    }

    private static final class BulkFeatureEnableScreen extends FixedScaleScreen {
        private final ShineConfigScreen owner;
        private final Screen returnScreen;
        private int panelX;
        private int panelY;
        private int panelWidth;
        private int panelHeight;

        private BulkFeatureEnableScreen(ShineConfigScreen owner, Screen returnScreen) {
            super(Component.literal("Enable Features"));
            this.owner = owner;
            this.returnScreen = returnScreen;
        }

        @Override
        protected void init() {
            applyFixedScaleDimensions();
            clearWidgets();
            this.panelWidth = Math.min(680, width - 40);
            this.panelHeight = 158;
            this.panelX = (width - panelWidth) / 2;
            this.panelY = (height - panelHeight) / 2;
            int margin = 20;
            int gap = 8;
            int buttonY = panelY + 114;
            // Three buttons share the width left after two 20-pixel margins and two 8-pixel gaps.
            // For example, 680 gives (680 - 56) / 3 = 208.
            int buttonWidth = (panelWidth - margin * 2 - gap * 2) / 3;
            addRenderableWidget(Button.builder(Component.literal(owner.restoreBulkToggleLabel()), button -> {
                this.owner.restorePreviousOrDefaultFeatureToggles();
                returnToToggles();
            }).bounds(panelX + margin, buttonY, buttonWidth, 20).build());

            addRenderableWidget(Button.builder(Component.literal("Enable Everything"), button -> {
                this.owner.setAllFeatureToggles(true);
                returnToToggles();
            }).bounds(panelX + margin + buttonWidth + gap, buttonY, buttonWidth, 20).build());

            addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> returnToToggles())
                    .bounds(panelX + margin + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20).build());
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // With no world loaded there is no scene behind the dialog, so the menu panorama is
            // drawn and blurred instead. The early return stops the default background from also
            // being drawn.
            if (Minecraft.getInstance().level == null) {
                ShineMenuPanorama.updateMouse(mouseX, mouseY, width, height);
                extractPanorama(guiGraphics, partialTick);
                extractBlurredBackground(guiGraphics);
                Minecraft.getInstance().gui.hud.extractDeferredSubtitles();
                return;
            }

            super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.fill(0, 0, width, height, 0x88000000);
            int right = panelX + panelWidth;
            int bottom = panelY + panelHeight;
            guiGraphics.fill(panelX + 3, panelY + 3, right + 3, bottom + 3, 0x6605070B);
            guiGraphics.fill(panelX, panelY, right, bottom, 0xF0111822);
            guiGraphics.fill(panelX, panelY, right, panelY + 1, 0xAA9BE8D8);
            guiGraphics.fill(panelX, bottom - 1, right, bottom, 0x773D4654);
            guiGraphics.fill(panelX, panelY, panelX + 4, bottom, 0xCC9BE8D8);
            // Order matters here. The dim overlay, shadow and panel go first, the widgets next,
            // and the text last, so nothing covers the labels.
            super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            guiGraphics.centeredText(this.font, title, width / 2, panelY + 17, 0xFFFFFFFF);
            guiGraphics.centeredText(this.font,
                    "Some optional effects stack and may look intense together.",
                    width / 2, panelY + 38, 0xFFFFD6A0);
            guiGraphics.centeredText(this.font,
                    "Water Reflections and Sky Volumetric Lighting are unfinished and may produce visual glitches.",
                    width / 2, panelY + 57, 0xFFFFB36B);
            guiGraphics.centeredText(this.font,
                    "They receive limited development and are optional.",
                    width / 2, panelY + 71, 0xFFFFD6A0);
            // Center of the first of the three buttons
            int firstButtonCenter = panelX + 20 + (panelWidth - 56) / 6;
            guiGraphics.centeredText(this.font, "Recommended", firstButtonCenter, panelY + 98, 0xFF9FF2B5);
        }

        @Override
        public void onClose() {
            // Escape closes the dialog like Cancel, with no toggles changed.
            returnToToggles();
        }

        private void returnToToggles() {
            Minecraft.getInstance().gui.setScreen(returnScreen);
        }
    }

    private static final class ExperimentalFeatureEnableWarningScreen extends FixedScaleScreen {
        private final ShineConfigScreen owner;
        private final Screen returnScreen;
        private final ToggleKind kind;
        private int panelX;
        private int panelY;
        private int panelWidth;
        private int panelHeight;

        private ExperimentalFeatureEnableWarningScreen(ShineConfigScreen owner, Screen returnScreen, ToggleKind kind) {
            super(Component.literal("Experimental Feature"));
            this.owner = owner;
            this.returnScreen = returnScreen;
            this.kind = kind;
        }

        @Override
        protected void init() {
            applyFixedScaleDimensions();
            clearWidgets();
            this.panelWidth = Math.min(650, width - 40);
            this.panelHeight = 174;
            this.panelX = (width - panelWidth) / 2;
            this.panelY = (height - panelHeight) / 2;
            int margin = 20;
            int gap = 10;
            // Two buttons split the width left after two 20-pixel margins and one 10-pixel gap.
            // They sit 32 pixels above the panel bottom.
            int buttonWidth = (panelWidth - margin * 2 - gap) / 2;
            int buttonY = panelY + panelHeight - 32;
            addRenderableWidget(Button.builder(Component.literal("Enable Anyway"), button -> {
                // Only this button turns the feature on. Cancel and Escape return without changing
                // it.
                this.owner.setFeatureEnabled(this.kind, true);
                returnToToggles();
            }).bounds(panelX + margin, buttonY, buttonWidth, 20).build());

            addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> returnToToggles())
                    .bounds(panelX + margin + buttonWidth + gap, buttonY, buttonWidth, 20).build());
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            if (Minecraft.getInstance().level == null) {
                ShineMenuPanorama.updateMouse(mouseX, mouseY, width, height);
                extractPanorama(guiGraphics, partialTick);
                extractBlurredBackground(guiGraphics);
                Minecraft.getInstance().gui.hud.extractDeferredSubtitles();
                return;
            }

            super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.fill(0, 0, width, height, 0x99000000);
            int right = panelX + panelWidth;
            int bottom = panelY + panelHeight;
            guiGraphics.fill(panelX + 3, panelY + 3, right + 3, bottom + 3, 0x6605070B);
            guiGraphics.fill(panelX, panelY, right, bottom, 0xF0111822);
            guiGraphics.fill(panelX, panelY, right, panelY + 1, 0xAAFFB36B);
            guiGraphics.fill(panelX, bottom - 1, right, bottom, 0x773D4654);
            guiGraphics.fill(panelX, panelY, panelX + 4, bottom, 0xCCFFB36B);
            super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            guiGraphics.centeredText(this.font, title, width / 2, panelY + 15, 0xFFFFB36B);
            guiGraphics.centeredText(this.font, "Enable " + kind.title + "?", width / 2, panelY + 34, 0xFFFFFFFF);
            int textY = drawCenteredWrapped(guiGraphics,
                    "EXPERIMENTAL & OPTIONAL: This feature is disabled by default because it is unfinished and may produce visual glitches.",
                    panelY + 55, 0xFFFFB36B);
            drawCenteredWrapped(guiGraphics,
                    "It currently receives limited development. Enable it only if you want to experiment.",
                    textY + 4, 0xFFFFD6A0);
        }

        // Draws word-wrapped centered text and returns the y below the last line
        private int drawCenteredWrapped(GuiGraphicsExtractor guiGraphics, String text, int startY, int color) {
            int y = startY;
            // Lines wrap at the panel width minus 42 and each one is centred on its own measured
            // width. Rows are 11 pixels apart.
            for (FormattedCharSequence line : this.font.split(Component.literal(text), panelWidth - 42)) {
                guiGraphics.text(this.font, line, width / 2 - this.font.width(line) / 2, y, color, false);
                y += 11;
            }

            return y;
        }

        @Override
        public void onClose() {
            returnToToggles();
        }

        private void returnToToggles() {
            Minecraft.getInstance().gui.setScreen(returnScreen);
        }
    }

}

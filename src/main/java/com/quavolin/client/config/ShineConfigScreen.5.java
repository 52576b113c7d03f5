package com.quavolin.client.config;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class ShineConfigScreen extends FixedScaleScreen {
    /**
     * Static, so the last visited page outlives this screen instance and is shared by every
     * instance. Its default returns the root screen itself.
     */
    private static LastVisitedPageFactory lastVisitedPageFactory = root -> root;

    private final List<FeatureToggle> featureToggles = new ArrayList<>();
    private final List<StudioCard> studioCards = new ArrayList<>();
    private final List<TogglePageCard> togglePageCards = new ArrayList<>();
    private final List<StudioNavButton> studioNavButtons = new ArrayList<>();
    private final List<Button> studioContentButtons = new ArrayList<>();
    private float ticks;
    private int presetX;
    private int presetY;
    private int presetWidth;
    private int presetHeight;
    private Button applyPresetButton;
    private Button undoPresetApplyButton;
    private Button clearPresetStackButton;
    private Button renameEditLayerButton;
    private Button deleteEditLayerButton;
    private Button toggleAllFeaturesButton;
    private int togglePageScroll;
    private int togglePageMaxScroll;
    private StudioPage selectedStudioPage = StudioPage.HOME;
    private int studioNavX;
    private int studioNavY;
    private int studioNavWidth;
    private int studioNavHeight;
    private int studioContentX;
    private int studioContentY;
    private int studioContentWidth;
    private int studioContentHeight;
    private int studioPreviewX;
    private int studioPreviewY;
    private int studioPreviewWidth;
    private int studioPreviewHeight;

    private void addTogglePageWidgets(int x, int y, int cardWidth, int cardHeight, int gap) {
        int fullWidth = cardWidth * 2 + gap;
        int toolbarHeight = 34;
        // One button handles both directions. When disabling returns false, enabling goes through
        // a dialog rather than flipping toggles here.
        toggleAllFeaturesButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            if (disableAllFeatureToggles()) {
                rebuildStudio();
            } else {
                openBulkFeatureEnableDialog(this);
            }
        }).bounds(x + fullWidth - 132, y + 7, 132, 20).build());
        studioContentButtons.add(toggleAllFeaturesButton);

        y += toolbarHeight + 8;
        int rowHeight = 48;
        int visibleTop = studioContentY + 94 + toolbarHeight;
        int visibleBottom = studioContentY + studioContentHeight - 12;
        ToggleKind[] toggles = ToggleKind.values();
        // Two cards per row, rounded up. For example, 7 toggles give 4 rows and 4 * 48 = 192 px of
        // content.
        int rows = (toggles.length + 1) / 2;
        int contentHeight = rows * rowHeight;
        // The height is measured from the first card row, not from visibleTop. It is kept at 1 or
        // more so a squeezed layout never gives a zero or negative viewport.
        int viewportHeight = Math.max(1, visibleBottom - y);
        this.togglePageMaxScroll = Math.max(0, contentHeight - viewportHeight);
        // The old scroll is re-clamped on every rebuild, so a resize or a taller viewport can't
        // leave it past the new maximum.
        this.togglePageScroll = Mth.clamp(this.togglePageScroll, 0, this.togglePageMaxScroll);
        int startY = y - this.togglePageScroll;
        for (int i = 0; i < toggles.length; i++) {
            ToggleKind kind = toggles[i];
            int column = i % 2;
            int row = i / 2;
            int cardX = x + column * (cardWidth + gap);
            // Cards are 42 px tall in 48 px rows, which leaves a 6 px gap between rows.
            int cardY = startY + row * rowHeight;
            Button button = addRenderableWidget(Button.builder(Component.empty(), clicked -> {
                // Every click rebuilds the studio, so labels, availability and the bulk button
                // text are recomputed from the new state.
                setFeatureEnabled(kind, !featureEnabled(kind));
                rebuildStudio();
            }).bounds(cardX, cardY, cardWidth, 42).build());
            // Partly scrolled-out cards stay drawn but only fully visible ones accept clicks
            boolean visible = cardY + 42 >= visibleTop && cardY <= visibleBottom;
            boolean fullyInsideViewport = cardY >= visibleTop && cardY + 42 <= visibleBottom;
            button.visible = visible;
            // A card must be fully inside the viewport and its feature must be available before it
            // takes clicks.
            button.active = fullyInsideViewport && featureToggleAvailable(kind);
            studioContentButtons.add(button);
            togglePageCards.add(new TogglePageCard(button, kind));
        }
        // The label is set after all cards exist so it reflects the toggle state at the end of
        // this rebuild.
        if (toggleAllFeaturesButton != null) {
            toggleAllFeaturesButton.setMessage(Component.literal(bulkToggleButtonLabel()));
        }
    }

    private void addCorePageCards(
        int x,
        int y,
        int cardWidth,
        int cardHeight,
        int gap,
        ToggleKind toggle,
        int accent,
        String title,
        String description,
        Runnable openAction
    ) {
        addStudioCard(title, description, x, y, cardWidth, cardHeight, accent, openAction);
        // The toggle sits at the top of the right column, 20 px tall. The targeted-block card
        // below it starts 30 px down, which leaves a 10 px gap. Both cards run the same
        // openAction.
        addStudioToggle(x + cardWidth + gap, y, cardWidth, 20, toggle, accent);
        addStudioCard(
            "Targeted Block",
            "Opens this feature using the block currently under the crosshair when available.",
            x + cardWidth + gap,
            y + 30,
            cardWidth,
            cardHeight,
            accent,
            openAction
        );
    }

    private void addPresetWidgets(int x, int y, int cardWidth, int cardHeight, int gap) {
        this.presetX = x;
        this.presetY = y;
        this.presetWidth = cardWidth * 2 + gap;
        int controlBottomPadding = 64;
        int availablePanelHeight = studioContentY + studioContentHeight - y - controlBottomPadding;
        // The panel height is kept between 216 and 280 px. For example, 300 available gives 280,
        // and 150 available still gives 216.
        this.presetHeight = Math.min(280, Math.max(216, availablePanelHeight));
        // This is three columns with two 8 px gaps. For example, a width of 400 gives 128 each.
        // The third column takes the remainder, so a width of 401 gives it 129.
        int thirdWidth = (this.presetWidth - 16) / 3;
        // Action rows sit 8 px and 32 px below the panel: 20 px buttons with a 4 px gap between
        // rows.
        applyPresetButton = addRenderableWidget(new StudioPresetActionButton(x, y + presetHeight + 8, thirdWidth, 20, Component.literal("Apply Stack"), 0xFF9FF2B5, button -> applySelectedPreset()));
        studioContentButtons.add(applyPresetButton);
        undoPresetApplyButton = addRenderableWidget(new StudioPresetActionButton(x + thirdWidth + 8, y + presetHeight + 8, thirdWidth, 20, Component.literal("Undo Apply"), 0xFFFFD66B, button -> undoLastPresetApply()));
        studioContentButtons.add(undoPresetApplyButton);
        clearPresetStackButton = addRenderableWidget(new StudioPresetActionButton(x + (thirdWidth + 8) * 2, y + presetHeight + 8, this.presetWidth - (thirdWidth + 8) * 2, 20, Component.literal("Clear Stack"), 0xFFFF8F8F, button -> clearPresetStack()));
        studioContentButtons.add(clearPresetStackButton);
        Button importButton = addRenderableWidget(new StudioPresetActionButton(
            x,
            y + presetHeight + 32,
            thirdWidth,
            20,
            Component.literal("Import Preset"),
            0xFF73D7FF,
            button -> openImportPresetDialog()
        ));
        studioContentButtons.add(importButton);
        // Export opens its screen directly instead of going through openRememberedPage, so the
        // remembered page stays as it was.
        Button exportButton = addRenderableWidget(new StudioPresetActionButton(x + thirdWidth + 8, y + presetHeight + 32, thirdWidth, 20, Component.literal("Export Preset"), 0xFFFFB36B, button -> Minecraft.getInstance().gui.setScreen(new ExportPresetScreen(this))));
        studioContentButtons.add(exportButton);

        int editActionsX = x + (thirdWidth + 8) * 2;
        int editActionsWidth = this.presetWidth - (thirdWidth + 8) * 2;
        // Rename and Delete split the third column around an 8 px gap, and Delete takes the
        // remainder. For example, 128 gives 60 and 60.
        int editActionWidth = (editActionsWidth - 8) / 2;
        renameEditLayerButton = addRenderableWidget(new StudioPresetActionButton(
            editActionsX,
            y + presetHeight + 32,
            editActionWidth,
            20,
            Component.literal("Rename"),
            0xFFD8A3FF,
            button -> openRenameEditLayerScreen()
        ));
        studioContentButtons.add(renameEditLayerButton);
        deleteEditLayerButton = addRenderableWidget(new StudioPresetActionButton(
            editActionsX + editActionWidth + 8,
            y + presetHeight + 32,
            editActionsWidth - editActionWidth - 8,
            20,
            Component.literal("Delete"),
            0xFFFF8F8F,
            button -> openDeleteEditLayerScreen()
        ));
        studioContentButtons.add(deleteEditLayerButton);
    }

    private void addStudioCard(String title, String description, int x, int y, int width, int height, int accentColor, Runnable action) {
        // The last argument grows by 2 for each card already added, so every card gets a distinct,
        // increasing value. Toggles use 6 plus 2 per toggle.
        Button button = addAnimatedButton(Component.empty(), clicked -> action.run(), x, y, width, height, 4 + studioCards.size() * 2);
        studioContentButtons.add(button);
        studioCards.add(new StudioCard(button, title, description, accentColor, iconForStudioCard(title)));
    }

    private void addUnavailableStudioCard(String title, String description, int x, int y, int width, int height) {
        // This card has a no-op action and is also inactive, so it is shown but can never be
        // pressed.
        Button button = addAnimatedButton(Component.empty(), clicked -> {
        }, x, y, width, height, 4 + studioCards.size() * 2);
        button.active = false;
        studioContentButtons.add(button);
        studioCards.add(new StudioCard(button, title, description, 0xFF7F8792, iconForStudioCard(title)));
    }

    private void addStudioFeatureCard(String title, String description, int x, int y, int width, int height, int accentColor, ToggleKind toggle, Runnable action) {
        addStudioCard(title, description, x, y, width, height, accentColor, action);
    }

    private void addStudioToggle(int x, int y, int width, int height, ToggleKind toggle, int accentColor) {
        Button toggleButton = addAnimatedButton(Component.literal(toggleLabel(toggle)), button -> {
            toggleFeature(toggle);
            rebuildStudio();
        }, x, y, width, height, 6 + featureToggles.size() * 2);
        studioContentButtons.add(toggleButton);
        featureToggles.add(new FeatureToggle(toggleButton, toggle, accentColor));
    }

    private IconKind iconForStudioCard(String title) {
        // Locale.ROOT keeps lowercasing independent of the user's locale, so the literal case
        // labels still match.
        String normalized = title.toLowerCase(Locale.ROOT);
        // Exact titles are matched first. Only unmatched titles fall through to the substring
        // checks below, whose order decides ties. For example, a title containing both "bloom" and
        // "color" gets BLOOM.
        IconKind pageIcon = switch (normalized) {
            case "biome colors" -> IconKind.BIOME_COLORS;
            case "interactive hub" -> IconKind.INTERACTIVE;
            case "performance presets" -> IconKind.PERFORMANCE_PRESETS;
            case "compatibility diagnostics" -> IconKind.COMPATIBILITY_DIAGNOSTICS;
            case "shine fps diagnostics" -> IconKind.FPS_DIAGNOSTICS;
            case "heat distortion", "distortion effects" -> IconKind.HEAT;
            case "foliage wind" -> IconKind.FOLIAGE_WIND;
            case "grass blades" -> IconKind.GRASS_BLADES;
            case "shore foam" -> IconKind.SHORE_FOAM;
            case "water caustics" -> IconKind.WATER_CAUSTICS;
            case "god rays" -> IconKind.GOD_RAYS;
            case "world" -> IconKind.WORLD;
            case "world settings" -> IconKind.WORLD_SETTINGS;
            case "dynamic lights" -> IconKind.LIGHTING;
            case "rim light" -> IconKind.RIM_LIGHT;
            case "water reflections" -> IconKind.WATER_REFLECTIONS;
            case "environmental lighting" -> IconKind.ENVIRONMENTAL_SHADOWS;
            case "sky volumetric lighting" -> IconKind.GOD_RAYS;
            case "terrain rendering" -> IconKind.TERRAIN_RENDERING;
            case "atmospheric particles" -> IconKind.ATMOSPHERIC_PARTICLES;
            case "dust particles" -> IconKind.DUST_PARTICLES;
            case "lava particles" -> IconKind.LAVA_PARTICLES;
            case "wind gusts" -> IconKind.WIND_GUSTS;
            case "ambient nature effects" -> IconKind.AMBIENT_NATURE;
            case "sounds" -> IconKind.SOUNDS;
            case "special & attached effects" -> IconKind.ATTACHED_EFFECTS;
            case "rain" -> IconKind.RAIN;
            case "light rain" -> IconKind.LIGHT_RAIN;
            case "block-side rain" -> IconKind.BLOCK_SIDE_RAIN;
            case "weather particles" -> IconKind.WEATHER_PARTICLES;
            case "clearing rain" -> IconKind.CLEARING_RAIN;
            case "rain puddles" -> IconKind.RAIN_PUDDLES;
            case "rainbows / aurora" -> IconKind.RAINBOW_AURORA;
            case "color grading" -> IconKind.COLOR_GRADING;
            case "depth of field" -> IconKind.DEPTH_OF_FIELD;
            case "vignette" -> IconKind.VIGNETTE;
            case "motion blur" -> IconKind.MOTION_BLUR;
            case "camera noise" -> IconKind.CAMERA_NOISE;
            case "low-light desaturation" -> IconKind.LOW_LIGHT_DESATURATION;
            case "adaptive palette" -> IconKind.ADAPTIVE_PALETTE;
            case "lighting & rendering" -> IconKind.LIGHTING;
            case "particles" -> IconKind.PARTICLES;
            case "weather" -> IconKind.WEATHER;
            case "camera" -> IconKind.CAMERA;
            case "custom" -> IconKind.CUSTOM;
            case "presets" -> IconKind.PRESETS;
            case "performance" -> IconKind.RIM;
            default -> null;
        };
        if (pageIcon != null) {
            return pageIcon;
        }
        if (normalized.contains("bloom")) {
            return IconKind.BLOOM;
        }
        if (normalized.contains("rim")) {
            return IconKind.RIM;
        }
        if (normalized.contains("shading") || normalized.contains("shader")) {
            return IconKind.SHADING;
        }
        if (normalized.contains("colored") || normalized.contains("color") || normalized.contains("biome")) {
            return IconKind.COLOR;
        }
        // Any title that matches nothing gets this icon.
        return IconKind.EXPERIMENTAL;
    }

    private void selectStudioPage(StudioPage page) {
        // Toggles, presets and sounds open separate screens and leave selectedStudioPage
        // unchanged. Every other page switches in place and rebuilds.
        if (page == StudioPage.TOGGLES) {
            openFeatureTogglesPage();
            return;
        }
        if (page == StudioPage.PRESETS) {
            openPresetStudio();
            return;
        }
        if (page == StudioPage.SOUNDS) {
            openExperimentalPage(ExperimentalSoundsConfigScreen::create);
            return;
        }
        selectedStudioPage = page;
        rebuildStudio();
    }

    private void openPresetStudio() {
        // Pending toggle drafts are saved before leaving for the preset studio. The experimental
        // and custom particle pages do the same.
        saveToggleDrafts();
        openRememberedPage(root -> new ShineConfigScreen(root, true));
    }

    private void openFeatureTogglesPage() {
        openRememberedPage(root -> {
            ((ShineConfigScreen) root).ensureToggleDrafts();
            return new FeatureTogglesScreen(root);
        });
    }

    private void openBloomSettings() {
        openRememberedPage(root -> BloomConfigScreen.create(root, targetedBlockId()));
    }

    private void openColoredLightingSettings() {
        openRememberedPage(root -> ColoredLightConfigScreen.create(root, targetedBlockId()));
    }

    private void openDynamicLightsSettings() {
        openRememberedPage(root -> DynamicLightConfigScreen.create(root));
    }

    private void openRimLightSettings() {
        openRememberedPage(root -> RimLightConfigScreen.create(root, targetedBlockId()));
    }

    private void openShadingSettings() {
        openRememberedPage(root -> ShadingConfigScreen.create(root));
    }

    private void openCompatibilityDiagnostics() {
        openRememberedPage(root -> ShineCompatibilityDiagnosticsScreen.create(root));
    }

    private void openFpsDiagnostics() {
        openRememberedPage(root -> ShineFpsDiagnosticsScreen.create(root));
    }

    private void openPerformanceSettings() {
        openRememberedPage(root -> ShinePerformanceConfigScreen.create(root));
    }

    private void openExperimentalSkySettings() {
        openExperimentalPage((returnScreen, editing, defaults) -> {
            return ExperimentalSkyConfigScreen.create(returnScreen, editing, defaults);
        });
    }

    private void openExperimentalPage(ExperimentalPageFactory factory) {
        saveToggleDrafts();
        // The stored factory rebuilds the page from the root passed in when it is replayed. That
        // yields a fresh return screen and a fresh copy of the current experimental config, not
        // the ones captured here.
        lastVisitedPageFactory = root -> ((ShineConfigScreen) root).createExperimentalPage(factory);
        Minecraft.getInstance().gui.setScreen(createExperimentalPage(factory));
    }

    private Screen createExperimentalPage(ExperimentalPageFactory factory) {
        // Pages edit the live config object. Defaults are passed separately so a page can reset
        // values.
        ExperimentalConfig editing = ExperimentalConfigManager.get();
        Screen returnScreen = new ExperimentalStudioReturnScreen(this, editing);
        return factory.create(returnScreen, editing, ExperimentalConfig.defaults());
    }

    private void openRememberedPage(LastVisitedPageFactory factory) {
        // The factory is recorded before the screen opens, so it can be replayed to reopen the
        // same page later.
        lastVisitedPageFactory = factory;
        Minecraft.getInstance().gui.setScreen(factory.create(this));
    }

    private void openCustomParticles() {
        saveToggleDrafts();
        openRememberedPage(root -> CustomParticlesConfigScreen.create(root));
    }

    private void openShinePacks() {
        openRememberedPage(ShinePacksScreen::create);
    }

    private void renderStudioPanels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // All studio chrome fades in with the same entrance progress.
        float panelEase = presetEntranceProgress();
        drawPanel(guiGraphics, studioNavX, studioNavY, studioNavX + studioNavWidth, studioNavY + studioNavHeight, false, panelEase);
        drawPanel(guiGraphics, studioContentX, studioContentY, studioContentX + studioContentWidth, studioContentY + studioContentHeight, false, panelEase);
        renderStudioContentCornerCaps(guiGraphics, panelEase);
        drawPanel(guiGraphics, studioPreviewX, studioPreviewY, studioPreviewX + studioPreviewWidth, studioPreviewY + studioPreviewHeight, false, panelEase);
        // This is the 68 px header band behind the title frame.
        guiGraphics.fill(0, 0, this.width, 68, alphaColor(0xAA06101A, panelEase));
        renderStudioTitleFrame(guiGraphics, panelEase);
        guiGraphics.fill(studioContentX, studioContentY + 52, studioContentX + studioContentWidth, studioContentY + 53, alphaColor(0x338FA9BC, panelEase));
        for (StudioNavButton nav : studioNavButtons) {
            Button button = nav.button();
            if (nav.page() == selectedStudioPage) {
                // The selected page is highlighted with a band that extends 2 px sideways and 1 px
                // vertically beyond its button.
                guiGraphics.fill(button.getX() - 2, button.getY() - 1, button.getX() + button.getWidth() + 2, button.getY() + button.getHeight() + 1, alphaColor(0x3373D7FF, panelEase));
            }
        }
        renderStudioCardGlows(guiGraphics, mouseX, mouseY);
        renderStudioPreview(guiGraphics);
    }

    private void renderStudioTitleFrame(GuiGraphicsExtractor guiGraphics, float alpha) {
        // Nothing is drawn while the frame is effectively invisible.
        if (alpha <= 0.01F) {
            return;
        }
        // The frame width is a sixth of the screen, kept between 150 and 250 px. For example, a
        // 1200 px screen gives 200.
        int titleWidth = Math.min(250, Math.max(150, this.width / 6));
        // The height is about 0.325 of the width, so 200 gives 65. It is never less than 1.
        int titleHeight = Math.max(1, Math.round(titleWidth * 0.3251953F));
        int titleX = (this.width - titleWidth) / 2;
        // The frame slides down from y = 10 at alpha 0 to y = 20 at alpha 1.
        int titleY = 20 + Math.round((1.0F - alpha) * -10.0F);
        int horizontalPadding = 13;
        int verticalPadding = 7;
        int left = titleX - horizontalPadding;
        int top = titleY - verticalPadding;
        int right = titleX + titleWidth + horizontalPadding;
        int bottom = titleY + titleHeight + verticalPadding;

        guiGraphics.fill(left, top, right, bottom, alphaColor(0xD906101A, alpha));

        // The glow is a 1 px ring just outside the frame. The border is drawn 1 px inside it.
        int glow = alphaColor(0xFF73D7FF, alpha * 0.13F);
        guiGraphics.fill(left - 1, top - 1, right + 1, top, glow);
        guiGraphics.fill(left - 1, bottom, right + 1, bottom + 1, glow);
        guiGraphics.fill(left - 1, top, left, bottom, glow);
        guiGraphics.fill(right, top, right + 1, bottom, glow);

        int border = alphaColor(0xFF8FA9BC, alpha * 0.72F);
        guiGraphics.fill(left, top, right, top + 1, border);
        guiGraphics.fill(left, bottom - 1, right, bottom, border);
        guiGraphics.fill(left, top, left + 1, bottom, border);
        guiGraphics.fill(right - 1, top, right, bottom, border);

        // The sign arguments point each cap inward from its corner.
        drawStudioCornerCap(guiGraphics, left, top, 1, 1, alpha);
        drawStudioCornerCap(guiGraphics, right, top, -1, 1, alpha);
        drawStudioCornerCap(guiGraphics, left, bottom, 1, -1, alpha);
        drawStudioCornerCap(guiGraphics, right, bottom, -1, -1, alpha);
    }

    private void renderStudioCardGlows(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        for (StudioCard card : studioCards) {
            Button button = card.button();
            if (!button.visible) {
                continue;
            }
            float widgetAlpha = button.getAlpha();
            // Cards that are still nearly transparent during their animation get no glow.
            if (widgetAlpha <= 0.01F) {
                continue;
            }
            boolean hovered = isInside(mouseX, mouseY, button.getX(), button.getY(), button.getWidth(), button.getHeight());
            float strength = hovered ? 1.0F : 0.16F;
            // Pulse runs from 0.54 to 0.90. It is phased by title length, so cards whose titles
            // differ in length don't pulse in step.
            float pulse = 0.72F + Mth.sin(ticks * 0.12F + card.title().length()) * 0.18F;
            int x = button.getX();
            int y = button.getY();
            int right = x + button.getWidth();
            int bottom = y + button.getHeight();
            // The widest layer, 6 px out, is drawn first. The layers overlap, so alpha builds up
            // toward the card edge. Per-layer factors run from 0.071 down to 0.047.
            for (int layer = 3; layer >= 1; layer--) {
                float layerAlpha = widgetAlpha * strength * pulse * (0.035F + layer * 0.012F);
                guiGraphics.fill(x - layer * 2, y - layer * 2, right + layer * 2, bottom + layer * 2, alphaColor(card.accentColor(), layerAlpha));
            }
            if (hovered) {
                // On hover a 1 px accent border is drawn just outside the button.
                int border = alphaColor(card.accentColor(), widgetAlpha * 0.60F);
                guiGraphics.fill(x - 1, y - 1, right + 1, y, border);
                guiGraphics.fill(x - 1, bottom, right + 1, bottom + 1, border);
                guiGraphics.fill(x - 1, y - 1, x, bottom + 1, border);
                guiGraphics.fill(right, y - 1, right + 1, bottom + 1, border);
            }
        }
    }

    private record FeatureToggle(Button button, ToggleKind kind, int accentColor) {
    }

    private record StudioCard(Button button, String title, String description, int accentColor, IconKind icon) {
    }

    private record StudioNavButton(Button button, StudioPage page) {
    }

    private record TogglePageCard(Button button, ToggleKind kind) {
    }

    @FunctionalInterface
    private interface ExperimentalPageFactory {
        /**
         * Builds an experimental page from its return screen, the config being edited and the
         * default config.
         */
        Screen create(Screen returnScreen, ExperimentalConfig editing, ExperimentalConfig defaults);
    }

    @FunctionalInterface
    private interface LastVisitedPageFactory {
        /**
         * Builds a page for the given root studio screen. Stored factories are replayed with it.
         */
        Screen create(ShineConfigScreen root);
    }
}

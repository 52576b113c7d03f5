package com.quavolin.client.config;
import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.migration.ShineMenuAcknowledgement;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.shading.ShadingConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public final class ShineConfigScreen extends FixedScaleScreen {

    private static final class StudioInterfaceSettingsButton
            extends Button {
        private StudioInterfaceSettingsButton(int x, int y, Button.OnPress pressable) {
            // The button size is fixed at 20x20, and the icon offset in extractContents assumes
            // this size.
            super(x, y, 20, 20, Component.translatable("shine.interface_button.settings"), pressable, DEFAULT_NARRATION);
            this.setTooltip(Tooltip.create(Component.translatable("shine.interface_button.settings")));
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor context, int mouseX, int mouseY, float deltaTicks) {
            // The standard button background is drawn first so that the icon lands on top of it.
            this.extractDefaultSprite(context);
            // The 16x16 icon is drawn from the whole 16x16 texture, offset by 2 px. That centres
            // it in the 20x20 button, since (20 - 16) / 2 = 2.
            context.blit(RenderPipelines.GUI_TEXTURED,
                    SETTINGS_WIDGET_TEXTURE,
                    this.getX() + 2,
                    this.getY() + 2,
                    0.0F,
                    0.0F,
                    16,
                    16,
                    16,
                    16,
                    16,
                    16);
        }
    }

    private record AnimatedButton(Button button, int targetX, int targetY, int delayTicks) {
    }

    /**
     * Each record pairs a widget with the data its custom drawing needs, so the render code does
     * not have to look it up.
     */
    private record FeatureButton(Button button, IconKind icon, int accentColor) {
    }

    private record FeatureToggle(Button button, ToggleKind kind, int accentColor) {
    }

    private record PresetPreviewTexture(Identifier identifier, DynamicTexture texture) {
    }

    private record PresetImageSize(int width, int height) {
    }

    private record StudioCard(Button button, String title, String description, int accentColor, IconKind icon) {
    }

    private record StudioNavButton(Button button, StudioPage page) {
    }

    private record StudioSearchEntry(
            String path,
            String title,
            String description,
            String keywords,
            StudioPage page,
            Runnable action) {
    }

    private record TogglePageCard(Button button, ToggleKind kind) {
    }

    @FunctionalInterface
    private interface LastVisitedPageFactory {
        Screen create(ShineConfigScreen root);
    }

    private enum PresetDragOrigin {
        AVAILABLE,
        APPLIED
    }

    private static final Identifier LOGO_TEXTURE = Identifier.fromNamespaceAndPath("shine",
        "textures/gui/shine_bare.png");
    private static final Identifier LOGO_PARTICLE_TEXTURE = Identifier.fromNamespaceAndPath("shine",
        "textures/gui/shine_33x33_02.png");
    private static final Identifier MINECRAFT_TITLE_TEXTURE = Identifier.fromNamespaceAndPath("shine",
        "textures/gui/minecraft_title.png");
    private static final Identifier IMPORT_BUTTON_TEXTURE = Identifier.fromNamespaceAndPath("shine",
        "textures/gui/import_button.png");
    private static final Identifier EXPORT_BUTTON_TEXTURE = Identifier.fromNamespaceAndPath("shine",
        "textures/gui/export_button.png");
    private static final Identifier DISCORD_TEXTURE = Identifier.fromNamespaceAndPath("shine",
        "textures/gui/discord_logo.png");
    private static final Identifier KOFI_TEXTURE = Identifier.fromNamespaceAndPath("shine",
        "textures/gui/kofi_icon.png");
    private static final Identifier SETTINGS_WIDGET_TEXTURE = Identifier.fromNamespaceAndPath("shine",
        "textures/gui/settings_widget.png");
    private static final int LOGO_TEXTURE_SIZE = 512;
    private static final int LOGO_PARTICLE_TEXTURE_SIZE = 33;
    private static final int MINECRAFT_TITLE_TEXTURE_WIDTH = 2048;
    private static final int MINECRAFT_TITLE_TEXTURE_HEIGHT = 666;
    private static final int PRESET_ACTION_ICON_SIZE = 15;
    private static final int DISCORD_TEXTURE_SIZE = 16;
    private static final int DISCORD_LOGO_SIZE = 18;
    private static final int KOFI_TEXTURE_SIZE = 16;
    private static final int KOFI_LOGO_SIZE = 18;
    private static final int PRESET_TRANSITION_TICKS = 12;
    private static final int PRESET_SELECTION_PULSE_TICKS = 10;
    private static final int FEATURE_TOGGLE_WIDTH = 42;
    private static final int FEATURE_TOGGLE_GAP = 8;
    /**
     * Colors are ARGB. An alpha of 0x88 is 136/255, about 53% opaque.
     */
    private static final int PANEL_COLOR = 0x88000000;
    private static final int PANEL_BORDER = 0x66888888;
    private static final int PANEL_BORDER_HOT = 0x99FFFFFF;
    private static final int ICON_BUTTON_WIDTH = 28;
    private static final String CREDIT_TEXT = "Made by Arlo";
    private static final String CREDIT_URL = "https://arlo.example/";
    private static final String DISCORD_TEXT = "Join the discord!";
    private static final String DISCORD_URL = "https://discord.com/invite/example";
    private static final String KOFI_TEXT = "Support me on Ko-fi";
    private static final String KOFI_URL = "https://ko-fi.com/arlo";
    /**
     * Pretty printing keeps written preset and snapshot JSON readable by hand.
     */
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .create();
    /**
     * These paths are resolved once, when the class loads, under the Fabric config directory.
     */
    private static final Path PRESET_DIR = FabricLoader.getInstance()
        .getConfigDir()
        .resolve("shine_presets");
    private static final Path FEATURE_TOGGLE_SNAPSHOT_PATH = FabricLoader.getInstance()
        .getConfigDir()
        .resolve("shine_feature_toggle_snapshot.json");
    private static final int MAX_PRESET_PREVIEW_IMAGES = 5;
    /**
     * 256 * 1024 * 1024 = 268,435,456 bytes (256 MiB). The long literals keep the multiplication
     * out of int overflow.
     */
    private static final long MAX_PRESET_PACKAGE_BYTES = 256L * 1024L * 1024L;
    private static final int MAX_PRESET_PACKAGE_ENTRIES = 512;
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes, which still fits in an int.
     */
    private static final int MAX_PRESET_ENTRY_BYTES = 64 * 1024 * 1024;
    private static final long MAX_PRESET_UNCOMPRESSED_BYTES = 256L * 1024L * 1024L;
    /**
     * A compressed size of 1 MiB multiplied by 250 gives 250 MiB.
     */
    private static final double MAX_PRESET_COMPRESSION_RATIO = 250.0D;
    private static final int MAX_PRESET_ENTRY_NAME_LENGTH = 512;
    /**
     * These static caches are keyed by string and persist across screen instances. HashMap is not
     * synchronized.
     */
    private static final Map<String, PresetPreviewTexture> PRESET_PREVIEW_TEXTURES = new HashMap<>();
    private static final Map<String, PresetImageSize> PRESET_PREVIEW_IMAGE_SIZES = new HashMap<>();
    private static Method presetInnerBlitMethod;
    private static boolean presetInnerBlitLookupDone;
    private static boolean presetInnerBlitFailureLogged;
    private static final int STUDIO_MARGIN = 18;
    private static final int STUDIO_PANEL_COLOR = 0xAA0B111B;
    private static final int STUDIO_PANEL_SOFT = 0x66182330;
    private static final int STUDIO_PANEL_BORDER = 0x558FA9BC;
    private static final int STUDIO_PANEL_HOT = 0xAA73D7FF;
    private static final int STUDIO_TOGGLE_WIDTH = 42;
    private static final int STUDIO_SEARCH_Y_OFFSET = 68;
    private static final int STUDIO_BODY_Y_OFFSET = 94;
    private static final int STUDIO_FOOTER_CLEARANCE = 18;
    private static final int STUDIO_PANEL_DROP = 9;
    private static final int STUDIO_HEADER_HEIGHT = 68;
    private static final int STUDIO_HEADER_CONTENT_DROP = 5;
    private static final float STUDIO_CARD_DESCRIPTION_SCROLL_DELAY_TICKS = 11.0F;
    private static final float STUDIO_CARD_DESCRIPTION_END_HOLD_TICKS = 26.0F;
    private static final float STUDIO_CARD_DESCRIPTION_RESET_FADE_TICKS = 8.0F;
    private static final float STUDIO_CARD_DESCRIPTION_SCROLL_PIXELS_PER_TICK = 0.52F;
    /**
     * This is static, so the remembered mode is shared by every instance and outlives a single
     * screen. It starts at 1.
     */
    private static int rememberedRimLightMode = 1;
    /**
     * The default factory returns the root itself. createLastVisited therefore opens the main
     * screen until this field is replaced.
     */
    private static LastVisitedPageFactory lastVisitedPageFactory = root -> root;

    private final Screen parent;
    private final boolean presetStudioMode;
    private final List<AnimatedButton> animatedButtons = new ArrayList<>();
    private final List<FeatureButton> featureButtons = new ArrayList<>();
    private final List<FeatureToggle> featureToggles = new ArrayList<>();
    private final List<StudioCard> studioCards = new ArrayList<>();
    private final List<TogglePageCard> togglePageCards = new ArrayList<>();
    private final List<StudioNavButton> studioNavButtons = new ArrayList<>();
    private final List<Button> studioContentButtons = new ArrayList<>();
    private final List<StudioSearchEntry> studioSearchEntries = new ArrayList<>();
    private final List<StudioSearchEntry> studioSearchResults = new ArrayList<>();
    private final List<ShinePresetLibrary.Entry> presetEntries = new ArrayList<>();
    private final List<ShinePresetLibrary.Entry> presetStack = new ArrayList<>();
    private final List<LogoParticle> logoParticles = new ArrayList<>();
    private final RandomSource logoRandom = RandomSource.create();
    private float ticks;
    private float presetPreviewTicks;
    private float lastFrameDeltaTicks;
    private float entranceTicks;
    private float hoveredStudioCardDescriptionTicks;
    private float hoveredPresetDescriptionTicks;
    private float logoHoverProgress;
    private float logoClickPulse;
    private float nextLogoHoverParticleTick;
    private float nextLogoPassiveParticleTick;
    private boolean logoWasHovered;
    private SimpleSoundInstance logoLevelUpSound;
    private float creditHoverProgress;
    private float discordHoverProgress;
    private float kofiHoverProgress;
    private float nextCreditParticleTick;
    private float nextDiscordParticleTick;
    private float nextKofiParticleTick;
    private boolean creditWasHovered;
    private boolean discordWasHovered;
    private boolean kofiWasHovered;
    private String hoveredStudioCardDescriptionKey = "";
    private String hoveredPresetDescriptionKey = "";
    private boolean selectedPresetInitialized;
    private boolean presetPreviewClockStarted;
    private int selectedPreset;
    private int previousPreset;
    private int presetTransitionTicks;
    private int presetSelectionPulseTicks;
    /**
     * A positive direction is the default until a preset change sets it.
     */
    private int presetTransitionDirection = 1;
    private int presetX;
    private int presetY;
    private int presetWidth;
    private int presetHeight;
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
     * The value -1 marks that no drag index has been recorded yet.
     */
    private int presetDragIndex = -1;
    private int presetDragOffsetX;
    private int presetDragOffsetY;
    private int presetDragMouseX;
    private int presetDragMouseY;
    private int applyMessageTicks;
    private String applyMessage = "Applied";
    private Button applyPresetButton;
    private Button undoPresetApplyButton;
    private Button clearPresetStackButton;
    private Button presetExclusionsButton;
    private Button renameEditLayerButton;
    private Button deleteEditLayerButton;
    private Button importPresetButton;
    private Button exportPresetButton;
    private Button togglePageButton;
    private Button toggleAllFeaturesButton;
    private EditBox studioSearchBox;
    private String studioSearchQuery = "";
    private String presetTagFilter = "";
    private int studioSearchScroll;
    private boolean studioSearchFuzzyFallback;
    private int togglePageScroll;
    private int togglePageMaxScroll;
    private boolean toggleDraftDirty;
    private boolean fastStudioRebuild;
    private BloomConfig.Data toggleBloomDraft;
    private RimLightConfig toggleRimLightDraft;
    private ShadingConfig toggleShadingDraft;
    private ColoredLightConfig toggleColoredLightDraft;
    private ExperimentalConfig toggleExperimentalDraft;
    private Set<ToggleKind> previousBulkToggleSelection;
    private boolean previousBulkToggleSelectionLoaded;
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
    private int studioTitleImageX;
    private int studioTitleImageY;
    private int studioTitleImageWidth;
    private int studioTitleImageHeight;
    private int studioLogoX;
    private int studioLogoY;
    private int studioLogoSize;

    /**
     * Screens built through this constructor always use the main layout, never preset studio mode.
     */
    private ShineConfigScreen(Screen parent) {
        this(parent, false);
    }

    private ShineConfigScreen(Screen parent, boolean presetStudioMode) {
        // The title depends on the mode, which is fixed for the lifetime of the instance.
        super(Component.literal(presetStudioMode ? "Shine Preset Studio" : "Shine"));
        this.parent = parent;
        this.presetStudioMode = presetStudioMode;
    }

    public static Screen create(Screen parent) {
        return ShineMenuAcknowledgement.gate(() -> new ShineConfigScreen(parent));
    }

    /**
     * The factory receives a fresh root screen, so any page it returns can navigate back to a main
     * screen built for this parent.
     */
    public static Screen createLastVisited(Screen parent) {
        return ShineMenuAcknowledgement.gate(() -> {
            ShineConfigScreen root = new ShineConfigScreen(parent);
            return lastVisitedPageFactory.create(root);
        });
    }

    @Override
    protected void init() {
        // This runs first because all layout below reads width and height.
        applyFixedScaleDimensions();
        // A fast rebuild keeps the preset preview clock running. Only a full init rewinds it to
        // zero and marks it as not started.
        if (!fastStudioRebuild) {
            presetPreviewTicks = 0.0F;
            presetPreviewClockStarted = false;
        }
        // Both modes start from an empty widget set. Every widget has to be added again in this
        // init.
        clearWidgets();

        // Preset studio mode returns before the list and button resets below. Those lists are only
        // cleared on the main layout.
        if (presetStudioMode) {
            initPresetStudio();
            return;
        }

        animatedButtons.clear();
        featureButtons.clear();
        featureToggles.clear();
        studioCards.clear();
        togglePageCards.clear();
        studioNavButtons.clear();
        studioContentButtons.clear();
        // Search entries survive a fast rebuild. Results are cleared on every init because they
        // are recomputed from the entries further down.
        if (!fastStudioRebuild) {
            studioSearchEntries.clear();
        }
        studioSearchResults.clear();
        // These are nulled because clearWidgets removed the buttons they pointed at. Each one
        // stays null until code below assigns it again.
        importPresetButton = null;
        exportPresetButton = null;
        togglePageButton = null;
        toggleAllFeaturesButton = null;
        undoPresetApplyButton = null;
        renameEditLayerButton = null;
        deleteEditLayerButton = null;
        // A fast rebuild reuses the existing drafts, but if any one of the five is still null they
        // are all rebuilt, so page widgets never see a missing draft.
        if (!fastStudioRebuild || toggleBloomDraft == null || toggleRimLightDraft == null
            || toggleShadingDraft == null
            || toggleColoredLightDraft == null
            || toggleExperimentalDraft == null) {
            ensureToggleDrafts();
        }
        if (!fastStudioRebuild) {
            reloadPresetEntries();
        }
        // The initial selection is chosen once per screen instance. Later inits, such as after a
        // resize, keep whatever the user picked.
        if (!selectedPresetInitialized) {
            selectedPreset = initialPresetSelection();
            selectedPresetInitialized = true;
        }
        // Clamps the selection after the preset list shrinks. With no entries at all,
        // selectedPreset ends up 0 even though index 0 does not exist, so readers must check the
        // list size.
        if (selectedPreset >= presetEntries.size()) {
            selectedPreset = 0;
        }
        if (previousPreset >= presetEntries.size()) {
            previousPreset = selectedPreset;
        }
        // Every init leaves previousPreset equal to selectedPreset, so a half-finished preset
        // transition does not carry across a rebuild.
        previousPreset = selectedPreset;

        studioNavX = STUDIO_MARGIN;
        int studioPanelY = 75;
        // The panel height is height - 102. For example, height 360 gives 258, running from y = 75
        // down to y = 333.
        int studioPanelHeight = height - 66 - STUDIO_FOOTER_CLEARANCE
            - STUDIO_MARGIN;
        studioNavY = studioPanelY;
        studioNavWidth = 170;
        studioNavHeight = studioPanelHeight;
        studioPreviewWidth = 184;
        studioPreviewX = width - STUDIO_MARGIN - studioPreviewWidth;
        studioPreviewY = studioPanelY;
        studioPreviewHeight = studioPanelHeight;
        studioContentX = studioNavX + studioNavWidth + 14;
        studioContentY = studioPanelY;
        // The content column fills what lies between the nav and preview columns, with 14 px gaps.
        // At width 640: preview x = 640 - 18 - 184 = 438, content x = 18 + 170 + 14 = 202, and
        // content width = 438 - 202 - 14 = 222.
        studioContentWidth = studioPreviewX - studioContentX - 14;
        studioContentHeight = studioPanelHeight;

        int sidebarInset = 8;
        int sidebarGap = 8;
        int sidebarX = studioNavX + sidebarInset;
        // 170 - 2 * 8 = 154 px wide. That makes the import and export halves (154 - 8) / 2 = 73 px
        // each.
        int sidebarWidth = studioNavWidth - sidebarInset * 2;
        int primaryNavY = studioNavY + 58;

        Button presetButton = addRenderableWidget(Button.builder(Component.empty(),
            button -> selectStudioPage(StudioPage.PRESETS)).bounds(sidebarX, primaryNavY,
            sidebarWidth, 20).build());
        studioNavButtons.add(new StudioNavButton(presetButton, StudioPage.PRESETS));

        int navY = primaryNavY + 30;
        // PRESETS already has its own button above, TOGGLES is reached through togglePageButton,
        // and nested pages get no sidebar entry. Each remaining page gets an 18 px button on a 20
        // px stride, which leaves a 2 px gap between them.
        for (StudioPage page : StudioPage.values()) {
            if (page == StudioPage.PRESETS
                || page == StudioPage.TOGGLES
                || page.isNested()) {
                continue;
            }
            Button button = addRenderableWidget(Button.builder(Component.empty(),
                    clicked -> selectStudioPage(page))
                .bounds(sidebarX, navY, sidebarWidth, 18)
                .build());
            studioNavButtons.add(new StudioNavButton(button, page));
            navY += 20;
        }

        int importWidth = (sidebarWidth - sidebarGap) / 2;
        // Import and export sit 30 px above the bottom of the nav panel. The feature-toggles
        // button sits another 28 px above them.
        int importY = studioNavY + studioNavHeight - 30;
        togglePageButton = addRenderableWidget(Button.builder(Component.empty(),
                button -> openFeatureTogglesPage())
            .bounds(sidebarX, importY - 28, sidebarWidth, 20)
            .build());
        importPresetButton = addRenderableWidget(Button.builder(Component.empty(),
                button -> openImportPresetDialog())
            .bounds(sidebarX, importY, importWidth, 20)
            .build());
        exportPresetButton = addRenderableWidget(Button.builder(Component.empty(),
                button -> Minecraft.getInstance().gui.setScreen(new ExportPresetScreen(this)))
            .bounds(sidebarX + importWidth + sidebarGap, importY, importWidth, 20)
            .build());
        int doneWidth = 90;
        int settingsSize = 20;
        // At width 640 this is 640 - 18 - 90 - 18 - 42 - 20 - 6 = 446. That places the settings
        // button left of the Done button, with a 42 px slot and a 6 px gap between.
        int settingsX = width - STUDIO_MARGIN - doneWidth - STUDIO_MARGIN
            - FEATURE_TOGGLE_WIDTH
            - settingsSize
            - 6;
        addRenderableWidget(new StudioInterfaceSettingsButton(settingsX,
                25,
                button -> Minecraft.getInstance().gui.setScreen(ShineInterfaceSettingsScreen.create(this))));
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndClose())
            .bounds(width - STUDIO_MARGIN - doneWidth, 25, doneWidth, 20)
            .build());
        addStudioSearchBox();
        // The fast path skips rebuilding the search entries only while entries are still cached.
        // An empty list forces a rebuild even on a fast init.
        if (!fastStudioRebuild || studioSearchEntries.isEmpty()) {
            rebuildStudioSearchEntries();
        }
        // Results are recomputed on every init, after the entry list is in place, so they always
        // reflect the current query against the current entries.
        rebuildStudioSearchResults();
        addStudioPageWidgets();
        refreshStudioSearchVisibility();
        refreshLandingControls();
    }

}

package com.quavolin.client.config;
import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.migration.ShineMenuAcknowledgement;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.shading.ShadingConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import com.quavolin.BloomMod;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.experimental.config.ExperimentalConfigDomains;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalPostProcessor;
import com.quavolin.client.experimental.render.SkyLightOcclusionRenderer;
import com.quavolin.client.experimental.render.WaterReflectionRenderer;
import com.quavolin.client.menu.ShineMenuPanorama;
import com.quavolin.client.render.BloomPostProcessor;
import com.quavolin.client.render.LevelRendererRebuilds;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.rimlight.render.RimLightRenderer;
import com.quavolin.client.shading.ShadingConfigManager;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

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
import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Settings screen on a FixedScaleScreen base. It keeps a searchable index of its studio pages and
 * of the settings screens reachable from them.
 *
 * Settings screen organised as studio pages of cards, with a search over entries registered
 * through addStudioSearchEntry.
 *
 * Preset screen with an available list and an applied stack. Presets are dragged between them, and
 * the base preset always stays last.
 *
 * Shine config screen.
 *
 * Configuration screen with a preset panel, animated feature buttons and toggles, and three
 * hoverable footer links. presetStudioMode changes some button labels and hides the edit-layer
 * buttons when no edit layer is selected.
 */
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

    /**
     * targetX and targetY are the resting position that updateAnimatedButtons animates toward.
     * delayTicks staggers the entrance.
     */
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

    /**
     * Entries added through addStudioSearchEntry never carry a null keywords string.
     */
    private record StudioSearchEntry(
            String path,
            String title,
            String description,
            String keywords,
            StudioPage page,
            Runnable action
    ) {
    }

    private record TogglePageCard(Button button, ToggleKind kind) {
    }

    @FunctionalInterface
    private interface LastVisitedPageFactory {
        /**
         * Builds a page for the given root studio screen. Stored factories are replayed with it.
         */
        Screen create(ShineConfigScreen root);
    }

	/**
	 * Records which list a dragged preset came from.
	 */
	private enum PresetDragOrigin {
		AVAILABLE,
		APPLIED
	}
    // ─────────────────────────────────────────────────────────────────────────
    // Textures
    // ─────────────────────────────────────────────────────────────────────────
    private static final Identifier LOGO_TEXTURE                    = Identifier.fromNamespaceAndPath("shine", "textures/gui/shine_bare.png");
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
    /**
     * 16x16 icon texture drawn over the settings button.
     */
    private static final Identifier SETTINGS_WIDGET_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/gui/settings_widget.png");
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
    /**
     * The snapshot lives in the Fabric config directory, so it outlives the screen and the game
     * session.
     */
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
    // Pixel sizes of preview images, keyed by identifier string.
    private static final Map<String, PresetImageSize> PRESET_PREVIEW_IMAGE_SIZES = new HashMap<>();
    /**
     * This reflection state is static, so it is shared by every instance of this screen.
     */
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

    // ─── Feature buttons ────────────────────────────────────────────────────
    private final List<FeatureButton> featureButtons = new ArrayList<>();
    private final List<FeatureToggle> featureToggles = new ArrayList<>();
    private final List<StudioCard> studioCards = new ArrayList<>();
    private final List<TogglePageCard> togglePageCards = new ArrayList<>();
    private final List<StudioNavButton> studioNavButtons = new ArrayList<>();
    private final List<Button> studioContentButtons = new ArrayList<>();
	/**
	 * The list is final and only ever refilled in place, so anything holding a reference to it
	 * sees each rebuild without needing the field reassigned.
	 */
	private final List<StudioSearchEntry> studioSearchEntries = new ArrayList<>();
    /**
     * Results are a subset of studioSearchEntries in registration order, rebuilt from scratch on
     * every call to rebuildStudioSearchResults.
     */
    private final List<StudioSearchEntry> studioSearchResults = new ArrayList<>();
    private final List<ShinePresetLibrary.Entry> presetEntries = new ArrayList<>();

    // ─── Preset stack ───────────────────────────────────────────────────────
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

    // ─── Preset import/export and studio preview ────────────────────────────
    private Button importPresetButton;
    private Button exportPresetButton;
    private Button togglePageButton;
    private Button toggleAllFeaturesButton;
    private EditBox studioSearchBox;
    private String studioSearchQuery = "";
    private String presetTagFilter = "";
    private int studioSearchScroll;
    /**
     * True only when the exact pass found nothing and the typo-tolerant pass found at least one
     * entry.
     */
    private boolean studioSearchFuzzyFallback;
    private int togglePageScroll;
    private int togglePageMaxScroll;

    /**
     * While this is true, the drafts below hold unsaved edits and must not be reloaded from the
     * config managers.
     */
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

    private void initPresetStudio() {
        // Buttons from the last init are dropped, and any drag in progress is cancelled, before
        // the widgets are added again.
        studioContentButtons.clear();
        presetDraggedEntry = null;
        presetDragOrigin = null;
        presetDragIndex = -1;
        applyPresetButton = null;
        undoPresetApplyButton = null;
        clearPresetStackButton = null;
        presetExclusionsButton = null;
        renameEditLayerButton = null;
        deleteEditLayerButton = null;
        importPresetButton = null;
        exportPresetButton = null;
        // Only the first init takes the saved stack; a later one (back from a sub-screen, a resize)
        // keeps the stack being built, its entries looked up again by id, and a deleted edit layer
        // dropped.
        List<ShinePresetLibrary.Entry> building = List.copyOf(presetStack);
        reloadPresetEntries();
        if (selectedPresetInitialized) {
            presetStack.clear();
            for (ShinePresetLibrary.Entry entry : building) {
                ShinePresetLibrary.Entry fresh = presetEntries.stream().filter(e -> e.id().equals(entry.id())).findFirst().orElse(null);
                if (fresh != null || !ShinePresetStateManager.isEditLayer(entry)) {
                    presetStack.add(fresh != null ? fresh : entry);
                }
            }
        }
        // The starting selection is chosen only once per screen instance, so a later re-init, such
        // as on resize, keeps the user's choice; a non-empty stack then moves the selection to its
        // first entry.
        if (!selectedPresetInitialized) {
            selectedPreset = initialPresetSelection();
            selectedPresetInitialized = true;
            if (!presetStack.isEmpty()) {
                setSelectedPreset(presetStack.get(0));
            }
        }
        // This pulls the index back to 0 if the entry list got shorter since the last init. With
        // no entries at all the index is still 0.
        if (selectedPreset >= presetEntries.size()) {
            selectedPreset = 0;
        }
        // Setting the previous preset equal to the selected one means init starts with no pending
        // transition between two presets.
        previousPreset = selectedPreset;

        int margin = 18;
        int gap = 12;
        int top = 78;
        int bottom = height - margin;
        int previewWidth = 276;
        // Worked example for width 854: the list area is 854 - 36 - 12 - 276 = 530, the stack is
        // round(530 * 0.42) = 223, clamped to 220, and the available list is 530 - 12 - 220 = 298.
        int listAreaWidth = width - margin * 2 - gap - previewWidth;
        int stackWidth = Math.min(220, Math.max(184, Math.round(listAreaWidth * 0.42F)));
        int availableWidth = listAreaWidth - gap - stackWidth;
        int actionAreaHeight = 28;
        // The list is never shorter than 220, so on short windows the footer can be pushed below
        // the bottom margin. For height 480 the list is 462 - 78 - 28 = 356, which puts the footer
        // at y 442.
        int listHeight = Math.max(220, bottom - top - actionAreaHeight);
        presetAvailableX = margin;
        presetAvailableY = top;
        presetAvailableWidth = availableWidth;
        presetAvailableHeight = listHeight;
        presetAppliedX = presetAvailableX + availableWidth + gap;
        presetAppliedY = top;
        presetAppliedWidth = stackWidth;
        presetAppliedHeight = listHeight;
        presetX = presetAvailableX;
        presetY = top;
        presetWidth = availableWidth + gap + stackWidth;
        presetHeight = listHeight;
        studioPreviewX = presetAppliedX + stackWidth + gap;
        studioPreviewY = top;
        studioPreviewWidth = previewWidth;
        studioPreviewHeight = bottom - top;
        int footerY = top + listHeight + 8;
        int footerGap = 8;
        int openFolderWidth = 112;
        addRenderableWidget(new StudioPresetActionButton(presetX, footerY, openFolderWidth, 20,
                net.minecraft.network.chat.Component.literal("Open Pack Folder"), -7362116, button -> openPresetFolder()));
        applyPresetButton = addRenderableWidget(new StudioPresetActionButton(presetX + openFolderWidth + footerGap, footerY,
                presetWidth - openFolderWidth - footerGap, 20,
                net.minecraft.network.chat.Component.literal("Apply Stack"), -6294859, button -> applySelectedPreset()));
        int headerButtonY = presetAvailableY + 4;
        int iconButtonWidth = 24;
        int headerGap = 4;
        // The export button sits 8 pixels in from the right edge of the available panel, and the
        // import button sits just to its left.
        int exportX = presetAvailableX + presetAvailableWidth - 8 - iconButtonWidth;
        int importX = exportX - headerGap - iconButtonWidth;
        importPresetButton = addRenderableWidget(new StudioPresetActionButton(importX, headerButtonY, iconButtonWidth, 18,
                net.minecraft.network.chat.Component.empty(), -9185281, button -> openImportPresetDialog()));
        exportPresetButton = addRenderableWidget(new StudioPresetActionButton(exportX, headerButtonY, iconButtonWidth, 18,
                net.minecraft.network.chat.Component.empty(), -19605, button -> Minecraft.getInstance().gui.setScreen(new ExportPresetScreen(this))));

        int clearWidth = 44;
        int undoWidth = 42;
        // Clear and Undo are right-aligned inside the applied-stack panel in the same way, with
        // Clear on the outside.
        int clearX = presetAppliedX + presetAppliedWidth - 8 - clearWidth;
        int undoX = clearX - headerGap - undoWidth;
        undoPresetApplyButton = addRenderableWidget(new StudioPresetActionButton(undoX, presetAppliedY + 4, undoWidth, 18,
                net.minecraft.network.chat.Component.literal("Undo"), -7362116, true, button -> undoLastPresetApply()));
        clearPresetStackButton = addRenderableWidget(new StudioPresetActionButton(clearX, presetAppliedY + 4, clearWidth, 18,
                net.minecraft.network.chat.Component.literal("Clear"), -7362116, -28785, true, button -> clearPresetStack()));
        int previewActionsRight = studioPreviewX + studioPreviewWidth - 10;
        int deleteWidth = 48;
        int renameWidth = 52;
        int deleteX = previewActionsRight - deleteWidth;
        renameEditLayerButton = addRenderableWidget(new StudioPresetActionButton(deleteX - headerGap - renameWidth, studioPreviewY + 4,
                renameWidth, 18, net.minecraft.network.chat.Component.literal("Rename"), -7362116, true, button -> openRenameEditLayerScreen()));
        deleteEditLayerButton = addRenderableWidget(new StudioPresetActionButton(deleteX, studioPreviewY + 4,
                deleteWidth, 18, net.minecraft.network.chat.Component.literal("Delete"), -7362116, -28785, true, button -> openDeleteEditLayerScreen()));
        presetExclusionsButton = addRenderableWidget(new StudioPresetActionButton(studioPreviewX + 10,
                bottom - 28, studioPreviewWidth - 20, 20,
                net.minecraft.network.chat.Component.literal("Imported Features: All"), -6559528, button -> openPresetFeatureExclusions()));
        addRenderableWidget(new StudioPresetActionButton(width - margin - 92, 25, 92, 20,
                net.minecraft.network.chat.Component.literal("Back"), -7362116, button -> onClose()));
        refreshLandingControls();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // With no world loaded, the animated panorama is drawn instead of the default background.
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
        float deltaTicks =  Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks();
        lastFrameDeltaTicks = deltaTicks;
        ticks += deltaTicks;
        // The first frame after opening only starts the clock, so a large delta gathered before
        // the screen appeared is not added to the preview time.
        if (presetPreviewClockStarted) {
            // Each frame adds at most 5 ticks, so after a stall the preview moves on by 5 ticks
            // instead of jumping; a negative delta adds nothing.
            presetPreviewTicks += Mth.clamp(deltaTicks, 0.0F, 5.0F);
        } else {
            presetPreviewClockStarted = true;
        }
        // The entrance animation clock stops at 72 ticks and then stays there.
        entranceTicks = Math.min(72.0F, entranceTicks + deltaTicks);
        // These counters count down by one per rendered frame, not per game tick, so how long they
        // last depends on the frame rate.
        if (presetTransitionTicks > 0) {
            presetTransitionTicks--;
        }
        if (presetSelectionPulseTicks > 0) {
            presetSelectionPulseTicks--;
        }
        if (applyMessageTicks > 0) {
            applyMessageTicks--;
        }

        // Preset studio mode returns here, before the particles, animated buttons and landing
        // extras below are updated or drawn.
        if (presetStudioMode) {
            refreshLandingControls();
            renderPresetStudioPage(guiGraphics, mouseX, mouseY, partialTick);
            return;
        }

        tickLogoParticles(deltaTicks);
        updateAnimatedButtons();
        refreshLandingControls();
        refreshStudioSearchVisibility();

        renderVignette(guiGraphics);
        renderBackgroundSpecks(guiGraphics);
        renderStudioPanels(guiGraphics, mouseX, mouseY);
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

        renderStudioText(guiGraphics, mouseX, mouseY);
        renderLogoParticles(guiGraphics);
        renderKofiSupport(guiGraphics, mouseX, mouseY);
        renderCredit(guiGraphics, mouseX, mouseY);
        renderDiscordInvite(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        if (presetStudioMode) {
            // Only the left button is handled here. Mouse positions are first converted into the
            // fixed-scale coordinate space that the layout uses.
            if (event.button() == 0) {
                int mouseX = (int) fixedMouseX(event.x());
                int mouseY = (int) fixedMouseY(event.y());

                // The tag filters are tested before a drag can start, so a click on a tag never
                // picks up an entry.
                if (clickPresetTagFilter(mouseX, mouseY)) {
                    return true;
                }
                if (beginPresetDrag(mouseX, mouseY)) {
                    return true;
                }
            }
            return super.mouseClicked(event, playSound);
        }
        if (event.button() == 0) {
            int mouseX = (int) fixedMouseX(event.x());
            int mouseY = (int) fixedMouseY(event.y());

            // These hit tests are checked in order, and the first one that matches consumes the
            // click.
            if (isKofiHovered(mouseX, mouseY)) {
                spawnKofiParticles(16, 1.55F, true);
                Util.getPlatform().openUri("https://ko-fi.com/example-creator");
                return true;
            }

            if (isCreditHovered(mouseX, mouseY)) {
                spawnCreditParticles(14, 1.55F, true);
                Util.getPlatform().openUri("https://creator.example/");
                return true;
            }

            if (isDiscordHovered(mouseX, mouseY)) {
                spawnDiscordParticles(16, 1.55F, true);
                Util.getPlatform().openUri("https://discord.com/invite/exampleinvite");
                return true;
            }

            if (isStudioLogoHovered(mouseX, mouseY)) {
                spawnStudioLogoParticles(28, 2.25F, true);
                playStudioLogoDing();
                return true;
            }

            if (isStudioTitleImageHovered(mouseX, mouseY)) {
                logoClickPulse = 1.0F;
                spawnLogoParticles(34, 2.8F, true);
                playStudioTitleClickSounds();
                return true;
            }

            if (isStudioSearchActive() && clickStudioSearchResult(mouseX, mouseY)) {
                return true;
            }

            if (selectedStudioPage == StudioPage.PRESETS && clickPresetTagFilter(mouseX, mouseY)) {
                return true;
            }
            if (selectedStudioPage == StudioPage.PRESETS && beginPresetDrag(mouseX, mouseY)) {
                return true;
            }
        }

        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drag and release are taken only while an entry is being dragged. Otherwise they go to
        // the normal widgets.
        if (presetWorkspaceActive() && presetDraggedEntry != null) {
            presetDragMouseX = (int) fixedMouseX(event.x());
            presetDragMouseY = (int) fixedMouseY(event.y());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (presetWorkspaceActive() && presetDraggedEntry != null) {
            finishPresetDrag((int) fixedMouseX(event.x()), (int) fixedMouseY(event.y()));
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fixedMouseX = fixedMouseX(mouseX);
        double fixedMouseY = fixedMouseY(mouseY);

        // Scroll targets are tried in order, and the first one that consumes the scroll wins.
        if (presetStudioMode && scrollPresetList((int) fixedMouseX, (int) fixedMouseY, verticalAmount)) {
            return true;
        }
        if (isStudioSearchActive() && scrollStudioSearchResults((int) fixedMouseX, (int) fixedMouseY, verticalAmount)) {
            return true;
        }
        if (selectedStudioPage == StudioPage.PRESETS && scrollPresetList((int) fixedMouseX, (int) fixedMouseY, verticalAmount)) {
            return true;
        }

        // The scroll area reaches 24 pixels below the preset panel. Scrolling down, which gives a
        // negative amount, moves to the next preset.
        if (selectedStudioPage != StudioPage.PRESETS && fixedMouseX >= presetX
                && fixedMouseX <= presetX + presetWidth
                && fixedMouseY >= presetY
                && fixedMouseY <= presetY + presetHeight + 24) {
            cyclePreset(verticalAmount < 0.0 ? 1 : -1);
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        // Studio mode cancels any drag and leaves without saving the toggle drafts. Only the
        // normal screen saves them.
        if (presetStudioMode) {
            clearPresetDrag();
            Minecraft.getInstance().gui.setScreen(parent);
            return;
        }
        saveToggleDrafts();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void saveAndClose() {
        saveToggleDrafts();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * The flag is raised only for the duration of this init() call, and the finally block lowers
     * it even if init() throws, so a later plain init() never runs in fast mode by mistake.
     */
    private void rebuildStudio() {
        fastStudioRebuild = true;
        try {
            init();
        } finally {
            fastStudioRebuild = false;
        }
    }

    private boolean presetWorkspaceActive() {
        return presetStudioMode || selectedStudioPage == StudioPage.PRESETS;
    }

    private void addStudioSearchBox() {
        int searchX = studioContentX + 16;
        int searchY = studioContentY + 68;
        int searchWidth = Math.max(80, studioContentWidth - 32);
        studioSearchBox = addRenderableWidget(new EditBox(font, searchX, searchY, searchWidth, 18,
                net.minecraft.network.chat.Component.literal("Search settings")));
        studioSearchBox.setValue(studioSearchQuery);
        // A null value is stored as an empty query, and the result list goes back to the top on
        // every edit.
        studioSearchBox.setResponder(value -> {
            studioSearchQuery = value == null ? "" : value;
            studioSearchScroll = 0;
            rebuildStudioSearchResults();
            refreshStudioSearchVisibility();
            // A drag is cancelled once a search starts, because the search results take the place
            // of the preset content.
            if (isStudioSearchActive()) {
                clearPresetDrag();
            }
        });
    }

    private boolean isStudioSearchActive() {
        // A query made only of whitespace counts as no search.
        return studioSearchQuery != null && !studioSearchQuery.trim().isEmpty();
    }

    /**
     * Content buttons are hidden while search results are shown and come back once the query is
     * cleared.
     */
    private void refreshStudioSearchVisibility() {
        boolean showContent = !isStudioSearchActive();
        for (Button button : studioContentButtons) {
            button.visible = showContent;
        }
    }

	/**
	 * Rebuilds the whole search index. Each entry has a display label, a description, extra search
	 * words, the studio page it belongs to, and the action run when it is picked. Entries are
	 * appended in call order, so the automatic top-level page entries always come before the
	 * hand-written ones.
	 */
	private void rebuildStudioSearchEntries() {
		// Clearing first makes the rebuild repeatable: calling it twice leaves one copy of each
		// entry, not two.
		studioSearchEntries.clear();

		// Every StudioPage constant is visited in declaration order, so a newly added constant
		// gets an entry here unless the filter below drops it.
		for (StudioPage page : StudioPage.values()) {
			// TOGGLES is skipped so the only Toggles result is the hand-written one below, which
			// carries its own wording and keywords. Nested pages get no automatic entry. Any that
			// should be searchable need a hand-written entry that calls selectStudioPage, like the
			// ones below for ENVIRONMENTAL_SHADOWS and TERRAIN_RENDERING.
			if (page == StudioPage.TOGGLES || page.isNested()) {
				continue;
			}
			// For top-level pages the title doubles as the search words, so only words in the
			// title or description can find them. The enhanced-for variable is a fresh
			// effectively-final binding on each pass, so each lambda selects its own page and not
			// the last one visited.
			addStudioSearchEntry(page.title(), page.description(), page.title(), page, () -> selectStudioPage(page));
		}

		// This entry belongs to HOME, not TOGGLES, and opens the feature toggles page directly
		// instead of selecting a studio page.
		addStudioSearchEntry("Toggles", "Enable or disable Shine features from one dedicated page.", "toggle toggles switch switches enable disable on off features", StudioPage.HOME, this::openFeatureTogglesPage);
		// From here on the labels use " > " to spell out the path the user would click through.
		// The fourth argument is the deepest studio page that holds the entry, which need not
		// match the first label segment. For example, the Water Reflections label starts with
		// "Lighting & Rendering" but its page is TERRAIN_RENDERING.
		addStudioSearchEntry("World > World Settings", "Biome fog, sky, haze, clouds, stars, veil, twilight, and colors.", "fog sky haze clouds stars veil colors atmosphere world", StudioPage.WORLD, this::openExperimentalSkySettings);
		// Each entry passes a factory method reference, not a built screen. The target screen is
		// therefore created only when the entry is picked, and rebuilding the index constructs no
		// sub-screens.
		addStudioSearchEntry("World > Biome Colors", "Grass, plants, foliage, water, lava, underwater, and per-biome color overrides.", "biome tint grass foliage plants water lava underwater colors", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalBiomeTintConfigScreen::create));
		addStudioSearchEntry("World > Biome Colors > Leaf Block Colors", "Per-leaf-block recolors that also tint Shine falling leaves from that block.", "leaf block colors leaves birch orange foliage falling leaves recolor color wheel", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalLeafBlockColorConfigScreen::create));
		addStudioSearchEntry("World > Biome Colors > Biome Noise", "Subtle per-biome color noise controls.", "biome color noise variation", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalBiomeColorNoiseConfigScreen::create));
		addStudioSearchEntry("World > Biome Colors > Lava Noise", "Animated lava color-noise controls.", "lava noise animated color", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalLavaNoiseConfigScreen::create));
		addStudioSearchEntry("World > Distortion Effects", "Biome-selectable shimmer, atmosphere, and refraction controls.", "distortion effects heat shimmer refraction chromatic psychedelic atmosphere nether biome desert", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalHeatDistortionConfigScreen::create));
		addStudioSearchEntry("World > Foliage Wind", "Shader-side motion for leaves, grass, plants, and vines.", "foliage wind pixel leaves grass texture wave slice", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalFoliagePixelWindConfigScreen::create));
		addStudioSearchEntry("World > Grass Blades", "Generated grass blades with biome tint, wind, layout controls, entity bending, and optimized distance LOD.", "grass blades carpet geometry style tapered segmented tip sharpness gradient brightness rim light outline random placement regional coverage patches clearings edge hills slope wind bend spring entity ferns density lod performance resource pack", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalGrassBladesConfigScreen::create));
		addStudioSearchEntry("World > Shore Foam", "Per-biome animated shoreline foam color and motion controls.", "water shore foam shoreline biome color", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalShoreFoamConfigScreen::create));
		addStudioSearchEntry("World > Water Caustics", "Animated water caustics controls.", "water caustics underwater light surface", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalWaterCausticsConfigScreen::create));
		// The this::open... references are bound to this screen instance, so these entries run
		// against the screen that built them.
		addStudioSearchEntry("Lighting & Rendering > Bloom", "Glow masks, blur shape, block bloom, entity bloom, lava bloom, and emissive selection.", "bloom glow mask emissive blocks lava entities", StudioPage.LIGHTING_RENDERING, this::openBloomSettings);
		addStudioSearchEntry("Lighting & Rendering > Colored Lighting", "Block light colors, radius, and palette tuning.", "colored lighting color light blocks radius", StudioPage.LIGHTING_RENDERING, this::openColoredLightingSettings);
		addStudioSearchEntry("Lighting & Rendering > Dynamic Lights", "Client-side light from held luminous items with per-item controls.", "dynamic lights held item torch lantern luminous main hand offhand players", StudioPage.LIGHTING_RENDERING, this::openDynamicLightsSettings);
		addStudioSearchEntry("Lighting & Rendering > Rim Light", "Entity, hand, and cloud edge lighting controls.", "rim light clouds edge outline entity hand", StudioPage.LIGHTING_RENDERING, this::openRimLightSettings);
		addStudioSearchEntry("Lighting & Rendering > Vanilla Shading Removal", "Remove Minecraft's built-in directional shading from blocks, clouds, and entities.", "vanilla shading removal flat lighting blocks clouds entities not shader pack", StudioPage.LIGHTING_RENDERING, this::openShadingSettings);
		addStudioSearchEntry("Lighting & Rendering > God Rays", "Screen-space sun and moon shafts with biome color controls.", "god rays godrays sun moon screen space shafts biome color colors", StudioPage.LIGHTING_RENDERING, () -> openExperimentalPage(ExperimentalGodRaysConfigScreen::create));
		// This child entry is added before its parent "Terrain Rendering" entry, so list order
		// does not follow the label hierarchy.
		addStudioSearchEntry("Lighting & Rendering > Terrain Rendering > Water Reflections", "Muted specular or color-mirror pixel reflections with depth, sun glitter, and wakes.", "water reflections rasterized pixel terrain sky clouds wakes sodium muted specular color mirror saturation contrast roughness ripple stretch depth absorption shallow clarity body darkness sun glitter glint sharpness", StudioPage.TERRAIN_RENDERING, () -> openExperimentalPage(ExperimentalWaterReflectionConfigScreen::create));
		// This entry and the one for Terrain Rendering below switch the studio page instead of
		// opening a separate screen. They are the hand-written way into nested pages that the loop
		// above leaves out.
		addStudioSearchEntry("Lighting & Rendering > Environmental Lighting", "World-anchored volumetric light, canopy shade, and environmental shadows.", "environment environmental lighting shadows shade canopy world volumetric", StudioPage.LIGHTING_RENDERING, () -> selectStudioPage(StudioPage.ENVIRONMENTAL_SHADOWS));
		// Children of Environmental Lighting name ENVIRONMENTAL_SHADOWS as their page, while their
		// parent entry sits under LIGHTING_RENDERING. Each level records the page that actually
		// contains it.
		addStudioSearchEntry("Lighting & Rendering > Environmental Lighting > Sky Volumetric Lighting", "World-anchored atmospheric shafts with surface illumination, occlusion, and receiver shadows.", "sky volumetric lighting rays shafts surface light occlusion shadows depth", StudioPage.ENVIRONMENTAL_SHADOWS, () -> openExperimentalPage(ExperimentalSkyVolumetricRaysConfigScreen::create));
		addStudioSearchEntry("Lighting & Rendering > Environmental Lighting > Canopy Shade", "Skylight-responsive shade beneath foliage and overhead cover.", "canopy shade skylight foliage cover trees lighting", StudioPage.ENVIRONMENTAL_SHADOWS, () -> openExperimentalPage(ExperimentalCanopyShadeConfigScreen::create));
		addStudioSearchEntry("Lighting & Rendering > Environmental Lighting > World Shadow", "Layered world-space light and shadow variation across selected natural blocks.", "world shadow cloud shade noise dirt stone grass", StudioPage.ENVIRONMENTAL_SHADOWS, () -> openExperimentalPage(ExperimentalWorldShadowConfigScreen::create));
		addStudioSearchEntry("Lighting & Rendering > Environmental Lighting > Plant Contact Shadows", "Soft contact shadows beneath selected grass, ferns, flowers, and custom blocks.", "plant contact shadows grass fern flower lighting shade", StudioPage.ENVIRONMENTAL_SHADOWS, () -> openExperimentalPage(ExperimentalPlantContactShadowsConfigScreen::create));
		addStudioSearchEntry("Lighting & Rendering > Terrain Rendering", "Water reflections, chunk appearance transitions, and per-block vertex motion.", "terrain rendering water reflections chunks fade block motion", StudioPage.LIGHTING_RENDERING, () -> selectStudioPage(StudioPage.TERRAIN_RENDERING));
		addStudioSearchEntry("Lighting & Rendering > Terrain Rendering > Chunks Fade", "Fade newly visible terrain chunks in from fog color to reduce pop-in.", "chunks fade chunk fade opacity terrain pop in pop-in sodium", StudioPage.TERRAIN_RENDERING, () -> openExperimentalPage(ExperimentalChunksFadeConfigScreen::create));
		addStudioSearchEntry("Lighting & Rendering > Terrain Rendering > Block Motion", "Per-block breathing and psychedelic vertex motion profiles.", "block motion breathing psychedelic wave selected blocks vertex shader amplitude speed", StudioPage.TERRAIN_RENDERING, () -> openExperimentalPage(ExperimentalBlockMotionConfigScreen::create));
		addStudioSearchEntry("Particles > Atmospheric Particles", "Combined Fog FX, Mist, Ground Mist, Desert Dust, and Nether Rays controls with per-biome overrides.", "atmospheric particles fog fx mist ground mist low fog swamp wet biome night weather rain thunder water sky desert dust sand dry biome badlands savanna nether rays light streaks", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalAtmosphericParticlesConfigScreen::create));
		addStudioSearchEntry("Particles > Dust Particles", "Open Cave Dust, Desert Dust Particles, Nether Lava Dust, End Dust, Sculk Dust, and Pale Garden Dust editors.", "dust particles cave dust desert dust desert dust particles nether lava dust end dust sculk dust pale garden dust motes pollen beige tan orange eye blossom sand dry biome badlands underground nether end dimension sculk emissive", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalDustParticlesConfigScreen::create));
		addStudioSearchEntry("Particles > Lava Particles", "Steam, embers, pops, spray, water splashes, and glowing ash.", "lava steam embers pop pops bubbling ash particles spray splash", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalLavaSteamConfigScreen::create));
		addStudioSearchEntry("Particles > Wind Gusts", "Animated ambient wind strips with density, size, and opacity controls.", "wind gusts strips ambient", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalWindConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects", "Focused editors for shared ambience, light and optics, foliage and motes, and ambient wildlife.", "ambient nature effects light optics foliage motes wildlife", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalWorldAmbienceConfigScreen::create));
		// ExperimentalAmbientNatureSectionScreen serves several sections through separate
		// factories. Each entry must name the factory for its own section, because the shared
		// class name alone does not pick the section.
		addStudioSearchEntry("Particles > Ambient Nature Effects > General Ambience", "Shared ambient intensity and spawn range, plus the general-particle budget.", "ambient general master intensity particle cap spawn range wind fireflies pollen", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalAmbientNatureSectionScreen::createGeneral));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Light & Optics", "Choose nearby light rays, distant light rays, or sun lens flare.", "ambient light optics rays lens flare underwater distant", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalAmbientNatureSectionScreen::createLightAndOptics));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Light & Optics > Light Rays", "Nearby leaf-side rays, independent cap, shape, lifetime, placement, and underwater controls.", "nearby light rays leaf rays underwater cap limit density size length lifetime duration stretch offset", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalAmbientNatureSectionScreen::createLightRays));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Light & Optics > Distant Light Rays", "Large world-anchored ray fields rendered across the landscape.", "distant light rays world anchored density distance field layers spread", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalDistantLightRaysConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Light & Optics > Sun Lens Flare", "Optical sun-flare color, spacing, and independent size and position for every halo, ghost, and streak.", "sun lens flare optical ghost halo brightness saturation hue color independent size position offset x y streak edge fade spread", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalLensFlareConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Foliage & Motes", "Passive leaves, falling leaves, leaf gusts, pollen, and firefly controls.", "foliage motes leaves pollen fireflies gusts", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalAmbientNatureSectionScreen::createFoliageAndMotes));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Foliage & Motes > Passive Leaves", "Continuously windblown leaves released from exposed foliage.", "passive leaves wind trees foliage", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalPassiveLeavesConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Foliage & Motes > Falling Leaves", "Custom falling leaves that settle on ground or float on water.", "falling leaves cherry pale oak tinted water ground landing", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalFallingLeavesConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Foliage & Motes > Leaf Gust Bursts", "Random grouped high-speed leaf and wind bursts.", "leaf gust burst leaves wind line", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalLeafGustBurstConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Foliage & Motes > Pollen", "Daytime one-pixel pollen motes with wind, density, bursts, opacity, and biome controls.", "pollen particles white pixel wind daytime biome", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalPollenConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Foliage & Motes > Fireflies", "Ambient night firefly glow controls.", "fireflies night emissive glow ambient nature", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalAmbientNatureSectionScreen::createFoliageAndMotes));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Ambient Wildlife", "Birds, butterflies, vultures, geese, jellyfish, and tumbleweeds.", "ambient wildlife birds butterflies vultures geese jellyfish tumbleweeds", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalAmbientNatureSectionScreen::createWildlife));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Ambient Wildlife > Jellyfish", "Animated emissive jellyfish billboards for deep ocean water.", "jellyfish ocean underwater deep water emissive animated billboard blue purple orange", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalJellyfishConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Ambient Wildlife > Butterflies", "Butterfly movement plus original 2D or hinged 3D wing animation controls.", "butterfly butterflies color flying animation 3d hinged wings flap spring", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalButterflyConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Ambient Wildlife > Birds", "Small client-side biome birds with flocking, landing, positional calls, and optional hinged 3D flight.", "birds flock flying landing biome call sound audio 3d hinged wings", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalBirdConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Ambient Wildlife > Vultures", "Circling desert vultures with biome frequency, orbit, hinged-wing flap, glide, and disappearance controls.", "vulture vultures desert badlands circling orbit wings flap glide bird sky biome", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalVultureConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Ambient Wildlife > Geese", "Sky goose flock timing, V formation, calls, fade, and lifetime controls.", "geese goose flock sky formation birds call sound audio", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalGooseFlockConfigScreen::create));
		addStudioSearchEntry("Particles > Ambient Nature Effects > Ambient Wildlife > Tumbleweeds", "Desert tumbleweed spawn, rain, thunder, wind, speed, bounce, rotation, and fade controls.", "tumbleweed tumbleweeds desert wind bounce rain thunder storm density speed", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalTumbleweedConfigScreen::create));
		addStudioSearchEntry("Particles > Special & Attached Effects", "Block-, entity-, and event-attached particle effects.", "special attached effects portal eyes amethyst xp boat trails", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalSpecialAttachedEffectsConfigScreen::create));
		addStudioSearchEntry("Particles > Special & Attached Effects > End Portal Effects", "End portal frame boxes, rays, bursts, and glow dust.", "end portal effects eye of ender placement frame boxes cage rays burst glow dust", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalEndPortalEffectsConfigScreen::create));
		addStudioSearchEntry("Particles > Special & Attached Effects > Pale Garden Eyes", "Short-lived emissive eye billboards that spawn on the side of the screen in Pale Garden.", "pale garden eyes eye eerie horror side screen billboard emissive particles", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalPaleGardenEyesConfigScreen::create));
		addStudioSearchEntry("Particles > Special & Attached Effects > Amethyst Sparkles", "Fixed animated sparkle billboards on amethyst buds and clusters.", "amethyst sparkles buds clusters attached block", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalAmethystSparkleConfigScreen::create));
		addStudioSearchEntry("Particles > Special & Attached Effects > Lantern & Torch Particles", "Configurable lantern motes, torch sparks, smoke, bloom, motion, and light palettes.", "lantern torch sparks smoke soul copper motes attached block", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalLanternTorchParticlesConfigScreen::create));
		addStudioSearchEntry("Particles > Special & Attached Effects > XP Orb Trails", "3D glowing color-gradient trails attached to visible experience orbs.", "xp experience orb orbs trails 3d ribbon glow gradient", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalXpGroundTrailsConfigScreen::create));
		addStudioSearchEntry("Particles > Special & Attached Effects > Boat Trails & Splashes", "Animated hull foam, two-sided wake puffs, and reactive white wave ribbons.", "boat trail splash splashes foam wake water hull round animation white line ribbon wave amplitude frequency", StudioPage.PARTICLES, () -> openExperimentalPage(ExperimentalBoatTrailSplashesConfigScreen::create));
		// The two Custom entries open their screens through methods on this class rather than
		// screen factories.
		addStudioSearchEntry("Custom > Custom Particles", "Create ambient, block-emitted, and interactive ground particles from imported PNG textures.", "custom particles creator png animated modded biomes blocks litter falling ambient beta", StudioPage.CUSTOM, this::openCustomParticles);
		addStudioSearchEntry("Custom > Shine Packs", "Use resource packs to add or filter Shine birds and interactive flowers.", "shine packs resource pack birds flowers species textures biome tags addon", StudioPage.CUSTOM, this::openShinePacks);
		// These World entries come after the Custom ones, so the list is not grouped by the first
		// label segment either. Code that needs grouping has to build it from the labels or the
		// page argument.
		addStudioSearchEntry("World > Interactive Hub", "Ground cover, water, imprints, foliage movement, and world response.", "interactive hub litter leaves flowers branch pebble shell petal water", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalInteractiveConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > General Interaction", "Shared push, landing, weather, boat, mob, and wind-wave behavior.", "general interaction push landing mobs boats weather wind waves", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalInteractiveGeneralConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Leaf Litter", "Interactive leaves with sounds, piles, water floating, rain friction, and biome colors.", "interactive leaves leaf litter piles sounds water rain friction colors", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalLeafLitterConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Leaf Litter Appearance", "Per-leaf interactive litter color, source-color matching, texture, and preview controls.", "leaf litter colors hue saturation brightness leaf block texture source color preview", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalLeafLitterLeafColorConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Flowers", "Interactive tiny stemmed flowers that stay rooted and wobble.", "interactive flowers flower stem wobble grass", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalFlowerLitterConfigScreen::create));
		// One screen class covers petal, branch, pebble and shell litter. The factory chosen on
		// each of these four lines decides which litter type opens.
		addStudioSearchEntry("World > Interactive Hub > Petal Litter", "Interactive cherry petal litter that scatters easily and floats on water.", "petal petals cherry litter water float", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalGroundLitterConfigScreen::createPetal));
		addStudioSearchEntry("World > Interactive Hub > Branches", "Interactive branch and stick litter physics and sounds.", "branch branches stick sticks litter sounds water", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalGroundLitterConfigScreen::createBranch));
		addStudioSearchEntry("World > Interactive Hub > Pebbles", "Interactive tiny 3D pebbles, beach pebbles, desert pebbles, and sounds.", "pebble pebbles rock rocks stones beach desert sounds", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalGroundLitterConfigScreen::createPebble));
		addStudioSearchEntry("World > Interactive Hub > Shells", "Interactive tiny colored beach shells.", "shell shells beach interactive", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalGroundLitterConfigScreen::createShell));
		addStudioSearchEntry("World > Interactive Hub > Lily Pads", "Interactive small lily pads with water collision and biome controls.", "lily pads lilypad water floating collision", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalLilyPadLitterConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Lava Plates", "Heavy floating lava plates with slow sway, biome controls, and player push response.", "lava plate plates floating molten interactive", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalLavaPlateConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Duckweed", "One-pixel duckweed water debris with biome tint.", "duckweed water pixel floating biome", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalDuckweedLitterConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Algae Flecks", "Procedural algae residue patches for swamp and mangrove water.", "algae flecks scum residue swamp mangrove water", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalAlgaeFlecksConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Reactive Water", "Boat and swimmer wakes, foam, pixel bands, and splash rings.", "reactive water wakes wake foam boat swimmer splash", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalReactiveWaterConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Water Splash", "Low- and high-impact animated water-entry splash controls.", "water splash impact landing entry fall ring band", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalTrailerSplashConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Chest Bubbles", "Vanilla bubbles from underwater chests with lid-driven forward motion.", "underwater chest bubbles lid open close ender", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalUnderwaterChestBubblesConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Water Cascades", "Animated edge spray where falling water enters a water column.", "water cascade waterfall flowing source bounce gravity animation", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalWaterCascadeConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Surface Imprints", "Painted block-surface trails, footprints, brush preview, noise, and depth.", "surface imprints footprints sand snow mud brush trail", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalSurfaceImprintsConfigScreen::create));
		addStudioSearchEntry("World > Interactive Hub > Foliage Sway", "Grass, flowers, vines, crops, and saplings bend around players, mobs, and boats.", "foliage sway grass flowers vines crops saplings bend", StudioPage.WORLD, () -> openExperimentalPage(ExperimentalFoliageSwayConfigScreen::create));
		// All Weather entries name WEATHER as their page and open a dedicated screen. No entry
		// here switches to a nested weather page.
		addStudioSearchEntry("Weather > Rain", "Texture, density, angle, speed, size, splash, and rain fog controls.", "rain weather density speed angle splash fog opacity", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalWeatherRainConfigScreen::create));
		addStudioSearchEntry("Weather > Light Rain", "Autonomous client-side gentle rain with independent timing, visuals, particles, and sound.", "light rain drizzle client weather gentle biome", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalWeatherLightRainConfigScreen::create));
		addStudioSearchEntry("Weather > Block-Side Rain", "Sliding inherited rain streaks on exposed selected block faces.", "block side rain glass window streak slide surface weather", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalBlockSideRainConfigScreen::create));
		addStudioSearchEntry("Weather > Clearing Rain", "Post-rain drizzle tail controls for density, speed, sound, and splashes.", "clearing rain drizzle after rain sound density speed", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalWeatherClearingRainConfigScreen::create));
		addStudioSearchEntry("Weather > Rain Puddles", "Client-side rain puddles with lifetime, fade, size, saturation, and textures.", "rain puddles puddle ground wet fade", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalRainPuddlesConfigScreen::create));
		addStudioSearchEntry("Weather > Weather Particles", "Weather snow, passive biome snow, desert dust motes, and particle weather controls.", "weather particles passive snow biome dust desert sandstorm rain thunder", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalWeatherParticlesConfigScreen::create));
		addStudioSearchEntry("Weather > Nether Storm", "Client-side Nether storm timing, particles, ambience, and fog blend.", "nether storm netherstorm fire rain smoke ash fog ambience", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalNetherStormConfigScreen::create));
		addStudioSearchEntry("Weather > Rainbows / Aurora", "Client-only generated rainbow and aurora controls.", "rainbow rainbows aurora sky weather", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalRainbowConfigScreen::create));
		addStudioSearchEntry("Weather > Lightning Flash", "Whole-sky single or double flash triggered by nearby lightning strikes.", "lightning thunder sky flash double pulse weather color", StudioPage.WEATHER, () -> openExperimentalPage(ExperimentalLightningFlashConfigScreen::create));
		addStudioSearchEntry("Camera > Color Grading", "Per-biome tonal grading, color wheels, exposure, and palette controls.", "camera effects color grading biome shadows midtones highlights exposure temperature tint vibrance saturation", StudioPage.CAMERA, () -> openExperimentalPage(ExperimentalSaturationConfigScreen::create));
		addStudioSearchEntry("Camera > Depth of Field", "Autofocus, blur range, samples, and max blur.", "depth of field dof autofocus blur", StudioPage.CAMERA, () -> openExperimentalPage(ExperimentalDepthOfFieldConfigScreen::create));
		addStudioSearchEntry("Camera > Vignette", "Replace and customize Minecraft's edge vignette.", "vignette camera edge darken color roundness", StudioPage.CAMERA, () -> openExperimentalPage(ExperimentalVignetteConfigScreen::create));
		addStudioSearchEntry("Camera > Camera Noise", "Independent animated screen grain with size, speed, and color controls.", "camera noise grain film sensor static animated colored monochrome", StudioPage.CAMERA, () -> openExperimentalPage(ExperimentalCameraNoiseConfigScreen::create));
		addStudioSearchEntry("Camera > Low-Light Desaturation", "Darkness-responsive color loss with local-light recovery.", "low light darkness desaturation grayscale night cave torch saturation", StudioPage.CAMERA, () -> openExperimentalPage(ExperimentalLowLightDesaturationConfigScreen::create));
		addStudioSearchEntry("Camera > Adaptive Palette", "Scene-adaptive indexed colors with stable dithering.", "adaptive palette color limiter indexed posterize quantize dither retro", StudioPage.CAMERA, () -> openExperimentalPage(ExperimentalAdaptivePaletteConfigScreen::create));
		addStudioSearchEntry("Camera > Motion Blur", "Temporal frame blending with directional camera trails, samples, and radius controls.", "motion blur temporal frame history camera samples radius", StudioPage.CAMERA, () -> openExperimentalPage(ExperimentalMotionBlurConfigScreen::create));
		addStudioSearchEntry("Camera > Camera Shake", "Event-driven X, Y, and tilt movement for lightning, explosions, desert storms, and End Portal openings.", "camera shake s shake vibration thunder lightning explosion desert storm end portal x y tilt amplitude frequency", StudioPage.CAMERA, () -> openExperimentalPage(ExperimentalCameraShakeConfigScreen::create));
		// This entry switches straight to the PRESETS studio page instead of opening a screen.
		addStudioSearchEntry("Presets > Preset Library", "Apply, import, export, drag, and stack Shine presets.", "presets import export stack apply library resource pack creator pack preset pack", StudioPage.PRESETS, () -> selectStudioPage(StudioPage.PRESETS));
		// The three Performance entries open their screens through methods on this class, as the
		// Custom ones do.
		addStudioSearchEntry("Performance > Performance Presets", "Apply and tune whitelisted FPS-focused quality presets.", "performance fps quality preset ultra high medium low max particles caps samples", StudioPage.PERFORMANCE, this::openPerformanceSettings);
		addStudioSearchEntry("Performance > Compatibility Diagnostics", "See active blockers, edit config rules, and copy a report.", "performance compatibility diagnostics rules editor blockers blocked systems copy report api config iris renderer", StudioPage.PERFORMANCE, this::openCompatibilityDiagnostics);
		addStudioSearchEntry("Performance > Shine FPS Diagnostics", "Record a scene, inspect frame spikes, and isolate expensive Shine systems.", "performance fps diagnostics profiler lag stutter frame time gpu cpu particles isolation report", StudioPage.PERFORMANCE, this::openFpsDiagnostics);
		addStudioSearchEntry("Sounds > Sound Effects", "Grass wind, Deep Dark, firefly, and cicada ambience controls.", "sounds audio grass wind deep dark biome firefly cicada ambient ambience", StudioPage.SOUNDS, () -> openExperimentalPage(ExperimentalSoundsConfigScreen::create));
	}

    private void addStudioSearchEntry(String title, String description, String keywords, StudioPage page, Runnable action) {
        String path = page.title().equals(title) ? title : title;
        studioSearchEntries.add(new StudioSearchEntry(path, title, description, keywords == null ? "" : keywords, page, action));
    }

    private void rebuildStudioSearchResults() {
        studioSearchResults.clear();
        // Clearing first means an inactive search never leaves stale results or a stale fallback
        // flag behind.
        studioSearchFuzzyFallback = false;
        if (!isStudioSearchActive()) {
            studioSearchScroll = 0;
            return;
        }

        // Trimming before the split keeps leading whitespace from producing an empty first term.
        // Terms are lowercased with the root locale to match the lowercased haystack.
        String[] terms = studioSearchQuery.trim().toLowerCase(Locale.ROOT).split("\\s+");
        for (StudioSearchEntry entry : studioSearchEntries) {
            if (matchesStudioSearchTerms(entry, terms, false)) {
                studioSearchResults.add(entry);
            }
        }

        // Fall back to typo-tolerant matching only when nothing matched exactly
        if (studioSearchResults.isEmpty()) {
            // The fuzzy pass rescans every entry. Terms that match exactly still count in fuzzy
            // mode, so an entry only needs its remaining terms to be near misses.
            for (StudioSearchEntry entry : studioSearchEntries) {
                if (matchesStudioSearchTerms(entry, terms, true)) {
                    studioSearchResults.add(entry);
                }
            }
            studioSearchFuzzyFallback = !studioSearchResults.isEmpty();
        }

        // Keeps scroll between 0 and the offset that shows the last row at the bottom. For
        // example, 12 results with 8 visible rows allow scroll 0 to 4, and 5 results force 0.
        studioSearchScroll = Mth.clamp(studioSearchScroll, 0, Math.max(0, studioSearchResults.size() - studioSearchVisibleRows()));
    }

    /**
     * Every non-blank term must be found, so the terms act as an AND. A term first tries a plain
     * substring match against the whole haystack and only falls back to the fuzzy check when fuzzy
     * is set.
     */
    private boolean matchesStudioSearchTerms(StudioSearchEntry entry, String[] terms, boolean fuzzy) {
        String haystack = studioSearchHaystack(entry);
        for (String term : terms) {
            if (term.isBlank() || haystack.contains(term)) {
                continue;
            }

            if (!fuzzy || !fuzzyStudioSearchTermMatches(term, haystack)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Title, description and keywords are joined with spaces so a term cannot match across the
     * boundary of two fields.
     */
    private String studioSearchHaystack(StudioSearchEntry entry) {
        return (entry.title() + " " + entry.description() + " " + entry.keywords()).toLowerCase(Locale.ROOT);
    }

    private boolean fuzzyStudioSearchTermMatches(String term, String haystack) {
        // Terms under 3 characters never match fuzzily, because one edit on such short words would
        // match almost anything.
        if (term.length() < 3) {
            return false;
        }

        // Splitting on anything outside a-z and 0-9 can yield an empty leading token, and any
        // letter outside that range also splits a word. The length check below drops those
        // fragments.
        String[] tokens = haystack.split("[^a-z0-9]+");
        for (String token : tokens) {
            if (token.length() < 3) {
                continue;
            }

            // A token inside the term also counts. For example, "biomes" matches the token
            // "biome". A term inside a token would already have matched exactly.
            if (token.contains(term) || term.contains(token)) {
                return true;
            }

            // Allows 1 edit for terms under 7 characters and 2 for longer ones. "blom" reaches
            // "bloom" with 1 edit. "lightnig" reaches "lighting" with 2 substitutions, since a
            // swap costs two edits here.
            int threshold = term.length() >= 7 ? 2 : 1;
            // A length difference above the threshold already needs more edits than allowed, so
            // the distance computation is skipped.
            int lengthDelta = Math.abs(token.length() - term.length());
            if (lengthDelta > threshold) {
                continue;
            }

            if (boundedEditDistance(term, token, threshold) <= threshold) {
                return true;
            }
        }

        return false;
    }

    // Edit distance limited to a band around the diagonal; returns maxDistance + 1 once the limit is exceeded.
    private static int boundedEditDistance(String left, String right, int maxDistance) {
        int leftLength = left.length();
        int rightLength = right.length();
        // The length difference is a lower bound on the distance.
        if (Math.abs(leftLength - rightLength) > maxDistance) {
            return maxDistance + 1;
        }

        // Only two rows of the table are kept. After each row the arrays are swapped, so the
        // finished row is always in previous.
        int[] previous = new int[rightLength + 1];
        int[] current = new int[rightLength + 1];

        // The first row is the cost of building each prefix of right from an empty left, which is
        // j insertions.
        for (int j = 0; j <= rightLength; j++) {
            previous[j] = j;
        }

        for (int i = 1; i <= leftLength; i++) {
            // Column 0 costs i deletions. It seeds rowBest so that a row with no in-band cells
            // still reports its real minimum.
            current[0] = i;
            int rowBest = current[0];
            char leftChar = left.charAt(i - 1);

            // Cells with |i - j| above maxDistance need at least that many edits, so only the
            // diagonal band is computed.
            int from = Math.max(1, i - maxDistance);
            int to = Math.min(rightLength, i + maxDistance);
            for (int j = 1; j <= rightLength; j++) {
                if (j < from || j > to) {
                    // maxDistance + 1 stands for "too far". It is large enough that no path
                    // through it can come back under the limit.
                    current[j] = maxDistance + 1;
                    continue;
                }

                int substitutionCost = leftChar == right.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(
                        Math.min(current[j - 1] + 1, previous[j] + 1),
                        previous[j - 1] + substitutionCost
                );
                rowBest = Math.min(rowBest, current[j]);
            }

            // Row minimums never decrease from one row to the next, so once a whole row is over
            // the limit the final cell will be too.
            if (rowBest > maxDistance) {
                return maxDistance + 1;
            }

            int[] swap = previous;
            previous = current;
            current = swap;
        }

        // Exact when it is at most maxDistance. Above that, only the comparison with maxDistance
        // is meaningful, because the value can exceed maxDistance + 1.
        return previous[rightLength];
    }

    private void addStudioPageWidgets() {
        // Cards sit in a two-column grid 16 px in from the content's left edge and 94 px below its
        // top.
        int x = studioContentX + 16;
        int y = studioContentY + 94;
        int gap = 10;
        // 42 is the 16 px margin on each side plus the 10 px gap. With a content width of 400 each
        // card is 179 wide: 16 + 179 + 10 + 179 + 16 = 400. Below a width of 262 the 110 floor
        // takes over.
        int cardWidth = Math.max(110, (studioContentWidth - 42) / 2);
        int cardHeight = 54;

        // Each row places a left card at x and a right card one card width plus one gap further
        // across. y then advances by cardHeight + gap, which is 64.
        switch (selectedStudioPage) {
            case HOME -> {
                addStudioCard("World", "Atmosphere, biome colors, interaction, water, vegetation, and sky.", x, y, cardWidth, cardHeight, -6294859, () -> selectStudioPage(StudioPage.WORLD));
                addStudioCard("Lighting & Rendering", "Bloom, colored lighting, rim light, and shading.", x + cardWidth + gap, y, cardWidth, cardHeight, -10645, () -> selectStudioPage(StudioPage.LIGHTING_RENDERING));
                y += cardHeight + gap;
                addStudioCard("Particles", "Fog FX, mist, ground mist, wind, lava, leaves, pollen, and dust.", x, y, cardWidth, cardHeight, -4655105, () -> selectStudioPage(StudioPage.PARTICLES));
                addStudioCard("Weather", "Rain, clearing drizzle, puddles, aurora, and storms.", x + cardWidth + gap, y, cardWidth, cardHeight, -9185281, () -> selectStudioPage(StudioPage.WEATHER));
                y += cardHeight + gap;
                addStudioCard("Camera", "Depth of field, vignette, color grading, and blur.", x, y, cardWidth, cardHeight, -5599233, () -> selectStudioPage(StudioPage.CAMERA));
                addStudioCard("Custom", "Create and share custom ambient, block, and ground particles.", x + cardWidth + gap, y, cardWidth, cardHeight, -9185281, () -> selectStudioPage(StudioPage.CUSTOM));
                y += cardHeight + gap;
                addStudioCard("Presets", "Apply, import, and export complete Shine presets.", x, y, cardWidth, cardHeight, -19605, () -> selectStudioPage(StudioPage.PRESETS));
                addStudioCard("Performance", "Quality caps and compatibility diagnostics.", x + cardWidth + gap, y, cardWidth, cardHeight, -5599233, () -> selectStudioPage(StudioPage.PERFORMANCE));
            }
            case WORLD -> {
                addStudioCard("World Settings", "Biome fog, sky, haze, clouds, stars, and colors.", x, y, cardWidth, cardHeight, -6294859, () -> openExperimentalSkySettings());
                addStudioCard("Biome Colors", "Grass, plants, foliage, water, lava, and underwater colors.", x + cardWidth + gap, y, cardWidth, cardHeight, -4655105, () -> openExperimentalPage(ExperimentalBiomeTintConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Interactive Hub", "Ground cover, water, imprints, foliage movement, and world response.", x, y, cardWidth, cardHeight, -5207486, () -> openExperimentalPage(ExperimentalInteractiveConfigScreen::create));
                addStudioCard("Distortion Effects", "Biome-selectable shimmer, atmosphere, and refraction controls.", x + cardWidth + gap, y, cardWidth, cardHeight, -19605, () -> openExperimentalPage(ExperimentalHeatDistortionConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Foliage Wind", "Motion for leaves, grass, plants, and vines.", x, y, cardWidth, cardHeight, -6294859, () -> openExperimentalPage(ExperimentalFoliagePixelWindConfigScreen::create));
                addStudioCard("Grass Blades", "Generated grass carpet with wind, LOD, and entity bending.", x + cardWidth + gap, y, cardWidth, cardHeight, -8988267, () -> openExperimentalPage(ExperimentalGrassBladesConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Shore Foam", "Per-biome shoreline color, opacity, and motion.", x, y, cardWidth, cardHeight, -2298113, () -> openExperimentalPage(ExperimentalShoreFoamConfigScreen::create));
                addStudioCard("Water Caustics", "Animated underwater light controls.", x + cardWidth + gap, y, cardWidth, cardHeight, -9185281, () -> openExperimentalPage(ExperimentalWaterCausticsConfigScreen::create));
            }
            case LIGHTING_RENDERING -> {
                addStudioFeatureCard("Bloom", "Glow masks, blur shape, block and entity bloom.", x, y, cardWidth, cardHeight, -10645, ToggleKind.BLOOM, () -> openBloomSettings());
                addStudioFeatureCard("Colored Lighting", "Block light colors, radius, and palette tuning.", x + cardWidth + gap, y, cardWidth, cardHeight, -28713, ToggleKind.COLOR, () -> openColoredLightingSettings());
                y += cardHeight + gap;
                addStudioFeatureCard("Vanilla Shading Removal", "Remove Minecraft's built-in block, cloud, and entity shading.", x, y, cardWidth, cardHeight, -3158065, ToggleKind.SHADING, () -> openShadingSettings());
                addStudioCard("God Rays", "Screen-space sun and moon shafts with biome color controls.", x + cardWidth + gap, y, cardWidth, cardHeight, -10645, () -> openExperimentalPage(ExperimentalGodRaysConfigScreen::create));
                y += cardHeight + gap;
                addStudioFeatureCard("Rim Light", "Entity, hand, and cloud edge lighting controls.", x, y, cardWidth, cardHeight, -6493185, ToggleKind.RIM, () -> openRimLightSettings());
                // A method reference is used here, like the CUSTOM cards. The other cards wrap
                // their calls in lambdas.
                addStudioCard("Dynamic Lights", "Client-side light from held luminous items with per-item controls.", x + cardWidth + gap, y, cardWidth, cardHeight, -13973, this::openDynamicLightsSettings);
                y += cardHeight + gap;
                addStudioCard("Environmental Lighting", "Volumetric sky light, canopy shade, and world-space shadows.", x, y, cardWidth, cardHeight, -8412310, () -> selectStudioPage(StudioPage.ENVIRONMENTAL_SHADOWS));
                addStudioCard("Terrain Rendering", "Water reflections, chunk transitions, and per-block motion.", x + cardWidth + gap, y, cardWidth, cardHeight, -2298113, () -> selectStudioPage(StudioPage.TERRAIN_RENDERING));
            }
            case ENVIRONMENTAL_SHADOWS -> {
                // When the renderer is unsupported, a placeholder card takes the same slot. This
                // keeps Canopy Shade in the right-hand column of the first row.
                if (SkyLightOcclusionRenderer.isSupported()) {
                    addStudioCard("Sky Volumetric Lighting", "World-anchored shafts, surface illumination, occlusion, and receiver shadows.", x, y, cardWidth, cardHeight, -7013, () -> openExperimentalPage(ExperimentalSkyVolumetricRaysConfigScreen::create));
                } else {
                    addUnavailableStudioCard("Sky Volumetric Lighting", "Unavailable while the Vulkan renderer is active.", x, y, cardWidth, cardHeight);
                }
                addStudioCard("Canopy Shade", "Skylight-responsive shade beneath foliage and overhead cover.", x + cardWidth + gap, y, cardWidth, cardHeight, -8412310, () -> openExperimentalPage(ExperimentalCanopyShadeConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("World Shadow", "Broad layered light and shadow patches across natural terrain.", x, y, cardWidth, cardHeight, -7427896, () -> openExperimentalPage(ExperimentalWorldShadowConfigScreen::create));
                addStudioCard("Plant Contact Shadows", "Soft contact shadows beneath selected plants and custom blocks.", x + cardWidth + gap, y, cardWidth, cardHeight, -6294859, () -> openExperimentalPage(ExperimentalPlantContactShadowsConfigScreen::create));
                y += cardHeight + gap;
                // A width of cardWidth * 2 + gap spans both columns exactly.
                addStudioCard("Back to Lighting & Rendering", "Return to the main lighting and rendering page.", x, y, cardWidth * 2 + gap, cardHeight, -10645, () -> selectStudioPage(StudioPage.LIGHTING_RENDERING));
            }
            case TERRAIN_RENDERING -> {
                // This card spans both columns, so the next pair starts one row lower.
                addStudioFeatureCard("Water Reflections", "Rasterized pixel reflections with sky, clouds, and wakes.", x, y, cardWidth * 2 + gap, cardHeight, -9840400, ToggleKind.WATER_REFLECTIONS, () -> openExperimentalPage(ExperimentalWaterReflectionConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Chunks Fade", "Fade newly visible terrain chunks in smoothly.", x, y, cardWidth, cardHeight, -2298113, () -> openExperimentalPage(ExperimentalChunksFadeConfigScreen::create));
                addStudioCard("Block Motion", "Per-block breathing and psychedelic motion profiles.", x + cardWidth + gap, y, cardWidth, cardHeight, -5599233, () -> openExperimentalPage(ExperimentalBlockMotionConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Back to Lighting & Rendering", "Return to the main lighting and rendering page.", x, y, cardWidth * 2 + gap, cardHeight, -10645, () -> selectStudioPage(StudioPage.LIGHTING_RENDERING));
            }
            case PARTICLES -> {
                addStudioCard("Atmospheric Particles", "Fog FX, Mist, Ground Mist, Desert Dust, and Nether Rays in one editor.", x, y, cardWidth, cardHeight, -4655105, () -> openExperimentalPage(ExperimentalAtmosphericParticlesConfigScreen::create));
                addStudioCard("Dust Particles", "Cave, desert, Nether, End, sculk, and Pale Garden dust editors.", x + cardWidth + gap, y, cardWidth, cardHeight, -1912150, () -> openExperimentalPage(ExperimentalDustParticlesConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Lava Particles", "Steam, embers, pops, spray, water splashes, and ash.", x, y, cardWidth, cardHeight, -19605, () -> openExperimentalPage(ExperimentalLavaSteamConfigScreen::create));
                addStudioCard("Wind Gusts", "Animated ambient wind strips with density, size, and opacity controls.", x + cardWidth + gap, y, cardWidth, cardHeight, -6294859, () -> openExperimentalPage(ExperimentalWindConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Ambient Nature Effects", "Shared ambience, light and optics, foliage and motes, and wildlife.", x, y, cardWidth, cardHeight, -28713, () -> openExperimentalPage(ExperimentalWorldAmbienceConfigScreen::create));
                addStudioCard("Special & Attached Effects", "Portal, biome, block, entity, XP, and boat-attached effects.", x + cardWidth + gap, y, cardWidth, cardHeight, -5599233, () -> openExperimentalPage(ExperimentalSpecialAttachedEffectsConfigScreen::create));
            }
            case WEATHER -> {
                addStudioCard("Rain", "Texture, density, angle, and speed controls for custom rain.", x, y, cardWidth, cardHeight, -9185281, () -> openExperimentalPage(ExperimentalWeatherRainConfigScreen::create));
                addStudioCard("Light Rain", "Autonomous client-side gentle rain with its own timing, ambience, and biome visuals.", x + cardWidth + gap, y, cardWidth, cardHeight, -5707777, () -> openExperimentalPage(ExperimentalWeatherLightRainConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Block-Side Rain", "Rain streaks that slide down exposed glass and any selected block faces.", x, y, cardWidth, cardHeight, -7414529, () -> openExperimentalPage(ExperimentalBlockSideRainConfigScreen::create));
                addStudioCard("Weather Particles", "Weather snow, passive biome snow, dust motes, and Nether storm controls.", x + cardWidth + gap, y, cardWidth, cardHeight, -1912150, () -> openExperimentalPage(ExperimentalWeatherParticlesConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Clearing Rain", "Post-rain drizzle tail controls for density, speed, wind, and splashes.", x, y, cardWidth, cardHeight, -6366209, () -> openExperimentalPage(ExperimentalWeatherClearingRainConfigScreen::create));
                addStudioCard("Rain Puddles", "Client-side rain puddles with lifetime, fade, size, and saturation controls.", x + cardWidth + gap, y, cardWidth, cardHeight, -7358465, () -> openExperimentalPage(ExperimentalRainPuddlesConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Rainbows / Aurora", "Client-only generated rainbow and aurora controls.", x, y, cardWidth, cardHeight, -28713, () -> openExperimentalPage(ExperimentalRainbowConfigScreen::create));
                addStudioCard("Lightning Flash", "Whole-sky single or double pulse when nearby lightning strikes.", x + cardWidth + gap, y, cardWidth, cardHeight, -1, () -> openExperimentalPage(ExperimentalLightningFlashConfigScreen::create));
            }
            case CAMERA -> {
                addStudioCard("Color Grading", "Per-biome exposure, tone, color wheels, and palette controls.", x, y, cardWidth, cardHeight, -9185281, () -> openExperimentalPage(ExperimentalSaturationConfigScreen::create));
                addStudioCard("Depth of Field", "Autofocus, blur range, samples, and max blur.", x + cardWidth + gap, y, cardWidth, cardHeight, -5599233, () -> openExperimentalPage(ExperimentalDepthOfFieldConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Vignette", "Replace and customize Minecraft's edge vignette.", x, y, cardWidth, cardHeight, -19605, () -> openExperimentalPage(ExperimentalVignetteConfigScreen::create));
                addStudioCard("Motion Blur", "Temporal frame blending with directional camera trails.", x + cardWidth + gap, y, cardWidth, cardHeight, -5599233, () -> openExperimentalPage(ExperimentalMotionBlurConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Camera Noise", "Independent animated monochrome or colored screen grain.", x, y, cardWidth, cardHeight, -15509, () -> openExperimentalPage(ExperimentalCameraNoiseConfigScreen::create));
                addStudioCard("Low-Light Desaturation", "Dark areas lose color while nearby light restores it.", x + cardWidth + gap, y, cardWidth, cardHeight, -6375212, () -> openExperimentalPage(ExperimentalLowLightDesaturationConfigScreen::create));
                y += cardHeight + gap;
                addStudioCard("Adaptive Palette", "Reduce the current scene to a smoothly adapting dithered palette.", x, y, cardWidth, cardHeight, -28713, () -> openExperimentalPage(ExperimentalAdaptivePaletteConfigScreen::create));
                addStudioCard("Camera Shake", "Event-driven X, Y, and tilt movement with per-event profiles.", x + cardWidth + gap, y, cardWidth, cardHeight, -10645, () -> openExperimentalPage(ExperimentalCameraShakeConfigScreen::create));
            }
            case CUSTOM -> {
                addStudioCard("Custom Particles", "Build ambient, block-emitted, and interactive ground particles with imported PNG textures.", x, y, cardWidth, cardHeight, -9185281, this::openCustomParticles);
                addStudioCard("Shine Packs", "Detected resource packs that add or filter Shine birds and interactive flower variants.", x + cardWidth + gap, y, cardWidth, cardHeight, -6294859, this::openShinePacks);
            }
            // Presets and Toggles lay out their own widgets but receive the same grid origin and
            // card size.
            case PRESETS -> addPresetWidgets(x, y, cardWidth, cardHeight, gap);
            case TOGGLES -> addTogglePageWidgets(x, y, cardWidth, cardHeight, gap);
            case PERFORMANCE -> {
                addStudioCard("Performance Presets", "Apply Ultra, High, Medium, Low, or Max Performance and tune key FPS controls.", x, y, cardWidth, cardHeight, -5599233, () -> openPerformanceSettings());
                addStudioCard("Compatibility Diagnostics", "See active blockers, edit rules, and copy a report.", x + cardWidth + gap, y, cardWidth, cardHeight, -9185281, () -> openCompatibilityDiagnostics());
                y += cardHeight + gap;
                addStudioCard("Shine FPS Diagnostics", "Record frame pacing, profile Shine systems, and isolate likely FPS costs.", x, y, cardWidth, cardHeight, -10561114, () -> openFpsDiagnostics());
            }
            // Pages without a case add no widgets.
            default -> {
            }
        }
    }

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

    @FunctionalInterface
    private interface ExperimentalPageFactory {
        /**
         * Builds an experimental page from its return screen, the config being edited and the
         * default config.
         */
        Screen create(Screen returnScreen, ExperimentalConfig editing, ExperimentalConfig defaults);
    }

    private void renderStudioPreview(GuiGraphicsExtractor guiGraphics) {
        int x = studioPreviewX + 10;
        int y = studioPreviewY + 12;
        int width = studioPreviewWidth - 20;
        // The preview is at least 160 px tall even when the preview area is smaller, so it may
        // extend past that area.
        int height = Math.max(160, studioPreviewHeight - 100);

        var activePreset = topPresetEntry();
        var imageSource = previewPresetEntry();
        if (activePreset != null) {
            // The image may come from a lower preset in the stack, but the name, author and
            // changes below always describe the top preset.
            renderPresetCinematicPreview(guiGraphics, imageSource == null ? activePreset : imageSource, x, y, width, height);
            guiGraphics.fillGradient(x, y + height - 44, x + width, y + height, 0x00000000, 0xAA05070B);
            guiGraphics.text(this.font, trimToWidth(activePreset.name(), width - 16), x + 8, y + height - 34, 0xFFFFF3C4);
            var author = presetAuthorLine(activePreset);
            int changesY = y + height - 18;
            // The author line takes the slot at height minus 22. When it is present, the changes
            // line moves from height minus 18 down to height minus 10.
            if (!author.isBlank()) {
                guiGraphics.text(this.font, trimToWidth(author, width - 16), x + 8, y + height - 22, 0xFF9FAAB5);
                changesY = y + height - 10;
            }
            if (!activePreset.changes().isEmpty()) {
                guiGraphics.text(this.font, trimToWidth(String.join(", ", activePreset.changes()), width - 16), x + 8, changesY, 0xFF9BE8D8);
            }
            // With a preset applied, the placeholder night scene below is never drawn.
            return;
        }

        guiGraphics.fillGradient(x, y, x + width, y + height, 0xFF0D1430, 0xFF315FD0);
        guiGraphics.fillGradient(x, y + height - 44, x + width, y + height - 12, 0x00000000, 0xAA2A55D8);
        guiGraphics.fill(x, y + height - 12, x + width, y + height, 0xFF193322);

        int moonX = x + width - 42;
        guiGraphics.fill(moonX, y + 22, moonX + 22, y + 44, 0xAAFFFFFF);
        guiGraphics.fill(moonX + 5, y + 25, moonX + 17, y + 38, 0xCCEFF7FF);

        for (int i = 0; i < 48; i++) {
            // hash01 on a fixed seed per index keeps each star in the same place on every frame.
            // Height minus 70 keeps stars above the horizon and ground bands.
            int sx = x + 8 + Math.round(hash01(i * 13.7F) * (width - 16));
            int sy = y + 8 + Math.round(hash01(i * 29.3F) * (height - 70));
            // Indexes 0, 13, 26 and 39 give four 2 px stars among 48.
            int size = i % 13 == 0 ? 2 : 1;
            guiGraphics.fill(sx, sy, sx + size, sy + size, 0xCCFFFFFF);
        }
        renderPreviewCloud(guiGraphics, x + 26, y + 92, 76, 0xCCFFD8C7);
        renderPreviewCloud(guiGraphics, x + 90, y + 145, 68, 0xAAAFC5D0);
    }

    /**
     * Picks the first non-edit entry that has images. If none has images, it falls back to the
     * first non-edit entry, and it returns null when only nulls or edit layers remain.
     */
    private ShinePresetLibrary.Entry previewPresetEntry() {
        ShinePresetLibrary.Entry fallback = null;
        for (var entry : this.presetStack) {
            if (entry == null || ShinePresetStateManager.isEditLayer(entry)) {
                continue;
            }
            if (fallback == null) {
                fallback = entry;
            }
            if (!entry.imageIds().isEmpty()) {
                return entry;
            }
        }
        return fallback;
    }

    /**
     * Index 0 is the top of the stack. Null entries and edit layers are skipped, so the result is
     * the first real preset or null.
     */
    private ShinePresetLibrary.Entry topPresetEntry() {
        for (var entry : this.presetStack) {
            if (entry != null && !ShinePresetStateManager.isEditLayer(entry)) {
                return entry;
            }
        }
        return null;
    }

    private void renderPreviewCloud(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int color) {
        guiGraphics.fill(x, y + 8, x + width, y + 20, color);
        guiGraphics.fill(x + 14, y, x + width - 26, y + 28, color);
        guiGraphics.fill(x + width - 18, y + 7, x + width, y + 20, color);
    }

    private void renderStudioText(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        float titleEase = titleEntranceProgress();
        float subtitleEase = subtitleEntranceProgress();
        // Slides the title down 18 px as the ease goes from 0 to 1. At ease 0, titleY is 2; at
        // ease 1, it is 20.
        int titleY = 20 + Math.round((1.0F - titleEase) * -18.0F);
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(18.0F, titleY);
        guiGraphics.pose().scale(1.72F);
        // The mouse is mapped into the translated and scaled space (subtract the offset, divide by
        // 1.72) so hover checks inside drawFancyText line up with the enlarged title.
        drawFancyText(guiGraphics, "Shine Studio", 0, 0, Math.round((mouseX - 18) / 1.72F), Math.round((mouseY - titleY) / 1.72F), alphaColor(0xFFFFFFFF, titleEase));
        // The scale is undone before the subtitle, but the translation stays, so its mouse
        // coordinates are only offset, not divided.
        guiGraphics.pose().scale(1.0F / 1.72F);
        drawFancyText(guiGraphics, "Make Minecraft come alive.", 0, 22, mouseX - 18, mouseY - titleY, alphaColor(0xFFBDBDBD, subtitleEase));
        guiGraphics.pose().popMatrix();
        renderStudioTitleImage(guiGraphics, titleEase, mouseX, mouseY);
        renderStudioLogo(guiGraphics, titleY, titleEase);
        renderStudioPresetStatus(guiGraphics, mouseX, mouseY, titleEase);
        renderStudioSidebarControls(guiGraphics, mouseX, mouseY, titleEase);

        drawFancyText(guiGraphics, selectedStudioPage.title(), studioContentX + 16, studioContentY + 16, mouseX, mouseY, 0xFFFFFFFF);
        guiGraphics.text(this.font, selectedStudioPage.description(), studioContentX + 16, studioContentY + 32, 0xFFBDBDBD);
        renderStudioSearchHint(guiGraphics);
        // While search is active, card hover state is cleared, so the marquee starts from its
        // delay again once search closes.
        if (isStudioSearchActive()) {
            this.hoveredStudioCardDescriptionKey = "";
            this.hoveredStudioCardDescriptionTicks = 0.0F;
            resetPresetDescriptionHover();
            renderStudioSearchResults(guiGraphics, mouseX, mouseY);
        } else {
            updateStudioCardDescriptionHover(mouseX, mouseY);
            for (StudioCard card : this.studioCards) {
                Button button = card.button();
                if (!button.visible) {
                    continue;
                }
                float alpha = button.getAlpha();
                // Nearly transparent cards are skipped entirely, matching the hover test that
                // ignores them.
                if (alpha <= 0.01F) {
                    continue;
                }
                boolean hovered = isInside(mouseX, mouseY, button.getX(), button.getY(), button.getWidth(), button.getHeight());
                renderStudioCardShell(guiGraphics, card, button, hovered, alpha);
                renderFeatureIcon(guiGraphics, card.icon(), button.getX() + 20, button.getY() + button.getHeight() / 2, card.accentColor(), alpha);
                int textX = button.getX() + 40;
                // Leaves room on the right: 96 px when the card has an embedded toggle, 52 px
                // otherwise. The width never drops below 24 px.
                int textWidth = Math.max(24, button.getWidth() - (hasEmbeddedToggle(button) ? 96 : 52));
                guiGraphics.text(this.font, trimToWidth(card.title(), textWidth), textX, button.getY() + 10, alphaColor(0xFFFFFFFF, alpha));
                renderStudioCardDescription(guiGraphics, card, textX, button.getY() + 28, textWidth, alpha);
            }
            // Leaving the presets page clears the preset description hover, so it starts over when
            // the page is shown again.
            if (selectedStudioPage == StudioPage.PRESETS) {
                renderStudioPresetCard(guiGraphics, mouseX, mouseY);
            } else {
                resetPresetDescriptionHover();
            }
        }
        renderStudioStatus(guiGraphics);
        // The apply message is shown only while its tick counter is above zero.
        if (this.applyMessageTicks > 0) {
            guiGraphics.text(this.font, this.applyMessage, studioContentX + 16, studioContentY + studioContentHeight - 22, 0xFFAAFFAA);
        }
    }

    private void renderStudioPresetStatus(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float alpha) {
        int x = studioNavX + 12;
        int y = studioNavY + 14;

        drawFancyText(guiGraphics, "Active preset", x, y, mouseX, mouseY, alphaColor(0xFFFFFFFF, alpha));
        guiGraphics.text(this.font, trimToWidth(activePresetPackName(), Math.max(24, studioNavWidth - 24)), x, y + 16, alphaColor(0xFFBDBDBD, alpha));
    }

    private String activePresetPackName() {
        var active = topPresetEntry();
        // With no real preset on the stack, this placeholder text is shown instead of a name.
        return active == null ? "No preset pack applied" : active.name();
    }

    private void renderStudioSidebarControls(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float alpha) {
        for (StudioNavButton nav : this.studioNavButtons) {
            renderStudioNavRow(guiGraphics, nav, mouseX, mouseY, alpha);
        }
        renderSidebarTogglePageButton(guiGraphics, mouseX, mouseY, alpha);
        renderSidebarActionButton(guiGraphics, this.importPresetButton, "Import", IMPORT_BUTTON_TEXTURE, 0xFF73D7FF, mouseX, mouseY, alpha);
        renderSidebarActionButton(guiGraphics, this.exportPresetButton, "Export", EXPORT_BUTTON_TEXTURE, 0xFFFFB36B, mouseX, mouseY, alpha);
    }

    private void renderStudioNavRow(GuiGraphicsExtractor guiGraphics, StudioNavButton nav, int mouseX, int mouseY, float alpha) {
        Button button = nav.button();
        // Rows whose button is missing or hidden are not drawn.
        if (button == null || !button.visible) {
            return;
        }

        StudioPage page = nav.page();
        boolean selected = page == this.selectedStudioPage;
        boolean hovered = isHovered(button, mouseX, mouseY);
        int accent = studioPageAccent(page);
        int x = button.getX();
        int y = button.getY();
        int right = x + button.getWidth();
        int bottom = y + button.getHeight();

        float rowAlpha = alpha * (selected ? 0.98F : hovered ? 0.90F : 0.76F);
        int fill = selected ? 0xFF243040 : hovered ? 0xFF202835 : 0xFF171D27;
        guiGraphics.fill(x, y, right, bottom, alphaColor(fill, rowAlpha));

        guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, alpha * (selected ? 0.92F : hovered ? 0.58F : 0.28F)));
        guiGraphics.fill(x + 3, y, x + 4, bottom, alphaColor(accent, alpha * (selected ? 0.32F : 0.12F)));

        int border = alphaColor(selected ? 0xFFE4EEFF : 0xFF7B8795, alpha * (selected ? 0.78F : hovered ? 0.36F : 0.20F));
        guiGraphics.fill(x, y, right, y + 1, border);
        guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, alpha * (selected ? 0.62F : 0.24F)));
        guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, alpha * 0.28F));

        renderFeatureIcon(guiGraphics, iconForStudioPage(page), x + 13, y + button.getHeight() / 2, accent, alpha * (selected ? 0.95F : 0.72F));
        // The selected page is marked with a "> " prefix, and its label is trimmed to leave 32 px
        // for the icon and padding.
        String label = (selected ? "> " : "") + page.title();
        guiGraphics.text(this.font, trimToWidth(label, button.getWidth() - 32), x + 28, y + 5, alphaColor(selected ? 0xFFFFFFFF : hovered ? 0xFFE8EDF5 : 0xFFBDBDBD, alpha));
    }

    private void renderSidebarActionButton(GuiGraphicsExtractor guiGraphics, Button button, String label, Identifier iconTexture, int accent, int mouseX, int mouseY, float alpha) {
        if (button == null || !button.visible) {
            return;
        }
        boolean hovered = isHovered(button, mouseX, mouseY);
        int x = button.getX();
        int y = button.getY();
        int right = x + button.getWidth();
        int bottom = y + button.getHeight();
        guiGraphics.fill(x, y, right, bottom, alphaColor(hovered ? 0xFF243040 : 0xFF171D27, alpha * (hovered ? 0.94F : 0.84F)));
        guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, alpha * (hovered ? 0.82F : 0.48F)));
        int border = alphaColor(hovered ? 0xFFE4EEFF : 0xFF7B8795, alpha * (hovered ? 0.62F : 0.32F));
        guiGraphics.fill(x, y, right, y + 1, border);
        guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, alpha * 0.48F));
        guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, alpha * 0.42F));
        // Centers the 15x15 icon vertically. The whole texture is drawn at 1:1, so the file is
        // expected to be 15x15.
        int iconY = y + (button.getHeight() - 15) / 2;
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, iconTexture, x + 7, iconY, 0.0F, 0.0F, 15, 15, 15, 15);
        guiGraphics.text(this.font, label, x + 26, y + 6, alphaColor(hovered ? 0xFFFFFFFF : 0xFFBDBDBD, alpha));
    }

    private void renderSidebarTogglePageButton(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float alpha) {
        Button button = this.togglePageButton;
        if (button == null || !button.visible) {
            return;
        }
        boolean selected = this.selectedStudioPage == StudioPage.TOGGLES;
        boolean hovered = isHovered(button, mouseX, mouseY);
        int accent = studioPageAccent(StudioPage.TOGGLES);
        int x = button.getX();
        int y = button.getY();
        int right = x + button.getWidth();
        int bottom = y + button.getHeight();

        guiGraphics.fill(x, y, right, bottom, alphaColor(selected ? 0xFF243040 : hovered ? 0xFF202835 : 0xFF171D27, alpha * (selected ? 0.98F : hovered ? 0.90F : 0.80F)));
        guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, alpha * (selected ? 0.92F : hovered ? 0.68F : 0.44F)));

        int border = alphaColor(selected ? 0xFFE4EEFF : hovered ? 0xFFB8F7FF : 0xFF7B8795, alpha * (selected ? 0.78F : hovered ? 0.50F : 0.28F));
        guiGraphics.fill(x, y, right, y + 1, border);
        guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, alpha * 0.48F));
        guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, alpha * 0.42F));

        renderFeatureIcon(guiGraphics, IconKind.TOGGLES, x + 14, y + button.getHeight() / 2, accent, alpha * (selected ? 0.95F : 0.78F));
        guiGraphics.text(this.font, (selected ? "> " : "") + "Toggles", x + 28, y + 6, alphaColor(selected || hovered ? 0xFFFFFFFF : 0xFFBDBDBD, alpha));
    }

    /**
     * Only the first visible card under the mouse counts. The timer resets when nothing is hovered
     * or the key changes, and grows only while the same key stays hovered. Negative frame deltas
     * are ignored so it never runs backwards.
     */
    private void updateStudioCardDescriptionHover(int mouseX, int mouseY) {
        String hoveredKey = "";
        for (StudioCard card : this.studioCards) {
            Button button = card.button();
            if (button.visible
                    && button.getAlpha() > 0.01F
                    && isInside(mouseX, mouseY, button.getX(), button.getY(), button.getWidth(), button.getHeight())) {
                hoveredKey = studioCardDescriptionKey(card);
                break;
            }
        }

        if (hoveredKey.isEmpty()) {
            this.hoveredStudioCardDescriptionKey = "";
            this.hoveredStudioCardDescriptionTicks = 0.0F;
            return;
        }

        if (hoveredKey.equals(this.hoveredStudioCardDescriptionKey)) {
            this.hoveredStudioCardDescriptionTicks += Math.max(0.0F, this.lastFrameDeltaTicks);
        } else {
            this.hoveredStudioCardDescriptionKey = hoveredKey;
            this.hoveredStudioCardDescriptionTicks = 0.0F;
        }
    }

    private void renderStudioCardDescription(GuiGraphicsExtractor guiGraphics, StudioCard card, int x, int y, int width, float alpha) {
        String description = card.description();
        int fullWidth = this.font.width(description);
        if (fullWidth <= width) {
            guiGraphics.text(this.font, description, x, y, alphaColor(0xFFBDBDBD, alpha));
            return;
        }

        String key = studioCardDescriptionKey(card);
        // The description scrolls only for the hovered card, and only after it has been hovered
        // for 11 ticks. Until then it is shown trimmed, like every other card.
        if (!key.equals(this.hoveredStudioCardDescriptionKey) || this.hoveredStudioCardDescriptionTicks < 11.0F) {
            guiGraphics.text(this.font, trimToWidth(description, width), x, y, alphaColor(0xFFBDBDBD, alpha));
            return;
        }

        // Marquee cycle: scroll left, hold, fade out, fade back in at the start.
        int scrollDistance = Math.max(0, fullWidth - width + 14);
        float scrollTicks = scrollDistance / 0.52F;
        float holdScrolledTicks = 26.0F;
        float fadeTicks = 8.0F;
        float cycleTicks = scrollTicks + holdScrolledTicks + fadeTicks * 2.0F;
        // The clock starts after the 11-tick hover delay. The cycle is always at least 42 ticks
        // (hold plus two fades), so the modulo never divides by zero.
        float localTicks = (this.hoveredStudioCardDescriptionTicks - 11.0F) % Math.max(1.0F, cycleTicks);
        int offset;
        float textAlpha = alpha;

        if (localTicks < scrollTicks) {
            offset = Math.round(localTicks * 0.52F);
        } else if (localTicks < scrollTicks + holdScrolledTicks) {
            offset = scrollDistance;
        } else if (localTicks < scrollTicks + holdScrolledTicks + fadeTicks) {
            float fadeProgress = (localTicks - scrollTicks - holdScrolledTicks) / fadeTicks;
            offset = scrollDistance;
            textAlpha *= 1.0F - easeInOut(Mth.clamp(fadeProgress, 0.0F, 1.0F));
        } else {
            float fadeProgress = (localTicks - scrollTicks - holdScrolledTicks - fadeTicks) / fadeTicks;
            offset = 0;
            textAlpha *= easeInOut(Mth.clamp(fadeProgress, 0.0F, 1.0F));
        }

        // At the low point of the fade the text is invisible, so neither the scissor nor the text
        // is drawn.
        if (textAlpha <= 0.01F) {
            return;
        }
        // The text is drawn shifted left by the offset, so the scissor clips it to the column. It
        // adds one pixel above and below so glyphs are not cut.
        guiGraphics.enableScissor(x, y - 1, x + width, y + this.font.lineHeight + 1);
        guiGraphics.text(this.font, description, x - offset, y, alphaColor(0xFFBDBDBD, textAlpha));
        guiGraphics.disableScissor();
    }

    /**
     * The key includes the page name, so a card with the same title and text on another page
     * restarts the hover delay.
     */
    private String studioCardDescriptionKey(StudioCard card) {
        return this.selectedStudioPage.name() + "|" + card.title() + "|" + card.description();
    }

    private void renderStudioCardShell(GuiGraphicsExtractor guiGraphics, StudioCard card, Button button, boolean hovered, float alpha) {
        int x = button.getX();
        int y = button.getY();
        int right = x + button.getWidth();
        int bottom = y + button.getHeight();
        int accent = card.accentColor();
        float hover = hovered ? 1.0F : 0.0F;

        int fillTop = alphaColor(hovered ? 0xFF29313C : 0xFF202632, alpha * (hovered ? 0.94F : 0.86F));
        int fillBottom = alphaColor(hovered ? 0xFF1A202B : 0xFF171C27, alpha * (hovered ? 0.96F : 0.88F));
        guiGraphics.fillGradient(x, y, right, bottom, fillTop, fillBottom);
        // The pattern is drawn after the gradient and before the borders, so the edges stay on
        // top.
        renderStudioCardPattern(guiGraphics, card.icon(), x, y, right, bottom, alpha, hover);

        int border = alphaColor(hovered ? 0xFFE4EEFF : 0xFF7B8795, alpha * (hovered ? 0.88F : 0.48F));
        int shadow = alphaColor(0xFF05070B, alpha * 0.88F);
        guiGraphics.fill(x, y, right, y + 1, border);
        guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF3D4654, alpha * (hovered ? 0.74F : 0.42F)));
        guiGraphics.fill(x, y, x + 1, bottom, border);
        guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, alpha * (hovered ? 0.78F : 0.46F)));
        // The 2 px shadow lies outside the button bounds, below and to the right.
        guiGraphics.fill(x + 2, bottom, right + 2, bottom + 2, shadow);
        guiGraphics.fill(right, y + 2, right + 2, bottom + 2, shadow);

        int railAlpha = hovered ? 0xEE : 0xA5;
        // The accent's own alpha byte is replaced with 0xEE when hovered or 0xA5 otherwise, then
        // scaled by the card alpha.
        int rail = (railAlpha << 24) | (accent & 0x00FFFFFF);
        guiGraphics.fill(x, y, x + 4, bottom, alphaColor(rail, alpha));
        guiGraphics.fill(x + 4, y, x + 5, bottom, alphaColor(accent, alpha * (hovered ? 0.35F : 0.18F)));

        int iconX = x + 20;
        int iconY = y + button.getHeight() / 2;
        guiGraphics.fill(iconX - 12, iconY - 12, iconX + 12, iconY + 12, alphaColor(0xFF0B1018, alpha * (hovered ? 0.44F : 0.28F)));
        guiGraphics.fill(iconX - 12, iconY - 12, iconX + 12, iconY - 11, alphaColor(accent, alpha * (hovered ? 0.70F : 0.36F)));
        guiGraphics.fill(iconX - 12, iconY + 11, iconX + 12, iconY + 12, alphaColor(0xFFFFFFFF, alpha * (hovered ? 0.18F : 0.09F)));
    }

    private void renderStudioCardPattern(GuiGraphicsExtractor guiGraphics, IconKind icon, int x, int y, int right,
                                         int bottom, float alpha, float hover) {
        // Stroke opacity rises with hover, from 0.055 to 0.09 of alpha at full hover.
        int alphaStroke = alphaColor(0xFFFFFFFF, alpha * (0.055F + hover * 0.035F));

        switch (icon) {
            case BLOOM, EXPERIMENTAL, HOME, WORLD, PARTICLES, WEATHER, CUSTOM, LIGHTING, CAMERA,
                 WORLD_SETTINGS, BIOME_COLORS, INTERACTIVE, HEAT, FOLIAGE_WIND, GRASS_BLADES,
                 SHORE_FOAM, WATER_CAUSTICS, GOD_RAYS, RIM_LIGHT, WATER_REFLECTIONS, ENVIRONMENTAL_SHADOWS,
                 TERRAIN_RENDERING, ATMOSPHERIC_PARTICLES, DUST_PARTICLES, LAVA_PARTICLES, WIND_GUSTS,
                 AMBIENT_NATURE, SOUNDS, ATTACHED_EFFECTS, RAIN, LIGHT_RAIN, BLOCK_SIDE_RAIN, WEATHER_PARTICLES,
                 CLEARING_RAIN, RAIN_PUDDLES, RAINBOW_AURORA, COLOR_GRADING, DEPTH_OF_FIELD, VIGNETTE,
                 MOTION_BLUR, CAMERA_NOISE, LOW_LIGHT_DESATURATION, ADAPTIVE_PALETTE, PERFORMANCE_PRESETS,
                 COMPATIBILITY_DIAGNOSTICS, FPS_DIAGNOSTICS -> {
                // The cross is centered 42 px in from the card's right edge and 24 px below its
                // top.
                int cx = right - 42;
                int cy = y + 24;

                guiGraphics.fill(cx - 1, cy - 9, cx + 1, cy + 9, alphaStroke);
                guiGraphics.fill(cx - 9, cy - 1, cx + 9, cy + 1, alphaStroke);
                guiGraphics.fill(cx - 4, cy - 4, cx + 4, cy + 4, alphaColor(0xFFFFFFFF, alpha * (0.035F + hover * 0.04F)));
            }
            case RIM -> {
                int cx = right - 54;
                int cy = y + 14;

                guiGraphics.fill(cx, cy, cx + 26, cy + 2, alphaStroke);
                guiGraphics.fill(cx, cy + 18, cx + 26, cy + 20, alphaStroke);
                guiGraphics.fill(cx, cy, cx + 2, cy + 20, alphaStroke);
                guiGraphics.fill(cx + 24, cy, cx + 26, cy + 20, alphaStroke);
            }
            case SHADING -> {
                int startX = right - 60;
                for (int i = 0; i < 4; i++) {
                    // Each of the four bars is brighter than the last, 9 px apart and 7 px wide.
                    int color = alphaColor(0xFFFFFFFF, alpha * (0.035F + i * 0.018F + hover * 0.020F));
                    guiGraphics.fill(startX + i * 9, y + 10, startX + i * 9 + 7, bottom - 10, color);
                }
            }
            case COLOR, PRESETS -> {
                guiGraphics.fill(right - 57, y + 16, right - 50, y + 23, alphaColor(0xFFFF5A5A, alpha * (0.25F + hover * 0.12F)));
                guiGraphics.fill(right - 44, y + 10, right - 37, y + 17, alphaColor(0xFF72F5FF, alpha * (0.25F + hover * 0.12F)));
                guiGraphics.fill(right - 31, y + 24, right - 24, y + 31, alphaColor(0xFFFFE06B, alpha * (0.25F + hover * 0.12F)));
            }
            // Other icons draw no pattern.
            default -> {
            }
        }
    }

    private void renderTogglePage(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int listX = studioContentX + 16;
        int listY = studioContentY + 94;
        int listW = Math.max(80, studioContentWidth - 32);
        int summaryH = 34;
        int summaryBottom = listY + summaryH;
        int accent = studioPageAccent(StudioPage.TOGGLES);

        guiGraphics.fill(listX, listY, listX + listW, summaryBottom, 0x77151C27);
        guiGraphics.fill(listX, listY, listX + 4, summaryBottom, alphaColor(accent, 0.92F));
        guiGraphics.fill(listX, listY, listX + listW, listY + 1, 0x669BE8D8);
        guiGraphics.text(font, "Feature switchboard", listX + 14, listY + 7, 0xFFFFFFFF);

        // The unavailable count is every ToggleKind minus the available ones. It is shown only
        // when nonzero, as in "12/18 enabled | 2 unavailable".
        int available = availableFeatureCount();
        int unavailable = ToggleKind.values().length - available;
        String summary = enabledFeatureCount() + "/" + available + " enabled"
                + (unavailable > 0 ? " | " + unavailable + " unavailable" : "");
        guiGraphics.text(font, summary, listX + 14, listY + 20, 0xFF9BE8D8);

        renderToggleAllButton(guiGraphics, mouseX, mouseY);

        int pageTop = summaryBottom + 8;
        int pageBottom = studioContentY + studioContentHeight - 12;
        // The clip is padded 4 px on each side so card borders lying on the page edges are not cut
        // off.
        guiGraphics.enableScissor(listX - 4, pageTop - 4, listX + listW + 4, pageBottom + 4);
        for (TogglePageCard card : togglePageCards) {
            Button button = card.button();
            // Cards without a button, or with a hidden one, are skipped.
            if (button == null || !button.visible) {
                continue;
            }

            renderToggleCard(guiGraphics, card, mouseX, mouseY);
        }
        guiGraphics.disableScissor();
        renderTogglePageScrollbar(guiGraphics, listX, pageTop, listW, pageBottom - pageTop);
    }

    private void renderToggleAllButton(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        Button button = toggleAllFeaturesButton;
        if (button == null || !button.visible) {
            return;
        }

        boolean hovered = isHovered(button, mouseX, mouseY);
        // The accent switches to red while any feature is enabled and to green when none are.
        int accent = anyFeatureTogglesEnabled() ? 0xFFFF8F8F : 0xFF9FF2B5;
        int x = button.getX();
        int y = button.getY();
        int right = x + button.getWidth();
        int bottom = y + button.getHeight();

        guiGraphics.fill(x, y, right, bottom, hovered ? 0xFF243040 : 0xFF171D27);
        guiGraphics.fill(x, y, x + 3, bottom, accent);
        guiGraphics.fill(x, y, right, y + 1, hovered ? 0xFFE4EEFF : 0x887B8795);
        guiGraphics.fill(x, bottom - 1, right, bottom, 0x663D4654);
        guiGraphics.centeredText(font, button.getMessage(), x + button.getWidth() / 2, y + 6,
                hovered ? 0xFFFFFFFF : 0xFFE8EDF5);
    }

    private void renderToggleCard(GuiGraphicsExtractor guiGraphics, TogglePageCard card, int mouseX, int mouseY) {
        Button button = card.button();
        ToggleKind kind = card.kind();
        // Unavailable kinds are always drawn as off, with no hover state, a grey accent, no knob
        // and an "N/A" label.
        boolean available = featureToggleAvailable(kind);
        boolean enabled = available && featureEnabled(kind);
        boolean hovered = button.active && available && isHovered(button, mouseX, mouseY);
        int x = button.getX();
        int y = button.getY();
        int right = x + button.getWidth();
        int bottom = y + button.getHeight();
        float alpha = button.getAlpha();
        int top = enabled ? 0xFF243142 : 0xFF191F2A;
        int bottomFill = enabled ? 0xFF1A2432 : 0xFF141923;

        guiGraphics.fillGradient(x, y, right, bottom,
                alphaColor(hovered ? 0xFF2B3544 : top, alpha),
                alphaColor(bottomFill, alpha));

        int accent = available ? kind.accentColor : 0xFF7F8792;
        guiGraphics.fill(x, y, x + 4, bottom, alphaColor(accent, alpha * (enabled ? 0.92F : 0.36F)));
        guiGraphics.fill(x, y, right, y + 1, alphaColor(hovered ? 0xFFE4EEFF : 0xFF7B8795, alpha * (hovered ? 0.78F : 0.42F)));
        guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF3D4654, alpha * (enabled ? 0.58F : 0.32F)));

        renderFeatureIcon(guiGraphics, kind.icon, x + 18, y + 21, accent,
                alpha * (enabled ? 0.95F : 0.58F));

        int textX = x + 38;
        int switchW = 42;
        // 92 px covers the 38 px text indent, the 42 px switch and its 12 px right margin. Text
        // width is never below 30 px.
        int textWidth = Math.max(30, button.getWidth() - 92);
        guiGraphics.text(font, trimToWidth(kind.title, textWidth),
                textX, y + 7, alphaColor(enabled ? 0xFFFFFFFF : 0xFFBDBDBD, alpha));
        guiGraphics.text(font, trimToWidth(featureToggleDescription(kind), textWidth),
                textX, y + 20, alphaColor(enabled ? accent : 0xFF7F8C96, alpha * (enabled ? 0.92F : 0.80F)));
        guiGraphics.text(font, kind.category, textX, y + 32, alphaColor(0xFF9FAAB5, alpha * 0.72F));

        int switchX = right - switchW - 12;
        int switchY = y + 13;
        guiGraphics.fill(switchX, switchY, switchX + switchW, switchY + 16,
                alphaColor(enabled ? accent : 0xFF343C48, alpha * (enabled ? 0.92F : 0.84F)));
        guiGraphics.fill(switchX + 2, switchY + 2, switchX + switchW - 2, switchY + 14,
                alphaColor(enabled ? 0xFF101820 : 0xFF111722, alpha * 0.52F));

        if (available) {
            // The 9 px knob sits 4 px in from the right edge when on, and 4 px in from the left
            // edge when off.
            int knobX = enabled ? switchX + switchW - 13 : switchX + 4;
            guiGraphics.fill(knobX, switchY + 4, knobX + 9, switchY + 13, alphaColor(0xFFE8EDF5, alpha));
        }

        guiGraphics.centeredText(font, available ? (enabled ? "ON" : "OFF") : "N/A", switchX + switchW / 2, switchY + 4,
                alphaColor(enabled ? 0xFFFFFFFF : 0xFFBDBDBD, alpha));
    }

    private void renderTogglePageScrollbar(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        // Returning here when there is no overflow also keeps the division by togglePageMaxScroll
        // below from dividing by zero.
        if (togglePageMaxScroll <= 0) {
            return;
        }

        int barX = x + width - 5;
        guiGraphics.fill(barX, y, barX + 2, y + height, 0x335B6C7D);
        int viewport = Math.max(1, height);
        // The thumb height is proportional to the visible share, with a minimum of 18 px. For
        // example, a 200 px viewport with maxScroll 300 gives total 500 and a thumb of 200*200/500
        // = 80. With travel 120 and scroll 150, the thumb sits 60 px down.
        int total = viewport + togglePageMaxScroll;
        int thumbHeight = Math.max(18, viewport * viewport / Math.max(1, total));
        int travel = Math.max(1, viewport - thumbHeight);
        int thumbY = y + Math.round(travel * (togglePageScroll / (float) togglePageMaxScroll));
        guiGraphics.fill(barX - 1, thumbY, barX + 3, thumbY + thumbHeight, 0xAA9BE8D8);
    }

    private void renderStudioSearchHint(GuiGraphicsExtractor guiGraphics) {
        // The placeholder is drawn only while the box exists and no search is active.
        if (studioSearchBox == null || isStudioSearchActive()) {
            return;
        }

        guiGraphics.text(font, "Search settings...", studioSearchBox.getX() + 6, studioSearchBox.getY() + 5,
                0xFF7F8C96, false);
    }

    private void renderStudioSearchResults(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int x = studioSearchPanelX();
        int y = studioSearchPanelY();
        int w = studioSearchPanelWidth();
        int h = studioSearchPanelHeight();
        boolean hovered = isInside(mouseX, mouseY, x, y, w, h);
        drawPanel(guiGraphics, x, y, x + w, y + h, hovered, 1.0F);

        // The query is trimmed for display. The title reads "Close Matches" when the fuzzy
        // fallback supplied the results.
        String query = studioSearchQuery.trim();
        guiGraphics.text(font, studioSearchFuzzyFallback ? "Close Matches" : "Search Results", x + 10, y + 8, 0xFFFFFFFF);
        guiGraphics.text(font, trimToWidth("\"" + query + "\"", w - 130), x + 108, y + 8, 0xFF9BE8D8);

        int rowY = y + 27;
        int rowH = studioSearchRowHeight();
        int visibleRows = studioSearchVisibleRows();
        // The scroll is clamped on every frame because the result list can shrink after the query
        // changes. The range is 0..size-visibleRows, or 0 when all rows fit.
        studioSearchScroll = Mth.clamp(studioSearchScroll, 0, Math.max(0, studioSearchResults.size() - visibleRows));

        // An empty list returns before the scissor is enabled, so no disableScissor is needed on
        // this path.
        if (studioSearchResults.isEmpty()) {
            guiGraphics.text(font, "No settings found.", x + 12, rowY + 10, 0xFFBDBDBD);
            guiGraphics.text(font, "Try a feature name like water, pollen, fog, leaves, birds, or bloom.", x + 12, rowY + 24, 0xFF8E98A5);
            return;
        }

        guiGraphics.enableScissor(x + 2, rowY - 2, x + w - 2, y + h - 18);
        for (int visible = 0; visible < visibleRows && studioSearchScroll + visible < studioSearchResults.size(); visible++) {
            int index = studioSearchScroll + visible;
            StudioSearchEntry entry = studioSearchResults.get(index);
            int ry = rowY + visible * rowH;
            boolean rowHovered = isInside(mouseX, mouseY, x + 8, ry, w - 16, rowH - 4);

            int accent = studioPageAccent(entry.page());
            guiGraphics.fill(x + 8, ry, x + w - 8, ry + rowH - 4, rowHovered ? 0x3373D7FF : 0x22000000);
            guiGraphics.fill(x + 8, ry, x + 12, ry + rowH - 4, alphaColor(accent, rowHovered ? 0.70F : 0.42F));
            guiGraphics.text(font, trimToWidth(entry.path(), w - 42), x + 20, ry + 6, rowHovered ? 0xFFFFFFFF : 0xFFFFF3C4);
            guiGraphics.text(font, trimToWidth(entry.description(), w - 42), x + 20, ry + 19, 0xFFBDBDBD);
        }
        guiGraphics.disableScissor();

        if (studioSearchResults.size() > visibleRows) {
            int last = Math.min(studioSearchResults.size(), studioSearchScroll + visibleRows);
            // The footer shows a 1-based range. With scroll 3, 5 visible rows and 12 results, it
            // reads "4-8 of 12".
            guiGraphics.text(font, (studioSearchScroll + 1) + "-" + last + " of " + studioSearchResults.size(),
                    x + 10, y + h - 13, 0xFF9FAAB5);
            // Track height leaves out the 27 px header and the footer line.
            renderStudioSearchScrollbar(guiGraphics, x, rowY, w, h - 45, visibleRows);
        }
    }

    private void renderStudioSearchScrollbar(GuiGraphicsExtractor guiGraphics,
                                             int x,
                                             int rowY,
                                             int w,
                                             int trackH,
                                             int visibleRows) {
        int total = studioSearchResults.size();
        if (total <= visibleRows) {
            return;
        }

        int barX = x + w - 8;
        int barTop = rowY;
        int barBottom = barTop + Math.max(12, trackH);
        guiGraphics.fill(barX, barTop, barX + 2, barBottom, 0x338FA9BC);

        // The thumb is proportional to visibleRows/total, with a minimum of 12 px. maxScroll is at
        // least 1 so the division is defined. For example, 12 results, 4 visible and a 120 px
        // track give a 40 px thumb. At scroll 4 of 8, it sits 40 px down.
        int thumbH = Math.max(12, Math.round((barBottom - barTop) * (visibleRows / (float) total)));
        int maxScroll = Math.max(1, total - visibleRows);
        int thumbY = barTop + Math.round((barBottom - barTop - thumbH) * (studioSearchScroll / (float) maxScroll));
        guiGraphics.fill(barX - 1, thumbY, barX + 3, thumbY + thumbH, 0xAA73D7FF);
    }

    private boolean clickStudioSearchResult(int mouseX, int mouseY) {
        int x = studioSearchPanelX();
        int y = studioSearchPanelY();
        int w = studioSearchPanelWidth();
        int h = studioSearchPanelHeight();
        if (!isInside(mouseX, mouseY, x, y, w, h)) {
            return false;
        }

        int rowY = y + 27;
        int rowH = studioSearchRowHeight();
        int visibleRows = studioSearchVisibleRows();
        // The row index uses integer division, so the 4 px gap under each row counts as part of
        // that row. The hit area spans every visible slot, so the index is checked against the
        // actual result count.
        if (isInside(mouseX, mouseY, x + 8, rowY, w - 16, visibleRows * rowH)) {
            int visible = (mouseY - rowY) / rowH;
            int index = studioSearchScroll + visible;
            if (index >= 0 && index < studioSearchResults.size()) {
                openStudioSearchResult(studioSearchResults.get(index));
            }
        }
        // Any click inside the panel is consumed, even one that misses a row.
        return true;
    }

    private void openStudioSearchResult(StudioSearchEntry entry) {
        // Search state is reset and visibility refreshed before the action runs, so whatever the
        // action changes is not overwritten by the reset afterwards.
        studioSearchQuery = "";
        studioSearchScroll = 0;
        studioSearchFuzzyFallback = false;
        studioSearchResults.clear();
        if (studioSearchBox != null) {
            studioSearchBox.setValue("");
        }
        refreshStudioSearchVisibility();
        entry.action().run();
    }

    private boolean scrollStudioSearchResults(int mouseX, int mouseY, double amount) {
        if (!isInside(mouseX, mouseY, studioSearchPanelX(), studioSearchPanelY(), studioSearchPanelWidth(), studioSearchPanelHeight())) {
            return false;
        }

        int visibleRows = studioSearchVisibleRows();
        int maxScroll = Math.max(0, studioSearchResults.size() - visibleRows);
        // Still returns true so the wheel event is consumed while over the panel.
        if (maxScroll <= 0) {
            return true;
        }

        // One notch moves one row; a negative amount moves down the list.
        int next = amount < 0.0 ? 1 : -1;
        studioSearchScroll = Mth.clamp(studioSearchScroll + next, 0, maxScroll);
        return true;
    }

    private boolean scrollTogglePage(int mouseX, int mouseY, double amount) {
        int x = studioContentX + 16;
        int y = studioContentY + 94 + 42;
        int w = Math.max(80, studioContentWidth - 32);
        int h = Math.max(1, studioContentY + studioContentHeight - 12 - y);
        // Scroll area starts below the 34 px summary band plus the 8 px gap, the same top as
        // pageTop in renderTogglePage, so the wheel only acts over the card list.
        if (!isInside(mouseX, mouseY, x, y, w, h)) {
            return false;
        }

        // A wheel event over the list is consumed even when there is nothing to scroll.
        if (togglePageMaxScroll <= 0) {
            return true;
        }

        // One wheel notch moves 42 px; a negative amount (wheel down) moves the list down, and the
        // result is clamped to 0..togglePageMaxScroll.
        int step = 42;
        int next = amount < 0.0 ? 1 : -1;
        togglePageScroll = Mth.clamp(togglePageScroll + next * step, 0, togglePageMaxScroll);
        rebuildStudio();
        return true;
    }

    private int studioSearchPanelX() {
        return studioContentX + 16;
    }

    private int studioSearchPanelY() {
        return studioContentY + 94;
    }

    private int studioSearchPanelWidth() {
        return Math.max(80, studioContentWidth - 32);
    }

    private int studioSearchPanelHeight() {
        // The panel starts 94 px into the content area and keeps a 16 px bottom margin. It is
        // never shorter than 90 px.
        return Math.max(90, studioContentHeight - 94 - 16);
    }

    private int studioSearchRowHeight() {
        return 34;
    }

    private int studioSearchVisibleRows() {
        // The 46 px covers the header and footer. For example, a 190 px panel fits (190-46)/34 = 4
        // rows, and the 90 px minimum still yields at least 1 row.
        return Math.max(1, (studioSearchPanelHeight() - 46) / studioSearchRowHeight());
    }

    /**
     * A switch expression over the enum must be exhaustive, so a new StudioPage needs a case here
     * and in iconForStudioPage.
     */
    private int studioPageAccent(StudioPage page) {
        return switch (page) {
            case HOME -> 0xFFFFFFFF;
            case WORLD -> 0xFF9FF2B5;
            case LIGHTING_RENDERING, ENVIRONMENTAL_SHADOWS, TERRAIN_RENDERING -> 0xFFFFD66B;
            case PARTICLES -> 0xFFB8F7FF;
            case WEATHER -> 0xFF73D7FF;
            case SOUNDS -> 0xFF9FF2B5;
            case CAMERA -> 0xFFAA8FFF;
            case CUSTOM -> 0xFF73D7FF;
            case PRESETS -> 0xFFFFB36B;
            case TOGGLES -> 0xFF9BE8D8;
            case PERFORMANCE -> 0xFFCFCFCF;
        };
    }

    private IconKind iconForStudioPage(StudioPage page) {
        return switch (page) {
            case HOME -> IconKind.HOME;
            case WORLD -> IconKind.WORLD;
            case LIGHTING_RENDERING -> IconKind.LIGHTING;
            case ENVIRONMENTAL_SHADOWS, TERRAIN_RENDERING -> IconKind.LIGHTING;
            case PARTICLES -> IconKind.PARTICLES;
            case WEATHER -> IconKind.WEATHER;
            case SOUNDS -> IconKind.SOUNDS;
            case CAMERA -> IconKind.CAMERA;
            case PRESETS -> IconKind.PRESETS;
            case CUSTOM -> IconKind.CUSTOM;
            case PERFORMANCE -> IconKind.RIM;
            case TOGGLES -> IconKind.TOGGLES;
        };
    }

    /**
     * A feature toggle belongs to a card when its center point lies inside the card. The bounds
     * are half-open, so a center on a shared edge matches only one card.
     */
    private boolean hasEmbeddedToggle(Button cardButton) {
        for (FeatureToggle toggle : featureToggles) {
            Button button = toggle.button;
            int centerX = button.getX() + button.getWidth() / 2;
            int centerY = button.getY() + button.getHeight() / 2;
            if (centerX >= cardButton.getX()
                    && centerX < cardButton.getX() + cardButton.getWidth()
                    && centerY >= cardButton.getY()
                    && centerY < cardButton.getY() + cardButton.getHeight()) {
                return true;
            }
        }

        return false;
    }

	private void renderStudioTitleImage(GuiGraphicsExtractor guiGraphics, float alpha, int mouseX, int mouseY) {
		if (alpha <= 0.01f) return;

		// The width is a sixth of the screen, clamped to 150..250. A 1200-wide screen gives 200.
		int logoWidth = Math.min(250, Math.max(150, width / 6));
		// 0.3251953 is the 666/2048 ratio of the title texture, so the height keeps its aspect. A
		// width of 250 gives a height of 81.
		int logoHeight = Math.max(1, Math.round(logoWidth * 0.3251953f));
		int logoX = (width - logoWidth) / 2;
		// The title slides down into place as alpha rises: alpha 0 puts it at y 10 and alpha 1 at
		// y 20.
		int logoY = 20 + Math.round((1f - alpha) * -10f);
		// The bounds are stored before the hover test and particle spawning, which both read these
		// fields.
		studioTitleImageX = logoX;
		studioTitleImageY = logoY;
		studioTitleImageWidth = logoWidth;
		studioTitleImageHeight = logoHeight;
		boolean hovered = isStudioTitleImageHovered(mouseX, mouseY);
		updateLogoHover(hovered);
		// This burst fires only on the first hovered frame, because logoWasHovered is updated
		// after these checks.
		if (hovered && !logoWasHovered) {
			spawnLogoParticles(8, 1.15f, false);
		}
		if (hovered && ticks >= nextLogoHoverParticleTick) {
			spawnLogoParticles(2 + logoRandom.nextInt(2), 0.90f, false);
			// While hovered, more particles come every 3.5 to 6 ticks. While not hovered, one
			// comes every 14 to 30 ticks.
			nextLogoHoverParticleTick = ticks + 3.5f + logoRandom.nextFloat() * 2.5f;
		}
		if (!hovered && ticks >= nextLogoPassiveParticleTick) {
			spawnLogoParticles(1, 0.42f, false);
			nextLogoPassiveParticleTick = ticks + 14f + logoRandom.nextFloat() * 16f;
		}
		logoWasHovered = hovered;
		// At full hover and a full click pulse, the scale peaks at 1.135.
		float logoScale = 1f
				+ easeOutCubic(logoHoverProgress) * 0.055f
				+ easeOutCubic(logoClickPulse) * 0.08f;
		float centerX = logoX + logoWidth * 0.5f;
		float centerY = logoY + logoHeight * 0.5f;
		// The scale pivots on the logo centre. The glint is drawn inside the same matrix so it
		// stays aligned with the scaled image.
		guiGraphics.pose().pushMatrix();
		guiGraphics.pose().translate(centerX, centerY);
		guiGraphics.pose().scale(logoScale, logoScale);
		guiGraphics.pose().translate(-centerX, -centerY);
		guiGraphics.blit(RenderPipelines.GUI_TEXTURED, MINECRAFT_TITLE_TEXTURE, logoX, logoY, 0, 0, logoWidth, logoHeight, 2048, 666, 2048, 666);
		renderStudioTitleImageGlint(guiGraphics, logoX, logoY, logoWidth, logoHeight, alpha);
		guiGraphics.pose().popMatrix();
	}

	private void renderStudioTitleImageGlint(GuiGraphicsExtractor guiGraphics, int logoX, int logoY, int logoWidth, int logoHeight, float alpha) {
		if (alpha <= 0.01f || logoWidth <= 0 || logoHeight <= 0) return;

		int bandWidth = Math.max(12, logoWidth / 9);
		// Travel includes a band width on each side, so the glint enters fully off the left edge
		// and leaves fully off the right. For a 200-wide logo the band is 22 and travel is 244,
		// giving offsets from -22 up to 222.
		float travel = logoWidth + bandWidth * 2f;
		int bandX = logoX + Math.round((ticks * 1.9f % travel) - bandWidth);
		int sliceHeight = 3;
		// Redraw the title in thin slanted slices clipped to a moving band to form the glint.
		for (int row = 0; row < logoHeight; row += sliceHeight) {
			// Each row shifts 0.34 px per row away from the middle row, so the top rows sit left
			// of the band origin and the bottom rows sit right of it.
			int slantedX = bandX + Math.round((row - logoHeight * 0.5f) * 0.34f);
			int rowTop = logoY + row;
			// The last slice is clamped so the glint never draws below the logo.
			int rowBottom = Math.min(logoY + logoHeight, rowTop + sliceHeight);
			int left = Math.max(logoX, slantedX);
			int right = Math.min(logoX + logoWidth, slantedX + bandWidth);
			// When the band is outside the logo on a row, the clipped span is empty and no scissor
			// is pushed.
			if (right <= left) continue;
			guiGraphics.enableScissor(left, rowTop, right, rowBottom);
			guiGraphics.blit(RenderPipelines.GUI_TEXTURED, MINECRAFT_TITLE_TEXTURE, logoX, logoY, 0, 0, logoWidth, logoHeight, 2048, 666, 2048, 666);
			guiGraphics.disableScissor();
		}
	}

	private void renderStudioLogo(GuiGraphicsExtractor guiGraphics, int titleY, float alpha) {
		int logoSize = 42;
		// The logo position is recorded even when hidden, so hover and particle code always have
		// current bounds.
		int logoX = width - 18 - 90 - logoSize - 18;
		int logoY = titleY - 7;
		studioLogoX = logoX;
		studioLogoY = logoY;
		studioLogoSize = logoSize;
		if (alpha <= 0.01f) return;
		guiGraphics.blit(RenderPipelines.GUI_TEXTURED, LOGO_TEXTURE, logoX, logoY, 0, 0, logoSize, logoSize, 512, 512, 512, 512);
	}

	private void updateLogoHover(boolean hovered) {
		logoHoverProgress = updateHoverProgress(logoHoverProgress, hovered);
	}

	private float updateHoverProgress(float progress, boolean hovered) {
		float deltaTicks = Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks();
		float target = hovered ? 1f : 0f;
		float retention = hovered ? 0.68f : 0.78f;
		// The step is 1 - retention^deltaTicks, so the easing speed does not depend on frame rate.
		// Hovered with deltaTicks 1 gives 0.32, and deltaTicks 2 gives 0.5376, the same as two
		// single steps. The 0.05 floor keeps a zero-delta frame from freezing progress.
		float smoothing = 1f - (float) Math.pow(retention, Math.max(0.05f, deltaTicks));
		float next = Mth.lerp(smoothing, progress, target);
		// Only the fall toward zero snaps, so an unhovered value settles at exactly 0. A hovered
		// value approaches 1 without ever being set to it.
		return next < 0.001f ? 0f : next;
	}

	private boolean isStudioTitleImageHovered(int mouseX, int mouseY) {
		return studioTitleImageWidth > 0
				&& studioTitleImageHeight > 0
				&& isInside(mouseX, mouseY, studioTitleImageX, studioTitleImageY, studioTitleImageWidth, studioTitleImageHeight);
	}

	private boolean isStudioLogoHovered(int mouseX, int mouseY) {
		// The hit area extends 4 px past each side of the logo.
		return studioLogoSize > 0
				&& isInside(mouseX, mouseY, studioLogoX - 4, studioLogoY - 4, studioLogoSize + 8, studioLogoSize + 8);
	}

	private void spawnLogoParticles(int amount, float power, boolean burst) {
		if (studioTitleImageWidth <= 0 || studioTitleImageHeight <= 0) return;
		spawnIconParticles(studioTitleImageX, studioTitleImageY, studioTitleImageWidth, studioTitleImageHeight, LOGO_PARTICLE_TEXTURE, 33, amount, power, burst, burst ? 8.0f : 6.0f, burst ? 8.0f : 5.0f);
	}

	private void spawnStudioLogoParticles(int amount, float power, boolean burst) {
		if (studioLogoSize <= 0) return;
		spawnIconParticles(studioLogoX, studioLogoY, studioLogoSize, studioLogoSize, LOGO_PARTICLE_TEXTURE, 33, amount, power, burst, burst ? 6.0f : 4.5f, burst ? 7.0f : 4.0f);
	}

	private void spawnIconParticles(float iconX, float iconY, float iconWidth, float iconHeight, Identifier texture, int size, int amount, float power, boolean burst, float baseSize, float sizeRange) {
		if (iconWidth <= 0.0f || iconHeight <= 0.0f) return;
		float centerX = iconX + iconWidth * 0.5f;
		float centerY = iconY + iconHeight * 0.5f;
		for (int i = 0; i < amount; i++) {
			// Particles start within the middle 84% of the width and the middle 64% of the height.
			float startX = iconX + iconWidth * (0.08f + logoRandom.nextFloat() * 0.84f);
			float startY = iconY + iconHeight * (0.18f + logoRandom.nextFloat() * 0.64f);
			float awayX = startX - centerX;
			float awayY = startY - centerY;
			// If the start lands near the centre, atan2 has no useful direction, so a random unit
			// vector is used instead.
			if (Mth.abs(awayX) + Mth.abs(awayY) < 0.1f) {
				float randomAngle = logoRandom.nextFloat() * (float) (Math.PI * 2.0);
				awayX = Mth.cos(randomAngle);
				awayY = Mth.sin(randomAngle);
			}
			float angle = (float) Math.atan2(awayY, awayX) + (logoRandom.nextFloat() - 0.5f) * (burst ? 0.85f : 1.25f);
			float velocity = power * (0.62f + logoRandom.nextFloat() * (burst ? 1.0f : 0.72f));
			float dx = Mth.cos(angle) * velocity;
			// Negative dy moves up the screen, so every particle gets an upward kick on top of its
			// outward velocity.
			float dy = Mth.sin(angle) * velocity - (burst ? 1.15f : 0.55f) - logoRandom.nextFloat() * (burst ? 1.0f : 0.45f);
			float dripSize = baseSize + logoRandom.nextFloat() * sizeRange;
			float life = (burst ? 36.0f : 24.0f) + logoRandom.nextFloat() * (burst ? 24.0f : 14.0f);
			float rotation = logoRandom.nextFloat() * (float) (Math.PI * 2.0);
			float angularVelocity = (logoRandom.nextFloat() - 0.5f) * (burst ? 0.35f : 0.22f);
			logoParticles.add(new LogoParticle(texture, size, startX, startY, dx, dy, rotation, angularVelocity, dripSize, life));
		}
		// The list is capped at 132 particles. The oldest entries at the front are dropped first.
		if (logoParticles.size() > 132) {
			logoParticles.subList(0, logoParticles.size() - 132).clear();
		}
	}

	private void playStudioTitleClickSounds() {
		Minecraft minecraft = Minecraft.getInstance();
		minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.15f));
		// Stopping the previous level-up sound keeps rapid clicks from stacking it.
		if (logoLevelUpSound != null) {
			minecraft.getSoundManager().stop(logoLevelUpSound);
		}
		float pitch = 0.92f + logoRandom.nextFloat() * 0.26f;
		logoLevelUpSound = SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, pitch, 0.42f);
		minecraft.getSoundManager().play(logoLevelUpSound);
	}

	private void playStudioLogoDing() {
		Minecraft minecraft = Minecraft.getInstance();
		if (logoLevelUpSound != null) {
			minecraft.getSoundManager().stop(logoLevelUpSound);
		}
		float pitch = 1.06f + logoRandom.nextFloat() * 0.18f;
		logoLevelUpSound = SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, pitch, 0.36f);
		minecraft.getSoundManager().play(logoLevelUpSound);
	}

	private void tickLogoParticles(float deltaTicks) {
		// The click pulse decays by 0.08 per tick, so a full pulse of 1 fades out in 12.5 ticks.
		logoClickPulse = Math.max(0.0f, logoClickPulse - deltaTicks * 0.08f);
		// Iterating backwards keeps indices valid while expired particles are removed.
		for (int i = logoParticles.size() - 1; i >= 0; i--) {
			if (logoParticles.get(i).tick(deltaTicks)) {
				logoParticles.remove(i);
			}
		}
	}

	private void renderLogoParticles(GuiGraphicsExtractor guiGraphics) {
		for (LogoParticle particle : logoParticles) {
			particle.render(guiGraphics);
		}
	}

	private void renderStudioPresetCard(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
		drawPanel(guiGraphics, presetX, presetY, presetX + presetWidth, presetY + presetHeight, false, 1f);
		int pad = 12;
		// Both list rectangles are recomputed on every render, so input handling sees the layout
		// from the last frame.
		presetAvailableX = presetX + 10;
		presetAvailableY = presetY + 10;
		presetAvailableWidth = (presetWidth - pad - 20) / 2;
		presetAvailableHeight = presetHeight - 20;
		presetAppliedX = presetAvailableX + presetAvailableWidth + pad;
		presetAppliedY = presetAvailableY;
		// The applied list takes the remainder, so no pixel is lost to rounding. With presetWidth
		// 301, available is 134 and applied is 135.
		presetAppliedWidth = presetWidth - 20 - presetAvailableWidth - pad;
		presetAppliedHeight = presetAvailableHeight;
		ensurePresetTagFilterValid();
		updatePresetDescriptionHover(mouseX, mouseY);
		String availableSubtitle = hasInvalidPresetEntries()
				? "Broken packs are shown but cannot be applied"
				: "Drag a preset into the stack";
		renderPresetListPanel(guiGraphics, "Available Presets", availableSubtitle, availablePresetEntries(), PresetDragOrigin.AVAILABLE, presetAvailableX, presetAvailableY, presetAvailableWidth, presetAvailableHeight, mouseX, mouseY);
		renderPresetListPanel(guiGraphics, "Applied Stack", "Top layer wins", presetStack, PresetDragOrigin.APPLIED, presetAppliedX, presetAppliedY, presetAppliedWidth, presetAppliedHeight, mouseX, mouseY);
		renderPresetDragTargets(guiGraphics, mouseX, mouseY);
		renderDraggedPreset(guiGraphics, mouseX, mouseY);
	}

	private void renderPresetStudioPage(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		float entrance = presetEntranceProgress();
		renderVignette(guiGraphics);
		renderBackgroundSpecks(guiGraphics);

		guiGraphics.fill(0, 0, width, 68, alphaColor(0xC006101A, entrance));
		guiGraphics.fill(0, 67, width, 68, alphaColor(0x5573D7FF, entrance));

		drawPanel(guiGraphics, presetAvailableX - 2, presetAvailableY - 2, presetAvailableX + presetAvailableWidth + 2, presetAvailableY + presetAvailableHeight + 2, false, entrance);
		drawPanel(guiGraphics, presetAppliedX - 2, presetAppliedY - 2, presetAppliedX + presetAppliedWidth + 2, presetAppliedY + presetAppliedHeight + 2, false, entrance);
		drawPanel(guiGraphics, studioPreviewX, studioPreviewY, studioPreviewX + studioPreviewWidth, studioPreviewY + studioPreviewHeight, false, entrance);

		ensurePresetTagFilterValid();
		updatePresetDescriptionHover(mouseX, mouseY);
		String availableSubtitle = hasInvalidPresetEntries()
				? "Broken packs are visible but locked"
				: "Click to preview, then drag into the stack";
		renderPresetListPanel(guiGraphics, "Preset Library", availableSubtitle, availablePresetEntries(), PresetDragOrigin.AVAILABLE, presetAvailableX, presetAvailableY, presetAvailableWidth, presetAvailableHeight, mouseX, mouseY);
		renderPresetListPanel(guiGraphics, "Applied Stack", "Top layer wins", presetStack, PresetDragOrigin.APPLIED, presetAppliedX, presetAppliedY, presetAppliedWidth, presetAppliedHeight, mouseX, mouseY);
		renderPresetStudioPreview(guiGraphics);
		renderPresetDragTargets(guiGraphics, mouseX, mouseY);
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		renderImportExportIcons(guiGraphics);

		int titleX = 18;
		int pageTitleY = 20;
		guiGraphics.pose().pushMatrix();
		guiGraphics.pose().translate(titleX, pageTitleY);
		guiGraphics.pose().scale(1.62f);
		// Mouse coordinates are moved into the scaled text space so the hover effects line up.
		drawFancyText(guiGraphics, "Select Presets", 0, 0, Math.round((mouseX - titleX) / 1.62f), Math.round((mouseY - pageTitleY) / 1.62f), alphaColor(0xFFFFFFFF, entrance));
		// 0.61728394 is 1/1.62, which returns to unit scale while keeping the title translation.
		guiGraphics.pose().scale(0.61728394f);
		drawFancyText(guiGraphics, "Drag presets into the stack.", 0, 21, mouseX - titleX, mouseY - pageTitleY, alphaColor(0xFFBDBDBD, entrance));
		guiGraphics.pose().popMatrix();

		if (applyMessageTicks > 0) {
			int msgWidth = font.width(applyMessage) + 16;
			int msgX = width - 18 - 86 - 18 - msgWidth;
			int msgY = 23;
			guiGraphics.fill(msgX, msgY, msgX + msgWidth, msgY + 17, 0xAA10251E);
			guiGraphics.fill(msgX, msgY, msgX + 3, msgY + 17, 0xFF9FF2B5);
			guiGraphics.text(font, applyMessage, msgX + 9, msgY + 5, 0xFFCAFFDA, false);
		}

		renderDraggedPreset(guiGraphics, mouseX, mouseY);
		renderImportExportTooltip(guiGraphics, mouseX, mouseY);
	}

	private void renderPresetStudioPreview(GuiGraphicsExtractor guiGraphics) {
		int x = studioPreviewX + 10;
		int y = studioPreviewY + 10;
		// Inside this method, width is the preview's inner width, not the screen width.
		int width = studioPreviewWidth - 20;
		int bottom = studioPreviewY + studioPreviewHeight - 10;
		ShinePresetLibrary.Entry selected = selectedPresetEntry();

		// With no selection, only the header and a placeholder are shown.
		if (selected == null) {
			guiGraphics.text(font, "Selected Preset", x, y, 0xFFFFFFFF, false);
			guiGraphics.centeredText(font, "No presets available", x + width / 2, y + 82, 0xFF9FAAB5);
			return;
		}

		guiGraphics.text(font, "Selected Preset", x, y, 0xFFFFFFFF, false);
		String badge = presetSourceBadge(selected);
		if (!badge.isBlank()) {
			// The badge width is clamped to 42..74.
			int badgeWidth = Math.min(74, Math.max(42, font.width(badge) + 12));
			int rightEdge = renameEditLayerButton != null && renameEditLayerButton.visible
					? renameEditLayerButton.getX() - 6
					: x + width;
			int badgeX = rightEdge - badgeWidth;
			// The badge is skipped when it would overlap the "Selected Preset" label.
			if (badgeX >= x + font.width("Selected Preset") + 8) {
				renderPresetSourceBadge(guiGraphics, badge, badgeX, y - 2, badgeWidth, selected);
			}
		}

		int artY = y + 20;
		// The art height follows the panel height but is clamped to 180..230.
		int artHeight = Math.min(230, Math.max(180, studioPreviewHeight - 164));
		ShinePresetLibrary.Entry preview = presetPreviewSource(selected);
		if (selected.valid()) {
			renderPresetCinematicPreview(guiGraphics, preview, x, artY, width, artHeight);
		} else {
			renderInvalidPresetThumbnail(guiGraphics, x, artY, width, artHeight);
		}

		int textY = artY + artHeight + 10;
		guiGraphics.text(font, trimToWidth(selected.name(), width), x, textY, selected.valid() ? 0xFFFFF3C4 : 0xFFFFB3B3, false);

		String author = presetAuthorLine(selected);
		if (!author.isBlank()) {
			guiGraphics.text(font, trimToWidth(author, width), x, textY + 14, 0xFF9FAAB5, false);
		}

		String detail = presetDetailText(selected);
		List<FormattedCharSequence> detailLines = font.split(Component.literal(detail), width);
		int detailY = textY + (author.isBlank() ? 15 : 27);
		// At most two detail lines are drawn, and the rest are dropped.
		for (int i = 0; i < Math.min(2, detailLines.size()); i++) {
			guiGraphics.text(font, detailLines.get(i), x, detailY + i * 10, selected.valid() ? 0xFFBDBDBD : 0xFFFF8F8F, false);
		}

		// The chips are capped at bottom - 64 so they stay above the stack line at bottom - 43.
		int chipY = Math.min(bottom - 64, detailY + Math.min(2, detailLines.size()) * 10 + 7);
		renderPresetChangeTags(guiGraphics, selected, x, chipY, width);

		String stackLine = presetStack.isEmpty() ? "Stack is empty" : presetStack.size() + (presetStack.size() == 1 ? " applied layer" : " applied layers");
		guiGraphics.text(font, stackLine, x, bottom - 43, 0xFF9BE8D8, false);
		guiGraphics.text(font, "Drag to reorder", x + width - font.width("Drag to reorder"), bottom - 43, 0xFF8E98A5, false);
	}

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

    private void renderPresetImageFrame(GuiGraphicsExtractor guiGraphics, Identifier image, int x, int y, int width, int height, float pan, float alpha) {
        if (alpha <= 0.01F) return;
        PresetImageSize imageSize = presetImageSize(image);
        float sourceWidth = imageSize == null ? width : imageSize.width(); float sourceHeight = imageSize == null ? height : imageSize.height();
        // The image covers the frame, like CSS "cover": the larger ratio wins, so one axis fits
        // exactly and the other overflows. For example, a 200×100 image in a 100×80 frame gives
        // scale max(0.5, 0.8) = 0.8, a 160×80 draw and 60 px of horizontal overflow. A zero source
        // size is floored to 1 to avoid dividing by zero.
        float scale = Math.max(width / Math.max(1.0F, sourceWidth), height / Math.max(1.0F, sourceHeight));
        float drawWidth = Math.max(width, sourceWidth * scale); float drawHeight = Math.max(height, sourceHeight * scale);
        float overflowX = Math.max(0.0F, drawWidth - width); float overflowY = Math.max(0.0F, drawHeight - height);
        // The pan is clamped to 0..1 and picks the visible slice of horizontal overflow: 0 shows
        // the left edge, 1 the right. With 60 px overflow and pan 0.5 the image starts 30 px left
        // of x. Vertical overflow is always centered.
        float drawX = x - overflowX * Mth.clamp(pan, 0.0F, 1.0F); float drawY = y - overflowY * 0.5F;
        int drawWidthInt = Math.max(1, Math.round(drawWidth)); int drawHeightInt = Math.max(1, Math.round(drawHeight));
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(drawX, drawY);
        // Without the tinting blit, a plain blit is drawn only from half alpha upward. Faded
        // previews then disappear instead of popping in at full opacity.
        if (!renderPresetImageBlit(guiGraphics, image, drawWidthInt, drawHeightInt, alpha) && alpha >= 0.5F) {
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, image, 0, 0, 0.0F, 0.0F, drawWidthInt, drawHeightInt, drawWidthInt, drawHeightInt, drawWidthInt, drawHeightInt);
        }
        guiGraphics.pose().popMatrix();
    }

    private static boolean renderPresetImageBlit(GuiGraphicsExtractor guiGraphics, Identifier image, int width, int height, float alpha) {
        Method method = presetInnerBlitMethod();
        if (method == null) return false;
        try {
            // Coordinates start at 0,0 because the pose was already translated to the draw origin.
            // The UV range 0..1 spans the whole texture, and the alpha is carried in the tint
            // color.
            method.invoke(guiGraphics, RenderPipelines.GUI_TEXTURED, image, 0, width, 0, height, 0.0F, 1.0F, 0.0F, 1.0F, alphaColor(0xFFFFFFFF, alpha));
            return true;
        } catch (Exception exception) {
            // The first failure is logged once. The method is then dropped and the lookup is
            // marked done, so every later frame goes straight to the fallback without retrying
            // reflection.
            if (!presetInnerBlitFailureLogged) { BloomMod.LOGGER.warn("Failed to use alpha-capable Shine preset preview blit.", exception); presetInnerBlitFailureLogged = true; }
            presetInnerBlitMethod = null; presetInnerBlitLookupDone = true; return false;
        }
    }

    /** Looks up, once, the inner blit overload that takes a tint color, so previews can fade. */
    private static Method presetInnerBlitMethod() {
        // The lookup runs at most once per process. The flag is set before the search, so a failed
        // or empty search is never repeated.
        if (presetInnerBlitLookupDone) return presetInnerBlitMethod;
        presetInnerBlitLookupDone = true;
        for (Method method : GuiGraphicsExtractor.class.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // The overload is matched by its parameter shape only, not by name. The first declared
            // method with these eleven types wins.
            if (types.length != 11 || types[0] != RenderPipeline.class || types[1] != Identifier.class || types[2] != int.class || types[3] != int.class || types[4] != int.class || types[5] != int.class || types[6] != float.class || types[7] != float.class || types[8] != float.class || types[9] != float.class || types[10] != int.class) continue;
            // If access cannot be granted, the method stays null and callers fall back.
            try { method.setAccessible(true); presetInnerBlitMethod = method; } catch (Exception ignored) { presetInnerBlitMethod = null; }
            break;
        }
        return presetInnerBlitMethod;
    }

    private void renderPresetChangeTags(GuiGraphicsExtractor guiGraphics, ShinePresetLibrary.Entry preset, int x, int y, int maxWidth) {
        // A preset with no listed changes still shows one placeholder tag.
        List<String> changes = preset.changes(); if (changes.isEmpty()) changes = List.of("Custom preset");
        int cursorX = x;
        for (String change : changes) {
            // Each tag gets 6 px of padding on both sides. The first tag is always drawn even if
            // it is too wide. Drawing stops at the first later tag that would overflow maxWidth.
            int tagWidth = font.width(change) + 12; if (cursorX > x && cursorX + tagWidth > x + maxWidth) break;
            drawPresetTag(guiGraphics, change, cursorX, y, tagWidth); cursorX += tagWidth + 5;
        }
    }

    private void drawPresetTag(GuiGraphicsExtractor guiGraphics, String text, int x, int y, int width) {
        // The tag is 13 px tall, with a highlight row on top and a fainter line on the bottom row.
        guiGraphics.fill(x, y, x + width, y + 13, 0x332DD8A0); guiGraphics.fill(x, y, x + width, y + 1, 0x6673D7FF); guiGraphics.fill(x, y + 12, x + width, y + 13, 0x2273D7FF); guiGraphics.text(font, text, x + 6, y + 3, 0xFFDDEFFF, false);
    }

    private List<Identifier> presetImageIdentifiers(ShinePresetLibrary.Entry preset) {
        if (preset == null || preset.imageIds().isEmpty()) return List.of();
        List<Identifier> identifiers = new ArrayList<>();
        // Ids that fail to resolve are dropped, and the remaining ids keep their order.
        for (String raw : preset.imageIds()) { Identifier identifier = resolvePresetImageId(preset, raw); if (identifier != null) identifiers.add(identifier); }
        return identifiers;
    }

    /** A selected layer without images borrows the preview of the first lower stack layer that has one. */
    private ShinePresetLibrary.Entry presetPreviewSource(ShinePresetLibrary.Entry selected) {
        // The selected entry is returned unchanged when it is null, invalid or has its own images.
        // Lower layers sit at higher indices in presetStack.
        if (selected == null || !selected.valid() || !presetImageIdentifiers(selected).isEmpty()) return selected;
        for (int selectedIndex = 0; selectedIndex < presetStack.size(); selectedIndex++) {
            if (!samePresetEntry(presetStack.get(selectedIndex), selected)) continue;
            // The first lower layer that is valid and has at least one image is used. The search
            // stops after the first stack entry that matches the selection.
            for (int lowerIndex = selectedIndex + 1; lowerIndex < presetStack.size(); lowerIndex++) { ShinePresetLibrary.Entry lowerLayer = presetStack.get(lowerIndex); if (lowerLayer.valid() && !presetImageIdentifiers(lowerLayer).isEmpty()) return lowerLayer; }
            break;
        }
        return selected;
    }

    private Identifier resolvePresetImageId(ShinePresetLibrary.Entry preset, String raw) {
        // A file next to the preset takes priority. If none is found or it fails to load, the raw
        // string is tried as a resource id.
        Path imagePath = resolvePresetImagePath(preset, raw); if (imagePath != null) { Identifier identifier = registerPresetPreviewTexture(imagePath); if (identifier != null) return identifier; }
        return parsePresetImageId(raw);
    }

    /** Resolves a relative image path next to a user preset file, refusing anything outside its folder. */
    private Path resolvePresetImagePath(ShinePresetLibrary.Entry preset, String raw) {
        // Built-in presets never read images from disk. Backslashes are turned into forward
        // slashes so the checks below see one separator.
        if (preset == null || raw == null || raw.isBlank() || preset.builtIn()) return null; String trimmed = raw.trim().replace('\\', '/');
        // Colons (drive letters or namespaced ids), absolute paths and parent segments are refused
        // here. Such values fall through to parsePresetImageId instead.
        if (trimmed.indexOf(':') >= 0 || trimmed.startsWith("/") || trimmed.startsWith("../") || trimmed.contains("/../")) return null;
        // The preset id is treated as a file path. An id that cannot form a path yields no file
        // image.
        Path presetPath; try { presetPath = Paths.get(preset.id()).toAbsolutePath().normalize(); } catch (Exception ignored) { return null; }
        Path base = presetPath.getParent(); if (base == null) return null; Path resolved = base.resolve(trimmed).toAbsolutePath().normalize();
        // After normalization, the result must still lie under the preset's folder and be an
        // existing regular file. Otherwise null is returned.
        return resolved.startsWith(base.toAbsolutePath().normalize()) && Files.isRegularFile(resolved) ? resolved : null;
    }

    private Identifier registerPresetPreviewTexture(Path imagePath) {
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft == null || minecraft.getTextureManager() == null || imagePath == null) return null;
        // The cache key is the normalized absolute path, so one file is registered only once. The
        // identifier is derived from that key's hash.
        Path normalizedPath = imagePath.toAbsolutePath().normalize(); String key = normalizedPath.toString(); PresetPreviewTexture cached = PRESET_PREVIEW_TEXTURES.get(key); if (cached != null) return cached.identifier();
        try (InputStream stream = Files.newInputStream(normalizedPath)) {
            NativeImage image = NativeImage.read(stream); Identifier identifier = Identifier.fromNamespaceAndPath("shine", "runtime/preset_preview/" + Integer.toUnsignedString(key.hashCode()));
            // The NativeImage is not closed here. It is handed to the DynamicTexture, which
            // clearPresetPreviewTextures later closes.
            DynamicTexture texture = new DynamicTexture(() -> "Shine preset preview " + normalizedPath.getFileName(), image); minecraft.getTextureManager().register(identifier, texture);
            // The size is recorded at load time, so presetImageSize never has to re-read the file.
            // Each dimension is at least 1.
            PRESET_PREVIEW_TEXTURES.put(key, new PresetPreviewTexture(identifier, texture)); PRESET_PREVIEW_IMAGE_SIZES.put(identifier.toString(), new PresetImageSize(Math.max(1, image.getWidth()), Math.max(1, image.getHeight()))); return identifier;
        } catch (Exception exception) { BloomMod.LOGGER.warn("Failed to load Shine preset preview image {}.", normalizedPath, exception); return null; }
    }

    private PresetImageSize presetImageSize(Identifier image) {
        // The lookup order is cache, then reading the resource, then the registered texture's mip
        // level 0. Failures are not cached, so they are retried on every call. The caller then
        // falls back to the frame size.
        if (image == null) return null; String key = image.toString(); PresetImageSize cached = PRESET_PREVIEW_IMAGE_SIZES.get(key); if (cached != null) return cached;
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft == null) return null;
        if (minecraft.getResourceManager() != null) {
            try {
                Resource resource = minecraft.getResourceManager().getResource(image).orElse(null);
                // This image is read only for its size and is closed right away.
                if (resource != null) { try (InputStream stream = resource.open(); NativeImage nativeImage = NativeImage.read(stream)) { PresetImageSize size = new PresetImageSize(Math.max(1, nativeImage.getWidth()), Math.max(1, nativeImage.getHeight())); PRESET_PREVIEW_IMAGE_SIZES.put(key, size); return size; } }
            } catch (Exception ignored) {}
        }
        if (minecraft.getTextureManager() == null) return null;
        try {
            AbstractTexture texture = minecraft.getTextureManager().getTexture(image);
            if (texture == null || texture.getTexture() == null) return null;
            PresetImageSize size = new PresetImageSize(Math.max(1, texture.getTexture().getWidth(0)), Math.max(1, texture.getTexture().getHeight(0)));
            PRESET_PREVIEW_IMAGE_SIZES.put(key, size); return size;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Both maps are cleared together, including sizes that were cached for resource images.
     */
    private static void clearPresetPreviewTextures() { for (PresetPreviewTexture texture : PRESET_PREVIEW_TEXTURES.values()) texture.texture().close(); PRESET_PREVIEW_TEXTURES.clear(); PRESET_PREVIEW_IMAGE_SIZES.clear(); }

    private Identifier parsePresetImageId(String raw) {
        if (raw == null || raw.isBlank()) return null; String trimmed = raw.trim();
        // Ids without a namespace default to "shine". Invalid ids are logged and skipped.
        try { return trimmed.indexOf(':') >= 0 ? Identifier.parse(trimmed) : Identifier.fromNamespaceAndPath("shine", trimmed); }
        catch (Exception exception) { BloomMod.LOGGER.warn("Ignoring invalid Shine preset preview image id '{}'.", raw); return null; }
    }

    private void renderStudioStatus(GuiGraphicsExtractor guiGraphics) {
        // The status rows sit 74 px above the preview's bottom, with values right-aligned 12 px
        // from its right edge.
        int x = this.studioPreviewX + 12; int y = this.studioPreviewY + this.studioPreviewHeight - 74;
        guiGraphics.text(this.font, "Workspace", x, y, 0xFFBDBDBD);
        guiGraphics.text(this.font, this.selectedStudioPage.title(), this.studioPreviewX + this.studioPreviewWidth - 12 - this.font.width(this.selectedStudioPage.title()), y, 0xFFFFFFFF);
        y += 16;
        guiGraphics.text(this.font, "Enabled", x, y, 0xFFBDBDBD);
        guiGraphics.text(this.font, enabledSummary(), this.studioPreviewX + this.studioPreviewWidth - 12 - this.font.width(enabledSummary()), y, 0xFFFFFFFF);
    }

    private String enabledSummary() {
        int enabled = 0;
        if (bloomEnabled()) enabled++;
        if (rimLightEnabled()) enabled++;
        if (customShadingEnabled(ShadingConfigManager.get())) enabled++;
        if (coloredLightingEnabled()) enabled++;
        if (experimentalEnabled()) enabled++;
        // The denominator matches the five checks above.
        return enabled + "/5";
    }

    private void renderDecorativePanels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        float presetEase = presetEntranceProgress();
        drawPanel(guiGraphics, this.presetX, this.presetY, this.presetX + this.presetWidth, this.presetY + this.presetHeight, isInside(mouseX, mouseY, this.presetX, this.presetY, this.presetWidth, this.presetHeight), presetEase);
        int titleLeft = titlePanelLeft();
        float ease = titleEntranceProgress();
        // As ease goes from 0 to 1, the panel slides down from 22 px above its resting place.
        int titleTop = titleTop() + Math.round((1.0F - ease) * -22.0F);
        int titleRight = titlePanelRight(); int titleBottom = titleTop + 54;
        guiGraphics.fill(titleLeft, titleTop - 8, titleRight, titleBottom, alphaColor(0x44000000, ease));
        guiGraphics.fill(titleLeft, titleBottom - 1, titleRight, titleBottom, alphaColor(0x33FFFFFF, ease));
    }

    private void renderVignette(GuiGraphicsExtractor guiGraphics) {
        guiGraphics.fillGradient(0, 0, this.width, 84, 0x77000000, 0);
        guiGraphics.fillGradient(0, Math.max(0, this.height - 96), this.width, this.height, 0, 0x88000000);
    }

    /** Slowly drifting, twinkling specks that wrap around the screen edges. */
    private void renderBackgroundSpecks(GuiGraphicsExtractor guiGraphics) {
        // The specks fade in over the first 24 entrance ticks.
        float alpha = easeOutCubic(Mth.clamp(this.entranceTicks / 24.0F, 0.0F, 1.0F));
        for (int i = 0; i < 36; i++) {
            // The base position depends only on the index, so each speck keeps its own place from
            // frame to frame.
            float baseX = hash01(i * 31.37F + 2.0F); float baseY = hash01(i * 17.11F + 9.0F);
            float drift = Mth.sin(this.ticks * 0.012F + i * 0.91F) * 7.0F;
            // The fall scales with screen height, so crossing the screen takes the same time at
            // any resolution.
            float fall = this.ticks * (0.004F + hash01(i * 4.7F) * 0.007F) * this.height;
            int x = wrap(Math.round(baseX * this.width + drift), this.width);
            int y = wrap(Math.round(baseY * this.height + fall), this.height);
            // Every ninth speck is 2 px wide; the rest are 1 px.
            int size = i % 9 == 0 ? 2 : 1;
            // The twinkle factor swings between 0.2 and 0.7.
            float twinkle = 0.45F + Mth.sin(this.ticks * 0.06F + i * 1.7F) * 0.25F;
            int color = switch (i % 4) {
                case 0 -> 0xCCFFF2B0;
                case 1 -> 0xCCB8F7FF;
                case 2 -> 0xCCFFFFFF;
                default -> 0xCCFFD4F4;
            };
            guiGraphics.fill(x, y, x + size, y + size, alphaColor(color, alpha * twinkle));
        }
    }

    private void renderFeatureButtonGlows(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        for (FeatureButton feature : this.featureButtons) {
            Button button = feature.button();
            float widgetAlpha = button.getAlpha();
            boolean hovered = isInside(mouseX, mouseY, button.getX(), button.getY(), button.getWidth(), button.getHeight());
            float strength = hovered ? 1.0F : 0.18F;
            float pulse = 0.72F + Mth.sin(this.ticks * 0.12F) * 0.18F;
            int x = button.getX(); int y = button.getY(); int right = x + button.getWidth(); int bottom = y + button.getHeight();
            // The outermost layer is drawn first, and each layer extends 2 px beyond the one
            // inside it. Layer 3 at full strength and pulse gives alpha 0.071.
            for (int layer = 3; layer >= 1; layer--) {
                float layerAlpha = widgetAlpha * strength * pulse * (0.035F + layer * 0.012F);
                guiGraphics.fill(x - layer * 2, y - layer * 2, right + layer * 2, bottom + layer * 2, alphaColor(feature.accentColor(), layerAlpha));
            }
            if (hovered) {
                int border = alphaColor(feature.accentColor(), widgetAlpha * 0.6F);
                guiGraphics.fill(x - 1, y - 1, right + 1, y, border);
                guiGraphics.fill(x - 1, bottom, right + 1, bottom + 1, border);
                guiGraphics.fill(x - 1, y - 1, x, bottom + 1, border);
                guiGraphics.fill(right, y - 1, right + 1, bottom + 1, border);
            }
        }
    }

    /** Draws the "Shine" wordmark, its subtitle and the logo, sliding in with the entrance animation. */
    private void renderTitle(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int left = this.titleLeft();
        float titleEase    = this.titleEntranceProgress();
        float subtitleEase = this.subtitleEntranceProgress();
        int top         = this.titleTop() + 8 + Math.round((1.0F - titleEase) * -22.0F);
        int subtitleY   = 28 + Math.round((1.0F - subtitleEase) * -10.0F);

        // Title at 2.4× scale, then scaled back to roughly 1× for the subtitle.
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(left, top);
        guiGraphics.pose().scale(2.4F);
        guiGraphics.text(this.font, "Shine", 0, 0, alphaColor(0xFFFFFFFF, titleEase));
        // 0.41666666 is about 1/2.4, which brings the scale back to roughly 1×. subtitleY and the
        // mouse position are therefore relative to the title origin.
        guiGraphics.pose().scale(0.41666666F);

        this.drawFancyText(guiGraphics,
                "Bloom, rim light, shading, colored light, and experiments",
                0, subtitleY, mouseX - left, mouseY - top,
                alphaColor(0xFFBDBDBD, subtitleEase));

        guiGraphics.pose().popMatrix();

        this.renderLogo(guiGraphics, top, titleEase);
    }

    /**
     * Draws the Shine logo near the title panel's right edge.
     */
    private void renderLogo(GuiGraphicsExtractor guiGraphics, int titleTop, float alpha) {
        final int logoSize = 58;
        int logoX = this.titlePanelRight() - logoSize - 16;
        int logoY = titleTop - 14;
        // The whole 512×512 texture is drawn into a 58-pixel square.
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, LOGO_TEXTURE, logoX, logoY, 0.0F, 0.0F, logoSize, logoSize, 512, 512, 512, 512);
    }

    // ─── Feature icons ──────────────────────────────────────────────────────

    /** Draws each feature button's icon near its left edge. */
    private void renderFeatureIcons(GuiGraphicsExtractor guiGraphics) {
        for (FeatureButton feature : this.featureButtons) {
            Button button = feature.button();
            float alpha = button.getAlpha();
            if (alpha <= 0.01F) continue;
            int centerX = button.getX() + 16;
            int centerY = button.getY() + button.getHeight() / 2;
            this.renderFeatureIcon(guiGraphics, feature.icon(), centerX, centerY, feature.accentColor(), alpha);
        }
    }


    private void renderImportExportIcons(GuiGraphicsExtractor guiGraphics) {
        renderPresetActionIcon(guiGraphics, this.importPresetButton, IMPORT_BUTTON_TEXTURE);
        renderPresetActionIcon(guiGraphics, this.exportPresetButton, EXPORT_BUTTON_TEXTURE);
    }

    private void renderPresetActionIcon(GuiGraphicsExtractor guiGraphics, Button button, Identifier texture) {
        // This uses the same 0.01 alpha cutoff as isHovered, so an icon and its tooltip appear
        // together.
        if (button == null || !button.visible || button.getAlpha() <= 0.01F) return;
        final int iconSize = 15; int iconX = button.getX() + (button.getWidth() - iconSize) / 2; int iconY = button.getY() + (button.getHeight() - iconSize) / 2;
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, iconX, iconY, 0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize);
    }

    private void renderImportExportTooltip(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // If both buttons register as hovered, the import tooltip wins.
        if (isHovered(this.importPresetButton, mouseX, mouseY)) drawTooltipPanel(guiGraphics, "Import Preset", mouseX + 8, mouseY + 8);
        else if (isHovered(this.exportPresetButton, mouseX, mouseY)) drawTooltipPanel(guiGraphics, "Export Preset", mouseX + 8, mouseY + 8);
    }

    private boolean isHovered(Button button, int mouseX, int mouseY) {
        return button != null && button.visible && button.getAlpha() > 0.01F && isInside(mouseX, mouseY, button.getX(), button.getY(), button.getWidth(), button.getHeight());
    }
    // Draws a small icon for each feature kind from filled rectangles around a center point.
    private void renderFeatureIcon(GuiGraphicsExtractor guiGraphics, IconKind icon, int centerX, int centerY, int color, float alpha) {
        // accent is the only shade built from the caller's color. white and dark use fixed colors
        // with their alpha scaled to 0.82 and 0.74 of the given alpha, so at alpha 0.5 they get
        // 0.41 and 0.37 and stay fainter than the accent at every fade level.
        int accent = alphaColor(color, alpha);
        int white = alphaColor(0xFFFFFFFF, alpha * 0.82f);
        int dark = alphaColor(0xFF333333, alpha * 0.74f);
        // Each fill takes left, top, right, bottom, with right and bottom exclusive, so centerX -
        // 1 to centerX + 1 is a two-pixel bar. Later fills paint over earlier ones, so the order
        // of the calls in a case is part of the shape. Most icons fit the box from -6 to +6 on
        // both axes, but several reach +7 and SOUNDS spans -7 to +9, so spacing around an icon
        // must allow for that. A null icon makes the switch throw NullPointerException, and any
        // kind not listed here falls to default and draws nothing.
        switch (icon) {
            case BLOOM:
                // The two bars overlap in the 2x2 square at the center, so that square is filled
                // twice and can look denser than the arms when alpha is below 1.
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 1, centerY + 6, accent);
                guiGraphics.fill(centerX - 6, centerY - 1, centerX + 6, centerY + 1, accent);
                // The white squares sit on opposite diagonal corners, (-4,-4) to (-2,-2) and
                // (+2,+2) to (+4,+4), so the two are not mirror images.
                guiGraphics.fill(centerX - 4, centerY - 4, centerX - 2, centerY - 2, white);
                guiGraphics.fill(centerX + 2, centerY + 2, centerX + 4, centerY + 4, white);
                break;
            case RIM:
                // Four two-pixel edges make a 12x12 frame. Each corner is covered by two of the
                // edges.
                guiGraphics.fill(centerX - 6, centerY - 6, centerX + 6, centerY - 4, accent);
                guiGraphics.fill(centerX - 6, centerY + 4, centerX + 6, centerY + 6, accent);
                guiGraphics.fill(centerX - 6, centerY - 6, centerX - 4, centerY + 6, accent);
                guiGraphics.fill(centerX + 4, centerY - 6, centerX + 6, centerY + 6, accent);
                // The inner 6x6 square uses black at a quarter of alpha, so the area inside the
                // frame is only slightly darkened.
                guiGraphics.fill(centerX - 3, centerY - 3, centerX + 3, centerY + 3, alphaColor(0xFF000000, alpha * 0.25f));
                break;
            case SHADING: {
                // The dark left half and white right half meet at centerX. The accent bands below
                // must come after them, or the halves would cover the top and bottom edges.
                guiGraphics.fill(centerX - 6, centerY - 6, centerX, centerY + 6, dark);
                guiGraphics.fill(centerX, centerY - 6, centerX + 6, centerY + 6, white);
                guiGraphics.fill(centerX - 6, centerY - 6, centerX + 6, centerY - 4, accent);
                guiGraphics.fill(centerX - 6, centerY + 4, centerX + 6, centerY + 6, accent);
                break;
            }
            case COLOR:
                // COLOR ignores the color argument. Its three squares use fixed colors with only
                // alpha applied.
                guiGraphics.fill(centerX - 6, centerY - 4, centerX - 2, centerY, alphaColor(0xFFFF5A5A, alpha));
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 3, centerY - 2, alphaColor(0xFF72F5FF, alpha));
                guiGraphics.fill(centerX + 2, centerY + 1, centerX + 6, centerY + 5, alphaColor(0xFFFFE06B, alpha));
                break;
            case TOGGLES:
                // Each row is a dark track, then a one-pixel accent line inside it, then a white
                // knob drawn last so it sits on top. The knob is on the left in the top row and on
                // the right in the bottom row.
                guiGraphics.fill(centerX - 6, centerY - 5, centerX + 6, centerY - 2, dark);
                guiGraphics.fill(centerX - 5, centerY - 4, centerX + 5, centerY - 3, accent);
                guiGraphics.fill(centerX - 6, centerY - 6, centerX - 2, centerY - 1, white);
                guiGraphics.fill(centerX - 6, centerY + 2, centerX + 6, centerY + 5, dark);
                guiGraphics.fill(centerX - 5, centerY + 3, centerX + 5, centerY + 4, accent);
                guiGraphics.fill(centerX + 2, centerY + 1, centerX + 6, centerY + 6, white);
                break;
            case EXPERIMENTAL:
                // EXPERIMENTAL and WEATHER_PARTICLES draw the same cross and corner squares.
                // WEATHER_PARTICLES only adds one extra square, so a change to one of them will
                // not carry over to the other.
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 1, centerY + 6, accent);
                guiGraphics.fill(centerX - 6, centerY - 1, centerX + 6, centerY + 1, accent);
                guiGraphics.fill(centerX - 5, centerY - 5, centerX - 3, centerY - 3, white);
                guiGraphics.fill(centerX + 3, centerY - 5, centerX + 5, centerY - 3, white);
                guiGraphics.fill(centerX - 5, centerY + 3, centerX - 3, centerY + 5, white);
                guiGraphics.fill(centerX + 3, centerY + 3, centerX + 5, centerY + 5, white);
                break;
            case HOME: {
                // The roof steps rise toward the center: the outer steps are 2 rows tall, the next
                // are 4, and the white middle is 6. All of them end at centerY + 1, where the body
                // starts.
                guiGraphics.fill(centerX - 6, centerY - 1, centerX - 4, centerY + 1, accent);
                guiGraphics.fill(centerX - 4, centerY - 3, centerX - 2, centerY + 1, accent);
                guiGraphics.fill(centerX - 2, centerY - 5, centerX + 2, centerY + 1, white);
                guiGraphics.fill(centerX + 2, centerY - 3, centerX + 4, centerY + 1, accent);
                guiGraphics.fill(centerX + 4, centerY - 1, centerX + 6, centerY + 1, accent);
                guiGraphics.fill(centerX - 4, centerY + 1, centerX + 4, centerY + 6, accent);
                // The dark door covers columns -1 to +1 and is drawn after the body so it cuts
                // into it.
                guiGraphics.fill(centerX - 1, centerY + 3, centerX + 2, centerY + 6, dark);
                break;
            }
            case WORLD:
                // One-pixel edges shortened to -4..+4, plus 2x2 corner squares, round the outline
                // off. The white cross is drawn last so it runs over the ring.
                guiGraphics.fill(centerX - 4, centerY - 6, centerX + 4, centerY - 5, accent);
                guiGraphics.fill(centerX - 4, centerY + 5, centerX + 4, centerY + 6, accent);
                guiGraphics.fill(centerX - 6, centerY - 4, centerX - 5, centerY + 4, accent);
                guiGraphics.fill(centerX + 5, centerY - 4, centerX + 6, centerY + 4, accent);
                guiGraphics.fill(centerX - 5, centerY - 5, centerX - 3, centerY - 3, accent);
                guiGraphics.fill(centerX + 3, centerY - 5, centerX + 5, centerY - 3, accent);
                guiGraphics.fill(centerX - 5, centerY + 3, centerX - 3, centerY + 5, accent);
                guiGraphics.fill(centerX + 3, centerY + 3, centerX + 5, centerY + 5, accent);
                // Both white bars stop at ±5, one pixel inside the outer edges.
                guiGraphics.fill(centerX - 5, centerY - 1, centerX + 5, centerY + 1, white);
                guiGraphics.fill(centerX - 1, centerY - 5, centerX + 1, centerY + 5, white);
                break;
            case PARTICLES:
                // The particle squares are scattered on purpose and do not overlap, so draw order
                // does not matter here.
                guiGraphics.fill(centerX - 6, centerY - 5, centerX - 3, centerY - 2, accent);
                guiGraphics.fill(centerX, centerY - 6, centerX + 2, centerY - 4, white);
                guiGraphics.fill(centerX + 3, centerY - 2, centerX + 6, centerY + 1, accent);
                guiGraphics.fill(centerX - 2, centerY, centerX + 1, centerY + 3, white);
                guiGraphics.fill(centerX - 5, centerY + 3, centerX - 3, centerY + 5, accent);
                guiGraphics.fill(centerX + 3, centerY + 4, centerX + 5, centerY + 6, white);
                break;
            case WEATHER: {
                // The accent body is drawn first and the two overlapping white puffs go on top.
                // The three two-pixel drops below start at centerY + 3 and are spaced 4 pixels
                // apart.
                guiGraphics.fill(centerX - 5, centerY - 2, centerX + 5, centerY + 2, accent);
                guiGraphics.fill(centerX - 3, centerY - 4, centerX + 1, centerY, white);
                guiGraphics.fill(centerX, centerY - 3, centerX + 4, centerY, white);
                guiGraphics.fill(centerX - 4, centerY + 3, centerX - 2, centerY + 6, accent);
                guiGraphics.fill(centerX, centerY + 3, centerX + 2, centerY + 6, accent);
                guiGraphics.fill(centerX + 4, centerY + 3, centerX + 6, centerY + 6, accent);
                break;
            }
            case CUSTOM:
                guiGraphics.fill(centerX - 6, centerY - 5, centerX + 6, centerY - 4, accent);
                guiGraphics.fill(centerX - 2, centerY - 6, centerX + 1, centerY - 3, white);
                guiGraphics.fill(centerX - 6, centerY - 1, centerX + 6, centerY, accent);
                guiGraphics.fill(centerX + 2, centerY - 2, centerX + 5, centerY + 1, white);
                guiGraphics.fill(centerX - 6, centerY + 3, centerX + 6, centerY + 4, accent);
                guiGraphics.fill(centerX - 4, centerY + 2, centerX - 1, centerY + 5, white);
                break;
            case PRESETS:
                // The dark one-pixel strips come after the three bars so they lie along the bars'
                // edges instead of being hidden under them.
                guiGraphics.fill(centerX - 6, centerY - 6, centerX + 2, centerY - 3, accent);
                guiGraphics.fill(centerX - 4, centerY - 2, centerX + 4, centerY + 1, white);
                guiGraphics.fill(centerX - 2, centerY + 2, centerX + 6, centerY + 5, accent);
                guiGraphics.fill(centerX - 5, centerY - 3, centerX + 3, centerY - 2, dark);
                guiGraphics.fill(centerX - 3, centerY + 1, centerX + 5, centerY + 2, dark);
                break;
            case LIGHTING:
                // The bulb narrows from 10 wide in the middle to 4 wide at the base. The white
                // foot at centerY + 6..+7 extends one row past the usual box.
                guiGraphics.fill(centerX - 2, centerY - 6, centerX + 2, centerY - 5, white);
                guiGraphics.fill(centerX - 4, centerY - 5, centerX + 4, centerY - 3, accent);
                guiGraphics.fill(centerX - 5, centerY - 3, centerX + 5, centerY + 1, accent);
                guiGraphics.fill(centerX - 3, centerY + 1, centerX + 3, centerY + 3, white);
                guiGraphics.fill(centerX - 2, centerY + 3, centerX + 2, centerY + 5, accent);
                guiGraphics.fill(centerX - 2, centerY + 6, centerX + 2, centerY + 7, white);
                // The side rays are one pixel wide and 3 tall, one on each side at ±5..±6.
                guiGraphics.fill(centerX - 6, centerY - 2, centerX - 5, centerY + 1, white);
                guiGraphics.fill(centerX + 5, centerY - 2, centerX + 6, centerY + 1, white);
                break;
            case CAMERA:
                // Layers go body, viewfinder, dark lens, white center, then a small white mark.
                // The lens center has to follow the dark lens or it would be covered.
                guiGraphics.fill(centerX - 6, centerY - 3, centerX + 6, centerY + 5, accent);
                guiGraphics.fill(centerX - 3, centerY - 5, centerX + 2, centerY - 3, white);
                guiGraphics.fill(centerX - 4, centerY - 1, centerX + 4, centerY + 4, dark);
                guiGraphics.fill(centerX - 2, centerY, centerX + 2, centerY + 3, white);
                guiGraphics.fill(centerX + 4, centerY - 2, centerX + 5, centerY - 1, white);
                break;
            case WORLD_SETTINGS:
                guiGraphics.fill(centerX + 2, centerY - 6, centerX + 5, centerY - 3, white);
                guiGraphics.fill(centerX - 6, centerY - 2, centerX - 1, centerY - 1, accent);
                guiGraphics.fill(centerX - 6, centerY + 1, centerX + 6, centerY + 2, white);
                guiGraphics.fill(centerX - 5, centerY, centerX - 2, centerY + 4, accent);
                guiGraphics.fill(centerX - 2, centerY - 2, centerX + 2, centerY + 4, accent);
                guiGraphics.fill(centerX + 1, centerY, centerX + 5, centerY + 4, accent);
                guiGraphics.fill(centerX - 6, centerY + 4, centerX + 6, centerY + 6, dark);
                break;
            case BIOME_COLORS:
                guiGraphics.fill(centerX, centerY - 6, centerX + 3, centerY - 4, accent);
                guiGraphics.fill(centerX - 2, centerY - 4, centerX + 5, centerY, accent);
                guiGraphics.fill(centerX - 5, centerY - 1, centerX + 3, centerY + 3, accent);
                guiGraphics.fill(centerX - 3, centerY + 3, centerX + 1, centerY + 5, accent);
                guiGraphics.fill(centerX - 4, centerY + 3, centerX - 2, centerY + 6, white);
                guiGraphics.fill(centerX - 2, centerY + 1, centerX, centerY + 3, white);
                guiGraphics.fill(centerX, centerY - 1, centerX + 2, centerY + 1, white);
                guiGraphics.fill(centerX + 2, centerY - 3, centerX + 4, centerY - 1, white);
                break;
            case INTERACTIVE:
                guiGraphics.fill(centerX - 5, centerY - 6, centerX - 2, centerY - 2, accent);
                guiGraphics.fill(centerX - 6, centerY - 5, centerX - 4, centerY - 3, white);
                guiGraphics.fill(centerX - 3, centerY - 1, centerX - 1, centerY + 1, accent);
                guiGraphics.fill(centerX + 1, centerY, centerX + 4, centerY + 4, white);
                guiGraphics.fill(centerX + 3, centerY - 1, centerX + 5, centerY + 1, accent);
                guiGraphics.fill(centerX, centerY + 4, centerX + 2, centerY + 6, accent);
                break;
            case HEAT:
                guiGraphics.fill(centerX - 5, centerY - 6, centerX - 3, centerY - 2, accent);
                guiGraphics.fill(centerX - 4, centerY - 2, centerX - 2, centerY + 2, white);
                guiGraphics.fill(centerX - 5, centerY + 2, centerX - 3, centerY + 6, accent);
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 1, centerY - 2, white);
                guiGraphics.fill(centerX, centerY - 2, centerX + 2, centerY + 2, accent);
                guiGraphics.fill(centerX - 1, centerY + 2, centerX + 1, centerY + 6, white);
                guiGraphics.fill(centerX + 3, centerY - 6, centerX + 5, centerY - 2, accent);
                guiGraphics.fill(centerX + 2, centerY - 2, centerX + 4, centerY + 2, white);
                guiGraphics.fill(centerX + 3, centerY + 2, centerX + 5, centerY + 6, accent);
                break;
            case FOLIAGE_WIND:
                guiGraphics.fill(centerX - 6, centerY - 5, centerX + 1, centerY - 4, white);
                guiGraphics.fill(centerX - 4, centerY - 1, centerX + 4, centerY, accent);
                guiGraphics.fill(centerX - 6, centerY + 3, centerX + 1, centerY + 4, white);
                guiGraphics.fill(centerX + 2, centerY - 5, centerX + 5, centerY - 2, accent);
                guiGraphics.fill(centerX + 1, centerY - 3, centerX + 5, centerY + 2, accent);
                guiGraphics.fill(centerX, centerY + 1, centerX + 3, centerY + 4, accent);
                break;
            case GRASS_BLADES:
                guiGraphics.fill(centerX - 6, centerY + 5, centerX + 6, centerY + 6, accent);
                guiGraphics.fill(centerX - 5, centerY, centerX - 3, centerY + 5, accent);
                guiGraphics.fill(centerX - 2, centerY - 5, centerX, centerY + 5, white);
                guiGraphics.fill(centerX + 2, centerY - 2, centerX + 4, centerY + 5, accent);
                guiGraphics.fill(centerX - 6, centerY - 3, centerX - 4, centerY + 1, white);
                guiGraphics.fill(centerX + 4, centerY - 5, centerX + 6, centerY + 2, white);
                break;
            case SHORE_FOAM:
                guiGraphics.fill(centerX - 6, centerY + 2, centerX + 6, centerY + 5, accent);
                guiGraphics.fill(centerX - 5, centerY, centerX - 2, centerY + 2, white);
                guiGraphics.fill(centerX - 2, centerY - 3, centerX + 1, centerY + 2, white);
                guiGraphics.fill(centerX + 1, centerY - 1, centerX + 4, centerY + 2, white);
                guiGraphics.fill(centerX + 4, centerY + 1, centerX + 6, centerY + 2, white);
                guiGraphics.fill(centerX - 5, centerY - 5, centerX - 3, centerY - 3, accent);
                guiGraphics.fill(centerX + 3, centerY - 5, centerX + 5, centerY - 3, white);
                break;
            case WATER_CAUSTICS:
                guiGraphics.fill(centerX - 6, centerY - 1, centerX + 6, centerY + 1, accent);
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 1, centerY + 6, accent);
                guiGraphics.fill(centerX - 5, centerY - 5, centerX - 2, centerY - 2, white);
                guiGraphics.fill(centerX + 2, centerY - 4, centerX + 5, centerY - 1, white);
                guiGraphics.fill(centerX - 4, centerY + 2, centerX - 1, centerY + 5, white);
                guiGraphics.fill(centerX + 2, centerY + 3, centerX + 5, centerY + 6, white);
                break;
            case GOD_RAYS:
                // The white square lies inside the accent square and has to come after it. The two
                // diagonal steps go down and to the right, and the last one reaches centerY + 7.
                guiGraphics.fill(centerX - 6, centerY - 6, centerX - 1, centerY - 1, accent);
                guiGraphics.fill(centerX - 5, centerY - 5, centerX - 2, centerY - 2, white);
                guiGraphics.fill(centerX, centerY - 4, centerX + 2, centerY - 2, accent);
                guiGraphics.fill(centerX + 2, centerY - 2, centerX + 4, centerY, accent);
                guiGraphics.fill(centerX + 4, centerY, centerX + 6, centerY + 2, accent);
                guiGraphics.fill(centerX - 2, centerY + 1, centerX, centerY + 3, white);
                guiGraphics.fill(centerX, centerY + 3, centerX + 2, centerY + 5, white);
                guiGraphics.fill(centerX + 2, centerY + 5, centerX + 4, centerY + 7, white);
                break;
            case RIM_LIGHT:
                // The dark silhouette is drawn first. The accent and white strips on its left and
                // right sides go over its edges.
                guiGraphics.fill(centerX - 3, centerY - 6, centerX + 3, centerY, dark);
                guiGraphics.fill(centerX - 5, centerY + 1, centerX + 5, centerY + 6, dark);
                guiGraphics.fill(centerX - 4, centerY - 6, centerX - 2, centerY, accent);
                guiGraphics.fill(centerX - 5, centerY, centerX - 3, centerY + 5, accent);
                guiGraphics.fill(centerX + 2, centerY - 5, centerX + 4, centerY, white);
                guiGraphics.fill(centerX + 4, centerY + 1, centerX + 6, centerY + 5, white);
                guiGraphics.fill(centerX - 3, centerY - 6, centerX + 2, centerY - 5, white);
                break;
            case WATER_REFLECTIONS:
                guiGraphics.fill(centerX - 6, centerY - 1, centerX + 6, centerY + 1, accent);
                guiGraphics.fill(centerX - 2, centerY - 6, centerX + 2, centerY - 2, white);
                guiGraphics.fill(centerX - 4, centerY + 2, centerX + 4, centerY + 3, white);
                guiGraphics.fill(centerX - 3, centerY + 4, centerX + 3, centerY + 5, accent);
                guiGraphics.fill(centerX - 1, centerY + 6, centerX + 1, centerY + 7, white);
                break;
            case ENVIRONMENTAL_SHADOWS:
                guiGraphics.fill(centerX - 5, centerY - 5, centerX + 5, centerY - 1, accent);
                guiGraphics.fill(centerX - 3, centerY - 6, centerX + 2, centerY, accent);
                guiGraphics.fill(centerX - 1, centerY, centerX + 1, centerY + 4, white);
                guiGraphics.fill(centerX - 6, centerY + 4, centerX + 2, centerY + 6, dark);
                guiGraphics.fill(centerX + 2, centerY + 3, centerX + 6, centerY + 5, dark);
                break;
            case TERRAIN_RENDERING:
                guiGraphics.fill(centerX - 6, centerY + 3, centerX + 6, centerY + 6, dark);
                guiGraphics.fill(centerX - 6, centerY, centerX - 2, centerY + 3, accent);
                guiGraphics.fill(centerX - 2, centerY - 3, centerX + 2, centerY + 3, accent);
                guiGraphics.fill(centerX + 2, centerY - 1, centerX + 6, centerY + 3, accent);
                guiGraphics.fill(centerX - 5, centerY - 1, centerX - 2, centerY, white);
                guiGraphics.fill(centerX - 1, centerY - 4, centerX + 2, centerY - 3, white);
                guiGraphics.fill(centerX + 3, centerY - 2, centerX + 6, centerY - 1, white);
                break;
            case ATMOSPHERIC_PARTICLES:
                guiGraphics.fill(centerX - 6, centerY - 4, centerX + 1, centerY - 2, accent);
                guiGraphics.fill(centerX - 3, centerY - 1, centerX + 6, centerY + 1, white);
                guiGraphics.fill(centerX - 6, centerY + 2, centerX + 2, centerY + 4, accent);
                guiGraphics.fill(centerX + 3, centerY - 6, centerX + 5, centerY - 4, white);
                guiGraphics.fill(centerX - 3, centerY + 5, centerX - 1, centerY + 7, white);
                break;
            case DUST_PARTICLES:
                guiGraphics.fill(centerX - 6, centerY - 2, centerX - 3, centerY + 1, accent);
                guiGraphics.fill(centerX - 2, centerY - 6, centerX, centerY - 4, white);
                guiGraphics.fill(centerX + 2, centerY - 3, centerX + 5, centerY, accent);
                guiGraphics.fill(centerX - 2, centerY + 2, centerX + 1, centerY + 5, accent);
                guiGraphics.fill(centerX + 4, centerY + 3, centerX + 6, centerY + 5, white);
                guiGraphics.fill(centerX - 6, centerY + 5, centerX - 4, centerY + 7, white);
                break;
            case LAVA_PARTICLES:
                guiGraphics.fill(centerX - 3, centerY, centerX + 4, centerY + 6, accent);
                guiGraphics.fill(centerX - 1, centerY - 5, centerX + 2, centerY + 3, accent);
                guiGraphics.fill(centerX - 4, centerY - 2, centerX - 1, centerY + 3, accent);
                guiGraphics.fill(centerX, centerY + 1, centerX + 2, centerY + 5, white);
                guiGraphics.fill(centerX + 4, centerY - 5, centerX + 6, centerY - 3, white);
                guiGraphics.fill(centerX - 6, centerY - 5, centerX - 4, centerY - 3, accent);
                break;
            case WIND_GUSTS:
                guiGraphics.fill(centerX - 6, centerY - 5, centerX + 3, centerY - 3, white);
                guiGraphics.fill(centerX + 3, centerY - 4, centerX + 6, centerY - 2, accent);
                guiGraphics.fill(centerX - 3, centerY - 1, centerX + 6, centerY + 1, accent);
                guiGraphics.fill(centerX - 6, centerY + 3, centerX + 2, centerY + 5, white);
                guiGraphics.fill(centerX + 2, centerY + 2, centerX + 5, centerY + 4, accent);
                break;
            case AMBIENT_NATURE:
                guiGraphics.fill(centerX - 5, centerY - 4, centerX + 2, centerY + 3, accent);
                guiGraphics.fill(centerX - 2, centerY - 6, centerX + 4, centerY, accent);
                guiGraphics.fill(centerX - 4, centerY + 2, centerX - 2, centerY + 6, white);
                guiGraphics.fill(centerX - 2, centerY, centerX, centerY + 3, white);
                guiGraphics.fill(centerX + 4, centerY + 2, centerX + 6, centerY + 6, white);
                guiGraphics.fill(centerX + 3, centerY + 3, centerX + 7, centerY + 5, white);
                break;
            case SOUNDS:
                // This is the widest icon. It spans -7 to +9 horizontally and -6 to +7 vertically,
                // with the arcs on the right going past the usual box.
                guiGraphics.fill(centerX - 7, centerY - 3, centerX - 4, centerY + 4, white);
                guiGraphics.fill(centerX - 4, centerY - 4, centerX - 2, centerY + 5, accent);
                guiGraphics.fill(centerX - 2, centerY - 6, centerX + 1, centerY + 7, accent);
                guiGraphics.fill(centerX + 3, centerY - 3, centerX + 5, centerY, white);
                guiGraphics.fill(centerX + 3, centerY + 1, centerX + 5, centerY + 4, white);
                guiGraphics.fill(centerX + 6, centerY - 5, centerX + 8, centerY - 2, accent);
                guiGraphics.fill(centerX + 7, centerY - 2, centerX + 9, centerY + 3, accent);
                guiGraphics.fill(centerX + 6, centerY + 3, centerX + 8, centerY + 6, accent);
                break;
            case ATTACHED_EFFECTS:
                // The dark 3x3 square has to come after the accent 5x5 square to leave a ring. The
                // four white arms then start at the ring's outer edge.
                guiGraphics.fill(centerX - 2, centerY - 2, centerX + 3, centerY + 3, accent);
                guiGraphics.fill(centerX - 1, centerY - 1, centerX + 2, centerY + 2, dark);
                guiGraphics.fill(centerX - 6, centerY - 1, centerX - 2, centerY + 1, white);
                guiGraphics.fill(centerX + 3, centerY - 1, centerX + 7, centerY + 1, white);
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 1, centerY - 2, white);
                guiGraphics.fill(centerX - 1, centerY + 3, centerX + 1, centerY + 7, white);
                guiGraphics.fill(centerX - 6, centerY - 3, centerX - 4, centerY - 1, accent);
                guiGraphics.fill(centerX + 4, centerY + 3, centerX + 6, centerY + 5, accent);
                break;
            case RAIN:
                // The streaks come in three columns, with the top part of each shifted one pixel
                // right of the lower part. The dark base spans -4..+5 at centerY + 5..+7.
                guiGraphics.fill(centerX - 5, centerY - 6, centerX - 3, centerY - 1, white);
                guiGraphics.fill(centerX - 6, centerY - 2, centerX - 4, centerY + 3, accent);
                guiGraphics.fill(centerX, centerY - 6, centerX + 2, centerY - 1, accent);
                guiGraphics.fill(centerX - 1, centerY - 2, centerX + 1, centerY + 3, white);
                guiGraphics.fill(centerX + 5, centerY - 6, centerX + 7, centerY - 1, white);
                guiGraphics.fill(centerX + 4, centerY - 2, centerX + 6, centerY + 3, accent);
                guiGraphics.fill(centerX - 4, centerY + 5, centerX + 5, centerY + 7, dark);
                break;
            case LIGHT_RAIN:
                guiGraphics.fill(centerX - 5, centerY - 3, centerX + 5, centerY + 1, accent);
                guiGraphics.fill(centerX - 3, centerY - 5, centerX + 1, centerY - 2, white);
                guiGraphics.fill(centerX, centerY - 4, centerX + 4, centerY - 1, white);
                guiGraphics.fill(centerX - 3, centerY + 3, centerX - 1, centerY + 6, accent);
                guiGraphics.fill(centerX + 2, centerY + 2, centerX + 4, centerY + 5, white);
                break;
            case BLOCK_SIDE_RAIN:
                // The accent wall strip overlaps the dark one at columns +3, so drawing accent
                // second leaves the dark showing only at +4..+6.
                guiGraphics.fill(centerX + 3, centerY - 6, centerX + 6, centerY + 7, dark);
                guiGraphics.fill(centerX + 2, centerY - 6, centerX + 4, centerY + 7, accent);
                guiGraphics.fill(centerX - 5, centerY - 5, centerX - 3, centerY, white);
                guiGraphics.fill(centerX - 4, centerY - 1, centerX - 2, centerY + 4, accent);
                guiGraphics.fill(centerX - 1, centerY - 5, centerX + 1, centerY, accent);
                guiGraphics.fill(centerX, centerY - 1, centerX + 2, centerY + 4, white);
                break;
            case WEATHER_PARTICLES:
                // Vertical bar first, then horizontal, as in EXPERIMENTAL. The accent square at
                // +5..+7 on the right is the only addition.
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 1, centerY + 6, accent);
                guiGraphics.fill(centerX - 6, centerY - 1, centerX + 6, centerY + 1, accent);
                guiGraphics.fill(centerX - 5, centerY - 5, centerX - 3, centerY - 3, white);
                guiGraphics.fill(centerX + 3, centerY - 5, centerX + 5, centerY - 3, white);
                guiGraphics.fill(centerX - 5, centerY + 3, centerX - 3, centerY + 5, white);
                guiGraphics.fill(centerX + 3, centerY + 3, centerX + 5, centerY + 5, white);
                guiGraphics.fill(centerX + 5, centerY, centerX + 7, centerY + 2, accent);
                break;
            case CLEARING_RAIN:
                guiGraphics.fill(centerX + 1, centerY - 6, centerX + 5, centerY - 2, white);
                // The accent square is partly covered by the white square drawn before it, because
                // it starts one row higher at centerY - 7.
                guiGraphics.fill(centerX + 2, centerY - 7, centerX + 4, centerY - 5, accent);
                guiGraphics.fill(centerX - 6, centerY - 2, centerX + 3, centerY + 2, accent);
                guiGraphics.fill(centerX - 4, centerY - 4, centerX, centerY, white);
                guiGraphics.fill(centerX - 3, centerY + 3, centerX - 1, centerY + 6, accent);
                guiGraphics.fill(centerX + 2, centerY + 3, centerX + 4, centerY + 5, white);
                break;
            case RAIN_PUDDLES:
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 1, centerY - 1, white);
                // The white drop ends at centerY - 1, and the accent square covers the last row
                // and continues below it. The white ripple is the widest part at ±7.
                guiGraphics.fill(centerX - 2, centerY - 2, centerX + 2, centerY + 1, accent);
                guiGraphics.fill(centerX - 5, centerY + 2, centerX + 5, centerY + 3, accent);
                guiGraphics.fill(centerX - 7, centerY + 4, centerX + 7, centerY + 5, white);
                guiGraphics.fill(centerX - 4, centerY + 6, centerX + 4, centerY + 7, dark);
                break;
            case RAINBOW_AURORA:
                // The five arc segments use fixed colors and ignore the color argument. The dark
                // stripes come last so they cut the inner legs on top of the arc.
                guiGraphics.fill(centerX - 6, centerY, centerX - 4, centerY + 6, alphaColor(0xFFFF7A8A, alpha));
                guiGraphics.fill(centerX - 5, centerY - 3, centerX - 2, centerY, alphaColor(0xFFFFD66B, alpha));
                guiGraphics.fill(centerX - 2, centerY - 5, centerX + 3, centerY - 3, alphaColor(0xFF9FF2B5, alpha));
                guiGraphics.fill(centerX + 3, centerY - 3, centerX + 6, centerY, alphaColor(0xFF73D7FF, alpha));
                guiGraphics.fill(centerX + 5, centerY, centerX + 7, centerY + 6, alphaColor(0xFFAA8FFF, alpha));
                guiGraphics.fill(centerX - 3, centerY + 1, centerX - 1, centerY + 6, dark);
                guiGraphics.fill(centerX + 2, centerY + 1, centerX + 4, centerY + 6, dark);
                break;
            case COLOR_GRADING:
                // The three sliders use fixed colors. The white knobs are 4 wide, wider than the
                // two-pixel tracks, and sit at a different height on each track, reaching ±7.
                guiGraphics.fill(centerX - 6, centerY - 5, centerX - 4, centerY + 6, alphaColor(0xFFFF6B7A, alpha));
                guiGraphics.fill(centerX - 1, centerY - 5, centerX + 1, centerY + 6, alphaColor(0xFF73D7FF, alpha));
                guiGraphics.fill(centerX + 4, centerY - 5, centerX + 6, centerY + 6, alphaColor(0xFFFFD66B, alpha));
                guiGraphics.fill(centerX - 7, centerY - 2, centerX - 3, centerY, white);
                guiGraphics.fill(centerX - 2, centerY + 2, centerX + 2, centerY + 4, white);
                guiGraphics.fill(centerX + 3, centerY - 4, centerX + 7, centerY - 2, white);
                break;
            case DEPTH_OF_FIELD:
                // Each corner bracket is made of two overlapping fills that share the 2x2 corner
                // square. The center mark covers columns and rows -1 to +1.
                guiGraphics.fill(centerX - 6, centerY - 6, centerX - 1, centerY - 4, accent);
                guiGraphics.fill(centerX - 6, centerY - 6, centerX - 4, centerY - 1, accent);
                guiGraphics.fill(centerX + 1, centerY - 6, centerX + 6, centerY - 4, accent);
                guiGraphics.fill(centerX + 4, centerY - 6, centerX + 6, centerY - 1, accent);
                guiGraphics.fill(centerX - 6, centerY + 4, centerX - 1, centerY + 6, accent);
                guiGraphics.fill(centerX - 6, centerY + 1, centerX - 4, centerY + 6, accent);
                guiGraphics.fill(centerX + 1, centerY + 4, centerX + 6, centerY + 6, accent);
                guiGraphics.fill(centerX + 4, centerY + 1, centerX + 6, centerY + 6, accent);
                guiGraphics.fill(centerX - 1, centerY - 1, centerX + 2, centerY + 2, white);
                break;
            case VIGNETTE:
                // The outer frame spans ±7 and its sides fill the rows between the top and bottom
                // bands. The dark 8x8 center comes before the white mark so the mark stays
                // visible.
                guiGraphics.fill(centerX - 7, centerY - 7, centerX + 7, centerY - 5, accent);
                guiGraphics.fill(centerX - 7, centerY + 5, centerX + 7, centerY + 7, accent);
                guiGraphics.fill(centerX - 7, centerY - 5, centerX - 5, centerY + 5, accent);
                guiGraphics.fill(centerX + 5, centerY - 5, centerX + 7, centerY + 5, accent);
                guiGraphics.fill(centerX - 4, centerY - 4, centerX + 4, centerY + 4, dark);
                guiGraphics.fill(centerX - 1, centerY - 1, centerX + 2, centerY + 2, white);
                break;
            case MOTION_BLUR:
                // Each streak is 8 wide and starts 2 pixels further right than the one above. The
                // arrowhead pieces on the right are drawn after the streaks.
                guiGraphics.fill(centerX - 7, centerY - 5, centerX + 1, centerY - 3, dark);
                guiGraphics.fill(centerX - 5, centerY - 1, centerX + 3, centerY + 1, accent);
                guiGraphics.fill(centerX - 3, centerY + 3, centerX + 5, centerY + 5, white);
                guiGraphics.fill(centerX + 1, centerY - 6, centerX + 4, centerY - 2, accent);
                guiGraphics.fill(centerX + 3, centerY - 3, centerX + 6, centerY + 1, white);
                guiGraphics.fill(centerX + 5, centerY, centerX + 7, centerY + 4, accent);
                break;
            case CAMERA_NOISE:
                // The squares alternate accent, white and dark in a loose grid and never overlap.
                // The last one reaches +7 on both axes.
                guiGraphics.fill(centerX - 6, centerY - 6, centerX - 3, centerY - 3, accent);
                guiGraphics.fill(centerX - 1, centerY - 5, centerX + 1, centerY - 3, white);
                guiGraphics.fill(centerX + 3, centerY - 6, centerX + 6, centerY - 3, dark);
                guiGraphics.fill(centerX - 4, centerY - 1, centerX - 1, centerY + 2, white);
                guiGraphics.fill(centerX + 2, centerY, centerX + 5, centerY + 3, accent);
                guiGraphics.fill(centerX - 6, centerY + 4, centerX - 3, centerY + 7, dark);
                guiGraphics.fill(centerX, centerY + 4, centerX + 2, centerY + 6, white);
                guiGraphics.fill(centerX + 4, centerY + 5, centerX + 7, centerY + 7, accent);
                break;
            case LOW_LIGHT_DESATURATION:
                // The layers are dark, white, accent, then a fixed gray. The gray goes last over
                // the right part of the white so the right edge shows gray, not accent.
                guiGraphics.fill(centerX - 5, centerY - 6, centerX + 2, centerY + 6, dark);
                guiGraphics.fill(centerX - 2, centerY - 5, centerX + 5, centerY + 5, white);
                guiGraphics.fill(centerX - 3, centerY - 4, centerX + 2, centerY + 4, accent);
                guiGraphics.fill(centerX + 2, centerY - 3, centerX + 5, centerY + 3, alphaColor(0xFF8C949E, alpha));
                break;
            case ADAPTIVE_PALETTE:
                // The top-row swatches and the first two of the middle row use fixed colors. Only
                // the last middle swatch (white) and the bottom dots follow the shared shades, and
                // only the bottom-right dot uses the accent.
                guiGraphics.fill(centerX - 6, centerY - 6, centerX - 2, centerY - 2, alphaColor(0xFFFF6B7A, alpha));
                guiGraphics.fill(centerX - 1, centerY - 6, centerX + 3, centerY - 2, alphaColor(0xFF73D7FF, alpha));
                guiGraphics.fill(centerX + 4, centerY - 6, centerX + 7, centerY - 2, alphaColor(0xFFFFD66B, alpha));
                guiGraphics.fill(centerX - 6, centerY - 1, centerX - 2, centerY + 3, alphaColor(0xFF9FF2B5, alpha));
                guiGraphics.fill(centerX - 1, centerY - 1, centerX + 3, centerY + 3, alphaColor(0xFFAA8FFF, alpha));
                guiGraphics.fill(centerX + 4, centerY - 1, centerX + 7, centerY + 3, white);
                guiGraphics.fill(centerX - 5, centerY + 5, centerX - 3, centerY + 7, white);
                guiGraphics.fill(centerX, centerY + 4, centerX + 2, centerY + 6, dark);
                guiGraphics.fill(centerX + 5, centerY + 5, centerX + 7, centerY + 7, accent);
                break;
            case PERFORMANCE_PRESETS:
                // The bars get taller from left to right: 4, 7 and 11 rows. Each bar has a
                // separately drawn cap above it, and the dark baseline at centerY + 6..+7 runs
                // under all three.
                guiGraphics.fill(centerX - 6, centerY + 2, centerX - 3, centerY + 6, accent);
                guiGraphics.fill(centerX - 1, centerY - 1, centerX + 2, centerY + 6, white);
                guiGraphics.fill(centerX + 4, centerY - 5, centerX + 7, centerY + 6, accent);
                guiGraphics.fill(centerX - 6, centerY + 6, centerX + 7, centerY + 7, dark);
                guiGraphics.fill(centerX - 5, centerY, centerX - 3, centerY + 2, white);
                guiGraphics.fill(centerX, centerY - 3, centerX + 2, centerY - 1, accent);
                guiGraphics.fill(centerX + 5, centerY - 7, centerX + 7, centerY - 5, white);
                break;
            case COMPATIBILITY_DIAGNOSTICS:
                // The order matters: the second dark fill covers the left part of the white
                // rectangle, leaving white only along its right and bottom edges. The small white
                // and accent squares are drawn last so they stay on top.
                guiGraphics.fill(centerX - 6, centerY - 5, centerX - 1, centerY + 1, accent);
                guiGraphics.fill(centerX - 4, centerY - 3, centerX + 1, centerY + 3, dark);
                guiGraphics.fill(centerX + 1, centerY - 1, centerX + 6, centerY + 5, white);
                guiGraphics.fill(centerX - 1, centerY - 3, centerX + 4, centerY + 3, dark);
                guiGraphics.fill(centerX - 5, centerY - 4, centerX - 2, centerY - 2, white);
                guiGraphics.fill(centerX + 2, centerY + 2, centerX + 5, centerY + 4, accent);
                break;
            case FPS_DIAGNOSTICS:
                // The dark baseline is drawn first. The graph segments alternate accent and white,
                // and the white spike at column 0 rises to centerY - 6.
                guiGraphics.fill(centerX - 7, centerY + 5, centerX + 7, centerY + 7, dark);
                guiGraphics.fill(centerX - 7, centerY + 1, centerX - 4, centerY + 3, accent);
                guiGraphics.fill(centerX - 4, centerY - 2, centerX - 2, centerY + 3, accent);
                guiGraphics.fill(centerX - 2, centerY + 1, centerX, centerY + 3, white);
                guiGraphics.fill(centerX, centerY - 6, centerX + 2, centerY + 3, white);
                guiGraphics.fill(centerX + 2, centerY, centerX + 4, centerY + 3, accent);
                guiGraphics.fill(centerX + 4, centerY - 3, centerX + 7, centerY - 1, accent);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the preset panel title, the selected preset's details and any pending apply message.
     * During a preset change it draws the old and new entries sliding and cross-fading.
     */
    private void renderPresetText(GuiGraphicsExtractor guiGraphics) {
        float panelAlpha = presetEntranceProgress();
        guiGraphics.centeredText(this.font, "Presets", this.width / 2, this.presetY + 6, alphaColor(0xFFFFFFFF, panelAlpha));
        // The clip box starts 17 px down so sliding text stays below the "Presets" title at +6. It
        // is inset 2 px on the other edges so it stays inside the panel border.
        guiGraphics.enableScissor(this.presetX + 2, this.presetY + 17, this.presetX + this.presetWidth - 2, this.presetY + this.presetHeight - 2);
        if (this.presetTransitionTicks > 0) {
            // The 12 here must match the presetTransitionTicks value set in cyclePreset, or the
            // slide ends early or jumps. Example: 6 ticks left gives progress 0.5.
            float progress = 1.0F - this.presetTransitionTicks / 12.0F;
            float eased = easeOutCubic(Mth.clamp(progress, 0.0F, 1.0F));
            // Slide distance is a quarter of the panel width, capped at 80 px. A 200 px panel
            // slides 50 px, a 400 px panel 80 px.
            int travel = Math.min(80, this.presetWidth / 4);
            // The new entry starts one travel distance away on the side of the cycle direction and
            // ends at 0. The old entry starts at 0 and leaves by the same distance in the opposite
            // direction. With direction +1 the new entry comes in from the right.
            int currentOffset = Math.round((1.0F - eased) * travel * this.presetTransitionDirection);
            int previousOffset = Math.round(-eased * travel * this.presetTransitionDirection);
            // The old and new alphas always add up to panelAlpha, so the cross-fade never flashes
            // brighter than the panel.
            drawPresetDetails(guiGraphics, previousPresetEntry(), previousOffset, panelAlpha * (1.0F - eased));
            drawPresetDetails(guiGraphics, selectedPresetEntry(), currentOffset, panelAlpha * eased);
        } else {
            drawPresetDetails(guiGraphics, selectedPresetEntry(), 0, panelAlpha);
        }
        guiGraphics.disableScissor();
        if (this.applyMessageTicks > 0) {
            guiGraphics.centeredText(this.font, this.applyMessage, this.width / 2, this.presetY + this.presetHeight + 28, 0xFFAAFFAA);
        }
    }

    private void drawPresetDetails(GuiGraphicsExtractor guiGraphics, ShinePresetLibrary.Entry preset, int xOffset, float alpha) {
        // A null entry draws nothing. This covers an empty preset list and a missing previous
        // entry.
        if (preset == null) {
            return;
        }
        boolean valid = preset.valid();
        // Invalid presets use red tones, and their description line shows the validation summary
        // instead.
        guiGraphics.centeredText(this.font, preset.name(), this.width / 2 + xOffset, this.presetY + 19, alphaColor(valid ? 0xFFFFF3C4 : 0xFFFFB3B3, alpha));
        String description = valid ? trimToWidth(preset.description(), this.presetWidth - 18) : trimToWidth(preset.validationSummary(), this.presetWidth - 18);
        guiGraphics.centeredText(this.font, description, this.width / 2 + xOffset, this.presetY + 33, alphaColor(valid ? 0xFFBDBDBD : 0xFFFF8F8F, alpha));

        String authorLine = presetAuthorLine(preset);
        if (!authorLine.isBlank()) {
            guiGraphics.centeredText(this.font, trimToWidth(authorLine, this.presetWidth - 18), this.width / 2 + xOffset, this.presetY + 47, alphaColor(0xFF9FAAB5, alpha));
        }
        // The yellow detail line appears only for invalid presets that have a non-blank detail.
        if (!valid && !preset.validationDetail().isBlank()) {
            guiGraphics.centeredText(this.font, trimToWidth(preset.validationDetail(), this.presetWidth - 18), this.width / 2 + xOffset, this.presetY + 61, alphaColor(0xFFFFD66B, alpha));
        }
    }

    /**
     * Built-in and local presets show only "By author", or nothing without an author. Other
     * sources and every invalid preset also show the source line. A null or blank author leaves
     * just the source.
     */
    private String presetAuthorLine(ShinePresetLibrary.Entry preset) {
        if (preset == null) {
            return "";
        }
        String source = presetSourceLine(preset);
        String author = preset.author() == null ? "" : preset.author().trim();
        if (!preset.valid()) {
            return author.isBlank() ? source : "By " + author + " | " + source;
        }
        if (preset.sourceKind() == ShinePresetLibrary.SourceKind.BUILT_IN || preset.sourceKind() == ShinePresetLibrary.SourceKind.LOCAL) {
            return author.isBlank() ? "" : "By " + author;
        }
        return author.isBlank() ? source : "By " + author + " | " + source;
    }

    private void renderCredit(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int x = creditX();
        int y = creditY();
        boolean hovered = isCreditHovered(mouseX, mouseY);
        creditHoverProgress = updateHoverProgress(creditHoverProgress, hovered);

        // Sends a burst of 6 particles on the first frame of a hover.
        if (hovered && !creditWasHovered) {
            spawnCreditParticles(6, 0.9F, false);
        }
        // While the hover lasts, 1–2 more particles are spawned every 4–8 ticks, timed by
        // nextCreditParticleTick.
        if (hovered && this.ticks >= nextCreditParticleTick) {
            spawnCreditParticles(1 + logoRandom.nextInt(2), 0.62F, false);
            nextCreditParticleTick = this.ticks + 4.0F + logoRandom.nextFloat() * 4.0F;
        }
        // This must be updated after the entry check above, or the entry burst would fire every
        // frame.
        creditWasHovered = hovered;

        int baseColor = hovered ? 0xFFFFF3C4 : 0xFFAAAAAA;
        float scale = footerHoverScale(creditHoverProgress);
        float centerX = x + this.font.width("Made by Quillfern") * 0.5F;
        float centerY = y + 5.0F;
        // Translate to the centre, scale, then translate back, so the text grows about its own
        // centre. Changing this order moves the text instead of scaling it in place.
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(centerX, centerY);
        guiGraphics.pose().scale(scale, scale);
        guiGraphics.pose().translate(-centerX, -centerY);
        drawFancyText(guiGraphics, "Made by Quillfern", x, y, mouseX, mouseY, baseColor);
        guiGraphics.pose().popMatrix();
        // The tooltip is drawn after popMatrix so it is not affected by the hover scale.
        if (hovered) {
            drawTooltipPanel(guiGraphics, "Quillfern's website", mouseX + 8, mouseY - 20);
        }
    }

    private void renderDiscordInvite(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int x = discordX();
        int y = discordY();
        boolean hovered = isDiscordHovered(mouseX, mouseY);
        discordHoverProgress = updateHoverProgress(discordHoverProgress, hovered);

        // The invite uses a 7-particle entry burst, then the same 4–8 tick trickle as the credit.
        if (hovered && !discordWasHovered) {
            spawnDiscordParticles(7, 0.9F, false);
        }
        if (hovered && this.ticks >= nextDiscordParticleTick) {
            spawnDiscordParticles(1 + logoRandom.nextInt(2), 0.62F, false);
            nextDiscordParticleTick = this.ticks + 4.0F + logoRandom.nextFloat() * 4.0F;
        }
        discordWasHovered = hovered;

        int textWidth = discordTextWidth();
        // The icon sits 8 px right of the text and 5 px higher. This matches discordWidth(): text
        // + 8 + 18.
        int logoX = x + textWidth + 8;
        int logoY = y - 5;
        int color = hovered ? 0xFFBFC8FF : 0xFFAAAAAA;
        float scale = footerHoverScale(discordHoverProgress);
        float centerX = x + discordWidth() * 0.5F;
        float centerY = y + 4.0F;
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(centerX, centerY);
        guiGraphics.pose().scale(scale, scale);
        guiGraphics.pose().translate(-centerX, -centerY);
        drawFancyText(guiGraphics, "Join the discord!", x, y, mouseX, mouseY, color);
        drawDiscordIcon(guiGraphics, logoX, logoY, hovered);
        guiGraphics.pose().popMatrix();
    }

    private void renderKofiSupport(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int x = kofiX();
        int y = kofiY();
        boolean hovered = isKofiHovered(mouseX, mouseY);
        kofiHoverProgress = updateHoverProgress(kofiHoverProgress, hovered);

        if (hovered && !kofiWasHovered) {
            spawnKofiParticles(7, 0.9F, false);
        }
        if (hovered && this.ticks >= nextKofiParticleTick) {
            spawnKofiParticles(1 + logoRandom.nextInt(2), 0.62F, false);
            nextKofiParticleTick = this.ticks + 4.0F + logoRandom.nextFloat() * 4.0F;
        }
        kofiWasHovered = hovered;

        // The text starts after the 18 px icon and an 8 px gap. This matches kofiWidth().
        int textX = x + 18 + 8;
        int logoY = y - 5;
        int color = hovered ? 0xFFFFC4CF : 0xFFAAAAAA;
        float scale = footerHoverScale(kofiHoverProgress);
        float centerX = x + kofiWidth() * 0.5F;
        float centerY = y + 4.0F;
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(centerX, centerY);
        guiGraphics.pose().scale(scale, scale);
        guiGraphics.pose().translate(-centerX, -centerY);
        drawKofiIcon(guiGraphics, x, logoY, hovered);
        drawFancyText(guiGraphics, "Support me on Ko-fi", textX, y, mouseX, mouseY, color);
        guiGraphics.pose().popMatrix();
    }

    /**
     * The scale is 1 plus 0.08 times the eased progress. An eased value of 0.5 gives 1.04.
     */
    private float footerHoverScale(float progress) {
        return 1.0F + easeOutCubic(progress) * 0.08F;
    }

    /**
     * The particle area covers the credit text, from 4 px above it, 16 px tall. A click burst uses
     * larger spread values than a hover.
     */
    private void spawnCreditParticles(int count, float force, boolean clickBurst) {
        int x = creditX();
        int y = creditY();
        spawnIconParticles(
                x,
                y - 4,
                this.font.width("Made by Quillfern"),
                16.0F,
                LOGO_PARTICLE_TEXTURE,
                33,
                count,
                force,
                clickBurst,
                clickBurst ? 6.0F : 4.5F,
                clickBurst ? 6.0F : 3.8F
        );
    }

    private void spawnDiscordParticles(int count, float force, boolean clickBurst) {
        int x = discordX();
        int y = discordY();
        spawnIconParticles(
                x,
                y - 7,
                discordWidth(),
                20.0F,
                DISCORD_TEXTURE,
                16,
                count,
                force,
                clickBurst,
                clickBurst ? 5.0F : 3.8F,
                clickBurst ? 5.5F : 3.2F
        );
    }

    private void spawnKofiParticles(int count, float force, boolean clickBurst) {
        int x = kofiX();
        int y = kofiY();
        spawnIconParticles(
                x,
                y - 7,
                kofiWidth(),
                20.0F,
                KOFI_TEXTURE,
                16,
                count,
                force,
                clickBurst,
                clickBurst ? 5.0F : 3.8F,
                clickBurst ? 5.5F : 3.2F
        );
    }

    private void drawDiscordIcon(GuiGraphicsExtractor guiGraphics, int x, int y, boolean hovered) {
        if (hovered) {
            // The glow alpha oscillates over 0.22 ± 0.08, so between 0.14 and 0.30.
            float pulse = 0.22F + Mth.sin(this.ticks * 0.22F) * 0.08F;
            guiGraphics.fill(x - 3, y - 3, x + 18 + 3, y + 18 + 3, alphaColor(0xFF5865F2, pulse));
        }
        // The 16×16 texture is stretched to 18×18 to fill the icon slot.
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DISCORD_TEXTURE, x, y, 0.0F, 0.0F, 18, 18, 16, 16, 16, 16);
    }

    private void drawKofiIcon(GuiGraphicsExtractor guiGraphics, int x, int y, boolean hovered) {
        if (hovered) {
            float pulse = 0.22F + Mth.sin(this.ticks * 0.22F) * 0.08F;
            guiGraphics.fill(x - 3, y - 3, x + 18 + 3, y + 18 + 3, alphaColor(0xFFFF5E5B, pulse));
        }
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, KOFI_TEXTURE, x, y, 0.0F, 0.0F, 18, 18, 16, 16, 16, 16);
    }

    private int creditX() {
        return (this.width - this.font.width("Made by Quillfern")) / 2;
    }

    private int creditY() {
        // Keeps the footer at least 8 px from the top on very short windows.
        return Math.max(8, this.height - 18);
    }

    private boolean isCreditHovered(int mouseX, int mouseY) {
        int x = creditX();
        int y = creditY();
        return isInside(mouseX, mouseY, x - 3, y - 3, this.font.width("Made by Quillfern") + 6, 16);
    }

    private int kofiX() {
        // Fixed 42 px from the left edge, mirroring the invite's 42 px from the right edge.
        return 42;
    }

    private int kofiY() {
        int y = Math.max(8, this.height - 18);
        // When the window is narrower than this link plus the credit text plus 48 px margin, the
        // link is lifted 12 px so it does not collide with the centred credit.
        if (this.width < kofiWidth() + this.font.width("Made by Quillfern") + 48) {
            y -= 12;
        }
        return y;
    }

    private int kofiWidth() {
        return 18 + 8 + this.font.width("Support me on Ko-fi");
    }

    private boolean isKofiHovered(int mouseX, int mouseY) {
        int x = kofiX();
        int y = kofiY();
        // The hit box is padded 4 px on each side and starts 7 px above the text. At 20 px tall it
        // covers the 18 px icon drawn 5 px higher.
        return isInside(mouseX, mouseY, x - 4, y - 7, kofiWidth() + 8, 20);
    }

    private int discordX() {
        // Clamped to 8 so a very narrow window does not push the link off the left edge.
        return Math.max(8, this.width - discordWidth() - 42);
    }

    private int discordY() {
        int y = Math.max(8, this.height - 18);
        if (this.width < discordWidth() + this.font.width("Made by Quillfern") + 48) {
            y -= 12;
        }
        return y;
    }

    private int discordWidth() {
        return discordTextWidth() + 8 + 18;
    }

    private int discordTextWidth() {
        return this.font.width("Join the discord!");
    }

    private boolean isDiscordHovered(int mouseX, int mouseY) {
        int x = discordX();
        int y = discordY();
        return isInside(mouseX, mouseY, x - 4, y - 7, discordWidth() + 8, 20);
    }

    private void drawFancyText(GuiGraphicsExtractor guiGraphics, String text, int x, int y, int mouseX, int mouseY, int baseColor) {
        // The client's font: a page reopened by createLastVisited draws this through a root
        // screen that was never opened.
        Font font = Minecraft.getInstance().font;
        // The glint sweeps from 30 px before the text to 30 px past its end at 2 px per tick, then
        // wraps. For 100 px of text that is a 160 px cycle, or 80 ticks.
        float glint = (this.ticks * 2.0F) % (font.width(text) + 60.0F) - 30.0F;
        // Mouse highlighting fades out linearly and is gone once the cursor is 22 px or more above
        // or below the text line.
        float mouseStrength = 1.0F - Mth.clamp(Math.abs(mouseY - y) / 22.0F, 0.0F, 1.0F);
        int currentX = x;
        // Walks by code point so a surrogate pair is measured and drawn as one glyph.
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            String glyph = Character.toString(codePoint);
            int glyphWidth = font.width(glyph);
            float center = currentX + glyphWidth * 0.5F;
            // Brightness never drops below 0.62. It reaches 1.0 at the glint centre and falls off
            // over 22 px; the mouse falloff is 26 px.
            float moving = 0.62F + Mth.clamp(1.0F - Math.abs(center - glint) / 22.0F, 0.0F, 1.0F) * 0.38F;
            float hovered = 0.62F + Mth.clamp(1.0F - Math.abs(center - mouseX) / 26.0F, 0.0F, 1.0F) * 0.38F * mouseStrength;
            float brightness = Math.max(moving, hovered);
            guiGraphics.text(font, glyph, currentX, y, scaleRgb(baseColor, brightness));
            currentX += glyphWidth;
            offset += Character.charCount(codePoint);
        }
    }

    private Button addAnimatedButton(Component label, Button.OnPress onPress, int x, int y, int width, int height, int delayTicks) {
        Button button = addRenderableWidget(Button.builder(label, onPress).bounds(x, y, width, height).build());
        this.animatedButtons.add(new AnimatedButton(button, x, y, delayTicks));
        return button;
    }

    private Button addFeatureButton(Component label, Button.OnPress onPress, int x, int y, int width, int height, IconKind icon, int accentColor, int delayTicks) {
        Button button = addAnimatedButton(label, onPress, x, y, width, height, delayTicks);
        this.featureButtons.add(new FeatureButton(button, icon, accentColor));
        return button;
    }

    private void addFeatureToggle(Button featureButton, ToggleKind kind, boolean leftSide, int accentColor, int delayTicks) {
        // Toggles are 42 px wide and sit 8 px from the feature button, on the left or the right.
        // They share its row and height.
        int x = leftSide ? featureButton.getX() - 42 - 8 : featureButton.getX() + featureButton.getWidth() + 8;
        Button button = addAnimatedButton(Component.literal(toggleLabel(kind)), toggle -> toggleFeature(kind), x, featureButton.getY(), 42, featureButton.getHeight(), delayTicks);
        this.featureToggles.add(new FeatureToggle(button, kind, accentColor));
    }

    private void updateAnimatedButtons() {
        for (AnimatedButton animated : this.animatedButtons) {
            float progress = widgetEntranceProgress(animated.delayTicks());
            Button button = animated.button();
            button.setX(animated.targetX());
            // Buttons rise from 16 px below their stored target and fade in. Position is reset
            // from the target every update, so moving a button elsewhere is overwritten.
            button.setY(animated.targetY() + Math.round((1.0F - progress) * 16.0F));
            button.setAlpha(progress);
        }
    }

    /**
     * Re-derives enabled state, labels and visibility from the current stack and selection. Every
     * button is null-checked because only the ones that were created are touched.
     */
    private void refreshLandingControls() {
        boolean hasStack = hasValidPresetStack();
        if (this.applyPresetButton != null) {
            this.applyPresetButton.active = hasStack;
            this.applyPresetButton.setMessage(Component.literal("Apply Stack"));
        }
        if (this.undoPresetApplyButton != null) {
            this.undoPresetApplyButton.active = ShinePresetStateManager.canUndoLastApply();
            this.undoPresetApplyButton.setMessage(Component.literal(this.presetStudioMode ? "Undo" : "Undo Apply"));
        }
        if (this.clearPresetStackButton != null) {
            this.clearPresetStackButton.active = hasRemovablePresetStack();
            this.clearPresetStackButton.setMessage(Component.literal(this.presetStudioMode ? "Clear" : "Clear Added"));
        }
        if (this.presetExclusionsButton != null) {
            ShinePresetLibrary.Entry selected = selectedPresetEntry();
            int excludedCount = ShinePresetStateManager.excludedFeatureCount(selected);
            this.presetExclusionsButton.active = ShinePresetStateManager.canExcludeFeatures(selected);
            this.presetExclusionsButton.setMessage(Component.literal(excludedCount <= 0 ? "Imported Features: All" : "Excluded Features: " + excludedCount));
        }
        boolean editLayerSelected = ShinePresetStateManager.isEditLayer(selectedPresetEntry());
        if (this.renameEditLayerButton != null) {
            this.renameEditLayerButton.active = editLayerSelected;
            if (this.presetStudioMode) {
                // Outside studio mode the edit-layer buttons stay visible and are only disabled.
                this.renameEditLayerButton.visible = editLayerSelected;
            }
        }
        if (this.deleteEditLayerButton != null) {
            this.deleteEditLayerButton.active = editLayerSelected;
            if (this.presetStudioMode) {
                this.deleteEditLayerButton.visible = editLayerSelected;
            }
        }
        for (FeatureToggle toggle : this.featureToggles) {
            toggle.button().setMessage(Component.literal(toggleLabel(toggle.kind())));
        }
        if (this.toggleAllFeaturesButton != null) {
            this.toggleAllFeaturesButton.setMessage(Component.literal(bulkToggleButtonLabel()));
        }
    }

    private void cyclePreset(int direction) {
        if (direction == 0 || this.presetEntries.isEmpty()) {
            return;
        }
        this.previousPreset = this.selectedPreset;
        // floorMod wraps both ways. With 5 entries, stepping -1 from index 0 lands on 4.
        this.selectedPreset = Math.floorMod(this.selectedPreset + direction, this.presetEntries.size());
        this.presetTransitionDirection = direction > 0 ? 1 : -1;
        this.presetTransitionTicks = 12;
        this.presetSelectionPulseTicks = 10;
    }

    private void applySelectedPreset() {
        if (!hasValidPresetStack()) {
            return;
        }
        // Passes an immutable snapshot, so later changes to presetStack do not reach the state
        // manager.
        ShinePresetStateManager.saveAndApplyStack(List.copyOf(presetStack));
        // Order matters. Chunks are rebuilt for the new settings, then entries and the stack are
        // reread from the manager, then the controls are refreshed from that fresh stack.
        rebuildChunks();
        reloadPresetEntries();
        refreshLandingControls();
        showLandingMessage("Applied Stack");
    }

    private void undoLastPresetApply() {
        if (!ShinePresetStateManager.undoLastApply()) {
            showLandingMessage("Nothing to undo");
            refreshLandingControls();
            return;
        }
        rebuildChunks();
        reloadPresetEntries();
        refreshLandingControls();
        showLandingMessage("Restored previous settings");
    }

    /**
     * Locally the base preset stays as the only stack entry, while an empty list is persisted
     * without applying anything.
     */
    private void clearPresetStack() {
        presetStack.clear();
        presetStack.add(ShinePresetLibrary.basePreset());
        ShinePresetStateManager.persistStackWithoutApplying(List.of());
        refreshLandingControls();
    }

    private void openRenameEditLayerScreen() {
        ShinePresetLibrary.Entry entry = selectedPresetEntry();
        if (!ShinePresetStateManager.isEditLayer(entry)) {
            showLandingMessage("Select an edit layer first");
            return;
        }
        Minecraft.getInstance().gui.setScreen(new RenameEditLayerScreen(this, entry.id(), entry.name()));
    }

    private void openDeleteEditLayerScreen() {
        ShinePresetLibrary.Entry entry = selectedPresetEntry();
        if (!ShinePresetStateManager.isEditLayer(entry)) {
            showLandingMessage("Select an edit layer first");
            return;
        }
        // Tells the delete dialog whether this layer is currently part of the stack.
        boolean applied = presetStack.stream().anyMatch(stackEntry -> entry.id().equals(stackEntry.id()));
        Minecraft.getInstance().gui.setScreen(new DeleteEditLayerScreen(this, entry.id(), entry.name(), applied));
    }

    private void openPresetFeatureExclusions() {
        ShinePresetLibrary.Entry entry = selectedPresetEntry();
        if (!ShinePresetStateManager.canExcludeFeatures(entry)) {
            showLandingMessage("This preset has no selectable features");
            return;
        }
        Minecraft.getInstance().gui.setScreen(new PresetFeatureExclusionsScreen(this, entry));
    }

    private void openPresetFolder() {
        try {
            // Creates the folder first so the opened URI points at an existing directory. This
            // call succeeds if the folder already exists.
            Files.createDirectories(PRESET_DIR);
            Util.getPlatform().openUri(PRESET_DIR.toAbsolutePath().normalize().toUri().toString());
        } catch (IOException exception) {
            BloomMod.LOGGER.warn("Could not open the Shine preset folder", exception);
            showLandingMessage("Could not open preset folder");
        }
    }

    private void reloadPresetEntries() {
        // The selection is remembered by id because reloading can reorder or remove entries. The
        // old index, clamped into the new range, is passed along with it.
        ShinePresetLibrary.Entry selectedEntry = selectedPresetEntry();
        String selectedId = selectedEntry == null ? "" : selectedEntry.id();
        clearPresetPreviewTextures();
        this.presetEntries.clear();
        this.presetEntries.addAll(ShinePresetStateManager.availableEntries(PRESET_DIR));
        this.presetStack.clear();
        this.presetStack.addAll(ShinePresetStateManager.currentStack(this.presetEntries));

        // With no entries both indices reset to 0. The details drawing then relies on
        // selectedPresetEntry() handling an empty list.
        if (this.presetEntries.isEmpty()) {
            this.selectedPreset = 0;
            this.previousPreset = 0;
            return;
        }

        this.selectedPreset = presetEntryIndex(selectedId, Mth.clamp(this.selectedPreset, 0, this.presetEntries.size() - 1));
        this.previousPreset = Mth.clamp(this.previousPreset, 0, this.presetEntries.size() - 1);
    }

    /**
     * True only when the stack holds at least one non-null, valid entry that is not the base
     * preset. Clearing a stack holding just the base preset has nothing to remove.
     */
    private boolean hasRemovablePresetStack() {
        for (ShinePresetLibrary.Entry entry : this.presetStack) {
            if (entry == null || !entry.valid() || ShinePresetLibrary.isBasePreset(entry)) {
                continue;
            }
            return true;
        }
        return false;
    }
	private record PresetExportResult(Path jsonPath, Path packagePath) {
	}

	private record ZipPayload(String name, byte[] data) {
	}

	/**
	 * The list is refilled in place because presetStack is final and shared by the screen.
	 */
	private void normalizePresetStack() {
		List<ShinePresetLibrary.Entry> normalized = ShinePresetLibrary.withBasePresetAtBottom(presetStack);
		presetStack.clear();
		presetStack.addAll(normalized);
	}

	/**
	 * Drops are kept at or above the base preset's position. Without a base, the index may equal
	 * size(), which means append.
	 */
	private int clampPresetDropIndexToBase(int dropIndex) {
		for (int i = 0; i < presetStack.size(); i++) {
			if (ShinePresetLibrary.isBasePreset(presetStack.get(i))) {
				return Math.min(dropIndex, i);
			}
		}
		return Mth.clamp(dropIndex, 0, presetStack.size());
	}

	private int presetEntryIndex(String id, int fallback) {
		if (id != null && !id.isBlank()) {
			for (int i = 0; i < presetEntries.size(); i++) {
				if (id.equals(presetEntries.get(i).id())) {
					return i;
				}
			}
		}
		// An unknown or blank id falls back to the clamped index. With no entries this returns 0,
		// which is not a valid index.
		return Mth.clamp(fallback, 0, Math.max(0, presetEntries.size() - 1));
	}

	private ShinePresetLibrary.Entry selectedPresetEntry() {
		if (presetEntries.isEmpty()) {
			return null;
		}
		// Stored indices can be out of range after a reload, so they are clamped on read.
		int index = Mth.clamp(this.selectedPreset, 0, presetEntries.size() - 1);
		return presetEntries.get(index);
	}

	private ShinePresetLibrary.Entry previousPresetEntry() {
		if (presetEntries.isEmpty()) {
			return null;
		}
		int index = Mth.clamp(this.previousPreset, 0, presetEntries.size() - 1);
		return presetEntries.get(index);
	}

	private String selectedPresetName() {
		ShinePresetLibrary.Entry preset = selectedPresetEntry();
		return preset == null ? "None" : preset.name();
	}

	private void showLandingMessage(String message) {
		this.applyMessage = message;
		this.applyMessageTicks = 50;
	}

	private PresetExportResult exportPreset(String name, String author, String description,
		ExportPresetOptions options) throws IOException {
		// Null options export with defaults and no preview images.
		ExportPresetOptions exportOptions = options == null ? ExportPresetOptions.defaults(List.of()) : options;
		String presetName = name == null || name.isBlank() ? "Shine Preset" : name.trim();
		String presetAuthor = author == null ? "" : author.trim();
		String safeBaseName = safePresetBaseName(presetName);
		JsonObject exportedSections = selectedPresetOverrides(ShinePresetStateManager.currentOverridesForExport(), exportOptions);
		// This throws before any directory or file is created, so a rejected export leaves the
		// disk untouched.
		if (exportedSections.size() == 0) {
			throw new IOException("None of the selected settings differ from the preset stack below Your Edits.");
		}

		Files.createDirectories(PRESET_DIR);
		List<String> imageIds = installPresetPreviewImages(safeBaseName, exportOptions.imageFiles());
		JsonObject preset = new JsonObject();
		preset.addProperty("schema", "shine-preset-v2");
		preset.addProperty("name", presetName);
		if (!presetAuthor.isBlank()) {
			preset.addProperty("author", presetAuthor);
		}
		preset.addProperty("description", description == null ? "" : description.trim());
		addStringArray(preset, "images", imageIds);
		addStringArray(preset, "changes", exportChangeLabels(exportedSections));
		for (String section : exportedSections.keySet()) {
			preset.add(section, exportedSections.get(section).deepCopy());
		}
		Path jsonPath = PRESET_DIR.resolve(safeBaseName + ".json");
		ShineAtomicFiles.writeUtf8(jsonPath, writer -> GSON.toJson(preset, writer));
		Path packagePath = PRESET_DIR.resolve(safeBaseName + ".zip");
		writePresetPackage(packagePath, safeBaseName, preset, imageIds);
		return new PresetExportResult(jsonPath, packagePath);
	}

	private void exportPresetWithDialog(String name, String author, String description,
		ExportPresetOptions options) throws IOException {
		PresetExportResult result = exportPreset(name, author, description, options);
		// Entries are reloaded before the dialog opens, so the new preset appears and stays in
		// PRESET_DIR even if the save is cancelled.
		reloadPresetEntries();
		refreshLandingControls();
		showLandingMessage("Choose Save Location");
		NativeFileDialogs.saveFile("Export Shine Preset", result.packagePath(),
				"Shine preset package (*.zip)", "*.zip")
			.thenAccept(selection -> Minecraft.getInstance().execute(() -> {
			if (selection.isEmpty()) {
				showLandingMessage("Export Cancelled");
				return;
			}
			try {
				Path target = ensureZipExtension(selection.get());
				// toAbsolutePath makes sure a bare file name still has a parent directory.
				Files.createDirectories(target.toAbsolutePath().getParent());
				// Choosing the internal package itself as the target needs no copy.
				if (!samePath(result.packagePath(), target)) {
					Files.copy(result.packagePath(), target, StandardCopyOption.REPLACE_EXISTING);
				}
				showLandingMessage("Exported Preset");
			} catch (Exception exception) {
				BloomMod.LOGGER.error("Failed to copy exported Shine preset.", exception);
				showLandingMessage("Export Failed");
			}
			}));
	}

	private static List<String> installPresetPreviewImages(String safeBaseName, List<Path> imageFiles)
		throws IOException {
		if (imageFiles == null || imageFiles.isEmpty()) {
			return List.of();
		}
		Path imageDir = PRESET_DIR.resolve(safeBaseName + "_images");
		Files.createDirectories(imageDir);
		List<String> imageIds = new ArrayList<>();
		int index = 1;
		for (Path imageFile : imageFiles) {
			// At most 5 images are kept. Skipped files do not use up an index, so names stay
			// consecutive: preview_01.png, preview_02.jpg.
			if (imageIds.size() >= 5) {
				break;
			}
			if (imageFile == null || !Files.isRegularFile(imageFile)) {
				continue;
			}
			String extension = presetImageExtension(imageFile);
			if (extension == null) {
				continue;
			}
			// Locale.ROOT keeps ASCII digits. For example, index 3 with ".jpeg" gives
			// "preview_03.jpeg".
			String fileName = String.format(Locale.ROOT, "preview_%02d%s", index++, extension);
			Path target = imageDir.resolve(fileName);
			Files.copy(imageFile, target, StandardCopyOption.REPLACE_EXISTING);
			imageIds.add(safeBaseName + "_images/" + fileName);
		}
		return List.copyOf(imageIds);
	}

	private static String presetImageExtension(Path path) {
		if (path == null || path.getFileName() == null) {
			return null;
		}
		// The check ignores letter case, and the returned extension is always lowercase:
		// "Shot.PNG" gives ".png".
		String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
		if (fileName.endsWith(".png")) {
			return ".png";
		}
		if (fileName.endsWith(".jpg")) {
			return ".jpg";
		}
		if (fileName.endsWith(".jpeg")) {
			return ".jpeg";
		}
		return null;
	}

	private static void writePresetPackage(Path packagePath, String safeBaseName, JsonObject preset,
		List<String> imageIds) throws IOException {
		// Files.newOutputStream truncates an existing package with the same base name.
		try (OutputStream outputStream = Files.newOutputStream(packagePath);
			ZipOutputStream zip = new ZipOutputStream(outputStream)) {
			zip.putNextEntry(new ZipEntry(safeBaseName + ".json"));
			byte[] presetBytes = GSON.toJson(preset).getBytes(StandardCharsets.UTF_8);
			zip.write(presetBytes);
			zip.closeEntry();
			for (String imageId : imageIds) {
				// Each image is resolved against PRESET_DIR. Ids that point outside it, or files
				// that no longer exist, are skipped rather than failing the package.
				Path imagePath = PRESET_DIR.resolve(imageId).toAbsolutePath().normalize();
				if (!imagePath.startsWith(PRESET_DIR.toAbsolutePath().normalize())
					|| !Files.isRegularFile(imagePath)) {
					continue;
				}
				// The entry name is the same relative id stored in the preset's "images" array, so
				// the zip layout matches PRESET_DIR.
				zip.putNextEntry(new ZipEntry(imageId.replace('\\', '/')));
				Files.copy(imagePath, zip);
				zip.closeEntry();
			}
		}
	}

	private static void addStringArray(JsonObject root, String key, List<String> values) {
		// Blank values are dropped and the rest trimmed. The key is left out entirely when nothing
		// remains.
		if (values == null || values.isEmpty()) {
			return;
		}
		JsonArray array = new JsonArray();
		for (String value : values) {
			if (value != null && !value.isBlank()) {
				array.add(value.trim());
			}
		}
		if (array.size() > 0) {
			root.add(key, array);
		}
	}

	private static JsonObject selectedPresetOverrides(JsonObject localOverrides,
		ExportPresetOptions options) {
		JsonObject source = localOverrides == null ? new JsonObject() : localOverrides;
		JsonObject selected = new JsonObject();
		copySelectedPresetSection(source, selected, "bloom", options.includeBloom());
		// Bloom masks are exported whenever bloom is included, even if the masks option is off.
		copySelectedPresetSection(source, selected, "bloomMasks", options.includeBloom() || options.includeBloomMasks());
		copySelectedPresetSection(source, selected, "rimLight", options.includeRimLight());
		copySelectedPresetSection(source, selected, "shading", options.includeShading());
		copySelectedPresetSection(source, selected, "coloredLight", options.includeColoredLight());
		// A deep copy is taken because sectionObject may return the live section of the overrides
		// object. When a key appears both here and in the merged effects, the effects value
		// replaces it.
		JsonObject flatExperimental = sectionObject(source, "experimental").deepCopy();
		JsonObject effects = sectionObject(source, "effects");
		if (effects.size() > 0) {
			JsonObject domainSettings = ExperimentalConfigDomains.mergeSettings(effects);
			for (String key : domainSettings.keySet()) {
				flatExperimental.add(key, domainSettings.get(key).deepCopy());
			}
		}
		JsonObject experimental = selectedExperimentalSettings(flatExperimental, options);
		if (experimental.size() > 0) {
			// Selected settings are always written back under "effects", split by domain, never
			// under "experimental". Domains left empty are removed.
			JsonObject selectedEffects = ExperimentalConfigDomains.splitSettings(experimental);
			// The key set is copied first so domains can be removed while iterating.
			for (String domain : List.copyOf(selectedEffects.keySet())) {
				if (selectedEffects.getAsJsonObject(domain).entrySet().isEmpty()) {
					selectedEffects.remove(domain);
				}
			}
			selected.add("effects", selectedEffects);
		}
		return selected;
	}

	private static void copySelectedPresetSection(JsonObject source, JsonObject target, String section,
		boolean included) {
		if (!included || source == null || target == null) {
			return;
		}
		JsonElement value = source.get(section);
		// Only non-empty JSON objects are exported. Missing, empty or non-object sections are left
		// out.
		if (value != null && value.isJsonObject() && value.getAsJsonObject().size() > 0) {
			target.add(section, value.deepCopy());
		}
	}

	private static JsonObject sectionObject(JsonObject root, String key) {
		JsonElement value = root == null ? null : root.get(key);
		// The fallback object is detached from root, so anything added to it is not stored back.
		return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
	}

	private static List<String> exportChangeLabels(JsonObject sections) {
		List<String> changes = new ArrayList<>();
		if (sections.has("bloom")) {
			changes.add("Bloom");
		}
		if (sections.has("bloomMasks")) {
			changes.add("Bloom masks");
		}
		if (sections.has("rimLight")) {
			changes.add("Rim light");
		}
		if (sections.has("shading")) {
			changes.add("Shading");
		}
		if (sections.has("coloredLight")) {
			changes.add("Colored lighting");
		}
		// Either key produces the single "Shine effects" label.
		if (sections.has("experimental") || sections.has("effects")) {
			changes.add("Shine effects");
		}
		return List.copyOf(changes);
	}

	private static JsonObject selectedExperimentalSettings(JsonObject source, ExportPresetOptions options) {
		if (!options.includesAnyExperimental()) {
			return new JsonObject();
		}
		JsonObject selected = new JsonObject();
		// When every group is selected, keys are copied without classification.
		boolean allExperimental = options.includesAllExperimentalGroups();
		for (String key : source.keySet()) {
			if (allExperimental || experimentalKeySelected(key, options)) {
				JsonElement value = source.get(key);
				if (value != null) {
					selected.add(key, value.deepCopy());
				}
			}
		}
		return selected;
	}

	/**
	 * Keys are matched by lowercase substring, group by group in a fixed order, and the first
	 * selected group that matches exports the key. For example, with fog off and weather on,
	 * "fogFxRainDensity" is still exported through the weather group.
	 */
	private static boolean experimentalKeySelected(String key, ExportPresetOptions options) {
		String normalized = key.toLowerCase(Locale.ROOT);
		if (normalized.equals("enabled")) {
			return options.includesAnyExperimental();
		}
		// Water reflection keys are decided by world settings alone, before any later group can
		// claim them.
		if (normalized.contains("waterreflection")) {
			return options.includeWorldSettings();
		}
		boolean matchedKnownGroup = false;
		// This word list must stay in step with matchesWorldSettingsKey. The same holds for each
		// inline list below and its matches helper, or a key could be exported by one check and
		// blocked by the other.
		if (options.includeWorldSettings() && (normalized.contains("biomevisual")
			|| normalized.contains("sky")
			|| normalized.contains("cloud")
			|| normalized.contains("haze")
			|| normalized.contains("veil")
			|| normalized.contains("star")
			|| normalized.contains("moon")
			|| normalized.contains("sun")
			|| normalized.contains("godray")
			|| normalized.contains("rainbow")
			|| normalized.contains("aurora")
			|| normalized.contains("heatdistortion")
			|| normalized.contains("caustic")
			|| normalized.contains("chunksfade")
			|| normalized.contains("shorefoam")
			|| normalized.contains("foliagepixelwind"))) {
			return true;
		}
		// Matches from groups that are not selected are still recorded so the catch-all at the end
		// will not export them. With fog off, "fogFxDensity" is dropped, while an unknown key like
		// "glowTint" is kept whenever any experimental group is selected.
		matchedKnownGroup |= matchesWorldSettingsKey(normalized);
		if (options.includeFogFx() && normalized.contains("fogfx")) {
			return true;
		}
		matchedKnownGroup |= normalized.contains("fogfx");
		if (options.includeMist() && normalized.contains("mist")) {
			return true;
		}
		matchedKnownGroup |= normalized.contains("mist");
		if (options.includeLavaParticles() && (normalized.contains("lava") || normalized.contains("ember")
			|| normalized.contains("ash"))) {
			return true;
		}
		matchedKnownGroup |= normalized.contains("lava") || normalized.contains("ember") || normalized.contains("ash");
		if (options.includeWeather() && (normalized.contains("weather") || normalized.contains("rain")
			|| normalized.contains("drizzle") || normalized.contains("puddle"))) {
			return true;
		}
		matchedKnownGroup |= normalized.contains("weather") || normalized.contains("rain")
			|| normalized.contains("drizzle") || normalized.contains("puddle");
		if (options.includePassiveParticles() && (normalized.contains("leafgust")
			|| normalized.contains("fallingleaf")
			|| normalized.contains("fallingleaves")
			|| normalized.contains("pollen")
			|| normalized.contains("firefly")
			|| normalized.contains("bird")
			|| normalized.contains("butterfly")
			|| normalized.contains("goose")
			|| normalized.contains("tumbleweed")
			|| normalized.contains("cavedust")
			|| normalized.contains("worldambience"))) {
			return true;
		}
		matchedKnownGroup |= matchesPassiveParticleKey(normalized);
		if (options.includeInteractive() && (normalized.contains("interactive")
			|| normalized.contains("litter")
			|| normalized.contains("lilypad")
			|| normalized.contains("duckweed")
			|| normalized.contains("algae")
			|| normalized.contains("flower")
			|| normalized.contains("petal")
			|| normalized.contains("pebble")
			|| normalized.contains("branch")
			|| normalized.contains("stick")
			|| normalized.contains("shell"))) {
			return true;
		}
		matchedKnownGroup |= matchesInteractiveKey(normalized);
		if (options.includeBiomeOverrides() && normalized.contains("biome")) {
			return true;
		}
		matchedKnownGroup |= normalized.contains("biome");
		if (options.includeCameraEffects() && (normalized.contains("camera") || normalized.contains("film")
			|| normalized.contains("grain") || normalized.contains("vignette")
			|| normalized.contains("depthoffield") || normalized.contains("motionblur")
			|| normalized.contains("saturation"))) {
			return true;
		}
		matchedKnownGroup |= matchesCameraEffectsKey(normalized);
		// Keys outside every known group go along with any experimental selection.
		return options.includesAnyExperimental() && !matchedKnownGroup;
	}

	private static boolean matchesWorldSettingsKey(String normalized) {
		return normalized.contains("biomevisual") || normalized.contains("sky") || normalized.contains("cloud")
			|| normalized.contains("haze") || normalized.contains("veil") || normalized.contains("star")
			|| normalized.contains("moon") || normalized.contains("sun") || normalized.contains("godray")
			|| normalized.contains("rainbow") || normalized.contains("aurora")
			|| normalized.contains("heatdistortion") || normalized.contains("caustic")
			|| normalized.contains("chunksfade") || normalized.contains("shorefoam")
			|| normalized.contains("foliagepixelwind");
	}

	private static boolean matchesPassiveParticleKey(String normalized) {
		return normalized.contains("leafgust") || normalized.contains("fallingleaf")
			|| normalized.contains("fallingleaves") || normalized.contains("pollen") || normalized.contains("firefly")
			|| normalized.contains("bird") || normalized.contains("butterfly") || normalized.contains("goose")
			|| normalized.contains("tumbleweed") || normalized.contains("cavedust")
			|| normalized.contains("worldambience");
	}

	private static boolean matchesInteractiveKey(String normalized) {
		return normalized.contains("interactive") || normalized.contains("litter") || normalized.contains("lilypad")
			|| normalized.contains("duckweed") || normalized.contains("algae") || normalized.contains("flower")
			|| normalized.contains("petal") || normalized.contains("pebble") || normalized.contains("branch")
			|| normalized.contains("stick") || normalized.contains("shell");
	}

	private static boolean matchesCameraEffectsKey(String normalized) {
		return normalized.contains("camera") || normalized.contains("film") || normalized.contains("grain")
			|| normalized.contains("vignette") || normalized.contains("depthoffield")
			|| normalized.contains("motionblur") || normalized.contains("saturation");
	}

	private void openImportPresetDialog() {
		// This falls back to the config directory while the preset folder has not been created
		// yet.
		Path origin = Files.isDirectory(PRESET_DIR) ? PRESET_DIR : FabricLoader.getInstance().getConfigDir();
		showLandingMessage("Choose Preset File");
		NativeFileDialogs.openFile("Import Shine Preset", origin,
				"Shine preset (*.json, *.zip)", "*.json", "*.zip")
			.thenAccept(selection -> Minecraft.getInstance().execute(() -> {
			if (selection.isEmpty()) {
				showLandingMessage("Import Cancelled");
				return;
			}
			try {
				importPresetFromExternal(selection.get());
			} catch (Exception exception) {
				BloomMod.LOGGER.error("Failed to import Shine preset.", exception);
				showLandingMessage("Import Failed");
			}
			}));
	}

	private static String targetedBlockId() {
		Minecraft minecraft = Minecraft.getInstance();
		// The result is null when there is no world or the crosshair is not on a block. The cast
		// below relies on the type check here.
		if (minecraft.level == null || minecraft.hitResult == null
			|| minecraft.hitResult.getType() != HitResult.Type.BLOCK) {
			return null;
		}
		BlockHitResult hit = (BlockHitResult) minecraft.hitResult;
		BlockState state = minecraft.level.getBlockState(hit.getBlockPos());
		Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		return id == null ? null : id.toString();
	}

	private void importPresetFromExternal(Path selectedPath) throws IOException {
		if (isZipPath(selectedPath)) {
			importPreset(installPresetPackage(selectedPath));
			return;
		}

		Files.createDirectories(PRESET_DIR);
		// A JSON import replaces any existing preset in PRESET_DIR with the same file name.
		Path internalPath = PRESET_DIR.resolve(ensureJsonExtension(selectedPath.getFileName()).toString());
		if (!samePath(selectedPath, internalPath)) {
			Files.copy(selectedPath, internalPath, StandardCopyOption.REPLACE_EXISTING);
		}
		importPreset(internalPath);
	}

	private Path installPresetPackage(Path packagePath) throws IOException {
		Files.createDirectories(PRESET_DIR);
		List<ZipPayload> payloads = readPresetPackage(packagePath);
		ZipPayload jsonPayload = null;
		for (ZipPayload payload : payloads) {
			String name = payload.name().toLowerCase(Locale.ROOT);
			// An entry named exactly preset.json, in any letter case, wins. Otherwise the first
			// .json entry in archive order is used.
			if (name.equals("preset.json")) {
				jsonPayload = payload;
				break;
			}
			if (jsonPayload == null && name.endsWith(".json")) {
				jsonPayload = payload;
			}
		}
		if (jsonPayload == null) {
			throw new IOException("Preset package does not contain a JSON preset.");
		}

		JsonObject root = GSON.fromJson(
			new String(jsonPayload.data(), StandardCharsets.UTF_8),
			JsonObject.class
		);
		if (root == null) {
			throw new IOException("Preset package JSON is empty.");
		}

		String presetName = jsonString(root, "name");
		// The installed file is named from the preset's "name" field, or from the package file
		// name when the field is absent, not from the JSON entry's name.
		String safeBaseName = safePresetBaseName(presetName == null ? packageStem(packagePath) : presetName);
		Path internalJson = PRESET_DIR.resolve(safeBaseName + ".json");

		for (ZipPayload payload : payloads) {
			// Identity comparison skips the chosen preset entry. Any other JSON entries are
			// dropped by the image-name filter.
			if (payload == jsonPayload) {
				continue;
			}
			if (!isSupportedPresetImageName(payload.name())) {
				continue;
			}
			Path target = safePresetZipTarget(payload.name());
			Files.createDirectories(target.getParent());
			Files.write(target, payload.data());
		}

		// The preset JSON is written only after every image has been written.
		ShineAtomicFiles.writeUtf8(internalJson, writer -> GSON.toJson(root, writer));
		return internalJson;
	}

	// Reads every file entry of the package, guarding against oversized archives and zip bombs.
	private static List<ZipPayload> readPresetPackage(Path packagePath) throws IOException {
		long packageBytes = Files.size(packagePath);
		// 268435456 is 256 * 1024 * 1024, the same 256 MiB used below as the limit on total
		// expanded bytes.
		if (packageBytes > 268435456L) {
			throw new IOException("Preset package is too large (maximum 256 MiB).");
		}
		List<ZipPayload> payloads = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		long totalBytes = 0L;
		int entryCount = 0;
		try (InputStream inputStream = Files.newInputStream(packagePath);
			ZipInputStream zip = new ZipInputStream(inputStream)) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				entryCount++;
				if (entryCount > 512) {
					throw new IOException("Preset package contains too many entries (maximum 512).");
				}
				// Directory entries count toward the 512-entry limit but are not stored.
				if (entry.isDirectory()) {
					zip.closeEntry();
					continue;
				}
				// Backslashes are turned into slashes before the duplicate check, so "a\\b.png"
				// and "a/b.png" collide.
				String name = entry.getName() == null ? "" : entry.getName().replace('\\', '/');
				if (name.isBlank() || name.length() > 512) {
					throw new IOException("Preset package contains an invalid entry name.");
				}
				if (!names.add(name)) {
					throw new IOException("Preset package contains a duplicate entry: " + name);
				}
				long declaredSize = entry.getSize();
				// 67108864 is the per-entry cap (64 * 1024 * 1024, 64 MiB). getSize() returns -1
				// when the size is not declared, so the total check below runs only for declared
				// sizes.
				if (declaredSize > 67108864L) {
					throw new IOException("Preset package entry is too large: " + name);
				}
				if (declaredSize >= 0L
					&& totalBytes + declaredSize > 268435456L) {
					throw new IOException("Preset package expands beyond the 256 MiB limit.");
				}
				byte[] data = readBoundedZipEntry(zip, name, 67108864);
				// The total is checked again after reading, because the declared size may be
				// missing or differ from the bytes actually read.
				totalBytes += data.length;
				if (totalBytes > 268435456L) {
					throw new IOException("Preset package expands beyond the 256 MiB limit.");
				}
				long compressedSize = entry.getCompressedSize();
				// The ratio check is skipped when the compressed size is unknown (-1) or zero. For
				// example, a 1 KiB compressed entry that expands past 250 KiB is rejected.
				if (data.length > 0 && compressedSize > 0L
					&& (double) data.length / compressedSize > 250.0) {
					throw new IOException("Preset package entry has an unsafe compression ratio: " + name);
				}
				payloads.add(new ZipPayload(name, data));
				zip.closeEntry();
			}
		}
		return payloads;
	}

    private record PresetFile(Path path, String name, String description) {}

    /**
     * Copies one zip entry into memory and fails once more than maximumBytes have been read. The
     * count is checked before each chunk is written, so the buffer never holds more than the
     * limit. An entry of exactly maximumBytes passes. For example, with a limit of 10000, a read
     * of 8192 and then another of 8192 gives a total of 16384, so it throws before the second
     * chunk is written.
     */
    private static byte[] readBoundedZipEntry(ZipInputStream zip, String name, int maximumBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maximumBytes, 8192));
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = zip.read(buffer)) != -1) {
            total += read;
            if (total > maximumBytes) {
                throw new IOException("Preset package entry is too large: " + name);
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Maps a zip entry name to a path inside PRESET_DIR, or throws. Backslashes become slashes
     * first so both separator styles face the same tests. A null name becomes "", which resolves
     * to the preset directory itself.
     */
    private static Path safePresetZipTarget(String entryName) throws IOException {
        String normalizedName = entryName == null ? "" : entryName.replace('\\', '/');
        if (normalizedName.startsWith("/") || normalizedName.contains("../") || normalizedName.contains("..\\")) {
            throw new IOException("Unsafe preset package entry: " + entryName);
        }
        Path base = PRESET_DIR.toAbsolutePath().normalize();
        // The normalized target must still start with the base. This also rejects names the string
        // tests let through, such as a bare "..".
        Path target = base.resolve(normalizedName).normalize();
        if (!target.startsWith(base)) {
            throw new IOException("Unsafe preset package entry: " + entryName);
        }
        return target;
    }

    /**
     * Only the extension is checked, without regard to case.
     */
    private static boolean isSupportedPresetImageName(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }

    /**
     * Returns the trimmed string value, or null when the root or key is missing, the value isn't a
     * JSON string (numbers and booleans included), or it is blank.
     */
    private static String jsonString(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            return null;
        }
        String value = element.getAsString().trim();
        return value.isBlank() ? null : value;
    }

    private void importPreset(Path path) throws IOException {
        ShinePresetLibrary.Entry preset = ShinePresetLibrary.read(path, false);
        reloadPresetEntries();
        if (!presetStackContains(preset)) {
            // New presets go below any leading edit layers.
            int insertIndex = 0;
            // Counts the edit layers at the top of the stack. For example, with [edit, edit, A]
            // the new preset lands at index 2, just above A.
            while (insertIndex < presetStack.size()
                    && ShinePresetStateManager.isEditLayer(presetStack.get(insertIndex))) {
                insertIndex++;
            }
            presetStack.add(insertIndex, preset);
        }
        // The stack is passed as a copy, so later edits to presetStack don't alter what was saved.
        // Chunks are rebuilt after applying, and the entries are reloaded again so the list shows
        // the saved state.
        ShinePresetStateManager.saveAndApplyStack(List.copyOf(presetStack));
        rebuildChunks();
        reloadPresetEntries();
        refreshLandingControls();
        showLandingMessage("Imported Preset");
    }

    /**
     * The check is case-insensitive and the extension is appended, never swapped. So "a.JSON" is
     * kept as it is, and "a.zip" becomes "a.zip.json". A null path gives a relative default name.
     */
    private static Path ensureJsonExtension(Path path) {
        if (path == null) {
            return Paths.get("shine_preset.json");
        }
        String fileName = path.getFileName() == null ? "" : path.getFileName().toString();
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".json")) {
            return path;
        }
        Path parent = path.getParent();
        Path withExtension = Paths.get(fileName + ".json");
        return parent == null ? withExtension : parent.resolve(withExtension);
    }

    /**
     * Same rules as ensureJsonExtension. For example, "a.json" becomes "a.json.zip".
     */
    private static Path ensureZipExtension(Path path) {
        if (path == null) {
            return Paths.get("shine_preset.zip");
        }
        String fileName = path.getFileName() == null ? "" : path.getFileName().toString();
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            return path;
        }
        Path parent = path.getParent();
        Path withExtension = Paths.get(fileName + ".zip");
        return parent == null ? withExtension : parent.resolve(withExtension);
    }

    /**
     * Case-insensitive, and false for a null path or one with no file name.
     */
    private static boolean isZipPath(Path path) {
        return path != null && path.getFileName() != null
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    /**
     * Strips only the last extension, so "pack.v2.zip" gives "pack.v2". With dot > 0, a name like
     * ".zip" is kept whole rather than becoming empty.
     */
    private static String packageStem(Path path) {
        if (path == null || path.getFileName() == null) {
            return "shine_preset";
        }
        String fileName = path.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Compares the absolute, normalized forms without touching the file system. Paths that don't
     * exist can still match, and symlinks are not followed. Null on either side gives false.
     */
    private static boolean samePath(Path first, Path second) {
        return first != null && second != null
                && first.toAbsolutePath().normalize().equals(second.toAbsolutePath().normalize());
    }

    /**
     * A missing directory gives an empty list. Files are sorted by lowercased name so the order
     * doesn't depend on case. If the listing fails, the error is logged and the list built so far
     * is returned.
     */
    private static List<PresetFile> readPresetFiles() {
        List<PresetFile> presets = new ArrayList<>();
        if (!Files.isDirectory(PRESET_DIR)) {
            return presets;
        }
        try (Stream<Path> stream = Files.list(PRESET_DIR)) {
            stream.filter(path -> Files.isRegularFile(path)
                            && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .forEach(path -> presets.add(readPresetFile(path)));
        } catch (IOException exception) {
            BloomMod.LOGGER.error("Failed to list Shine presets.", exception);
        }
        return presets;
    }

    /**
     * Any failure to read the preset falls back to the file name without ".json" (any case) and an
     * empty description.
     */
    private static PresetFile readPresetFile(Path path) {
        try {
            ShinePresetLibrary.Entry preset = ShinePresetLibrary.read(path, false);
            return new PresetFile(path, preset.name(), preset.description() == null ? "" : preset.description());
        } catch (Exception ignored) {
            String fileName = path.getFileName().toString();
            return new PresetFile(path, fileName.toLowerCase(Locale.ROOT).endsWith(".json")
                    ? fileName.substring(0, fileName.length() - 5) : fileName, "");
        }
    }

    private static String safePresetFileName(String name) {
        return safePresetBaseName(name) + ".json";
    }

    /**
     * Lowercases the name and trims it. Runs of characters outside a-z, 0-9, '.', '_' and '-'
     * become one underscore, and underscores at either end are dropped. For example, "  My
     * Preset!! " becomes "my_preset". A null name, or one left empty, becomes "shine_preset".
     */
    private static String safePresetBaseName(String name) {
        String sanitized = name == null ? "" : name.toLowerCase(Locale.ROOT).trim()
                .replaceAll("[^a-z0-9._-]+", "_");
        sanitized = sanitized.replaceAll("_+", "_").replaceAll("^_+|_+$", "");
        return sanitized.isBlank() ? "shine_preset" : sanitized;
    }

    /**
     * The first stack entry that matches a listed preset decides the selection. The result is 0
     * when nothing matches, including when presetEntries is empty.
     */
    private int initialPresetSelection() {
        for (ShinePresetLibrary.Entry stacked : presetStack) {
            for (int preset = 0; preset < presetEntries.size(); preset++) {
                if (samePresetEntry(stacked, presetEntries.get(preset))) {
                    return preset;
                }
            }
        }
        return 0;
    }

    /**
     * Availability is checked first, so an unsupported feature shows UNAVAILABLE even if its draft
     * flag is set.
     */
    private String toggleLabel(ToggleKind kind) {
        if (!featureToggleAvailable(kind)) {
            return "UNAVAILABLE";
        }
        return featureEnabled(kind) ? "ON" : "OFF";
    }

    private static boolean featureToggleAvailable(ToggleKind kind) {
        return switch (kind) {
            case WATER_REFLECTIONS -> waterReflectionsAvailable();
            case SKY_VOLUMETRIC_RAYS -> SkyLightOcclusionRenderer.isSupported();
            default -> true;
        };
    }

    /**
     * Only the two renderer-dependent toggles carry the experimental warning.
     */
    private static boolean featureToggleNeedsExperimentalWarning(ToggleKind kind) {
        return kind == ToggleKind.WATER_REFLECTIONS
                || kind == ToggleKind.SKY_VOLUMETRIC_RAYS;
    }

    /**
     * The availability notes take the place of the normal description only while the feature can't
     * run.
     */
    private static String featureToggleDescription(ToggleKind kind) {
        if (kind == ToggleKind.SKY_VOLUMETRIC_RAYS && !SkyLightOcclusionRenderer.isSupported()) {
            return "Unavailable while the Vulkan renderer is active.";
        }
        if (kind == ToggleKind.WATER_REFLECTIONS && !waterReflectionsAvailable()) {
            return "Unavailable with the current renderer.";
        }
        return kind.description;
    }

    private static boolean waterReflectionsAvailable() {
        return WaterReflectionRenderer.isAvailable();
    }

    /**
     * Reads the draft copies, not the live configs. Grouped toggles report ON if any of their
     * sub-flags is set. Desert dust particles and end portal effects also need their parent flag
     * set.
     */
    private boolean featureEnabled(ToggleKind kind) {
        ensureToggleDrafts();
        return switch (kind) {
            case BLOOM -> toggleBloomDraft.enabled;
            // ENABLE_RIM_LIGHT is a mode number, and any value above 0 counts as on.
            case RIM -> toggleRimLightDraft.ENABLE_RIM_LIGHT > 0;
            case SHADING -> customShadingEnabled(toggleShadingDraft);
            case COLOR -> toggleColoredLightDraft.enabled;
            case WATER_REFLECTIONS -> toggleExperimentalDraft.waterReflectionsEnabled;
            case EXPERIMENTAL -> toggleExperimentalDraft.enabled;
            case BIOME_COLORS -> toggleExperimentalDraft.biomeColorsEnabled;
            case LEAF_BLOCK_COLORS -> toggleExperimentalDraft.leafBlockColorsEnabled;
            case BIOME_NOISE -> toggleExperimentalDraft.biomeColorNoiseEnabled;
            case BIOME_FOG -> toggleExperimentalDraft.biomeFogEnabled;
            case SKY -> toggleExperimentalDraft.skyEnabled;
            case HAZE -> toggleExperimentalDraft.gradientEnabled;
            case CLOUDS -> toggleExperimentalDraft.cloudLayerEnabled;
            case CLOUD_VEIL -> toggleExperimentalDraft.cloudVeilEnabled;
            case STARS -> toggleExperimentalDraft.starsEnabled;
            case SHOOTING_STARS -> toggleExperimentalDraft.shootingStarsEnabled;
            case NIGHT_NOISE -> toggleExperimentalDraft.nightSkyNoiseEnabled;
            case END_SKY_NOISE -> toggleExperimentalDraft.endSkyNoiseEnabled;
            case WORLD_SHADOW -> toggleExperimentalDraft.worldShadowEnabled;
            case CANOPY_SHADE -> toggleExperimentalDraft.canopyShadeEnabled;
            case PLANT_CONTACT_SHADOWS -> toggleExperimentalDraft.plantContactShadowsEnabled;
            case FOLIAGE_PIXEL_WIND -> toggleExperimentalDraft.foliagePixelWindEnabled;
            case GRASS_BLADES -> toggleExperimentalDraft.grassBladesEnabled;
            case BLOCK_MOTION -> toggleExperimentalDraft.blockMotionEnabled;
            case CHUNKS_FADE -> toggleExperimentalDraft.chunksFadeEnabled;
            case SHORE_FOAM -> toggleExperimentalDraft.shoreFoamEnabled;
            case WATER_CAUSTICS -> toggleExperimentalDraft.terrainCausticsEnabled;
            case FOG_FX -> toggleExperimentalDraft.fogFxEnabled;
            case MIST -> toggleExperimentalDraft.mistEnabled;
            case GROUND_MIST -> toggleExperimentalDraft.groundMistEnabled;
            case DESERT_DUST -> toggleExperimentalDraft.desertDustEnabled;
            case DESERT_DUST_PARTICLES -> toggleExperimentalDraft.weatherParticlesEnabled
                    && toggleExperimentalDraft.weatherDustParticlesEnabled;
            case LAVA_PARTICLES -> toggleExperimentalDraft.lavaSteamEnabled
                    || toggleExperimentalDraft.lavaEmbersEnabled
                    || toggleExperimentalDraft.lavaPopBigEnabled
                    || toggleExperimentalDraft.lavaPopSmallEnabled
                    || toggleExperimentalDraft.lavaSprayEnabled
                    || toggleExperimentalDraft.lavaDropletSplashEnabled
                    || toggleExperimentalDraft.glowingAshEnabled;
            case WIND_GUSTS -> toggleExperimentalDraft.worldAmbienceWindGustsEnabled;
            case PASSIVE_LEAVES -> toggleExperimentalDraft.passiveLeavesEnabled;
            case FALLING_LEAVES -> toggleExperimentalDraft.fallingLeavesEnabled;
            case LEAF_GUSTS -> toggleExperimentalDraft.leafGustBurstsEnabled;
            case NATURE_AMBIENCE -> toggleExperimentalDraft.worldAmbienceImportEnabled
                    || toggleExperimentalDraft.worldAmbienceLightRaysEnabled
                    || toggleExperimentalDraft.worldAmbienceLensFlareEnabled;
            case POLLEN -> toggleExperimentalDraft.worldAmbiencePollenEnabled;
            case FIREFLIES -> toggleExperimentalDraft.worldAmbienceFirefliesEnabled;
            case JELLYFISH -> toggleExperimentalDraft.jellyfishEnabled;
            case XP_GROUND_TRAILS -> toggleExperimentalDraft.xpGroundTrailsEnabled;
            case CAVE_DUST -> toggleExperimentalDraft.caveDustEnabled;
            case AMETHYST_SPARKLES -> toggleExperimentalDraft.amethystSparkleEnabled;
            case LANTERN_TORCH_PARTICLES -> toggleExperimentalDraft.lanternTorchParticlesEnabled;
            case END_PORTAL_EFFECTS -> toggleExperimentalDraft.endPortalEffectsEnabled
                    && (toggleExperimentalDraft.endPortalEyePlacementEnabled
                    || toggleExperimentalDraft.endPortalRisingBurstEnabled
                    || toggleExperimentalDraft.endPortalLightRaysEnabled
                    || toggleExperimentalDraft.endPortalFirefliesEnabled);
            case END_DUST -> toggleExperimentalDraft.endDustEnabled;
            case NETHER_LAVA_DUST -> toggleExperimentalDraft.netherLavaDustEnabled;
            case NETHER_RAYS -> toggleExperimentalDraft.netherRaysEnabled;
            case SCULK_DUST -> toggleExperimentalDraft.sculkDustEnabled;
            case PALE_GARDEN_DUST -> toggleExperimentalDraft.paleGardenDustEnabled;
            case PALE_GARDEN_EYES -> toggleExperimentalDraft.paleGardenEyesEnabled;
            case CUSTOM_PARTICLES -> toggleExperimentalDraft.customParticlesEnabled;
            case BIRDS -> toggleExperimentalDraft.worldAmbienceBirdsEnabled;
            case VULTURES -> toggleExperimentalDraft.worldAmbienceVulturesEnabled;
            case BUTTERFLIES -> toggleExperimentalDraft.worldAmbienceButterfliesEnabled;
            case GEESE -> toggleExperimentalDraft.worldAmbienceGooseFlocksEnabled;
            case TUMBLEWEEDS -> toggleExperimentalDraft.worldAmbienceTumbleweedsEnabled;
            case INTERACTIVE_GENERAL -> toggleExperimentalDraft.interactiveMobDisturbanceEnabled
                    || toggleExperimentalDraft.interactiveLandingPuffEnabled
                    || toggleExperimentalDraft.interactiveWindWavesEnabled
                    || toggleExperimentalDraft.interactiveAmbientMotionEnabled;
            case FOLIAGE_SWAY -> toggleExperimentalDraft.interactiveFoliageSwayEnabled;
            case SURFACE_IMPRINTS -> toggleExperimentalDraft.surfaceImprintsEnabled;
            case LEAF_LITTER -> toggleExperimentalDraft.leafLitterEnabled;
            case FLOWERS -> toggleExperimentalDraft.flowerLitterEnabled;
            case PETALS -> toggleExperimentalDraft.petalLitterEnabled;
            case BRANCHES -> toggleExperimentalDraft.branchLitterEnabled;
            case PEBBLES -> toggleExperimentalDraft.pebbleLitterEnabled
                    || toggleExperimentalDraft.beachPebbleLitterEnabled;
            case SHELLS -> toggleExperimentalDraft.shellLitterEnabled;
            case WATER_LIFE -> toggleExperimentalDraft.lilyPadLitterEnabled
                    || toggleExperimentalDraft.duckweedLitterEnabled
                    || toggleExperimentalDraft.algaeFlecksEnabled;
            case LAVA_PLATES -> toggleExperimentalDraft.lavaPlateEnabled;
            case REACTIVE_WATER -> toggleExperimentalDraft.reactiveWaterEnabled;
            case WATER_SPLASH -> toggleExperimentalDraft.reactiveWaterTrailerSplashEnabled;
            case BOAT_TRAILS -> toggleExperimentalDraft.boatTrailSplashesEnabled
                    || toggleExperimentalDraft.boatSideWaveTrailsEnabled;
            case WATER_CASCADES -> toggleExperimentalDraft.waterCascadesEnabled;
            case CHEST_BUBBLES -> toggleExperimentalDraft.underwaterChestBubblesEnabled;
            case RAIN_VISUALS -> toggleExperimentalDraft.rainBiomeVisualsEnabled;
            case BLOCK_SIDE_RAIN -> toggleExperimentalDraft.blockSideRainEnabled;
            // Custom rain counts as on only when rainType is exactly 1.
            case CUSTOM_RAIN -> toggleExperimentalDraft.rainType == 1;
            case LIGHT_RAIN -> toggleExperimentalDraft.lightRainEnabled;
            case CLEARING_RAIN -> toggleExperimentalDraft.customRainClearingEnabled;
            case RAIN_PUDDLES -> toggleExperimentalDraft.rainPuddlesEnabled;
            case WEATHER_PARTICLES -> toggleExperimentalDraft.weatherParticlesEnabled;
            case NETHER_STORM -> toggleExperimentalDraft.netherStormEnabled;
            case GOD_RAYS -> toggleExperimentalDraft.godRaysEnabled;
            // Reports OFF when the renderer is unsupported, whatever the draft holds.
            case SKY_VOLUMETRIC_RAYS -> SkyLightOcclusionRenderer.isSupported()
                    && toggleExperimentalDraft.skyVolumetricRaysEnabled;
            case RAINBOW_AURORA -> toggleExperimentalDraft.rainbowEnabled
                    || toggleExperimentalDraft.auroraEnabled;
            case HEAT_DISTORTION -> toggleExperimentalDraft.heatHazeEnabled
                    || toggleExperimentalDraft.layeredAtmosphereEnabled
                    || toggleExperimentalDraft.coldRefractionEnabled
                    || toggleExperimentalDraft.chromaticRefractionEnabled
                    || toggleExperimentalDraft.psychedelicRefractionEnabled
                    || toggleExperimentalDraft.psychedelicAfterimageEnabled;
            case LAVA_NOISE -> toggleExperimentalDraft.lavaNoiseEnabled;
            case WET_WEATHER -> toggleExperimentalDraft.wetWeatherEnabled;
            case UNDERWATER_POLISH -> toggleExperimentalDraft.underwaterPolishEnabled;
            case DEPTH_OF_FIELD -> toggleExperimentalDraft.depthOfFieldEnabled;
            case VIGNETTE -> toggleExperimentalDraft.vignetteEnabled;
            case CAMERA_NOISE -> toggleExperimentalDraft.cameraNoiseEnabled;
            case LOW_LIGHT_DESATURATION -> toggleExperimentalDraft.lowLightDesaturationEnabled;
            case ADAPTIVE_PALETTE -> toggleExperimentalDraft.adaptivePaletteEnabled;
            case MOTION_BLUR -> toggleExperimentalDraft.motionBlurEnabled;
            case COLOR_GRADING -> toggleExperimentalDraft.colorGradingEnabled;
            case AMBIENT_SOUNDS -> toggleExperimentalDraft.grassAmbientWindSoundsEnabled
                    || toggleExperimentalDraft.deepDarkAmbientSoundEnabled
                    || toggleExperimentalDraft.fireflyBushAmbientSoundsEnabled
                    || toggleExperimentalDraft.fireflyParticleAmbientSoundsEnabled
                    || toggleExperimentalDraft.cicadaAmbientSoundsEnabled;
        };
    }

    private boolean bloomEnabled() {
        return BloomConfig.get().enabled;
    }

    /**
     * Reading the live rim light state also records its current nonzero mode. That value is
     * static, so it outlives this screen. A mode of 0 leaves the remembered value unchanged.
     */
    private boolean rimLightEnabled() {
        RimLightConfig rimLight = RimLightConfigManager.get();
        if (rimLight.ENABLE_RIM_LIGHT > 0) {
            rememberedRimLightMode = rimLight.ENABLE_RIM_LIGHT;
            return true;
        }
        return false;
    }

    private boolean coloredLightingEnabled() {
        return ColoredLightConfigManager.get().enabled;
    }

    private boolean customShadingEnabled(com.quavolin.client.shading.ShadingConfig shading) {
        // Custom shading counts as on if any one of the three vanilla flags is off, not only when
        // all three are.
        return !shading.blockShadingEnabled || !shading.cloudShadingEnabled || !shading.entityShadingEnabled;
    }

    private boolean experimentalEnabled() {
        return ExperimentalConfigManager.get().enabled;
    }

    private void toggleFeature(ToggleKind kind) {
        setFeatureEnabled(kind, !featureEnabled(kind));
        refreshLandingControls();
    }

    private void setFeatureEnabled(ToggleKind kind, boolean enabled) {
        ensureToggleDrafts();

        switch (kind) {
            case BLOOM -> toggleBloomDraft.enabled = enabled;
            case RIM -> {
                // Only a nonzero mode is remembered, so turning rim light off twice in a row keeps
                // the earlier mode instead of storing 0.
                if (!enabled && toggleRimLightDraft.ENABLE_RIM_LIGHT > 0) {
                    rememberedRimLightMode = toggleRimLightDraft.ENABLE_RIM_LIGHT;
                }
                // Turning it back on restores the remembered mode, never less than 1. For example,
                // mode 3 is turned off (stored as 3, set to 0) and then turned on again as 3.
                toggleRimLightDraft.ENABLE_RIM_LIGHT = enabled ? Math.max(1, rememberedRimLightMode) : 0;
            }
            case SHADING -> {
                // Custom shading means the vanilla shading flags are switched off.
                toggleShadingDraft.blockShadingEnabled = !enabled;
                toggleShadingDraft.cloudShadingEnabled = !enabled;
                toggleShadingDraft.entityShadingEnabled = !enabled;
            }
            case COLOR -> toggleColoredLightDraft.enabled = enabled;
            case WATER_REFLECTIONS -> {
                // The break only leaves the switch. The dirty flag and the refresh below still
                // run, so a refused enable still counts as a change even though no field was
                // written.
                if (enabled && !waterReflectionsAvailable()) {
                    break;
                }
                toggleExperimentalDraft.waterReflectionsEnabled = enabled;
            }
            case EXPERIMENTAL -> toggleExperimentalDraft.enabled = enabled;
            case BIOME_COLORS -> toggleExperimentalDraft.biomeColorsEnabled = enabled;
            case LEAF_BLOCK_COLORS -> toggleExperimentalDraft.leafBlockColorsEnabled = enabled;
            case BIOME_NOISE -> toggleExperimentalDraft.biomeColorNoiseEnabled = enabled;
            case BIOME_FOG -> toggleExperimentalDraft.biomeFogEnabled = enabled;
            case SKY -> toggleExperimentalDraft.skyEnabled = enabled;
            case HAZE -> toggleExperimentalDraft.gradientEnabled = enabled;
            case CLOUDS -> toggleExperimentalDraft.cloudLayerEnabled = enabled;
            case CLOUD_VEIL -> toggleExperimentalDraft.cloudVeilEnabled = enabled;
            case STARS -> toggleExperimentalDraft.starsEnabled = enabled;
            case SHOOTING_STARS -> toggleExperimentalDraft.shootingStarsEnabled = enabled;
            case NIGHT_NOISE -> toggleExperimentalDraft.nightSkyNoiseEnabled = enabled;
            case END_SKY_NOISE -> toggleExperimentalDraft.endSkyNoiseEnabled = enabled;
            case WORLD_SHADOW -> toggleExperimentalDraft.worldShadowEnabled = enabled;
            case CANOPY_SHADE -> toggleExperimentalDraft.canopyShadeEnabled = enabled;
            case PLANT_CONTACT_SHADOWS -> toggleExperimentalDraft.plantContactShadowsEnabled = enabled;
            case FOLIAGE_PIXEL_WIND -> toggleExperimentalDraft.foliagePixelWindEnabled = enabled;
            case GRASS_BLADES -> toggleExperimentalDraft.grassBladesEnabled = enabled;
            case BLOCK_MOTION -> toggleExperimentalDraft.blockMotionEnabled = enabled;
            case CHUNKS_FADE -> toggleExperimentalDraft.chunksFadeEnabled = enabled;
            case SHORE_FOAM -> toggleExperimentalDraft.shoreFoamEnabled = enabled;
            case WATER_CAUSTICS -> toggleExperimentalDraft.terrainCausticsEnabled = enabled;
            case FOG_FX -> toggleExperimentalDraft.fogFxEnabled = enabled;
            // One toggle drives several draft fields. The PEBBLES, WATER_LIFE, LAVA_PARTICLES and
            // similar groups work the same way, and featureEnabled has to read them consistently.
            case INTERACTIVE_GENERAL -> {
                toggleExperimentalDraft.interactiveMobDisturbanceEnabled = enabled;
                toggleExperimentalDraft.interactiveLandingPuffEnabled = enabled;
                toggleExperimentalDraft.interactiveWindWavesEnabled = enabled;
                toggleExperimentalDraft.interactiveAmbientMotionEnabled = enabled;
            }
            case FOLIAGE_SWAY -> toggleExperimentalDraft.interactiveFoliageSwayEnabled = enabled;
            case SURFACE_IMPRINTS -> toggleExperimentalDraft.surfaceImprintsEnabled = enabled;
            case LEAF_LITTER -> toggleExperimentalDraft.leafLitterEnabled = enabled;
            case FLOWERS -> toggleExperimentalDraft.flowerLitterEnabled = enabled;
            case PETALS -> toggleExperimentalDraft.petalLitterEnabled = enabled;
            case BRANCHES -> toggleExperimentalDraft.branchLitterEnabled = enabled;
            case PEBBLES -> {
                toggleExperimentalDraft.pebbleLitterEnabled = enabled;
                toggleExperimentalDraft.beachPebbleLitterEnabled = enabled;
            }
            case SHELLS -> toggleExperimentalDraft.shellLitterEnabled = enabled;
            case WATER_LIFE -> {
                toggleExperimentalDraft.lilyPadLitterEnabled = enabled;
                toggleExperimentalDraft.duckweedLitterEnabled = enabled;
                toggleExperimentalDraft.algaeFlecksEnabled = enabled;
            }
            case LAVA_PLATES -> toggleExperimentalDraft.lavaPlateEnabled = enabled;
            case REACTIVE_WATER -> toggleExperimentalDraft.reactiveWaterEnabled = enabled;
            case WATER_SPLASH -> toggleExperimentalDraft.reactiveWaterTrailerSplashEnabled = enabled;
            case BOAT_TRAILS -> {
                toggleExperimentalDraft.boatTrailSplashesEnabled = enabled;
                toggleExperimentalDraft.boatSideWaveTrailsEnabled = enabled;
            }
            case MIST -> toggleExperimentalDraft.mistEnabled = enabled;
            case GROUND_MIST -> toggleExperimentalDraft.groundMistEnabled = enabled;
            case DESERT_DUST -> toggleExperimentalDraft.desertDustEnabled = enabled;
            case DESERT_DUST_PARTICLES -> {
                // Enabling dust particles also forces the general weather particle flag on.
                // Disabling leaves that flag alone, so the two can end up out of step.
                if (enabled) {
                    toggleExperimentalDraft.weatherParticlesEnabled = true;
                }
                toggleExperimentalDraft.weatherDustParticlesEnabled = enabled;
            }
            case LAVA_PARTICLES -> {
                toggleExperimentalDraft.lavaSteamEnabled = enabled;
                toggleExperimentalDraft.lavaEmbersEnabled = enabled;
                toggleExperimentalDraft.lavaPopBigEnabled = enabled;
                toggleExperimentalDraft.lavaPopSmallEnabled = enabled;
                toggleExperimentalDraft.lavaSprayEnabled = enabled;
                toggleExperimentalDraft.lavaDropletSplashEnabled = enabled;
                toggleExperimentalDraft.glowingAshEnabled = enabled;
            }
            case WIND_GUSTS -> toggleExperimentalDraft.worldAmbienceWindGustsEnabled = enabled;
            case PASSIVE_LEAVES -> toggleExperimentalDraft.passiveLeavesEnabled = enabled;
            case FALLING_LEAVES -> toggleExperimentalDraft.fallingLeavesEnabled = enabled;
            case LEAF_GUSTS -> toggleExperimentalDraft.leafGustBurstsEnabled = enabled;
            case NATURE_AMBIENCE -> {
                toggleExperimentalDraft.worldAmbienceImportEnabled = enabled;
                toggleExperimentalDraft.worldAmbienceLightRaysEnabled = enabled;
                toggleExperimentalDraft.worldAmbienceLensFlareEnabled = enabled;
            }
            case WATER_CASCADES -> toggleExperimentalDraft.waterCascadesEnabled = enabled;
            case CHEST_BUBBLES -> toggleExperimentalDraft.underwaterChestBubblesEnabled = enabled;
            case RAIN_VISUALS -> toggleExperimentalDraft.rainBiomeVisualsEnabled = enabled;
            case BLOCK_SIDE_RAIN -> toggleExperimentalDraft.blockSideRainEnabled = enabled;
            // rainType is treated as a two-state value here. Enabling always sets 1 and disabling
            // always sets 0, so any other stored rain type is overwritten.
            case CUSTOM_RAIN -> toggleExperimentalDraft.rainType = enabled ? 1 : 0;
            case LIGHT_RAIN -> toggleExperimentalDraft.lightRainEnabled = enabled;
            case CLEARING_RAIN -> toggleExperimentalDraft.customRainClearingEnabled = enabled;
            case RAIN_PUDDLES -> toggleExperimentalDraft.rainPuddlesEnabled = enabled;
            case WEATHER_PARTICLES -> toggleExperimentalDraft.weatherParticlesEnabled = enabled;
            case NETHER_STORM -> toggleExperimentalDraft.netherStormEnabled = enabled;
            case GOD_RAYS -> toggleExperimentalDraft.godRaysEnabled = enabled;
            case SKY_VOLUMETRIC_RAYS -> {
                // When the renderer is unsupported, both enabling and disabling do nothing, and
                // the draft keeps whatever value it already had.
                if (SkyLightOcclusionRenderer.isSupported()) {
                    toggleExperimentalDraft.skyVolumetricRaysEnabled = enabled;
                }
            }
            case RAINBOW_AURORA -> {
                toggleExperimentalDraft.rainbowEnabled = enabled;
                toggleExperimentalDraft.auroraEnabled = enabled;
            }
            case HEAT_DISTORTION -> {
                toggleExperimentalDraft.heatHazeEnabled = enabled;
                toggleExperimentalDraft.layeredAtmosphereEnabled = enabled;
                toggleExperimentalDraft.coldRefractionEnabled = enabled;
                toggleExperimentalDraft.chromaticRefractionEnabled = enabled;
                toggleExperimentalDraft.psychedelicRefractionEnabled = enabled;
                toggleExperimentalDraft.psychedelicAfterimageEnabled = enabled;
            }
            case LAVA_NOISE -> toggleExperimentalDraft.lavaNoiseEnabled = enabled;
            case END_PORTAL_EFFECTS -> {
                toggleExperimentalDraft.endPortalEffectsEnabled = enabled;
                toggleExperimentalDraft.endPortalEyePlacementEnabled = enabled;
                toggleExperimentalDraft.endPortalRisingBurstEnabled = enabled;
                toggleExperimentalDraft.endPortalLightRaysEnabled = enabled;
                toggleExperimentalDraft.endPortalFirefliesEnabled = enabled;
            }
            case END_DUST -> toggleExperimentalDraft.endDustEnabled = enabled;
            case NETHER_LAVA_DUST -> toggleExperimentalDraft.netherLavaDustEnabled = enabled;
            case NETHER_RAYS -> toggleExperimentalDraft.netherRaysEnabled = enabled;
            case SCULK_DUST -> toggleExperimentalDraft.sculkDustEnabled = enabled;
            case PALE_GARDEN_DUST -> toggleExperimentalDraft.paleGardenDustEnabled = enabled;
            case PALE_GARDEN_EYES -> toggleExperimentalDraft.paleGardenEyesEnabled = enabled;
            case WET_WEATHER -> toggleExperimentalDraft.wetWeatherEnabled = enabled;
            case POLLEN -> toggleExperimentalDraft.worldAmbiencePollenEnabled = enabled;
            case FIREFLIES -> toggleExperimentalDraft.worldAmbienceFirefliesEnabled = enabled;
            case BIRDS -> toggleExperimentalDraft.worldAmbienceBirdsEnabled = enabled;
            case VULTURES -> toggleExperimentalDraft.worldAmbienceVulturesEnabled = enabled;
            case BUTTERFLIES -> toggleExperimentalDraft.worldAmbienceButterfliesEnabled = enabled;
            case GEESE -> toggleExperimentalDraft.worldAmbienceGooseFlocksEnabled = enabled;
            case TUMBLEWEEDS -> toggleExperimentalDraft.worldAmbienceTumbleweedsEnabled = enabled;
            case JELLYFISH -> toggleExperimentalDraft.jellyfishEnabled = enabled;
            case XP_GROUND_TRAILS -> toggleExperimentalDraft.xpGroundTrailsEnabled = enabled;
            case CAVE_DUST -> toggleExperimentalDraft.caveDustEnabled = enabled;
            case AMETHYST_SPARKLES -> toggleExperimentalDraft.amethystSparkleEnabled = enabled;
            case LANTERN_TORCH_PARTICLES -> toggleExperimentalDraft.lanternTorchParticlesEnabled = enabled;
            case UNDERWATER_POLISH -> toggleExperimentalDraft.underwaterPolishEnabled = enabled;
            case DEPTH_OF_FIELD -> toggleExperimentalDraft.depthOfFieldEnabled = enabled;
            case VIGNETTE -> toggleExperimentalDraft.vignetteEnabled = enabled;
            case CAMERA_NOISE -> toggleExperimentalDraft.cameraNoiseEnabled = enabled;
            case LOW_LIGHT_DESATURATION -> toggleExperimentalDraft.lowLightDesaturationEnabled = enabled;
            case ADAPTIVE_PALETTE -> toggleExperimentalDraft.adaptivePaletteEnabled = enabled;
            case MOTION_BLUR -> toggleExperimentalDraft.motionBlurEnabled = enabled;
            case COLOR_GRADING -> toggleExperimentalDraft.colorGradingEnabled = enabled;
            case CUSTOM_PARTICLES -> toggleExperimentalDraft.customParticlesEnabled = enabled;
            case AMBIENT_SOUNDS -> {
                toggleExperimentalDraft.grassAmbientWindSoundsEnabled = enabled;
                toggleExperimentalDraft.deepDarkAmbientSoundEnabled = enabled;
                toggleExperimentalDraft.fireflyBushAmbientSoundsEnabled = enabled;
                toggleExperimentalDraft.fireflyParticleAmbientSoundsEnabled = enabled;
                toggleExperimentalDraft.cicadaAmbientSoundsEnabled = enabled;
            }
        }

        // This is set whenever a toggle is applied, even when a case left every field unchanged.
        toggleDraftDirty = true;
        refreshLandingControls();
    }

    private int enabledFeatureCount() {
        int enabled = 0;
        for (ToggleKind kind : ToggleKind.values()) {
            // Unavailable kinds are left out, so the count matches availableFeatureCount and
            // cannot exceed it.
            if (featureToggleAvailable(kind) && featureEnabled(kind)) {
                enabled++;
            }
        }
        return enabled;
    }

    private int availableFeatureCount() {
        int available = 0;
        for (ToggleKind kind : ToggleKind.values()) {
            if (featureToggleAvailable(kind)) {
                available++;
            }
        }
        return available;
    }

    /**
     * This touches every kind, including ones not available right now. Each case guards
     * availability where it needs to, as WATER_REFLECTIONS and SKY_VOLUMETRIC_RAYS do.
     */
    private void setAllFeatureToggles(boolean enabled) {
        for (ToggleKind kind : ToggleKind.values()) {
            setFeatureEnabled(kind, enabled);
        }
        toggleDraftDirty = true;
    }

    private boolean anyFeatureTogglesEnabled() {
        for (ToggleKind kind : ToggleKind.values()) {
            // Like the count, this ignores unavailable kinds, so a stale enabled flag on an
            // unavailable feature does not turn the label into "Disable All".
            if (featureToggleAvailable(kind) && featureEnabled(kind)) {
                return true;
            }
        }
        return false;
    }

    private String bulkToggleButtonLabel() {
        return anyFeatureTogglesEnabled() ? "Disable All" : "Enable Features...";
    }

    private boolean disableAllFeatureToggles() {
        Set<ToggleKind> enabled = captureEnabledFeatureSelection();
        // Nothing enabled means nothing to snapshot. Returning early keeps the earlier snapshot
        // instead of replacing it with an empty one.
        if (enabled.isEmpty()) {
            return false;
        }
        // The snapshot is taken and saved before anything is switched off, so it records the state
        // the user had.
        previousBulkToggleSelection = EnumSet.copyOf(enabled);
        previousBulkToggleSelectionLoaded = true;
        savePreviousBulkToggleSelection();
        setAllFeatureToggles(false);
        return true;
    }

    private void openBulkFeatureEnableDialog(Screen returnScreen) {
        Minecraft.getInstance().gui.setScreen(new BulkFeatureEnableScreen(this, returnScreen));
    }

    private boolean hasPreviousBulkToggleSelection() {
        // This may read the snapshot file the first time it is called. After that, only the
        // in-memory state is used.
        loadPreviousBulkToggleSelection();
        return previousBulkToggleSelection != null && !previousBulkToggleSelection.isEmpty();
    }

    private String restoreBulkToggleLabel() {
        return hasPreviousBulkToggleSelection() ? "Restore Previous" : "Enable Defaults";
    }

    private void restorePreviousOrDefaultFeatureToggles() {
        // Only a non-empty previous selection is used, so copyOf never sees an empty collection.
        // The copy keeps applyFeatureSelection from sharing the stored set.
        Set<ToggleKind> selection = hasPreviousBulkToggleSelection()
                ? EnumSet.copyOf(previousBulkToggleSelection)
                : captureDefaultFeatureSelection();
        applyFeatureSelection(selection);
    }

    private void applyFeatureSelection(Set<ToggleKind> selection) {
        // Everything is cleared first, so kinds absent from the selection end up off, and a null
        // selection turns all of them off. Enabling DESERT_DUST_PARTICLES afterwards still turns
        // weather particles back on, even if WEATHER_PARTICLES is not in the selection.
        setAllFeatureToggles(false);
        if (selection != null) {
            for (ToggleKind kind : ToggleKind.values()) {
                if (selection.contains(kind)) {
                    setFeatureEnabled(kind, true);
                }
            }
        }
        toggleDraftDirty = true;
    }

    private Set<ToggleKind> captureEnabledFeatureSelection() {
        EnumSet<ToggleKind> enabled = EnumSet.noneOf(ToggleKind.class);
        for (ToggleKind kind : ToggleKind.values()) {
            if (featureToggleAvailable(kind) && featureEnabled(kind)) {
                enabled.add(kind);
            }
        }
        return enabled;
    }

    // Temporarily swaps in default drafts to read which features are on by default.
    private Set<ToggleKind> captureDefaultFeatureSelection() {
        // The drafts are created first, so the references saved below are the live drafts that get
        // put back.
        ensureToggleDrafts();
        BloomConfig.Data savedBloom = toggleBloomDraft;
        RimLightConfig savedRimLight = toggleRimLightDraft;
        ShadingConfig savedShading = toggleShadingDraft;
        ColoredLightConfig savedColoredLight = toggleColoredLightDraft;
        ExperimentalConfig savedExperimental = toggleExperimentalDraft;
        // The dirty flag is restored too, so reading the defaults does not leave the screen marked
        // as changed.
        boolean savedDirty = toggleDraftDirty;
        try {
            toggleBloomDraft = BloomConfig.defaults();
            toggleRimLightDraft = RimLightConfig.defaults();
            toggleShadingDraft = ShadingConfig.defaults();
            toggleColoredLightDraft = ColoredLightConfig.defaults();
            toggleExperimentalDraft = ExperimentalConfig.defaults();
            toggleDraftDirty = true;
            return captureEnabledFeatureSelection();
        } finally {
            toggleBloomDraft = savedBloom;
            toggleRimLightDraft = savedRimLight;
            toggleShadingDraft = savedShading;
            toggleColoredLightDraft = savedColoredLight;
            toggleExperimentalDraft = savedExperimental;
            toggleDraftDirty = savedDirty;
        }
    }

    private void loadPreviousBulkToggleSelection() {
        if (previousBulkToggleSelectionLoaded) {
            return;
        }
        // The flag is set before any disk access, so a missing or unreadable file is tried only
        // once per screen instance.
        previousBulkToggleSelectionLoaded = true;
        if (!Files.exists(FEATURE_TOGGLE_SNAPSHOT_PATH)) {
            return;
        }
        try {
            JsonObject root = ShineAtomicFiles.readUtf8WithBackup(
                    FEATURE_TOGGLE_SNAPSHOT_PATH,
                    reader -> JsonParser.parseReader(reader).getAsJsonObject());
            // The call returns null when the key is missing. A value of another type throws and is
            // caught below.
            JsonArray values = root.getAsJsonArray("enabledFeatures");
            if (values == null) {
                return;
            }
            EnumSet<ToggleKind> loaded = EnumSet.noneOf(ToggleKind.class);
            for (JsonElement value : values) {
                if (value == null || !value.isJsonPrimitive()) {
                    continue;
                }
                try {
                    // Names that no longer match a ToggleKind are skipped, so a snapshot with
                    // renamed or removed kinds still loads the rest.
                    loaded.add(ToggleKind.valueOf(value.getAsString()));
                } catch (IllegalArgumentException ignored) {
                }
            }
            // An empty result leaves the selection null, so the restore button falls back to
            // defaults.
            if (!loaded.isEmpty()) {
                previousBulkToggleSelection = loaded;
            }
        } catch (Exception exception) {
            BloomMod.LOGGER.warn("Failed to read the Shine feature-toggle snapshot.", exception);
        }
    }

    private void savePreviousBulkToggleSelection() {
        // An empty snapshot is never written, so the file on disk always holds at least one
        // feature.
        if (previousBulkToggleSelection == null || previousBulkToggleSelection.isEmpty()) {
            return;
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        JsonArray enabled = new JsonArray();
        // Names are written in enum declaration order, not set order, so the file contents are
        // stable for the same selection.
        for (ToggleKind kind : ToggleKind.values()) {
            if (previousBulkToggleSelection.contains(kind)) {
                enabled.add(kind.name());
            }
        }
        root.add("enabledFeatures", enabled);
        try {
            ShineAtomicFiles.writeUtf8(
                    FEATURE_TOGGLE_SNAPSHOT_PATH,
                    writer -> GSON.toJson(root, writer));
        } catch (IOException exception) {
            BloomMod.LOGGER.warn("Failed to save the Shine feature-toggle snapshot.", exception);
        }
    }

    private static final class ExportPresetOptions {
        private final boolean includeBloom;
        private final boolean includeBloomMasks;
        private final boolean includeRimLight;
        private final boolean includeShading;
        private final boolean includeColoredLight;
        private final boolean includeWorldSettings;
        private final boolean includeFogFx;
        private final boolean includeMist;
        private final boolean includeLavaParticles;
        private final boolean includeWeather;
        private final boolean includePassiveParticles;
        private final boolean includeInteractive;
        private final boolean includeBiomeOverrides;
        private final boolean includeCameraEffects;
        private final List<Path> imageFiles;

        /**
         * Every flag is a boolean, so swapping two arguments still compiles. Keep the order the
         * same as the field list.
         */
        private ExportPresetOptions(boolean includeBloom, boolean includeBloomMasks, boolean includeRimLight, boolean includeShading,
                                   boolean includeColoredLight, boolean includeWorldSettings, boolean includeFogFx,
                                   boolean includeMist, boolean includeLavaParticles, boolean includeWeather, boolean includePassiveParticles,
                                   boolean includeInteractive, boolean includeBiomeOverrides, boolean includeCameraEffects, List<Path> imageFiles) {
            this.includeBloom = includeBloom;
            this.includeBloomMasks = includeBloomMasks;
            this.includeRimLight = includeRimLight;
            this.includeShading = includeShading;
            this.includeColoredLight = includeColoredLight;
            this.includeWorldSettings = includeWorldSettings;
            this.includeFogFx = includeFogFx;
            this.includeMist = includeMist;
            this.includeLavaParticles = includeLavaParticles;
            this.includeWeather = includeWeather;
            this.includePassiveParticles = includePassiveParticles;
            this.includeInteractive = includeInteractive;
            this.includeBiomeOverrides = includeBiomeOverrides;
            this.includeCameraEffects = includeCameraEffects;
            // A null list becomes empty. The list is copied, so later changes to the caller's list
            // do not reach the export.
            this.imageFiles = imageFiles == null ? List.of() : List.copyOf(imageFiles);
        }

        private static ExportPresetOptions defaults(List<Path> imageFiles) {
            return new ExportPresetOptions(true, true, true, true, true, true, true, true, true, true, true, true, true, true, imageFiles);
        }

        private boolean includeBloom() {
            return includeBloom;
        }

        private boolean includeBloomMasks() {
            return includeBloomMasks;
        }

        private boolean includeRimLight() {
            return includeRimLight;
        }

        private boolean includeShading() {
            return includeShading;
        }

        private boolean includeColoredLight() {
            return includeColoredLight;
        }

        private boolean includeWorldSettings() {
            return includeWorldSettings;
        }

        private boolean includeFogFx() {
            return includeFogFx;
        }

        private boolean includeMist() {
            return includeMist;
        }

        private boolean includeLavaParticles() {
            return includeLavaParticles;
        }

        private boolean includeWeather() {
            return includeWeather;
        }

        private boolean includePassiveParticles() {
            return includePassiveParticles;
        }

        private boolean includeInteractive() {
            return includeInteractive;
        }

        private boolean includeBiomeOverrides() {
            return includeBiomeOverrides;
        }

        private boolean includeCameraEffects() {
            return includeCameraEffects;
        }

        private List<Path> imageFiles() {
            return imageFiles;
        }

        /**
         * Only world settings through camera effects count as experimental groups. Bloom, masks,
         * rim light, shading and colored light are left out of this check and the next one.
         */
        private boolean includesAnyExperimental() {
            return includeWorldSettings || includeFogFx || includeMist || includeLavaParticles || includeWeather ||
                    includePassiveParticles || includeInteractive || includeBiomeOverrides || includeCameraEffects;
        }

        private boolean includesAllExperimentalGroups() {
            return includeWorldSettings && includeFogFx && includeMist && includeLavaParticles && includeWeather &&
                    includePassiveParticles && includeInteractive && includeBiomeOverrides && includeCameraEffects;
        }
    }

    private final class StudioPresetActionButton extends Button {
        private final int accentColor;
        private final int hoverAccentColor;
        private final boolean compact;

        /**
         * The shorter constructors default the hover accent to the normal accent and compact to
         * false.
         */
        private StudioPresetActionButton(int x, int y, int width, int height, Component label, int accentColor, OnPress onPress) {
            this(x, y, width, height, label, accentColor, accentColor, false, onPress);
        }

        private StudioPresetActionButton(int x, int y, int width, int height, Component label, int accentColor, int hoverAccentColor, OnPress onPress) {
            this(x, y, width, height, label, accentColor, hoverAccentColor, false, onPress);
        }

        private StudioPresetActionButton(int x, int y, int width, int height, Component label, int accentColor, boolean compact, OnPress onPress) {
            this(x, y, width, height, label, accentColor, accentColor, compact, onPress);
        }

        private StudioPresetActionButton(int x, int y, int width, int height, Component label, int accentColor, int hoverAccentColor,
                boolean compact, OnPress onPress) {
            super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
            this.accentColor = accentColor;
            this.hoverAccentColor = hoverAccentColor;
            this.compact = compact;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // An inactive button never draws as hovered, even under the mouse or with focus.
            boolean hovered = active && isHoveredOrFocused();
            float alpha = getAlpha();
            float enabledAlpha = active ? 1.0F : 0.46F;
            int x = getX();
            int y = getY();
            int right = x + getWidth();
            int bottom = y + getHeight();
            int fillTop = active ? (hovered ? 0xFF29313C : 0xFF202632) : 0xFF171C27;
            int fillBottom = active ? (hovered ? 0xFF1A202B : 0xFF171C27) : 0xFF111722;
            guiGraphics.fillGradient(x, y, right, bottom, alphaColor(fillTop, alpha * enabledAlpha), alphaColor(fillBottom, alpha * enabledAlpha));
            // The shadow strips sit 2px below and 2px to the right, outside the button bounds.
            guiGraphics.fill(x + 2, bottom, right + 2, bottom + 2, alphaColor(0xFF05070B, alpha * enabledAlpha * 0.72F));
            guiGraphics.fill(right, y + 2, right + 2, bottom + 2, alphaColor(0xFF05070B, alpha * enabledAlpha * 0.48F));
            int renderedAccent = hovered ? hoverAccentColor : accentColor;
            // Only non-compact buttons get the 4px accent bar and its 1px faded edge. Compact
            // buttons show the accent only in the top border while hovered.
            if (!compact) {
                guiGraphics.fill(x, y, x + 4, bottom, alphaColor(renderedAccent, alpha * (active ? (hovered ? 0.84F : 0.52F) : 0.24F)));
                guiGraphics.fill(x + 4, y, x + 5, bottom, alphaColor(renderedAccent, alpha * (active ? (hovered ? 0.34F : 0.16F) : 0.08F)));
            }
            int topBorder = compact && hovered ? renderedAccent : hovered ? 0xFFE4EEFF : 0xFF7B8795;
            guiGraphics.fill(x, y, right, y + 1, alphaColor(topBorder, alpha * (active ? (hovered ? 0.72F : 0.38F) : 0.18F)));
            guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF3D4654, alpha * (active ? (hovered ? 0.72F : 0.42F) : 0.22F)));
            guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, alpha * (active ? (hovered ? 0.78F : 0.46F) : 0.22F)));
            int textColor = active ? (hovered ? 0xFFFFFFFF : 0xFFE8EDF5) : 0xFF7F8C96;
            // The label padding is 18px when the accent bar is present and 8px in compact mode.
            String label = trimToWidth(getMessage().getString(), getWidth() - (compact ? 8 : 18));
            // Drop shadow first, then the label itself
            guiGraphics.centeredText(ShineConfigScreen.this.font, label, x + getWidth() / 2 + 1, y + 7, alphaColor(0xAA071019, alpha * enabledAlpha));
            guiGraphics.centeredText(ShineConfigScreen.this.font, label, x + getWidth() / 2, y + 6, alphaColor(textColor, alpha));
        }
    }

    /**
     * Drafts are reloaded from the live config whenever nothing is pending, or whenever any draft
     * is missing. So a dirty state with a null draft still falls back to the saved values.
     */
    private void ensureToggleDrafts() {
        if (!toggleDraftDirty || toggleBloomDraft == null || toggleRimLightDraft == null || toggleShadingDraft == null || toggleColoredLightDraft == null || toggleExperimentalDraft == null) {
            toggleBloomDraft = BloomConfig.copy();
            toggleRimLightDraft = RimLightConfigManager.get();
            toggleShadingDraft = ShadingConfigManager.get();
            toggleColoredLightDraft = ColoredLightConfigManager.get();
            toggleExperimentalDraft = ExperimentalConfigManager.get();
            // A draft with rim light switched on also updates the remembered mode, so a later
            // toggle-off can restore it.
            if (toggleRimLightDraft.ENABLE_RIM_LIGHT > 0) {
                rememberedRimLightMode = toggleRimLightDraft.ENABLE_RIM_LIGHT;
            }
        }
    }

    private void saveToggleDrafts() {
        if (!toggleDraftDirty) {
            return;
        }
        ensureToggleDrafts();
        // This is read before the shading draft is saved, so applyChangesBetween can compare the
        // old and new values.
        ShadingConfig oldShading = ShadingConfigManager.get();
        // Each subsystem is saved first and then its renderer is notified. A chunk rebuild runs
        // once at the end, covering every change.
        BloomConfig.set(toggleBloomDraft);
        BloomConfig.save();
        BloomPostProcessor.onConfigSaved();
        RimLightConfigManager.setAndSave(toggleRimLightDraft);
        RimLightRenderer.onConfigSaved();
        ShadingConfigManager.setAndSave(toggleShadingDraft);
        ShadingConfigManager.applyChangesBetween(oldShading, toggleShadingDraft);
        ColoredLightConfigManager.setAndSave(toggleColoredLightDraft);
        ExperimentalConfigManager.setAndSave(toggleExperimentalDraft);
        ExperimentalPostProcessor.onConfigSaved();
        rebuildChunks();
        toggleDraftDirty = false;
        // The drafts are reloaded after the save, so the next edit starts from what was just
        // persisted.
        toggleBloomDraft = BloomConfig.copy();
        toggleRimLightDraft = RimLightConfigManager.get();
        toggleShadingDraft = ShadingConfigManager.get();
        toggleColoredLightDraft = ColoredLightConfigManager.get();
        toggleExperimentalDraft = ExperimentalConfigManager.get();
    }

    private void toggleBloom() {
        BloomConfig.Data bloom = BloomConfig.copy();
        bloom.enabled = !bloom.enabled;
        BloomConfig.set(bloom);
        BloomConfig.save();
        BloomPostProcessor.onConfigSaved();
    }

    private void toggleRimLight() {
        RimLightConfig rimLight = RimLightConfigManager.get();
        // Any positive value counts as on. The fallback of 1 covers a remembered mode that is not
        // positive.
        if (rimLight.ENABLE_RIM_LIGHT > 0) {
            rememberedRimLightMode = rimLight.ENABLE_RIM_LIGHT;
            rimLight.ENABLE_RIM_LIGHT = 0;
        } else {
            rimLight.ENABLE_RIM_LIGHT = rememberedRimLightMode > 0 ? rememberedRimLightMode : 1;
        }
        RimLightConfigManager.setAndSave(rimLight);
        RimLightRenderer.onConfigSaved();
        rebuildChunks();
    }

    private void toggleCustomShading() {
        ShadingConfig oldShading = ShadingConfigManager.get();
        // The old config is copied rather than edited in place, so the diff below still sees the
        // previous values.
        ShadingConfig newShading = oldShading.copy();
        boolean enableCustomShading = !customShadingEnabled(oldShading);
        // All three flags are set to the opposite of the new custom shading state, so they end up
        // matching even if they differed before.
        newShading.blockShadingEnabled = !enableCustomShading;
        newShading.cloudShadingEnabled = !enableCustomShading;
        newShading.entityShadingEnabled = !enableCustomShading;
        ShadingConfigManager.setAndSave(newShading);
        ShadingConfigManager.applyChangesBetween(oldShading, newShading);
        rebuildChunks();
    }

    private void toggleColoredLighting() {
        ColoredLightConfig coloredLight = ColoredLightConfigManager.get();
        coloredLight.enabled = !coloredLight.enabled;
        ColoredLightConfigManager.setAndSave(coloredLight);
    }

    private void toggleExperimental() {
        ExperimentalConfig experimental = ExperimentalConfigManager.get();
        experimental.enabled = !experimental.enabled;
        ExperimentalConfigManager.setAndSave(experimental);
        ExperimentalPostProcessor.onConfigSaved();
    }

    private void rebuildChunks() {
        Minecraft minecraft = Minecraft.getInstance();
        // Skipped when no level or level renderer exists, for example when the screen is opened
        // outside a world.
        if (minecraft.level != null && minecraft.levelRenderer != null) {
            LevelRendererRebuilds.requestChunkGeometryRebuild();
        }
    }

    private void drawPanel(GuiGraphicsExtractor guiGraphics, int left, int top, int right, int bottom, boolean hovered, float alpha) {
        // The border is drawn inside the rectangle, on top of the fill, so the panel keeps its
        // given bounds.
        guiGraphics.fill(left, top, right, bottom, alphaColor(0x88000000, alpha));
        int border = hovered ? 0x99FFFFFF : 0x66888888;
        guiGraphics.fill(left, top, right, top + 1, alphaColor(border, alpha));
        guiGraphics.fill(left, bottom - 1, right, bottom, alphaColor(border, alpha));
        guiGraphics.fill(left, top, left + 1, bottom, alphaColor(border, alpha));
        guiGraphics.fill(right - 1, top, right, bottom, alphaColor(border, alpha));
    }

    private void renderStudioContentCornerCaps(GuiGraphicsExtractor guiGraphics, float alpha) {
        int left = studioContentX;
        int top = studioContentY;
        int right = studioContentX + studioContentWidth;
        int bottom = studioContentY + studioContentHeight;
        drawStudioCornerCap(guiGraphics, left, top, 1, 1, alpha);
        drawStudioCornerCap(guiGraphics, right, top, -1, 1, alpha);
        drawStudioCornerCap(guiGraphics, left, bottom, 1, -1, alpha);
        drawStudioCornerCap(guiGraphics, right, bottom, -1, -1, alpha);
    }

    // xDir/yDir (+1 or -1) point from the corner into the content area
    private void drawStudioCornerCap(GuiGraphicsExtractor guiGraphics, int cornerX, int cornerY, int xDir, int yDir, float alpha) {
        int cap = 8;
        int arm = 24;
        int thick = 2;
        int glow = alphaColor(0xFF73D7FF, alpha * 0.12F);
        int edge = alphaColor(0xFFE4EEFF, alpha * 0.58F);
        int body = alphaColor(0xFF253140, alpha * 0.82F);
        int shadow = alphaColor(0xFF05070B, alpha * 0.62F);

        int capX = xDir > 0 ? cornerX - 3 : cornerX - cap + 3;
        int capY = yDir > 0 ? cornerY - 3 : cornerY - cap + 3;

        guiGraphics.fill(capX - 2, capY - 2, capX + cap + 2, capY + cap + 2, glow);
        guiGraphics.fill(capX, capY, capX + cap, capY + cap, body);
        // The bright edge goes on the outer sides of the cap and the 1px shadow on the inner
        // sides, which face the content.
        int edgeY = yDir > 0 ? capY : capY + cap - thick;
        int edgeX = xDir > 0 ? capX : capX + cap - thick;
        int shadowY = yDir > 0 ? capY + cap - 1 : capY;
        int shadowX = xDir > 0 ? capX + cap - 1 : capX;
        guiGraphics.fill(capX, edgeY, capX + cap, edgeY + thick, edge);
        guiGraphics.fill(edgeX, capY, edgeX + thick, capY + cap, edge);
        guiGraphics.fill(shadowX, capY, shadowX + 1, capY + cap, shadow);
        guiGraphics.fill(capX, shadowY, capX + cap, shadowY + 1, shadow);

        int hStart = xDir > 0 ? cornerX : cornerX - arm;
        int hEnd = xDir > 0 ? cornerX + arm : cornerX;
        int hY = yDir > 0 ? cornerY : cornerY - thick;
        guiGraphics.fill(hStart, hY, hEnd, hY + thick, edge);
        guiGraphics.fill(hStart, hY + yDir * thick, hEnd, hY + yDir * thick + thick, alphaColor(0xFF73D7FF, alpha * 0.14F));

        int vX = xDir > 0 ? cornerX : cornerX - thick;
        int vStart = yDir > 0 ? cornerY : cornerY - arm;
        int vEnd = yDir > 0 ? cornerY + arm : cornerY;
        guiGraphics.fill(vX, vStart, vX + thick, vEnd, edge);
        guiGraphics.fill(vX + xDir * thick, vStart, vX + xDir * thick + thick, vEnd, alphaColor(0xFF73D7FF, alpha * 0.14F));
    }

    private void drawTooltipPanel(GuiGraphicsExtractor guiGraphics, String text, int x, int y) {
        int width = font.width(text) + 8;
        int height = 16;
        // Only the right and bottom edges are pulled back, keeping a 2px margin. The left and top
        // positions are used as given.
        if (x + width > this.width - 2) {
            x = this.width - width - 2;
        }
        if (y + height > this.height - 2) {
            y = this.height - height - 2;
        }
        guiGraphics.fill(x, y, x + width, y + height, 0xDE000000);
        guiGraphics.fill(x, y, x + width, y + 1, 0xDEDEDEE0);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, 0xDEDEDEE0);
        guiGraphics.fill(x, y, x + 1, y + height, 0xDEDEDEE0);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, 0xDEDEDEE0);
        guiGraphics.text(font, text, x + 4, y + 4, 0xFFFFFFFF);
    }

    private boolean isInside(int mouseX, int mouseY, int x, int y, int width, int height) {
        // The right and bottom edges are exclusive, so a point at x + width is outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private int titleLeft() {
        return titlePanelLeft() + 14;
    }

    private int titlePanelLeft() {
        return presetX;
    }

    private int titlePanelRight() {
        return presetX + presetWidth;
    }

    private int titleTop() {
        // The title top never goes above 20. For example, a height of 240 gives 240/4 - 28 = 32.
        return Math.max(20, height / 4 - 28);
    }

    private float titleEntranceProgress() {
        // Full progress arrives at 24 ticks. The subtitle starts 4 ticks later and finishes at 28,
        // the presets finish at 22, and each widget takes 8 ticks after its own delay.
        return easeOutCubic(Mth.clamp(entranceTicks / 24.0F, 0.0F, 1.0F));
    }

    private float subtitleEntranceProgress() {
        return easeOutCubic(Mth.clamp((entranceTicks - 4.0F) / 24.0F, 0.0F, 1.0F));
    }

    private float presetEntranceProgress() {
        return easeOutCubic(Mth.clamp(entranceTicks / 22.0F, 0.0F, 1.0F));
    }

    private float widgetEntranceProgress(int delayTicks) {
        return easeOutCubic(Mth.clamp((entranceTicks - delayTicks) / 8.0F, 0.0F, 1.0F));
    }

    /**
     * Example: 0.5 gives 1 - 0.125 = 0.875, so motion is fast at the start and slows toward the
     * end. Callers clamp the input first.
     */
    private static float easeOutCubic(float value) {
        float inverse = 1.0F - value;
        return 1.0F - inverse * inverse * inverse;
    }

    private static float easeInOut(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        // This is a smoothstep curve with its input clamped to 0..1. For example, 0.25 gives
        // 0.0625 * 2.5 = 0.15625, and 0.5 stays 0.5.
        return value * value * (3.0F - 2.0F * value);
    }

    // Cheap deterministic pseudo-random value in [0, 1)
    private static float hash01(float value) {
        double raw = Math.sin(value * 12.9898) * 43758.5453;
        // Math.floor keeps the fraction non-negative even when the sine is negative.
        return (float) (raw - Math.floor(raw));
    }

    private static int wrap(int value, int size) {
        // A size of zero or less returns 0 instead of dividing by zero.
        if (size <= 0) {
            return 0;
        }
        // Java's % keeps the sign of the dividend, so negatives are shifted up. For example,
        // wrap(-1, 5) = 4.
        int wrapped = value % size;
        return wrapped < 0 ? wrapped + size : wrapped;
    }

    private String trimToWidth(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        // The limit is clamped at 0, so a very small maxWidth still gives "...". That result can
        // be wider than maxWidth.
        int limit = Math.max(0, maxWidth - font.width(ellipsis));
        String trimmed = font.plainSubstrByWidth(text, limit);
        return trimmed + ellipsis;
    }

    /**
     * Alpha is left unchanged and each color channel is clamped. For example, a red of 200 at
     * scale 1.5 becomes 255.
     */
    private static int scaleRgb(int color, float scale) {
        int alpha = ARGB.alpha(color);
        int red = Mth.clamp(Math.round(ARGB.red(color) * scale), 0, 255);
        int green = Mth.clamp(Math.round(ARGB.green(color) * scale), 0, 255);
        int blue = Mth.clamp(Math.round(ARGB.blue(color) * scale), 0, 255);
        return ARGB.color(alpha, red, green, blue);
    }

    /**
     * This multiplies the color's existing alpha rather than replacing it. For example, 0x88 (136)
     * at 0.5 gives 68.
     */
    private static int alphaColor(int color, float alphaScale) {
        int alpha = Mth.clamp(Math.round(ARGB.alpha(color) * alphaScale), 0, 255);
        return ARGB.color(alpha, ARGB.red(color), ARGB.green(color), ARGB.blue(color));
    }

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

            private int rightX()
            {
                // The right panel starts after the left panel plus the gap. For the 900-wide
                // example that is 47 + 338 + 14 = 399.
                return this.x + this.leftWidth + this.gap;
            }
        }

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
            // The button is an inner class of this export screen, so it is created against this
            // screen instance.
            this.addRenderableWidget(this.new ExportCategoryButton(x, y, width, height, title, description, accent, value, toggle));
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

        private record ImageSlotBounds(int x, int y, int width, int height) {
        }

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
        private static final String TOGGLE_SEARCH_PLACEHOLDER = "Search toggles";
        private final List<TogglePageCard> cards = new ArrayList<>();
        private Button toggleAllButton;
        private EditBox searchBox;
        private String searchQuery = "";
        private String hoveredToggleDescriptionKey = "";
        private float hoveredToggleDescriptionTicks;
        private float lastFrameDeltaTicks;
        private int panelX;
        private int panelY;
        private int panelWidth;
        private int panelHeight;
        private int listX;
        private int listTop;
        private int listWidth;
        private int listBottom;
        private int matchingCount;
        private boolean fuzzyFallback;
        private int scroll;
        private int maxScroll;

        private FeatureTogglesScreen(ShineConfigScreen parent) {
            super(Component.literal("Feature Toggles"));
            this.parent = parent;
        }

        @Override
        protected void init() {
            applyFixedScaleDimensions();
            clearWidgets();
            cards.clear();
            parent.ensureToggleDrafts();

            // Panel width is the screen width minus 48, kept between 300 and 940; for example,
            // width 1000 gives 940 and width 400 gives 352.
            panelWidth = Math.min(940, Math.max(300, width - 48));
            // With a screen height of 300 this gives max(220, 232) = 232, but never more than
            // height - 44, so at height 250 it is 206.
            panelHeight = Math.min(height - 44, Math.max(220, height - 68));
            panelX = (width - panelWidth) / 2;
            panelY = Math.max(26, (height - panelHeight) / 2);
            listX = panelX + 18;
            listWidth = panelWidth - 36;
            listTop = panelY + 100;
            int bottomButtonY = panelY + panelHeight - 30;
            listBottom = bottomButtonY - 12;

            int searchX = panelX + 20;
            int searchY = panelY + 50;
            int toggleAllWidth = 136;
            int controlGap = 10;
            int searchWidth = Math.max(130, panelWidth - 40 - toggleAllWidth - controlGap);
            searchBox = addRenderableWidget(new EditBox(font, searchX, searchY, searchWidth, 20, Component.literal(TOGGLE_SEARCH_PLACEHOLDER)));
            searchBox.setValue(searchQuery);
            // The responder is attached after setValue, so restoring the saved query during a
            // rebuild does not call back into init() and recurse.
            searchBox.setResponder(value -> {
                searchQuery = value == null ? "" : value;
                // Any change to the query jumps back to the top, because the old offset may lie
                // past the end of the shorter result list.
                scroll = 0;
                // init() discards every widget, including this box, so focus has to be given back
                // to the freshly built box or typing would stop after one character.
                init();
                if (searchBox != null) {
                    setFocused(searchBox);
                    searchBox.setFocused(true);
                }
            });
            toggleAllButton = addRenderableWidget(new TransparentButton(searchX + searchWidth + controlGap, searchY, toggleAllWidth, 20, button -> {
                // One button does both jobs: if anything was switched off, it only relabels;
                // otherwise, with nothing enabled, it asks before enabling all.
                if (parent.disableAllFeatureToggles()) {
                    updateToggleAllMessage();
                    return;
                }
                parent.openBulkFeatureEnableDialog(this);
            }));
            updateToggleAllMessage();

            // Three columns only fit from a list width of 760; a 940 panel gives a list of 904 and
            // cards of (904 - 20) / 3 = 294.
            int columns = listWidth >= 760 ? 3 : 2;
            int gap = 10;
            int cardWidth = Math.max(170, (listWidth - gap * (columns - 1)) / columns);
            int cardHeight = 44;
            int rowHeight = cardHeight + 6;
            List<ToggleKind> toggles = filteredToggles();
            matchingCount = toggles.size();
            // Rows are rounded up, so 28 toggles in 3 columns take 10 rows (500 units of content).
            int rows = (toggles.size() + columns - 1) / columns;
            int contentHeight = rows * rowHeight;
            int viewportHeight = Math.max(1, listBottom - listTop);
            maxScroll = Math.max(0, contentHeight - viewportHeight);
            // The saved offset is clamped again because a rebuild may shrink the content or the
            // viewport.
            scroll = Mth.clamp(scroll, 0, maxScroll);
            int startY = listTop - scroll;

            for (int i = 0; i < toggles.size(); i++) {
                ToggleKind kind = toggles.get(i);
                int column = i % columns;
                int row = i / columns;
                int x = listX + column * (cardWidth + gap);
                int y = startY + row * rowHeight;
                Button button = addRenderableWidget(new TransparentButton(x, y, cardWidth, cardHeight, ignored -> requestToggle(kind)));
                // Visible means the card overlaps the viewport at all; clickable (next line) means
                // it lies wholly inside it.
                boolean visibleInViewport = y + cardHeight >= listTop && y <= listBottom;
                // A card only partly inside the list is still drawn, clipped by the scissor, but
                // stays inactive so a click on its hidden part cannot toggle it.
                boolean clickableInViewport = y >= listTop && y + cardHeight <= listBottom;
                button.visible = visibleInViewport;
                button.active = clickableInViewport && featureToggleAvailable(kind);
                cards.add(new TogglePageCard(button, kind));
            }

            int doneWidth = 170;
            addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndReturn())
                    .bounds(panelX + (panelWidth - doneWidth) / 2, bottomButtonY, doneWidth, 20)
                    .build());
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Inside a world the standard in-game background is used; the panorama and blur are
            // only for the title-menu context.
            if (Minecraft.getInstance().level != null) {
                super.extractBackground(graphics, mouseX, mouseY, partialTick);
                return;
            }
            ShineMenuPanorama.updateMouse(mouseX, mouseY, width, height);
            extractPanorama(graphics, partialTick);
            extractBlurredBackground(graphics);
            Minecraft.getInstance().gui.hud.extractDeferredSubtitles();
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            float frameTicks = Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks();
            lastFrameDeltaTicks = frameTicks;
            // The parent's animation clocks are advanced here because the parent is not rendered
            // while this page is open; the entrance time stops at 72 ticks.
            parent.ticks += frameTicks;
            parent.entranceTicks = Math.min(72.0F, parent.entranceTicks + frameTicks);
            parent.renderVignette(graphics);
            parent.renderBackgroundSpecks(graphics);
            renderPanel(graphics);
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            renderText(graphics, mouseX, mouseY);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // Mouse coordinates are converted to the fixed-scale space that the layout fields use
            // before hit-testing.
            int logicalMouseX = (int) fixedMouseX(mouseX);
            int logicalMouseY = (int) fixedMouseY(mouseY);
            if (!inside(logicalMouseX, logicalMouseY, listX, listTop, listWidth, Math.max(1, listBottom - listTop))) {
                return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            }
            if (maxScroll <= 0) {
                // Inside the list the wheel is consumed even with nothing to scroll, so it never
                // reaches the parent handling.
                return true;
            }
            // A negative scrollY (wheel down) raises the offset; each notch moves 48 units, about
            // one row of 50.
            int direction = scrollY < 0.0D ? 1 : -1;
            scroll = Mth.clamp(scroll + direction * 48, 0, maxScroll);
            // Card positions are baked in when widgets are built, so scrolling rebuilds the page
            // rather than moving the buttons.
            init();
            return true;
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Ctrl+A in the search box selects the whole query: the cursor goes to the end and the
            // selection anchor to 0.
            if (searchBox != null && searchBox.isFocused() && isToggleSearchSelectAll(event)) {
                searchBox.moveCursorToEnd(false);
                searchBox.setHighlightPos(0);
                return true;
            }
            return super.keyPressed(event);
        }

        // Ctrl+A: key code 65 with the control modifier bit set
        private static boolean isToggleSearchSelectAll(KeyEvent event) {
            // Key 65 is A, and modifier bit 2 is Control.
            return event.key() == 65 && (event.modifiers() & 2) != 0;
        }

        @Override
        public void onClose() {
            // Closing with Escape also saves, so the drafts are kept whichever way the page is
            // left.
            saveAndReturn();
        }

        private void saveAndReturn() {
            parent.saveToggleDrafts();
            Minecraft.getInstance().gui.setScreen(parent);
        }

        private void updateToggleAllMessage() {
            if (toggleAllButton != null) {
                toggleAllButton.setMessage(Component.literal(parent.bulkToggleButtonLabel()));
            }
        }

        private void requestToggle(ToggleKind kind) {
            boolean enabled = parent.featureEnabled(kind);
            // Only turning a feature on can need the experimental warning; turning one off always
            // happens at once.
            if (!enabled && featureToggleNeedsExperimentalWarning(kind)) {
                Minecraft.getInstance().gui.setScreen(new ExperimentalFeatureEnableWarningScreen(parent, this, kind));
                return;
            }
            parent.setFeatureEnabled(kind, !enabled);
            updateToggleAllMessage();
        }

        private void renderPanel(GuiGraphicsExtractor graphics) {
            int left = panelX;
            int top = panelY;
            int right = left + panelWidth;
            int bottom = top + panelHeight;
            graphics.fill(left + 3, top + 3, right + 3, bottom + 3, 1711605515);
            graphics.fill(left, top, right, bottom, -586082270);
            graphics.fill(left, top, right, top + 1, -2003048232);
            graphics.fill(left, bottom - 1, right, bottom, 1715291732);
            graphics.fill(left, top, left + 1, bottom, -2003048232);
            graphics.fill(right - 1, top, right, bottom, 1430079060);
            graphics.fill(left, top, left + 5, bottom, alphaColor(-6559528, 0.42F));
            graphics.fill(left + 5, top, left + 6, bottom, alphaColor(-6559528, 0.16F));
            graphics.fill(listX - 5, listTop - 6, listX + listWidth + 5, listBottom + 6, 1427446823);
        }

        private void renderText(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
            int accent = -6559528;
            parent.drawFancyText(graphics, "Feature Toggles", panelX + 20, panelY + 15, mouseX, mouseY, -1);
            graphics.text(font, "Enable or disable Shine systems from one page.", panelX + 20, panelY + 34, -4342339, false);
            int availableCount = parent.availableFeatureCount();
            // Unavailable is counted as all toggle kinds minus the available ones, and is only
            // shown when it is above zero.
            int unavailableCount = ToggleKind.values().length - availableCount;
            String countText = parent.enabledFeatureCount() + "/" + availableCount + " enabled"
                    + (unavailableCount > 0 ? " | " + unavailableCount + " unavailable" : "");
            graphics.text(font, countText, panelX + 20, panelY + 75, accent, false);
            String matchesText = searchActive()
                    ? (fuzzyFallback ? "Close matches: " : "") + matchingCount + "/" + ToggleKind.values().length
                    : matchingCount + " toggles";
            graphics.text(font, matchesText, panelX + panelWidth - 168, panelY + 75, fuzzyFallback ? -10645 : (searchActive() ? -6559528 : -6313291), false);
            if (parent.toggleDraftDirty) {
                graphics.text(font, "Unsaved changes", panelX + 132, panelY + 75, -10645, false);
            }
            renderToggleAllButton(graphics, mouseX, mouseY);
            updateToggleDescriptionHover(mouseX, mouseY);

            // The clip is 4 units wider than the list on each side so card edges at the viewport
            // border are not cut off.
            graphics.enableScissor(listX - 4, listTop - 4, listX + listWidth + 4, listBottom + 4);
            if (cards.isEmpty()) {
                // With no cards there is nothing to hover, so any leftover description timer is
                // cleared.
                hoveredToggleDescriptionKey = "";
                hoveredToggleDescriptionTicks = 0.0F;
                graphics.centeredText(font, "No toggles found", panelX + panelWidth / 2, listTop + 26, -1);
                graphics.centeredText(font, "Try bloom, sky, leaves, rain, fog, water, or camera.", panelX + panelWidth / 2, listTop + 42, -7432027);
            }
            for (TogglePageCard card : cards) {
                if (card.button() == null || !card.button().visible) {
                    continue;
                }
                renderToggleCard(graphics, card, mouseX, mouseY);
            }
            graphics.disableScissor();
            renderScrollbar(graphics);
        }

        private void renderToggleAllButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
            Button button = toggleAllButton;
            if (button == null || !button.visible) {
                return;
            }
            boolean hover = inside(mouseX, mouseY, button.getX(), button.getY(), button.getWidth(), button.getHeight());
            int accent = parent.anyFeatureTogglesEnabled() ? -28785 : -6294859;
            int x = button.getX();
            int y = button.getY();
            int right = x + button.getWidth();
            int bottom = y + button.getHeight();
            graphics.fillGradient(x, y, right, bottom, hover ? -14077636 : -14670286, hover ? -15065045 : -15262681);
            graphics.fill(x, y, x + 3, bottom, accent);
            graphics.fill(x, y, right, y + 1, hover ? -1773825 : -2005170283);
            graphics.fill(x, bottom - 1, right, bottom, 1715291732);
            graphics.centeredText(font, button.getMessage(), x + button.getWidth() / 2, y + 6, hover ? -1 : -1511947);
        }

        private void renderToggleCard(GuiGraphicsExtractor graphics, TogglePageCard card, int mouseX, int mouseY) {
            Button button = card.button();
            ToggleKind kind = card.kind();
            boolean available = featureToggleAvailable(kind);
            // An unavailable feature is always drawn as off and never as hovered, whatever its
            // stored state.
            boolean enabled = available && parent.featureEnabled(kind);
            boolean hover = button.active && available && inside(mouseX, mouseY, button.getX(), button.getY(), button.getWidth(), button.getHeight());
            int x = button.getX();
            int y = button.getY();
            int right = x + button.getWidth();
            int bottom = y + button.getHeight();
            int base = enabled ? -14405310 : -15130838;
            int baseBottom = enabled ? -15064014 : -15460061;
            graphics.fillGradient(x, y, right, bottom, hover ? -13945532 : base, baseBottom);
            int accent = available ? kind.accentColor : -8419438;
            graphics.fill(x, y, x + 4, bottom, alphaColor(accent, enabled ? 0.92F : 0.36F));
            graphics.fill(x, y, right, y + 1, alphaColor(hover ? -1773825 : -8681579, hover ? 0.78F : 0.42F));
            graphics.fill(x, bottom - 1, right, bottom, alphaColor(-12761516, enabled ? 0.58F : 0.32F));

            IconKind studioIcon = studioIcon(kind);
            parent.renderFeatureIcon(graphics, studioIcon, x + 18, y + 22, accent, enabled ? 0.95F : 0.58F);
            int textX = x + 38;
            int switchWidth = 39;
            int textWidth = Math.max(28, button.getWidth() - 86);
            graphics.text(font, ShineConfigScreen.trimToWidth(font, kind.title, textWidth), textX, y + 7, enabled ? -1 : -4342339, false);
            renderToggleDescription(graphics, kind, textX, y + 20, textWidth, enabled ? accent : -8418154);
            graphics.text(font, kind.category, textX, y + 32, -6313291, false);

            int switchX = right - switchWidth - 10;
            int switchY = y + 14;
            graphics.fill(switchX, switchY, switchX + switchWidth, switchY + 16, enabled ? accent : -13353912);
            graphics.fill(switchX + 2, switchY + 2, switchX + switchWidth - 2, switchY + 14, enabled ? -2012211168 : -2012145886);
            // Unavailable switches have no knob and are labelled N/A in place of ON/OFF.
            if (available) {
                int knobX = enabled ? switchX + switchWidth - 13 : switchX + 4;
                graphics.fill(knobX, switchY + 4, knobX + 9, switchY + 13, -1511947);
            }
            graphics.centeredText(font, available ? (enabled ? "ON" : "OFF") : "N/A", switchX + switchWidth / 2, switchY + 4, enabled ? -1 : -4342339);
        }

        private static IconKind studioIcon(ToggleKind kind) {
            return switch (kind) {
                case BLOOM -> IconKind.BLOOM;
                case RIM -> IconKind.RIM_LIGHT;
                case SHADING -> IconKind.SHADING;
                case COLOR -> IconKind.COLOR;
                case WATER_REFLECTIONS -> IconKind.WATER_REFLECTIONS;
                case BIOME_COLORS -> IconKind.BIOME_COLORS;
                case FOLIAGE_PIXEL_WIND -> IconKind.FOLIAGE_WIND;
                case GRASS_BLADES -> IconKind.GRASS_BLADES;
                case SHORE_FOAM -> IconKind.SHORE_FOAM;
                case WATER_CAUSTICS -> IconKind.WATER_CAUSTICS;
                case LAVA_PARTICLES -> IconKind.LAVA_PARTICLES;
                case WIND_GUSTS -> IconKind.WIND_GUSTS;
                case BLOCK_SIDE_RAIN -> IconKind.BLOCK_SIDE_RAIN;
                case LIGHT_RAIN -> IconKind.LIGHT_RAIN;
                case CLEARING_RAIN -> IconKind.CLEARING_RAIN;
                case RAIN_PUDDLES -> IconKind.RAIN_PUDDLES;
                case WEATHER_PARTICLES -> IconKind.WEATHER_PARTICLES;
                case GOD_RAYS -> IconKind.GOD_RAYS;
                case RAINBOW_AURORA -> IconKind.RAINBOW_AURORA;
                case HEAT_DISTORTION -> IconKind.HEAT;
                case DEPTH_OF_FIELD -> IconKind.DEPTH_OF_FIELD;
                case VIGNETTE -> IconKind.VIGNETTE;
                case CAMERA_NOISE -> IconKind.CAMERA_NOISE;
                case LOW_LIGHT_DESATURATION -> IconKind.LOW_LIGHT_DESATURATION;
                case ADAPTIVE_PALETTE -> IconKind.ADAPTIVE_PALETTE;
                case MOTION_BLUR -> IconKind.MOTION_BLUR;
                case COLOR_GRADING -> IconKind.COLOR_GRADING;
                // Kinds without an explicit mapping use their own icon.
                default -> kind.icon;
            };
        }

        private void renderScrollbar(GuiGraphicsExtractor graphics) {
            if (maxScroll <= 0) {
                return;
            }
            int height = Math.max(1, listBottom - listTop);
            int x = listX + listWidth - 5;
            graphics.fill(x, listTop, x + 2, listBottom, 861629565);
            // The thumb size is proportional to the viewport with a minimum of 18; for a 300
            // viewport and maxScroll 200, it is 300*300/500 = 180.
            int thumbHeight = Math.max(18, height * height / Math.max(1, height + maxScroll));
            int thumbTravel = Math.max(1, height - thumbHeight);
            // With that thumb the travel is 120, so scroll 100 of 200 puts the thumb 60 below
            // listTop.
            int thumbY = listTop + Math.round(thumbTravel * (scroll / (float) maxScroll));
            graphics.fill(x - 1, thumbY, x + 3, thumbY + thumbHeight, -1432622888);
        }

        /**
         * The bounds are half-open: the right and bottom edges fall outside.
         */
        private static boolean inside(int mouseX, int mouseY, int x, int y, int width, int height) {
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }

        // Exact matches first; fuzzy matching only when nothing matched exactly
        private List<ToggleKind> filteredToggles() {
            String query = normalizedSearch(searchQuery);
            fuzzyFallback = false;
            List<ToggleKind> results = new ArrayList<>();
            // An empty normalised query lists every toggle in enum order, with fuzzyFallback left
            // false.
            if (query.isEmpty()) {
                for (ToggleKind kind : ToggleKind.values()) {
                    results.add(kind);
                }
                return results;
            }
            for (ToggleKind kind : ToggleKind.values()) {
                if (matchesToggleSearch(kind, query, false)) {
                    results.add(kind);
                }
            }
            if (!results.isEmpty()) {
                return results;
            }
            for (ToggleKind kind : ToggleKind.values()) {
                if (matchesToggleSearch(kind, query, true)) {
                    results.add(kind);
                }
            }
            // The flag is set only when the fuzzy pass found something, so an empty result is not
            // labelled as close matches.
            fuzzyFallback = !results.isEmpty();
            return results;
        }

        private boolean searchActive() {
            return searchQuery != null && !searchQuery.trim().isEmpty();
        }

        private void updateToggleDescriptionHover(int mouseX, int mouseY) {
            String hoveredKey = "";
            for (TogglePageCard card : cards) {
                Button button = card.button();
                // Inactive cards, including those only partly scrolled into view, never start the
                // description hover timer.
                if (button == null || !button.visible || !button.active) {
                    continue;
                }
                if (inside(mouseX, mouseY, button.getX(), button.getY(), button.getWidth(), button.getHeight())) {
                    hoveredKey = toggleDescriptionKey(card.kind(), ShineConfigScreen.featureToggleDescription(card.kind()));
                    break;
                }
            }
            if (hoveredKey.isEmpty()) {
                hoveredToggleDescriptionKey = "";
                hoveredToggleDescriptionTicks = 0.0F;
                return;
            }
            // The timer keeps running only while the same description stays hovered; moving to
            // another card starts it again from 0.
            if (hoveredKey.equals(hoveredToggleDescriptionKey)) {
                // Negative frame deltas are ignored so the hover time never goes down.
                hoveredToggleDescriptionTicks += Math.max(0.0F, lastFrameDeltaTicks);
                return;
            }
            hoveredToggleDescriptionKey = hoveredKey;
            hoveredToggleDescriptionTicks = 0.0F;
        }

        /**
         * This button draws nothing itself; the visuals come from renderToggleCard and
         * renderToggleAllButton, and the button only supplies hit area, focus and narration.
         */
        private static final class TransparentButton extends Button {
            private TransparentButton(int x, int y, int width, int height, Button.OnPress onPress) {
                super(x, y, width, height, Component.empty(), onPress, Button.DEFAULT_NARRATION);
            }

            @Override
            protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            }
        }

        /**
         * Draws one toggle's description inside a column of the given width. Text that fits is
         * drawn as is. Overflowing text is trimmed, or marquee-scrolled while hovered long enough.
         */
        private void renderToggleDescription(GuiGraphicsExtractor guiGraphics, ToggleKind kind, int x, int y, int width, int color) {
            String description = featureToggleDescription(kind);
            int fullWidth = this.font.width(description);
            if (fullWidth <= width) {
                guiGraphics.text(this.font, description, x, y, color, false);
                return;
            }
            // The key includes the description text as well as the kind. If the text changes, it
            // no longer matches the stored hover key, and scrolling stops.
            String key = toggleDescriptionKey(kind, description);
            // Only the hovered entry scrolls, and only after 11 ticks of hover. Until then, and
            // for every other entry, the text is cut short with an ellipsis.
            if (!key.equals(this.hoveredToggleDescriptionKey) || this.hoveredToggleDescriptionTicks < 11.0F) {
                guiGraphics.text(this.font, trimToWidth(this.font, description, width), x, y, color, false);
                return;
            }
            // Scroll far enough to bring the text's end in view plus 14 px of trailing space. For
            // example, a 200 px description in a 150 px column scrolls 64 px.
            int scrollDistance = Math.max(0, fullWidth - width + 14);
            // Scrolling advances 0.52 px per tick, so 64 px takes about 123 ticks. The max only
            // guards the divisor.
            float scrollTicks = (float)scrollDistance / Math.max(0.01F, 0.52F);
            float fadeTicks = Math.max(1.0F, 8.0F);
            float pauseTicks = 26.0F;
            // One loop is: scroll to the end, hold for 26 ticks, fade out, then fade back in at
            // the start. With 64 px that is about 123 + 26 + 8 + 8 = 165 ticks.
            float cycleTicks = scrollTicks + pauseTicks + fadeTicks * 2.0F;
            // Ticks are at least 11 here, so the remainder is never negative. The 1-tick floor
            // keeps the modulo away from a zero cycle.
            float localTicks = (this.hoveredToggleDescriptionTicks - 11.0F) % Math.max(1.0F, cycleTicks);
            int offset;
            float textAlpha = 1.0F;
            if (localTicks < scrollTicks) {
                offset = Math.round(localTicks * 0.52F);
            } else if (localTicks < scrollTicks + pauseTicks) {
                offset = scrollDistance;
            } else if (localTicks < scrollTicks + pauseTicks + fadeTicks) {
                float fadeProgress = (localTicks - scrollTicks - pauseTicks) / fadeTicks;
                offset = scrollDistance;
                // Fade out while still showing the scrolled-to-end position, so the jump back to
                // offset 0 happens while the text is hidden.
                textAlpha *= 1.0F - easeInOut(Mth.clamp(fadeProgress, 0.0F, 1.0F));
            } else {
                // Last phase: the text is back at offset 0 and fades in before the next scroll
                // begins.
                float fadeProgress = (localTicks - scrollTicks - pauseTicks - fadeTicks) / fadeTicks;
                offset = 0;
                textAlpha *= easeInOut(Mth.clamp(fadeProgress, 0.0F, 1.0F));
            }
            // A near-invisible frame is skipped entirely rather than drawn.
            if (textAlpha <= 0.01F) {
                return;
            }
            // Clip to the column so the shifted text can't spill sideways. One pixel above and
            // below the line height keeps glyph edges visible.
            guiGraphics.enableScissor(x, y - 1, x + width, y + this.font.lineHeight + 1);
            // The alpha byte is forced to full before textAlpha is applied, so a caller color with
            // low alpha can't dim the text further.
            guiGraphics.text(this.font, description, x - offset, y, alphaColor(color | 0xFF000000, textAlpha), false);
            guiGraphics.disableScissor();
        }

        private static String toggleDescriptionKey(ToggleKind kind, String description) {
            return kind.name() + "|" + description;
        }

        /**
         * Every whitespace-separated term must match (AND). An empty or all-blank query matches
         * every kind. The haystack is lowercased but the query is not, so callers should pass it
         * already normalized.
         */
        private static boolean matchesToggleSearch(ToggleKind kind, String query, boolean fuzzy) {
            String haystack = normalizedSearch(
                kind.title + " " + kind.description + " " + kind.category + " " + kind.name().replace('_', ' ')
            );
            for (String term : query.split("\\s+")) {
                // Splitting a query with leading whitespace gives an empty first element, which
                // would otherwise count as a term.
                if (term.isBlank()) {
                    continue;
                }
                if (haystack.contains(term)) {
                    continue;
                }
                // Without fuzzy mode, a term that isn't a plain substring rejects the kind.
                if (!fuzzy || !fuzzyToggleSearchTermMatches(term, haystack)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Typo-tolerant match of one term against the words of the haystack. Terms under 3
         * characters never match fuzzily, to avoid matching nearly everything.
         */
        private static boolean fuzzyToggleSearchTermMatches(String term, String haystack) {
            if (term.length() < 3) {
                return false;
            }
            // Words are runs of lowercase letters and digits. Words shorter than 3 are ignored for
            // the same reason as short terms.
            for (String word : haystack.split("[^a-z0-9]+")) {
                if (word.length() < 3) {
                    continue;
                }
                // Containment is checked both ways, so "foliag" matches "foliage" and "fireflies"
                // matches "fire".
                if (word.contains(term) || term.contains(word)) {
                    return true;
                }
                // Longer terms tolerate more typos: 7 or more characters allow 2 edits, shorter
                // ones allow 1.
                int maxDistance = term.length() >= 7 ? 2 : 1;
                // Edit distance is at least the length difference, so this cheaply skips words
                // that cannot be within the limit.
                if (Math.abs(word.length() - term.length()) > maxDistance) {
                    continue;
                }
                if (boundedEditDistance(term, word, maxDistance) <= maxDistance) {
                    return true;
                }
            }
            return false;
        }

        private static String normalizedSearch(String text) {
            // Null becomes the empty string. Locale.ROOT keeps lowercasing the same under every
            // default locale; for example, Turkish would turn "I" into a dotless i.
            return text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        }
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


    /**
     * Text that fits is returned unchanged. Otherwise it is cut to leave room for "..." and the
     * suffix is appended.
     */
    private static String trimToWidth(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        // When maxWidth is narrower than the suffix, the kept part is empty and the result is just
        // "...", which may itself exceed maxWidth.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width(suffix))) + suffix;
    }

    /**
     * Feature toggles listed in the settings screen. Title, description, category and constant
     * name are all searchable. Accent colors are ARGB with full alpha.
     */
    private enum ToggleKind {
        BLOOM("Bloom", "Glow masks and bloom core.", "Lighting", 0xFFFFD66B, IconKind.BLOOM),
        RIM("Rim Light", "Entity, hand, and cloud edge light.", "Lighting", 0xFF9CEBFF, IconKind.RIM),
        SHADING("Vanilla Shading Removal", "Remove Minecraft's built-in directional shade.", "Lighting", 0xFFCFCFCF, IconKind.SHADING),
        COLOR("Colored Lighting", "Tinted block light colors.", "Lighting", 0xFFFF8FD7, IconKind.COLOR),
        WATER_REFLECTIONS("Water Reflections", "Rasterized terrain, sky, cloud, and wake reflections.", "Lighting", 0xFF69D8F0, IconKind.EXPERIMENTAL),
        EXPERIMENTAL("Shine Effects", "Master switch for Shine effects.", "Master", 0xFFA8FF9B, IconKind.EXPERIMENTAL),
        BIOME_COLORS("Biome Colors", "Grass, foliage, water, lava, and plant tint.", "World", 0xFF9FF2B5, IconKind.COLOR),
        LEAF_BLOCK_COLORS("Leaf Block Colors", "Per-leaf-block foliage recoloring.", "World", 0xFF7FA36A, IconKind.COLOR),
        BIOME_NOISE("Biome Noise", "Per-biome color variation.", "World", 0xFF73D7FF, IconKind.COLOR),
        BIOME_FOG("Biome Fog", "Fog color and density overrides.", "World", 0xFFB8F7FF, IconKind.EXPERIMENTAL),
        SKY("Sky", "Custom sky and horizon controls.", "World", 0xFF73D7FF, IconKind.EXPERIMENTAL),
        HAZE("Haze", "Day, night, rain, and Nether haze.", "World", 0xFFE2D2AA, IconKind.EXPERIMENTAL),
        CLOUDS("Clouds", "Custom cloud layers.", "World", 0xFFCFCFCF, IconKind.EXPERIMENTAL),
        CLOUD_VEIL("Cloud Veil", "Soft sky veil layer.", "World", 0xFFDCEEFF, IconKind.EXPERIMENTAL),
        STARS("Stars", "Custom night star layer.", "World", 0xFFB8F7FF, IconKind.EXPERIMENTAL),
        SHOOTING_STARS("Shooting Stars", "Comets and sky streaks.", "World", 0xFFFFD66B, IconKind.EXPERIMENTAL),
        NIGHT_NOISE("Night Noise", "Static Perlin night sky tint.", "World", 0xFF7FA9FF, IconKind.EXPERIMENTAL),
        END_SKY_NOISE("End Sky Noise", "Static Perlin sky tint in the End.", "World", 0xFFAA8FFF, IconKind.EXPERIMENTAL),
        WORLD_SHADOW("World Shadow", "Moving world-space terrain shadows.", "Lighting", 0xFF8EA8C8, IconKind.SHADING),
        CANOPY_SHADE("Canopy Shade", "Skylight-responsive shade beneath cover.", "Lighting", 0xFF7FA36A, IconKind.SHADING),
        PLANT_CONTACT_SHADOWS("Plant Contact Shadows", "Soft contact shadows beneath plants.", "Lighting", 0xFF6F8C62, IconKind.SHADING),
        FOLIAGE_PIXEL_WIND("Foliage Wind", "Animated grass and leaf texture motion.", "World", 0xFF9FF2B5, IconKind.EXPERIMENTAL),
        GRASS_BLADES("Grass Blades", "Generated grass carpet with entity bending.", "World", 0xFF76D995, IconKind.EXPERIMENTAL),
        BLOCK_MOTION("Block Motion", "Per-block breathing and texture motion.", "Lighting", 0xFF9BE8D8, IconKind.EXPERIMENTAL),
        CHUNKS_FADE("Chunks Fade", "Smooth terrain chunk fade-in.", "Lighting", 0xFFDCEEFF, IconKind.EXPERIMENTAL),
        SHORE_FOAM("Shore Foam", "Animated shoreline foam.", "World", 0xFFDCEEFF, IconKind.EXPERIMENTAL),
        WATER_CAUSTICS("Water Caustics", "Animated underwater light.", "World", 0xFF73D7FF, IconKind.EXPERIMENTAL),
        FOG_FX("Fog FX", "VFX-style world fog particles.", "Particles", 0xFFB8F7FF, IconKind.EXPERIMENTAL),
        MIST("Mist", "Weather, water, and cave mist.", "Particles", 0xFFDCEEFF, IconKind.EXPERIMENTAL),
        GROUND_MIST("Ground Mist", "Low drifting Overworld ground mist.", "Particles", 0xFFA7D8C0, IconKind.EXPERIMENTAL),
        DESERT_DUST("Desert Dust", "Dry-biome animated dust fog.", "Particles", 0xFFE2D2AA, IconKind.EXPERIMENTAL),
        DESERT_DUST_PARTICLES("Desert Dust Particles", "Tan pollen-style desert dust motes.", "Particles", 0xFFE2D2AA, IconKind.EXPERIMENTAL),
        LAVA_PARTICLES("Lava Particles", "Steam, embers, pops, spray, splash, and ash.", "Particles", 0xFFFF8F73, IconKind.EXPERIMENTAL),
        WIND_GUSTS("Wind Gusts", "Animated ambient wind strips.", "Particles", 0xFF9FF2B5, IconKind.EXPERIMENTAL),
        PASSIVE_LEAVES("Passive Leaves", "Ambient loose leaf particles.", "Particles", 0xFFFFD66B, IconKind.EXPERIMENTAL),
        FALLING_LEAVES("Falling Leaves", "Tree leaves that fall and settle.", "Particles", 0xFFB08A42, IconKind.EXPERIMENTAL),
        LEAF_GUSTS("Leaf Gusts", "Short leaf burst events.", "Particles", 0xFFFFB36B, IconKind.EXPERIMENTAL),
        NATURE_AMBIENCE("Nature Ambience", "Rays, lens flare, and ambient life.", "Particles", 0xFFFF8FD7, IconKind.COLOR),
        POLLEN("Pollen", "Biome pollen motes.", "Particles", 0xFFFFD66B, IconKind.EXPERIMENTAL),
        FIREFLIES("Fireflies", "Night firefly particles.", "Particles", 0xFFA8FF9B, IconKind.EXPERIMENTAL),
        JELLYFISH("Jellyfish", "Deep-ocean animated jellyfish.", "Particles", 0xFF73D7FF, IconKind.EXPERIMENTAL),
        XP_GROUND_TRAILS("XP Orb Trails", "3D trails attached to XP orbs.", "Particles", 0xFF66FF00, IconKind.EXPERIMENTAL),
        CAVE_DUST("Cave Dust", "Underground dust motes.", "Particles", 0xFFCFCFCF, IconKind.EXPERIMENTAL),
        AMETHYST_SPARKLES("Amethyst Sparkles", "Animated sparkles on amethyst blocks.", "Particles", 0xFFB27CFF, IconKind.EXPERIMENTAL),
        LANTERN_TORCH_PARTICLES("Lantern & Torch Particles", "Lantern and torch flame and smoke particles.", "Particles", 0xFFFFB36B, IconKind.EXPERIMENTAL),
        END_PORTAL_EFFECTS("End Portal Effects", "Eye-placement boxes, rays, bursts, and glow dust.", "Particles", 0xFFAA8FFF, IconKind.EXPERIMENTAL),
        END_DUST("End Dust", "Rising purple motes in the End dimension.", "Particles", 0xFF9B6AD6, IconKind.EXPERIMENTAL),
        NETHER_LAVA_DUST("Nether Lava Dust", "Slow floating motes in the Nether.", "Particles", 0xFFFF8A1A, IconKind.EXPERIMENTAL),
        NETHER_RAYS("Nether Rays", "Large drifting rays in the Nether.", "Particles", 0xFFFF6F4D, IconKind.EXPERIMENTAL),
        SCULK_DUST("Sculk Dust", "Emissive motes from sculk blocks.", "Particles", 0xFF20D6D2, IconKind.EXPERIMENTAL),
        PALE_GARDEN_DUST("Pale Garden Dust", "Orange dust motes in Pale Garden biomes.", "Particles", 0xFFE2A66F, IconKind.EXPERIMENTAL),
        PALE_GARDEN_EYES("Pale Garden Eyes", "Side-screen eye billboards.", "Particles", 0xFFB8F7FF, IconKind.EXPERIMENTAL),
        CUSTOM_PARTICLES("Custom Particles", "User-created particle definitions.", "Custom", 0xFF73D7FF, IconKind.EXPERIMENTAL),
        BIRDS("Birds", "Ambient bird sprites.", "Particles", 0xFF73D7FF, IconKind.EXPERIMENTAL),
        VULTURES("Vultures", "Circling desert vultures.", "Particles", 0xFFB08A42, IconKind.EXPERIMENTAL),
        BUTTERFLIES("Butterflies", "Ambient butterfly sprites.", "Particles", 0xFFFF8FD7, IconKind.EXPERIMENTAL),
        GEESE("Geese", "Flying goose flocks.", "Particles", 0xFFDCEEFF, IconKind.EXPERIMENTAL),
        TUMBLEWEEDS("Tumbleweeds", "Rolling dry biome tumbleweeds.", "Particles", 0xFFFFB36B, IconKind.EXPERIMENTAL),
        INTERACTIVE_GENERAL("General Interaction", "Shared pushes, puffs, and wind waves.", "Interactive", 0xFFA8FF9B, IconKind.RIM),
        FOLIAGE_SWAY("Foliage Sway", "Grass and foliage react to movement.", "Interactive", 0xFF9FF2B5, IconKind.RIM),
        SURFACE_IMPRINTS("Surface Imprints", "Footprints and surface trails.", "Interactive", 0xFFE2D2AA, IconKind.RIM),
        LEAF_LITTER("Leaf Litter", "Ground leaves and kickup.", "Interactive", 0xFFB08A42, IconKind.RIM),
        FLOWERS("Flowers", "Small flower litter.", "Interactive", 0xFFFF8FD7, IconKind.RIM),
        PETALS("Petals", "Loose petal litter.", "Interactive", 0xFFFF8FD7, IconKind.RIM),
        BRANCHES("Branches", "Branch litter.", "Interactive", 0xFFB08A42, IconKind.RIM),
        PEBBLES("Pebbles", "Stone and beach pebble litter.", "Interactive", 0xFFCFCFCF, IconKind.RIM),
        SHELLS("Shells", "Beach shell litter.", "Interactive", 0xFFDCEEFF, IconKind.RIM),
        WATER_LIFE("Water Surface Life", "Lily pads, duckweed, and algae.", "Interactive", 0xFF73D7FF, IconKind.RIM),
        LAVA_PLATES("Lava Plates", "Procedural cooled plates on exposed lava.", "Interactive", 0xFFFF8F73, IconKind.RIM),
        REACTIVE_WATER("Reactive Water", "Wakes, foam, and splash rings.", "Interactive", 0xFF73D7FF, IconKind.RIM),
        WATER_SPLASH("Water Splash", "Low- and high-impact water-entry splash.", "Interactive", 0xFF9BE8D8, IconKind.RIM),
        BOAT_TRAILS("Boat Trails & Splashes", "Boat wake foam, splashes, and side ribbons.", "Interactive", 0xFF73D7FF, IconKind.RIM),
        WATER_CASCADES("Water Cascades", "Animated cascades from flowing water edges.", "Interactive", 0xFF69D8F0, IconKind.RIM),
        CHEST_BUBBLES("Chest Bubbles", "Directional bubbles from submerged chests.", "Interactive", 0xFF9BE8D8, IconKind.RIM),
        RAIN_VISUALS("Rain Visuals", "Weather profile tinting.", "Weather", 0xFF9EDBFF, IconKind.EXPERIMENTAL),
        BLOCK_SIDE_RAIN("Block-Side Rain", "Rain streaks sliding down block faces.", "Weather", 0xFF9EDBFF, IconKind.EXPERIMENTAL),
        CUSTOM_RAIN("Custom Rain", "Bloom rain streak renderer.", "Weather", 0xFF73D7FF, IconKind.EXPERIMENTAL),
        LIGHT_RAIN("Light Rain", "Autonomous gentle client weather.", "Weather", 0xFFA8E7FF, IconKind.EXPERIMENTAL),
        CLEARING_RAIN("Clearing Rain", "Post-rain drizzle tail.", "Weather", 0xFF9EDBFF, IconKind.EXPERIMENTAL),
        RAIN_PUDDLES("Rain Puddles", "Client-side puddle patches.", "Weather", 0xFF8FB7FF, IconKind.EXPERIMENTAL),
        WEATHER_PARTICLES("Weather Particles", "Snow, dust, and storm ambience.", "Weather", 0xFFE2D2AA, IconKind.EXPERIMENTAL),
        NETHER_STORM("Nether Storm", "Nether storm particles and sky mood.", "Weather", 0xFFFF8F73, IconKind.EXPERIMENTAL),
        GOD_RAYS("God Rays", "Screen-space sun and moon shafts.", "Lighting", 0xFFFFD66B, IconKind.BLOOM),
        SKY_VOLUMETRIC_RAYS("Sky Volumetric Lighting", "World-space shafts, surface light, and receiver shadows.", "Lighting", 0xFFFFE49B, IconKind.BLOOM),
        RAINBOW_AURORA("Rainbow / Aurora", "Generated rainbow and aurora.", "Weather", 0xFFFF8FD7, IconKind.COLOR),
        HEAT_DISTORTION("Distortion Effects", "Heat, atmosphere, chromatic, and psychedelic refraction.", "World", 0xFFFFB36B, IconKind.EXPERIMENTAL),
        LAVA_NOISE("Lava Noise", "Animated lava color noise.", "World", 0xFFFF8F73, IconKind.EXPERIMENTAL),
        WET_WEATHER("Wet Weather", "Extra wet-weather polish.", "Weather", 0xFF73D7FF, IconKind.EXPERIMENTAL),
        UNDERWATER_POLISH("Underwater Polish", "Underwater visual layer.", "World", 0xFF73D7FF, IconKind.EXPERIMENTAL),
        DEPTH_OF_FIELD("Depth of Field", "Autofocus blur effect.", "Camera", 0xFFAA8FFF, IconKind.SHADING),
        VIGNETTE("Vignette", "Configurable camera-edge shading.", "Camera", 0xFFFFB36B, IconKind.SHADING),
        CAMERA_NOISE("Camera Noise", "Animated camera grain.", "Camera", 0xFFFFC36B, IconKind.SHADING),
        LOW_LIGHT_DESATURATION("Low-Light Desaturation", "Darkness-responsive color loss.", "Camera", 0xFF9EB8D4, IconKind.SHADING),
        ADAPTIVE_PALETTE("Adaptive Palette", "Scene-adaptive color limiting and dithering.", "Camera", 0xFFFF8FD7, IconKind.COLOR),
        MOTION_BLUR("Motion Blur", "Camera and motion blur pass.", "Camera", 0xFFAA8FFF, IconKind.SHADING),
        COLOR_GRADING("Color Grading", "Per-biome tonal and color tuning.", "Camera", 0xFF73D7FF, IconKind.COLOR),
        AMBIENT_SOUNDS("Ambient Sounds", "Grass, biome, firefly, and cicada sounds.", "Audio", 0xFF9FF2B5, IconKind.SOUNDS);

        private final String title;
        private final String description;
        private final String category;
        private final int accentColor;
        private final IconKind icon;

        ToggleKind(String title, String description, String category, int accentColor, IconKind icon) {
            this.title = title;
            this.description = description;
            this.category = category;
            this.accentColor = accentColor;
            this.icon = icon;
        }
    }

    private enum IconKind {
        BLOOM,
        RIM,
        SHADING,
        COLOR,
        TOGGLES,
        EXPERIMENTAL,
        HOME,
        WORLD,
        PARTICLES,
        WEATHER,
        CUSTOM,
        PRESETS,
        LIGHTING,
        CAMERA,
        WORLD_SETTINGS,
        BIOME_COLORS,
        INTERACTIVE,
        HEAT,
        FOLIAGE_WIND,
        GRASS_BLADES,
        SHORE_FOAM,
        WATER_CAUSTICS,
        GOD_RAYS,
        RIM_LIGHT,
        WATER_REFLECTIONS,
        ENVIRONMENTAL_SHADOWS,
        TERRAIN_RENDERING,
        ATMOSPHERIC_PARTICLES,
        DUST_PARTICLES,
        LAVA_PARTICLES,
        WIND_GUSTS,
        AMBIENT_NATURE,
        SOUNDS,
        ATTACHED_EFFECTS,
        RAIN,
        LIGHT_RAIN,
        BLOCK_SIDE_RAIN,
        WEATHER_PARTICLES,
        CLEARING_RAIN,
        RAIN_PUDDLES,
        RAINBOW_AURORA,
        COLOR_GRADING,
        DEPTH_OF_FIELD,
        VIGNETTE,
        MOTION_BLUR,
        CAMERA_NOISE,
        LOW_LIGHT_DESATURATION,
        ADAPTIVE_PALETTE,
        PERFORMANCE_PRESETS,
        COMPATIBILITY_DIAGNOSTICS,
        FPS_DIAGNOSTICS,
    }

}

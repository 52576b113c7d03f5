/*
 * Builds a two-tab settings screen that edits a surface-imprint ExperimentalConfig in place and
 * passes each change to ExperimentalConfigManager.preview. init lays out three areas from left to
 * right: a block list panel, a column of toggles and step-snapped sliders, and a preview canvas.
 * init runs again from scratch whenever a tab button is pressed, so every widget field is rebuilt
 * each time. On the Tracks tab the block list toggles which registry blocks take imprints, and the
 * canvas is a 96×96 byte mask the user paints with the configured brush. On the Weather tab the
 * canvas animates sand wind lines from the wind-streak settings. Mouse positions go through
 * fixedMouseX/fixedMouseY before this class's own hit tests.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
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
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;

/**
 * Screen state falls into three groups. Layout fields are recomputed by init. User state survives
 * rebuilds: the active tab, search text, scroll position, preview mask and material index.
 * Transient drag flags are cleared on mouse release or on a tab change.
 */
public final class ExperimentalSurfaceImprintsConfigScreen extends FixedScaleScreen {
    /**
     * Pixel layout constants. PANEL_TOP is the shared top edge of the block panel, the control
     * column and the preview box. ROW_GAP is the vertical pitch between stacked 20-pixel controls.
     */
    private static final int PANEL_MARGIN = 26;
    private static final int ROW_GAP = 24;
    private static final int BLOCK_ROW_HEIGHT = 20;
    private static final int BLOCK_SCROLLBAR_WIDTH = 8;
    /**
     * A trimmed query shorter than this shows a hint instead of results, so a single letter never
     * lists registry entries.
     */
    private static final int BLOCK_SEARCH_MIN_CHARS = 2;
    private static final int TAB_TOP = 50;
    private static final int PANEL_TOP = 80;

    /**
     * Block ids that are added to the effective list when the matching material flag is set in the
     * config. effectiveEnabledBlockIds unions them with the custom list, and
     * currentPreviewMaterialIndex uses them to pick a palette slot.
     */
    private static final List<String> SNOW_BLOCK_IDS = List.of("minecraft:snow", "minecraft:snow_block");
    private static final List<String> SAND_BLOCK_IDS = List.of("minecraft:sand", "minecraft:red_sand");
    private static final List<String> MUD_BLOCK_IDS = List.of("minecraft:mud", "minecraft:muddy_mangrove_roots");
    private static final List<String> DIRT_BLOCK_IDS = List.of(
        "minecraft:dirt",
        "minecraft:coarse_dirt",
        "minecraft:podzol",
        "minecraft:rooted_dirt");
    private static final List<String> GRASS_BLOCK_IDS = List.of("minecraft:grass_block");
    /**
     * This array, the two below and PREVIEW_MARK_COLORS are parallel and indexed by palette slot:
     * 0 snow, 1 sand, 2 red sand, 3 mud, 4 dirt, 5 grass.
     */
    private static final String[] PREVIEW_MATERIAL_NAMES = new String[]{
        "Snow",
        "Sand",
        "Red Sand",
        "Mud",
        "Dirt",
        "Grass"
    };
    /**
     * Atlas sprite used for a palette slot when the previewed block has no sprite of its own at
     * block/<path>.
     */
    private static final Identifier[] PREVIEW_SURFACE_SPRITES = new Identifier[]{
        Identifier.withDefaultNamespace("block/snow"),
        Identifier.withDefaultNamespace("block/sand"),
        Identifier.withDefaultNamespace("block/red_sand"),
        Identifier.withDefaultNamespace("block/mud"),
        Identifier.withDefaultNamespace("block/dirt"),
        Identifier.withDefaultNamespace("block/grass_block_top")
    };
    /**
     * Opaque ARGB fills that replace the sprite tiles only when the block atlas cannot be found.
     */
    private static final int[] PREVIEW_SURFACE_FALLBACK_COLORS = new int[]{
        0xFFD6DCE1,
        0xFFC9B473,
        0xFFC66F43,
        0xFF4B3527,
        0xFF6D5135,
        0xFF526B2A
    };
    /**
     * RGB of the imprint overlay for each palette slot. alphaColor replaces the top byte with the
     * per-cell alpha, and the Weather canvas always uses the sand entry.
     */
    private static final int[] PREVIEW_MARK_COLORS = new int[]{
        0xFFB3BAC2,
        0xFFC69B61,
        0xFFB3633D,
        0xFF4D3828,
        0xFF755638,
        0xFF4D572E
    };
    /**
     * The canvas is a 6×6 grid of blocks with 16 mask cells per block, so the mask is 96×96. Cell
     * values run from 0 (untouched) to PREVIEW_MASK_MAX.
     */
    private static final int PREVIEW_BLOCKS = 6;
    private static final int PREVIEW_BLOCK_RESOLUTION = 16;
    private static final int PREVIEW_MASK_SIZE = PREVIEW_BLOCKS * PREVIEW_BLOCK_RESOLUTION;
    private static final int PREVIEW_MASK_MAX = 15;

    /**
     * onClose restores parent. Every control writes to editing directly. Only resetDefaults reads
     * defaults.
     */
    private final Screen parent;
    private final ExperimentalConfig editing;
    private final ExperimentalConfig defaults;
    /**
     * Snapshot of the block registry taken when the screen object is built, sorted by id. It is
     * used for search and to drop ids that are not registered.
     */
    private final List<BlockEntry> allBlocks = collectBlockEntries();
    /**
     * Rows currently listed. With a query of at least two characters these are the search hits;
     * otherwise they are the effective enabled ids. refreshBlockRows rebuilds this list.
     */
    private final List<BlockEntry> visibleBlockRows = new ArrayList<>();
    /**
     * Widgets paired with their hover text, in registration order. hoverDescription returns the
     * first one under the cursor, and init clears the list together with clearWidgets.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Painted imprint strengths in row-major order (index y·96 + x). Values 0–15 are stored as
     * bytes and read back with & 0xFF. init never touches this array, so strokes survive tab
     * switches and resizes.
     */
    private final byte[] previewMask = new byte[PREVIEW_MASK_SIZE * PREVIEW_MASK_SIZE];

    private Button enabledButton;
    private Button playersButton;
    private Button mobsButton;
    private Button wetGroundButton;
    private Button windStreaksButton;
    private Button previewMaterialButton;
    /**
     * Each init recreates the EditBox, but blockSearchText outlives it. The query is therefore
     * restored when the Tracks tab is shown again.
     */
    private EditBox blockSearchBox;
    private String blockSearchText = "";
    private Tab activeTab = Tab.TRACKS;
    private int blockPanelX;
    private int blockPanelY;
    private int blockPanelWidth;
    private int blockPanelHeight;
    /**
     * Index of the first shown row in visibleBlockRows. clampBlockScroll keeps it between 0 and
     * size − visibleRows.
     */
    private int blockListScroll;
    private boolean draggingBlockScrollbar;
    private int previewX;
    private int previewY;
    private int previewWidth;
    private int previewHeight;
    private int previewSurfaceX;
    private int previewSurfaceY;
    private int previewSurfaceSize;
    /**
     * Cycled by the preview button and taken modulo the current enabled-id count when read. It may
     * therefore exceed the list size after blocks are disabled.
     */
    private int previewMaterialIndex = 1;
    /**
     * True between a left click on the canvas and the mouse release. The last painted point is
     * kept as canvas fractions in 0..0.999 so drags can interpolate a stroke from it.
     */
    private boolean previewPainting;
    private double previewLastPaintX;
    private double previewLastPaintY;
    /**
     * Accumulated frame time that drives the Weather canvas animation.
     */
    private float previewTicks;

    private ExperimentalSurfaceImprintsConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Surface Imprints"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalSurfaceImprintsConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // init rebuilds everything. Widget references are nulled first so refreshToggleLabels
        // skips controls the current tab does not create, such as the wind-lines toggle on the
        // Tracks tab.
        applyFixedScaleDimensions();
        this.clearWidgets();
        this.describedWidgets.clear();
        this.enabledButton = null;
        this.playersButton = null;
        this.mobsButton = null;
        this.wetGroundButton = null;
        this.windStreaksButton = null;
        this.previewMaterialButton = null;
        this.blockSearchBox = null;

        int previewGap = 16;
        int panelGap = 14;
        // Worked example for a 960-pixel-wide screen. The block panel clamps width/4 = 240 into
        // 220..250. fullWidth = 960 − 52 − 240 − 238 − 14 − 16 = 400 and columnWidth = 195. That
        // gives leftX = 280, rightX = 485 and previewX = 696. The preview then ends at 934,
        // leaving the same 26-pixel margin on the right.
        this.blockPanelWidth = Math.min(250, Math.max(220, this.width / 4));
        this.previewWidth = 238;
        int fullWidth = this.width - PANEL_MARGIN * 2 - this.blockPanelWidth - this.previewWidth - panelGap - previewGap;
        int columnGap = 10;
        int columnWidth = (fullWidth - columnGap) / 2;
        this.blockPanelX = PANEL_MARGIN;
        this.blockPanelY = PANEL_TOP;
        // The block panel stops 42 pixels above the bottom, leaving room for the Reset and Back
        // row at height − 30.
        this.blockPanelHeight = this.height - this.blockPanelY - 42;
        int leftX = this.blockPanelX + this.blockPanelWidth + panelGap;
        int rightX = leftX + columnWidth + columnGap;
        this.previewX = leftX + fullWidth + previewGap;
        this.previewY = PANEL_TOP;
        this.previewHeight = Math.min(348, this.height - this.previewY - 42);
        // previewWidth is fixed at 238, so this is always min(200, 190) = 190. The canvas is
        // centred 24 pixels in from the preview's left edge and placed below the material button.
        this.previewSurfaceSize = Math.min(this.previewWidth - 38, 190);
        this.previewSurfaceX = this.previewX + (this.previewWidth - this.previewSurfaceSize) / 2;
        this.previewSurfaceY = this.previewY + 78;

        int top = PANEL_TOP;
        addTabButtons(leftX, fullWidth);
        // The master toggle spans both columns and exists on both tabs. It refreshes the labels
        // before previewing, so the button text matches the config that is sent.
        this.enabledButton = addDescribedWidget(new TabActionButton(leftX, top, fullWidth, 20, Component.empty(), 0xFFE2D2AA, button -> {
            this.editing.surfaceImprintsEnabled = !this.editing.surfaceImprintsEnabled;
            refreshToggleLabels();
            applyPreview();
        }), "Master switch for temporary client-only surface marks on soft ground.");

        if (this.activeTab == Tab.TRACKS) {
            // The search box sits between the panel subtitle and blockListTop (panel + 56), so it
            // never overlaps the clickable row area.
            this.blockSearchBox = this.addRenderableWidget(new EditBox(this.font, this.blockPanelX + 10, this.blockPanelY + 27, this.blockPanelWidth - 20, 20, Component.literal("Search blocks")));
            this.blockSearchBox.setMaxLength(120);
            // The value is set before the responder is attached, so restoring the saved query does
            // not trigger a refresh. init calls refreshBlockRows at its end instead.
            this.blockSearchBox.setValue(this.blockSearchText);
            this.blockSearchBox.setResponder(value -> {
                // Every keystroke rebuilds the visible rows from the registry snapshot.
                this.blockSearchText = value == null ? "" : value;
                refreshBlockRows();
            });
            this.previewMaterialButton = addDescribedWidget(new TabActionButton(this.previewX + 14, this.previewY + 28, this.previewWidth - 28, 20, Component.empty(), 0xFFE2D2AA, button -> {
                // With three enabled ids the index cycles 0 → 1 → 2 → 0. With none enabled the
                // modulus is 1, so the index drops to 0 and the label falls back to the first
                // material name. Only the preview changes here, so no config preview is sent.
                this.previewMaterialIndex = (this.previewMaterialIndex + 1) % Math.max(1, effectiveEnabledBlockIds().size());
                refreshToggleLabels();
            }), "Cycles through enabled imprint blocks in the preview.");

            // The toggles start 8 pixels below the master switch. addToggle wraps each action with
            // a label refresh and a config preview.
            int toggleY = top + ROW_GAP + 8;
            this.playersButton = addToggle(leftX, toggleY, columnWidth, () -> {
                this.editing.surfaceImprintsPlayersEnabled = !this.editing.surfaceImprintsPlayersEnabled;
            }, "The local player leaves imprints while walking and landing.");
            this.mobsButton = addToggle(rightX, toggleY, columnWidth, () -> {
                this.editing.surfaceImprintsMobsEnabled = !this.editing.surfaceImprintsMobsEnabled;
            }, "Nearby living mobs leave imprints when general mob disturbance is enabled.");
            toggleY += ROW_GAP;
            this.wetGroundButton = addToggle(leftX, toggleY, fullWidth, () -> {
                this.editing.surfaceImprintsWetGroundEnabled = !this.editing.surfaceImprintsWetGroundEnabled;
            }, "Allows grass blocks and dirt variants to receive imprints only while rain reaches the exposed top surface.");

            // Sliders fill the left and right columns in parallel from sliderTop. Each min/max
            // passed here is also the clamp range LabeledSlider applies when it writes back.
            int sliderTop = toggleY + ROW_GAP + 12;
            int leftY = sliderTop;
            addSlider(leftX, leftY, columnWidth, "Density", 0.0, 4.0, 0.05,
                () -> this.editing.surfaceImprintDensity,
                value -> this.editing.surfaceImprintDensity = value,
                "%.2f",
                "Chance for a step or landing to leave a visible mark.");
            leftY += ROW_GAP;
            // The int field is exposed as a double and rounded back on write. The Weather tab's
            // Cap slider binds the same field.
            addSlider(leftX, leftY, columnWidth, "Cap", 0.0, 2048.0, 1.0,
                () -> (double) this.editing.surfaceImprintParticleCap,
                value -> this.editing.surfaceImprintParticleCap = (int) Math.round(value),
                "%.0f",
                "Maximum active surface imprint canvases around the client.");
            leftY += ROW_GAP;
            addSlider(leftX, leftY, columnWidth, "Range", 4.0, 64.0, 0.5,
                () -> this.editing.surfaceImprintRange,
                value -> this.editing.surfaceImprintRange = value,
                "%.1f",
                "How far from the player mob imprints are tracked and painted canvases are kept.");
            leftY += ROW_GAP;
            addSlider(leftX, leftY, columnWidth, "Step Distance", 0.12, 1.60, 0.02,
                () -> this.editing.surfaceImprintStepDistance,
                value -> this.editing.surfaceImprintStepDistance = value,
                "%.2f",
                "Distance between walking marks.");
            leftY += ROW_GAP;
            addSlider(leftX, leftY, columnWidth, "Size", 0.06, 1.20, 0.01,
                () -> this.editing.surfaceImprintSize,
                value -> this.editing.surfaceImprintSize = value,
                "%.2f",
                "Base imprint brush size.");
            leftY += ROW_GAP;
            addSlider(leftX, leftY, columnWidth, "Edge Noise", 0.0, 4.0, 0.01,
                () -> this.editing.surfaceImprintEdgeNoise,
                value -> this.editing.surfaceImprintEdgeNoise = value,
                "%.2f",
                "Breaks up painted mark edges so they are less perfect.");
            leftY += ROW_GAP;
            addSlider(leftX, leftY, columnWidth, "Depth", 0.0, 4.0, 0.01,
                () -> this.editing.surfaceImprintDepth,
                value -> this.editing.surfaceImprintDepth = value,
                "%.2f",
                "Darkens exposed imprint edges while keeping the center lighter.");

            int rightY = sliderTop;
            addSlider(rightX, rightY, columnWidth, "Opacity", 0.0, 1.0, 0.01,
                () -> this.editing.surfaceImprintOpacity,
                value -> this.editing.surfaceImprintOpacity = value,
                "%.2f",
                "Maximum opacity before surface tint and variation.");
            rightY += ROW_GAP;
            addSlider(rightX, rightY, columnWidth, "Lifetime", 1.0, 180.0, 1.0,
                () -> this.editing.surfaceImprintLifetimeSeconds,
                value -> this.editing.surfaceImprintLifetimeSeconds = value,
                "%.0fs",
                "How long normal imprints remain before fully fading.");
            rightY += ROW_GAP;
            addSlider(rightX, rightY, columnWidth, "Fade In", 0.02, 30.0, 0.02,
                () -> this.editing.surfaceImprintFadeInSeconds,
                value -> this.editing.surfaceImprintFadeInSeconds = value,
                "%.2fs",
                "Short ease-in so marks press in instead of popping.");
            rightY += ROW_GAP;
            // Fade Out snaps to steps of 0.25 while its minimum is 0.02. LabeledSlider rounds to a
            // multiple of the step and then clamps, so the lowest position resolves to 0 and is
            // clamped up to 0.02, and the next value is 0.25.
            addSlider(rightX, rightY, columnWidth, "Fade Out", 0.02, 30.0, 0.25,
                () -> this.editing.surfaceImprintFadeOutSeconds,
                value -> this.editing.surfaceImprintFadeOutSeconds = value,
                "%.2fs",
                "How softly imprints disappear near the end of life.");
            rightY += ROW_GAP;
            addSlider(rightX, rightY, columnWidth, "Landing Size", 0.0, 4.0, 0.05,
                () -> this.editing.surfaceImprintLandingSizeMultiplier,
                value -> this.editing.surfaceImprintLandingSizeMultiplier = value,
                "%.2f",
                "Size multiplier for stronger landing marks.");
            rightY += ROW_GAP;
            addSlider(rightX, rightY, columnWidth, "Landing Opacity", 0.0, 4.0, 0.05,
                () -> this.editing.surfaceImprintLandingOpacityMultiplier,
                value -> this.editing.surfaceImprintLandingOpacityMultiplier = value,
                "%.2f",
                "Opacity multiplier for stronger landing marks.");
        } else {
            // On the Weather tab the wind-lines toggle and the shared cap slider sit in the first
            // row. The remaining sliders follow in left/right pairs, one ROW_GAP apart.
            this.windStreaksButton = addToggle(leftX, top + ROW_GAP + 8, columnWidth, () -> {
                this.editing.surfaceImprintWindStreaksEnabled = !this.editing.surfaceImprintWindStreaksEnabled;
            }, "Paints moving sand streaks on desert and badlands sand surfaces.");
            addSlider(rightX, top + ROW_GAP + 8, columnWidth, "Cap", 0.0, 2048.0, 1.0,
                () -> (double) this.editing.surfaceImprintParticleCap,
                value -> this.editing.surfaceImprintParticleCap = (int) Math.round(value),
                "%.0f",
                "Shared maximum active imprint canvases, including sand wind lines.");

            // top + 68 leaves a 16-pixel gap below the 20-pixel toggle row at top + 32.
            int leftY = top + ROW_GAP * 2 + 20;
            addSlider(leftX, leftY, columnWidth, "Density", 0.0, 12.0, 0.05,
                () -> this.editing.surfaceImprintWindStreakDensity,
                value -> this.editing.surfaceImprintWindStreakDensity = value,
                "%.2f",
                "Base number of sand wind lines started per second.");
            addSlider(rightX, leftY, columnWidth, "Spawn Range", 4.0, 64.0, 0.5,
                () -> this.editing.surfaceImprintWindStreakRange,
                value -> this.editing.surfaceImprintWindStreakRange = value,
                "%.1f",
                "Radius around the player where desert sand is sampled.");
            leftY += ROW_GAP;
            addSlider(leftX, leftY, columnWidth, "Rain Boost", 0.0, 20.0, 0.1,
                () -> this.editing.surfaceImprintWindStreakRainDensityBoost,
                value -> this.editing.surfaceImprintWindStreakRainDensityBoost = value,
                "%.1f",
                "Extra wind-line density while the world is raining.");
            addSlider(rightX, leftY, columnWidth, "Thunder Boost", 0.0, 20.0, 0.1,
                () -> this.editing.surfaceImprintWindStreakThunderDensityBoost,
                value -> this.editing.surfaceImprintWindStreakThunderDensityBoost = value,
                "%.1f",
                "Extra wind-line density from thunder strength.");
            leftY += ROW_GAP;
            // The value is in degrees. renderWeatherPreviewStreaks converts it with
            // Math.toRadians, so 0 points along +x and 90 along +y, which is down the screen.
            addSlider(leftX, leftY, columnWidth, "Direction", 0.0, 360.0, 1.0,
                () -> this.editing.surfaceImprintWindStreakDirection,
                value -> this.editing.surfaceImprintWindStreakDirection = value,
                "%.0f",
                "Direction the sand lines travel across the ground.");
            addSlider(rightX, leftY, columnWidth, "Direction Spread", 0.0, 180.0, 1.0,
                () -> this.editing.surfaceImprintWindStreakDirectionVariation,
                value -> this.editing.surfaceImprintWindStreakDirectionVariation = value,
                "%.0f",
                "Random direction variation applied to each line.");
            leftY += ROW_GAP;
            addSlider(leftX, leftY, columnWidth, "Line Length", 0.25, 9.0, 0.05,
                () -> this.editing.surfaceImprintWindStreakLength,
                value -> this.editing.surfaceImprintWindStreakLength = value,
                "%.2f",
                "How far each wind line travels before stopping.");
            addSlider(rightX, leftY, columnWidth, "Length Variation", 0.0, 1.0, 0.01,
                () -> this.editing.surfaceImprintWindStreakLengthVariation,
                value -> this.editing.surfaceImprintWindStreakLengthVariation = value,
                "%.2f",
                "Random length difference between lines.");
            leftY += ROW_GAP;
            addSlider(leftX, leftY, columnWidth, "Line Width", 0.02, 0.65, 0.01,
                () -> this.editing.surfaceImprintWindStreakWidth,
                value -> this.editing.surfaceImprintWindStreakWidth = value,
                "%.2f",
                "Ground width of the wind-swept sand line.");
            addSlider(rightX, leftY, columnWidth, "Width Variation", 0.0, 1.0, 0.01,
                () -> this.editing.surfaceImprintWindStreakWidthVariation,
                value -> this.editing.surfaceImprintWindStreakWidthVariation = value,
                "%.2f",
                "Random width difference between lines.");
            leftY += ROW_GAP;
            addSlider(leftX, leftY, columnWidth, "Travel Speed", 0.05, 12.0, 0.05,
                () -> this.editing.surfaceImprintWindStreakSpeed,
                value -> this.editing.surfaceImprintWindStreakSpeed = value,
                "%.2f",
                "How fast the line paints from one side to the other.");
            addSlider(rightX, leftY, columnWidth, "Speed Variation", 0.0, 1.0, 0.01,
                () -> this.editing.surfaceImprintWindStreakSpeedVariation,
                value -> this.editing.surfaceImprintWindStreakSpeedVariation = value,
                "%.2f",
                "Random travel speed difference between lines.");
            leftY += ROW_GAP;
            addSlider(leftX, leftY, columnWidth, "Line Opacity", 0.0, 1.0, 0.01,
                () -> this.editing.surfaceImprintWindStreakOpacity,
                value -> this.editing.surfaceImprintWindStreakOpacity = value,
                "%.2f",
                "How strongly sand wind lines darken the ground.");
            addSlider(rightX, leftY, columnWidth, "Line Noise", 0.0, 4.0, 0.05,
                () -> this.editing.surfaceImprintWindStreakNoise,
                value -> this.editing.surfaceImprintWindStreakNoise = value,
                "%.2f",
                "Breaks up sand wind lines with rough edges, grain, and gaps.");
            leftY += ROW_GAP;
            addSlider(leftX, leftY, columnWidth, "Line Lifetime", 1.0, 180.0, 1.0,
                () -> this.editing.surfaceImprintWindStreakLifetimeSeconds,
                value -> this.editing.surfaceImprintWindStreakLifetimeSeconds = value,
                "%.0fs",
                "How long wind-line canvases stay after the moving line passes.");
        }

        // On both tabs the Reset and Back buttons split the control column width between them and
        // sit 30 pixels above the bottom.
        int buttonGap = 8;
        int buttonWidth = (fullWidth - buttonGap) / 2;
        int buttonY = this.height - 30;
        this.addRenderableWidget(new TabActionButton(leftX, buttonY, buttonWidth, 20, Component.literal("Reset Imprints"), 0xFFFFD66B, button -> resetDefaults()));
        this.addRenderableWidget(new TabActionButton(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20, Component.literal("Back"), 0xFF8FA9BC, button -> this.onClose()));
        // Labels and rows are filled in last, once every widget reference for this tab has been
        // assigned.
        refreshToggleLabels();
        refreshBlockRows();
    }

    @Override
    public void onClose() {
        // Changes were already written to editing as they were made, so leaving only swaps back to
        // the parent screen.
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    /**
     * Toggle buttons start with an empty label. refreshToggleLabels supplies the ON/OFF text,
     * which TabActionButton also reads to choose its selected look.
     */
    private Button addToggle(int x, int y, int width, Runnable action, String description) {
        return addDescribedWidget(new TabActionButton(x, y, width, 20, Component.empty(), 0xFFE2D2AA, b -> {
            action.run();
            refreshToggleLabels();
            applyPreview();
        }), description);
    }

    private void addTabButtons(int contentX, int contentWidth) {
        // Each tab is half the column minus an 8-pixel gap, capped at 150, and the pair is centred
        // over the column. For example, a 400-pixel column gives 150-wide tabs starting 46 pixels
        // in.
        int tabWidth = Math.min(150, (contentWidth - 8) / 2);
        int startX = contentX + (contentWidth - tabWidth * 2 - 8) / 2;
        this.addRenderableWidget(new TabButton(startX, TAB_TOP, tabWidth, 22, Tab.TRACKS));
        this.addRenderableWidget(new TabButton(startX + tabWidth + 8, TAB_TOP, tabWidth, 22, Tab.WEATHER));
    }

    /**
     * Each button is null-checked because init only creates the buttons of the active tab.
     */
    private void refreshToggleLabels() {
        if (this.enabledButton != null) {
            this.enabledButton.setMessage(Component.literal(this.editing.surfaceImprintsEnabled ? "Surface Imprints: ON" : "Surface Imprints: OFF"));
        }
        if (this.playersButton != null) {
            this.playersButton.setMessage(Component.literal(this.editing.surfaceImprintsPlayersEnabled ? "Player: ON" : "Player: OFF"));
        }
        if (this.mobsButton != null) {
            this.mobsButton.setMessage(Component.literal(this.editing.surfaceImprintsMobsEnabled ? "Mobs: ON" : "Mobs: OFF"));
        }
        if (this.wetGroundButton != null) {
            this.wetGroundButton.setMessage(Component.literal(this.editing.surfaceImprintsWetGroundEnabled ? "Wet Grass/Dirt: ON" : "Wet Grass/Dirt: OFF"));
        }
        if (this.windStreaksButton != null) {
            this.windStreaksButton.setMessage(Component.literal(this.editing.surfaceImprintWindStreaksEnabled ? "Sand Wind Lines: ON" : "Sand Wind Lines: OFF"));
        }
        if (this.previewMaterialButton != null) {
            // The label shows the cycled block's path or, when no blocks are enabled, a material
            // name.
            this.previewMaterialButton.setMessage(Component.literal("Preview: " + previewLabel()));
        }
    }

    /**
     * Draws a dark header band behind the title, subtitle and hover text. It then frames the
     * middle control column, between the block panel and the preview, with a divider below the
     * master switch.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.fill(0, 0, this.width, 46, 0xAA06101A);

        int contentX = this.blockPanelX + this.blockPanelWidth + 14;
        int contentRight = this.previewX - 16;
        drawPanel(guiGraphics, contentX, this.blockPanelY, contentRight, this.blockPanelY + this.blockPanelHeight, 0xDD0B111A, 0x668FA9BC);
        guiGraphics.fill(contentX, this.blockPanelY + 28, contentRight, this.blockPanelY + 29, 0x33E2D2AA);
    }

    /**
     * Advances the animation clock, then draws the title, the active tab's subtitle and hover
     * text, the tab-specific left panel, and the preview box.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Advances by at least 0.1 tick per frame, so the wind-line animation keeps moving even
        // when the reported delta is zero.
        this.previewTicks += Math.max(0.1F, Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks());
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 14, 0xFFFFFFFF);
        guiGraphics.centeredText(this.font, this.activeTab.subtitle, this.width / 2, 29, this.activeTab.accent);

        // Hover text comes from describedWidgets. It is trimmed to the screen width minus 40 and
        // drawn only when non-blank.
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(this.font, trimToWidth(description, this.width - 40), this.width / 2, 46, 0xFFBDBDBD);
        }

        // The left panel content depends on the tab. The preview box is drawn on both tabs, and
        // renderPreview picks its own content.
        if (this.activeTab == Tab.TRACKS) {
            renderEnabledBlocks(guiGraphics, mouseX, mouseY);
        } else {
            renderWeatherPanel(guiGraphics);
        }
        renderPreview(guiGraphics, mouseX, mouseY);
    }

    /**
     * Read-only summary of the wind-streak settings. Each meter maps its value into 0..1 with the
     * same bounds its slider uses, so a full bar means the slider maximum.
     */
    private void renderWeatherPanel(GuiGraphicsExtractor guiGraphics) {
        guiGraphics.fill(this.blockPanelX, this.blockPanelY, this.blockPanelX + this.blockPanelWidth, this.blockPanelY + this.blockPanelHeight, 0xDD0B111A);
        drawPanel(guiGraphics, this.blockPanelX, this.blockPanelY, this.blockPanelX + this.blockPanelWidth, this.blockPanelY + this.blockPanelHeight, 0xDD0B111A, 0x668FA9BC);
        guiGraphics.text(this.font, "Weather Lines", this.blockPanelX + 10, this.blockPanelY + 8, 0xFFFFFFFF);
        guiGraphics.text(this.font, "Desert and badlands sand only", this.blockPanelX + 10, this.blockPanelY + 22, 0xFF9FAAB4);

        int x = this.blockPanelX + 12;
        int y = this.blockPanelY + 54;
        int width = this.blockPanelWidth - 24;
        renderInfoChip(guiGraphics, x, y, width,
            this.editing.surfaceImprintWindStreaksEnabled ? "Sand wind lines enabled" : "Sand wind lines disabled",
            this.editing.surfaceImprintWindStreaksEnabled ? 0xFFAAFFAA : 0xFFFF8A80);
        // Vertical pitch is 32 after the chip and 35 between meters, with extra room before the
        // two text blocks.
        y += 32;
        renderWeatherMeter(guiGraphics, x, y, width, "Density", normalize(this.editing.surfaceImprintWindStreakDensity, 0.0, 12.0), 0xFFE2D2AA);
        y += 35;
        renderWeatherMeter(guiGraphics, x, y, width, "Range", normalize(this.editing.surfaceImprintWindStreakRange, 4.0, 64.0), 0xFF73D7FF);
        y += 35;
        renderWeatherMeter(guiGraphics, x, y, width, "Length", normalize(this.editing.surfaceImprintWindStreakLength, 0.25, 9.0), 0xFFFFD66B);
        y += 35;
        renderWeatherMeter(guiGraphics, x, y, width, "Speed", normalize(this.editing.surfaceImprintWindStreakSpeed, 0.05, 12.0), 0xFF5ED9A6);
        y += 35;
        renderWeatherMeter(guiGraphics, x, y, width, "Noise", normalize(this.editing.surfaceImprintWindStreakNoise, 0.0, 4.0), 0xFFFFB36B);
        y += 43;
        guiGraphics.text(this.font, "Direction", x, y, 0xFF9FAAB4, false);
        // Locale.ROOT keeps '.' as the decimal separator whatever the player's locale is.
        guiGraphics.text(this.font, String.format(Locale.ROOT, "%.0f deg +/- %.0f",
                this.editing.surfaceImprintWindStreakDirection,
                this.editing.surfaceImprintWindStreakDirectionVariation),
            x, y + 12, 0xFFE8EDF5, false);
        y += 36;
        guiGraphics.text(this.font, "Weather Boost", x, y, 0xFF9FAAB4, false);
        guiGraphics.text(this.font, String.format(Locale.ROOT, "Rain %.1f  Thunder %.1f",
                this.editing.surfaceImprintWindStreakRainDensityBoost,
                this.editing.surfaceImprintWindStreakThunderDensityBoost),
            x, y + 12, 0xFFE8EDF5, false);
    }

    /**
     * Dark strip with a 3-pixel accent bar on the left. The caller picks a green or red accent
     * from the toggle state.
     */
    private void renderInfoChip(GuiGraphicsExtractor guiGraphics, int x, int y, int width, String text, int accent) {
        guiGraphics.fill(x, y, x + width, y + 20, 0x66111722);
        guiGraphics.fill(x, y, x + 3, y + 20, accent);
        guiGraphics.text(this.font, trimToWidth(text, width - 12), x + 8, y + 6, 0xFFE8EDF5, false);
    }

    private void renderWeatherMeter(GuiGraphicsExtractor guiGraphics, int x, int y, int width, String label, double value, int accent) {
        // The value is clamped again so the bar never overdraws its track. For example, width 226
        // and progress 0.5 fill 113 pixels.
        float progress = (float) Mth.clamp(value, 0.0, 1.0);
        guiGraphics.text(this.font, label, x, y, 0xFFE8EDF5, false);
        int barY = y + 13;
        guiGraphics.fill(x, barY, x + width, barY + 7, 0xFF111722);
        guiGraphics.fill(x, barY, x + Math.round(width * progress), barY + 7, accent);
        guiGraphics.fill(x, barY, x + width, barY + 1, 0x44FFFFFF);
    }

    /**
     * Block panel for the Tracks tab. The early returns let the short-query hint or the empty-list
     * message replace the rows and the scrollbar entirely.
     */
    private void renderEnabledBlocks(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        guiGraphics.fill(this.blockPanelX, this.blockPanelY, this.blockPanelX + this.blockPanelWidth,
            this.blockPanelY + this.blockPanelHeight, 0x77000000);
        drawOutline(guiGraphics, this.blockPanelX, this.blockPanelY, this.blockPanelX + this.blockPanelWidth,
            this.blockPanelY + this.blockPanelHeight, 0x66FFFFFF);
        guiGraphics.text(this.font, "Enabled Blocks", this.blockPanelX + 10, this.blockPanelY + 8, 0xFFFFFFFF);
        guiGraphics.text(this.font, blockPanelSubtitle(), this.blockPanelX + 10, this.blockPanelY + 20, 0xFF9FAAB4);

        // Placeholder text is drawn by hand over the EditBox while it is empty and unfocused.
        if (this.blockSearchBox != null && this.blockSearchText.isBlank() && !this.blockSearchBox.isFocused()) {
            guiGraphics.text(this.font, "Search blocks...", this.blockSearchBox.getX() + 6, this.blockSearchBox.getY() + 6, 0xFF7F8C96, false);
        }

        // refreshBlockRows leaves the rows empty for a one-character query, so this hint is shown
        // instead of "No matching blocks".
        if (isBlockSearchActive() && normalizedBlockSearch().length() < BLOCK_SEARCH_MIN_CHARS) {
            guiGraphics.text(this.font, "Type at least 2 letters.", this.blockPanelX + 10, blockListTop() + 8, 0xFFBDBDBD);
            guiGraphics.text(this.font, "Registry results stay hidden until then.", this.blockPanelX + 10, blockListTop() + 22, 0xFF8F9AA3);
            return;
        }

        if (this.visibleBlockRows.isEmpty()) {
            guiGraphics.text(this.font, isBlockSearchActive() ? "No matching blocks" : "No blocks enabled",
                this.blockPanelX + 10, blockListTop() + 8, 0xFFAAAAAA);
            return;
        }

        renderBlockRows(guiGraphics);
        renderBlockScrollbar(guiGraphics);
    }

    /**
     * Rows stop short of the scrollbar. Only indices scroll..scroll + visibleRows are drawn, each
     * 20 pixels tall with a 2-pixel gap, and a row is tinted when its id is in the effective
     * enabled list.
     */
    private void renderBlockRows(GuiGraphicsExtractor guiGraphics) {
        int contentRight = this.blockPanelX + this.blockPanelWidth - BLOCK_SCROLLBAR_WIDTH - 2;
        int end = Math.min(this.visibleBlockRows.size(), this.blockListScroll + visibleBlockRows());
        for (int i = this.blockListScroll; i < end; i++) {
            BlockEntry entry = this.visibleBlockRows.get(i);
            int rowY = blockListTop() + (i - this.blockListScroll) * BLOCK_ROW_HEIGHT;
            // isBlockEnabled rebuilds the effective id list for every drawn row. A search hit
            // therefore shows ON whether it came from a material flag or from the custom list.
            boolean enabled = isBlockEnabled(entry.id());
            guiGraphics.fill(this.blockPanelX + 4, rowY, contentRight, rowY + BLOCK_ROW_HEIGHT - 2,
                enabled ? 0x553A887B : 0x22000000);
            guiGraphics.text(this.font, enabled ? "ON" : "OFF", this.blockPanelX + 8, rowY + 6,
                enabled ? 0xFF7FE8D5 : 0xFF6F7C86);
            // The scissor clips the id and display name to the row, so long text stops before the
            // scrollbar.
            guiGraphics.enableScissor(this.blockPanelX + 38, rowY, contentRight - 4, rowY + BLOCK_ROW_HEIGHT);
            guiGraphics.text(this.font, entry.id(), this.blockPanelX + 40, rowY + 3, 0xFFFFFFFF);
            guiGraphics.text(this.font, entry.name(), this.blockPanelX + 40, rowY + 12, 0xFF9FAAB4);
            guiGraphics.disableScissor();
        }
    }

    /**
     * Worked example with a 296-pixel list area, where the track is 292, 14 rows are visible and
     * 70 rows exist. thumb = round(292·14/70) = 58 (minimum 12), travel = 234 and maxScroll = 56.
     * At scroll 28 the thumb starts round(234·0.5) = 117 pixels below top + 2.
     */
    private void renderBlockScrollbar(GuiGraphicsExtractor guiGraphics) {
        int scrollbarX = this.blockPanelX + this.blockPanelWidth - BLOCK_SCROLLBAR_WIDTH;
        int top = blockListTop();
        int bottom = blockListBottom();
        guiGraphics.fill(scrollbarX, top, this.blockPanelX + this.blockPanelWidth, bottom, 0xCC000000);
        int rows = visibleBlockRows();
        int maxScroll = Math.max(0, this.visibleBlockRows.size() - rows);
        int trackHeight = Math.max(1, bottom - top - 4);
        int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) rows / Math.max(rows, this.visibleBlockRows.size()))));
        int travel = Math.max(0, trackHeight - thumbHeight);
        // maxScroll is 0 when all rows fit. The thumb then stays at the top instead of the code
        // dividing by zero.
        int thumbY = top + 2 + (maxScroll == 0 ? 0 : Math.round(travel * ((float) this.blockListScroll / maxScroll)));
        guiGraphics.fill(scrollbarX + 1, thumbY, this.blockPanelX + this.blockPanelWidth - 1, thumbY + thumbHeight, 0xFF9FAAB4);
    }

    /**
     * Left clicks on the Tracks tab are tried in order: scrollbar, block row, canvas. The
     * scrollbar goes first, so the pixel column it shares with the row area starts a drag rather
     * than toggling a row.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        if (this.activeTab == Tab.TRACKS && event.button() == 0 && (handleBlockScrollbarClick(mouseX, mouseY) || clickBlockRow(mouseX, mouseY))) {
            return true;
        }
        if (this.activeTab == Tab.TRACKS && event.button() == 0 && isInPreviewSurface(mouseX, mouseY)) {
            // A stroke starts with a single stamp, and later drag events interpolate from this
            // point.
            this.previewPainting = true;
            paintPreviewAt(mouseX, mouseY, true);
            return true;
        }
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        // A scrollbar drag keeps following the cursor even outside the list.
        if (this.activeTab == Tab.TRACKS && this.draggingBlockScrollbar) {
            setBlockScrollFromMouse(mouseY);
            return true;
        }
        // While painting, the event is consumed even outside the canvas, but nothing is painted
        // there and the last point stays put. Re-entering the canvas therefore draws a connecting
        // stroke from the last point that was inside.
        if (this.activeTab == Tab.TRACKS && this.previewPainting && event.button() == 0) {
            if (isInPreviewSurface(mouseX, mouseY)) {
                paintPreviewAt(mouseX, mouseY, false);
            }
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Both drag states end on any button release, before the base screen sees the event.
        this.previewPainting = false;
        this.draggingBlockScrollbar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fixedMouseX = fixedMouseX(mouseX);
        double fixedMouseY = fixedMouseY(mouseY);
        if (this.activeTab == Tab.TRACKS && insideBlockList(fixedMouseX, fixedMouseY)) {
            // Each event moves one row whatever the wheel magnitude. A positive vertical amount,
            // which is wheel up, moves toward the top.
            this.blockListScroll = clampBlockScroll(this.blockListScroll - (int) Math.signum(verticalAmount));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * The hit area is the 8-pixel strip at the panel's right edge between blockListTop and
     * blockListBottom, inclusive. A hit jumps the list to the cursor and starts a drag.
     */
    private boolean handleBlockScrollbarClick(double mouseX, double mouseY) {
        int scrollbarX = this.blockPanelX + this.blockPanelWidth - BLOCK_SCROLLBAR_WIDTH;
        if (mouseX < scrollbarX || mouseX > this.blockPanelX + this.blockPanelWidth || mouseY < blockListTop() || mouseY > blockListBottom()) {
            return false;
        }
        this.draggingBlockScrollbar = true;
        setBlockScrollFromMouse(mouseY);
        return true;
    }

    /**
     * Maps the cursor to a scroll position so the thumb's centre sits under it. With track 292,
     * thumb 58, travel 234 and maxScroll 56, a cursor 148 pixels below the top gives progress
     * 117/234 = 0.5 and scroll 28. travel has a floor of 1 here because it is a divisor.
     */
    private void setBlockScrollFromMouse(double mouseY) {
        int rows = visibleBlockRows();
        int maxScroll = Math.max(0, this.visibleBlockRows.size() - rows);
        // Everything fits, so the list is pinned to the top.
        if (maxScroll <= 0) {
            this.blockListScroll = 0;
            return;
        }
        int top = blockListTop();
        int bottom = blockListBottom();
        int trackHeight = Math.max(1, bottom - top - 4);
        int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) rows / Math.max(rows, this.visibleBlockRows.size()))));
        int travel = Math.max(1, trackHeight - thumbHeight);
        double progress = (mouseY - top - 2.0D - (double) thumbHeight / 2.0D) / travel;
        this.blockListScroll = Math.max(0, Math.min(maxScroll, (int) Math.round(maxScroll * Math.max(0.0D, Math.min(1.0D, progress)))));
    }

    private boolean clickBlockRow(double mouseX, double mouseY) {
        if (!insideBlockList(mouseX, mouseY)) {
            return false;
        }
        // No rows are listed for a one-character query, so clicks fall through.
        if (isBlockSearchActive() && normalizedBlockSearch().length() < BLOCK_SEARCH_MIN_CHARS) {
            return false;
        }
        // Truncating y and dividing by 20 gives the row slot. The list area extends a few pixels
        // past the last full row, so a slot equal to visibleBlockRows is possible and is rejected.
        // For example, a 296-pixel area holds 14 rows but yields slot 14 at its bottom edge.
        int row = ((int) mouseY - blockListTop()) / BLOCK_ROW_HEIGHT;
        if (row < 0 || row >= visibleBlockRows()) {
            return false;
        }
        // On a short list, slots below the last row map past the end and are ignored.
        int index = this.blockListScroll + row;
        if (index < 0 || index >= this.visibleBlockRows.size()) {
            return false;
        }
        toggleEnabledBlock(this.visibleBlockRows.get(index).id());
        return true;
    }

    /**
     * Covers the row area only, leaving out the scrollbar strip except for its shared left edge.
     */
    private boolean insideBlockList(double mouseX, double mouseY) {
        return mouseX >= this.blockPanelX
            && mouseX <= this.blockPanelX + this.blockPanelWidth - BLOCK_SCROLLBAR_WIDTH
            && mouseY >= blockListTop()
            && mouseY <= blockListBottom();
    }

    /**
     * The row area starts 56 pixels into the panel, below the title, subtitle and search box, and
     * ends 6 pixels above the panel's bottom.
     */
    private int blockListTop() {
        return this.blockPanelY + 56;
    }

    private int blockListBottom() {
        return this.blockPanelY + this.blockPanelHeight - 6;
    }

    /**
     * Returns at least one row even on a very short panel, so the thumb and clamp math always work
     * with a nonzero row count.
     */
    private int visibleBlockRows() {
        return Math.max(1, (blockListBottom() - blockListTop() - 4) / BLOCK_ROW_HEIGHT);
    }

    /**
     * Example: 70 rows with 14 visible allow scroll values 0..56. With fewer rows than slots, the
     * upper bound is 0.
     */
    private int clampBlockScroll(int scroll) {
        return Math.max(0, Math.min(scroll, Math.max(0, this.visibleBlockRows.size() - visibleBlockRows())));
    }

    /**
     * Rows are recomputed from scratch. With an active query they are every registry entry whose
     * id or name contains it; otherwise they are the enabled ids in sorted order. Scroll is
     * clamped again afterwards because the row count may have shrunk.
     */
    private void refreshBlockRows() {
        this.visibleBlockRows.clear();
        String query = normalizedBlockSearch();
        if (isBlockSearchActive()) {
            if (query.length() < BLOCK_SEARCH_MIN_CHARS) {
                this.blockListScroll = clampBlockScroll(this.blockListScroll);
                return;
            }
            for (BlockEntry entry : this.allBlocks) {
                if (entry.matches(query)) {
                    this.visibleBlockRows.add(entry);
                }
            }
        } else {
            for (String id : effectiveEnabledBlockIds()) {
                BlockEntry entry = blockEntry(id);
                if (entry != null) {
                    this.visibleBlockRows.add(entry);
                }
            }
        }
        this.blockListScroll = clampBlockScroll(this.blockListScroll);
    }

    /**
     * Example outputs are "12 matches", "Search hidden until 2 letters" and "7 active surfaces +
     * wet ground". The wet-ground suffix reflects only that toggle and does not change the count.
     */
    private String blockPanelSubtitle() {
        if (isBlockSearchActive()) {
            String query = normalizedBlockSearch();
            return query.length() < BLOCK_SEARCH_MIN_CHARS ? "Search hidden until 2 letters" : this.visibleBlockRows.size() + " matches";
        }
        return effectiveEnabledBlockIds().size() + " active surfaces"
            + (this.editing.surfaceImprintsWetGroundEnabled ? " + wet ground" : "");
    }

    private boolean isBlockSearchActive() {
        return !normalizedBlockSearch().isEmpty();
    }

    /**
     * The search text is trimmed and lower-cased, so " Sand" and "sand" search the same.
     * BlockEntry.matches lower-cases the id and name before comparing.
     */
    private String normalizedBlockSearch() {
        return this.blockSearchText == null ? "" : this.blockSearchText.trim().toLowerCase(Locale.ROOT);
    }

    private boolean isBlockEnabled(String id) {
        return effectiveEnabledBlockIds().contains(id);
    }

    /**
     * remove returns false when the id was absent, which turns the call into an add. The list is
     * then sorted again so both the rows and the stored custom list stay in id order.
     */
    private void toggleEnabledBlock(String id) {
        List<String> blocks = materializedEnabledBlocks();
        if (!blocks.remove(id)) {
            blocks.add(id);
        }
        blocks.sort(String::compareTo);
        // The rows, the preview label and the live config preview are all refreshed. The label may
        // change because the cycled index can now point at a different id.
        refreshBlockRows();
        refreshToggleLabels();
        applyPreview();
    }

    // Folds the material group flags into the custom block list so single blocks can be toggled.
    private List<String> materializedEnabledBlocks() {
        // After this call every group flag is false and surfaceImprintCustomBlocks holds exactly
        // the effective ids. The enabled set is unchanged, but ids missing from the registry
        // snapshot are no longer kept. The returned list is the config's own list, which
        // toggleEnabledBlock edits in place.
        List<String> enabled = effectiveEnabledBlockIds();
        this.editing.surfaceImprintsSnowEnabled = false;
        this.editing.surfaceImprintsSandEnabled = false;
        this.editing.surfaceImprintsMudEnabled = false;
        this.editing.surfaceImprintsDirtEnabled = false;
        this.editing.surfaceImprintsGrassEnabled = false;
        this.editing.surfaceImprintCustomBlocks = new ArrayList<>(enabled);
        return this.editing.surfaceImprintCustomBlocks;
    }

    /**
     * Union of the enabled material groups and the custom list. The LinkedHashSet drops
     * duplicates, such as minecraft:sand listed both in the sand group and as a custom block. Ids
     * missing from the registry snapshot are then dropped and the rest are sorted. The list is
     * rebuilt on every call, including once per drawn row.
     */
    private List<String> effectiveEnabledBlockIds() {
        Set<String> ids = new LinkedHashSet<>();
        if (this.editing.surfaceImprintsSnowEnabled) {
            ids.addAll(SNOW_BLOCK_IDS);
        }
        if (this.editing.surfaceImprintsSandEnabled) {
            ids.addAll(SAND_BLOCK_IDS);
        }
        if (this.editing.surfaceImprintsMudEnabled) {
            ids.addAll(MUD_BLOCK_IDS);
        }
        if (this.editing.surfaceImprintsDirtEnabled) {
            ids.addAll(DIRT_BLOCK_IDS);
        }
        if (this.editing.surfaceImprintsGrassEnabled) {
            ids.addAll(GRASS_BLOCK_IDS);
        }
        // A null custom list counts as empty.
        if (this.editing.surfaceImprintCustomBlocks != null) {
            ids.addAll(this.editing.surfaceImprintCustomBlocks);
        }
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            if (blockEntry(id) != null) {
                out.add(id);
            }
        }
        out.sort(String::compareTo);
        return out;
    }

    /**
     * Shows the id's path, for example minecraft:red_sand becomes red_sand. An id that
     * Identifier.parse rejects is shown as given.
     */
    private String previewLabel() {
        String id = previewBlockId();
        if (id == null) {
            return previewMaterialName(this.previewMaterialIndex);
        }
        try {
            return Identifier.parse(id).getPath();
        } catch (Exception ignored) {
            return id;
        }
    }

    /**
     * floorMod keeps the index in range after the list shrinks. For example, index 5 with three
     * ids selects the entry at 2.
     */
    private String previewBlockId() {
        List<String> ids = effectiveEnabledBlockIds();
        if (ids.isEmpty()) {
            return null;
        }
        int index = Math.floorMod(this.previewMaterialIndex, ids.size());
        return ids.get(index);
    }

    private String previewMaterialName(int index) {
        int wrapped = Math.floorMod(index, PREVIEW_MATERIAL_NAMES.length);
        return PREVIEW_MATERIAL_NAMES[wrapped];
    }

    /**
     * Maps the previewed block to the palette slot used for fallback sprites, fill colours and
     * mark tint. red_sand is tested before the sand group because that group also contains it. Any
     * id outside the listed groups uses the dirt slot, 4.
     */
    private int currentPreviewMaterialIndex() {
        String id = previewBlockId();
        if (id == null) {
            return Math.floorMod(this.previewMaterialIndex, PREVIEW_MATERIAL_NAMES.length);
        }
        if (SNOW_BLOCK_IDS.contains(id)) {
            return 0;
        }
        if ("minecraft:red_sand".equals(id)) {
            return 2;
        }
        if (SAND_BLOCK_IDS.contains(id)) {
            return 1;
        }
        if (MUD_BLOCK_IDS.contains(id)) {
            return 3;
        }
        if (GRASS_BLOCK_IDS.contains(id)) {
            return 5;
        }
        return 4;
    }

    /**
     * Frames the preview box and draws the tab's canvas with a few current values below it. On
     * Tracks, a white outline shows when the cursor is over the paintable area.
     */
    private void renderPreview(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        guiGraphics.fill(this.previewX, this.previewY, this.previewX + this.previewWidth, this.previewY + this.previewHeight, 0x77000000);
        drawOutline(guiGraphics, this.previewX, this.previewY, this.previewX + this.previewWidth, this.previewY + this.previewHeight, 0x66FFFFFF);
        guiGraphics.centeredText(this.font, this.activeTab == Tab.TRACKS ? "Imprint Canvas" : "Weather Canvas", this.previewX + this.previewWidth / 2, this.previewY + 10, 0xFFFFFFFF);
        if (this.activeTab == Tab.WEATHER) {
            renderWeatherPreviewSurface(guiGraphics);
            int infoY = this.previewSurfaceY + this.previewSurfaceSize + 12;
            guiGraphics.text(this.font, "Length " + String.format(Locale.ROOT, "%.2f", this.editing.surfaceImprintWindStreakLength), this.previewX + 16, infoY, 0xFFBDBDBD);
            guiGraphics.text(this.font, "Width " + String.format(Locale.ROOT, "%.2f", this.editing.surfaceImprintWindStreakWidth), this.previewX + 16, infoY + 13, 0xFFBDBDBD);
            guiGraphics.text(this.font, "Speed " + String.format(Locale.ROOT, "%.2f", this.editing.surfaceImprintWindStreakSpeed), this.previewX + 16, infoY + 26, 0xFFBDBDBD);
            guiGraphics.text(this.font, "Opacity " + String.format(Locale.ROOT, "%.2f", this.editing.surfaceImprintWindStreakOpacity), this.previewX + 16, infoY + 39, 0xFFBDBDBD);
            guiGraphics.text(this.font, "Noise " + String.format(Locale.ROOT, "%.2f", this.editing.surfaceImprintWindStreakNoise), this.previewX + 16, infoY + 52, 0xFFBDBDBD);
            return;
        }
        renderPreviewSurface(guiGraphics);

        int infoY = this.previewSurfaceY + this.previewSurfaceSize + 12;
        guiGraphics.text(this.font, "Size " + String.format(Locale.ROOT, "%.2f", this.editing.surfaceImprintSize), this.previewX + 16, infoY, 0xFFBDBDBD);
        guiGraphics.text(this.font, "Opacity " + String.format(Locale.ROOT, "%.2f", this.editing.surfaceImprintOpacity), this.previewX + 16, infoY + 13, 0xFFBDBDBD);
        guiGraphics.text(this.font, "Noise " + String.format(Locale.ROOT, "%.2f", this.editing.surfaceImprintEdgeNoise), this.previewX + 16, infoY + 26, 0xFFBDBDBD);
        guiGraphics.text(this.font, "Depth " + String.format(Locale.ROOT, "%.2f", this.editing.surfaceImprintDepth), this.previewX + 16, infoY + 39, 0xFFBDBDBD);
        if (isInPreviewSurface(mouseX, mouseY)) {
            drawOutline(guiGraphics, this.previewSurfaceX - 2, this.previewSurfaceY - 2, this.previewSurfaceX + this.previewSurfaceSize + 2, this.previewSurfaceY + this.previewSurfaceSize + 2, 0xFFFFFFFF);
        }
    }

    /**
     * Tiles the sand sprite over the 6×6 grid, or fills the sand fallback colour when no sprite is
     * available. It then draws grid lines, the animated streaks and the border in that order, so
     * the streaks sit above the grid.
     */
    private void renderWeatherPreviewSurface(GuiGraphicsExtractor guiGraphics) {
        TextureAtlasSprite sprite = weatherSandSprite();
        if (sprite != null) {
            for (int blockY = 0; blockY < PREVIEW_BLOCKS; blockY++) {
                for (int blockX = 0; blockX < PREVIEW_BLOCKS; blockX++) {
                    // Tile edges come from the grid index rather than a fixed tile size, so tiles
                    // meet without gaps. With size 190 the edges fall at 0, 31, 63, 95, 126, 158
                    // and 190 pixels.
                    int x0 = this.previewSurfaceX + blockX * this.previewSurfaceSize / PREVIEW_BLOCKS;
                    int x1 = this.previewSurfaceX + (blockX + 1) * this.previewSurfaceSize / PREVIEW_BLOCKS;
                    int y0 = this.previewSurfaceY + blockY * this.previewSurfaceSize / PREVIEW_BLOCKS;
                    int y1 = this.previewSurfaceY + (blockY + 1) * this.previewSurfaceSize / PREVIEW_BLOCKS;
                    guiGraphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
                }
            }
        } else {
            guiGraphics.fill(this.previewSurfaceX, this.previewSurfaceY, this.previewSurfaceX + this.previewSurfaceSize, this.previewSurfaceY + this.previewSurfaceSize, PREVIEW_SURFACE_FALLBACK_COLORS[1]);
        }
        drawPreviewBlockGrid(guiGraphics);
        renderWeatherPreviewStreaks(guiGraphics);
        drawOutline(guiGraphics, this.previewSurfaceX, this.previewSurfaceY, this.previewSurfaceX + this.previewSurfaceSize, this.previewSurfaceY + this.previewSurfaceSize, 0xAA000000);
    }

    /**
     * Returns null when the atlas is not loaded or when sand resolves to the atlas's missing
     * sprite, so the caller falls back to a flat fill.
     */
    private TextureAtlasSprite weatherSandSprite() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getTextureManager() == null) {
            return null;
        }
        if (!(minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS) instanceof TextureAtlas atlas)) {
            return null;
        }
        TextureAtlasSprite sprite = atlas.getSprite(Identifier.withDefaultNamespace("block/sand"));
        return sprite == atlas.missingSprite() ? null : sprite;
    }

    /**
     * dir is the travel direction and side is its perpendicular. Every setting is clamped to its
     * slider range, so an out-of-range stored value still draws within the slider bounds.
     */
    private void renderWeatherPreviewStreaks(GuiGraphicsExtractor guiGraphics) {
        double direction = Math.toRadians(this.editing.surfaceImprintWindStreakDirection);
        double dirX = Math.cos(direction);
        double dirY = Math.sin(direction);
        double sideX = -dirY;
        double sideY = dirX;
        double length = Mth.clamp(this.editing.surfaceImprintWindStreakLength, 0.25, 9.0);
        double width = Mth.clamp(this.editing.surfaceImprintWindStreakWidth, 0.02, 0.65);
        double speed = Mth.clamp(this.editing.surfaceImprintWindStreakSpeed, 0.05, 12.0);
        double opacity = Mth.clamp(this.editing.surfaceImprintWindStreakOpacity, 0.0, 1.0);
        double lineNoise = Mth.clamp(this.editing.surfaceImprintWindStreakNoise, 0.0, 4.0);
        // The line count is 3 + density, rounded and kept in 3..10. For example, density 2.5 gives
        // round(5.5) = 6 lines.
        int lineCount = Math.max(3, Math.min(10, (int) Math.round(3.0 + this.editing.surfaceImprintWindStreakDensity)));
        for (int line = 0; line < lineCount; line++) {
            // Lanes are spread evenly across (−0.5, 0.5) and scaled by 0.92 of the canvas, across
            // the travel direction. With 6 lines they sit at ±0.083, ±0.25 and ±0.417 before
            // scaling.
            double lane = ((double) line + 0.5) / lineCount - 0.5;
            // Each line loops through phase 0..1 at a rate of speed·0.006 per tick. A 0.173 offset
            // per line keeps the lines out of step. At speed 1, one loop takes about 167 ticks.
            double phase = ((double) this.previewTicks * speed * 0.006 + (double) line * 0.173) % 1.0;
            // easeOutQuint makes a line rush in and then slow down. travel runs from −0.4 to 1.4,
            // so each line enters and leaves beyond the canvas edges. For example, phase 0.5 gives
            // ease 0.96875 and travel ≈ 1.34.
            double travel = -0.4 + easeOutQuint(phase) * 1.8;
            double centerX = 0.5 + sideX * lane * 0.92 + dirX * (travel - 0.5);
            double centerY = 0.5 + sideY * lane * 0.92 + dirY * (travel - 0.5);
            // A per-line length factor in 0.78..1.22 taken from the hash, fixed for a given line
            // index.
            double variant = 0.78 + previewNoise(line * 7, line * 13, 41) * 0.44;
            // Length and width are in blocks, and dividing by 6 turns them into canvas fractions.
            // A length of 3 blocks therefore spans 48 of the 96 mask cells.
            renderWeatherPreviewStreak(guiGraphics, centerX, centerY, dirX, dirY,
                length * variant / PREVIEW_BLOCKS, width / PREVIEW_BLOCKS, opacity, lineNoise, line);
        }
    }

    /**
     * Rasterises one streak as an ellipse in mask cells and fills the result in horizontal runs of
     * equal alpha, tinted with the sand mark colour.
     */
    private void renderWeatherPreviewStreak(GuiGraphicsExtractor guiGraphics, double centerX, double centerY,
                                            double dirX, double dirY, double halfLength, double halfWidth,
                                            double opacity, double lineNoise, int seed) {
        // Half extents are in mask cells. A length term of 0.5 gives 24 cells, and a width of 0.3
        // blocks (0.05 of the canvas) gives 2.4 cells. The minimums of 1 and 0.65 keep the ellipse
        // from vanishing.
        double pxHalfLength = Math.max(1.0D, halfLength * PREVIEW_MASK_SIZE * 0.5D);
        double pxHalfWidth = Math.max(0.65D, halfWidth * PREVIEW_MASK_SIZE * 0.5D);
        // Only rows within the streak's reach, plus 2 cells, are scanned. Every column is scanned,
        // though, because a diagonal line can cross the full width of those rows.
        int minY = Mth.clamp(Mth.floor(centerY * PREVIEW_MASK_SIZE - pxHalfLength - pxHalfWidth - 2.0D), 0, PREVIEW_MASK_SIZE - 1);
        int maxY = Mth.clamp(Mth.ceil(centerY * PREVIEW_MASK_SIZE + pxHalfLength + pxHalfWidth + 2.0D), 0, PREVIEW_MASK_SIZE - 1);
        double centerPx = centerX * PREVIEW_MASK_SIZE;
        double centerPy = centerY * PREVIEW_MASK_SIZE;
        for (int y = minY; y <= maxY; y++) {
            int start = -1;
            int alpha = 0;
            // x runs one past the last column so a run still open at the right edge gets flushed.
            for (int x = 0; x <= PREVIEW_MASK_SIZE; x++) {
                int nextAlpha = 0;
                if (x < PREVIEW_MASK_SIZE) {
                    double dx = x + 0.5D - centerPx;
                    double dy = y + 0.5D - centerPy;
                    // along and cross are the cell's offsets on the line's axis and on its
                    // perpendicular. norm ≤ 1 selects cells inside the ellipse.
                    double along = dx * dirX + dy * dirY;
                    double cross = -dx * dirY + dy * dirX;
                    double alongNorm = Math.abs(along) / pxHalfLength;
                    double crossNorm = Math.abs(cross) / pxHalfWidth;
                    double norm = Math.sqrt(alongNorm * alongNorm + crossNorm * crossNorm);
                    if (norm <= 1.0D) {
                        double noise = previewNoise(x, y, seed * 53 + 17);
                        // taper fades the outer 28% of the length. streakNoise is hashed from
                        // line-relative coordinates, so its gaps travel with the line, while noise
                        // is hashed from canvas cells and stays fixed.
                        double taper = 1.0D - smoothstep(0.72D, 1.0D, alongNorm);
                        double streakNoise = previewNoise((int) Math.floor(along * 0.72D + 128.0D),
                            (int) Math.floor(cross * 1.90D + 128.0D), seed * 97 + 31);
                        // Cells whose hashed value falls below lineNoise·0.045 are dropped as
                        // gaps, so at the maximum noise of 4 the threshold is 0.18. The hash grid
                        // is about 1.4 cells long along the line and 0.5 wide across it, which
                        // stretches the gaps along the line.
                        if (streakNoise >= lineNoise * 0.045D) {
                            double warped = norm + (noise - 0.5D) * lineNoise * 0.16D;
                            double grain = Mth.clamp(1.0D - lineNoise * 0.07D + noise * lineNoise * 0.12D, 0.35D, 1.45D);
                            double coverage = (1.0D - smoothstep(0.48D, 1.0D, warped)) * taper
                                * (0.62D + noise * 0.38D) * grain;
                            // Alpha reaches 165 at full coverage, opacity 1 and neutral grain.
                            // Grain above 1 can push it up to the cap of 180.
                            nextAlpha = Mth.clamp((int) Math.round(coverage * opacity * 165.0D), 0, 180);
                        }
                    }
                }
                // Neighbouring cells with the same alpha merge into one fill. A change of alpha
                // flushes the pending run if that run had any alpha.
                if (nextAlpha != alpha) {
                    if (alpha > 0 && start >= 0) {
                        // Mask columns map to pixels by integer scaling; with size 190, cell 48
                        // starts 95 pixels in. Every fill is at least one pixel wide and tall.
                        int x0 = this.previewSurfaceX + (int) ((long) start * this.previewSurfaceSize / PREVIEW_MASK_SIZE);
                        int x1 = this.previewSurfaceX + (int) ((long) x * this.previewSurfaceSize / PREVIEW_MASK_SIZE);
                        int y0 = this.previewSurfaceY + (int) ((long) y * this.previewSurfaceSize / PREVIEW_MASK_SIZE);
                        int y1 = this.previewSurfaceY + (int) ((long) (y + 1) * this.previewSurfaceSize / PREVIEW_MASK_SIZE);
                        guiGraphics.fill(x0, y0, Math.max(x0 + 1, x1), Math.max(y0 + 1, y1), alphaColor(PREVIEW_MARK_COLORS[1], alpha));
                    }
                    start = x;
                    alpha = nextAlpha;
                }
            }
        }
    }

    /**
     * Uses the same tiling as the weather canvas, with the cycled block's sprite or its palette
     * fallback, and then draws the painted mask on top.
     */
    private void renderPreviewSurface(GuiGraphicsExtractor guiGraphics) {
        int materialIndex = currentPreviewMaterialIndex();
        TextureAtlasSprite sprite = previewSurfaceSprite();
        if (sprite != null) {
            for (int blockY = 0; blockY < PREVIEW_BLOCKS; blockY++) {
                for (int blockX = 0; blockX < PREVIEW_BLOCKS; blockX++) {
                    int x0 = this.previewSurfaceX + blockX * this.previewSurfaceSize / PREVIEW_BLOCKS;
                    int x1 = this.previewSurfaceX + (blockX + 1) * this.previewSurfaceSize / PREVIEW_BLOCKS;
                    int y0 = this.previewSurfaceY + blockY * this.previewSurfaceSize / PREVIEW_BLOCKS;
                    int y1 = this.previewSurfaceY + (blockY + 1) * this.previewSurfaceSize / PREVIEW_BLOCKS;
                    guiGraphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
                }
            }
        } else {
            int surfaceColor = PREVIEW_SURFACE_FALLBACK_COLORS[materialIndex];
            guiGraphics.fill(this.previewSurfaceX, this.previewSurfaceY, this.previewSurfaceX + this.previewSurfaceSize,
                this.previewSurfaceY + this.previewSurfaceSize, surfaceColor);
        }
        drawPreviewBlockGrid(guiGraphics);
        renderPreviewMask(guiGraphics);
        drawOutline(guiGraphics, this.previewSurfaceX, this.previewSurfaceY, this.previewSurfaceX + this.previewSurfaceSize, this.previewSurfaceY + this.previewSurfaceSize, 0xAA000000);
    }

    /**
     * Prefers the block's own texture. If that resolves to the missing sprite, it falls back to
     * the palette sprite for the slot chosen by currentPreviewMaterialIndex.
     */
    private TextureAtlasSprite previewSurfaceSprite() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getTextureManager() == null) {
            return null;
        }
        if (!(minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS) instanceof TextureAtlas atlas)) {
            return null;
        }
        TextureAtlasSprite blockSprite = previewBlockSprite(atlas);
        if (blockSprite != null && blockSprite != atlas.missingSprite()) {
            return blockSprite;
        }
        return atlas.getSprite(PREVIEW_SURFACE_SPRITES[currentPreviewMaterialIndex()]);
    }

    private TextureAtlasSprite previewBlockSprite(TextureAtlas atlas) {
        String id = previewBlockId();
        if (id == null) {
            return null;
        }
        Identifier spriteId = previewSpriteId(id);
        return spriteId == null ? null : atlas.getSprite(spriteId);
    }

    /**
     * Two blocks whose texture path differs from their id are special-cased. Every other id maps
     * namespace:path to namespace:block/path, for example minecraft:coarse_dirt becomes
     * minecraft:block/coarse_dirt. Ids that do not parse yield null.
     */
    private Identifier previewSpriteId(String blockId) {
        if ("minecraft:grass_block".equals(blockId)) {
            return Identifier.withDefaultNamespace("block/grass_block_top");
        }
        if ("minecraft:snow_block".equals(blockId)) {
            return Identifier.withDefaultNamespace("block/snow");
        }
        try {
            Identifier id = Identifier.parse(blockId);
            return Identifier.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Runs are split whenever either the stored value or the computed alpha changes. Only runs
     * with both above zero are filled, using the current palette slot's mark colour.
     */
    private void renderPreviewMask(GuiGraphicsExtractor guiGraphics) {
        // Opacity and depth are clamped once per frame and then passed to previewCellAlpha for
        // every cell.
        double configuredOpacity = Mth.clamp(this.editing.surfaceImprintOpacity, 0.0, 1.0);
        double configuredDepth = Mth.clamp(this.editing.surfaceImprintDepth, 0.0, 4.0);
        for (int y = 0; y < PREVIEW_MASK_SIZE; y++) {
            int start = -1;
            int value = 0;
            int alpha = 0;
            for (int x = 0; x <= PREVIEW_MASK_SIZE; x++) {
                // Past the last column both values drop to 0, which flushes the row's final run.
                int next = x < PREVIEW_MASK_SIZE ? previewMask[y * PREVIEW_MASK_SIZE + x] & 0xFF : 0;
                int nextAlpha = x < PREVIEW_MASK_SIZE
                    ? previewCellAlpha(x, y, next, configuredOpacity, configuredDepth)
                    : 0;
                if (next != value || nextAlpha != alpha) {
                    if (value > 0 && alpha > 0 && start >= 0) {
                        int color = alphaColor(PREVIEW_MARK_COLORS[currentPreviewMaterialIndex()], alpha);
                        int x0 = this.previewSurfaceX + (int) ((long) start * this.previewSurfaceSize / PREVIEW_MASK_SIZE);
                        int x1 = this.previewSurfaceX + (int) ((long) x * this.previewSurfaceSize / PREVIEW_MASK_SIZE);
                        int y0 = this.previewSurfaceY + (int) ((long) y * this.previewSurfaceSize / PREVIEW_MASK_SIZE);
                        int y1 = this.previewSurfaceY + (int) ((long) (y + 1) * this.previewSurfaceSize / PREVIEW_MASK_SIZE);
                        guiGraphics.fill(x0, y0, Math.max(x0 + 1, x1), Math.max(y0 + 1, y1), color);
                    }
                    start = x;
                    value = next;
                    alpha = nextAlpha;
                }
            }
        }
    }

    /**
     * Combines a faint fill proportional to the cell's strength with a rim term near unpainted
     * cells, so outlines read darker than centres. At opacity 1, a full cell away from edges gives
     * round(0.18·185) = 33. A full cell with rim 0.70 at depth 1 gives round((0.18 +
     * 0.70·0.36)·185) = 80.
     */
    private int previewCellAlpha(int x, int y, int value, double opacity, double depth) {
        if (value <= 0) {
            return 0;
        }
        double coverage = value / 15.0;
        double rim = previewInwardEdgeFalloff(x, y, depth);
        double centerStrength = coverage * 0.18;
        double rimStrength = rim * (0.32 + depth * 0.04) * Mth.clamp(coverage + 0.22, 0.0, 1.0);
        return Mth.clamp((int) Math.round(opacity * (centerStrength + rimStrength) * 185.0), 0, 190);
    }

    /**
     * Finds the distance to the nearest unpainted cell within edgeWidth = 0.75 + 2·depth and turns
     * it into a rim weight that is 1 at the boundary and fades inward. A cell counts as unpainted
     * at coverage ≤ 0.03, which only value 0 meets, since one step is 1/15 ≈ 0.067. Cells outside
     * the mask count as unpainted, so the canvas border acts as an edge.
     */
    private double previewInwardEdgeFalloff(int x, int y, double depth) {
        // Depth 0 turns the rim off and skips the neighbourhood search.
        if (depth <= 0.001) {
            return 0.0;
        }
        double edgeWidth = 0.75 + depth * 2.0;
        int radius = Mth.ceil(edgeWidth);
        double nearestOutside = edgeWidth + 1.0;
        // Scans a (2·radius + 1)² box around the cell. At depth 1 the radius is 3, so each painted
        // cell costs 49 neighbour reads every frame.
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                double distance = Math.sqrt(dx * dx + dy * dy);
                if (distance > edgeWidth || previewCoverage(x + dx, y + dy) > 0.03) {
                    continue;
                }
                nearestOutside = Math.min(nearestOutside, distance);
            }
        }
        // No unpainted cell is within reach, so this is an interior cell with no rim.
        if (nearestOutside > edgeWidth) {
            return 0.0;
        }
        // Example at depth 1, where edgeWidth is 2.75. A cell whose nearest unpainted neighbour is
        // 1 away gets 1 − smoothstep(0.364) ≈ 0.70, and one 2 away gets about 0.18.
        return 1.0 - smoothstep(0.0, edgeWidth, nearestOutside);
    }

    /**
     * Returns the mask value as 0..1. Out-of-range coordinates return 0, so neighbour searches
     * near the border see empty cells.
     */
    private double previewCoverage(int x, int y) {
        if (x < 0 || x >= PREVIEW_MASK_SIZE || y < 0 || y >= PREVIEW_MASK_SIZE) {
            return 0.0;
        }
        return (previewMask[y * PREVIEW_MASK_SIZE + x] & 0xFF) / (double) PREVIEW_MASK_MAX;
    }

    private void paintPreviewAt(double mouseX, double mouseY, boolean start) {
        // Positions become canvas fractions clamped to [0, 0.999], so multiplying by 96 always
        // lands inside the mask (at most 95.9).
        double x = Mth.clamp((mouseX - this.previewSurfaceX) / (double) Math.max(1, this.previewSurfaceSize), 0.0, 0.999);
        double y = Mth.clamp((mouseY - this.previewSurfaceY) / (double) Math.max(1, this.previewSurfaceSize), 0.0, 0.999);
        if (start) {
            this.previewLastPaintX = x;
            this.previewLastPaintY = y;
            paintPreviewMask(x, y);
            return;
        }
        double dx = x - this.previewLastPaintX;
        double dy = y - this.previewLastPaintY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        double configuredSize = Mth.clamp(this.editing.surfaceImprintSize, 0.06, 1.20);
        // Stamp spacing is 0.18 of the brush size in blocks, but never less than one mask cell.
        // For example, size 0.5 gives 0.015 of the canvas, against 1/96 ≈ 0.0104.
        double spacing = Math.max(1.0D / (PREVIEW_BLOCKS * PREVIEW_BLOCK_RESOLUTION), configuredSize * 0.18 / PREVIEW_BLOCKS);
        // Moves shorter than half a spacing are ignored without updating the last point. Slow
        // movement therefore builds up until it is far enough to stamp.
        if (distance < spacing * 0.5) {
            return;
        }
        // Interpolated stamps run from t = 1/steps to 1; t = 0 is skipped because that point was
        // already stamped. A 0.06 move at spacing 0.015 gives 4 stamps, and no more than 24 are
        // placed per event however fast the mouse moves.
        int steps = Math.min(24, Math.max(1, (int) Math.floor(distance / spacing)));
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            paintPreviewMask(this.previewLastPaintX + dx * t, this.previewLastPaintY + dy * t);
        }
        this.previewLastPaintX = x;
        this.previewLastPaintY = y;
    }

    /**
     * Stamps one noisy round brush into the mask. radius = max(1, size·16·0.58) cells, which is
     * 4.64 at size 0.5. The loop box adds one cell of margin and is clamped to the mask.
     */
    private void paintPreviewMask(double normX, double normY) {
        double configuredSize = Mth.clamp(this.editing.surfaceImprintSize, 0.06, 1.20);
        double edgeNoise = Mth.clamp(this.editing.surfaceImprintEdgeNoise, 0.0, 4.0);
        double centerX = normX * PREVIEW_MASK_SIZE;
        double centerY = normY * PREVIEW_MASK_SIZE;
        double radius = Math.max(1.0D, configuredSize * PREVIEW_BLOCK_RESOLUTION * 0.58D);
        int minX = Mth.clamp(Mth.floor(centerX - radius - 1.0), 0, PREVIEW_MASK_SIZE - 1);
        int maxX = Mth.clamp(Mth.ceil(centerX + radius + 1.0), 0, PREVIEW_MASK_SIZE - 1);
        int minY = Mth.clamp(Mth.floor(centerY - radius - 1.0), 0, PREVIEW_MASK_SIZE - 1);
        int maxY = Mth.clamp(Mth.ceil(centerY + radius + 1.0), 0, PREVIEW_MASK_SIZE - 1);
        // The seed depends on the exact stamp position, so each stamp gets its own edge pattern,
        // and the same coordinates always give the same pattern.
        int seed = Double.hashCode(normX) * 31 ^ Double.hashCode(normY);
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                double dx = x + 0.5 - centerX;
                double dy = y + 0.5 - centerY;
                double dist = Math.sqrt(dx * dx + dy * dy);
                double normalized = dist / radius;
                double cellNoise = previewNoise(x, y, seed);
                // edgeInfluence is 0 within 42% of the radius. Edge noise therefore only warps and
                // erodes the outer ring, and the centre stays solid.
                double edgeInfluence = smoothstep(0.42, 1.0, normalized);
                // Noise shifts the apparent distance by up to ±0.42·edgeNoise at the rim. Cells
                // pushed past 1 are left untouched.
                double warped = normalized + (cellNoise - 0.5) * 2.0 * edgeNoise * 0.42 * edgeInfluence;
                if (warped > 1.0) {
                    continue;
                }
                double coverage = 1.0 - smoothstep(0.58, 1.0, warped);
                double surfaceNoise = cellNoise * (0.18 + edgeNoise * edgeInfluence * 0.55);
                double erosion = edgeNoise * edgeInfluence * (1.0 - cellNoise) * 2.2;
                // Strength is clamped to 1..15, so every reached cell counts as painted. A centre
                // cell has coverage 1 and becomes 15.
                int next = Mth.clamp((int) Math.round(coverage * PREVIEW_MASK_MAX + surfaceNoise - erosion), 1, PREVIEW_MASK_MAX);
                int index = y * PREVIEW_MASK_SIZE + x;
                // Cells only ever rise, so overlapping stamps keep the strongest value instead of
                // adding up.
                if ((previewMask[index] & 0xFF) < next) {
                    previewMask[index] = (byte) next;
                }
            }
        }
    }

    // Integer hash of the cell coordinates, mapped to [0, 1].
    private static double previewNoise(int x, int y, int seed) {
        // The multiplications wrap on int overflow as part of the mixing, and only the low 16 bits
        // feed the result.
        int value = x * 73428767 ^ y * 91227113 ^ seed;
        value ^= value >>> 13;
        value *= 1274126177;
        value ^= value >>> 16;
        return (value & 65535) / 65535.0;
    }

    /**
     * Computes 1 − (1 − t)^5 on t clamped to 0..1. It rises fast and then flattens, for example
     * 0.5 gives 0.96875.
     */
    private static double easeOutQuint(double value) {
        double inverse = 1.0D - Mth.clamp(value, 0.0D, 1.0D);
        return 1.0D - inverse * inverse * inverse * inverse * inverse;
    }

    /**
     * Hermite ease t²(3 − 2t) of value between the edges, with t clamped to 0..1. When the edges
     * are equal or reversed it becomes a hard step at edge1 instead of dividing by a zero or
     * negative width.
     */
    private static double smoothstep(double edge0, double edge1, double value) {
        if (edge1 <= edge0) {
            return value >= edge1 ? 1.0D : 0.0D;
        }
        double t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * The test is inclusive on all sides, so the pixel just past the canvas still counts.
     * paintPreviewAt clamps the resulting fraction.
     */
    private boolean isInPreviewSurface(double mouseX, double mouseY) {
        return mouseX >= this.previewSurfaceX
            && mouseX <= this.previewSurfaceX + this.previewSurfaceSize
            && mouseY >= this.previewSurfaceY
            && mouseY <= this.previewSurfaceY + this.previewSurfaceSize;
    }

    /**
     * Draws five translucent interior lines in each direction, at the same integer edges used for
     * the tiles.
     */
    private void drawPreviewBlockGrid(GuiGraphicsExtractor guiGraphics) {
        for (int i = 1; i < PREVIEW_BLOCKS; i++) {
            int x = this.previewSurfaceX + i * this.previewSurfaceSize / PREVIEW_BLOCKS;
            int y = this.previewSurfaceY + i * this.previewSurfaceSize / PREVIEW_BLOCKS;
            guiGraphics.fill(x, this.previewSurfaceY, x + 1, this.previewSurfaceY + this.previewSurfaceSize, 0x33000000);
            guiGraphics.fill(this.previewSurfaceX, y, this.previewSurfaceX + this.previewSurfaceSize, y + 1, 0x33000000);
        }
    }

    /**
     * Keeps the RGB and replaces the alpha byte with the value clamped to 0..255.
     */
    private static int alphaColor(int rgb, int alpha) {
        return (Mth.clamp(alpha, 0, 255) << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Same as the int version, but alpha is given as a 0..1 fraction. For example, 0.08 gives
     * round(20.4) = 20.
     */
    private static int alphaColor(int rgb, float alpha) {
        int value = Mth.clamp(Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F), 0, 255);
        return (value << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Draws a one-pixel border inside the rectangle bounds, so it shares edges with a fill of the
     * same rectangle.
     */
    private static void drawOutline(GuiGraphicsExtractor guiGraphics, int x0, int y0, int x1, int y1, int color) {
        guiGraphics.fill(x0, y0, x1, y0 + 1, color);
        guiGraphics.fill(x0, y1 - 1, x1, y1, color);
        guiGraphics.fill(x0, y0, x0 + 1, y1, color);
        guiGraphics.fill(x1 - 1, y0, x1, y1, color);
    }

    private static void drawPanel(GuiGraphicsExtractor guiGraphics, int x0, int y0, int x1, int y1, int fill, int border) {
        guiGraphics.fill(x0, y0, x1, y1, fill);
        drawOutline(guiGraphics, x0, y0, x1, y1, border);
    }

    /**
     * Common look for tab and action buttons. Selected takes precedence over hovered for the fill,
     * the border and the accent bar's strength. Either state also adds a faint accent halo 2
     * pixels outside the button.
     */
    private void renderCardShell(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height, int accent, boolean selected, boolean hovered) {
        int right = x + width;
        int bottom = y + height;
        int fill = selected ? 0xEE243040 : hovered ? 0xEE202835 : 0xDD111722;
        int border = selected ? 0xFFE4EEFF : hovered ? 0xAAE4EEFF : 0x667B8795;
        if (selected || hovered) {
            guiGraphics.fill(x - 2, y - 2, right + 2, bottom + 2, alphaColor(accent, selected ? 0.08F : 0.045F));
        }
        guiGraphics.fill(x, y, right, bottom, fill);
        guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, selected ? 0.95F : hovered ? 0.70F : 0.40F));
        drawOutline(guiGraphics, x, y, right, bottom, border);
    }

    /**
     * Maps value to 0..1 over [min, max]. A degenerate range returns 0.
     */
    private static double normalize(double value, double min, double max) {
        if (max <= min) {
            return 0.0;
        }
        return Mth.clamp((value - min) / (max - min), 0.0, 1.0);
    }

    /**
     * Formats with Locale.ROOT so decimals always use '.', and registers the slider together with
     * its hover text.
     */
    private void addSlider(int x, int y, int width, String label, double min, double max, double step,
                           DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter, setter, value -> String.format(Locale.ROOT, format, value)), description);
    }

    /**
     * Called after each change this screen makes to editing: toggles, block toggles, slider writes
     * and reset.
     */
    private void applyPreview() {
        ExperimentalConfigManager.preview(this.editing);
    }

    /**
     * Copies every surface-imprint field from defaults, then refreshes the labels, rows and
     * preview. Sliders need no explicit update because LabeledSlider re-reads its getter every
     * frame.
     */
    private void resetDefaults() {
        this.editing.surfaceImprintsEnabled = this.defaults.surfaceImprintsEnabled;
        this.editing.surfaceImprintsPlayersEnabled = this.defaults.surfaceImprintsPlayersEnabled;
        this.editing.surfaceImprintsMobsEnabled = this.defaults.surfaceImprintsMobsEnabled;
        this.editing.surfaceImprintsSnowEnabled = this.defaults.surfaceImprintsSnowEnabled;
        this.editing.surfaceImprintsSandEnabled = this.defaults.surfaceImprintsSandEnabled;
        this.editing.surfaceImprintsMudEnabled = this.defaults.surfaceImprintsMudEnabled;
        this.editing.surfaceImprintsDirtEnabled = this.defaults.surfaceImprintsDirtEnabled;
        this.editing.surfaceImprintsGrassEnabled = this.defaults.surfaceImprintsGrassEnabled;
        this.editing.surfaceImprintsWetGroundEnabled = this.defaults.surfaceImprintsWetGroundEnabled;
        // A fresh list is made so editing and defaults do not share one list. A null default
        // becomes an empty list.
        this.editing.surfaceImprintCustomBlocks = this.defaults.surfaceImprintCustomBlocks == null ? new ArrayList<>() : new ArrayList<>(this.defaults.surfaceImprintCustomBlocks);
        this.editing.surfaceImprintDensity = this.defaults.surfaceImprintDensity;
        this.editing.surfaceImprintParticleCap = this.defaults.surfaceImprintParticleCap;
        this.editing.surfaceImprintRange = this.defaults.surfaceImprintRange;
        this.editing.surfaceImprintStepDistance = this.defaults.surfaceImprintStepDistance;
        this.editing.surfaceImprintSize = this.defaults.surfaceImprintSize;
        this.editing.surfaceImprintOpacity = this.defaults.surfaceImprintOpacity;
        this.editing.surfaceImprintEdgeNoise = this.defaults.surfaceImprintEdgeNoise;
        this.editing.surfaceImprintDepth = this.defaults.surfaceImprintDepth;
        this.editing.surfaceImprintLifetimeSeconds = this.defaults.surfaceImprintLifetimeSeconds;
        this.editing.surfaceImprintFadeInSeconds = this.defaults.surfaceImprintFadeInSeconds;
        this.editing.surfaceImprintFadeOutSeconds = this.defaults.surfaceImprintFadeOutSeconds;
        this.editing.surfaceImprintLandingSizeMultiplier = this.defaults.surfaceImprintLandingSizeMultiplier;
        this.editing.surfaceImprintLandingOpacityMultiplier = this.defaults.surfaceImprintLandingOpacityMultiplier;
        this.editing.surfaceImprintWindStreaksEnabled = this.defaults.surfaceImprintWindStreaksEnabled;
        this.editing.surfaceImprintWindStreakDensity = this.defaults.surfaceImprintWindStreakDensity;
        this.editing.surfaceImprintWindStreakRainDensityBoost = this.defaults.surfaceImprintWindStreakRainDensityBoost;
        this.editing.surfaceImprintWindStreakThunderDensityBoost = this.defaults.surfaceImprintWindStreakThunderDensityBoost;
        this.editing.surfaceImprintWindStreakRange = this.defaults.surfaceImprintWindStreakRange;
        this.editing.surfaceImprintWindStreakDirection = this.defaults.surfaceImprintWindStreakDirection;
        this.editing.surfaceImprintWindStreakDirectionVariation = this.defaults.surfaceImprintWindStreakDirectionVariation;
        this.editing.surfaceImprintWindStreakLength = this.defaults.surfaceImprintWindStreakLength;
        this.editing.surfaceImprintWindStreakLengthVariation = this.defaults.surfaceImprintWindStreakLengthVariation;
        this.editing.surfaceImprintWindStreakWidth = this.defaults.surfaceImprintWindStreakWidth;
        this.editing.surfaceImprintWindStreakWidthVariation = this.defaults.surfaceImprintWindStreakWidthVariation;
        this.editing.surfaceImprintWindStreakSpeed = this.defaults.surfaceImprintWindStreakSpeed;
        this.editing.surfaceImprintWindStreakSpeedVariation = this.defaults.surfaceImprintWindStreakSpeedVariation;
        this.editing.surfaceImprintWindStreakOpacity = this.defaults.surfaceImprintWindStreakOpacity;
        this.editing.surfaceImprintWindStreakNoise = this.defaults.surfaceImprintWindStreakNoise;
        this.editing.surfaceImprintWindStreakLifetimeSeconds = this.defaults.surfaceImprintWindStreakLifetimeSeconds;
        refreshToggleLabels();
        refreshBlockRows();
        applyPreview();
    }

    /**
     * Registers the hover text and returns the widget with the type it was passed as, so callers
     * can keep a Button reference.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        this.describedWidgets.add(new DescribedWidget(widget, description));
        return this.addRenderableWidget(widget);
    }

    /**
     * The first visible widget, in registration order, whose half-open bounds contain the cursor
     * wins. Returns the empty string when none does.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : this.describedWidgets) {
            AbstractWidget widget = described.widget();
            if (!widget.visible) {
                continue;
            }
            if (mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    /**
     * Text that fits is returned as is. Otherwise it is cut to width minus the measured width of
     * "..." and the ellipsis is appended, so the result fits within width.
     */
    private String trimToWidth(String text, int width) {
        if (this.font.width(text) <= width) {
            return text;
        }
        return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("..."))) + "...";
    }

    /**
     * Linear search of the registry snapshot by exact id. null means the id is not a registered
     * block.
     */
    private BlockEntry blockEntry(String id) {
        for (BlockEntry entry : this.allBlocks) {
            if (entry.id().equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Walks the block registry once per screen instance and skips the three air blocks. Each id is
     * stored with its display name as resolved at that moment, and the list is sorted by id so
     * search results appear in id order.
     */
    private static List<BlockEntry> collectBlockEntries() {
        List<BlockEntry> entries = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (id == null) {
                continue;
            }
            String blockId = id.toString();
            if ("minecraft:air".equals(blockId) || "minecraft:cave_air".equals(blockId) || "minecraft:void_air".equals(blockId)) {
                continue;
            }
            entries.add(new BlockEntry(blockId, block.getName().getString()));
        }
        entries.sort(Comparator.comparing(BlockEntry::id));
        return entries;
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    private record BlockEntry(String id, String name) {
        /**
         * query must already be trimmed and lower-cased, as normalizedBlockSearch returns it. A
         * substring match on either the id or the display name counts.
         */
        private boolean matches(String query) {
            return this.id.toLowerCase(Locale.ROOT).contains(query) || this.name.toLowerCase(Locale.ROOT).contains(query);
        }
    }

    /**
     * title labels the tab button, subtitle is shown under the screen title, and accent colours
     * the tab card and the subtitle.
     */
    private enum Tab {
        TRACKS("Tracks", "Footprints, scuffs, and soft-surface brush controls", 0xFFE2D2AA),
        WEATHER("Weather", "Desert sand wind-line controls", 0xFF73D7FF);

        private final String title;
        private final String subtitle;
        private final int accent;

        Tab(String title, String subtitle, int accent) {
            this.title = title;
            this.subtitle = subtitle;
            this.accent = accent;
        }
    }

    /**
     * Switching tabs stops any paint stroke or scrollbar drag and reruns init. init discards and
     * recreates every widget, this button included.
     */
    private final class TabButton extends Button {
        private final Tab tab;

        private TabButton(int x, int y, int width, int height, Tab tab) {
            super(x, y, width, height, Component.literal(tab.title), button -> {
                ExperimentalSurfaceImprintsConfigScreen.this.activeTab = tab;
                ExperimentalSurfaceImprintsConfigScreen.this.previewPainting = false;
                ExperimentalSurfaceImprintsConfigScreen.this.draggingBlockScrollbar = false;
                ExperimentalSurfaceImprintsConfigScreen.this.init();
            }, DEFAULT_NARRATION);
            this.tab = tab;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Drawn as selected whenever its tab is active, regardless of focus.
            boolean selected = ExperimentalSurfaceImprintsConfigScreen.this.activeTab == this.tab;
            ExperimentalSurfaceImprintsConfigScreen.this.renderCardShell(guiGraphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.tab.accent, selected, this.isHoveredOrFocused());
            guiGraphics.centeredText(ExperimentalSurfaceImprintsConfigScreen.this.font, this.tab.title, this.getX() + this.getWidth() / 2, this.getY() + 7, selected ? 0xFFFFFFFF : 0xFFBDBDBD);
        }
    }

    /**
     * Button drawn with the card look. Its selected styling is inferred from label text ending in
     * ON, so toggles light up when enabled, while the literal Reset and Back labels never do.
     */
    private final class TabActionButton extends Button {
        private final int accent;

        private TabActionButton(int x, int y, int width, int height, Component label, int accent, Button.OnPress onPress) {
            super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean on = this.getMessage().getString().endsWith(": ON") || this.getMessage().getString().endsWith("ON");
            ExperimentalSurfaceImprintsConfigScreen.this.renderCardShell(guiGraphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.accent, on, this.isHoveredOrFocused());
            // The label is trimmed to the button width minus 10 pixels.
            guiGraphics.centeredText(ExperimentalSurfaceImprintsConfigScreen.this.font, ExperimentalSurfaceImprintsConfigScreen.this.trimToWidth(this.getMessage().getString(), this.getWidth() - 10), this.getX() + this.getWidth() / 2, this.getY() + 6, on ? 0xFFFFFFFF : 0xFFE8EDF5);
        }
    }

    /**
     * Slider whose 0..1 position comes from a getter and is written back through a setter after
     * snapping to step and clamping to [min, max]. The label and the stored value use the same
     * snapping, so the text shows what will be stored.
     */
    private final class LabeledSlider extends AbstractSliderButton {
        private final Component label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final DoubleFunction<String> formatter;

        private LabeledSlider(int x, int y, int width, Component label, double min, double max, double step,
                              DoubleSupplier getter, DoubleConsumer setter, DoubleFunction<String> formatter) {
            super(x, y, width, 20, Component.empty(), 0.0);
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            syncFromValue();
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Re-reading the bound value every frame keeps the knob in sync with changes made
            // elsewhere, such as resetDefaults.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            double current = clamp(this.getter.getAsDouble());
            // Position as a fraction of the range. For example, Density 2.0 on 0..4 gives 0.5.
            this.value = (current - this.min) / (this.max - this.min);
            updateMessage();
        }

        private double clamp(double value) {
            return Math.max(this.min, Math.min(this.max, value));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // before lets the code below detect an arrow press that left the stored value
            // unchanged.
            double before = this.getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && this.getter.getAsDouble() == before) {
                // Dividing the step by the range turns it into slider units. For example, Cap on
                // 0..2048 with step 1 moves by 1/2048.
                setValue(this.value + (event.isLeft() ? -this.step : this.step) / (this.max - this.min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            double resolved = this.min + this.value * (this.max - this.min);
            // Snaps to the nearest multiple of step counted from 0, not from min. Step Distance on
            // 0.12..1.60 with step 0.02 gives 0.12, 0.14 and so on. Fade Out, with step 0.25 and
            // min 0.02, jumps from 0.02 straight to 0.25.
            resolved = Math.round(resolved / this.step) * this.step;
            this.setMessage(this.label.copy().append(": ").append(this.formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            // Uses the same snapping as the label, then the setter stores the value and the config
            // preview is sent. Setters backed by an int round once more.
            double resolved = this.min + this.value * (this.max - this.min);
            resolved = Math.round(resolved / this.step) * this.step;
            this.setter.accept(clamp(resolved));
            ExperimentalSurfaceImprintsConfigScreen.this.applyPreview();
        }
    }
}

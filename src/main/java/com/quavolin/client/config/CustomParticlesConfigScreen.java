/*
 * Provides an editor screen for user-made particle definitions, together with a shared particle
 * cap and a master on/off flag, all loaded once in the constructor. init throws away every widget
 * and rebuilds the layout for the selected definition and the current tab. Adding, deleting,
 * selecting, switching tabs and importing all call init again. Widgets write straight into the
 * selected definition through lambdas, and refreshLabels rewrites the toggle captions after each
 * change. Nothing is persisted until saveDraft runs, which happens on Done, on close and before a
 * pack import. File dialog results come back asynchronously and are moved onto the client thread
 * with Minecraft.execute before they touch screen state.
 */
package com.quavolin.client.config;

import com.quavolin.BloomMod;
import com.quavolin.client.customparticles.CustomParticleDefinition;
import com.quavolin.client.customparticles.CustomParticleManager;
import com.quavolin.client.customparticles.CustomParticleRuntime;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.DoubleConsumer;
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
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

public final class CustomParticlesConfigScreen extends FixedScaleScreen {
    /**
     * Layout constants shared by init, the background, rendering and hit tests. The list panel
     * starts at MARGIN, and the editor panel starts at MARGIN + LIST_WIDTH + GAP = 236.
     */
    private static final int MARGIN = 22;
    private static final int TOP = 52;
    private static final int BOTTOM = 38;
    private static final int LIST_WIDTH = 202;
    private static final int GAP = 12;
    /**
     * These colours are ARGB ints with the alpha in the top byte, as are the negative literals
     * used below.
     */
    private static final int PANEL = 0xEE0B111A;
    private static final int PANEL_SOFT = 0xE0182330;
    private static final int BORDER = 0x668FA9BC;
    private static final int ACCENT = 0xFF73D7FF;
    /**
     * Each list row takes 36 pixels: 32 are drawn (ROW_HEIGHT - 4) and 4 are left as a gap before
     * the next row.
     */
    private static final int ROW_HEIGHT = 36;

    /**
     * The declaration order sets the left-to-right order of the tab buttons, and the number of
     * constants feeds the tab width calculation.
     */
    private enum Tab {
        BEHAVIOR("1 Behavior"),
        APPEARANCE("2 Appearance"),
        ENVIRONMENT("3 Environment"),
        MOTION("4 Motion"),
        PERFORMANCE("5 Performance");

        /**
         * Text shown on the tab button. It is separate from the longer title that tabTitle draws
         * under the tabs.
         */
        private final String label;
        Tab(String label) { this.label = label; }
    }

    private final Screen parent;
    /**
     * The screen's list of definitions. selectedIndex points into it, with -1 meaning nothing is
     * selected.
     */
    private final List<CustomParticleDefinition> definitions = new ArrayList<>();
    /**
     * These three lists are cleared and refilled by every init, so they only describe the widgets
     * currently on screen.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<InfoRow> infoRows = new ArrayList<>();
    private Tab tab = Tab.BEHAVIOR;
    private int selectedIndex = -1;
    /**
     * Index of the first definition drawn in the list, kept between 0 and maxListScroll().
     */
    private int listScroll;
    /**
     * The pending master switch; it is written to ExperimentalConfig only in saveDraft.
     */
    private boolean globalEnabled;
    /**
     * The pending shared cap, edited on the Performance tab and saved only with the definitions.
     */
    private int sharedCap;
    private EditBox nameBox;
    /**
     * These fields are kept so refreshLabels can rewrite their captions; each is assigned when the
     * tab that owns it is built.
     */
    private Button globalButton, enabledButton, behaviorButton, textureButton;
    private Button fadeInButton, fadeOutButton;
    private Button dimensionButton, weatherButton, timeButton;
    private String status = "";
    /**
     * Set to 100 by showStatus and counted down once per extractRenderState call. While it is
     * above zero the status text replaces the default subtitle.
     */
    private int statusTicks;

    /**
     * Copies the manager's current definitions and cap into the screen and selects the first entry
     * when any exist.
     */
    private CustomParticlesConfigScreen(Screen parent) {
        super(Component.literal("Custom Particles (Beta)"));
        this.parent = parent;
        definitions.addAll(CustomParticleManager.definitions());
        sharedCap = CustomParticleManager.sharedCap();
        globalEnabled = ExperimentalConfigManager.get().customParticlesEnabled;
        if (!definitions.isEmpty()) selectedIndex = 0;
    }

    /**
     * The constructor is private, so screens are created only through this factory.
     */
    public static Screen create(Screen parent) { return new CustomParticlesConfigScreen(parent); }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        clearWidgets();
        describedWidgets.clear();
        labels.clear();
        infoRows.clear();
        nameBox = null;
        int panelHeight = height - TOP - BOTTOM;
        int listX = MARGIN;
        int contentX = listX + LIST_WIDTH + GAP;
        int contentWidth = width - MARGIN - contentX;
        // The footer buttons sit 29 pixels above the bottom edge, inside the 38-pixel BOTTOM strip
        // below the panels.
        int footerY = height - 29;

        // Flips only the local flag and its caption. The config is not touched until saveDraft.
        globalButton = addDescribed(new PanelButton(listX + 10, TOP + 38, LIST_WIDTH - 20, 22,
            Component.empty(), -10561114, button -> { globalEnabled = !globalEnabled; refreshLabels(); }),
            "Master switch for every user-created particle definition.");

        // Tool buttons start at height - 104, which is 10 pixels below listBottom() (height -
        // 114), so they never overlap list rows.
        int toolY = TOP + panelHeight - 66;
        int w = 87;
        addRenderableWidget(new PanelButton(listX + 10, toolY, w, 20, Component.literal("Add"), -10561114, button -> addDefinition()));
        addRenderableWidget(new PanelButton(listX + 18 + w, toolY, w, 20, Component.literal("Duplicate"), ACCENT, button -> duplicateDefinition()));
        addRenderableWidget(new PanelButton(listX + 10, toolY + 25, w, 20, Component.literal("Delete"), -30080, button -> deleteDefinition()));
        addRenderableWidget(new PanelButton(listX + 18 + w, toolY + 25, w, 20, Component.literal("Import Pack"), -19605, button -> importPack()));

        addRenderableWidget(new PanelButton(MARGIN, footerY, 112, 20, Component.literal("Export Pack"), -19605, button -> exportPack()));
        addRenderableWidget(new PanelButton(MARGIN + 120, footerY, 112, 20, Component.literal("Open Folder"), -7362116, button -> Util.getPlatform().openPath(CustomParticleManager.rootDirectory())));
        addRenderableWidget(new PanelButton(width - MARGIN - 104, footerY, 104, 20, Component.translatable("gui.done"), ACCENT, button -> saveAndClose()));

        // Editor widgets exist only while a definition is selected. refreshLabels must run last
        // because the toggle buttons are created with empty captions.
        CustomParticleDefinition selected = selected();
        if (selected != null) addEditorWidgets(contentX, contentWidth, selected);
        refreshLabels();
    }

    /**
     * Builds the tab strip, the tab heading and that tab's controls in two columns. Each control
     * reads and writes the given definition directly, so edits take effect immediately in memory.
     * For example, contentWidth 382 gives innerWidth 358, tabWidth (358 - 24) / 5 = 66 and
     * columnWidth (358 - 10) / 2 = 174.
     */
    private void addEditorWidgets(int contentX, int contentWidth, CustomParticleDefinition definition) {
        int innerX = contentX + 12;
        int innerWidth = contentWidth - 24;
        int tabGap = 6;
        int tabWidth = (innerWidth - tabGap * (Tab.values().length - 1)) / Tab.values().length;
        for (int i = 0; i < Tab.values().length; i++) {
            Tab value = Tab.values()[i];
            addRenderableWidget(new TabButton(innerX + i * (tabWidth + tabGap), TOP + 38, tabWidth, 22, value));
        }

        addLabel(tabTitle(tab), innerX, TOP + 76, tabAccent(tab));
        addLabel(tabDescription(tab), innerX + 116, TOP + 77, -6313291);
        // The tab content starts 104 pixels below TOP. Rows then advance by 32 to 36 pixels for
        // each pair of controls.
        int y = TOP + 104;
        int columnGap = 10;
        int columnWidth = (innerWidth - columnGap) / 2;
        int row1Left = innerX;
        int row1Right = innerX + columnWidth + columnGap;

        switch (tab) {
            case BEHAVIOR -> {
                nameBox = addRenderableWidget(new EditBox(font, innerX, y, innerWidth, 22, Component.literal("Particle name")));
                nameBox.setMaxLength(64);
                nameBox.setValue(definition.name);
                // The responder stores text on every keystroke and turns a null value into an
                // empty name.
                nameBox.setResponder(text -> definition.name = text == null ? "" : text);
                y += 34;
                enabledButton = addDescribed(new PanelButton(row1Left, y, columnWidth, 22, Component.empty(), -10561114,
                    button -> { definition.enabled = !definition.enabled; refreshLabels(); }),
                    "Enable this definition without deleting its setup.");
                behaviorButton = addDescribed(new PanelButton(row1Right, y, columnWidth, 22, Component.empty(), -19605,
                    button -> { definition.behavior = nextBehavior(definition.behavior); refreshLabels(); }),
                    "Choose ambient air, particles falling from selected blocks, or interactive ground litter.");
                y += 36;
                // The visible text depends on the behavior when the tab was built. Changing the
                // behavior button calls refreshLabels, not init, so this row keeps its old text
                // until the tab is rebuilt.
                addInfoLabel(innerX, y, innerWidth, behaviorDescription(definition),
                    "Each template uses the same central scheduler and shared particle budget.");
            }
            case APPEARANCE -> {
                textureButton = addDescribed(new PanelButton(innerX, y, innerWidth, 22, Component.empty(), -19605,
                    button -> selectTexture(definition)), "Import a PNG. Animated textures use equally sized frames stacked vertically.");
                y += 34;
                addSlider(row1Left, y, columnWidth, "Size", 0.01, 8, 0.01, () -> definition.size, v -> definition.size = v, "%.2f", "World size of each particle.");
                addSlider(row1Right, y, columnWidth, "Variation", 0, 1, 0.01, () -> definition.sizeVariation, v -> definition.sizeVariation = v, "%.2f", "Random size difference between particles.");
                y += 32;
                addSlider(row1Left, y, columnWidth, "Opacity", 0, 1, 0.01, () -> definition.opacity, v -> definition.opacity = v, "%.2f", "Maximum particle alpha.");
                addSlider(row1Right, y, columnWidth, "Rotation", -8, 8, 0.05, () -> definition.rotationSpeed, v -> definition.rotationSpeed = v, "%.2f", "Signed rotation speed. Zero keeps the imported image steady.");
                y += 32;
                // The tint is treated as 0xRRGGBB. Masking with 0x00FFFF keeps green and blue and
                // clears red before the new byte is shifted in. For example, tint 0x336699 with
                // red set to 255 becomes 0xFF6699.
                addSlider(row1Left, y, columnWidth, "Red", 0, 255, 1, () -> (definition.tint >> 16) & 0xFF, v -> definition.tint = (definition.tint & 0x00FFFF) | ((int) v << 16), "%.0f", "Red texture tint channel.");
                addSlider(row1Right, y, columnWidth, "Green", 0, 255, 1, () -> (definition.tint >> 8) & 0xFF, v -> definition.tint = (definition.tint & 0xFF00FF) | ((int) v << 8), "%.0f", "Green texture tint channel.");
                y += 32;
                addSlider(row1Left, y, columnWidth, "Blue", 0, 255, 1, () -> definition.tint & 0xFF, v -> definition.tint = (definition.tint & 0xFFFF00) | (int) v, "%.0f", "Blue texture tint channel.");
                // The slider value is already snapped to whole steps. Rounding simply converts the
                // double to the int field.
                addSlider(row1Right, y, columnWidth, "Frames", 1, 64, 1, () -> definition.frameCount, v -> definition.frameCount = (int) Math.round(v), "%.0f", "Number of vertical animation frames in the PNG.");
                y += 32;
                addSlider(row1Left, y, innerWidth, "Frame Ticks", 1, 40, 1, () -> definition.frameTicks, v -> definition.frameTicks = (int) Math.round(v), "%.0f", "Ticks each animation frame remains visible.");
                y += 32;
                fadeInButton = addDescribed(new PanelButton(row1Left, y, columnWidth, 22, Component.empty(), -10561114,
                    button -> { definition.fadeInAnimation = nextAnimation(definition.fadeInAnimation); refreshLabels(); }),
                    "Choose whether the particle appears instantly, fades in with opacity, or smoothly grows from nothing.");
                fadeOutButton = addDescribed(new PanelButton(row1Right, y, columnWidth, 22, Component.empty(), -30080,
                    button -> { definition.fadeOutAnimation = nextAnimation(definition.fadeOutAnimation); refreshLabels(); }),
                    "Choose whether the particle disappears instantly, fades out with opacity, or smoothly squishes into nothing.");
            }
            case ENVIRONMENT -> {
                dimensionButton = addDescribed(new PanelButton(row1Left, y, columnWidth, 22, Component.empty(), ACCENT,
                    button -> { definition.dimension = next(definition.dimension, "any", "overworld", "nether", "end"); refreshLabels(); }),
                    "Limit this definition to one dimension.");
                weatherButton = addDescribed(new PanelButton(row1Right, y, columnWidth, 22, Component.empty(), -10561114,
                    button -> { definition.weather = next(definition.weather, "any", "clear", "rain", "thunder"); refreshLabels(); }),
                    "Choose the weather required for spawning and continued visibility.");
                y += 34;
                timeButton = addDescribed(new PanelButton(row1Left, y, columnWidth, 22, Component.empty(), -5599233,
                    button -> { definition.time = next(definition.time, "any", "day", "night"); refreshLabels(); }),
                    "Choose any time, daytime, or nighttime.");
                // The caption is computed once when the widget is built, so a new biome count
                // appears only after this screen is initialised again. The callback replaces the
                // definition's id list.
                addDescribed(new PanelButton(row1Right, y, columnWidth, 22, Component.literal(biomeButtonLabel(definition)), ACCENT,
                    button -> Minecraft.getInstance().gui.setScreen(CustomParticleSelectorScreen.biomes(this, definition.biomeIds, ids -> definition.biomeIds = ids))),
                    "Search every currently registered biome, including modded biomes. Empty means all biomes.");
                y += 34;
                addDescribed(new PanelButton(row1Left, y, innerWidth, 22, Component.literal(blockButtonLabel(definition)), -19605,
                    button -> Minecraft.getInstance().gui.setScreen(CustomParticleSelectorScreen.blocks(this, definition.blockIds, ids -> definition.blockIds = ids))),
                    definition.isFalling() ? "Blocks that emit this particle from their underside."
                        : definition.isGround() ? "Surface blocks where this litter may appear. Empty allows any solid surface."
                        : "Optional block list reserved for templates that use a source or surface.");
                y += 34;
                // Minimum Y can never pass maxY. With maxY 64, dragging to 100 stores 64, and the
                // slider jumps back on the next frame because it re-reads the getter.
                addSlider(row1Left, y, columnWidth, "Minimum Y", -256, 512, 1, () -> definition.minY, v -> definition.minY = Math.min((int) Math.round(v), definition.maxY), "%.0f", "Lowest world height allowed.");
                // This mirrors the Minimum Y clamp, so maxY never drops below minY.
                addSlider(row1Right, y, columnWidth, "Maximum Y", -256, 512, 1, () -> definition.maxY, v -> definition.maxY = Math.max((int) Math.round(v), definition.minY), "%.0f", "Highest world height allowed.");
            }
            case MOTION -> {
                // Shown in degrees across a full turn from 0 to 360 with whole-degree steps.
                addSlider(row1Left, y, columnWidth, "Direction", 0, 360, 1, () -> definition.directionDegrees, v -> definition.directionDegrees = v, "%.0f deg", "Horizontal travel direction.");
                addSlider(row1Right, y, columnWidth, "Speed", 0, 20, 0.05, () -> definition.horizontalSpeed, v -> definition.horizontalSpeed = v, "%.2f", "Horizontal movement in blocks per second.");
                y += 32;
                addSlider(row1Left, y, columnWidth, "Vertical Speed", -20, 20, 0.05, () -> definition.verticalSpeed, v -> definition.verticalSpeed = v, "%.2f", "Initial vertical movement in blocks per second.");
                addSlider(row1Right, y, columnWidth, "Gravity", 0, 20, 0.05, () -> definition.gravity, v -> definition.gravity = v, "%.2f", "Downward acceleration in blocks per second squared.");
                y += 32;
                addSlider(row1Left, y, columnWidth, "Drift", 0, 10, 0.05, () -> definition.drift, v -> definition.drift = v, "%.2f", "Random direction variation and slow side-to-side movement.");
                addSlider(row1Right, y, columnWidth, "Interaction", 0, 4, 0.05, () -> definition.interactionStrength, v -> definition.interactionStrength = v, "%.2f", "How strongly ground litter is pushed by the player.");
            }
            case PERFORMANCE -> {
                // A step of 0.25 means density moves in quarter attempts per second, up to 200.
                addSlider(row1Left, y, columnWidth, "Density / Sec", 0, 200, 0.25, () -> definition.density, v -> definition.density = v, "%.2f", "Target spawn attempts per second for this definition.");
                addSlider(row1Right, y, columnWidth, "Particle Cap", 1, 5000, 10, () -> definition.particleCap, v -> definition.particleCap = (int) Math.round(v), "%.0f", "Maximum active particles from this definition.");
                y += 32;
                addSlider(row1Left, y, columnWidth, "Range", 2, 128, 1, () -> definition.spawnRange, v -> definition.spawnRange = v, "%.0f", "Spawn and cleanup radius around the player.");
                // Lifetime is stored in ticks but edited in seconds at 20 ticks per second. For
                // example, 65 ticks shows as 3.25 and snaps to 3.5 seconds when moved, which
                // stores 70 ticks.
                addSlider(row1Right, y, columnWidth, "Lifetime", 0.5, 3600, 0.5, () -> definition.lifetimeTicks / 20.0, v -> definition.lifetimeTicks = (int) Math.round(v * 20.0), "%.1fs", "Maximum particle lifetime.");
                y += 32;
                // This slider edits the screen-level sharedCap, not a field on the definition, so
                // it shows the same value for every definition.
                addSlider(row1Left, y, innerWidth, "Shared Custom Cap", 1, 20000, 25, () -> sharedCap, v -> sharedCap = (int) Math.round(v), "%.0f", "Hard cap shared by every custom definition to prevent accidental overload.");
                y += 40;
                addInfoLabel(row1Left, y, innerWidth,
                    "Diagnostics reports this feature as Custom particles.",
                    "Isolation scans can temporarily disable the whole custom-particle group without changing saved definitions.");
            }
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // Darkens the title band above the panels, which holds the title and the subtitle.
        graphics.fill(0, 0, width, TOP - 6, -1442443238);
        int panelHeight = height - TOP - BOTTOM;
        int contentX = MARGIN + LIST_WIDTH + GAP;
        drawPanel(graphics, MARGIN, TOP, LIST_WIDTH, panelHeight);
        drawPanel(graphics, contentX, TOP, width - MARGIN - contentX, panelHeight);
        graphics.fill(contentX, TOP + 68, width - MARGIN, TOP + 69, 863229951);
        graphics.fill(contentX, height - BOTTOM - 8, width - MARGIN, height - BOTTOM - 7, 578017279);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (statusTicks > 0) statusTicks--;
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 13, 0xFFFFFFFF);
        // Subtitle priority is hover description, then the active status, then the default text.
        // The highlight colour follows only statusTicks, so hover text is tinted too while a
        // status is active.
        String subtitle = hoverDescription(mouseX, mouseY);
        if (subtitle.isBlank()) {
            subtitle = statusTicks > 0
                ? status
                : "Create reusable particle behavior with imported PNG textures, registry filters, and hard performance budgets.";
        }
        graphics.centeredText(font, trim(subtitle, width - 44), width / 2, 29,
            statusTicks > 0 ? -5701733 : -6313291);
        int contentX = MARGIN + LIST_WIDTH + GAP;
        renderDefinitionList(graphics, mouseX, mouseY);
        renderEditorHeader(graphics, contentX);
        for (Label label : labels) graphics.text(font, label.text, label.x, label.y, label.color, false);
        for (InfoRow row : infoRows) renderInfoRow(graphics, row);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        double x = fixedMouseX(event.x()), y = fixedMouseY(event.y());
        if (event.button() == 0 && clickDefinitionList(x, y)) return true;
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double x = fixedMouseX(mouseX), y = fixedMouseY(mouseY);
        if (x >= MARGIN && x <= MARGIN + LIST_WIDTH && y >= listTop() && y <= listBottom()) {
            listScroll = Mth.clamp(listScroll - (int) Math.signum(verticalAmount), 0, maxListScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Closing with Escape saves as well, the same as pressing Done.
     */
    @Override public void onClose() { saveAndClose(); }

    /**
     * Draws only rows listScroll to listScroll + visibleRows() - 1. The left strip is
     * accent-coloured for enabled definitions and grey for disabled ones.
     */
    private void renderDefinitionList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, "Definitions", MARGIN + 12, TOP + 12, 0xFFFFFFFF);
        graphics.text(font, definitions.size() + " saved setup" + (definitions.size() == 1 ? "" : "s"), MARGIN + 12, TOP + 25, -6313291);
        // end is capped at the list size so the last page can hold fewer rows than fit.
        int end = Math.min(definitions.size(), listScroll + visibleRows());
        for (int i = listScroll; i < end; i++) {
            CustomParticleDefinition definition = definitions.get(i);
            int y = listTop() + (i - listScroll) * ROW_HEIGHT;
            boolean selected = i == selectedIndex;
            boolean hovered = mouseX >= MARGIN + 8 && mouseX < MARGIN + LIST_WIDTH - 8
                && mouseY >= y && mouseY < y + ROW_HEIGHT - 4;
            graphics.fill(MARGIN + 8, y, MARGIN + LIST_WIDTH - 8, y + ROW_HEIGHT - 4,
                selected ? -299618240 : hovered ? -299882443 : -586082526);
            graphics.fill(MARGIN + 8, y, MARGIN + 11, y + ROW_HEIGHT - 4, definition.enabled ? ACCENT : -9932162);
            if (selected || hovered) drawOutline(graphics, MARGIN + 8, y, MARGIN + LIST_WIDTH - 8, y + ROW_HEIGHT - 4,
                selected ? -1427837185 : 1719371669);
            graphics.text(font, trim(definition.name, LIST_WIDTH - 34), MARGIN + 17, y + 7, selected ? 0xFFFFFFFF : -2563862);
            graphics.text(font, behaviorShort(definition.behavior), MARGIN + 17, y + 20, -6313291);
            // A definition with a blank texture file gets a warning badge right-aligned 15 pixels
            // from the panel edge.
            if (definition.textureFile.isBlank()) {
                String badge = "PNG REQUIRED";
                graphics.text(font, badge, MARGIN + LIST_WIDTH - 15 - font.width(badge), y + 20, -30080);
            }
        }
        // When the list is empty, hint text takes the place of the rows.
        if (definitions.isEmpty()) {
            graphics.centeredText(font, "No custom particles yet", MARGIN + LIST_WIDTH / 2, listTop() + 24, -6313291);
            graphics.centeredText(font, "Use Add to begin", MARGIN + LIST_WIDTH / 2, listTop() + 40, -9932162);
        }
    }

    /**
     * With no selection this shows a placeholder title and prompt. Otherwise it shows the name and
     * the behavior, plus whether a texture is set.
     */
    private void renderEditorHeader(GuiGraphicsExtractor graphics, int contentX) {
        CustomParticleDefinition selected = selected();
        graphics.text(font, selected == null ? "Particle Setup" : trim(selected.name, width - contentX - 30),
            contentX + 12, TOP + 12, 0xFFFFFFFF);
        graphics.text(font, selected == null ? "Choose a saved definition"
                : behaviorName(selected.behavior) + (selected.textureFile.isBlank() ? "  |  PNG required" : "  |  Texture ready"),
            contentX + 12, TOP + 25, selected != null && selected.textureFile.isBlank() ? -19605 : -6313291);
        // The prompt is centred horizontally in the editor panel.
        if (selected == null) graphics.centeredText(font, "Add or select a definition to edit it.", contentX + (width - MARGIN - contentX) / 2, TOP + 110, -6313291);
    }

    private void addDefinition() {
        // New definitions always start with the ambient_air behavior and are selected at the end
        // of the list.
        CustomParticleDefinition definition = CustomParticleDefinition.create("ambient_air");
        definitions.add(definition);
        selectedIndex = definitions.size() - 1;
        // The tab is reset to Behavior so the new entry's name box is the first thing shown.
        tab = Tab.BEHAVIOR;
        ensureSelectedVisible();
        init();
    }

    /**
     * Copies the selected definition and appends it as the new selection. It does nothing when
     * nothing is selected or when the list already holds 64 or more entries.
     */
    private void duplicateDefinition() {
        CustomParticleDefinition selected = selected();
        if (selected == null || definitions.size() >= 64) return;
        CustomParticleDefinition copy = selected.copy();
        // The copy gets a fresh random id. importTexture is keyed by definition id, so a later
        // texture import for the copy is stored under its own id.
        copy.id = UUID.randomUUID().toString();
        copy.name = selected.name + " Copy";
        // Both entries refer to the same texture file name until one of them imports a new image.
        copy.textureFile = selected.textureFile;
        definitions.add(copy);
        selectedIndex = definitions.size() - 1;
        ensureSelectedVisible();
        init();
    }

    /**
     * After removal, the entry that slides into the same index becomes selected, or the new last
     * entry when the end was deleted. For example, with 3 entries and index 2 deleted, the
     * selection becomes min(2, 1) = 1.
     */
    private void deleteDefinition() {
        if (selectedIndex < 0 || selectedIndex >= definitions.size()) return;
        definitions.remove(selectedIndex);
        if (definitions.isEmpty()) selectedIndex = -1;
        else selectedIndex = Math.min(selectedIndex, definitions.size() - 1);
        // Scroll is re-clamped because the list is one row shorter.
        listScroll = Math.min(listScroll, maxListScroll());
        init();
    }

    /**
     * Opens a native PNG picker and imports the chosen file into the manager's storage, saving the
     * returned name on the definition captured at click time. An empty Optional (a cancelled
     * dialog) changes nothing.
     */
    private void selectTexture(CustomParticleDefinition definition) {
        NativeFileDialogs.openFile("Select custom particle PNG", CustomParticleManager.rootDirectory(), "PNG images", "*.png")
            .whenComplete((path, error) -> Minecraft.getInstance().execute(() -> {
                // Dialog failures show a short status and log the error. Import failures below
                // also include the exception message.
                if (error != null) { showStatus("Texture import failed"); BloomMod.LOGGER.warn("Custom particle texture dialog failed", error); return; }
                path.ifPresent(selected -> {
                    try {
                        definition.textureFile = CustomParticleManager.importTexture(selected, definition.id);
                        // The runtime is notified as soon as the texture file changes, without
                        // waiting for the definitions to be saved.
                        CustomParticleRuntime.onDefinitionsChanged();
                        showStatus("Texture imported");
                        // init rebuilds the widgets so the texture button caption and the list
                        // badge show the new file.
                        init();
                    } catch (Exception exception) {
                        showStatus("Texture import failed: " + exception.getMessage());
                        BloomMod.LOGGER.warn("Could not import custom particle texture", exception);
                    }
                });
            }));
    }

    /**
     * Saves the current edits first, then imports a pack through the manager and reloads the list
     * and the shared cap from it. The selection goes back to the first entry while the current tab
     * is kept. globalEnabled is not reloaded.
     */
    private void importPack() {
        saveDraft();
        NativeFileDialogs.openFile("Import Shine custom particles", CustomParticleManager.rootDirectory(), "Shine particle packs", "*.shinepack")
            .whenComplete((path, error) -> Minecraft.getInstance().execute(() -> {
                if (error != null) { showStatus("Pack import failed"); return; }
                path.ifPresent(selected -> {
                    try {
                        CustomParticleManager.importPack(selected);
                        definitions.clear();
                        definitions.addAll(CustomParticleManager.definitions());
                        sharedCap = CustomParticleManager.sharedCap();
                        selectedIndex = definitions.isEmpty() ? -1 : 0;
                        ensureSelectedVisible();
                        CustomParticleRuntime.onDefinitionsChanged();
                        showStatus("Particle pack imported");
                        init();
                    } catch (Exception exception) { showStatus("Pack import failed: " + exception.getMessage()); BloomMod.LOGGER.warn("Could not import custom particle pack", exception); }
                });
            }));
    }

    /**
     * Exports the screen's current list and cap, including edits not yet saved. The dialog
     * suggests custom_particles.shinepack in the manager's root directory.
     */
    private void exportPack() {
        NativeFileDialogs.saveFile("Export Shine custom particles", CustomParticleManager.rootDirectory().resolve("custom_particles.shinepack"),
            "Shine particle packs", "*.shinepack").whenComplete((path, error) -> Minecraft.getInstance().execute(() -> {
                if (error != null) { showStatus("Pack export failed"); return; }
                path.ifPresent(selected -> {
                    try { CustomParticleManager.exportPack(selected, definitions, sharedCap);
                        showStatus("Particle pack exported"); }
                    catch (Exception exception) { showStatus("Pack export failed: " + exception.getMessage()); BloomMod.LOGGER.warn("Could not export custom particle pack", exception); }
                });
            }));
    }

    /**
     * Hands the list and cap to the manager, writes the master switch into the experimental
     * config, then notifies the runtime after both writes.
     */
    private void saveDraft() {
        CustomParticleManager.replaceAndSave(definitions, sharedCap);
        ExperimentalConfig config = ExperimentalConfigManager.get();
        config.customParticlesEnabled = globalEnabled;
        ExperimentalConfigManager.setAndSave(config);
        CustomParticleRuntime.onDefinitionsChanged();
    }

    /**
     * Saves before returning to the parent screen.
     */
    private void saveAndClose() { saveDraft(); Minecraft.getInstance().gui.setScreen(parent); }

    /**
     * Turns a click inside the list area into a row index. For example, with listTop 120 and y 200
     * the row is (200 - 120) / 36 = 2, so index = listScroll + 2. Rows past visibleRows() or past
     * the end of the list are ignored and the click falls through to the widgets.
     */
    private boolean clickDefinitionList(double x, double y) {
        if (x < MARGIN + 8 || x > MARGIN + LIST_WIDTH - 8 || y < listTop() || y > listBottom()) return false;
        int row = ((int) y - listTop()) / ROW_HEIGHT;
        int index = listScroll + row;
        if (row >= visibleRows() || index < 0 || index >= definitions.size()) return false;
        selectedIndex = index;
        init();
        return true;
    }

    /**
     * The global caption is always updated. The rest update only when a definition is selected,
     * and each button is null-checked because it stays null until the tab that creates it has been
     * built.
     */
    private void refreshLabels() {
        if (globalButton != null) globalButton.setMessage(Component.literal("Custom Particles: " + (globalEnabled ? "ON" : "OFF")));
        CustomParticleDefinition selected = selected();
        if (selected == null) return;
        if (enabledButton != null) enabledButton.setMessage(Component.literal("Definition: " + (selected.enabled ? "ON" : "OFF")));
        if (behaviorButton != null) behaviorButton.setMessage(Component.literal("Behavior: " + behaviorName(selected.behavior)));
        // Shows the stored file name once a texture exists, otherwise an import prompt.
        if (textureButton != null) textureButton.setMessage(Component.literal(selected.textureFile.isBlank() ? "Import PNG Texture" : "Texture: " + selected.textureFile));
        if (fadeInButton != null) fadeInButton.setMessage(Component.literal("Fade In: " + animationName(selected.fadeInAnimation)));
        if (fadeOutButton != null) fadeOutButton.setMessage(Component.literal("Fade Out: " + animationName(selected.fadeOutAnimation)));
        if (dimensionButton != null) dimensionButton.setMessage(Component.literal("Dimension: " + titleCase(selected.dimension)));
        if (weatherButton != null) weatherButton.setMessage(Component.literal("Weather: " + titleCase(selected.weather)));
        if (timeButton != null) timeButton.setMessage(Component.literal("Time: " + titleCase(selected.time)));
    }

    /**
     * A slider is always registered with a hover description.
     */
    private void addSlider(int x, int y, int width, String label, double min, double max, double step,
                             DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        addDescribed(new LabeledSlider(x, y, width, label, min, max, step, getter, setter, format), description);
    }
    private void addLabel(String text, int x, int y, int color) { labels.add(new Label(text, x, y, color)); }
    private void addInfoLabel(int x, int y, int width, String text, String description) { infoRows.add(new InfoRow(x, y, width, 26, text, description)); }
    /**
     * Registers the hover text and returns the same widget so callers can keep a reference.
     * Registration order decides which description wins when widgets overlap.
     */
    private <T extends AbstractWidget> T addDescribed(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }
    /**
     * Widgets are checked before info rows, and hidden widgets are skipped. The empty string tells
     * the caller to fall back to the status or the default subtitle.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget;
            if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return described.description;
            }
        }
        for (InfoRow row : infoRows) {
            if (mouseX >= row.x && mouseX < row.x + row.width && mouseY >= row.y && mouseY < row.y + row.height) return row.description;
        }
        return "";
    }
    /**
     * The stripe uses the current tab's accent, so info rows match the tab heading colour.
     */
    private void renderInfoRow(GuiGraphicsExtractor graphics, InfoRow row) {
        graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, -1726933214);
        graphics.fill(row.x, row.y, row.x + 3, row.y + row.height, tabAccent(tab));
        drawOutline(graphics, row.x, row.y, row.x + row.width, row.y + row.height, 1434158997);
        graphics.text(font, trim(row.text, row.width - 20), row.x + 11, row.y + 9, -2563862, false);
    }
    /**
     * A null message becomes empty, and the status stays visible for 100 render calls.
     */
    private void showStatus(String value) { status = value == null ? "" : value; statusTicks = 100; }
    /**
     * Returns null rather than throwing when selectedIndex is -1 or past the end after list
     * changes.
     */
    private CustomParticleDefinition selected() { return selectedIndex >= 0 && selectedIndex < definitions.size() ? definitions.get(selectedIndex) : null; }
    /**
     * The list area runs from 68 pixels below TOP down to 76 pixels above the bottom panel edge.
     * For example, height 360 gives 120 to 246, so visibleRows() = 126 / 36 = 3.
     */
    private int listTop() { return TOP + 68; }
    private int listBottom() { return height - BOTTOM - 76; }
    /**
     * At least one row is always reported, even when the window is too short for a full row.
     */
    private int visibleRows() { return Math.max(1, (listBottom() - listTop()) / ROW_HEIGHT); }
    /**
     * For example, 5 definitions with 3 visible rows allow scrolling up to 2.
     */
    private int maxListScroll() { return Math.max(0, definitions.size() - visibleRows()); }
    /**
     * Moves the scroll window just enough to include the selection, then clamps it. With
     * selectedIndex -1, listScroll becomes -1 and the clamp brings it back to 0.
     */
    private void ensureSelectedVisible() {
        if (selectedIndex < listScroll) listScroll = selectedIndex;
        if (selectedIndex >= listScroll + visibleRows()) listScroll = selectedIndex - visibleRows() + 1;
        listScroll = Mth.clamp(listScroll, 0, maxListScroll());
    }
    /**
     * Fills the panel, draws a one-pixel border on all four sides, then a softer header band from
     * 4 to 31 pixels inside the top.
     */
    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, PANEL);
        graphics.fill(x, y, x + width, y + 1, BORDER); graphics.fill(x, y, x + 1, y + height, BORDER);
        graphics.fill(x + width - 1, y, x + width, y + height, BORDER); graphics.fill(x, y + height - 1, x + width, y + height, BORDER);
        graphics.fill(x + 4, y + 4, x + width - 4, y + 31, PANEL_SOFT);
    }
    /**
     * Shared look for tab and panel buttons. Selected beats hovered for both fill and border, and
     * the accent is a 3-pixel strip on the left edge.
     */
    private void renderCardShell(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int accent, boolean selected, boolean hovered) {
        int right = x + width;
        int bottom = y + height;
        int fill = selected ? -299618240 : hovered ? -299882443 : -586082526;
        int border = selected ? -1773825 : hovered ? -1427837185 : 1719371669;
        graphics.fill(x, y, right, bottom, fill);
        graphics.fill(x, y, x + 3, bottom, accent);
        drawOutline(graphics, x, y, right, bottom, border);
    }
    /**
     * Draws a one-pixel frame just inside the half-open rectangle from x0,y0 to x1,y1.
     */
    private static void drawOutline(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        graphics.fill(x0, y0, x1, y0 + 1, color); graphics.fill(x0, y1 - 1, x1, y1, color);
        graphics.fill(x0, y0, x0 + 1, y1, color); graphics.fill(x1 - 1, y0, x1, y1, color);
    }
    /**
     * Returns the text unchanged when it fits. Otherwise it cuts it to the width left after the
     * "..." suffix, keeping a width of at least 1, and appends the suffix. Null becomes empty.
     */
    private String trim(String text, int maxWidth) {
        String safe = text == null ? "" : text;
        if (font.width(safe) <= maxWidth) return safe;
        return font.plainSubstrByWidth(safe, Math.max(1, maxWidth - font.width("..."))) + "...";
    }
    /**
     * Cycles ambient_air, falling_from_blocks, interactive_ground. Any other value, including
     * null, restarts at ambient_air.
     */
    private static String nextBehavior(String value) {
        return "ambient_air".equals(value) ? "falling_from_blocks"
            : "falling_from_blocks".equals(value) ? "interactive_ground"
            : "ambient_air";
    }
    private static String nextAnimation(String value) {
        return next(value, "none", "opacity", "squish");
    }
    /**
     * Any value other than none or squish is shown as Opacity Fade.
     */
    private static String animationName(String value) {
        return "none".equals(value) ? "None"
            : "squish".equals(value) ? "Squish" : "Opacity Fade";
    }
    /**
     * Returns the option after value, wrapping to the start. For example, next("thunder", "any",
     * "clear", "rain", "thunder") finds index 3 and returns values[4 % 4] = "any". An unknown or
     * null value gives the first option.
     */
    private static String next(String value, String... values) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return values[(i + 1) % values.length];
        return values[0];
    }
    /**
     * Unknown behaviors are named Ambient Air, the same fallback used by nextBehavior and
     * behaviorShort.
     */
    private static String behaviorName(String behavior) {
        return "falling_from_blocks".equals(behavior) ? "Falling From Blocks"
            : "interactive_ground".equals(behavior) ? "Interactive Ground Litter" : "Ambient Air";
    }
    private static String behaviorShort(String behavior) {
        return "falling_from_blocks".equals(behavior) ? "FALLING FROM BLOCKS"
            : "interactive_ground".equals(behavior) ? "INTERACTIVE GROUND" : "AMBIENT AIR";
    }
    /**
     * Chooses the text from the definition's isFalling and isGround checks, in that order.
     */
    private static String behaviorDescription(CustomParticleDefinition definition) {
        return definition.isFalling() ? "Emits below selected source blocks and falls through open air."
            : definition.isGround() ? "Places flat litter on selected surfaces and reacts when the player walks through it."
            : "Spawns camera-facing particles in open air around the player.";
    }
    private static String biomeButtonLabel(CustomParticleDefinition definition) {
        return definition.biomeIds.isEmpty() ? "Biomes: All" : "Biomes: " + definition.biomeIds.size() + " Selected";
    }
    private static String blockButtonLabel(CustomParticleDefinition definition) {
        return definition.blockIds.isEmpty() ? "Blocks: Any / Not Set" : "Blocks: " + definition.blockIds.size() + " Selected";
    }
    /**
     * Blank or null becomes Any. Otherwise only the first character is upper-cased, so "overworld"
     * becomes "Overworld".
     */
    private static String titleCase(String value) {
        if (value == null || value.isBlank()) return "Any";
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }
    private static String tabTitle(Tab tab) { return switch (tab) { case BEHAVIOR -> "Behavior"; case APPEARANCE -> "Appearance"; case ENVIRONMENT -> "Environment"; case MOTION -> "Motion"; case PERFORMANCE -> "Performance"; }; }
    private static String tabDescription(Tab tab) { return switch (tab) { case BEHAVIOR -> "Name and particle template"; case APPEARANCE -> "Texture, animation, scale, and color"; case ENVIRONMENT -> "Biome, block, weather, and height rules"; case MOTION -> "Direction, gravity, drift, and contact"; case PERFORMANCE -> "Density, distance, lifetime, and safety caps"; }; }
    /**
     * These accents colour the tab buttons, the tab heading and the info-row stripe, so all three
     * match for a given tab.
     */
    private static int tabAccent(Tab tab) { return switch (tab) { case BEHAVIOR -> -10561114; case APPEARANCE -> -19605; case ENVIRONMENT -> ACCENT; case MOTION -> -5599233; case PERFORMANCE -> -10645; }; }

    /**
     * Text drawn after the widgets at a fixed position. The list is refilled on every init.
     */
    private record Label(String text, int x, int y, int color) {}
    /**
     * A boxed line of text with hover help. Its bounds are also used by hoverDescription.
     */
    private record InfoRow(int x, int y, int width, int height, String text, String description) {}
    private record DescribedWidget(AbstractWidget widget, String description) {}

    /**
     * Selecting a tab stores it on the outer screen and re-runs init, which replaces all editor
     * widgets with that tab's controls.
     */
    private final class TabButton extends Button {
        private final Tab value;
        private TabButton(int x, int y, int width, int height, Tab value) {
            super(x, y, width, height, Component.literal(value.label), button -> {
                CustomParticlesConfigScreen.this.tab = value;
                CustomParticlesConfigScreen.this.init();
            }, DEFAULT_NARRATION);
            this.value = value;
        }
        /**
         * The active tab gets a white caption and a 2-pixel underline in its accent colour. Other
         * tabs get a faint underline.
         */
        @Override protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            boolean selected = CustomParticlesConfigScreen.this.tab == value;
            int accent = CustomParticlesConfigScreen.tabAccent(value);
            CustomParticlesConfigScreen.this.renderCardShell(graphics, getX(), getY(), getWidth(), getHeight(), accent, selected, isHoveredOrFocused());
            graphics.fill(getX(), getY() + getHeight() - 2, getX() + getWidth(), getY() + getHeight(), selected ? accent : 1146777989);
            graphics.centeredText(CustomParticlesConfigScreen.this.font, getMessage(), getX() + getWidth() / 2, getY() + 7, selected ? 0xFFFFFFFF : -4667690);
        }
    }

    /**
     * A button drawn as a card with a fixed accent strip. Its caption is trimmed to the width
     * minus 16 and centred vertically.
     */
    private final class PanelButton extends Button {
        private final int accent;
        private PanelButton(int x, int y, int width, int height, Component message, int accent, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            this.accent = accent;
        }
        /**
         * Inactive buttons draw their caption in grey.
         */
        @Override protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            CustomParticlesConfigScreen.this.renderCardShell(graphics, getX(), getY(), getWidth(), getHeight(), accent, false, isHoveredOrFocused());
            graphics.centeredText(CustomParticlesConfigScreen.this.font, CustomParticlesConfigScreen.this.trim(getMessage().getString(), getWidth() - 16),
                getX() + getWidth() / 2, getY() + (getHeight() - CustomParticlesConfigScreen.this.font.lineHeight) / 2,
                active ? -1511947 : -9932162);
        }
    }

    /**
     * A slider whose 0-to-1 position maps linearly onto min to max. It reads and writes the model
     * through getter and setter instead of holding the value itself.
     */
    private final class LabeledSlider extends AbstractSliderButton {
        private final String label;
        private final double min, max, step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final String format;
        private LabeledSlider(int x, int y, int width, String label, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, String format) {
            // The starting position comes from the current model value. updateMessage runs only
            // after the fields are assigned, because the caption uses label, format and the range.
            super(x, y, width, 22, Component.empty(), normalize(getter.getAsDouble(), min, max));
            this.label = label; this.min = min; this.max = max; this.step = step; this.getter = getter; this.setter = setter; this.format = format;
            updateMessage();
        }
        @Override public boolean keyPressed(KeyEvent event) {
        // The model value is captured before the default key handling so an arrow press that
        // changes nothing can be detected. The fallback step is converted to slider units, for
        // example 0.01 / 7.99 for Size.
        double before = getter.getAsDouble(); boolean handled = super.keyPressed(event);
        // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
        if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) setValue(value + (event.isLeft() ? -step : step) / (max - min));
        return handled;
        }
        /**
         * Locale.ROOT keeps a dot as the decimal separator, giving captions such as "Size: 1.25"
         * or "Lifetime: 3.5s".
         */
        @Override protected void updateMessage() { double resolved = resolvedValue(); setMessage(Component.literal(label + ": " + String.format(Locale.ROOT, format, resolved))); }
        /**
         * Writes the snapped value. Snapping counts multiples of step from zero, not from min:
         * Particle Cap at position 0.5 gives raw 2500.5, which rounds to 250 steps, or 2500. Its
         * minimum of 1 is reachable only through the clamp.
         */
        @Override protected void applyValue() { setter.accept(resolvedValue()); updateMessage(); }
        @Override public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Re-reading the getter every frame lets the slider show clamps applied by the setter,
            // such as the Minimum Y and Maximum Y limits, and changes made elsewhere.
            value = normalize(getter.getAsDouble(), min, max); updateMessage();
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), isHoveredOrFocused() ? -299882443 : -586082526);
            graphics.fill(getX(), getY() + getHeight() - 3, getX() + getWidth(), getY() + getHeight(), -16118251);
            // The accent bar along the bottom fills width times position, so a half-way value
            // colours half the slider.
            graphics.fill(getX(), getY() + getHeight() - 3, getX() + Math.round(getWidth() * (float) value), getY() + getHeight(), ACCENT);
            graphics.centeredText(CustomParticlesConfigScreen.this.font, getMessage(), getX() + getWidth() / 2, getY() + 7, -1511947);
        }
        // Snaps the slider position to the nearest step inside the allowed range.
        private double resolvedValue() { double raw = min + value * (max - min); return Mth.clamp(Math.round(raw / step) * step, min, max); }
        /**
         * Maps a model value to a slider position, clamped to 0 to 1. An empty or inverted range
         * gives 0. For example, Rotation from -8 to 8 with a value of 2 gives 10 / 16 = 0.625.
         */
        private static double normalize(double value, double min, double max) { return max <= min ? 0 : Mth.clamp((value - min) / (max - min), 0, 1); }
    }
}

/*
 * Builds a scrolling settings screen that edits the Nether-storm fields of an ExperimentalConfig
 * in place, and passes the edited object to ExperimentalConfigManager.preview after each edit.
 * init lays out three panels: a section list on the left, a content column in the middle and a
 * summary on the right. It places only the controls that fit fully inside the content viewport,
 * recording section anchors and header labels as it goes. Scrolling eases scroll toward
 * targetScroll a step at a time and re-runs init on every step, so widgets are recreated at their
 * new positions. The color section keeps one selected target, either the global color or a single
 * biome, and edits it through hue, saturation and brightness sliders converted with
 * java.awt.Color.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Instances come only from create, and every control writes straight into the editing object it
 * was given rather than into a copy.
 */
public final class ExperimentalNetherStormConfigScreen extends FixedScaleScreen {
    /**
     * Layout constants are in GUI pixels. PANEL_MARGIN is the gap between the screen edge and the
     * outer panels.
     */
    private static final int PANEL_MARGIN = 18;
    /**
     * The three panels start at MAIN_TOP. The scrollable content viewport begins 12 pixels lower,
     * at contentTop.
     */
    private static final int MAIN_TOP = 52;
    /**
     * BOTTOM_PAD keeps a strip below the panels for the footer buttons, which init places at
     * height - 29.
     */
    private static final int BOTTOM_PAD = 38;
    /**
     * ROW_GAP is one control height (22) plus 6 pixels of spacing. Every row and biome entry
     * advances by this amount.
     */
    private static final int ROW_GAP = 28;
    private static final int NAV_WIDTH = 164;
    private static final int SUMMARY_WIDTH = 190;
    private static final int PANEL_GAP = 10;
    private static final int CONTROL_HEIGHT = 22;
    /**
     * These biomes are always offered in the color list. The first entry is also the fallback
     * biome id when the player is not in the Nether.
     */
    private static final String[] DEFAULT_NETHER_BIOMES = {
            "minecraft:nether_wastes",
            "minecraft:crimson_forest",
            "minecraft:warped_forest",
            "minecraft:soul_sand_valley",
            "minecraft:basalt_deltas"
    };

    /**
     * onClose hands control back to this screen.
     */
    private final Screen parent;
    /**
     * This object is mutated directly by toggles, sliders, color edits and resets.
     */
    private final ExperimentalConfig editing;
    /**
     * In the shown code this object is only read: it supplies reset values and extra biome ids for
     * the color list.
     */
    private final ExperimentalConfig defaults;
    /**
     * A hover-hint registry kept in parallel with the screen's widgets. It is cleared and refilled
     * on every init, so it only ever holds the widgets that currently exist.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Holds only the labels that were inside the viewport at layout time. They are redrawn each
     * frame until the next init.
     */
    private final List<Label> labels = new ArrayList<>();
    /**
     * Holds the content-space y of every section header in top-to-bottom order. A header is
     * recorded even when it is scrolled off-screen, so navigation can still reach it.
     */
    private final List<SectionAnchor> sectionAnchors = new ArrayList<>();
    /**
     * Holds the sorted, de-duplicated biome ids shown as color targets, rebuilt by
     * rebuildBiomeIds.
     */
    private final List<String> biomeIds = new ArrayList<>();

    /**
     * scroll is the offset that widgets are currently laid out at. targetScroll is where easing is
     * heading, and tickUi moves scroll toward it.
     */
    private int scroll;
    private int targetScroll;
    /**
     * Total content height in content space, measured from the first section header to the end of
     * the color section plus 12 pixels.
     */
    private int contentHeight;
    /**
     * contentTop and contentBottom are the screen-space limits of the viewport. A control is
     * created only if its full height fits between them.
     */
    private int contentTop;
    private int contentBottom;
    private int contentX;
    private int contentWidth;
    private int navX;
    private int navY;
    private int navHeight;
    private int summaryX;
    private int summaryY;
    private int summaryHeight;
    /**
     * An empty string means the global Fire Dust color. Any other value is a biome id whose
     * override is being edited.
     */
    private String selectedBiomeId = "";
    /**
     * pickerHue remembers the last hue the sliders set. It is reused only while the stored color
     * still equals pickerHueRgb. The initial -1 can never equal a color masked to 24 bits, so no
     * hue is remembered at first.
     */
    private float pickerHue;
    private int pickerHueRgb = -1;
    /**
     * The status message is drawn while statusTicks is above zero. statusTicks drops by one on
     * each render pass.
     */
    private String status = "";
    private int statusTicks;

    private ExperimentalNetherStormConfigScreen(
            Screen parent,
            ExperimentalConfig editing,
            ExperimentalConfig defaults
    ) {
        super(Component.literal("Nether Storm"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
        // Fills the biome list before the first init so it is ready before any layout code reads
        // it.
        rebuildBiomeIds();
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalNetherStormConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // Everything below reads width and height, so this call has to come first.
        applyFixedScaleDimensions();
        // init runs again on every scroll step, toggle, color selection and reset. Without
        // clearing, widgets, labels and anchors from the previous layout would pile up as
        // duplicates.
        clearWidgets();
        describedWidgets.clear();
        labels.clear();
        sectionAnchors.clear();
        // Rebuilt on every layout so that overrides just created, and the biome the player is
        // standing in, show up as color entries.
        rebuildBiomeIds();

        navX = PANEL_MARGIN;
        navY = MAIN_TOP;
        // With height 480 the panels are 480 - 52 - 38 = 390 pixels tall.
        navHeight = height - MAIN_TOP - BOTTOM_PAD;
        // For width 854 the summary starts at 854 - 18 - 190 = 646, and contentX is 18 + 164 + 10
        // = 192.
        summaryX = width - PANEL_MARGIN - SUMMARY_WIDTH;
        summaryY = MAIN_TOP;
        summaryHeight = navHeight;
        contentX = navX + NAV_WIDTH + PANEL_GAP;
        // The middle column takes whatever lies between the navigation and summary panels, but
        // never less than 360. For width 854 that is 646 - 10 - 192 = 444.
        contentWidth = Math.max(360, summaryX - PANEL_GAP - contentX);
        contentTop = MAIN_TOP + 12;
        // For height 480 the viewport runs from 64 to 432, giving 368 visible pixels.
        contentBottom = height - BOTTOM_PAD - 10;

        int columns = 2;
        int gap = 10;
        // The 28 is 14 pixels of padding on each side of the content panel. With contentWidth 444
        // this gives (444 - 28 - 10) / 2 = 203 per column, so leftX = 206 and rightX = 419.
        int columnWidth = Math.max(132, (contentWidth - 28 - gap * (columns - 1)) / columns);
        int contentY = 0;

        // contentY runs in content space, starting at 0 for the first header. Each section call
        // reserves 30 pixels for its header and returns the y of the first row.
        contentY = section(contentY, Section.CORE);
        int leftX = contentX + 14;
        int rightX = leftX + columnWidth + gap;
        int y = contentY;
        addToggle(leftX, screenY(y), columnWidth, "Nether Storm", () -> editing.netherStormEnabled,
                () -> editing.netherStormEnabled = !editing.netherStormEnabled, Section.CORE.accent,
                "Master toggle for client-side Nether storms.");
        addToggle(rightX, screenY(y), columnWidth, "Sound", () -> editing.netherStormSoundEnabled,
                () -> editing.netherStormSoundEnabled = !editing.netherStormSoundEnabled, Section.CORE.accent,
                "Toggle the ambient fire storm loop.");
        y += ROW_GAP;
        addToggle(leftX, screenY(y), columnWidth, "World Visuals", () -> editing.netherStormBiomeVisualsEnabled,
                () -> editing.netherStormBiomeVisualsEnabled = !editing.netherStormBiomeVisualsEnabled, Section.CORE.accent,
                "Toggle the per-biome Nether Storm profile from World Settings.");
        addToggle(rightX, screenY(y), columnWidth, "Storm Particles", () -> editing.netherStormParticlesEnabled,
                () -> editing.netherStormParticlesEnabled = !editing.netherStormParticlesEnabled, Section.CORE.accent,
                "Toggle the original ash/fire-rain particles that appear during a Nether storm.");
        y += ROW_GAP;
        addToggle(leftX, screenY(y), columnWidth, "Fire Dust", () -> editing.netherStormFireDustEnabled,
                () -> editing.netherStormFireDustEnabled = !editing.netherStormFireDustEnabled, Section.CORE.accent,
                "Toggle the new directional Fire Dust billboard layer.");
        addToggle(rightX, screenY(y), columnWidth, "32x32 Layer", () -> editing.netherStormFireDustLargeEnabled,
                () -> editing.netherStormFireDustLargeEnabled = !editing.netherStormFireDustLargeEnabled, Section.CORE.accent,
                "Toggle the separate 32x32 Fire Dust texture layer.");
        y += ROW_GAP;
        addToggle(leftX, screenY(y), columnWidth, "Fire Dust Emissive", () -> editing.netherStormFireDustEmissive,
                () -> editing.netherStormFireDustEmissive = !editing.netherStormFireDustEmissive, Section.CORE.accent,
                "Full-bright mode for Fire Dust. Off uses world lighting.");
        addSlider(rightX, screenY(y), columnWidth, "Sound Volume", 0.0D, 4.0D, 0.01D,
                () -> editing.netherStormSoundVolume, value -> editing.netherStormSoundVolume = value,
                "%.2f", "Volume for the non-positional Nether storm ambience.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Visual Blend", 0.0D, 1.0D, 0.01D,
                () -> editing.netherStormBiomeVisualBlend, value -> editing.netherStormBiomeVisualBlend = value,
                "%.2f", "How strongly Nether Storm World Settings blend over normal Nether biome visuals.");
        // A section ends at the y of its last row plus one row height, plus 10 more pixels before
        // the next header. Every section below repeats this pattern.
        contentY = y + ROW_GAP + 10;

        contentY = section(contentY, Section.TIMING);
        y = contentY;
        addSlider(leftX, screenY(y), columnWidth, "Min Seconds", 2.0D, 1800.0D, 1.0D,
                () -> editing.netherStormMinSeconds, value -> editing.netherStormMinSeconds = value,
                "%.0f", "Shortest natural wait before a Nether storm can start.");
        addSlider(rightX, screenY(y), columnWidth, "Max Seconds", 2.0D, 1800.0D, 1.0D,
                () -> editing.netherStormMaxSeconds, value -> editing.netherStormMaxSeconds = value,
                "%.0f", "Longest natural wait before a Nether storm can start.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Duration", 2.0D, 1800.0D, 1.0D,
                () -> editing.netherStormDurationSeconds, value -> editing.netherStormDurationSeconds = value,
                "%.0f", "How long a natural Nether storm lasts.");
        addSlider(rightX, screenY(y), columnWidth, "Fade Seconds", 0.1D, 60.0D, 0.1D,
                () -> editing.netherStormFadeSeconds, value -> editing.netherStormFadeSeconds = value,
                "%.1f", "Fade in/out time for storm particles, sound, Fire Dust, and World Settings blend.");
        contentY = y + ROW_GAP + 10;

        contentY = section(contentY, Section.STORM_PARTICLES);
        y = contentY;
        addSlider(leftX, screenY(y), columnWidth, "Particle Density", 0.0D, 40.0D, 0.05D,
                () -> editing.netherStormParticleDensity, value -> editing.netherStormParticleDensity = value,
                "%.2f", "How many original storm particles spawn around the player.");
        addSlider(rightX, screenY(y), columnWidth, "Particle Opacity", 0.0D, 2.0D, 0.01D,
                () -> editing.netherStormParticleOpacity, value -> editing.netherStormParticleOpacity = value,
                "%.2f", "Alpha multiplier for original Nether storm particles.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Particle Size", 0.01D, 1.5D, 0.005D,
                () -> editing.netherStormParticleSize, value -> editing.netherStormParticleSize = value,
                "%.3f", "Base size for the small orange/red/brown storm particles.");
        addSlider(rightX, screenY(y), columnWidth, "Particle Speed", 0.0D, 6.0D, 0.05D,
                () -> editing.netherStormParticleSpeed, value -> editing.netherStormParticleSpeed = value,
                "%.2f", "Downward speed for the original fire-rain motion.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Particle Wind", 0.0D, 100.0D, 0.25D,
                () -> editing.netherStormParticleWindStrength, value -> editing.netherStormParticleWindStrength = value,
                "%.2f", "Horizontal wind drift during the storm.");
        addSlider(rightX, screenY(y), columnWidth, "Particle Range", 4.0D, 96.0D, 1.0D,
                () -> editing.netherStormParticleSpawnRange, value -> editing.netherStormParticleSpawnRange = value,
                "%.0f", "Radius around the player where original Nether storm particles spawn.");
        contentY = y + ROW_GAP + 10;

        contentY = section(contentY, Section.FIRE_DUST_SHAPE);
        y = contentY;
        // The cap is an int field. The setter rounds the slider's double, and the "%d" format is
        // handled separately in formatValue.
        addSlider(leftX, screenY(y), columnWidth, "Fire Dust Cap", 0.0D, 4096.0D, 10.0D,
                () -> editing.netherStormFireDustParticleCap,
                value -> editing.netherStormFireDustParticleCap = (int) Math.round(value),
                "%d", "Maximum active Fire Dust particles during a Nether storm.");
        addSlider(rightX, screenY(y), columnWidth, "Dust Density", 0.0D, 300.0D, 0.5D,
                () -> editing.netherStormFireDustDensity, value -> editing.netherStormFireDustDensity = value,
                "%.1f/s", "Small Fire Dust particles spawned per second at full storm intensity.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "32x32 Density", 0.0D, 120.0D, 0.25D,
                () -> editing.netherStormFireDustLargeDensity, value -> editing.netherStormFireDustLargeDensity = value,
                "%.2f/s", "Large 32x32 dust particles spawned per second at full storm intensity.");
        addSlider(rightX, screenY(y), columnWidth, "Spawn Range", 4.0D, 128.0D, 1.0D,
                () -> editing.netherStormFireDustSpawnRange, value -> editing.netherStormFireDustSpawnRange = value,
                "%.0f", "Horizontal radius around the camera where Fire Dust can spawn.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Height Range", 1.0D, 96.0D, 0.5D,
                () -> editing.netherStormFireDustHeightRange, value -> editing.netherStormFireDustHeightRange = value,
                "%.1f", "Vertical spawn band around the camera.");
        addSlider(rightX, screenY(y), columnWidth, "Dust Size", 0.02D, 2.0D, 0.005D,
                () -> editing.netherStormFireDustSize, value -> editing.netherStormFireDustSize = value,
                "%.3f", "Base billboard size for the small Fire Dust textures.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "32x32 Size", 0.05D, 5.0D, 0.01D,
                () -> editing.netherStormFireDustLargeSize, value -> editing.netherStormFireDustLargeSize = value,
                "%.2f", "Base billboard size for the separate 32x32 texture.");
        addSlider(rightX, screenY(y), columnWidth, "Dust Opacity", 0.0D, 2.0D, 0.01D,
                () -> editing.netherStormFireDustOpacity, value -> editing.netherStormFireDustOpacity = value,
                "%.2f", "Alpha multiplier for the small Fire Dust textures.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "32x32 Opacity", 0.0D, 2.0D, 0.01D,
                () -> editing.netherStormFireDustLargeOpacity, value -> editing.netherStormFireDustLargeOpacity = value,
                "%.2f", "Alpha multiplier for the separate 32x32 texture.");
        contentY = y + ROW_GAP + 10;

        contentY = section(contentY, Section.FIRE_DUST_MOTION);
        y = contentY;
        addSlider(leftX, screenY(y), columnWidth, "Lifetime", 0.25D, 12.0D, 0.05D,
                () -> editing.netherStormFireDustLifetimeSeconds, value -> editing.netherStormFireDustLifetimeSeconds = value,
                "%.2fs", "How long each Fire Dust particle stays alive.");
        addSlider(rightX, screenY(y), columnWidth, "Direction", 0.0D, 360.0D, 1.0D,
                () -> editing.netherStormFireDustDirectionDegrees, value -> editing.netherStormFireDustDirectionDegrees = value,
                "%.0f deg", "Base horizontal direction the storm dust travels.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Direction Random", 0.0D, 1.0D, 0.01D,
                () -> editing.netherStormFireDustDirectionRandomness, value -> editing.netherStormFireDustDirectionRandomness = value,
                "%.2f", "How much each Fire Dust particle may deviate from the base direction.");
        addSlider(rightX, screenY(y), columnWidth, "Travel Speed", 0.0D, 12.0D, 0.05D,
                () -> editing.netherStormFireDustSpeed, value -> editing.netherStormFireDustSpeed = value,
                "%.2f", "Horizontal speed for directional storm movement.");
        y += ROW_GAP;
        // This is the only slider with a negative minimum. normalized still maps it into 0..1, so
        // -6 sits at the left end and 0 at the middle.
        addSlider(leftX, screenY(y), columnWidth, "Vertical Speed", -6.0D, 6.0D, 0.05D,
                () -> editing.netherStormFireDustVerticalSpeed, value -> editing.netherStormFireDustVerticalSpeed = value,
                "%.2f", "Vertical travel. Negative values fall; positive values rise.");
        addSlider(rightX, screenY(y), columnWidth, "Speed Variation", 0.0D, 1.0D, 0.01D,
                () -> editing.netherStormFireDustSpeedVariation, value -> editing.netherStormFireDustSpeedVariation = value,
                "%.2f", "Randomizes each particle's speed.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Wiggle Amount", 0.0D, 2.5D, 0.01D,
                () -> editing.netherStormFireDustWiggleAmplitude, value -> editing.netherStormFireDustWiggleAmplitude = value,
                "%.2f", "Side-to-side sine-wave offset in blocks.");
        addSlider(rightX, screenY(y), columnWidth, "Wiggle Freq", 0.0D, 10.0D, 0.05D,
                () -> editing.netherStormFireDustWiggleFrequency, value -> editing.netherStormFireDustWiggleFrequency = value,
                "%.2fHz", "How fast the side-to-side wiggle runs.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Rotation Speed", 0.0D, 10.0D, 0.05D,
                () -> editing.netherStormFireDustRotationSpeed, value -> editing.netherStormFireDustRotationSpeed = value,
                "%.2f", "Billboard spin speed. 0 keeps particles unrotated after spawn.");
        addSlider(rightX, screenY(y), columnWidth, "Fade Seconds", 0.0D, 4.0D, 0.05D,
                () -> editing.netherStormFireDustFadeSeconds, value -> editing.netherStormFireDustFadeSeconds = value,
                "%.2fs", "Time used for each Fire Dust particle fade-in and fade-out.");
        y += ROW_GAP;
        addSlider(leftX, screenY(y), columnWidth, "Near Fade", 0.0D, 32.0D, 0.25D,
                () -> editing.netherStormFireDustNearFadeDistance, value -> editing.netherStormFireDustNearFadeDistance = value,
                "%.2f", "Distance in blocks used to fade particles in near the camera. 0 disables near fade.");
        contentY = y + ROW_GAP + 10;

        contentY = section(contentY, Section.FIRE_DUST_COLORS);
        y = contentY;
        // The biome list is at most 190 wide, and the color controls take the rest of the row.
        // With columnWidth 203 this gives colorControlsX = 206 + 190 + 10 = 406 and width max(203,
        // 192 + 444 - 14 - 406) = 216.
        int colorListWidth = Math.min(columnWidth, 190);
        int colorControlsX = leftX + colorListWidth + gap;
        int colorControlsWidth = Math.max(columnWidth, contentX + contentWidth - 14 - colorControlsX);
        // The biome list has its own screen-space cursor, which moves independently of y. This
        // lets the list run past the shorter control column on the right.
        int colorButtonY = screenY(y);
        addColorButton(leftX, colorButtonY, colorListWidth, "Default / Global", "",
                "Edit the fallback Fire Dust color.");
        colorButtonY += ROW_GAP;
        for (String biomeId : biomeIds) {
            addColorButton(leftX, colorButtonY, colorListWidth, biomeId, biomeId,
                    "Edit this Nether biome's Fire Dust color override.");
            colorButtonY += ROW_GAP;
        }
        // The override toggle and the color controls stack in the right column starting at the
        // section's first row, beside the start of the biome list.
        addColorOverrideButton(colorControlsX, screenY(y), colorControlsWidth);
        y += ROW_GAP;
        addSlider(colorControlsX, screenY(y), colorControlsWidth, "Hue", 0.0D, 360.0D, 1.0D,
                this::selectedHue, this::setSelectedHue, "%.0f", "Hue for the selected global or biome color.");
        y += ROW_GAP;
        addSlider(colorControlsX, screenY(y), colorControlsWidth, "Saturation", 0.0D, 1.0D, 0.01D,
                this::selectedSaturation, this::setSelectedSaturation, "%.2f", "Colorfulness for the selected global or biome color.");
        y += ROW_GAP;
        addSlider(colorControlsX, screenY(y), colorControlsWidth, "Brightness", 0.0D, 1.0D, 0.01D,
                this::selectedBrightness, this::setSelectedBrightness, "%.2f", "Brightness for the selected global or biome color.");
        y += ROW_GAP;
        addColorResetButton(colorControlsX, screenY(y), colorControlsWidth);
        // The section must be tall enough for the longer of the two columns. The control column
        // ends one row below y. The biome list starts at the section's first row and holds the
        // global entry plus one row per biome.
        contentY = Math.max(y + ROW_GAP, contentY + (biomeIds.size() + 1) * ROW_GAP);
        contentY += 12;
        // maxScroll depends on this value, so it must be set before the clamps below.
        contentHeight = Math.max(0, contentY);
        int clampedScroll = Mth.clamp(scroll, 0, maxScroll());
        // targetScroll is clamped here as well, so a shorter layout cannot leave easing aimed past
        // the end.
        targetScroll = Mth.clamp(targetScroll, 0, maxScroll());
        if (clampedScroll != scroll) {
            // Everything above was placed with the old scroll, so lay out again at the new one.
            scroll = clampedScroll;
            // On the second pass the clamped scroll equals scroll, so the recursion stops after
            // one extra layout.
            init();
            return;
        }

        // Navigation and footer buttons do not scroll and are always added, whatever the viewport
        // shows.
        addSectionButtons();
        addFooterButtons();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // The panel backgrounds are drawn after the base background and before any widgets, so
        // widgets render on top of them.
        renderShell(graphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Scroll easing and the status countdown advance once per call here, so both depend on how
        // often this runs, not on game ticks.
        tickUi();
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        Section active = activeSection();
        graphics.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        // The line under the title follows the section whose anchor was most recently scrolled
        // past, using that section's accent color.
        graphics.centeredText(font, active.title + " controls", width / 2, 29, active.accent);

        for (Label label : labels) {
            graphics.text(font, label.text(), label.x(), label.y(), label.color(), false);
        }

        renderSummary(graphics, mouseX, mouseY);
        renderScrollbar(graphics);
        if (!status.isBlank() && statusTicks > 0) {
            // Drawn just above the footer buttons, left-aligned with the navigation panel.
            graphics.text(font, status, navX, height - 50, 0xFFAAFFAA);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // When everything already fits, the event goes to the base screen and targetScroll stays
        // at 0.
        if (maxScroll() <= 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // One wheel notch moves 52 pixels. A positive verticalAmount, from scrolling up, lowers
        // the target. For example, target 100 with amount 1.0 becomes 48.
        targetScroll = Mth.clamp(targetScroll - (int) Math.round(verticalAmount * 52.0D), 0, maxScroll());
        return true;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Called once per frame from extractRenderState. It moves scroll 35% of the remaining distance
     * toward targetScroll and rebuilds the layout whenever the whole-pixel value changes.
     */
    private void tickUi() {
        if (statusTicks > 0) {
            statusTicks--;
        }
        if (scroll != targetScroll) {
            float next = Mth.lerp(0.35F, scroll, targetScroll);
            // This snap ends the approach. Going from 99 to 100, lerp gives 99.35, which is within
            // 0.75, so it jumps to 100. Going from 98 to 100, lerp gives 98.7, which is 1.3 away,
            // so it rounds to 99. Without the snap, rounding could settle one pixel short of the
            // target.
            int resolved = Math.abs(next - targetScroll) < 0.75F ? targetScroll : Math.round(next);
            if (resolved != scroll) {
                scroll = Mth.clamp(resolved, 0, maxScroll());
                // init recreates every widget at the new scroll. Scrolling is done by rebuilding
                // the layout, not by moving existing widgets.
                init();
            }
        }
    }

    /**
     * Records the anchor unconditionally, but adds the title and description labels only if they
     * fit in the viewport. Returns the content y of the first row, 30 pixels below the header.
     */
    private int section(int contentY, Section section) {
        int y = screenY(contentY);
        sectionAnchors.add(new SectionAnchor(section, contentY));
        addLabel(section.title, contentX + 16, y + 8, section.accent);
        addLabel(section.description, contentX + 122, y + 9, 0xFF9FAAB5);
        return contentY + 30;
    }

    private void addToggle(int x, int y, int width, String label, BooleanSupplier getter, Runnable toggle, int accent, String description) {
        // Controls that are even partly outside the viewport are not created at all. Because every
        // scroll step re-runs init, they appear once they fit completely.
        if (!isVisibleY(y)) {
            return;
        }
        // The click runs the field toggle, then the preview, then the status message, then a fresh
        // layout, in that order.
        addDescribedWidget(new ToggleButton(x, y, width, CONTROL_HEIGHT, label, getter, () -> {
            toggle.run();
            applyPreview();
            flashStatus(label + " updated");
            init();
        }, accent), description);
    }

    private void addSlider(int x, int y, int width, String label, double min, double max, double step,
                           DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        if (!isVisibleY(y)) {
            return;
        }
        // Unlike the toggles, this callback does not call init. init clears widgets, so calling it
        // here would replace the slider while it is being dragged.
        addDescribedWidget(new LabeledSlider(x, y, width, label, min, max, step, getter, setter, format, () -> {
            applyPreview();
            flashStatus(label + " updated");
        }), description);
    }

    private void addColorButton(int x, int y, int width, String label, String biomeId, String description) {
        if (!isVisibleY(y)) {
            return;
        }
        // An empty biomeId marks the global entry. Selecting it makes selectedBiomeId blank.
        addDescribedWidget(new ColorSelectButton(x, y, width, CONTROL_HEIGHT, label, biomeId), description);
    }

    private void addColorOverrideButton(int x, int y, int width) {
        if (!isVisibleY(y)) {
            return;
        }
        // The button shows ON only for a biome target that already has an entry in the override
        // map. For the global target it always shows OFF, and toggleSelectedOverride ignores the
        // click.
        addDescribedWidget(new ToggleButton(x, y, width, CONTROL_HEIGHT, "Biome Color Override",
                () -> !selectedBiomeId.isBlank()
                        && editing.netherStormFireDustBiomeColors != null
                        && editing.netherStormFireDustBiomeColors.containsKey(selectedBiomeId),
                () -> {
                    toggleSelectedOverride();
                    init();
                }, Section.FIRE_DUST_COLORS.accent),
                "Create or remove a Fire Dust color override for the selected biome. Global has no override toggle.");
    }

    private void addColorResetButton(int x, int y, int width) {
        if (!isVisibleY(y)) {
            return;
        }
        // After resetting, init is called so the freshly laid-out controls match the reset color.
        addDescribedWidget(new ActionButton(x, y, width, CONTROL_HEIGHT, Component.literal("Reset Selected Color"), Section.FIRE_DUST_COLORS.accent, button -> {
            resetSelectedColor();
            init();
        }), "Reset the selected Fire Dust color to the bundled default.");
    }

    private void addLabel(String text, int x, int y, int color) {
        // Labels get their own visibility check because they are one font line tall, not
        // CONTROL_HEIGHT.
        if (isLabelVisibleY(y)) {
            labels.add(new Label(text, x, y, color));
        }
    }

    private void addSectionButtons() {
        int x = navX + 10;
        // Nav buttons start below the two header texts at navY + 14 and navY + 28, spaced 25
        // pixels apart: a 22-pixel card plus a 3-pixel gap.
        int y = navY + 49;
        int width = NAV_WIDTH - 20;
        for (Section section : Section.values()) {
            addRenderableWidget(new SectionNavButton(x, y, width, CONTROL_HEIGHT, section));
            y += 25;
        }
    }

    private void addFooterButtons() {
        int footerY = height - 29;
        int buttonGap = 8;
        // The footer spans from the content column's left edge to the summary panel's right edge.
        // With contentX 192 and summaryX 646 that is 644 pixels, so each button is min(170, (644 -
        // 8) / 2) = 170 wide.
        int availableWidth = summaryX + SUMMARY_WIDTH - contentX;
        int buttonWidth = Math.min(170, (availableWidth - buttonGap) / 2);
        int leftX = contentX;
        // The Back button is aligned flush with the right edge of the summary panel.
        int rightX = summaryX + SUMMARY_WIDTH - buttonWidth;
        addRenderableWidget(new ActionButton(leftX, footerY, buttonWidth, 20, Component.literal("Reset Nether Storm"), 0xFFFFD66B, button -> resetDefaults()));
        addRenderableWidget(new ActionButton(rightX, footerY, buttonWidth, 20, Component.literal("Back"), 0xFF8FA9BC, button -> onClose()));
    }

    /**
     * Converts a content-space y to screen space. With contentTop 64, contentY 100 and scroll 40,
     * the result is 124.
     */
    private int screenY(int contentY) {
        return contentTop + contentY - scroll;
    }

    private boolean isVisibleY(int y) {
        // Requires the whole control height to lie inside the viewport. This is why no control is
        // ever drawn clipped.
        return y >= contentTop && y + CONTROL_HEIGHT <= contentBottom;
    }

    private boolean isLabelVisibleY(int y) {
        return y >= contentTop && y + font.lineHeight <= contentBottom;
    }

    private int maxScroll() {
        // How far content extends past the viewport. For contentHeight 900 and a 368-pixel
        // viewport, the limit is 532. It is 0 when everything fits.
        return Math.max(0, contentHeight - (contentBottom - contentTop));
    }

    private void scrollToSection(Section section) {
        for (SectionAnchor anchor : sectionAnchors) {
            if (anchor.section() == section) {
                // Scrolling to the anchor puts the section header at contentTop. For sections near
                // the end, the clamp stops short so the view does not go past maxScroll.
                targetScroll = Mth.clamp(anchor.contentY(), 0, maxScroll());
                return;
            }
        }
    }

    /**
     * Returns the last section whose header is within 8 pixels below the top of the view, or above
     * it. Anchors are stored in order, so later matches replace earlier ones. CORE is the default
     * when none match.
     */
    private Section activeSection() {
        Section active = Section.CORE;
        for (SectionAnchor anchor : sectionAnchors) {
            if (scroll + 8 >= anchor.contentY()) {
                active = anchor.section();
            }
        }
        return active;
    }

    private void rebuildBiomeIds() {
        // Seeds a LinkedHashSet so ids found in several sources are listed only once.
        Set<String> ids = new LinkedHashSet<>();
        for (String id : DEFAULT_NETHER_BIOMES) {
            ids.add(id);
        }
        if (defaults.netherStormFireDustBiomeColors != null) {
            ids.addAll(defaults.netherStormFireDustBiomeColors.keySet());
        }
        if (editing.netherStormFireDustBiomeColors != null) {
            ids.addAll(editing.netherStormFireDustBiomeColors.keySet());
        }
        // Outside the Nether this returns the first default biome, which is already in the set, so
        // nothing new is added.
        String current = resolveCurrentBiomeId(Minecraft.getInstance());
        if (!current.isBlank()) {
            ids.add(current);
        }
        biomeIds.clear();
        List<String> sorted = new ArrayList<>(ids);
        // Natural string order sorts by full id, so all minecraft: entries group together
        // alphabetically.
        sorted.sort(Comparator.naturalOrder());
        for (String id : sorted) {
            // Blank or null ids are dropped here. A blank id would clash with the empty string
            // that marks the global entry.
            if (id != null && !id.isBlank()) {
                biomeIds.add(id);
            }
        }
    }

    private double selectedHue() {
        return selectedHsb()[0] * 360.0D;
    }

    private double selectedSaturation() {
        return selectedHsb()[1];
    }

    private double selectedBrightness() {
        return selectedHsb()[2];
    }

    /**
     * When saturation or brightness is 0, the RGB carries no hue, so RGBtoHSB reports hue 0. The
     * last hue set here is therefore kept while the stored RGB still matches the color it produced.
     */
    private float[] selectedHsb() {
        int color = selectedColor();
        float[] hsb = java.awt.Color.RGBtoHSB((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, null);
        // When the last slider edit produced exactly this color, its hue is restored. For example,
        // after brightness is dragged to 0 the stored color is black, but the hue slider stays
        // where it was instead of jumping to 0.
        if (color == pickerHueRgb) {
            hsb[0] = pickerHue;
        }
        return hsb;
    }

    private void setSelectedHue(double value) {
        float[] hsb = selectedHsb();
        // Saturation and brightness are taken from the current color, so only the hue changes.
        setSelectedHsb((float) (value / 360.0D), hsb[1], hsb[2]);
    }

    private void setSelectedSaturation(double value) {
        float[] hsb = selectedHsb();
        setSelectedHsb(hsb[0], (float) value, hsb[2]);
    }

    private void setSelectedBrightness(double value) {
        float[] hsb = selectedHsb();
        setSelectedHsb(hsb[0], hsb[1], (float) value);
    }

    private void setSelectedHsb(float hue, float saturation, float brightness) {
        // HSBtoRGB sets the alpha byte to 0xFF, and the mask strips it off. Because HSBtoRGB keeps
        // only the fractional part of the hue, a slider value of 360 (hue 1.0) gives the same red
        // as 0.
        int rgb = java.awt.Color.HSBtoRGB(hue, saturation, brightness) & 0xFFFFFF;
        setSelectedColor(rgb);
        // Both are recorded after the write, so that the next selectedHsb call, which reads this
        // exact rgb, returns hue 1.0 rather than 0. This keeps the slider at 360.
        pickerHue = hue;
        pickerHueRgb = rgb;
    }

    /**
     * A biome without an override falls back to the global color, so its sliders start from the
     * color it currently inherits.
     */
    private int selectedColor() {
        if (!selectedBiomeId.isBlank() && editing.netherStormFireDustBiomeColors != null) {
            Integer override = editing.netherStormFireDustBiomeColors.get(selectedBiomeId);
            return override == null ? editing.netherStormFireDustColor & 0xFFFFFF : override & 0xFFFFFF;
        }
        return editing.netherStormFireDustColor & 0xFFFFFF;
    }

    private void setSelectedColor(int color) {
        if (selectedBiomeId.isBlank()) {
            editing.netherStormFireDustColor = color & 0xFFFFFF;
        } else {
            if (editing.netherStormFireDustBiomeColors == null) {
                editing.netherStormFireDustBiomeColors = new LinkedHashMap<>();
            }
            // Editing a biome's color always writes an entry. Moving any color slider while a
            // biome is selected therefore creates an override for it, even if the toggle was OFF.
            editing.netherStormFireDustBiomeColors.put(selectedBiomeId, color & 0xFFFFFF);
        }
        applyPreview();
        flashStatus("Fire Dust color updated");
    }

    /**
     * Does nothing for the global target. For a biome, it removes an existing override, or creates
     * one seeded with the biome's current effective color, which is the global color because no
     * override exists yet.
     */
    private void toggleSelectedOverride() {
        if (selectedBiomeId.isBlank()) {
            return;
        }
        if (editing.netherStormFireDustBiomeColors == null) {
            editing.netherStormFireDustBiomeColors = new LinkedHashMap<>();
        }
        if (editing.netherStormFireDustBiomeColors.containsKey(selectedBiomeId)) {
            editing.netherStormFireDustBiomeColors.remove(selectedBiomeId);
        } else {
            editing.netherStormFireDustBiomeColors.put(selectedBiomeId, selectedColor());
        }
        applyPreview();
        flashStatus("Biome color override updated");
    }

    /**
     * The global color is restored from defaults. For a biome, the default override is copied if
     * one exists, and otherwise the override is removed so the biome inherits the global color
     * again.
     */
    private void resetSelectedColor() {
        if (selectedBiomeId.isBlank()) {
            editing.netherStormFireDustColor = defaults.netherStormFireDustColor;
        } else {
            if (editing.netherStormFireDustBiomeColors == null) {
                editing.netherStormFireDustBiomeColors = new LinkedHashMap<>();
            }
            Integer defaultColor = defaults.netherStormFireDustBiomeColors == null
                    ? null
                    : defaults.netherStormFireDustBiomeColors.get(selectedBiomeId);
            if (defaultColor == null) {
                editing.netherStormFireDustBiomeColors.remove(selectedBiomeId);
            } else {
                editing.netherStormFireDustBiomeColors.put(selectedBiomeId, defaultColor & 0xFFFFFF);
            }
        }
        applyPreview();
        flashStatus("Selected color reset");
    }

    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    /**
     * Copies each listed Nether-storm field back from defaults. It also rebuilds both biome maps
     * as new LinkedHashMaps, so later edits never touch the defaults' maps.
     */
    private void resetDefaults() {
        editing.netherStormEnabled = defaults.netherStormEnabled;
        editing.netherStormMinSeconds = defaults.netherStormMinSeconds;
        editing.netherStormMaxSeconds = defaults.netherStormMaxSeconds;
        editing.netherStormDurationSeconds = defaults.netherStormDurationSeconds;
        editing.netherStormFadeSeconds = defaults.netherStormFadeSeconds;
        editing.netherStormParticlesEnabled = defaults.netherStormParticlesEnabled;
        editing.netherStormParticleDensity = defaults.netherStormParticleDensity;
        editing.netherStormParticleOpacity = defaults.netherStormParticleOpacity;
        editing.netherStormParticleSize = defaults.netherStormParticleSize;
        editing.netherStormParticleSpeed = defaults.netherStormParticleSpeed;
        editing.netherStormParticleWindStrength = defaults.netherStormParticleWindStrength;
        editing.netherStormParticleSpawnRange = defaults.netherStormParticleSpawnRange;
        editing.netherStormSoundEnabled = defaults.netherStormSoundEnabled;
        editing.netherStormSoundVolume = defaults.netherStormSoundVolume;
        editing.netherStormFireDustEnabled = defaults.netherStormFireDustEnabled;
        editing.netherStormFireDustLargeEnabled = defaults.netherStormFireDustLargeEnabled;
        editing.netherStormFireDustEmissive = defaults.netherStormFireDustEmissive;
        editing.netherStormFireDustParticleCap = defaults.netherStormFireDustParticleCap;
        editing.netherStormFireDustDensity = defaults.netherStormFireDustDensity;
        editing.netherStormFireDustLargeDensity = defaults.netherStormFireDustLargeDensity;
        editing.netherStormFireDustSpawnRange = defaults.netherStormFireDustSpawnRange;
        editing.netherStormFireDustHeightRange = defaults.netherStormFireDustHeightRange;
        editing.netherStormFireDustSize = defaults.netherStormFireDustSize;
        editing.netherStormFireDustLargeSize = defaults.netherStormFireDustLargeSize;
        editing.netherStormFireDustOpacity = defaults.netherStormFireDustOpacity;
        editing.netherStormFireDustLargeOpacity = defaults.netherStormFireDustLargeOpacity;
        editing.netherStormFireDustNearFadeDistance = defaults.netherStormFireDustNearFadeDistance;
        editing.netherStormFireDustLifetimeSeconds = defaults.netherStormFireDustLifetimeSeconds;
        editing.netherStormFireDustSpeed = defaults.netherStormFireDustSpeed;
        editing.netherStormFireDustVerticalSpeed = defaults.netherStormFireDustVerticalSpeed;
        editing.netherStormFireDustSpeedVariation = defaults.netherStormFireDustSpeedVariation;
        editing.netherStormFireDustDirectionDegrees = defaults.netherStormFireDustDirectionDegrees;
        editing.netherStormFireDustDirectionRandomness = defaults.netherStormFireDustDirectionRandomness;
        editing.netherStormFireDustWiggleAmplitude = defaults.netherStormFireDustWiggleAmplitude;
        editing.netherStormFireDustWiggleFrequency = defaults.netherStormFireDustWiggleFrequency;
        editing.netherStormFireDustRotationSpeed = defaults.netherStormFireDustRotationSpeed;
        editing.netherStormFireDustFadeSeconds = defaults.netherStormFireDustFadeSeconds;
        editing.netherStormFireDustColor = defaults.netherStormFireDustColor;
        editing.netherStormFireDustBiomeColors = new LinkedHashMap<>();
        if (defaults.netherStormFireDustBiomeColors != null) {
            for (Map.Entry<String, Integer> entry : defaults.netherStormFireDustBiomeColors.entrySet()) {
                // Entries with a null key or value are skipped, and colors are masked to 24 bits
                // to match what the color controls write.
                if (entry.getKey() != null && entry.getValue() != null) {
                    editing.netherStormFireDustBiomeColors.put(entry.getKey(), entry.getValue() & 0xFFFFFF);
                }
            }
        }
        editing.netherStormBiomeVisualsEnabled = defaults.netherStormBiomeVisualsEnabled;
        editing.netherStormBiomeVisualBlend = defaults.netherStormBiomeVisualBlend;
        // Falls back to the built-in storm profile when defaults has none. Otherwise copy() is
        // called, so the profile object is not shared between the two configs.
        editing.defaultNetherStormBiomeVisuals = defaults.defaultNetherStormBiomeVisuals == null
                ? ExperimentalConfig.BiomeVisualProfile.netherStormDefaults()
                : defaults.defaultNetherStormBiomeVisuals.copy();
        editing.netherStormBiomeVisuals = new LinkedHashMap<>();
        if (defaults.netherStormBiomeVisuals != null) {
            for (Map.Entry<String, ExperimentalConfig.BiomeVisualProfile> entry : defaults.netherStormBiomeVisuals.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    editing.netherStormBiomeVisuals.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
        applyPreview();
        flashStatus("Nether Storm reset");
        // init runs last, so the controls are recreated from the values that were just reset.
        init();
    }

    private void flashStatus(String status) {
        this.status = status;
        // 80 is counted in tickUi calls, one per extractRenderState call.
        statusTicks = 80;
    }

    private void renderShell(GuiGraphicsExtractor graphics) {
        // The 46-pixel band behind the title and active-section line, which are drawn at y 14 and
        // y 29.
        graphics.fill(0, 0, width, 46, 0xAA120508);
        drawPanel(graphics, navX, navY, navX + NAV_WIDTH, navY + navHeight, 0xEE160A0D, 0x66FF7A24);
        drawPanel(graphics, contentX, navY, contentX + contentWidth, navY + navHeight, 0xE8160A0D, 0x66FF7A24);
        drawPanel(graphics, summaryX, summaryY, summaryX + SUMMARY_WIDTH, summaryY + summaryHeight, 0xEE160A0D, 0x66FF7A24);
        // Thin divider lines just above the viewport and just below it.
        graphics.fill(contentX, contentTop - 8, contentX + contentWidth, contentTop - 7, 0x33FF7A24);
        graphics.fill(contentX, contentBottom + 4, contentX + contentWidth, contentBottom + 5, 0x22FF7A24);
        graphics.text(font, "Storm Sections", navX + 12, navY + 14, 0xFFFFFFFF, false);
        graphics.text(font, "Click to jump", navX + 12, navY + 28, 0xFFB99B8E, false);
        graphics.text(font, "Storm Status", summaryX + 12, summaryY + 14, 0xFFFFFFFF, false);
        graphics.text(font, "No particle preview", summaryX + 12, summaryY + 28, 0xFFB99B8E, false);
    }

    /**
     * Stacks the status rows 29 pixels apart. The color block appears only while the colors
     * section is active. The hint uses the hovered widget's description when there is one, and
     * otherwise the active section's description.
     */
    private void renderSummary(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x = summaryX + 12;
        int y = summaryY + 52;
        int width = SUMMARY_WIDTH - 24;
        Section active = activeSection();
        renderStatusLine(graphics, x, y, width, "Section", active.title, active.accent);
        y += 29;
        renderStatusLine(graphics, x, y, width, "Storm", onOff(editing.netherStormEnabled), editing.netherStormEnabled ? 0xFFFF7A24 : 0xFFFF8F8F);
        y += 29;
        renderStatusLine(graphics, x, y, width, "Fire Dust", onOff(editing.netherStormFireDustEnabled), editing.netherStormFireDustEnabled ? 0xFFFFB36B : 0xFFFF8F8F);
        y += 29;
        renderStatusLine(graphics, x, y, width, "Old Particles", onOff(editing.netherStormParticlesEnabled), editing.netherStormParticlesEnabled ? 0xFFFFD66B : 0xFFFF8F8F);
        y += 29;
        renderStatusLine(graphics, x, y, width, "Sound", onOff(editing.netherStormSoundEnabled), editing.netherStormSoundEnabled ? 0xFFAAFFAA : 0xFFFF8F8F);
        y += 29;
        renderStatusLine(graphics, x, y, width, "Visuals", onOff(editing.netherStormBiomeVisualsEnabled), editing.netherStormBiomeVisualsEnabled ? 0xFFB8F7FF : 0xFFFF8F8F);
        y += 38;

        if (active == Section.FIRE_DUST_COLORS) {
            renderSelectedColor(graphics, x, y, width);
            y += 50;
        }

        String help = hoverDescription(mouseX, mouseY);
        if (help.isBlank()) {
            help = active.description;
        }
        graphics.text(font, "Hint", x, y, 0xFFB99B8E, false);
        y += 13;
        // The hint is capped at 7 lines of 11 pixels. Any text beyond that is dropped by wrap.
        for (String line : wrap(help, width, 7)) {
            graphics.text(font, line, x, y, 0xFFBDBDBD, false);
            y += 11;
        }
    }

    private void renderStatusLine(GuiGraphicsExtractor graphics, int x, int y, int width, String label, String value, int accent) {
        graphics.fill(x, y, x + width, y + 22, 0x66180F12);
        graphics.fill(x, y, x + 3, y + 22, accent);
        graphics.text(font, label, x + 8, y + 4, 0xFFB99B8E, false);
        // The value is trimmed to width - 80 and right-aligned 8 pixels from the row's edge. With
        // width 166 this leaves 86 pixels for the value.
        graphics.text(font, trimToWidth(value, width - 80), x + width - font.width(trimToWidth(value, width - 80)) - 8, y + 4, 0xFFE8EDF5, false);
    }

    private void renderSelectedColor(GuiGraphicsExtractor graphics, int x, int y, int width) {
        String title = selectedBiomeId.isBlank() ? "Default / Global" : selectedBiomeId;
        graphics.text(font, "Selected Color", x, y, 0xFFB99B8E, false);
        graphics.text(font, trimToWidth(title, width - 36), x, y + 12, 0xFFE8EDF5, false);
        // Stored colors are 24-bit, so full alpha is added before filling.
        int color = 0xFF000000 | selectedColor();
        int swatchX = x + width - 24;
        int swatchY = y + 7;
        graphics.fill(swatchX, swatchY, swatchX + 20, swatchY + 20, color);
        // These four one-pixel fills draw a white border around the 20x20 swatch.
        graphics.fill(swatchX - 1, swatchY - 1, swatchX + 21, swatchY, 0xFFFFFFFF);
        graphics.fill(swatchX - 1, swatchY + 20, swatchX + 21, swatchY + 21, 0xFFFFFFFF);
        graphics.fill(swatchX - 1, swatchY, swatchX, swatchY + 20, 0xFFFFFFFF);
        graphics.fill(swatchX + 20, swatchY, swatchX + 21, swatchY + 20, 0xFFFFFFFF);
    }

    private void renderScrollbar(GuiGraphicsExtractor graphics) {
        int maxScroll = maxScroll();
        if (maxScroll <= 0) {
            return;
        }
        int x = contentX + contentWidth - 7;
        int y = contentTop;
        int height = contentBottom - contentTop;
        graphics.fill(x, y, x + 2, y + height, 0x335B6C7D);
        // The thumb is proportional to visible / total height, but never less than 22 pixels. With
        // a 368-pixel track and maxScroll 532, it is 368 * 368 / 900 ≈ 150.
        int thumbHeight = Math.max(22, Math.round(height * ((float) height / (height + maxScroll))));
        // The thumb travels the remaining track as scroll goes from 0 to maxScroll. At scroll 266
        // it sits (368 - 150) * 0.5 = 109 pixels down.
        int thumbY = y + Math.round((height - thumbHeight) * ((float) scroll / maxScroll));
        graphics.fill(x - 1, thumbY, x + 3, thumbY + thumbHeight, 0xCCFF7A24);
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, int fill, int border) {
        graphics.fill(left, top, right, bottom, fill);
        graphics.fill(left, top, right, top + 1, border);
        graphics.fill(left, bottom - 1, right, bottom, border);
        graphics.fill(left, top, left + 1, bottom, border);
        graphics.fill(right - 1, top, right, bottom, border);
    }

    /**
     * Shared card look for every custom widget here. selected takes priority over hovered for fill
     * and border, and the accent sets the left stripe and the glow.
     */
    private void renderCardShell(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int accent, boolean selected, boolean hovered) {
        int right = x + width;
        int bottom = y + height;
        int fill = selected ? 0xEE3B1C17 : hovered ? 0xEE2C1715 : 0xDD181012;
        int border = selected ? 0xFFFFE4C6 : hovered ? 0xAAFFE4C6 : 0x667B665D;
        if (selected || hovered) {
            // The outer glow layer, 4 pixels out, is drawn first and the 2-pixel layer on top of
            // it. Their translucent fills overlap, so the glow is stronger nearer the card.
            for (int layer = 2; layer >= 1; layer--) {
                graphics.fill(x - layer * 2, y - layer * 2, right + layer * 2, bottom + layer * 2,
                        alphaColor(accent, selected ? 0.08F : 0.045F));
            }
        }
        graphics.fill(x, y, right, bottom, fill);
        graphics.fill(x, y, x + 3, bottom, alphaColor(accent, selected ? 0.95F : hovered ? 0.7F : 0.4F));
        graphics.fill(x, y, right, y + 1, border);
        graphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF51322A, selected ? 0.9F : 0.48F));
        graphics.fill(right - 1, y, right, bottom, alphaColor(0xFF51322A, 0.52F));
    }

    /**
     * Replaces the alpha byte and keeps the RGB. An alpha of 0.08 becomes round(20.4) = 20, so
     * 0xFF77D9FF becomes 0x1477D9FF. The clamp keeps out-of-range alphas inside one byte.
     */
    private static int alphaColor(int color, float alpha) {
        int resolved = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        return (resolved << 24) | (color & 0xFFFFFF);
    }

    /**
     * Returns the description of the first registered visible widget under the mouse. Bounds
     * include the left and top edges and exclude the right and bottom edges. Returns an empty
     * string when no widget matches.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget();
            if (widget.visible
                    && mouseX >= widget.getX()
                    && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY()
                    && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        // Registers the widget for hover hints as well as for rendering and input. The two lists
        // stay in step because init clears both.
        return addRenderableWidget(widget);
    }

    private List<String> wrap(String text, int width, int maxLines) {
        List<String> lines = new ArrayList<>();
        String remaining = text == null ? "" : text;
        while (!remaining.isBlank() && lines.size() < maxLines) {
            // Takes the longest prefix that fits the width.
            String line = font.plainSubstrByWidth(remaining, width);
            if (line.length() < remaining.length()) {
                int split = line.lastIndexOf(' ');
                // When the text was cut, the line breaks back at its last space, but only if that
                // space comes after index 8. Otherwise the cut stays mid-word, so a very short
                // line is not produced.
                if (split > 8) {
                    line = line.substring(0, split);
                }
            }
            lines.add(line.trim());
            // Continues after the untrimmed line, then trims the leading space left by the word
            // break.
            remaining = remaining.substring(Math.min(remaining.length(), line.length())).trim();
        }
        return lines;
    }

    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        // Room for "..." is reserved first, so the trimmed text plus the ellipsis still fits in
        // the given width.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    private static String formatValue(String format, double value) {
        // Passing a double to %d would throw IllegalFormatConversionException, so integer formats
        // round first. Locale.ROOT keeps a dot as the decimal separator in every other format.
        if ("%d".equals(format)) {
            return String.format(Locale.ROOT, "%d", (int) Math.round(value));
        }
        return String.format(Locale.ROOT, format, value);
    }

    private static double normalized(double actual, double min, double max) {
        // A zero or reversed range maps to 0 instead of dividing by zero or going negative.
        if (max <= min) {
            return 0.0D;
        }
        // For the 2..1800 timing sliders, a stored value of 901 maps to (901 - 2) / 1798 = 0.5.
        // Stored values outside the range are clamped to the ends.
        return Mth.clamp((actual - min) / (max - min), 0.0D, 1.0D);
    }

    private static String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    private static String resolveCurrentBiomeId(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || !minecraft.level.dimension().equals(Level.NETHER)) {
            return DEFAULT_NETHER_BIOMES[0];
        }
        // Without a player the lookup uses the world origin. A biome holder with no registry key
        // falls back to the first default biome.
        BlockPos pos = minecraft.player == null ? BlockPos.ZERO : minecraft.player.blockPosition();
        return minecraft.level.getBiome(pos).unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse(DEFAULT_NETHER_BIOMES[0]);
    }

    /**
     * Declaration order sets the navigation order, the layout order in init and the order
     * activeSection walks through. Each accent is a full ARGB color.
     */
    private enum Section {
        CORE("Core", "Enable storm systems and global storm features.", 0xFFFF7A24),
        TIMING("Timing", "Natural storm timing and fade behavior.", 0xFFFFD66B),
        STORM_PARTICLES("Old Particles", "Existing ash/fire-rain particles.", 0xFFFF9B5A),
        FIRE_DUST_SHAPE("Fire Dust Shape", "Fire Dust density, size, opacity, and spawn envelope.", 0xFFFFB36B),
        FIRE_DUST_MOTION("Fire Dust Motion", "Fire Dust direction, speed, wiggle, rotation, and fade.", 0xFFB8F7FF),
        FIRE_DUST_COLORS("Fire Dust Colors", "Default and per-Nether-biome Fire Dust colors.", 0xFF77D9FF);

        private final String title;
        private final String description;
        private final int accent;

        Section(String title, String description, int accent) {
            this.title = title;
            this.description = description;
            this.accent = accent;
        }
    }

    private record Label(String text, int x, int y, int color) {
    }

    private record SectionAnchor(Section section, int contentY) {
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    private final class SectionNavButton extends Button {
        private final Section section;

        private SectionNavButton(int x, int y, int width, int height, Section section) {
            // Clicking sets only targetScroll. The view then eases there through tickUi.
            super(x, y, width, height, Component.literal(section.title), button -> scrollToSection(section), DEFAULT_NARRATION);
            this.section = section;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // The highlighted entry follows the scroll position, not the last button clicked.
            boolean selected = activeSection() == section;
            boolean hovered = isHoveredOrFocused();
            renderCardShell(graphics, getX(), getY(), getWidth(), getHeight(), section.accent, selected, hovered);
            graphics.text(font, (selected ? "> " : "") + section.title, getX() + 10, getY() + 7, selected ? 0xFFFFFFFF : 0xFFBDBDBD, false);
        }
    }

    private final class ToggleButton extends Button {
        private final String label;
        private final BooleanSupplier getter;
        private final int accent;

        private ToggleButton(int x, int y, int width, int height, String label, BooleanSupplier getter, Runnable toggle, int accent) {
            // The on state is read through getter on every draw, so the label stays correct after
            // external changes such as a reset.
            super(x, y, width, height, Component.literal(label), button -> toggle.run(), DEFAULT_NARRATION);
            this.label = label;
            this.getter = getter;
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            boolean on = getter.getAsBoolean();
            boolean hovered = isHoveredOrFocused();
            // The on state doubles as the card's selected highlight.
            renderCardShell(graphics, getX(), getY(), getWidth(), getHeight(), accent, on, hovered);
            String text = label + ": " + (on ? "ON" : "OFF");
            graphics.centeredText(font, trimToWidth(text, getWidth() - 10), getX() + getWidth() / 2, getY() + 7, on ? 0xFFFFFFFF : 0xFFBDBDBD);
        }
    }

    private final class ActionButton extends Button {
        private final int accent;

        private ActionButton(int x, int y, int width, int height, Component label, int accent, OnPress onPress) {
            super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = isHoveredOrFocused();
            renderCardShell(graphics, getX(), getY(), getWidth(), getHeight(), accent, false, hovered);
            graphics.centeredText(font, trimToWidth(getMessage().getString(), getWidth() - 10), getX() + getWidth() / 2, getY() + 6, hovered ? 0xFFFFFFFF : 0xFFE8EDF5);
        }
    }

    private final class ColorSelectButton extends Button {
        private final String label;
        private final String biomeId;

        private ColorSelectButton(int x, int y, int width, int height, String label, String biomeId) {
            super(x, y, width, height, Component.literal(label), button -> {
                // The selection changes before init, so the rebuilt override toggle and color
                // sliders read the new target.
                selectedBiomeId = biomeId;
                flashStatus("Selected " + (biomeId.isBlank() ? "global color" : biomeId));
                init();
            }, DEFAULT_NARRATION);
            this.label = label;
            this.biomeId = biomeId;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            boolean selected = biomeId.equals(selectedBiomeId);
            boolean hovered = isHoveredOrFocused();
            int color = colorFor(biomeId);
            // The card's accent is the entry's own effective color, so the glow and stripe preview
            // the color.
            renderCardShell(graphics, getX(), getY(), getWidth(), getHeight(), color, selected, hovered);
            graphics.text(font, trimToWidth((selected ? "> " : "") + label, getWidth() - 34), getX() + 9, getY() + 7, selected ? 0xFFFFFFFF : 0xFFBDBDBD, false);
            int swatchX = getX() + getWidth() - 22;
            graphics.fill(swatchX, getY() + 5, swatchX + 12, getY() + 17, 0xFF000000 | color);
            graphics.fill(swatchX - 1, getY() + 4, swatchX + 13, getY() + 5, 0xFFFFFFFF);
            graphics.fill(swatchX - 1, getY() + 17, swatchX + 13, getY() + 18, 0xFFFFFFFF);
            graphics.fill(swatchX - 1, getY() + 5, swatchX, getY() + 17, 0xFFFFFFFF);
            graphics.fill(swatchX + 12, getY() + 5, swatchX + 13, getY() + 17, 0xFFFFFFFF);
        }

        private int colorFor(String biomeId) {
            // Mirrors selectedColor for an arbitrary id: the global color when the id is blank or
            // there is no override map, and otherwise the override if present.
            if (biomeId.isBlank() || editing.netherStormFireDustBiomeColors == null) {
                return editing.netherStormFireDustColor & 0xFFFFFF;
            }
            Integer override = editing.netherStormFireDustBiomeColors.get(biomeId);
            return override == null
                    ? editing.netherStormFireDustColor & 0xFFFFFF
                    : override & 0xFFFFFF;
        }
    }

    private final class LabeledSlider extends AbstractSliderButton {
        private final String label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final String format;
        private final Runnable changed;

        private LabeledSlider(int x, int y, int width, String label, double min, double max, double step,
                              DoubleSupplier getter, DoubleConsumer setter, String format, Runnable changed) {
            // The slider's starting position comes from the stored value. The message starts empty
            // and is filled by updateMessage below.
            super(x, y, width, CONTROL_HEIGHT, Component.empty(), normalized(getter.getAsDouble(), min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.format = format;
            this.changed = changed;
            updateMessage();
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Re-reads the stored value on every draw, so resets, color-target switches and hue
            // memory show immediately, without the widget being rebuilt.
            this.value = normalized(getter.getAsDouble(), min, max);
            updateMessage();
            boolean hovered = isHoveredOrFocused();
            // The accent follows whichever section is active, not the section the slider belongs
            // to.
            int accent = activeSection().accent;
            renderCardShell(graphics, getX(), getY(), getWidth(), getHeight(), accent, false, hovered);
            int barX = getX() + 8;
            int barY = getY() + getHeight() - 6;
            int barWidth = getWidth() - 16;
            // The marker sits at the fraction of the bar width. On a 203-wide slider (bar 187), a
            // value of 0.5 places it at barX + 94.
            int markerX = barX + Math.round(barWidth * (float) this.value);
            graphics.fill(barX, barY, barX + barWidth, barY + 3, 0xFF05070B);
            graphics.fill(barX, barY, markerX, barY + 3, accent);
            graphics.fill(markerX - 1, barY - 3, markerX + 2, barY + 6, 0xFFE8EDF5);
            graphics.text(font, trimToWidth(getMessage().getString(), getWidth() - 16), getX() + 8, getY() + 5, 0xFFE8EDF5, false);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // Converts one step into slider units. For Min Seconds this is 1 / 1798 ≈
                // 0.000556, so each key press moves exactly one second.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // The message shows the stored value, so it matches what was actually written after
            // snapping and clamping.
            setMessage(Component.literal(label + ": " + formatValue(format, getter.getAsDouble())));
        }

        @Override
        protected void applyValue() {
            // Maps the 0..1 position back to the range, then snaps to a multiple of step. For
            // Sound Volume (0..4, step 0.01), 0.3337 gives 1.3348, which snaps to 133 * 0.01 =
            // 1.33. For Fire Dust Cap, 0.5 gives 2048, which snaps to 2050.
            double value = min + (max - min) * this.value;
            if (step > 0.0D) {
                value = Math.round(value / step) * step;
            }
            // The clamp comes after snapping because a rounded multiple of step can land just
            // outside the range. For Particle Size (0.01..1.5, step 0.005), the low end stays at
            // 0.01.
            value = Mth.clamp(value, min, max);
            setter.accept(value);
            // The callback runs only after the setter, so the preview and status message see the
            // new value.
            if (changed != null) {
                changed.run();
            }
            updateMessage();
        }
    }
}

/*
 * Builds a full-screen editor for the client bird ambience settings. Every control works directly
 * on the mutable ExperimentalConfig named editing, while the second config, defaults, is read only
 * as the source for reset actions and for extra biome ids. The left navigation picks one of seven
 * Section pages, and switching pages re-runs init, which recomputes the panel layout and rebuilds
 * the widgets for the active page only. Toggles, sliders and buttons write into editing through
 * getter and setter lambdas, then pass editing to ExperimentalConfigManager.preview. The Biomes
 * page keeps a filtered, scrollable list whose selection drives per-biome override profiles, and
 * the summary column redraws cost meters, the selected profile and hover hints every frame.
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
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Screen class whose layout fields are recomputed from width and height in init. Its widget
 * references are valid only for the page built by the most recent init.
 */
public final class ExperimentalBirdConfigScreen extends FixedScaleScreen {
    /**
     * Layout constants in scaled GUI pixels. The nav column and the summary column have fixed
     * widths, and the content panel takes the width left between them, with a floor of 360.
     */
    private static final int PANEL_MARGIN = 18;
    private static final int MAIN_TOP = 52;
    private static final int BOTTOM_PAD = 38;
    private static final int NAV_WIDTH = 150;
    private static final int SUMMARY_WIDTH = 184;
    private static final int PANEL_GAP = 10;
    /**
     * CONTROL_HEIGHT is the height of every toggle, slider and page action button. ROW_GAP is the
     * vertical step between rows of them, which leaves 9 pixels under each 22-pixel control; the
     * summary meters reuse the same step.
     */
    private static final int CONTROL_HEIGHT = 22;
    private static final int ROW_GAP = 31;
    /**
     * Each biome list row is 19 pixels tall. renderBiomeList, visibleRows and clickBiomeList all
     * use this value, so drawing and hit testing stay in step.
     */
    private static final int BIOME_ROW_HEIGHT = 19;
    private static final int SCROLLBAR_WIDTH = 7;

    private final Screen parent;
    /**
     * editing is changed in place by every control and is what the preview call receives. defaults
     * is only read, by the reset actions and to collect biome ids.
     */
    private final ExperimentalConfig editing;
    private final ExperimentalConfig defaults;
    /**
     * allBiomes holds the global entry followed by every known biome id in sorted order.
     * filteredBiomes is the subset that matches the search text, and selectedIndex and listScroll
     * both index into filteredBiomes, not allBiomes.
     */
    private final List<BiomeEntry> allBiomes = new ArrayList<>();
    private final List<BiomeEntry> filteredBiomes = new ArrayList<>();
    /**
     * Pairs each described widget with its hint text. The list is cleared and refilled on each
     * init together with the widgets, so hover hints only ever come from controls on the current
     * page.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    private Section activeSection = Section.OVERVIEW;
    private EditBox searchBox;
    /**
     * The EditBox is recreated by every init, but searchText outlives it, so the query survives
     * page switches and re-inits.
     */
    private String searchText = "";
    private int listScroll;
    private int selectedIndex;
    /**
     * Holds the selected biome id, or the empty string when the global row or nothing is selected.
     * applyFilter uses it to find the same biome again after the filtered list changes.
     */
    private String selectedBiomeId = "";
    private String status = "";
    /**
     * Counts down once per rendered frame in tickUi. While it is positive, renderStatus shows
     * status in statusAccent instead of the idle text.
     */
    private int statusTicks;
    private int statusAccent = Section.OVERVIEW.accent;

    /**
     * Panel bounds computed in init. Rendering, hit testing and scroll limits read these fields
     * instead of recomputing the layout.
     */
    private int navX;
    private int navY;
    private int panelHeight;
    private int contentX;
    private int contentWidth;
    private int summaryX;
    private int summaryY;
    private int summaryHeight;
    private int biomeListX;
    private int biomeListTop;
    private int biomeListBottom;
    private int biomeListWidth;
    private int biomeEditorX;
    private int biomeEditorWidth;

    /**
     * Biome page controls whose active state depends on the selection. init sets them to null, so
     * updateBiomeControls skips them while another page is shown.
     */
    private StudioToggleButton overrideButton;
    private StudioToggleButton biomeEnabledButton;
    private StudioActionButton resetSelectedButton;
    private StudioActionButton copyButton;

    /**
     * The selection starts at the biome under the player, so the first init's applyFilter finds
     * and selects that row. Outside a world the id is empty and the global row is selected
     * instead.
     */
    private ExperimentalBirdConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Bird Particles"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
        this.selectedBiomeId = resolveCurrentBiomeId(Minecraft.getInstance());
    }

    /**
     * Factory that returns the new screen typed as a plain Screen; the constructor itself is
     * private.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalBirdConfigScreen(parent, editing, defaults);
    }

    /**
     * Runs when the screen opens and again from switchSection, rebuilding everything. The order
     * matters: layout fields must be set before any widget is placed, and rebuildBiomeEntries must
     * refill allBiomes before applyFilter reads it. updateBiomeControls runs again at the end
     * because the call inside applyFilter happens while the biome widgets are still null.
     */
    @Override
    protected void init() {
        applyFixedScaleDimensions();
        // Widgets and their hover descriptions are cleared together, so describedWidgets never
        // points at a widget that is no longer on screen.
        clearWidgets();
        describedWidgets.clear();
        searchBox = null;
        overrideButton = null;
        biomeEnabledButton = null;
        resetSelectedButton = null;
        copyButton = null;

        navX = PANEL_MARGIN;
        navY = MAIN_TOP;
        // Example with a scaled size of 854 by 480. panelHeight is 480 - 52 - 38 = 390, summaryX
        // is 854 - 18 - 184 = 652, and contentX below is 18 + 150 + 10 = 178.
        panelHeight = height - MAIN_TOP - BOTTOM_PAD;
        summaryX = width - PANEL_MARGIN - SUMMARY_WIDTH;
        summaryY = MAIN_TOP;
        summaryHeight = panelHeight;
        contentX = navX + NAV_WIDTH + PANEL_GAP;
        // Continuing the example, contentWidth is 652 - 10 - 178 = 464. On narrow screens the 360
        // floor takes precedence over the space left before the summary panel.
        contentWidth = Math.max(360, summaryX - PANEL_GAP - contentX);

        // Biome page geometry inside the content panel's 14-pixel padding. With innerWidth 436 the
        // list takes round(436 * 0.55) = 240 pixels, and the editor starts at 192 + 240 + 10 = 442
        // with 192 + 436 - 442 = 186 pixels. Each is subject to its minimum width.
        int innerX = contentX + 14;
        int innerWidth = contentWidth - 28;
        biomeListWidth = Math.max(205, Math.round(innerWidth * 0.55F));
        biomeListX = innerX;
        biomeListTop = navY + 91;
        biomeListBottom = navY + panelHeight - 11;
        biomeEditorX = biomeListX + biomeListWidth + PANEL_GAP;
        biomeEditorWidth = Math.max(150, innerX + innerWidth - biomeEditorX);

        rebuildBiomeEntries();
        applyFilter(searchText);
        addSectionButtons();
        addActivePage();
        addFooterButtons();
        // This needs the final list bounds so that visibleRows is correct. It scrolls the list to
        // bring the restored selection into view.
        keepSelectedBiomeVisible();
        updateBiomeControls();
    }

    /**
     * Two columns share the content width minus padding and gap. With contentWidth 464,
     * columnWidth is (464 - 28 - 10) / 2 = 213 and the right column starts at 192 + 213 + 10 =
     * 415. The Biomes page ignores these values and uses the list and editor geometry set in init.
     */
    private void addActivePage() {
        int gap = PANEL_GAP;
        int columnWidth = Math.max(155, (contentWidth - 28 - gap) / 2);
        int leftX = contentX + 14;
        int rightX = leftX + columnWidth + gap;
        int top = navY + 66;

        switch (activeSection) {
            case OVERVIEW -> addOverviewPage(leftX, rightX, columnWidth, top);
            case SPAWNING -> addSpawningPage(leftX, rightX, columnWidth, top);
            case FLIGHT -> addFlightPage(leftX, rightX, columnWidth, top);
            case WINGS -> addWingsPage(leftX, rightX, columnWidth, top);
            case FLOCKING -> addFlockingPage(leftX, rightX, columnWidth, top);
            case AUDIO -> addAudioPage(leftX, rightX, columnWidth, top);
            case BIOMES -> addBiomesPage();
        }
    }

    /**
     * Full-width rows pass width * 2 + PANEL_GAP, so they span both columns and the gap between
     * them exactly.
     */
    private void addOverviewPage(int leftX, int rightX, int width, int top) {
        addToggle(leftX, top, width, "Birds Master", () -> editing.worldAmbienceBirdsEnabled,
                () -> editing.worldAmbienceBirdsEnabled = !editing.worldAmbienceBirdsEnabled,
                Section.OVERVIEW.accent, "Global master switch for all client-side biome birds.");
        // Edits the same flag as the first toggle on the 3D Wings page. Each button reads its
        // state from the getter on every frame, so the two always agree.
        addToggle(rightX, top, width, "3D Bird Models",
                () -> editing.worldAmbienceBirdHingedWings,
                () -> editing.worldAmbienceBirdHingedWings = !editing.worldAmbienceBirdHingedWings,
                Section.WINGS.accent, "Use each bird family's pixel-extruded split-wing model in flight. Their shared animation controls are on the 3D Wings page.");
        top += ROW_GAP;
        addToggle(leftX, top, width, "Open-Air Fallback",
                () -> editing.worldAmbienceBirdOpenAirFallback,
                () -> editing.worldAmbienceBirdOpenAirFallback = !editing.worldAmbienceBirdOpenAirFallback,
                0xFF9BE8D8, "Allow a group to start in open air when no valid nearby perch can be found.");
        // Action buttons on this page only navigate. switchSection rebuilds the whole screen for
        // the chosen page.
        addAction(rightX, top, width, "Tune 3D Wings", Section.WINGS.accent,
                button -> switchSection(Section.WINGS),
                "Open the shared flap, glide, wing-angle, landing boost, and smoothness controls for both bird models.");
        top += ROW_GAP;
        addAction(leftX, top, width * 2 + PANEL_GAP, "Open Biome Profiles", Section.BIOMES.accent,
                button -> switchSection(Section.BIOMES),
                "Open the dedicated biome search, override, density, and size editor.");
    }

    private void addSpawningPage(int leftX, int rightX, int width, int top) {
        // These bounds are only the editor's ranges. applyValue clamps every write to min and max,
        // and a stored value outside the range just pins the handle at an end, because normalize
        // clamps it.
        addSlider(leftX, top, width, "Global Density", 0.0D, 20.0D, 0.05D,
                () -> editing.worldAmbienceBirdDensity,
                value -> editing.worldAmbienceBirdDensity = value,
                "%.2f", "Default bird density used by biomes without an override.");
        addSlider(rightX, top, width, "Global Size", 0.1D, 3.0D, 0.05D,
                () -> editing.worldAmbienceBirdSize,
                value -> editing.worldAmbienceBirdSize = value,
                "%.2f", "Default rendered bird size used by biomes without an override.");
        top += ROW_GAP;
        addSlider(leftX, top, width, "Bird Cap", 0.0D, 64.0D, 1.0D,
                () -> editing.worldAmbienceBirdCap,
                value -> editing.worldAmbienceBirdCap = (int) Math.round(value),
                "%d", "Maximum number of active birds around the client.");
        addSlider(rightX, top, width, "Spawn Rate", 0.0D, 12.0D, 0.05D,
                () -> editing.worldAmbienceBirdSpawnRate,
                value -> editing.worldAmbienceBirdSpawnRate = value,
                "%.2f", "Global multiplier for bird spawn attempts and successful groups.");
        top += ROW_GAP;
        addSlider(leftX, top, width, "Spawn Range", 8.0D, 192.0D, 1.0D,
                () -> editing.worldAmbienceBirdSpawnRange,
                value -> editing.worldAmbienceBirdSpawnRange = value,
                "%.0f", "Maximum distance around the client where new bird groups can appear.");
        addSlider(rightX, top, width, "Minimum Distance", 0.0D, 96.0D, 1.0D,
                () -> editing.worldAmbienceBirdMinSpawnDistance,
                value -> editing.worldAmbienceBirdMinSpawnDistance = value,
                "%.0f", "Minimum distance from the client where a new group can appear.");
    }

    private void addFlightPage(int leftX, int rightX, int width, int top) {
        addSlider(leftX, top, width, "Flight Height", 2.0D, 64.0D, 0.5D,
                () -> editing.worldAmbienceBirdFlightHeight,
                value -> editing.worldAmbienceBirdFlightHeight = value,
                "%.1f", "Target height birds maintain above terrain while cruising.");
        addSlider(rightX, top, width, "Perch Chance", 0.0D, 1.0D, 0.01D,
                () -> editing.worldAmbienceBirdPerchChance,
                value -> editing.worldAmbienceBirdPerchChance = value,
                "%.2f", "How readily cruising birds begin a landing approach toward a nearby surface.");
        top += ROW_GAP;
        addSlider(leftX, top, width, "Original Sprite Speed", 0.1D, 6.0D, 0.05D,
                () -> editing.worldAmbienceBirdFlapSpeed,
                value -> editing.worldAmbienceBirdFlapSpeed = value,
                "%.2fx", "Animation speed for the original flat bird frames only. Black 3D wing speed is separate on the 3D Wings page.");
        addSlider(rightX, top, width, "Preferred Distance", 8.0D, 160.0D, 1.0D,
                () -> editing.worldAmbienceBirdPreferredDistance,
                value -> editing.worldAmbienceBirdPreferredDistance = value,
                "%.0f", "Distance birds prefer to keep from the client when selecting normal flight goals.");
        top += ROW_GAP;
        // Minimum Speed and Maximum Speed are independent sliders. Unlike the glide and
        // call-interval pairs, neither setter adjusts the other.
        addSlider(leftX, top, width, "Minimum Speed", 0.01D, 1.5D, 0.01D,
                () -> editing.worldAmbienceBirdMinSpeed,
                value -> editing.worldAmbienceBirdMinSpeed = value,
                "%.2f", "Lowest normal cruise speed after steering is applied.");
        addSlider(rightX, top, width, "Maximum Speed", 0.02D, 2.0D, 0.01D,
                () -> editing.worldAmbienceBirdMaxSpeed,
                value -> editing.worldAmbienceBirdMaxSpeed = value,
                "%.2f", "Highest flight speed after steering, fleeing, and flock influence are applied.");
    }

    /**
     * Eight rows in total. The reset button sits at top + 7 * 31, which is 217 pixels below the
     * first row, making this the tallest page.
     */
    private void addWingsPage(int leftX, int rightX, int width, int top) {
        addToggle(leftX, top, width * 2 + PANEL_GAP, "3D Bird Models",
                () -> editing.worldAmbienceBirdHingedWings,
                () -> editing.worldAmbienceBirdHingedWings = !editing.worldAmbienceBirdHingedWings,
                Section.WINGS.accent,
                "Switch both beige and black birds between their original flat flight frames and their matching pixel-extruded hinged 3D models.");
        top += ROW_GAP;
        addSlider(leftX, top, width, "3D Flap Speed", 0.2D, 4.0D, 0.05D,
                () -> editing.worldAmbienceBirdHingedFlapSpeed,
                value -> editing.worldAmbienceBirdHingedFlapSpeed = value,
                "%.2fx", "Independent flap cadence shared by both 3D bird models. This does not change the old sprite animation.");
        addSlider(rightX, top, width, "Motion Smoothness", 0.0D, 1.0D, 0.05D,
                () -> editing.worldAmbienceBirdHingedSmoothness,
                value -> editing.worldAmbienceBirdHingedSmoothness = value,
                "%.2f", "Low values snap quickly to each stroke; high values produce softer, springier wing motion.");
        top += ROW_GAP;
        addSlider(leftX, top, width, "Random Speed Minimum", 0.25D, 1.0D, 0.05D,
                () -> editing.worldAmbienceBirdHingedFlapMinScale,
                value -> editing.worldAmbienceBirdHingedFlapMinScale = value,
                "%.2fx", "Slowest randomized cadence as a multiplier of 3D Flap Speed. Each bird gets its own changing rate.");
        addSlider(rightX, top, width, "Random Speed Maximum", 1.0D, 2.0D, 0.05D,
                () -> editing.worldAmbienceBirdHingedFlapMaxScale,
                value -> editing.worldAmbienceBirdHingedFlapMaxScale = value,
                "%.2fx", "Fastest randomized cadence as a multiplier of 3D Flap Speed. Set both random limits to 1.00x for a constant rate.");
        top += ROW_GAP;
        addSlider(leftX, top, width, "Speed Change Time", 0.25D, 8.0D, 0.05D,
                () -> editing.worldAmbienceBirdHingedFlapVariationSeconds,
                value -> editing.worldAmbienceBirdHingedFlapVariationSeconds = value,
                "%.2f s", "Average time each bird takes to ease from one randomized flap speed to the next. The actual time also varies slightly per change.");
        addSlider(rightX, top, width, "Landing Flap Boost", 1.0D, 3.0D, 0.05D,
                () -> editing.worldAmbienceBirdHingedLandingBoost,
                value -> editing.worldAmbienceBirdHingedLandingBoost = value,
                "%.2fx", "Maximum cadence boost as a 3D bird slows and flares for landing.");
        top += ROW_GAP;
        addSlider(leftX, top, width, "Upstroke Angle", 5.0D, 120.0D, 1.0D,
                () -> editing.worldAmbienceBirdHingedUpstrokeDegrees,
                value -> editing.worldAmbienceBirdHingedUpstrokeDegrees = value,
                "%.0f deg", "How far the hinged wings rise above their level flight pose.");
        addSlider(rightX, top, width, "Downstroke Angle", 5.0D, 120.0D, 1.0D,
                () -> editing.worldAmbienceBirdHingedDownstrokeDegrees,
                value -> editing.worldAmbienceBirdHingedDownstrokeDegrees = value,
                "%.0f deg", "How far the hinged wings sweep below their level flight pose.");
        top += ROW_GAP;
        addSlider(leftX, top, width, "Glide Frequency", 0.0D, 2.0D, 0.05D,
                () -> editing.worldAmbienceBirdHingedGlideFrequency,
                value -> editing.worldAmbienceBirdHingedGlideFrequency = value,
                "%.2f /s", "Glide attempts per eligible second. Zero disables gliding; birds must be descending at a safe horizontal speed.");
        addSlider(rightX, top, width, "Glide Minimum", 0.25D, 10.0D, 0.05D,
                () -> editing.worldAmbienceBirdHingedGlideMinSeconds,
                value -> {
                    // Raising the minimum above the current maximum lifts the maximum with it,
                    // keeping min <= max. Lowering the minimum leaves the maximum alone.
                    editing.worldAmbienceBirdHingedGlideMinSeconds = value;
                    if (editing.worldAmbienceBirdHingedGlideMaxSeconds < value) {
                        editing.worldAmbienceBirdHingedGlideMaxSeconds = value;
                    }
                }, "%.2f s", "Shortest random glide. A glide ends early if the bird climbs, slows down, lands, or becomes spooked.");
        top += ROW_GAP;
        // The maximum setter clamps instead of pushing. A drag below the current minimum stores
        // the minimum, and since the slider re-reads its getter each frame, the handle snaps back
        // to it.
        addSlider(leftX, top, width, "Glide Maximum", 0.25D, 10.0D, 0.05D,
                () -> editing.worldAmbienceBirdHingedGlideMaxSeconds,
                value -> editing.worldAmbienceBirdHingedGlideMaxSeconds = Math.max(value, editing.worldAmbienceBirdHingedGlideMinSeconds),
                "%.2f s", "Longest random glide while the bird remains in a fast, descending cruise.");
        top += ROW_GAP;
        // Copies only the eleven hinged-motion fields from defaults. The 3D model toggle and every
        // other page keep their edited values. applyPreview is called by hand because this button
        // is not built through addToggle or addSlider.
        addAction(leftX, top, width * 2 + PANEL_GAP, "Reset 3D Wing Motion", Section.WINGS.accent, button -> {
            editing.worldAmbienceBirdHingedFlapSpeed = defaults.worldAmbienceBirdHingedFlapSpeed;
            editing.worldAmbienceBirdHingedFlapMinScale = defaults.worldAmbienceBirdHingedFlapMinScale;
            editing.worldAmbienceBirdHingedFlapMaxScale = defaults.worldAmbienceBirdHingedFlapMaxScale;
            editing.worldAmbienceBirdHingedFlapVariationSeconds = defaults.worldAmbienceBirdHingedFlapVariationSeconds;
            editing.worldAmbienceBirdHingedUpstrokeDegrees = defaults.worldAmbienceBirdHingedUpstrokeDegrees;
            editing.worldAmbienceBirdHingedDownstrokeDegrees = defaults.worldAmbienceBirdHingedDownstrokeDegrees;
            editing.worldAmbienceBirdHingedLandingBoost = defaults.worldAmbienceBirdHingedLandingBoost;
            editing.worldAmbienceBirdHingedSmoothness = defaults.worldAmbienceBirdHingedSmoothness;
            editing.worldAmbienceBirdHingedGlideFrequency = defaults.worldAmbienceBirdHingedGlideFrequency;
            editing.worldAmbienceBirdHingedGlideMinSeconds = defaults.worldAmbienceBirdHingedGlideMinSeconds;
            editing.worldAmbienceBirdHingedGlideMaxSeconds = defaults.worldAmbienceBirdHingedGlideMaxSeconds;
            applyPreview();
            flashStatus("3D wing motion reset", Section.WINGS.accent);
        }, "Restore only the shared 3D flap and glide controls without changing spawning, flight paths, audio, or biome profiles.");
    }

    /**
     * Four independent sliders with no rules linking them; each change goes through addSlider's
     * shared callback.
     */
    private void addFlockingPage(int leftX, int rightX, int width, int top) {
        addSlider(leftX, top, width, "Reaction Distance", 0.0D, 64.0D, 0.5D,
                () -> editing.worldAmbienceBirdReactionDistance,
                value -> editing.worldAmbienceBirdReactionDistance = value,
                "%.1f", "Distance where birds react to nearby players and entities.");
        addSlider(rightX, top, width, "Flock Range", 0.0D, 80.0D, 0.5D,
                () -> editing.worldAmbienceBirdFlockRange,
                value -> editing.worldAmbienceBirdFlockRange = value,
                "%.1f", "Distance where same-family birds align and influence one another.");
        top += ROW_GAP;
        addSlider(leftX, top, width, "Separation", 0.0D, 16.0D, 0.1D,
                () -> editing.worldAmbienceBirdSeparationDistance,
                value -> editing.worldAmbienceBirdSeparationDistance = value,
                "%.1f", "Personal space birds try to retain while flying together.");
        addSlider(rightX, top, width, "Flock Strength", 0.0D, 3.0D, 0.05D,
                () -> editing.worldAmbienceBirdFlockStrength,
                value -> editing.worldAmbienceBirdFlockStrength = value,
                "%.2f", "Strength of alignment, cohesion, and separation corrections.");
    }

    private void addAudioPage(int leftX, int rightX, int width, int top) {
        // A 0.005 step gives 600 positions across the 0 to 3 volume range, the finest step on this
        // screen, shared only with Flyaway Volume.
        addSlider(leftX, top, width, "Call Volume", 0.0D, 3.0D, 0.005D,
                () -> editing.worldAmbienceBirdCallVolume,
                value -> editing.worldAmbienceBirdCallVolume = value,
                "%.3f", "Volume for random positional bird calls. Low values retain fine quiet control.");
        addSlider(rightX, top, width, "Hearing Range", 4.0D, 128.0D, 1.0D,
                () -> editing.worldAmbienceBirdCallRange,
                value -> editing.worldAmbienceBirdCallRange = value,
                "%.0f", "Maximum distance where bird calls can be heard.");
        top += ROW_GAP;
        addSlider(leftX, top, width, "Call Chance", 0.0D, 1.0D, 0.01D,
                () -> editing.worldAmbienceBirdCallChance,
                value -> editing.worldAmbienceBirdCallChance = value,
                "%.2f", "Chance that an individual call timer actually produces a sound.");
        addSlider(rightX, top, width, "Minimum Interval", 1.0D, 300.0D, 1.0D,
                () -> editing.worldAmbienceBirdCallMinSeconds,
                value -> {
                    // The interval pair keeps min <= max from both sides. Raising the minimum
                    // lifts the maximum, and lowering the maximum pulls the minimum down, so
                    // neither slider blocks the other.
                    editing.worldAmbienceBirdCallMinSeconds = value;
                    if (editing.worldAmbienceBirdCallMaxSeconds < value) {
                        editing.worldAmbienceBirdCallMaxSeconds = value;
                    }
                }, "%.0f s", "Shortest random delay before an individual bird can try to call.");
        top += ROW_GAP;
        addSlider(leftX, top, width, "Maximum Interval", 1.0D, 300.0D, 1.0D,
                () -> editing.worldAmbienceBirdCallMaxSeconds,
                value -> {
                    editing.worldAmbienceBirdCallMaxSeconds = value;
                    // Mirror of the minimum rule. For example, a minimum of 120 with the maximum
                    // dragged to 60 leaves both at 60.
                    if (editing.worldAmbienceBirdCallMinSeconds > value) {
                        editing.worldAmbienceBirdCallMinSeconds = value;
                    }
                }, "%.0f s", "Longest random delay before an individual bird can try to call.");
        addSlider(rightX, top, width, "Excerpt Minimum", 0.5D, 15.0D, 0.1D,
                () -> editing.worldAmbienceBirdCallExcerptMinSeconds,
                value -> {
                    // The excerpt limits follow the glide pattern, not the interval pattern. The
                    // minimum pushes the maximum up, but the maximum setter clamps at the minimum
                    // instead of lowering it.
                    editing.worldAmbienceBirdCallExcerptMinSeconds = value;
                    if (editing.worldAmbienceBirdCallExcerptMaxSeconds < value) {
                        editing.worldAmbienceBirdCallExcerptMaxSeconds = value;
                    }
                }, "%.1f s", "Shortest excerpt selected from a random position in the continuous bird recording.");
        top += ROW_GAP;
        addSlider(leftX, top, width, "Excerpt Maximum", 0.5D, 15.0D, 0.1D,
                () -> editing.worldAmbienceBirdCallExcerptMaxSeconds,
                value -> editing.worldAmbienceBirdCallExcerptMaxSeconds = Math.max(value, editing.worldAmbienceBirdCallExcerptMinSeconds),
                "%.1f s", "Longest excerpt selected from a random position in the continuous bird recording.");
        addSlider(rightX, top, width, "Fade In", 0.0D, 4.0D, 0.05D,
                () -> editing.worldAmbienceBirdCallFadeInSeconds,
                value -> editing.worldAmbienceBirdCallFadeInSeconds = value,
                "%.2f s", "Time each randomized excerpt takes to reach full volume.");
        top += ROW_GAP;
        addSlider(leftX, top, width, "Fade Out", 0.0D, 4.0D, 0.05D,
                () -> editing.worldAmbienceBirdCallFadeOutSeconds,
                value -> editing.worldAmbienceBirdCallFadeOutSeconds = value,
                "%.2f s", "Time each randomized excerpt takes to fade away.");
        addSlider(rightX, top, width, "Flyaway Volume", 0.0D, 3.0D, 0.005D,
                () -> editing.worldAmbienceBirdFlyAwayVolume,
                value -> editing.worldAmbienceBirdFlyAwayVolume = value,
                "%.3f", "Separate volume for the short sound produced when grounded birds take off.");
    }

    /**
     * Builds the search box and the editor column. The biome list itself is not a widget: it is
     * drawn in renderBiomeList and hit-tested in clickBiomeList.
     */
    private void addBiomesPage() {
        int searchY = navY + 63;
        searchBox = addRenderableWidget(new EditBox(font, biomeListX, searchY, biomeListWidth, 20,
                Component.literal("Search biome profiles")));
        searchBox.setMaxLength(160);
        // The stored query is restored before the responder is attached, so rebuilding the page
        // does not run filtering through the responder.
        searchBox.setValue(searchText);
        searchBox.setResponder(value -> {
            // Each keystroke refilters and then scrolls so the selection stays in view.
            // applyFilter may move the selection when the selected biome stops matching.
            searchText = value == null ? "" : value;
            applyFilter(searchText);
            keepSelectedBiomeVisible();
        });

        // The editor column starts level with the search box. The extra 12 and 14 pixels added
        // below separate the toggle, slider and action groups.
        int top = searchY;
        overrideButton = addDescribedWidget(new StudioToggleButton(biomeEditorX, top, biomeEditorWidth, "Biome Override",
                this::hasSelectedOverride, () -> {
                    toggleSelectedOverride();
                    flashStatus("Biome profile updated", Section.BIOMES.accent);
                }, Section.BIOMES.accent), "Create or remove a dedicated bird profile for the selected biome.");
        top += ROW_GAP;
        // The getter reads through selectedProfileView, so an inherited biome shows the global
        // profile's flag. The first toggle creates the override via ensureSelectedProfile, and
        // updateBiomeControls then enables Reset Selected Profile, which depends on that override
        // existing.
        biomeEnabledButton = addDescribedWidget(new StudioToggleButton(biomeEditorX, top, biomeEditorWidth, "Birds In Biome",
                () -> selectedProfileView().enabled, () -> {
                    setSelectedEnabled(!selectedProfileView().enabled);
                    applyPreview();
                    updateBiomeControls();
                    flashStatus("Biome availability updated", Section.BIOMES.accent);
                }, 0xFF9BE8D8), "Allow or block birds in the selected biome. The global master switch must also be on.");
        top += ROW_GAP + 12;
        // On the global row the density and size sliders write the global fields instead of an
        // override. They therefore mirror Global Density and Global Size on the Spawning page.
        addSlider(biomeEditorX, top, biomeEditorWidth, "Profile Density", 0.0D, 20.0D, 0.05D,
                () -> selectedProfileView().density, this::setSelectedDensity,
                "%.2f", "Density for this biome profile. Editing an inherited biome automatically creates its override.");
        top += ROW_GAP;
        addSlider(biomeEditorX, top, biomeEditorWidth, "Profile Size", 0.1D, 3.0D, 0.05D,
                () -> selectedProfileView().size, this::setSelectedSize,
                "%.2f", "Bird size for this biome profile. Editing an inherited biome automatically creates its override.");
        top += ROW_GAP + 14;
        copyButton = addDescribedWidget(new StudioActionButton(biomeEditorX, top, biomeEditorWidth, CONTROL_HEIGHT,
                Component.literal("Copy Profile To..."), 0xFF73D7FF,
                button -> openBulkApply()), "Copy the selected profile to any number of other biomes.");
        top += ROW_GAP;
        // Active on the global row or when the selected biome has an override, as set in
        // updateBiomeControls.
        resetSelectedButton = addDescribedWidget(new StudioActionButton(biomeEditorX, top, biomeEditorWidth, CONTROL_HEIGHT,
                Component.literal("Reset Selected Profile"), 0xFFFFD66B, button -> {
                    resetSelected();
                    flashStatus("Selected profile reset", 0xFFFFD66B);
                }), "Remove the selected override, or restore global bird defaults when Default / Global is selected.");
    }

    /**
     * One nav button per Section, in declaration order and 26 pixels apart. With seven sections,
     * the last button starts at navY + 52 + 6 * 26 = navY + 208.
     */
    private void addSectionButtons() {
        int x = navX + 10;
        int y = navY + 52;
        int width = NAV_WIDTH - 20;
        for (Section section : Section.values()) {
            addRenderableWidget(new SectionNavButton(x, y, width, 22, section));
            y += 26;
        }
    }

    /**
     * The footer spans from the content panel's left edge to the summary panel's right edge. In
     * the 854-wide example that span is 836 - 178 = 658, so each button is min(190, 325) = 190
     * wide and they sit at opposite ends.
     */
    private void addFooterButtons() {
        int footerY = height - BOTTOM_PAD + 9;
        int availableWidth = summaryX + SUMMARY_WIDTH - contentX;
        int buttonWidth = Math.min(190, (availableWidth - 8) / 2);
        addRenderableWidget(new StudioActionButton(contentX, footerY, buttonWidth, 20,
                Component.literal("Reset All Bird Settings"), 0xFFFFD66B, button -> {
                    resetAll();
                    flashStatus("Bird settings reset", 0xFFFFD66B);
                }));
        addRenderableWidget(new StudioActionButton(summaryX + SUMMARY_WIDTH - buttonWidth, footerY, buttonWidth, 20,
                Component.literal("Back"), 0xFF8FA9BC, button -> onClose()));
    }

    /**
     * Wraps the caller's toggle so that every change also previews and flashes a status named
     * after the label. The button calls the getter on every frame to draw its ON/OFF text.
     */
    private void addToggle(int x, int y, int width, String label, BooleanSupplier getter, Runnable toggle, int accent, String description) {
        addDescribedWidget(new StudioToggleButton(x, y, width, label, getter, () -> {
            toggle.run();
            applyPreview();
            flashStatus(label + " updated", accent);
        }, accent), description);
    }

    /**
     * Unlike addToggle and addSlider, action buttons get no automatic preview or status flash, so
     * each action lambda must handle those itself.
     */
    private void addAction(int x, int y, int width, String label, int accent, Button.OnPress action, String description) {
        addDescribedWidget(new StudioActionButton(x, y, width, CONTROL_HEIGHT, Component.literal(label), accent, action), description);
    }

    /**
     * Every slider change previews the config and refreshes the biome controls, since a profile
     * edit can create an override. It also flashes a status named after the active page.
     */
    private void addSlider(int x, int y, int width, String label, double min, double max, double step,
                           DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        addDescribedWidget(new StudioSlider(x, y, width, label, min, max, step, getter, setter, format, () -> {
            applyPreview();
            updateBiomeControls();
            flashStatus(activeSection.title + " tuning", activeSection.accent);
        }), description);
    }

    /**
     * The panel shells are drawn as part of the background, so widgets rendered afterwards sit on
     * top of them.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        renderShell(guiGraphics);
    }

    /**
     * tickUi runs first in every frame, so status timing is counted in rendered frames, not game
     * ticks. Widgets render through the superclass, and the header, biome list, summary and status
     * are then layered over them.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        tickUi();
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        guiGraphics.centeredText(font, activeSection.title + " studio", width / 2, 29, activeSection.accent);
        renderPageHeader(guiGraphics);
        if (activeSection == Section.BIOMES) {
            renderBiomeList(guiGraphics);
            renderBiomeEditorLabels(guiGraphics);
        }
        renderSummary(guiGraphics, mouseX, mouseY);
        renderStatus(guiGraphics);
    }

    /**
     * Coordinates are converted with fixedMouseX and fixedMouseY into the same space as the layout
     * fields before the list test. A left click that lands on a row is consumed; anything else
     * goes to the widgets.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        if (activeSection == Section.BIOMES && event.button() == 0 && clickBiomeList(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(event, playSound);
    }

    /**
     * Each scroll event over the list moves exactly three rows, whatever its amount, because only
     * the sign is used. A positive amount lowers listScroll, moving the view toward the top. The
     * superclass still receives the raw coordinates.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fx = fixedMouseX(mouseX);
        double fy = fixedMouseY(mouseY);
        if (activeSection == Section.BIOMES && fx >= biomeListX && fx <= biomeListX + biomeListWidth
                && fy >= biomeListTop && fy <= biomeListBottom) {
            listScroll = clampListScroll(listScroll - (int) Math.signum(verticalAmount) * 3);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Hands the edited config to the preview call once more, then returns to the parent screen;
     * nothing else is written here.
     */
    @Override
    public void onClose() {
        ExperimentalConfigManager.preview(editing);
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Called once per frame, so a flash of 90 lasts 90 rendered frames; the count stops at zero.
     */
    private void tickUi() {
        if (statusTicks > 0) {
            statusTicks--;
        }
    }

    /**
     * Background layer: the dark title strip, the three panels, and the active page's accent line
     * across the top of the content panel at 75 percent alpha.
     */
    private void renderShell(GuiGraphicsExtractor g) {
        g.fill(0, 0, width, 46, 0xAA06101A);
        drawPanel(g, navX, navY, navX + NAV_WIDTH, navY + panelHeight, 0xEE0B111A, 0x668FA9BC);
        drawPanel(g, contentX, navY, contentX + contentWidth, navY + panelHeight, 0xE80B111A, 0x668FA9BC);
        drawPanel(g, summaryX, summaryY, summaryX + SUMMARY_WIDTH, summaryY + summaryHeight, 0xEE0B111A, 0x668FA9BC);
        g.fill(contentX, navY, contentX + contentWidth, navY + 3, alphaColor(activeSection.accent, 0.75F));

        g.text(font, "Particle Studio", navX + 12, navY + 14, 0xFFFFFFFF, false);
        g.text(font, "Bird behavior", navX + 12, navY + 28, 0xFF9FAAB5, false);
        g.text(font, "Bird summary", summaryX + 12, summaryY + 14, 0xFFFFFFFF, false);
        g.text(font, "Current settings and status", summaryX + 12, summaryY + 28, 0xFF9FAAB5, false);
    }

    /**
     * Page title and description, trimmed to the content width, with a thin accent divider 35
     * pixels below the title.
     */
    private void renderPageHeader(GuiGraphicsExtractor g) {
        int x = contentX + 14;
        int y = navY + 14;
        g.text(font, activeSection.title, x, y, activeSection.accent, false);
        g.text(font, trimToWidth(activeSection.description, contentWidth - 28), x, y + 15, 0xFF9FAAB5, false);
        g.fill(x, y + 35, contentX + contentWidth - 14, y + 36, alphaColor(activeSection.accent, 0.28F));
    }

    /**
     * Labels above the search box and the editor column. The selected name turns the Biomes accent
     * when the biome has an override.
     */
    private void renderBiomeEditorLabels(GuiGraphicsExtractor g) {
        int y = navY + 51;
        g.text(font, "Find a biome", biomeListX, y, 0xFFB8C4D2, false);
        String selected = selectedBiomeDisplayName();
        g.text(font, trimToWidth(selected, biomeEditorWidth), biomeEditorX, y,
                hasSelectedOverride() ? Section.BIOMES.accent : 0xFFB8C4D2, false);
    }

    /**
     * Lays out the summary column from top to bottom: master state, the flap line, four cost
     * meters ROW_GAP apart, the profile chip and up to four lines of hint text. The hint is the
     * description of the widget under the mouse, or the page description when no described widget
     * is hovered.
     */
    private void renderSummary(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x = summaryX + 12;
        int y = summaryY + 49;
        int width = SUMMARY_WIDTH - 24;
        String master = editing.worldAmbienceBirdsEnabled ? "Birds active" : "Birds disabled";
        g.text(font, master, x, y, editing.worldAmbienceBirdsEnabled ? 0xFFAAFFAA : 0xFFFF8F8F, false);
        // The flap line follows the model toggle. It shows the 3D speed with its random scale
        // range, or otherwise the sprite speed; Locale.ROOT keeps a dot as the decimal separator.
        String flight = editing.worldAmbienceBirdHingedWings
                ? String.format(Locale.ROOT, "3D %.2fx  random %.2f-%.2fx",
                editing.worldAmbienceBirdHingedFlapSpeed, editing.worldAmbienceBirdHingedFlapMinScale, editing.worldAmbienceBirdHingedFlapMaxScale)
                : String.format(Locale.ROOT, "Original sprites %.2fx", editing.worldAmbienceBirdFlapSpeed);
        g.text(font, trimToWidth(flight, width), x, y + 13, editing.worldAmbienceBirdHingedWings ? Section.WINGS.accent : 0xFFBDBDBD, false);
        y += 36;

        renderMeter(g, x, y, width, "Population", populationCost(), 0xFF9BE8D8);
        y += ROW_GAP;
        renderMeter(g, x, y, width, "Flight", flightCost(), 0xFFFFD66B);
        y += ROW_GAP;
        renderMeter(g, x, y, width, "Flocking", flockCost(), 0xFFAA8FFF);
        y += ROW_GAP;
        renderMeter(g, x, y, width, "Load", loadCost(), 0xFFFF8F8F);
        y += 38;
        renderProfileChip(g, x, y, width);
        y += 41;

        String help = hoverDescription(mouseX, mouseY);
        if (help.isBlank()) {
            help = activeSection.description;
        }
        g.text(font, "Hint", x, y, 0xFF9FAAB5, false);
        y += 13;
        for (String line : wrap(help, width, 4)) {
            g.text(font, line, x, y, 0xFFBDBDBD, false);
            y += 11;
        }
    }

    /**
     * The value is clamped to 0..1 before drawing. The bar fills round(width * value) pixels, so a
     * 160-pixel meter at 0.5 fills 80, and the rating is right-aligned by subtracting its text
     * width.
     */
    private void renderMeter(GuiGraphicsExtractor g, int x, int y, int width, String label, float value, int accent) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        String rating = costLabel(value);
        g.text(font, label, x, y, 0xFFE8EDF5, false);
        g.text(font, rating, x + width - font.width(rating), y, costColor(value), false);
        int barY = y + 13;
        g.fill(x, barY, x + width, barY + 6, 0xFF111722);
        g.fill(x, barY, x + Math.round(width * value), barY + 6, accent);
        g.fill(x, barY, x + width, barY + 1, 0x44FFFFFF);
    }

    /**
     * Shows which profile the Biomes editor acts on, with a gold bar for global, the Biomes accent
     * for an override and grey for an inherited biome. The numbers come from selectedProfileView,
     * so an inherited biome shows the global values.
     */
    private void renderProfileChip(GuiGraphicsExtractor g, int x, int y, int width) {
        BiomeEntry selected = selectedBiome();
        boolean global = selected == null || selected.global;
        boolean override = !global && hasSelectedOverride();
        ExperimentalConfig.WorldAmbienceBirdProfile profile = selectedProfileView();
        int accent = global ? 0xFFFFD66B : override ? Section.BIOMES.accent : 0xFF8FA9BC;
        g.fill(x, y, x + width, y + 33, 0x66111722);
        g.fill(x, y, x + 3, y + 33, accent);
        String state = global ? "Global profile" : override ? "Biome override" : "Inherits global";
        g.text(font, state, x + 8, y + 5, 0xFFE8EDF5, false);
        String values = String.format(Locale.ROOT, "Density %.2f  Size %.2f", profile.density, profile.size);
        g.text(font, trimToWidth(values, width - 12), x + 8, y + 18, 0xFF9FAAB5, false);
    }

    /**
     * Shows the last flash while its frame count lasts and the status is not blank; otherwise it
     * shows the idle text in grey.
     */
    private void renderStatus(GuiGraphicsExtractor g) {
        int y = navY + panelHeight - 24;
        String text = statusTicks > 0 && !status.isBlank() ? status : "Changes preview live";
        int color = statusTicks > 0 ? statusAccent : 0xFF718091;
        g.text(font, trimToWidth(text, 126), navX + 12, y, color, false);
    }

    /**
     * Draws only the rows from listScroll up to visibleRows further on, then a scrollbar when the
     * list is longer than the view.
     */
    private void renderBiomeList(GuiGraphicsExtractor g) {
        int x = biomeListX;
        int top = biomeListTop;
        int bottom = biomeListBottom;
        int width = biomeListWidth;
        int contentRight = x + width - SCROLLBAR_WIDTH - 3;
        drawPanel(g, x, top, x + width, bottom, 0xB20B111A, 0x446D7B8A);
        // Clamped here as well, because filtering or a new layout can shrink the list after
        // listScroll was set.
        listScroll = clampListScroll(listScroll);
        int end = Math.min(filteredBiomes.size(), listScroll + visibleRows());

        if (filteredBiomes.isEmpty()) {
            g.text(font, "No biome profiles match", x + 8, top + 8, 0xFF8F9AA6, false);
        }

        for (int i = listScroll; i < end; i++) {
            BiomeEntry entry = filteredBiomes.get(i);
            // Rows start 4 pixels below the list top; clickBiomeList subtracts the same 4 pixels.
            int rowY = top + 4 + (i - listScroll) * BIOME_ROW_HEIGHT;
            boolean selected = i == selectedIndex;
            // The global row is never marked as modified. For other rows, the comparison helper
            // decides based on the edited biome map.
            boolean modified = !entry.global && ShineDefaultComparison.experimentalMapEntryDiffers("worldAmbienceBirdBiomes", entry.id, editing.worldAmbienceBirdBiomes);
            if (selected) {
                g.fill(x + 3, rowY - 1, contentRight, rowY + BIOME_ROW_HEIGHT - 2, 0xCC243040);
                g.fill(x + 3, rowY - 1, x + 6, rowY + BIOME_ROW_HEIGHT - 2, Section.BIOMES.accent);
            } else if ((i - listScroll) % 2 == 1) {
                g.fill(x + 3, rowY - 1, contentRight, rowY + BIOME_ROW_HEIGHT - 2, 0x221D2631);
            }
            String label = entry.global ? "Default / Global" : prettyBiomeName(entry.id);
            int color = entry.global ? 0xFFFFD66B : modified ? 0xFFE8FFF0 : 0xFFB8C4D2;
            g.text(font, trimToWidth(label, contentRight - x - 24), x + 10, rowY + 4, color, false);
            if (modified) {
                g.fill(contentRight - 8, rowY + 6, contentRight - 4, rowY + 10, Section.BIOMES.accent);
            }
        }

        // Example: with 40 entries and 14 visible rows, maxScroll is 26 and the track is 288 - 6 =
        // 282 pixels tall. The thumb is max(18, 282 * 14 / 40) = 98 pixels, and at listScroll 13
        // it starts (282 - 98) * 13 / 26 = 92 pixels down the track.
        int maxScroll = Math.max(0, filteredBiomes.size() - visibleRows());
        if (maxScroll > 0) {
            int trackX = x + width - SCROLLBAR_WIDTH + 1;
            int trackTop = top + 3;
            int trackBottom = bottom - 3;
            g.fill(trackX, trackTop, trackX + 2, trackBottom, 0x334E5B69);
            int trackHeight = trackBottom - trackTop;
            int thumbHeight = Math.max(18, trackHeight * visibleRows() / Math.max(1, filteredBiomes.size()));
            int thumbY = trackTop + (trackHeight - thumbHeight) * listScroll / maxScroll;
            g.fill(trackX - 1, thumbY, trackX + 3, thumbY + thumbHeight, 0xCC9FF2B5);
        }
    }

    /**
     * Hit area excludes the scrollbar strip on the right. A hit selects the row, refreshes the
     * biome controls and flashes the choice.
     */
    private boolean clickBiomeList(double mouseX, double mouseY) {
        int right = biomeListX + biomeListWidth - SCROLLBAR_WIDTH;
        if (mouseX < biomeListX || mouseX > right || mouseY < biomeListTop || mouseY > biomeListBottom) {
            return false;
        }
        // Java division truncates toward zero, so a click in the 4-pixel padding above the first
        // row gives, for example, -3 / 19 = 0 and selects the first visible row.
        int row = ((int) mouseY - biomeListTop - 4) / BIOME_ROW_HEIGHT;
        if (row < 0 || row >= visibleRows()) {
            return false;
        }
        int index = listScroll + row;
        if (index < 0 || index >= filteredBiomes.size()) {
            return false;
        }
        selectedIndex = index;
        BiomeEntry selected = filteredBiomes.get(index);
        // The global row is stored as the empty id, the same convention applyFilter uses when it
        // restores the selection.
        selectedBiomeId = selected.global ? "" : selected.id;
        updateBiomeControls();
        flashStatus(selected.global ? "Editing global profile" : "Selected " + prettyBiomeName(selected.id), Section.BIOMES.accent);
        return true;
    }

    /**
     * Ignores null and the current page, so clicking the active nav button does not rebuild
     * anything. Otherwise it sets a 55-frame status and calls init, which recreates every widget.
     */
    private void switchSection(Section section) {
        if (section == null || section == activeSection) {
            return;
        }
        activeSection = section;
        status = "Opened " + section.title;
        statusTicks = 55;
        statusAccent = section.accent;
        init();
    }

    /**
     * Starts a 90-frame flash. A null text becomes empty, which renderStatus treats as no status,
     * showing the idle text instead.
     */
    private void flashStatus(String text, int accent) {
        status = text == null ? "" : text;
        statusTicks = 90;
        statusAccent = accent;
    }

    /**
     * Merges the built-in ids, the ids in the default and edited biome maps, and the biome under
     * the player into one de-duplicated set. The set is then sorted so list order does not depend
     * on insertion. The global row always goes first, and blank or null ids are dropped.
     */
    private void rebuildBiomeEntries() {
        Set<String> ids = new LinkedHashSet<>();
        for (String id : VANILLA_BIOME_IDS) {
            ids.add(id);
        }
        if (defaults.worldAmbienceBirdBiomes != null) {
            ids.addAll(defaults.worldAmbienceBirdBiomes.keySet());
        }
        if (editing.worldAmbienceBirdBiomes != null) {
            ids.addAll(editing.worldAmbienceBirdBiomes.keySet());
        }
        String currentBiome = resolveCurrentBiomeId(Minecraft.getInstance());
        if (!currentBiome.isBlank()) {
            ids.add(currentBiome);
        }
        if (ids.isEmpty()) {
            ids.add("minecraft:plains");
        }

        allBiomes.clear();
        allBiomes.add(new BiomeEntry("", true));
        List<String> sorted = new ArrayList<>(ids);
        // Natural string order sorts full ids, so ids with the same namespace group together and
        // are ordered by path within it.
        sorted.sort(Comparator.naturalOrder());
        for (String id : sorted) {
            if (id != null && !id.isBlank()) {
                allBiomes.add(new BiomeEntry(id, false));
            }
        }
    }

    /**
     * Matching is a case-insensitive substring search over the raw id and its display name
     * combined. For example, "birch f" matches minecraft:birch_forest through "birch forest", and
     * the global row matches through the label "default global".
     */
    private void applyFilter(String rawQuery) {
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        String previous = selectedBiomeId;
        filteredBiomes.clear();
        for (BiomeEntry entry : allBiomes) {
            String label = entry.global ? "default global" : (entry.id.toLowerCase(Locale.ROOT) + " " + prettyBiomeName(entry.id).toLowerCase(Locale.ROOT));
            if (!query.isEmpty() && !label.contains(query)) {
                continue;
            }
            filteredBiomes.add(entry);
        }
        // Selection falls back to the first match and then moves to the previously selected biome
        // if it is still listed. If it no longer matches, selectedBiomeId is overwritten by
        // whichever row ended up selected, so clearing the query later does not bring the old
        // biome back.
        selectedIndex = filteredBiomes.isEmpty() ? -1 : 0;
        if (!previous.isEmpty()) {
            for (int i = 0; i < filteredBiomes.size(); i++) {
                BiomeEntry entry = filteredBiomes.get(i);
                if (!entry.global && previous.equals(entry.id)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        BiomeEntry selected = selectedBiome();
        selectedBiomeId = selected == null || selected.global ? "" : selected.id;
        listScroll = clampListScroll(listScroll);
        updateBiomeControls();
    }

    /**
     * Scrolls the least distance needed to show the selection. With 14 visible rows, listScroll 0
     * and selectedIndex 20, listScroll becomes 20 - 14 + 1 = 7, putting the selection on the last
     * visible row.
     */
    private void keepSelectedBiomeVisible() {
        if (selectedIndex < 0) {
            return;
        }
        if (selectedIndex < listScroll) {
            listScroll = selectedIndex;
        } else if (selectedIndex >= listScroll + visibleRows()) {
            listScroll = selectedIndex - visibleRows() + 1;
        }
        listScroll = clampListScroll(listScroll);
    }

    /**
     * Rules: override and enable toggles work only for a real biome, Reset works for the global
     * row or an existing override, and Copy works whenever anything is selected. Null references
     * mean the Biomes page is not built, so those buttons are skipped.
     */
    private void updateBiomeControls() {
        BiomeEntry selected = selectedBiome();
        boolean global = selected == null || selected.global;
        boolean hasOverride = !global && hasSelectedOverride();
        if (overrideButton != null) {
            overrideButton.active = !global;
        }
        if (biomeEnabledButton != null) {
            biomeEnabledButton.active = !global;
        }
        if (resetSelectedButton != null) {
            resetSelectedButton.active = global || hasOverride;
        }
        if (copyButton != null) {
            copyButton.active = selected != null;
        }
    }

    /**
     * True only when a non-global row is selected and the edited map holds its id; a null map
     * counts as no overrides.
     */
    private boolean hasSelectedOverride() {
        BiomeEntry selected = selectedBiome();
        return selected != null && !selected.global && editing.worldAmbienceBirdBiomes != null
                && editing.worldAmbienceBirdBiomes.containsKey(selected.id);
    }

    /**
     * Adds or removes the selected biome's entry, creating the map on first use; the global row is
     * ignored.
     */
    private void toggleSelectedOverride() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global) {
            return;
        }
        if (editing.worldAmbienceBirdBiomes == null) {
            editing.worldAmbienceBirdBiomes = new LinkedHashMap<>();
        }
        if (editing.worldAmbienceBirdBiomes.containsKey(selected.id)) {
            editing.worldAmbienceBirdBiomes.remove(selected.id);
        } else {
            // A new override starts from the current global profile as returned by
            // defaultWorldAmbienceBirdProfile, so the biome looks the same until it is edited.
            editing.worldAmbienceBirdBiomes.put(selected.id, editing.defaultWorldAmbienceBirdProfile());
        }
        updateBiomeControls();
        applyPreview();
    }

    /**
     * On the global row this restores every global field from defaults but leaves all biome
     * overrides in place. On a biome row it drops that override, so the biome inherits the global
     * profile again.
     */
    private void resetSelected() {
        BiomeEntry selected = selectedBiome();
        if (selected == null) {
            return;
        }
        if (selected.global) {
            copyGlobalBirds(defaults, editing);
        } else if (editing.worldAmbienceBirdBiomes != null) {
            editing.worldAmbienceBirdBiomes.remove(selected.id);
        }
        updateBiomeControls();
        applyPreview();
    }

    /**
     * Restores the global fields and replaces the override map with copy() of each default
     * override, skipping null keys and values. The list is rebuilt and refiltered because the set
     * of ids held in the maps may have changed.
     */
    private void resetAll() {
        copyGlobalBirds(defaults, editing);
        editing.worldAmbienceBirdBiomes = new LinkedHashMap<>();
        if (defaults.worldAmbienceBirdBiomes != null) {
            for (Map.Entry<String, ExperimentalConfig.WorldAmbienceBirdProfile> entry : defaults.worldAmbienceBirdBiomes.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    editing.worldAmbienceBirdBiomes.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
        rebuildBiomeEntries();
        applyFilter(searchText);
        keepSelectedBiomeVisible();
        updateBiomeControls();
        applyPreview();
    }

    /**
     * The source profile is copied when the dialog opens, and each chosen biome receives its own
     * further copy. Later edits to one target therefore do not reach the others or the source.
     * With the global row selected, the source is the global profile view.
     */
    private void openBulkApply() {
        ExperimentalConfig.WorldAmbienceBirdProfile source = selectedProfileView().copy();
        Minecraft.getInstance().gui.setScreen(ExperimentalBiomeBulkApplyScreen.create(
                this,
                Component.literal("Copy Birds To Biomes"),
                selectedBiomeLabel(),
                bulkBiomeIds(),
                selectedIds -> {
                    // Runs when the dialog reports its choice. It may overwrite existing overrides
                    // for those ids, then refreshes the list markers and previews.
                    if (editing.worldAmbienceBirdBiomes == null) {
                        editing.worldAmbienceBirdBiomes = new LinkedHashMap<>();
                    }
                    for (String id : selectedIds) {
                        editing.worldAmbienceBirdBiomes.put(id, source.copy());
                    }
                    rebuildBiomeEntries();
                    applyFilter(searchText);
                    keepSelectedBiomeVisible();
                    updateBiomeControls();
                    applyPreview();
                }));
    }

    /**
     * Offers every non-global id in the full list, whatever the current search filter hides.
     */
    private List<String> bulkBiomeIds() {
        List<String> ids = new ArrayList<>();
        for (BiomeEntry entry : allBiomes) {
            if (!entry.global && entry.id != null && !entry.id.isBlank()) {
                ids.add(entry.id);
            }
        }
        return ids;
    }

    /**
     * The dialog receives the raw id, while the on-screen label in selectedBiomeDisplayName uses
     * the prettified name.
     */
    private String selectedBiomeLabel() {
        BiomeEntry selected = selectedBiome();
        return selected == null || selected.global ? "Default / Global" : selected.id;
    }

    private String selectedBiomeDisplayName() {
        BiomeEntry selected = selectedBiome();
        return selected == null || selected.global ? "Default / Global" : prettyBiomeName(selected.id);
    }

    /**
     * Read-only view used for display and for the editor getters: the biome's override if it
     * exists, otherwise the global profile from editing. The fallback is not put in the map here,
     * so writes go through ensureSelectedProfile or the global fields.
     */
    private ExperimentalConfig.WorldAmbienceBirdProfile selectedProfileView() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global || editing.worldAmbienceBirdBiomes == null) {
            return editing.defaultWorldAmbienceBirdProfile();
        }
        ExperimentalConfig.WorldAmbienceBirdProfile override = editing.worldAmbienceBirdBiomes.get(selected.id);
        return override == null ? editing.defaultWorldAmbienceBirdProfile() : override;
    }

    /**
     * Returns null for the global row or for no selection. Otherwise it returns the existing
     * override, or creates one from the global profile, creating the map first if it is null.
     */
    private ExperimentalConfig.WorldAmbienceBirdProfile ensureSelectedProfile() {
        BiomeEntry selected = selectedBiome();
        if (selected == null || selected.global) {
            return null;
        }
        if (editing.worldAmbienceBirdBiomes == null) {
            editing.worldAmbienceBirdBiomes = new LinkedHashMap<>();
        }
        return editing.worldAmbienceBirdBiomes.computeIfAbsent(selected.id, ignored -> editing.defaultWorldAmbienceBirdProfile());
    }

    private void setSelectedEnabled(boolean value) {
        ExperimentalConfig.WorldAmbienceBirdProfile profile = ensureSelectedProfile();
        if (profile != null) {
            profile.enabled = value;
        }
    }

    /**
     * A biome row writes its override, creating it if needed; the global row or no selection
     * writes the global density field.
     */
    private void setSelectedDensity(double value) {
        BiomeEntry selected = selectedBiome();
        if (selected != null && !selected.global) {
            ensureSelectedProfile().density = value;
        } else {
            editing.worldAmbienceBirdDensity = value;
        }
    }

    private void setSelectedSize(double value) {
        BiomeEntry selected = selectedBiome();
        if (selected != null && !selected.global) {
            ensureSelectedProfile().size = value;
        } else {
            editing.worldAmbienceBirdSize = value;
        }
    }

    /**
     * Returns null when selectedIndex is -1, as after a filter that matches nothing, or when it is
     * out of range.
     */
    private BiomeEntry selectedBiome() {
        if (selectedIndex < 0 || selectedIndex >= filteredBiomes.size()) {
            return null;
        }
        return filteredBiomes.get(selectedIndex);
    }

    /**
     * With panelHeight 390 the list spans navY + 91 to navY + 379, so (288 - 7) / 19 gives 14
     * rows. The floor of 1 keeps scrolling and click maths working on very short screens.
     */
    private int visibleRows() {
        return Math.max(1, (biomeListBottom - biomeListTop - 7) / BIOME_ROW_HEIGHT);
    }

    /**
     * Limits scroll to 0 up to size minus visible rows. For example, 40 entries with 14 rows allow
     * 0 to 26, and a list shorter than the view allows only 0.
     */
    private int clampListScroll(int scroll) {
        return Math.max(0, Math.min(scroll, Math.max(0, filteredBiomes.size() - visibleRows())));
    }

    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    /**
     * Weighted blend of density, spawn rate and cap, each normalized to its slider range. The
     * weights 0.42, 0.28 and 0.30 sum to 1, so the meter is full only when all three are at
     * maximum. For example, density 5, rate 3 and cap 32 give 0.105 + 0.07 + 0.15 = 0.325, rated
     * Medium.
     */
    private float populationCost() {
        double density = normalize(editing.worldAmbienceBirdDensity, 0.0D, 20.0D) * 0.42D;
        double rate = normalize(editing.worldAmbienceBirdSpawnRate, 0.0D, 12.0D) * 0.28D;
        double cap = normalize(editing.worldAmbienceBirdCap, 0.0D, 64.0D) * 0.30D;
        return (float) Mth.clamp(density + rate + cap, 0.0D, 1.0D);
    }

    /**
     * Weights 0.24, 0.28, 0.28 and 0.20 sum to 1. The flap term uses whichever flap field the
     * chosen model animates, each normalized to its own slider range.
     */
    private float flightCost() {
        double height = normalize(editing.worldAmbienceBirdFlightHeight, 2.0D, 64.0D) * 0.24D;
        double flap = (editing.worldAmbienceBirdHingedWings
                ? normalize(editing.worldAmbienceBirdHingedFlapSpeed, 0.2D, 4.0D)
                : normalize(editing.worldAmbienceBirdFlapSpeed, 0.1D, 6.0D)) * 0.28D;
        double speed = normalize(editing.worldAmbienceBirdMaxSpeed, 0.02D, 2.0D) * 0.28D;
        double perch = normalize(editing.worldAmbienceBirdPerchChance, 0.0D, 1.0D) * 0.20D;
        return (float) Mth.clamp(height + flap + speed + perch, 0.0D, 1.0D);
    }

    /**
     * Range and strength each weigh 0.34, and separation and reaction 0.16 each, for a total of 1.
     */
    private float flockCost() {
        double range = normalize(editing.worldAmbienceBirdFlockRange, 0.0D, 80.0D) * 0.34D;
        double strength = normalize(editing.worldAmbienceBirdFlockStrength, 0.0D, 3.0D) * 0.34D;
        double separation = normalize(editing.worldAmbienceBirdSeparationDistance, 0.0D, 16.0D) * 0.16D;
        double reaction = normalize(editing.worldAmbienceBirdReactionDistance, 0.0D, 64.0D) * 0.16D;
        return (float) Mth.clamp(range + strength + separation + reaction, 0.0D, 1.0D);
    }

    /**
     * Weights sum to 1, and the total is scaled by 0.08 when birds are disabled. Even maximum
     * settings then give 0.08, which costLabel rates Light.
     */
    private float loadCost() {
        double cap = normalize(editing.worldAmbienceBirdCap, 0.0D, 64.0D) * 0.48D;
        double density = normalize(editing.worldAmbienceBirdDensity, 0.0D, 20.0D) * 0.25D;
        double rate = normalize(editing.worldAmbienceBirdSpawnRate, 0.0D, 12.0D) * 0.17D;
        double flock = normalize(editing.worldAmbienceBirdFlockRange, 0.0D, 80.0D) * 0.10D;
        double enabledScale = editing.worldAmbienceBirdsEnabled ? 1.0D : 0.08D;
        return (float) Mth.clamp((cap + density + rate + flock) * enabledScale, 0.0D, 1.0D);
    }

    /**
     * Maps value into 0..1 within its range and clamps values outside it. Global Size 1.0 in
     * 0.1..3.0 gives 0.9 / 2.9, about 0.31. An empty or inverted range returns 0 instead of
     * dividing by zero.
     */
    private static double normalize(double value, double min, double max) {
        if (max <= min) {
            return 0.0D;
        }
        return Mth.clamp((value - min) / (max - min), 0.0D, 1.0D);
    }

    /**
     * Thresholds match costColor exactly: below 0.22, 0.48 and 0.74, and Extreme at 0.74 and
     * above.
     */
    private static String costLabel(float value) {
        if (value < 0.22F) {
            return "Light";
        }
        if (value < 0.48F) {
            return "Medium";
        }
        if (value < 0.74F) {
            return "Heavy";
        }
        return "Extreme";
    }

    /**
     * Used both for meter ratings and for slider accents, where the input is the slider's
     * normalized position.
     */
    private static int costColor(float value) {
        if (value < 0.22F) {
            return 0xFFAAFFAA;
        }
        if (value < 0.48F) {
            return 0xFF73D7FF;
        }
        if (value < 0.74F) {
            return 0xFFFFD66B;
        }
        return 0xFFFF8F8F;
    }

    /**
     * The one-pixel border strips are drawn inside the rectangle, so the panel never grows beyond
     * left..right and top..bottom.
     */
    private void drawPanel(GuiGraphicsExtractor g, int left, int top, int right, int bottom, int fill, int border) {
        g.fill(left, top, right, bottom, fill);
        g.fill(left, top, right, top + 1, border);
        g.fill(left, bottom - 1, right, bottom, border);
        g.fill(left, top, left + 1, bottom, border);
        g.fill(right - 1, top, right, bottom, border);
    }

    /**
     * Shared card look for nav buttons, toggles, actions and sliders. Fill, border and left accent
     * bar brighten from disabled to idle, hovered and then selected.
     */
    private void renderCardShell(GuiGraphicsExtractor g, int x, int y, int width, int height, int accent,
                                 boolean selected, boolean hovered, boolean enabled) {
        int right = x + width;
        int bottom = y + height;
        int fill = !enabled ? 0xAA11151B
                : selected ? 0xEE243040
                : hovered ? 0xEE202835
                : 0xDD111722;
        int border = !enabled ? 0x334A5360
                : selected ? 0xFFE4EEFF
                : hovered ? 0xAAE4EB3F
                : 0x667B8795;
        // Two translucent halos expand 4 and 2 pixels around the card. They overlap near the card,
        // so the inner ring carries twice the alpha and reads as a soft glow.
        if (enabled && (selected || hovered)) {
            for (int layer = 2; layer >= 1; layer--) {
                g.fill(x - layer * 2, y - layer * 2, right + layer * 2, bottom + layer * 2,
                        alphaColor(accent, selected ? 0.08F : 0.045F));
            }
        }
        g.fill(x, y, right, bottom, fill);
        g.fill(x, y, x + 3, bottom, alphaColor(accent, enabled ? (selected ? 0.95F : hovered ? 0.70F : 0.40F) : 0.16F));
        g.fill(x, y, right, y + 1, border);
        g.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, enabled ? 0.60F : 0.25F));
        g.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, enabled ? 0.52F : 0.20F));
    }

    /**
     * Replaces the alpha byte and keeps the RGB. For example, alpha 0.75 gives round(191.25) = 191
     * = 0xBF, so 0xFF73D7FF becomes 0xBF73D7FF.
     */
    private static int alphaColor(int color, float alpha) {
        int resolved = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        return (resolved << 24) | (color & 0xFFFFFF);
    }

    /**
     * Registers the hint and adds the widget as renderable, returning it typed as passed so
     * callers can keep a reference.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * The first visible widget in insertion order that contains the point wins. Right and bottom
     * edges are exclusive, and an empty result tells renderSummary to fall back to the page
     * description.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget describedWidget : describedWidgets) {
            AbstractWidget widget = describedWidget.widget();
            if (!widget.visible) {
                continue;
            }
            if (mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return describedWidget.description();
            }
        }
        return "";
    }

    /**
     * Greedy wrap by pixel width. A cut line is moved back to its last space when that space is
     * beyond the eighth character, otherwise the word is split mid-way. Lines past maxLines are
     * dropped, so long hints lose their tail.
     */
    private List<String> wrap(String text, int width, int maxLines) {
        List<String> lines = new ArrayList<>();
        String remaining = text == null ? "" : text;
        while (!remaining.isBlank() && lines.size() < maxLines) {
            String line = font.plainSubstrByWidth(remaining, width);
            if (line.length() < remaining.length()) {
                int split = line.lastIndexOf(' ');
                if (split > 8) {
                    line = line.substring(0, split);
                }
            }
            lines.add(line.trim());
            // Advances by the untrimmed line length, so the space at a word break stays at the
            // front of remaining and is removed by trim.
            remaining = remaining.substring(Math.min(remaining.length(), line.length())).trim();
        }
        return lines;
    }

    /**
     * Text that already fits is returned unchanged. Otherwise it is cut to the width minus the
     * width of "...", which is then appended; the max keeps that width from going negative.
     */
    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    /**
     * Formats containing %d get the value rounded to an int, so Bird Cap 23.6 shows as 24. All
     * other formats receive the double.
     */
    private static String formatValue(String format, double value) {
        if (format.contains("%d")) {
            return String.format(Locale.ROOT, format, (int) Math.round(value));
        }
        return String.format(Locale.ROOT, format, value);
    }

    /**
     * Turns an id into a display name by splitting the path on underscores and capitalizing each
     * part. minecraft:old_growth_birch_forest becomes "Old Growth Birch Forest", and an id without
     * a colon is treated as minecraft.
     */
    private static String prettyBiomeName(String id) {
        if (id == null || id.isBlank()) {
            return "Default / Global";
        }
        int colon = id.indexOf(':');
        String namespace = colon >= 0 ? id.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? id.substring(colon + 1) : id;
        StringBuilder name = new StringBuilder();
        for (String part : path.split("_")) {
            if (part.isBlank()) {
                continue;
            }
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        // Namespaces other than minecraft are kept as a prefix with a middle dot, so
        // example:red_sand shows as "example · Red Sand".
        return "minecraft".equals(namespace) ? name.toString() : namespace + " \u00b7 " + name;
    }

    /**
     * Returns the empty string when there is no level or player, or when the biome holder at the
     * player's block has no key.
     */
    private static String resolveCurrentBiomeId(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            return "";
        }
        BlockPos pos = minecraft.player.blockPosition();
        return minecraft.level.getBiome(pos)
                .unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("");
    }

    /**
     * Copies every scalar global bird field from one config to the other. The per-biome map is not
     * touched, so callers handle overrides separately.
     */
    private static void copyGlobalBirds(ExperimentalConfig from, ExperimentalConfig to) {
        to.worldAmbienceBirdsEnabled = from.worldAmbienceBirdsEnabled;
        to.worldAmbienceBirdHingedWings = from.worldAmbienceBirdHingedWings;
        to.worldAmbienceBirdDensity = from.worldAmbienceBirdDensity;
        to.worldAmbienceBirdSize = from.worldAmbienceBirdSize;
        to.worldAmbienceBirdCap = from.worldAmbienceBirdCap;
        to.worldAmbienceBirdSpawnRate = from.worldAmbienceBirdSpawnRate;
        to.worldAmbienceBirdSpawnRange = from.worldAmbienceBirdSpawnRange;
        to.worldAmbienceBirdMinSpawnDistance = from.worldAmbienceBirdMinSpawnDistance;
        to.worldAmbienceBirdFlightHeight = from.worldAmbienceBirdFlightHeight;
        to.worldAmbienceBirdFlapSpeed = from.worldAmbienceBirdFlapSpeed;
        to.worldAmbienceBirdHingedFlapSpeed = from.worldAmbienceBirdHingedFlapSpeed;
        to.worldAmbienceBirdHingedFlapMinScale = from.worldAmbienceBirdHingedFlapMinScale;
        to.worldAmbienceBirdHingedFlapMaxScale = from.worldAmbienceBirdHingedFlapMaxScale;
        to.worldAmbienceBirdHingedFlapVariationSeconds = from.worldAmbienceBirdHingedFlapVariationSeconds;
        to.worldAmbienceBirdHingedUpstrokeDegrees = from.worldAmbienceBirdHingedUpstrokeDegrees;
        to.worldAmbienceBirdHingedDownstrokeDegrees = from.worldAmbienceBirdHingedDownstrokeDegrees;
        to.worldAmbienceBirdHingedLandingBoost = from.worldAmbienceBirdHingedLandingBoost;
        to.worldAmbienceBirdHingedSmoothness = from.worldAmbienceBirdHingedSmoothness;
        to.worldAmbienceBirdHingedGlideFrequency = from.worldAmbienceBirdHingedGlideFrequency;
        to.worldAmbienceBirdHingedGlideMinSeconds = from.worldAmbienceBirdHingedGlideMinSeconds;
        to.worldAmbienceBirdHingedGlideMaxSeconds = from.worldAmbienceBirdHingedGlideMaxSeconds;
        to.worldAmbienceBirdPreferredDistance = from.worldAmbienceBirdPreferredDistance;
        to.worldAmbienceBirdMinSpeed = from.worldAmbienceBirdMinSpeed;
        to.worldAmbienceBirdMaxSpeed = from.worldAmbienceBirdMaxSpeed;
        to.worldAmbienceBirdReactionDistance = from.worldAmbienceBirdReactionDistance;
        to.worldAmbienceBirdFlockRange = from.worldAmbienceBirdFlockRange;
        to.worldAmbienceBirdSeparationDistance = from.worldAmbienceBirdSeparationDistance;
        to.worldAmbienceBirdFlockStrength = from.worldAmbienceBirdFlockStrength;
        to.worldAmbienceBirdPerchChance = from.worldAmbienceBirdPerchChance;
        to.worldAmbienceBirdOpenAirFallback = from.worldAmbienceBirdOpenAirFallback;
        to.worldAmbienceBirdCallVolume = from.worldAmbienceBirdCallVolume;
        to.worldAmbienceBirdFlyAwayVolume = from.worldAmbienceBirdFlyAwayVolume;
        to.worldAmbienceBirdCallChance = from.worldAmbienceBirdCallChance;
        to.worldAmbienceBirdCallRange = from.worldAmbienceBirdCallRange;
        to.worldAmbienceBirdCallMinSeconds = from.worldAmbienceBirdCallMinSeconds;
        to.worldAmbienceBirdCallMaxSeconds = from.worldAmbienceBirdCallMaxSeconds;
        to.worldAmbienceBirdCallExcerptMinSeconds = from.worldAmbienceBirdCallExcerptMinSeconds;
        to.worldAmbienceBirdCallExcerptMaxSeconds = from.worldAmbienceBirdCallExcerptMaxSeconds;
        to.worldAmbienceBirdCallFadeInSeconds = from.worldAmbienceBirdCallFadeInSeconds;
        to.worldAmbienceBirdCallFadeOutSeconds = from.worldAmbienceBirdCallFadeOutSeconds;
    }

    /**
     * Nav card for one section. Pressing it calls switchSection, and it is drawn as selected while
     * its section is active.
     */
    private final class SectionNavButton extends Button {
        private final Section section;

        private SectionNavButton(int x, int y, int width, int height, Section section) {
            super(x, y, width, height, Component.literal(section.title),
                    button -> ExperimentalBirdConfigScreen.this.switchSection(section), DEFAULT_NARRATION);
            this.section = section;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            boolean selected = ExperimentalBirdConfigScreen.this.activeSection == section;
            boolean hovered = this.isHoveredOrFocused();
            ExperimentalBirdConfigScreen.this.renderCardShell(g, getX(), getY(), getWidth(), getHeight(), section.accent, selected, hovered, active);
            int color = !active ? 0xFF666D76 : selected ? 0xFFFFFFFF : 0xFFBDBDBD;
            g.text(ExperimentalBirdConfigScreen.this.font, (selected ? "> " : "") + section.title, getX() + 10, getY() + 7, color, false);
        }
    }

    /**
     * Two-state button whose ON/OFF text comes from the getter on each frame, never from a stored
     * field, so it always shows the config's current value.
     */
    private final class StudioToggleButton extends Button {
        private final String label;
        private final BooleanSupplier getter;
        private final int accent;

        private StudioToggleButton(int x, int y, int width, String label, BooleanSupplier getter, Runnable toggle, int accent) {
            super(x, y, width, CONTROL_HEIGHT, Component.literal(label), button -> toggle.run(), DEFAULT_NARRATION);
            this.label = label;
            this.getter = getter;
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            boolean on = getter.getAsBoolean();
            boolean hovered = this.isHoveredOrFocused();
            // Drawn as selected only while both on and active, so an inactive toggle never glows
            // even when its value is on.
            ExperimentalBirdConfigScreen.this.renderCardShell(g, getX(), getY(), getWidth(), getHeight(), accent, on && active, hovered, active);
            String text = label + ": " + (on ? "ON" : "OFF");
            int color = !active ? 0xFF666D76 : on ? 0xFFFFFFFF : 0xFFBDBDBD;
            g.centeredText(ExperimentalBirdConfigScreen.this.font, ExperimentalBirdConfigScreen.this.trimToWidth(text, getWidth() - 12), getX() + getWidth() / 2, getY() + 7, color);
        }
    }

    /**
     * Plain press button drawn with the shared card look; it is never shown as selected, only
     * hovered.
     */
    private final class StudioActionButton extends Button {
        private final int accent;

        private StudioActionButton(int x, int y, int width, int height, Component label, int accent, Button.OnPress onPress) {
            super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.isHoveredOrFocused();
            ExperimentalBirdConfigScreen.this.renderCardShell(g, getX(), getY(), getWidth(), getHeight(), accent, false, hovered, active);
            int color = !active ? 0xFF666D76 : hovered ? 0xFFFFFFFF : 0xFFE8EDF5;
            g.centeredText(ExperimentalBirdConfigScreen.this.font, ExperimentalBirdConfigScreen.this.trimToWidth(getMessage().getString(), getWidth() - 12),
                    getX() + getWidth() / 2, getY() + 6, color);
        }
    }

    /**
     * Keeps no value of its own beyond the superclass's normalized position. Every frame and
     * message reads the getter, and every change writes through the setter after stepping and
     * clamping.
     */
    private final class StudioSlider extends AbstractSliderButton {
        private final String label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final String format;
        private final Runnable changed;

        private StudioSlider(int x, int y, int width, String label, double min, double max, double step,
                             DoubleSupplier getter, DoubleConsumer setter, String format, Runnable changed) {
            // The starting position is the current config value normalized into min..max.
            super(x, y, width, CONTROL_HEIGHT, Component.empty(), normalize(getter.getAsDouble(), min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.format = format;
            this.changed = changed;
            this.updateMessage();
        }

        /**
         * Besides re-syncing, the fill colour comes from costColor of the slider's own position,
         * so any slider shifts from green to red as it nears its maximum.
         */
        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            // Re-sync with the config so external edits are reflected in the slider position
            this.value = normalize(getter.getAsDouble(), min, max);
            this.updateMessage();
            boolean hovered = this.isHoveredOrFocused();
            int accent = costColor((float) this.value);
            ExperimentalBirdConfigScreen.this.renderCardShell(g, getX(), getY(), getWidth(), getHeight(), accent, false, hovered, active);
            int barX = getX() + 8;
            int barY = getY() + getHeight() - 6;
            int barWidth = getWidth() - 16;
            // The marker sits at the rounded fraction of the bar. A 197-pixel bar at 0.5 puts it
            // 99 pixels in, and the fill is drawn up to it.
            int markerX = barX + Math.round(barWidth * (float) this.value);
            g.fill(barX, barY, barX + barWidth, barY + 3, 0xFF05070B);
            g.fill(barX, barY, markerX, barY + 3, active ? accent : 0xFF3C424B);
            g.fill(markerX - 1, barY - 3, markerX + 2, barY + 6, active ? 0xFFE8EDF5 : 0xFF666D76);
            g.text(ExperimentalBirdConfigScreen.this.font, ExperimentalBirdConfigScreen.this.trimToWidth(getMessage().getString(), getWidth() - 16),
                    getX() + 8, getY() + 5, active ? 0xFFE8EDF5 : 0xFF666D76, false);
        }

        /**
         * Example: Global Density steps by 0.05 over a range of 20, so the correction moves the
         * position by 0.05 / 20 = 0.0025 in the key's direction.
         */
        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(label + ": " + formatValue(format, getter.getAsDouble())));
        }

        /**
         * Converts the position to a value, snaps it to the step and clamps it. Global Density at
         * position 0.5013 gives 10.026, which becomes 201 * 0.05 = 10.05. The setter, the change
         * callback and the label refresh then run in that order.
         */
        @Override
        protected void applyValue() {
            double resolved = min + (max - min) * this.value;
            if (step > 0.0D) {
                resolved = Math.round(resolved / step) * step;
            }
            // Steps are counted from zero, not from min, so clamping after rounding keeps the
            // snapped value inside min..max.
            resolved = Mth.clamp(resolved, min, max);
            setter.accept(resolved);
            if (changed != null) {
                changed.run();
            }
            this.updateMessage();
        }
    }

    /**
     * Declaration order sets the order of the nav buttons. Each accent colours that page's nav
     * card, header, accent line and status flashes.
     */
    private enum Section {
        OVERVIEW("Overview", "Master switches, flight style, and quick access to biome profiles", 0xFF73D7FF),
        SPAWNING("Spawning", "Population, size, caps, frequency, and appearance distance", 0xFF9BE8D8),
        FLIGHT("Flight", "Cruise height, landing behavior, original sprite cadence, distance, and speed", 0xFFFFD66B),
        WINGS("3D Wings", "Both bird models, shared flap motion, descent-only glide timing, and landing boost", 0xFFFF8FB9),
        FLOCKING("Flocking", "Reactions, flock influence, personal space, and group strength", 0xFFAA8FFF),
        AUDIO("Audio", "Positional calls, timing, fades, hearing range, and flyaway volume", 0xFFFFB36B),
        BIOMES("Biomes", "Searchable per-biome enablement, density, size, and bulk copy profiles", 0xFF9FF2B5);

        private final String title;
        private final String description;
        private final int accent;

        Section(String title, String description, int accent) {
            this.title = title;
            this.description = description;
            this.accent = accent;
        }
    }

    /**
     * The global row uses the empty id with global set; every other row carries a full namespaced
     * biome id.
     */
    private record BiomeEntry(String id, boolean global) {}

    /**
     * Hint text paired with the widget whose bounds trigger it in hoverDescription.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {}

    /**
     * Built-in ids that are listed on the Biomes page before any override exists.
     * rebuildBiomeEntries merges them with the ids from both configs.
     */
    private static final String[] VANILLA_BIOME_IDS = {
            "minecraft:plains",
            "minecraft:sunflower_plains",
            "minecraft:forest",
            "minecraft:flower_forest",
            "minecraft:birch_forest",
            "minecraft:old_growth_birch_forest",
            "minecraft:dark_forest",
            "minecraft:taiga",
            "minecraft:snowy_taiga",
            "minecraft:old_growth_pine_taiga",
            "minecraft:old_growth_spruce_taiga",
            "minecraft:jungle",
            "minecraft:bamboo_jungle",
            "minecraft:sparse_jungle",
            "minecraft:cherry_grove",
            "minecraft:meadow",
            "minecraft:grove",
            "minecraft:savanna",
            "minecraft:savanna_plateau",
            "minecraft:windswept_savanna",
            "minecraft:swamp",
            "minecraft:mangrove_swamp",
            "minecraft:river",
            "minecraft:beach"
    };
}

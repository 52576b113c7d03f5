/*
 * Builds a settings screen that edits the sound fields of an ExperimentalConfig in place. It shows
 * a fixed category list on the left and a scrollable panel on the right holding one page of
 * toggles and sliders at a time. Opening, resizing, switching pages and each scroll step all run
 * init, which recomputes the panel geometry, adds the category buttons, lays out the active page
 * shifted by the scroll, then adds the footer and label text. Each control writes straight into
 * the editing object and calls ExperimentalConfigManager.preview with it. Reset copies the same
 * fields back from the defaults object, and Back returns to the parent screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Layout reads width and height only after applyFixedScaleDimensions has run in init.
 */
public final class ExperimentalSoundsConfigScreen extends FixedScaleScreen {
    /**
     * Layout metrics are in screen pixels. ROW_GAP is both the vertical step between control rows
     * (a 20 px control plus 7 px of space) and the scroll distance per wheel notch.
     */
    private static final int PANEL_MARGIN = 18;
    private static final int MAIN_TOP = 58;
    private static final int BOTTOM_PAD = 38;
    private static final int NAV_WIDTH = 154;
    private static final int PANEL_GAP = 10;
    private static final int ROW_GAP = 27;
    /**
     * Distance from a panel's top to where page controls may appear. This keeps them below the 34
     * px header strip drawn in extractBackground.
     */
    private static final int CONTENT_BODY_OFFSET = 48;
    /**
     * Opaque ARGB colours used for section headers and page accents.
     */
    private static final int CYAN = 0xFF73D7FF;
    private static final int GOLD = 0xFFFFD66B;
    private static final int GREEN = 0xFF8FE3AD;
    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /**
     * Caller's config object, written in place by every toggle, slider and reset, and passed to
     * the preview after each change.
     */
    private final ExperimentalConfig editing;
    /**
     * Read only by resetDefaults.
     */
    private final ExperimentalConfig defaults;
    /**
     * Widgets paired with their hover text, in the order they were added, so hoverDescription
     * returns the first match.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Lets refreshLabels rewrite each toggle's ON/OFF text, for example after a reset.
     */
    private final List<ToggleBinding> toggleBindings = new ArrayList<>();
    /**
     * Section headers collected during layout, with y already shifted by the scroll, drawn in
     * extractRenderState.
     */
    private final List<Label> labels = new ArrayList<>();
    /**
     * An EnumMap, so iteration follows Page declaration order. Used for the active-page bar and
     * the "> " prefix.
     */
    private final Map<Page, Button> pageButtons = new EnumMap<>(Page.class);
    /**
     * Kept across rebuilds and changed only by the category buttons.
     */
    private Page activePage;
    /**
     * Panel geometry fields, recomputed at the start of every init.
     */
    private int navX;
    private int navY;
    private int navHeight;
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentHeight;
    /**
     * Pixel offset subtracted from every page control's y. It stays within 0..maxScroll once init
     * finishes, and a page switch resets it to 0.
     */
    private int scroll;
    private int maxScroll;
    /**
     * Largest unscrolled bottom edge among page controls, reset before each page is built. Section
     * headers do not add to it.
     */
    private int pageBottom;

    /**
     * Private so the starting page is set through the two factory methods.
     */
    private ExperimentalSoundsConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults, Page activePage) {
        super(Component.literal("Sounds"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
        this.activePage = activePage;
    }

    /**
     * Opens on the Insects page.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalSoundsConfigScreen(parent, editing, defaults, Page.INSECTS);
    }

    /**
     * Opens directly on the Surface Movement page.
     */
    public static Screen createSurfaceMovement(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalSoundsConfigScreen(parent, editing, defaults, Page.SURFACE_MOVEMENT);
    }

    /**
     * Rebuilds the whole screen. It runs on open, on resize, on every page switch and scroll step,
     * so all widget lists are emptied first. Otherwise stale widgets would keep answering hover lookups
     * and toggle refreshes.
     */
    @Override
    protected void init() {
        // Runs before width and height are read for the geometry below.
        applyFixedScaleDimensions();
        // Removes the screen's widgets. The lists below are emptied too, so they match the new
        // widget set.
        clearWidgets();
        describedWidgets.clear();
        toggleBindings.clear();
        labels.clear();
        pageButtons.clear();

        // For a 480 x 270 layout: navHeight = 270 - 58 - 38 = 174, contentX = 18 + 154 + 10 = 182,
        // contentWidth = 480 - 18 - 182 = 280, and contentHeight is also 174.
        this.navX = PANEL_MARGIN;
        this.navY = MAIN_TOP;
        this.navHeight = height - MAIN_TOP - BOTTOM_PAD;
        this.contentX = navX + NAV_WIDTH + PANEL_GAP;
        this.contentY = MAIN_TOP;
        this.contentWidth = width - PANEL_MARGIN - contentX;
        this.contentHeight = navHeight;

        // Cleared before the page builders run, so it measures only the page being laid out.
        pageBottom = 0;
        addPageNavigation();
        // Only the active page's controls are created, so hidden pages cost nothing and leave no
        // stale widgets.
        switch (activePage) {
            case SURFACE_MOVEMENT -> addSurfaceMovementPage();
            case NATURE -> addNaturePage();
            case INSECTS -> addInsectsPage();
        }
        // A page taller than its panel scrolls. After a resize the scroll is pulled back into
        // range, and the page is laid out again at it.
        maxScroll = Math.max(0, pageBottom + 8 - (contentY + contentHeight));
        // pageBottom is measured before the scroll is applied, so the second pass gets the same
        // maxScroll and stops here.
        if (scroll > maxScroll) {
            scroll = maxScroll;
            init();
            return;
        }

        // Footer and label text are added only on the pass that keeps its layout.
        addFooterButtons();
        // Toggle and category buttons are built with empty text, and this fills it in.
        refreshLabels();
    }

    /**
     * Category buttons are 22 px high and 30 px apart, starting 42 px below the list's top, under
     * its header strip. They are not shifted by the scroll.
     */
    private void addPageNavigation() {
        int x = navX + 10;
        int width = NAV_WIDTH - 20;
        int y = navY + 42;
        for (Page page : Page.values()) {
            // Each handler captures its own page, selects it, returns to the top and rebuilds. The
            // label is set later by refreshLabels.
            Button button = addDescribedWidget(Button.builder(Component.empty(), ignored -> {
                        activePage = page;
                        scroll = 0;
                        init();
                    })
                    .bounds(x, y, width, 22)
                    .build(), page.description);
            pageButtons.put(page, button);
            y += 30;
        }
    }

    /**
     * Pages use two columns; full-width controls span both columns plus the gap between them.
     */
    private void addNaturePage() {
        int leftX = controlLeftX();
        int columnWidth = controlColumnWidth();
        int rightX = leftX + columnWidth + PANEL_GAP;
        int fullWidth = columnWidth * 2 + PANEL_GAP;
        // The first header sits at contentY + 48, for example 106, and its controls start 15 px
        // lower at 121.
        int y = section("FOLIAGE AMBIENCE", GREEN, contentY + CONTENT_BODY_OFFSET);
        addToggle(leftX, y, fullWidth, "Grass Wind Ambience",
                () -> editing.grassAmbientWindSoundsEnabled,
                () -> editing.grassAmbientWindSoundsEnabled = !editing.grassAmbientWindSoundsEnabled,
                "Use dry-grass wind ambience for short and tall grass on grass over dirt.");
        // A toggle row advances 32 px (20 px button plus 12 px), more than a slider row's 27.
        y += 32;
        addSlider(leftX, y, columnWidth, "Grass Wind Volume", 0.0, 2.0, 0.05,
                () -> editing.grassAmbientWindSoundVolume,
                value -> editing.grassAmbientWindSoundVolume = value, "%.2f",
                "Volume for grass wind ambience.");
        // Integer setting: the slider snaps to whole steps and the setter rounds the double back
        // to int.
        addSlider(rightX, y, columnWidth, "Grass Wind Chance", 1, 2000, 1,
                () -> editing.grassAmbientWindSoundChance,
                value -> editing.grassAmbientWindSoundChance = (int) Math.round(value), "%d",
                "Random animate-tick chance. Lower values play more often.");

        // The extra 13 px separates the next section header from the previous row.
        y += ROW_GAP + 13;
        y = section("DEEP DARK", CYAN, y);
        addToggle(leftX, y, fullWidth, "Deep Dark Ambience",
                () -> editing.deepDarkAmbientSoundEnabled,
                () -> editing.deepDarkAmbientSoundEnabled = !editing.deepDarkAmbientSoundEnabled,
                "Continuously play the listener-relative Deep Dark ambience while the player's current biome is minecraft:deep_dark.");
        y += 32;
        addSlider(leftX, y, columnWidth, "Deep Dark Volume", 0.0, 2.0, 0.05,
                () -> editing.deepDarkAmbientSoundVolume,
                value -> editing.deepDarkAmbientSoundVolume = value, "%.2f",
                "Volume of the non-positional Deep Dark ambience.");
        addSlider(rightX, y, columnWidth, "Fade In", 0.0, 10.0, 0.25,
                () -> editing.deepDarkAmbientSoundFadeInSeconds,
                value -> editing.deepDarkAmbientSoundFadeInSeconds = value, "%.2f s",
                "How smoothly the ambience enters after the player reaches the Deep Dark.");
        y += ROW_GAP;
        addSlider(leftX, y, columnWidth, "Fade Out", 0.0, 10.0, 0.25,
                () -> editing.deepDarkAmbientSoundFadeOutSeconds,
                value -> editing.deepDarkAmbientSoundFadeOutSeconds = value, "%.2f s",
                "How smoothly the ambience leaves after the player exits the Deep Dark.");
    }

    /**
     * Same column and row scheme as the other pages. The first toggle spans both columns, and the
     * three surface toggles below it pick where the shared variation applies.
     */
    private void addSurfaceMovementPage() {
        int leftX = controlLeftX();
        int columnWidth = controlColumnWidth();
        int rightX = leftX + columnWidth + PANEL_GAP;
        int fullWidth = columnWidth * 2 + PANEL_GAP;
        int y = section("SURFACE MOVEMENT VARIATION", GREEN, contentY + CONTENT_BODY_OFFSET);
        addToggle(leftX, y, fullWidth, "Slide / Rustle Variation",
                () -> editing.leafLitterLoopVariationEnabled,
                () -> editing.leafLitterLoopVariationEnabled = !editing.leafLitterLoopVariationEnabled,
                "Randomly crossfade repetitive surface movement from slide_loop_01 toward rustle_loop_01.");
        // Half-width toggles share one row by sitting at leftX and rightX with the same y.
        y += ROW_GAP;
        addToggle(leftX, y, columnWidth, "Leaf Litter",
                () -> editing.surfaceMovementVariationLeafLitterEnabled,
                () -> editing.surfaceMovementVariationLeafLitterEnabled = !editing.surfaceMovementVariationLeafLitterEnabled,
                "Apply the shared randomized loop variation to moving interactive leaf litter.");
        addToggle(rightX, y, columnWidth, "Foliage Sway",
                () -> editing.surfaceMovementVariationFoliageSwayEnabled,
                () -> editing.surfaceMovementVariationFoliageSwayEnabled = !editing.surfaceMovementVariationFoliageSwayEnabled,
                "Apply the shared randomized loop variation while the player pushes through interactive foliage.");
        y += ROW_GAP;
        addToggle(leftX, y, fullWidth, "Grass Blades",
                () -> editing.surfaceMovementVariationGrassBladesEnabled,
                () -> editing.surfaceMovementVariationGrassBladesEnabled = !editing.surfaceMovementVariationGrassBladesEnabled,
                "Apply the shared randomized loop variation while the player pushes through generated grass blades.");

        // The crossfade sliders sit under their own header, 13 px below the last toggle row.
        y += ROW_GAP + 13;
        y = section("CROSSFADE SHAPE", CYAN, y);
        // At 0.01 steps across 0..1, arrow keys move the value one hundredth at a time.
        addSlider(leftX, y, columnWidth, "Slide Dip Level", 0.0, 1.0, 0.01,
                () -> editing.leafLitterLoopVariationSlideLevel,
                value -> editing.leafLitterLoopVariationSlideLevel = value, "%.2f",
                "How much of the slide loop remains during a dip; zero is silent and one does not dip.");
        addSlider(rightX, y, columnWidth, "Rustle Mix", 0.0, 3.0, 0.01,
                () -> editing.leafLitterLoopVariationRustleGain,
                value -> editing.leafLitterLoopVariationRustleGain = value, "%.2f",
                "How strongly rustle_loop_01 replaces the slide loop during a dip.");
        y += ROW_GAP;
        addSlider(leftX, y, columnWidth, "Minimum Wait", 0.25, 60.0, 0.25,
                () -> editing.leafLitterLoopVariationMinIntervalSeconds,
                value -> editing.leafLitterLoopVariationMinIntervalSeconds = value, "%.2f s",
                "Shortest active movement time before the next randomized dip.");
        addSlider(rightX, y, columnWidth, "Maximum Wait", 0.25, 60.0, 0.25,
                () -> editing.leafLitterLoopVariationMaxIntervalSeconds,
                value -> editing.leafLitterLoopVariationMaxIntervalSeconds = value, "%.2f s",
                "Longest active movement time before the next randomized dip.");
        y += ROW_GAP;
        addSlider(leftX, y, columnWidth, "Minimum Dip", 0.25, 30.0, 0.25,
                () -> editing.leafLitterLoopVariationMinDurationSeconds,
                value -> editing.leafLitterLoopVariationMinDurationSeconds = value, "%.2f s",
                "Shortest randomized slide-to-rustle interval.");
        addSlider(rightX, y, columnWidth, "Maximum Dip", 0.25, 30.0, 0.25,
                () -> editing.leafLitterLoopVariationMaxDurationSeconds,
                value -> editing.leafLitterLoopVariationMaxDurationSeconds = value, "%.2f s",
                "Longest randomized slide-to-rustle interval.");
        y += ROW_GAP;
        // A single full-width slider ends the page.
        addSlider(leftX, y, fullWidth, "Crossfade Time", 0.05, 5.0, 0.05,
                () -> editing.leafLitterLoopVariationFadeSeconds,
                value -> editing.leafLitterLoopVariationFadeSeconds = value, "%.2f s",
                "How smoothly the shared slide and rustle loop volumes trade places.");
    }

    /**
     * Insect page, with cicada and firefly controls in two sections; firefly bush and particle
     * settings are paired left and right.
     */
    private void addInsectsPage() {
        int leftX = controlLeftX();
        int columnWidth = controlColumnWidth();
        int rightX = leftX + columnWidth + PANEL_GAP;
        int fullWidth = columnWidth * 2 + PANEL_GAP;
        int y = section("CICADAS", GOLD, contentY + CONTENT_BODY_OFFSET);
        addToggle(leftX, y, fullWidth, "Cicada Ambience",
                () -> editing.cicadaAmbientSoundsEnabled,
                () -> editing.cicadaAmbientSoundsEnabled = !editing.cicadaAmbientSoundsEnabled,
                "Play positional cicadas from dead bushes and dry grass rooted in two sand layers.");
        y += 32;
        // Curve 2 gives finer control at the low end. A handle at 0.5 gives 0.5 squared, 0.25,
        // times 2 = 0.5, so half the track covers only 0..0.5.
        addCurvedSlider(leftX, y, columnWidth, "Cicada Volume", 0.0, 2.0, 0.01, 2.0,
                () -> editing.cicadaAmbientSoundVolume,
                value -> editing.cicadaAmbientSoundVolume = value, "%.2f",
                "Fine low-range volume control for the positional cicada recording.");
        // Range 1..4000 with integer snapping, shown with "%d".
        addSlider(rightX, y, columnWidth, "Cicada Chance", 1, 4000, 1,
                () -> editing.cicadaAmbientSoundChance,
                value -> editing.cicadaAmbientSoundChance = (int) Math.round(value), "%d",
                "Random chance from nearby cached sources. Lower values play more often.");
        y += ROW_GAP;
        addSlider(leftX, y, columnWidth, "Cicada Pitch Var", 0.0, 0.5, 0.01,
                () -> editing.cicadaAmbientSoundPitchRandom,
                value -> editing.cicadaAmbientSoundPitchRandom = value, "%.2f",
                "Small pitch variation between cicada calls.");
        // Step 5: slider positions snap to multiples of 5 ticks between 0 and 1200.
        addSlider(rightX, y, columnWidth, "Cicada Cooldown", 0, 1200, 5,
                () -> editing.cicadaAmbientSoundCooldownTicks,
                value -> editing.cicadaAmbientSoundCooldownTicks = (int) Math.round(value), "%d",
                "Global minimum ticks between cicada calls.");

        y += ROW_GAP + 13;
        // The section header returns the y for this section's first row, 15 px below itself.
        y = section("FIREFLIES", CYAN, y);
        addToggle(leftX, y, columnWidth, "Firefly Bush",
                () -> editing.fireflyBushAmbientSoundsEnabled,
                () -> editing.fireflyBushAmbientSoundsEnabled = !editing.fireflyBushAmbientSoundsEnabled,
                "Play firefly bush idle sounds from bushes on grass over dirt at night.");
        addToggle(rightX, y, columnWidth, "Firefly Particles",
                () -> editing.fireflyParticleAmbientSoundsEnabled,
                () -> editing.fireflyParticleAmbientSoundsEnabled = !editing.fireflyParticleAmbientSoundsEnabled,
                "Play firefly bush idle sounds from Shine firefly particles at night.");
        y += ROW_GAP;
        addSlider(leftX, y, columnWidth, "Bush Volume", 0.0, 2.0, 0.05,
                () -> editing.fireflyBushAmbientSoundVolume,
                value -> editing.fireflyBushAmbientSoundVolume = value, "%.2f",
                "Volume for bush-sourced firefly ambience.");
        addSlider(rightX, y, columnWidth, "Particle Volume", 0.0, 2.0, 0.05,
                () -> editing.fireflyParticleAmbientSoundVolume,
                value -> editing.fireflyParticleAmbientSoundVolume = value, "%.2f",
                "Volume for particle-sourced firefly ambience.");
        y += ROW_GAP;
        addSlider(leftX, y, columnWidth, "Bush Chance", 1, 4000, 1,
                () -> editing.fireflyBushAmbientSoundChance,
                value -> editing.fireflyBushAmbientSoundChance = (int) Math.round(value), "%d",
                "Bush animate-tick chance. Lower values play more often.");
        addSlider(rightX, y, columnWidth, "Particle Chance", 1, 4000, 1,
                () -> editing.fireflyParticleAmbientSoundChance,
                value -> editing.fireflyParticleAmbientSoundChance = (int) Math.round(value), "%d",
                "Chance per spawned firefly particle.");
        y += ROW_GAP;
        addSlider(leftX, y, columnWidth, "Bush Pitch Var", 0.0, 0.5, 0.01,
                () -> editing.fireflyBushAmbientSoundPitchRandom,
                value -> editing.fireflyBushAmbientSoundPitchRandom = value, "%.2f",
                "Pitch variation for bush firefly ambience.");
        addSlider(rightX, y, columnWidth, "Particle Pitch Var", 0.0, 0.5, 0.01,
                () -> editing.fireflyParticleAmbientSoundPitchRandom,
                value -> editing.fireflyParticleAmbientSoundPitchRandom = value, "%.2f",
                "Pitch variation for particle firefly ambience.");
        y += ROW_GAP;
        // Placed in the right column under the particle settings, leaving this row's left cell
        // empty.
        addSlider(rightX, y, columnWidth, "Particle Cooldown", 0, 400, 1,
                () -> editing.fireflyParticleAmbientSoundCooldownTicks,
                value -> editing.fireflyParticleAmbientSoundCooldownTicks = (int) Math.round(value), "%d",
                "Minimum ticks between particle-sourced firefly sounds.");
    }

    /**
     * Records a header label at the left control edge and returns the y where controls below it
     * start, 15 px lower. A header scrolled above the panel body is left out.
     */
    private int section(String text, int color, int y) {
        // Compared after subtracting the scroll, like controls in scrolled.
        if (y - scroll >= contentY + CONTENT_BODY_OFFSET) {
            labels.add(new Label(text, controlLeftX(), y - scroll, color));
        }
        // The returned y is unscrolled, so callers keep laying out in page coordinates and
        // scrolled shifts each control.
        return y + 15;
    }

    /**
     * Two equal buttons across the bottom, 30 px above the screen edge. At width 480 each is (480
     * - 36 - 8) / 2 = 218 wide, and Back starts at 18 + 218 + 8 = 244.
     */
    private void addFooterButtons() {
        int gap = 8;
        int width = (this.width - PANEL_MARGIN * 2 - gap) / 2;
        int y = height - 30;
        // Resets only the sound fields listed in resetDefaults and does not rebuild. The sliders
        // pick up the new values when next drawn.
        addRenderableWidget(Button.builder(Component.literal("Reset Sounds"), button -> resetDefaults())
                .bounds(PANEL_MARGIN, y, width, 20)
                .build());
        // Leaves through onClose, the same path as the screen's own close handling.
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(PANEL_MARGIN + width + gap, y, width, 20)
                .build());
    }

    /**
     * A click flips the field, pushes the preview, then rewrites the text so it reads the new
     * state.
     */
    private Button addToggle(int x, int y, int width, String label, BooleanSupplier getter,
                             Runnable toggle, String description) {
        Button button = addDescribedWidget(scrolled(Button.builder(Component.empty(), ignored -> {
                    toggle.run();
                    applyPreview();
                    refreshLabels();
                })
                .bounds(x, y, width, 20)
                .build()), description);
        // Recorded so the text can be refreshed whenever the value changes, not only on this
        // button's click.
        toggleBindings.add(new ToggleBinding(button, label, getter));
        return button;
    }

    /**
     * A linear slider: curve 1.0 maps the handle position straight onto min..max.
     */
    private void addSlider(int x, int y, int width, String label, double min, double max, double step,
                           DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        addCurvedSlider(x, y, width, label, min, max, step, 1.0, getter, setter, format, description);
    }

    private void addCurvedSlider(int x, int y, int width, String label, double min, double max, double step, double curve,
                                 DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        // Formatting goes through formatValue, so "%d" patterns get an int.
        addDescribedWidget(scrolled(new LabeledSlider(x, y, width, Component.literal(label), min, max, step, curve, getter, setter,
                value -> formatValue(format, value))), description);
    }

    /**
     * Records the page's bottom and moves a page control up by the scroll. A control that does not
     * fit wholly in the panel body is hidden, so it covers neither the header nor the footer and
     * takes no clicks.
     */
    private <T extends AbstractWidget> T scrolled(T widget) {
        // Measured before the shift, in page coordinates, so maxScroll does not depend on the
        // current scroll.
        pageBottom = Math.max(pageBottom, widget.getY() + widget.getHeight());
        widget.setY(widget.getY() - scroll);
        widget.visible = widget.getY() >= contentY + CONTENT_BODY_OFFSET
                && widget.getY() + widget.getHeight() <= contentY + contentHeight;
        return widget;
    }

    /**
     * Page controls and section headers start 14 px inside the content panel.
     */
    private int controlLeftX() {
        return contentX + 14;
    }

    private int controlColumnWidth() {
        // Two columns plus PANEL_GAP, inset 14 px on each side. With contentWidth 400 each column
        // is (400 - 28 - 10) / 2 = 181 px, and never less than 140.
        return Math.max(140, (contentWidth - 14 * 2 - PANEL_GAP) / 2);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.fill(navX, navY, navX + NAV_WIDTH, navY + navHeight, 0xCC121A24);
        drawOutline(guiGraphics, navX, navY, navX + NAV_WIDTH, navY + navHeight, 0xFF52687A);
        guiGraphics.fill(contentX, contentY, contentX + contentWidth, contentY + contentHeight, 0xCC121A24);
        drawOutline(guiGraphics, contentX, contentY, contentX + contentWidth, contentY + contentHeight, 0xFF52687A);
        guiGraphics.fill(navX + 8, navY + 8, navX + NAV_WIDTH - 8, navY + 34, 0xFF202E3D);
        guiGraphics.fill(contentX + 8, contentY + 8, contentX + contentWidth - 8, contentY + 34, 0xFF202E3D);
        // The map is empty only until the first init fills it, so the null check covers drawing
        // before that.
        Button active = pageButtons.get(activePage);
        if (active != null) {
            // A 3 px accent bar ending 1 px to the left of the active category button, in that
            // page's accent colour.
            guiGraphics.fill(active.getX() - 4, active.getY(), active.getX() - 1,
                    active.getY() + active.getHeight(), activePage.accent);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Titles sit at y 15 and 31, and the hover text at 44, all above MAIN_TOP at 58, so they
        // never overlap the panels.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, width / 2, 15, 0xFFFFFFFF);
        guiGraphics.centeredText(font, activePage.title, width / 2, 31, activePage.accent);
        guiGraphics.text(font, "Categories", navX + 18, navY + 17, 0xFFFFFFFF, false);
        guiGraphics.text(font, activePage.title, contentX + 18, contentY + 17, 0xFFFFFFFF, false);
        // Headers already carry their scrolled y from section.
        for (Label label : labels) {
            guiGraphics.text(font, label.text, label.x, label.y, label.color, false);
        }
        String description = hoverDescription(mouseX, mouseY);
        // An empty string from hoverDescription means nothing described is under the mouse.
        if (!description.isBlank()) {
            guiGraphics.centeredText(font, trimToWidth(description, width - 48), width / 2, 44, 0xFFB8C6D6);
        }
    }

    /**
     * The wheel moves the page one row per notch. With nothing to scroll the event goes on to the
     * default handling.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Positive verticalAmount (wheel up) lowers the scroll. At scroll 54 with maxScroll 76,
        // one notch down gives 54 + 27 = 81, clamped to 76. A half notch moves round(13.5) = 14
        // px.
        int next = Math.max(0, Math.min(maxScroll, scroll - (int) Math.round(verticalAmount * ROW_GAP)));
        // Happens at either end, or when the page fits and maxScroll is 0.
        if (next == scroll) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        scroll = next;
        init();
        return true;
    }

    @Override
    public void onClose() {
        // Only switches back to the parent. Nothing is written here beyond what the controls
        // already put into editing.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Toggles read their current value through the bound getter, giving text such as "Cicada
     * Ambience: ON".
     */
    private void refreshLabels() {
        for (ToggleBinding binding : toggleBindings) {
            binding.button.setMessage(Component.literal(binding.label + ": "
                    + (binding.getter.getAsBoolean() ? "ON" : "OFF")));
        }
        // Marks the active page's button with a "> " prefix.
        for (Map.Entry<Page, Button> entry : pageButtons.entrySet()) {
            entry.getValue().setMessage(Component.literal((entry.getKey() == activePage ? "> " : "") + entry.getKey().title));
        }
    }

    private void applyPreview() {
        // Called after every toggle, slider change and reset, so edits are heard before leaving
        // the screen.
        ExperimentalConfigManager.preview(editing);
    }

    /**
     * Copies each sound field these pages edit. Only toggle text needs refreshLabels, because
     * sliders re-read their getters each frame in syncFromValue.
     */
    private void resetDefaults() {
        editing.grassAmbientWindSoundsEnabled = defaults.grassAmbientWindSoundsEnabled;
        editing.grassAmbientWindSoundVolume = defaults.grassAmbientWindSoundVolume;
        editing.grassAmbientWindSoundChance = defaults.grassAmbientWindSoundChance;
        editing.deepDarkAmbientSoundEnabled = defaults.deepDarkAmbientSoundEnabled;
        editing.deepDarkAmbientSoundVolume = defaults.deepDarkAmbientSoundVolume;
        editing.deepDarkAmbientSoundFadeInSeconds = defaults.deepDarkAmbientSoundFadeInSeconds;
        editing.deepDarkAmbientSoundFadeOutSeconds = defaults.deepDarkAmbientSoundFadeOutSeconds;
        editing.fireflyBushAmbientSoundsEnabled = defaults.fireflyBushAmbientSoundsEnabled;
        editing.fireflyBushAmbientSoundVolume = defaults.fireflyBushAmbientSoundVolume;
        editing.fireflyBushAmbientSoundChance = defaults.fireflyBushAmbientSoundChance;
        editing.fireflyBushAmbientSoundPitchRandom = defaults.fireflyBushAmbientSoundPitchRandom;
        editing.fireflyParticleAmbientSoundsEnabled = defaults.fireflyParticleAmbientSoundsEnabled;
        editing.fireflyParticleAmbientSoundVolume = defaults.fireflyParticleAmbientSoundVolume;
        editing.fireflyParticleAmbientSoundChance = defaults.fireflyParticleAmbientSoundChance;
        editing.fireflyParticleAmbientSoundPitchRandom = defaults.fireflyParticleAmbientSoundPitchRandom;
        editing.fireflyParticleAmbientSoundCooldownTicks = defaults.fireflyParticleAmbientSoundCooldownTicks;
        editing.cicadaAmbientSoundsEnabled = defaults.cicadaAmbientSoundsEnabled;
        editing.cicadaAmbientSoundVolume = defaults.cicadaAmbientSoundVolume;
        editing.cicadaAmbientSoundChance = defaults.cicadaAmbientSoundChance;
        editing.cicadaAmbientSoundPitchRandom = defaults.cicadaAmbientSoundPitchRandom;
        editing.cicadaAmbientSoundCooldownTicks = defaults.cicadaAmbientSoundCooldownTicks;
        editing.leafLitterLoopVariationEnabled = defaults.leafLitterLoopVariationEnabled;
        editing.surfaceMovementVariationLeafLitterEnabled = defaults.surfaceMovementVariationLeafLitterEnabled;
        editing.surfaceMovementVariationFoliageSwayEnabled = defaults.surfaceMovementVariationFoliageSwayEnabled;
        editing.surfaceMovementVariationGrassBladesEnabled = defaults.surfaceMovementVariationGrassBladesEnabled;
        editing.leafLitterLoopVariationMinIntervalSeconds = defaults.leafLitterLoopVariationMinIntervalSeconds;
        editing.leafLitterLoopVariationMaxIntervalSeconds = defaults.leafLitterLoopVariationMaxIntervalSeconds;
        editing.leafLitterLoopVariationMinDurationSeconds = defaults.leafLitterLoopVariationMinDurationSeconds;
        editing.leafLitterLoopVariationMaxDurationSeconds = defaults.leafLitterLoopVariationMaxDurationSeconds;
        editing.leafLitterLoopVariationSlideLevel = defaults.leafLitterLoopVariationSlideLevel;
        editing.leafLitterLoopVariationRustleGain = defaults.leafLitterLoopVariationRustleGain;
        editing.leafLitterLoopVariationFadeSeconds = defaults.leafLitterLoopVariationFadeSeconds;
        refreshLabels();
        applyPreview();
    }

    /**
     * Tracks the widget for hover lookup, then registers it with the screen and returns the same
     * instance.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Uses half-open bounds, so a point on a widget's right or bottom edge falls outside it.
     * Hidden, scrolled-out controls are skipped.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget;
            if (widget.visible
                    && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return described.description;
            }
        }
        return "";
    }

    private static String formatValue(String format, double value) {
        // "%d" cannot format a double, so the value is rounded to an int first. Other patterns get
        // the double: "%.2f s" with 1.5 gives "1.50 s". Locale.ROOT keeps "." as the decimal
        // separator.
        return "%d".equals(format) ? String.format(Locale.ROOT, "%d", (int) Math.round(value)) : String.format(Locale.ROOT, format, value);
    }

    private String trimToWidth(String text, int width) {
        // Room for the "..." suffix is taken off the width before cutting. Math.max stops that
        // width going negative when the limit is tiny.
        return font.width(text) <= width ? text : font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    /**
     * Four 1 px fills along the inside of the rectangle; x1 and y1 are exclusive.
     */
    private static void drawOutline(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        graphics.fill(x0, y0, x1, y0 + 1, color);
        graphics.fill(x0, y1 - 1, x1, y1, color);
        graphics.fill(x0, y0, x0 + 1, y1, color);
        graphics.fill(x1 - 1, y0, x1, y1, color);
    }

    /**
     * Declaration order sets the order of the category buttons. The accent colours the side bar
     * and the subtitle under the screen title.
     */
    private enum Page {
        SURFACE_MOVEMENT("Surface Movement",
                "Shared slide and rustle variation for interactive ground and foliage.",
                GREEN),
        NATURE("Nature", "Foliage and biome ambience.", GREEN),
        INSECTS("Insects", "Cicada and firefly ambience.", CYAN);

        private final String title;
        private final String description;
        private final int accent;

        Page(String title, String description, int accent) {
            this.title = title;
            this.description = description;
            this.accent = accent;
        }
    }

    /**
     * The inherited value is the handle position in 0..1. The stored setting is min + value^curve
     * * (max - min), snapped to step and clamped to min..max. The handle is re-read from the
     * getter before each draw.
     */
    private final class LabeledSlider extends AbstractSliderButton {
        private final Component label;
        private final double min;
        private final double max;
        private final double step;
        private final double curve;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final DoubleFunction<String> formatter;

        private LabeledSlider(int x, int y, int width, Component label, double min, double max, double step, double curve,
                              DoubleSupplier getter, DoubleConsumer setter, DoubleFunction<String> formatter) {
            // Starts at 0.0, and syncFromValue below replaces it with the stored setting.
            super(x, y, width, 20, Component.empty(), 0.0);
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            // Curves below 1 are raised to 1, so a curve only ever gives more resolution at the
            // low end.
            this.curve = Math.max(1.0, curve);
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            syncFromValue();
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Re-syncing before each draw keeps the handle and text right after changes made
            // elsewhere, such as a reset.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            // Out-of-range stored values are clamped first. Cicada volume 0.5 in 0..2 normalizes
            // to 0.25, and the square root puts the handle at 0.5.
            double current = clamp(getter.getAsDouble());
            double normalized = (current - min) / (max - min);
            // Inverse of the curve applied in resolvedValue, so the handle matches the stored value.
            this.value = Math.pow(normalized, 1.0 / curve);
            updateMessage();
        }

        private double clamp(double value) {
            return Math.max(min, Math.min(max, value));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Read before the base handler so the code can tell whether the key changed the stored
            // value.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // Undoes the curve, adds one step as a fraction of the range, and re-applies the
                // curve. For Fade In (0..10, step 0.25) a handle at 0.25 becomes 0.275, which
                // resolves to 2.75 s. The floor at 0 keeps the fractional power defined.
                setValue(Math.pow(Math.max(0.0D, Math.pow(value, curve) + (event.isLeft() ? -step : step) / (max - min)), 1.0D / curve));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            double resolved = resolvedValue();
            // The text shows the same snapped and clamped value that applyValue stores.
            setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            // Called by the slider base class when the handle moves. It writes into editing and
            // pushes the preview at once.
            double resolved = resolvedValue();
            setter.accept(clamp(resolved));
            applyPreview();
        }

        private double resolvedValue() {
            double curved = Math.pow(value, curve);
            // Snaps to the nearest step counted from zero. For Grass Wind Volume (0..2, step 0.05)
            // a handle at 0.33 gives 0.66, 0.66 / 0.05 = 13.2, which rounds to 13, giving 0.65.
            return Math.round((min + curved * (max - min)) / step) * step;
        }
    }

    /**
     * Pairs a widget with the hover text shown while the mouse is over it.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Keeps the plain label apart from the ON/OFF suffix that refreshLabels appends.
     */
    private record ToggleBinding(Button button, String label, BooleanSupplier getter) {
    }

    /**
     * A section header at screen coordinates, with y already shifted by the scroll.
     */
    private record Label(String text, int x, int y, int color) {
    }
}

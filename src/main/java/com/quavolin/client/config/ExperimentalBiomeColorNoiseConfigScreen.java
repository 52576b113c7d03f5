/*
 * Builds a scrollable editor for the biome color noise fields of an ExperimentalConfig: a left
 * panel of target cards and section buttons, a middle column of toggles and sliders, and a right
 * summary panel of meters and hints. Every control writes straight into `editing`, then
 * settingChanged pushes it through ExperimentalConfigManager.preview and either rebuilds chunk
 * geometry at once or marks it dirty and rebuilds at most once per 250 ms. init creates only the
 * controls whose rows fall inside the visible band, so scrolling must re-run init. tickUi eases
 * scroll toward targetScroll each frame and calls init whenever the offset moves. Pending rebuilds
 * are flushed on mouse release and on close.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.render.LevelRendererRebuilds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Standalone config editor for biome color noise.
 */
public final class ExperimentalBiomeColorNoiseConfigScreen extends FixedScaleScreen {
    /**
     * Layout constants in screen pixels. MAIN_TOP places the three panels below the 46-pixel
     * header band drawn in renderShell, and BOTTOM_PAD leaves room for the footer buttons at
     * height - 29.
     */
    private static final int PANEL_MARGIN = 18;
    private static final int MAIN_TOP = 54;
    private static final int BOTTOM_PAD = 38;
    private static final int ROW_GAP = 28;
    private static final int NAV_WIDTH = 154;
    private static final int SUMMARY_WIDTH = 200;
    private static final int PANEL_GAP = 10;
    private static final int CONTROL_HEIGHT = 22;
    /**
     * Index order (0 grass, 1 leaves, 2 dry, 3 water) must match the switch cases in toggleTarget,
     * targetEnabled, targetDescription and targetAmountText, which select config fields by the
     * same index.
     */
    private static final TargetOption[] TARGET_OPTIONS = new TargetOption[] {
            new TargetOption("Grass", "Blocks and plants", 0xFF9BFF9B),
            new TargetOption("Leaves", "Foliage tint", 0xFF6FE4A5),
            new TargetOption("Dry", "Dry foliage", 0xFFFFD66B),
            new TargetOption("Water", "Biome water", 0xFF73D7FF)
    };

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /**
     * Mutated in place by every control; resetDefaults only reads `defaults`, never writes it.
     */
    private final ExperimentalConfig editing;
    private final ExperimentalConfig defaults;
    /**
     * Rebuilt on each init; hoverDescription scans it in insertion order and the first widget
     * under the mouse wins.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Section titles and descriptions that passed addLabel's visibility test; drawn as plain text
     * in extractRenderState, not as widgets.
     */
    private final List<Label> labels = new ArrayList<>();
    /**
     * Content-space start of each section, appended in layout order, so contentY values ascend;
     * activeSection depends on that order.
     */
    private final List<SectionAnchor> sectionAnchors = new ArrayList<>();

    /**
     * scroll is the offset screenY applies right now; targetScroll is where the wheel and section
     * buttons want it, and tickUi closes the gap frame by frame.
     */
    private int scroll;
    private int targetScroll;
    /**
     * Total content height from the last layout pass; together with the visible band it fixes
     * maxScroll.
     */
    private int contentHeight;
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
     * Accumulated realtime delta ticks; only the sparkle rotation reads it.
     */
    private float ticks;
    private String status = "";
    /**
     * Both countdowns drop by one per rendered frame in tickUi, not per game tick, so their length
     * in seconds follows the frame rate.
     */
    private int statusTicks;
    private int sparkleTicks;
    private int sparkleAccent = 0xFF9BFF9B;
    /**
     * Set when a preview was applied without a rebuild; flushPreviewRebuild consumes it.
     */
    private boolean previewChunksDirty;
    /**
     * System.nanoTime of the last rebuild request, used by applyPreview's 250 ms throttle.
     */
    private long lastChunkRebuildNanos;

    /**
     * Private; callers go through create.
     */
    private ExperimentalBiomeColorNoiseConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Biome Noise"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalBiomeColorNoiseConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // Called before any of the layout math below reads this.width and this.height.
        applyFixedScaleDimensions();
        // init runs again on every scroll step, so widgets and all three lists are cleared first;
        // otherwise each pass would stack duplicate controls and stale anchors.
        this.clearWidgets();
        describedWidgets.clear();
        labels.clear();
        sectionAnchors.clear();

        navX = PANEL_MARGIN;
        navY = MAIN_TOP;
        // The nav and summary panels share one vertical span from MAIN_TOP down to the footer pad.
        navHeight = this.height - MAIN_TOP - BOTTOM_PAD;
        summaryY = MAIN_TOP;
        summaryHeight = navHeight;
        summaryX = this.width - PANEL_MARGIN - SUMMARY_WIDTH;
        contentX = navX + NAV_WIDTH + PANEL_GAP;
        // The middle panel fills the space between nav and summary but never drops below 340
        // pixels. Example at width 854: summaryX = 854 - 18 - 200 = 636, contentX = 18 + 154 + 10
        // = 182, contentWidth = max(340, 636 - 10 - 182) = 444.
        contentWidth = Math.max(340, summaryX - PANEL_GAP - contentX);
        contentTop = MAIN_TOP + 12;
        // contentTop and contentBottom bound the scrolling band in screen coordinates; rows
        // outside it get no widget.
        contentBottom = this.height - BOTTOM_PAD - PANEL_GAP;

        int gap = PANEL_GAP;
        // Two columns with 14 pixels of inset on each side. With contentWidth 444: columnWidth =
        // (444 - 28 - 10) / 2 = 203, leftX = 196, rightX = 196 + 203 + 10 = 409.
        int columnWidth = Math.max(142, (contentWidth - 28 - gap) / 2);
        int leftX = contentX + 14;
        int rightX = leftX + columnWidth + gap;
        // contentY is measured in content space, starting at 0 for the top of the scrolled
        // content; screenY turns it into a screen position for the current scroll.
        int contentY = 0;

        contentY = section(contentY, Section.OVERVIEW);
        // The master switch forces an immediate chunk rebuild instead of taking the throttled
        // slider path.
        addToggle(leftX, screenY(contentY), columnWidth, "Biome Noise", () -> editing.biomeColorNoiseEnabled, () -> editing.biomeColorNoiseEnabled = !editing.biomeColorNoiseEnabled, 0xFF9BFF9B, "Master switch for Ambient-Environment-style color variation on biome-tinted blocks.", true);
        addAction(rightX, screenY(contentY), columnWidth, "Ambient Ref", 0xFFFFD66B, () -> { setAmbientReference(); init(); }, "Load the Ambient Environment reference values as a quick starting point.");
        contentY += ROW_GAP;
        // Four mini target buttons share one row. With contentWidth 444: (444 - 28 - 30) / 4 = 96,
        // so button i starts at leftX + 106 * i.
        int targetWidth = Math.max(70, (contentWidth - 28 - gap * 3) / 4);
        for (int i = 0; i < TARGET_OPTIONS.length; i++) {
            int x = leftX + (targetWidth + gap) * i;
            addTargetMiniButton(x, screenY(contentY), targetWidth, i);
        }
        // A 40-pixel step instead of ROW_GAP leaves extra space before the next section header.
        contentY += 40;

        contentY = section(contentY, Section.NOISE_FIELD);
        // Each slider gets its range, snap step and display format; the getter and setter lambdas
        // bind it to one config field.
        addSlider(leftX, screenY(contentY), columnWidth, "Overall Strength", 0.0, 1.0, 0.01, () -> editing.biomeColorNoiseStrength, value -> editing.biomeColorNoiseStrength = value, "%.2f", "How dramatic the color variation is. Ambient Environment grass is roughly 0.25.");
        addSlider(rightX, screenY(contentY), columnWidth, "Dark Bias", 0.0, 1.0, 0.01, () -> editing.biomeColorNoiseDarkBias, value -> editing.biomeColorNoiseDarkBias = value, "%.2f", "1.00 mostly darkens. Lower values allow more brightened patches.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Fine Patch Size", 2.0, 256.0, 1.0, () -> editing.biomeColorNoiseFineScale, value -> editing.biomeColorNoiseFineScale = value, "%.0f", "Size of the smaller noise patches. Lower values make tighter speckling.");
        addSlider(rightX, screenY(contentY), columnWidth, "Fine Amount", 0.0, 2.0, 0.01, () -> editing.biomeColorNoiseFineAmount, value -> editing.biomeColorNoiseFineAmount = value, "%.2f", "How much the small-patch layer contributes.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Large Patch Size", 2.0, 256.0, 1.0, () -> editing.biomeColorNoiseCoarseScale, value -> editing.biomeColorNoiseCoarseScale = value, "%.0f", "Size of the broad overlay patches.");
        addSlider(rightX, screenY(contentY), columnWidth, "Large Amount", 0.0, 2.0, 0.01, () -> editing.biomeColorNoiseCoarseAmount, value -> editing.biomeColorNoiseCoarseAmount = value, "%.2f", "How much large patches mix into the fine patch field.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Patch Contrast", 0.25, 4.0, 0.01, () -> editing.biomeColorNoiseContrast, value -> editing.biomeColorNoiseContrast = value, "%.2f", "Sharpens or softens the noise pattern before it changes color.");
        contentY += 40;

        contentY = section(contentY, Section.BRIGHT_PATCHES);
        addSlider(leftX, screenY(contentY), columnWidth, "Patch Power", -1.0, 1.0, 0.01, () -> editing.biomeColorNoisePatchStrength, value -> editing.biomeColorNoisePatchStrength = value, "%.2f", "Extra round-ish blotches. Positive values brighten existing biome color; negative values darken it.");
        addSlider(rightX, screenY(contentY), columnWidth, "Patch Coverage", 0.0, 1.0, 0.01, () -> editing.biomeColorNoisePatchCoverage, value -> editing.biomeColorNoisePatchCoverage = value, "%.2f", "How many random cells contain a large patch. Lower values leave more untouched biome color.");
        contentY += ROW_GAP;
        // Raising the minimum also drags the maximum up with it, so max >= min holds after any
        // edit to either slider.
        addSlider(leftX, screenY(contentY), columnWidth, "Patch Min Size", 1.0, 96.0, 1.0, () -> editing.biomeColorNoisePatchMinSize, value -> { editing.biomeColorNoisePatchMinSize = value; if (editing.biomeColorNoisePatchMaxSize < value) editing.biomeColorNoisePatchMaxSize = value; }, "%.0f", "Smallest diameter for the random bright or dark patch layer.");
        // A drag below the current minimum stores the minimum; the slider reads the stored value
        // back on its next frame and snaps to it.
        addSlider(rightX, screenY(contentY), columnWidth, "Patch Max Size", 1.0, 96.0, 1.0, () -> editing.biomeColorNoisePatchMaxSize, value -> editing.biomeColorNoisePatchMaxSize = Math.max(value, editing.biomeColorNoisePatchMinSize), "%.0f", "Largest diameter for random bright or dark patches.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Patch Edge Noise", 0.0, 1.0, 0.01, () -> editing.biomeColorNoisePatchRoughness, value -> editing.biomeColorNoisePatchRoughness = value, "%.2f", "Breaks up patch edges so the layer does not look like perfect circles or squares.");
        contentY += 40;

        contentY = section(contentY, Section.TARGET_MIX);
        addSlider(leftX, screenY(contentY), columnWidth, "Grass Amount", 0.0, 2.0, 0.01, () -> editing.biomeColorNoiseGrassAmount, value -> editing.biomeColorNoiseGrassAmount = value, "%.2f", "Target multiplier for grass blocks and grass-tinted plants.");
        addSlider(rightX, screenY(contentY), columnWidth, "Leaves Amount", 0.0, 2.0, 0.01, () -> editing.biomeColorNoiseFoliageAmount, value -> editing.biomeColorNoiseFoliageAmount = value, "%.2f", "Target multiplier for foliage and leaves.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Dry Amount", 0.0, 2.0, 0.01, () -> editing.biomeColorNoiseDryFoliageAmount, value -> editing.biomeColorNoiseDryFoliageAmount = value, "%.2f", "Target multiplier for dry foliage tint.");
        addSlider(rightX, screenY(contentY), columnWidth, "Water Amount", 0.0, 2.0, 0.01, () -> editing.biomeColorNoiseWaterAmount, value -> editing.biomeColorNoiseWaterAmount = value, "%.2f", "Target multiplier for water. Ambient Environment water is slightly stronger than grass.");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Water Scale", 0.25, 8.0, 0.05, () -> editing.biomeColorNoiseWaterScaleMultiplier, value -> editing.biomeColorNoiseWaterScaleMultiplier = value, "%.2f", "Water patch scale multiplier. 2.00 matches Ambient Environment's larger water patches.");
        contentY += ROW_GAP;
        // The final contentY is the content height. Tracing the steps above gives 492, with
        // anchors at 0, 98, 252 and 378. At height 480 the band is (480 - 48) - 66 = 366, so
        // maxScroll = 492 - 366 = 126.
        contentHeight = Math.max(0, contentY);
        // A resize can shrink maxScroll below the current offset. The second pass lays out with an
        // in-range scroll, and contentHeight does not depend on scroll, so the recursion stops
        // after one extra pass.
        int clampedScroll = Mth.clamp(scroll, 0, maxScroll());
        targetScroll = Mth.clamp(targetScroll, 0, maxScroll());
        if (clampedScroll != scroll) {
            // Everything above was placed with the old scroll, so lay out again at the new one.
            scroll = clampedScroll;
            this.init();
            return;
        }

        // Nav cards, section buttons and footer use fixed screen positions, not scroll, and are
        // added only on the pass that survives the clamp check.
        addTargetCards();
        addSectionButtons();
        addFooterButtons();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The panel shells are drawn in the background pass.
        super.extractBackground(graphics, mouseX, mouseY, delta);
        renderShell(graphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // tickUi may call init, so widgets are moved to the new scroll before super draws them in
        // this frame.
        tickUi();
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(this.font, this.title, this.width / 2, 14, 0xFFFFFFFF);
        graphics.centeredText(this.font, "Patch shape, target tint, and biome color variation", this.width / 2, 29, 0xFF9FAAB5);

        for (Label label : labels) {
            graphics.text(this.font, label.text(), label.x(), label.y(), label.color(), false);
        }

        renderSummary(graphics, mouseX, mouseY);
        renderSparkles(graphics);
        renderScrollbar(graphics);

        // The status line shows only while its countdown runs, trimmed to 136 pixels so it stays
        // inside the nav panel.
        if (!status.isBlank() && statusTicks > 0) {
            graphics.text(this.font, trimToWidth(status, 136), navX + 10, this.height - 50, 0xFFAAFFAA, false);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // With no overflow the wheel event goes to the base screen unchanged.
        if (maxScroll() <= 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
        }
        // Each wheel notch moves the target 52 pixels; vertical = 1 lowers targetScroll by 52,
        // clamped to [0, maxScroll]. The visible offset follows through tickUi.
        targetScroll = Mth.clamp(targetScroll - (int) Math.round(vertical * 52.0), 0, maxScroll());
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing the mouse ends a slider drag, so a rebuild skipped by the throttle is done
        // now.
        flushPreviewRebuild();
        return super.mouseReleased(event);
    }

    @Override
    public void onClose() {
        // Flushes first so the last slider value reaches chunk geometry before the parent screen
        // takes over.
        flushPreviewRebuild();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void tickUi() {
        // The 0.1 floor keeps the sparkle rotation advancing when the realtime delta is near zero.
        float delta = Math.max(0.1F, Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks());
        ticks += delta;
        if (statusTicks > 0) {
            statusTicks--;
        }
        if (sparkleTicks > 0) {
            sparkleTicks--;
        }
        if (scroll != targetScroll) {
            // Moves 35% of the remaining distance per frame. From 0 toward 100: 35, then 57.75
            // rounded to 58, and so on; once within 0.75 pixels it snaps to the target, so the
            // easing always ends exactly on it.
            float next = Mth.lerp(0.35F, scroll, targetScroll);
            int resolved = Math.abs(next - targetScroll) < 0.75F ? targetScroll : Math.round(next);
            if (resolved != scroll) {
                // Control positions are fixed when init runs, so any change to scroll needs a
                // fresh layout.
                scroll = Mth.clamp(resolved, 0, maxScroll());
                this.init();
            }
        }
    }

    private void addTargetCards() {
        int x = navX + 10;
        // Cards are 27 tall and start every 31 pixels from navY + 48; the fourth ends at navY +
        // 168, above the Sections heading at navY + 180.
        int y = navY + 48;
        int width = NAV_WIDTH - 20;
        for (int i = 0; i < TARGET_OPTIONS.length; i++) {
            TargetOption option = TARGET_OPTIONS[i];
            addDescribedWidget(new TargetCardButton(x, y + i * 31, width, 27, i), targetDescription(i));
        }
    }

    private void addSectionButtons() {
        int x = navX + 10;
        // Section buttons start at navY + 196, 23 pixels apart, below the heading drawn in
        // renderShell.
        int y = navY + 196;
        int width = NAV_WIDTH - 20;
        for (Section section : Section.values()) {
            addDescribedWidget(new SectionNavButton(x, y, width, 20, section), section.description);
            y += 23;
        }
    }

    private void addFooterButtons() {
        int footerY = this.height - 29;
        int buttonGap = 8;
        int availableWidth = summaryX + SUMMARY_WIDTH - contentX;
        // Each button is a third of the space from the content panel's left edge to the summary
        // panel's right edge, capped at 154. Example: contentX 182 and summaryX 636 give (654 -
        // 16) / 3 = 212, so 154 is used. Back is right-aligned to the summary panel.
        int buttonWidth = Math.min(154, (availableWidth - buttonGap * 2) / 3);
        int resetX = contentX;
        int ambientX = resetX + buttonWidth + buttonGap;
        int backX = summaryX + SUMMARY_WIDTH - buttonWidth;
        addRenderableWidget(new ActionButton(resetX, footerY, buttonWidth, 20, Component.literal("Reset Noise"), 0xFFFFD66B, button -> resetDefaults()));
        addRenderableWidget(new ActionButton(ambientX, footerY, buttonWidth, 20, Component.literal("Ambient Ref"), 0xFF9BFF9B, button -> setAmbientReference()));
        addRenderableWidget(new ActionButton(backX, footerY, buttonWidth, 20, Component.literal("Back"), 0xFF8FA9BC, button -> onClose()));
    }

    /**
     * Records the anchor in content space, adds the title and description labels if they are
     * visible, and returns contentY + 30, where the section's first row starts.
     */
    private int section(int contentY, Section section) {
        int y = screenY(contentY);
        sectionAnchors.add(new SectionAnchor(section, contentY));
        addLabel(section.title, contentX + 16, y + 8, section.accent);
        addLabel(section.description, contentX + 112, y + 9, 0xFF9FAAB5);
        return contentY + 30;
    }

    private void addToggle(int x, int y, int width, String label, BooleanSupplier getter, Runnable toggle, int accent, String description, boolean forceRebuild) {
        // Rows outside the band get no widget at all, so hidden controls can be neither hovered
        // nor clicked.
        if (isVisibleY(y)) {
            // The wrapper flips the value first, then reports it, so the preview sees the new
            // state; the label doubles as the status text.
            addDescribedWidget(new ToggleButton(x, y, width, CONTROL_HEIGHT, label, getter, () -> {
                toggle.run();
                settingChanged(label, accent, forceRebuild);
            }, accent), description);
        }
    }

    private void addAction(int x, int y, int width, String label, int accent, Runnable onPress, String description) {
        if (isVisibleY(y)) {
            addDescribedWidget(new ActionButton(x, y, width, CONTROL_HEIGHT, Component.literal(label), accent, button -> onPress.run()), description);
        }
    }

    private void addTargetMiniButton(int x, int y, int width, int targetIndex) {
        if (isVisibleY(y)) {
            addDescribedWidget(new TargetMiniButton(x, y, width, CONTROL_HEIGHT, targetIndex), targetDescription(targetIndex));
        }
    }

    private void addSlider(int x, int y, int width, String label, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        if (isVisibleY(y)) {
            // Every slider shares the same status text and accent and never forces a rebuild, so
            // drags go through the throttled path in applyPreview.
            addDescribedWidget(new LabeledSlider(x, y, width, label, min, max, step, getter, setter, format, () -> settingChanged("Custom biome noise", 0xFF73D7FF, false)), description);
        }
    }

    private void addLabel(String text, int x, int y, int color) {
        // Labels get an 18-pixel allowance above the band, widgets 22 (isVisibleY), so partly
        // scrolled headers and rows stay visible.
        if (y >= contentTop - 18 && y <= contentBottom) {
            labels.add(new Label(text, x, y, color));
        }
    }

    private int screenY(int contentY) {
        // Example: contentTop 66, contentY 128, scroll 100 gives screen y 94.
        return contentTop + contentY - scroll;
    }

    private boolean isVisibleY(int y) {
        // A row may start up to one control height above the band and still be built, so a
        // half-scrolled row does not vanish early.
        return y >= contentTop - 22 && y <= contentBottom;
    }

    /**
     * Only sets the target; tickUi animates the move. If no anchor matches, targetScroll stays as
     * it was.
     */
    private void scrollToSection(Section section) {
        for (SectionAnchor anchor : sectionAnchors) {
            if (anchor.section() == section) {
                targetScroll = Mth.clamp(anchor.contentY(), 0, maxScroll());
                return;
            }
        }
    }

    /**
     * Anchors ascend, so the last one at or above scroll + 8 wins. Example with anchors 0, 98,
     * 252, 378 and scroll 92: 100 >= 98, so NOISE_FIELD is active. The 8-pixel slack marks a
     * section active just before its header reaches the top.
     */
    private Section activeSection() {
        Section active = Section.OVERVIEW;
        for (SectionAnchor anchor : sectionAnchors) {
            if (scroll + 8 >= anchor.contentY()) {
                active = anchor.section();
            }
        }
        return active;
    }

    private int maxScroll() {
        // Content height minus the band height, never negative; zero means nothing scrolls.
        return Math.max(0, contentHeight - (contentBottom - contentTop));
    }

    private void settingChanged(String status, int accent, boolean forceRebuild) {
        // The preview goes first so the config is live before the status and sparkles announce the
        // change.
        applyPreview(forceRebuild);
        flashStatus(status, accent);
    }

    private void flashStatus(String status, int accent) {
        this.status = status;
        // Status text lasts 90 frames, sparkles 24; renderSparkles divides by the same 24.
        this.statusTicks = 90;
        this.sparkleTicks = 24;
        this.sparkleAccent = accent;
    }

    private void renderShell(GuiGraphicsExtractor graphics) {
        // Header band, then the three panels over one shared span, then two faint lines marking
        // the top and bottom of the scrolling band.
        graphics.fill(0, 0, this.width, 46, 0xAA06101A);
        drawPanel(graphics, navX, navY, navX + NAV_WIDTH, navY + navHeight, 0xEE0B111A, 0x668FA9BC);
        drawPanel(graphics, contentX, navY, contentX + contentWidth, navY + navHeight, 0xE80B111A, 0x668FA9BC);
        drawPanel(graphics, summaryX, summaryY, summaryX + SUMMARY_WIDTH, summaryY + summaryHeight, 0xEE0B111A, 0x668FA9BC);

        graphics.fill(contentX, contentTop - 8, contentX + contentWidth, contentTop - 7, 0x3373D7FF);
        graphics.fill(contentX, contentBottom + 4, contentX + contentWidth, contentBottom + 5, 0x2273D7FF);

        graphics.text(this.font, "Targets", navX + 12, navY + 14, 0xFFFFFFFF, false);
        // The "/4" is a literal, matching the four entries in TARGET_OPTIONS.
        graphics.text(this.font, activeTargetCount() + "/4 tint groups", navX + 12, navY + 28, 0xFF9FAAB5, false);
        graphics.text(this.font, "Sections", navX + 12, navY + 180, 0xFFFFF3C4, false);
        graphics.text(this.font, "Noise Shape", summaryX + 12, summaryY + 14, 0xFFFFFFFF, false);
    }

    private void renderSummary(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x = summaryX + 12;
        // Four meters 35 pixels apart, then the enabled chip, the per-target lines and a wrapped
        // hint.
        int y = summaryY + 42;
        int width = SUMMARY_WIDTH - 24;
        renderMeter(graphics, x, y, width, "Strength", strengthCost(), 0xFF9BFF9B);
        y += 35;
        renderMeter(graphics, x, y, width, "Noise", fieldCost(), 0xFF73D7FF);
        y += 35;
        renderMeter(graphics, x, y, width, "Patches", patchCost(), editing.biomeColorNoisePatchStrength < 0.0 ? 0xFFAA8FFF : 0xFFFFD66B);
        y += 35;
        renderMeter(graphics, x, y, width, "Targets", targetCost(), 0xFF6FE4A5);
        y += 43;
        renderChangedChip(graphics, x, y, width);
        y += 32;
        graphics.text(this.font, "Active Targets", x, y, 0xFF9FAAB5, false);
        y += 12;
        for (int i = 0; i < TARGET_OPTIONS.length; i++) {
            renderTargetLine(graphics, x, y, width, i);
            y += 13;
        }
        y += 10;
        // The description of the hovered widget wins; otherwise the active section's description
        // fills the hint, wrapped to at most five lines.
        String help = hoverDescription(mouseX, mouseY);
        if (help.isBlank()) {
            help = activeSection().description;
        }
        graphics.text(this.font, "Hint", x, y, 0xFF9FAAB5, false);
        y += 13;
        for (String line : wrap(help, width, 5)) {
            graphics.text(this.font, line, x, y, 0xFFBDBDBD, false);
            y += 11;
        }
    }

    private void renderTargetLine(GuiGraphicsExtractor graphics, int x, int y, int width, int targetIndex) {
        TargetOption option = TARGET_OPTIONS[targetIndex];
        boolean enabled = targetEnabled(targetIndex);
        // Disabled targets switch to grey for both the swatch and the amount, and the swatch drops
        // to 35% alpha.
        int color = enabled ? option.accent() : 0xFF66717D;
        graphics.fill(x, y + 1, x + 4, y + 9, alphaColor(color, enabled ? 0.95F : 0.35F));
        graphics.text(this.font, option.label(), x + 9, y, enabled ? 0xFFE8EDF5 : 0xFF7B8795, false);
        String value = targetAmountText(targetIndex);
        // The amount is right-aligned by subtracting its measured width from the row's right edge.
        graphics.text(this.font, value, x + width - this.font.width(value), y, color, false);
    }

    private void renderChangedChip(GuiGraphicsExtractor graphics, int x, int y, int width) {
        // Green with "active" when the master switch is on, red with "disabled" otherwise.
        int color = editing.biomeColorNoiseEnabled ? 0xFF9BFF9B : 0xFFFF8A80;
        graphics.fill(x, y, x + width, y + 18, 0x66111722);
        graphics.fill(x, y, x + 3, y + 18, color);
        String text = editing.biomeColorNoiseEnabled ? "Biome noise active" : "Biome noise disabled";
        graphics.text(this.font, text, x + 8, y + 5, 0xFFE8EDF5, false);
    }

    private void renderMeter(GuiGraphicsExtractor graphics, int x, int y, int width, String label, float value, int accent) {
        // The bar covers width * value, so 0.5 over 176 pixels fills 88. The label and its color
        // come from the same thresholds as costColor.
        value = Mth.clamp(value, 0.0F, 1.0F);
        graphics.text(this.font, label, x, y, 0xFFE8EDF5, false);
        graphics.text(this.font, costLabel(value), x + width - this.font.width(costLabel(value)), y, costColor(value), false);
        int barY = y + 13;
        graphics.fill(x, barY, x + width, barY + 7, 0xFF111722);
        graphics.fill(x, barY, x + Math.round(width * value), barY + 7, accent);
        graphics.fill(x, barY, x + width, barY + 1, 0x44FFFFFF);
    }

    private void renderSparkles(GuiGraphicsExtractor graphics) {
        if (sparkleTicks <= 0) {
            return;
        }
        // life falls from 1 to 0 as sparkleTicks counts down, so the 14 dots spiral outward and
        // fade.
        float life = sparkleTicks / 24.0F;
        int cx = navX + NAV_WIDTH / 2;
        int cy = navY + 26;
        for (int i = 0; i < 14; i++) {
            float angle = i * 0.79F + ticks * 0.08F;
            // Radius (1 - life) * (18 + (i % 5) * 4); at life 0.5 dot 2 sits 0.5 * 26 = 13 pixels
            // out. Vertical offsets are squashed by 0.55 into an ellipse, and every third dot is
            // white.
            int distance = Math.round((1.0F - life) * (18 + (i % 5) * 4));
            int x = cx + Math.round(Mth.cos(angle) * distance);
            int y = cy + Math.round(Mth.sin(angle) * distance * 0.55F);
            int color = alphaColor(i % 3 == 0 ? 0xFFFFFFFF : sparkleAccent, life * 0.72F);
            graphics.fill(x, y, x + 2, y + 2, color);
        }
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
        // Thumb length is proportional to visible over total height, at least 22. Example: height
        // 366 and maxScroll 126 give 366 * 366 / 492, about 272; it then travels (366 - 272) *
        // scroll / 126 pixels down the track.
        int thumbHeight = Math.max(22, Math.round(height * ((float) height / (height + maxScroll))));
        int thumbY = y + Math.round((height - thumbHeight) * ((float) scroll / maxScroll));
        graphics.fill(x - 1, thumbY, x + 3, thumbY + thumbHeight, 0xCC73D7FF);
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, int fill, int border) {
        // Fill first, then a one-pixel border drawn inside each edge.
        graphics.fill(left, top, right, bottom, fill);
        graphics.fill(left, top, right, top + 1, border);
        graphics.fill(left, bottom - 1, right, bottom, border);
        graphics.fill(left, top, left + 1, bottom, border);
        graphics.fill(right - 1, top, right, bottom, border);
    }

    private void drawTargetIcon(GuiGraphicsExtractor graphics, int centerX, int centerY, int accent, boolean enabled, float alpha) {
        // Disabled icons drop to 42% alpha for the accent squares and 25% for the white one.
        int color = alphaColor(accent, enabled ? alpha : alpha * 0.42F);
        int white = alphaColor(0xFFFFFFFF, enabled ? alpha * 0.72F : alpha * 0.25F);
        graphics.fill(centerX - 5, centerY - 5, centerX - 2, centerY - 2, color);
        graphics.fill(centerX + 1, centerY - 4, centerX + 5, centerY, white);
        graphics.fill(centerX - 4, centerY + 1, centerX, centerY + 5, color);
        graphics.fill(centerX + 2, centerY + 2, centerX + 5, centerY + 5, color);
    }

    private void renderCardShell(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int accent, boolean selected, boolean hovered) {
        int right = x + width;
        int bottom = y + height;
        // Selected wins over hovered when both apply. Either state adds two translucent halo
        // rectangles extending 4 and 2 pixels past the card, drawn before the fill so they only
        // show around its edges.
        int fill = selected ? 0xEE243040 : (hovered ? 0xEE202835 : 0xDD111722);
        int border = selected ? 0xFFE4EEFF : (hovered ? 0xAAE4EEFF : 0x667B8795);
        if (selected || hovered) {
            for (int layer = 2; layer >= 1; layer--) {
                graphics.fill(x - layer * 2, y - layer * 2, right + layer * 2, bottom + layer * 2, alphaColor(accent, selected ? 0.08F : 0.045F));
            }
        }
        graphics.fill(x, y, right, bottom, fill);
        // The left accent stripe strengthens from 40% to 70% to 95% alpha across the idle, hovered
        // and selected states.
        graphics.fill(x, y, x + 3, bottom, alphaColor(accent, selected ? 0.95F : (hovered ? 0.70F : 0.40F)));
        graphics.fill(x, y, right, y + 1, border);
        graphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, selected ? 0.90F : 0.48F));
        graphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, 0.52F));
    }

    private void resetDefaults() {
        // Copies every biome noise field from defaults, including the five toggles. A new field
        // added to the config must be copied here and set in setAmbientReference too.
        editing.biomeColorNoiseEnabled = defaults.biomeColorNoiseEnabled;
        editing.biomeColorNoiseGrassEnabled = defaults.biomeColorNoiseGrassEnabled;
        editing.biomeColorNoiseFoliageEnabled = defaults.biomeColorNoiseFoliageEnabled;
        editing.biomeColorNoiseDryFoliageEnabled = defaults.biomeColorNoiseDryFoliageEnabled;
        editing.biomeColorNoiseWaterEnabled = defaults.biomeColorNoiseWaterEnabled;
        editing.biomeColorNoiseStrength = defaults.biomeColorNoiseStrength;
        editing.biomeColorNoiseFineScale = defaults.biomeColorNoiseFineScale;
        editing.biomeColorNoiseFineAmount = defaults.biomeColorNoiseFineAmount;
        editing.biomeColorNoiseCoarseScale = defaults.biomeColorNoiseCoarseScale;
        editing.biomeColorNoiseCoarseAmount = defaults.biomeColorNoiseCoarseAmount;
        editing.biomeColorNoiseContrast = defaults.biomeColorNoiseContrast;
        editing.biomeColorNoiseDarkBias = defaults.biomeColorNoiseDarkBias;
        editing.biomeColorNoisePatchStrength = defaults.biomeColorNoisePatchStrength;
        editing.biomeColorNoisePatchMinSize = defaults.biomeColorNoisePatchMinSize;
        editing.biomeColorNoisePatchMaxSize = defaults.biomeColorNoisePatchMaxSize;
        editing.biomeColorNoisePatchCoverage = defaults.biomeColorNoisePatchCoverage;
        editing.biomeColorNoisePatchRoughness = defaults.biomeColorNoisePatchRoughness;
        editing.biomeColorNoiseGrassAmount = defaults.biomeColorNoiseGrassAmount;
        editing.biomeColorNoiseFoliageAmount = defaults.biomeColorNoiseFoliageAmount;
        editing.biomeColorNoiseDryFoliageAmount = defaults.biomeColorNoiseDryFoliageAmount;
        editing.biomeColorNoiseWaterAmount = defaults.biomeColorNoiseWaterAmount;
        editing.biomeColorNoiseWaterScaleMultiplier = defaults.biomeColorNoiseWaterScaleMultiplier;
        // Forces a rebuild because many fields change at once, then flashes the status and lays
        // out again.
        applyPreview(true);
        flashStatus("Reset biome noise", 0xFFFFD66B);
        this.init();
    }

    private void setAmbientReference() {
        // A fixed preset: all targets on, strength 0.25, fine layer only (coarse amount 0), no
        // extra patches (patch strength 0), and water at 1.2 with doubled scale.
        editing.biomeColorNoiseEnabled = true;
        editing.biomeColorNoiseGrassEnabled = true;
        editing.biomeColorNoiseFoliageEnabled = true;
        editing.biomeColorNoiseDryFoliageEnabled = true;
        editing.biomeColorNoiseWaterEnabled = true;
        editing.biomeColorNoiseStrength = 0.25;
        editing.biomeColorNoiseFineScale = 8.0;
        editing.biomeColorNoiseFineAmount = 1.0;
        editing.biomeColorNoiseCoarseScale = 64.0;
        editing.biomeColorNoiseCoarseAmount = 0.0;
        editing.biomeColorNoiseContrast = 1.0;
        editing.biomeColorNoiseDarkBias = 1.0;
        editing.biomeColorNoisePatchStrength = 0.0;
        editing.biomeColorNoisePatchMinSize = 5.0;
        editing.biomeColorNoisePatchMaxSize = 12.0;
        editing.biomeColorNoisePatchCoverage = 0.38;
        editing.biomeColorNoisePatchRoughness = 0.55;
        editing.biomeColorNoiseGrassAmount = 1.0;
        editing.biomeColorNoiseFoliageAmount = 1.0;
        editing.biomeColorNoiseDryFoliageAmount = 0.75;
        editing.biomeColorNoiseWaterAmount = 1.2;
        editing.biomeColorNoiseWaterScaleMultiplier = 2.0;
        applyPreview(true);
        flashStatus("Ambient reference", 0xFF9BFF9B);
        this.init();
    }

    private void toggleTarget(int targetIndex) {
        // Flips one of the four target flags. The status text is the target's label, and the
        // rebuild is forced since the set of tinted blocks changes.
        switch (targetIndex) {
            case 0 -> editing.biomeColorNoiseGrassEnabled = !editing.biomeColorNoiseGrassEnabled;
            case 1 -> editing.biomeColorNoiseFoliageEnabled = !editing.biomeColorNoiseFoliageEnabled;
            case 2 -> editing.biomeColorNoiseDryFoliageEnabled = !editing.biomeColorNoiseDryFoliageEnabled;
            case 3 -> editing.biomeColorNoiseWaterEnabled = !editing.biomeColorNoiseWaterEnabled;
            default -> {
            }
        }
        TargetOption option = TARGET_OPTIONS[targetIndex];
        settingChanged(option.label(), option.accent(), true);
    }

    private boolean targetEnabled(int i) {
        return switch (i) {
            case 0 -> editing.biomeColorNoiseGrassEnabled;
            case 1 -> editing.biomeColorNoiseFoliageEnabled;
            case 2 -> editing.biomeColorNoiseDryFoliageEnabled;
            case 3 -> editing.biomeColorNoiseWaterEnabled;
            // Any index outside 0..3 reads as disabled.
            default -> false;
        };
    }

    private String targetDescription(int i) {
        return switch (i) {
            case 0 -> "Apply noise to grass blocks and grass-tinted plants such as tall grass, ferns, and sugar cane.";
            case 1 -> "Apply noise to foliage-tinted blocks such as leaves and vines.";
            case 2 -> "Apply noise to dry-foliage biome tint consumers.";
            case 3 -> "Apply noise to water biome tint.";
            default -> "";
        };
    }

    private String targetAmountText(int i) {
        return switch (i) {
            // Locale.ROOT keeps '.' as the decimal separator whatever the user's locale.
            case 0 -> String.format(Locale.ROOT, "%.2f", editing.biomeColorNoiseGrassAmount);
            case 1 -> String.format(Locale.ROOT, "%.2f", editing.biomeColorNoiseFoliageAmount);
            case 2 -> String.format(Locale.ROOT, "%.2f", editing.biomeColorNoiseDryFoliageAmount);
            case 3 -> String.format(Locale.ROOT, "%.2f", editing.biomeColorNoiseWaterAmount);
            default -> "";
        };
    }

    private int activeTargetCount() {
        // Counts through targetEnabled, so the result is 0 to 4.
        int count = 0;
        for (int i = 0; i < TARGET_OPTIONS.length; i++) {
            if (targetEnabled(i)) {
                count++;
            }
        }
        return count;
    }

    private void applyPreview(boolean forceRebuild) {
        // The config is previewed on every change; only the chunk rebuild is throttled.
        ExperimentalConfigManager.preview(editing);
        if (forceRebuild) {
            rebuildChunks();
        } else {
            // Without forcing, changes during a drag at 0, 100, 200 and 300 ms rebuild at 0 and
            // 300 (given an older last rebuild); the ones in between only set the dirty flag,
            // which mouse release or close later flushes.
            previewChunksDirty = true;
            long now = System.nanoTime();
            // Throttle chunk rebuilds while a slider is being dragged
            if (now - lastChunkRebuildNanos >= 250_000_000L) {
                rebuildChunks();
            }
        }
    }

    private void flushPreviewRebuild() {
        if (previewChunksDirty) {
            rebuildChunks();
        }
    }

    private void rebuildChunks() {
        Minecraft minecraft = Minecraft.getInstance();
        // A rebuild is requested only when a level and renderer exist. The flag is cleared and the
        // time stamped either way, so an edit with no world loaded leaves nothing pending.
        if (minecraft != null && minecraft.level != null && minecraft.levelRenderer != null) {
            LevelRendererRebuilds.requestChunkGeometryRebuild();
        }
        previewChunksDirty = false;
        lastChunkRebuildNanos = System.nanoTime();
    }

    private float strengthCost() {
        // Meter values run 0 to 1 and feed renderMeter's Light/Medium/Heavy/Strong labels.
        return (float) normalize(editing.biomeColorNoiseStrength, 0.0, 1.0);
    }

    private float fieldCost() {
        // The weights 0.30 + 0.26 + 0.24 + 0.20 sum to 1. Ambient Ref values: fine 1.0 gives 0.15,
        // coarse 0 gives 0, contrast 1.0 gives (0.75 / 3.75) * 0.24 = 0.048, dark bias 1.0 gives
        // 0.20; total 0.398, shown as Medium.
        double fine = normalize(editing.biomeColorNoiseFineAmount, 0.0, 2.0) * 0.30;
        double coarse = normalize(editing.biomeColorNoiseCoarseAmount, 0.0, 2.0) * 0.26;
        double contrast = normalize(editing.biomeColorNoiseContrast, 0.25, 4.0) * 0.24;
        double dark = normalize(editing.biomeColorNoiseDarkBias, 0.0, 1.0) * 0.20;
        return (float) Mth.clamp(fine + coarse + contrast + dark, 0.0, 1.0);
    }

    private float patchCost() {
        // The divisor works out to 1, so power is |patch strength| * 0.42. Brightening and
        // darkening patches score the same; only the meter color in renderSummary tells them
        // apart.
        double power = Math.abs(editing.biomeColorNoisePatchStrength) / Math.max(0.001, Math.max(Math.abs(-1.0), Math.abs(1.0))) * 0.42;
        double coverage = normalize(editing.biomeColorNoisePatchCoverage, 0.0, 1.0) * 0.28;
        double roughness = normalize(editing.biomeColorNoisePatchRoughness, 0.0, 1.0) * 0.18;
        // Weights sum to 1. Ambient Ref: 0 + 0.38 * 0.28 + 0.55 * 0.18 + (11 / 95) * 0.12, about
        // 0.219, just under the 0.22 line, so Light.
        double size = normalize(editing.biomeColorNoisePatchMaxSize, 1.0, 96.0) * 0.12;
        return (float) Mth.clamp(power + coverage + roughness + size, 0.0, 1.0);
    }

    private float targetCost() {
        double total = editing.biomeColorNoiseGrassAmount
                + editing.biomeColorNoiseFoliageAmount
                + editing.biomeColorNoiseDryFoliageAmount
                + editing.biomeColorNoiseWaterAmount;
        // Each amount tops out at 2, so four of them reach 8 at most. Ambient Ref: 1 + 1 + 0.75 +
        // 1.2 = 3.95, / 8 = 0.494, shown as Heavy.
        return (float) Mth.clamp(total / 8.0, 0.0, 1.0);
    }

    private static double normalize(double value, double min, double max) {
        // An empty or inverted range returns 0 rather than dividing by zero or a negative.
        if (max <= min) {
            return 0.0;
        }
        return Mth.clamp((value - min) / (max - min), 0.0, 1.0);
    }

    private static String costLabel(float value) {
        // The same thresholds as costColor, which also tints each slider by its position.
        if (value < 0.22F) {
            return "Light";
        }
        if (value < 0.48F) {
            return "Medium";
        }
        if (value < 0.74F) {
            return "Heavy";
        }
        return "Strong";
    }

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
        return 0xFFFF8A80;
    }

    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        // The description is registered before the widget is added, and the widget is returned for
        // chaining.
        describedWidgets.add(new DescribedWidget(widget, description));
        return this.addRenderableWidget(widget);
    }

    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget();
            // Bounds are half-open, so a pixel on a widget's right or bottom edge belongs to the
            // next widget, not this one.
            if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    private String trimToWidth(String text, int width) {
        if (this.font.width(text) <= width) {
            return text;
        }
        // Keeps the longest prefix that fits in the width minus the ellipsis, then appends "...",
        // so the result fits in `width`.
        return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("..."))) + "...";
    }

    /**
     * Greedy wrap: take the prefix that fits. If text remains, back up to the last space when it
     * lies past index 8, otherwise break mid-word. Text beyond maxLines is dropped; null or blank
     * input gives an empty list.
     */
    private List<String> wrap(String text, int width, int maxLines) {
        List<String> lines = new ArrayList<>();
        String remaining = text == null ? "" : text;
        while (!remaining.isBlank() && lines.size() < maxLines) {
            String line = this.font.plainSubstrByWidth(remaining, width);
            if (line.length() < remaining.length()) {
                int split = line.lastIndexOf(' ');
                if (split > 8) {
                    line = line.substring(0, split);
                }
            }
            lines.add(line.trim());
            // Advances past exactly the characters consumed; trimming then drops the space the
            // break landed on.
            remaining = remaining.substring(Math.min(remaining.length(), line.length())).trim();
        }
        return lines;
    }

    private static int alphaColor(int color, float alpha) {
        alpha = Mth.clamp(alpha, 0.0F, 1.0F);
        // Replaces the alpha byte and keeps RGB: 0xFF9BFF9B at 0.5 becomes alpha round(127.5) =
        // 128, giving 0x809BFF9B.
        return (color & 0x00FFFFFF) | (Math.round(alpha * 255.0F) << 24);
    }

    /**
     * Declaration order sets the order of the nav buttons; init adds sections in the same order,
     * which keeps anchors ascending for activeSection.
     */
    private enum Section {
        OVERVIEW("Overview", "Master switch, reference values, and target toggles.", 0xFF9BFF9B),
        NOISE_FIELD("Noise Field", "Fine and large patch layers that tint biome colors.", 0xFF73D7FF),
        BRIGHT_PATCHES("Bright Patches", "Extra random blotches with noisy round-ish edges.", 0xFFFFD66B),
        TARGET_MIX("Target Mix", "Per-tint multipliers for grass, leaves, dry foliage, and water.", 0xFF6FE4A5);

        private final String title;
        private final String description;
        private final int accent;

        Section(String title, String description, int accent) {
            this.title = title;
            this.description = description;
            this.accent = accent;
        }
    }

    private record TargetOption(String label, String description, int accent) {
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    private record Label(String text, int x, int y, int color) {
    }

    private record SectionAnchor(Section section, int contentY) {
    }

    private final class SectionNavButton extends Button {
        /**
         * Click sets the scroll target; the "> " prefix and selected styling follow activeSection,
         * not the last click.
         */
        private final Section section;

        private SectionNavButton(int x, int y, int width, int height, Section section) {
            super(x, y, width, height, Component.literal(section.title), button -> scrollToSection(section), DEFAULT_NARRATION);
            this.section = section;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            boolean selected = activeSection() == section;
            boolean hovered = isHoveredOrFocused();
            renderCardShell(graphics, getX(), getY(), getWidth(), getHeight(), section.accent, selected, hovered);
            graphics.text(font, (selected ? "> " : "") + section.title, getX() + 10, getY() + 6, selected ? 0xFFFFFFFF : 0xFFBDBDBD, false);
        }
    }

    private final class TargetCardButton extends Button {
        /**
         * Toggles its target on click; "enabled" drives the selected styling, so an active target
         * looks pressed.
         */
        private final int targetIndex;

        private TargetCardButton(int x, int y, int width, int height, int targetIndex) {
            super(x, y, width, height, Component.literal(TARGET_OPTIONS[targetIndex].label()), button -> toggleTarget(targetIndex), DEFAULT_NARRATION);
            this.targetIndex = targetIndex;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            TargetOption option = TARGET_OPTIONS[targetIndex];
            boolean enabled = targetEnabled(targetIndex);
            boolean hovered = isHoveredOrFocused();
            renderCardShell(graphics, getX(), getY(), getWidth(), getHeight(), option.accent(), enabled, hovered);
            drawTargetIcon(graphics, getX() + 14, getY() + getHeight() / 2, option.accent(), enabled, enabled || hovered ? 0.95F : 0.68F);
            graphics.text(font, trimToWidth(option.label(), getWidth() - 36), getX() + 29, getY() + 5, enabled ? 0xFFFFFFFF : 0xFFBDBDBD, false);
            graphics.text(font, enabled ? "ON  " + targetAmountText(targetIndex) : "OFF", getX() + 29, getY() + 16, enabled ? option.accent() : 0xFF7B8795, false);
        }
    }

    private final class ToggleButton extends Button {
        private final String label;
        /**
         * The state is read through the getter at draw time, so the label follows changes made by
         * presets or reset.
         */
        private final BooleanSupplier getter;
        private final int accent;

        private ToggleButton(int x, int y, int width, int height, String label, BooleanSupplier getter, Runnable onPress, int accent) {
            super(x, y, width, height, Component.literal(label), button -> onPress.run(), DEFAULT_NARRATION);
            this.label = label;
            this.getter = getter;
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            boolean on = getter.getAsBoolean();
            boolean hovered = isHoveredOrFocused();
            renderCardShell(graphics, getX(), getY(), getWidth(), getHeight(), accent, on, hovered);
            String text = label + ": " + (on ? "ON" : "OFF");
            graphics.centeredText(font, trimToWidth(text, getWidth() - 10), getX() + getWidth() / 2, getY() + 7, on ? 0xFFFFFFFF : 0xFFBDBDBD);
        }
    }

    private final class TargetMiniButton extends Button {
        /**
         * The compact row form of TargetCardButton: the same toggle, shown as centered "Label
         * ON/OFF" text.
         */
        private final int targetIndex;

        private TargetMiniButton(int x, int y, int width, int height, int targetIndex) {
            super(x, y, width, height, Component.literal(TARGET_OPTIONS[targetIndex].label()), button -> toggleTarget(targetIndex), DEFAULT_NARRATION);
            this.targetIndex = targetIndex;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            TargetOption option = TARGET_OPTIONS[targetIndex];
            boolean enabled = targetEnabled(targetIndex);
            boolean hovered = isHoveredOrFocused();
            renderCardShell(graphics, getX(), getY(), getWidth(), getHeight(), option.accent(), enabled, hovered);
            graphics.centeredText(font, option.label() + (enabled ? " ON" : " OFF"), getX() + getWidth() / 2, getY() + 7, enabled ? 0xFFFFFFFF : 0xFFBDBDBD);
        }
    }

    private final class LabeledSlider extends AbstractSliderButton {
        /**
         * Maps the stored value to a 0..1 position, and back in applyValue with step snapping and
         * clamping; getter and setter are the only link to the config.
         */
        private final String label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final String format;
        private final Runnable changed;

        private LabeledSlider(int x, int y, int width, String label, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, String format, Runnable changed) {
            // The starting position comes from the current config value, clamped into range.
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
        public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            // Re-reads the stored value every frame, so reset, presets or the min/max coupling
            // move the slider even while it is not being dragged.
            value = normalized(getter.getAsDouble(), min, max);
            updateMessage();
            boolean hovered = isHoveredOrFocused();
            // The accent follows the slider's position, not the setting's meaning: green near the
            // left, red near the right.
            int accent = costColor((float) value);
            renderCardShell(graphics, getX(), getY(), getWidth(), getHeight(), accent, false, hovered);
            int barX = getX() + 8;
            int barY = getY() + getHeight() - 6;
            int barWidth = getWidth() - 16;
            int markerX = barX + Math.round((float) barWidth * (float) value);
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
                // Adds one step in position units. For Overall Strength (range 1, step 0.01) a
                // Right press adds 0.01 to the position, which applyValue turns into +0.01.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(label + ": " + String.format(Locale.ROOT, format, getter.getAsDouble())));
        }

        @Override
        protected void applyValue() {
            // Example for Overall Strength: position 0.256 gives 0.256, round(25.6) = 26, times
            // 0.01 gives 0.26. The clamp keeps a snap from landing outside [min, max].
            double value = min + (max - min) * this.value;
            if (step > 0.0) {
                value = Math.round(value / step) * step;
            }
            value = Mth.clamp(value, min, max);
            setter.accept(value);
            // `changed` fires on each applied value, so drags call settingChanged repeatedly; the
            // rebuild throttle in applyPreview absorbs this.
            if (changed != null) {
                changed.run();
            }
            updateMessage();
        }

        private static double normalized(double value, double min, double max) {
            // The same rule as the outer normalize: an empty or inverted range maps to 0.
            if (max <= min) {
                return 0.0;
            }
            return Mth.clamp((value - min) / (max - min), 0.0, 1.0);
        }
    }

    private final class ActionButton extends Button {
        /**
         * A plain button in card styling whose accent only colors the shell stripe; the text
         * brightens on hover.
         */
        private final int accent;

        private ActionButton(int x, int y, int width, int height, Component label, int accent, OnPress onPress) {
            super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            boolean hovered = isHoveredOrFocused();
            renderCardShell(graphics, getX(), getY(), getWidth(), getHeight(), accent, false, hovered);
            graphics.centeredText(font, trimToWidth(getMessage().getString(), getWidth() - 10), getX() + getWidth() / 2, getY() + 6, hovered ? 0xFFFFFFFF : 0xFFE8EDF5);
        }
    }
}

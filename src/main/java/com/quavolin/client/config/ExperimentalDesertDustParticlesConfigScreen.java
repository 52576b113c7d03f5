/*
 * Builds a scrollable settings screen that edits the desert dust fields of an ExperimentalConfig
 * in place and pushes every change to ExperimentalConfigManager.preview right away. init computes
 * the panel geometry and then lays out the sections top to bottom in content coordinates. It
 * creates widgets only for rows that fit fully inside the visible band at the current scroll
 * offset, so a scroll change needs a full rebuild. Each render frame first runs tickUi, which
 * eases scroll toward targetScroll and calls init again whenever the offset moves. It then draws
 * manual labels, a summary column of cost meters derived from the edited values, status sparkles
 * and a scrollbar.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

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
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The caller's ExperimentalConfig is mutated directly by every control, reset copies values into
 * it from the defaults object, and closing only switches back to the parent screen.
 */
public final class ExperimentalDesertDustParticlesConfigScreen extends FixedScaleScreen {
    /**
     * Layout sizes in GUI pixels: MAIN_TOP and BOTTOM_PAD bound the three side-by-side panels
     * vertically, NAV_WIDTH and SUMMARY_WIDTH fix the two side panels, and the content panel takes
     * what is left between them.
     */
    private static final int PANEL_MARGIN = 18;
    private static final int MAIN_TOP = 52;
    private static final int BOTTOM_PAD = 38;
    private static final int ROW_GAP = 28;
    private static final int NAV_WIDTH = 156;
    private static final int SUMMARY_WIDTH = 174;
    private static final int PANEL_GAP = 10;
    private static final int CONTROL_HEIGHT = 22;

    private final Screen parent;
    /**
     * Every slider setter and the toggle write straight into this object, and applyPreview hands
     * this same object to the preview call.
     */
    private final ExperimentalConfig editing;
    /**
     * Read only by resetDefaults, as the source of the values to copy back.
     */
    private final ExperimentalConfig defaults;
    /**
     * Pairs each control built in the current init pass with its hint text, so hoverDescription
     * can find the text under the mouse; cleared together with labels and anchors at the start of
     * every init.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    /**
     * Holds the content-space y of each section header. It is recorded even when the header is
     * scrolled out of view, because scrollToSection and activeSection need every section's
     * position.
     */
    private final List<SectionAnchor> sectionAnchors = new ArrayList<>();

    /**
     * scroll is the offset the current widgets were laid out with, and targetScroll is where
     * smooth scrolling is heading; both are content pixels kept within 0..maxScroll().
     */
    private int scroll;
    private int targetScroll;
    /**
     * Total laid-out content height, set at the end of each init pass and used by maxScroll.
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
     * Accumulated real-time ticks, used only to rotate the sparkle ring.
     */
    private float ticks;
    private String status = "";
    /**
     * statusTicks and sparkleTicks count render frames, not game ticks, because tickUi lowers them
     * by one on each render call whatever the frame delta.
     */
    private int statusTicks;
    private int sparkleTicks;
    private int sparkleAccent = 0xFFE2D2AA;

    /**
     * Private so that callers go through create, which returns the plain Screen type.
     */
    private ExperimentalDesertDustParticlesConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super(Component.literal("Desert Dust Particles"));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalDesertDustParticlesConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void init() {
        // Clears every widget and every manual list first, because init runs again on each scroll
        // step, toggle and reset, and stale entries would stack up otherwise.
        applyFixedScaleDimensions();
        clearWidgets();
        describedWidgets.clear();
        labels.clear();
        sectionAnchors.clear();
        navX = PANEL_MARGIN;
        navY = MAIN_TOP;
        // Example with a 854x480 screen: navHeight = 480 - 52 - 38 = 390, summaryX = 854 - 18 -
        // 174 = 662, contentX = 18 + 156 + 10 = 184, and contentWidth = max(330, 662 - 10 - 184) =
        // 468.
        navHeight = height - MAIN_TOP - BOTTOM_PAD;
        summaryY = MAIN_TOP;
        summaryHeight = navHeight;
        summaryX = width - PANEL_MARGIN - SUMMARY_WIDTH;
        contentX = navX + NAV_WIDTH + PANEL_GAP;
        contentWidth = Math.max(330, summaryX - PANEL_GAP - contentX);
        // The visible band for rows runs from contentTop down to contentBottom. With height 480
        // that is 64..432, a 368-pixel window onto the content.
        contentTop = 64;
        contentBottom = height - BOTTOM_PAD - PANEL_GAP;

        int columnGap = PANEL_GAP;
        // Two columns share the content panel after 14-pixel side insets and one gap. With
        // contentWidth 468, colW = (468 - 28 - 10) / 2 = 215, left = 198 and right = 423.
        int colW = Math.max(130, (contentWidth - 28 - columnGap) / 2);
        int left = contentX + 14;
        int right = left + colW + columnGap;
        // y is in content coordinates starting at 0, and screenY shifts it by the current scroll.
        // Each section header adds 30, an inner row adds ROW_GAP (28), and a section's last row
        // adds 36 to leave room before the next header.
        int y = 0;

        y = section(y, Section.CORE);
        // Like every addSlider call below, this row is skipped entirely when it does not fit
        // inside the visible band, so off-screen controls do not exist until a later init at
        // another offset.
        addToggle(left, screenY(y), colW, "Dust Particles", this::dustParticlesEnabled, this::toggleDustParticles, 0xFFE2D2AA,
                "Master switch for tan pollen-style dust motes in desert and badlands biomes.");
        addSlider(right, screenY(y), colW, "Density", 0.0, 40.0, 0.05, () -> editing.weatherDustDensity, value -> editing.weatherDustDensity = value, "%.2f", "Clear-weather dust amount around the player.");
        y += ROW_GAP;
        addSlider(left, screenY(y), colW, "Spawn Range", 4.0, 96.0, 1.0, () -> editing.weatherDustSpawnRange, value -> editing.weatherDustSpawnRange = value, "%.0f", "Radius around the player where desert air is sampled.");
        // The slider works in doubles, so the setter rounds to the int field. The "%d" format is
        // handled specially by formatValue because String.format rejects a double for %d.
        addSlider(right, screenY(y), colW, "Particle Cap", 0.0, 6000.0, 25.0, () -> editing.weatherParticleCap, value -> editing.weatherParticleCap = (int) Math.round(value), "%d", "Shared hard cap for the small weather-particle renderer.");
        y += 36;

        y = section(y, Section.VISUAL);
        addSlider(left, screenY(y), colW, "Opacity", 0.0, 2.0, 0.01, () -> editing.weatherDustOpacity, value -> editing.weatherDustOpacity = value, "%.2f", "Alpha multiplier for tan dust motes.");
        addSlider(right, screenY(y), colW, "Size", 0.01, 1.5, 0.005, () -> editing.weatherDustSize, value -> editing.weatherDustSize = value, "%.3f", "Pixel mote billboard size. The texture is the same pollen square, tinted tan.");
        y += 36;

        y = section(y, Section.NIGHT);
        addSlider(left, screenY(y), colW, "Night Density", 0.0, 40.0, 0.05, () -> editing.weatherDustNightDensity, value -> editing.weatherDustNightDensity = value, "%.2f", "Dust amount around the player after sunset.");
        addSlider(right, screenY(y), colW, "Night Opacity", 0.0, 2.0, 0.01, () -> editing.weatherDustNightOpacity, value -> editing.weatherDustNightOpacity = value, "%.2f", "Alpha multiplier used by desert dust motes at night.");
        y += ROW_GAP;
        addSlider(left, screenY(y), colW, "Night Size", 0.01, 1.5, 0.005, () -> editing.weatherDustNightSize, value -> editing.weatherDustNightSize = value, "%.3f", "Mote billboard size after sunset.");
        addSlider(right, screenY(y), colW, "Night Speed", 0.0, 6.0, 0.05, () -> editing.weatherDustNightSpeed, value -> editing.weatherDustNightSpeed = value, "%.2f", "Base dust movement speed at night.");
        y += ROW_GAP;
        addSlider(left, screenY(y), colW, "Night Wind", 0.0, 8.0, 0.05, () -> editing.weatherDustNightWindStrength, value -> editing.weatherDustNightWindStrength = value, "%.2f", "Horizontal desert dust wind strength at night.");
        y += 36;

        y = section(y, Section.MOTION);
        addSlider(left, screenY(y), colW, "Direction", 0.0, 360.0, 1.0, () -> editing.weatherParticleWindDirection, value -> editing.weatherParticleWindDirection = value, "%.0f", "Shared horizontal drift direction in degrees.");
        addSlider(right, screenY(y), colW, "Wind", 0.0, 8.0, 0.05, () -> editing.weatherDustWindStrength, value -> editing.weatherDustWindStrength = value, "%.2f", "Clear-weather horizontal wind strength for dust motes.");
        y += ROW_GAP;
        addSlider(left, screenY(y), colW, "Speed", 0.0, 6.0, 0.05, () -> editing.weatherDustSpeed, value -> editing.weatherDustSpeed = value, "%.2f", "Base dust movement speed.");
        addSlider(right, screenY(y), colW, "Rain Wind", 0.0, 8.0, 0.05, () -> editing.weatherDustWeatherWindBoost, value -> editing.weatherDustWeatherWindBoost = value, "%.2f", "Extra wind strength while world weather is active.");
        y += 36;

        y = section(y, Section.WEATHER);
        addSlider(left, screenY(y), colW, "Rain Density", 0.0, 120.0, 0.25, () -> editing.weatherDustWeatherDensityBoost, value -> editing.weatherDustWeatherDensityBoost = value, "%.2f", "Extra dust amount when the world is raining.");
        addSlider(right, screenY(y), colW, "Thunder Density", 0.0, 120.0, 0.25, () -> editing.weatherDustStormDensityBoost, value -> editing.weatherDustStormDensityBoost = value, "%.2f", "Extra dust amount from thunder strength.");
        y += ROW_GAP;
        addSlider(left, screenY(y), colW, "Rain Opacity", 0.0, 1.0, 0.01, () -> editing.weatherDustWeatherOpacityBoost, value -> editing.weatherDustWeatherOpacityBoost = value, "%.2f", "Extra opacity multiplier while the world is raining.");
        addSlider(right, screenY(y), colW, "Thunder Opacity", 0.0, 1.0, 0.01, () -> editing.weatherDustStormOpacityBoost, value -> editing.weatherDustStormOpacityBoost = value, "%.2f", "Extra opacity multiplier from thunder strength.");
        y += ROW_GAP;
        addSlider(left, screenY(y), colW, "Rain Size", 0.0, 3.0, 0.01, () -> editing.weatherDustWeatherSizeBoost, value -> editing.weatherDustWeatherSizeBoost = value, "%.2f", "Extra dust mote size while the world is raining.");
        addSlider(right, screenY(y), colW, "Thunder Size", 0.0, 3.0, 0.01, () -> editing.weatherDustStormSizeBoost, value -> editing.weatherDustStormSizeBoost = value, "%.2f", "Extra dust mote size from thunder strength.");
        y += ROW_GAP;
        addSlider(left, screenY(y), colW, "Rain Speed", 0.0, 20.0, 0.05, () -> editing.weatherDustWeatherSpeedBoost, value -> editing.weatherDustWeatherSpeedBoost = value, "%.2f", "Extra dust speed while the world is raining.");
        addSlider(right, screenY(y), colW, "Thunder Speed", 0.0, 20.0, 0.05, () -> editing.weatherDustStormSpeedBoost, value -> editing.weatherDustStormSpeedBoost = value, "%.2f", "Extra dust speed from thunder strength.");
        y += 36;

        // Following the additions above, the sections end at content y 526. With the 368-pixel
        // band from the 480-high example, maxScroll() is 526 - 368 = 158.
        contentHeight = Math.max(0, y);
        targetScroll = Mth.clamp(targetScroll, 0, maxScroll());
        // If scroll is out of range, for example after a resize shrank the content overflow, the
        // rows just built used a stale offset. So init runs once more with the clamped value and
        // returns, and the second pass finds scroll in range.
        int clampedScroll = Mth.clamp(scroll, 0, maxScroll());
        if (clampedScroll != scroll) {
            scroll = clampedScroll;
            init();
            return;
        }
        // The nav and footer buttons are added only on the pass whose rows match the final scroll,
        // after contentHeight is known.
        addSectionButtons();
        addFooterButtons();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        renderShell(guiGraphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // tickUi runs inside the render call and may rebuild every widget through init before
        // super draws them, so widgets are always drawn at the freshly eased offset.
        tickUi();
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, width / 2, 14, 0xFFFFFFFF);
        // The subtitle names whichever section activeSection picks for the current scroll, in that
        // section's accent colour.
        guiGraphics.centeredText(this.font, activeSection().title + " controls", width / 2, 29, activeSection().accent);
        for (Label label : labels) {
            guiGraphics.text(this.font, label.text(), label.x(), label.y(), label.color(), false);
        }
        renderSummary(guiGraphics, mouseX, mouseY);
        renderSparkles(guiGraphics);
        renderScrollbar(guiGraphics);

        // The status line shows only while its frame counter is running and the text is non-blank.
        if (!status.isBlank() && statusTicks > 0) {
            guiGraphics.text(this.font, status, navX, height - 50, 0xFFAAFFAA);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // With nothing to scroll, the wheel event falls through to the default handling.
        if (maxScroll() <= 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // Each wheel notch moves the target by 52 pixels; wheel-up (positive amount) lowers the
        // offset. Only targetScroll changes here, and tickUi animates scroll toward it.
        targetScroll = Mth.clamp(targetScroll - (int) Math.round(verticalAmount * 52.0), 0, maxScroll());
        return true;
    }

    @Override
    public void onClose() {
        // Only switches back to the parent screen; this method writes nothing to the config and
        // does no saving.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void tickUi() {
        // The 0.1 floor keeps the sparkle rotation moving even when the tracker reports a zero
        // delta.
        float delta = Math.max(0.1F, Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks());
        this.ticks += delta;
        if (this.statusTicks > 0) {
            this.statusTicks--;
        }
        if (this.sparkleTicks > 0) {
            this.sparkleTicks--;
        }
        if (this.scroll != this.targetScroll) {
            // Each frame moves 35% of the remaining gap and snaps once within 0.75. From 0 toward
            // 158: 55.3 rounds to 55, then 55 + 0.35 * 103 = 91.05 rounds to 91, and so on. A gap
            // of 1 gives a distance of 0.65, which snaps, so the loop always finishes.
            float next = Mth.lerp(0.35F, this.scroll, this.targetScroll);
            int resolved = Math.abs(next - this.targetScroll) < 0.75F ? this.targetScroll : Math.round(next);
            if (resolved != this.scroll) {
                // The clamp guards against maxScroll having changed since targetScroll was set.
                this.scroll = Mth.clamp(resolved, 0, maxScroll());
                // rebuild widgets at the new scroll offset
                init();
            }
        }
    }

    /**
     * Converts to screen y only for the labels. The anchor keeps the content y, and the returned
     * value reserves 30 pixels for the header before the first row.
     */
    private int section(int contentY, Section section) {
        int y = screenY(contentY);
        sectionAnchors.add(new SectionAnchor(section, contentY));
        addLabel(section.title, contentX + 16, y + 8, section.accent);
        addLabel(section.description, contentX + 108, y + 9, 0xFF9FAAB5);
        return contentY + 30;
    }

    /**
     * Same visibility rule as the sliders: a toggle whose row is out of the band is not created.
     */
    private void addToggle(int x, int y, int width, String label, BooleanSupplier getter, Runnable toggle, int accent, String description) {
        if (!isVisibleY(y)) {
            return;
        }
        // On press the config is flipped, previewed and flagged, and then the whole screen is
        // rebuilt through init.
        addDescribedWidget(new ToggleButton(x, y, width, CONTROL_HEIGHT, label, getter, () -> {
            toggle.run();
            applyPreview();
            flashStatus("Dust particles updated", accent);
            init();
        }, accent), description);
    }

    /**
     * Unlike the toggle, the change callback here does not call init, so the slider being dragged
     * stays the same widget object for the whole drag.
     */
    private void addSlider(int x, int y, int width, String label, double min, double max, double step,
                           DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        if (!isVisibleY(y)) {
            return;
        }
        addDescribedWidget(new LabeledSlider(x, y, width, label, min, max, step, getter, setter, format, () -> {
            applyPreview();
            flashStatus("Custom dust tuning", 0xFFE2D2AA);
        }), description);
    }

    /**
     * Labels are drawn by hand in extractRenderState rather than as widgets, and one that would
     * cross either edge of the band is dropped, not clipped.
     */
    private void addLabel(String text, int x, int y, int color) {
        if (!isLabelVisibleY(y)) {
            return;
        }
        labels.add(new Label(text, x, y, color));
    }

    /**
     * The five nav buttons stack 25 pixels apart starting 49 pixels below the nav panel top, under
     * the "Dust Studio" heading lines drawn at +14 and +28. The last one sits at navY + 149.
     */
    private void addSectionButtons() {
        int x = navX + 10;
        int y = navY + 49;
        int width = NAV_WIDTH - 20;
        for (Section section : Section.values()) {
            addRenderableWidget(new SectionNavButton(x, y, width, CONTROL_HEIGHT, section));
            y += 25;
        }
    }

    /**
     * The footer spans from the content panel's left edge to the summary panel's right edge. At
     * width 854: available = 662 + 174 - 184 = 652, buttonWidth = min(170, 322) = 170, Reset at x
     * 184, Back at x 836 - 170 = 666.
     */
    private void addFooterButtons() {
        int footerY = height - 29;
        int gap = 8;
        int available = (summaryX + SUMMARY_WIDTH) - contentX;
        int buttonWidth = Math.min(170, (available - gap) / 2);
        int resetX = contentX;
        int backX = (summaryX + SUMMARY_WIDTH) - buttonWidth;
        addRenderableWidget(new ActionButton(resetX, footerY, buttonWidth, 20, Component.literal("Reset Dust Particles"), 0xFFFFD66B, button -> resetDefaults()));
        addRenderableWidget(new ActionButton(backX, footerY, buttonWidth, 20, Component.literal("Back"), 0xFF8FA9BC, button -> onClose()));
    }

    /**
     * Maps a content y to a screen y. Content y 94 at scroll 50 lands at 64 + 94 - 50 = 108.
     */
    private int screenY(int contentY) {
        return contentTop + contentY - scroll;
    }

    /**
     * A control counts as visible only if its whole 22-pixel height lies inside the band.
     */
    private boolean isVisibleY(int y) {
        return y >= contentTop && y + CONTROL_HEIGHT <= contentBottom;
    }

    private boolean isLabelVisibleY(int y) {
        return y >= contentTop && y + this.font.lineHeight <= contentBottom;
    }

    /**
     * Never negative, so short content gives 0 and disables wheel scrolling and the scrollbar.
     */
    private int maxScroll() {
        return Math.max(0, contentHeight - (contentBottom - contentTop));
    }

    /**
     * Sets only the target, so the jump is animated by tickUi. Clamping means late sections may
     * stop short of the top: with maxScroll 158, Weather's anchor at 376 is clamped to 158.
     */
    private void scrollToSection(Section section) {
        for (SectionAnchor anchor : sectionAnchors) {
            if (anchor.section() == section) {
                this.targetScroll = Mth.clamp(anchor.contentY(), 0, maxScroll());
                return;
            }
        }
    }

    /**
     * Walks the anchors in layout order and keeps the last one whose y is at most scroll + 8. At
     * scroll 158 the anchors at 0, 94 and 160 qualify and the one at 282 does not, so Night is
     * active. With no anchors the result is Core.
     */
    private Section activeSection() {
        Section active = Section.CORE;
        for (SectionAnchor anchor : sectionAnchors) {
            if (this.scroll + 8 >= anchor.contentY()) {
                active = anchor.section();
            }
        }
        return active;
    }

    /**
     * Dust counts as on only when both the general weather-particle flag and the dust flag are
     * set.
     */
    private boolean dustParticlesEnabled() {
        return editing.weatherParticlesEnabled && editing.weatherDustParticlesEnabled;
    }

    /**
     * Turning off clears only the dust flag and leaves weatherParticlesEnabled alone. Turning on
     * sets both, so a state with weather off but dust on reads as off and one press makes both
     * true.
     */
    private void toggleDustParticles() {
        if (dustParticlesEnabled()) {
            editing.weatherDustParticlesEnabled = false;
        } else {
            editing.weatherParticlesEnabled = true;
            editing.weatherDustParticlesEnabled = true;
        }
    }

    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    /**
     * Copies the dust fields back, and also the non-dust-prefixed weatherParticlesEnabled,
     * weatherParticleCap and weatherParticleWindDirection. It then previews the result and
     * rebuilds so every widget shows the restored values.
     */
    private void resetDefaults() {
        editing.weatherParticlesEnabled = defaults.weatherParticlesEnabled;
        editing.weatherDustParticlesEnabled = defaults.weatherDustParticlesEnabled;
        editing.weatherParticleCap = defaults.weatherParticleCap;
        editing.weatherParticleWindDirection = defaults.weatherParticleWindDirection;
        editing.weatherDustDensity = defaults.weatherDustDensity;
        editing.weatherDustWeatherDensityBoost = defaults.weatherDustWeatherDensityBoost;
        editing.weatherDustStormDensityBoost = defaults.weatherDustStormDensityBoost;
        editing.weatherDustOpacity = defaults.weatherDustOpacity;
        editing.weatherDustNightOpacity = defaults.weatherDustNightOpacity;
        editing.weatherDustSize = defaults.weatherDustSize;
        editing.weatherDustNightSize = defaults.weatherDustNightSize;
        editing.weatherDustWeatherOpacityBoost = defaults.weatherDustWeatherOpacityBoost;
        editing.weatherDustStormOpacityBoost = defaults.weatherDustStormOpacityBoost;
        editing.weatherDustWeatherSizeBoost = defaults.weatherDustWeatherSizeBoost;
        editing.weatherDustStormSizeBoost = defaults.weatherDustStormSizeBoost;
        editing.weatherDustSpeed = defaults.weatherDustSpeed;
        editing.weatherDustNightSpeed = defaults.weatherDustNightSpeed;
        editing.weatherDustWeatherSpeedBoost = defaults.weatherDustWeatherSpeedBoost;
        editing.weatherDustStormSpeedBoost = defaults.weatherDustStormSpeedBoost;
        editing.weatherDustWindStrength = defaults.weatherDustWindStrength;
        editing.weatherDustNightWindStrength = defaults.weatherDustNightWindStrength;
        editing.weatherDustWeatherWindBoost = defaults.weatherDustWeatherWindBoost;
        editing.weatherDustNightDensity = defaults.weatherDustNightDensity;
        editing.weatherDustSpawnRange = defaults.weatherDustSpawnRange;
        applyPreview();
        flashStatus("Dust particles reset", 0xFFFFD66B);
        init();
    }

    /**
     * Each flash shows the status for 90 render frames and replays the sparkle burst for 24 frames
     * in the given accent.
     */
    private void flashStatus(String status, int accent) {
        this.status = status;
        this.statusTicks = 90;
        this.sparkleTicks = 24;
        this.sparkleAccent = accent;
    }

    /**
     * Drawn in the background pass, so widgets and the foreground text pass paint over these
     * panels.
     */
    private void renderShell(GuiGraphicsExtractor guiGraphics) {
        guiGraphics.fill(0, 0, width, 46, 0xAA06101A);
        drawPanel(guiGraphics, navX, navY, navX + NAV_WIDTH, navY + navHeight, 0xEE0B111A, 0x66E2D2AA);
        drawPanel(guiGraphics, contentX, navY, contentX + contentWidth, navY + navHeight, 0xE80B111A, 0x66E2D2AA);
        drawPanel(guiGraphics, summaryX, summaryY, summaryX + SUMMARY_WIDTH, summaryY + summaryHeight, 0xEE0B111A, 0x66E2D2AA);

        // One-pixel dividers just above and below the scrollable band mark where rows are cut off.
        guiGraphics.fill(contentX, contentTop - 8, contentX + contentWidth, contentTop - 7, 0x33E2D2AA);
        guiGraphics.fill(contentX, contentBottom + 4, contentX + contentWidth, contentBottom + 5, 0x22E2D2AA);
        guiGraphics.text(this.font, "Dust Studio", navX + 12, navY + 14, 0xFFFFFFFF, false);
        guiGraphics.text(this.font, "Tan pixel motes", navX + 12, navY + 28, 0xFF9FAAB5, false);
        guiGraphics.text(this.font, "Desert summary", summaryX + 12, summaryY + 14, 0xFFFFFFFF, false);
        guiGraphics.text(this.font, "Current settings and status", summaryX + 12, summaryY + 28, 0xFF9FAAB5, false);
    }

    /**
     * Four meters 35 pixels apart in a 150-pixel column, then the on/off line, the chip and a
     * wrapped hint. The meter values come from the cost methods reading the current config.
     */
    private void renderSummary(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int x = summaryX + 12;
        int y = summaryY + 52;
        int meterWidth = 150;
        renderMeter(guiGraphics, x, y, meterWidth, "Amount", amountCost(), 0xFFE2D2AA);
        y += 35;
        renderMeter(guiGraphics, x, y, meterWidth, "Motion", motionCost(), 0xFFB8F7FF);
        y += 35;
        renderMeter(guiGraphics, x, y, meterWidth, "Weather", weatherCost(), 0xFFFFB36B);
        y += 35;
        renderMeter(guiGraphics, x, y, meterWidth, "Load", loadCost(), 0xFFFF8F8F);
        y += 43;

        guiGraphics.text(this.font, "Active", x, y, 0xFF9FAAB5, false);
        guiGraphics.text(this.font, dustParticlesEnabled() ? "Desert motes on" : "Desert motes off", x, y + 12, dustParticlesEnabled() ? 0xFFE2D2AA : 0xFFFF8F8F, false);
        y += 32;
        renderChangedChip(guiGraphics, x, y, meterWidth);
        y += 32;

        // The hint shows the hovered control's description, and falls back to the active section's
        // description when nothing is hovered.
        String help = hoverDescription(mouseX, mouseY);
        if (help.isBlank()) {
            help = activeSection().description;
        }
        guiGraphics.text(this.font, "Hint", x, y, 0xFF9FAAB5, false);
        y += 13;
        for (String line : wrap(help, meterWidth, 5)) {
            guiGraphics.text(this.font, line, x, y, 0xFFBDBDBD, false);
            y += 11;
        }
    }

    /**
     * The value is clamped before use, and the label and colour follow the costLabel thresholds.
     * At 0.5 the bar fills 75 of 150 pixels and reads "Heavy", since 0.48 <= 0.5 < 0.74.
     */
    private void renderMeter(GuiGraphicsExtractor guiGraphics, int x, int y, int width, String label, float value, int accent) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        guiGraphics.text(this.font, label, x, y, 0xFFE8EDF5, false);
        guiGraphics.text(this.font, costLabel(value), x + width - this.font.width(costLabel(value)), y, costColor(value), false);
        int barY = y + 13;
        guiGraphics.fill(x, barY, x + width, barY + 7, 0xFF111722);
        guiGraphics.fill(x, barY, x + Math.round(width * value), barY + 7, accent);
        guiGraphics.fill(x, barY, x + width, barY + 1, 0x44FFFFFF);
    }

    private void renderChangedChip(GuiGraphicsExtractor guiGraphics, int x, int y, int width) {
        int color = dustParticlesEnabled() ? 0xFFE2D2AA : 0xFFFF8F8F;
        guiGraphics.fill(x, y, x + width, y + 18, 0x66111722);
        guiGraphics.fill(x, y, x + 3, y + 18, color);
        String text = dustParticlesEnabled() ? "Desert and badlands biomes" : "Spawn gate disabled";
        guiGraphics.text(this.font, trimToWidth(text, width - 10), x + 8, y + 5, 0xFFE8EDF5, false);
    }

    private void renderSparkles(GuiGraphicsExtractor guiGraphics) {
        if (this.sparkleTicks <= 0) {
            return;
        }
        // life falls from 1 toward 1/24 as sparkleTicks counts down. Each dot moves out from the
        // nav heading to between 18 and 34 pixels, depending on i % 5, with vertical distance
        // squashed to 55% and alpha fading with life.
        float life = this.sparkleTicks / 24.0F;
        int cx = navX + NAV_WIDTH / 2;
        int cy = navY + 26;
        for (int i = 0; i < 14; i++) {
            float angle = (i * 0.79F) + this.ticks * 0.08F;
            int distance = Math.round((1.0F - life) * (18 + (i % 5) * 4));
            int x = cx + Math.round(Mth.cos(angle) * distance);
            int y = cy + Math.round(Mth.sin(angle) * distance * 0.55F);
            // Every third dot is white and the rest use the accent set by the last flashStatus.
            int color = alphaColor(i % 3 == 0 ? 0xFFFFFFFF : this.sparkleAccent, life * 0.72F);
            guiGraphics.fill(x, y, x + 2, y + 2, color);
        }
    }

    private void renderScrollbar(GuiGraphicsExtractor guiGraphics) {
        int maxScroll = maxScroll();
        if (maxScroll <= 0) {
            return;
        }
        int x = contentX + contentWidth - 7;
        int y = contentTop;
        int height = contentBottom - contentTop;
        guiGraphics.fill(x, y, x + 2, y + height, 0x335B6C7D);
        // The thumb size is proportional to the visible share of the content, with a floor of 22.
        // A 368-pixel band with maxScroll 158 gives 368 * 368 / 526 = 257. The thumb then travels
        // the remaining 111 pixels in proportion to scroll / maxScroll.
        int thumbHeight = Math.max(22, Math.round(height * ((float) height / (height + maxScroll))));
        int thumbY = y + Math.round((height - thumbHeight) * ((float) this.scroll / maxScroll));
        guiGraphics.fill(x - 1, thumbY, x + 3, thumbY + thumbHeight, 0xCCE2D2AA);
    }

    /**
     * Weighted mix of density (72%) and spawn range (28%) over their slider ranges. Density 20 and
     * range 50 give 0.5 * 0.72 + 0.5 * 0.28 = 0.5.
     */
    private float amountCost() {
        double density = normalize(editing.weatherDustDensity, 0.0, 40.0) * 0.72;
        double range = normalize(editing.weatherDustSpawnRange, 4.0, 96.0) * 0.28;
        return (float) Mth.clamp(density + range, 0.0, 1.0);
    }

    /**
     * Weights 0.45, 0.35 and 0.20 sum to 1, so all three at slider maximum give exactly 1.
     */
    private float motionCost() {
        double speed = normalize(editing.weatherDustSpeed, 0.0, 6.0) * 0.45;
        double wind = normalize(editing.weatherDustWindStrength, 0.0, 8.0) * 0.35;
        double rainWind = normalize(editing.weatherDustWeatherWindBoost, 0.0, 8.0) * 0.20;
        return (float) Mth.clamp(speed + wind + rainWind, 0.0, 1.0);
    }

    /**
     * Rain and thunder boosts are summed and normalised against the sum of their slider maxima:
     * 240 = 120 + 120, 8 = 1 + 1 + 3 + 3, and 40 = 20 + 20. The results are weighted 0.68, 0.18
     * and 0.14.
     */
    private float weatherCost() {
        double density = normalize(editing.weatherDustWeatherDensityBoost + editing.weatherDustStormDensityBoost, 0.0, 240.0) * 0.68;
        double visual = normalize(editing.weatherDustWeatherOpacityBoost + editing.weatherDustStormOpacityBoost
                + editing.weatherDustWeatherSizeBoost + editing.weatherDustStormSizeBoost, 0.0, 8.0) * 0.18;
        double speed = normalize(editing.weatherDustWeatherSpeedBoost + editing.weatherDustStormSpeedBoost, 0.0, 40.0) * 0.14;
        return (float) Mth.clamp(density + visual + speed, 0.0, 1.0);
    }

    /**
     * Load is the particle cap over 6000, scaled to 8% when dust is off. A cap of 3000 gives 0.5
     * when on, or 0.04 ("Light") when off.
     */
    private float loadCost() {
        double cap = normalize(editing.weatherParticleCap, 0.0, 6000.0);
        return (float) Mth.clamp(cap * (dustParticlesEnabled() ? 1.0 : 0.08), 0.0, 1.0);
    }

    /**
     * A zero or inverted range returns 0 to avoid dividing by zero. The result is also the 0..1
     * slider position fed to AbstractSliderButton.
     */
    private static double normalize(double value, double min, double max) {
        if (max <= min) {
            return 0.0;
        }
        return Mth.clamp((value - min) / (max - min), 0.0, 1.0);
    }

    private void drawPanel(GuiGraphicsExtractor guiGraphics, int left, int top, int right, int bottom, int fill, int border) {
        guiGraphics.fill(left, top, right, bottom, fill);
        guiGraphics.fill(left, top, right, top + 1, border);
        guiGraphics.fill(left, bottom - 1, right, bottom, border);
        guiGraphics.fill(left, top, left + 1, bottom, border);
        guiGraphics.fill(right - 1, top, right, bottom, border);
    }

    /**
     * Shared card look for every control. Glow rings are painted from the outermost layer inward
     * before the fill covers their centre, and the 3-pixel accent stripe strengthens from plain to
     * hovered to selected.
     */
    private void renderCardShell(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height, int accent, boolean selected, boolean hovered) {
        int right = x + width;
        int bottom = y + height;
        int fill = selected ? 0xEE243040 : hovered ? 0xEE202835 : 0xDD111722;
        int border = selected ? 0xFFE4EEFF : hovered ? 0xAAE4EEFF : 0x667B8795;
        if (selected || hovered) {
            for (int layer = 2; layer >= 1; layer--) {
                guiGraphics.fill(x - layer * 2, y - layer * 2, right + layer * 2, bottom + layer * 2, alphaColor(accent, selected ? 0.08F : 0.045F));
            }
        }
        guiGraphics.fill(x, y, right, bottom, fill);
        guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, selected ? 0.95F : hovered ? 0.70F : 0.40F));
        guiGraphics.fill(x, y, right, y + 1, border);
        guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, selected ? 0.90F : 0.48F));
        guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, 0.52F));
    }

    /**
     * costColor uses the same three thresholds, so a meter's label and colour always agree.
     */
    private static String costLabel(float value) {
        if (value < 0.22F) return "Light";
        if (value < 0.48F) return "Medium";
        if (value < 0.74F) return "Heavy";
        return "Extreme";
    }

    private static int costColor(float value) {
        if (value < 0.22F) return 0xFFAAFFAA;
        if (value < 0.48F) return 0xFF73D7FF;
        if (value < 0.74F) return 0xFFFFD66B;
        return 0xFFFF8F8F;
    }

    /**
     * Replaces the alpha byte and keeps RGB. For example, alpha 0.72 becomes round(183.6) = 184,
     * and out-of-range alphas are clamped to 0..255.
     */
    private static int alphaColor(int color, float alpha) {
        int resolved = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        return (resolved << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Returns the first registered widget whose rectangle contains the mouse. Only controls built
     * in the latest init pass are registered, and none of them lie outside the band.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : describedWidgets) {
            AbstractWidget widget = described.widget();
            if (widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Takes the longest prefix that fits. If text remains and the prefix has a space past index 8,
     * it cuts back to that space, and otherwise it breaks mid-word. Text beyond maxLines is
     * dropped, and null or blank input gives an empty list.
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
            // Only the kept line's length is consumed, so the word cut back at the space starts
            // the next line.
            remaining = remaining.substring(Math.min(remaining.length(), line.length())).trim();
        }
        return lines;
    }

    /**
     * Reserves the width of "..." before cutting, so the trimmed text plus the ellipsis still fits
     * the given width.
     */
    private String trimToWidth(String text, int width) {
        if (this.font.width(text) <= width) {
            return text;
        }
        return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("..."))) + "...";
    }

    /**
     * "%d" needs an integer argument, so the value is rounded first. Locale.ROOT keeps a dot as
     * the decimal separator whatever the user's locale.
     */
    private static String formatValue(String format, double value) {
        if ("%d".equals(format)) {
            return String.format(Locale.ROOT, "%d", (int) Math.round(value));
        }
        return String.format(Locale.ROOT, format, value);
    }

    /**
     * Declaration order sets the nav button order, and init creates the anchors in the same order,
     * which activeSection relies on.
     */
    private enum Section {
        CORE("Core", "Enable and spawn envelope", 0xFFE2D2AA),
        VISUAL("Visual", "Tan pixel size and opacity", 0xFFFFD66B),
        NIGHT("Night", "After-sunset particle tuning", 0xFF9BB8FF),
        MOTION("Motion", "Wind direction and drift", 0xFFB8F7FF),
        WEATHER("Weather", "Rain and thunder boosts", 0xFFFFB36B);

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
     * Text already placed in screen coordinates during init and drawn as-is each frame.
     */
    private record Label(String text, int x, int y, int color) {
    }

    private record SectionAnchor(Section section, int contentY) {
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Pressing it only retargets the scroll, and the highlight follows activeSection rather than
     * the last button pressed.
     */
    private final class SectionNavButton extends Button {
        private final Section section;

        private SectionNavButton(int x, int y, int width, int height, Section section) {
            super(x, y, width, height, Component.literal(section.title), button -> scrollToSection(section), DEFAULT_NARRATION);
            this.section = section;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean selected = activeSection() == this.section;
            boolean hovered = this.isHoveredOrFocused();
            renderCardShell(guiGraphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.section.accent, selected, hovered);
            guiGraphics.text(font, (selected ? "> " : "") + this.section.title, this.getX() + 10, this.getY() + 7, selected ? 0xFFFFFFFF : 0xFFBDBDBD, false);
        }
    }

    /**
     * The state is read through the getter on every frame, and "on" doubles as the selected look
     * of the card.
     */
    private final class ToggleButton extends Button {
        private final String label;
        private final BooleanSupplier getter;
        private final int accent;

        private ToggleButton(int x, int y, int width, int height, String label, BooleanSupplier getter, Runnable toggle, int accent) {
            super(x, y, width, height, Component.literal(label), button -> toggle.run(), DEFAULT_NARRATION);
            this.label = label;
            this.getter = getter;
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean on = this.getter.getAsBoolean();
            boolean hovered = this.isHoveredOrFocused();
            renderCardShell(guiGraphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.accent, on, hovered);
            String text = this.label + ": " + (on ? "ON" : "OFF");
            guiGraphics.centeredText(font, trimToWidth(text, this.getWidth() - 10), this.getX() + this.getWidth() / 2, this.getY() + 7, on ? 0xFFFFFFFF : 0xFFBDBDBD);
        }
    }

    /**
     * A plain press button drawn with the card shell and never shown as selected.
     */
    private final class ActionButton extends Button {
        private final int accent;

        private ActionButton(int x, int y, int width, int height, Component label, int accent, Button.OnPress onPress) {
            super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.isHoveredOrFocused();
            renderCardShell(guiGraphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.accent, false, hovered);
            guiGraphics.centeredText(font, trimToWidth(getMessage().getString(), this.getWidth() - 10), this.getX() + this.getWidth() / 2, this.getY() + 6, hovered ? 0xFFFFFFFF : 0xFFE8EDF5);
        }
    }

    /**
     * The inherited value field is the 0..1 knob position, while the real setting is read and
     * written in slider units through the getter and setter.
     */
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
            // The starting knob position comes from the current config value mapped onto min..max.
            super(x, y, width, CONTROL_HEIGHT, Component.empty(), ExperimentalDesertDustParticlesConfigScreen.normalize(getter.getAsDouble(), min, max));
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
        public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // The position and message are re-synced from the config on every frame, so a reset or
            // a toggle shows up without new slider state. The accent colour reflects how far along
            // the slider's own range the knob sits.
            this.value = ExperimentalDesertDustParticlesConfigScreen.normalize(getter.getAsDouble(), min, max);
            updateMessage();
            boolean hovered = this.isHoveredOrFocused();
            int accent = ExperimentalDesertDustParticlesConfigScreen.costColor((float) this.value);
            renderCardShell(guiGraphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), accent, false, hovered);
            int barX = this.getX() + 8;
            int barY = this.getY() + this.getHeight() - 6;
            int barWidth = this.getWidth() - 16;
            int markerX = barX + Math.round((float) barWidth * (float) this.value);
            guiGraphics.fill(barX, barY, barX + barWidth, barY + 3, 0xFF05070B);
            guiGraphics.fill(barX, barY, markerX, barY + 3, accent);
            guiGraphics.fill(markerX - 1, barY - 3, markerX + 2, barY + 6, 0xFFE8EDF5);
            guiGraphics.text(font, trimToWidth(this.getMessage().getString(), this.getWidth() - 16), this.getX() + 8, this.getY() + 5, 0xFFE8EDF5, false);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // With Density's step of 0.05 over a range of 40, the fallback nudge moves the knob by
            // 0.05 / 40 = 0.00125.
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
            // Shows the stored value read back through the getter, so the label reflects step
            // rounding and not the raw knob position.
            this.setMessage(Component.literal(this.label + ": " + ExperimentalDesertDustParticlesConfigScreen.formatValue(this.format, this.getter.getAsDouble())));
        }

        @Override
        protected void applyValue() {
            // Maps the knob back to slider units, snaps to the nearest multiple of step, and
            // clamps. For Particle Cap, a knob at 0.1234 gives 740.4, then 29.6 steps, rounded to
            // 30 and so 750.
            double value = this.min + (this.max - this.min) * this.value;
            if (this.step > 0.0) {
                value = Math.round(value / this.step) * this.step;
            }
            value = Mth.clamp(value, this.min, this.max);
            this.setter.accept(value);
            // Runs the preview and status callback after the config has already been written.
            if (this.changed != null) {
                this.changed.run();
            }
            updateMessage();
        }
    }
}

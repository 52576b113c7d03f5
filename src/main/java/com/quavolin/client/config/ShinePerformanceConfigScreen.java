/*
 * Presents a full-screen editor for rendering and particle performance settings: a left panel of
 * preset cards and section shortcuts, a scrolling middle column of sliders and toggles, and a
 * right panel of estimated cost meters. Every control reads and writes one working Settings
 * object, taken from ShinePerformancePresetLibrary.currentSettings, through getter and setter
 * lambdas. Only the Done button hands that object back to the library for saving; Cancel returns
 * to the parent screen without saving. Layout is rebuilt from scratch by init, which runs again
 * after each toggle, preset load and reset, and whenever the eased scroll offset moves. The nested
 * export screen collects a name and description and passes the working settings to the library's
 * export call.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.render.WaterReflectionRenderer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Screen holding the working settings plus all layout state. Widgets are positioned in screen
 * space from a content-space y minus the scroll offset, so any change to scroll means a full
 * rebuild through init.
 */
public final class ShinePerformanceConfigScreen extends FixedScaleScreen {
    /**
     * Outer margin shared by the left navigation panel and the right summary panel. The middle
     * content panel takes the width between them.
     */
    private static final int PANEL_MARGIN = 18;
    private static final int MAIN_TOP = 54;
    private static final int BOTTOM_PAD = 38;
    /**
     * Vertical pitch between control rows in content space. With 22-pixel controls this leaves a
     * 6-pixel gap.
     */
    private static final int ROW_GAP = 28;
    private static final int NAV_WIDTH = 154;
    private static final int SUMMARY_WIDTH = 178;
    private static final int PANEL_GAP = 10;
    private static final int CONTROL_HEIGHT = 22;

    private final Screen parent;
    /**
     * Preset list reloaded from the library on every init. Only the first five entries get cards,
     * but matching searches the whole list.
     */
    private final List<ShinePerformancePresetLibrary.Entry> presets = new ArrayList<>();
    /**
     * Section headings and descriptions to draw this pass. Only lines that fit fully inside the
     * visible band are kept, and the list is cleared and refilled by every init.
     */
    private final List<Label> labels = new ArrayList<>();
    /**
     * Content-space y of each section heading, appended in layout order so the list is ascending.
     * Entries are recorded even for sections scrolled out of view, so the navigation buttons can
     * always find their target.
     */
    private final List<SectionAnchor> sectionAnchors = new ArrayList<>();

    /**
     * Working copy edited by every control. Reset and preset loading replace it with a new object
     * rather than mutating it.
     */
    private ShinePerformancePresetLibrary.Settings editing;
    /**
     * Offset actually used for layout. It trails targetScroll and is eased toward it in tickUi.
     */
    private int scroll;
    /**
     * Scroll position requested by the mouse wheel or a section button. It is always clamped to
     * 0..maxScroll.
     */
    private int targetScroll;
    /**
     * Total content height in content space, known only after init has laid out every row.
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
     * Accumulated real-time ticks. They only drive the rotation of the sparkle burst.
     */
    private float ticks;

    private String status = "";
    /**
     * Count of render passes left for the status line. It is decremented once per tickUi call, not
     * by elapsed time.
     */
    private int statusTicks;
    /**
     * Remaining life of the sparkle burst. 24 is its full life, which renderSparkles uses as the
     * divisor for fade and spread.
     */
    private int sparkleTicks;
    private int sparkleAccent = 0xFF73D7FF;

    /**
     * Scrollable sections in the order init lays them out. The navigation buttons iterate values()
     * in the same order, so reordering constants here also reorders the buttons.
     */
    private enum Section {
        RENDERING("Rendering", "Bloom, clouds", 0xFFFFD66B),
        POST_FX("Post FX", "Camera passes", 0xFFAA8FFF),
        ATMOSPHERE("Atmosphere", "Fog and mist", 0xFF73D7FF),
        WEATHER("Weather", "Rain and wind", 0xFF5ED9A6),
        WORLD_PARTICLES("World FX", "Leaves and ash", 0xFFFFB36B),
        INTERACTIVE("Interactive", "Touch response", 0xFF4BBFFF),
        AMBIENT_LIFE("Ambient Life", "Birds, pollen", 0xFFFFF3C4);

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
     * Private constructor; callers go through create. The preset list filled here is cleared and
     * reloaded by the first init anyway.
     */
    private ShinePerformanceConfigScreen(Screen parent) {
        super(Component.literal("Performance Settings"));
        this.parent = parent;
        this.editing = ShinePerformancePresetLibrary.currentSettings();
        this.presets.addAll(ShinePerformancePresetLibrary.load());
    }

    public static Screen create(Screen parent) {
        return new ShinePerformanceConfigScreen(parent);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        clearWidgets();
        labels.clear();
        sectionAnchors.clear();
        // Presets are reloaded on every rebuild, so a preset written while this screen was open,
        // for example through export, can appear when the screen is initialised again.
        presets.clear();
        presets.addAll(ShinePerformancePresetLibrary.load());

        navX = PANEL_MARGIN;
        navY = MAIN_TOP;
        // Both side panels span from MAIN_TOP down to BOTTOM_PAD above the bottom edge. For a
        // height of 480 that is 480 - 54 - 38 = 388 pixels.
        navHeight = height - MAIN_TOP - BOTTOM_PAD;
        summaryY = MAIN_TOP;
        summaryHeight = navHeight;
        summaryX = width - PANEL_MARGIN - SUMMARY_WIDTH;
        contentX = navX + NAV_WIDTH + PANEL_GAP;
        // The content panel is never narrower than 340. For a width of 800: summaryX = 800 - 18 -
        // 178 = 604 and contentX = 18 + 154 + 10 = 182, so the width is max(340, 604 - 10 - 182) =
        // 412.
        contentWidth = Math.max(340, summaryX - PANEL_GAP - contentX);
        contentTop = MAIN_TOP + 12;
        // contentTop and contentBottom bound the band where controls and labels may be placed. For
        // height 480 they are 66 and 432.
        contentBottom = height - BOTTOM_PAD - 10;

        int contentY = 0;
        int gap = 10;
        // Two columns with 14 pixels of inner padding on each side and a 10-pixel gutter. For
        // contentWidth 412: (412 - 28 - 10) / 2 = 187, leftX = 196 and rightX = 393.
        int columnWidth = Math.max(142, (contentWidth - 28 - gap) / 2);
        int leftX = contentX + 14;
        int rightX = leftX + columnWidth + gap;
        // Availability is captured once per layout, so the toggle's availability supplier returns
        // the same answer until the next init.
        boolean waterReflectionsSupported = waterReflectionsAvailable();

        // Each section call records its anchor and heading, then returns the content y of its
        // first control row.
        contentY = section(contentY, Section.RENDERING);
        addSlider(leftX, screenY(contentY), columnWidth, "Bloom Radius", 0.0, 700.0, 10.0,
                () -> editing.bloom().radius, value -> editing.bloom().radius = value, "%.0f");
        addSlider(rightX, screenY(contentY), columnWidth, "Bloom Distance", 1.0, 256.0, 1.0,
                () -> editing.bloom().bloomDistance, value -> editing.bloom().bloomDistance = value, "%.0f");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Bloom Passes", 1.0, 4.0, 1.0,
                () -> editing.bloom().blurPassCount, value -> editing.bloom().blurPassCount = (int) Math.round(value), "%.0f");
        addToggle(rightX, screenY(contentY), columnWidth, "Bloom", () -> editing.bloom().enabled,
                () -> editing.bloom().enabled = !editing.bloom().enabled, 0xFFFFD66B);
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Colored Light Distance", 8.0, 512.0, 8.0,
                () -> editing.coloredLight().scanRadius, value -> editing.coloredLight().scanRadius = (int) Math.round(value), "%.0f");
        addToggle(rightX, screenY(contentY), columnWidth, "Colored Lighting", () -> editing.coloredLight().enabled,
                () -> editing.coloredLight().enabled = !editing.coloredLight().enabled, 0xFFFFD66B);
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Reflection Range", 32.0, 160.0, 1.0,
                () -> editing.experimental().waterReflectionRange, value -> editing.experimental().waterReflectionRange = (int) Math.round(value), "%.0f");
        // The extra supplier marks this toggle unavailable when the reflection renderer reports it
        // cannot run. addToggle then allows switching it off but not on.
        addToggle(rightX, screenY(contentY), columnWidth, "Water Reflections", () -> editing.experimental().waterReflectionsEnabled,
                () -> editing.experimental().waterReflectionsEnabled = !editing.experimental().waterReflectionsEnabled, 0xFF69D8F0, () -> waterReflectionsSupported);
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Reflection Capture", 256.0, 1024.0, 256.0,
                () -> editing.experimental().waterReflectionCaptureResolution, value -> editing.experimental().waterReflectionCaptureResolution = value <= 384.0 ? 256 : value <= 768.0 ? 512 : 1024, "%.0f");
        addSlider(rightX, screenY(contentY), columnWidth, "Reflection Update", 1.0, 4.0, 1.0,
                () -> editing.experimental().waterReflectionUpdateInterval, value -> editing.experimental().waterReflectionUpdateInterval = value <= 1.0 ? 1 : value <= 3.0 ? 2 : 4, "%.0f");
        // The extra 8 pixels separate the last row from the next section heading.
        contentY += ROW_GAP + 8;

        contentY = section(contentY, Section.POST_FX);
        addSlider(leftX, screenY(contentY), columnWidth, "DOF Samples", 1.0, 40.0, 1.0,
                () -> editing.experimental().depthOfFieldSamples, value -> editing.experimental().depthOfFieldSamples = (int) Math.round(value), "%.0f");
        addToggle(rightX, screenY(contentY), columnWidth, "Depth of Field", () -> editing.experimental().depthOfFieldEnabled,
                () -> editing.experimental().depthOfFieldEnabled = !editing.experimental().depthOfFieldEnabled, 0xFFAA8FFF);
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Motion Samples", 2.0, 16.0, 1.0,
                () -> editing.experimental().motionBlurSamples, value -> editing.experimental().motionBlurSamples = (int) Math.round(value), "%.0f");
        addToggle(rightX, screenY(contentY), columnWidth, "Motion Blur", () -> editing.experimental().motionBlurEnabled,
                () -> editing.experimental().motionBlurEnabled = !editing.experimental().motionBlurEnabled, 0xFFAA8FFF);
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "God Ray Samples", 1.0, 80.0, 1.0,
                () -> editing.experimental().godRaysSamples, value -> editing.experimental().godRaysSamples = (int) Math.round(value), "%.0f");
        addToggle(rightX, screenY(contentY), columnWidth, "God Rays", () -> editing.experimental().godRaysEnabled,
                () -> editing.experimental().godRaysEnabled = !editing.experimental().godRaysEnabled, 0xFFFFD66B);
        contentY += ROW_GAP + 8;

        contentY = section(contentY, Section.ATMOSPHERE);
        // Density sliders step by 0.05 and show two decimals. Cap and range sliders use %.0f.
        addSlider(leftX, screenY(contentY), columnWidth, "Fog FX Density", 0.0, 20.0, 0.05,
                () -> editing.experimental().fogFxDensity, value -> editing.experimental().fogFxDensity = value, "%.2f");
        addSlider(rightX, screenY(contentY), columnWidth, "Fog FX Cap", 32.0, 2048.0, 16.0,
                () -> editing.experimental().fogFxParticleCap, value -> editing.experimental().fogFxParticleCap = (int) Math.round(value), "%.0f");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Fog FX Range", 10.0, 40.0, 1.0,
                () -> editing.experimental().fogFxViewDistance, value -> editing.experimental().fogFxViewDistance = value, "%.0f");
        addToggle(rightX, screenY(contentY), columnWidth, "Fog FX", () -> editing.experimental().fogFxEnabled,
                () -> editing.experimental().fogFxEnabled = !editing.experimental().fogFxEnabled, 0xFF73D7FF);
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Mist Density", 0.0, 20.0, 0.05,
                () -> editing.experimental().mistDensity, value -> editing.experimental().mistDensity = value, "%.2f");
        addSlider(rightX, screenY(contentY), columnWidth, "Mist Cap", 32.0, 2048.0, 16.0,
                () -> editing.experimental().mistParticleCap, value -> editing.experimental().mistParticleCap = (int) Math.round(value), "%.0f");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Mist Range", 10.0, 40.0, 1.0,
                () -> editing.experimental().mistViewDistance, value -> editing.experimental().mistViewDistance = value, "%.0f");
        addToggle(rightX, screenY(contentY), columnWidth, "Mist", () -> editing.experimental().mistEnabled,
                () -> editing.experimental().mistEnabled = !editing.experimental().mistEnabled, 0xFF73D7FF);
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Ground Mist Density", 0.0, 40.0, 0.05,
                () -> editing.experimental().groundMistDensity, value -> editing.experimental().groundMistDensity = value, "%.2f");
        // Unlike the other mist caps, this one may go down to 0.
        addSlider(rightX, screenY(contentY), columnWidth, "Ground Mist Cap", 0.0, 3000.0, 16.0,
                () -> editing.experimental().groundMistParticleCap, value -> editing.experimental().groundMistParticleCap = (int) Math.round(value), "%.0f");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Ground Mist Range", 6.0, 80.0, 1.0,
                () -> editing.experimental().groundMistViewDistance, value -> editing.experimental().groundMistViewDistance = value, "%.0f");
        addToggle(rightX, screenY(contentY), columnWidth, "Ground Mist", () -> editing.experimental().groundMistEnabled,
                () -> editing.experimental().groundMistEnabled = !editing.experimental().groundMistEnabled, 0xFFA7D8C0);
        contentY += ROW_GAP + 8;

        contentY = section(contentY, Section.WEATHER);
        addSlider(leftX, screenY(contentY), columnWidth, "Rain Cap", 64.0, 5000.0, 32.0,
                () -> editing.experimental().customRainParticleCap, value -> editing.experimental().customRainParticleCap = (int) Math.round(value), "%.0f");
        addSlider(rightX, screenY(contentY), columnWidth, "Rain Density", 0.0, 20.0, 0.05,
                () -> editing.experimental().customRainDensity, value -> editing.experimental().customRainDensity = value, "%.2f");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Weather Cap", 0.0, 6000.0, 32.0,
                () -> editing.experimental().weatherParticleCap, value -> editing.experimental().weatherParticleCap = (int) Math.round(value), "%.0f");
        addToggle(rightX, screenY(contentY), columnWidth, "Weather Particles", () -> editing.experimental().weatherParticlesEnabled,
                () -> editing.experimental().weatherParticlesEnabled = !editing.experimental().weatherParticlesEnabled, 0xFF5ED9A6);
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Wind Gust Density", 0.0, 4.0, 0.05,
                () -> editing.experimental().worldAmbienceWindDensity, value -> editing.experimental().worldAmbienceWindDensity = value, "%.2f");
        addSlider(rightX, screenY(contentY), columnWidth, "Ambient Particle Cap", 0.0, 4096.0, 8.0,
                () -> editing.experimental().worldAmbienceImportParticleCap, value -> editing.experimental().worldAmbienceImportParticleCap = (int) Math.round(value), "%.0f");
        contentY += ROW_GAP + 8;

        contentY = section(contentY, Section.WORLD_PARTICLES);
        addSlider(leftX, screenY(contentY), columnWidth, "Passive Leaves Cap", 0.0, 512.0, 8.0,
                () -> editing.experimental().passiveLeavesParticleCap, value -> editing.experimental().passiveLeavesParticleCap = (int) Math.round(value), "%.0f");
        addSlider(rightX, screenY(contentY), columnWidth, "Falling Leaves Cap", 0.0, 512.0, 8.0,
                () -> editing.experimental().fallingLeavesParticleCap, value -> editing.experimental().fallingLeavesParticleCap = (int) Math.round(value), "%.0f");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Lava Steam Cap", 0.0, 512.0, 8.0,
                () -> editing.experimental().lavaSteamParticleCap, value -> editing.experimental().lavaSteamParticleCap = (int) Math.round(value), "%.0f");
        addSlider(rightX, screenY(contentY), columnWidth, "Ash Cap", 0.0, 3000.0, 16.0,
                () -> editing.experimental().glowingAshParticleCap, value -> editing.experimental().glowingAshParticleCap = (int) Math.round(value), "%.0f");
        contentY += ROW_GAP + 8;

        contentY = section(contentY, Section.INTERACTIVE);
        // The Interactive section has a slider with no partner on its first row, so the right
        // column stays empty there.
        addSlider(leftX, screenY(contentY), columnWidth, "Leaf Litter Cap", 0.0, 4096.0, 32.0,
                () -> editing.experimental().leafLitterParticleCap, value -> editing.experimental().leafLitterParticleCap = (int) Math.round(value), "%.0f");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Reactive Water Cells", 0.0, 4096.0, 16.0,
                () -> editing.experimental().reactiveWaterCellCap, value -> editing.experimental().reactiveWaterCellCap = (int) Math.round(value), "%.0f");
        addToggle(rightX, screenY(contentY), columnWidth, "Reactive Water", () -> editing.experimental().reactiveWaterEnabled,
                () -> editing.experimental().reactiveWaterEnabled = !editing.experimental().reactiveWaterEnabled, 0xFF4BBFFF);
        contentY += ROW_GAP + 8;

        contentY = section(contentY, Section.AMBIENT_LIFE);
        addSlider(leftX, screenY(contentY), columnWidth, "Bird Cap", 0.0, 64.0, 1.0,
                () -> editing.experimental().worldAmbienceBirdCap, value -> editing.experimental().worldAmbienceBirdCap = (int) Math.round(value), "%.0f");
        addSlider(rightX, screenY(contentY), columnWidth, "Butterfly Cap", 0.0, 256.0, 1.0,
                () -> editing.experimental().worldAmbienceButterflyCap, value -> editing.experimental().worldAmbienceButterflyCap = (int) Math.round(value), "%.0f");
        contentY += ROW_GAP;
        addSlider(leftX, screenY(contentY), columnWidth, "Pollen Density", 0.0, 20.0, 0.05,
                () -> editing.experimental().worldAmbiencePollenDensity, value -> editing.experimental().worldAmbiencePollenDensity = value, "%.2f");
        addSlider(rightX, screenY(contentY), columnWidth, "Tumbleweed Cap", 0.0, 96.0, 1.0,
                () -> editing.experimental().worldAmbienceTumbleweedCap, value -> editing.experimental().worldAmbienceTumbleweedCap = (int) Math.round(value), "%.0f");
        contentY += ROW_GAP + 8;

        // contentHeight is known only after every row has been laid out. Scroll is clamped here,
        // and if clamping moves it the layout is rebuilt with the clamped offset.
        contentHeight = Math.max(0, contentY);
        // maxScroll depends on the contentHeight just computed, so this clamp must follow it. The
        // target is clamped as well, so it cannot point past the new end after a resize.
        int clampedScroll = Mth.clamp(scroll, 0, maxScroll());
        targetScroll = Mth.clamp(targetScroll, 0, maxScroll());
        if (clampedScroll != scroll) {
            scroll = clampedScroll;
            // The recursive pass lays out again with an in-range offset. Its own clamp then leaves
            // scroll unchanged, so the recursion stops after one extra call.
            init();
            return;
        }

        // Non-scrolling buttons are added only on the final pass, so they are never duplicated by
        // the recursive call above.
        addPresetButtons();
        addSectionButtons();
        addFooterButtons();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        renderShell(guiGraphics, mouseX, mouseY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        tickUi(partialTick);
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        ShinePerformancePresetLibrary.Entry match = matchingPreset();
        String presetName = match == null ? "Custom" : match.name();
        // The heading names the matching preset, or shows "Custom" in the accent yellow when no
        // preset matches the working settings.
        guiGraphics.centeredText(font, "Preset: " + presetName, width / 2, 29, match == null ? 0xFFFFD66B : 0xFFBDBDBD);

        for (Label label : labels) {
            guiGraphics.text(font, label.text(), label.x(), label.y(), label.color(), false);
        }

        renderSummary(guiGraphics);
        renderSparkles(guiGraphics);
        renderScrollbar(guiGraphics);

        // The status text stays visible until statusTicks runs out, even when a status string has
        // been set.
        if (!status.isBlank() && statusTicks > 0) {
            guiGraphics.text(font, status, navX, height - 50, 0xFFAAFFAA);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (maxScroll() <= 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        targetScroll = Mth.clamp(targetScroll - (int) Math.round(verticalAmount * 52.0), 0, maxScroll());
        return true;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Advances the sparkle clock by real time, with a 0.1-tick floor, and eases scroll toward
     * targetScroll. Each call moves 35% of the remaining gap. From 0 toward 100 the steps are 35,
     * then 58 (57.75 rounded), and so on. Once the eased value is within 0.75 of the target, it
     * snaps to the target. Every actual change triggers a full init.
     */
    private void tickUi(float partialTick) {
        float delta = Math.max(0.1F, Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks());
        ticks += delta;
        if (statusTicks > 0) {
            statusTicks--;
        }
        if (sparkleTicks > 0) {
            sparkleTicks--;
        }
        if (scroll != targetScroll) {
            float next = Mth.lerp(0.35F, scroll, targetScroll);
            // The snap keeps easing from stalling. At scroll 99 with target 100, lerp gives 99.35,
            // which rounds back to 99. Its distance of 0.65 is under 0.75, so scroll becomes 100.
            int resolved = Math.abs(next - targetScroll) < 0.75F ? targetScroll : Math.round(next);
            if (resolved != scroll) {
                scroll = Mth.clamp(resolved, 0, maxScroll());
                init();
            }
        }
    }

    /**
     * Cards start 48 pixels below the nav top at a 32-pixel pitch. The fifth card ends at navY +
     * 204, just above the "Sections" heading drawn at navY + 206.
     */
    private void addPresetButtons() {
        int x = navX + 10;
        int y = navY + 48;
        int width = NAV_WIDTH - 20;
        for (int i = 0; i < Math.min(5, presets.size()); i++) {
            ShinePerformancePresetLibrary.Entry preset = presets.get(i);
            addRenderableWidget(new PresetCardButton(x, y + i * 32, width, 28, preset));
        }
    }

    /**
     * One 20-pixel button per section at a 23-pixel pitch from navY + 224. All seven end at navY +
     * 382.
     */
    private void addSectionButtons() {
        int x = navX + 10;
        int y = navY + 224;
        int width = NAV_WIDTH - 20;
        for (Section section : Section.values()) {
            addRenderableWidget(new SectionNavButton(x, y, width, 20, section));
            y += 23;
        }
    }

    /**
     * Reset and, when authoring tools are visible, Export sit at the left of the content panel.
     * Done and Cancel are right-aligned to the summary panel's right edge. Width 800 with four
     * actions gives an available width of 782 - 182 = 600, and (600 - 3 * 8) / 4 = 144 is capped
     * at 130.
     */
    private void addFooterButtons() {
        int footerY = height - 29;
        int buttonGap = 8;
        int actionCount = ShinePerformancePresetLibrary.authoringToolsVisible() ? 4 : 3;
        int availableWidth = (summaryX + SUMMARY_WIDTH) - contentX;
        int buttonWidth = Math.min(130, (availableWidth - buttonGap * (actionCount - 1)) / actionCount);
        int x = contentX;
        addRenderableWidget(new ActionButton(x, footerY, buttonWidth, 20, Component.literal("Reset"), 0xFFFFD66B, button -> {
            // Reset swaps in the library's ultraReferenceSettings as the working copy. Nothing is
            // saved until Done.
            editing = ShinePerformancePresetLibrary.ultraReferenceSettings();
            flashStatus("Reset to defaults", 0xFFFFD66B);
            init();
        }));
        x += buttonWidth + buttonGap;
        if (ShinePerformancePresetLibrary.authoringToolsVisible()) {
            addRenderableWidget(new ActionButton(x, footerY, buttonWidth, 20, Component.literal("Export Current"), 0xFFFFB36B, button -> openExportScreen()));
            x += buttonWidth + buttonGap;
        }
        int doneX = (summaryX + SUMMARY_WIDTH) - buttonWidth * 2 - buttonGap;
        addRenderableWidget(new ActionButton(doneX, footerY, buttonWidth, 20, Component.translatable("gui.done"), 0xFF73D7FF, button -> saveAndClose()));
        addRenderableWidget(new ActionButton(doneX + buttonWidth + buttonGap, footerY, buttonWidth, 20, Component.translatable("gui.cancel"), 0xFF8FA9BC, button -> onClose()));
    }

    /**
     * Records the heading's content-space anchor before any visibility check, then adds the title
     * and description as labels if they are visible. Returns the content y 30 pixels lower, where
     * the first control row goes.
     */
    private int section(int contentY, Section section) {
        int y = screenY(contentY);
        sectionAnchors.add(new SectionAnchor(section, contentY));
        addLabel(section.title, contentX + 16, y + 8, section.accent);
        addLabel(section.description, contentX + 92, y + 9, 0xFF9FAAB5);
        return contentY + 30;
    }

    private void addToggle(int x, int y, int width, String label, BooleanSupplier getter, Runnable toggle, int accent) {
        // Toggles without an availability rule are always available.
        addToggle(x, y, width, label, getter, toggle, accent, () -> true);
    }

    /**
     * Creates the toggle only if it fits fully in the visible band. Pressing it flips the setting,
     * flashes the status and rebuilds the layout. The press is ignored when the feature is
     * unavailable and currently off. The same rule sets active, so an unavailable feature that is
     * on can still be switched off.
     */
    private void addToggle(int x, int y, int width, String label, BooleanSupplier getter, Runnable toggle, int accent, BooleanSupplier available) {
        if (isVisibleY(y)) {
            ToggleButton button = new ToggleButton(x, y, width, CONTROL_HEIGHT, label, getter, available, () -> {
                if (!available.getAsBoolean() && !getter.getAsBoolean()) {
                    return;
                }
                toggle.run();
                flashStatus("Custom tuning", accent);
                init();
            }, accent);
            button.active = available.getAsBoolean() || getter.getAsBoolean();
            addRenderableWidget(button);
        }
    }

    private static boolean waterReflectionsAvailable() {
        return WaterReflectionRenderer.isAvailable();
    }

    /**
     * Sliders are likewise created only when fully visible. Every value change flashes "Custom
     * tuning" with a fixed blue accent, without a rebuild.
     */
    private void addSlider(int x, int y, int width, String label, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, String format) {
        if (isVisibleY(y)) {
            addRenderableWidget(new LabeledSlider(x, y, width, label, min, max, step, getter, setter, format, () -> flashStatus("Custom tuning", 0xFF73D7FF)));
        }
    }

    private void addLabel(String text, int x, int y, int color) {
        // A label is dropped unless its whole line height fits inside the band.
        if (isLabelVisibleY(y)) {
            labels.add(new Label(text, x, y, color));
        }
    }

    /**
     * Converts content space to screen space. With contentTop 66, contentY 100 and scroll 40, the
     * result is 126.
     */
    private int screenY(int contentY) {
        return contentTop + contentY - scroll;
    }

    /**
     * Requires the full control height to fit, so a partially scrolled row is left out rather than
     * clipped.
     */
    private boolean isVisibleY(int y) {
        return y >= contentTop && y + CONTROL_HEIGHT <= contentBottom;
    }

    private boolean isLabelVisibleY(int y) {
        return y >= contentTop && y + font.lineHeight <= contentBottom;
    }

    /**
     * Sets only the target, so the jump is eased by tickUi. Clamping to maxScroll means the last
     * sections may stop short of reaching the top of the band.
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
     * Returns the last section whose anchor lies at or above the scroll offset plus 8 pixels. This
     * relies on anchors being stored in ascending order. RENDERING is the default when no anchor
     * qualifies.
     */
    private Section activeSection() {
        Section active = Section.RENDERING;
        for (SectionAnchor anchor : sectionAnchors) {
            if (scroll + 8 >= anchor.contentY()) {
                active = anchor.section();
            }
        }
        return active;
    }

    /**
     * For height 480 the band is 432 - 66 = 366, so content 900 pixels tall gives a maximum offset
     * of 534. Content that fits gives 0.
     */
    private int maxScroll() {
        return Math.max(0, contentHeight - (contentBottom - contentTop));
    }

    private void applyPreset(ShinePerformancePresetLibrary.Entry preset) {
        // The library combines the preset with the current working copy into new settings. As with
        // every other edit, nothing is saved until Done.
        editing = ShinePerformancePresetLibrary.applyTo(editing, preset);
        flashStatus("Loaded " + preset.name(), presetAccent(preset));
        init();
    }

    private void saveAndClose() {
        // Saving happens only here, before returning to the parent.
        ShinePerformancePresetLibrary.saveSettings(editing);
        onClose();
    }

    private void openExportScreen() {
        // The export screen receives the current working object and later returns to this same
        // instance, so unsaved edits and scroll position survive the round trip.
        Minecraft.getInstance().gui.setScreen(new ExportScreen(this, editing));
    }

    /**
     * Shows the message for 90 render passes and starts a 24-pass sparkle burst in the given
     * accent.
     */
    private void flashStatus(String status, int accent) {
        this.status = status;
        statusTicks = 90;
        sparkleTicks = 24;
        sparkleAccent = accent;
    }

    private ShinePerformancePresetLibrary.Entry matchingPreset() {
        // A null result means no preset matches the working settings, which the UI labels
        // "Custom".
        return ShinePerformancePresetLibrary.matchingPreset(editing, presets);
    }

    private boolean isCurrentPreset(ShinePerformancePresetLibrary.Entry preset) {
        ShinePerformancePresetLibrary.Entry match = matchingPreset();
        // Preset identity is compared by id, not name, so two presets sharing a name still
        // highlight separately.
        return match != null && match.id().equals(preset.id());
    }

    private void renderShell(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // Darkens a 46-pixel header band behind the title and preset line.
        guiGraphics.fill(0, 0, width, 46, 0xAA06101A);
        drawPanel(guiGraphics, navX, navY, navX + NAV_WIDTH, navY + navHeight, 0xEE0B111A, 0x668FA9BC);
        drawPanel(guiGraphics, contentX, navY, contentX + contentWidth, navY + navHeight, 0xE80B111A, 0x668FA9BC);
        drawPanel(guiGraphics, summaryX, summaryY, summaryX + SUMMARY_WIDTH, summaryY + summaryHeight, 0xEE0B111A, 0x668FA9BC);
        // Thin lines just above and below the scroll band mark where controls start and stop
        // appearing.
        guiGraphics.fill(contentX, contentTop - 8, contentX + contentWidth, contentTop - 7, 0x3373D7FF);
        guiGraphics.fill(contentX, contentBottom + 4, contentX + contentWidth, contentBottom + 5, 0x2273D7FF);
        guiGraphics.text(font, "Presets", navX + 12, navY + 14, 0xFFFFFFFF, false);
        guiGraphics.text(font, "One-click tuning", navX + 12, navY + 28, 0xFF9FAAB5, false);
        guiGraphics.text(font, "Sections", navX + 12, navY + 206, 0xFFFFF3C4, false);
        guiGraphics.text(font, "Impact", summaryX + 12, summaryY + 14, 0xFFFFFFFF, false);
        guiGraphics.text(font, "Current cost shape", summaryX + 12, summaryY + 28, 0xFF9FAAB5, false);
    }

    /**
     * Stacks five cost meters at a 35-pixel pitch, then the active preset name, then its
     * description wrapped to at most six lines of 11 pixels, and finally a status chip.
     */
    private void renderSummary(GuiGraphicsExtractor guiGraphics) {
        int x = summaryX + 12;
        int y = summaryY + 52;
        int width = SUMMARY_WIDTH - 24;
        renderMeter(guiGraphics, x, y, width, "Bloom", bloomCost(), 0xFFFFD66B);
        y += 35;
        renderMeter(guiGraphics, x, y, width, "Post FX", postCost(), 0xFFAA8FFF);
        y += 35;
        renderMeter(guiGraphics, x, y, width, "Atmosphere", atmosphereCost(), 0xFF73D7FF);
        y += 35;
        renderMeter(guiGraphics, x, y, width, "Weather", weatherCost(), 0xFF5ED9A6);
        y += 35;
        renderMeter(guiGraphics, x, y, width, "World FX", worldFxCost(), 0xFFFFB36B);
        y += 45;
        ShinePerformancePresetLibrary.Entry match = matchingPreset();
        String name = match == null ? "Custom" : match.name();
        guiGraphics.text(font, "Active", x, y, 0xFF9FAAB5, false);
        guiGraphics.text(font, trimToWidth(name, width), x, y + 12, match == null ? 0xFFFFD66B : 0xFFFFFFFF, false);
        y += 35;
        String hint = match == null ? "Edited from preset" : match.description();
        for (String line : wrap(hint, width, 6)) {
            guiGraphics.text(font, line, x, y, 0xFFBDBDBD, false);
            y += 11;
        }
        y += 10;
        renderChangedChip(guiGraphics, x, y, width);
    }

    private void renderChangedChip(GuiGraphicsExtractor guiGraphics, int x, int y, int width) {
        // The chip is yellow with "Custom values ready" when nothing matches, and blue with
        // "Preset values locked" when a preset matches.
        int color = matchingPreset() == null ? 0xFFFFD66B : 0xFF73D7FF;
        guiGraphics.fill(x, y, x + width, y + 18, 0x66111722);
        guiGraphics.fill(x, y, x + 3, y + 18, color);
        String text = matchingPreset() == null ? "Custom values ready" : "Preset values locked";
        guiGraphics.text(font, text, x + 8, y + 5, 0xFFE8EDF5, false);
    }

    /**
     * Draws a label with a cost word on the right and a 7-pixel bar filled in proportion to the
     * clamped value. A width of 154 at 0.5 fills 77 pixels.
     */
    private void renderMeter(GuiGraphicsExtractor guiGraphics, int x, int y, int width, String label, float value, int accent) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        guiGraphics.text(font, label, x, y, 0xFFE8EDF5, false);
        guiGraphics.text(font, costLabel(value), x + width - font.width(costLabel(value)), y, costColor(value), false);
        int barY = y + 13;
        guiGraphics.fill(x, barY, x + width, barY + 7, 0xFF111722);
        guiGraphics.fill(x, barY, x + Math.round(width * value), barY + 7, accent);
        guiGraphics.fill(x, barY, x + width, barY + 1, 0x44FFFFFF);
    }

    /**
     * Draws 14 two-pixel dots bursting from near the top of the nav panel. life falls from 1 to 0
     * as sparkleTicks counts down. Each dot's distance grows toward 18 to 34 pixels depending on i
     * % 5, and vertical offsets are squashed by 0.55 into an ellipse. Every third dot is white,
     * and alpha fades as life * 0.72. At sparkleTicks 12, dot 4 sits round(0.5 * 34) = 17 pixels
     * out.
     */
    private void renderSparkles(GuiGraphicsExtractor guiGraphics) {
        if (sparkleTicks <= 0) {
            return;
        }
        float life = sparkleTicks / 24.0F;
        int cx = navX + NAV_WIDTH / 2;
        int cy = navY + 26;
        for (int i = 0; i < 14; i++) {
            float angle = i * 0.79F + ticks * 0.08F;
            int distance = Math.round((1.0F - life) * (18 + (i % 5) * 4));
            int x = cx + Math.round(Mth.cos(angle) * distance);
            int y = cy + Math.round(Mth.sin(angle) * distance * 0.55F);
            int color = alphaColor(i % 3 == 0 ? 0xFFFFFFFF : sparkleAccent, life * 0.72F);
            guiGraphics.fill(x, y, x + 2, y + 2, color);
        }
    }

    /**
     * The thumb height is the band's visible share of the total, with a floor of 22. For a
     * 366-pixel band and maxScroll 534: 366 * 366 / 900 gives 149. The thumb then travels over the
     * remaining 217 pixels in proportion to scroll / maxScroll.
     */
    private void renderScrollbar(GuiGraphicsExtractor guiGraphics) {
        int maxScroll = maxScroll();
        if (maxScroll <= 0) {
            return;
        }
        int x = contentX + contentWidth - 7;
        int y = contentTop;
        int height = contentBottom - contentTop;
        guiGraphics.fill(x, y, x + 2, y + height, 0x335B6C7D);
        int thumbHeight = Math.max(22, Math.round(height * ((float) height / (height + maxScroll))));
        int thumbY = y + Math.round((height - thumbHeight) * ((float) scroll / maxScroll));
        guiGraphics.fill(x - 1, thumbY, x + 3, thumbY + thumbHeight, 0xCC73D7FF);
    }

    /**
     * Fills the rectangle and then overdraws a one-pixel border inside its edges.
     */
    private void drawPanel(GuiGraphicsExtractor guiGraphics, int left, int top, int right, int bottom, int fill, int border) {
        guiGraphics.fill(left, top, right, bottom, fill);
        guiGraphics.fill(left, top, right, top + 1, border);
        guiGraphics.fill(left, bottom - 1, right, bottom, border);
        guiGraphics.fill(left, top, left + 1, bottom, border);
        guiGraphics.fill(right - 1, top, right, bottom, border);
    }

    /**
     * Draws a plus sign in the accent colour, with two white dots on one diagonal, faded by alpha.
     */
    private void drawFeatureIcon(GuiGraphicsExtractor guiGraphics, int centerX, int centerY, int accent, float alpha) {
        int color = alphaColor(accent, alpha);
        int white = alphaColor(0xFFFFFFFF, alpha * 0.85F);
        guiGraphics.fill(centerX - 1, centerY - 6, centerX + 1, centerY + 6, color);
        guiGraphics.fill(centerX - 6, centerY - 1, centerX + 6, centerY + 1, color);
        guiGraphics.fill(centerX - 4, centerY - 4, centerX - 2, centerY - 2, white);
        guiGraphics.fill(centerX + 2, centerY + 2, centerX + 4, centerY + 4, white);
    }

    /**
     * Shared card look for all custom buttons. Selected or hovered cards get two faint accent
     * halos, 4 and 2 pixels larger, drawn behind the body. The left accent strip and border grow
     * more opaque from idle to hovered to selected.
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
        guiGraphics.fill(x, y, x + 3, bottom, alphaColor(accent, selected ? 0.95F : hovered ? 0.7F : 0.4F));
        guiGraphics.fill(x, y, right, y + 1, border);
        guiGraphics.fill(x, bottom - 1, right, bottom, alphaColor(0xFF2F3744, selected ? 0.9F : 0.48F));
        guiGraphics.fill(right - 1, y, right, bottom, alphaColor(0xFF2F3744, 0.52F));
    }

    /**
     * Weighted sum of normalised radius, distance and passes, with weights summing to 1. Radius
     * 350 (0.5), distance 256 (1) and 4 passes (1) give 0.21 + 0.30 + 0.28 = 0.79, which is
     * "Extreme". With bloom disabled the same values are scaled to 8%, about 0.063, which is
     * "Light".
     */
    private float bloomCost() {
        double radius = normalize(editing.bloom().radius, 0.0, 700.0);
        double distance = normalize(editing.bloom().bloomDistance, 1.0, 256.0);
        double passes = normalize(editing.bloom().blurPassCount, 1.0, 4.0);
        return (float) ((radius * 0.42 + distance * 0.30 + passes * 0.28) * (editing.bloom().enabled ? 1.0 : 0.08));
    }

    /**
     * Each pass counts only when enabled. Weights sum to 1, so all three at their slider maxima
     * give exactly 1.
     */
    private float postCost() {
        double dof = normalize(editing.experimental().depthOfFieldSamples, 1.0, 40.0) * (editing.experimental().depthOfFieldEnabled ? 1.0 : 0.0);
        double motion = normalize(editing.experimental().motionBlurSamples, 2.0, 16.0) * (editing.experimental().motionBlurEnabled ? 1.0 : 0.0);
        double rays = normalize(editing.experimental().godRaysSamples, 1.0, 80.0) * (editing.experimental().godRaysEnabled ? 1.0 : 0.0);
        return (float) (dof * 0.34 + motion * 0.26 + rays * 0.40);
    }

    /**
     * Fog, mist and ground mist contribute up to 0.70, 0.30 and 0.28, so the total can pass 1
     * before the clamp. A disabled effect still counts at 20%. Ground-mist density adds the
     * wet-biome and night boosts, which have no slider here, to the base density before
     * normalising against 0 to 40.
     */
    private float atmosphereCost() {
        double fog = normalize(editing.experimental().fogFxDensity, 0.0, 20.0) * 0.34
                + normalize(editing.experimental().fogFxParticleCap, 32.0, 2048.0) * 0.24
                + normalize(editing.experimental().fogFxViewDistance, 10.0, 40.0) * 0.12;
        double mist = normalize(editing.experimental().mistDensity, 0.0, 20.0) * 0.18
                + normalize(editing.experimental().mistParticleCap, 32.0, 2048.0) * 0.12;
        double groundMist = normalize(editing.experimental().groundMistWetBiomeDensityBoost
                        + editing.experimental().groundMistNightDensityBoost
                        + editing.experimental().groundMistDensity, 0.0, 40.0) * 0.12
                + normalize(editing.experimental().groundMistParticleCap, 0.0, 3000.0) * 0.10
                + normalize(editing.experimental().groundMistViewDistance, 6.0, 80.0) * 0.06;
        return (float) Mth.clamp(
                fog * (editing.experimental().fogFxEnabled ? 1.0 : 0.20)
                        + mist * (editing.experimental().mistEnabled ? 1.0 : 0.20)
                        + groundMist * (editing.experimental().groundMistEnabled ? 1.0 : 0.20),
                0.0,
                1.0
        );
    }

    /**
     * Rain counts regardless of any toggle. Weather particles drop to a small weight when
     * disabled. The wind share is scaled by worldAmbienceWindGustsEnabled, which this screen does
     * not expose. The maximum weights add up to 1.
     */
    private float weatherCost() {
        double rain = normalize(editing.experimental().customRainParticleCap, 64.0, 5000.0) * 0.26
                + normalize(editing.experimental().customRainDensity, 0.0, 20.0) * 0.22;
        double weather = normalize(editing.experimental().weatherParticleCap, 0.0, 6000.0) * (editing.experimental().weatherParticlesEnabled ? 0.22 : 0.04);
        double wind = (normalize(editing.experimental().worldAmbienceWindDensity, 0.0, 4.0) * 0.18
                + normalize(editing.experimental().worldAmbienceImportParticleCap, 0.0, 4096.0) * 0.12)
                * (editing.experimental().worldAmbienceWindGustsEnabled ? 1.0 : 0.2);
        return (float) Mth.clamp(rain + weather + wind, 0.0, 1.0);
    }

    /**
     * Six shares with maxima adding up to 1.44, clamped to 1. Leaf caps are summed against 1024,
     * the two sliders' maxima, and creature caps against 416 = 64 + 256 + 96. An update interval
     * of 1, 2 or 4 adds 0.08, 0.04 or 0.02 to the reflections share. The coloured-light radius is
     * normalised over 8 to 128, so any radius from 128 up gives its full share.
     */
    private float worldFxCost() {
        double leaves = normalize(editing.experimental().passiveLeavesParticleCap + editing.experimental().fallingLeavesParticleCap, 0.0, 1024.0) * 0.28;
        double litter = normalize(editing.experimental().leafLitterParticleCap, 0.0, 4096.0) * 0.26;
        double ambient = normalize(editing.experimental().worldAmbienceBirdCap
                + editing.experimental().worldAmbienceButterflyCap
                + editing.experimental().worldAmbienceTumbleweedCap, 0.0, 416.0) * 0.24;
        double reactive = normalize(editing.experimental().reactiveWaterCellCap, 0.0, 4096.0) * (editing.experimental().reactiveWaterEnabled ? 0.22 : 0.04);
        double reflections = editing.experimental().waterReflectionsEnabled
                ? normalize(editing.experimental().waterReflectionCaptureResolution, 256.0, 1024.0) * 0.14
                + normalize(editing.experimental().waterReflectionRange, 32.0, 160.0) * 0.10
                + (1.0 / Math.max(1, editing.experimental().waterReflectionUpdateInterval)) * 0.08
                : 0.01;
        double coloredLighting = normalize(editing.coloredLight().scanRadius, 8.0, 128.0) * (editing.coloredLight().enabled ? 0.12 : 0.02);
        return (float) Mth.clamp(leaves + litter + ambient + reactive + reflections + coloredLighting, 0.0, 1.0);
    }

    /**
     * Maps value linearly onto 0..1, clamped. A degenerate range gives 0 instead of dividing by
     * zero.
     */
    private static double normalize(double value, double min, double max) {
        if (max <= min) {
            return 0.0;
        }
        return Mth.clamp((value - min) / (max - min), 0.0, 1.0);
    }

    /**
     * Bands are [0, 0.22) Light, [0.22, 0.48) Medium, [0.48, 0.74) Heavy, and Extreme from there
     * up. costColor uses the same thresholds, so both must change together.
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

    /**
     * Lower-cased substring checks in a fixed order. A name containing both "ultra" and "low"
     * takes the ultra colour. A name with none of the four words gets the red fallback.
     */
    private static int presetAccent(ShinePerformancePresetLibrary.Entry preset) {
        String name = preset.name().toLowerCase(Locale.ROOT);
        if (name.contains("ultra")) {
            return 0xFFFFD66B;
        }
        if (name.contains("high")) {
            return 0xFF73D7FF;
        }
        if (name.contains("medium")) {
            return 0xFF5ED9A6;
        }
        if (name.contains("low")) {
            return 0xFFFFB36B;
        }
        return 0xFFFF8A80;
    }

    /**
     * Keeps the RGB bits and replaces the alpha byte. Shift binds tighter than OR, so 0.5 gives
     * round(127.5) = 128, an alpha byte of 0x80.
     */
    private static int alphaColor(int color, float alpha) {
        alpha = Mth.clamp(alpha, 0.0F, 1.0F);
        return (color & 0x00FFFFFF) | Math.round(alpha * 255.0F) << 24;
    }

    /**
     * Text that does not fit is cut so the ellipsis still fits within the width. A width narrower
     * than the ellipsis leaves just "...".
     */
    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    /**
     * Greedy wrapping. It takes the widest prefix that fits, and if text remains, backs up to the
     * last space when that space lies past index 8; otherwise it cuts mid-word. The remainder is
     * trimmed before the next line. Text beyond maxLines is dropped, and null or blank input
     * yields an empty list.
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
            remaining = remaining.substring(Math.min(remaining.length(), line.length())).trim();
        }
        return lines;
    }

    /**
     * Position and colour of one piece of section text, captured in screen space at layout time.
     */
    private record Label(String text, int x, int y, int color) {
    }

    /**
     * Pairs a section with its content-space heading y. Being in content space, it stays valid
     * across scroll changes until the next rebuild.
     */
    private record SectionAnchor(Section section, int contentY) {
    }

    /**
     * Card for one preset. Clicking loads it into the working settings. It is drawn as selected
     * whenever the working settings match this preset, including after manual edits that happen to
     * reproduce it.
     */
    private final class PresetCardButton extends Button {
        private final ShinePerformancePresetLibrary.Entry preset;

        private PresetCardButton(int x, int y, int width, int height, ShinePerformancePresetLibrary.Entry preset) {
            super(x, y, width, height, Component.literal(preset.name()), button -> applyPreset(preset), DEFAULT_NARRATION);
            this.preset = preset;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean selected = isCurrentPreset(preset);
            boolean hovered = isHoveredOrFocused();
            int accent = presetAccent(preset);
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, selected, hovered);
            drawFeatureIcon(guiGraphics, getX() + 13, getY() + getHeight() / 2, accent, selected || hovered ? 0.95F : 0.68F);
            guiGraphics.text(font, trimToWidth(preset.name(), getWidth() - 34), getX() + 28, getY() + 5, selected ? 0xFFFFFFFF : 0xFFE8EDF5, false);
            guiGraphics.text(font, presetTinyLabel(preset), getX() + 28, getY() + 16, selected ? accent : 0xFF9FAAB5, false);
        }

        /**
         * Uses the same keyword order as presetAccent, so a card's colour and caption always come
         * from the same branch.
         */
        private String presetTinyLabel(ShinePerformancePresetLibrary.Entry preset) {
            String name = preset.name().toLowerCase(Locale.ROOT);
            if (name.contains("ultra")) {
                return "visual max";
            }
            if (name.contains("high")) {
                return "rich";
            }
            if (name.contains("medium")) {
                return "balanced";
            }
            if (name.contains("low")) {
                return "lighter";
            }
            return "fastest";
        }
    }

    /**
     * Navigation card for one section. Clicking only sets the scroll target. The highlight follows
     * activeSection on every draw, so it moves while the list eases.
     */
    private final class SectionNavButton extends Button {
        private final Section section;

        private SectionNavButton(int x, int y, int width, int height, Section section) {
            super(x, y, width, height, Component.literal(section.title), button -> scrollToSection(section), DEFAULT_NARRATION);
            this.section = section;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean selected = activeSection() == section;
            boolean hovered = isHoveredOrFocused();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), section.accent, selected, hovered);
            guiGraphics.text(font, (selected ? "> " : "") + section.title, getX() + 10, getY() + 6, selected ? 0xFFFFFFFF : 0xFFBDBDBD, false);
        }
    }

    /**
     * Two-state button whose text and highlight come from the getter on every draw, so it always
     * shows the stored value rather than a cached one.
     */
    private final class ToggleButton extends Button {
        private final String label;
        private final BooleanSupplier getter;
        private final BooleanSupplier available;
        private final int accent;

        private ToggleButton(int x, int y, int width, int height, String label, BooleanSupplier getter, BooleanSupplier available, Runnable onPress, int accent) {
            super(x, y, width, height, Component.literal(label), button -> onPress.run(), DEFAULT_NARRATION);
            this.label = label;
            this.getter = getter;
            this.available = available;
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean on = getter.getAsBoolean();
            boolean available = this.available.getAsBoolean();
            boolean hovered = isHoveredOrFocused();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, on, hovered);
            // An unavailable feature reads "UNAVAILABLE", or "ON (unavailable)" if it is still
            // enabled and can only be switched off.
            String state = available ? (on ? "ON" : "OFF") : (on ? "ON (unavailable)" : "UNAVAILABLE");
            String text = label + ": " + state;
            guiGraphics.centeredText(font, trimToWidth(text, getWidth() - 10), getX() + getWidth() / 2, getY() + 7, available && on ? 0xFFFFFFFF : 0xFFBDBDBD);
        }
    }

    /**
     * Footer button drawn with the shared card look. It is never shown as selected, only hovered.
     */
    private final class ActionButton extends Button {
        private final int accent;

        private ActionButton(int x, int y, int width, int height, Component label, int accent, OnPress onPress) {
            super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = isHoveredOrFocused();
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, hovered);
            guiGraphics.centeredText(font, trimToWidth(getMessage().getString(), getWidth() - 10), getX() + getWidth() / 2, getY() + 6, hovered ? 0xFFFFFFFF : 0xFFE8EDF5);
        }
    }

    /**
     * Slider bound to one setting through getter and setter. The knob position is the normalised
     * stored value. Changes are snapped to step, clamped to the range and written back. The colour
     * and cost word reflect the knob's position within its own range, not the summary cost.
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

        private LabeledSlider(int x, int y, int width, String label, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, String format, Runnable changed) {
            // The starting position comes from the stored value, so the knob opens where the
            // setting actually is.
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
        public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Re-reading the stored value on every draw overrides the raw drag position. A setter
            // that snaps further, like capture resolution, therefore moves the knob to the value
            // actually kept.
            value = normalized(getter.getAsDouble(), min, max);
            updateMessage();
            boolean hovered = isHoveredOrFocused();
            int accent = costColor((float) value);
            renderCardShell(guiGraphics, getX(), getY(), getWidth(), getHeight(), accent, false, hovered);
            int barX = getX() + 8;
            int barY = getY() + getHeight() - 6;
            int barWidth = getWidth() - 16;
            guiGraphics.fill(barX, barY, barX + barWidth, barY + 3, 0xFF05070B);
            guiGraphics.fill(barX, barY, barX + Math.round(barWidth * (float) value), barY + 3, accent);
            guiGraphics.fill(barX + Math.round(barWidth * (float) value) - 1, barY - 3, barX + Math.round(barWidth * (float) value) + 2, barY + 6, 0xFFE8EDF5);
            guiGraphics.text(font, getMessage(), getX() + 8, getY() + 5, 0xFFE8EDF5, false);
            String cost = costLabel((float) value);
            guiGraphics.text(font, cost, getX() + getWidth() - 8 - font.width(cost), getY() + 5, costColor((float) value), false);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // A whole step is added in normalised units. For the capture slider, 256 / (1024 -
                // 256) is one third of the track per press.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // Shows the stored value, not the knob position. Locale.ROOT keeps a dot as the
            // decimal separator.
            setMessage(Component.literal(label + ": " + String.format(Locale.ROOT, format, getter.getAsDouble())));
        }

        @Override
        protected void applyValue() {
            // Maps the knob to the setting's range, rounds to the nearest step, then clamps. For
            // fog density (0 to 20, step 0.05), position 0.4137 gives 8.274, which is 165 steps,
            // about 8.25.
            double value = min + (max - min) * this.value;
            if (step > 0.0) {
                value = Math.round(value / step) * step;
            }
            value = Mth.clamp(value, min, max);
            setter.accept(value);
            // The change callback runs after the setter, so the status flash follows a value that
            // is already stored.
            if (changed != null) {
                changed.run();
            }
            updateMessage();
        }

        /**
         * Same mapping as the outer normalize. It gives 0 for an empty range.
         */
        private static double normalized(double value, double min, double max) {
            if (max <= min) {
                return 0.0;
            }
            return Mth.clamp((value - min) / (max - min), 0.0, 1.0);
        }
    }

    /**
     * Small dialog that writes the working settings to a preset file through the library. Success
     * returns to the config screen with a status message; failure stays open and shows an error.
     */
    private static final class ExportScreen extends FixedScaleScreen {
        private final ShinePerformanceConfigScreen parent;
        private final ShinePerformancePresetLibrary.Settings settings;
        private EditBox nameBox;
        private EditBox descriptionBox;
        private String status = "";

        private ExportScreen(ShinePerformanceConfigScreen parent, ShinePerformancePresetLibrary.Settings settings) {
            super(Component.literal("Export Performance Preset"));
            this.parent = parent;
            this.settings = settings;
        }

        @Override
        protected void init() {
            applyFixedScaleDimensions();
            int panelWidth = Math.min(420, width - 40);
            int x = (width - panelWidth) / 2;
            int y = Math.max(58, height / 2 - 70);
            nameBox = addRenderableWidget(new EditBox(font, x, y + 18, panelWidth, 20, Component.literal("Preset name")));
            nameBox.setMaxLength(64);
            nameBox.setValue("My Performance Preset");
            descriptionBox = addRenderableWidget(new EditBox(font, x, y + 58, panelWidth, 20, Component.literal("Description")));
            descriptionBox.setMaxLength(140);
            int half = (panelWidth - 8) / 2;
            addRenderableWidget(Button.builder(Component.literal("Export"), button -> export()).bounds(x, y + 94, half, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> Minecraft.getInstance().gui.setScreen(parent)).bounds(x + half + 8, y + 94, half, 20).build());
            setInitialFocus(nameBox);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Field captions sit 10 pixels above each box, and an error message appears below the
            // buttons.
            super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            guiGraphics.centeredText(font, title, width / 2, 22, 0xFFFFFFFF);
            guiGraphics.text(font, "Name", nameBox.getX(), nameBox.getY() - 10, 0xFFBDBDBD, false);
            guiGraphics.text(font, "Description", descriptionBox.getX(), descriptionBox.getY() - 10, 0xFFBDBDBD, false);
            if (!status.isBlank()) {
                guiGraphics.centeredText(font, status, width / 2, descriptionBox.getY() + 54, 0xFFAAFFAA);
            }
        }

        @Override
        public void onClose() {
            Minecraft.getInstance().gui.setScreen(parent);
        }

        private void export() {
            try {
                // The library builds the file from the settings and both text fields and returns
                // the written path. Only its file name is shown.
                Path path = ShinePerformancePresetLibrary.export(settings, nameBox.getValue(), descriptionBox.getValue());
                // The parent's status fields are set directly, so the message appears for 90
                // passes without triggering the sparkle burst that flashStatus would start.
                parent.status = "Exported " + path.getFileName();
                parent.statusTicks = 90;
                Minecraft.getInstance().gui.setScreen(parent);
            } catch (IOException exception) {
                // On an I/O failure the dialog stays open with the entered text, so export can be
                // retried.
                status = "Export failed";
            }
        }
    }
}

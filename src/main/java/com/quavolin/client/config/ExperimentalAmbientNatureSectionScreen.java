/*
 * Builds one of five settings pages for ambient nature effects, picked by the Section that a
 * static factory passes in. Each layout pass clears the old widgets and button references, then
 * builds that section's toggles, sliders, sub-editor buttons or optics cards, adds a footer, and
 * relabels the toggles. Toggles and sliders write straight into the shared `editing` config and
 * then hand it to ExperimentalConfigManager.preview. Reset copies the section's fields back from
 * `defaults` and runs the layout again. Hover descriptions come from a list that pairs widgets
 * with text, drawn under the subtitle each frame, and sub-editors are built with this screen as
 * their parent.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
import net.minecraft.util.Mth;

/**
 * Focused editors for the ambient nature controls. Passive leaves are configured in their own screen.
 */
public final class ExperimentalAmbientNatureSectionScreen extends FixedScaleScreen {
    /**
     * Horizontal inset on both sides; each section reserves `width - MARGIN * 2` for its
     * three-column grid.
     */
    private static final int MARGIN = 26;
    private static final int GAP = 10;
    private static final int ROW_GAP = 26;

    /**
     * Screen restored by onClose; for the Light Rays page built from the optics card this is the
     * Light & Optics page.
     */
    private final Screen parent;
    /**
     * Config being edited in place; every toggle and slider mutates it directly, and the same
     * instance is passed on to every sub-editor.
     */
    private final ExperimentalConfig editing;
    /**
     * Source of values for resetSection; it is only read here, never written.
     */
    private final ExperimentalConfig defaults;
    private final Section section;
    /**
     * Widgets that carry hover text, in insertion order; hoverDescription returns the first one
     * under the cursor, so overlapping bounds favor the earlier entry.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    /**
     * Toggle and editor buttons kept so refreshLabels can rewrite their ON/OFF text; only the ones
     * the current section builds are non-null after init.
     */
    private Button masterButton;
    private Button lightRaysButton;
    private Button underwaterRaysButton;
    private Button passiveLeavesButton;
    private Button leafGustsButton;
    private Button fallingLeavesButton;
    private Button pollenButton;
    private Button firefliesButton;
    private Button birdsButton;
    private Button butterfliesButton;
    private Button vulturesButton;
    private Button geeseButton;
    private Button jellyfishButton;
    private Button tumbleweedsButton;

    /**
     * Private so that screens are only made through the factories, each fixing one Section for the
     * life of the screen.
     */
    private ExperimentalAmbientNatureSectionScreen(Screen parent, ExperimentalConfig editing,
            ExperimentalConfig defaults, Section section) {
        super(Component.literal(section.title));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
        this.section = section;
    }

    /**
     * Factories differ only in the Section they bind; the parent is what onClose returns to.
     */
    public static Screen createGeneral(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalAmbientNatureSectionScreen(parent, editing, defaults, Section.GENERAL);
    }

    public static Screen createLightAndOptics(Screen parent, ExperimentalConfig editing,
            ExperimentalConfig defaults) {
        return new ExperimentalAmbientNatureSectionScreen(parent, editing, defaults, Section.LIGHT_AND_OPTICS);
    }

    public static Screen createLightRays(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalAmbientNatureSectionScreen(parent, editing, defaults, Section.LIGHT_RAYS);
    }

    public static Screen createFoliageAndMotes(Screen parent, ExperimentalConfig editing,
            ExperimentalConfig defaults) {
        return new ExperimentalAmbientNatureSectionScreen(parent, editing, defaults, Section.FOLIAGE_AND_MOTES);
    }

    public static Screen createWildlife(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalAmbientNatureSectionScreen(parent, editing, defaults, Section.WILDLIFE);
    }

    @Override
    protected void init() {
        // init can run again on resize and after a reset, so the old widgets, hover list and
        // button references are dropped before rebuilding; otherwise widgets and hover entries
        // would pile up.
        applyFixedScaleDimensions();
        clearWidgets();
        describedWidgets.clear();
        // Nulling the references lets refreshLabels skip buttons from another section, since
        // setMessage ignores null.
        clearButtonReferences();
        switch (section) {
            case GENERAL -> initGeneral();
            case LIGHT_AND_OPTICS -> initLightAndOptics();
            case LIGHT_RAYS -> initLightRays();
            case FOLIAGE_AND_MOTES -> initFoliageAndMotes();
            case WILDLIFE -> initWildlife();
        }
        // Footer goes last so the section's own widgets come first in the widget order, and labels
        // are set last because toggles are built with empty text.
        addFooter();
        refreshLabels();
    }

    private void initGeneral() {
        // Three-column grid: for width 400, full = 348 and column = (348 - 20) / 3 = 109. The
        // third column starts at 26 + 119 * 2 = 264 and gets 400 - 26 - 264 = 110, so its right
        // edge meets the margin whatever the rounding.
        int full = width - MARGIN * 2;
        int column = (full - GAP * 2) / 3;
        int y = 68;
        masterButton = addToggle(MARGIN, y, full, "Master switch for the shared ambient nature particle group.",
                () -> editing.worldAmbienceImportEnabled = !editing.worldAmbienceImportEnabled);
        y += 34;
        addSlider(MARGIN, y, column, "Intensity", 0.0, 2.0, 0.05,
                () -> editing.worldAmbienceImportIntensity,
                value -> editing.worldAmbienceImportIntensity = value, "%.2f",
                "Shared alpha multiplier for ambient nature candidates.");
        // The slider yields a double; it is rounded back to an int for the cap field, and its "%d"
        // format goes through formatValue's integer branch.
        addSlider(MARGIN + column + GAP, y, column, "General Particle Cap", 0.0, 4096.0, 1.0,
                () -> editing.worldAmbienceImportParticleCap,
                value -> editing.worldAmbienceImportParticleCap = (int) Math.round(value), "%d",
                "Hard active cap for general ambient particles such as wind, fireflies, and pollen. Nearby and distant light rays use separate caps.");
        // Right-hand width is computed from the remaining space instead of `column`, so any
        // leftover pixels from the integer division land here.
        addSlider(MARGIN + (column + GAP) * 2, y, width - MARGIN - (MARGIN + (column + GAP) * 2), "Spawn Range", 8.0, 96.0, 1.0,
                () -> editing.worldAmbienceImportSpawnRange,
                value -> editing.worldAmbienceImportSpawnRange = value, "%.0f",
                "Maximum range around the player used by ambient candidate samplers.");
    }

    private void initLightAndOptics() {
        int full = width - MARGIN * 2;
        int gap = 12;
        int column = (full - gap * 2) / 3;
        int y = 70;
        // Card height is clamped to 72..112: at height 240 it gets min(112, 240 - 118 = 122) =
        // 112, and at height 180 the 62 left over is raised to 72.
        int cardHeight = Math.min(112, Math.max(72, height - y - 48));
        // Each card reads its enabled flag live through a supplier and builds its target screen
        // only when clicked, unlike addEditorButton, which builds the target during layout.
        addOpticsCard("Light Rays", "Nearby leaf-side sun rays, shape, placement, and underwater behavior.",
                MARGIN, y, column, cardHeight, 0xFFFFD66B, () -> editing.worldAmbienceLightRaysEnabled,
                () -> open(createLightRays(this, editing, defaults)));
        addOpticsCard("Distant Light Rays", "Large world-anchored ray fields rendered across the landscape.",
                MARGIN + column + gap, y, column, cardHeight, 0xFF8EDBFF,
                () -> editing.worldAmbienceDistantLightRaysEnabled,
                () -> open(ExperimentalDistantLightRaysConfigScreen.create(this, editing, defaults)));
        addOpticsCard("Sun Lens Flare", "Screen-space sun halos, ghosts, streaks, color, and placement.",
                MARGIN + (column + gap) * 2, y, width - MARGIN - (MARGIN + (column + gap) * 2), cardHeight, 0xFFFFA86B,
                () -> editing.worldAmbienceLensFlareEnabled,
                () -> open(ExperimentalLensFlareConfigScreen.create(this, editing, defaults)));
    }

    private void initLightRays() {
        int full = width - MARGIN * 2;
        int column = (full - GAP * 2) / 3;
        int y = 68;
        lightRaysButton = addToggle(MARGIN, y, full,
                "World-space sun-ray streaks sampled near leaves and lit block edges.",
                () -> editing.worldAmbienceLightRaysEnabled = !editing.worldAmbienceLightRaysEnabled);
        y += ROW_GAP;
        // Underwater toggle takes one column on the row below the full-width master light-rays
        // toggle.
        underwaterRaysButton = addToggle(MARGIN, y, column,
                "Allow rays to descend from water surfaces while the player is underwater.",
                () -> editing.worldAmbienceLightRaysUnderwaterEnabled =
                        !editing.worldAmbienceLightRaysUnderwaterEnabled);
        y += 34;

        // Three columns share the starting y, and each keeps its own running y (sourceY, textureY,
        // lifeY) so the columns stack independently by ROW_GAP.
        int sourceY = y;
        addSlider(MARGIN, sourceY, column, "Ray Density", 0.0, 4.0, 0.05,
                () -> editing.worldAmbienceLightRayDensity, value -> editing.worldAmbienceLightRayDensity = value,
                "%.2f", "How often nearby leaf-side rays are attempted.");
        sourceY += ROW_GAP;
        addSlider(MARGIN, sourceY, column, "Ray Size", 0.1, 16.0, 0.1,
                () -> editing.worldAmbienceLightRaySize, value -> editing.worldAmbienceLightRaySize = value,
                "%.1f", "Base height for the nearby ray texture.");
        sourceY += ROW_GAP;
        addSlider(MARGIN, sourceY, column, "Ray Length", 0.25, 3.0, 0.05,
                () -> editing.worldAmbienceLightRayLength, value -> editing.worldAmbienceLightRayLength = value,
                "%.2fx", "Length multiplier for nearby light-ray streaks.");

        // Middle column holds texture stretch and offset sliders; offsets use "%+.1f" so positive
        // values show an explicit sign.
        int textureX = MARGIN + column + GAP;
        int textureY = y;
        addSlider(textureX, textureY, column, "Ray X Stretch", 0.25, 8.0, 0.05,
                () -> editing.worldAmbienceLightRayXStretch, value -> editing.worldAmbienceLightRayXStretch = value,
                "%.2fx", "Horizontal texture stretch after ray length is calculated.");
        textureY += ROW_GAP;
        addSlider(textureX, textureY, column, "Ray Y Stretch", 0.25, 8.0, 0.05,
                () -> editing.worldAmbienceLightRayYStretch, value -> editing.worldAmbienceLightRayYStretch = value,
                "%.2fx", "Vertical texture stretch for thicker or thinner rays.");
        textureY += ROW_GAP;
        addSlider(textureX, textureY, column, "Ray X Offset", -16.0, 16.0, 0.1,
                () -> editing.worldAmbienceLightRayXOffset, value -> editing.worldAmbienceLightRayXOffset = value,
                "%+.1f", "Moves leaf-side rays along their long axis. Negative pulls them toward the source leaves; positive moves them away.");
        textureY += ROW_GAP;
        addSlider(textureX, textureY, column, "Ray Y Offset", -16.0, 16.0, 0.1,
                () -> editing.worldAmbienceLightRayYOffset, value -> editing.worldAmbienceLightRayYOffset = value,
                "%+.1f", "Moves leaf-side rays vertically in world space without changing underwater or distant rays.");

        // Last column's width is again measured to the right margin, not `column`.
        int lifeX = MARGIN + (column + GAP) * 2;
        int lifeY = y;
        addSlider(lifeX, lifeY, width - MARGIN - lifeX, "Ray Cap", 0.0, 128.0, 1.0,
                () -> editing.worldAmbienceLightRayCap,
                value -> editing.worldAmbienceLightRayCap = (int) Math.round(value), "%d",
                "Maximum active nearby and underwater light rays. This is independent of both the General Particle Cap and Distant Ray Cap.");
        lifeY += ROW_GAP;
        addSlider(lifeX, lifeY, width - MARGIN - lifeX, "Ray Lifetime", 0.5, 30.0, 0.1,
                () -> editing.worldAmbienceLightRayLifetimeSeconds,
                value -> editing.worldAmbienceLightRayLifetimeSeconds = value, "%.1fs",
                "How long each newly spawned nearby or underwater light ray remains visible.");
        lifeY += ROW_GAP;
        addSlider(lifeX, lifeY, width - MARGIN - lifeX, "Underwater Freq", 0.0, 8.0, 0.05,
                () -> editing.worldAmbienceLightRayUnderwaterFrequency,
                value -> editing.worldAmbienceLightRayUnderwaterFrequency = value, "%.2fx",
                "How often rays appear from water surfaces while underwater.");
    }

    private void initFoliageAndMotes() {
        int full = width - MARGIN * 2;
        int column = (full - GAP * 2) / 3;
        int y = 68;

        // Each sub-editor screen is built here during layout with this screen as parent, so every
        // init makes fresh instances; the button only switches to the one it holds.
        passiveLeavesButton = addEditorButton(MARGIN, y, column,
                "Continuously windblown leaves released from exposed foliage.",
                ExperimentalPassiveLeavesConfigScreen.create(this, editing, defaults));
        leafGustsButton = addEditorButton(MARGIN + column + GAP, y, column,
                "Random grouped high-speed leaf and wind bursts.",
                ExperimentalLeafGustBurstConfigScreen.create(this, editing, defaults));
        fallingLeavesButton = addEditorButton(MARGIN + (column + GAP) * 2, y,
                width - MARGIN - (MARGIN + (column + GAP) * 2), "Leaves that fall, settle, and float on water.",
                ExperimentalFallingLeavesConfigScreen.create(this, editing, defaults));
        y += ROW_GAP;

        pollenButton = addEditorButton(MARGIN, y, column,
                "Daytime one-pixel pollen with wind and biome controls.",
                ExperimentalPollenConfigScreen.create(this, editing, defaults));
        // Fireflies is a plain toggle on the editor-button row; its settings are the sliders
        // below, which are also the only fields resetSection restores for this page.
        firefliesButton = addToggle(MARGIN + column + GAP, y, column,
                "Warm firefly glow particles during Overworld night.",
                () -> editing.worldAmbienceFirefliesEnabled = !editing.worldAmbienceFirefliesEnabled);
        y += 34;

        // All three firefly rows share the same column x positions, with the last column stretched
        // to the margin.
        addSlider(MARGIN, y, column, "Firefly Density", 0.0, 4.0, 0.05,
                () -> editing.worldAmbienceFireflyDensity, value -> editing.worldAmbienceFireflyDensity = value,
                "%.2f", "Night firefly spawn multiplier.");
        addSlider(MARGIN + column + GAP, y, column, "Firefly Size", 0.1, 16.0, 0.05,
                () -> editing.worldAmbienceFireflySize, value -> editing.worldAmbienceFireflySize = value,
                "%.2f", "Base firefly sprite size.");
        addSlider(MARGIN + (column + GAP) * 2, y, width - MARGIN - (MARGIN + (column + GAP) * 2), "Firefly Hue", 0.0, 360.0, 1.0,
                () -> editing.worldAmbienceFireflyHue, value -> editing.worldAmbienceFireflyHue = value,
                "%.0f", "Firefly glow hue tint.");
        y += ROW_GAP;

        addSlider(MARGIN, y, column, "Firefly Sat", 0.0, 1.0, 0.01,
                () -> editing.worldAmbienceFireflySaturation, value -> editing.worldAmbienceFireflySaturation = value,
                "%.2f", "Firefly glow saturation.");
        addSlider(MARGIN + column + GAP, y, column, "Firefly Bright", 0.0, 4.0, 0.05,
                () -> editing.worldAmbienceFireflyBrightness, value -> editing.worldAmbienceFireflyBrightness = value,
                "%.2f", "Firefly brightness multiplier.");
        addSlider(MARGIN + (column + GAP) * 2, y, width - MARGIN - (MARGIN + (column + GAP) * 2), "Firefly Alpha", 0.0, 2.0, 0.05,
                () -> editing.worldAmbienceFireflyAlpha, value -> editing.worldAmbienceFireflyAlpha = value,
                "%.2f", "Firefly opacity before flicker.");
    }

    private void initWildlife() {
        int full = width - MARGIN * 2;
        int column = (full - GAP * 2) / 3;
        int y = 72;
        // Wildlife has only sub-editor buttons, with no sliders and no reset, matching its
        // back-only footer.
        birdsButton = addEditorButton(MARGIN, y, column,
                "Ground birds with flocking, calls, flight, and landing.",
                ExperimentalBirdConfigScreen.create(this, editing, defaults));
        butterfliesButton = addEditorButton(MARGIN + column + GAP, y, column,
                "Animated butterflies with per-biome movement controls.",
                ExperimentalButterflyConfigScreen.create(this, editing, defaults));
        vulturesButton = addEditorButton(MARGIN + (column + GAP) * 2, y, width - MARGIN - (MARGIN + (column + GAP) * 2),
                "Circling desert vultures with hinged wings.",
                ExperimentalVultureConfigScreen.create(this, editing, defaults));
        // Rows here are 38 apart instead of ROW_GAP, leaving more room between the two rows of
        // buttons.
        y += 38;
        geeseButton = addEditorButton(MARGIN, y, column,
                "Overhead goose flocks with V-formation controls.",
                ExperimentalGooseFlockConfigScreen.create(this, editing, defaults));
        jellyfishButton = addEditorButton(MARGIN + column + GAP, y, column,
                "Emissive jellyfish in deep ocean water.",
                ExperimentalJellyfishConfigScreen.create(this, editing, defaults));
        tumbleweedsButton = addEditorButton(MARGIN + (column + GAP) * 2, y, width - MARGIN - (MARGIN + (column + GAP) * 2),
                "Rolling dry-biome tumbleweeds.",
                ExperimentalTumbleweedConfigScreen.create(this, editing, defaults));
    }

    /**
     * Toggle buttons start with empty text; the click handler flips the field, then relabels and
     * previews in that order so the label and preview both see the new value.
     */
    private Button addToggle(int x, int y, int width, String description, Runnable toggle) {
        return addDescribedWidget(Button.builder(Component.empty(), button -> {
            toggle.run();
            refreshLabels();
            applyPreview();
        }).bounds(x, y, width, 20).build(), description);
    }

    /**
     * Plain launcher for an already-built screen; its ON/OFF label comes from refreshLabels, not
     * from the target.
     */
    private Button addEditorButton(int x, int y, int width, String description, Screen target) {
        return addDescribedWidget(Button.builder(Component.empty(), button -> open(target))
                .bounds(x, y, width, 20).build(), description);
    }

    /**
     * Optics cards go through addRenderableWidget, not addDescribedWidget, so they give no hover
     * line; they draw their own description inside the card.
     */
    private void addOpticsCard(String title, String description, int x, int y, int width, int height, int accent,
            BooleanSupplier enabled, Runnable action) {
        addRenderableWidget(new OpticsCardButton(x, y, width, height, title, description, accent, enabled, action));
    }

    private void addFooter() {
        int full = width - MARGIN * 2;
        int y = height - 30;
        // Wildlife and Light & Optics only launch other editors, so they get a single centered
        // back button at most 220 wide instead of the reset/back pair.
        if (section == Section.WILDLIFE || section == Section.LIGHT_AND_OPTICS) {
            int singleWidth = Math.min(220, full / 2);
            addRenderableWidget(Button.builder(Component.literal("Back to Ambient Nature"), button -> onClose())
                    .bounds((this.width - singleWidth) / 2, y, singleWidth, 20).build());
            return;
        }
        // Local `width` shadows the screen field; it is each of two equal halves split by GAP,
        // while `this.width` above is the screen width.
        int width = (full - GAP) / 2;
        String resetLabel = section == Section.LIGHT_RAYS ? "Reset Light Rays" : "Reset Visible Controls";
        String backLabel = section == Section.LIGHT_RAYS ? "Back to Light & Optics" : "Back to Ambient Nature";
        addRenderableWidget(Button.builder(Component.literal(resetLabel), button -> resetSection())
                .bounds(MARGIN, y, width, 20).build());
        addRenderableWidget(Button.builder(Component.literal(backLabel), button -> onClose())
                .bounds(MARGIN + width + GAP, y, width, 20).build());
    }

    /**
     * Copies defaults only for fields edited directly on this page; settings owned by sub-editors
     * (leaves, pollen, wildlife, optics cards) are left untouched.
     */
    private void resetSection() {
        switch (section) {
            case GENERAL -> {
                editing.worldAmbienceImportEnabled = defaults.worldAmbienceImportEnabled;
                editing.worldAmbienceImportIntensity = defaults.worldAmbienceImportIntensity;
                editing.worldAmbienceImportParticleCap = defaults.worldAmbienceImportParticleCap;
                editing.worldAmbienceImportSpawnRange = defaults.worldAmbienceImportSpawnRange;
            }
            case LIGHT_RAYS -> {
                editing.worldAmbienceLightRaysEnabled = defaults.worldAmbienceLightRaysEnabled;
                editing.worldAmbienceLightRaysUnderwaterEnabled = defaults.worldAmbienceLightRaysUnderwaterEnabled;
                editing.worldAmbienceLightRayDensity = defaults.worldAmbienceLightRayDensity;
                editing.worldAmbienceLightRaySize = defaults.worldAmbienceLightRaySize;
                editing.worldAmbienceLightRayLength = defaults.worldAmbienceLightRayLength;
                editing.worldAmbienceLightRayCap = defaults.worldAmbienceLightRayCap;
                editing.worldAmbienceLightRayLifetimeSeconds = defaults.worldAmbienceLightRayLifetimeSeconds;
                editing.worldAmbienceLightRayXStretch = defaults.worldAmbienceLightRayXStretch;
                editing.worldAmbienceLightRayYStretch = defaults.worldAmbienceLightRayYStretch;
                editing.worldAmbienceLightRayXOffset = defaults.worldAmbienceLightRayXOffset;
                editing.worldAmbienceLightRayYOffset = defaults.worldAmbienceLightRayYOffset;
                editing.worldAmbienceLightRayUnderwaterFrequency = defaults.worldAmbienceLightRayUnderwaterFrequency;
            }
            case FOLIAGE_AND_MOTES -> {
                editing.worldAmbienceFirefliesEnabled = defaults.worldAmbienceFirefliesEnabled;
                editing.worldAmbienceFireflyDensity = defaults.worldAmbienceFireflyDensity;
                editing.worldAmbienceFireflySize = defaults.worldAmbienceFireflySize;
                editing.worldAmbienceFireflyHue = defaults.worldAmbienceFireflyHue;
                editing.worldAmbienceFireflySaturation = defaults.worldAmbienceFireflySaturation;
                editing.worldAmbienceFireflyBrightness = defaults.worldAmbienceFireflyBrightness;
                editing.worldAmbienceFireflyAlpha = defaults.worldAmbienceFireflyAlpha;
            }
            // Wildlife and Light & Optics have nothing to reset, and their footer offers no reset
            // button.
            default -> {}
        }
        // Preview is sent before init rebuilds the widgets, so the rebuilt toggles and sliders
        // read the restored values.
        applyPreview();
        init();
    }

    /**
     * Sets every known button's text from its config flag; buttons not built for this section are
     * null and skipped.
     */
    private void refreshLabels() {
        setMessage(masterButton, editing.worldAmbienceImportEnabled, "Ambient Nature");
        setMessage(lightRaysButton, editing.worldAmbienceLightRaysEnabled, "Light Rays");
        setMessage(underwaterRaysButton, editing.worldAmbienceLightRaysUnderwaterEnabled, "Underwater Rays");
        setMessage(passiveLeavesButton, editing.passiveLeavesEnabled, "Passive Leaves...");
        setMessage(leafGustsButton, editing.leafGustBurstsEnabled, "Leaf Gusts...");
        setMessage(fallingLeavesButton, editing.fallingLeavesEnabled, "Falling Leaves...");
        setMessage(pollenButton, editing.worldAmbiencePollenEnabled, "Pollen...");
        setMessage(firefliesButton, editing.worldAmbienceFirefliesEnabled, "Fireflies");
        setMessage(birdsButton, editing.worldAmbienceBirdsEnabled, "Birds...");
        setMessage(butterfliesButton, editing.worldAmbienceButterfliesEnabled, "Butterflies...");
        setMessage(vulturesButton, editing.worldAmbienceVulturesEnabled, "Vultures...");
        setMessage(geeseButton, editing.worldAmbienceGooseFlocksEnabled, "Geese...");
        setMessage(jellyfishButton, editing.jellyfishEnabled, "Jellyfish...");
        setMessage(tumbleweedsButton, editing.worldAmbienceTumbleweedsEnabled, "Tumbleweeds...");
    }

    /**
     * Label suffix is " ON" or " OFF", for example "Fireflies OFF".
     */
    private void setMessage(Button button, boolean enabled, String label) {
        if (button != null) {
            button.setMessage(Component.literal(label + (enabled ? " ON" : " OFF")));
        }
    }

    /**
     * Clears references from the last layout so stale buttons removed by clearWidgets are not
     * relabeled.
     */
    private void clearButtonReferences() {
        masterButton = null;
        lightRaysButton = null;
        underwaterRaysButton = null;
        passiveLeavesButton = null;
        leafGustsButton = null;
        fallingLeavesButton = null;
        pollenButton = null;
        firefliesButton = null;
        birdsButton = null;
        butterfliesButton = null;
        vulturesButton = null;
        geeseButton = null;
        jellyfishButton = null;
        tumbleweedsButton = null;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        // Title sits at y 18, subtitle at 33, and the hover line at 49, above the first widget row
        // that starts near y 68.
        guiGraphics.centeredText(font, section.title, width / 2, 18, 0xFFFFFFFF);
        guiGraphics.centeredText(font, section.subtitle, width / 2, 33, 0xFFBDBDBD);
        // Empty when nothing described is hovered, so no third line is drawn; long text is cut to
        // the screen width minus 50.
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            guiGraphics.centeredText(font, trimToWidth(description, width - 50), width / 2, 49, 0xFF9FAAB5);
        }
    }

    @Override
    public void onClose() {
        // Going back just switches to the parent screen; the edits already live in `editing`.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Switches screens without any check on the target; callers always pass a screen built here or
     * by a factory.
     */
    private void open(Screen screen) {
        Minecraft.getInstance().gui.setScreen(screen);
    }

    /**
     * Binds a slider to one config field through the getter and setter, formatting its label value
     * with the format string.
     */
    private void addSlider(int x, int y, int width, String label, double min, double max, double step,
            DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter, setter,
                value -> formatValue(format, value)), description);
    }

    /**
     * "%d" needs an integral argument, and String.format throws for a double, so that format is
     * rounded to int first; Locale.ROOT keeps the decimal point as '.' in any locale.
     */
    private static String formatValue(String format, double value) {
        if ("%d".equals(format)) {
            return String.format(Locale.ROOT, "%d", (int) Math.round(value));
        }
        return String.format(Locale.ROOT, format, value);
    }

    /**
     * Every change path (toggle click, slider drag, reset) ends here, passing the whole edited
     * config on.
     */
    private void applyPreview() {
        ExperimentalConfigManager.preview(editing);
    }

    /**
     * Records the hover text and registers the widget, returning it so callers can keep a typed
     * reference.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Uses a half-open hit test: a 20-high widget at y 68 matches mouseY 68 through 87; hidden
     * widgets are skipped.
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

    /**
     * Fits text into `width` pixels, reserving room for "..." before cutting, so the result with
     * the ellipsis still fits.
     */
    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        // Math.max guards widths smaller than the ellipsis itself, which would otherwise give a
        // negative cut width.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    /**
     * Greedy word wrap into at most maxLines lines of `width` pixels; leftover text marks the last
     * line with an ellipsis.
     */
    private List<String> wrap(String text, int width, int maxLines) {
        List<String> lines = new ArrayList<>();
        String remaining = text;
        while (!remaining.isBlank() && lines.size() < maxLines) {
            String line = font.plainSubstrByWidth(remaining, width);
            // A blank cut means not even one character fits, so the loop stops.
            if (line.isBlank()) {
                break;
            }
            // When the line was cut short, it backs up to the last space so words stay whole; with
            // no space past index 0 it keeps the hard cut mid-word.
            if (line.length() < remaining.length()) {
                int split = line.lastIndexOf(' ');
                if (split > 0) {
                    line = line.substring(0, split);
                }
            }
            lines.add(line.strip());
            // Drops the consumed part, measured before strip, so spaces at the cut are skipped at
            // the start of the next line.
            remaining = remaining.substring(Math.min(remaining.length(), line.length())).stripLeading();
        }
        // Text left over after maxLines lines gets "..." on the last line, trimmed again so it
        // still fits.
        if (!remaining.isBlank() && !lines.isEmpty()) {
            int last = lines.size() - 1;
            lines.set(last, trimToWidth(lines.get(last) + "...", width));
        }
        return lines;
    }

    /**
     * Scales only the alpha byte of an ARGB color: 0xFF source alpha with 0.85 gives round(216.75)
     * = 217, and with 0.22 gives 56; RGB bits are kept.
     */
    private static int alphaColor(int color, float alpha) {
        int sourceAlpha = color >>> 24;
        // Both the factor and the result are clamped, so out-of-range alpha values cannot overflow
        // into the color bits.
        int resolvedAlpha = Mth.clamp(Math.round(sourceAlpha * Mth.clamp(alpha, 0.0F, 1.0F)), 0, 255);
        return (resolvedAlpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Picks which layout, reset set and footer a screen uses; the title is both the screen's
     * Component and the drawn header.
     */
    private enum Section {
        GENERAL("General Ambience", "Shared intensity and range, plus the general-particle budget"),
        LIGHT_AND_OPTICS("Light & Optics", "Choose a focused light and optics editor"),
        LIGHT_RAYS("Light Rays", "Nearby leaf rays and underwater ray controls"),
        FOLIAGE_AND_MOTES("Foliage & Motes", "Leaves, gusts, pollen, and firefly controls"),
        WILDLIFE("Ambient Wildlife", "Birds, butterflies, vultures, geese, jellyfish, and tumbleweeds");

        private final String title;
        private final String subtitle;

        Section(String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    /**
     * Pairs a widget with its hover text for hoverDescription.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {}

    /**
     * Large clickable card drawn entirely by extractContents; its button message is the title,
     * while drawing uses cardTitle.
     */
    private final class OpticsCardButton extends Button {
        private final String cardTitle;
        private final String description;
        private final int accent;
        private final BooleanSupplier enabled;

        private OpticsCardButton(int x, int y, int width, int height, String title, String description, int accent,
                BooleanSupplier enabled, Runnable action) {
            super(x, y, width, height, Component.literal(title), button -> action.run(), DEFAULT_NARRATION);
            this.cardTitle = title;
            this.description = description;
            this.accent = accent;
            this.enabled = enabled;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // The enabled state is read each frame, so the badge and accent bar follow changes
            // made in sub-editors.
            boolean active = enabled.getAsBoolean();
            boolean hovered = isHoveredOrFocused();
            int left = getX();
            int top = getY();
            int right = left + getWidth();
            int bottom = top + getHeight();

            guiGraphics.fill(left, top, right, bottom, hovered ? 0xF01A2430 : 0xE0111722);
            guiGraphics.fill(left, top, left + 4, bottom, alphaColor(accent, active ? 0.90F : 0.38F));
            guiGraphics.fill(left, top, right, top + 1, hovered ? 0xAAE4EEFF : 0x553D4856);
            guiGraphics.fill(left, bottom - 1, right, bottom, 0x66313B48);
            guiGraphics.fill(right - 1, top, right, bottom, 0x44313B48);

            // Status badge is 31 wide, 10 in from the right edge; the title is trimmed so it ends
            // 8 pixels before the badge.
            int badgeWidth = 31;
            int badgeLeft = right - badgeWidth - 10;
            int badgeTop = top + 10;
            int statusColor = active ? accent : 0xFF69737E;
            guiGraphics.fill(badgeLeft, badgeTop, badgeLeft + badgeWidth, badgeTop + 14,
                    alphaColor(statusColor, 0.22F));
            guiGraphics.fill(badgeLeft, badgeTop, badgeLeft + 2, badgeTop + 14,
                    alphaColor(statusColor, 0.85F));
            guiGraphics.centeredText(font, active ? "ON" : "OFF", badgeLeft + badgeWidth / 2, badgeTop + 3,
                    active ? 0xFFFFFFFF : 0xFFADB5BD);

            int textLeft = left + 15;
            guiGraphics.text(font, trimToWidth(cardTitle, badgeLeft - textLeft - 8),
                    textLeft, top + 13, hovered ? 0xFFFFFFFF : 0xFFE8EDF5, false);
            // Description starts under the title at 12-pixel steps, wrapped to the card width
            // minus 30 and capped at three lines.
            int textY = top + 37;
            for (String line : wrap(description, getWidth() - 30, 3)) {
                // Stops before a line would cross 7 pixels above the bottom edge, so short cards
                // show fewer lines.
                if (textY + font.lineHeight > bottom - 7) {
                    break;
                }
                guiGraphics.text(font, line, textLeft, textY, 0xFF9FAAB5, false);
                textY += 12;
            }
        }
    }

    /**
     * Slider that maps its 0..1 position to min..max, snaps to step, and writes through the
     * setter; the config field stays the source of truth.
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
            // Starts at position 0 with empty text; syncFromValue then sets the real position and
            // label from the config field.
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
            // Re-reads the field every frame so values changed elsewhere, such as by a reset, show
            // without rebuilding.
            syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        /**
         * Field values outside min..max are clamped for display only and are not written back;
         * position = (current - min) / (max - min).
         */
        private void syncFromValue() {
            double current = Math.max(min, Math.min(max, getter.getAsDouble()));
            this.value = (current - min) / (max - min);
            updateMessage();
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // Adds one step in normalized units: for Ray Cap (0..128, step 1) that is 1/128 of
                // the track.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        /**
         * Label shows the snapped value: Ray Density at position 0.512 is 2.048, which divides by
         * 0.05 to 40.96, rounds to 41 and shows "2.05".
         */
        @Override
        protected void updateMessage() {
            double resolved = min + this.value * (max - min);
            // Snapping uses multiples of step from zero, not from min, then clamps, so the
            // endpoints stay reachable.
            resolved = Math.round(resolved / step) * step;
            setMessage(label.copy().append(": ").append(formatter.apply(Math.max(min, Math.min(max, resolved)))));
        }

        /**
         * Writes the same snapped, clamped value the label shows, then previews the edited config.
         */
        @Override
        protected void applyValue() {
            double resolved = min + this.value * (max - min);
            resolved = Math.round(resolved / step) * step;
            setter.accept(Math.max(min, Math.min(max, resolved)));
            applyPreview();
        }
    }
}

/*
 * Builds a settings screen for one of five ground-litter kinds (branch, pebble, beach pebble,
 * shell, petal), picked by a Target passed to a static factory. Each toggle and slider reads and
 * writes the matching field of the shared editing config through per-target switch accessors, and
 * every change calls ExperimentalConfigManager.preview on that same object so the effect shows at
 * once. init lays out a full-width toggle row (two for kinds with a biome restriction), then three
 * columns of sliders and a Reset/Back row, and records a description for each control so hovering
 * shows help text under the subtitle. Sliders re-read their config value on every render, so a
 * reset is reflected without rebuilding widgets, and Back only swaps back to the parent screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
 * One instance edits a single Target; the enum value fixed at construction selects which set of
 * config fields every accessor below touches.
 */
public final class ExperimentalGroundLitterConfigScreen extends FixedScaleScreen {
    /**
     * Horizontal inset on both sides, so the usable row width starts as this.width minus 52 before
     * it is snapped to the column grid.
     */
    private static final int PANEL_MARGIN = 26;
    /**
     * Vertical step between stacked rows: a 20-pixel-tall widget plus 2 pixels of space.
     */
    private static final int ROW_GAP = 22;

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /**
     * Config object mutated in place by every setter and reset; the same instance is handed to the
     * preview call after each change.
     */
    private final ExperimentalConfig editing;
    /**
     * Read only by resetDefaults, as the source of values for the current target's fields.
     */
    private final ExperimentalConfig defaults;
    private final Target target;
    /**
     * Controls with hover help, in insertion order; hoverDescription returns the first match, and
     * init clears the list so a rebuild does not keep stale widgets.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();
    /**
     * Set by init and relabelled by refreshToggleLabels, which null-checks it because it is unset
     * until init has run.
     */
    private Button enabledButton;
    /**
     * Stays null for BRANCH and PEBBLE, which get no biome-restriction row; refreshToggleLabels
     * relies on that null check.
     */
    private Button beachOnlyButton;

    /**
     * Per-kind display text plus the Size slider's step and format; all other slider ranges come
     * from the min/max methods further down.
     */
    private enum Target {
        BRANCH(
                "Branch Litter",
                "Shine small stick model with vanilla oak log texture",
                "Master switch for client-only interactive branch litter around the player.",
                0.01,
                "%.2f",
                "Length scale for each Shine stick model.",
                "How quickly branch spin loses energy after being pushed.",
                "One-shot dry stick tap volume when the player nudges a branch."
        ),
        PEBBLE(
                "Pebble Litter",
                "Shine tiny rock model; desert biomes use warm sandstone variants",
                "Master switch for client-only interactive tiny 3D pebble litter around the player.",
                0.005,
                "%.3f",
                "Height scale for each tiny Shine rock model.",
                "How quickly pebble spin and rolling lose energy.",
                "One-shot stone tick volume when the player nudges a pebble."
        ),
        BEACH_PEBBLE(
                "Beach Pebbles",
                "Tiny sand and sandstone pebble models, beach-biome gated by default",
                "Master switch for client-only interactive sand and sandstone pebbles around the player.",
                0.005,
                "%.3f",
                "Height scale for each tiny sand or sandstone pebble model.",
                "How quickly beach pebble spin and rolling lose energy.",
                "One-shot sandy pebble tick volume when the player nudges a beach pebble."
        ),
        SHELL(
                "Beach Shells",
                "Tiny colored flattened shells, beach-biome gated by default",
                "Master switch for client-only interactive colored shells around the player.",
                0.005,
                "%.3f",
                "Length scale for each tiny colored shell model.",
                "How quickly shell spin loses energy after being pushed.",
                "One-shot shell tick volume when the player nudges a shell."
        ),
        PETAL(
                "Petal Litter",
                "Cherry petal litter using the imported pink petal variants",
                "Master switch for client-only interactive petal litter around the player.",
                0.005,
                "%.3f",
                "Scale for each tiny flat petal sprite.",
                "How quickly petal spin loses energy after being pushed.",
                "One-shot soft leaf tap volume when the player nudges petals."
        );

        private final String title;
        private final String subtitle;
        private final String enabledDescription;
        /**
         * Step the Size slider snaps to; BRANCH uses 0.01 with a two-decimal format, the rest
         * 0.005 with three decimals, so the label shows the step's precision.
         */
        private final double sizeStep;
        private final String sizeFormat;
        private final String sizeDescription;
        private final String rotationDescription;
        private final String contactDescription;

        Target(
                String title,
                String subtitle,
                String enabledDescription,
                double sizeStep,
                String sizeFormat,
                String sizeDescription,
                String rotationDescription,
                String contactDescription
        ) {
            this.title = title;
            this.subtitle = subtitle;
            this.enabledDescription = enabledDescription;
            this.sizeStep = sizeStep;
            this.sizeFormat = sizeFormat;
            this.sizeDescription = sizeDescription;
            this.rotationDescription = rotationDescription;
            this.contactDescription = contactDescription;
        }

        /**
         * True for BEACH_PEBBLE, SHELL and PETAL; decides both whether the second toggle row is
         * built and whether the slider block starts one row lower.
         */
        private boolean hasBeachOnlyToggle() {
            return this == BEACH_PEBBLE || this == SHELL || this == PETAL;
        }
    }

    /**
     * Private so screens are created only through the five factories; the screen title is the
     * target's title text.
     */
    private ExperimentalGroundLitterConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults, Target target) {
        super(Component.literal(target.title));
        this.parent = parent;
        this.editing = editing;
        this.defaults = defaults;
        this.target = target;
    }

    /**
     * Each factory differs only in the Target it binds; editing and defaults are stored as given.
     */
    public static Screen createBranch(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalGroundLitterConfigScreen(parent, editing, defaults, Target.BRANCH);
    }

    public static Screen createPebble(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalGroundLitterConfigScreen(parent, editing, defaults, Target.PEBBLE);
    }

    public static Screen createBeachPebble(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalGroundLitterConfigScreen(parent, editing, defaults, Target.BEACH_PEBBLE);
    }

    public static Screen createShell(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalGroundLitterConfigScreen(parent, editing, defaults, Target.SHELL);
    }

    public static Screen createPetal(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalGroundLitterConfigScreen(parent, editing, defaults, Target.PETAL);
    }

    @Override
    protected void init() {
        // Runs before any layout math below reads this.width and this.height.
        applyFixedScaleDimensions();
        // init can run again on the same screen, so old widgets and their descriptions are dropped
        // first; otherwise hoverDescription would still scan widgets that are no longer shown.
        this.clearWidgets();
        this.describedWidgets.clear();

        int columnGap = 10;
        int fullWidth = this.width - (PANEL_MARGIN * 2);
        // Integer division can leave a few pixels over. Example: width 481 gives fullWidth 429,
        // columnWidth (429 - 20) / 3 = 136, and the snapped fullWidth 136 * 3 + 20 = 428, so
        // full-width rows end exactly at the right column's edge.
        int columnWidth = (fullWidth - (columnGap * 2)) / 3;
        // Snap the full width to the three-column grid so rows line up exactly.
        fullWidth = columnWidth * 3 + (columnGap * 2);
        // With columnWidth 136 the columns start at x 26, 172 and 318.
        int leftX = PANEL_MARGIN;
        int middleX = leftX + columnWidth + columnGap;
        int rightX = middleX + columnWidth + columnGap;
        // First row sits below the title (y 20), subtitle (y 34) and hover-description line (y 46)
        // drawn in extractRenderState.
        int top = 54;

        // Label is left empty here and filled by refreshToggleLabels; the click flips the flag
        // first, then relabels from the new value, then previews.
        this.enabledButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> {
            this.setEnabled(!this.enabled());
            this.refreshToggleLabels();
            this.applyPreview();
        }).bounds(leftX, top, fullWidth, 20).build(), this.target.enabledDescription);
        if (this.target.hasBeachOnlyToggle()) {
            // Same flip, relabel and preview order as the master switch; for PETAL this flag maps
            // to the cherry-biome field rather than a beach field.
            this.beachOnlyButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> {
                this.setBeachOnly(!this.beachOnly());
                this.refreshToggleLabels();
                this.applyPreview();
            }).bounds(leftX, top + ROW_GAP, fullWidth, 20).build(), this.target == Target.PETAL
                            ? "Restrict petal litter to cherry biomes. Turn off to allow valid ground and water in other biomes."
                            : this.target == Target.BEACH_PEBBLE
                            ? "Restrict beach pebbles to beach or desert-like biomes. They still require sand, sandstone, or gravel support."
                            : "Restrict this beach litter to beach biomes. It still requires sand, sandstone, or gravel support.");
        }

        // Adds one row gap after the master switch, another if the biome toggle exists, plus 10
        // pixels of padding: 54 + 22 + 22 + 10 = 108 with the toggle, 86 without.
        int sliderTop = top + ROW_GAP + (this.target.hasBeachOnlyToggle() ? ROW_GAP : 0) + 10;
        // Each column keeps its own running y so the three columns fill independently from the
        // same top.
        int leftY = sliderTop;
        addSlider(leftX, leftY, columnWidth, "Density", minDensity(), maxDensity(), 0.05, this::density, this::setDensity, "%.2f", "How quickly this interactive litter fills in around the player.");
        leftY += ROW_GAP;
        // Integer config fields are bridged to the double-based slider: the getter widens the int,
        // and the setter rounds the snapped double back to the nearest int.
        addSlider(leftX, leftY, columnWidth, "Particle Cap", minParticleCap(), maxParticleCap(), 1.0, () -> particleCap(), value -> setParticleCap((int) Math.round(value)), "%d", "Maximum active pieces of this litter type.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Spawn Range", minSpawnRange(), maxSpawnRange(), 1.0, this::spawnRange, this::setSpawnRange, "%.0f", "Horizontal radius around the player used to find valid ground.");
        leftY += ROW_GAP;
        // Same int bridging as Particle Cap; the range 1 to 256 keeps at least one scan.
        addSlider(leftX, leftY, columnWidth, "Scan Attempts", minScanAttempts(), maxScanAttempts(), 1.0, () -> scanAttempts(), value -> setScanAttempts((int) Math.round(value)), "%d", "How many nearby spots are checked when trying to place this litter.");
        leftY += ROW_GAP;
        addSlider(leftX, leftY, columnWidth, "Pile Chance", minPileChance(), maxPileChance(), 0.01, this::pileChance, this::setPileChance, "%.2f", "Chance that a valid spawn becomes a clustered pile instead of one scattered piece.");

        int middleY = sliderTop;
        // Size is the only slider whose step and format vary by target, taken from the enum.
        addSlider(middleX, middleY, columnWidth, "Size", minSize(), maxSize(), this.target.sizeStep, this::size, this::setSize, this.target.sizeFormat, this.target.sizeDescription);
        middleY += ROW_GAP;
        addSlider(middleX, middleY, columnWidth, "Push Radius", minReactionRadius(), maxReactionRadius(), 0.05, this::reactionRadius, this::setReactionRadius, "%.2f", "Radius of the same-level circle around the player that pushes this litter.");
        middleY += ROW_GAP;
        addSlider(middleX, middleY, columnWidth, "Push Strength", minPushStrength(), maxPushStrength(), 0.002, this::pushStrength, this::setPushStrength, "%.3f", "How strongly walking through this litter moves it.");
        middleY += ROW_GAP;
        addSlider(middleX, middleY, columnWidth, "Pile Pieces", minPileCount(), maxPileCount(), 1.0, () -> pileCount(), value -> setPileCount((int) Math.round(value)), "%d", "Approximate number of pieces in each clustered pile.");
        middleY += ROW_GAP;
        addSlider(middleX, middleY, columnWidth, "Pile Radius", minPileRadius(), maxPileRadius(), 0.05, this::pileRadius, this::setPileRadius, "%.2f", "How wide each clustered pile spreads across the ground.");

        int rightY = sliderTop;
        // Right column holds five sliders, or six when the Water Friction row is inserted.
        addSlider(rightX, rightY, columnWidth, "Friction", minFriction(), maxFriction(), 0.01, this::friction, this::setFriction, "%.2f", "How long pushed pieces keep sliding before settling.");
        rightY += ROW_GAP;
        // Only BRANCH and PETAL have a water-friction field; for other targets the rows below move
        // up one slot.
        if (this.target == Target.BRANCH || this.target == Target.PETAL) {
            addSlider(rightX, rightY, columnWidth, "Water Friction", minWaterFriction(), maxWaterFriction(), 0.001, this::waterFriction, this::setWaterFriction, "%.3f", this.target == Target.PETAL
                    ? "Damping for petals floating on water; higher values glide longer."
                    : "Damping for branch litter floating on water; higher values glide longer.");
            rightY += ROW_GAP;
        }
        addSlider(rightX, rightY, columnWidth, "Rotation Friction", minRotationFriction(), maxRotationFriction(), 0.01, this::rotationFriction, this::setRotationFriction, "%.2f", this.target.rotationDescription);
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Fall Speed", minFallSpeed(), maxFallSpeed(), 0.002, this::fallSpeed, this::setFallSpeed, "%.3f", "Terminal falling speed after this litter slides off a block edge.");
        rightY += ROW_GAP;
        addSlider(rightX, rightY, columnWidth, "Pile Height", minPileHeight(), maxPileHeight(), 0.01, this::pileHeight, this::setPileHeight, "%.2f", "Maximum tiny vertical mound height created by dense local clusters.");
        rightY += ROW_GAP;
        // Touch Volume uses a fixed 0 to 3 range instead of a min/max method pair.
        addSlider(rightX, rightY, columnWidth, "Touch Volume", 0.0, 3.0, 0.01, this::contactVolume, this::setContactVolume, "%.2f", this.target.contactDescription);

        int buttonGap = 8;
        // Two buttons share the snapped width with an 8-pixel gap: for fullWidth 428 each is (428
        // - 8) / 2 = 210 wide, the second starting at x 26 + 210 + 8 = 244.
        int buttonWidth = (fullWidth - buttonGap) / 2;
        int buttonY = this.height - 30;
        // Added directly rather than through addDescribedWidget, so these buttons show no hover
        // description.
        this.addRenderableWidget(Button.builder(Component.literal("Reset " + this.target.title), button -> this.resetDefaults()).bounds(leftX, buttonY, buttonWidth, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose()).bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, 20).build());
        // Toggle buttons were built with empty labels, so this call gives them their ON/OFF text
        // before the first frame.
        refreshToggleLabels();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Text below is added after the superclass pass.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 20, 0xFFFFFFFF);
        guiGraphics.centeredText(this.font, this.target.subtitle, this.width / 2, 34, 0xFFBDBDBD);
        // Description line sits at y 46, between the subtitle and the first control row, and is
        // shortened to the screen width minus 40 pixels.
        String description = hoverDescription(mouseX, mouseY);
        // hoverDescription returns an empty string when no described widget is under the cursor,
        // and that case draws nothing.
        if (!description.isBlank()) {
            guiGraphics.centeredText(this.font, trimToWidth(description, this.width - 40), this.width / 2, 46, 0xFFBDBDBD);
        }
    }

    @Override
    public void onClose() {
        // Only switches screens; the values already written into editing stay there.
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    /**
     * Builds labels such as "Branch Litter: ON" from the current config, so it must run after any
     * change to the enabled or biome flag.
     */
    private void refreshToggleLabels() {
        if (this.enabledButton != null) {
            this.enabledButton.setMessage(Component.literal(this.enabled() ? this.target.title + ": ON" : this.target.title + ": OFF"));
        }
        if (this.beachOnlyButton != null) {
            // Label wording follows the field each target controls: cherry biomes for PETAL, beach
            // or desert for BEACH_PEBBLE, beach only for SHELL.
            String label = this.target == Target.PETAL
                    ? "Cherry Biomes Only"
                    : this.target == Target.BEACH_PEBBLE
                            ? "Beach/Desert Biomes Only"
                            : "Beach Biomes Only";
            this.beachOnlyButton.setMessage(Component.literal(this.beachOnly() ? label + ": ON" : label + ": OFF"));
        }
    }

    /**
     * Converts the format string into a formatter closure and registers the slider with its hover
     * text.
     */
    private void addSlider(int x, int y, int width, String label, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, String format, String description) {
        this.addDescribedWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step, getter, setter, value -> formatValue(format, value)), description);
    }

    /**
     * "%d" needs special handling because String.format rejects a double for %d; the value is
     * rounded first, so 12.6 shows as "13".
     */
    private static String formatValue(String format, double value) {
        if ("%d".equals(format)) {
            return String.format(Locale.ROOT, "%d", (int) Math.round(value));
        }
        // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale, so 0.25
        // always renders as "0.25".
        return String.format(Locale.ROOT, format, value);
    }

    /**
     * Called after every toggle click, slider change and reset, always with the same editing
     * instance.
     */
    private void applyPreview() {
        ExperimentalConfigManager.preview(this.editing);
    }

    /**
     * Copies only the current target's fields from defaults; the other litter kinds' values in
     * editing are left alone.
     */
    private void resetDefaults() {
        switch (this.target) {
            // BRANCH and PETAL also restore water friction, and only BEACH_PEBBLE, SHELL and PETAL
            // restore a biome flag, matching the controls each screen shows.
            case BRANCH -> {
                this.editing.branchLitterEnabled = this.defaults.branchLitterEnabled;
                this.editing.branchLitterDensity = this.defaults.branchLitterDensity;
                this.editing.branchLitterParticleCap = this.defaults.branchLitterParticleCap;
                this.editing.branchLitterSpawnRange = this.defaults.branchLitterSpawnRange;
                this.editing.branchLitterScanAttempts = this.defaults.branchLitterScanAttempts;
                this.editing.branchLitterSize = this.defaults.branchLitterSize;
                this.editing.branchLitterReactionRadius = this.defaults.branchLitterReactionRadius;
                this.editing.branchLitterPushStrength = this.defaults.branchLitterPushStrength;
                this.editing.branchLitterFriction = this.defaults.branchLitterFriction;
                this.editing.branchLitterWaterFriction = this.defaults.branchLitterWaterFriction;
                this.editing.branchLitterRotationFriction = this.defaults.branchLitterRotationFriction;
                this.editing.branchLitterFallSpeed = this.defaults.branchLitterFallSpeed;
                this.editing.branchLitterPileChance = this.defaults.branchLitterPileChance;
                this.editing.branchLitterPileCount = this.defaults.branchLitterPileCount;
                this.editing.branchLitterPileRadius = this.defaults.branchLitterPileRadius;
                this.editing.branchLitterPileHeight = this.defaults.branchLitterPileHeight;
                this.editing.branchLitterContactVolume = this.defaults.branchLitterContactVolume;
            }
            case PEBBLE -> {
                this.editing.pebbleLitterEnabled = this.defaults.pebbleLitterEnabled;
                this.editing.pebbleLitterDensity = this.defaults.pebbleLitterDensity;
                this.editing.pebbleLitterParticleCap = this.defaults.pebbleLitterParticleCap;
                this.editing.pebbleLitterSpawnRange = this.defaults.pebbleLitterSpawnRange;
                this.editing.pebbleLitterScanAttempts = this.defaults.pebbleLitterScanAttempts;
                this.editing.pebbleLitterSize = this.defaults.pebbleLitterSize;
                this.editing.pebbleLitterReactionRadius = this.defaults.pebbleLitterReactionRadius;
                this.editing.pebbleLitterPushStrength = this.defaults.pebbleLitterPushStrength;
                this.editing.pebbleLitterFriction = this.defaults.pebbleLitterFriction;
                this.editing.pebbleLitterRotationFriction = this.defaults.pebbleLitterRotationFriction;
                this.editing.pebbleLitterFallSpeed = this.defaults.pebbleLitterFallSpeed;
                this.editing.pebbleLitterPileChance = this.defaults.pebbleLitterPileChance;
                this.editing.pebbleLitterPileCount = this.defaults.pebbleLitterPileCount;
                this.editing.pebbleLitterPileRadius = this.defaults.pebbleLitterPileRadius;
                this.editing.pebbleLitterPileHeight = this.defaults.pebbleLitterPileHeight;
                this.editing.pebbleLitterContactVolume = this.defaults.pebbleLitterContactVolume;
            }
            case BEACH_PEBBLE -> {
                this.editing.beachPebbleLitterEnabled = this.defaults.beachPebbleLitterEnabled;
                this.editing.beachPebbleLitterBeachBiomesOnly = this.defaults.beachPebbleLitterBeachBiomesOnly;
                this.editing.beachPebbleLitterDensity = this.defaults.beachPebbleLitterDensity;
                this.editing.beachPebbleLitterParticleCap = this.defaults.beachPebbleLitterParticleCap;
                this.editing.beachPebbleLitterSpawnRange = this.defaults.beachPebbleLitterSpawnRange;
                this.editing.beachPebbleLitterScanAttempts = this.defaults.beachPebbleLitterScanAttempts;
                this.editing.beachPebbleLitterSize = this.defaults.beachPebbleLitterSize;
                this.editing.beachPebbleLitterReactionRadius = this.defaults.beachPebbleLitterReactionRadius;
                this.editing.beachPebbleLitterPushStrength = this.defaults.beachPebbleLitterPushStrength;
                this.editing.beachPebbleLitterFriction = this.defaults.beachPebbleLitterFriction;
                this.editing.beachPebbleLitterRotationFriction = this.defaults.beachPebbleLitterRotationFriction;
                this.editing.beachPebbleLitterFallSpeed = this.defaults.beachPebbleLitterFallSpeed;
                this.editing.beachPebbleLitterPileChance = this.defaults.beachPebbleLitterPileChance;
                this.editing.beachPebbleLitterPileCount = this.defaults.beachPebbleLitterPileCount;
                this.editing.beachPebbleLitterPileRadius = this.defaults.beachPebbleLitterPileRadius;
                this.editing.beachPebbleLitterPileHeight = this.defaults.beachPebbleLitterPileHeight;
                this.editing.beachPebbleLitterContactVolume = this.defaults.beachPebbleLitterContactVolume;
            }
            case SHELL -> {
                this.editing.shellLitterEnabled = this.defaults.shellLitterEnabled;
                this.editing.shellLitterBeachBiomesOnly = this.defaults.shellLitterBeachBiomesOnly;
                this.editing.shellLitterDensity = this.defaults.shellLitterDensity;
                this.editing.shellLitterParticleCap = this.defaults.shellLitterParticleCap;
                this.editing.shellLitterSpawnRange = this.defaults.shellLitterSpawnRange;
                this.editing.shellLitterScanAttempts = this.defaults.shellLitterScanAttempts;
                this.editing.shellLitterSize = this.defaults.shellLitterSize;
                this.editing.shellLitterReactionRadius = this.defaults.shellLitterReactionRadius;
                this.editing.shellLitterPushStrength = this.defaults.shellLitterPushStrength;
                this.editing.shellLitterFriction = this.defaults.shellLitterFriction;
                this.editing.shellLitterRotationFriction = this.defaults.shellLitterRotationFriction;
                this.editing.shellLitterFallSpeed = this.defaults.shellLitterFallSpeed;
                this.editing.shellLitterPileChance = this.defaults.shellLitterPileChance;
                this.editing.shellLitterPileCount = this.defaults.shellLitterPileCount;
                this.editing.shellLitterPileRadius = this.defaults.shellLitterPileRadius;
                this.editing.shellLitterPileHeight = this.defaults.shellLitterPileHeight;
                this.editing.shellLitterContactVolume = this.defaults.shellLitterContactVolume;
            }
            case PETAL -> {
                this.editing.petalLitterEnabled = this.defaults.petalLitterEnabled;
                this.editing.petalLitterCherryBiomesOnly = this.defaults.petalLitterCherryBiomesOnly;
                this.editing.petalLitterDensity = this.defaults.petalLitterDensity;
                this.editing.petalLitterParticleCap = this.defaults.petalLitterParticleCap;
                this.editing.petalLitterSpawnRange = this.defaults.petalLitterSpawnRange;
                this.editing.petalLitterScanAttempts = this.defaults.petalLitterScanAttempts;
                this.editing.petalLitterSize = this.defaults.petalLitterSize;
                this.editing.petalLitterReactionRadius = this.defaults.petalLitterReactionRadius;
                this.editing.petalLitterPushStrength = this.defaults.petalLitterPushStrength;
                this.editing.petalLitterFriction = this.defaults.petalLitterFriction;
                this.editing.petalLitterWaterFriction = this.defaults.petalLitterWaterFriction;
                this.editing.petalLitterRotationFriction = this.defaults.petalLitterRotationFriction;
                this.editing.petalLitterFallSpeed = this.defaults.petalLitterFallSpeed;
                this.editing.petalLitterPileChance = this.defaults.petalLitterPileChance;
                this.editing.petalLitterPileCount = this.defaults.petalLitterPileCount;
                this.editing.petalLitterPileRadius = this.defaults.petalLitterPileRadius;
                this.editing.petalLitterPileHeight = this.defaults.petalLitterPileHeight;
                this.editing.petalLitterContactVolume = this.defaults.petalLitterContactVolume;
            }
        }
        // Toggle labels are refreshed here, while sliders pick up the restored values on their
        // next render through syncFromValue.
        refreshToggleLabels();
        applyPreview();
    }

    /**
     * The switch expressions cover every Target constant, so adding a constant makes each of these
     * accessors fail to compile until it is mapped.
     */
    private boolean enabled() {
        return switch (this.target) {
            case BRANCH -> this.editing.branchLitterEnabled;
            case PEBBLE -> this.editing.pebbleLitterEnabled;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterEnabled;
            case SHELL -> this.editing.shellLitterEnabled;
            case PETAL -> this.editing.petalLitterEnabled;
        };
    }

    private void setEnabled(boolean value) {
        switch (this.target) {
            case BRANCH -> this.editing.branchLitterEnabled = value;
            case PEBBLE -> this.editing.pebbleLitterEnabled = value;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterEnabled = value;
            case SHELL -> this.editing.shellLitterEnabled = value;
            case PETAL -> this.editing.petalLitterEnabled = value;
        }
    }

    /**
     * BRANCH and PEBBLE report false because they have no biome-restriction field; PETAL answers
     * with its cherry-biome flag.
     */
    private boolean beachOnly() {
        return switch (this.target) {
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterBeachBiomesOnly;
            case SHELL -> this.editing.shellLitterBeachBiomesOnly;
            case PETAL -> this.editing.petalLitterCherryBiomesOnly;
            case BRANCH, PEBBLE -> false;
        };
    }

    /**
     * Writes for BRANCH and PEBBLE are ignored, which is consistent with no toggle being built for
     * them.
     */
    private void setBeachOnly(boolean value) {
        switch (this.target) {
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterBeachBiomesOnly = value;
            case SHELL -> this.editing.shellLitterBeachBiomesOnly = value;
            case PETAL -> this.editing.petalLitterCherryBiomesOnly = value;
            case BRANCH, PEBBLE -> {
            }
        }
    }

    private double density() {
        return switch (this.target) {
            case BRANCH -> this.editing.branchLitterDensity;
            case PEBBLE -> this.editing.pebbleLitterDensity;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterDensity;
            case SHELL -> this.editing.shellLitterDensity;
            case PETAL -> this.editing.petalLitterDensity;
        };
    }

    private void setDensity(double value) {
        switch (this.target) {
            case BRANCH -> this.editing.branchLitterDensity = value;
            case PEBBLE -> this.editing.pebbleLitterDensity = value;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterDensity = value;
            case SHELL -> this.editing.shellLitterDensity = value;
            case PETAL -> this.editing.petalLitterDensity = value;
        }
    }

    /**
     * Returns int; the slider getter lambda widens it to double.
     */
    private int particleCap() {
        return switch (this.target) {
            case BRANCH -> this.editing.branchLitterParticleCap;
            case PEBBLE -> this.editing.pebbleLitterParticleCap;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterParticleCap;
            case SHELL -> this.editing.shellLitterParticleCap;
            case PETAL -> this.editing.petalLitterParticleCap;
        };
    }

    /**
     * Receives a value already rounded to the nearest int by the slider's setter lambda.
     */
    private void setParticleCap(int value) {
        switch (this.target) {
            case BRANCH -> this.editing.branchLitterParticleCap = value;
            case PEBBLE -> this.editing.pebbleLitterParticleCap = value;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterParticleCap = value;
            case SHELL -> this.editing.shellLitterParticleCap = value;
            case PETAL -> this.editing.petalLitterParticleCap = value;
        }
    }

    private double spawnRange() {
        return switch (this.target) {
            case BRANCH -> this.editing.branchLitterSpawnRange;
            case PEBBLE -> this.editing.pebbleLitterSpawnRange;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterSpawnRange;
            case SHELL -> this.editing.shellLitterSpawnRange;
            case PETAL -> this.editing.petalLitterSpawnRange;
        };
    }

    private void setSpawnRange(double value) {
        switch (this.target) {
            case BRANCH -> this.editing.branchLitterSpawnRange = value;
            case PEBBLE -> this.editing.pebbleLitterSpawnRange = value;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterSpawnRange = value;
            case SHELL -> this.editing.shellLitterSpawnRange = value;
            case PETAL -> this.editing.petalLitterSpawnRange = value;
        }
    }

    private int scanAttempts() {
        return switch (this.target) {
            case BRANCH -> this.editing.branchLitterScanAttempts;
            case PEBBLE -> this.editing.pebbleLitterScanAttempts;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterScanAttempts;
            case SHELL -> this.editing.shellLitterScanAttempts;
            case PETAL -> this.editing.petalLitterScanAttempts;
        };
    }

    private void setScanAttempts(int value) {
        switch (this.target) {
            case BRANCH -> this.editing.branchLitterScanAttempts = value;
            case PEBBLE -> this.editing.pebbleLitterScanAttempts = value;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterScanAttempts = value;
            case SHELL -> this.editing.shellLitterScanAttempts = value;
            case PETAL -> this.editing.petalLitterScanAttempts = value;
        }
    }

    private double size() {
        return switch (this.target) {
            case BRANCH -> this.editing.branchLitterSize;
            case PEBBLE -> this.editing.pebbleLitterSize;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterSize;
            case SHELL -> this.editing.shellLitterSize;
            case PETAL -> this.editing.petalLitterSize;
        };
    }

    private void setSize(double value) {
        switch (this.target) {
            case BRANCH -> this.editing.branchLitterSize = value;
            case PEBBLE -> this.editing.pebbleLitterSize = value;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterSize = value;
            case SHELL -> this.editing.shellLitterSize = value;
            case PETAL -> this.editing.petalLitterSize = value;
        }
    }

    private double reactionRadius() {
        return switch (this.target) {
            case BRANCH -> this.editing.branchLitterReactionRadius;
            case PEBBLE -> this.editing.pebbleLitterReactionRadius;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterReactionRadius;
            case SHELL -> this.editing.shellLitterReactionRadius;
            case PETAL -> this.editing.petalLitterReactionRadius;
        };
    }

    private void setReactionRadius(double value) {
        switch (this.target) {
            case BRANCH -> this.editing.branchLitterReactionRadius = value;
            case PEBBLE -> this.editing.pebbleLitterReactionRadius = value;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterReactionRadius = value;
            case SHELL -> this.editing.shellLitterReactionRadius = value;
            case PETAL -> this.editing.petalLitterReactionRadius = value;
        }
    }

    private double pushStrength() {
        return switch (this.target) {
            case BRANCH -> this.editing.branchLitterPushStrength;
            case PEBBLE -> this.editing.pebbleLitterPushStrength;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterPushStrength;
            case SHELL -> this.editing.shellLitterPushStrength;
            case PETAL -> this.editing.petalLitterPushStrength;
        };
    }

    private void setPushStrength(double value) {
        switch (this.target) {
            case BRANCH -> this.editing.branchLitterPushStrength = value;
            case PEBBLE -> this.editing.pebbleLitterPushStrength = value;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterPushStrength = value;
            case SHELL -> this.editing.shellLitterPushStrength = value;
            case PETAL -> this.editing.petalLitterPushStrength = value;
        }
    }

    private double friction() {
        return switch (this.target) {
            case BRANCH -> this.editing.branchLitterFriction;
            case PEBBLE -> this.editing.pebbleLitterFriction;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterFriction;
            case SHELL -> this.editing.shellLitterFriction;
            case PETAL -> this.editing.petalLitterFriction;
        };
    }

    private void setFriction(double value) {
        switch (this.target) {
            case BRANCH -> this.editing.branchLitterFriction = value;
            case PEBBLE -> this.editing.pebbleLitterFriction = value;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterFriction = value;
            case SHELL -> this.editing.shellLitterFriction = value;
            case PETAL -> this.editing.petalLitterFriction = value;
        }
    }

    /**
     * Any target other than PETAL reads the branch field; the Water Friction slider is only added
     * for BRANCH and PETAL, so only those two reach here.
     */
    private double waterFriction() {
        return this.target == Target.PETAL ? this.editing.petalLitterWaterFriction : this.editing.branchLitterWaterFriction;
    }

    /**
     * Same two-way split as the getter: PETAL writes its own field, every other target writes the
     * branch field.
     */
    private void setWaterFriction(double value) {
        if (this.target == Target.PETAL) {
            this.editing.petalLitterWaterFriction = value;
        } else {
            this.editing.branchLitterWaterFriction = value;
        }
    }

    private double rotationFriction() {
        return switch (this.target) {
            case BRANCH -> this.editing.branchLitterRotationFriction;
            case PEBBLE -> this.editing.pebbleLitterRotationFriction;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterRotationFriction;
            case SHELL -> this.editing.shellLitterRotationFriction;
            case PETAL -> this.editing.petalLitterRotationFriction;
        };
    }

    private void setRotationFriction(double value) {
        switch (this.target) {
            case BRANCH -> this.editing.branchLitterRotationFriction = value;
            case PEBBLE -> this.editing.pebbleLitterRotationFriction = value;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterRotationFriction = value;
            case SHELL -> this.editing.shellLitterRotationFriction = value;
            case PETAL -> this.editing.petalLitterRotationFriction = value;
        }
    }

    private double fallSpeed() {
        return switch (this.target) {
            case BRANCH -> this.editing.branchLitterFallSpeed;
            case PEBBLE -> this.editing.pebbleLitterFallSpeed;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterFallSpeed;
            case SHELL -> this.editing.shellLitterFallSpeed;
            case PETAL -> this.editing.petalLitterFallSpeed;
        };
    }

    private void setFallSpeed(double value) {
        switch (this.target) {
            case BRANCH -> this.editing.branchLitterFallSpeed = value;
            case PEBBLE -> this.editing.pebbleLitterFallSpeed = value;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterFallSpeed = value;
            case SHELL -> this.editing.shellLitterFallSpeed = value;
            case PETAL -> this.editing.petalLitterFallSpeed = value;
        }
    }

    private double pileChance() {
        return switch (this.target) {
            case BRANCH -> this.editing.branchLitterPileChance;
            case PEBBLE -> this.editing.pebbleLitterPileChance;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterPileChance;
            case SHELL -> this.editing.shellLitterPileChance;
            case PETAL -> this.editing.petalLitterPileChance;
        };
    }

    private void setPileChance(double value) {
        switch (this.target) {
            case BRANCH -> this.editing.branchLitterPileChance = value;
            case PEBBLE -> this.editing.pebbleLitterPileChance = value;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterPileChance = value;
            case SHELL -> this.editing.shellLitterPileChance = value;
            case PETAL -> this.editing.petalLitterPileChance = value;
        }
    }

    private int pileCount() {
        return switch (this.target) {
            case BRANCH -> this.editing.branchLitterPileCount;
            case PEBBLE -> this.editing.pebbleLitterPileCount;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterPileCount;
            case SHELL -> this.editing.shellLitterPileCount;
            case PETAL -> this.editing.petalLitterPileCount;
        };
    }

    private void setPileCount(int value) {
        switch (this.target) {
            case BRANCH -> this.editing.branchLitterPileCount = value;
            case PEBBLE -> this.editing.pebbleLitterPileCount = value;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterPileCount = value;
            case SHELL -> this.editing.shellLitterPileCount = value;
            case PETAL -> this.editing.petalLitterPileCount = value;
        }
    }

    private double pileRadius() {
        return switch (this.target) {
            case BRANCH -> this.editing.branchLitterPileRadius;
            case PEBBLE -> this.editing.pebbleLitterPileRadius;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterPileRadius;
            case SHELL -> this.editing.shellLitterPileRadius;
            case PETAL -> this.editing.petalLitterPileRadius;
        };
    }

    private void setPileRadius(double value) {
        switch (this.target) {
            case BRANCH -> this.editing.branchLitterPileRadius = value;
            case PEBBLE -> this.editing.pebbleLitterPileRadius = value;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterPileRadius = value;
            case SHELL -> this.editing.shellLitterPileRadius = value;
            case PETAL -> this.editing.petalLitterPileRadius = value;
        }
    }

    private double pileHeight() {
        return switch (this.target) {
            case BRANCH -> this.editing.branchLitterPileHeight;
            case PEBBLE -> this.editing.pebbleLitterPileHeight;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterPileHeight;
            case SHELL -> this.editing.shellLitterPileHeight;
            case PETAL -> this.editing.petalLitterPileHeight;
        };
    }

    private void setPileHeight(double value) {
        switch (this.target) {
            case BRANCH -> this.editing.branchLitterPileHeight = value;
            case PEBBLE -> this.editing.pebbleLitterPileHeight = value;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterPileHeight = value;
            case SHELL -> this.editing.shellLitterPileHeight = value;
            case PETAL -> this.editing.petalLitterPileHeight = value;
        }
    }

    private double contactVolume() {
        return switch (this.target) {
            case BRANCH -> this.editing.branchLitterContactVolume;
            case PEBBLE -> this.editing.pebbleLitterContactVolume;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterContactVolume;
            case SHELL -> this.editing.shellLitterContactVolume;
            case PETAL -> this.editing.petalLitterContactVolume;
        };
    }

    private void setContactVolume(double value) {
        switch (this.target) {
            case BRANCH -> this.editing.branchLitterContactVolume = value;
            case PEBBLE -> this.editing.pebbleLitterContactVolume = value;
            case BEACH_PEBBLE -> this.editing.beachPebbleLitterContactVolume = value;
            case SHELL -> this.editing.shellLitterContactVolume = value;
            case PETAL -> this.editing.petalLitterContactVolume = value;
        }
    }

    /**
     * The ranges below are the slider bounds; LabeledSlider clamps both the stored value it
     * displays and the value it writes into them. Density runs from 0 to 30 for every target.
     */
    private double minDensity() {
        return this.target == Target.PETAL ? 0.0 : this.target == Target.BRANCH ? 0.0 : 0.0;
    }

    private double maxDensity() {
        return this.target == Target.PETAL ? 30.0 : this.target == Target.BRANCH ? 30.0 : 30.0;
    }

    private double minParticleCap() {
        return this.target == Target.PETAL ? 0.0 : this.target == Target.BRANCH ? 0.0 : 0.0;
    }

    /**
     * Particle Cap runs from 0 to 4096 for every target.
     */
    private double maxParticleCap() {
        return this.target == Target.PETAL ? 4096.0 : this.target == Target.BRANCH ? 4096.0 : 4096.0;
    }

    /**
     * Spawn Range runs from 4 to 96 for every target.
     */
    private double minSpawnRange() {
        return this.target == Target.PETAL ? 4.0 : this.target == Target.BRANCH ? 4.0 : 4.0;
    }

    private double maxSpawnRange() {
        return this.target == Target.PETAL ? 96.0 : this.target == Target.BRANCH ? 96.0 : 96.0;
    }

    private double minScanAttempts() {
        return this.target == Target.PETAL ? 1.0 : this.target == Target.BRANCH ? 1.0 : 1.0;
    }

    private double maxScanAttempts() {
        return this.target == Target.PETAL ? 256.0 : this.target == Target.BRANCH ? 256.0 : 256.0;
    }

    /**
     * Size ranges differ by target: PETAL 0.04 to 1.0, BRANCH 0.06 to 1.5, and PEBBLE,
     * BEACH_PEBBLE and SHELL 0.01 to 0.35.
     */
    private double minSize() {
        return this.target == Target.PETAL ? 0.04 : this.target == Target.BRANCH ? 0.06 : 0.01;
    }

    private double maxSize() {
        return this.target == Target.PETAL ? 1.0 : this.target == Target.BRANCH ? 1.5 : 0.35;
    }

    /**
     * Push Radius runs from 0.2 to 4.0 for every target.
     */
    private double minReactionRadius() {
        return this.target == Target.PETAL ? 0.2 : this.target == Target.BRANCH ? 0.2 : 0.2;
    }

    private double maxReactionRadius() {
        return this.target == Target.PETAL ? 4.0 : this.target == Target.BRANCH ? 4.0 : 4.0;
    }

    private double minPushStrength() {
        return this.target == Target.PETAL ? 0.0 : this.target == Target.BRANCH ? 0.0 : 0.0;
    }

    /**
     * Push Strength runs from 0 to 0.22 for every target.
     */
    private double maxPushStrength() {
        return this.target == Target.PETAL ? 0.22 : this.target == Target.BRANCH ? 0.22 : 0.22;
    }

    /**
     * Friction minimum is 0.7 for PETAL, SHELL and BRANCH and 0.05 for PEBBLE and BEACH_PEBBLE;
     * the maximum is 0.98 for all.
     */
    private double minFriction() {
        return this.target == Target.PETAL ? 0.7 : this.target == Target.SHELL ? 0.7 : this.target == Target.BRANCH ? 0.7 : 0.05;
    }

    private double maxFriction() {
        return this.target == Target.PETAL ? 0.98 : this.target == Target.SHELL ? 0.98 : this.target == Target.BRANCH ? 0.98 : 0.98;
    }

    /**
     * Water Friction runs from 0.8 to 0.999; only the BRANCH and PETAL sliders use it.
     */
    private double minWaterFriction() {
        return this.target == Target.PETAL ? 0.8 : 0.8;
    }

    private double maxWaterFriction() {
        return this.target == Target.PETAL ? 0.999 : 0.999;
    }

    private double minRotationFriction() {
        return this.target == Target.PETAL ? 0.0 : this.target == Target.BRANCH ? 0.0 : 0.0;
    }

    /**
     * Rotation Friction runs from 0 to 0.75 for every target.
     */
    private double maxRotationFriction() {
        return this.target == Target.PETAL ? 0.75 : this.target == Target.BRANCH ? 0.75 : 0.75;
    }

    private double minFallSpeed() {
        return this.target == Target.PETAL ? 0.0 : this.target == Target.BRANCH ? 0.0 : 0.0;
    }

    /**
     * Fall Speed runs from 0 to 0.24 for every target.
     */
    private double maxFallSpeed() {
        return this.target == Target.PETAL ? 0.24 : this.target == Target.BRANCH ? 0.24 : 0.24;
    }

    private double minPileChance() {
        return this.target == Target.PETAL ? 0.0 : this.target == Target.BRANCH ? 0.0 : 0.0;
    }

    /**
     * Pile Chance runs from 0 to 1 for every target.
     */
    private double maxPileChance() {
        return this.target == Target.PETAL ? 1.0 : this.target == Target.BRANCH ? 1.0 : 1.0;
    }

    private double minPileCount() {
        return this.target == Target.PETAL ? 1.0 : this.target == Target.BRANCH ? 1.0 : 1.0;
    }

    /**
     * Pile Pieces runs from 1 to 192 for every target.
     */
    private double maxPileCount() {
        return this.target == Target.PETAL ? 192.0 : this.target == Target.BRANCH ? 192.0 : 192.0;
    }

    private double minPileRadius() {
        return this.target == Target.PETAL ? 0.15 : this.target == Target.BRANCH ? 0.15 : 0.15;
    }

    /**
     * Pile Radius runs from 0.15 to 5.0 for every target.
     */
    private double maxPileRadius() {
        return this.target == Target.PETAL ? 5.0 : this.target == Target.BRANCH ? 5.0 : 5.0;
    }

    private double minPileHeight() {
        return this.target == Target.PETAL ? 0.0 : this.target == Target.BRANCH ? 0.0 : 0.0;
    }

    /**
     * Pile Height runs from 0 to 1 for every target.
     */
    private double maxPileHeight() {
        return this.target == Target.PETAL ? 1.0 : this.target == Target.BRANCH ? 1.0 : 1.0;
    }

    /**
     * Records the description before registering the widget, and returns the widget with its own
     * type so init can keep the Button references for relabelling.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        this.describedWidgets.add(new DescribedWidget(widget, description));
        return this.addRenderableWidget(widget);
    }

    /**
     * Linear scan in insertion order; hidden widgets are skipped, and the bounds are half-open, so
     * a pixel exactly at x + width belongs to the next widget, not this one.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : this.describedWidgets) {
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

    /**
     * Cuts text to fit and appends "..."; the ellipsis width is reserved first, and Math.max keeps
     * the budget from going negative on very narrow screens.
     */
    private String trimToWidth(String text, int width) {
        if (this.font.width(text) <= width) {
            return text;
        }
        return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("..."))) + "...";
    }

    /**
     * Pairs a widget with the help text shown while the cursor is over it.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Non-static inner class so applyValue can call the enclosing screen's applyPreview. The base
     * slider keeps a normalized value from 0 to 1; this class maps it to min..max, snaps to step
     * and writes through the setter.
     */
    private final class LabeledSlider extends AbstractSliderButton {
        private final Component label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final DoubleFunction<String> formatter;

        private LabeledSlider(int x, int y, int width, Component label, double min, double max, double step, DoubleSupplier getter, DoubleConsumer setter, DoubleFunction<String> formatter) {
            // Fixed 20-pixel height matches ROW_GAP; the initial value of 0.0 is replaced
            // immediately by syncFromValue.
            super(x, y, width, 20, Component.empty(), 0.0);
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            this.syncFromValue();
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Sync runs before the superclass draws so the handle position and label match the
            // current config value in the same frame.
            this.syncFromValue();
            super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        // Re-reads the backing config value so resets and external edits show on the slider.
        private void syncFromValue() {
            // Clamping first keeps an out-of-range stored value from placing the handle off the
            // track. Example: Density 7.5 on 0 to 30 normalizes to 0.25.
            double current = clamp(this.getter.getAsDouble());
            this.value = (current - this.min) / (this.max - this.min);
            this.updateMessage();
        }

        private double clamp(double value) {
            return Math.max(this.min, Math.min(this.max, value));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Snapshot of the config value so the check below can tell whether the base key
            // handling actually changed it.
            double before = getter.getAsDouble();
            boolean handled = super.keyPressed(event);
            // A one-pixel arrow-key nudge can round back to the stored step, so move a whole step.
            if (handled && (event.isLeft() || event.isRight()) && getter.getAsDouble() == before) {
                // Converts one step to normalized units: Density's 0.05 over a 30-wide range moves
                // the value by about 0.00167.
                setValue(value + (event.isLeft() ? -step : step) / (max - min));
            }
            return handled;
        }

        @Override
        protected void updateMessage() {
            // Maps the normalized value back and snaps it to the step grid. Example: 0.2513 on 0
            // to 30 gives 7.539, divided by 0.05 is 150.78, rounded to 151, so the label shows
            // 7.55.
            double resolved = this.min + (this.value * (this.max - this.min));
            resolved = Math.round(resolved / this.step) * this.step;
            // Clamped after snapping because multiplying a rounded count by a fractional step can
            // land a hair past min or max.
            this.setMessage(this.label.copy().append(": ").append(this.formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            // Uses the same snapping as updateMessage, so the stored value always equals what the
            // label shows.
            double resolved = this.min + (this.value * (this.max - this.min));
            resolved = Math.round(resolved / this.step) * this.step;
            // The setter writes into editing first, then the preview runs on the updated object.
            this.setter.accept(clamp(resolved));
            ExperimentalGroundLitterConfigScreen.this.applyPreview();
        }
    }
}

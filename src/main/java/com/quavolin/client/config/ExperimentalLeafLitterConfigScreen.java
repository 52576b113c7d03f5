/*
 * Builds the settings page for leaf litter. Each call in addRows adds one labelled row that reads
 * a field of an ExperimentalConfig through a getter lambda, writes it back through a setter
 * lambda, and carries a tooltip string. Rows are added in this order, grouped under the section
 * headers "Kick-up" and "Sounds". The last row links to a separate leaf color screen, which gets
 * this page as its parent and the same editing and defaults objects. Layout, drawing and saving
 * stay with ShineSettingsPage.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

/**
 * Final page bound to ExperimentalConfig. The base class takes a title, the parent screen, the
 * config being edited and a defaults config.
 */
public final class ExperimentalLeafLitterConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    /**
     * Private, so instances come only from create. The title "Leaf Litter" is fixed here and
     * passed to the base constructor.
     */
    private ExperimentalLeafLitterConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Leaf Litter", parent, editing, defaults);
    }

    /**
     * Factory that hides the concrete type. Callers get a plain Screen built from the given
     * parent, editing and defaults references.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalLeafLitterConfigScreen(parent, editing, defaults);
    }

    /**
     * The base page calls this to fill its rows. Each row names one leafLitter* field in both its
     * getter and its setter, so renaming a field means changing both lambdas.
     */
    @Override
    protected void addRows() {
        // The three toggles come before any slider and read and write boolean fields directly,
        // with no conversion.
        toggle("Leaf litter", c -> c.leafLitterEnabled, (c, v) -> c.leafLitterEnabled = v,
                "Turns leaf litter on or off.");
        toggle("Near Trees Only", c -> c.leafLitterNearTreesOnly, (c, v) -> c.leafLitterNearTreesOnly = v,
                "Turns near trees only on or off for leaf litter.");
        toggle("Use Falling Leaf System", c -> c.leafLitterUseFallingLeafSystem, (c, v) -> c.leafLitterUseFallingLeafSystem = v,
                "Turns use falling leaf system on or off for leaf litter.");
        // Each slider passes its lower bound, upper bound and step before the lambdas. Density
        // runs from 0 to 30 in steps of 0.5, so 60 steps span the range.
        slider("Density", 0.0D, 30.0D, 0.5D, c -> c.leafLitterDensity, (c, v) -> c.leafLitterDensity = v,
                "Spawn density of leaf litter.");
        slider("Fall Speed", 0.0D, 0.24D, 0.005D, c -> c.leafLitterFallSpeed, (c, v) -> c.leafLitterFallSpeed = v,
                "Fall Speed of leaf litter.");
        slider("Friction", 0.62D, 0.98D, 0.005D, c -> c.leafLitterFriction, (c, v) -> c.leafLitterFriction = v,
                "Friction of leaf litter.");
        // Particle Cap is an int field, but the slider works in doubles. The setter rounds with
        // Math.round and casts the long result to int, so a slider value of 95.6 is stored as 96.
        // The upper bound of 4096 is well inside int range.
        slider("Particle Cap", 0.0D, 4096.0D, 32.0D, c -> c.leafLitterParticleCap, (c, v) -> c.leafLitterParticleCap = (int) Math.round(v),
                "Maximum number of active leaf litter.");
        slider("Pile Chance", 0.0D, 1.0D, 0.01D, c -> c.leafLitterPileChance, (c, v) -> c.leafLitterPileChance = v,
                "Pile Chance of leaf litter.");
        slider("Pile Height", 0.0D, 1.0D, 0.01D, c -> c.leafLitterPileHeight, (c, v) -> c.leafLitterPileHeight = v,
                "Pile Height of leaf litter.");
        // Pile Leaf Count starts at 1, not 0, and is rounded the same way: 1.4 becomes 1, while
        // 1.5 becomes 2 because Math.round rounds halves up.
        slider("Pile Leaf Count", 1.0D, 192.0D, 1.0D, c -> c.leafLitterPileLeafCount, (c, v) -> c.leafLitterPileLeafCount = (int) Math.round(v),
                "Pile Leaf Count of leaf litter.");
        slider("Pile Radius", 0.15D, 5.0D, 0.05D, c -> c.leafLitterPileRadius, (c, v) -> c.leafLitterPileRadius = v,
                "Pile Radius of leaf litter.");
        slider("Push Strength", 0.0D, 0.22D, 0.005D, c -> c.leafLitterPushStrength, (c, v) -> c.leafLitterPushStrength = v,
                "Push Strength of leaf litter.");
        slider("Rain Friction", 0.05D, 0.98D, 0.01D, c -> c.leafLitterRainFriction, (c, v) -> c.leafLitterRainFriction = v,
                "Rain Friction of leaf litter.");
        slider("Reaction Radius", 0.2D, 4.0D, 0.05D, c -> c.leafLitterReactionRadius, (c, v) -> c.leafLitterReactionRadius = v,
                "Reaction Radius of leaf litter.");
        slider("Rotation Friction", 0.0D, 0.75D, 0.01D, c -> c.leafLitterRotationFriction, (c, v) -> c.leafLitterRotationFriction = v,
                "Rotation Friction of leaf litter.");
        // Scan Attempts is another integer field rounded from the slider, with bounds of 1 and
        // 256.
        slider("Scan Attempts", 1.0D, 256.0D, 1.0D, c -> c.leafLitterScanAttempts, (c, v) -> c.leafLitterScanAttempts = (int) Math.round(v),
                "Scan Attempts of leaf litter.");
        slider("Size", 0.05D, 2.0D, 0.01D, c -> c.leafLitterSize, (c, v) -> c.leafLitterSize = v,
                "Size of leaf litter.");
        slider("Spawn Range", 4.0D, 96.0D, 1.0D, c -> c.leafLitterSpawnRange, (c, v) -> c.leafLitterSpawnRange = v,
                "Radius around the player in which leaf litter can appear.");
        slider("Water Friction", 0.8D, 0.999D, 0.002D, c -> c.leafLitterWaterFriction, (c, v) -> c.leafLitterWaterFriction = v,
                "Water Friction of leaf litter.");
        // Rows after this header form the kick-up group. Labels such as Size and Particle Cap
        // repeat here, but these rows write the leafLitterKickup* fields, not the ground litter
        // fields set above.
        section("Kick-up");
        toggle("Kicked-up leaves", c -> c.leafLitterKickupEnabled, (c, v) -> c.leafLitterKickupEnabled = v,
                "Turns kicked-up leaves on or off.");
        slider("Chance", 0.0D, 1.0D, 0.01D, c -> c.leafLitterKickupChance, (c, v) -> c.leafLitterKickupChance = v,
                "Chance of kicked-up leaves.");
        slider("Count", 0.0D, 16.0D, 1.0D, c -> c.leafLitterKickupCount, (c, v) -> c.leafLitterKickupCount = (int) Math.round(v),
                "Count of kicked-up leaves.");
        slider("Gravity", 0.0D, 0.04D, 0.001D, c -> c.leafLitterKickupGravity, (c, v) -> c.leafLitterKickupGravity = v,
                "Gravity of kicked-up leaves.");
        slider("Lifetime (s)", 0.1D, 4.0D, 0.05D, c -> c.leafLitterKickupLifetimeSeconds, (c, v) -> c.leafLitterKickupLifetimeSeconds = v,
                "Lifetime of kicked-up leaves, in seconds.");
        slider("Lift", 0.0D, 0.2D, 0.002D, c -> c.leafLitterKickupLift, (c, v) -> c.leafLitterKickupLift = v,
                "Lift of kicked-up leaves.");
        slider("Particle Cap", 0.0D, 2048.0D, 10.0D, c -> c.leafLitterKickupParticleCap, (c, v) -> c.leafLitterKickupParticleCap = (int) Math.round(v),
                "Maximum number of active kicked-up leaves.");
        slider("Size", 0.05D, 2.0D, 0.01D, c -> c.leafLitterKickupSize, (c, v) -> c.leafLitterKickupSize = v,
                "Size of kicked-up leaves.");
        slider("Spread", 0.0D, 0.2D, 0.002D, c -> c.leafLitterKickupSpread, (c, v) -> c.leafLitterKickupSpread = v,
                "Spread of kicked-up leaves.");
        slider("Squish", 0.0D, 1.0D, 0.01D, c -> c.leafLitterKickupSquish, (c, v) -> c.leafLitterKickupSquish = v,
                "Squish of kicked-up leaves.");
        // The sound group repeats the pattern: one enable toggle, then volume sliders from 0 to 2
        // in steps of 0.01, plus one integer voice count.
        section("Sounds");
        toggle("Sounds", c -> c.leafLitterSoundsEnabled, (c, v) -> c.leafLitterSoundsEnabled = v,
                "Turns sounds on or off for leaf litter.");
        slider("Contact Volume", 0.0D, 2.0D, 0.01D, c -> c.leafLitterContactVolume, (c, v) -> c.leafLitterContactVolume = v,
                "Contact Volume of the leaf litter sounds.");
        // Landing Sound Voices is rounded to an int, with bounds of 1 and 8.
        slider("Landing Sound Voices", 1.0D, 8.0D, 1.0D, c -> c.leafLitterLandingSoundVoices, (c, v) -> c.leafLitterLandingSoundVoices = (int) Math.round(v),
                "Landing Sound Voices of leaf litter.");
        slider("Land Volume", 0.0D, 2.0D, 0.01D, c -> c.leafLitterLandVolume, (c, v) -> c.leafLitterLandVolume = v,
                "Land Volume of the leaf litter sounds.");
        slider("Rustle Volume", 0.0D, 2.0D, 0.01D, c -> c.leafLitterRustleVolume, (c, v) -> c.leafLitterRustleVolume = v,
                "Rustle Volume of the leaf litter sounds.");
        slider("Slide Volume", 0.0D, 2.0D, 0.01D, c -> c.leafLitterSlideVolume, (c, v) -> c.leafLitterSlideVolume = v,
                "Slide Volume of the leaf litter sounds.");
        slider("Sound Master Volume", 0.0D, 2.0D, 0.01D, c -> c.leafLitterSoundMasterVolume, (c, v) -> c.leafLitterSoundMasterVolume = v,
                "Sound Master Volume of the leaf litter sounds.");
        slider("Walk Volume", 0.0D, 2.0D, 0.01D, c -> c.leafLitterWalkVolume, (c, v) -> c.leafLitterWalkVolume = v,
                "Walk Volume of the leaf litter sounds.");
        // The link builds its target inside a lambda, so the color screen is created only when the
        // base page invokes it. It gets this page as its parent and the same editing and defaults
        // objects this page works on.
        link("Leaf Colors", () -> ExperimentalLeafLitterLeafColorConfigScreen.create(this, editing, defaults),
                "Open the per-leaf litter color and texture editor.");
    }
}

/*
 * Builds the sculk dust mote settings page, with the same rows, labels and slider ranges as the
 * Pale Garden dust page except for Density. Each row binds one sculkDust* field of
 * ExperimentalConfig through getter and setter lambdas and carries a tooltip. create returns the
 * page as a plain Screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalSculkDustConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalSculkDustConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Sculk Dust", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalSculkDustConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Sculk dust motes", c -> c.sculkDustEnabled, (c, v) -> c.sculkDustEnabled = v,
                "Turns sculk dust motes on or off.");
        // Emissive is a second boolean, set independently of the enable toggle above.
        toggle("Emissive", c -> c.sculkDustEmissive, (c, v) -> c.sculkDustEmissive = v,
                "Turns emissive on or off for sculk dust motes.");
        color("Color", c -> c.sculkDustColor, (c, v) -> c.sculkDustColor = v,
                "Color for sculk dust motes, as an RRGGBB hex value.");
        // Density reaches 1000 in steps of 10, five times the Pale Garden dust range of 200 in
        // steps of 2.
        slider("Density", 0.0D, 1000.0D, 10.0D, c -> c.sculkDustDensity, (c, v) -> c.sculkDustDensity = v,
                "Spawn density of sculk dust motes.");
        slider("Direction (deg)", 0.0D, 360.0D, 5.0D, c -> c.sculkDustDirectionDegrees, (c, v) -> c.sculkDustDirectionDegrees = v,
                "Direction of sculk dust motes, in degrees.");
        slider("Direction Randomness", 0.0D, 1.0D, 0.01D, c -> c.sculkDustDirectionRandomness, (c, v) -> c.sculkDustDirectionRandomness = v,
                "Direction Randomness of sculk dust motes.");
        slider("Drift Speed", 0.0D, 6.0D, 0.1D, c -> c.sculkDustDriftSpeed, (c, v) -> c.sculkDustDriftSpeed = v,
                "Drift Speed of sculk dust motes.");
        slider("Height Range", 1.0D, 48.0D, 0.5D, c -> c.sculkDustHeightRange, (c, v) -> c.sculkDustHeightRange = v,
                "Height Range of sculk dust motes.");
        // Lifetime cannot be 0: it starts at 0.25 seconds and moves in steps of 0.25 up to 12.
        slider("Lifetime (s)", 0.25D, 12.0D, 0.25D, c -> c.sculkDustLifetimeSeconds, (c, v) -> c.sculkDustLifetimeSeconds = v,
                "Lifetime of sculk dust motes, in seconds.");
        slider("Near Fade Distance", 0.0D, 24.0D, 0.25D, c -> c.sculkDustNearFadeDistance, (c, v) -> c.sculkDustNearFadeDistance = v,
                "Near Fade Distance of sculk dust motes.");
        slider("Opacity", 0.0D, 2.0D, 0.02D, c -> c.sculkDustOpacity, (c, v) -> c.sculkDustOpacity = v,
                "Opacity of sculk dust motes.");
        // The cap is an int field, filled by Math.round and then a cast, so 2037.5 becomes 2038.
        slider("Particle Cap", 0.0D, 4096.0D, 25.0D, c -> c.sculkDustParticleCap, (c, v) -> c.sculkDustParticleCap = (int) Math.round(v),
                "Maximum number of active sculk dust motes.");
        slider("Size", 0.02D, 1.0D, 0.01D, c -> c.sculkDustSize, (c, v) -> c.sculkDustSize = v,
                "Size of sculk dust motes.");
        slider("Spawn Range", 4.0D, 96.0D, 1.0D, c -> c.sculkDustSpawnRange, (c, v) -> c.sculkDustSpawnRange = v,
                "Radius around the player in which sculk dust motes can appear.");
        slider("Speed Variation", 0.0D, 1.0D, 0.01D, c -> c.sculkDustSpeedVariation, (c, v) -> c.sculkDustSpeedVariation = v,
                "Speed Variation of sculk dust motes.");
        slider("Squish", 0.0D, 1.0D, 0.01D, c -> c.sculkDustSquish, (c, v) -> c.sculkDustSquish = v,
                "Squish of sculk dust motes.");
        // Upward Speed is signed, from -2 to 6, so a value such as -1.5 is valid.
        slider("Upward Speed", -2.0D, 6.0D, 0.1D, c -> c.sculkDustUpwardSpeed, (c, v) -> c.sculkDustUpwardSpeed = v,
                "Upward Speed of sculk dust motes.");
        // Wiggle Amplitude and Wiggle Frequency are the last rows, and 0 is within range for both.
        slider("Wiggle Amplitude", 0.0D, 1.5D, 0.02D, c -> c.sculkDustWiggleAmplitude, (c, v) -> c.sculkDustWiggleAmplitude = v,
                "Wiggle Amplitude of sculk dust motes.");
        slider("Wiggle Frequency", 0.0D, 8.0D, 0.1D, c -> c.sculkDustWiggleFrequency, (c, v) -> c.sculkDustWiggleFrequency = v,
                "Wiggle Frequency of sculk dust motes.");
    }
}

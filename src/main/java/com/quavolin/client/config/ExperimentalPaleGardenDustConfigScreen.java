/*
 * Builds the Pale Garden dust mote settings page: two toggles, a hex color row and a run of
 * sliders. Each row binds one paleGardenDust* field of ExperimentalConfig through a getter and a
 * setter lambda and carries a tooltip. After the toggles and the color row, the sliders are added
 * in alphabetical order of their labels. The sculk dust page uses the same rows and ranges,
 * differing only in field names and in the Density range.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalPaleGardenDustConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalPaleGardenDustConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Pale Garden Dust", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalPaleGardenDustConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Pale Garden dust motes", c -> c.paleGardenDustEnabled, (c, v) -> c.paleGardenDustEnabled = v,
                "Turns Pale Garden dust motes on or off.");
        toggle("Emissive", c -> c.paleGardenDustEmissive, (c, v) -> c.paleGardenDustEmissive = v,
                "Turns emissive on or off for Pale Garden dust motes.");
        // The color row is a separate row type from the sliders, and its tooltip asks the user to
        // enter an RRGGBB hex value.
        color("Color", c -> c.paleGardenDustColor, (c, v) -> c.paleGardenDustColor = v,
                "Color for Pale Garden dust motes, as an RRGGBB hex value.");
        // Density runs from 0 to 200 in steps of 2, so 0 is a valid setting and 100 steps span the
        // range.
        slider("Density", 0.0D, 200.0D, 2.0D, c -> c.paleGardenDustDensity, (c, v) -> c.paleGardenDustDensity = v,
                "Spawn density of Pale Garden dust motes.");
        // Direction is in degrees over a full turn, 0 to 360 in steps of 5. Direction Randomness
        // below is a separate value from 0 to 1.
        slider("Direction (deg)", 0.0D, 360.0D, 5.0D, c -> c.paleGardenDustDirectionDegrees, (c, v) -> c.paleGardenDustDirectionDegrees = v,
                "Direction of Pale Garden dust motes, in degrees.");
        slider("Direction Randomness", 0.0D, 1.0D, 0.01D, c -> c.paleGardenDustDirectionRandomness, (c, v) -> c.paleGardenDustDirectionRandomness = v,
                "Direction Randomness of Pale Garden dust motes.");
        slider("Drift Speed", 0.0D, 6.0D, 0.1D, c -> c.paleGardenDustDriftSpeed, (c, v) -> c.paleGardenDustDriftSpeed = v,
                "Drift Speed of Pale Garden dust motes.");
        slider("Height Range", 1.0D, 48.0D, 0.5D, c -> c.paleGardenDustHeightRange, (c, v) -> c.paleGardenDustHeightRange = v,
                "Height Range of Pale Garden dust motes.");
        slider("Lifetime (s)", 0.25D, 12.0D, 0.25D, c -> c.paleGardenDustLifetimeSeconds, (c, v) -> c.paleGardenDustLifetimeSeconds = v,
                "Lifetime of Pale Garden dust motes, in seconds.");
        // Near Fade Distance can be 0 and moves in steps of 0.25 up to 24.
        slider("Near Fade Distance", 0.0D, 24.0D, 0.25D, c -> c.paleGardenDustNearFadeDistance, (c, v) -> c.paleGardenDustNearFadeDistance = v,
                "Near Fade Distance of Pale Garden dust motes.");
        slider("Opacity", 0.0D, 2.0D, 0.02D, c -> c.paleGardenDustOpacity, (c, v) -> c.paleGardenDustOpacity = v,
                "Opacity of Pale Garden dust motes.");
        // The cap is an int field. The slider's double is rounded with Math.round and then cast,
        // so 1012.5 becomes 1013 and 0 stays 0.
        slider("Particle Cap", 0.0D, 4096.0D, 25.0D, c -> c.paleGardenDustParticleCap, (c, v) -> c.paleGardenDustParticleCap = (int) Math.round(v),
                "Maximum number of active Pale Garden dust motes.");
        slider("Size", 0.02D, 1.0D, 0.01D, c -> c.paleGardenDustSize, (c, v) -> c.paleGardenDustSize = v,
                "Size of Pale Garden dust motes.");
        slider("Spawn Range", 4.0D, 96.0D, 1.0D, c -> c.paleGardenDustSpawnRange, (c, v) -> c.paleGardenDustSpawnRange = v,
                "Radius around the player in which Pale Garden dust motes can appear.");
        slider("Speed Variation", 0.0D, 1.0D, 0.01D, c -> c.paleGardenDustSpeedVariation, (c, v) -> c.paleGardenDustSpeedVariation = v,
                "Speed Variation of Pale Garden dust motes.");
        slider("Squish", 0.0D, 1.0D, 0.01D, c -> c.paleGardenDustSquish, (c, v) -> c.paleGardenDustSquish = v,
                "Squish of Pale Garden dust motes.");
        // Upward Speed accepts -2 through 6, so negative values are valid here.
        slider("Upward Speed", -2.0D, 6.0D, 0.1D, c -> c.paleGardenDustUpwardSpeed, (c, v) -> c.paleGardenDustUpwardSpeed = v,
                "Upward Speed of Pale Garden dust motes.");
        // The two wiggle values are set independently: amplitude runs from 0 to 1.5 in steps of
        // 0.02, and frequency from 0 to 8 in steps of 0.1.
        slider("Wiggle Amplitude", 0.0D, 1.5D, 0.02D, c -> c.paleGardenDustWiggleAmplitude, (c, v) -> c.paleGardenDustWiggleAmplitude = v,
                "Wiggle Amplitude of Pale Garden dust motes.");
        slider("Wiggle Frequency", 0.0D, 8.0D, 0.1D, c -> c.paleGardenDustWiggleFrequency, (c, v) -> c.paleGardenDustWiggleFrequency = v,
                "Wiggle Frequency of Pale Garden dust motes.");
    }
}

/*
 * Builds the End dust settings page: two toggles, for the effect itself and its emissive look,
 * then thirteen sliders, each bound through getter and setter lambdas to an endDust field of
 * ExperimentalConfig. Only the particle cap is an int and is rounded when written; the other
 * sliders store doubles directly. Construction goes through create, which returns the page as a
 * Screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalEndDustConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalEndDustConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("End Dust", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalEndDustConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("End dust motes", c -> c.endDustEnabled, (c, v) -> c.endDustEnabled = v,
                "Turns End dust motes on or off.");
        // Emissive is a separate boolean from the main switch, and its setter writes it
        // independently of whether End dust is on.
        toggle("Emissive", c -> c.endDustEmissive, (c, v) -> c.endDustEmissive = v,
                "Turns emissive on or off for End dust motes.");
        slider("Density", 0.0D, 200.0D, 2.0D, c -> c.endDustDensity, (c, v) -> c.endDustDensity = v,
                "Spawn density of End dust motes.");
        slider("Height Range", 1.0D, 48.0D, 0.5D, c -> c.endDustHeightRange, (c, v) -> c.endDustHeightRange = v,
                "Height Range of End dust motes.");
        slider("Lifetime (s)", 0.25D, 12.0D, 0.25D, c -> c.endDustLifetimeSeconds, (c, v) -> c.endDustLifetimeSeconds = v,
                "Lifetime of End dust motes, in seconds.");
        slider("Opacity", 0.0D, 2.0D, 0.02D, c -> c.endDustOpacity, (c, v) -> c.endDustOpacity = v,
                "Opacity of End dust motes.");
        // The setter rounds the double before the int cast, so 1012.5 stores 1013 and 1012.4
        // stores 1012.
        slider("Particle Cap", 0.0D, 4096.0D, 25.0D, c -> c.endDustParticleCap, (c, v) -> c.endDustParticleCap = (int) Math.round(v),
                "Maximum number of active End dust motes.");
        slider("Rise Speed", 0.0D, 6.0D, 0.1D, c -> c.endDustRiseSpeed, (c, v) -> c.endDustRiseSpeed = v,
                "Rise Speed of End dust motes.");
        // Size cannot go below 0.02. From there, the 0.01 step gives 98 intervals up to 1.0.
        slider("Size", 0.02D, 1.0D, 0.01D, c -> c.endDustSize, (c, v) -> c.endDustSize = v,
                "Size of End dust motes.");
        slider("Spawn Range", 4.0D, 96.0D, 1.0D, c -> c.endDustSpawnRange, (c, v) -> c.endDustSpawnRange = v,
                "Radius around the player in which End dust motes can appear.");
        slider("Speed Variation", 0.0D, 1.0D, 0.01D, c -> c.endDustSpeedVariation, (c, v) -> c.endDustSpeedVariation = v,
                "Speed Variation of End dust motes.");
        slider("Squish", 0.0D, 1.0D, 0.01D, c -> c.endDustSquish, (c, v) -> c.endDustSquish = v,
                "Squish of End dust motes.");
        slider("Void Density Boost", 0.0D, 5.0D, 0.05D, c -> c.endDustVoidDensityBoost, (c, v) -> c.endDustVoidDensityBoost = v,
                "Void Density Boost of End dust motes.");
        // Wiggle Amplitude and Wiggle Frequency are independent sliders. Either can be stored as
        // 0, since both ranges start at zero.
        slider("Wiggle Amplitude", 0.0D, 1.5D, 0.02D, c -> c.endDustWiggleAmplitude, (c, v) -> c.endDustWiggleAmplitude = v,
                "Wiggle Amplitude of End dust motes.");
        slider("Wiggle Frequency", 0.0D, 8.0D, 0.1D, c -> c.endDustWiggleFrequency, (c, v) -> c.endDustWiggleFrequency = v,
                "Wiggle Frequency of End dust motes.");
    }
}

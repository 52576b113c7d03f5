/*
 * Builds the cave dust settings page: one toggle followed by fourteen sliders, each tied to a
 * single caveDust field of ExperimentalConfig by a getter and setter lambda pair. The private
 * constructor labels the page and passes parent, editing and defaults to the base class. The
 * static create is the only way to build it and returns the page typed as a plain Screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalCaveDustConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalCaveDustConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Cave Dust", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalCaveDustConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Cave dust motes", c -> c.caveDustEnabled, (c, v) -> c.caveDustEnabled = v,
                "Turns cave dust motes on or off.");
        slider("Brightness", 0.0D, 2.0D, 0.02D, c -> c.caveDustBrightness, (c, v) -> c.caveDustBrightness = v,
                "Brightness of cave dust motes.");
        slider("Density", 0.0D, 20.0D, 0.25D, c -> c.caveDustDensity, (c, v) -> c.caveDustDensity = v,
                "Spawn density of cave dust motes.");
        // Both 0 and 360 lie on the 5-degree grid, so the slider offers 73 positions, and its two
        // ends name the same heading.
        slider("Direction (deg)", 0.0D, 360.0D, 5.0D, c -> c.caveDustDirectionDegrees, (c, v) -> c.caveDustDirectionDegrees = v,
                "Direction of cave dust motes, in degrees.");
        slider("Height Spread", 0.25D, 12.0D, 0.25D, c -> c.caveDustHeightSpread, (c, v) -> c.caveDustHeightSpread = v,
                "Height Spread of cave dust motes.");
        slider("Max Lifetime (s)", 0.5D, 30.0D, 0.5D, c -> c.caveDustMaxLifetimeSeconds, (c, v) -> c.caveDustMaxLifetimeSeconds = v,
                "Max Lifetime of cave dust motes, in seconds.");
        // Sky light levels are whole numbers from 0 to 15, and the setter rounds the double to the
        // nearest whole number, so 11.5 stores 12.
        slider("Max Sky Light", 0.0D, 15.0D, 1.0D, c -> c.caveDustMaxSkyLight, (c, v) -> c.caveDustMaxSkyLight = (int) Math.round(v),
                "Max Sky Light of cave dust motes.");
        slider("Min Lifetime (s)", 0.5D, 30.0D, 0.5D, c -> c.caveDustMinLifetimeSeconds, (c, v) -> c.caveDustMinLifetimeSeconds = v,
                "Min Lifetime of cave dust motes, in seconds.");
        slider("Opacity", 0.0D, 2.0D, 0.02D, c -> c.caveDustOpacity, (c, v) -> c.caveDustOpacity = v,
                "Opacity of cave dust motes.");
        // A step of 25 across 0 to 3000 gives 120 intervals. The setter rounds and casts because
        // the cap field is an int, and 0 is within range.
        slider("Particle Cap", 0.0D, 3000.0D, 25.0D, c -> c.caveDustParticleCap, (c, v) -> c.caveDustParticleCap = (int) Math.round(v),
                "Maximum number of active cave dust motes.");
        slider("Randomness", 0.0D, 1.0D, 0.01D, c -> c.caveDustRandomness, (c, v) -> c.caveDustRandomness = v,
                "Randomness of cave dust motes.");
        slider("Size", 0.005D, 0.25D, 0.005D, c -> c.caveDustSize, (c, v) -> c.caveDustSize = v,
                "Size of cave dust motes.");
        slider("Spawn Range", 4.0D, 64.0D, 1.0D, c -> c.caveDustSpawnRange, (c, v) -> c.caveDustSpawnRange = v,
                "Radius around the player in which cave dust motes can appear.");
        slider("Speed", 0.0D, 4.0D, 0.05D, c -> c.caveDustSpeed, (c, v) -> c.caveDustSpeed = v,
                "Speed of cave dust motes.");
        // Warmth is the only range on this page that is centred on zero, running from -1 to 1 in
        // 0.02 steps, 100 intervals.
        slider("Warmth", -1.0D, 1.0D, 0.02D, c -> c.caveDustWarmth, (c, v) -> c.caveDustWarmth = v,
                "Warmth of cave dust motes.");
    }
}

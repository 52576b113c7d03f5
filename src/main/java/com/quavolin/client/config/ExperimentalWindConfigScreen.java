/*
 * Builds the wind settings page on an ExperimentalConfig, reached through the static create
 * method. It holds two toggles and five sliders: the gust rows write the worldAmbienceWind fields,
 * and the remaining rows write the wind particle, sample and direction fields. Each row reads and
 * writes through getter and setter lambdas.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalWindConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    /**
     * Private, so the page is built only through create, with a fixed title.
     */
    private ExperimentalWindConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Wind Gusts", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalWindConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Gusts", c -> c.worldAmbienceWindGustsEnabled, (c, v) -> c.worldAmbienceWindGustsEnabled = v,
                "Turns gusts on or off for wind gusts.");
        slider("Density", 0.0D, 4.0D, 0.05D, c -> c.worldAmbienceWindDensity, (c, v) -> c.worldAmbienceWindDensity = v,
                "Spawn density of wind gusts.");
        slider("Intensity", 0.0D, 4.0D, 0.05D, c -> c.worldAmbienceWindIntensity, (c, v) -> c.worldAmbienceWindIntensity = v,
                "Intensity of wind gusts.");
        slider("Size", 0.1D, 4.0D, 0.05D, c -> c.worldAmbienceWindSize, (c, v) -> c.worldAmbienceWindSize = v,
                "Size of wind gusts.");
        toggle("Wind Particles", c -> c.windParticlesEnabled, (c, v) -> c.windParticlesEnabled = v,
                "Turns wind particles on or off for wind.");
        // windAirSamples is an int. Whole steps from 1 to 64, with the setter rounding, so 7.5
        // becomes 8.
        slider("Wind Air Samples", 1.0D, 64.0D, 1.0D, c -> c.windAirSamples, (c, v) -> c.windAirSamples = (int) Math.round(v),
                "Wind Air Samples of wind.");
        // Whole degrees from 0 to 360, both ends included.
        slider("Wind Direction (deg)", 0.0D, 360.0D, 1.0D, c -> c.windDirectionDegrees, (c, v) -> c.windDirectionDegrees = v,
                "Wind Direction of wind, in degrees.");
    }
}

/*
 * Builds the vulture settings page: one toggle and nineteen sliders tied to the
 * worldAmbienceVulture fields of an ExperimentalConfig. The static create method passes the title,
 * parent, edited config and defaults config to the ShineSettingsPage base. In addRows, each slider
 * pairs a label, range and step with a getter and setter lambda that work directly on the config.
 * The two integer fields round the slider's double in their setters.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalVultureConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    /**
     * Private, so pages are made only through create, which supplies the parent and both configs.
     */
    private ExperimentalVultureConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Vultures", parent, editing, defaults);
    }

    /**
     * Returned as a Screen so callers stay independent of this class.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalVultureConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Vultures", c -> c.worldAmbienceVulturesEnabled, (c, v) -> c.worldAmbienceVulturesEnabled = v,
                "Turns vultures on or off.");
        slider("Bank (deg)", 0.0D, 35.0D, 0.5D, c -> c.worldAmbienceVultureBankDegrees, (c, v) -> c.worldAmbienceVultureBankDegrees = v,
                "Bank of vultures, in degrees.");
        // Integer count from 0 to 8. The setter rounds, so 3.5 becomes 4.
        slider("Cap", 0.0D, 8.0D, 1.0D, c -> c.worldAmbienceVultureCap, (c, v) -> c.worldAmbienceVultureCap = (int) Math.round(v),
                "Maximum number of active vultures.");
        slider("Flap (deg)", 5.0D, 60.0D, 1.0D, c -> c.worldAmbienceVultureFlapDegrees, (c, v) -> c.worldAmbienceVultureFlapDegrees = v,
                "Flap of vultures, in degrees.");
        slider("Flap Speed", 0.2D, 4.0D, 0.05D, c -> c.worldAmbienceVultureFlapSpeed, (c, v) -> c.worldAmbienceVultureFlapSpeed = v,
                "Flap Speed of vultures.");
        // Integer from 1 to 5 in whole steps, rounded in the setter like Cap.
        slider("Flaps Per Burst", 1.0D, 5.0D, 1.0D, c -> c.worldAmbienceVultureFlapsPerBurst, (c, v) -> c.worldAmbienceVultureFlapsPerBurst = (int) Math.round(v),
                "Flaps Per Burst of vultures.");
        slider("Flight Height", 10.0D, 120.0D, 2.0D, c -> c.worldAmbienceVultureFlightHeight, (c, v) -> c.worldAmbienceVultureFlightHeight = v,
                "Flight Height of vultures.");
        slider("Fly Away (s)", 0.0D, 60.0D, 0.5D, c -> c.worldAmbienceVultureFlyAwaySeconds, (c, v) -> c.worldAmbienceVultureFlyAwaySeconds = v,
                "Fly Away of vultures, in seconds.");
        // Glide Max and Glide Min below share the same 1 to 20 second range and 0.25 step, and
        // each writes its own field.
        slider("Glide Max (s)", 1.0D, 20.0D, 0.25D, c -> c.worldAmbienceVultureGlideMaxSeconds, (c, v) -> c.worldAmbienceVultureGlideMaxSeconds = v,
                "Glide Max of vultures, in seconds.");
        slider("Glide Min (s)", 1.0D, 20.0D, 0.25D, c -> c.worldAmbienceVultureGlideMinSeconds, (c, v) -> c.worldAmbienceVultureGlideMinSeconds = v,
                "Glide Min of vultures, in seconds.");
        // Max Interval and Min Interval share the 5 to 900 second range with step 10. The glide
        // and interval rows are listed max before min.
        slider("Max Interval (s)", 5.0D, 900.0D, 10.0D, c -> c.worldAmbienceVultureMaxSeconds, (c, v) -> c.worldAmbienceVultureMaxSeconds = v,
                "Longest wait between vulture appearances, in seconds.");
        slider("Min Distance", 0.0D, 128.0D, 2.0D, c -> c.worldAmbienceVultureMinDistance, (c, v) -> c.worldAmbienceVultureMinDistance = v,
                "Min Distance of vultures.");
        slider("Min Interval (s)", 5.0D, 900.0D, 10.0D, c -> c.worldAmbienceVultureMinSeconds, (c, v) -> c.worldAmbienceVultureMinSeconds = v,
                "Shortest wait between vulture appearances, in seconds.");
        slider("Orbit Circles", 0.25D, 4.0D, 0.05D, c -> c.worldAmbienceVultureOrbitCircles, (c, v) -> c.worldAmbienceVultureOrbitCircles = v,
                "Orbit Circles of vultures.");
        slider("Orbit Radius", 6.0D, 64.0D, 1.0D, c -> c.worldAmbienceVultureOrbitRadius, (c, v) -> c.worldAmbienceVultureOrbitRadius = v,
                "Orbit Radius of vultures.");
        // Finest range on this page: 0.03 to 0.75 in steps of 0.01.
        slider("Orbit Speed", 0.03D, 0.75D, 0.01D, c -> c.worldAmbienceVultureOrbitSpeed, (c, v) -> c.worldAmbienceVultureOrbitSpeed = v,
                "Orbit Speed of vultures.");
        slider("Render Distance", 32.0D, 256.0D, 5.0D, c -> c.worldAmbienceVultureRenderDistance, (c, v) -> c.worldAmbienceVultureRenderDistance = v,
                "Render Distance of vultures.");
        slider("Size", 0.5D, 8.0D, 0.1D, c -> c.worldAmbienceVultureSize, (c, v) -> c.worldAmbienceVultureSize = v,
                "Size of vultures.");
        slider("Spawn Range", 16.0D, 192.0D, 2.0D, c -> c.worldAmbienceVultureSpawnRange, (c, v) -> c.worldAmbienceVultureSpawnRange = v,
                "Radius around the player in which vultures can appear.");
        // Seconds, from 0 to 10 in 0.05 steps.
        slider("Squish (s)", 0.0D, 10.0D, 0.05D, c -> c.worldAmbienceVultureSquishSeconds, (c, v) -> c.worldAmbienceVultureSquishSeconds = v,
                "Squish of vultures, in seconds.");
    }
}

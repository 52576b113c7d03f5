/*
 * Builds the rain puddles settings page: one enable toggle followed by sliders for density, fade
 * timing, lifetime, opacity, cap, scan attempts, size and spawn range. Each row reads and writes
 * one rainPuddle* field of ExperimentalConfig. Two of the fields, the cap and the scan attempts,
 * are ints rounded from the slider's double.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalRainPuddlesConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalRainPuddlesConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Rain Puddles", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalRainPuddlesConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Rain puddles", c -> c.rainPuddlesEnabled, (c, v) -> c.rainPuddlesEnabled = v,
                "Turns rain puddles on or off.");
        // After Rain Density and Density have the same tooltip text but write different fields:
        // rainPuddleAfterRainDensity and rainPuddleDensity.
        slider("After Rain Density", 0.0D, 20.0D, 0.05D, c -> c.rainPuddleAfterRainDensity, (c, v) -> c.rainPuddleAfterRainDensity = v,
                "Spawn density of rain puddles.");
        // After Rain Spawn runs from 0 to 600 seconds in steps of 10 seconds.
        slider("After Rain Spawn (s)", 0.0D, 600.0D, 10.0D, c -> c.rainPuddleAfterRainSpawnSeconds, (c, v) -> c.rainPuddleAfterRainSpawnSeconds = v,
                "After Rain Spawn of rain puddles, in seconds.");
        slider("Density", 0.0D, 20.0D, 0.05D, c -> c.rainPuddleDensity, (c, v) -> c.rainPuddleDensity = v,
                "Spawn density of rain puddles.");
        slider("Fade In (s)", 0.0D, 60.0D, 1.0D, c -> c.rainPuddleFadeInSeconds, (c, v) -> c.rainPuddleFadeInSeconds = v,
                "Fade In of rain puddles, in seconds.");
        slider("Fade Out (s)", 0.0D, 60.0D, 1.0D, c -> c.rainPuddleFadeOutSeconds, (c, v) -> c.rainPuddleFadeOutSeconds = v,
                "Fade Out of rain puddles, in seconds.");
        // Max Lifetime and Min Lifetime share the range 2 to 900 seconds and are set
        // independently; this page keeps no relation between them.
        slider("Max Lifetime (s)", 2.0D, 900.0D, 10.0D, c -> c.rainPuddleMaxLifetimeSeconds, (c, v) -> c.rainPuddleMaxLifetimeSeconds = v,
                "Max Lifetime of rain puddles, in seconds.");
        slider("Min Lifetime (s)", 2.0D, 900.0D, 10.0D, c -> c.rainPuddleMinLifetimeSeconds, (c, v) -> c.rainPuddleMinLifetimeSeconds = v,
                "Min Lifetime of rain puddles, in seconds.");
        slider("Opacity", 0.0D, 1.0D, 0.01D, c -> c.rainPuddleOpacity, (c, v) -> c.rainPuddleOpacity = v,
                "Opacity of rain puddles.");
        // Particle Cap and Scan Attempts are int fields. Each setter rounds the double with
        // Math.round and casts, so 12.5 becomes 13.
        slider("Particle Cap", 0.0D, 2500.0D, 10.0D, c -> c.rainPuddleParticleCap, (c, v) -> c.rainPuddleParticleCap = (int) Math.round(v),
                "Maximum number of active rain puddles.");
        slider("Scan Attempts", 1.0D, 256.0D, 1.0D, c -> c.rainPuddleScanAttempts, (c, v) -> c.rainPuddleScanAttempts = (int) Math.round(v),
                "Scan Attempts of rain puddles.");
        slider("Size", 0.05D, 4.0D, 0.05D, c -> c.rainPuddleSize, (c, v) -> c.rainPuddleSize = v,
                "Size of rain puddles.");
        // Spawn Range tops out at 64 here, not the 96 used on the other pages.
        slider("Spawn Range", 4.0D, 64.0D, 1.0D, c -> c.rainPuddleSpawnRange, (c, v) -> c.rainPuddleSpawnRange = v,
                "Radius around the player in which rain puddles can appear.");
    }
}

/*
 * Builds the clearing-rain settings page: three toggles and twenty-three sliders bound to the
 * customRainClearing fields of an ExperimentalConfig. The static create method passes the title,
 * parent screen, edited config and defaults config to the ShineSettingsPage base. In addRows, each
 * row links a label, and for sliders a range and step, to a getter and setter lambda on the
 * config. The particle cap and the splash cap are ints, and their setters round the slider value.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalWeatherClearingRainConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    /**
     * Private constructor with a fixed title; outside code goes through create.
     */
    private ExperimentalWeatherClearingRainConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Clearing Rain", parent, editing, defaults);
    }

    /**
     * Gives callers a plain Screen, so they never depend on this subclass.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalWeatherClearingRainConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Clearing rain", c -> c.customRainClearingEnabled, (c, v) -> c.customRainClearingEnabled = v,
                "Turns clearing rain on or off.");
        // Sound and Surface Splashes each have their own field, set apart from the main Clearing
        // rain toggle.
        toggle("Sound", c -> c.customRainClearingSoundEnabled, (c, v) -> c.customRainClearingSoundEnabled = v,
                "Turns sound on or off for clearing rain.");
        toggle("Surface Splashes", c -> c.customRainClearingSurfaceSplashes, (c, v) -> c.customRainClearingSurfaceSplashes = v,
                "Turns surface splashes on or off for clearing rain.");
        // Symmetric range from -65 to 65 in whole steps, so negative angles can be entered.
        slider("Angle", -65.0D, 65.0D, 1.0D, c -> c.customRainClearingAngle, (c, v) -> c.customRainClearingAngle = v,
                "Angle of clearing rain.");
        slider("Density", 0.0D, 20.0D, 0.25D, c -> c.customRainClearingDensity, (c, v) -> c.customRainClearingDensity = v,
                "Spawn density of clearing rain.");
        // Whole steps from 0 to 360, distinct from Angle above.
        slider("Direction", 0.0D, 360.0D, 1.0D, c -> c.customRainClearingDirection, (c, v) -> c.customRainClearingDirection = v,
                "Direction of clearing rain.");
        // Seconds, from 0 to 600 in steps of 10, so 60 steps.
        slider("Duration (s)", 0.0D, 600.0D, 10.0D, c -> c.customRainClearingDurationSeconds, (c, v) -> c.customRainClearingDurationSeconds = v,
                "Duration of clearing rain, in seconds.");
        slider("Gust Frequency", 0.0D, 5.0D, 0.05D, c -> c.customRainClearingGustFrequency, (c, v) -> c.customRainClearingGustFrequency = v,
                "Gust Frequency of clearing rain.");
        slider("Gust Speed", 0.0D, 6.0D, 0.1D, c -> c.customRainClearingGustSpeed, (c, v) -> c.customRainClearingGustSpeed = v,
                "Gust Speed of clearing rain.");
        slider("Movement Boost", 0.0D, 3.0D, 0.05D, c -> c.customRainClearingMovementBoost, (c, v) -> c.customRainClearingMovementBoost = v,
                "Movement Boost of clearing rain.");
        slider("Opacity", 0.0D, 2.0D, 0.01D, c -> c.customRainClearingOpacity, (c, v) -> c.customRainClearingOpacity = v,
                "Opacity of clearing rain.");
        // The lowest value is 64, not 0, and it moves in steps of 25. The int setter rounds, so
        // 88.4 becomes 88.
        slider("Particle Cap", 64.0D, 5000.0D, 25.0D, c -> c.customRainClearingParticleCap, (c, v) -> c.customRainClearingParticleCap = (int) Math.round(v),
                "Maximum number of active clearing rain.");
        slider("Sound Frequency", 0.0D, 4.0D, 0.05D, c -> c.customRainClearingSoundFrequency, (c, v) -> c.customRainClearingSoundFrequency = v,
                "Sound Frequency of clearing rain.");
        slider("Sound Volume", 0.0D, 8.0D, 0.1D, c -> c.customRainClearingSoundVolume, (c, v) -> c.customRainClearingSoundVolume = v,
                "Sound Volume of the clearing rain sounds.");
        slider("Spawn Range", 4.0D, 64.0D, 1.0D, c -> c.customRainClearingSpawnRange, (c, v) -> c.customRainClearingSpawnRange = v,
                "Radius around the player in which clearing rain can appear.");
        slider("Speed", 0.0D, 4.0D, 0.01D, c -> c.customRainClearingSpeed, (c, v) -> c.customRainClearingSpeed = v,
                "Speed of clearing rain.");
        // Unlike Particle Cap this range starts at 0, and the value is likewise rounded to an int.
        slider("Surface Splash Cap", 0.0D, 4000.0D, 25.0D, c -> c.customRainClearingSurfaceSplashCap, (c, v) -> c.customRainClearingSurfaceSplashCap = (int) Math.round(v),
                "Maximum number of active clearing rain.");
        slider("Surface Splash Density", 0.0D, 20.0D, 0.05D, c -> c.customRainClearingSurfaceSplashDensity, (c, v) -> c.customRainClearingSurfaceSplashDensity = v,
                "Spawn density of clearing rain.");
        slider("Surface Splash Opacity", 0.0D, 1.0D, 0.01D, c -> c.customRainClearingSurfaceSplashOpacity, (c, v) -> c.customRainClearingSurfaceSplashOpacity = v,
                "Surface Splash Opacity of clearing rain.");
        slider("Surface Splash Range", 4.0D, 64.0D, 1.0D, c -> c.customRainClearingSurfaceSplashRange, (c, v) -> c.customRainClearingSurfaceSplashRange = v,
                "Surface Splash Range of clearing rain.");
        // Smallest lower bound among the size rows: 0.05.
        slider("Surface Splash Size", 0.05D, 3.0D, 0.01D, c -> c.customRainClearingSurfaceSplashSize, (c, v) -> c.customRainClearingSurfaceSplashSize = v,
                "Surface Splash Size of clearing rain.");
        slider("Surface Splash Speed", 0.1D, 4.0D, 0.05D, c -> c.customRainClearingSurfaceSplashSpeed, (c, v) -> c.customRainClearingSurfaceSplashSpeed = v,
                "Surface Splash Speed of clearing rain.");
        slider("Wind Strength", 0.0D, 4.0D, 0.05D, c -> c.customRainClearingWindStrength, (c, v) -> c.customRainClearingWindStrength = v,
                "Wind Strength of clearing rain.");
        slider("Wind Variation", 0.0D, 3.0D, 0.05D, c -> c.customRainClearingWindVariation, (c, v) -> c.customRainClearingWindVariation = v,
                "Wind Variation of clearing rain.");
        // Width and height are set on separate sliders with the same 0.1 to 3 range, so each can
        // change on its own.
        slider("XSize", 0.1D, 3.0D, 0.01D, c -> c.customRainClearingXSize, (c, v) -> c.customRainClearingXSize = v,
                "XSize of clearing rain.");
        slider("YSize", 0.1D, 3.0D, 0.01D, c -> c.customRainClearingYSize, (c, v) -> c.customRainClearingYSize = v,
                "YSize of clearing rain.");
    }
}

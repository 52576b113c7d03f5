/*
 * Builds the foliage sway settings page: four toggles (the effect, grass, sounds and spring)
 * followed by twelve sliders, each tied to an interactiveFoliageSway field of ExperimentalConfig
 * through a getter and setter lambda. Every slider here writes its double unchanged, with no
 * rounding, unlike the int-backed sliders on the sibling pages. The private constructor fixes the
 * page title, and create is the sole entry point.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalFoliageSwayConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalFoliageSwayConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Foliage Sway", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalFoliageSwayConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Foliage sway", c -> c.interactiveFoliageSwayEnabled, (c, v) -> c.interactiveFoliageSwayEnabled = v,
                "Turns foliage sway on or off.");
        // The grass, sounds and spring toggles each write their own boolean, separate from the
        // main switch above.
        toggle("Grass", c -> c.interactiveFoliageSwayGrassEnabled, (c, v) -> c.interactiveFoliageSwayGrassEnabled = v,
                "Turns grass on or off for foliage sway.");
        toggle("Sounds", c -> c.interactiveFoliageSwaySoundsEnabled, (c, v) -> c.interactiveFoliageSwaySoundsEnabled = v,
                "Turns sounds on or off for foliage sway.");
        toggle("Spring", c -> c.interactiveFoliageSwaySpringEnabled, (c, v) -> c.interactiveFoliageSwaySpringEnabled = v,
                "Turns spring on or off for foliage sway.");
        slider("Bend", 0.05D, 0.75D, 0.01D, c -> c.interactiveFoliageSwayBend, (c, v) -> c.interactiveFoliageSwayBend = v,
                "Bend of foliage sway.");
        // Decay and Sound Min Speed use a 0.005 step; here that gives 78 intervals between 0.01
        // and 0.4.
        slider("Decay", 0.01D, 0.4D, 0.005D, c -> c.interactiveFoliageSwayDecay, (c, v) -> c.interactiveFoliageSwayDecay = v,
                "Decay of foliage sway.");
        slider("Intensity", 0.0D, 5.0D, 0.05D, c -> c.interactiveFoliageSwayIntensity, (c, v) -> c.interactiveFoliageSwayIntensity = v,
                "Intensity of foliage sway.");
        slider("Radius", 0.25D, 4.0D, 0.05D, c -> c.interactiveFoliageSwayRadius, (c, v) -> c.interactiveFoliageSwayRadius = v,
                "Radius of foliage sway.");
        slider("Range", 2.0D, 32.0D, 0.5D, c -> c.interactiveFoliageSwayRange, (c, v) -> c.interactiveFoliageSwayRange = v,
                "Range of foliage sway.");
        slider("Sound Fade Speed", 0.05D, 1.0D, 0.01D, c -> c.interactiveFoliageSwaySoundFadeSpeed, (c, v) -> c.interactiveFoliageSwaySoundFadeSpeed = v,
                "Sound Fade Speed of foliage sway.");
        // A range of 0.3 in 0.005 steps gives 60 intervals up from zero.
        slider("Sound Min Speed", 0.0D, 0.3D, 0.005D, c -> c.interactiveFoliageSwaySoundMinSpeed, (c, v) -> c.interactiveFoliageSwaySoundMinSpeed = v,
                "Sound Min Speed of foliage sway.");
        // Pitch cannot go to zero, since its range runs from 0.5 to 1.75 in 0.02 steps, while the
        // volume slider below does start at 0.
        slider("Sound Pitch", 0.5D, 1.75D, 0.02D, c -> c.interactiveFoliageSwaySoundPitch, (c, v) -> c.interactiveFoliageSwaySoundPitch = v,
                "Sound Pitch of foliage sway.");
        slider("Sound Volume", 0.0D, 3.0D, 0.05D, c -> c.interactiveFoliageSwaySoundVolume, (c, v) -> c.interactiveFoliageSwaySoundVolume = v,
                "Sound Volume of the foliage sway sounds.");
        slider("Speed Boost", 0.0D, 2.5D, 0.05D, c -> c.interactiveFoliageSwaySpeedBoost, (c, v) -> c.interactiveFoliageSwaySpeedBoost = v,
                "Speed Boost of foliage sway.");
        slider("Spring Bounce", 0.0D, 1.0D, 0.01D, c -> c.interactiveFoliageSwaySpringBounce, (c, v) -> c.interactiveFoliageSwaySpringBounce = v,
                "Spring Bounce of foliage sway.");
        // Spring Strength and Spring Bounce are stored whether or not the spring toggle is on,
        // since their setters write unconditionally.
        slider("Spring Strength", 0.02D, 0.65D, 0.01D, c -> c.interactiveFoliageSwaySpringStrength, (c, v) -> c.interactiveFoliageSwaySpringStrength = v,
                "Spring Strength of foliage sway.");
    }
}

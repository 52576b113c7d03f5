/*
 * Builds one settings page that gathers several interaction effects, with section calls dividing
 * the rows into Ambient Motion, Landing Puffs, Mobs, Wind Waves and Ground Decoration. Each group
 * opens with an on/off toggle where it has one, followed by its sliders. Every toggle and slider
 * reads and writes one ExperimentalConfig field through lambdas. No setter here rounds, so every
 * slider field takes the double directly. The page is built only through create.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalInteractiveGeneralConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalInteractiveGeneralConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("General Interaction", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalInteractiveGeneralConfigScreen(parent, editing, defaults);
    }

    /**
     * Rows are grouped by feature, each group preceded by its section call. Adding a row for a
     * feature means placing its call between that feature's section and the next one.
     */
    @Override
    protected void addRows() {
        section("Ambient Motion");
        toggle("Ambient motion", c -> c.interactiveAmbientMotionEnabled, (c, v) -> c.interactiveAmbientMotionEnabled = v,
                "Turns ambient motion on or off.");
        slider("Change (s)", 0.5D, 60.0D, 1.0D, c -> c.interactiveAmbientMotionChangeSeconds, (c, v) -> c.interactiveAmbientMotionChangeSeconds = v,
                "Change of ambient motion, in seconds.");
        // Rain and thunder multipliers share a 0 to 4 range in 0.05 steps, 80 intervals, both for
        // ambient motion here and for wind waves below.
        slider("Rain Strength Multiplier", 0.0D, 4.0D, 0.05D, c -> c.interactiveAmbientMotionRainStrengthMultiplier, (c, v) -> c.interactiveAmbientMotionRainStrengthMultiplier = v,
                "Rain Strength Multiplier of ambient motion.");
        slider("Strength", 0.0D, 3.0D, 0.05D, c -> c.interactiveAmbientMotionStrength, (c, v) -> c.interactiveAmbientMotionStrength = v,
                "Strength of ambient motion.");
        slider("Thunder Strength Multiplier", 0.0D, 4.0D, 0.05D, c -> c.interactiveAmbientMotionThunderStrengthMultiplier, (c, v) -> c.interactiveAmbientMotionThunderStrengthMultiplier = v,
                "Thunder Strength Multiplier of ambient motion.");
        slider("Variation", 0.0D, 2.0D, 0.02D, c -> c.interactiveAmbientMotionVariation, (c, v) -> c.interactiveAmbientMotionVariation = v,
                "Variation of ambient motion.");
        section("Landing Puffs");
        toggle("Landing puffs", c -> c.interactiveLandingPuffEnabled, (c, v) -> c.interactiveLandingPuffEnabled = v,
                "Turns landing puffs on or off.");
        slider("Lift", 0.0D, 3.0D, 0.05D, c -> c.interactiveLandingPuffLift, (c, v) -> c.interactiveLandingPuffLift = v,
                "Lift of landing puffs.");
        // Min Velocity has the smallest top value in this group, 0.6, moved in 0.01 steps for 60
        // intervals.
        slider("Min Velocity", 0.0D, 0.6D, 0.01D, c -> c.interactiveLandingPuffMinVelocity, (c, v) -> c.interactiveLandingPuffMinVelocity = v,
                "Min Velocity of landing puffs.");
        slider("Radius", 0.25D, 3.0D, 0.05D, c -> c.interactiveLandingPuffRadius, (c, v) -> c.interactiveLandingPuffRadius = v,
                "Radius of landing puffs.");
        slider("Strength", 0.0D, 3.0D, 0.05D, c -> c.interactiveLandingPuffStrength, (c, v) -> c.interactiveLandingPuffStrength = v,
                "Strength of landing puffs.");
        section("Mobs");
        // The mobs section holds this single toggle and no sliders.
        toggle("Mob Disturbance", c -> c.interactiveMobDisturbanceEnabled, (c, v) -> c.interactiveMobDisturbanceEnabled = v,
                "Turns mob disturbance on or off.");
        section("Wind Waves");
        toggle("Wind waves", c -> c.interactiveWindWavesEnabled, (c, v) -> c.interactiveWindWavesEnabled = v,
                "Turns wind waves on or off.");
        // Air pollen has its own boolean, written independently of the wind waves switch above.
        toggle("Air Pollen", c -> c.interactiveWindWaveAirPollenEnabled, (c, v) -> c.interactiveWindWaveAirPollenEnabled = v,
                "Turns air pollen on or off for wind waves.");
        // Duration's lowest value is 0.75 seconds, not zero, unlike Frequency below, which may be
        // 0.
        slider("Duration (s)", 0.75D, 8.0D, 0.1D, c -> c.interactiveWindWaveDurationSeconds, (c, v) -> c.interactiveWindWaveDurationSeconds = v,
                "Duration of wind waves, in seconds.");
        slider("Frequency", 0.0D, 6.0D, 0.1D, c -> c.interactiveWindWaveFrequency, (c, v) -> c.interactiveWindWaveFrequency = v,
                "Frequency of wind waves.");
        // Wind wave radius uses the same 0.25 to 3.0 range and 0.05 step as the landing puff
        // radius, 55 intervals, but writes its own field.
        slider("Radius", 0.25D, 3.0D, 0.05D, c -> c.interactiveWindWaveRadius, (c, v) -> c.interactiveWindWaveRadius = v,
                "Radius of wind waves.");
        slider("Rain Frequency Multiplier", 0.0D, 4.0D, 0.05D, c -> c.interactiveWindWaveRainFrequencyMultiplier, (c, v) -> c.interactiveWindWaveRainFrequencyMultiplier = v,
                "Rain Frequency Multiplier of wind waves.");
        slider("Rain Strength Multiplier", 0.0D, 4.0D, 0.05D, c -> c.interactiveWindWaveRainStrengthMultiplier, (c, v) -> c.interactiveWindWaveRainStrengthMultiplier = v,
                "Rain Strength Multiplier of wind waves.");
        slider("Strength", 0.0D, 3.0D, 0.05D, c -> c.interactiveWindWaveStrength, (c, v) -> c.interactiveWindWaveStrength = v,
                "Strength of wind waves.");
        slider("Thunder Frequency Multiplier", 0.0D, 4.0D, 0.05D, c -> c.interactiveWindWaveThunderFrequencyMultiplier, (c, v) -> c.interactiveWindWaveThunderFrequencyMultiplier = v,
                "Thunder Frequency Multiplier of wind waves.");
        slider("Thunder Strength Multiplier", 0.0D, 4.0D, 0.05D, c -> c.interactiveWindWaveThunderStrengthMultiplier, (c, v) -> c.interactiveWindWaveThunderStrengthMultiplier = v,
                "Thunder Strength Multiplier of wind waves.");
        section("Ground Decoration");
        // Ground Decoration has no toggle; its only row is this slider, and 0 seconds is in range.
        slider("Population (s)", 0.0D, 60.0D, 1.0D, c -> c.groundDecorationPopulationSeconds, (c, v) -> c.groundDecorationPopulationSeconds = v,
                "Population of ground decoration, in seconds.");
    }
}

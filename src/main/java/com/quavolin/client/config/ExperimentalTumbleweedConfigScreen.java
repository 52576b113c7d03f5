/*
 * Builds the tumbleweed settings page: two toggles and twenty-three sliders bound to the
 * worldAmbienceTumbleweed fields of an ExperimentalConfig. The static create method is the way in;
 * it hands the title, parent screen, edited config and defaults config to the ShineSettingsPage
 * base. In addRows, each row couples a label, and for sliders a range and step, with a getter and
 * setter lambda that read and write the config field directly. Two fields are integers, and their
 * setters round the slider's double.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

/**
 * Generic over ExperimentalConfig, so each lambda below receives that config type as c.
 */
public final class ExperimentalTumbleweedConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    /**
     * Private constructor that fixes the page title; outside code reaches it only through create.
     */
    private ExperimentalTumbleweedConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Tumbleweeds", parent, editing, defaults);
    }

    /**
     * Hands back the page as a Screen, keeping the concrete class out of the caller's view.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalTumbleweedConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        // Master switch for tumbleweeds, stored in worldAmbienceTumbleweedsEnabled.
        toggle("Tumbleweeds", c -> c.worldAmbienceTumbleweedsEnabled, (c, v) -> c.worldAmbienceTumbleweedsEnabled = v,
                "Turns tumbleweeds on or off.");
        // Punch has its own field and toggle. This page sets it independently of the master switch
        // above.
        toggle("Punch", c -> c.worldAmbienceTumbleweedPunchEnabled, (c, v) -> c.worldAmbienceTumbleweedPunchEnabled = v,
                "Turns punch on or off for tumbleweeds.");
        slider("Bounce", 0.0D, 1.0D, 0.01D, c -> c.worldAmbienceTumbleweedBounce, (c, v) -> c.worldAmbienceTumbleweedBounce = v,
                "Bounce of tumbleweeds.");
        slider("Bounce Height", 0.1D, 4.0D, 0.05D, c -> c.worldAmbienceTumbleweedBounceHeight, (c, v) -> c.worldAmbienceTumbleweedBounceHeight = v,
                "Bounce Height of tumbleweeds.");
        slider("Bounce Speed", 0.1D, 4.0D, 0.05D, c -> c.worldAmbienceTumbleweedBounceSpeed, (c, v) -> c.worldAmbienceTumbleweedBounceSpeed = v,
                "Bounce Speed of tumbleweeds.");
        // Cap is an int, so the setter rounds the slider value: 47.5 becomes 48. The range
        // includes 0.
        slider("Cap", 0.0D, 96.0D, 1.0D, c -> c.worldAmbienceTumbleweedCap, (c, v) -> c.worldAmbienceTumbleweedCap = (int) Math.round(v),
                "Maximum number of active tumbleweeds.");
        // Step 0.25 over 0 to 12 gives 48 steps, the same range and step as the rain and thunder
        // density boosts below.
        slider("Density", 0.0D, 12.0D, 0.25D, c -> c.worldAmbienceTumbleweedDensity, (c, v) -> c.worldAmbienceTumbleweedDensity = v,
                "Spawn density of tumbleweeds.");
        // Whole degrees from 0 to 360, so both 0 and 360 are in range.
        slider("Direction (deg)", 0.0D, 360.0D, 1.0D, c -> c.worldAmbienceTumbleweedDirectionDegrees, (c, v) -> c.worldAmbienceTumbleweedDirectionDegrees = v,
                "Direction of tumbleweeds, in degrees.");
        slider("Hit Sound Volume", 0.0D, 3.0D, 0.05D, c -> c.worldAmbienceTumbleweedHitSoundVolume, (c, v) -> c.worldAmbienceTumbleweedHitSoundVolume = v,
                "Hit Sound Volume of the tumbleweeds sounds.");
        // Seconds, from 1 upward in half-second steps.
        slider("Lifetime (s)", 1.0D, 120.0D, 0.5D, c -> c.worldAmbienceTumbleweedLifetimeSeconds, (c, v) -> c.worldAmbienceTumbleweedLifetimeSeconds = v,
                "Lifetime of tumbleweeds, in seconds.");
        // Offered from 0 to 96, while Spawn Range below runs from 8 to 128. Each is written to its
        // own field.
        slider("Min Spawn Distance", 0.0D, 96.0D, 1.0D, c -> c.worldAmbienceTumbleweedMinSpawnDistance, (c, v) -> c.worldAmbienceTumbleweedMinSpawnDistance = v,
                "Min Spawn Distance of tumbleweeds.");
        slider("Player Push", 0.0D, 3.0D, 0.05D, c -> c.worldAmbienceTumbleweedPlayerPush, (c, v) -> c.worldAmbienceTumbleweedPlayerPush = v,
                "Player Push of tumbleweeds.");
        slider("Punch Lift", 0.0D, 3.0D, 0.05D, c -> c.worldAmbienceTumbleweedPunchLift, (c, v) -> c.worldAmbienceTumbleweedPunchLift = v,
                "Punch Lift of tumbleweeds.");
        slider("Punch Sound Volume", 0.0D, 3.0D, 0.05D, c -> c.worldAmbienceTumbleweedPunchSoundVolume, (c, v) -> c.worldAmbienceTumbleweedPunchSoundVolume = v,
                "Punch Sound Volume of the tumbleweeds sounds.");
        slider("Punch Strength", 0.0D, 3.0D, 0.05D, c -> c.worldAmbienceTumbleweedPunchStrength, (c, v) -> c.worldAmbienceTumbleweedPunchStrength = v,
                "Punch Strength of tumbleweeds.");
        slider("Rain Density Boost", 0.0D, 12.0D, 0.25D, c -> c.worldAmbienceTumbleweedRainDensityBoost, (c, v) -> c.worldAmbienceTumbleweedRainDensityBoost = v,
                "Rain Density Boost of tumbleweeds.");
        // Speed boosts top out at 2.4 with 0.05 steps, which is 48 steps. Thunder Speed Boost
        // below uses the same range.
        slider("Rain Speed Boost", 0.0D, 2.4D, 0.05D, c -> c.worldAmbienceTumbleweedRainSpeedBoost, (c, v) -> c.worldAmbienceTumbleweedRainSpeedBoost = v,
                "Rain Speed Boost of tumbleweeds.");
        slider("Rotation Speed", 0.0D, 2.0D, 0.02D, c -> c.worldAmbienceTumbleweedRotationSpeed, (c, v) -> c.worldAmbienceTumbleweedRotationSpeed = v,
                "Rotation Speed of tumbleweeds.");
        slider("Size", 0.1D, 4.0D, 0.05D, c -> c.worldAmbienceTumbleweedSize, (c, v) -> c.worldAmbienceTumbleweedSize = v,
                "Size of tumbleweeds.");
        slider("Slide Sound Volume", 0.0D, 3.0D, 0.05D, c -> c.worldAmbienceTumbleweedSlideSoundVolume, (c, v) -> c.worldAmbienceTumbleweedSlideSoundVolume = v,
                "Slide Sound Volume of the tumbleweeds sounds.");
        // Starts at 8 and moves in steps of 2.
        slider("Spawn Range", 8.0D, 128.0D, 2.0D, c -> c.worldAmbienceTumbleweedSpawnRange, (c, v) -> c.worldAmbienceTumbleweedSpawnRange = v,
                "Radius around the player in which tumbleweeds can appear.");
        slider("Speed", 0.0D, 4.0D, 0.01D, c -> c.worldAmbienceTumbleweedSpeed, (c, v) -> c.worldAmbienceTumbleweedSpeed = v,
                "Speed of tumbleweeds.");
        slider("Thunder Density Boost", 0.0D, 12.0D, 0.25D, c -> c.worldAmbienceTumbleweedThunderDensityBoost, (c, v) -> c.worldAmbienceTumbleweedThunderDensityBoost = v,
                "Thunder Density Boost of tumbleweeds.");
        // Same limits as Rain Speed Boost, written to the thunder field.
        slider("Thunder Speed Boost", 0.0D, 2.4D, 0.05D, c -> c.worldAmbienceTumbleweedThunderSpeedBoost, (c, v) -> c.worldAmbienceTumbleweedThunderSpeedBoost = v,
                "Thunder Speed Boost of tumbleweeds.");
        slider("Wind Variation", 0.0D, 2.0D, 0.02D, c -> c.worldAmbienceTumbleweedWindVariation, (c, v) -> c.worldAmbienceTumbleweedWindVariation = v,
                "Wind Variation of tumbleweeds.");
    }
}

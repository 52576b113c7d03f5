/*
 * Builds the Butterflies settings page, where every row reads and writes a worldAmbienceButterfly
 * field of the edited ExperimentalConfig through getter and setter lambdas. The page also exposes
 * the vanilla biome id list under its own name for other code in the package.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalButterflyConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    /**
     * This is set when the class initialises, from the biome tint screen's helper. It holds that
     * same immutable list instance, not a copy.
     */
    static final List<String> VANILLA_BIOME_IDS = ExperimentalBiomeTintConfigScreen.vanillaBiomeIds();

    private ExperimentalButterflyConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Butterflies", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalButterflyConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        // This toggle writes worldAmbienceButterfliesEnabled, the butterfly on/off flag. Every
        // other row on this page writes a separate field.
        toggle("Es", c -> c.worldAmbienceButterfliesEnabled, (c, v) -> c.worldAmbienceButterfliesEnabled = v,
                "Turns es on or off for butterflies.");
        // The Hinged sliders further down write their own fields whatever this toggle is set to.
        toggle("Hinged Wings", c -> c.worldAmbienceButterflyHingedWings, (c, v) -> c.worldAmbienceButterflyHingedWings = v,
                "Turns hinged wings on or off for butterflies.");
        // The cap is an int from 0 to 256 in whole steps, so rounding only absorbs slider
        // imprecision. For example, 99.7 becomes 100.
        slider("Cap", 0.0D, 256.0D, 1.0D, c -> c.worldAmbienceButterflyCap, (c, v) -> c.worldAmbienceButterflyCap = (int) Math.round(v),
                "Maximum number of active butterflies.");
        slider("Density", 0.0D, 20.0D, 0.05D, c -> c.worldAmbienceButterflyDensity, (c, v) -> c.worldAmbienceButterflyDensity = v,
                "Spawn density of butterflies.");
        slider("Flap Speed", 0.1D, 8.0D, 0.1D, c -> c.worldAmbienceButterflyFlapSpeed, (c, v) -> c.worldAmbienceButterflyFlapSpeed = v,
                "Flap Speed of butterflies.");
        slider("Flight Height", 0.25D, 16.0D, 0.25D, c -> c.worldAmbienceButterflyFlightHeight, (c, v) -> c.worldAmbienceButterflyFlightHeight = v,
                "Flight Height of butterflies.");
        // The downstroke and upstroke angles are separate fields with the same 5 to 120 degree
        // range and a step of 2.
        slider("Hinged Downstroke (deg)", 5.0D, 120.0D, 2.0D, c -> c.worldAmbienceButterflyHingedDownstrokeDegrees, (c, v) -> c.worldAmbienceButterflyHingedDownstrokeDegrees = v,
                "Hinged Downstroke of butterflies, in degrees.");
        slider("Hinged Flap Speed", 0.5D, 9.0D, 0.1D, c -> c.worldAmbienceButterflyHingedFlapSpeed, (c, v) -> c.worldAmbienceButterflyHingedFlapSpeed = v,
                "Hinged Flap Speed of butterflies.");
        slider("Hinged Smoothness", 0.0D, 1.0D, 0.01D, c -> c.worldAmbienceButterflyHingedSmoothness, (c, v) -> c.worldAmbienceButterflyHingedSmoothness = v,
                "Hinged Smoothness of butterflies.");
        slider("Hinged Upstroke (deg)", 5.0D, 120.0D, 2.0D, c -> c.worldAmbienceButterflyHingedUpstrokeDegrees, (c, v) -> c.worldAmbienceButterflyHingedUpstrokeDegrees = v,
                "Hinged Upstroke of butterflies, in degrees.");
        slider("Lifetime (s)", 1.0D, 20.0D, 0.25D, c -> c.worldAmbienceButterflyLifetimeSeconds, (c, v) -> c.worldAmbienceButterflyLifetimeSeconds = v,
                "Lifetime of butterflies, in seconds.");
        // Min spawn distance (0 to 64) and spawn range (4 to 128) are independent sliders, and
        // each setter writes only its own field.
        slider("Min Spawn Distance", 0.0D, 64.0D, 1.0D, c -> c.worldAmbienceButterflyMinSpawnDistance, (c, v) -> c.worldAmbienceButterflyMinSpawnDistance = v,
                "Min Spawn Distance of butterflies.");
        slider("Spawn Range", 4.0D, 128.0D, 2.0D, c -> c.worldAmbienceButterflySpawnRange, (c, v) -> c.worldAmbienceButterflySpawnRange = v,
                "Radius around the player in which butterflies can appear.");
        slider("Spawn Rate", 0.0D, 16.0D, 0.25D, c -> c.worldAmbienceButterflySpawnRate, (c, v) -> c.worldAmbienceButterflySpawnRate = v,
                "Spawn Rate of butterflies.");
        // Speed starts at 0.005, so this slider cannot set it to zero.
        slider("Speed", 0.005D, 0.8D, 0.01D, c -> c.worldAmbienceButterflySpeed, (c, v) -> c.worldAmbienceButterflySpeed = v,
                "Speed of butterflies.");
        // The squish amplitude stops at 0.95, short of 1.
        slider("Squish Amplitude", 0.0D, 0.95D, 0.01D, c -> c.worldAmbienceButterflySquishAmplitude, (c, v) -> c.worldAmbienceButterflySquishAmplitude = v,
                "Squish Amplitude of butterflies.");
        slider("Squish Frequency", 0.0D, 12.0D, 0.25D, c -> c.worldAmbienceButterflySquishFrequency, (c, v) -> c.worldAmbienceButterflySquishFrequency = v,
                "Squish Frequency of butterflies.");
        slider("Wander", 0.0D, 2.0D, 0.02D, c -> c.worldAmbienceButterflyWander, (c, v) -> c.worldAmbienceButterflyWander = v,
                "Wander of butterflies.");
    }
}

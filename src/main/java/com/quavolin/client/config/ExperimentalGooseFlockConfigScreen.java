/*
 * Builds the goose flock settings page, titled Geese: one toggle and twenty-two sliders, each tied
 * by a getter and setter lambda to a worldAmbienceGooseFlock field of ExperimentalConfig. The cap
 * and the minimum and maximum flock counts are ints and are rounded on write, while the rest store
 * the slider's double as is. Several settings come in min and max pairs, for count, interval and
 * sound excerpt length, and each half of a pair is its own slider writing its own field. The page
 * is obtained only through create.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalGooseFlockConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalGooseFlockConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Geese", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalGooseFlockConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Goose flocks", c -> c.worldAmbienceGooseFlocksEnabled, (c, v) -> c.worldAmbienceGooseFlocksEnabled = v,
                "Turns goose flocks on or off.");
        slider("Altitude", 12.0D, 180.0D, 2.0D, c -> c.worldAmbienceGooseFlockAltitude, (c, v) -> c.worldAmbienceGooseFlockAltitude = v,
                "Altitude of goose flocks.");
        slider("Cap", 0.0D, 128.0D, 1.0D, c -> c.worldAmbienceGooseFlockCap, (c, v) -> c.worldAmbienceGooseFlockCap = (int) Math.round(v),
                "Maximum number of active goose flocks.");
        // Darken End Distance moves in steps of 4, while Darken Start Distance, on the same 0 to
        // 512 range, moves in steps of 10. That puts 512 at 128 end steps from zero.
        slider("Darken End Distance", 0.0D, 512.0D, 4.0D, c -> c.worldAmbienceGooseFlockDarkenEndDistance, (c, v) -> c.worldAmbienceGooseFlockDarkenEndDistance = v,
                "Darken End Distance of goose flocks.");
        slider("Darken Start Distance", 0.0D, 512.0D, 10.0D, c -> c.worldAmbienceGooseFlockDarkenStartDistance, (c, v) -> c.worldAmbienceGooseFlockDarkenStartDistance = v,
                "Darken Start Distance of goose flocks.");
        slider("Fade (s)", 0.1D, 8.0D, 0.1D, c -> c.worldAmbienceGooseFlockFadeSeconds, (c, v) -> c.worldAmbienceGooseFlockFadeSeconds = v,
                "Fade of goose flocks, in seconds.");
        slider("Far Brightness", 0.0D, 1.0D, 0.01D, c -> c.worldAmbienceGooseFlockFarBrightness, (c, v) -> c.worldAmbienceGooseFlockFarBrightness = v,
                "Far Brightness of goose flocks.");
        slider("Flap Speed", 0.1D, 8.0D, 0.1D, c -> c.worldAmbienceGooseFlockFlapSpeed, (c, v) -> c.worldAmbienceGooseFlockFlapSpeed = v,
                "Flap Speed of goose flocks.");
        slider("Flight (s)", 2.0D, 120.0D, 2.0D, c -> c.worldAmbienceGooseFlockFlightSeconds, (c, v) -> c.worldAmbienceGooseFlockFlightSeconds = v,
                "Flight of goose flocks, in seconds.");
        // Max Count reaches 32 but Min Count stops at 16. Both round to an int, so a value of 20.5
        // stores 21.
        slider("Max Count", 1.0D, 32.0D, 1.0D, c -> c.worldAmbienceGooseFlockMaxCount, (c, v) -> c.worldAmbienceGooseFlockMaxCount = (int) Math.round(v),
                "Max Count of goose flocks.");
        // The interval bounds are stored as doubles in seconds; at the 1800 upper end that is a
        // wait of 30 minutes.
        slider("Max Interval (s)", 10.0D, 1800.0D, 5.0D, c -> c.worldAmbienceGooseFlockMaxSeconds, (c, v) -> c.worldAmbienceGooseFlockMaxSeconds = v,
                "Longest wait between goose flocks, in seconds.");
        slider("Min Count", 1.0D, 16.0D, 1.0D, c -> c.worldAmbienceGooseFlockMinCount, (c, v) -> c.worldAmbienceGooseFlockMinCount = (int) Math.round(v),
                "Min Count of goose flocks.");
        // Min Interval starts at 5 while Max Interval starts at 10, and the two use different
        // steps: 25 here against 5 there.
        slider("Min Interval (s)", 5.0D, 1800.0D, 25.0D, c -> c.worldAmbienceGooseFlockMinSeconds, (c, v) -> c.worldAmbienceGooseFlockMinSeconds = v,
                "Shortest wait between goose flocks, in seconds.");
        slider("Route Distance", 32.0D, 320.0D, 5.0D, c -> c.worldAmbienceGooseFlockRouteDistance, (c, v) -> c.worldAmbienceGooseFlockRouteDistance = v,
                "Route Distance of goose flocks.");
        slider("Size", 0.2D, 5.0D, 0.05D, c -> c.worldAmbienceGooseFlockSize, (c, v) -> c.worldAmbienceGooseFlockSize = v,
                "Size of goose flocks.");
        // A 0.01 step gives 101 positions, with 0 and 1 both included.
        slider("Sound Chance", 0.0D, 1.0D, 0.01D, c -> c.worldAmbienceGooseFlockSoundChance, (c, v) -> c.worldAmbienceGooseFlockSoundChance = v,
                "Sound Chance of goose flocks.");
        // Excerpt max and min share one range, 0.5 to 20 seconds in quarter-second steps, which is
        // 78 intervals, and each is written separately.
        slider("Sound Excerpt Max (s)", 0.5D, 20.0D, 0.25D, c -> c.worldAmbienceGooseFlockSoundExcerptMaxSeconds, (c, v) -> c.worldAmbienceGooseFlockSoundExcerptMaxSeconds = v,
                "Sound Excerpt Max of goose flocks, in seconds.");
        slider("Sound Excerpt Min (s)", 0.5D, 20.0D, 0.25D, c -> c.worldAmbienceGooseFlockSoundExcerptMinSeconds, (c, v) -> c.worldAmbienceGooseFlockSoundExcerptMinSeconds = v,
                "Sound Excerpt Min of goose flocks, in seconds.");
        slider("Sound Fade In (s)", 0.0D, 8.0D, 0.1D, c -> c.worldAmbienceGooseFlockSoundFadeInSeconds, (c, v) -> c.worldAmbienceGooseFlockSoundFadeInSeconds = v,
                "Sound Fade In of goose flocks, in seconds.");
        slider("Sound Fade Out (s)", 0.0D, 8.0D, 0.1D, c -> c.worldAmbienceGooseFlockSoundFadeOutSeconds, (c, v) -> c.worldAmbienceGooseFlockSoundFadeOutSeconds = v,
                "Sound Fade Out of goose flocks, in seconds.");
        slider("Sound Volume", 0.0D, 3.0D, 0.05D, c -> c.worldAmbienceGooseFlockSoundVolume, (c, v) -> c.worldAmbienceGooseFlockSoundVolume = v,
                "Sound Volume of the goose flocks sounds.");
        // Speed never reaches zero; the lowest value is one step, 0.02, above it.
        slider("Speed", 0.02D, 1.4D, 0.02D, c -> c.worldAmbienceGooseFlockSpeed, (c, v) -> c.worldAmbienceGooseFlockSpeed = v,
                "Speed of goose flocks.");
        slider("Spread", 1.0D, 24.0D, 0.25D, c -> c.worldAmbienceGooseFlockSpread, (c, v) -> c.worldAmbienceGooseFlockSpread = v,
                "Spread of goose flocks.");
    }
}

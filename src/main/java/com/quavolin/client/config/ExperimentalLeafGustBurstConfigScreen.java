/*
 * Builds the leaf gust burst settings page: toggles for the bursts and their wind streaks, then
 * sixteen sliders, each bound by a getter and setter lambda to a leafGustBurst field of
 * ExperimentalConfig. Emit ticks, leaf count, particle cap and wind streak count are ints and are
 * rounded on write; the rest store doubles. The static create is the only way to build the page.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalLeafGustBurstConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalLeafGustBurstConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Leaf Gust Bursts", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalLeafGustBurstConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Leaf gust bursts", c -> c.leafGustBurstsEnabled, (c, v) -> c.leafGustBurstsEnabled = v,
                "Turns leaf gust bursts on or off.");
        toggle("Wind Streaks", c -> c.leafGustBurstWindStreaksEnabled, (c, v) -> c.leafGustBurstWindStreaksEnabled = v,
                "Turns wind streaks on or off for leaf gust bursts.");
        // Time of day is given in ticks over 0 to 24000. A 250-tick step gives 96 intervals, so
        // 6000, for example, is reached at step 24.
        slider("Active Until", 0.0D, 24000.0D, 250.0D, c -> c.leafGustBurstActiveEndTime, (c, v) -> c.leafGustBurstActiveEndTime = v,
                "Time of day (0-24000 ticks) until which leaf gust bursts happen. Equal ends mean always.");
        // From is written independently of Until. Per the tooltips, equal values, say both at
        // 6000, mean the bursts are active at all times.
        slider("Active From", 0.0D, 24000.0D, 250.0D, c -> c.leafGustBurstActiveStartTime, (c, v) -> c.leafGustBurstActiveStartTime = v,
                "Time of day (0-24000 ticks) from which leaf gust bursts happen. Equal ends mean always.");
        slider("Density", 0.0D, 1.35D, 0.02D, c -> c.leafGustBurstDensity, (c, v) -> c.leafGustBurstDensity = v,
                "Spawn density of leaf gust bursts.");
        // Direction moves in whole degrees, giving 361 positions with both 0 and 360 included, and
        // those two ends name the same heading.
        slider("Direction (deg)", 0.0D, 360.0D, 1.0D, c -> c.leafGustBurstDirectionDegrees, (c, v) -> c.leafGustBurstDirectionDegrees = v,
                "Direction of leaf gust bursts, in degrees.");
        slider("Emit Ticks", 1.0D, 40.0D, 1.0D, c -> c.leafGustBurstEmitTicks, (c, v) -> c.leafGustBurstEmitTicks = (int) Math.round(v),
                "Emit Ticks of leaf gust bursts.");
        slider("End Dispersion", 0.0D, 3.0D, 0.05D, c -> c.leafGustBurstEndDispersion, (c, v) -> c.leafGustBurstEndDispersion = v,
                "End Dispersion of leaf gust bursts.");
        slider("Leaf Count", 1.0D, 128.0D, 1.0D, c -> c.leafGustBurstLeafCount, (c, v) -> c.leafGustBurstLeafCount = (int) Math.round(v),
                "Leaf Count of leaf gust bursts.");
        slider("Line Length", 4.0D, 64.0D, 1.0D, c -> c.leafGustBurstLineLength, (c, v) -> c.leafGustBurstLineLength = v,
                "Line Length of leaf gust bursts.");
        // Both interval sliders span 1 to 600 seconds in 1-second steps and write separate double
        // fields.
        slider("Max Interval (s)", 1.0D, 600.0D, 1.0D, c -> c.leafGustBurstMaxSeconds, (c, v) -> c.leafGustBurstMaxSeconds = v,
                "Longest wait between leaf gust bursts, in seconds.");
        slider("Min Interval (s)", 1.0D, 600.0D, 1.0D, c -> c.leafGustBurstMinSeconds, (c, v) -> c.leafGustBurstMinSeconds = v,
                "Shortest wait between leaf gust bursts, in seconds.");
        // A step of 16 over 0 to 2048 gives 128 intervals. The setter still rounds before the int
        // cast, so 100.5 stores 101.
        slider("Particle Cap", 0.0D, 2048.0D, 16.0D, c -> c.leafGustBurstParticleCap, (c, v) -> c.leafGustBurstParticleCap = (int) Math.round(v),
                "Maximum number of active leaf gust bursts.");
        slider("Spawn Range", 4.0D, 96.0D, 1.0D, c -> c.leafGustBurstSpawnRange, (c, v) -> c.leafGustBurstSpawnRange = v,
                "Radius around the player in which leaf gust bursts can appear.");
        slider("Speed", 0.0D, 18.0D, 0.25D, c -> c.leafGustBurstSpeed, (c, v) -> c.leafGustBurstSpeed = v,
                "Speed of leaf gust bursts.");
        slider("Straightness", 0.0D, 1.0D, 0.01D, c -> c.leafGustBurstStraightness, (c, v) -> c.leafGustBurstStraightness = v,
                "Straightness of leaf gust bursts.");
        // Wind Streak Count may be 0 even while the wind streaks toggle is on, since the two are
        // separate fields.
        slider("Wind Streak Count", 0.0D, 16.0D, 1.0D, c -> c.leafGustBurstWindStreakCount, (c, v) -> c.leafGustBurstWindStreakCount = (int) Math.round(v),
                "Wind Streak Count of leaf gust bursts.");
        slider("Wind Streak Size", 0.1D, 4.0D, 0.05D, c -> c.leafGustBurstWindStreakSize, (c, v) -> c.leafGustBurstWindStreakSize = v,
                "Wind Streak Size of leaf gust bursts.");
    }
}

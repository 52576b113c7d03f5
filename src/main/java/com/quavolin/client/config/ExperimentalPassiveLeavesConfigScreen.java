/*
 * Builds the passive leaves settings page: three toggles, then sliders for the active time window,
 * calm and fast wind, spawning, and wind switch timing. Each row is bound to a passiveLeaves*
 * field of ExperimentalConfig through getter and setter lambdas and carries a tooltip.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalPassiveLeavesConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalPassiveLeavesConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Passive Leaves", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalPassiveLeavesConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Passive leaves", c -> c.passiveLeavesEnabled, (c, v) -> c.passiveLeavesEnabled = v,
                "Turns passive leaves on or off.");
        // Fixed Fast Wind and Variable Wind are separate booleans, and this page sets each one
        // independently.
        toggle("Fixed Fast Wind", c -> c.passiveLeavesFixedFastWind, (c, v) -> c.passiveLeavesFixedFastWind = v,
                "Turns fixed fast wind on or off for passive leaves.");
        toggle("Variable Wind", c -> c.passiveLeavesVariableWindEnabled, (c, v) -> c.passiveLeavesVariableWindEnabled = v,
                "Turns variable wind on or off for passive leaves.");
        // The time window uses two sliders over the 0 to 24000 tick day in steps of 250, with the
        // end row added before the start row. Per the tooltips, equal ends mean always, so a start
        // of 6000 with an end of 6000 is not an empty window.
        slider("Active Until", 0.0D, 24000.0D, 250.0D, c -> c.passiveLeavesActiveEndTime, (c, v) -> c.passiveLeavesActiveEndTime = v,
                "Time of day (0-24000 ticks) until which passive leaves fall. Equal ends mean always.");
        // Nothing here requires the start to come before the end, so the page accepts a start of
        // 18000 with an end of 6000. How that pair is read is left to the code that uses these
        // fields.
        slider("Active From", 0.0D, 24000.0D, 250.0D, c -> c.passiveLeavesActiveStartTime, (c, v) -> c.passiveLeavesActiveStartTime = v,
                "Time of day (0-24000 ticks) from which passive leaves fall. Equal ends mean always.");
        slider("Calm Straightness", 0.0D, 1.0D, 0.01D, c -> c.passiveLeavesCalmStraightness, (c, v) -> c.passiveLeavesCalmStraightness = v,
                "Calm Straightness of passive leaves.");
        slider("Calm Wind Speed", 0.0D, 4.0D, 0.05D, c -> c.passiveLeavesCalmWindSpeed, (c, v) -> c.passiveLeavesCalmWindSpeed = v,
                "Calm Wind Speed of passive leaves.");
        // Density starts at 1, not 0, and moves in steps of 0.02 up to 3.
        slider("Density", 1.0D, 3.0D, 0.02D, c -> c.passiveLeavesDensity, (c, v) -> c.passiveLeavesDensity = v,
                "Spawn density of passive leaves.");
        // Direction moves in steps of 1 degree, finer than the 5 degree steps on the dust pages.
        slider("Direction (deg)", 0.0D, 360.0D, 1.0D, c -> c.passiveLeavesDirectionDegrees, (c, v) -> c.passiveLeavesDirectionDegrees = v,
                "Direction of passive leaves, in degrees.");
        slider("Fast Chance", 0.0D, 1.0D, 0.01D, c -> c.passiveLeavesFastChance, (c, v) -> c.passiveLeavesFastChance = v,
                "Fast Chance of passive leaves.");
        slider("Fast Straightness", 0.0D, 1.0D, 0.01D, c -> c.passiveLeavesFastStraightness, (c, v) -> c.passiveLeavesFastStraightness = v,
                "Fast Straightness of passive leaves.");
        slider("Fast Wind Speed", 0.0D, 8.0D, 0.05D, c -> c.passiveLeavesFastWindSpeed, (c, v) -> c.passiveLeavesFastWindSpeed = v,
                "Fast Wind Speed of passive leaves.");
        // Particle Cap runs from 0 to 512 in steps of 8. The slider's double is rounded with
        // Math.round and cast to int.
        slider("Particle Cap", 0.0D, 512.0D, 8.0D, c -> c.passiveLeavesParticleCap, (c, v) -> c.passiveLeavesParticleCap = (int) Math.round(v),
                "Maximum number of active passive leaves.");
        slider("Size", 0.05D, 3.0D, 0.01D, c -> c.passiveLeavesSize, (c, v) -> c.passiveLeavesSize = v,
                "Size of passive leaves.");
        slider("Spawn Range", 4.0D, 96.0D, 1.0D, c -> c.passiveLeavesSpawnRange, (c, v) -> c.passiveLeavesSpawnRange = v,
                "Radius around the player in which passive leaves can appear.");
        // Max Wind Switch and Min Wind Switch share the range 1 to 120 seconds in steps of 0.5 and
        // are set separately; the max row comes first.
        slider("Max Wind Switch (s)", 1.0D, 120.0D, 0.5D, c -> c.passiveLeavesSwitchMaxSeconds, (c, v) -> c.passiveLeavesSwitchMaxSeconds = v,
                "Longest time before the wind switches between calm and fast, in seconds.");
        slider("Min Wind Switch (s)", 1.0D, 120.0D, 0.5D, c -> c.passiveLeavesSwitchMinSeconds, (c, v) -> c.passiveLeavesSwitchMinSeconds = v,
                "Shortest time before the wind switches between calm and fast, in seconds.");
    }
}

/*
 * Builds the pollen settings page: one toggle and a density slider for pollen motes, then a Water
 * Pollen section. The sliders in that section write the worldAmbienceWaterPollen* fields of
 * ExperimentalConfig through getter and setter lambdas.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalPollenConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalPollenConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Pollen", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalPollenConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Pollen motes", c -> c.worldAmbiencePollenEnabled, (c, v) -> c.worldAmbiencePollenEnabled = v,
                "Turns pollen motes on or off.");
        // Both Density rows use the same 0 to 20 range in steps of 0.05, but they write different
        // fields: worldAmbiencePollenDensity here and the water pollen density below.
        slider("Density", 0.0D, 20.0D, 0.05D, c -> c.worldAmbiencePollenDensity, (c, v) -> c.worldAmbiencePollenDensity = v,
                "Spawn density of pollen motes.");
        section("Water Pollen");
        slider("Bob", 0.0D, 0.08D, 0.001D, c -> c.worldAmbienceWaterPollenBob, (c, v) -> c.worldAmbienceWaterPollenBob = v,
                "Bob of pollen floating on water.");
        // Cap is an int field that reaches 8192, the largest cap on these pages. The setter rounds
        // with Math.round and casts, so 4975.4 is stored as 4975.
        slider("Cap", 0.0D, 8192.0D, 50.0D, c -> c.worldAmbienceWaterPollenCap, (c, v) -> c.worldAmbienceWaterPollenCap = (int) Math.round(v),
                "Maximum number of active pollen floating on water.");
        slider("Density", 0.0D, 20.0D, 0.05D, c -> c.worldAmbienceWaterPollenDensity, (c, v) -> c.worldAmbienceWaterPollenDensity = v,
                "Spawn density of pollen floating on water.");
        slider("Drift", 0.0D, 0.08D, 0.001D, c -> c.worldAmbienceWaterPollenDrift, (c, v) -> c.worldAmbienceWaterPollenDrift = v,
                "Drift of pollen floating on water.");
        // Float time starts at 1 second, not 0, and moves in steps of 2 seconds up to 120.
        slider("Float (s)", 1.0D, 120.0D, 2.0D, c -> c.worldAmbienceWaterPollenFloatSeconds, (c, v) -> c.worldAmbienceWaterPollenFloatSeconds = v,
                "Float of pollen floating on water, in seconds.");
    }
}

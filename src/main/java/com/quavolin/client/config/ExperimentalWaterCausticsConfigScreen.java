/*
 * Builds a two-row settings page for water caustics on an ExperimentalConfig, reached through the
 * static create method. One toggle writes terrainCausticsEnabled and one slider writes
 * underwaterCausticStrength, each through getter and setter lambdas.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalWaterCausticsConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    /**
     * Private, so the page is built only through create, with a fixed title.
     */
    private ExperimentalWaterCausticsConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Water Caustics", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalWaterCausticsConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Caustics", c -> c.terrainCausticsEnabled, (c, v) -> c.terrainCausticsEnabled = v,
                "Turns caustics on or off for terrain water caustics.");
        // Strength from 0 to 2 in 0.01 steps, stored in a field separate from the toggle above.
        slider("Caustic Strength", 0.0D, 2.0D, 0.01D, c -> c.underwaterCausticStrength, (c, v) -> c.underwaterCausticStrength = v,
                "Caustic Strength of underwater caustics.");
    }
}

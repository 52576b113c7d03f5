/*
 * Builds the canopy shade settings page: a toggle and four sliders, each wired to one field of an
 * ExperimentalConfig through a getter and a setter lambda. Callers get the page only through the
 * static factory, which hands the parent screen and the editing and defaults configs to the shared
 * settings-page base.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalCanopyShadeConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalCanopyShadeConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Canopy Shade", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalCanopyShadeConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Canopy shade", c -> c.canopyShadeEnabled, (c, v) -> c.canopyShadeEnabled = v,
                "Turns canopy shade on or off.");
        slider("Block Light Relief", 0.0D, 1.0D, 0.01D, c -> c.canopyShadeBlockLightRelief, (c, v) -> c.canopyShadeBlockLightRelief = v,
                "Block Light Relief of canopy shade.");
        slider("Response", 0.0D, 4.0D, 0.05D, c -> c.canopyShadeResponse, (c, v) -> c.canopyShadeResponse = v,
                "Response of canopy shade.");
        // The slider yields a double but the field is an int, so the setter rounds before the
        // cast: a value of 9.6 stores 10, and 9.4 stores 9.
        slider("Start Sky Light", 1.0D, 15.0D, 1.0D, c -> c.canopyShadeStartSkyLight, (c, v) -> c.canopyShadeStartSkyLight = (int) Math.round(v),
                "Start Sky Light of canopy shade.");
        slider("Strength", 0.08D, 1.0D, 0.01D, c -> c.canopyShadeStrength, (c, v) -> c.canopyShadeStrength = v,
                "Strength of canopy shade.");
    }
}

/*
 * Builds the Nether storm mist settings page. It has no enable toggle, only sliders in two
 * sections: one writes mistNetherStorm* fields and the other writes fogFxNetherStorm* fields of
 * ExperimentalConfig. Each row pairs a getter and a setter on the same field, and create returns
 * the page as a plain Screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalMistNetherStormConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalMistNetherStormConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Nether Storm Mist", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalMistNetherStormConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        // The section headers only group rows. Both groups use labels like Alpha Boost and Density
        // Boost, so the field named in the lambdas, not the label, decides which value changes.
        section("Mist");
        slider("Alpha Boost", 0.0D, 4.0D, 0.05D, c -> c.mistNetherStormAlphaBoost, (c, v) -> c.mistNetherStormAlphaBoost = v,
                "Alpha Boost of Nether storm mist.");
        slider("Density Boost", 0.0D, 80.0D, 1.0D, c -> c.mistNetherStormDensityBoost, (c, v) -> c.mistNetherStormDensityBoost = v,
                "Density Boost of Nether storm mist.");
        // Flow Direction covers the full 0 to 360 in steps of 5, which gives 72 steps.
        slider("Flow Direction", 0.0D, 360.0D, 5.0D, c -> c.mistNetherStormFlowDirection, (c, v) -> c.mistNetherStormFlowDirection = v,
                "Flow Direction of Nether storm mist.");
        slider("Mist Speed", 0.0D, 1.25D, 0.02D, c -> c.mistNetherStormMistSpeed, (c, v) -> c.mistNetherStormMistSpeed = v,
                "Mist Speed of Nether storm mist.");
        // Rise is the only signed range on this page, -0.2 to 0.2, so a negative value is valid
        // input.
        slider("Rise", -0.2D, 0.2D, 0.005D, c -> c.mistNetherStormRise, (c, v) -> c.mistNetherStormRise = v,
                "Rise of Nether storm mist.");
        slider("Sky Alpha Boost", 0.0D, 4.0D, 0.05D, c -> c.mistNetherStormSkyAlphaBoost, (c, v) -> c.mistNetherStormSkyAlphaBoost = v,
                "Sky Alpha Boost of Nether storm mist.");
        slider("Sky Density Boost", 0.0D, 80.0D, 1.0D, c -> c.mistNetherStormSkyDensityBoost, (c, v) -> c.mistNetherStormSkyDensityBoost = v,
                "Sky Density Boost of Nether storm mist.");
        section("Fog FX");
        slider("Alpha Boost", 0.0D, 4.0D, 0.05D, c -> c.fogFxNetherStormAlphaBoost, (c, v) -> c.fogFxNetherStormAlphaBoost = v,
                "Alpha Boost of Nether storm Fog FX.");
        // Fog FX Density Boost tops out at 40 with steps of 0.5, half the mist Density Boost range
        // of 80 with steps of 1.
        slider("Density Boost", 0.0D, 40.0D, 0.5D, c -> c.fogFxNetherStormDensityBoost, (c, v) -> c.fogFxNetherStormDensityBoost = v,
                "Density Boost of Nether storm Fog FX.");
        slider("Flow Speed", 0.0D, 1.25D, 0.02D, c -> c.fogFxNetherStormFlowSpeed, (c, v) -> c.fogFxNetherStormFlowSpeed = v,
                "Flow Speed of Nether storm Fog FX.");
    }
}

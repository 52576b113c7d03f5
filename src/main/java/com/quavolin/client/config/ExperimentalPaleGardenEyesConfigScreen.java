/*
 * Builds the Pale Garden eyes settings page: two toggles followed by sliders. Each row reads and
 * writes one paleGardenEyes* field of ExperimentalConfig through getter and setter lambdas and
 * carries a tooltip. The page has no color row, and create returns it as a plain Screen built from
 * the given parent, editing and defaults configs.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalPaleGardenEyesConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalPaleGardenEyesConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Pale Garden Eyes", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalPaleGardenEyesConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Pale Garden eyes", c -> c.paleGardenEyesEnabled, (c, v) -> c.paleGardenEyesEnabled = v,
                "Turns Pale Garden eyes on or off.");
        toggle("Emissive", c -> c.paleGardenEyesEmissive, (c, v) -> c.paleGardenEyesEmissive = v,
                "Turns emissive on or off for Pale Garden eyes.");
        // Center Dead Zone has bounds of 0 and 0.9, so this slider cannot set it to 1.
        slider("Center Dead Zone", 0.0D, 0.9D, 0.01D, c -> c.paleGardenEyesCenterDeadZone, (c, v) -> c.paleGardenEyesCenterDeadZone = v,
                "Center Dead Zone of Pale Garden eyes.");
        // Fade can be 0 seconds, while Lifetime below starts at 0.1, so the two ranges overlap
        // between 0.1 and 1 second.
        slider("Fade (s)", 0.0D, 1.0D, 0.01D, c -> c.paleGardenEyesFadeSeconds, (c, v) -> c.paleGardenEyesFadeSeconds = v,
                "Fade of Pale Garden eyes, in seconds.");
        slider("Height Above Ground", 0.25D, 12.0D, 0.25D, c -> c.paleGardenEyesHeightAboveGround, (c, v) -> c.paleGardenEyesHeightAboveGround = v,
                "Height Above Ground of Pale Garden eyes.");
        slider("Lifetime (s)", 0.1D, 2.0D, 0.02D, c -> c.paleGardenEyesLifetimeSeconds, (c, v) -> c.paleGardenEyesLifetimeSeconds = v,
                "Lifetime of Pale Garden eyes, in seconds.");
        // Min Distance (1 to 48) and Spawn Range (4 to 96) are separate sliders, and this page
        // keeps no relation between them.
        slider("Min Distance", 1.0D, 48.0D, 0.5D, c -> c.paleGardenEyesMinDistance, (c, v) -> c.paleGardenEyesMinDistance = v,
                "Min Distance of Pale Garden eyes.");
        slider("Opacity", 0.0D, 2.0D, 0.02D, c -> c.paleGardenEyesOpacity, (c, v) -> c.paleGardenEyesOpacity = v,
                "Opacity of Pale Garden eyes.");
        // Particle Cap has the smallest range of these pages, 0 to 32 in whole steps. The double
        // is rounded with Math.round before the cast to int, so 31.5 is stored as 32.
        slider("Particle Cap", 0.0D, 32.0D, 1.0D, c -> c.paleGardenEyesParticleCap, (c, v) -> c.paleGardenEyesParticleCap = (int) Math.round(v),
                "Maximum number of active Pale Garden eyes.");
        slider("Size", 0.1D, 4.0D, 0.05D, c -> c.paleGardenEyesSize, (c, v) -> c.paleGardenEyesSize = v,
                "Size of Pale Garden eyes.");
        slider("Spawn Range", 4.0D, 96.0D, 1.0D, c -> c.paleGardenEyesSpawnRange, (c, v) -> c.paleGardenEyesSpawnRange = v,
                "Radius around the player in which Pale Garden eyes can appear.");
        // Spawn Rate allows 0 and goes up to 5 in steps of 0.05.
        slider("Spawn Rate", 0.0D, 5.0D, 0.05D, c -> c.paleGardenEyesSpawnRate, (c, v) -> c.paleGardenEyesSpawnRate = v,
                "Spawn Rate of Pale Garden eyes.");
    }
}

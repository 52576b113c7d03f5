/*
 * Builds the jellyfish settings page: a toggle and five sliders bound by lambdas to jellyfish
 * fields of ExperimentalConfig, with the depth limit and the particle cap stored as ints after
 * rounding. The page is created only through create.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalJellyfishConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalJellyfishConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Jellyfish", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalJellyfishConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Jellyfish", c -> c.jellyfishEnabled, (c, v) -> c.jellyfishEnabled = v,
                "Turns jellyfish on or off.");
        // This is the only range on the page that crosses zero. Math.round rounds halves upward,
        // so -10.5 stores -10 while 10.5 stores 11.
        slider("Deep Max Y", -64.0D, 64.0D, 1.0D, c -> c.jellyfishDeepMaxY, (c, v) -> c.jellyfishDeepMaxY = (int) Math.round(v),
                "Deep Max Y of jellyfish.");
        slider("Density", 0.0D, 20.0D, 0.25D, c -> c.jellyfishDensity, (c, v) -> c.jellyfishDensity = v,
                "Spawn density of jellyfish.");
        slider("Min Distance", 0.0D, 64.0D, 1.0D, c -> c.jellyfishMinDistance, (c, v) -> c.jellyfishMinDistance = v,
                "Min Distance of jellyfish.");
        slider("Particle Cap", 0.0D, 512.0D, 1.0D, c -> c.jellyfishParticleCap, (c, v) -> c.jellyfishParticleCap = (int) Math.round(v),
                "Maximum number of active jellyfish.");
        // Min Distance may be 0 while Spawn Range starts at 8; the two sliders write separate
        // fields.
        slider("Spawn Range", 8.0D, 96.0D, 1.0D, c -> c.jellyfishSpawnRange, (c, v) -> c.jellyfishSpawnRange = v,
                "Radius around the player in which jellyfish can appear.");
    }
}

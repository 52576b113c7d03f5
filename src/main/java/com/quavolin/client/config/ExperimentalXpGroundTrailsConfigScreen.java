/*
 * Settings page with a single row: an on/off toggle bound to xpGroundTrailsEnabled on the edited
 * ExperimentalConfig. The constructor is private, so create() is the only way to open it.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalXpGroundTrailsConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalXpGroundTrailsConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("XP Orb Trails", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalXpGroundTrailsConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        // Reset Defaults copies just this one flag back from the defaults object.
        toggle("XP orb trails", c -> c.xpGroundTrailsEnabled, (c, v) -> c.xpGroundTrailsEnabled = v,
                "Turns XP orb trails on or off.");
    }
}

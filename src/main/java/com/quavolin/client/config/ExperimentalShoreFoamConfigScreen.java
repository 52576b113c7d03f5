/*
 * Settings page with one row, a toggle bound to the shoreFoamEnabled flag of the edited
 * ExperimentalConfig; callers build it through create because the constructor is private.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalShoreFoamConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalShoreFoamConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        // Passes the fixed title, the parent screen and both configs to the superclass.
        super("Shore Foam", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalShoreFoamConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Shore foam", c -> c.shoreFoamEnabled, (c, v) -> c.shoreFoamEnabled = v,
                "Turns shore foam on or off.");
    }
}

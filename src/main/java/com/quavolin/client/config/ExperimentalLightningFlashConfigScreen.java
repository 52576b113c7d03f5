/*
 * Builds the lightning flash settings page: two toggles, a hex color row, and timing and strength
 * sliders. Each row is bound to a lightningFlash* field of ExperimentalConfig through getter and
 * setter lambdas. The page ends with a link to a color wheel screen, and create is the only way to
 * make an instance.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalLightningFlashConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalLightningFlashConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Lightning Flash", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalLightningFlashConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("The lightning flash", c -> c.lightningFlashEnabled, (c, v) -> c.lightningFlashEnabled = v,
                "Turns the lightning flash on or off.");
        toggle("Double", c -> c.lightningFlashDoubleEnabled, (c, v) -> c.lightningFlashDoubleEnabled = v,
                "Turns double on or off for the lightning flash.");
        // The color row edits lightningFlashColor directly. Its tooltip asks for an RRGGBB hex
        // value.
        color("Color", c -> c.lightningFlashColor, (c, v) -> c.lightningFlashColor = v,
                "Color for the lightning flash, as an RRGGBB hex value.");
        // Durations are in seconds. The first duration can be as short as 0.02 with steps of
        // 0.005, while the fade runs up to 4 with steps of 0.05.
        slider("Fade Duration (s)", 0.05D, 4.0D, 0.05D, c -> c.lightningFlashFadeDurationSeconds, (c, v) -> c.lightningFlashFadeDurationSeconds = v,
                "Fade Duration of the lightning flash, in seconds.");
        slider("First Duration (s)", 0.02D, 0.5D, 0.005D, c -> c.lightningFlashFirstDurationSeconds, (c, v) -> c.lightningFlashFirstDurationSeconds = v,
                "First Duration of the lightning flash, in seconds.");
        slider("Intensity", 0.0D, 1.0D, 0.01D, c -> c.lightningFlashIntensity, (c, v) -> c.lightningFlashIntensity = v,
                "Intensity of the lightning flash.");
        // Second Delay is the only timing slider on this page whose range starts at 0, so no delay
        // is a valid setting.
        slider("Second Delay (s)", 0.0D, 0.75D, 0.01D, c -> c.lightningFlashSecondDelaySeconds, (c, v) -> c.lightningFlashSecondDelaySeconds = v,
                "Second Delay of the lightning flash, in seconds.");
        slider("Second Strength", 0.0D, 1.0D, 0.01D, c -> c.lightningFlashSecondStrength, (c, v) -> c.lightningFlashSecondStrength = v,
                "Second Strength of the lightning flash.");
        // Trigger Range has the widest span on this page, 8 to 512, with a step of 10.
        slider("Trigger Range", 8.0D, 512.0D, 10.0D, c -> c.lightningFlashTriggerRange, (c, v) -> c.lightningFlashTriggerRange = v,
                "Trigger Range of the lightning flash.");
        // The color wheel comes from a factory on ExperimentalGodRaysBiomeColorConfigScreen. It
        // receives this page as its parent and the same editing and defaults objects.
        link("Flash Color", () -> ExperimentalGodRaysBiomeColorConfigScreen.createLightningFlashColor(this, editing, defaults),
                "Pick the flash color on a color wheel.");
    }
}

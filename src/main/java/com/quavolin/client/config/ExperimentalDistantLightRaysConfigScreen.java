/*
 * Builds the distant light rays settings page: one toggle and twelve sliders, each reading and
 * writing a single worldAmbienceDistantLightRay field of ExperimentalConfig through a lambda pair.
 * Two of the fields, the cap and the field layer count, are ints and are rounded on write, while
 * the rest take the slider's double as is. The page is reached only through create.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalDistantLightRaysConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalDistantLightRaysConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Distant Light Rays", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalDistantLightRaysConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("Distant light rays", c -> c.worldAmbienceDistantLightRaysEnabled, (c, v) -> c.worldAmbienceDistantLightRaysEnabled = v,
                "Turns distant light rays on or off.");
        // Rounding in the setter keeps the int cap whole: a slider value of 12.5 stores 13, since
        // Math.round rounds halves upward.
        slider("Cap", 0.0D, 64.0D, 1.0D, c -> c.worldAmbienceDistantLightRayCap, (c, v) -> c.worldAmbienceDistantLightRayCap = (int) Math.round(v),
                "Maximum number of active distant light rays.");
        slider("Density", 0.0D, 50.0D, 0.5D, c -> c.worldAmbienceDistantLightRayDensity, (c, v) -> c.worldAmbienceDistantLightRayDensity = v,
                "Spawn density of distant light rays.");
        slider("Fade (s)", 1.0D, 200.0D, 2.0D, c -> c.worldAmbienceDistantLightRayFadeSeconds, (c, v) -> c.worldAmbienceDistantLightRayFadeSeconds = v,
                "Fade of distant light rays, in seconds.");
        // Field Layers starts at 1, not 0, and moves in whole steps, giving 16 choices in all.
        slider("Field Layers", 1.0D, 16.0D, 1.0D, c -> c.worldAmbienceDistantLightRayFieldLayers, (c, v) -> c.worldAmbienceDistantLightRayFieldLayers = (int) Math.round(v),
                "Field Layers of distant light rays.");
        slider("Field Spread", 0.0D, 256.0D, 5.0D, c -> c.worldAmbienceDistantLightRayFieldSpread, (c, v) -> c.worldAmbienceDistantLightRayFieldSpread = v,
                "Field Spread of distant light rays.");
        slider("Lifetime (s)", 1.0D, 120.0D, 0.5D, c -> c.worldAmbienceDistantLightRayLifetimeSeconds, (c, v) -> c.worldAmbienceDistantLightRayLifetimeSeconds = v,
                "Lifetime of distant light rays, in seconds.");
        // Max Distance and Min Distance share the same 32 to 768 range and step of 10, and each
        // slider writes only its own field.
        slider("Max Distance", 32.0D, 768.0D, 10.0D, c -> c.worldAmbienceDistantLightRayMaxDistance, (c, v) -> c.worldAmbienceDistantLightRayMaxDistance = v,
                "Max Distance of distant light rays.");
        slider("Min Distance", 32.0D, 768.0D, 10.0D, c -> c.worldAmbienceDistantLightRayMinDistance, (c, v) -> c.worldAmbienceDistantLightRayMinDistance = v,
                "Min Distance of distant light rays.");
        slider("Opacity", 0.0D, 2.0D, 0.02D, c -> c.worldAmbienceDistantLightRayOpacity, (c, v) -> c.worldAmbienceDistantLightRayOpacity = v,
                "Opacity of distant light rays.");
        slider("Size", 0.1D, 16.0D, 0.1D, c -> c.worldAmbienceDistantLightRaySize, (c, v) -> c.worldAmbienceDistantLightRaySize = v,
                "Size of distant light rays.");
        slider("Size Variation", 0.0D, 1.0D, 0.01D, c -> c.worldAmbienceDistantLightRaySizeVariation, (c, v) -> c.worldAmbienceDistantLightRaySizeVariation = v,
                "Size Variation of distant light rays.");
        // This is the only slider on the page whose range starts below zero, running from -64 up
        // to 512.
        slider("World Height", -64.0D, 512.0D, 10.0D, c -> c.worldAmbienceDistantLightRayWorldHeight, (c, v) -> c.worldAmbienceDistantLightRayWorldHeight = v,
                "World Height of distant light rays.");
    }
}

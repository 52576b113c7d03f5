/*
 * Builds the chunk fade-in settings page: a toggle and three sliders bound to chunksFade fields of
 * ExperimentalConfig, created only through the static factory.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalChunksFadeConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalChunksFadeConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Chunks Fade", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalChunksFadeConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        toggle("The chunk fade-in", c -> c.chunksFadeEnabled, (c, v) -> c.chunksFadeEnabled = v,
                "Turns the chunk fade-in on or off.");
        // A step of 1 over 0 to 2 turns this slider into a three-way choice. Rounding in the
        // setter maps any value to 0, 1 or 2, the codes the tooltip names; for example, 1.4 stores
        // 1, the ease curve.
        slider("Curve", 0.0D, 2.0D, 1.0D, c -> c.chunksFadeCurve, (c, v) -> c.chunksFadeCurve = (int) Math.round(v),
                "Fade-in curve of newly visible chunks: 0 linear, 1 ease, 2 smooth.");
        slider("Seconds", 0.05D, 8.0D, 0.1D, c -> c.chunksFadeSeconds, (c, v) -> c.chunksFadeSeconds = v,
                "Length of the chunk fade-in, in seconds.");
        slider("Start Visibility", 0.0D, 0.8D, 0.01D, c -> c.chunksFadeStartVisibility, (c, v) -> c.chunksFadeStartVisibility = v,
                "Start Visibility of the chunk fade-in.");
    }
}

/*
 * Draws the world haze once per frame. It checks the config gates, samples a target profile from
 * the world, eases it through one shared runtime, tints it toward the lightning flash color, and
 * draws the base mesh and then an optional accent mesh. Any failed gate resets the runtime, so the
 * next enabled frame snaps to its target instead of blending from stale state.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.weather.LightningSkyFlashController;

import net.minecraft.client.Minecraft;

public final class ShineWorldHazeRenderer {
    /**
     * The one static runtime carries the smoothing state between render calls.
     */
    private static final ShineWorldHazeRuntime RUNTIME = new ShineWorldHazeRuntime();

    private ShineWorldHazeRenderer() {
    }

    public static void render(Minecraft client) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (
                client == null
                        || client.level == null
                        || config == null
                        || !config.enabled
                        || !config.skyEnabled
                        || !config.gradientEnabled
                        || ShineSkyDiagnostics.skipWorldHaze()
        ) {
            RUNTIME.reset();
            return;
        }

        ShineWorldHazeProfile target = ShineWorldHazeSampler.sample(client, config);
        ShineWorldHazeProfile profile = RUNTIME.update(
                client.level,
                config,
                target,
                ExperimentalConfigManager.version()
        );
        float flashStrength = LightningSkyFlashController.strength();
        if (flashStrength > 0.0F) {
            // The tint applies to a new copy after smoothing, so the flash appears at full
            // strength at once and never enters the runtime's stored profile.
            profile = profile.tintTo(LightningSkyFlashController.flashColor(), flashStrength);
        }
        // Without a base layer, the accent pass is skipped as well.
        if (!profile.hasBaseLayer()) {
            return;
        }

        ShineWorldHazeMesh.draw(profile, false);

        if (profile.hasAccentLayer()) {
            // The base density is zeroed for the second draw so that this pass carries only the
            // accent density.
            ShineWorldHazeMesh.draw(profile.withDensity(0.0F, profile.accentDensity()), true);
        }
    }

    public static void reset() {
        RUNTIME.reset();
    }
}

/*
 * Builds the Amethyst Sparkles settings page over an ExperimentalConfig. Each row pairs a label
 * with a getter lambda and a setter lambda on the config, followed by a tooltip string. The
 * constructor is private, so the static factory is the way in from outside the class, and callers
 * receive the page typed as a plain Screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalAmethystSparkleConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalAmethystSparkleConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Amethyst Sparkles", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalAmethystSparkleConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        // A toggle takes its label, a boolean getter, a boolean setter and the tooltip, in that
        // order, which is the same shape every toggle in these pages uses.
        toggle("Amethyst sparkles", c -> c.amethystSparkleEnabled, (c, v) -> c.amethystSparkleEnabled = v,
                "Turns amethyst sparkles on or off.");
        toggle("Emissive", c -> c.amethystSparkleEmissive, (c, v) -> c.amethystSparkleEmissive = v,
                "Turns emissive on or off for amethyst sparkles.");
        // This range starts at 0.05 rather than 0, so unlike density and opacity this slider has
        // no zero setting.
        slider("Animation Speed", 0.05D, 4.0D, 0.05D, c -> c.amethystSparkleAnimationSpeed, (c, v) -> c.amethystSparkleAnimationSpeed = v,
                "Animation Speed of amethyst sparkles.");
        slider("Density", 0.0D, 20.0D, 0.25D, c -> c.amethystSparkleDensity, (c, v) -> c.amethystSparkleDensity = v,
                "Spawn density of amethyst sparkles.");
        slider("Opacity", 0.0D, 2.0D, 0.02D, c -> c.amethystSparkleOpacity, (c, v) -> c.amethystSparkleOpacity = v,
                "Opacity of amethyst sparkles.");
        // The cap field is an int while the slider hands a double to the setter, so the value is
        // rounded first: 1234.6 becomes 1235. Math.round on a double returns a long, which is why
        // the int cast is needed.
        slider("Particle Cap", 0.0D, 2000.0D, 10.0D, c -> c.amethystSparkleParticleCap, (c, v) -> c.amethystSparkleParticleCap = (int) Math.round(v),
                "Maximum number of active amethyst sparkles.");
        slider("Position Randomness", 0.0D, 1.5D, 0.02D, c -> c.amethystSparklePositionRandomness, (c, v) -> c.amethystSparklePositionRandomness = v,
                "Position Randomness of amethyst sparkles.");
        slider("Size", 0.02D, 0.75D, 0.01D, c -> c.amethystSparkleSize, (c, v) -> c.amethystSparkleSize = v,
                "Size of amethyst sparkles.");
        slider("Spawn Range", 2.0D, 48.0D, 0.5D, c -> c.amethystSparkleSpawnRange, (c, v) -> c.amethystSparkleSpawnRange = v,
                "Radius around the player in which amethyst sparkles can appear.");
    }
}

/*
 * Builds the rain settings page on an ExperimentalConfig. Plain rain rows come first: rain type,
 * density and caps, then wet weather. Two section calls follow, each starting a group of visual
 * rows, one for rain and one for thunder. Those groups mix toggles, blend sliders and color rows,
 * and each color row binds a getter and setter on a color field. The static create method passes
 * the title, parent, edited config and defaults config to the ShineSettingsPage base. Every row
 * writes straight to its config field through its setter lambda.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalWeatherRainConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    /**
     * Private, so pages come only from create. The title is fixed here.
     */
    private ExperimentalWeatherRainConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Rain", parent, editing, defaults);
    }

    /**
     * Returns the page as a Screen so callers need only the parent and two configs.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalWeatherRainConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        // rainType is an int chosen by slider. The range 0 to 1 with step 1 allows only the two
        // values the help text gives, and the setter rounds, so 1.0 becomes 1.
        slider("Rain Type", 0.0D, 1.0D, 1.0D, c -> c.rainType, (c, v) -> c.rainType = (int) Math.round(v),
                "Which rain is drawn: 0 vanilla rain, 1 Shine custom rain.");
        slider("Density", 0.0D, 20.0D, 0.05D, c -> c.customRainDensity, (c, v) -> c.customRainDensity = v,
                "Spawn density of rain.");
        // Starts at 64 and moves in steps of 32. The setter rounds to an int, so 95.6 becomes 96.
        slider("Particle Cap", 64.0D, 5000.0D, 32.0D, c -> c.customRainParticleCap, (c, v) -> c.customRainParticleCap = (int) Math.round(v),
                "Maximum number of active raindrops.");
        slider("Spawn Range", 4.0D, 64.0D, 1.0D, c -> c.customRainSpawnRange, (c, v) -> c.customRainSpawnRange = v,
                "Radius around the player in which rain can appear.");
        // Same 0 to 20 range and 0.05 step as Density, stored in a separate field.
        slider("Storm Density", 0.0D, 20.0D, 0.05D, c -> c.customRainStormDensity, (c, v) -> c.customRainStormDensity = v,
                "Spawn density of rain during thunderstorms.");
        // Cap from 0 to 4000 in steps of 25, rounded to an int.
        slider("Surface Splash Cap", 0.0D, 4000.0D, 25.0D, c -> c.customRainSurfaceSplashCap, (c, v) -> c.customRainSurfaceSplashCap = (int) Math.round(v),
                "Maximum number of active surface splashes.");
        slider("Surface Splash Density", 0.0D, 20.0D, 0.05D, c -> c.customRainSurfaceSplashDensity, (c, v) -> c.customRainSurfaceSplashDensity = v,
                "Spawn density of rain splashes on surfaces.");
        slider("Surface Splash Range", 4.0D, 64.0D, 1.0D, c -> c.customRainSurfaceSplashRange, (c, v) -> c.customRainSurfaceSplashRange = v,
                "Surface Splash Range of rain.");
        // The wet weather toggle and its two boost sliders write their own fields.
        toggle("Wet Weather", c -> c.wetWeatherEnabled, (c, v) -> c.wetWeatherEnabled = v,
                "Turns wet weather on or off.");
        slider("Wet Weather Bloom Boost", 0.0D, 2.0D, 0.01D, c -> c.wetWeatherBloomBoost, (c, v) -> c.wetWeatherBloomBoost = v,
                "Wet Weather Bloom Boost of wet weather.");
        slider("Wet Weather Specular Boost", 0.0D, 2.0D, 0.01D, c -> c.wetWeatherSpecularBoost, (c, v) -> c.wetWeatherSpecularBoost = v,
                "Wet Weather Specular Boost of wet weather.");
        // Heading call with no getter or setter. It separates the rows above from the rain visual
        // rows.
        section("Rain Visuals");
        toggle("Biome Visuals", c -> c.rainBiomeVisualsEnabled, (c, v) -> c.rainBiomeVisualsEnabled = v,
                "Turns biome visuals on or off for rain weather.");
        toggle("Clouds", c -> c.rainCloudsEnabled, (c, v) -> c.rainCloudsEnabled = v,
                "Turns clouds on or off for rain weather.");
        toggle("Upper Clouds", c -> c.rainUpperCloudsEnabled, (c, v) -> c.rainUpperCloudsEnabled = v,
                "Turns upper clouds on or off for rain weather.");
        slider("Biome Visual Blend", 0.0D, 1.0D, 0.01D, c -> c.rainBiomeVisualBlend, (c, v) -> c.rainBiomeVisualBlend = v,
                "Biome Visual Blend of rain weather.");
        slider("Cloud Blend", 0.0D, 1.0D, 0.01D, c -> c.rainCloudBlend, (c, v) -> c.rainCloudBlend = v,
                "Cloud Blend of rain weather.");
        // Color rows take a label, getter, setter and help text, with no range or step. The help
        // text gives the expected form as RRGGBB hex.
        color("Cloud Color", c -> c.rainCloudColor, (c, v) -> c.rainCloudColor = v,
                "Cloud Color for rain weather, as an RRGGBB hex value.");
        slider("Fog Blend", 0.0D, 1.0D, 0.01D, c -> c.rainFogBlend, (c, v) -> c.rainFogBlend = v,
                "Fog Blend of rain weather.");
        color("Fog Color", c -> c.rainFogColor, (c, v) -> c.rainFogColor = v,
                "Fog Color for rain weather, as an RRGGBB hex value.");
        // Fog End runs from 0 to 512, while Fog Start below can go down to -64. Both use steps of
        // 4.
        slider("Fog End", 0.0D, 512.0D, 4.0D, c -> c.rainFogEnd, (c, v) -> c.rainFogEnd = v,
                "Fog End of rain weather.");
        slider("Fog Start", -64.0D, 512.0D, 4.0D, c -> c.rainFogStart, (c, v) -> c.rainFogStart = v,
                "Fog Start of rain weather.");
        slider("Haze Blend", 0.0D, 1.0D, 0.01D, c -> c.rainHazeBlend, (c, v) -> c.rainHazeBlend = v,
                "Haze Blend of rain weather.");
        color("Haze Color", c -> c.rainHazeColor, (c, v) -> c.rainHazeColor = v,
                "Haze Color for rain weather, as an RRGGBB hex value.");
        slider("Sky Blend", 0.0D, 1.0D, 0.01D, c -> c.rainSkyBlend, (c, v) -> c.rainSkyBlend = v,
                "Sky Blend of rain weather.");
        color("Sky Color", c -> c.rainSkyColor, (c, v) -> c.rainSkyColor = v,
                "Sky Color for rain weather, as an RRGGBB hex value.");
        // Second heading. The thunder group repeats the rain group's blends, colors and fog limits
        // but has only the biome visuals toggle.
        section("Thunder Visuals");
        toggle("Biome Visuals", c -> c.thunderBiomeVisualsEnabled, (c, v) -> c.thunderBiomeVisualsEnabled = v,
                "Turns biome visuals on or off for thunder weather.");
        slider("Biome Visual Blend", 0.0D, 1.0D, 0.01D, c -> c.thunderBiomeVisualBlend, (c, v) -> c.thunderBiomeVisualBlend = v,
                "Biome Visual Blend of thunder weather.");
        slider("Cloud Blend", 0.0D, 1.0D, 0.01D, c -> c.thunderCloudBlend, (c, v) -> c.thunderCloudBlend = v,
                "Cloud Blend of thunder weather.");
        color("Cloud Color", c -> c.thunderCloudColor, (c, v) -> c.thunderCloudColor = v,
                "Cloud Color for thunder weather, as an RRGGBB hex value.");
        slider("Fog Blend", 0.0D, 1.0D, 0.01D, c -> c.thunderFogBlend, (c, v) -> c.thunderFogBlend = v,
                "Fog Blend of thunder weather.");
        color("Fog Color", c -> c.thunderFogColor, (c, v) -> c.thunderFogColor = v,
                "Fog Color for thunder weather, as an RRGGBB hex value.");
        slider("Fog End", 0.0D, 512.0D, 4.0D, c -> c.thunderFogEnd, (c, v) -> c.thunderFogEnd = v,
                "Fog End of thunder weather.");
        // Same -64 to 512 range and step of 4 as the rain Fog Start, written to the thunder field.
        slider("Fog Start", -64.0D, 512.0D, 4.0D, c -> c.thunderFogStart, (c, v) -> c.thunderFogStart = v,
                "Fog Start of thunder weather.");
        slider("Haze Blend", 0.0D, 1.0D, 0.01D, c -> c.thunderHazeBlend, (c, v) -> c.thunderHazeBlend = v,
                "Haze Blend of thunder weather.");
        color("Haze Color", c -> c.thunderHazeColor, (c, v) -> c.thunderHazeColor = v,
                "Haze Color for thunder weather, as an RRGGBB hex value.");
        slider("Sky Blend", 0.0D, 1.0D, 0.01D, c -> c.thunderSkyBlend, (c, v) -> c.thunderSkyBlend = v,
                "Sky Blend of thunder weather.");
        color("Sky Color", c -> c.thunderSkyColor, (c, v) -> c.thunderSkyColor = v,
                "Sky Color for thunder weather, as an RRGGBB hex value.");
    }
}

/*
 * Builds the settings page for sky volumetric lighting, with one toggle and twenty-one sliders
 * that edit fields of an ExperimentalConfig. Callers get the page from the static create method,
 * which passes the title, the parent screen, the config being edited and a defaults config to the
 * ShineSettingsPage constructor. The addRows override supplies the rows. Each toggle or slider
 * call pairs a label, and for sliders a range and step, with a getter and a setter lambda, so
 * values are read from and written to the config's public fields directly. The closing string of
 * each call is its help text.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

/**
 * Final, so this page's row list can't be overridden. The type argument ties every getter and
 * setter lambda below to ExperimentalConfig.
 */
public final class ExperimentalSkyVolumetricRaysConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    /**
     * Private, so outside code must build the page through create. The title is fixed here, and
     * the parent and both configs pass through unchanged.
     */
    private ExperimentalSkyVolumetricRaysConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        super("Sky Volumetric Lighting", parent, editing, defaults);
    }

    /**
     * Returns the page typed as a plain Screen, so callers need only the parent and the two
     * configs and never depend on this subclass.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalSkyVolumetricRaysConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        // Toggle rows take a boolean getter and setter. This one reads and writes
        // skyVolumetricRaysEnabled on whatever config object the base page passes in as c.
        toggle("Sky volumetric lighting", c -> c.skyVolumetricRaysEnabled, (c, v) -> c.skyVolumetricRaysEnabled = v,
                "Turns sky volumetric lighting on or off.");
        // Slider arguments run label, minimum, maximum, step, getter, setter, help text. At a 0.01
        // step, the 0 to 4 range holds 400 steps.
        slider("Density", 0.0D, 4.0D, 0.01D, c -> c.skyVolumetricRaysDensity, (c, v) -> c.skyVolumetricRaysDensity = v,
                "Spawn density of sky volumetric lighting.");
        slider("Dust Amount", 0.0D, 2.0D, 0.01D, c -> c.skyVolumetricRaysDustAmount, (c, v) -> c.skyVolumetricRaysDustAmount = v,
                "Dust Amount of the sky volumetric lighting sounds.");
        slider("Intensity", 0.0D, 4.0D, 0.01D, c -> c.skyVolumetricRaysIntensity, (c, v) -> c.skyVolumetricRaysIntensity = v,
                "Intensity of the sky volumetric lighting sounds.");
        slider("Near Fade", 0.0D, 2.0D, 0.01D, c -> c.skyVolumetricRaysNearFade, (c, v) -> c.skyVolumetricRaysNearFade = v,
                "Near Fade of the sky volumetric lighting sounds.");
        slider("Rain Cutoff", 0.0D, 1.0D, 0.01D, c -> c.skyVolumetricRaysRainCutoff, (c, v) -> c.skyVolumetricRaysRainCutoff = v,
                "Rain Cutoff of the sky volumetric lighting sounds.");
        // Samples is an int field while sliders work in doubles, so the setter rounds with
        // Math.round: 12.6 becomes 13 and 12.4 becomes 12. Step 1 over 1 to 64 keeps the choices
        // whole.
        slider("Samples", 1.0D, 64.0D, 1.0D, c -> c.skyVolumetricRaysSamples, (c, v) -> c.skyVolumetricRaysSamples = (int) Math.round(v),
                "Samples of the sky volumetric lighting sounds.");
        slider("Shadow Sharpness", 0.0D, 4.0D, 0.01D, c -> c.skyVolumetricRaysShadowSharpness, (c, v) -> c.skyVolumetricRaysShadowSharpness = v,
                "Shadow Sharpness of the sky volumetric lighting sounds.");
        slider("Shaft Contrast", 0.0D, 4.0D, 0.01D, c -> c.skyVolumetricRaysShaftContrast, (c, v) -> c.skyVolumetricRaysShaftContrast = v,
                "Shaft Contrast of the sky volumetric lighting sounds.");
        slider("Side Visibility", 0.0D, 2.0D, 0.01D, c -> c.skyVolumetricRaysSideVisibility, (c, v) -> c.skyVolumetricRaysSideVisibility = v,
                "Side Visibility of the sky volumetric lighting sounds.");
        slider("Sky Spread", 0.0D, 4.0D, 0.01D, c -> c.skyVolumetricRaysSkySpread, (c, v) -> c.skyVolumetricRaysSkySpread = v,
                "Sky Spread of the sky volumetric lighting sounds.");
        slider("Sky Threshold", 0.0D, 1.0D, 0.01D, c -> c.skyVolumetricRaysSkyThreshold, (c, v) -> c.skyVolumetricRaysSkyThreshold = v,
                "Sky Threshold of the sky volumetric lighting sounds.");
        slider("Sky Visibility", 0.0D, 2.0D, 0.01D, c -> c.skyVolumetricRaysSkyVisibility, (c, v) -> c.skyVolumetricRaysSkyVisibility = v,
                "Sky Visibility of the sky volumetric lighting sounds.");
        slider("Smoothing", 0.0D, 2.0D, 0.01D, c -> c.skyVolumetricRaysSmoothing, (c, v) -> c.skyVolumetricRaysSmoothing = v,
                "Smoothing of the sky volumetric lighting sounds.");
        slider("Source Blend", 0.0D, 1.0D, 0.01D, c -> c.skyVolumetricRaysSourceBlend, (c, v) -> c.skyVolumetricRaysSourceBlend = v,
                "Source Blend of the sky volumetric lighting sounds.");
        // Held in degrees, offered from 0 to 90 in whole-degree steps.
        slider("Source Dead Zone (deg)", 0.0D, 90.0D, 1.0D, c -> c.skyVolumetricRaysSourceDeadZoneDegrees, (c, v) -> c.skyVolumetricRaysSourceDeadZoneDegrees = v,
                "Source Dead Zone of sky volumetric lighting, in degrees.");
        // An integer choice shown as a slider. The range 0 to 2 with step 1 gives the three modes
        // the help text lists, and the rounding setter turns a slider value of 1.0 into mode 1.
        slider("Source Mode", 0.0D, 2.0D, 1.0D, c -> c.skyVolumetricRaysSourceMode, (c, v) -> c.skyVolumetricRaysSourceMode = (int) Math.round(v),
                "Where the shafts come from: 0 the sun, 1 the bright sky, 2 a blend of both.");
        slider("Surface Light", 0.0D, 2.0D, 0.01D, c -> c.skyVolumetricRaysSurfaceLight, (c, v) -> c.skyVolumetricRaysSurfaceLight = v,
                "Surface Light of the sky volumetric lighting sounds.");
        slider("Surface Occlusion", 0.0D, 2.0D, 0.01D, c -> c.skyVolumetricRaysSurfaceOcclusion, (c, v) -> c.skyVolumetricRaysSurfaceOcclusion = v,
                "Surface Occlusion of the sky volumetric lighting sounds.");
        slider("Surface Shadow", 0.0D, 2.0D, 0.01D, c -> c.skyVolumetricRaysSurfaceShadow, (c, v) -> c.skyVolumetricRaysSurfaceShadow = v,
                "Surface Shadow of the sky volumetric lighting sounds.");
        // Unlike most rows here, this range starts at 32 rather than 0 and moves in steps of 5.
        slider("Volume Distance", 32.0D, 288.0D, 5.0D, c -> c.skyVolumetricRaysVolumeDistance, (c, v) -> c.skyVolumetricRaysVolumeDistance = v,
                "Volume Distance of the sky volumetric lighting sounds.");
        // The lowest value offered is 0.1, not 0, and the step is 0.05.
        slider("World Scale", 0.1D, 8.0D, 0.05D, c -> c.skyVolumetricRaysWorldScale, (c, v) -> c.skyVolumetricRaysWorldScale = v,
                "World Scale of the sky volumetric lighting sounds.");
    }
}

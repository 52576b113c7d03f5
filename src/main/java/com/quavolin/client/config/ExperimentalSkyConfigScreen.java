/*
 * Builds the rows of a settings page that edits world-visual fields of an ExperimentalConfig, in
 * one of two forms fixed at construction. The two static factories differ only in the lightRain
 * flag. That flag sets the page title and makes addRows stop after two light-rain rows. Otherwise
 * addRows lays out a long run of sections, each row pairing a getter and setter lambda on the
 * edited config with a label and a tooltip. When the parent screen implements DraftController, an
 * extra link at the top lets the user drop the draft through that parent.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

/**
 * World settings: sky, fog, haze, clouds, stars, sun and moon. The light-rain form edits the world
 * visuals used while light rain falls.
 */
public final class ExperimentalSkyConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    /**
     * Implemented by a parent that owns the draft being edited: it saves or drops the draft and
     * leaves this page.
     */
    interface DraftController {
        void saveWorldSettingsDraft();

        void discardWorldSettingsDraft();
    }

    /**
     * Set once at construction and read by the constructor and addRows. True means the page edits
     * only the light-rain pair of fields; false means the full world settings list.
     */
    private final boolean lightRain;

    /**
     * Private, so pages are built only through the two factories below. The flag picks the title
     * handed to the superclass: true gives "Light Rain World Visuals" and false gives "World
     * Settings".
     */
    private ExperimentalSkyConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults, boolean lightRain) {
        super(lightRain ? "Light Rain World Visuals" : "World Settings", parent, editing, defaults);
        this.lightRain = lightRain;
    }

    /**
     * Builds the full world settings form; editing and defaults go to the superclass as given.
     */
    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalSkyConfigScreen(parent, editing, defaults, false);
    }

    /**
     * Builds the reduced form, whose only rows are the light-rain toggle and blend.
     */
    public static Screen createLightRain(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalSkyConfigScreen(parent, editing, defaults, true);
    }

    /**
     * Adds rows through the inherited toggle, slider, section, link and color helpers; each call
     * takes a label, a getter and a setter over the edited config, and a tooltip. For slider, the
     * three numbers read as low end, high end and step, so (0.0, 1.0, 0.01) spans 100 steps.
     * Setters for int fields round the slider's double with Math.round and cast the result to int.
     */
    @Override
    protected void addRows() {
        // In the light-rain form the method adds two rows and returns, so neither the discard link
        // nor any world settings row below is added.
        if (lightRain) {
            toggle("Light rain world visuals", c -> c.lightRainBiomeVisualsEnabled, (c, v) -> c.lightRainBiomeVisualsEnabled = v,
                    "Turns light rain world visuals on or off.");
            slider("Blend", 0.0D, 1.0D, 0.01D, c -> c.lightRainBiomeVisualBlend, (c, v) -> c.lightRainBiomeVisualBlend = v,
                    "Blend of light rain world visuals.");
            // Without this return the light-rain page would also list every world settings row.
            return;
        }
        // Pattern match on the parent screen: only a parent that implements DraftController gets
        // the discard link. A null or any other parent gets none, and the rows after this block
        // are the same either way.
        if (parent instanceof DraftController controller) {
            // The link is added ahead of every other row in this form. Its action hands the
            // discard to the controller, whose interface contract covers leaving this page.
            link("Discard Changes", () -> {
                controller.discardWorldSettingsDraft();
                // The action has to yield a value; it returns null once the controller call has
                // finished.
                return null;
            }, "Drop every unsaved world settings change and return to the studio.");
        }
        // The master sky toggle comes before the first section call, so it is added ahead of the
        // "Sky" heading.
        toggle("Custom sky", c -> c.skyEnabled, (c, v) -> c.skyEnabled = v,
                "Turns custom sky on or off.");
        // Under this heading the sky sliders follow in alphabetical label order, from Directional
        // Fade to Zenith.
        section("Sky");
        // The fade starts at 0.05 seconds, not at zero; at a step of 0.05, the range 0.05 to 5
        // holds 100 positions.
        slider("Directional Fade (s)", 0.05D, 5.0D, 0.05D, c -> c.skyDirectionalFadeSeconds, (c, v) -> c.skyDirectionalFadeSeconds = v,
                "Directional Fade of the sky, in seconds.");
        slider("Directional Horizon Gradient", 0.0D, 1.0D, 0.01D, c -> c.skyDirectionalHorizonGradient, (c, v) -> c.skyDirectionalHorizonGradient = v,
                "Directional Horizon Gradient of the sky.");
        // From 0 to 512 at a step of 4 is 128 steps. The same layout recurs for the fog end and
        // the haze radii.
        slider("Directional Horizon Radius", 0.0D, 512.0D, 4.0D, c -> c.skyDirectionalHorizonRadius, (c, v) -> c.skyDirectionalHorizonRadius = v,
                "Directional Horizon Radius of the sky.");
        // Signed range: -1 to 1 in steps of 0.01 is 200 steps, with 0 at the midpoint.
        slider("Directional Horizon Shift", -1.0D, 1.0D, 0.01D, c -> c.skyDirectionalHorizonShift, (c, v) -> c.skyDirectionalHorizonShift = v,
                "Directional Horizon Shift of the sky.");
        slider("Directional Strength", 0.0D, 2.0D, 0.02D, c -> c.skyDirectionalStrength, (c, v) -> c.skyDirectionalStrength = v,
                "Directional Strength of the sky.");
        // Horizon tops out at 0.55, not at 1 like the neighbouring sky sliders.
        slider("Horizon", 0.0D, 0.55D, 0.01D, c -> c.skyHorizon, (c, v) -> c.skyHorizon = v,
                "Horizon of the sky.");
        slider("Intensity", 0.0D, 1.0D, 0.01D, c -> c.skyIntensity, (c, v) -> c.skyIntensity = v,
                "Intensity of the sky.");
        slider("Night", 0.0D, 1.0D, 0.01D, c -> c.skyNight, (c, v) -> c.skyNight = v,
                "Night of the sky.");
        // Night Fall End and Night Fall Start move in steps of 100 over ranges offset by one step.
        // End spans 100 to 24000 and Start spans 0 to 23900, 240 positions each. Each slider
        // writes only its own field; this page does not compare the two values.
        slider("Night Fall End", 100.0D, 24000.0D, 100.0D, c -> c.skyNightFallEnd, (c, v) -> c.skyNightFallEnd = v,
                "Night Fall End of the sky.");
        slider("Night Fall Start", 0.0D, 23900.0D, 100.0D, c -> c.skyNightFallStart, (c, v) -> c.skyNightFallStart = v,
                "Night Fall Start of the sky.");
        slider("Warmth", 0.0D, 1.0D, 0.01D, c -> c.skyWarmth, (c, v) -> c.skyWarmth = v,
                "Warmth of the sky.");
        slider("Zenith", 0.0D, 1.0D, 0.01D, c -> c.skyZenith, (c, v) -> c.skyZenith = v,
                "Zenith of the sky.");
        // No section call separates the sky rows from these biome fog rows, so the fog toggle and
        // its sliders follow straight after the sky sliders.
        toggle("Biome fog", c -> c.biomeFogEnabled, (c, v) -> c.biomeFogEnabled = v,
                "Turns biome fog on or off.");
        slider("Blend", 0.0D, 1.0D, 0.01D, c -> c.biomeFogBlend, (c, v) -> c.biomeFogBlend = v,
                "Blend of biome fog.");
        slider("Color Bias", 0.0D, 1.0D, 0.01D, c -> c.biomeFogColorBias, (c, v) -> c.biomeFogColorBias = v,
                "Color Bias of biome fog.");
        slider("Density", 0.0D, 4.0D, 0.01D, c -> c.biomeFogDensity, (c, v) -> c.biomeFogDensity = v,
                "Spawn density of biome fog.");
        slider("End", 0.0D, 512.0D, 4.0D, c -> c.biomeFogEnd, (c, v) -> c.biomeFogEnd = v,
                "End of biome fog.");
        // Fog start can go below zero, down to -64, while fog end starts at 0; both move in steps
        // of 4.
        slider("Start", -64.0D, 512.0D, 4.0D, c -> c.biomeFogStart, (c, v) -> c.biomeFogStart = v,
                "Start of biome fog.");
        // This slider writes fogNightColorDarkening, not a biomeFog field; its tooltip speaks of
        // night fog.
        slider("Night Color Darkening", 0.0D, 1.0D, 0.01D, c -> c.fogNightColorDarkening, (c, v) -> c.fogNightColorDarkening = v,
                "Night Color Darkening of night fog.");
        section("Sky Gradient");
        toggle("The sky gradient", c -> c.gradientEnabled, (c, v) -> c.gradientEnabled = v,
                "Turns the sky gradient on or off.");
        // Curve starts at 0.1 instead of 0; from 0.1 to 4 at a step of 0.05 is 78 steps.
        slider("Curve", 0.1D, 4.0D, 0.05D, c -> c.gradientCurve, (c, v) -> c.gradientCurve = v,
                "Curve of the sky gradient.");
        slider("Dither", 0.0D, 1.0D, 0.01D, c -> c.gradientDither, (c, v) -> c.gradientDither = v,
                "Dither of the sky gradient.");
        slider("Intensity", 0.0D, 2.0D, 0.01D, c -> c.gradientIntensity, (c, v) -> c.gradientIntensity = v,
                "Intensity of the sky gradient.");
        slider("Night Sky Reach", 0.0D, 1.0D, 0.01D, c -> c.gradientNightSkyReach, (c, v) -> c.gradientNightSkyReach = v,
                "Night Sky Reach of the sky gradient.");
        slider("Sky Reach", 0.0D, 1.0D, 0.01D, c -> c.gradientSkyReach, (c, v) -> c.gradientSkyReach = v,
                "Sky Reach of the sky gradient.");
        slider("Softness", 0.0D, 1.0D, 0.01D, c -> c.gradientSoftness, (c, v) -> c.gradientSoftness = v,
                "Softness of the sky gradient.");
        // Tilt is signed, -1 to 1, like the directional horizon shift above.
        slider("Tilt", -1.0D, 1.0D, 0.01D, c -> c.gradientTilt, (c, v) -> c.gradientTilt = v,
                "Tilt of the sky gradient.");
        section("Haze");
        // Haze heights span -64 to 512 in whole steps, 577 positions; the cloud layer heights
        // below use the same span.
        slider("Bottom Height", -64.0D, 512.0D, 1.0D, c -> c.hazeBottomHeight, (c, v) -> c.hazeBottomHeight = v,
                "Bottom Height of day haze.");
        slider("Middle Height", -64.0D, 512.0D, 1.0D, c -> c.hazeMiddleHeight, (c, v) -> c.hazeMiddleHeight = v,
                "Middle Height of day haze.");
        slider("Night Color Darkening", 0.0D, 1.0D, 0.01D, c -> c.hazeNightColorDarkening, (c, v) -> c.hazeNightColorDarkening = v,
                "Night Color Darkening of day haze.");
        slider("Radius", 0.0D, 512.0D, 4.0D, c -> c.hazeRadius, (c, v) -> c.hazeRadius = v,
                "Radius of day haze.");
        slider("Strength", 0.0D, 2.0D, 0.01D, c -> c.hazeStrength, (c, v) -> c.hazeStrength = v,
                "Strength of day haze.");
        slider("Top Height", -64.0D, 512.0D, 1.0D, c -> c.hazeTopHeight, (c, v) -> c.hazeTopHeight = v,
                "Top Height of day haze.");
        // The night haze rows reuse the day haze labels Bottom Height, Middle Height, Radius,
        // Strength and Top Height. Only the tooltips, which say night haze, and the fields written
        // tell the two sets apart. The night set has no colour-darkening row.
        slider("Bottom Height", -64.0D, 512.0D, 1.0D, c -> c.nightHazeBottomHeight, (c, v) -> c.nightHazeBottomHeight = v,
                "Bottom Height of night haze.");
        slider("Middle Height", -64.0D, 512.0D, 1.0D, c -> c.nightHazeMiddleHeight, (c, v) -> c.nightHazeMiddleHeight = v,
                "Middle Height of night haze.");
        slider("Radius", 0.0D, 512.0D, 4.0D, c -> c.nightHazeRadius, (c, v) -> c.nightHazeRadius = v,
                "Radius of night haze.");
        slider("Strength", 0.0D, 2.0D, 0.01D, c -> c.nightHazeStrength, (c, v) -> c.nightHazeStrength = v,
                "Strength of night haze.");
        slider("Top Height", -64.0D, 512.0D, 1.0D, c -> c.nightHazeTopHeight, (c, v) -> c.nightHazeTopHeight = v,
                "Top Height of night haze.");
        section("Clouds");
        // The five cloud toggles come first in alphabetical order, then the sliders, also in
        // alphabetical label order from Fade to Twilight Strength.
        toggle("Layer", c -> c.cloudLayerEnabled, (c, v) -> c.cloudLayerEnabled = v,
                "Turns layer on or off for clouds.");
        toggle("Render Night", c -> c.cloudRenderNight, (c, v) -> c.cloudRenderNight = v,
                "Turns render night on or off for clouds.");
        toggle("Second Layer", c -> c.cloudSecondLayerEnabled, (c, v) -> c.cloudSecondLayerEnabled = v,
                "Turns second layer on or off for clouds.");
        toggle("Third Layer", c -> c.cloudThirdLayerEnabled, (c, v) -> c.cloudThirdLayerEnabled = v,
                "Turns third layer on or off for clouds.");
        toggle("Vanilla Shading", c -> c.cloudVanillaShading, (c, v) -> c.cloudVanillaShading = v,
                "Turns vanilla shading on or off for clouds.");
        slider("Fade", 0.0D, 1.0D, 0.01D, c -> c.cloudFade, (c, v) -> c.cloudFade = v,
                "Fade of clouds.");
        slider("Fog Mix", 0.0D, 1.0D, 0.01D, c -> c.cloudFogMix, (c, v) -> c.cloudFogMix = v,
                "Fog Mix of clouds.");
        slider("Height", -64.0D, 512.0D, 1.0D, c -> c.cloudHeight, (c, v) -> c.cloudHeight = v,
                "Height of clouds.");
        // Layer Height has a narrower span than the absolute height rows: -64 to 64 in steps of 2,
        // 64 steps.
        slider("Layer Height", -64.0D, 64.0D, 2.0D, c -> c.cloudLayerHeight, (c, v) -> c.cloudLayerHeight = v,
                "Layer Height of clouds.");
        slider("Night Color Darkening", 0.0D, 1.0D, 0.01D, c -> c.cloudNightColorDarkening, (c, v) -> c.cloudNightColorDarkening = v,
                "Night Color Darkening of clouds.");
        slider("Night Darkening", 0.0D, 1.0D, 0.01D, c -> c.cloudNightDarkening, (c, v) -> c.cloudNightDarkening = v,
                "Night Darkening of clouds.");
        slider("Opacity", 0.0D, 1.0D, 0.01D, c -> c.cloudOpacity, (c, v) -> c.cloudOpacity = v,
                "Opacity of clouds.");
        slider("Render Distance Scale", 0.0D, 1.0D, 0.01D, c -> c.cloudRenderDistanceScale, (c, v) -> c.cloudRenderDistanceScale = v,
                "Render Distance Scale of clouds.");
        slider("Scale", 0.05D, 8.0D, 0.05D, c -> c.cloudScale, (c, v) -> c.cloudScale = v,
                "Scale of clouds.");
        slider("Second Layer Height", -64.0D, 512.0D, 1.0D, c -> c.cloudSecondLayerHeight, (c, v) -> c.cloudSecondLayerHeight = v,
                "Second Layer Height of clouds.");
        slider("Second Layer Opacity", 0.0D, 1.0D, 0.01D, c -> c.cloudSecondLayerOpacity, (c, v) -> c.cloudSecondLayerOpacity = v,
                "Second Layer Opacity of clouds.");
        slider("Second Layer Scale", 0.05D, 8.0D, 0.05D, c -> c.cloudSecondLayerScale, (c, v) -> c.cloudSecondLayerScale = v,
                "Second Layer Scale of clouds.");
        // Seeds are int fields, so the setter rounds before the cast: a slider value of 41.6 is
        // stored as 42. Values stay within 0 to 9999, far inside int range.
        slider("Second Layer Seed", 0.0D, 9999.0D, 1.0D, c -> c.cloudSecondLayerSeed, (c, v) -> c.cloudSecondLayerSeed = (int) Math.round(v),
                "Second Layer Seed of clouds.");
        slider("Second Layer Speed", 0.0D, 4.0D, 0.01D, c -> c.cloudSecondLayerSpeed, (c, v) -> c.cloudSecondLayerSpeed = v,
                "Second Layer Speed of clouds.");
        // Style is an int that takes the four values 0 through 3 in whole steps; Math.round turns
        // 2.5 into 3.
        slider("Second Layer Style", 0.0D, 3.0D, 1.0D, c -> c.cloudSecondLayerStyle, (c, v) -> c.cloudSecondLayerStyle = (int) Math.round(v),
                "Second Layer Style of clouds.");
        slider("Second Layer Thickness", 0.0D, 64.0D, 0.5D, c -> c.cloudSecondLayerThickness, (c, v) -> c.cloudSecondLayerThickness = v,
                "Second Layer Thickness of clouds.");
        slider("Speed", 0.0D, 4.0D, 0.01D, c -> c.cloudSpeed, (c, v) -> c.cloudSpeed = v,
                "Speed of clouds.");
        // The first-layer style uses the same 0 to 3 rounding as the second and third layer
        // styles.
        slider("Style", 0.0D, 3.0D, 1.0D, c -> c.cloudStyle, (c, v) -> c.cloudStyle = (int) Math.round(v),
                "Style of clouds.");
        slider("Third Layer Height", -64.0D, 512.0D, 1.0D, c -> c.cloudThirdLayerHeight, (c, v) -> c.cloudThirdLayerHeight = v,
                "Third Layer Height of clouds.");
        slider("Third Layer Opacity", 0.0D, 1.0D, 0.01D, c -> c.cloudThirdLayerOpacity, (c, v) -> c.cloudThirdLayerOpacity = v,
                "Third Layer Opacity of clouds.");
        slider("Third Layer Scale", 0.05D, 8.0D, 0.05D, c -> c.cloudThirdLayerScale, (c, v) -> c.cloudThirdLayerScale = v,
                "Third Layer Scale of clouds.");
        slider("Third Layer Seed", 0.0D, 9999.0D, 1.0D, c -> c.cloudThirdLayerSeed, (c, v) -> c.cloudThirdLayerSeed = (int) Math.round(v),
                "Third Layer Seed of clouds.");
        slider("Third Layer Speed", 0.0D, 4.0D, 0.01D, c -> c.cloudThirdLayerSpeed, (c, v) -> c.cloudThirdLayerSpeed = v,
                "Third Layer Speed of clouds.");
        slider("Third Layer Style", 0.0D, 3.0D, 1.0D, c -> c.cloudThirdLayerStyle, (c, v) -> c.cloudThirdLayerStyle = (int) Math.round(v),
                "Third Layer Style of clouds.");
        slider("Third Layer Thickness", 0.0D, 64.0D, 0.5D, c -> c.cloudThirdLayerThickness, (c, v) -> c.cloudThirdLayerThickness = v,
                "Third Layer Thickness of clouds.");
        slider("Top Fade", 0.0D, 1.0D, 0.01D, c -> c.cloudTopFade, (c, v) -> c.cloudTopFade = v,
                "Top Fade of clouds.");
        slider("Twilight Strength", 0.0D, 1.0D, 0.01D, c -> c.cloudTwilightStrength, (c, v) -> c.cloudTwilightStrength = v,
                "Twilight Strength of clouds.");
        // Cloud veil rows follow the clouds pattern: the three toggles first, then the sliders in
        // alphabetical label order.
        section("Cloud Veil");
        toggle("The cloud veil", c -> c.cloudVeilEnabled, (c, v) -> c.cloudVeilEnabled = v,
                "Turns the cloud veil on or off.");
        toggle("Night Only", c -> c.cloudVeilNightOnly, (c, v) -> c.cloudVeilNightOnly = v,
                "Turns night only on or off for the cloud veil.");
        toggle("Render Night", c -> c.cloudVeilRenderNight, (c, v) -> c.cloudVeilRenderNight = v,
                "Turns render night on or off for the cloud veil.");
        // Contrast starts at 0.25 rather than 0, as does Scale below.
        slider("Contrast", 0.25D, 4.0D, 0.05D, c -> c.cloudVeilContrast, (c, v) -> c.cloudVeilContrast = v,
                "Contrast of the cloud veil.");
        slider("Coverage", 0.0D, 1.0D, 0.01D, c -> c.cloudVeilCoverage, (c, v) -> c.cloudVeilCoverage = v,
                "Coverage of the cloud veil.");
        slider("Depth", 0.0D, 1.0D, 0.01D, c -> c.cloudVeilDepth, (c, v) -> c.cloudVeilDepth = v,
                "Depth of the cloud veil.");
        // Height offset runs -96 to 32 in steps of 2, 64 steps, and so reaches further down than
        // up.
        slider("Height Offset", -96.0D, 32.0D, 2.0D, c -> c.cloudVeilHeightOffset, (c, v) -> c.cloudVeilHeightOffset = v,
                "Height Offset of the cloud veil.");
        slider("Opacity", 0.0D, 1.0D, 0.01D, c -> c.cloudVeilOpacity, (c, v) -> c.cloudVeilOpacity = v,
                "Opacity of the cloud veil.");
        slider("Scale", 0.25D, 8.0D, 0.1D, c -> c.cloudVeilScale, (c, v) -> c.cloudVeilScale = v,
                "Scale of the cloud veil.");
        // The other seed rows on this page move by 1, but this one moves by 50. The value is still
        // rounded to an int before it is stored.
        slider("Seed", 0.0D, 9999.0D, 50.0D, c -> c.cloudVeilSeed, (c, v) -> c.cloudVeilSeed = (int) Math.round(v),
                "Seed of the cloud veil.");
        // Softness stays between 0.02 and 0.95, so it never reaches 0 or 1.
        slider("Softness", 0.02D, 0.95D, 0.01D, c -> c.cloudVeilSoftness, (c, v) -> c.cloudVeilSoftness = v,
                "Softness of the cloud veil.");
        slider("Speed", 0.0D, 4.0D, 0.05D, c -> c.cloudVeilSpeed, (c, v) -> c.cloudVeilSpeed = v,
                "Speed of the cloud veil.");
        // The heading is added once, and then several star groups follow, each writing its own
        // field prefix: star, vanillaStars, customStar, dayStar, customPlanet and customLogoStar.
        section("Stars");
        toggle("Stars", c -> c.starsEnabled, (c, v) -> c.starsEnabled = v,
                "Turns stars on or off.");
        toggle("Glow", c -> c.starGlowEnabled, (c, v) -> c.starGlowEnabled = v,
                "Turns glow on or off for stars.");
        slider("Amount", 0.0D, 400.0D, 1.0D, c -> c.starAmount, (c, v) -> c.starAmount = v,
                "Amount of stars.");
        slider("Brightness", 0.0D, 1.0D, 0.01D, c -> c.starBrightness, (c, v) -> c.starBrightness = v,
                "Brightness of stars.");
        // Glow Cap moves in steps of 16 up to 4096, 256 steps; its tooltip reads the value as a
        // count of active stars.
        slider("Glow Cap", 0.0D, 4096.0D, 16.0D, c -> c.starGlowCap, (c, v) -> c.starGlowCap = v,
                "Maximum number of active stars.");
        slider("Glow Intensity", 0.0D, 3.0D, 0.05D, c -> c.starGlowIntensity, (c, v) -> c.starGlowIntensity = v,
                "Glow Intensity of stars.");
        slider("Glow Size", 0.5D, 12.0D, 0.25D, c -> c.starGlowSize, (c, v) -> c.starGlowSize = v,
                "Glow Size of stars.");
        slider("Size", 0.05D, 8.0D, 0.05D, c -> c.starSize, (c, v) -> c.starSize = v,
                "Size of stars.");
        slider("Twinkle", 0.0D, 1.0D, 0.01D, c -> c.starTwinkle, (c, v) -> c.starTwinkle = v,
                "Twinkle of stars.");
        // This is the second row labelled "Stars" on this page. It writes vanillaStarsEnabled, not
        // starsEnabled, and only the tooltip's mention of vanilla stars tells the two apart.
        toggle("Stars", c -> c.vanillaStarsEnabled, (c, v) -> c.vanillaStarsEnabled = v,
                "Turns stars on or off for vanilla stars.");
        toggle("Custom stars", c -> c.customStarsEnabled, (c, v) -> c.customStarsEnabled = v,
                "Turns custom stars on or off.");
        // Custom star amount reaches 1000 in steps of 10, 100 steps; the plain star amount above
        // reaches 400 in steps of 1.
        slider("Amount", 0.0D, 1000.0D, 10.0D, c -> c.customStarAmount, (c, v) -> c.customStarAmount = v,
                "Amount of custom stars.");
        slider("Brightness", 0.0D, 3.0D, 0.05D, c -> c.customStarBrightness, (c, v) -> c.customStarBrightness = v,
                "Brightness of custom stars.");
        slider("Max Size", 0.25D, 12.0D, 0.25D, c -> c.customStarMaxSize, (c, v) -> c.customStarMaxSize = v,
                "Max Size of custom stars.");
        // Min Size and Max Size share the range 0.25 to 12, and each writes only its own field;
        // this page does not relate the two.
        slider("Min Size", 0.25D, 12.0D, 0.25D, c -> c.customStarMinSize, (c, v) -> c.customStarMinSize = v,
                "Min Size of custom stars.");
        slider("Twinkle", 0.0D, 1.0D, 0.01D, c -> c.customStarTwinkle, (c, v) -> c.customStarTwinkle = v,
                "Twinkle of custom stars.");
        toggle("S", c -> c.dayStars, (c, v) -> c.dayStars = v,
                "Turns s on or off for day stars.");
        slider("Amount", 0.0D, 400.0D, 1.0D, c -> c.dayStarAmount, (c, v) -> c.dayStarAmount = v,
                "Amount of day stars.");
        slider("Brightness", 0.0D, 2.0D, 0.02D, c -> c.dayStarBrightness, (c, v) -> c.dayStarBrightness = v,
                "Brightness of day stars.");
        slider("Size", 0.05D, 8.0D, 0.05D, c -> c.dayStarSize, (c, v) -> c.dayStarSize = v,
                "Size of day stars.");
        slider("Twinkle", 0.0D, 1.0D, 0.01D, c -> c.dayStarTwinkle, (c, v) -> c.dayStarTwinkle = v,
                "Twinkle of day stars.");
        // Hue rows here and in the shooting star section take degrees from 0 to 360 in whole
        // steps, and both ends can be reached.
        slider("Hue", 0.0D, 360.0D, 1.0D, c -> c.customPlanetHue, (c, v) -> c.customPlanetHue = v,
                "Hue of custom planets.");
        slider("Hue Spread", 0.0D, 360.0D, 1.0D, c -> c.customPlanetHueSpread, (c, v) -> c.customPlanetHueSpread = v,
                "Hue Spread of custom planets.");
        slider("Max Size", 0.25D, 12.0D, 0.25D, c -> c.customPlanetMaxSize, (c, v) -> c.customPlanetMaxSize = v,
                "Max Size of custom planets.");
        slider("Mix", 0.0D, 1.0D, 0.01D, c -> c.customPlanetMix, (c, v) -> c.customPlanetMix = v,
                "Mix of custom planets.");
        slider("Star Mix", 0.0D, 1.0D, 0.01D, c -> c.customLogoStarMix, (c, v) -> c.customLogoStarMix = v,
                "Star Mix of logo stars.");
        section("Shooting Stars");
        // Toggles come first, then the sliders in alphabetical label order, as in the clouds
        // section.
        toggle("Shooting stars", c -> c.shootingStarsEnabled, (c, v) -> c.shootingStarsEnabled = v,
                "Turns shooting stars on or off.");
        toggle("Trail", c -> c.shootingStarTrailEnabled, (c, v) -> c.shootingStarTrailEnabled = v,
                "Turns trail on or off for shooting stars.");
        slider("Animation Speed", 0.1D, 4.0D, 0.05D, c -> c.shootingStarAnimationSpeed, (c, v) -> c.shootingStarAnimationSpeed = v,
                "Animation Speed of shooting stars.");
        slider("Brightness", 0.0D, 5.0D, 0.05D, c -> c.shootingStarBrightness, (c, v) -> c.shootingStarBrightness = v,
                "Brightness of shooting stars.");
        slider("Color Punch", 0.0D, 4.0D, 0.05D, c -> c.shootingStarColorPunch, (c, v) -> c.shootingStarColorPunch = v,
                "Multiplies the saturation of shooting stars.");
        slider("Curve", 0.0D, 2.0D, 0.02D, c -> c.shootingStarCurve, (c, v) -> c.shootingStarCurve = v,
                "Curve of shooting stars.");
        // Int switch: 0 to 1 at a step of 1 leaves only the two modes the tooltip names, and
        // rounding turns a value such as 0.6 into 1.
        slider("Direction Mode", 0.0D, 1.0D, 1.0D, c -> c.shootingStarDirectionMode, (c, v) -> c.shootingStarDirectionMode = (int) Math.round(v),
                "Shooting star paths: 0 random, 1 one fixed start point and angle.");
        // Dust hold runs from 0 to 320 seconds in steps of 5, 64 steps.
        slider("Dust Hold (s)", 0.0D, 320.0D, 5.0D, c -> c.shootingStarDustHoldSeconds, (c, v) -> c.shootingStarDustHoldSeconds = v,
                "Dust Hold of shooting stars, in seconds.");
        // These fixed angle and position rows match the mode-1 description in the Direction Mode
        // tooltip, yet they are added whatever mode is set.
        slider("Fixed Angle (deg)", -180.0D, 180.0D, 5.0D, c -> c.shootingStarFixedAngleDegrees, (c, v) -> c.shootingStarFixedAngleDegrees = v,
                "Fixed Angle of shooting stars, in degrees.");
        slider("Fixed Angle Spread", 0.0D, 90.0D, 1.0D, c -> c.shootingStarFixedAngleSpread, (c, v) -> c.shootingStarFixedAngleSpread = v,
                "Fixed Angle Spread of shooting stars.");
        slider("Fixed X", -180.0D, 180.0D, 5.0D, c -> c.shootingStarFixedX, (c, v) -> c.shootingStarFixedX = v,
                "Fixed X of shooting stars.");
        // Fixed Y stays between 5 and 85, 81 whole positions, while Fixed X spans -180 to 180 in
        // steps of 5.
        slider("Fixed Y", 5.0D, 85.0D, 1.0D, c -> c.shootingStarFixedY, (c, v) -> c.shootingStarFixedY = v,
                "Fixed Y of shooting stars.");
        slider("Frequency", 0.0D, 100.0D, 1.0D, c -> c.shootingStarFrequency, (c, v) -> c.shootingStarFrequency = v,
                "Frequency of shooting stars.");
        // Hue, Hue2 and Hue3 each write a separate field on the 0 to 360 scale.
        slider("Hue", 0.0D, 360.0D, 1.0D, c -> c.shootingStarHue, (c, v) -> c.shootingStarHue = v,
                "Hue of shooting stars.");
        slider("Hue2", 0.0D, 360.0D, 1.0D, c -> c.shootingStarHue2, (c, v) -> c.shootingStarHue2 = v,
                "Hue2 of shooting stars.");
        slider("Hue3", 0.0D, 360.0D, 1.0D, c -> c.shootingStarHue3, (c, v) -> c.shootingStarHue3 = v,
                "Hue3 of shooting stars.");
        // Min (s) and Max (s) both cover 0 to 60 in half-second steps and are set separately. Max
        // sorts before Min in label order, so it is listed first.
        slider("Max (s)", 0.0D, 60.0D, 0.5D, c -> c.shootingStarMaxSeconds, (c, v) -> c.shootingStarMaxSeconds = v,
                "Longest wait between shooting stars, in seconds.");
        slider("Max Travel Speed", 0.1D, 5.0D, 0.05D, c -> c.shootingStarMaxTravelSpeed, (c, v) -> c.shootingStarMaxTravelSpeed = v,
                "Max Travel Speed of shooting stars.");
        slider("Min (s)", 0.0D, 60.0D, 0.5D, c -> c.shootingStarMinSeconds, (c, v) -> c.shootingStarMinSeconds = v,
                "Shortest wait between shooting stars, in seconds.");
        slider("Saturation", 0.0D, 1.0D, 0.01D, c -> c.shootingStarSaturation, (c, v) -> c.shootingStarSaturation = v,
                "Saturation of shooting stars.");
        slider("Size", 0.25D, 12.0D, 0.25D, c -> c.shootingStarSize, (c, v) -> c.shootingStarSize = v,
                "Size of shooting stars.");
        slider("Trail Brightness", 0.0D, 4.0D, 0.01D, c -> c.shootingStarTrailBrightness, (c, v) -> c.shootingStarTrailBrightness = v,
                "Trail Brightness of shooting stars.");
        slider("Trail Duration (s)", 0.0D, 60.0D, 0.5D, c -> c.shootingStarTrailDurationSeconds, (c, v) -> c.shootingStarTrailDurationSeconds = v,
                "Trail Duration of shooting stars, in seconds.");
        slider("Trail Hue", 0.0D, 360.0D, 1.0D, c -> c.shootingStarTrailHue, (c, v) -> c.shootingStarTrailHue = v,
                "Trail Hue of shooting stars.");
        slider("Trail Length", 0.0D, 8.0D, 0.05D, c -> c.shootingStarTrailLength, (c, v) -> c.shootingStarTrailLength = v,
                "Trail Length of shooting stars.");
        slider("Trail Opacity", 0.0D, 1.0D, 0.01D, c -> c.shootingStarTrailOpacity, (c, v) -> c.shootingStarTrailOpacity = v,
                "Trail Opacity of shooting stars.");
        slider("Trail Saturation", 0.0D, 1.0D, 0.01D, c -> c.shootingStarTrailSaturation, (c, v) -> c.shootingStarTrailSaturation = v,
                "Trail Saturation of shooting stars.");
        slider("Trail Width", 0.0D, 8.0D, 0.05D, c -> c.shootingStarTrailWidth, (c, v) -> c.shootingStarTrailWidth = v,
                "Trail Width of shooting stars.");
        slider("Travel Speed", 0.1D, 5.0D, 0.05D, c -> c.shootingStarTravelSpeed, (c, v) -> c.shootingStarTravelSpeed = v,
                "Travel Speed of shooting stars.");
        // The sun rows come first, then the moon rows. The sun has Rotation and Type rows that the
        // moon does not.
        section("Sun and Moon");
        slider("Bloom Brightness", 0.0D, 1.5D, 0.02D, c -> c.sunBloomBrightness, (c, v) -> c.sunBloomBrightness = v,
                "Bloom Brightness of the sun.");
        slider("Bloom Scale", 1.0D, 5.0D, 0.05D, c -> c.sunBloomScale, (c, v) -> c.sunBloomScale = v,
                "Bloom Scale of the sun.");
        slider("Rotation (deg)", -180.0D, 180.0D, 5.0D, c -> c.sunRotationDegrees, (c, v) -> c.sunRotationDegrees = v,
                "Rotation of the sun, in degrees.");
        slider("Texture Scale", 0.25D, 3.0D, 0.05D, c -> c.sunTextureScale, (c, v) -> c.sunTextureScale = v,
                "Texture Scale of the sun.");
        // Int field with three values, 0 to 2; the slider value is rounded, so 1.4 becomes 1.
        slider("Type", 0.0D, 2.0D, 1.0D, c -> c.sunType, (c, v) -> c.sunType = (int) Math.round(v),
                "Type of the sun.");
        slider("Bloom Brightness", 0.0D, 1.5D, 0.02D, c -> c.moonBloomBrightness, (c, v) -> c.moonBloomBrightness = v,
                "Bloom Brightness of the moon.");
        slider("Bloom Scale", 1.0D, 5.0D, 0.05D, c -> c.moonBloomScale, (c, v) -> c.moonBloomScale = v,
                "Bloom Scale of the moon.");
        slider("Texture Scale", 0.25D, 3.0D, 0.05D, c -> c.moonTextureScale, (c, v) -> c.moonTextureScale = v,
                "Texture Scale of the moon.");
        // The night sky noise and End sky noise sections carry the same row set: an enable toggle,
        // two colour rows, then seven sliders.
        section("Night Sky Noise");
        toggle("The night sky noise", c -> c.nightSkyNoiseEnabled, (c, v) -> c.nightSkyNoiseEnabled = v,
                "Turns the night sky noise on or off.");
        // Colour rows go through the color helper rather than slider; the tooltip gives the RRGGBB
        // hex form.
        color("Accent Color", c -> c.nightSkyNoiseAccentColor, (c, v) -> c.nightSkyNoiseAccentColor = v,
                "Accent Color for the night sky noise, as an RRGGBB hex value.");
        color("Base Color", c -> c.nightSkyNoiseBaseColor, (c, v) -> c.nightSkyNoiseBaseColor = v,
                "Base Color for the night sky noise, as an RRGGBB hex value.");
        slider("Contrast", 0.0D, 4.0D, 0.01D, c -> c.nightSkyNoiseContrast, (c, v) -> c.nightSkyNoiseContrast = v,
                "Contrast of the night sky noise.");
        slider("Detail", 0.0D, 4.0D, 0.01D, c -> c.nightSkyNoiseDetail, (c, v) -> c.nightSkyNoiseDetail = v,
                "Detail of the night sky noise.");
        slider("Horizon Fade", 0.0D, 1.0D, 0.01D, c -> c.nightSkyNoiseHorizonFade, (c, v) -> c.nightSkyNoiseHorizonFade = v,
                "Horizon Fade of the night sky noise.");
        slider("Opacity", 0.0D, 1.0D, 0.01D, c -> c.nightSkyNoiseOpacity, (c, v) -> c.nightSkyNoiseOpacity = v,
                "Opacity of the night sky noise.");
        // Int seed, rounded like the cloud seeds, over 0 to 9999 in whole steps.
        slider("Seed", 0.0D, 9999.0D, 1.0D, c -> c.nightSkyNoiseSeed, (c, v) -> c.nightSkyNoiseSeed = (int) Math.round(v),
                "Seed of the night sky noise.");
        slider("Size", 0.05D, 8.0D, 0.05D, c -> c.nightSkyNoiseSize, (c, v) -> c.nightSkyNoiseSize = v,
                "Size of the night sky noise.");
        slider("Softness", 0.0D, 1.0D, 0.01D, c -> c.nightSkyNoiseSoftness, (c, v) -> c.nightSkyNoiseSoftness = v,
                "Softness of the night sky noise.");
        section("End Sky Noise");
        toggle("The End sky noise", c -> c.endSkyNoiseEnabled, (c, v) -> c.endSkyNoiseEnabled = v,
                "Turns the End sky noise on or off.");
        color("Accent Color", c -> c.endSkyNoiseAccentColor, (c, v) -> c.endSkyNoiseAccentColor = v,
                "Accent Color for the End sky noise, as an RRGGBB hex value.");
        color("Base Color", c -> c.endSkyNoiseBaseColor, (c, v) -> c.endSkyNoiseBaseColor = v,
                "Base Color for the End sky noise, as an RRGGBB hex value.");
        slider("Contrast", 0.0D, 4.0D, 0.01D, c -> c.endSkyNoiseContrast, (c, v) -> c.endSkyNoiseContrast = v,
                "Contrast of the End sky noise.");
        slider("Detail", 0.0D, 4.0D, 0.01D, c -> c.endSkyNoiseDetail, (c, v) -> c.endSkyNoiseDetail = v,
                "Detail of the End sky noise.");
        slider("Horizon Fade", 0.0D, 1.0D, 0.01D, c -> c.endSkyNoiseHorizonFade, (c, v) -> c.endSkyNoiseHorizonFade = v,
                "Horizon Fade of the End sky noise.");
        slider("Opacity", 0.0D, 1.0D, 0.01D, c -> c.endSkyNoiseOpacity, (c, v) -> c.endSkyNoiseOpacity = v,
                "Opacity of the End sky noise.");
        // The End sky noise seed uses the same rounding and the same 0 to 9999 range as the night
        // sky noise seed.
        slider("Seed", 0.0D, 9999.0D, 1.0D, c -> c.endSkyNoiseSeed, (c, v) -> c.endSkyNoiseSeed = (int) Math.round(v),
                "Seed of the End sky noise.");
        slider("Size", 0.05D, 8.0D, 0.05D, c -> c.endSkyNoiseSize, (c, v) -> c.endSkyNoiseSize = v,
                "Size of the End sky noise.");
        // Last row of the page; softness here spans 0 to 1 in hundredths, as in the night sky
        // noise section.
        slider("Softness", 0.0D, 1.0D, 0.01D, c -> c.endSkyNoiseSoftness, (c, v) -> c.endSkyNoiseSoftness = v,
                "Softness of the End sky noise.");
    }
}

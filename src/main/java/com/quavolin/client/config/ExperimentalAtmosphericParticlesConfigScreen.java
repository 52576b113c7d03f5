/*
 * Builds one long settings page for the atmospheric particle effects, split by section headings
 * into Fog FX, Mist, Ground Mist, Desert Dust and Nether Rays, with a soft-particle toggle ahead
 * of them all. Every row reads and writes one field of the edited ExperimentalConfig through a
 * getter and setter lambda. Two link rows open further pages, passing this page as their parent
 * and the same editing and defaults objects, so those pages change the same config instance that
 * these rows do. Integer fields are filled by rounding the slider's double.
 */
package com.quavolin.client.config;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.gui.screens.Screen;

public final class ExperimentalAtmosphericParticlesConfigScreen extends ShineSettingsPage<ExperimentalConfig> {
    private ExperimentalAtmosphericParticlesConfigScreen(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        // The title string goes to the shared settings-page base together with the parent screen
        // and the two config objects that every row lambda and link below works on.
        super("Atmospheric Particles", parent, editing, defaults);
    }

    public static Screen create(Screen parent, ExperimentalConfig editing, ExperimentalConfig defaults) {
        return new ExperimentalAtmosphericParticlesConfigScreen(parent, editing, defaults);
    }

    @Override
    protected void addRows() {
        // This row comes before the first section call, so it is not grouped under Fog FX or any
        // later heading.
        toggle("Soft Particles", c -> c.softParticlesEnabled, (c, v) -> c.softParticlesEnabled = v,
                "Turns soft particles on or off.");
        // Labels such as Animation Speed, Density and Particle Cap repeat in several sections. The
        // heading is the only on-screen cue that tells them apart, although each one writes a
        // different field.
        section("Fog FX");
        // The Fog FX on/off switch comes first, followed by the toggles for its sub-features:
        // cave, cave air, surface, surface air and the texture and blending options.
        toggle("Fog FX", c -> c.fogFxEnabled, (c, v) -> c.fogFxEnabled = v,
                "Turns Fog FX on or off.");
        toggle("Additive Overlap Stabilizer", c -> c.fogFxAdditiveOverlapStabilizer, (c, v) -> c.fogFxAdditiveOverlapStabilizer = v,
                "Turns additive overlap stabilizer on or off for Fog FX.");
        toggle("Cave Air", c -> c.fogFxCaveAirEnabled, (c, v) -> c.fogFxCaveAirEnabled = v,
                "Turns cave air on or off for Fog FX.");
        toggle("Cave", c -> c.fogFxCaveEnabled, (c, v) -> c.fogFxCaveEnabled = v,
                "Turns cave on or off for Fog FX.");
        toggle("Sharp Dust Texture", c -> c.fogFxSharpDustTexture, (c, v) -> c.fogFxSharpDustTexture = v,
                "Turns sharp dust texture on or off for Fog FX.");
        toggle("Surface Air", c -> c.fogFxSurfaceAirEnabled, (c, v) -> c.fogFxSurfaceAirEnabled = v,
                "Turns surface air on or off for Fog FX.");
        toggle("Surface", c -> c.fogFxSurfaceEnabled, (c, v) -> c.fogFxSurfaceEnabled = v,
                "Turns surface on or off for Fog FX.");
        // Fog FX animation speed can reach 0 here, whereas the amethyst sparkle speed stops at
        // 0.05.
        slider("Animation Speed", 0.0D, 4.0D, 0.05D, c -> c.fogFxAnimationSpeed, (c, v) -> c.fogFxAnimationSpeed = v,
                "Animation Speed of Fog FX.");
        // The blend mode is an int chosen with a slider from 0 to 2 in steps of 1. Rounding maps
        // any in-between value to the nearest mode, so 1.4 becomes 1 (alpha) and 1.6 becomes 2
        // (soft additive).
        slider("Blend Mode", 0.0D, 2.0D, 1.0D, c -> c.fogFxBlendMode, (c, v) -> c.fogFxBlendMode = (int) Math.round(v),
                "Blend mode of Fog FX: 0 additive, 1 alpha, 2 soft additive.");
        slider("Cave Air Amount", 0.0D, 2.0D, 0.01D, c -> c.fogFxCaveAirAmount, (c, v) -> c.fogFxCaveAirAmount = v,
                "Cave Air Amount of Fog FX.");
        slider("Cave Air Height", 0.0D, 32.0D, 0.5D, c -> c.fogFxCaveAirHeight, (c, v) -> c.fogFxCaveAirHeight = v,
                "Cave Air Height of Fog FX.");
        slider("Cave Air Spread", 0.0D, 16.0D, 0.25D, c -> c.fogFxCaveAirSpread, (c, v) -> c.fogFxCaveAirSpread = v,
                "Cave Air Spread of Fog FX.");
        // Day and night opacity are separate fields with the same 0 to 2 range as the plain
        // Opacity row further down.
        slider("Day Opacity", 0.0D, 2.0D, 0.01D, c -> c.fogFxDayOpacity, (c, v) -> c.fogFxDayOpacity = v,
                "Day Opacity of Fog FX.");
        slider("Density", 0.0D, 20.0D, 0.05D, c -> c.fogFxDensity, (c, v) -> c.fogFxDensity = v,
                "Spawn density of Fog FX.");
        slider("Depth Distance", 0.0D, 64.0D, 0.5D, c -> c.fogFxDepthDistance, (c, v) -> c.fogFxDepthDistance = v,
                "Depth Distance of Fog FX.");
        // The seconds unit appears only in the label and tooltip. The stored value is the raw
        // slider double.
        slider("Fade In (s)", 0.0D, 3.0D, 0.05D, c -> c.fogFxFadeInSeconds, (c, v) -> c.fogFxFadeInSeconds = v,
                "Fade In of Fog FX, in seconds.");
        slider("Far Bias", 0.0D, 1.0D, 0.01D, c -> c.fogFxFarBias, (c, v) -> c.fogFxFarBias = v,
                "Far Bias of Fog FX.");
        slider("Far Fade Range", 0.0D, 64.0D, 0.5D, c -> c.fogFxFarFadeRange, (c, v) -> c.fogFxFarFadeRange = v,
                "Far Fade Range of Fog FX.");
        // Fill time starts at 0.25 seconds, so this slider cannot set it to zero.
        slider("Fill Time (s)", 0.25D, 10.0D, 0.1D, c -> c.fogFxFillTimeSeconds, (c, v) -> c.fogFxFillTimeSeconds = v,
                "Fill Time of Fog FX, in seconds.");
        // Both global and open-sky multipliers stop at 1.0, while the opacity sliders go up to
        // 2.0.
        slider("Global Opacity Multiplier", 0.0D, 1.0D, 0.01D, c -> c.fogFxGlobalOpacityMultiplier, (c, v) -> c.fogFxGlobalOpacityMultiplier = v,
                "Global Opacity Multiplier of Fog FX.");
        slider("Movement Lookahead (s)", 0.0D, 5.0D, 0.05D, c -> c.fogFxMovementLookaheadSeconds, (c, v) -> c.fogFxMovementLookaheadSeconds = v,
                "Movement Lookahead of Fog FX, in seconds.");
        slider("Near Fade Distance", 0.0D, 32.0D, 0.5D, c -> c.fogFxNearFadeDistance, (c, v) -> c.fogFxNearFadeDistance = v,
                "Near Fade Distance of Fog FX.");
        slider("Night Boost", 0.0D, 4.0D, 0.05D, c -> c.fogFxNightBoost, (c, v) -> c.fogFxNightBoost = v,
                "Night Boost of Fog FX.");
        slider("Night Opacity", 0.0D, 2.0D, 0.01D, c -> c.fogFxNightOpacity, (c, v) -> c.fogFxNightOpacity = v,
                "Night Opacity of Fog FX.");
        slider("Opacity", 0.0D, 2.0D, 0.01D, c -> c.fogFxOpacity, (c, v) -> c.fogFxOpacity = v,
                "Opacity of Fog FX.");
        slider("Open Sky Night Opacity Multiplier", 0.0D, 1.0D, 0.01D, c -> c.fogFxOpenSkyNightOpacityMultiplier, (c, v) -> c.fogFxOpenSkyNightOpacityMultiplier = v,
                "Open Sky Night Opacity Multiplier of Fog FX.");
        slider("Open Sky Opacity Multiplier", 0.0D, 1.0D, 0.01D, c -> c.fogFxOpenSkyOpacityMultiplier, (c, v) -> c.fogFxOpenSkyOpacityMultiplier = v,
                "Open Sky Opacity Multiplier of Fog FX.");
        // This cap starts at 32 rather than 0 and moves in steps of 16, so the smallest value this
        // slider can give is 32. The double is rounded into the int field.
        slider("Particle Cap", 32.0D, 2048.0D, 16.0D, c -> c.fogFxParticleCap, (c, v) -> c.fogFxParticleCap = (int) Math.round(v),
                "Maximum number of active Fog FX.");
        slider("Rain Alpha Boost", 0.0D, 2.0D, 0.02D, c -> c.fogFxRainAlphaBoost, (c, v) -> c.fogFxRainAlphaBoost = v,
                "Rain Alpha Boost of Fog FX.");
        // The three round mist size multipliers share the 0.1 to 4.0 range with the spread mist
        // and mist variant multipliers.
        slider("Round Mist ASize Multiplier", 0.1D, 4.0D, 0.05D, c -> c.fogFxRoundMistASizeMultiplier, (c, v) -> c.fogFxRoundMistASizeMultiplier = v,
                "Round Mist ASize Multiplier of Fog FX.");
        slider("Round Mist BSize Multiplier", 0.1D, 4.0D, 0.05D, c -> c.fogFxRoundMistBSizeMultiplier, (c, v) -> c.fogFxRoundMistBSizeMultiplier = v,
                "Round Mist BSize Multiplier of Fog FX.");
        slider("Round Mist CSize Multiplier", 0.1D, 4.0D, 0.05D, c -> c.fogFxRoundMistCSizeMultiplier, (c, v) -> c.fogFxRoundMistCSizeMultiplier = v,
                "Round Mist CSize Multiplier of Fog FX.");
        slider("Size", 0.5D, 36.0D, 0.05D, c -> c.fogFxSize, (c, v) -> c.fogFxSize = v,
                "Size of Fog FX.");
        slider("Size Variation", 0.0D, 1.0D, 0.01D, c -> c.fogFxSizeVariation, (c, v) -> c.fogFxSizeVariation = v,
                "Size Variation of Fog FX.");
        slider("Spread Mist Size Multiplier", 0.1D, 4.0D, 0.05D, c -> c.fogFxSpreadMistSizeMultiplier, (c, v) -> c.fogFxSpreadMistSizeMultiplier = v,
                "Spread Mist Size Multiplier of Fog FX.");
        // The stored field takes v with no cast, so it is a double even though the step is whole
        // blocks from 10 to 40. The int-cap rows, by contrast, need the round-and-cast.
        slider("View Distance", 10.0D, 40.0D, 1.0D, c -> c.fogFxViewDistance, (c, v) -> c.fogFxViewDistance = v,
                "View Distance of Fog FX.");
        // The supplier builds a new tint page each time it is called, not when this row is added.
        // It uses the createFogFxTints factory of the god-rays tint class and passes this page as
        // the parent.
        link("Biome Tints", () -> ExperimentalGodRaysBiomeColorConfigScreen.createFogFxTints(this, editing, defaults),
                "Per-biome Fog FX tint overrides.");
        // Mist has its own blend mode, density, cap and view distance fields, separate from the
        // Fog FX rows above even where the ranges match.
        section("Mist");
        toggle("Mist", c -> c.mistEnabled, (c, v) -> c.mistEnabled = v,
                "Turns mist on or off.");
        slider("Animation Speed", 0.0D, 4.0D, 0.05D, c -> c.mistAnimationSpeed, (c, v) -> c.mistAnimationSpeed = v,
                "Animation Speed of mist.");
        // This works the same way as the Fog FX blend mode: 0 to 2 in whole steps, rounded into an
        // int.
        slider("Blend Mode", 0.0D, 2.0D, 1.0D, c -> c.mistBlendMode, (c, v) -> c.mistBlendMode = (int) Math.round(v),
                "Blend mode of mist: 0 additive, 1 alpha, 2 soft additive.");
        slider("Density", 0.0D, 20.0D, 0.05D, c -> c.mistDensity, (c, v) -> c.mistDensity = v,
                "Spawn density of mist.");
        slider("Depth Distance", 0.0D, 64.0D, 0.5D, c -> c.mistDepthDistance, (c, v) -> c.mistDepthDistance = v,
                "Depth Distance of mist.");
        slider("Near Fade Distance", 0.0D, 32.0D, 0.5D, c -> c.mistNearFadeDistance, (c, v) -> c.mistNearFadeDistance = v,
                "Near Fade Distance of mist.");
        slider("Particle Cap", 32.0D, 2048.0D, 16.0D, c -> c.mistParticleCap, (c, v) -> c.mistParticleCap = (int) Math.round(v),
                "Maximum number of active mist.");
        slider("Size Variation", 0.0D, 1.0D, 0.01D, c -> c.mistSizeVariation, (c, v) -> c.mistSizeVariation = v,
                "Size Variation of mist.");
        // The five variant size multipliers are independent fields that share one 0.1 to 4.0 range
        // with a 0.05 step.
        slider("Variant1 Size Multiplier", 0.1D, 4.0D, 0.05D, c -> c.mistVariant1SizeMultiplier, (c, v) -> c.mistVariant1SizeMultiplier = v,
                "Variant1 Size Multiplier of mist.");
        slider("Variant2 Size Multiplier", 0.1D, 4.0D, 0.05D, c -> c.mistVariant2SizeMultiplier, (c, v) -> c.mistVariant2SizeMultiplier = v,
                "Variant2 Size Multiplier of mist.");
        slider("Variant3 Size Multiplier", 0.1D, 4.0D, 0.05D, c -> c.mistVariant3SizeMultiplier, (c, v) -> c.mistVariant3SizeMultiplier = v,
                "Variant3 Size Multiplier of mist.");
        slider("Variant4 Size Multiplier", 0.1D, 4.0D, 0.05D, c -> c.mistVariant4SizeMultiplier, (c, v) -> c.mistVariant4SizeMultiplier = v,
                "Variant4 Size Multiplier of mist.");
        slider("Variant5 Size Multiplier", 0.1D, 4.0D, 0.05D, c -> c.mistVariant5SizeMultiplier, (c, v) -> c.mistVariant5SizeMultiplier = v,
                "Variant5 Size Multiplier of mist.");
        slider("View Distance", 10.0D, 40.0D, 1.0D, c -> c.mistViewDistance, (c, v) -> c.mistViewDistance = v,
                "View Distance of mist.");
        // This opens the mist weather page with the same parent, editing and defaults wiring as
        // the Biome Tints link above.
        link("Mist Weather", () -> ExperimentalMistWeatherConfigScreen.create(this, editing, defaults),
                "Open rain, thunder, sky mist and Nether storm mist controls.");
        // Ground mist has no blend mode row. Instead it adds weather, night and wet-biome density
        // boosts and interaction settings.
        section("Ground Mist");
        toggle("Ground mist", c -> c.groundMistEnabled, (c, v) -> c.groundMistEnabled = v,
                "Turns ground mist on or off.");
        // The After Rain Density Boost and After Rain (s) rows are separate fields, one a density
        // and one a duration.
        slider("After Rain Density Boost", 0.0D, 20.0D, 0.25D, c -> c.groundMistAfterRainDensityBoost, (c, v) -> c.groundMistAfterRainDensityBoost = v,
                "After Rain Density Boost of ground mist.");
        // This covers 0 to 600 seconds in steps of 10, which gives 61 reachable values.
        slider("After Rain (s)", 0.0D, 600.0D, 10.0D, c -> c.groundMistAfterRainSeconds, (c, v) -> c.groundMistAfterRainSeconds = v,
                "After Rain of ground mist, in seconds.");
        slider("Animation Speed", 0.0D, 4.0D, 0.05D, c -> c.groundMistAnimationSpeed, (c, v) -> c.groundMistAnimationSpeed = v,
                "Animation Speed of ground mist.");
        // Ground mist density goes up to 40, twice the 20 used for Fog FX and mist density.
        slider("Density", 0.0D, 40.0D, 0.05D, c -> c.groundMistDensity, (c, v) -> c.groundMistDensity = v,
                "Spawn density of ground mist.");
        // Drift here moves in steps of 0.002 across 0 to 0.12, which is 60 steps, much finer than
        // the other sliders on this page.
        slider("Drift", 0.0D, 0.12D, 0.002D, c -> c.groundMistDrift, (c, v) -> c.groundMistDrift = v,
                "Drift of ground mist.");
        slider("Interaction Recovery (s)", 0.25D, 20.0D, 0.25D, c -> c.groundMistInteractionRecoverySeconds, (c, v) -> c.groundMistInteractionRecoverySeconds = v,
                "Interaction Recovery of ground mist, in seconds.");
        slider("Interaction Removal", 0.0D, 1.0D, 0.01D, c -> c.groundMistInteractionRemoval, (c, v) -> c.groundMistInteractionRemoval = v,
                "Interaction Removal of ground mist.");
        // Max and min lifetime are separate sliders with the same 2 to 30 second range, and each
        // setter writes only its own field.
        slider("Max Lifetime (s)", 2.0D, 30.0D, 0.5D, c -> c.groundMistMaxLifetimeSeconds, (c, v) -> c.groundMistMaxLifetimeSeconds = v,
                "Max Lifetime of ground mist, in seconds.");
        slider("Min Lifetime (s)", 2.0D, 30.0D, 0.5D, c -> c.groundMistMinLifetimeSeconds, (c, v) -> c.groundMistMinLifetimeSeconds = v,
                "Min Lifetime of ground mist, in seconds.");
        slider("Night Density Boost", 0.0D, 20.0D, 0.25D, c -> c.groundMistNightDensityBoost, (c, v) -> c.groundMistNightDensityBoost = v,
                "Night Density Boost of ground mist.");
        // The cap runs from 0 to 3000 in steps of 16 and is rounded into the int field.
        slider("Particle Cap", 0.0D, 3000.0D, 16.0D, c -> c.groundMistParticleCap, (c, v) -> c.groundMistParticleCap = (int) Math.round(v),
                "Maximum number of active ground mist.");
        slider("Rain Density Boost", 0.0D, 20.0D, 0.25D, c -> c.groundMistRainDensityBoost, (c, v) -> c.groundMistRainDensityBoost = v,
                "Rain Density Boost of ground mist.");
        slider("Size Variation", 0.0D, 1.0D, 0.01D, c -> c.groundMistSizeVariation, (c, v) -> c.groundMistSizeVariation = v,
                "Size Variation of ground mist.");
        // Ground mist view distance starts at 6 and goes up to 80, a wider span than the 10 to 40
        // used for Fog FX and mist.
        slider("View Distance", 6.0D, 80.0D, 1.0D, c -> c.groundMistViewDistance, (c, v) -> c.groundMistViewDistance = v,
                "View Distance of ground mist.");
        slider("Wet Biome Density Boost", 0.0D, 20.0D, 0.25D, c -> c.groundMistWetBiomeDensityBoost, (c, v) -> c.groundMistWetBiomeDensityBoost = v,
                "Wet Biome Density Boost of ground mist.");
        // Desert dust keeps separate drift, rise, alpha and density fields for plain, rain and
        // thunder conditions. Each condition has its own slider.
        section("Desert Dust");
        toggle("Desert dust", c -> c.desertDustEnabled, (c, v) -> c.desertDustEnabled = v,
                "Turns desert dust on or off.");
        slider("Animation Speed", 0.0D, 4.0D, 0.05D, c -> c.desertDustAnimationSpeed, (c, v) -> c.desertDustAnimationSpeed = v,
                "Animation Speed of desert dust.");
        // This is the same 0/1/2 blend mode mapping as above, rounded into an int.
        slider("Blend Mode", 0.0D, 2.0D, 1.0D, c -> c.desertDustBlendMode, (c, v) -> c.desertDustBlendMode = (int) Math.round(v),
                "Blend mode of desert dust: 0 additive, 1 alpha, 2 soft additive.");
        slider("Density", 0.0D, 40.0D, 0.5D, c -> c.desertDustDensity, (c, v) -> c.desertDustDensity = v,
                "Spawn density of desert dust.");
        slider("Drift", 0.0D, 1.5D, 0.02D, c -> c.desertDustDrift, (c, v) -> c.desertDustDrift = v,
                "Drift of desert dust.");
        slider("Far Bias", 0.0D, 1.0D, 0.01D, c -> c.desertDustFarBias, (c, v) -> c.desertDustFarBias = v,
                "Far Bias of desert dust.");
        slider("Ground Softness", 0.0D, 1.0D, 0.01D, c -> c.desertDustGroundSoftness, (c, v) -> c.desertDustGroundSoftness = v,
                "Ground Softness of desert dust.");
        slider("Night Boost", 0.0D, 4.0D, 0.05D, c -> c.desertDustNightBoost, (c, v) -> c.desertDustNightBoost = v,
                "Night Boost of desert dust.");
        // The cap goes up to 4000 in steps of 25, which gives 161 values counting 0, and is
        // rounded into the int field.
        slider("Particle Cap", 0.0D, 4000.0D, 25.0D, c -> c.desertDustParticleCap, (c, v) -> c.desertDustParticleCap = (int) Math.round(v),
                "Maximum number of active desert dust.");
        slider("Rain Alpha Boost", 0.0D, 2.0D, 0.02D, c -> c.desertDustRainAlphaBoost, (c, v) -> c.desertDustRainAlphaBoost = v,
                "Rain Alpha Boost of desert dust.");
        // The rain rows sit next to the plain Drift and Rise rows but write rain-specific fields,
        // so changing one does not move the other.
        slider("Rain Density Boost", 0.0D, 20.0D, 0.25D, c -> c.desertDustRainDensityBoost, (c, v) -> c.desertDustRainDensityBoost = v,
                "Rain Density Boost of desert dust.");
        slider("Rain Drift", 0.0D, 1.5D, 0.02D, c -> c.desertDustRainDrift, (c, v) -> c.desertDustRainDrift = v,
                "Rain Drift of desert dust.");
        // Rain Rise, Rise and Thunder Rise all use the 0 to 0.16 range with a 0.002 step.
        slider("Rain Rise", 0.0D, 0.16D, 0.002D, c -> c.desertDustRainRise, (c, v) -> c.desertDustRainRise = v,
                "Rain Rise of desert dust.");
        slider("Rise", 0.0D, 0.16D, 0.002D, c -> c.desertDustRise, (c, v) -> c.desertDustRise = v,
                "Rise of desert dust.");
        slider("Size Variation", 0.0D, 1.0D, 0.01D, c -> c.desertDustSizeVariation, (c, v) -> c.desertDustSizeVariation = v,
                "Size Variation of desert dust.");
        // The thunder rows mirror the rain rows with their own four fields and the same ranges.
        slider("Thunder Alpha Boost", 0.0D, 2.0D, 0.02D, c -> c.desertDustThunderAlphaBoost, (c, v) -> c.desertDustThunderAlphaBoost = v,
                "Thunder Alpha Boost of desert dust.");
        slider("Thunder Density Boost", 0.0D, 20.0D, 0.25D, c -> c.desertDustThunderDensityBoost, (c, v) -> c.desertDustThunderDensityBoost = v,
                "Thunder Density Boost of desert dust.");
        slider("Thunder Drift", 0.0D, 1.5D, 0.02D, c -> c.desertDustThunderDrift, (c, v) -> c.desertDustThunderDrift = v,
                "Thunder Drift of desert dust.");
        slider("Thunder Rise", 0.0D, 0.16D, 0.002D, c -> c.desertDustThunderRise, (c, v) -> c.desertDustThunderRise = v,
                "Thunder Rise of desert dust.");
        slider("View Distance", 8.0D, 80.0D, 1.0D, c -> c.desertDustViewDistance, (c, v) -> c.desertDustViewDistance = v,
                "View Distance of desert dust.");
        // The direction goes from 0 to 360 degrees in steps of 5, so both 0 and 360 can be set,
        // which gives 73 positions.
        slider("Weather Direction (deg)", 0.0D, 360.0D, 5.0D, c -> c.desertDustWeatherDirectionDegrees, (c, v) -> c.desertDustWeatherDirectionDegrees = v,
                "Weather Direction of desert dust, in degrees.");
        // The lock and the drift variation below are plain 0 to 1 fractions with a 0.01 step.
        slider("Weather Direction Lock", 0.0D, 1.0D, 0.01D, c -> c.desertDustWeatherDirectionLock, (c, v) -> c.desertDustWeatherDirectionLock = v,
                "Weather Direction Lock of desert dust.");
        slider("Weather Drift Variation", 0.0D, 1.0D, 0.01D, c -> c.desertDustWeatherDriftVariation, (c, v) -> c.desertDustWeatherDriftVariation = v,
                "Weather Drift Variation of desert dust.");
        // Nether rays have distance and height range rows that the other effects lack.
        section("Nether Rays");
        toggle("Nether rays", c -> c.netherRaysEnabled, (c, v) -> c.netherRaysEnabled = v,
                "Turns Nether rays on or off.");
        slider("Animation Speed", 0.0D, 4.0D, 0.05D, c -> c.netherRaysAnimationSpeed, (c, v) -> c.netherRaysAnimationSpeed = v,
                "Animation Speed of Nether rays.");
        // This is the same rounded 0 to 2 blend mode int as the other sections.
        slider("Blend Mode", 0.0D, 2.0D, 1.0D, c -> c.netherRaysBlendMode, (c, v) -> c.netherRaysBlendMode = (int) Math.round(v),
                "Blend mode of Nether rays: 0 additive, 1 alpha, 2 soft additive.");
        slider("Density", 0.0D, 40.0D, 0.5D, c -> c.netherRaysDensity, (c, v) -> c.netherRaysDensity = v,
                "Spawn density of Nether rays.");
        slider("Drift", 0.0D, 0.2D, 0.002D, c -> c.netherRaysDrift, (c, v) -> c.netherRaysDrift = v,
                "Drift of Nether rays.");
        slider("Far Bias", 0.0D, 1.0D, 0.01D, c -> c.netherRaysFarBias, (c, v) -> c.netherRaysFarBias = v,
                "Far Bias of Nether rays.");
        // Height range runs from 2 to 72 in whole steps, stored as a double.
        slider("Height Range", 2.0D, 72.0D, 1.0D, c -> c.netherRaysHeightRange, (c, v) -> c.netherRaysHeightRange = v,
                "Height Range of Nether rays.");
        // Max distance (4 to 256) and min distance (4 to 96) below are separate sliders. Each
        // writes only its own field.
        slider("Max Distance", 4.0D, 256.0D, 1.0D, c -> c.netherRaysMaxDistance, (c, v) -> c.netherRaysMaxDistance = v,
                "Max Distance of Nether rays.");
        slider("Min Distance", 4.0D, 96.0D, 1.0D, c -> c.netherRaysMinDistance, (c, v) -> c.netherRaysMinDistance = v,
                "Min Distance of Nether rays.");
        // The cap runs from 0 to 1200 in steps of 5 and is rounded into the int field.
        slider("Particle Cap", 0.0D, 1200.0D, 5.0D, c -> c.netherRaysParticleCap, (c, v) -> c.netherRaysParticleCap = (int) Math.round(v),
                "Maximum number of active Nether rays.");
        // This is the only slider on the page with a negative lower bound. Rise can be set from
        // -0.05 up to 0.08.
        slider("Rise", -0.05D, 0.08D, 0.002D, c -> c.netherRaysRise, (c, v) -> c.netherRaysRise = v,
                "Rise of Nether rays.");
        slider("Size Variation", 0.0D, 1.0D, 0.01D, c -> c.netherRaysSizeVariation, (c, v) -> c.netherRaysSizeVariation = v,
                "Size Variation of Nether rays.");
        // This view distance moves in steps of 2 from 12 to 144, a larger span than any other view
        // distance on this page.
        slider("View Distance", 12.0D, 144.0D, 2.0D, c -> c.netherRaysViewDistance, (c, v) -> c.netherRaysViewDistance = v,
                "View Distance of Nether rays.");
    }
}

package com.quavolin.client.experimental.config;

import com.quavolin.BloomMod;
import com.quavolin.client.config.ShineDefaultBaseline;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Settings of every Shine effect. Gson maps each public field to a JSON key of the same name, so
 * renaming a field makes older files fall back to that field's default. The fields hold only
 * boolean, int, double, String, lists, string-keyed maps and the nested profile types below.
 * Instances are mutable; copy() is deep and sanitized() returns a repaired copy.
 */
public final class ExperimentalConfig {
    private static final Gson GSON = new Gson();

    public static final List<String> DEFAULT_BLOCK_SIDE_RAIN_BLOCKS = List.of(
            "minecraft:oak_leaves",
            "minecraft:spruce_leaves",
            "minecraft:birch_leaves",
            "minecraft:jungle_leaves",
            "minecraft:acacia_leaves",
            "minecraft:dark_oak_leaves",
            "minecraft:mangrove_leaves",
            "minecraft:cherry_leaves",
            "minecraft:azalea_leaves",
            "minecraft:flowering_azalea_leaves"
    );
    public static final List<String> DEFAULT_FOG_FX_SPECIFIC_CAVE_BIOMES = List.of(
            "minecraft:deep_dark",
            "minecraft:dripstone_caves",
            "minecraft:lush_caves"
    );
    public static final List<String> DEFAULT_FOLIAGE_PIXEL_WIND_ENABLED_BLOCKS = List.of(
            "minecraft:short_grass",
            "minecraft:tall_grass",
            "minecraft:fern",
            "minecraft:large_fern",
            "minecraft:oak_leaves",
            "minecraft:spruce_leaves",
            "minecraft:birch_leaves",
            "minecraft:jungle_leaves",
            "minecraft:acacia_leaves",
            "minecraft:dark_oak_leaves",
            "minecraft:mangrove_leaves",
            "minecraft:cherry_leaves",
            "minecraft:azalea_leaves",
            "minecraft:flowering_azalea_leaves"
    );
    public static final List<String> DEFAULT_PLANT_CONTACT_SHADOW_BLOCKS = List.of(
            "minecraft:short_grass",
            "minecraft:tall_grass",
            "minecraft:fern",
            "minecraft:large_fern",
            "minecraft:dandelion",
            "minecraft:poppy",
            "minecraft:sweet_berry_bush"
    );
    public static final List<String> DEFAULT_WORLD_SHADOW_BLOCKS = List.of(
            "minecraft:grass_block",
            "minecraft:dirt",
            "minecraft:coarse_dirt",
            "minecraft:podzol",
            "minecraft:sand",
            "minecraft:red_sand",
            "minecraft:stone",
            "minecraft:snow_block",
            "minecraft:water"
    );
    private static final Set<String> DEFAULT_GROUND_MIST_WET_BIOMES = Set.of(
            "minecraft:swamp",
            "minecraft:mangrove_swamp",
            "minecraft:river",
            "minecraft:frozen_river",
            "minecraft:lush_caves"
    );

    // Shine Effects Master
    public boolean enabled = true;

    // Particles
    public boolean softParticlesEnabled = false;

    // Water Reflections
    public double waterReflectionBodyDarkness = 0.5D;
    public double waterReflectionBodySaturation = 1.0D;
    public int waterReflectionCaptureResolution = 512;
    public boolean waterReflectionCloudsEnabled = true;
    public double waterReflectionColorSaturation = 1.0D;
    public double waterReflectionContrast = 1.0D;
    public double waterReflectionDepthAbsorption = 0.75D;
    public double waterReflectionFoamSuppression = 0.5D;
    public double waterReflectionFocusStability = 0.5D;
    public double waterReflectionGrazingBoost = 0.0D;
    public double waterReflectionHeightTolerance = 0.625D;
    public double waterReflectionMotionDirection = 0.0D;
    public double waterReflectionMotionScale = 1.0D;
    public double waterReflectionMotionSpeed = 1.0D;
    public double waterReflectionMotionStrength = 1.0D;
    public int waterReflectionPixelResolution = 256;
    public int waterReflectionRange = 96;
    public double waterReflectionRippleStretch = 0.5D;
    public boolean waterReflectionsEnabled = false;
    public double waterReflectionShallowClarity = 0.5D;
    public double waterReflectionSkyStrength = 1.0D;
    public double waterReflectionStrength = 1.0D;
    public int waterReflectionStyle = 0;
    public double waterReflectionSunGlintSharpness = 0.5D;
    public double waterReflectionSunGlintStrength = 1.0D;
    public double waterReflectionSurfaceRoughness = 0.5D;
    public double waterReflectionTerrainStrength = 1.0D;
    public int waterReflectionUpdateInterval = 2;
    public double waterReflectionWakeInfluence = 0.5D;

    // World Shadow
    public boolean worldShadowAnimated = false;
    public List<String> worldShadowBlocks = new ArrayList<>(DEFAULT_WORLD_SHADOW_BLOCKS);
    public boolean worldShadowBrighteningEnabled = true;
    public double worldShadowBrightStrength = 0.25D;
    public double worldShadowCloudAmount = 1.0D;
    public double worldShadowCloudScale = 130.0D;
    public double worldShadowContrast = 1.0D;
    public double worldShadowCoverage = 0.5D;
    public boolean worldShadowEnabled = false;
    public boolean worldShadowEndEnabled = true;
    public double worldShadowFineAmount = 1.0D;
    public double worldShadowFineScale = 34.0D;
    public double worldShadowMediumAmount = 1.0D;
    public double worldShadowMediumScale = 66.0D;
    public double worldShadowMotionDirection = 0.0D;
    public double worldShadowMotionSpeed = 1.0D;
    public boolean worldShadowNetherEnabled = true;
    public boolean worldShadowOverworldEnabled = true;
    public double worldShadowRegionalAmount = 1.0D;
    public double worldShadowRegionalScale = 512.0D;
    public double worldShadowSmoothness = 0.5D;
    public double worldShadowStrength = 1.0D;

    // Canopy Shade
    public double canopyShadeBlockLightRelief = 1.0D;
    public boolean canopyShadeEnabled = false;
    public double canopyShadeResponse = 1.0D;
    public int canopyShadeStartSkyLight = 1;
    public double canopyShadeStrength = 1.0D;

    // Plant Contact Shadows
    public List<String> plantContactShadowBlocks = new ArrayList<>(DEFAULT_PLANT_CONTACT_SHADOW_BLOCKS);
    public int plantContactShadowCap = 64;
    public double plantContactShadowOpacity = 1.0D;
    public double plantContactShadowRange = 16.0D;
    public int plantContactShadowRefreshTicks = 20;
    public boolean plantContactShadowsEnabled = false;
    public double plantContactShadowSize = 1.0D;
    public double plantContactShadowSoftness = 0.52D;
    public double plantContactShadowVerticalRange = 16.0D;
    public double plantContactShadowYOffset = 0.04D;

    // God Rays
    public double godRaysDecay = 0.5D;
    public double godRaysDensity = 1.0D;
    public boolean godRaysEnabled = false;
    public double godRaysExposure = 1.0D;
    public double godRaysMoonStrength = 1.0D;
    public double godRaysRainCutoff = 0.5D;
    public int godRaysSamples = 36;
    public double godRaysSourceYOffset = 0.0D;
    public double godRaysStrength = 1.0D;
    public Map<String, Integer> godRaysSunBiomeColors = new LinkedHashMap<>();
    public int godRaysSunColor = 0xFFFFFF;
    public double godRaysSunGlow = 0.78D;
    public double godRaysSunSize = 0.13D;
    public double godRaysTransitionDegrees = 21.0D;
    public double godRaysWeight = 1.0D;

    // Sky Volumetric Lighting
    public double skyVolumetricRaysDensity = 1.0D;
    public double skyVolumetricRaysDustAmount = 1.0D;
    public boolean skyVolumetricRaysEnabled = false;
    public double skyVolumetricRaysIntensity = 1.0D;
    public double skyVolumetricRaysNearFade = 1.0D;
    public double skyVolumetricRaysRainCutoff = 1.0D;
    public int skyVolumetricRaysSamples = 16;
    public double skyVolumetricRaysShadowSharpness = 1.0D;
    public double skyVolumetricRaysShaftContrast = 1.0D;
    public double skyVolumetricRaysSideVisibility = 1.0D;
    public double skyVolumetricRaysSkySpread = 1.0D;
    public double skyVolumetricRaysSkyThreshold = 0.0D;
    public double skyVolumetricRaysSkyVisibility = 1.0D;
    public double skyVolumetricRaysSmoothing = 1.0D;
    public double skyVolumetricRaysSourceBlend = 1.0D;
    public double skyVolumetricRaysSourceDeadZoneDegrees = 0.0D;
    public int skyVolumetricRaysSourceMode = 0;
    public double skyVolumetricRaysSurfaceLight = 1.0D;
    public double skyVolumetricRaysSurfaceOcclusion = 1.0D;
    public double skyVolumetricRaysSurfaceShadow = 1.0D;
    public double skyVolumetricRaysVolumeDistance = 16.0D;
    public double skyVolumetricRaysWorldScale = 1.0D;

    // Chunks Fade
    public int chunksFadeCurve = 1;
    public boolean chunksFadeEnabled = false;
    public double chunksFadeSeconds = 1.0D;
    public double chunksFadeStartVisibility = 0.4D;

    // Block Motion
    public Map<String, BlockMotionProfile> blockMotionBlocks = new LinkedHashMap<>();
    public boolean blockMotionEnabled = false;

    // Biome Colors
    public Map<String, BiomeColorProfile> biomeColors = new LinkedHashMap<>();
    public boolean biomeColorsEnabled = false;
    public BiomeColorProfile defaultBiomeColors = BiomeColorProfile.defaults();
    public boolean enhancedBiomeBlendingEnabled = false;
    public int enhancedBiomeBlendRadius = 6;

    // Leaf Block Colors
    public Map<String, LeafBlockColorProfile> leafBlockColors = new LinkedHashMap<>();
    public boolean leafBlockColorsEnabled = false;

    // Biome Noise
    public double biomeColorNoiseCoarseAmount = 1.0D;
    public double biomeColorNoiseCoarseScale = 129.0D;
    public double biomeColorNoiseContrast = 1.0D;
    public double biomeColorNoiseDarkBias = 0.0D;
    public double biomeColorNoiseDryFoliageAmount = 1.0D;
    public boolean biomeColorNoiseDryFoliageEnabled = true;
    public boolean biomeColorNoiseEnabled = false;
    public double biomeColorNoiseFineAmount = 1.0D;
    public double biomeColorNoiseFineScale = 129.0D;
    public double biomeColorNoiseFoliageAmount = 1.0D;
    public boolean biomeColorNoiseFoliageEnabled = true;
    public double biomeColorNoiseGrassAmount = 1.0D;
    public boolean biomeColorNoiseGrassEnabled = true;
    public double biomeColorNoisePatchCoverage = 0.5D;
    public double biomeColorNoisePatchMaxSize = 1.0D;
    public double biomeColorNoisePatchMinSize = 1.0D;
    public double biomeColorNoisePatchRoughness = 0.5D;
    public double biomeColorNoisePatchStrength = 1.0D;
    public double biomeColorNoiseStrength = 1.0D;
    public double biomeColorNoiseWaterAmount = 1.0D;
    public boolean biomeColorNoiseWaterEnabled = true;
    public double biomeColorNoiseWaterScaleMultiplier = 1.0D;

    // Biome Visuals
    public double biomeTransitionSpeed = 1.0D;
    public Map<String, BiomeVisualProfile> biomeVisuals = new LinkedHashMap<>();
    public BiomeVisualProfile defaultBiomeVisuals = BiomeVisualProfile.defaults();
    public List<Integer> worldColorPickerSavedColors = new ArrayList<>();

    // Biome Fog
    public double biomeFogBlend = 0.45D;
    public double biomeFogColorBias = 0.0D;
    public double biomeFogDensity = 1.0D;
    public boolean biomeFogEnabled = false;
    public double biomeFogEnd = 1.0D;
    public double biomeFogStart = 1.0D;

    // Sky
    public double moonBloomBrightness = 0.4D;
    public double moonBloomScale = 5.0D;
    public double moonTextureScale = 1.0D;
    public double skyDirectionalFadeSeconds = 1.0D;
    public double skyDirectionalHorizonGradient = 1.0D;
    public double skyDirectionalHorizonRadius = 16.0D;
    public double skyDirectionalHorizonShift = 0.0D;
    public double skyDirectionalStrength = 1.0D;
    public boolean skyEnabled = false;
    public double skyHorizon = 0.8D;
    public double skyIntensity = 0.45D;
    public double skyNight = 0.45D;
    public double skyNightFallEnd = 18000.0D;
    public double skyNightFallStart = 12000.0D;
    public double skyWarmth = 1.0D;
    public double skyZenith = 1.0D;
    public double sunBloomBrightness = 0.65D;
    public double sunBloomScale = 1.0D;
    public double sunRotationDegrees = 0.0D;
    public double sunTextureScale = 1.0D;
    public int sunType = 0;

    // Haze
    public double fogNightColorDarkening = 1.0D;
    public double gradientCurve = 1.0D;
    public double gradientDither = 1.0D;
    public boolean gradientEnabled = false;
    public double gradientIntensity = 0.35D;
    public double gradientNightSkyReach = 1.0D;
    public double gradientSkyReach = 1.0D;
    public double gradientSoftness = 1.0D;
    public double gradientTilt = 0.0D;
    public double hazeBottomHeight = 1.0D;
    public double hazeMiddleHeight = 1.0D;
    public double hazeNightColorDarkening = 1.0D;
    public double hazeRadius = 16.0D;
    public double hazeStrength = 1.0D;
    public double hazeTopHeight = 1.0D;
    public double nightHazeBottomHeight = 1.0D;
    public double nightHazeMiddleHeight = 1.0D;
    public double nightHazeRadius = 16.0D;
    public double nightHazeStrength = 1.0D;
    public double nightHazeTopHeight = 1.0D;

    // Clouds
    public double cloudFade = 1.0D;
    public double cloudFogMix = 1.0D;
    public double cloudHeight = 1.0D;
    public double cloudNightColorDarkening = 1.0D;
    public double cloudNightDarkening = 1.0D;
    public double cloudOpacity = 1.0D;
    public double cloudRenderDistanceScale = 1.0D;
    public boolean cloudRenderNight = false;
    public double cloudScale = 1.0D;
    public double cloudSpeed = 1.0D;
    public int cloudStyle = 0;
    public double cloudTopFade = 1.0D;
    public double cloudTwilightStrength = 1.0D;
    public boolean cloudVanillaShading = false;

    // Main Cloud Layer
    public boolean cloudLayerEnabled = false;
    public double cloudLayerHeight = 1.0D;

    // Second Cloud Layer
    public boolean cloudSecondLayerEnabled = false;
    public double cloudSecondLayerHeight = 1.0D;
    public double cloudSecondLayerOpacity = 1.0D;
    public double cloudSecondLayerScale = 1.0D;
    public int cloudSecondLayerSeed = 1;
    public double cloudSecondLayerSpeed = 1.0D;
    public int cloudSecondLayerStyle = 0;
    public double cloudSecondLayerThickness = 1.0D;

    // Third Cloud Layer
    public boolean cloudThirdLayerEnabled = false;
    public double cloudThirdLayerHeight = 1.0D;
    public double cloudThirdLayerOpacity = 1.0D;
    public double cloudThirdLayerScale = 1.0D;
    public int cloudThirdLayerSeed = 1;
    public double cloudThirdLayerSpeed = 1.0D;
    public int cloudThirdLayerStyle = 0;
    public double cloudThirdLayerThickness = 1.0D;

    // Cloud Veil
    public double cloudVeilContrast = 1.0D;
    public double cloudVeilCoverage = 1.0D;
    public double cloudVeilDepth = 1.0D;
    public boolean cloudVeilEnabled = false;
    public double cloudVeilHeightOffset = 0.0D;
    public boolean cloudVeilNightOnly = false;
    public double cloudVeilOpacity = 1.0D;
    public boolean cloudVeilRenderNight = false;
    public double cloudVeilScale = 1.0D;
    public int cloudVeilSeed = 1;
    public double cloudVeilSoftness = 0.48D;
    public double cloudVeilSpeed = 1.0D;

    // Stars
    public double starAmount = 1.0D;
    public double starBrightness = 1.0D;
    public double starGlowCap = 64.0D;
    public boolean starGlowEnabled = true;
    public double starGlowIntensity = 1.0D;
    public double starGlowSize = 1.0D;
    public boolean starsEnabled = false;
    public double starSize = 1.0D;
    public double starTwinkle = 1.0D;

    // Vanilla Stars
    public boolean vanillaStarsEnabled = false;

    // Day Stars
    public double dayStarAmount = 1.0D;
    public double dayStarBrightness = 1.0D;
    public boolean dayStars = false;
    public double dayStarSize = 1.0D;
    public double dayStarTwinkle = 1.0D;

    // Custom Stars
    public double customLogoStarMix = 1.0D;
    public double customPlanetHue = 0.0D;
    public double customPlanetHueSpread = 1.0D;
    public double customPlanetMaxSize = 1.0D;
    public double customPlanetMix = 1.0D;
    public double customStarAmount = 1.0D;
    public double customStarBrightness = 1.0D;
    public double customStarMaxSize = 1.0D;
    public double customStarMinSize = 1.0D;
    public boolean customStarsEnabled = false;
    public double customStarTwinkle = 1.0D;

    // Night Noise
    public int nightSkyNoiseAccentColor = 0xFFFFFF;
    public int nightSkyNoiseBaseColor = 0xFFFFFF;
    public double nightSkyNoiseContrast = 1.0D;
    public double nightSkyNoiseDetail = 1.0D;
    public boolean nightSkyNoiseEnabled = false;
    public double nightSkyNoiseHorizonFade = 1.0D;
    public double nightSkyNoiseOpacity = 1.0D;
    public int nightSkyNoiseSeed = 1;
    public double nightSkyNoiseSize = 1.0D;
    public double nightSkyNoiseSoftness = 1.0D;

    // End Sky Noise
    public int endSkyNoiseAccentColor = 0xFFFFFF;
    public int endSkyNoiseBaseColor = 0xFFFFFF;
    public double endSkyNoiseContrast = 1.0D;
    public double endSkyNoiseDetail = 1.0D;
    public boolean endSkyNoiseEnabled = false;
    public double endSkyNoiseHorizonFade = 1.0D;
    public double endSkyNoiseOpacity = 1.0D;
    public int endSkyNoiseSeed = 1;
    public double endSkyNoiseSize = 1.0D;
    public double endSkyNoiseSoftness = 1.0D;

    // Shooting Stars
    public double shootingStarAnimationSpeed = 1.0D;
    public double shootingStarBrightness = 1.0D;
    public double shootingStarColorPunch = 2.1D;
    public double shootingStarCurve = 1.0D;
    public int shootingStarDirectionMode = 0;
    public double shootingStarDustHoldSeconds = 1.0D;
    public double shootingStarFixedAngleDegrees = 0.0D;
    public double shootingStarFixedAngleSpread = 1.0D;
    public double shootingStarFixedX = 1.0D;
    public double shootingStarFixedY = 45.0D;
    public double shootingStarFrequency = 1.0D;
    public double shootingStarHue = 150.0D;
    public double shootingStarHue2 = 210.0D;
    public double shootingStarHue3 = 285.0D;
    public double shootingStarMaxSeconds = 1.0D;
    public double shootingStarMaxTravelSpeed = 1.0D;
    public double shootingStarMinSeconds = 1.0D;
    public double shootingStarSaturation = 106.0D / 255.0D;
    public boolean shootingStarsEnabled = false;
    public double shootingStarSize = 1.0D;
    public double shootingStarTrailBrightness = 1.0D;
    public double shootingStarTrailDurationSeconds = 1.0D;
    public boolean shootingStarTrailEnabled = true;
    public double shootingStarTrailHue = 0.0D;
    public double shootingStarTrailLength = 1.0D;
    public double shootingStarTrailOpacity = 1.0D;
    public double shootingStarTrailSaturation = 1.0D;
    public double shootingStarTrailWidth = 1.0D;
    public double shootingStarTravelSpeed = 1.0D;

    // Foliage Wind
    public double foliagePixelWindDirection = 0.0D;
    public boolean foliagePixelWindEnabled = false;
    public List<String> foliagePixelWindEnabledBlocks = new ArrayList<>(DEFAULT_FOLIAGE_PIXEL_WIND_ENABLED_BLOCKS);
    public double foliagePixelWindFrameRate = 1.0D;
    public double foliagePixelWindGrassDrift = 0.0D;
    public double foliagePixelWindGrassSlice = 1.0D;
    public boolean foliagePixelWindGroundEnabled = true;
    public double foliagePixelWindGust = 0.5D;
    public double foliagePixelWindLeafDrift = 0.0D;
    public double foliagePixelWindLeafFlutter = 1.0D;
    public double foliagePixelWindLeafMaxOffset = 0.0D;
    public double foliagePixelWindLeafSpeedMultiplier = 1.0D;
    public double foliagePixelWindLeafStrength = 1.0D;
    public double foliagePixelWindLeafWave = 1.0D;
    public double foliagePixelWindLeafWeatherResponse = 1.0D;
    public boolean foliagePixelWindLeavesEnabled = true;
    public double foliagePixelWindMaxOffset = 0.0D;
    public int foliagePixelWindMode = 0;
    public double foliagePixelWindSpeed = 1.0D;
    public double foliagePixelWindStrength = 1.0D;
    public double foliagePixelWindTopBias = 0.0D;
    public double foliagePixelWindWeatherMaxOffsetBoost = 0.0D;
    public double foliagePixelWindWeatherSpeedBoost = 0.0D;
    public double foliagePixelWindWeatherStrengthBoost = 0.0D;

    // Grass Blades
    public boolean grassBladesAdaptiveGeometryEnabled = true;
    public double grassBladesBrightness = 1.0D;
    public double grassBladesCoverage = 0.55D;
    public int grassBladesDensity = 26;
    public double grassBladesEdgeDensity = 1.0D;
    public double grassBladesEdgeHeight = 1.0D;
    public boolean grassBladesEnabled = false;
    public boolean grassBladesEntityBendEnabled = true;
    public double grassBladesEntityBendIntensity = 1.0D;
    public double grassBladesEntityBendRadius = 2.1D;
    public double grassBladesFarDensity = 0.2D;
    public double grassBladesFlatteningHoldTime = 1.55D;
    public double grassBladesFullDetailDistance = 16.0D;
    public double grassBladesGradientBaseBrightness = 1.0D;
    public double grassBladesGradientCurve = 2.05D;
    public double grassBladesGradientTipBrightness = 1.0D;
    public double grassBladesHeight = 0.85D;
    public double grassBladesHeightVariation = 0.0D;
    public boolean grassBladesLodEnabled = true;
    public double grassBladesMicroTuftColorVariation = 0.0D;
    public int grassBladesMicroTuftCount = 11;
    public double grassBladesMicroTuftFrequency = 0.5D;
    public double grassBladesMicroTuftHeight = 0.195D;
    public boolean grassBladesMicroTuftsEnabled = true;
    public double grassBladesMicroTuftSpread = 0.23D;
    public double grassBladesMicroTuftWidth = 0.07D;
    public double grassBladesPatchSize = 17.0D;
    public boolean grassBladesPersistentFlatteningEnabled = true;
    public double grassBladesPlacementRandomness = 0.0D;
    public double grassBladesRegionalCoverage = 0.5D;
    public double grassBladesRenderDistance = 96.0D;
    public boolean grassBladesReplaceVanillaPlants = false;
    public boolean grassBladesRimLightEnabled = true;
    public double grassBladesSoundFadeSpeed = 1.0D;
    public double grassBladesSoundMinSpeed = 0.15D;
    public double grassBladesSoundPitch = 1.0D;
    public boolean grassBladesSoundsEnabled = true;
    public double grassBladesSoundVolume = 1.0D;
    public double grassBladesSpringBounce = 0.5D;
    public boolean grassBladesSpringEnabled = true;
    public double grassBladesSpringRecovery = 1.55D;
    public double grassBladesSpringStrength = 0.34D;
    public int grassBladesStyle = 0;
    public double grassBladesTipSharpness = 0.5D;
    public double grassBladesWidth = 0.11D;
    public boolean grassBladesWindEnabled = true;
    public double grassBladesWindPhaseVariation = 0.65D;
    public double grassBladesWindResponse = 1.0D;
    public double grassBladesWindStiffness = 0.35D;
    public double grassBladesWindStiffnessVariation = 0.4D;
    public double grassBladesWindTipLag = 0.3D;
    public boolean surfaceMovementVariationGrassBladesEnabled = true;

    // Shore Foam
    public boolean shoreFoamEnabled = false;

    // Water Caustics
    public boolean terrainCausticsEnabled = false;
    public double underwaterCausticStrength = 1.0D;

    // Underwater Polish
    public double underwaterColorRolloff = 1.0D;
    public boolean underwaterPolishEnabled = false;

    // Lava Noise
    public int lavaNoiseColorA = 0xFFFFFF;
    public int lavaNoiseColorB = 0xFFFFFF;
    public boolean lavaNoiseEnabled = false;
    public double lavaNoiseScale = 49.0D;
    public double lavaNoiseStrength = 1.0D;

    // Heat Haze
    public List<String> heatHazeBiomeIds = new ArrayList<>();
    public double heatHazeDepthFade = 0.5D;
    public double heatHazeDistance = 136.0D;
    public boolean heatHazeEnabled = false;
    public double heatHazeEndMultiplier = 1.0D;
    public double heatHazeNetherMultiplier = 1.0D;
    public double heatHazeOverworldMultiplier = 1.0D;
    public double heatHazeScale = 52.0D;
    public double heatHazeSourceBias = 0.0D;
    public double heatHazeSpeed = 1.0D;
    public double heatHazeStrength = 1.0D;
    public double heatShimmerAmplitude = 2.0D;
    public double heatShimmerBlend = 1.0D;
    public double heatShimmerCameraAnchor = 0.75D;
    public double heatShimmerDetail = 0.5D;
    public double heatShimmerFrequency = 124.0D;
    public double heatShimmerHorizontalScale = 1.0D;
    public double heatShimmerMinDistance = 96.0D;
    public double heatShimmerSmoothing = 0.18D;
    public double heatShimmerVerticalScale = 1.0D;
    public boolean heatUseShimmerStyle = false;

    // Layered Atmosphere
    public List<String> layeredAtmosphereBiomeIds = new ArrayList<>();
    public double layeredAtmosphereBlend = 1.0D;
    public double layeredAtmosphereCameraAnchor = 0.75D;
    public boolean layeredAtmosphereCombineClassicHeat = false;
    public double layeredAtmosphereDetail = 0.5D;
    public boolean layeredAtmosphereEnabled = false;
    public double layeredAtmosphereFarScale = 82.0D;
    public double layeredAtmosphereFarStrength = 1.0D;
    public double layeredAtmosphereHorizontal = 0.5D;
    public double layeredAtmosphereLayerSpacing = 50.0D;
    public double layeredAtmosphereMaxDistance = 128.0D;
    public double layeredAtmosphereMidScale = 82.0D;
    public double layeredAtmosphereMidStrength = 1.0D;
    public double layeredAtmosphereMirageFade = 0.26D;
    public double layeredAtmosphereMirageHorizon = 0.5D;
    public double layeredAtmosphereMirageStrength = 1.0D;
    public double layeredAtmosphereNearScale = 82.0D;
    public double layeredAtmosphereNearStrength = 1.0D;
    public double layeredAtmosphereSpeed = 1.0D;
    public double layeredAtmosphereStartDistance = 128.0D;
    public double layeredAtmosphereStrength = 1.0D;

    // Cold Refraction
    public List<String> coldRefractionBiomeIds = new ArrayList<>();
    public double coldRefractionBlend = 1.0D;
    public double coldRefractionCameraAnchor = 0.75D;
    public double coldRefractionDetail = 0.5D;
    public boolean coldRefractionEnabled = false;
    public double coldRefractionHorizontal = 0.5D;
    public double coldRefractionMaxDistance = 128.0D;
    public double coldRefractionNightMultiplier = 1.0D;
    public double coldRefractionScale = 124.0D;
    public double coldRefractionSharpness = 0.5D;
    public double coldRefractionSnowMultiplier = 1.0D;
    public double coldRefractionSpeed = 1.0D;
    public double coldRefractionStartDistance = 128.0D;
    public double coldRefractionStrength = 1.0D;

    // Chromatic Refraction
    public List<String> chromaticRefractionBiomeIds = new ArrayList<>();
    public double chromaticRefractionBlend = 1.0D;
    public double chromaticRefractionCameraAnchor = 0.75D;
    public boolean chromaticRefractionCrestsEnabled = true;
    public double chromaticRefractionCrestSeparation = 2.0D;
    public double chromaticRefractionCrestSoftness = 0.26D;
    public double chromaticRefractionCrestThreshold = 0.0D;
    public double chromaticRefractionDetail = 0.5D;
    public boolean chromaticRefractionEnabled = false;
    public double chromaticRefractionEndFlashBlendMultiplier = 1.0D;
    public boolean chromaticRefractionEndFlashBoostEnabled = true;
    public double chromaticRefractionEndFlashSeparationMultiplier = 1.0D;
    public double chromaticRefractionEndFlashStrengthMultiplier = 1.0D;
    public double chromaticRefractionHorizontal = 0.5D;
    public boolean chromaticRefractionLensEnabled = true;
    public double chromaticRefractionLensScale = 1.0D;
    public double chromaticRefractionLensStrength = 1.0D;
    public double chromaticRefractionMaxDistance = 128.0D;
    public double chromaticRefractionScale = 104.0D;
    public boolean chromaticRefractionScintillationEnabled = true;
    public double chromaticRefractionScintillationSpeed = 1.0D;
    public double chromaticRefractionScintillationStrength = 0.25D;
    public double chromaticRefractionSeparation = 4.0D;
    public double chromaticRefractionSpeed = 1.0D;
    public double chromaticRefractionStartDistance = 128.0D;
    public double chromaticRefractionStrength = 1.0D;

    // Psychedelic Refraction
    public List<String> psychedelicRefractionBiomeIds = new ArrayList<>();
    public Map<String, PsychedelicRefractionProfile> psychedelicRefractionBiomes = new LinkedHashMap<>();
    public double psychedelicRefractionBlend = 1.0D;
    public double psychedelicRefractionCameraAnchor = 0.75D;
    public double psychedelicRefractionCameraAnchorY = 0.75D;
    public double psychedelicRefractionDetail = 0.75D;
    public boolean psychedelicRefractionEnabled = false;
    public double psychedelicRefractionHorizontal = 0.75D;
    public double psychedelicRefractionMaxDistance = 128.0D;
    public double psychedelicRefractionPeripheral = 0.5D;
    public double psychedelicRefractionScale = 82.0D;
    public double psychedelicRefractionSpeed = 1.0D;
    public double psychedelicRefractionStartDistance = 128.0D;
    public double psychedelicRefractionStrength = 1.0D;

    // Psychedelic Afterimage
    public double psychedelicAfterimageCaptureIntervalSeconds = 1.02D;
    public double psychedelicAfterimageChance = 0.5D;
    public double psychedelicAfterimageColorSplit = 0.5D;
    public double psychedelicAfterimageDurationSeconds = 5.05D;
    public double psychedelicAfterimageEchoCount = 6.0D;
    public boolean psychedelicAfterimageEnabled = false;
    public double psychedelicAfterimageFadeInSeconds = 2.5D;
    public double psychedelicAfterimageFadeOutSeconds = 2.5D;
    public double psychedelicAfterimageIntervalSeconds = 30.5D;
    public double psychedelicAfterimageOffsetPixels = 12.0D;
    public boolean psychedelicAfterimageSoundEnabled = true;
    public double psychedelicAfterimageSoundPan = 0.0D;
    public double psychedelicAfterimageSoundPitchRandom = 0.25D;
    public double psychedelicAfterimageSoundVolume = 1.0D;
    public double psychedelicAfterimageStrength = 1.0D;

    // Fog FX
    public boolean fogFxAdditiveOverlapStabilizer = false;
    public double fogFxAnimationSpeed = 1.0D;
    public Map<String, FogFxBiomeProfile> fogFxBiomes = new LinkedHashMap<>();
    public int fogFxBlendMode = 0;
    public double fogFxCaveAirAmount = 1.0D;
    public boolean fogFxCaveAirEnabled = true;
    public double fogFxCaveAirHeight = 2.0D;
    public double fogFxCaveAirSpread = 1.0D;
    public boolean fogFxCaveEnabled = true;
    public double fogFxDayOpacity = 1.0D;
    public double fogFxDensity = 1.0D;
    public double fogFxDepthDistance = 16.0D;
    public boolean fogFxEnabled = false;
    public double fogFxFadeInSeconds = 0.6D;
    public double fogFxFarBias = 0.0D;
    public double fogFxFarFadeRange = 16.0D;
    public double fogFxFillTimeSeconds = 1.0D;
    public double fogFxGlobalOpacityMultiplier = 1.0D;
    public double fogFxMovementLookaheadSeconds = 1.0D;
    public double fogFxNearFadeDistance = 16.0D;
    public double fogFxNetherStormAlphaBoost = 0.0D;
    public double fogFxNetherStormDensityBoost = 0.0D;
    public double fogFxNetherStormFlowSpeed = 1.0D;
    public double fogFxNightBoost = 0.0D;
    public double fogFxNightOpacity = 1.0D;
    public double fogFxOpacity = 1.0D;
    public double fogFxOpenSkyNightOpacityMultiplier = 1.0D;
    public double fogFxOpenSkyOpacityMultiplier = 1.0D;
    public int fogFxParticleCap = 1040;
    public double fogFxRainAlphaBoost = 1.0D;
    public double fogFxRoundMistASizeMultiplier = 1.0D;
    public double fogFxRoundMistBSizeMultiplier = 1.0D;
    public double fogFxRoundMistCSizeMultiplier = 1.0D;
    public boolean fogFxSharpDustTexture = false;
    public double fogFxSize = 1.0D;
    public double fogFxSizeVariation = 0.2D;
    public List<String> fogFxSpecificCaveBiomes = new ArrayList<>(DEFAULT_FOG_FX_SPECIFIC_CAVE_BIOMES);
    public double fogFxSpreadMistSizeMultiplier = 1.0D;
    public boolean fogFxSurfaceAirEnabled = true;
    public boolean fogFxSurfaceEnabled = true;
    public double fogFxViewDistance = 25.0D;

    // Mist
    public double mistAnimationSpeed = 1.0D;
    public int mistBlendMode = 2;
    public double mistDensity = 1.0D;
    public double mistDepthDistance = 16.0D;
    public boolean mistEnabled = false;
    public double mistNearFadeDistance = 16.0D;
    public double mistNetherStormAlphaBoost = 0.0D;
    public double mistNetherStormDensityBoost = 0.0D;
    public double mistNetherStormFlowDirection = 0.0D;
    public double mistNetherStormMistSpeed = 1.0D;
    public double mistNetherStormRise = 0.0D;
    public double mistNetherStormSkyAlphaBoost = 0.0D;
    public double mistNetherStormSkyDensityBoost = 0.0D;
    public int mistParticleCap = 1040;
    public double mistRainAlphaBoost = 0.0D;
    public double mistRainDensityBoost = 0.0D;
    public double mistRainDrift = 0.0D;
    public double mistRainRise = 0.0D;
    public double mistRainWaterDensityBoost = 0.0D;
    public double mistSizeVariation = 0.25D;
    public double mistSkyDensity = 1.0D;
    public double mistSkyDrift = 0.026D;
    public boolean mistSkyEnabled = true;
    public double mistSkyHeight = 24.0D;
    public double mistSkyLifetimeSeconds = 9.0D;
    public double mistSkyOpacity = 0.42D;
    public double mistSkyRange = 28.0D;
    public double mistSkyRise = 0.0D;
    public double mistSkySize = 12.0D;
    public double mistSkyThunderDensityBoost = 0.0D;
    public double mistThunderAlphaBoost = 0.0D;
    public double mistThunderDensityBoost = 0.0D;
    public double mistThunderDrift = 0.0D;
    public double mistThunderRise = 0.0D;
    public double mistVariant1SizeMultiplier = 1.0D;
    public double mistVariant2SizeMultiplier = 1.0D;
    public double mistVariant3SizeMultiplier = 1.0D;
    public double mistVariant4SizeMultiplier = 1.0D;
    public double mistVariant5SizeMultiplier = 1.0D;
    public double mistViewDistance = 25.0D;

    // Ground Mist
    public double groundMistAfterRainDensityBoost = 0.0D;
    public double groundMistAfterRainSeconds = 1.0D;
    public double groundMistAnimationSpeed = 1.0D;
    public double groundMistDensity = 1.0D;
    public double groundMistDrift = 0.0D;
    public boolean groundMistEnabled = false;
    public double groundMistInteractionRecoverySeconds = 4.0D;
    public double groundMistInteractionRemoval = 0.9D;
    public double groundMistMaxLifetimeSeconds = 16.0D;
    public double groundMistMinLifetimeSeconds = 8.0D;
    public double groundMistNightDensityBoost = 0.0D;
    public int groundMistParticleCap = 1504;
    public double groundMistRainDensityBoost = 0.0D;
    public double groundMistSizeVariation = 0.28D;
    public double groundMistViewDistance = 43.0D;
    public double groundMistWetBiomeDensityBoost = 0.0D;

    // Desert Dust
    public boolean desertDustEnabled = false;

    // Desert Dust Particles
    public double desertDustAnimationSpeed = 1.0D;
    public int desertDustBlendMode = 2;
    public double desertDustDensity = 1.0D;
    public double desertDustDrift = 0.0D;
    public double desertDustFarBias = 0.0D;
    public double desertDustGroundSoftness = 1.0D;
    public double desertDustNightBoost = 0.0D;
    public int desertDustParticleCap = 64;
    public double desertDustRainAlphaBoost = 0.0D;
    public double desertDustRainDensityBoost = 0.0D;
    public double desertDustRainDrift = 0.0D;
    public double desertDustRainRise = 0.0D;
    public double desertDustRise = 0.0D;
    public double desertDustSizeVariation = 0.35D;
    public double desertDustThunderAlphaBoost = 0.0D;
    public double desertDustThunderDensityBoost = 0.0D;
    public double desertDustThunderDrift = 0.0D;
    public double desertDustThunderRise = 0.0D;
    public double desertDustViewDistance = 16.0D;
    public double desertDustWeatherDirectionDegrees = 0.0D;
    public double desertDustWeatherDirectionLock = 1.0D;
    public double desertDustWeatherDriftVariation = 0.0D;

    // Lava Steam
    public double lavaSteamAnimationSpeed = 1.0D;
    public double lavaSteamDensity = 1.0D;
    public double lavaSteamDrift = 0.014D;
    public boolean lavaSteamEnabled = false;
    public double lavaSteamOpacity = 0.55D;
    public int lavaSteamParticleCap = 256;
    public double lavaSteamRiseSpeed = 0.018D;
    public int lavaSteamSearchAttempts = 50;
    public double lavaSteamSize = 3.2D;
    public double lavaSteamSizeVariation = 0.25D;
    public double lavaSteamSpawnRange = 34.0D;
    public double lavaSteamVerticalRange = 25.0D;

    // Lava Embers
    public double lavaEmberDensity = 1.0D;
    public double lavaEmberDrift = 0.02D;
    public double lavaEmberMaxLifetimeSeconds = 3.6D;
    public double lavaEmberMinLifetimeSeconds = 1.2D;
    public double lavaEmberOpacity = 1.0D;
    public int lavaEmberParticleCap = 1000;
    public double lavaEmberRiseSpeed = 0.042D;
    public int lavaEmberSearchAttempts = 50;
    public boolean lavaEmbersEnabled = false;
    public double lavaEmberSize = 0.05D;
    public double lavaEmberSpawnRange = 34.0D;
    public double lavaEmberVerticalRange = 25.0D;

    // Lava Pops
    public int lavaPopSearchAttempts = 50;
    public int lavaPopSoundChance = 50;
    public int lavaPopSoundCooldownTicks = 100;
    public double lavaPopSoundPitchVariation = 0.0D;
    public boolean lavaPopSoundsEnabled = true;
    public double lavaPopSoundVolume = 1.0D;
    public double lavaPopSpawnRange = 34.0D;
    public double lavaPopVerticalRange = 25.0D;

    // Big Lava Pops
    public double lavaPopBigAnimationSpeed = 0.25D;
    public double lavaPopBigDensity = 1.0D;
    public boolean lavaPopBigEnabled = false;
    public double lavaPopBigOpacity = 1.0D;
    public int lavaPopBigParticleCap = 64;
    public double lavaPopBigSize = 1.2D;
    public double lavaPopBigSizeVariation = 0.16D;

    // Small Lava Pops
    public double lavaPopSmallAnimationSpeed = 0.35D;
    public double lavaPopSmallDensity = 1.0D;
    public boolean lavaPopSmallEnabled = false;
    public double lavaPopSmallOpacity = 1.0D;
    public int lavaPopSmallParticleCap = 64;
    public double lavaPopSmallSize = 0.75D;
    public double lavaPopSmallSizeVariation = 0.18D;

    // Lava Spray
    public double lavaSprayBurstRate = 1.0D;
    public boolean lavaSprayEnabled = false;
    public int lavaSprayFlashDurationTicks = 5;
    public boolean lavaSprayFlashEnabled = true;
    public double lavaSprayFlashOpacity = 0.6D;
    public double lavaSprayFlashSize = 0.85D;
    public double lavaSprayGravity = 0.04D;
    public double lavaSprayLaunchForce = 0.31D;
    public double lavaSprayLaunchVariation = 0.0D;
    public int lavaSprayMaxBurstParticles = 24;
    public int lavaSprayMinBurstParticles = 16;
    public double lavaSprayOpacity = 1.0D;
    public int lavaSprayParticleCap = 256;
    public double lavaSpraySize = 0.12D;
    public double lavaSpraySizeVariation = 0.25D;
    public int lavaSpraySolidImpactSmokeCount = 4;
    public boolean lavaSpraySolidImpactSmokeEnabled = true;
    public int lavaSpraySolidImpactSoundChance = 50;
    public int lavaSpraySolidImpactSoundCooldownTicks = 50;
    public boolean lavaSpraySolidImpactSoundEnabled = true;
    public double lavaSpraySolidImpactSoundPitchVariation = 0.0D;
    public double lavaSpraySolidImpactSoundVolume = 1.0D;
    public int lavaSpraySoundChance = 50;
    public double lavaSpraySoundPitchVariation = 0.0D;
    public boolean lavaSpraySoundsEnabled = true;
    public double lavaSpraySoundVolume = 1.0D;
    public double lavaSpraySpawnRange = 26.0D;
    public double lavaSpraySpread = 0.175D;

    // Lava Droplets
    public int lavaDropletSoundChance = 50;
    public int lavaDropletSoundCooldownTicks = 50;
    public double lavaDropletSoundPitchVariation = 0.0D;
    public boolean lavaDropletSoundsEnabled = true;
    public double lavaDropletSoundVolume = 1.0D;
    public double lavaDropletSplashChance = 0.5D;
    public boolean lavaDropletSplashEnabled = false;
    public double lavaDropletSplashOpacity = 1.0D;
    public int lavaDropletSplashParticleCap = 256;
    public double lavaDropletSplashSize = 0.34D;
    public double lavaDropletSplashSpeed = 1.0D;

    // Glowing Ash
    public double glowingAshBrightness = 0.82D;
    public double glowingAshDensity = 1.0D;
    public double glowingAshDrift = 0.03D;
    public boolean glowingAshEnabled = false;
    public double glowingAshMaxLifetimeSeconds = 7.0D;
    public double glowingAshMinLifetimeSeconds = 3.0D;
    public double glowingAshOpacity = 0.62D;
    public int glowingAshParticleCap = 1500;
    public int glowingAshSearchAttempts = 50;
    public double glowingAshSize = 0.055D;
    public double glowingAshSpawnRange = 34.0D;
    public double glowingAshSpeed = 0.55D;
    public double glowingAshVerticalRange = 25.0D;
    public double glowingAshWarmth = 0.4D;

    // Wind Particles
    public int windAirSamples = 16;
    public double windDirectionDegrees = 0.0D;
    public boolean windParticlesEnabled = false;

    // Passive Leaves
    public double passiveLeavesActiveEndTime = 1.0D;
    public double passiveLeavesActiveStartTime = 1.0D;
    public double passiveLeavesCalmStraightness = 1.0D;
    public double passiveLeavesCalmWindSpeed = 1.0D;
    public double passiveLeavesDensity = 1.0D;
    public double passiveLeavesDirectionDegrees = 0.0D;
    public boolean passiveLeavesEnabled = false;
    public double passiveLeavesFastChance = 0.5D;
    public double passiveLeavesFastStraightness = 1.0D;
    public double passiveLeavesFastWindSpeed = 1.0D;
    public boolean passiveLeavesFixedFastWind = false;
    public int passiveLeavesParticleCap = 256;
    public double passiveLeavesSize = 0.32D;
    public double passiveLeavesSpawnRange = 16.0D;
    public double passiveLeavesSwitchMaxSeconds = 1.0D;
    public double passiveLeavesSwitchMinSeconds = 1.0D;
    public boolean passiveLeavesVariableWindEnabled = true;

    // Falling Leaves
    public boolean fallingLeavesAirInteractionEnabled = true;
    public double fallingLeavesAirInteractionRadius = 1.6D;
    public double fallingLeavesAirLiftStrength = 1.0D;
    public double fallingLeavesAirPushStrength = 1.0D;
    public double fallingLeavesAirRecovery = 0.25D;
    public FallingLeafSourceProfile fallingLeavesCherrySource = FallingLeafSourceProfile.fromGlobal(null, 0.5D);
    public FallingLeafSourceProfile fallingLeavesChorusSource = FallingLeafSourceProfile.fromGlobal(null, 0.5D);
    public double fallingLeavesDeadChorusDensity = 1.0D;
    public double fallingLeavesDensity = 1.0D;
    public double fallingLeavesDirectionDegrees = 0.0D;
    public boolean fallingLeavesEnabled = false;
    public double fallingLeavesFadeSeconds = 2.0D;
    public double fallingLeavesFallSpeed = 0.116D;
    public double fallingLeavesFlutter = 1.0D;
    public FallingLeafSourceProfile fallingLeavesGenericSource = FallingLeafSourceProfile.fromGlobal(null, 0.5D);
    public double fallingLeavesGroundMaxSeconds = 10.0D;
    public double fallingLeavesGroundMinSeconds = 5.0D;
    public boolean fallingLeavesInteractiveEnabled = true;
    public int fallingLeavesMaxPerTick = 6;
    public FallingLeafSourceProfile fallingLeavesPaleOakSource = FallingLeafSourceProfile.fromGlobal(null, 0.5D);
    public int fallingLeavesParticleCap = 2048;
    public boolean fallingLeavesPerTreeTextures = false;
    public int fallingLeavesRenderStyle = 2;
    public int fallingLeavesScanAttempts = 96;
    public double fallingLeavesSize = 0.3D;
    public double fallingLeavesSpawnRange = 50.0D;
    public double fallingLeavesSplashSize = 0.3D;
    public double fallingLeavesSplashSpeed = 1.0D;
    public double fallingLeavesStormLooseFall = 0.035D;
    public double fallingLeavesStormLooseFrequency = 1.0D;
    public double fallingLeavesStormLooseHorizontal = 0.14D;
    public double fallingLeavesStormLooseSpawnSpread = 6.0D;
    public double fallingLeavesStormLooseVertical = 0.13D;
    public int fallingLeavesStormStyle = 0;
    public double fallingLeavesStormSwirlDensity = 1.0D;
    public boolean fallingLeavesStormSwirlEnabled = true;
    public double fallingLeavesStormSwirlLifetimeSeconds = 4.0D;
    public double fallingLeavesStormSwirlSpawnRange = 50.0D;
    public double fallingLeavesStormSwirlStrength = 1.0D;
    public double fallingLeavesStormSwirlVerticalRange = 16.0D;
    public FallingLeafSourceProfile fallingLeavesTintedSource = FallingLeafSourceProfile.fromGlobal(null, 0.5D);
    public double fallingLeavesWaterBob = 0.1D;
    public double fallingLeavesWaterDrift = 0.0D;
    public double fallingLeavesWaterFloatSeconds = 12.0D;
    public boolean fallingLeavesWaterSoundEnabled = true;
    public double fallingLeavesWaterSoundVolume = 1.0D;
    public double fallingLeavesWeatherCircleRadiusMultiplier = 1.0D;
    public double fallingLeavesWeatherDensityMultiplier = 1.0D;
    public double fallingLeavesWeatherDriftMultiplier = 1.0D;
    public double fallingLeavesWeatherFallSpeedMultiplier = 1.0D;
    public double fallingLeavesWeatherFlutterMultiplier = 1.0D;
    public double fallingLeavesWindDrift = 0.0D;
    public double fallingLeavesWorldCircleSize = 1.0D;
    public double fallingLeavesWorldSpin = 1.0D;
    public double fallingLeavesWorldStyleChance = 0.5D;
    public double fallingLeavesWorldSway = 1.0D;
    public double fallingLeavesWorldSwaySpeed = 1.0D;
    public double fallingLeavesWorldTilt = 0.0D;

    // Leaf Gusts
    public double leafGustBurstActiveEndTime = 1.0D;
    public double leafGustBurstActiveStartTime = 1.0D;
    public double leafGustBurstDensity = 1.0D;
    public double leafGustBurstDirectionDegrees = 0.0D;
    public int leafGustBurstEmitTicks = 20;
    public double leafGustBurstEndDispersion = 0.0D;
    public int leafGustBurstLeafCount = 64;
    public double leafGustBurstLineLength = 34.0D;
    public double leafGustBurstMaxSeconds = 1.0D;
    public double leafGustBurstMinSeconds = 1.0D;
    public int leafGustBurstParticleCap = 64;
    public boolean leafGustBurstsEnabled = false;
    public double leafGustBurstSpawnRange = 16.0D;
    public double leafGustBurstSpeed = 1.0D;
    public double leafGustBurstStraightness = 0.94D;
    public int leafGustBurstWindStreakCount = 8;
    public boolean leafGustBurstWindStreaksEnabled = true;
    public double leafGustBurstWindStreakSize = 2.0D;

    // Ambient Light Rays
    public int worldAmbienceLightRayCap = 64;
    public double worldAmbienceLightRayDensity = 1.0D;
    public double worldAmbienceLightRayLength = 1.6D;
    public double worldAmbienceLightRayLifetimeSeconds = 3.5D;
    public boolean worldAmbienceLightRaysEnabled = false;
    public double worldAmbienceLightRaySize = 5.5D;
    public boolean worldAmbienceLightRaysUnderwaterEnabled = true;
    public double worldAmbienceLightRayUnderwaterFrequency = 4.0D;
    public double worldAmbienceLightRayXOffset = 0.0D;
    public double worldAmbienceLightRayXStretch = 1.0D;
    public double worldAmbienceLightRayYOffset = 0.0D;
    public double worldAmbienceLightRayYStretch = 1.0D;

    // Distant Light Rays
    public int worldAmbienceDistantLightRayCap = 64;
    public double worldAmbienceDistantLightRayDensity = 1.0D;
    public double worldAmbienceDistantLightRayFadeSeconds = 1.0D;
    public int worldAmbienceDistantLightRayFieldLayers = 8;
    public double worldAmbienceDistantLightRayFieldSpread = 72.0D;
    public double worldAmbienceDistantLightRayLifetimeSeconds = 12.8D;
    public double worldAmbienceDistantLightRayMaxDistance = 768.0D;
    public double worldAmbienceDistantLightRayMinDistance = 32.0D;
    public double worldAmbienceDistantLightRayOpacity = 1.0D;
    public boolean worldAmbienceDistantLightRaysEnabled = false;
    public double worldAmbienceDistantLightRaySize = 16.0D;
    public double worldAmbienceDistantLightRaySizeVariation = 0.35D;
    public double worldAmbienceDistantLightRayWorldHeight = 220.0D;

    // Lens Flare
    public double worldAmbienceLensFlareBrightness = 1.0D;
    public double worldAmbienceLensFlareEdgeFade = 0.5D;
    public boolean worldAmbienceLensFlareEnabled = false;
    public double worldAmbienceLensFlareGhost1OffsetX = 1.0D;
    public double worldAmbienceLensFlareGhost1OffsetY = 1.0D;
    public double worldAmbienceLensFlareGhost1Size = 1.0D;
    public double worldAmbienceLensFlareGhost2OffsetX = 1.0D;
    public double worldAmbienceLensFlareGhost2OffsetY = 1.0D;
    public double worldAmbienceLensFlareGhost2Size = 1.0D;
    public double worldAmbienceLensFlareGhost3OffsetX = 1.0D;
    public double worldAmbienceLensFlareGhost3OffsetY = 1.0D;
    public double worldAmbienceLensFlareGhost3Size = 1.0D;
    public double worldAmbienceLensFlareGhost4OffsetX = 1.0D;
    public double worldAmbienceLensFlareGhost4OffsetY = 1.0D;
    public double worldAmbienceLensFlareGhost4Size = 1.0D;
    public double worldAmbienceLensFlareGhost5OffsetX = 1.0D;
    public double worldAmbienceLensFlareGhost5OffsetY = 1.0D;
    public double worldAmbienceLensFlareGhost5Size = 1.0D;
    public double worldAmbienceLensFlareGhost6OffsetX = 1.0D;
    public double worldAmbienceLensFlareGhost6OffsetY = 1.0D;
    public double worldAmbienceLensFlareGhost6Size = 1.0D;
    public int worldAmbienceLensFlareGhostCount = 4;
    public double worldAmbienceLensFlareGhostPixelation = 16.0D;
    public double worldAmbienceLensFlareGhostSpread = 1.4D;
    public double worldAmbienceLensFlareHaloOffsetX = 1.0D;
    public double worldAmbienceLensFlareHaloOffsetY = 1.0D;
    public double worldAmbienceLensFlareHaloSize = 1.0D;
    public double worldAmbienceLensFlareHueShift = 0.0D;
    public double worldAmbienceLensFlareOpacity = 1.0D;
    public double worldAmbienceLensFlareSaturation = 1.0D;
    public double worldAmbienceLensFlareSize = 1.0D;
    public double worldAmbienceLensFlareStrength = 0.35D;
    public double worldAmbienceLensFlareVerticalOffsetX = 1.0D;
    public double worldAmbienceLensFlareVerticalOffsetY = 1.0D;
    public double worldAmbienceLensFlareVerticalScatter = 1.0D;
    public double worldAmbienceLensFlareVerticalSize = 1.0D;
    public double worldAmbienceLensFlareWideHeightScale = 1.0D;
    public double worldAmbienceLensFlareWideOffsetX = 1.0D;
    public double worldAmbienceLensFlareWideOffsetY = 1.0D;
    public double worldAmbienceLensFlareWideSize = 1.0D;

    // Wind Gusts
    public double worldAmbienceWindDensity = 1.0D;
    public boolean worldAmbienceWindGustsEnabled = false;
    public double worldAmbienceWindIntensity = 1.0D;
    public double worldAmbienceWindSize = 1.0D;

    // Pollen
    public double worldAmbiencePollenDensity = 1.0D;
    public boolean worldAmbiencePollenEnabled = false;
    public double worldAmbienceWaterPollenBob = 0.04D;
    public int worldAmbienceWaterPollenCap = 64;
    public double worldAmbienceWaterPollenDensity = 1.0D;
    public double worldAmbienceWaterPollenDrift = 0.0D;
    public double worldAmbienceWaterPollenFloatSeconds = 16.0D;

    // Fireflies
    public boolean worldAmbienceFirefliesEnabled = false;
    public double worldAmbienceFireflyAlpha = 1.0D;
    public double worldAmbienceFireflyBrightness = 1.0D;
    public double worldAmbienceFireflyDensity = 1.0D;
    public double worldAmbienceFireflyHue = 46.0D;
    public double worldAmbienceFireflySaturation = 0.62D;
    public double worldAmbienceFireflySize = 0.35D;

    // Birds
    public Map<String, WorldAmbienceBirdProfile> worldAmbienceBirdBiomes = new LinkedHashMap<>();
    public double worldAmbienceBirdCallChance = 0.5D;
    public double worldAmbienceBirdCallExcerptMaxSeconds = 7.8D;
    public double worldAmbienceBirdCallExcerptMinSeconds = 1.0D;
    public double worldAmbienceBirdCallFadeInSeconds = 2.0D;
    public double worldAmbienceBirdCallFadeOutSeconds = 2.0D;
    public double worldAmbienceBirdCallMaxSeconds = 18.0D;
    public double worldAmbienceBirdCallMinSeconds = 8.0D;
    public double worldAmbienceBirdCallRange = 66.0D;
    public double worldAmbienceBirdCallVolume = 1.0D;
    public int worldAmbienceBirdCap = 32;
    public double worldAmbienceBirdDensity = 1.0D;
    public double worldAmbienceBirdFlapSpeed = 1.0D;
    public double worldAmbienceBirdFlightHeight = 14.0D;
    public double worldAmbienceBirdFlockRange = 22.0D;
    public double worldAmbienceBirdFlockStrength = 1.0D;
    public double worldAmbienceBirdFlyAwayVolume = 1.0D;
    public double worldAmbienceBirdHingedDownstrokeDegrees = 48.0D;
    public double worldAmbienceBirdHingedFlapMaxScale = 1.2D;
    public double worldAmbienceBirdHingedFlapMinScale = 0.8D;
    public double worldAmbienceBirdHingedFlapSpeed = 1.0D;
    public double worldAmbienceBirdHingedFlapVariationSeconds = 2.5D;
    public double worldAmbienceBirdHingedGlideFrequency = 0.45D;
    public double worldAmbienceBirdHingedGlideMaxSeconds = 1.75D;
    public double worldAmbienceBirdHingedGlideMinSeconds = 0.75D;
    public double worldAmbienceBirdHingedLandingBoost = 1.85D;
    public double worldAmbienceBirdHingedSmoothness = 0.5D;
    public double worldAmbienceBirdHingedUpstrokeDegrees = 32.0D;
    public boolean worldAmbienceBirdHingedWings = false;
    public double worldAmbienceBirdMaxSpeed = 0.42D;
    public double worldAmbienceBirdMinSpawnDistance = 48.0D;
    public double worldAmbienceBirdMinSpeed = 0.08D;
    public boolean worldAmbienceBirdOpenAirFallback = false;
    public double worldAmbienceBirdPerchChance = 0.18D;
    public double worldAmbienceBirdPreferredDistance = 64.0D;
    public double worldAmbienceBirdReactionDistance = 8.0D;
    public boolean worldAmbienceBirdsEnabled = false;
    public double worldAmbienceBirdSeparationDistance = 2.4D;
    public double worldAmbienceBirdSize = 1.0D;
    public double worldAmbienceBirdSpawnRange = 112.0D;
    public double worldAmbienceBirdSpawnRate = 1.0D;

    // Vultures
    public double worldAmbienceVultureBankDegrees = 0.0D;
    public int worldAmbienceVultureCap = 4;
    public double worldAmbienceVultureFlapDegrees = 32.0D;
    public double worldAmbienceVultureFlapSpeed = 1.0D;
    public int worldAmbienceVultureFlapsPerBurst = 1;
    public double worldAmbienceVultureFlightHeight = 60.0D;
    public double worldAmbienceVultureFlyAwaySeconds = 1.0D;
    public double worldAmbienceVultureGlideMaxSeconds = 1.0D;
    public double worldAmbienceVultureGlideMinSeconds = 1.0D;
    public double worldAmbienceVultureMaxSeconds = 450.0D;
    public double worldAmbienceVultureMinDistance = 16.0D;
    public double worldAmbienceVultureMinSeconds = 450.0D;
    public double worldAmbienceVultureOrbitCircles = 1.0D;
    public double worldAmbienceVultureOrbitRadius = 16.0D;
    public double worldAmbienceVultureOrbitSpeed = 0.39D;
    public double worldAmbienceVultureRenderDistance = 140.0D;
    public boolean worldAmbienceVulturesEnabled = false;
    public double worldAmbienceVultureSize = 1.0D;
    public double worldAmbienceVultureSpawnRange = 16.0D;
    public double worldAmbienceVultureSquishSeconds = 1.0D;

    // Butterflies
    public boolean worldAmbienceButterfliesEnabled = false;
    public int worldAmbienceButterflyCap = 128;
    public double worldAmbienceButterflyDensity = 1.0D;
    public double worldAmbienceButterflyFlapSpeed = 1.0D;
    public double worldAmbienceButterflyFlightHeight = 2.2D;
    public double worldAmbienceButterflyHingedDownstrokeDegrees = 75.0D;
    public double worldAmbienceButterflyHingedFlapSpeed = 4.2D;
    public double worldAmbienceButterflyHingedSmoothness = 0.25D;
    public double worldAmbienceButterflyHingedUpstrokeDegrees = 75.0D;
    public boolean worldAmbienceButterflyHingedWings = false;
    public double worldAmbienceButterflyLifetimeSeconds = 4.0D;
    public double worldAmbienceButterflyMinSpawnDistance = 16.0D;
    public double worldAmbienceButterflySpawnRange = 16.0D;
    public double worldAmbienceButterflySpawnRate = 1.0D;
    public double worldAmbienceButterflySpeed = 0.045D;
    public double worldAmbienceButterflySquishAmplitude = 0.18D;
    public double worldAmbienceButterflySquishFrequency = 2.4D;
    public double worldAmbienceButterflyWander = 0.85D;

    // Geese
    public double worldAmbienceGooseFlockAltitude = 100.0D;
    public int worldAmbienceGooseFlockCap = 64;
    public double worldAmbienceGooseFlockDarkenEndDistance = 16.0D;
    public double worldAmbienceGooseFlockDarkenStartDistance = 16.0D;
    public double worldAmbienceGooseFlockFadeSeconds = 1.2D;
    public double worldAmbienceGooseFlockFarBrightness = 1.0D;
    public double worldAmbienceGooseFlockFlapSpeed = 1.0D;
    public double worldAmbienceGooseFlockFlightSeconds = 20.0D;
    public int worldAmbienceGooseFlockMaxCount = 12;
    public double worldAmbienceGooseFlockMaxSeconds = 1350.0D;
    public int worldAmbienceGooseFlockMinCount = 8;
    public double worldAmbienceGooseFlockMinSeconds = 900.0D;
    public double worldAmbienceGooseFlockRouteDistance = 180.0D;
    public boolean worldAmbienceGooseFlocksEnabled = false;
    public double worldAmbienceGooseFlockSize = 1.1D;
    public double worldAmbienceGooseFlockSoundChance = 0.5D;
    public double worldAmbienceGooseFlockSoundExcerptMaxSeconds = 1.0D;
    public double worldAmbienceGooseFlockSoundExcerptMinSeconds = 1.0D;
    public double worldAmbienceGooseFlockSoundFadeInSeconds = 1.0D;
    public double worldAmbienceGooseFlockSoundFadeOutSeconds = 1.0D;
    public double worldAmbienceGooseFlockSoundVolume = 1.0D;
    public double worldAmbienceGooseFlockSpeed = 0.34D;
    public double worldAmbienceGooseFlockSpread = 1.0D;

    // Tumbleweeds
    public double worldAmbienceTumbleweedBounce = 1.0D;
    public double worldAmbienceTumbleweedBounceHeight = 1.0D;
    public double worldAmbienceTumbleweedBounceSpeed = 1.0D;
    public int worldAmbienceTumbleweedCap = 48;
    public double worldAmbienceTumbleweedDensity = 1.0D;
    public double worldAmbienceTumbleweedDirectionDegrees = 180.0D;
    public double worldAmbienceTumbleweedHitSoundVolume = 1.0D;
    public double worldAmbienceTumbleweedLifetimeSeconds = 24.0D;
    public double worldAmbienceTumbleweedMinSpawnDistance = 16.0D;
    public double worldAmbienceTumbleweedPlayerPush = 1.0D;
    public boolean worldAmbienceTumbleweedPunchEnabled = true;
    public double worldAmbienceTumbleweedPunchLift = 0.0D;
    public double worldAmbienceTumbleweedPunchSoundVolume = 1.0D;
    public double worldAmbienceTumbleweedPunchStrength = 1.0D;
    public double worldAmbienceTumbleweedRainDensityBoost = 0.0D;
    public double worldAmbienceTumbleweedRainSpeedBoost = 0.0D;
    public double worldAmbienceTumbleweedRotationSpeed = 1.0D;
    public boolean worldAmbienceTumbleweedsEnabled = false;
    public double worldAmbienceTumbleweedSize = 0.92D;
    public double worldAmbienceTumbleweedSlideSoundVolume = 1.0D;
    public double worldAmbienceTumbleweedSpawnRange = 16.0D;
    public double worldAmbienceTumbleweedSpeed = 0.16D;
    public double worldAmbienceTumbleweedThunderDensityBoost = 0.0D;
    public double worldAmbienceTumbleweedThunderSpeedBoost = 0.0D;
    public double worldAmbienceTumbleweedWindVariation = 0.0D;

    // Nature Ambience Core
    public boolean worldAmbienceImportEnabled = false;
    public double worldAmbienceImportIntensity = 1.0D;
    public int worldAmbienceImportParticleCap = 2048;
    public double worldAmbienceImportSpawnRange = 52.0D;

    // Jellyfish
    public int jellyfishDeepMaxY = 1;
    public double jellyfishDensity = 1.0D;
    public boolean jellyfishEnabled = false;
    public double jellyfishMinDistance = 16.0D;
    public int jellyfishParticleCap = 64;
    public double jellyfishSpawnRange = 16.0D;

    // XP Orb Trails
    public boolean xpGroundTrailsEnabled = false;

    // Cave Dust
    public double caveDustBrightness = 0.85D;
    public double caveDustDensity = 1.0D;
    public double caveDustDirectionDegrees = 0.0D;
    public boolean caveDustEnabled = false;
    public double caveDustHeightSpread = 1.0D;
    public double caveDustMaxLifetimeSeconds = 6.0D;
    public int caveDustMaxSkyLight = 1;
    public double caveDustMinLifetimeSeconds = 3.0D;
    public double caveDustOpacity = 1.0D;
    public int caveDustParticleCap = 64;
    public double caveDustRandomness = 0.0D;
    public double caveDustSize = 0.13D;
    public double caveDustSpawnRange = 16.0D;
    public double caveDustSpeed = 1.0D;
    public double caveDustWarmth = 0.25D;

    // Amethyst Sparkles
    public double amethystSparkleAnimationSpeed = 0.85D;
    public double amethystSparkleDensity = 1.0D;
    public boolean amethystSparkleEmissive = false;
    public boolean amethystSparkleEnabled = false;
    public double amethystSparkleOpacity = 1.0D;
    public int amethystSparkleParticleCap = 64;
    public double amethystSparklePositionRandomness = 0.0D;
    public double amethystSparkleSize = 0.38D;
    public double amethystSparkleSpawnRange = 16.0D;

    // Lantern & Torch Particles
    public double lanternTorchBrightnessVariation = 0.18D;
    public double lanternTorchCopperBrightness = 0.92D;
    public double lanternTorchCopperHue = 128.0D;
    public double lanternTorchCopperSaturation = 0.62D;
    public boolean lanternTorchCopperVariantsEnabled = true;
    public double lanternTorchHueVariation = 10.0D;
    public double lanternTorchParticleBloomStrength = 100.0D;
    public int lanternTorchParticleCap = 500;
    public double lanternTorchParticleMaxLifetimeSeconds = 2.2D;
    public double lanternTorchParticleMaxSize = 0.07D;
    public double lanternTorchParticleMinLifetimeSeconds = 0.45D;
    public double lanternTorchParticleMinSize = 0.025D;
    public double lanternTorchParticleOpacity = 0.95D;
    public double lanternTorchParticleRange = 26.0D;
    public boolean lanternTorchParticlesCollide = false;
    public boolean lanternTorchParticlesEmissive = false;
    public boolean lanternTorchParticlesEnabled = false;
    public double lanternTorchSoulBrightness = 1.0D;
    public double lanternTorchSoulHue = 184.0D;
    public double lanternTorchSoulSaturation = 0.92D;
    public boolean lanternTorchSoulVariantsEnabled = true;
    public double lanternTorchWarmBrightness = 1.0D;
    public double lanternTorchWarmHue = 38.0D;
    public double lanternTorchWarmSaturation = 0.96D;

    // Lantern Particles
    public double lanternParticleDensity = 1.0D;
    public double lanternParticleDrag = 0.955D;
    public double lanternParticleDriftSpeed = 0.075D;
    public double lanternParticleRiseSpeed = 0.075D;
    public boolean lanternParticlesEnabled = false;
    public double lanternParticleSpawnHeight = 0.5D;
    public double lanternParticleSpawnRadius = 0.38D;
    public int lanternParticlesPerEvent = 6;
    public double lanternParticleTurbulence = 0.04D;

    // Torch Particles
    public double torchParticleDensity = 1.0D;
    public double torchParticleDrag = 0.94D;
    public double torchParticleRiseSpeed = 0.02D;
    public boolean torchParticlesEnabled = false;
    public double torchParticleSpawnRadius = 0.375D;
    public int torchParticlesPerEvent = 6;
    public double torchParticleSpreadSpeed = 0.02D;
    public double torchParticleTurbulence = 0.01D;

    // Wall-Torch Particles
    public boolean wallTorchParticlesEnabled = false;

    // Modern Torch Smoke
    public boolean torchModernSmokeEnabled = false;
    public double torchModernSmokeLifetimeSeconds = 1.35D;
    public double torchModernSmokeOpacity = 0.34D;
    public double torchModernSmokeRiseSpeed = 0.018D;
    public double torchModernSmokeSize = 0.2D;

    // End Portal Effects
    public boolean endPortalEffectsEnabled = false;

    // End Portal Eye Placement
    public boolean endPortalEyePlacementEmissive = false;
    public boolean endPortalEyePlacementEnabled = false;
    public double endPortalEyePlacementLifetimeSeconds = 2.0D;
    public double endPortalEyePlacementOpacity = 0.58D;
    public int endPortalEyePlacementParticleCap = 128;
    public double endPortalEyePlacementRise = 0.0D;
    public double endPortalEyePlacementSize = 0.34D;
    public double endPortalEyePlacementSpread = 0.46D;

    // End Portal Rising Burst
    public int endPortalRisingBurstCount = 80;
    public boolean endPortalRisingBurstEmissive = false;
    public boolean endPortalRisingBurstEnabled = false;
    public double endPortalRisingBurstLifetimeSeconds = 2.4D;
    public double endPortalRisingBurstOpacity = 1.0D;
    public int endPortalRisingBurstParticleCap = 512;
    public double endPortalRisingBurstRiseSpeed = 1.0D;
    public double endPortalRisingBurstSize = 0.385D;
    public double endPortalRisingBurstSpeed = 1.0D;
    public double endPortalRisingBurstSpread = 0.75D;
    public double endPortalRisingBurstWiggleAmplitude = 0.75D;
    public double endPortalRisingBurstWiggleFrequency = 4.0D;

    // End Portal Light Rays
    public double endPortalLightRayAnimationSpeed = 1.0D;
    public double endPortalLightRayDensity = 1.0D;
    public double endPortalLightRayLifetimeSeconds = 6.1D;
    public double endPortalLightRayOpacity = 1.0D;
    public int endPortalLightRayParticleCap = 1024;
    public double endPortalLightRayRiseSpeed = 1.0D;
    public boolean endPortalLightRaysEmissive = false;
    public boolean endPortalLightRaysEnabled = false;
    public double endPortalLightRaySize = 1.0D;
    public double endPortalLightRaySpawnRange = 50.0D;
    public double endPortalLightRaySpawnSpread = 0.5D;
    public double endPortalLightRayXSize = 1.0D;
    public double endPortalLightRayYSize = 1.0D;

    // End Portal Fireflies
    public boolean endPortalFirefliesEmissive = false;
    public boolean endPortalFirefliesEnabled = false;
    public double endPortalFireflyDensity = 1.0D;
    public double endPortalFireflyInitialRiseSpeed = 1.0D;
    public double endPortalFireflyLifetimeSeconds = 6.1D;
    public double endPortalFireflyOpacity = 1.0D;
    public int endPortalFireflyParticleCap = 1024;
    public double endPortalFireflyRiseSpeed = 1.0D;
    public double endPortalFireflySize = 1.0D;
    public double endPortalFireflySpawnRange = 50.0D;
    public double endPortalFireflySpawnSpread = 0.5D;
    public double endPortalFireflySpeedVariation = 0.0D;
    public double endPortalFireflyWiggleAmplitude = 0.75D;
    public double endPortalFireflyWiggleFrequency = 4.0D;

    // End Dust
    public double endDustDensity = 1.0D;
    public boolean endDustEmissive = false;
    public boolean endDustEnabled = false;
    public double endDustHeightRange = 16.0D;
    public double endDustLifetimeSeconds = 1.0D;
    public double endDustOpacity = 1.0D;
    public int endDustParticleCap = 64;
    public double endDustRiseSpeed = 1.0D;
    public double endDustSize = 1.0D;
    public double endDustSpawnRange = 16.0D;
    public double endDustSpeedVariation = 0.0D;
    public double endDustSquish = 1.0D;
    public double endDustVoidDensityBoost = 0.0D;
    public double endDustWiggleAmplitude = 1.0D;
    public double endDustWiggleFrequency = 1.0D;

    // Nether Lava Dust
    public Map<String, Integer> netherLavaDustBiomeColors = new LinkedHashMap<>();
    public int netherLavaDustColor = 0xFFFFFF;
    public double netherLavaDustDensity = 1.0D;
    public double netherLavaDustDirectionDegrees = 0.0D;
    public double netherLavaDustDirectionRandomness = 0.0D;
    public double netherLavaDustDriftSpeed = 1.0D;
    public boolean netherLavaDustEmissive = false;
    public boolean netherLavaDustEnabled = false;
    public double netherLavaDustHeightRange = 24.5D;
    public double netherLavaDustLifetimeSeconds = 6.1D;
    public double netherLavaDustNearFadeDistance = 12.0D;
    public double netherLavaDustOpacity = 1.0D;
    public int netherLavaDustParticleCap = 2050;
    public double netherLavaDustSize = 1.0D;
    public double netherLavaDustSpawnRange = 50.0D;
    public double netherLavaDustSpeedVariation = 0.0D;
    public double netherLavaDustSquish = 0.5D;
    public double netherLavaDustUpwardSpeed = 1.0D;
    public double netherLavaDustWiggleAmplitude = 0.75D;
    public double netherLavaDustWiggleFrequency = 4.0D;

    // Sculk Dust
    public int sculkDustColor = 0xFFFFFF;
    public double sculkDustDensity = 1.0D;
    public double sculkDustDirectionDegrees = 0.0D;
    public double sculkDustDirectionRandomness = 0.0D;
    public double sculkDustDriftSpeed = 1.0D;
    public boolean sculkDustEmissive = false;
    public boolean sculkDustEnabled = false;
    public double sculkDustHeightRange = 16.0D;
    public double sculkDustLifetimeSeconds = 1.0D;
    public double sculkDustNearFadeDistance = 16.0D;
    public double sculkDustOpacity = 1.0D;
    public int sculkDustParticleCap = 64;
    public double sculkDustSize = 1.0D;
    public double sculkDustSpawnRange = 16.0D;
    public double sculkDustSpeedVariation = 0.0D;
    public double sculkDustSquish = 1.0D;
    public double sculkDustUpwardSpeed = 1.0D;
    public double sculkDustWiggleAmplitude = 1.0D;
    public double sculkDustWiggleFrequency = 1.0D;

    // Pale Garden Dust
    public int paleGardenDustColor = 0xFFFFFF;
    public double paleGardenDustDensity = 1.0D;
    public double paleGardenDustDirectionDegrees = 0.0D;
    public double paleGardenDustDirectionRandomness = 0.0D;
    public double paleGardenDustDriftSpeed = 1.0D;
    public boolean paleGardenDustEmissive = false;
    public boolean paleGardenDustEnabled = false;
    public double paleGardenDustHeightRange = 16.0D;
    public double paleGardenDustLifetimeSeconds = 1.0D;
    public double paleGardenDustNearFadeDistance = 16.0D;
    public double paleGardenDustOpacity = 1.0D;
    public int paleGardenDustParticleCap = 64;
    public double paleGardenDustSize = 1.0D;
    public double paleGardenDustSpawnRange = 16.0D;
    public double paleGardenDustSpeedVariation = 0.0D;
    public double paleGardenDustSquish = 1.0D;
    public double paleGardenDustUpwardSpeed = 1.0D;
    public double paleGardenDustWiggleAmplitude = 1.0D;
    public double paleGardenDustWiggleFrequency = 1.0D;

    // Pale Garden Eyes
    public double paleGardenEyesCenterDeadZone = 0.45D;
    public boolean paleGardenEyesEmissive = false;
    public boolean paleGardenEyesEnabled = false;
    public double paleGardenEyesFadeSeconds = 1.0D;
    public double paleGardenEyesHeightAboveGround = 1.0D;
    public double paleGardenEyesLifetimeSeconds = 1.0D;
    public double paleGardenEyesMinDistance = 16.0D;
    public double paleGardenEyesOpacity = 1.0D;
    public int paleGardenEyesParticleCap = 16;
    public double paleGardenEyesSize = 1.0D;
    public double paleGardenEyesSpawnRange = 16.0D;
    public double paleGardenEyesSpawnRate = 1.0D;

    // Custom Particles
    public boolean customParticlesEnabled = false;

    // Nether Rays
    public double netherRaysAnimationSpeed = 1.0D;
    public Map<String, NetherRaysBiomeProfile> netherRaysBiomes = new LinkedHashMap<>();
    public int netherRaysBlendMode = 2;
    public double netherRaysDensity = 1.0D;
    public double netherRaysDrift = 0.0D;
    public boolean netherRaysEnabled = false;
    public double netherRaysFarBias = 0.0D;
    public double netherRaysHeightRange = 16.0D;
    public double netherRaysMaxDistance = 16.0D;
    public double netherRaysMinDistance = 16.0D;
    public int netherRaysParticleCap = 64;
    public double netherRaysRise = 0.0D;
    public double netherRaysSizeVariation = 0.28D;
    public double netherRaysViewDistance = 16.0D;

    // General Interaction
    public double groundDecorationPopulationSeconds = 0.0D;
    public double interactiveAmbientMotionChangeSeconds = 1.0D;
    public boolean interactiveAmbientMotionEnabled = false;
    public double interactiveAmbientMotionRainStrengthMultiplier = 1.0D;
    public double interactiveAmbientMotionStrength = 1.0D;
    public double interactiveAmbientMotionThunderStrengthMultiplier = 1.0D;
    public double interactiveAmbientMotionVariation = 0.0D;
    public boolean interactiveLandingPuffEnabled = false;
    public double interactiveLandingPuffLift = 0.0D;
    public double interactiveLandingPuffMinVelocity = 0.3D;
    public double interactiveLandingPuffRadius = 1.0D;
    public double interactiveLandingPuffStrength = 1.0D;
    public boolean interactiveMobDisturbanceEnabled = false;
    public boolean interactiveWindWaveAirPollenEnabled = true;
    public double interactiveWindWaveDurationSeconds = 1.0D;
    public double interactiveWindWaveFrequency = 1.0D;
    public double interactiveWindWaveRadius = 1.6D;
    public double interactiveWindWaveRainFrequencyMultiplier = 1.0D;
    public double interactiveWindWaveRainStrengthMultiplier = 1.0D;
    public boolean interactiveWindWavesEnabled = false;
    public double interactiveWindWaveStrength = 1.0D;
    public double interactiveWindWaveThunderFrequencyMultiplier = 1.0D;
    public double interactiveWindWaveThunderStrengthMultiplier = 1.0D;

    // Foliage Sway
    public double interactiveFoliageSwayBend = 0.4D;
    public double interactiveFoliageSwayDecay = 0.2D;
    public boolean interactiveFoliageSwayEnabled = false;
    public boolean interactiveFoliageSwayGrassEnabled = true;
    public double interactiveFoliageSwayIntensity = 1.0D;
    public double interactiveFoliageSwayRadius = 2.1D;
    public double interactiveFoliageSwayRange = 16.0D;
    public double interactiveFoliageSwaySoundFadeSpeed = 1.0D;
    public double interactiveFoliageSwaySoundMinSpeed = 0.15D;
    public double interactiveFoliageSwaySoundPitch = 1.0D;
    public boolean interactiveFoliageSwaySoundsEnabled = true;
    public double interactiveFoliageSwaySoundVolume = 1.0D;
    public double interactiveFoliageSwaySpeedBoost = 0.0D;
    public double interactiveFoliageSwaySpringBounce = 1.0D;
    public boolean interactiveFoliageSwaySpringEnabled = true;
    public double interactiveFoliageSwaySpringStrength = 0.34D;
    public boolean surfaceMovementVariationFoliageSwayEnabled = true;

    // Surface Imprints
    public List<String> surfaceImprintCustomBlocks = new ArrayList<>();
    public double surfaceImprintDensity = 1.0D;
    public double surfaceImprintDepth = 1.0D;
    public double surfaceImprintEdgeNoise = 2.0D;
    public double surfaceImprintFadeInSeconds = 15.0D;
    public double surfaceImprintFadeOutSeconds = 15.0D;
    public double surfaceImprintLandingOpacityMultiplier = 1.0D;
    public double surfaceImprintLandingSizeMultiplier = 1.0D;
    public double surfaceImprintLifetimeSeconds = 90.0D;
    public double surfaceImprintOpacity = 1.0D;
    public int surfaceImprintParticleCap = 64;
    public double surfaceImprintRange = 34.0D;
    public boolean surfaceImprintsDirtEnabled = true;
    public boolean surfaceImprintsEnabled = false;
    public boolean surfaceImprintsGrassEnabled = true;
    public double surfaceImprintSize = 1.0D;
    public boolean surfaceImprintsMobsEnabled = true;
    public boolean surfaceImprintsMudEnabled = true;
    public boolean surfaceImprintsPlayersEnabled = true;
    public boolean surfaceImprintsSandEnabled = true;
    public boolean surfaceImprintsSnowEnabled = true;
    public double surfaceImprintStepDistance = 0.86D;
    public boolean surfaceImprintsWetGroundEnabled = true;
    public double surfaceImprintWindStreakDensity = 1.0D;
    public double surfaceImprintWindStreakDirection = 0.0D;
    public double surfaceImprintWindStreakDirectionVariation = 0.0D;
    public double surfaceImprintWindStreakLength = 4.6D;
    public double surfaceImprintWindStreakLengthVariation = 0.0D;
    public double surfaceImprintWindStreakLifetimeSeconds = 90.0D;
    public double surfaceImprintWindStreakNoise = 2.0D;
    public double surfaceImprintWindStreakOpacity = 1.0D;
    public double surfaceImprintWindStreakRainDensityBoost = 0.0D;
    public double surfaceImprintWindStreakRange = 34.0D;
    public boolean surfaceImprintWindStreaksEnabled = true;
    public double surfaceImprintWindStreakSpeed = 1.0D;
    public double surfaceImprintWindStreakSpeedVariation = 0.0D;
    public double surfaceImprintWindStreakThunderDensityBoost = 0.0D;
    public double surfaceImprintWindStreakWidth = 0.34D;
    public double surfaceImprintWindStreakWidthVariation = 0.0D;

    // Leaf Litter
    public double leafLitterContactVolume = 1.0D;
    public double leafLitterDensity = 1.0D;
    public boolean leafLitterEnabled = false;
    public double leafLitterFallSpeed = 0.12D;
    public double leafLitterFriction = 0.84D;
    public double leafLitterKickupChance = 0.5D;
    public int leafLitterKickupCount = 8;
    public boolean leafLitterKickupEnabled = true;
    public double leafLitterKickupGravity = 0.02D;
    public double leafLitterKickupLifetimeSeconds = 0.8D;
    public double leafLitterKickupLift = 0.0D;
    public int leafLitterKickupParticleCap = 64;
    public double leafLitterKickupSize = 0.22D;
    public double leafLitterKickupSpread = 0.1D;
    public double leafLitterKickupSquish = 0.85D;
    public int leafLitterLandingSoundVoices = 1;
    public double leafLitterLandVolume = 1.0D;
    public Map<String, LeafLitterColorProfile> leafLitterLeaves = new LinkedHashMap<>();
    public boolean leafLitterLoopVariationEnabled = true;
    public double leafLitterLoopVariationFadeSeconds = 2.5D;
    public double leafLitterLoopVariationMaxDurationSeconds = 15.0D;
    public double leafLitterLoopVariationMaxIntervalSeconds = 30.0D;
    public double leafLitterLoopVariationMinDurationSeconds = 15.0D;
    public double leafLitterLoopVariationMinIntervalSeconds = 30.0D;
    public double leafLitterLoopVariationRustleGain = 1.0D;
    public double leafLitterLoopVariationSlideLevel = 0.5D;
    public boolean leafLitterNearTreesOnly = false;
    public int leafLitterParticleCap = 2048;
    public double leafLitterPileChance = 0.5D;
    public double leafLitterPileHeight = 1.0D;
    public int leafLitterPileLeafCount = 64;
    public double leafLitterPileRadius = 2.6D;
    public double leafLitterPushStrength = 0.11D;
    public double leafLitterRainFriction = 0.52D;
    public double leafLitterReactionRadius = 1.0D;
    public double leafLitterRotationFriction = 0.38D;
    public double leafLitterRustleVolume = 1.0D;
    public int leafLitterScanAttempts = 16;
    public double leafLitterSize = 0.26D;
    public double leafLitterSlideVolume = 1.0D;
    public double leafLitterSoundMasterVolume = 1.0D;
    public boolean leafLitterSoundsEnabled = true;
    public double leafLitterSpawnRange = 16.0D;
    public boolean leafLitterUseFallingLeafSystem = false;
    public double leafLitterWalkVolume = 1.0D;
    public double leafLitterWaterFriction = 0.9D;
    public boolean surfaceMovementVariationLeafLitterEnabled = true;

    // Flower Litter
    public Map<String, FlowerLitterBiomeProfile> flowerLitterBiomes = new LinkedHashMap<>();
    public double flowerLitterDensity = 1.0D;
    public boolean flowerLitterEnabled = false;
    public int flowerLitterParticleCap = 2048;
    public double flowerLitterReactionRadius = 2.1D;
    public int flowerLitterScanAttempts = 128;
    public double flowerLitterSize = 0.34D;
    public double flowerLitterSpawnRange = 50.0D;
    public double flowerLitterWobbleDamping = 0.66D;
    public double flowerLitterWobbleReturn = 0.28D;
    public double flowerLitterWobbleStrength = 0.176D;

    // Petal Litter
    public boolean petalLitterCherryBiomesOnly = false;
    public double petalLitterContactVolume = 1.0D;
    public double petalLitterDensity = 1.0D;
    public boolean petalLitterEnabled = false;
    public double petalLitterFallSpeed = 0.12D;
    public double petalLitterFriction = 0.84D;
    public int petalLitterParticleCap = 64;
    public double petalLitterPileChance = 0.5D;
    public int petalLitterPileCount = 64;
    public double petalLitterPileHeight = 1.0D;
    public double petalLitterPileRadius = 2.6D;
    public double petalLitterPushStrength = 0.11D;
    public double petalLitterReactionRadius = 2.1D;
    public double petalLitterRotationFriction = 0.38D;
    public int petalLitterScanAttempts = 16;
    public double petalLitterSize = 0.13D;
    public double petalLitterSpawnRange = 16.0D;
    public double petalLitterWaterFriction = 0.9D;

    // Branch Litter
    public double branchLitterContactVolume = 1.0D;
    public double branchLitterDensity = 1.0D;
    public boolean branchLitterEnabled = false;
    public double branchLitterFallSpeed = 0.12D;
    public double branchLitterFriction = 0.84D;
    public int branchLitterParticleCap = 64;
    public double branchLitterPileChance = 0.5D;
    public int branchLitterPileCount = 64;
    public double branchLitterPileHeight = 1.0D;
    public double branchLitterPileRadius = 2.6D;
    public double branchLitterPushStrength = 0.11D;
    public double branchLitterReactionRadius = 2.1D;
    public double branchLitterRotationFriction = 0.38D;
    public int branchLitterScanAttempts = 16;
    public double branchLitterSize = 0.34D;
    public double branchLitterSpawnRange = 16.0D;
    public double branchLitterWaterFriction = 0.9D;

    // Pebbles
    public boolean beachPebbleLitterBeachBiomesOnly = false;
    public double beachPebbleLitterContactVolume = 1.0D;
    public double beachPebbleLitterDensity = 1.0D;
    public boolean beachPebbleLitterEnabled = false;
    public double beachPebbleLitterFallSpeed = 0.12D;
    public double beachPebbleLitterFriction = 0.52D;
    public int beachPebbleLitterParticleCap = 64;
    public double beachPebbleLitterPileChance = 0.5D;
    public int beachPebbleLitterPileCount = 64;
    public double beachPebbleLitterPileHeight = 1.0D;
    public double beachPebbleLitterPileRadius = 2.6D;
    public double beachPebbleLitterPushStrength = 0.11D;
    public double beachPebbleLitterReactionRadius = 2.1D;
    public double beachPebbleLitterRotationFriction = 0.38D;
    public int beachPebbleLitterScanAttempts = 16;
    public double beachPebbleLitterSize = 0.035D;
    public double beachPebbleLitterSpawnRange = 16.0D;
    public double pebbleLitterContactVolume = 1.0D;
    public double pebbleLitterDensity = 1.0D;
    public boolean pebbleLitterEnabled = false;
    public double pebbleLitterFallSpeed = 0.12D;
    public double pebbleLitterFriction = 0.52D;
    public int pebbleLitterParticleCap = 64;
    public double pebbleLitterPileChance = 0.5D;
    public int pebbleLitterPileCount = 64;
    public double pebbleLitterPileHeight = 1.0D;
    public double pebbleLitterPileRadius = 2.6D;
    public double pebbleLitterPushStrength = 0.11D;
    public double pebbleLitterReactionRadius = 2.1D;
    public double pebbleLitterRotationFriction = 0.38D;
    public int pebbleLitterScanAttempts = 16;
    public double pebbleLitterSize = 0.035D;
    public double pebbleLitterSpawnRange = 16.0D;

    // Beach Shells
    public boolean shellLitterBeachBiomesOnly = false;
    public double shellLitterContactVolume = 1.0D;
    public double shellLitterDensity = 1.0D;
    public boolean shellLitterEnabled = false;
    public double shellLitterFallSpeed = 0.12D;
    public double shellLitterFriction = 0.84D;
    public int shellLitterParticleCap = 64;
    public double shellLitterPileChance = 0.5D;
    public int shellLitterPileCount = 64;
    public double shellLitterPileHeight = 1.0D;
    public double shellLitterPileRadius = 2.6D;
    public double shellLitterPushStrength = 0.11D;
    public double shellLitterReactionRadius = 2.1D;
    public double shellLitterRotationFriction = 0.38D;
    public int shellLitterScanAttempts = 16;
    public double shellLitterSize = 0.12D;
    public double shellLitterSpawnRange = 16.0D;

    // Lily Pads
    public Map<String, LilyPadLitterBiomeProfile> lilyPadLitterBiomes = new LinkedHashMap<>();
    public double lilyPadLitterDensity = 1.0D;
    public boolean lilyPadLitterEnabled = false;
    public int lilyPadLitterParticleCap = 1024;
    public double lilyPadLitterPushStrength = 0.11D;
    public double lilyPadLitterReactionRadius = 2.1D;
    public int lilyPadLitterScanAttempts = 128;
    public double lilyPadLitterSeparationRadius = 1.02D;
    public double lilyPadLitterSeparationStrength = 0.08D;
    public double lilyPadLitterSize = 0.25D;
    public double lilyPadLitterSpawnRange = 50.0D;
    public double lilyPadLitterWaterFriction = 0.9D;

    // Duckweed
    public Map<String, LilyPadLitterBiomeProfile> duckweedLitterBiomes = new LinkedHashMap<>();
    public double duckweedLitterDensity = 1.0D;
    public boolean duckweedLitterEnabled = false;
    public int duckweedLitterParticleCap = 4096;
    public double duckweedLitterPushStrength = 0.11D;
    public double duckweedLitterReactionRadius = 2.1D;
    public int duckweedLitterScanAttempts = 256;
    public double duckweedLitterSize = 0.035D;
    public double duckweedLitterSpawnRange = 50.0D;
    public double duckweedLitterWaterFriction = 0.9D;

    // Algae Flecks
    public Map<String, LilyPadLitterBiomeProfile> algaeFlecksBiomes = new LinkedHashMap<>();
    public double algaeFlecksDensity = 1.0D;
    public double algaeFlecksDisturbanceRadius = 2.1D;
    public double algaeFlecksDisturbanceStrength = 1.0D;
    public double algaeFlecksEdgeSoftness = 0.42D;
    public boolean algaeFlecksEnabled = false;
    public double algaeFlecksNoiseScale = 1.0D;
    public double algaeFlecksOpacity = 1.0D;
    public int algaeFlecksPatchCap = 64;
    public double algaeFlecksPatchSize = 1.0D;
    public int algaeFlecksScanAttempts = 128;
    public double algaeFlecksSpawnRange = 50.0D;
    public double algaeFlecksWaterFriction = 0.9D;

    // Lava Plates
    public Map<String, LilyPadLitterBiomeProfile> lavaPlateBiomes = new LinkedHashMap<>();
    public double lavaPlateDensity = 1.0D;
    public boolean lavaPlateEnabled = false;
    public double lavaPlateOpacity = 1.0D;
    public int lavaPlateParticleCap = 512;
    public double lavaPlatePushStrength = 0.04D;
    public double lavaPlateReactionRadius = 2.1D;
    public int lavaPlateScanAttempts = 128;
    public double lavaPlateSeparationRadius = 1.02D;
    public double lavaPlateSeparationStrength = 0.04D;
    public double lavaPlateSize = 0.5D;
    public double lavaPlateSpawnRange = 50.0D;
    public double lavaPlateSwayAmount = 0.0D;
    public double lavaPlateSwaySpeed = 0.008D;
    public double lavaPlateWaterFriction = 0.9D;

    // Reactive Water
    public int reactiveWaterBandCount = 6;
    public double reactiveWaterBandHardness = 0.5D;
    public double reactiveWaterBoatMultiplier = 1.0D;
    public double reactiveWaterBoatSplashAnimationSpeed = 1.0D;
    public double reactiveWaterBoatSplashDensity = 1.0D;
    public double reactiveWaterBoatSplashFadeSeconds = 0.55D;
    public double reactiveWaterBoatSplashForwardOffset = 0.0D;
    public double reactiveWaterBoatSplashGravity = 1.0D;
    public double reactiveWaterBoatSplashLift = 0.0D;
    public double reactiveWaterBoatSplashOpacity = 1.0D;
    public int reactiveWaterBoatSplashParticleCap = 50;
    public double reactiveWaterBoatSplashPushStrength = 1.0D;
    public double reactiveWaterBoatSplashSize = 0.72D;
    public double reactiveWaterBoatSplashSpeedThreshold = 0.0D;
    public double reactiveWaterBoatSplashSpread = 0.75D;
    public double reactiveWaterBoatWakeLength = 0.9D;
    public double reactiveWaterBoatWakeSize = 1.0D;
    public int reactiveWaterCellCap = 2048;
    public double reactiveWaterCellLifetimeSeconds = 6.15D;
    public double reactiveWaterColorfulness = 0.5D;
    public double reactiveWaterDecay = 0.847D;
    public double reactiveWaterDither = 0.175D;
    public boolean reactiveWaterEnabled = false;
    public double reactiveWaterFoamOpacity = 1.0D;
    public double reactiveWaterFoamStrength = 1.0D;
    public double reactiveWaterFoamThreshold = 0.51D;
    public double reactiveWaterOpacity = 1.0D;
    public boolean reactiveWaterPixelatedStyle = false;
    public double reactiveWaterRange = 68.0D;
    public double reactiveWaterRenderBlur = 0.5D;
    public int reactiveWaterResolution = 20;
    public double reactiveWaterSideWakeStrength = 1.0D;
    public double reactiveWaterSideWakeWidth = 1.02D;
    public double reactiveWaterSpeedThreshold = 0.0D;
    public double reactiveWaterSpread = 0.21D;
    public double reactiveWaterSwimMultiplier = 1.0D;
    public double reactiveWaterWakeStrength = 1.0D;
    public double reactiveWaterWaterTintMix = 0.5D;

    // Water Splash Impact
    public boolean reactiveWaterSplashEnabled = false;
    public double reactiveWaterSplashMinFallSpeed = 1.0D;
    public double reactiveWaterSplashRadius = 2.1D;
    public double reactiveWaterSplashStrength = 1.0D;

    // Water Trailer Splash
    public double reactiveWaterTrailerSplashAnimationSpeed = 1.0D;
    public double reactiveWaterTrailerSplashBandAnimationSpeed = 0.5D;
    public double reactiveWaterTrailerSplashBandDriftSpeed = 0.0D;
    public double reactiveWaterTrailerSplashBandOpacity = 1.0D;
    public double reactiveWaterTrailerSplashBandSize = 0.5D;
    public double reactiveWaterTrailerSplashBandVerticalOffset = 0.0D;
    public double reactiveWaterTrailerSplashDropletFallSpeed = 1.0D;
    public double reactiveWaterTrailerSplashDropletLift = 0.0D;
    public double reactiveWaterTrailerSplashDropletOpacity = 1.0D;
    public double reactiveWaterTrailerSplashDropletSize = 0.075D;
    public double reactiveWaterTrailerSplashDropletSpread = 0.75D;
    public double reactiveWaterTrailerSplashEaseOutAmount = 0.85D;
    public double reactiveWaterTrailerSplashEaseOutEndSpeed = 1.0D;
    public double reactiveWaterTrailerSplashEaseOutStartSpeed = 1.0D;
    public boolean reactiveWaterTrailerSplashEnabled = false;
    public double reactiveWaterTrailerSplashImpactAnimationScale = 1.0D;
    public double reactiveWaterTrailerSplashImpactSizeScale = 1.0D;
    public double reactiveWaterTrailerSplashInnerAnimationSpeed = 1.0D;
    public double reactiveWaterTrailerSplashInnerBandAnimationSpeed = 0.5D;
    public int reactiveWaterTrailerSplashInnerBandDelayTicks = 20;
    public double reactiveWaterTrailerSplashInnerBandDriftSpeed = 0.0D;
    public double reactiveWaterTrailerSplashInnerBandOpacity = 1.0D;
    public double reactiveWaterTrailerSplashInnerBandSize = 1.0D;
    public double reactiveWaterTrailerSplashInnerBandVerticalOffset = 0.0D;
    public int reactiveWaterTrailerSplashInnerDelayTicks = 20;
    public double reactiveWaterTrailerSplashInnerDriftSpeed = 0.0D;
    public int reactiveWaterTrailerSplashInnerDropletCount = 32;
    public int reactiveWaterTrailerSplashInnerDropletDelayTicks = 20;
    public double reactiveWaterTrailerSplashInnerDropletLift = 0.0D;
    public double reactiveWaterTrailerSplashInnerEaseOutEndSpeed = 1.0D;
    public double reactiveWaterTrailerSplashInnerEaseOutStartSpeed = 1.0D;
    public double reactiveWaterTrailerSplashInnerScale = 0.75D;
    public double reactiveWaterTrailerSplashInnerSpacing = 0.88D;
    public double reactiveWaterTrailerSplashInnerVerticalOffset = 0.0D;
    public double reactiveWaterTrailerSplashLowAnimationSpeed = 0.65D;
    public double reactiveWaterTrailerSplashLowEaseOutAmount = 0.85D;
    public double reactiveWaterTrailerSplashLowEaseOutEndSpeed = 3.0D;
    public double reactiveWaterTrailerSplashLowEaseOutStartSpeed = 3.0D;
    public double reactiveWaterTrailerSplashLowOpacity = 1.0D;
    public double reactiveWaterTrailerSplashLowSize = 0.35D;
    public double reactiveWaterTrailerSplashLowVerticalOffset = 0.02D;
    public double reactiveWaterTrailerSplashMinFallSpeed = 0.0D;
    public double reactiveWaterTrailerSplashOpacity = 1.0D;
    public double reactiveWaterTrailerSplashOuterDriftSpeed = 1.0D;
    public int reactiveWaterTrailerSplashOuterDropletCount = 32;
    public int reactiveWaterTrailerSplashOuterDropletDelayTicks = 20;
    public double reactiveWaterTrailerSplashOuterDropletLift = 0.0D;
    public double reactiveWaterTrailerSplashOuterSpacing = 1.25D;
    public double reactiveWaterTrailerSplashOuterVerticalOffset = 0.0D;
    public int reactiveWaterTrailerSplashParticleCap = 32;
    public double reactiveWaterTrailerSplashRotationDegrees = 0.0D;
    public double reactiveWaterTrailerSplashSize = 1.0D;
    public double reactiveWaterTrailerSplashVerticalOffset = 0.0D;

    // Boat Trails & Splashes
    public double boatTrailSplashAnimationSpeed = 1.0D;
    public double boatTrailSplashDrag = 1.0D;
    public double boatTrailSplashFoamDensity = 1.0D;
    public double boatTrailSplashFollowStrength = 1.0D;
    public double boatTrailSplashGravity = 1.0D;
    public double boatTrailSplashHullSpread = 1.15D;
    public double boatTrailSplashLift = 1.0D;
    public double boatTrailSplashOpacity = 1.0D;
    public double boatTrailSplashOutwardDensity = 1.0D;
    public double boatTrailSplashOutwardSpeed = 1.0D;
    public int boatTrailSplashParticleCap = 256;
    public double boatTrailSplashSize = 0.48D;
    public double boatTrailSplashSpawnRate = 32.0D;
    public double boatTrailSplashSpeedThreshold = 0.0D;
    public double boatTrailSplashTrailLength = 1.5D;

    // Boat Trail Splashes
    public boolean boatTrailSplashesEnabled = false;

    // Boat Side Waves
    public double boatSideWaveTrailAmplitude = 0.3D;
    public double boatSideWaveTrailDistance = 0.95D;
    public double boatSideWaveTrailFrequency = 4.0D;
    public double boatSideWaveTrailLifetimeSeconds = 2.1D;
    public double boatSideWaveTrailOpacity = 1.0D;
    public boolean boatSideWaveTrailsEnabled = false;
    public double boatSideWaveTrailWidth = 0.055D;

    // Water Cascades
    public double waterCascadeAnimationSpeed = 0.65D;
    public double waterCascadeBounce = 0.42D;
    public double waterCascadeDensity = 1.0D;
    public double waterCascadeGravity = 1.0D;
    public double waterCascadeLift = 0.0D;
    public int waterCascadeMinimumStrength = 1;
    public double waterCascadeOpacity = 0.9D;
    public int waterCascadeParticleCap = 1024;
    public double waterCascadeRange = 36.0D;
    public double waterCascadeRevalidateSeconds = 8.0D;
    public int waterCascadeScanColumns = 12;
    public boolean waterCascadesEnabled = false;
    public int waterCascadeSiteCap = 512;
    public double waterCascadeSize = 0.72D;
    public double waterCascadeSizeVariation = 0.2D;
    public boolean waterCascadeSoundEnabled = true;
    public double waterCascadeSoundRange = 34.0D;
    public double waterCascadeSoundVolume = 1.0D;
    public double waterCascadeSpread = 0.75D;
    public double waterCascadeVerticalRange = 34.0D;

    // Chest Bubbles
    public double underwaterChestBubbleBurstDensity = 1.0D;
    public double underwaterChestBubbleDensity = 1.0D;
    public double underwaterChestBubbleDrift = 0.0D;
    public double underwaterChestBubbleFloatSpeed = 1.0D;
    public double underwaterChestBubbleForwardSpeed = 1.0D;
    public double underwaterChestBubbleLifetimeSeconds = 15.0D;
    public double underwaterChestBubblePopChance = 0.5D;
    public boolean underwaterChestBubblePopEnabled = true;
    public double underwaterChestBubblePopPitch = 1.0D;
    public boolean underwaterChestBubblePopSoundEnabled = true;
    public double underwaterChestBubblePopVolume = 1.0D;
    public double underwaterChestBubbleRange = 52.0D;
    public double underwaterChestBubbleRiseSpeed = 1.0D;
    public boolean underwaterChestBubblesEnabled = false;
    public boolean underwaterChestBubblesEnderChests = false;
    public double underwaterChestBubbleSpread = 0.38D;

    // Block-Side Rain
    public List<String> blockSideRainBlocks = new ArrayList<>(DEFAULT_BLOCK_SIDE_RAIN_BLOCKS);
    public boolean blockSideRainContinueConnected = false;
    public double blockSideRainDensity = 1.0D;
    public boolean blockSideRainDetachAtBottom = false;
    public boolean blockSideRainEnabled = false;
    public double blockSideRainFadeInSeconds = 0.1D;
    public double blockSideRainFadeOutSeconds = 0.24D;
    public boolean blockSideRainLightRain = false;
    public double blockSideRainMaxSpeed = 0.065D;
    public double blockSideRainMinSpeed = 0.018D;
    public double blockSideRainOpacityMultiplier = 1.0D;
    public int blockSideRainParticleCap = 750;
    public double blockSideRainRange = 18.0D;
    public double blockSideRainSizeMultiplier = 1.0D;
    public boolean blockSideRainStandardWeather = false;

    // Custom Rain
    public double customRainDensity = 1.0D;
    public int customRainParticleCap = 2528;
    public double customRainSpawnRange = 16.0D;
    public double customRainStormDensity = 1.0D;
    public int customRainSurfaceSplashCap = 64;
    public double customRainSurfaceSplashDensity = 1.0D;
    public double customRainSurfaceSplashRange = 16.0D;
    public CustomRainProfile customRainThunderProfile = null;
    public int rainType = 0;

    // Clearing Rain
    public double customRainClearingAngle = 0.0D;
    public double customRainClearingDensity = 1.0D;
    public double customRainClearingDirection = 0.0D;
    public double customRainClearingDurationSeconds = 1.0D;
    public boolean customRainClearingEnabled = false;
    public double customRainClearingGustFrequency = 1.0D;
    public double customRainClearingGustSpeed = 1.0D;
    public double customRainClearingMovementBoost = 0.0D;
    public double customRainClearingOpacity = 1.0D;
    public int customRainClearingParticleCap = 64;
    public boolean customRainClearingSoundEnabled = true;
    public double customRainClearingSoundFrequency = 1.0D;
    public double customRainClearingSoundVolume = 1.0D;
    public double customRainClearingSpawnRange = 16.0D;
    public double customRainClearingSpeed = 1.0D;
    public int customRainClearingSurfaceSplashCap = 64;
    public double customRainClearingSurfaceSplashDensity = 1.0D;
    public boolean customRainClearingSurfaceSplashes = false;
    public double customRainClearingSurfaceSplashOpacity = 1.0D;
    public double customRainClearingSurfaceSplashRange = 16.0D;
    public double customRainClearingSurfaceSplashSize = 1.0D;
    public double customRainClearingSurfaceSplashSpeed = 1.0D;
    public double customRainClearingWindStrength = 1.0D;
    public double customRainClearingWindVariation = 0.0D;
    public double customRainClearingXSize = 1.0D;
    public double customRainClearingYSize = 1.0D;

    // Light Rain
    public BiomeVisualProfile defaultLightRainBiomeVisuals = null;
    public double lightRainAngle = 0.0D;
    public Map<String, Boolean> lightRainBiomeEnabled = new LinkedHashMap<>();
    public double lightRainBiomeVisualBlend = 1.0D;
    public int lightRainBounceArcCap = 256;
    public double lightRainBounceArcLengthSeconds = 0.43D;
    public double lightRainBounceArcOpacity = 1.0D;
    public double lightRainBounceArcWidth = 0.1025D;
    public int lightRainBounceCurveSmoothness = 4;
    public boolean lightRainBounceDroplets = false;
    public double lightRainBounceFadeSeconds = 0.41D;
    public double lightRainBounceGravity = 0.031D;
    public double lightRainBounceHorizontalLaunch = 0.1D;
    public double lightRainBounceLaunchRandomness = 0.0D;
    public int lightRainBounceMaxDroplets = 2;
    public int lightRainBounceMinDroplets = 2;
    public double lightRainBounceVerticalLaunch = 0.1D;
    public boolean lightRainCollideWithBlocks = false;
    public double lightRainDensity = 1.0D;
    public double lightRainDirection = 0.0D;
    public boolean lightRainEnabled = false;
    public double lightRainFadeInSeconds = 8.0D;
    public double lightRainFadeOutSeconds = 10.0D;
    public double lightRainGustFrequency = 2.5D;
    public double lightRainGustSpeed = 1.0D;
    public double lightRainIndoorVolume = 1.0D;
    public double lightRainMaxDurationSeconds = 240.0D;
    public double lightRainMaxIntervalSeconds = 1200.0D;
    public double lightRainMinDurationSeconds = 90.0D;
    public double lightRainMinIntervalSeconds = 480.0D;
    public double lightRainMovementBoost = 0.0D;
    public boolean lightRainNaturalEvents = false;
    public double lightRainOpacity = 1.0D;
    public int lightRainParticleCap = 2525;
    public boolean lightRainPassThroughLeaves = false;
    public boolean lightRainSoundEnabled = true;
    public double lightRainSoundVolume = 1.0D;
    public double lightRainSpawnRange = 18.0D;
    public double lightRainSpeed = 1.0D;
    public int lightRainSurfaceSplashCap = 2000;
    public boolean lightRainSurfaceSplashes = false;
    public double lightRainSurfaceSplashOpacity = 1.0D;
    public double lightRainSurfaceSplashSize = 1.0D;
    public double lightRainSurfaceSplashSpeed = 1.0D;
    public double lightRainWindStrength = 1.0D;
    public double lightRainWindVariation = 0.0D;
    public double lightRainXSize = 1.0D;
    public double lightRainYSize = 1.0D;

    // Light-Rain Biome Visuals
    public Map<String, BiomeVisualProfile> lightRainBiomeVisuals = new LinkedHashMap<>();
    public boolean lightRainBiomeVisualsEnabled = false;

    // Rain Puddles
    public double rainPuddleAfterRainDensity = 1.0D;
    public double rainPuddleAfterRainSpawnSeconds = 1.0D;
    public double rainPuddleDensity = 1.0D;
    public double rainPuddleFadeInSeconds = 1.0D;
    public double rainPuddleFadeOutSeconds = 1.0D;
    public double rainPuddleMaxLifetimeSeconds = 180.0D;
    public double rainPuddleMinLifetimeSeconds = 70.0D;
    public double rainPuddleOpacity = 0.58D;
    public int rainPuddleParticleCap = 64;
    public int rainPuddleScanAttempts = 16;
    public boolean rainPuddlesEnabled = false;
    public double rainPuddleSize = 0.86D;
    public double rainPuddleSpawnRange = 16.0D;

    // Weather Particles
    public boolean weatherDesertWindSoundEnabled = true;
    public double weatherDesertWindSoundVolume = 1.0D;
    public int weatherParticleCap = 3000;
    public boolean weatherParticlesEnabled = false;
    public double weatherParticleWindDirection = 0.0D;
    public boolean weatherVanillaSnowEnabled = true;

    // Weather Snow Particles
    public double weatherSnowDensity = 1.0D;
    public double weatherSnowFallAngle = 0.0D;
    public double weatherSnowOpacity = 1.0D;
    public boolean weatherSnowParticlesEnabled = false;
    public double weatherSnowRandomDrift = 0.0D;
    public double weatherSnowRotationChance = 0.65D;
    public boolean weatherSnowRotationEnabled = true;
    public double weatherSnowRotationSpeed = 1.0D;
    public double weatherSnowRotationVariation = 0.0D;
    public double weatherSnowSize = 1.0D;
    public double weatherSnowSpawnHeight = 24.0D;
    public double weatherSnowSpawnRange = 50.0D;
    public double weatherSnowSpeed = 0.72D;
    public double weatherSnowSwaySpeed = 1.0D;
    public double weatherSnowSwayStrength = 1.0D;
    public double weatherSnowWindStrength = 1.0D;

    // Weather Dust Particles
    public double weatherDustDensity = 1.0D;
    public double weatherDustNightDensity = 1.0D;
    public double weatherDustNightOpacity = 1.0D;
    public double weatherDustNightSize = 1.0D;
    public double weatherDustNightSpeed = 1.0D;
    public double weatherDustNightWindStrength = 1.0D;
    public double weatherDustOpacity = 1.0D;
    public boolean weatherDustParticlesEnabled = false;
    public double weatherDustSize = 1.0D;
    public double weatherDustSpawnRange = 50.0D;
    public double weatherDustSpeed = 1.0D;
    public double weatherDustStormDensityBoost = 0.0D;
    public double weatherDustStormOpacityBoost = 0.0D;
    public double weatherDustStormSizeBoost = 0.0D;
    public double weatherDustStormSpeedBoost = 0.0D;
    public double weatherDustWeatherDensityBoost = 0.0D;
    public double weatherDustWeatherOpacityBoost = 0.0D;
    public double weatherDustWeatherSizeBoost = 0.0D;
    public double weatherDustWeatherSpeedBoost = 0.0D;
    public double weatherDustWeatherWindBoost = 0.0D;
    public double weatherDustWindStrength = 1.0D;

    // Passive Snow
    public List<String> weatherPassiveSnowBiomeIds = new ArrayList<>();
    public double weatherPassiveSnowDensity = 1.0D;
    public double weatherPassiveSnowDirection = 0.0D;
    public boolean weatherPassiveSnowEnabled = false;
    public double weatherPassiveSnowMaxLifetimeSeconds = 18.0D;
    public double weatherPassiveSnowMinLifetimeSeconds = 10.0D;
    public double weatherPassiveSnowOpacity = 1.0D;
    public int weatherPassiveSnowParticleCap = 3000;
    public double weatherPassiveSnowRandomDrift = 0.0D;
    public double weatherPassiveSnowRotationSpeed = 1.0D;
    public double weatherPassiveSnowSize = 1.0D;
    public double weatherPassiveSnowSpawnHeight = 33.0D;
    public double weatherPassiveSnowSpawnRange = 50.0D;
    public double weatherPassiveSnowSpeed = 1.0D;
    public double weatherPassiveSnowSwaySpeed = 1.0D;
    public double weatherPassiveSnowSwayStrength = 1.0D;
    public double weatherPassiveSnowWindStrength = 1.0D;

    // Nether Storm
    public double netherStormBiomeVisualBlend = 1.0D;
    public double netherStormDurationSeconds = 95.0D;
    public boolean netherStormEnabled = false;
    public double netherStormFadeSeconds = 7.0D;
    public Map<String, Integer> netherStormFireDustBiomeColors = new LinkedHashMap<>();
    public int netherStormFireDustColor = 0xFFFFFF;
    public double netherStormFireDustDensity = 1.0D;
    public double netherStormFireDustDirectionDegrees = 0.0D;
    public double netherStormFireDustDirectionRandomness = 0.0D;
    public boolean netherStormFireDustEmissive = false;
    public boolean netherStormFireDustEnabled = true;
    public double netherStormFireDustFadeSeconds = 2.0D;
    public double netherStormFireDustHeightRange = 48.5D;
    public double netherStormFireDustLargeDensity = 1.0D;
    public boolean netherStormFireDustLargeEnabled = true;
    public double netherStormFireDustLargeOpacity = 1.0D;
    public double netherStormFireDustLargeSize = 1.0D;
    public double netherStormFireDustLifetimeSeconds = 6.1D;
    public double netherStormFireDustNearFadeDistance = 16.0D;
    public double netherStormFireDustOpacity = 1.0D;
    public int netherStormFireDustParticleCap = 2050;
    public double netherStormFireDustRotationSpeed = 1.0D;
    public double netherStormFireDustSize = 1.0D;
    public double netherStormFireDustSpawnRange = 66.0D;
    public double netherStormFireDustSpeed = 1.0D;
    public double netherStormFireDustSpeedVariation = 0.0D;
    public double netherStormFireDustVerticalSpeed = 1.0D;
    public double netherStormFireDustWiggleAmplitude = 1.25D;
    public double netherStormFireDustWiggleFrequency = 5.0D;
    public double netherStormMaxSeconds = 900.0D;
    public double netherStormMinSeconds = 360.0D;
    public double netherStormParticleDensity = 1.0D;
    public double netherStormParticleOpacity = 1.0D;
    public boolean netherStormParticlesEnabled = true;
    public double netherStormParticleSize = 1.0D;
    public double netherStormParticleSpawnRange = 50.0D;
    public double netherStormParticleSpeed = 1.0D;
    public double netherStormParticleWindStrength = 1.0D;
    public boolean netherStormSoundEnabled = true;
    public double netherStormSoundVolume = 1.0D;

    // Rain Visuals
    public BiomeVisualProfile defaultNetherStormBiomeVisuals = null;
    public BiomeVisualProfile defaultRainBiomeVisuals = null;
    public BiomeVisualProfile defaultThunderBiomeVisuals = null;
    public double rainBiomeVisualBlend = 1.0D;
    public double rainCloudBlend = 1.0D;
    public int rainCloudColor = 0xFFFFFF;
    public boolean rainCloudsEnabled = true;
    public double rainFogBlend = 1.0D;
    public int rainFogColor = 0xFFFFFF;
    public double rainFogEnd = 1.0D;
    public double rainFogStart = 1.0D;
    public double rainHazeBlend = 1.0D;
    public int rainHazeColor = 0xFFFFFF;
    public double rainSkyBlend = 1.0D;
    public int rainSkyColor = 0xFFFFFF;
    public boolean rainUpperCloudsEnabled = true;
    public double thunderBiomeVisualBlend = 1.0D;
    public double thunderCloudBlend = 1.0D;
    public int thunderCloudColor = 0xFFFFFF;
    public double thunderFogBlend = 1.0D;
    public int thunderFogColor = 0xFFFFFF;
    public double thunderFogEnd = 1.0D;
    public double thunderFogStart = 1.0D;
    public double thunderHazeBlend = 1.0D;
    public int thunderHazeColor = 0xFFFFFF;
    public double thunderSkyBlend = 1.0D;
    public int thunderSkyColor = 0xFFFFFF;

    // Rain Biome Visuals
    public Map<String, BiomeVisualProfile> rainBiomeVisuals = new LinkedHashMap<>();
    public boolean rainBiomeVisualsEnabled = false;

    // Thunder Biome Visuals
    public Map<String, BiomeVisualProfile> thunderBiomeVisuals = new LinkedHashMap<>();
    public boolean thunderBiomeVisualsEnabled = false;

    // Nether-Storm Biome Visuals
    public Map<String, BiomeVisualProfile> netherStormBiomeVisuals = new LinkedHashMap<>();
    public boolean netherStormBiomeVisualsEnabled = false;

    // Lightning Flash
    public int lightningFlashColor = 0xFFFFFF;
    public boolean lightningFlashDoubleEnabled = true;
    public boolean lightningFlashEnabled = false;
    public double lightningFlashFadeDurationSeconds = 1.0D;
    public double lightningFlashFirstDurationSeconds = 0.26D;
    public double lightningFlashIntensity = 1.0D;
    public double lightningFlashSecondDelaySeconds = 0.38D;
    public double lightningFlashSecondStrength = 1.0D;
    public double lightningFlashTriggerRange = 16.0D;

    // Rainbow
    public double rainbowAlpha = 1.0D;
    public boolean rainbowBiomeAllowlist = false;
    public List<String> rainbowBiomes = new ArrayList<>();
    public double rainbowDistance = 288.0D;
    public double rainbowDoubleAlpha = 1.0D;
    public boolean rainbowDoubleEnabled = true;
    public int rainbowDurationTicks = 6100;
    public boolean rainbowEnabled = false;
    public double rainbowFadeTicks = 610.0D;
    public double rainbowHeight = 36.0D;
    public double rainbowMinSkyLight = 8.0D;
    public double rainbowNearFadeDistance = 128.0D;
    public double rainbowRadius = 99.0D;
    public double rainbowRainThreshold = 0.0D;
    public int rainbowSegments = 72;
    public double rainbowThickness = 17.0D;

    // Aurora
    public double auroraBands = 4.0D;
    public double auroraBottomBrightness = 1.0D;
    public double auroraBottomHue = 0.0D;
    public double auroraBottomSaturation = 1.0D;
    public boolean auroraColdBiomesOnly = false;
    public double auroraCurtainHeight = 39.0D;
    public double auroraDetail = 126.0D;
    public double auroraDirection = 0.0D;
    public double auroraDriftSpeed = 0.25D;
    public double auroraElevation = 45.0D;
    public boolean auroraEnabled = false;
    public double auroraFrequency = 2.5D;
    public double auroraIntensity = 1.0D;
    public double auroraMiddleBrightness = 1.0D;
    public double auroraMiddleHue = 0.0D;
    public double auroraMiddleSaturation = 1.0D;
    public double auroraSpread = 100.0D;
    public double auroraTopBrightness = 1.0D;
    public double auroraTopHue = 0.0D;
    public double auroraTopSaturation = 1.0D;
    public double auroraWaveAmplitude = 14.0D;
    public double auroraWaveFrequency = 3.6D;
    public double auroraWaveSpeed = 1.0D;
    public double auroraWidth = 108.0D;

    // Wet Weather
    public double wetWeatherBloomBoost = 0.0D;
    public boolean wetWeatherEnabled = false;
    public double wetWeatherSpecularBoost = 0.0D;

    // Depth of Field
    public boolean depthOfFieldAutoFocus = false;
    public boolean depthOfFieldBlurWithoutTarget = false;
    public boolean depthOfFieldEnabled = false;
    public double depthOfFieldFadeTicks = 30.0D;
    public double depthOfFieldFocusDistance = 48.5D;
    public double depthOfFieldFocusRange = 16.0D;
    public double depthOfFieldIntensity = 1.0D;
    public double depthOfFieldMaxBlur = 7.25D;
    public int depthOfFieldSamples = 20;

    // Vignette
    public int vignetteColor = 0xFFFFFF;
    public double vignetteDarknessResponse = 0.5D;
    public boolean vignetteEnabled = false;
    public double vignetteIntensity = 1.0D;
    public double vignetteOffsetX = 0.0D;
    public double vignetteOffsetY = 0.0D;
    public boolean vignettePreserveWorldBorder = false;
    public double vignetteRadius = 0.75D;
    public double vignetteRoundness = 0.5D;
    public double vignetteSoftness = 0.76D;

    // Camera Noise
    public double cameraNoiseColor = 0.5D;
    public boolean cameraNoiseEnabled = false;
    public double cameraNoiseIntensity = 1.0D;
    public double cameraNoiseSize = 1.0D;
    public double cameraNoiseSpeed = 1.0D;

    // Camera Shake
    public CameraShakeSettings cameraShake = new CameraShakeSettings();

    // Low-Light Desaturation
    public boolean lowLightDesaturationAffectSky = false;
    public double lowLightDesaturationCurve = 2.1D;
    public boolean lowLightDesaturationEnabled = false;
    public double lowLightDesaturationFull = 0.38D;
    public double lowLightDesaturationStart = 1.0D;
    public double lowLightDesaturationStrength = 1.0D;
    public double lowLightSaturationFloor = 0.5D;

    // Adaptive Palette
    public double adaptivePaletteAdaptSpeed = 1.0D;
    public int adaptivePaletteColors = 0xFFFFFF;
    public double adaptivePaletteDither = 0.5D;
    public double adaptivePaletteDitherScale = 1.0D;
    public int adaptivePaletteDitherStyle = 0;
    public boolean adaptivePaletteEnabled = false;
    public boolean adaptivePaletteLocked = false;
    public double adaptivePaletteStability = 0.5D;
    public double adaptivePaletteUpdateRate = 1.0D;

    // Motion Blur
    public double motionBlurCameraScale = 1.0D;
    public boolean motionBlurEnabled = false;
    public double motionBlurMaxRadius = 12.5D;
    public int motionBlurSamples = 9;
    public double motionBlurStrength = 1.0D;

    // Color Grading
    public Map<String, ColorGradeProfile> biomeColorGrades = new LinkedHashMap<>();
    public boolean colorGradingEnabled = false;
    public double contrast = 1.0D;
    public ColorGradeProfile defaultColorGrade = null;
    public double endSaturation = 1.0D;
    public double endWarmth = 0.0D;
    public double gain = 1.0D;
    public double lift = 0.0D;
    public double netherSaturation = 1.0D;
    public double netherWarmth = 0.0D;
    public double overworldSaturation = 1.0D;
    public double overworldWarmth = 0.0D;
    public double saturation = 1.0D;
    public boolean useDimensionTweaks = false;
    public double vibrance = 0.0D;
    public double warmth = 0.0D;

    // Grass Wind Sounds
    public int grassAmbientWindSoundChance = 1000;
    public boolean grassAmbientWindSoundsEnabled = false;
    public double grassAmbientWindSoundVolume = 1.0D;

    // Deep Dark Sounds
    public boolean deepDarkAmbientSoundEnabled = false;
    public double deepDarkAmbientSoundFadeInSeconds = 0.0D;
    public double deepDarkAmbientSoundFadeOutSeconds = 0.0D;
    public double deepDarkAmbientSoundVolume = 1.0D;

    // Firefly Sounds
    public int fireflyBushAmbientSoundChance = 2000;
    public double fireflyBushAmbientSoundPitchRandom = 0.25D;
    public boolean fireflyBushAmbientSoundsEnabled = false;
    public double fireflyBushAmbientSoundVolume = 1.0D;
    public int fireflyParticleAmbientSoundChance = 2000;
    public int fireflyParticleAmbientSoundCooldownTicks = 200;
    public double fireflyParticleAmbientSoundPitchRandom = 0.25D;
    public boolean fireflyParticleAmbientSoundsEnabled = false;
    public double fireflyParticleAmbientSoundVolume = 1.0D;

    // Cicada Sounds
    public int cicadaAmbientSoundChance = 2000;
    public int cicadaAmbientSoundCooldownTicks = 600;
    public double cicadaAmbientSoundPitchRandom = 0.25D;
    public boolean cicadaAmbientSoundsEnabled = false;
    public double cicadaAmbientSoundVolume = 1.0D;

    // Bedrock Jump Sounds
    public int bedrockJumpSoundsCooldownTicks = 20;
    public boolean bedrockJumpSoundsEnabled = false;
    public boolean bedrockJumpSoundsJumpEnabled = true;
    public double bedrockJumpSoundsJumpVolume = 1.0D;
    public boolean bedrockJumpSoundsLandEnabled = true;
    public double bedrockJumpSoundsLandMinVelocity = 1.0D;
    public double bedrockJumpSoundsLandVolume = 1.0D;
    public double bedrockJumpSoundsMasterVolume = 1.0D;
    public double bedrockJumpSoundsPitch = 1.0D;
    public double bedrockJumpSoundsPitchRandom = 1.0D;

    /**
     * Field initialisers, then the "effects" section of the bundled Shine Default preset laid over
     * them, sanitized. Each call returns a fresh instance the caller may change.
     */
    public static ExperimentalConfig defaults() {
        ExperimentalConfig config = new ExperimentalConfig();
        try {
            JsonObject baseline = ShineDefaultBaseline.experimentalSettings();
            if (baseline != null && !baseline.entrySet().isEmpty()) {
                JsonObject merged = GSON.toJsonTree(config).getAsJsonObject();
                for (Map.Entry<String, com.google.gson.JsonElement> entry : baseline.entrySet()) {
                    merged.add(entry.getKey(), entry.getValue());
                }
                ExperimentalConfig loaded = GSON.fromJson(merged, ExperimentalConfig.class);
                if (loaded != null) {
                    config = loaded;
                }
            }
        } catch (Exception exception) {
            BloomMod.LOGGER.error("Failed to read Shine effects defaults from the canonical Shine Default baseline.", exception);
        }
        return config.sanitized();
    }

    public static boolean isDefaultGroundMistWetBiome(String biomeId) {
        return biomeId != null && DEFAULT_GROUND_MIST_WET_BIOMES.contains(biomeId.trim().toLowerCase(Locale.ROOT));
    }

    /** Deep copy: lists, maps and profiles are new objects. */
    public ExperimentalConfig copy() {
        ExperimentalConfig c = new ExperimentalConfig();
        c.adaptivePaletteAdaptSpeed = this.adaptivePaletteAdaptSpeed;
        c.adaptivePaletteColors = this.adaptivePaletteColors;
        c.adaptivePaletteDither = this.adaptivePaletteDither;
        c.adaptivePaletteDitherScale = this.adaptivePaletteDitherScale;
        c.adaptivePaletteDitherStyle = this.adaptivePaletteDitherStyle;
        c.adaptivePaletteEnabled = this.adaptivePaletteEnabled;
        c.adaptivePaletteLocked = this.adaptivePaletteLocked;
        c.adaptivePaletteStability = this.adaptivePaletteStability;
        c.adaptivePaletteUpdateRate = this.adaptivePaletteUpdateRate;
        c.algaeFlecksBiomes = copyProfileMap(this.algaeFlecksBiomes, LilyPadLitterBiomeProfile::copy);
        c.algaeFlecksDensity = this.algaeFlecksDensity;
        c.algaeFlecksDisturbanceRadius = this.algaeFlecksDisturbanceRadius;
        c.algaeFlecksDisturbanceStrength = this.algaeFlecksDisturbanceStrength;
        c.algaeFlecksEdgeSoftness = this.algaeFlecksEdgeSoftness;
        c.algaeFlecksEnabled = this.algaeFlecksEnabled;
        c.algaeFlecksNoiseScale = this.algaeFlecksNoiseScale;
        c.algaeFlecksOpacity = this.algaeFlecksOpacity;
        c.algaeFlecksPatchCap = this.algaeFlecksPatchCap;
        c.algaeFlecksPatchSize = this.algaeFlecksPatchSize;
        c.algaeFlecksScanAttempts = this.algaeFlecksScanAttempts;
        c.algaeFlecksSpawnRange = this.algaeFlecksSpawnRange;
        c.algaeFlecksWaterFriction = this.algaeFlecksWaterFriction;
        c.amethystSparkleAnimationSpeed = this.amethystSparkleAnimationSpeed;
        c.amethystSparkleDensity = this.amethystSparkleDensity;
        c.amethystSparkleEmissive = this.amethystSparkleEmissive;
        c.amethystSparkleEnabled = this.amethystSparkleEnabled;
        c.amethystSparkleOpacity = this.amethystSparkleOpacity;
        c.amethystSparkleParticleCap = this.amethystSparkleParticleCap;
        c.amethystSparklePositionRandomness = this.amethystSparklePositionRandomness;
        c.amethystSparkleSize = this.amethystSparkleSize;
        c.amethystSparkleSpawnRange = this.amethystSparkleSpawnRange;
        c.auroraBands = this.auroraBands;
        c.auroraBottomBrightness = this.auroraBottomBrightness;
        c.auroraBottomHue = this.auroraBottomHue;
        c.auroraBottomSaturation = this.auroraBottomSaturation;
        c.auroraColdBiomesOnly = this.auroraColdBiomesOnly;
        c.auroraCurtainHeight = this.auroraCurtainHeight;
        c.auroraDetail = this.auroraDetail;
        c.auroraDirection = this.auroraDirection;
        c.auroraDriftSpeed = this.auroraDriftSpeed;
        c.auroraElevation = this.auroraElevation;
        c.auroraEnabled = this.auroraEnabled;
        c.auroraFrequency = this.auroraFrequency;
        c.auroraIntensity = this.auroraIntensity;
        c.auroraMiddleBrightness = this.auroraMiddleBrightness;
        c.auroraMiddleHue = this.auroraMiddleHue;
        c.auroraMiddleSaturation = this.auroraMiddleSaturation;
        c.auroraSpread = this.auroraSpread;
        c.auroraTopBrightness = this.auroraTopBrightness;
        c.auroraTopHue = this.auroraTopHue;
        c.auroraTopSaturation = this.auroraTopSaturation;
        c.auroraWaveAmplitude = this.auroraWaveAmplitude;
        c.auroraWaveFrequency = this.auroraWaveFrequency;
        c.auroraWaveSpeed = this.auroraWaveSpeed;
        c.auroraWidth = this.auroraWidth;
        c.beachPebbleLitterBeachBiomesOnly = this.beachPebbleLitterBeachBiomesOnly;
        c.beachPebbleLitterContactVolume = this.beachPebbleLitterContactVolume;
        c.beachPebbleLitterDensity = this.beachPebbleLitterDensity;
        c.beachPebbleLitterEnabled = this.beachPebbleLitterEnabled;
        c.beachPebbleLitterFallSpeed = this.beachPebbleLitterFallSpeed;
        c.beachPebbleLitterFriction = this.beachPebbleLitterFriction;
        c.beachPebbleLitterParticleCap = this.beachPebbleLitterParticleCap;
        c.beachPebbleLitterPileChance = this.beachPebbleLitterPileChance;
        c.beachPebbleLitterPileCount = this.beachPebbleLitterPileCount;
        c.beachPebbleLitterPileHeight = this.beachPebbleLitterPileHeight;
        c.beachPebbleLitterPileRadius = this.beachPebbleLitterPileRadius;
        c.beachPebbleLitterPushStrength = this.beachPebbleLitterPushStrength;
        c.beachPebbleLitterReactionRadius = this.beachPebbleLitterReactionRadius;
        c.beachPebbleLitterRotationFriction = this.beachPebbleLitterRotationFriction;
        c.beachPebbleLitterScanAttempts = this.beachPebbleLitterScanAttempts;
        c.beachPebbleLitterSize = this.beachPebbleLitterSize;
        c.beachPebbleLitterSpawnRange = this.beachPebbleLitterSpawnRange;
        c.bedrockJumpSoundsCooldownTicks = this.bedrockJumpSoundsCooldownTicks;
        c.bedrockJumpSoundsEnabled = this.bedrockJumpSoundsEnabled;
        c.bedrockJumpSoundsJumpEnabled = this.bedrockJumpSoundsJumpEnabled;
        c.bedrockJumpSoundsJumpVolume = this.bedrockJumpSoundsJumpVolume;
        c.bedrockJumpSoundsLandEnabled = this.bedrockJumpSoundsLandEnabled;
        c.bedrockJumpSoundsLandMinVelocity = this.bedrockJumpSoundsLandMinVelocity;
        c.bedrockJumpSoundsLandVolume = this.bedrockJumpSoundsLandVolume;
        c.bedrockJumpSoundsMasterVolume = this.bedrockJumpSoundsMasterVolume;
        c.bedrockJumpSoundsPitch = this.bedrockJumpSoundsPitch;
        c.bedrockJumpSoundsPitchRandom = this.bedrockJumpSoundsPitchRandom;
        c.biomeColorGrades = copyProfileMap(this.biomeColorGrades, ColorGradeProfile::copy);
        c.biomeColorNoiseCoarseAmount = this.biomeColorNoiseCoarseAmount;
        c.biomeColorNoiseCoarseScale = this.biomeColorNoiseCoarseScale;
        c.biomeColorNoiseContrast = this.biomeColorNoiseContrast;
        c.biomeColorNoiseDarkBias = this.biomeColorNoiseDarkBias;
        c.biomeColorNoiseDryFoliageAmount = this.biomeColorNoiseDryFoliageAmount;
        c.biomeColorNoiseDryFoliageEnabled = this.biomeColorNoiseDryFoliageEnabled;
        c.biomeColorNoiseEnabled = this.biomeColorNoiseEnabled;
        c.biomeColorNoiseFineAmount = this.biomeColorNoiseFineAmount;
        c.biomeColorNoiseFineScale = this.biomeColorNoiseFineScale;
        c.biomeColorNoiseFoliageAmount = this.biomeColorNoiseFoliageAmount;
        c.biomeColorNoiseFoliageEnabled = this.biomeColorNoiseFoliageEnabled;
        c.biomeColorNoiseGrassAmount = this.biomeColorNoiseGrassAmount;
        c.biomeColorNoiseGrassEnabled = this.biomeColorNoiseGrassEnabled;
        c.biomeColorNoisePatchCoverage = this.biomeColorNoisePatchCoverage;
        c.biomeColorNoisePatchMaxSize = this.biomeColorNoisePatchMaxSize;
        c.biomeColorNoisePatchMinSize = this.biomeColorNoisePatchMinSize;
        c.biomeColorNoisePatchRoughness = this.biomeColorNoisePatchRoughness;
        c.biomeColorNoisePatchStrength = this.biomeColorNoisePatchStrength;
        c.biomeColorNoiseStrength = this.biomeColorNoiseStrength;
        c.biomeColorNoiseWaterAmount = this.biomeColorNoiseWaterAmount;
        c.biomeColorNoiseWaterEnabled = this.biomeColorNoiseWaterEnabled;
        c.biomeColorNoiseWaterScaleMultiplier = this.biomeColorNoiseWaterScaleMultiplier;
        c.biomeColors = copyProfileMap(this.biomeColors, BiomeColorProfile::copy);
        c.biomeColorsEnabled = this.biomeColorsEnabled;
        c.biomeFogBlend = this.biomeFogBlend;
        c.biomeFogColorBias = this.biomeFogColorBias;
        c.biomeFogDensity = this.biomeFogDensity;
        c.biomeFogEnabled = this.biomeFogEnabled;
        c.biomeFogEnd = this.biomeFogEnd;
        c.biomeFogStart = this.biomeFogStart;
        c.biomeTransitionSpeed = this.biomeTransitionSpeed;
        c.biomeVisuals = copyProfileMap(this.biomeVisuals, BiomeVisualProfile::copy);
        c.blockMotionBlocks = copyProfileMap(this.blockMotionBlocks, BlockMotionProfile::copy);
        c.blockMotionEnabled = this.blockMotionEnabled;
        c.blockSideRainBlocks = this.blockSideRainBlocks == null ? null : new ArrayList<>(this.blockSideRainBlocks);
        c.blockSideRainContinueConnected = this.blockSideRainContinueConnected;
        c.blockSideRainDensity = this.blockSideRainDensity;
        c.blockSideRainDetachAtBottom = this.blockSideRainDetachAtBottom;
        c.blockSideRainEnabled = this.blockSideRainEnabled;
        c.blockSideRainFadeInSeconds = this.blockSideRainFadeInSeconds;
        c.blockSideRainFadeOutSeconds = this.blockSideRainFadeOutSeconds;
        c.blockSideRainLightRain = this.blockSideRainLightRain;
        c.blockSideRainMaxSpeed = this.blockSideRainMaxSpeed;
        c.blockSideRainMinSpeed = this.blockSideRainMinSpeed;
        c.blockSideRainOpacityMultiplier = this.blockSideRainOpacityMultiplier;
        c.blockSideRainParticleCap = this.blockSideRainParticleCap;
        c.blockSideRainRange = this.blockSideRainRange;
        c.blockSideRainSizeMultiplier = this.blockSideRainSizeMultiplier;
        c.blockSideRainStandardWeather = this.blockSideRainStandardWeather;
        c.boatSideWaveTrailAmplitude = this.boatSideWaveTrailAmplitude;
        c.boatSideWaveTrailDistance = this.boatSideWaveTrailDistance;
        c.boatSideWaveTrailFrequency = this.boatSideWaveTrailFrequency;
        c.boatSideWaveTrailLifetimeSeconds = this.boatSideWaveTrailLifetimeSeconds;
        c.boatSideWaveTrailOpacity = this.boatSideWaveTrailOpacity;
        c.boatSideWaveTrailsEnabled = this.boatSideWaveTrailsEnabled;
        c.boatSideWaveTrailWidth = this.boatSideWaveTrailWidth;
        c.boatTrailSplashAnimationSpeed = this.boatTrailSplashAnimationSpeed;
        c.boatTrailSplashDrag = this.boatTrailSplashDrag;
        c.boatTrailSplashesEnabled = this.boatTrailSplashesEnabled;
        c.boatTrailSplashFoamDensity = this.boatTrailSplashFoamDensity;
        c.boatTrailSplashFollowStrength = this.boatTrailSplashFollowStrength;
        c.boatTrailSplashGravity = this.boatTrailSplashGravity;
        c.boatTrailSplashHullSpread = this.boatTrailSplashHullSpread;
        c.boatTrailSplashLift = this.boatTrailSplashLift;
        c.boatTrailSplashOpacity = this.boatTrailSplashOpacity;
        c.boatTrailSplashOutwardDensity = this.boatTrailSplashOutwardDensity;
        c.boatTrailSplashOutwardSpeed = this.boatTrailSplashOutwardSpeed;
        c.boatTrailSplashParticleCap = this.boatTrailSplashParticleCap;
        c.boatTrailSplashSize = this.boatTrailSplashSize;
        c.boatTrailSplashSpawnRate = this.boatTrailSplashSpawnRate;
        c.boatTrailSplashSpeedThreshold = this.boatTrailSplashSpeedThreshold;
        c.boatTrailSplashTrailLength = this.boatTrailSplashTrailLength;
        c.branchLitterContactVolume = this.branchLitterContactVolume;
        c.branchLitterDensity = this.branchLitterDensity;
        c.branchLitterEnabled = this.branchLitterEnabled;
        c.branchLitterFallSpeed = this.branchLitterFallSpeed;
        c.branchLitterFriction = this.branchLitterFriction;
        c.branchLitterParticleCap = this.branchLitterParticleCap;
        c.branchLitterPileChance = this.branchLitterPileChance;
        c.branchLitterPileCount = this.branchLitterPileCount;
        c.branchLitterPileHeight = this.branchLitterPileHeight;
        c.branchLitterPileRadius = this.branchLitterPileRadius;
        c.branchLitterPushStrength = this.branchLitterPushStrength;
        c.branchLitterReactionRadius = this.branchLitterReactionRadius;
        c.branchLitterRotationFriction = this.branchLitterRotationFriction;
        c.branchLitterScanAttempts = this.branchLitterScanAttempts;
        c.branchLitterSize = this.branchLitterSize;
        c.branchLitterSpawnRange = this.branchLitterSpawnRange;
        c.branchLitterWaterFriction = this.branchLitterWaterFriction;
        c.cameraNoiseColor = this.cameraNoiseColor;
        c.cameraNoiseEnabled = this.cameraNoiseEnabled;
        c.cameraNoiseIntensity = this.cameraNoiseIntensity;
        c.cameraNoiseSize = this.cameraNoiseSize;
        c.cameraNoiseSpeed = this.cameraNoiseSpeed;
        c.cameraShake = this.cameraShake == null ? null : this.cameraShake.copy();
        c.canopyShadeBlockLightRelief = this.canopyShadeBlockLightRelief;
        c.canopyShadeEnabled = this.canopyShadeEnabled;
        c.canopyShadeResponse = this.canopyShadeResponse;
        c.canopyShadeStartSkyLight = this.canopyShadeStartSkyLight;
        c.canopyShadeStrength = this.canopyShadeStrength;
        c.caveDustBrightness = this.caveDustBrightness;
        c.caveDustDensity = this.caveDustDensity;
        c.caveDustDirectionDegrees = this.caveDustDirectionDegrees;
        c.caveDustEnabled = this.caveDustEnabled;
        c.caveDustHeightSpread = this.caveDustHeightSpread;
        c.caveDustMaxLifetimeSeconds = this.caveDustMaxLifetimeSeconds;
        c.caveDustMaxSkyLight = this.caveDustMaxSkyLight;
        c.caveDustMinLifetimeSeconds = this.caveDustMinLifetimeSeconds;
        c.caveDustOpacity = this.caveDustOpacity;
        c.caveDustParticleCap = this.caveDustParticleCap;
        c.caveDustRandomness = this.caveDustRandomness;
        c.caveDustSize = this.caveDustSize;
        c.caveDustSpawnRange = this.caveDustSpawnRange;
        c.caveDustSpeed = this.caveDustSpeed;
        c.caveDustWarmth = this.caveDustWarmth;
        c.chromaticRefractionBiomeIds = this.chromaticRefractionBiomeIds == null ? null : new ArrayList<>(this.chromaticRefractionBiomeIds);
        c.chromaticRefractionBlend = this.chromaticRefractionBlend;
        c.chromaticRefractionCameraAnchor = this.chromaticRefractionCameraAnchor;
        c.chromaticRefractionCrestsEnabled = this.chromaticRefractionCrestsEnabled;
        c.chromaticRefractionCrestSeparation = this.chromaticRefractionCrestSeparation;
        c.chromaticRefractionCrestSoftness = this.chromaticRefractionCrestSoftness;
        c.chromaticRefractionCrestThreshold = this.chromaticRefractionCrestThreshold;
        c.chromaticRefractionDetail = this.chromaticRefractionDetail;
        c.chromaticRefractionEnabled = this.chromaticRefractionEnabled;
        c.chromaticRefractionEndFlashBlendMultiplier = this.chromaticRefractionEndFlashBlendMultiplier;
        c.chromaticRefractionEndFlashBoostEnabled = this.chromaticRefractionEndFlashBoostEnabled;
        c.chromaticRefractionEndFlashSeparationMultiplier = this.chromaticRefractionEndFlashSeparationMultiplier;
        c.chromaticRefractionEndFlashStrengthMultiplier = this.chromaticRefractionEndFlashStrengthMultiplier;
        c.chromaticRefractionHorizontal = this.chromaticRefractionHorizontal;
        c.chromaticRefractionLensEnabled = this.chromaticRefractionLensEnabled;
        c.chromaticRefractionLensScale = this.chromaticRefractionLensScale;
        c.chromaticRefractionLensStrength = this.chromaticRefractionLensStrength;
        c.chromaticRefractionMaxDistance = this.chromaticRefractionMaxDistance;
        c.chromaticRefractionScale = this.chromaticRefractionScale;
        c.chromaticRefractionScintillationEnabled = this.chromaticRefractionScintillationEnabled;
        c.chromaticRefractionScintillationSpeed = this.chromaticRefractionScintillationSpeed;
        c.chromaticRefractionScintillationStrength = this.chromaticRefractionScintillationStrength;
        c.chromaticRefractionSeparation = this.chromaticRefractionSeparation;
        c.chromaticRefractionSpeed = this.chromaticRefractionSpeed;
        c.chromaticRefractionStartDistance = this.chromaticRefractionStartDistance;
        c.chromaticRefractionStrength = this.chromaticRefractionStrength;
        c.chunksFadeCurve = this.chunksFadeCurve;
        c.chunksFadeEnabled = this.chunksFadeEnabled;
        c.chunksFadeSeconds = this.chunksFadeSeconds;
        c.chunksFadeStartVisibility = this.chunksFadeStartVisibility;
        c.cicadaAmbientSoundChance = this.cicadaAmbientSoundChance;
        c.cicadaAmbientSoundCooldownTicks = this.cicadaAmbientSoundCooldownTicks;
        c.cicadaAmbientSoundPitchRandom = this.cicadaAmbientSoundPitchRandom;
        c.cicadaAmbientSoundsEnabled = this.cicadaAmbientSoundsEnabled;
        c.cicadaAmbientSoundVolume = this.cicadaAmbientSoundVolume;
        c.cloudFade = this.cloudFade;
        c.cloudFogMix = this.cloudFogMix;
        c.cloudHeight = this.cloudHeight;
        c.cloudLayerEnabled = this.cloudLayerEnabled;
        c.cloudLayerHeight = this.cloudLayerHeight;
        c.cloudNightColorDarkening = this.cloudNightColorDarkening;
        c.cloudNightDarkening = this.cloudNightDarkening;
        c.cloudOpacity = this.cloudOpacity;
        c.cloudRenderDistanceScale = this.cloudRenderDistanceScale;
        c.cloudRenderNight = this.cloudRenderNight;
        c.cloudScale = this.cloudScale;
        c.cloudSecondLayerEnabled = this.cloudSecondLayerEnabled;
        c.cloudSecondLayerHeight = this.cloudSecondLayerHeight;
        c.cloudSecondLayerOpacity = this.cloudSecondLayerOpacity;
        c.cloudSecondLayerScale = this.cloudSecondLayerScale;
        c.cloudSecondLayerSeed = this.cloudSecondLayerSeed;
        c.cloudSecondLayerSpeed = this.cloudSecondLayerSpeed;
        c.cloudSecondLayerStyle = this.cloudSecondLayerStyle;
        c.cloudSecondLayerThickness = this.cloudSecondLayerThickness;
        c.cloudSpeed = this.cloudSpeed;
        c.cloudStyle = this.cloudStyle;
        c.cloudThirdLayerEnabled = this.cloudThirdLayerEnabled;
        c.cloudThirdLayerHeight = this.cloudThirdLayerHeight;
        c.cloudThirdLayerOpacity = this.cloudThirdLayerOpacity;
        c.cloudThirdLayerScale = this.cloudThirdLayerScale;
        c.cloudThirdLayerSeed = this.cloudThirdLayerSeed;
        c.cloudThirdLayerSpeed = this.cloudThirdLayerSpeed;
        c.cloudThirdLayerStyle = this.cloudThirdLayerStyle;
        c.cloudThirdLayerThickness = this.cloudThirdLayerThickness;
        c.cloudTopFade = this.cloudTopFade;
        c.cloudTwilightStrength = this.cloudTwilightStrength;
        c.cloudVanillaShading = this.cloudVanillaShading;
        c.cloudVeilContrast = this.cloudVeilContrast;
        c.cloudVeilCoverage = this.cloudVeilCoverage;
        c.cloudVeilDepth = this.cloudVeilDepth;
        c.cloudVeilEnabled = this.cloudVeilEnabled;
        c.cloudVeilHeightOffset = this.cloudVeilHeightOffset;
        c.cloudVeilNightOnly = this.cloudVeilNightOnly;
        c.cloudVeilOpacity = this.cloudVeilOpacity;
        c.cloudVeilRenderNight = this.cloudVeilRenderNight;
        c.cloudVeilScale = this.cloudVeilScale;
        c.cloudVeilSeed = this.cloudVeilSeed;
        c.cloudVeilSoftness = this.cloudVeilSoftness;
        c.cloudVeilSpeed = this.cloudVeilSpeed;
        c.coldRefractionBiomeIds = this.coldRefractionBiomeIds == null ? null : new ArrayList<>(this.coldRefractionBiomeIds);
        c.coldRefractionBlend = this.coldRefractionBlend;
        c.coldRefractionCameraAnchor = this.coldRefractionCameraAnchor;
        c.coldRefractionDetail = this.coldRefractionDetail;
        c.coldRefractionEnabled = this.coldRefractionEnabled;
        c.coldRefractionHorizontal = this.coldRefractionHorizontal;
        c.coldRefractionMaxDistance = this.coldRefractionMaxDistance;
        c.coldRefractionNightMultiplier = this.coldRefractionNightMultiplier;
        c.coldRefractionScale = this.coldRefractionScale;
        c.coldRefractionSharpness = this.coldRefractionSharpness;
        c.coldRefractionSnowMultiplier = this.coldRefractionSnowMultiplier;
        c.coldRefractionSpeed = this.coldRefractionSpeed;
        c.coldRefractionStartDistance = this.coldRefractionStartDistance;
        c.coldRefractionStrength = this.coldRefractionStrength;
        c.colorGradingEnabled = this.colorGradingEnabled;
        c.contrast = this.contrast;
        c.customLogoStarMix = this.customLogoStarMix;
        c.customParticlesEnabled = this.customParticlesEnabled;
        c.customPlanetHue = this.customPlanetHue;
        c.customPlanetHueSpread = this.customPlanetHueSpread;
        c.customPlanetMaxSize = this.customPlanetMaxSize;
        c.customPlanetMix = this.customPlanetMix;
        c.customRainClearingAngle = this.customRainClearingAngle;
        c.customRainClearingDensity = this.customRainClearingDensity;
        c.customRainClearingDirection = this.customRainClearingDirection;
        c.customRainClearingDurationSeconds = this.customRainClearingDurationSeconds;
        c.customRainClearingEnabled = this.customRainClearingEnabled;
        c.customRainClearingGustFrequency = this.customRainClearingGustFrequency;
        c.customRainClearingGustSpeed = this.customRainClearingGustSpeed;
        c.customRainClearingMovementBoost = this.customRainClearingMovementBoost;
        c.customRainClearingOpacity = this.customRainClearingOpacity;
        c.customRainClearingParticleCap = this.customRainClearingParticleCap;
        c.customRainClearingSoundEnabled = this.customRainClearingSoundEnabled;
        c.customRainClearingSoundFrequency = this.customRainClearingSoundFrequency;
        c.customRainClearingSoundVolume = this.customRainClearingSoundVolume;
        c.customRainClearingSpawnRange = this.customRainClearingSpawnRange;
        c.customRainClearingSpeed = this.customRainClearingSpeed;
        c.customRainClearingSurfaceSplashCap = this.customRainClearingSurfaceSplashCap;
        c.customRainClearingSurfaceSplashDensity = this.customRainClearingSurfaceSplashDensity;
        c.customRainClearingSurfaceSplashes = this.customRainClearingSurfaceSplashes;
        c.customRainClearingSurfaceSplashOpacity = this.customRainClearingSurfaceSplashOpacity;
        c.customRainClearingSurfaceSplashRange = this.customRainClearingSurfaceSplashRange;
        c.customRainClearingSurfaceSplashSize = this.customRainClearingSurfaceSplashSize;
        c.customRainClearingSurfaceSplashSpeed = this.customRainClearingSurfaceSplashSpeed;
        c.customRainClearingWindStrength = this.customRainClearingWindStrength;
        c.customRainClearingWindVariation = this.customRainClearingWindVariation;
        c.customRainClearingXSize = this.customRainClearingXSize;
        c.customRainClearingYSize = this.customRainClearingYSize;
        c.customRainDensity = this.customRainDensity;
        c.customRainParticleCap = this.customRainParticleCap;
        c.customRainSpawnRange = this.customRainSpawnRange;
        c.customRainStormDensity = this.customRainStormDensity;
        c.customRainSurfaceSplashCap = this.customRainSurfaceSplashCap;
        c.customRainSurfaceSplashDensity = this.customRainSurfaceSplashDensity;
        c.customRainSurfaceSplashRange = this.customRainSurfaceSplashRange;
        c.customRainThunderProfile = this.customRainThunderProfile == null ? null : this.customRainThunderProfile.copy();
        c.customStarAmount = this.customStarAmount;
        c.customStarBrightness = this.customStarBrightness;
        c.customStarMaxSize = this.customStarMaxSize;
        c.customStarMinSize = this.customStarMinSize;
        c.customStarsEnabled = this.customStarsEnabled;
        c.customStarTwinkle = this.customStarTwinkle;
        c.dayStarAmount = this.dayStarAmount;
        c.dayStarBrightness = this.dayStarBrightness;
        c.dayStars = this.dayStars;
        c.dayStarSize = this.dayStarSize;
        c.dayStarTwinkle = this.dayStarTwinkle;
        c.deepDarkAmbientSoundEnabled = this.deepDarkAmbientSoundEnabled;
        c.deepDarkAmbientSoundFadeInSeconds = this.deepDarkAmbientSoundFadeInSeconds;
        c.deepDarkAmbientSoundFadeOutSeconds = this.deepDarkAmbientSoundFadeOutSeconds;
        c.deepDarkAmbientSoundVolume = this.deepDarkAmbientSoundVolume;
        c.defaultBiomeColors = this.defaultBiomeColors == null ? null : this.defaultBiomeColors.copy();
        c.defaultBiomeVisuals = this.defaultBiomeVisuals == null ? null : this.defaultBiomeVisuals.copy();
        c.defaultColorGrade = this.defaultColorGrade == null ? null : this.defaultColorGrade.copy();
        c.defaultLightRainBiomeVisuals = this.defaultLightRainBiomeVisuals == null ? null : this.defaultLightRainBiomeVisuals.copy();
        c.defaultNetherStormBiomeVisuals = this.defaultNetherStormBiomeVisuals == null ? null : this.defaultNetherStormBiomeVisuals.copy();
        c.defaultRainBiomeVisuals = this.defaultRainBiomeVisuals == null ? null : this.defaultRainBiomeVisuals.copy();
        c.defaultThunderBiomeVisuals = this.defaultThunderBiomeVisuals == null ? null : this.defaultThunderBiomeVisuals.copy();
        c.depthOfFieldAutoFocus = this.depthOfFieldAutoFocus;
        c.depthOfFieldBlurWithoutTarget = this.depthOfFieldBlurWithoutTarget;
        c.depthOfFieldEnabled = this.depthOfFieldEnabled;
        c.depthOfFieldFadeTicks = this.depthOfFieldFadeTicks;
        c.depthOfFieldFocusDistance = this.depthOfFieldFocusDistance;
        c.depthOfFieldFocusRange = this.depthOfFieldFocusRange;
        c.depthOfFieldIntensity = this.depthOfFieldIntensity;
        c.depthOfFieldMaxBlur = this.depthOfFieldMaxBlur;
        c.depthOfFieldSamples = this.depthOfFieldSamples;
        c.desertDustAnimationSpeed = this.desertDustAnimationSpeed;
        c.desertDustBlendMode = this.desertDustBlendMode;
        c.desertDustDensity = this.desertDustDensity;
        c.desertDustDrift = this.desertDustDrift;
        c.desertDustEnabled = this.desertDustEnabled;
        c.desertDustFarBias = this.desertDustFarBias;
        c.desertDustGroundSoftness = this.desertDustGroundSoftness;
        c.desertDustNightBoost = this.desertDustNightBoost;
        c.desertDustParticleCap = this.desertDustParticleCap;
        c.desertDustRainAlphaBoost = this.desertDustRainAlphaBoost;
        c.desertDustRainDensityBoost = this.desertDustRainDensityBoost;
        c.desertDustRainDrift = this.desertDustRainDrift;
        c.desertDustRainRise = this.desertDustRainRise;
        c.desertDustRise = this.desertDustRise;
        c.desertDustSizeVariation = this.desertDustSizeVariation;
        c.desertDustThunderAlphaBoost = this.desertDustThunderAlphaBoost;
        c.desertDustThunderDensityBoost = this.desertDustThunderDensityBoost;
        c.desertDustThunderDrift = this.desertDustThunderDrift;
        c.desertDustThunderRise = this.desertDustThunderRise;
        c.desertDustViewDistance = this.desertDustViewDistance;
        c.desertDustWeatherDirectionDegrees = this.desertDustWeatherDirectionDegrees;
        c.desertDustWeatherDirectionLock = this.desertDustWeatherDirectionLock;
        c.desertDustWeatherDriftVariation = this.desertDustWeatherDriftVariation;
        c.duckweedLitterBiomes = copyProfileMap(this.duckweedLitterBiomes, LilyPadLitterBiomeProfile::copy);
        c.duckweedLitterDensity = this.duckweedLitterDensity;
        c.duckweedLitterEnabled = this.duckweedLitterEnabled;
        c.duckweedLitterParticleCap = this.duckweedLitterParticleCap;
        c.duckweedLitterPushStrength = this.duckweedLitterPushStrength;
        c.duckweedLitterReactionRadius = this.duckweedLitterReactionRadius;
        c.duckweedLitterScanAttempts = this.duckweedLitterScanAttempts;
        c.duckweedLitterSize = this.duckweedLitterSize;
        c.duckweedLitterSpawnRange = this.duckweedLitterSpawnRange;
        c.duckweedLitterWaterFriction = this.duckweedLitterWaterFriction;
        c.enabled = this.enabled;
        c.endDustDensity = this.endDustDensity;
        c.endDustEmissive = this.endDustEmissive;
        c.endDustEnabled = this.endDustEnabled;
        c.endDustHeightRange = this.endDustHeightRange;
        c.endDustLifetimeSeconds = this.endDustLifetimeSeconds;
        c.endDustOpacity = this.endDustOpacity;
        c.endDustParticleCap = this.endDustParticleCap;
        c.endDustRiseSpeed = this.endDustRiseSpeed;
        c.endDustSize = this.endDustSize;
        c.endDustSpawnRange = this.endDustSpawnRange;
        c.endDustSpeedVariation = this.endDustSpeedVariation;
        c.endDustSquish = this.endDustSquish;
        c.endDustVoidDensityBoost = this.endDustVoidDensityBoost;
        c.endDustWiggleAmplitude = this.endDustWiggleAmplitude;
        c.endDustWiggleFrequency = this.endDustWiggleFrequency;
        c.endPortalEffectsEnabled = this.endPortalEffectsEnabled;
        c.endPortalEyePlacementEmissive = this.endPortalEyePlacementEmissive;
        c.endPortalEyePlacementEnabled = this.endPortalEyePlacementEnabled;
        c.endPortalEyePlacementLifetimeSeconds = this.endPortalEyePlacementLifetimeSeconds;
        c.endPortalEyePlacementOpacity = this.endPortalEyePlacementOpacity;
        c.endPortalEyePlacementParticleCap = this.endPortalEyePlacementParticleCap;
        c.endPortalEyePlacementRise = this.endPortalEyePlacementRise;
        c.endPortalEyePlacementSize = this.endPortalEyePlacementSize;
        c.endPortalEyePlacementSpread = this.endPortalEyePlacementSpread;
        c.endPortalFirefliesEmissive = this.endPortalFirefliesEmissive;
        c.endPortalFirefliesEnabled = this.endPortalFirefliesEnabled;
        c.endPortalFireflyDensity = this.endPortalFireflyDensity;
        c.endPortalFireflyInitialRiseSpeed = this.endPortalFireflyInitialRiseSpeed;
        c.endPortalFireflyLifetimeSeconds = this.endPortalFireflyLifetimeSeconds;
        c.endPortalFireflyOpacity = this.endPortalFireflyOpacity;
        c.endPortalFireflyParticleCap = this.endPortalFireflyParticleCap;
        c.endPortalFireflyRiseSpeed = this.endPortalFireflyRiseSpeed;
        c.endPortalFireflySize = this.endPortalFireflySize;
        c.endPortalFireflySpawnRange = this.endPortalFireflySpawnRange;
        c.endPortalFireflySpawnSpread = this.endPortalFireflySpawnSpread;
        c.endPortalFireflySpeedVariation = this.endPortalFireflySpeedVariation;
        c.endPortalFireflyWiggleAmplitude = this.endPortalFireflyWiggleAmplitude;
        c.endPortalFireflyWiggleFrequency = this.endPortalFireflyWiggleFrequency;
        c.endPortalLightRayAnimationSpeed = this.endPortalLightRayAnimationSpeed;
        c.endPortalLightRayDensity = this.endPortalLightRayDensity;
        c.endPortalLightRayLifetimeSeconds = this.endPortalLightRayLifetimeSeconds;
        c.endPortalLightRayOpacity = this.endPortalLightRayOpacity;
        c.endPortalLightRayParticleCap = this.endPortalLightRayParticleCap;
        c.endPortalLightRayRiseSpeed = this.endPortalLightRayRiseSpeed;
        c.endPortalLightRaysEmissive = this.endPortalLightRaysEmissive;
        c.endPortalLightRaysEnabled = this.endPortalLightRaysEnabled;
        c.endPortalLightRaySize = this.endPortalLightRaySize;
        c.endPortalLightRaySpawnRange = this.endPortalLightRaySpawnRange;
        c.endPortalLightRaySpawnSpread = this.endPortalLightRaySpawnSpread;
        c.endPortalLightRayXSize = this.endPortalLightRayXSize;
        c.endPortalLightRayYSize = this.endPortalLightRayYSize;
        c.endPortalRisingBurstCount = this.endPortalRisingBurstCount;
        c.endPortalRisingBurstEmissive = this.endPortalRisingBurstEmissive;
        c.endPortalRisingBurstEnabled = this.endPortalRisingBurstEnabled;
        c.endPortalRisingBurstLifetimeSeconds = this.endPortalRisingBurstLifetimeSeconds;
        c.endPortalRisingBurstOpacity = this.endPortalRisingBurstOpacity;
        c.endPortalRisingBurstParticleCap = this.endPortalRisingBurstParticleCap;
        c.endPortalRisingBurstRiseSpeed = this.endPortalRisingBurstRiseSpeed;
        c.endPortalRisingBurstSize = this.endPortalRisingBurstSize;
        c.endPortalRisingBurstSpeed = this.endPortalRisingBurstSpeed;
        c.endPortalRisingBurstSpread = this.endPortalRisingBurstSpread;
        c.endPortalRisingBurstWiggleAmplitude = this.endPortalRisingBurstWiggleAmplitude;
        c.endPortalRisingBurstWiggleFrequency = this.endPortalRisingBurstWiggleFrequency;
        c.endSaturation = this.endSaturation;
        c.endSkyNoiseAccentColor = this.endSkyNoiseAccentColor;
        c.endSkyNoiseBaseColor = this.endSkyNoiseBaseColor;
        c.endSkyNoiseContrast = this.endSkyNoiseContrast;
        c.endSkyNoiseDetail = this.endSkyNoiseDetail;
        c.endSkyNoiseEnabled = this.endSkyNoiseEnabled;
        c.endSkyNoiseHorizonFade = this.endSkyNoiseHorizonFade;
        c.endSkyNoiseOpacity = this.endSkyNoiseOpacity;
        c.endSkyNoiseSeed = this.endSkyNoiseSeed;
        c.endSkyNoiseSize = this.endSkyNoiseSize;
        c.endSkyNoiseSoftness = this.endSkyNoiseSoftness;
        c.endWarmth = this.endWarmth;
        c.enhancedBiomeBlendingEnabled = this.enhancedBiomeBlendingEnabled;
        c.enhancedBiomeBlendRadius = this.enhancedBiomeBlendRadius;
        c.fallingLeavesAirInteractionEnabled = this.fallingLeavesAirInteractionEnabled;
        c.fallingLeavesAirInteractionRadius = this.fallingLeavesAirInteractionRadius;
        c.fallingLeavesAirLiftStrength = this.fallingLeavesAirLiftStrength;
        c.fallingLeavesAirPushStrength = this.fallingLeavesAirPushStrength;
        c.fallingLeavesAirRecovery = this.fallingLeavesAirRecovery;
        c.fallingLeavesCherrySource = this.fallingLeavesCherrySource == null ? null : this.fallingLeavesCherrySource.copy();
        c.fallingLeavesChorusSource = this.fallingLeavesChorusSource == null ? null : this.fallingLeavesChorusSource.copy();
        c.fallingLeavesDeadChorusDensity = this.fallingLeavesDeadChorusDensity;
        c.fallingLeavesDensity = this.fallingLeavesDensity;
        c.fallingLeavesDirectionDegrees = this.fallingLeavesDirectionDegrees;
        c.fallingLeavesEnabled = this.fallingLeavesEnabled;
        c.fallingLeavesFadeSeconds = this.fallingLeavesFadeSeconds;
        c.fallingLeavesFallSpeed = this.fallingLeavesFallSpeed;
        c.fallingLeavesFlutter = this.fallingLeavesFlutter;
        c.fallingLeavesGenericSource = this.fallingLeavesGenericSource == null ? null : this.fallingLeavesGenericSource.copy();
        c.fallingLeavesGroundMaxSeconds = this.fallingLeavesGroundMaxSeconds;
        c.fallingLeavesGroundMinSeconds = this.fallingLeavesGroundMinSeconds;
        c.fallingLeavesInteractiveEnabled = this.fallingLeavesInteractiveEnabled;
        c.fallingLeavesMaxPerTick = this.fallingLeavesMaxPerTick;
        c.fallingLeavesPaleOakSource = this.fallingLeavesPaleOakSource == null ? null : this.fallingLeavesPaleOakSource.copy();
        c.fallingLeavesParticleCap = this.fallingLeavesParticleCap;
        c.fallingLeavesPerTreeTextures = this.fallingLeavesPerTreeTextures;
        c.fallingLeavesRenderStyle = this.fallingLeavesRenderStyle;
        c.fallingLeavesScanAttempts = this.fallingLeavesScanAttempts;
        c.fallingLeavesSize = this.fallingLeavesSize;
        c.fallingLeavesSpawnRange = this.fallingLeavesSpawnRange;
        c.fallingLeavesSplashSize = this.fallingLeavesSplashSize;
        c.fallingLeavesSplashSpeed = this.fallingLeavesSplashSpeed;
        c.fallingLeavesStormLooseFall = this.fallingLeavesStormLooseFall;
        c.fallingLeavesStormLooseFrequency = this.fallingLeavesStormLooseFrequency;
        c.fallingLeavesStormLooseHorizontal = this.fallingLeavesStormLooseHorizontal;
        c.fallingLeavesStormLooseSpawnSpread = this.fallingLeavesStormLooseSpawnSpread;
        c.fallingLeavesStormLooseVertical = this.fallingLeavesStormLooseVertical;
        c.fallingLeavesStormStyle = this.fallingLeavesStormStyle;
        c.fallingLeavesStormSwirlDensity = this.fallingLeavesStormSwirlDensity;
        c.fallingLeavesStormSwirlEnabled = this.fallingLeavesStormSwirlEnabled;
        c.fallingLeavesStormSwirlLifetimeSeconds = this.fallingLeavesStormSwirlLifetimeSeconds;
        c.fallingLeavesStormSwirlSpawnRange = this.fallingLeavesStormSwirlSpawnRange;
        c.fallingLeavesStormSwirlStrength = this.fallingLeavesStormSwirlStrength;
        c.fallingLeavesStormSwirlVerticalRange = this.fallingLeavesStormSwirlVerticalRange;
        c.fallingLeavesTintedSource = this.fallingLeavesTintedSource == null ? null : this.fallingLeavesTintedSource.copy();
        c.fallingLeavesWaterBob = this.fallingLeavesWaterBob;
        c.fallingLeavesWaterDrift = this.fallingLeavesWaterDrift;
        c.fallingLeavesWaterFloatSeconds = this.fallingLeavesWaterFloatSeconds;
        c.fallingLeavesWaterSoundEnabled = this.fallingLeavesWaterSoundEnabled;
        c.fallingLeavesWaterSoundVolume = this.fallingLeavesWaterSoundVolume;
        c.fallingLeavesWeatherCircleRadiusMultiplier = this.fallingLeavesWeatherCircleRadiusMultiplier;
        c.fallingLeavesWeatherDensityMultiplier = this.fallingLeavesWeatherDensityMultiplier;
        c.fallingLeavesWeatherDriftMultiplier = this.fallingLeavesWeatherDriftMultiplier;
        c.fallingLeavesWeatherFallSpeedMultiplier = this.fallingLeavesWeatherFallSpeedMultiplier;
        c.fallingLeavesWeatherFlutterMultiplier = this.fallingLeavesWeatherFlutterMultiplier;
        c.fallingLeavesWindDrift = this.fallingLeavesWindDrift;
        c.fallingLeavesWorldCircleSize = this.fallingLeavesWorldCircleSize;
        c.fallingLeavesWorldSpin = this.fallingLeavesWorldSpin;
        c.fallingLeavesWorldStyleChance = this.fallingLeavesWorldStyleChance;
        c.fallingLeavesWorldSway = this.fallingLeavesWorldSway;
        c.fallingLeavesWorldSwaySpeed = this.fallingLeavesWorldSwaySpeed;
        c.fallingLeavesWorldTilt = this.fallingLeavesWorldTilt;
        c.fireflyBushAmbientSoundChance = this.fireflyBushAmbientSoundChance;
        c.fireflyBushAmbientSoundPitchRandom = this.fireflyBushAmbientSoundPitchRandom;
        c.fireflyBushAmbientSoundsEnabled = this.fireflyBushAmbientSoundsEnabled;
        c.fireflyBushAmbientSoundVolume = this.fireflyBushAmbientSoundVolume;
        c.fireflyParticleAmbientSoundChance = this.fireflyParticleAmbientSoundChance;
        c.fireflyParticleAmbientSoundCooldownTicks = this.fireflyParticleAmbientSoundCooldownTicks;
        c.fireflyParticleAmbientSoundPitchRandom = this.fireflyParticleAmbientSoundPitchRandom;
        c.fireflyParticleAmbientSoundsEnabled = this.fireflyParticleAmbientSoundsEnabled;
        c.fireflyParticleAmbientSoundVolume = this.fireflyParticleAmbientSoundVolume;
        c.flowerLitterBiomes = copyProfileMap(this.flowerLitterBiomes, FlowerLitterBiomeProfile::copy);
        c.flowerLitterDensity = this.flowerLitterDensity;
        c.flowerLitterEnabled = this.flowerLitterEnabled;
        c.flowerLitterParticleCap = this.flowerLitterParticleCap;
        c.flowerLitterReactionRadius = this.flowerLitterReactionRadius;
        c.flowerLitterScanAttempts = this.flowerLitterScanAttempts;
        c.flowerLitterSize = this.flowerLitterSize;
        c.flowerLitterSpawnRange = this.flowerLitterSpawnRange;
        c.flowerLitterWobbleDamping = this.flowerLitterWobbleDamping;
        c.flowerLitterWobbleReturn = this.flowerLitterWobbleReturn;
        c.flowerLitterWobbleStrength = this.flowerLitterWobbleStrength;
        c.fogFxAdditiveOverlapStabilizer = this.fogFxAdditiveOverlapStabilizer;
        c.fogFxAnimationSpeed = this.fogFxAnimationSpeed;
        c.fogFxBiomes = copyProfileMap(this.fogFxBiomes, FogFxBiomeProfile::copy);
        c.fogFxBlendMode = this.fogFxBlendMode;
        c.fogFxCaveAirAmount = this.fogFxCaveAirAmount;
        c.fogFxCaveAirEnabled = this.fogFxCaveAirEnabled;
        c.fogFxCaveAirHeight = this.fogFxCaveAirHeight;
        c.fogFxCaveAirSpread = this.fogFxCaveAirSpread;
        c.fogFxCaveEnabled = this.fogFxCaveEnabled;
        c.fogFxDayOpacity = this.fogFxDayOpacity;
        c.fogFxDensity = this.fogFxDensity;
        c.fogFxDepthDistance = this.fogFxDepthDistance;
        c.fogFxEnabled = this.fogFxEnabled;
        c.fogFxFadeInSeconds = this.fogFxFadeInSeconds;
        c.fogFxFarBias = this.fogFxFarBias;
        c.fogFxFarFadeRange = this.fogFxFarFadeRange;
        c.fogFxFillTimeSeconds = this.fogFxFillTimeSeconds;
        c.fogFxGlobalOpacityMultiplier = this.fogFxGlobalOpacityMultiplier;
        c.fogFxMovementLookaheadSeconds = this.fogFxMovementLookaheadSeconds;
        c.fogFxNearFadeDistance = this.fogFxNearFadeDistance;
        c.fogFxNetherStormAlphaBoost = this.fogFxNetherStormAlphaBoost;
        c.fogFxNetherStormDensityBoost = this.fogFxNetherStormDensityBoost;
        c.fogFxNetherStormFlowSpeed = this.fogFxNetherStormFlowSpeed;
        c.fogFxNightBoost = this.fogFxNightBoost;
        c.fogFxNightOpacity = this.fogFxNightOpacity;
        c.fogFxOpacity = this.fogFxOpacity;
        c.fogFxOpenSkyNightOpacityMultiplier = this.fogFxOpenSkyNightOpacityMultiplier;
        c.fogFxOpenSkyOpacityMultiplier = this.fogFxOpenSkyOpacityMultiplier;
        c.fogFxParticleCap = this.fogFxParticleCap;
        c.fogFxRainAlphaBoost = this.fogFxRainAlphaBoost;
        c.fogFxRoundMistASizeMultiplier = this.fogFxRoundMistASizeMultiplier;
        c.fogFxRoundMistBSizeMultiplier = this.fogFxRoundMistBSizeMultiplier;
        c.fogFxRoundMistCSizeMultiplier = this.fogFxRoundMistCSizeMultiplier;
        c.fogFxSharpDustTexture = this.fogFxSharpDustTexture;
        c.fogFxSize = this.fogFxSize;
        c.fogFxSizeVariation = this.fogFxSizeVariation;
        c.fogFxSpecificCaveBiomes = this.fogFxSpecificCaveBiomes == null ? null : new ArrayList<>(this.fogFxSpecificCaveBiomes);
        c.fogFxSpreadMistSizeMultiplier = this.fogFxSpreadMistSizeMultiplier;
        c.fogFxSurfaceAirEnabled = this.fogFxSurfaceAirEnabled;
        c.fogFxSurfaceEnabled = this.fogFxSurfaceEnabled;
        c.fogFxViewDistance = this.fogFxViewDistance;
        c.fogNightColorDarkening = this.fogNightColorDarkening;
        c.foliagePixelWindDirection = this.foliagePixelWindDirection;
        c.foliagePixelWindEnabled = this.foliagePixelWindEnabled;
        c.foliagePixelWindEnabledBlocks = this.foliagePixelWindEnabledBlocks == null ? null : new ArrayList<>(this.foliagePixelWindEnabledBlocks);
        c.foliagePixelWindFrameRate = this.foliagePixelWindFrameRate;
        c.foliagePixelWindGrassDrift = this.foliagePixelWindGrassDrift;
        c.foliagePixelWindGrassSlice = this.foliagePixelWindGrassSlice;
        c.foliagePixelWindGroundEnabled = this.foliagePixelWindGroundEnabled;
        c.foliagePixelWindGust = this.foliagePixelWindGust;
        c.foliagePixelWindLeafDrift = this.foliagePixelWindLeafDrift;
        c.foliagePixelWindLeafFlutter = this.foliagePixelWindLeafFlutter;
        c.foliagePixelWindLeafMaxOffset = this.foliagePixelWindLeafMaxOffset;
        c.foliagePixelWindLeafSpeedMultiplier = this.foliagePixelWindLeafSpeedMultiplier;
        c.foliagePixelWindLeafStrength = this.foliagePixelWindLeafStrength;
        c.foliagePixelWindLeafWave = this.foliagePixelWindLeafWave;
        c.foliagePixelWindLeafWeatherResponse = this.foliagePixelWindLeafWeatherResponse;
        c.foliagePixelWindLeavesEnabled = this.foliagePixelWindLeavesEnabled;
        c.foliagePixelWindMaxOffset = this.foliagePixelWindMaxOffset;
        c.foliagePixelWindMode = this.foliagePixelWindMode;
        c.foliagePixelWindSpeed = this.foliagePixelWindSpeed;
        c.foliagePixelWindStrength = this.foliagePixelWindStrength;
        c.foliagePixelWindTopBias = this.foliagePixelWindTopBias;
        c.foliagePixelWindWeatherMaxOffsetBoost = this.foliagePixelWindWeatherMaxOffsetBoost;
        c.foliagePixelWindWeatherSpeedBoost = this.foliagePixelWindWeatherSpeedBoost;
        c.foliagePixelWindWeatherStrengthBoost = this.foliagePixelWindWeatherStrengthBoost;
        c.gain = this.gain;
        c.glowingAshBrightness = this.glowingAshBrightness;
        c.glowingAshDensity = this.glowingAshDensity;
        c.glowingAshDrift = this.glowingAshDrift;
        c.glowingAshEnabled = this.glowingAshEnabled;
        c.glowingAshMaxLifetimeSeconds = this.glowingAshMaxLifetimeSeconds;
        c.glowingAshMinLifetimeSeconds = this.glowingAshMinLifetimeSeconds;
        c.glowingAshOpacity = this.glowingAshOpacity;
        c.glowingAshParticleCap = this.glowingAshParticleCap;
        c.glowingAshSearchAttempts = this.glowingAshSearchAttempts;
        c.glowingAshSize = this.glowingAshSize;
        c.glowingAshSpawnRange = this.glowingAshSpawnRange;
        c.glowingAshSpeed = this.glowingAshSpeed;
        c.glowingAshVerticalRange = this.glowingAshVerticalRange;
        c.glowingAshWarmth = this.glowingAshWarmth;
        c.godRaysDecay = this.godRaysDecay;
        c.godRaysDensity = this.godRaysDensity;
        c.godRaysEnabled = this.godRaysEnabled;
        c.godRaysExposure = this.godRaysExposure;
        c.godRaysMoonStrength = this.godRaysMoonStrength;
        c.godRaysRainCutoff = this.godRaysRainCutoff;
        c.godRaysSamples = this.godRaysSamples;
        c.godRaysSourceYOffset = this.godRaysSourceYOffset;
        c.godRaysStrength = this.godRaysStrength;
        c.godRaysSunBiomeColors = copyMap(this.godRaysSunBiomeColors);
        c.godRaysSunColor = this.godRaysSunColor;
        c.godRaysSunGlow = this.godRaysSunGlow;
        c.godRaysSunSize = this.godRaysSunSize;
        c.godRaysTransitionDegrees = this.godRaysTransitionDegrees;
        c.godRaysWeight = this.godRaysWeight;
        c.gradientCurve = this.gradientCurve;
        c.gradientDither = this.gradientDither;
        c.gradientEnabled = this.gradientEnabled;
        c.gradientIntensity = this.gradientIntensity;
        c.gradientNightSkyReach = this.gradientNightSkyReach;
        c.gradientSkyReach = this.gradientSkyReach;
        c.gradientSoftness = this.gradientSoftness;
        c.gradientTilt = this.gradientTilt;
        c.grassAmbientWindSoundChance = this.grassAmbientWindSoundChance;
        c.grassAmbientWindSoundsEnabled = this.grassAmbientWindSoundsEnabled;
        c.grassAmbientWindSoundVolume = this.grassAmbientWindSoundVolume;
        c.grassBladesAdaptiveGeometryEnabled = this.grassBladesAdaptiveGeometryEnabled;
        c.grassBladesBrightness = this.grassBladesBrightness;
        c.grassBladesCoverage = this.grassBladesCoverage;
        c.grassBladesDensity = this.grassBladesDensity;
        c.grassBladesEdgeDensity = this.grassBladesEdgeDensity;
        c.grassBladesEdgeHeight = this.grassBladesEdgeHeight;
        c.grassBladesEnabled = this.grassBladesEnabled;
        c.grassBladesEntityBendEnabled = this.grassBladesEntityBendEnabled;
        c.grassBladesEntityBendIntensity = this.grassBladesEntityBendIntensity;
        c.grassBladesEntityBendRadius = this.grassBladesEntityBendRadius;
        c.grassBladesFarDensity = this.grassBladesFarDensity;
        c.grassBladesFlatteningHoldTime = this.grassBladesFlatteningHoldTime;
        c.grassBladesFullDetailDistance = this.grassBladesFullDetailDistance;
        c.grassBladesGradientBaseBrightness = this.grassBladesGradientBaseBrightness;
        c.grassBladesGradientCurve = this.grassBladesGradientCurve;
        c.grassBladesGradientTipBrightness = this.grassBladesGradientTipBrightness;
        c.grassBladesHeight = this.grassBladesHeight;
        c.grassBladesHeightVariation = this.grassBladesHeightVariation;
        c.grassBladesLodEnabled = this.grassBladesLodEnabled;
        c.grassBladesMicroTuftColorVariation = this.grassBladesMicroTuftColorVariation;
        c.grassBladesMicroTuftCount = this.grassBladesMicroTuftCount;
        c.grassBladesMicroTuftFrequency = this.grassBladesMicroTuftFrequency;
        c.grassBladesMicroTuftHeight = this.grassBladesMicroTuftHeight;
        c.grassBladesMicroTuftsEnabled = this.grassBladesMicroTuftsEnabled;
        c.grassBladesMicroTuftSpread = this.grassBladesMicroTuftSpread;
        c.grassBladesMicroTuftWidth = this.grassBladesMicroTuftWidth;
        c.grassBladesPatchSize = this.grassBladesPatchSize;
        c.grassBladesPersistentFlatteningEnabled = this.grassBladesPersistentFlatteningEnabled;
        c.grassBladesPlacementRandomness = this.grassBladesPlacementRandomness;
        c.grassBladesRegionalCoverage = this.grassBladesRegionalCoverage;
        c.grassBladesRenderDistance = this.grassBladesRenderDistance;
        c.grassBladesReplaceVanillaPlants = this.grassBladesReplaceVanillaPlants;
        c.grassBladesRimLightEnabled = this.grassBladesRimLightEnabled;
        c.grassBladesSoundFadeSpeed = this.grassBladesSoundFadeSpeed;
        c.grassBladesSoundMinSpeed = this.grassBladesSoundMinSpeed;
        c.grassBladesSoundPitch = this.grassBladesSoundPitch;
        c.grassBladesSoundsEnabled = this.grassBladesSoundsEnabled;
        c.grassBladesSoundVolume = this.grassBladesSoundVolume;
        c.grassBladesSpringBounce = this.grassBladesSpringBounce;
        c.grassBladesSpringEnabled = this.grassBladesSpringEnabled;
        c.grassBladesSpringRecovery = this.grassBladesSpringRecovery;
        c.grassBladesSpringStrength = this.grassBladesSpringStrength;
        c.grassBladesStyle = this.grassBladesStyle;
        c.grassBladesTipSharpness = this.grassBladesTipSharpness;
        c.grassBladesWidth = this.grassBladesWidth;
        c.grassBladesWindEnabled = this.grassBladesWindEnabled;
        c.grassBladesWindPhaseVariation = this.grassBladesWindPhaseVariation;
        c.grassBladesWindResponse = this.grassBladesWindResponse;
        c.grassBladesWindStiffness = this.grassBladesWindStiffness;
        c.grassBladesWindStiffnessVariation = this.grassBladesWindStiffnessVariation;
        c.grassBladesWindTipLag = this.grassBladesWindTipLag;
        c.groundDecorationPopulationSeconds = this.groundDecorationPopulationSeconds;
        c.groundMistAfterRainDensityBoost = this.groundMistAfterRainDensityBoost;
        c.groundMistAfterRainSeconds = this.groundMistAfterRainSeconds;
        c.groundMistAnimationSpeed = this.groundMistAnimationSpeed;
        c.groundMistDensity = this.groundMistDensity;
        c.groundMistDrift = this.groundMistDrift;
        c.groundMistEnabled = this.groundMistEnabled;
        c.groundMistInteractionRecoverySeconds = this.groundMistInteractionRecoverySeconds;
        c.groundMistInteractionRemoval = this.groundMistInteractionRemoval;
        c.groundMistMaxLifetimeSeconds = this.groundMistMaxLifetimeSeconds;
        c.groundMistMinLifetimeSeconds = this.groundMistMinLifetimeSeconds;
        c.groundMistNightDensityBoost = this.groundMistNightDensityBoost;
        c.groundMistParticleCap = this.groundMistParticleCap;
        c.groundMistRainDensityBoost = this.groundMistRainDensityBoost;
        c.groundMistSizeVariation = this.groundMistSizeVariation;
        c.groundMistViewDistance = this.groundMistViewDistance;
        c.groundMistWetBiomeDensityBoost = this.groundMistWetBiomeDensityBoost;
        c.hazeBottomHeight = this.hazeBottomHeight;
        c.hazeMiddleHeight = this.hazeMiddleHeight;
        c.hazeNightColorDarkening = this.hazeNightColorDarkening;
        c.hazeRadius = this.hazeRadius;
        c.hazeStrength = this.hazeStrength;
        c.hazeTopHeight = this.hazeTopHeight;
        c.heatHazeBiomeIds = this.heatHazeBiomeIds == null ? null : new ArrayList<>(this.heatHazeBiomeIds);
        c.heatHazeDepthFade = this.heatHazeDepthFade;
        c.heatHazeDistance = this.heatHazeDistance;
        c.heatHazeEnabled = this.heatHazeEnabled;
        c.heatHazeEndMultiplier = this.heatHazeEndMultiplier;
        c.heatHazeNetherMultiplier = this.heatHazeNetherMultiplier;
        c.heatHazeOverworldMultiplier = this.heatHazeOverworldMultiplier;
        c.heatHazeScale = this.heatHazeScale;
        c.heatHazeSourceBias = this.heatHazeSourceBias;
        c.heatHazeSpeed = this.heatHazeSpeed;
        c.heatHazeStrength = this.heatHazeStrength;
        c.heatShimmerAmplitude = this.heatShimmerAmplitude;
        c.heatShimmerBlend = this.heatShimmerBlend;
        c.heatShimmerCameraAnchor = this.heatShimmerCameraAnchor;
        c.heatShimmerDetail = this.heatShimmerDetail;
        c.heatShimmerFrequency = this.heatShimmerFrequency;
        c.heatShimmerHorizontalScale = this.heatShimmerHorizontalScale;
        c.heatShimmerMinDistance = this.heatShimmerMinDistance;
        c.heatShimmerSmoothing = this.heatShimmerSmoothing;
        c.heatShimmerVerticalScale = this.heatShimmerVerticalScale;
        c.heatUseShimmerStyle = this.heatUseShimmerStyle;
        c.interactiveAmbientMotionChangeSeconds = this.interactiveAmbientMotionChangeSeconds;
        c.interactiveAmbientMotionEnabled = this.interactiveAmbientMotionEnabled;
        c.interactiveAmbientMotionRainStrengthMultiplier = this.interactiveAmbientMotionRainStrengthMultiplier;
        c.interactiveAmbientMotionStrength = this.interactiveAmbientMotionStrength;
        c.interactiveAmbientMotionThunderStrengthMultiplier = this.interactiveAmbientMotionThunderStrengthMultiplier;
        c.interactiveAmbientMotionVariation = this.interactiveAmbientMotionVariation;
        c.interactiveFoliageSwayBend = this.interactiveFoliageSwayBend;
        c.interactiveFoliageSwayDecay = this.interactiveFoliageSwayDecay;
        c.interactiveFoliageSwayEnabled = this.interactiveFoliageSwayEnabled;
        c.interactiveFoliageSwayGrassEnabled = this.interactiveFoliageSwayGrassEnabled;
        c.interactiveFoliageSwayIntensity = this.interactiveFoliageSwayIntensity;
        c.interactiveFoliageSwayRadius = this.interactiveFoliageSwayRadius;
        c.interactiveFoliageSwayRange = this.interactiveFoliageSwayRange;
        c.interactiveFoliageSwaySoundFadeSpeed = this.interactiveFoliageSwaySoundFadeSpeed;
        c.interactiveFoliageSwaySoundMinSpeed = this.interactiveFoliageSwaySoundMinSpeed;
        c.interactiveFoliageSwaySoundPitch = this.interactiveFoliageSwaySoundPitch;
        c.interactiveFoliageSwaySoundsEnabled = this.interactiveFoliageSwaySoundsEnabled;
        c.interactiveFoliageSwaySoundVolume = this.interactiveFoliageSwaySoundVolume;
        c.interactiveFoliageSwaySpeedBoost = this.interactiveFoliageSwaySpeedBoost;
        c.interactiveFoliageSwaySpringBounce = this.interactiveFoliageSwaySpringBounce;
        c.interactiveFoliageSwaySpringEnabled = this.interactiveFoliageSwaySpringEnabled;
        c.interactiveFoliageSwaySpringStrength = this.interactiveFoliageSwaySpringStrength;
        c.interactiveLandingPuffEnabled = this.interactiveLandingPuffEnabled;
        c.interactiveLandingPuffLift = this.interactiveLandingPuffLift;
        c.interactiveLandingPuffMinVelocity = this.interactiveLandingPuffMinVelocity;
        c.interactiveLandingPuffRadius = this.interactiveLandingPuffRadius;
        c.interactiveLandingPuffStrength = this.interactiveLandingPuffStrength;
        c.interactiveMobDisturbanceEnabled = this.interactiveMobDisturbanceEnabled;
        c.interactiveWindWaveAirPollenEnabled = this.interactiveWindWaveAirPollenEnabled;
        c.interactiveWindWaveDurationSeconds = this.interactiveWindWaveDurationSeconds;
        c.interactiveWindWaveFrequency = this.interactiveWindWaveFrequency;
        c.interactiveWindWaveRadius = this.interactiveWindWaveRadius;
        c.interactiveWindWaveRainFrequencyMultiplier = this.interactiveWindWaveRainFrequencyMultiplier;
        c.interactiveWindWaveRainStrengthMultiplier = this.interactiveWindWaveRainStrengthMultiplier;
        c.interactiveWindWavesEnabled = this.interactiveWindWavesEnabled;
        c.interactiveWindWaveStrength = this.interactiveWindWaveStrength;
        c.interactiveWindWaveThunderFrequencyMultiplier = this.interactiveWindWaveThunderFrequencyMultiplier;
        c.interactiveWindWaveThunderStrengthMultiplier = this.interactiveWindWaveThunderStrengthMultiplier;
        c.jellyfishDeepMaxY = this.jellyfishDeepMaxY;
        c.jellyfishDensity = this.jellyfishDensity;
        c.jellyfishEnabled = this.jellyfishEnabled;
        c.jellyfishMinDistance = this.jellyfishMinDistance;
        c.jellyfishParticleCap = this.jellyfishParticleCap;
        c.jellyfishSpawnRange = this.jellyfishSpawnRange;
        c.lanternParticleDensity = this.lanternParticleDensity;
        c.lanternParticleDrag = this.lanternParticleDrag;
        c.lanternParticleDriftSpeed = this.lanternParticleDriftSpeed;
        c.lanternParticleRiseSpeed = this.lanternParticleRiseSpeed;
        c.lanternParticlesEnabled = this.lanternParticlesEnabled;
        c.lanternParticleSpawnHeight = this.lanternParticleSpawnHeight;
        c.lanternParticleSpawnRadius = this.lanternParticleSpawnRadius;
        c.lanternParticlesPerEvent = this.lanternParticlesPerEvent;
        c.lanternParticleTurbulence = this.lanternParticleTurbulence;
        c.lanternTorchBrightnessVariation = this.lanternTorchBrightnessVariation;
        c.lanternTorchCopperBrightness = this.lanternTorchCopperBrightness;
        c.lanternTorchCopperHue = this.lanternTorchCopperHue;
        c.lanternTorchCopperSaturation = this.lanternTorchCopperSaturation;
        c.lanternTorchCopperVariantsEnabled = this.lanternTorchCopperVariantsEnabled;
        c.lanternTorchHueVariation = this.lanternTorchHueVariation;
        c.lanternTorchParticleBloomStrength = this.lanternTorchParticleBloomStrength;
        c.lanternTorchParticleCap = this.lanternTorchParticleCap;
        c.lanternTorchParticleMaxLifetimeSeconds = this.lanternTorchParticleMaxLifetimeSeconds;
        c.lanternTorchParticleMaxSize = this.lanternTorchParticleMaxSize;
        c.lanternTorchParticleMinLifetimeSeconds = this.lanternTorchParticleMinLifetimeSeconds;
        c.lanternTorchParticleMinSize = this.lanternTorchParticleMinSize;
        c.lanternTorchParticleOpacity = this.lanternTorchParticleOpacity;
        c.lanternTorchParticleRange = this.lanternTorchParticleRange;
        c.lanternTorchParticlesCollide = this.lanternTorchParticlesCollide;
        c.lanternTorchParticlesEmissive = this.lanternTorchParticlesEmissive;
        c.lanternTorchParticlesEnabled = this.lanternTorchParticlesEnabled;
        c.lanternTorchSoulBrightness = this.lanternTorchSoulBrightness;
        c.lanternTorchSoulHue = this.lanternTorchSoulHue;
        c.lanternTorchSoulSaturation = this.lanternTorchSoulSaturation;
        c.lanternTorchSoulVariantsEnabled = this.lanternTorchSoulVariantsEnabled;
        c.lanternTorchWarmBrightness = this.lanternTorchWarmBrightness;
        c.lanternTorchWarmHue = this.lanternTorchWarmHue;
        c.lanternTorchWarmSaturation = this.lanternTorchWarmSaturation;
        c.lavaDropletSoundChance = this.lavaDropletSoundChance;
        c.lavaDropletSoundCooldownTicks = this.lavaDropletSoundCooldownTicks;
        c.lavaDropletSoundPitchVariation = this.lavaDropletSoundPitchVariation;
        c.lavaDropletSoundsEnabled = this.lavaDropletSoundsEnabled;
        c.lavaDropletSoundVolume = this.lavaDropletSoundVolume;
        c.lavaDropletSplashChance = this.lavaDropletSplashChance;
        c.lavaDropletSplashEnabled = this.lavaDropletSplashEnabled;
        c.lavaDropletSplashOpacity = this.lavaDropletSplashOpacity;
        c.lavaDropletSplashParticleCap = this.lavaDropletSplashParticleCap;
        c.lavaDropletSplashSize = this.lavaDropletSplashSize;
        c.lavaDropletSplashSpeed = this.lavaDropletSplashSpeed;
        c.lavaEmberDensity = this.lavaEmberDensity;
        c.lavaEmberDrift = this.lavaEmberDrift;
        c.lavaEmberMaxLifetimeSeconds = this.lavaEmberMaxLifetimeSeconds;
        c.lavaEmberMinLifetimeSeconds = this.lavaEmberMinLifetimeSeconds;
        c.lavaEmberOpacity = this.lavaEmberOpacity;
        c.lavaEmberParticleCap = this.lavaEmberParticleCap;
        c.lavaEmberRiseSpeed = this.lavaEmberRiseSpeed;
        c.lavaEmberSearchAttempts = this.lavaEmberSearchAttempts;
        c.lavaEmbersEnabled = this.lavaEmbersEnabled;
        c.lavaEmberSize = this.lavaEmberSize;
        c.lavaEmberSpawnRange = this.lavaEmberSpawnRange;
        c.lavaEmberVerticalRange = this.lavaEmberVerticalRange;
        c.lavaNoiseColorA = this.lavaNoiseColorA;
        c.lavaNoiseColorB = this.lavaNoiseColorB;
        c.lavaNoiseEnabled = this.lavaNoiseEnabled;
        c.lavaNoiseScale = this.lavaNoiseScale;
        c.lavaNoiseStrength = this.lavaNoiseStrength;
        c.lavaPlateBiomes = copyProfileMap(this.lavaPlateBiomes, LilyPadLitterBiomeProfile::copy);
        c.lavaPlateDensity = this.lavaPlateDensity;
        c.lavaPlateEnabled = this.lavaPlateEnabled;
        c.lavaPlateOpacity = this.lavaPlateOpacity;
        c.lavaPlateParticleCap = this.lavaPlateParticleCap;
        c.lavaPlatePushStrength = this.lavaPlatePushStrength;
        c.lavaPlateReactionRadius = this.lavaPlateReactionRadius;
        c.lavaPlateScanAttempts = this.lavaPlateScanAttempts;
        c.lavaPlateSeparationRadius = this.lavaPlateSeparationRadius;
        c.lavaPlateSeparationStrength = this.lavaPlateSeparationStrength;
        c.lavaPlateSize = this.lavaPlateSize;
        c.lavaPlateSpawnRange = this.lavaPlateSpawnRange;
        c.lavaPlateSwayAmount = this.lavaPlateSwayAmount;
        c.lavaPlateSwaySpeed = this.lavaPlateSwaySpeed;
        c.lavaPlateWaterFriction = this.lavaPlateWaterFriction;
        c.lavaPopBigAnimationSpeed = this.lavaPopBigAnimationSpeed;
        c.lavaPopBigDensity = this.lavaPopBigDensity;
        c.lavaPopBigEnabled = this.lavaPopBigEnabled;
        c.lavaPopBigOpacity = this.lavaPopBigOpacity;
        c.lavaPopBigParticleCap = this.lavaPopBigParticleCap;
        c.lavaPopBigSize = this.lavaPopBigSize;
        c.lavaPopBigSizeVariation = this.lavaPopBigSizeVariation;
        c.lavaPopSearchAttempts = this.lavaPopSearchAttempts;
        c.lavaPopSmallAnimationSpeed = this.lavaPopSmallAnimationSpeed;
        c.lavaPopSmallDensity = this.lavaPopSmallDensity;
        c.lavaPopSmallEnabled = this.lavaPopSmallEnabled;
        c.lavaPopSmallOpacity = this.lavaPopSmallOpacity;
        c.lavaPopSmallParticleCap = this.lavaPopSmallParticleCap;
        c.lavaPopSmallSize = this.lavaPopSmallSize;
        c.lavaPopSmallSizeVariation = this.lavaPopSmallSizeVariation;
        c.lavaPopSoundChance = this.lavaPopSoundChance;
        c.lavaPopSoundCooldownTicks = this.lavaPopSoundCooldownTicks;
        c.lavaPopSoundPitchVariation = this.lavaPopSoundPitchVariation;
        c.lavaPopSoundsEnabled = this.lavaPopSoundsEnabled;
        c.lavaPopSoundVolume = this.lavaPopSoundVolume;
        c.lavaPopSpawnRange = this.lavaPopSpawnRange;
        c.lavaPopVerticalRange = this.lavaPopVerticalRange;
        c.lavaSprayBurstRate = this.lavaSprayBurstRate;
        c.lavaSprayEnabled = this.lavaSprayEnabled;
        c.lavaSprayFlashDurationTicks = this.lavaSprayFlashDurationTicks;
        c.lavaSprayFlashEnabled = this.lavaSprayFlashEnabled;
        c.lavaSprayFlashOpacity = this.lavaSprayFlashOpacity;
        c.lavaSprayFlashSize = this.lavaSprayFlashSize;
        c.lavaSprayGravity = this.lavaSprayGravity;
        c.lavaSprayLaunchForce = this.lavaSprayLaunchForce;
        c.lavaSprayLaunchVariation = this.lavaSprayLaunchVariation;
        c.lavaSprayMaxBurstParticles = this.lavaSprayMaxBurstParticles;
        c.lavaSprayMinBurstParticles = this.lavaSprayMinBurstParticles;
        c.lavaSprayOpacity = this.lavaSprayOpacity;
        c.lavaSprayParticleCap = this.lavaSprayParticleCap;
        c.lavaSpraySize = this.lavaSpraySize;
        c.lavaSpraySizeVariation = this.lavaSpraySizeVariation;
        c.lavaSpraySolidImpactSmokeCount = this.lavaSpraySolidImpactSmokeCount;
        c.lavaSpraySolidImpactSmokeEnabled = this.lavaSpraySolidImpactSmokeEnabled;
        c.lavaSpraySolidImpactSoundChance = this.lavaSpraySolidImpactSoundChance;
        c.lavaSpraySolidImpactSoundCooldownTicks = this.lavaSpraySolidImpactSoundCooldownTicks;
        c.lavaSpraySolidImpactSoundEnabled = this.lavaSpraySolidImpactSoundEnabled;
        c.lavaSpraySolidImpactSoundPitchVariation = this.lavaSpraySolidImpactSoundPitchVariation;
        c.lavaSpraySolidImpactSoundVolume = this.lavaSpraySolidImpactSoundVolume;
        c.lavaSpraySoundChance = this.lavaSpraySoundChance;
        c.lavaSpraySoundPitchVariation = this.lavaSpraySoundPitchVariation;
        c.lavaSpraySoundsEnabled = this.lavaSpraySoundsEnabled;
        c.lavaSpraySoundVolume = this.lavaSpraySoundVolume;
        c.lavaSpraySpawnRange = this.lavaSpraySpawnRange;
        c.lavaSpraySpread = this.lavaSpraySpread;
        c.lavaSteamAnimationSpeed = this.lavaSteamAnimationSpeed;
        c.lavaSteamDensity = this.lavaSteamDensity;
        c.lavaSteamDrift = this.lavaSteamDrift;
        c.lavaSteamEnabled = this.lavaSteamEnabled;
        c.lavaSteamOpacity = this.lavaSteamOpacity;
        c.lavaSteamParticleCap = this.lavaSteamParticleCap;
        c.lavaSteamRiseSpeed = this.lavaSteamRiseSpeed;
        c.lavaSteamSearchAttempts = this.lavaSteamSearchAttempts;
        c.lavaSteamSize = this.lavaSteamSize;
        c.lavaSteamSizeVariation = this.lavaSteamSizeVariation;
        c.lavaSteamSpawnRange = this.lavaSteamSpawnRange;
        c.lavaSteamVerticalRange = this.lavaSteamVerticalRange;
        c.layeredAtmosphereBiomeIds = this.layeredAtmosphereBiomeIds == null ? null : new ArrayList<>(this.layeredAtmosphereBiomeIds);
        c.layeredAtmosphereBlend = this.layeredAtmosphereBlend;
        c.layeredAtmosphereCameraAnchor = this.layeredAtmosphereCameraAnchor;
        c.layeredAtmosphereCombineClassicHeat = this.layeredAtmosphereCombineClassicHeat;
        c.layeredAtmosphereDetail = this.layeredAtmosphereDetail;
        c.layeredAtmosphereEnabled = this.layeredAtmosphereEnabled;
        c.layeredAtmosphereFarScale = this.layeredAtmosphereFarScale;
        c.layeredAtmosphereFarStrength = this.layeredAtmosphereFarStrength;
        c.layeredAtmosphereHorizontal = this.layeredAtmosphereHorizontal;
        c.layeredAtmosphereLayerSpacing = this.layeredAtmosphereLayerSpacing;
        c.layeredAtmosphereMaxDistance = this.layeredAtmosphereMaxDistance;
        c.layeredAtmosphereMidScale = this.layeredAtmosphereMidScale;
        c.layeredAtmosphereMidStrength = this.layeredAtmosphereMidStrength;
        c.layeredAtmosphereMirageFade = this.layeredAtmosphereMirageFade;
        c.layeredAtmosphereMirageHorizon = this.layeredAtmosphereMirageHorizon;
        c.layeredAtmosphereMirageStrength = this.layeredAtmosphereMirageStrength;
        c.layeredAtmosphereNearScale = this.layeredAtmosphereNearScale;
        c.layeredAtmosphereNearStrength = this.layeredAtmosphereNearStrength;
        c.layeredAtmosphereSpeed = this.layeredAtmosphereSpeed;
        c.layeredAtmosphereStartDistance = this.layeredAtmosphereStartDistance;
        c.layeredAtmosphereStrength = this.layeredAtmosphereStrength;
        c.leafBlockColors = copyProfileMap(this.leafBlockColors, LeafBlockColorProfile::copy);
        c.leafBlockColorsEnabled = this.leafBlockColorsEnabled;
        c.leafGustBurstActiveEndTime = this.leafGustBurstActiveEndTime;
        c.leafGustBurstActiveStartTime = this.leafGustBurstActiveStartTime;
        c.leafGustBurstDensity = this.leafGustBurstDensity;
        c.leafGustBurstDirectionDegrees = this.leafGustBurstDirectionDegrees;
        c.leafGustBurstEmitTicks = this.leafGustBurstEmitTicks;
        c.leafGustBurstEndDispersion = this.leafGustBurstEndDispersion;
        c.leafGustBurstLeafCount = this.leafGustBurstLeafCount;
        c.leafGustBurstLineLength = this.leafGustBurstLineLength;
        c.leafGustBurstMaxSeconds = this.leafGustBurstMaxSeconds;
        c.leafGustBurstMinSeconds = this.leafGustBurstMinSeconds;
        c.leafGustBurstParticleCap = this.leafGustBurstParticleCap;
        c.leafGustBurstsEnabled = this.leafGustBurstsEnabled;
        c.leafGustBurstSpawnRange = this.leafGustBurstSpawnRange;
        c.leafGustBurstSpeed = this.leafGustBurstSpeed;
        c.leafGustBurstStraightness = this.leafGustBurstStraightness;
        c.leafGustBurstWindStreakCount = this.leafGustBurstWindStreakCount;
        c.leafGustBurstWindStreaksEnabled = this.leafGustBurstWindStreaksEnabled;
        c.leafGustBurstWindStreakSize = this.leafGustBurstWindStreakSize;
        c.leafLitterContactVolume = this.leafLitterContactVolume;
        c.leafLitterDensity = this.leafLitterDensity;
        c.leafLitterEnabled = this.leafLitterEnabled;
        c.leafLitterFallSpeed = this.leafLitterFallSpeed;
        c.leafLitterFriction = this.leafLitterFriction;
        c.leafLitterKickupChance = this.leafLitterKickupChance;
        c.leafLitterKickupCount = this.leafLitterKickupCount;
        c.leafLitterKickupEnabled = this.leafLitterKickupEnabled;
        c.leafLitterKickupGravity = this.leafLitterKickupGravity;
        c.leafLitterKickupLifetimeSeconds = this.leafLitterKickupLifetimeSeconds;
        c.leafLitterKickupLift = this.leafLitterKickupLift;
        c.leafLitterKickupParticleCap = this.leafLitterKickupParticleCap;
        c.leafLitterKickupSize = this.leafLitterKickupSize;
        c.leafLitterKickupSpread = this.leafLitterKickupSpread;
        c.leafLitterKickupSquish = this.leafLitterKickupSquish;
        c.leafLitterLandingSoundVoices = this.leafLitterLandingSoundVoices;
        c.leafLitterLandVolume = this.leafLitterLandVolume;
        c.leafLitterLeaves = copyProfileMap(this.leafLitterLeaves, LeafLitterColorProfile::copy);
        c.leafLitterLoopVariationEnabled = this.leafLitterLoopVariationEnabled;
        c.leafLitterLoopVariationFadeSeconds = this.leafLitterLoopVariationFadeSeconds;
        c.leafLitterLoopVariationMaxDurationSeconds = this.leafLitterLoopVariationMaxDurationSeconds;
        c.leafLitterLoopVariationMaxIntervalSeconds = this.leafLitterLoopVariationMaxIntervalSeconds;
        c.leafLitterLoopVariationMinDurationSeconds = this.leafLitterLoopVariationMinDurationSeconds;
        c.leafLitterLoopVariationMinIntervalSeconds = this.leafLitterLoopVariationMinIntervalSeconds;
        c.leafLitterLoopVariationRustleGain = this.leafLitterLoopVariationRustleGain;
        c.leafLitterLoopVariationSlideLevel = this.leafLitterLoopVariationSlideLevel;
        c.leafLitterNearTreesOnly = this.leafLitterNearTreesOnly;
        c.leafLitterParticleCap = this.leafLitterParticleCap;
        c.leafLitterPileChance = this.leafLitterPileChance;
        c.leafLitterPileHeight = this.leafLitterPileHeight;
        c.leafLitterPileLeafCount = this.leafLitterPileLeafCount;
        c.leafLitterPileRadius = this.leafLitterPileRadius;
        c.leafLitterPushStrength = this.leafLitterPushStrength;
        c.leafLitterRainFriction = this.leafLitterRainFriction;
        c.leafLitterReactionRadius = this.leafLitterReactionRadius;
        c.leafLitterRotationFriction = this.leafLitterRotationFriction;
        c.leafLitterRustleVolume = this.leafLitterRustleVolume;
        c.leafLitterScanAttempts = this.leafLitterScanAttempts;
        c.leafLitterSize = this.leafLitterSize;
        c.leafLitterSlideVolume = this.leafLitterSlideVolume;
        c.leafLitterSoundMasterVolume = this.leafLitterSoundMasterVolume;
        c.leafLitterSoundsEnabled = this.leafLitterSoundsEnabled;
        c.leafLitterSpawnRange = this.leafLitterSpawnRange;
        c.leafLitterUseFallingLeafSystem = this.leafLitterUseFallingLeafSystem;
        c.leafLitterWalkVolume = this.leafLitterWalkVolume;
        c.leafLitterWaterFriction = this.leafLitterWaterFriction;
        c.lift = this.lift;
        c.lightningFlashColor = this.lightningFlashColor;
        c.lightningFlashDoubleEnabled = this.lightningFlashDoubleEnabled;
        c.lightningFlashEnabled = this.lightningFlashEnabled;
        c.lightningFlashFadeDurationSeconds = this.lightningFlashFadeDurationSeconds;
        c.lightningFlashFirstDurationSeconds = this.lightningFlashFirstDurationSeconds;
        c.lightningFlashIntensity = this.lightningFlashIntensity;
        c.lightningFlashSecondDelaySeconds = this.lightningFlashSecondDelaySeconds;
        c.lightningFlashSecondStrength = this.lightningFlashSecondStrength;
        c.lightningFlashTriggerRange = this.lightningFlashTriggerRange;
        c.lightRainAngle = this.lightRainAngle;
        c.lightRainBiomeEnabled = copyMap(this.lightRainBiomeEnabled);
        c.lightRainBiomeVisualBlend = this.lightRainBiomeVisualBlend;
        c.lightRainBiomeVisuals = copyProfileMap(this.lightRainBiomeVisuals, BiomeVisualProfile::copy);
        c.lightRainBiomeVisualsEnabled = this.lightRainBiomeVisualsEnabled;
        c.lightRainBounceArcCap = this.lightRainBounceArcCap;
        c.lightRainBounceArcLengthSeconds = this.lightRainBounceArcLengthSeconds;
        c.lightRainBounceArcOpacity = this.lightRainBounceArcOpacity;
        c.lightRainBounceArcWidth = this.lightRainBounceArcWidth;
        c.lightRainBounceCurveSmoothness = this.lightRainBounceCurveSmoothness;
        c.lightRainBounceDroplets = this.lightRainBounceDroplets;
        c.lightRainBounceFadeSeconds = this.lightRainBounceFadeSeconds;
        c.lightRainBounceGravity = this.lightRainBounceGravity;
        c.lightRainBounceHorizontalLaunch = this.lightRainBounceHorizontalLaunch;
        c.lightRainBounceLaunchRandomness = this.lightRainBounceLaunchRandomness;
        c.lightRainBounceMaxDroplets = this.lightRainBounceMaxDroplets;
        c.lightRainBounceMinDroplets = this.lightRainBounceMinDroplets;
        c.lightRainBounceVerticalLaunch = this.lightRainBounceVerticalLaunch;
        c.lightRainCollideWithBlocks = this.lightRainCollideWithBlocks;
        c.lightRainDensity = this.lightRainDensity;
        c.lightRainDirection = this.lightRainDirection;
        c.lightRainEnabled = this.lightRainEnabled;
        c.lightRainFadeInSeconds = this.lightRainFadeInSeconds;
        c.lightRainFadeOutSeconds = this.lightRainFadeOutSeconds;
        c.lightRainGustFrequency = this.lightRainGustFrequency;
        c.lightRainGustSpeed = this.lightRainGustSpeed;
        c.lightRainIndoorVolume = this.lightRainIndoorVolume;
        c.lightRainMaxDurationSeconds = this.lightRainMaxDurationSeconds;
        c.lightRainMaxIntervalSeconds = this.lightRainMaxIntervalSeconds;
        c.lightRainMinDurationSeconds = this.lightRainMinDurationSeconds;
        c.lightRainMinIntervalSeconds = this.lightRainMinIntervalSeconds;
        c.lightRainMovementBoost = this.lightRainMovementBoost;
        c.lightRainNaturalEvents = this.lightRainNaturalEvents;
        c.lightRainOpacity = this.lightRainOpacity;
        c.lightRainParticleCap = this.lightRainParticleCap;
        c.lightRainPassThroughLeaves = this.lightRainPassThroughLeaves;
        c.lightRainSoundEnabled = this.lightRainSoundEnabled;
        c.lightRainSoundVolume = this.lightRainSoundVolume;
        c.lightRainSpawnRange = this.lightRainSpawnRange;
        c.lightRainSpeed = this.lightRainSpeed;
        c.lightRainSurfaceSplashCap = this.lightRainSurfaceSplashCap;
        c.lightRainSurfaceSplashes = this.lightRainSurfaceSplashes;
        c.lightRainSurfaceSplashOpacity = this.lightRainSurfaceSplashOpacity;
        c.lightRainSurfaceSplashSize = this.lightRainSurfaceSplashSize;
        c.lightRainSurfaceSplashSpeed = this.lightRainSurfaceSplashSpeed;
        c.lightRainWindStrength = this.lightRainWindStrength;
        c.lightRainWindVariation = this.lightRainWindVariation;
        c.lightRainXSize = this.lightRainXSize;
        c.lightRainYSize = this.lightRainYSize;
        c.lilyPadLitterBiomes = copyProfileMap(this.lilyPadLitterBiomes, LilyPadLitterBiomeProfile::copy);
        c.lilyPadLitterDensity = this.lilyPadLitterDensity;
        c.lilyPadLitterEnabled = this.lilyPadLitterEnabled;
        c.lilyPadLitterParticleCap = this.lilyPadLitterParticleCap;
        c.lilyPadLitterPushStrength = this.lilyPadLitterPushStrength;
        c.lilyPadLitterReactionRadius = this.lilyPadLitterReactionRadius;
        c.lilyPadLitterScanAttempts = this.lilyPadLitterScanAttempts;
        c.lilyPadLitterSeparationRadius = this.lilyPadLitterSeparationRadius;
        c.lilyPadLitterSeparationStrength = this.lilyPadLitterSeparationStrength;
        c.lilyPadLitterSize = this.lilyPadLitterSize;
        c.lilyPadLitterSpawnRange = this.lilyPadLitterSpawnRange;
        c.lilyPadLitterWaterFriction = this.lilyPadLitterWaterFriction;
        c.lowLightDesaturationAffectSky = this.lowLightDesaturationAffectSky;
        c.lowLightDesaturationCurve = this.lowLightDesaturationCurve;
        c.lowLightDesaturationEnabled = this.lowLightDesaturationEnabled;
        c.lowLightDesaturationFull = this.lowLightDesaturationFull;
        c.lowLightDesaturationStart = this.lowLightDesaturationStart;
        c.lowLightDesaturationStrength = this.lowLightDesaturationStrength;
        c.lowLightSaturationFloor = this.lowLightSaturationFloor;
        c.mistAnimationSpeed = this.mistAnimationSpeed;
        c.mistBlendMode = this.mistBlendMode;
        c.mistDensity = this.mistDensity;
        c.mistDepthDistance = this.mistDepthDistance;
        c.mistEnabled = this.mistEnabled;
        c.mistNearFadeDistance = this.mistNearFadeDistance;
        c.mistNetherStormAlphaBoost = this.mistNetherStormAlphaBoost;
        c.mistNetherStormDensityBoost = this.mistNetherStormDensityBoost;
        c.mistNetherStormFlowDirection = this.mistNetherStormFlowDirection;
        c.mistNetherStormMistSpeed = this.mistNetherStormMistSpeed;
        c.mistNetherStormRise = this.mistNetherStormRise;
        c.mistNetherStormSkyAlphaBoost = this.mistNetherStormSkyAlphaBoost;
        c.mistNetherStormSkyDensityBoost = this.mistNetherStormSkyDensityBoost;
        c.mistParticleCap = this.mistParticleCap;
        c.mistRainAlphaBoost = this.mistRainAlphaBoost;
        c.mistRainDensityBoost = this.mistRainDensityBoost;
        c.mistRainDrift = this.mistRainDrift;
        c.mistRainRise = this.mistRainRise;
        c.mistRainWaterDensityBoost = this.mistRainWaterDensityBoost;
        c.mistSizeVariation = this.mistSizeVariation;
        c.mistSkyDensity = this.mistSkyDensity;
        c.mistSkyDrift = this.mistSkyDrift;
        c.mistSkyEnabled = this.mistSkyEnabled;
        c.mistSkyHeight = this.mistSkyHeight;
        c.mistSkyLifetimeSeconds = this.mistSkyLifetimeSeconds;
        c.mistSkyOpacity = this.mistSkyOpacity;
        c.mistSkyRange = this.mistSkyRange;
        c.mistSkyRise = this.mistSkyRise;
        c.mistSkySize = this.mistSkySize;
        c.mistSkyThunderDensityBoost = this.mistSkyThunderDensityBoost;
        c.mistThunderAlphaBoost = this.mistThunderAlphaBoost;
        c.mistThunderDensityBoost = this.mistThunderDensityBoost;
        c.mistThunderDrift = this.mistThunderDrift;
        c.mistThunderRise = this.mistThunderRise;
        c.mistVariant1SizeMultiplier = this.mistVariant1SizeMultiplier;
        c.mistVariant2SizeMultiplier = this.mistVariant2SizeMultiplier;
        c.mistVariant3SizeMultiplier = this.mistVariant3SizeMultiplier;
        c.mistVariant4SizeMultiplier = this.mistVariant4SizeMultiplier;
        c.mistVariant5SizeMultiplier = this.mistVariant5SizeMultiplier;
        c.mistViewDistance = this.mistViewDistance;
        c.moonBloomBrightness = this.moonBloomBrightness;
        c.moonBloomScale = this.moonBloomScale;
        c.moonTextureScale = this.moonTextureScale;
        c.motionBlurCameraScale = this.motionBlurCameraScale;
        c.motionBlurEnabled = this.motionBlurEnabled;
        c.motionBlurMaxRadius = this.motionBlurMaxRadius;
        c.motionBlurSamples = this.motionBlurSamples;
        c.motionBlurStrength = this.motionBlurStrength;
        c.netherLavaDustBiomeColors = copyMap(this.netherLavaDustBiomeColors);
        c.netherLavaDustColor = this.netherLavaDustColor;
        c.netherLavaDustDensity = this.netherLavaDustDensity;
        c.netherLavaDustDirectionDegrees = this.netherLavaDustDirectionDegrees;
        c.netherLavaDustDirectionRandomness = this.netherLavaDustDirectionRandomness;
        c.netherLavaDustDriftSpeed = this.netherLavaDustDriftSpeed;
        c.netherLavaDustEmissive = this.netherLavaDustEmissive;
        c.netherLavaDustEnabled = this.netherLavaDustEnabled;
        c.netherLavaDustHeightRange = this.netherLavaDustHeightRange;
        c.netherLavaDustLifetimeSeconds = this.netherLavaDustLifetimeSeconds;
        c.netherLavaDustNearFadeDistance = this.netherLavaDustNearFadeDistance;
        c.netherLavaDustOpacity = this.netherLavaDustOpacity;
        c.netherLavaDustParticleCap = this.netherLavaDustParticleCap;
        c.netherLavaDustSize = this.netherLavaDustSize;
        c.netherLavaDustSpawnRange = this.netherLavaDustSpawnRange;
        c.netherLavaDustSpeedVariation = this.netherLavaDustSpeedVariation;
        c.netherLavaDustSquish = this.netherLavaDustSquish;
        c.netherLavaDustUpwardSpeed = this.netherLavaDustUpwardSpeed;
        c.netherLavaDustWiggleAmplitude = this.netherLavaDustWiggleAmplitude;
        c.netherLavaDustWiggleFrequency = this.netherLavaDustWiggleFrequency;
        c.netherRaysAnimationSpeed = this.netherRaysAnimationSpeed;
        c.netherRaysBiomes = copyProfileMap(this.netherRaysBiomes, NetherRaysBiomeProfile::copy);
        c.netherRaysBlendMode = this.netherRaysBlendMode;
        c.netherRaysDensity = this.netherRaysDensity;
        c.netherRaysDrift = this.netherRaysDrift;
        c.netherRaysEnabled = this.netherRaysEnabled;
        c.netherRaysFarBias = this.netherRaysFarBias;
        c.netherRaysHeightRange = this.netherRaysHeightRange;
        c.netherRaysMaxDistance = this.netherRaysMaxDistance;
        c.netherRaysMinDistance = this.netherRaysMinDistance;
        c.netherRaysParticleCap = this.netherRaysParticleCap;
        c.netherRaysRise = this.netherRaysRise;
        c.netherRaysSizeVariation = this.netherRaysSizeVariation;
        c.netherRaysViewDistance = this.netherRaysViewDistance;
        c.netherSaturation = this.netherSaturation;
        c.netherStormBiomeVisualBlend = this.netherStormBiomeVisualBlend;
        c.netherStormBiomeVisuals = copyProfileMap(this.netherStormBiomeVisuals, BiomeVisualProfile::copy);
        c.netherStormBiomeVisualsEnabled = this.netherStormBiomeVisualsEnabled;
        c.netherStormDurationSeconds = this.netherStormDurationSeconds;
        c.netherStormEnabled = this.netherStormEnabled;
        c.netherStormFadeSeconds = this.netherStormFadeSeconds;
        c.netherStormFireDustBiomeColors = copyMap(this.netherStormFireDustBiomeColors);
        c.netherStormFireDustColor = this.netherStormFireDustColor;
        c.netherStormFireDustDensity = this.netherStormFireDustDensity;
        c.netherStormFireDustDirectionDegrees = this.netherStormFireDustDirectionDegrees;
        c.netherStormFireDustDirectionRandomness = this.netherStormFireDustDirectionRandomness;
        c.netherStormFireDustEmissive = this.netherStormFireDustEmissive;
        c.netherStormFireDustEnabled = this.netherStormFireDustEnabled;
        c.netherStormFireDustFadeSeconds = this.netherStormFireDustFadeSeconds;
        c.netherStormFireDustHeightRange = this.netherStormFireDustHeightRange;
        c.netherStormFireDustLargeDensity = this.netherStormFireDustLargeDensity;
        c.netherStormFireDustLargeEnabled = this.netherStormFireDustLargeEnabled;
        c.netherStormFireDustLargeOpacity = this.netherStormFireDustLargeOpacity;
        c.netherStormFireDustLargeSize = this.netherStormFireDustLargeSize;
        c.netherStormFireDustLifetimeSeconds = this.netherStormFireDustLifetimeSeconds;
        c.netherStormFireDustNearFadeDistance = this.netherStormFireDustNearFadeDistance;
        c.netherStormFireDustOpacity = this.netherStormFireDustOpacity;
        c.netherStormFireDustParticleCap = this.netherStormFireDustParticleCap;
        c.netherStormFireDustRotationSpeed = this.netherStormFireDustRotationSpeed;
        c.netherStormFireDustSize = this.netherStormFireDustSize;
        c.netherStormFireDustSpawnRange = this.netherStormFireDustSpawnRange;
        c.netherStormFireDustSpeed = this.netherStormFireDustSpeed;
        c.netherStormFireDustSpeedVariation = this.netherStormFireDustSpeedVariation;
        c.netherStormFireDustVerticalSpeed = this.netherStormFireDustVerticalSpeed;
        c.netherStormFireDustWiggleAmplitude = this.netherStormFireDustWiggleAmplitude;
        c.netherStormFireDustWiggleFrequency = this.netherStormFireDustWiggleFrequency;
        c.netherStormMaxSeconds = this.netherStormMaxSeconds;
        c.netherStormMinSeconds = this.netherStormMinSeconds;
        c.netherStormParticleDensity = this.netherStormParticleDensity;
        c.netherStormParticleOpacity = this.netherStormParticleOpacity;
        c.netherStormParticlesEnabled = this.netherStormParticlesEnabled;
        c.netherStormParticleSize = this.netherStormParticleSize;
        c.netherStormParticleSpawnRange = this.netherStormParticleSpawnRange;
        c.netherStormParticleSpeed = this.netherStormParticleSpeed;
        c.netherStormParticleWindStrength = this.netherStormParticleWindStrength;
        c.netherStormSoundEnabled = this.netherStormSoundEnabled;
        c.netherStormSoundVolume = this.netherStormSoundVolume;
        c.netherWarmth = this.netherWarmth;
        c.nightHazeBottomHeight = this.nightHazeBottomHeight;
        c.nightHazeMiddleHeight = this.nightHazeMiddleHeight;
        c.nightHazeRadius = this.nightHazeRadius;
        c.nightHazeStrength = this.nightHazeStrength;
        c.nightHazeTopHeight = this.nightHazeTopHeight;
        c.nightSkyNoiseAccentColor = this.nightSkyNoiseAccentColor;
        c.nightSkyNoiseBaseColor = this.nightSkyNoiseBaseColor;
        c.nightSkyNoiseContrast = this.nightSkyNoiseContrast;
        c.nightSkyNoiseDetail = this.nightSkyNoiseDetail;
        c.nightSkyNoiseEnabled = this.nightSkyNoiseEnabled;
        c.nightSkyNoiseHorizonFade = this.nightSkyNoiseHorizonFade;
        c.nightSkyNoiseOpacity = this.nightSkyNoiseOpacity;
        c.nightSkyNoiseSeed = this.nightSkyNoiseSeed;
        c.nightSkyNoiseSize = this.nightSkyNoiseSize;
        c.nightSkyNoiseSoftness = this.nightSkyNoiseSoftness;
        c.overworldSaturation = this.overworldSaturation;
        c.overworldWarmth = this.overworldWarmth;
        c.paleGardenDustColor = this.paleGardenDustColor;
        c.paleGardenDustDensity = this.paleGardenDustDensity;
        c.paleGardenDustDirectionDegrees = this.paleGardenDustDirectionDegrees;
        c.paleGardenDustDirectionRandomness = this.paleGardenDustDirectionRandomness;
        c.paleGardenDustDriftSpeed = this.paleGardenDustDriftSpeed;
        c.paleGardenDustEmissive = this.paleGardenDustEmissive;
        c.paleGardenDustEnabled = this.paleGardenDustEnabled;
        c.paleGardenDustHeightRange = this.paleGardenDustHeightRange;
        c.paleGardenDustLifetimeSeconds = this.paleGardenDustLifetimeSeconds;
        c.paleGardenDustNearFadeDistance = this.paleGardenDustNearFadeDistance;
        c.paleGardenDustOpacity = this.paleGardenDustOpacity;
        c.paleGardenDustParticleCap = this.paleGardenDustParticleCap;
        c.paleGardenDustSize = this.paleGardenDustSize;
        c.paleGardenDustSpawnRange = this.paleGardenDustSpawnRange;
        c.paleGardenDustSpeedVariation = this.paleGardenDustSpeedVariation;
        c.paleGardenDustSquish = this.paleGardenDustSquish;
        c.paleGardenDustUpwardSpeed = this.paleGardenDustUpwardSpeed;
        c.paleGardenDustWiggleAmplitude = this.paleGardenDustWiggleAmplitude;
        c.paleGardenDustWiggleFrequency = this.paleGardenDustWiggleFrequency;
        c.paleGardenEyesCenterDeadZone = this.paleGardenEyesCenterDeadZone;
        c.paleGardenEyesEmissive = this.paleGardenEyesEmissive;
        c.paleGardenEyesEnabled = this.paleGardenEyesEnabled;
        c.paleGardenEyesFadeSeconds = this.paleGardenEyesFadeSeconds;
        c.paleGardenEyesHeightAboveGround = this.paleGardenEyesHeightAboveGround;
        c.paleGardenEyesLifetimeSeconds = this.paleGardenEyesLifetimeSeconds;
        c.paleGardenEyesMinDistance = this.paleGardenEyesMinDistance;
        c.paleGardenEyesOpacity = this.paleGardenEyesOpacity;
        c.paleGardenEyesParticleCap = this.paleGardenEyesParticleCap;
        c.paleGardenEyesSize = this.paleGardenEyesSize;
        c.paleGardenEyesSpawnRange = this.paleGardenEyesSpawnRange;
        c.paleGardenEyesSpawnRate = this.paleGardenEyesSpawnRate;
        c.passiveLeavesActiveEndTime = this.passiveLeavesActiveEndTime;
        c.passiveLeavesActiveStartTime = this.passiveLeavesActiveStartTime;
        c.passiveLeavesCalmStraightness = this.passiveLeavesCalmStraightness;
        c.passiveLeavesCalmWindSpeed = this.passiveLeavesCalmWindSpeed;
        c.passiveLeavesDensity = this.passiveLeavesDensity;
        c.passiveLeavesDirectionDegrees = this.passiveLeavesDirectionDegrees;
        c.passiveLeavesEnabled = this.passiveLeavesEnabled;
        c.passiveLeavesFastChance = this.passiveLeavesFastChance;
        c.passiveLeavesFastStraightness = this.passiveLeavesFastStraightness;
        c.passiveLeavesFastWindSpeed = this.passiveLeavesFastWindSpeed;
        c.passiveLeavesFixedFastWind = this.passiveLeavesFixedFastWind;
        c.passiveLeavesParticleCap = this.passiveLeavesParticleCap;
        c.passiveLeavesSize = this.passiveLeavesSize;
        c.passiveLeavesSpawnRange = this.passiveLeavesSpawnRange;
        c.passiveLeavesSwitchMaxSeconds = this.passiveLeavesSwitchMaxSeconds;
        c.passiveLeavesSwitchMinSeconds = this.passiveLeavesSwitchMinSeconds;
        c.passiveLeavesVariableWindEnabled = this.passiveLeavesVariableWindEnabled;
        c.pebbleLitterContactVolume = this.pebbleLitterContactVolume;
        c.pebbleLitterDensity = this.pebbleLitterDensity;
        c.pebbleLitterEnabled = this.pebbleLitterEnabled;
        c.pebbleLitterFallSpeed = this.pebbleLitterFallSpeed;
        c.pebbleLitterFriction = this.pebbleLitterFriction;
        c.pebbleLitterParticleCap = this.pebbleLitterParticleCap;
        c.pebbleLitterPileChance = this.pebbleLitterPileChance;
        c.pebbleLitterPileCount = this.pebbleLitterPileCount;
        c.pebbleLitterPileHeight = this.pebbleLitterPileHeight;
        c.pebbleLitterPileRadius = this.pebbleLitterPileRadius;
        c.pebbleLitterPushStrength = this.pebbleLitterPushStrength;
        c.pebbleLitterReactionRadius = this.pebbleLitterReactionRadius;
        c.pebbleLitterRotationFriction = this.pebbleLitterRotationFriction;
        c.pebbleLitterScanAttempts = this.pebbleLitterScanAttempts;
        c.pebbleLitterSize = this.pebbleLitterSize;
        c.pebbleLitterSpawnRange = this.pebbleLitterSpawnRange;
        c.petalLitterCherryBiomesOnly = this.petalLitterCherryBiomesOnly;
        c.petalLitterContactVolume = this.petalLitterContactVolume;
        c.petalLitterDensity = this.petalLitterDensity;
        c.petalLitterEnabled = this.petalLitterEnabled;
        c.petalLitterFallSpeed = this.petalLitterFallSpeed;
        c.petalLitterFriction = this.petalLitterFriction;
        c.petalLitterParticleCap = this.petalLitterParticleCap;
        c.petalLitterPileChance = this.petalLitterPileChance;
        c.petalLitterPileCount = this.petalLitterPileCount;
        c.petalLitterPileHeight = this.petalLitterPileHeight;
        c.petalLitterPileRadius = this.petalLitterPileRadius;
        c.petalLitterPushStrength = this.petalLitterPushStrength;
        c.petalLitterReactionRadius = this.petalLitterReactionRadius;
        c.petalLitterRotationFriction = this.petalLitterRotationFriction;
        c.petalLitterScanAttempts = this.petalLitterScanAttempts;
        c.petalLitterSize = this.petalLitterSize;
        c.petalLitterSpawnRange = this.petalLitterSpawnRange;
        c.petalLitterWaterFriction = this.petalLitterWaterFriction;
        c.plantContactShadowBlocks = this.plantContactShadowBlocks == null ? null : new ArrayList<>(this.plantContactShadowBlocks);
        c.plantContactShadowCap = this.plantContactShadowCap;
        c.plantContactShadowOpacity = this.plantContactShadowOpacity;
        c.plantContactShadowRange = this.plantContactShadowRange;
        c.plantContactShadowRefreshTicks = this.plantContactShadowRefreshTicks;
        c.plantContactShadowsEnabled = this.plantContactShadowsEnabled;
        c.plantContactShadowSize = this.plantContactShadowSize;
        c.plantContactShadowSoftness = this.plantContactShadowSoftness;
        c.plantContactShadowVerticalRange = this.plantContactShadowVerticalRange;
        c.plantContactShadowYOffset = this.plantContactShadowYOffset;
        c.psychedelicAfterimageCaptureIntervalSeconds = this.psychedelicAfterimageCaptureIntervalSeconds;
        c.psychedelicAfterimageChance = this.psychedelicAfterimageChance;
        c.psychedelicAfterimageColorSplit = this.psychedelicAfterimageColorSplit;
        c.psychedelicAfterimageDurationSeconds = this.psychedelicAfterimageDurationSeconds;
        c.psychedelicAfterimageEchoCount = this.psychedelicAfterimageEchoCount;
        c.psychedelicAfterimageEnabled = this.psychedelicAfterimageEnabled;
        c.psychedelicAfterimageFadeInSeconds = this.psychedelicAfterimageFadeInSeconds;
        c.psychedelicAfterimageFadeOutSeconds = this.psychedelicAfterimageFadeOutSeconds;
        c.psychedelicAfterimageIntervalSeconds = this.psychedelicAfterimageIntervalSeconds;
        c.psychedelicAfterimageOffsetPixels = this.psychedelicAfterimageOffsetPixels;
        c.psychedelicAfterimageSoundEnabled = this.psychedelicAfterimageSoundEnabled;
        c.psychedelicAfterimageSoundPan = this.psychedelicAfterimageSoundPan;
        c.psychedelicAfterimageSoundPitchRandom = this.psychedelicAfterimageSoundPitchRandom;
        c.psychedelicAfterimageSoundVolume = this.psychedelicAfterimageSoundVolume;
        c.psychedelicAfterimageStrength = this.psychedelicAfterimageStrength;
        c.psychedelicRefractionBiomeIds = this.psychedelicRefractionBiomeIds == null ? null : new ArrayList<>(this.psychedelicRefractionBiomeIds);
        c.psychedelicRefractionBiomes = copyProfileMap(this.psychedelicRefractionBiomes, PsychedelicRefractionProfile::copy);
        c.psychedelicRefractionBlend = this.psychedelicRefractionBlend;
        c.psychedelicRefractionCameraAnchor = this.psychedelicRefractionCameraAnchor;
        c.psychedelicRefractionCameraAnchorY = this.psychedelicRefractionCameraAnchorY;
        c.psychedelicRefractionDetail = this.psychedelicRefractionDetail;
        c.psychedelicRefractionEnabled = this.psychedelicRefractionEnabled;
        c.psychedelicRefractionHorizontal = this.psychedelicRefractionHorizontal;
        c.psychedelicRefractionMaxDistance = this.psychedelicRefractionMaxDistance;
        c.psychedelicRefractionPeripheral = this.psychedelicRefractionPeripheral;
        c.psychedelicRefractionScale = this.psychedelicRefractionScale;
        c.psychedelicRefractionSpeed = this.psychedelicRefractionSpeed;
        c.psychedelicRefractionStartDistance = this.psychedelicRefractionStartDistance;
        c.psychedelicRefractionStrength = this.psychedelicRefractionStrength;
        c.rainBiomeVisualBlend = this.rainBiomeVisualBlend;
        c.rainBiomeVisuals = copyProfileMap(this.rainBiomeVisuals, BiomeVisualProfile::copy);
        c.rainBiomeVisualsEnabled = this.rainBiomeVisualsEnabled;
        c.rainbowAlpha = this.rainbowAlpha;
        c.rainbowBiomeAllowlist = this.rainbowBiomeAllowlist;
        c.rainbowBiomes = this.rainbowBiomes == null ? null : new ArrayList<>(this.rainbowBiomes);
        c.rainbowDistance = this.rainbowDistance;
        c.rainbowDoubleAlpha = this.rainbowDoubleAlpha;
        c.rainbowDoubleEnabled = this.rainbowDoubleEnabled;
        c.rainbowDurationTicks = this.rainbowDurationTicks;
        c.rainbowEnabled = this.rainbowEnabled;
        c.rainbowFadeTicks = this.rainbowFadeTicks;
        c.rainbowHeight = this.rainbowHeight;
        c.rainbowMinSkyLight = this.rainbowMinSkyLight;
        c.rainbowNearFadeDistance = this.rainbowNearFadeDistance;
        c.rainbowRadius = this.rainbowRadius;
        c.rainbowRainThreshold = this.rainbowRainThreshold;
        c.rainbowSegments = this.rainbowSegments;
        c.rainbowThickness = this.rainbowThickness;
        c.rainCloudBlend = this.rainCloudBlend;
        c.rainCloudColor = this.rainCloudColor;
        c.rainCloudsEnabled = this.rainCloudsEnabled;
        c.rainFogBlend = this.rainFogBlend;
        c.rainFogColor = this.rainFogColor;
        c.rainFogEnd = this.rainFogEnd;
        c.rainFogStart = this.rainFogStart;
        c.rainHazeBlend = this.rainHazeBlend;
        c.rainHazeColor = this.rainHazeColor;
        c.rainPuddleAfterRainDensity = this.rainPuddleAfterRainDensity;
        c.rainPuddleAfterRainSpawnSeconds = this.rainPuddleAfterRainSpawnSeconds;
        c.rainPuddleDensity = this.rainPuddleDensity;
        c.rainPuddleFadeInSeconds = this.rainPuddleFadeInSeconds;
        c.rainPuddleFadeOutSeconds = this.rainPuddleFadeOutSeconds;
        c.rainPuddleMaxLifetimeSeconds = this.rainPuddleMaxLifetimeSeconds;
        c.rainPuddleMinLifetimeSeconds = this.rainPuddleMinLifetimeSeconds;
        c.rainPuddleOpacity = this.rainPuddleOpacity;
        c.rainPuddleParticleCap = this.rainPuddleParticleCap;
        c.rainPuddleScanAttempts = this.rainPuddleScanAttempts;
        c.rainPuddlesEnabled = this.rainPuddlesEnabled;
        c.rainPuddleSize = this.rainPuddleSize;
        c.rainPuddleSpawnRange = this.rainPuddleSpawnRange;
        c.rainSkyBlend = this.rainSkyBlend;
        c.rainSkyColor = this.rainSkyColor;
        c.rainType = this.rainType;
        c.rainUpperCloudsEnabled = this.rainUpperCloudsEnabled;
        c.reactiveWaterBandCount = this.reactiveWaterBandCount;
        c.reactiveWaterBandHardness = this.reactiveWaterBandHardness;
        c.reactiveWaterBoatMultiplier = this.reactiveWaterBoatMultiplier;
        c.reactiveWaterBoatSplashAnimationSpeed = this.reactiveWaterBoatSplashAnimationSpeed;
        c.reactiveWaterBoatSplashDensity = this.reactiveWaterBoatSplashDensity;
        c.reactiveWaterBoatSplashFadeSeconds = this.reactiveWaterBoatSplashFadeSeconds;
        c.reactiveWaterBoatSplashForwardOffset = this.reactiveWaterBoatSplashForwardOffset;
        c.reactiveWaterBoatSplashGravity = this.reactiveWaterBoatSplashGravity;
        c.reactiveWaterBoatSplashLift = this.reactiveWaterBoatSplashLift;
        c.reactiveWaterBoatSplashOpacity = this.reactiveWaterBoatSplashOpacity;
        c.reactiveWaterBoatSplashParticleCap = this.reactiveWaterBoatSplashParticleCap;
        c.reactiveWaterBoatSplashPushStrength = this.reactiveWaterBoatSplashPushStrength;
        c.reactiveWaterBoatSplashSize = this.reactiveWaterBoatSplashSize;
        c.reactiveWaterBoatSplashSpeedThreshold = this.reactiveWaterBoatSplashSpeedThreshold;
        c.reactiveWaterBoatSplashSpread = this.reactiveWaterBoatSplashSpread;
        c.reactiveWaterBoatWakeLength = this.reactiveWaterBoatWakeLength;
        c.reactiveWaterBoatWakeSize = this.reactiveWaterBoatWakeSize;
        c.reactiveWaterCellCap = this.reactiveWaterCellCap;
        c.reactiveWaterCellLifetimeSeconds = this.reactiveWaterCellLifetimeSeconds;
        c.reactiveWaterColorfulness = this.reactiveWaterColorfulness;
        c.reactiveWaterDecay = this.reactiveWaterDecay;
        c.reactiveWaterDither = this.reactiveWaterDither;
        c.reactiveWaterEnabled = this.reactiveWaterEnabled;
        c.reactiveWaterFoamOpacity = this.reactiveWaterFoamOpacity;
        c.reactiveWaterFoamStrength = this.reactiveWaterFoamStrength;
        c.reactiveWaterFoamThreshold = this.reactiveWaterFoamThreshold;
        c.reactiveWaterOpacity = this.reactiveWaterOpacity;
        c.reactiveWaterPixelatedStyle = this.reactiveWaterPixelatedStyle;
        c.reactiveWaterRange = this.reactiveWaterRange;
        c.reactiveWaterRenderBlur = this.reactiveWaterRenderBlur;
        c.reactiveWaterResolution = this.reactiveWaterResolution;
        c.reactiveWaterSideWakeStrength = this.reactiveWaterSideWakeStrength;
        c.reactiveWaterSideWakeWidth = this.reactiveWaterSideWakeWidth;
        c.reactiveWaterSpeedThreshold = this.reactiveWaterSpeedThreshold;
        c.reactiveWaterSplashEnabled = this.reactiveWaterSplashEnabled;
        c.reactiveWaterSplashMinFallSpeed = this.reactiveWaterSplashMinFallSpeed;
        c.reactiveWaterSplashRadius = this.reactiveWaterSplashRadius;
        c.reactiveWaterSplashStrength = this.reactiveWaterSplashStrength;
        c.reactiveWaterSpread = this.reactiveWaterSpread;
        c.reactiveWaterSwimMultiplier = this.reactiveWaterSwimMultiplier;
        c.reactiveWaterTrailerSplashAnimationSpeed = this.reactiveWaterTrailerSplashAnimationSpeed;
        c.reactiveWaterTrailerSplashBandAnimationSpeed = this.reactiveWaterTrailerSplashBandAnimationSpeed;
        c.reactiveWaterTrailerSplashBandDriftSpeed = this.reactiveWaterTrailerSplashBandDriftSpeed;
        c.reactiveWaterTrailerSplashBandOpacity = this.reactiveWaterTrailerSplashBandOpacity;
        c.reactiveWaterTrailerSplashBandSize = this.reactiveWaterTrailerSplashBandSize;
        c.reactiveWaterTrailerSplashBandVerticalOffset = this.reactiveWaterTrailerSplashBandVerticalOffset;
        c.reactiveWaterTrailerSplashDropletFallSpeed = this.reactiveWaterTrailerSplashDropletFallSpeed;
        c.reactiveWaterTrailerSplashDropletLift = this.reactiveWaterTrailerSplashDropletLift;
        c.reactiveWaterTrailerSplashDropletOpacity = this.reactiveWaterTrailerSplashDropletOpacity;
        c.reactiveWaterTrailerSplashDropletSize = this.reactiveWaterTrailerSplashDropletSize;
        c.reactiveWaterTrailerSplashDropletSpread = this.reactiveWaterTrailerSplashDropletSpread;
        c.reactiveWaterTrailerSplashEaseOutAmount = this.reactiveWaterTrailerSplashEaseOutAmount;
        c.reactiveWaterTrailerSplashEaseOutEndSpeed = this.reactiveWaterTrailerSplashEaseOutEndSpeed;
        c.reactiveWaterTrailerSplashEaseOutStartSpeed = this.reactiveWaterTrailerSplashEaseOutStartSpeed;
        c.reactiveWaterTrailerSplashEnabled = this.reactiveWaterTrailerSplashEnabled;
        c.reactiveWaterTrailerSplashImpactAnimationScale = this.reactiveWaterTrailerSplashImpactAnimationScale;
        c.reactiveWaterTrailerSplashImpactSizeScale = this.reactiveWaterTrailerSplashImpactSizeScale;
        c.reactiveWaterTrailerSplashInnerAnimationSpeed = this.reactiveWaterTrailerSplashInnerAnimationSpeed;
        c.reactiveWaterTrailerSplashInnerBandAnimationSpeed = this.reactiveWaterTrailerSplashInnerBandAnimationSpeed;
        c.reactiveWaterTrailerSplashInnerBandDelayTicks = this.reactiveWaterTrailerSplashInnerBandDelayTicks;
        c.reactiveWaterTrailerSplashInnerBandDriftSpeed = this.reactiveWaterTrailerSplashInnerBandDriftSpeed;
        c.reactiveWaterTrailerSplashInnerBandOpacity = this.reactiveWaterTrailerSplashInnerBandOpacity;
        c.reactiveWaterTrailerSplashInnerBandSize = this.reactiveWaterTrailerSplashInnerBandSize;
        c.reactiveWaterTrailerSplashInnerBandVerticalOffset = this.reactiveWaterTrailerSplashInnerBandVerticalOffset;
        c.reactiveWaterTrailerSplashInnerDelayTicks = this.reactiveWaterTrailerSplashInnerDelayTicks;
        c.reactiveWaterTrailerSplashInnerDriftSpeed = this.reactiveWaterTrailerSplashInnerDriftSpeed;
        c.reactiveWaterTrailerSplashInnerDropletCount = this.reactiveWaterTrailerSplashInnerDropletCount;
        c.reactiveWaterTrailerSplashInnerDropletDelayTicks = this.reactiveWaterTrailerSplashInnerDropletDelayTicks;
        c.reactiveWaterTrailerSplashInnerDropletLift = this.reactiveWaterTrailerSplashInnerDropletLift;
        c.reactiveWaterTrailerSplashInnerEaseOutEndSpeed = this.reactiveWaterTrailerSplashInnerEaseOutEndSpeed;
        c.reactiveWaterTrailerSplashInnerEaseOutStartSpeed = this.reactiveWaterTrailerSplashInnerEaseOutStartSpeed;
        c.reactiveWaterTrailerSplashInnerScale = this.reactiveWaterTrailerSplashInnerScale;
        c.reactiveWaterTrailerSplashInnerSpacing = this.reactiveWaterTrailerSplashInnerSpacing;
        c.reactiveWaterTrailerSplashInnerVerticalOffset = this.reactiveWaterTrailerSplashInnerVerticalOffset;
        c.reactiveWaterTrailerSplashLowAnimationSpeed = this.reactiveWaterTrailerSplashLowAnimationSpeed;
        c.reactiveWaterTrailerSplashLowEaseOutAmount = this.reactiveWaterTrailerSplashLowEaseOutAmount;
        c.reactiveWaterTrailerSplashLowEaseOutEndSpeed = this.reactiveWaterTrailerSplashLowEaseOutEndSpeed;
        c.reactiveWaterTrailerSplashLowEaseOutStartSpeed = this.reactiveWaterTrailerSplashLowEaseOutStartSpeed;
        c.reactiveWaterTrailerSplashLowOpacity = this.reactiveWaterTrailerSplashLowOpacity;
        c.reactiveWaterTrailerSplashLowSize = this.reactiveWaterTrailerSplashLowSize;
        c.reactiveWaterTrailerSplashLowVerticalOffset = this.reactiveWaterTrailerSplashLowVerticalOffset;
        c.reactiveWaterTrailerSplashMinFallSpeed = this.reactiveWaterTrailerSplashMinFallSpeed;
        c.reactiveWaterTrailerSplashOpacity = this.reactiveWaterTrailerSplashOpacity;
        c.reactiveWaterTrailerSplashOuterDriftSpeed = this.reactiveWaterTrailerSplashOuterDriftSpeed;
        c.reactiveWaterTrailerSplashOuterDropletCount = this.reactiveWaterTrailerSplashOuterDropletCount;
        c.reactiveWaterTrailerSplashOuterDropletDelayTicks = this.reactiveWaterTrailerSplashOuterDropletDelayTicks;
        c.reactiveWaterTrailerSplashOuterDropletLift = this.reactiveWaterTrailerSplashOuterDropletLift;
        c.reactiveWaterTrailerSplashOuterSpacing = this.reactiveWaterTrailerSplashOuterSpacing;
        c.reactiveWaterTrailerSplashOuterVerticalOffset = this.reactiveWaterTrailerSplashOuterVerticalOffset;
        c.reactiveWaterTrailerSplashParticleCap = this.reactiveWaterTrailerSplashParticleCap;
        c.reactiveWaterTrailerSplashRotationDegrees = this.reactiveWaterTrailerSplashRotationDegrees;
        c.reactiveWaterTrailerSplashSize = this.reactiveWaterTrailerSplashSize;
        c.reactiveWaterTrailerSplashVerticalOffset = this.reactiveWaterTrailerSplashVerticalOffset;
        c.reactiveWaterWakeStrength = this.reactiveWaterWakeStrength;
        c.reactiveWaterWaterTintMix = this.reactiveWaterWaterTintMix;
        c.saturation = this.saturation;
        c.sculkDustColor = this.sculkDustColor;
        c.sculkDustDensity = this.sculkDustDensity;
        c.sculkDustDirectionDegrees = this.sculkDustDirectionDegrees;
        c.sculkDustDirectionRandomness = this.sculkDustDirectionRandomness;
        c.sculkDustDriftSpeed = this.sculkDustDriftSpeed;
        c.sculkDustEmissive = this.sculkDustEmissive;
        c.sculkDustEnabled = this.sculkDustEnabled;
        c.sculkDustHeightRange = this.sculkDustHeightRange;
        c.sculkDustLifetimeSeconds = this.sculkDustLifetimeSeconds;
        c.sculkDustNearFadeDistance = this.sculkDustNearFadeDistance;
        c.sculkDustOpacity = this.sculkDustOpacity;
        c.sculkDustParticleCap = this.sculkDustParticleCap;
        c.sculkDustSize = this.sculkDustSize;
        c.sculkDustSpawnRange = this.sculkDustSpawnRange;
        c.sculkDustSpeedVariation = this.sculkDustSpeedVariation;
        c.sculkDustSquish = this.sculkDustSquish;
        c.sculkDustUpwardSpeed = this.sculkDustUpwardSpeed;
        c.sculkDustWiggleAmplitude = this.sculkDustWiggleAmplitude;
        c.sculkDustWiggleFrequency = this.sculkDustWiggleFrequency;
        c.shellLitterBeachBiomesOnly = this.shellLitterBeachBiomesOnly;
        c.shellLitterContactVolume = this.shellLitterContactVolume;
        c.shellLitterDensity = this.shellLitterDensity;
        c.shellLitterEnabled = this.shellLitterEnabled;
        c.shellLitterFallSpeed = this.shellLitterFallSpeed;
        c.shellLitterFriction = this.shellLitterFriction;
        c.shellLitterParticleCap = this.shellLitterParticleCap;
        c.shellLitterPileChance = this.shellLitterPileChance;
        c.shellLitterPileCount = this.shellLitterPileCount;
        c.shellLitterPileHeight = this.shellLitterPileHeight;
        c.shellLitterPileRadius = this.shellLitterPileRadius;
        c.shellLitterPushStrength = this.shellLitterPushStrength;
        c.shellLitterReactionRadius = this.shellLitterReactionRadius;
        c.shellLitterRotationFriction = this.shellLitterRotationFriction;
        c.shellLitterScanAttempts = this.shellLitterScanAttempts;
        c.shellLitterSize = this.shellLitterSize;
        c.shellLitterSpawnRange = this.shellLitterSpawnRange;
        c.shootingStarAnimationSpeed = this.shootingStarAnimationSpeed;
        c.shootingStarBrightness = this.shootingStarBrightness;
        c.shootingStarColorPunch = this.shootingStarColorPunch;
        c.shootingStarCurve = this.shootingStarCurve;
        c.shootingStarDirectionMode = this.shootingStarDirectionMode;
        c.shootingStarDustHoldSeconds = this.shootingStarDustHoldSeconds;
        c.shootingStarFixedAngleDegrees = this.shootingStarFixedAngleDegrees;
        c.shootingStarFixedAngleSpread = this.shootingStarFixedAngleSpread;
        c.shootingStarFixedX = this.shootingStarFixedX;
        c.shootingStarFixedY = this.shootingStarFixedY;
        c.shootingStarFrequency = this.shootingStarFrequency;
        c.shootingStarHue = this.shootingStarHue;
        c.shootingStarHue2 = this.shootingStarHue2;
        c.shootingStarHue3 = this.shootingStarHue3;
        c.shootingStarMaxSeconds = this.shootingStarMaxSeconds;
        c.shootingStarMaxTravelSpeed = this.shootingStarMaxTravelSpeed;
        c.shootingStarMinSeconds = this.shootingStarMinSeconds;
        c.shootingStarSaturation = this.shootingStarSaturation;
        c.shootingStarsEnabled = this.shootingStarsEnabled;
        c.shootingStarSize = this.shootingStarSize;
        c.shootingStarTrailBrightness = this.shootingStarTrailBrightness;
        c.shootingStarTrailDurationSeconds = this.shootingStarTrailDurationSeconds;
        c.shootingStarTrailEnabled = this.shootingStarTrailEnabled;
        c.shootingStarTrailHue = this.shootingStarTrailHue;
        c.shootingStarTrailLength = this.shootingStarTrailLength;
        c.shootingStarTrailOpacity = this.shootingStarTrailOpacity;
        c.shootingStarTrailSaturation = this.shootingStarTrailSaturation;
        c.shootingStarTrailWidth = this.shootingStarTrailWidth;
        c.shootingStarTravelSpeed = this.shootingStarTravelSpeed;
        c.shoreFoamEnabled = this.shoreFoamEnabled;
        c.skyDirectionalFadeSeconds = this.skyDirectionalFadeSeconds;
        c.skyDirectionalHorizonGradient = this.skyDirectionalHorizonGradient;
        c.skyDirectionalHorizonRadius = this.skyDirectionalHorizonRadius;
        c.skyDirectionalHorizonShift = this.skyDirectionalHorizonShift;
        c.skyDirectionalStrength = this.skyDirectionalStrength;
        c.skyEnabled = this.skyEnabled;
        c.skyHorizon = this.skyHorizon;
        c.skyIntensity = this.skyIntensity;
        c.skyNight = this.skyNight;
        c.skyNightFallEnd = this.skyNightFallEnd;
        c.skyNightFallStart = this.skyNightFallStart;
        c.skyVolumetricRaysDensity = this.skyVolumetricRaysDensity;
        c.skyVolumetricRaysDustAmount = this.skyVolumetricRaysDustAmount;
        c.skyVolumetricRaysEnabled = this.skyVolumetricRaysEnabled;
        c.skyVolumetricRaysIntensity = this.skyVolumetricRaysIntensity;
        c.skyVolumetricRaysNearFade = this.skyVolumetricRaysNearFade;
        c.skyVolumetricRaysRainCutoff = this.skyVolumetricRaysRainCutoff;
        c.skyVolumetricRaysSamples = this.skyVolumetricRaysSamples;
        c.skyVolumetricRaysShadowSharpness = this.skyVolumetricRaysShadowSharpness;
        c.skyVolumetricRaysShaftContrast = this.skyVolumetricRaysShaftContrast;
        c.skyVolumetricRaysSideVisibility = this.skyVolumetricRaysSideVisibility;
        c.skyVolumetricRaysSkySpread = this.skyVolumetricRaysSkySpread;
        c.skyVolumetricRaysSkyThreshold = this.skyVolumetricRaysSkyThreshold;
        c.skyVolumetricRaysSkyVisibility = this.skyVolumetricRaysSkyVisibility;
        c.skyVolumetricRaysSmoothing = this.skyVolumetricRaysSmoothing;
        c.skyVolumetricRaysSourceBlend = this.skyVolumetricRaysSourceBlend;
        c.skyVolumetricRaysSourceDeadZoneDegrees = this.skyVolumetricRaysSourceDeadZoneDegrees;
        c.skyVolumetricRaysSourceMode = this.skyVolumetricRaysSourceMode;
        c.skyVolumetricRaysSurfaceLight = this.skyVolumetricRaysSurfaceLight;
        c.skyVolumetricRaysSurfaceOcclusion = this.skyVolumetricRaysSurfaceOcclusion;
        c.skyVolumetricRaysSurfaceShadow = this.skyVolumetricRaysSurfaceShadow;
        c.skyVolumetricRaysVolumeDistance = this.skyVolumetricRaysVolumeDistance;
        c.skyVolumetricRaysWorldScale = this.skyVolumetricRaysWorldScale;
        c.skyWarmth = this.skyWarmth;
        c.skyZenith = this.skyZenith;
        c.softParticlesEnabled = this.softParticlesEnabled;
        c.starAmount = this.starAmount;
        c.starBrightness = this.starBrightness;
        c.starGlowCap = this.starGlowCap;
        c.starGlowEnabled = this.starGlowEnabled;
        c.starGlowIntensity = this.starGlowIntensity;
        c.starGlowSize = this.starGlowSize;
        c.starsEnabled = this.starsEnabled;
        c.starSize = this.starSize;
        c.starTwinkle = this.starTwinkle;
        c.sunBloomBrightness = this.sunBloomBrightness;
        c.sunBloomScale = this.sunBloomScale;
        c.sunRotationDegrees = this.sunRotationDegrees;
        c.sunTextureScale = this.sunTextureScale;
        c.sunType = this.sunType;
        c.surfaceImprintCustomBlocks = this.surfaceImprintCustomBlocks == null ? null : new ArrayList<>(this.surfaceImprintCustomBlocks);
        c.surfaceImprintDensity = this.surfaceImprintDensity;
        c.surfaceImprintDepth = this.surfaceImprintDepth;
        c.surfaceImprintEdgeNoise = this.surfaceImprintEdgeNoise;
        c.surfaceImprintFadeInSeconds = this.surfaceImprintFadeInSeconds;
        c.surfaceImprintFadeOutSeconds = this.surfaceImprintFadeOutSeconds;
        c.surfaceImprintLandingOpacityMultiplier = this.surfaceImprintLandingOpacityMultiplier;
        c.surfaceImprintLandingSizeMultiplier = this.surfaceImprintLandingSizeMultiplier;
        c.surfaceImprintLifetimeSeconds = this.surfaceImprintLifetimeSeconds;
        c.surfaceImprintOpacity = this.surfaceImprintOpacity;
        c.surfaceImprintParticleCap = this.surfaceImprintParticleCap;
        c.surfaceImprintRange = this.surfaceImprintRange;
        c.surfaceImprintsDirtEnabled = this.surfaceImprintsDirtEnabled;
        c.surfaceImprintsEnabled = this.surfaceImprintsEnabled;
        c.surfaceImprintsGrassEnabled = this.surfaceImprintsGrassEnabled;
        c.surfaceImprintSize = this.surfaceImprintSize;
        c.surfaceImprintsMobsEnabled = this.surfaceImprintsMobsEnabled;
        c.surfaceImprintsMudEnabled = this.surfaceImprintsMudEnabled;
        c.surfaceImprintsPlayersEnabled = this.surfaceImprintsPlayersEnabled;
        c.surfaceImprintsSandEnabled = this.surfaceImprintsSandEnabled;
        c.surfaceImprintsSnowEnabled = this.surfaceImprintsSnowEnabled;
        c.surfaceImprintStepDistance = this.surfaceImprintStepDistance;
        c.surfaceImprintsWetGroundEnabled = this.surfaceImprintsWetGroundEnabled;
        c.surfaceImprintWindStreakDensity = this.surfaceImprintWindStreakDensity;
        c.surfaceImprintWindStreakDirection = this.surfaceImprintWindStreakDirection;
        c.surfaceImprintWindStreakDirectionVariation = this.surfaceImprintWindStreakDirectionVariation;
        c.surfaceImprintWindStreakLength = this.surfaceImprintWindStreakLength;
        c.surfaceImprintWindStreakLengthVariation = this.surfaceImprintWindStreakLengthVariation;
        c.surfaceImprintWindStreakLifetimeSeconds = this.surfaceImprintWindStreakLifetimeSeconds;
        c.surfaceImprintWindStreakNoise = this.surfaceImprintWindStreakNoise;
        c.surfaceImprintWindStreakOpacity = this.surfaceImprintWindStreakOpacity;
        c.surfaceImprintWindStreakRainDensityBoost = this.surfaceImprintWindStreakRainDensityBoost;
        c.surfaceImprintWindStreakRange = this.surfaceImprintWindStreakRange;
        c.surfaceImprintWindStreaksEnabled = this.surfaceImprintWindStreaksEnabled;
        c.surfaceImprintWindStreakSpeed = this.surfaceImprintWindStreakSpeed;
        c.surfaceImprintWindStreakSpeedVariation = this.surfaceImprintWindStreakSpeedVariation;
        c.surfaceImprintWindStreakThunderDensityBoost = this.surfaceImprintWindStreakThunderDensityBoost;
        c.surfaceImprintWindStreakWidth = this.surfaceImprintWindStreakWidth;
        c.surfaceImprintWindStreakWidthVariation = this.surfaceImprintWindStreakWidthVariation;
        c.surfaceMovementVariationFoliageSwayEnabled = this.surfaceMovementVariationFoliageSwayEnabled;
        c.surfaceMovementVariationGrassBladesEnabled = this.surfaceMovementVariationGrassBladesEnabled;
        c.surfaceMovementVariationLeafLitterEnabled = this.surfaceMovementVariationLeafLitterEnabled;
        c.terrainCausticsEnabled = this.terrainCausticsEnabled;
        c.thunderBiomeVisualBlend = this.thunderBiomeVisualBlend;
        c.thunderBiomeVisuals = copyProfileMap(this.thunderBiomeVisuals, BiomeVisualProfile::copy);
        c.thunderBiomeVisualsEnabled = this.thunderBiomeVisualsEnabled;
        c.thunderCloudBlend = this.thunderCloudBlend;
        c.thunderCloudColor = this.thunderCloudColor;
        c.thunderFogBlend = this.thunderFogBlend;
        c.thunderFogColor = this.thunderFogColor;
        c.thunderFogEnd = this.thunderFogEnd;
        c.thunderFogStart = this.thunderFogStart;
        c.thunderHazeBlend = this.thunderHazeBlend;
        c.thunderHazeColor = this.thunderHazeColor;
        c.thunderSkyBlend = this.thunderSkyBlend;
        c.thunderSkyColor = this.thunderSkyColor;
        c.torchModernSmokeEnabled = this.torchModernSmokeEnabled;
        c.torchModernSmokeLifetimeSeconds = this.torchModernSmokeLifetimeSeconds;
        c.torchModernSmokeOpacity = this.torchModernSmokeOpacity;
        c.torchModernSmokeRiseSpeed = this.torchModernSmokeRiseSpeed;
        c.torchModernSmokeSize = this.torchModernSmokeSize;
        c.torchParticleDensity = this.torchParticleDensity;
        c.torchParticleDrag = this.torchParticleDrag;
        c.torchParticleRiseSpeed = this.torchParticleRiseSpeed;
        c.torchParticlesEnabled = this.torchParticlesEnabled;
        c.torchParticleSpawnRadius = this.torchParticleSpawnRadius;
        c.torchParticlesPerEvent = this.torchParticlesPerEvent;
        c.torchParticleSpreadSpeed = this.torchParticleSpreadSpeed;
        c.torchParticleTurbulence = this.torchParticleTurbulence;
        c.underwaterCausticStrength = this.underwaterCausticStrength;
        c.underwaterChestBubbleBurstDensity = this.underwaterChestBubbleBurstDensity;
        c.underwaterChestBubbleDensity = this.underwaterChestBubbleDensity;
        c.underwaterChestBubbleDrift = this.underwaterChestBubbleDrift;
        c.underwaterChestBubbleFloatSpeed = this.underwaterChestBubbleFloatSpeed;
        c.underwaterChestBubbleForwardSpeed = this.underwaterChestBubbleForwardSpeed;
        c.underwaterChestBubbleLifetimeSeconds = this.underwaterChestBubbleLifetimeSeconds;
        c.underwaterChestBubblePopChance = this.underwaterChestBubblePopChance;
        c.underwaterChestBubblePopEnabled = this.underwaterChestBubblePopEnabled;
        c.underwaterChestBubblePopPitch = this.underwaterChestBubblePopPitch;
        c.underwaterChestBubblePopSoundEnabled = this.underwaterChestBubblePopSoundEnabled;
        c.underwaterChestBubblePopVolume = this.underwaterChestBubblePopVolume;
        c.underwaterChestBubbleRange = this.underwaterChestBubbleRange;
        c.underwaterChestBubbleRiseSpeed = this.underwaterChestBubbleRiseSpeed;
        c.underwaterChestBubblesEnabled = this.underwaterChestBubblesEnabled;
        c.underwaterChestBubblesEnderChests = this.underwaterChestBubblesEnderChests;
        c.underwaterChestBubbleSpread = this.underwaterChestBubbleSpread;
        c.underwaterColorRolloff = this.underwaterColorRolloff;
        c.underwaterPolishEnabled = this.underwaterPolishEnabled;
        c.useDimensionTweaks = this.useDimensionTweaks;
        c.vanillaStarsEnabled = this.vanillaStarsEnabled;
        c.vibrance = this.vibrance;
        c.vignetteColor = this.vignetteColor;
        c.vignetteDarknessResponse = this.vignetteDarknessResponse;
        c.vignetteEnabled = this.vignetteEnabled;
        c.vignetteIntensity = this.vignetteIntensity;
        c.vignetteOffsetX = this.vignetteOffsetX;
        c.vignetteOffsetY = this.vignetteOffsetY;
        c.vignettePreserveWorldBorder = this.vignettePreserveWorldBorder;
        c.vignetteRadius = this.vignetteRadius;
        c.vignetteRoundness = this.vignetteRoundness;
        c.vignetteSoftness = this.vignetteSoftness;
        c.wallTorchParticlesEnabled = this.wallTorchParticlesEnabled;
        c.warmth = this.warmth;
        c.waterCascadeAnimationSpeed = this.waterCascadeAnimationSpeed;
        c.waterCascadeBounce = this.waterCascadeBounce;
        c.waterCascadeDensity = this.waterCascadeDensity;
        c.waterCascadeGravity = this.waterCascadeGravity;
        c.waterCascadeLift = this.waterCascadeLift;
        c.waterCascadeMinimumStrength = this.waterCascadeMinimumStrength;
        c.waterCascadeOpacity = this.waterCascadeOpacity;
        c.waterCascadeParticleCap = this.waterCascadeParticleCap;
        c.waterCascadeRange = this.waterCascadeRange;
        c.waterCascadeRevalidateSeconds = this.waterCascadeRevalidateSeconds;
        c.waterCascadeScanColumns = this.waterCascadeScanColumns;
        c.waterCascadesEnabled = this.waterCascadesEnabled;
        c.waterCascadeSiteCap = this.waterCascadeSiteCap;
        c.waterCascadeSize = this.waterCascadeSize;
        c.waterCascadeSizeVariation = this.waterCascadeSizeVariation;
        c.waterCascadeSoundEnabled = this.waterCascadeSoundEnabled;
        c.waterCascadeSoundRange = this.waterCascadeSoundRange;
        c.waterCascadeSoundVolume = this.waterCascadeSoundVolume;
        c.waterCascadeSpread = this.waterCascadeSpread;
        c.waterCascadeVerticalRange = this.waterCascadeVerticalRange;
        c.waterReflectionBodyDarkness = this.waterReflectionBodyDarkness;
        c.waterReflectionBodySaturation = this.waterReflectionBodySaturation;
        c.waterReflectionCaptureResolution = this.waterReflectionCaptureResolution;
        c.waterReflectionCloudsEnabled = this.waterReflectionCloudsEnabled;
        c.waterReflectionColorSaturation = this.waterReflectionColorSaturation;
        c.waterReflectionContrast = this.waterReflectionContrast;
        c.waterReflectionDepthAbsorption = this.waterReflectionDepthAbsorption;
        c.waterReflectionFoamSuppression = this.waterReflectionFoamSuppression;
        c.waterReflectionFocusStability = this.waterReflectionFocusStability;
        c.waterReflectionGrazingBoost = this.waterReflectionGrazingBoost;
        c.waterReflectionHeightTolerance = this.waterReflectionHeightTolerance;
        c.waterReflectionMotionDirection = this.waterReflectionMotionDirection;
        c.waterReflectionMotionScale = this.waterReflectionMotionScale;
        c.waterReflectionMotionSpeed = this.waterReflectionMotionSpeed;
        c.waterReflectionMotionStrength = this.waterReflectionMotionStrength;
        c.waterReflectionPixelResolution = this.waterReflectionPixelResolution;
        c.waterReflectionRange = this.waterReflectionRange;
        c.waterReflectionRippleStretch = this.waterReflectionRippleStretch;
        c.waterReflectionsEnabled = this.waterReflectionsEnabled;
        c.waterReflectionShallowClarity = this.waterReflectionShallowClarity;
        c.waterReflectionSkyStrength = this.waterReflectionSkyStrength;
        c.waterReflectionStrength = this.waterReflectionStrength;
        c.waterReflectionStyle = this.waterReflectionStyle;
        c.waterReflectionSunGlintSharpness = this.waterReflectionSunGlintSharpness;
        c.waterReflectionSunGlintStrength = this.waterReflectionSunGlintStrength;
        c.waterReflectionSurfaceRoughness = this.waterReflectionSurfaceRoughness;
        c.waterReflectionTerrainStrength = this.waterReflectionTerrainStrength;
        c.waterReflectionUpdateInterval = this.waterReflectionUpdateInterval;
        c.waterReflectionWakeInfluence = this.waterReflectionWakeInfluence;
        c.weatherDesertWindSoundEnabled = this.weatherDesertWindSoundEnabled;
        c.weatherDesertWindSoundVolume = this.weatherDesertWindSoundVolume;
        c.weatherDustDensity = this.weatherDustDensity;
        c.weatherDustNightDensity = this.weatherDustNightDensity;
        c.weatherDustNightOpacity = this.weatherDustNightOpacity;
        c.weatherDustNightSize = this.weatherDustNightSize;
        c.weatherDustNightSpeed = this.weatherDustNightSpeed;
        c.weatherDustNightWindStrength = this.weatherDustNightWindStrength;
        c.weatherDustOpacity = this.weatherDustOpacity;
        c.weatherDustParticlesEnabled = this.weatherDustParticlesEnabled;
        c.weatherDustSize = this.weatherDustSize;
        c.weatherDustSpawnRange = this.weatherDustSpawnRange;
        c.weatherDustSpeed = this.weatherDustSpeed;
        c.weatherDustStormDensityBoost = this.weatherDustStormDensityBoost;
        c.weatherDustStormOpacityBoost = this.weatherDustStormOpacityBoost;
        c.weatherDustStormSizeBoost = this.weatherDustStormSizeBoost;
        c.weatherDustStormSpeedBoost = this.weatherDustStormSpeedBoost;
        c.weatherDustWeatherDensityBoost = this.weatherDustWeatherDensityBoost;
        c.weatherDustWeatherOpacityBoost = this.weatherDustWeatherOpacityBoost;
        c.weatherDustWeatherSizeBoost = this.weatherDustWeatherSizeBoost;
        c.weatherDustWeatherSpeedBoost = this.weatherDustWeatherSpeedBoost;
        c.weatherDustWeatherWindBoost = this.weatherDustWeatherWindBoost;
        c.weatherDustWindStrength = this.weatherDustWindStrength;
        c.weatherParticleCap = this.weatherParticleCap;
        c.weatherParticlesEnabled = this.weatherParticlesEnabled;
        c.weatherParticleWindDirection = this.weatherParticleWindDirection;
        c.weatherPassiveSnowBiomeIds = this.weatherPassiveSnowBiomeIds == null ? null : new ArrayList<>(this.weatherPassiveSnowBiomeIds);
        c.weatherPassiveSnowDensity = this.weatherPassiveSnowDensity;
        c.weatherPassiveSnowDirection = this.weatherPassiveSnowDirection;
        c.weatherPassiveSnowEnabled = this.weatherPassiveSnowEnabled;
        c.weatherPassiveSnowMaxLifetimeSeconds = this.weatherPassiveSnowMaxLifetimeSeconds;
        c.weatherPassiveSnowMinLifetimeSeconds = this.weatherPassiveSnowMinLifetimeSeconds;
        c.weatherPassiveSnowOpacity = this.weatherPassiveSnowOpacity;
        c.weatherPassiveSnowParticleCap = this.weatherPassiveSnowParticleCap;
        c.weatherPassiveSnowRandomDrift = this.weatherPassiveSnowRandomDrift;
        c.weatherPassiveSnowRotationSpeed = this.weatherPassiveSnowRotationSpeed;
        c.weatherPassiveSnowSize = this.weatherPassiveSnowSize;
        c.weatherPassiveSnowSpawnHeight = this.weatherPassiveSnowSpawnHeight;
        c.weatherPassiveSnowSpawnRange = this.weatherPassiveSnowSpawnRange;
        c.weatherPassiveSnowSpeed = this.weatherPassiveSnowSpeed;
        c.weatherPassiveSnowSwaySpeed = this.weatherPassiveSnowSwaySpeed;
        c.weatherPassiveSnowSwayStrength = this.weatherPassiveSnowSwayStrength;
        c.weatherPassiveSnowWindStrength = this.weatherPassiveSnowWindStrength;
        c.weatherSnowDensity = this.weatherSnowDensity;
        c.weatherSnowFallAngle = this.weatherSnowFallAngle;
        c.weatherSnowOpacity = this.weatherSnowOpacity;
        c.weatherSnowParticlesEnabled = this.weatherSnowParticlesEnabled;
        c.weatherSnowRandomDrift = this.weatherSnowRandomDrift;
        c.weatherSnowRotationChance = this.weatherSnowRotationChance;
        c.weatherSnowRotationEnabled = this.weatherSnowRotationEnabled;
        c.weatherSnowRotationSpeed = this.weatherSnowRotationSpeed;
        c.weatherSnowRotationVariation = this.weatherSnowRotationVariation;
        c.weatherSnowSize = this.weatherSnowSize;
        c.weatherSnowSpawnHeight = this.weatherSnowSpawnHeight;
        c.weatherSnowSpawnRange = this.weatherSnowSpawnRange;
        c.weatherSnowSpeed = this.weatherSnowSpeed;
        c.weatherSnowSwaySpeed = this.weatherSnowSwaySpeed;
        c.weatherSnowSwayStrength = this.weatherSnowSwayStrength;
        c.weatherSnowWindStrength = this.weatherSnowWindStrength;
        c.weatherVanillaSnowEnabled = this.weatherVanillaSnowEnabled;
        c.wetWeatherBloomBoost = this.wetWeatherBloomBoost;
        c.wetWeatherEnabled = this.wetWeatherEnabled;
        c.wetWeatherSpecularBoost = this.wetWeatherSpecularBoost;
        c.windAirSamples = this.windAirSamples;
        c.windDirectionDegrees = this.windDirectionDegrees;
        c.windParticlesEnabled = this.windParticlesEnabled;
        c.worldAmbienceBirdBiomes = copyProfileMap(this.worldAmbienceBirdBiomes, WorldAmbienceBirdProfile::copy);
        c.worldAmbienceBirdCallChance = this.worldAmbienceBirdCallChance;
        c.worldAmbienceBirdCallExcerptMaxSeconds = this.worldAmbienceBirdCallExcerptMaxSeconds;
        c.worldAmbienceBirdCallExcerptMinSeconds = this.worldAmbienceBirdCallExcerptMinSeconds;
        c.worldAmbienceBirdCallFadeInSeconds = this.worldAmbienceBirdCallFadeInSeconds;
        c.worldAmbienceBirdCallFadeOutSeconds = this.worldAmbienceBirdCallFadeOutSeconds;
        c.worldAmbienceBirdCallMaxSeconds = this.worldAmbienceBirdCallMaxSeconds;
        c.worldAmbienceBirdCallMinSeconds = this.worldAmbienceBirdCallMinSeconds;
        c.worldAmbienceBirdCallRange = this.worldAmbienceBirdCallRange;
        c.worldAmbienceBirdCallVolume = this.worldAmbienceBirdCallVolume;
        c.worldAmbienceBirdCap = this.worldAmbienceBirdCap;
        c.worldAmbienceBirdDensity = this.worldAmbienceBirdDensity;
        c.worldAmbienceBirdFlapSpeed = this.worldAmbienceBirdFlapSpeed;
        c.worldAmbienceBirdFlightHeight = this.worldAmbienceBirdFlightHeight;
        c.worldAmbienceBirdFlockRange = this.worldAmbienceBirdFlockRange;
        c.worldAmbienceBirdFlockStrength = this.worldAmbienceBirdFlockStrength;
        c.worldAmbienceBirdFlyAwayVolume = this.worldAmbienceBirdFlyAwayVolume;
        c.worldAmbienceBirdHingedDownstrokeDegrees = this.worldAmbienceBirdHingedDownstrokeDegrees;
        c.worldAmbienceBirdHingedFlapMaxScale = this.worldAmbienceBirdHingedFlapMaxScale;
        c.worldAmbienceBirdHingedFlapMinScale = this.worldAmbienceBirdHingedFlapMinScale;
        c.worldAmbienceBirdHingedFlapSpeed = this.worldAmbienceBirdHingedFlapSpeed;
        c.worldAmbienceBirdHingedFlapVariationSeconds = this.worldAmbienceBirdHingedFlapVariationSeconds;
        c.worldAmbienceBirdHingedGlideFrequency = this.worldAmbienceBirdHingedGlideFrequency;
        c.worldAmbienceBirdHingedGlideMaxSeconds = this.worldAmbienceBirdHingedGlideMaxSeconds;
        c.worldAmbienceBirdHingedGlideMinSeconds = this.worldAmbienceBirdHingedGlideMinSeconds;
        c.worldAmbienceBirdHingedLandingBoost = this.worldAmbienceBirdHingedLandingBoost;
        c.worldAmbienceBirdHingedSmoothness = this.worldAmbienceBirdHingedSmoothness;
        c.worldAmbienceBirdHingedUpstrokeDegrees = this.worldAmbienceBirdHingedUpstrokeDegrees;
        c.worldAmbienceBirdHingedWings = this.worldAmbienceBirdHingedWings;
        c.worldAmbienceBirdMaxSpeed = this.worldAmbienceBirdMaxSpeed;
        c.worldAmbienceBirdMinSpawnDistance = this.worldAmbienceBirdMinSpawnDistance;
        c.worldAmbienceBirdMinSpeed = this.worldAmbienceBirdMinSpeed;
        c.worldAmbienceBirdOpenAirFallback = this.worldAmbienceBirdOpenAirFallback;
        c.worldAmbienceBirdPerchChance = this.worldAmbienceBirdPerchChance;
        c.worldAmbienceBirdPreferredDistance = this.worldAmbienceBirdPreferredDistance;
        c.worldAmbienceBirdReactionDistance = this.worldAmbienceBirdReactionDistance;
        c.worldAmbienceBirdsEnabled = this.worldAmbienceBirdsEnabled;
        c.worldAmbienceBirdSeparationDistance = this.worldAmbienceBirdSeparationDistance;
        c.worldAmbienceBirdSize = this.worldAmbienceBirdSize;
        c.worldAmbienceBirdSpawnRange = this.worldAmbienceBirdSpawnRange;
        c.worldAmbienceBirdSpawnRate = this.worldAmbienceBirdSpawnRate;
        c.worldAmbienceButterfliesEnabled = this.worldAmbienceButterfliesEnabled;
        c.worldAmbienceButterflyCap = this.worldAmbienceButterflyCap;
        c.worldAmbienceButterflyDensity = this.worldAmbienceButterflyDensity;
        c.worldAmbienceButterflyFlapSpeed = this.worldAmbienceButterflyFlapSpeed;
        c.worldAmbienceButterflyFlightHeight = this.worldAmbienceButterflyFlightHeight;
        c.worldAmbienceButterflyHingedDownstrokeDegrees = this.worldAmbienceButterflyHingedDownstrokeDegrees;
        c.worldAmbienceButterflyHingedFlapSpeed = this.worldAmbienceButterflyHingedFlapSpeed;
        c.worldAmbienceButterflyHingedSmoothness = this.worldAmbienceButterflyHingedSmoothness;
        c.worldAmbienceButterflyHingedUpstrokeDegrees = this.worldAmbienceButterflyHingedUpstrokeDegrees;
        c.worldAmbienceButterflyHingedWings = this.worldAmbienceButterflyHingedWings;
        c.worldAmbienceButterflyLifetimeSeconds = this.worldAmbienceButterflyLifetimeSeconds;
        c.worldAmbienceButterflyMinSpawnDistance = this.worldAmbienceButterflyMinSpawnDistance;
        c.worldAmbienceButterflySpawnRange = this.worldAmbienceButterflySpawnRange;
        c.worldAmbienceButterflySpawnRate = this.worldAmbienceButterflySpawnRate;
        c.worldAmbienceButterflySpeed = this.worldAmbienceButterflySpeed;
        c.worldAmbienceButterflySquishAmplitude = this.worldAmbienceButterflySquishAmplitude;
        c.worldAmbienceButterflySquishFrequency = this.worldAmbienceButterflySquishFrequency;
        c.worldAmbienceButterflyWander = this.worldAmbienceButterflyWander;
        c.worldAmbienceDistantLightRayCap = this.worldAmbienceDistantLightRayCap;
        c.worldAmbienceDistantLightRayDensity = this.worldAmbienceDistantLightRayDensity;
        c.worldAmbienceDistantLightRayFadeSeconds = this.worldAmbienceDistantLightRayFadeSeconds;
        c.worldAmbienceDistantLightRayFieldLayers = this.worldAmbienceDistantLightRayFieldLayers;
        c.worldAmbienceDistantLightRayFieldSpread = this.worldAmbienceDistantLightRayFieldSpread;
        c.worldAmbienceDistantLightRayLifetimeSeconds = this.worldAmbienceDistantLightRayLifetimeSeconds;
        c.worldAmbienceDistantLightRayMaxDistance = this.worldAmbienceDistantLightRayMaxDistance;
        c.worldAmbienceDistantLightRayMinDistance = this.worldAmbienceDistantLightRayMinDistance;
        c.worldAmbienceDistantLightRayOpacity = this.worldAmbienceDistantLightRayOpacity;
        c.worldAmbienceDistantLightRaysEnabled = this.worldAmbienceDistantLightRaysEnabled;
        c.worldAmbienceDistantLightRaySize = this.worldAmbienceDistantLightRaySize;
        c.worldAmbienceDistantLightRaySizeVariation = this.worldAmbienceDistantLightRaySizeVariation;
        c.worldAmbienceDistantLightRayWorldHeight = this.worldAmbienceDistantLightRayWorldHeight;
        c.worldAmbienceFirefliesEnabled = this.worldAmbienceFirefliesEnabled;
        c.worldAmbienceFireflyAlpha = this.worldAmbienceFireflyAlpha;
        c.worldAmbienceFireflyBrightness = this.worldAmbienceFireflyBrightness;
        c.worldAmbienceFireflyDensity = this.worldAmbienceFireflyDensity;
        c.worldAmbienceFireflyHue = this.worldAmbienceFireflyHue;
        c.worldAmbienceFireflySaturation = this.worldAmbienceFireflySaturation;
        c.worldAmbienceFireflySize = this.worldAmbienceFireflySize;
        c.worldAmbienceGooseFlockAltitude = this.worldAmbienceGooseFlockAltitude;
        c.worldAmbienceGooseFlockCap = this.worldAmbienceGooseFlockCap;
        c.worldAmbienceGooseFlockDarkenEndDistance = this.worldAmbienceGooseFlockDarkenEndDistance;
        c.worldAmbienceGooseFlockDarkenStartDistance = this.worldAmbienceGooseFlockDarkenStartDistance;
        c.worldAmbienceGooseFlockFadeSeconds = this.worldAmbienceGooseFlockFadeSeconds;
        c.worldAmbienceGooseFlockFarBrightness = this.worldAmbienceGooseFlockFarBrightness;
        c.worldAmbienceGooseFlockFlapSpeed = this.worldAmbienceGooseFlockFlapSpeed;
        c.worldAmbienceGooseFlockFlightSeconds = this.worldAmbienceGooseFlockFlightSeconds;
        c.worldAmbienceGooseFlockMaxCount = this.worldAmbienceGooseFlockMaxCount;
        c.worldAmbienceGooseFlockMaxSeconds = this.worldAmbienceGooseFlockMaxSeconds;
        c.worldAmbienceGooseFlockMinCount = this.worldAmbienceGooseFlockMinCount;
        c.worldAmbienceGooseFlockMinSeconds = this.worldAmbienceGooseFlockMinSeconds;
        c.worldAmbienceGooseFlockRouteDistance = this.worldAmbienceGooseFlockRouteDistance;
        c.worldAmbienceGooseFlocksEnabled = this.worldAmbienceGooseFlocksEnabled;
        c.worldAmbienceGooseFlockSize = this.worldAmbienceGooseFlockSize;
        c.worldAmbienceGooseFlockSoundChance = this.worldAmbienceGooseFlockSoundChance;
        c.worldAmbienceGooseFlockSoundExcerptMaxSeconds = this.worldAmbienceGooseFlockSoundExcerptMaxSeconds;
        c.worldAmbienceGooseFlockSoundExcerptMinSeconds = this.worldAmbienceGooseFlockSoundExcerptMinSeconds;
        c.worldAmbienceGooseFlockSoundFadeInSeconds = this.worldAmbienceGooseFlockSoundFadeInSeconds;
        c.worldAmbienceGooseFlockSoundFadeOutSeconds = this.worldAmbienceGooseFlockSoundFadeOutSeconds;
        c.worldAmbienceGooseFlockSoundVolume = this.worldAmbienceGooseFlockSoundVolume;
        c.worldAmbienceGooseFlockSpeed = this.worldAmbienceGooseFlockSpeed;
        c.worldAmbienceGooseFlockSpread = this.worldAmbienceGooseFlockSpread;
        c.worldAmbienceImportEnabled = this.worldAmbienceImportEnabled;
        c.worldAmbienceImportIntensity = this.worldAmbienceImportIntensity;
        c.worldAmbienceImportParticleCap = this.worldAmbienceImportParticleCap;
        c.worldAmbienceImportSpawnRange = this.worldAmbienceImportSpawnRange;
        c.worldAmbienceLensFlareBrightness = this.worldAmbienceLensFlareBrightness;
        c.worldAmbienceLensFlareEdgeFade = this.worldAmbienceLensFlareEdgeFade;
        c.worldAmbienceLensFlareEnabled = this.worldAmbienceLensFlareEnabled;
        c.worldAmbienceLensFlareGhost1OffsetX = this.worldAmbienceLensFlareGhost1OffsetX;
        c.worldAmbienceLensFlareGhost1OffsetY = this.worldAmbienceLensFlareGhost1OffsetY;
        c.worldAmbienceLensFlareGhost1Size = this.worldAmbienceLensFlareGhost1Size;
        c.worldAmbienceLensFlareGhost2OffsetX = this.worldAmbienceLensFlareGhost2OffsetX;
        c.worldAmbienceLensFlareGhost2OffsetY = this.worldAmbienceLensFlareGhost2OffsetY;
        c.worldAmbienceLensFlareGhost2Size = this.worldAmbienceLensFlareGhost2Size;
        c.worldAmbienceLensFlareGhost3OffsetX = this.worldAmbienceLensFlareGhost3OffsetX;
        c.worldAmbienceLensFlareGhost3OffsetY = this.worldAmbienceLensFlareGhost3OffsetY;
        c.worldAmbienceLensFlareGhost3Size = this.worldAmbienceLensFlareGhost3Size;
        c.worldAmbienceLensFlareGhost4OffsetX = this.worldAmbienceLensFlareGhost4OffsetX;
        c.worldAmbienceLensFlareGhost4OffsetY = this.worldAmbienceLensFlareGhost4OffsetY;
        c.worldAmbienceLensFlareGhost4Size = this.worldAmbienceLensFlareGhost4Size;
        c.worldAmbienceLensFlareGhost5OffsetX = this.worldAmbienceLensFlareGhost5OffsetX;
        c.worldAmbienceLensFlareGhost5OffsetY = this.worldAmbienceLensFlareGhost5OffsetY;
        c.worldAmbienceLensFlareGhost5Size = this.worldAmbienceLensFlareGhost5Size;
        c.worldAmbienceLensFlareGhost6OffsetX = this.worldAmbienceLensFlareGhost6OffsetX;
        c.worldAmbienceLensFlareGhost6OffsetY = this.worldAmbienceLensFlareGhost6OffsetY;
        c.worldAmbienceLensFlareGhost6Size = this.worldAmbienceLensFlareGhost6Size;
        c.worldAmbienceLensFlareGhostCount = this.worldAmbienceLensFlareGhostCount;
        c.worldAmbienceLensFlareGhostPixelation = this.worldAmbienceLensFlareGhostPixelation;
        c.worldAmbienceLensFlareGhostSpread = this.worldAmbienceLensFlareGhostSpread;
        c.worldAmbienceLensFlareHaloOffsetX = this.worldAmbienceLensFlareHaloOffsetX;
        c.worldAmbienceLensFlareHaloOffsetY = this.worldAmbienceLensFlareHaloOffsetY;
        c.worldAmbienceLensFlareHaloSize = this.worldAmbienceLensFlareHaloSize;
        c.worldAmbienceLensFlareHueShift = this.worldAmbienceLensFlareHueShift;
        c.worldAmbienceLensFlareOpacity = this.worldAmbienceLensFlareOpacity;
        c.worldAmbienceLensFlareSaturation = this.worldAmbienceLensFlareSaturation;
        c.worldAmbienceLensFlareSize = this.worldAmbienceLensFlareSize;
        c.worldAmbienceLensFlareStrength = this.worldAmbienceLensFlareStrength;
        c.worldAmbienceLensFlareVerticalOffsetX = this.worldAmbienceLensFlareVerticalOffsetX;
        c.worldAmbienceLensFlareVerticalOffsetY = this.worldAmbienceLensFlareVerticalOffsetY;
        c.worldAmbienceLensFlareVerticalScatter = this.worldAmbienceLensFlareVerticalScatter;
        c.worldAmbienceLensFlareVerticalSize = this.worldAmbienceLensFlareVerticalSize;
        c.worldAmbienceLensFlareWideHeightScale = this.worldAmbienceLensFlareWideHeightScale;
        c.worldAmbienceLensFlareWideOffsetX = this.worldAmbienceLensFlareWideOffsetX;
        c.worldAmbienceLensFlareWideOffsetY = this.worldAmbienceLensFlareWideOffsetY;
        c.worldAmbienceLensFlareWideSize = this.worldAmbienceLensFlareWideSize;
        c.worldAmbienceLightRayCap = this.worldAmbienceLightRayCap;
        c.worldAmbienceLightRayDensity = this.worldAmbienceLightRayDensity;
        c.worldAmbienceLightRayLength = this.worldAmbienceLightRayLength;
        c.worldAmbienceLightRayLifetimeSeconds = this.worldAmbienceLightRayLifetimeSeconds;
        c.worldAmbienceLightRaysEnabled = this.worldAmbienceLightRaysEnabled;
        c.worldAmbienceLightRaySize = this.worldAmbienceLightRaySize;
        c.worldAmbienceLightRaysUnderwaterEnabled = this.worldAmbienceLightRaysUnderwaterEnabled;
        c.worldAmbienceLightRayUnderwaterFrequency = this.worldAmbienceLightRayUnderwaterFrequency;
        c.worldAmbienceLightRayXOffset = this.worldAmbienceLightRayXOffset;
        c.worldAmbienceLightRayXStretch = this.worldAmbienceLightRayXStretch;
        c.worldAmbienceLightRayYOffset = this.worldAmbienceLightRayYOffset;
        c.worldAmbienceLightRayYStretch = this.worldAmbienceLightRayYStretch;
        c.worldAmbiencePollenDensity = this.worldAmbiencePollenDensity;
        c.worldAmbiencePollenEnabled = this.worldAmbiencePollenEnabled;
        c.worldAmbienceTumbleweedBounce = this.worldAmbienceTumbleweedBounce;
        c.worldAmbienceTumbleweedBounceHeight = this.worldAmbienceTumbleweedBounceHeight;
        c.worldAmbienceTumbleweedBounceSpeed = this.worldAmbienceTumbleweedBounceSpeed;
        c.worldAmbienceTumbleweedCap = this.worldAmbienceTumbleweedCap;
        c.worldAmbienceTumbleweedDensity = this.worldAmbienceTumbleweedDensity;
        c.worldAmbienceTumbleweedDirectionDegrees = this.worldAmbienceTumbleweedDirectionDegrees;
        c.worldAmbienceTumbleweedHitSoundVolume = this.worldAmbienceTumbleweedHitSoundVolume;
        c.worldAmbienceTumbleweedLifetimeSeconds = this.worldAmbienceTumbleweedLifetimeSeconds;
        c.worldAmbienceTumbleweedMinSpawnDistance = this.worldAmbienceTumbleweedMinSpawnDistance;
        c.worldAmbienceTumbleweedPlayerPush = this.worldAmbienceTumbleweedPlayerPush;
        c.worldAmbienceTumbleweedPunchEnabled = this.worldAmbienceTumbleweedPunchEnabled;
        c.worldAmbienceTumbleweedPunchLift = this.worldAmbienceTumbleweedPunchLift;
        c.worldAmbienceTumbleweedPunchSoundVolume = this.worldAmbienceTumbleweedPunchSoundVolume;
        c.worldAmbienceTumbleweedPunchStrength = this.worldAmbienceTumbleweedPunchStrength;
        c.worldAmbienceTumbleweedRainDensityBoost = this.worldAmbienceTumbleweedRainDensityBoost;
        c.worldAmbienceTumbleweedRainSpeedBoost = this.worldAmbienceTumbleweedRainSpeedBoost;
        c.worldAmbienceTumbleweedRotationSpeed = this.worldAmbienceTumbleweedRotationSpeed;
        c.worldAmbienceTumbleweedsEnabled = this.worldAmbienceTumbleweedsEnabled;
        c.worldAmbienceTumbleweedSize = this.worldAmbienceTumbleweedSize;
        c.worldAmbienceTumbleweedSlideSoundVolume = this.worldAmbienceTumbleweedSlideSoundVolume;
        c.worldAmbienceTumbleweedSpawnRange = this.worldAmbienceTumbleweedSpawnRange;
        c.worldAmbienceTumbleweedSpeed = this.worldAmbienceTumbleweedSpeed;
        c.worldAmbienceTumbleweedThunderDensityBoost = this.worldAmbienceTumbleweedThunderDensityBoost;
        c.worldAmbienceTumbleweedThunderSpeedBoost = this.worldAmbienceTumbleweedThunderSpeedBoost;
        c.worldAmbienceTumbleweedWindVariation = this.worldAmbienceTumbleweedWindVariation;
        c.worldAmbienceVultureBankDegrees = this.worldAmbienceVultureBankDegrees;
        c.worldAmbienceVultureCap = this.worldAmbienceVultureCap;
        c.worldAmbienceVultureFlapDegrees = this.worldAmbienceVultureFlapDegrees;
        c.worldAmbienceVultureFlapSpeed = this.worldAmbienceVultureFlapSpeed;
        c.worldAmbienceVultureFlapsPerBurst = this.worldAmbienceVultureFlapsPerBurst;
        c.worldAmbienceVultureFlightHeight = this.worldAmbienceVultureFlightHeight;
        c.worldAmbienceVultureFlyAwaySeconds = this.worldAmbienceVultureFlyAwaySeconds;
        c.worldAmbienceVultureGlideMaxSeconds = this.worldAmbienceVultureGlideMaxSeconds;
        c.worldAmbienceVultureGlideMinSeconds = this.worldAmbienceVultureGlideMinSeconds;
        c.worldAmbienceVultureMaxSeconds = this.worldAmbienceVultureMaxSeconds;
        c.worldAmbienceVultureMinDistance = this.worldAmbienceVultureMinDistance;
        c.worldAmbienceVultureMinSeconds = this.worldAmbienceVultureMinSeconds;
        c.worldAmbienceVultureOrbitCircles = this.worldAmbienceVultureOrbitCircles;
        c.worldAmbienceVultureOrbitRadius = this.worldAmbienceVultureOrbitRadius;
        c.worldAmbienceVultureOrbitSpeed = this.worldAmbienceVultureOrbitSpeed;
        c.worldAmbienceVultureRenderDistance = this.worldAmbienceVultureRenderDistance;
        c.worldAmbienceVulturesEnabled = this.worldAmbienceVulturesEnabled;
        c.worldAmbienceVultureSize = this.worldAmbienceVultureSize;
        c.worldAmbienceVultureSpawnRange = this.worldAmbienceVultureSpawnRange;
        c.worldAmbienceVultureSquishSeconds = this.worldAmbienceVultureSquishSeconds;
        c.worldAmbienceWaterPollenBob = this.worldAmbienceWaterPollenBob;
        c.worldAmbienceWaterPollenCap = this.worldAmbienceWaterPollenCap;
        c.worldAmbienceWaterPollenDensity = this.worldAmbienceWaterPollenDensity;
        c.worldAmbienceWaterPollenDrift = this.worldAmbienceWaterPollenDrift;
        c.worldAmbienceWaterPollenFloatSeconds = this.worldAmbienceWaterPollenFloatSeconds;
        c.worldAmbienceWindDensity = this.worldAmbienceWindDensity;
        c.worldAmbienceWindGustsEnabled = this.worldAmbienceWindGustsEnabled;
        c.worldAmbienceWindIntensity = this.worldAmbienceWindIntensity;
        c.worldAmbienceWindSize = this.worldAmbienceWindSize;
        c.worldColorPickerSavedColors = this.worldColorPickerSavedColors == null ? null : new ArrayList<>(this.worldColorPickerSavedColors);
        c.worldShadowAnimated = this.worldShadowAnimated;
        c.worldShadowBlocks = this.worldShadowBlocks == null ? null : new ArrayList<>(this.worldShadowBlocks);
        c.worldShadowBrighteningEnabled = this.worldShadowBrighteningEnabled;
        c.worldShadowBrightStrength = this.worldShadowBrightStrength;
        c.worldShadowCloudAmount = this.worldShadowCloudAmount;
        c.worldShadowCloudScale = this.worldShadowCloudScale;
        c.worldShadowContrast = this.worldShadowContrast;
        c.worldShadowCoverage = this.worldShadowCoverage;
        c.worldShadowEnabled = this.worldShadowEnabled;
        c.worldShadowEndEnabled = this.worldShadowEndEnabled;
        c.worldShadowFineAmount = this.worldShadowFineAmount;
        c.worldShadowFineScale = this.worldShadowFineScale;
        c.worldShadowMediumAmount = this.worldShadowMediumAmount;
        c.worldShadowMediumScale = this.worldShadowMediumScale;
        c.worldShadowMotionDirection = this.worldShadowMotionDirection;
        c.worldShadowMotionSpeed = this.worldShadowMotionSpeed;
        c.worldShadowNetherEnabled = this.worldShadowNetherEnabled;
        c.worldShadowOverworldEnabled = this.worldShadowOverworldEnabled;
        c.worldShadowRegionalAmount = this.worldShadowRegionalAmount;
        c.worldShadowRegionalScale = this.worldShadowRegionalScale;
        c.worldShadowSmoothness = this.worldShadowSmoothness;
        c.worldShadowStrength = this.worldShadowStrength;
        c.xpGroundTrailsEnabled = this.xpGroundTrailsEnabled;
        return c;
    }

    /**
     * A copy with missing collections and profiles restored and non-finite numbers replaced by
     * their defaults. Null map entries and list items are dropped. Profiles whose null has a
     * meaning (no weather profile, no custom grade, no thunder rain profile) stay null.
     */
    public ExperimentalConfig sanitized() {
        ExperimentalConfig c = copy();
        ExperimentalConfig d = new ExperimentalConfig();
        if (!Double.isFinite(c.adaptivePaletteAdaptSpeed)) c.adaptivePaletteAdaptSpeed = d.adaptivePaletteAdaptSpeed;
        if (!Double.isFinite(c.adaptivePaletteDither)) c.adaptivePaletteDither = d.adaptivePaletteDither;
        if (!Double.isFinite(c.adaptivePaletteDitherScale)) c.adaptivePaletteDitherScale = d.adaptivePaletteDitherScale;
        if (!Double.isFinite(c.adaptivePaletteStability)) c.adaptivePaletteStability = d.adaptivePaletteStability;
        if (!Double.isFinite(c.adaptivePaletteUpdateRate)) c.adaptivePaletteUpdateRate = d.adaptivePaletteUpdateRate;
        if (c.algaeFlecksBiomes == null) c.algaeFlecksBiomes = new LinkedHashMap<>();
        c.algaeFlecksBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.algaeFlecksDensity)) c.algaeFlecksDensity = d.algaeFlecksDensity;
        if (!Double.isFinite(c.algaeFlecksDisturbanceRadius)) c.algaeFlecksDisturbanceRadius = d.algaeFlecksDisturbanceRadius;
        if (!Double.isFinite(c.algaeFlecksDisturbanceStrength)) c.algaeFlecksDisturbanceStrength = d.algaeFlecksDisturbanceStrength;
        if (!Double.isFinite(c.algaeFlecksEdgeSoftness)) c.algaeFlecksEdgeSoftness = d.algaeFlecksEdgeSoftness;
        if (!Double.isFinite(c.algaeFlecksNoiseScale)) c.algaeFlecksNoiseScale = d.algaeFlecksNoiseScale;
        if (!Double.isFinite(c.algaeFlecksOpacity)) c.algaeFlecksOpacity = d.algaeFlecksOpacity;
        if (!Double.isFinite(c.algaeFlecksPatchSize)) c.algaeFlecksPatchSize = d.algaeFlecksPatchSize;
        if (!Double.isFinite(c.algaeFlecksSpawnRange)) c.algaeFlecksSpawnRange = d.algaeFlecksSpawnRange;
        if (!Double.isFinite(c.algaeFlecksWaterFriction)) c.algaeFlecksWaterFriction = d.algaeFlecksWaterFriction;
        if (!Double.isFinite(c.amethystSparkleAnimationSpeed)) c.amethystSparkleAnimationSpeed = d.amethystSparkleAnimationSpeed;
        if (!Double.isFinite(c.amethystSparkleDensity)) c.amethystSparkleDensity = d.amethystSparkleDensity;
        if (!Double.isFinite(c.amethystSparkleOpacity)) c.amethystSparkleOpacity = d.amethystSparkleOpacity;
        if (!Double.isFinite(c.amethystSparklePositionRandomness)) c.amethystSparklePositionRandomness = d.amethystSparklePositionRandomness;
        if (!Double.isFinite(c.amethystSparkleSize)) c.amethystSparkleSize = d.amethystSparkleSize;
        if (!Double.isFinite(c.amethystSparkleSpawnRange)) c.amethystSparkleSpawnRange = d.amethystSparkleSpawnRange;
        if (!Double.isFinite(c.auroraBands)) c.auroraBands = d.auroraBands;
        if (!Double.isFinite(c.auroraBottomBrightness)) c.auroraBottomBrightness = d.auroraBottomBrightness;
        if (!Double.isFinite(c.auroraBottomHue)) c.auroraBottomHue = d.auroraBottomHue;
        if (!Double.isFinite(c.auroraBottomSaturation)) c.auroraBottomSaturation = d.auroraBottomSaturation;
        if (!Double.isFinite(c.auroraCurtainHeight)) c.auroraCurtainHeight = d.auroraCurtainHeight;
        if (!Double.isFinite(c.auroraDetail)) c.auroraDetail = d.auroraDetail;
        if (!Double.isFinite(c.auroraDirection)) c.auroraDirection = d.auroraDirection;
        if (!Double.isFinite(c.auroraDriftSpeed)) c.auroraDriftSpeed = d.auroraDriftSpeed;
        if (!Double.isFinite(c.auroraElevation)) c.auroraElevation = d.auroraElevation;
        if (!Double.isFinite(c.auroraFrequency)) c.auroraFrequency = d.auroraFrequency;
        if (!Double.isFinite(c.auroraIntensity)) c.auroraIntensity = d.auroraIntensity;
        if (!Double.isFinite(c.auroraMiddleBrightness)) c.auroraMiddleBrightness = d.auroraMiddleBrightness;
        if (!Double.isFinite(c.auroraMiddleHue)) c.auroraMiddleHue = d.auroraMiddleHue;
        if (!Double.isFinite(c.auroraMiddleSaturation)) c.auroraMiddleSaturation = d.auroraMiddleSaturation;
        if (!Double.isFinite(c.auroraSpread)) c.auroraSpread = d.auroraSpread;
        if (!Double.isFinite(c.auroraTopBrightness)) c.auroraTopBrightness = d.auroraTopBrightness;
        if (!Double.isFinite(c.auroraTopHue)) c.auroraTopHue = d.auroraTopHue;
        if (!Double.isFinite(c.auroraTopSaturation)) c.auroraTopSaturation = d.auroraTopSaturation;
        if (!Double.isFinite(c.auroraWaveAmplitude)) c.auroraWaveAmplitude = d.auroraWaveAmplitude;
        if (!Double.isFinite(c.auroraWaveFrequency)) c.auroraWaveFrequency = d.auroraWaveFrequency;
        if (!Double.isFinite(c.auroraWaveSpeed)) c.auroraWaveSpeed = d.auroraWaveSpeed;
        if (!Double.isFinite(c.auroraWidth)) c.auroraWidth = d.auroraWidth;
        if (!Double.isFinite(c.beachPebbleLitterContactVolume)) c.beachPebbleLitterContactVolume = d.beachPebbleLitterContactVolume;
        if (!Double.isFinite(c.beachPebbleLitterDensity)) c.beachPebbleLitterDensity = d.beachPebbleLitterDensity;
        if (!Double.isFinite(c.beachPebbleLitterFallSpeed)) c.beachPebbleLitterFallSpeed = d.beachPebbleLitterFallSpeed;
        if (!Double.isFinite(c.beachPebbleLitterFriction)) c.beachPebbleLitterFriction = d.beachPebbleLitterFriction;
        if (!Double.isFinite(c.beachPebbleLitterPileChance)) c.beachPebbleLitterPileChance = d.beachPebbleLitterPileChance;
        if (!Double.isFinite(c.beachPebbleLitterPileHeight)) c.beachPebbleLitterPileHeight = d.beachPebbleLitterPileHeight;
        if (!Double.isFinite(c.beachPebbleLitterPileRadius)) c.beachPebbleLitterPileRadius = d.beachPebbleLitterPileRadius;
        if (!Double.isFinite(c.beachPebbleLitterPushStrength)) c.beachPebbleLitterPushStrength = d.beachPebbleLitterPushStrength;
        if (!Double.isFinite(c.beachPebbleLitterReactionRadius)) c.beachPebbleLitterReactionRadius = d.beachPebbleLitterReactionRadius;
        if (!Double.isFinite(c.beachPebbleLitterRotationFriction)) c.beachPebbleLitterRotationFriction = d.beachPebbleLitterRotationFriction;
        if (!Double.isFinite(c.beachPebbleLitterSize)) c.beachPebbleLitterSize = d.beachPebbleLitterSize;
        if (!Double.isFinite(c.beachPebbleLitterSpawnRange)) c.beachPebbleLitterSpawnRange = d.beachPebbleLitterSpawnRange;
        if (!Double.isFinite(c.bedrockJumpSoundsJumpVolume)) c.bedrockJumpSoundsJumpVolume = d.bedrockJumpSoundsJumpVolume;
        if (!Double.isFinite(c.bedrockJumpSoundsLandMinVelocity)) c.bedrockJumpSoundsLandMinVelocity = d.bedrockJumpSoundsLandMinVelocity;
        if (!Double.isFinite(c.bedrockJumpSoundsLandVolume)) c.bedrockJumpSoundsLandVolume = d.bedrockJumpSoundsLandVolume;
        if (!Double.isFinite(c.bedrockJumpSoundsMasterVolume)) c.bedrockJumpSoundsMasterVolume = d.bedrockJumpSoundsMasterVolume;
        if (!Double.isFinite(c.bedrockJumpSoundsPitch)) c.bedrockJumpSoundsPitch = d.bedrockJumpSoundsPitch;
        if (!Double.isFinite(c.bedrockJumpSoundsPitchRandom)) c.bedrockJumpSoundsPitchRandom = d.bedrockJumpSoundsPitchRandom;
        if (c.biomeColorGrades == null) c.biomeColorGrades = new LinkedHashMap<>();
        c.biomeColorGrades.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.biomeColorNoiseCoarseAmount)) c.biomeColorNoiseCoarseAmount = d.biomeColorNoiseCoarseAmount;
        if (!Double.isFinite(c.biomeColorNoiseCoarseScale)) c.biomeColorNoiseCoarseScale = d.biomeColorNoiseCoarseScale;
        if (!Double.isFinite(c.biomeColorNoiseContrast)) c.biomeColorNoiseContrast = d.biomeColorNoiseContrast;
        if (!Double.isFinite(c.biomeColorNoiseDarkBias)) c.biomeColorNoiseDarkBias = d.biomeColorNoiseDarkBias;
        if (!Double.isFinite(c.biomeColorNoiseDryFoliageAmount)) c.biomeColorNoiseDryFoliageAmount = d.biomeColorNoiseDryFoliageAmount;
        if (!Double.isFinite(c.biomeColorNoiseFineAmount)) c.biomeColorNoiseFineAmount = d.biomeColorNoiseFineAmount;
        if (!Double.isFinite(c.biomeColorNoiseFineScale)) c.biomeColorNoiseFineScale = d.biomeColorNoiseFineScale;
        if (!Double.isFinite(c.biomeColorNoiseFoliageAmount)) c.biomeColorNoiseFoliageAmount = d.biomeColorNoiseFoliageAmount;
        if (!Double.isFinite(c.biomeColorNoiseGrassAmount)) c.biomeColorNoiseGrassAmount = d.biomeColorNoiseGrassAmount;
        if (!Double.isFinite(c.biomeColorNoisePatchCoverage)) c.biomeColorNoisePatchCoverage = d.biomeColorNoisePatchCoverage;
        if (!Double.isFinite(c.biomeColorNoisePatchMaxSize)) c.biomeColorNoisePatchMaxSize = d.biomeColorNoisePatchMaxSize;
        if (!Double.isFinite(c.biomeColorNoisePatchMinSize)) c.biomeColorNoisePatchMinSize = d.biomeColorNoisePatchMinSize;
        if (!Double.isFinite(c.biomeColorNoisePatchRoughness)) c.biomeColorNoisePatchRoughness = d.biomeColorNoisePatchRoughness;
        if (!Double.isFinite(c.biomeColorNoisePatchStrength)) c.biomeColorNoisePatchStrength = d.biomeColorNoisePatchStrength;
        if (!Double.isFinite(c.biomeColorNoiseStrength)) c.biomeColorNoiseStrength = d.biomeColorNoiseStrength;
        if (!Double.isFinite(c.biomeColorNoiseWaterAmount)) c.biomeColorNoiseWaterAmount = d.biomeColorNoiseWaterAmount;
        if (!Double.isFinite(c.biomeColorNoiseWaterScaleMultiplier)) c.biomeColorNoiseWaterScaleMultiplier = d.biomeColorNoiseWaterScaleMultiplier;
        if (c.biomeColors == null) c.biomeColors = new LinkedHashMap<>();
        c.biomeColors.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.biomeFogBlend)) c.biomeFogBlend = d.biomeFogBlend;
        if (!Double.isFinite(c.biomeFogColorBias)) c.biomeFogColorBias = d.biomeFogColorBias;
        if (!Double.isFinite(c.biomeFogDensity)) c.biomeFogDensity = d.biomeFogDensity;
        if (!Double.isFinite(c.biomeFogEnd)) c.biomeFogEnd = d.biomeFogEnd;
        if (!Double.isFinite(c.biomeFogStart)) c.biomeFogStart = d.biomeFogStart;
        if (!Double.isFinite(c.biomeTransitionSpeed)) c.biomeTransitionSpeed = d.biomeTransitionSpeed;
        if (c.biomeVisuals == null) c.biomeVisuals = new LinkedHashMap<>();
        c.biomeVisuals.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.blockMotionBlocks == null) c.blockMotionBlocks = new LinkedHashMap<>();
        c.blockMotionBlocks.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.blockSideRainBlocks == null) c.blockSideRainBlocks = new ArrayList<>(d.blockSideRainBlocks);
        c.blockSideRainBlocks.removeIf(java.util.Objects::isNull);
        if (!Double.isFinite(c.blockSideRainDensity)) c.blockSideRainDensity = d.blockSideRainDensity;
        if (!Double.isFinite(c.blockSideRainFadeInSeconds)) c.blockSideRainFadeInSeconds = d.blockSideRainFadeInSeconds;
        if (!Double.isFinite(c.blockSideRainFadeOutSeconds)) c.blockSideRainFadeOutSeconds = d.blockSideRainFadeOutSeconds;
        if (!Double.isFinite(c.blockSideRainMaxSpeed)) c.blockSideRainMaxSpeed = d.blockSideRainMaxSpeed;
        if (!Double.isFinite(c.blockSideRainMinSpeed)) c.blockSideRainMinSpeed = d.blockSideRainMinSpeed;
        if (!Double.isFinite(c.blockSideRainOpacityMultiplier)) c.blockSideRainOpacityMultiplier = d.blockSideRainOpacityMultiplier;
        if (!Double.isFinite(c.blockSideRainRange)) c.blockSideRainRange = d.blockSideRainRange;
        if (!Double.isFinite(c.blockSideRainSizeMultiplier)) c.blockSideRainSizeMultiplier = d.blockSideRainSizeMultiplier;
        if (!Double.isFinite(c.boatSideWaveTrailAmplitude)) c.boatSideWaveTrailAmplitude = d.boatSideWaveTrailAmplitude;
        if (!Double.isFinite(c.boatSideWaveTrailDistance)) c.boatSideWaveTrailDistance = d.boatSideWaveTrailDistance;
        if (!Double.isFinite(c.boatSideWaveTrailFrequency)) c.boatSideWaveTrailFrequency = d.boatSideWaveTrailFrequency;
        if (!Double.isFinite(c.boatSideWaveTrailLifetimeSeconds)) c.boatSideWaveTrailLifetimeSeconds = d.boatSideWaveTrailLifetimeSeconds;
        if (!Double.isFinite(c.boatSideWaveTrailOpacity)) c.boatSideWaveTrailOpacity = d.boatSideWaveTrailOpacity;
        if (!Double.isFinite(c.boatSideWaveTrailWidth)) c.boatSideWaveTrailWidth = d.boatSideWaveTrailWidth;
        if (!Double.isFinite(c.boatTrailSplashAnimationSpeed)) c.boatTrailSplashAnimationSpeed = d.boatTrailSplashAnimationSpeed;
        if (!Double.isFinite(c.boatTrailSplashDrag)) c.boatTrailSplashDrag = d.boatTrailSplashDrag;
        if (!Double.isFinite(c.boatTrailSplashFoamDensity)) c.boatTrailSplashFoamDensity = d.boatTrailSplashFoamDensity;
        if (!Double.isFinite(c.boatTrailSplashFollowStrength)) c.boatTrailSplashFollowStrength = d.boatTrailSplashFollowStrength;
        if (!Double.isFinite(c.boatTrailSplashGravity)) c.boatTrailSplashGravity = d.boatTrailSplashGravity;
        if (!Double.isFinite(c.boatTrailSplashHullSpread)) c.boatTrailSplashHullSpread = d.boatTrailSplashHullSpread;
        if (!Double.isFinite(c.boatTrailSplashLift)) c.boatTrailSplashLift = d.boatTrailSplashLift;
        if (!Double.isFinite(c.boatTrailSplashOpacity)) c.boatTrailSplashOpacity = d.boatTrailSplashOpacity;
        if (!Double.isFinite(c.boatTrailSplashOutwardDensity)) c.boatTrailSplashOutwardDensity = d.boatTrailSplashOutwardDensity;
        if (!Double.isFinite(c.boatTrailSplashOutwardSpeed)) c.boatTrailSplashOutwardSpeed = d.boatTrailSplashOutwardSpeed;
        if (!Double.isFinite(c.boatTrailSplashSize)) c.boatTrailSplashSize = d.boatTrailSplashSize;
        if (!Double.isFinite(c.boatTrailSplashSpawnRate)) c.boatTrailSplashSpawnRate = d.boatTrailSplashSpawnRate;
        if (!Double.isFinite(c.boatTrailSplashSpeedThreshold)) c.boatTrailSplashSpeedThreshold = d.boatTrailSplashSpeedThreshold;
        if (!Double.isFinite(c.boatTrailSplashTrailLength)) c.boatTrailSplashTrailLength = d.boatTrailSplashTrailLength;
        if (!Double.isFinite(c.branchLitterContactVolume)) c.branchLitterContactVolume = d.branchLitterContactVolume;
        if (!Double.isFinite(c.branchLitterDensity)) c.branchLitterDensity = d.branchLitterDensity;
        if (!Double.isFinite(c.branchLitterFallSpeed)) c.branchLitterFallSpeed = d.branchLitterFallSpeed;
        if (!Double.isFinite(c.branchLitterFriction)) c.branchLitterFriction = d.branchLitterFriction;
        if (!Double.isFinite(c.branchLitterPileChance)) c.branchLitterPileChance = d.branchLitterPileChance;
        if (!Double.isFinite(c.branchLitterPileHeight)) c.branchLitterPileHeight = d.branchLitterPileHeight;
        if (!Double.isFinite(c.branchLitterPileRadius)) c.branchLitterPileRadius = d.branchLitterPileRadius;
        if (!Double.isFinite(c.branchLitterPushStrength)) c.branchLitterPushStrength = d.branchLitterPushStrength;
        if (!Double.isFinite(c.branchLitterReactionRadius)) c.branchLitterReactionRadius = d.branchLitterReactionRadius;
        if (!Double.isFinite(c.branchLitterRotationFriction)) c.branchLitterRotationFriction = d.branchLitterRotationFriction;
        if (!Double.isFinite(c.branchLitterSize)) c.branchLitterSize = d.branchLitterSize;
        if (!Double.isFinite(c.branchLitterSpawnRange)) c.branchLitterSpawnRange = d.branchLitterSpawnRange;
        if (!Double.isFinite(c.branchLitterWaterFriction)) c.branchLitterWaterFriction = d.branchLitterWaterFriction;
        if (!Double.isFinite(c.cameraNoiseColor)) c.cameraNoiseColor = d.cameraNoiseColor;
        if (!Double.isFinite(c.cameraNoiseIntensity)) c.cameraNoiseIntensity = d.cameraNoiseIntensity;
        if (!Double.isFinite(c.cameraNoiseSize)) c.cameraNoiseSize = d.cameraNoiseSize;
        if (!Double.isFinite(c.cameraNoiseSpeed)) c.cameraNoiseSpeed = d.cameraNoiseSpeed;
        if (c.cameraShake == null) c.cameraShake = d.cameraShake;
        if (!Double.isFinite(c.canopyShadeBlockLightRelief)) c.canopyShadeBlockLightRelief = d.canopyShadeBlockLightRelief;
        if (!Double.isFinite(c.canopyShadeResponse)) c.canopyShadeResponse = d.canopyShadeResponse;
        if (!Double.isFinite(c.canopyShadeStrength)) c.canopyShadeStrength = d.canopyShadeStrength;
        if (!Double.isFinite(c.caveDustBrightness)) c.caveDustBrightness = d.caveDustBrightness;
        if (!Double.isFinite(c.caveDustDensity)) c.caveDustDensity = d.caveDustDensity;
        if (!Double.isFinite(c.caveDustDirectionDegrees)) c.caveDustDirectionDegrees = d.caveDustDirectionDegrees;
        if (!Double.isFinite(c.caveDustHeightSpread)) c.caveDustHeightSpread = d.caveDustHeightSpread;
        if (!Double.isFinite(c.caveDustMaxLifetimeSeconds)) c.caveDustMaxLifetimeSeconds = d.caveDustMaxLifetimeSeconds;
        if (!Double.isFinite(c.caveDustMinLifetimeSeconds)) c.caveDustMinLifetimeSeconds = d.caveDustMinLifetimeSeconds;
        if (!Double.isFinite(c.caveDustOpacity)) c.caveDustOpacity = d.caveDustOpacity;
        if (!Double.isFinite(c.caveDustRandomness)) c.caveDustRandomness = d.caveDustRandomness;
        if (!Double.isFinite(c.caveDustSize)) c.caveDustSize = d.caveDustSize;
        if (!Double.isFinite(c.caveDustSpawnRange)) c.caveDustSpawnRange = d.caveDustSpawnRange;
        if (!Double.isFinite(c.caveDustSpeed)) c.caveDustSpeed = d.caveDustSpeed;
        if (!Double.isFinite(c.caveDustWarmth)) c.caveDustWarmth = d.caveDustWarmth;
        if (c.chromaticRefractionBiomeIds == null) c.chromaticRefractionBiomeIds = new ArrayList<>(d.chromaticRefractionBiomeIds);
        c.chromaticRefractionBiomeIds.removeIf(java.util.Objects::isNull);
        if (!Double.isFinite(c.chromaticRefractionBlend)) c.chromaticRefractionBlend = d.chromaticRefractionBlend;
        if (!Double.isFinite(c.chromaticRefractionCameraAnchor)) c.chromaticRefractionCameraAnchor = d.chromaticRefractionCameraAnchor;
        if (!Double.isFinite(c.chromaticRefractionCrestSeparation)) c.chromaticRefractionCrestSeparation = d.chromaticRefractionCrestSeparation;
        if (!Double.isFinite(c.chromaticRefractionCrestSoftness)) c.chromaticRefractionCrestSoftness = d.chromaticRefractionCrestSoftness;
        if (!Double.isFinite(c.chromaticRefractionCrestThreshold)) c.chromaticRefractionCrestThreshold = d.chromaticRefractionCrestThreshold;
        if (!Double.isFinite(c.chromaticRefractionDetail)) c.chromaticRefractionDetail = d.chromaticRefractionDetail;
        if (!Double.isFinite(c.chromaticRefractionEndFlashBlendMultiplier)) c.chromaticRefractionEndFlashBlendMultiplier = d.chromaticRefractionEndFlashBlendMultiplier;
        if (!Double.isFinite(c.chromaticRefractionEndFlashSeparationMultiplier)) c.chromaticRefractionEndFlashSeparationMultiplier = d.chromaticRefractionEndFlashSeparationMultiplier;
        if (!Double.isFinite(c.chromaticRefractionEndFlashStrengthMultiplier)) c.chromaticRefractionEndFlashStrengthMultiplier = d.chromaticRefractionEndFlashStrengthMultiplier;
        if (!Double.isFinite(c.chromaticRefractionHorizontal)) c.chromaticRefractionHorizontal = d.chromaticRefractionHorizontal;
        if (!Double.isFinite(c.chromaticRefractionLensScale)) c.chromaticRefractionLensScale = d.chromaticRefractionLensScale;
        if (!Double.isFinite(c.chromaticRefractionLensStrength)) c.chromaticRefractionLensStrength = d.chromaticRefractionLensStrength;
        if (!Double.isFinite(c.chromaticRefractionMaxDistance)) c.chromaticRefractionMaxDistance = d.chromaticRefractionMaxDistance;
        if (!Double.isFinite(c.chromaticRefractionScale)) c.chromaticRefractionScale = d.chromaticRefractionScale;
        if (!Double.isFinite(c.chromaticRefractionScintillationSpeed)) c.chromaticRefractionScintillationSpeed = d.chromaticRefractionScintillationSpeed;
        if (!Double.isFinite(c.chromaticRefractionScintillationStrength)) c.chromaticRefractionScintillationStrength = d.chromaticRefractionScintillationStrength;
        if (!Double.isFinite(c.chromaticRefractionSeparation)) c.chromaticRefractionSeparation = d.chromaticRefractionSeparation;
        if (!Double.isFinite(c.chromaticRefractionSpeed)) c.chromaticRefractionSpeed = d.chromaticRefractionSpeed;
        if (!Double.isFinite(c.chromaticRefractionStartDistance)) c.chromaticRefractionStartDistance = d.chromaticRefractionStartDistance;
        if (!Double.isFinite(c.chromaticRefractionStrength)) c.chromaticRefractionStrength = d.chromaticRefractionStrength;
        if (!Double.isFinite(c.chunksFadeSeconds)) c.chunksFadeSeconds = d.chunksFadeSeconds;
        if (!Double.isFinite(c.chunksFadeStartVisibility)) c.chunksFadeStartVisibility = d.chunksFadeStartVisibility;
        if (!Double.isFinite(c.cicadaAmbientSoundPitchRandom)) c.cicadaAmbientSoundPitchRandom = d.cicadaAmbientSoundPitchRandom;
        if (!Double.isFinite(c.cicadaAmbientSoundVolume)) c.cicadaAmbientSoundVolume = d.cicadaAmbientSoundVolume;
        if (!Double.isFinite(c.cloudFade)) c.cloudFade = d.cloudFade;
        if (!Double.isFinite(c.cloudFogMix)) c.cloudFogMix = d.cloudFogMix;
        if (!Double.isFinite(c.cloudHeight)) c.cloudHeight = d.cloudHeight;
        if (!Double.isFinite(c.cloudLayerHeight)) c.cloudLayerHeight = d.cloudLayerHeight;
        if (!Double.isFinite(c.cloudNightColorDarkening)) c.cloudNightColorDarkening = d.cloudNightColorDarkening;
        if (!Double.isFinite(c.cloudNightDarkening)) c.cloudNightDarkening = d.cloudNightDarkening;
        if (!Double.isFinite(c.cloudOpacity)) c.cloudOpacity = d.cloudOpacity;
        if (!Double.isFinite(c.cloudRenderDistanceScale)) c.cloudRenderDistanceScale = d.cloudRenderDistanceScale;
        if (!Double.isFinite(c.cloudScale)) c.cloudScale = d.cloudScale;
        if (!Double.isFinite(c.cloudSecondLayerHeight)) c.cloudSecondLayerHeight = d.cloudSecondLayerHeight;
        if (!Double.isFinite(c.cloudSecondLayerOpacity)) c.cloudSecondLayerOpacity = d.cloudSecondLayerOpacity;
        if (!Double.isFinite(c.cloudSecondLayerScale)) c.cloudSecondLayerScale = d.cloudSecondLayerScale;
        if (!Double.isFinite(c.cloudSecondLayerSpeed)) c.cloudSecondLayerSpeed = d.cloudSecondLayerSpeed;
        if (!Double.isFinite(c.cloudSecondLayerThickness)) c.cloudSecondLayerThickness = d.cloudSecondLayerThickness;
        if (!Double.isFinite(c.cloudSpeed)) c.cloudSpeed = d.cloudSpeed;
        if (!Double.isFinite(c.cloudThirdLayerHeight)) c.cloudThirdLayerHeight = d.cloudThirdLayerHeight;
        if (!Double.isFinite(c.cloudThirdLayerOpacity)) c.cloudThirdLayerOpacity = d.cloudThirdLayerOpacity;
        if (!Double.isFinite(c.cloudThirdLayerScale)) c.cloudThirdLayerScale = d.cloudThirdLayerScale;
        if (!Double.isFinite(c.cloudThirdLayerSpeed)) c.cloudThirdLayerSpeed = d.cloudThirdLayerSpeed;
        if (!Double.isFinite(c.cloudThirdLayerThickness)) c.cloudThirdLayerThickness = d.cloudThirdLayerThickness;
        if (!Double.isFinite(c.cloudTopFade)) c.cloudTopFade = d.cloudTopFade;
        if (!Double.isFinite(c.cloudTwilightStrength)) c.cloudTwilightStrength = d.cloudTwilightStrength;
        if (!Double.isFinite(c.cloudVeilContrast)) c.cloudVeilContrast = d.cloudVeilContrast;
        if (!Double.isFinite(c.cloudVeilCoverage)) c.cloudVeilCoverage = d.cloudVeilCoverage;
        if (!Double.isFinite(c.cloudVeilDepth)) c.cloudVeilDepth = d.cloudVeilDepth;
        if (!Double.isFinite(c.cloudVeilHeightOffset)) c.cloudVeilHeightOffset = d.cloudVeilHeightOffset;
        if (!Double.isFinite(c.cloudVeilOpacity)) c.cloudVeilOpacity = d.cloudVeilOpacity;
        if (!Double.isFinite(c.cloudVeilScale)) c.cloudVeilScale = d.cloudVeilScale;
        if (!Double.isFinite(c.cloudVeilSoftness)) c.cloudVeilSoftness = d.cloudVeilSoftness;
        if (!Double.isFinite(c.cloudVeilSpeed)) c.cloudVeilSpeed = d.cloudVeilSpeed;
        if (c.coldRefractionBiomeIds == null) c.coldRefractionBiomeIds = new ArrayList<>(d.coldRefractionBiomeIds);
        c.coldRefractionBiomeIds.removeIf(java.util.Objects::isNull);
        if (!Double.isFinite(c.coldRefractionBlend)) c.coldRefractionBlend = d.coldRefractionBlend;
        if (!Double.isFinite(c.coldRefractionCameraAnchor)) c.coldRefractionCameraAnchor = d.coldRefractionCameraAnchor;
        if (!Double.isFinite(c.coldRefractionDetail)) c.coldRefractionDetail = d.coldRefractionDetail;
        if (!Double.isFinite(c.coldRefractionHorizontal)) c.coldRefractionHorizontal = d.coldRefractionHorizontal;
        if (!Double.isFinite(c.coldRefractionMaxDistance)) c.coldRefractionMaxDistance = d.coldRefractionMaxDistance;
        if (!Double.isFinite(c.coldRefractionNightMultiplier)) c.coldRefractionNightMultiplier = d.coldRefractionNightMultiplier;
        if (!Double.isFinite(c.coldRefractionScale)) c.coldRefractionScale = d.coldRefractionScale;
        if (!Double.isFinite(c.coldRefractionSharpness)) c.coldRefractionSharpness = d.coldRefractionSharpness;
        if (!Double.isFinite(c.coldRefractionSnowMultiplier)) c.coldRefractionSnowMultiplier = d.coldRefractionSnowMultiplier;
        if (!Double.isFinite(c.coldRefractionSpeed)) c.coldRefractionSpeed = d.coldRefractionSpeed;
        if (!Double.isFinite(c.coldRefractionStartDistance)) c.coldRefractionStartDistance = d.coldRefractionStartDistance;
        if (!Double.isFinite(c.coldRefractionStrength)) c.coldRefractionStrength = d.coldRefractionStrength;
        if (!Double.isFinite(c.contrast)) c.contrast = d.contrast;
        if (!Double.isFinite(c.customLogoStarMix)) c.customLogoStarMix = d.customLogoStarMix;
        if (!Double.isFinite(c.customPlanetHue)) c.customPlanetHue = d.customPlanetHue;
        if (!Double.isFinite(c.customPlanetHueSpread)) c.customPlanetHueSpread = d.customPlanetHueSpread;
        if (!Double.isFinite(c.customPlanetMaxSize)) c.customPlanetMaxSize = d.customPlanetMaxSize;
        if (!Double.isFinite(c.customPlanetMix)) c.customPlanetMix = d.customPlanetMix;
        if (!Double.isFinite(c.customRainClearingAngle)) c.customRainClearingAngle = d.customRainClearingAngle;
        if (!Double.isFinite(c.customRainClearingDensity)) c.customRainClearingDensity = d.customRainClearingDensity;
        if (!Double.isFinite(c.customRainClearingDirection)) c.customRainClearingDirection = d.customRainClearingDirection;
        if (!Double.isFinite(c.customRainClearingDurationSeconds)) c.customRainClearingDurationSeconds = d.customRainClearingDurationSeconds;
        if (!Double.isFinite(c.customRainClearingGustFrequency)) c.customRainClearingGustFrequency = d.customRainClearingGustFrequency;
        if (!Double.isFinite(c.customRainClearingGustSpeed)) c.customRainClearingGustSpeed = d.customRainClearingGustSpeed;
        if (!Double.isFinite(c.customRainClearingMovementBoost)) c.customRainClearingMovementBoost = d.customRainClearingMovementBoost;
        if (!Double.isFinite(c.customRainClearingOpacity)) c.customRainClearingOpacity = d.customRainClearingOpacity;
        if (!Double.isFinite(c.customRainClearingSoundFrequency)) c.customRainClearingSoundFrequency = d.customRainClearingSoundFrequency;
        if (!Double.isFinite(c.customRainClearingSoundVolume)) c.customRainClearingSoundVolume = d.customRainClearingSoundVolume;
        if (!Double.isFinite(c.customRainClearingSpawnRange)) c.customRainClearingSpawnRange = d.customRainClearingSpawnRange;
        if (!Double.isFinite(c.customRainClearingSpeed)) c.customRainClearingSpeed = d.customRainClearingSpeed;
        if (!Double.isFinite(c.customRainClearingSurfaceSplashDensity)) c.customRainClearingSurfaceSplashDensity = d.customRainClearingSurfaceSplashDensity;
        if (!Double.isFinite(c.customRainClearingSurfaceSplashOpacity)) c.customRainClearingSurfaceSplashOpacity = d.customRainClearingSurfaceSplashOpacity;
        if (!Double.isFinite(c.customRainClearingSurfaceSplashRange)) c.customRainClearingSurfaceSplashRange = d.customRainClearingSurfaceSplashRange;
        if (!Double.isFinite(c.customRainClearingSurfaceSplashSize)) c.customRainClearingSurfaceSplashSize = d.customRainClearingSurfaceSplashSize;
        if (!Double.isFinite(c.customRainClearingSurfaceSplashSpeed)) c.customRainClearingSurfaceSplashSpeed = d.customRainClearingSurfaceSplashSpeed;
        if (!Double.isFinite(c.customRainClearingWindStrength)) c.customRainClearingWindStrength = d.customRainClearingWindStrength;
        if (!Double.isFinite(c.customRainClearingWindVariation)) c.customRainClearingWindVariation = d.customRainClearingWindVariation;
        if (!Double.isFinite(c.customRainClearingXSize)) c.customRainClearingXSize = d.customRainClearingXSize;
        if (!Double.isFinite(c.customRainClearingYSize)) c.customRainClearingYSize = d.customRainClearingYSize;
        if (!Double.isFinite(c.customRainDensity)) c.customRainDensity = d.customRainDensity;
        if (!Double.isFinite(c.customRainSpawnRange)) c.customRainSpawnRange = d.customRainSpawnRange;
        if (!Double.isFinite(c.customRainStormDensity)) c.customRainStormDensity = d.customRainStormDensity;
        if (!Double.isFinite(c.customRainSurfaceSplashDensity)) c.customRainSurfaceSplashDensity = d.customRainSurfaceSplashDensity;
        if (!Double.isFinite(c.customRainSurfaceSplashRange)) c.customRainSurfaceSplashRange = d.customRainSurfaceSplashRange;
        if (!Double.isFinite(c.customStarAmount)) c.customStarAmount = d.customStarAmount;
        if (!Double.isFinite(c.customStarBrightness)) c.customStarBrightness = d.customStarBrightness;
        if (!Double.isFinite(c.customStarMaxSize)) c.customStarMaxSize = d.customStarMaxSize;
        if (!Double.isFinite(c.customStarMinSize)) c.customStarMinSize = d.customStarMinSize;
        if (!Double.isFinite(c.customStarTwinkle)) c.customStarTwinkle = d.customStarTwinkle;
        if (!Double.isFinite(c.dayStarAmount)) c.dayStarAmount = d.dayStarAmount;
        if (!Double.isFinite(c.dayStarBrightness)) c.dayStarBrightness = d.dayStarBrightness;
        if (!Double.isFinite(c.dayStarSize)) c.dayStarSize = d.dayStarSize;
        if (!Double.isFinite(c.dayStarTwinkle)) c.dayStarTwinkle = d.dayStarTwinkle;
        if (!Double.isFinite(c.deepDarkAmbientSoundFadeInSeconds)) c.deepDarkAmbientSoundFadeInSeconds = d.deepDarkAmbientSoundFadeInSeconds;
        if (!Double.isFinite(c.deepDarkAmbientSoundFadeOutSeconds)) c.deepDarkAmbientSoundFadeOutSeconds = d.deepDarkAmbientSoundFadeOutSeconds;
        if (!Double.isFinite(c.deepDarkAmbientSoundVolume)) c.deepDarkAmbientSoundVolume = d.deepDarkAmbientSoundVolume;
        if (c.defaultBiomeColors == null) c.defaultBiomeColors = d.defaultBiomeColors;
        if (c.defaultBiomeVisuals == null) c.defaultBiomeVisuals = d.defaultBiomeVisuals;
        if (!Double.isFinite(c.depthOfFieldFadeTicks)) c.depthOfFieldFadeTicks = d.depthOfFieldFadeTicks;
        if (!Double.isFinite(c.depthOfFieldFocusDistance)) c.depthOfFieldFocusDistance = d.depthOfFieldFocusDistance;
        if (!Double.isFinite(c.depthOfFieldFocusRange)) c.depthOfFieldFocusRange = d.depthOfFieldFocusRange;
        if (!Double.isFinite(c.depthOfFieldIntensity)) c.depthOfFieldIntensity = d.depthOfFieldIntensity;
        if (!Double.isFinite(c.depthOfFieldMaxBlur)) c.depthOfFieldMaxBlur = d.depthOfFieldMaxBlur;
        if (!Double.isFinite(c.desertDustAnimationSpeed)) c.desertDustAnimationSpeed = d.desertDustAnimationSpeed;
        if (!Double.isFinite(c.desertDustDensity)) c.desertDustDensity = d.desertDustDensity;
        if (!Double.isFinite(c.desertDustDrift)) c.desertDustDrift = d.desertDustDrift;
        if (!Double.isFinite(c.desertDustFarBias)) c.desertDustFarBias = d.desertDustFarBias;
        if (!Double.isFinite(c.desertDustGroundSoftness)) c.desertDustGroundSoftness = d.desertDustGroundSoftness;
        if (!Double.isFinite(c.desertDustNightBoost)) c.desertDustNightBoost = d.desertDustNightBoost;
        if (!Double.isFinite(c.desertDustRainAlphaBoost)) c.desertDustRainAlphaBoost = d.desertDustRainAlphaBoost;
        if (!Double.isFinite(c.desertDustRainDensityBoost)) c.desertDustRainDensityBoost = d.desertDustRainDensityBoost;
        if (!Double.isFinite(c.desertDustRainDrift)) c.desertDustRainDrift = d.desertDustRainDrift;
        if (!Double.isFinite(c.desertDustRainRise)) c.desertDustRainRise = d.desertDustRainRise;
        if (!Double.isFinite(c.desertDustRise)) c.desertDustRise = d.desertDustRise;
        if (!Double.isFinite(c.desertDustSizeVariation)) c.desertDustSizeVariation = d.desertDustSizeVariation;
        if (!Double.isFinite(c.desertDustThunderAlphaBoost)) c.desertDustThunderAlphaBoost = d.desertDustThunderAlphaBoost;
        if (!Double.isFinite(c.desertDustThunderDensityBoost)) c.desertDustThunderDensityBoost = d.desertDustThunderDensityBoost;
        if (!Double.isFinite(c.desertDustThunderDrift)) c.desertDustThunderDrift = d.desertDustThunderDrift;
        if (!Double.isFinite(c.desertDustThunderRise)) c.desertDustThunderRise = d.desertDustThunderRise;
        if (!Double.isFinite(c.desertDustViewDistance)) c.desertDustViewDistance = d.desertDustViewDistance;
        if (!Double.isFinite(c.desertDustWeatherDirectionDegrees)) c.desertDustWeatherDirectionDegrees = d.desertDustWeatherDirectionDegrees;
        if (!Double.isFinite(c.desertDustWeatherDirectionLock)) c.desertDustWeatherDirectionLock = d.desertDustWeatherDirectionLock;
        if (!Double.isFinite(c.desertDustWeatherDriftVariation)) c.desertDustWeatherDriftVariation = d.desertDustWeatherDriftVariation;
        if (c.duckweedLitterBiomes == null) c.duckweedLitterBiomes = new LinkedHashMap<>();
        c.duckweedLitterBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.duckweedLitterDensity)) c.duckweedLitterDensity = d.duckweedLitterDensity;
        if (!Double.isFinite(c.duckweedLitterPushStrength)) c.duckweedLitterPushStrength = d.duckweedLitterPushStrength;
        if (!Double.isFinite(c.duckweedLitterReactionRadius)) c.duckweedLitterReactionRadius = d.duckweedLitterReactionRadius;
        if (!Double.isFinite(c.duckweedLitterSize)) c.duckweedLitterSize = d.duckweedLitterSize;
        if (!Double.isFinite(c.duckweedLitterSpawnRange)) c.duckweedLitterSpawnRange = d.duckweedLitterSpawnRange;
        if (!Double.isFinite(c.duckweedLitterWaterFriction)) c.duckweedLitterWaterFriction = d.duckweedLitterWaterFriction;
        if (!Double.isFinite(c.endDustDensity)) c.endDustDensity = d.endDustDensity;
        if (!Double.isFinite(c.endDustHeightRange)) c.endDustHeightRange = d.endDustHeightRange;
        if (!Double.isFinite(c.endDustLifetimeSeconds)) c.endDustLifetimeSeconds = d.endDustLifetimeSeconds;
        if (!Double.isFinite(c.endDustOpacity)) c.endDustOpacity = d.endDustOpacity;
        if (!Double.isFinite(c.endDustRiseSpeed)) c.endDustRiseSpeed = d.endDustRiseSpeed;
        if (!Double.isFinite(c.endDustSize)) c.endDustSize = d.endDustSize;
        if (!Double.isFinite(c.endDustSpawnRange)) c.endDustSpawnRange = d.endDustSpawnRange;
        if (!Double.isFinite(c.endDustSpeedVariation)) c.endDustSpeedVariation = d.endDustSpeedVariation;
        if (!Double.isFinite(c.endDustSquish)) c.endDustSquish = d.endDustSquish;
        if (!Double.isFinite(c.endDustVoidDensityBoost)) c.endDustVoidDensityBoost = d.endDustVoidDensityBoost;
        if (!Double.isFinite(c.endDustWiggleAmplitude)) c.endDustWiggleAmplitude = d.endDustWiggleAmplitude;
        if (!Double.isFinite(c.endDustWiggleFrequency)) c.endDustWiggleFrequency = d.endDustWiggleFrequency;
        if (!Double.isFinite(c.endPortalEyePlacementLifetimeSeconds)) c.endPortalEyePlacementLifetimeSeconds = d.endPortalEyePlacementLifetimeSeconds;
        if (!Double.isFinite(c.endPortalEyePlacementOpacity)) c.endPortalEyePlacementOpacity = d.endPortalEyePlacementOpacity;
        if (!Double.isFinite(c.endPortalEyePlacementRise)) c.endPortalEyePlacementRise = d.endPortalEyePlacementRise;
        if (!Double.isFinite(c.endPortalEyePlacementSize)) c.endPortalEyePlacementSize = d.endPortalEyePlacementSize;
        if (!Double.isFinite(c.endPortalEyePlacementSpread)) c.endPortalEyePlacementSpread = d.endPortalEyePlacementSpread;
        if (!Double.isFinite(c.endPortalFireflyDensity)) c.endPortalFireflyDensity = d.endPortalFireflyDensity;
        if (!Double.isFinite(c.endPortalFireflyInitialRiseSpeed)) c.endPortalFireflyInitialRiseSpeed = d.endPortalFireflyInitialRiseSpeed;
        if (!Double.isFinite(c.endPortalFireflyLifetimeSeconds)) c.endPortalFireflyLifetimeSeconds = d.endPortalFireflyLifetimeSeconds;
        if (!Double.isFinite(c.endPortalFireflyOpacity)) c.endPortalFireflyOpacity = d.endPortalFireflyOpacity;
        if (!Double.isFinite(c.endPortalFireflyRiseSpeed)) c.endPortalFireflyRiseSpeed = d.endPortalFireflyRiseSpeed;
        if (!Double.isFinite(c.endPortalFireflySize)) c.endPortalFireflySize = d.endPortalFireflySize;
        if (!Double.isFinite(c.endPortalFireflySpawnRange)) c.endPortalFireflySpawnRange = d.endPortalFireflySpawnRange;
        if (!Double.isFinite(c.endPortalFireflySpawnSpread)) c.endPortalFireflySpawnSpread = d.endPortalFireflySpawnSpread;
        if (!Double.isFinite(c.endPortalFireflySpeedVariation)) c.endPortalFireflySpeedVariation = d.endPortalFireflySpeedVariation;
        if (!Double.isFinite(c.endPortalFireflyWiggleAmplitude)) c.endPortalFireflyWiggleAmplitude = d.endPortalFireflyWiggleAmplitude;
        if (!Double.isFinite(c.endPortalFireflyWiggleFrequency)) c.endPortalFireflyWiggleFrequency = d.endPortalFireflyWiggleFrequency;
        if (!Double.isFinite(c.endPortalLightRayAnimationSpeed)) c.endPortalLightRayAnimationSpeed = d.endPortalLightRayAnimationSpeed;
        if (!Double.isFinite(c.endPortalLightRayDensity)) c.endPortalLightRayDensity = d.endPortalLightRayDensity;
        if (!Double.isFinite(c.endPortalLightRayLifetimeSeconds)) c.endPortalLightRayLifetimeSeconds = d.endPortalLightRayLifetimeSeconds;
        if (!Double.isFinite(c.endPortalLightRayOpacity)) c.endPortalLightRayOpacity = d.endPortalLightRayOpacity;
        if (!Double.isFinite(c.endPortalLightRayRiseSpeed)) c.endPortalLightRayRiseSpeed = d.endPortalLightRayRiseSpeed;
        if (!Double.isFinite(c.endPortalLightRaySize)) c.endPortalLightRaySize = d.endPortalLightRaySize;
        if (!Double.isFinite(c.endPortalLightRaySpawnRange)) c.endPortalLightRaySpawnRange = d.endPortalLightRaySpawnRange;
        if (!Double.isFinite(c.endPortalLightRaySpawnSpread)) c.endPortalLightRaySpawnSpread = d.endPortalLightRaySpawnSpread;
        if (!Double.isFinite(c.endPortalLightRayXSize)) c.endPortalLightRayXSize = d.endPortalLightRayXSize;
        if (!Double.isFinite(c.endPortalLightRayYSize)) c.endPortalLightRayYSize = d.endPortalLightRayYSize;
        if (!Double.isFinite(c.endPortalRisingBurstLifetimeSeconds)) c.endPortalRisingBurstLifetimeSeconds = d.endPortalRisingBurstLifetimeSeconds;
        if (!Double.isFinite(c.endPortalRisingBurstOpacity)) c.endPortalRisingBurstOpacity = d.endPortalRisingBurstOpacity;
        if (!Double.isFinite(c.endPortalRisingBurstRiseSpeed)) c.endPortalRisingBurstRiseSpeed = d.endPortalRisingBurstRiseSpeed;
        if (!Double.isFinite(c.endPortalRisingBurstSize)) c.endPortalRisingBurstSize = d.endPortalRisingBurstSize;
        if (!Double.isFinite(c.endPortalRisingBurstSpeed)) c.endPortalRisingBurstSpeed = d.endPortalRisingBurstSpeed;
        if (!Double.isFinite(c.endPortalRisingBurstSpread)) c.endPortalRisingBurstSpread = d.endPortalRisingBurstSpread;
        if (!Double.isFinite(c.endPortalRisingBurstWiggleAmplitude)) c.endPortalRisingBurstWiggleAmplitude = d.endPortalRisingBurstWiggleAmplitude;
        if (!Double.isFinite(c.endPortalRisingBurstWiggleFrequency)) c.endPortalRisingBurstWiggleFrequency = d.endPortalRisingBurstWiggleFrequency;
        if (!Double.isFinite(c.endSaturation)) c.endSaturation = d.endSaturation;
        if (!Double.isFinite(c.endSkyNoiseContrast)) c.endSkyNoiseContrast = d.endSkyNoiseContrast;
        if (!Double.isFinite(c.endSkyNoiseDetail)) c.endSkyNoiseDetail = d.endSkyNoiseDetail;
        if (!Double.isFinite(c.endSkyNoiseHorizonFade)) c.endSkyNoiseHorizonFade = d.endSkyNoiseHorizonFade;
        if (!Double.isFinite(c.endSkyNoiseOpacity)) c.endSkyNoiseOpacity = d.endSkyNoiseOpacity;
        if (!Double.isFinite(c.endSkyNoiseSize)) c.endSkyNoiseSize = d.endSkyNoiseSize;
        if (!Double.isFinite(c.endSkyNoiseSoftness)) c.endSkyNoiseSoftness = d.endSkyNoiseSoftness;
        if (!Double.isFinite(c.endWarmth)) c.endWarmth = d.endWarmth;
        if (!Double.isFinite(c.fallingLeavesAirInteractionRadius)) c.fallingLeavesAirInteractionRadius = d.fallingLeavesAirInteractionRadius;
        if (!Double.isFinite(c.fallingLeavesAirLiftStrength)) c.fallingLeavesAirLiftStrength = d.fallingLeavesAirLiftStrength;
        if (!Double.isFinite(c.fallingLeavesAirPushStrength)) c.fallingLeavesAirPushStrength = d.fallingLeavesAirPushStrength;
        if (!Double.isFinite(c.fallingLeavesAirRecovery)) c.fallingLeavesAirRecovery = d.fallingLeavesAirRecovery;
        if (c.fallingLeavesCherrySource == null) c.fallingLeavesCherrySource = d.fallingLeavesCherrySource;
        if (c.fallingLeavesChorusSource == null) c.fallingLeavesChorusSource = d.fallingLeavesChorusSource;
        if (!Double.isFinite(c.fallingLeavesDeadChorusDensity)) c.fallingLeavesDeadChorusDensity = d.fallingLeavesDeadChorusDensity;
        if (!Double.isFinite(c.fallingLeavesDensity)) c.fallingLeavesDensity = d.fallingLeavesDensity;
        if (!Double.isFinite(c.fallingLeavesDirectionDegrees)) c.fallingLeavesDirectionDegrees = d.fallingLeavesDirectionDegrees;
        if (!Double.isFinite(c.fallingLeavesFadeSeconds)) c.fallingLeavesFadeSeconds = d.fallingLeavesFadeSeconds;
        if (!Double.isFinite(c.fallingLeavesFallSpeed)) c.fallingLeavesFallSpeed = d.fallingLeavesFallSpeed;
        if (!Double.isFinite(c.fallingLeavesFlutter)) c.fallingLeavesFlutter = d.fallingLeavesFlutter;
        if (c.fallingLeavesGenericSource == null) c.fallingLeavesGenericSource = d.fallingLeavesGenericSource;
        if (!Double.isFinite(c.fallingLeavesGroundMaxSeconds)) c.fallingLeavesGroundMaxSeconds = d.fallingLeavesGroundMaxSeconds;
        if (!Double.isFinite(c.fallingLeavesGroundMinSeconds)) c.fallingLeavesGroundMinSeconds = d.fallingLeavesGroundMinSeconds;
        if (c.fallingLeavesPaleOakSource == null) c.fallingLeavesPaleOakSource = d.fallingLeavesPaleOakSource;
        if (!Double.isFinite(c.fallingLeavesSize)) c.fallingLeavesSize = d.fallingLeavesSize;
        if (!Double.isFinite(c.fallingLeavesSpawnRange)) c.fallingLeavesSpawnRange = d.fallingLeavesSpawnRange;
        if (!Double.isFinite(c.fallingLeavesSplashSize)) c.fallingLeavesSplashSize = d.fallingLeavesSplashSize;
        if (!Double.isFinite(c.fallingLeavesSplashSpeed)) c.fallingLeavesSplashSpeed = d.fallingLeavesSplashSpeed;
        if (!Double.isFinite(c.fallingLeavesStormLooseFall)) c.fallingLeavesStormLooseFall = d.fallingLeavesStormLooseFall;
        if (!Double.isFinite(c.fallingLeavesStormLooseFrequency)) c.fallingLeavesStormLooseFrequency = d.fallingLeavesStormLooseFrequency;
        if (!Double.isFinite(c.fallingLeavesStormLooseHorizontal)) c.fallingLeavesStormLooseHorizontal = d.fallingLeavesStormLooseHorizontal;
        if (!Double.isFinite(c.fallingLeavesStormLooseSpawnSpread)) c.fallingLeavesStormLooseSpawnSpread = d.fallingLeavesStormLooseSpawnSpread;
        if (!Double.isFinite(c.fallingLeavesStormLooseVertical)) c.fallingLeavesStormLooseVertical = d.fallingLeavesStormLooseVertical;
        if (!Double.isFinite(c.fallingLeavesStormSwirlDensity)) c.fallingLeavesStormSwirlDensity = d.fallingLeavesStormSwirlDensity;
        if (!Double.isFinite(c.fallingLeavesStormSwirlLifetimeSeconds)) c.fallingLeavesStormSwirlLifetimeSeconds = d.fallingLeavesStormSwirlLifetimeSeconds;
        if (!Double.isFinite(c.fallingLeavesStormSwirlSpawnRange)) c.fallingLeavesStormSwirlSpawnRange = d.fallingLeavesStormSwirlSpawnRange;
        if (!Double.isFinite(c.fallingLeavesStormSwirlStrength)) c.fallingLeavesStormSwirlStrength = d.fallingLeavesStormSwirlStrength;
        if (!Double.isFinite(c.fallingLeavesStormSwirlVerticalRange)) c.fallingLeavesStormSwirlVerticalRange = d.fallingLeavesStormSwirlVerticalRange;
        if (c.fallingLeavesTintedSource == null) c.fallingLeavesTintedSource = d.fallingLeavesTintedSource;
        if (!Double.isFinite(c.fallingLeavesWaterBob)) c.fallingLeavesWaterBob = d.fallingLeavesWaterBob;
        if (!Double.isFinite(c.fallingLeavesWaterDrift)) c.fallingLeavesWaterDrift = d.fallingLeavesWaterDrift;
        if (!Double.isFinite(c.fallingLeavesWaterFloatSeconds)) c.fallingLeavesWaterFloatSeconds = d.fallingLeavesWaterFloatSeconds;
        if (!Double.isFinite(c.fallingLeavesWaterSoundVolume)) c.fallingLeavesWaterSoundVolume = d.fallingLeavesWaterSoundVolume;
        if (!Double.isFinite(c.fallingLeavesWeatherCircleRadiusMultiplier)) c.fallingLeavesWeatherCircleRadiusMultiplier = d.fallingLeavesWeatherCircleRadiusMultiplier;
        if (!Double.isFinite(c.fallingLeavesWeatherDensityMultiplier)) c.fallingLeavesWeatherDensityMultiplier = d.fallingLeavesWeatherDensityMultiplier;
        if (!Double.isFinite(c.fallingLeavesWeatherDriftMultiplier)) c.fallingLeavesWeatherDriftMultiplier = d.fallingLeavesWeatherDriftMultiplier;
        if (!Double.isFinite(c.fallingLeavesWeatherFallSpeedMultiplier)) c.fallingLeavesWeatherFallSpeedMultiplier = d.fallingLeavesWeatherFallSpeedMultiplier;
        if (!Double.isFinite(c.fallingLeavesWeatherFlutterMultiplier)) c.fallingLeavesWeatherFlutterMultiplier = d.fallingLeavesWeatherFlutterMultiplier;
        if (!Double.isFinite(c.fallingLeavesWindDrift)) c.fallingLeavesWindDrift = d.fallingLeavesWindDrift;
        if (!Double.isFinite(c.fallingLeavesWorldCircleSize)) c.fallingLeavesWorldCircleSize = d.fallingLeavesWorldCircleSize;
        if (!Double.isFinite(c.fallingLeavesWorldSpin)) c.fallingLeavesWorldSpin = d.fallingLeavesWorldSpin;
        if (!Double.isFinite(c.fallingLeavesWorldStyleChance)) c.fallingLeavesWorldStyleChance = d.fallingLeavesWorldStyleChance;
        if (!Double.isFinite(c.fallingLeavesWorldSway)) c.fallingLeavesWorldSway = d.fallingLeavesWorldSway;
        if (!Double.isFinite(c.fallingLeavesWorldSwaySpeed)) c.fallingLeavesWorldSwaySpeed = d.fallingLeavesWorldSwaySpeed;
        if (!Double.isFinite(c.fallingLeavesWorldTilt)) c.fallingLeavesWorldTilt = d.fallingLeavesWorldTilt;
        if (!Double.isFinite(c.fireflyBushAmbientSoundPitchRandom)) c.fireflyBushAmbientSoundPitchRandom = d.fireflyBushAmbientSoundPitchRandom;
        if (!Double.isFinite(c.fireflyBushAmbientSoundVolume)) c.fireflyBushAmbientSoundVolume = d.fireflyBushAmbientSoundVolume;
        if (!Double.isFinite(c.fireflyParticleAmbientSoundPitchRandom)) c.fireflyParticleAmbientSoundPitchRandom = d.fireflyParticleAmbientSoundPitchRandom;
        if (!Double.isFinite(c.fireflyParticleAmbientSoundVolume)) c.fireflyParticleAmbientSoundVolume = d.fireflyParticleAmbientSoundVolume;
        if (c.flowerLitterBiomes == null) c.flowerLitterBiomes = new LinkedHashMap<>();
        c.flowerLitterBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.flowerLitterDensity)) c.flowerLitterDensity = d.flowerLitterDensity;
        if (!Double.isFinite(c.flowerLitterReactionRadius)) c.flowerLitterReactionRadius = d.flowerLitterReactionRadius;
        if (!Double.isFinite(c.flowerLitterSize)) c.flowerLitterSize = d.flowerLitterSize;
        if (!Double.isFinite(c.flowerLitterSpawnRange)) c.flowerLitterSpawnRange = d.flowerLitterSpawnRange;
        if (!Double.isFinite(c.flowerLitterWobbleDamping)) c.flowerLitterWobbleDamping = d.flowerLitterWobbleDamping;
        if (!Double.isFinite(c.flowerLitterWobbleReturn)) c.flowerLitterWobbleReturn = d.flowerLitterWobbleReturn;
        if (!Double.isFinite(c.flowerLitterWobbleStrength)) c.flowerLitterWobbleStrength = d.flowerLitterWobbleStrength;
        if (!Double.isFinite(c.fogFxAnimationSpeed)) c.fogFxAnimationSpeed = d.fogFxAnimationSpeed;
        if (c.fogFxBiomes == null) c.fogFxBiomes = new LinkedHashMap<>();
        c.fogFxBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.fogFxCaveAirAmount)) c.fogFxCaveAirAmount = d.fogFxCaveAirAmount;
        if (!Double.isFinite(c.fogFxCaveAirHeight)) c.fogFxCaveAirHeight = d.fogFxCaveAirHeight;
        if (!Double.isFinite(c.fogFxCaveAirSpread)) c.fogFxCaveAirSpread = d.fogFxCaveAirSpread;
        if (!Double.isFinite(c.fogFxDayOpacity)) c.fogFxDayOpacity = d.fogFxDayOpacity;
        if (!Double.isFinite(c.fogFxDensity)) c.fogFxDensity = d.fogFxDensity;
        if (!Double.isFinite(c.fogFxDepthDistance)) c.fogFxDepthDistance = d.fogFxDepthDistance;
        if (!Double.isFinite(c.fogFxFadeInSeconds)) c.fogFxFadeInSeconds = d.fogFxFadeInSeconds;
        if (!Double.isFinite(c.fogFxFarBias)) c.fogFxFarBias = d.fogFxFarBias;
        if (!Double.isFinite(c.fogFxFarFadeRange)) c.fogFxFarFadeRange = d.fogFxFarFadeRange;
        if (!Double.isFinite(c.fogFxFillTimeSeconds)) c.fogFxFillTimeSeconds = d.fogFxFillTimeSeconds;
        if (!Double.isFinite(c.fogFxGlobalOpacityMultiplier)) c.fogFxGlobalOpacityMultiplier = d.fogFxGlobalOpacityMultiplier;
        if (!Double.isFinite(c.fogFxMovementLookaheadSeconds)) c.fogFxMovementLookaheadSeconds = d.fogFxMovementLookaheadSeconds;
        if (!Double.isFinite(c.fogFxNearFadeDistance)) c.fogFxNearFadeDistance = d.fogFxNearFadeDistance;
        if (!Double.isFinite(c.fogFxNetherStormAlphaBoost)) c.fogFxNetherStormAlphaBoost = d.fogFxNetherStormAlphaBoost;
        if (!Double.isFinite(c.fogFxNetherStormDensityBoost)) c.fogFxNetherStormDensityBoost = d.fogFxNetherStormDensityBoost;
        if (!Double.isFinite(c.fogFxNetherStormFlowSpeed)) c.fogFxNetherStormFlowSpeed = d.fogFxNetherStormFlowSpeed;
        if (!Double.isFinite(c.fogFxNightBoost)) c.fogFxNightBoost = d.fogFxNightBoost;
        if (!Double.isFinite(c.fogFxNightOpacity)) c.fogFxNightOpacity = d.fogFxNightOpacity;
        if (!Double.isFinite(c.fogFxOpacity)) c.fogFxOpacity = d.fogFxOpacity;
        if (!Double.isFinite(c.fogFxOpenSkyNightOpacityMultiplier)) c.fogFxOpenSkyNightOpacityMultiplier = d.fogFxOpenSkyNightOpacityMultiplier;
        if (!Double.isFinite(c.fogFxOpenSkyOpacityMultiplier)) c.fogFxOpenSkyOpacityMultiplier = d.fogFxOpenSkyOpacityMultiplier;
        if (!Double.isFinite(c.fogFxRainAlphaBoost)) c.fogFxRainAlphaBoost = d.fogFxRainAlphaBoost;
        if (!Double.isFinite(c.fogFxRoundMistASizeMultiplier)) c.fogFxRoundMistASizeMultiplier = d.fogFxRoundMistASizeMultiplier;
        if (!Double.isFinite(c.fogFxRoundMistBSizeMultiplier)) c.fogFxRoundMistBSizeMultiplier = d.fogFxRoundMistBSizeMultiplier;
        if (!Double.isFinite(c.fogFxRoundMistCSizeMultiplier)) c.fogFxRoundMistCSizeMultiplier = d.fogFxRoundMistCSizeMultiplier;
        if (!Double.isFinite(c.fogFxSize)) c.fogFxSize = d.fogFxSize;
        if (!Double.isFinite(c.fogFxSizeVariation)) c.fogFxSizeVariation = d.fogFxSizeVariation;
        if (c.fogFxSpecificCaveBiomes == null) c.fogFxSpecificCaveBiomes = new ArrayList<>(d.fogFxSpecificCaveBiomes);
        c.fogFxSpecificCaveBiomes.removeIf(java.util.Objects::isNull);
        if (!Double.isFinite(c.fogFxSpreadMistSizeMultiplier)) c.fogFxSpreadMistSizeMultiplier = d.fogFxSpreadMistSizeMultiplier;
        if (!Double.isFinite(c.fogFxViewDistance)) c.fogFxViewDistance = d.fogFxViewDistance;
        if (!Double.isFinite(c.fogNightColorDarkening)) c.fogNightColorDarkening = d.fogNightColorDarkening;
        if (!Double.isFinite(c.foliagePixelWindDirection)) c.foliagePixelWindDirection = d.foliagePixelWindDirection;
        if (c.foliagePixelWindEnabledBlocks == null) c.foliagePixelWindEnabledBlocks = new ArrayList<>(d.foliagePixelWindEnabledBlocks);
        c.foliagePixelWindEnabledBlocks.removeIf(java.util.Objects::isNull);
        if (!Double.isFinite(c.foliagePixelWindFrameRate)) c.foliagePixelWindFrameRate = d.foliagePixelWindFrameRate;
        if (!Double.isFinite(c.foliagePixelWindGrassDrift)) c.foliagePixelWindGrassDrift = d.foliagePixelWindGrassDrift;
        if (!Double.isFinite(c.foliagePixelWindGrassSlice)) c.foliagePixelWindGrassSlice = d.foliagePixelWindGrassSlice;
        if (!Double.isFinite(c.foliagePixelWindGust)) c.foliagePixelWindGust = d.foliagePixelWindGust;
        if (!Double.isFinite(c.foliagePixelWindLeafDrift)) c.foliagePixelWindLeafDrift = d.foliagePixelWindLeafDrift;
        if (!Double.isFinite(c.foliagePixelWindLeafFlutter)) c.foliagePixelWindLeafFlutter = d.foliagePixelWindLeafFlutter;
        if (!Double.isFinite(c.foliagePixelWindLeafMaxOffset)) c.foliagePixelWindLeafMaxOffset = d.foliagePixelWindLeafMaxOffset;
        if (!Double.isFinite(c.foliagePixelWindLeafSpeedMultiplier)) c.foliagePixelWindLeafSpeedMultiplier = d.foliagePixelWindLeafSpeedMultiplier;
        if (!Double.isFinite(c.foliagePixelWindLeafStrength)) c.foliagePixelWindLeafStrength = d.foliagePixelWindLeafStrength;
        if (!Double.isFinite(c.foliagePixelWindLeafWave)) c.foliagePixelWindLeafWave = d.foliagePixelWindLeafWave;
        if (!Double.isFinite(c.foliagePixelWindLeafWeatherResponse)) c.foliagePixelWindLeafWeatherResponse = d.foliagePixelWindLeafWeatherResponse;
        if (!Double.isFinite(c.foliagePixelWindMaxOffset)) c.foliagePixelWindMaxOffset = d.foliagePixelWindMaxOffset;
        if (!Double.isFinite(c.foliagePixelWindSpeed)) c.foliagePixelWindSpeed = d.foliagePixelWindSpeed;
        if (!Double.isFinite(c.foliagePixelWindStrength)) c.foliagePixelWindStrength = d.foliagePixelWindStrength;
        if (!Double.isFinite(c.foliagePixelWindTopBias)) c.foliagePixelWindTopBias = d.foliagePixelWindTopBias;
        if (!Double.isFinite(c.foliagePixelWindWeatherMaxOffsetBoost)) c.foliagePixelWindWeatherMaxOffsetBoost = d.foliagePixelWindWeatherMaxOffsetBoost;
        if (!Double.isFinite(c.foliagePixelWindWeatherSpeedBoost)) c.foliagePixelWindWeatherSpeedBoost = d.foliagePixelWindWeatherSpeedBoost;
        if (!Double.isFinite(c.foliagePixelWindWeatherStrengthBoost)) c.foliagePixelWindWeatherStrengthBoost = d.foliagePixelWindWeatherStrengthBoost;
        if (!Double.isFinite(c.gain)) c.gain = d.gain;
        if (!Double.isFinite(c.glowingAshBrightness)) c.glowingAshBrightness = d.glowingAshBrightness;
        if (!Double.isFinite(c.glowingAshDensity)) c.glowingAshDensity = d.glowingAshDensity;
        if (!Double.isFinite(c.glowingAshDrift)) c.glowingAshDrift = d.glowingAshDrift;
        if (!Double.isFinite(c.glowingAshMaxLifetimeSeconds)) c.glowingAshMaxLifetimeSeconds = d.glowingAshMaxLifetimeSeconds;
        if (!Double.isFinite(c.glowingAshMinLifetimeSeconds)) c.glowingAshMinLifetimeSeconds = d.glowingAshMinLifetimeSeconds;
        if (!Double.isFinite(c.glowingAshOpacity)) c.glowingAshOpacity = d.glowingAshOpacity;
        if (!Double.isFinite(c.glowingAshSize)) c.glowingAshSize = d.glowingAshSize;
        if (!Double.isFinite(c.glowingAshSpawnRange)) c.glowingAshSpawnRange = d.glowingAshSpawnRange;
        if (!Double.isFinite(c.glowingAshSpeed)) c.glowingAshSpeed = d.glowingAshSpeed;
        if (!Double.isFinite(c.glowingAshVerticalRange)) c.glowingAshVerticalRange = d.glowingAshVerticalRange;
        if (!Double.isFinite(c.glowingAshWarmth)) c.glowingAshWarmth = d.glowingAshWarmth;
        if (!Double.isFinite(c.godRaysDecay)) c.godRaysDecay = d.godRaysDecay;
        if (!Double.isFinite(c.godRaysDensity)) c.godRaysDensity = d.godRaysDensity;
        if (!Double.isFinite(c.godRaysExposure)) c.godRaysExposure = d.godRaysExposure;
        if (!Double.isFinite(c.godRaysMoonStrength)) c.godRaysMoonStrength = d.godRaysMoonStrength;
        if (!Double.isFinite(c.godRaysRainCutoff)) c.godRaysRainCutoff = d.godRaysRainCutoff;
        if (!Double.isFinite(c.godRaysSourceYOffset)) c.godRaysSourceYOffset = d.godRaysSourceYOffset;
        if (!Double.isFinite(c.godRaysStrength)) c.godRaysStrength = d.godRaysStrength;
        if (c.godRaysSunBiomeColors == null) c.godRaysSunBiomeColors = new LinkedHashMap<>();
        c.godRaysSunBiomeColors.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.godRaysSunGlow)) c.godRaysSunGlow = d.godRaysSunGlow;
        if (!Double.isFinite(c.godRaysSunSize)) c.godRaysSunSize = d.godRaysSunSize;
        if (!Double.isFinite(c.godRaysTransitionDegrees)) c.godRaysTransitionDegrees = d.godRaysTransitionDegrees;
        if (!Double.isFinite(c.godRaysWeight)) c.godRaysWeight = d.godRaysWeight;
        if (!Double.isFinite(c.gradientCurve)) c.gradientCurve = d.gradientCurve;
        if (!Double.isFinite(c.gradientDither)) c.gradientDither = d.gradientDither;
        if (!Double.isFinite(c.gradientIntensity)) c.gradientIntensity = d.gradientIntensity;
        if (!Double.isFinite(c.gradientNightSkyReach)) c.gradientNightSkyReach = d.gradientNightSkyReach;
        if (!Double.isFinite(c.gradientSkyReach)) c.gradientSkyReach = d.gradientSkyReach;
        if (!Double.isFinite(c.gradientSoftness)) c.gradientSoftness = d.gradientSoftness;
        if (!Double.isFinite(c.gradientTilt)) c.gradientTilt = d.gradientTilt;
        if (!Double.isFinite(c.grassAmbientWindSoundVolume)) c.grassAmbientWindSoundVolume = d.grassAmbientWindSoundVolume;
        if (!Double.isFinite(c.grassBladesBrightness)) c.grassBladesBrightness = d.grassBladesBrightness;
        if (!Double.isFinite(c.grassBladesCoverage)) c.grassBladesCoverage = d.grassBladesCoverage;
        if (!Double.isFinite(c.grassBladesEdgeDensity)) c.grassBladesEdgeDensity = d.grassBladesEdgeDensity;
        if (!Double.isFinite(c.grassBladesEdgeHeight)) c.grassBladesEdgeHeight = d.grassBladesEdgeHeight;
        if (!Double.isFinite(c.grassBladesEntityBendIntensity)) c.grassBladesEntityBendIntensity = d.grassBladesEntityBendIntensity;
        if (!Double.isFinite(c.grassBladesEntityBendRadius)) c.grassBladesEntityBendRadius = d.grassBladesEntityBendRadius;
        if (!Double.isFinite(c.grassBladesFarDensity)) c.grassBladesFarDensity = d.grassBladesFarDensity;
        if (!Double.isFinite(c.grassBladesFlatteningHoldTime)) c.grassBladesFlatteningHoldTime = d.grassBladesFlatteningHoldTime;
        if (!Double.isFinite(c.grassBladesFullDetailDistance)) c.grassBladesFullDetailDistance = d.grassBladesFullDetailDistance;
        if (!Double.isFinite(c.grassBladesGradientBaseBrightness)) c.grassBladesGradientBaseBrightness = d.grassBladesGradientBaseBrightness;
        if (!Double.isFinite(c.grassBladesGradientCurve)) c.grassBladesGradientCurve = d.grassBladesGradientCurve;
        if (!Double.isFinite(c.grassBladesGradientTipBrightness)) c.grassBladesGradientTipBrightness = d.grassBladesGradientTipBrightness;
        if (!Double.isFinite(c.grassBladesHeight)) c.grassBladesHeight = d.grassBladesHeight;
        if (!Double.isFinite(c.grassBladesHeightVariation)) c.grassBladesHeightVariation = d.grassBladesHeightVariation;
        if (!Double.isFinite(c.grassBladesMicroTuftColorVariation)) c.grassBladesMicroTuftColorVariation = d.grassBladesMicroTuftColorVariation;
        if (!Double.isFinite(c.grassBladesMicroTuftFrequency)) c.grassBladesMicroTuftFrequency = d.grassBladesMicroTuftFrequency;
        if (!Double.isFinite(c.grassBladesMicroTuftHeight)) c.grassBladesMicroTuftHeight = d.grassBladesMicroTuftHeight;
        if (!Double.isFinite(c.grassBladesMicroTuftSpread)) c.grassBladesMicroTuftSpread = d.grassBladesMicroTuftSpread;
        if (!Double.isFinite(c.grassBladesMicroTuftWidth)) c.grassBladesMicroTuftWidth = d.grassBladesMicroTuftWidth;
        if (!Double.isFinite(c.grassBladesPatchSize)) c.grassBladesPatchSize = d.grassBladesPatchSize;
        if (!Double.isFinite(c.grassBladesPlacementRandomness)) c.grassBladesPlacementRandomness = d.grassBladesPlacementRandomness;
        if (!Double.isFinite(c.grassBladesRegionalCoverage)) c.grassBladesRegionalCoverage = d.grassBladesRegionalCoverage;
        if (!Double.isFinite(c.grassBladesRenderDistance)) c.grassBladesRenderDistance = d.grassBladesRenderDistance;
        if (!Double.isFinite(c.grassBladesSoundFadeSpeed)) c.grassBladesSoundFadeSpeed = d.grassBladesSoundFadeSpeed;
        if (!Double.isFinite(c.grassBladesSoundMinSpeed)) c.grassBladesSoundMinSpeed = d.grassBladesSoundMinSpeed;
        if (!Double.isFinite(c.grassBladesSoundPitch)) c.grassBladesSoundPitch = d.grassBladesSoundPitch;
        if (!Double.isFinite(c.grassBladesSoundVolume)) c.grassBladesSoundVolume = d.grassBladesSoundVolume;
        if (!Double.isFinite(c.grassBladesSpringBounce)) c.grassBladesSpringBounce = d.grassBladesSpringBounce;
        if (!Double.isFinite(c.grassBladesSpringRecovery)) c.grassBladesSpringRecovery = d.grassBladesSpringRecovery;
        if (!Double.isFinite(c.grassBladesSpringStrength)) c.grassBladesSpringStrength = d.grassBladesSpringStrength;
        if (!Double.isFinite(c.grassBladesTipSharpness)) c.grassBladesTipSharpness = d.grassBladesTipSharpness;
        if (!Double.isFinite(c.grassBladesWidth)) c.grassBladesWidth = d.grassBladesWidth;
        if (!Double.isFinite(c.grassBladesWindPhaseVariation)) c.grassBladesWindPhaseVariation = d.grassBladesWindPhaseVariation;
        if (!Double.isFinite(c.grassBladesWindResponse)) c.grassBladesWindResponse = d.grassBladesWindResponse;
        if (!Double.isFinite(c.grassBladesWindStiffness)) c.grassBladesWindStiffness = d.grassBladesWindStiffness;
        if (!Double.isFinite(c.grassBladesWindStiffnessVariation)) c.grassBladesWindStiffnessVariation = d.grassBladesWindStiffnessVariation;
        if (!Double.isFinite(c.grassBladesWindTipLag)) c.grassBladesWindTipLag = d.grassBladesWindTipLag;
        if (!Double.isFinite(c.groundDecorationPopulationSeconds)) c.groundDecorationPopulationSeconds = d.groundDecorationPopulationSeconds;
        if (!Double.isFinite(c.groundMistAfterRainDensityBoost)) c.groundMistAfterRainDensityBoost = d.groundMistAfterRainDensityBoost;
        if (!Double.isFinite(c.groundMistAfterRainSeconds)) c.groundMistAfterRainSeconds = d.groundMistAfterRainSeconds;
        if (!Double.isFinite(c.groundMistAnimationSpeed)) c.groundMistAnimationSpeed = d.groundMistAnimationSpeed;
        if (!Double.isFinite(c.groundMistDensity)) c.groundMistDensity = d.groundMistDensity;
        if (!Double.isFinite(c.groundMistDrift)) c.groundMistDrift = d.groundMistDrift;
        if (!Double.isFinite(c.groundMistInteractionRecoverySeconds)) c.groundMistInteractionRecoverySeconds = d.groundMistInteractionRecoverySeconds;
        if (!Double.isFinite(c.groundMistInteractionRemoval)) c.groundMistInteractionRemoval = d.groundMistInteractionRemoval;
        if (!Double.isFinite(c.groundMistMaxLifetimeSeconds)) c.groundMistMaxLifetimeSeconds = d.groundMistMaxLifetimeSeconds;
        if (!Double.isFinite(c.groundMistMinLifetimeSeconds)) c.groundMistMinLifetimeSeconds = d.groundMistMinLifetimeSeconds;
        if (!Double.isFinite(c.groundMistNightDensityBoost)) c.groundMistNightDensityBoost = d.groundMistNightDensityBoost;
        if (!Double.isFinite(c.groundMistRainDensityBoost)) c.groundMistRainDensityBoost = d.groundMistRainDensityBoost;
        if (!Double.isFinite(c.groundMistSizeVariation)) c.groundMistSizeVariation = d.groundMistSizeVariation;
        if (!Double.isFinite(c.groundMistViewDistance)) c.groundMistViewDistance = d.groundMistViewDistance;
        if (!Double.isFinite(c.groundMistWetBiomeDensityBoost)) c.groundMistWetBiomeDensityBoost = d.groundMistWetBiomeDensityBoost;
        if (!Double.isFinite(c.hazeBottomHeight)) c.hazeBottomHeight = d.hazeBottomHeight;
        if (!Double.isFinite(c.hazeMiddleHeight)) c.hazeMiddleHeight = d.hazeMiddleHeight;
        if (!Double.isFinite(c.hazeNightColorDarkening)) c.hazeNightColorDarkening = d.hazeNightColorDarkening;
        if (!Double.isFinite(c.hazeRadius)) c.hazeRadius = d.hazeRadius;
        if (!Double.isFinite(c.hazeStrength)) c.hazeStrength = d.hazeStrength;
        if (!Double.isFinite(c.hazeTopHeight)) c.hazeTopHeight = d.hazeTopHeight;
        if (c.heatHazeBiomeIds == null) c.heatHazeBiomeIds = new ArrayList<>(d.heatHazeBiomeIds);
        c.heatHazeBiomeIds.removeIf(java.util.Objects::isNull);
        if (!Double.isFinite(c.heatHazeDepthFade)) c.heatHazeDepthFade = d.heatHazeDepthFade;
        if (!Double.isFinite(c.heatHazeDistance)) c.heatHazeDistance = d.heatHazeDistance;
        if (!Double.isFinite(c.heatHazeEndMultiplier)) c.heatHazeEndMultiplier = d.heatHazeEndMultiplier;
        if (!Double.isFinite(c.heatHazeNetherMultiplier)) c.heatHazeNetherMultiplier = d.heatHazeNetherMultiplier;
        if (!Double.isFinite(c.heatHazeOverworldMultiplier)) c.heatHazeOverworldMultiplier = d.heatHazeOverworldMultiplier;
        if (!Double.isFinite(c.heatHazeScale)) c.heatHazeScale = d.heatHazeScale;
        if (!Double.isFinite(c.heatHazeSourceBias)) c.heatHazeSourceBias = d.heatHazeSourceBias;
        if (!Double.isFinite(c.heatHazeSpeed)) c.heatHazeSpeed = d.heatHazeSpeed;
        if (!Double.isFinite(c.heatHazeStrength)) c.heatHazeStrength = d.heatHazeStrength;
        if (!Double.isFinite(c.heatShimmerAmplitude)) c.heatShimmerAmplitude = d.heatShimmerAmplitude;
        if (!Double.isFinite(c.heatShimmerBlend)) c.heatShimmerBlend = d.heatShimmerBlend;
        if (!Double.isFinite(c.heatShimmerCameraAnchor)) c.heatShimmerCameraAnchor = d.heatShimmerCameraAnchor;
        if (!Double.isFinite(c.heatShimmerDetail)) c.heatShimmerDetail = d.heatShimmerDetail;
        if (!Double.isFinite(c.heatShimmerFrequency)) c.heatShimmerFrequency = d.heatShimmerFrequency;
        if (!Double.isFinite(c.heatShimmerHorizontalScale)) c.heatShimmerHorizontalScale = d.heatShimmerHorizontalScale;
        if (!Double.isFinite(c.heatShimmerMinDistance)) c.heatShimmerMinDistance = d.heatShimmerMinDistance;
        if (!Double.isFinite(c.heatShimmerSmoothing)) c.heatShimmerSmoothing = d.heatShimmerSmoothing;
        if (!Double.isFinite(c.heatShimmerVerticalScale)) c.heatShimmerVerticalScale = d.heatShimmerVerticalScale;
        if (!Double.isFinite(c.interactiveAmbientMotionChangeSeconds)) c.interactiveAmbientMotionChangeSeconds = d.interactiveAmbientMotionChangeSeconds;
        if (!Double.isFinite(c.interactiveAmbientMotionRainStrengthMultiplier)) c.interactiveAmbientMotionRainStrengthMultiplier = d.interactiveAmbientMotionRainStrengthMultiplier;
        if (!Double.isFinite(c.interactiveAmbientMotionStrength)) c.interactiveAmbientMotionStrength = d.interactiveAmbientMotionStrength;
        if (!Double.isFinite(c.interactiveAmbientMotionThunderStrengthMultiplier)) c.interactiveAmbientMotionThunderStrengthMultiplier = d.interactiveAmbientMotionThunderStrengthMultiplier;
        if (!Double.isFinite(c.interactiveAmbientMotionVariation)) c.interactiveAmbientMotionVariation = d.interactiveAmbientMotionVariation;
        if (!Double.isFinite(c.interactiveFoliageSwayBend)) c.interactiveFoliageSwayBend = d.interactiveFoliageSwayBend;
        if (!Double.isFinite(c.interactiveFoliageSwayDecay)) c.interactiveFoliageSwayDecay = d.interactiveFoliageSwayDecay;
        if (!Double.isFinite(c.interactiveFoliageSwayIntensity)) c.interactiveFoliageSwayIntensity = d.interactiveFoliageSwayIntensity;
        if (!Double.isFinite(c.interactiveFoliageSwayRadius)) c.interactiveFoliageSwayRadius = d.interactiveFoliageSwayRadius;
        if (!Double.isFinite(c.interactiveFoliageSwayRange)) c.interactiveFoliageSwayRange = d.interactiveFoliageSwayRange;
        if (!Double.isFinite(c.interactiveFoliageSwaySoundFadeSpeed)) c.interactiveFoliageSwaySoundFadeSpeed = d.interactiveFoliageSwaySoundFadeSpeed;
        if (!Double.isFinite(c.interactiveFoliageSwaySoundMinSpeed)) c.interactiveFoliageSwaySoundMinSpeed = d.interactiveFoliageSwaySoundMinSpeed;
        if (!Double.isFinite(c.interactiveFoliageSwaySoundPitch)) c.interactiveFoliageSwaySoundPitch = d.interactiveFoliageSwaySoundPitch;
        if (!Double.isFinite(c.interactiveFoliageSwaySoundVolume)) c.interactiveFoliageSwaySoundVolume = d.interactiveFoliageSwaySoundVolume;
        if (!Double.isFinite(c.interactiveFoliageSwaySpeedBoost)) c.interactiveFoliageSwaySpeedBoost = d.interactiveFoliageSwaySpeedBoost;
        if (!Double.isFinite(c.interactiveFoliageSwaySpringBounce)) c.interactiveFoliageSwaySpringBounce = d.interactiveFoliageSwaySpringBounce;
        if (!Double.isFinite(c.interactiveFoliageSwaySpringStrength)) c.interactiveFoliageSwaySpringStrength = d.interactiveFoliageSwaySpringStrength;
        if (!Double.isFinite(c.interactiveLandingPuffLift)) c.interactiveLandingPuffLift = d.interactiveLandingPuffLift;
        if (!Double.isFinite(c.interactiveLandingPuffMinVelocity)) c.interactiveLandingPuffMinVelocity = d.interactiveLandingPuffMinVelocity;
        if (!Double.isFinite(c.interactiveLandingPuffRadius)) c.interactiveLandingPuffRadius = d.interactiveLandingPuffRadius;
        if (!Double.isFinite(c.interactiveLandingPuffStrength)) c.interactiveLandingPuffStrength = d.interactiveLandingPuffStrength;
        if (!Double.isFinite(c.interactiveWindWaveDurationSeconds)) c.interactiveWindWaveDurationSeconds = d.interactiveWindWaveDurationSeconds;
        if (!Double.isFinite(c.interactiveWindWaveFrequency)) c.interactiveWindWaveFrequency = d.interactiveWindWaveFrequency;
        if (!Double.isFinite(c.interactiveWindWaveRadius)) c.interactiveWindWaveRadius = d.interactiveWindWaveRadius;
        if (!Double.isFinite(c.interactiveWindWaveRainFrequencyMultiplier)) c.interactiveWindWaveRainFrequencyMultiplier = d.interactiveWindWaveRainFrequencyMultiplier;
        if (!Double.isFinite(c.interactiveWindWaveRainStrengthMultiplier)) c.interactiveWindWaveRainStrengthMultiplier = d.interactiveWindWaveRainStrengthMultiplier;
        if (!Double.isFinite(c.interactiveWindWaveStrength)) c.interactiveWindWaveStrength = d.interactiveWindWaveStrength;
        if (!Double.isFinite(c.interactiveWindWaveThunderFrequencyMultiplier)) c.interactiveWindWaveThunderFrequencyMultiplier = d.interactiveWindWaveThunderFrequencyMultiplier;
        if (!Double.isFinite(c.interactiveWindWaveThunderStrengthMultiplier)) c.interactiveWindWaveThunderStrengthMultiplier = d.interactiveWindWaveThunderStrengthMultiplier;
        if (!Double.isFinite(c.jellyfishDensity)) c.jellyfishDensity = d.jellyfishDensity;
        if (!Double.isFinite(c.jellyfishMinDistance)) c.jellyfishMinDistance = d.jellyfishMinDistance;
        if (!Double.isFinite(c.jellyfishSpawnRange)) c.jellyfishSpawnRange = d.jellyfishSpawnRange;
        if (!Double.isFinite(c.lanternParticleDensity)) c.lanternParticleDensity = d.lanternParticleDensity;
        if (!Double.isFinite(c.lanternParticleDrag)) c.lanternParticleDrag = d.lanternParticleDrag;
        if (!Double.isFinite(c.lanternParticleDriftSpeed)) c.lanternParticleDriftSpeed = d.lanternParticleDriftSpeed;
        if (!Double.isFinite(c.lanternParticleRiseSpeed)) c.lanternParticleRiseSpeed = d.lanternParticleRiseSpeed;
        if (!Double.isFinite(c.lanternParticleSpawnHeight)) c.lanternParticleSpawnHeight = d.lanternParticleSpawnHeight;
        if (!Double.isFinite(c.lanternParticleSpawnRadius)) c.lanternParticleSpawnRadius = d.lanternParticleSpawnRadius;
        if (!Double.isFinite(c.lanternParticleTurbulence)) c.lanternParticleTurbulence = d.lanternParticleTurbulence;
        if (!Double.isFinite(c.lanternTorchBrightnessVariation)) c.lanternTorchBrightnessVariation = d.lanternTorchBrightnessVariation;
        if (!Double.isFinite(c.lanternTorchCopperBrightness)) c.lanternTorchCopperBrightness = d.lanternTorchCopperBrightness;
        if (!Double.isFinite(c.lanternTorchCopperHue)) c.lanternTorchCopperHue = d.lanternTorchCopperHue;
        if (!Double.isFinite(c.lanternTorchCopperSaturation)) c.lanternTorchCopperSaturation = d.lanternTorchCopperSaturation;
        if (!Double.isFinite(c.lanternTorchHueVariation)) c.lanternTorchHueVariation = d.lanternTorchHueVariation;
        if (!Double.isFinite(c.lanternTorchParticleBloomStrength)) c.lanternTorchParticleBloomStrength = d.lanternTorchParticleBloomStrength;
        if (!Double.isFinite(c.lanternTorchParticleMaxLifetimeSeconds)) c.lanternTorchParticleMaxLifetimeSeconds = d.lanternTorchParticleMaxLifetimeSeconds;
        if (!Double.isFinite(c.lanternTorchParticleMaxSize)) c.lanternTorchParticleMaxSize = d.lanternTorchParticleMaxSize;
        if (!Double.isFinite(c.lanternTorchParticleMinLifetimeSeconds)) c.lanternTorchParticleMinLifetimeSeconds = d.lanternTorchParticleMinLifetimeSeconds;
        if (!Double.isFinite(c.lanternTorchParticleMinSize)) c.lanternTorchParticleMinSize = d.lanternTorchParticleMinSize;
        if (!Double.isFinite(c.lanternTorchParticleOpacity)) c.lanternTorchParticleOpacity = d.lanternTorchParticleOpacity;
        if (!Double.isFinite(c.lanternTorchParticleRange)) c.lanternTorchParticleRange = d.lanternTorchParticleRange;
        if (!Double.isFinite(c.lanternTorchSoulBrightness)) c.lanternTorchSoulBrightness = d.lanternTorchSoulBrightness;
        if (!Double.isFinite(c.lanternTorchSoulHue)) c.lanternTorchSoulHue = d.lanternTorchSoulHue;
        if (!Double.isFinite(c.lanternTorchSoulSaturation)) c.lanternTorchSoulSaturation = d.lanternTorchSoulSaturation;
        if (!Double.isFinite(c.lanternTorchWarmBrightness)) c.lanternTorchWarmBrightness = d.lanternTorchWarmBrightness;
        if (!Double.isFinite(c.lanternTorchWarmHue)) c.lanternTorchWarmHue = d.lanternTorchWarmHue;
        if (!Double.isFinite(c.lanternTorchWarmSaturation)) c.lanternTorchWarmSaturation = d.lanternTorchWarmSaturation;
        if (!Double.isFinite(c.lavaDropletSoundPitchVariation)) c.lavaDropletSoundPitchVariation = d.lavaDropletSoundPitchVariation;
        if (!Double.isFinite(c.lavaDropletSoundVolume)) c.lavaDropletSoundVolume = d.lavaDropletSoundVolume;
        if (!Double.isFinite(c.lavaDropletSplashChance)) c.lavaDropletSplashChance = d.lavaDropletSplashChance;
        if (!Double.isFinite(c.lavaDropletSplashOpacity)) c.lavaDropletSplashOpacity = d.lavaDropletSplashOpacity;
        if (!Double.isFinite(c.lavaDropletSplashSize)) c.lavaDropletSplashSize = d.lavaDropletSplashSize;
        if (!Double.isFinite(c.lavaDropletSplashSpeed)) c.lavaDropletSplashSpeed = d.lavaDropletSplashSpeed;
        if (!Double.isFinite(c.lavaEmberDensity)) c.lavaEmberDensity = d.lavaEmberDensity;
        if (!Double.isFinite(c.lavaEmberDrift)) c.lavaEmberDrift = d.lavaEmberDrift;
        if (!Double.isFinite(c.lavaEmberMaxLifetimeSeconds)) c.lavaEmberMaxLifetimeSeconds = d.lavaEmberMaxLifetimeSeconds;
        if (!Double.isFinite(c.lavaEmberMinLifetimeSeconds)) c.lavaEmberMinLifetimeSeconds = d.lavaEmberMinLifetimeSeconds;
        if (!Double.isFinite(c.lavaEmberOpacity)) c.lavaEmberOpacity = d.lavaEmberOpacity;
        if (!Double.isFinite(c.lavaEmberRiseSpeed)) c.lavaEmberRiseSpeed = d.lavaEmberRiseSpeed;
        if (!Double.isFinite(c.lavaEmberSize)) c.lavaEmberSize = d.lavaEmberSize;
        if (!Double.isFinite(c.lavaEmberSpawnRange)) c.lavaEmberSpawnRange = d.lavaEmberSpawnRange;
        if (!Double.isFinite(c.lavaEmberVerticalRange)) c.lavaEmberVerticalRange = d.lavaEmberVerticalRange;
        if (!Double.isFinite(c.lavaNoiseScale)) c.lavaNoiseScale = d.lavaNoiseScale;
        if (!Double.isFinite(c.lavaNoiseStrength)) c.lavaNoiseStrength = d.lavaNoiseStrength;
        if (c.lavaPlateBiomes == null) c.lavaPlateBiomes = new LinkedHashMap<>();
        c.lavaPlateBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.lavaPlateDensity)) c.lavaPlateDensity = d.lavaPlateDensity;
        if (!Double.isFinite(c.lavaPlateOpacity)) c.lavaPlateOpacity = d.lavaPlateOpacity;
        if (!Double.isFinite(c.lavaPlatePushStrength)) c.lavaPlatePushStrength = d.lavaPlatePushStrength;
        if (!Double.isFinite(c.lavaPlateReactionRadius)) c.lavaPlateReactionRadius = d.lavaPlateReactionRadius;
        if (!Double.isFinite(c.lavaPlateSeparationRadius)) c.lavaPlateSeparationRadius = d.lavaPlateSeparationRadius;
        if (!Double.isFinite(c.lavaPlateSeparationStrength)) c.lavaPlateSeparationStrength = d.lavaPlateSeparationStrength;
        if (!Double.isFinite(c.lavaPlateSize)) c.lavaPlateSize = d.lavaPlateSize;
        if (!Double.isFinite(c.lavaPlateSpawnRange)) c.lavaPlateSpawnRange = d.lavaPlateSpawnRange;
        if (!Double.isFinite(c.lavaPlateSwayAmount)) c.lavaPlateSwayAmount = d.lavaPlateSwayAmount;
        if (!Double.isFinite(c.lavaPlateSwaySpeed)) c.lavaPlateSwaySpeed = d.lavaPlateSwaySpeed;
        if (!Double.isFinite(c.lavaPlateWaterFriction)) c.lavaPlateWaterFriction = d.lavaPlateWaterFriction;
        if (!Double.isFinite(c.lavaPopBigAnimationSpeed)) c.lavaPopBigAnimationSpeed = d.lavaPopBigAnimationSpeed;
        if (!Double.isFinite(c.lavaPopBigDensity)) c.lavaPopBigDensity = d.lavaPopBigDensity;
        if (!Double.isFinite(c.lavaPopBigOpacity)) c.lavaPopBigOpacity = d.lavaPopBigOpacity;
        if (!Double.isFinite(c.lavaPopBigSize)) c.lavaPopBigSize = d.lavaPopBigSize;
        if (!Double.isFinite(c.lavaPopBigSizeVariation)) c.lavaPopBigSizeVariation = d.lavaPopBigSizeVariation;
        if (!Double.isFinite(c.lavaPopSmallAnimationSpeed)) c.lavaPopSmallAnimationSpeed = d.lavaPopSmallAnimationSpeed;
        if (!Double.isFinite(c.lavaPopSmallDensity)) c.lavaPopSmallDensity = d.lavaPopSmallDensity;
        if (!Double.isFinite(c.lavaPopSmallOpacity)) c.lavaPopSmallOpacity = d.lavaPopSmallOpacity;
        if (!Double.isFinite(c.lavaPopSmallSize)) c.lavaPopSmallSize = d.lavaPopSmallSize;
        if (!Double.isFinite(c.lavaPopSmallSizeVariation)) c.lavaPopSmallSizeVariation = d.lavaPopSmallSizeVariation;
        if (!Double.isFinite(c.lavaPopSoundPitchVariation)) c.lavaPopSoundPitchVariation = d.lavaPopSoundPitchVariation;
        if (!Double.isFinite(c.lavaPopSoundVolume)) c.lavaPopSoundVolume = d.lavaPopSoundVolume;
        if (!Double.isFinite(c.lavaPopSpawnRange)) c.lavaPopSpawnRange = d.lavaPopSpawnRange;
        if (!Double.isFinite(c.lavaPopVerticalRange)) c.lavaPopVerticalRange = d.lavaPopVerticalRange;
        if (!Double.isFinite(c.lavaSprayBurstRate)) c.lavaSprayBurstRate = d.lavaSprayBurstRate;
        if (!Double.isFinite(c.lavaSprayFlashOpacity)) c.lavaSprayFlashOpacity = d.lavaSprayFlashOpacity;
        if (!Double.isFinite(c.lavaSprayFlashSize)) c.lavaSprayFlashSize = d.lavaSprayFlashSize;
        if (!Double.isFinite(c.lavaSprayGravity)) c.lavaSprayGravity = d.lavaSprayGravity;
        if (!Double.isFinite(c.lavaSprayLaunchForce)) c.lavaSprayLaunchForce = d.lavaSprayLaunchForce;
        if (!Double.isFinite(c.lavaSprayLaunchVariation)) c.lavaSprayLaunchVariation = d.lavaSprayLaunchVariation;
        if (!Double.isFinite(c.lavaSprayOpacity)) c.lavaSprayOpacity = d.lavaSprayOpacity;
        if (!Double.isFinite(c.lavaSpraySize)) c.lavaSpraySize = d.lavaSpraySize;
        if (!Double.isFinite(c.lavaSpraySizeVariation)) c.lavaSpraySizeVariation = d.lavaSpraySizeVariation;
        if (!Double.isFinite(c.lavaSpraySolidImpactSoundPitchVariation)) c.lavaSpraySolidImpactSoundPitchVariation = d.lavaSpraySolidImpactSoundPitchVariation;
        if (!Double.isFinite(c.lavaSpraySolidImpactSoundVolume)) c.lavaSpraySolidImpactSoundVolume = d.lavaSpraySolidImpactSoundVolume;
        if (!Double.isFinite(c.lavaSpraySoundPitchVariation)) c.lavaSpraySoundPitchVariation = d.lavaSpraySoundPitchVariation;
        if (!Double.isFinite(c.lavaSpraySoundVolume)) c.lavaSpraySoundVolume = d.lavaSpraySoundVolume;
        if (!Double.isFinite(c.lavaSpraySpawnRange)) c.lavaSpraySpawnRange = d.lavaSpraySpawnRange;
        if (!Double.isFinite(c.lavaSpraySpread)) c.lavaSpraySpread = d.lavaSpraySpread;
        if (!Double.isFinite(c.lavaSteamAnimationSpeed)) c.lavaSteamAnimationSpeed = d.lavaSteamAnimationSpeed;
        if (!Double.isFinite(c.lavaSteamDensity)) c.lavaSteamDensity = d.lavaSteamDensity;
        if (!Double.isFinite(c.lavaSteamDrift)) c.lavaSteamDrift = d.lavaSteamDrift;
        if (!Double.isFinite(c.lavaSteamOpacity)) c.lavaSteamOpacity = d.lavaSteamOpacity;
        if (!Double.isFinite(c.lavaSteamRiseSpeed)) c.lavaSteamRiseSpeed = d.lavaSteamRiseSpeed;
        if (!Double.isFinite(c.lavaSteamSize)) c.lavaSteamSize = d.lavaSteamSize;
        if (!Double.isFinite(c.lavaSteamSizeVariation)) c.lavaSteamSizeVariation = d.lavaSteamSizeVariation;
        if (!Double.isFinite(c.lavaSteamSpawnRange)) c.lavaSteamSpawnRange = d.lavaSteamSpawnRange;
        if (!Double.isFinite(c.lavaSteamVerticalRange)) c.lavaSteamVerticalRange = d.lavaSteamVerticalRange;
        if (c.layeredAtmosphereBiomeIds == null) c.layeredAtmosphereBiomeIds = new ArrayList<>(d.layeredAtmosphereBiomeIds);
        c.layeredAtmosphereBiomeIds.removeIf(java.util.Objects::isNull);
        if (!Double.isFinite(c.layeredAtmosphereBlend)) c.layeredAtmosphereBlend = d.layeredAtmosphereBlend;
        if (!Double.isFinite(c.layeredAtmosphereCameraAnchor)) c.layeredAtmosphereCameraAnchor = d.layeredAtmosphereCameraAnchor;
        if (!Double.isFinite(c.layeredAtmosphereDetail)) c.layeredAtmosphereDetail = d.layeredAtmosphereDetail;
        if (!Double.isFinite(c.layeredAtmosphereFarScale)) c.layeredAtmosphereFarScale = d.layeredAtmosphereFarScale;
        if (!Double.isFinite(c.layeredAtmosphereFarStrength)) c.layeredAtmosphereFarStrength = d.layeredAtmosphereFarStrength;
        if (!Double.isFinite(c.layeredAtmosphereHorizontal)) c.layeredAtmosphereHorizontal = d.layeredAtmosphereHorizontal;
        if (!Double.isFinite(c.layeredAtmosphereLayerSpacing)) c.layeredAtmosphereLayerSpacing = d.layeredAtmosphereLayerSpacing;
        if (!Double.isFinite(c.layeredAtmosphereMaxDistance)) c.layeredAtmosphereMaxDistance = d.layeredAtmosphereMaxDistance;
        if (!Double.isFinite(c.layeredAtmosphereMidScale)) c.layeredAtmosphereMidScale = d.layeredAtmosphereMidScale;
        if (!Double.isFinite(c.layeredAtmosphereMidStrength)) c.layeredAtmosphereMidStrength = d.layeredAtmosphereMidStrength;
        if (!Double.isFinite(c.layeredAtmosphereMirageFade)) c.layeredAtmosphereMirageFade = d.layeredAtmosphereMirageFade;
        if (!Double.isFinite(c.layeredAtmosphereMirageHorizon)) c.layeredAtmosphereMirageHorizon = d.layeredAtmosphereMirageHorizon;
        if (!Double.isFinite(c.layeredAtmosphereMirageStrength)) c.layeredAtmosphereMirageStrength = d.layeredAtmosphereMirageStrength;
        if (!Double.isFinite(c.layeredAtmosphereNearScale)) c.layeredAtmosphereNearScale = d.layeredAtmosphereNearScale;
        if (!Double.isFinite(c.layeredAtmosphereNearStrength)) c.layeredAtmosphereNearStrength = d.layeredAtmosphereNearStrength;
        if (!Double.isFinite(c.layeredAtmosphereSpeed)) c.layeredAtmosphereSpeed = d.layeredAtmosphereSpeed;
        if (!Double.isFinite(c.layeredAtmosphereStartDistance)) c.layeredAtmosphereStartDistance = d.layeredAtmosphereStartDistance;
        if (!Double.isFinite(c.layeredAtmosphereStrength)) c.layeredAtmosphereStrength = d.layeredAtmosphereStrength;
        if (c.leafBlockColors == null) c.leafBlockColors = new LinkedHashMap<>();
        c.leafBlockColors.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.leafGustBurstActiveEndTime)) c.leafGustBurstActiveEndTime = d.leafGustBurstActiveEndTime;
        if (!Double.isFinite(c.leafGustBurstActiveStartTime)) c.leafGustBurstActiveStartTime = d.leafGustBurstActiveStartTime;
        if (!Double.isFinite(c.leafGustBurstDensity)) c.leafGustBurstDensity = d.leafGustBurstDensity;
        if (!Double.isFinite(c.leafGustBurstDirectionDegrees)) c.leafGustBurstDirectionDegrees = d.leafGustBurstDirectionDegrees;
        if (!Double.isFinite(c.leafGustBurstEndDispersion)) c.leafGustBurstEndDispersion = d.leafGustBurstEndDispersion;
        if (!Double.isFinite(c.leafGustBurstLineLength)) c.leafGustBurstLineLength = d.leafGustBurstLineLength;
        if (!Double.isFinite(c.leafGustBurstMaxSeconds)) c.leafGustBurstMaxSeconds = d.leafGustBurstMaxSeconds;
        if (!Double.isFinite(c.leafGustBurstMinSeconds)) c.leafGustBurstMinSeconds = d.leafGustBurstMinSeconds;
        if (!Double.isFinite(c.leafGustBurstSpawnRange)) c.leafGustBurstSpawnRange = d.leafGustBurstSpawnRange;
        if (!Double.isFinite(c.leafGustBurstSpeed)) c.leafGustBurstSpeed = d.leafGustBurstSpeed;
        if (!Double.isFinite(c.leafGustBurstStraightness)) c.leafGustBurstStraightness = d.leafGustBurstStraightness;
        if (!Double.isFinite(c.leafGustBurstWindStreakSize)) c.leafGustBurstWindStreakSize = d.leafGustBurstWindStreakSize;
        if (!Double.isFinite(c.leafLitterContactVolume)) c.leafLitterContactVolume = d.leafLitterContactVolume;
        if (!Double.isFinite(c.leafLitterDensity)) c.leafLitterDensity = d.leafLitterDensity;
        if (!Double.isFinite(c.leafLitterFallSpeed)) c.leafLitterFallSpeed = d.leafLitterFallSpeed;
        if (!Double.isFinite(c.leafLitterFriction)) c.leafLitterFriction = d.leafLitterFriction;
        if (!Double.isFinite(c.leafLitterKickupChance)) c.leafLitterKickupChance = d.leafLitterKickupChance;
        if (!Double.isFinite(c.leafLitterKickupGravity)) c.leafLitterKickupGravity = d.leafLitterKickupGravity;
        if (!Double.isFinite(c.leafLitterKickupLifetimeSeconds)) c.leafLitterKickupLifetimeSeconds = d.leafLitterKickupLifetimeSeconds;
        if (!Double.isFinite(c.leafLitterKickupLift)) c.leafLitterKickupLift = d.leafLitterKickupLift;
        if (!Double.isFinite(c.leafLitterKickupSize)) c.leafLitterKickupSize = d.leafLitterKickupSize;
        if (!Double.isFinite(c.leafLitterKickupSpread)) c.leafLitterKickupSpread = d.leafLitterKickupSpread;
        if (!Double.isFinite(c.leafLitterKickupSquish)) c.leafLitterKickupSquish = d.leafLitterKickupSquish;
        if (!Double.isFinite(c.leafLitterLandVolume)) c.leafLitterLandVolume = d.leafLitterLandVolume;
        if (c.leafLitterLeaves == null) c.leafLitterLeaves = new LinkedHashMap<>();
        c.leafLitterLeaves.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.leafLitterLoopVariationFadeSeconds)) c.leafLitterLoopVariationFadeSeconds = d.leafLitterLoopVariationFadeSeconds;
        if (!Double.isFinite(c.leafLitterLoopVariationMaxDurationSeconds)) c.leafLitterLoopVariationMaxDurationSeconds = d.leafLitterLoopVariationMaxDurationSeconds;
        if (!Double.isFinite(c.leafLitterLoopVariationMaxIntervalSeconds)) c.leafLitterLoopVariationMaxIntervalSeconds = d.leafLitterLoopVariationMaxIntervalSeconds;
        if (!Double.isFinite(c.leafLitterLoopVariationMinDurationSeconds)) c.leafLitterLoopVariationMinDurationSeconds = d.leafLitterLoopVariationMinDurationSeconds;
        if (!Double.isFinite(c.leafLitterLoopVariationMinIntervalSeconds)) c.leafLitterLoopVariationMinIntervalSeconds = d.leafLitterLoopVariationMinIntervalSeconds;
        if (!Double.isFinite(c.leafLitterLoopVariationRustleGain)) c.leafLitterLoopVariationRustleGain = d.leafLitterLoopVariationRustleGain;
        if (!Double.isFinite(c.leafLitterLoopVariationSlideLevel)) c.leafLitterLoopVariationSlideLevel = d.leafLitterLoopVariationSlideLevel;
        if (!Double.isFinite(c.leafLitterPileChance)) c.leafLitterPileChance = d.leafLitterPileChance;
        if (!Double.isFinite(c.leafLitterPileHeight)) c.leafLitterPileHeight = d.leafLitterPileHeight;
        if (!Double.isFinite(c.leafLitterPileRadius)) c.leafLitterPileRadius = d.leafLitterPileRadius;
        if (!Double.isFinite(c.leafLitterPushStrength)) c.leafLitterPushStrength = d.leafLitterPushStrength;
        if (!Double.isFinite(c.leafLitterRainFriction)) c.leafLitterRainFriction = d.leafLitterRainFriction;
        if (!Double.isFinite(c.leafLitterReactionRadius)) c.leafLitterReactionRadius = d.leafLitterReactionRadius;
        if (!Double.isFinite(c.leafLitterRotationFriction)) c.leafLitterRotationFriction = d.leafLitterRotationFriction;
        if (!Double.isFinite(c.leafLitterRustleVolume)) c.leafLitterRustleVolume = d.leafLitterRustleVolume;
        if (!Double.isFinite(c.leafLitterSize)) c.leafLitterSize = d.leafLitterSize;
        if (!Double.isFinite(c.leafLitterSlideVolume)) c.leafLitterSlideVolume = d.leafLitterSlideVolume;
        if (!Double.isFinite(c.leafLitterSoundMasterVolume)) c.leafLitterSoundMasterVolume = d.leafLitterSoundMasterVolume;
        if (!Double.isFinite(c.leafLitterSpawnRange)) c.leafLitterSpawnRange = d.leafLitterSpawnRange;
        if (!Double.isFinite(c.leafLitterWalkVolume)) c.leafLitterWalkVolume = d.leafLitterWalkVolume;
        if (!Double.isFinite(c.leafLitterWaterFriction)) c.leafLitterWaterFriction = d.leafLitterWaterFriction;
        if (!Double.isFinite(c.lift)) c.lift = d.lift;
        if (!Double.isFinite(c.lightningFlashFadeDurationSeconds)) c.lightningFlashFadeDurationSeconds = d.lightningFlashFadeDurationSeconds;
        if (!Double.isFinite(c.lightningFlashFirstDurationSeconds)) c.lightningFlashFirstDurationSeconds = d.lightningFlashFirstDurationSeconds;
        if (!Double.isFinite(c.lightningFlashIntensity)) c.lightningFlashIntensity = d.lightningFlashIntensity;
        if (!Double.isFinite(c.lightningFlashSecondDelaySeconds)) c.lightningFlashSecondDelaySeconds = d.lightningFlashSecondDelaySeconds;
        if (!Double.isFinite(c.lightningFlashSecondStrength)) c.lightningFlashSecondStrength = d.lightningFlashSecondStrength;
        if (!Double.isFinite(c.lightningFlashTriggerRange)) c.lightningFlashTriggerRange = d.lightningFlashTriggerRange;
        if (!Double.isFinite(c.lightRainAngle)) c.lightRainAngle = d.lightRainAngle;
        if (c.lightRainBiomeEnabled == null) c.lightRainBiomeEnabled = new LinkedHashMap<>();
        c.lightRainBiomeEnabled.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.lightRainBiomeVisualBlend)) c.lightRainBiomeVisualBlend = d.lightRainBiomeVisualBlend;
        if (c.lightRainBiomeVisuals == null) c.lightRainBiomeVisuals = new LinkedHashMap<>();
        c.lightRainBiomeVisuals.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.lightRainBounceArcLengthSeconds)) c.lightRainBounceArcLengthSeconds = d.lightRainBounceArcLengthSeconds;
        if (!Double.isFinite(c.lightRainBounceArcOpacity)) c.lightRainBounceArcOpacity = d.lightRainBounceArcOpacity;
        if (!Double.isFinite(c.lightRainBounceArcWidth)) c.lightRainBounceArcWidth = d.lightRainBounceArcWidth;
        if (!Double.isFinite(c.lightRainBounceFadeSeconds)) c.lightRainBounceFadeSeconds = d.lightRainBounceFadeSeconds;
        if (!Double.isFinite(c.lightRainBounceGravity)) c.lightRainBounceGravity = d.lightRainBounceGravity;
        if (!Double.isFinite(c.lightRainBounceHorizontalLaunch)) c.lightRainBounceHorizontalLaunch = d.lightRainBounceHorizontalLaunch;
        if (!Double.isFinite(c.lightRainBounceLaunchRandomness)) c.lightRainBounceLaunchRandomness = d.lightRainBounceLaunchRandomness;
        if (!Double.isFinite(c.lightRainBounceVerticalLaunch)) c.lightRainBounceVerticalLaunch = d.lightRainBounceVerticalLaunch;
        if (!Double.isFinite(c.lightRainDensity)) c.lightRainDensity = d.lightRainDensity;
        if (!Double.isFinite(c.lightRainDirection)) c.lightRainDirection = d.lightRainDirection;
        if (!Double.isFinite(c.lightRainFadeInSeconds)) c.lightRainFadeInSeconds = d.lightRainFadeInSeconds;
        if (!Double.isFinite(c.lightRainFadeOutSeconds)) c.lightRainFadeOutSeconds = d.lightRainFadeOutSeconds;
        if (!Double.isFinite(c.lightRainGustFrequency)) c.lightRainGustFrequency = d.lightRainGustFrequency;
        if (!Double.isFinite(c.lightRainGustSpeed)) c.lightRainGustSpeed = d.lightRainGustSpeed;
        if (!Double.isFinite(c.lightRainIndoorVolume)) c.lightRainIndoorVolume = d.lightRainIndoorVolume;
        if (!Double.isFinite(c.lightRainMaxDurationSeconds)) c.lightRainMaxDurationSeconds = d.lightRainMaxDurationSeconds;
        if (!Double.isFinite(c.lightRainMaxIntervalSeconds)) c.lightRainMaxIntervalSeconds = d.lightRainMaxIntervalSeconds;
        if (!Double.isFinite(c.lightRainMinDurationSeconds)) c.lightRainMinDurationSeconds = d.lightRainMinDurationSeconds;
        if (!Double.isFinite(c.lightRainMinIntervalSeconds)) c.lightRainMinIntervalSeconds = d.lightRainMinIntervalSeconds;
        if (!Double.isFinite(c.lightRainMovementBoost)) c.lightRainMovementBoost = d.lightRainMovementBoost;
        if (!Double.isFinite(c.lightRainOpacity)) c.lightRainOpacity = d.lightRainOpacity;
        if (!Double.isFinite(c.lightRainSoundVolume)) c.lightRainSoundVolume = d.lightRainSoundVolume;
        if (!Double.isFinite(c.lightRainSpawnRange)) c.lightRainSpawnRange = d.lightRainSpawnRange;
        if (!Double.isFinite(c.lightRainSpeed)) c.lightRainSpeed = d.lightRainSpeed;
        if (!Double.isFinite(c.lightRainSurfaceSplashOpacity)) c.lightRainSurfaceSplashOpacity = d.lightRainSurfaceSplashOpacity;
        if (!Double.isFinite(c.lightRainSurfaceSplashSize)) c.lightRainSurfaceSplashSize = d.lightRainSurfaceSplashSize;
        if (!Double.isFinite(c.lightRainSurfaceSplashSpeed)) c.lightRainSurfaceSplashSpeed = d.lightRainSurfaceSplashSpeed;
        if (!Double.isFinite(c.lightRainWindStrength)) c.lightRainWindStrength = d.lightRainWindStrength;
        if (!Double.isFinite(c.lightRainWindVariation)) c.lightRainWindVariation = d.lightRainWindVariation;
        if (!Double.isFinite(c.lightRainXSize)) c.lightRainXSize = d.lightRainXSize;
        if (!Double.isFinite(c.lightRainYSize)) c.lightRainYSize = d.lightRainYSize;
        if (c.lilyPadLitterBiomes == null) c.lilyPadLitterBiomes = new LinkedHashMap<>();
        c.lilyPadLitterBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.lilyPadLitterDensity)) c.lilyPadLitterDensity = d.lilyPadLitterDensity;
        if (!Double.isFinite(c.lilyPadLitterPushStrength)) c.lilyPadLitterPushStrength = d.lilyPadLitterPushStrength;
        if (!Double.isFinite(c.lilyPadLitterReactionRadius)) c.lilyPadLitterReactionRadius = d.lilyPadLitterReactionRadius;
        if (!Double.isFinite(c.lilyPadLitterSeparationRadius)) c.lilyPadLitterSeparationRadius = d.lilyPadLitterSeparationRadius;
        if (!Double.isFinite(c.lilyPadLitterSeparationStrength)) c.lilyPadLitterSeparationStrength = d.lilyPadLitterSeparationStrength;
        if (!Double.isFinite(c.lilyPadLitterSize)) c.lilyPadLitterSize = d.lilyPadLitterSize;
        if (!Double.isFinite(c.lilyPadLitterSpawnRange)) c.lilyPadLitterSpawnRange = d.lilyPadLitterSpawnRange;
        if (!Double.isFinite(c.lilyPadLitterWaterFriction)) c.lilyPadLitterWaterFriction = d.lilyPadLitterWaterFriction;
        if (!Double.isFinite(c.lowLightDesaturationCurve)) c.lowLightDesaturationCurve = d.lowLightDesaturationCurve;
        if (!Double.isFinite(c.lowLightDesaturationFull)) c.lowLightDesaturationFull = d.lowLightDesaturationFull;
        if (!Double.isFinite(c.lowLightDesaturationStart)) c.lowLightDesaturationStart = d.lowLightDesaturationStart;
        if (!Double.isFinite(c.lowLightDesaturationStrength)) c.lowLightDesaturationStrength = d.lowLightDesaturationStrength;
        if (!Double.isFinite(c.lowLightSaturationFloor)) c.lowLightSaturationFloor = d.lowLightSaturationFloor;
        if (!Double.isFinite(c.mistAnimationSpeed)) c.mistAnimationSpeed = d.mistAnimationSpeed;
        if (!Double.isFinite(c.mistDensity)) c.mistDensity = d.mistDensity;
        if (!Double.isFinite(c.mistDepthDistance)) c.mistDepthDistance = d.mistDepthDistance;
        if (!Double.isFinite(c.mistNearFadeDistance)) c.mistNearFadeDistance = d.mistNearFadeDistance;
        if (!Double.isFinite(c.mistNetherStormAlphaBoost)) c.mistNetherStormAlphaBoost = d.mistNetherStormAlphaBoost;
        if (!Double.isFinite(c.mistNetherStormDensityBoost)) c.mistNetherStormDensityBoost = d.mistNetherStormDensityBoost;
        if (!Double.isFinite(c.mistNetherStormFlowDirection)) c.mistNetherStormFlowDirection = d.mistNetherStormFlowDirection;
        if (!Double.isFinite(c.mistNetherStormMistSpeed)) c.mistNetherStormMistSpeed = d.mistNetherStormMistSpeed;
        if (!Double.isFinite(c.mistNetherStormRise)) c.mistNetherStormRise = d.mistNetherStormRise;
        if (!Double.isFinite(c.mistNetherStormSkyAlphaBoost)) c.mistNetherStormSkyAlphaBoost = d.mistNetherStormSkyAlphaBoost;
        if (!Double.isFinite(c.mistNetherStormSkyDensityBoost)) c.mistNetherStormSkyDensityBoost = d.mistNetherStormSkyDensityBoost;
        if (!Double.isFinite(c.mistRainAlphaBoost)) c.mistRainAlphaBoost = d.mistRainAlphaBoost;
        if (!Double.isFinite(c.mistRainDensityBoost)) c.mistRainDensityBoost = d.mistRainDensityBoost;
        if (!Double.isFinite(c.mistRainDrift)) c.mistRainDrift = d.mistRainDrift;
        if (!Double.isFinite(c.mistRainRise)) c.mistRainRise = d.mistRainRise;
        if (!Double.isFinite(c.mistRainWaterDensityBoost)) c.mistRainWaterDensityBoost = d.mistRainWaterDensityBoost;
        if (!Double.isFinite(c.mistSizeVariation)) c.mistSizeVariation = d.mistSizeVariation;
        if (!Double.isFinite(c.mistSkyDensity)) c.mistSkyDensity = d.mistSkyDensity;
        if (!Double.isFinite(c.mistSkyDrift)) c.mistSkyDrift = d.mistSkyDrift;
        if (!Double.isFinite(c.mistSkyHeight)) c.mistSkyHeight = d.mistSkyHeight;
        if (!Double.isFinite(c.mistSkyLifetimeSeconds)) c.mistSkyLifetimeSeconds = d.mistSkyLifetimeSeconds;
        if (!Double.isFinite(c.mistSkyOpacity)) c.mistSkyOpacity = d.mistSkyOpacity;
        if (!Double.isFinite(c.mistSkyRange)) c.mistSkyRange = d.mistSkyRange;
        if (!Double.isFinite(c.mistSkyRise)) c.mistSkyRise = d.mistSkyRise;
        if (!Double.isFinite(c.mistSkySize)) c.mistSkySize = d.mistSkySize;
        if (!Double.isFinite(c.mistSkyThunderDensityBoost)) c.mistSkyThunderDensityBoost = d.mistSkyThunderDensityBoost;
        if (!Double.isFinite(c.mistThunderAlphaBoost)) c.mistThunderAlphaBoost = d.mistThunderAlphaBoost;
        if (!Double.isFinite(c.mistThunderDensityBoost)) c.mistThunderDensityBoost = d.mistThunderDensityBoost;
        if (!Double.isFinite(c.mistThunderDrift)) c.mistThunderDrift = d.mistThunderDrift;
        if (!Double.isFinite(c.mistThunderRise)) c.mistThunderRise = d.mistThunderRise;
        if (!Double.isFinite(c.mistVariant1SizeMultiplier)) c.mistVariant1SizeMultiplier = d.mistVariant1SizeMultiplier;
        if (!Double.isFinite(c.mistVariant2SizeMultiplier)) c.mistVariant2SizeMultiplier = d.mistVariant2SizeMultiplier;
        if (!Double.isFinite(c.mistVariant3SizeMultiplier)) c.mistVariant3SizeMultiplier = d.mistVariant3SizeMultiplier;
        if (!Double.isFinite(c.mistVariant4SizeMultiplier)) c.mistVariant4SizeMultiplier = d.mistVariant4SizeMultiplier;
        if (!Double.isFinite(c.mistVariant5SizeMultiplier)) c.mistVariant5SizeMultiplier = d.mistVariant5SizeMultiplier;
        if (!Double.isFinite(c.mistViewDistance)) c.mistViewDistance = d.mistViewDistance;
        if (!Double.isFinite(c.moonBloomBrightness)) c.moonBloomBrightness = d.moonBloomBrightness;
        if (!Double.isFinite(c.moonBloomScale)) c.moonBloomScale = d.moonBloomScale;
        if (!Double.isFinite(c.moonTextureScale)) c.moonTextureScale = d.moonTextureScale;
        if (!Double.isFinite(c.motionBlurCameraScale)) c.motionBlurCameraScale = d.motionBlurCameraScale;
        if (!Double.isFinite(c.motionBlurMaxRadius)) c.motionBlurMaxRadius = d.motionBlurMaxRadius;
        if (!Double.isFinite(c.motionBlurStrength)) c.motionBlurStrength = d.motionBlurStrength;
        if (c.netherLavaDustBiomeColors == null) c.netherLavaDustBiomeColors = new LinkedHashMap<>();
        c.netherLavaDustBiomeColors.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.netherLavaDustDensity)) c.netherLavaDustDensity = d.netherLavaDustDensity;
        if (!Double.isFinite(c.netherLavaDustDirectionDegrees)) c.netherLavaDustDirectionDegrees = d.netherLavaDustDirectionDegrees;
        if (!Double.isFinite(c.netherLavaDustDirectionRandomness)) c.netherLavaDustDirectionRandomness = d.netherLavaDustDirectionRandomness;
        if (!Double.isFinite(c.netherLavaDustDriftSpeed)) c.netherLavaDustDriftSpeed = d.netherLavaDustDriftSpeed;
        if (!Double.isFinite(c.netherLavaDustHeightRange)) c.netherLavaDustHeightRange = d.netherLavaDustHeightRange;
        if (!Double.isFinite(c.netherLavaDustLifetimeSeconds)) c.netherLavaDustLifetimeSeconds = d.netherLavaDustLifetimeSeconds;
        if (!Double.isFinite(c.netherLavaDustNearFadeDistance)) c.netherLavaDustNearFadeDistance = d.netherLavaDustNearFadeDistance;
        if (!Double.isFinite(c.netherLavaDustOpacity)) c.netherLavaDustOpacity = d.netherLavaDustOpacity;
        if (!Double.isFinite(c.netherLavaDustSize)) c.netherLavaDustSize = d.netherLavaDustSize;
        if (!Double.isFinite(c.netherLavaDustSpawnRange)) c.netherLavaDustSpawnRange = d.netherLavaDustSpawnRange;
        if (!Double.isFinite(c.netherLavaDustSpeedVariation)) c.netherLavaDustSpeedVariation = d.netherLavaDustSpeedVariation;
        if (!Double.isFinite(c.netherLavaDustSquish)) c.netherLavaDustSquish = d.netherLavaDustSquish;
        if (!Double.isFinite(c.netherLavaDustUpwardSpeed)) c.netherLavaDustUpwardSpeed = d.netherLavaDustUpwardSpeed;
        if (!Double.isFinite(c.netherLavaDustWiggleAmplitude)) c.netherLavaDustWiggleAmplitude = d.netherLavaDustWiggleAmplitude;
        if (!Double.isFinite(c.netherLavaDustWiggleFrequency)) c.netherLavaDustWiggleFrequency = d.netherLavaDustWiggleFrequency;
        if (!Double.isFinite(c.netherRaysAnimationSpeed)) c.netherRaysAnimationSpeed = d.netherRaysAnimationSpeed;
        if (c.netherRaysBiomes == null) c.netherRaysBiomes = new LinkedHashMap<>();
        c.netherRaysBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.netherRaysDensity)) c.netherRaysDensity = d.netherRaysDensity;
        if (!Double.isFinite(c.netherRaysDrift)) c.netherRaysDrift = d.netherRaysDrift;
        if (!Double.isFinite(c.netherRaysFarBias)) c.netherRaysFarBias = d.netherRaysFarBias;
        if (!Double.isFinite(c.netherRaysHeightRange)) c.netherRaysHeightRange = d.netherRaysHeightRange;
        if (!Double.isFinite(c.netherRaysMaxDistance)) c.netherRaysMaxDistance = d.netherRaysMaxDistance;
        if (!Double.isFinite(c.netherRaysMinDistance)) c.netherRaysMinDistance = d.netherRaysMinDistance;
        if (!Double.isFinite(c.netherRaysRise)) c.netherRaysRise = d.netherRaysRise;
        if (!Double.isFinite(c.netherRaysSizeVariation)) c.netherRaysSizeVariation = d.netherRaysSizeVariation;
        if (!Double.isFinite(c.netherRaysViewDistance)) c.netherRaysViewDistance = d.netherRaysViewDistance;
        if (!Double.isFinite(c.netherSaturation)) c.netherSaturation = d.netherSaturation;
        if (!Double.isFinite(c.netherStormBiomeVisualBlend)) c.netherStormBiomeVisualBlend = d.netherStormBiomeVisualBlend;
        if (c.netherStormBiomeVisuals == null) c.netherStormBiomeVisuals = new LinkedHashMap<>();
        c.netherStormBiomeVisuals.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.netherStormDurationSeconds)) c.netherStormDurationSeconds = d.netherStormDurationSeconds;
        if (!Double.isFinite(c.netherStormFadeSeconds)) c.netherStormFadeSeconds = d.netherStormFadeSeconds;
        if (c.netherStormFireDustBiomeColors == null) c.netherStormFireDustBiomeColors = new LinkedHashMap<>();
        c.netherStormFireDustBiomeColors.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.netherStormFireDustDensity)) c.netherStormFireDustDensity = d.netherStormFireDustDensity;
        if (!Double.isFinite(c.netherStormFireDustDirectionDegrees)) c.netherStormFireDustDirectionDegrees = d.netherStormFireDustDirectionDegrees;
        if (!Double.isFinite(c.netherStormFireDustDirectionRandomness)) c.netherStormFireDustDirectionRandomness = d.netherStormFireDustDirectionRandomness;
        if (!Double.isFinite(c.netherStormFireDustFadeSeconds)) c.netherStormFireDustFadeSeconds = d.netherStormFireDustFadeSeconds;
        if (!Double.isFinite(c.netherStormFireDustHeightRange)) c.netherStormFireDustHeightRange = d.netherStormFireDustHeightRange;
        if (!Double.isFinite(c.netherStormFireDustLargeDensity)) c.netherStormFireDustLargeDensity = d.netherStormFireDustLargeDensity;
        if (!Double.isFinite(c.netherStormFireDustLargeOpacity)) c.netherStormFireDustLargeOpacity = d.netherStormFireDustLargeOpacity;
        if (!Double.isFinite(c.netherStormFireDustLargeSize)) c.netherStormFireDustLargeSize = d.netherStormFireDustLargeSize;
        if (!Double.isFinite(c.netherStormFireDustLifetimeSeconds)) c.netherStormFireDustLifetimeSeconds = d.netherStormFireDustLifetimeSeconds;
        if (!Double.isFinite(c.netherStormFireDustNearFadeDistance)) c.netherStormFireDustNearFadeDistance = d.netherStormFireDustNearFadeDistance;
        if (!Double.isFinite(c.netherStormFireDustOpacity)) c.netherStormFireDustOpacity = d.netherStormFireDustOpacity;
        if (!Double.isFinite(c.netherStormFireDustRotationSpeed)) c.netherStormFireDustRotationSpeed = d.netherStormFireDustRotationSpeed;
        if (!Double.isFinite(c.netherStormFireDustSize)) c.netherStormFireDustSize = d.netherStormFireDustSize;
        if (!Double.isFinite(c.netherStormFireDustSpawnRange)) c.netherStormFireDustSpawnRange = d.netherStormFireDustSpawnRange;
        if (!Double.isFinite(c.netherStormFireDustSpeed)) c.netherStormFireDustSpeed = d.netherStormFireDustSpeed;
        if (!Double.isFinite(c.netherStormFireDustSpeedVariation)) c.netherStormFireDustSpeedVariation = d.netherStormFireDustSpeedVariation;
        if (!Double.isFinite(c.netherStormFireDustVerticalSpeed)) c.netherStormFireDustVerticalSpeed = d.netherStormFireDustVerticalSpeed;
        if (!Double.isFinite(c.netherStormFireDustWiggleAmplitude)) c.netherStormFireDustWiggleAmplitude = d.netherStormFireDustWiggleAmplitude;
        if (!Double.isFinite(c.netherStormFireDustWiggleFrequency)) c.netherStormFireDustWiggleFrequency = d.netherStormFireDustWiggleFrequency;
        if (!Double.isFinite(c.netherStormMaxSeconds)) c.netherStormMaxSeconds = d.netherStormMaxSeconds;
        if (!Double.isFinite(c.netherStormMinSeconds)) c.netherStormMinSeconds = d.netherStormMinSeconds;
        if (!Double.isFinite(c.netherStormParticleDensity)) c.netherStormParticleDensity = d.netherStormParticleDensity;
        if (!Double.isFinite(c.netherStormParticleOpacity)) c.netherStormParticleOpacity = d.netherStormParticleOpacity;
        if (!Double.isFinite(c.netherStormParticleSize)) c.netherStormParticleSize = d.netherStormParticleSize;
        if (!Double.isFinite(c.netherStormParticleSpawnRange)) c.netherStormParticleSpawnRange = d.netherStormParticleSpawnRange;
        if (!Double.isFinite(c.netherStormParticleSpeed)) c.netherStormParticleSpeed = d.netherStormParticleSpeed;
        if (!Double.isFinite(c.netherStormParticleWindStrength)) c.netherStormParticleWindStrength = d.netherStormParticleWindStrength;
        if (!Double.isFinite(c.netherStormSoundVolume)) c.netherStormSoundVolume = d.netherStormSoundVolume;
        if (!Double.isFinite(c.netherWarmth)) c.netherWarmth = d.netherWarmth;
        if (!Double.isFinite(c.nightHazeBottomHeight)) c.nightHazeBottomHeight = d.nightHazeBottomHeight;
        if (!Double.isFinite(c.nightHazeMiddleHeight)) c.nightHazeMiddleHeight = d.nightHazeMiddleHeight;
        if (!Double.isFinite(c.nightHazeRadius)) c.nightHazeRadius = d.nightHazeRadius;
        if (!Double.isFinite(c.nightHazeStrength)) c.nightHazeStrength = d.nightHazeStrength;
        if (!Double.isFinite(c.nightHazeTopHeight)) c.nightHazeTopHeight = d.nightHazeTopHeight;
        if (!Double.isFinite(c.nightSkyNoiseContrast)) c.nightSkyNoiseContrast = d.nightSkyNoiseContrast;
        if (!Double.isFinite(c.nightSkyNoiseDetail)) c.nightSkyNoiseDetail = d.nightSkyNoiseDetail;
        if (!Double.isFinite(c.nightSkyNoiseHorizonFade)) c.nightSkyNoiseHorizonFade = d.nightSkyNoiseHorizonFade;
        if (!Double.isFinite(c.nightSkyNoiseOpacity)) c.nightSkyNoiseOpacity = d.nightSkyNoiseOpacity;
        if (!Double.isFinite(c.nightSkyNoiseSize)) c.nightSkyNoiseSize = d.nightSkyNoiseSize;
        if (!Double.isFinite(c.nightSkyNoiseSoftness)) c.nightSkyNoiseSoftness = d.nightSkyNoiseSoftness;
        if (!Double.isFinite(c.overworldSaturation)) c.overworldSaturation = d.overworldSaturation;
        if (!Double.isFinite(c.overworldWarmth)) c.overworldWarmth = d.overworldWarmth;
        if (!Double.isFinite(c.paleGardenDustDensity)) c.paleGardenDustDensity = d.paleGardenDustDensity;
        if (!Double.isFinite(c.paleGardenDustDirectionDegrees)) c.paleGardenDustDirectionDegrees = d.paleGardenDustDirectionDegrees;
        if (!Double.isFinite(c.paleGardenDustDirectionRandomness)) c.paleGardenDustDirectionRandomness = d.paleGardenDustDirectionRandomness;
        if (!Double.isFinite(c.paleGardenDustDriftSpeed)) c.paleGardenDustDriftSpeed = d.paleGardenDustDriftSpeed;
        if (!Double.isFinite(c.paleGardenDustHeightRange)) c.paleGardenDustHeightRange = d.paleGardenDustHeightRange;
        if (!Double.isFinite(c.paleGardenDustLifetimeSeconds)) c.paleGardenDustLifetimeSeconds = d.paleGardenDustLifetimeSeconds;
        if (!Double.isFinite(c.paleGardenDustNearFadeDistance)) c.paleGardenDustNearFadeDistance = d.paleGardenDustNearFadeDistance;
        if (!Double.isFinite(c.paleGardenDustOpacity)) c.paleGardenDustOpacity = d.paleGardenDustOpacity;
        if (!Double.isFinite(c.paleGardenDustSize)) c.paleGardenDustSize = d.paleGardenDustSize;
        if (!Double.isFinite(c.paleGardenDustSpawnRange)) c.paleGardenDustSpawnRange = d.paleGardenDustSpawnRange;
        if (!Double.isFinite(c.paleGardenDustSpeedVariation)) c.paleGardenDustSpeedVariation = d.paleGardenDustSpeedVariation;
        if (!Double.isFinite(c.paleGardenDustSquish)) c.paleGardenDustSquish = d.paleGardenDustSquish;
        if (!Double.isFinite(c.paleGardenDustUpwardSpeed)) c.paleGardenDustUpwardSpeed = d.paleGardenDustUpwardSpeed;
        if (!Double.isFinite(c.paleGardenDustWiggleAmplitude)) c.paleGardenDustWiggleAmplitude = d.paleGardenDustWiggleAmplitude;
        if (!Double.isFinite(c.paleGardenDustWiggleFrequency)) c.paleGardenDustWiggleFrequency = d.paleGardenDustWiggleFrequency;
        if (!Double.isFinite(c.paleGardenEyesCenterDeadZone)) c.paleGardenEyesCenterDeadZone = d.paleGardenEyesCenterDeadZone;
        if (!Double.isFinite(c.paleGardenEyesFadeSeconds)) c.paleGardenEyesFadeSeconds = d.paleGardenEyesFadeSeconds;
        if (!Double.isFinite(c.paleGardenEyesHeightAboveGround)) c.paleGardenEyesHeightAboveGround = d.paleGardenEyesHeightAboveGround;
        if (!Double.isFinite(c.paleGardenEyesLifetimeSeconds)) c.paleGardenEyesLifetimeSeconds = d.paleGardenEyesLifetimeSeconds;
        if (!Double.isFinite(c.paleGardenEyesMinDistance)) c.paleGardenEyesMinDistance = d.paleGardenEyesMinDistance;
        if (!Double.isFinite(c.paleGardenEyesOpacity)) c.paleGardenEyesOpacity = d.paleGardenEyesOpacity;
        if (!Double.isFinite(c.paleGardenEyesSize)) c.paleGardenEyesSize = d.paleGardenEyesSize;
        if (!Double.isFinite(c.paleGardenEyesSpawnRange)) c.paleGardenEyesSpawnRange = d.paleGardenEyesSpawnRange;
        if (!Double.isFinite(c.paleGardenEyesSpawnRate)) c.paleGardenEyesSpawnRate = d.paleGardenEyesSpawnRate;
        if (!Double.isFinite(c.passiveLeavesActiveEndTime)) c.passiveLeavesActiveEndTime = d.passiveLeavesActiveEndTime;
        if (!Double.isFinite(c.passiveLeavesActiveStartTime)) c.passiveLeavesActiveStartTime = d.passiveLeavesActiveStartTime;
        if (!Double.isFinite(c.passiveLeavesCalmStraightness)) c.passiveLeavesCalmStraightness = d.passiveLeavesCalmStraightness;
        if (!Double.isFinite(c.passiveLeavesCalmWindSpeed)) c.passiveLeavesCalmWindSpeed = d.passiveLeavesCalmWindSpeed;
        if (!Double.isFinite(c.passiveLeavesDensity)) c.passiveLeavesDensity = d.passiveLeavesDensity;
        if (!Double.isFinite(c.passiveLeavesDirectionDegrees)) c.passiveLeavesDirectionDegrees = d.passiveLeavesDirectionDegrees;
        if (!Double.isFinite(c.passiveLeavesFastChance)) c.passiveLeavesFastChance = d.passiveLeavesFastChance;
        if (!Double.isFinite(c.passiveLeavesFastStraightness)) c.passiveLeavesFastStraightness = d.passiveLeavesFastStraightness;
        if (!Double.isFinite(c.passiveLeavesFastWindSpeed)) c.passiveLeavesFastWindSpeed = d.passiveLeavesFastWindSpeed;
        if (!Double.isFinite(c.passiveLeavesSize)) c.passiveLeavesSize = d.passiveLeavesSize;
        if (!Double.isFinite(c.passiveLeavesSpawnRange)) c.passiveLeavesSpawnRange = d.passiveLeavesSpawnRange;
        if (!Double.isFinite(c.passiveLeavesSwitchMaxSeconds)) c.passiveLeavesSwitchMaxSeconds = d.passiveLeavesSwitchMaxSeconds;
        if (!Double.isFinite(c.passiveLeavesSwitchMinSeconds)) c.passiveLeavesSwitchMinSeconds = d.passiveLeavesSwitchMinSeconds;
        if (!Double.isFinite(c.pebbleLitterContactVolume)) c.pebbleLitterContactVolume = d.pebbleLitterContactVolume;
        if (!Double.isFinite(c.pebbleLitterDensity)) c.pebbleLitterDensity = d.pebbleLitterDensity;
        if (!Double.isFinite(c.pebbleLitterFallSpeed)) c.pebbleLitterFallSpeed = d.pebbleLitterFallSpeed;
        if (!Double.isFinite(c.pebbleLitterFriction)) c.pebbleLitterFriction = d.pebbleLitterFriction;
        if (!Double.isFinite(c.pebbleLitterPileChance)) c.pebbleLitterPileChance = d.pebbleLitterPileChance;
        if (!Double.isFinite(c.pebbleLitterPileHeight)) c.pebbleLitterPileHeight = d.pebbleLitterPileHeight;
        if (!Double.isFinite(c.pebbleLitterPileRadius)) c.pebbleLitterPileRadius = d.pebbleLitterPileRadius;
        if (!Double.isFinite(c.pebbleLitterPushStrength)) c.pebbleLitterPushStrength = d.pebbleLitterPushStrength;
        if (!Double.isFinite(c.pebbleLitterReactionRadius)) c.pebbleLitterReactionRadius = d.pebbleLitterReactionRadius;
        if (!Double.isFinite(c.pebbleLitterRotationFriction)) c.pebbleLitterRotationFriction = d.pebbleLitterRotationFriction;
        if (!Double.isFinite(c.pebbleLitterSize)) c.pebbleLitterSize = d.pebbleLitterSize;
        if (!Double.isFinite(c.pebbleLitterSpawnRange)) c.pebbleLitterSpawnRange = d.pebbleLitterSpawnRange;
        if (!Double.isFinite(c.petalLitterContactVolume)) c.petalLitterContactVolume = d.petalLitterContactVolume;
        if (!Double.isFinite(c.petalLitterDensity)) c.petalLitterDensity = d.petalLitterDensity;
        if (!Double.isFinite(c.petalLitterFallSpeed)) c.petalLitterFallSpeed = d.petalLitterFallSpeed;
        if (!Double.isFinite(c.petalLitterFriction)) c.petalLitterFriction = d.petalLitterFriction;
        if (!Double.isFinite(c.petalLitterPileChance)) c.petalLitterPileChance = d.petalLitterPileChance;
        if (!Double.isFinite(c.petalLitterPileHeight)) c.petalLitterPileHeight = d.petalLitterPileHeight;
        if (!Double.isFinite(c.petalLitterPileRadius)) c.petalLitterPileRadius = d.petalLitterPileRadius;
        if (!Double.isFinite(c.petalLitterPushStrength)) c.petalLitterPushStrength = d.petalLitterPushStrength;
        if (!Double.isFinite(c.petalLitterReactionRadius)) c.petalLitterReactionRadius = d.petalLitterReactionRadius;
        if (!Double.isFinite(c.petalLitterRotationFriction)) c.petalLitterRotationFriction = d.petalLitterRotationFriction;
        if (!Double.isFinite(c.petalLitterSize)) c.petalLitterSize = d.petalLitterSize;
        if (!Double.isFinite(c.petalLitterSpawnRange)) c.petalLitterSpawnRange = d.petalLitterSpawnRange;
        if (!Double.isFinite(c.petalLitterWaterFriction)) c.petalLitterWaterFriction = d.petalLitterWaterFriction;
        if (c.plantContactShadowBlocks == null) c.plantContactShadowBlocks = new ArrayList<>(d.plantContactShadowBlocks);
        c.plantContactShadowBlocks.removeIf(java.util.Objects::isNull);
        if (!Double.isFinite(c.plantContactShadowOpacity)) c.plantContactShadowOpacity = d.plantContactShadowOpacity;
        if (!Double.isFinite(c.plantContactShadowRange)) c.plantContactShadowRange = d.plantContactShadowRange;
        if (!Double.isFinite(c.plantContactShadowSize)) c.plantContactShadowSize = d.plantContactShadowSize;
        if (!Double.isFinite(c.plantContactShadowSoftness)) c.plantContactShadowSoftness = d.plantContactShadowSoftness;
        if (!Double.isFinite(c.plantContactShadowVerticalRange)) c.plantContactShadowVerticalRange = d.plantContactShadowVerticalRange;
        if (!Double.isFinite(c.plantContactShadowYOffset)) c.plantContactShadowYOffset = d.plantContactShadowYOffset;
        if (!Double.isFinite(c.psychedelicAfterimageCaptureIntervalSeconds)) c.psychedelicAfterimageCaptureIntervalSeconds = d.psychedelicAfterimageCaptureIntervalSeconds;
        if (!Double.isFinite(c.psychedelicAfterimageChance)) c.psychedelicAfterimageChance = d.psychedelicAfterimageChance;
        if (!Double.isFinite(c.psychedelicAfterimageColorSplit)) c.psychedelicAfterimageColorSplit = d.psychedelicAfterimageColorSplit;
        if (!Double.isFinite(c.psychedelicAfterimageDurationSeconds)) c.psychedelicAfterimageDurationSeconds = d.psychedelicAfterimageDurationSeconds;
        if (!Double.isFinite(c.psychedelicAfterimageEchoCount)) c.psychedelicAfterimageEchoCount = d.psychedelicAfterimageEchoCount;
        if (!Double.isFinite(c.psychedelicAfterimageFadeInSeconds)) c.psychedelicAfterimageFadeInSeconds = d.psychedelicAfterimageFadeInSeconds;
        if (!Double.isFinite(c.psychedelicAfterimageFadeOutSeconds)) c.psychedelicAfterimageFadeOutSeconds = d.psychedelicAfterimageFadeOutSeconds;
        if (!Double.isFinite(c.psychedelicAfterimageIntervalSeconds)) c.psychedelicAfterimageIntervalSeconds = d.psychedelicAfterimageIntervalSeconds;
        if (!Double.isFinite(c.psychedelicAfterimageOffsetPixels)) c.psychedelicAfterimageOffsetPixels = d.psychedelicAfterimageOffsetPixels;
        if (!Double.isFinite(c.psychedelicAfterimageSoundPan)) c.psychedelicAfterimageSoundPan = d.psychedelicAfterimageSoundPan;
        if (!Double.isFinite(c.psychedelicAfterimageSoundPitchRandom)) c.psychedelicAfterimageSoundPitchRandom = d.psychedelicAfterimageSoundPitchRandom;
        if (!Double.isFinite(c.psychedelicAfterimageSoundVolume)) c.psychedelicAfterimageSoundVolume = d.psychedelicAfterimageSoundVolume;
        if (!Double.isFinite(c.psychedelicAfterimageStrength)) c.psychedelicAfterimageStrength = d.psychedelicAfterimageStrength;
        if (c.psychedelicRefractionBiomeIds == null) c.psychedelicRefractionBiomeIds = new ArrayList<>(d.psychedelicRefractionBiomeIds);
        c.psychedelicRefractionBiomeIds.removeIf(java.util.Objects::isNull);
        if (c.psychedelicRefractionBiomes == null) c.psychedelicRefractionBiomes = new LinkedHashMap<>();
        c.psychedelicRefractionBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.psychedelicRefractionBlend)) c.psychedelicRefractionBlend = d.psychedelicRefractionBlend;
        if (!Double.isFinite(c.psychedelicRefractionCameraAnchor)) c.psychedelicRefractionCameraAnchor = d.psychedelicRefractionCameraAnchor;
        if (!Double.isFinite(c.psychedelicRefractionCameraAnchorY)) c.psychedelicRefractionCameraAnchorY = d.psychedelicRefractionCameraAnchorY;
        if (!Double.isFinite(c.psychedelicRefractionDetail)) c.psychedelicRefractionDetail = d.psychedelicRefractionDetail;
        if (!Double.isFinite(c.psychedelicRefractionHorizontal)) c.psychedelicRefractionHorizontal = d.psychedelicRefractionHorizontal;
        if (!Double.isFinite(c.psychedelicRefractionMaxDistance)) c.psychedelicRefractionMaxDistance = d.psychedelicRefractionMaxDistance;
        if (!Double.isFinite(c.psychedelicRefractionPeripheral)) c.psychedelicRefractionPeripheral = d.psychedelicRefractionPeripheral;
        if (!Double.isFinite(c.psychedelicRefractionScale)) c.psychedelicRefractionScale = d.psychedelicRefractionScale;
        if (!Double.isFinite(c.psychedelicRefractionSpeed)) c.psychedelicRefractionSpeed = d.psychedelicRefractionSpeed;
        if (!Double.isFinite(c.psychedelicRefractionStartDistance)) c.psychedelicRefractionStartDistance = d.psychedelicRefractionStartDistance;
        if (!Double.isFinite(c.psychedelicRefractionStrength)) c.psychedelicRefractionStrength = d.psychedelicRefractionStrength;
        if (!Double.isFinite(c.rainBiomeVisualBlend)) c.rainBiomeVisualBlend = d.rainBiomeVisualBlend;
        if (c.rainBiomeVisuals == null) c.rainBiomeVisuals = new LinkedHashMap<>();
        c.rainBiomeVisuals.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.rainbowAlpha)) c.rainbowAlpha = d.rainbowAlpha;
        if (c.rainbowBiomes == null) c.rainbowBiomes = new ArrayList<>(d.rainbowBiomes);
        c.rainbowBiomes.removeIf(java.util.Objects::isNull);
        if (!Double.isFinite(c.rainbowDistance)) c.rainbowDistance = d.rainbowDistance;
        if (!Double.isFinite(c.rainbowDoubleAlpha)) c.rainbowDoubleAlpha = d.rainbowDoubleAlpha;
        if (!Double.isFinite(c.rainbowFadeTicks)) c.rainbowFadeTicks = d.rainbowFadeTicks;
        if (!Double.isFinite(c.rainbowHeight)) c.rainbowHeight = d.rainbowHeight;
        if (!Double.isFinite(c.rainbowMinSkyLight)) c.rainbowMinSkyLight = d.rainbowMinSkyLight;
        if (!Double.isFinite(c.rainbowNearFadeDistance)) c.rainbowNearFadeDistance = d.rainbowNearFadeDistance;
        if (!Double.isFinite(c.rainbowRadius)) c.rainbowRadius = d.rainbowRadius;
        if (!Double.isFinite(c.rainbowRainThreshold)) c.rainbowRainThreshold = d.rainbowRainThreshold;
        if (!Double.isFinite(c.rainbowThickness)) c.rainbowThickness = d.rainbowThickness;
        if (!Double.isFinite(c.rainCloudBlend)) c.rainCloudBlend = d.rainCloudBlend;
        if (!Double.isFinite(c.rainFogBlend)) c.rainFogBlend = d.rainFogBlend;
        if (!Double.isFinite(c.rainFogEnd)) c.rainFogEnd = d.rainFogEnd;
        if (!Double.isFinite(c.rainFogStart)) c.rainFogStart = d.rainFogStart;
        if (!Double.isFinite(c.rainHazeBlend)) c.rainHazeBlend = d.rainHazeBlend;
        if (!Double.isFinite(c.rainPuddleAfterRainDensity)) c.rainPuddleAfterRainDensity = d.rainPuddleAfterRainDensity;
        if (!Double.isFinite(c.rainPuddleAfterRainSpawnSeconds)) c.rainPuddleAfterRainSpawnSeconds = d.rainPuddleAfterRainSpawnSeconds;
        if (!Double.isFinite(c.rainPuddleDensity)) c.rainPuddleDensity = d.rainPuddleDensity;
        if (!Double.isFinite(c.rainPuddleFadeInSeconds)) c.rainPuddleFadeInSeconds = d.rainPuddleFadeInSeconds;
        if (!Double.isFinite(c.rainPuddleFadeOutSeconds)) c.rainPuddleFadeOutSeconds = d.rainPuddleFadeOutSeconds;
        if (!Double.isFinite(c.rainPuddleMaxLifetimeSeconds)) c.rainPuddleMaxLifetimeSeconds = d.rainPuddleMaxLifetimeSeconds;
        if (!Double.isFinite(c.rainPuddleMinLifetimeSeconds)) c.rainPuddleMinLifetimeSeconds = d.rainPuddleMinLifetimeSeconds;
        if (!Double.isFinite(c.rainPuddleOpacity)) c.rainPuddleOpacity = d.rainPuddleOpacity;
        if (!Double.isFinite(c.rainPuddleSize)) c.rainPuddleSize = d.rainPuddleSize;
        if (!Double.isFinite(c.rainPuddleSpawnRange)) c.rainPuddleSpawnRange = d.rainPuddleSpawnRange;
        if (!Double.isFinite(c.rainSkyBlend)) c.rainSkyBlend = d.rainSkyBlend;
        if (!Double.isFinite(c.reactiveWaterBandHardness)) c.reactiveWaterBandHardness = d.reactiveWaterBandHardness;
        if (!Double.isFinite(c.reactiveWaterBoatMultiplier)) c.reactiveWaterBoatMultiplier = d.reactiveWaterBoatMultiplier;
        if (!Double.isFinite(c.reactiveWaterBoatSplashAnimationSpeed)) c.reactiveWaterBoatSplashAnimationSpeed = d.reactiveWaterBoatSplashAnimationSpeed;
        if (!Double.isFinite(c.reactiveWaterBoatSplashDensity)) c.reactiveWaterBoatSplashDensity = d.reactiveWaterBoatSplashDensity;
        if (!Double.isFinite(c.reactiveWaterBoatSplashFadeSeconds)) c.reactiveWaterBoatSplashFadeSeconds = d.reactiveWaterBoatSplashFadeSeconds;
        if (!Double.isFinite(c.reactiveWaterBoatSplashForwardOffset)) c.reactiveWaterBoatSplashForwardOffset = d.reactiveWaterBoatSplashForwardOffset;
        if (!Double.isFinite(c.reactiveWaterBoatSplashGravity)) c.reactiveWaterBoatSplashGravity = d.reactiveWaterBoatSplashGravity;
        if (!Double.isFinite(c.reactiveWaterBoatSplashLift)) c.reactiveWaterBoatSplashLift = d.reactiveWaterBoatSplashLift;
        if (!Double.isFinite(c.reactiveWaterBoatSplashOpacity)) c.reactiveWaterBoatSplashOpacity = d.reactiveWaterBoatSplashOpacity;
        if (!Double.isFinite(c.reactiveWaterBoatSplashPushStrength)) c.reactiveWaterBoatSplashPushStrength = d.reactiveWaterBoatSplashPushStrength;
        if (!Double.isFinite(c.reactiveWaterBoatSplashSize)) c.reactiveWaterBoatSplashSize = d.reactiveWaterBoatSplashSize;
        if (!Double.isFinite(c.reactiveWaterBoatSplashSpeedThreshold)) c.reactiveWaterBoatSplashSpeedThreshold = d.reactiveWaterBoatSplashSpeedThreshold;
        if (!Double.isFinite(c.reactiveWaterBoatSplashSpread)) c.reactiveWaterBoatSplashSpread = d.reactiveWaterBoatSplashSpread;
        if (!Double.isFinite(c.reactiveWaterBoatWakeLength)) c.reactiveWaterBoatWakeLength = d.reactiveWaterBoatWakeLength;
        if (!Double.isFinite(c.reactiveWaterBoatWakeSize)) c.reactiveWaterBoatWakeSize = d.reactiveWaterBoatWakeSize;
        if (!Double.isFinite(c.reactiveWaterCellLifetimeSeconds)) c.reactiveWaterCellLifetimeSeconds = d.reactiveWaterCellLifetimeSeconds;
        if (!Double.isFinite(c.reactiveWaterColorfulness)) c.reactiveWaterColorfulness = d.reactiveWaterColorfulness;
        if (!Double.isFinite(c.reactiveWaterDecay)) c.reactiveWaterDecay = d.reactiveWaterDecay;
        if (!Double.isFinite(c.reactiveWaterDither)) c.reactiveWaterDither = d.reactiveWaterDither;
        if (!Double.isFinite(c.reactiveWaterFoamOpacity)) c.reactiveWaterFoamOpacity = d.reactiveWaterFoamOpacity;
        if (!Double.isFinite(c.reactiveWaterFoamStrength)) c.reactiveWaterFoamStrength = d.reactiveWaterFoamStrength;
        if (!Double.isFinite(c.reactiveWaterFoamThreshold)) c.reactiveWaterFoamThreshold = d.reactiveWaterFoamThreshold;
        if (!Double.isFinite(c.reactiveWaterOpacity)) c.reactiveWaterOpacity = d.reactiveWaterOpacity;
        if (!Double.isFinite(c.reactiveWaterRange)) c.reactiveWaterRange = d.reactiveWaterRange;
        if (!Double.isFinite(c.reactiveWaterRenderBlur)) c.reactiveWaterRenderBlur = d.reactiveWaterRenderBlur;
        if (!Double.isFinite(c.reactiveWaterSideWakeStrength)) c.reactiveWaterSideWakeStrength = d.reactiveWaterSideWakeStrength;
        if (!Double.isFinite(c.reactiveWaterSideWakeWidth)) c.reactiveWaterSideWakeWidth = d.reactiveWaterSideWakeWidth;
        if (!Double.isFinite(c.reactiveWaterSpeedThreshold)) c.reactiveWaterSpeedThreshold = d.reactiveWaterSpeedThreshold;
        if (!Double.isFinite(c.reactiveWaterSplashMinFallSpeed)) c.reactiveWaterSplashMinFallSpeed = d.reactiveWaterSplashMinFallSpeed;
        if (!Double.isFinite(c.reactiveWaterSplashRadius)) c.reactiveWaterSplashRadius = d.reactiveWaterSplashRadius;
        if (!Double.isFinite(c.reactiveWaterSplashStrength)) c.reactiveWaterSplashStrength = d.reactiveWaterSplashStrength;
        if (!Double.isFinite(c.reactiveWaterSpread)) c.reactiveWaterSpread = d.reactiveWaterSpread;
        if (!Double.isFinite(c.reactiveWaterSwimMultiplier)) c.reactiveWaterSwimMultiplier = d.reactiveWaterSwimMultiplier;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashAnimationSpeed)) c.reactiveWaterTrailerSplashAnimationSpeed = d.reactiveWaterTrailerSplashAnimationSpeed;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashBandAnimationSpeed)) c.reactiveWaterTrailerSplashBandAnimationSpeed = d.reactiveWaterTrailerSplashBandAnimationSpeed;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashBandDriftSpeed)) c.reactiveWaterTrailerSplashBandDriftSpeed = d.reactiveWaterTrailerSplashBandDriftSpeed;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashBandOpacity)) c.reactiveWaterTrailerSplashBandOpacity = d.reactiveWaterTrailerSplashBandOpacity;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashBandSize)) c.reactiveWaterTrailerSplashBandSize = d.reactiveWaterTrailerSplashBandSize;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashBandVerticalOffset)) c.reactiveWaterTrailerSplashBandVerticalOffset = d.reactiveWaterTrailerSplashBandVerticalOffset;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashDropletFallSpeed)) c.reactiveWaterTrailerSplashDropletFallSpeed = d.reactiveWaterTrailerSplashDropletFallSpeed;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashDropletLift)) c.reactiveWaterTrailerSplashDropletLift = d.reactiveWaterTrailerSplashDropletLift;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashDropletOpacity)) c.reactiveWaterTrailerSplashDropletOpacity = d.reactiveWaterTrailerSplashDropletOpacity;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashDropletSize)) c.reactiveWaterTrailerSplashDropletSize = d.reactiveWaterTrailerSplashDropletSize;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashDropletSpread)) c.reactiveWaterTrailerSplashDropletSpread = d.reactiveWaterTrailerSplashDropletSpread;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashEaseOutAmount)) c.reactiveWaterTrailerSplashEaseOutAmount = d.reactiveWaterTrailerSplashEaseOutAmount;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashEaseOutEndSpeed)) c.reactiveWaterTrailerSplashEaseOutEndSpeed = d.reactiveWaterTrailerSplashEaseOutEndSpeed;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashEaseOutStartSpeed)) c.reactiveWaterTrailerSplashEaseOutStartSpeed = d.reactiveWaterTrailerSplashEaseOutStartSpeed;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashImpactAnimationScale)) c.reactiveWaterTrailerSplashImpactAnimationScale = d.reactiveWaterTrailerSplashImpactAnimationScale;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashImpactSizeScale)) c.reactiveWaterTrailerSplashImpactSizeScale = d.reactiveWaterTrailerSplashImpactSizeScale;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashInnerAnimationSpeed)) c.reactiveWaterTrailerSplashInnerAnimationSpeed = d.reactiveWaterTrailerSplashInnerAnimationSpeed;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashInnerBandAnimationSpeed)) c.reactiveWaterTrailerSplashInnerBandAnimationSpeed = d.reactiveWaterTrailerSplashInnerBandAnimationSpeed;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashInnerBandDriftSpeed)) c.reactiveWaterTrailerSplashInnerBandDriftSpeed = d.reactiveWaterTrailerSplashInnerBandDriftSpeed;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashInnerBandOpacity)) c.reactiveWaterTrailerSplashInnerBandOpacity = d.reactiveWaterTrailerSplashInnerBandOpacity;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashInnerBandSize)) c.reactiveWaterTrailerSplashInnerBandSize = d.reactiveWaterTrailerSplashInnerBandSize;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashInnerBandVerticalOffset)) c.reactiveWaterTrailerSplashInnerBandVerticalOffset = d.reactiveWaterTrailerSplashInnerBandVerticalOffset;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashInnerDriftSpeed)) c.reactiveWaterTrailerSplashInnerDriftSpeed = d.reactiveWaterTrailerSplashInnerDriftSpeed;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashInnerDropletLift)) c.reactiveWaterTrailerSplashInnerDropletLift = d.reactiveWaterTrailerSplashInnerDropletLift;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashInnerEaseOutEndSpeed)) c.reactiveWaterTrailerSplashInnerEaseOutEndSpeed = d.reactiveWaterTrailerSplashInnerEaseOutEndSpeed;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashInnerEaseOutStartSpeed)) c.reactiveWaterTrailerSplashInnerEaseOutStartSpeed = d.reactiveWaterTrailerSplashInnerEaseOutStartSpeed;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashInnerScale)) c.reactiveWaterTrailerSplashInnerScale = d.reactiveWaterTrailerSplashInnerScale;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashInnerSpacing)) c.reactiveWaterTrailerSplashInnerSpacing = d.reactiveWaterTrailerSplashInnerSpacing;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashInnerVerticalOffset)) c.reactiveWaterTrailerSplashInnerVerticalOffset = d.reactiveWaterTrailerSplashInnerVerticalOffset;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashLowAnimationSpeed)) c.reactiveWaterTrailerSplashLowAnimationSpeed = d.reactiveWaterTrailerSplashLowAnimationSpeed;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashLowEaseOutAmount)) c.reactiveWaterTrailerSplashLowEaseOutAmount = d.reactiveWaterTrailerSplashLowEaseOutAmount;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashLowEaseOutEndSpeed)) c.reactiveWaterTrailerSplashLowEaseOutEndSpeed = d.reactiveWaterTrailerSplashLowEaseOutEndSpeed;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashLowEaseOutStartSpeed)) c.reactiveWaterTrailerSplashLowEaseOutStartSpeed = d.reactiveWaterTrailerSplashLowEaseOutStartSpeed;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashLowOpacity)) c.reactiveWaterTrailerSplashLowOpacity = d.reactiveWaterTrailerSplashLowOpacity;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashLowSize)) c.reactiveWaterTrailerSplashLowSize = d.reactiveWaterTrailerSplashLowSize;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashLowVerticalOffset)) c.reactiveWaterTrailerSplashLowVerticalOffset = d.reactiveWaterTrailerSplashLowVerticalOffset;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashMinFallSpeed)) c.reactiveWaterTrailerSplashMinFallSpeed = d.reactiveWaterTrailerSplashMinFallSpeed;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashOpacity)) c.reactiveWaterTrailerSplashOpacity = d.reactiveWaterTrailerSplashOpacity;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashOuterDriftSpeed)) c.reactiveWaterTrailerSplashOuterDriftSpeed = d.reactiveWaterTrailerSplashOuterDriftSpeed;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashOuterDropletLift)) c.reactiveWaterTrailerSplashOuterDropletLift = d.reactiveWaterTrailerSplashOuterDropletLift;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashOuterSpacing)) c.reactiveWaterTrailerSplashOuterSpacing = d.reactiveWaterTrailerSplashOuterSpacing;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashOuterVerticalOffset)) c.reactiveWaterTrailerSplashOuterVerticalOffset = d.reactiveWaterTrailerSplashOuterVerticalOffset;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashRotationDegrees)) c.reactiveWaterTrailerSplashRotationDegrees = d.reactiveWaterTrailerSplashRotationDegrees;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashSize)) c.reactiveWaterTrailerSplashSize = d.reactiveWaterTrailerSplashSize;
        if (!Double.isFinite(c.reactiveWaterTrailerSplashVerticalOffset)) c.reactiveWaterTrailerSplashVerticalOffset = d.reactiveWaterTrailerSplashVerticalOffset;
        if (!Double.isFinite(c.reactiveWaterWakeStrength)) c.reactiveWaterWakeStrength = d.reactiveWaterWakeStrength;
        if (!Double.isFinite(c.reactiveWaterWaterTintMix)) c.reactiveWaterWaterTintMix = d.reactiveWaterWaterTintMix;
        if (!Double.isFinite(c.saturation)) c.saturation = d.saturation;
        if (!Double.isFinite(c.sculkDustDensity)) c.sculkDustDensity = d.sculkDustDensity;
        if (!Double.isFinite(c.sculkDustDirectionDegrees)) c.sculkDustDirectionDegrees = d.sculkDustDirectionDegrees;
        if (!Double.isFinite(c.sculkDustDirectionRandomness)) c.sculkDustDirectionRandomness = d.sculkDustDirectionRandomness;
        if (!Double.isFinite(c.sculkDustDriftSpeed)) c.sculkDustDriftSpeed = d.sculkDustDriftSpeed;
        if (!Double.isFinite(c.sculkDustHeightRange)) c.sculkDustHeightRange = d.sculkDustHeightRange;
        if (!Double.isFinite(c.sculkDustLifetimeSeconds)) c.sculkDustLifetimeSeconds = d.sculkDustLifetimeSeconds;
        if (!Double.isFinite(c.sculkDustNearFadeDistance)) c.sculkDustNearFadeDistance = d.sculkDustNearFadeDistance;
        if (!Double.isFinite(c.sculkDustOpacity)) c.sculkDustOpacity = d.sculkDustOpacity;
        if (!Double.isFinite(c.sculkDustSize)) c.sculkDustSize = d.sculkDustSize;
        if (!Double.isFinite(c.sculkDustSpawnRange)) c.sculkDustSpawnRange = d.sculkDustSpawnRange;
        if (!Double.isFinite(c.sculkDustSpeedVariation)) c.sculkDustSpeedVariation = d.sculkDustSpeedVariation;
        if (!Double.isFinite(c.sculkDustSquish)) c.sculkDustSquish = d.sculkDustSquish;
        if (!Double.isFinite(c.sculkDustUpwardSpeed)) c.sculkDustUpwardSpeed = d.sculkDustUpwardSpeed;
        if (!Double.isFinite(c.sculkDustWiggleAmplitude)) c.sculkDustWiggleAmplitude = d.sculkDustWiggleAmplitude;
        if (!Double.isFinite(c.sculkDustWiggleFrequency)) c.sculkDustWiggleFrequency = d.sculkDustWiggleFrequency;
        if (!Double.isFinite(c.shellLitterContactVolume)) c.shellLitterContactVolume = d.shellLitterContactVolume;
        if (!Double.isFinite(c.shellLitterDensity)) c.shellLitterDensity = d.shellLitterDensity;
        if (!Double.isFinite(c.shellLitterFallSpeed)) c.shellLitterFallSpeed = d.shellLitterFallSpeed;
        if (!Double.isFinite(c.shellLitterFriction)) c.shellLitterFriction = d.shellLitterFriction;
        if (!Double.isFinite(c.shellLitterPileChance)) c.shellLitterPileChance = d.shellLitterPileChance;
        if (!Double.isFinite(c.shellLitterPileHeight)) c.shellLitterPileHeight = d.shellLitterPileHeight;
        if (!Double.isFinite(c.shellLitterPileRadius)) c.shellLitterPileRadius = d.shellLitterPileRadius;
        if (!Double.isFinite(c.shellLitterPushStrength)) c.shellLitterPushStrength = d.shellLitterPushStrength;
        if (!Double.isFinite(c.shellLitterReactionRadius)) c.shellLitterReactionRadius = d.shellLitterReactionRadius;
        if (!Double.isFinite(c.shellLitterRotationFriction)) c.shellLitterRotationFriction = d.shellLitterRotationFriction;
        if (!Double.isFinite(c.shellLitterSize)) c.shellLitterSize = d.shellLitterSize;
        if (!Double.isFinite(c.shellLitterSpawnRange)) c.shellLitterSpawnRange = d.shellLitterSpawnRange;
        if (!Double.isFinite(c.shootingStarAnimationSpeed)) c.shootingStarAnimationSpeed = d.shootingStarAnimationSpeed;
        if (!Double.isFinite(c.shootingStarBrightness)) c.shootingStarBrightness = d.shootingStarBrightness;
        if (!Double.isFinite(c.shootingStarColorPunch)) c.shootingStarColorPunch = d.shootingStarColorPunch;
        if (!Double.isFinite(c.shootingStarCurve)) c.shootingStarCurve = d.shootingStarCurve;
        if (!Double.isFinite(c.shootingStarDustHoldSeconds)) c.shootingStarDustHoldSeconds = d.shootingStarDustHoldSeconds;
        if (!Double.isFinite(c.shootingStarFixedAngleDegrees)) c.shootingStarFixedAngleDegrees = d.shootingStarFixedAngleDegrees;
        if (!Double.isFinite(c.shootingStarFixedAngleSpread)) c.shootingStarFixedAngleSpread = d.shootingStarFixedAngleSpread;
        if (!Double.isFinite(c.shootingStarFixedX)) c.shootingStarFixedX = d.shootingStarFixedX;
        if (!Double.isFinite(c.shootingStarFixedY)) c.shootingStarFixedY = d.shootingStarFixedY;
        if (!Double.isFinite(c.shootingStarFrequency)) c.shootingStarFrequency = d.shootingStarFrequency;
        if (!Double.isFinite(c.shootingStarHue)) c.shootingStarHue = d.shootingStarHue;
        if (!Double.isFinite(c.shootingStarHue2)) c.shootingStarHue2 = d.shootingStarHue2;
        if (!Double.isFinite(c.shootingStarHue3)) c.shootingStarHue3 = d.shootingStarHue3;
        if (!Double.isFinite(c.shootingStarMaxSeconds)) c.shootingStarMaxSeconds = d.shootingStarMaxSeconds;
        if (!Double.isFinite(c.shootingStarMaxTravelSpeed)) c.shootingStarMaxTravelSpeed = d.shootingStarMaxTravelSpeed;
        if (!Double.isFinite(c.shootingStarMinSeconds)) c.shootingStarMinSeconds = d.shootingStarMinSeconds;
        if (!Double.isFinite(c.shootingStarSaturation)) c.shootingStarSaturation = d.shootingStarSaturation;
        if (!Double.isFinite(c.shootingStarSize)) c.shootingStarSize = d.shootingStarSize;
        if (!Double.isFinite(c.shootingStarTrailBrightness)) c.shootingStarTrailBrightness = d.shootingStarTrailBrightness;
        if (!Double.isFinite(c.shootingStarTrailDurationSeconds)) c.shootingStarTrailDurationSeconds = d.shootingStarTrailDurationSeconds;
        if (!Double.isFinite(c.shootingStarTrailHue)) c.shootingStarTrailHue = d.shootingStarTrailHue;
        if (!Double.isFinite(c.shootingStarTrailLength)) c.shootingStarTrailLength = d.shootingStarTrailLength;
        if (!Double.isFinite(c.shootingStarTrailOpacity)) c.shootingStarTrailOpacity = d.shootingStarTrailOpacity;
        if (!Double.isFinite(c.shootingStarTrailSaturation)) c.shootingStarTrailSaturation = d.shootingStarTrailSaturation;
        if (!Double.isFinite(c.shootingStarTrailWidth)) c.shootingStarTrailWidth = d.shootingStarTrailWidth;
        if (!Double.isFinite(c.shootingStarTravelSpeed)) c.shootingStarTravelSpeed = d.shootingStarTravelSpeed;
        if (!Double.isFinite(c.skyDirectionalFadeSeconds)) c.skyDirectionalFadeSeconds = d.skyDirectionalFadeSeconds;
        if (!Double.isFinite(c.skyDirectionalHorizonGradient)) c.skyDirectionalHorizonGradient = d.skyDirectionalHorizonGradient;
        if (!Double.isFinite(c.skyDirectionalHorizonRadius)) c.skyDirectionalHorizonRadius = d.skyDirectionalHorizonRadius;
        if (!Double.isFinite(c.skyDirectionalHorizonShift)) c.skyDirectionalHorizonShift = d.skyDirectionalHorizonShift;
        if (!Double.isFinite(c.skyDirectionalStrength)) c.skyDirectionalStrength = d.skyDirectionalStrength;
        if (!Double.isFinite(c.skyHorizon)) c.skyHorizon = d.skyHorizon;
        if (!Double.isFinite(c.skyIntensity)) c.skyIntensity = d.skyIntensity;
        if (!Double.isFinite(c.skyNight)) c.skyNight = d.skyNight;
        if (!Double.isFinite(c.skyNightFallEnd)) c.skyNightFallEnd = d.skyNightFallEnd;
        if (!Double.isFinite(c.skyNightFallStart)) c.skyNightFallStart = d.skyNightFallStart;
        if (!Double.isFinite(c.skyVolumetricRaysDensity)) c.skyVolumetricRaysDensity = d.skyVolumetricRaysDensity;
        if (!Double.isFinite(c.skyVolumetricRaysDustAmount)) c.skyVolumetricRaysDustAmount = d.skyVolumetricRaysDustAmount;
        if (!Double.isFinite(c.skyVolumetricRaysIntensity)) c.skyVolumetricRaysIntensity = d.skyVolumetricRaysIntensity;
        if (!Double.isFinite(c.skyVolumetricRaysNearFade)) c.skyVolumetricRaysNearFade = d.skyVolumetricRaysNearFade;
        if (!Double.isFinite(c.skyVolumetricRaysRainCutoff)) c.skyVolumetricRaysRainCutoff = d.skyVolumetricRaysRainCutoff;
        if (!Double.isFinite(c.skyVolumetricRaysShadowSharpness)) c.skyVolumetricRaysShadowSharpness = d.skyVolumetricRaysShadowSharpness;
        if (!Double.isFinite(c.skyVolumetricRaysShaftContrast)) c.skyVolumetricRaysShaftContrast = d.skyVolumetricRaysShaftContrast;
        if (!Double.isFinite(c.skyVolumetricRaysSideVisibility)) c.skyVolumetricRaysSideVisibility = d.skyVolumetricRaysSideVisibility;
        if (!Double.isFinite(c.skyVolumetricRaysSkySpread)) c.skyVolumetricRaysSkySpread = d.skyVolumetricRaysSkySpread;
        if (!Double.isFinite(c.skyVolumetricRaysSkyThreshold)) c.skyVolumetricRaysSkyThreshold = d.skyVolumetricRaysSkyThreshold;
        if (!Double.isFinite(c.skyVolumetricRaysSkyVisibility)) c.skyVolumetricRaysSkyVisibility = d.skyVolumetricRaysSkyVisibility;
        if (!Double.isFinite(c.skyVolumetricRaysSmoothing)) c.skyVolumetricRaysSmoothing = d.skyVolumetricRaysSmoothing;
        if (!Double.isFinite(c.skyVolumetricRaysSourceBlend)) c.skyVolumetricRaysSourceBlend = d.skyVolumetricRaysSourceBlend;
        if (!Double.isFinite(c.skyVolumetricRaysSourceDeadZoneDegrees)) c.skyVolumetricRaysSourceDeadZoneDegrees = d.skyVolumetricRaysSourceDeadZoneDegrees;
        if (!Double.isFinite(c.skyVolumetricRaysSurfaceLight)) c.skyVolumetricRaysSurfaceLight = d.skyVolumetricRaysSurfaceLight;
        if (!Double.isFinite(c.skyVolumetricRaysSurfaceOcclusion)) c.skyVolumetricRaysSurfaceOcclusion = d.skyVolumetricRaysSurfaceOcclusion;
        if (!Double.isFinite(c.skyVolumetricRaysSurfaceShadow)) c.skyVolumetricRaysSurfaceShadow = d.skyVolumetricRaysSurfaceShadow;
        if (!Double.isFinite(c.skyVolumetricRaysVolumeDistance)) c.skyVolumetricRaysVolumeDistance = d.skyVolumetricRaysVolumeDistance;
        if (!Double.isFinite(c.skyVolumetricRaysWorldScale)) c.skyVolumetricRaysWorldScale = d.skyVolumetricRaysWorldScale;
        if (!Double.isFinite(c.skyWarmth)) c.skyWarmth = d.skyWarmth;
        if (!Double.isFinite(c.skyZenith)) c.skyZenith = d.skyZenith;
        if (!Double.isFinite(c.starAmount)) c.starAmount = d.starAmount;
        if (!Double.isFinite(c.starBrightness)) c.starBrightness = d.starBrightness;
        if (!Double.isFinite(c.starGlowCap)) c.starGlowCap = d.starGlowCap;
        if (!Double.isFinite(c.starGlowIntensity)) c.starGlowIntensity = d.starGlowIntensity;
        if (!Double.isFinite(c.starGlowSize)) c.starGlowSize = d.starGlowSize;
        if (!Double.isFinite(c.starSize)) c.starSize = d.starSize;
        if (!Double.isFinite(c.starTwinkle)) c.starTwinkle = d.starTwinkle;
        if (!Double.isFinite(c.sunBloomBrightness)) c.sunBloomBrightness = d.sunBloomBrightness;
        if (!Double.isFinite(c.sunBloomScale)) c.sunBloomScale = d.sunBloomScale;
        if (!Double.isFinite(c.sunRotationDegrees)) c.sunRotationDegrees = d.sunRotationDegrees;
        if (!Double.isFinite(c.sunTextureScale)) c.sunTextureScale = d.sunTextureScale;
        if (c.surfaceImprintCustomBlocks == null) c.surfaceImprintCustomBlocks = new ArrayList<>(d.surfaceImprintCustomBlocks);
        c.surfaceImprintCustomBlocks.removeIf(java.util.Objects::isNull);
        if (!Double.isFinite(c.surfaceImprintDensity)) c.surfaceImprintDensity = d.surfaceImprintDensity;
        if (!Double.isFinite(c.surfaceImprintDepth)) c.surfaceImprintDepth = d.surfaceImprintDepth;
        if (!Double.isFinite(c.surfaceImprintEdgeNoise)) c.surfaceImprintEdgeNoise = d.surfaceImprintEdgeNoise;
        if (!Double.isFinite(c.surfaceImprintFadeInSeconds)) c.surfaceImprintFadeInSeconds = d.surfaceImprintFadeInSeconds;
        if (!Double.isFinite(c.surfaceImprintFadeOutSeconds)) c.surfaceImprintFadeOutSeconds = d.surfaceImprintFadeOutSeconds;
        if (!Double.isFinite(c.surfaceImprintLandingOpacityMultiplier)) c.surfaceImprintLandingOpacityMultiplier = d.surfaceImprintLandingOpacityMultiplier;
        if (!Double.isFinite(c.surfaceImprintLandingSizeMultiplier)) c.surfaceImprintLandingSizeMultiplier = d.surfaceImprintLandingSizeMultiplier;
        if (!Double.isFinite(c.surfaceImprintLifetimeSeconds)) c.surfaceImprintLifetimeSeconds = d.surfaceImprintLifetimeSeconds;
        if (!Double.isFinite(c.surfaceImprintOpacity)) c.surfaceImprintOpacity = d.surfaceImprintOpacity;
        if (!Double.isFinite(c.surfaceImprintRange)) c.surfaceImprintRange = d.surfaceImprintRange;
        if (!Double.isFinite(c.surfaceImprintSize)) c.surfaceImprintSize = d.surfaceImprintSize;
        if (!Double.isFinite(c.surfaceImprintStepDistance)) c.surfaceImprintStepDistance = d.surfaceImprintStepDistance;
        if (!Double.isFinite(c.surfaceImprintWindStreakDensity)) c.surfaceImprintWindStreakDensity = d.surfaceImprintWindStreakDensity;
        if (!Double.isFinite(c.surfaceImprintWindStreakDirection)) c.surfaceImprintWindStreakDirection = d.surfaceImprintWindStreakDirection;
        if (!Double.isFinite(c.surfaceImprintWindStreakDirectionVariation)) c.surfaceImprintWindStreakDirectionVariation = d.surfaceImprintWindStreakDirectionVariation;
        if (!Double.isFinite(c.surfaceImprintWindStreakLength)) c.surfaceImprintWindStreakLength = d.surfaceImprintWindStreakLength;
        if (!Double.isFinite(c.surfaceImprintWindStreakLengthVariation)) c.surfaceImprintWindStreakLengthVariation = d.surfaceImprintWindStreakLengthVariation;
        if (!Double.isFinite(c.surfaceImprintWindStreakLifetimeSeconds)) c.surfaceImprintWindStreakLifetimeSeconds = d.surfaceImprintWindStreakLifetimeSeconds;
        if (!Double.isFinite(c.surfaceImprintWindStreakNoise)) c.surfaceImprintWindStreakNoise = d.surfaceImprintWindStreakNoise;
        if (!Double.isFinite(c.surfaceImprintWindStreakOpacity)) c.surfaceImprintWindStreakOpacity = d.surfaceImprintWindStreakOpacity;
        if (!Double.isFinite(c.surfaceImprintWindStreakRainDensityBoost)) c.surfaceImprintWindStreakRainDensityBoost = d.surfaceImprintWindStreakRainDensityBoost;
        if (!Double.isFinite(c.surfaceImprintWindStreakRange)) c.surfaceImprintWindStreakRange = d.surfaceImprintWindStreakRange;
        if (!Double.isFinite(c.surfaceImprintWindStreakSpeed)) c.surfaceImprintWindStreakSpeed = d.surfaceImprintWindStreakSpeed;
        if (!Double.isFinite(c.surfaceImprintWindStreakSpeedVariation)) c.surfaceImprintWindStreakSpeedVariation = d.surfaceImprintWindStreakSpeedVariation;
        if (!Double.isFinite(c.surfaceImprintWindStreakThunderDensityBoost)) c.surfaceImprintWindStreakThunderDensityBoost = d.surfaceImprintWindStreakThunderDensityBoost;
        if (!Double.isFinite(c.surfaceImprintWindStreakWidth)) c.surfaceImprintWindStreakWidth = d.surfaceImprintWindStreakWidth;
        if (!Double.isFinite(c.surfaceImprintWindStreakWidthVariation)) c.surfaceImprintWindStreakWidthVariation = d.surfaceImprintWindStreakWidthVariation;
        if (!Double.isFinite(c.thunderBiomeVisualBlend)) c.thunderBiomeVisualBlend = d.thunderBiomeVisualBlend;
        if (c.thunderBiomeVisuals == null) c.thunderBiomeVisuals = new LinkedHashMap<>();
        c.thunderBiomeVisuals.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.thunderCloudBlend)) c.thunderCloudBlend = d.thunderCloudBlend;
        if (!Double.isFinite(c.thunderFogBlend)) c.thunderFogBlend = d.thunderFogBlend;
        if (!Double.isFinite(c.thunderFogEnd)) c.thunderFogEnd = d.thunderFogEnd;
        if (!Double.isFinite(c.thunderFogStart)) c.thunderFogStart = d.thunderFogStart;
        if (!Double.isFinite(c.thunderHazeBlend)) c.thunderHazeBlend = d.thunderHazeBlend;
        if (!Double.isFinite(c.thunderSkyBlend)) c.thunderSkyBlend = d.thunderSkyBlend;
        if (!Double.isFinite(c.torchModernSmokeLifetimeSeconds)) c.torchModernSmokeLifetimeSeconds = d.torchModernSmokeLifetimeSeconds;
        if (!Double.isFinite(c.torchModernSmokeOpacity)) c.torchModernSmokeOpacity = d.torchModernSmokeOpacity;
        if (!Double.isFinite(c.torchModernSmokeRiseSpeed)) c.torchModernSmokeRiseSpeed = d.torchModernSmokeRiseSpeed;
        if (!Double.isFinite(c.torchModernSmokeSize)) c.torchModernSmokeSize = d.torchModernSmokeSize;
        if (!Double.isFinite(c.torchParticleDensity)) c.torchParticleDensity = d.torchParticleDensity;
        if (!Double.isFinite(c.torchParticleDrag)) c.torchParticleDrag = d.torchParticleDrag;
        if (!Double.isFinite(c.torchParticleRiseSpeed)) c.torchParticleRiseSpeed = d.torchParticleRiseSpeed;
        if (!Double.isFinite(c.torchParticleSpawnRadius)) c.torchParticleSpawnRadius = d.torchParticleSpawnRadius;
        if (!Double.isFinite(c.torchParticleSpreadSpeed)) c.torchParticleSpreadSpeed = d.torchParticleSpreadSpeed;
        if (!Double.isFinite(c.torchParticleTurbulence)) c.torchParticleTurbulence = d.torchParticleTurbulence;
        if (!Double.isFinite(c.underwaterCausticStrength)) c.underwaterCausticStrength = d.underwaterCausticStrength;
        if (!Double.isFinite(c.underwaterChestBubbleBurstDensity)) c.underwaterChestBubbleBurstDensity = d.underwaterChestBubbleBurstDensity;
        if (!Double.isFinite(c.underwaterChestBubbleDensity)) c.underwaterChestBubbleDensity = d.underwaterChestBubbleDensity;
        if (!Double.isFinite(c.underwaterChestBubbleDrift)) c.underwaterChestBubbleDrift = d.underwaterChestBubbleDrift;
        if (!Double.isFinite(c.underwaterChestBubbleFloatSpeed)) c.underwaterChestBubbleFloatSpeed = d.underwaterChestBubbleFloatSpeed;
        if (!Double.isFinite(c.underwaterChestBubbleForwardSpeed)) c.underwaterChestBubbleForwardSpeed = d.underwaterChestBubbleForwardSpeed;
        if (!Double.isFinite(c.underwaterChestBubbleLifetimeSeconds)) c.underwaterChestBubbleLifetimeSeconds = d.underwaterChestBubbleLifetimeSeconds;
        if (!Double.isFinite(c.underwaterChestBubblePopChance)) c.underwaterChestBubblePopChance = d.underwaterChestBubblePopChance;
        if (!Double.isFinite(c.underwaterChestBubblePopPitch)) c.underwaterChestBubblePopPitch = d.underwaterChestBubblePopPitch;
        if (!Double.isFinite(c.underwaterChestBubblePopVolume)) c.underwaterChestBubblePopVolume = d.underwaterChestBubblePopVolume;
        if (!Double.isFinite(c.underwaterChestBubbleRange)) c.underwaterChestBubbleRange = d.underwaterChestBubbleRange;
        if (!Double.isFinite(c.underwaterChestBubbleRiseSpeed)) c.underwaterChestBubbleRiseSpeed = d.underwaterChestBubbleRiseSpeed;
        if (!Double.isFinite(c.underwaterChestBubbleSpread)) c.underwaterChestBubbleSpread = d.underwaterChestBubbleSpread;
        if (!Double.isFinite(c.underwaterColorRolloff)) c.underwaterColorRolloff = d.underwaterColorRolloff;
        if (!Double.isFinite(c.vibrance)) c.vibrance = d.vibrance;
        if (!Double.isFinite(c.vignetteDarknessResponse)) c.vignetteDarknessResponse = d.vignetteDarknessResponse;
        if (!Double.isFinite(c.vignetteIntensity)) c.vignetteIntensity = d.vignetteIntensity;
        if (!Double.isFinite(c.vignetteOffsetX)) c.vignetteOffsetX = d.vignetteOffsetX;
        if (!Double.isFinite(c.vignetteOffsetY)) c.vignetteOffsetY = d.vignetteOffsetY;
        if (!Double.isFinite(c.vignetteRadius)) c.vignetteRadius = d.vignetteRadius;
        if (!Double.isFinite(c.vignetteRoundness)) c.vignetteRoundness = d.vignetteRoundness;
        if (!Double.isFinite(c.vignetteSoftness)) c.vignetteSoftness = d.vignetteSoftness;
        if (!Double.isFinite(c.warmth)) c.warmth = d.warmth;
        if (!Double.isFinite(c.waterCascadeAnimationSpeed)) c.waterCascadeAnimationSpeed = d.waterCascadeAnimationSpeed;
        if (!Double.isFinite(c.waterCascadeBounce)) c.waterCascadeBounce = d.waterCascadeBounce;
        if (!Double.isFinite(c.waterCascadeDensity)) c.waterCascadeDensity = d.waterCascadeDensity;
        if (!Double.isFinite(c.waterCascadeGravity)) c.waterCascadeGravity = d.waterCascadeGravity;
        if (!Double.isFinite(c.waterCascadeLift)) c.waterCascadeLift = d.waterCascadeLift;
        if (!Double.isFinite(c.waterCascadeOpacity)) c.waterCascadeOpacity = d.waterCascadeOpacity;
        if (!Double.isFinite(c.waterCascadeRange)) c.waterCascadeRange = d.waterCascadeRange;
        if (!Double.isFinite(c.waterCascadeRevalidateSeconds)) c.waterCascadeRevalidateSeconds = d.waterCascadeRevalidateSeconds;
        if (!Double.isFinite(c.waterCascadeSize)) c.waterCascadeSize = d.waterCascadeSize;
        if (!Double.isFinite(c.waterCascadeSizeVariation)) c.waterCascadeSizeVariation = d.waterCascadeSizeVariation;
        if (!Double.isFinite(c.waterCascadeSoundRange)) c.waterCascadeSoundRange = d.waterCascadeSoundRange;
        if (!Double.isFinite(c.waterCascadeSoundVolume)) c.waterCascadeSoundVolume = d.waterCascadeSoundVolume;
        if (!Double.isFinite(c.waterCascadeSpread)) c.waterCascadeSpread = d.waterCascadeSpread;
        if (!Double.isFinite(c.waterCascadeVerticalRange)) c.waterCascadeVerticalRange = d.waterCascadeVerticalRange;
        if (!Double.isFinite(c.waterReflectionBodyDarkness)) c.waterReflectionBodyDarkness = d.waterReflectionBodyDarkness;
        if (!Double.isFinite(c.waterReflectionBodySaturation)) c.waterReflectionBodySaturation = d.waterReflectionBodySaturation;
        if (!Double.isFinite(c.waterReflectionColorSaturation)) c.waterReflectionColorSaturation = d.waterReflectionColorSaturation;
        if (!Double.isFinite(c.waterReflectionContrast)) c.waterReflectionContrast = d.waterReflectionContrast;
        if (!Double.isFinite(c.waterReflectionDepthAbsorption)) c.waterReflectionDepthAbsorption = d.waterReflectionDepthAbsorption;
        if (!Double.isFinite(c.waterReflectionFoamSuppression)) c.waterReflectionFoamSuppression = d.waterReflectionFoamSuppression;
        if (!Double.isFinite(c.waterReflectionFocusStability)) c.waterReflectionFocusStability = d.waterReflectionFocusStability;
        if (!Double.isFinite(c.waterReflectionGrazingBoost)) c.waterReflectionGrazingBoost = d.waterReflectionGrazingBoost;
        if (!Double.isFinite(c.waterReflectionHeightTolerance)) c.waterReflectionHeightTolerance = d.waterReflectionHeightTolerance;
        if (!Double.isFinite(c.waterReflectionMotionDirection)) c.waterReflectionMotionDirection = d.waterReflectionMotionDirection;
        if (!Double.isFinite(c.waterReflectionMotionScale)) c.waterReflectionMotionScale = d.waterReflectionMotionScale;
        if (!Double.isFinite(c.waterReflectionMotionSpeed)) c.waterReflectionMotionSpeed = d.waterReflectionMotionSpeed;
        if (!Double.isFinite(c.waterReflectionMotionStrength)) c.waterReflectionMotionStrength = d.waterReflectionMotionStrength;
        if (!Double.isFinite(c.waterReflectionRippleStretch)) c.waterReflectionRippleStretch = d.waterReflectionRippleStretch;
        if (!Double.isFinite(c.waterReflectionShallowClarity)) c.waterReflectionShallowClarity = d.waterReflectionShallowClarity;
        if (!Double.isFinite(c.waterReflectionSkyStrength)) c.waterReflectionSkyStrength = d.waterReflectionSkyStrength;
        if (!Double.isFinite(c.waterReflectionStrength)) c.waterReflectionStrength = d.waterReflectionStrength;
        if (!Double.isFinite(c.waterReflectionSunGlintSharpness)) c.waterReflectionSunGlintSharpness = d.waterReflectionSunGlintSharpness;
        if (!Double.isFinite(c.waterReflectionSunGlintStrength)) c.waterReflectionSunGlintStrength = d.waterReflectionSunGlintStrength;
        if (!Double.isFinite(c.waterReflectionSurfaceRoughness)) c.waterReflectionSurfaceRoughness = d.waterReflectionSurfaceRoughness;
        if (!Double.isFinite(c.waterReflectionTerrainStrength)) c.waterReflectionTerrainStrength = d.waterReflectionTerrainStrength;
        if (!Double.isFinite(c.waterReflectionWakeInfluence)) c.waterReflectionWakeInfluence = d.waterReflectionWakeInfluence;
        if (!Double.isFinite(c.weatherDesertWindSoundVolume)) c.weatherDesertWindSoundVolume = d.weatherDesertWindSoundVolume;
        if (!Double.isFinite(c.weatherDustDensity)) c.weatherDustDensity = d.weatherDustDensity;
        if (!Double.isFinite(c.weatherDustNightDensity)) c.weatherDustNightDensity = d.weatherDustNightDensity;
        if (!Double.isFinite(c.weatherDustNightOpacity)) c.weatherDustNightOpacity = d.weatherDustNightOpacity;
        if (!Double.isFinite(c.weatherDustNightSize)) c.weatherDustNightSize = d.weatherDustNightSize;
        if (!Double.isFinite(c.weatherDustNightSpeed)) c.weatherDustNightSpeed = d.weatherDustNightSpeed;
        if (!Double.isFinite(c.weatherDustNightWindStrength)) c.weatherDustNightWindStrength = d.weatherDustNightWindStrength;
        if (!Double.isFinite(c.weatherDustOpacity)) c.weatherDustOpacity = d.weatherDustOpacity;
        if (!Double.isFinite(c.weatherDustSize)) c.weatherDustSize = d.weatherDustSize;
        if (!Double.isFinite(c.weatherDustSpawnRange)) c.weatherDustSpawnRange = d.weatherDustSpawnRange;
        if (!Double.isFinite(c.weatherDustSpeed)) c.weatherDustSpeed = d.weatherDustSpeed;
        if (!Double.isFinite(c.weatherDustStormDensityBoost)) c.weatherDustStormDensityBoost = d.weatherDustStormDensityBoost;
        if (!Double.isFinite(c.weatherDustStormOpacityBoost)) c.weatherDustStormOpacityBoost = d.weatherDustStormOpacityBoost;
        if (!Double.isFinite(c.weatherDustStormSizeBoost)) c.weatherDustStormSizeBoost = d.weatherDustStormSizeBoost;
        if (!Double.isFinite(c.weatherDustStormSpeedBoost)) c.weatherDustStormSpeedBoost = d.weatherDustStormSpeedBoost;
        if (!Double.isFinite(c.weatherDustWeatherDensityBoost)) c.weatherDustWeatherDensityBoost = d.weatherDustWeatherDensityBoost;
        if (!Double.isFinite(c.weatherDustWeatherOpacityBoost)) c.weatherDustWeatherOpacityBoost = d.weatherDustWeatherOpacityBoost;
        if (!Double.isFinite(c.weatherDustWeatherSizeBoost)) c.weatherDustWeatherSizeBoost = d.weatherDustWeatherSizeBoost;
        if (!Double.isFinite(c.weatherDustWeatherSpeedBoost)) c.weatherDustWeatherSpeedBoost = d.weatherDustWeatherSpeedBoost;
        if (!Double.isFinite(c.weatherDustWeatherWindBoost)) c.weatherDustWeatherWindBoost = d.weatherDustWeatherWindBoost;
        if (!Double.isFinite(c.weatherDustWindStrength)) c.weatherDustWindStrength = d.weatherDustWindStrength;
        if (!Double.isFinite(c.weatherParticleWindDirection)) c.weatherParticleWindDirection = d.weatherParticleWindDirection;
        if (c.weatherPassiveSnowBiomeIds == null) c.weatherPassiveSnowBiomeIds = new ArrayList<>(d.weatherPassiveSnowBiomeIds);
        c.weatherPassiveSnowBiomeIds.removeIf(java.util.Objects::isNull);
        if (!Double.isFinite(c.weatherPassiveSnowDensity)) c.weatherPassiveSnowDensity = d.weatherPassiveSnowDensity;
        if (!Double.isFinite(c.weatherPassiveSnowDirection)) c.weatherPassiveSnowDirection = d.weatherPassiveSnowDirection;
        if (!Double.isFinite(c.weatherPassiveSnowMaxLifetimeSeconds)) c.weatherPassiveSnowMaxLifetimeSeconds = d.weatherPassiveSnowMaxLifetimeSeconds;
        if (!Double.isFinite(c.weatherPassiveSnowMinLifetimeSeconds)) c.weatherPassiveSnowMinLifetimeSeconds = d.weatherPassiveSnowMinLifetimeSeconds;
        if (!Double.isFinite(c.weatherPassiveSnowOpacity)) c.weatherPassiveSnowOpacity = d.weatherPassiveSnowOpacity;
        if (!Double.isFinite(c.weatherPassiveSnowRandomDrift)) c.weatherPassiveSnowRandomDrift = d.weatherPassiveSnowRandomDrift;
        if (!Double.isFinite(c.weatherPassiveSnowRotationSpeed)) c.weatherPassiveSnowRotationSpeed = d.weatherPassiveSnowRotationSpeed;
        if (!Double.isFinite(c.weatherPassiveSnowSize)) c.weatherPassiveSnowSize = d.weatherPassiveSnowSize;
        if (!Double.isFinite(c.weatherPassiveSnowSpawnHeight)) c.weatherPassiveSnowSpawnHeight = d.weatherPassiveSnowSpawnHeight;
        if (!Double.isFinite(c.weatherPassiveSnowSpawnRange)) c.weatherPassiveSnowSpawnRange = d.weatherPassiveSnowSpawnRange;
        if (!Double.isFinite(c.weatherPassiveSnowSpeed)) c.weatherPassiveSnowSpeed = d.weatherPassiveSnowSpeed;
        if (!Double.isFinite(c.weatherPassiveSnowSwaySpeed)) c.weatherPassiveSnowSwaySpeed = d.weatherPassiveSnowSwaySpeed;
        if (!Double.isFinite(c.weatherPassiveSnowSwayStrength)) c.weatherPassiveSnowSwayStrength = d.weatherPassiveSnowSwayStrength;
        if (!Double.isFinite(c.weatherPassiveSnowWindStrength)) c.weatherPassiveSnowWindStrength = d.weatherPassiveSnowWindStrength;
        if (!Double.isFinite(c.weatherSnowDensity)) c.weatherSnowDensity = d.weatherSnowDensity;
        if (!Double.isFinite(c.weatherSnowFallAngle)) c.weatherSnowFallAngle = d.weatherSnowFallAngle;
        if (!Double.isFinite(c.weatherSnowOpacity)) c.weatherSnowOpacity = d.weatherSnowOpacity;
        if (!Double.isFinite(c.weatherSnowRandomDrift)) c.weatherSnowRandomDrift = d.weatherSnowRandomDrift;
        if (!Double.isFinite(c.weatherSnowRotationChance)) c.weatherSnowRotationChance = d.weatherSnowRotationChance;
        if (!Double.isFinite(c.weatherSnowRotationSpeed)) c.weatherSnowRotationSpeed = d.weatherSnowRotationSpeed;
        if (!Double.isFinite(c.weatherSnowRotationVariation)) c.weatherSnowRotationVariation = d.weatherSnowRotationVariation;
        if (!Double.isFinite(c.weatherSnowSize)) c.weatherSnowSize = d.weatherSnowSize;
        if (!Double.isFinite(c.weatherSnowSpawnHeight)) c.weatherSnowSpawnHeight = d.weatherSnowSpawnHeight;
        if (!Double.isFinite(c.weatherSnowSpawnRange)) c.weatherSnowSpawnRange = d.weatherSnowSpawnRange;
        if (!Double.isFinite(c.weatherSnowSpeed)) c.weatherSnowSpeed = d.weatherSnowSpeed;
        if (!Double.isFinite(c.weatherSnowSwaySpeed)) c.weatherSnowSwaySpeed = d.weatherSnowSwaySpeed;
        if (!Double.isFinite(c.weatherSnowSwayStrength)) c.weatherSnowSwayStrength = d.weatherSnowSwayStrength;
        if (!Double.isFinite(c.weatherSnowWindStrength)) c.weatherSnowWindStrength = d.weatherSnowWindStrength;
        if (!Double.isFinite(c.wetWeatherBloomBoost)) c.wetWeatherBloomBoost = d.wetWeatherBloomBoost;
        if (!Double.isFinite(c.wetWeatherSpecularBoost)) c.wetWeatherSpecularBoost = d.wetWeatherSpecularBoost;
        if (!Double.isFinite(c.windDirectionDegrees)) c.windDirectionDegrees = d.windDirectionDegrees;
        if (c.worldAmbienceBirdBiomes == null) c.worldAmbienceBirdBiomes = new LinkedHashMap<>();
        c.worldAmbienceBirdBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (!Double.isFinite(c.worldAmbienceBirdCallChance)) c.worldAmbienceBirdCallChance = d.worldAmbienceBirdCallChance;
        if (!Double.isFinite(c.worldAmbienceBirdCallExcerptMaxSeconds)) c.worldAmbienceBirdCallExcerptMaxSeconds = d.worldAmbienceBirdCallExcerptMaxSeconds;
        if (!Double.isFinite(c.worldAmbienceBirdCallExcerptMinSeconds)) c.worldAmbienceBirdCallExcerptMinSeconds = d.worldAmbienceBirdCallExcerptMinSeconds;
        if (!Double.isFinite(c.worldAmbienceBirdCallFadeInSeconds)) c.worldAmbienceBirdCallFadeInSeconds = d.worldAmbienceBirdCallFadeInSeconds;
        if (!Double.isFinite(c.worldAmbienceBirdCallFadeOutSeconds)) c.worldAmbienceBirdCallFadeOutSeconds = d.worldAmbienceBirdCallFadeOutSeconds;
        if (!Double.isFinite(c.worldAmbienceBirdCallMaxSeconds)) c.worldAmbienceBirdCallMaxSeconds = d.worldAmbienceBirdCallMaxSeconds;
        if (!Double.isFinite(c.worldAmbienceBirdCallMinSeconds)) c.worldAmbienceBirdCallMinSeconds = d.worldAmbienceBirdCallMinSeconds;
        if (!Double.isFinite(c.worldAmbienceBirdCallRange)) c.worldAmbienceBirdCallRange = d.worldAmbienceBirdCallRange;
        if (!Double.isFinite(c.worldAmbienceBirdCallVolume)) c.worldAmbienceBirdCallVolume = d.worldAmbienceBirdCallVolume;
        if (!Double.isFinite(c.worldAmbienceBirdDensity)) c.worldAmbienceBirdDensity = d.worldAmbienceBirdDensity;
        if (!Double.isFinite(c.worldAmbienceBirdFlapSpeed)) c.worldAmbienceBirdFlapSpeed = d.worldAmbienceBirdFlapSpeed;
        if (!Double.isFinite(c.worldAmbienceBirdFlightHeight)) c.worldAmbienceBirdFlightHeight = d.worldAmbienceBirdFlightHeight;
        if (!Double.isFinite(c.worldAmbienceBirdFlockRange)) c.worldAmbienceBirdFlockRange = d.worldAmbienceBirdFlockRange;
        if (!Double.isFinite(c.worldAmbienceBirdFlockStrength)) c.worldAmbienceBirdFlockStrength = d.worldAmbienceBirdFlockStrength;
        if (!Double.isFinite(c.worldAmbienceBirdFlyAwayVolume)) c.worldAmbienceBirdFlyAwayVolume = d.worldAmbienceBirdFlyAwayVolume;
        if (!Double.isFinite(c.worldAmbienceBirdHingedDownstrokeDegrees)) c.worldAmbienceBirdHingedDownstrokeDegrees = d.worldAmbienceBirdHingedDownstrokeDegrees;
        if (!Double.isFinite(c.worldAmbienceBirdHingedFlapMaxScale)) c.worldAmbienceBirdHingedFlapMaxScale = d.worldAmbienceBirdHingedFlapMaxScale;
        if (!Double.isFinite(c.worldAmbienceBirdHingedFlapMinScale)) c.worldAmbienceBirdHingedFlapMinScale = d.worldAmbienceBirdHingedFlapMinScale;
        if (!Double.isFinite(c.worldAmbienceBirdHingedFlapSpeed)) c.worldAmbienceBirdHingedFlapSpeed = d.worldAmbienceBirdHingedFlapSpeed;
        if (!Double.isFinite(c.worldAmbienceBirdHingedFlapVariationSeconds)) c.worldAmbienceBirdHingedFlapVariationSeconds = d.worldAmbienceBirdHingedFlapVariationSeconds;
        if (!Double.isFinite(c.worldAmbienceBirdHingedGlideFrequency)) c.worldAmbienceBirdHingedGlideFrequency = d.worldAmbienceBirdHingedGlideFrequency;
        if (!Double.isFinite(c.worldAmbienceBirdHingedGlideMaxSeconds)) c.worldAmbienceBirdHingedGlideMaxSeconds = d.worldAmbienceBirdHingedGlideMaxSeconds;
        if (!Double.isFinite(c.worldAmbienceBirdHingedGlideMinSeconds)) c.worldAmbienceBirdHingedGlideMinSeconds = d.worldAmbienceBirdHingedGlideMinSeconds;
        if (!Double.isFinite(c.worldAmbienceBirdHingedLandingBoost)) c.worldAmbienceBirdHingedLandingBoost = d.worldAmbienceBirdHingedLandingBoost;
        if (!Double.isFinite(c.worldAmbienceBirdHingedSmoothness)) c.worldAmbienceBirdHingedSmoothness = d.worldAmbienceBirdHingedSmoothness;
        if (!Double.isFinite(c.worldAmbienceBirdHingedUpstrokeDegrees)) c.worldAmbienceBirdHingedUpstrokeDegrees = d.worldAmbienceBirdHingedUpstrokeDegrees;
        if (!Double.isFinite(c.worldAmbienceBirdMaxSpeed)) c.worldAmbienceBirdMaxSpeed = d.worldAmbienceBirdMaxSpeed;
        if (!Double.isFinite(c.worldAmbienceBirdMinSpawnDistance)) c.worldAmbienceBirdMinSpawnDistance = d.worldAmbienceBirdMinSpawnDistance;
        if (!Double.isFinite(c.worldAmbienceBirdMinSpeed)) c.worldAmbienceBirdMinSpeed = d.worldAmbienceBirdMinSpeed;
        if (!Double.isFinite(c.worldAmbienceBirdPerchChance)) c.worldAmbienceBirdPerchChance = d.worldAmbienceBirdPerchChance;
        if (!Double.isFinite(c.worldAmbienceBirdPreferredDistance)) c.worldAmbienceBirdPreferredDistance = d.worldAmbienceBirdPreferredDistance;
        if (!Double.isFinite(c.worldAmbienceBirdReactionDistance)) c.worldAmbienceBirdReactionDistance = d.worldAmbienceBirdReactionDistance;
        if (!Double.isFinite(c.worldAmbienceBirdSeparationDistance)) c.worldAmbienceBirdSeparationDistance = d.worldAmbienceBirdSeparationDistance;
        if (!Double.isFinite(c.worldAmbienceBirdSize)) c.worldAmbienceBirdSize = d.worldAmbienceBirdSize;
        if (!Double.isFinite(c.worldAmbienceBirdSpawnRange)) c.worldAmbienceBirdSpawnRange = d.worldAmbienceBirdSpawnRange;
        if (!Double.isFinite(c.worldAmbienceBirdSpawnRate)) c.worldAmbienceBirdSpawnRate = d.worldAmbienceBirdSpawnRate;
        if (!Double.isFinite(c.worldAmbienceButterflyDensity)) c.worldAmbienceButterflyDensity = d.worldAmbienceButterflyDensity;
        if (!Double.isFinite(c.worldAmbienceButterflyFlapSpeed)) c.worldAmbienceButterflyFlapSpeed = d.worldAmbienceButterflyFlapSpeed;
        if (!Double.isFinite(c.worldAmbienceButterflyFlightHeight)) c.worldAmbienceButterflyFlightHeight = d.worldAmbienceButterflyFlightHeight;
        if (!Double.isFinite(c.worldAmbienceButterflyHingedDownstrokeDegrees)) c.worldAmbienceButterflyHingedDownstrokeDegrees = d.worldAmbienceButterflyHingedDownstrokeDegrees;
        if (!Double.isFinite(c.worldAmbienceButterflyHingedFlapSpeed)) c.worldAmbienceButterflyHingedFlapSpeed = d.worldAmbienceButterflyHingedFlapSpeed;
        if (!Double.isFinite(c.worldAmbienceButterflyHingedSmoothness)) c.worldAmbienceButterflyHingedSmoothness = d.worldAmbienceButterflyHingedSmoothness;
        if (!Double.isFinite(c.worldAmbienceButterflyHingedUpstrokeDegrees)) c.worldAmbienceButterflyHingedUpstrokeDegrees = d.worldAmbienceButterflyHingedUpstrokeDegrees;
        if (!Double.isFinite(c.worldAmbienceButterflyLifetimeSeconds)) c.worldAmbienceButterflyLifetimeSeconds = d.worldAmbienceButterflyLifetimeSeconds;
        if (!Double.isFinite(c.worldAmbienceButterflyMinSpawnDistance)) c.worldAmbienceButterflyMinSpawnDistance = d.worldAmbienceButterflyMinSpawnDistance;
        if (!Double.isFinite(c.worldAmbienceButterflySpawnRange)) c.worldAmbienceButterflySpawnRange = d.worldAmbienceButterflySpawnRange;
        if (!Double.isFinite(c.worldAmbienceButterflySpawnRate)) c.worldAmbienceButterflySpawnRate = d.worldAmbienceButterflySpawnRate;
        if (!Double.isFinite(c.worldAmbienceButterflySpeed)) c.worldAmbienceButterflySpeed = d.worldAmbienceButterflySpeed;
        if (!Double.isFinite(c.worldAmbienceButterflySquishAmplitude)) c.worldAmbienceButterflySquishAmplitude = d.worldAmbienceButterflySquishAmplitude;
        if (!Double.isFinite(c.worldAmbienceButterflySquishFrequency)) c.worldAmbienceButterflySquishFrequency = d.worldAmbienceButterflySquishFrequency;
        if (!Double.isFinite(c.worldAmbienceButterflyWander)) c.worldAmbienceButterflyWander = d.worldAmbienceButterflyWander;
        if (!Double.isFinite(c.worldAmbienceDistantLightRayDensity)) c.worldAmbienceDistantLightRayDensity = d.worldAmbienceDistantLightRayDensity;
        if (!Double.isFinite(c.worldAmbienceDistantLightRayFadeSeconds)) c.worldAmbienceDistantLightRayFadeSeconds = d.worldAmbienceDistantLightRayFadeSeconds;
        if (!Double.isFinite(c.worldAmbienceDistantLightRayFieldSpread)) c.worldAmbienceDistantLightRayFieldSpread = d.worldAmbienceDistantLightRayFieldSpread;
        if (!Double.isFinite(c.worldAmbienceDistantLightRayLifetimeSeconds)) c.worldAmbienceDistantLightRayLifetimeSeconds = d.worldAmbienceDistantLightRayLifetimeSeconds;
        if (!Double.isFinite(c.worldAmbienceDistantLightRayMaxDistance)) c.worldAmbienceDistantLightRayMaxDistance = d.worldAmbienceDistantLightRayMaxDistance;
        if (!Double.isFinite(c.worldAmbienceDistantLightRayMinDistance)) c.worldAmbienceDistantLightRayMinDistance = d.worldAmbienceDistantLightRayMinDistance;
        if (!Double.isFinite(c.worldAmbienceDistantLightRayOpacity)) c.worldAmbienceDistantLightRayOpacity = d.worldAmbienceDistantLightRayOpacity;
        if (!Double.isFinite(c.worldAmbienceDistantLightRaySize)) c.worldAmbienceDistantLightRaySize = d.worldAmbienceDistantLightRaySize;
        if (!Double.isFinite(c.worldAmbienceDistantLightRaySizeVariation)) c.worldAmbienceDistantLightRaySizeVariation = d.worldAmbienceDistantLightRaySizeVariation;
        if (!Double.isFinite(c.worldAmbienceDistantLightRayWorldHeight)) c.worldAmbienceDistantLightRayWorldHeight = d.worldAmbienceDistantLightRayWorldHeight;
        if (!Double.isFinite(c.worldAmbienceFireflyAlpha)) c.worldAmbienceFireflyAlpha = d.worldAmbienceFireflyAlpha;
        if (!Double.isFinite(c.worldAmbienceFireflyBrightness)) c.worldAmbienceFireflyBrightness = d.worldAmbienceFireflyBrightness;
        if (!Double.isFinite(c.worldAmbienceFireflyDensity)) c.worldAmbienceFireflyDensity = d.worldAmbienceFireflyDensity;
        if (!Double.isFinite(c.worldAmbienceFireflyHue)) c.worldAmbienceFireflyHue = d.worldAmbienceFireflyHue;
        if (!Double.isFinite(c.worldAmbienceFireflySaturation)) c.worldAmbienceFireflySaturation = d.worldAmbienceFireflySaturation;
        if (!Double.isFinite(c.worldAmbienceFireflySize)) c.worldAmbienceFireflySize = d.worldAmbienceFireflySize;
        if (!Double.isFinite(c.worldAmbienceGooseFlockAltitude)) c.worldAmbienceGooseFlockAltitude = d.worldAmbienceGooseFlockAltitude;
        if (!Double.isFinite(c.worldAmbienceGooseFlockDarkenEndDistance)) c.worldAmbienceGooseFlockDarkenEndDistance = d.worldAmbienceGooseFlockDarkenEndDistance;
        if (!Double.isFinite(c.worldAmbienceGooseFlockDarkenStartDistance)) c.worldAmbienceGooseFlockDarkenStartDistance = d.worldAmbienceGooseFlockDarkenStartDistance;
        if (!Double.isFinite(c.worldAmbienceGooseFlockFadeSeconds)) c.worldAmbienceGooseFlockFadeSeconds = d.worldAmbienceGooseFlockFadeSeconds;
        if (!Double.isFinite(c.worldAmbienceGooseFlockFarBrightness)) c.worldAmbienceGooseFlockFarBrightness = d.worldAmbienceGooseFlockFarBrightness;
        if (!Double.isFinite(c.worldAmbienceGooseFlockFlapSpeed)) c.worldAmbienceGooseFlockFlapSpeed = d.worldAmbienceGooseFlockFlapSpeed;
        if (!Double.isFinite(c.worldAmbienceGooseFlockFlightSeconds)) c.worldAmbienceGooseFlockFlightSeconds = d.worldAmbienceGooseFlockFlightSeconds;
        if (!Double.isFinite(c.worldAmbienceGooseFlockMaxSeconds)) c.worldAmbienceGooseFlockMaxSeconds = d.worldAmbienceGooseFlockMaxSeconds;
        if (!Double.isFinite(c.worldAmbienceGooseFlockMinSeconds)) c.worldAmbienceGooseFlockMinSeconds = d.worldAmbienceGooseFlockMinSeconds;
        if (!Double.isFinite(c.worldAmbienceGooseFlockRouteDistance)) c.worldAmbienceGooseFlockRouteDistance = d.worldAmbienceGooseFlockRouteDistance;
        if (!Double.isFinite(c.worldAmbienceGooseFlockSize)) c.worldAmbienceGooseFlockSize = d.worldAmbienceGooseFlockSize;
        if (!Double.isFinite(c.worldAmbienceGooseFlockSoundChance)) c.worldAmbienceGooseFlockSoundChance = d.worldAmbienceGooseFlockSoundChance;
        if (!Double.isFinite(c.worldAmbienceGooseFlockSoundExcerptMaxSeconds)) c.worldAmbienceGooseFlockSoundExcerptMaxSeconds = d.worldAmbienceGooseFlockSoundExcerptMaxSeconds;
        if (!Double.isFinite(c.worldAmbienceGooseFlockSoundExcerptMinSeconds)) c.worldAmbienceGooseFlockSoundExcerptMinSeconds = d.worldAmbienceGooseFlockSoundExcerptMinSeconds;
        if (!Double.isFinite(c.worldAmbienceGooseFlockSoundFadeInSeconds)) c.worldAmbienceGooseFlockSoundFadeInSeconds = d.worldAmbienceGooseFlockSoundFadeInSeconds;
        if (!Double.isFinite(c.worldAmbienceGooseFlockSoundFadeOutSeconds)) c.worldAmbienceGooseFlockSoundFadeOutSeconds = d.worldAmbienceGooseFlockSoundFadeOutSeconds;
        if (!Double.isFinite(c.worldAmbienceGooseFlockSoundVolume)) c.worldAmbienceGooseFlockSoundVolume = d.worldAmbienceGooseFlockSoundVolume;
        if (!Double.isFinite(c.worldAmbienceGooseFlockSpeed)) c.worldAmbienceGooseFlockSpeed = d.worldAmbienceGooseFlockSpeed;
        if (!Double.isFinite(c.worldAmbienceGooseFlockSpread)) c.worldAmbienceGooseFlockSpread = d.worldAmbienceGooseFlockSpread;
        if (!Double.isFinite(c.worldAmbienceImportIntensity)) c.worldAmbienceImportIntensity = d.worldAmbienceImportIntensity;
        if (!Double.isFinite(c.worldAmbienceImportSpawnRange)) c.worldAmbienceImportSpawnRange = d.worldAmbienceImportSpawnRange;
        if (!Double.isFinite(c.worldAmbienceLensFlareBrightness)) c.worldAmbienceLensFlareBrightness = d.worldAmbienceLensFlareBrightness;
        if (!Double.isFinite(c.worldAmbienceLensFlareEdgeFade)) c.worldAmbienceLensFlareEdgeFade = d.worldAmbienceLensFlareEdgeFade;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost1OffsetX)) c.worldAmbienceLensFlareGhost1OffsetX = d.worldAmbienceLensFlareGhost1OffsetX;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost1OffsetY)) c.worldAmbienceLensFlareGhost1OffsetY = d.worldAmbienceLensFlareGhost1OffsetY;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost1Size)) c.worldAmbienceLensFlareGhost1Size = d.worldAmbienceLensFlareGhost1Size;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost2OffsetX)) c.worldAmbienceLensFlareGhost2OffsetX = d.worldAmbienceLensFlareGhost2OffsetX;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost2OffsetY)) c.worldAmbienceLensFlareGhost2OffsetY = d.worldAmbienceLensFlareGhost2OffsetY;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost2Size)) c.worldAmbienceLensFlareGhost2Size = d.worldAmbienceLensFlareGhost2Size;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost3OffsetX)) c.worldAmbienceLensFlareGhost3OffsetX = d.worldAmbienceLensFlareGhost3OffsetX;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost3OffsetY)) c.worldAmbienceLensFlareGhost3OffsetY = d.worldAmbienceLensFlareGhost3OffsetY;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost3Size)) c.worldAmbienceLensFlareGhost3Size = d.worldAmbienceLensFlareGhost3Size;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost4OffsetX)) c.worldAmbienceLensFlareGhost4OffsetX = d.worldAmbienceLensFlareGhost4OffsetX;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost4OffsetY)) c.worldAmbienceLensFlareGhost4OffsetY = d.worldAmbienceLensFlareGhost4OffsetY;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost4Size)) c.worldAmbienceLensFlareGhost4Size = d.worldAmbienceLensFlareGhost4Size;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost5OffsetX)) c.worldAmbienceLensFlareGhost5OffsetX = d.worldAmbienceLensFlareGhost5OffsetX;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost5OffsetY)) c.worldAmbienceLensFlareGhost5OffsetY = d.worldAmbienceLensFlareGhost5OffsetY;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost5Size)) c.worldAmbienceLensFlareGhost5Size = d.worldAmbienceLensFlareGhost5Size;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost6OffsetX)) c.worldAmbienceLensFlareGhost6OffsetX = d.worldAmbienceLensFlareGhost6OffsetX;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost6OffsetY)) c.worldAmbienceLensFlareGhost6OffsetY = d.worldAmbienceLensFlareGhost6OffsetY;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhost6Size)) c.worldAmbienceLensFlareGhost6Size = d.worldAmbienceLensFlareGhost6Size;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhostPixelation)) c.worldAmbienceLensFlareGhostPixelation = d.worldAmbienceLensFlareGhostPixelation;
        if (!Double.isFinite(c.worldAmbienceLensFlareGhostSpread)) c.worldAmbienceLensFlareGhostSpread = d.worldAmbienceLensFlareGhostSpread;
        if (!Double.isFinite(c.worldAmbienceLensFlareHaloOffsetX)) c.worldAmbienceLensFlareHaloOffsetX = d.worldAmbienceLensFlareHaloOffsetX;
        if (!Double.isFinite(c.worldAmbienceLensFlareHaloOffsetY)) c.worldAmbienceLensFlareHaloOffsetY = d.worldAmbienceLensFlareHaloOffsetY;
        if (!Double.isFinite(c.worldAmbienceLensFlareHaloSize)) c.worldAmbienceLensFlareHaloSize = d.worldAmbienceLensFlareHaloSize;
        if (!Double.isFinite(c.worldAmbienceLensFlareHueShift)) c.worldAmbienceLensFlareHueShift = d.worldAmbienceLensFlareHueShift;
        if (!Double.isFinite(c.worldAmbienceLensFlareOpacity)) c.worldAmbienceLensFlareOpacity = d.worldAmbienceLensFlareOpacity;
        if (!Double.isFinite(c.worldAmbienceLensFlareSaturation)) c.worldAmbienceLensFlareSaturation = d.worldAmbienceLensFlareSaturation;
        if (!Double.isFinite(c.worldAmbienceLensFlareSize)) c.worldAmbienceLensFlareSize = d.worldAmbienceLensFlareSize;
        if (!Double.isFinite(c.worldAmbienceLensFlareStrength)) c.worldAmbienceLensFlareStrength = d.worldAmbienceLensFlareStrength;
        if (!Double.isFinite(c.worldAmbienceLensFlareVerticalOffsetX)) c.worldAmbienceLensFlareVerticalOffsetX = d.worldAmbienceLensFlareVerticalOffsetX;
        if (!Double.isFinite(c.worldAmbienceLensFlareVerticalOffsetY)) c.worldAmbienceLensFlareVerticalOffsetY = d.worldAmbienceLensFlareVerticalOffsetY;
        if (!Double.isFinite(c.worldAmbienceLensFlareVerticalScatter)) c.worldAmbienceLensFlareVerticalScatter = d.worldAmbienceLensFlareVerticalScatter;
        if (!Double.isFinite(c.worldAmbienceLensFlareVerticalSize)) c.worldAmbienceLensFlareVerticalSize = d.worldAmbienceLensFlareVerticalSize;
        if (!Double.isFinite(c.worldAmbienceLensFlareWideHeightScale)) c.worldAmbienceLensFlareWideHeightScale = d.worldAmbienceLensFlareWideHeightScale;
        if (!Double.isFinite(c.worldAmbienceLensFlareWideOffsetX)) c.worldAmbienceLensFlareWideOffsetX = d.worldAmbienceLensFlareWideOffsetX;
        if (!Double.isFinite(c.worldAmbienceLensFlareWideOffsetY)) c.worldAmbienceLensFlareWideOffsetY = d.worldAmbienceLensFlareWideOffsetY;
        if (!Double.isFinite(c.worldAmbienceLensFlareWideSize)) c.worldAmbienceLensFlareWideSize = d.worldAmbienceLensFlareWideSize;
        if (!Double.isFinite(c.worldAmbienceLightRayDensity)) c.worldAmbienceLightRayDensity = d.worldAmbienceLightRayDensity;
        if (!Double.isFinite(c.worldAmbienceLightRayLength)) c.worldAmbienceLightRayLength = d.worldAmbienceLightRayLength;
        if (!Double.isFinite(c.worldAmbienceLightRayLifetimeSeconds)) c.worldAmbienceLightRayLifetimeSeconds = d.worldAmbienceLightRayLifetimeSeconds;
        if (!Double.isFinite(c.worldAmbienceLightRaySize)) c.worldAmbienceLightRaySize = d.worldAmbienceLightRaySize;
        if (!Double.isFinite(c.worldAmbienceLightRayUnderwaterFrequency)) c.worldAmbienceLightRayUnderwaterFrequency = d.worldAmbienceLightRayUnderwaterFrequency;
        if (!Double.isFinite(c.worldAmbienceLightRayXOffset)) c.worldAmbienceLightRayXOffset = d.worldAmbienceLightRayXOffset;
        if (!Double.isFinite(c.worldAmbienceLightRayXStretch)) c.worldAmbienceLightRayXStretch = d.worldAmbienceLightRayXStretch;
        if (!Double.isFinite(c.worldAmbienceLightRayYOffset)) c.worldAmbienceLightRayYOffset = d.worldAmbienceLightRayYOffset;
        if (!Double.isFinite(c.worldAmbienceLightRayYStretch)) c.worldAmbienceLightRayYStretch = d.worldAmbienceLightRayYStretch;
        if (!Double.isFinite(c.worldAmbiencePollenDensity)) c.worldAmbiencePollenDensity = d.worldAmbiencePollenDensity;
        if (!Double.isFinite(c.worldAmbienceTumbleweedBounce)) c.worldAmbienceTumbleweedBounce = d.worldAmbienceTumbleweedBounce;
        if (!Double.isFinite(c.worldAmbienceTumbleweedBounceHeight)) c.worldAmbienceTumbleweedBounceHeight = d.worldAmbienceTumbleweedBounceHeight;
        if (!Double.isFinite(c.worldAmbienceTumbleweedBounceSpeed)) c.worldAmbienceTumbleweedBounceSpeed = d.worldAmbienceTumbleweedBounceSpeed;
        if (!Double.isFinite(c.worldAmbienceTumbleweedDensity)) c.worldAmbienceTumbleweedDensity = d.worldAmbienceTumbleweedDensity;
        if (!Double.isFinite(c.worldAmbienceTumbleweedDirectionDegrees)) c.worldAmbienceTumbleweedDirectionDegrees = d.worldAmbienceTumbleweedDirectionDegrees;
        if (!Double.isFinite(c.worldAmbienceTumbleweedHitSoundVolume)) c.worldAmbienceTumbleweedHitSoundVolume = d.worldAmbienceTumbleweedHitSoundVolume;
        if (!Double.isFinite(c.worldAmbienceTumbleweedLifetimeSeconds)) c.worldAmbienceTumbleweedLifetimeSeconds = d.worldAmbienceTumbleweedLifetimeSeconds;
        if (!Double.isFinite(c.worldAmbienceTumbleweedMinSpawnDistance)) c.worldAmbienceTumbleweedMinSpawnDistance = d.worldAmbienceTumbleweedMinSpawnDistance;
        if (!Double.isFinite(c.worldAmbienceTumbleweedPlayerPush)) c.worldAmbienceTumbleweedPlayerPush = d.worldAmbienceTumbleweedPlayerPush;
        if (!Double.isFinite(c.worldAmbienceTumbleweedPunchLift)) c.worldAmbienceTumbleweedPunchLift = d.worldAmbienceTumbleweedPunchLift;
        if (!Double.isFinite(c.worldAmbienceTumbleweedPunchSoundVolume)) c.worldAmbienceTumbleweedPunchSoundVolume = d.worldAmbienceTumbleweedPunchSoundVolume;
        if (!Double.isFinite(c.worldAmbienceTumbleweedPunchStrength)) c.worldAmbienceTumbleweedPunchStrength = d.worldAmbienceTumbleweedPunchStrength;
        if (!Double.isFinite(c.worldAmbienceTumbleweedRainDensityBoost)) c.worldAmbienceTumbleweedRainDensityBoost = d.worldAmbienceTumbleweedRainDensityBoost;
        if (!Double.isFinite(c.worldAmbienceTumbleweedRainSpeedBoost)) c.worldAmbienceTumbleweedRainSpeedBoost = d.worldAmbienceTumbleweedRainSpeedBoost;
        if (!Double.isFinite(c.worldAmbienceTumbleweedRotationSpeed)) c.worldAmbienceTumbleweedRotationSpeed = d.worldAmbienceTumbleweedRotationSpeed;
        if (!Double.isFinite(c.worldAmbienceTumbleweedSize)) c.worldAmbienceTumbleweedSize = d.worldAmbienceTumbleweedSize;
        if (!Double.isFinite(c.worldAmbienceTumbleweedSlideSoundVolume)) c.worldAmbienceTumbleweedSlideSoundVolume = d.worldAmbienceTumbleweedSlideSoundVolume;
        if (!Double.isFinite(c.worldAmbienceTumbleweedSpawnRange)) c.worldAmbienceTumbleweedSpawnRange = d.worldAmbienceTumbleweedSpawnRange;
        if (!Double.isFinite(c.worldAmbienceTumbleweedSpeed)) c.worldAmbienceTumbleweedSpeed = d.worldAmbienceTumbleweedSpeed;
        if (!Double.isFinite(c.worldAmbienceTumbleweedThunderDensityBoost)) c.worldAmbienceTumbleweedThunderDensityBoost = d.worldAmbienceTumbleweedThunderDensityBoost;
        if (!Double.isFinite(c.worldAmbienceTumbleweedThunderSpeedBoost)) c.worldAmbienceTumbleweedThunderSpeedBoost = d.worldAmbienceTumbleweedThunderSpeedBoost;
        if (!Double.isFinite(c.worldAmbienceTumbleweedWindVariation)) c.worldAmbienceTumbleweedWindVariation = d.worldAmbienceTumbleweedWindVariation;
        if (!Double.isFinite(c.worldAmbienceVultureBankDegrees)) c.worldAmbienceVultureBankDegrees = d.worldAmbienceVultureBankDegrees;
        if (!Double.isFinite(c.worldAmbienceVultureFlapDegrees)) c.worldAmbienceVultureFlapDegrees = d.worldAmbienceVultureFlapDegrees;
        if (!Double.isFinite(c.worldAmbienceVultureFlapSpeed)) c.worldAmbienceVultureFlapSpeed = d.worldAmbienceVultureFlapSpeed;
        if (!Double.isFinite(c.worldAmbienceVultureFlightHeight)) c.worldAmbienceVultureFlightHeight = d.worldAmbienceVultureFlightHeight;
        if (!Double.isFinite(c.worldAmbienceVultureFlyAwaySeconds)) c.worldAmbienceVultureFlyAwaySeconds = d.worldAmbienceVultureFlyAwaySeconds;
        if (!Double.isFinite(c.worldAmbienceVultureGlideMaxSeconds)) c.worldAmbienceVultureGlideMaxSeconds = d.worldAmbienceVultureGlideMaxSeconds;
        if (!Double.isFinite(c.worldAmbienceVultureGlideMinSeconds)) c.worldAmbienceVultureGlideMinSeconds = d.worldAmbienceVultureGlideMinSeconds;
        if (!Double.isFinite(c.worldAmbienceVultureMaxSeconds)) c.worldAmbienceVultureMaxSeconds = d.worldAmbienceVultureMaxSeconds;
        if (!Double.isFinite(c.worldAmbienceVultureMinDistance)) c.worldAmbienceVultureMinDistance = d.worldAmbienceVultureMinDistance;
        if (!Double.isFinite(c.worldAmbienceVultureMinSeconds)) c.worldAmbienceVultureMinSeconds = d.worldAmbienceVultureMinSeconds;
        if (!Double.isFinite(c.worldAmbienceVultureOrbitCircles)) c.worldAmbienceVultureOrbitCircles = d.worldAmbienceVultureOrbitCircles;
        if (!Double.isFinite(c.worldAmbienceVultureOrbitRadius)) c.worldAmbienceVultureOrbitRadius = d.worldAmbienceVultureOrbitRadius;
        if (!Double.isFinite(c.worldAmbienceVultureOrbitSpeed)) c.worldAmbienceVultureOrbitSpeed = d.worldAmbienceVultureOrbitSpeed;
        if (!Double.isFinite(c.worldAmbienceVultureRenderDistance)) c.worldAmbienceVultureRenderDistance = d.worldAmbienceVultureRenderDistance;
        if (!Double.isFinite(c.worldAmbienceVultureSize)) c.worldAmbienceVultureSize = d.worldAmbienceVultureSize;
        if (!Double.isFinite(c.worldAmbienceVultureSpawnRange)) c.worldAmbienceVultureSpawnRange = d.worldAmbienceVultureSpawnRange;
        if (!Double.isFinite(c.worldAmbienceVultureSquishSeconds)) c.worldAmbienceVultureSquishSeconds = d.worldAmbienceVultureSquishSeconds;
        if (!Double.isFinite(c.worldAmbienceWaterPollenBob)) c.worldAmbienceWaterPollenBob = d.worldAmbienceWaterPollenBob;
        if (!Double.isFinite(c.worldAmbienceWaterPollenDensity)) c.worldAmbienceWaterPollenDensity = d.worldAmbienceWaterPollenDensity;
        if (!Double.isFinite(c.worldAmbienceWaterPollenDrift)) c.worldAmbienceWaterPollenDrift = d.worldAmbienceWaterPollenDrift;
        if (!Double.isFinite(c.worldAmbienceWaterPollenFloatSeconds)) c.worldAmbienceWaterPollenFloatSeconds = d.worldAmbienceWaterPollenFloatSeconds;
        if (!Double.isFinite(c.worldAmbienceWindDensity)) c.worldAmbienceWindDensity = d.worldAmbienceWindDensity;
        if (!Double.isFinite(c.worldAmbienceWindIntensity)) c.worldAmbienceWindIntensity = d.worldAmbienceWindIntensity;
        if (!Double.isFinite(c.worldAmbienceWindSize)) c.worldAmbienceWindSize = d.worldAmbienceWindSize;
        if (c.worldColorPickerSavedColors == null) c.worldColorPickerSavedColors = new ArrayList<>(d.worldColorPickerSavedColors);
        c.worldColorPickerSavedColors.removeIf(java.util.Objects::isNull);
        if (c.worldShadowBlocks == null) c.worldShadowBlocks = new ArrayList<>(d.worldShadowBlocks);
        c.worldShadowBlocks.removeIf(java.util.Objects::isNull);
        if (!Double.isFinite(c.worldShadowBrightStrength)) c.worldShadowBrightStrength = d.worldShadowBrightStrength;
        if (!Double.isFinite(c.worldShadowCloudAmount)) c.worldShadowCloudAmount = d.worldShadowCloudAmount;
        if (!Double.isFinite(c.worldShadowCloudScale)) c.worldShadowCloudScale = d.worldShadowCloudScale;
        if (!Double.isFinite(c.worldShadowContrast)) c.worldShadowContrast = d.worldShadowContrast;
        if (!Double.isFinite(c.worldShadowCoverage)) c.worldShadowCoverage = d.worldShadowCoverage;
        if (!Double.isFinite(c.worldShadowFineAmount)) c.worldShadowFineAmount = d.worldShadowFineAmount;
        if (!Double.isFinite(c.worldShadowFineScale)) c.worldShadowFineScale = d.worldShadowFineScale;
        if (!Double.isFinite(c.worldShadowMediumAmount)) c.worldShadowMediumAmount = d.worldShadowMediumAmount;
        if (!Double.isFinite(c.worldShadowMediumScale)) c.worldShadowMediumScale = d.worldShadowMediumScale;
        if (!Double.isFinite(c.worldShadowMotionDirection)) c.worldShadowMotionDirection = d.worldShadowMotionDirection;
        if (!Double.isFinite(c.worldShadowMotionSpeed)) c.worldShadowMotionSpeed = d.worldShadowMotionSpeed;
        if (!Double.isFinite(c.worldShadowRegionalAmount)) c.worldShadowRegionalAmount = d.worldShadowRegionalAmount;
        if (!Double.isFinite(c.worldShadowRegionalScale)) c.worldShadowRegionalScale = d.worldShadowRegionalScale;
        if (!Double.isFinite(c.worldShadowSmoothness)) c.worldShadowSmoothness = d.worldShadowSmoothness;
        if (!Double.isFinite(c.worldShadowStrength)) c.worldShadowStrength = d.worldShadowStrength;
        return c;
    }

    public void copyLightRainFrom(ExperimentalConfig source) {
        if (source == null) {
            return;
        }
        ExperimentalConfig from = source.copy();
        this.lightRainAngle = from.lightRainAngle;
        this.lightRainBiomeEnabled = copyMap(from.lightRainBiomeEnabled);
        this.lightRainBiomeVisualBlend = from.lightRainBiomeVisualBlend;
        this.lightRainBiomeVisuals = copyProfileMap(from.lightRainBiomeVisuals, BiomeVisualProfile::copy);
        this.lightRainBiomeVisualsEnabled = from.lightRainBiomeVisualsEnabled;
        this.lightRainBounceArcCap = from.lightRainBounceArcCap;
        this.lightRainBounceArcLengthSeconds = from.lightRainBounceArcLengthSeconds;
        this.lightRainBounceArcOpacity = from.lightRainBounceArcOpacity;
        this.lightRainBounceArcWidth = from.lightRainBounceArcWidth;
        this.lightRainBounceCurveSmoothness = from.lightRainBounceCurveSmoothness;
        this.lightRainBounceDroplets = from.lightRainBounceDroplets;
        this.lightRainBounceFadeSeconds = from.lightRainBounceFadeSeconds;
        this.lightRainBounceGravity = from.lightRainBounceGravity;
        this.lightRainBounceHorizontalLaunch = from.lightRainBounceHorizontalLaunch;
        this.lightRainBounceLaunchRandomness = from.lightRainBounceLaunchRandomness;
        this.lightRainBounceMaxDroplets = from.lightRainBounceMaxDroplets;
        this.lightRainBounceMinDroplets = from.lightRainBounceMinDroplets;
        this.lightRainBounceVerticalLaunch = from.lightRainBounceVerticalLaunch;
        this.lightRainCollideWithBlocks = from.lightRainCollideWithBlocks;
        this.lightRainDensity = from.lightRainDensity;
        this.lightRainDirection = from.lightRainDirection;
        this.lightRainEnabled = from.lightRainEnabled;
        this.lightRainFadeInSeconds = from.lightRainFadeInSeconds;
        this.lightRainFadeOutSeconds = from.lightRainFadeOutSeconds;
        this.lightRainGustFrequency = from.lightRainGustFrequency;
        this.lightRainGustSpeed = from.lightRainGustSpeed;
        this.lightRainIndoorVolume = from.lightRainIndoorVolume;
        this.lightRainMaxDurationSeconds = from.lightRainMaxDurationSeconds;
        this.lightRainMaxIntervalSeconds = from.lightRainMaxIntervalSeconds;
        this.lightRainMinDurationSeconds = from.lightRainMinDurationSeconds;
        this.lightRainMinIntervalSeconds = from.lightRainMinIntervalSeconds;
        this.lightRainMovementBoost = from.lightRainMovementBoost;
        this.lightRainNaturalEvents = from.lightRainNaturalEvents;
        this.lightRainOpacity = from.lightRainOpacity;
        this.lightRainParticleCap = from.lightRainParticleCap;
        this.lightRainPassThroughLeaves = from.lightRainPassThroughLeaves;
        this.lightRainSoundEnabled = from.lightRainSoundEnabled;
        this.lightRainSoundVolume = from.lightRainSoundVolume;
        this.lightRainSpawnRange = from.lightRainSpawnRange;
        this.lightRainSpeed = from.lightRainSpeed;
        this.lightRainSurfaceSplashCap = from.lightRainSurfaceSplashCap;
        this.lightRainSurfaceSplashes = from.lightRainSurfaceSplashes;
        this.lightRainSurfaceSplashOpacity = from.lightRainSurfaceSplashOpacity;
        this.lightRainSurfaceSplashSize = from.lightRainSurfaceSplashSize;
        this.lightRainSurfaceSplashSpeed = from.lightRainSurfaceSplashSpeed;
        this.lightRainWindStrength = from.lightRainWindStrength;
        this.lightRainWindVariation = from.lightRainWindVariation;
        this.lightRainXSize = from.lightRainXSize;
        this.lightRainYSize = from.lightRainYSize;
    }

    public boolean lightRainEnabledInBiome(String biomeId) {
        Boolean enabled = biomeId == null || lightRainBiomeEnabled == null ? null : lightRainBiomeEnabled.get(biomeId);
        return enabled == null || enabled;
    }

    public boolean isExplicitFogFxCaveBiome(String biomeId) {
        return biomeId != null && fogFxSpecificCaveBiomes != null && fogFxSpecificCaveBiomes.contains(biomeId);
    }

    public boolean skyVolumetricRaysAllowBiome(String biomeId) {
        return true;
    }

    public BiomeColorProfile resolvedBiomeColorProfile(String biomeId) {
        BiomeColorProfile profile = lookup(biomeColors, biomeId);
        if (profile == null) {
            profile = defaultBiomeColors;
        }
        return profile == null ? BiomeColorProfile.defaults() : profile.copy();
    }

    public BiomeVisualProfile resolvedBiomeProfile(String biomeId) {
        BiomeVisualProfile profile = lookup(biomeVisuals, biomeId);
        if (profile == null) {
            profile = defaultBiomeVisuals;
        }
        return profile == null ? BiomeVisualProfile.defaults() : profile.copy();
    }

    /** The biome profile with the weather layers blended in, in the order rain, light rain, thunder, nether storm. */
    public BiomeVisualProfile resolvedBiomeProfile(String biomeId, float rainLevel, float lightRainLevel, float thunderLevel, float netherStormLevel) {
        BiomeVisualProfile profile = resolvedBiomeProfile(biomeId);
        BiomeVisualProfile rain = weatherProfile(rainBiomeVisuals, biomeId, defaultRainBiomeVisuals);
        if (rainBiomeVisualsEnabled && rainLevel > 0.0F && rain != null) {
            profile = BiomeVisualProfile.lerp(profile, rain, clamp01(rainBiomeVisualBlend));
        }
        if (lightRainBiomeVisualsEnabled && lightRainLevel > 0.0F && lightRainEnabledInBiome(biomeId)) {
            BiomeVisualProfile lightRain = weatherProfile(lightRainBiomeVisuals, biomeId, defaultLightRainBiomeVisuals);
            if (lightRain == null) {
                lightRain = BiomeVisualProfile.lightRainDefaults(profile);
            }
            profile = BiomeVisualProfile.lerp(profile, lightRain, clamp01(lightRainBiomeVisualBlend) * clamp01(lightRainLevel));
        }
        BiomeVisualProfile thunder = weatherProfile(thunderBiomeVisuals, biomeId, defaultThunderBiomeVisuals);
        if (thunderBiomeVisualsEnabled && thunderLevel > 0.0F && thunder != null) {
            profile = BiomeVisualProfile.lerp(profile, thunder, clamp01(thunderBiomeVisualBlend) * clamp01(thunderLevel));
        }
        BiomeVisualProfile netherStorm = weatherProfile(netherStormBiomeVisuals, biomeId, defaultNetherStormBiomeVisuals);
        if (netherStormBiomeVisualsEnabled && netherStormLevel > 0.0F && netherStorm != null) {
            profile = BiomeVisualProfile.lerp(profile, netherStorm, clamp01(netherStormBiomeVisualBlend) * clamp01(netherStormLevel));
        }
        return profile;
    }

    public ColorGradeProfile resolvedDefaultColorGrade() {
        return defaultColorGrade == null ? ColorGradeProfile.fromLegacy(this) : defaultColorGrade.copy();
    }

    public ColorGradeProfile resolvedColorGradeProfile(String biomeId) {
        ColorGradeProfile profile = lookup(biomeColorGrades, biomeId);
        return profile == null ? resolvedDefaultColorGrade() : profile.copy();
    }

    public DesertDustBiomeProfile resolvedDesertDustProfile(String biomeId) {
        return DesertDustBiomeProfile.fromGlobal(this, desertDustEnabled);
    }

    public FogFxBiomeProfile defaultFogFxProfile() {
        return FogFxBiomeProfile.defaults().applyGlobal(this);
    }

    public FogFxBiomeProfile resolvedFogFxProfile(String biomeId) {
        FogFxBiomeProfile profile = lookup(fogFxBiomes, biomeId);
        return profile == null ? defaultFogFxProfile() : profile.copy();
    }

    public FogFxBiomeProfile resolvedGenericCaveFogFxProfile() {
        return defaultFogFxProfile();
    }

    public GroundMistBiomeProfile resolvedGroundMistProfile(String biomeId) {
        return GroundMistBiomeProfile.defaults().applyGlobal(this);
    }

    public MistBiomeProfile resolvedMistProfile(String biomeId) {
        return MistBiomeProfile.defaults().applyGlobal(this);
    }

    public NetherRaysBiomeProfile resolvedNetherRaysProfile(String biomeId) {
        NetherRaysBiomeProfile profile = lookup(netherRaysBiomes, biomeId);
        return profile == null ? NetherRaysBiomeProfile.defaults().applyGlobal(this) : profile.copy();
    }

    public int resolvedGodRaysSunColor(String biomeId) {
        Integer color = lookup(godRaysSunBiomeColors, biomeId);
        return (color == null ? godRaysSunColor : color) & 0x00FFFFFF;
    }

    public int resolvedNetherLavaDustColor(String biomeId) {
        Integer color = lookup(netherLavaDustBiomeColors, biomeId);
        return (color == null ? netherLavaDustColor : color) & 0x00FFFFFF;
    }

    public int resolvedNetherStormFireDustColor(String biomeId) {
        Integer color = lookup(netherStormFireDustBiomeColors, biomeId);
        return (color == null ? netherStormFireDustColor : color) & 0x00FFFFFF;
    }

    public FlowerLitterBiomeProfile defaultFlowerLitterProfile() {
        return FlowerLitterBiomeProfile.defaults().applyGlobal(this);
    }

    public FlowerLitterBiomeProfile resolvedFlowerLitterProfile(String biomeId) {
        FlowerLitterBiomeProfile profile = lookup(flowerLitterBiomes, biomeId);
        return profile == null ? defaultFlowerLitterProfile() : profile.copy();
    }

    public LilyPadLitterBiomeProfile defaultLilyPadLitterProfile() {
        return LilyPadLitterBiomeProfile.defaults();
    }

    public LilyPadLitterBiomeProfile defaultDuckweedLitterProfile() {
        return LilyPadLitterBiomeProfile.defaults();
    }

    public LilyPadLitterBiomeProfile defaultAlgaeFlecksProfile() {
        return LilyPadLitterBiomeProfile.defaults();
    }

    public LilyPadLitterBiomeProfile defaultLavaPlateProfile() {
        return LilyPadLitterBiomeProfile.defaults();
    }

    public LilyPadLitterBiomeProfile resolvedLilyPadLitterProfile(String biomeId) {
        LilyPadLitterBiomeProfile profile = lookup(lilyPadLitterBiomes, biomeId);
        return profile == null ? defaultLilyPadLitterProfile() : profile.copy();
    }

    public LilyPadLitterBiomeProfile resolvedDuckweedLitterProfile(String biomeId) {
        LilyPadLitterBiomeProfile profile = lookup(duckweedLitterBiomes, biomeId);
        return profile == null ? defaultDuckweedLitterProfile() : profile.copy();
    }

    public LilyPadLitterBiomeProfile resolvedAlgaeFlecksProfile(String biomeId) {
        LilyPadLitterBiomeProfile profile = lookup(algaeFlecksBiomes, biomeId);
        return profile == null ? defaultAlgaeFlecksProfile() : profile.copy();
    }

    public LilyPadLitterBiomeProfile resolvedLavaPlateProfile(String biomeId) {
        LilyPadLitterBiomeProfile profile = lookup(lavaPlateBiomes, biomeId);
        return profile == null ? defaultLavaPlateProfile() : profile.copy();
    }

    public LeafLitterColorProfile defaultLeafLitterColorProfile() {
        return LeafLitterColorProfile.defaults();
    }

    /** Per leaf block: the profile stored for the leaf block id, else the default. The biome is not used. */
    public LeafLitterColorProfile resolvedLeafLitterColorProfile(String biomeId, String leafBlockId) {
        LeafLitterColorProfile profile = lookup(leafLitterLeaves, leafBlockId);
        return profile == null ? defaultLeafLitterColorProfile() : profile.sanitized();
    }

    public WorldAmbienceBirdProfile defaultWorldAmbienceBirdProfile() {
        return WorldAmbienceBirdProfile.defaults().applyGlobal(this);
    }

    public WorldAmbienceBirdProfile resolvedWorldAmbienceBirdProfile(String biomeId) {
        WorldAmbienceBirdProfile profile = lookup(worldAmbienceBirdBiomes, biomeId);
        return profile == null ? defaultWorldAmbienceBirdProfile() : profile.copy();
    }

    public WorldAmbienceButterflyProfile resolvedWorldAmbienceButterflyProfile(String biomeId) {
        return WorldAmbienceButterflyProfile.defaults().applyGlobal(this);
    }

    public WorldAmbienceGooseFlockProfile resolvedWorldAmbienceGooseFlockProfile(String biomeId) {
        return WorldAmbienceGooseFlockProfile.defaults().applyGlobal(this);
    }

    public WorldAmbiencePollenProfile resolvedWorldAmbiencePollenProfile(String biomeId) {
        return WorldAmbiencePollenProfile.defaults().applyGlobal(this);
    }

    public WorldAmbienceVultureProfile resolvedWorldAmbienceVultureProfile(String biomeId) {
        return WorldAmbienceVultureProfile.defaults().applyGlobal(this);
    }

    /** Read-only view: the stored profile for the source key, or one built from the global falling-leaf settings. */
    public FallingLeafSourceProfile fallingLeafSourceProfile(String key) {
        FallingLeafSourceProfile profile = storedFallingLeafSource(key);
        return profile == null ? FallingLeafSourceProfile.fromGlobal(this, 0.5D) : profile;
    }

    /** Like fallingLeafSourceProfile, but a missing profile is created and stored so edits stick. */
    public FallingLeafSourceProfile fallingLeafSourceProfileForEdit(String key) {
        FallingLeafSourceProfile profile = storedFallingLeafSource(key);
        if (profile != null) {
            return profile;
        }
        profile = FallingLeafSourceProfile.fromGlobal(this, 0.5D);
        switch (key == null ? "generic" : key) {
            case "cherry" -> fallingLeavesCherrySource = profile;
            case "chorus" -> fallingLeavesChorusSource = profile;
            case "pale_oak" -> fallingLeavesPaleOakSource = profile;
            case "tinted" -> fallingLeavesTintedSource = profile;
            default -> fallingLeavesGenericSource = profile;
        }
        return profile;
    }

    private FallingLeafSourceProfile storedFallingLeafSource(String key) {
        return switch (key == null ? "generic" : key) {
            case "cherry" -> fallingLeavesCherrySource;
            case "chorus" -> fallingLeavesChorusSource;
            case "pale_oak" -> fallingLeavesPaleOakSource;
            case "tinted" -> fallingLeavesTintedSource;
            default -> fallingLeavesGenericSource;
        };
    }

    private static BiomeVisualProfile weatherProfile(Map<String, BiomeVisualProfile> profiles, String biomeId, BiomeVisualProfile fallback) {
        BiomeVisualProfile profile = lookup(profiles, biomeId);
        if (profile == null) {
            profile = fallback;
        }
        return profile == null ? null : profile.copy();
    }

    private static <V> V lookup(Map<String, V> map, String key) {
        if (map == null || key == null) {
            return null;
        }
        V value = map.get(key);
        if (value == null && !key.contains(":")) {
            value = map.get("minecraft:" + key);
        }
        return value;
    }

    private static double clamp01(double value) {
        return Double.isNaN(value) ? 0.0D : Math.max(0.0D, Math.min(1.0D, value));
    }

    private static <V> Map<String, V> copyMap(Map<String, V> source) {
        return source == null ? null : new LinkedHashMap<>(source);
    }

    private static <V> Map<String, V> copyProfileMap(Map<String, V> source, UnaryOperator<V> copier) {
        if (source == null) {
            return null;
        }
        Map<String, V> copy = new LinkedHashMap<>();
        for (Map.Entry<String, V> entry : source.entrySet()) {
            copy.put(entry.getKey(), entry.getValue() == null ? null : copier.apply(entry.getValue()));
        }
        return copy;
    }

    private static double mix(double from, double to, double amount) {
        return from + (to - from) * amount;
    }

    private static float mix(float from, float to, double amount) {
        return (float) (from + (to - from) * amount);
    }

    private static int lerpColor(int from, int to, double amount) {
        int r = (int) Math.round(mix((from >> 16) & 0xFF, (to >> 16) & 0xFF, amount));
        int g = (int) Math.round(mix((from >> 8) & 0xFF, (to >> 8) & 0xFF, amount));
        int b = (int) Math.round(mix(from & 0xFF, to & 0xFF, amount));
        return (r << 16) | (g << 8) | b;
    }

    private static double clamp(double value, double min, double max) {
        return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
    }

    public static final class BiomeColorProfile {
        public int dryFoliageColor = 0xFFFFFF;
        public boolean dryFoliageEnabled = false;
        public int foliageColor = 0xFFFFFF;
        public boolean foliageEnabled = false;
        public int grassColor = 0xFFFFFF;
        public boolean grassEnabled = false;
        public int lavaColor = 0xFFFFFF;
        public boolean lavaEnabled = false;
        public int underwaterColor = 0xFFFFFF;
        public boolean underwaterEnabled = false;
        public double waterCloudiness = 0.0D;
        public int waterColor = 0xFFFFFF;
        public boolean waterEnabled = false;

        public static BiomeColorProfile defaults() {
            return new BiomeColorProfile();
        }

        public BiomeColorProfile copy() {
            BiomeColorProfile c = new BiomeColorProfile();
            c.dryFoliageColor = dryFoliageColor;
            c.dryFoliageEnabled = dryFoliageEnabled;
            c.foliageColor = foliageColor;
            c.foliageEnabled = foliageEnabled;
            c.grassColor = grassColor;
            c.grassEnabled = grassEnabled;
            c.lavaColor = lavaColor;
            c.lavaEnabled = lavaEnabled;
            c.underwaterColor = underwaterColor;
            c.underwaterEnabled = underwaterEnabled;
            c.waterCloudiness = waterCloudiness;
            c.waterColor = waterColor;
            c.waterEnabled = waterEnabled;
            return c;
        }

        public BiomeColorProfile sanitized() {
            BiomeColorProfile c = copy();
            c.grassColor &= 0x00FFFFFF;
            c.foliageColor &= 0x00FFFFFF;
            c.dryFoliageColor &= 0x00FFFFFF;
            c.waterColor &= 0x00FFFFFF;
            c.underwaterColor &= 0x00FFFFFF;
            c.lavaColor &= 0x00FFFFFF;
            c.waterCloudiness = clamp(c.waterCloudiness, 0.0D, 1.0D);
            return c;
        }

    }

    public static final class BiomeVisualProfile {
        public int cloudColor = 0xFFFFFF;
        public boolean cloudLayerEnabled = true;
        public int cloudTwilightSunColor = 0xFFFFFF;
        public int cloudTwilightZenithColor = 0xFFFFFF;
        public int cloudVeilColor = 0xFFFFFF;
        public int cloudVeilNightColor = 0xFFFFFF;
        public int cloudVeilTwilightSunColor = 0xFFFFFF;
        public int cloudVeilTwilightZenithColor = 0xFFFFFF;
        public boolean customStarsEnabled = true;
        public boolean dayStarsEnabled = false;
        public int fogColor = 0xC0D8FF;
        public double fogDensity = 0.05D;
        public double fogEndDistance = 192.0D;
        public double fogStartDistance = 32.0D;
        public int gradientBottomColor = 0xC0D8FF;
        public double gradientIntensityScale = 1.0D;
        public int gradientTopColor = 0x78A7FF;
        public int groundFogDayColor = 0xFFFFFF;
        public float groundFogDensity = 0.5F;
        public float groundFogEdgeSoftness = 1.0F;
        public boolean groundFogEnabled = false;
        public float groundFogEndDistance = 64.0F;
        public float groundFogHeightFollowDelay = 1.0F;
        public float groundFogHeightLagStrength = 1.0F;
        public int groundFogNightColor = 0xFFFFFF;
        public float groundFogOpacity = 1.0F;
        public float groundFogStartDistance = 0.0F;
        public float groundFogThickness = 1.0F;
        public float groundFogVerticalOffset = 0.0F;
        public int moonColor = 0xFFFFFF;
        public boolean moonColorEnabled = false;
        public int nightFogColor = 0x0A0E18;
        public double nightFogDensity = 0.05D;
        public double nightFogEndDistance = 160.0D;
        public double nightFogStartDistance = 32.0D;
        public int nightSkyNoiseAccentColor = 0x2A3A5A;
        public int nightSkyNoiseBaseColor = 0x0A0E18;
        public boolean shootingStarsEnabled = true;
        public int skyHorizonColor = 0xC0D8FF;
        public double skyIntensityScale = 1.0D;
        public int skyTwilightMoonColor = 0xFFFFFF;
        public int skyTwilightSunColor = 0xFFFFFF;
        public int skyTwilightZenithColor = 0xFFFFFF;
        public int skyZenithColor = 0x78A7FF;
        public boolean starsEnabled = true;
        public int sunColor = 0xFFFFFF;
        public boolean sunColorEnabled = false;
        public double underwaterFogDensity = 0.2D;
        public double underwaterFogEndDistance = 48.0D;
        public double underwaterFogStartDistance = 0.0D;
        public boolean vanillaStarsEnabled = true;

        public static BiomeVisualProfile defaults() {
            return new BiomeVisualProfile();
        }

        public BiomeVisualProfile copy() {
            BiomeVisualProfile c = new BiomeVisualProfile();
            c.cloudColor = cloudColor;
            c.cloudLayerEnabled = cloudLayerEnabled;
            c.cloudTwilightSunColor = cloudTwilightSunColor;
            c.cloudTwilightZenithColor = cloudTwilightZenithColor;
            c.cloudVeilColor = cloudVeilColor;
            c.cloudVeilNightColor = cloudVeilNightColor;
            c.cloudVeilTwilightSunColor = cloudVeilTwilightSunColor;
            c.cloudVeilTwilightZenithColor = cloudVeilTwilightZenithColor;
            c.customStarsEnabled = customStarsEnabled;
            c.dayStarsEnabled = dayStarsEnabled;
            c.fogColor = fogColor;
            c.fogDensity = fogDensity;
            c.fogEndDistance = fogEndDistance;
            c.fogStartDistance = fogStartDistance;
            c.gradientBottomColor = gradientBottomColor;
            c.gradientIntensityScale = gradientIntensityScale;
            c.gradientTopColor = gradientTopColor;
            c.groundFogDayColor = groundFogDayColor;
            c.groundFogDensity = groundFogDensity;
            c.groundFogEdgeSoftness = groundFogEdgeSoftness;
            c.groundFogEnabled = groundFogEnabled;
            c.groundFogEndDistance = groundFogEndDistance;
            c.groundFogHeightFollowDelay = groundFogHeightFollowDelay;
            c.groundFogHeightLagStrength = groundFogHeightLagStrength;
            c.groundFogNightColor = groundFogNightColor;
            c.groundFogOpacity = groundFogOpacity;
            c.groundFogStartDistance = groundFogStartDistance;
            c.groundFogThickness = groundFogThickness;
            c.groundFogVerticalOffset = groundFogVerticalOffset;
            c.moonColor = moonColor;
            c.moonColorEnabled = moonColorEnabled;
            c.nightFogColor = nightFogColor;
            c.nightFogDensity = nightFogDensity;
            c.nightFogEndDistance = nightFogEndDistance;
            c.nightFogStartDistance = nightFogStartDistance;
            c.nightSkyNoiseAccentColor = nightSkyNoiseAccentColor;
            c.nightSkyNoiseBaseColor = nightSkyNoiseBaseColor;
            c.shootingStarsEnabled = shootingStarsEnabled;
            c.skyHorizonColor = skyHorizonColor;
            c.skyIntensityScale = skyIntensityScale;
            c.skyTwilightMoonColor = skyTwilightMoonColor;
            c.skyTwilightSunColor = skyTwilightSunColor;
            c.skyTwilightZenithColor = skyTwilightZenithColor;
            c.skyZenithColor = skyZenithColor;
            c.starsEnabled = starsEnabled;
            c.sunColor = sunColor;
            c.sunColorEnabled = sunColorEnabled;
            c.underwaterFogDensity = underwaterFogDensity;
            c.underwaterFogEndDistance = underwaterFogEndDistance;
            c.underwaterFogStartDistance = underwaterFogStartDistance;
            c.vanillaStarsEnabled = vanillaStarsEnabled;
            return c;
        }

        public BiomeVisualProfile sanitized() {
            BiomeVisualProfile c = copy();
            c.fogDensity = clamp(c.fogDensity, 0.0D, 1.0D);
            c.nightFogDensity = clamp(c.nightFogDensity, 0.0D, 1.0D);
            c.underwaterFogDensity = clamp(c.underwaterFogDensity, 0.0D, 1.0D);
            c.fogStartDistance = clamp(c.fogStartDistance, 0.0D, 1024.0D);
            c.fogEndDistance = clamp(c.fogEndDistance, c.fogStartDistance, 1024.0D);
            c.nightFogStartDistance = clamp(c.nightFogStartDistance, 0.0D, 1024.0D);
            c.nightFogEndDistance = clamp(c.nightFogEndDistance, c.nightFogStartDistance, 1024.0D);
            c.underwaterFogStartDistance = clamp(c.underwaterFogStartDistance, 0.0D, 1024.0D);
            c.underwaterFogEndDistance = clamp(c.underwaterFogEndDistance, c.underwaterFogStartDistance, 1024.0D);
            c.skyIntensityScale = clamp(c.skyIntensityScale, 0.0D, 4.0D);
            c.gradientIntensityScale = clamp(c.gradientIntensityScale, 0.0D, 4.0D);
            return c;
        }

        /** Light rain derived from a base profile: the same profile, colours a quarter of the way to rain grey. */
        public static BiomeVisualProfile lightRainDefaults(BiomeVisualProfile base) {
            BiomeVisualProfile c = base == null ? new BiomeVisualProfile() : base.copy();
            c.fogColor = lerpColor(c.fogColor, 0x8A9199, 0.25D);
            c.skyHorizonColor = lerpColor(c.skyHorizonColor, 0x8A9199, 0.25D);
            c.skyZenithColor = lerpColor(c.skyZenithColor, 0x6F7882, 0.25D);
            c.cloudColor = lerpColor(c.cloudColor, 0xA0A6AD, 0.25D);
            return c;
        }

        public static BiomeVisualProfile netherStormDefaults() {
            BiomeVisualProfile c = new BiomeVisualProfile();
            c.fogColor = 0x5A1E14;
            c.nightFogColor = 0x3A120C;
            c.skyHorizonColor = 0x6E2A18;
            c.skyZenithColor = 0x3C140C;
            c.cloudColor = 0x7A3A28;
            return c;
        }

        public static BiomeVisualProfile lerp(BiomeVisualProfile from, BiomeVisualProfile to, double amount) {
            if (from == null || to == null) {
                return from == null ? (to == null ? new BiomeVisualProfile() : to.copy()) : from.copy();
            }
            double t = clamp(amount, 0.0D, 1.0D);
            BiomeVisualProfile c = from.copy();
            c.cloudColor = lerpColor(from.cloudColor, to.cloudColor, t);
            c.cloudLayerEnabled = t < 0.5D ? from.cloudLayerEnabled : to.cloudLayerEnabled;
            c.cloudTwilightSunColor = lerpColor(from.cloudTwilightSunColor, to.cloudTwilightSunColor, t);
            c.cloudTwilightZenithColor = lerpColor(from.cloudTwilightZenithColor, to.cloudTwilightZenithColor, t);
            c.cloudVeilColor = lerpColor(from.cloudVeilColor, to.cloudVeilColor, t);
            c.cloudVeilNightColor = lerpColor(from.cloudVeilNightColor, to.cloudVeilNightColor, t);
            c.cloudVeilTwilightSunColor = lerpColor(from.cloudVeilTwilightSunColor, to.cloudVeilTwilightSunColor, t);
            c.cloudVeilTwilightZenithColor = lerpColor(from.cloudVeilTwilightZenithColor, to.cloudVeilTwilightZenithColor, t);
            c.customStarsEnabled = t < 0.5D ? from.customStarsEnabled : to.customStarsEnabled;
            c.dayStarsEnabled = t < 0.5D ? from.dayStarsEnabled : to.dayStarsEnabled;
            c.fogColor = lerpColor(from.fogColor, to.fogColor, t);
            c.fogDensity = mix(from.fogDensity, to.fogDensity, t);
            c.fogEndDistance = mix(from.fogEndDistance, to.fogEndDistance, t);
            c.fogStartDistance = mix(from.fogStartDistance, to.fogStartDistance, t);
            c.gradientBottomColor = lerpColor(from.gradientBottomColor, to.gradientBottomColor, t);
            c.gradientIntensityScale = mix(from.gradientIntensityScale, to.gradientIntensityScale, t);
            c.gradientTopColor = lerpColor(from.gradientTopColor, to.gradientTopColor, t);
            c.groundFogDayColor = lerpColor(from.groundFogDayColor, to.groundFogDayColor, t);
            c.groundFogDensity = mix(from.groundFogDensity, to.groundFogDensity, t);
            c.groundFogEdgeSoftness = mix(from.groundFogEdgeSoftness, to.groundFogEdgeSoftness, t);
            c.groundFogEnabled = t < 0.5D ? from.groundFogEnabled : to.groundFogEnabled;
            c.groundFogEndDistance = mix(from.groundFogEndDistance, to.groundFogEndDistance, t);
            c.groundFogHeightFollowDelay = mix(from.groundFogHeightFollowDelay, to.groundFogHeightFollowDelay, t);
            c.groundFogHeightLagStrength = mix(from.groundFogHeightLagStrength, to.groundFogHeightLagStrength, t);
            c.groundFogNightColor = lerpColor(from.groundFogNightColor, to.groundFogNightColor, t);
            c.groundFogOpacity = mix(from.groundFogOpacity, to.groundFogOpacity, t);
            c.groundFogStartDistance = mix(from.groundFogStartDistance, to.groundFogStartDistance, t);
            c.groundFogThickness = mix(from.groundFogThickness, to.groundFogThickness, t);
            c.groundFogVerticalOffset = mix(from.groundFogVerticalOffset, to.groundFogVerticalOffset, t);
            c.moonColor = lerpColor(from.moonColor, to.moonColor, t);
            c.moonColorEnabled = t < 0.5D ? from.moonColorEnabled : to.moonColorEnabled;
            c.nightFogColor = lerpColor(from.nightFogColor, to.nightFogColor, t);
            c.nightFogDensity = mix(from.nightFogDensity, to.nightFogDensity, t);
            c.nightFogEndDistance = mix(from.nightFogEndDistance, to.nightFogEndDistance, t);
            c.nightFogStartDistance = mix(from.nightFogStartDistance, to.nightFogStartDistance, t);
            c.nightSkyNoiseAccentColor = lerpColor(from.nightSkyNoiseAccentColor, to.nightSkyNoiseAccentColor, t);
            c.nightSkyNoiseBaseColor = lerpColor(from.nightSkyNoiseBaseColor, to.nightSkyNoiseBaseColor, t);
            c.shootingStarsEnabled = t < 0.5D ? from.shootingStarsEnabled : to.shootingStarsEnabled;
            c.skyHorizonColor = lerpColor(from.skyHorizonColor, to.skyHorizonColor, t);
            c.skyIntensityScale = mix(from.skyIntensityScale, to.skyIntensityScale, t);
            c.skyTwilightMoonColor = lerpColor(from.skyTwilightMoonColor, to.skyTwilightMoonColor, t);
            c.skyTwilightSunColor = lerpColor(from.skyTwilightSunColor, to.skyTwilightSunColor, t);
            c.skyTwilightZenithColor = lerpColor(from.skyTwilightZenithColor, to.skyTwilightZenithColor, t);
            c.skyZenithColor = lerpColor(from.skyZenithColor, to.skyZenithColor, t);
            c.starsEnabled = t < 0.5D ? from.starsEnabled : to.starsEnabled;
            c.sunColor = lerpColor(from.sunColor, to.sunColor, t);
            c.sunColorEnabled = t < 0.5D ? from.sunColorEnabled : to.sunColorEnabled;
            c.underwaterFogDensity = mix(from.underwaterFogDensity, to.underwaterFogDensity, t);
            c.underwaterFogEndDistance = mix(from.underwaterFogEndDistance, to.underwaterFogEndDistance, t);
            c.underwaterFogStartDistance = mix(from.underwaterFogStartDistance, to.underwaterFogStartDistance, t);
            c.vanillaStarsEnabled = t < 0.5D ? from.vanillaStarsEnabled : to.vanillaStarsEnabled;
            return c;
        }
    }

    public static final class BlockMotionProfile {
        public double amplitude = 0.08D;
        public float effect = 1.0F;
        public boolean enabled = true;
        public double randomness = 1.0D;
        public double scale = 1.0D;
        public double speed = 1.0D;
        public double textureDistortion = 1.0D;
        public boolean topFacesOnly = true;

        public static BlockMotionProfile defaults() {
            return new BlockMotionProfile();
        }

        public BlockMotionProfile copy() {
            BlockMotionProfile c = new BlockMotionProfile();
            c.amplitude = amplitude;
            c.effect = effect;
            c.enabled = enabled;
            c.randomness = randomness;
            c.scale = scale;
            c.speed = speed;
            c.textureDistortion = textureDistortion;
            c.topFacesOnly = topFacesOnly;
            return c;
        }

    }

    public static final class CameraShakeProfile {
        public double attackSeconds = 0.1D;
        public double distanceFalloff = 1.0D;
        public boolean enabled = true;
        public double holdSeconds = 0.2D;
        public double intensity = 1.0D;
        public double releaseSeconds = 0.6D;
        public boolean scaleBySourceStrength = true;
        public double tiltAmplitude = 0.5D;
        public double tiltFrequency = 6.0D;
        public double triggerRange = 32.0D;
        public double weatherThreshold = 0.5D;
        public double xAmplitude = 0.175D;
        public double xFrequency = 8.0D;
        public double yAmplitude = 0.175D;
        public double yFrequency = 8.0D;

        public static CameraShakeProfile defaults() {
            return new CameraShakeProfile();
        }

        public CameraShakeProfile copy() {
            CameraShakeProfile c = new CameraShakeProfile();
            c.attackSeconds = attackSeconds;
            c.distanceFalloff = distanceFalloff;
            c.enabled = enabled;
            c.holdSeconds = holdSeconds;
            c.intensity = intensity;
            c.releaseSeconds = releaseSeconds;
            c.scaleBySourceStrength = scaleBySourceStrength;
            c.tiltAmplitude = tiltAmplitude;
            c.tiltFrequency = tiltFrequency;
            c.triggerRange = triggerRange;
            c.weatherThreshold = weatherThreshold;
            c.xAmplitude = xAmplitude;
            c.xFrequency = xFrequency;
            c.yAmplitude = yAmplitude;
            c.yFrequency = yFrequency;
            return c;
        }

        public static CameraShakeProfile lightningDefaults() {
            CameraShakeProfile c = new CameraShakeProfile();
            c.intensity = 0.6D;
            c.triggerRange = 96.0D;
            return c;
        }

        public static CameraShakeProfile explosionDefaults() {
            CameraShakeProfile c = new CameraShakeProfile();
            c.intensity = 0.8D;
            c.triggerRange = 32.0D;
            return c;
        }

        public static CameraShakeProfile endPortalDefaults() {
            CameraShakeProfile c = new CameraShakeProfile();
            c.intensity = 0.5D;
            c.triggerRange = 24.0D;
            return c;
        }

        public static CameraShakeProfile desertStormDefaults() {
            CameraShakeProfile c = new CameraShakeProfile();
            c.intensity = 0.25D;
            c.weatherThreshold = 0.5D;
            return c;
        }

    }

    public static final class CameraShakeSettings {
        public CameraShakeProfile desertStorm = CameraShakeProfile.desertStormDefaults();
        public boolean enabled = false;
        public CameraShakeProfile endPortal = CameraShakeProfile.endPortalDefaults();
        public CameraShakeProfile explosion = CameraShakeProfile.explosionDefaults();
        public boolean firstPerson = true;
        public CameraShakeProfile lightning = CameraShakeProfile.lightningDefaults();
        public double masterIntensity = 1.0D;
        public double maximumTilt = 3.0D;
        public double maximumTranslation = 0.25D;
        public boolean pauseInMenus = true;
        public boolean thirdPerson = true;

        public static CameraShakeSettings defaults() {
            return new CameraShakeSettings();
        }

        public CameraShakeSettings copy() {
            CameraShakeSettings c = new CameraShakeSettings();
            c.desertStorm = desertStorm == null ? null : desertStorm.copy();
            c.enabled = enabled;
            c.endPortal = endPortal == null ? null : endPortal.copy();
            c.explosion = explosion == null ? null : explosion.copy();
            c.firstPerson = firstPerson;
            c.lightning = lightning == null ? null : lightning.copy();
            c.masterIntensity = masterIntensity;
            c.maximumTilt = maximumTilt;
            c.maximumTranslation = maximumTranslation;
            c.pauseInMenus = pauseInMenus;
            c.thirdPerson = thirdPerson;
            return c;
        }

    }

    public static final class ColorGradeProfile {
        public double balance = 0.0D;
        public double blackPoint = 0.0D;
        public double blacks = 0.0D;
        public double blend = 1.0D;
        public double contrast = 1.0D;
        public boolean enabled = true;
        public double exposure = 0.0D;
        public double fade = 0.0D;
        public double gain = 1.0D;
        public double gamma = 1.0D;
        public int highlightColor = 0x808080;
        public double highlightLuminance = 0.75D;
        public double highlightRolloff = 0.5D;
        public double highlights = 0.0D;
        public double highlightStrength = 0.0D;
        public double hueShift = 0.0D;
        public double lift = 0.0D;
        public int midtoneColor = 0x808080;
        public double midtoneLuminance = 0.5D;
        public double midtoneStrength = 0.0D;
        public double saturation = 1.0D;
        public int shadowColor = 0x808080;
        public double shadowLuminance = 0.25D;
        public double shadowRolloff = 0.5D;
        public double shadows = 0.0D;
        public double shadowStrength = 0.0D;
        public double temperature = 0.0D;
        public double tint = 0.0D;
        public double vibrance = 0.0D;
        public double whitePoint = 1.0D;
        public double whites = 0.0D;

        public static ColorGradeProfile defaults() {
            return new ColorGradeProfile();
        }

        public ColorGradeProfile copy() {
            ColorGradeProfile c = new ColorGradeProfile();
            c.balance = balance;
            c.blackPoint = blackPoint;
            c.blacks = blacks;
            c.blend = blend;
            c.contrast = contrast;
            c.enabled = enabled;
            c.exposure = exposure;
            c.fade = fade;
            c.gain = gain;
            c.gamma = gamma;
            c.highlightColor = highlightColor;
            c.highlightLuminance = highlightLuminance;
            c.highlightRolloff = highlightRolloff;
            c.highlights = highlights;
            c.highlightStrength = highlightStrength;
            c.hueShift = hueShift;
            c.lift = lift;
            c.midtoneColor = midtoneColor;
            c.midtoneLuminance = midtoneLuminance;
            c.midtoneStrength = midtoneStrength;
            c.saturation = saturation;
            c.shadowColor = shadowColor;
            c.shadowLuminance = shadowLuminance;
            c.shadowRolloff = shadowRolloff;
            c.shadows = shadows;
            c.shadowStrength = shadowStrength;
            c.temperature = temperature;
            c.tint = tint;
            c.vibrance = vibrance;
            c.whitePoint = whitePoint;
            c.whites = whites;
            return c;
        }

        public ColorGradeProfile sanitized() {
            ColorGradeProfile c = copy();
            c.exposure = clamp(c.exposure, -3.0D, 3.0D);
            c.contrast = clamp(c.contrast, 0.5D, 1.5D);
            c.highlights = clamp(c.highlights, -1.0D, 1.0D);
            c.shadows = clamp(c.shadows, -1.0D, 1.0D);
            c.whites = clamp(c.whites, -1.0D, 1.0D);
            c.blacks = clamp(c.blacks, -1.0D, 1.0D);
            c.temperature = clamp(c.temperature, -1.0D, 1.0D);
            c.tint = clamp(c.tint, -1.0D, 1.0D);
            c.vibrance = clamp(c.vibrance, -1.0D, 1.0D);
            c.saturation = clamp(c.saturation, 0.0D, 2.0D);
            c.gamma = clamp(c.gamma, 0.5D, 2.0D);
            c.fade = clamp(c.fade, 0.0D, 0.75D);
            c.balance = clamp(c.balance, -1.0D, 1.0D);
            c.blend = clamp(c.blend, 0.1D, 1.0D);
            c.hueShift = clamp(c.hueShift, -180.0D, 180.0D);
            c.lift = clamp(c.lift, -0.25D, 0.25D);
            c.gain = clamp(c.gain, 0.5D, 1.5D);
            c.blackPoint = clamp(c.blackPoint, 0.0D, 0.99D);
            c.whitePoint = clamp(c.whitePoint, 0.01D, 1.0D);
            c.shadowRolloff = clamp(c.shadowRolloff, 0.0D, 1.0D);
            c.highlightRolloff = clamp(c.highlightRolloff, 0.0D, 1.0D);
            c.shadowStrength = clamp(c.shadowStrength, 0.0D, 1.0D);
            c.midtoneStrength = clamp(c.midtoneStrength, 0.0D, 1.0D);
            c.highlightStrength = clamp(c.highlightStrength, 0.0D, 1.0D);
            c.shadowLuminance = clamp(c.shadowLuminance, 0.0D, 1.0D);
            c.midtoneLuminance = clamp(c.midtoneLuminance, 0.0D, 1.0D);
            c.highlightLuminance = clamp(c.highlightLuminance, 0.0D, 1.0D);
            c.shadowColor &= 0x00FFFFFF;
            c.midtoneColor &= 0x00FFFFFF;
            c.highlightColor &= 0x00FFFFFF;
            return c;
        }

        /** A grade built from the older scalar colour-grading settings. */
        public static ColorGradeProfile fromLegacy(ExperimentalConfig config) {
            ColorGradeProfile c = new ColorGradeProfile();
            if (config != null) {
                c.enabled = config.colorGradingEnabled;
                c.saturation = config.saturation;
                c.vibrance = config.vibrance;
                c.contrast = config.contrast;
                c.temperature = config.warmth;
                c.lift = config.lift;
                c.gain = config.gain;
            }
            return c.sanitized();
        }

    }

    public static final class CustomRainProfile {
        public double angle = 1.0D;
        public boolean collideWithBlocks = true;
        public double density = 1.0D;
        public double direction = 1.0D;
        public double gustFrequency = 1.0D;
        public double gustSpeed = 1.0D;
        public double impactChance = 0.5D;
        public boolean impactSplashes = true;
        public double movementBoost = 0.0D;
        public double opacity = 1.0D;
        public int particleCap = 2528;
        public boolean passThroughLeaves = true;
        public int rainType = 0;
        public double size = 0.92D;
        public double spawnRange = 16.0D;
        public double speed = 1.0D;
        public int surfaceSplashCap = 64;
        public double surfaceSplashDensity = 1.0D;
        public boolean surfaceSplashes = true;
        public double surfaceSplashOpacity = 1.0D;
        public double surfaceSplashRange = 16.0D;
        public double surfaceSplashSize = 1.0D;
        public double surfaceSplashSpeed = 1.0D;
        public double windStrength = 1.0D;
        public double windVariation = 0.0D;
        public double xSize = 1.0D;
        public double ySize = 1.0D;

        public static CustomRainProfile defaults() {
            return new CustomRainProfile();
        }

        public CustomRainProfile copy() {
            CustomRainProfile c = new CustomRainProfile();
            c.angle = angle;
            c.collideWithBlocks = collideWithBlocks;
            c.density = density;
            c.direction = direction;
            c.gustFrequency = gustFrequency;
            c.gustSpeed = gustSpeed;
            c.impactChance = impactChance;
            c.impactSplashes = impactSplashes;
            c.movementBoost = movementBoost;
            c.opacity = opacity;
            c.particleCap = particleCap;
            c.passThroughLeaves = passThroughLeaves;
            c.rainType = rainType;
            c.size = size;
            c.spawnRange = spawnRange;
            c.speed = speed;
            c.surfaceSplashCap = surfaceSplashCap;
            c.surfaceSplashDensity = surfaceSplashDensity;
            c.surfaceSplashes = surfaceSplashes;
            c.surfaceSplashOpacity = surfaceSplashOpacity;
            c.surfaceSplashRange = surfaceSplashRange;
            c.surfaceSplashSize = surfaceSplashSize;
            c.surfaceSplashSpeed = surfaceSplashSpeed;
            c.windStrength = windStrength;
            c.windVariation = windVariation;
            c.xSize = xSize;
            c.ySize = ySize;
            return c;
        }

        /** Copies the matching global settings into this profile; fields without a global twin keep their defaults. */
        CustomRainProfile applyGlobal(ExperimentalConfig config) {
            if (config == null) {
                return this;
            }
            density = config.customRainDensity;
            particleCap = config.customRainParticleCap;
            spawnRange = config.customRainSpawnRange;
            surfaceSplashCap = config.customRainSurfaceSplashCap;
            surfaceSplashDensity = config.customRainSurfaceSplashDensity;
            surfaceSplashRange = config.customRainSurfaceSplashRange;
            rainType = config.rainType;
            return this;
        }

        static CustomRainProfile thunderDefaults() {
            CustomRainProfile c = new CustomRainProfile();
            c.density = 2.0D;
            c.speed = 1.5D;
            c.windStrength = 1.5D;
            return c;
        }

        /** The profile the global custom-rain settings describe; thunder gives the stronger storm variant. */
        public static CustomRainProfile fromNormal(ExperimentalConfig config, boolean thunder) {
            CustomRainProfile c = new CustomRainProfile().applyGlobal(config);
            if (thunder) {
                c.density = c.density * 2.0D;
                c.speed = c.speed * 1.5D;
                c.windStrength = c.windStrength * 1.5D;
            }
            return c;
        }

        public static CustomRainProfile lerp(CustomRainProfile from, CustomRainProfile to, double amount) {
            if (from == null || to == null) {
                return from == null ? (to == null ? new CustomRainProfile() : to.copy()) : from.copy();
            }
            double t = clamp(amount, 0.0D, 1.0D);
            CustomRainProfile c = from.copy();
            c.angle = mix(from.angle, to.angle, t);
            c.collideWithBlocks = t < 0.5D ? from.collideWithBlocks : to.collideWithBlocks;
            c.density = mix(from.density, to.density, t);
            c.direction = mix(from.direction, to.direction, t);
            c.gustFrequency = mix(from.gustFrequency, to.gustFrequency, t);
            c.gustSpeed = mix(from.gustSpeed, to.gustSpeed, t);
            c.impactChance = mix(from.impactChance, to.impactChance, t);
            c.impactSplashes = t < 0.5D ? from.impactSplashes : to.impactSplashes;
            c.movementBoost = mix(from.movementBoost, to.movementBoost, t);
            c.opacity = mix(from.opacity, to.opacity, t);
            c.particleCap = (int) Math.round(mix(from.particleCap, to.particleCap, t));
            c.passThroughLeaves = t < 0.5D ? from.passThroughLeaves : to.passThroughLeaves;
            c.rainType = (int) Math.round(mix(from.rainType, to.rainType, t));
            c.size = mix(from.size, to.size, t);
            c.spawnRange = mix(from.spawnRange, to.spawnRange, t);
            c.speed = mix(from.speed, to.speed, t);
            c.surfaceSplashCap = (int) Math.round(mix(from.surfaceSplashCap, to.surfaceSplashCap, t));
            c.surfaceSplashDensity = mix(from.surfaceSplashDensity, to.surfaceSplashDensity, t);
            c.surfaceSplashes = t < 0.5D ? from.surfaceSplashes : to.surfaceSplashes;
            c.surfaceSplashOpacity = mix(from.surfaceSplashOpacity, to.surfaceSplashOpacity, t);
            c.surfaceSplashRange = mix(from.surfaceSplashRange, to.surfaceSplashRange, t);
            c.surfaceSplashSize = mix(from.surfaceSplashSize, to.surfaceSplashSize, t);
            c.surfaceSplashSpeed = mix(from.surfaceSplashSpeed, to.surfaceSplashSpeed, t);
            c.windStrength = mix(from.windStrength, to.windStrength, t);
            c.windVariation = mix(from.windVariation, to.windVariation, t);
            c.xSize = mix(from.xSize, to.xSize, t);
            c.ySize = mix(from.ySize, to.ySize, t);
            return c;
        }
    }

    public static final class DesertDustBiomeProfile {
        public double dayOpacity = 1.0D;
        public double density = 1.0D;
        public boolean enabled = true;
        public double farFadeRange = 16.0D;
        public double nearFadeDistance = 16.0D;
        public double nightBoost = 0.0D;
        public double nightOpacity = 1.0D;
        public double opacity = 1.0D;
        public double size = 1.0D;
        public double viewDistance = 16.0D;

        public static DesertDustBiomeProfile defaults() {
            return new DesertDustBiomeProfile();
        }

        public DesertDustBiomeProfile copy() {
            DesertDustBiomeProfile c = new DesertDustBiomeProfile();
            c.dayOpacity = dayOpacity;
            c.density = density;
            c.enabled = enabled;
            c.farFadeRange = farFadeRange;
            c.nearFadeDistance = nearFadeDistance;
            c.nightBoost = nightBoost;
            c.nightOpacity = nightOpacity;
            c.opacity = opacity;
            c.size = size;
            c.viewDistance = viewDistance;
            return c;
        }

        /** Copies the matching global settings into this profile; fields without a global twin keep their defaults. */
        DesertDustBiomeProfile applyGlobal(ExperimentalConfig config) {
            if (config == null) {
                return this;
            }
            density = config.desertDustDensity;
            enabled = config.desertDustEnabled;
            nightBoost = config.desertDustNightBoost;
            viewDistance = config.desertDustViewDistance;
            return this;
        }

        public static DesertDustBiomeProfile fromGlobal(ExperimentalConfig config, boolean enabled) {
            DesertDustBiomeProfile c = new DesertDustBiomeProfile().applyGlobal(config);
            c.enabled = enabled;
            return c;
        }

    }

    public static final class FallingLeafSourceProfile {
        public double billboardAlign = 1.0D;
        public boolean billboardMotionTiltEnabled = true;
        public double billboardRollSpeed = 1.0D;
        public double billboardRollWobble = 0.0D;
        public double billboardSway = 0.15D;
        public double circleSize = 2.25D;
        public double directionDegrees = 0.0D;
        public double fallSpeed = 0.116D;
        public double flutter = 1.0D;
        public double landingPrepDistance = 0.85D;
        public double size = 0.3D;
        public double stretchAmount = 0.48D;
        public double stretchFrequency = 1.0D;
        public double windDrift = 0.0D;
        public double worldSpin = 1.0D;
        public double worldStyleChance = 0.5D;
        public double worldSwaySpeed = 1.0D;
        public double worldTilt = 0.0D;

        public static FallingLeafSourceProfile defaults() {
            return new FallingLeafSourceProfile();
        }

        public FallingLeafSourceProfile copy() {
            FallingLeafSourceProfile c = new FallingLeafSourceProfile();
            c.billboardAlign = billboardAlign;
            c.billboardMotionTiltEnabled = billboardMotionTiltEnabled;
            c.billboardRollSpeed = billboardRollSpeed;
            c.billboardRollWobble = billboardRollWobble;
            c.billboardSway = billboardSway;
            c.circleSize = circleSize;
            c.directionDegrees = directionDegrees;
            c.fallSpeed = fallSpeed;
            c.flutter = flutter;
            c.landingPrepDistance = landingPrepDistance;
            c.size = size;
            c.stretchAmount = stretchAmount;
            c.stretchFrequency = stretchFrequency;
            c.windDrift = windDrift;
            c.worldSpin = worldSpin;
            c.worldStyleChance = worldStyleChance;
            c.worldSwaySpeed = worldSwaySpeed;
            c.worldTilt = worldTilt;
            return c;
        }

        /** Copies the matching global settings into this profile; fields without a global twin keep their defaults. */
        FallingLeafSourceProfile applyGlobal(ExperimentalConfig config) {
            if (config == null) {
                return this;
            }
            directionDegrees = config.fallingLeavesDirectionDegrees;
            fallSpeed = config.fallingLeavesFallSpeed;
            flutter = config.fallingLeavesFlutter;
            size = config.fallingLeavesSize;
            windDrift = config.fallingLeavesWindDrift;
            worldSpin = config.fallingLeavesWorldSpin;
            worldStyleChance = config.fallingLeavesWorldStyleChance;
            worldSwaySpeed = config.fallingLeavesWorldSwaySpeed;
            worldTilt = config.fallingLeavesWorldTilt;
            return this;
        }

        public static FallingLeafSourceProfile fromGlobal(ExperimentalConfig config, double worldStyleChance) {
            FallingLeafSourceProfile c = new FallingLeafSourceProfile().applyGlobal(config);
            c.worldStyleChance = worldStyleChance;
            return c;
        }

    }

    public static final class FlowerLitterBiomeProfile {
        public double density = 1.0D;
        public boolean enabled = true;
        public double reactionRadius = 2.1D;
        public double size = 0.34D;
        public double wobbleDamping = 0.66D;
        public double wobbleReturn = 0.28D;
        public double wobbleStrength = 0.176D;

        public static FlowerLitterBiomeProfile defaults() {
            return new FlowerLitterBiomeProfile();
        }

        public FlowerLitterBiomeProfile copy() {
            FlowerLitterBiomeProfile c = new FlowerLitterBiomeProfile();
            c.density = density;
            c.enabled = enabled;
            c.reactionRadius = reactionRadius;
            c.size = size;
            c.wobbleDamping = wobbleDamping;
            c.wobbleReturn = wobbleReturn;
            c.wobbleStrength = wobbleStrength;
            return c;
        }

        /** Copies the matching global settings into this profile; fields without a global twin keep their defaults. */
        FlowerLitterBiomeProfile applyGlobal(ExperimentalConfig config) {
            if (config == null) {
                return this;
            }
            density = config.flowerLitterDensity;
            enabled = config.flowerLitterEnabled;
            reactionRadius = config.flowerLitterReactionRadius;
            size = config.flowerLitterSize;
            wobbleDamping = config.flowerLitterWobbleDamping;
            wobbleReturn = config.flowerLitterWobbleReturn;
            wobbleStrength = config.flowerLitterWobbleStrength;
            return this;
        }

    }

    public static final class FogFxBiomeProfile {
        public double caveAirAmount = 1.0D;
        public boolean caveAirEnabled = true;
        public double caveAirHeight = 2.0D;
        public double caveAirSpread = 1.0D;
        public boolean caveEnabled = true;
        public double dayOpacity = 1.0D;
        public double density = 1.0D;
        public double depthDistance = 16.0D;
        public boolean enabled = true;
        public double farBias = 0.0D;
        public double farFadeRange = 16.0D;
        public double nearFadeDistance = 16.0D;
        public double nightBoost = 0.0D;
        public double nightOpacity = 1.0D;
        public double opacity = 1.0D;
        public double size = 1.0D;
        public boolean surfaceAirEnabled = true;
        public boolean surfaceEnabled = true;
        public int tintColor = 0xFFFFFF;
        public boolean tintEnabled = true;
        public double tintStrength = 1.0D;
        public boolean underwaterEnabled = true;
        public double viewDistance = 25.0D;

        public static FogFxBiomeProfile defaults() {
            return new FogFxBiomeProfile();
        }

        public FogFxBiomeProfile copy() {
            FogFxBiomeProfile c = new FogFxBiomeProfile();
            c.caveAirAmount = caveAirAmount;
            c.caveAirEnabled = caveAirEnabled;
            c.caveAirHeight = caveAirHeight;
            c.caveAirSpread = caveAirSpread;
            c.caveEnabled = caveEnabled;
            c.dayOpacity = dayOpacity;
            c.density = density;
            c.depthDistance = depthDistance;
            c.enabled = enabled;
            c.farBias = farBias;
            c.farFadeRange = farFadeRange;
            c.nearFadeDistance = nearFadeDistance;
            c.nightBoost = nightBoost;
            c.nightOpacity = nightOpacity;
            c.opacity = opacity;
            c.size = size;
            c.surfaceAirEnabled = surfaceAirEnabled;
            c.surfaceEnabled = surfaceEnabled;
            c.tintColor = tintColor;
            c.tintEnabled = tintEnabled;
            c.tintStrength = tintStrength;
            c.underwaterEnabled = underwaterEnabled;
            c.viewDistance = viewDistance;
            return c;
        }

        /** Copies the matching global settings into this profile; fields without a global twin keep their defaults. */
        FogFxBiomeProfile applyGlobal(ExperimentalConfig config) {
            if (config == null) {
                return this;
            }
            caveAirAmount = config.fogFxCaveAirAmount;
            caveAirEnabled = config.fogFxCaveAirEnabled;
            caveAirHeight = config.fogFxCaveAirHeight;
            caveAirSpread = config.fogFxCaveAirSpread;
            caveEnabled = config.fogFxCaveEnabled;
            dayOpacity = config.fogFxDayOpacity;
            density = config.fogFxDensity;
            depthDistance = config.fogFxDepthDistance;
            enabled = config.fogFxEnabled;
            farBias = config.fogFxFarBias;
            farFadeRange = config.fogFxFarFadeRange;
            nearFadeDistance = config.fogFxNearFadeDistance;
            nightBoost = config.fogFxNightBoost;
            nightOpacity = config.fogFxNightOpacity;
            opacity = config.fogFxOpacity;
            size = config.fogFxSize;
            surfaceAirEnabled = config.fogFxSurfaceAirEnabled;
            surfaceEnabled = config.fogFxSurfaceEnabled;
            viewDistance = config.fogFxViewDistance;
            return this;
        }

    }

    public static final class GroundMistBiomeProfile {
        public double dayOpacity = 1.0D;
        public double density = 1.0D;
        public boolean enabled = true;
        public double farBias = 0.0D;
        public double farFadeRange = 16.0D;
        public double heightOffset = 0.0D;
        public double nearFadeDistance = 16.0D;
        public double nightBoost = 0.0D;
        public double nightOpacity = 1.0D;
        public double opacity = 1.0D;
        public double size = 1.0D;
        public double viewDistance = 43.0D;

        public static GroundMistBiomeProfile defaults() {
            return new GroundMistBiomeProfile();
        }

        public GroundMistBiomeProfile copy() {
            GroundMistBiomeProfile c = new GroundMistBiomeProfile();
            c.dayOpacity = dayOpacity;
            c.density = density;
            c.enabled = enabled;
            c.farBias = farBias;
            c.farFadeRange = farFadeRange;
            c.heightOffset = heightOffset;
            c.nearFadeDistance = nearFadeDistance;
            c.nightBoost = nightBoost;
            c.nightOpacity = nightOpacity;
            c.opacity = opacity;
            c.size = size;
            c.viewDistance = viewDistance;
            return c;
        }

        /** Copies the matching global settings into this profile; fields without a global twin keep their defaults. */
        GroundMistBiomeProfile applyGlobal(ExperimentalConfig config) {
            if (config == null) {
                return this;
            }
            density = config.groundMistDensity;
            enabled = config.groundMistEnabled;
            viewDistance = config.groundMistViewDistance;
            return this;
        }

    }

    public static final class LeafBlockColorProfile {
        public int color = 0x59AE30;
        public boolean enabled = false;

        public static LeafBlockColorProfile defaults() {
            return new LeafBlockColorProfile();
        }

        public LeafBlockColorProfile copy() {
            LeafBlockColorProfile c = new LeafBlockColorProfile();
            c.color = color;
            c.enabled = enabled;
            return c;
        }

    }

    public static final class LeafLitterColorProfile {
        public double brightness = 1.0D;
        public boolean enabled = false;
        public double hue = 0.0D;
        public boolean matchSourceColor = true;
        public double saturation = 1.0D;
        public String texture = "";

        public static LeafLitterColorProfile defaults() {
            return new LeafLitterColorProfile();
        }

        public LeafLitterColorProfile copy() {
            LeafLitterColorProfile c = new LeafLitterColorProfile();
            c.brightness = brightness;
            c.enabled = enabled;
            c.hue = hue;
            c.matchSourceColor = matchSourceColor;
            c.saturation = saturation;
            c.texture = texture;
            return c;
        }

        public LeafLitterColorProfile sanitized() {
            LeafLitterColorProfile c = copy();
            c.hue = clamp(c.hue, -180.0D, 180.0D);
            c.saturation = clamp(c.saturation, 0.0D, 2.0D);
            c.brightness = clamp(c.brightness, 0.0D, 2.0D);
            c.texture = sanitizeTexture(c.texture);
            return c;
        }

        /** Blank or null means "the source leaf's own texture" and becomes an empty string; other ids are trimmed and lower-cased. */
        public static String sanitizeTexture(String texture) {
            return texture == null ? "" : texture.trim().toLowerCase(Locale.ROOT);
        }

    }

    public static final class LilyPadLitterBiomeProfile {
        public boolean enabled = true;

        public static LilyPadLitterBiomeProfile defaults() {
            return new LilyPadLitterBiomeProfile();
        }

        public LilyPadLitterBiomeProfile copy() {
            LilyPadLitterBiomeProfile c = new LilyPadLitterBiomeProfile();
            c.enabled = enabled;
            return c;
        }

    }

    public static final class MistBiomeProfile {
        public double caveAirAmount = 1.0D;
        public boolean caveAirEnabled = true;
        public double caveAirHeight = 2.0D;
        public double caveAirSpread = 1.0D;
        public boolean caveEnabled = true;
        public double dayOpacity = 1.0D;
        public double density = 1.0D;
        public double depthDistance = 16.0D;
        public boolean enabled = true;
        public double farBias = 0.0D;
        public double farFadeRange = 16.0D;
        public double nearFadeDistance = 16.0D;
        public double nightBoost = 0.0D;
        public double nightOpacity = 1.0D;
        public double opacity = 1.0D;
        public double size = 1.0D;
        public boolean surfaceEnabled = true;
        public boolean underwaterEnabled = true;
        public double viewDistance = 25.0D;

        public static MistBiomeProfile defaults() {
            return new MistBiomeProfile();
        }

        public MistBiomeProfile copy() {
            MistBiomeProfile c = new MistBiomeProfile();
            c.caveAirAmount = caveAirAmount;
            c.caveAirEnabled = caveAirEnabled;
            c.caveAirHeight = caveAirHeight;
            c.caveAirSpread = caveAirSpread;
            c.caveEnabled = caveEnabled;
            c.dayOpacity = dayOpacity;
            c.density = density;
            c.depthDistance = depthDistance;
            c.enabled = enabled;
            c.farBias = farBias;
            c.farFadeRange = farFadeRange;
            c.nearFadeDistance = nearFadeDistance;
            c.nightBoost = nightBoost;
            c.nightOpacity = nightOpacity;
            c.opacity = opacity;
            c.size = size;
            c.surfaceEnabled = surfaceEnabled;
            c.underwaterEnabled = underwaterEnabled;
            c.viewDistance = viewDistance;
            return c;
        }

        /** Copies the matching global settings into this profile; fields without a global twin keep their defaults. */
        MistBiomeProfile applyGlobal(ExperimentalConfig config) {
            if (config == null) {
                return this;
            }
            density = config.mistDensity;
            depthDistance = config.mistDepthDistance;
            enabled = config.mistEnabled;
            nearFadeDistance = config.mistNearFadeDistance;
            viewDistance = config.mistViewDistance;
            return this;
        }

    }

    public static final class NetherRaysBiomeProfile {
        public double density = 1.0D;
        public boolean enabled = true;
        public double farFadeRange = 16.0D;
        public double nearFadeDistance = 16.0D;
        public double opacity = 1.0D;
        public double size = 1.0D;
        public double viewDistance = 16.0D;

        public static NetherRaysBiomeProfile defaults() {
            return new NetherRaysBiomeProfile();
        }

        public NetherRaysBiomeProfile copy() {
            NetherRaysBiomeProfile c = new NetherRaysBiomeProfile();
            c.density = density;
            c.enabled = enabled;
            c.farFadeRange = farFadeRange;
            c.nearFadeDistance = nearFadeDistance;
            c.opacity = opacity;
            c.size = size;
            c.viewDistance = viewDistance;
            return c;
        }

        /** Copies the matching global settings into this profile; fields without a global twin keep their defaults. */
        NetherRaysBiomeProfile applyGlobal(ExperimentalConfig config) {
            if (config == null) {
                return this;
            }
            density = config.netherRaysDensity;
            enabled = config.netherRaysEnabled;
            viewDistance = config.netherRaysViewDistance;
            return this;
        }

    }

    public static final class PsychedelicRefractionProfile {
        public double afterimageCaptureIntervalSeconds = 1.0D;
        public double afterimageChance = 0.5D;
        public double afterimageColorSplit = 1.0D;
        public double afterimageDurationSeconds = 1.0D;
        public double afterimageEchoCount = 64.0D;
        public boolean afterimageEnabled = true;
        public double afterimageFadeInSeconds = 1.0D;
        public double afterimageFadeOutSeconds = 1.0D;
        public double afterimageIntervalSeconds = 1.0D;
        public double afterimageOffsetPixels = 1.0D;
        public boolean afterimageOverride = false;
        public boolean afterimageSoundEnabled = true;
        public double afterimageSoundPan = 0.0D;
        public double afterimageSoundPitchRandom = 1.0D;
        public double afterimageSoundVolume = 1.0D;
        public double afterimageStrength = 1.0D;
        public double blend = 1.0D;
        public double cameraAnchor = 0.75D;
        public double cameraAnchorY = 0.75D;
        public double detail = 0.75D;
        public double horizontal = 0.75D;
        public double maxDistance = 128.0D;
        public double peripheral = 0.5D;
        public double scale = 82.0D;
        public double speed = 1.0D;
        public double startDistance = 128.0D;
        public double strength = 1.0D;

        public static PsychedelicRefractionProfile defaults() {
            return new PsychedelicRefractionProfile();
        }

        public PsychedelicRefractionProfile copy() {
            PsychedelicRefractionProfile c = new PsychedelicRefractionProfile();
            c.afterimageCaptureIntervalSeconds = afterimageCaptureIntervalSeconds;
            c.afterimageChance = afterimageChance;
            c.afterimageColorSplit = afterimageColorSplit;
            c.afterimageDurationSeconds = afterimageDurationSeconds;
            c.afterimageEchoCount = afterimageEchoCount;
            c.afterimageEnabled = afterimageEnabled;
            c.afterimageFadeInSeconds = afterimageFadeInSeconds;
            c.afterimageFadeOutSeconds = afterimageFadeOutSeconds;
            c.afterimageIntervalSeconds = afterimageIntervalSeconds;
            c.afterimageOffsetPixels = afterimageOffsetPixels;
            c.afterimageOverride = afterimageOverride;
            c.afterimageSoundEnabled = afterimageSoundEnabled;
            c.afterimageSoundPan = afterimageSoundPan;
            c.afterimageSoundPitchRandom = afterimageSoundPitchRandom;
            c.afterimageSoundVolume = afterimageSoundVolume;
            c.afterimageStrength = afterimageStrength;
            c.blend = blend;
            c.cameraAnchor = cameraAnchor;
            c.cameraAnchorY = cameraAnchorY;
            c.detail = detail;
            c.horizontal = horizontal;
            c.maxDistance = maxDistance;
            c.peripheral = peripheral;
            c.scale = scale;
            c.speed = speed;
            c.startDistance = startDistance;
            c.strength = strength;
            return c;
        }

        /** Copies the matching global settings into this profile; fields without a global twin keep their defaults. */
        PsychedelicRefractionProfile applyGlobal(ExperimentalConfig config) {
            if (config == null) {
                return this;
            }
            afterimageCaptureIntervalSeconds = config.psychedelicAfterimageCaptureIntervalSeconds;
            afterimageChance = config.psychedelicAfterimageChance;
            afterimageColorSplit = config.psychedelicAfterimageColorSplit;
            afterimageDurationSeconds = config.psychedelicAfterimageDurationSeconds;
            afterimageEchoCount = config.psychedelicAfterimageEchoCount;
            afterimageEnabled = config.psychedelicAfterimageEnabled;
            afterimageFadeInSeconds = config.psychedelicAfterimageFadeInSeconds;
            afterimageFadeOutSeconds = config.psychedelicAfterimageFadeOutSeconds;
            afterimageIntervalSeconds = config.psychedelicAfterimageIntervalSeconds;
            afterimageOffsetPixels = config.psychedelicAfterimageOffsetPixels;
            afterimageSoundEnabled = config.psychedelicAfterimageSoundEnabled;
            afterimageSoundPan = config.psychedelicAfterimageSoundPan;
            afterimageSoundPitchRandom = config.psychedelicAfterimageSoundPitchRandom;
            afterimageSoundVolume = config.psychedelicAfterimageSoundVolume;
            afterimageStrength = config.psychedelicAfterimageStrength;
            blend = config.psychedelicRefractionBlend;
            cameraAnchor = config.psychedelicRefractionCameraAnchor;
            cameraAnchorY = config.psychedelicRefractionCameraAnchorY;
            detail = config.psychedelicRefractionDetail;
            horizontal = config.psychedelicRefractionHorizontal;
            maxDistance = config.psychedelicRefractionMaxDistance;
            peripheral = config.psychedelicRefractionPeripheral;
            scale = config.psychedelicRefractionScale;
            speed = config.psychedelicRefractionSpeed;
            startDistance = config.psychedelicRefractionStartDistance;
            strength = config.psychedelicRefractionStrength;
            return this;
        }

        public static PsychedelicRefractionProfile fromGlobal(ExperimentalConfig config) {
            return new PsychedelicRefractionProfile().applyGlobal(config);
        }

        public void copyAfterimageFromGlobal(ExperimentalConfig config) {
            PsychedelicRefractionProfile global = fromGlobal(config);
            afterimageCaptureIntervalSeconds = global.afterimageCaptureIntervalSeconds;
            afterimageChance = global.afterimageChance;
            afterimageColorSplit = global.afterimageColorSplit;
            afterimageDurationSeconds = global.afterimageDurationSeconds;
            afterimageEchoCount = global.afterimageEchoCount;
            afterimageEnabled = global.afterimageEnabled;
            afterimageFadeInSeconds = global.afterimageFadeInSeconds;
            afterimageFadeOutSeconds = global.afterimageFadeOutSeconds;
            afterimageIntervalSeconds = global.afterimageIntervalSeconds;
            afterimageOffsetPixels = global.afterimageOffsetPixels;
            afterimageSoundEnabled = global.afterimageSoundEnabled;
            afterimageSoundPan = global.afterimageSoundPan;
            afterimageSoundPitchRandom = global.afterimageSoundPitchRandom;
            afterimageSoundVolume = global.afterimageSoundVolume;
            afterimageStrength = global.afterimageStrength;
        }

    }

    public static final class WorldAmbienceBirdProfile {
        public double density = 1.0D;
        public boolean enabled = true;
        public double size = 1.0D;

        public static WorldAmbienceBirdProfile defaults() {
            return new WorldAmbienceBirdProfile();
        }

        public WorldAmbienceBirdProfile copy() {
            WorldAmbienceBirdProfile c = new WorldAmbienceBirdProfile();
            c.density = density;
            c.enabled = enabled;
            c.size = size;
            return c;
        }

        /** Copies the matching global settings into this profile; fields without a global twin keep their defaults. */
        WorldAmbienceBirdProfile applyGlobal(ExperimentalConfig config) {
            if (config == null) {
                return this;
            }
            density = config.worldAmbienceBirdDensity;
            enabled = config.worldAmbienceBirdsEnabled;
            size = config.worldAmbienceBirdSize;
            return this;
        }

    }

    public static final class WorldAmbienceButterflyProfile {
        public double density = 1.0D;
        public boolean enabled = true;
        public double size = 1.0D;

        public static WorldAmbienceButterflyProfile defaults() {
            return new WorldAmbienceButterflyProfile();
        }

        public WorldAmbienceButterflyProfile copy() {
            WorldAmbienceButterflyProfile c = new WorldAmbienceButterflyProfile();
            c.density = density;
            c.enabled = enabled;
            c.size = size;
            return c;
        }

        /** Copies the matching global settings into this profile; fields without a global twin keep their defaults. */
        WorldAmbienceButterflyProfile applyGlobal(ExperimentalConfig config) {
            if (config == null) {
                return this;
            }
            density = config.worldAmbienceButterflyDensity;
            enabled = config.worldAmbienceButterfliesEnabled;
            return this;
        }

    }

    public static final class WorldAmbienceGooseFlockProfile {
        public boolean enabled = true;

        public static WorldAmbienceGooseFlockProfile defaults() {
            return new WorldAmbienceGooseFlockProfile();
        }

        public WorldAmbienceGooseFlockProfile copy() {
            WorldAmbienceGooseFlockProfile c = new WorldAmbienceGooseFlockProfile();
            c.enabled = enabled;
            return c;
        }

        /** Copies the matching global settings into this profile; fields without a global twin keep their defaults. */
        WorldAmbienceGooseFlockProfile applyGlobal(ExperimentalConfig config) {
            if (config == null) {
                return this;
            }
            enabled = config.worldAmbienceGooseFlocksEnabled;
            return this;
        }

    }

    public static final class WorldAmbiencePollenProfile {
        public double alpha = 1.0D;
        public double burstDurationSeconds = 1.0D;
        public double burstSpeed = 1.0D;
        public double density = 1.0D;
        public double directionDegrees = 0.0D;
        public boolean enabled = true;
        public double fastBurstSeconds = 90.0D;
        public double heightSpread = 1.0D;
        public double randomness = 1.0D;
        public double size = 1.0D;
        public double speed = 1.0D;
        public double variationAmount = 1.0D;
        public double variationSeconds = 1.0D;
        public double waterAlpha = 1.0D;
        public double waterDensity = 1.0D;

        public static WorldAmbiencePollenProfile defaults() {
            return new WorldAmbiencePollenProfile();
        }

        public WorldAmbiencePollenProfile copy() {
            WorldAmbiencePollenProfile c = new WorldAmbiencePollenProfile();
            c.alpha = alpha;
            c.burstDurationSeconds = burstDurationSeconds;
            c.burstSpeed = burstSpeed;
            c.density = density;
            c.directionDegrees = directionDegrees;
            c.enabled = enabled;
            c.fastBurstSeconds = fastBurstSeconds;
            c.heightSpread = heightSpread;
            c.randomness = randomness;
            c.size = size;
            c.speed = speed;
            c.variationAmount = variationAmount;
            c.variationSeconds = variationSeconds;
            c.waterAlpha = waterAlpha;
            c.waterDensity = waterDensity;
            return c;
        }

        /** Copies the matching global settings into this profile; fields without a global twin keep their defaults. */
        WorldAmbiencePollenProfile applyGlobal(ExperimentalConfig config) {
            if (config == null) {
                return this;
            }
            density = config.worldAmbiencePollenDensity;
            enabled = config.worldAmbiencePollenEnabled;
            return this;
        }

    }

    public static final class WorldAmbienceVultureProfile {
        public boolean enabled = true;
        public double frequency = 1.0D;

        public static WorldAmbienceVultureProfile defaults() {
            return new WorldAmbienceVultureProfile();
        }

        public WorldAmbienceVultureProfile copy() {
            WorldAmbienceVultureProfile c = new WorldAmbienceVultureProfile();
            c.enabled = enabled;
            c.frequency = frequency;
            return c;
        }

        /** Copies the matching global settings into this profile; fields without a global twin keep their defaults. */
        WorldAmbienceVultureProfile applyGlobal(ExperimentalConfig config) {
            if (config == null) {
                return this;
            }
            enabled = config.worldAmbienceVulturesEnabled;
            return this;
        }

    }
}

/*
 * Holds every Shine effect setting as one flat object that Gson reads and writes, plus nested
 * profile types for per-biome, per-block and per-event overrides. defaults() starts from the field
 * initialisers and lays a baseline JSON object over them through a Gson round trip. It ends with
 * sanitized(), which itself starts from copy(). The resolve methods look a biome or block id up in
 * a profile map, retry it with the "minecraft:" namespace, and otherwise fall back to a default
 * profile or one filled from the global fields by applyGlobal. Weather layers are blended onto the
 * biome visuals with BiomeVisualProfile.lerp in a fixed order. The falling-leaf source accessors
 * return stored objects, while the other resolve methods return copies or newly built profiles.
 */
package com.quavolin.client.experimental.config;

import com.quavolin.BloomMod;
import com.quavolin.client.config.ShineDefaultBaseline;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
    /**
     * A plain Gson instance with default settings. Fields that hold null are left out when
     * defaults() turns the initial config into a JSON tree.
     */
    private static final Gson GSON = new Gson();
    /** The plain-value fields (numbers, flags, strings), which copy() takes over as they are. */
    private static final List<Field> VALUE_FIELDS = valueFields(ExperimentalConfig.class);

    /**
     * Immutable, so each config copies it into its own ArrayList when its fields are initialised.
     * When blockSideRainBlocks is null, sanitized() restores it from a fresh copy of this list.
     * The ids are written with the "minecraft:" namespace.
     */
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
    /**
     * Seed for fogFxSpecificCaveBiomes. isExplicitFogFxCaveBiome tests that list with exact string
     * equality, so these namespaced, lower-case ids only match callers that pass the same form.
     */
    public static final List<String> DEFAULT_FOG_FX_SPECIFIC_CAVE_BIOMES = List.of(
            "minecraft:deep_dark",
            "minecraft:dripstone_caves",
            "minecraft:lush_caves"
    );
    /**
     * Seed for foliagePixelWindEnabledBlocks. Its leaf ids also appear in
     * DEFAULT_BLOCK_SIDE_RAIN_BLOCKS, but each config holds separate copies, so editing one config
     * list never changes the other list or this constant.
     */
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
    /**
     * Seed for plantContactShadowBlocks. It is public but built with List.of, so callers can read
     * and compare against it, but any attempt to add to it throws UnsupportedOperationException.
     */
    public static final List<String> DEFAULT_PLANT_CONTACT_SHADOW_BLOCKS = List.of(
            "minecraft:short_grass",
            "minecraft:tall_grass",
            "minecraft:fern",
            "minecraft:large_fern",
            "minecraft:dandelion",
            "minecraft:poppy",
            "minecraft:sweet_berry_bush"
    );
    /**
     * Seed for worldShadowBlocks. The entries are plain strings here, and nothing in this class
     * checks that an id names a real entry.
     */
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
    /**
     * Private and read only through isDefaultGroundMistWetBiome, which trims and lower-cases its
     * argument before the contains test, so only the namespaced forms listed here can match.
     * Set.of rejects duplicates, so listing an id twice fails with IllegalArgumentException during
     * static initialisation.
     */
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
    /**
     * An int, so sanitized() never touches it: replaceNonFinite only inspects double and float
     * fields, and nothing in this class bounds int settings.
     */
    public int waterReflectionCaptureResolution = 512;
    public boolean waterReflectionCloudsEnabled = true;
    public double waterReflectionColorSaturation = 1.0D;
    public double waterReflectionContrast = 1.0D;
    /**
     * Like every top-level double, a NaN or infinite value read from JSON is reset by sanitized()
     * to this initialiser. It is not reset to the preset value that defaults() lays over the
     * initialisers.
     */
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
    /**
     * A per-instance ArrayList, so the list can be edited in place. copy() gives the copy its own
     * list. sanitized() turns a null from JSON back into the default entries and drops null items,
     * but an explicitly empty list stays empty.
     */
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
    /**
     * Per-biome override of godRaysSunColor, keyed by biome id and read through
     * resolvedGodRaysSunColor, which retries a bare id with the "minecraft:" prefix and masks the
     * result to 24 bits. It starts empty, and sanitized() drops entries whose key or value is
     * null.
     */
    public Map<String, Integer> godRaysSunBiomeColors = new LinkedHashMap<>();
    /**
     * Used when no biome entry matches. It is kept exactly as written, so a value with alpha bits
     * set stays that way in the field, but resolvedGodRaysSunColor strips those bits.
     */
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
    public double skyVolumetricRaysVolumeDistance = 32.0D;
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
    /**
     * Second step of the fallback chain in resolvedBiomeColorProfile, used for biomes with no
     * biomeColors entry. sanitized() restores it from a fresh instance when JSON sets it to null,
     * so it is never null after sanitizing.
     */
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
    /**
     * Paired with biomeColorNoisePatchMaxSize. sanitized() does not order the two, so a minimum
     * above the maximum is kept as read.
     */
    public double biomeColorNoisePatchMinSize = 1.0D;
    public double biomeColorNoisePatchRoughness = 0.5D;
    public double biomeColorNoisePatchStrength = 1.0D;
    public double biomeColorNoiseStrength = 1.0D;
    public double biomeColorNoiseWaterAmount = 1.0D;
    public boolean biomeColorNoiseWaterEnabled = true;
    public double biomeColorNoiseWaterScaleMultiplier = 1.0D;

    // Biome Visuals
    public double biomeTransitionSpeed = 1.0D;
    /**
     * Per-biome visual profiles looked up by resolvedBiomeProfile, including the namespace retry.
     * A hit is returned as a copy, so a caller that edits the result does not change the stored
     * profile.
     */
    public Map<String, BiomeVisualProfile> biomeVisuals = new LinkedHashMap<>();
    /**
     * Second step of the resolvedBiomeProfile fallback chain. sanitized() restores it from a fresh
     * instance when it is null; if it were still null, resolvedBiomeProfile would build
     * BiomeVisualProfile.defaults().
     */
    public BiomeVisualProfile defaultBiomeVisuals = BiomeVisualProfile.defaults();
    /**
     * A list of boxed Integers. sanitized() drops null items, and copy() copies the list but
     * shares the Integer objects, which are immutable.
     */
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
    public double skyHorizon = 0.55D;
    public double skyIntensity = 0.45D;
    public double skyNight = 0.45D;
    /**
     * Paired with skyNightFallStart, which starts at 12000. The gap of 6000 between the two
     * initialisers is only a starting point, as neither copy() nor sanitized() compares the pair.
     */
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
    /**
     * BiomeVisualProfile has its own nightSkyNoiseBaseColor and nightSkyNoiseAccentColor fields.
     * BiomeVisualProfile.lerp blends those per-profile fields, not this global one.
     */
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
    /**
     * Evaluated at construction as 106 / 255, about 0.4157, so that decimal is what Gson writes
     * out, not the fraction.
     */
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
    /**
     * A null from JSON comes back from sanitized() as the full default list, so a file has to hold
     * an empty array, not null, for the list to stay empty.
     */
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
    /**
     * Per-biome refraction profiles. copy() deep-copies each profile, and sanitized() drops
     * entries with a null key or value. PsychedelicRefractionProfile.fromGlobal builds the profile
     * that the global psychedelicRefraction* fields below describe.
     */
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
    /**
     * Each psychedelicAfterimage* global is copied into the afterimage field of the same name in
     * PsychedelicRefractionProfile, both by applyGlobal and by copyAfterimageFromGlobal.
     */
    public double psychedelicAfterimageChance = 0.5D;
    public double psychedelicAfterimageColorSplit = 0.5D;
    public double psychedelicAfterimageDurationSeconds = 5.05D;
    /**
     * The profile field it feeds, afterimageEchoCount, has its own initialiser of 64.0 while this
     * global starts at 6.0. As a result, fromGlobal(null) and fromGlobal(config) give different
     * values unless the global is changed.
     */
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
    /**
     * Per-biome FogFx overrides read by resolvedFogFxProfile. A stored profile is used whole; the
     * fogFx* globals below reach only biomes without an entry, through defaultFogFxProfile.
     */
    public Map<String, FogFxBiomeProfile> fogFxBiomes = new LinkedHashMap<>();
    public int fogFxBlendMode = 0;
    /**
     * This field and most fogFx* fields below have a FogFxBiomeProfile twin that applyGlobal
     * copies. Others, such as fogFxParticleCap, fogFxBlendMode, the size multipliers and the
     * nether-storm and rain boosts, have no twin and reach no profile.
     */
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
    /**
     * Read by isExplicitFogFxCaveBiome with exact, case-sensitive matching. A null from JSON is
     * restored by sanitized() to the three default ids.
     */
    public List<String> fogFxSpecificCaveBiomes = new ArrayList<>(DEFAULT_FOG_FX_SPECIFIC_CAVE_BIOMES);
    public double fogFxSpreadMistSizeMultiplier = 1.0D;
    public boolean fogFxSurfaceAirEnabled = true;
    public boolean fogFxSurfaceEnabled = true;
    public double fogFxViewDistance = 25.0D;

    // Mist
    public double mistAnimationSpeed = 1.0D;
    public int mistBlendMode = 2;
    /**
     * Copied into MistBiomeProfile.density by applyGlobal, together with mistDepthDistance,
     * mistEnabled, mistNearFadeDistance and mistViewDistance. resolvedMistProfile always builds
     * from these globals, whatever the biome.
     */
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
    /**
     * One of three globals, with groundMistEnabled and groundMistViewDistance, that applyGlobal
     * puts into GroundMistBiomeProfile; the profile's other fields keep their initialisers.
     */
    public double groundMistDensity = 1.0D;
    public double groundMistDrift = 0.0D;
    public boolean groundMistEnabled = false;
    public double groundMistInteractionRecoverySeconds = 4.0D;
    public double groundMistInteractionRemoval = 0.9D;
    /**
     * Paired with groundMistMinLifetimeSeconds (8 by default). Neither copy() nor sanitized()
     * keeps the maximum above the minimum.
     */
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
    /**
     * Feeds DesertDustBiomeProfile.density. With desertDustEnabled, desertDustNightBoost and
     * desertDustViewDistance, it is one of the four desert-dust globals that applyGlobal uses.
     */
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
    /**
     * Copied into the desert dust profile's viewDistance. Its initialiser matches that profile
     * field's own initialiser of 16, so an untouched config and a bare profile agree.
     */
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
    /**
     * The maximum lifetime starts at 3.6 against a 1.2 minimum. Only the initialisers keep that
     * order, because sanitized() replaces only non-finite values.
     */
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
    /**
     * Maximum and minimum burst sizes are separate ints (24 and 16 by default). Ints are never
     * checked by sanitized(), so their order depends on what the file holds.
     */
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
    /**
     * Built with fromGlobal(null, 0.5), which skips applyGlobal. The initial source profiles
     * therefore hold the profile initialisers, not this instance's fallingLeaves* globals.
     * sanitized() restores the same kind of profile when the field is null.
     */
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
    /**
     * One of nine fallingLeaves* globals that applyGlobal copies into a source profile. It reaches
     * a source only when fallingLeafSourceProfile builds a fallback or
     * fallingLeafSourceProfileForEdit creates one, not through the stored initial profiles.
     */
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
    /**
     * applyGlobal copies it, but fromGlobal overwrites worldStyleChance with its own argument
     * afterwards, and every call in this class passes 0.5.
     */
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
    /**
     * An int count stored apart from the six numbered ghost groups above. This class does not link
     * the count to how many groups exist.
     */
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
    /**
     * Copied into WorldAmbiencePollenProfile.enabled, and worldAmbiencePollenDensity into its
     * density. Those are the only two pollen globals any pollen profile built here takes.
     */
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
    /**
     * Fills WorldAmbienceBirdProfile.density for biomes without a worldAmbienceBirdBiomes entry.
     * With worldAmbienceBirdsEnabled and worldAmbienceBirdSize, it is one of the three globals
     * that profile takes.
     */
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
    /**
     * The maximum and minimum vulture intervals both start at 450, so by default the range has
     * zero width.
     */
    public double worldAmbienceVultureMaxSeconds = 450.0D;
    public double worldAmbienceVultureMinDistance = 16.0D;
    public double worldAmbienceVultureMinSeconds = 450.0D;
    public double worldAmbienceVultureOrbitCircles = 1.0D;
    public double worldAmbienceVultureOrbitRadius = 16.0D;
    public double worldAmbienceVultureOrbitSpeed = 0.39D;
    public double worldAmbienceVultureRenderDistance = 140.0D;
    /**
     * Copied into the vulture profile, then ANDed with a "desert" test on the biome id in
     * resolvedWorldAmbienceVultureProfile. True here therefore leaves the profile enabled only in
     * biomes whose id contains that word.
     */
    public boolean worldAmbienceVulturesEnabled = false;
    public double worldAmbienceVultureSize = 1.0D;
    public double worldAmbienceVultureSpawnRange = 16.0D;
    public double worldAmbienceVultureSquishSeconds = 1.0D;

    // Butterflies
    public boolean worldAmbienceButterfliesEnabled = false;
    public int worldAmbienceButterflyCap = 128;
    /**
     * Feeds WorldAmbienceButterflyProfile.density. The only other butterfly global that reaches
     * that profile is worldAmbienceButterfliesEnabled.
     */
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
    /**
     * Maximum and minimum flock counts are plain ints (12 and 8 by default). sanitized() does not
     * check them, so they keep whatever order the file gives them.
     */
    public int worldAmbienceGooseFlockMaxCount = 12;
    public double worldAmbienceGooseFlockMaxSeconds = 1350.0D;
    public int worldAmbienceGooseFlockMinCount = 8;
    public double worldAmbienceGooseFlockMinSeconds = 900.0D;
    public double worldAmbienceGooseFlockRouteDistance = 180.0D;
    /**
     * The only goose global copied into WorldAmbienceGooseFlockProfile, whose single field is this
     * flag.
     */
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
    /**
     * Fallback for resolvedNetherLavaDustColor when netherLavaDustBiomeColors has no entry for the
     * biome. The result is masked to 24 bits, so -1 resolves to 0xFFFFFF.
     */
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
    /**
     * Per-biome NetherRaysBiomeProfile overrides. A biome without one gets a profile whose
     * density, enabled flag and viewDistance come from the netherRays* globals below, while its
     * other fields keep their initialisers.
     */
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
    /**
     * Keyed by leaf block id, not by biome: resolvedLeafLitterColorProfile passes the leaf block
     * id to lookup, so a bare "oak_leaves" also finds a "minecraft:oak_leaves" entry.
     */
    public Map<String, LeafLitterColorProfile> leafLitterLeaves = new LinkedHashMap<>();
    public boolean leafLitterLoopVariationEnabled = true;
    public double leafLitterLoopVariationFadeSeconds = 2.5D;
    /**
     * The minimum and maximum loop-variation durations both start at 15, and the intervals below
     * both start at 30. Nothing here orders the pairs.
     */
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
    /**
     * Every FlowerLitterBiomeProfile field has a flowerLitter* twin in this section, so the
     * default flower profile is built entirely from these globals.
     */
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
    /**
     * The duckweed, algae fleck and lava plate maps all hold LilyPadLitterBiomeProfile, which has
     * only an enabled flag, so no per-biome copy of this number or its neighbours exists.
     */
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
    public double reactiveWaterTrailerSplashMinFallSpeed = 0.02D;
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
    public boolean blockSideRainLightRain = true;
    /**
     * Paired with blockSideRainMinSpeed. Both are doubles, and sanitized() resets only non-finite
     * values, not their order.
     */
    public double blockSideRainMaxSpeed = 0.065D;
    public double blockSideRainMinSpeed = 0.018D;
    public double blockSideRainOpacityMultiplier = 1.0D;
    public int blockSideRainParticleCap = 750;
    public double blockSideRainRange = 18.0D;
    public double blockSideRainSizeMultiplier = 1.0D;
    public boolean blockSideRainStandardWeather = true;

    // Custom Rain
    public double customRainDensity = 1.0D;
    /**
     * Copied into CustomRainProfile.particleCap by applyGlobal, together with customRainDensity,
     * the spawn range, the three surface-splash fields and rainType.
     */
    public int customRainParticleCap = 2528;
    public double customRainSpawnRange = 16.0D;
    public double customRainStormDensity = 1.0D;
    public int customRainSurfaceSplashCap = 64;
    public double customRainSurfaceSplashDensity = 1.0D;
    public double customRainSurfaceSplashRange = 16.0D;
    /**
     * Stays null after sanitized(). CustomRainProfile.fromNormal(config, true) derives a thunder
     * profile from the globals, and CustomRainProfile.thunderDefaults() gives a fixed one.
     */
    public CustomRainProfile customRainThunderProfile = null;
    /**
     * Copied into CustomRainProfile.rainType. When two rain profiles are blended the int is
     * rounded, so halfway between types 0 and 1 the result is 1.
     */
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
    /**
     * Read by lightRainEnabledInBiome with exact keys and no namespace retry. Only a stored false
     * turns a biome off; a biome missing from the map counts as enabled.
     */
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
    /**
     * Maximum and minimum bounce droplets both start at 2, and as ints they are never checked by
     * sanitized().
     */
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
    /**
     * Gates the light-rain layer in the weather overload of resolvedBiomeProfile. Unlike the rain
     * layer, that layer also checks lightRainEnabledInBiome, and it is derived from the base
     * profile when no light-rain profile is stored.
     */
    public boolean lightRainBiomeVisualsEnabled = false;

    // Rain Puddles
    public double rainPuddleAfterRainDensity = 1.0D;
    public double rainPuddleAfterRainSpawnSeconds = 1.0D;
    public double rainPuddleDensity = 1.0D;
    public double rainPuddleFadeInSeconds = 1.0D;
    public double rainPuddleFadeOutSeconds = 1.0D;
    /**
     * Paired with rainPuddleMinLifetimeSeconds (70 by default). The pair is only as ordered as the
     * file or the initialisers make it.
     */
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
    /**
     * Per-biome colours read by resolvedNetherStormFireDustColor with the namespace retry; a miss
     * falls back to netherStormFireDustColor. sanitized() drops null keys and values.
     */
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
    /**
     * The maximum storm spacing starts at 900 against a 360 minimum. sanitized() keeps these only
     * finite, not ordered.
     */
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
    /**
     * Null by default and left null by sanitized(). With no rainBiomeVisuals entry either,
     * weatherProfile returns null and resolvedBiomeProfile skips the rain blend entirely.
     */
    public BiomeVisualProfile defaultRainBiomeVisuals = null;
    /**
     * Same rule for thunder: null here plus no thunderBiomeVisuals entry means the thunder layer
     * is skipped.
     */
    public BiomeVisualProfile defaultThunderBiomeVisuals = null;
    /**
     * Multiplied by the rain level after both are clamped to 0..1. Example: a blend of 0.5 and a
     * level of 0.8 give a lerp weight of 0.4.
     */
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
    /**
     * Master gate for the rain layer in the weather overload of resolvedBiomeProfile. When false,
     * rainBiomeVisuals and defaultRainBiomeVisuals are looked up but not blended.
     */
    public boolean rainBiomeVisualsEnabled = false;

    // Thunder Biome Visuals
    public Map<String, BiomeVisualProfile> thunderBiomeVisuals = new LinkedHashMap<>();
    /**
     * Gate for the thunder layer, which is blended after rain and light rain, so it starts from a
     * profile that may already carry them.
     */
    public boolean thunderBiomeVisualsEnabled = false;

    // Nether-Storm Biome Visuals
    public Map<String, BiomeVisualProfile> netherStormBiomeVisuals = new LinkedHashMap<>();
    /**
     * Gate for the nether-storm layer, the last layer blended, with netherStormBiomeVisualBlend
     * times the storm level as its weight.
     */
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
    /**
     * Starts empty. A null from JSON also becomes an empty list, because that is what the fresh
     * fallback instance holds.
     */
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
    public int adaptivePaletteColors = 32;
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
    /**
     * Becomes ColorGradeProfile.enabled when defaultColorGrade is null. fromLegacy reads this flag
     * along with saturation, vibrance, contrast, warmth, lift and gain.
     */
    public boolean colorGradingEnabled = false;
    /**
     * A legacy scalar. fromLegacy sanitizes the grade it builds, so a value of 2.0 here gives a
     * grade contrast of 1.5, while this field itself keeps 2.0.
     */
    public double contrast = 1.0D;
    /**
     * Null selects the legacy path in resolvedDefaultColorGrade. A stored grade is returned as a
     * plain copy, without passing through ColorGradeProfile.sanitized().
     */
    public ColorGradeProfile defaultColorGrade = null;
    /**
     * fromLegacy does not read the per-dimension saturation and warmth fields; only the general
     * saturation and warmth go into the legacy grade.
     */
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
    /**
     * Feeds ColorGradeProfile.temperature in fromLegacy and is clamped there to -1..1.
     */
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
        // Field initialisers only. If anything below fails, this instance is what gets sanitized
        // and returned.
        ExperimentalConfig config = new ExperimentalConfig();
        try {
            // The baseline may be null or empty, in which case the initialisers are used as they
            // are.
            JsonObject baseline = ShineDefaultBaseline.experimentalSettings();
            if (baseline != null && !baseline.entrySet().isEmpty()) {
                // Turning the initialised config into a tree gives every non-null field a key, so
                // keys the baseline leaves out carry the initialiser values through the round
                // trip.
                JsonObject merged = GSON.toJsonTree(config).getAsJsonObject();
                // Replacement happens only at the top level: a baseline entry for a nested profile
                // or map replaces the whole value and is not merged field by field with the
                // initialiser.
                for (Map.Entry<String, com.google.gson.JsonElement> entry : baseline.entrySet()) {
                    merged.add(entry.getKey(), entry.getValue());
                }
                // Reading the merged tree back applies the preset. A type mismatch anywhere in it
                // throws, and the catch below then discards the whole baseline, not only the bad
                // key.
                ExperimentalConfig loaded = GSON.fromJson(merged, ExperimentalConfig.class);
                // A null result leaves the initialiser instance in place.
                if (loaded != null) {
                    config = loaded;
                }
            }
        } catch (Exception exception) {
            // Logged rather than thrown, so defaults() always returns a usable config.
            BloomMod.LOGGER.error("Failed to read Shine effects defaults from the canonical Shine Default baseline.", exception);
        }
        // Runs on the fallback path too, so the result never has null collections or non-finite
        // top-level doubles and is separate from the working instance.
        return config.sanitized();
    }

    /**
     * Safe for null. It trims and lower-cases before the lookup, so " Minecraft:Swamp " matches,
     * but a bare "swamp" does not, because no namespace is added.
     */
    public static boolean isDefaultGroundMistWetBiome(String biomeId) {
        return biomeId != null && DEFAULT_GROUND_MIST_WET_BIOMES.contains(biomeId.trim().toLowerCase(Locale.ROOT));
    }

    /** Deep copy: lists, maps and profiles are new objects. */
    public ExperimentalConfig copy() {
        // Starts from a fresh instance, so any list, map or profile field not reassigned below
        // would keep its initialiser instead of this object's value. A new field of such a type
        // needs its own line here.
        ExperimentalConfig c = new ExperimentalConfig();
        // Copies numbers, flags and strings in one reflective pass. Strings are shared, which is
        // harmless since they are immutable.
        copyValues(this, c, VALUE_FIELDS);
        // copyProfileMap copies each profile and keeps null values; sanitized() removes those
        // later.
        c.algaeFlecksBiomes = copyProfileMap(this.algaeFlecksBiomes, LilyPadLitterBiomeProfile::copy);
        c.biomeColorGrades = copyProfileMap(this.biomeColorGrades, ColorGradeProfile::copy);
        c.biomeColors = copyProfileMap(this.biomeColors, BiomeColorProfile::copy);
        c.biomeVisuals = copyProfileMap(this.biomeVisuals, BiomeVisualProfile::copy);
        c.blockMotionBlocks = copyProfileMap(this.blockMotionBlocks, BlockMotionProfile::copy);
        // List items are ids or boxed numbers, so a new ArrayList is enough to make the copy
        // independent. A null list stays null for sanitized() to repair.
        c.blockSideRainBlocks = this.blockSideRainBlocks == null ? null : new ArrayList<>(this.blockSideRainBlocks);
        // CameraShakeSettings.copy also copies its four event profiles.
        c.cameraShake = this.cameraShake == null ? null : this.cameraShake.copy();
        c.chromaticRefractionBiomeIds = this.chromaticRefractionBiomeIds == null ? null : new ArrayList<>(this.chromaticRefractionBiomeIds);
        c.coldRefractionBiomeIds = this.coldRefractionBiomeIds == null ? null : new ArrayList<>(this.coldRefractionBiomeIds);
        c.customRainThunderProfile = this.customRainThunderProfile == null ? null : this.customRainThunderProfile.copy();
        c.defaultBiomeColors = this.defaultBiomeColors == null ? null : this.defaultBiomeColors.copy();
        c.defaultBiomeVisuals = this.defaultBiomeVisuals == null ? null : this.defaultBiomeVisuals.copy();
        c.defaultColorGrade = this.defaultColorGrade == null ? null : this.defaultColorGrade.copy();
        c.defaultLightRainBiomeVisuals = this.defaultLightRainBiomeVisuals == null ? null : this.defaultLightRainBiomeVisuals.copy();
        c.defaultNetherStormBiomeVisuals = this.defaultNetherStormBiomeVisuals == null ? null : this.defaultNetherStormBiomeVisuals.copy();
        c.defaultRainBiomeVisuals = this.defaultRainBiomeVisuals == null ? null : this.defaultRainBiomeVisuals.copy();
        c.defaultThunderBiomeVisuals = this.defaultThunderBiomeVisuals == null ? null : this.defaultThunderBiomeVisuals.copy();
        c.duckweedLitterBiomes = copyProfileMap(this.duckweedLitterBiomes, LilyPadLitterBiomeProfile::copy);
        c.fallingLeavesCherrySource = this.fallingLeavesCherrySource == null ? null : this.fallingLeavesCherrySource.copy();
        c.fallingLeavesChorusSource = this.fallingLeavesChorusSource == null ? null : this.fallingLeavesChorusSource.copy();
        c.fallingLeavesGenericSource = this.fallingLeavesGenericSource == null ? null : this.fallingLeavesGenericSource.copy();
        c.fallingLeavesPaleOakSource = this.fallingLeavesPaleOakSource == null ? null : this.fallingLeavesPaleOakSource.copy();
        c.fallingLeavesTintedSource = this.fallingLeavesTintedSource == null ? null : this.fallingLeavesTintedSource.copy();
        c.flowerLitterBiomes = copyProfileMap(this.flowerLitterBiomes, FlowerLitterBiomeProfile::copy);
        c.fogFxBiomes = copyProfileMap(this.fogFxBiomes, FogFxBiomeProfile::copy);
        c.fogFxSpecificCaveBiomes = this.fogFxSpecificCaveBiomes == null ? null : new ArrayList<>(this.fogFxSpecificCaveBiomes);
        c.foliagePixelWindEnabledBlocks = this.foliagePixelWindEnabledBlocks == null ? null : new ArrayList<>(this.foliagePixelWindEnabledBlocks);
        // The values are immutable Integers, so a plain map copy is deep enough; the Boolean maps
        // below rely on the same reasoning.
        c.godRaysSunBiomeColors = copyMap(this.godRaysSunBiomeColors);
        c.heatHazeBiomeIds = this.heatHazeBiomeIds == null ? null : new ArrayList<>(this.heatHazeBiomeIds);
        c.lavaPlateBiomes = copyProfileMap(this.lavaPlateBiomes, LilyPadLitterBiomeProfile::copy);
        c.layeredAtmosphereBiomeIds = this.layeredAtmosphereBiomeIds == null ? null : new ArrayList<>(this.layeredAtmosphereBiomeIds);
        c.leafBlockColors = copyProfileMap(this.leafBlockColors, LeafBlockColorProfile::copy);
        c.leafLitterLeaves = copyProfileMap(this.leafLitterLeaves, LeafLitterColorProfile::copy);
        c.lightRainBiomeEnabled = copyMap(this.lightRainBiomeEnabled);
        c.lightRainBiomeVisuals = copyProfileMap(this.lightRainBiomeVisuals, BiomeVisualProfile::copy);
        c.lilyPadLitterBiomes = copyProfileMap(this.lilyPadLitterBiomes, LilyPadLitterBiomeProfile::copy);
        c.netherLavaDustBiomeColors = copyMap(this.netherLavaDustBiomeColors);
        c.netherRaysBiomes = copyProfileMap(this.netherRaysBiomes, NetherRaysBiomeProfile::copy);
        c.netherStormBiomeVisuals = copyProfileMap(this.netherStormBiomeVisuals, BiomeVisualProfile::copy);
        c.netherStormFireDustBiomeColors = copyMap(this.netherStormFireDustBiomeColors);
        c.plantContactShadowBlocks = this.plantContactShadowBlocks == null ? null : new ArrayList<>(this.plantContactShadowBlocks);
        c.psychedelicRefractionBiomeIds = this.psychedelicRefractionBiomeIds == null ? null : new ArrayList<>(this.psychedelicRefractionBiomeIds);
        c.psychedelicRefractionBiomes = copyProfileMap(this.psychedelicRefractionBiomes, PsychedelicRefractionProfile::copy);
        c.rainBiomeVisuals = copyProfileMap(this.rainBiomeVisuals, BiomeVisualProfile::copy);
        c.rainbowBiomes = this.rainbowBiomes == null ? null : new ArrayList<>(this.rainbowBiomes);
        c.surfaceImprintCustomBlocks = this.surfaceImprintCustomBlocks == null ? null : new ArrayList<>(this.surfaceImprintCustomBlocks);
        c.thunderBiomeVisuals = copyProfileMap(this.thunderBiomeVisuals, BiomeVisualProfile::copy);
        c.weatherPassiveSnowBiomeIds = this.weatherPassiveSnowBiomeIds == null ? null : new ArrayList<>(this.weatherPassiveSnowBiomeIds);
        c.worldAmbienceBirdBiomes = copyProfileMap(this.worldAmbienceBirdBiomes, WorldAmbienceBirdProfile::copy);
        c.worldColorPickerSavedColors = this.worldColorPickerSavedColors == null ? null : new ArrayList<>(this.worldColorPickerSavedColors);
        c.worldShadowBlocks = this.worldShadowBlocks == null ? null : new ArrayList<>(this.worldShadowBlocks);
        // The copy is not sanitized; nulls and non-finite numbers come across unchanged.
        return c;
    }

    /**
     * A copy with missing collections and profiles restored and non-finite numbers replaced by
     * their defaults. Null map entries and list items are dropped. Profiles whose null has a
     * meaning (no weather profile, no custom grade, no thunder rain profile) stay null.
     */
    public ExperimentalConfig sanitized() {
        // Works on a copy, so this instance is left as it was.
        ExperimentalConfig c = copy();
        // A plain new instance supplies the fallback values, so repairs use the field initialisers
        // rather than the preset applied by defaults().
        ExperimentalConfig d = new ExperimentalConfig();
        // Checks only top-level doubles and floats; numbers inside profiles are not checked, and
        // nothing is clamped here. Example: a cloudOpacity of NaN becomes 1.0, while 1e9 stays.
        replaceNonFinite(c, d, VALUE_FIELDS);
        // A missing map becomes empty rather than default-filled, matching the empty initialisers
        // the maps here have.
        if (c.algaeFlecksBiomes == null) c.algaeFlecksBiomes = new LinkedHashMap<>();
        // Entries with a null key or null value, such as those read from JSON nulls, are dropped,
        // so code iterating the map sees only usable entries.
        c.algaeFlecksBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.biomeColorGrades == null) c.biomeColorGrades = new LinkedHashMap<>();
        c.biomeColorGrades.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.biomeColors == null) c.biomeColors = new LinkedHashMap<>();
        c.biomeColors.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.biomeVisuals == null) c.biomeVisuals = new LinkedHashMap<>();
        c.biomeVisuals.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.blockMotionBlocks == null) c.blockMotionBlocks = new LinkedHashMap<>();
        c.blockMotionBlocks.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        // A missing list gets the default entries through a fresh copy of d's list, but an empty
        // list from the file stays empty.
        if (c.blockSideRainBlocks == null) c.blockSideRainBlocks = new ArrayList<>(d.blockSideRainBlocks);
        // Null items are removed in place. This needs a mutable list, which holds here because
        // copy() or the line above produced an ArrayList.
        c.blockSideRainBlocks.removeIf(java.util.Objects::isNull);
        // d is thrown away afterwards, so handing over its newly built profile shares nothing with
        // any other config.
        if (c.cameraShake == null) c.cameraShake = d.cameraShake;
        if (c.chromaticRefractionBiomeIds == null) c.chromaticRefractionBiomeIds = new ArrayList<>(d.chromaticRefractionBiomeIds);
        c.chromaticRefractionBiomeIds.removeIf(java.util.Objects::isNull);
        if (c.coldRefractionBiomeIds == null) c.coldRefractionBiomeIds = new ArrayList<>(d.coldRefractionBiomeIds);
        c.coldRefractionBiomeIds.removeIf(java.util.Objects::isNull);
        // Restored profiles are plain initialiser instances. The values inside a non-null profile
        // are not checked either way.
        if (c.defaultBiomeColors == null) c.defaultBiomeColors = d.defaultBiomeColors;
        if (c.defaultBiomeVisuals == null) c.defaultBiomeVisuals = d.defaultBiomeVisuals;
        if (c.duckweedLitterBiomes == null) c.duckweedLitterBiomes = new LinkedHashMap<>();
        c.duckweedLitterBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        // Each falling-leaf source is restored to the profile built by fromGlobal(null, 0.5),
        // which ignores the global falling-leaf fields.
        if (c.fallingLeavesCherrySource == null) c.fallingLeavesCherrySource = d.fallingLeavesCherrySource;
        if (c.fallingLeavesChorusSource == null) c.fallingLeavesChorusSource = d.fallingLeavesChorusSource;
        if (c.fallingLeavesGenericSource == null) c.fallingLeavesGenericSource = d.fallingLeavesGenericSource;
        if (c.fallingLeavesPaleOakSource == null) c.fallingLeavesPaleOakSource = d.fallingLeavesPaleOakSource;
        if (c.fallingLeavesTintedSource == null) c.fallingLeavesTintedSource = d.fallingLeavesTintedSource;
        if (c.flowerLitterBiomes == null) c.flowerLitterBiomes = new LinkedHashMap<>();
        c.flowerLitterBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.fogFxBiomes == null) c.fogFxBiomes = new LinkedHashMap<>();
        c.fogFxBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.fogFxSpecificCaveBiomes == null) c.fogFxSpecificCaveBiomes = new ArrayList<>(d.fogFxSpecificCaveBiomes);
        c.fogFxSpecificCaveBiomes.removeIf(java.util.Objects::isNull);
        if (c.foliagePixelWindEnabledBlocks == null) c.foliagePixelWindEnabledBlocks = new ArrayList<>(d.foliagePixelWindEnabledBlocks);
        c.foliagePixelWindEnabledBlocks.removeIf(java.util.Objects::isNull);
        // The Integer-valued colour maps are cleaned the same way as the profile maps, and no
        // colour masking happens here.
        if (c.godRaysSunBiomeColors == null) c.godRaysSunBiomeColors = new LinkedHashMap<>();
        c.godRaysSunBiomeColors.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.heatHazeBiomeIds == null) c.heatHazeBiomeIds = new ArrayList<>(d.heatHazeBiomeIds);
        c.heatHazeBiomeIds.removeIf(java.util.Objects::isNull);
        if (c.lavaPlateBiomes == null) c.lavaPlateBiomes = new LinkedHashMap<>();
        c.lavaPlateBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.layeredAtmosphereBiomeIds == null) c.layeredAtmosphereBiomeIds = new ArrayList<>(d.layeredAtmosphereBiomeIds);
        c.layeredAtmosphereBiomeIds.removeIf(java.util.Objects::isNull);
        if (c.leafBlockColors == null) c.leafBlockColors = new LinkedHashMap<>();
        c.leafBlockColors.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.leafLitterLeaves == null) c.leafLitterLeaves = new LinkedHashMap<>();
        c.leafLitterLeaves.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.lightRainBiomeEnabled == null) c.lightRainBiomeEnabled = new LinkedHashMap<>();
        c.lightRainBiomeEnabled.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.lightRainBiomeVisuals == null) c.lightRainBiomeVisuals = new LinkedHashMap<>();
        c.lightRainBiomeVisuals.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.lilyPadLitterBiomes == null) c.lilyPadLitterBiomes = new LinkedHashMap<>();
        c.lilyPadLitterBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.netherLavaDustBiomeColors == null) c.netherLavaDustBiomeColors = new LinkedHashMap<>();
        c.netherLavaDustBiomeColors.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.netherRaysBiomes == null) c.netherRaysBiomes = new LinkedHashMap<>();
        c.netherRaysBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.netherStormBiomeVisuals == null) c.netherStormBiomeVisuals = new LinkedHashMap<>();
        c.netherStormBiomeVisuals.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.netherStormFireDustBiomeColors == null) c.netherStormFireDustBiomeColors = new LinkedHashMap<>();
        c.netherStormFireDustBiomeColors.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.plantContactShadowBlocks == null) c.plantContactShadowBlocks = new ArrayList<>(d.plantContactShadowBlocks);
        c.plantContactShadowBlocks.removeIf(java.util.Objects::isNull);
        if (c.psychedelicRefractionBiomeIds == null) c.psychedelicRefractionBiomeIds = new ArrayList<>(d.psychedelicRefractionBiomeIds);
        c.psychedelicRefractionBiomeIds.removeIf(java.util.Objects::isNull);
        if (c.psychedelicRefractionBiomes == null) c.psychedelicRefractionBiomes = new LinkedHashMap<>();
        c.psychedelicRefractionBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.rainBiomeVisuals == null) c.rainBiomeVisuals = new LinkedHashMap<>();
        c.rainBiomeVisuals.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.rainbowBiomes == null) c.rainbowBiomes = new ArrayList<>(d.rainbowBiomes);
        c.rainbowBiomes.removeIf(java.util.Objects::isNull);
        if (c.surfaceImprintCustomBlocks == null) c.surfaceImprintCustomBlocks = new ArrayList<>(d.surfaceImprintCustomBlocks);
        c.surfaceImprintCustomBlocks.removeIf(java.util.Objects::isNull);
        if (c.thunderBiomeVisuals == null) c.thunderBiomeVisuals = new LinkedHashMap<>();
        c.thunderBiomeVisuals.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        if (c.weatherPassiveSnowBiomeIds == null) c.weatherPassiveSnowBiomeIds = new ArrayList<>(d.weatherPassiveSnowBiomeIds);
        c.weatherPassiveSnowBiomeIds.removeIf(java.util.Objects::isNull);
        if (c.worldAmbienceBirdBiomes == null) c.worldAmbienceBirdBiomes = new LinkedHashMap<>();
        c.worldAmbienceBirdBiomes.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        // The fallback instance starts with an empty list, so a null from JSON just becomes empty.
        if (c.worldColorPickerSavedColors == null) c.worldColorPickerSavedColors = new ArrayList<>(d.worldColorPickerSavedColors);
        c.worldColorPickerSavedColors.removeIf(java.util.Objects::isNull);
        if (c.worldShadowBlocks == null) c.worldShadowBlocks = new ArrayList<>(d.worldShadowBlocks);
        c.worldShadowBlocks.removeIf(java.util.Objects::isNull);
        // The returned object is new; the caller decides whether it replaces the original.
        return c;
    }

    /**
     * Copies the light-rain settings, and nothing else, from source. Working from source.copy()
     * means this config never shares a map or profile object with source.
     */
    public void copyLightRainFrom(ExperimentalConfig source) {
        // A null source leaves this config unchanged.
        if (source == null) {
            return;
        }
        ExperimentalConfig from = source.copy();
        // Already a fresh copy made by source.copy(), so it is taken over as it is.
        this.defaultLightRainBiomeVisuals = from.defaultLightRainBiomeVisuals;
        this.lightRainAngle = from.lightRainAngle;
        // Copied again from the already-copied source, so the resulting map belongs to this config
        // alone.
        this.lightRainBiomeEnabled = copyMap(from.lightRainBiomeEnabled);
        this.lightRainBiomeVisualBlend = from.lightRainBiomeVisualBlend;
        this.lightRainBiomeVisuals = copyProfileMap(from.lightRainBiomeVisuals, BiomeVisualProfile::copy);
        // This flag sits in its own section but drives the light-rain visual layer, so it is
        // carried over with the rest.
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

    /**
     * Example: with the map {"minecraft:plains": false}, "minecraft:plains" gives false but
     * "plains" gives true, because no namespace retry happens here. A null biome gives true.
     */
    public boolean lightRainEnabledInBiome(String biomeId) {
        Boolean enabled = biomeId == null || lightRainBiomeEnabled == null ? null : lightRainBiomeEnabled.get(biomeId);
        return enabled == null || enabled;
    }

    /**
     * An exact, case-sensitive match against the list; a null id or null list gives false.
     */
    public boolean isExplicitFogFxCaveBiome(String biomeId) {
        return biomeId != null && fogFxSpecificCaveBiomes != null && fogFxSpecificCaveBiomes.contains(biomeId);
    }

    /**
     * Accepts every biome, null included; biomeId is not read.
     */
    public boolean skyVolumetricRaysAllowBiome(String biomeId) {
        return true;
    }

    /**
     * Fallback chain: an exact or namespaced map entry, then defaultBiomeColors, then a fresh
     * default profile. The result is always a new object, so callers may change it freely.
     */
    public BiomeColorProfile resolvedBiomeColorProfile(String biomeId) {
        BiomeColorProfile profile = lookup(biomeColors, biomeId);
        if (profile == null) {
            profile = defaultBiomeColors;
        }
        return profile == null ? BiomeColorProfile.defaults() : profile.copy();
    }

    /**
     * Same chain for visuals, ending in BiomeVisualProfile.defaults(); the copy keeps callers from
     * changing the stored profiles.
     */
    public BiomeVisualProfile resolvedBiomeProfile(String biomeId) {
        BiomeVisualProfile profile = lookup(biomeVisuals, biomeId);
        if (profile == null) {
            profile = defaultBiomeVisuals;
        }
        return profile == null ? BiomeVisualProfile.defaults() : profile.copy();
    }

    /** The biome profile with the weather layers blended in, in the order rain, light rain, thunder, nether storm. */
    public BiomeVisualProfile resolvedBiomeProfile(String biomeId, float rainLevel, float lightRainLevel, float thunderLevel, float netherStormLevel) {
        // Starts from the biome's own visuals, already a copy, then blends each enabled weather
        // layer in turn. Each lerp result feeds the next, so thunder blends onto a profile that
        // may already carry rain.
        BiomeVisualProfile profile = resolvedBiomeProfile(biomeId);
        // Looked up before the enabled check. Null means there is neither a per-biome nor a
        // default rain profile, and the layer is skipped.
        BiomeVisualProfile rain = weatherProfile(rainBiomeVisuals, biomeId, defaultRainBiomeVisuals);
        // A level of 0 or NaN skips the layer. Example: a blend of 1.0 and a rainLevel of 0.3 give
        // t = 0.3, so colours move 30% toward rain while flags still come from the base, since
        // they switch only at t ≥ 0.5.
        if (rainBiomeVisualsEnabled && rainLevel > 0.0F && rain != null) {
            profile = BiomeVisualProfile.lerp(profile, rain, clamp01(rainBiomeVisualBlend) * clamp01(rainLevel));
        }
        // Light rain also honours the per-biome switch in lightRainBiomeEnabled.
        if (lightRainBiomeVisualsEnabled && lightRainLevel > 0.0F && lightRainEnabledInBiome(biomeId)) {
            BiomeVisualProfile lightRain = weatherProfile(lightRainBiomeVisuals, biomeId, defaultLightRainBiomeVisuals);
            // With nothing stored, the light-rain target is derived from the current profile,
            // which already includes any rain blend.
            if (lightRain == null) {
                lightRain = BiomeVisualProfile.lightRainDefaults(profile);
            }
            profile = BiomeVisualProfile.lerp(profile, lightRain, clamp01(lightRainBiomeVisualBlend) * clamp01(lightRainLevel));
        }
        // Thunder is looked up even when its layer is disabled; a null result skips it just like
        // rain.
        BiomeVisualProfile thunder = weatherProfile(thunderBiomeVisuals, biomeId, defaultThunderBiomeVisuals);
        if (thunderBiomeVisualsEnabled && thunderLevel > 0.0F && thunder != null) {
            profile = BiomeVisualProfile.lerp(profile, thunder, clamp01(thunderBiomeVisualBlend) * clamp01(thunderLevel));
        }
        // The nether-storm layer comes last, with the same null and level rules.
        BiomeVisualProfile netherStorm = weatherProfile(netherStormBiomeVisuals, biomeId, defaultNetherStormBiomeVisuals);
        if (netherStormBiomeVisualsEnabled && netherStormLevel > 0.0F && netherStorm != null) {
            profile = BiomeVisualProfile.lerp(profile, netherStorm, clamp01(netherStormBiomeVisualBlend) * clamp01(netherStormLevel));
        }
        return profile;
    }

    /**
     * A stored default grade is copied as it is; without one, the legacy scalar fields build a
     * grade that is sanitized.
     */
    public ColorGradeProfile resolvedDefaultColorGrade() {
        return defaultColorGrade == null ? ColorGradeProfile.fromLegacy(this) : defaultColorGrade.copy();
    }

    /**
     * The per-biome grade, with the namespace retry, comes back as a copy; otherwise the default
     * grade is used.
     */
    public ColorGradeProfile resolvedColorGradeProfile(String biomeId) {
        ColorGradeProfile profile = lookup(biomeColorGrades, biomeId);
        return profile == null ? resolvedDefaultColorGrade() : profile.copy();
    }

    /**
     * biomeId must not be null, because contains is called on it. The match is a case-sensitive
     * substring test: "minecraft:wooded_badlands" counts, "minecraft:Desert" does not.
     */
    public DesertDustBiomeProfile resolvedDesertDustProfile(String biomeId) {
        return DesertDustBiomeProfile.fromGlobal(this, desertDustEnabled && (biomeId.contains("desert") || biomeId.contains("badlands")));
    }

    /**
     * Profile defaults overlaid with the fogFx* globals that have a twin; the tint and underwater
     * fields keep their initialisers.
     */
    public FogFxBiomeProfile defaultFogFxProfile() {
        return FogFxBiomeProfile.defaults().applyGlobal(this);
    }

    /**
     * A stored per-biome profile is used whole, so later changes to the globals do not reach that
     * biome.
     */
    public FogFxBiomeProfile resolvedFogFxProfile(String biomeId) {
        FogFxBiomeProfile profile = lookup(fogFxBiomes, biomeId);
        return profile == null ? defaultFogFxProfile() : profile.copy();
    }

    /**
     * Gives exactly the default profile; no per-biome entry is consulted.
     */
    public FogFxBiomeProfile resolvedGenericCaveFogFxProfile() {
        return defaultFogFxProfile();
    }

    /**
     * biomeId is not read. Every biome gets the defaults overlaid with groundMistDensity,
     * groundMistEnabled and groundMistViewDistance.
     */
    public GroundMistBiomeProfile resolvedGroundMistProfile(String biomeId) {
        return GroundMistBiomeProfile.defaults().applyGlobal(this);
    }

    /**
     * biomeId is not read here either; the mist profile comes only from the five mist globals.
     */
    public MistBiomeProfile resolvedMistProfile(String biomeId) {
        return MistBiomeProfile.defaults().applyGlobal(this);
    }

    /**
     * A stored profile is copied; otherwise the defaults are overlaid with the three netherRays*
     * globals.
     */
    public NetherRaysBiomeProfile resolvedNetherRaysProfile(String biomeId) {
        NetherRaysBiomeProfile profile = lookup(netherRaysBiomes, biomeId);
        return profile == null ? NetherRaysBiomeProfile.defaults().applyGlobal(this) : profile.copy();
    }

    /**
     * Example: with no entry and godRaysSunColor = -1 the result is 0xFFFFFF, because any alpha
     * byte is dropped.
     */
    public int resolvedGodRaysSunColor(String biomeId) {
        Integer color = lookup(godRaysSunBiomeColors, biomeId);
        return (color == null ? godRaysSunColor : color) & 0x00FFFFFF;
    }

    /**
     * Same rule: the per-biome entry or the global colour, masked to 24 bits.
     */
    public int resolvedNetherLavaDustColor(String biomeId) {
        Integer color = lookup(netherLavaDustBiomeColors, biomeId);
        return (color == null ? netherLavaDustColor : color) & 0x00FFFFFF;
    }

    /**
     * Same rule for the nether-storm fire dust colour.
     */
    public int resolvedNetherStormFireDustColor(String biomeId) {
        Integer color = lookup(netherStormFireDustBiomeColors, biomeId);
        return (color == null ? netherStormFireDustColor : color) & 0x00FFFFFF;
    }

    /**
     * Built wholly from the flowerLitter* globals, because every profile field has a twin.
     */
    public FlowerLitterBiomeProfile defaultFlowerLitterProfile() {
        return FlowerLitterBiomeProfile.defaults().applyGlobal(this);
    }

    /**
     * A stored per-biome profile wins and is returned as a copy.
     */
    public FlowerLitterBiomeProfile resolvedFlowerLitterProfile(String biomeId) {
        FlowerLitterBiomeProfile profile = lookup(flowerLitterBiomes, biomeId);
        return profile == null ? defaultFlowerLitterProfile() : profile.copy();
    }

    /**
     * Returns fresh defaults without reading any global; the profile has only an enabled flag.
     */
    public LilyPadLitterBiomeProfile defaultLilyPadLitterProfile() {
        return LilyPadLitterBiomeProfile.defaults();
    }

    /**
     * Same fresh default as the lily pad profile, as duckweed reuses that type.
     */
    public LilyPadLitterBiomeProfile defaultDuckweedLitterProfile() {
        return LilyPadLitterBiomeProfile.defaults();
    }

    /**
     * Algae flecks reuse the lily pad profile type and its fresh default too.
     */
    public LilyPadLitterBiomeProfile defaultAlgaeFlecksProfile() {
        return LilyPadLitterBiomeProfile.defaults();
    }

    /**
     * Lava plates reuse the same profile type and default.
     */
    public LilyPadLitterBiomeProfile defaultLavaPlateProfile() {
        return LilyPadLitterBiomeProfile.defaults();
    }

    /**
     * The stored entry, with the namespace retry, as a copy; otherwise an enabled default.
     */
    public LilyPadLitterBiomeProfile resolvedLilyPadLitterProfile(String biomeId) {
        LilyPadLitterBiomeProfile profile = lookup(lilyPadLitterBiomes, biomeId);
        return profile == null ? defaultLilyPadLitterProfile() : profile.copy();
    }

    /**
     * Same lookup against the duckweed map.
     */
    public LilyPadLitterBiomeProfile resolvedDuckweedLitterProfile(String biomeId) {
        LilyPadLitterBiomeProfile profile = lookup(duckweedLitterBiomes, biomeId);
        return profile == null ? defaultDuckweedLitterProfile() : profile.copy();
    }

    /**
     * Same lookup against the algae fleck map.
     */
    public LilyPadLitterBiomeProfile resolvedAlgaeFlecksProfile(String biomeId) {
        LilyPadLitterBiomeProfile profile = lookup(algaeFlecksBiomes, biomeId);
        return profile == null ? defaultAlgaeFlecksProfile() : profile.copy();
    }

    /**
     * Same lookup against the lava plate map.
     */
    public LilyPadLitterBiomeProfile resolvedLavaPlateProfile(String biomeId) {
        LilyPadLitterBiomeProfile profile = lookup(lavaPlateBiomes, biomeId);
        return profile == null ? defaultLavaPlateProfile() : profile.copy();
    }

    /**
     * A fresh profile with matchSourceColor on and an empty texture id.
     */
    public LeafLitterColorProfile defaultLeafLitterColorProfile() {
        return LeafLitterColorProfile.defaults();
    }

    /** Per leaf block: the profile stored for the leaf block id, else the default. The biome is not used. */
    public LeafLitterColorProfile resolvedLeafLitterColorProfile(String biomeId, String leafBlockId) {
        // A stored profile is returned sanitized, so hue, saturation and brightness are clamped
        // and the texture id trimmed and lower-cased. The default is returned unsanitized, as its
        // initialisers are already in range.
        LeafLitterColorProfile profile = lookup(leafLitterLeaves, leafBlockId);
        return profile == null ? defaultLeafLitterColorProfile() : profile.sanitized();
    }

    /**
     * The defaults overlaid with the three bird globals.
     */
    public WorldAmbienceBirdProfile defaultWorldAmbienceBirdProfile() {
        return WorldAmbienceBirdProfile.defaults().applyGlobal(this);
    }

    /**
     * A stored per-biome bird profile is used whole, as a copy.
     */
    public WorldAmbienceBirdProfile resolvedWorldAmbienceBirdProfile(String biomeId) {
        WorldAmbienceBirdProfile profile = lookup(worldAmbienceBirdBiomes, biomeId);
        return profile == null ? defaultWorldAmbienceBirdProfile() : profile.copy();
    }

    /**
     * biomeId is not read; only density and enabled come from the globals, and size keeps its
     * initialiser of 1.0.
     */
    public WorldAmbienceButterflyProfile resolvedWorldAmbienceButterflyProfile(String biomeId) {
        return WorldAmbienceButterflyProfile.defaults().applyGlobal(this);
    }

    /**
     * biomeId is not read; the single enabled flag comes from worldAmbienceGooseFlocksEnabled.
     */
    public WorldAmbienceGooseFlockProfile resolvedWorldAmbienceGooseFlockProfile(String biomeId) {
        return WorldAmbienceGooseFlockProfile.defaults().applyGlobal(this);
    }

    /**
     * biomeId is not read; density and enabled come from the globals, and every other pollen field
     * keeps its initialiser.
     */
    public WorldAmbiencePollenProfile resolvedWorldAmbiencePollenProfile(String biomeId) {
        return WorldAmbiencePollenProfile.defaults().applyGlobal(this);
    }

    public WorldAmbienceVultureProfile resolvedWorldAmbienceVultureProfile(String biomeId) {
        // biomeId must not be null. The global flag is applied first, then narrowed by the biome
        // test below.
        WorldAmbienceVultureProfile profile = WorldAmbienceVultureProfile.defaults().applyGlobal(this);
        // The lower-cased id must contain "desert" for the profile to stay enabled:
        // "minecraft:Desert" keeps the global flag, "minecraft:badlands" forces it to false.
        profile.enabled &= biomeId.toLowerCase(Locale.ROOT).contains("desert");
        return profile;
    }

    /** Read-only view: the stored profile for the source key, or one built from the global falling-leaf settings. */
    public FallingLeafSourceProfile fallingLeafSourceProfile(String key) {
        // Null or unknown keys fall back to the generic source.
        FallingLeafSourceProfile profile = storedFallingLeafSource(key);
        // The fallback is built fresh on every call and not stored, so changes to it are lost. It
        // does reflect the current falling-leaf globals, unlike the initial stored profiles.
        return profile == null ? FallingLeafSourceProfile.fromGlobal(this, 0.5D) : profile;
    }

    /** Like fallingLeafSourceProfile, but a missing profile is created and stored so edits stick. */
    public FallingLeafSourceProfile fallingLeafSourceProfileForEdit(String key) {
        FallingLeafSourceProfile profile = storedFallingLeafSource(key);
        if (profile != null) {
            return profile;
        }
        // Built from the current globals before being stored, so the new profile starts out
        // matching what fallingLeafSourceProfile showed for the same key.
        profile = FallingLeafSourceProfile.fromGlobal(this, 0.5D);
        // Null and unrecognised keys are stored into the generic slot, mirroring
        // storedFallingLeafSource.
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
        // The recognised keys are "cherry", "chorus", "pale_oak" and "tinted"; anything else, null
        // included, selects the generic source. Matching is exact and case-sensitive.
        return switch (key == null ? "generic" : key) {
            case "cherry" -> fallingLeavesCherrySource;
            case "chorus" -> fallingLeavesChorusSource;
            case "pale_oak" -> fallingLeavesPaleOakSource;
            case "tinted" -> fallingLeavesTintedSource;
            default -> fallingLeavesGenericSource;
        };
    }

    /**
     * A null return means no profile exists anywhere for this weather. A hit is copied, so
     * blending never changes the stored profile.
     */
    private static BiomeVisualProfile weatherProfile(Map<String, BiomeVisualProfile> profiles, String biomeId, BiomeVisualProfile fallback) {
        BiomeVisualProfile profile = lookup(profiles, biomeId);
        if (profile == null) {
            profile = fallback;
        }
        return profile == null ? null : profile.copy();
    }

    /**
     * Example: the key "plains" tries "plains" and then "minecraft:plains", while "mod:bog" is
     * tried only once. A stored null value behaves like a missing one.
     */
    private static <V> V lookup(Map<String, V> map, String key) {
        if (map == null || key == null) {
            return null;
        }
        V value = map.get(key);
        // The namespace retry happens only when the key has no colon.
        if (value == null && !key.contains(":")) {
            value = map.get("minecraft:" + key);
        }
        return value;
    }

    /**
     * NaN maps to 0, so a NaN blend or level removes that weather layer's contribution. Also, 1.4
     * gives 1.0 and -0.2 gives 0.0.
     */
    private static double clamp01(double value) {
        return Double.isNaN(value) ? 0.0D : Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * The public instance fields of a config or profile class that hold plain values: numbers,
     * flags and strings. Copies take these over as they are; collections and nested profiles are
     * copied one by one.
     */
    private static List<Field> valueFields(Class<?> type) {
        // Called once per class in a static initialiser, so the reflection cost is paid only once.
        List<Field> fields = new ArrayList<>();
        // getFields lists only public fields, including inherited ones, so private fields are
        // never copied by reflection.
        for (Field field : type.getFields()) {
            Class<?> fieldType = field.getType();
            // Skips static constants, and also boxed types, collections and profiles, which need
            // their own copy logic.
            if (!Modifier.isStatic(field.getModifiers()) && (fieldType.isPrimitive() || fieldType == String.class)) {
                fields.add(field);
            }
        }
        // List.copyOf makes the cached list immutable. The order getFields returns does not
        // matter, since each field is copied on its own.
        return List.copyOf(fields);
    }

    private static <T> void copyValues(T from, T to, List<Field> fields) {
        try {
            for (Field field : fields) {
                // Primitive values are boxed and unboxed by Field.get and Field.set; both objects
                // must be of the class the fields came from.
                field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            // The fields come from getFields and are public, so access should succeed; if it fails
            // anyway, the error is rethrown unchecked instead of being hidden.
            throw new IllegalStateException(e);
        }
    }

    /** Puts the default back into every double or float field that holds NaN or an infinity. */
    private static <T> void replaceNonFinite(T config, T defaults, List<Field> fields) {
        try {
            for (Field field : fields) {
                // getDouble also reads float fields by widening them, so one test covers both
                // types.
                if ((field.getType() == double.class || field.getType() == float.class)
                        && !Double.isFinite(field.getDouble(config))) {
                    // Copies the default object's value, which for the top-level config is the
                    // field initialiser.
                    field.set(config, field.get(defaults));
                }
            }
        } catch (IllegalAccessException e) {
            // Same unchecked rethrow as copyValues.
            throw new IllegalStateException(e);
        }
    }

    private static <V> Map<String, V> copyMap(Map<String, V> source) {
        // Keys and values are shared. It is used only for maps of Integer or Boolean values, which
        // are immutable.
        return source == null ? null : new LinkedHashMap<>(source);
    }

    private static <V> Map<String, V> copyProfileMap(Map<String, V> source, UnaryOperator<V> copier) {
        if (source == null) {
            return null;
        }
        // A LinkedHashMap keeps the entry order the source had.
        Map<String, V> copy = new LinkedHashMap<>();
        for (Map.Entry<String, V> entry : source.entrySet()) {
            // A null value stays null here; sanitized() removes it.
            copy.put(entry.getKey(), entry.getValue() == null ? null : copier.apply(entry.getValue()));
        }
        return copy;
    }

    private static double mix(double from, double to, double amount) {
        // No clamp: an amount outside 0..1 extrapolates, e.g. mix(10, 20, 1.5) = 25. The lerp
        // methods clamp before calling it.
        return from + (to - from) * amount;
    }

    private static float mix(float from, float to, double amount) {
        // Float overload used for the ground-fog fields; it computes in double and then narrows to
        // float.
        return (float) (from + (to - from) * amount);
    }

    private static int lerpColor(int from, int to, double amount) {
        // Each 8-bit channel is blended separately and rounded. For example, 0x000000 to 0xFFFFFF
        // at 0.5 gives 127.5, which rounds to 128 per channel, so 0x808080. Bits above the low 24
        // are dropped, so the result never carries alpha.
        int r = (int) Math.round(mix((from >> 16) & 0xFF, (to >> 16) & 0xFF, amount));
        int g = (int) Math.round(mix((from >> 8) & 0xFF, (to >> 8) & 0xFF, amount));
        int b = (int) Math.round(mix(from & 0xFF, to & 0xFF, amount));
        return (r << 16) | (g << 8) | b;
    }

    private static double clamp(double value, double min, double max) {
        // NaN goes to min, not to a default: clamp(NaN, 0.5, 1.5) = 0.5. If min exceeded max the
        // result would be min, so callers keep min ≤ max.
        return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
    }

    /**
     * Per-biome colour overrides, each colour paired with its own enable flag, plus one water
     * cloudiness value. All fields are plain values, so copy() is a single reflective pass.
     */
    public static final class BiomeColorProfile {
        /**
         * Each nested type builds and caches its own field list when that class is first
         * initialised.
         */
        private static final List<Field> VALUE_FIELDS = valueFields(BiomeColorProfile.class);
        /**
         * Colours are plain ints and are copied unmasked; only sanitized() masks them.
         */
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
            copyValues(this, c, VALUE_FIELDS);
            return c;
        }

        /**
         * Masks the six colours to 24 bits and clamps waterCloudiness to 0..1; the flags are left
         * alone.
         */
        public BiomeColorProfile sanitized() {
            BiomeColorProfile c = copy();
            c.grassColor &= 0x00FFFFFF;
            c.foliageColor &= 0x00FFFFFF;
            c.dryFoliageColor &= 0x00FFFFFF;
            c.waterColor &= 0x00FFFFFF;
            c.underwaterColor &= 0x00FFFFFF;
            c.lavaColor &= 0x00FFFFFF;
            // A NaN cloudiness becomes 0.0 through clamp.
            c.waterCloudiness = clamp(c.waterCloudiness, 0.0D, 1.0D);
            return c;
        }

    }

    /**
     * Sky, fog, cloud, star and ground-fog settings for one biome or weather state. It mixes
     * double and float fields; lerp handles both and switches the flags at the halfway point.
     */
    public static final class BiomeVisualProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(BiomeVisualProfile.class);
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
        /**
         * The ground-fog numbers are floats, blended with the float overload of mix. No sanitize
         * step in this class checks them.
         */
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
            copyValues(this, c, VALUE_FIELDS);
            return c;
        }

        /**
         * Clamps the densities to 0..1, the distances to 0..1024 and the two intensity scales to
         * 0..4. Colours and float fields are untouched.
         */
        public BiomeVisualProfile sanitized() {
            BiomeVisualProfile c = copy();
            c.fogDensity = clamp(c.fogDensity, 0.0D, 1.0D);
            c.nightFogDensity = clamp(c.nightFogDensity, 0.0D, 1.0D);
            c.underwaterFogDensity = clamp(c.underwaterFogDensity, 0.0D, 1.0D);
            // The start is clamped first so that it can serve as the lower bound for the end.
            // Example: start 50 and end 30 make the end 50; a start of 2000 becomes 1024, and the
            // end becomes 1024 too.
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
            // A null base starts from the initialisers; either way the result is a new object.
            BiomeVisualProfile c = base == null ? new BiomeVisualProfile() : base.copy();
            // Each channel moves 25% of the way toward the target. For example, a channel of 0xC0
            // (192) toward 0x8A (138) gives 192 - 13.5 = 178.5, which rounds to 179 (0xB3).
            c.fogColor = lerpColor(c.fogColor, 0x8A9199, 0.25D);
            c.skyHorizonColor = lerpColor(c.skyHorizonColor, 0x8A9199, 0.25D);
            c.skyZenithColor = lerpColor(c.skyZenithColor, 0x6F7882, 0.25D);
            c.cloudColor = lerpColor(c.cloudColor, 0xA0A6AD, 0.25D);
            return c;
        }

        /**
         * The initialiser profile with five colours replaced; every distance, density and flag
         * keeps its default.
         */
        public static BiomeVisualProfile netherStormDefaults() {
            BiomeVisualProfile c = new BiomeVisualProfile();
            c.fogColor = 0x5A1E14;
            c.nightFogColor = 0x3A120C;
            c.skyHorizonColor = 0x6E2A18;
            c.skyZenithColor = 0x3C140C;
            c.cloudColor = 0x7A3A28;
            return c;
        }

        /**
         * With one side null, the other is copied; with both null, a fresh default is returned.
         * The result starts as a copy of from, so a field missing from the list below keeps from's
         * value.
         */
        public static BiomeVisualProfile lerp(BiomeVisualProfile from, BiomeVisualProfile to, double amount) {
            if (from == null || to == null) {
                return from == null ? (to == null ? new BiomeVisualProfile() : to.copy()) : from.copy();
            }
            // The amount is clamped, and NaN becomes 0, which returns from's values.
            double t = clamp(amount, 0.0D, 1.0D);
            BiomeVisualProfile c = from.copy();
            c.cloudColor = lerpColor(from.cloudColor, to.cloudColor, t);
            // Flags switch to the target at t ≥ 0.5, so exactly halfway the target's flag is used.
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

    /**
     * Per-block motion settings with no sanitizer; effect is a float, the other numbers are
     * doubles, and all are copied exactly as they are.
     */
    public static final class BlockMotionProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(BlockMotionProfile.class);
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
            copyValues(this, c, VALUE_FIELDS);
            return c;
        }

    }

    /**
     * Envelope and shake parameters for one kind of event. The factory methods below differ from
     * the initialisers only in intensity, triggerRange or weatherThreshold.
     */
    public static final class CameraShakeProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(CameraShakeProfile.class);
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
            copyValues(this, c, VALUE_FIELDS);
            return c;
        }

        /**
         * Lightning uses intensity 0.6 and triggerRange 96; everything else comes from the
         * initialisers.
         */
        public static CameraShakeProfile lightningDefaults() {
            CameraShakeProfile c = new CameraShakeProfile();
            c.intensity = 0.6D;
            c.triggerRange = 96.0D;
            return c;
        }

        /**
         * Explosion uses intensity 0.8. triggerRange 32 equals the initialiser but is set
         * explicitly anyway.
         */
        public static CameraShakeProfile explosionDefaults() {
            CameraShakeProfile c = new CameraShakeProfile();
            c.intensity = 0.8D;
            c.triggerRange = 32.0D;
            return c;
        }

        /**
         * End portal uses intensity 0.5 and triggerRange 24.
         */
        public static CameraShakeProfile endPortalDefaults() {
            CameraShakeProfile c = new CameraShakeProfile();
            c.intensity = 0.5D;
            c.triggerRange = 24.0D;
            return c;
        }

        /**
         * Desert storm uses intensity 0.25; weatherThreshold 0.5 repeats the initialiser.
         */
        public static CameraShakeProfile desertStormDefaults() {
            CameraShakeProfile c = new CameraShakeProfile();
            c.intensity = 0.25D;
            c.weatherThreshold = 0.5D;
            return c;
        }

    }

    /**
     * Global camera-shake switches and limits, plus one profile per event. The profiles are not in
     * VALUE_FIELDS, so copy() copies them by hand.
     */
    public static final class CameraShakeSettings {
        private static final List<Field> VALUE_FIELDS = valueFields(CameraShakeSettings.class);
        /**
         * Each event field starts from its factory, so a fresh settings object has the per-event
         * values, not plain profile defaults.
         */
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

        /**
         * A null event profile stays null in the copy; sanitized() of the config does not look
         * inside these settings.
         */
        public CameraShakeSettings copy() {
            CameraShakeSettings c = new CameraShakeSettings();
            copyValues(this, c, VALUE_FIELDS);
            c.desertStorm = desertStorm == null ? null : desertStorm.copy();
            c.endPortal = endPortal == null ? null : endPortal.copy();
            c.explosion = explosion == null ? null : explosion.copy();
            c.lightning = lightning == null ? null : lightning.copy();
            return c;
        }

    }

    /**
     * A full colour grade for one biome, or the default grade. sanitized() bounds every number and
     * masks the three tint colours to 24 bits.
     */
    public static final class ColorGradeProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(ColorGradeProfile.class);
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
            copyValues(this, c, VALUE_FIELDS);
            return c;
        }

        /**
         * NaN goes to each lower bound: a NaN gamma becomes 0.5 and a NaN exposure becomes -3.0.
         */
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
            // The lower bound is 0.1, so a sanitized grade always has a blend of at least 0.1.
            c.blend = clamp(c.blend, 0.1D, 1.0D);
            c.hueShift = clamp(c.hueShift, -180.0D, 180.0D);
            c.lift = clamp(c.lift, -0.25D, 0.25D);
            c.gain = clamp(c.gain, 0.5D, 1.5D);
            // blackPoint and whitePoint are clamped independently, not against each other.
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
            // A null config yields the initialiser grade, which is still sanitized.
            if (config != null) {
                c.enabled = config.colorGradingEnabled;
                c.saturation = config.saturation;
                c.vibrance = config.vibrance;
                c.contrast = config.contrast;
                // The legacy warmth becomes the grade's temperature; for example, warmth 1.4
                // becomes 1.0 after sanitizing.
                c.temperature = config.warmth;
                c.lift = config.lift;
                c.gain = config.gain;
            }
            // Sanitizing here also bounds contrast, saturation, lift and gain taken from the
            // legacy fields.
            return c.sanitized();
        }

    }

    /**
     * Rain particle settings that can be built from the customRain* globals, scaled up for
     * thunder, or blended between two states.
     */
    public static final class CustomRainProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(CustomRainProfile.class);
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
            copyValues(this, c, VALUE_FIELDS);
            return c;
        }

        /** Copies the matching global settings into this profile; fields without a global twin keep their defaults. */
        CustomRainProfile applyGlobal(ExperimentalConfig config) {
            // A null config leaves the profile as it is, so new
            // CustomRainProfile().applyGlobal(null) is just the defaults.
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

        /**
         * A fixed thunder variant: the initialisers with density 2, speed 1.5 and windStrength
         * 1.5, independent of any config.
         */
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
            // Scales the global values: a customRainDensity of 1.2 gives 2.4. speed and
            // windStrength have no global twin, so they become 1.5 from their initialisers.
            if (thunder) {
                c.density = c.density * 2.0D;
                c.speed = c.speed * 1.5D;
                c.windStrength = c.windStrength * 1.5D;
            }
            return c;
        }

        /**
         * Numbers are mixed, ints are rounded, and flags switch at t ≥ 0.5. Example: particleCap
         * from 2528 to 64 at t = 0.5 gives 1296, and rainType from 0 to 1 rounds to 1.
         */
        public static CustomRainProfile lerp(CustomRainProfile from, CustomRainProfile to, double amount) {
            if (from == null || to == null) {
                // With one side null, the other is copied; with both null, a fresh default profile
                // is returned.
                return from == null ? (to == null ? new CustomRainProfile() : to.copy()) : from.copy();
            }
            // NaN becomes 0 through clamp, so the result equals from.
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

    /**
     * Desert dust settings; only density, enabled, nightBoost and viewDistance come from the
     * config.
     */
    public static final class DesertDustBiomeProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(DesertDustBiomeProfile.class);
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
            copyValues(this, c, VALUE_FIELDS);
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

        /**
         * enabled is overwritten after applyGlobal, so the caller's flag replaces
         * desertDustEnabled.
         */
        public static DesertDustBiomeProfile fromGlobal(ExperimentalConfig config, boolean enabled) {
            DesertDustBiomeProfile c = new DesertDustBiomeProfile().applyGlobal(config);
            c.enabled = enabled;
            return c;
        }

    }

    /**
     * Falling-leaf look and motion for one source kind. Nine fields take globals in applyGlobal;
     * the billboard, circle, landing and stretch fields keep their initialisers.
     */
    public static final class FallingLeafSourceProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(FallingLeafSourceProfile.class);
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
            copyValues(this, c, VALUE_FIELDS);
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

        /**
         * worldStyleChance is set after applyGlobal, so the argument replaces the global: a global
         * of 0.8 with an argument of 0.5 gives 0.5. A null config gives plain defaults.
         */
        public static FallingLeafSourceProfile fromGlobal(ExperimentalConfig config, double worldStyleChance) {
            FallingLeafSourceProfile c = new FallingLeafSourceProfile().applyGlobal(config);
            c.worldStyleChance = worldStyleChance;
            return c;
        }

    }

    /**
     * Seven fields, each with a flowerLitter* global, and applyGlobal overwrites all of them.
     */
    public static final class FlowerLitterBiomeProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(FlowerLitterBiomeProfile.class);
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
            copyValues(this, c, VALUE_FIELDS);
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

    /**
     * Per-biome fog FX settings. The tint fields and underwaterEnabled have no global twin and
     * keep their initialisers in the default profile.
     */
    public static final class FogFxBiomeProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(FogFxBiomeProfile.class);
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
            copyValues(this, c, VALUE_FIELDS);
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

    /**
     * Only density, enabled and viewDistance have globals; heightOffset and the fade and opacity
     * fields keep their initialisers.
     */
    public static final class GroundMistBiomeProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(GroundMistBiomeProfile.class);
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
            copyValues(this, c, VALUE_FIELDS);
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

    /**
     * A colour and its enable flag for one leaf block, keyed by block id in leafBlockColors; it is
     * copied but never masked here.
     */
    public static final class LeafBlockColorProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(LeafBlockColorProfile.class);
        public int color = 0x59AE30;
        public boolean enabled = false;

        public static LeafBlockColorProfile defaults() {
            return new LeafBlockColorProfile();
        }

        public LeafBlockColorProfile copy() {
            LeafBlockColorProfile c = new LeafBlockColorProfile();
            copyValues(this, c, VALUE_FIELDS);
            return c;
        }

    }

    /**
     * Colour adjustment and an optional texture id for litter from one leaf block. texture is a
     * String, so it is part of VALUE_FIELDS and shared between copies.
     */
    public static final class LeafLitterColorProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(LeafLitterColorProfile.class);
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
            copyValues(this, c, VALUE_FIELDS);
            return c;
        }

        /**
         * Hue is clamped to ±180 and saturation and brightness to 0..2; NaN goes to each lower
         * bound, so a NaN hue becomes -180.
         */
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
            // Example: "  Minecraft:Block/Oak_Leaves " becomes "minecraft:block/oak_leaves".
            return texture == null ? "" : texture.trim().toLowerCase(Locale.ROOT);
        }

    }

    /**
     * Only a per-biome enable flag, reused by the lily pad, duckweed, algae fleck and lava plate
     * maps.
     */
    public static final class LilyPadLitterBiomeProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(LilyPadLitterBiomeProfile.class);
        public boolean enabled = true;

        public static LilyPadLitterBiomeProfile defaults() {
            return new LilyPadLitterBiomeProfile();
        }

        public LilyPadLitterBiomeProfile copy() {
            LilyPadLitterBiomeProfile c = new LilyPadLitterBiomeProfile();
            copyValues(this, c, VALUE_FIELDS);
            return c;
        }

    }

    /**
     * The same fields as FogFxBiomeProfile minus the tint and surface-air fields; five of them
     * take globals.
     */
    public static final class MistBiomeProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(MistBiomeProfile.class);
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
            copyValues(this, c, VALUE_FIELDS);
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

    /**
     * Three fields take globals; farFadeRange, nearFadeDistance, opacity and size keep their
     * initialisers.
     */
    public static final class NetherRaysBiomeProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(NetherRaysBiomeProfile.class);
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
            copyValues(this, c, VALUE_FIELDS);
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

    /**
     * Refraction and afterimage settings for one biome; afterimageOverride is the only field with
     * no global twin.
     */
    public static final class PsychedelicRefractionProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(PsychedelicRefractionProfile.class);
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
            copyValues(this, c, VALUE_FIELDS);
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

        /**
         * With a null config it returns plain defaults, for example afterimageEchoCount 64 instead
         * of the global's 6.
         */
        public static PsychedelicRefractionProfile fromGlobal(ExperimentalConfig config) {
            return new PsychedelicRefractionProfile().applyGlobal(config);
        }

        /**
         * Refreshes only the afterimage group from the globals and keeps this profile's refraction
         * values and afterimageOverride. A null config resets the group to the profile
         * initialisers.
         */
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

    /**
     * Three fields, each filled from a worldAmbienceBird* global by applyGlobal.
     */
    public static final class WorldAmbienceBirdProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(WorldAmbienceBirdProfile.class);
        public double density = 1.0D;
        public boolean enabled = true;
        public double size = 1.0D;

        public static WorldAmbienceBirdProfile defaults() {
            return new WorldAmbienceBirdProfile();
        }

        public WorldAmbienceBirdProfile copy() {
            WorldAmbienceBirdProfile c = new WorldAmbienceBirdProfile();
            copyValues(this, c, VALUE_FIELDS);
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

    /**
     * density and enabled take globals; size keeps 1.0.
     */
    public static final class WorldAmbienceButterflyProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(WorldAmbienceButterflyProfile.class);
        public double density = 1.0D;
        public boolean enabled = true;
        public double size = 1.0D;

        public static WorldAmbienceButterflyProfile defaults() {
            return new WorldAmbienceButterflyProfile();
        }

        public WorldAmbienceButterflyProfile copy() {
            WorldAmbienceButterflyProfile c = new WorldAmbienceButterflyProfile();
            copyValues(this, c, VALUE_FIELDS);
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

    /**
     * Holds only the enabled flag, taken from worldAmbienceGooseFlocksEnabled.
     */
    public static final class WorldAmbienceGooseFlockProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(WorldAmbienceGooseFlockProfile.class);
        public boolean enabled = true;

        public static WorldAmbienceGooseFlockProfile defaults() {
            return new WorldAmbienceGooseFlockProfile();
        }

        public WorldAmbienceGooseFlockProfile copy() {
            WorldAmbienceGooseFlockProfile c = new WorldAmbienceGooseFlockProfile();
            copyValues(this, c, VALUE_FIELDS);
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

    /**
     * Of its fifteen fields only density and enabled have globals; the rest keep their
     * initialisers in every resolved pollen profile.
     */
    public static final class WorldAmbiencePollenProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(WorldAmbiencePollenProfile.class);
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
            copyValues(this, c, VALUE_FIELDS);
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

    /**
     * Only enabled takes a global; frequency keeps 1.0.
     */
    public static final class WorldAmbienceVultureProfile {
        private static final List<Field> VALUE_FIELDS = valueFields(WorldAmbienceVultureProfile.class);
        public boolean enabled = true;
        public double frequency = 1.0D;

        public static WorldAmbienceVultureProfile defaults() {
            return new WorldAmbienceVultureProfile();
        }

        public WorldAmbienceVultureProfile copy() {
            WorldAmbienceVultureProfile c = new WorldAmbienceVultureProfile();
            copyValues(this, c, VALUE_FIELDS);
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

#version 330

// Fragment program of the experimental post pass; the vertex program is minecraft:core/screenquad.
// Depth is reverse-Z (1 near, 0 far), as the mod's pipelines test with GREATER_THAN_OR_EQUAL.

uniform sampler2D MainSampler;
uniform sampler2D MainDepthSampler;
uniform sampler2D HistorySampler;
uniform sampler2D RbLensWideSampler;
uniform sampler2D RbLensHaloSampler;
uniform sampler2D RbLensDotASampler;
uniform sampler2D RbLensDotBSampler;
uniform sampler2D RbLensDotCSampler;
uniform sampler2D RbLensVerticalASampler;

layout(std140) uniform ExperimentalConfig {
    float Saturation;
    float Vibrance;
    float Contrast;
    float Warmth;
    float Lift;
    float Gain;
    float HeatEnabled;
    float HeatStrength;
    float HeatHazeScale;
    float HeatHazeSpeed;
    float HeatHazeDistance;
    float HeatHazeSourceBias;
    float HeatHazeDepthFade;
    float HeatMultiplier;
    float HeatTime;
    float RainFactor;
    float DayFactor;
    float TwilightFactor;
    float DimensionId;
    float NearPlane;
    float FarPlane;
    float HeatMode;
    float HeatShimmerIntensity;
    float HeatShimmerSpeed;
    float HeatShimmerFrequency;
    float HeatShimmerMinDistance;
    float HeatShimmerMaxDistance;
    float HeatShimmerVerticalScale;
    float TimeSeconds;
    float HeatShimmerAmplitude;
    float HeatShimmerHorizontalScale;
    float HeatShimmerDetail;
    float HeatShimmerBlend;
    float HeatShimmerCameraAnchor;
    float Pad0;
    float Pad1;
    float Pad2;
    float Pad3;
    float Pad4;
    float Pad5;
    float BiomeFogEnabled;
    float BiomeFogDensity;
    float BiomeFogStart;
    float BiomeFogEnd;
    float BiomeFogColorBias;
    float BiomeFogBlend;
    float SkyEnabled;
    float SkyIntensity;
    float SkyHorizon;
    float SkyZenith;
    float SkyNight;
    float SkyWarmth;
    float Pad6;
    float GradientIntensity;
    float GradientCurve;
    float GradientTilt;
    float GradientDither;
    float GradientSkyReach;
    float GradientNightSkyReach;
    float GradientSoftness;
    float CloudLayerEnabled;
    float CloudStyle;
    float CloudOpacity;
    float CloudScale;
    float CloudSpeed;
    float CloudNightDarkening;
    float CloudFogMix;
    float FogColorR;
    float FogColorG;
    float FogColorB;
    float SkyHorizonColorR;
    float SkyHorizonColorG;
    float SkyHorizonColorB;
    float SkyZenithColorR;
    float SkyZenithColorG;
    float SkyZenithColorB;
    float SkyTwilightSunColorR;
    float SkyTwilightSunColorG;
    float SkyTwilightSunColorB;
    float SkyTwilightZenithColorR;
    float SkyTwilightZenithColorG;
    float SkyTwilightZenithColorB;
    float SkyTwilightMoonColorR;
    float SkyTwilightMoonColorG;
    float SkyTwilightMoonColorB;
    float GradientTopColorR;
    float GradientTopColorG;
    float GradientTopColorB;
    float GradientBottomColorR;
    float GradientBottomColorG;
    float GradientBottomColorB;
    float SkyIntensityScale;
    float GradientIntensityScale;
    float Pad7;
    float Pad8;
    float Pad9;
    float WetWeatherEnabled;
    float WetWeatherSpecularBoost;
    float WetWeatherBloomBoost;
    float UnderwaterPolishEnabled;
    float UnderwaterCausticStrength;
    float UnderwaterColorRolloff;
    float UnderwaterFlag;
    float GodRaysEnabled;
    float GodRaysStrength;
    float GodRaysDecay;
    float GodRaysSamples;
    float GodRaysExposure;
    float GodRaysDensity;
    float GodRaysWeight;
    float GodRaysSunSize;
    float GodRaysSunGlow;
    float GodRaysTransitionDegrees;
    float GodRaysMoonStrength;
    float GodRaysRainCutoff;
    float Pad10;
    float Pad11;
    float Pad12;
    float DepthOfFieldEnabled;
    float DepthOfFieldIntensity;
    float DepthOfFieldSamples;
    float DepthOfFieldAutoFocus;
    float DepthOfFieldBlurWithoutTarget;
    float DepthOfFieldFocusDistance;
    float DepthOfFieldFocusRange;
    float DepthOfFieldMaxBlur;
    float DepthOfFieldResolvedFocus;
    float DepthOfFieldFade;
    float Pad13;
    float Pad14;
    float Pad15;
    float Pad16;
    float Pad17;
    float Pad18;
    float Pad19;
    float Pad20;
    float Pad21;
    float CameraNoiseEnabled;
    float CameraNoiseIntensity;
    float CameraNoiseSize;
    float CameraNoiseSpeed;
    float CameraNoiseColor;
    float MotionBlurEnabled;
    float MotionBlurStrength;
    float MotionBlurSamples;
    float MotionBlurMaxRadius;
    float MotionBlurVectorX;
    float MotionBlurVectorY;
    float LayeredAtmosphereEnabled;
    float LayeredAtmosphereStrength;
    float LayeredAtmosphereStartDistance;
    float LayeredAtmosphereLayerSpacing;
    float LayeredAtmosphereMaxDistance;
    float LayeredAtmosphereNearStrength;
    float LayeredAtmosphereMidStrength;
    float LayeredAtmosphereFarStrength;
    float LayeredAtmosphereNearScale;
    float LayeredAtmosphereMidScale;
    float LayeredAtmosphereFarScale;
    float LayeredAtmosphereSpeed;
    float LayeredAtmosphereHorizontal;
    float LayeredAtmosphereDetail;
    float LayeredAtmosphereBlend;
    float LayeredAtmosphereMirageStrength;
    float LayeredAtmosphereMirageHorizon;
    float LayeredAtmosphereMirageFade;
    float LayeredAtmosphereCameraAnchor;
    float ColdRefractionEnabled;
    float ColdRefractionStrength;
    float ColdRefractionScale;
    float ColdRefractionSpeed;
    float ColdRefractionStartDistance;
    float ColdRefractionMaxDistance;
    float ColdRefractionHorizontal;
    float ColdRefractionSharpness;
    float ColdRefractionDetail;
    float ColdRefractionBlend;
    float ColdRefractionSnowMultiplier;
    float ColdRefractionNightMultiplier;
    float ColdRefractionCameraAnchor;
    float ChromaticRefractionEnabled;
    float ChromaticRefractionStrength;
    float ChromaticRefractionSeparation;
    float ChromaticRefractionScale;
    float ChromaticRefractionSpeed;
    float ChromaticRefractionStartDistance;
    float ChromaticRefractionMaxDistance;
    float ChromaticRefractionHorizontal;
    float ChromaticRefractionDetail;
    float ChromaticRefractionBlend;
    float ChromaticRefractionCameraAnchor;
    float ChromaticRefractionCrestsEnabled;
    float ChromaticRefractionCrestThreshold;
    float ChromaticRefractionCrestSoftness;
    float ChromaticRefractionCrestSeparation;
    float ChromaticRefractionLensEnabled;
    float ChromaticRefractionLensStrength;
    float ChromaticRefractionLensScale;
    float ChromaticRefractionScintillationEnabled;
    float ChromaticRefractionScintillationStrength;
    float ChromaticRefractionScintillationSpeed;
    float ChromaticEndFlashAmount;
    float ChromaticRefractionEndFlashStrengthMultiplier;
    float ChromaticRefractionEndFlashSeparationMultiplier;
    float ChromaticRefractionEndFlashBlendMultiplier;
    float PsychedelicRefractionEnabled;
    float PsychedelicStrength;
    float PsychedelicScale;
    float PsychedelicSpeed;
    float PsychedelicStartDistance;
    float PsychedelicMaxDistance;
    float PsychedelicHorizontal;
    float PsychedelicDetail;
    float PsychedelicBlend;
    float PsychedelicPeripheral;
    float PsychedelicCameraAnchor;
    float PsychedelicCameraAnchorY;
    float PsychedelicAfterimageEnabled;
    float PsychedelicAfterimageStrength;
    float PsychedelicAfterimageIntervalSeconds;
    float PsychedelicAfterimageDurationSeconds;
    float PsychedelicAfterimageChance;
    float PsychedelicAfterimageOffsetPixels;
    float PsychedelicAfterimageColorSplit;
    float PsychedelicMaxAfterimageWeight;
    float LowLightDesaturationEnabled;
    float LowLightDesaturationStrength;
    float LowLightDesaturationStart;
    float LowLightDesaturationFull;
    float LowLightDesaturationCurve;
    float LowLightSaturationFloor;
    float LowLightDesaturationAffectSky;
    float AdaptivePaletteDitherStyle;
    vec4 AdaptivePalette;        // enabled, colour count, dither, dither scale
    vec4 AdaptivePaletteColors[32];
    vec4 Vignette;               // enabled, intensity, radius, softness
    vec4 VignetteShape;          // roundness, offset x, offset y, darkness
    vec4 VignetteColor;          // rgb, world border
    vec4 GradeExposure;          // enabled, exposure, contrast, highlights
    vec4 GradeTone;              // shadows, whites, blacks, temperature
    vec4 GradeColor;             // tint, vibrance, saturation, gamma
    vec4 GradeFade;              // fade, hue shift, balance, blend
    vec4 GradeShadowTint;        // rgb, strength
    vec4 GradeMidtoneTint;       // rgb, strength
    vec4 GradeHighlightTint;     // rgb, strength
    vec4 GradeLuminance;         // shadow, midtone, highlight luminance, lift
    vec4 GradeGain;              // gain, black point, white point, shadow rolloff
    vec4 GradeRolloff;           // highlight rolloff, unused x3
};

layout(std140) uniform GodRayGlobals {
    float SunUvX;
    float SunUvY;
    float SunFade;
    float SunVisible;
    float MoonUvX;
    float MoonUvY;
    float MoonFade;
    float MoonVisible;
    float SunAngle;
    float GodRayRainFactor;
    float GodRaysSkyType;
    float LensFlareAmount;
    float GodRaysSunColorR;
    float GodRaysSunColorG;
    float GodRaysSunColorB;
    float SunOcclusionVisibility;
};

layout(std140) uniform LensFlareConfig {
    float LensFlareBrightness;
    float LensFlareSaturation;
    float LensFlareHueShift;
    float LensFlareSize;
    float LensFlareEdgeFade;
    float LensFlareGhostSpread;
    float LensFlareOpacity;
    float LensFlareGhostCount;
    float LensFlareGhostPixelation;
    float LensFlareVerticalScatter;
    float LensFlareWideSize;
    float LensFlareHaloSize;
    float LensFlareGhost1Size;
    float LensFlareGhost2Size;
    float LensFlareGhost3Size;
    float LensFlareGhost4Size;
    float LensFlareGhost5Size;
    float LensFlareGhost6Size;
    float LensFlareVerticalSize;
    float LensFlareWideOffsetX;
    float LensFlareWideOffsetY;
    float LensFlareHaloOffsetX;
    float LensFlareHaloOffsetY;
    float LensFlareGhost1OffsetX;
    float LensFlareGhost1OffsetY;
    float LensFlareGhost2OffsetX;
    float LensFlareGhost2OffsetY;
    float LensFlareGhost3OffsetX;
    float LensFlareGhost3OffsetY;
    float LensFlareGhost4OffsetX;
    float LensFlareGhost4OffsetY;
    float LensFlareGhost5OffsetX;
    float LensFlareGhost5OffsetY;
    float LensFlareGhost6OffsetX;
    float LensFlareGhost6OffsetY;
    float LensFlareVerticalOffsetX;
    float LensFlareVerticalOffsetY;
    float LensFlareWideHeightScale;
    float LensFlarePad0;
    float LensFlarePad1;
};

layout(std140) uniform GroundFogConfig {
    float GroundFogEnabled;
    float GroundFogDayR;
    float GroundFogDayG;
    float GroundFogDayB;
    float GroundFogNightR;
    float GroundFogNightG;
    float GroundFogNightB;
    float GroundFogOpacity;
    float GroundFogDensity;
    float GroundFogStartDistance;
    float GroundFogEndDistance;
    float GroundFogVerticalOffset;
    float GroundFogThickness;
    float GroundFogEdgeSoftness;
    float GroundFogCameraForwardY;
    float GroundFogCameraUpY;
    float GroundFogCameraLeftY;
    float GroundFogTanHalfFov;
    float GroundFogHeightLagOffset;
    float GroundFogPad0;
};

in vec2 texCoord;

out vec4 fragColor;

const vec3 LUMA = vec3(0.2126, 0.7152, 0.0722);

float luma(vec3 color) {
    return dot(color, LUMA);
}

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

// Reverse-Z depth to distance from the camera.
float linearDistance(float depth) {
    return NearPlane * FarPlane / (depth * (FarPlane - NearPlane) + NearPlane);
}

float depthAt(vec2 uv) {
    return texture(MainDepthSampler, uv).r;
}

// 0 before start, 1 past max, the ramp of a distance-banded refraction.
float band(float dist, float start, float maxDistance) {
    return smoothstep(start, max(maxDistance, start + 0.001), dist);
}

// One lens texture drawn as a sprite of the given size, centred at the given screen point.
vec3 lensSprite(sampler2D lens, vec2 uv, vec2 center, float size, float aspect) {
    vec2 local = (uv - center) * vec2(aspect, 1.0) / max(size * LensFlareSize, 0.0001) + 0.5;
    if (any(lessThan(local, vec2(0.0))) || any(greaterThan(local, vec2(1.0)))) {
        return vec3(0.0);
    }
    return texture(lens, local).rgb;
}

vec3 saturate3(vec3 color, float amount) {
    return mix(vec3(luma(color)), color, amount);
}

void main() {
    vec2 texel = 1.0 / vec2(textureSize(MainSampler, 0));
    float aspect = texel.y / texel.x;
    float depth = depthAt(texCoord);
    float sceneDist = linearDistance(depth);
    bool sky = depth <= 0.0;
    float skyFactor = sky ? 1.0 : 0.0;
    vec2 centered = texCoord - 0.5;

    // Distortions move the lookup.
    vec2 offset = vec2(0.0);
    if (HeatEnabled > 0.5) {
        float fade = band(sceneDist, HeatHazeSourceBias, HeatHazeDistance) * (1.0 - HeatHazeDepthFade * skyFactor);
        offset.x += sin(texCoord.y * HeatHazeScale * 120.0 + HeatTime * HeatHazeSpeed) * HeatStrength * HeatMultiplier * fade * 0.004;
        if (HeatMode > 0.5) {
            float shimmerFade = band(sceneDist, HeatShimmerMinDistance, HeatShimmerMaxDistance) * HeatShimmerIntensity * HeatShimmerBlend;
            float wave = sin((texCoord.x + HeatShimmerCameraAnchor) * HeatShimmerHorizontalScale * 80.0 + TimeSeconds * HeatShimmerSpeed * HeatShimmerFrequency);
            wave += HeatShimmerDetail * sin(texCoord.x * 311.0 - TimeSeconds * HeatShimmerSpeed * 1.7);
            offset.y += wave * HeatShimmerAmplitude * HeatShimmerVerticalScale * shimmerFade * 0.002;
        }
    }
    if (LayeredAtmosphereEnabled > 0.5) {
        float fade = band(sceneDist, LayeredAtmosphereStartDistance, LayeredAtmosphereMaxDistance);
        float layer = floor(sceneDist / max(LayeredAtmosphereLayerSpacing, 0.001));
        float strength = sceneDist < LayeredAtmosphereMaxDistance * 0.33 ? LayeredAtmosphereNearStrength
            : sceneDist < LayeredAtmosphereMaxDistance * 0.66 ? LayeredAtmosphereMidStrength : LayeredAtmosphereFarStrength;
        float scale = sceneDist < LayeredAtmosphereMaxDistance * 0.33 ? LayeredAtmosphereNearScale
            : sceneDist < LayeredAtmosphereMaxDistance * 0.66 ? LayeredAtmosphereMidScale : LayeredAtmosphereFarScale;
        float wave = sin((texCoord.x + LayeredAtmosphereCameraAnchor) * scale * 60.0 * LayeredAtmosphereHorizontal + layer + TimeSeconds * LayeredAtmosphereSpeed)
            + LayeredAtmosphereDetail * sin(texCoord.y * 240.0 + layer * 1.7);
        offset += vec2(wave, wave * 0.5) * strength * LayeredAtmosphereStrength * LayeredAtmosphereBlend * fade * 0.002;
        // Mirage: a vertical flip of the picture near the horizon line.
        float mirage = LayeredAtmosphereMirageStrength * (1.0 - smoothstep(0.0, max(LayeredAtmosphereMirageFade, 0.001), abs(texCoord.y - LayeredAtmosphereMirageHorizon)));
        offset.y += mirage * fade * 0.01;
    }
    if (ColdRefractionEnabled > 0.5) {
        float fade = band(sceneDist, ColdRefractionStartDistance, ColdRefractionMaxDistance);
        float strength = ColdRefractionStrength * mix(1.0, ColdRefractionSnowMultiplier, RainFactor) * mix(ColdRefractionNightMultiplier, 1.0, DayFactor);
        float wave = sin((texCoord.x + ColdRefractionCameraAnchor) * ColdRefractionScale * 90.0 * ColdRefractionHorizontal + TimeSeconds * ColdRefractionSpeed);
        wave = sign(wave) * pow(abs(wave), max(ColdRefractionSharpness, 0.001)) + ColdRefractionDetail * sin(texCoord.y * 400.0);
        offset.y += wave * strength * ColdRefractionBlend * fade * 0.002;
    }
    if (PsychedelicRefractionEnabled > 0.5) {
        float fade = band(sceneDist, PsychedelicStartDistance, PsychedelicMaxDistance);
        vec2 anchor = vec2(PsychedelicCameraAnchor, PsychedelicCameraAnchorY);
        float peripheral = mix(1.0, length(centered) * 2.0, PsychedelicPeripheral);
        float phase = TimeSeconds * PsychedelicSpeed;
        vec2 swirl = vec2(sin((texCoord.y + anchor.y) * PsychedelicScale * 40.0 + phase), cos((texCoord.x + anchor.x) * PsychedelicScale * 40.0 * PsychedelicHorizontal + phase));
        swirl += PsychedelicDetail * vec2(sin(texCoord.x * 300.0 + phase), cos(texCoord.y * 300.0 - phase));
        offset += swirl * PsychedelicStrength * PsychedelicBlend * peripheral * fade * 0.01;
    }

    vec3 color;
    if (ChromaticRefractionEnabled > 0.5) {
        float fade = band(sceneDist, ChromaticRefractionStartDistance, ChromaticRefractionMaxDistance);
        float flash = 1.0 + ChromaticEndFlashAmount;
        float strength = ChromaticRefractionStrength * mix(1.0, ChromaticRefractionEndFlashStrengthMultiplier, ChromaticEndFlashAmount);
        float wave = sin((texCoord.x + ChromaticRefractionCameraAnchor) * ChromaticRefractionScale * 70.0 * ChromaticRefractionHorizontal + TimeSeconds * ChromaticRefractionSpeed)
            + ChromaticRefractionDetail * sin(texCoord.y * 350.0);
        float separation = ChromaticRefractionSeparation * mix(1.0, ChromaticRefractionEndFlashSeparationMultiplier, ChromaticEndFlashAmount);
        if (ChromaticRefractionCrestsEnabled > 0.5) {
            separation += ChromaticRefractionCrestSeparation * smoothstep(ChromaticRefractionCrestThreshold, ChromaticRefractionCrestThreshold + ChromaticRefractionCrestSoftness, abs(wave));
        }
        if (ChromaticRefractionLensEnabled > 0.5) {
            separation += ChromaticRefractionLensStrength * pow(length(centered) * 2.0, max(ChromaticRefractionLensScale, 0.001));
        }
        if (ChromaticRefractionScintillationEnabled > 0.5) {
            separation *= 1.0 + ChromaticRefractionScintillationStrength * sin(TimeSeconds * ChromaticRefractionScintillationSpeed + texCoord.x * 50.0);
        }
        vec2 split = vec2(separation * fade * 0.002, 0.0);
        vec2 base = texCoord + offset + vec2(0.0, wave * strength * fade * 0.002);
        vec3 refracted = vec3(texture(MainSampler, base + split).r, texture(MainSampler, base).g, texture(MainSampler, base - split).b);
        float blend = clamp(ChromaticRefractionBlend * mix(1.0, ChromaticRefractionEndFlashBlendMultiplier, ChromaticEndFlashAmount) * flash, 0.0, 1.0);
        color = mix(texture(MainSampler, texCoord + offset).rgb, refracted, blend);
    } else {
        color = texture(MainSampler, texCoord + offset).rgb;
    }

    // Depth of field: blur grows with the distance from the focus.
    if (DepthOfFieldEnabled > 0.5 && (!sky || DepthOfFieldBlurWithoutTarget > 0.5)) {
        float focus = DepthOfFieldAutoFocus > 0.5 ? DepthOfFieldResolvedFocus : DepthOfFieldFocusDistance;
        float blur = clamp(abs(sceneDist - focus) / max(DepthOfFieldFocusRange, 0.001), 0.0, 1.0) * DepthOfFieldMaxBlur * DepthOfFieldIntensity * DepthOfFieldFade;
        int samples = int(clamp(DepthOfFieldSamples, 1.0, 32.0));
        vec3 sum = color;
        for (int i = 0; i < 32; i++) {
            if (i >= samples) {
                break;
            }
            float angle = float(i) * 2.39996;
            float radius = sqrt((float(i) + 0.5) / float(samples)) * blur;
            sum += texture(MainSampler, texCoord + offset + vec2(cos(angle), sin(angle)) * radius * texel).rgb;
        }
        color = sum / float(samples + 1);
    }

    // Motion blur: samples along the camera's screen motion, then blends with last frame.
    if (MotionBlurEnabled > 0.5) {
        vec2 motion = vec2(MotionBlurVectorX, MotionBlurVectorY) * MotionBlurStrength;
        float pixels = length(motion / texel);
        if (pixels > MotionBlurMaxRadius) {
            motion *= MotionBlurMaxRadius / pixels;
        }
        int samples = int(clamp(MotionBlurSamples, 1.0, 32.0));
        vec3 sum = color;
        for (int i = 1; i <= 32; i++) {
            if (i > samples) {
                break;
            }
            sum += texture(MainSampler, texCoord - motion * (float(i) / float(samples))).rgb;
        }
        color = mix(sum / float(samples + 1), texture(HistorySampler, texCoord).rgb, clamp(MotionBlurStrength, 0.0, 1.0) * 0.25);
    }

    // Sky tint and gradient, only where nothing was drawn.
    if (sky && SkyEnabled > 0.5) {
        vec3 horizon = vec3(SkyHorizonColorR, SkyHorizonColorG, SkyHorizonColorB) * SkyHorizon;
        vec3 zenith = vec3(SkyZenithColorR, SkyZenithColorG, SkyZenithColorB) * SkyZenith;
        vec3 tint = mix(horizon, zenith, clamp(texCoord.y, 0.0, 1.0));
        vec3 twilight = mix(vec3(SkyTwilightSunColorR, SkyTwilightSunColorG, SkyTwilightSunColorB), vec3(SkyTwilightZenithColorR, SkyTwilightZenithColorG, SkyTwilightZenithColorB), texCoord.y);
        tint = mix(tint, twilight, TwilightFactor);
        tint = mix(vec3(SkyTwilightMoonColorR, SkyTwilightMoonColorG, SkyTwilightMoonColorB) * SkyNight, tint, DayFactor);
        tint *= 1.0 + vec3(SkyWarmth, 0.0, -SkyWarmth) * 0.2;
        color = mix(color, tint, clamp(SkyIntensity * SkyIntensityScale, 0.0, 1.0));
    }
    if (sky && GradientIntensity > 0.0) {
        float reach = mix(GradientNightSkyReach, GradientSkyReach, DayFactor);
        float t = clamp((texCoord.y + centered.x * GradientTilt) / max(reach, 0.001), 0.0, 1.0);
        t = smoothstep(0.0, max(GradientSoftness, 0.001), pow(t, max(GradientCurve, 0.001)));
        vec3 gradient = mix(vec3(GradientBottomColorR, GradientBottomColorG, GradientBottomColorB), vec3(GradientTopColorR, GradientTopColorG, GradientTopColorB), t);
        gradient += (hash(gl_FragCoord.xy) - 0.5) * GradientDither / 255.0;
        color = mix(color, gradient, clamp(GradientIntensity * GradientIntensityScale, 0.0, 1.0));
    }
    if (sky && CloudLayerEnabled > 0.0) {
        vec2 cloudUv = vec2(centered.x * aspect, texCoord.y) * CloudScale + vec2(TimeSeconds * CloudSpeed * 0.01, 0.0);
        vec2 cell = floor(cloudUv * 4.0);
        vec2 f = fract(cloudUv * 4.0);
        f = f * f * (3.0 - 2.0 * f);
        float noise = mix(mix(hash(cell), hash(cell + vec2(1.0, 0.0)), f.x), mix(hash(cell + vec2(0.0, 1.0)), hash(cell + vec2(1.0)), f.x), f.y);
        float cover = smoothstep(0.45 - CloudStyle * 0.05, 0.75, noise) * CloudOpacity * CloudLayerEnabled;
        vec3 cloud = mix(vec3(1.0), vec3(FogColorR, FogColorG, FogColorB), CloudFogMix) * mix(1.0 - CloudNightDarkening, 1.0, DayFactor);
        color = mix(color, cloud, cover);
    }

    // Biome fog: toward the biome fog colour by distance.
    if (BiomeFogEnabled > 0.5 && !sky) {
        vec3 fogColor = mix(vec3(FogColorR, FogColorG, FogColorB), color, BiomeFogColorBias);
        float fog = clamp((sceneDist - BiomeFogStart) / max(BiomeFogEnd - BiomeFogStart, 0.001), 0.0, 1.0) * BiomeFogDensity;
        color = mix(color, fogColor, clamp(fog * BiomeFogBlend, 0.0, 1.0));
    }

    // Ground fog: thick below a height above the camera, fading in with distance.
    if (GroundFogEnabled > 0.0) {
        vec2 ndc = centered * 2.0;
        float rayY = GroundFogCameraForwardY + ndc.y * GroundFogTanHalfFov * GroundFogCameraUpY - ndc.x * GroundFogTanHalfFov * aspect * GroundFogCameraLeftY;
        float fogDistance = sky ? GroundFogEndDistance : sceneDist;
        float height = rayY * fogDistance + GroundFogHeightLagOffset - GroundFogVerticalOffset;
        float layer = 1.0 - smoothstep(GroundFogThickness, GroundFogThickness + max(GroundFogEdgeSoftness, 0.001), height);
        float ramp = clamp((fogDistance - GroundFogStartDistance) / max(GroundFogEndDistance - GroundFogStartDistance, 0.001), 0.0, 1.0);
        vec3 fogColor = mix(vec3(GroundFogNightR, GroundFogNightG, GroundFogNightB), vec3(GroundFogDayR, GroundFogDayG, GroundFogDayB), DayFactor);
        color = mix(color, fogColor, clamp(layer * ramp * GroundFogDensity * GroundFogOpacity * GroundFogEnabled, 0.0, 1.0));
    }

    // Wet weather: highlights gain a sheen in rain.
    if (WetWeatherEnabled > 0.5) {
        float highlight = smoothstep(0.6, 1.0, luma(color));
        color += color * highlight * RainFactor * (WetWeatherSpecularBoost + WetWeatherBloomBoost) * 0.25;
    }

    // Underwater: moving caustics and a colour rolloff by distance.
    if (UnderwaterPolishEnabled > 0.5 && UnderwaterFlag > 0.5) {
        float caustic = sin(texCoord.x * 60.0 + TimeSeconds * 1.3) * sin(texCoord.y * 50.0 - TimeSeconds * 1.1);
        color += caustic * caustic * UnderwaterCausticStrength * 0.1;
        color *= exp(-sceneDist * UnderwaterColorRolloff * vec3(0.03, 0.01, 0.005));
    }

    // God rays: a radial blur of the sky toward the sun's (or moon's) screen position.
    if (GodRaysEnabled > 0.5 && GodRaysSkyType > 0.5) {
        bool sunUp = SunVisible > 0.5 && SunFade > 0.0;
        vec2 lightUv = sunUp ? vec2(SunUvX, SunUvY) : vec2(MoonUvX, MoonUvY);
        float lightStrength = sunUp ? SunFade * SunOcclusionVisibility : MoonFade * MoonVisible * GodRaysMoonStrength;
        lightStrength *= 1.0 - clamp(GodRayRainFactor / max(GodRaysRainCutoff, 0.001), 0.0, 1.0);
        lightStrength *= smoothstep(0.0, max(GodRaysTransitionDegrees, 0.001), abs(sin(SunAngle * 6.2831853)) * 90.0);
        int samples = int(clamp(GodRaysSamples, 1.0, 128.0));
        vec2 rayStep = (texCoord - lightUv) * GodRaysDensity / float(samples);
        vec2 uv = texCoord;
        float decay = 1.0;
        float rays = 0.0;
        for (int i = 0; i < 128; i++) {
            if (i >= samples) {
                break;
            }
            uv -= rayStep;
            float lit = depthAt(uv) <= 0.0 ? 1.0 : 0.0;
            lit *= 1.0 - smoothstep(GodRaysSunSize, GodRaysSunSize + GodRaysSunGlow, length((uv - lightUv) * vec2(aspect, 1.0)));
            rays += lit * decay * GodRaysWeight;
            decay *= GodRaysDecay;
        }
        vec3 sunColor = vec3(GodRaysSunColorR, GodRaysSunColorG, GodRaysSunColorB);
        color += sunColor * rays / float(samples) * GodRaysExposure * GodRaysStrength * lightStrength;
    }

    // Lens flare: the lens textures laid along the line from the sun through the screen centre.
    float flare = LensFlareAmount * LensFlareOpacity * LensFlareBrightness * SunVisible * (1.0 - smoothstep(0.0, max(LensFlareEdgeFade, 0.001), length(vec2(SunUvX, SunUvY) - 0.5) - 0.5));
    if (flare > 0.0) {
        vec2 sunUv = vec2(SunUvX, SunUvY);
        vec2 axis = (vec2(0.5) - sunUv) * LensFlareGhostSpread;
        vec2 flareUv = LensFlareGhostPixelation > 0.0 ? floor(texCoord / (texel * LensFlareGhostPixelation)) * texel * LensFlareGhostPixelation : texCoord;
        vec3 light = lensSprite(RbLensWideSampler, vec2(flareUv.x, 0.5 + (flareUv.y - 0.5) / max(LensFlareWideHeightScale, 0.001)), vec2(SunUvX + LensFlareWideOffsetX, 0.5 + (SunUvY + LensFlareWideOffsetY - 0.5) / max(LensFlareWideHeightScale, 0.001)), LensFlareWideSize, aspect);
        light += lensSprite(RbLensHaloSampler, flareUv, sunUv + vec2(LensFlareHaloOffsetX, LensFlareHaloOffsetY), LensFlareHaloSize, aspect);
        light += lensSprite(RbLensVerticalASampler, flareUv, sunUv + vec2(LensFlareVerticalOffsetX, LensFlareVerticalOffsetY + LensFlareVerticalScatter * centered.y), LensFlareVerticalSize, aspect);
        int ghosts = int(clamp(LensFlareGhostCount, 0.0, 6.0));
        if (ghosts > 0) light += lensSprite(RbLensDotASampler, flareUv, sunUv + axis * 0.4 + vec2(LensFlareGhost1OffsetX, LensFlareGhost1OffsetY), LensFlareGhost1Size, aspect);
        if (ghosts > 1) light += lensSprite(RbLensDotBSampler, flareUv, sunUv + axis * 0.8 + vec2(LensFlareGhost2OffsetX, LensFlareGhost2OffsetY), LensFlareGhost2Size, aspect);
        if (ghosts > 2) light += lensSprite(RbLensDotCSampler, flareUv, sunUv + axis * 1.2 + vec2(LensFlareGhost3OffsetX, LensFlareGhost3OffsetY), LensFlareGhost3Size, aspect);
        if (ghosts > 3) light += lensSprite(RbLensDotASampler, flareUv, sunUv + axis * 1.6 + vec2(LensFlareGhost4OffsetX, LensFlareGhost4OffsetY), LensFlareGhost4Size, aspect);
        if (ghosts > 4) light += lensSprite(RbLensDotBSampler, flareUv, sunUv + axis * 2.0 + vec2(LensFlareGhost5OffsetX, LensFlareGhost5OffsetY), LensFlareGhost5Size, aspect);
        if (ghosts > 5) light += lensSprite(RbLensDotCSampler, flareUv, sunUv + axis * 2.4 + vec2(LensFlareGhost6OffsetX, LensFlareGhost6OffsetY), LensFlareGhost6Size, aspect);
        // Hue shift as a rotation about the grey axis, in turns.
        float angle = LensFlareHueShift * 6.2831853;
        vec3 k = vec3(0.57735);
        light = light * cos(angle) + cross(k, light) * sin(angle) + k * dot(k, light) * (1.0 - cos(angle));
        color += saturate3(light, LensFlareSaturation) * flare;
    }

    // Camera noise: grain that changes at its speed.
    if (CameraNoiseEnabled > 0.5) {
        vec2 cell = floor(gl_FragCoord.xy / max(CameraNoiseSize, 1.0)) + floor(TimeSeconds * CameraNoiseSpeed * 24.0);
        vec3 grain = mix(vec3(hash(cell)), vec3(hash(cell), hash(cell + 17.0), hash(cell + 31.0)), CameraNoiseColor) - 0.5;
        color += grain * CameraNoiseIntensity * 0.2;
    }

    // Colour: saturation, vibrance, contrast, warmth, lift, gain.
    color = saturate3(color, Saturation);
    float chroma = max(color.r, max(color.g, color.b)) - min(color.r, min(color.g, color.b));
    color = saturate3(color, 1.0 + Vibrance * (1.0 - chroma));
    color = (color - 0.5) * Contrast + 0.5;
    color *= 1.0 + vec3(Warmth, 0.0, -Warmth) * 0.1;
    color = color * Gain + Lift * (1.0 - color);

    // Low light: desaturates toward a floor as the picture darkens.
    if (LowLightDesaturationEnabled > 0.5 && (!sky || LowLightDesaturationAffectSky > 0.5)) {
        float dark = 1.0 - smoothstep(LowLightDesaturationFull, max(LowLightDesaturationStart, LowLightDesaturationFull + 0.001), luma(color));
        dark = pow(dark, max(LowLightDesaturationCurve, 0.001)) * LowLightDesaturationStrength;
        color = saturate3(color, max(1.0 - dark, LowLightSaturationFloor));
    }

    // Colour grading.
    if (GradeExposure.x > 0.0) {
        vec3 graded = color * exp2(GradeExposure.y);
        float l = luma(graded);
        graded += GradeExposure.w * smoothstep(0.5, 1.0, l) * graded + GradeTone.x * (1.0 - smoothstep(0.0, 0.5, l)) * graded;
        graded = (graded - GradeTone.z) / max(GradeTone.y - GradeTone.z, 0.001);
        graded = (graded - 0.18) * GradeExposure.z + 0.18;
        graded *= 1.0 + vec3(GradeTone.w, GradeColor.x, -GradeTone.w) * 0.1;
        graded = saturate3(graded, GradeColor.z * (1.0 + GradeColor.y * (1.0 - chroma)));
        float lum = clamp(luma(graded) + GradeFade.z * 0.1, 0.0, 1.0);
        float shadowWeight = (1.0 - smoothstep(GradeLuminance.x, GradeLuminance.y, lum)) * GradeShadowTint.w;
        float highlightWeight = smoothstep(GradeLuminance.y, GradeLuminance.z, lum) * GradeHighlightTint.w;
        float midtoneWeight = (1.0 - shadowWeight - highlightWeight) * GradeMidtoneTint.w;
        graded += (GradeShadowTint.rgb - 0.50196081) * shadowWeight + (GradeMidtoneTint.rgb - 0.50196081) * midtoneWeight + (GradeHighlightTint.rgb - 0.50196081) * highlightWeight;
        graded = graded * GradeGain.x + GradeLuminance.w * (1.0 - graded);
        graded = (graded - GradeGain.y) / max(GradeGain.z - GradeGain.y, 0.001);
        vec3 rolloff = mix(vec3(GradeGain.w), vec3(GradeRolloff.x), step(vec3(0.5), graded)) * 0.5;
        graded = mix(graded, smoothstep(0.0, 1.0, graded), rolloff);
        graded = pow(max(graded, 0.0), vec3(1.0 / max(GradeColor.w, 0.001)));
        float hueAngle = GradeFade.y * 6.2831853;
        vec3 k = vec3(0.57735);
        graded = graded * cos(hueAngle) + cross(k, graded) * sin(hueAngle) + k * dot(k, graded) * (1.0 - cos(hueAngle));
        graded = mix(graded, vec3(0.5), GradeFade.x * 0.5);
        color = mix(color, graded, clamp(GradeFade.w * GradeExposure.x, 0.0, 1.0));
    }

    // Adaptive palette: snaps to the nearest of its colours, with an ordered dither.
    if (AdaptivePalette.x > 0.5) {
        int count = int(clamp(AdaptivePalette.y, 1.0, 32.0));
        vec2 ditherCell = floor(gl_FragCoord.xy / max(AdaptivePalette.w, 1.0));
        float dither = AdaptivePaletteDitherStyle > 0.5 ? hash(ditherCell) : fract(dot(ditherCell, vec2(0.5, 0.25)));
        vec3 target = color + (dither - 0.5) * AdaptivePalette.z * 0.1;
        vec3 best = AdaptivePaletteColors[0].rgb;
        for (int i = 1; i < 32; i++) {
            if (i >= count) {
                break;
            }
            if (dot(target - AdaptivePaletteColors[i].rgb, target - AdaptivePaletteColors[i].rgb) < dot(target - best, target - best)) {
                best = AdaptivePaletteColors[i].rgb;
            }
        }
        color = best;
    }

    // Vignette: darkens toward its colour outside its radius.
    if (Vignette.x > 0.5) {
        vec2 v = (centered - VignetteShape.yz) * vec2(mix(1.0, aspect, VignetteShape.x), 1.0);
        float edge = smoothstep(Vignette.z, Vignette.z + max(Vignette.w, 0.001), length(v) * 1.41421356);
        float amount = clamp(edge * (Vignette.y + VignetteShape.w) + VignetteColor.w * edge, 0.0, 1.0);
        color = mix(color, VignetteColor.rgb, amount);
    }

    fragColor = vec4(color, 1.0);
}

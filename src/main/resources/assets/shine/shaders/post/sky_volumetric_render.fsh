#version 330

// Sky volumetric render: marches the view ray up to the scene (or the volume distance) and adds
// light scattered at every sample the near or far light map sees lit.
// The vertex program is minecraft:core/screenquad. Scene depth is reverse-Z (1 near, 0 far);
// the light maps hold 0..1 depth from the light, 1 where nothing occludes.

uniform sampler2D MainDepthSampler;
uniform sampler2D LightShadowSampler;
uniform sampler2D LightApertureSampler;
uniform sampler2D FarLightShadowSampler;
uniform sampler2D FarLightApertureSampler;

layout(std140) uniform SkyVolumetricConfig {
    float VolumeEnabled;
    float VolumeIntensity;
    float VolumeSamples;
    float VolumeDensity;
    float VolumeSmoothing;
    float VolumeSurfaceLight;
    float VolumeSourceMode;
    float VolumeSourceBlend;
    float VolumeDistance;
    float VolumeShaftContrast;
    float VolumeWorldScale;
    float VolumeSkySpread;
    float VolumeSkyThreshold;
    float VolumeNearFade;
    float VolumeSunColorR;
    float VolumeSunColorG;
    float VolumeSunColorB;
    float VolumeDayFactor;
    float VolumeFrameIndex;
    float VolumeSkyVisibility;
    float VolumeDustAmount;
    float VolumeSurfaceOcclusion;
    float VolumeSurfaceShadow;
    float VolumeShadowSharpness;
    float VolumeSideVisibility;
    float VolumePad0;
    float VolumePad1;
    float VolumePad2;
};

// Camera-relative: positions are offsets from the camera; the light-space matrix takes
// positions relative to the light eye, which is the offset plus CameraFromLightEye.
layout(std140) uniform SkyVolumetricCamera {
    vec3 CameraForward;
    float CameraPad0;
    vec3 CameraUp;
    float CameraPad1;
    vec3 CameraLeft;
    float CameraPad2;
    float TanHalfFov;
    float CameraAspect;
    float CameraNear;
    float CameraFar;
    vec3 WrappedCameraPosition;
    float CameraFrameIndex;
    vec3 LightDirection;
    float CameraSkyExposure;
    vec3 PreviousForward;
    float CameraPad3;
    vec3 PreviousUp;
    float CameraPad4;
    vec3 PreviousLeft;
    float CameraPad5;
    float PreviousTanHalfFov;
    float PreviousAspect;
    float PreviousNear;
    float PreviousFar;
    vec3 CameraDelta;
    float HistoryValid;
    mat4 LightViewProjection;
    vec3 CameraFromLightEye;
    float LightMapValid;
    float LightMapTexelSize;
    float LightDepthBias;
    float LightExtent;
    float LightMapResolution;
    vec3 LatticeCameraPosition;
    float CameraPad6;
    mat4 InverseViewProjection;
};

layout(std140) uniform SkyVolumetricFarShadow {
    mat4 FarLightViewProjection;
    vec3 CameraFromFarLightEye;
    float FarLightMapValid;
    float FarLightMapTexelSize;
    float FarLightDepthBias;
    float FarLightExtent;
    float FarLightMapResolution;
};

in vec2 texCoord;

out vec4 fragColor;

// Reverse-Z depth to distance along the view axis.
float viewDistance(float depth, float near, float far) {
    return near * far / (depth * (far - near) + near);
}

// The camera-relative direction through a screen point.
vec3 viewRay(vec2 uv) {
    vec2 ndc = uv * 2.0 - 1.0;
    return CameraForward + ndc.x * TanHalfFov * CameraAspect * -CameraLeft + ndc.y * TanHalfFov * CameraUp;
}

float hash(vec3 p) {
    return fract(sin(dot(p, vec3(12.9898, 78.233, 37.719))) * 43758.5453);
}

// Light reaching a camera-relative point: 1 lit, 0 shadowed, scaled by the aperture openness.
float lightAt(vec3 p) {
    vec4 clip = LightViewProjection * vec4(p + CameraFromLightEye, 1.0);
    vec3 ndc = clip.xyz / clip.w;
    if (LightMapValid > 0.5 && all(lessThan(abs(ndc.xy), vec2(1.0)))) {
        vec2 uv = ndc.xy * 0.5 + 0.5;
        float lit = ndc.z * 0.5 + 0.5 - LightDepthBias <= texture(LightShadowSampler, uv).r ? 1.0 : 0.0;
        return lit * mix(1.0, texture(LightApertureSampler, uv).r, VolumeSourceBlend);
    }
    clip = FarLightViewProjection * vec4(p + CameraFromFarLightEye, 1.0);
    ndc = clip.xyz / clip.w;
    if (FarLightMapValid > 0.5 && all(lessThan(abs(ndc.xy), vec2(1.0)))) {
        vec2 uv = ndc.xy * 0.5 + 0.5;
        float lit = ndc.z * 0.5 + 0.5 - FarLightDepthBias <= texture(FarLightShadowSampler, uv).r ? 1.0 : 0.0;
        return lit * mix(1.0, texture(FarLightApertureSampler, uv).r, VolumeSourceBlend);
    }
    // Past both maps the light is open sky.
    return 1.0;
}

void main() {
    if (VolumeEnabled < 0.5) {
        fragColor = vec4(0.0);
        return;
    }
    float depth = texture(MainDepthSampler, texCoord).r;
    bool sky = depth <= 0.0;
    vec3 ray = viewRay(texCoord);
    float rayScale = length(ray);
    vec3 dir = ray / rayScale;
    float sceneDistance = viewDistance(depth, CameraNear, CameraFar) * rayScale;
    float end = min(sky ? VolumeDistance : sceneDistance, VolumeDistance);
    int samples = int(clamp(VolumeSamples, 1.0, 64.0));
    float stepLength = end / float(samples);
    // A per-pixel, per-frame jitter; the temporal pass averages it away.
    float jitter = hash(vec3(gl_FragCoord.xy, VolumeFrameIndex));
    // Forward scattering toward the light, with a floor for looking from the side.
    float facing = max(dot(dir, normalize(LightDirection)), 0.0);
    float phase = mix(VolumeSideVisibility, 1.0, pow(facing, max(1.0, 16.0 * (1.0 - VolumeSkySpread))));
    float scatter = 0.0;
    for (int i = 0; i < 64; i++) {
        if (i >= samples) {
            break;
        }
        float t = (float(i) + jitter) * stepLength;
        vec3 p = dir * t;
        float dust = 1.0 + VolumeDustAmount * (hash(floor((p + LatticeCameraPosition) * VolumeWorldScale)) - 0.5);
        float nearFade = smoothstep(0.0, max(VolumeNearFade, 0.001), t);
        scatter += lightAt(p) * dust * nearFade * exp(-VolumeDensity * t * 0.01) * VolumeDensity * stepLength * 0.01;
    }
    // The surface the ray ends on is lit or shadowed too.
    if (!sky) {
        float surfaceLit = lightAt(dir * end);
        scatter += surfaceLit * VolumeSurfaceLight * 0.1 - (1.0 - surfaceLit) * VolumeSurfaceShadow * 0.05;
        scatter *= 1.0 - VolumeSurfaceOcclusion * (1.0 - surfaceLit) * 0.5;
    } else {
        scatter *= VolumeSkyVisibility * smoothstep(VolumeSkyThreshold, 1.0, facing + VolumeSkyThreshold);
    }
    vec3 light = vec3(VolumeSunColorR, VolumeSunColorG, VolumeSunColorB) * VolumeDayFactor;
    // Source mode 1 takes part of the light from the sky instead of the sun.
    if (VolumeSourceMode > 0.5) {
        light = mix(light, vec3(0.55, 0.7, 1.0) * VolumeDayFactor, VolumeSourceBlend);
    }
    float amount = max(scatter, 0.0) * phase * VolumeIntensity * CameraSkyExposure;
    fragColor = vec4(light * amount, clamp(amount, 0.0, 1.0));
}

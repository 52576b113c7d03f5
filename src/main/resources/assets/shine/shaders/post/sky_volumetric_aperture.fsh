#version 330

// Sky volumetric aperture: for each light-map texel, how open the light's path is around it
// (r) and the smoothed occluder depth (g), over a kernel set by the smoothing and shadow sharpness.
// The vertex program is minecraft:core/screenquad. Scene depth is reverse-Z (1 near, 0 far);
// the light maps hold 0..1 depth from the light, 1 where nothing occludes.

uniform sampler2D LightShadowSampler;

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

in vec2 texCoord;

out vec4 fragColor;

void main() {
    if (VolumeEnabled < 0.5 || LightMapValid < 0.5) {
        fragColor = vec4(1.0, 1.0, 1.0, 1.0);
        return;
    }
    // A sharper shadow narrows the kernel; smoothing widens it.
    float radius = max(1.0, VolumeSmoothing * 4.0 * (1.0 - 0.75 * clamp(VolumeShadowSharpness, 0.0, 1.0)));
    float open = 0.0;
    float depth = 0.0;
    for (int y = -2; y <= 2; y++) {
        for (int x = -2; x <= 2; x++) {
            float d = texture(LightShadowSampler, texCoord + vec2(x, y) * radius * 0.5 * LightMapTexelSize).r;
            open += d >= 1.0 - LightDepthBias ? 1.0 : 0.0;
            depth += d;
        }
    }
    fragColor = vec4(open / 25.0, depth / 25.0, 0.0, 1.0);
}

#version 330

// Sky volumetric aperture contrast: pushes the aperture's openness apart around one half by the
// shaft contrast, so shafts get crisp edges; the smoothed depth passes through.
// The vertex program is minecraft:core/screenquad. Scene depth is reverse-Z (1 near, 0 far);
// the light maps hold 0..1 depth from the light, 1 where nothing occludes.

uniform sampler2D LightApertureSampler;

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
    vec4 aperture = texture(LightApertureSampler, texCoord);
    if (VolumeEnabled < 0.5 || LightMapValid < 0.5) {
        fragColor = aperture;
        return;
    }
    float open = clamp((aperture.r - 0.5) * max(VolumeShaftContrast, 0.0) + 0.5, 0.0, 1.0);
    fragColor = vec4(open, aperture.g, 0.0, 1.0);
}

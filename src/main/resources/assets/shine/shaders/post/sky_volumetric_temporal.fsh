#version 330

// Sky volumetric temporal: blends this frame's volume with the last one, reprojected through
// the previous camera, where the history is valid and the depths agree.
// The vertex program is minecraft:core/screenquad. Scene depth is reverse-Z (1 near, 0 far);
// the light maps hold 0..1 depth from the light, 1 where nothing occludes.

uniform sampler2D CurrentSampler;
uniform sampler2D HistorySampler;
uniform sampler2D CurrentDepthSampler;
uniform sampler2D PreviousDepthSampler;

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

// Reverse-Z depth to distance along the view axis.
float viewDistance(float depth, float near, float far) {
    return near * far / (depth * (far - near) + near);
}

// The camera-relative direction through a screen point.
vec3 viewRay(vec2 uv) {
    vec2 ndc = uv * 2.0 - 1.0;
    return CameraForward + ndc.x * TanHalfFov * CameraAspect * -CameraLeft + ndc.y * TanHalfFov * CameraUp;
}

void main() {
    vec4 current = texture(CurrentSampler, texCoord);
    if (VolumeEnabled < 0.5 || HistoryValid < 0.5) {
        fragColor = current;
        return;
    }
    float depth = texture(CurrentDepthSampler, texCoord).r;
    float dist = depth <= 0.0 ? VolumeDistance : viewDistance(depth, CameraNear, CameraFar);
    // The same point as seen by the previous camera (CameraDelta is this camera minus the last).
    vec3 p = viewRay(texCoord) * dist + CameraDelta;
    float z = dot(p, PreviousForward);
    vec2 previousUv = vec2(dot(p, -PreviousLeft) / (z * PreviousTanHalfFov * PreviousAspect), dot(p, PreviousUp) / (z * PreviousTanHalfFov)) * 0.5 + 0.5;
    if (z <= 0.0 || any(lessThan(previousUv, vec2(0.0))) || any(greaterThan(previousUv, vec2(1.0)))) {
        fragColor = current;
        return;
    }
    float previousDepth = texture(PreviousDepthSampler, previousUv).r;
    float previousDistance = previousDepth <= 0.0 ? VolumeDistance : viewDistance(previousDepth, PreviousNear, PreviousFar);
    float agreement = 1.0 - smoothstep(0.05, 0.2, abs(previousDistance - z) / max(z, 0.001));
    float weight = clamp(VolumeSmoothing, 0.0, 0.95) * agreement;
    fragColor = mix(current, texture(HistorySampler, previousUv), weight);
}

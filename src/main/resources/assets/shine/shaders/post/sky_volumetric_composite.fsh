#version 330

// Sky volumetric composite: adds the resolved volume light over the scene, taking a volume
// texel only where its depth matches the scene, and less behind translucent layers.
// The vertex program is minecraft:core/screenquad. Scene depth is reverse-Z (1 near, 0 far);
// the light maps hold 0..1 depth from the light, 1 where nothing occludes.

uniform sampler2D MainSampler;
uniform sampler2D OpaqueMainSampler;
uniform sampler2D MainDepthSampler;
uniform sampler2D TerrainDepthSampler;
uniform sampler2D VolumeSampler;
uniform sampler2D VolumeDepthSampler;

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
    vec4 scene = texture(MainSampler, texCoord);
    if (VolumeEnabled < 0.5) {
        fragColor = scene;
        return;
    }
    float depth = texture(MainDepthSampler, texCoord).r;
    float terrainDepth = texture(TerrainDepthSampler, texCoord).r;
    vec4 volume = texture(VolumeSampler, texCoord);
    // The volume is a smaller target; where its depth disagrees with the scene's it is an edge.
    float edge = abs(texture(VolumeDepthSampler, texCoord).r - depth);
    volume *= 1.0 - smoothstep(0.001, 0.01, edge);
    // Something translucent in front of the terrain hides the volume behind it by how much it
    // changed the picture.
    if (depth > terrainDepth) {
        vec3 opaque = texture(OpaqueMainSampler, texCoord).rgb;
        volume *= 1.0 - clamp(distance(scene.rgb, opaque), 0.0, 1.0);
    }
    fragColor = vec4(scene.rgb + volume.rgb, scene.a);
}

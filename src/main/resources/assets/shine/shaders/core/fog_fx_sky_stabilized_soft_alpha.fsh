#version 330

// Fragment stage for the game's core/particle vertex shader: texture times vertex colour (lightmap included) and fog.

uniform sampler2D Sampler0;
uniform sampler2D Sampler2;

uniform sampler2D ShineTerrainDepthSampler;

layout(std140) uniform ShineFogFxSkyStabilizer {
    float OpenSkyOpacity;
};

layout(std140) uniform Globals {
    ivec3 CameraBlockPos;
    vec3 CameraOffset;
    vec2 ScreenSize;
    float GlintAlpha;
    float GameTime;
    int MenuBlurRadius;
};

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

layout(std140) uniform Projection {
    mat4 ProjMat;
};

layout(std140) uniform Fog {
    vec4 FogColor;
    float FogEnvironmentalStart;
    float FogEnvironmentalEnd;
    float FogRenderDistanceStart;
    float FogRenderDistanceEnd;
    float FogSkyEnd;
    float FogCloudsEnd;
};

in float sphericalVertexDistance;
in float cylindricalVertexDistance;
in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

float linearFog(float distance, float start, float end) {
    if (distance <= start) {
        return 0.0;
    }
    if (distance >= end) {
        return 1.0;
    }
    return (distance - start) / (end - start);
}

// The stronger of the environmental (spherical) and render-distance (cylindrical) fog, scaled by the fog colour's alpha.
float fogAmount() {
    return max(linearFog(sphericalVertexDistance, FogEnvironmentalStart, FogEnvironmentalEnd),
            linearFog(cylindricalVertexDistance, FogRenderDistanceStart, FogRenderDistanceEnd)) * FogColor.a;
}

// The terrain depth target stays at the cleared far depth (0 with reverse-Z) where only sky is behind the particle.
float skyOpacity() {
    float terrainDepth = texelFetch(ShineTerrainDepthSampler, ivec2(gl_FragCoord.xy), 0).r;
    return terrainDepth <= 0.0 ? OpenSkyOpacity : 1.0;
}

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    color.a *= skyOpacity();
    // Soft alpha: no cut-out threshold, only fully transparent texels are dropped.
    if (color.a < 1.0 / 255.0) {
        discard;
    }
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fogAmount()), color.a);
}

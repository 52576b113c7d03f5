#version 330

// Fragment stage for the game's core/particle vertex shader: texture times vertex colour (lightmap included) and fog.

uniform sampler2D Sampler0;
uniform sampler2D Sampler2;

uniform sampler2D ShineTerrainDepthSampler;

layout(std140) uniform ShineParticleDepthSoftness {
    float DepthSoftness;
    float DepthSoftnessBias;
    float DepthSoftnessBand;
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

// Reverse-Z: a larger depth is closer, so the particle sits in front of the terrain by its depth minus the terrain's.
// Within the band above the bias the particle fades in; softness 0 keeps the hard depth cut.
float depthFade() {
    float terrainDepth = texelFetch(ShineTerrainDepthSampler, ivec2(gl_FragCoord.xy), 0).r;
    float gap = gl_FragCoord.z - terrainDepth - DepthSoftnessBias;
    return mix(1.0, clamp(gap / max(DepthSoftnessBand, 1.0e-9), 0.0, 1.0), DepthSoftness);
}

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    color.a *= depthFade();
    // Soft alpha: no cut-out threshold, only fully transparent texels are dropped.
    if (color.a < 1.0 / 255.0) {
        discard;
    }
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fogAmount()), color.a);
}

#version 330

// Fragment program of the rim light pass; the vertex program is minecraft:core/screenquad.
// Brightens the silhouette edges of what the rim mask marks, toward the sun's tint. Depth is
// reverse-Z (1 near, 0 far).

uniform sampler2D MainSampler;
uniform sampler2D MainDepthSampler;
uniform sampler2D RimMaskSampler;
// 14x1 settings, one 0..1 value per texel, packed by RimLightRenderer.uploadSettings.
uniform sampler2D RimSettingsSampler;

in vec2 texCoord;

out vec4 fragColor;

float setting(int index) {
    return texture(RimSettingsSampler, vec2((float(index) + 0.5) / 14.0, 0.5)).r;
}

void main() {
    vec4 scene = texture(MainSampler, texCoord);
    float mode = setting(0) * 2.0;
    float mask = texture(RimMaskSampler, texCoord).r;
    if (mode < 0.5 || mask <= 0.0) {
        fragColor = scene;
        return;
    }
    // Unpacked to the ranges the renderer packed them from.
    float colorInfluence = setting(1) * 2.0;
    float thickness = setting(2) * 11.0 + 1.0;
    float strength = setting(3) * 0.9 + 0.1;
    float depthThreshold = setting(4) * 0.9 + 0.1;
    float maxDistance = setting(5) * 112.0 + 16.0;
    float near = setting(6) * 0.49 + 0.01;
    float far = setting(7) * 480.0 + 32.0;
    float day = setting(8);
    float rain = setting(9);
    vec3 sun = vec3(setting(10), setting(11), setting(12));
    float darknessResponse = setting(13);

    vec2 texel = 1.0 / vec2(textureSize(MainSampler, 0));
    float depth = near * far / (texture(MainDepthSampler, texCoord).r * (far - near) + near);
    if (depth > maxDistance) {
        fragColor = scene;
        return;
    }
    // An edge is a neighbour, within the thickness, that lies further back by the threshold.
    float rim = 0.0;
    for (int i = 0; i < 8; i++) {
        float angle = float(i) * 0.78539816;
        vec2 uv = texCoord + vec2(cos(angle), sin(angle)) * thickness * texel;
        float neighbour = near * far / (texture(MainDepthSampler, uv).r * (far - near) + near);
        rim = max(rim, smoothstep(depthThreshold, depthThreshold * 2.0, neighbour - depth));
    }
    rim *= mask * (1.0 - smoothstep(maxDistance * 0.75, maxDistance, depth));
    vec3 tint = mix(sun, sun * scene.rgb * 2.0, clamp(colorInfluence * 0.5, 0.0, 1.0));
    // Stronger in daylight, weaker in rain; the darkness response lifts rims in dark scenes.
    float light = mix(0.5, 1.0, day) * (1.0 - rain * 0.5) * mix(1.0, 2.0 - dot(scene.rgb, vec3(0.2126, 0.7152, 0.0722)) * 2.0, darknessResponse);
    fragColor = vec4(scene.rgb + tint * rim * strength * light, scene.a);
}

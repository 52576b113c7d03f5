#version 330

// Sky volumetric depth: the scene depth brought down to the volume target size, keeping the
// nearest of the four covered texels so thin edges are not lost.
// The vertex program is minecraft:core/screenquad. Scene depth is reverse-Z (1 near, 0 far);
// the light maps hold 0..1 depth from the light, 1 where nothing occludes.

uniform sampler2D MainDepthSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 texel = 1.0 / vec2(textureSize(MainDepthSampler, 0));
    float d = texture(MainDepthSampler, texCoord).r;
    d = max(d, texture(MainDepthSampler, texCoord + vec2(texel.x, 0.0)).r);
    d = max(d, texture(MainDepthSampler, texCoord + vec2(0.0, texel.y)).r);
    d = max(d, texture(MainDepthSampler, texCoord + texel).r);
    fragColor = vec4(d, d, d, 1.0);
}

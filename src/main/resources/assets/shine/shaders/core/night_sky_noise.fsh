#version 330

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

layout(std140) uniform ShineNightSkyNoise {
    vec4 NoiseBaseColor;
    vec4 NoiseAccentColor;
};

in vec4 pattern;

out vec4 fragColor;

void main() {
    // Red is the accent pattern, green the broad pattern and blue the horizon fade. NoiseBaseColor.a is the opacity;
    // ColorModulator.a carries the night and weather fade.
    vec3 color = mix(NoiseBaseColor.rgb, NoiseAccentColor.rgb, pattern.r);
    float alpha = NoiseBaseColor.a * pattern.b * mix(0.5, 1.0, pattern.g) * ColorModulator.a;
    fragColor = vec4(color, alpha);
}

#version 330

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

in vec3 skyDirection;

out vec4 fragColor;

void main() {
    // ColorModulator.rgb is the sky colour; its w flags the full-night dome, which darkens below the horizon.
    float below = clamp(-normalize(skyDirection).y * 4.0, 0.0, 1.0);
    fragColor = vec4(ColorModulator.rgb * (1.0 - 0.5 * ColorModulator.a * below), 1.0);
}

#version 330

// Fragment stage for the game's core/position_tex vertex shader.

uniform sampler2D Sampler0;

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

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    // The current sun frame from the atlas, tinted and faded by the colour modulator; blended by alpha.
    vec4 color = texture(Sampler0, texCoord0) * ColorModulator;
    if (color.a == 0.0) {
        discard;
    }
    fragColor = color;
}

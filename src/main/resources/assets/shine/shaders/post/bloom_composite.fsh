#version 330

// Bloom composite: the scene plus the blurred glow times the strength.
uniform sampler2D MainSampler;
uniform sampler2D BloomSampler;

layout(std140) uniform BloomComposite {
    float Strength;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 scene = texture(MainSampler, texCoord);
    fragColor = vec4(scene.rgb + texture(BloomSampler, texCoord).rgb * Strength, scene.a);
}

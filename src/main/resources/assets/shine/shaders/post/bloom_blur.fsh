#version 330

// One bloom blur pass: a 3x3 tent filter whose taps lie Offset apart (in texture coordinates).
uniform sampler2D InSampler;

layout(std140) uniform BloomBlur {
    vec2 Offset;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 across = vec2(Offset.x, -Offset.y);
    vec3 sum = texture(InSampler, texCoord).rgb * 4.0;
    sum += (texture(InSampler, texCoord + vec2(Offset.x, 0.0)).rgb + texture(InSampler, texCoord - vec2(Offset.x, 0.0)).rgb
        + texture(InSampler, texCoord + vec2(0.0, Offset.y)).rgb + texture(InSampler, texCoord - vec2(0.0, Offset.y)).rgb) * 2.0;
    sum += texture(InSampler, texCoord + Offset).rgb + texture(InSampler, texCoord - Offset).rgb
        + texture(InSampler, texCoord + across).rgb + texture(InSampler, texCoord - across).rgb;
    fragColor = vec4(sum / 16.0, 1.0);
}

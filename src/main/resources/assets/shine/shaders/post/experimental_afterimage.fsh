#version 330

// Fragment program of the psychedelic afterimage pass; the vertex program is minecraft:core/screenquad.
// Lays up to twelve captured frames over the current one, each by its weight.

uniform sampler2D MainSampler;
uniform sampler2D AfterimageEcho0Sampler;
uniform sampler2D AfterimageEcho1Sampler;
uniform sampler2D AfterimageEcho2Sampler;
uniform sampler2D AfterimageEcho3Sampler;
uniform sampler2D AfterimageEcho4Sampler;
uniform sampler2D AfterimageEcho5Sampler;
uniform sampler2D AfterimageEcho6Sampler;
uniform sampler2D AfterimageEcho7Sampler;
uniform sampler2D AfterimageEcho8Sampler;
uniform sampler2D AfterimageEcho9Sampler;
uniform sampler2D AfterimageEcho10Sampler;
uniform sampler2D AfterimageEcho11Sampler;

layout(std140) uniform AfterimageCompositeConfig {
    float AfterimageEnabled;
    float AfterimageStrength;
    float AfterimageEchoCount;
    float AfterimageOffsetPixels;
    float AfterimageColorSplit;
    float EchoWeight0;
    float EchoWeight1;
    float EchoWeight2;
    float EchoWeight3;
    float EchoWeight4;
    float EchoWeight5;
    float EchoWeight6;
    float EchoWeight7;
    float EchoWeight8;
    float EchoWeight9;
    float EchoWeight10;
    float EchoWeight11;
    float AfterimageTimeSeconds;
    float AfterimageIntervalSeconds;
    float AfterimagePeripheral;
};

in vec2 texCoord;

out vec4 fragColor;

void echo(vec4 tap, float red, float blue, float weight, inout float total, inout vec3 sum) {
    sum += vec3(red, tap.g, blue) * weight;
    total += weight;
}

void main() {
    vec4 current = texture(MainSampler, texCoord);
    if (AfterimageEnabled < 0.5) {
        fragColor = current;
        return;
    }
    vec2 texel = 1.0 / vec2(textureSize(MainSampler, 0));
    // Each older echo drifts a little further, slowly turning with time over its interval.
    float turn = AfterimageTimeSeconds / max(AfterimageIntervalSeconds, 0.001);
    vec2 shift = vec2(cos(turn), sin(turn)) * AfterimageOffsetPixels * texel / max(AfterimageEchoCount, 1.0);
    vec2 split = vec2(AfterimageColorSplit, 0.0) * texel;
    float total = 0.0;
    vec3 sum = vec3(0.0);
    echo(texture(AfterimageEcho0Sampler, texCoord + shift * 1.0), texture(AfterimageEcho0Sampler, texCoord + (shift + split) * 1.0).r, texture(AfterimageEcho0Sampler, texCoord + (shift - split) * 1.0).b, EchoWeight0, total, sum);
    echo(texture(AfterimageEcho1Sampler, texCoord + shift * 2.0), texture(AfterimageEcho1Sampler, texCoord + (shift + split) * 2.0).r, texture(AfterimageEcho1Sampler, texCoord + (shift - split) * 2.0).b, EchoWeight1, total, sum);
    echo(texture(AfterimageEcho2Sampler, texCoord + shift * 3.0), texture(AfterimageEcho2Sampler, texCoord + (shift + split) * 3.0).r, texture(AfterimageEcho2Sampler, texCoord + (shift - split) * 3.0).b, EchoWeight2, total, sum);
    echo(texture(AfterimageEcho3Sampler, texCoord + shift * 4.0), texture(AfterimageEcho3Sampler, texCoord + (shift + split) * 4.0).r, texture(AfterimageEcho3Sampler, texCoord + (shift - split) * 4.0).b, EchoWeight3, total, sum);
    echo(texture(AfterimageEcho4Sampler, texCoord + shift * 5.0), texture(AfterimageEcho4Sampler, texCoord + (shift + split) * 5.0).r, texture(AfterimageEcho4Sampler, texCoord + (shift - split) * 5.0).b, EchoWeight4, total, sum);
    echo(texture(AfterimageEcho5Sampler, texCoord + shift * 6.0), texture(AfterimageEcho5Sampler, texCoord + (shift + split) * 6.0).r, texture(AfterimageEcho5Sampler, texCoord + (shift - split) * 6.0).b, EchoWeight5, total, sum);
    echo(texture(AfterimageEcho6Sampler, texCoord + shift * 7.0), texture(AfterimageEcho6Sampler, texCoord + (shift + split) * 7.0).r, texture(AfterimageEcho6Sampler, texCoord + (shift - split) * 7.0).b, EchoWeight6, total, sum);
    echo(texture(AfterimageEcho7Sampler, texCoord + shift * 8.0), texture(AfterimageEcho7Sampler, texCoord + (shift + split) * 8.0).r, texture(AfterimageEcho7Sampler, texCoord + (shift - split) * 8.0).b, EchoWeight7, total, sum);
    echo(texture(AfterimageEcho8Sampler, texCoord + shift * 9.0), texture(AfterimageEcho8Sampler, texCoord + (shift + split) * 9.0).r, texture(AfterimageEcho8Sampler, texCoord + (shift - split) * 9.0).b, EchoWeight8, total, sum);
    echo(texture(AfterimageEcho9Sampler, texCoord + shift * 10.0), texture(AfterimageEcho9Sampler, texCoord + (shift + split) * 10.0).r, texture(AfterimageEcho9Sampler, texCoord + (shift - split) * 10.0).b, EchoWeight9, total, sum);
    echo(texture(AfterimageEcho10Sampler, texCoord + shift * 11.0), texture(AfterimageEcho10Sampler, texCoord + (shift + split) * 11.0).r, texture(AfterimageEcho10Sampler, texCoord + (shift - split) * 11.0).b, EchoWeight10, total, sum);
    echo(texture(AfterimageEcho11Sampler, texCoord + shift * 12.0), texture(AfterimageEcho11Sampler, texCoord + (shift + split) * 12.0).r, texture(AfterimageEcho11Sampler, texCoord + (shift - split) * 12.0).b, EchoWeight11, total, sum);
    // Peripheral weighting keeps the centre of the screen clearer.
    float edge = mix(1.0, clamp(length(texCoord - 0.5) * 2.0, 0.0, 1.0), AfterimagePeripheral);
    float amount = clamp(total, 0.0, 1.0) * AfterimageStrength * edge;
    vec3 echoes = total > 0.0 ? sum / total : current.rgb;
    fragColor = vec4(mix(current.rgb, max(current.rgb, echoes), clamp(amount, 0.0, 1.0)), 1.0);
}

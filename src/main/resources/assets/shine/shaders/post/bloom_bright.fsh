#version 330

// Bloom bright pass: keeps what is brighter than the threshold, with a soft knee around it, from
// sources no brighter than the highlight clamp and no farther than the bloom distance.
uniform sampler2D MainSampler;
uniform sampler2D MainDepthSampler;

layout(std140) uniform BloomBright {
    float Threshold;
    float SoftKnee;
    float HighlightClamp;
    float BloomDistance;
    float NearPlane;
    float FarPlane;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 color = min(texture(MainSampler, texCoord).rgb, vec3(HighlightClamp));
    float brightness = max(color.r, max(color.g, color.b));
    // Quadratic from Threshold - knee to Threshold + knee, then linear above the threshold.
    float knee = Threshold * SoftKnee + 1.0e-5;
    float soft = clamp(brightness - Threshold + knee, 0.0, 2.0 * knee);
    soft = soft * soft / (4.0 * knee);
    float weight = max(soft, brightness - Threshold) / max(brightness, 1.0e-5);
    // Depth back to the distance from the camera in blocks.
    float ndcDepth = texture(MainDepthSampler, texCoord).r * 2.0 - 1.0;
    float viewDistance = 2.0 * NearPlane * FarPlane / (FarPlane + NearPlane - ndcDepth * (FarPlane - NearPlane));
    fragColor = vec4(color * weight * step(viewDistance, BloomDistance), 1.0);
}

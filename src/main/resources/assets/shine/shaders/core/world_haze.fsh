#version 330

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

layout(std140) uniform ShineWorldHaze {
    vec4 HazeLowerColor;
    vec4 HazeMiddleColor;
    vec4 HazeUpperColor;
    vec4 HazeAccentColor;
    vec4 HazeShape;
};

in float heightFraction;

out vec4 fragColor;

float smooth01(float value) {
    float t = clamp(value, 0.0, 1.0);
    return t * t * (3.0 - 2.0 * t);
}

void main() {
    // The w components: lower = density, middle = falloff, upper = accent density, accent = 1 on the accent layer.
    float t = clamp(heightFraction, 0.0, 1.0);
    float span = HazeShape.z - HazeShape.x;
    float middle = span <= 0.001 ? 0.5 : clamp((HazeShape.y - HazeShape.x) / span, 0.08, 0.92);
    float lowerPart = middle <= 0.001 ? 1.0 : smooth01(t / middle);
    float upperPart = smooth01((t - middle) / max(0.001, 1.0 - middle));
    // Rises up to the middle height, then fades toward the top; a smaller falloff gives a longer tail.
    float exponent = clamp(1.0 / max(0.35, HazeMiddleColor.w), 0.45, 2.25);
    float envelope = lowerPart * pow(1.0 - upperPart, exponent);
    bool accent = HazeAccentColor.w > 0.5;
    float density = accent ? HazeUpperColor.w : HazeLowerColor.w;
    vec3 color = accent ? HazeAccentColor.rgb
            : t <= middle ? mix(HazeLowerColor.rgb, HazeMiddleColor.rgb, lowerPart)
            : mix(HazeMiddleColor.rgb, HazeUpperColor.rgb, upperPart);
    fragColor = vec4(color, clamp(density * envelope, 0.0, 1.0) * ColorModulator.a);
}

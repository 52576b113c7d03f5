#version 330

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

layout(std140) uniform Projection {
    mat4 ProjMat;
};

layout(std140) uniform ShineWorldHaze {
    vec4 HazeLowerColor;
    vec4 HazeMiddleColor;
    vec4 HazeUpperColor;
    vec4 HazeAccentColor;
    vec4 HazeShape;
};

in vec3 Position;

out float heightFraction;

void main() {
    // Position is on a unit cylinder with y from 0 to 1. HazeShape holds bottom y, middle y, top y and radius;
    // the radius widens from 0.98x at the bottom to 1.06x at the top.
    float t = clamp(Position.y, 0.0, 1.0);
    float radius = HazeShape.w * (0.98 + t * t * 0.08);
    vec3 position = vec3(Position.x * radius, mix(HazeShape.x, HazeShape.z, t), Position.z * radius);
    gl_Position = ProjMat * ModelViewMat * vec4(position, 1.0);
    heightFraction = t;
}

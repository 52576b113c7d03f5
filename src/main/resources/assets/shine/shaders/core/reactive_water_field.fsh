#version 330

in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // Encoded ripple and foam values: written as they come, without blending.
    fragColor = vertexColor;
}

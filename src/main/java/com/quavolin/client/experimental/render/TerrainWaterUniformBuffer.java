package com.quavolin.client.experimental.render;

import org.joml.Matrix4f;

/**
 * The terrain water-reflection and caustics uniforms, written by name so one producer
 * (WaterReflectionShaderBridge.populateTerrainUniforms) serves every backend: the OpenGL path sets
 * program uniforms, a buffer-backed path lays the same names out in its uniform block.
 */
public final class TerrainWaterUniformBuffer {
    private TerrainWaterUniformBuffer() {
    }

    /**
     * Receives one uniform at a time. A name the target does not have is skipped silently.
     */
    public interface UniformWriter {
        void setInt(String name, int value);

        void setFloat(String name, float value);

        void setVec2(String name, float x, float y);

        void setVec3(String name, float x, float y, float z);

        void setVec4(String name, float x, float y, float z, float w);

        void setMatrix(String name, Matrix4f matrix);
    }
}

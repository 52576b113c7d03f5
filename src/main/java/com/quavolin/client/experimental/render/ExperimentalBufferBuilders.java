package com.quavolin.client.experimental.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * Provides the {@link BufferBuilder} instances consumed by Shine renderers, all backed by one buffer.
 */
public final class ExperimentalBufferBuilders {
    /**
     * One buffer of 1024 * 1024 * 2 = 2,097,152 bytes, created at class load and shared by every
     * builder from begin.
     */
    private static final ByteBufferBuilder SHARED_BUFFER = new ByteBufferBuilder(1024 * 1024 * 2);

    private ExperimentalBufferBuilders() {
    }

    /**
     * Each call creates a new builder, but all of them write into the same shared buffer.
     */
    public static BufferBuilder begin(PrimitiveTopology topology, VertexFormat format) {
        return new BufferBuilder(SHARED_BUFFER, topology, format);
    }
}

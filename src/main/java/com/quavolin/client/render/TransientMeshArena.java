package com.quavolin.client.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shared vertex buffers for the meshes Shine rebuilds every frame (dust, birds, clouds veil,
 * custom particles...). Each label owns a small ring of buffers that are written again on later
 * frames and only grow, so a mesh draw does not allocate a GPU buffer each time.
 *
 * <p>The arena owns every buffer it returns: callers draw from it within the frame and never close
 * it. Render thread only.
 */
public final class TransientMeshArena {
    /**
     * Vertex use (32) plus CPU write mapping (2).
     */
    private static final int USAGE = 34;
    /**
     * Buffers per label. A buffer is reused only after the others of its ring were handed out,
     * which keeps a buffer the GPU may still read from one frame from being rewritten by the next.
     */
    private static final int RING_SIZE = 4;
    /**
     * Capacities are rounded up to a power of two, at least this many bytes, so a mesh that grows
     * a little each frame does not recreate its buffer each frame.
     */
    private static final int MIN_CAPACITY = 4096;
    /**
     * A label unused for this long has its buffers closed.
     */
    private static final long IDLE_NANOS = 10_000_000_000L;
    private static final long SWEEP_INTERVAL_NANOS = 2_000_000_000L;

    private static final Map<String, Ring> RINGS = new HashMap<>();
    private static long uploadsSinceMetrics;
    private static long bytesSinceMetrics;
    private static long lastSweepNanos = System.nanoTime();

    private TransientMeshArena() {
    }

    /**
     * Copies the vertex data (from its position to its limit) into the label's next buffer and
     * returns that buffer. The data's position is left unchanged.
     */
    public static GpuBuffer upload(String label, ByteBuffer vertexData) {
        String key = label == null || label.isBlank() ? "unnamed" : label;
        int size = vertexData == null ? 0 : vertexData.remaining();
        long now = System.nanoTime();
        sweepIdle(now);
        Ring ring = RINGS.computeIfAbsent(key, Ring::new);
        ring.lastUseNanos = now;
        int slot = ring.next;
        ring.next = (ring.next + 1) % RING_SIZE;
        GpuBuffer buffer = ring.buffers[slot];
        if (buffer == null || buffer.isClosed() || buffer.size() < size) {
            if (buffer != null && !buffer.isClosed()) {
                buffer.close();
            }
            long capacity = capacityFor(size);
            buffer = RenderSystem.getDevice().createBuffer(() -> "Shine transient mesh " + key, USAGE, capacity);
            ring.buffers[slot] = buffer;
        }
        if (size > 0) {
            try (GpuBufferSlice.MappedView mappedView = buffer.slice().map(false, true)) {
                ByteBuffer target = mappedView.data();
                target.clear();
                target.put(vertexData.duplicate());
            }
        }
        uploadsSinceMetrics++;
        bytesSinceMetrics += size;
        return buffer;
    }

    /**
     * Uploads and bytes count since the previous call, which the diagnostics make once per frame;
     * buffers and capacity are the arena's current totals.
     */
    public static Metrics metrics() {
        long buffers = 0L;
        long capacity = 0L;
        for (Ring ring : RINGS.values()) {
            for (GpuBuffer buffer : ring.buffers) {
                if (buffer != null && !buffer.isClosed()) {
                    buffers++;
                    capacity += buffer.size();
                }
            }
        }
        Metrics metrics = new Metrics(uploadsSinceMetrics, bytesSinceMetrics, buffers, capacity);
        uploadsSinceMetrics = 0L;
        bytesSinceMetrics = 0L;
        return metrics;
    }

    private static long capacityFor(int size) {
        long capacity = MIN_CAPACITY;
        while (capacity < size) {
            capacity <<= 1;
        }
        return capacity;
    }

    private static void sweepIdle(long now) {
        if (now - lastSweepNanos < SWEEP_INTERVAL_NANOS) {
            return;
        }
        lastSweepNanos = now;
        Iterator<Ring> iterator = RINGS.values().iterator();
        while (iterator.hasNext()) {
            Ring ring = iterator.next();
            if (now - ring.lastUseNanos < IDLE_NANOS) {
                continue;
            }
            ring.close();
            iterator.remove();
        }
    }

    public record Metrics(long uploads, long uploadedBytes, long activeBuffers, long capacityBytes) {
    }

    private static final class Ring {
        private final GpuBuffer[] buffers = new GpuBuffer[RING_SIZE];
        private int next;
        private long lastUseNanos;

        private Ring(String label) {
        }

        private void close() {
            for (int i = 0; i < buffers.length; i++) {
                if (buffers[i] != null && !buffers[i].isClosed()) {
                    buffers[i].close();
                }
                buffers[i] = null;
            }
        }
    }
}

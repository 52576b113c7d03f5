package com.quavolin.client.render;

import com.quavolin.BloomMod;
import com.quavolin.mixin.client.accessor.GameRendererAccessor;
import com.quavolin.mixin.client.accessor.PostPassAccessor;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostPass;

/**
 * Plumbing shared by Shine's own post chains: the allocator their frame graphs run with, and
 * writes into a pass's named uniform block, optionally batched. Render thread only.
 */
public final class PostProcessingSupport {
    /**
     * Uniform (128) plus CPU write mapping (2), as the other Shine uniform buffers.
     */
    private static final int UNIFORM_USAGE = 130;
    private static final long MIN_UNIFORM_BYTES = 16L;
    /**
     * A writer that still overflows a block this large is treated as broken.
     */
    private static final long MAX_UNIFORM_BYTES = 64L * 1024L;

    /**
     * Buffers this class created and put into passes. Only these are mapped and rewritten; the
     * buffers a chain is loaded with are not writable from the CPU and get replaced on first write.
     * Weak, because the owning pass closes and drops them with the chain.
     */
    private static final Set<GpuBuffer> OWNED = Collections.newSetFromMap(new WeakHashMap<>());
    private static final List<PendingWrite> PENDING = new ArrayList<>();
    private static int batchDepth;
    private static boolean warnedAllocatorFallback;
    private static boolean warnedWriteFailure;

    private PostProcessingSupport() {
    }

    /**
     * The game renderer's cross-frame pool, so targets a chain allocates per frame are reused on
     * the next frame instead of created again. Falls back to unpooled allocation when the pool
     * cannot be reached.
     */
    public static GraphicsResourceAllocator frameAllocator() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && (Object) minecraft.gameRenderer instanceof GameRendererAccessor accessor) {
            Object pool = accessor.bloom$getResourcePool();
            if (pool instanceof GraphicsResourceAllocator allocator) {
                return allocator;
            }
        }
        if (!warnedAllocatorFallback) {
            BloomMod.LOGGER.warn("Shine could not reach the frame resource pool; post targets are allocated per frame.");
            warnedAllocatorFallback = true;
        }
        return GraphicsResourceAllocator.UNPOOLED;
    }

    /**
     * Starts collecting uniform writes. They reach the GPU when the outermost batch closes, each
     * target buffer mapped once with its latest data. Batches nest.
     */
    public static UniformUploadBatch beginUniformUploads() {
        batchDepth++;
        return new UniformUploadBatch() {
            private boolean closed;

            @Override
            public void close() {
                if (closed) {
                    return;
                }
                closed = true;
                batchDepth = Math.max(0, batchDepth - 1);
                if (batchDepth == 0) {
                    flushPending();
                }
            }
        };
    }

    /**
     * Writes one std140 block into the pass's uniform buffer of that name. The buffer holds at
     * least minBufferBytes (and never less than before); a missing, too small or read-only buffer is
     * replaced by a writable one. Outside a batch the data is uploaded at once.
     */
    public static void writeUniform(PostPass pass, String uniformName, long minBufferBytes, Consumer<Std140Builder> writer) {
        if (pass == null || uniformName == null || writer == null) {
            return;
        }
        try {
            Map<String, GpuBuffer> uniforms = ((PostPassAccessor) pass).bloom$getCustomUniforms();
            if (uniforms == null) {
                return;
            }
            GpuBuffer existing = uniforms.get(uniformName);
            long existingSize = existing == null || existing.isClosed() ? 0L : existing.size();
            ByteBuffer data = stage(Math.max(MIN_UNIFORM_BYTES, Math.max(minBufferBytes, existingSize)), writer);
            if (data == null) {
                return;
            }
            GpuBuffer target = writableBuffer(uniforms, uniformName, existing, data.capacity());
            if (batchDepth > 0) {
                // A later write to the same buffer in this batch replaces the earlier one.
                PENDING.removeIf(pending -> pending.buffer() == target);
                PENDING.add(new PendingWrite(target, data));
            } else {
                upload(target, data);
            }
            warnedWriteFailure = false;
        } catch (RuntimeException exception) {
            if (!warnedWriteFailure) {
                BloomMod.LOGGER.warn("Shine could not write post uniform '{}'.", uniformName, exception);
                warnedWriteFailure = true;
            }
        }
    }

    /**
     * Runs the writer into a zeroed CPU block of the given size, doubling the size while the
     * writer overflows it. Returns null if it still overflows at the cap.
     */
    private static ByteBuffer stage(long size, Consumer<Std140Builder> writer) {
        long capacity = alignTo16(size);
        while (capacity <= MAX_UNIFORM_BYTES) {
            ByteBuffer data = ByteBuffer.allocateDirect((int) capacity).order(ByteOrder.nativeOrder());
            try {
                writer.accept(Std140Builder.intoBuffer(data));
                data.clear();
                return data;
            } catch (BufferOverflowException | IndexOutOfBoundsException overflow) {
                capacity <<= 1;
            }
        }
        BloomMod.LOGGER.warn("Shine post uniform data exceeds {} bytes and was dropped.", MAX_UNIFORM_BYTES);
        return null;
    }

    private static GpuBuffer writableBuffer(Map<String, GpuBuffer> uniforms, String uniformName, GpuBuffer existing, long size) {
        if (existing != null && !existing.isClosed() && OWNED.contains(existing) && existing.size() >= size) {
            return existing;
        }
        GpuBuffer created = RenderSystem.getDevice().createBuffer(() -> "Shine post uniform " + uniformName, UNIFORM_USAGE, size);
        OWNED.add(created);
        uniforms.put(uniformName, created);
        if (existing != null && existing != created) {
            PENDING.removeIf(pending -> pending.buffer() == existing);
            OWNED.remove(existing);
            if (!existing.isClosed()) {
                existing.close();
            }
        }
        return created;
    }

    private static void flushPending() {
        if (PENDING.isEmpty()) {
            return;
        }
        List<PendingWrite> writes = new ArrayList<>(PENDING);
        PENDING.clear();
        for (PendingWrite write : writes) {
            try {
                upload(write.buffer(), write.data());
            } catch (RuntimeException exception) {
                if (!warnedWriteFailure) {
                    BloomMod.LOGGER.warn("Shine could not upload a batched post uniform.", exception);
                    warnedWriteFailure = true;
                }
            }
        }
    }

    private static void upload(GpuBuffer buffer, ByteBuffer data) {
        if (buffer == null || buffer.isClosed()) {
            return;
        }
        try (GpuBufferSlice.MappedView mappedView = buffer.slice().map(false, true)) {
            ByteBuffer target = mappedView.data();
            target.clear();
            target.put(data.duplicate().clear());
        }
    }

    private static long alignTo16(long size) {
        return (Math.max(MIN_UNIFORM_BYTES, size) + 15L) & ~15L;
    }

    /**
     * Closing ends the batch; close() throws nothing, so it fits try-with-resources directly.
     */
    public interface UniformUploadBatch extends AutoCloseable {
        @Override
        void close();
    }

    private record PendingWrite(GpuBuffer buffer, ByteBuffer data) {
    }
}

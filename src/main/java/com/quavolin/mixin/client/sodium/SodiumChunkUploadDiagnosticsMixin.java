/*
 * Brackets Sodium's uploadChunks with a HEAD hook and a RETURN hook that share one per-instance
 * start timestamp. The HEAD hook samples the builder's scheduled-job and busy-thread counts and
 * stores the start time. The RETURN hook reports the elapsed nanoseconds and resets the timestamp.
 */
package com.quavolin.mixin.client.sodium;

import com.quavolin.client.diagnostics.ShineFpsDiagnostics;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Measures the time Sodium spends in chunk upload and samples the chunk builder queue for diagnostics.
 */
@Mixin(value = RenderSectionManager.class, remap = false)
public abstract class SodiumChunkUploadDiagnosticsMixin {
    /**
     * Zero means no timing is in progress. HEAD writes zero when diagnostics are off, so RETURN
     * then records nothing.
     */
    @Unique
    private long shine$uploadStartedAtNanos;

    /**
     * require = 0 lets the mixin apply with no effect if this method signature is absent.
     */
    @Inject(method = "uploadChunks()V", at = @At("HEAD"), require = 0)
    private void shine$beginChunkUpload(CallbackInfo callbackInfo) {
        if (!ShineFpsDiagnostics.shouldRecordChunkDiagnostics()) {
            shine$uploadStartedAtNanos = 0L;
            return;
        }

        ChunkBuilder builder = ((RenderSectionManager)(Object)this).getBuilder();
        ShineFpsDiagnostics.recordChunkQueueSample(builder.getScheduledJobCount(), builder.getBusyThreadCount());
        shine$uploadStartedAtNanos = System.nanoTime();
    }

    @Inject(method = "uploadChunks()V", at = @At("RETURN"), require = 0)
    private void shine$endChunkUpload(CallbackInfo callbackInfo) {
        long startedAt = shine$uploadStartedAtNanos;
        if (startedAt != 0L) {
            ShineFpsDiagnostics.recordChunkUploadTime(System.nanoTime() - startedAt);
            // Resetting after recording means a later RETURN without a timed HEAD cannot report a
            // stale interval.
            shine$uploadStartedAtNanos = 0L;
        }
    }
}

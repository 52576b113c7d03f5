/*
 * Times Sodium chunk jobs for FPS diagnostics: the wait from job construction until its builder
 * task starts executing, and the task's execution time. The constructor hook stamps submission
 * time, the hook before the inner task execute reports the queue wait and stamps the start, and
 * the RETURN hook of execute reports the build time. Zero serves as the "not recorded" value in
 * both fields, and every injection has require = 0, so an unmatched target is skipped rather than
 * failing.
 */
package com.quavolin.mixin.client.sodium;

import com.quavolin.client.diagnostics.ShineFpsDiagnostics;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJobTyped;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ChunkJobTyped.class, remap = false)
public abstract class SodiumChunkJobDiagnosticsMixin {
    @Unique private long shine$submittedAtNanos;
    @Unique private long shine$executionStartedAtNanos;

    @Inject(
        method = "<init>(Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/tasks/ChunkBuilderTask;Ljava/util/function/Consumer;Z)V",
        at = @At("RETURN"),
        require = 0
    )
    private void shine$recordSubmission(CallbackInfo callback) {
        // Stores 0 when diagnostics are off, so a job submitted while disabled reports no queue
        // wait even if diagnostics are enabled before it runs.
        this.shine$submittedAtNanos = ShineFpsDiagnostics.shouldRecordChunkDiagnostics() ? System.nanoTime() : 0L;
    }

    @Inject(
        method = "execute(Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/ChunkBuildContext;)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/tasks/ChunkBuilderTask;execute(Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/ChunkBuildContext;Lnet/caffeinemc/mods/sodium/client/util/task/CancellationToken;)Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/BuilderTaskOutput;"
        ),
        require = 0
    )
    private void shine$beginBuild(CallbackInfo callback) {
        if (!ShineFpsDiagnostics.shouldRecordChunkDiagnostics()) {
            // Resetting to zero makes the RETURN hook skip recording for this run.
            this.shine$executionStartedAtNanos = 0L;
            return;
        }

        long queueEndedAtNanos = System.nanoTime();

        // Without a submission stamp, no wait is reported, though the build time is still
        // measured.
        if (this.shine$submittedAtNanos != 0L) {
            ShineFpsDiagnostics.recordChunkQueueWait(queueEndedAtNanos - this.shine$submittedAtNanos);
        }

        // Read again after reporting, so the time spent in recordChunkQueueWait is not counted as
        // build time.
        this.shine$executionStartedAtNanos = System.nanoTime();
    }

    @Inject(
        method = "execute(Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/ChunkBuildContext;)V",
        at = @At("RETURN"),
        require = 0
    )
    private void shine$endBuild(CallbackInfo callback) {

        long startedAtNanos = this.shine$executionStartedAtNanos;

        // Zero means diagnostics were off when execution began, or the start hook never ran.
        if (startedAtNanos == 0L) {
            return;
        }

        ShineFpsDiagnostics.recordChunkBuildTime(System.nanoTime() - startedAtNanos);
        // Reset so a later return without a fresh start does not record a second time.
        this.shine$executionStartedAtNanos = 0L;
    }
}

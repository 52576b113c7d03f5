/*
 * Wraps the task each post-processing pass registers with the frame graph so that, while FPS
 * diagnostics are recording with detailed post GPU timers on, its GPU work is timed under a label
 * built from the pass name. In every other case the task is registered unchanged.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.diagnostics.ShineFpsDiagnostics;
import com.quavolin.mixin.client.accessor.PostPassAccessor;
import com.mojang.blaze3d.framegraph.FramePass;

import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(PostPass.class)
public abstract class PostPassGpuTimerMixin {
    @Redirect(
        method = "addToFrame",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/framegraph/FramePass;executes(Ljava/lang/Runnable;)V"
        )
    )
    private void shine$timePostPass(FramePass framePass, Runnable task) {
        if (!ShineFpsDiagnostics.isRecording() || !ShineFpsDiagnostics.shouldCollectDetailedPostGpuTimers()) {
            framePass.executes(task);
            return;
        }

        // The pass name is read once at registration, and the finally block keeps beginGpu and
        // endGpu paired even when the task throws.
        String passName = ((PostPassAccessor) this).bloom$getName();
        framePass.executes(() -> {
            ShineFpsDiagnostics.GpuToken token = ShineFpsDiagnostics.beginGpu("Post pass: " + passName);
            try {
                task.run();
            } finally {
                ShineFpsDiagnostics.endGpu(token);
            }
        });
    }
}

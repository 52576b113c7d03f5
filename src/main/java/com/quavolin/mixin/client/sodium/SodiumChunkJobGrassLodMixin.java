/*
 * Wraps a chunk job's call into its builder task so that meshing tasks run inside a grass-blade
 * geometry LOD scope keyed by their render section. Any other task type is passed straight through
 * to the original call. The begin call returns a previous depth that the matching end call must
 * receive, and the finally block makes that pairing hold even when the build throws.
 */
package com.quavolin.mixin.client.sodium;

import com.quavolin.client.experimental.grassblades.GrassBladesModel;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJobTyped;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;
import net.caffeinemc.mods.sodium.client.util.task.CancellationToken;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ChunkJobTyped.class, remap = false)
public abstract class SodiumChunkJobGrassLodMixin {
    @WrapOperation(
            method = "execute(Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/ChunkBuildContext;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/tasks/ChunkBuilderTask;execute(Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/ChunkBuildContext;Lnet/caffeinemc/mods/sodium/client/util/task/CancellationToken;)Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/BuilderTaskOutput;"
            ),
            require = 0
    )
    private BuilderTaskOutput shine$snapshotGrassGeometryLod(
            ChunkBuilderTask<?> task,
            ChunkBuildContext context,
            CancellationToken cancellationToken,
            Operation<BuilderTaskOutput> original
    ) {
        // Only meshing tasks are scoped; other task types run unchanged.
        if (!(task instanceof ChunkBuilderMeshingTask)) {
            return original.call(task, context, cancellationToken);
        }

        // Meshing builds run with the section registered for grass geometry LOD.
        RenderSection render = task.getRenderSection();
        // Packs the render section's three coordinates into a single long that serves as the LOD
        // key.
        long section = SectionPos.asLong(render.getChunkX(), render.getChunkY(), render.getChunkZ());
        // The returned depth is the state to restore once this build finishes, which keeps
        // begin/end pairs balanced.
        int previousDepth = GrassBladesModel.beginGeometryLodSectionBuild(section);
        try {
            return original.call(task, context, cancellationToken);
        } finally {
            // Runs on normal return and on exception alike, so the section scope never outlives
            // this build.
            GrassBladesModel.endGeometryLodSectionBuild(previousDepth);
        }
    }
}

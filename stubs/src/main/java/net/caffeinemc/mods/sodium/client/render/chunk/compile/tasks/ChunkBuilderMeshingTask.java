// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;

/** The task that meshes a section's blocks. */
public abstract class ChunkBuilderMeshingTask extends ChunkBuilderTask<BuilderTaskOutput> {
	protected ChunkBuilderMeshingTask(RenderSection render) {
		super(render);
	}
}

// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.util.task.CancellationToken;

/** A build task for one section. */
public abstract class ChunkBuilderTask<OUTPUT extends BuilderTaskOutput> {
	protected final RenderSection render;

	protected ChunkBuilderTask(RenderSection render) {
		this.render = render;
	}

	public RenderSection getRenderSection() {
		return render;
	}

	public abstract OUTPUT execute(ChunkBuildContext context, CancellationToken cancellationToken);
}

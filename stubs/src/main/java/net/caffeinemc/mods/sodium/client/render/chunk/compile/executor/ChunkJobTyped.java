// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJobTyped (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

import java.util.function.Consumer;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;

/** A queued chunk build task and the consumer of its output. */
public class ChunkJobTyped<TASK extends ChunkBuilderTask<OUTPUT>, OUTPUT extends BuilderTaskOutput> {
	private final TASK task;
	private final Consumer<?> consumer;
	private final boolean blocking;

	public ChunkJobTyped(TASK task, Consumer<?> consumer, boolean blocking) {
		this.task = task;
		this.consumer = consumer;
		this.blocking = blocking;
	}

	public void execute(ChunkBuildContext context) {
	}
}

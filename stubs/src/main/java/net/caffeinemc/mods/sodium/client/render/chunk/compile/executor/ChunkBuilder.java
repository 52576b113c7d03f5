// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

/** Sodium's chunk build executor; the stand-in only holds its counters. */
public class ChunkBuilder {
	private int scheduledJobCount;
	private int busyThreadCount;

	public int getScheduledJobCount() {
		return scheduledJobCount;
	}

	public int getBusyThreadCount() {
		return busyThreadCount;
	}
}

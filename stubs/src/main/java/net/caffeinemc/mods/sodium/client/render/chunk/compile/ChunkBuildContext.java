// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

/** Per-thread state of the chunk builder. */
public class ChunkBuildContext {
}

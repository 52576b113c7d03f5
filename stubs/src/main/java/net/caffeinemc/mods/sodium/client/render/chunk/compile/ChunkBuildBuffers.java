// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

/** Vertex buffers of one chunk build. */
public class ChunkBuildBuffers {
}

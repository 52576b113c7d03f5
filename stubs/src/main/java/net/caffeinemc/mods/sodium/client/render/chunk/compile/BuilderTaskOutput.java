// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

/** The result of a chunk build task. */
public class BuilderTaskOutput {
}

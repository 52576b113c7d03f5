// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

/** Sodium's terrain block renderer (only its type is used). */
public class BlockRenderer {
}

// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.vertex.builder.ChunkMeshBufferBuilder (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.builder;

/** Receives encoded terrain vertices (only its type is used). */
public class ChunkMeshBufferBuilder {
}

// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk;

import org.joml.Matrix4fc;

/** The projection and model-view matrices of a terrain draw. */
public record ChunkRenderMatrices(Matrix4fc projection, Matrix4fc modelView) {
}

// Stand-in for Fabric API's net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;

/** A quad that can be changed; every setter returns this quad. */
public interface MutableQuadView extends QuadView {
	MutableQuadView pos(int vertexIndex, float x, float y, float z);

	MutableQuadView uv(int vertexIndex, float u, float v);

	MutableQuadView normal(int vertexIndex, float x, float y, float z);

	MutableQuadView color(int vertexIndex, int color);

	MutableQuadView color(int c0, int c1, int c2, int c3);

	MutableQuadView lightmap(int vertexIndex, int lightmap);

	MutableQuadView lightmap(int b0, int b1, int b2, int b3);

	MutableQuadView nominalFace(Direction face);

	MutableQuadView cullFace(Direction face);

	MutableQuadView chunkLayer(ChunkSectionLayer layer);

	MutableQuadView atlas(QuadAtlas atlas);

	MutableQuadView tintIndex(int tintIndex);

	MutableQuadView emissive(boolean emissive);

	MutableQuadView diffuseShade(boolean shade);

	MutableQuadView ambientOcclusion(TriState ao);

	MutableQuadView tag(int tag);

	/** Sets the four positions of an axis-aligned quad on {@code nominalFace}, {@code depth} in from that face; also sets the nominal face, and the cull face when depth is 0. */
	MutableQuadView square(Direction nominalFace, float left, float bottom, float right, float top, float depth);
}

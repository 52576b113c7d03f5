// Stand-in for Fabric API's net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;

/**
 * Builds quads one at a time: set the current quad's data, then {@link #emit()}. Transforms pushed
 * with {@link #pushTransform} see each emitted quad first (innermost first); one returning false
 * drops the quad.
 */
public interface QuadEmitter extends MutableQuadView {
	@Override
	QuadEmitter pos(int vertexIndex, float x, float y, float z);

	@Override
	QuadEmitter uv(int vertexIndex, float u, float v);

	@Override
	QuadEmitter normal(int vertexIndex, float x, float y, float z);

	@Override
	QuadEmitter color(int vertexIndex, int color);

	@Override
	QuadEmitter color(int c0, int c1, int c2, int c3);

	@Override
	QuadEmitter lightmap(int vertexIndex, int lightmap);

	@Override
	QuadEmitter lightmap(int b0, int b1, int b2, int b3);

	@Override
	QuadEmitter nominalFace(Direction face);

	@Override
	QuadEmitter cullFace(Direction face);

	@Override
	QuadEmitter chunkLayer(ChunkSectionLayer layer);

	@Override
	QuadEmitter atlas(QuadAtlas atlas);

	@Override
	QuadEmitter tintIndex(int tintIndex);

	@Override
	QuadEmitter emissive(boolean emissive);

	@Override
	QuadEmitter diffuseShade(boolean shade);

	@Override
	QuadEmitter ambientOcclusion(TriState ao);

	@Override
	QuadEmitter tag(int tag);

	@Override
	QuadEmitter square(Direction nominalFace, float left, float bottom, float right, float top, float depth);

	/** Outputs the current quad (through the transforms) and clears it for the next one. */
	QuadEmitter emit();

	void pushTransform(QuadTransform transform);

	void popTransform();

	/** Changes or filters a quad before it is output. */
	@FunctionalInterface
	interface QuadTransform {
		/** @return false to drop the quad */
		boolean transform(MutableQuadView quad);
	}
}

// Stand-in for Fabric API's net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadView (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;

/** Read access to one quad: four vertices and the quad's properties. */
public interface QuadView {
	float x(int vertexIndex);

	float y(int vertexIndex);

	float z(int vertexIndex);

	float u(int vertexIndex);

	float v(int vertexIndex);

	float normalX(int vertexIndex);

	float normalY(int vertexIndex);

	float normalZ(int vertexIndex);

	int color(int vertexIndex);

	int lightmap(int vertexIndex);

	/** The face used for lighting: the nominal face, else the cull face, else the face the geometry points to. */
	Direction lightFace();

	Direction nominalFace();

	Direction cullFace();

	ChunkSectionLayer chunkLayer();

	QuadAtlas atlas();

	int tintIndex();

	boolean emissive();

	boolean diffuseShade();

	TriState ambientOcclusion();

	int tag();
}

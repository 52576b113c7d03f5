// Stand-in for the quad emitter a Fabric renderer provides (not served): a plain emitter that keeps every emitted quad.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;

/**
 * A {@link QuadEmitter} that keeps every quad it emits (after the pushed transforms) as a
 * {@link Quad} snapshot. After {@link #emit()} the working quad is reset to defaults: all zeros,
 * colours white (-1), no faces, tint index -1, diffuse shade on, ambient occlusion DEFAULT,
 * atlas BLOCK, no layer.
 */
public class RecordingQuadEmitter implements QuadEmitter {
	private final float[] pos = new float[12];
	private final float[] uv = new float[8];
	private final float[] normal = new float[12];
	private final int[] color = new int[4];
	private final int[] lightmap = new int[4];
	private Direction nominalFace;
	private Direction cullFace;
	private ChunkSectionLayer chunkLayer;
	private QuadAtlas atlas;
	private int tintIndex;
	private boolean emissive;
	private boolean diffuseShade;
	private TriState ambientOcclusion;
	private int tag;

	private final Deque<QuadTransform> transforms = new ArrayDeque<>();
	private final List<Quad> quads = new ArrayList<>();

	public RecordingQuadEmitter() {
		clear();
	}

	/** The quads emitted so far, in order. */
	public List<Quad> quads() {
		return List.copyOf(quads);
	}

	private void clear() {
		Arrays.fill(pos, 0.0F);
		Arrays.fill(uv, 0.0F);
		// Unset vertex normals read back as 0 in this stub, both through normalX/Y/Z and in the
		// recorded Quad. Fabric's quad views give Float.NaN for a vertex normal that was never
		// set.
		Arrays.fill(normal, 0.0F);
		Arrays.fill(color, -1);
		Arrays.fill(lightmap, 0);
		nominalFace = null;
		cullFace = null;
		chunkLayer = null;
		atlas = QuadAtlas.BLOCK;
		tintIndex = -1;
		emissive = false;
		diffuseShade = true;
		ambientOcclusion = TriState.DEFAULT;
		tag = 0;
	}

	@Override
	public QuadEmitter emit() {
		boolean keep = true;
		// Innermost (last pushed) transform first.
		for (QuadTransform transform : transforms) {
			if (!transform.transform(this)) {
				keep = false;
				break;
			}
		}
		if (keep) {
			quads.add(new Quad(pos.clone(), uv.clone(), normal.clone(), color.clone(), lightmap.clone(),
					nominalFace, cullFace, lightFace(), chunkLayer, atlas, tintIndex, emissive, diffuseShade, ambientOcclusion, tag));
		}
		clear();
		return this;
	}

	@Override
	public void pushTransform(QuadTransform transform) {
		transforms.push(transform);
	}

	@Override
	public void popTransform() {
		transforms.pop();
	}

	// --- setters ---

	@Override
	public QuadEmitter pos(int vertexIndex, float x, float y, float z) {
		pos[vertexIndex * 3] = x;
		pos[vertexIndex * 3 + 1] = y;
		pos[vertexIndex * 3 + 2] = z;
		return this;
	}

	@Override
	public QuadEmitter uv(int vertexIndex, float u, float v) {
		uv[vertexIndex * 2] = u;
		uv[vertexIndex * 2 + 1] = v;
		return this;
	}

	@Override
	public QuadEmitter normal(int vertexIndex, float x, float y, float z) {
		normal[vertexIndex * 3] = x;
		normal[vertexIndex * 3 + 1] = y;
		normal[vertexIndex * 3 + 2] = z;
		return this;
	}

	@Override
	public QuadEmitter color(int vertexIndex, int color) {
		this.color[vertexIndex] = color;
		return this;
	}

	@Override
	public QuadEmitter color(int c0, int c1, int c2, int c3) {
		color[0] = c0;
		color[1] = c1;
		color[2] = c2;
		color[3] = c3;
		return this;
	}

	@Override
	public QuadEmitter lightmap(int vertexIndex, int lightmap) {
		this.lightmap[vertexIndex] = lightmap;
		return this;
	}

	@Override
	public QuadEmitter lightmap(int b0, int b1, int b2, int b3) {
		lightmap[0] = b0;
		lightmap[1] = b1;
		lightmap[2] = b2;
		lightmap[3] = b3;
		return this;
	}

	@Override
	public QuadEmitter nominalFace(Direction face) {
		nominalFace = face;
		return this;
	}

	@Override
	public QuadEmitter cullFace(Direction face) {
		cullFace = face;
		return this;
	}

	@Override
	public QuadEmitter chunkLayer(ChunkSectionLayer layer) {
		chunkLayer = layer;
		return this;
	}

	@Override
	public QuadEmitter atlas(QuadAtlas atlas) {
		this.atlas = atlas;
		return this;
	}

	@Override
	public QuadEmitter tintIndex(int tintIndex) {
		this.tintIndex = tintIndex;
		return this;
	}

	@Override
	public QuadEmitter emissive(boolean emissive) {
		this.emissive = emissive;
		return this;
	}

	@Override
	public QuadEmitter diffuseShade(boolean shade) {
		diffuseShade = shade;
		return this;
	}

	@Override
	public QuadEmitter ambientOcclusion(TriState ao) {
		ambientOcclusion = ao;
		return this;
	}

	@Override
	public QuadEmitter tag(int tag) {
		this.tag = tag;
		return this;
	}

	/**
	 * Face-local (u, v) = (left..right, bottom..top) as seen from outside the face; vertices in the
	 * order (left, top), (left, bottom), (right, bottom), (right, top). For UP, u runs along +x and v
	 * along -z (so z = 1 - v) at y = 1 - depth.
	 */
	@Override
	public QuadEmitter square(Direction face, float left, float bottom, float right, float top, float depth) {
		float[][] corners = {{left, top}, {left, bottom}, {right, bottom}, {right, top}};
		for (int i = 0; i < 4; i++) {
			float u = corners[i][0];
			float v = corners[i][1];
			switch (face) {
				case UP -> pos(i, u, 1.0F - depth, 1.0F - v);
				case DOWN -> pos(i, u, depth, v);
				case NORTH -> pos(i, 1.0F - u, v, depth);
				case SOUTH -> pos(i, u, v, 1.0F - depth);
				case WEST -> pos(i, depth, v, u);
				case EAST -> pos(i, 1.0F - depth, v, 1.0F - u);
			}
		}
		nominalFace = face;
		cullFace = Math.abs(depth) < 1.0E-5F ? face : null;
		return this;
	}

	// --- getters ---

	@Override
	public float x(int vertexIndex) {
		return pos[vertexIndex * 3];
	}

	@Override
	public float y(int vertexIndex) {
		return pos[vertexIndex * 3 + 1];
	}

	@Override
	public float z(int vertexIndex) {
		return pos[vertexIndex * 3 + 2];
	}

	@Override
	public float u(int vertexIndex) {
		return uv[vertexIndex * 2];
	}

	@Override
	public float v(int vertexIndex) {
		return uv[vertexIndex * 2 + 1];
	}

	@Override
	public float normalX(int vertexIndex) {
		return normal[vertexIndex * 3];
	}

	@Override
	public float normalY(int vertexIndex) {
		return normal[vertexIndex * 3 + 1];
	}

	@Override
	public float normalZ(int vertexIndex) {
		return normal[vertexIndex * 3 + 2];
	}

	@Override
	public int color(int vertexIndex) {
		return color[vertexIndex];
	}

	@Override
	public int lightmap(int vertexIndex) {
		return lightmap[vertexIndex];
	}

	@Override
	public Direction lightFace() {
		// This stub takes the nominal face, then the cull face, exactly as they were set, and
		// looks at the geometry only when both are null. Fabric's renderer works the light face
		// out from the quad's geometry and uses the nominal face only as a hint.
		if (nominalFace != null) return nominalFace;
		if (cullFace != null) return cullFace;
		return geometryFace(pos);
	}

	@Override
	public Direction nominalFace() {
		return nominalFace;
	}

	@Override
	public Direction cullFace() {
		return cullFace;
	}

	@Override
	public ChunkSectionLayer chunkLayer() {
		return chunkLayer;
	}

	@Override
	public QuadAtlas atlas() {
		return atlas;
	}

	@Override
	public int tintIndex() {
		return tintIndex;
	}

	@Override
	public boolean emissive() {
		return emissive;
	}

	@Override
	public boolean diffuseShade() {
		return diffuseShade;
	}

	@Override
	public TriState ambientOcclusion() {
		return ambientOcclusion;
	}

	@Override
	public int tag() {
		return tag;
	}

	/** The axis direction closest to the quad's normal (from vertices 0, 1, 2; counter-clockwise front). */
	static Direction geometryFace(float[] p) {
		float ax = p[3] - p[0], ay = p[4] - p[1], az = p[5] - p[2];
		float bx = p[6] - p[0], by = p[7] - p[1], bz = p[8] - p[2];
		float nx = ay * bz - az * by;
		float ny = az * bx - ax * bz;
		float nz = ax * by - ay * bx;
		float mx = Math.abs(nx), my = Math.abs(ny), mz = Math.abs(nz);
		if (my >= mx && my >= mz) return ny >= 0 ? Direction.UP : Direction.DOWN;
		if (mx >= mz) return nx >= 0 ? Direction.EAST : Direction.WEST;
		return nz >= 0 ? Direction.SOUTH : Direction.NORTH;
	}

	/** One emitted quad: positions x,y,z per vertex, uv u,v per vertex, normals, colours (ARGB), lightmaps, properties. */
	public record Quad(float[] positions, float[] uvs, float[] normals, int[] colors, int[] lightmaps,
			Direction nominalFace, Direction cullFace, Direction lightFace, ChunkSectionLayer chunkLayer, QuadAtlas atlas,
			int tintIndex, boolean emissive, boolean diffuseShade, TriState ambientOcclusion, int tag) {
	}
}

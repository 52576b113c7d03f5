// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format;

/** Encodes terrain vertices. */
public interface ChunkVertexEncoder {
	/** One terrain vertex before encoding. */
	class Vertex {
		public float x;
		public float y;
		public float z;
		public int color;
		public float u;
		public float v;
		public int light;
	}
}

// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionCompiler (not served): only the members this mod uses.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.QuadInstance;
import java.util.Map;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.resources.model.geometry.BakedQuad;

/**
 * Compiles a section's blocks into per-layer vertex buffers. Block quads reach {@link #output}
 * with their per-vertex instance values (light, colour).
 */
public class SectionCompiler {
	/** Emits one quad of a block at (x, y, z) into the layer's buffer. */
	public void output(Map<ChunkSectionLayer, BufferBuilder> buffers, SectionBufferBuilderPack bufferPack, ChunkSectionLayer layer,
			float x, float y, float z, BakedQuad quad, QuadInstance instance) {
		BufferBuilder buffer = buffers.get(layer);
		if (buffer == null) {
			return;
		}
		for (int vertex = 0; vertex < 4; vertex++) {
			buffer.addVertex(x + quad.position(vertex).x(), y + quad.position(vertex).y(), z + quad.position(vertex).z())
					.setColor(instance.getColor(vertex))
					.setLight(instance.getLightCoords(vertex));
		}
	}
}

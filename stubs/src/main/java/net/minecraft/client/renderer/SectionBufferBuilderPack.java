// Stand-in for Minecraft's net.minecraft.client.renderer.SectionBufferBuilderPack (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

/** One byte buffer per terrain layer, reused while compiling sections. */
public class SectionBufferBuilderPack implements AutoCloseable {
	private final Map<ChunkSectionLayer, ByteBufferBuilder> buffers = new EnumMap<>(ChunkSectionLayer.class);

	public SectionBufferBuilderPack() {
		for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
			this.buffers.put(layer, new ByteBufferBuilder(layer.bufferSize()));
		}
	}

	public ByteBufferBuilder buffer(ChunkSectionLayer layer) {
		return this.buffers.get(layer);
	}

	@Override
	public void close() {
		this.buffers.values().forEach(ByteBufferBuilder::close);
	}
}

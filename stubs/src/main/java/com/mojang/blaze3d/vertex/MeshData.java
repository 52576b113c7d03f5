// Stand-in for Minecraft's com.mojang.blaze3d.vertex.MeshData (not served): only the members this mod uses.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;
import java.nio.ByteBuffer;

/** Built vertices plus the draw state that describes them. */
public class MeshData implements AutoCloseable {
	private final ByteBufferBuilder.Result vertexBuffer;
	private ByteBufferBuilder.Result indexBuffer;
	private final DrawState drawState;

	public MeshData(ByteBufferBuilder.Result vertexBuffer, DrawState drawState) {
		this.vertexBuffer = vertexBuffer;
		this.drawState = drawState;
	}

	public ByteBuffer vertexBuffer() {
		return this.vertexBuffer.byteBuffer();
	}

	public ByteBuffer indexBuffer() {
		return this.indexBuffer != null ? this.indexBuffer.byteBuffer() : null;
	}

	public DrawState drawState() {
		return this.drawState;
	}

	@Override
	public void close() {
		this.vertexBuffer.close();
		if (this.indexBuffer != null) {
			this.indexBuffer.close();
		}
	}

	public record DrawState(VertexFormat format, int vertexCount, int indexCount, PrimitiveTopology mode, VertexFormat.IndexType indexType) {
	}
}

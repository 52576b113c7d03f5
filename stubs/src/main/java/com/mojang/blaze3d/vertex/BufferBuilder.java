// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferBuilder (not served): only the members this mod uses.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;
import java.nio.ByteBuffer;
import java.util.List;

/** Writes vertices into a ByteBufferBuilder in the given format and counts them. */
public class BufferBuilder implements VertexConsumer {
	private final ByteBufferBuilder buffer;
	private final PrimitiveTopology topology;
	private final VertexFormat format;
	private final int vertexSize;
	private final int positionOffset;
	private final int colorOffset;
	private final int uv0Offset;
	private final int uv1Offset;
	private final int uv2Offset;
	private final int normalOffset;
	private int vertexStart = -1;
	private int vertices;
	private boolean building = true;

	public BufferBuilder(ByteBufferBuilder buffer, PrimitiveTopology topology, VertexFormat format) {
		this.buffer = buffer;
		this.topology = topology;
		this.format = format;
		this.vertexSize = format.getVertexSize();
		int offset = 0;
		int position = -1;
		int color = -1;
		int uv0 = -1;
		int uv1 = -1;
		int uv2 = -1;
		int normal = -1;
		List<String> names = format.getElementAttributeNames();
		// Offsets come from element names with fixed widths: Position 12, UV0 8, any other name 4.
		// Minecraft's BufferBuilder reads each element's offset from the format instead. For BLOCK
		// this gives Position 0, Color 12, UV0 16, UV2 24, Normal 28.
		for (String name : names) {
			switch (name) {
				case "Position" -> {
					position = offset;
					offset += 12;
				}
				case "Color" -> {
					color = offset;
					offset += 4;
				}
				case "UV0" -> {
					uv0 = offset;
					offset += 8;
				}
				case "UV1" -> {
					uv1 = offset;
					offset += 4;
				}
				case "UV2" -> {
					uv2 = offset;
					offset += 4;
				}
				case "Normal" -> {
					normal = offset;
					offset += 4;
				}
				default -> offset += 4;
			}
		}
		this.positionOffset = position;
		this.colorOffset = color;
		this.uv0Offset = uv0;
		this.uv1Offset = uv1;
		this.uv2Offset = uv2;
		this.normalOffset = normal;
	}

	public VertexFormat format() {
		return this.format;
	}

	public int vertexCount() {
		return this.vertices;
	}

	private ByteBuffer data() {
		return this.buffer.raw();
	}

	@Override
	public VertexConsumer addVertex(float x, float y, float z) {
		if (!this.building) {
			throw new IllegalStateException("Not building!");
		}
		// Starting a new vertex does not check that the previous one got every element of the
		// format. Minecraft's BufferBuilder throws an IllegalStateException for missing elements.
		this.vertexStart = this.buffer.reserve(this.vertexSize);
		this.vertices++;
		if (this.positionOffset >= 0) {
			ByteBuffer data = this.data();
			data.putFloat(this.vertexStart + this.positionOffset, x);
			data.putFloat(this.vertexStart + this.positionOffset + 4, y);
			data.putFloat(this.vertexStart + this.positionOffset + 8, z);
		}
		return this;
	}

	@Override
	public VertexConsumer setColor(int red, int green, int blue, int alpha) {
		if (this.vertexStart >= 0 && this.colorOffset >= 0) {
			int at = this.vertexStart + this.colorOffset;
			ByteBuffer data = this.data();
			data.put(at, (byte) red);
			data.put(at + 1, (byte) green);
			data.put(at + 2, (byte) blue);
			data.put(at + 3, (byte) alpha);
		}
		return this;
	}

	@Override
	public VertexConsumer setColor(int argb) {
		return this.setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
	}

	@Override
	public VertexConsumer setUv(float u, float v) {
		if (this.vertexStart >= 0 && this.uv0Offset >= 0) {
			this.data().putFloat(this.vertexStart + this.uv0Offset, u);
			this.data().putFloat(this.vertexStart + this.uv0Offset + 4, v);
		}
		return this;
	}

	@Override
	public VertexConsumer setUv1(int u, int v) {
		if (this.vertexStart >= 0 && this.uv1Offset >= 0) {
			this.data().putShort(this.vertexStart + this.uv1Offset, (short) u);
			this.data().putShort(this.vertexStart + this.uv1Offset + 2, (short) v);
		}
		return this;
	}

	@Override
	public VertexConsumer setUv2(int u, int v) {
		if (this.vertexStart >= 0 && this.uv2Offset >= 0) {
			this.data().putShort(this.vertexStart + this.uv2Offset, (short) u);
			this.data().putShort(this.vertexStart + this.uv2Offset + 2, (short) v);
		}
		return this;
	}

	@Override
	public VertexConsumer setNormal(float x, float y, float z) {
		if (this.vertexStart >= 0 && this.normalOffset >= 0) {
			int at = this.vertexStart + this.normalOffset;
			this.data().put(at, (byte) (int) (x * 127.0F));
			this.data().put(at + 1, (byte) (int) (y * 127.0F));
			this.data().put(at + 2, (byte) (int) (z * 127.0F));
		}
		return this;
	}

	/** Ends building; null when no vertex was added. */
	public MeshData build() {
		if (!this.building) {
			throw new IllegalStateException("Not building!");
		}
		this.building = false;
		if (this.vertices == 0) {
			return null;
		}
		ByteBufferBuilder.Result result = this.buffer.build();
		int indexCount = switch (this.topology) {
			case QUADS -> this.vertices / 4 * 6;
			default -> this.vertices;
		};
		return new MeshData(result, new MeshData.DrawState(this.format, this.vertices, indexCount, this.topology,
				VertexFormat.IndexType.least(this.vertices)));
	}
}

// Stand-in for Minecraft's net.minecraft.client.renderer.StagedVertexBuffer (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Collects several draws' vertices, then {@link #upload()}s each into a vertex buffer and answers
 * the index range to draw it with.
 */
public class StagedVertexBuffer implements AutoCloseable {
	private final Supplier<String> label;
	private final int initialSize;
	private final List<Pending> pending = new ArrayList<>();
	private final Map<Draw, ExecuteInfo> uploaded = new HashMap<>();
	private int nextDraw;

	public StagedVertexBuffer(Supplier<String> label, int initialSize) {
		this.label = label;
		this.initialSize = initialSize;
	}

	public Draw appendDraw(VertexFormat format, PrimitiveTopology topology) {
		Draw draw = new Draw(this.nextDraw++, format, topology);
		ByteBufferBuilder bytes = new ByteBufferBuilder(Math.max(256, this.initialSize / 16));
		this.pending.add(new Pending(draw, bytes, new BufferBuilder(bytes, topology, format)));
		return draw;
	}

	public BufferBuilder getVertexBuilder(Draw draw) {
		for (Pending entry : this.pending) {
			if (entry.draw.equals(draw)) {
				return entry.builder;
			}
		}
		throw new IllegalArgumentException("Unknown draw " + draw);
	}

	public void upload() {
		for (Pending entry : this.pending) {
			MeshData mesh = entry.builder.build();
			if (mesh == null) {
				entry.bytes.close();
				continue;
			}
			try (mesh) {
				Supplier<String> name = () -> this.label.get() + " draw " + entry.draw.index();
				// Without a device this stub copies the mesh bytes into a directly built
				// GpuBuffer, unlike Minecraft, where every GPU buffer comes from the device.
				GpuBuffer vertexBuffer = RenderSystem.tryGetDevice() != null
						? RenderSystem.getDevice().createBuffer(name, GpuBuffer.USAGE_VERTEX, mesh.vertexBuffer())
						: copyOf(name.get(), mesh);
				int indexCount = mesh.drawState().indexCount();
				RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(entry.draw.topology());
				this.uploaded.put(entry.draw, new ExecuteInfo(vertexBuffer, indices.getBuffer(indexCount), indices.type(), indexCount, 0, 0));
			}
			entry.bytes.close();
		}
		this.pending.clear();
	}

	private static GpuBuffer copyOf(String name, MeshData mesh) {
		GpuBuffer buffer = new GpuBuffer(name, GpuBuffer.USAGE_VERTEX, mesh.vertexBuffer().remaining());
		buffer.storage().put(mesh.vertexBuffer());
		buffer.storage().clear();
		return buffer;
	}

	/** The uploaded range of a draw, or null when it had no vertices or was not uploaded. */
	public ExecuteInfo getExecuteInfo(Draw draw) {
		return this.uploaded.get(draw);
	}

	/** Forgets the draws of the current batch. */
	public void endDraw() {
		for (Pending entry : this.pending) {
			entry.bytes.close();
		}
		this.pending.clear();
		this.uploaded.values().forEach(info -> info.vertexBuffer().close());
		this.uploaded.clear();
	}

	public void endFrame() {
		this.endDraw();
		this.nextDraw = 0;
	}

	@Override
	public void close() {
		this.endFrame();
	}

	private record Pending(Draw draw, ByteBufferBuilder bytes, BufferBuilder builder) {
	}

	public record Draw(int index, VertexFormat format, PrimitiveTopology topology) {
	}

	public record ExecuteInfo(GpuBuffer vertexBuffer, GpuBuffer indexBuffer, VertexFormat.IndexType indexType, int indexCount,
			int firstIndex, int baseVertex) {
	}
}

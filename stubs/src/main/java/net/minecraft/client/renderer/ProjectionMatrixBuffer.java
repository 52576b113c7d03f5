// Stand-in for Minecraft's net.minecraft.client.renderer.ProjectionMatrixBuffer (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;
import org.joml.Matrix4f;

/** A uniform buffer holding one projection matrix. */
public class ProjectionMatrixBuffer implements AutoCloseable {
	private final GpuBuffer buffer;
	private final GpuBufferSlice bufferSlice;

	public ProjectionMatrixBuffer(String name) {
		String label = name + " projection matrix UBO";
		// Without a device this stub builds the GpuBuffer directly, unlike Minecraft, where the
		// buffer always comes from the GPU device.
		this.buffer = RenderSystem.tryGetDevice() != null
				? RenderSystem.getDevice().createBuffer(() -> label, GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_MAP_WRITE, 64L)
				: new GpuBuffer(label, GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_MAP_WRITE, 64L);
		this.bufferSlice = this.buffer.slice(0L, 64L);
	}

	public GpuBufferSlice getBuffer(Projection projection) {
		return this.getBuffer(projection.getMatrix(new Matrix4f()));
	}

	public GpuBufferSlice getBuffer(Matrix4f projectionMatrix) {
		try (GpuBufferSlice.MappedView view = this.bufferSlice.map(false, true)) {
			Std140Builder.intoBuffer(view.data()).putMat4f(projectionMatrix);
		}
		return this.bufferSlice;
	}

	@Override
	public void close() {
		this.buffer.close();
	}
}

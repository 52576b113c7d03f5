// Stand-in for Minecraft's net.minecraft.client.renderer.DynamicUniforms (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.ByteBuffer;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;

/**
 * Per-draw transform blocks (model-view, colour modulator, model offset, texture matrix) written
 * one after another into a uniform buffer; {@link #reset()} starts the next frame at slot 0.
 */
public class DynamicUniforms implements AutoCloseable {
	public static final int TRANSFORM_UBO_SIZE = 160;
	private static final int INITIAL_CAPACITY = 64;

	private GpuBuffer buffer;
	private int capacity;
	private int used;
	private boolean closed;

	public DynamicUniforms() {
		this.capacity = INITIAL_CAPACITY;
	}

	public GpuBufferSlice writeTransform(Matrix4fc modelView) {
		return this.writeTransform(modelView, new Vector4f(1.0F, 1.0F, 1.0F, 1.0F), new Vector3f(), new Matrix4f());
	}

	public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator) {
		return this.writeTransform(modelView, colorModulator, new Vector3f(), new Matrix4f());
	}

	public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
		if (this.closed) {
			throw new IllegalStateException("DynamicUniforms is closed");
		}
		if (this.buffer == null || this.used >= this.capacity) {
			if (this.buffer != null) {
				// Growing here closes the outgrown buffer at once and allocates one twice as
				// large. Minecraft's own dynamic uniform storage instead keeps outgrown buffers
				// until the frame ends.
				this.capacity *= 2;
				this.buffer.close();
			}
			this.buffer = RenderSystem.tryGetDevice() != null
					? RenderSystem.getDevice().createBuffer(() -> "Dynamic Transforms UBO", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_MAP_WRITE, (long) this.capacity * TRANSFORM_UBO_SIZE)
					: new GpuBuffer("Dynamic Transforms UBO", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_MAP_WRITE, (long) this.capacity * TRANSFORM_UBO_SIZE);
		}
		GpuBufferSlice slice = this.buffer.slice((long) this.used * TRANSFORM_UBO_SIZE, TRANSFORM_UBO_SIZE);
		try (GpuBufferSlice.MappedView view = slice.map(false, true)) {
			ByteBuffer data = view.data();
			Std140Builder.intoBuffer(data)
					.putMat4f(modelView)
					.putVec4(colorModulator)
					.putVec3(modelOffset)
					.putMat4f(textureMatrix);
		}
		this.used++;
		return slice;
	}

	public void reset() {
		this.used = 0;
	}

	@Override
	public void close() {
		this.closed = true;
		if (this.buffer != null) {
			this.buffer.close();
			this.buffer = null;
		}
	}
}

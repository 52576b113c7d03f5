// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem (not served): only the members this mod uses.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.client.renderer.DynamicUniforms;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
	private static GpuDevice DEVICE;
	private static DynamicUniforms dynamicUniforms = new DynamicUniforms();
	private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
	private static GpuBufferSlice shaderFog = new GpuBuffer("Fog", GpuBuffer.USAGE_UNIFORM, 64L).slice();
	private static GpuBufferSlice shaderGlobals = new GpuBuffer("Globals", GpuBuffer.USAGE_UNIFORM, 64L).slice();
	private static SamplerCache samplerCache = new SamplerCache();
	private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL_BUFFERS = new EnumMap<>(PrimitiveTopology.class);
	private static Thread renderThread;

	private RenderSystem() {
	}

	/** Installs the device (the host calls this once, on its render thread). */
	public static void initRenderer(GpuDevice device) {
		DEVICE = device;
		renderThread = Thread.currentThread();
	}

	public static GpuDevice getDevice() {
		if (DEVICE == null) {
			throw new IllegalStateException("Can't getDevice() before it was initialized");
		}
		return DEVICE;
	}

	public static GpuDevice tryGetDevice() {
		return DEVICE;
	}

	public static DynamicUniforms getDynamicUniforms() {
		return dynamicUniforms;
	}

	public static SamplerCache getSamplerCache() {
		return samplerCache;
	}

	public static Matrix4fStack getModelViewStack() {
		return modelViewStack;
	}

	public static Matrix4f getModelViewMatrixCopy() {
		return new Matrix4f(modelViewStack);
	}

	public static GpuBufferSlice getShaderFog() {
		return shaderFog;
	}

	public static void bindDefaultUniforms(RenderPass renderPass) {
		// Only Globals is bound in this stub; Minecraft binds its projection, fog and lighting
		// uniforms here as well.
		if (shaderGlobals != null) {
			renderPass.setUniform("Globals", shaderGlobals);
		}
	}

	public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
		return SEQUENTIAL_BUFFERS.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
	}

	/** Shared samplers, one per address mode and filter. */
	public static final class SamplerCache {
		private final Map<FilterMode, GpuSampler> clampToEdge = new EnumMap<>(FilterMode.class);
		private final Map<FilterMode, GpuSampler> repeat = new EnumMap<>(FilterMode.class);

		public GpuSampler getClampToEdge(FilterMode filter) {
			return this.clampToEdge.computeIfAbsent(filter, f -> new GpuSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, f, f));
		}
	}

	/** A growing index buffer that draws the given topology as triangles. */
	public static final class AutoStorageIndexBuffer {
		private final PrimitiveTopology topology;
		private GpuBuffer buffer;
		private int indexCount;

		AutoStorageIndexBuffer(PrimitiveTopology topology) {
			this.topology = topology;
		}

		public PrimitiveTopology topology() {
			return this.topology;
		}

		public boolean hasStorage(int indexCount) {
			return indexCount <= this.indexCount;
		}

		public GpuBuffer getBuffer(int indexCount) {
			if (this.buffer == null || !this.hasStorage(indexCount)) {
				this.indexCount = Math.max(indexCount, this.indexCount * 2);
				long size = (long) this.indexCount * 4L;
				// The new buffer is left without indices; Minecraft's version fills it with the
				// index pattern for the topology.
				this.buffer = DEVICE != null
						? DEVICE.createBuffer(() -> "Auto Storage index buffer", GpuBuffer.USAGE_INDEX, size)
						: new GpuBuffer("Auto Storage index buffer", GpuBuffer.USAGE_INDEX, size);
			}
			return this.buffer;
		}

		/**
		 * Always INT in this stub, whereas Minecraft picks the smallest index type that can hold
		 * the vertex count.
		 */
		public VertexFormat.IndexType type() {
			return VertexFormat.IndexType.INT;
		}
	}
}

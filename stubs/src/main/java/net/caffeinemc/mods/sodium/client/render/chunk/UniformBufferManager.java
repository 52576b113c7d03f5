// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import net.caffeinemc.mods.sodium.client.util.FogParameters;

/** Per-frame terrain uniforms. The stand-in keeps the last matrices and fog it was given. */
public class UniformBufferManager {
	private GpuBufferSlice uniformData;
	private boolean updatedThisFrame;
	private GpuBuffer uniformBuffer;
	private GpuBufferSlice sectionTimeInfo;
	private ChunkRenderMatrices matrices;
	private FogParameters fog;

	public void prepareFrame() {
		updatedThisFrame = false;
	}

	public void update(ChunkRenderMatrices matrices, FogParameters fog) {
		this.matrices = matrices;
		this.fog = fog;
		updatedThisFrame = true;
	}

	public GpuBuffer getUniformBuffer() {
		return uniformBuffer;
	}

	public GpuBufferSlice getSectionTimeInfo() {
		return sectionTimeInfo;
	}
}

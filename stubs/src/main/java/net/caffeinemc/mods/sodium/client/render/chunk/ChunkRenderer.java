// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderer (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuSampler;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.util.FogParameters;

/** Draws lists of terrain sections for one pass. */
public interface ChunkRenderer {
	void render(ChunkRenderMatrices matrices, ChunkRenderListIterable renderLists, TerrainRenderPass pass,
			CameraTransform camera, FogParameters fog, boolean indexedRenderingEnabled, GpuSampler terrainSampler,
			GpuBuffer uniformBuffer, GpuBufferSlice sectionTimeInfo);
}

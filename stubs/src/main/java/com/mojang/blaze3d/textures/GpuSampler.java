// Stand-in for Minecraft's com.mojang.blaze3d.textures.GpuSampler (not served): only the members this mod uses.
package com.mojang.blaze3d.textures;

/** Inert sampler: keeps its address mode and filters. */
public class GpuSampler implements AutoCloseable {
	private final AddressMode addressModeU;
	private final AddressMode addressModeV;
	private final FilterMode minFilter;
	private final FilterMode magFilter;
	private boolean closed;

	public GpuSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter) {
		this.addressModeU = addressModeU;
		this.addressModeV = addressModeV;
		this.minFilter = minFilter;
		this.magFilter = magFilter;
	}

	@Override
	public void close() {
		this.closed = true;
	}
}

// Stand-in for Minecraft's com.mojang.blaze3d.buffers.GpuBuffer (not served): only the members this mod uses.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A GPU buffer holder: keeps its label, usage and a CPU-side byte store of its size. */
public class GpuBuffer implements AutoCloseable {
	public static final int USAGE_MAP_WRITE = 2;
	public static final int USAGE_COPY_DST = 8;
	public static final int USAGE_COPY_SRC = 16;
	public static final int USAGE_VERTEX = 32;
	public static final int USAGE_INDEX = 64;
	public static final int USAGE_UNIFORM = 128;

	private final String label;
	private final int usage;
	private final long size;
	private final ByteBuffer storage;
	private boolean closed;

	public GpuBuffer(String label, int usage, long size) {
		this.label = label;
		this.usage = usage;
		this.size = size;
		this.storage = ByteBuffer.allocate((int) Math.max(0L, Math.min(Integer.MAX_VALUE, size))).order(ByteOrder.nativeOrder());
	}

	public String label() {
		return this.label;
	}

	public int usage() {
		return this.usage;
	}

	public long size() {
		return this.size;
	}

	/** The CPU-side bytes of this buffer (what writes and maps see). */
	public ByteBuffer storage() {
		return this.storage;
	}

	public GpuBufferSlice slice() {
		return new GpuBufferSlice(this, 0L, this.size);
	}

	public GpuBufferSlice slice(long offset, long length) {
		if (offset < 0L || length < 0L || offset + length > this.size) {
			throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside buffer of size " + this.size);
		}
		return new GpuBufferSlice(this, offset, length);
	}

	public GpuBufferSlice.MappedView map(boolean read, boolean write) {
		return this.slice().map(read, write);
	}

	public boolean isClosed() {
		return this.closed;
	}

	@Override
	public void close() {
		this.closed = true;
	}
}

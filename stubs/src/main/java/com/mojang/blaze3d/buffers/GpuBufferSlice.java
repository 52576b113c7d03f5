// Stand-in for Minecraft's com.mojang.blaze3d.buffers.GpuBufferSlice (not served): only the members this mod uses.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
	public GpuBufferSlice slice(long offset, long length) {
		if (offset < 0L || length < 0L || offset + length > this.length) {
			throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside slice of length " + this.length);
		}
		return new GpuBufferSlice(this.buffer, this.offset + offset, length);
	}

	/** Maps this range of the buffer's CPU-side bytes. */
	public MappedView map(boolean read, boolean write) {
		ByteBuffer whole = this.buffer.storage().duplicate().order(ByteOrder.nativeOrder());
		whole.position((int) this.offset);
		whole.limit((int) (this.offset + this.length));
		return new MappedView(whole.slice().order(ByteOrder.nativeOrder()));
	}

	/** A mapped range; closing it unmaps (nothing to do here). */
	public static final class MappedView implements AutoCloseable {
		private final ByteBuffer data;

		public MappedView(ByteBuffer data) {
			this.data = data;
		}

		public ByteBuffer data() {
			return this.data;
		}

		@Override
		public void close() {
		}
	}
}

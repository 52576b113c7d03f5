// Stand-in for Minecraft's com.mojang.blaze3d.vertex.ByteBufferBuilder (not served): only the members this mod uses.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A growable heap byte store (no native memory). */
public class ByteBufferBuilder implements AutoCloseable {
	private ByteBuffer buffer;
	private int resultStart;
	private boolean closed;

	public ByteBufferBuilder(int capacity) {
		this.buffer = ByteBuffer.allocate(Math.max(0, capacity)).order(ByteOrder.nativeOrder());
	}

	public static ByteBufferBuilder exactlySized(int capacity) {
		return new ByteBufferBuilder(capacity);
	}

	/** Reserves bytes and returns the position where they start. */
	public int reserve(int bytes) {
		if (this.buffer.remaining() < bytes) {
			int capacity = Math.max(this.buffer.capacity() * 2, this.buffer.position() + bytes);
			ByteBuffer grown = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
			this.buffer.flip();
			grown.put(this.buffer);
			this.buffer = grown;
		}
		int start = this.buffer.position();
		this.buffer.position(start + bytes);
		return start;
	}

	ByteBuffer raw() {
		return this.buffer;
	}

	public Result build() {
		int end = this.buffer.position();
		if (end == this.resultStart) {
			return null;
		}
		Result result = new Result(this.resultStart, end - this.resultStart);
		this.resultStart = end;
		return result;
	}

	public void clear() {
		this.buffer.clear();
		this.resultStart = 0;
	}

	public boolean isClosed() {
		return this.closed;
	}

	@Override
	public void close() {
		// Only a flag is set on close and the heap buffer stays in place; Minecraft's
		// ByteBufferBuilder holds native memory and frees it on close.
		this.closed = true;
	}

	/** A range of this builder's bytes handed to a mesh. */
	public class Result implements AutoCloseable {
		private final int offset;
		private final int capacity;
		private boolean closed;

		Result(int offset, int capacity) {
			this.offset = offset;
			this.capacity = capacity;
		}

		public ByteBuffer byteBuffer() {
			ByteBuffer view = ByteBufferBuilder.this.buffer.duplicate().order(ByteOrder.nativeOrder());
			view.position(this.offset);
			view.limit(this.offset + this.capacity);
			return view.slice().order(ByteOrder.nativeOrder());
		}

		@Override
		public void close() {
			this.closed = true;
		}
	}
}

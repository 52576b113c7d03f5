// Stand-in for Minecraft's com.mojang.blaze3d.buffers.Std140Builder (not served): only the members this mod uses.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import org.joml.Matrix4fc;
import org.joml.Vector2fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/** Writes values into a byte buffer with std140 alignment. */
public class Std140Builder {
	private final ByteBuffer buffer;
	private final int start;

	private Std140Builder(ByteBuffer buffer) {
		this.buffer = buffer;
		this.start = buffer.position();
	}

	public static Std140Builder intoBuffer(ByteBuffer buffer) {
		return new Std140Builder(buffer);
	}

	public Std140Builder align(int alignment) {
		int relative = this.buffer.position() - this.start;
		int padded = (relative + alignment - 1) / alignment * alignment;
		this.buffer.position(this.start + padded);
		return this;
	}

	public Std140Builder putFloat(float value) {
		this.align(4);
		this.buffer.putFloat(value);
		return this;
	}

	public Std140Builder putInt(int value) {
		this.align(4);
		this.buffer.putInt(value);
		return this;
	}

	public Std140Builder putVec2(float x, float y) {
		this.align(8);
		this.buffer.putFloat(x);
		this.buffer.putFloat(y);
		return this;
	}

	public Std140Builder putVec2(Vector2fc value) {
		return this.putVec2(value.x(), value.y());
	}

	public Std140Builder putVec3(float x, float y, float z) {
		this.align(16);
		this.buffer.putFloat(x);
		this.buffer.putFloat(y);
		this.buffer.putFloat(z);
		this.buffer.position(this.buffer.position() + 4);
		return this;
	}

	public Std140Builder putVec3(Vector3fc value) {
		return this.putVec3(value.x(), value.y(), value.z());
	}

	public Std140Builder putVec4(float x, float y, float z, float w) {
		this.align(16);
		this.buffer.putFloat(x);
		this.buffer.putFloat(y);
		this.buffer.putFloat(z);
		this.buffer.putFloat(w);
		return this;
	}

	public Std140Builder putVec4(Vector4fc value) {
		return this.putVec4(value.x(), value.y(), value.z(), value.w());
	}

	public Std140Builder putMat4f(Matrix4fc value) {
		this.align(16);
		// Column-major, as GLSL reads a mat4.
		for (int column = 0; column < 4; column++) {
			for (int row = 0; row < 4; row++) {
				this.buffer.putFloat(value.get(column, row));
			}
		}
		return this;
	}

	public ByteBuffer get() {
		// The result is a flipped duplicate, so the buffer this builder writes into keeps its own
		// position and limit, unlike Minecraft's builder, which flips that buffer itself and
		// returns it.
		return this.buffer.duplicate().flip();
	}
}

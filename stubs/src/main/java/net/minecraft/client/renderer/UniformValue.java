// Stand-in for Minecraft's net.minecraft.client.renderer.UniformValue (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.Std140Builder;
import org.joml.Vector4f;

/** A constant uniform value of a post pass. */
public sealed interface UniformValue permits UniformValue.FloatUniform, UniformValue.IntUniform, UniformValue.Vec4Uniform {
	void writeTo(Std140Builder builder);

	record FloatUniform(float value) implements UniformValue {
		@Override
		public void writeTo(Std140Builder builder) {
			builder.putFloat(this.value);
		}
	}

	record IntUniform(int value) implements UniformValue {
		@Override
		public void writeTo(Std140Builder builder) {
			builder.putInt(this.value);
		}
	}

	record Vec4Uniform(Vector4f value) implements UniformValue {
		@Override
		public void writeTo(Std140Builder builder) {
			builder.putVec4(this.value);
		}
	}
}

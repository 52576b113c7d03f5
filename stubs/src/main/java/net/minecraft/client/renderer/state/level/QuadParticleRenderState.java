// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.QuadParticleRenderState (not served): only the members this mod uses.
package net.minecraft.client.renderer.state.level;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.particle.SingleQuadParticle;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The particle quads extracted for one frame, stored per layer; {@link #buildLayer} emits their vertices. */
public class QuadParticleRenderState {
	private final Map<SingleQuadParticle.Layer, Storage> particles = new LinkedHashMap<>();
	private int particleCount;

	public void add(SingleQuadParticle.Layer layer, float x, float y, float z, float xRot, float yRot, float zRot, float wRot,
			float scale, float u0, float u1, float v0, float v1, int color, int lightCoords) {
		this.particles.computeIfAbsent(layer, ignored -> new Storage())
				.add(x, y, z, xRot, yRot, zRot, wRot, scale, u0, u1, v0, v1, color, lightCoords);
		this.particleCount++;
	}

	public boolean isEmpty() {
		return this.particleCount == 0;
	}

	public int particleCount() {
		return this.particleCount;
	}

	public Set<SingleQuadParticle.Layer> layers() {
		return this.particles.keySet();
	}

	public void buildLayer(SingleQuadParticle.Layer layer, VertexConsumer vertexConsumer) {
		Storage storage = this.particles.get(layer);
		if (storage == null) {
			return;
		}
		for (int i = 0; i < storage.particleCount; i++) {
			int f = i * Storage.FLOATS;
			int n = i * Storage.INTS;
			float[] v = storage.floatValues;
			this.renderRotatedQuad(vertexConsumer, v[f], v[f + 1], v[f + 2], v[f + 3], v[f + 4], v[f + 5], v[f + 6], v[f + 7],
					v[f + 8], v[f + 9], v[f + 10], v[f + 11], storage.intValues[n], storage.intValues[n + 1]);
		}
	}

	private void renderRotatedQuad(VertexConsumer vertexConsumer, float x, float y, float z, float xRot, float yRot, float zRot,
			float wRot, float scale, float u0, float u1, float v0, float v1, int color, int lightCoords) {
		Quaternionf rotation = new Quaternionf(xRot, yRot, zRot, wRot);
		this.renderVertex(vertexConsumer, rotation, x, y, z, 1.0F, -1.0F, scale, u1, v1, color, lightCoords);
		this.renderVertex(vertexConsumer, rotation, x, y, z, 1.0F, 1.0F, scale, u1, v0, color, lightCoords);
		this.renderVertex(vertexConsumer, rotation, x, y, z, -1.0F, 1.0F, scale, u0, v0, color, lightCoords);
		this.renderVertex(vertexConsumer, rotation, x, y, z, -1.0F, -1.0F, scale, u0, v1, color, lightCoords);
	}

	private void renderVertex(VertexConsumer vertexConsumer, Quaternionf rotation, float x, float y, float z, float cornerX,
			float cornerY, float scale, float u, float v, int color, int lightCoords) {
		Vector3f position = new Vector3f(cornerX, cornerY, 0.0F).rotate(rotation).mul(scale).add(x, y, z);
		vertexConsumer.addVertex(position.x(), position.y(), position.z()).setUv(u, v).setColor(color).setLight(lightCoords);
	}

	public void clear() {
		this.particles.clear();
		this.particleCount = 0;
	}

	/** Packed per-particle values: 12 floats and 2 ints each. */
	static final class Storage {
		static final int FLOATS = 12;
		static final int INTS = 2;
		private float[] floatValues = new float[FLOATS * 16];
		private int[] intValues = new int[INTS * 16];
		private int particleCount;

		void add(float x, float y, float z, float xRot, float yRot, float zRot, float wRot, float scale, float u0, float u1,
				float v0, float v1, int color, int lightCoords) {
			if (this.particleCount * FLOATS >= this.floatValues.length) {
				this.floatValues = Arrays.copyOf(this.floatValues, this.floatValues.length * 2);
				this.intValues = Arrays.copyOf(this.intValues, this.intValues.length * 2);
			}
			int f = this.particleCount * FLOATS;
			float[] v = this.floatValues;
			v[f] = x;
			v[f + 1] = y;
			v[f + 2] = z;
			v[f + 3] = xRot;
			v[f + 4] = yRot;
			v[f + 5] = zRot;
			v[f + 6] = wRot;
			v[f + 7] = scale;
			v[f + 8] = u0;
			v[f + 9] = u1;
			v[f + 10] = v0;
			v[f + 11] = v1;
			int n = this.particleCount * INTS;
			this.intValues[n] = color;
			this.intValues[n + 1] = lightCoords;
			this.particleCount++;
		}
	}
}

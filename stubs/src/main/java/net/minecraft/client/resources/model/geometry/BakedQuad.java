// Stand-in for Minecraft's net.minecraft.client.resources.model.geometry.BakedQuad (not served): only the members this mod uses.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import org.joml.Vector3fc;

/** One baked face: four corner positions, four packed UVs, its direction and material. */
public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
		long packedUV0, long packedUV1, long packedUV2, long packedUV3, Direction direction, MaterialInfo materialInfo) {
	public Vector3fc position(int vertex) {
		return switch (vertex) {
			case 0 -> this.position0;
			case 1 -> this.position1;
			case 2 -> this.position2;
			case 3 -> this.position3;
			default -> throw new IndexOutOfBoundsException(vertex);
		};
	}

	public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex, boolean shade, int lightEmission) {
	}
}

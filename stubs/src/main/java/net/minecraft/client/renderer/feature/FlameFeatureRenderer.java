// Stand-in for Minecraft's net.minecraft.client.renderer.feature.FlameFeatureRenderer (not served): only the members this mod uses.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import org.joml.Quaternionf;

/** Draws the fire around burning entities. */
public class FlameFeatureRenderer {
	/** Emits the flame quads of one submit. */
	public void prepare(Submit submit, VertexConsumer buffer, TextureAtlasSprite fire1, TextureAtlasSprite fire2) {
		float width = submit.entityRenderState().boundingBoxWidth * 1.4F;
		float height = submit.entityRenderState().boundingBoxHeight / width;
		// Vanilla keeps adding shifted layers while height stays positive and applies the submit's
		// pose; this stub draws at most two, in one place, ignoring pose and rotation.
		for (int layer = 0; layer < 2 && height > 0.0F; layer++) {
			TextureAtlasSprite sprite = layer % 2 == 0 ? fire1 : fire2;
			fireVertex(buffer, width, -0.5F * width, 0.0F, sprite.getU1(), sprite.getV1(), submit.lightCoords());
			fireVertex(buffer, width, 0.5F * width, 0.0F, sprite.getU0(), sprite.getV1(), submit.lightCoords());
			fireVertex(buffer, width, 0.5F * width, 1.4F, sprite.getU0(), sprite.getV0(), submit.lightCoords());
			fireVertex(buffer, width, -0.5F * width, 1.4F, sprite.getU1(), sprite.getV0(), submit.lightCoords());
			height -= 0.45F;
		}
	}

	private static void fireVertex(VertexConsumer buffer, float scale, float x, float y, float u, float v, int light) {
		buffer.addVertex(x * scale, y * scale, 0.0F).setColor(-1).setUv(u, v).setLight(light);
	}

	/** One burning entity to draw. */
	public record Submit(PoseStack.Pose pose, EntityRenderState entityRenderState, Quaternionf rotation, int lightCoords) {
	}
}

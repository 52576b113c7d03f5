// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Where world drawing is submitted during a frame. */
public interface SubmitNodeCollector {
	<S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType, int lightCoords,
			int overlayCoords, int tintedColor, TextureAtlasSprite sprite, int outlineColor,
			ModelFeatureRenderer.CrumblingOverlay crumblingOverlay);

	void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer);

	/** Emits vertices for a custom-geometry submit. */
	@FunctionalInterface
	interface CustomGeometryRenderer {
		void render(PoseStack.Pose pose, VertexConsumer buffer);
	}
}

// Stand-in for Minecraft's net.minecraft.client.renderer.feature.ModelFeatureRenderer (not served): only the members this mod uses.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Draws submitted models. */
public class ModelFeatureRenderer {
	/** The block-breaking overlay drawn over a model. */
	public record CrumblingOverlay(TextureAtlasSprite sprite, PoseStack.Pose cameraPose) {
	}
}

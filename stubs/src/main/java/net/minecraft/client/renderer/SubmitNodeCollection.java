// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollection (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import org.joml.Matrix4f;

/** Collects what is submitted for drawing this frame. */
public class SubmitNodeCollection implements SubmitNodeCollector {
	private final List<ModelSubmit<?>> modelSubmits = new ArrayList<>();
	private final List<CustomGeometrySubmit> customGeometrySubmits = new ArrayList<>();

	@Override
	public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType, int lightCoords,
			int overlayCoords, int tintedColor, TextureAtlasSprite sprite, int outlineColor,
			ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
		this.modelSubmits.add(new ModelSubmit<>(new Matrix4f(poseStack.last().pose()), model, state, renderType, lightCoords,
				overlayCoords, tintedColor, sprite, outlineColor, crumblingOverlay));
	}

	@Override
	public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
		this.customGeometrySubmits.add(new CustomGeometrySubmit(new PoseStack.Pose(new Matrix4f(poseStack.last().pose()),
				new org.joml.Matrix3f(poseStack.last().normal())), renderType, renderer));
	}

	public List<CustomGeometrySubmit> customGeometrySubmits() {
		return Collections.unmodifiableList(this.customGeometrySubmits);
	}

	public List<ModelSubmit<?>> modelSubmits() {
		return Collections.unmodifiableList(this.modelSubmits);
	}

	public void clear() {
		this.modelSubmits.clear();
		this.customGeometrySubmits.clear();
	}

	public record CustomGeometrySubmit(PoseStack.Pose pose, RenderType renderType, CustomGeometryRenderer renderer) {
	}

	public record ModelSubmit<S>(Matrix4f pose, Model<? super S> model, S state, RenderType renderType, int lightCoords,
			int overlayCoords, int tintedColor, TextureAtlasSprite sprite, int outlineColor,
			ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
	}
}

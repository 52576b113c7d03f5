// Stand-in for Minecraft's net.minecraft.client.renderer.SkyRenderer (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.MoonPhase;

/** Sky parts: sun, moon, stars and the sky discs; the draws do nothing. */
public class SkyRenderer implements AutoCloseable {
	private static final Identifier CELESTIALS_ATLAS = Identifier.withDefaultNamespace("textures/atlas/celestials.png");

	private final TextureAtlas celestialsAtlas;
	private final RenderSystem.AutoStorageIndexBuffer quadIndices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
	private final GpuBuffer starBuffer;
	private int starIndexCount;

	public SkyRenderer() {
		this.celestialsAtlas = new TextureAtlas(CELESTIALS_ATLAS);
		this.starBuffer = this.buildStars();
	}

	private GpuBuffer buildStars() {
		int stars = 1500;
		this.starIndexCount = stars * 6;
		// The star buffer is sized for 1500 quads but left unfilled here, whereas Minecraft writes
		// randomly placed star vertices into it.
		return new GpuBuffer("Stars vertex buffer", GpuBuffer.USAGE_VERTEX, (long) stars * 4L * 12L);
	}

	public void renderSunMoonAndStars(PoseStack poseStack, float sunAngle, float moonAngle, float starAngle, MoonPhase moonPhase,
			float rainBrightness, float starBrightness) {
		poseStack.pushPose();
		this.renderSun(rainBrightness, poseStack);
		this.renderMoon(moonPhase, rainBrightness, poseStack);
		if (starBrightness > 0.0F) {
			this.renderStars(starBrightness, poseStack);
		}
		poseStack.popPose();
	}

	/**
	 * The sun, moon, sky disc, dark disc and end sky draws have empty bodies in this stub, and
	 * renderStars only fetches indices, unlike Minecraft, which draws each of them.
	 */
	private void renderSun(float alpha, PoseStack poseStack) {
	}

	private void renderMoon(MoonPhase moonPhase, float alpha, PoseStack poseStack) {
	}

	private void renderStars(float starBrightness, PoseStack poseStack) {
		this.quadIndices.getBuffer(this.starIndexCount);
	}

	public void renderSkyDisc(int skyColor) {
	}

	public void renderDarkDisc() {
	}

	public void renderEndSky() {
	}

	@Override
	public void close() {
		this.starBuffer.close();
		this.celestialsAtlas.close();
	}
}

/*
 * Render target sized to the requested size times fixed width and height factors, each side at
 * least one pixel.
 */
package com.quavolin.client.rendertarget;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

public final class ScaleTextureTarget extends RenderTarget {

	private final float scaleWidth;
	private final float scaleHeight;


	public ScaleTextureTarget(float scaleWidth, float scaleHeight, int width, int height, boolean useDepth, boolean clearError) {
		super(useDepth);
		this.scaleWidth = scaleWidth;
		this.scaleHeight = scaleHeight;

		RenderSystem.assertOnRenderThreadOrInit();
		this.resize(width, height, clearError);
	}

	@Override
	public void resize(int width, int height, boolean clearError) {
		// Example: width 1920 at factor 0.5 gives 960; width 3 at factor 0.25 truncates to 0 and
		// is raised to 1.
		super.resize(Math.max(1, (int)(width * this.scaleWidth)), Math.max(1, (int)(height * this.scaleHeight)), clearError);
	}

}

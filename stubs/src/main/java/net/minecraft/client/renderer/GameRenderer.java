// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.texture.TextureManager;

/** Holds the main camera, the main render target, the lightmaps and the frame state. */
/*
 * The mod's GameRendererAccessor mixin is not applied here (no mixin runtime), so this stand-in
 * implements the accessor itself, as the applied mixin would.
 */
public class GameRenderer implements AutoCloseable, com.quavolin.mixin.client.accessor.GameRendererAccessor {
	private final Camera mainCamera;
	private final RenderTarget mainRenderTarget;
	private final CrossFrameResourcePool resourcePool = new CrossFrameResourcePool(3);
	private final GameRenderState gameRenderState = new GameRenderState();
	private final GpuTextureView lightmap;
	private final GpuTextureView levelLightmap;

	public GameRenderer(Camera mainCamera, int width, int height) {
		this(mainCamera, new TextureTarget("Main", width, height, true, GpuFormat.RGBA8_UNORM));
	}

	public GameRenderer(Camera mainCamera, RenderTarget mainRenderTarget) {
		this.mainCamera = mainCamera;
		this.mainRenderTarget = mainRenderTarget;
		int usage = GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT;
		this.lightmap = new GpuTextureView(new GpuTexture(usage, "Light Texture", GpuFormat.RGBA8_UNORM, 16, 16, 1, 1), 0, 1);
		this.levelLightmap = new GpuTextureView(new GpuTexture(usage, "Level Light Texture", GpuFormat.RGBA8_UNORM, 16, 16, 1, 1), 0, 1);
	}

	public Camera mainCamera() {
		return this.mainCamera;
	}

	public RenderTarget mainRenderTarget() {
		return this.mainRenderTarget;
	}

	public GpuTextureView lightmap() {
		return this.lightmap;
	}

	public GpuTextureView levelLightmap() {
		return this.levelLightmap;
	}

	public GameRenderState gameRenderState() {
		return this.gameRenderState;
	}

	public CrossFrameResourcePool resourcePool() {
		return this.resourcePool;
	}

	@Override
	public CrossFrameResourcePool bloom$getResourcePool() {
		return this.resourcePool;
	}

	/** Tilts the level's camera pose while the camera entity is hurt (no hurt tilt in this stand-in). */
	private void bobHurt(PoseStack poseStack, float partialTick) {
	}

	/** Registers the title-screen panorama textures (none in this stand-in). */
	public void registerPanoramaTextures(TextureManager textureManager) {
	}

	@Override
	public void close() {
		this.resourcePool.close();
		this.mainRenderTarget.destroyBuffers();
	}
}

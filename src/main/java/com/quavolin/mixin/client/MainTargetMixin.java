/*
 * Gives the main render target two extra color textures, a bloom texture and a rim mask, and
 * exposes them through IMainTarget. RenderTargetMixin calls into it: shine$createBuffersHead
 * creates both textures at the target size, shine$createBuffersTail attaches them to
 * this.frameBufferId, shine$setBloomFilterMode follows filter changes, and
 * shine$destroyBloomTextureBuffers frees them. Both id fields use -1 to mean not allocated, and
 * the clear, filter and destroy methods check for it first.
 */
package com.quavolin.mixin.client;

import com.quavolin.core.IMainTarget;
import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(MainTarget.class)
public abstract class MainTargetMixin extends RenderTarget implements IMainTarget {
	private static final int BLOOM_ATTACHMENT = 36065;
	private static final int RIM_MASK_ATTACHMENT = 36066;
	/**
	 * -1 means no texture, and the getters return it unchanged.
	 */
	private int shine$colorBloomTextureId = -1;
	private int shine$colorRimMaskTextureId = -1;

	private MainTargetMixin(boolean useDepth) {
		super(useDepth);
	}

	@Override
	public int shine$getColorBloomTextureId() {
		return shine$colorBloomTextureId;
	}

	@Override
	public int shine$getColorRimMaskTextureId() {
		return shine$colorRimMaskTextureId;
	}

	@Override
	public void shine$clearBloomTexture(boolean clearError) {
		if (shine$colorBloomTextureId > -1) {
			this.bindWrite(true);
			// Limits drawing to the bloom attachment so the clear touches only this texture.
			GL20.glDrawBuffers(BLOOM_ATTACHMENT);
			GlStateManager._clearColor(0.0f, 0.0f, 0.0f, 0.0f);
			GlStateManager._clear(16384, clearError);
			// Makes attachment 0 the only draw buffer again, so later draws do not go to the bloom
			// texture.
			GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
			this.unbindWrite();
		}
	}

	@Override
	public void shine$clearRimMaskTexture(boolean clearError) {
		if (shine$colorRimMaskTextureId > -1) {
			this.bindWrite(true);
			GL20.glDrawBuffers(RIM_MASK_ATTACHMENT);
			// The bloom texture clears to all zero, but the rim mask clears to opaque white.
			GlStateManager._clearColor(1.0f, 1.0f, 1.0f, 1.0f);
			GlStateManager._clear(16384, clearError);
			GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
			this.unbindWrite();
		}
	}

	@Override
	public void shine$destroyBloomTextureBuffers() {
		if (this.shine$colorBloomTextureId > -1) {
			TextureUtil.releaseTextureId(this.shine$colorBloomTextureId);
			// Setting the field back to -1 turns a repeat call into a no-op instead of a second
			// release.
			this.shine$colorBloomTextureId = -1;
		}

		if (this.shine$colorRimMaskTextureId > -1) {
			TextureUtil.releaseTextureId(this.shine$colorRimMaskTextureId);
			this.shine$colorRimMaskTextureId = -1;
		}
	}

	@Override
	public void shine$setBloomFilterMode(int filterMode) {
		// With no bloom texture the method returns early, so the rim mask is skipped as well.
		if (this.shine$colorBloomTextureId <= -1) {
			return;
		}

		GlStateManager._bindTexture(this.shine$colorBloomTextureId);
		GlStateManager._texParameter(3553, 10241, filterMode);
		GlStateManager._texParameter(3553, 10240, filterMode);

		if (this.shine$colorRimMaskTextureId > -1) {
			GlStateManager._bindTexture(this.shine$colorRimMaskTextureId);
			// The rim mask keeps nearest filtering whatever mode the target is given.
			GlStateManager._texParameter(3553, 10241, GL11.GL_NEAREST);
			GlStateManager._texParameter(3553, 10240, GL11.GL_NEAREST);
		}

		GlStateManager._bindTexture(0);
	}

	@Override
	public void shine$createBuffersHead(int width, int height, boolean clearError) {
		// Called before the target's own buffers are built; each call makes new ids and gives each
		// texture storage of width by height.
		this.shine$colorBloomTextureId = TextureUtil.generateTextureId();
		GlStateManager._bindTexture(this.shine$colorBloomTextureId);
		GlStateManager._texParameter(3553, 10242, 33071);
		GlStateManager._texParameter(3553, 10243, 33071);
		GlStateManager._texImage2D(3553, 0, 32856, width, height, 0, 6408, 5121, null);

		this.shine$colorRimMaskTextureId = TextureUtil.generateTextureId();
		GlStateManager._bindTexture(this.shine$colorRimMaskTextureId);
		GlStateManager._texParameter(3553, 10242, 33071);
		GlStateManager._texParameter(3553, 10243, 33071);
		GlStateManager._texParameter(3553, 10241, GL11.GL_NEAREST);
		GlStateManager._texParameter(3553, 10240, GL11.GL_NEAREST);
		GlStateManager._texImage2D(3553, 0, 32856, width, height, 0, 6408, 5121, null);
	}

	@Override
	public void shine$createBuffersTail(int width, int height, boolean clearError) {
		// Called after the buffers are built; binds this.frameBufferId and attaches the two
		// textures made by shine$createBuffersHead.
		GlStateManager._glBindFramebuffer(36160, this.frameBufferId);
		GlStateManager._bindTexture(this.shine$colorBloomTextureId);
		GlStateManager._glFramebufferTexture2D(36160, BLOOM_ATTACHMENT, 3553, this.shine$colorBloomTextureId, 0);
		GlStateManager._bindTexture(this.shine$colorRimMaskTextureId);
		GlStateManager._glFramebufferTexture2D(36160, RIM_MASK_ATTACHMENT, 3553, this.shine$colorRimMaskTextureId, 0);
	}
}

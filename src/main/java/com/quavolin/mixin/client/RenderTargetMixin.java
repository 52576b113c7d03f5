/*
 * Hooks three RenderTarget methods and forwards them to IMainTarget, so only targets that carry
 * that interface get the bloom textures. Destroy and filter changes are forwarded after the
 * vanilla body runs. Buffer creation is split: textures are made at the head and attached at the
 * tail.
 */
package com.quavolin.mixin.client;

import com.quavolin.core.IMainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderTarget.class)
public abstract class RenderTargetMixin {
	@Inject(
		method = "destroyBuffers",
		at = @At("TAIL")
	)
	private void shine$destroyBloomAttachment(CallbackInfo ci) {
		// The cast through Object is needed because this mixin class does not itself implement
		// IMainTarget.
		if ((Object)this instanceof IMainTarget mainTarget) {
			mainTarget.shine$destroyBloomTextureBuffers();
		}
	}

	@Inject(
		method = "setFilterMode",
		at = @At("TAIL")
	)
	private void shine$propagateBloomFilter(int filterMode, CallbackInfo ci) {
		if ((Object)this instanceof IMainTarget mainTarget) {
			mainTarget.shine$setBloomFilterMode(filterMode);
		}
	}

	@Inject(
		method = "createBuffers",
		at = @At("HEAD")
	)
	private void shine$createBloomAttachmentHead(int width, int height, boolean clearError, CallbackInfo ci) {
		if ((Object)this instanceof IMainTarget mainTarget) {
			mainTarget.shine$createBuffersHead(width, height, clearError);
		}
	}

	@Inject(
		method = "createBuffers",
		at = @At("TAIL")
	)
	private void shine$createBloomAttachmentTail(int width, int height, boolean clearError, CallbackInfo ci) {
		if ((Object)this instanceof IMainTarget mainTarget) {
			mainTarget.shine$createBuffersTail(width, height, clearError);
		}
	}
}

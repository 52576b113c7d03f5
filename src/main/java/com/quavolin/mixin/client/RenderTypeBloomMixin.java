/*
 * Before each RenderType draws a mesh, passes that render type and mesh to
 * BloomSourceRenderer.replayRenderType. The vanilla draw is not cancelled and runs afterwards.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.render.BloomSourceRenderer;
import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderType.class)
public abstract class RenderTypeBloomMixin {
	@Inject(
		method = "draw",
		at = @At("HEAD")
	)
	private void shine$replayEntityBloomSource(MeshData meshData, CallbackInfo ci) {
		BloomSourceRenderer.replayRenderType((RenderType)(Object)this, meshData);
	}
}

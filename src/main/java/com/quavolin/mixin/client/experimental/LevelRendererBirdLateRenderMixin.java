/*
 * Adds an extra frame-graph pass just before LevelRenderer adds its always-on-top pass. The pass
 * declares read-write use of the main render target. When the graph executes it, it hands the
 * resolved target to WorldAmbienceParticle to draw the late particles.
 */
package com.quavolin.mixin.client.experimental;

import com.quavolin.client.experimental.worldambience.WorldAmbienceParticle;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererBirdLateRenderMixin {
	@Shadow
	@Final
	private LevelTargetBundle targets;

	@Inject(method = "addAlwaysOnTopPass", at = @At("HEAD"))
	private void shine$addLateWorldAmbiencePass(
			FrameGraphBuilder frameGraph,
			FeatureRenderDispatcher.PreparedFrame preparedFrame,
			GpuBufferSlice fogBuffer,
			CallbackInfo ci
	) {
		// Put Bloom's late ambience pass after vanilla's cloud pass in the frame graph.
		FramePass pass = frameGraph.addPass("shine_world_ambience_after_clouds");
		// readsAndWrites returns a new handle, which must be stored back in targets.main. Passes
		// added later, including the always-on-top pass, then depend on this pass's output.
		targets.main = pass.readsAndWrites(targets.main);
		ResourceHandle<RenderTarget> mainTarget = targets.main;
		// The lambda captures the local handle, not the field. At execution time targets.main may
		// already hold a handle that a later pass stored there.
		pass.executes(() -> WorldAmbienceParticle.renderLateParticlesAfterClouds(mainTarget.get()));
	}
}

/*
 * Runs at the start of addWeatherPass and asks ShineRainRenderer, with the current Minecraft
 * client, whether vanilla rain and snow should be hidden. It empties the matching column lists in
 * the level's weather render state before the weather pass is built from them.
 */
package com.quavolin.mixin.client.experimental;

import com.quavolin.client.experimental.weather.ShineRainRenderer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.WeatherRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Removes vanilla's rain and snow columns when Bloom's precipitation renderer
 * asks for them to be suppressed.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererCustomRainMixin {
	@Shadow @Final
	private LevelRenderState levelRenderState;

	@Inject(method = "addWeatherPass(Lcom/mojang/blaze3d/framegraph/FrameGraphBuilder;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;)V", at = @At("HEAD"))
	private void shine$renderCustomRain(FrameGraphBuilder frameGraphBuilder, GpuBufferSlice gpuBufferSlice, CallbackInfo ci) {
		// The weather state is reached through the shadowed levelRenderState field. Its lists are
		// cleared in place, so the vanilla code that follows sees them empty.
		WeatherRenderState weather = this.levelRenderState.weatherRenderState;
		Minecraft client = Minecraft.getInstance();
		// Rain and snow are decided separately, so one kind can be hidden while the other still
		// renders.
		boolean suppressRain = ShineRainRenderer.shouldSuppressVanillaRain(client);
		boolean suppressSnow = ShineRainRenderer.shouldSuppressVanillaSnow(client);

		if (suppressRain) {
			weather.rainColumns.clear();
		}

		if (suppressSnow) {
			weather.snowColumns.clear();
		}
	}
}

package com.quavolin.mixin.client.sodium;

import com.quavolin.client.experimental.render.SodiumChunkFadeSectionState;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.data.BuiltSectionInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tracks whether a Sodium render section has received drawable terrain. The
 * state is cleared when the section info is removed or the section is deleted.
 */
@Mixin(value = RenderSection.class, remap = false)
public abstract class SodiumRenderSectionChunkFadeMixin implements SodiumChunkFadeSectionState {
	@Unique
	private boolean shine$hasDisplayedTerrain;

	@Override
	public boolean shine$hasDisplayedTerrain() {
		return shine$hasDisplayedTerrain;
	}

	/**
	 * Runs at HEAD, before Sodium stores the new info.
	 */
	@Inject(method = "setInfo", at = @At("HEAD"), require = 0)
	private void shine$trackFirstDrawableTerrain(BuiltSectionInfo info, CallbackInfoReturnable<Boolean> callbackInfo) {
		// Null info clears the flag. Info without drawable geometry leaves it as it was, so once
		// set it stays true until info is nulled or the section is deleted.
		if (info == null) {
			shine$hasDisplayedTerrain = false;
		} else if ((info.flags & 1) != 0) {
			// Lowest flag bit marks a section with drawable geometry
			shine$hasDisplayedTerrain = true;
		}
	}

	/**
	 * After delete, the section never reports displayed terrain.
	 */
	@Inject(method = "delete", at = @At("HEAD"), require = 0)
	private void shine$clearDisplayedTerrainState(CallbackInfo callbackInfo) {
		shine$hasDisplayedTerrain = false;
	}
}

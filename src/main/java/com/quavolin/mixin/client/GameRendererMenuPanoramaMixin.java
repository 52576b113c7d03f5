/*
 * Registers Shine's menu panorama textures with the same TextureManager the game uses for its own
 * panoramas. This runs at the end of that registration, so they are added after the vanilla ones.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.menu.ShineMenuPanorama;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMenuPanoramaMixin {
    @Inject(method = "registerPanoramaTextures", at = @At("TAIL"))
    private void shine$registerMenuPanoramas(TextureManager textureManager, CallbackInfo ci) {
        ShineMenuPanorama.registerTextures(textureManager);
    }
}

/*
 * Forwards the title screen's cursor position to ShineMenuPanorama on every render-state pass and
 * resets it when the screen is removed. The head hook sends the mouse coordinates together with
 * the screen's current width and height, and the tail hook on removed calls reset.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.menu.ShineMenuPanorama;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMenuPanoramaMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void shine$trackPanoramaMouse(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // The double cast through Object is needed because the mixin class does not statically
        // extend Screen, although at runtime this is the TitleScreen instance.
        Screen screen = (Screen) (Object) this;
        ShineMenuPanorama.updateMouse(mouseX, mouseY, screen.width, screen.height);
    }

    @Inject(method = "removed", at = @At("TAIL"))
    private void shine$resetPanoramaMouse(CallbackInfo ci) {
        ShineMenuPanorama.reset();
    }
}

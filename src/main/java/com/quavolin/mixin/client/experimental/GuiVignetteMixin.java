/*
 * Cancels the HUD's vanilla vignette before any of it is drawn when ExperimentalPostProcessor
 * reports suppression for the given entity. Otherwise vanilla runs unchanged.
 */
package com.quavolin.mixin.client.experimental;

import com.quavolin.client.experimental.render.ExperimentalPostProcessor;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class GuiVignetteMixin {
    @Inject(method = "extractVignette", at = @At("HEAD"), cancellable = true)
    private void shine$useConfiguredVignette(GuiGraphicsExtractor graphics, Entity entity, CallbackInfo callbackInfo) {
        if (ExperimentalPostProcessor.suppressesVanillaVignette(entity)) {
            // Cancelling at HEAD skips the whole vanilla method body for this call.
            callbackInfo.cancel();
        }
    }
}

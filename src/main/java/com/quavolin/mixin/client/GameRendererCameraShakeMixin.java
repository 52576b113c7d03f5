package com.quavolin.mixin.client;

import com.llamalad7.mixinextras.sugar.Local;
import com.quavolin.client.experimental.camera.CameraShakeController;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererCameraShakeMixin {
    /**
     * The game tilts the camera pose for hurt and then bobbing; the shake goes onto the same pose
     * just before them, so the level is drawn through it.
     */
    @Inject(method = "bobHurt", at = @At("HEAD"))
    private void shine$applyCameraShake(CallbackInfo ci, @Local(argsOnly = true) PoseStack poseStack) {
        CameraShakeController.apply(poseStack);
    }
}

/*
 * When a lightning bolt entity is added to the client level, notifies the camera shake controller
 * and then the sky flash controller, passing each this level and the bolt.
 */
package com.quavolin.mixin.client.experimental;

import com.quavolin.client.experimental.camera.CameraShakeController;
import com.quavolin.client.experimental.weather.LightningSkyFlashController;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class ClientLevelLightningFlashMixin {
    /**
     * RETURN means the controllers see the bolt only after addEntity has finished; other entity
     * types pass through untouched.
     */
    @Inject(method = "addEntity", at = @At("RETURN"))
    private void shine$startLightningSkyFlash(Entity entity, CallbackInfo ci) {
        if (entity instanceof LightningBolt lightning) {
            // The cast through Object is needed because the mixin class is not a ClientLevel at
            // compile time.
            CameraShakeController.onLightningAdded((ClientLevel) (Object) this, lightning);
            LightningSkyFlashController.onLightningAdded((ClientLevel) (Object) this, lightning);
        }
    }
}

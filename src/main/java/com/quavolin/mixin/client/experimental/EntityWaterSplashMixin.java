/*
 * At the start of every entity's water splash effect, passes the entity to `ReactiveWaterRenderer`
 * before the normal splash runs, without cancelling it.
 */
package com.quavolin.mixin.client.experimental;

import com.quavolin.client.experimental.reactivewater.ReactiveWaterRenderer;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityWaterSplashMixin {
    @Inject(method = "doWaterSplashEffect", at = @At("HEAD"))
    private void shine$onWaterSplash(CallbackInfo ci) {
        ReactiveWaterRenderer.onVanillaWaterSplash((Entity) (Object) this);
    }
}

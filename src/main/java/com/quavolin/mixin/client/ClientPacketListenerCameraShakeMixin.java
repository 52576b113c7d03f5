package com.quavolin.mixin.client;

import com.quavolin.client.experimental.camera.CameraShakeController;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerCameraShakeMixin {
    /**
     * Trigger for explosion-driven camera shake. The mixin is read-only — nothing
     * is cancelled; the explosion's center and radius are passed on to
     * {@link com.quavolin.client.experimental.camera.CameraShakeController}.
     */
    @Inject(method = "handleExplosion", at = @At("RETURN"))
    private void shine$triggerExplosionCameraShake(ClientboundExplodePacket packet, CallbackInfo ci) {
        // Runs at RETURN, after vanilla has handled the explosion, and cancels nothing.
        if (packet == null) return;
        CameraShakeController.onExplosion(packet.center(), packet.radius());
    }
}

/*
 * Lets an attack press hit a tumbleweed particle before the vanilla attack logic runs.
 */
package com.quavolin.mixin.client;

import com.quavolin.client.experimental.tumbleweed.TumbleweedParticle;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class MinecraftTumbleweedPunchMixin {
    @Inject(method = "startAttack()Z", at = @At("HEAD"), cancellable = true)
    private void shine$punchTumbleweed(CallbackInfoReturnable<Boolean> cir) {
        Minecraft minecraft = (Minecraft) (Object) this;
        // If tryPunch reports a hit, the hand swings and the return value is set to true, which
        // cancels the rest of startAttack. Otherwise vanilla continues unchanged.
        if (!TumbleweedParticle.tryPunch(minecraft)) return;
        if (minecraft.player != null) {
            minecraft.player.swing(InteractionHand.MAIN_HAND, false);
        }
        cir.setReturnValue(true);
    }
}

/*
 * Intercepts Sodium's StatefulOption.modifyValue, but only for the fog-occlusion option. Turning
 * it off clears the acknowledgement in SodiumFogOcclusionState and goes ahead. Turning it on from
 * the video settings screen is cancelled and a confirmation screen is shown instead. Confirming
 * records the acknowledgement and calls modifyValue(true) again, with a thread-local guard so this
 * hook lets that call through. Either answer returns to the same settings screen.
 */
package com.quavolin.mixin.client.sodium;

import com.quavolin.client.compat.SodiumFogOcclusionState;

import net.caffeinemc.mods.sodium.client.config.structure.StatefulOption;
import net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StatefulOption.class, remap = false)
public abstract class SodiumFogOcclusionOptionMixin {
    private static final Identifier SHINE$FOG_OCCLUSION =
            Identifier.fromNamespaceAndPath("sodium", "performance.use_fog_occlusion");
    /**
     * This per-thread flag is true only during the repeated modifyValue call made after
     * confirmation, and the finally block always resets it.
     */
    private static final ThreadLocal<Boolean> SHINE$CONFIRMED_CHANGE = ThreadLocal.withInitial(() -> false);

    @Inject(method = "modifyValue", at = @At("HEAD"), cancellable = true)
    private void shine$confirmFogOcclusion(Object value, CallbackInfo callbackInfo) {
        Identifier id = ((SodiumOptionAccessor)this).shine$getId();

        if (!SHINE$FOG_OCCLUSION.equals(id) || SHINE$CONFIRMED_CHANGE.get()) {
            return;
        }
        // Any value other than exactly Boolean.TRUE, including null, counts as turning the option
        // off and is applied without a prompt.
        if (!Boolean.TRUE.equals(value)) {
            SodiumFogOcclusionState.setFogOcclusionAcknowledged(false);
            return;
        }

        Minecraft client = Minecraft.getInstance();
        Screen sodiumScreen = client.gui.screen();
        // A change made while any other screen is open is applied without a confirmation.
        if (!((Object) sodiumScreen instanceof VideoSettingsScreen)) {
            return;
        }

        // The requested change is dropped here; the value is applied later, and only from the
        // confirm callback.
        callbackInfo.cancel();
        client.setScreenAndShow(new ConfirmScreen(
                confirmed -> {
                    if (confirmed) {
                        SodiumFogOcclusionState.setFogOcclusionAcknowledged(true);
                        SHINE$CONFIRMED_CHANGE.set(true);
                        try {
                            @SuppressWarnings("unchecked")
                            StatefulOption<Object> option = (StatefulOption<Object>)(Object)this;
                            option.modifyValue(true);
                        } finally {
                            SHINE$CONFIRMED_CHANGE.set(false);
                        }
                    } else {
                        SodiumFogOcclusionState.setFogOcclusionAcknowledged(false);
                    }
                    client.setScreenAndShow(sodiumScreen);
                },
                Component.translatable("shine.sodium.fog_occlusion_warning.title"),
                Component.translatable("shine.sodium.fog_occlusion_warning.message"),
                Component.translatable("shine.sodium.fog_occlusion_warning.enable"),
                Component.translatable("shine.sodium.fog_occlusion_warning.cancel")
        ));
    }
}

package com.quavolin.mixin.client;

import com.quavolin.client.coloredlight.ColoredLightRenderer;
import com.quavolin.client.experimental.camera.CameraShakeController;
import com.quavolin.client.experimental.endportal.EndPortalEffects;
import com.quavolin.client.experimental.grassblades.GrassBladesModel;
import com.quavolin.client.experimental.leaflitter.LeafLitterParticle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class EndPortalEffectsClientLevelMixin {
    /**
     * Trigger point for block-update driven client effects.
     *
     * <p>Runs when ClientLevel.sendBlockUpdated returns and passes the old and new
     * states on to the camera shake, End Portal effects and colored lights, and the
     * position to the grass blade and leaf litter handlers.
     */
    @Inject(method = "sendBlockUpdated", at = @At("RETURN"))
    private void shine$spawnEndPortalEyePlacementEffect(BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo ci) {
        // All five handlers run on every client block update in this order, with no filtering
        // here. The cast through Object is needed because the mixin class is not a ClientLevel at
        // compile time.
        CameraShakeController.onBlockUpdated((ClientLevel)(Object)this, pos, oldState, newState);
        EndPortalEffects.onBlockUpdated((ClientLevel)(Object)this, pos, oldState, newState);
        GrassBladesModel.onBlockUpdated(pos);
        LeafLitterParticle.onBlockUpdated((ClientLevel)(Object)this, pos);
        ColoredLightRenderer.onBlockChanged(pos, oldState, newState);
    }
}

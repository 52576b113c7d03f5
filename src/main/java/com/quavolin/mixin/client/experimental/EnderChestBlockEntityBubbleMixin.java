/*
 * Spawns bubbles around underwater ender chests. After each lid animation tick, and only on a
 * client level, it passes the chest's position, block state and openness at partial tick 1.0 to
 * `UnderwaterChestBubbleController`. The vanilla animation is left unchanged.
 */
package com.quavolin.mixin.client.experimental;

import com.quavolin.client.experimental.chestbubbles.UnderwaterChestBubbleController;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EnderChestBlockEntity.class)
public abstract class EnderChestBlockEntityBubbleMixin {
    @Inject(
            method = "lidAnimateTick",
            at = @At("TAIL")
    )
    private static void shine$spawnUnderwaterEnderChestBubbles(Level level, BlockPos pos, BlockState state,
            EnderChestBlockEntity blockEntity, CallbackInfo ci) {
        // A server-side `Level` fails this check, so bubbles are driven only on the client.
        if (level instanceof ClientLevel clientLevel) {
            UnderwaterChestBubbleController.tick(clientLevel, pos, state, blockEntity.getOpenNess(1.0F), true);
        }
    }
}

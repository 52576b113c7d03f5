/*
 * After each chest lid animation tick, hands the client level, the position, the block state and
 * the current openness at partial tick 1.0 to UnderwaterChestBubbleController.tick.
 */
package com.quavolin.mixin.client.experimental;

import com.quavolin.client.experimental.chestbubbles.UnderwaterChestBubbleController;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChestBlockEntity.class)
public abstract class ChestBlockEntityBubbleMixin {
    @Inject(method = "lidAnimateTick", at = @At("TAIL"))
    private static void shine$spawnUnderwaterChestBubbles(
        Level level,
        BlockPos pos,
        BlockState state,
        ChestBlockEntity blockEntity,
        CallbackInfo ci
    ) {
        // The hook only does anything on a ClientLevel; on other level types it adds nothing, and
        // false is always passed as the last argument.
        if (level instanceof ClientLevel clientLevel) {
            UnderwaterChestBubbleController.tick(clientLevel, pos, state, blockEntity.getOpenNess(1.0f), false);
        }
    }
}

/*
 * After the default block color table is built, walks the block registry and rewraps the tint
 * sources of each leaves block except oak, jungle, acacia, dark oak and mangrove in
 * LeafBlockTintSource. It then registers the rebuilt list for that block.
 */
package com.quavolin.mixin.client.experimental;

import com.quavolin.client.experimental.render.LeafBlockTintSource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockColors.class)
public abstract class BlockColorsLeafMixin {
    @Inject(method = "createDefault", at = @At("RETURN"))
    private static void shine$installLeafBlockTintSources(CallbackInfoReturnable<BlockColors> cir) {
        BlockColors colors = cir.getReturnValue();
        if (colors == null) {
            return;
        }
        for (Block block : BuiltInRegistries.BLOCK) {
            // Non-leaf blocks and the five leaves listed in shine$usesBiomeFoliageTint keep
            // whatever sources vanilla registered.
            if (!(block instanceof LeavesBlock) || shine$usesBiomeFoliageTint(block)) {
                continue;
            }
            // Sources are read from the default state only, and the rebuilt list is registered for
            // the whole block.
            List<BlockTintSource> originalSources = colors.getTintSources(block.defaultBlockState());
            List<BlockTintSource> wrappedSources = new ArrayList<>(Math.max(1, originalSources.size()));
            // A leaves block with no sources still gets one wrapper holding null, so each
            // processed leaves block ends with at least one source; Math.max(1, ...) sizes the
            // list for that case.
            if (originalSources.isEmpty()) {
                wrappedSources.add(new LeafBlockTintSource(null));
            } else {
                for (BlockTintSource source : originalSources) {
                    // Sources that are already LeafBlockTintSource are kept as they are, so no
                    // wrapper is nested inside another.
                    wrappedSources.add(source instanceof LeafBlockTintSource
                        ? source
                        : new LeafBlockTintSource(source));
                }
            }
            // register receives an unmodifiable copy of the rebuilt list.
            colors.register(List.copyOf(wrappedSources), block);
        }
    }

    private static boolean shine$usesBiomeFoliageTint(Block block) {
        return block == Blocks.OAK_LEAVES
            || block == Blocks.JUNGLE_LEAVES
            || block == Blocks.ACACIA_LEAVES
            || block == Blocks.DARK_OAK_LEAVES
            || block == Blocks.MANGROVE_LEAVES;
    }
}

// Stand-in for Fabric API's net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.renderer.v1.model;

import java.util.function.Predicate;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block-state models that emit their quads into a {@link QuadEmitter} (the game's block-state
 * models implement this interface). The stand-in default emits nothing: without the game there are
 * no baked vanilla quads to convert.
 */
public interface FabricBlockStateModel {
	/** {@code cullTest} answers whether the face toward a direction is hidden. */
	default void emitQuads(QuadEmitter emitter, BlockAndTintGetter blockView, BlockPos pos, BlockState state,
			RandomSource random, Predicate<Direction> cullTest) {
	}
}

// Stand-in for Minecraft's net.minecraft.client.color.block.BlockTintSource (not served): only the members this mod uses.
package net.minecraft.client.color.block;

import java.util.Set;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** One tint layer of a block: a colour out of world, in world, and for terrain particles. */
public interface BlockTintSource {
	int color(BlockState state);

	default int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
		return this.color(state);
	}

	default int colorAsTerrainParticle(BlockState state, BlockAndTintGetter level, BlockPos pos) {
		return this.colorInWorld(state, level, pos);
	}

	default Set<Property<?>> relevantProperties() {
		return Set.of();
	}
}

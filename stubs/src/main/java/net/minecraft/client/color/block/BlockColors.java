// Stand-in for Minecraft's net.minecraft.client.color.block.BlockColors (not served): only the members this mod uses.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The tint sources registered per block. */
public class BlockColors {
	private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

	public static BlockColors createDefault() {
		// Empty here, unlike the game, whose createDefault registers vanilla tints such as grass
		// and water.
		return new BlockColors();
	}

	public void register(List<BlockTintSource> tintSources, Block... blocks) {
		for (Block block : blocks) {
			this.sources.put(block, List.copyOf(tintSources));
		}
	}

	public List<BlockTintSource> getTintSources(BlockState state) {
		return this.sources.getOrDefault(state.getBlock(), List.of());
	}

	public BlockTintSource getTintSource(BlockState state, int index) {
		List<BlockTintSource> list = this.getTintSources(state);
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}
}

// Stand-in for Minecraft's net.minecraft.client.resources.model.BlockStateModelSet (not served): only the members this mod uses.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

/** The model of each block state (null for a state without one). */
public class BlockStateModelSet {
	private final Map<BlockState, BlockStateModel> models = new HashMap<>();

	public BlockStateModel get(BlockState state) {
		return this.models.get(state);
	}

	public void put(BlockState state, BlockStateModel model) {
		this.models.put(state, model);
	}
}

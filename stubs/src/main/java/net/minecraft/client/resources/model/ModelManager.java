// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager (not served): only the members this mod uses.
package net.minecraft.client.resources.model;

/** Holds the baked models. */
public class ModelManager {
	private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();

	public BlockStateModelSet getBlockStateModelSet() {
		return this.blockStateModelSet;
	}
}

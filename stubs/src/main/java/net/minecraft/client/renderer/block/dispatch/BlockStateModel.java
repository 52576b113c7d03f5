// Stand-in for Minecraft's net.minecraft.client.renderer.block.dispatch.BlockStateModel (not served): only the members this mod uses.
package net.minecraft.client.renderer.block.dispatch;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;

/** The model of one block state: its parts and particle material. */
public interface BlockStateModel extends FabricBlockStateModel {
	void collectParts(RandomSource random, List<BlockStateModelPart> output);

	default List<BlockStateModelPart> collectParts(RandomSource random) {
		List<BlockStateModelPart> parts = new ArrayList<>();
		this.collectParts(random, parts);
		return parts;
	}

	Material.Baked particleMaterial();

	int materialFlags();
}

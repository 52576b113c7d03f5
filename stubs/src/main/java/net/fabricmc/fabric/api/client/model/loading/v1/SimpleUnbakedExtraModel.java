// Stand-in for Fabric API's net.fabricmc.fabric.api.client.model.loading.v1.SimpleUnbakedExtraModel (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.resources.Identifier;

/** An extra model made from one model file. */
public final class SimpleUnbakedExtraModel<T> implements UnbakedExtraModel<T> {
	private final Identifier modelId;

	private SimpleUnbakedExtraModel(Identifier modelId) {
		this.modelId = modelId;
	}

	/** Bakes {@code modelId} as a block-state model. */
	public static SimpleUnbakedExtraModel<BlockStateModel> blockStateModel(Identifier modelId) {
		return new SimpleUnbakedExtraModel<>(modelId);
	}

	@Override
	public Identifier modelId() {
		return modelId;
	}
}

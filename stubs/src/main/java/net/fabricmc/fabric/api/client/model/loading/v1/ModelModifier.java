// Stand-in for Fabric API's net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/** Model modifier phases and listener types. Phases run OVERRIDE, default, then WRAP. */
public final class ModelModifier {
	private ModelModifier() {
	}

	/** Replaces models. */
	public static final Identifier OVERRIDE_PHASE = Identifier.fromNamespaceAndPath("fabric", "override");
	/** Wraps models (after overrides). */
	public static final Identifier WRAP_PHASE = Identifier.fromNamespaceAndPath("fabric", "wrap");
	/** Wraps models last. */
	public static final Identifier WRAP_LAST_PHASE = Identifier.fromNamespaceAndPath("fabric", "wrap_last");

	/** Changes a baked block-state model; returns the model to use (possibly {@code model} itself). */
	@FunctionalInterface
	public interface AfterBakeBlock {
		BlockStateModel modifyModelAfterBake(BlockStateModel model, Context context);

		/** What is known about the model being modified. */
		interface Context {
			BlockState state();
		}
	}
}

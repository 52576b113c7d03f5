// Stand-in for Fabric API's net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;

/**
 * A plugin that takes part in model loading. Registered plugins are kept; on each model load the
 * host calls {@link #initializeAll()}, which runs every plugin against a fresh {@link PluginContext}
 * that then holds the extra models to bake and the after-bake modifiers to apply.
 */
@FunctionalInterface
public interface ModelLoadingPlugin {
	void initialize(Context pluginContext);

	static void register(ModelLoadingPlugin plugin) {
		synchronized (PluginContext.PLUGINS) {
			PluginContext.PLUGINS.add(plugin);
		}
	}

	/** The registered plugins, in registration order. */
	static List<ModelLoadingPlugin> registeredPlugins() {
		synchronized (PluginContext.PLUGINS) {
			return List.copyOf(PluginContext.PLUGINS);
		}
	}

	/** Runs every registered plugin against a new context and returns it. */
	static PluginContext initializeAll() {
		PluginContext context = new PluginContext();
		for (ModelLoadingPlugin plugin : registeredPlugins()) {
			plugin.initialize(context);
		}
		return context;
	}

	/** What a plugin can add to or change in model loading. */
	interface Context {
		<T> void addModel(ExtraModelKey<T> key, UnbakedExtraModel<T> model);

		Event<ModelModifier.AfterBakeBlock> modifyBlockModelAfterBake();
	}

	/** The context handed to plugins; keeps what they add. */
	final class PluginContext implements Context {
		static final List<ModelLoadingPlugin> PLUGINS = new ArrayList<>();

		private final Map<ExtraModelKey<?>, UnbakedExtraModel<?>> extraModels = new LinkedHashMap<>();
		private final Event<ModelModifier.AfterBakeBlock> afterBakeBlock = EventFactory.createArrayBacked(
				ModelModifier.AfterBakeBlock.class,
				listeners -> (model, context) -> {
					BlockStateModel current = model;
					for (ModelModifier.AfterBakeBlock listener : listeners) {
						current = listener.modifyModelAfterBake(current, context);
					}
					return current;
				});

		PluginContext() {
			afterBakeBlock.addPhaseOrdering(ModelModifier.OVERRIDE_PHASE, Event.DEFAULT_PHASE);
			afterBakeBlock.addPhaseOrdering(Event.DEFAULT_PHASE, ModelModifier.WRAP_PHASE);
			afterBakeBlock.addPhaseOrdering(ModelModifier.WRAP_PHASE, ModelModifier.WRAP_LAST_PHASE);
		}

		@Override
		public <T> void addModel(ExtraModelKey<T> key, UnbakedExtraModel<T> model) {
			if (extraModels.putIfAbsent(key, model) != null) {
				throw new IllegalArgumentException("Extra model " + key + " is already added");
			}
		}

		@Override
		public Event<ModelModifier.AfterBakeBlock> modifyBlockModelAfterBake() {
			return afterBakeBlock;
		}

		/** The extra models added by the plugins, in order. */
		public Map<ExtraModelKey<?>, UnbakedExtraModel<?>> extraModels() {
			return new LinkedHashMap<>(extraModels);
		}
	}
}

// Stand-in for Fabric API's net.fabricmc.fabric.api.client.model.loading.v1.FabricModelManager (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Extra-model lookup on the model manager (the game's model manager implements this interface).
 * The host stores each baked extra model with {@link #putModel}.
 */
public interface FabricModelManager {
	/** The baked extra model for {@code key}, or null when none is stored. */
	@SuppressWarnings("unchecked")
	default <T> T getModel(ExtraModelKey<T> key) {
		synchronized (Store.MODELS) {
			Map<ExtraModelKey<?>, Object> models = Store.MODELS.get(this);
			return models == null ? null : (T) models.get(key);
		}
	}

	default <T> void putModel(ExtraModelKey<T> key, T model) {
		synchronized (Store.MODELS) {
			Store.MODELS.computeIfAbsent(this, m -> new HashMap<>()).put(key, model);
		}
	}

	final class Store {
		static final Map<FabricModelManager, Map<ExtraModelKey<?>, Object>> MODELS = new WeakHashMap<>();

		private Store() {
		}
	}
}

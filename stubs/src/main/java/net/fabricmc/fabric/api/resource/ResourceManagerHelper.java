// Stand-in for Fabric API's net.fabricmc.fabric.api.resource.ResourceManagerHelper (not served): only the members this mod uses.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Keeps the reload listeners of one pack type. The host runs them with {@link #reload}: every
 * {@link SimpleResourceReloadListener#load} starts on the background executor, and once all have
 * finished, the apply steps (and every {@link SimpleSynchronousResourceReloadListener}) run one
 * after another in registration order, a listener after the ones named in its dependencies.
 */
public final class ResourceManagerHelper {
	private static final Map<PackType, ResourceManagerHelper> HELPERS = new HashMap<>();

	private final Map<Identifier, IdentifiableResourceReloadListener> listeners = new LinkedHashMap<>();

	private ResourceManagerHelper() {
	}

	public static ResourceManagerHelper get(PackType type) {
		synchronized (HELPERS) {
			return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
		}
	}

	/** Adds a listener; a second listener with an id already registered is refused. */
	public synchronized void registerReloadListener(IdentifiableResourceReloadListener listener) {
		Identifier id = listener.getFabricId();
		if (listeners.containsKey(id)) {
			throw new IllegalStateException("Reload listener " + id + " is already registered");
		}
		listeners.put(id, listener);
	}

	/** The registered listeners in run order (dependencies first). */
	public synchronized List<IdentifiableResourceReloadListener> getReloadListeners() {
		List<IdentifiableResourceReloadListener> ordered = new ArrayList<>();
		List<Identifier> visiting = new ArrayList<>();
		for (Identifier id : listeners.keySet()) {
			visit(id, ordered, visiting);
		}
		return ordered;
	}

	private void visit(Identifier id, List<IdentifiableResourceReloadListener> ordered, List<Identifier> visiting) {
		IdentifiableResourceReloadListener listener = listeners.get(id);
		if (listener == null || ordered.contains(listener) || visiting.contains(id)) return;
		visiting.add(id);
		for (Identifier dependency : listener.getFabricDependencies()) {
			visit(dependency, ordered, visiting);
		}
		visiting.remove(id);
		if (!ordered.contains(listener)) ordered.add(listener);
	}

	/** Runs every listener against {@code manager}; the future completes when all apply steps are done. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public CompletableFuture<Void> reload(ResourceManager manager, Executor background, Executor main) {
		List<IdentifiableResourceReloadListener> ordered = getReloadListeners();
		List<CompletableFuture<?>> loads = new ArrayList<>();
		for (IdentifiableResourceReloadListener listener : ordered) {
			loads.add(listener instanceof SimpleResourceReloadListener<?> simple
					? simple.load(manager, background)
					: CompletableFuture.completedFuture(null));
		}
		CompletableFuture<Void> chain = CompletableFuture.allOf(loads.toArray(new CompletableFuture[0]));
		for (int i = 0; i < ordered.size(); i++) {
			IdentifiableResourceReloadListener listener = ordered.get(i);
			CompletableFuture<?> load = loads.get(i);
			if (listener instanceof SimpleResourceReloadListener simple) {
				chain = chain.thenCompose(v -> simple.apply(load.join(), manager, main));
			} else if (listener instanceof SimpleSynchronousResourceReloadListener sync) {
				chain = chain.thenRunAsync(() -> sync.onResourceManagerReload(manager), main);
			}
		}
		return chain;
	}

	/** {@link #reload} on the calling thread; returns when done and rethrows a listener's failure. */
	public void reloadNow(ResourceManager manager) {
		Executor direct = Runnable::run;
		reload(manager, direct, direct).join();
	}
}

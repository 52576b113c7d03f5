// Stand-in for Fabric API's net.fabricmc.fabric.api.resource.SimpleResourceReloadListener (not served): only the members this mod uses.
package net.fabricmc.fabric.api.resource;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.server.packs.resources.ResourceManager;

/** A two-step reload listener: {@link #load} prepares data off-thread, {@link #apply} installs it. */
public interface SimpleResourceReloadListener<T> extends IdentifiableResourceReloadListener {
	CompletableFuture<T> load(ResourceManager manager, Executor executor);

	CompletableFuture<Void> apply(T data, ResourceManager manager, Executor executor);
}

// Stand-in for Minecraft's com.mojang.blaze3d.resource.CrossFrameResourcePool (not served): only the members this mod uses.
package com.mojang.blaze3d.resource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Keeps released resources for a few frames so later acquires can reuse them. */
public class CrossFrameResourcePool implements GraphicsResourceAllocator, AutoCloseable {
	private final int framesToKeepResource;
	private final List<Entry<?>> pool = new ArrayList<>();

	public CrossFrameResourcePool(int framesToKeepResource) {
		this.framesToKeepResource = framesToKeepResource;
	}

	public void endFrame() {
		Iterator<Entry<?>> iterator = this.pool.iterator();
		while (iterator.hasNext()) {
			Entry<?> entry = iterator.next();
			if (entry.framesToLive-- <= 0) {
				entry.free();
				iterator.remove();
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T acquire(ResourceDescriptor<T> descriptor) {
		Iterator<Entry<?>> iterator = this.pool.iterator();
		while (iterator.hasNext()) {
			Entry<?> entry = iterator.next();
			if (entry.descriptor.canUsePhysicalResource(descriptor)) {
				iterator.remove();
				T resource = (T) entry.value;
				descriptor.prepare(resource);
				return resource;
			}
		}
		T resource = descriptor.allocate();
		descriptor.prepare(resource);
		return resource;
	}

	@Override
	public <T> void release(ResourceDescriptor<T> descriptor, T resource) {
		this.pool.add(0, new Entry<>(descriptor, resource, this.framesToKeepResource));
	}

	public void clear() {
		this.pool.forEach(Entry::free);
		this.pool.clear();
	}

	public int size() {
		return this.pool.size();
	}

	@Override
	public void close() {
		this.clear();
	}

	private static final class Entry<T> {
		final ResourceDescriptor<T> descriptor;
		final T value;
		int framesToLive;

		Entry(ResourceDescriptor<T> descriptor, T value, int framesToLive) {
			this.descriptor = descriptor;
			this.value = value;
			this.framesToLive = framesToLive;
		}

		void free() {
			this.descriptor.free(this.value);
		}
	}
}

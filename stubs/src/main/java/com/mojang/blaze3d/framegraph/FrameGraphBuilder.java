// Stand-in for Minecraft's com.mojang.blaze3d.framegraph.FrameGraphBuilder (not served): only the members this mod uses.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.resource.ResourceDescriptor;
import com.mojang.blaze3d.resource.ResourceHandle;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple frame graph: passes run in the order they were added; internal resources are acquired
 * from the allocator before the passes run and released after.
 */
public class FrameGraphBuilder {
	private final List<Pass> passes = new ArrayList<>();
	private final List<InternalHandle<?>> internals = new ArrayList<>();
	private final List<String> externalNames = new ArrayList<>();

	public <T> ResourceHandle<T> importExternal(String name, T resource) {
		this.externalNames.add(name);
		return () -> resource;
	}

	public FramePass addPass(String name) {
		Pass pass = new Pass(name);
		this.passes.add(pass);
		return pass;
	}

	public List<String> externalNames() {
		return List.copyOf(this.externalNames);
	}

	/**
	 * Runs passes strictly in the order they were added and holds every internal resource for the
	 * whole run; the real builder orders passes by declared dependencies and culls unused ones.
	 */
	public void execute(GraphicsResourceAllocator allocator) {
		for (InternalHandle<?> handle : this.internals) {
			handle.acquire(allocator);
		}
		try {
			for (Pass pass : this.passes) {
				for (Runnable task : pass.tasks) {
					task.run();
				}
			}
		} finally {
			for (InternalHandle<?> handle : this.internals) {
				handle.release(allocator);
			}
		}
	}

	private static final class InternalHandle<T> implements ResourceHandle<T> {
		private final String name;
		private final ResourceDescriptor<T> descriptor;
		private T resource;

		InternalHandle(String name, ResourceDescriptor<T> descriptor) {
			this.name = name;
			this.descriptor = descriptor;
		}

		void acquire(GraphicsResourceAllocator allocator) {
			this.resource = allocator.acquire(this.descriptor);
		}

		void release(GraphicsResourceAllocator allocator) {
			if (this.resource != null) {
				allocator.release(this.descriptor, this.resource);
				this.resource = null;
			}
		}

		@Override
		public T get() {
			if (this.resource == null) {
				throw new IllegalStateException("Resource " + this.name + " is not allocated");
			}
			return this.resource;
		}
	}

	private final class Pass implements FramePass {
		final String name;
		final List<Runnable> tasks = new ArrayList<>();

		Pass(String name) {
			this.name = name;
		}

		@Override
		public <T> ResourceHandle<T> createsInternal(String name, ResourceDescriptor<T> descriptor) {
			InternalHandle<T> handle = new InternalHandle<>(name, descriptor);
			FrameGraphBuilder.this.internals.add(handle);
			return handle;
		}

		@Override
		public <T> void reads(ResourceHandle<T> handle) {
		}

		@Override
		public <T> ResourceHandle<T> readsAndWrites(ResourceHandle<T> handle) {
			return handle::get;
		}

		/**
		 * Ignored here, as are reads and disableCulling, so declared dependencies change nothing
		 * in this stub.
		 */
		@Override
		public void requires(FramePass pass) {
		}

		@Override
		public void disableCulling() {
		}

		@Override
		public void executes(Runnable task) {
			this.tasks.add(task);
		}
	}
}

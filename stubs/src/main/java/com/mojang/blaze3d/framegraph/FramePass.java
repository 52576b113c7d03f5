// Stand-in for Minecraft's com.mojang.blaze3d.framegraph.FramePass (not served): only the members this mod uses.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.resource.ResourceDescriptor;
import com.mojang.blaze3d.resource.ResourceHandle;

public interface FramePass {
	<T> ResourceHandle<T> createsInternal(String name, ResourceDescriptor<T> descriptor);

	<T> void reads(ResourceHandle<T> handle);

	<T> ResourceHandle<T> readsAndWrites(ResourceHandle<T> handle);

	void requires(FramePass pass);

	void disableCulling();

	void executes(Runnable task);
}

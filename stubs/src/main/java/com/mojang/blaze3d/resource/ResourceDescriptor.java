// Stand-in for Minecraft's com.mojang.blaze3d.resource.ResourceDescriptor (not served): only the members this mod uses.
package com.mojang.blaze3d.resource;

public interface ResourceDescriptor<T> {
	T allocate();

	default void prepare(T resource) {
	}

	void free(T resource);

	default boolean canUsePhysicalResource(ResourceDescriptor<?> other) {
		return this.equals(other);
	}
}

// Stand-in for Minecraft's com.mojang.blaze3d.resource.ResourceHandle (not served): only the members this mod uses.
package com.mojang.blaze3d.resource;

public interface ResourceHandle<T> {
	T get();
}

// Stand-in for Minecraft's net.minecraft.tags.FluidTags (not served): only the members this mod uses.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

/** Fluid tag keys (bound by Fluids). */
public final class FluidTags {
	public static final TagKey<Fluid> WATER = create("water");
	public static final TagKey<Fluid> LAVA = create("lava");

	private FluidTags() {
	}

	private static TagKey<Fluid> create(String name) {
		return TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace(name));
	}
}

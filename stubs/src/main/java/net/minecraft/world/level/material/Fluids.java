// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids (not served): only the members this mod uses.
package net.minecraft.world.level.material;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;

/** The vanilla fluids, registered with their tags (water, lava). */
public final class Fluids {
	public static final Fluid EMPTY = register("empty", new Fluid(true, null, null, null));
	public static final Fluid FLOWING_WATER = register("flowing_water", new Fluid(false, () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, () -> Blocks.WATER.defaultBlockState()));
	public static final Fluid WATER = register("water", new Fluid(true, () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, () -> Blocks.WATER.defaultBlockState()));
	public static final Fluid FLOWING_LAVA = register("flowing_lava", new Fluid(false, () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, () -> Blocks.LAVA.defaultBlockState()));
	public static final Fluid LAVA = register("lava", new Fluid(true, () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, () -> Blocks.LAVA.defaultBlockState()));

	static {
		// The tags are bound here as soon as the class loads, while in the game fluid tags come
		// from data-pack tag files once those load.
		MappedRegistry<Fluid> registry = (MappedRegistry<Fluid>) BuiltInRegistries.FLUID;
		registry.bindTag(FluidTags.WATER, WATER);
		registry.bindTag(FluidTags.WATER, FLOWING_WATER);
		registry.bindTag(FluidTags.LAVA, LAVA);
		registry.bindTag(FluidTags.LAVA, FLOWING_LAVA);
	}

	private Fluids() {
	}

	/** Loads this class (its constants register themselves). */
	public static void bootstrap() {
	}

	private static Fluid register(String name, Fluid fluid) {
		return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid);
	}
}

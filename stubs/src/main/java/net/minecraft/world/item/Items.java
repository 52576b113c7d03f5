// Stand-in for Minecraft's net.minecraft.world.item.Items (not served): only the members this mod uses.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Vanilla items: AIR here; Blocks registers a block item for each of its blocks (same id). */
public final class Items {
	public static final Item AIR = Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace("air"), new Item());

	private Items() {
	}

	/** Loads this class (its constants register themselves). */
	public static void bootstrap() {
	}
}

// Stand-in for Minecraft's net.minecraft.world.item.Item (not served): only the members this mod uses.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

/** An item kind. */
public class Item {
	public Item() {
	}

	public Holder<Item> builtInRegistryHolder() {
		return BuiltInRegistries.ITEM.wrapAsHolder(this);
	}

	@Override
	public String toString() {
		var id = BuiltInRegistries.ITEM.getKey(this);
		return "Item{" + (id == null ? "unregistered" : id) + "}";
	}
}

// Stand-in for Minecraft's net.minecraft.world.item.ItemStack (not served): only the members this mod uses.
package net.minecraft.world.item;

/** An item with a count. EMPTY is the air stack. */
public final class ItemStack {
	public static final ItemStack EMPTY = new ItemStack(null, 0);

	private final Item item;
	private int count;

	public ItemStack(Item item) {
		this(item, 1);
	}

	public ItemStack(Item item, int count) {
		this.item = item;
		this.count = count;
	}

	public Item getItem() {
		return isEmpty() ? Items.AIR : this.item;
	}

	public boolean is(Item other) {
		return getItem() == other;
	}

	public boolean isEmpty() {
		return this == EMPTY || this.item == null || this.item == Items.AIR || this.count <= 0;
	}

	public int getCount() {
		return isEmpty() ? 0 : this.count;
	}

	@Override
	public String toString() {
		return getCount() + " " + getItem();
	}
}

// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemStackRenderState (not served): only the members this mod uses.
package net.minecraft.client.renderer.item;

/** The extracted look of an item stack (layers are not modelled here). */
public class ItemStackRenderState {
	private boolean empty = true;

	public boolean isEmpty() {
		return this.empty;
	}

	public void clear() {
		this.empty = true;
	}
}

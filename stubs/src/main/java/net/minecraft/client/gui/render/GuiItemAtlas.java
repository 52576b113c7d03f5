// Stand-in for Minecraft's net.minecraft.client.gui.render.GuiItemAtlas (not served): only the members this mod uses.
package net.minecraft.client.gui.render;

import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.item.ItemStackRenderState;

/** The atlas GUI item icons are drawn into, slot by slot. Draws are inert; it counts them per frame. */
public class GuiItemAtlas implements AutoCloseable {
	private final FeatureRenderDispatcher featureRenderDispatcher;
	private final int textureSize;
	private final int slotTextureSize;
	private int slotsDrawnThisFrame;
	private boolean closed;

	public GuiItemAtlas(FeatureRenderDispatcher featureRenderDispatcher, int textureSize, int slotTextureSize) {
		this.featureRenderDispatcher = featureRenderDispatcher;
		this.textureSize = textureSize;
		this.slotTextureSize = slotTextureSize;
	}

	public int textureSize() {
		return textureSize;
	}

	public int slotTextureSize() {
		return slotTextureSize;
	}

	/** Draws an item into the slot at the given atlas position (inert; counted). */
	public void drawToSlot(int slotX, int slotY, boolean clear, ItemStackRenderState renderState) {
		if (closed) throw new IllegalStateException("GuiItemAtlas is closed");
		slotsDrawnThisFrame++;
	}

	public int slotsDrawnThisFrame() {
		return slotsDrawnThisFrame;
	}

	public void endFrame() {
		slotsDrawnThisFrame = 0;
	}

	@Override
	public void close() {
		closed = true;
	}
}

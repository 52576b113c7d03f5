// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen (not served): only the members this mod uses.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A screen: keeps its widgets (children get input, renderables get drawn), routes clicks, drags,
 * scrolls, keys and typed characters to them, and draws inertly.
 *
 * <p>{@link #init(Minecraft, int, int)} sets the size, empties the widget lists and calls the subclass
 * {@link #init()}. A host can list the widgets ({@link #children()}) and click one by its label
 * ({@link #clickWidget(String)}).
 */
public abstract class Screen {
	public static final int KEY_ESCAPE = 256;

	protected final Component title;
	public int width;
	public int height;
	protected Minecraft minecraft;
	protected Font font;
	private final List<AbstractWidget> children = new ArrayList<>();
	protected final List<AbstractWidget> renderables = new ArrayList<>();
	private AbstractWidget focused;
	private boolean dragging;

	protected Screen(Component title) {
		this.title = title;
	}

	public Component getTitle() {
		return title;
	}

	/** What a screen reader says when the screen opens: the title by default. */
	public Component getNarrationMessage() {
		return title;
	}

	/** Sets the client and size, drops the old widgets and builds the screen again ({@link #init()}). */
	public void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft != null ? minecraft.font : new Font();
		init(width, height);
	}

	/** Sets the size, drops the old widgets and builds the screen again ({@link #init()}). */
	public final void init(int width, int height) {
		if (this.minecraft == null) this.minecraft = Minecraft.getInstance();
		if (this.font == null) this.font = this.minecraft != null ? this.minecraft.font : new Font();
		this.width = width;
		this.height = height;
		clearWidgets();
		init();
	}

	/** Sets a new size and builds the screen again at it. */
	public void resize(int width, int height) {
		init(width, height);
	}

	/** Builds the widgets; subclasses override it. */
	protected void init() {
	}

	protected void rebuildWidgets() {
		clearWidgets();
		init();
	}

	protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
		renderables.add(widget);
		children.add(widget);
		return widget;
	}

	protected <T extends AbstractWidget> T addWidget(T widget) {
		children.add(widget);
		return widget;
	}

	protected <T extends AbstractWidget> T addRenderableOnly(T widget) {
		renderables.add(widget);
		return widget;
	}

	protected void removeWidget(AbstractWidget widget) {
		renderables.remove(widget);
		children.remove(widget);
		if (focused == widget) setFocused(null);
	}

	protected void clearWidgets() {
		renderables.clear();
		children.clear();
		focused = null;
		dragging = false;
	}

	/** The widgets that take input, in the order they were added. */
	public List<AbstractWidget> children() {
		return Collections.unmodifiableList(children);
	}

	/** The widgets that are drawn, in the order they were added. */
	public List<AbstractWidget> renderables() {
		return Collections.unmodifiableList(renderables);
	}

	protected void setInitialFocus(AbstractWidget widget) {
		setFocused(widget);
	}

	public void setFocused(AbstractWidget widget) {
		if (focused == widget) return;
		if (focused != null) focused.setFocused(false);
		focused = widget;
		if (widget != null) widget.setFocused(true);
	}

	public void setDragging(boolean dragging) {
		this.dragging = dragging;
	}

	// ---- drawing (inert) ----

	/** Draws the background, then every renderable widget. */
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		extractBackground(guiGraphics, mouseX, mouseY, partialTick);
		for (AbstractWidget widget : new ArrayList<>(renderables)) {
			widget.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		}
	}

	public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
	}

	/** Draws the menu panorama behind the screen (inert). */
	protected void extractPanorama(GuiGraphicsExtractor guiGraphics, float partialTick) {
	}

	/** Blurs what was drawn so far (inert). */
	protected void extractBlurredBackground(GuiGraphicsExtractor guiGraphics) {
	}

	/** The frame entry a host calls: the screen, then its tooltip and subtitles (none here). */
	public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
	}

	// ---- lifecycle ----

	public void tick() {
	}

	/** Called when the screen is replaced or closed. */
	public void removed() {
	}

	public void onClose() {
		if (minecraft != null) minecraft.gui.setScreen(null);
	}

	public boolean shouldCloseOnEsc() {
		return true;
	}

	// ---- input ----

	/** Offers the click to the children in order; the first that takes it gets the focus. */
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		for (AbstractWidget child : new ArrayList<>(children)) {
			if (child.mouseClicked(event, doubleClick)) {
				setFocused(child);
				if (event.button() == 0) setDragging(true);
				return true;
			}
		}
		return false;
	}

	public boolean mouseReleased(MouseButtonEvent event) {
		if (event.button() == 0 && dragging) {
			dragging = false;
			if (focused != null) return focused.mouseReleased(event);
		}
		for (AbstractWidget child : new ArrayList<>(children)) {
			if (child.isMouseOver(event.x(), event.y()) && child.mouseReleased(event)) return true;
		}
		return false;
	}

	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		return focused != null && dragging && event.button() == 0 && focused.mouseDragged(event, dragX, dragY);
	}

	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		for (AbstractWidget child : new ArrayList<>(children)) {
			if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)) return true;
		}
		return false;
	}

	/** Escape closes the screen (if {@link #shouldCloseOnEsc()}); other keys go to the focused widget. */
	public boolean keyPressed(KeyEvent event) {
		if (event.key() == KEY_ESCAPE && shouldCloseOnEsc()) {
			onClose();
			return true;
		}
		return focused != null && focused.keyPressed(event);
	}

	public boolean charTyped(CharacterEvent event) {
		return focused != null && focused.charTyped(event);
	}

	// ---- host helpers ----

	/** The first child whose label (message) reads {@code label}, or null. */
	public AbstractWidget findWidget(String label) {
		for (AbstractWidget child : children) {
			if (child.getMessage() != null && label.equals(child.getMessage().getString())) return child;
		}
		return null;
	}

	/**
	 * Left-clicks the centre of the first child labelled {@code label}: the widget gets the press and
	 * the release directly (in its own coordinates, so a screen's scaling of raw mouse events does not
	 * apply) and the focus. Answers whether the widget took the press. Throws if there is no such widget.
	 */
	public boolean clickWidget(String label) {
		AbstractWidget widget = findWidget(label);
		if (widget == null) throw new IllegalArgumentException("No widget labelled '" + label + "' on " + getClass().getName());
		MouseButtonEvent event = new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0D, widget.getY() + widget.getHeight() / 2.0D, 0);
		if (!widget.mouseClicked(event, false)) return false;
		setFocused(widget);
		widget.mouseReleased(event);
		return true;
	}
}

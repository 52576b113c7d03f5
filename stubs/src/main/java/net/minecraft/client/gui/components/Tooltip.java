// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip (not served): only the members this mod uses.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A hover tooltip: holds its message. */
public final class Tooltip {
	private final Component message;

	private Tooltip(Component message) {
		this.message = message;
	}

	public static Tooltip create(Component message) {
		return new Tooltip(message);
	}

	public Component message() {
		return message;
	}
}

// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler (not served): only the members this mod uses.
package net.minecraft.client;

/** Keeps the clipboard text (there is no system clipboard access here). */
public class KeyboardHandler {
	private String clipboard = "";

	public String getClipboard() {
		return clipboard;
	}

	public void setClipboard(String text) {
		this.clipboard = text == null ? "" : text;
	}
}

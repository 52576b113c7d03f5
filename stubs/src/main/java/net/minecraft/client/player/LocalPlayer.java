// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (not served): only the members this mod uses.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

/** The player this client controls. Position, motion and state are the held fields of the entity classes. */
public class LocalPlayer extends AbstractClientPlayer {
	public LocalPlayer(ClientLevel level) {
		super(level);
	}
}

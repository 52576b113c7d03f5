// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer (not served): only the members this mod uses.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees it (the local one or another). */
public abstract class AbstractClientPlayer extends Player {
	public final ClientLevel clientLevel;

	protected AbstractClientPlayer(ClientLevel level) {
		super(level);
		this.clientLevel = level;
	}
}

// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (not served): only the members this mod uses.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ClientboundExplodePacket;

/** Handles packets from the server. There is no connection here: a host hands packets in directly. */
public class ClientPacketListener {
	private int explosionsHandled;

	/** An explosion happened (mixins hook its return). */
	public void handleExplosion(ClientboundExplodePacket packet) {
		explosionsHandled++;
	}

	public int explosionsHandled() {
		return explosionsHandled;
	}
}

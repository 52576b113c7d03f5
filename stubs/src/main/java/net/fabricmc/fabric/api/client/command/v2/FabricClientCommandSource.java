// Stand-in for Fabric API's net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** The source of a client command; the host implements it (e.g. by recording or printing the messages). */
public interface FabricClientCommandSource {
	void sendFeedback(Component message);

	void sendError(Component message);

	Minecraft getClient();

	default LocalPlayer getPlayer() {
		return getClient().player;
	}

	default ClientLevel getWorld() {
		return getClient().level;
	}
}

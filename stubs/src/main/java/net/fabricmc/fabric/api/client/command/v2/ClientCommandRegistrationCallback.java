// Stand-in for Fabric API's net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.commands.CommandBuildContext;

/** Fired by the host with its client command dispatcher, so mods can add their commands. */
@FunctionalInterface
public interface ClientCommandRegistrationCallback {
	Event<ClientCommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(ClientCommandRegistrationCallback.class,
			listeners -> (dispatcher, registryAccess) -> {
				for (ClientCommandRegistrationCallback listener : listeners) listener.register(dispatcher, registryAccess);
			});

	void register(CommandDispatcher<FabricClientCommandSource> dispatcher, CommandBuildContext registryAccess);
}

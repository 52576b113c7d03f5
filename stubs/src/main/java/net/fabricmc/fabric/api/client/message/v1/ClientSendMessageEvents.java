// Stand-in for Fabric API's net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Commands the player sends. The host asks {@code ALLOW_COMMAND} first (false: not sent), then
 * fires {@code COMMAND} with the command text (without the leading slash).
 */
public final class ClientSendMessageEvents {
	private ClientSendMessageEvents() {
	}

	public static final Event<AllowCommand> ALLOW_COMMAND = EventFactory.createArrayBacked(AllowCommand.class, listeners -> command -> {
		for (AllowCommand listener : listeners) {
			if (!listener.allowSendCommandMessage(command)) return false;
		}
		return true;
	});

	public static final Event<Command> COMMAND = EventFactory.createArrayBacked(Command.class, listeners -> command -> {
		for (Command listener : listeners) listener.onSendCommandMessage(command);
	});

	@FunctionalInterface
	public interface AllowCommand {
		boolean allowSendCommandMessage(String command);
	}

	@FunctionalInterface
	public interface Command {
		void onSendCommandMessage(String command);
	}
}

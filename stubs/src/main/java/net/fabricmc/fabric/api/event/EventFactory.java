// Stand-in for Fabric API's net.fabricmc.fabric.api.event.EventFactory (not served): only the members this mod uses.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

/** Creates {@link Event}s whose invoker is built from the array of registered listeners. */
public final class EventFactory {
	private EventFactory() {
	}

	/**
	 * @param type           the listener type (used to create the listener array)
	 * @param invokerFactory turns the current listeners into one object that calls all of them
	 */
	public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
		return new Event<>(type, invokerFactory);
	}

	/** As above; {@code emptyInvoker} is used while no listener is registered. */
	public static <T> Event<T> createArrayBacked(Class<? super T> type, T emptyInvoker, Function<T[], T> invokerFactory) {
		return new Event<>(type, listeners -> listeners.length == 0 ? emptyInvoker : invokerFactory.apply(listeners));
	}
}

// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Per-screen mouse events. The host asks {@code allowMouseClick(screen).invoker()} before passing a
 * click to the screen (false: the click is dropped), then fires {@code afterMouseClick(screen)}.
 */
public final class ScreenMouseEvents {
	private ScreenMouseEvents() {
	}

	private static final Map<Screen, PerScreen> PER_SCREEN = new WeakHashMap<>();

	private static synchronized PerScreen events(Screen screen) {
		if (screen == null) throw new NullPointerException("screen");
		return PER_SCREEN.computeIfAbsent(screen, s -> new PerScreen());
	}

	static synchronized void reset(Screen screen) {
		PER_SCREEN.remove(screen);
	}

	public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
		return events(screen).allowMouseClick;
	}

	public static Event<AfterMouseClick> afterMouseClick(Screen screen) {
		return events(screen).afterMouseClick;
	}

	private static final class PerScreen {
		final Event<AllowMouseClick> allowMouseClick = EventFactory.createArrayBacked(AllowMouseClick.class,
				listeners -> (screen, event) -> {
					for (AllowMouseClick listener : listeners) {
						if (!listener.allowMouseClick(screen, event)) return false;
					}
					return true;
				});
		final Event<AfterMouseClick> afterMouseClick = EventFactory.createArrayBacked(AfterMouseClick.class,
				listeners -> (screen, event, consumed) -> {
					for (AfterMouseClick listener : listeners) listener.afterMouseClick(screen, event, consumed);
				});
	}

	@FunctionalInterface
	public interface AllowMouseClick {
		/** @return false to drop the click before the screen sees it */
		boolean allowMouseClick(Screen screen, MouseButtonEvent event);
	}

	@FunctionalInterface
	public interface AfterMouseClick {
		void afterMouseClick(Screen screen, MouseButtonEvent event, boolean consumed);
	}
}

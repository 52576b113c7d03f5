// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenEvents (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * Screen init events (global) and per-screen draw and remove events.
 *
 * <p>The host's order on each screen init: {@link #resetScreenEvents(Screen)}, then
 * {@code BEFORE_INIT}, the screen's own init, {@code AFTER_INIT}. When drawing: {@code beforeExtract(screen)},
 * the screen, {@code afterExtract(screen)}. On close: {@code remove(screen)}.
 */
public final class ScreenEvents {
	private ScreenEvents() {
	}

	public static final Event<BeforeInit> BEFORE_INIT = EventFactory.createArrayBacked(BeforeInit.class,
			listeners -> (client, screen, scaledWidth, scaledHeight) -> {
				for (BeforeInit listener : listeners) listener.beforeInit(client, screen, scaledWidth, scaledHeight);
			});

	public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class,
			listeners -> (client, screen, scaledWidth, scaledHeight) -> {
				for (AfterInit listener : listeners) listener.afterInit(client, screen, scaledWidth, scaledHeight);
			});

	private static final Map<Screen, PerScreen> PER_SCREEN = new WeakHashMap<>();

	private static synchronized PerScreen events(Screen screen) {
		if (screen == null) throw new NullPointerException("screen");
		return PER_SCREEN.computeIfAbsent(screen, s -> new PerScreen());
	}

	public static Event<Remove> remove(Screen screen) {
		return events(screen).remove;
	}

	public static Event<BeforeExtract> beforeExtract(Screen screen) {
		return events(screen).beforeExtract;
	}

	public static Event<AfterExtract> afterExtract(Screen screen) {
		return events(screen).afterExtract;
	}

	/** Drops every per-screen listener of {@code screen} (also the mouse ones); the host calls it before each init. */
	public static void resetScreenEvents(Screen screen) {
		synchronized (ScreenEvents.class) {
			PER_SCREEN.remove(screen);
		}
		ScreenMouseEvents.reset(screen);
	}

	private static final class PerScreen {
		final Event<Remove> remove = EventFactory.createArrayBacked(Remove.class, listeners -> screen -> {
			for (Remove listener : listeners) listener.onRemove(screen);
		});
		final Event<BeforeExtract> beforeExtract = EventFactory.createArrayBacked(BeforeExtract.class,
				listeners -> (screen, graphics, mouseX, mouseY, tickDelta) -> {
					for (BeforeExtract listener : listeners) listener.beforeExtract(screen, graphics, mouseX, mouseY, tickDelta);
				});
		final Event<AfterExtract> afterExtract = EventFactory.createArrayBacked(AfterExtract.class,
				listeners -> (screen, graphics, mouseX, mouseY, tickDelta) -> {
					for (AfterExtract listener : listeners) listener.afterExtract(screen, graphics, mouseX, mouseY, tickDelta);
				});
	}

	@FunctionalInterface
	public interface BeforeInit {
		void beforeInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
	}

	@FunctionalInterface
	public interface AfterInit {
		void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
	}

	@FunctionalInterface
	public interface Remove {
		void onRemove(Screen screen);
	}

	@FunctionalInterface
	public interface BeforeExtract {
		void beforeExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
	}

	@FunctionalInterface
	public interface AfterExtract {
		void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
	}
}

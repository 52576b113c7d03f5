// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.Screens (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.screen.v1;

import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/** Access to a screen's widgets from outside the screen. */
public final class Screens {
	private Screens() {
	}

	/**
	 * A live view of the screen's widgets (its {@code children()} that are {@link AbstractWidget}s).
	 * Adding goes through the screen's {@code addRenderableWidget}, removing through its {@code removeWidget}.
	 */
	public static List<AbstractWidget> getWidgets(Screen screen) {
		if (screen == null) throw new NullPointerException("screen");
		return new WidgetList(screen);
	}

	private static final class WidgetList extends AbstractList<AbstractWidget> {
		private final Screen screen;

		WidgetList(Screen screen) {
			this.screen = screen;
		}

		private List<AbstractWidget> snapshot() {
			List<AbstractWidget> widgets = new ArrayList<>();
			Object children = invoke(screen, "children");
			if (children instanceof Iterable<?> iterable) {
				for (Object child : iterable) {
					if (child instanceof AbstractWidget widget) widgets.add(widget);
				}
			}
			return widgets;
		}

		@Override
		public AbstractWidget get(int index) {
			return snapshot().get(index);
		}

		@Override
		public int size() {
			return snapshot().size();
		}

		@Override
		public void add(int index, AbstractWidget widget) {
			// The screen appends; the index is not kept (as the screen lists have no insert).
			invoke(screen, "addRenderableWidget", widget);
		}

		@Override
		public AbstractWidget remove(int index) {
			AbstractWidget widget = get(index);
			invoke(screen, "removeWidget", widget);
			return widget;
		}

		@Override
		public boolean remove(Object o) {
			if (!(o instanceof AbstractWidget widget) || !snapshot().contains(widget)) return false;
			invoke(screen, "removeWidget", widget);
			return true;
		}
	}

	private static Object invoke(Object target, String name, Object... args) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
				try {
					method.setAccessible(true);
					return method.invoke(target, args);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Screen." + name + " failed", e);
				}
			}
		}
		for (Method method : target.getClass().getMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
			try {
				return method.invoke(target, args);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Screen." + name + " failed", e);
			}
		}
		throw new IllegalStateException("Screen has no method " + name + "/" + args.length);
	}
}

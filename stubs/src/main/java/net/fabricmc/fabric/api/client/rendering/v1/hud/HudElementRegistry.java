// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** HUD elements in draw order; the host calls {@link #renderAll} when it draws the HUD. */
public final class HudElementRegistry {
	private static final List<Map.Entry<Identifier, HudElement>> ELEMENTS = new ArrayList<>();

	private HudElementRegistry() {
	}

	public static synchronized void addFirst(Identifier id, HudElement element) {
		checkNew(id);
		ELEMENTS.addFirst(Map.entry(id, element));
	}

	public static synchronized void addLast(Identifier id, HudElement element) {
		checkNew(id);
		ELEMENTS.add(Map.entry(id, element));
	}

	/** The elements in draw order. */
	public static synchronized Map<Identifier, HudElement> getElements() {
		Map<Identifier, HudElement> map = new LinkedHashMap<>();
		for (Map.Entry<Identifier, HudElement> entry : ELEMENTS) map.put(entry.getKey(), entry.getValue());
		return map;
	}

	public static void renderAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		for (HudElement element : getElements().values()) {
			element.render(graphics, deltaTracker);
		}
	}

	private static void checkNew(Identifier id) {
		for (Map.Entry<Identifier, HudElement> entry : ELEMENTS) {
			if (entry.getKey().equals(id)) throw new IllegalArgumentException("HUD element " + id + " is already registered");
		}
	}
}

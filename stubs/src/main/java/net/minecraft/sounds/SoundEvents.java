// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents (not served): only the members this mod uses.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Vanilla sound events used by the mod, registered under minecraft: ids. */
public final class SoundEvents {
	public static final SoundEvent BUBBLE_POP = register("block.bubble_column.bubble_pop");
	public static final SoundEvent DRY_GRASS = register("block.dry_grass.ambient");
	public static final SoundEvent LAVA_EXTINGUISH = register("block.lava.extinguish");
	public static final SoundEvent PLAYER_LEVELUP = register("entity.player.levelup");
	public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = registerForHolder("ui.button.click");

	private SoundEvents() {
	}

	/** Loads this class (its constants register themselves). */
	public static void bootstrap() {
	}

	private static SoundEvent register(String name) {
		Identifier id = Identifier.withDefaultNamespace(name);
		return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
	}

	private static Holder.Reference<SoundEvent> registerForHolder(String name) {
		Identifier id = Identifier.withDefaultNamespace(name);
		return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
	}
}

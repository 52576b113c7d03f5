// Stand-in for Minecraft's net.minecraft.world.entity.EntityType (not served): only the members this mod uses.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

/** A kind of entity with its default size. Registered in BuiltInRegistries.ENTITY_TYPE. */
public class EntityType<T extends Entity> {
	public static final EntityType<Player> PLAYER = register("player", 0.6F, 1.8F);
	public static final EntityType<AbstractBoat> OAK_BOAT = register("oak_boat", 1.375F, 0.5625F);
	public static final EntityType<Entity> ITEM = register("item", 0.25F, 0.25F);

	private final float width;
	private final float height;

	public EntityType(float width, float height) {
		this.width = width;
		this.height = height;
	}

	/** Loads this class (its constants register themselves). */
	public static void bootstrap() {
	}

	private static <T extends Entity> EntityType<T> register(String name, float width, float height) {
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), new EntityType<T>(width, height));
	}

	public float getWidth() {
		return this.width;
	}

	public float getHeight() {
		return this.height;
	}

	@Override
	public String toString() {
		var id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
		return "EntityType{" + (id == null ? "unregistered" : id) + "}";
	}
}

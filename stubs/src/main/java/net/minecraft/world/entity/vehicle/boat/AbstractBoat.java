// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.boat.AbstractBoat (not served): only the members this mod uses.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A boat or raft. */
public abstract class AbstractBoat extends Entity {
	protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level) {
		super(type, level);
	}
}

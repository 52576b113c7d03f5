// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt (not served): only the members this mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A lightning bolt entity. */
public class LightningBolt extends Entity {
	public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
		super(type, level);
	}
}

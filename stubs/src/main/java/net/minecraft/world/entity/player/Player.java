// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (not served): only the members this mod uses.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A player: abilities and reach on top of a living entity. */
public abstract class Player extends LivingEntity {
	private final Abilities abilities = new Abilities();
	/** Block interaction reach in blocks. */
	public double blockInteractionRange = 4.5;
	/** Entity interaction reach in blocks. */
	public double entityInteractionRange = 3.0;

	protected Player() {
		this(null);
	}

	protected Player(Level level) {
		super(EntityType.PLAYER, level);
		this.eyeHeight = 1.62F;
	}

	public Abilities getAbilities() {
		return this.abilities;
	}

	public double blockInteractionRange() {
		return this.blockInteractionRange;
	}

	public double entityInteractionRange() {
		return this.entityInteractionRange;
	}
}

// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities (not served): only the members this mod uses.
package net.minecraft.world.entity.player;

/** Player abilities as plain fields. */
public class Abilities {
	public boolean flying;
}

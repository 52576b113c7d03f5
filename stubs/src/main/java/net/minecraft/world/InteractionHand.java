// Stand-in for Minecraft's net.minecraft.world.InteractionHand (not served): only the members this mod uses.
package net.minecraft.world;

/** Main or off hand. */
public enum InteractionHand {
	MAIN_HAND,
	OFF_HAND
}

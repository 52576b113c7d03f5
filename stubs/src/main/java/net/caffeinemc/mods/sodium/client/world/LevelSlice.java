// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.world.LevelSlice (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.world;

import net.minecraft.client.renderer.block.BlockAndTintGetter;

/** Sodium's copy of the blocks around a section being built (only its type is used). */
public abstract class LevelSlice implements BlockAndTintGetter {
}

// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.world.biome.LevelColorCache (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.world.biome;

/** Sodium's blended biome colour cache (only its type is used). */
public class LevelColorCache {
}

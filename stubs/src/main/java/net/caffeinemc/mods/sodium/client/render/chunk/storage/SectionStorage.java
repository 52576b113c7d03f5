// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.storage.SectionStorage (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.storage;

/** Sodium's section table (only its type is used). */
public class SectionStorage {
}

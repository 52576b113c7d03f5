// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.TranslucentGeometryCollector (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting;

/** Collects translucent quads of a section build for sorting (only its type is used). */
public class TranslucentGeometryCollector {
}

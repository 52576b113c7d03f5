// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.util.iterator.ByteIterator (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.util.iterator;

/** Iterates unsigned bytes as ints. */
public interface ByteIterator {
	boolean hasNext();

	int nextByteAsInt();
}

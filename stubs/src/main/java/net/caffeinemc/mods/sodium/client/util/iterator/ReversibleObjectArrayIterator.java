// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.util.iterator.ReversibleObjectArrayIterator (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.util.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates {@code elements[start, end)} forwards or backwards. */
public class ReversibleObjectArrayIterator<T> implements Iterator<T> {
	private final T[] elements;
	private final int start;
	private final int end;
	private final boolean reverse;
	private int next;

	public ReversibleObjectArrayIterator(T[] elements, int start, int end, boolean reverse) {
		this.elements = elements;
		this.start = start;
		this.end = end;
		this.reverse = reverse;
		this.next = reverse ? end - 1 : start;
	}

	@Override
	public boolean hasNext() {
		return reverse ? next >= start : next < end;
	}

	@Override
	public T next() {
		if (!hasNext()) throw new NoSuchElementException();
		T element = elements[next];
		next += reverse ? -1 : 1;
		return element;
	}
}

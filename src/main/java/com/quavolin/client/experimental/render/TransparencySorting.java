/*
 * Sorts a list in place from farthest to nearest by a caller-supplied squared distance, for
 * back-to-front drawing of transparent items. Each distance is computed once. Lists of up to 32
 * items use an insertion sort on the distances, and larger ones use a byte-wise radix sort on
 * inverted bit keys. Both sorts reorder only an index array held in a per-thread workspace that is
 * reused, and the result is written back with set, so the list must support set.
 */
package com.quavolin.client.experimental.render;

import java.util.Arrays;
import java.util.List;
import java.util.function.ToDoubleFunction;

import net.minecraft.world.phys.Vec3;

public final class TransparencySorting {
	private static final int INSERTION_SORT_LIMIT = 32;
	private static final ThreadLocal<Workspace> WORKSPACES = ThreadLocal.withInitial(Workspace::new);

	private TransparencySorting() {
	}

	public static <T> void backToFront(List<T> values, ToDoubleFunction<? super T> distanceSquared) {
		int size = values.size();
		if (size < 2) {
			return;
		}
		Workspace workspace = WORKSPACES.get();
		workspace.ensureCapacity(size);
		for (int index = 0; index < size; index++) {
			double distance = distanceSquared.applyAsDouble(values.get(index));
			// NaN and negative distances become 0, which keeps every key valid and puts those
			// items last.
			if (Double.isNaN(distance) || distance < 0.0) {
				distance = 0.0;
			}
			workspace.distances[index] = distance;
			// Inverted bits of a non-negative double sort ascending in farthest-first order.
			workspace.keys[index] = ~Double.doubleToRawLongBits(distance);
			workspace.order[index] = index;
		}

		int[] sortedOrder = size <= INSERTION_SORT_LIMIT
				? insertionSort(workspace, size)
				: radixSort(workspace, size);

		// The items are first copied out in sorted order, because writing into the list straight
		// away would overwrite items that are still to be read.
		for (int index = 0; index < size; index++) {
			workspace.references[index] = values.get(sortedOrder[index]);
		}
		for (int index = 0; index < size; index++) {
			@SuppressWarnings("unchecked")
			T value = (T) workspace.references[index];
			values.set(index, value);
			// The slot is cleared so the workspace does not keep list items alive after the call.
			workspace.references[index] = null;
		}
	}

	private static int[] insertionSort(Workspace workspace, int size) {
		for (int index = 1; index < size; index++) {
			int value = workspace.order[index];
			double distance = workspace.distances[value];
			int insertion = index - 1;
			// The strict comparison never moves an item past one with an equal distance, so ties
			// keep their original order.
			while (insertion >= 0 && workspace.distances[workspace.order[insertion]] < distance) {
				workspace.order[insertion + 1] = workspace.order[insertion];
				insertion--;
			}
			workspace.order[insertion + 1] = value;
		}
		return workspace.order;
	}

	private static int[] radixSort(Workspace workspace, int size) {
		int[] source = workspace.order;
		int[] target = workspace.temporaryOrder;
		// Eight stable counting passes, one per byte from lowest to highest; the even number of
		// swaps leaves the result back in the order array.
		for (int shift = 0; shift < Long.SIZE; shift += Byte.SIZE) {
			Arrays.fill(workspace.counts, 0);
			for (int index = 0; index < size; index++) {
				workspace.counts[(int) ((workspace.keys[source[index]] >>> shift) & 0xFFL)]++;
			}
			int offset = 0;
			// Turns counts into start offsets; counts 2, 0, 3 become offsets 0, 2, 2.
			for (int bucket = 0; bucket < workspace.counts.length; bucket++) {
				int count = workspace.counts[bucket];
				workspace.counts[bucket] = offset;
				offset += count;
			}
			for (int index = 0; index < size; index++) {
				int value = source[index];
				int bucket = (int) ((workspace.keys[value] >>> shift) & 0xFFL);
				target[workspace.counts[bucket]++] = value;
			}
			int[] swap = source;
			source = target;
			target = swap;
		}
		return source;
	}

	public static double distanceSquared(double cameraX, double cameraY, double cameraZ, double x, double y, double z) {
		double dx = x - cameraX;
		double dy = y - cameraY;
		double dz = z - cameraZ;
		return dx * dx + dy * dy + dz * dz;
	}

	public static double distanceSquared(Vec3 cameraPos, double x, double y, double z) {
		return distanceSquared(cameraPos.x(), cameraPos.y(), cameraPos.z(), x, y, z);
	}

	private static final class Workspace {
		private final int[] counts = new int[256];
		private Object[] references = new Object[0];
		private int[] order = new int[0];
		private int[] temporaryOrder = new int[0];
		private long[] keys = new long[0];
		private double[] distances = new double[0];

		private void ensureCapacity(int size) {
			if (order.length >= size) {
				return;
			}
			// Grows to the next power of two at or above size, with a minimum of 64; size 100
			// gives highestOneBit(99) = 64, shifted to 128.
			int capacity = Math.max(64, Integer.highestOneBit(size - 1) << 1);
			references = new Object[capacity];
			order = new int[capacity];
			temporaryOrder = new int[capacity];
			keys = new long[capacity];
			distances = new double[capacity];
		}
	}
}

/*
 * Reorders packed particle records (twelve floats and two ints each) so that those whose first
 * three floats lie farthest from the origin come first, and returns the median squared distance.
 * Distances are computed once into a per-thread Workspace. An index permutation is then sorted, by
 * insertion sort for small counts or by a byte-wise radix sort on inverted float bits. Finally the
 * records are gathered through scratch arrays and copied back. A separate method returns the mean
 * squared distance without reordering anything.
 */
package com.quavolin.client.experimental.render;

import java.util.Arrays;

public final class ParticleStorageSorting {
    private static final int INT_STRIDE = 2;
    private static final int FLOAT_STRIDE = 12;
    private static final int INSERTION_SORT_LIMIT = 32;

    /**
     * Each thread gets its own buffers, which are reused across calls after ensureCapacity grows
     * them.
     */
    private static final ThreadLocal<Workspace> WORKSPACES = ThreadLocal.withInitial(Workspace::new);

    private ParticleStorageSorting() {
    }

    public static float sortBackToFront(float[] floatValues, int[] intValues, int count) {
        if (count <= 0) {
            // Negative infinity marks an empty input for both public methods.
            return Float.NEGATIVE_INFINITY;
        }
        if (count == 1) {
            return distanceSquared(floatValues, 0);
        }

        Workspace workspace = WORKSPACES.get();
        workspace.ensureCapacity(count);
        for (int index = 0; index < count; index++) {
            float distance = distanceSquared(floatValues, index);
            // NaN distances become zero so they sort last; non-negative floats have raw bits that
            // order the same way as unsigned ints, which the radix keys depend on.
            if (Float.isNaN(distance) || distance < 0.0f) {
                distance = 0.0f;
            }
            workspace.distances[index] = distance;
            // Inverted bits make an ascending unsigned sort put the farthest particles first.
            workspace.keys[index] = ~Float.floatToRawIntBits(distance);
            workspace.order[index] = index;
        }
        int[] order = count <= INSERTION_SORT_LIMIT
                ? insertionSort(workspace, count)
                : radixSort(workspace, count);
        // The order is descending, so count 5 picks index 2 (the third farthest) and count 4 also
        // picks index 2, the smaller of the two middle values.
        float median = workspace.distances[order[count >>> 1]];

        for (int sortedIndex = 0; sortedIndex < count; sortedIndex++) {
            int source = order[sortedIndex];
            // Records are gathered into scratch rather than swapped in place, because a source
            // slot may already have been overwritten.
            System.arraycopy(floatValues, source * FLOAT_STRIDE, workspace.floatScratch, sortedIndex * FLOAT_STRIDE, FLOAT_STRIDE);
            System.arraycopy(intValues, source * INT_STRIDE, workspace.intScratch, sortedIndex * INT_STRIDE, INT_STRIDE);
        }
        System.arraycopy(workspace.floatScratch, 0, floatValues, 0, count * FLOAT_STRIDE);
        System.arraycopy(workspace.intScratch, 0, intValues, 0, count * INT_STRIDE);
        return median;
    }

    public static float meanDistanceSquared(float[] floatValues, int count) {
        if (count <= 0) {
            return Float.NEGATIVE_INFINITY;
        }
        double sum = 0.0;
        for (int index = 0; index < count; index++) {
            float distance = distanceSquared(floatValues, index);
            if (!Float.isNaN(distance) && distance >= 0.0f) {
                sum += distance;
            }
        }
        // NaN entries add nothing but still count in the divisor; an infinite sum clamps to
        // Float.MAX_VALUE.
        return (float) Math.min(Float.MAX_VALUE, sum / count);
    }

    private static int[] insertionSort(Workspace workspace, int count) {
        for (int index = 1; index < count; index++) {
            int value = workspace.order[index];
            float distance = workspace.distances[value];
            int sortedIndex = index - 1;
            // Strict less-than gives a descending order and leaves equal distances in their
            // original order.
            while (sortedIndex >= 0 && workspace.distances[workspace.order[sortedIndex]] < distance) {
                workspace.order[sortedIndex + 1] = workspace.order[sortedIndex];
                sortedIndex--;
            }
            workspace.order[sortedIndex + 1] = value;
        }
        return workspace.order;
    }

    private static int[] radixSort(Workspace workspace, int count) {
        int[] current = workspace.order;
        int[] next = workspace.temporaryOrder;
        // Four stable 8-bit passes, least significant first; with an even number of swaps the
        // result lands back in workspace.order.
        for (int shift = 0; shift < Integer.SIZE; shift += Byte.SIZE) {
            Arrays.fill(workspace.counts, 0);
            for (int index = 0; index < count; index++) {
                int key = workspace.keys[current[index]];
                workspace.counts[(key >>> shift) & 0xFF]++;
            }

            // An exclusive prefix sum turns each digit's count into its first output slot, for
            // example counts 3,2 become starts 0,3.
            int total = 0;
            for (int digit = 0; digit < workspace.counts.length; digit++) {
                int value = workspace.counts[digit];
                workspace.counts[digit] = total;
                total += value;
            }
            for (int index = 0; index < count; index++) {
                int value = current[index];
                int digit = (workspace.keys[value] >>> shift) & 0xFF;
                next[workspace.counts[digit]++] = value;
            }
            int[] swap = current;
            current = next;
            next = swap;
        }
        return current;
    }

    private static float distanceSquared(float[] values, int particleIndex) {
        int offset = particleIndex * FLOAT_STRIDE;
        float x = values[offset];
        float y = values[offset + 1];
        float z = values[offset + 2];
        return x * x + y * y + z * z;
    }

    private static final class Workspace {
        private final int[] counts = new int[256];
        private int[] order = new int[0];
        private int[] temporaryOrder = new int[0];
        private int[] keys = new int[0];
        private float[] distances = new float[0];
        private float[] floatScratch = new float[0];
        private int[] intScratch = new int[0];

        private void ensureCapacity(int count) {
            if (order.length >= count) {
                return;
            }
            // Rounds up to a power of two of at least 64; count 100 gives highestOneBit(99)=64,
            // shifted to 128. Old contents are dropped because every call refills them.
            int newCapacity = Math.max(64, Integer.highestOneBit(count - 1) << 1);
            order = new int[newCapacity];
            temporaryOrder = new int[newCapacity];
            keys = new int[newCapacity];
            distances = new float[newCapacity];
            floatScratch = new float[newCapacity * FLOAT_STRIDE];
            intScratch = new int[newCapacity * INT_STRIDE];
        }
    }
}

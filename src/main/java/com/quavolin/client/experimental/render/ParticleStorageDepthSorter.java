/*
 * Reorders a packed particle buffer in place so the particle farthest from the camera comes first,
 * using a recursive quicksort on squared distance. sortBackToFront limits the count to what both
 * arrays can hold, and quickSort partitions by distanceSquared. swapParticle moves each particle's
 * whole float and int block together so the two arrays stay aligned.
 */
package com.quavolin.client.experimental.render;

/**
 * Back-to-front depth sorting for packed particle storage: each particle holds
 * {@value #FLOATS_PER_PARTICLE} floats, starting with its camera-relative position,
 * and {@value #INTS_PER_PARTICLE} ints.
 */
public final class ParticleStorageDepthSorter {
    /**
     * A particle's float offset is its index times 12; its first three floats are x, y and z
     * relative to the camera.
     */
    static final int FLOATS_PER_PARTICLE = 12;
    static final int INTS_PER_PARTICLE = 2;

    private ParticleStorageDepthSorter() {
    }

    public static void sortBackToFront(
            final float[] floatValues,
            final int[] intValues,
            final int particleCount
    ) {
        if (floatValues == null || intValues == null || particleCount < 2) {
            return;
        }

        // Caps the count to the particles both arrays fully contain, so a larger count cannot
        // index past either array; for example 30 floats, 10 ints and count 8 give 2.
        final int safeCount = Math.min(
                particleCount,
                Math.min(floatValues.length / FLOATS_PER_PARTICLE, intValues.length / INTS_PER_PARTICLE)
        );
        if (safeCount <= 1) {
            return;
        }

        quickSort(floatValues, intValues, 0, safeCount - 1);
    }

    private static void quickSort(
            final float[] floatValues,
            final int[] intValues,
            final int initialLow,
            final int initialHigh
    ) {
        int low = initialLow;
        int high = initialHigh;
        // The pivot is a distance value, not an index, so swaps cannot move it. The left scan
        // skips farther particles and the right scan nearer ones, so the range ends up ordered
        // from farthest to nearest. Each scan stops at the pivot particle or an equal one, which
        // keeps the indices in range.
        final double pivot = distanceSquared(floatValues, initialLow + ((initialHigh - initialLow) >>> 1));

        while (low <= high) {
            while (distanceSquared(floatValues, low) > pivot) {
                low++;
            }
            while (distanceSquared(floatValues, high) < pivot) {
                high--;
            }

            if (low <= high) {
                swapParticle(floatValues, intValues, low, high);
                low++;
                high--;
            }
        }

        // After partitioning, high and low have crossed, and each side is sorted recursively only
        // when it holds more than one particle.
        if (initialLow < high) {
            quickSort(floatValues, intValues, initialLow, high);
        }
        if (low < initialHigh) {
            quickSort(floatValues, intValues, low, initialHigh);
        }
    }

    private static double distanceSquared(final float[] values, final int particleIndex) {
        final int offset = particleIndex * FLOATS_PER_PARTICLE;
        final double x = values[offset];
        final double y = values[offset + 1];
        final double z = values[offset + 2];
        // Squared distance orders particles the same as distance without a square root; doubles
        // avoid float overflow for large coordinates.
        return x * x + y * y + z * z;
    }

    private static void swapParticle(
            final float[] floatValues,
            final int[] intValues,
            final int left,
            final int right
    ) {
        // Swapping a particle with itself is skipped.
        if (left == right) {
            return;
        }

        final int leftFloat = left * FLOATS_PER_PARTICLE;
        final int rightFloat = right * FLOATS_PER_PARTICLE;
        for (int i = 0; i < FLOATS_PER_PARTICLE; i++) {
            final float tmp = floatValues[leftFloat + i];
            floatValues[leftFloat + i] = floatValues[rightFloat + i];
            floatValues[rightFloat + i] = tmp;
        }

        final int leftInt = left * INTS_PER_PARTICLE;
        final int rightInt = right * INTS_PER_PARTICLE;
        for (int i = 0; i < INTS_PER_PARTICLE; i++) {
            final int tmp = intValues[leftInt + i];
            intValues[leftInt + i] = intValues[rightInt + i];
            intValues[rightInt + i] = tmp;
        }
    }
}

// Stand-in for Minecraft's net.minecraft.util.RandomSource (not served): only the members this mod uses.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

/** A seeded pseudo-random source. */
public interface RandomSource {
	static RandomSource create() {
		return new XoroshiroRandomSource(System.nanoTime() ^ Thread.currentThread().threadId() * 0x9E3779B97F4A7C15L);
	}

	/**
	 * Builds a Xoroshiro source, whereas Minecraft's create(seed) returns its legacy linear
	 * congruential source, so a given seed yields different numbers here.
	 */
	static RandomSource create(long seed) {
		return new XoroshiroRandomSource(seed);
	}

	RandomSource fork();

	void setSeed(long seed);

	int nextInt();

	int nextInt(int bound);

	default int nextInt(int origin, int bound) {
		if (origin >= bound) {
			throw new IllegalArgumentException("bound - origin is non positive");
		}
		return origin + nextInt(bound - origin);
	}

	default int nextIntBetweenInclusive(int min, int max) {
		return nextInt(max - min + 1) + min;
	}

	long nextLong();

	boolean nextBoolean();

	float nextFloat();

	double nextDouble();

	double nextGaussian();

	default double triangle(double mode, double deviation) {
		return mode + deviation * (nextDouble() - nextDouble());
	}

	default float triangle(float mode, float deviation) {
		return mode + deviation * (nextFloat() - nextFloat());
	}

	default void consumeCount(int count) {
		for (int i = 0; i < count; i++) {
			nextInt();
		}
	}
}

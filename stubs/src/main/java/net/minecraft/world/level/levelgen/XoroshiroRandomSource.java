// Stand-in for Minecraft's net.minecraft.world.level.levelgen.XoroshiroRandomSource (not served): only the members this mod uses.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** A xoroshiro128++ generator seeded through splitmix64. */
public class XoroshiroRandomSource implements RandomSource {
	private long seedLo;
	private long seedHi;
	private double nextNextGaussian;
	private boolean haveNextNextGaussian;

	public XoroshiroRandomSource(long seed) {
		setSeed(seed);
	}

	public XoroshiroRandomSource(long seedLo, long seedHi) {
		this.seedLo = seedLo;
		this.seedHi = seedHi;
		if ((this.seedLo | this.seedHi) == 0L) {
			this.seedLo = -7046029254386353131L;
			this.seedHi = 7640891576956012809L;
		}
	}

	private static long mix(long value) {
		value = (value ^ value >>> 30) * -4658895280553007687L;
		value = (value ^ value >>> 27) * -7723592293110705685L;
		return value ^ value >>> 31;
	}

	@Override
	public RandomSource fork() {
		return new XoroshiroRandomSource(nextLong(), nextLong());
	}

	@Override
	public void setSeed(long seed) {
		long lo = seed ^ 7640891576956012809L;
		long hi = lo + -7046029254386353131L;
		this.seedLo = mix(lo);
		this.seedHi = mix(hi);
		if ((this.seedLo | this.seedHi) == 0L) {
			this.seedLo = -7046029254386353131L;
			this.seedHi = 7640891576956012809L;
		}
		this.haveNextNextGaussian = false;
	}

	@Override
	public long nextLong() {
		long lo = this.seedLo;
		long hi = this.seedHi;
		long result = Long.rotateLeft(lo + hi, 17) + lo;
		hi ^= lo;
		this.seedLo = Long.rotateLeft(lo, 49) ^ hi ^ hi << 21;
		this.seedHi = Long.rotateLeft(hi, 28);
		return result;
	}

	private long nextBits(int bits) {
		return nextLong() >>> 64 - bits;
	}

	@Override
	public int nextInt() {
		return (int) nextLong();
	}

	@Override
	public int nextInt(int bound) {
		if (bound <= 0) {
			throw new IllegalArgumentException("Bound must be positive");
		}
		long value = Integer.toUnsignedLong(nextInt());
		long product = value * bound;
		long low = product & 0xFFFFFFFFL;
		if (low < bound) {
			int threshold = Integer.remainderUnsigned(~bound + 1, bound);
			while (low < threshold) {
				value = Integer.toUnsignedLong(nextInt());
				product = value * bound;
				low = product & 0xFFFFFFFFL;
			}
		}
		return (int) (product >> 32);
	}

	@Override
	public boolean nextBoolean() {
		return (nextLong() & 1L) != 0L;
	}

	@Override
	public float nextFloat() {
		return nextBits(24) * 5.9604645E-8F;
	}

	@Override
	public double nextDouble() {
		return nextBits(53) * 1.110223E-16F;
	}

	@Override
	public double nextGaussian() {
		if (this.haveNextNextGaussian) {
			this.haveNextNextGaussian = false;
			return this.nextNextGaussian;
		}
		double v1;
		double v2;
		double s;
		do {
			v1 = 2.0 * nextDouble() - 1.0;
			v2 = 2.0 * nextDouble() - 1.0;
			s = v1 * v1 + v2 * v2;
		} while (s >= 1.0 || s == 0.0);
		double multiplier = Math.sqrt(-2.0 * Math.log(s) / s);
		this.nextNextGaussian = v2 * multiplier;
		this.haveNextNextGaussian = true;
		return v1 * multiplier;
	}
}

// Stand-in for Minecraft's net.minecraft.world.level.levelgen.synth.PerlinSimplexNoise (not served): only the members this mod uses.
package net.minecraft.world.level.levelgen.synth;

import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * Octaves of 2D simplex noise. Each listed octave o samples at frequency 2^o with amplitude 2^-o;
 * the sum is divided by the total amplitude, so the result stays within about -1..1.
 */
public class PerlinSimplexNoise {
	private static final int[][] GRADIENTS = {
		{1, 1}, {-1, 1}, {1, -1}, {-1, -1}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}
	};
	private static final double F2 = 0.5 * (Math.sqrt(3.0) - 1.0);
	private static final double G2 = (3.0 - Math.sqrt(3.0)) / 6.0;

	private final int[][] permutations;
	private final double[] offsetsX;
	private final double[] offsetsZ;
	private final double[] frequencies;
	private final double[] amplitudes;
	private final double amplitudeSum;

	public PerlinSimplexNoise(RandomSource random, List<Integer> octaves) {
		if (octaves.isEmpty()) {
			throw new IllegalArgumentException("Need some octaves!");
		}
		int count = octaves.size();
		this.permutations = new int[count][];
		this.offsetsX = new double[count];
		this.offsetsZ = new double[count];
		this.frequencies = new double[count];
		this.amplitudes = new double[count];
		double sum = 0.0;
		for (int i = 0; i < count; i++) {
			int octave = octaves.get(i);
			int[] perm = new int[512];
			for (int j = 0; j < 256; j++) {
				perm[j] = j;
			}
			// Shuffling top-down and drawing the offsets afterwards differs from the game, which
			// draws its offsets first and shuffles upward, so the same seed yields other noise
			// here than in the game.
			for (int j = 255; j > 0; j--) {
				int k = random.nextInt(j + 1);
				int swap = perm[j];
				perm[j] = perm[k];
				perm[k] = swap;
			}
			for (int j = 0; j < 256; j++) {
				perm[j + 256] = perm[j];
			}
			this.permutations[i] = perm;
			this.offsetsX[i] = random.nextDouble() * 256.0;
			this.offsetsZ[i] = random.nextDouble() * 256.0;
			this.frequencies[i] = Math.pow(2.0, octave);
			this.amplitudes[i] = Math.pow(2.0, -octave);
			sum += this.amplitudes[i];
		}
		this.amplitudeSum = sum;
	}

	/** Noise at (x, z); useOrigin is accepted for compatibility and ignored. */
	public double getValue(double x, double z, boolean useOrigin) {
		double total = 0.0;
		for (int i = 0; i < this.permutations.length; i++) {
			double frequency = this.frequencies[i];
			// Offsets are always added here; the game adds them only when useOrigin is true.
			total += this.amplitudes[i] * simplex(this.permutations[i], x * frequency + this.offsetsX[i], z * frequency + this.offsetsZ[i]);
		}
		return total / this.amplitudeSum;
	}

	private static double simplex(int[] perm, double x, double y) {
		double skew = (x + y) * F2;
		int i = (int) Math.floor(x + skew);
		int j = (int) Math.floor(y + skew);
		double unskew = (i + j) * G2;
		double x0 = x - (i - unskew);
		double y0 = y - (j - unskew);
		int i1 = x0 > y0 ? 1 : 0;
		int j1 = x0 > y0 ? 0 : 1;
		double x1 = x0 - i1 + G2;
		double y1 = y0 - j1 + G2;
		double x2 = x0 - 1.0 + 2.0 * G2;
		double y2 = y0 - 1.0 + 2.0 * G2;
		int ii = i & 255;
		int jj = j & 255;
		double n0 = corner(perm[ii + perm[jj]], x0, y0);
		double n1 = corner(perm[ii + i1 + perm[jj + j1]], x1, y1);
		double n2 = corner(perm[ii + 1 + perm[jj + 1]], x2, y2);
		return 70.0 * (n0 + n1 + n2);
	}

	private static double corner(int hash, double x, double y) {
		double t = 0.5 - x * x - y * y;
		if (t < 0.0) {
			return 0.0;
		}
		int[] gradient = GRADIENTS[hash & 7];
		t *= t;
		return t * t * (gradient[0] * x + gradient[1] * y);
	}
}

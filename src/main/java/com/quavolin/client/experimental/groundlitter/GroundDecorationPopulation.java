package com.quavolin.client.experimental.groundlitter;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.util.Mth;

/**
 * Pure sampling rules for small ground decorations.
 */
public final class GroundDecorationPopulation {
	private static final double SETTLED_WINDOW_TICKS = 20.0 * 60.0;
	private static final int INSTANT_SPAWN_SAFETY_CAP = 192;

	private GroundDecorationPopulation() {
	}

	/** Converts the legacy per-tick spawn rate into a target count of active decorations. */
	public static int targetCount(double legacyBaseRate, double density, int cap) {
		if (density <= 0.0 || cap <= 0) {
			return 0;
		}
		// This counts one minute (1200 ticks) of the rate, so 0.01 at density 1 gives 12. It is
		// never below 1 when density and cap are positive.
		return Mth.clamp((int) Math.ceil(legacyBaseRate * density * SETTLED_WINDOW_TICKS), 1, cap);
	}

	/**
	 * Produces a stable quota for every sampling column. The whole part is allocated
	 * uniformly; the fractional remainder is decided by a deterministic hash of the column,
	 * so the decision stays stable for each block column.
	 */
	public static int columnQuota(
		int x, int z, long salt, int fullAreaTarget, double range, double averagePiecesPerAnchor
	) {
		if (fullAreaTarget <= 0 || range <= 0.0 || averagePiecesPerAnchor <= 0.0) {
			return 0;
		}
		double sampledColumns = Math.max(1.0, Math.PI * range * range);
		double anchorsPerColumn = fullAreaTarget / (sampledColumns * averagePiecesPerAnchor);
		int whole = Mth.floor(anchorsPerColumn);
		double fraction = anchorsPerColumn - whole;
		// Every column gets the whole anchors. The fraction is granted by a per-column hash in
		// [0,1), so with 0.3 about 30% of columns get one extra, always the same columns for a
		// given salt.
		return fraction <= 0.0 ? whole : whole + (unitHash(x, z, salt) < fraction ? 1 : 0);
	}

	/** Expected number of pieces per anchor when a pile may add extra pieces. */
	public static double averagePiecesPerAnchor(double pileChance, int pileCount) {
		double chance = Mth.clamp(pileChance, 0.0, 1.0);
		return 1.0 + chance * (Math.max(1, pileCount) - 1.0);
	}

	/** Spawn budget per tick, spreading the target over the configured population time. */
	public static double budgetPerTick(ExperimentalConfig config, int target, int active) {
		int deficit = Math.max(0, target - active);
		if (deficit <= 0) {
			return 0.0;
		}
		double seconds = populationSeconds(config);
		if (seconds <= 0.0001) {
			return deficit;
		}
		return Math.min(deficit, target / Math.max(1.0, seconds * 20.0));
	}

	/** Maximum spawns allowed this tick; instant population is bounded by a safety cap. */
	public static int maxSpawnsThisTick(ExperimentalConfig config, int target, int active, int normalMaximum) {
		int deficit = Math.max(0, target - active);
		if (deficit <= 0) {
			return 0;
		}
		if (populationSeconds(config) <= 0.0001) {
			// A zero population time fills instantly, still capped at 192 per tick.
			return Math.min(deficit, INSTANT_SPAWN_SAFETY_CAP);
		}
		// The result is at least normalMaximum and at least twice the budget rounded up, but never
		// more than the deficit.
		return Math.min(
			deficit,
			Math.max(1, Math.max(normalMaximum, (int) Math.ceil(budgetPerTick(config, target, active) * 2.0)))
		);
	}

	private static double populationSeconds(ExperimentalConfig config) {
		return config == null ? 0.0 : Mth.clamp(config.groundDecorationPopulationSeconds, 0.0, 60.0);
	}

	private static double unitHash(int x, int z, long salt) {
		long value = ((long) x) * 0x9E3779B97F4A7C15L
			^ ((long) z) * 0xC2B2AE3D27D4EB4FL
			^ salt;
		value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
		value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
		value ^= value >>> 31;
		return (value >>> 11) * (1.0 / (1L << 53));
	}
}

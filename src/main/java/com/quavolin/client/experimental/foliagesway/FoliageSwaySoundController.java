/*
 * Turns grass contacts reported during a tick into one looping foliage-sway sound submitted to
 * SurfaceMovementSoundMixer. recordGrassContact adds weighted sums to static accumulators. tick
 * runs once per client tick: it reduces those sums to a mean speed, a saturating loudness and a
 * contact centroid, smooths the loudness with an attack/release envelope, submits volume, pitch
 * and position, then clears the sums. All state is static and unsynchronized. A missing player or
 * a new level resets it.
 */
package com.quavolin.client.experimental.foliagesway;

import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.sound.SurfaceMovementSoundMixer;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

final class FoliageSwaySoundController {
	/**
	 * Weighted sums for the current tick only; every return path of tick zeroes them through
	 * clearFrame.
	 */
	private static double contactEnergy;
	private static double contactSpeed;
	private static double contactX;
	private static double contactY;
	private static double contactZ;
	private static double contactWeight;
	/**
	 * Smoothed loudness carried across ticks; clearFrame does not touch it.
	 */
	private static double envelope;
	private static double lastX;
	private static double lastY;
	private static double lastZ;
	private static boolean hasLastPosition;
	/**
	 * Identity hash of the last level seen; 0 marks none, so the first tick with a level resets
	 * state.
	 */
	private static int lastLevelIdentity;

	private FoliageSwaySoundController() {
	}

	static void tick(Minecraft minecraft) {
		if (minecraft == null || minecraft.level == null || minecraft.player == null) {
			clearFrame();
			envelope = 0.0;
			hasLastPosition = false;
			lastLevelIdentity = 0;
			return;
		}

		int levelIdentity = System.identityHashCode(minecraft.level);
		// A different level object drops contacts, the envelope and the remembered position, so no
		// sound carries over.
		if (levelIdentity != lastLevelIdentity) {
			clearFrame();
			envelope = 0.0;
			hasLastPosition = false;
			lastLevelIdentity = levelIdentity;
		}

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null || !ShineMasterToggle.enabled() || !config.enabled
				|| !config.interactiveFoliageSwayEnabled || !config.interactiveFoliageSwayGrassEnabled
				|| !config.interactiveFoliageSwaySoundsEnabled) {
			clearFrame();
			// While disabled nothing is submitted and the envelope loses 35% per tick.
			envelope *= 0.65;
			return;
		}

		final double volume = clamp(config.interactiveFoliageSwaySoundVolume, 0.0, 3.0);
		final double fadeSpeed = clamp(config.interactiveFoliageSwaySoundFadeSpeed, 0.05, 1.0);

		if (volume <= 0.0) {
			clearFrame();
			envelope *= 1.0 - fadeSpeed;
			return;
		}

		final double minSpeed = clamp(config.interactiveFoliageSwaySoundMinSpeed, 0.0, 0.30);

		final double averageSpeed = contactWeight <= 0.000001 ? 0.0 : contactSpeed / contactWeight;
		// At exactly minSpeed, frameLevel is non-zero but speedGain is 0, so the target is 0.
		// Example: one contact with intensity 1 at speed 0.1 weighs 1.25, so frameLevel = 1 -
		// e^(-1.25/3.2) ≈ 0.32. With minSpeed 0.02, speedGain = 0.35 + 0.08·7.5 = 0.95, giving a
		// target of about 0.31.
		final double frameLevel = contactWeight <= 0.000001 || averageSpeed < minSpeed ? 0.0
				: normalized(contactEnergy, 3.20);
		final double speedGain = averageSpeed <= minSpeed ? 0.0
				: Mth.clamp(0.35 + (averageSpeed - minSpeed) * 7.5, 0.0, 1.25);
		final double targetLevel = Mth.clamp(frameLevel * speedGain, 0.0, 1.0);
		// Rises by a fixed 0.48 of the gap per tick and falls at fadeSpeed; starting from 0, the
		// example target gives an envelope of about 0.15.
		final double response = targetLevel > envelope ? 0.48 : fadeSpeed;
		envelope += (targetLevel - envelope) * response;

		// Weight-averaged contact point; with no contacts it falls back to the last centroid, or
		// to the player if none exists since the last reset, so a fading tail stays where the
		// grass was.
		double listenerX = average(contactX, contactWeight, minecraft.player.getX());
		double listenerY = average(contactY, contactWeight, minecraft.player.getY());
		double listenerZ = average(contactZ, contactWeight, minecraft.player.getZ());
		if (contactWeight > 0.000001) {
			lastX = listenerX;
			lastY = listenerY;
			lastZ = listenerZ;
			hasLastPosition = true;
		} else if (hasLastPosition) {
			listenerX = lastX;
			listenerY = lastY;
			listenerZ = lastZ;
		}

		final double actualVolume = volume * envelope * 0.760;
		final float basePitch = (float) clamp(config.interactiveFoliageSwaySoundPitch, 0.5, 1.75);
		final float actualPitch = (float) clamp(basePitch + envelope * 0.08 + averageSpeed * 0.20, 0.5, 1.75);
		final double variationRustleVolume = actualVolume * Mth.clamp(config.leafLitterLoopVariationRustleGain, 0.0, 3.0);
		// The same position fills all three coordinate triples; the second volume is always 0 and
		// the second pitch sits 0.03 above the first.
		SurfaceMovementSoundMixer.submit(
			SurfaceMovementSoundMixer.Source.FOLIAGE_SWAY,
			actualVolume, 0.0, variationRustleVolume, actualPitch, Mth.clamp(actualPitch + 0.03F, 0.5F, 1.75F),
			listenerX, listenerY, listenerZ,
			listenerX, listenerY, listenerZ,
			listenerX, listenerY, listenerZ,
			fadeSpeed, config.surfaceMovementVariationFoliageSwayEnabled);

		// Each tick hears only contacts recorded since the previous tick.
		clearFrame();
	}

	static void recordGrassContact(double x, double y, double z, double intensity, double playerSpeed) {
		if (playerSpeed <= 0.002) {
			return;
		}

		// Weight grows with intensity and speed and is capped at 3.5; speeds at or below 0.002 and
		// non-positive intensity add nothing.
		final double weight = Mth.clamp(intensity * (0.40 + playerSpeed * 8.5), 0.0, 3.5);
		if (weight <= 0.0) {
			return;
		}

		contactEnergy += weight;
		contactSpeed += playerSpeed * weight;
		contactX += x * weight;
		contactY += y * weight;
		contactZ += z * weight;
		contactWeight += weight;
	}

	private static void clearFrame() {
		contactEnergy = 0.0;
		contactSpeed = 0.0;
		contactX = 0.0;
		contactY = 0.0;
		contactZ = 0.0;
		contactWeight = 0.0;
	}

	/**
	 * Saturates toward 1: an energy of 3.2 gives about 0.63.
	 */
	private static double normalized(double energy, double scale) {
		if (energy <= 0.0) {
			return 0.0;
		}
		return Mth.clamp(1.0 - Math.exp(-energy / scale), 0.0, 1.0);
	}

	private static double average(double weightedValue, double weight, double fallback) {
		return weight <= 0.000001 ? fallback : weightedValue / weight;
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}
}

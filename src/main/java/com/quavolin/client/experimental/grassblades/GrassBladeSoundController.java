/*
 * Mixes grass-blade contacts reported between ticks into one looping sound submitted to
 * SurfaceMovementSoundMixer. recordContact accumulates speed- and intensity-weighted sums. tick
 * turns them into an enveloped volume, a speed-raised pitch and a centroid position, submits
 * these, and clears the sums so each tick stands alone. The static state resets when the player or
 * level is missing or when the level object changes.
 */
package com.quavolin.client.experimental.grassblades;

import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.sound.SurfaceMovementSoundMixer;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

final class GrassBladeSoundController {
	/**
	 * Per-tick sums; x, y, z and speed are stored multiplied by weight and divided back by
	 * contactWeight in tick.
	 */
	private static double contactEnergy;
	private static double contactSpeed;
	private static double contactX;
	private static double contactY;
	private static double contactZ;
	private static double contactWeight;
	/**
	 * Loudness from 0 to 1 that persists between ticks and is shaped by attack and release rates.
	 */
	private static double envelope;
	private static double lastX;
	private static double lastY;
	private static double lastZ;
	private static boolean hasLastPosition;
	private static int lastLevelIdentity;

	private GrassBladeSoundController() {
	}

	static void tick(Minecraft minecraft) {
		// With no client, level or player, everything resets, including the envelope, so the sound
		// stops at once.
		if (minecraft == null || minecraft.level == null || minecraft.player == null) {
			clearFrame();
			envelope = 0.0;
			hasLastPosition = false;
			lastLevelIdentity = 0;
			return;
		}

		int levelIdentity = System.identityHashCode(minecraft.level);
		if (levelIdentity != lastLevelIdentity) {
			clearFrame();
			envelope = 0.0;
			hasLastPosition = false;
			lastLevelIdentity = levelIdentity;
		}

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null || !ShineMasterToggle.enabled() || !config.enabled
				|| !config.grassBladesEnabled || !config.grassBladesSoundsEnabled) {
			clearFrame();
			// Disabled features get no submit, and the envelope keeps 65% per tick.
			envelope *= 0.65;
			return;
		}

		final double volume = clamp(config.grassBladesSoundVolume, 0.0, 3.0);
		final double fadeSpeed = clamp(config.grassBladesSoundFadeSpeed, 0.05, 1.0);

		if (volume <= 0.0) {
			clearFrame();
			// Muted volume decays by the fade rate; fadeSpeed 0.2 keeps 80% per tick.
			envelope *= 1.0 - fadeSpeed;
			return;
		}

		final double minSpeed = clamp(config.grassBladesSoundMinSpeed, 0.0, 0.30);

		// Example: two contacts of intensity 1 at speed 0.05 weigh 0.825 each, giving energy 1.65
		// and mean speed 0.05; frameLevel = 1 - e^(-1.65/3.2) ≈ 0.40.
		final double averageSpeed = contactWeight <= 0.000001 ? 0.0 : contactSpeed / contactWeight;
		final double frameLevel = contactWeight <= 0.000001 || averageSpeed < minSpeed ? 0.0
			: normalized(contactEnergy, 3.20);
		final double speedGain = averageSpeed <= minSpeed ? 0.0
			: Mth.clamp(0.35 + (averageSpeed - minSpeed) * 7.5, 0.0, 1.25);
		final double targetLevel = Mth.clamp(frameLevel * speedGain, 0.0, 1.0);
		// Attack is fixed at 0.48 per tick, while release follows the configured fadeSpeed.
		final double response = targetLevel > envelope ? 0.48 : fadeSpeed;
		envelope += (targetLevel - envelope) * response;

		// Those two contacts at x = 10 and x = 12 place the sound at x = 11. Ticks without
		// contacts reuse the last centroid, or the player's position before any contact.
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
		final float basePitch = (float) clamp(config.grassBladesSoundPitch, 0.5, 1.75);
		final float actualPitch = (float) clamp(basePitch + envelope * 0.08 + averageSpeed * 0.20, 0.5, 1.75);
		// The rustle layer scales the final volume by the leaf-litter gain, clamped from 0 to 3.
		final double variationRustleVolume = actualVolume * Mth.clamp(config.leafLitterLoopVariationRustleGain, 0.0, 3.0);
		SurfaceMovementSoundMixer.submit(
			SurfaceMovementSoundMixer.Source.GRASS_BLADES,
			actualVolume, 0.0, variationRustleVolume, actualPitch, Mth.clamp(actualPitch + 0.03F, 0.5F, 1.75F),
			listenerX, listenerY, listenerZ,
			listenerX, listenerY, listenerZ,
			listenerX, listenerY, listenerZ,
			fadeSpeed, config.surfaceMovementVariationGrassBladesEnabled);

		clearFrame();
	}

	static void recordContact(double x, double y, double z, double intensity, double playerSpeed) {
		if (playerSpeed <= 0.002) {
			return;
		}

		// Higher speed makes a contact weigh more; weight is capped at 3.5, and slow or
		// zero-weight contacts are dropped.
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

	private static double normalized(double energy, double scale) {
		// 1 - e^(-energy/3.2) makes added contacts give diminishing returns below 1.
		return energy <= 0.0 ? 0.0 : Mth.clamp(1.0 - Math.exp(-energy / scale), 0.0, 1.0);
	}

	private static double average(double weightedValue, double weight, double fallback) {
		return weight <= 0.000001 ? fallback : weightedValue / weight;
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}
}

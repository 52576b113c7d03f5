/*
 * Eases the fog colour toward each frame's target with a time-based exponential filter, keeping
 * separate static state for the surface and for an underwater camera. smooth is the only entry
 * point: a camera in water goes to underwaterFogColor, which may swap the target for a biome
 * profile's underwater colour, while a camera in no fluid uses the surface path when the config
 * enables it. Each path clears the other's state, so returning to a mode snaps to the target
 * instead of easing from an old colour. A system property can switch smoothing off, and the enable
 * property overrides it.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector4f;

public final class SkyFogColorSmoother {
	private static final String DISABLE_PROPERTY = "shine.disableFogColorSmoother";
	private static final String ENABLE_PROPERTY = "shine.enableFogColorSmoother";
	/**
	 * Fixed time constant for the underwater easing; a 0.42 s frame gap moves the colour about 63%
	 * of the way to the target.
	 */
	private static final float UNDERWATER_TRANSITION_SECONDS = 0.42F;

	/**
	 * The level the surface colour belongs to; when a different level arrives the state is reset
	 * so the colour snaps instead of easing across worlds.
	 */
	private static ClientLevel colorWorld;
	private static boolean hasSmoothColor;
	private static float colorR;
	private static float colorG;
	private static float colorB;
	private static long colorLastNanos;
	private static ClientLevel underwaterColorWorld;
	private static boolean hasSmoothUnderwaterColor;
	private static float underwaterColorR;
	private static float underwaterColorG;
	private static float underwaterColorB;
	private static long underwaterColorLastNanos;

	private SkyFogColorSmoother() {
	}

	public static Vector4f smooth(Vector4f original, ClientLevel level, Camera camera) {
		if (diagnosticDisabled()) {
			resetAll();
			return original;
		}
		if (original == null) {
			resetAll();
			return null;
		}

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		// Water is checked before the config, so underwater easing runs even when the config is
		// missing or disabled; the target is then the incoming colour.
		if (level != null && camera != null && camera.getFluidInCamera() == FogType.WATER) {
			resetSurface();
			return underwaterFogColor(original, config, level, camera);
		}
		// Clearing the underwater state here means the next submersion starts from its own target.
		resetUnderwater();
		if (config == null
				|| !config.enabled
				|| (!config.skyEnabled && !config.biomeFogEnabled && !config.gradientEnabled)
				|| level == null
				|| camera == null
				|| camera.getFluidInCamera() != FogType.NONE) {
			resetSurface();
			return original;
		}

		if (colorWorld != level) {
			resetSurface();
			colorWorld = level;
		}

		float targetR = WorldSkyRules.clamp(original.x(), 0.0F, 1.0F);
		float targetG = WorldSkyRules.clamp(original.y(), 0.0F, 1.0F);
		float targetB = WorldSkyRules.clamp(original.z(), 0.0F, 1.0F);
		long now = System.nanoTime();
		// The first frame after a reset takes the target directly, since there is no earlier
		// colour to ease from.
		if (!hasSmoothColor) {
			colorR = targetR;
			colorG = targetG;
			colorB = targetB;
			colorLastNanos = now;
			hasSmoothColor = true;
		} else {
			// The frame gap is clamped to 0 to 0.5 s, so after a 3 s stall the colour moves only
			// as far as a 0.5 s step, and a backwards clock cannot move it.
			float dt = Math.max(0.0F, Math.min(0.5F, (now - colorLastNanos) / 1_000_000_000.0F));
			colorLastNanos = now;
			// Example: tau 0.5 s and a 16 ms frame give alpha = 1 - exp(-0.032), about 0.031, so
			// each channel moves about 3% toward the target.
			float tau = Mth.clamp((float) config.skyDirectionalFadeSeconds, 0.05F, 5.0F);
			float alpha = expAlpha(dt, tau);
			colorR = Mth.lerp(alpha, colorR, targetR);
			colorG = Mth.lerp(alpha, colorG, targetG);
			colorB = Mth.lerp(alpha, colorB, targetB);
		}
		return new Vector4f(colorR, colorG, colorB, original.w());
	}

	private static Vector4f underwaterFogColor(Vector4f original, ExperimentalConfig config, ClientLevel level, Camera camera) {
		float targetR = WorldSkyRules.clamp(original.x(), 0.0F, 1.0F);
		float targetG = WorldSkyRules.clamp(original.y(), 0.0F, 1.0F);
		float targetB = WorldSkyRules.clamp(original.z(), 0.0F, 1.0F);
		// A resolved profile with underwater colour on replaces the incoming target; otherwise the
		// incoming colour is still eased.
		if (config != null && config.biomeColorsEnabled) {
			BlockPos cameraPos = BlockPos.containing(camera.position());
			ExperimentalConfig.BiomeColorProfile profile = ExperimentalBiomeColorResolver.resolveProfile(config, level, cameraPos);
			if (profile != null) {
				profile = profile.sanitized();
				if (profile.underwaterEnabled) {
					// The mask drops the top byte; for example 0x3366CC gives R 0x33/255 = 0.2, G
					// 0x66/255 = 0.4, B 0xCC/255 = 0.8.
					int color = profile.underwaterColor & 0xFFFFFF;
					targetR = ((color >> 16) & 0xFF) / 255.0F;
					targetG = ((color >> 8) & 0xFF) / 255.0F;
					targetB = (color & 0xFF) / 255.0F;
				}
			}
		}

		long now = System.nanoTime();
		if (!hasSmoothUnderwaterColor || underwaterColorWorld != level) {
			underwaterColorWorld = level;
			underwaterColorR = targetR;
			underwaterColorG = targetG;
			underwaterColorB = targetB;
			underwaterColorLastNanos = now;
			hasSmoothUnderwaterColor = true;
		} else {
			float dt = Math.max(0.0F, Math.min(0.5F, (now - underwaterColorLastNanos) / 1_000_000_000.0F));
			underwaterColorLastNanos = now;
			float alpha = expAlpha(dt, UNDERWATER_TRANSITION_SECONDS);
			underwaterColorR = Mth.lerp(alpha, underwaterColorR, targetR);
			underwaterColorG = Mth.lerp(alpha, underwaterColorG, targetG);
			underwaterColorB = Mth.lerp(alpha, underwaterColorB, targetB);
		}
		return new Vector4f(underwaterColorR, underwaterColorG, underwaterColorB, original.w());
	}

	/**
	 * Turns elapsed time into a lerp factor that does not depend on frame rate; a non-positive tau
	 * returns 1, which snaps to the target.
	 */
	private static float expAlpha(float dtSeconds, float tauSeconds) {
		return tauSeconds <= 0.0F ? 1.0F : (float) (1.0 - Math.exp(-dtSeconds / tauSeconds));
	}

	private static boolean diagnosticDisabled() {
		// Boolean.getBoolean is true only when the property is the string "true", and that wins
		// over the disable property.
		if (Boolean.getBoolean(ENABLE_PROPERTY)) {
			return false;
		}
		return Boolean.parseBoolean(System.getProperty(DISABLE_PROPERTY, "false"));
	}

	private static void resetAll() {
		resetSurface();
		resetUnderwater();
	}

	private static void resetSurface() {
		hasSmoothColor = false;
		colorWorld = null;
	}

	private static void resetUnderwater() {
		hasSmoothUnderwaterColor = false;
		underwaterColorWorld = null;
	}
}

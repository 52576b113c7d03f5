// Stand-in for Minecraft's net.minecraft.util.Mth (not served): only the members this mod uses.
package net.minecraft.util;

/** Math helpers with the real results. */
public final class Mth {
	public static final float PI = (float) Math.PI;
	public static final float HALF_PI = (float) (Math.PI / 2.0);
	public static final float TWO_PI = (float) (Math.PI * 2.0);
	public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

	private Mth() {
	}

	/**
	 * Gives Math.sin exactly, whereas Minecraft's Mth.sin reads a precomputed lookup table, so its
	 * values can differ slightly from these.
	 */
	public static float sin(double value) {
		return (float) Math.sin(value);
	}

	/**
	 * Exact like sin above, whereas Minecraft's Mth.cos reads the same lookup table.
	 */
	public static float cos(double value) {
		return (float) Math.cos(value);
	}

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}

	public static int floor(float value) {
		return (int) Math.floor(value);
	}

	public static int floor(double value) {
		return (int) Math.floor(value);
	}

	public static long lfloor(double value) {
		return (long) Math.floor(value);
	}

	public static int ceil(float value) {
		return (int) Math.ceil(value);
	}

	public static int ceil(double value) {
		return (int) Math.ceil(value);
	}

	public static int abs(int value) {
		return Math.abs(value);
	}

	public static float abs(float value) {
		return Math.abs(value);
	}

	public static int clamp(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	public static long clamp(long value, long min, long max) {
		return Math.min(Math.max(value, min), max);
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : Math.min(value, max);
	}

	public static double clamp(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}

	public static float lerp(float delta, float start, float end) {
		return start + delta * (end - start);
	}

	public static double lerp(double delta, double start, double end) {
		return start + delta * (end - start);
	}

	public static int lerpInt(float delta, int start, int end) {
		return start + floor(delta * (end - start));
	}

	public static float wrapDegrees(float degrees) {
		float wrapped = degrees % 360.0F;
		if (wrapped >= 180.0F) {
			wrapped -= 360.0F;
		}
		if (wrapped < -180.0F) {
			wrapped += 360.0F;
		}
		return wrapped;
	}

	public static double wrapDegrees(double degrees) {
		double wrapped = degrees % 360.0;
		if (wrapped >= 180.0) {
			wrapped -= 360.0;
		}
		if (wrapped < -180.0) {
			wrapped += 360.0;
		}
		return wrapped;
	}

	public static float rotLerp(float delta, float start, float end) {
		return start + delta * wrapDegrees(end - start);
	}

	public static double frac(double value) {
		return value - lfloor(value);
	}

	public static float frac(float value) {
		return value - floor(value);
	}

	public static double lengthSquared(double x, double y, double z) {
		return x * x + y * y + z * z;
	}

	public static double length(double x, double y, double z) {
		return Math.sqrt(lengthSquared(x, y, z));
	}

	public static int square(int value) {
		return value * value;
	}

	public static float square(float value) {
		return value * value;
	}

	public static double square(double value) {
		return value * value;
	}

	public static double smoothstep(double value) {
		return value * value * value * (value * (value * 6.0 - 15.0) + 10.0);
	}

	public static boolean equal(float a, float b) {
		return Math.abs(b - a) < 1.0E-5F;
	}

	public static boolean equal(double a, double b) {
		return Math.abs(b - a) < 1.0E-5F;
	}

	public static double inverseLerp(double value, double start, double end) {
		return (value - start) / (end - start);
	}

	public static float inverseLerp(float value, float start, float end) {
		return (value - start) / (end - start);
	}

	public static double map(double value, double fromMin, double fromMax, double toMin, double toMax) {
		return lerp(inverseLerp(value, fromMin, fromMax), toMin, toMax);
	}

	public static float map(float value, float fromMin, float fromMax, float toMin, float toMax) {
		return lerp(inverseLerp(value, fromMin, fromMax), toMin, toMax);
	}

	/**
	 * Gives Math.atan2 exactly, whereas Minecraft's Mth.atan2 is a faster approximation built on
	 * lookup tables.
	 */
	public static double atan2(double y, double x) {
		return Math.atan2(y, x);
	}

	/**
	 * AWT rounds each channel to the nearest step, whereas Minecraft's own conversion truncates,
	 * so a channel can come out one higher here.
	 */
	public static int hsvToRgb(float hue, float saturation, float value) {
		return java.awt.Color.HSBtoRGB(hue, saturation, value) & 0xFFFFFF;
	}

	public static long getSeed(int x, int y, int z) {
		long seed = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
		seed = seed * seed * 42317861L + seed * 11L;
		return seed >> 16;
	}
}

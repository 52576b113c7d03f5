// Stand-in for Minecraft's net.minecraft.util.ARGB (not served): only the members this mod uses.
package net.minecraft.util;

/** Packed 0xAARRGGBB colour helpers. */
public final class ARGB {
	private ARGB() {
	}

	public static int alpha(int color) {
		return color >>> 24;
	}

	public static int red(int color) {
		return color >> 16 & 0xFF;
	}

	public static int green(int color) {
		return color >> 8 & 0xFF;
	}

	public static int blue(int color) {
		return color & 0xFF;
	}

	public static int color(int alpha, int red, int green, int blue) {
		return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
	}

	public static int color(int red, int green, int blue) {
		return color(255, red, green, blue);
	}

	/** Replaces the alpha of an RGB value. */
	public static int color(int alpha, int rgb) {
		return (alpha & 0xFF) << 24 | rgb & 0xFFFFFF;
	}

	public static int as8BitChannel(float value) {
		return Mth.floor(value * 255.0F);
	}

	public static int colorFromFloat(float alpha, float red, float green, float blue) {
		return color(as8BitChannel(alpha), as8BitChannel(red), as8BitChannel(green), as8BitChannel(blue));
	}

	public static int opaque(int color) {
		return color | 0xFF000000;
	}

	public static int multiply(int first, int second) {
		return color(alpha(first) * alpha(second) / 255, red(first) * red(second) / 255,
			green(first) * green(second) / 255, blue(first) * blue(second) / 255);
	}

	public static int lerp(float delta, int from, int to) {
		return color(Mth.lerpInt(delta, alpha(from), alpha(to)), Mth.lerpInt(delta, red(from), red(to)),
			Mth.lerpInt(delta, green(from), green(to)), Mth.lerpInt(delta, blue(from), blue(to)));
	}
}

// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage (not served): only the members this mod uses.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** An RGBA image held in a Java int array (ABGR packed, as Minecraft stores it). */
public class NativeImage implements AutoCloseable {
	private final Format format;
	private final int width;
	private final int height;
	private int[] pixels;

	public NativeImage(int width, int height, boolean zero) {
		this(Format.RGBA, width, height, zero);
	}

	public NativeImage(Format format, int width, int height, boolean zero) {
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
		}
		this.format = format;
		this.width = width;
		this.height = height;
		// The zero flag is ignored, because a Java array always starts filled with zeros, whereas
		// Minecraft leaves the native memory uncleared when the flag is false; the format is kept,
		// but each pixel still takes one int whatever its component count.
		this.pixels = new int[width * height];
	}

	/** Reads a PNG (or any format ImageIO knows). */
	public static NativeImage read(InputStream input) throws IOException {
		BufferedImage image = ImageIO.read(input);
		if (image == null) {
			throw new IOException("Could not load image");
		}
		NativeImage result = new NativeImage(image.getWidth(), image.getHeight(), false);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				result.setPixel(x, y, image.getRGB(x, y));
			}
		}
		return result;
	}

	public Format format() {
		return this.format;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	private void check(int x, int y) {
		if (this.pixels == null) {
			throw new IllegalStateException("Image is not allocated.");
		}
		if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
			throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + this.width + ", " + this.height + ")");
		}
	}

	/** ARGB pixel. */
	public int getPixel(int x, int y) {
		this.check(x, y);
		return this.pixels[x + y * this.width];
	}

	/** ARGB pixel. */
	public void setPixel(int x, int y, int argb) {
		this.check(x, y);
		this.pixels[x + y * this.width] = argb;
	}

	public void copyRect(NativeImage target, int sourceX, int sourceY, int targetX, int targetY, int width, int height,
			boolean flipX, boolean flipY) {
		for (int dy = 0; dy < height; dy++) {
			for (int dx = 0; dx < width; dx++) {
				int sx = flipX ? width - 1 - dx : dx;
				int sy = flipY ? height - 1 - dy : dy;
				target.setPixel(targetX + dx, targetY + dy, this.getPixel(sourceX + sx, sourceY + sy));
			}
		}
	}

	public int[] getPixels() {
		return this.pixels.clone();
	}

	@Override
	public void close() {
		this.pixels = null;
	}

	public enum Format {
		RGBA(4),
		RGB(3),
		LUMINANCE_ALPHA(2),
		LUMINANCE(1);

		private final int components;

		Format(int components) {
			this.components = components;
		}

		public int components() {
			return this.components;
		}
	}
}

// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture (not served): only the members this mod uses.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

/** A texture made from an image the mod fills; {@link #upload()} counts uploads (no GPU). */
public class DynamicTexture extends AbstractTexture {
	private final String label;
	private NativeImage pixels;
	private int uploads;

	public DynamicTexture(Supplier<String> label, NativeImage pixels) {
		this.label = label.get();
		this.pixels = pixels;
		this.createTexture(this.label, pixels.getWidth(), pixels.getHeight(), 1);
		this.upload();
	}

	public DynamicTexture(Supplier<String> label, int width, int height, boolean zero) {
		this(label, new NativeImage(width, height, zero));
	}

	public String label() {
		return this.label;
	}

	public void upload() {
		if (this.pixels == null) {
			throw new IllegalStateException("Trying to upload disposed texture " + this.label);
		}
		this.uploads++;
	}

	public NativeImage getPixels() {
		return this.pixels;
	}

	public void setPixels(NativeImage pixels) {
		if (this.pixels != null) {
			this.pixels.close();
		}
		this.pixels = pixels;
	}

	@Override
	public void close() {
		if (this.pixels != null) {
			this.pixels.close();
			this.pixels = null;
		}
		super.close();
	}
}

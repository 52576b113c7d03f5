// Stand-in for Minecraft's net.minecraft.client.renderer.texture.SpriteContents (not served): only the members this mod uses.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;

/** The pixels of one sprite: frames of frameSize stacked in its image. */
public class SpriteContents implements AutoCloseable {
	private final Identifier name;
	private final int width;
	private final int height;
	private final NativeImage originalImage;

	public SpriteContents(Identifier name, FrameSize frameSize, NativeImage image) {
		this.name = name;
		this.width = frameSize.width();
		this.height = frameSize.height();
		this.originalImage = image;
	}

	public Identifier name() {
		return this.name;
	}

	public int width() {
		return this.width;
	}

	public int height() {
		return this.height;
	}

	private int framesPerRow() {
		return Math.max(1, this.originalImage.getWidth() / this.width);
	}

	private int frameCount() {
		return this.framesPerRow() * Math.max(1, this.originalImage.getHeight() / this.height);
	}

	/** The frames of the image, in order. */
	public IntList getUniqueFrames() {
		// This stub lists every frame cell the image holds; vanilla takes the unique frames from
		// the sprite's animation, and a sprite without animation gives just one.
		IntList frames = new IntArrayList();
		for (int i = 0; i < this.frameCount(); i++) {
			frames.add(i);
		}
		return frames;
	}

	public boolean isTransparent(int frame, int x, int y) {
		int frameX = frame % this.framesPerRow() * this.width;
		int frameY = frame / this.framesPerRow() * this.height;
		return (this.originalImage.getPixel(frameX + x, frameY + y) >>> 24) == 0;
	}

	@Override
	public void close() {
		this.originalImage.close();
	}

	@Override
	public String toString() {
		return "SpriteContents{name=" + this.name + ", frameCount=" + this.frameCount() + ", height=" + this.height + ", width=" + this.width + "}";
	}
}

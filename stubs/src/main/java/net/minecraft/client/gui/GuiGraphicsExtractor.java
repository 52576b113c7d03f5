// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor (not served): only the members this mod uses.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2fStack;

/**
 * The GUI draw context. Draws are inert: nothing is rendered. It keeps its pose stack and scissor stack,
 * counts the draws, and lists the plain text it was asked to draw (so a host can see what a screen shows).
 */
public class GuiGraphicsExtractor {
	private final int guiWidth;
	private final int guiHeight;
	private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
	private final Deque<int[]> scissors = new ArrayDeque<>();
	private final List<String> drawnText = new ArrayList<>();
	private final List<DrawnText> drawnTextAt = new ArrayList<>();
	private int drawCount;

	public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
		this.guiWidth = guiWidth;
		this.guiHeight = guiHeight;
	}

	public int guiWidth() {
		return guiWidth;
	}

	public int guiHeight() {
		return guiHeight;
	}

	public Matrix3x2fStack pose() {
		return pose;
	}

	/** Number of draw calls made so far. */
	public int drawCount() {
		return drawCount;
	}

	/** The strings passed to the text draws so far, in order. */
	public List<String> drawnText() {
		return drawnText;
	}

	/** The text draws so far with where they land on the GUI (the pose applied), in order. */
	public List<DrawnText> drawnTextAt() {
		return drawnTextAt;
	}

	/** One text draw: the string and its top-left corner in GUI coordinates. */
	public record DrawnText(String text, float x, float y) {
	}

	public void fill(int x0, int y0, int x1, int y1, int color) {
		drawCount++;
	}

	public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
		drawCount++;
	}

	public void enableScissor(int x0, int y0, int x1, int y1) {
		scissors.push(new int[] {x0, y0, x1, y1});
	}

	public void disableScissor() {
		if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
		scissors.pop();
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
		drawCount++;
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
		drawCount++;
	}

	public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height) {
		drawCount++;
	}

	public void text(Font font, String text, int x, int y, int color) {
		text(font, text, x, y, color, true);
	}

	public void text(Font font, String text, int x, int y, int color, boolean shadow) {
		drawCount++;
		if (text != null) {
			drawnText.add(text);
			org.joml.Vector2f at = pose.transformPosition(x, y, new org.joml.Vector2f());
			drawnTextAt.add(new DrawnText(text, at.x, at.y));
		}
	}

	public void text(Font font, Component text, int x, int y, int color) {
		text(font, text, x, y, color, true);
	}

	public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
		text(font, text == null ? null : text.getString(), x, y, color, shadow);
	}

	public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
		text(font, text, x, y, color, true);
	}

	public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
		text(font, Font.plainText(text), x, y, color, shadow);
	}

	public void centeredText(Font font, String text, int centerX, int y, int color) {
		text(font, text, centerX - font.width(text) / 2, y, color, true);
	}

	public void centeredText(Font font, Component text, int centerX, int y, int color) {
		text(font, text, centerX - font.width(text) / 2, y, color, true);
	}

	public void centeredText(Font font, FormattedCharSequence text, int centerX, int y, int color) {
		text(font, text, centerX - font.width(text) / 2, y, color, true);
	}
}

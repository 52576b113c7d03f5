// Stand-in for Minecraft's net.minecraft.core.particles.ColorParticleOption (not served): only the members this mod uses.
package net.minecraft.core.particles;

/** Particle options carrying an ARGB colour (used by tinted leaves). */
public class ColorParticleOption implements ParticleOptions {
	private final ParticleType<ColorParticleOption> type;
	private final int color;

	private ColorParticleOption(ParticleType<ColorParticleOption> type, int color) {
		this.type = type;
		this.color = color;
	}

	public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) {
		return new ColorParticleOption(type, argb);
	}

	public static ColorParticleOption create(ParticleType<ColorParticleOption> type, float red, float green, float blue) {
		int r = Math.round(Math.clamp(red, 0.0F, 1.0F) * 255.0F);
		int g = Math.round(Math.clamp(green, 0.0F, 1.0F) * 255.0F);
		int b = Math.round(Math.clamp(blue, 0.0F, 1.0F) * 255.0F);
		return new ColorParticleOption(type, 0xFF000000 | r << 16 | g << 8 | b);
	}

	@Override
	public ParticleType<ColorParticleOption> getType() {
		return this.type;
	}

	public float getRed() {
		return (this.color >> 16 & 0xFF) / 255.0F;
	}

	public float getGreen() {
		return (this.color >> 8 & 0xFF) / 255.0F;
	}

	public float getBlue() {
		return (this.color & 0xFF) / 255.0F;
	}

	public float getAlpha() {
		return (this.color >>> 24) / 255.0F;
	}
}

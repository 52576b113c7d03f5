// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome (not served): only the members this mod uses.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/**
 * Climate and colours of a biome as plain fields (defaults are plains-like). Precipitation is
 * snow where the temperature is below 0.15, else rain, when the biome has precipitation.
 */
public class Biome {
	public boolean hasPrecipitation = true;
	public float baseTemperature = 0.8F;
	public float downfall = 0.4F;
	public int waterColor = 0x3F76E4;
	public int fogColor = 0xC0D8FF;
	public int skyColor = 0x78A7FF;
	public int grassColor = 0x91BD59;
	public int foliageColor = 0x77AB2F;
	public int dryFoliageColor = 0x8C8C49;

	public Biome() {
	}

	public Biome(boolean hasPrecipitation, float baseTemperature, float downfall) {
		this.hasPrecipitation = hasPrecipitation;
		this.baseTemperature = baseTemperature;
		this.downfall = downfall;
	}

	public boolean hasPrecipitation() {
		return this.hasPrecipitation;
	}

	public float getBaseTemperature() {
		return this.baseTemperature;
	}

	public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
		return getTemperature(pos, seaLevel) < 0.15F;
	}

	/** Base temperature, cooling by 0.00125 per block above sea level + 17 (as height cools). */
	public float getTemperature(BlockPos pos, int seaLevel) {
		int above = pos.getY() - (seaLevel + 17);
		return above > 0 ? this.baseTemperature - above * 0.05F / 40.0F : this.baseTemperature;
	}

	public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
		if (!hasPrecipitation()) {
			return Precipitation.NONE;
		}
		return coldEnoughToSnow(pos, seaLevel) ? Precipitation.SNOW : Precipitation.RAIN;
	}

	public int getWaterColor() {
		return this.waterColor;
	}

	public int getGrassColor(double x, double z) {
		return this.grassColor;
	}

	public int getFoliageColor() {
		return this.foliageColor;
	}

	public int getDryFoliageColor() {
		return this.dryFoliageColor;
	}

	/** Rain, snow or nothing. */
	public enum Precipitation {
		NONE,
		RAIN,
		SNOW
	}
}

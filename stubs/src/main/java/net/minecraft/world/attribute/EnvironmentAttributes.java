// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributes (not served): only the members this mod uses.
package net.minecraft.world.attribute;

import net.minecraft.world.level.MoonPhase;

/** The environment attributes the mod reads or layers (defaults are overworld daytime values). */
public final class EnvironmentAttributes {
	public static final EnvironmentAttribute<Integer> FOG_COLOR = new EnvironmentAttribute<>("visual/fog_color", 0xFFC0D8FF);
	public static final EnvironmentAttribute<Float> FOG_START_DISTANCE = new EnvironmentAttribute<>("visual/fog_start_distance", 0.0F);
	public static final EnvironmentAttribute<Float> FOG_END_DISTANCE = new EnvironmentAttribute<>("visual/fog_end_distance", 1024.0F);
	public static final EnvironmentAttribute<Float> WATER_FOG_START_DISTANCE = new EnvironmentAttribute<>("visual/water_fog_start_distance", -8.0F);
	public static final EnvironmentAttribute<Float> WATER_FOG_END_DISTANCE = new EnvironmentAttribute<>("visual/water_fog_end_distance", 96.0F);
	public static final EnvironmentAttribute<Integer> SKY_COLOR = new EnvironmentAttribute<>("visual/sky_color", 0xFF78A7FF);
	public static final EnvironmentAttribute<Integer> SUNRISE_SUNSET_COLOR = new EnvironmentAttribute<>("visual/sunrise_sunset_color", 0);
	public static final EnvironmentAttribute<Integer> CLOUD_COLOR = new EnvironmentAttribute<>("visual/cloud_color", 0xCCFFFFFF);
	public static final EnvironmentAttribute<Float> CLOUD_HEIGHT = new EnvironmentAttribute<>("visual/cloud_height", 192.33F);
	public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>("visual/sun_angle", 0.0F);
	public static final EnvironmentAttribute<Float> MOON_ANGLE = new EnvironmentAttribute<>("visual/moon_angle", 180.0F);
	public static final EnvironmentAttribute<Float> STAR_BRIGHTNESS = new EnvironmentAttribute<>("visual/star_brightness", 0.0F);
	public static final EnvironmentAttribute<MoonPhase> MOON_PHASE = new EnvironmentAttribute<>("visual/moon_phase", MoonPhase.FULL_MOON);

	private EnvironmentAttributes() {
	}
}

// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent (not served): only the members this mod uses.
package net.minecraft.sounds;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * A sound id plus, for fixed-range events, the distance it carries. Variable-range events carry
 * 16 blocks per unit of volume (at least 16).
 */
public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
	private static final float DEFAULT_RANGE = 16.0F;

	public static SoundEvent createVariableRangeEvent(Identifier location) {
		return new SoundEvent(location, Optional.empty());
	}

	public static SoundEvent createFixedRangeEvent(Identifier location, float range) {
		return new SoundEvent(location, Optional.of(range));
	}
}

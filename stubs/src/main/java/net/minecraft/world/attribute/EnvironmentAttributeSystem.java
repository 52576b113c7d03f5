// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeSystem (not served): only the members this mod uses.
package net.minecraft.world.attribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Attribute values: each attribute's default passed through its layers in the order they were added. */
public final class EnvironmentAttributeSystem {
	private final Map<EnvironmentAttribute<?>, List<EnvironmentAttributeLayer.Positional<?>>> layers;

	private EnvironmentAttributeSystem(Map<EnvironmentAttribute<?>, List<EnvironmentAttributeLayer.Positional<?>>> layers) {
		this.layers = layers;
	}

	public static Builder builder() {
		return new Builder();
	}

	@SuppressWarnings("unchecked")
	public <V> V getValue(EnvironmentAttribute<V> attribute, Vec3 pos) {
		V value = attribute.defaultValue();
		for (EnvironmentAttributeLayer.Positional<?> layer : this.layers.getOrDefault(attribute, List.of())) {
			// Every layer gets the NONE weights, so nothing is blended across the sampled area,
			// whereas Minecraft passes weights gathered from the surrounding biomes.
			value = ((EnvironmentAttributeLayer.Positional<V>) layer).applyPositional(value, pos, SpatialAttributeInterpolator.NONE);
		}
		return value;
	}

	/** Collects layers per attribute. */
	public static final class Builder {
		private final Map<EnvironmentAttribute<?>, List<EnvironmentAttributeLayer.Positional<?>>> layers = new LinkedHashMap<>();

		public <V> Builder addPositionalLayer(EnvironmentAttribute<V> attribute, EnvironmentAttributeLayer.Positional<V> layer) {
			this.layers.computeIfAbsent(attribute, ignored -> new ArrayList<>()).add(layer);
			return this;
		}

		public EnvironmentAttributeSystem build() {
			Map<EnvironmentAttribute<?>, List<EnvironmentAttributeLayer.Positional<?>>> copy = new LinkedHashMap<>();
			this.layers.forEach((attribute, list) -> copy.put(attribute, List.copyOf(list)));
			return new EnvironmentAttributeSystem(copy);
		}
	}
}

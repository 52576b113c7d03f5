package com.quavolin.example.caller;

import com.quavolin.api.v2.ShineColoredLight;
import com.quavolin.api.v2.ShineCompatEntrypoint;
import com.quavolin.api.v2.ShineCompatRegistrar;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.api.v2.ShineSelector;
import com.quavolin.api.v2.ShineWeatherState;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.core.Holder;

/**
 * A tiny mod that uses the mod's API the way another mod would. Its own fabric.mod.json
 * (example/mods/shine_example_caller) lists this class under the {@code shine:compat} entrypoint,
 * and Shine calls {@link #register} once when it starts. It draws its own spores and spore storms
 * over mushroom fields, so there Shine's fireflies stand down and the storm's rain and wind reach
 * Shine's weather; glow lichen gets a colored light.
 */
public final class ExampleShinePlugin implements ShineCompatEntrypoint {
	public static final String SPORE_BIOME = "minecraft:mushroom_fields";

	@Override
	public void register(ShineCompatRegistrar registrar) {
		ShineSelector sporeBiome = ShineSelector.builder().biomes(List.of(SPORE_BIOME)).build();
		registrar.suppress("spores_replace_fireflies", ShineFeatures.FIREFLIES, sporeBiome, () -> true,
			"Example Caller draws its own spores in mushroom fields");
		registrar.registerColoredLight("glow_lichen", ShineSelector.builder().blocks(List.of("minecraft:glow_lichen")).build(),
			new ShineColoredLight(0x4FE0C0, 6.0F, 0.8F));
		registrar.registerWeatherProvider("spore_storm", 10, ExampleShinePlugin::sampleWeather);
	}

	/** Sampled by Shine once per client tick: a spore storm while the player stands in mushroom fields, else clear. */
	static ShineWeatherState sampleWeather() {
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.level == null || client.player == null) {
			return null;
		}
		Holder<Biome> biome = client.level.getBiome(client.player.blockPosition());
		boolean storm = biome.unwrapKey().map(key -> key.identifier().toString()).orElse("").equals(SPORE_BIOME);
		return storm ? new ShineWeatherState("spore_storm", 0.7F, 0.0F, 0.4F) : new ShineWeatherState("clear", 0.0F, 0.0F, 0.0F);
	}
}

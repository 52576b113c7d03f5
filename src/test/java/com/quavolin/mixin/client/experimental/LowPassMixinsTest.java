package com.quavolin.mixin.client.experimental;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.audio.Channel;
import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.weather.LightRainController;
import com.quavolin.example.ExampleHost;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SoundEngineLowPassMixin's own code hands a low-pass amount to the channel of a playing sound; the
 * light-rain loop reaches it through SoundManagerAccessor (the stand-in engine runs the mixin's code,
 * as the applied mixin would). The channels here record what they are handed.
 */
class LowPassMixinsTest {
	@TempDir
	static Path gameDir;

	@Test
	void theMixinHandsTheAmountOnlyToAPlayingSoundsChannel() throws Exception {
		SoundEngineLowPassMixin engine = new SoundEngineLowPassMixin() {};
		Map<SoundInstance, ChannelAccess.ChannelHandle> channels = new HashMap<>();
		Field shadow = SoundEngineLowPassMixin.class.getDeclaredField("instanceToChannel");
		shadow.setAccessible(true);
		shadow.set(engine, channels);
		SoundInstance playing = SimpleSoundInstance.forUI(BloomMod.WEATHER_LIGHT_RAIN_SOUND, 1.0F);
		RecordingChannel channel = new RecordingChannel();
		channels.put(playing, new ChannelAccess.ChannelHandle(channel));

		engine.shine$setLowPass(playing, 0.7F);
		engine.shine$setLowPass(SimpleSoundInstance.forUI(BloomMod.WEATHER_LIGHT_RAIN_SOUND, 1.0F), 0.3F);
		engine.shine$setLowPass(null, 0.3F);
		assertEquals(List.of(0.7F), channel.amounts);
	}

	@Test
	void shelteredLightRainLoopIsLowPassedOnItsChannel() throws Exception {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		ExperimentalConfig config = ExperimentalConfigManager.get();
		config.lightRainEnabled = true;
		config.lightRainSoundEnabled = true;
		ExperimentalConfigManager.setAndSave(config);
		host.tick();
		LightRainController.startForced();
		ticks(host, 60);
		// The loop's channel, in the engine's map that the mixin shadows, becomes a recording one.
		SoundEngine engine = host.client.getSoundManager().shine$getSoundEngine();
		Field shadow = SoundEngine.class.getDeclaredField("instanceToChannel");
		shadow.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<SoundInstance, ChannelAccess.ChannelHandle> channels = (Map<SoundInstance, ChannelAccess.ChannelHandle>) shadow.get(engine);
		RecordingChannel channel = new RecordingChannel();
		channels.replaceAll((sound, handle) -> sound.getClass().getName().endsWith("LightRainSoundController$AmbientLoop")
			? new ChannelAccess.ChannelHandle(channel) : handle);
		ticks(host, 20);
		assertEquals(0.0F, channel.amounts.getLast(), 0.01F);

		// A roof over every sky sample point around the player.
		for (int x = -3; x <= 3; x++) {
			for (int z = -3; z <= 3; z++) {
				host.handle("block " + x + " 70 " + z + " minecraft:stone");
			}
		}
		ticks(host, 120);
		assertTrue(channel.amounts.getLast() > 0.9F, "low pass " + channel.amounts.getLast());
	}

	private static void ticks(ExampleHost host, int count) {
		for (int i = 0; i < count; i++) {
			host.tick();
		}
	}

	/** A channel that records the low-pass amounts it is handed. */
	private static final class RecordingChannel extends Channel {
		final List<Float> amounts = new ArrayList<>();

		RecordingChannel() {
			super(1);
		}

		@Override
		public void shine$setLowPass(float amount) {
			this.amounts.add(amount);
		}
	}
}

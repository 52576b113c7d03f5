package com.quavolin.mixin.client.experimental;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.weather.LightRainController;
import com.quavolin.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The light-rain loop reaches its audio channel through SoundManagerAccessor, SoundEngineLowPassMixin
 * and ChannelLowPassMixin (implemented by the stand-ins, as the applied mixins would).
 */
class LowPassMixinsTest {
	@TempDir
	static Path gameDir;

	@Test
	void shelteredLightRainLoopIsLowPassedOnItsChannel() {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		ExperimentalConfig config = ExperimentalConfigManager.get();
		config.lightRainEnabled = true;
		config.lightRainSoundEnabled = true;
		ExperimentalConfigManager.setAndSave(config);
		host.tick();
		LightRainController.startForced();
		ticks(host, 60);
		assertEquals(0.0F, loopLowPass(host), 0.01F);

		// A roof over every sky sample point around the player.
		for (int x = -3; x <= 3; x++) {
			for (int z = -3; z <= 3; z++) {
				host.handle("block " + x + " 70 " + z + " minecraft:stone");
			}
		}
		ticks(host, 120);
		assertTrue(loopLowPass(host) > 0.9F, "low pass " + loopLowPass(host));
	}

	private static void ticks(ExampleHost host, int count) {
		for (int i = 0; i < count; i++) {
			host.tick();
		}
	}

	/** The low-pass amount on the channel playing the light-rain loop. */
	private static float loopLowPass(ExampleHost host) {
		SoundEngine engine = host.client.getSoundManager().shine$getSoundEngine();
		float[] amount = {Float.NaN};
		for (SoundInstance sound : engine.activeSounds()) {
			if (sound.getClass().getName().endsWith("LightRainSoundController$AmbientLoop")) {
				ChannelAccess.ChannelHandle handle = engine.channelOf(sound);
				handle.execute(channel -> amount[0] = channel.lowPass());
			}
		}
		return amount[0];
	}
}

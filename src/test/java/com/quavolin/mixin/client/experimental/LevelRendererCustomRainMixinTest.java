/*
 * Checks which vanilla weather columns the custom rain hook removes under three combinations of
 * config and weather. It calls the hook by reflection on an anonymous instance of the mixin class,
 * after filling its levelRenderState field. The config object is edited and saved before each
 * stage, and weather changes go through host commands. Every weatherPass call builds a fresh state
 * holding one rain and one snow column, so each count reads 1 when that column was kept and 0 when
 * it was removed.
 */
package com.quavolin.mixin.client.experimental;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.example.ExampleHost;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * No mixin runtime here: the weather-pass hook is called as the applied mixin would be, on a renderer
 * state holding one rain and one snow column.
 */
class LevelRendererCustomRainMixinTest {
	@TempDir
	static Path gameDir;

	@Test
	void weatherPassDropsVanillaRainOnlyForCustomRealRainAndSnowOnlyWhenVanillaSnowIsOff() throws Exception {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		// This same object is edited and saved again further down.
		ExperimentalConfig config = ExperimentalConfigManager.get();
		config.enabled = true;
		config.rainType = 1;
		config.weatherVanillaSnowEnabled = true;
		ExperimentalConfigManager.setAndSave(config);

		host.handle("weather rain");
		// With rainType 1 while raining, the rain column is removed; snow stays because vanilla
		// snow is enabled.
		assertEquals("rain 0 snow 1", weatherPass());
		host.handle("weather clear");
		// Clear weather keeps the rain column even with the custom rain type set.
		assertEquals("rain 1 snow 1", weatherPass());

		config.rainType = 0;
		config.weatherVanillaSnowEnabled = false;
		ExperimentalConfigManager.setAndSave(config);
		host.handle("weather rain");
		// With rainType 0, vanilla rain is kept; with vanilla snow off, the snow column is
		// removed.
		assertEquals("rain 1 snow 0", weatherPass());
	}

	/** Runs the HEAD hook of LevelRenderer.addWeatherPass; returns the columns left for vanilla to draw. */
	private static String weatherPass() throws Exception {
		LevelRenderState state = new LevelRenderState();
		WeatherRenderState weather = state.weatherRenderState;
		weather.rainColumns.add(new WeatherRenderState.Column(0, 0, 64, 80, 0.0F, 0.0F, 0));
		weather.snowColumns.add(new WeatherRenderState.Column(1, 0, 64, 80, 0.0F, 0.0F, 0));
		// An empty anonymous subclass gives an instance of the mixin class without any mixin
		// runtime.
		LevelRendererCustomRainMixin renderer = new LevelRendererCustomRainMixin() {
		};
		// The state is put into the field by reflection, since the hook is expected to read it
		// from there rather than from its arguments.
		Field field = LevelRendererCustomRainMixin.class.getDeclaredField("levelRenderState");
		field.setAccessible(true);
		field.set(renderer, state);
		Method hook = null;
		// The hook is matched by name only; if no method matches, hook stays null and the
		// setAccessible call throws a NullPointerException.
		for (Method method : LevelRendererCustomRainMixin.class.getDeclaredMethods()) {
			if (method.getName().equals("shine$renderCustomRain")) {
				hook = method;
			}
		}
		hook.setAccessible(true);
		// Two nulls come before a new non-cancellable CallbackInfo for addWeatherPass; if the hook
		// dereferenced either of them, the call would throw.
		hook.invoke(renderer, null, null, new CallbackInfo("addWeatherPass", false));
		// For example, "rain 0 snow 1" means the hook removed the rain column and left the snow
		// column.
		return "rain " + weather.rainColumns.size() + " snow " + weather.snowColumns.size();
	}
}

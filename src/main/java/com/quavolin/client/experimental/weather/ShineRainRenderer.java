/*
 * Decides from the experimental config whether vanilla rain and snow rendering should be hidden
 * for the current level. Each check returns false when the client, its level or the config is
 * missing, or the config is disabled.
 */
package com.quavolin.client.experimental.weather;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Minecraft;

public final class ShineRainRenderer {
    private ShineRainRenderer() {
    }

    public static boolean shouldSuppressVanillaRain(Minecraft minecraft) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (minecraft == null || minecraft.level == null || config == null || !config.enabled) {
            return false;
        }

        // Rain is hidden only when the active rain profile has type 1 and the level's rain level
        // is above zero.
        return CustomRainSpawner.activeRainProfile(config, minecraft.level).rainType == 1
                && minecraft.level.getRainLevel(1.0F) > 0.0F;
    }

    public static boolean shouldSuppressVanillaWeather(Minecraft minecraft) {
        return shouldSuppressVanillaRain(minecraft) || shouldSuppressVanillaSnow(minecraft);
    }

    public static boolean shouldSuppressVanillaSnow(Minecraft minecraft) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (minecraft == null || minecraft.level == null || config == null || !config.enabled) {
            return false;
        }

        // Snow is hidden whenever vanilla snow is off in the config and the level's rain level is
        // above zero, with no check on the profile.
        return !config.weatherVanillaSnowEnabled
                && minecraft.level.getRainLevel(1.0F) > 0.0F;
    }
}

/*
 * Darkens colors where sky light is low in the overworld, giving shade under canopies. multiplier
 * turns a packed light value into a brightness factor through a 256-entry table, which is built
 * from the shade settings and rebuilt when the config version changes. multiplyArgb then scales a
 * color's RGB channels by that factor. The table sits in a volatile field and is rebuilt under a
 * lock, so readers see either the old complete table or the new one.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Lookup-backed sky-light brightness multiplier for canopy shade.
 */
public final class ExperimentalCanopyShadeTint {
    /**
     * Starts with version Long.MIN_VALUE and an all-zero table, so the first call with any other
     * config version rebuilds the table before reading it.
     */
    private static volatile MultiplierLookup multiplierLookup = new MultiplierLookup(Long.MIN_VALUE, new double[256]);

    private ExperimentalCanopyShadeTint() {
    }

    public static boolean enabled() {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        return enabled(config);
    }

    /**
     * Also needs the master toggle, a strength above 0.0001 and a client level in the overworld;
     * if any check fails, multiplier returns 1.0.
     */
    private static boolean enabled(ExperimentalConfig config) {
        Minecraft minecraft = Minecraft.getInstance();
        return config != null
                && ShineMasterToggle.enabled()
                && config.enabled
                && config.canopyShadeEnabled
                && config.canopyShadeStrength > 0.0001
                && minecraft != null
                && minecraft.level != null
                && minecraft.level.dimension().equals(Level.OVERWORLD);
    }

    public static double multiplier(int packedLight) {
        // The version is read before the config, so a config changed in between is not cached
        // under the newer version.
        long configVersion = ExperimentalConfigManager.version();
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (!enabled(config)) {
            return 1.0;
        }

        // Packed light keeps sky light in bits 20 to 23 and block light in bits 4 to 7. The table
        // index is sky times 16 plus block, so sky 8 with block 3 reads entry 131.
        int skyLight = packedLight >>> 20 & 15;
        int blockLight = packedLight >>> 4 & 15;
        MultiplierLookup lookup = multiplierLookup;
        if (lookup.configVersion() != configVersion) {
            lookup = refreshMultiplierLookup(config, configVersion);
        }
        return lookup.values()[(skyLight << 4) | blockLight];
    }

    private static synchronized MultiplierLookup refreshMultiplierLookup(ExperimentalConfig config, long configVersion) {
        MultiplierLookup current = multiplierLookup;
        // Another thread may have rebuilt the table while this one waited for the lock, in which
        // case its table is reused.
        if (current.configVersion() == configVersion) {
            return current;
        }
        double[] values = new double[256];
        // A lower bound of 1 keeps the division below from dividing by zero.
        int startSkyLight = Mth.clamp(config.canopyShadeStartSkyLight, 1, 15);
        // Keeps the exponent positive so that lower sky exposure always gives more shade.
        double response = Math.max(0.01, config.canopyShadeResponse);
        for (int skyLight = 0; skyLight <= 15; skyLight++) {
            for (int blockLight = 0; blockLight <= 15; blockLight++) {
                double multiplier = 1.0;
                // Light at or above the start level is unshaded. With start 10, response 1,
                // strength 0.5 and no block light, sky 5 gives exposure 0.5, shade 0.5 and
                // multiplier 0.75, and block light scaled by the relief setting cancels part or
                // all of the shade.
                if (skyLight < startSkyLight) {
                    double skyExposure = Mth.clamp(skyLight / (double) startSkyLight, 0.0, 1.0);
                    double shade = 1.0 - Math.pow(skyExposure, response);
                    double blockRelief = blockLight / 15.0 * config.canopyShadeBlockLightRelief;
                    shade *= 1.0 - Mth.clamp(blockRelief, 0.0, 1.0);
                    // Never goes below 0.08, even at full strength and sky light 0.
                    multiplier = Mth.clamp(1.0 - config.canopyShadeStrength * shade, 0.08, 1.0);
                }
                values[(skyLight << 4) | blockLight] = multiplier;
            }
        }
        MultiplierLookup refreshed = new MultiplierLookup(configVersion, values);
        // Published only after every entry is filled, so readers never see a partly built table.
        multiplierLookup = refreshed;
        return refreshed;
    }

    public static int multiplyArgb(int argb, double multiplier) {
        // Factors within 0.0001 of 1 return the color unchanged.
        if (Math.abs(multiplier - 1.0) <= 0.0001) {
            return argb;
        }
        // Alpha is kept, while each RGB channel is scaled, rounded and clamped, so 0xFF808080 at
        // 0.75 becomes 0xFF606060.
        int alpha = argb >>> 24 & 255;
        int red = Mth.clamp((int) Math.round((argb >>> 16 & 255) * multiplier), 0, 255);
        int green = Mth.clamp((int) Math.round((argb >>> 8 & 255) * multiplier), 0, 255);
        int blue = Mth.clamp((int) Math.round((argb & 255) * multiplier), 0, 255);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private record MultiplierLookup(long configVersion, double[] values) {
    }
}

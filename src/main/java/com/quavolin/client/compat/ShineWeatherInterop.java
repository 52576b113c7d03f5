/*
 * Combines client weather with amounts reported through ShineInteropManager by taking the larger
 * of the two, so external sources can raise rain or thunder but never lower it.
 */
package com.quavolin.client.compat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * Combines level weather with external Interop weather contributions.
 */
public final class ShineWeatherInterop {
    private ShineWeatherInterop() {
    }

    public static float rain(ClientLevel level) {
        // A partial tick of 1.0 reads the current value, and a null level counts as 0; e.g. a
        // level value of 0.3 with an external value of 0.6 gives 0.6.
        float vanilla = level == null ? 0.0F : Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
        return Math.max(vanilla, ShineInteropManager.externalRainAmount());
    }

    public static float thunder(ClientLevel level) {
        float vanilla = level == null ? 0.0F : Mth.clamp(level.getThunderLevel(1.0F), 0.0F, 1.0F);
        return Math.max(vanilla, ShineInteropManager.externalThunderAmount());
    }

    /** Interop-only wind amount. */
    public static float wind() {
        return ShineInteropManager.externalWindAmount();
    }

    public static float weather(ClientLevel level) {
        // The stronger of rain and thunder, each already combined with its external amount.
        return Math.max(rain(level), thunder(level));
    }
}

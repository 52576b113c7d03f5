package com.quavolin.client.compat.sodium;

import com.quavolin.BloomMod;
import com.quavolin.client.compat.SodiumFogOcclusionState;

import java.io.IOException;

import net.caffeinemc.mods.sodium.client.SodiumClientMod;
import net.caffeinemc.mods.sodium.client.gui.SodiumOptions;

/**
 * Turns Sodium Fog Occlusion off at startup unless it has been acknowledged,
 * and saves the change to Sodium's configuration when possible.
 */
public final class SodiumFogOcclusionCompat {
    private SodiumFogOcclusionCompat() {}

    /**
     * Does nothing when Sodium has no options loaded.
     */
    public static void applySafeStartupDefault() {
        SodiumOptions options = SodiumClientMod.options();
        if (options == null) {
            return;
        }

        // With fog occlusion already off, the acknowledgement is cleared, so turning it back on
        // later gets it switched off again at the next startup.
        if (!options.performance.useFogOcclusion) {
            SodiumFogOcclusionState.setFogOcclusionAcknowledged(false);
            return;
        }
        if (SodiumFogOcclusionState.isFogOcclusionAcknowledged()) {
            return;
        }

        // Fog occlusion is on but not acknowledged: switch it off.
        options.performance.useFogOcclusion = false;
        // When the file is read-only, the change lives only in memory and the next launch turns it
        // on again.
        if (options.isReadOnly()) {
            BloomMod.LOGGER.warn("Disabled Sodium Fog Occlusion for this session, "
                    + "but Sodium's configuration is read-only");
            return;
        }
        try {
            SodiumOptions.writeToDisk(options);
            BloomMod.LOGGER.info("Disabled Sodium Fog Occlusion because it can hide "
                    + "terrain behind Shine fog");
        } catch (IOException exception) {
            BloomMod.LOGGER.warn("Disabled Sodium Fog Occlusion for this session, "
                    + "but could not save Sodium's configuration", exception);
        }
    }
}

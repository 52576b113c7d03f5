package com.quavolin.client.migration;

import com.quavolin.BloomMod;

import net.minecraft.client.Minecraft;

/**
 * Turns off Minecraft's vignette once, on first run.
 * The setting remains a normal vanilla option and can be enabled again by the player.
 */
public final class ShineVanillaDefaults {
    private ShineVanillaDefaults() {
    }

    public static void applyOnce(Minecraft minecraft) {
        // Runs at most once per migration flag.
        if (minecraft == null || minecraft.options == null || ShineUpgradeMigration.isVanillaVignetteDefaultApplied()) return;

        // Boolean.TRUE.equals also treats a null value as not enabled.
        if (Boolean.TRUE.equals(minecraft.options.vignette().get())) {
            minecraft.options.vignette().set(false);
            minecraft.options.save();
            BloomMod.LOGGER.info("Shine disabled Minecraft's default vignette; the player can re-enable it normally.");
        }

        // Marked even when the vignette was already off, so a later player choice is never
        // overridden.
        ShineUpgradeMigration.markVanillaVignetteDefaultApplied();
    }
}

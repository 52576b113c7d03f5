/*
 * Produces a time-based flash strength between 0 and 1 after a lightning bolt appears within range
 * of the camera, or after preview. The configured flash color is blended into sky colors by that
 * strength. Only one flash is tracked, and a new trigger restarts it. strength works from
 * System.nanoTime rather than ticks and clears the stored state once the pulse has ended. blendRgb
 * and blendArgb recompute strength on every call.
 */
package com.quavolin.client.experimental.weather;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;

/**
 * Shine-owned skylight flash for thunders. We do not alter vanilla's lightning sound or lightning bolt;
 * this only brightens the sky after the normal bolt is spawned.
 */
public final class LightningSkyFlashController {
    /**
     * Ties the flash to the level it started in; strength returns 0 while a different level is
     * loaded.
     */
    private static ClientLevel activeLevel;
    /**
     * -1 means no flash is running.
     */
    private static long startedNanos = -1L;

    private LightningSkyFlashController() {
    }

    public static void onLightningAdded(ClientLevel level, LightningBolt lightning) {
        Minecraft minecraft = Minecraft.getInstance();
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (!canTrigger(minecraft, level, config) || lightning == null) {
            return;
        }

        // Respect the normal Minecraft lightning-flash option.
        if (Boolean.TRUE.equals(minecraft.options.hideLightningFlash().get())) {
            return;
        }

        // Distance is measured from the camera when one exists, and from the player otherwise.
        Vec3 view = minecraft.gameRenderer != null && minecraft.gameRenderer.mainCamera() != null
                ? minecraft.gameRenderer.mainCamera().position()
                : minecraft.player == null ? null : minecraft.player.position();
        if (view == null) {
            return;
        }

        // The range is clamped to 8 to 512 blocks and compared as squared distances. With a range
        // of 100, a bolt 120 blocks away is ignored.
        double range = Mth.clamp(config.lightningFlashTriggerRange, 8.0, 512.0);
        double distanceSq = view.distanceToSqr(lightning.position());
        if (distanceSq > range * range) {
            return;
        }
        trigger(level);
    }

    /**
     * Skips both the range test and the hide-lightning-flash option.
     */
    public static void preview() {
        Minecraft minecraft = Minecraft.getInstance();
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (!canTrigger(minecraft, minecraft == null ? null : minecraft.level, config)) {
            return;
        }
        trigger(minecraft.level);
    }

    /**
     * The first pulse is quick. The optional second pulse starts after first plus the delay, rises
     * over min(first, 0.10) seconds and fades over fade seconds. For example, first 0.15, delay
     * 0.2 and fade 1.0 give a second start of 0.35 and an end at 1.45 seconds, and the state is
     * cleared after 1.50 seconds.
     */
    public static float strength() {
        Minecraft minecraft = Minecraft.getInstance();
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (!canTrigger(minecraft, minecraft == null ? null : minecraft.level, config)
                || activeLevel != minecraft.level
                || startedNanos < 0L) {
            return 0.0f;
        }

        long now = System.nanoTime();
        double elapsed = Math.max(0.0, (now - startedNanos) * 1.0e-9);
        double first = Mth.clamp(config.lightningFlashFirstDurationSeconds, 0.02, 0.50);
        double fade = Mth.clamp(config.lightningFlashFadeDurationSeconds, 0.05, 4.00);
        double value;
        double finishAt;
        if (config.lightningFlashDoubleEnabled) {
            double second = Mth.clamp(config.lightningFlashSecondDelaySeconds, 0.00, 0.75);
            double secondStart = first + second;
            double firstPulse = quickPulse(elapsed, first);
            double secondPulse = longPulse(elapsed - secondStart, Math.min(first, 0.10), fade) * Mth.clamp(config.lightningFlashSecondStrength, 0.0, 1.0);
            // Overlapping pulses take the maximum rather than a sum, so the value stays at or
            // below 1 before scaling.
            value = Math.max(firstPulse, secondPulse);
            finishAt = secondStart + Math.min(first, 0.10) + fade;
        } else {
            value = longPulse(elapsed, first, fade);
            finishAt = first + fade;
        }
        if (elapsed > finishAt + 0.05) {
            startedNanos = -1L;
            activeLevel = null;
            return 0.0f;
        }
        double intensity = Mth.clamp(config.lightningFlashIntensity, 0.0, 1.0);
        return (float) Mth.clamp(value * intensity, 0.0, 1.0);
    }

    public static int blendRgb(int sourceRgb) {
        float amount = strength();
        if (amount <= 0.0f) {
            return sourceRgb;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        int flash = config == null ? 0xFFFFFF : config.lightningFlashColor;
        return mixRgb(sourceRgb, flash, amount);
    }

    public static int blendArgb(int sourceArgb) {
        float amount = strength();
        if (amount <= 0.0f) {
            return sourceArgb;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        int flash = config == null ? 0xFFFFFF : config.lightningFlashColor;
        int mixed = mixRgb(sourceArgb, flash, amount);
        // mixRgb only returns the low 24 bits, so the source alpha is put back here.
        return (sourceArgb & 0xFF000000) | mixed;
    }

    public static int flashColor() {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        return config == null ? 0xFFFFFF : config.lightningFlashColor & 0xFFFFFF;
    }

    private static boolean canTrigger(Minecraft minecraft, ClientLevel level, ExperimentalConfig config) {
        return minecraft != null
                && level != null
                && config != null
                && config.enabled
                && config.lightningFlashEnabled;
    }

    /**
     * Retriggering during a flash restarts it from zero elapsed time.
     */
    private static void trigger(ClientLevel level) {
        activeLevel = level;
        startedNanos = System.nanoTime();
    }

    /**
     * The attack is 25% of the duration, capped at 25 ms, and the rest is release with a floor of
     * 1 ms. A duration of 0.15 gives an attack of 0.025 and a release of 0.125.
     */
    private static double quickPulse(double elapsed, double duration) {
        double attack = Math.min(0.025, duration * 0.25);
        double release = Math.max(0.001, duration - attack);
        return longPulse(elapsed, attack, release);
    }

    /**
     * Rises with smoothstep over the attack, falls back over the release, and is 0 before the
     * start and after the end.
     */
    private static double longPulse(double elapsed, double attack, double release) {
        if (elapsed < 0.0) {
            return 0.0;
        }
        if (elapsed < attack) {
            return smooth01(elapsed / Math.max(0.001, attack));
        }
        if (elapsed < attack + release) {
            return 1.0 - smooth01((elapsed - attack) / Math.max(0.001, release));
        }
        return 0.0;
    }

    /**
     * Computes smoothstep 3t²−2t³ on t clamped to 0..1; for example, t=0.25 gives 0.15625 and
     * t=0.5 gives 0.5.
     */
    private static double smooth01(double value) {
        double t = Mth.clamp(value, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Interpolates each channel separately and rounds the result. Source 0x204060 mixed with white
     * at 0.5 gives 0x90A0B0.
     */
    private static int mixRgb(int source, int flash, float amount) {
        float t = Mth.clamp(amount, 0.0f, 1.0f);
        int sr = (source >> 16) & 0xFF;
        int sg = (source >> 8) & 0xFF;
        int sb = source & 0xFF;
        int fr = (flash >> 16) & 0xFF;
        int fg = (flash >> 8) & 0xFF;
        int fb = flash & 0xFF;
        int outR = Mth.clamp(Math.round(Mth.lerp(t, sr, fr)), 0, 255);
        int outG = Mth.clamp(Math.round(Mth.lerp(t, sg, fg)), 0, 255);
        int outB = Mth.clamp(Math.round(Mth.lerp(t, sb, fb)), 0, 255);
        return (outR << 16) | (outG << 8) | outB;
    }
}

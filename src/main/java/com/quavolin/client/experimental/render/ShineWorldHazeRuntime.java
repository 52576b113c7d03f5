/*
 * Keeps the smoothed haze profile between frames and eases it toward each frame's sampled target.
 * The state is the level, the current profile, the last frame time and the config version. A new
 * level, a missing current profile or a changed config version snaps straight to the target.
 * Otherwise color and shape each move by an elapsed-time fraction, and color never takes longer
 * than shape. reset clears everything so the next update snaps.
 */
package com.quavolin.client.experimental.render;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

public final class ShineWorldHazeRuntime {
    /**
     * When this system property parses as true, every update returns the target unchanged.
     */
    private static final String DISABLE_SMOOTHING_PROPERTY = "shine.disableWorldHazeRuntimeSmoothing";

    private ClientLevel level;
    private ShineWorldHazeProfile current;
    private long lastFrameNanos;
    /**
     * Starts at Long.MIN_VALUE so that a first call with any other version takes the snap path.
     */
    private long configVersion = Long.MIN_VALUE;

    public ShineWorldHazeProfile update(ClientLevel activeLevel, ExperimentalConfig config, ShineWorldHazeProfile target, long nextConfigVersion) {
        // A missing or empty target clears the state, so when the haze returns it snaps rather
        // than fading in from the old profile.
        if (activeLevel == null || target == null || !target.hasBaseLayer()) {
            reset();
            return ShineWorldHazeProfile.disabled();
        }

        if (smoothingDisabled()) {
            // The state is still recorded so that if smoothing is enabled again later, blending
            // continues from the last target.
            this.level = activeLevel;
            this.current = target;
            this.lastFrameNanos = System.nanoTime();
            this.configVersion = nextConfigVersion;
            return target;
        }

        // Snap to the target when the level or config changed
        if (this.level != activeLevel || this.current == null || this.configVersion != nextConfigVersion) {
            this.level = activeLevel;
            this.current = target;
            this.lastFrameNanos = System.nanoTime();
            this.configVersion = nextConfigVersion;
            return this.current;
        }

        long now = System.nanoTime();
        // Elapsed seconds are capped at 0.35 so a long stall cannot move the profile all the way
        // in one frame; a negative delta counts as 0.
        float dt = Mth.clamp((now - this.lastFrameNanos) / 1_000_000_000.0F, 0.0F, 0.35F);
        this.lastFrameNanos = now;

        // A speed of 1 gives 0.35 + 1.05 = 1.4 s. A speed of 2 gives 0.875 s. A speed of 0.02 is
        // floored to 0.05, which gives 21.35, capped to 8 s.
        float speed = config == null ? 1.0F : Mth.clamp((float) config.biomeTransitionSpeed, 0.02F, 2.0F);
        float shapeSeconds = Mth.clamp(0.35F + 1.05F / Math.max(speed, 0.05F), 0.08F, 8.0F);
        float directionSeconds = config == null
                ? 1.0F
                : Mth.clamp((float) config.skyDirectionalFadeSeconds, 0.05F, 5.0F);
        // The color time is floored at 0.1 s and never exceeds the shape time; a directional fade
        // of 1 s with shape 1.4 s gives 1.0 s.
        float colorSeconds = Math.min(shapeSeconds, Math.max(0.1F, directionSeconds));
        float colorStep = followAmount(dt, colorSeconds);
        float shapeStep = followAmount(dt, shapeSeconds);
        this.current = this.current.blendTo(target, colorStep, shapeStep);
        return this.current;
    }

    public void reset() {
        this.level = null;
        this.current = null;
        this.lastFrameNanos = 0L;
        this.configVersion = Long.MIN_VALUE;
    }

    // Frame-rate independent fraction to move towards the target
    private static float followAmount(float dt, float seconds) {
        if (seconds <= 0.0F) {
            return 1.0F;
        }
        // For example, dt 0.016 and 1.4 s give 0.016 / 1.416 ≈ 0.0113 per frame.
        return Mth.clamp(dt / (seconds + dt), 0.0F, 1.0F);
    }

    private static boolean smoothingDisabled() {
        return Boolean.parseBoolean(System.getProperty(DISABLE_SMOOTHING_PROPERTY, "false"));
    }
}

/*
 * Drives client-side camera shake by offsetting and rolling the render pose stack. tick() tracks
 * the level and turns desert or badlands weather into a target weight for the storm sway.
 * Lightning, explosion and end-portal hooks, plus preview(), arm one reusable ImpulseState per
 * Event after range and config checks. apply() runs each frame: it advances time, eases the storm
 * weight, sums a sine offset for each enabled event, then scales and clamps the total before
 * touching the pose stack. All state is static and shared between these entry points, and a level
 * change wipes it.
 */
package com.quavolin.client.experimental.camera;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.fogfx.FogFxProfileResolver;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** Client-only camera motion applied to the pre-render pose stack. */
public final class CameraShakeController {
    /**
     * The ordinal indexes IMPULSES and the three phase arrays, so the constant order and count
     * must stay in step with those four-element arrays.
     */
    public enum Event {
        LIGHTNING,
        EXPLOSION,
        DESERT_STORM,
        END_PORTAL
    }

    private static final double TAU = Math.PI * 2.0;
    /**
     * Fixed radian offsets per event and axis keep events and axes from swinging in lockstep when
     * several are active at once.
     */
    private static final double[] X_PHASE = {0.15, 1.10, 0.45, 2.05};
    private static final double[] Y_PHASE = {1.75, 2.65, 2.10, 0.80};
    private static final double[] TILT_PHASE = {3.20, 0.40, 4.15, 2.70};

    /**
     * One slot per event: a new trigger overwrites or merges into its slot instead of queuing a
     * second shake.
     */
    private static final ImpulseState[] IMPULSES = new ImpulseState[] {
            new ImpulseState(),
            new ImpulseState(),
            new ImpulseState(),
            new ImpulseState()
    };
    /**
     * Identity hash of the last seen level, compared in tick() to detect a level switch.
     */
    private static int lastLevelIdentity;
    private static long lastFrameNanos;
    private static double continuousTime;
    /**
     * Target in 0..1 written by tick(); apply() eases desertStormWeight toward it using the
     * profile's attack or release time.
     */
    private static double desertStormTarget;
    private static double desertStormWeight;
    /**
     * Debounce state for portal activation, so a frame of many portal blocks yields one impulse.
     */
    private static int lastPortalLevelIdentity;
    private static long lastPortalTriggerNanos;
    private static BlockPos lastPortalPosition;

    private CameraShakeController() {
    }

    /** Resets motion state when the client level changes and updates the desert storm target. */
    public static void tick(@Nullable Minecraft minecraft) {
        // reset() also clears lastLevelIdentity, so the first tick with a level runs resetMotion
        // again.
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            reset();
            return;
        }

        final int levelIdentity = System.identityHashCode(minecraft.level);
        if (levelIdentity != lastLevelIdentity) {
            resetMotion();
            lastLevelIdentity = levelIdentity;
        }

        final ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        final ExperimentalConfig.CameraShakeSettings settings = config == null ? null : config.cameraShake;
        final ExperimentalConfig.CameraShakeProfile desertProfile = settings == null ? null : settings.desertStorm;
        // Any disabled switch, a non-Overworld dimension, a non-dust biome or a cave context
        // zeroes the target; apply() then fades the weight out over releaseSeconds rather than
        // cutting it.
        if (config == null || !config.enabled || settings == null || !settings.enabled
                || desertProfile == null || !desertProfile.enabled
                || !minecraft.level.dimension().equals(Level.OVERWORLD)
                || !isDustBiome(minecraft.level, minecraft.player.blockPosition())
                || FogFxProfileResolver.isCaveContext(minecraft.level, minecraft.player.blockPosition())) {
            desertStormTarget = 0.0;
            return;
        }

        final double rain = Mth.clamp(minecraft.level.getRainLevel(1.0F), 0.0F, 1.0F);
        final double thunder = Mth.clamp(minecraft.level.getThunderLevel(1.0F), 0.0F, 1.0F);
        // Thunder counts at 65%, e.g. rain 0.4 and thunder 0.4 give 0.4 + 0.26 = 0.66.
        final double weather = Mth.clamp(rain + thunder * 0.65, 0.0, 1.0);
        final double threshold = Mth.clamp(desertProfile.weatherThreshold, 0.0, 1.0);
        // Weather above the threshold is rescaled to 0..1, e.g. threshold 0.5 and weather 0.66
        // give 0.16 / 0.5 = 0.32. The 0.001 floor avoids dividing by zero when the threshold is 1,
        // though weather can then never exceed it.
        desertStormTarget = weather <= threshold ? 0.0 :
                Mth.clamp(
                        (weather - threshold) / Math.max(0.001, 1.0 - threshold),
                        0.0,
                        1.0);
    }

    public static void onLightningAdded(@Nullable net.minecraft.client.multiplayer.ClientLevel level,
                                        @Nullable LightningBolt lightning) {
        if (level == null || lightning == null) {
            return;
        }
        trigger(Event.LIGHTNING, level, lightning.position(), 1.0, false);
    }

    public static void onExplosion(@Nullable Vec3 center, float radius) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || center == null) {
            return;
        }

        // Typical vanilla explosions land here; configurable range still protects distant players.
        final double sourceStrength = Mth.clamp(Math.max(0.0F, radius) / 4.0, 0.25, 2.0);
        // Radius 4 maps to strength 1.0, radius 0.5 is raised to 0.25 and radius 10 is capped at
        // 2.0; the strength matters only when the profile scales by source strength.
        trigger(Event.EXPLOSION, minecraft.level, center, sourceStrength, false);
    }

    /**
     * Portal frames commonly change many blocks at once. Keep one impulse per nearby portal within a short window.
     */
    public static void onBlockUpdated(@Nullable net.minecraft.client.multiplayer.ClientLevel level,
                                      @Nullable BlockPos pos,
                                      @Nullable BlockState oldState,
                                      @Nullable BlockState newState) {
        // Fires only on the transition into END_PORTAL, so updates that keep a portal block in
        // place are ignored.
        if (level == null || pos == null || oldState == null || newState == null
                || !newState.is(Blocks.END_PORTAL) || oldState.is(Blocks.END_PORTAL)) {
            return;
        }

        final int levelIdentity = System.identityHashCode(level);
        final long now = System.nanoTime();
        // Skips activations in the same level within 8 blocks (squared distance 64) and 0.75 s of
        // the last triggering block. The anchor moves only when an impulse fires, so the later
        // blocks of one frame compare against its first block.
        if (levelIdentity == lastPortalLevelIdentity
                && lastPortalPosition != null
                && lastPortalPosition.distSqr(pos) <= 64.0
                && now - lastPortalTriggerNanos < 750_000_000L) {
            return;
        }

        lastPortalLevelIdentity = levelIdentity;
        lastPortalTriggerNanos = now;
        lastPortalPosition = pos.immutable();
        trigger(Event.END_PORTAL, level, Vec3.atCenterOf(pos), 1.0, false);
    }

    /** Starts a temporary, renderer-agnostic preview of the given event. */
    public static void preview(@Nullable Event event) {
        if (event == null) {
            return;
        }
        // Preview skips trigger(): no range check and full strength. apply() still drops it if the
        // event's profile is disabled.
        final ImpulseState impulse = IMPULSES[event.ordinal()];
        impulse.ageSeconds = 0.0;
        impulse.phaseSeconds = 0.0;
        impulse.strength = 1.0;
        impulse.active = true;
        impulse.preview = true;
    }

    /** Applies the current camera motion to the pose stack. */
    public static void apply(@Nullable PoseStack poseStack) {
        if (poseStack == null) {
            return;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        final ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        final ExperimentalConfig.CameraShakeSettings settings =
                config == null ? null : config.cameraShake;

        final long now = System.nanoTime();
        // The first frame assumes 1/60 s, and gaps are capped at 0.1 s. The timestamp is stored
        // before the early return below, so skipped frames do not arrive later as one large delta.
        final double deltaSeconds = lastFrameNanos == 0L
                ? 1.0 / 60.0
                : Mth.clamp((now - lastFrameNanos) * 1.0E-9, 0.0, 0.1);
        lastFrameNanos = now;

        // On these exits, impulses neither age nor draw, so a shake paused by a menu resumes where
        // it stopped.
        if (minecraft == null || minecraft.level == null
                || config == null || !config.enabled
                || settings == null || !settings.enabled
                || minecraft.isPaused()
                || (settings.pauseInMenus && minecraft.gui.screen() != null)
                || (minecraft.options.getCameraType().isFirstPerson() && !settings.firstPerson)
                || (!minecraft.options.getCameraType().isFirstPerson() && !settings.thirdPerson)) {
            return;
        }

        continuousTime += deltaSeconds;
        final ExperimentalConfig.CameraShakeProfile desertProfile =
                profile(settings, Event.DESERT_STORM);
        if (desertProfile == null || !desertProfile.enabled) {
            desertStormWeight = 0.0;
        } else {
            // Rising toward the target uses the attack time and falling uses the release time.
            final double transition = desertStormTarget > desertStormWeight
                    ? desertProfile.attackSeconds
                    : desertProfile.releaseSeconds;
            desertStormWeight = approachSmoothly(
                    desertStormWeight, desertStormTarget, deltaSeconds, transition);
        }

        double translationX = 0.0;
        double translationY = 0.0;
        double roll = 0.0;

        for (Event event : Event.values()) {
            final ExperimentalConfig.CameraShakeProfile profile = profile(settings, event);
            if (profile == null || !profile.enabled) {
                IMPULSES[event.ordinal()].active = false;
                continue;
            }

            // The storm's continuous weight and any storm impulse add together; other events get
            // their envelope from the impulse alone.
            double envelope = event == Event.DESERT_STORM ? desertStormWeight : 0.0;
            final ImpulseState impulse = IMPULSES[event.ordinal()];
            if (impulse.active) {
                final double impulseEnvelope = impulseEnvelope(profile, impulse);
                envelope += impulseEnvelope * impulse.strength;
                impulse.ageSeconds += deltaSeconds;
                impulse.phaseSeconds += deltaSeconds;
                // The impulse is retired only once its envelope is zero and its age has passed the
                // full attack, hold and release span.
                if (impulseEnvelope <= 0.0 && impulse.ageSeconds > impulseDuration(profile, impulse.preview)) {
                    impulse.active = false;
                }
            }
            if (envelope <= 0.000001) {
                continue;
            }

            // Without an active impulse, the storm follows continuousTime so its sway does not
            // restart; otherwise it follows the impulse's own phase.
            final double phase = event == Event.DESERT_STORM && !impulse.active
                    ? continuousTime
                    : impulse.phaseSeconds;
            final double effective = envelope * Mth.clamp(profile.intensity, 0.0, 2.0);
            final int index = event.ordinal();
            // Frequencies are in cycles per second, because phase is in seconds times TAU; each
            // axis adds amplitude × effective × sine.
            translationX += Math.sin(phase * TAU * profile.xFrequency + X_PHASE[index])
                    * profile.xAmplitude * effective;
            translationY += Math.sin(phase * TAU * profile.yFrequency + Y_PHASE[index])
                    * profile.yAmplitude * effective;
            roll += Math.sin(phase * TAU * profile.tiltFrequency + TILT_PHASE[index])
                    * profile.tiltAmplitude * effective;
        }

        final double master = Mth.clamp(settings.masterIntensity, 0.0, 2.0);
        translationX *= master;
        translationY *= master;
        roll *= master;

        // The offset is capped by vector length so its direction is kept, e.g. (0.3, 0.4) has
        // length 0.5, and with a 0.25 cap it scales by 0.5 to (0.15, 0.2).
        final double maximumTranslation = Mth.clamp(settings.maximumTranslation, 0.0, 0.5);
        final double translationLength = Math.sqrt(translationX * translationX + translationY * translationY);
        if (translationLength > maximumTranslation && translationLength > 1.0E-8) {
            final double scale = maximumTranslation / translationLength;
            translationX *= scale;
            translationY *= scale;
        }
        // Roll is in degrees, clamped symmetrically to the configured tilt, which itself cannot
        // exceed 20.
        roll = Mth.clamp(roll, -Mth.clamp(settings.maximumTilt, 0.0, 20.0),
                Mth.clamp(settings.maximumTilt, 0.0, 20.0));

        // Near-zero motion leaves the pose stack untouched.
        if (Math.abs(translationX) <= 0.0000001
                && Math.abs(translationY) <= 0.0000001
                && Math.abs(roll) <= 0.00001) {
            return;
        }

        poseStack.translate(translationX, translationY, 0.0);
        if (Math.abs(roll) > 0.00001) {
            // Rolls about +Z after the translation, so the tilt pivots around the already shifted
            // camera.
            poseStack.mulPose(Axis.ZP.rotationDegrees((float) roll));
        }
    }

    private static void trigger(Event event,
                                ClientLevel level,
                                Vec3 source,
                                double sourceStrength,
                                boolean preview) {
        final Minecraft minecraft = Minecraft.getInstance();
        final ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        final ExperimentalConfig.CameraShakeSettings settings =
                config == null ? null : config.cameraShake;
        final ExperimentalConfig.CameraShakeProfile profile = settings == null ? null : profile(settings, event);
        if (minecraft == null || minecraft.level != level || minecraft.gameRenderer == null
                || config == null || !config.enabled
                || settings == null || !settings.enabled
                || profile == null || !profile.enabled) {
            return;
        }

        // Measures from the render camera, falling back to the player's position when there is no
        // main camera.
        final Vec3 camera = minecraft.gameRenderer.mainCamera() == null
                ? (minecraft.player == null ? null : minecraft.player.position())
                : minecraft.gameRenderer.mainCamera().position();
        if (camera == null) {
            return;
        }

        // A range of 0 turns off the distance check, so the event shakes at full distance factor
        // from anywhere.
        final double triggerRange = Mth.clamp(profile.triggerRange, 0.0, 512.0);
        double distanceFactor = 1.0;
        if (triggerRange > 0.0) {
            final double distance = camera.distanceTo(source);
            if (distance >= triggerRange) {
                return;
            }
            // Linear closeness raised to the falloff power, e.g. range 32 and distance 16 give
            // 0.5, and falloff 2 turns that into 0.25.
            final double normalized = 1.0 - distance / triggerRange;
            final double falloff = Mth.clamp(profile.distanceFalloff, 0.25, 4.0);
            distanceFactor = Math.pow(Mth.clamp(normalized, 0.0, 1.0), falloff);
        }

        final double strength = distanceFactor * (profile.scaleBySourceStrength ? sourceStrength : 1.0);
        if (strength <= 0.00001) {
            return;
        }

        final ImpulseState impulse = IMPULSES[event.ordinal()];
        // Explosions stack: the live envelope times strength plus the new strength, capped at 8.
        // Age jumps to the end of the attack so the shake sits at full hold without re-rising, and
        // the phase continues unbroken. Example: envelope 0.5 at strength 1, plus 1.0, gives 1.5.
        if (event == Event.EXPLOSION && impulse.active && !impulse.preview) {
            final double current = impulseEnvelope(profile, impulse) * impulse.strength;
            impulse.strength = Mth.clamp(current + strength, 0.0, 8.0);
            impulse.ageSeconds = Math.max(0.0, profile.attackSeconds);
        } else {
            // Other events restart from age 0 but keep 45% of a still-active strength if that
            // exceeds the new one, e.g. active 2.0 gives 0.9, which beats a new 0.6.
            impulse.ageSeconds = 0.0;
            impulse.phaseSeconds = 0.0;
            impulse.strength = Mth.clamp(Math.max(impulse.active ? impulse.strength * 0.45 : 0.0, strength), 0.0, 2.0);
        }
        impulse.active = true;
        // Every caller in this class passes false, so a real trigger clears a running preview's
        // extended hold.
        impulse.preview = preview;
    }

    private static ExperimentalConfig.CameraShakeProfile profile(
            ExperimentalConfig.CameraShakeSettings settings, Event event) {
        // The exhaustive switch must gain a case whenever Event gains a constant.
        return switch (event) {
            case LIGHTNING -> settings.lightning;
            case EXPLOSION -> settings.explosion;
            case DESERT_STORM -> settings.desertStorm;
            case END_PORTAL -> settings.endPortal;
        };
    }

    private static double impulseEnvelope(ExperimentalConfig.CameraShakeProfile profile,
                                          ImpulseState impulse) {
        // Smoothstep rise over attack, flat 1 over hold, then smoothstep fall over release.
        // Example: attack 0.1, hold 0.2, release 0.5 at age 0.55 gives (0.55 - 0.3) / 0.5 = 0.5,
        // and 1 - smooth01(0.5) = 0.5.
        final double attack = Math.max(0.0, profile.attackSeconds);
        // A preview with no trigger range holds for one second whatever holdSeconds says.
        final double hold = impulse.preview && profile.triggerRange <= 0.0
                ? 1.0
                : Math.max(0.0, profile.holdSeconds);
        // The 0.001 floor keeps the release division finite when releaseSeconds is zero or
        // negative.
        final double release = Math.max(0.001, profile.releaseSeconds);
        final double age = impulse.ageSeconds;
        if (attack > 0.0 && age < attack) {
            return smooth01(age / attack);
        }
        if (age < attack + hold) {
            return 1.0;
        }
        if (age < attack + hold + release) {
            return 1.0 - smooth01((age - attack - hold) / release);
        }
        return 0.0;
    }

    /**
     * Uses the same clamps as impulseEnvelope so the retire check in apply() lines up with the
     * envelope reaching zero.
     */
    private static double impulseDuration(ExperimentalConfig.CameraShakeProfile profile, boolean preview) {
        final double hold = preview && profile.triggerRange <= 0.0
                ? 1.0
                : profile.holdSeconds;
        return Math.max(0.0, profile.attackSeconds)
                + Math.max(0.0, hold)
                + Math.max(0.001, profile.releaseSeconds);
    }

    private static double approachSmoothly(double current, double target, double deltaSeconds, double seconds) {
        if (seconds <= 0.001) {
            return target;
        }
        // Frame-rate-independent exponential approach: since ln 100 is about 4.6, roughly 99% of
        // the gap closes after `seconds` seconds of frames.
        final double alpha = 1.0 - Math.exp(-deltaSeconds * 4.6 / seconds);
        final double next = Mth.lerp(Mth.clamp(alpha, 0.0, 1.0), current, target);
        // Snapping when within 0.0001 lets the weight reach the target exactly, which lets apply()
        // skip the storm once it hits zero.
        return Math.abs(next - target) < 0.0001 ? target : next;
    }

    private static double smooth01(double value) {
        final double t = Mth.clamp(value, 0.0, 1.0);
        // Smoothstep 3t² − 2t³ with zero slope at both ends, e.g. 0.25 maps to 0.0625 × 2.5 =
        // 0.15625.
        return t * t * (3.0 - 2.0 * t);
    }

    private static boolean isDustBiome(ClientLevel level, BlockPos position) {
        // Substring match on the biome's registry id, so any namespace's desert or badlands
        // variants count; a biome with no key never matches.
        final String id = level.getBiome(position).unwrapKey()
                .map(biome -> biome.identifier().toString())
                .orElse("");
        return id.contains("desert") || id.contains("badlands");
    }

    private static void reset() {
        lastLevelIdentity = 0;
        resetMotion();
    }

    /**
     * Clears the portal debounce too, so the first portal in a new level always fires.
     */
    private static void resetMotion() {
        lastFrameNanos = 0L;
        continuousTime = 0.0;
        desertStormTarget = 0.0;
        desertStormWeight = 0.0;
        for (ImpulseState impulse : IMPULSES) {
            impulse.active = false;
            impulse.ageSeconds = 0.0;
            impulse.phaseSeconds = 0.0;
            impulse.strength = 0.0;
            impulse.preview = false;
        }
        lastPortalLevelIdentity = 0;
        lastPortalTriggerNanos = 0L;
        lastPortalPosition = null;
    }

    /**
     * ageSeconds drives the envelope and phaseSeconds the sine waves; they move together except
     * when explosion stacking resets age alone. strength multiplies the envelope.
     */
    private static final class ImpulseState {
        private boolean active;
        private boolean preview;
        private double ageSeconds;
        private double phaseSeconds;
        private double strength;
    }
}

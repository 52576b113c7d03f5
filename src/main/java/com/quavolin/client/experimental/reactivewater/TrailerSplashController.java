/*
 * Spawns a layered, time-staged splash effect at a point on a water surface. trigger computes
 * speed-dependent size and timing modifiers and checks a shared particle cap. It then spawns the
 * outer ring, outer band and outer droplets at once, and either spawns or queues the middle ring,
 * inner band and droplets. triggerLow spawns only a low ring and an outer band. Queued parts sit
 * in static lists stamped with the level's identity hash and an absolute game tick. tick must run
 * every client tick to release due entries, and it discards the lists when the level changes or
 * the feature is switched off.
 */
package com.quavolin.client.experimental.reactivewater;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

final class TrailerSplashController {
    /**
     * Each ring has this many panels, placed at 90-degree steps around the centre; it is also the
     * number of free cap slots a ring needs before it spawns.
     */
    private static final int PANELS_PER_RING = 4;
    /**
     * sanitizeSizeScale clamps every size scale into this range and its upper bound; non-finite
     * values become 1.0 instead.
     */
    private static final double MIN_ENTITY_SIZE_SCALE = 0.45;
    private static final double MAX_ENTITY_SIZE_SCALE = 8.0;
    /**
     * Impact speed at which the speed response is fully applied, unless the configured threshold
     * plus 0.5 is larger.
     */
    private static final double FULL_IMPACT_RESPONSE_SPEED = 3.5;

    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Queues of delayed effect parts; only tick removes entries, once their spawnTick is reached
     * or their level stamp no longer matches.
     */
    private static final List<PendingMiddleRing> PENDING_MIDDLE_RINGS = new ArrayList<>();
    private static final List<PendingInnerBand> PENDING_INNER_BANDS = new ArrayList<>();
    private static final List<PendingDropletBurst> PENDING_DROPLET_BURSTS = new ArrayList<>();
    /**
     * Identity hash of the level seen on the last tick; reset sets it to 0 so the next tick treats
     * any level as new.
     */
    private static int levelIdentity;

    private TrailerSplashController() {
    }

    /**
     * Must be called once per client tick; a null level drops all queued parts and zeroes the
     * particle's active count.
     */
    static void tick(ClientLevel level) {
        if (level == null) {
            reset();
            return;
        }

        // A different level instance means all pending effects belong to a level that is gone.
        int currentLevelIdentity = System.identityHashCode(level);
        // On a level change, the active count is zeroed too, so the cap checks in trigger start
        // empty for the new level.
        if (levelIdentity != currentLevelIdentity) {
            levelIdentity = currentLevelIdentity;
            PENDING_MIDDLE_RINGS.clear();
            PENDING_INNER_BANDS.clear();
            PENDING_DROPLET_BURSTS.clear();
            TrailerSplashParticle.resetActiveCount();
        }

        // When the feature is switched off, queued parts are discarded rather than kept for later,
        // but the active count and levelIdentity are left as they are.
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null
                || !config.enabled
                || !config.reactiveWaterEnabled
                || !config.reactiveWaterTrailerSplashEnabled) {
            PENDING_MIDDLE_RINGS.clear();
            PENDING_INNER_BANDS.clear();
            PENDING_DROPLET_BURSTS.clear();
            return;
        }

        // spawnTick is absolute: a part queued at game time 100 with a 6-tick delay has spawnTick
        // 106 and fires on the first tick whose game time is 106 or later.
        long gameTime = level.getGameTime();
        Iterator<PendingMiddleRing> iterator = PENDING_MIDDLE_RINGS.iterator();
        while (iterator.hasNext()) {
            PendingMiddleRing pending = iterator.next();
            if (pending.levelIdentity() != currentLevelIdentity) {
                iterator.remove();
                continue;
            }

            if (gameTime < pending.spawnTick()) {
                continue;
            }

            // The entry is removed after this call even if spawnRing skips the ring because of the
            // cap, so a skipped ring is never retried.
            spawnRing(
                    level,
                    pending.x(),
                    pending.surfaceY(),
                    pending.z(),
                    pending.rotationRadians(),
                    true,
                    pending.sizeScale(),
                    pending.animationScale(),
                    config
            );
            // Droplets queued here go into a different list, which this loop's iterator does not
            // touch; any new entry has a spawnTick at least one tick ahead, so the droplet loop
            // below leaves it waiting.
            scheduleDroplets(
                    level,
                    pending.x(),
                    pending.surfaceY(),
                    pending.z(),
                    true,
                    pending.sizeScale(),
                    pending.animationScale(),
                    config
            );
            iterator.remove();
        }

        Iterator<PendingInnerBand> bandIterator = PENDING_INNER_BANDS.iterator();
        while (bandIterator.hasNext()) {
            PendingInnerBand pending = bandIterator.next();
            if (pending.levelIdentity() != currentLevelIdentity) {
                bandIterator.remove();
                continue;
            }

            if (gameTime < pending.spawnTick()) {
                continue;
            }

            spawnBand(
                    level,
                    pending.x(),
                    pending.surfaceY(),
                    pending.z(),
                    pending.sizeScale(),
                    pending.animationScale(),
                    config,
                    true
            );
            bandIterator.remove();
        }

        Iterator<PendingDropletBurst> dropletIterator = PENDING_DROPLET_BURSTS.iterator();
        while (dropletIterator.hasNext()) {
            PendingDropletBurst pending = dropletIterator.next();
            if (pending.levelIdentity() != currentLevelIdentity) {
                dropletIterator.remove();
                continue;
            }

            if (gameTime < pending.spawnTick()) {
                continue;
            }

            // Droplets are not counted against the particle cap; only their configured count
            // limits them.
            spawnDroplets(
                    level,
                    pending.x(),
                    pending.surfaceY(),
                    pending.z(),
                    pending.middle(),
                    pending.sizeScale(),
                    config
            );
            dropletIterator.remove();
        }
    }

    /**
     * Defaults the impact speed to the configured minimum fall speed. For a minimum at or below
     * 3.0, this gives a response of 0, so size and timing are left unchanged.
     */
    static void trigger(ClientLevel level, double x, double surfaceY, double z, ExperimentalConfig config) {
        trigger(level, x, surfaceY, z, config, 1.0,
                config == null ? 0.0 : config.reactiveWaterTrailerSplashMinFallSpeed);
    }

    static void trigger(ClientLevel level, double x, double surfaceY, double z, ExperimentalConfig config, double sizeScale) {
        trigger(level, x, surfaceY, z, config, sizeScale,
                config == null ? 0.0 : config.reactiveWaterTrailerSplashMinFallSpeed);
    }

    /**
     * Spawns the outer parts immediately. The middle ring follows after the configured inner
     * delay, stretched by the impact's animation scale. Only the trailer-splash flag is checked
     * here; the wider enabled flags are checked by tick.
     */
    static void trigger(ClientLevel level, double x, double surfaceY, double z, ExperimentalConfig config, double sizeScale, double impactSpeed) {
        if (level == null || config == null || !config.reactiveWaterTrailerSplashEnabled) {
            return;
        }

        ImpactModifiers impact = impactModifiers(config, impactSpeed);
        // The caller's scale and the impact's size boost are multiplied before clamping. For
        // example, 3.0 × 4.0 = 12.0 is clamped to 8.0.
        double safeSizeScale = sanitizeSizeScale(sizeScale * impact.sizeScale());
        double animationScale = impact.animationScale();
        int cap = Mth.clamp(config.reactiveWaterTrailerSplashParticleCap, 0, 64);
        // At least four free slots are required: with cap 20, an active count of 16 passes and 17
        // rejects the whole splash. A cap below 4 disables splashes entirely.
        if (cap < 4 || TrailerSplashParticle.activeCount() > cap - 4) {
            return;
        }

        // Rotation is clamped to 0–90 degrees; because the four panels repeat every 90 degrees,
        // this range covers every distinct layout.
        double rotation = Math.toRadians(Mth.clamp(config.reactiveWaterTrailerSplashRotationDegrees, 0.0, 90.0));
        spawnRing(level, x, surfaceY, z, rotation, false, safeSizeScale, animationScale, config);
        scheduleDroplets(level, x, surfaceY, z, false, safeSizeScale, animationScale, config);
        spawnBand(level, x, surfaceY, z, safeSizeScale, animationScale, config, false);
        scheduleInnerBand(level, x, surfaceY, z, safeSizeScale, animationScale, config);

        // A lower animation scale lengthens the delay; for example, 6 ticks at scale 0.5 becomes
        // ceil(12) = 12 ticks. Zero stays zero and spawns the middle ring in this call.
        int delay = Mth.clamp(config.reactiveWaterTrailerSplashInnerDelayTicks, 0, 40);
        delay = scaledDelayTicks(delay, animationScale);
        if (delay <= 0) {
            spawnRing(level, x, surfaceY, z, rotation, true, safeSizeScale, animationScale, config);
            scheduleDroplets(level, x, surfaceY, z, true, safeSizeScale, animationScale, config);
            return;
        }

        // The level stamp lets tick drop this entry if the player has switched levels before it
        // fires.
        PENDING_MIDDLE_RINGS.add(new PendingMiddleRing(
                System.identityHashCode(level),
                x,
                surfaceY,
                z,
                rotation,
                safeSizeScale,
                animationScale,
                level.getGameTime() + delay
        ));
    }

    static void triggerLow(ClientLevel level, double x, double surfaceY, double z, ExperimentalConfig config, double sizeScale) {
        triggerLow(level, x, surfaceY, z, config, sizeScale,
                config == null ? 0.0 : config.reactiveWaterTrailerSplashMinFallSpeed);
    }

    /**
     * Lighter splash variant: one low ring plus the outer band, with no droplets and nothing
     * queued. A non-positive low opacity suppresses it, while the opacity value itself is not
     * passed on from here.
     */
    static void triggerLow(ClientLevel level, double x, double surfaceY, double z, ExperimentalConfig config, double sizeScale, double impactSpeed) {
        if (level == null
                || config == null
                || !config.reactiveWaterTrailerSplashEnabled
                || config.reactiveWaterTrailerSplashLowOpacity <= 0.0) {
            return;
        }

        ImpactModifiers impact = impactModifiers(config, impactSpeed);
        double safeSizeScale = sanitizeSizeScale(sizeScale * impact.sizeScale());
        double animationScale = impact.animationScale();
        int cap = Mth.clamp(config.reactiveWaterTrailerSplashParticleCap, 0, 64);
        if (cap < 4 || TrailerSplashParticle.activeCount() > cap - 4) {
            return;
        }

        double rotation = Math.toRadians(Mth.clamp(config.reactiveWaterTrailerSplashRotationDegrees, 0.0, 90.0));
        spawnLowRing(level, x, surfaceY, z, rotation, safeSizeScale, animationScale, config);
        spawnBand(level, x, surfaceY, z, safeSizeScale, animationScale, config, false);
    }

    /**
     * Clears every queue and the active count; with levelIdentity at 0, the next tick starts as if
     * on a fresh level.
     */
    static void reset() {
        levelIdentity = 0;
        PENDING_MIDDLE_RINGS.clear();
        PENDING_INNER_BANDS.clear();
        PENDING_DROPLET_BURSTS.clear();
        TrailerSplashParticle.resetActiveCount();
    }

    /**
     * Chooses the inner or outer droplet delay and count settings by the middle flag. Delay
     * scaling follows the same rule as the middle ring, so droplets stay in step with slowed
     * animations.
     */
    private static void scheduleDroplets(
            ClientLevel level,
            double centerX,
            double surfaceY,
            double centerZ,
            boolean middle,
            double sizeScale,
            double animationScale,
            ExperimentalConfig config
    ) {
        int delay = Mth.clamp(
                middle
                        ? config.reactiveWaterTrailerSplashInnerDropletDelayTicks
                        : config.reactiveWaterTrailerSplashOuterDropletDelayTicks,
                0,
                40
        );
        delay = scaledDelayTicks(delay, animationScale);
        if (delay <= 0) {
            spawnDroplets(level, centerX, surfaceY, centerZ, middle, sizeScale, config);
            return;
        }

        // No animation scale is stored, because spawnDroplets does not use it.
        PENDING_DROPLET_BURSTS.add(new PendingDropletBurst(
                System.identityHashCode(level),
                centerX,
                surfaceY,
                centerZ,
                middle,
                sanitizeSizeScale(sizeScale),
                level.getGameTime() + delay
        ));
    }

    /**
     * Opacity and size here only gate spawning. The particle's velocity slots carry parameters
     * instead of motion: 1.0 or 0.0 for inner versus outer, then the size scale, then the
     * animation scale.
     */
    private static void spawnBand(
            ClientLevel level,
            double x,
            double surfaceY,
            double z,
            double sizeScale,
            double animationScale,
            ExperimentalConfig config,
            boolean inner
    ) {
        double opacity = inner
                ? config.reactiveWaterTrailerSplashInnerBandOpacity
                : config.reactiveWaterTrailerSplashBandOpacity;
        double size = inner
                ? config.reactiveWaterTrailerSplashInnerBandSize
                : config.reactiveWaterTrailerSplashBandSize;
        if (opacity <= 0.0 || size <= 0.0) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Spawning is skipped when the given level is not the client's current one, such as a
        // stale queued call after a world switch.
        if (minecraft == null || minecraft.level != level || minecraft.particleEngine == null) {
            return;
        }

        minecraft.particleEngine.createParticle(
                BloomMod.TRAILER_SPLASH_BAND_PARTICLE,
                x,
                surfaceY,
                z,
                inner ? 1.0 : 0.0,
                sanitizeSizeScale(sizeScale),
                sanitizeAnimationScale(animationScale)
        );
    }

    /**
     * Applies the same opacity and size gates as spawnBand's inner case up front, so no queue
     * entry is made for a band that would be skipped.
     */
    private static void scheduleInnerBand(
            ClientLevel level,
            double x,
            double surfaceY,
            double z,
            double sizeScale,
            double animationScale,
            ExperimentalConfig config
    ) {
        if (config.reactiveWaterTrailerSplashInnerBandOpacity <= 0.0
                || config.reactiveWaterTrailerSplashInnerBandSize <= 0.0) {
            return;
        }

        int delay = Mth.clamp(config.reactiveWaterTrailerSplashInnerBandDelayTicks, 0, 40);
        delay = scaledDelayTicks(delay, animationScale);
        if (delay <= 0) {
            spawnBand(level, x, surfaceY, z, sizeScale, animationScale, config, true);
            return;
        }

        PENDING_INNER_BANDS.add(new PendingInnerBand(
                System.identityHashCode(level),
                x,
                surfaceY,
                z,
                sanitizeSizeScale(sizeScale),
                sanitizeAnimationScale(animationScale),
                level.getGameTime() + delay
        ));
    }

    private static void spawnDroplets(
            ClientLevel level,
            double centerX,
            double surfaceY,
            double centerZ,
            boolean middle,
            double sizeScale,
            ExperimentalConfig config
    ) {
        // Counts are clamped to 0–64 per burst, so the middle and outer bursts of one splash can
        // add up to 128 droplets.
        int count = Mth.clamp(
                middle
                        ? config.reactiveWaterTrailerSplashInnerDropletCount
                        : config.reactiveWaterTrailerSplashOuterDropletCount,
                0,
                64
        );
        if (count <= 0) {
            return;
        }

        double lift = Mth.clamp(
                middle
                        ? config.reactiveWaterTrailerSplashInnerDropletLift
                        : config.reactiveWaterTrailerSplashOuterDropletLift,
                0.0,
                10.0
        );
        double spread = Mth.clamp(config.reactiveWaterTrailerSplashDropletSpread, 0.0, 1.5);

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level != level || minecraft.particleEngine == null) {
            return;
        }

        double entityScale = sanitizeSizeScale(sizeScale);
        double baseSize = Mth.clamp(config.reactiveWaterTrailerSplashSize, 0.25, 4.0) * entityScale;
        double ringScale = middle ? Mth.clamp(config.reactiveWaterTrailerSplashInnerScale, 0.25, 1.0) : 1.0;
        // Droplets start inside a disc around the centre. With splash size 1.0, entity scale 1.0
        // and the outer ring, the radius is 1.0 × 1.0 × 0.18 = 0.18; it never drops below 0.045.
        double spawnRadius = Math.max(0.045, baseSize * ringScale * 0.18);
        // Speed grows with the square root of the entity scale, so a scale of 4.0 only doubles the
        // speed. Middle droplets move 14% slower.
        double velocityScale = Math.sqrt(entityScale) * (middle ? 0.86 : 1.0);
        for (int i = 0; i < count; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // Taking the square root of a uniform sample spreads the points evenly over the disc's
            // area instead of bunching them at the centre.
            double radius = Math.sqrt(RANDOM.nextDouble()) * spawnRadius;
            double x = centerX + Math.cos(angle) * radius;
            double z = centerZ + Math.sin(angle) * radius;
            // Outward speed runs along the spawn angle; with spread 1.0 and velocity scale 1.0, it
            // ranges from 0.016 up to 0.066 per tick, plus a small random sideways jitter.
            double lateralSpeed = spread * (0.016 + RANDOM.nextDouble() * 0.050) * velocityScale;
            double velocityX = Math.cos(angle) * lateralSpeed + randomCentered(0.006 * spread);
            // Upward speed is lift × 0.095–0.17, reduced by a further 12% for middle droplets;
            // lift 0 gives droplets that only spread flat.
            double velocityY = lift * (0.095 + RANDOM.nextDouble() * 0.075) * (middle ? 0.88 : 1.0);
            double velocityZ = Math.sin(angle) * lateralSpeed + randomCentered(0.006 * spread);
            minecraft.particleEngine.createParticle(
                    BloomMod.WATER_SPLASH_DROPLET_PARTICLE,
                    x,
                    surfaceY + 0.055,
                    z,
                    velocityX,
                    velocityY,
                    velocityZ
            );
        }
    }

    /**
     * Each ring repeats the cap check, so a middle ring released later by tick is skipped if the
     * cap has filled in the meantime.
     */
    private static void spawnRing(
            ClientLevel level,
            double centerX,
            double surfaceY,
            double centerZ,
            double rotation,
            boolean middle,
            double sizeScale,
            double animationScale,
            ExperimentalConfig config
    ) {
        int cap = Mth.clamp(config.reactiveWaterTrailerSplashParticleCap, 0, 64);
        if (cap < PANELS_PER_RING || TrailerSplashParticle.activeCount() > cap - PANELS_PER_RING) {
            return;
        }

        double baseSize = Mth.clamp(config.reactiveWaterTrailerSplashSize, 0.25, 4.0) * sanitizeSizeScale(sizeScale);
        double scale = middle ? Mth.clamp(config.reactiveWaterTrailerSplashInnerScale, 0.25, 1.0) : 1.0;
        double spacing = middle
                ? Mth.clamp(config.reactiveWaterTrailerSplashInnerSpacing, 0.25, 1.5)
                : Mth.clamp(config.reactiveWaterTrailerSplashOuterSpacing, 0.5, 2.0);
        // Panels sit half of the scaled ring width from the centre. For example, size 1.0 with
        // outer spacing 1.0 gives 0.5, while the middle ring with inner scale 0.5 and spacing 1.0
        // gives 0.25.
        double radius = baseSize * scale * spacing * 0.5;
        SimpleParticleType type = middle
                ? BloomMod.TRAILER_SPLASH_MIDDLE_PARTICLE
                : BloomMod.TRAILER_SPLASH_OUTER_PARTICLE;

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level != level || minecraft.particleEngine == null) {
            return;
        }

        for (int side = 0; side < PANELS_PER_RING; side++) {
            // sin drives x and cos drives z, so with rotation 0, side 0 lies on +z and side 1 on
            // +x. The yaw goes in the first velocity slot so the particle can face outward.
            double yaw = rotation + side * (Math.PI * 0.5);
            double x = centerX + Math.sin(yaw) * radius;
            double z = centerZ + Math.cos(yaw) * radius;
            minecraft.particleEngine.createParticle(
                    type,
                    x,
                    surfaceY,
                    z,
                    yaw,
                    sizeScale,
                    sanitizeAnimationScale(animationScale)
            );
        }
    }

    /**
     * Unlike spawnRing, there is no cap check here, since triggerLow already made one, and the
     * radius equals the full panel size: a low size of 1.0 at scale 1.0 puts each panel 1.0 from
     * the centre.
     */
    private static void spawnLowRing(
            ClientLevel level,
            double centerX,
            double surfaceY,
            double centerZ,
            double rotation,
            double sizeScale,
            double animationScale,
            ExperimentalConfig config
    ) {
        double panelSize = Mth.clamp(config.reactiveWaterTrailerSplashLowSize, 0.25, 4.0) * sanitizeSizeScale(sizeScale);
        double radius = panelSize;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level != level || minecraft.particleEngine == null) {
            return;
        }

        for (int side = 0; side < PANELS_PER_RING; side++) {
            double yaw = rotation + side * (Math.PI * 0.5);
            double x = centerX + Math.sin(yaw) * radius;
            double z = centerZ + Math.cos(yaw) * radius;
            minecraft.particleEngine.createParticle(
                    BloomMod.TRAILER_SPLASH_LOW_PARTICLE,
                    x,
                    surfaceY,
                    z,
                    yaw,
                    sizeScale,
                    sanitizeAnimationScale(animationScale)
            );
        }
    }

    /**
     * Non-finite scales fall back to 1.0; others are clamped to 0.45–8.0, so 0.1 becomes 0.45.
     */
    private static double sanitizeSizeScale(double sizeScale) {
        if (!Double.isFinite(sizeScale)) {
            return 1.0;
        }

        return Mth.clamp(sizeScale, MIN_ENTITY_SIZE_SCALE, MAX_ENTITY_SIZE_SCALE);
    }

    /**
     * Kept within 0.10–1.0, so animations can only slow down, by up to ten times, and never speed
     * up.
     */
    private static double sanitizeAnimationScale(double animationScale) {
        if (!Double.isFinite(animationScale)) {
            return 1.0;
        }

        return Mth.clamp(animationScale, 0.10, 1.0);
    }

    /**
     * Dividing by the animation scale lengthens a delay, and rounding up with a floor of 1 keeps
     * any positive delay from collapsing to immediate. For example, 1 tick at scale 0.1 becomes
     * 10, and 3 ticks at 1.0 stays 3.
     */
    private static int scaledDelayTicks(int delay, double animationScale) {
        if (delay <= 0) {
            return 0;
        }

        return Math.max(1, Mth.ceil(delay / sanitizeAnimationScale(animationScale)));
    }

    /**
     * Maps impact speed onto a 0–1 response between the threshold and full speed, eases it, and
     * blends each modifier from 1.0 toward its configured target. Example: threshold 0.5, full
     * speed 3.5 and speed 2.0 give 1.5 / 3.0 = 0.5; smoothstep leaves 0.5; with targets 0.4 and
     * 2.0, the animation scale becomes 0.7 and the size scale 1.5.
     */
    private static ImpactModifiers impactModifiers(ExperimentalConfig config, double impactSpeed) {
        double threshold = Mth.clamp(config.reactiveWaterTrailerSplashMinFallSpeed, 0.02, 3.0);
        // A non-finite speed is treated as exactly the threshold, giving a response of 0; negative
        // speeds become 0 and also give 0.
        double safeImpactSpeed = Double.isFinite(impactSpeed)
                ? Math.max(0.0, impactSpeed)
                : threshold;
        // This keeps the divisor below at least 0.5; for example, threshold 3.0 gives a full speed
        // of 3.5, not 3.5 minus nothing.
        double fullResponseSpeed = Math.max(threshold + 0.5, FULL_IMPACT_RESPONSE_SPEED);
        double response = Mth.clamp(
                (safeImpactSpeed - threshold) / (fullResponseSpeed - threshold),
                0.0,
                1.0
        );
        // Smoothstep easing of the impact response.
        response = response * response * (3.0 - 2.0 * response);

        double targetAnimationScale = Mth.clamp(
                config.reactiveWaterTrailerSplashImpactAnimationScale,
                0.10,
                1.0
        );
        // The size target is clamped to at least 1.0, so a hard impact can only enlarge a splash,
        // never shrink it.
        double targetSizeScale = Mth.clamp(config.reactiveWaterTrailerSplashImpactSizeScale, 1.0, 4.0);

        return new ImpactModifiers(
                Mth.lerp(response, 1.0, targetAnimationScale),
                Mth.lerp(response, 1.0, targetSizeScale)
        );
    }

    /**
     * Returns a uniform value between -amount and amount, used to jitter the droplet velocities.
     */
    private static double randomCentered(double amount) {
        return (RANDOM.nextDouble() * 2.0 - 1.0) * amount;
    }

    /**
     * A middle ring waiting for its game tick; the size and animation scales are already
     * sanitized, and rotation is stored in radians.
     */
    private record PendingMiddleRing(
            int levelIdentity,
            double x,
            double surfaceY,
            double z,
            double rotationRadians,
            double sizeScale,
            double animationScale,
            long spawnTick
    ) {
    }

    private record PendingDropletBurst(
            int levelIdentity,
            double x,
            double surfaceY,
            double z,
            boolean middle,
            double sizeScale,
            long spawnTick
    ) {
    }

    /**
     * An inner band waiting for its tick; its opacity and size settings are read again from the
     * live config when it fires.
     */
    private record PendingInnerBand(
            int levelIdentity,
            double x,
            double surfaceY,
            double z,
            double sizeScale,
            double animationScale,
            long spawnTick
    ) {
    }

    /**
     * The animation scale is at most 1.0 and the size scale at least 1.0, and both equal 1.0 when
     * the response is 0.
     */
    private record ImpactModifiers(
            double animationScale,
            double sizeScale
    ) {
    }
}

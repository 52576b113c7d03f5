/*
 * Builds lightweight snapshots of bodies that can disturb a surface near the local player and
 * answers contact queries against them for a horizontal point at a given surface height. The
 * bodies are the player or the boat they ride, plus nearby moving boats and non-passenger living
 * entities. activeBodies rebuilds one shared static list at most once per game tick, level and mob
 * setting, and closestContact scores every body in it and keeps the strongest. Separately,
 * landingImpulse follows the player's ground state from tick to tick and emits a short fading
 * impulse after a hard landing, which landingContact turns into a falloff at a query point.
 */
package com.quavolin.client.experimental.interaction;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Immutable per-tick snapshot of one body: its position, bounding box, movement and the
 * multipliers that shape its contact radius and push.
 */
public final class InteractiveContactBody {
    private static final double BOAT_RADIUS_MULTIPLIER = 2.15;
    private static final double BOAT_PUSH_MULTIPLIER = 1.35;
    /**
     * Acts as a floor in isNearLevel, so a boat matches surfaces up to 1.10 above or below its y
     * even when the caller asks for less.
     */
    private static final double BOAT_LEVEL_TOLERANCE = 1.10;

    /**
     * Half-extents of the mob scan box, which is centred on the primary body and measures 72 by 20
     * by 72 blocks.
     */
    private static final double MOB_SCAN_HORIZONTAL_RANGE = 36.0;
    private static final double MOB_SCAN_VERTICAL_RANGE = 10.0;
    /**
     * Horizontal movement per tick below which an entity counts as still and is not added.
     */
    private static final double MOB_MIN_SPEED = 0.0025;
    /**
     * Caps only the extra bodies, so the shared list holds at most 49 entries counting the primary
     * one.
     */
    private static final int MAX_MOB_BODIES = 48;

    /**
     * A landing only affects surfaces whose height is within this distance of the landing y.
     */
    private static final double LANDING_LEVEL_TOLERANCE = 0.70;
    private static final double LANDING_BASE_RADIUS = 1.55;
    /**
     * Impulses are reported for ages 0 through 4 and then expire.
     */
    private static final int LANDING_IMPULSE_TICKS = 5;

    /**
     * Returned directly to callers and cleared and refilled on the next rebuild, so a held
     * reference changes when a new tick arrives.
     */
    private static final List<InteractiveContactBody> CACHED_BODIES = new ArrayList<>();
    /**
     * The level identity, game time and mob flag together form the cache key checked in
     * activeBodies.
     */
    private static int cachedLevelIdentity;
    private static long cachedGameTime = Long.MIN_VALUE;
    private static boolean cachedMobDisturbanceEnabled;

    /**
     * Landing detection state carried between ticks; it is reset whenever the level identity
     * changes.
     */
    private static int landingLevelIdentity;
    private static long landingUpdateTick = Long.MIN_VALUE;
    private static long landingImpulseTick = Long.MIN_VALUE;
    private static boolean landingLastOnGround = true;
    private static double landingLastYVelocity = 0.0;
    private static double landingX;
    private static double landingY;
    private static double landingZ;
    private static double landingStrength;

    /**
     * Centre position taken from the entity's getX/getY/getZ at snapshot time.
     */
    private final double x;
    private final double y;
    private final double z;
    /**
     * Copy of the bounding box, used by the overlap tests.
     */
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;
    private final Vec3 movement;
    private final boolean boat;
    private final boolean mob;
    /**
     * True when the body touches water; it lets closestContact skip the height check and widen the
     * radius.
     */
    private final boolean waterInteraction;
    private final double radiusMultiplier;
    private final double pushMultiplier;
    /**
     * Minimum vertical tolerance for isNearLevel; 0.0 leaves the caller's tolerance in charge.
     */
    private final double levelTolerance;

    private InteractiveContactBody(
            double x,
            double y,
            double z,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ,
            Vec3 movement,
            boolean boat,
            boolean mob,
            boolean waterInteraction,
            double radiusMultiplier,
            double pushMultiplier,
            double levelTolerance
    ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.movement = movement;
        this.boat = boat;
        this.mob = mob;
        this.waterInteraction = waterInteraction;
        this.radiusMultiplier = radiusMultiplier;
        this.pushMultiplier = pushMultiplier;
        this.levelTolerance = levelTolerance;
    }

    /**
     * When the player rides a boat, the boat stands in for the player with the boat multipliers;
     * otherwise the player is used with neutral multipliers, zero level tolerance and foot water
     * contact.
     */
    public static InteractiveContactBody of(LocalPlayer player) {
        Entity vehicle = player.getVehicle();
        if (vehicle instanceof AbstractBoat boat) {
            AABB box = boat.getBoundingBox();
            return new InteractiveContactBody(
                    boat.getX(),
                    boat.getY(),
                    boat.getZ(),
                    box.minX,
                    box.minY,
                    box.minZ,
                    box.maxX,
                    box.maxY,
                    box.maxZ,
                    boat.getDeltaMovement(),
                    true,
                    false,
                    boat.isInWater(),
                    BOAT_RADIUS_MULTIPLIER,
                    BOAT_PUSH_MULTIPLIER,
                    BOAT_LEVEL_TOLERANCE
            );
        }
        AABB box = player.getBoundingBox();
        return new InteractiveContactBody(
                player.getX(),
                player.getY(),
                player.getZ(),
                box.minX,
                box.minY,
                box.minZ,
                box.maxX,
                box.maxY,
                box.maxZ,
                player.getDeltaMovement(),
                false,
                false,
                WaterContactDetector.hasFeetWaterContact(player),
                1.0,
                1.0,
                0.0
        );
    }

    /**
     * Returns an immutable empty list when there is no level or player; otherwise the first
     * element is always the primary body from of(), followed by moving mobs and boats when mob
     * disturbance is enabled.
     */
    public static List<InteractiveContactBody> activeBodies(LocalPlayer player, ExperimentalConfig config) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || player == null) {
            return List.of();
        }

        ClientLevel level = minecraft.level;
        long gameTime = level.getGameTime();
        // Identity hash of the level object, so switching to another level forces a rebuild even
        // when the game time matches.
        int levelIdentity = System.identityHashCode(level);
        boolean mobsEnabled = config != null && config.interactiveMobDisturbanceEnabled;

        // Repeat calls within the same tick reuse the list without scanning entities again.
        if (cachedGameTime == gameTime && cachedLevelIdentity == levelIdentity && cachedMobDisturbanceEnabled == mobsEnabled) {
            return CACHED_BODIES;
        }

        CACHED_BODIES.clear();

        InteractiveContactBody primary = InteractiveContactBody.of(player);
        CACHED_BODIES.add(primary);

        if (mobsEnabled) {
            addMobBodies(level, player, primary);
        }

        cachedGameTime = gameTime;
        cachedLevelIdentity = levelIdentity;
        cachedMobDisturbanceEnabled = mobsEnabled;
        return CACHED_BODIES;
    }

    /**
     * Returns null when no body is in range. Bodies in water are tested regardless of height when
     * amphibious contacts are included; the rest must be near surfaceY. The radius is baseRadius
     * times the body multiplier, and times waterRadiusMultiplier for water contacts.
     */
    public static Contact closestContact(
            LocalPlayer player,
            ExperimentalConfig config,
            double queryX,
            double queryZ,
            double surfaceY,
            double minimumVerticalTolerance,
            double baseRadius,
            double waterRadiusMultiplier,
            boolean includeAmphibiousContacts,
            double idleDistance
    ) {
        Contact best = null;
        double bestScore = 0.0;

        for (InteractiveContactBody body : activeBodies(player, config)) {
            boolean waterInteraction = includeAmphibiousContacts && body.isWaterInteraction();
            if (!waterInteraction && !body.isNearLevel(surfaceY, minimumVerticalTolerance)) {
                continue;
            }

            double radius = baseRadius * body.radiusMultiplier();
            if (waterInteraction) {
                radius *= waterRadiusMultiplier;
            }

            double dx = queryX - body.x();
            double dz = queryZ - body.z();
            double distanceSqr = dx * dx + dz * dz;
            if (distanceSqr > radius * radius) {
                continue;
            }

            // The tiny floor keeps distance above zero when the query point sits exactly on the
            // body centre.
            double distance = Math.sqrt(Math.max(0.000001, distanceSqr));
            double moveSpeed = body.horizontalSpeed();
            // An almost still body still counts when the point is within idleDistance, so standing
            // right at a surface keeps a contact.
            if (moveSpeed < 0.003 && distance > idleDistance) {
                continue;
            }

            // Example: radius 1.0, distance 0.5 and speed 0.1 give proximity 0.5 and speedWeight
            // 0.55 + 0.7 = 1.25, so the score is 0.625 times pushMultiplier; speedWeight stops
            // rising at 1.95 from a speed of 0.2.
            double proximity = 1.0 - clamp(distance / radius, 0.0, 1.0);
            double speedWeight = 0.55 + Math.min(1.40, moveSpeed * 7.0);
            double score = proximity * speedWeight * body.pushMultiplier();
            // The comparison is strict and starts at 0, so ties go to the earlier body and a zero
            // score at the radius edge is never chosen.
            if (score > bestScore) {
                bestScore = score;
                best = new Contact(body, dx, dz, distance, proximity, moveSpeed, waterInteraction);
            }
        }

        return best;
    }

    /**
     * Returns null when the feature is off or nothing is available. The landing state is updated
     * at most once per game tick, however many times this is called within it.
     */
    public static LandingImpulse landingImpulse(LocalPlayer player, ExperimentalConfig config) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || player == null || config == null || !config.interactiveLandingPuffEnabled) {
            return null;
        }

        ClientLevel level = minecraft.level;
        long gameTime = level.getGameTime();
        int levelIdentity = System.identityHashCode(level);

        // On a new level the previous ground state is seeded from the player, so the first tick
        // there cannot register a landing.
        if (levelIdentity != landingLevelIdentity) {
            landingLevelIdentity = levelIdentity;
            landingUpdateTick = Long.MIN_VALUE;
            landingImpulseTick = Long.MIN_VALUE;
            landingLastOnGround = player.onGround();
            landingLastYVelocity = player.getDeltaMovement().y;
        }

        if (landingUpdateTick != gameTime) {
            boolean onGround = player.onGround();
            double yVelocity = player.getDeltaMovement().y;
            // Impact speed comes from the vertical velocity stored on the previous tick, while the
            // player was still airborne.
            double impactSpeed = -landingLastYVelocity;
            double minImpactSpeed = clamp(config.interactiveLandingPuffMinVelocity, 0.0, 0.60);

            // A landing is a change from airborne to grounded with enough downward speed, outside
            // water, not riding anything and not spectating.
            if (!landingLastOnGround && onGround && impactSpeed >= minImpactSpeed && !player.isInWater() && player.getVehicle() == null && !player.isSpectator()) {
                landingImpulseTick = gameTime;
                landingX = player.getX();
                landingY = player.getY();
                landingZ = player.getZ();
                double strengthScale = clamp(config.interactiveLandingPuffStrength, 0.0, 3.0);
                // Example: with a minimum of 0.30 and an impact of 0.50, the base is 0.42 + 0.20 *
                // 2.60 = 0.94, which is kept within 0.38 to 1.35 and then scaled by the configured
                // strength of at most 3.
                landingStrength = clamp(0.42 + (impactSpeed - minImpactSpeed) * 2.60, 0.38, 1.35) * strengthScale;
            }

            landingLastOnGround = onGround;
            landingLastYVelocity = yVelocity;
            landingUpdateTick = gameTime;
        }

        if (landingImpulseTick == Long.MIN_VALUE) {
            return null;
        }

        long age = gameTime - landingImpulseTick;
        // A negative age, where game time lies before the stored landing tick, is treated as no
        // impulse.
        if (age < 0 || age >= LANDING_IMPULSE_TICKS) {
            return null;
        }

        double fade = 1.0 - (double) age / (double) LANDING_IMPULSE_TICKS;
        // Smoothstep easing: ages 0, 2 and 4 give fades of 1.0, 0.6 and 0.2, which ease to 1.0,
        // 0.648 and 0.104.
        double easedFade = fade * fade * (3.0 - 2.0 * fade);
        return new LandingImpulse(landingX, landingY, landingZ, landingStrength * easedFade, age);
    }

    /**
     * Adds a height check and a horizontal radius to the impulse from landingImpulse and returns
     * null when the point lies outside either.
     */
    public static LandingContact landingContact(
            LocalPlayer player,
            ExperimentalConfig config,
            double queryX,
            double queryZ,
            double surfaceY,
            double effectiveCameraWaterRadiusScale
    ) {
        LandingImpulse impulse = landingImpulse(player, config);
        if (impulse == null || Math.abs(impulse.y() - surfaceY) > LANDING_LEVEL_TOLERANCE) {
            return null;
        }

        double configuredRadius = config == null ? 1.0 : clamp(config.interactiveLandingPuffRadius, 0.25, 3.0);
        // Example: the default radius scale of 1.0 and a configured radius of 1.0 give 1.55
        // blocks; the camera scale cannot go below 0.25.
        double radius = LANDING_BASE_RADIUS * Math.max(0.25, effectiveCameraWaterRadiusScale) * configuredRadius;
        double dx = queryX - impulse.x();
        double dz = queryZ - impulse.z();
        double distanceSqr = dx * dx + dz * dz;
        if (distanceSqr > radius * radius) {
            return null;
        }

        double distance = Math.sqrt(Math.max(0.000001, distanceSqr));
        double proximity = 1.0 - clamp(distance / radius, 0.0, 1.0);
        // Smoothstep over proximity, so the falloff is flat near the centre and at the rim: a raw
        // 0.5 stays 0.5 and a raw 0.2 becomes 0.104.
        proximity = proximity * proximity * (3.0 - 2.0 * proximity);
        return new LandingContact(dx, dz, distance, proximity, impulse.strength(), impulse.age());
    }

    /**
     * Scans around the primary body, which is the boat when the player rides one, and adds moving
     * entities until the cap is reached.
     */
    private static void addMobBodies(ClientLevel level, LocalPlayer player, InteractiveContactBody primary) {
        Vec3 center = new Vec3(primary.x(), primary.y(), primary.z());
        AABB bounds = AABB.ofSize(center, MOB_SCAN_HORIZONTAL_RANGE * 2.0, MOB_SCAN_VERTICAL_RANGE * 2.0, MOB_SCAN_HORIZONTAL_RANGE * 2.0);
        List<Entity> entities = level.getEntitiesOfClass(Entity.class, bounds);

        int added = 0;
        for (Entity entity : entities) {
            if (entity == player || !entity.isAlive() || entity.isSpectator()) {
                continue;
            }

            Vec3 movement = resolvedClientMovement(entity);
            double speed = Math.sqrt(movement.x() * movement.x() + movement.z() * movement.z());
            if (speed < MOB_MIN_SPEED) {
                continue;
            }

            // Entities that are neither boats nor free living entities, passengers included, are
            // skipped without counting toward the cap.
            if (entity instanceof AbstractBoat boat) {
                CACHED_BODIES.add(fromBoat(boat, movement));
            } else if (entity instanceof LivingEntity living && !living.isPassenger()) {
                CACHED_BODIES.add(fromMob(living, movement));
            } else {
                continue;
            }

            added++;
            if (added >= MAX_MOB_BODIES) {
                break;
            }
        }
    }

    /**
     * Picks whichever is horizontally larger, the synced delta movement or the position change
     * since the previous tick. An entity with zero synced delta that moved 0.2 blocks therefore
     * reports the observed 0.2.
     */
    private static Vec3 resolvedClientMovement(Entity entity) {
        Vec3 synced = entity.getDeltaMovement();
        double observedX = entity.getX() - entity.xo;
        double observedY = entity.getY() - entity.yo;
        double observedZ = entity.getZ() - entity.zo;

        double syncedHorizontalSqr = synced.x() * synced.x() + synced.z() * synced.z();
        double observedHorizontalSqr = observedX * observedX + observedZ * observedZ;
        if (observedHorizontalSqr <= syncedHorizontalSqr) {
            return synced;
        }
        return new Vec3(observedX, observedY, observedZ);
    }

    /**
     * Example: a width of 0.6 gives a radius multiplier of 0.55 + 0.39 = 0.94 and a push
     * multiplier of 0.84. Width is kept within 0.30 to 1.60 first, and the results within 0.70 to
     * 1.45 and 0.55 to 1.25.
     */
    private static InteractiveContactBody fromMob(LivingEntity entity, Vec3 movement) {
        double width = clamp(entity.getBbWidth(), 0.30, 1.60);
        double radiusMultiplier = clamp(0.55 + width * 0.65, 0.70, 1.45);
        double pushMultiplier = clamp(0.45 + width * 0.65, 0.55, 1.25);
        AABB box = entity.getBoundingBox();
        return new InteractiveContactBody(
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                box.minX,
                box.minY,
                box.minZ,
                box.maxX,
                box.maxY,
                box.maxZ,
                movement,
                false,
                true,
                WaterContactDetector.hasFeetWaterContact(entity),
                radiusMultiplier,
                pushMultiplier,
                0.55
        );
    }

    /**
     * Matches the ridden-boat branch of of() but takes the movement already resolved by
     * resolvedClientMovement.
     */
    private static InteractiveContactBody fromBoat(AbstractBoat boat, Vec3 movement) {
        AABB box = boat.getBoundingBox();
        return new InteractiveContactBody(
                boat.getX(),
                boat.getY(),
                boat.getZ(),
                box.minX,
                box.minY,
                box.minZ,
                box.maxX,
                box.maxY,
                box.maxZ,
                movement,
                true,
                false,
                boat.isInWater(),
                BOAT_RADIUS_MULTIPLIER,
                BOAT_PUSH_MULTIPLIER,
                BOAT_LEVEL_TOLERANCE
        );
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public Vec3 movement() {
        return movement;
    }

    public boolean isBoat() {
        return boat;
    }

    public boolean isMob() {
        return mob;
    }

    /**
     * The player argument is ignored; the result is the stored water flag.
     */
    public boolean isWaterInteraction(LocalPlayer ignoredPlayer) {
        return isWaterInteraction();
    }

    public boolean isWaterInteraction() {
        return waterInteraction;
    }

    public double radiusMultiplier() {
        return radiusMultiplier;
    }

    public double pushMultiplier() {
        return pushMultiplier;
    }

    /**
     * The 0.015 inset means boxes that only touch, or overlap by less than the inset, do not count
     * as overlapping.
     */
    public boolean overlapsVertical(double minY, double maxY) {
        double contactInset = 0.015;
        return this.maxY > minY + contactInset && this.minY < maxY - contactInset;
    }

    /**
     * Same rule on both horizontal axes with a 0.001 inset; all four comparisons must pass.
     */
    public boolean overlapsHorizontal(double minX, double maxX, double minZ, double maxZ) {
        double contactInset = 0.001;
        return this.maxX > minX + contactInset
                && this.minX < maxX - contactInset
                && this.maxZ > minZ + contactInset
                && this.minZ < maxZ - contactInset;
    }

    /**
     * The larger of the two tolerances wins: a boat checked with 0.5 accepts 1.10, and the player
     * accepts exactly the caller's value.
     */
    public boolean isNearLevel(double surfaceY, double tolerance) {
        double effectiveTolerance = Math.max(tolerance, levelTolerance);
        return Math.abs(y - surfaceY) <= effectiveTolerance;
    }

    /**
     * Ignores vertical movement, so falling alone never counts as horizontal speed.
     */
    public double horizontalSpeed() {
        return Math.sqrt(movement.x() * movement.x() + movement.z() * movement.z());
    }

    /**
     * dx and dz run from the body centre to the query point; proximity is linear from 1 at the
     * centre to 0 at the radius.
     */
    public record Contact(InteractiveContactBody body, double dx, double dz, double distance, double proximity, double moveSpeed, boolean waterInteraction) {
        public Vec3 movement() {
            return body.movement();
        }

        public double pushMultiplier() {
            return body.pushMultiplier();
        }
    }

    /**
     * Strength already includes the eased fade for the current age.
     */
    public record LandingImpulse(double x, double y, double z, double strength, long age) {
    }

    /**
     * Proximity here is already smoothstepped, and strength is the faded impulse strength.
     */
    public record LandingContact(double dx, double dz, double distance, double proximity, double strength, long age) {
    }
}

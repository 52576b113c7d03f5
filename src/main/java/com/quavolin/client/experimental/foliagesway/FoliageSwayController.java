/*
 * Tracks a per-block bend for foliage that nearby contact bodies push, and hands that state to
 * terrain rendering. Each client tick, tick() gathers contacts from bodies near the player into
 * Draft accumulators keyed by plant root position. It turns each Draft into a Bend by a spring
 * step or a direct transition, relaxes entries that were not touched, and swaps the result into
 * the shared ACTIVE map while refreshing its XZ bounds and fieldVersion. Render-side calls then
 * read that state: rasterizeField writes bends into a texture, and uploadTerrainUniforms or
 * sodiumVulkanUniforms publish the enabled flag, smoothed tick fraction, bend amount and bounds.
 * reset empties all of it when the feature is off or there is no world.
 */
package com.quavolin.client.experimental.foliagesway;

import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.interaction.InteractiveContactBody;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.lwjgl.opengl.GL20;

public final class FoliageSwayController {
    public static final String ENABLED_UNIFORM = "u_ShineFoliageInteractionEnabled";
    public static final String TICK_ALPHA_UNIFORM = "u_ShineFoliageInteractionTickAlpha";
    public static final String BEND_UNIFORM = "u_ShineFoliageInteractionBend";
    public static final String BOUNDS_UNIFORM = "u_ShineFoliageInteractionBounds";

    /**
     * ACTIVE_THRESHOLD is the minimum contact force in accumulateBody and the minimum velocity
     * that keeps a bend alive; REMOVE_THRESHOLD is the minimum displacement that keeps a fading
     * bend.
     */
    private static final double ACTIVE_THRESHOLD = 0.01;
    private static final double REMOVE_THRESHOLD = 0.02;
    private static final double RENDER_THRESHOLD = 0.001;
    /**
     * One 20 Hz game tick; elapsed time since the last tick is divided by this to get a 0..1
     * interpolation fraction.
     */
    private static final long TICK_NANOS = 50_000_000L;
    /**
     * Marker alpha is 150 + group * 5 + flags, with group 0..7 and flags 0..3, so codes run from
     * 150 to 188 and a group's flag values never reach the next group's base.
     */
    private static final int MARKER_ALPHA_BASE = 150;
    private static final int MARKER_GROUP_STRIDE = 5;
    private static final int MARKER_WIND_FLAG = 1;
    private static final int MARKER_WORLD_SHADOW_FLAG = 2;
    /**
     * Sixteen height slots are laid out as a 4 by 4 grid of 64 by 64 block tiles in the field
     * texture.
     */
    private static final int HEIGHT_SLOT_COUNT = 16;
    private static final int FIELD_WORLD_SIZE = 64;
    /**
     * Same limit as the spring step's magnitude clamp, so a clamped bend encodes to the end of the
     * byte range.
     */
    private static final float MAX_ENCODED_BEND = 6.0F;

    /**
     * Current bend per plant root; tick and reset replace its contents, while getBend,
     * rasterizeField and the uniform methods read it.
     */
    private static final ConcurrentHashMap<BlockPos, Bend> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Uniform locations cached per GL program id until clearUniformCache empties the cache.
     */
    private static final Map<Integer, UniformLocations> UNIFORM_LOCATIONS = new HashMap<>();
    /**
     * Best score written so far per (slot, z, x) during one rasterization: 64 * 64 * 16 = 65536
     * entries.
     */
    private static final float[] FIELD_SCORES = new float[FIELD_WORLD_SIZE * FIELD_WORLD_SIZE * HEIGHT_SLOT_COUNT];
    private static boolean initialized;
    private static boolean interactionEnabled;
    /**
     * Starts at Long.MIN_VALUE so that any other version seen on the first tick refreshes
     * currentBendAmount.
     */
    private static long lastConfigVersion = Long.MIN_VALUE;
    private static long lastTickNanos = System.nanoTime();
    /**
     * Incremented whenever the active field was or becomes non-empty, so callers of fieldVersion()
     * can detect a change.
     */
    private static volatile long fieldVersion;
    private static volatile double currentBendAmount = 0.36;
    /**
     * Integer block XZ extent of ACTIVE keys, all zero when ACTIVE is empty.
     */
    private static int activeMinX;
    private static int activeMinZ;
    private static int activeMaxX;
    private static int activeMaxZ;

    private FoliageSwayController() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
    }

    /**
     * Every exit path, early or not, ends with FoliageSwaySoundController.tick, so sound keeps
     * ticking while interaction is off.
     */
    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            reset(minecraft);
            FoliageSwaySoundController.tick(minecraft);
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        long configVersion = ExperimentalConfigManager.version();
        // The bend amount is only re-read from config when the config version moves.
        if (configVersion != lastConfigVersion) {
            lastConfigVersion = configVersion;
            currentBendAmount = Mth.clamp(config.interactiveFoliageSwayBend, 0.05D, 0.75D);
        }

        if (!ShineMasterToggle.enabled() || !config.enabled || !config.interactiveFoliageSwayEnabled) {
            reset(minecraft);
            FoliageSwaySoundController.tick(minecraft);
            return;
        }

        if (config.interactiveFoliageSwayIntensity <= 0.0D) {
            reset(minecraft);
            FoliageSwaySoundController.tick(minecraft);
            return;
        }

        // From here on interaction is on; all tuning values are clamped so out-of-range config
        // cannot push the simulation outside these limits.
        interactionEnabled = true;
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        double radius = Mth.clamp(config.interactiveFoliageSwayRadius, 0.25D, 4.0D);
        double range = Mth.clamp(config.interactiveFoliageSwayRange, 2.0D, 32.0D);
        double baseIntensity = Mth.clamp(config.interactiveFoliageSwayIntensity, 0.0D, 5.0D);
        double decay = Mth.clamp(config.interactiveFoliageSwayDecay, 0.01D, 0.40D);
        double speedBoost = Mth.clamp(config.interactiveFoliageSwaySpeedBoost, 0.0D, 2.5D);
        boolean springEnabled = config.interactiveFoliageSwaySpringEnabled;
        double springStrength = Mth.clamp(config.interactiveFoliageSwaySpringStrength, 0.02D, 0.65D);
        double springBounce = Mth.clamp(config.interactiveFoliageSwaySpringBounce, 0.0D, 1.0D);
        // Collects the contributions of every body this tick, keyed by plant root, before any Bend
        // is built.
        Map<BlockPos, Draft> drafts = new HashMap<>();

        for (InteractiveContactBody body : InteractiveContactBody.activeBodies(player, config)) {
            double playerDx = body.x() - player.getX();
            double playerDz = body.z() - player.getZ();
            // Squared horizontal distance from the player; with range 8, a body at dx 6, dz 6
            // gives 72 > 64 and is skipped.
            if (playerDx * playerDx + playerDz * playerDz > range * range) {
                continue;
            }
            accumulateBody(level, body, config, radius, baseIntensity, speedBoost, drafts);
        }

        // Touched roots get a new Bend built from this tick's Draft and their previous Bend.
        HashMap<BlockPos, Bend> next = new HashMap<>();
        long now = System.nanoTime();
        for (Map.Entry<BlockPos, Draft> entry : drafts.entrySet()) {
            Draft draft = entry.getValue();
            Bend old = ACTIVE.get(entry.getKey());
            Bend bend = draft.toBend(old, now, springEnabled, springStrength, springBounce);
            next.put(entry.getKey(), bend);
        }

        // Roots no longer touched relax toward zero, by spring or linear decay, and are dropped
        // once isActive is false.
        for (Map.Entry<BlockPos, Bend> entry : ACTIVE.entrySet()) {
            BlockPos pos = entry.getKey();
            if (next.containsKey(pos)) {
                continue;
            }
            Bend old = entry.getValue();
            Bend faded = springEnabled ? old.springStep(0.0D, 0.0D, springStrength, springBounce, now) : old.linearFade(decay, now);
            if (faded.isActive()) {
                next.put(pos, faded);
            }
        }

        // A tick that goes from empty to empty leaves fieldVersion unchanged.
        boolean fieldChanged = !ACTIVE.isEmpty() || !next.isEmpty();
        ACTIVE.clear();
        ACTIVE.putAll(next);
        // Anchors the tickAlpha interpolation to the moment ACTIVE was replaced.
        lastTickNanos = now;
        updateActiveBounds();
        if (fieldChanged) {
            fieldVersion++;
        }
        FoliageSwaySoundController.tick(minecraft);
    }

    /**
     * Applies a preview bend amount immediately instead of waiting for the next config version
     * change, and clears state if the preview disables the feature.
     */
    public static void onConfigPreviewChanged() {
        Minecraft minecraft = Minecraft.getInstance();
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        currentBendAmount = Mth.clamp(config.interactiveFoliageSwayBend, 0.05D, 0.75D);
        if (!ShineMasterToggle.enabled() || !config.enabled || !config.interactiveFoliageSwayEnabled || config.interactiveFoliageSwayIntensity <= 0.0D) {
            reset(minecraft);
        }
    }

    static Bend getBend(BlockPos pos) {
        return pos == null ? null : ACTIVE.get(pos);
    }

    static double bendAmount() {
        return currentBendAmount;
    }

    public static boolean isPotentialTarget(BlockState state) {
        return FoliageSwayTargets.isPotentialTarget(state);
    }

    /**
     * Replaces the alpha byte with a code and keeps RGB. Example: x 3, z 4 gives parity 1; a
     * double plant makes group 3; the wind flag alone gives alpha 150 + 15 + 1 = 166.
     */
    public static int markInteractionArgb(int argb, BlockPos pos, BlockState state, boolean windCandidate, boolean animatedWorldShadow) {
        if (pos == null || state == null) {
            return argb;
        }

        int parity = (pos.getX() & 1) | ((pos.getZ() & 1) << 1);
        boolean doublePlant = state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF);
        int group = parity * 2 + (doublePlant ? 1 : 0);
        int flags = (windCandidate ? MARKER_WIND_FLAG : 0) | (animatedWorldShadow ? MARKER_WORLD_SHADOW_FLAG : 0);
        int alpha = MARKER_ALPHA_BASE + group * MARKER_GROUP_STRIDE + flags;
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

    public static long fieldVersion() {
        return fieldVersion;
    }

    public static void clearUniformCache() {
        UNIFORM_LOCATIONS.clear();
    }

    /**
     * Writes nothing unless interaction is on, ACTIVE is non-empty and worldSize is 64; only
     * texels of active roots are written, and the rest of the image is left as it was.
     */
    public static void rasterizeField(NativeImage image, int originX, int originY, int originZ, int worldSize, int grassFieldExtent) {
        if (image == null || !interactionEnabled || ACTIVE.isEmpty() || worldSize != FIELD_WORLD_SIZE) {
            return;
        }

        float[] scores = FIELD_SCORES;
        // Starting at -1 lets a score of 0 still win the first write to a texel.
        Arrays.fill(scores, -1.0F);
        for (Map.Entry<BlockPos, Bend> entry : ACTIVE.entrySet()) {
            BlockPos pos = entry.getKey();
            int localX = pos.getX() - originX;
            int localZ = pos.getZ() - originZ;
            // Height is stored as four times the offset above originY, so only offsets 0..63 fit
            // in the byte.
            int encodedHeight = (pos.getY() - originY) * 4;
            if (localX < 0 || localX >= worldSize || localZ < 0 || localZ >= worldSize || encodedHeight < 0 || encodedHeight > 255) {
                continue;
            }

            // Height slots are tiled 4 wide; the strongest bend per texel wins.
            int slot = Math.floorMod(pos.getY(), HEIGHT_SLOT_COUNT);
            Bend bend = entry.getValue();
            double currentMagnitude = Math.sqrt(bend.x() * bend.x() + bend.z() * bend.z());
            double previousMagnitude = Math.sqrt(bend.previousX() * bend.previousX() + bend.previousZ() * bend.previousZ());
            // Taking the larger of current and previous magnitude keeps a bend that is just
            // releasing competitive for its texel.
            float score = (float)Math.max(currentMagnitude, previousMagnitude);
            // Index layout is slot-major, then z, then x; for example y = -3 gives floorMod slot
            // 13.
            int scoreIndex = (slot * worldSize + localZ) * worldSize + localX;
            if (score <= scores[scoreIndex]) {
                continue;
            }

            scores[scoreIndex] = score;
            // Slot 13 sits in tile column 13 & 3 = 1 and tile row 13 >> 2 = 3; with localX 10 that
            // is texelX 74 and texelY grassFieldExtent + localZ + 192.
            int texelX = localX + (slot & 3) * worldSize;
            int texelY = grassFieldExtent + localZ + (slot >> 2) * worldSize;
            image.setPixel(texelX, texelY, encodeBendPixel(bend.x(), bend.z(), encodedHeight));
            // The previous-tick bend goes in a second texel grassFieldExtent to the right of the
            // current one.
            image.setPixel(texelX + grassFieldExtent, texelY, encodeBendPixel(bend.previousX(), bend.previousZ(), encodedHeight));
        }
    }

    /**
     * Program 0 is skipped; locations are looked up once per program, and each uniform is only set
     * when its location is not -1, the value GL returns for an absent uniform.
     */
    public static void uploadTerrainUniforms(int programId) {
        if (programId == 0) {
            return;
        }

        UniformLocations uniforms = UNIFORM_LOCATIONS.computeIfAbsent(programId, UniformLocations::new);
        boolean shaderEnabled = interactionEnabled && !ACTIVE.isEmpty();
        if (uniforms.enabled >= 0) {
            GL20.glUniform1i(uniforms.enabled, shaderEnabled ? 1 : 0);
        }
        if (uniforms.tickAlpha >= 0) {
            // Smoothstep of the fraction of a tick elapsed: 25 ms gives 0.5 to 0.5, 12.5 ms gives
            // 0.25 to 0.15625.
            double alpha = Mth.clamp((System.nanoTime() - lastTickNanos) / (double)TICK_NANOS, 0.0D, 1.0D);
            alpha = alpha * alpha * (3.0D - 2.0D * alpha);
            GL20.glUniform1f(uniforms.tickAlpha, (float)alpha);
        }
        if (uniforms.bend >= 0) {
            GL20.glUniform1f(uniforms.bend, (float)currentBendAmount);
        }
        if (uniforms.bounds >= 0) {
            // Bounds widen by one block below and two above, since a block at maxX spans to maxX +
            // 1; active x 10..12 becomes 9..14.
            GL20.glUniform4f(
                    uniforms.bounds,
                    activeMinX - 1.0F,
                    activeMinZ - 1.0F,
                    activeMaxX + 2.0F,
                    activeMaxZ + 2.0F
            );
        }
    }

    /**
     * Computes the same values as uploadTerrainUniforms but returns them instead of calling GL,
     * with no location cache.
     */
    public static VulkanUniforms sodiumVulkanUniforms() {
        boolean shaderEnabled = interactionEnabled && !ACTIVE.isEmpty();
        double alpha = Mth.clamp((System.nanoTime() - lastTickNanos) / (double)TICK_NANOS, 0.0D, 1.0D);
        alpha = alpha * alpha * (3.0D - 2.0D * alpha);
        return new VulkanUniforms(
                shaderEnabled,
                (float)alpha,
                (float)currentBendAmount,
                activeMinX - 1.0F,
                activeMinZ - 1.0F,
                activeMaxX + 2.0F,
                activeMaxZ + 2.0F
        );
    }

    /**
     * Packs red = x axis, green = z axis, blue = encoded height, alpha = 255.
     */
    private static int encodeBendPixel(double x, double z, int encodedHeight) {
        int red = encodeBendAxis(x);
        int green = encodeBendAxis(z);
        return 0xFF000000 | (red << 16) | (green << 8) | encodedHeight;
    }

    /**
     * Square-root companding gives small bends more resolution: 1.5 gives sqrt(0.25) = 0.5 and
     * byte 191; -6 gives 0; 0 gives 127.5, rounded to 128.
     */
    private static int encodeBendAxis(double value) {
        double normalizedMagnitude = Math.sqrt(Mth.clamp(Math.abs(value) / MAX_ENCODED_BEND, 0.0D, 1.0D));
        double signed = Math.copySign(normalizedMagnitude, value);
        return Mth.clamp((int)Math.round((signed * 0.5D + 0.5D) * 255.0D), 0, 255);
    }

    /**
     * Bounds are recomputed from scratch over all keys whenever ACTIVE is replaced or cleared.
     */
    private static void updateActiveBounds() {
        if (ACTIVE.isEmpty()) {
            activeMinX = activeMinZ = activeMaxX = activeMaxZ = 0;
            return;
        }

        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : ACTIVE.keySet()) {
            minX = Math.min(minX, pos.getX());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        activeMinX = minX;
        activeMinZ = minZ;
        activeMaxX = maxX;
        activeMaxZ = maxZ;
    }

    /**
     * Scans a square of half-width r around the body across four layers, y - 1 to y + 2, and adds
     * a force to the Draft of each matching plant root.
     */
    private static void accumulateBody(
            ClientLevel level,
            InteractiveContactBody body,
            ExperimentalConfig config,
            double radius,
            double baseIntensity,
            double speedBoost,
            Map<BlockPos, Draft> drafts
    ) {
        double bodyRadius = radius * body.radiusMultiplier();
        // At least one block, so radius 0.25 with multiplier 1 still scans from -1 to 1.
        int r = Math.max(1, (int)Math.ceil(bodyRadius));
        int baseX = Mth.floor(body.x());
        int baseY = Mth.floor(body.y());
        int baseZ = Mth.floor(body.z());
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // A root is counted once per body, so both halves of a double plant add only one
        // contribution; separate bodies each add their own.
        Set<BlockPos> visitedRoots = new HashSet<>();

        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                for (int y = -1; y <= 2; y++) {
                    mutable.set(baseX + x, baseY + y, baseZ + z);
                    BlockState state = level.getBlockState(mutable);
                    if (!FoliageSwayTargets.isEnabledTarget(state, config)) {
                        continue;
                    }

                    VoxelShape shape = state.getShape(level, mutable);
                    AABB bounds = shape.isEmpty() ? null : shape.bounds();
                    // An empty shape is treated as a full block for the overlap and contact center
                    // tests.
                    if (bounds == null) {
                        if (!body.overlapsVertical(mutable.getY(), mutable.getY() + 1.0D)) {
                            continue;
                        }
                    } else if (!body.overlapsVertical(mutable.getY() + bounds.minY, mutable.getY() + bounds.maxY)) {
                        continue;
                    }

                    // Mobs and boats skip the horizontal box test and rely only on the distance
                    // test below.
                    if (!body.isMob() && !body.isBoat()) {
                        double minX = mutable.getX() + (bounds == null ? 0.0D : bounds.minX);
                        double maxX = mutable.getX() + (bounds == null ? 1.0D : bounds.maxX);
                        double minZ = mutable.getZ() + (bounds == null ? 0.0D : bounds.minZ);
                        double maxZ = mutable.getZ() + (bounds == null ? 1.0D : bounds.maxZ);
                        if (!body.overlapsHorizontal(minX, maxX, minZ, maxZ)) {
                            continue;
                        }
                    }

                    BlockPos targetPos = targetPosition(mutable, state);
                    // The contact point is the center of the shape's XZ bounds, or the block
                    // center when the shape is empty.
                    double contactX = mutable.getX() + (bounds == null ? 0.5D : (bounds.minX + bounds.maxX) * 0.5D);
                    double contactZ = mutable.getZ() + (bounds == null ? 0.5D : (bounds.minZ + bounds.maxZ) * 0.5D);
                    double dx = contactX - body.x();
                    double dz = contactZ - body.z();
                    double distanceSquared = dx * dx + dz * dz;
                    if (distanceSquared > bodyRadius * bodyRadius) {
                        continue;
                    }

                    // The 1e-6 floor keeps the normalizations below from dividing by zero.
                    double distance = Math.sqrt(Math.max(1.0E-6D, distanceSquared));
                    double proximity = 1.0D - Mth.clamp(distance / bodyRadius, 0.0D, 1.0D);
                    double force = proximity * baseIntensity * body.pushMultiplier();
                    double moveSpeed = body.horizontalSpeed();
                    // Example: distance 0.5 in bodyRadius 1 gives proximity 0.5; with intensity 1
                    // and push 1 the force is 0.5; speed 0.1 with boost 1 gives 0.7 + min(1, 0.8)
                    // = 1.5, so the force becomes 0.75.
                    force *= 0.70D + Math.min(speedBoost, moveSpeed * 8.0D * speedBoost);
                    if (force <= ACTIVE_THRESHOLD) {
                        continue;
                    }

                    BlockPos key = targetPos.immutable();
                    // Weak contacts are rejected before the root is marked, so the other half of a
                    // double plant can still contribute.
                    if (!visitedRoots.add(key)) {
                        continue;
                    }

                    Vec3 movement = body.movement();
                    double nx = dx / distance;
                    double nz = dz / distance;
                    double movementDot = dx * movement.x() + dz * movement.z();
                    // The default direction points from the body to the contact. A moving body
                    // that is almost on the contact, or whose offset points against its movement,
                    // reuses the root's previous bend direction, or its own movement direction if
                    // there is none.
                    if (moveSpeed > 0.001D && (distance < 0.08D || movementDot <= 0.0D)) {
                        Bend previous = ACTIVE.get(key);
                        if (previous != null && previous.intensity() > 1.0E-6D) {
                            nx = previous.unitX();
                            nz = previous.unitZ();
                        } else {
                            nx = movement.x() / moveSpeed;
                            nz = movement.z() / moveSpeed;
                        }
                    }

                    // Only bodies that are neither mobs nor boats record grass contact sounds.
                    if (!body.isMob() && !body.isBoat() && FoliageSwayTargets.isGrassSoundTarget(state, config)) {
                        FoliageSwaySoundController.recordGrassContact(
                                targetPos.getX() + 0.5D,
                                targetPos.getY() + 0.20D,
                                targetPos.getZ() + 0.5D,
                                force,
                                moveSpeed
                        );
                    }

                    drafts.computeIfAbsent(key, ignored -> new Draft()).add(nx, nz, force, baseIntensity * 2.0D);
                }
            }
        }
    }

    /**
     * The upper half of a double plant maps to the block below, so both halves share one root key.
     */
    private static BlockPos targetPosition(BlockPos pos, BlockState state) {
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            return pos.below();
        }
        return pos;
    }

    /**
     * Does nothing when already empty and disabled; otherwise clears ACTIVE, re-anchors the tick
     * timer, zeroes the bounds and bumps fieldVersion.
     */
    private static void reset(Minecraft minecraft) {
        if (ACTIVE.isEmpty() && !interactionEnabled) {
            return;
        }

        boolean changed = interactionEnabled || !ACTIVE.isEmpty();
        interactionEnabled = false;
        ACTIVE.clear();
        lastTickNanos = System.nanoTime();
        updateActiveBounds();
        if (changed) {
            fieldVersion++;
        }
    }

    /**
     * Sums force-weighted direction vectors and total force for one root during a tick.
     */
    private static final class Draft {
        private double weightedX;
        private double weightedZ;
        private double intensity;

        private void add(double nx, double nz, double force, double maxIntensity) {
            this.weightedX += nx * force;
            this.weightedZ += nz * force;
            // Total force is capped at maxIntensity, which accumulateBody passes as twice the base
            // intensity.
            this.intensity = Math.min(maxIntensity, this.intensity + force);
        }

        /**
         * Example: contacts (1, 0) and (0, 1), each of force 0.5, sum to (0.5, 0.5) with length
         * 0.707, so the unit direction is (0.707, 0.707), intensity 1, and the target is (0.707,
         * 0.707).
         */
        private Bend toBend(Bend old, long now, boolean springEnabled, double springStrength, double springBounce) {
            double length = Math.sqrt(this.weightedX * this.weightedX + this.weightedZ * this.weightedZ);
            // When the weighted directions cancel out, the old bend's direction is kept, or +X for
            // a new root.
            double nx = length > 1.0E-6D ? this.weightedX / length : old == null ? 1.0D : old.unitX();
            double nz = length > 1.0E-6D ? this.weightedZ / length : old == null ? 0.0D : old.unitZ();
            double shapedIntensity = Mth.clamp(intensity, 0.0D, 5.0D);
            double targetX = nx * shapedIntensity;
            double targetZ = nz * shapedIntensity;

            if (old == null) {
                // A new root under the spring starts at rest and takes one step toward its target;
                // without the spring it jumps straight to the target.
                return springEnabled ? Bend.rest(now).springStep(targetX, targetZ, springStrength, springBounce, now) : Bend.first(targetX, targetZ, now);
            }
            return springEnabled
                    ? old.springStep(targetX, targetZ, springStrength, springBounce, now)
                    : old.transition(targetX, targetZ, now);
        }
    }

    public record Sample(double x, double z) {
    }

    /**
     * Holds the displacement, the spring velocity, the previous tick's displacement and the time
     * of the update.
     */
    public record Bend(double x, double z, double velocityX, double velocityZ, double previousX, double previousZ, long updateNanos) {
        private static Bend rest(long now) {
            return new Bend(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, now);
        }

        private static Bend first(double x, double z, long now) {
            return new Bend(x, z, 0.0D, 0.0D, 0.0D, 0.0D, now);
        }

        /**
         * A direct move to a new displacement; velocity resets to zero and the old displacement
         * becomes the previous one.
         */
        private Bend transition(double x, double z, long now) {
            return new Bend(x, z, 0.0D, 0.0D, this.x, this.z, now);
        }

        /**
         * Shrinks the magnitude by decay while keeping direction: (0.3, 0.4) has intensity 0.5,
         * and decay 0.1 scales it by 0.8 to (0.24, 0.32).
         */
        private Bend linearFade(double decay, long now) {
            double intensity = intensity();
            if (intensity <= 1.0E-6D) {
                return new Bend(0.0D, 0.0D, 0.0D, 0.0D, x, z, now);
            }
            double nextIntensity = Math.max(0.0D, intensity - decay);
            double scale = nextIntensity / intensity;
            return new Bend(x * scale, z * scale, 0.0D, 0.0D, x, z, now);
        }

        private Bend springStep(double targetX, double targetZ, double strength, double bounce, long now) {
            // Damping ranges from 0.48 to 0.93. Example: from rest toward target 1 with strength
            // 0.2 and bounce 0, velocity becomes 0.096 and so does the displacement.
            double damping = 0.48D + bounce * 0.45D;
            double nextVelocityX = (velocityX + (targetX - x) * strength) * damping;
            double nextVelocityZ = (velocityZ + (targetZ - z) * strength) * damping;
            double nextX = x + nextVelocityX;
            double nextZ = z + nextVelocityZ;
            double maxMagnitude = 6.0D;
            double magnitude = Math.sqrt(nextX * nextX + nextZ * nextZ);
            // Clamping to magnitude 6 scales the velocity by the same factor, so the spring does
            // not keep pushing past the limit.
            if (magnitude > maxMagnitude) {
                double scale = maxMagnitude / magnitude;
                nextX *= scale;
                nextZ *= scale;
                nextVelocityX *= scale;
                nextVelocityZ *= scale;
            }
            return new Bend(nextX, nextZ, nextVelocityX, nextVelocityZ, x, z, now);
        }

        /**
         * A bend stays while it is displaced or still moving, so a spring crossing zero is not
         * dropped mid-swing.
         */
        private boolean isActive() {
            return intensity() > REMOVE_THRESHOLD || velocityMagnitude() > ACTIVE_THRESHOLD;
        }

        public double intensity() {
            return Math.sqrt(x * x + z * z);
        }

        private double velocityMagnitude() {
            return Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
        }

        /**
         * For a zero bend the unit direction falls back to (1, 0), matching Draft.toBend's
         * default.
         */
        private double unitX() {
            double intensity = intensity();
            return intensity > 1.0E-6D ? x / intensity : 1.0D;
        }

        private double unitZ() {
            double intensity = intensity();
            return intensity > 1.0E-6D ? z / intensity : 0.0D;
        }
    }

    /**
     * Each location is -1 when the program lacks that uniform.
     */
    private record UniformLocations(int enabled, int tickAlpha, int bend, int bounds) {
        private UniformLocations(int programId) {
            this(
                    GL20.glGetUniformLocation(programId, ENABLED_UNIFORM),
                    GL20.glGetUniformLocation(programId, TICK_ALPHA_UNIFORM),
                    GL20.glGetUniformLocation(programId, BEND_UNIFORM),
                    GL20.glGetUniformLocation(programId, BOUNDS_UNIFORM)
            );
        }
    }

    public record VulkanUniforms(boolean enabled, float tickAlpha, float bend, float minX, float minZ, float maxX, float maxZ) {
    }
}

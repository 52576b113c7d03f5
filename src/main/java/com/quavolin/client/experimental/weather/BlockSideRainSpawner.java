/*
 * Starts block-side rain streaks on the horizontal faces of configured blocks next to sampled open
 * air. It also supplies the weather mode, surface test and support-block lookup that
 * BlockSideRainParticle calls every tick. onAnimateTick passes each sampled position through
 * config, particle cap, weather, distance, sky and rain checks, then tries the four faces in
 * random order and spawns at most one particle. Shared static state is the target block set,
 * rebuilt when the id list's hash changes, and the weather mode, cached for one game tick. tick
 * clears that state and the live particle count when the client's level is absent or replaced.
 */
package com.quavolin.client.experimental.weather;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockSideRainSpawner {
    private static final Direction[] HORIZONTAL_FACES = {
        Direction.NORTH,
        Direction.SOUTH,
        Direction.WEST,
        Direction.EAST
    };
    /**
     * Distance a spawned particle sits in front of the block's surface, along the face normal.
     */
    private static final double FACE_OFFSET = 0.004;

    /**
     * Identity set matching Block instances by reference; refreshTargets replaces it whole rather
     * than editing it.
     */
    private static Set<Block> targetBlocks = Collections.newSetFromMap(new IdentityHashMap<>());
    private static int targetListHash;
    private static boolean targetsInitialized;
    private static int lastLevelIdentity;
    /**
     * Long.MIN_VALUE never equals a game time, so storing it forces currentMode to recompute on
     * its next call.
     */
    private static long cachedModeTick = Long.MIN_VALUE;
    private static WeatherMode cachedMode = WeatherMode.NONE;

    private BlockSideRainSpawner() {
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null) {
            resetRuntime();
            return;
        }
        // The level's identity hash tells a new level from the old one without keeping a reference
        // to it.
        int levelIdentity = System.identityHashCode(minecraft.level);
        if (levelIdentity != lastLevelIdentity) {
            lastLevelIdentity = levelIdentity;
            // cachedMode itself is left alone; the reset tick alone forces a fresh mode on the
            // next query.
            cachedModeTick = Long.MIN_VALUE;
            BlockSideRainParticle.resetActiveCount();
        }
    }

    /**
     * Spawns only when the sampled position is air-like (no fluid, no collision shape), so
     * particles land on a wall facing open space.
     */
    public static void onAnimateTick(
        ClientLevel level,
        BlockState sampledState,
        BlockPos sampledPos,
        RandomSource random
    ) {
        if (level == null
            || sampledState == null
            || sampledPos == null
            || random == null) {
            return;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // A cap of zero or less disables spawning; otherwise no new particle starts once the live
        // count reaches the cap.
        if (config == null
            || !config.enabled
            || !config.blockSideRainEnabled
            || config.blockSideRainParticleCap <= 0
            || BlockSideRainParticle.activeCount() >= config.blockSideRainParticleCap) {
            return;
        }

        WeatherMode mode = currentMode(config, level);
        if (!mode.active()
            || !sampledState.getFluidState().isEmpty()
            || !sampledState.getCollisionShape(level, sampledPos).isEmpty()) {
            return;
        }

        refreshTargets(config);
        if (targetBlocks.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        // Range is clamped to 4 to 32 blocks and compared squared against the block centre, e.g. a
        // range of 16 allows a squared distance up to 256.
        double range = Mth.clamp(config.blockSideRainRange, 4.0, 32.0);
        if (minecraft.player.distanceToSqr(sampledPos.getX() + 0.5, sampledPos.getY() + 0.5, sampledPos.getZ() + 0.5) > range * range) {
            return;
        }
        if (!level.canSeeSky(sampledPos) || !CustomRainSpawner.isRainAt(level, sampledPos)) {
            return;
        }
        // Light rain must also be enabled for the biome at the sampled position.
        if (mode.lightRain()) {
            String biomeId = level.getBiome(sampledPos).unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("");
            if (!config.lightRainEnabledInBiome(biomeId)) {
                return;
            }
        }

        double density = Mth.clamp(config.blockSideRainDensity, 0.0, 4.0);
        // Per-face spawn chance, e.g. density 1 with amount 1 gives 0.24, and density 4 gives
        // 0.96; a weaker weather amount lowers it.
        double chance = Mth.clamp(density * mode.amount() * 0.24, 0.0, 1.0);
        // A random starting face, combined with the return after the first success, keeps any one
        // direction from being favoured.
        int start = random.nextInt(HORIZONTAL_FACES.length);
        for (int index = 0; index < HORIZONTAL_FACES.length; index++) {
            Direction fromAirToBlock = HORIZONTAL_FACES[(start + index) % HORIZONTAL_FACES.length];
            BlockPos targetPos = sampledPos.relative(fromAirToBlock);
            BlockState targetState = level.getBlockState(targetPos);
            if (!targetBlocks.contains(targetState.getBlock())) {
                continue;
            }
            if (random.nextDouble() > chance) {
                continue;
            }
            // The block lies in direction fromAirToBlock from the air, so its face pointing back
            // at the air is the opposite one, e.g. a block to the north exposes its south face.
            Direction exposedFace = fromAirToBlock.getOpposite();
            if (spawnOnExactFace(level, targetPos, targetState, exposedFace, mode, random)) {
                return;
            }
        }
    }

    /**
     * One shared result serves each game tick, whatever config or level is passed later in that
     * tick.
     */
    static WeatherMode currentMode(ExperimentalConfig config, ClientLevel level) {
        if (config == null || level == null || !config.blockSideRainEnabled) {
            return WeatherMode.NONE;
        }
        long tick = level.getGameTime();
        if (cachedModeTick == tick) {
            return cachedMode;
        }

        float rain = Mth.clamp(level.getRainLevel(1.0F), 0.0F, 1.0F);
        // Vanilla rain above 0.001 takes precedence; if standard weather is disabled, this yields
        // NONE instead of falling through to light rain.
        if (rain > 0.001F && config.blockSideRainStandardWeather) {
            float thunder = Mth.clamp(level.getThunderLevel(1.0F), 0.0F, 1.0F);
            // Thunder raises the amount by up to 35 percent, capped at 1, e.g. rain 0.8 with full
            // thunder gives 1.08, clamped to 1.0.
            cachedMode = new WeatherMode(true, false, Mth.clamp(rain * (1.0 + thunder * 0.35), 0.0, 1.0));
        } else if (rain <= 0.001F && config.blockSideRainLightRain) {
            double lightRain = Mth.clamp(LightRainController.intensity(level), 0.0, 1.0);
            cachedMode = lightRain > 0.001 ? new WeatherMode(true, true, lightRain) : WeatherMode.NONE;
        } else {
            cachedMode = WeatherMode.NONE;
        }
        cachedModeTick = tick;
        return cachedMode;
    }

    /**
     * Targets are refreshed first so config edits reach particles already moving; a valid surface
     * is a target block whose neighbour on the given horizontal face has no fluid and no collision
     * shape.
     */
    static boolean isValidSurface(ClientLevel level, BlockPos pos, Direction face, ExperimentalConfig config) {
        refreshTargets(config);
        if (level == null || pos == null || face == null || !face.getAxis().isHorizontal()) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (!targetBlocks.contains(state.getBlock())) {
            return false;
        }
        BlockState outside = level.getBlockState(pos.relative(face));
        return outside.getFluidState().isEmpty()
            && outside.getCollisionShape(level, pos.relative(face)).isEmpty();
    }

    static BlockPos supportPos(double x, double y, double z, Direction face) {
        // Particles sit 0.004 outside the face, so stepping 0.035 back against it lands inside the
        // block, e.g. the east face of a full block at x 10: 11.004 - 0.035 = 10.969, block x 10.
        double inward = 0.035;
        return BlockPos.containing(x - face.getStepX() * inward, y, z - face.getStepZ() * inward);
    }

    private static boolean spawnOnExactFace(
        ClientLevel level,
        BlockPos pos,
        BlockState state,
        Direction face,
        WeatherMode mode,
        RandomSource random
    ) {
        // Blocks without collision fall back to their outline shape; a block with neither cannot
        // host a particle.
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) {
            shape = state.getShape(level, pos);
        }
        if (shape.isEmpty()) {
            return false;
        }

        // Up to four random points, kept 0.04 in from the face edges and between 0.08 and 0.95 in
        // height; a point where the shape has no extent gives a non-finite surface and is retried.
        for (int attempt = 0; attempt < 4; attempt++) {
            double localX = 0.04 + random.nextDouble() * 0.92;
            double localY = 0.08 + random.nextDouble() * 0.87;
            double localZ = 0.04 + random.nextDouble() * 0.92;
            double x;
            double y = pos.getY() + localY;
            double z;
            if (face.getAxis() == Direction.Axis.X) {
                // On a positive face the shape's far edge along the axis at that point is the
                // exposed surface; on a negative face it is the near edge.
                double surface = face.getAxisDirection() == Direction.AxisDirection.POSITIVE
                    ? shape.max(Direction.Axis.X, localY, localZ)
                    : shape.min(Direction.Axis.X, localY, localZ);
                if (!Double.isFinite(surface)) {
                    continue;
                }
                x = pos.getX() + surface + face.getStepX() * FACE_OFFSET;
                z = pos.getZ() + localZ;
            } else {
                double surface = face.getAxisDirection() == Direction.AxisDirection.POSITIVE
                    ? shape.max(Direction.Axis.Z, localX, localY)
                    : shape.min(Direction.Axis.Z, localX, localY);
                if (!Double.isFinite(surface)) {
                    continue;
                }
                x = pos.getX() + localX;
                z = pos.getZ() + surface + face.getStepZ() * FACE_OFFSET;
            }

            // The velocity slots carry the face X step, the light-rain marker and the face Z step,
            // which BlockSideRainParticle's constructor decodes.
            double marker = mode.lightRain() ? 1.0 : 0.0;
            level.addParticle(BloomMod.BLOCK_SIDE_RAIN_PARTICLE, x, y, z,
                face.getStepX(), marker, face.getStepZ());
            return true;
        }
        return false;
    }

    private static void refreshTargets(ExperimentalConfig config) {
        // A null config or id list gives hash 0 and an empty set.
        List<String> ids = config == null ? null : config.blockSideRainBlocks;
        int hash = ids == null ? 0 : ids.hashCode();
        // Rebuilds only when the list's hash differs from the last build.
        if (targetsInitialized && hash == targetListHash) {
            return;
        }
        Set<Block> rebuilt = Collections.newSetFromMap(new IdentityHashMap<>());
        if (ids != null) {
            for (String value : ids) {
                try {
                    Identifier id = Identifier.parse(value);
                    // Ids missing from the block registry are dropped without error.
                    if (BuiltInRegistries.BLOCK.containsKey(id)) {
                        rebuilt.add(BuiltInRegistries.BLOCK.getValue(id));
                    }
                } catch (RuntimeException ignored) {
                    // Malformed ids are skipped.
                }
            }
        }
        // The new set replaces the old one only once it is complete.
        targetBlocks = rebuilt;
        targetListHash = hash;
        targetsInitialized = true;
    }

    private static void resetRuntime() {
        // A zeroed identity makes the next level seen by tick count as a change.
        lastLevelIdentity = 0;
        cachedModeTick = Long.MIN_VALUE;
        cachedMode = WeatherMode.NONE;
        BlockSideRainParticle.resetActiveCount();
    }

    /**
     * NONE is inactive with amount 0, which sets particle alpha to zero and sends every live
     * particle into ending on its next tick.
     */
    record WeatherMode(boolean active, boolean lightRain, double amount) {
        private static final WeatherMode NONE = new WeatherMode(false, false, 0.0);
    }
}

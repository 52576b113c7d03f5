/*
 * Spawns client-side ground litter particles around the local player every unpaused client tick,
 * in the overworld only, with one independent spawn stream per particle kind. tick resets the
 * shared static state when the level instance changes and detects cave entry for branches, then
 * runs tickKind for each kind and finally hands control to the particle class for contact sounds.
 * tickKind keeps a fractional per-kind budget in a static array and spends it one sample at a time
 * on trySpawn. trySpawn picks a random column in range, finds a surface with findGroundPlacement,
 * applies the column quota and spacing checks, and spawns either one piece or a pile through
 * spawnPile. Every spawn goes through level.addParticle.
 */
package com.quavolin.client.experimental.groundlitter;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.fogfx.FogFxProfileResolver;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class InteractiveGroundLitterSpawner {
    private static final RandomSource RANDOM = RandomSource.create();
    private static final double BASE_SPAWN_RATE = 0.72D;
    private static final double SURFACE_OFFSET = 0.026D;
    private static final double SCATTER_DUPLICATE_DISTANCE = 0.52D;
    private static final double MIN_SCATTER_DUPLICATE_DISTANCE = 0.16D;
    private static final double PILE_DUPLICATE_DISTANCE = 0.045D;
    /**
     * Mixed with the kind ordinal in trySpawn so that each kind gets its own column quota pattern
     * from the same block coordinates.
     */
    private static final long COLUMN_QUOTA_SALT = 5179888462739277375L;
    /**
     * One fractional spawn budget per kind, indexed by ordinal, carried between ticks so that
     * budgets below one sample per tick still add up to spawns.
     */
    private static final double[] SPAWN_ACCUMULATORS = new double[InteractiveGroundLitterParticle.Kind.values().length];
    /**
     * Identity hash of the level seen last tick; resetAll sets it to 0, so the next valid level is
     * treated as new.
     */
    private static int lastLevelIdentity;
    /**
     * Previous tick's branch cave flag, kept so the branch removal fires only on the tick the
     * player enters a cave.
     */
    private static boolean lastBranchCaveContext;

    private InteractiveGroundLitterSpawner() {
    }

    public static void tick(Minecraft minecraft) {
        // Any missing client piece wipes all budgets and active counts, so the next level starts
        // from zero.
        if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.particleEngine == null) {
            resetAll();
            return;
        }
        // A paused game returns before any state changes, so budgets and the cave flag stay frozen
        // until play resumes.
        if (minecraft.isPaused()) {
            return;
        }

        ClientLevel level = minecraft.level;
        // An identity hash is used because only a new ClientLevel instance, as after a world or
        // dimension change, should reset the counters.
        int levelIdentity = System.identityHashCode(level);
        if (levelIdentity != lastLevelIdentity) {
            lastLevelIdentity = levelIdentity;
            lastBranchCaveContext = false;
            for (InteractiveGroundLitterParticle.Kind kind : InteractiveGroundLitterParticle.Kind.values()) {
                SPAWN_ACCUMULATORS[kind.ordinal()] = 0.0D;
                InteractiveGroundLitterParticle.resetActiveCount(kind);
            }
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // True only when config is present, the mod and branch litter are both enabled, the level
        // is the overworld, and the player's block position counts as a cave for the fog resolver.
        boolean branchCaveContext = config != null
                && config.enabled
                && config.branchLitterEnabled
                && level.dimension().equals(Level.OVERWORLD)
                && FogFxProfileResolver.isCaveContext(level, minecraft.player.blockPosition());
        // Entering a cave clears the branches that are already on the ground.
        if (branchCaveContext && !lastBranchCaveContext) {
            InteractiveGroundLitterParticle.removeAll(InteractiveGroundLitterParticle.Kind.BRANCH);
        }
        // Stored after the check, so staying in a cave does not remove branches again on every
        // tick.
        lastBranchCaveContext = branchCaveContext;

        // config may still be null here; tickKind zeroes that kind's budget and returns in that
        // case.
        for (InteractiveGroundLitterParticle.Kind kind : InteractiveGroundLitterParticle.Kind.values()) {
            tickKind(kind, level, minecraft.player, config, branchCaveContext);
        }

        // Runs on every unpaused tick with a level, whatever the spawn results were.
        InteractiveGroundLitterParticle.tickContactSounds(minecraft, config);
    }

    private static void tickKind(
            InteractiveGroundLitterParticle.Kind kind,
            ClientLevel level,
            LocalPlayer player,
            ExperimentalConfig config,
            boolean branchCaveContext
    ) {
        int ordinal = kind.ordinal();
        // Each disabling condition zeroes the budget, so nothing is banked while a kind is off and
        // no burst follows re-enabling it.
        if (config == null || !config.enabled || !kind.enabled(config) || !level.dimension().equals(Level.OVERWORLD)) {
            SPAWN_ACCUMULATORS[ordinal] = 0.0D;
            return;
        }
        if (isSuppressedByCave(kind, branchCaveContext)) {
            SPAWN_ACCUMULATORS[ordinal] = 0.0D;
            return;
        }

        double density = kind.density(config);
        if (density <= 0.0D || kind.particleCap(config) <= 0) {
            SPAWN_ACCUMULATORS[ordinal] = 0.0D;
            return;
        }

        int particleCap = Math.max(0, kind.particleCap(config));
        int targetCount = GroundDecorationPopulation.targetCount(BASE_SPAWN_RATE, density, particleCap);
        int activeCount = InteractiveGroundLitterParticle.activeCount(kind);
        // At or above target the budget is cut to at most one sample, so a freed slot can be
        // refilled next tick without a backlog of spawns.
        if (activeCount >= targetCount) {
            SPAWN_ACCUMULATORS[ordinal] = Math.min(SPAWN_ACCUMULATORS[ordinal], 1.0D);
            return;
        }

        int maxSpawnsThisTick = GroundDecorationPopulation.maxSpawnsThisTick(
                config,
                targetCount,
                activeCount,
                maxSpawnsPerTick(kind, density, config)
        );
        int maxSamplesThisTick = Math.max(1, kind.scanAttempts(config));
        // The budget is capped at twice the per-tick sample limit; with scanAttempts 8 it never
        // exceeds 16.
        SPAWN_ACCUMULATORS[ordinal] = Math.min(
                maxSamplesThisTick * 2.0D,
                SPAWN_ACCUMULATORS[ordinal]
                        + GroundDecorationPopulation.budgetPerTick(config, targetCount, activeCount)
        );
        int samples = 0;
        int spawned = 0;
        // Stops at whichever limit comes first: budget below one, samples used up, spawns made, or
        // the live count reaching target, which is read again on every pass.
        while (SPAWN_ACCUMULATORS[ordinal] >= 1.0D
                && samples < maxSamplesThisTick
                && spawned < maxSpawnsThisTick
                && InteractiveGroundLitterParticle.activeCount(kind) < targetCount) {
            // Each sample costs one unit whether or not it spawns, so failed placements still use
            // up budget.
            SPAWN_ACCUMULATORS[ordinal] -= 1.0D;
            samples++;
            if (trySpawn(
                    kind,
                    level,
                    player,
                    config,
                    targetCount,
                    Math.max(0, targetCount - InteractiveGroundLitterParticle.activeCount(kind))
            )) {
                spawned++;
            }
        }
    }

    private static boolean trySpawn(
            InteractiveGroundLitterParticle.Kind kind,
            ClientLevel level,
            LocalPlayer player,
            ExperimentalConfig config,
            int fullAreaTarget,
            int remainingCapacity
    ) {
        if (remainingCapacity <= 0) {
            return false;
        }
        double spawnRange = kind.spawnRange(config);
        // Taking the square root of the uniform draw spreads points evenly over the disc area;
        // without it they would bunch near the player. A draw of 0.25 gives half the spawn range.
        double offsetDistance = Math.sqrt(RANDOM.nextDouble()) * spawnRange;
        double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
        int x = Mth.floor(player.getX() + Math.cos(angle) * offsetDistance);
        int z = Mth.floor(player.getZ() + Math.sin(angle) * offsetDistance);
        GroundPlacement placement = findGroundPlacement(kind, level, config, x, Mth.floor(player.getY()), z);
        if (placement == null) {
            return false;
        }
        // Rejects points within one block of the player, since distanceToSqr is squared and the
        // limit is 1.0.
        if (player.distanceToSqr(placement.x, placement.y, placement.z) < 1.0D) {
            return false;
        }
        int blockX = Mth.floor(placement.x);
        int blockZ = Mth.floor(placement.z);
        int columnQuota = GroundDecorationPopulation.columnQuota(
                blockX,
                blockZ,
                COLUMN_QUOTA_SALT + kind.ordinal() * 0x9E3779B97F4A7C15L,
                fullAreaTarget,
                spawnRange,
                GroundDecorationPopulation.averagePiecesPerAnchor(
                        kind.pileChance(config),
                        kind.pileCount(config)
                )
        );
        // A quota of zero bars the column outright; otherwise it is full once its count for this
        // kind at this height reaches the quota.
        if (columnQuota <= 0
                || InteractiveGroundLitterParticle.countInColumn(kind, blockX, blockZ, placement.y) >= columnQuota) {
            return false;
        }
        // The spacing radius shrinks as density grows, from scatterDuplicateDistance.
        if (InteractiveGroundLitterParticle.hasNearby(kind, placement.x, placement.y, placement.z, scatterDuplicateDistance(kind, config))) {
            return false;
        }

        double pileChance = kind.pileChance(config);
        // With pileChance 0 no random draw is taken and the single-piece path is used.
        if (pileChance > 0.0D && RANDOM.nextDouble() < pileChance) {
            return spawnPile(kind, level, player, config, placement, remainingCapacity);
        }
        spawnPiece(kind, level, placement.x, placement.y, placement.z, 0.0D);
        return true;
    }

    /**
     * Returns true on every path, because it either places some pieces or falls back to one piece
     * at the origin.
     */
    private static boolean spawnPile(
            InteractiveGroundLitterParticle.Kind kind,
            ClientLevel level,
            LocalPlayer player,
            ExperimentalConfig config,
            GroundPlacement origin,
            int remainingCapacity
    ) {
        int targetCount = kind.pileCount(config);
        // Scales pileCount by a random factor from 0.65 to 1.35 and clamps the result to at least
        // 1 and at most the remaining capacity; pileCount 20 yields 13 to 27 pieces.
        int count = Mth.clamp(
                (int) Math.round(targetCount * (0.65D + RANDOM.nextDouble() * 0.70D)),
                1,
                remainingCapacity
        );
        double radius = kind.pileRadius(config);
        double maxHeight = kind.pileHeight(config);
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            // Each piece gets up to six position attempts; if all fail, that piece is skipped
            // rather than retried later.
            for (int attempt = 0; attempt < 6; attempt++) {
                // The exponent 1.35 pushes offsets toward the pile centre, so the middle is denser
                // than the rim.
                double pileOffset = Math.pow(RANDOM.nextDouble(), 1.35D) * radius;
                double pileAngle = RANDOM.nextDouble() * Math.PI * 2.0D;
                double x = origin.x + Math.cos(pileAngle) * pileOffset;
                double z = origin.z + Math.sin(pileAngle) * pileOffset;
                // Scans around the origin's height so pile pieces settle near the same level as
                // the anchor.
                GroundPlacement placement = findGroundPlacement(kind, level, config, Mth.floor(x), Mth.floor(origin.y), Mth.floor(z));
                // Pile pieces use a slightly looser player distance of 0.85 squared than the 1.0
                // used for anchors.
                if (placement == null || player.distanceToSqr(placement.x, placement.y, placement.z) < 0.85D) {
                    continue;
                }
                // The tiny spacing here lets pile pieces sit almost on top of each other, unlike
                // scattered pieces.
                if (InteractiveGroundLitterParticle.hasNearby(kind, placement.x, placement.y, placement.z, PILE_DUPLICATE_DISTANCE)) {
                    continue;
                }
                double heightOffset = 0.0D;
                // Pieces on water keep a height offset of zero.
                if (!placement.waterSurface) {
                    double normalizedDistance = Math.sqrt(distanceSquared(origin.x, origin.z, placement.x, placement.z))
                            / Math.max(0.001D, radius);
                    // centerBuild is 1 at the origin and falls to 0 at or beyond the radius.
                    double centerBuild = 1.0D - Mth.clamp(normalizedDistance, 0.0D, 1.0D);
                    // layerBuild rises from 0 for the first piece to 1 for the last, so later
                    // pieces are placed higher.
                    double layerBuild = count <= 1 ? 0.0D : i / (double) (count - 1);
                    double localHeight = InteractiveGroundLitterParticle.localPileHeight(
                            kind,
                            placement.x,
                            placement.y,
                            placement.z,
                            radius,
                            maxHeight
                    );
                    // Worked example: maxHeight 0.3, centerBuild 0.5 and layerBuild 0.5 give 0.3 ×
                    // 0.5 = 0.15 before the 0.72 to 1.28 jitter.
                    heightOffset = maxHeight
                            * (centerBuild * 0.72D + layerBuild * 0.28D)
                            * (0.72D + RANDOM.nextDouble() * 0.56D);
                    // The offset is never below what localPileHeight reports for that spot and is
                    // clamped to the range 0 to maxHeight.
                    heightOffset = Mth.clamp(Math.max(heightOffset, localHeight), 0.0D, maxHeight);
                }
                spawnPiece(kind, level, placement.x, placement.y, placement.z, heightOffset);
                spawned++;
                break;
            }
        }
        // Ensures at least one particle appears at the anchor when every attempt failed.
        if (spawned <= 0) {
            spawnPiece(kind, level, origin.x, origin.y, origin.z, 0.0D);
        }
        return true;
    }

    private static void spawnPiece(
            InteractiveGroundLitterParticle.Kind kind,
            ClientLevel level,
            double x,
            double y,
            double z,
            double heightOffset
    ) {
        // heightOffset is passed in the y velocity slot of addParticle, with zero in the x and z
        // slots.
        level.addParticle(kind.particleType(), x, y, z, 0.0D, heightOffset, 0.0D);
    }

    private static GroundPlacement findGroundPlacement(
            InteractiveGroundLitterParticle.Kind kind,
            ClientLevel level,
            ExperimentalConfig config,
            int x,
            int centerY,
            int z
    ) {
        // Scans from five blocks above to eight below the given height, kept inside the world's
        // build limits; centerY 64 scans from 69 down to 56.
        int maxY = Mth.clamp(centerY + 5, level.getMinY() + 1, level.getMaxY() - 2);
        int minY = Mth.clamp(centerY - 8, level.getMinY() + 1, level.getMaxY() - 2);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(x, maxY, z);
        // Scanning top-down returns the highest usable surface in the range.
        for (int y = maxY; y >= minY; y--) {
            mutable.set(x, y, z);
            BlockState support = level.getBlockState(mutable);
            // The block above the support must have no fluid and be air, leaves or replaceable, or
            // this height is skipped.
            if (!isOpenSpace(level.getBlockState(mutable.above()))) {
                continue;
            }
            Surface supportSurface = surfaceForSupport(kind, level, mutable, support);
            if (supportSurface != null && allowsInitialSpawn(kind, level, config, mutable, mutable.above())) {
                // The x and z are jittered within 0.1 to 0.9 of the block, keeping pieces off
                // block edges.
                return new GroundPlacement(x + 0.1D + RANDOM.nextDouble() * 0.8D, supportSurface.y, z + 0.1D + RANDOM.nextDouble() * 0.8D, supportSurface.water);
            }
        }
        return null;
    }

    /**
     * Only the branch, petal and beach-surface kinds have extra rules here, and each of them needs
     * sky light above zero at the spawn space; every other kind is always allowed.
     */
    private static boolean allowsInitialSpawn(
            InteractiveGroundLitterParticle.Kind kind,
            ClientLevel level,
            ExperimentalConfig config,
            BlockPos supportPos,
            BlockPos spawnSpace
    ) {
        if (kind == InteractiveGroundLitterParticle.Kind.BRANCH) {
            if (level.getBrightness(LightLayer.SKY, spawnSpace) <= 0) {
                return false;
            }
            if (isOceanBiome(level, supportPos)) {
                return false;
            }
            // Branches are also kept off spots where the space above the spawn block holds water.
            if (isWater(level.getBlockState(spawnSpace)) || isWater(level.getBlockState(spawnSpace.above()))) {
                return false;
            }
        }
        if (kind == InteractiveGroundLitterParticle.Kind.PETAL) {
            if (level.getBrightness(LightLayer.SKY, spawnSpace) <= 0) {
                return false;
            }
            if (kind.cherryBiomesOnly(config) && !isCherryBiome(level, supportPos)) {
                return false;
            }
        }
        if (kind.requiresBeachSurface()) {
            if (level.getBrightness(LightLayer.SKY, spawnSpace) <= 0) {
                return false;
            }
            if (kind.beachBiomesOnly(config) && !isAllowedDrySurfaceBiome(kind, level, supportPos)) {
                return false;
            }
        }
        return true;
    }

    private static Surface surfaceForSupport(
            InteractiveGroundLitterParticle.Kind kind,
            ClientLevel level,
            BlockPos pos,
            BlockState state
    ) {
        // Beach kinds accept only sand, sandstone variants and gravel, so they can never land on
        // water, which fails this test.
        if (kind.requiresBeachSurface() && !isBeachSurfaceBlock(state)) {
            return null;
        }
        if (isSolidSupportBlock(state)) {
            // Solid supports place the piece just above the block's top face.
            return new Surface(pos.getY() + 1.0D + SURFACE_OFFSET, false);
        }
        if (kind.floatsOnWater() && isWater(state)) {
            // Floating kinds on water rest at the fluid's own height within the block plus the
            // small offset.
            return new Surface(pos.getY() + state.getFluidState().getHeight(level, pos) + SURFACE_OFFSET, true);
        }
        return null;
    }

    /**
     * Leaves are excluded as supports even though they count as open space above a support.
     */
    private static boolean isSolidSupportBlock(BlockState state) {
        return !state.isAir()
                && !state.is(BlockTags.LEAVES)
                && state.getFluidState().isEmpty()
                && state.canOcclude();
    }

    private static boolean isOpenSpace(BlockState state) {
        return state.getFluidState().isEmpty() && (state.isAir() || state.is(BlockTags.LEAVES) || state.canBeReplaced());
    }

    private static boolean isWater(BlockState state) {
        return state.getFluidState().is(FluidTags.WATER);
    }

    private static boolean isBeachBiome(ClientLevel level, BlockPos pos) {
        String id = biomeId(level, pos);
        // Any biome id containing "beach" matches.
        return id.endsWith(":beach") || id.endsWith("_beach") || id.contains("beach");
    }

    private static boolean isOceanBiome(ClientLevel level, BlockPos pos) {
        // Either the ocean tag or an id containing "ocean" marks the biome as ocean.
        return level.getBiome(pos).is(BiomeTags.IS_OCEAN) || biomeId(level, pos).contains("ocean");
    }

    private static boolean isCherryBiome(ClientLevel level, BlockPos pos) {
        return biomeId(level, pos).contains("cherry");
    }

    private static boolean isAllowedDrySurfaceBiome(
            InteractiveGroundLitterParticle.Kind kind,
            ClientLevel level,
            BlockPos pos
    ) {
        if (isBeachBiome(level, pos)) {
            return true;
        }
        // Beach pebbles are also allowed in biomes whose ids contain desert, badlands or mesa.
        return kind == InteractiveGroundLitterParticle.Kind.BEACH_PEBBLE
                && isDesertLikeBiome(level, pos);
    }

    private static boolean isDesertLikeBiome(ClientLevel level, BlockPos pos) {
        String id = biomeId(level, pos);
        return id.contains("desert") || id.contains("badlands") || id.contains("mesa");
    }

    /**
     * Returns the lower-cased biome key, or an empty string when the holder has no key, in which
     * case every substring check fails.
     */
    private static String biomeId(ClientLevel level, BlockPos pos) {
        return level.getBiome(pos).unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("")
                .toLowerCase(Locale.ROOT);
    }

    private static boolean isBeachSurfaceBlock(BlockState state) {
        return state.is(Blocks.SAND)
                || state.is(Blocks.RED_SAND)
                || state.is(Blocks.SANDSTONE)
                || state.is(Blocks.RED_SANDSTONE)
                || state.is(Blocks.SMOOTH_SANDSTONE)
                || state.is(Blocks.SMOOTH_RED_SANDSTONE)
                || state.is(Blocks.CUT_SANDSTONE)
                || state.is(Blocks.CUT_RED_SANDSTONE)
                || state.is(Blocks.GRAVEL);
    }

    private static double scatterDuplicateDistance(
            InteractiveGroundLitterParticle.Kind kind,
            ExperimentalConfig config
    ) {
        // Density 0 gives 0.52 blocks and density 18 or more gives 0.16; density 9 gives crowding
        // 0.5 and a spacing of 0.34.
        double density = kind.density(config);
        double crowding = Mth.clamp(density / 18.0D, 0.0D, 1.0D);
        return Mth.lerp(crowding, SCATTER_DUPLICATE_DISTANCE, MIN_SCATTER_DUPLICATE_DISTANCE);
    }

    private static int maxSpawnsPerTick(
            InteractiveGroundLitterParticle.Kind kind,
            double density,
            ExperimentalConfig config
    ) {
        // ceil(1 + 1.1 × density), clamped to 1 through 24; density 5 gives 7.
        int base = Math.max(1, Math.min(24, (int) Math.ceil(1.0D + density * 1.10D)));
        // For kinds that form piles, larger piles get lower caps: pileCount 96 or more allows 4
        // per tick, 48 or more allows 8, and anything smaller allows 16.
        if (kind.pileChance(config) <= 0.0D) {
            return base;
        }
        int pileCount = kind.pileCount(config);
        if (pileCount >= 96) {
            return Math.min(base, 4);
        }
        if (pileCount >= 48) {
            return Math.min(base, 8);
        }
        return Math.min(base, 16);
    }

    private static double distanceSquared(double x1, double z1, double x2, double z2) {
        double dx = x2 - x1;
        double dz = z2 - z1;
        return dx * dx + dz * dz;
    }

    private static void resetAll() {
        lastLevelIdentity = 0;
        lastBranchCaveContext = false;
        for (InteractiveGroundLitterParticle.Kind kind : InteractiveGroundLitterParticle.Kind.values()) {
            SPAWN_ACCUMULATORS[kind.ordinal()] = 0.0D;
            InteractiveGroundLitterParticle.resetActiveCount(kind);
        }
    }

    /**
     * Only branches are suppressed, and only while the cave flag is set.
     */
    static boolean isSuppressedByCave(InteractiveGroundLitterParticle.Kind kind, boolean caveContext) {
        return caveContext && kind == InteractiveGroundLitterParticle.Kind.BRANCH;
    }

    private record Surface(double y, boolean water) {
    }

    private record GroundPlacement(double x, double y, double z, boolean waterSurface) {
    }
}

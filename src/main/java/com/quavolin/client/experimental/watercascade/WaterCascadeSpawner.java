/*
 * Finds waterfall spots around the player, keeps them as cascade sites, spawns splash particles at
 * them and runs a few looping positional sounds for them. A spot is a water source block with
 * flowing water above it and a source below it. Each call to tick scans a rotating slice of
 * columns, plus an extra budget near the player after a reset or a move, and stores hits in SITES.
 * It then spends a per-tick particle budget across the sites and groups nearby sites into at most
 * four sound loops. All state is static and carries over between ticks; reset clears it when the
 * level changes or the game objects are missing.
 */
package com.quavolin.client.experimental.watercascade;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.compat.ShineSpawnInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FluidState;

public final class WaterCascadeSpawner {

    /**
     * One random source shared by every particle placement and direction choice.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Keyed by BlockPos.asLong of the source block. Insertion order sets which sites spawn first
     * when the per-tick particle budget runs out.
     */
    private static final Map<Long, CascadeSite> SITES = new LinkedHashMap<>();
    /**
     * Total particles spawned per tick across all sites, regardless of the configured cap.
     */
    private static final int MAX_PARTICLES_PER_TICK = 96;
    private static final int PRIORITY_SCAN_RADIUS = 16;
    /**
     * With 48 columns a tick for 60 ticks, the priority scan makes 2880 column visits. That passes
     * over the 33x33 square (1089 columns) of radius 16 about 2.6 times.
     */
    private static final int PRIORITY_SCAN_TICKS = 60;
    private static final int PRIORITY_SCAN_COLUMNS = 48;
    private static final int MAX_WATERFALL_SOUND_SOURCES = 4;
    private static final double SOUND_CLUSTER_RADIUS_SQUARED = 8.0 * 8.0;
    private static final double SOUND_CLUSTER_VERTICAL_RANGE = 8.0;
    /**
     * A cluster reuses an existing loop only if the loop's target is within 12 blocks of the
     * cluster.
     */
    private static final double SOUND_LOOP_MATCH_RADIUS_SQUARED = 12.0 * 12.0;
    /**
     * Volume at or below this counts as silent for the stop countdown in WaterfallLoopSound.tick.
     */
    private static final float MIN_SOUND_VOLUME = 0.002F;
    private static final List<WaterfallLoopSound> WATERFALL_SOUND_LOOPS = new ArrayList<>();

    /**
     * System.identityHashCode of the last seen level; a different value means a new level and
     * triggers a full reset.
     */
    private static int lastLevelIdentity;
    private static int scanCenterX;
    private static int scanCenterZ;
    /**
     * Position in scanPattern for the steady sweep, wrapped with floorMod against the full column
     * count.
     */
    private static int scanCursor;
    private static int priorityScanCursor;
    private static int priorityScanTicksRemaining;
    /**
     * -1 forces ensureScanPattern to rebuild the pattern on its first use.
     */
    private static int scanPatternRadius = -1;
    private static List<ColumnOffset> scanPattern = List.of();
    /**
     * False after a reset or a disabled tick, so the next enabled tick re-centres on the player
     * and restarts the priority scan.
     */
    private static boolean activeLastTick;

    private WaterCascadeSpawner() {
    }

    public static void tick(Minecraft minecraft) {
        // Missing client objects mean there is no world to scan, so all sites and sounds are
        // dropped.
        if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.particleEngine == null) {
            reset();
            return;
        }
        // While paused nothing changes: sites, cursors and sound targets stay as they are.
        if (minecraft.isPaused()) {
            return;
        }

        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        int levelIdentity = System.identityHashCode(level);
        if (levelIdentity != lastLevelIdentity) {
            // reset zeroes lastLevelIdentity, so it is written again right after.
            reset();
            lastLevelIdentity = levelIdentity;
            scanCenterX = player.blockPosition().getX();
            scanCenterZ = player.blockPosition().getZ();
            beginPriorityScan();
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null
                || !config.enabled
                || !config.waterCascadesEnabled
                || !ShineSpawnInterop.allowsAny(ShineFeatures.WATER_CASCADES)) {
            // Sites are dropped while the feature is off, so re-enabling rebuilds them from a
            // fresh scan.
            SITES.clear();
            fadeOutWaterfallSounds();
            activeLastTick = false;
            return;
        }
        if (!activeLastTick) {
            scanCenterX = player.blockPosition().getX();
            scanCenterZ = player.blockPosition().getZ();
            scanCursor = 0;
            beginPriorityScan();
            activeLastTick = true;
        }

        // The order matters: sites must be scanned before they are spawned from, and spawning
        // prunes sites before sounds cluster them.
        updateScanCenter(player);
        scanNearbyColumns(level, player, config);
        spawnFromSites(minecraft, level, player, config);
        updateWaterfallSounds(minecraft, level, player, config);
    }

    private static void updateScanCenter(LocalPlayer player) {
        BlockPos playerPos = player.blockPosition();
        // Re-centres only when the player has moved more than 8 blocks on either axis. With a
        // centre at x=100, moving to 108 keeps it and moving to 109 moves it.
        if (Math.abs(playerPos.getX() - scanCenterX) > 8 || Math.abs(playerPos.getZ() - scanCenterZ) > 8) {
            scanCenterX = playerPos.getX();
            scanCenterZ = playerPos.getZ();
            scanCursor = 0;
            beginPriorityScan();
        }
    }

    private static void scanNearbyColumns(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        // Range 20.3 gives radius 21, diameter 43 and 1849 columns. At 24 columns a tick, one full
        // sweep takes 78 ticks.
        int radius = Mth.clamp((int) Math.ceil(config.waterCascadeRange), 8, 64);
        int diameter = radius * 2 + 1;
        int totalColumns = diameter * diameter;
        ensureScanPattern(radius);

        int columns = Mth.clamp(config.waterCascadeScanColumns, 1, 24);
        int verticalRange = Mth.clamp((int) Math.ceil(config.waterCascadeVerticalRange), 4, 64);
        int playerY = player.blockPosition().getY();
        // The +1 and -2 bounds keep inspect's below and above lookups inside the level height.
        int minY = Math.max(level.getMinY() + 1, playerY - verticalRange);
        int maxY = Math.min(level.getMaxY() - 2, playerY + verticalRange);
        int siteCap = Mth.clamp(config.waterCascadeSiteCap, 8, 1024);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // Extra scanning budget for the columns closest to the player after a reset or move.
        if (priorityScanTicksRemaining > 0) {
            int priorityRadius = Math.min(radius, PRIORITY_SCAN_RADIUS);
            // The pattern is sorted by ring, so its first (2r+1)^2 entries are exactly the square
            // of radius r. Wrapping the index at that count keeps the priority scan within 16
            // blocks.
            int priorityColumns = Math.min(totalColumns, (priorityRadius * 2 + 1) * (priorityRadius * 2 + 1));
            int priorityBudget = Math.min(PRIORITY_SCAN_COLUMNS, priorityColumns);
            for (int column = 0; column < priorityBudget; column++) {
                int index = Math.floorMod(priorityScanCursor++, priorityColumns);
                scanColumn(level, config, siteCap, minY, maxY, scanPattern.get(index), cursor);
            }
            priorityScanTicksRemaining--;
        }

        for (int column = 0; column < columns; column++) {
            int index = Math.floorMod(scanCursor++, totalColumns);
            // After the last column of a sweep the cursor wraps and the centre moves to the
            // player. Any columns left this tick use the new centre.
            if (scanCursor >= totalColumns) {
                scanCursor = 0;
                scanCenterX = player.blockPosition().getX();
                scanCenterZ = player.blockPosition().getZ();
            }
            scanColumn(level, config, siteCap, minY, maxY, scanPattern.get(index), cursor);
        }
    }

    private static void scanColumn(
            ClientLevel level,
            ExperimentalConfig config,
            int siteCap,
            int minY,
            int maxY,
            ColumnOffset offset,
            BlockPos.MutableBlockPos cursor) {
        // Offsets are relative to the scan centre, which can lag the player by up to 8 blocks on
        // each axis.
        int x = scanCenterX + offset.x;
        int z = scanCenterZ + offset.z;
        cursor.set(x, minY, z);
        // Only the chunk at the bottom of the column is checked, so one check covers the whole
        // vertical run.
        if (!level.hasChunkAt(cursor)) {
            return;
        }

        for (int y = minY; y <= maxY; y++) {
            cursor.set(x, y, z);
            // The raw configured minimum is passed in; inspect clamps it to 1..4.
            CascadeGeometry geometry = inspect(level, cursor, config.waterCascadeMinimumStrength);
            if (geometry == null) {
                continue;
            }
            long key = cursor.asLong();
            if (!ShineSpawnInterop.allowsAt(ShineFeatures.WATER_CASCADES, level, cursor)) {
                // A spot the interop rejects at this position loses any site it already had.
                SITES.remove(key);
                continue;
            }
            CascadeSite existing = SITES.get(key);
            if (existing != null) {
                existing.update(geometry, level.getGameTime());
            } else if (SITES.size() < siteCap) {
                // The cursor is mutable and reused, so the site stores an immutable copy.
                SITES.put(key, new CascadeSite(cursor.immutable(), geometry, level.getGameTime()));
            }
        }
    }

    private static void ensureScanPattern(int radius) {
        if (scanPatternRadius == radius && !scanPattern.isEmpty()) {
            return;
        }
        // Radius 8 gives 289 offsets. The sort then orders them (0,0), (0,-1), (-1,0), (1,0),
        // (0,1), then the four diagonal corners, and so on.
        ArrayList<ColumnOffset> offsets = new ArrayList<>((radius * 2 + 1) * (radius * 2 + 1));
        for (int z = -radius; z <= radius; z++) {
            for (int x = -radius; x <= radius; x++) {
                offsets.add(new ColumnOffset(x, z));
            }
        }
        // Nearest rings first so the priority scan covers the area around the player.
        offsets.sort(Comparator
                .comparingInt(ColumnOffset::ring)
                .thenComparingInt(ColumnOffset::distanceSquared)
                .thenComparingInt(ColumnOffset::z)
                .thenComparingInt(ColumnOffset::x));
        // A new pattern makes old cursor positions meaningless, so both scans restart from the
        // nearest column.
        scanPattern = List.copyOf(offsets);
        scanPatternRadius = radius;
        scanCursor = 0;
        beginPriorityScan();
    }

    private static void beginPriorityScan() {
        priorityScanCursor = 0;
        priorityScanTicksRemaining = PRIORITY_SCAN_TICKS;
    }

    private static void spawnFromSites(Minecraft minecraft, ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        // Unlike the scan radius this is not rounded up, so sites found near a rounded-up scan
        // edge can be pruned here.
        double range = Mth.clamp(config.waterCascadeRange, 8.0, 64.0);
        double rangeSquared = range * range;
        int cap = Mth.clamp(config.waterCascadeParticleCap, 0, 2048);
        double density = Mth.clamp(config.waterCascadeDensity, 0.0, 4.0);
        long currentTime = level.getGameTime();
        // 2.5 seconds gives 50 ticks; the interval always falls between 20 and 300 ticks.
        long revalidateTicks = Math.max(20L, Math.round(Mth.clamp(config.waterCascadeRevalidateSeconds, 1.0, 15.0) * 20.0));
        int minimumStrength = Mth.clamp(config.waterCascadeMinimumStrength, 1, 4);
        int spawned = 0;

        Iterator<CascadeSite> iterator = SITES.values().iterator();
        while (iterator.hasNext()) {
            CascadeSite site = iterator.next();
            double dx = site.pos.getX() + 0.5 - player.getX();
            double dy = site.pos.getY() + 0.5 - player.getY();
            double dz = site.pos.getZ() + 0.5 - player.getZ();
            // Pruning is horizontal within range and vertical within the configured vertical range
            // plus 2 blocks, and it also drops sites in unloaded chunks.
            if (dx * dx + dz * dz > rangeSquared
                    || Math.abs(dy) > config.waterCascadeVerticalRange + 2.0
                    || !level.hasChunkAt(site.pos)) {
                iterator.remove();
                continue;
            }
            if (currentTime - site.lastValidationTick >= revalidateTicks) {
                // Revalidation uses the clamped minimum strength, so sites whose water changed
                // drop out.
                CascadeGeometry geometry = inspect(level, site.pos, minimumStrength);
                if (geometry == null) {
                    iterator.remove();
                    continue;
                }
                site.update(geometry, currentTime);
            }
            if (!ShineSpawnInterop.allowsAt(ShineFeatures.WATER_CASCADES, level, site.pos)) {
                // Clearing the accumulator stops a burst of stored spawns when the position is
                // allowed again.
                site.spawnAccumulator = 0.0;
                continue;
            }

            // A capped or empty budget skips accumulation entirely, so blocked sites store nothing
            // for later.
            if (cap <= 0 || density <= 0.0 || WaterCascadeParticle.activeCount() >= cap || spawned >= MAX_PARTICLES_PER_TICK) {
                continue;
            }
            // Density 0.3 spawns one particle on every fourth tick, at 0.3, 0.6, 0.9, then 1.2.
            // Density 2.5 alternates 2 and 3 particles. The 4.0 limit bounds what remains when the
            // loop stops early at a cap.
            site.spawnAccumulator = Math.min(4.0, site.spawnAccumulator + density);
            while (site.spawnAccumulator >= 1.0
                    && WaterCascadeParticle.activeCount() < cap
                    && spawned < MAX_PARTICLES_PER_TICK) {
                spawnParticle(minecraft, level, site, config);
                site.spawnAccumulator -= 1.0;
                spawned++;
            }
        }
    }

    private static void spawnParticle(Minecraft minecraft, ClientLevel level, CascadeSite site, ExperimentalConfig config) {
        // Height falls within the flowing block above the source, scaled by its fluid height.
        double y = site.pos.getY() + 1.0 + RANDOM.nextDouble() * site.flowHeight;
        double spread = Mth.clamp(config.waterCascadeSpread, 0.0, 1.5) * 0.08;
        double x;
        double z;
        double outwardX;
        double outwardZ;
        // A quarter of the particles start at a vertical corner and the rest along one of the four
        // side faces.
        if (RANDOM.nextDouble() < 0.25) {
            int corner = RANDOM.nextInt(4);
            // Corner 0 is (-x,-z), 1 is (+x,-z), 2 is (+x,+z) and 3 is (-x,+z). The 0.02 and 0.98
            // offsets keep points just inside the block.
            boolean positiveX = corner == 1 || corner == 2;
            boolean positiveZ = corner >= 2;
            x = site.pos.getX() + (positiveX ? 0.98 : 0.02);
            z = site.pos.getZ() + (positiveZ ? 0.98 : 0.02);
            // Scaling by 1/sqrt(2) on both axes keeps the diagonal speed equal to spread.
            double diagonalSpread = spread * 0.70710678118;
            outwardX = positiveX ? diagonalSpread : -diagonalSpread;
            outwardZ = positiveZ ? diagonalSpread : -diagonalSpread;
        } else {
            int edge = RANDOM.nextInt(4);
            double along = 0.04 + RANDOM.nextDouble() * 0.92;
            // Edge 0 is the -z face, 1 is +x, 2 is +z and 3 is -x. The other coordinate is chosen
            // between 0.04 and 0.96 along the face.
            x = site.pos.getX() + (edge == 1 ? 0.98 : edge == 3 ? 0.02 : along);
            z = site.pos.getZ() + (edge == 0 ? 0.02 : edge == 2 ? 0.98 : along);
            // Speed along the face is at most 45% of spread in either direction; the outward axis
            // gets the full spread.
            outwardX = edge == 1 ? spread : edge == 3 ? -spread : (RANDOM.nextDouble() * 2.0 - 1.0) * spread * 0.45;
            outwardZ = edge == 2 ? spread : edge == 0 ? -spread : (RANDOM.nextDouble() * 2.0 - 1.0) * spread * 0.45;
        }
        // The configured lift is capped at 1.5, giving an upward speed of at most 0.18. The spread
        // above tops out at 0.12.
        double lift = Mth.clamp(config.waterCascadeLift, 0.0, 1.5) * 0.12;
        Particle particle = minecraft.particleEngine.createParticle(
                BloomMod.WATER_CASCADE_PARTICLE,
                x,
                y,
                z,
                outwardX,
                lift,
                outwardZ);
        // The instanceof check also covers a null result from the particle engine.
        if (particle instanceof WaterCascadeParticle cascade) {
            cascade.applyCascadeStrength(site.strength, site.flowHeight);
        }
    }

    private static void updateWaterfallSounds(
            Minecraft minecraft,
            ClientLevel level,
            LocalPlayer player,
            ExperimentalConfig config) {
        // Stopped loops are dropped and the rest are marked unassigned. Anything not reclaimed by
        // a cluster this tick fades out at the end.
        WATERFALL_SOUND_LOOPS.removeIf(AbstractTickableSoundInstance::isStopped);
        for (WaterfallLoopSound loop : WATERFALL_SOUND_LOOPS) {
            loop.assigned = false;
        }

        if (!config.waterCascadeSoundEnabled
                || config.waterCascadeSoundVolume <= 0.0
                || SITES.isEmpty()
                || !ShineSoundInterop.allowsAnyPlayback(ShineFeatures.WATER_CASCADES)) {
            fadeOutWaterfallSounds();
            return;
        }

        double range = Mth.clamp(config.waterCascadeSoundRange, 4.0, 64.0);
        double rangeSquared = range * range;
        // Group nearby sites so that one loop plays per cluster.
        ArrayList<SoundCluster> clusters = new ArrayList<>();
        for (CascadeSite site : SITES.values()) {
            double siteX = site.pos.getX() + 0.5;
            // Each site is heard from the middle of its flowing block, and the range check
            // measures full 3D distance to that point.
            double siteY = site.pos.getY() + 1.0 + site.flowHeight * 0.5;
            double siteZ = site.pos.getZ() + 0.5;
            double playerDx = siteX - player.getX();
            double playerDy = siteY - player.getY();
            double playerDz = siteZ - player.getZ();
            if (playerDx * playerDx + playerDy * playerDy + playerDz * playerDz > rangeSquared) {
                continue;
            }

            SoundCluster nearest = null;
            double nearestDistance = Double.MAX_VALUE;
            for (SoundCluster cluster : clusters) {
                double dx = siteX - cluster.x();
                double dy = siteY - cluster.y();
                double dz = siteZ - cluster.z();
                double horizontalDistance = dx * dx + dz * dz;
                // Clustering is greedy and depends on order: each site joins the closest cluster
                // by horizontal distance to its running centroid, within 8 blocks across and 8
                // vertically.
                if (horizontalDistance <= SOUND_CLUSTER_RADIUS_SQUARED
                        && Math.abs(dy) <= SOUND_CLUSTER_VERTICAL_RANGE
                        && horizontalDistance < nearestDistance) {
                    nearest = cluster;
                    nearestDistance = horizontalDistance;
                }
            }
            if (nearest == null) {
                nearest = new SoundCluster();
                clusters.add(nearest);
            }
            nearest.add(siteX, siteY, siteZ, site.strength, site.pos);
        }

        // The nearest clusters get the loops first.
        clusters.sort(Comparator.comparingDouble(cluster -> ((SoundCluster) cluster).distanceSquared(player)));
        float baseVolume = (float) Mth.clamp(config.waterCascadeSoundVolume, 0.0, 2.0);
        int assignedCount = 0;
        for (SoundCluster cluster : clusters) {
            if (assignedCount >= MAX_WATERFALL_SOUND_SOURCES) {
                break;
            }
            // A cluster the interop rejects is skipped without using up one of the four loop
            // slots.
            if (!ShineSoundInterop.allowsPlayback(
                    ShineFeatures.WATER_CASCADES,
                    level,
                    cluster.sourcePos(),
                    BloomMod.WATER_CASCADE_LOOP_SOUND)) {
                continue;
            }
            // Reusing a nearby loop lets it glide to the new centroid instead of restarting the
            // sound.
            WaterfallLoopSound loop = nearestAvailableLoop(cluster);
            if (loop == null) {
                loop = new WaterfallLoopSound(cluster.x(), cluster.y(), cluster.z());
                WATERFALL_SOUND_LOOPS.add(loop);
                minecraft.getSoundManager().play(loop);
            }
            // One site of strength 2 gives 0.78 + 0.07 + 0.05 = 0.90, and nine sites of strength 4
            // give 1.09. Twenty-five sites of strength 4 would give 1.23 and are clamped to 1.18.
            float clusterScale = (float) Mth.clamp(
                    0.78 + Math.sqrt(cluster.siteCount) * 0.07 + cluster.averageStrength() * 0.025,
                    0.85,
                    1.18);
            loop.setTarget(baseVolume * clusterScale, cluster.x(), cluster.y(), cluster.z());
            assignedCount++;
        }

        for (WaterfallLoopSound loop : WATERFALL_SOUND_LOOPS) {
            if (!loop.assigned) {
                loop.fadeOut();
            }
        }
    }

    private static WaterfallLoopSound nearestAvailableLoop(SoundCluster cluster) {
        WaterfallLoopSound nearest = null;
        // Starting at the match radius means only loops within 12 blocks qualify. The <=
        // comparison gives a tie to the later loop.
        double nearestDistance = SOUND_LOOP_MATCH_RADIUS_SQUARED;
        for (WaterfallLoopSound loop : WATERFALL_SOUND_LOOPS) {
            // Skipping assigned loops keeps one loop per cluster within a tick.
            if (loop.assigned || loop.isStopped()) {
                continue;
            }
            double dx = cluster.x() - loop.targetX;
            double dy = cluster.y() - loop.targetY;
            double dz = cluster.z() - loop.targetZ;
            double distance = dx * dx + dy * dy + dz * dz;
            if (distance <= nearestDistance) {
                nearestDistance = distance;
                nearest = loop;
            }
        }
        return nearest;
    }

    private static void fadeOutWaterfallSounds() {
        for (WaterfallLoopSound loop : WATERFALL_SOUND_LOOPS) {
            loop.assigned = false;
            loop.fadeOut();
        }
    }

    private record ColumnOffset(int x, int z) {
        private int ring() {
            // The ring is the larger axis distance, so ring r is the square outline at distance r.
            return Math.max(Math.abs(x), Math.abs(z));
        }

        private int distanceSquared() {
            return x * x + z * z;
        }
    }

    // A site is a water source with flowing water above, a source below and air beside the flow.
    private static CascadeGeometry inspect(ClientLevel level, BlockPos pos, int configuredMinimumStrength) {
        FluidState current = level.getFluidState(pos);
        if (!current.is(FluidTags.WATER) || !current.isSource()) {
            return null;
        }
        FluidState above = level.getFluidState(pos.above());
        if (!above.is(FluidTags.WATER) || above.isSource()) {
            return null;
        }
        FluidState below = level.getFluidState(pos.below());
        if (!below.is(FluidTags.WATER) || !below.isSource()) {
            return null;
        }

        // Strength counts horizontal neighbours holding any water, source or flowing, so it ranges
        // from 0 to 4.
        int strength = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (level.getFluidState(pos.relative(direction)).is(FluidTags.WATER)) {
                strength++;
            }
        }
        int minimumStrength = Mth.clamp(configuredMinimumStrength, 1, 4);
        if (strength < minimumStrength) {
            return null;
        }

        // At least one side of the flowing block above must be air, so enclosed water columns are
        // not treated as cascades.
        boolean exposed = false;
        BlockPos abovePos = pos.above();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (level.getBlockState(abovePos.relative(direction)).isAir()) {
                exposed = true;
                break;
            }
        }
        if (!exposed) {
            return null;
        }
        // The flow height has a floor of 0.05, so particle height and sound position never
        // collapse to the block edge.
        return new CascadeGeometry(strength, Mth.clamp(above.getOwnHeight(), 0.05F, 1.0F));
    }

    /**
     * Sound loops are faded and then forgotten here; any still playing stops itself once silent.
     */
    private static void reset() {
        fadeOutWaterfallSounds();
        WATERFALL_SOUND_LOOPS.clear();
        lastLevelIdentity = 0;
        scanCenterX = 0;
        scanCenterZ = 0;
        scanCursor = 0;
        priorityScanCursor = 0;
        priorityScanTicksRemaining = 0;
        scanPatternRadius = -1;
        scanPattern = List.of();
        activeLastTick = false;
        SITES.clear();
        // The particle count is reset along with the sites so the cap starts from zero in the new
        // level.
        WaterCascadeParticle.resetActiveCount();
    }

    private static final class SoundCluster {
        private double sumX;
        private double sumY;
        private double sumZ;
        private double strengthSum;
        private int siteCount;
        /**
         * The position of the first site added; it stands in for the whole cluster in the playback
         * check.
         */
        private BlockPos sourcePos;

        private void add(double x, double y, double z, int strength, BlockPos sourcePos) {
            sumX += x;
            sumY += y;
            sumZ += z;
            strengthSum += strength;
            siteCount++;
            if (this.sourcePos == null) {
                this.sourcePos = sourcePos;
            }
        }

        private double x() {
            // The centroid is the mean of the added points; the max(1, ...) guard avoids dividing
            // by zero for an empty cluster.
            return sumX / Math.max(1, siteCount);
        }

        private double y() {
            return sumY / Math.max(1, siteCount);
        }

        private double z() {
            return sumZ / Math.max(1, siteCount);
        }

        private BlockPos sourcePos() {
            return sourcePos;
        }

        private double averageStrength() {
            return strengthSum / Math.max(1, siteCount);
        }

        private double distanceSquared(LocalPlayer player) {
            double dx = x() - player.getX();
            double dy = y() - player.getY();
            double dz = z() - player.getZ();
            return dx * dx + dy * dy + dz * dz;
        }
    }

    private static final class WaterfallLoopSound extends AbstractTickableSoundInstance {
        private float targetVolume;
        private double targetX;
        private double targetY;
        private double targetZ;
        private boolean assigned;
        private boolean fadingOut;
        private int silentTicks;

        private WaterfallLoopSound(double x, double y, double z) {
            super(BloomMod.WATER_CASCADE_LOOP_SOUND, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            // Loops start silent and fade in through tick, which is why canStartSilent returns
            // true.
            this.volume = 0.0F;
            this.pitch = 1.0F;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            this.targetX = x;
            this.x = x;
            this.targetY = y;
            this.y = y;
            this.targetZ = z;
            this.z = z;
        }

        private void setTarget(float volume, double x, double y, double z) {
            // Reassigning a loop that is fading cancels the fade and the silent countdown.
            this.targetVolume = Math.max(0.0F, volume);
            this.targetX = x;
            this.targetY = y;
            this.targetZ = z;
            this.assigned = true;
            this.fadingOut = false;
            this.silentTicks = 0;
        }

        private void fadeOut() {
            this.targetVolume = 0.0F;
            this.fadingOut = true;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // Position eases 20% of the remaining gap each tick toward the cluster centroid.
            this.x += (this.targetX - this.x) * 0.20;
            this.y += (this.targetY - this.y) * 0.20;
            this.z += (this.targetZ - this.z) * 0.20;

            // Fading is quicker than rising. From volume 1.0 at 18% per tick, it first drops below
            // 0.002 on tick 32.
            float response = this.fadingOut ? 0.18F : 0.10F;
            this.volume += (this.targetVolume - this.volume) * response;
            if (this.targetVolume <= MIN_SOUND_VOLUME && this.volume <= MIN_SOUND_VOLUME) {
                this.silentTicks++;
            } else {
                this.silentTicks = 0;
            }
            // A loop stops only while fading and after more than 10 silent ticks in a row, about
            // tick 42 in the fade above.
            if (this.fadingOut && this.silentTicks > 10) {
                this.stop();
            }
        }
    }

    private record CascadeGeometry(int strength, float flowHeight) {
    }

    /**
     * A site is mutable so revalidation can refresh it in place. Its spawn accumulator survives
     * those refreshes.
     */
    private static final class CascadeSite {
        private final BlockPos pos;
        private int strength;
        private float flowHeight;
        private long lastValidationTick;
        private double spawnAccumulator;

        private CascadeSite(BlockPos pos, CascadeGeometry geometry, long validationTick) {
            this.pos = pos;
            update(geometry, validationTick);
        }

        /**
         * Only the geometry and validation tick change here; pos is fixed once the site is
         * created.
         */
        private void update(CascadeGeometry geometry, long validationTick) {
            this.strength = geometry.strength;
            this.flowHeight = geometry.flowHeight;
            this.lastValidationTick = validationTick;
        }
    }
}

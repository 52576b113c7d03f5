/*
 * Finds dead bushes and dry grass standing on two layers of sand near the player and now and then
 * plays a cicada ambient sound at one of them. tick runs the steps in order: reset cached state
 * when the level is gone or changed or the feature is off, scan part of the area around the
 * player, revalidate the cached sources every 40 ticks, then try to play. Scanning is incremental,
 * covering a fixed number of columns per tick over a grid around a scan center, so a full sweep is
 * spread over many ticks. All state is static and shared between these calls.
 */
package com.quavolin.client.experimental.sound;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSoundInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Plays random cicada ambience near dry plants resting on sand.
 */
public final class CicadaAmbientSoundHandler {
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Cached source positions, oldest first; once MAX_SOURCES is exceeded the entry at index 0 is
     * evicted.
     */
    private static final List<BlockPos> SOURCES = new ArrayList<>();
    /**
     * Counts only columns inside the scan circle; skipped corner columns do not use up this
     * budget.
     */
    private static final int SCAN_COLUMNS_PER_TICK = 24;
    private static final int MAX_SOURCES = 64;
    private static final int VALIDATION_INTERVAL = 40;
    private static final double SCAN_RADIUS = 24.0D;
    private static final int VERTICAL_RANGE = 12;
    /**
     * Compared by identity each tick to detect a new level, which triggers a reset.
     */
    private static ClientLevel lastLevel;
    /**
     * Game time before which tryPlay does nothing; set from the cooldown after each sound.
     */
    private static long nextSoundGameTime;
    private static int validationTicker;
    /**
     * The scan center moves only when the player drifts more than 8 blocks on either axis, and
     * moving it restarts the sweep.
     */
    private static int scanCenterX;
    private static int scanCenterZ;
    private static int scanIndex;
    private static boolean scanCenterInitialized;

    private CicadaAmbientSoundHandler() {
    }

    /**
     * Advances cicada source discovery and random playback.
     *
     * @param minecraft current client
     */
    public static void tick(Minecraft minecraft) {
        if (minecraft == null
                || minecraft.level == null
                || minecraft.player == null
                || minecraft.isPaused()) {
            // A pause with a level present keeps the cache; only a missing client or level clears
            // it.
            if (minecraft == null || minecraft.level == null) {
                reset();
            }
            return;
        }

        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (config == null || !config.enabled || !config.cicadaAmbientSoundsEnabled) {
            reset();
            return;
        }

        if (!ShineSoundInterop.allowsAnyPlayback(ShineFeatures.CICADA_SOUNDS)) {
            reset();
            return;
        }

        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level != lastLevel) {
            // reset sets lastLevel to null, so it is reassigned afterwards.
            reset();
            lastLevel = level;
        }

        scanNearbySources(level, player);
        validationTicker++;
        if (validationTicker >= VALIDATION_INTERVAL) {
            validationTicker = 0;
            validateSources(level, player);
        }
        tryPlay(level, player, config);
    }

    /**
     * Clears cached sources and scan state.
     */
    public static void reset() {
        SOURCES.clear();
        lastLevel = null;
        nextSoundGameTime = 0L;
        validationTicker = 0;
        scanIndex = 0;
        scanCenterInitialized = false;
    }

    private static void scanNearbySources(ClientLevel level, LocalPlayer player) {
        int playerX = Mth.floor(player.getX());
        int playerZ = Mth.floor(player.getZ());
        if (!scanCenterInitialized
                || Math.abs(playerX - scanCenterX) > 8
                || Math.abs(playerZ - scanCenterZ) > 8) {
            scanCenterX = playerX;
            scanCenterZ = playerZ;
            scanIndex = 0;
            scanCenterInitialized = true;
        }

        // With radius 24 the grid is 49 by 49, giving 2401 columns; index 0 maps to dx = dz = -24,
        // which lies outside the circle (1152 > 576) and is skipped.
        int diameter = Mth.floor(SCAN_RADIUS) * 2 + 1;
        int totalColumns = diameter * diameter;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int processed = 0;
        while (processed < SCAN_COLUMNS_PER_TICK) {
            int index = scanIndex++;
            // The index wraps to 0 after the last column, so the sweep repeats over the same area.
            if (scanIndex >= totalColumns) {
                scanIndex = 0;
            }
            int dx = index % diameter - diameter / 2;
            int dz = index / diameter - diameter / 2;
            if (dx * dx + dz * dz > SCAN_RADIUS * SCAN_RADIUS) {
                continue;
            }
            processed++;
            int x = scanCenterX + dx;
            int z = scanCenterZ + dz;
            int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            // Searches from 2 above down to 4 below the surface, kept 2 blocks inside the world's
            // height limits; the first plant found from the top ends the column.
            int maxY = Math.min(level.getMaxY() - 2, surfaceY + 2);
            int minY = Math.max(level.getMinY() + 2, surfaceY - 4);
            for (int y = maxY; y >= minY; y--) {
                cursor.set(x, y, z);
                BlockState state = level.getBlockState(cursor);
                if (!isCicadaPlant(state)) {
                    continue;
                }
                // The upper half of tall dry grass resolves to the lower half, so both halves give
                // one position and contains() stops duplicates.
                BlockPos source = resolvePlantBase(state, level, cursor).immutable();
                if (isWithinRange(player, source) && isValidSource(level, source) && !SOURCES.contains(source)) {
                    SOURCES.add(source);
                    while (SOURCES.size() > MAX_SOURCES) {
                        SOURCES.remove(0);
                    }
                }
                break;
            }
        }
    }

    private static void validateSources(ClientLevel level, LocalPlayer player) {
        Iterator<BlockPos> iterator = SOURCES.iterator();
        while (iterator.hasNext()) {
            BlockPos source = iterator.next();
            if (!isWithinRange(player, source) || !isValidSource(level, source)) {
                iterator.remove();
            }
        }
    }

    private static void tryPlay(ClientLevel level, LocalPlayer player, ExperimentalConfig config) {
        if (SOURCES.isEmpty() || level.getGameTime() < nextSoundGameTime) {
            return;
        }

        // Each of up to 8 checks passes with chance 1 in chance, so more sources raise the odds;
        // with chance 200 and 8 or more sources a tick plays about 3.9% of the time.
        int chance = Mth.clamp(config.cicadaAmbientSoundChance, 1, 4_000);
        int checks = Math.min(8, SOURCES.size());
        boolean selected = false;
        for (int check = 0; check < checks; check++) {
            if (RANDOM.nextInt(chance) == 0) {
                selected = true;
                break;
            }
        }
        if (!selected) {
            return;
        }

        BlockPos source = SOURCES.get(RANDOM.nextInt(SOURCES.size()));
        // A stale pick is removed and no sound plays this tick; the cooldown is not set, so the
        // next tick can try again.
        if (!isWithinRange(player, source) || !isValidSource(level, source)) {
            SOURCES.remove(source);
            return;
        }
        BlockState sourceState = level.getBlockState(source);
        if (!ShineSoundInterop.allowsPlayback(
                ShineFeatures.CICADA_SOUNDS, level, source, sourceState, BloomMod.CICADA_AMBIENT_SOUND)) {
            return;
        }

        float volume = (float) Mth.clamp(config.cicadaAmbientSoundVolume, 0.0D, 2.0D);
        // A volume of zero skips playback without starting the cooldown.
        if (volume <= 0.0F) {
            return;
        }
        float pitchRandom = (float) Mth.clamp(config.cicadaAmbientSoundPitchRandom, 0.0D, 0.5D);
        // Pitch is spread evenly around 1; a setting of 0.2 gives pitches from 0.8 to 1.2.
        float pitch = 1.0F + (RANDOM.nextFloat() * 2.0F - 1.0F) * pitchRandom;
        level.playLocalSound(
                source.getX() + 0.5D,
                source.getY() + 0.5D,
                source.getZ() + 0.5D,
                BloomMod.CICADA_AMBIENT_SOUND,
                SoundSource.AMBIENT,
                volume,
                pitch,
                false);

        int cooldown = Mth.clamp(config.cicadaAmbientSoundCooldownTicks, 0, 1_200);
        nextSoundGameTime = level.getGameTime() + cooldown;
    }

    /**
     * Allows 28 blocks horizontally and 15 vertically, a little beyond the scan circle of 24, so
     * sources found near the edge are not dropped at once.
     */
    private static boolean isWithinRange(LocalPlayer player, BlockPos source) {
        double dx = source.getX() + 0.5D - player.getX();
        double dz = source.getZ() + 0.5D - player.getZ();
        return dx * dx + dz * dz <= (SCAN_RADIUS + 4.0D) * (SCAN_RADIUS + 4.0D)
                && Math.abs(source.getY() + 0.5D - player.getY()) <= VERTICAL_RANGE + 3;
    }

    private static boolean isValidSource(ClientLevel level, BlockPos source) {
        // Sources in unloaded chunks count as invalid, so validation removes them.
        if (!level.hasChunkAt(source)) {
            return false;
        }
        BlockState state = level.getBlockState(source);
        return isCicadaPlant(state) && hasTwoSandLayers(level, source);
    }

    private static boolean isCicadaPlant(BlockState state) {
        return state.is(Blocks.DEAD_BUSH)
                || state.is(Blocks.SHORT_DRY_GRASS)
                || state.is(Blocks.TALL_DRY_GRASS);
    }

    private static BlockPos resolvePlantBase(BlockState state, ClientLevel level, BlockPos pos) {
        if (state.is(Blocks.TALL_DRY_GRASS) && level.getBlockState(pos.below()).is(Blocks.TALL_DRY_GRASS)) {
            return pos.below();
        }
        return pos;
    }

    /**
     * Both blocks directly under the plant base must be sand.
     */
    private static boolean hasTwoSandLayers(ClientLevel level, BlockPos source) {
        BlockPos firstSand = source.below();
        return level.getBlockState(firstSand).is(Blocks.SAND)
                && level.getBlockState(firstSand.below()).is(Blocks.SAND);
    }
}

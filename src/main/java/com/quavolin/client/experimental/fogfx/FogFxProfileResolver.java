/*
 * Chooses which fog-effect biome profile applies at a block position. resolve reads the biome and
 * decides whether the position is inside a cave. A cave whose biome isn't marked as a specific
 * cave biome, by config or by one of several biome tags, maps to the generic "shine:caves"
 * profile; otherwise the biome's own id picks the profile. Cave detection applies only in the
 * overworld. It is memoized in a per-thread, direct-mapped cache keyed by packed position, whose
 * entries expire after a few game ticks and which resets when the level instance changes.
 */
package com.quavolin.client.experimental.fogfx;

import com.quavolin.client.experimental.config.ExperimentalConfig;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

public final class FogFxProfileResolver {
    /**
     * -1 marks a miss, kept apart from the stored results 0 and 1.
     */
    static final byte CAVE_CACHE_MISS = -1;
    static final int CAVE_CACHE_SIZE = 256;
    /**
     * Ages 0 through 4 are accepted, so one sample answers for five consecutive game ticks.
     */
    static final long CAVE_CACHE_TTL_TICKS = 4L;
    private static final int MIN_CAVE_ROOF_DEPTH = 5;
    private static final int DEEP_CAVE_ROOF_DEPTH = 8;
    private static final int DIRECT_SKY_LIGHT = 15;
    /**
     * Biomes carrying this tag never count as caves, whatever the roof depth.
     */
    private static final TagKey<Biome> CAVE_DETECTION_EXEMPT = biomeTag("shine", "cave_detection_exempt");
    private static final List<TagKey<Biome>> SPECIFIC_CAVE_BIOME_TAGS = List.of(
            biomeTag("shine", "specific_cave_biomes"),
            biomeTag("c", "is_cave"),
            biomeTag("c", "caves"),
            biomeTag("forge", "is_cave"),
            biomeTag("forge", "caves")
    );
    /**
     * Each thread gets its own cache, so no cache state is shared between threads.
     */
    private static final ThreadLocal<CaveContextCache> CAVE_CONTEXT_CACHE = ThreadLocal.withInitial(CaveContextCache::new);

    private FogFxProfileResolver() {
    }

    public static Resolution resolve(ClientLevel level, BlockPos pos, ExperimentalConfig config) {
        Holder<Biome> biome = biome(level, pos);
        String biomeId = biomeId(biome);
        boolean caveContext = isCaveContext(level, pos, biome);
        boolean specificCaveBiome = caveContext && isSpecificCaveBiome(biome, biomeId, config);
        // A cave in a biome with no specific-cave marking uses the generic profile; a tagged or
        // configured cave biome keeps its own id.
        String profileId = caveContext && !specificCaveBiome ? "shine:caves" : biomeId;
        // With no config, defaults are returned whatever the profile id.
        ExperimentalConfig.FogFxBiomeProfile profile = config == null
                ? ExperimentalConfig.FogFxBiomeProfile.defaults()
                : "shine:caves".equals(profileId)
                ? config.resolvedGenericCaveFogFxProfile()
                : config.resolvedFogFxProfile(profileId);
        return new Resolution(profile, profileId, biomeId, caveContext, specificCaveBiome);
    }

    public static String profileId(ClientLevel level, BlockPos pos, ExperimentalConfig config) {
        return resolve(level, pos, config).profileId();
    }

    /**
     * Gives the same answer as resolve's generic-cave case without looking up a profile.
     */
    public static boolean isGenericCaveContext(ClientLevel level, BlockPos pos, ExperimentalConfig config) {
        Holder<Biome> biome = biome(level, pos);
        if (!isCaveContext(level, pos, biome)) {
            return false;
        }
        String biomeId = biomeId(biome);
        return !isSpecificCaveBiome(biome, biomeId, config);
    }

    public static boolean isCaveContext(ClientLevel level, BlockPos pos) {
        return isCaveContext(level, pos, null);
    }

    private static boolean isCaveContext(ClientLevel level, BlockPos pos, Holder<Biome> knownBiome) {
        if (level == null || pos == null || !level.dimension().equals(Level.OVERWORLD)) {
            return false;
        }
        long gameTime = level.getGameTime();
        long positionKey = pos.asLong();
        CaveContextCache cache = CAVE_CONTEXT_CACHE.get();
        byte cached = cache.lookup(level, positionKey, gameTime);
        if (cached != CAVE_CACHE_MISS) {
            return cached != 0;
        }

        // A biome the caller already holds is reused, avoiding a second lookup on a cache miss.
        Holder<Biome> biome = knownBiome == null ? level.getBiome(pos) : knownBiome;
        boolean caveContext = computeCaveContext(level, pos, biome);
        cache.store(level, positionKey, gameTime, caveContext);
        return caveContext;
    }

    private static boolean computeCaveContext(ClientLevel level, BlockPos pos, Holder<Biome> biome) {
        if (biome != null && biome.is(CAVE_DETECTION_EXEMPT)) {
            return false;
        }
        // Roof depth is the column's heightmap height minus the position's y, ignoring leaves,
        // e.g. surface 70 at y 65 gives 5.
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        int roofDepth = surfaceY - pos.getY();
        if (roofDepth < MIN_CAVE_ROOF_DEPTH) {
            return false;
        }
        // Positions inside fluid never count as caves.
        if (!level.getFluidState(pos).isEmpty()) {
            return false;
        }
        if (roofDepth >= DEEP_CAVE_ROOF_DEPTH) {
            return true;
        }
        // Depths 5..7 count as caves only when neither the position nor two blocks above gets full
        // sky light, e.g. a peak of 12 counts and 15 does not.
        int maxSkyLight = Math.max(
                level.getBrightness(LightLayer.SKY, pos),
                level.getBrightness(LightLayer.SKY, pos.above(2))
        );
        return isCaveExposure(roofDepth, maxSkyLight);
    }

    /**
     * Repeats the deep-roof rule so the helper stands on its own for direct callers.
     */
    static boolean isCaveExposure(int roofDepth, int maxSkyLight) {
        return roofDepth >= DEEP_CAVE_ROOF_DEPTH
                || (roofDepth >= MIN_CAVE_ROOF_DEPTH && maxSkyLight < DIRECT_SKY_LIGHT);
    }

    public static boolean isSpecificCaveBiome(Holder<Biome> biome, String biomeId, ExperimentalConfig config) {
        // A config listing wins before any tag is checked, and works even when no biome holder is
        // available.
        if (config != null && config.isExplicitFogFxCaveBiome(biomeId)) {
            return true;
        }
        if (biome == null) {
            return false;
        }
        for (TagKey<Biome> tag : SPECIFIC_CAVE_BIOME_TAGS) {
            if (biome.is(tag)) {
                return true;
            }
        }
        return false;
    }

    private static Holder<Biome> biome(ClientLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        return level.getBiome(pos);
    }

    private static String biomeId(Holder<Biome> biome) {
        if (biome == null) {
            // A missing biome, or one without a registry key, is reported as plains.
            return "minecraft:plains";
        }
        return biome.unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("minecraft:plains");
    }

    private static TagKey<Biome> biomeTag(String namespace, String path) {
        return TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath(namespace, path));
    }

    static final class CaveContextCache {
        /**
         * Each key maps to one slot, and a colliding key simply overwrites the older entry.
         */
        private final long[] positionKeys = new long[CAVE_CACHE_SIZE];
        private final long[] sampleTicks = new long[CAVE_CACHE_SIZE];
        private final byte[] results = new byte[CAVE_CACHE_SIZE];
        /**
         * A weak reference lets the cache detect a level change without keeping the old level
         * reachable.
         */
        private WeakReference<Object> levelReference = new WeakReference<>(null);

        CaveContextCache() {
            // Long.MIN_VALUE makes gameTime - sampleTick overflow to a negative age for any
            // non-negative game time, so untouched slots always read as misses.
            Arrays.fill(sampleTicks, Long.MIN_VALUE);
        }

        byte lookup(Object level, long positionKey, long gameTime) {
            // Levels are compared by identity; a different instance clears the cache and counts as
            // a miss.
            if (levelReference.get() != level) {
                reset(level);
                return CAVE_CACHE_MISS;
            }
            int index = index(positionKey);
            long age = gameTime - sampleTicks[index];
            // A miss is reported when the slot holds another key, the clock has gone backwards, or
            // the entry is older than the TTL.
            if (positionKeys[index] != positionKey || age < 0L || age > CAVE_CACHE_TTL_TICKS) {
                return CAVE_CACHE_MISS;
            }
            return results[index];
        }

        void store(Object level, long positionKey, long gameTime, boolean result) {
            if (levelReference.get() != level) {
                reset(level);
            }
            int index = index(positionKey);
            positionKeys[index] = positionKey;
            sampleTicks[index] = gameTime;
            results[index] = (byte) (result ? 1 : 0);
        }

        private void reset(Object level) {
            // Only the tick stamps are cleared; stale keys and results stay in place but are
            // unreachable through the negative age.
            levelReference = new WeakReference<>(level);
            Arrays.fill(sampleTicks, Long.MIN_VALUE);
        }

        // Mixes the packed position before masking it to a slot index
        private static int index(long key) {
            // Shift-xor-multiply steps spread the packed coordinates across the low bits, and the
            // low 8 bits index the 256 slots.
            long mixed = key;
            mixed ^= mixed >>> 33;
            mixed *= 0xff51afd7ed558ccdL;
            mixed ^= mixed >>> 33;
            return ((int) mixed) & 0xFF;
        }
    }

    /**
     * Carries the chosen profile and its id along with the raw biome id and both cave flags, so
     * callers can see why the profile was picked.
     */
    public record Resolution(
            ExperimentalConfig.FogFxBiomeProfile profile,
            String profileId,
            String biomeId,
            boolean caveContext,
            boolean specificCaveBiome
    ) {
    }
}

/*
 * Keeps a client-side index, for one ClientLevel at a time, of where End portals, amethyst buds
 * and clusters, and blocks whose registry path contains "sculk" sit, plus cached masks of the
 * configured bloom radius profiles per section and per chunk. The query methods scan a fully
 * loaded chunk only when a query first reaches it, then mark it in an indexed set. onBlockUpdated
 * patches only chunks already indexed, and chunk load or unload drops a chunk's entries so the
 * next query rescans it. Every method that calls ensureLevel wipes all state when a different
 * level arrives. The mask queries return 0 until prepareBloomRadiusProfiles has resolved at least
 * one profile block.
 */
package com.quavolin.client.experimental.index;

import com.quavolin.client.diagnostics.ShineFpsDiagnostics;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Client-side per-chunk index of End portal, amethyst and sculk positions.
 *
 * <p>A chunk is scanned the first time a query reaches it; afterwards its lists are kept current from block update and
 * chunk load/unload callbacks. The class also caches which bloom radius profiles each section and chunk contains.</p>
 */
public final class ClientSectionFeatureIndex {

    /** chunk key -> packed End portal block positions. */
    private static final Long2ObjectOpenHashMap<LongArrayList> END_PORTALS_BY_CHUNK = new Long2ObjectOpenHashMap<>();
    /**
     * Chunk keys already scanned for portals; a key here with no list in END_PORTALS_BY_CHUNK
     * means the chunk holds none, as opposed to not yet scanned.
     */
    private static final LongOpenHashSet INDEXED_END_PORTAL_CHUNKS = new LongOpenHashSet();

    /** chunk key -> packed amethyst bud and cluster positions. */
    private static final Long2ObjectOpenHashMap<LongArrayList> AMETHYST_BY_CHUNK = new Long2ObjectOpenHashMap<>();
    /**
     * Chunk keys already scanned for amethyst; a key with no list means the scan found none.
     */
    private static final LongOpenHashSet INDEXED_AMETHYST_CHUNKS = new LongOpenHashSet();

    /** chunk key -> packed positions of blocks whose id contains "sculk". */
    private static final Long2ObjectOpenHashMap<LongArrayList> SCULK_BY_CHUNK = new Long2ObjectOpenHashMap<>();
    /**
     * Chunk keys already scanned for sculk; a key with no list means the scan found none.
     */
    private static final LongOpenHashSet INDEXED_SCULK_CHUNKS = new LongOpenHashSet();
    /**
     * Every indexed sculk position across all chunks, so isSculkAt needs one hash lookup; it must
     * stay in step with SCULK_BY_CHUNK, whose per-chunk lists are the only way to withdraw one
     * chunk's positions from this set.
     */
    private static final LongOpenHashSet SCULK_POSITIONS = new LongOpenHashSet();

    /**
     * Cached bloom radius profile bits per chunk and per section. A cached byte has BLOOM_PROFILE_INDEXED set plus the
     * bits of every profile found; a block may carry several profile bits.
     */
    private static final Long2ByteOpenHashMap BLOOM_RADIUS_PROFILE_BY_CHUNK = new Long2ByteOpenHashMap();
    /**
     * Section keys come from SectionPos.asLong and chunk keys from ChunkPos.pack; an absent key
     * reads back as byte 0, which lacks BLOOM_PROFILE_INDEXED and so counts as not cached.
     */
    private static final Long2ByteOpenHashMap BLOOM_RADIUS_PROFILE_BY_SECTION = new Long2ByteOpenHashMap();
    /**
     * Bit 6 sits above the profile bits 2 and 4, so a cached 64 records "scanned, nothing found",
     * and masking with 0b111 strips it off.
     */
    private static final int BLOOM_PROFILE_INDEXED = 64;
    /**
     * Empty when no profile is configured; several methods return early on that.
     */
    private static Set<Block> bloomRadiusProfileBlocks = Set.of();
    /**
     * Maps each block to the OR of its profile bits: 2 for profile 1, 4 for profile 2.
     */
    private static Map<Block, Integer> bloomRadiusProfileBitsByBlock = Map.of();
    /**
     * Union of all profile bits in use; scans skip the other profiles and chunk scans stop once
     * all of these are found.
     */
    private static int configuredBloomRadiusProfileMask;
    /**
     * Sentinel that makes the first prepare call rebuild; a call that itself passes Long.MIN_VALUE
     * while this is unset is treated as already applied.
     */
    private static long bloomRadiusProfileConfigVersion = Long.MIN_VALUE;
    /**
     * Raised on every rebuild, clear or profile invalidation, so a caller holding an older value
     * knows masks it derived may be out of date.
     */
    private static long bloomRadiusProfileGeneration;

    /**
     * Level that every cached entry belongs to, compared by identity.
     */
    private static ClientLevel indexedLevel;

    private ClientSectionFeatureIndex() {}

    /**
     * Loading replaces the chunk's blocks, so all entries for it are dropped and rebuilt by the
     * next query; ensureLevel resets everything if this is a new level.
     */
    public static void onChunkLoaded(ClientLevel level, LevelChunk chunk) {
        if (level == null || chunk == null) return;
        ensureLevel(level);
        long key = chunkKey(chunk.getPos().x(), chunk.getPos().z());
        invalidateChunk(key);
        invalidateBloomProfileSections(chunk);
    }

    /**
     * No ensureLevel here, so an unload from a level other than the indexed one is ignored instead
     * of wiping the index.
     */
    public static void onChunkUnloaded(ClientLevel level, LevelChunk chunk) {
        if (level == null || chunk == null || indexedLevel != level) return;
        long key = chunkKey(chunk.getPos().x(), chunk.getPos().z());
        invalidateChunk(key);
        invalidateBloomProfileSections(chunk);
    }

    /**
     * Removes the indexed markers and lists of all three features together with the chunk's bloom
     * mask, so the next query treats the chunk as never seen.
     */
    private static void invalidateChunk(long key) {
        INDEXED_END_PORTAL_CHUNKS.remove(key);
        END_PORTALS_BY_CHUNK.remove(key);
        INDEXED_AMETHYST_CHUNKS.remove(key);
        AMETHYST_BY_CHUNK.remove(key);
        INDEXED_SCULK_CHUNKS.remove(key);
        LongArrayList sculk = SCULK_BY_CHUNK.remove(key);
        // SCULK_POSITIONS is not keyed by chunk, so each position of the removed list has to be
        // withdrawn one by one.
        if (sculk != null) for (int i = 0; i < sculk.size(); ++i) SCULK_POSITIONS.remove(sculk.getLong(i));
        // With no profiles configured the mask queries return 0 without reading the cache, so
        // there is nothing to drop and no reason to raise the generation.
        if (!bloomRadiusProfileBlocks.isEmpty()) {
            BLOOM_RADIUS_PROFILE_BY_CHUNK.remove(key);
            ++bloomRadiusProfileGeneration;
        }
    }

    /**
     * Drops the cached mask of every vertical section of the chunk; getSectionYFromSectionIndex
     * maps the array index to section Y because sections start at the level's minimum height, e.g.
     * index 0 is section Y -4 when blocks start at Y -64.
     */
    private static void invalidateBloomProfileSections(LevelChunk chunk) {
        if (chunk == null || bloomRadiusProfileBlocks.isEmpty()) return;
        int chunkX = chunk.getPos().x();
        int chunkZ = chunk.getPos().z();
        LevelChunkSection[] sections = chunk.getSections();
        for (int sectionIndex = 0; sectionIndex < sections.length; ++sectionIndex) {
            int sectionY = chunk.getSectionYFromSectionIndex(sectionIndex);
            BLOOM_RADIUS_PROFILE_BY_SECTION.remove(SectionPos.asLong(chunkX, sectionY, chunkZ));
        }
    }

    /**
     * Only a change in whether a category applies touches the index: replacing a small amethyst
     * bud with a medium one leaves amethyst() true on both sides, so the listed position stays as
     * it is.
     */
    public static void onBlockUpdated(ClientLevel level, BlockPos pos, BlockState old, BlockState current) {
        if (level == null || pos == null || old == null || current == null) return;
        ensureLevel(level);
        boolean portalChanged = old.is(Blocks.END_PORTAL) != current.is(Blocks.END_PORTAL);
        boolean amethystChanged = amethyst(old) != amethyst(current);
        boolean sculkChanged = sculk(old) != sculk(current);
        int oldProfileBits = bloomRadiusProfileBitsByBlock.getOrDefault(old.getBlock(), 0);
        int currentProfileBits = bloomRadiusProfileBitsByBlock.getOrDefault(current.getBlock(), 0);
        boolean profileChanged = oldProfileBits != currentProfileBits;
        if (!portalChanged && !amethystChanged && !sculkChanged && !profileChanged) return;
        // The arithmetic shift floors negative coordinates, so block x -1 falls in chunk -1, not
        // chunk 0.
        long key = chunkKey(pos.getX() >> 4, pos.getZ() >> 4);
        long packed = pos.asLong();
        // A change in profile bits drops both the chunk mask and the mask of the containing
        // section; both are rescanned on the next query.
        if (profileChanged) {
            BLOOM_RADIUS_PROFILE_BY_CHUNK.remove(key);
            BLOOM_RADIUS_PROFILE_BY_SECTION.remove(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
            ++bloomRadiusProfileGeneration;
        }
        // Only chunks that are already indexed are updated; unindexed chunks are scanned by the first query reaching them.
        if (portalChanged && INDEXED_END_PORTAL_CHUNKS.contains(key)) {
            // An indexed chunk with no matches has no list, hence computeIfAbsent; removing first
            // keeps a position from being listed twice, and an emptied list is dropped so "no
            // list" still means "none".
            LongArrayList values = END_PORTALS_BY_CHUNK.computeIfAbsent(key, ignored -> new LongArrayList());
            removeValue(values, packed);
            if (current.is(Blocks.END_PORTAL)) values.add(packed);
            if (values.isEmpty()) END_PORTALS_BY_CHUNK.remove(key);
        }
        if (amethystChanged && INDEXED_AMETHYST_CHUNKS.contains(key)) {
            LongArrayList values = AMETHYST_BY_CHUNK.computeIfAbsent(key, ignored -> new LongArrayList());
            removeValue(values, packed);
            if (amethyst(current)) values.add(packed);
            if (values.isEmpty()) AMETHYST_BY_CHUNK.remove(key);
        }
        if (sculkChanged && INDEXED_SCULK_CHUNKS.contains(key)) {
            LongArrayList values = SCULK_BY_CHUNK.computeIfAbsent(key, ignored -> new LongArrayList());
            removeValue(values, packed);
            // The flat set is updated alongside the per-chunk list to keep the two consistent.
            SCULK_POSITIONS.remove(packed);
            if (sculk(current)) {
                values.add(packed);
                SCULK_POSITIONS.add(packed);
            }
            if (values.isEmpty()) SCULK_BY_CHUNK.remove(key);
        }
    }

    /**
     * A chunk that is not fully loaded answers false and stays unindexed, so a later call retries
     * the scan.
     */
    public static boolean isSculkAt(ClientLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        ensureLevel(level);
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        long key = chunkKey(chunkX, chunkZ);
        if (!INDEXED_SCULK_CHUNKS.contains(key)) {
            LevelChunk chunk = level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
            if (chunk == null) return false;
            indexSculk(chunk);
        }
        return SCULK_POSITIONS.contains(pos.asLong());
    }

    /**
     * Rebuilds the per-block profile bits from a block id to profile map whenever the config version changes.
     *
     * @return a generation counter that is incremented on every rebuild and cache invalidation.
     */
    public static long prepareBloomRadiusProfiles(ClientLevel level, Map<String, Integer> byBlockId, long version) {
        // A null level or an unchanged version returns the current generation and leaves all state
        // untouched.
        if (level == null) return bloomRadiusProfileGeneration;
        ensureLevel(level);
        if (bloomRadiusProfileConfigVersion == version) return bloomRadiusProfileGeneration;
        Map<Block, Integer> resolved = new HashMap<>();
        int configuredMask = 0;
        if (byBlockId != null) {
            for (Map.Entry<String, Integer> entry : byBlockId.entrySet()) {
                if (entry.getValue() == null) continue;
                // Values are clamped to 0..2, so 5 becomes 2 and -3 becomes 0; profile 0 means no
                // profile and is skipped.
                int profile = Math.max(0, Math.min(2, entry.getValue()));
                if (profile == 0) continue;
                try {
                    Identifier id = Identifier.parse(entry.getKey());
                    // Ids absent from the block registry are skipped.
                    if (!BuiltInRegistries.BLOCK.containsKey(id)) continue;
                    Block block = BuiltInRegistries.BLOCK.getValue(id);
                    int profileBit = 1 << profile;
                    // Merging ORs the bits, so "stone" with profile 1 and "minecraft:stone" with
                    // profile 2 both resolve to one block with bits 2|4 = 6.
                    resolved.merge(block, profileBit, (a, b) -> a | b);
                    configuredMask |= profileBit;
                } catch (Exception ignored) {
                    // Entries with an unparseable block id are skipped.
                }
            }
        }
        // The new mappings are published as immutable copies, then both caches are cleared because
        // their masks came from the previous mapping.
        bloomRadiusProfileBitsByBlock = Map.copyOf(resolved);
        bloomRadiusProfileBlocks = Set.copyOf(resolved.keySet());
        configuredBloomRadiusProfileMask = configuredMask;
        bloomRadiusProfileConfigVersion = version;
        BLOOM_RADIUS_PROFILE_BY_CHUNK.clear();
        BLOOM_RADIUS_PROFILE_BY_SECTION.clear();
        ++bloomRadiusProfileGeneration;
        return bloomRadiusProfileGeneration;
    }

    /**
     * Reads the current configuration without going through ensureLevel.
     */
    public static int configuredBloomRadiusProfileMask() { return configuredBloomRadiusProfileMask; }

    /**
     * Section X and Z equal chunk X and Z, which is why the chunk is fetched with sectionX and
     * sectionZ.
     */
    public static int sectionBloomRadiusProfileMask(ClientLevel level, int sectionX, int sectionY, int sectionZ) {
        if (level == null || bloomRadiusProfileBlocks.isEmpty()) return 0;
        ensureLevel(level);
        long key = SectionPos.asLong(sectionX, sectionY, sectionZ);
        // The byte is widened without sign extension; e.g. 64|6 = 70 reads back as 70 and 0b111
        // leaves 6.
        int cached = BLOOM_RADIUS_PROFILE_BY_SECTION.get(key) & 0xFF;
        if ((cached & BLOOM_PROFILE_INDEXED) != 0) return cached & 0b111;
        LevelChunk chunk = level.getChunkSource().getChunk(sectionX, sectionZ, ChunkStatus.FULL, false);
        // Sections of chunks that are not fully loaded are not cached, so a later query can classify them.
        if (chunk == null) return 0;
        int sectionIndex = chunk.getSectionIndexFromSectionY(sectionY);
        LevelChunkSection[] sections = chunk.getSections();
        int result = 0;
        // A sectionY outside the chunk's height gives an index out of range; the result 0 is still
        // cached below.
        if (sectionIndex >= 0 && sectionIndex < sections.length) {
            LevelChunkSection section = sections[sectionIndex];
            if (section != null && !section.hasOnlyAir()) {
                // Tests profiles 1 and 2 only, skipping any bit that no configured block carries.
                for (int profile = 1; profile <= 2; ++profile) {
                    int bit = 1 << profile;
                    if ((configuredBloomRadiusProfileMask & bit) == 0) continue;
                    // maybeHas tests the section's palette instead of every block state.
                    if (section.maybeHas(state -> (bloomRadiusProfileBitsByBlock.getOrDefault(state.getBlock(), 0) & bit) != 0))
                        result |= bit;
                }
            }
        }
        // Air-only and out-of-range sections are cached too, as 64 with no profile bits.
        BLOOM_RADIUS_PROFILE_BY_SECTION.put(key, (byte) (BLOOM_PROFILE_INDEXED | result));
        return result;
    }

    /**
     * ORs the section masks; e.g. with configured mask 6, a section giving 4 and then one giving 2
     * reach 6 and end the loop, leaving later sections uncached until queried directly.
     */
    public static int chunkBloomRadiusProfileMask(ClientLevel level, LevelChunk chunk) {
        if (level == null || chunk == null || bloomRadiusProfileBlocks.isEmpty()) return 0;
        ensureLevel(level);
        long key = chunkKey(chunk.getPos().x(), chunk.getPos().z());
        int cached = BLOOM_RADIUS_PROFILE_BY_CHUNK.get(key) & 0xFF;
        if ((cached & BLOOM_PROFILE_INDEXED) != 0) return cached & 0b111;
        int result = 0;
        LevelChunkSection[] sections = chunk.getSections();
        for (int sectionIndex = 0; sectionIndex < sections.length; ++sectionIndex) {
            int sectionY = chunk.getSectionYFromSectionIndex(sectionIndex);
            result |= sectionBloomRadiusProfileMask(level, chunk.getPos().x(), sectionY, chunk.getPos().z());
            if ((result & configuredBloomRadiusProfileMask) == configuredBloomRadiusProfileMask) break;
        }
        BLOOM_RADIUS_PROFILE_BY_CHUNK.put(key, (byte) (BLOOM_PROFILE_INDEXED | result));
        return result;
    }

    /**
     * True when the chunk holds at least one configured profile.
     */
    public static boolean chunkContainsBloomRadiusProfile(ClientLevel level, LevelChunk chunk) {
        return chunkBloomRadiusProfileMask(level, chunk) != 0;
    }

    /** Fills `destination` with End portal positions in range, sorted by Z, then X, then Y. */
    public static void collectEndPortals(ClientLevel level, double cameraX, double cameraZ, int searchBlocks, double maxDistance,
            int minimumY, int maximumY, LongArrayList destination) {
        // The list is cleared first, so any early return leaves it empty.
        destination.clear();
        if (level == null || searchBlocks < 0 || maxDistance <= 0.0D) return;
        ensureLevel(level);
        // Chunk bounds come from the floored camera ± searchBlocks: camera x 20.7 with
        // searchBlocks 40 gives (20-40)>>4 = -2 and (20+40)>>4 = 3.
        int minChunkX = ((int) Math.floor(cameraX) - searchBlocks) >> 4;
        int maxChunkX = ((int) Math.floor(cameraX) + searchBlocks) >> 4;
        int minChunkZ = ((int) Math.floor(cameraZ) - searchBlocks) >> 4;
        int maxChunkZ = ((int) Math.floor(cameraZ) + searchBlocks) >> 4;
        ClientChunkCache chunks = level.getChunkSource();
        // Comparing squared distances avoids a square root; the distance is horizontal only, taken
        // to the block centre, while Y is limited just by minimumY and maximumY.
        double maxDistanceSqr = maxDistance * maxDistance;
        for (int z = minChunkZ; z <= maxChunkZ; ++z) for (int x = minChunkX; x <= maxChunkX; ++x) {
            long key = chunkKey(x, z);
            if (!INDEXED_END_PORTAL_CHUNKS.contains(key)) {
                LevelChunk chunk = chunks.getChunk(x, z, ChunkStatus.FULL, false);
                // Chunks that are not fully loaded are skipped and stay unindexed.
                if (chunk == null) continue;
                indexEndPortals(chunk);
            }
            LongArrayList values = END_PORTALS_BY_CHUNK.get(key);
            if (values == null) continue;
            for (int index = 0; index < values.size(); ++index) {
                long portal = values.getLong(index);
                int portalY = BlockPos.getY(portal);
                if (portalY < minimumY || portalY > maximumY) continue;
                double dx = BlockPos.getX(portal) + 0.5D - cameraX;
                double dz = BlockPos.getZ(portal) + 0.5D - cameraZ;
                if (dx * dx + dz * dz <= maxDistanceSqr) destination.add(portal);
            }
        }
        // Lists hold positions in scan order plus whatever order updates appended, so sorting
        // gives callers one fixed order regardless of that history.
        destination.sort((a, b) -> {
            int result = Integer.compare(BlockPos.getZ(a), BlockPos.getZ(b));
            if (result == 0) result = Integer.compare(BlockPos.getX(a), BlockPos.getX(b));
            return result != 0 ? result : Integer.compare(BlockPos.getY(a), BlockPos.getY(b));
        });
    }

    /** Fills `destination` with at most `limit` amethyst positions in range, sorted by Y, then X, then Z. */
    public static void collectAmethyst(ClientLevel level, BlockPos center, int horizontal, int vertical, int limit,
            LongArrayList destination) {
        destination.clear();
        if (level == null || center == null || horizontal < 0 || vertical < 0 || limit <= 0) return;
        ensureLevel(level);
        // The vertical range is clamped to the bounds the level reports.
        int minimumY = Math.max(level.getMinY(), center.getY() - vertical);
        int maximumY = Math.min(level.getMaxY() - 1, center.getY() + vertical);
        int minimumX = center.getX() - horizontal;
        int maximumX = center.getX() + horizontal;
        int minimumZ = center.getZ() - horizontal;
        int maximumZ = center.getZ() + horizontal;
        int minChunkX = minimumX >> 4;
        int maxChunkX = maximumX >> 4;
        int minChunkZ = minimumZ >> 4;
        int maxChunkZ = maximumZ >> 4;
        // Long arithmetic keeps the squares from overflowing; horizontal serves as the radius of a
        // full 3D sphere, so with horizontal 8 and vertical 20 a block at dy 10 passes the box but
        // fails 100 > 64.
        long maxDistanceSqr = (long) horizontal * horizontal;
        ClientChunkCache chunks = level.getChunkSource();
        for (int z = minChunkZ; z <= maxChunkZ; ++z) for (int x = minChunkX; x <= maxChunkX; ++x) {
            long key = chunkKey(x, z);
            if (!INDEXED_AMETHYST_CHUNKS.contains(key)) {
                LevelChunk chunk = chunks.getChunk(x, z, ChunkStatus.FULL, false);
                if (chunk == null) continue;
                indexAmethyst(chunk);
            }
            LongArrayList values = AMETHYST_BY_CHUNK.get(key);
            if (values == null) continue;
            for (int index = 0; index < values.size(); ++index) {
                long packed = values.getLong(index);
                int blockX = BlockPos.getX(packed);
                int blockY = BlockPos.getY(packed);
                int blockZ = BlockPos.getZ(packed);
                if (blockX < minimumX || blockX > maximumX || blockY < minimumY || blockY > maximumY
                        || blockZ < minimumZ || blockZ > maximumZ) continue;
                long dx = blockX - center.getX();
                long dy = blockY - center.getY();
                long dz = blockZ - center.getZ();
                if (dx * dx + dy * dy + dz * dz <= maxDistanceSqr) destination.add(packed);
            }
        }
        // Sorting comes before truncation, so the limit keeps the lowest Y positions rather than
        // the nearest ones.
        destination.sort((a, b) -> {
            int result = Integer.compare(BlockPos.getY(a), BlockPos.getY(b));
            if (result == 0) result = Integer.compare(BlockPos.getX(a), BlockPos.getX(b));
            return result != 0 ? result : Integer.compare(BlockPos.getZ(a), BlockPos.getZ(b));
        });
        if (destination.size() > limit) destination.removeElements(limit, destination.size());
    }

    /**
     * Also resets the profile configuration, so prepareBloomRadiusProfiles rebuilds on its next
     * call whatever version it is given, unless that version is Long.MIN_VALUE.
     */
    public static void clear() {
        indexedLevel = null;
        END_PORTALS_BY_CHUNK.clear();
        INDEXED_END_PORTAL_CHUNKS.clear();
        AMETHYST_BY_CHUNK.clear();
        INDEXED_AMETHYST_CHUNKS.clear();
        SCULK_BY_CHUNK.clear();
        INDEXED_SCULK_CHUNKS.clear();
        SCULK_POSITIONS.clear();
        BLOOM_RADIUS_PROFILE_BY_CHUNK.clear();
        BLOOM_RADIUS_PROFILE_BY_SECTION.clear();
        bloomRadiusProfileBlocks = Set.of();
        bloomRadiusProfileBitsByBlock = Map.of();
        configuredBloomRadiusProfileMask = 0;
        bloomRadiusProfileConfigVersion = Long.MIN_VALUE;
        ++bloomRadiusProfileGeneration;
    }

    /**
     * Switching levels wipes every cache and the profile configuration, so the mask queries return
     * 0 until prepareBloomRadiusProfiles runs again for the new level.
     */
    private static void ensureLevel(ClientLevel level) {
        if (indexedLevel == level) return;
        clear();
        indexedLevel = level;
    }

    /**
     * Only sections whose palette may hold a portal get the full 16×16×16 scan; the chunk is
     * marked indexed even when nothing is found, and no empty list is stored.
     */
    private static void indexEndPortals(LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        long key = chunkKey(pos.x(), pos.z());
        LongArrayList values = new LongArrayList();
        LevelChunkSection[] sections = chunk.getSections();
        // Shifting left converts chunk to block coordinates: chunk x 3 starts at block x 48.
        int baseX = pos.x() << 4;
        int baseZ = pos.z() << 4;
        for (int sectionIndex = 0; sectionIndex < sections.length; ++sectionIndex) {
            LevelChunkSection section = sections[sectionIndex];
            // Skip sections that are empty or whose palette cannot contain an End portal.
            if (section == null || section.hasOnlyAir() || !section.maybeHas(state -> state.is(Blocks.END_PORTAL))) continue;
            int baseY = chunk.getSectionYFromSectionIndex(sectionIndex) << 4;
            for (int y = 0; y < 16; ++y) for (int z = 0; z < 16; ++z) for (int x = 0; x < 16; ++x) {
                if (section.getBlockState(x, y, z).is(Blocks.END_PORTAL))
                    values.add(BlockPos.asLong(baseX + x, baseY + y, baseZ + z));
            }
        }
        INDEXED_END_PORTAL_CHUNKS.add(key);
        if (values.isEmpty()) END_PORTALS_BY_CHUNK.remove(key);
        else END_PORTALS_BY_CHUNK.put(key, values);
    }

    private static void indexAmethyst(LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        long key = chunkKey(pos.x(), pos.z());
        LongArrayList values = new LongArrayList();
        LevelChunkSection[] sections = chunk.getSections();
        int baseX = pos.x() << 4;
        int baseZ = pos.z() << 4;
        // Counts each getBlockState call, up to 4096 per scanned section, and reports the total to
        // the diagnostics.
        long inspectedStates = 0L;
        for (int sectionIndex = 0; sectionIndex < sections.length; ++sectionIndex) {
            LevelChunkSection section = sections[sectionIndex];
            if (section == null || section.hasOnlyAir() || !section.maybeHas(ClientSectionFeatureIndex::amethyst)) continue;
            int baseY = chunk.getSectionYFromSectionIndex(sectionIndex) << 4;
            for (int y = 0; y < 16; ++y) for (int z = 0; z < 16; ++z) for (int x = 0; x < 16; ++x) {
                ++inspectedStates;
                if (amethyst(section.getBlockState(x, y, z)))
                    values.add(BlockPos.asLong(baseX + x, baseY + y, baseZ + z));
            }
        }
        ShineFpsDiagnostics.recordWorldStateLookups("Section feature index: amethyst", inspectedStates);
        INDEXED_AMETHYST_CHUNKS.add(key);
        if (values.isEmpty()) AMETHYST_BY_CHUNK.remove(key);
        else AMETHYST_BY_CHUNK.put(key, values);
    }

    /**
     * Positions left from an earlier scan are withdrawn from the flat set before the rescan, so it
     * never keeps positions the new list lacks.
     */
    private static void indexSculk(LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        long key = chunkKey(pos.x(), pos.z());
        LongArrayList previous = SCULK_BY_CHUNK.remove(key);
        if (previous != null) for (int i = 0; i < previous.size(); ++i) SCULK_POSITIONS.remove(previous.getLong(i));
        LongArrayList values = new LongArrayList();
        LevelChunkSection[] sections = chunk.getSections();
        int baseX = pos.x() << 4;
        int baseZ = pos.z() << 4;
        long inspectedStates = 0L;
        for (int sectionIndex = 0; sectionIndex < sections.length; ++sectionIndex) {
            LevelChunkSection section = sections[sectionIndex];
            if (section == null || section.hasOnlyAir() || !section.maybeHas(ClientSectionFeatureIndex::sculk)) continue;
            int baseY = chunk.getSectionYFromSectionIndex(sectionIndex) << 4;
            for (int y = 0; y < 16; ++y) for (int z = 0; z < 16; ++z) for (int x = 0; x < 16; ++x) {
                ++inspectedStates;
                if (sculk(section.getBlockState(x, y, z))) {
                    long packed = BlockPos.asLong(baseX + x, baseY + y, baseZ + z);
                    values.add(packed);
                    SCULK_POSITIONS.add(packed);
                }
            }
        }
        // Reports how many states the sculk scan read, the same way the amethyst scan does.
        ShineFpsDiagnostics.recordWorldStateLookups("Section feature index: sculk", inspectedStates);
        INDEXED_SCULK_CHUNKS.add(key);
        // The old list was already removed above, so skipping the put for an empty result leaves
        // the chunk with no list.
        if (!values.isEmpty()) SCULK_BY_CHUNK.put(key, values);
    }

    /**
     * Matches by path substring regardless of namespace, so sculk, sculk_vein, sculk_sensor,
     * sculk_shrieker, sculk_catalyst and calibrated_sculk_sensor all count; air returns early
     * before the registry lookup.
     */
    private static boolean sculk(BlockState state) {
        if (state == null || state.isAir()) return false;
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && id.getPath().contains("sculk");
    }

    /**
     * Only the four growth stages match; budding amethyst and amethyst blocks do not.
     */
    private static boolean amethyst(BlockState state) {
        return state != null && (state.is(Blocks.SMALL_AMETHYST_BUD) || state.is(Blocks.MEDIUM_AMETHYST_BUD)
                || state.is(Blocks.LARGE_AMETHYST_BUD) || state.is(Blocks.AMETHYST_CLUSTER));
    }

    /**
     * Walks backwards so a removal does not shift entries still to be checked, and removes every
     * copy of the value.
     */
    private static void removeValue(LongArrayList values, long value) {
        for (int index = values.size() - 1; index >= 0; --index)
            if (values.getLong(index) == value) values.removeLong(index);
    }

    /**
     * The same key form serves all the per-chunk maps and indexed sets.
     */
    private static long chunkKey(int x, int z) {
        return ChunkPos.pack(x, z);
    }
}

/*
 * Scatters client-side leaf litter particles on ground or water around the player in the
 * overworld. tick checks client state and config, works out a target population, adds to a
 * fractional budget that persists across calls, and spends whole units of it on trySpawn attempts.
 * Each attempt picks a random column within range, finds a surface through findGroundPlacement and
 * findGroundSupport, checks for leaves overhead, per-column quotas and spacing, then spawns a
 * single leaf or a pile. A SpawnTickCache built for each tick memoizes ground and leaf-source
 * lookups by packed block position, so repeated samples in one tick skip the block scans.
 */
package com.quavolin.client.experimental.leaflitter;

import com.quavolin.BloomMod;
import com.quavolin.api.v2.ShineFeatures;
import com.quavolin.client.compat.ShineSpawnInterop;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.groundlitter.GroundDecorationPopulation;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class LeafLitterSpawner {
	private static final RandomSource RANDOM = RandomSource.create();
	private static final double BASE_SPAWN_RATE = 0.82;
	private static final double SURFACE_OFFSET = 0.026;
	private static final double SCATTER_DUPLICATE_DISTANCE = 0.42;
	private static final double MIN_SCATTER_DUPLICATE_DISTANCE = 0.14;
	private static final double PILE_DUPLICATE_DISTANCE = 0.045;
	private static final long COLUMN_QUOTA_SALT = 8872457371463779290L;
	/**
	 * Horizontal offsets tried around the support column at each height when looking for leaves:
	 * the centre, one and two blocks along each axis, the four diagonals at two, and three blocks
	 * along each axis, 17 in all.
	 */
	private static final int[][] TREE_SAMPLE_OFFSETS = new int[][]{
		{0, 0},
		{1, 0},
		{-1, 0},
		{0, 1},
		{0, -1},
		{2, 0},
		{-2, 0},
		{0, 2},
		{0, -2},
		{2, 2},
		{-2, 2},
		{2, -2},
		{-2, -2},
		{3, 0},
		{-3, 0},
		{0, 3},
		{0, -3}
	};

	/**
	 * Fractional scan budget carried between ticks; each whole unit pays for one trySpawn attempt,
	 * whether or not it spawns anything.
	 */
	private static double spawnAccumulator;
	/**
	 * Identity hash of the last level seen; 0 means no level, so the first real level always
	 * triggers a reset.
	 */
	private static int lastLevelIdentity;
	/**
	 * Sentinel cached for positions with no support, because the fastutil map returns null for
	 * absent keys and a failed scan must stay distinguishable from an unscanned one.
	 */
	private static final GroundSupport NO_GROUND_SUPPORT = new GroundSupport(null, null);

	private LeafLitterSpawner() {
	}

	public static void tick(Minecraft minecraft) {
		// Missing client state also clears the active particle count, so the next valid tick
		// starts from an empty population.
		if (minecraft == null || minecraft.level == null || minecraft.player == null || minecraft.particleEngine == null) {
			spawnAccumulator = 0.0;
			LeafLitterParticle.resetActiveCount();
			lastLevelIdentity = 0;
			return;
		}

		// Pausing leaves the accumulator untouched, so spawning resumes where it stopped.
		if (minecraft.isPaused()) {
			return;
		}

		ClientLevel level = minecraft.level;
		int levelIdentity = System.identityHashCode(level);
		if (levelIdentity != lastLevelIdentity) {
			lastLevelIdentity = levelIdentity;
			spawnAccumulator = 0.0;
			LeafLitterParticle.resetActiveCount();
		}

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null || !config.enabled || !config.leafLitterEnabled || !level.dimension().equals(Level.OVERWORLD)) {
			spawnAccumulator = 0.0;
			return;
		}

		if (!ShineSpawnInterop.allowsAny(ShineFeatures.LEAF_LITTER)) {
			spawnAccumulator = 0.0;
			return;
		}

		if (config.leafLitterDensity <= 0.0 || config.leafLitterParticleCap <= 0) {
			spawnAccumulator = 0.0;
			return;
		}

		int maxParticles = Math.max(0, config.leafLitterParticleCap);
		double density = Mth.clamp(config.leafLitterDensity, 0.0, 30.0);
		int targetParticles = GroundDecorationPopulation.targetCount(BASE_SPAWN_RATE, density, maxParticles);
		// At or above target the bank is cut to at most one unit, so only one attempt is pending
		// when room opens up again.
		if (LeafLitterParticle.activeCount() >= targetParticles) {
			spawnAccumulator = Math.min(spawnAccumulator, 1.0);
			return;
		}
		int spawnCap = GroundDecorationPopulation.maxSpawnsThisTick(
			config,
			targetParticles,
			LeafLitterParticle.activeCount(),
			maxSpawnsPerTick(density, config)
		);
		int scanAttempts = Mth.clamp(config.leafLitterScanAttempts, 1, 256);
		// Banked budget is capped at twice the scan attempts; with 64 attempts at most 128 units
		// build up, which bounds catch-up after low-budget ticks.
		spawnAccumulator = Math.min(
			scanAttempts * 2.0,
			spawnAccumulator + GroundDecorationPopulation.budgetPerTick(config, targetParticles, LeafLitterParticle.activeCount())
		);

		int scanned = 0;
		int spawned = 0;
		SpawnTickCache tickCache = new SpawnTickCache();
		// Stops at whichever comes first: budget below one unit, scan attempts used, spawnCap
		// successes reached, or the target population met.
		while (spawnAccumulator >= 1.0 && scanned < scanAttempts && spawned < spawnCap && LeafLitterParticle.activeCount() < targetParticles) {
			spawnAccumulator -= 1.0;
			++scanned;
			// Remaining budget is recomputed on every pass because one pile can add many
			// particles.
			if (trySpawn(level, minecraft.player, config, targetParticles, Math.max(0, targetParticles - LeafLitterParticle.activeCount()), tickCache)) {
				++spawned;
			}
		}
	}

	/**
	 * Returns true when at least one particle was spawned; any failed check simply wastes this
	 * attempt.
	 */
	private static boolean trySpawn(ClientLevel level, LocalPlayer player, ExperimentalConfig config, int targetParticles, int remainingParticleBudget, SpawnTickCache tickCache) {
		if (remainingParticleBudget <= 0) {
			return false;
		}

		double range = Mth.clamp(config.leafLitterSpawnRange, 4.0, 96.0);
		// Square root of a uniform value spreads samples evenly over the disc's area; without it
		// half the samples would land within range/2, only a quarter of the area.
		double distance = Math.sqrt(RANDOM.nextDouble()) * range;
		double angle = RANDOM.nextDouble() * Math.PI * 2.0;
		int sampleX = Mth.floor(player.getX() + Math.cos(angle) * distance);
		int sampleZ = Mth.floor(player.getZ() + Math.sin(angle) * distance);
		LeafLitterPlacement placement = findGroundPlacement(level, sampleX, Mth.floor(player.getY()), sampleZ, tickCache);
		if (placement == null) {
			return false;
		}
		if (!ShineSpawnInterop.allowsAt(ShineFeatures.LEAF_LITTER, level, placement.supportPos())) {
			return false;
		}

		LeafSource leafSource = leafSourceNearbyAbove(level, placement.supportPos(), tickCache);
		if (config.leafLitterNearTreesOnly && !leafSource.found()) {
			return false;
		}
		// Rejects spots whose squared distance to the player is under 1, meaning within one block
		// of the player's position.
		if (player.distanceToSqr(placement.x(), placement.y(), placement.z()) < 1.0) {
			return false;
		}

		double pileChance = Mth.clamp(config.leafLitterPileChance, 0.0, 1.0);
		int pileLeafCount = Mth.clamp(config.leafLitterPileLeafCount, 1, 192);
		int supportX = placement.supportPos().getX();
		int supportZ = placement.supportPos().getZ();
		int columnQuota = GroundDecorationPopulation.columnQuota(
			supportX,
			supportZ,
			COLUMN_QUOTA_SALT,
			targetParticles,
			range,
			GroundDecorationPopulation.averagePiecesPerAnchor(pileChance, pileLeafCount)
		);
		// countInColumn is compared against the quota for this support column, and a quota of zero
		// blocks the column outright.
		if (columnQuota <= 0 || LeafLitterParticle.countInColumn(supportX, supportZ, placement.y()) >= columnQuota) {
			return false;
		}

		// Spacing shrinks with density, see scatterDuplicateDistance.
		if (LeafLitterParticle.hasNearby(placement.x(), placement.y(), placement.z(), scatterDuplicateDistance(config))) {
			return false;
		}

		// Pile chosen with probability pileChance; spawnPile always reports success.
		if (pileChance > 0.0 && RANDOM.nextDouble() < pileChance) {
			return spawnPile(level, player, config, placement, remainingParticleBudget, leafSource.sourceBiomeCode(), leafSource.sourceLeafCode(), tickCache);
		}

		spawnLeaf(level, placement.x(), placement.y(), placement.z(), 0.0, leafSource.sourceBiomeCode(), leafSource.sourceLeafCode());
		return true;
	}

	/**
	 * Leaf count is the configured size times a random factor in 0.65 to 1.35, capped by the
	 * remaining budget; a base of 40 gives 26 to 54. Each leaf gets up to six position tries.
	 */
	private static boolean spawnPile(ClientLevel level, LocalPlayer player, ExperimentalConfig config, LeafLitterPlacement origin, int remainingParticleBudget, int originSourceBiomeCode, int originSourceLeafCode, SpawnTickCache tickCache) {
		int baseLeafCount = Mth.clamp(config.leafLitterPileLeafCount, 1, 192);
		int leafCount = Mth.clamp((int)Math.round(baseLeafCount * (0.65 + RANDOM.nextDouble() * 0.7)), 1, remainingParticleBudget);
		double pileRadius = Mth.clamp(config.leafLitterPileRadius, 0.15, 5.0);
		double pileHeight = Mth.clamp(config.leafLitterPileHeight, 0.0, 1.0);
		int spawned = 0;

		for (int i = 0; i < leafCount; ++i) {
			for (int attempt = 0; attempt < 6; ++attempt) {
				// Raising a uniform value to 1.35 biases radii toward the centre, unlike the
				// even-area sqrt used in trySpawn, so piles are denser in the middle.
				double radius = Math.pow(RANDOM.nextDouble(), 1.35) * pileRadius;
				double angle = RANDOM.nextDouble() * Math.PI * 2.0;
				double sampleX = origin.x() + Math.cos(angle) * radius;
				double sampleZ = origin.z() + Math.sin(angle) * radius;
				// The scan is centred on the origin's height, so pile leaves follow terrain within
				// five blocks up and eight down.
				LeafLitterPlacement placement = findGroundPlacement(level, Mth.floor(sampleX), Mth.floor(origin.y()), Mth.floor(sampleZ), tickCache);
				if (placement == null) {
					continue;
				}
				if (!ShineSpawnInterop.allowsAt(ShineFeatures.LEAF_LITTER, level, placement.supportPos())) {
					continue;
				}
				if (player.distanceToSqr(placement.x(), placement.y(), placement.z()) < 0.85) {
					continue;
				}
				if (LeafLitterParticle.hasNearby(placement.x(), placement.y(), placement.z(), PILE_DUPLICATE_DISTANCE)) {
					continue;
				}

				LeafSource leafSource = leafSourceNearbyAbove(level, placement.supportPos(), tickCache);
				// A zero code means no leaves were found here, so the leaf inherits the origin's
				// source and the pile stays uniform.
				int sourceBiomeCode = leafSource.sourceBiomeCode() == 0 ? originSourceBiomeCode : leafSource.sourceBiomeCode();
				int sourceLeafCode = leafSource.sourceLeafCode() == 0 ? originSourceLeafCode : leafSource.sourceLeafCode();
				double pileOffset = 0.0;
				// Leaves on a water surface stay flat with zero offset.
				if (!placement.waterSurface()) {
					double radialDistance = Math.sqrt(distanceSquared(origin.x(), origin.z(), placement.x(), placement.z()));
					double radialWeight = 1.0 - Mth.clamp(radialDistance / Math.max(0.001, pileRadius), 0.0, 1.0);
					double layerProgress = leafCount <= 1 ? 0.0 : i / (double)(leafCount - 1);
					double localPileHeight = LeafLitterParticle.localPileHeight(placement.x(), placement.y(), placement.z(), pileRadius, pileHeight);
					// Height is weighted 72% by closeness to the centre and 28% by placement
					// order, so later leaves sit higher, then jittered by 0.72 to 1.28; with
					// height 0.5, a central last leaf gets 0.5 times the jitter.
					pileOffset = pileHeight * (radialWeight * 0.72 + layerProgress * 0.28) * (0.72 + RANDOM.nextDouble() * 0.56);
					// Never lower than the pile already present at this spot, never above the
					// configured height.
					pileOffset = Mth.clamp(Math.max(pileOffset, localPileHeight), 0.0, pileHeight);
				}
				spawnLeaf(level, placement.x(), placement.y(), placement.z(), pileOffset, sourceBiomeCode, sourceLeafCode);
				++spawned;
				break;
			}
		}

		// When every try fails, one flat leaf goes at the origin, which trySpawn already
		// validated.
		if (spawned <= 0) {
			spawnLeaf(level, origin.x(), origin.y(), origin.z(), 0.0, originSourceBiomeCode, originSourceLeafCode);
			return true;
		}
		return true;
	}

	/**
	 * The particle's three velocity arguments carry the biome code, pile offset and leaf code.
	 */
	private static void spawnLeaf(ClientLevel level, double x, double y, double z, double pileOffset, int sourceBiomeCode, int sourceLeafCode) {
		level.addParticle(BloomMod.LEAF_LITTER_PARTICLE, x, y, z, sourceBiomeCode, pileOffset, sourceLeafCode);
	}

	/**
	 * Results are memoized per column and centre height, misses included, so a column that failed
	 * once this tick is not rescanned.
	 */
	private static LeafLitterPlacement findGroundPlacement(ClientLevel level, int x, int centerY, int z, SpawnTickCache tickCache) {
		long cacheKey = BlockPos.asLong(x, centerY, z);
		GroundSupport support = tickCache.groundSupports.get(cacheKey);
		if (support == null) {
			support = findGroundSupport(level, x, centerY, z);
			tickCache.groundSupports.put(cacheKey, support == null ? NO_GROUND_SUPPORT : support);
		} else if (support == NO_GROUND_SUPPORT) {
			return null;
		}
		if (support == null || support == NO_GROUND_SUPPORT) {
			return null;
		}

		// Jitter keeps the leaf within 0.1 to 0.9 of the block, away from its edges.
		double px = x + 0.1 + RANDOM.nextDouble() * 0.8;
		double pz = z + 0.1 + RANDOM.nextDouble() * 0.8;
		return new LeafLitterPlacement(px, support.surface().y(), pz, support.supportPos(), support.surface().water());
	}

	/**
	 * Scans downward from five above to eight below centreY, clamped inside world height, and
	 * returns the highest solid or water block with open space above, or null when there is none.
	 */
	private static GroundSupport findGroundSupport(ClientLevel level, int x, int centerY, int z) {
		int highY = Mth.clamp(centerY + 5, level.getMinY() + 1, level.getMaxY() - 2);
		int lowY = Mth.clamp(centerY - 8, level.getMinY() + 1, level.getMaxY() - 2);
		BlockPos.MutableBlockPos support = new BlockPos.MutableBlockPos(x, highY, z);
		for (int scanY = highY; scanY >= lowY; --scanY) {
			support.set(x, scanY, z);
			BlockState supportState = level.getBlockState(support);
			BlockState aboveState = level.getBlockState(support.above());
			if (!isOpenSpace(aboveState)) {
				continue;
			}

			Surface surface = surfaceForSupport(level, support, supportState);
			if (surface != null) {
				return new GroundSupport(surface, support.immutable());
			}
		}
		return null;
	}

	/**
	 * Searches 2 to 13 blocks above; the first leaves found win, so lower leaves and the centre
	 * offsets take precedence. Found and not-found results are both cached for the tick.
	 */
	private static LeafSource leafSourceNearbyAbove(ClientLevel level, BlockPos supportPos, SpawnTickCache tickCache) {
		long supportKey = supportPos.asLong();
		LeafSource cached = tickCache.leafSources.get(supportKey);
		if (cached != null) {
			return cached;
		}

		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
		for (int y = 2; y <= 13; ++y) {
			for (int[] offset : TREE_SAMPLE_OFFSETS) {
				mutable.set(supportPos.getX() + offset[0], supportPos.getY() + y, supportPos.getZ() + offset[1]);
				BlockState state = level.getBlockState(mutable);
				if (state.is(BlockTags.LEAVES)) {
					int biomeCode = sourceBiomeCodeForLeaves(state);
					LeafSource result = new LeafSource(true, biomeCode, sourceLeafCode(state));
					tickCache.leafSources.put(supportKey, result);
					return result;
				}
			}
		}
		LeafSource result = new LeafSource(false, 0, 0);
		tickCache.leafSources.put(supportKey, result);
		return result;
	}

	/**
	 * Registry id shifted by one so 0 can mean no source; a negative id also maps to 0.
	 */
	private static int sourceLeafCode(BlockState state) {
		int registryId = BuiltInRegistries.BLOCK.getId(state.getBlock());
		return registryId < 0 ? 0 : registryId + 1;
	}

	/**
	 * Cherry leaves give 1; every other leaf block gives 0.
	 */
	private static int sourceBiomeCodeForLeaves(BlockState state) {
		if (state.is(Blocks.CHERRY_LEAVES)) {
			return 1;
		}

		return 0;
	}

	private static Surface surfaceForSupport(ClientLevel level, BlockPos pos, BlockState state) {
		if (isSolidSupportBlock(state)) {
			return new Surface((double)(pos.getY() + 1) + SURFACE_OFFSET, false);
		}
		if (isWater(state)) {
			// Uses the fluid's own height, so shallow or flowing water puts the leaf lower than a
			// full block would.
			return new Surface((double)pos.getY() + state.getFluidState().getHeight(level, pos) + SURFACE_OFFSET, true);
		}
		return null;
	}

	private static boolean isSolidSupportBlock(BlockState state) {
		// Leaves are excluded so canopy tops are never taken as ground, and only occluding blocks
		// count as solid.
		return !state.isAir() && !state.is(BlockTags.LEAVES) && state.getFluidState().isEmpty() && state.canOcclude();
	}

	private static boolean isOpenSpace(BlockState state) {
		// Leaves and replaceable blocks count as open, so ground under low foliage or plants still
		// qualifies, while any fluid blocks it.
		return state.getFluidState().isEmpty() && (state.isAir() || state.is(BlockTags.LEAVES) || state.canBeReplaced());
	}

	private static boolean isWater(BlockState state) {
		return state.getFluidState().is(FluidTags.WATER);
	}

	/**
	 * Interpolates from 0.42 at density 0 down to 0.14 at density 18 or more; density 9 gives
	 * 0.28.
	 */
	private static double scatterDuplicateDistance(ExperimentalConfig config) {
		double density = Mth.clamp(config.leafLitterDensity, 0.0, 30.0);
		double denseFactor = Mth.clamp(density / 18.0, 0.0, 1.0);
		return Mth.lerp(
			denseFactor,
			SCATTER_DUPLICATE_DISTANCE,
			MIN_SCATTER_DUPLICATE_DISTANCE
		);
	}

	/**
	 * Base is ceil(2 + 1.35 × density) clamped to 1 to 36, so density 10 gives 16. When piles can
	 * occur, larger piles lower the cap: 96 or more leaves gives 4, 48 or more gives 8, otherwise
	 * 16.
	 */
	private static int maxSpawnsPerTick(double density, ExperimentalConfig config) {
		int base = Math.max(1, Math.min(36, (int)Math.ceil(2.0 + density * 1.35)));
		if (config.leafLitterPileChance <= 0.0) {
			return base;
		}

		int pileLeafCount = Mth.clamp(config.leafLitterPileLeafCount, 1, 192);
		if (pileLeafCount >= 96) {
			return Math.min(base, 4);
		}
		if (pileLeafCount >= 48) {
			return Math.min(base, 8);
		}
		return Math.min(base, 16);
	}

	private static double distanceSquared(double x1, double z1, double x2, double z2) {
		double dx = x2 - x1;
		double dz = z2 - z1;
		return dx * dx + dz * dz;
	}

	private record Surface(double y, boolean water) {
	}

	private record LeafLitterPlacement(double x, double y, double z, BlockPos supportPos, boolean waterSurface) {
	}

	private record GroundSupport(Surface surface, BlockPos supportPos) {
	}

	private record LeafSource(boolean found, int sourceBiomeCode, int sourceLeafCode) {
	}

	/**
	 * Lookup memo created fresh in each tick and then dropped, so block changes between ticks are
	 * always seen.
	 */
	private static final class SpawnTickCache {
		private final Long2ObjectOpenHashMap<GroundSupport> groundSupports = new Long2ObjectOpenHashMap<>(128);
		private final Long2ObjectOpenHashMap<LeafSource> leafSources = new Long2ObjectOpenHashMap<>(128);
	}
}

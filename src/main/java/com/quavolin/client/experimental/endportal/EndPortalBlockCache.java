/*
 * Keeps one shared list of end portal block positions near the player, rescanned through the
 * section feature index at most every ten game ticks, and gives each caller only the positions
 * within its own range. collect decides whether the cache is stale and, if so, calls refresh.
 * refresh scans using the largest range that any enabled portal effect needs, so a single scan
 * serves every effect. All state is static and tied to one client level, and switching levels
 * discards it.
 */
package com.quavolin.client.experimental.endportal;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.index.ClientSectionFeatureIndex;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

final class EndPortalBlockCache {
	private static final int SCAN_INTERVAL_TICKS = 10;

	/**
	 * Packed BlockPos longs from the last scan, filled by collectEndPortals inside refresh and
	 * read by every later collect call.
	 */
	private static final LongArrayList CACHED_PORTALS = new LongArrayList();

	private static ClientLevel cachedLevel;
	private static boolean initialized;
	private static long lastScanGameTime;
	private static long nextScanGameTime;
	private static double scanCenterX;
	private static double scanCenterZ;
	private static double cachedScanRange;

	private EndPortalBlockCache() {
	}

	static void collect(ClientLevel level, LocalPlayer player, ExperimentalConfig config, double requestedRange, LongArrayList destination) {
		destination.clear();

		if (level == null || player == null || config == null || requestedRange <= 0.0) {
			return;
		}

		// Compares by reference, so any new level object drops positions that belong to the
		// previous world before anything is read.
		if (cachedLevel != level) {
			cachedLevel = level;
			initialized = false;
			CACHED_PORTALS.clear();
		}

		double requiredRange = maximumEnabledRange(config);
		long gameTime = level.getGameTime();

		// Rescans when the cache is empty, when game time moved backwards, when the interval has
		// passed (a scan at 100 is next due at 110), or when the needed range grew past what the
		// last scan covered.
		if (!initialized || gameTime < lastScanGameTime || gameTime >= nextScanGameTime || requiredRange > cachedScanRange) {
			refresh(level, player, requiredRange, gameTime);
		}

		double rangeSqr = requestedRange * requestedRange;

		for (int index = 0; index < CACHED_PORTALS.size(); index++) {
			long packed = CACHED_PORTALS.getLong(index);
			// Distance is measured from the scan centre rather than the player's current position,
			// using block centres on the horizontal plane only; a portal at x=10, z=0 with centre
			// (0.5, 0.5) gives 100, which is inside a 16-block range (256).
			double dx = BlockPos.getX(packed) + 0.5 - scanCenterX;
			double dz = BlockPos.getZ(packed) + 0.5 - scanCenterZ;

			if (dx * dx + dz * dz <= rangeSqr) {
				destination.add(packed);
			}
		}
	}

	private static void refresh(ClientLevel level, LocalPlayer player, double range, long gameTime) {
		scanCenterX = player.getX();
		scanCenterZ = player.getZ();
		cachedScanRange = range;

		// The horizontal count is capped at 32 while the uncapped range is passed alongside it, so
		// a range of 48 gives 32 and 48. The Y window runs from 12 below to 8 above the player's
		// block, clamped to the level height.
		int horizontal = Math.min(32, Mth.ceil(range));
		int minY = Mth.clamp(player.blockPosition().getY() - 12, level.getMinY(), level.getMaxY() - 1);
		int maxY = Mth.clamp(player.blockPosition().getY() + 8, level.getMinY(), level.getMaxY() - 1);

		ClientSectionFeatureIndex.collectEndPortals(
			level,
			scanCenterX,
			scanCenterZ,
			horizontal,
			range,
			minY,
			maxY,
			CACHED_PORTALS
		);

		lastScanGameTime = gameTime;
		nextScanGameTime = gameTime + SCAN_INTERVAL_TICKS;
		initialized = true;
	}

	private static double maximumEnabledRange(ExperimentalConfig config) {
		double range = 0.0;

		if (config.enabled && config.endPortalEffectsEnabled && config.endPortalFirefliesEnabled) {
			// Each enabled range is clamped to 4–96. Disabled features add nothing, so the result
			// stays 0.0 when both are off.
			range = Math.max(range, Mth.clamp(config.endPortalFireflySpawnRange, 4.0, 96.0));
		}

		if (config.enabled && config.endPortalEffectsEnabled && config.endPortalLightRaysEnabled) {
			range = Math.max(range, Mth.clamp(config.endPortalLightRaySpawnRange, 4.0, 96.0));
		}

		return range;
	}
}

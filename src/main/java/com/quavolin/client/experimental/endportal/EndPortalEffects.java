/*
 * Reacts to client block updates by forwarding every update to the section feature index. When a
 * portal frame gains an eye, it also spawns the configured eye placement cage and rising burst
 * just above that frame. Config is read fresh on each call, so a toggle takes effect on the next
 * update.
 */
package com.quavolin.client.experimental.endportal;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.index.ClientSectionFeatureIndex;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class EndPortalEffects {
	private EndPortalEffects() {
	}

	public static void onBlockUpdated(ClientLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
		if (level == null || pos == null || oldState == null || newState == null) {
			return;
		}

		// Forwarded before any config check, so the index stays current even while the effects are
		// disabled.
		ClientSectionFeatureIndex.onBlockUpdated(level, pos, oldState, newState);

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();

		if (config == null || !config.enabled || !config.endPortalEffectsEnabled) {
			return;
		}

		if (!config.endPortalEyePlacementEnabled && !config.endPortalRisingBurstEnabled) {
			return;
		}

		if (!isEyePlacement(oldState, newState)) {
			return;
		}

		if (config.endPortalEyePlacementEnabled) {
			spawnPlacementCage(level, pos, config);
		}

		if (config.endPortalRisingBurstEnabled) {
			spawnRisingBurst(level, pos);
		}
	}

	private static void spawnPlacementCage(ClientLevel level, BlockPos pos, ExperimentalConfig config) {
		int cap = Mth.clamp(config.endPortalEyePlacementParticleCap, 0, 256);

		// The cap is clamped to 0–256. A cap of 0 disables the cage, and once live cages reach the
		// cap a new one is skipped.
		if (cap <= 0 || EndPortalEyePlacementRenderer.activeCount() >= cap) {
			return;
		}

		double rise = Mth.clamp(config.endPortalEyePlacementRise, -0.50, 1.50);
		// The spawn point is the block centre horizontally and 1.075 above the block's base, plus
		// the rise clamped to −0.5…1.5.
		EndPortalEyePlacementRenderer.spawn(level, pos.getX() + 0.5, pos.getY() + 1.075 + rise, pos.getZ() + 0.5);
	}

	private static void spawnRisingBurst(ClientLevel level, BlockPos pos) {
		EndPortalRisingBurstRenderer.spawn(level, pos.getX() + 0.5, pos.getY() + 1.075, pos.getZ() + 0.5);
	}

	private static boolean isEyePlacement(BlockState oldState, BlockState newState) {
		if (!newState.is(Blocks.END_PORTAL_FRAME) || !newState.hasProperty(EndPortalFrameBlock.HAS_EYE)) {
			return false;
		}

		if (!oldState.is(Blocks.END_PORTAL_FRAME) || !oldState.hasProperty(EndPortalFrameBlock.HAS_EYE)) {
			return false;
		}

		// Both states must be portal frames that carry HAS_EYE, and only a change from false to
		// true counts. Removing an eye or changing any other property spawns nothing.
		return !oldState.getValue(EndPortalFrameBlock.HAS_EYE) && newState.getValue(EndPortalFrameBlock.HAS_EYE);
	}
}

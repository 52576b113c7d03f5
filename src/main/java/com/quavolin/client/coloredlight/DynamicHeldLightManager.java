/*
 * Keeps extra client-side block-light emission per packed block position in two channels: a static
 * channel that can also cap vanilla emission, and a dynamic channel. Callers pass whole source
 * lists to update or updateStatic. updateChannel builds the new map, compares it with the previous
 * one, swaps in the new immutable map, and has the level's light engine recheck only the positions
 * that differ and re-render nearby sections. emissionAt and adjustedEmissionAt read these maps as
 * whole snapshots, and shouldApplyClientEmission limits their use to the client thread and the
 * tracked level. After one light-engine failure, every later update only clears state.
 */
package com.quavolin.client.coloredlight;

import com.quavolin.BloomMod;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public final class DynamicHeldLightManager {

    /**
     * Each map is immutable and is replaced as a whole, never changed in place, so a volatile read
     * always gets one complete snapshot.
     */
    private static volatile Map<Long, Integer> staticEmissions = Map.of();
    /**
     * Caps on vanilla emission per position; only the static channel fills this map.
     */
    private static volatile Map<Long, Integer> staticEmissionOverrides = Map.of();
    private static volatile Map<Long, Integer> dynamicEmissions = Map.of();
    /**
     * Level whose light engine the current maps were applied to; a different level wipes all maps
     * before anything new is applied.
     */
    private static ClientLevel currentLevel;
    /**
     * Set once when the light engine throws and never reset, so light-engine work stays off for
     * the rest of the process.
     */
    private static boolean failedLightEngineUpdate;

    private DynamicHeldLightManager() {
    }

    /**
     * Returns the stronger channel at a position, or 0 if neither has it: static 7 and dynamic 12
     * give 12.
     */
    public static int emissionAt(long packedPos) {
        return Math.max(
            staticEmissions.getOrDefault(packedPos, 0),
            dynamicEmissions.getOrDefault(packedPos, 0)
        );
    }

    /**
     * The cap lowers only vanilla emission, and then the channels can raise the result again:
     * vanilla 14, override 3, channel emission 5 gives min(14,3)=3, then max(3,5)=5. An override
     * of 0 with no channel emission turns vanilla light at that spot off.
     */
    public static int adjustedEmissionAt(long packedPos, int vanillaEmission) {
        int adjustedVanilla = vanillaEmission;
        Integer override = staticEmissionOverrides.get(packedPos);
        if (override != null) {
            adjustedVanilla = Math.min(adjustedVanilla, override);
        }
        return Math.max(adjustedVanilla, emissionAt(packedPos));
    }

    /**
     * The level is compared by reference, so emission applies only to the exact level object this
     * manager last updated.
     */
    public static boolean shouldApplyClientEmission() {
        Minecraft client = Minecraft.getInstance();
        return client != null
            && client.isSameThread()
            && client.level != null
            && currentLevel == client.level;
    }

    /**
     * Replaces the whole dynamic channel; passing enabled as false or no sources empties it.
     */
    public static void update(
        ClientLevel level,
        Collection<Source> sources,
        boolean enabled
    ) {
        updateChannel(level, sources, enabled, false);
    }

    /**
     * Replaces the whole static channel, including its overrides; this channel is always enabled.
     */
    public static void updateStatic(
        ClientLevel level,
        Collection<Source> sources
    ) {
        updateChannel(level, sources, true, true);
    }

    private static void updateChannel(
        ClientLevel level,
        Collection<Source> sources,
        boolean enabled,
        boolean staticChannel
    ) {
        // With no level, or after a failure, all state is dropped; once the flag is set,
        // markChanged does no light-engine work.
        if (level == null || failedLightEngineUpdate) {
            clear(level);
            return;
        }

        if (currentLevel != level) {
            // Positions are captured before the maps are wiped so the old level's light at them
            // can be rechecked.
            ClientLevel previousLevel = currentLevel;
            Set<Long> previousPositions = allPositions();
            staticEmissions = Map.of();
            staticEmissionOverrides = Map.of();
            dynamicEmissions = Map.of();
            currentLevel = level;
            markChanged(previousLevel, previousPositions);
        }

        Map<Long, Integer> next = Map.of();
        Map<Long, Integer> nextOverrides = Map.of();
        if (enabled && sources != null && !sources.isEmpty()) {
            Map<Long, Integer> collected = new HashMap<>();
            Map<Long, Integer> collectedOverrides = staticChannel ? new HashMap<>() : null;
            for (Source source : sources) {
                // Negative emissions are skipped; a zero emission is kept only as an override,
                // where it caps vanilla light at 0.
                if (source == null || source.emission < 0) {
                    continue;
                }
                if (source.emission == 0 && !source.overrideVanillaEmission) {
                    continue;
                }
                // Clamped to 15, the top of the block-light range.
                int emission = Math.min(15, source.emission);
                // Overrides go only into the cap map and add no light there; on the dynamic
                // channel the flag is ignored and the source counts as plain emission.
                if (staticChannel && source.overrideVanillaEmission) {
                    // Duplicate positions keep the highest value through merge with max.
                    collectedOverrides.merge(source.packedPos, emission, Math::max);
                    continue;
                }
                collected.merge(
                    source.packedPos,
                    emission,
                    Math::max
                );
            }
            if (!collected.isEmpty()) {
                next = Map.copyOf(collected);
            }
            if (collectedOverrides != null && !collectedOverrides.isEmpty()) {
                nextOverrides = Map.copyOf(collectedOverrides);
            }
        }

        Map<Long, Integer> previous = staticChannel ? staticEmissions : dynamicEmissions;
        // The dynamic channel has no overrides, so its side of the comparison is always empty.
        Map<Long, Integer> previousOverrides = staticChannel
            ? staticEmissionOverrides
            : Map.of();
        // Skipping here avoids all light-engine work when the sources give the same maps as
        // before.
        if (previous.equals(next) && previousOverrides.equals(nextOverrides)) {
            return;
        }

        Set<Long> changed = changedPositions(previous, next);
        changed.addAll(changedPositions(previousOverrides, nextOverrides));
        if (staticChannel) {
            staticEmissions = next;
            staticEmissionOverrides = nextOverrides;
        } else {
            dynamicEmissions = next;
        }
        markChanged(level, changed);
    }

    public static void clear(ClientLevel level) {
        ClientLevel targetLevel = level == null ? currentLevel : level;
        Set<Long> previousPositions = allPositions();
        if (previousPositions.isEmpty()) {
            currentLevel = level;
            return;
        }

        staticEmissions = Map.of();
        staticEmissionOverrides = Map.of();
        dynamicEmissions = Map.of();
        currentLevel = level;
        markChanged(targetLevel, previousPositions);
    }

    private static Set<Long> allPositions() {
        Set<Long> positions = new HashSet<>(staticEmissions.keySet());
        positions.addAll(staticEmissionOverrides.keySet());
        positions.addAll(dynamicEmissions.keySet());
        return positions;
    }

    /**
     * Collects every previous key plus each next key whose value is new or different: previous
     * {A=5, B=3} and next {B=3, C=7} give {A, B, C}.
     */
    private static Set<Long> changedPositions(
        Map<Long, Integer> previous,
        Map<Long, Integer> next
    ) {
        Set<Long> changed = new HashSet<>(previous.keySet());
        for (Map.Entry<Long, Integer> entry : next.entrySet()) {
            if (!entry.getValue().equals(previous.get(entry.getKey()))) {
                changed.add(entry.getKey());
            }
        }
        return changed;
    }

    /**
     * Queues a recheck for every position, runs the light updates once for the whole batch, and
     * only then marks render sections dirty so they redraw with the new light.
     */
    private static void markChanged(ClientLevel level, Collection<Long> changed) {
        if (level == null || changed == null || changed.isEmpty() || failedLightEngineUpdate) {
            return;
        }

        try {
            LevelLightEngine lightEngine = level.getLightEngine();
            for (long packedPos : changed) {
                lightEngine.checkBlock(BlockPos.of(packedPos));
            }
            lightEngine.runLightUpdates();

            for (long packedPos : changed) {
                markRenderSectionsDirty(level, packedPos);
            }
        } catch (Exception exception) {
            // Shine shader lights do not depend on Minecraft's vanilla light values.
            // If the local light engine rejects a client-side light update, stop mutating
            // it for the rest of the process instead of crashing the render thread.
            failedLightEngineUpdate = true;
            // Emptying the maps stops lookups from reporting emission that the light engine never
            // applied.
            staticEmissions = Map.of();
            staticEmissionOverrides = Map.of();
            dynamicEmissions = Map.of();
            BloomMod.LOGGER.warn(
                "Shine disabled client-side block-light updates after a light-engine failure. "
                    + "Shader-side colored lights will still render.",
                exception
            );
        }
    }

    /**
     * Marks the 3×3×3 block of sections around the position, so neighbouring sections that the
     * light reaches are redrawn too: block x 17 is in section 1, so sections 0 to 2 are marked.
     */
    private static void markRenderSectionsDirty(ClientLevel level, long packedPos) {
        int sectionX = SectionPos.blockToSectionCoord(BlockPos.getX(packedPos));
        int sectionY = SectionPos.blockToSectionCoord(BlockPos.getY(packedPos));
        int sectionZ = SectionPos.blockToSectionCoord(BlockPos.getZ(packedPos));
        level.setSectionRangeDirty(
            sectionX - 1,
            sectionY - 1,
            sectionZ - 1,
            sectionX + 1,
            sectionY + 1,
            sectionZ + 1
        );
    }

    /**
     * A light source at a packed block position.
     * @param overrideVanillaEmission true to cap the vanilla emission at this position
     * to this emission instead of adding light (static channel only).
     */
    public record Source(long packedPos, int emission, boolean overrideVanillaEmission) {
        /**
         * Shortcut for an ordinary source that adds light without capping vanilla emission.
         */
        public Source(long packedPos, int emission) {
            this(packedPos, emission, false);
        }
    }
}

/*
 * Keeps a global registry of draw priority and depth-sort flag per particle layer, and reorders
 * layer maps by priority. register stores rules, while priority and requiresDepthSort read them
 * with defaults of 0 and false. orderedCopy sorts any map given a priority function, such as
 * priority.
 */
package com.quavolin.client.experimental.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.client.particle.SingleQuadParticle;

/**
 * Client-local render-layer ordering and depth-sort metadata for particle layers.
 */
public final class ParticleLayerDrawOrder {
    /**
     * Keyed by identity, so only the exact layer instance that was registered matches; access is
     * synchronized so registrations and lookups from different threads do not corrupt the map.
     */
    private static final Map<SingleQuadParticle.Layer, LayerRules> RULES =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private ParticleLayerDrawOrder() {
    }

    public static void register(
            final SingleQuadParticle.Layer layer,
            final int priority,
            final boolean depthSorted
    ) {
        if (layer == null) {
            return;
        }
        // A second registration for the same layer replaces the first.
        RULES.put(layer, new LayerRules(priority, depthSorted));
    }

    public static int priority(final SingleQuadParticle.Layer layer) {
        if (layer == null) {
            return 0;
        }
        final LayerRules rules = RULES.get(layer);
        return rules == null ? 0 : rules.priority();
    }

    public static boolean requiresDepthSort(final SingleQuadParticle.Layer layer) {
        final LayerRules rules = layer == null ? null : RULES.get(layer);
        return rules != null && rules.depthSorted();
    }

    /**
     * Returns the input map itself when it is null, has fewer than two entries, or all keys share
     * one priority; only otherwise is a new LinkedHashMap built, so callers must not assume they
     * get a copy.
     */
    public static <K, V> Map<K, V> orderedCopy(
            final Map<K, V> layers,
            final ToIntFunction<K> priority
    ) {
        if (layers == null || layers.size() < 2) {
            return layers;
        }

        boolean hasCustomPriority = false;
        final int firstPriority = priority.applyAsInt(layers.keySet().iterator().next());
        for (final K layer : layers.keySet()) {
            if (priority.applyAsInt(layer) != firstPriority) {
                hasCustomPriority = true;
                break;
            }
        }
        if (!hasCustomPriority) {
            return layers;
        }

        final List<Map.Entry<K, V>> entries = new ArrayList<>(layers.entrySet());
        // Sorts ascending, so lower priorities come first; List.sort is stable, so equal
        // priorities keep the input map's iteration order. For example A:0, B:5, C:-1 becomes C,
        // A, B.
        entries.sort((left, right) -> Integer.compare(priority.applyAsInt(left.getKey()),
                priority.applyAsInt(right.getKey())));
        final Map<K, V> ordered = new LinkedHashMap<>(entries.size());
        for (final Map.Entry<K, V> entry : entries) {
            ordered.put(entry.getKey(), entry.getValue());
        }
        return ordered;
    }

    private record LayerRules(int priority, boolean depthSorted) {
    }
}

package com.quavolin.client.experimental.render.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

/**
 * Tracks the current Sodium terrain pass and render region.
 */
public final class SodiumTerrainRenderState {
    /**
     * One pass is tracked at a time: a nested begin replaces the outer pass and region without
     * saving them.
     */
    private static TerrainRenderPass pass;
    private static RenderRegion region;

    private SodiumTerrainRenderState() {}

    /**
     * Starts tracking one Sodium terrain render pass.
     *
     * @param terrainPass pass being rendered
     */
    public static void begin(TerrainRenderPass terrainPass) {
        pass = terrainPass;
        // A region left over from an earlier pass must never pair with the new pass, so setRegion
        // has to follow begin.
        region = null;
    }

    /**
     * Records the active render region.
     *
     * @param renderRegion active terrain render region
     */
    public static void setRegion(RenderRegion renderRegion) {
        region = renderRegion;
    }

    /**
     * Returns the active Sodium terrain render pass.
     *
     * @return current terrain pass, or {@code null} outside terrain rendering
     */
    public static TerrainRenderPass pass() {
        return pass;
    }

    /**
     * Returns the active Sodium render region.
     *
     * @return current render region, or {@code null} outside a region
     */
    public static RenderRegion region() {
        return region;
    }

    /**
     * Clears the tracked terrain pass and region.
     */
    public static void end() {
        pass = null;
        region = null;
    }
}

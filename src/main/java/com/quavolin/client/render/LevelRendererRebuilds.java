package com.quavolin.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.SectionPos;

/**
 * Rebuilds the chunk meshes after a setting that is baked into terrain geometry changed (light
 * encoding, shading, grass blades, block motion and the like).
 */
public final class LevelRendererRebuilds {
    private LevelRendererRebuilds() {
    }

    /**
     * Marks every section within the render distance around the player dirty, over the level's
     * full height. Sodium takes the same dirty marks, so both renderers rebuild. Without a level or
     * player this does nothing.
     */
    public static void requestChunkGeometryRebuild() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.levelExtractor == null) {
            return;
        }
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null) {
            return;
        }
        // One section of margin covers chunks that are loaded just past the render distance.
        int radius = Math.max(2, minecraft.options.getEffectiveRenderDistance()) + 1;
        int centerX = SectionPos.blockToSectionCoord(player.blockPosition().getX());
        int centerZ = SectionPos.blockToSectionCoord(player.blockPosition().getZ());
        int minSectionY = SectionPos.blockToSectionCoord(level.getMinY());
        int maxSectionY = SectionPos.blockToSectionCoord(level.getMaxY());
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                for (int y = minSectionY; y <= maxSectionY; y++) {
                    minecraft.levelExtractor.setSectionDirty(x, y, z);
                }
            }
        }
    }
}

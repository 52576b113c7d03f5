// Stand-in for Minecraft's net.minecraft.client.renderer.feature.FeatureFrameContext (not served): only the members this mod uses.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.texture.TextureManager;

/** What feature renderers share while drawing one frame. */
public record FeatureFrameContext(StagedVertexBuffer stagedVertexBuffer, TextureManager textureManager, Lightmap lightmap) {
}

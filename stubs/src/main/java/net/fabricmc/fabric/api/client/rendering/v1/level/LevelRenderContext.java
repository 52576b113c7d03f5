// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** What a main-stage level render listener can read. */
public interface LevelRenderContext {
	LevelRenderState levelState();

	PoseStack poseStack();

	SubmitNodeCollector submitNodeCollector();
}

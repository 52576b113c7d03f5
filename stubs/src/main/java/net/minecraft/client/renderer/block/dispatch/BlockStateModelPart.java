// Stand-in for Minecraft's net.minecraft.client.renderer.block.dispatch.BlockStateModelPart (not served): only the members this mod uses.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

/** A set of baked quads: per cull face, and the unculled ones for a null direction. */
public interface BlockStateModelPart {
	List<BakedQuad> getQuads(Direction direction);

	boolean useAmbientOcclusion();

	Material.Baked particleMaterial();

	int materialFlags();
}

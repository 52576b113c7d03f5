// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.model.quad.ModelQuadView (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.model.quad;

/** Read access to a quad's vertex positions (block-local). */
public interface ModelQuadView {
	float getX(int vertex);

	float getY(int vertex);

	float getZ(int vertex);
}

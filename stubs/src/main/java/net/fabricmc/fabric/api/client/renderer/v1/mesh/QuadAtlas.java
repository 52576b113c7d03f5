// Stand-in for Fabric API's net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadAtlas (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

/** The texture atlas a quad's UVs refer to. */
public enum QuadAtlas {
	BLOCK,
	ITEM
}

// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState (not served): only the members this mod uses.
package net.minecraft.client.renderer.entity.state;

/** What an entity looked like when extracted for drawing. */
public class EntityRenderState {
	public double x;
	public double y;
	public double z;
	public float boundingBoxWidth;
	public float boundingBoxHeight;
	public float eyeHeight;
	public int lightCoords = 15728880;
}

// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.render.viewport;

/** The camera position of a terrain draw. */
public class CameraTransform {
	public final double x;
	public final double y;
	public final double z;

	public CameraTransform(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}

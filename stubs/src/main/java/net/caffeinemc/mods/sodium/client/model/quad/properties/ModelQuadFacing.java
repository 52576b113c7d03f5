// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing (not served): only the members this mod uses; inert.
package net.caffeinemc.mods.sodium.client.model.quad.properties;

/** The axis-aligned direction a quad faces, or UNASSIGNED. */
public enum ModelQuadFacing {
	POS_X,
	POS_Y,
	POS_Z,
	NEG_X,
	NEG_Y,
	NEG_Z,
	UNASSIGNED
}

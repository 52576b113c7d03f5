// Stand-in for Minecraft's net.minecraft.world.phys.HitResult (not served): only the members this mod uses.
package net.minecraft.world.phys;

/** What a ray or the crosshair hit. */
public abstract class HitResult {
	protected final Vec3 location;

	protected HitResult(Vec3 location) {
		this.location = location;
	}

	public Vec3 getLocation() {
		return this.location;
	}

	public double distanceTo(net.minecraft.world.entity.Entity entity) {
		double dx = this.location.x - entity.getX();
		double dy = this.location.y - entity.getY();
		double dz = this.location.z - entity.getZ();
		return dx * dx + dy * dy + dz * dz;
	}

	public abstract Type getType();

	public enum Type {
		MISS,
		BLOCK,
		ENTITY
	}
}

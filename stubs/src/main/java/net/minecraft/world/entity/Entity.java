// Stand-in for Minecraft's net.minecraft.world.entity.Entity (not served): only the members this mod uses.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An entity as plain state: position (and previous tick's), rotation, motion, size, flags.
 * The bounding box follows the position and the type's size.
 */
public abstract class Entity {
	/**
	 * Ids come from this plain static counter, where vanilla draws them from an AtomicInteger.
	 */
	private static int nextId = 1;

	private final EntityType<?> type;
	protected Level level;
	private final int id = nextId++;

	public double xo;
	public double yo;
	public double zo;
	public double xOld;
	public double yOld;
	public double zOld;
	private Vec3 position = Vec3.ZERO;
	private BlockPos blockPosition = BlockPos.ZERO;
	private Vec3 deltaMovement = Vec3.ZERO;
	private float yRot;
	private float xRot;
	public float yRotO;
	public float xRotO;
	public float fallDistance;
	public int tickCount;
	public float width;
	public float height;
	public float eyeHeight;
	protected boolean onGround;
	public boolean removed;
	public boolean spectator;
	public boolean sprinting;
	public boolean wasTouchingWater;
	public boolean inLava;
	public Entity vehicle;

	public Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
		this.width = type == null ? 0.6F : type.getWidth();
		this.height = type == null ? 1.8F : type.getHeight();
		this.eyeHeight = this.height * 0.85F;
	}

	public EntityType<?> getType() {
		return this.type;
	}

	public int getId() {
		return this.id;
	}

	public Level level() {
		return this.level;
	}

	// ---- position ----

	public double getX() {
		return this.position.x;
	}

	public double getY() {
		return this.position.y;
	}

	public double getZ() {
		return this.position.z;
	}

	public Vec3 position() {
		return this.position;
	}

	public BlockPos blockPosition() {
		return this.blockPosition;
	}

	public void setPos(double x, double y, double z) {
		this.position = new Vec3(x, y, z);
		this.blockPosition = BlockPos.containing(x, y, z);
	}

	public void setPos(Vec3 pos) {
		setPos(pos.x, pos.y, pos.z);
	}

	/** Sets position and previous positions together (no interpolation). */
	public void moveTo(double x, double y, double z) {
		setPos(x, y, z);
		this.xo = this.xOld = x;
		this.yo = this.yOld = y;
		this.zo = this.zOld = z;
	}

	public Vec3 getPosition(float partialTick) {
		return new Vec3(Mth.lerp(partialTick, this.xo, getX()), Mth.lerp(partialTick, this.yo, getY()), Mth.lerp(partialTick, this.zo, getZ()));
	}

	public double getEyeY() {
		return getY() + this.eyeHeight;
	}

	public Vec3 getEyePosition() {
		return new Vec3(getX(), getEyeY(), getZ());
	}

	public Vec3 getEyePosition(float partialTick) {
		return new Vec3(Mth.lerp(partialTick, this.xo, getX()), Mth.lerp(partialTick, this.yo, getY()) + this.eyeHeight,
			Mth.lerp(partialTick, this.zo, getZ()));
	}

	public double distanceToSqr(double x, double y, double z) {
		double dx = getX() - x;
		double dy = getY() - y;
		double dz = getZ() - z;
		return dx * dx + dy * dy + dz * dz;
	}

	public double distanceToSqr(Vec3 pos) {
		return distanceToSqr(pos.x, pos.y, pos.z);
	}

	public double distanceToSqr(Entity other) {
		return distanceToSqr(other.position());
	}

	public float distanceTo(Entity other) {
		return (float) Math.sqrt(distanceToSqr(other));
	}

	// ---- rotation and motion ----

	public float getYRot() {
		return this.yRot;
	}

	public void setYRot(float yRot) {
		this.yRot = yRot;
	}

	public float getXRot() {
		return this.xRot;
	}

	public float getViewYRot(float partialTick) {
		return partialTick == 1.0F ? this.yRot : Mth.rotLerp(partialTick, this.yRotO, this.yRot);
	}

	public float getViewXRot(float partialTick) {
		return partialTick == 1.0F ? this.xRot : Mth.lerp(partialTick, this.xRotO, this.xRot);
	}

	public Vec3 getLookAngle() {
		return Vec3.directionFromRotation(getXRot(), getYRot());
	}

	public Vec3 getViewVector(float partialTick) {
		return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick));
	}

	public Vec3 getDeltaMovement() {
		return this.deltaMovement;
	}

	public void setDeltaMovement(Vec3 motion) {
		this.deltaMovement = motion;
	}

	public void setDeltaMovement(double x, double y, double z) {
		this.deltaMovement = new Vec3(x, y, z);
	}

	// ---- size ----

	public float getBbWidth() {
		return this.width;
	}

	public float getBbHeight() {
		return this.height;
	}

	public AABB getBoundingBox() {
		double half = this.width / 2.0;
		return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + this.height, getZ() + half);
	}

	// ---- flags ----

	public boolean onGround() {
		return this.onGround;
	}

	public boolean isRemoved() {
		return this.removed;
	}

	public boolean isAlive() {
		return !this.removed;
	}

	public boolean isSpectator() {
		return this.spectator;
	}

	public boolean isSprinting() {
		return this.sprinting;
	}

	public Entity getVehicle() {
		return this.vehicle;
	}

	public boolean isPassenger() {
		return this.vehicle != null;
	}

	/** In water: flagged, or the level has water at the block position. */
	public boolean isInWater() {
		// Vanilla returns only wasTouchingWater, which its tick updates. This stub also counts a
		// water-tagged fluid at the block position, so the method can be true without any tick.
		return this.wasTouchingWater || this.level != null && this.level.getFluidState(blockPosition()).is(FluidTags.WATER);
	}

	public boolean isInLava() {
		return this.inLava || this.level != null && this.level.getFluidState(blockPosition()).is(FluidTags.LAVA);
	}

	/** The level's fluid at the eye position is in the tag (and reaches the eye height). */
	public boolean isEyeInFluid(TagKey<Fluid> tag) {
		// Vanilla answers from the fluid tags recorded at the eye during the tick. Here the fluid
		// is read on each call, and the eye must sit below the fluid surface plus 0.11111111.
		if (this.level == null) {
			return false;
		}
		BlockPos eye = BlockPos.containing(getX(), getEyeY(), getZ());
		var fluid = this.level.getFluidState(eye);
		return fluid.is(tag) && getEyeY() < eye.getY() + fluid.getHeight(this.level, eye) + 0.11111111F;
	}

	/** Vanilla's splash effect when entering water (particles and sound); nothing in the stand-in. */
	protected void doWaterSplashEffect() {
	}

	public void discard() {
		// This only sets the flag. Vanilla's discard removes the entity with a reason and notifies
		// its level callback, while here the entity stays in Level.entities.
		this.removed = true;
	}
}

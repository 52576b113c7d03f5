// Stand-in for Minecraft's net.minecraft.client.particle.Particle (not served): only the members this mod uses.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

/**
 * A particle with position, velocity and age. {@link #tick()} moves it by its velocity (gravity
 * and friction applied) and removes it once its age passes its lifetime. No block collision.
 */
/*
 * The mod's ParticleBloomStateMixin is not applied here (no mixin runtime), so this stand-in
 * implements its two interfaces itself, as the applied mixin would.
 */
public abstract class Particle implements com.quavolin.client.render.ShineParticleBloomState, com.quavolin.client.selection.BloomParticleInfo {
	private static final AABB INITIAL_AABB = new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

	protected final ClientLevel level;
	protected double xo;
	protected double yo;
	protected double zo;
	protected double x;
	protected double y;
	protected double z;
	protected double xd;
	protected double yd;
	protected double zd;
	private AABB bb = INITIAL_AABB;
	protected boolean onGround;
	protected boolean hasPhysics = true;
	protected boolean removed;
	protected float bbWidth = 0.6F;
	protected float bbHeight = 1.8F;
	protected final RandomSource random = RandomSource.create();
	protected int age;
	protected int lifetime;
	protected float gravity;
	protected float friction = 0.98F;
	protected boolean speedUpWhenYMotionIsBlocked = false;
	private double shine$bloomSourceStrength;
	private String shine$particleTypeId = "";

	protected Particle(ClientLevel level, double x, double y, double z) {
		this.level = level;
		this.setSize(0.2F, 0.2F);
		this.setPos(x, y, z);
		this.xo = x;
		this.yo = y;
		this.zo = z;
		this.lifetime = (int) (4.0F / (this.random.nextFloat() * 0.9F + 0.1F));
	}

	public Particle(ClientLevel level, double x, double y, double z, double xa, double ya, double za) {
		this(level, x, y, z);
		this.xd = xa + (Math.random() * 2.0 - 1.0) * 0.4F;
		this.yd = ya + (Math.random() * 2.0 - 1.0) * 0.4F;
		this.zd = za + (Math.random() * 2.0 - 1.0) * 0.4F;
		double speed = (Math.random() + Math.random() + 1.0) * 0.15F;
		double length = Math.sqrt(this.xd * this.xd + this.yd * this.yd + this.zd * this.zd);
		if (length > 0.0) {
			this.xd = this.xd / length * speed * 0.4F;
			this.yd = this.yd / length * speed * 0.4F + 0.1F;
			this.zd = this.zd / length * speed * 0.4F;
		}
	}

	public Particle scale(float scale) {
		this.setSize(0.2F * scale, 0.2F * scale);
		return this;
	}

	public void tick() {
		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;
		if (this.age++ >= this.lifetime) {
			this.remove();
		} else {
			this.yd -= 0.04 * this.gravity;
			this.move(this.xd, this.yd, this.zd);
			if (this.speedUpWhenYMotionIsBlocked && this.y == this.yo) {
				this.xd *= 1.1;
				this.zd *= 1.1;
			}
			this.xd *= this.friction;
			this.yd *= this.friction;
			this.zd *= this.friction;
			// This stub's move never sets onGround, unlike the game's particle, where landing on a
			// block sets it. So this slowdown, like the y-blocked speed-up above, applies here
			// only when a subclass sets the field or the vertical delta is zero.
			if (this.onGround) {
				this.xd *= 0.7F;
				this.zd *= 0.7F;
			}
		}
	}

	public void remove() {
		this.removed = true;
	}

	protected void setSize(float width, float height) {
		if (width != this.bbWidth || height != this.bbHeight) {
			this.bbWidth = width;
			this.bbHeight = height;
			AABB box = this.getBoundingBox();
			double centerX = (box.minX + box.maxX - width) / 2.0;
			double centerZ = (box.minZ + box.maxZ - width) / 2.0;
			this.setBoundingBox(new AABB(centerX, box.minY, centerZ, centerX + this.bbWidth, box.minY + this.bbHeight, centerZ + this.bbWidth));
		}
	}

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		float halfWidth = this.bbWidth / 2.0F;
		float height = this.bbHeight;
		this.setBoundingBox(new AABB(x - halfWidth, y, z - halfWidth, x + halfWidth, y + height, z + halfWidth));
	}

	/** Moves by the given delta (no block collision in this stand-in). */
	public void move(double xa, double ya, double za) {
		if (xa != 0.0 || ya != 0.0 || za != 0.0) {
			this.setBoundingBox(this.getBoundingBox().move(xa, ya, za));
			this.setLocationFromBoundingbox();
		}
	}

	protected void setLocationFromBoundingbox() {
		AABB box = this.getBoundingBox();
		this.x = (box.minX + box.maxX) / 2.0;
		this.y = box.minY;
		this.z = (box.minZ + box.maxZ) / 2.0;
	}

	/** Packed light at the particle's position. */
	public int getLightCoords(float partialTick) {
		BlockPos pos = BlockPos.containing(this.x, this.y, this.z);
		// This stub gives 0 only when there is no level; the game's particle instead gives 0 when
		// the chunk at the position is not loaded, and otherwise reads the level's light there.
		return this.level == null ? 0 : LightCoordsUtil.getLightCoords(this.level, pos);
	}

	public boolean isAlive() {
		return !this.removed;
	}

	public AABB getBoundingBox() {
		return this.bb;
	}

	public void setBoundingBox(AABB bb) {
		this.bb = bb;
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

	public double getZ() {
		return this.z;
	}

	@Override
	public double shine$getBloomSourceStrength() {
		return this.shine$bloomSourceStrength;
	}

	@Override
	public void shine$setBloomSourceStrength(double sourceStrength) {
		this.shine$bloomSourceStrength = sourceStrength;
	}

	@Override
	public String shine$getParticleTypeId() {
		return this.shine$particleTypeId;
	}

	@Override
	public void shine$setParticleTypeId(String particleTypeId) {
		this.shine$particleTypeId = particleTypeId;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + ", Pos (" + this.x + "," + this.y + "," + this.z + "), Age " + this.age;
	}
}

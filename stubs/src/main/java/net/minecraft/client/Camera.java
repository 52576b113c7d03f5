// Stand-in for Minecraft's net.minecraft.client.Camera (not served): only the members this mod uses.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The view point: position, yaw/pitch and the rotation and direction vectors derived from them.
 * A host places it with {@link #setup}; until then it is not initialised.
 */
public class Camera {
	private boolean initialized;
	private ClientLevel level;
	private Entity entity;
	private Vec3 position = Vec3.ZERO;
	private float xRot;
	private float yRot;
	private final Quaternionf rotation = new Quaternionf();
	private final Vector3f forwards = new Vector3f(0.0F, 0.0F, -1.0F);
	private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
	private final Vector3f left = new Vector3f(-1.0F, 0.0F, 0.0F);
	private FogType fluidInCamera = FogType.NONE;
	private Frustum capturedFrustum;
	private EnvironmentAttributeProbe attributeProbe;

	/** Places the camera: level, followed entity, eye position, yaw and pitch in degrees. */
	public void setup(ClientLevel level, Entity entity, Vec3 position, float yRot, float xRot) {
		this.level = level;
		this.entity = entity;
		this.position = position;
		setRotation(yRot, xRot);
		this.initialized = true;
	}

	/** Sets yaw and pitch (degrees) and derives the rotation and the forward/up/left vectors. */
	public void setRotation(float yRot, float xRot) {
		this.yRot = yRot;
		this.xRot = xRot;
		rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180.0F), -xRot * ((float) Math.PI / 180.0F), 0.0F);
		forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
		up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
		left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
	}

	public boolean isInitialized() {
		return initialized;
	}

	public ClientLevel level() {
		return level;
	}

	public Entity entity() {
		return entity;
	}

	public Vec3 position() {
		return position;
	}

	public BlockPos blockPosition() {
		return BlockPos.containing(position);
	}

	public float xRot() {
		return xRot;
	}

	public float yRot() {
		return yRot;
	}

	public Quaternionf rotation() {
		return rotation;
	}

	public Vector3fc forwardVector() {
		return forwards;
	}

	public Vector3fc upVector() {
		return up;
	}

	public Vector3fc leftVector() {
		return left;
	}

	public FogType getFluidInCamera() {
		return fluidInCamera;
	}

	public Frustum getCapturedFrustum() {
		return capturedFrustum;
	}

	public EnvironmentAttributeProbe attributeProbe() {
		return attributeProbe;
	}
}

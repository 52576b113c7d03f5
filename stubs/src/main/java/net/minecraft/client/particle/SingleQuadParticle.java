// Stand-in for Minecraft's net.minecraft.client.particle.SingleQuadParticle (not served): only the members this mod uses.
package net.minecraft.client.particle;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** A camera-facing textured quad particle; {@link #extract} adds its quad to a render state. */
public abstract class SingleQuadParticle extends Particle {
	protected float quadSize;
	protected float rCol = 1.0F;
	protected float gCol = 1.0F;
	protected float bCol = 1.0F;
	protected float alpha = 1.0F;
	protected float roll;
	protected float oRoll;
	protected TextureAtlasSprite sprite;

	protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
		super(level, x, y, z);
		this.sprite = sprite;
		this.quadSize = 0.1F * (this.random.nextFloat() * 0.5F + 0.5F) * 2.0F;
	}

	protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, TextureAtlasSprite sprite) {
		super(level, x, y, z, xd, yd, zd);
		this.sprite = sprite;
		this.quadSize = 0.1F * (this.random.nextFloat() * 0.5F + 0.5F) * 2.0F;
	}

	public FacingCameraMode getFacingCameraMode() {
		return FacingCameraMode.LOOKAT_XYZ;
	}

	public void extract(QuadParticleRenderState renderState, Camera camera, float partialTick) {
		Quaternionf rotation = new Quaternionf();
		this.getFacingCameraMode().setRotation(rotation, camera, partialTick);
		if (this.roll != 0.0F) {
			rotation.rotateZ(Mth.lerp(partialTick, this.oRoll, this.roll));
		}
		this.extractRotatedQuad(renderState, camera, rotation, partialTick);
	}

	protected void extractRotatedQuad(QuadParticleRenderState renderState, Camera camera, Quaternionf rotation, float partialTick) {
		Vec3 cameraPos = camera.position();
		float x = (float) (Mth.lerp(partialTick, this.xo, this.x) - cameraPos.x());
		float y = (float) (Mth.lerp(partialTick, this.yo, this.y) - cameraPos.y());
		float z = (float) (Mth.lerp(partialTick, this.zo, this.z) - cameraPos.z());
		this.extractRotatedQuad(renderState, rotation, x, y, z, partialTick);
	}

	protected void extractRotatedQuad(QuadParticleRenderState renderState, Quaternionf rotation, float x, float y, float z, float partialTick) {
		renderState.add(this.getLayer(), x, y, z, rotation.x, rotation.y, rotation.z, rotation.w, this.getQuadSize(partialTick),
				this.getU0(), this.getU1(), this.getV0(), this.getV1(), colorArgb(this.alpha, this.rCol, this.gCol, this.bCol),
				this.getLightCoords(partialTick));
	}

	private static int colorArgb(float alpha, float red, float green, float blue) {
		return channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
	}

	private static int channel(float value) {
		return Mth.clamp((int) (value * 255.0F), 0, 255);
	}

	public float getQuadSize(float partialTick) {
		return this.quadSize;
	}

	@Override
	public Particle scale(float scale) {
		this.quadSize *= scale;
		return super.scale(scale);
	}

	protected abstract Layer getLayer();

	public void setSprite(TextureAtlasSprite sprite) {
		this.sprite = sprite;
	}

	protected float getU0() {
		return this.sprite.getU0();
	}

	protected float getU1() {
		return this.sprite.getU1();
	}

	protected float getV0() {
		return this.sprite.getV0();
	}

	protected float getV1() {
		return this.sprite.getV1();
	}

	public void setColor(float red, float green, float blue) {
		this.rCol = red;
		this.gCol = green;
		this.bCol = blue;
	}

	protected void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	/** A draw group: blending, atlas texture and pipeline. */
	public record Layer(boolean translucent, Identifier textureAtlasLocation, RenderPipeline pipeline) {
		public static final Layer ITEMS = new Layer(true, TextureAtlas.LOCATION_ITEMS, RenderPipelines.TRANSLUCENT_PARTICLE);
		public static final Layer OPAQUE = new Layer(false, TextureAtlas.LOCATION_PARTICLES, RenderPipelines.OPAQUE_PARTICLE);
		public static final Layer TRANSLUCENT = new Layer(true, TextureAtlas.LOCATION_PARTICLES, RenderPipelines.TRANSLUCENT_PARTICLE);
	}

	/** How the quad turns to face the camera. */
	public interface FacingCameraMode {
		FacingCameraMode LOOKAT_XYZ = (rotation, camera, partialTick) -> rotation.set(camera.rotation());
		FacingCameraMode LOOKAT_Y = (rotation, camera, partialTick) -> rotation.set(0.0F, camera.rotation().y, 0.0F, camera.rotation().w);

		void setRotation(Quaternionf rotation, Camera camera, float partialTick);
	}
}

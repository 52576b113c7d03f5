/*
 * Draws flying geese as three textured quads each, two hinged wings and a flat body, in one
 * alpha-blended pass over an existing render target. Callers get a Visual from create(), feed it
 * previous and current state every tick through update(), and drop it with remove() or drop all
 * with reset(); the static list is the only state shared with renderAfterClouds. Each frame that
 * list is sorted back to front, nearby active visuals are turned into camera-relative vertices
 * through ModelPose and Basis, and the finished mesh is uploaded and drawn with a dedicated
 * pipeline.
 */
package com.quavolin.client.experimental.worldambience;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ExperimentalBufferBuilders;
import com.quavolin.client.experimental.render.TransparencySorting;
import com.quavolin.client.render.TransientMeshArena;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class GooseHingedWingRenderer {
	private static final BlendFunction ALPHA_BLEND = new BlendFunction(
		BlendFactor.SRC_ALPHA,
		BlendFactor.ONE_MINUS_SRC_ALPHA
	);
	private static final Identifier SHADER = Identifier.fromNamespaceAndPath("shine", "core/surface_imprint");
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
		"shine",
		"textures/particle/world_ambience/goose/goose.png"
	);
	/**
	 * Quads are laid out in pixel units of the 32-pixel-wide image: left wing columns 0..14, body
	 * 13..18, right wing 17..32, so the body overlaps both hinge columns.
	 */
	private static final double TEXTURE_SIZE = 32.0;
	private static final double LEFT_WING_END_X = 14.0;
	private static final double LEFT_WING_HINGE_X = 14.0;
	private static final double RIGHT_WING_START_X = 17.0;
	private static final double RIGHT_WING_HINGE_X = 17.0;
	private static final double BODY_START_X = 13.0;
	private static final double BODY_END_X = 18.0;
	/**
	 * Depth is tested but never written, so translucent geese never hide one another through the
	 * depth buffer; culling is off so a wing stays visible from both sides while it folds.
	 */
	private static final RenderPipeline PIPELINE = RenderPipelines.register(
		RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
			.withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/world_ambience_goose_hinged_wings"))
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
			.withVertexShader(SHADER)
			.withFragmentShader(SHADER)
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
			.withCull(false)
			.withColorTargetState(new ColorTargetState(ALPHA_BLEND))
			.build()
	);
	/**
	 * Shared by create, remove, reset and the render pass, and re-sorted in place every frame, so
	 * its order is the paint order.
	 */
	private static final List<Visual> VISUALS = new ArrayList<>();
	/**
	 * Latch that keeps repeated failures from logging more than one warning.
	 */
	private static boolean loggedRenderFailure;

	private GooseHingedWingRenderer() {
	}

	public static Visual create() {
		Visual visual = new Visual();
		VISUALS.add(visual);
		return visual;
	}

	public static void reset() {
		VISUALS.clear();
	}

	public static void renderAfterClouds(RenderTarget target) {
		if (target == null || VISUALS.isEmpty()) {
			return;
		}

		Minecraft minecraft = Minecraft.getInstance();
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (minecraft.level == null
			|| minecraft.gameRenderer == null
			|| minecraft.getTextureManager() == null
			|| config == null
			|| !config.enabled
			|| !config.worldAmbienceGooseFlocksEnabled
			|| target == null
			|| target.getColorTextureView() == null
			|| target.getDepthTextureView() == null) {
			return;
		}

		AbstractTexture texture = minecraft.getTextureManager().getTexture(TEXTURE);
		if (texture == null || texture.getTextureView() == null) {
			return;
		}

		// Clamped so the lerps between previous and current state never extrapolate.
		float partialTick = Mth.clamp(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);
		Camera camera = minecraft.gameRenderer.mainCamera();
		Vec3 cameraPos = camera.position();
		// Cull radius is at least 96 blocks, otherwise the darkening end distance plus 48; e.g.
		// end 120 gives 168, compared squared (28224) against squared distances to avoid a square
		// root per goose.
		double maxDistance = Math.max(96.0, config.worldAmbienceGooseFlockDarkenEndDistance + 48.0);
		double maxDistanceSqr = maxDistance * maxDistance;

		// Sorting far-to-near must come before building, since with no depth writes the draw order
		// alone decides which blended goose appears on top.
		TransparencySorting.backToFront(VISUALS, visual -> visual.distanceToSqr(cameraPos, partialTick));
		BufferBuilder builder = ExperimentalBufferBuilders.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
		int quads = 0;

		for (Visual visual : VISUALS) {
			if (!visual.active || visual.distanceToSqr(cameraPos, partialTick) > maxDistanceSqr) {
				continue;
			}

			quads += appendGoose(minecraft.level, builder, cameraPos, visual, partialTick, config);
		}

		// The builder is still built and its empty result closed so nothing begun this frame is
		// left open.
		if (quads <= 0) {
			MeshData empty = builder.build();
			if (empty != null) {
				empty.close();
			}
			return;
		}

		// The mesh is closed in the finally block whether drawing succeeds or throws.
		MeshData mesh = null;
		try {
			mesh = builder.build();
			if (mesh != null) {
				drawMesh(target, mesh, texture);
			}
		} catch (RuntimeException exception) {
			if (!loggedRenderFailure) {
				loggedRenderFailure = true;
				BloomMod.LOGGER.warn("Failed to render Shine geese with hinged wings", exception);
			}
		} finally {
			if (mesh != null) {
				mesh.close();
			}
		}
	}

	/**
	 * Returns the number of quads appended: 0 when the goose is invisible or too small, otherwise
	 * 3.
	 */
	private static int appendGoose(
		ClientLevel level,
		BufferBuilder builder,
		Vec3 cameraPos,
		Visual visual,
		float partialTick,
		ExperimentalConfig config
	) {
		double x = Mth.lerp(partialTick, visual.previousX, visual.x);
		double y = Mth.lerp(partialTick, visual.previousY, visual.y);
		double z = Mth.lerp(partialTick, visual.previousZ, visual.z);
		float alpha = Mth.clamp(visual.alpha, 0.0F, 1.0F);
		if (alpha <= 0.002F || visual.halfSize <= 0.001F) {
			return 0;
		}

		// Heading comes from the horizontal direction only; a near-zero vector falls back to +X.
		// Right is forward turned a quarter turn in the horizontal plane, (-forwardZ, forwardX).
		double directionLength = Math.sqrt(visual.directionX * visual.directionX + visual.directionZ * visual.directionZ);
		double forwardX = directionLength > 0.001 ? visual.directionX / directionLength : 1.0;
		double forwardZ = directionLength > 0.001 ? visual.directionZ / directionLength : 0.0;
		double rightX = -forwardZ;
		double rightZ = forwardX;
		double roll = Mth.lerp(partialTick, visual.previousRoll, visual.roll);
		double rollCos = Math.cos(roll);
		double rollSin = Math.sin(roll);
		// Right and up are rotated about the forward axis by the roll while forward stays level;
		// with roll 0 right is (rightX, 0, rightZ) and up is straight (0, 1, 0).
		Basis basis = new Basis(
			rightX * rollCos,
			rollSin,
			rightZ * rollCos,
			-rightX * rollSin,
			rollCos,
			-rightZ * rollSin,
			forwardX,
			0.0,
			forwardZ
		);
		// Wing angle is kept in degrees on the visual and converted to radians only after
		// interpolation.
		double wingAngle = Math.toRadians(Mth.lerp(partialTick, visual.previousWingAngle, visual.wingAngle));
		// Scale per pixel is halfSize / 16, so the 32-pixel image spans twice halfSize; e.g.
		// halfSize 0.8 gives 0.05 blocks per pixel.
		ModelPose pose = new ModelPose(x, y, z, visual.halfSize / 16.0, wingAngle, basis);
		float brightness = distanceBrightness(config, cameraPos, x, y, z) * lightFactor(level, x, y, z);
		// Brightness tints red, green and blue equally and alpha fills the top byte of an ARGB
		// int; e.g. brightness 0.5 rounds 127.5 to channel 128.
		int channel = Mth.clamp(Math.round(brightness * 255.0F), 0, 255);
		int color = Mth.clamp(Math.round(alpha * 255.0F), 0, 255) << 24
			| channel << 16
			| channel << 8
			| channel;

		// Each wing is hinged at its inner edge (column 14 on the left, 17 on the right), so it
		// folds toward the body.
		appendWing(
			builder,
			cameraPos,
			pose,
			0.0,
			LEFT_WING_END_X,
			0.0,
			TEXTURE_SIZE,
			LEFT_WING_HINGE_X,
			color
		);
		appendWing(
			builder,
			cameraPos,
			pose,
			RIGHT_WING_START_X,
			TEXTURE_SIZE,
			0.0,
			TEXTURE_SIZE,
			RIGHT_WING_HINGE_X,
			color
		);
		appendBody(
			builder,
			cameraPos,
			pose,
			BODY_START_X,
			BODY_END_X,
			0.0,
			TEXTURE_SIZE,
			color
		);

		return 3;
	}

	private static void appendWing(
		BufferBuilder builder,
		Vec3 cameraPos,
		ModelPose pose,
		double px0,
		double px1,
		double py0,
		double py1,
		double hingePx,
		int color
	) {
		// Corner order (px0,py1), (px0,py0), (px1,py0), (px1,py1) must match the UV order in
		// appendQuad.
		Point p0 = pose.wingPoint(px0, py1, hingePx);
		Point p1 = pose.wingPoint(px0, py0, hingePx);
		Point p2 = pose.wingPoint(px1, py0, hingePx);
		Point p3 = pose.wingPoint(px1, py1, hingePx);
		appendQuad(builder, cameraPos, p0, p1, p2, p3, px0, px1, py0, py1, color);
	}

	private static void appendBody(
		BufferBuilder builder,
		Vec3 cameraPos,
		ModelPose pose,
		double px0,
		double px1,
		double py0,
		double py1,
		int color
	) {
		Point p0 = pose.bodyPoint(px0, py1);
		Point p1 = pose.bodyPoint(px0, py0);
		Point p2 = pose.bodyPoint(px1, py0);
		Point p3 = pose.bodyPoint(px1, py1);
		appendQuad(builder, cameraPos, p0, p1, p2, p3, px0, px1, py0, py1, color);
	}

	private static void appendQuad(
		BufferBuilder builder,
		Vec3 cameraPos,
		Point p0,
		Point p1,
		Point p2,
		Point p3,
		double px0,
		double px1,
		double py0,
		double py1,
		int color
	) {
		// UVs are pixel positions divided by the image width; e.g. column 14 becomes 0.4375.
		vertex(builder, cameraPos, p0, (float) (px0 / TEXTURE_SIZE), (float) (py1 / TEXTURE_SIZE), color);
		vertex(builder, cameraPos, p1, (float) (px0 / TEXTURE_SIZE), (float) (py0 / TEXTURE_SIZE), color);
		vertex(builder, cameraPos, p2, (float) (px1 / TEXTURE_SIZE), (float) (py0 / TEXTURE_SIZE), color);
		vertex(builder, cameraPos, p3, (float) (px1 / TEXTURE_SIZE), (float) (py1 / TEXTURE_SIZE), color);
	}

	/**
	 * Positions are made relative to the camera before the float cast, so float precision is not
	 * lost at large world coordinates.
	 */
	private static void vertex(BufferBuilder builder, Vec3 cameraPos, Point point, float u, float v, int color) {
		VertexConsumer vertex = builder.addVertex(
			(float) (point.x - cameraPos.x()),
			(float) (point.y - cameraPos.y()),
			(float) (point.z - cameraPos.z())
		);
		vertex.setUv(u, v);
		vertex.setColor(color);
	}

	/**
	 * Full brightness up to the start distance, then eases toward the far brightness at the end
	 * distance. Example: start 32, end 96, far 0.4, distance 64 gives progress 0.5, smoothed 0.5,
	 * result 0.7.
	 */
	private static float distanceBrightness(
		ExperimentalConfig config,
		Vec3 cameraPos,
		double x,
		double y,
		double z
	) {
		double start = Mth.clamp(config.worldAmbienceGooseFlockDarkenStartDistance, 0.0, 512.0);
		double end = Mth.clamp(config.worldAmbienceGooseFlockDarkenEndDistance, start, 512.0);
		float farBrightness = (float) Mth.clamp(config.worldAmbienceGooseFlockFarBrightness, 0.0, 1.0);
		double dx = x - cameraPos.x();
		double dy = y - cameraPos.y();
		double dz = z - cameraPos.z();
		double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (distance <= start) {
			return 1.0F;
		}
		// A collapsed range would divide by almost zero, so anything past start jumps straight to
		// the far brightness.
		if (end <= start + 0.0001) {
			return farBrightness;
		}

		float progress = smooth((float) ((distance - start) / (end - start)));
		return Mth.lerp(progress, 1.0F, farBrightness);
	}

	/**
	 * Uses the brighter of block and sky light, each scaled to 0..1 from 0..15, with a floor of
	 * 0.22; e.g. both levels 0 still give 0.22.
	 */
	private static float lightFactor(ClientLevel level, double x, double y, double z) {
		int packed = LightCoordsUtil.getLightCoords(level, BlockPos.containing(x, y, z));
		float block = LightCoordsUtil.block(packed) / 15.0F;
		float sky = LightCoordsUtil.sky(packed) / 15.0F;
		return Mth.clamp(Math.max(block, sky), 0.22F, 1.0F);
	}

	/**
	 * Smoothstep 3t² - 2t³ on the clamped input; e.g. 0.25 gives 0.15625, while 0 and 1 map to
	 * themselves.
	 */
	private static float smooth(float value) {
		float clamped = Mth.clamp(value, 0.0F, 1.0F);
		return clamped * clamped * (3.0F - 2.0F * clamped);
	}

	/**
	 * Returns early when there are no indices; otherwise the vertices go to a transient upload and
	 * the indices come from the shared sequential quad index buffer sized to indexCount.
	 */
	private static void drawMesh(RenderTarget target, MeshData mesh, AbstractTexture texture) {
		int indexCount = mesh.drawState().indexCount();
		if (indexCount <= 0) {
			return;
		}

		GpuBuffer vertexBuffer = TransientMeshArena.upload("hinged_wing_geese", mesh.vertexBuffer());
		RenderSystem.AutoStorageIndexBuffer sequentialBuffer = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
		GpuBuffer indexBuffer = sequentialBuffer.getBuffer(indexCount);
		// White color modulator and identity texture matrix, so only the per-vertex color and the
		// model-view matrix affect the output.
		GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
			RenderSystem.getModelViewMatrixCopy(),
			new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
			new Vector3f(),
			new Matrix4f()
		);
		GpuTextureView colorAttachment = target.getColorTextureView();
		GpuTextureView depthAttachment = target.getDepthTextureView();

		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// No clear value is given for color or depth, so the pass draws over what the target
		// already holds.
		try (RenderPass renderPass = encoder.createRenderPass(
			() -> "shine_hinged_wing_geese",
			colorAttachment,
			Optional.empty(),
			depthAttachment,
			OptionalDouble.empty()
		)) {
			renderPass.setPipeline(PIPELINE);
			RenderSystem.bindDefaultUniforms(renderPass);
			renderPass.setUniform("DynamicTransforms", dynamicTransforms);
			renderPass.setUniform("Fog", RenderSystem.getShaderFog());
			// Nearest filtering keeps the pixel-art edges sharp, and clamp-to-edge stops UVs at
			// exactly 0 or 1 from sampling the opposite border.
			renderPass.bindTexture(
				"Sampler0",
				texture.getTextureView(),
				RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST)
			);
			renderPass.setVertexBuffer(0, vertexBuffer.slice());
			renderPass.setIndexBuffer(indexBuffer, sequentialBuffer.type());
			renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
		}
	}

	private record ModelPose(
		double x,
		double y,
		double z,
		double pixelScale,
		double wingAngle,
		Basis basis
	) {
		/**
		 * Column 16 is the center line; row 0 maps to +16 pixels forward and row 32 to -16, so the
		 * top of the image points along the heading. The body has no up offset.
		 */
		private Point bodyPoint(double px, double py) {
			return transform((px - 16.0) * pixelScale, 0.0, (16.0 - py) * pixelScale);
		}

		// Folds the wing around its hinge column; the small lift keeps it off the body plane.
		private Point wingPoint(double px, double py, double hingePx) {
			double hinge = (hingePx - 16.0) * pixelScale;
			double distance = (px - hingePx) * pixelScale;
			// Example: hinge 14, column 0, scale 0.05, angle 30°: hinge -0.1, distance -0.7, right
			// -0.706, up 0.354. The absolute distance lifts both wings the same way for one angle.
			double localRight = hinge + distance * Math.cos(wingAngle);
			double localUp = Math.abs(distance) * Math.sin(wingAngle) + 0.004;
			return transform(localRight, localUp, (16.0 - py) * pixelScale);
		}

		/**
		 * Offsets along right, up and forward are scaled by the basis axes and added to the goose
		 * position.
		 */
		private Point transform(double localRight, double localUp, double localForward) {
			return new Point(
				x + basis.rightX * localRight + basis.upX * localUp + basis.forwardX * localForward,
				y + basis.rightY * localRight + basis.upY * localUp + basis.forwardY * localForward,
				z + basis.rightZ * localRight + basis.upZ * localUp + basis.forwardZ * localForward
			);
		}
	}

	private record Basis(
		double rightX,
		double rightY,
		double rightZ,
		double upX,
		double upY,
		double upZ,
		double forwardX,
		double forwardY,
		double forwardZ
	) {
	}

	private record Point(double x, double y, double z) {
	}

	/**
	 * Handle owned by the caller; its state changes only through update and is read by the render
	 * pass on the next frame.
	 */
	public static final class Visual {
		private boolean active = true;
		private double previousX;
		private double previousY;
		private double previousZ;
		private double x;
		private double y;
		private double z;
		private float directionX = 1.0F;
		private float directionZ;
		private float halfSize;
		private float alpha;
		private float previousRoll;
		private float roll;
		private float previousWingAngle;
		private float wingAngle;

		private Visual() {
		}

		public void update(
			double previousX,
			double previousY,
			double previousZ,
			double x,
			double y,
			double z,
			float directionX,
			float directionZ,
			float halfSize,
			float alpha,
			float previousRoll,
			float roll,
			float previousWingAngle,
			float wingAngle
		) {
			this.previousX = previousX;
			this.previousY = previousY;
			this.previousZ = previousZ;
			this.x = x;
			this.y = y;
			this.z = z;
			this.directionX = directionX;
			this.directionZ = directionZ;
			this.halfSize = halfSize;
			this.alpha = alpha;
			this.previousRoll = previousRoll;
			this.roll = roll;
			this.previousWingAngle = previousWingAngle;
			this.wingAngle = wingAngle;
		}

		/**
		 * Safe to call more than once; once removed the visual is no longer in the list, so later
		 * updates are not drawn.
		 */
		public void remove() {
			if (!active) {
				return;
			}
			active = false;
			VISUALS.remove(this);
		}

		/**
		 * Uses the same interpolation as appendGoose, so sorting and culling match where the goose
		 * is actually drawn.
		 */
		private double distanceToSqr(Vec3 point, float partialTick) {
			double px = Mth.lerp(partialTick, previousX, x);
			double py = Mth.lerp(partialTick, previousY, y);
			double pz = Mth.lerp(partialTick, previousZ, z);
			double dx = px - point.x();
			double dy = py - point.y();
			double dz = pz - point.z();
			return dx * dx + dy * dy + dz * dz;
		}
	}
}

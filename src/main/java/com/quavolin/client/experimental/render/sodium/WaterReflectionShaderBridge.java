/*
 * Feeds the water reflection terrain shader its uniforms and extra textures, for either a raw
 * OpenGL program or a Vulkan render pass. populateTerrainUniforms writes capture-mode flags, look
 * settings, sky, time and cloud state and the water sprite rectangles through a UniformWriter, so
 * one code path serves both a program-based writer and other writers. uploadAndBind wraps it for
 * an OpenGL program and then binds the opaque depth, cloud, reflection and wake textures to units
 * 6 to 9, saving the previous bindings and texture parameters in static fields.
 * restoreSodiumTextures puts that saved state back, and uploadAndBind calls it before binding
 * anew, so each bind is undone before the next one. bindVulkanTerrainTextures binds the same four
 * samplers by name on a render pass, while the two mark methods record shader compile results that
 * shaderStatus folds into one code.
 */
package com.quavolin.client.experimental.render.sodium;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ShineCloudController;
import com.quavolin.client.experimental.render.TerrainCaptureState;
import com.quavolin.client.experimental.render.TerrainWaterUniformBuffer;
import com.quavolin.client.experimental.render.WaterReflectionRenderer;
import com.quavolin.client.experimental.render.WorldSkyRules;
import com.quavolin.client.render.ShineRenderBackend;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33C;

/**
 * Holds only static members; every bind and restore shares the same class-wide fields, so a
 * bindTextures call must be followed by restoreSodiumTextures before another bind overwrites the
 * saved state.
 */
public final class WaterReflectionShaderBridge {
	/**
	 * Plain unit indices as the shader sampler uniforms and glBindSampler expect them; the private
	 * constants below turn each into the matching GL_TEXTUREn enum.
	 */
	public static final int OPAQUE_DEPTH_TEXTURE_UNIT_INDEX = 6;
	public static final int CLOUD_TEXTURE_UNIT_INDEX = 7;
	public static final int REFLECTION_TEXTURE_UNIT_INDEX = 8;
	public static final int WAKE_TEXTURE_UNIT_INDEX = 9;
	/**
	 * glActiveTexture takes the enum form, so index 6 becomes GL_TEXTURE0 + 6;
	 * restoreSodiumTextures also compares the active unit against these four values.
	 */
	private static final int OPAQUE_DEPTH_TEXTURE_UNIT = GL13.GL_TEXTURE0 + OPAQUE_DEPTH_TEXTURE_UNIT_INDEX;
	private static final int CLOUD_TEXTURE_UNIT = GL13.GL_TEXTURE0 + CLOUD_TEXTURE_UNIT_INDEX;
	private static final int REFLECTION_TEXTURE_UNIT = GL13.GL_TEXTURE0 + REFLECTION_TEXTURE_UNIT_INDEX;
	private static final int WAKE_TEXTURE_UNIT = GL13.GL_TEXTURE0 + WAKE_TEXTURE_UNIT_INDEX;
	private static final Identifier CLOUD_TEXTURE = Identifier.withDefaultNamespace("textures/environment/clouds.png");
	private static final Identifier WATER_STILL = Identifier.withDefaultNamespace("block/water_still");
	private static final Identifier WATER_FLOW = Identifier.withDefaultNamespace("block/water_flow");
	/**
	 * Fallback cloud base height, used when the camera's environment probe yields no finite cloud
	 * height or there is no level.
	 */
	private static final float VANILLA_OVERWORLD_CLOUD_HEIGHT = 192.0F;

	/**
	 * True from a completed bindTextures until the next restoreSodiumTextures; restore does no GL
	 * work while it is false.
	 */
	private static boolean texturesBound;
	/**
	 * Active texture unit seen at bind time, used by restore when the current active unit is one
	 * of the four units this class borrows.
	 */
	private static int previousActiveTexture = GL13.GL_TEXTURE0;
	/**
	 * The depth unit is bound only when valid depth exists, so its saved state is restored only
	 * when this flag is set.
	 */
	private static boolean opaqueDepthTextureBound;
	/**
	 * Binding and texture parameters of the opaque depth texture as they were before bindTextures
	 * changed them; restore writes them back onto that same texture object.
	 */
	private static int previousOpaqueDepthTexture;
	private static int boundOpaqueDepthTexture;
	private static int previousOpaqueDepthBaseLevel;
	private static int previousOpaqueDepthMaxLevel;
	private static int previousOpaqueDepthWrapS;
	private static int previousOpaqueDepthWrapT;
	private static int previousOpaqueDepthMinFilter;
	private static int previousOpaqueDepthMagFilter;
	private static int previousOpaqueDepthCompareMode;
	private static int previousOpaqueDepthCompareFunc;
	private static int previousOpaqueDepthSampler;
	/**
	 * previousCloudTexture is whatever unit 7 held before binding; boundCloudTexture is the cloud
	 * texture whose parameters were overwritten, or 0 when none was, in which case no parameters
	 * are restored.
	 */
	private static int previousCloudTexture;
	private static int boundCloudTexture;
	private static int previousCloudBaseLevel;
	private static int previousCloudMaxLevel;
	private static int previousCloudWrapS;
	private static int previousCloudWrapT;
	private static int previousCloudMinFilter;
	private static int previousCloudMagFilter;
	private static int previousReflectionTexture;
	private static int previousWakeTexture;
	private static int previousCloudSampler;
	private static int previousReflectionSampler;
	private static int previousWakeSampler;
	/**
	 * The attempted flags separate a stage that has not been compiled yet from one that was tried
	 * and failed.
	 */
	private static boolean fragmentShaderAttempted;
	private static boolean fragmentShaderReady;
	private static boolean vertexShaderAttempted;
	private static boolean vertexShaderReady;

	private WaterReflectionShaderBridge() {
	}

	/**
	 * Records that the fragment stage was attempted and whether it succeeded; shaderStatus reads
	 * both flags.
	 */
	public static void markFragmentShaderReady(boolean ready) {
		fragmentShaderAttempted = true;
		fragmentShaderReady = ready;
	}

	public static void markVertexShaderReady(boolean ready) {
		vertexShaderAttempted = true;
		vertexShaderReady = ready;
	}

	/**
	 * Returns -1 when any attempted stage failed, 1 only when both stages are ready, and 0
	 * otherwise; for example fragment ready with the vertex stage never attempted gives 0, while a
	 * vertex attempt that failed gives -1 even with a ready fragment stage.
	 */
	public static int shaderStatus() {
		if ((fragmentShaderAttempted && !fragmentShaderReady) || (vertexShaderAttempted && !vertexShaderReady)) {
			return -1;
		}
		return fragmentShaderReady && vertexShaderReady ? 1 : 0;
	}

	/**
	 * OpenGL entry point: the target program must be the one in use, since the uniform setters
	 * write through glUniform calls that act on the current program.
	 */
	public static void uploadAndBind(int programId, boolean translucentPass, TerrainCaptureState.Mode captureMode) {
		if (!ShineRenderBackend.canUseRawOpenGl()) {
			return;
		}
		// Undo the previous bind first, so even the early returns below leave units 6 to 9 as they
		// were before this class touched them.
		restoreSodiumTextures();
		// A program id of 0 means no program; the restore above has already run, so returning here
		// is enough.
		if (programId == 0) {
			return;
		}
		// The writer looks up each uniform by name on every call and skips names the program
		// lacks, so shaders that omit some uniforms still work.
		boolean enabled = populateTerrainUniforms(new OpenGlUniformWriter(programId), translucentPass, captureMode);
		if (!enabled) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		// An id of 0 means no target, raw OpenGL unavailable, or a colour texture that is not a
		// GlTexture; reflections are then switched off even though populateTerrainUniforms wrote
		// 1.
		int reflectionTexture = textureId(WaterReflectionRenderer.getTarget());
		if (reflectionTexture <= 0) {
			setInt(programId, "u_ShineWaterReflectionsEnabled", 0);
			return;
		}
		int wakeTexture = textureId(WaterReflectionRenderer.getWakeTarget());
		// The depth attachment of the wake target serves as the opaque scene depth the shader
		// compares water depth against.
		int opaqueDepthTexture = depthTextureId(WaterReflectionRenderer.getWakeTarget());
		// Depth counts only when the snapshot marks it valid and a real GL id exists; both
		// conditions gate the depth unit in bindTextures.
		boolean opaqueDepthValid = WaterReflectionRenderer.snapshot().opaqueDepthValid() && opaqueDepthTexture > 0;
		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null) {
			config = ExperimentalConfig.defaults();
		}
		// The cloud texture is looked up only when clouds in reflections are enabled; otherwise 0
		// leaves unit 7 empty.
		int cloudTexture = config.waterReflectionCloudsEnabled && minecraft != null ? textureId(minecraft.getTextureManager().getTexture(CLOUD_TEXTURE)) : 0;
		// These two flags are written again from the raw GL ids, which are what bindTextures
		// actually binds, replacing the view-based values populateTerrainUniforms wrote.
		setInt(programId, "u_ShineWaterOpaqueDepthValid", opaqueDepthValid ? 1 : 0);
		setInt(programId, "u_ShineCloudTextureAvailable", cloudTexture > 0 ? 1 : 0);
		bindTextures(programId, opaqueDepthTexture, opaqueDepthValid, cloudTexture, reflectionTexture, wakeTexture);
	}

	/**
	 * Returns true only for a normal, non-capture translucent pass with reflections fully enabled;
	 * the caller binds textures only then. A null writer writes nothing and returns false.
	 */
	public static boolean populateTerrainUniforms(TerrainWaterUniformBuffer.UniformWriter writer, boolean translucentPass, TerrainCaptureState.Mode captureMode) {
		if (writer == null) {
			return false;
		}
		// A null capture mode is treated as a normal pass.
		TerrainCaptureState.Mode mode = captureMode == null ? TerrainCaptureState.Mode.NONE : captureMode;
		writer.setInt("u_ShineTerrainCaptureMode", captureModeCode(mode));
		writer.setInt("u_ShineSkyLightCapture", mode == TerrainCaptureState.Mode.SKY_LIGHT ? 1 : 0);
		writer.setInt("u_ShineWaterReflectionCapture", mode == TerrainCaptureState.Mode.WATER_REFLECTION ? 1 : 0);
		// The reflection pass flag is set only for the translucent pass outside any capture.
		writer.setInt("u_ShineWaterReflectionPass", mode == TerrainCaptureState.Mode.NONE && translucentPass ? 1 : 0);
		// Both flags start at 0 here; later steps raise them only on paths that can use them, so
		// every early return leaves them at 0.
		writer.setInt("u_ShineWaterOpaqueDepthValid", 0);
		writer.setInt("u_ShineCloudTextureAvailable", 0);
		// Inside the reflection capture itself the shader gets the capture camera and plane
		// instead of the look settings, and reflections are off so the capture does not sample its
		// own output.
		if (mode == TerrainCaptureState.Mode.WATER_REFLECTION) {
			uploadCaptureState(writer);
			writer.setInt("u_ShineWaterReflectionsEnabled", 0);
			return false;
		}
		// Any other capture mode, such as sky light, only receives the flags above.
		if (mode != TerrainCaptureState.Mode.NONE) {
			writer.setInt("u_ShineWaterReflectionsEnabled", 0);
			return false;
		}

		ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
		if (config == null) {
			config = ExperimentalConfig.defaults();
		}
		WaterReflectionRenderer.Snapshot snapshot = WaterReflectionRenderer.snapshot();
		Minecraft minecraft = Minecraft.getInstance();
		// Camera counts as above water when its fluid is not water; a missing game renderer or
		// camera makes this false and so disables reflections.
		boolean cameraAboveWater = minecraft != null
				&& minecraft.gameRenderer != null
				&& minecraft.gameRenderer.mainCamera() != null
				&& minecraft.gameRenderer.mainCamera().getFluidInCamera() != FogType.WATER;
		RenderTarget reflectionTarget = WaterReflectionRenderer.getTarget();
		RenderTarget wakeTarget = WaterReflectionRenderer.getWakeTarget();
		boolean reflectionTextureAvailable = reflectionTarget != null
				&& reflectionTarget.getColorTextureView() != null;
		boolean opaqueDepthValid = snapshot.opaqueDepthValid() && wakeTarget != null && wakeTarget.getDepthTextureView() != null;
		// Every condition must hold; for example a camera under water or a missing reflection
		// colour view turns reflections off for this pass while the uniforms below are still
		// uploaded.
		boolean enabled = translucentPass && config.enabled && config.waterReflectionsEnabled && WaterReflectionRenderer.active() && snapshot.valid() && cameraAboveWater && reflectionTextureAvailable;
		writer.setInt("u_ShineWaterReflectionsEnabled", enabled ? 1 : 0);
		// Look, sky, cloud, caustics and sprite uniforms are written even when reflections are
		// off, so they still have values whenever the shader reads them.
		uploadLookUniforms(writer, config, snapshot, minecraft, opaqueDepthValid);
		uploadWaterSpriteRects(writer, minecraft);
		if (!enabled) {
			return false;
		}
		AbstractTexture cloudTexture = config.waterReflectionCloudsEnabled && minecraft != null
				? minecraft.getTextureManager().getTexture(CLOUD_TEXTURE)
				: null;
		// Here availability rests on the texture view existing; uploadAndBind later rewrites it
		// from the GL id for the OpenGL path.
		writer.setInt("u_ShineCloudTextureAvailable", cloudTexture != null && cloudTexture.getTextureView() != null ? 1 : 0);
		return true;
	}

	/**
	 * Puts back what bindTextures changed on units 6 to 9. Without raw OpenGL it only clears the
	 * bookkeeping, since there is no GL state to touch.
	 */
	public static void restoreSodiumTextures() {
		if (!ShineRenderBackend.canUseRawOpenGl()) {
			texturesBound = false;
			opaqueDepthTextureBound = false;
			boundOpaqueDepthTexture = 0;
			boundCloudTexture = 0;
			return;
		}
		// Nothing is bound since the last restore, so a second call in a row does no GL work.
		if (!texturesBound) {
			return;
		}
		// The active unit is read first because every step below switches units.
		int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		// Texture parameters belong to the texture object, so the depth texture is rebound to
		// write its old parameters back before the unit gets its previous texture and sampler
		// again.
		if (opaqueDepthTextureBound) {
			GL13.glActiveTexture(OPAQUE_DEPTH_TEXTURE_UNIT);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, boundOpaqueDepthTexture);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, previousOpaqueDepthBaseLevel);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, previousOpaqueDepthMaxLevel);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, previousOpaqueDepthWrapS);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, previousOpaqueDepthWrapT);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, previousOpaqueDepthMinFilter);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, previousOpaqueDepthMagFilter);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, previousOpaqueDepthCompareMode);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_FUNC, previousOpaqueDepthCompareFunc);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousOpaqueDepthTexture);
			GL33C.glBindSampler(OPAQUE_DEPTH_TEXTURE_UNIT_INDEX, previousOpaqueDepthSampler);
		}
		// Unit 7 is reselected even when no cloud texture was bound, because bindTextures still
		// bound texture 0 and cleared the sampler there; only a real cloud texture gets its
		// parameters restored.
		GL13.glActiveTexture(CLOUD_TEXTURE_UNIT);
		if (boundCloudTexture > 0) {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, boundCloudTexture);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, previousCloudBaseLevel);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, previousCloudMaxLevel);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, previousCloudWrapS);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, previousCloudWrapT);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, previousCloudMinFilter);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, previousCloudMagFilter);
		}
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousCloudTexture);
		GL33C.glBindSampler(CLOUD_TEXTURE_UNIT_INDEX, previousCloudSampler);
		// For the reflection and wake units only the previous binding and sampler are put back;
		// parameters are saved and restored just for the depth and cloud textures.
		GL13.glActiveTexture(REFLECTION_TEXTURE_UNIT);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousReflectionTexture);
		GL33C.glBindSampler(REFLECTION_TEXTURE_UNIT_INDEX, previousReflectionSampler);
		GL13.glActiveTexture(WAKE_TEXTURE_UNIT);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousWakeTexture);
		GL33C.glBindSampler(WAKE_TEXTURE_UNIT_INDEX, previousWakeSampler);
		// If the active unit is one of the four borrowed units, it reflects this class's own
		// switching, so the unit saved at bind time is used; for example an active GL_TEXTURE0 is
		// kept as is, while an active GL_TEXTURE8 is replaced by the saved unit.
		if (activeTexture != OPAQUE_DEPTH_TEXTURE_UNIT
				&& activeTexture != CLOUD_TEXTURE_UNIT
				&& activeTexture != REFLECTION_TEXTURE_UNIT
				&& activeTexture != WAKE_TEXTURE_UNIT) {
			GL13.glActiveTexture(activeTexture);
		} else {
			GL13.glActiveTexture(previousActiveTexture);
		}
		// Clearing these makes further restores no-ops until the next bindTextures.
		opaqueDepthTextureBound = false;
		boundOpaqueDepthTexture = 0;
		boundCloudTexture = 0;
		texturesBound = false;
	}

	/**
	 * The capture camera position goes to both the reflection and caustics camera uniforms; a null
	 * view projection becomes the identity matrix in setMatrix.
	 */
	private static void uploadCaptureState(TerrainWaterUniformBuffer.UniformWriter writer) {
		setFloat(writer, "u_ShineWaterReflectionPlaneY", (float) TerrainCaptureState.planeY());
		setVec3(writer, "u_ShineWaterReflectionCameraPos", (float) TerrainCaptureState.cameraX(), (float) TerrainCaptureState.cameraY(), (float) TerrainCaptureState.cameraZ());
		setVec3(writer, "u_ShineTerrainCausticsCameraPos", (float) TerrainCaptureState.cameraX(), (float) TerrainCaptureState.cameraY(), (float) TerrainCaptureState.cameraZ());
		setMatrix(writer, "u_ShineWaterReflectionViewProjection", TerrainCaptureState.viewProjection());
	}

	/**
	 * Writes the appearance settings, camera, clip planes, time, sky and cloud state; config
	 * values are doubles and are narrowed to float for the shader.
	 */
	private static void uploadLookUniforms(
			TerrainWaterUniformBuffer.UniformWriter writer,
			ExperimentalConfig config,
			WaterReflectionRenderer.Snapshot snapshot,
			Minecraft minecraft,
			boolean opaqueDepthValid
	) {
		setInt(writer, "u_ShineWaterReflectionStyle", config.waterReflectionStyle);
		setFloat(writer, "u_ShineWaterReflectionColorSaturation", (float) config.waterReflectionColorSaturation);
		setFloat(writer, "u_ShineWaterReflectionContrast", (float) config.waterReflectionContrast);
		setFloat(writer, "u_ShineWaterReflectionSurfaceRoughness", (float) config.waterReflectionSurfaceRoughness);
		setFloat(writer, "u_ShineWaterReflectionRippleStretch", (float) config.waterReflectionRippleStretch);
		setFloat(writer, "u_ShineWaterReflectionSunGlintStrength", (float) config.waterReflectionSunGlintStrength);
		setFloat(writer, "u_ShineWaterReflectionSunGlintSharpness", (float) config.waterReflectionSunGlintSharpness);
		setFloat(writer, "u_ShineWaterReflectionDepthAbsorption", (float) config.waterReflectionDepthAbsorption);
		setFloat(writer, "u_ShineWaterReflectionShallowClarity", (float) config.waterReflectionShallowClarity);
		setFloat(writer, "u_ShineWaterReflectionBodySaturation", (float) config.waterReflectionBodySaturation);
		setFloat(writer, "u_ShineWaterReflectionBodyDarkness", (float) config.waterReflectionBodyDarkness);
		setInt(writer, "u_ShineWaterOpaqueDepthValid", opaqueDepthValid ? 1 : 0);
		// The near plane is fixed, so the far plane computed below must exceed 0.05.
		setFloat(writer, "u_ShineWaterNearPlane", 0.05F);
		// Far plane in blocks: with a render distance of 12 chunks OpenGL gets 12 * 16 = 192,
		// while Vulkan takes the larger of 12 * 16 * 4 = 768 and the cloud range times 16, so a
		// cloud range of 32 gives 512 and the result is 768; the floor is 32 in both cases.
		float farPlane;
		if (minecraft != null && minecraft.options != null) {
			if (ShineRenderBackend.isVulkan()) {
				float terrainDepthFar = minecraft.options.getEffectiveRenderDistance() * 16.0F * 4.0F;
				float cloudDepthFar = minecraft.options.cloudRange().get() * 16.0F;
				farPlane = Math.max(32.0F, Math.max(terrainDepthFar, cloudDepthFar));
			} else {
				farPlane = Math.max(32.0F, minecraft.options.getEffectiveRenderDistance() * 16.0F);
			}
		} else {
			farPlane = Math.max(snapshot.range(), 32.0F);
		}
		// A non-finite far plane, or one not beyond the near plane, falls back to the snapshot
		// range with the same 32 floor.
		if (!Float.isFinite(farPlane) || farPlane <= 0.05F) {
			farPlane = Math.max(snapshot.range(), 32.0F);
		}
		setFloat(writer, "u_ShineWaterFarPlane", farPlane);
		setFloat(writer, "u_ShineWaterReflectionPlaneY", (float) snapshot.planeY());
		setFloat(writer, "u_ShineWaterReflectionTerrainFade", snapshot.terrainFade());
		// The range is clamped to at least 1, so a zero range still reaches the shader as 1.
		setFloat(writer, "u_ShineWaterReflectionRange", Math.max(snapshot.range(), 1));
		setFloat(writer, "u_ShineWaterReflectionStrength", (float) config.waterReflectionStrength);
		setFloat(writer, "u_ShineWaterReflectionTerrainStrength", (float) config.waterReflectionTerrainStrength);
		setFloat(writer, "u_ShineWaterReflectionSkyStrength", (float) config.waterReflectionSkyStrength);
		setFloat(writer, "u_ShineWaterReflectionGrazingBoost", (float) config.waterReflectionGrazingBoost);
		setFloat(writer, "u_ShineWaterReflectionPixelResolution", (float) config.waterReflectionPixelResolution);
		setFloat(writer, "u_ShineWaterReflectionMotionStrength", (float) config.waterReflectionMotionStrength);
		setFloat(writer, "u_ShineWaterReflectionMotionScale", (float) config.waterReflectionMotionScale);
		setFloat(writer, "u_ShineWaterReflectionMotionSpeed", (float) config.waterReflectionMotionSpeed);
		setFloat(writer, "u_ShineWaterReflectionMotionDirection", (float) config.waterReflectionMotionDirection);
		setFloat(writer, "u_ShineWaterReflectionWakeInfluence", (float) config.waterReflectionWakeInfluence);
		setFloat(writer, "u_ShineWaterReflectionFoamSuppression", (float) config.waterReflectionFoamSuppression);
		setFloat(writer, "u_ShineWaterReflectionHeightTolerance", (float) config.waterReflectionHeightTolerance);
		// Seconds from System.nanoTime, whose origin is arbitrary, so only the change between
		// frames carries meaning for the shader animation.
		setFloat(writer, "u_ShineWaterReflectionTime", (float) (System.nanoTime() * 0.000000001D));
		setInt(writer, "u_ShineWaterReflectionCloudsEnabled", config.waterReflectionCloudsEnabled ? 1 : 0);
		setInt(writer, "u_ShineTerrainCausticsEnabled", config.enabled && config.terrainCausticsEnabled ? 1 : 0);
		// Reset here; populateTerrainUniforms and uploadAndBind set it afterwards only on the
		// enabled path.
		setInt(writer, "u_ShineCloudTextureAvailable", 0);
		setVec3(writer, "u_ShineWaterReflectionCameraPos", (float) snapshot.cameraX(), (float) snapshot.cameraY(), (float) snapshot.cameraZ());
		setMatrix(writer, "u_ShineWaterReflectionViewProjection", snapshot.viewProjection());
		// The snapshot camera is where the reflection was captured; the live camera is sent
		// separately and falls back to the snapshot position when no camera exists.
		if (minecraft != null && minecraft.gameRenderer != null && minecraft.gameRenderer.mainCamera() != null) {
			Vec3 currentCamera = minecraft.gameRenderer.mainCamera().position();
			setVec3(writer, "u_ShineWaterCurrentCameraPos", (float) currentCamera.x, (float) currentCamera.y, (float) currentCamera.z);
		} else {
			setVec3(writer, "u_ShineWaterCurrentCameraPos", (float) snapshot.cameraX(), (float) snapshot.cameraY(), (float) snapshot.cameraZ());
		}
		RenderTarget mainTarget = minecraft == null ? null : minecraft.gameRenderer.mainRenderTarget();
		// Each axis is clamped to at least 1, using the main render target when present and the
		// snapshot size otherwise.
		setVec2(
				writer,
				"u_ShineWaterViewportSize",
				mainTarget == null ? (float) Math.max(snapshot.width(), 1) : Math.max(mainTarget.width, 1),
				mainTarget == null ? (float) Math.max(snapshot.height(), 1) : Math.max(mainTarget.height, 1)
		);
		// Defaults for when no level is loaded: no sky, no weather, a fixed sky colour, opaque
		// white clouds and the fallback cloud height.
		float dayCycle = 0.0F;
		float rain = 0.0F;
		float thunder = 0.0F;
		float cloudTicks = 0.0F;
		float night = 0.0F;
		boolean dimensionHasSky = false;
		int skyColor = 0xFF78A7E8;
		int cloudColor = 0xFFFFFFFF;
		float cloudBaseHeight = VANILLA_OVERWORLD_CLOUD_HEIGHT;
		// With the default day cycle of 0 the sun angle is 0 and the moon sits 180 degrees behind
		// it.
		float sunAngle = dayCycle * 360.0F;
		float moonAngle = sunAngle + 180.0F;
		float starBrightness = 0.0F;
		float moonPhase = 0.0F;
		if (minecraft != null && minecraft.level != null) {
			// The day fraction is clock modulo 24000 over 24000; a clock of 30000 gives 6000 /
			// 24000 = 0.25, so the sun angle is 90 and the moon 270, and floorMod keeps negative
			// clocks in range, with -6000 giving 0.75.
			dayCycle = Math.floorMod(minecraft.level.getOverworldClockTime(), 24000L) / 24000.0F;
			rain = minecraft.level.getRainLevel(1.0F);
			thunder = minecraft.level.getThunderLevel(1.0F);
			// The partial tick both smooths the cloud clock, so game time 1000 with partial 0.5
			// gives 1000.5, and interpolates the probe samples below.
			float partial = minecraft.getDeltaTracker() == null ? 0.0F : minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true);
			cloudTicks = minecraft.level.getGameTime() + partial;
			night = WorldSkyRules.nightBlend(config, minecraft.level.getOverworldClockTime());
			// Only a dimension with the overworld skybox is marked as having a sky.
			dimensionHasSky = minecraft.level.dimensionType().skybox() == DimensionType.Skybox.OVERWORLD;
			sunAngle = dayCycle * 360.0F;
			moonAngle = sunAngle + 180.0F;
			// Probe values replace the computed defaults only when present and, for floats,
			// finite; a null or NaN keeps the clock-based fallback.
			if (minecraft.gameRenderer != null && minecraft.gameRenderer.mainCamera() != null) {
				EnvironmentAttributeProbe probe = minecraft.gameRenderer.mainCamera().attributeProbe();
				Integer sampledSkyColor = probe.getValue(EnvironmentAttributes.SKY_COLOR, partial);
				Integer sampledCloudColor = probe.getValue(EnvironmentAttributes.CLOUD_COLOR, partial);
				Float sampledCloudHeight = probe.getValue(EnvironmentAttributes.CLOUD_HEIGHT, partial);
				Float sampledSunAngle = probe.getValue(EnvironmentAttributes.SUN_ANGLE, partial);
				Float sampledMoonAngle = probe.getValue(EnvironmentAttributes.MOON_ANGLE, partial);
				Float sampledStarBrightness = probe.getValue(EnvironmentAttributes.STAR_BRIGHTNESS, partial);
				MoonPhase sampledMoonPhase = probe.getValue(EnvironmentAttributes.MOON_PHASE, partial);
				if (sampledSkyColor != null) {
					skyColor = sampledSkyColor;
				}
				if (sampledCloudColor != null) {
					cloudColor = sampledCloudColor;
				}
				if (sampledCloudHeight != null && Float.isFinite(sampledCloudHeight)) {
					cloudBaseHeight = sampledCloudHeight;
				}
				if (sampledSunAngle != null && Float.isFinite(sampledSunAngle)) {
					sunAngle = sampledSunAngle;
				}
				if (sampledMoonAngle != null && Float.isFinite(sampledMoonAngle)) {
					moonAngle = sampledMoonAngle;
				}
				if (sampledStarBrightness != null && Float.isFinite(sampledStarBrightness)) {
					starBrightness = sampledStarBrightness;
				}
				if (sampledMoonPhase != null) {
					// The moon phase index is passed to the shader as a float.
					moonPhase = sampledMoonPhase.index();
				}
			}
		}
		setFloat(writer, "u_ShineWaterReflectionDayCycle", dayCycle);
		setFloat(writer, "u_ShineWaterReflectionRain", rain);
		setFloat(writer, "u_ShineWaterReflectionThunder", thunder);
		setFloat(writer, "u_ShineCloudTickTime", cloudTicks);
		setInt(writer, "u_ShineDimensionHasSky", dimensionHasSky ? 1 : 0);
		setFloat(writer, "u_ShineSunAngle", sunAngle);
		setFloat(writer, "u_ShineMoonAngle", moonAngle);
		setFloat(writer, "u_ShineStarBrightness", starBrightness);
		setFloat(writer, "u_ShineMoonPhase", moonPhase);
		// Colours arrive packed as ARGB ints and are split into 0 to 1 channels; the sky colour
		// drops its alpha.
		setVec3(writer, "u_ShineSkyColor", colorRed(skyColor), colorGreen(skyColor), colorBlue(skyColor));
		setVec4(writer, "u_ShineCloudColor", colorRed(cloudColor), colorGreen(cloudColor), colorBlue(cloudColor), colorAlpha(cloudColor));
		// Clouds count as switched on unless the options say OFF; missing options also count as
		// on.
		boolean cloudsOptionEnabled = minecraft == null || minecraft.options == null || minecraft.options.getCloudStatus() != CloudStatus.OFF;
		// The environment cloud alpha is passed on separately so it can scale the main cloud
		// opacity.
		uploadCloudUniforms(writer, config, night, cloudBaseHeight, colorAlpha(cloudColor), cloudsOptionEnabled);
	}

	/**
	 * Uploads the main, upper and high cloud layers and a veil layer, each packed as height,
	 * scale, speed and opacity, plus the flags that say which layers are drawn.
	 */
	private static void uploadCloudUniforms(
			TerrainWaterUniformBuffer.UniformWriter writer,
			ExperimentalConfig config,
			float night,
			float cloudBaseHeight,
			float environmentCloudAlpha,
			boolean cloudsOptionEnabled
	) {
		boolean customClouds = ShineCloudController.cloudLayerEnabledAtCamera(config);
		// Time-of-day fading applies only to custom clouds that are not set to render at night;
		// otherwise visibility stays 1.
		float cloudTimeVisibility = customClouds && !config.cloudRenderNight ? WorldSkyRules.cloudDayVisibility(night) : 1.0F;
		boolean cloudTimeVisible = cloudTimeVisibility > 0.001F;
		// Base clouds need the reflection clouds setting, the clouds option and a visible
		// environment alpha; an alpha of 0 turns them off, and custom clouds also need suitable
		// weather and time of day.
		boolean baseClouds = config.waterReflectionCloudsEnabled && cloudsOptionEnabled && environmentCloudAlpha > 0.001F;
		if (customClouds) {
			baseClouds = baseClouds && ShineCloudController.weatherAllowsClouds(config) && cloudTimeVisible;
		}
		// The upper and high layers exist only with custom clouds on top of visible base clouds,
		// weather allowing upper clouds, and their own toggle and opacity above 0.001.
		boolean upperWeather = ShineCloudController.weatherAllowsUpperClouds(config);
		boolean upper = customClouds && baseClouds
				&& upperWeather
				&& config.cloudSecondLayerEnabled
				&& config.cloudSecondLayerOpacity > 0.001D;
		boolean high = customClouds && baseClouds
				&& upperWeather
				&& config.cloudThirdLayerEnabled
				&& config.cloudThirdLayerOpacity > 0.001D;
		// Without custom clouds the main layer uses vanilla cloud geometry.
		float mainHeight = customClouds ? cloudBaseHeight + (float) config.cloudLayerHeight : cloudBaseHeight;
		float mainScale = customClouds ? Math.max((float) config.cloudScale, 0.001F) : 1.0F;
		float mainSpeed = customClouds ? Math.max((float) config.cloudSpeed, 0.0F) : 1.0F;
		// For custom clouds with opacity 0.8, environment alpha 1 and visibility 0.5 this gives
		// 0.4; without custom clouds visibility is 1, so the opacity is just the environment
		// alpha.
		float mainOpacity = (customClouds ? (float) config.cloudOpacity : 1.0F) * environmentCloudAlpha * cloudTimeVisibility;
		setVec4(writer, "u_ShineCloudMain",
				mainHeight,
				mainScale,
				mainSpeed,
				mainOpacity
		);
		// Upper and high heights are offsets from the environment base height, not from the main
		// custom height; scale is floored at 0.001 and speed at 0, and these vectors are written
		// even when the layer flags below are 0.
		setVec4(writer, "u_ShineCloudUpper",
				cloudBaseHeight + (float) config.cloudSecondLayerHeight,
				Math.max((float) config.cloudSecondLayerScale, 0.001F),
				Math.max((float) config.cloudSecondLayerSpeed, 0.0F),
				(float) config.cloudSecondLayerOpacity * cloudTimeVisibility
		);
		setVec4(writer, "u_ShineCloudHigh",
				cloudBaseHeight + (float) config.cloudThirdLayerHeight,
				Math.max((float) config.cloudThirdLayerScale, 0.001F),
				Math.max((float) config.cloudThirdLayerSpeed, 0.0F),
				(float) config.cloudThirdLayerOpacity * cloudTimeVisibility
		);
		// Per-layer on flags for main, upper and high; the fourth component is written as 0.
		setVec4(writer, "u_ShineCloudLayerEnabled",
				baseClouds ? 1.0F : 0.0F,
				upper ? 1.0F : 0.0F,
				high ? 1.0F : 0.0F,
				0.0F
		);
		// Two salts give each layer independent x and y offsets from a single seed.
		setVec2(writer, "u_ShineCloudUpperSeedOffset",
				cloudSeedOffset(config.cloudSecondLayerSeed, 0),
				cloudSeedOffset(config.cloudSecondLayerSeed, 1)
		);
		setVec2(writer, "u_ShineCloudHighSeedOffset",
				cloudSeedOffset(config.cloudThirdLayerSeed, 0),
				cloudSeedOffset(config.cloudThirdLayerSeed, 1)
		);
		setFloat(writer, "u_ShineCloudVeilSeed", (float) config.cloudVeilSeed);
		// Night-only veils scale by the night blend, so opacity 0.6 at night 0.5 gives 0.3;
		// otherwise, when neither night option is set, the day visibility curve fades the veil
		// instead.
		float veilOpacity = (float) config.cloudVeilOpacity;
		if (config.cloudVeilNightOnly) {
			veilOpacity *= night;
		} else if (!config.cloudRenderNight && !config.cloudVeilRenderNight) {
			veilOpacity *= WorldSkyRules.cloudDayVisibility(night);
		}
		// The veil needs clouds enabled for reflections, the experimental config, the clouds
		// option, its own toggle and opacity, and either a night option or some daytime
		// visibility.
		boolean veil = config.waterReflectionCloudsEnabled
				&& config.enabled
				&& cloudsOptionEnabled
				&& config.cloudVeilEnabled
				&& veilOpacity > 0.001F
				&& (config.cloudRenderNight || config.cloudVeilRenderNight || config.cloudVeilNightOnly || WorldSkyRules.cloudDayVisibility(night) > 0.001F);
		// The veil sits at the base height plus the custom layer height plus its own offset; a
		// veil that fails the checks above is sent with opacity 0.
		setVec4(writer, "u_ShineCloudVeil",
				cloudBaseHeight + (float) config.cloudLayerHeight + (float) config.cloudVeilHeightOffset,
				Math.max((float) config.cloudVeilScale, 0.001F),
				Math.max((float) config.cloudVeilSpeed, 0.0F),
				veil ? veilOpacity : 0.0F);
		setVec4(writer, "u_ShineCloudVeilShape",
				(float) config.cloudVeilCoverage,
				(float) config.cloudVeilSoftness,
				(float) config.cloudVeilContrast,
				(float) config.cloudVeilDepth);
	}

	/**
	 * Unsigned shift then mask pulls one byte out of ARGB; for 0x80FF4000 red is 1.0, green 0x40 /
	 * 255 is about 0.251, blue is 0 and alpha 0x80 / 255 is about 0.502.
	 */
	private static float colorRed(int argb) {
		return ((argb >>> 16) & 0xFF) / 255.0F;
	}

	private static float colorGreen(int argb) {
		return ((argb >>> 8) & 0xFF) / 255.0F;
	}

	private static float colorBlue(int argb) {
		return (argb & 0xFF) / 255.0F;
	}

	private static float colorAlpha(int argb) {
		return ((argb >>> 24) & 0xFF) / 255.0F;
	}

	/**
	 * Seeds of 0 or below give no offset, so that layer keeps the unshifted pattern.
	 */
	private static float cloudSeedOffset(int seed, int salt) {
		if (seed <= 0) {
			return 0.0F;
		}
		// Seed and salt are mixed with multiply and xor-shift steps in 32-bit arithmetic that
		// overflows freely, so nearby seeds land far apart.
		int hash = seed * 0x9E3779B9 + salt * 0x85EBCA6B;
		hash ^= hash >>> 16;
		hash *= 0x7FEB352D;
		hash ^= hash >>> 15;
		hash *= 0x846CA68B;
		hash ^= hash >>> 16;
		// The low 16 bits map to 0 to 1 and then to -4096 to 4096; 0 gives -4096, 65535 gives 4096
		// and 32768 gives about 0.06.
		float normalized = (hash & 0xFFFF) / 65535.0F;
		return (normalized - 0.5F) * 8192.0F;
	}

	/**
	 * Looks up the still and flowing water sprites in the block atlas; a texture that is not a
	 * TextureAtlas leaves the atlas null, and both rectangles then get the absent marker.
	 */
	private static void uploadWaterSpriteRects(TerrainWaterUniformBuffer.UniformWriter writer, Minecraft minecraft) {
		TextureAtlas atlas = null;
		if (minecraft != null && minecraft.getTextureManager() != null) {
			AbstractTexture texture = minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
			if (texture instanceof TextureAtlas textureAtlas) {
				atlas = textureAtlas;
			}
		}
		TextureAtlasSprite still = atlas == null ? null : atlas.getSprite(WATER_STILL);
		TextureAtlasSprite flow = atlas == null ? null : atlas.getSprite(WATER_FLOW);
		setSpriteRect(writer, "u_ShineWaterStillUv", still, atlas);
		setSpriteRect(writer, "u_ShineWaterFlowUv", flow, atlas);
	}

	/**
	 * The marker (-2, -2, -1, -1) lies outside the 0 to 1 UV range so the shader can tell a
	 * rectangle is absent; the atlas's missing sprite counts as absent too.
	 */
	private static void setSpriteRect(TerrainWaterUniformBuffer.UniformWriter writer, String name, TextureAtlasSprite sprite, TextureAtlas atlas) {
		if (sprite == null || atlas == null || sprite == atlas.missingSprite()) {
			setVec4(writer, name, -2.0F, -2.0F, -1.0F, -1.0F);
			return;
		}
		setVec4(writer, name, sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1());
	}

	/**
	 * Binds the water shader's extra samplers on a Vulkan render pass. Textures that are missing, or not
	 * sampled in the current capture mode, are replaced by the block atlas.
	 *
	 * @return false if there is no render pass or the block atlas is not available yet
	 */
	public static boolean bindVulkanTerrainTextures(RenderPass renderPass, TerrainCaptureState.Mode captureMode) {
		// Nothing can be bound without a pass to bind on.
		if (renderPass == null) {
			return false;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.getTextureManager() == null) {
			return false;
		}
		// The block atlas view must exist because it fills every slot that has no texture of its
		// own.
		AbstractTexture blockAtlas = minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
		GpuTextureView fallback = blockAtlas == null ? null : blockAtlas.getTextureView();
		if (fallback == null) {
			return false;
		}
		// A null capture mode is treated as a normal pass, as in populateTerrainUniforms.
		TerrainCaptureState.Mode mode = captureMode == null ? TerrainCaptureState.Mode.NONE : captureMode;
		RenderTarget reflectionTarget = WaterReflectionRenderer.getTarget();
		RenderTarget wakeTarget = WaterReflectionRenderer.getWakeTarget();
		// Reflection, wake and depth views are taken only in a normal pass, so in capture passes
		// the atlas fills their slots.
		GpuTextureView reflection = mode == TerrainCaptureState.Mode.NONE && reflectionTarget != null
				? reflectionTarget.getColorTextureView()
				: null;
		GpuTextureView wake = mode == TerrainCaptureState.Mode.NONE && wakeTarget != null
				? wakeTarget.getColorTextureView()
				: null;
		GpuTextureView opaqueDepth = mode == TerrainCaptureState.Mode.NONE && wakeTarget != null
				? wakeTarget.getDepthTextureView()
				: null;
		// The cloud texture is bound whatever the clouds setting; the setting is carried by the
		// availability uniform that populateTerrainUniforms writes.
		AbstractTexture cloudTexture = minecraft.getTextureManager().getTexture(CLOUD_TEXTURE);
		GpuTextureView cloud = cloudTexture == null ? null : cloudTexture.getTextureView();
		// Nearest filtering, clamped to edge, as the OpenGL path sets up.
		GpuSampler nearestClamp = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
		// Every sampler is bound, with the block atlas standing in for missing textures.
		renderPass.bindTexture("u_ShineWaterOpaqueDepthTex", opaqueDepth == null ? fallback : opaqueDepth, nearestClamp);
		renderPass.bindTexture("u_ShineCloudTex", cloud == null ? fallback : cloud, nearestClamp);
		renderPass.bindTexture("u_ShineWaterReflectionTex", reflection == null ? fallback : reflection, nearestClamp);
		renderPass.bindTexture("u_ShineWaterWakeTex", wake == null ? fallback : wake, nearestClamp);
		return true;
	}

	/**
	 * Binds the four extra textures for an OpenGL program, saving each unit's previous texture,
	 * sampler and, for depth and cloud, the texture parameters it changes, so
	 * restoreSodiumTextures can put them back.
	 */
	private static void bindTextures(
			int programId,
			int opaqueDepthTexture,
			boolean opaqueDepthValid,
			int cloudTexture,
			int reflectionTexture,
			int wakeTexture
	) {
		if (!ShineRenderBackend.canUseRawOpenGl()) {
			return;
		}
		int opaqueDepthUniform = GL20.glGetUniformLocation(programId, "u_ShineWaterOpaqueDepthTex");
		int cloudUniform = GL20.glGetUniformLocation(programId, "u_ShineCloudTex");
		int reflectionUniform = GL20.glGetUniformLocation(programId, "u_ShineWaterReflectionTex");
		int wakeUniform = GL20.glGetUniformLocation(programId, "u_ShineWaterWakeTex");
		// The depth sampler is optional, but if any of the other three is missing nothing is bound
		// and texturesBound stays false, so no restore is owed.
		if (cloudUniform < 0 || reflectionUniform < 0 || wakeUniform < 0) {
			return;
		}
		// Saved before any unit switch so the caller's active unit can be put back at the end.
		previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		if (opaqueDepthValid && opaqueDepthTexture > 0 && opaqueDepthUniform >= 0) {
			GL13.glActiveTexture(OPAQUE_DEPTH_TEXTURE_UNIT);
			// The old binding and sampler are read before binding; the parameters are read after
			// binding because they belong to the depth texture itself.
			previousOpaqueDepthTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
			previousOpaqueDepthSampler = GL30.glGetIntegeri(GL33C.GL_SAMPLER_BINDING, OPAQUE_DEPTH_TEXTURE_UNIT_INDEX);
			boundOpaqueDepthTexture = opaqueDepthTexture;
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, boundOpaqueDepthTexture);
			previousOpaqueDepthBaseLevel = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL);
			previousOpaqueDepthMaxLevel = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL);
			previousOpaqueDepthWrapS = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S);
			previousOpaqueDepthWrapT = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T);
			previousOpaqueDepthMinFilter = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER);
			previousOpaqueDepthMagFilter = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER);
			previousOpaqueDepthCompareMode = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE);
			previousOpaqueDepthCompareFunc = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_FUNC);
			// One mip level, clamped edges and nearest filtering, with compare mode off so
			// sampling returns stored depth values rather than comparison results.
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_FUNC, GL11.GL_LEQUAL);
			// A bound sampler object would override the texture's own parameters, so the unit's
			// sampler is cleared.
			GL33C.glBindSampler(OPAQUE_DEPTH_TEXTURE_UNIT_INDEX, 0);
			// The sampler uniform takes the plain unit index, not the GL_TEXTUREn enum.
			GL20.glUniform1i(opaqueDepthUniform, OPAQUE_DEPTH_TEXTURE_UNIT_INDEX);
			opaqueDepthTextureBound = true;
		}
		GL13.glActiveTexture(CLOUD_TEXTURE_UNIT);
		previousCloudTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		previousCloudSampler = GL30.glGetIntegeri(GL33C.GL_SAMPLER_BINDING, CLOUD_TEXTURE_UNIT_INDEX);
		// Negative ids are clamped to 0; parameters are saved only for a real texture, since
		// texture 0 has none to restore.
		boundCloudTexture = Math.max(cloudTexture, 0);
		if (boundCloudTexture > 0) {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, boundCloudTexture);
			previousCloudBaseLevel = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL);
			previousCloudMaxLevel = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL);
			previousCloudWrapS = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S);
			previousCloudWrapT = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T);
			previousCloudMinFilter = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER);
			previousCloudMagFilter = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER);
		}
		// A cloud id of 0 binds nothing, leaving unit 7 empty while its uniform still points
		// there.
		bindNearestClampTexture(Math.max(cloudTexture, 0));
		GL20.glUniform1i(cloudUniform, CLOUD_TEXTURE_UNIT_INDEX);
		GL13.glActiveTexture(REFLECTION_TEXTURE_UNIT);
		previousReflectionTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		previousReflectionSampler = GL30.glGetIntegeri(GL33C.GL_SAMPLER_BINDING, REFLECTION_TEXTURE_UNIT_INDEX);
		bindNearestClampTexture(reflectionTexture);
		GL20.glUniform1i(reflectionUniform, REFLECTION_TEXTURE_UNIT_INDEX);
		GL13.glActiveTexture(WAKE_TEXTURE_UNIT);
		previousWakeTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		previousWakeSampler = GL30.glGetIntegeri(GL33C.GL_SAMPLER_BINDING, WAKE_TEXTURE_UNIT_INDEX);
		bindNearestClampTexture(Math.max(wakeTexture, 0));
		GL20.glUniform1i(wakeUniform, WAKE_TEXTURE_UNIT_INDEX);
		// The caller's active unit is put back; texturesBound tells restoreSodiumTextures that
		// saved state is waiting.
		GL13.glActiveTexture(previousActiveTexture);
		texturesBound = true;
	}

	/**
	 * Works on whichever unit is currently active: binds the texture, sets single-level nearest
	 * clamped sampling when the id is real, and always clears the unit's sampler.
	 */
	private static void bindNearestClampTexture(int textureId) {
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
		if (textureId > 0) {
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		}
		// The unit index is the active enum minus GL_TEXTURE0, so an active GL_TEXTURE8 clears
		// sampler slot 8.
		GL33C.glBindSampler(GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE) - GL13.GL_TEXTURE0, 0);
	}

	/**
	 * Returns the GL name of the target's colour texture, or 0 when raw OpenGL is unavailable, the
	 * target is null or the texture is not a GlTexture; callers treat 0 or less as missing.
	 */
	private static int textureId(RenderTarget target) {
		if (!ShineRenderBackend.canUseRawOpenGl() || target == null || !(target.getColorTexture() instanceof GlTexture texture)) {
			return 0;
		}
		return texture.glId();
	}

	/**
	 * Same as textureId, for the target's depth attachment.
	 */
	private static int depthTextureId(RenderTarget target) {
		if (!ShineRenderBackend.canUseRawOpenGl() || target == null || !(target.getDepthTexture() instanceof GlTexture texture)) {
			return 0;
		}
		return texture.glId();
	}

	/**
	 * Same lookup for a managed texture such as the cloud image.
	 */
	private static int textureId(AbstractTexture source) {
		if (!ShineRenderBackend.canUseRawOpenGl() || source == null || !(source.getTexture() instanceof GlTexture texture)) {
			return 0;
		}
		return texture.glId();
	}

	/**
	 * These codes are what u_ShineTerrainCaptureMode carries; the switch covers the three modes.
	 */
	private static int captureModeCode(TerrainCaptureState.Mode mode) {
		return switch (mode) {
			case NONE -> 0;
			case SKY_LIGHT -> 1;
			case WATER_REFLECTION -> 2;
		};
	}

	/**
	 * Writer-based setters just forward, except setMatrix, which replaces a null matrix with a new
	 * identity Matrix4f.
	 */
	private static void setInt(TerrainWaterUniformBuffer.UniformWriter writer, String name, int value) {
		writer.setInt(name, value);
	}

	private static void setFloat(TerrainWaterUniformBuffer.UniformWriter writer, String name, float value) {
		writer.setFloat(name, value);
	}

	private static void setVec2(TerrainWaterUniformBuffer.UniformWriter writer, String name, float x, float y) {
		writer.setVec2(name, x, y);
	}

	private static void setVec3(TerrainWaterUniformBuffer.UniformWriter writer, String name, float x, float y, float z) {
		writer.setVec3(name, x, y, z);
	}

	private static void setVec4(TerrainWaterUniformBuffer.UniformWriter writer, String name, float x, float y, float z, float w) {
		writer.setVec4(name, x, y, z, w);
	}

	private static void setMatrix(TerrainWaterUniformBuffer.UniformWriter writer, String name, Matrix4f matrix) {
		writer.setMatrix(name, matrix == null ? new Matrix4f() : matrix);
	}

	/**
	 * Program-based setters look up the location on every call and skip the write when it is -1,
	 * which GL returns for names that are not active uniforms of the program.
	 */
	private static void setInt(int programId, String name, int value) {
		int location = GL20.glGetUniformLocation(programId, name);
		if (location >= 0) {
			GL20.glUniform1i(location, value);
		}
	}

	private static void setFloat(int programId, String name, float value) {
		int location = GL20.glGetUniformLocation(programId, name);
		if (location >= 0) {
			GL20.glUniform1f(location, value);
		}
	}

	private static void setVec3(int programId, String name, float x, float y, float z) {
		int location = GL20.glGetUniformLocation(programId, name);
		if (location >= 0) {
			GL20.glUniform3f(location, x, y, z);
		}
	}

	private static void setVec2(int programId, String name, float x, float y) {
		int location = GL20.glGetUniformLocation(programId, name);
		if (location >= 0) {
			GL20.glUniform2f(location, x, y);
		}
	}

	private static void setVec4(int programId, String name, float x, float y, float z, float w) {
		int location = GL20.glGetUniformLocation(programId, name);
		if (location >= 0) {
			GL20.glUniform4f(location, x, y, z, w);
		}
	}

	/**
	 * JOML writes the matrix column-major into the array, matching transpose false; a null matrix
	 * uploads the identity.
	 */
	private static void setMatrix(int programId, String name, Matrix4f matrix) {
		int location = GL20.glGetUniformLocation(programId, name);
		if (location >= 0) {
			GL20.glUniformMatrix4fv(location, false, matrix == null ? new Matrix4f().get(new float[16]) : matrix.get(new float[16]));
		}
	}

	/**
	 * Adapts a program id to the writer interface, so populateTerrainUniforms can write straight
	 * into an OpenGL program through the setters above.
	 */
	private record OpenGlUniformWriter(int programId) implements TerrainWaterUniformBuffer.UniformWriter {
		@Override
		public void setInt(String name, int value) {
			WaterReflectionShaderBridge.setInt(this.programId, name, value);
		}

		@Override
		public void setFloat(String name, float value) {
			WaterReflectionShaderBridge.setFloat(this.programId, name, value);
		}

		@Override
		public void setVec2(String name, float x, float y) {
			WaterReflectionShaderBridge.setVec2(this.programId, name, x, y);
		}

		@Override
		public void setVec3(String name, float x, float y, float z) {
			WaterReflectionShaderBridge.setVec3(this.programId, name, x, y, z);
		}

		@Override
		public void setVec4(String name, float x, float y, float z, float w) {
			WaterReflectionShaderBridge.setVec4(this.programId, name, x, y, z, w);
		}

		@Override
		public void setMatrix(String name, Matrix4f matrix) {
			WaterReflectionShaderBridge.setMatrix(this.programId, name, matrix);
		}
	}
}

package com.quavolin.client.experimental.render;

import com.quavolin.BloomMod;
import com.quavolin.client.render.BloomSourceRenderer;
import com.quavolin.client.render.PostPassExecutionGate;
import com.quavolin.client.render.PostProcessingSupport;
import com.quavolin.mixin.client.accessor.PostChainAccessor;
import com.quavolin.mixin.client.accessor.PostPassAccessor;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.resource.ResourceHandle;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostChainConfig;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.resources.Identifier;
import org.joml.Vector4f;

public final class ExperimentalPostProcessor {
    private static final Identifier RUNTIME_CHAIN_ID = Identifier.fromNamespaceAndPath(
            "shine",
            "runtime_experimental");
    private static PostChain prewarmedAfterimageChain;
    private static final Projection ORTHO_PROJECTION = new Projection();
    private static ProjectionMatrixBuffer projectionBuffer;
    private static PostTopology runtimeTopology;
    private static PostTopology prewarmedAfterimageTopology;
    private static boolean warnedAfterimagePrewarmFailure;
    private static int psychedelicAfterimageCaptureMask;
    private static boolean warnedAfterimageCopyFailure;

    /**
     * This is a RuntimeException, so prewarm's catch handles it too. It lets loadRuntimeChain tell
     * its own failures apart and avoid wrapping them twice.
     */
    private static final class PipelineValidationException extends RuntimeException {
        private PipelineValidationException(String message) {
            super(message);
        }

        private PipelineValidationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static void processChain(PostChain chain, RenderTarget mainTarget, PostTopology topology, boolean renderPaletteSample) {
        FrameGraphBuilder frameGraphBuilder = new FrameGraphBuilder();
        ResourceHandle<RenderTarget> mainHandle = frameGraphBuilder.importExternal("main", mainTarget);
        ResourceHandle<RenderTarget> skyLightHandle = null;
        ResourceHandle<RenderTarget> farSkyLightHandle = null;
        ResourceHandle<RenderTarget> terrainDepthHandle = null;
        ResourceHandle<RenderTarget> opaqueColorHandle = null;
        if (topology.skyVolumetric()) {
            // A missing renderer target falls back to the main target, so the chain still gets a
            // handle for every external id.
            RenderTarget skyLightTarget = fallbackTarget(SkyLightOcclusionRenderer.getTarget(), mainTarget);
            RenderTarget farSkyLightTarget = fallbackTarget(SkyLightOcclusionRenderer.getFarTarget(), mainTarget);
            RenderTarget terrainDepthTarget = fallbackTarget(BloomSourceRenderer.getTerrainDepthTarget(), mainTarget);
            RenderTarget opaqueColorTarget = fallbackTarget(BloomSourceRenderer.getOpaqueColorTarget(), mainTarget);
            skyLightHandle = importTarget(frameGraphBuilder, mainHandle, mainTarget, skyLightTarget, "sky light occlusion");
            farSkyLightHandle = importTarget(frameGraphBuilder, mainHandle, mainTarget, farSkyLightTarget, "far sky light occlusion");
            terrainDepthHandle = importTarget(frameGraphBuilder, mainHandle, mainTarget, terrainDepthTarget, "terrain depth");
            opaqueColorHandle = importTarget(frameGraphBuilder, mainHandle, mainTarget, opaqueColorTarget, "opaque color");
        }
        ExperimentalTargetBundle targetBundle = new ExperimentalTargetBundle(
                mainHandle, skyLightHandle, farSkyLightHandle, terrainDepthHandle, opaqueColorHandle);
        // On frames that do not resample the adaptive palette, its sample pass is skipped.
        PostPass deferredPaletteSample = null;
        if (topology.adaptivePalette() && !renderPaletteSample) {
            List<PostPass> passes = ((PostChainAccessor) chain).bloom$getPasses();
            // This index must match the palette sample pass's position in the built config: 10
            // when the sky-volumetric passes come first, 0 otherwise. Adding or reordering passes
            // means moving it.
            int paletteSampleIndex = topology.skyVolumetric() ? 10 : 0;
            if (paletteSampleIndex >= 0 && paletteSampleIndex < passes.size()) {
                deferredPaletteSample = passes.get(paletteSampleIndex);
            }
        }
        if (deferredPaletteSample != null) {
            PostPassExecutionGate.beginSkipping(deferredPaletteSample);
        }
        // The finally block ends the skip even if addToFrame throws. Otherwise the pass would stay
        // gated off on later frames.
        try {
            chain.addToFrame(frameGraphBuilder, mainTarget.width, mainTarget.height, targetBundle);
        } finally {
            if (deferredPaletteSample != null) {
                PostPassExecutionGate.endSkipping(deferredPaletteSample);
            }
        }
        // This runs before the frame graph executes, so the history slots get the main target as
        // it stands before this chain's passes write to it.
        capturePsychedelicAfterimages(chain, mainTarget, topology);
        frameGraphBuilder.execute(PostProcessingSupport.frameAllocator());
    }

    private static RenderTarget fallbackTarget(RenderTarget target, RenderTarget fallback) {
        return target == null ? fallback : target;
    }

    private static ResourceHandle<RenderTarget> importTarget(FrameGraphBuilder builder,
            ResourceHandle<RenderTarget> mainHandle, RenderTarget mainTarget, RenderTarget target, String name) {
        // The identity check reuses the main handle, so the same target is never imported twice
        // under two names.
        return target == mainTarget ? mainHandle : builder.importExternal(name, target);
    }

    private static void capturePsychedelicAfterimages(PostChain chain, RenderTarget mainTarget, PostTopology topology) {
        int captureMask = psychedelicAfterimageCaptureMask;
        // The mask is read and cleared before any early return, so a capture request is used up by
        // this frame even when nothing gets copied.
        psychedelicAfterimageCaptureMask = 0;
        if (!topology.afterimage() || captureMask == 0 || mainTarget.getColorTexture() == null) {
            return;
        }
        Map<Identifier, RenderTarget> persistentTargets = ((PostChainAccessor) chain).bloom$getPersistentTargets();
        try {
            CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();
            // Each set bit of the capture mask selects one history slot to copy the frame into.
            for (int i = 0; i < topology.afterimageSlots(); i++) {
                if ((captureMask & (1 << i)) == 0) {
                    continue;
                }
                RenderTarget destination = persistentTargets.get(PSYCHEDELIC_AFTERIMAGE_HISTORY_TARGET_IDS[i]);
                if (destination == null || destination.getColorTexture() == null) {
                    continue;
                }
                // The copy extent is clamped to the smaller of the two sizes. For example, a
                // 1920x1080 frame and a 1280x720 slot copy only the 1280x720 corner.
                commandEncoder.copyTextureToTexture(
                        mainTarget.getColorTexture(),
                        destination.getColorTexture(),
                        0,
                        0, 0, 0, 0,
                        Math.min(mainTarget.width, destination.width),
                        Math.min(mainTarget.height, destination.height)
                );
            }
            // Success resets the flag, so the warning is logged once per run of failures rather
            // than once per session.
            warnedAfterimageCopyFailure = false;
        } catch (RuntimeException exception) {
            if (!warnedAfterimageCopyFailure) {
                BloomMod.LOGGER.warn("Shine could not capture a psychedelic afterimage frame.", exception);
                warnedAfterimageCopyFailure = true;
            }
        }
    }

    private static void prewarmAfterimageChain(int width, int height, PostTopology topology) {
        // No prewarm is kept when the topology has no afterimages or is the one the runtime chain
        // already uses.
        if (!topology.afterimage() || topology.equals(runtimeTopology)) {
            closePrewarmedAfterimageChain();
            return;
        }
        if (prewarmedAfterimageChain != null && topology.equals(prewarmedAfterimageTopology)) {
            return;
        }
        closePrewarmedAfterimageChain();
        PostChain chain = null;
        try {
            chain = loadRuntimeChain(Minecraft.getInstance(), width, height, topology);
            allocateAfterimagePersistentTargets(chain, width, height, topology.afterimageSlots());
            prewarmedAfterimageChain = chain;
            prewarmedAfterimageTopology = topology;
            warnedAfterimagePrewarmFailure = false;
        } catch (ShaderManager.CompilationException | RuntimeException exception) {
            // A partly built chain is closed here. The prewarmed fields stay empty because they
            // were cleared before loading.
            if (chain != null) {
                chain.close();
            }
            if (!warnedAfterimagePrewarmFailure) {
                BloomMod.LOGGER.warn("Shine could not prewarm the psychedelic afterimage post chain.", exception);
                warnedAfterimagePrewarmFailure = true;
            }
        }
    }

    private static void allocateAfterimagePersistentTargets(PostChain chain, int width, int height, int slots) {
        Map<Identifier, RenderTarget> persistentTargets = ((PostChainAccessor) chain).bloom$getPersistentTargets();
        RenderTargetDescriptor descriptor = new RenderTargetDescriptor(width, height, true, new Vector4f(), GpuFormat.RGBA8_UNORM);
        for (int i = 0; i < slots; i++) {
            Identifier id = PSYCHEDELIC_AFTERIMAGE_HISTORY_TARGET_IDS[i];
            // Slots the chain already holds are kept, and only missing ones are allocated.
            if (persistentTargets.containsKey(id)) {
                continue;
            }
            RenderTarget target = descriptor.allocate();
            try {
                descriptor.prepare(target);
                persistentTargets.put(id, target);
            } catch (RuntimeException exception) {
                descriptor.free(target);
                throw exception;
            }
        }
    }

    private static PostChain loadRuntimeChain(Minecraft minecraft, int width, int height, PostTopology topology)
            throws ShaderManager.CompilationException {
        // The shared projection is set to this size before the load that uses it.
        ORTHO_PROJECTION.setupOrtho(0.1F, 1000.0F, width, height, false);
        PostChain chain = PostChain.load(
                buildRuntimeConfig(width, height, topology),
                minecraft.getTextureManager(),
                externalTargets(topology),
                RUNTIME_CHAIN_ID.withSuffix("_" + width + "x" + height + topology.idSuffix()),
                ORTHO_PROJECTION,
                projectionBuffer()
        );
        try {
            validateRuntimePipelines(chain);
        } catch (RuntimeException exception) {
            chain.close();
            if (exception instanceof PipelineValidationException validationException) {
                throw validationException;
            }
            throw new PipelineValidationException("Shine could not precompile its experimental post pipelines", exception);
        }
        return chain;
    }

    private static void validateRuntimePipelines(PostChain chain) {
        for (PostPass pass : ((PostChainAccessor) chain).bloom$getPasses()) {
            // The first pass whose pipeline fails to precompile stops loading, and its name goes
            // into the message.
            if (!RenderSystem.getDevice().precompilePipeline(((PostPassAccessor) pass).bloom$getPipeline()).isValid()) {
                throw new PipelineValidationException("Invalid experimental post pipeline: " + ((PostPassAccessor) pass).bloom$getName());
            }
        }
    }

    private static Set<Identifier> externalTargets(PostTopology topology) {
        // This set must match the handles passed in the target bundle. Without sky volumetrics,
        // only main is external.
        if (!topology.skyVolumetric()) {
            return Set.of(LevelTargetBundle.MAIN_TARGET_ID);
        }
        return Set.of(
                LevelTargetBundle.MAIN_TARGET_ID,
                SkyLightOcclusionRenderer.SHADOW_TARGET_ID,
                SkyLightOcclusionRenderer.FAR_SHADOW_TARGET_ID,
                BloomSourceRenderer.TERRAIN_DEPTH_TARGET_ID,
                BloomSourceRenderer.OPAQUE_COLOR_TARGET_ID
        );
    }

    private static PostChainConfig.InternalTarget persistentTarget(int width, int height) {
        return new PostChainConfig.InternalTarget(Optional.of(width), Optional.of(height), true, 0);
    }

    private static PostChainConfig.InternalTarget transientTarget(int width, int height) {
        return new PostChainConfig.InternalTarget(Optional.of(width), Optional.of(height), false, 0);
    }
}

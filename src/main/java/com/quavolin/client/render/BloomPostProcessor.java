package com.quavolin.client.render;

import com.quavolin.BloomMod;
import com.quavolin.api.ShineCompatibilityApi;
import com.quavolin.api.ShineSystem;
import com.quavolin.client.ShineMasterToggle;
import com.quavolin.client.config.BloomConfig;
import com.quavolin.client.diagnostics.ShineFpsDiagnostics;
import com.quavolin.mixin.client.accessor.PostChainAccessor;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostChainConfig;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.UniformValue;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;

/**
 * The bloom pass, and the entry point of the bloom settings into the renderers. Saving the bloom
 * settings calls {@link #onConfigSaved()}; everything derived from them (the per-block,
 * entity-texture and particle source strengths in BloomSelection) compares
 * {@link #configGeneration()} and is recomputed after a save.
 *
 * <p>Each frame {@link #renderIfEnabled} runs a post chain built in code on the main target: a
 * bright pass at half size (threshold with soft knee, sources clamped to the highlight clamp and
 * cut beyond the bloom distance), {@code blurPassCount} blur passes that together spread the glow
 * over the radius, and a composite that adds the glow by strength. The tiny and broad radii belong
 * to sources with those radius profiles; the profile rides only in the terrain vertex data, which
 * no target carries into a post pass, so this pass blurs every source at the normal radius.
 *
 * <p>Source strengths already baked into chunk meshes change only when the chunks are rebuilt;
 * callers that change per-block strengths request that rebuild themselves.
 */
public final class BloomPostProcessor {
    private static final Identifier BRIGHT_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/bloom_bright");
    private static final Identifier BLUR_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/bloom_blur");
    private static final Identifier COMPOSITE_SHADER_ID = Identifier.fromNamespaceAndPath("shine", "post/bloom_composite");
    private static final Identifier BLIT_SHADER_ID = Identifier.withDefaultNamespace("post/blit");
    private static final Identifier SCREEN_QUAD_SHADER_ID = Identifier.withDefaultNamespace("core/screenquad");
    private static final Identifier RUNTIME_CHAIN_ID = Identifier.fromNamespaceAndPath("shine", "runtime_bloom");
    /** The blur passes read one and write the other, in turn. */
    private static final Identifier[] BLUR_TARGET_IDS = {
        Identifier.fromNamespaceAndPath("shine", "bloom_a"),
        Identifier.fromNamespaceAndPath("shine", "bloom_b")
    };
    private static final Identifier SWAP_TARGET_ID = Identifier.fromNamespaceAndPath("shine", "bloom_swap");
    private static final float NEAR_PLANE = 0.05F;
    private static final float DEFAULT_FAR_PLANE = 1024.0F;
    private static final Projection ORTHO_PROJECTION = new Projection();

    private static volatile long configGeneration;
    /** The chain in use (null while bloom is off); the tests read its passes. */
    static PostChain runtimeChain;
    private static int runtimeChainWidth = -1;
    private static int runtimeChainHeight = -1;
    private static int runtimeChainBlurPasses = -1;
    private static ProjectionMatrixBuffer projectionBuffer;
    private static boolean warnedChainLoadFailure;

    private BloomPostProcessor() {
    }

    /**
     * Called after BloomConfig was set and saved, including preset applies and diagnostics A/B
     * switches.
     */
    public static void onConfigSaved() {
        synchronized (BloomPostProcessor.class) {
            configGeneration++;
        }
    }

    /**
     * Bumped by every {@link #onConfigSaved()}; cached bloom lookups compare it to drop values
     * computed from older settings.
     */
    public static long configGeneration() {
        return configGeneration;
    }

    /**
     * Per-frame hook at the end of the main level pass, before Shine's other post passes. Bloom off,
     * Shine off or a compatibility block release the chain; the FPS diagnostics' "no bloom post"
     * legs only skip the frame.
     */
    public static void renderIfEnabled(LevelRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        BloomConfig.Data config = BloomConfig.get();
        if (!ShineMasterToggle.enabled() || !config.enabled || minecraft.level == null
                || ShineCompatibilityApi.firstBlockReason(ShineSystem.BLOOM).isPresent()) {
            closeRuntimeChain();
            return;
        }
        RenderTarget mainTarget = minecraft.gameRenderer.mainRenderTarget();
        if (ShineFpsDiagnostics.skipBloomPostForArchitecture()
                || mainTarget == null || mainTarget.width <= 0 || mainTarget.height <= 0) {
            return;
        }
        PostChain chain = ensureRuntimeChain(minecraft, mainTarget.width, mainTarget.height, config.blurPassCount);
        if (chain == null) {
            return;
        }
        // A missing camera state, NaN or a plane not beyond the near one falls back to the default.
        float farPlane = context != null && context.levelState().cameraRenderState != null
            ? context.levelState().cameraRenderState.depthFar : DEFAULT_FAR_PLANE;
        if (!(farPlane > NEAR_PLANE)) {
            farPlane = DEFAULT_FAR_PLANE;
        }
        try (PostProcessingSupport.UniformUploadBatch ignored = PostProcessingSupport.beginUniformUploads()) {
            applyUniforms(chain, config, mainTarget.width, mainTarget.height, farPlane);
        }
        ShineFpsDiagnostics.recordActiveRenderTargets("Bloom post", 3);
        FrameGraphBuilder frameGraphBuilder = new FrameGraphBuilder();
        LevelTargetBundle targets = new LevelTargetBundle();
        targets.main = frameGraphBuilder.importExternal("main", mainTarget);
        chain.addToFrame(frameGraphBuilder, mainTarget.width, mainTarget.height, targets);
        frameGraphBuilder.execute(PostProcessingSupport.frameAllocator());
    }

    /** Pass order: bright (0), blurPasses blurs (1..n), composite (n + 1), blit back to main. */
    private static void applyUniforms(PostChain chain, BloomConfig.Data config, int width, int height, float farPlane) {
        List<PostPass> passes = ((PostChainAccessor) chain).bloom$getPasses();
        int blurPasses = passes.size() - 3;
        PostProcessingSupport.writeUniform(passes.get(0), "BloomBright", 0L, builder -> builder
            .putFloat((float) config.threshold)
            .putFloat((float) config.softKnee)
            .putFloat((float) config.highlightClamp)
            .putFloat((float) config.bloomDistance)
            .putFloat(NEAR_PLANE)
            .putFloat(farPlane));
        // Radius 100 spreads the glow over 2% of the screen height. Blur pass k steps k times a
        // unit chosen so that the steps of all passes add up, root-sum-square, to that spread:
        // with 2 passes and a 100 px spread, 45 and 89 px.
        double radiusPixels = config.radius * height / 5000.0D;
        double unit = radiusPixels / Math.sqrt(blurPasses * (blurPasses + 1) * (2.0D * blurPasses + 1) / 6.0D);
        for (int pass = 1; pass <= blurPasses; pass++) {
            float step = (float) (unit * pass);
            PostProcessingSupport.writeUniform(passes.get(pass), "BloomBlur", 0L,
                builder -> builder.putVec2(step / width, step / height));
        }
        PostProcessingSupport.writeUniform(passes.get(blurPasses + 1), "BloomComposite", 0L,
            builder -> builder.putFloat((float) config.strength));
    }

    private static PostChain ensureRuntimeChain(Minecraft minecraft, int width, int height, int blurPasses) {
        if (runtimeChain != null && width == runtimeChainWidth && height == runtimeChainHeight && blurPasses == runtimeChainBlurPasses) {
            return runtimeChain;
        }
        closeRuntimeChain();
        ORTHO_PROJECTION.setupOrtho(0.1F, 1000.0F, width, height, false);
        if (projectionBuffer == null) {
            projectionBuffer = new ProjectionMatrixBuffer("shine_bloom_post");
        }
        try {
            runtimeChain = PostChain.load(buildRuntimeConfig(width, height, blurPasses), minecraft.getTextureManager(),
                Set.of(LevelTargetBundle.MAIN_TARGET_ID), RUNTIME_CHAIN_ID.withSuffix("_" + width + "x" + height + "_" + blurPasses),
                ORTHO_PROJECTION, projectionBuffer);
        } catch (ShaderManager.CompilationException exception) {
            if (!warnedChainLoadFailure) {
                BloomMod.LOGGER.warn("Shine bloom post chain could not be built.", exception);
                warnedChainLoadFailure = true;
            }
            return null;
        }
        runtimeChainWidth = width;
        runtimeChainHeight = height;
        runtimeChainBlurPasses = blurPasses;
        warnedChainLoadFailure = false;
        return runtimeChain;
    }

    private static PostChainConfig buildRuntimeConfig(int width, int height, int blurPasses) {
        // The glow is built at half size; the composite's bilinear read scales it back up.
        Optional<Integer> halfWidth = Optional.of(Math.max(1, width / 2));
        Optional<Integer> halfHeight = Optional.of(Math.max(1, height / 2));
        Map<Identifier, PostChainConfig.InternalTarget> targets = new LinkedHashMap<>();
        for (Identifier id : BLUR_TARGET_IDS) {
            targets.put(id, new PostChainConfig.InternalTarget(halfWidth, halfHeight, false, 0));
        }
        targets.put(SWAP_TARGET_ID, new PostChainConfig.InternalTarget(Optional.of(width), Optional.of(height), false, 0));
        UniformValue zero = new UniformValue.FloatUniform(0.0F);
        List<PostChainConfig.Pass> passes = new ArrayList<>();
        passes.add(new PostChainConfig.Pass(SCREEN_QUAD_SHADER_ID, BRIGHT_SHADER_ID,
            List.of(new PostChainConfig.TargetInput("Main", LevelTargetBundle.MAIN_TARGET_ID, false, true),
                new PostChainConfig.TargetInput("MainDepth", LevelTargetBundle.MAIN_TARGET_ID, true, false)),
            BLUR_TARGET_IDS[0], Map.of("BloomBright", List.of(zero, zero, zero, zero, zero, zero))));
        for (int pass = 0; pass < blurPasses; pass++) {
            passes.add(new PostChainConfig.Pass(SCREEN_QUAD_SHADER_ID, BLUR_SHADER_ID,
                List.of(new PostChainConfig.TargetInput("In", BLUR_TARGET_IDS[pass % 2], false, true)),
                BLUR_TARGET_IDS[(pass + 1) % 2], Map.of("BloomBlur", List.of(zero, zero))));
        }
        // The composite reads main, so it writes the swap target, which the blit copies back.
        passes.add(new PostChainConfig.Pass(SCREEN_QUAD_SHADER_ID, COMPOSITE_SHADER_ID,
            List.of(new PostChainConfig.TargetInput("Main", LevelTargetBundle.MAIN_TARGET_ID, false, false),
                new PostChainConfig.TargetInput("Bloom", BLUR_TARGET_IDS[blurPasses % 2], false, true)),
            SWAP_TARGET_ID, Map.of("BloomComposite", List.of(zero))));
        passes.add(new PostChainConfig.Pass(SCREEN_QUAD_SHADER_ID, BLIT_SHADER_ID,
            List.of(new PostChainConfig.TargetInput("In", SWAP_TARGET_ID, false, false)),
            LevelTargetBundle.MAIN_TARGET_ID, Map.of("BlitConfig", List.of(new UniformValue.Vec4Uniform(new Vector4f(1.0F, 1.0F, 1.0F, 1.0F))))));
        return new PostChainConfig(targets, passes);
    }

    private static void closeRuntimeChain() {
        if (runtimeChain != null) {
            runtimeChain.close();
            runtimeChain = null;
        }
    }
}

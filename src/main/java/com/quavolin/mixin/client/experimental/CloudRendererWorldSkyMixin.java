/*
 * Draws up to two extra cloud layers (1 and 2) next to the main layer 0 by calling
 * `CloudRenderer.render` again from inside the main layer's own `render` call. The HEAD hook sorts
 * the enabled layers farthest-first by vertical distance from the camera and draws layers farther
 * than the main one before its body runs; the RETURN hook draws the nearer ones afterwards. Before
 * each nested call, the renderer's shadowed mesh-cache fields and `ubo` are swapped for that
 * layer's `ShineCloudMeshState` and uniform buffer, then swapped back. `shine$renderingCloudLayer`
 * records which layer is running, so the layer-ordering work runs only in the layer-0 call and
 * nested calls never recurse. Other hooks pass color, height, camera, cell size and offset through
 * the controller, time each layer, invalidate every layer's mesh and free the extra buffers on
 * close.
 */
package com.quavolin.mixin.client.experimental;

import com.quavolin.client.diagnostics.ShineFpsDiagnostics;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.experimental.render.ShineCloudController;
import com.quavolin.client.experimental.render.ShineCloudMeshState;
import com.quavolin.client.experimental.weather.LightningSkyFlashController;

import java.nio.ByteBuffer;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Renders up to two additional cloud layers around the vanilla layer, each with its own
 * mesh state and uniform buffer, ordered far-to-near from the camera.
 */
@Mixin(CloudRenderer.class)
public abstract class CloudRendererWorldSkyMixin {
    @Shadow @Final @Mutable private MappableRingBuffer ubo;
    /**
     * This field and the shadows below it hold one mesh cache. They are saved into and loaded from
     * a per-layer `ShineCloudMeshState` whenever the rendering layer changes.
     */
    @Shadow private boolean needsRebuild;
    @Shadow private int prevCellX, prevCellZ;
    @Shadow private CloudRenderer.RelativeCameraPos prevRelativeCameraPos;
    @Shadow private CloudStatus prevCloudStatus;
    @Shadow private int quadCount;
    @Shadow private MappableRingBuffer utb;

    @Unique private ShineCloudController shine$clouds;
    /**
     * Layer whose `render` call is currently running: 0 for the main call, 1 or 2 inside a nested
     * call. The HEAD and RETURN hooks branch on it.
     */
    @Unique private int shine$renderingCloudLayer = 0;
    /**
     * Slot of `shine$cloudMeshStates` that the live shadowed fields currently belong to, kept in
     * 0..2.
     */
    @Unique private int shine$activeMeshLayer = 0;
    @Unique private ShineCloudMeshState[] shine$cloudMeshStates;
    /**
     * Slot 0 is the renderer's own `ubo`, so switching back to layer 0 restores the original
     * buffer.
     */
    @Unique private MappableRingBuffer[] shine$cloudUniformBuffers;
    /**
     * A value of 0 means no CPU timing is open for that layer.
     */
    @Unique private long[] shine$cloudCpuStarts;
    @Unique private ShineFpsDiagnostics.GpuToken[] shine$cloudGpuTokens;
    /**
     * Buffer position at the start of `buildMesh`, used to count the bytes that call wrote.
     */
    @Unique private int shine$meshBuildStartPosition;
    /**
     * Enabled layer indices, farthest first. Only the first `shine$cloudLayerOrderCount` entries
     * are valid.
     */
    @Unique private int[] shine$cloudLayerOrder;
    @Unique private int shine$cloudLayerOrderCount;
    @Unique private int shine$mainCloudOrderIndex;
    /**
     * Set only by `shine$prepareCloudLayerOrder`. The RETURN hook draws nearer layers only while
     * it is true.
     */
    @Unique private boolean shine$cloudLayerOrderPrepared;
    @Unique private static final String[] SHINE_CLOUD_LAYER_LABELS = { "Main", "Upper", "High" };
    @Unique private static final String[] SHINE_CLOUD_CPU_SECTIONS = {
            "Cloud main CPU", "Cloud upper CPU", "Cloud high CPU"
    };
    @Unique private static final String[] SHINE_CLOUD_GPU_SECTIONS = {
            "Cloud main GPU", "Cloud upper GPU", "Cloud high GPU"
    };

    /**
     * Runs at constructor RETURN so that `this.ubo` already exists and its size can be read.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void shine$initializeCloudState(CallbackInfo ci) {
        this.shine$clouds = new ShineCloudController();
        this.shine$cloudMeshStates = new ShineCloudMeshState[] {
                new ShineCloudMeshState(), new ShineCloudMeshState(), new ShineCloudMeshState()
        };
        // The extra uniform buffers are given the same size as the renderer's own, so the same
        // uniform data fits in each.
        int uniformBufferSize = this.ubo.size();
        int uniformBufferUsage = 130;
        this.shine$cloudUniformBuffers = new MappableRingBuffer[] {
                this.ubo,
                new MappableRingBuffer(() -> "Shine Upper Cloud UBO", uniformBufferUsage, uniformBufferSize),
                new MappableRingBuffer(() -> "Shine High Cloud UBO", uniformBufferUsage, uniformBufferSize)
        };
        this.shine$cloudCpuStarts = new long[3];
        this.shine$cloudGpuTokens = new ShineFpsDiagnostics.GpuToken[3];
        this.shine$cloudLayerOrder = new int[3];
    }

    @ModifyVariable(method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int shine$modifyCloudColor(int originalColor) {
        // Uses `shine$renderingCloudLayer`, so each nested call gets its own layer's color from
        // the controller before the flash blend is applied.
        return LightningSkyFlashController.blendArgb(
                this.shine$clouds.cloudColor(originalColor, this.shine$renderingCloudLayer));
    }

    @Inject(method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("HEAD"), cancellable = true)
    private void shine$beginCloudFrame(int color, CloudStatus cloudRenderMode, float cloudHeight, int range,
            Vec3 cameraPos, long ticks, float tickProgress, CallbackInfo ci) {
        // Only the main call clears the flag. Nested calls leave it set, so the order prepared for
        // this frame survives until the main RETURN hook.
        if (this.shine$renderingCloudLayer == 0) {
            this.shine$cloudLayerOrderPrepared = false;
        }
        if (ShineFpsDiagnostics.skipOrdinaryCloudsForIsolation()) {
            ci.cancel();
            return;
        }
        // Sets the controller's frame state for the layer now rendering. A nested render
        // overwrites this state, which is why `shine$renderAdditionalCloudLayer` calls
        // `beginFrame` again afterwards.
        this.shine$clouds.beginFrame(ExperimentalConfigManager.fastConfig(), ticks, tickProgress,
                this.shine$renderingCloudLayer);
        if (this.shine$clouds.shouldCancelFrame()) {
            ci.cancel();
            return;
        }
        if (this.shine$renderingCloudLayer == 0 && cloudRenderMode != CloudStatus.OFF) {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            // Cancelling here also skips every extra layer, because extra layers are drawn only
            // from the main call's hooks.
            if (shine$shouldHideVanillaCloudsForVeil(config)) {
                ci.cancel();
                return;
            }
        }
        // Ordering and the farther layers run only in the main call with clouds on. Nested calls
        // see a nonzero layer and skip this block, which prevents recursion.
        if (this.shine$renderingCloudLayer == 0 && cloudRenderMode != CloudStatus.OFF) {
            ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
            shine$prepareCloudLayerOrder(config, cloudHeight, cameraPos);
            shine$renderCloudLayersBeforeMain(color, cloudRenderMode, cloudHeight, range, cameraPos, ticks,
                    tickProgress, config);
        }
        if (cloudRenderMode != CloudStatus.OFF) {
            this.shine$beginCloudDiagnostics(this.shine$renderingCloudLayer);
        }
    }

    @Unique
    private boolean shine$shouldHideVanillaCloudsForVeil(ExperimentalConfig config) {
        // A null config never hides the main clouds. They are hidden only when the experimental
        // config and the veil are both enabled and the controller reports no biome cloud
        // visibility.
        return config != null && config.enabled && config.cloudVeilEnabled
                && !this.shine$clouds.hasBiomeCloudVisibility();
    }

    @Inject(method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("RETURN"))
    private void shine$renderAdditionalCloudLayersAfterMain(int color, CloudStatus cloudRenderMode,
            float cloudHeight, int range, Vec3 cameraPos, long ticks, float tickProgress, CallbackInfo ci) {
        // Closes the timing for whichever layer's call is returning, whether main or nested.
        this.shine$endCloudDiagnostics(this.shine$renderingCloudLayer);
        if (this.shine$renderingCloudLayer != 0) {
            return;
        }
        // With clouds OFF, the HEAD hook cleared the flag and never prepared an order, so nothing
        // extra is drawn.
        if (!this.shine$cloudLayerOrderPrepared || cloudRenderMode == CloudStatus.OFF) {
            return;
        }
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        // Entries after the main layer's index are nearer the camera than the main layer, so they
        // are drawn after it.
        for (int index = this.shine$mainCloudOrderIndex + 1; index < this.shine$cloudLayerOrderCount; index++) {
            shine$renderAdditionalCloudLayer(this.shine$cloudLayerOrder[index], color, cloudRenderMode, cloudHeight,
                    range, cameraPos, ticks, tickProgress, config);
        }
        // Cleared so a later RETURN without a fresh preparation draws nothing extra.
        this.shine$cloudLayerOrderPrepared = false;
    }

    @Unique
    private void shine$prepareCloudLayerOrder(ExperimentalConfig config, float cloudBaseHeight, Vec3 cameraPos) {
        this.shine$cloudLayerOrderCount = 0;
        this.shine$cloudLayerOrder[this.shine$cloudLayerOrderCount++] = 0;
        if (config != null && this.shine$clouds.shouldRenderSecondLayer(config)) {
            this.shine$cloudLayerOrder[this.shine$cloudLayerOrderCount++] = 1;
        }
        if (config != null && this.shine$clouds.shouldRenderThirdLayer(config)) {
            this.shine$cloudLayerOrder[this.shine$cloudLayerOrderCount++] = 2;
        }
        // A null camera is treated as sitting at the base cloud height.
        double cameraY = cameraPos == null ? cloudBaseHeight : cameraPos.y;
        // Insertion sort: farthest layer first
        for (int i = 1; i < this.shine$cloudLayerOrderCount; i++) {
            int layer = this.shine$cloudLayerOrder[i];
            double distance = shine$cloudLayerDistance(config, cloudBaseHeight, cameraY, layer);
            int insertion = i - 1;
            // The strict `>` keeps layers at equal distance in their listed order (0, 1, 2), so on
            // a tie the main layer comes first.
            while (insertion >= 0 && distance > shine$cloudLayerDistance(config, cloudBaseHeight, cameraY,
                    this.shine$cloudLayerOrder[insertion])) {
                this.shine$cloudLayerOrder[insertion + 1] = this.shine$cloudLayerOrder[insertion];
                insertion--;
            }
            this.shine$cloudLayerOrder[insertion + 1] = layer;
        }
        // Layer 0 is always in the list, so this search always stops at a valid index.
        this.shine$mainCloudOrderIndex = 0;
        while (this.shine$mainCloudOrderIndex < this.shine$cloudLayerOrderCount
                && this.shine$cloudLayerOrder[this.shine$mainCloudOrderIndex] != 0) {
            this.shine$mainCloudOrderIndex++;
        }
        this.shine$cloudLayerOrderPrepared = true;
    }

    @Unique
    private static double shine$cloudLayerDistance(ExperimentalConfig config, float cloudBaseHeight,
            double cameraY, int layer) {
        // With a null config only layer 0 is listed, so the returned distance never affects the
        // order.
        if (config == null) {
            return 0.0;
        }
        double layerHeight = switch (layer) {
            case 1 -> config.cloudSecondLayerHeight;
            case 2 -> config.cloudThirdLayerHeight;
            default -> config.cloudLayerHeight;
        };
        double layerThickness = switch (layer) {
            case 1 -> config.cloudSecondLayerThickness;
            case 2 -> config.cloudThirdLayerThickness;
            default -> config.cloudHeight;
        };
        // A negative thickness is clamped to 0, so the layer center is never below the layer's
        // offset height.
        double layerCenterY = cloudBaseHeight + layerHeight + Math.max(layerThickness, 0.0) * 0.5;
        return Math.abs(layerCenterY - cameraY);
    }

    @Unique
    private void shine$renderCloudLayersBeforeMain(int color, CloudStatus cloudRenderMode, float cloudHeight,
            int range, Vec3 cameraPos, long ticks, float tickProgress, ExperimentalConfig config) {
        for (int index = 0; index < this.shine$mainCloudOrderIndex; index++) {
            shine$renderAdditionalCloudLayer(this.shine$cloudLayerOrder[index], color, cloudRenderMode, cloudHeight,
                    range, cameraPos, ticks, tickProgress, config);
        }
        // `endFrame` is called once more before the main body runs, and only when at least one
        // farther layer was drawn.
        if (this.shine$mainCloudOrderIndex > 0) {
            ((CloudRenderer) (Object) this).endFrame();
        }
    }

    @Unique
    private void shine$renderAdditionalCloudLayer(int layer, int color, CloudStatus cloudRenderMode, float cloudHeight,
            int range, Vec3 cameraPos, long ticks, float tickProgress, ExperimentalConfig config) {
        // The previous layer, mesh state and controller frame are restored in `finally`, so the
        // outer call continues with its own state even if the nested render throws.
        int previousLayer = this.shine$renderingCloudLayer;
        this.shine$renderingCloudLayer = layer;
        this.shine$switchCloudMeshState(layer);
        try {
            CloudRenderer renderer = (CloudRenderer) (Object) this;
            renderer.endFrame();
            // The color's alpha byte is forced to full while RGB is kept, e.g. 0x80336699 becomes
            // 0xff336699.
            renderer.render(0xff000000 | (color & 0x00ffffff), cloudRenderMode, cloudHeight, range, cameraPos,
                    ticks, tickProgress);
        } finally {
            this.shine$switchCloudMeshState(previousLayer);
            this.shine$renderingCloudLayer = previousLayer;
            this.shine$clouds.beginFrame(config, ticks, tickProgress, previousLayer);
        }
    }

    /**
     * `require = 0` makes this hook optional. If the target signature is absent, no mesh
     * statistics are recorded.
     */
    @Inject(
            method = "buildMesh(Lnet/minecraft/client/renderer/CloudRenderer$RelativeCameraPos;"
                    + "Ljava/nio/ByteBuffer;IIZI)V",
            at = @At("HEAD"),
            require = 0
    )
    private void shine$beginCloudMeshBuild(CloudRenderer.RelativeCameraPos cameraPosition, ByteBuffer buffer,
            int cellX, int cellZ, boolean fancy, int radius, CallbackInfo ci) {
        this.shine$meshBuildStartPosition = buffer.position();
    }

    @Inject(
            method = "buildMesh(Lnet/minecraft/client/renderer/CloudRenderer$RelativeCameraPos;"
                    + "Ljava/nio/ByteBuffer;IIZI)V",
            at = @At("RETURN"),
            require = 0
    )
    private void shine$recordCloudMeshBuild(CloudRenderer.RelativeCameraPos cameraPosition, ByteBuffer buffer,
            int cellX, int cellZ, boolean fancy, int radius, CallbackInfo ci) {
        // Clamped so a buffer whose position moved backwards reports 0 bytes, not a negative
        // count.
        int bytes = Math.max(0, buffer.position() - this.shine$meshBuildStartPosition);
        ShineFpsDiagnostics.recordCloudMeshBuild(shine$cloudLayerLabel(this.shine$renderingCloudLayer),
                bytes, bytes / 3);
    }

    /**
     * `markForRebuild` sets only the live flag, so every stored layer slot is marked too.
     * Otherwise a layer swapped in later would keep an old mesh.
     */
    @Inject(method = "markForRebuild", at = @At("RETURN"))
    private void shine$invalidateLayerMeshesOnMark(CallbackInfo ci) {
        this.shine$invalidateAllCloudMeshStates();
    }

    @Inject(
            method = "apply(Ljava/util/Optional;Lnet/minecraft/server/packs/resources/ResourceManager;"
                    + "Lnet/minecraft/util/profiling/ProfilerFiller;)V",
            at = @At("RETURN")
    )
    private void shine$invalidateLayerMeshesOnReload(CallbackInfo ci) {
        this.shine$invalidateAllCloudMeshStates();
    }

    /**
     * Runs at HEAD, before the renderer's own close. It frees the per-layer buffers that are not
     * currently in `this.utb` or `this.ubo` and leaves those two open.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void shine$closeAdditionalCloudMeshBuffers(CallbackInfo ci) {
        MappableRingBuffer activeBuffer = this.utb;
        if (this.shine$cloudMeshStates != null) {
            for (ShineCloudMeshState state : this.shine$cloudMeshStates) {
                if (state.utb != null && state.utb != activeBuffer) {
                    state.utb.close();
                }
                // References are cleared so no slot can swap a closed buffer back in.
                state.utb = null;
            }
        }
        MappableRingBuffer activeUniformBuffer = this.ubo;
        if (this.shine$cloudUniformBuffers != null) {
            for (int layer = 0; layer < this.shine$cloudUniformBuffers.length; layer++) {
                MappableRingBuffer uniformBuffer = this.shine$cloudUniformBuffers[layer];
                if (uniformBuffer != null && uniformBuffer != activeUniformBuffer) {
                    uniformBuffer.close();
                }
                this.shine$cloudUniformBuffers[layer] = null;
            }
        }
    }

    @Unique
    private void shine$switchCloudMeshState(int layer) {
        // Out-of-range layers are clamped to 0..2. Switching to the layer already active does
        // nothing, so a repeated switch cannot overwrite a slot with another layer's fields.
        int safeLayer = Math.max(0, Math.min(2, layer));
        if (safeLayer == this.shine$activeMeshLayer) {
            return;
        }
        // The live fields must be saved into the current slot before they are overwritten with the
        // next slot's values.
        ShineCloudMeshState current = this.shine$cloudMeshStates[this.shine$activeMeshLayer];
        current.capture(this.needsRebuild, this.prevCellX, this.prevCellZ, this.prevRelativeCameraPos,
                this.prevCloudStatus, this.quadCount, this.utb);
        ShineCloudMeshState next = this.shine$cloudMeshStates[safeLayer];
        this.needsRebuild = next.needsRebuild;
        this.prevCellX = next.prevCellX;
        this.prevCellZ = next.prevCellZ;
        this.prevRelativeCameraPos = next.prevRelativeCameraPos;
        this.prevCloudStatus = next.prevType;
        this.quadCount = next.quadCount;
        this.utb = next.utb;
        // Each layer writes its uniforms into its own ring buffer, not into the main layer's.
        this.ubo = this.shine$cloudUniformBuffers[safeLayer];
        this.shine$activeMeshLayer = safeLayer;
    }

    @Unique
    private void shine$invalidateAllCloudMeshStates() {
        this.needsRebuild = true;
        ShineCloudMeshState[] states = this.shine$cloudMeshStates;
        // The array is null until the constructor hook creates it.
        if (states == null) {
            return;
        }
        for (ShineCloudMeshState state : states) {
            state.needsRebuild = true;
        }
    }

    @Unique
    private void shine$beginCloudDiagnostics(int layer) {
        // When CPU timing is off, the start value stays 0, so the matching end call returns early.
        if (!ShineFpsDiagnostics.shouldTimeCpu()) {
            return;
        }
        int safeLayer = Math.max(0, Math.min(2, layer));
        this.shine$cloudCpuStarts[safeLayer] = ShineFpsDiagnostics.beginCpu(
                SHINE_CLOUD_CPU_SECTIONS[safeLayer]);
        this.shine$cloudGpuTokens[safeLayer] = ShineFpsDiagnostics.beginGpu(
                SHINE_CLOUD_GPU_SECTIONS[safeLayer]);
    }

    @Unique
    private void shine$endCloudDiagnostics(int layer) {
        int safeLayer = Math.max(0, Math.min(2, layer));
        // A zero start means no section is open, so ending without a matching begin does nothing.
        if (this.shine$cloudCpuStarts[safeLayer] == 0L) {
            return;
        }
        ShineFpsDiagnostics.endGpu(this.shine$cloudGpuTokens[safeLayer]);
        this.shine$cloudGpuTokens[safeLayer] = null;
        ShineFpsDiagnostics.endCpu(SHINE_CLOUD_CPU_SECTIONS[safeLayer], this.shine$cloudCpuStarts[safeLayer]);
        this.shine$cloudCpuStarts[safeLayer] = 0L;
    }

    @Unique
    private static String shine$cloudLayerLabel(int layer) {
        // Layers outside 0..2 map to the nearest label.
        return SHINE_CLOUD_LAYER_LABELS[Math.max(0, Math.min(SHINE_CLOUD_LAYER_LABELS.length - 1, layer))];
    }

    /**
     * Ordinal 0 among the float arguments selects `cloudHeight`, not `tickProgress`.
     */
    @ModifyVariable(method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float shine$modifyCloudHeight(float original) {
        return this.shine$clouds.cloudHeight(original);
    }

    @ModifyVariable(method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At("HEAD"), argsOnly = true)
    private Vec3 shine$modifyCloudCameraPos(Vec3 original) {
        return this.shine$clouds.meshCamera(original);
    }

    /**
     * Ordinal 1 is the second `putVec3` call. Its y argument goes to the controller, and x and z
     * both take the same horizontal size, so cells stay square.
     */
    @ModifyArgs(method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/buffers/Std140Builder;"
                    + "putVec3(FFF)Lcom/mojang/blaze3d/buffers/Std140Builder;", ordinal = 1))
    private void shine$modifyCloudCellSize(Args args) {
        float originalY = (float) args.get(1);
        ShineCloudController.CloudCell cell = this.shine$clouds.cell(originalY);
        args.set(0, cell.horizontal());
        args.set(1, cell.vertical());
        args.set(2, cell.horizontal());
    }

    /**
     * Ordinal 0 is the first `putVec3` call. All three components are replaced by the controller's
     * offset.
     */
    @ModifyArgs(method = "render(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/buffers/Std140Builder;"
                    + "putVec3(FFF)Lcom/mojang/blaze3d/buffers/Std140Builder;", ordinal = 0))
    private void shine$modifyCloudOffset(Args args) {
        ShineCloudController.CloudOffset offset = this.shine$clouds.offset(
                (float) args.get(0), (float) args.get(1), (float) args.get(2));
        args.set(0, offset.x());
        args.set(1, offset.y());
        args.set(2, offset.z());
    }
}

/*
 * Wraps baked block models for states the imprint tracker accepts so that, when a renderable
 * canvas exists at the block's position, the model's up-facing quads are replaced by a grid of
 * coloured strips drawn at the height of the model's chosen top surface. init registers an
 * after-bake modifier that does the wrapping. At render time emitQuads checks the config, the
 * canvas and top culling, then either passes straight through to the wrapped model or picks a top
 * quad, filters the parent's UP quads and emits the painted strips. TopFace keeps the chosen
 * quad's height, tint, shading, bounds and per-corner UVs, so each strip samples that quad's
 * texture.
 */
package com.quavolin.client.experimental.surfaceimprints;

import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadAtlas;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3fc;

final class SurfaceImprintModel implements BlockStateModel, FabricBlockStateModel {
    /**
     * The wrapped baked model; collectParts, materialFlags, particleMaterial and every unpainted
     * emit path forward to it unchanged.
     */
    private final BlockStateModel parent;

    private SurfaceImprintModel(BlockStateModel parent) {
        this.parent = parent;
    }

    static void init() {
        ModelLoadingPlugin.register(pluginContext -> {
            pluginContext.modifyBlockModelAfterBake().register(ModelModifier.WRAP_PHASE, (ModelModifier.AfterBakeBlock)(model, context) -> {
                BlockState state = context.state();
                // The instanceof check stops a model from being wrapped a second time if the
                // modifier sees one it already wrapped; states the tracker rejects keep their
                // original model.
                if (state == null || model instanceof SurfaceImprintModel || !SurfaceImprintTracker.isPotentialSurface(state)) {
                    return model;
                }
                return new SurfaceImprintModel(model);
            });
        });
    }

    @Override
    public Material.Baked particleMaterial() {
        return this.parent.particleMaterial();
    }

    @Override
    public void collectParts(RandomSource randomSource, List<BlockStateModelPart> output) {
        this.parent.collectParts(randomSource, output);
    }

    @Override
    public int materialFlags() {
        return this.parent.materialFlags();
    }

    @Override
    public void emitQuads(QuadEmitter emitter, BlockAndTintGetter blockView, BlockPos pos, BlockState state, RandomSource randomSource, Predicate<Direction> cullTest) {
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        SurfaceImprintRenderer.SurfaceCanvasSnapshot canvas = SurfaceImprintRenderer.canvasAt(pos);
        // Any missing config or canvas, a canvas that cannot render, or a culled top face means
        // nothing is painted, so the parent renders exactly as it would unwrapped.
        if (config == null || canvas == null || !canvas.canRender() || isTopCulled(cullTest)) {
            this.emitParent(emitter, blockView, pos, state, randomSource, cullTest);
            return;
        }

        // topFace reseeds and draws from randomSource through collectParts, so the seed must be
        // restored before the parent emits.
        TopFace topFace = this.topFace(state, pos, randomSource);
        if (topFace == null) {
            // Resetting to the position seed makes the parent pick the same weighted variant it
            // would have picked without the top-face probe.
            randomSource.setSeed(state.getSeed(pos));
            this.emitParent(emitter, blockView, pos, state, randomSource, cullTest);
            return;
        }

        randomSource.setSeed(state.getSeed(pos));
        // Drop the parent's up-facing quads; the painted top replaces them.
        emitter.pushTransform(quad -> quad.lightFace() != Direction.UP);
        // popTransform sits in finally so the UP filter cannot stay on the emitter's stack if the
        // parent throws.
        try {
            this.emitParent(emitter, blockView, pos, state, randomSource, cullTest);
        } finally {
            emitter.popTransform();
        }
        // The strips are emitted after the filter is popped, so they are not dropped by it.
        emitPaintedTop(emitter, canvas, topFace);
    }

    /**
     * Delegates to the parent's Fabric emit path, so quads the parent builds itself are included
     * and the pushed transform applies to them.
     */
    private void emitParent(QuadEmitter emitter, BlockAndTintGetter blockView, BlockPos pos, BlockState state, RandomSource randomSource, Predicate<Direction> cullTest) {
        ((FabricBlockStateModel) this.parent).emitQuads(emitter, blockView, pos, state, randomSource, cullTest);
    }

    /**
     * Scans every quad of every part, including side-culled and unculled lists, because a flat top
     * quad can be filed under any face. Returns null when no quad qualifies.
     */
    private TopFace topFace(BlockState state, BlockPos pos, RandomSource randomSource) {
        randomSource.setSeed(state.getSeed(pos));
        List<BlockStateModelPart> parts = new ArrayList<>();
        this.parent.collectParts(randomSource, parts);
        TopCandidate best = null;
        for (BlockStateModelPart part : parts) {
            best = bestTopCandidate(best, part.getQuads(Direction.UP));
            for (Direction direction : Direction.values()) {
                if (direction == Direction.UP) {
                    continue;
                }
                best = bestTopCandidate(best, part.getQuads(direction));
            }
            best = bestTopCandidate(best, unculledQuads(part));
        }
        // Areas at or below 0.0001 are treated as having no usable top surface.
        if (best == null || best.area() <= 0.0001F) {
            return null;
        }
        return TopFace.from(best.quad(), best.y());
    }

    /**
     * Folds one quad list into the running best, so the scan order across lists only decides exact
     * ties. Example: a full block's bottom face (area 1, y 0) and top face (area 1, y 1) tie on
     * area, and the higher top face wins.
     */
    private static TopCandidate bestTopCandidate(TopCandidate current, List<BakedQuad> quads) {
        if (quads == null || quads.isEmpty()) {
            return current;
        }
        TopCandidate best = current;
        for (BakedQuad quad : quads) {
            TopCandidate candidate = topCandidate(quad);
            if (candidate == null) {
                continue;
            }
            // Prefer the largest area; on a tie, the highest quad.
            if (best == null
                    || candidate.area() > best.area() + 0.0001F
                    || (Math.abs(candidate.area() - best.area()) <= 0.0001F && candidate.y() > best.y())) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Any throwable from the null-face query yields an empty list, so one part cannot abort the
     * whole scan.
     */
    private static List<BakedQuad> unculledQuads(BlockStateModelPart part) {
        try {
            return part.getQuads(null);
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /**
     * A quad qualifies when it has a sprite and is either tagged UP or flat in y, meaning its four
     * corner heights are within 0.002 of each other.
     */
    private static TopCandidate topCandidate(BakedQuad quad) {
        if (quad == null || quad.materialInfo().sprite() == null) {
            return null;
        }
        if (quad.direction() != Direction.UP && !isFlatTop(quad)) {
            return null;
        }
        float area = topArea(quad);
        if (area <= 0.0001F) {
            return null;
        }
        // The height is the mean of the four corner y values clamped to [0, 1]; a slab top with
        // every corner at 0.5 gives y = 0.5.
        float y = Mth.clamp((quad.position0().y()
                + quad.position1().y()
                + quad.position2().y()
                + quad.position3().y()) * 0.25F, 0.0F, 1.0F);
        return new TopCandidate(quad, area, y);
    }

    private static boolean isFlatTop(BakedQuad quad) {
        float minY = Math.min(Math.min(quad.position0().y(), quad.position1().y()), Math.min(quad.position2().y(), quad.position3().y()));
        float maxY = Math.max(Math.max(quad.position0().y(), quad.position1().y()), Math.max(quad.position2().y(), quad.position3().y()));
        return maxY - minY <= 0.002F;
    }

    /**
     * Area of the quad's bounding box in the XZ plane. A vertical side face has zero extent on one
     * axis, so it scores 0, while a full top face scores 1.
     */
    private static float topArea(BakedQuad quad) {
        float minX = Math.min(Math.min(quad.position0().x(), quad.position1().x()), Math.min(quad.position2().x(), quad.position3().x()));
        float maxX = Math.max(Math.max(quad.position0().x(), quad.position1().x()), Math.max(quad.position2().x(), quad.position3().x()));
        float minZ = Math.min(Math.min(quad.position0().z(), quad.position1().z()), Math.min(quad.position2().z(), quad.position3().z()));
        float maxZ = Math.max(Math.max(quad.position0().z(), quad.position1().z()), Math.max(quad.position2().z(), quad.position3().z()));
        return Math.max(0.0F, maxX - minX) * Math.max(0.0F, maxZ - minZ);
    }

    /**
     * A null cullTest culls nothing; a true result for UP means the top face is hidden and
     * painting is skipped.
     */
    private static boolean isTopCulled(Predicate<Direction> cullTest) {
        return cullTest != null && cullTest.test(Direction.UP);
    }

    private static void emitPaintedTop(QuadEmitter emitter, SurfaceImprintRenderer.SurfaceCanvasSnapshot canvas, TopFace topFace) {
        int size = SurfaceImprintRenderer.canvasResolution();
        float fade = canvas.fadeForRender();
        // With fade at or below 0.002 no strips are emitted, even though the parent's up quads
        // have already been filtered out.
        if (fade <= 0.002F) {
            return;
        }

        // Merge runs of equal-colored cells in each row into one strip.
        for (int z = 0; z < size; z++) {
            int runStart = 0;
            int runColor = canvas.cellColor(0, z);
            for (int x = 1; x <= size; x++) {
                // Past the row end, Integer.MIN_VALUE acts as a sentinel that flushes the final
                // run at x == size. Example: size 4 with a row A A B B gives two strips, [0,2) in
                // A and [2,4) in B.
                int nextColor = x < size ? canvas.cellColor(x, z) : Integer.MIN_VALUE;
                if (nextColor != runColor) {
                    emitStrip(emitter, topFace, runStart, z, x, z + 1, size, runColor);
                    runStart = x;
                    runColor = nextColor;
                }
            }
        }
    }

    /**
     * Cell indices become fractions of the block, so strips always span the full 0..1 square
     * regardless of the chosen quad's own bounds.
     */
    private static void emitStrip(QuadEmitter emitter, TopFace topFace, int x0Cell, int z0Cell, int x1Cell, int z1Cell, int size, int color) {
        float inv = 1.0F / (float) size;
        float x0 = x0Cell * inv;
        float x1 = x1Cell * inv;
        float z0 = z0Cell * inv;
        float z1 = z1Cell * inv;
        float southZ = z1;
        float northZ = z0;
        float faceY = 1.0F - topFace.y();

        // For UP, square flips depth and the vertical bounds, so passing 1 - z as the bounds and 1
        // - y as the depth puts vertices 0..3 at NW, SW, SE, NE at height y, the order the uv
        // calls assume.
        emitter.square(Direction.UP, x0, 1.0F - southZ, x1, 1.0F - northZ, faceY);
        emitter.uv(0, topFace.u(x0, northZ), topFace.v(x0, northZ));
        emitter.uv(1, topFace.u(x0, southZ), topFace.v(x0, southZ));
        emitter.uv(2, topFace.u(x1, southZ), topFace.v(x1, southZ));
        emitter.uv(3, topFace.u(x1, northZ), topFace.v(x1, northZ));
        // The cell colour goes on all four vertices. Tint index and diffuse shading are copied
        // from the chosen top quad, so biome tint and lighting match the surface the strips
        // replace.
        emitter.color(color, color, color, color);
        emitter.tintIndex(topFace.tintIndex());
        emitter.diffuseShade(topFace.shade());
        emitter.ambientOcclusion(TriState.DEFAULT);
        emitter.atlas(QuadAtlas.BLOCK);
        emitter.emit();
    }

    private static final class TopFace {
        private final net.minecraft.client.renderer.texture.TextureAtlasSprite sprite;
        private final float y;
        private final int tintIndex;
        private final boolean shade;
        private final float minX;
        private final float maxX;
        private final float minZ;
        private final float maxZ;
        /**
         * Per-corner atlas UVs indexed by cornerIndex: 0 = min x/min z, 1 = min x/max z, 2 = max
         * x/max z, 3 = max x/min z.
         */
        private final float[] u;
        private final float[] v;

        private TopFace(net.minecraft.client.renderer.texture.TextureAtlasSprite sprite, float y, int tintIndex, boolean shade, float minX, float maxX, float minZ, float maxZ, float[] u, float[] v) {
            this.sprite = sprite;
            this.y = y;
            this.tintIndex = tintIndex;
            this.shade = shade;
            this.minX = minX;
            this.maxX = maxX;
            this.minZ = minZ;
            this.maxZ = maxZ;
            this.u = u;
            this.v = v;
        }

        /**
         * Collects the quad's XZ bounds, then files each vertex's unpacked UV under the bounds
         * corner that vertex is nearest to.
         */
        private static TopFace from(BakedQuad quad, float y) {
            Vector3fc[] positions = new Vector3fc[] {
                    quad.position0(),
                    quad.position1(),
                    quad.position2(),
                    quad.position3()
            };
            long[] packedUvs = new long[] {
                    quad.packedUV0(),
                    quad.packedUV1(),
                    quad.packedUV2(),
                    quad.packedUV3()
            };
            float minX = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float minZ = Float.POSITIVE_INFINITY;
            float maxZ = Float.NEGATIVE_INFINITY;
            for (Vector3fc position : positions) {
                minX = Math.min(minX, position.x());
                maxX = Math.max(maxX, position.x());
                minZ = Math.min(minZ, position.z());
                maxZ = Math.max(maxZ, position.z());
            }

            // Map each vertex's UV to its corner; fall back to vertex order if corners are ambiguous.
            float[] u = new float[4];
            float[] v = new float[4];
            boolean[] assigned = new boolean[4];
            boolean reusedCorner = false;
            for (int i = 0; i < positions.length; i++) {
                Vector3fc position = positions[i];
                int corner = cornerIndex(position.x(), position.z(), minX, maxX, minZ, maxZ);
                if (assigned[corner]) {
                    reusedCorner = true;
                    break;
                }
                assigned[corner] = true;
                u[corner] = UVPair.unpackU(packedUvs[i]);
                v[corner] = UVPair.unpackV(packedUvs[i]);
            }
            // If two vertices land on one corner, as in a degenerate quad, the UVs are taken in
            // plain vertex order and overwrite any partial assignment.
            if (reusedCorner || !assigned[0] || !assigned[1] || !assigned[2] || !assigned[3]) {
                for (int i = 0; i < packedUvs.length; i++) {
                    u[i] = UVPair.unpackU(packedUvs[i]);
                    v[i] = UVPair.unpackV(packedUvs[i]);
                }
            }
            return new TopFace(quad.materialInfo().sprite(), y, quad.materialInfo().tintIndex(), quad.materialInfo().shade(), minX, maxX, minZ, maxZ, u, v);
        }

        /**
         * Each axis picks the nearer bound, and exact midpoints go west or north. Example: bounds
         * 0..1 and vertex (0, 1) give east false and south true, so corner 1.
         */
        private static int cornerIndex(float x, float z, float minX, float maxX, float minZ, float maxZ) {
            boolean east = Math.abs(x - maxX) < Math.abs(x - minX);
            boolean south = Math.abs(z - maxZ) < Math.abs(z - minZ);
            if (!east && !south) {
                return 0;
            }
            if (!east) {
                return 1;
            }
            return south ? 2 : 3;
        }

        private float y() {
            return this.y;
        }

        private int tintIndex() {
            return this.tintIndex;
        }

        private boolean shade() {
            return this.shade;
        }

        /**
         * Bilinear interpolation of the corner UVs at the point's position within the quad's
         * bounds. Example: with u[0] = u[1] = 0.1 and u[2] = u[3] = 0.2, x = 0.5 gives 0.15.
         * Points outside the bounds clamp to the edge UV.
         */
        private float u(float x, float z) {
            float localX = normalize(x, this.minX, this.maxX);
            float localZ = normalize(z, this.minZ, this.maxZ);
            float uAtNorth = Mth.lerp(localX, this.u[0], this.u[3]);
            float uAtSouth = Mth.lerp(localX, this.u[1], this.u[2]);
            return Mth.lerp(localZ, uAtNorth, uAtSouth);
        }

        private float v(float x, float z) {
            float localX = normalize(x, this.minX, this.maxX);
            float localZ = normalize(z, this.minZ, this.maxZ);
            float vAtNorth = Mth.lerp(localX, this.v[0], this.v[3]);
            float vAtSouth = Mth.lerp(localX, this.v[1], this.v[2]);
            return Mth.lerp(localZ, vAtNorth, vAtSouth);
        }

        /**
         * A range of 0.0001 or less returns 0 instead of dividing by a near-zero width. Otherwise
         * the result is clamped to [0, 1].
         */
        private static float normalize(float value, float min, float max) {
            float range = max - min;
            if (range <= 0.0001F) {
                return 0.0F;
            }
            return Mth.clamp((value - min) / range, 0.0F, 1.0F);
        }
    }

    /**
     * A scored top quad: its XZ bounding area and its mean height clamped to [0, 1].
     */
    private record TopCandidate(BakedQuad quad, float area, float y) {
    }
}

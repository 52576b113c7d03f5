/*
 * Draws ambient birds as small voxel models whose two wing slabs swing about hinges, in two color
 * variants that each get one batched mesh per frame. Callers get a Visual from create, push
 * previous and current tick values into it with update, and drop it with remove, and every live
 * Visual sits in one static list. Each frame renderAfterClouds sorts that list by squared camera
 * distance, and renderVariant turns every visible bird of one color into quads: appendBird builds
 * the pose and appendModel walks the precomputed voxel faces. drawMesh keeps each variant's
 * uploaded buffer so that renderDepthAfterClouds, called afterwards in the same frame, can redraw
 * it with the depth-writing pipeline.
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

public final class BirdHingedWingRenderer {
    /**
     * Straight alpha blending: the result is source times source alpha plus destination times one
     * minus source alpha.
     */
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
            BlendFactor.SRC_ALPHA,
            BlendFactor.ONE_MINUS_SRC_ALPHA);

    private static final Identifier SHADER = Identifier.fromNamespaceAndPath("shine", "core/surface_imprint");
    private static final Identifier BROWN_TEXTURE = Identifier.fromNamespaceAndPath(
            "shine",
            "textures/particle/world_ambience/birds/birb1_flying_top.png");
    private static final Identifier BLACK_TEXTURE = Identifier.fromNamespaceAndPath(
            "shine",
            "textures/particle/world_ambience/birds/birb2_flying_top.png");
    /**
     * The color pipeline tests depth with GREATER_THAN_OR_EQUAL but writes no depth. Culling is
     * off, so both sides of every quad draw, and wing faces that rotate away from the camera still
     * show.
     */
    private static final RenderPipeline PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/world_ambience_bird_hinged_wings"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                    .withVertexShader(SHADER)
                    .withFragmentShader(SHADER)
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
                    .build());
    /**
     * This pipeline has the same shaders and vertex layout, but it writes depth and has a color
     * target with no blend and a write mask of 0, so it fills only the depth buffer.
     */
    private static final RenderPipeline DEPTH_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("shine", "pipeline/world_ambience_bird_hinged_wings_depth"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                    .withVertexShader(SHADER)
                    .withFragmentShader(SHADER)
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                    .withColorTargetState(new ColorTargetState(Optional.empty(), ColorTargetState.DEFAULT.format(), 0))
                    .withCull(false)
                    .build());

    /**
     * MODEL_ROWS row r is texture row r + 5, so the sprite covers texture rows 5 through 12 of 16.
     * That row number sets both the v coordinate and the voxel's place along the forward axis.
     */
    private static final int MODEL_ROW_OFFSET = 5;
    // Texture rows of the top-down sprite: 'L' left wing, 'R' right wing, anything else rigid body.
    private static final String[] MODEL_ROWS = {
            ".LLL....H...RRR.",
            "LLLLLL.BB.RRRRRR",
            "LLLLLLLBBRRRRRRR",
            "LLLLLLLBBRRRRRRR",
            "...LLLLBBRRRR...",
            ".......BB.......",
            "......BBBB......",
            ".......BB......."
    };
    /**
     * Built once at class load and shared by every bird. Each face holds vertices in model pixels,
     * which ModelPose scales, hinges and orients per bird.
     */
    private static final List<ModelFace> MODEL_FACES = createModelFaces();

    /**
     * Every Visual that has been created and not removed. renderAfterClouds sorts it in place, and
     * renderVariant appends birds in that order.
     */
    private static final List<Visual> VISUALS = new ArrayList<>();

    /**
     * Set on the first render failure, so the warning is logged at most once per run.
     */
    private static boolean loggedRenderFailure;
    /**
     * The buffers the color pass drew this frame, replayed by renderDepthAfterClouds. Both are
     * cleared at the start of renderAfterClouds, so a variant that was not drawn this frame gets
     * no depth draw.
     */
    private static DepthDraw brownDepthDraw;
    private static DepthDraw blackDepthDraw;

    private BirdHingedWingRenderer() {
    }

    /**
     * The visual is listed immediately and stays listed until remove or reset. Its halfSize starts
     * at 0, so appendBird emits nothing for it until update supplies a size.
     */
    public static Visual create(boolean black) {
        Visual visual = new Visual(black);
        VISUALS.add(visual);
        return visual;
    }

    /**
     * Empties the list without changing any Visual's active flag.
     */
    public static void reset() {
        VISUALS.clear();
    }

    /**
     * Sets the DepthDraw fields, so it must run before renderDepthAfterClouds in each frame.
     */
    public static void renderAfterClouds(RenderTarget target) {
        brownDepthDraw = null;
        blackDepthDraw = null;
        if (target == null || VISUALS.isEmpty()) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
        if (client.level == null
                || client.gameRenderer == null
                || client.getTextureManager() == null
                || config == null
                || !config.enabled
                || !config.worldAmbienceBirdsEnabled
                || !config.worldAmbienceBirdHingedWings
                || target == null
                || target.getColorTextureView() == null
                || target.getDepthTextureView() == null) {
            return;
        }

        // Clamping the partial tick to 0..1 keeps every lerp between the previous and current
        // values, never beyond them.
        float partialTick = Mth.clamp(client.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);
        Camera camera = client.gameRenderer.mainCamera();
        Vec3 cameraPos = camera.position();
        // The draw range is the spawn range plus 24 blocks, with a floor of 128. For example, a
        // spawn range of 200 gives 224 blocks, compared squared as 50176 against distanceToSqr, so
        // no square root is taken per bird.
        double renderDistance = Math.max(128.0, config.worldAmbienceBirdSpawnRange + 24.0);
        double renderDistanceSqr = renderDistance * renderDistance;
        // Sorting in place also fixes the order in which renderVariant appends birds, so quads
        // inside each blended mesh follow this order.
        TransparencySorting.backToFront(VISUALS, visual -> visual.distanceToSqr(cameraPos, partialTick));

        // This loop only finds whether each color has an active bird in range. The first such bird
        // triggers renderVariant for its whole color, so each variant draws at most once, and the
        // variant met first in sorted order draws first. For example, with the sorted order black,
        // brown, black, one mesh holding both black birds draws, then the brown one.
        boolean renderedBrown = false;
        boolean renderedBlack = false;
        for (Visual visual : VISUALS) {
            if (!visual.active || visual.distanceToSqr(cameraPos, partialTick) > renderDistanceSqr) {
                continue;
            }
            if (visual.black) {
                if (!renderedBlack) {
                    renderedBlack = true;
                    renderVariant(
                            client.level,
                            target,
                            client.getTextureManager().getTexture(BLACK_TEXTURE),
                            cameraPos,
                            partialTick,
                            renderDistanceSqr,
                            true);
                }
            } else if (!renderedBrown) {
                renderedBrown = true;
                renderVariant(
                        client.level,
                        target,
                        client.getTextureManager().getTexture(BROWN_TEXTURE),
                        cameraPos,
                        partialTick,
                        renderDistanceSqr,
                        false);
            }
            // Once both variants are drawn, the rest of the list can add no work.
            if (renderedBrown && renderedBlack) {
                break;
            }
        }
    }

    /**
     * Replays the meshes drawMesh stored this frame. A variant with no stored draw is skipped
     * inside drawDepth.
     */
    public static void renderDepthAfterClouds(RenderTarget target) {
        if (target == null
                || target.getColorTextureView() == null
                || target.getDepthTextureView() == null) {
            return;
        }
        drawDepth(target, brownDepthDraw);
        drawDepth(target, blackDepthDraw);
    }

    private static void renderVariant(
            ClientLevel level,
            RenderTarget target,
            AbstractTexture texture,
            Vec3 cameraPos,
            float partialTick,
            double renderDistanceSqr,
            boolean black) {
        // A missing texture or texture view skips the whole variant before any builder is begun.
        if (texture == null || texture.getTextureView() == null) {
            return;
        }

        BufferBuilder builder = ExperimentalBufferBuilders.begin(
                PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        // Sums the faces appendBird reports. A bird culled for low blend, visibility or size adds
        // 0.
        int quadCount = 0;
        for (Visual visual : VISUALS) {
            // Uses the same active and range filter as renderAfterClouds, plus a match on color.
            if (!visual.active
                    || visual.black != black
                    || visual.distanceToSqr(cameraPos, partialTick) > renderDistanceSqr) {
                continue;
            }
            quadCount += appendBird(level, builder, cameraPos, visual, partialTick);
        }

        // build is still called on an empty builder to finish what begin started, and any mesh it
        // returns is closed.
        if (quadCount <= 0) {
            MeshData empty = builder.build();
            if (empty != null) {
                empty.close();
            }
            return;
        }

        MeshData mesh = null;
        try {
            mesh = builder.build();
            if (mesh == null) {
                return;
            }
            drawMesh(target, mesh, texture, black);
        } catch (RuntimeException exception) {
            if (!loggedRenderFailure) {
                loggedRenderFailure = true;
                BloomMod.LOGGER.warn("Failed to render Shine birds with hinged wings", exception);
            }
        } finally {
            // The CPU-side mesh is closed whether or not drawing succeeded.
            if (mesh != null) {
                mesh.close();
            }
        }
    }

    private static int appendBird(
            ClientLevel level,
            BufferBuilder builder,
            Vec3 cameraPos,
            Visual visual,
            float partialTick) {
        // Position and every other value are interpolated between the previous and current tick
        // values by partialTick.
        double x = Mth.lerp(partialTick, visual.previousX, visual.x);
        double y = Mth.lerp(partialTick, visual.previousY, visual.y);
        double z = Mth.lerp(partialTick, visual.previousZ, visual.z);
        // smooth eases the blend. For example, a raw 0.25 becomes 0.15625, and 0.5 stays 0.5.
        float airborneBlend = smooth(Mth.lerp(
                partialTick,
                visual.previousAirborneBlend,
                visual.airborneBlend));
        float visibility = Mth.lerp(partialTick, visual.previousVisibility, visual.visibility);
        float halfSize = Mth.lerp(partialTick, visual.previousHalfSize, visual.halfSize);
        // Near-zero blend, visibility or size emits nothing, and returning 0 keeps the bird out of
        // quadCount.
        if (airborneBlend <= 0.002F || visibility <= 0.002F || halfSize <= 0.001F) {
            return 0;
        }

        // The heading is horizontal and is normalized to unit length. A near-zero vector falls
        // back to +X so the basis below stays defined.
        double directionX = Mth.lerp(partialTick, visual.previousDirectionX, visual.directionX);
        double directionZ = Mth.lerp(partialTick, visual.previousDirectionZ, visual.directionZ);
        double horizontal = Math.sqrt(directionX * directionX + directionZ * directionZ);
        if (horizontal <= 0.0001) {
            directionX = 1.0;
            directionZ = 0.0;
        } else {
            directionX /= horizontal;
            directionZ /= horizontal;
        }
        double pitch = Mth.lerp(partialTick, visual.previousPitch, visual.pitch);
        double bank = Mth.lerp(partialTick, visual.previousBank, visual.bank);
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        // right is the horizontal perpendicular of the heading. forward tilts the heading up by
        // pitch, and up is perpendicular to both. pitch and bank go straight into cos and sin, so
        // they are in radians.
        double rightX = -directionZ;
        double rightZ = directionX;
        double forwardedDirectionX = directionX * cosPitch;
        double forwardedDirectionY = sinPitch;
        double forwardedDirectionZ = directionZ * cosPitch;
        double upX = -directionX * sinPitch;
        double upY = cosPitch;
        double upZ = -directionZ * sinPitch;
        // Bank rotates right and up around forward. For example, heading (1,0) with pitch 0 and
        // bank 0 gives right (0,0,1), up (0,1,0) and forward (1,0,0). Because unbanked right has
        // no Y component, the banked rightY reduces to upY times sinBank.
        double cosBank = Math.cos(bank);
        double sinBank = Math.sin(bank);
        Basis basis = new Basis(
                rightX * cosBank + upX * sinBank,
                upY * sinBank,
                rightZ * cosBank + upZ * sinBank,
                upX * cosBank - rightX * sinBank,
                upY * cosBank,
                upZ * cosBank - rightZ * sinBank,
                forwardedDirectionX,
                forwardedDirectionY,
                forwardedDirectionZ);

        // A bird grows from 72% to full size as airborneBlend goes from 0 to 1. pixelScale divides
        // by 8 because the model spans x from -8 to 8 pixels. For example, halfSize 0.5 at full
        // blend gives 0.0625 blocks per pixel and a 1-block span.
        double scale = 0.72 + airborneBlend * 0.28;
        // Unlike pitch and bank, the wing angle is stored in degrees and converted here.
        double wingAngle = Math.toRadians(Mth.lerp(partialTick, visual.previousWingAngle, visual.wingAngle));
        ModelPose pose = new ModelPose(
                x,
                y,
                z,
                halfSize * scale / 8.0,
                wingAngle,
                basis);
        // The color is a gray taken from local light, with alpha from blend times visibility. For
        // example, the light floor 0.22 gives a channel of 56, and blend 1 with visibility 0.5
        // gives alpha round(127.5) = 128.
        float lightLevel = lightFactor(level, x, y, z);
        int light = Mth.clamp(Math.round(lightLevel * 255.0F), 0, 255);
        int alpha = Mth.clamp(Math.round(airborneBlend * visibility * 255.0F), 0, 255);
        // Packed as ARGB: alpha in the top byte, then equal red, green and blue.
        int color = alpha << 24 | light << 16 | light << 8 | light;
        return appendModel(builder, cameraPos, pose, color);
    }

    /**
     * Writes four vertices per face in a, b, c, d order, which is what QUADS topology reads. The
     * return value is the face count, which equals the quads added for this bird.
     */
    private static int appendModel(
            BufferBuilder builder,
            Vec3 cameraPos,
            ModelPose pose,
            int color) {
        for (ModelFace face : MODEL_FACES) {
            int shadedColor = shadeColor(color, face.shade());
            appendVertex(builder, cameraPos, pose, face.piece(), face.a(), shadedColor);
            appendVertex(builder, cameraPos, pose, face.piece(), face.b(), shadedColor);
            appendVertex(builder, cameraPos, pose, face.piece(), face.c(), shadedColor);
            appendVertex(builder, cameraPos, pose, face.piece(), face.d(), shadedColor);
        }
        return MODEL_FACES.size();
    }

    private static void appendVertex(
            BufferBuilder builder,
            Vec3 cameraPos,
            ModelPose pose,
            Piece piece,
            ModelVertex modelVertex,
            int color) {
        // modelPoint applies the wing hinge and the bird's basis, and vertex then makes the result
        // camera-relative.
        Point point = pose.modelPoint(modelVertex, piece);
        vertex(builder, cameraPos, point, modelVertex.u(), modelVertex.v(), color);
    }

    /**
     * Each non-'.' cell becomes one voxel. The list capacity is only an initial size hint.
     */
    private static List<ModelFace> createModelFaces() {
        List<ModelFace> faces = new ArrayList<>(16 * 7 * 2);
        for (int row = 0; row < MODEL_ROWS.length; row++) {
            // v is the texture row, and it also serves as the model Y for faces and neighbor
            // lookups.
            int v = MODEL_ROW_OFFSET + row;
            String line = MODEL_ROWS[row];
            for (int x = 0; x < line.length(); x++) {
                char code = line.charAt(x);
                if (code == '.') {
                    continue;
                }
                appendVoxelFaces(faces, x, v, code);
            }
        }
        return List.copyOf(faces);
    }

    /**
     * Each voxel is one pixel wide in x, shifted by -8 to center the model. Its top sits at y = 0
     * and it extends down by its depth. Along z it spans 7 - modelY to 8 - modelY, so earlier rows
     * sit further forward: texture row 5 spans z 2..3 and row 12 spans -5..-4.
     */
    private static void appendVoxelFaces(
            List<ModelFace> faces,
            int modelX,
            int modelY,
            char code) {
        Piece piece = piece(code);
        double left = modelX - 8.0;
        double right = left + 1.0;
        double top = 0.0;
        double bottom = -modelDepth(code);
        double worldFront = 7.0 - modelY;
        double worldBack = worldFront + 1.0;
        // Every face of a voxel samples the same texture cell, so side faces show that cell's
        // pixel stretched.
        float u0 = modelX / 16.0F;
        float u1 = (modelX + 1) / 16.0F;
        float v0 = modelY / 16.0F;
        float v1 = (modelY + 1) / 16.0F;

        // The top face is unshaded. The bottom face is shaded 0.55, and its u coordinates are
        // swapped relative to the top, so u0 lies on the right edge.
        addFace(
                faces,
                piece,
                1.0F,
                vertex(left, top, worldFront, u0, v1),
                vertex(left, top, worldBack, u0, v0),
                vertex(right, top, worldBack, u1, v0),
                vertex(right, top, worldFront, u1, v1));
        addFace(
                faces,
                piece,
                0.55F,
                vertex(right, bottom, worldFront, u0, v1),
                vertex(right, bottom, worldBack, u0, v0),
                vertex(left, bottom, worldBack, u1, v0),
                vertex(left, bottom, worldFront, u1, v1));

        // X-facing sides are shaded 0.68 and Z-facing sides 0.82. Each call passes the neighbor
        // step (dx, dy) in texture space, the coordinate of the face plane, and the two horizontal
        // end points.
        appendSideFace(faces, piece, code, modelX, modelY, -1, 0, 0.68F, left, worldFront, worldBack, true, u0, u1, v0, v1);
        appendSideFace(faces, piece, code, modelX, modelY, 1, 0, 0.68F, right, worldBack, worldFront, true, u0, u1, v0, v1);
        appendSideFace(faces, piece, code, modelX, modelY, 0, -1, 0.82F, worldBack, right, left, false, u0, u1, v0, v1);
        appendSideFace(faces, piece, code, modelX, modelY, 0, 1, 0.82F, worldFront, left, right, false, u0, u1, v0, v1);
    }

    private static void appendSideFace(
            List<ModelFace> faces,
            Piece piece,
            char code,
            int modelX,
            int modelY,
            int dx,
            int dy,
            float shade,
            double fixed,
            double a,
            double b,
            boolean fixedX,
            float u0,
            float u1,
            float v0,
            float v1) {
        // Only the part of this voxel deeper than its neighbor in the same piece gets a side face.
        // Empty cells and cells of another piece count as depth 0, so wing faces next to the body
        // always exist as the wings rotate. For example, B beside H gives y -1 to -2, B beside B
        // gives nothing, and L beside B gives 0 to -1.
        char neighbor = modelCode(modelX + dx, modelY + dy);
        int depth = modelDepth(code);
        int neighborDepth = sameRigidPiece(code, neighbor) ? modelDepth(neighbor) : 0;
        if (neighborDepth >= depth) {
            return;
        }
        double outerY = -depth;
        double innerY = -neighborDepth;
        // fixedX chooses whether the fixed plane is x (left and right faces) or z (front and back
        // faces). a and b are the end points along the other horizontal axis.
        ModelVertex v0Vertex = fixedX
                ? vertex(fixed, innerY, a, u0, v0)
                : vertex(a, innerY, fixed, u0, v0);
        ModelVertex v1Vertex = fixedX
                ? vertex(fixed, outerY, a, u0, v1)
                : vertex(a, outerY, fixed, u0, v1);
        ModelVertex v2Vertex = fixedX
                ? vertex(fixed, outerY, b, u1, v1)
                : vertex(b, outerY, fixed, u1, v1);
        ModelVertex v3Vertex = fixedX
                ? vertex(fixed, innerY, b, u1, v0)
                : vertex(b, innerY, fixed, u1, v0);
        addFace(faces, piece, shade, v0Vertex, v1Vertex, v2Vertex, v3Vertex);
    }

    /**
     * Coordinates outside the 16-wide grid or the listed rows read as empty, so edge voxels get
     * their outer faces.
     */
    private static char modelCode(int modelX, int modelY) {
        int row = modelY - MODEL_ROW_OFFSET;
        if (modelX < 0 || modelX >= 16 || row < 0 || row >= MODEL_ROWS.length) {
            return '.';
        }
        return MODEL_ROWS[row].charAt(modelX);
    }

    /**
     * B cells are two pixels deep, and every other non-empty code is one pixel deep.
     */
    private static int modelDepth(char code) {
        return code == 'B' ? 2 : code == '.' ? 0 : 1;
    }

    /**
     * An empty cell never matches, so it never hides a face.
     */
    private static boolean sameRigidPiece(char first, char second) {
        if (first == '.' || second == '.') {
            return false;
        }
        return piece(first) == piece(second);
    }

    /**
     * Only L and R map to wings. Every other code maps to the rigid center piece.
     */
    private static Piece piece(char code) {
        return switch (code) {
            case 'L' -> Piece.LEFT_WING;
            case 'R' -> Piece.RIGHT_WING;
            default -> Piece.CENTER;
        };
    }

    private static ModelVertex vertex(double x, double y, double z, float u, float v) {
        return new ModelVertex(x, y, z, u, v);
    }

    private static void addFace(
            List<ModelFace> faces,
            Piece piece,
            float shade,
            ModelVertex a,
            ModelVertex b,
            ModelVertex c,
            ModelVertex d) {
        faces.add(new ModelFace(piece, shade, a, b, c, d));
    }

    /**
     * Scales red, green and blue by the shade and keeps alpha. For example, a channel of 200 under
     * the bottom shade 0.55 becomes 110.
     */
    private static int shadeColor(int color, float shade) {
        int r = Mth.clamp(Math.round((color >>> 16 & 0xFF) * shade), 0, 255);
        int g = Mth.clamp(Math.round((color >>> 8 & 0xFF) * shade), 0, 255);
        int b = Mth.clamp(Math.round((color & 0xFF) * shade), 0, 255);
        return (color & 0xFF000000) | r << 16 | g << 8 | b;
    }

    private static void vertex(
            BufferBuilder builder,
            Vec3 cameraPos,
            Point point,
            float u,
            float v,
            int color) {
        // Positions are stored relative to the camera. drawMesh relies on this, because it applies
        // only the model-view matrix with no further offset.
        VertexConsumer vertex = builder.addVertex(
                (float) (point.x - cameraPos.x()),
                (float) (point.y - cameraPos.y()),
                (float) (point.z - cameraPos.z()));
        vertex.setUv(u, v);
        vertex.setColor(color);
    }

    /**
     * Takes the larger of block light and sky light, each normalized from 0..15, with a floor of
     * 0.22. For example, block 0 and sky 6 give 0.4, and full darkness gives 0.22.
     */
    private static float lightFactor(ClientLevel level, double x, double y, double z) {
        int light = LightCoordsUtil.getLightCoords(level, BlockPos.containing(x, y, z));
        float blockLight = LightCoordsUtil.block(light) / 15.0F;
        float skyLight = LightCoordsUtil.sky(light) / 15.0F;
        return Mth.clamp(Math.max(blockLight, skyLight), 0.22F, 1.0F);
    }

    /**
     * Smoothstep, 3t² - 2t³ on input clamped to 0..1, so the ends stay 0 and 1.
     */
    private static float smooth(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    private static void drawMesh(
            RenderTarget target,
            MeshData mesh,
            AbstractTexture texture,
            boolean black) {
        // With nothing to draw, it returns before upload and stores no DepthDraw, so the depth
        // pass skips this variant.
        int indexCount = mesh.drawState().indexCount();
        if (indexCount <= 0) {
            return;
        }

        // The label differs per color variant.
        GpuBuffer vertexBuffer = TransientMeshArena.upload(
                black ? "hinged_wing_birds_black" : "hinged_wing_birds_brown",
                mesh.vertexBuffer());
        // The quad indices come from RenderSystem's sequential buffer sized to indexCount, since
        // the mesh brings no index data of its own.
        RenderSystem.AutoStorageIndexBuffer autoIndices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = autoIndices.getBuffer(indexCount);
        // Writes a white color modulator, a zero offset and an identity texture matrix. Only the
        // model-view matrix moves the camera-relative vertices.
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                RenderSystem.getModelViewMatrixCopy(),
                new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
                new Vector3f(),
                new Matrix4f());

        GpuTextureView colorAttachment = target.getColorTextureView();
        GpuTextureView depthAttachment = target.getDepthTextureView();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // No clear values are given, so the pass draws over the existing color and depth contents.
        try (RenderPass renderPass = encoder.createRenderPass(
                () -> "shine_hinged_wing_birds",
                colorAttachment,
                Optional.empty(),
                depthAttachment,
                OptionalDouble.empty())) {
            renderPass.setPipeline(PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            renderPass.setUniform("Fog", RenderSystem.getShaderFog());
            renderPass.bindTexture(
                    "Sampler0",
                    texture.getTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            renderPass.setVertexBuffer(0, vertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuffer, autoIndices.type());
            renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
        // Kept so that renderDepthAfterClouds can replay the same vertex buffer and texture.
        DepthDraw depthDraw = new DepthDraw(vertexBuffer, indexCount, texture);
        if (black) {
            blackDepthDraw = depthDraw;
        } else {
            brownDepthDraw = depthDraw;
        }
    }

    /**
     * Skips the draw when no draw was stored, or when the buffer was closed or the texture lost
     * since the color pass.
     */
    private static void drawDepth(RenderTarget target, DepthDraw depthDraw) {
        if (depthDraw == null
                || depthDraw.vertexBuffer() == null
                || depthDraw.vertexBuffer().isClosed()
                || depthDraw.texture() == null
                || depthDraw.texture().getTextureView() == null
                || depthDraw.indexCount() <= 0) {
            return;
        }
        RenderSystem.AutoStorageIndexBuffer autoIndices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = autoIndices.getBuffer(depthDraw.indexCount());
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                RenderSystem.getModelViewMatrixCopy(),
                new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
                new Vector3f(),
                new Matrix4f());
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Uses the same attachments as the color pass, but DEPTH_PIPELINE masks all color writes,
        // so only depth changes.
        try (RenderPass renderPass = encoder.createRenderPass(
                () -> "shine_hinged_wing_birds_depth",
                target.getColorTextureView(),
                Optional.empty(),
                target.getDepthTextureView(),
                OptionalDouble.empty())) {
            renderPass.setPipeline(DEPTH_PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            renderPass.setUniform("Fog", RenderSystem.getShaderFog());
            renderPass.bindTexture(
                    "Sampler0",
                    depthDraw.texture().getTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            renderPass.setVertexBuffer(0, depthDraw.vertexBuffer().slice());
            renderPass.setIndexBuffer(indexBuffer, autoIndices.type());
            renderPass.drawIndexed(depthDraw.indexCount(), 1, 0, 0, 0);
        }
    }

    /**
     * Decides how a face moves: each wing rotates about its own hinge, and the center stays rigid.
     */
    private enum Piece {
        LEFT_WING,
        CENTER,
        RIGHT_WING
    }

    /**
     * Everything drawDepth needs to redraw a variant without rebuilding it.
     */
    private record DepthDraw(GpuBuffer vertexBuffer, int indexCount, AbstractTexture texture) {
    }

    private record Point(double x, double y, double z) {
    }

    /**
     * The bird's three unit axes in world space, used as the columns of its rotation.
     */
    private record Basis(
            double rightX,
            double rightY,
            double rightZ,
            double upX,
            double upY,
            double upZ,
            double forwardX,
            double forwardY,
            double forwardZ) {
    }

    private record ModelVertex(double x, double y, double z, float u, float v) {
    }

    /**
     * One quad of the model, with the piece it follows and a fixed brightness factor.
     */
    private record ModelFace(Piece piece, float shade, ModelVertex a, ModelVertex b, ModelVertex c, ModelVertex d) {
    }

    /**
     * The per-bird placement: the world origin, the size of one model pixel in blocks, the wing
     * angle in radians and the orientation.
     */
    private record ModelPose(
            double x,
            double y,
            double z,
            double pixelScale,
            double wingAngle,
            Basis basis) {
        /**
         * The hinges lie at x = ±1 pixel, the inner edges of the wing cells, and rotation happens
         * in the right-up plane. The left angle is negated so one wingAngle lifts both tips: at
         * 30°, the right tip at x = 8 moves to x ≈ 7.06 and y = 3.5 pixels, and the left tip
         * mirrors it.
         */
        private Point modelPoint(ModelVertex vertex, Piece piece) {
            double modelRight = vertex.x() * pixelScale;
            double modelUp = vertex.y() * pixelScale;
            double modelForward = vertex.z() * pixelScale;
            if (piece != Piece.CENTER) {
                double hingeRight = piece == Piece.LEFT_WING ? -pixelScale : pixelScale;
                double angle = piece == Piece.LEFT_WING ? -wingAngle : wingAngle;
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                double offset = modelRight - hingeRight;
                modelRight = hingeRight + offset * cos - modelUp * sin;
                modelUp = offset * sin + modelUp * cos;
            }
            return transform(modelRight, modelUp, modelForward);
        }

        /**
         * The world point is the origin plus right times r, up times u and forward times f.
         */
        private Point transform(double modelRight, double modelUp, double modelForward) {
            return new Point(
                    x + basis.rightX * modelRight + basis.upX * modelUp + basis.forwardX * modelForward,
                    y + basis.rightY * modelRight + basis.upY * modelUp + basis.forwardY * modelForward,
                    z + basis.rightZ * modelRight + basis.upZ * modelUp + basis.forwardZ * modelForward);
        }
    }

    /**
     * A per-bird handle whose fields hold the previous and current tick values that the renderer
     * interpolates.
     */
    public static final class Visual {
        private final boolean black;
        /**
         * Cleared by remove, and inactive visuals are skipped in every render loop.
         */
        private boolean active = true;

        private double previousX;
        private double previousY;
        private double previousZ;
        private double x;
        private double y;
        private double z;
        /**
         * The heading defaults to +X, and every other value starts at 0.
         */
        private float previousDirectionX = 1.0F;
        private float previousDirectionZ;
        private float directionX = 1.0F;
        private float directionZ;
        private float previousHalfSize;
        private float halfSize;
        private float previousVisibility;
        private float visibility;
        private float previousAirborneBlend;
        private float airborneBlend;
        private float previousBank;
        private float bank;
        private float previousPitch;
        private float pitch;
        private float previousWingAngle;
        private float wingAngle;

        private Visual(boolean black) {
            this.black = black;
        }

        /**
         * Both values of each pair are replaced together, so the caller passes the previous and
         * current values on every call.
         */
        public void update(
                double previousX,
                double previousY,
                double previousZ,
                double x,
                double y,
                double z,
                float previousDirectionX,
                float previousDirectionZ,
                float directionX,
                float directionZ,
                float previousHalfSize,
                float halfSize,
                float previousVisibility,
                float visibility,
                float previousAirborneBlend,
                float airborneBlend,
                float previousBank,
                float bank,
                float previousPitch,
                float pitch,
                float previousWingAngle,
                float wingAngle) {
            this.previousX = previousX;
            this.previousY = previousY;
            this.previousZ = previousZ;
            this.x = x;
            this.y = y;
            this.z = z;
            this.previousDirectionX = previousDirectionX;
            this.previousDirectionZ = previousDirectionZ;
            this.directionX = directionX;
            this.directionZ = directionZ;
            this.previousHalfSize = previousHalfSize;
            this.halfSize = halfSize;
            this.previousVisibility = previousVisibility;
            this.visibility = visibility;
            this.previousAirborneBlend = previousAirborneBlend;
            this.airborneBlend = airborneBlend;
            this.previousBank = previousBank;
            this.bank = bank;
            this.previousPitch = previousPitch;
            this.pitch = pitch;
            this.previousWingAngle = previousWingAngle;
            this.wingAngle = wingAngle;
        }

        /**
         * The first call deactivates the visual and unlists it, and later calls do nothing.
         */
        public void remove() {
            if (active) {
                active = false;
                VISUALS.remove(this);
            }
        }

        /**
         * The squared distance from the interpolated position, used both for sorting and for the
         * range check.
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

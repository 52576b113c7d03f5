/*
 * Draws butterflies as three textured quads each (two hinged wings and a body strip) into the main
 * render target, with one indexed draw per color family. Callers get a Visual from create, feed it
 * state once per tick through update, and drop it with remove or reset. Each frame, render orders
 * the shared list back to front by interpolated camera distance and picks the families present
 * within range in that order. For each family, renderFamily builds one mesh from the matching
 * visuals and drawMesh issues it with a depth-tested, non-depth-writing alpha-blend pipeline. The
 * static list, family flags and order array are reused across calls without any synchronization.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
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

/**
 * Renders Shine's butterflies as hinged-wing models made of alpha-blended, depth-tested quads,
 * drawn in one pass per color family.
 */
public final class ButterflyHingedWingRenderer {
  /**
   * Source-over blending; because the pipeline never writes depth, the result depends on draw
   * order, which is why render sorts the visuals first.
   */
  private static final BlendFunction ALPHA_BLEND = new BlendFunction(
      BlendFactor.SRC_ALPHA,
      BlendFactor.ONE_MINUS_SRC_ALPHA);

  private static final Identifier SHADER = Identifier.fromNamespaceAndPath("shine", "core/surface_imprint");
  /**
   * The index into this array is the family id, and create clamps requested families into its
   * range.
   */
  private static final Identifier[] TEXTURES = new Identifier[] {
      texture("red"),
      texture("orange"),
      texture("yellow"),
      texture("blue"),
      texture("violet")
  };

  /**
   * Culling is off so wings show from both sides. Depth is tested with GREATER_THAN_OR_EQUAL but
   * never written, so butterflies never hide each other through depth and overlaps are settled
   * only by blend order.
   */
  private static final RenderPipeline PIPELINE = RenderPipelines.register(
      RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
          .withLocation(Identifier.fromNamespaceAndPath(
              "shine",
              "pipeline/world_ambience_butterfly_hinged_wings"))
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
   * Live visuals: create appends, remove and reset take them out, and render passes the list to
   * TransparencySorting.backToFront before iterating it.
   */
  private static final List<Visual> VISUALS = new ArrayList<>();
  /**
   * Per-frame scratch flags marking a family as already queued; cleared at the start of every
   * render.
   */
  private static final boolean[] QUEUED_FAMILIES = new boolean[TEXTURES.length];
  /**
   * Per-frame scratch: the first `families` entries of render hold the distinct families in the
   * order they first appear in the sorted list.
   */
  private static final int[] FAMILY_ORDER = new int[TEXTURES.length];

  /**
   * Set on the first draw failure and never cleared, so the warning is logged at most once.
   */
  private static boolean loggedRenderFailure;

  private ButterflyHingedWingRenderer() {
  }

  private static Identifier texture(String color) {
    return Identifier.fromNamespaceAndPath(
        "shine",
        "textures/particle/world_ambience/butterfly/butterfly_" + color + "_01.png");
  }

  /**
   * Out-of-range families are clamped, e.g. 7 becomes 4 and -1 becomes 0. Until update is first
   * called, halfSize is 0, so appendButterfly skips the visual.
   */
  public static Visual create(int family) {
    Visual visual = new Visual(Mth.clamp(family, 0, TEXTURES.length - 1));
    VISUALS.add(visual);
    return visual;
  }

  /**
   * Visuals are not marked inactive here, so calling remove on one afterwards still takes its
   * active branch and finds nothing to remove from the list.
   */
  public static void reset() {
    VISUALS.clear();
  }

  public static void render(LevelRenderContext context) {
    if (context == null || VISUALS.isEmpty()) {
      return;
    }

    Minecraft client = Minecraft.getInstance();
    ExperimentalConfig config = ExperimentalConfigManager.fastConfig();
    // Rendering stops unless the client, its level, renderer and texture manager exist and all
    // three config switches are on.
    if (client.level == null
        || client.gameRenderer == null
        || client.getTextureManager() == null
        || config == null
        || !config.enabled
        || !config.worldAmbienceButterfliesEnabled
        || !config.worldAmbienceButterflyHingedWings) {
      return;
    }

    RenderTarget target = client.gameRenderer.mainRenderTarget();
    if (target == null || target.getColorTextureView() == null || target.getDepthTextureView() == null) {
      return;
    }

    // Partial tick in 0..1, used as the interpolation weight for every previous/current pair.
    float alpha = ticks(client);
    Camera camera = client.gameRenderer.mainCamera();
    Vec3 cameraPos = camera.position();
    // Cull radius is at least 64 blocks, e.g. spawn range 30 gives max(64, 50) = 64, range 60
    // gives 80. Comparing squared values (6400) avoids a square root per visual.
    double distance = Math.max(64.0, config.worldAmbienceButterflySpawnRange + 20.0);
    double distanceSqr = distance * distance;
    TransparencySorting.backToFront(VISUALS, visual -> visual.distanceToSqr(cameraPos, alpha));

    // Whole families are drawn in single passes, so each family's place in the order is set by its
    // farthest qualifying member.
    Arrays.fill(QUEUED_FAMILIES, false);
    int families = 0;
    for (Visual visual : VISUALS) {
      int family = visual.family;
      if (visual.active && visual.distanceToSqr(cameraPos, alpha) <= distanceSqr && family >= 0
          && family < TEXTURES.length && !QUEUED_FAMILIES[family]) {
        QUEUED_FAMILIES[family] = true;
        FAMILY_ORDER[families++] = family;
      }
    }

    for (int family = 0; family < families; family++) {
      int id = FAMILY_ORDER[family];
      // The lookup is per family, so families with no qualifying visual never touch their texture.
      AbstractTexture texture = client.getTextureManager().getTexture(TEXTURES[id]);
      renderFamily(client.level, target, texture, cameraPos, alpha, distanceSqr, id);
    }
  }

  /**
   * Visuals are appended in list order, so within one family quads stay back to front.
   */
  private static void renderFamily(ClientLevel level, RenderTarget target, AbstractTexture texture, Vec3 cameraPos,
      float alpha, double distanceSqr, int family) {
    // A family whose texture has no view is skipped silently.
    if (texture == null || texture.getTextureView() == null) {
      return;
    }

    BufferBuilder builder = ExperimentalBufferBuilders.begin(
        PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    int quads = 0;
    for (Visual visual : VISUALS) {
      if (visual.active && visual.family == family && visual.distanceToSqr(cameraPos, alpha) <= distanceSqr) {
        quads += appendButterfly(level, builder, cameraPos, visual, alpha);
      }
    }

    // When every candidate was faded out or had near-zero size, the begun builder is still built
    // and its output closed; build may return null here, so that is checked.
    if (quads <= 0) {
      MeshData empty = builder.build();
      if (empty != null) {
        empty.close();
      }
      return;
    }

    MeshData mesh = null;
    // Any runtime failure during build or draw is caught and logged once, and finally closes the
    // mesh on both paths.
    try {
      mesh = builder.build();
      if (mesh != null) {
        drawMesh(target, mesh, texture);
      }
    } catch (RuntimeException exception) {
      if (!loggedRenderFailure) {
        loggedRenderFailure = true;
        BloomMod.LOGGER.warn("Failed to render Shine butterflies with hinged wings", exception);
      }
    } finally {
      if (mesh != null) {
        mesh.close();
      }
    }
  }

  /**
   * Returns the number of quads appended: 3 for a drawn butterfly, 0 when interpolated opacity is
   * at most 0.002 or half size at most 0.001.
   */
  private static int appendButterfly(ClientLevel level, BufferBuilder builder, Vec3 cameraPos, Visual visual, float alpha) {
    double x = lerp(alpha, visual.previousX, visual.x);
    double y = lerp(alpha, visual.previousY, visual.y);
    double z = lerp(alpha, visual.previousZ, visual.z);
    float size = lerp(alpha, visual.previousHalfSize, visual.halfSize);
    float opacity = Mth.clamp(lerp(alpha, visual.previousAlpha, visual.alpha), 0.0F, 1.0F);
    if (opacity <= 0.002F || size <= 0.001F) {
      return 0;
    }

    // The heading is normalized in the horizontal plane. A near-zero heading falls back to +X so
    // the basis below stays well defined.
    double dirX = lerp(alpha, visual.previousDirectionX, visual.directionX);
    double dirZ = lerp(alpha, visual.previousDirectionZ, visual.directionZ);
    double horizontal = Math.sqrt(dirX * dirX + dirZ * dirZ);
    if (horizontal <= 0.0001D) {
      dirX = 1.0D;
      dirZ = 0.0D;
    } else {
      dirX /= horizontal;
      dirZ /= horizontal;
    }

    // Right is horizontal and perpendicular to the heading (-dirZ, 0, dirX), forward is the
    // heading tilted up by pitch, and up is perpendicular to both. With pitch 0 and heading (1,
    // 0): right (0, 0, 1), up (0, 1, 0), forward (1, 0, 0). With pitch π/2, forward becomes (0, 1,
    // 0) and up becomes (-1, 0, 0).
    double pitch = lerp(alpha, visual.previousPitch, visual.pitch);
    double bank = lerp(alpha, visual.previousBank, visual.bank);
    double cosPitch = Math.cos(pitch);
    double sinPitch = Math.sin(pitch);
    double preRightX = -dirZ;
    double preRightZ = dirX;
    double preUpX = -dirX * sinPitch;
    double preUpY = cosPitch;
    double preUpZ = -dirZ * sinPitch;
    Basis basis = new Basis(
        preRightX,
        0.0D,
        preRightZ,
        preUpX,
        preUpY,
        preUpZ,
        dirX * cosPitch,
        sinPitch,
        dirZ * cosPitch);

    basis = bank(basis, bank);

    // Wing angles are stored in degrees; the pose needs radians.
    double wingAngle = Math.toRadians(lerp(alpha, visual.previousWingAngle, visual.wingAngle));
    // The model is an 11-pixel grid centered on pixel 5.5, so a scale of size / 5.5 spans 2 ×
    // halfSize, e.g. halfSize 0.11 gives 0.02 per pixel.
    ModelPose pose = new ModelPose(x, y, z, size / 5.5D, wingAngle, basis);
    float light = lightFactor(level, x, y, z);
    int shade = Mth.clamp(Math.round(light * 255.0F), 0, 255);
    // Packs ARGB: opacity in the top byte and the light level as grey in all three color bytes,
    // e.g. opacity 0.5 gives alpha 128 and light 0.22 gives shade 56.
    int tint = (Mth.clamp(Math.round(opacity * 255.0F), 0, 255) << 24)
        | (shade << 16)
        | (shade << 8)
        | shade;

    // The left wing covers pixel columns 0 to 5 hinged at column 5, and the right wing covers 6 to
    // 11 hinged at 6. The body strip between them spans columns 5 to 6.
    appendWing(builder, cameraPos, pose, 0.0D, 5.0D, 0.0D, 11.0D, 5.0D, tint);
    appendWing(builder, cameraPos, pose, 6.0D, 11.0D, 0.0D, 11.0D, 6.0D, tint);
    appendBody(builder, cameraPos, pose, 5.0D, 6.0D, 0.0D, 11.0D, tint);
    return 3;
  }

  /**
   * The corners go (minX, maxY), (minX, minY), (maxX, minY), (maxX, maxY), the same winding as
   * appendBody, so the UVs in appendQuad line up.
   */
  private static void appendWing(BufferBuilder builder, Vec3 cameraPos, ModelPose pose, double minX, double maxX,
      double minY, double maxY, double side, int tint) {
    Point a = pose.wingPoint(minX, maxY, side);
    Point b = pose.wingPoint(minX, minY, side);
    Point c = pose.wingPoint(maxX, minY, side);
    Point d = pose.wingPoint(maxX, maxY, side);
    appendQuad(builder, cameraPos, a, b, c, d, minX, maxX, minY, maxY, tint);
  }

  private static void appendBody(BufferBuilder builder, Vec3 cameraPos, ModelPose pose, double minX, double maxX,
      double minY, double maxY, int tint) {
    Point a = pose.bodyPoint(minX, maxY);
    Point b = pose.bodyPoint(minX, minY);
    Point c = pose.bodyPoint(maxX, minY);
    Point d = pose.bodyPoint(maxX, maxY);
    appendQuad(builder, cameraPos, a, b, c, d, minX, maxX, minY, maxY, tint);
  }

  /**
   * UVs are pixel coordinates divided by 11, mapping the 11-pixel model grid onto the full 0..1
   * texture.
   */
  private static void appendQuad(BufferBuilder builder, Vec3 cameraPos, Point a, Point b, Point c, Point d,
      double minX, double maxX, double minY, double maxY, int tint) {
    vertex(builder, cameraPos, a, (float) (minX / 11.0D), (float) (maxY / 11.0D), tint);
    vertex(builder, cameraPos, b, (float) (minX / 11.0D), (float) (minY / 11.0D), tint);
    vertex(builder, cameraPos, c, (float) (maxX / 11.0D), (float) (minY / 11.0D), tint);
    vertex(builder, cameraPos, d, (float) (maxX / 11.0D), (float) (maxY / 11.0D), tint);
  }

  /**
   * Positions are written relative to the camera before the float cast, which keeps precision far
   * from the world origin.
   */
  private static void vertex(BufferBuilder builder, Vec3 cameraPos, Point point, float u, float v, int tint) {
    var vertex = builder.addVertex(
        (float) (point.x - cameraPos.x()),
        (float) (point.y - cameraPos.y()),
        (float) (point.z - cameraPos.z()));
    vertex.setUv(u, v);
    vertex.setColor(tint);
  }

  /**
   * Takes the brighter of block and sky light, each scaled to 0..1 by dividing by 15, and floors
   * it at 0.22 so dark butterflies stay visible. For example, block 3 and sky 0 give 0.2, which
   * becomes 0.22.
   */
  private static float lightFactor(ClientLevel level, double x, double y, double z) {
    int light = LightCoordsUtil.getLightCoords(level, BlockPos.containing(x, y, z));
    float blockLight = LightCoordsUtil.block(light) / 15.0F;
    float skyLight = LightCoordsUtil.sky(light) / 15.0F;
    return Mth.clamp(Math.max(blockLight, skyLight), 0.22F, 1.0F);
  }

  /**
   * The vertex bytes are uploaded through TransientMeshArena, and indices come from the shared
   * sequential quad buffer sized to indexCount. The transform uniform carries the current
   * model-view matrix with a white color, zero offset and identity texture matrix.
   */
  private static void drawMesh(RenderTarget target, MeshData mesh, AbstractTexture texture) {
    int indexCount = mesh.drawState().indexCount();
    if (indexCount <= 0) {
      return;
    }

    GpuBuffer vertices = TransientMeshArena.upload("hinged_wing_butterflies", mesh.vertexBuffer());
    RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
    GpuBuffer indexBuffer = indices.getBuffer(indexCount);
    GpuBufferSlice entityUniform = RenderSystem.getDynamicUniforms().writeTransform(
        RenderSystem.getModelViewMatrixCopy(),
        new Vector4f(1.0F, 1.0F, 1.0F, 1.0F),
        new Vector3f(),
        new Matrix4f());
    GpuTextureView color = target.getColorTextureView();
    GpuTextureView depth = target.getDepthTextureView();

    CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
    // Empty clear values mean the pass draws over the existing color and depth without clearing
    // them.
    try (RenderPass pass = encoder.createRenderPass(() -> "shine_hinged_wing_butterflies", color, Optional.empty(),
        depth, OptionalDouble.empty())) {
      pass.setPipeline(PIPELINE);
      RenderSystem.bindDefaultUniforms(pass);
      pass.setUniform("DynamicTransforms", entityUniform);
      pass.setUniform("Fog", RenderSystem.getShaderFog());
      // Nearest filtering with clamp-to-edge keeps the pixel-art texels sharp and stops edge
      // texels wrapping.
      pass.bindTexture(
          "Sampler0",
          texture.getTextureView(),
          RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
      pass.setVertexBuffer(0, vertices.slice());
      pass.setIndexBuffer(indexBuffer, indices.type());
      pass.drawIndexed(indexCount, 1, 0, 0, 0);
    }
  }

  private static float ticks(Minecraft client) {
    return Mth.clamp(client.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0.0F, 1.0F);
  }

  private static double lerp(float alpha, double from, double to) {
    return from + (to - from) * alpha;
  }

  private static float lerp(float alpha, float from, float to) {
    return from + (to - from) * alpha;
  }

  /** Rotates the right and up axes around the forward axis by the given bank angle. */
  private static Basis bank(Basis basis, double angle) {
    // Rotation about the forward axis, which is unchanged. An angle of π/2 turns right into the
    // old up and up into the negated old right.
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    return new Basis(
        basis.rightX * cos + basis.upX * sin,
        basis.rightY * cos + basis.upY * sin,
        basis.rightZ * cos + basis.upZ * sin,
        basis.upX * cos - basis.rightX * sin,
        basis.upY * cos - basis.rightY * sin,
        basis.upZ * cos - basis.rightZ * sin,
        basis.forwardX,
        basis.forwardY,
        basis.forwardZ);
  }

  /**
   * Handle for one butterfly, owned by the caller. It is active from creation until remove is
   * called.
   */
  public static final class Visual {
    private final int family;
    private boolean active = true;
    /**
     * The first update seeds direction, size and alpha, so their previous values equal the current
     * ones instead of the defaults (+X heading, zero size, zero opacity).
     */
    private boolean initialized;
    private double previousX;
    private double previousY;
    private double previousZ;
    private double x;
    private double y;
    private double z;
    private float previousDirectionX = 1.0F;
    private float previousDirectionZ;
    private float directionX = 1.0F;
    private float directionZ;
    private float previousHalfSize;
    private float halfSize;
    private float previousAlpha;
    private float alpha;
    private float previousPitch;
    private float pitch;
    private float previousBank;
    private float bank;
    private float previousWingAngle;
    private float wingAngle;

    private Visual(int family) {
      this.family = family;
    }

    /**
     * Position, pitch, bank and wing angle take their previous values from the caller. Direction,
     * size and alpha take theirs from the last update's current values, so those interpolate
     * across one update only if update runs once per tick.
     */
    public void update(double previousX, double previousY, double previousZ, double x, double y, double z,
        float directionX, float directionZ, float halfSize, float alpha, float previousPitch, float pitch,
        float previousBank, float bank, float previousWingAngle, float wingAngle) {
      if (!this.initialized) {
        this.initialized = true;
        this.directionX = directionX;
        this.directionZ = directionZ;
        this.halfSize = halfSize;
        this.alpha = alpha;
      }
      this.previousX = previousX;
      this.previousY = previousY;
      this.previousZ = previousZ;
      this.x = x;
      this.y = y;
      this.z = z;
      this.previousDirectionX = this.directionX;
      this.previousDirectionZ = this.directionZ;
      this.directionX = directionX;
      this.directionZ = directionZ;
      this.previousHalfSize = this.halfSize;
      this.halfSize = halfSize;
      this.previousAlpha = this.alpha;
      this.alpha = alpha;
      this.previousPitch = previousPitch;
      this.pitch = pitch;
      this.previousBank = previousBank;
      this.bank = bank;
      this.previousWingAngle = previousWingAngle;
      this.wingAngle = wingAngle;
    }

    /**
     * Repeated calls do nothing after the first.
     */
    public void remove() {
      if (this.active) {
        this.active = false;
        VISUALS.remove(this);
      }
    }

    /**
     * Squared distance from the camera to the interpolated position, used both as the sort key and
     * for the range check.
     */
    private double distanceToSqr(Vec3 camera, float alpha) {
      double ax = lerp(alpha, this.previousX, this.x);
      double ay = lerp(alpha, this.previousY, this.y);
      double az = lerp(alpha, this.previousZ, this.z);
      double dx = ax - camera.x();
      double dy = ay - camera.y();
      double dz = az - camera.z();
      return dx * dx + dy * dy + dz * dz;
    }
  }

  private record Point(double x, double y, double z) {
  }

  private record Basis(double rightX, double rightY, double rightZ, double upX, double upY, double upZ,
      double forwardX, double forwardY, double forwardZ) {
  }

  private record ModelPose(double x, double y, double z, double pixelScale, double wingAngle, Basis basis) {
    /**
     * The body lies flat in the right-forward plane, centered at pixel 5.5. Pixel row 0 maps to
     * the front, 5.5 pixels ahead of the center.
     */
    private Point bodyPoint(double px, double py) {
      return transform((px - 5.5D) * this.pixelScale, 0.0D, (5.5D - py) * this.pixelScale);
    }

    /**
     * Each wing hinges at column `side`; the distance from the hinge is rotated about the forward
     * axis by wingAngle. Using the absolute distance makes both wings rise for a positive angle.
     * At 0 the wings lie flat, and at 90° they stand vertical above the hinge lines.
     */
    private Point wingPoint(double px, double py, double side) {
      double sideOffset = (side - 5.5D) * this.pixelScale;
      double distance = (px - side) * this.pixelScale;
      double right = sideOffset + distance * Math.cos(this.wingAngle);
      double up = Math.abs(distance) * Math.sin(this.wingAngle);
      // Small lift keeps the wing quads off the body plane.
      return transform(right, up + 0.002D, (5.5D - py) * this.pixelScale);
    }

    /**
     * Maps model-space offsets along right, up and forward to world coordinates at the butterfly's
     * interpolated position.
     */
    private Point transform(double right, double up, double forward) {
      return new Point(
          this.x + this.basis.rightX * right + this.basis.upX * up + this.basis.forwardX * forward,
          this.y + this.basis.rightY * right + this.basis.upY * up + this.basis.forwardY * forward,
          this.z + this.basis.rightZ * right + this.basis.upZ * up + this.basis.forwardZ * forward);
    }
  }
}

// Stand-in for Minecraft's com.mojang.blaze3d.opengl.GlDevice (not served): an inert device; nothing reaches a GPU.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Inert device: creates holder objects that keep labels, sizes and formats; draws do nothing. */
public class GlDevice implements GpuDevice {
	private static final Logger LOGGER = LoggerFactory.getLogger(GlDevice.class);
	/** Reads a shader file by its resource id (e.g. {@code shine:shaders/post/blur.fsh}); null when no pack holds it. */
	private final Function<Identifier, String> shaderSource;
	/** The pipelines compiled so far (as the game, until the next resource reload). */
	private final Map<RenderPipeline, CompiledRenderPipeline> pipelineCache = new java.util.WeakHashMap<>();
	/** The pipeline locations whose failed compile was logged (once each, where a caller retries every frame). */
	private final Set<Identifier> reportedPipelines = new HashSet<>();
	private final DeviceInfo deviceInfo;
	private final int maxTextureSize;
	private int nextTextureId = 1;
	private boolean closed;
	/** The render passes opened through this device's encoders, in order (a caller may clear it). */
	public final java.util.List<GlRenderPass> renderPasses = new java.util.ArrayList<>();

	public GlDevice(Function<Identifier, String> shaderSource) {
		this.shaderSource = shaderSource;
		this.deviceInfo = new DeviceInfo("Stand-in renderer", "Stand-in vendor", "OpenGL", "none");
		this.maxTextureSize = 16384;
	}

	@Override
	public CommandEncoder createCommandEncoder() {
		return new GlCommandEncoder(this.renderPasses);
	}

	@Override
	public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		return this.createTexture(label == null ? null : label.get(), usage, format, width, height, depthOrLayers, mipLevels);
	}

	@Override
	public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		return new GlTexture(usage, label, format, width, height, depthOrLayers, mipLevels, this.nextTextureId++);
	}

	@Override
	public GpuTextureView createTextureView(GpuTexture texture) {
		return this.createTextureView(texture, 0, texture.getMipLevels());
	}

	@Override
	public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
		return new GpuTextureView(texture, baseMipLevel, mipLevels);
	}

	@Override
	public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
		return new GpuBuffer(label == null ? null : label.get(), usage, size);
	}

	@Override
	public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
		GpuBuffer buffer = new GpuBuffer(label == null ? null : label.get(), usage, data.remaining());
		buffer.storage().put(data.duplicate());
		buffer.storage().clear();
		return buffer;
	}

	@Override
	public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
		return this.pipelineCache.computeIfAbsent(pipeline, this::compilePipeline);
	}

	/** Forgets the compiled pipelines; the host calls it on a resource reload, as the game's shader manager does. */
	public void clearPipelineCache() {
		this.pipelineCache.clear();
	}

	private CompiledRenderPipeline compilePipeline(RenderPipeline pipeline) {
		// As the game: a pipeline whose vertex or fragment source is missing is invalid, with a logged error.
		String missing = this.missingShader(pipeline.getVertexShader(), ".vsh");
		if (missing == null) {
			missing = this.missingShader(pipeline.getFragmentShader(), ".fsh");
		}
		if (missing != null && this.reportedPipelines.add(pipeline.getLocation())) {
			LOGGER.error("Couldn't compile pipeline {}: shader source {} not found", pipeline.getLocation(), missing);
		}
		boolean valid = missing == null;
		return () -> valid;
	}

	/** The shader file that no pack holds, or null. */
	private String missingShader(Identifier shader, String extension) {
		// The game's own shaders (the minecraft namespace) come with the game's resources, which are
		// not here: they count as supplied by the game. Every other namespace is looked up.
		if (shader.getNamespace().equals("minecraft")) {
			return null;
		}
		Identifier file = Identifier.fromNamespaceAndPath(shader.getNamespace(), "shaders/" + shader.getPath() + extension);
		return this.shaderSource.apply(file) == null ? file.toString() : null;
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return this.deviceInfo;
	}

	@Override
	public int getMaxTextureSize() {
		return this.maxTextureSize;
	}

	public boolean isClosed() {
		return this.closed;
	}

	@Override
	public void close() {
		this.closed = true;
	}
}

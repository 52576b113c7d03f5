// Stand-in for Minecraft's net.minecraft.client.renderer.PostChain (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.resource.ResourceHandle;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import org.joml.Vector4f;

/** A loaded post chain: its passes, its persistent targets and the internal targets it makes per frame. */
/*
 * The mod's PostChainAccessor mixin is not applied here (no mixin runtime), so this stand-in
 * implements the accessor itself, as the applied mixin would.
 */
public class PostChain implements AutoCloseable, com.quavolin.mixin.client.accessor.PostChainAccessor {
	public static final Identifier MAIN_TARGET_ID = Identifier.withDefaultNamespace("main");

	private final List<PostPass> passes;
	private final Map<Identifier, PostChainConfig.InternalTarget> internalTargets;
	private final Set<Identifier> externalTargets;
	private final Map<Identifier, RenderTarget> persistentTargets = new HashMap<>();
	private final Projection projection;
	private final ProjectionMatrixBuffer projectionMatrixBuffer;

	private PostChain(List<PostPass> passes, Map<Identifier, PostChainConfig.InternalTarget> internalTargets,
			Set<Identifier> externalTargets, Projection projection, ProjectionMatrixBuffer projectionMatrixBuffer) {
		this.passes = passes;
		this.internalTargets = internalTargets;
		this.externalTargets = externalTargets;
		this.projection = projection;
		this.projectionMatrixBuffer = projectionMatrixBuffer;
	}

	/**
	 * Builds the chain: every target a pass reads or writes must be internal or external, else the
	 * chain fails to load.
	 */
	public static PostChain load(PostChainConfig config, TextureManager textureManager, Set<Identifier> allowedExternalTargets,
			Identifier id, Projection projection, ProjectionMatrixBuffer projectionMatrixBuffer) throws ShaderManager.CompilationException {
		List<PostPass> passes = new ArrayList<>();
		for (int i = 0; i < config.passes().size(); i++) {
			PostChainConfig.Pass pass = config.passes().get(i);
			checkTarget(config, allowedExternalTargets, id, pass.outputTarget());
			for (PostChainConfig.Input input : pass.inputs()) {
				for (Identifier target : input.referencedTargets()) {
					checkTarget(config, allowedExternalTargets, id, target);
				}
			}
			String name = id + "/" + i;
			RenderPipeline pipeline = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
					.withLocation(Identifier.fromNamespaceAndPath(id.getNamespace(), id.getPath() + "/" + i))
					.withVertexShader(pass.vertexShaderId())
					.withFragmentShader(pass.fragmentShaderId())
					.withBindGroupLayout(BindGroupLayouts.PROJECTION)
					.withVertexBinding(0, DefaultVertexFormat.EMPTY)
					.build();
			passes.add(new PostPass(name, pipeline, pass.outputTarget(), pass.uniforms(), pass.inputs()));
		}
		return new PostChain(passes, new LinkedHashMap<>(config.internalTargets()), Set.copyOf(allowedExternalTargets), projection, projectionMatrixBuffer);
	}

	private static void checkTarget(PostChainConfig config, Set<Identifier> external, Identifier chainId, Identifier target)
			throws ShaderManager.CompilationException {
		if (!config.internalTargets().containsKey(target) && !external.contains(target)) {
			throw new ShaderManager.CompilationException("Post chain " + chainId + " uses unknown target " + target);
		}
	}

	public void addToFrame(FrameGraphBuilder frameGraphBuilder, int screenWidth, int screenHeight, TargetBundle targetBundle) {
		GpuBufferSlice projectionSlice = this.projectionMatrixBuffer.getBuffer(this.projection);
		Map<Identifier, ResourceHandle<RenderTarget>> targets = new HashMap<>();
		for (Identifier external : this.externalTargets) {
			ResourceHandle<RenderTarget> handle = targetBundle.get(external);
			if (handle != null) {
				targets.put(external, handle);
			}
		}
		FramePass internalPass = null;
		for (Map.Entry<Identifier, PostChainConfig.InternalTarget> entry : this.internalTargets.entrySet()) {
			Identifier id = entry.getKey();
			PostChainConfig.InternalTarget target = entry.getValue();
			int width = target.width().orElse(screenWidth);
			int height = target.height().orElse(screenHeight);
			if (target.persistent()) {
				RenderTarget persistent = this.getOrCreatePersistentTarget(id, width, height);
				targets.put(id, frameGraphBuilder.importExternal(id.toString(), persistent));
			} else {
				if (internalPass == null) {
					internalPass = frameGraphBuilder.addPass(id + " internal targets");
				}
				// Internal targets here always clear to a zero vector and ignore the config's
				// clearColor. Minecraft builds each internal target's descriptor from that clear
				// colour.
				targets.put(id, internalPass.createsInternal(id.toString(),
						new RenderTargetDescriptor(width, height, true, new Vector4f(), GpuFormat.RGBA8_UNORM)));
			}
		}
		for (PostPass pass : this.passes) {
			pass.addToFrame(frameGraphBuilder, targets, projectionSlice);
		}
		for (Identifier external : this.externalTargets) {
			ResourceHandle<RenderTarget> handle = targets.get(external);
			if (handle != null) {
				targetBundle.replace(external, handle);
			}
		}
	}

	private RenderTarget getOrCreatePersistentTarget(Identifier id, int width, int height) {
		RenderTarget target = this.persistentTargets.get(id);
		if (target == null || target.width != width || target.height != height) {
			if (target != null) {
				target.destroyBuffers();
			}
			target = new TextureTarget(id.toString(), width, height, true, GpuFormat.RGBA8_UNORM);
			this.persistentTargets.put(id, target);
		}
		return target;
	}

	@Override
	public List<PostPass> bloom$getPasses() {
		return this.passes;
	}

	@Override
	public Map<Identifier, RenderTarget> bloom$getPersistentTargets() {
		return this.persistentTargets;
	}

	@Override
	public void close() {
		this.persistentTargets.values().forEach(RenderTarget::destroyBuffers);
		this.persistentTargets.clear();
		for (PostPass pass : this.passes) {
			pass.close();
		}
	}

	/** The external targets a chain reads from and writes back to. */
	public interface TargetBundle {
		void replace(Identifier id, ResourceHandle<RenderTarget> handle);

		ResourceHandle<RenderTarget> get(Identifier id);
	}
}

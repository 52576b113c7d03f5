// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines (not served): only the members this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** The registry of every built pipeline, keyed by location, with the vanilla ones the mod uses. */
public final class RenderPipelines {
	private static final Map<Identifier, RenderPipeline> PIPELINES_BY_LOCATION = new LinkedHashMap<>();

	public static final RenderPipeline.Snippet GLOBALS_SNIPPET = RenderPipeline.builder()
			.withBindGroupLayout(BindGroupLayouts.GLOBALS)
			.buildSnippet();
	public static final RenderPipeline.Snippet MATRICES_PROJECTION_SNIPPET = RenderPipeline.builder(GLOBALS_SNIPPET)
			.withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
			.withBindGroupLayout(BindGroupLayouts.PROJECTION)
			.buildSnippet();
	public static final RenderPipeline.Snippet MATRICES_FOG_SNIPPET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
			.withBindGroupLayout(BindGroupLayouts.FOG)
			.buildSnippet();

	public static final RenderPipeline GUI_TEXTURED = register(RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
			.withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured"))
			.withVertexShader(Identifier.withDefaultNamespace("core/position_tex_color"))
			.withFragmentShader(Identifier.withDefaultNamespace("core/position_tex_color"))
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.build());
	public static final RenderPipeline CELESTIAL = register(RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
			.withLocation(Identifier.withDefaultNamespace("pipeline/celestial"))
			.withVertexShader(Identifier.withDefaultNamespace("core/position_tex"))
			.withFragmentShader(Identifier.withDefaultNamespace("core/position_tex"))
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
			.withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
			.withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.build());
	public static final RenderPipeline STARS = register(RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
			.withLocation(Identifier.withDefaultNamespace("pipeline/stars"))
			.withVertexShader(Identifier.withDefaultNamespace("core/stars"))
			.withFragmentShader(Identifier.withDefaultNamespace("core/stars"))
			.withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
			.withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
			.withVertexBinding(0, DefaultVertexFormat.POSITION)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.build());
	public static final RenderPipeline DEBUG_QUADS = register(RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
			.withLocation(Identifier.withDefaultNamespace("pipeline/debug_quads"))
			.withVertexShader(Identifier.withDefaultNamespace("core/position_color"))
			.withFragmentShader(Identifier.withDefaultNamespace("core/position_color"))
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withCull(false)
			.withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.build());
	public static final RenderPipeline OPAQUE_PARTICLE = register(RenderPipeline.builder(MATRICES_FOG_SNIPPET)
			.withLocation(Identifier.withDefaultNamespace("pipeline/opaque_particle"))
			.withVertexShader(Identifier.withDefaultNamespace("core/particle"))
			.withFragmentShader(Identifier.withDefaultNamespace("core/particle"))
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
			.withVertexBinding(0, DefaultVertexFormat.PARTICLE)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.build());
	public static final RenderPipeline TRANSLUCENT_PARTICLE = register(RenderPipeline.builder(MATRICES_FOG_SNIPPET)
			.withLocation(Identifier.withDefaultNamespace("pipeline/translucent_particle"))
			.withVertexShader(Identifier.withDefaultNamespace("core/particle"))
			.withFragmentShader(Identifier.withDefaultNamespace("core/particle"))
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withVertexBinding(0, DefaultVertexFormat.PARTICLE)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.build());

	private RenderPipelines() {
	}

	public static RenderPipeline register(RenderPipeline pipeline) {
		PIPELINES_BY_LOCATION.put(pipeline.getLocation(), pipeline);
		return pipeline;
	}

	public static RenderPipeline byLocation(Identifier location) {
		return PIPELINES_BY_LOCATION.get(location);
	}

	public static Map<Identifier, RenderPipeline> all() {
		return Collections.unmodifiableMap(PIPELINES_BY_LOCATION);
	}
}

// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderPipeline (not served): only the members this mod uses.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import net.minecraft.resources.Identifier;

/** Keeps every setting its builder was given; nothing is compiled. */
public class RenderPipeline {
	private final Identifier location;
	private final Identifier vertexShader;
	private final Identifier fragmentShader;
	private final List<BindGroupLayout> bindGroupLayouts;
	private final Map<Integer, VertexFormat> vertexBindings;
	private final PrimitiveTopology primitiveTopology;
	private final DepthStencilState depthStencilState;
	private final boolean cull;
	private final ColorTargetState[] colorTargetStates;

	protected RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader,
			List<BindGroupLayout> bindGroupLayouts, Map<Integer, VertexFormat> vertexBindings, PrimitiveTopology primitiveTopology,
			DepthStencilState depthStencilState, boolean cull, ColorTargetState[] colorTargetStates) {
		this.location = location;
		this.vertexShader = vertexShader;
		this.fragmentShader = fragmentShader;
		this.bindGroupLayouts = List.copyOf(bindGroupLayouts);
		this.vertexBindings = Map.copyOf(vertexBindings);
		this.primitiveTopology = primitiveTopology;
		this.depthStencilState = depthStencilState;
		this.cull = cull;
		this.colorTargetStates = colorTargetStates.clone();
	}

	public static Builder builder(Snippet... snippets) {
		Builder builder = new Builder();
		for (Snippet snippet : snippets) {
			builder.withSnippet(snippet);
		}
		return builder;
	}

	public Identifier getLocation() {
		return this.location;
	}

	public Identifier getVertexShader() {
		return this.vertexShader;
	}

	public Identifier getFragmentShader() {
		return this.fragmentShader;
	}

	public List<BindGroupLayout> getBindGroupLayouts() {
		return this.bindGroupLayouts;
	}

	public VertexFormat getVertexFormat() {
		return this.vertexBindings.get(0);
	}

	@Override
	public String toString() {
		return String.valueOf(this.location);
	}

	/** A partial pipeline setting shared by several pipelines. */
	public record Snippet(Optional<Identifier> vertexShader, Optional<Identifier> fragmentShader,
			List<BindGroupLayout> bindGroupLayouts, Map<Integer, VertexFormat> vertexBindings,
			Optional<PrimitiveTopology> primitiveTopology, Optional<DepthStencilState> depthStencilState,
			Optional<Boolean> cull, Optional<ColorTargetState> colorTargetState) {
	}

	public static class Builder {
		private Identifier location;
		private Identifier vertexShader;
		private Identifier fragmentShader;
		private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
		private final Map<Integer, VertexFormat> vertexBindings = new TreeMap<>();
		private PrimitiveTopology primitiveTopology;
		private DepthStencilState depthStencilState;
		private boolean cull = true;
		private ColorTargetState[] colorTargetStates = {ColorTargetState.DEFAULT};

		Builder() {
		}

		void withSnippet(Snippet snippet) {
			snippet.vertexShader().ifPresent(shader -> this.vertexShader = shader);
			snippet.fragmentShader().ifPresent(shader -> this.fragmentShader = shader);
			this.bindGroupLayouts.addAll(snippet.bindGroupLayouts());
			this.vertexBindings.putAll(snippet.vertexBindings());
			snippet.primitiveTopology().ifPresent(topology -> this.primitiveTopology = topology);
			snippet.depthStencilState().ifPresent(state -> this.depthStencilState = state);
			snippet.cull().ifPresent(cull -> this.cull = cull);
			snippet.colorTargetState().ifPresent(state -> this.colorTargetStates = new ColorTargetState[]{state});
		}

		public Builder withLocation(Identifier location) {
			this.location = location;
			return this;
		}

		public Builder withVertexShader(Identifier shader) {
			this.vertexShader = shader;
			return this;
		}

		public Builder withFragmentShader(Identifier shader) {
			this.fragmentShader = shader;
			return this;
		}

		public Builder withBindGroupLayout(BindGroupLayout layout) {
			this.bindGroupLayouts.add(layout);
			return this;
		}

		public Builder withVertexBinding(int slot, VertexFormat format) {
			this.vertexBindings.put(slot, format);
			return this;
		}

		public Builder withPrimitiveTopology(PrimitiveTopology topology) {
			this.primitiveTopology = topology;
			return this;
		}

		public Builder withDepthStencilState(DepthStencilState state) {
			this.depthStencilState = state;
			return this;
		}

		public Builder withCull(boolean cull) {
			this.cull = cull;
			return this;
		}

		public Builder withColorTargetState(ColorTargetState state) {
			this.colorTargetStates = new ColorTargetState[]{state};
			return this;
		}

		public Snippet buildSnippet() {
			return new Snippet(Optional.ofNullable(this.vertexShader), Optional.ofNullable(this.fragmentShader),
					List.copyOf(this.bindGroupLayouts), Map.copyOf(this.vertexBindings), Optional.ofNullable(this.primitiveTopology),
					Optional.ofNullable(this.depthStencilState), Optional.of(this.cull), Optional.ofNullable(this.colorTargetStates.length > 0 ? this.colorTargetStates[0] : null));
		}

		public RenderPipeline build() {
			if (this.location == null) {
				throw new IllegalStateException("Missing location");
			}
			if (this.vertexShader == null || this.fragmentShader == null) {
				throw new IllegalStateException("Missing shader for pipeline " + this.location);
			}
			return new RenderPipeline(this.location, this.vertexShader, this.fragmentShader, this.bindGroupLayouts,
					this.vertexBindings, this.primitiveTopology == null ? PrimitiveTopology.TRIANGLES : this.primitiveTopology,
					this.depthStencilState, this.cull, this.colorTargetStates);
		}
	}
}

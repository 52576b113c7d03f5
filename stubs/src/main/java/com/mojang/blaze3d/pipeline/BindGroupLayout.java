// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.BindGroupLayout (not served): only the members this mod uses.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;
import java.util.ArrayList;
import java.util.List;

/** The named samplers and uniforms a pipeline binds. */
public record BindGroupLayout(List<String> samplers, List<UniformDescription> uniforms) {
	public BindGroupLayout {
		samplers = List.copyOf(samplers);
		uniforms = List.copyOf(uniforms);
	}

	public static Builder builder() {
		return new Builder();
	}

	public record UniformDescription(String name, UniformType type) {
	}

	public static final class Builder {
		private final List<String> samplers = new ArrayList<>();
		private final List<UniformDescription> uniforms = new ArrayList<>();

		public Builder withSampler(String name) {
			this.samplers.add(name);
			return this;
		}

		public Builder withUniform(String name, UniformType type) {
			this.uniforms.add(new UniformDescription(name, type));
			return this;
		}

		public BindGroupLayout build() {
			return new BindGroupLayout(this.samplers, this.uniforms);
		}
	}
}

/*
 * Checks each shine post program in the experimental and rim-light post chains against its
 * fragment source on the classpath: the source's sampler2D names and std140 uniform blocks must
 * match what the pass binds. One frame is rendered with the optional passes on, and the passes are
 * read through the chain accessor after reflecting each owner's runtimeChain field. Block sizes
 * are compared by writing the pass's uniform values into a Std140Builder and sizing the declared
 * members with std140Size. Finally, every static shine post id held by the two owners must be
 * among the checked programs.
 */
package com.quavolin.client.experimental.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.quavolin.client.experimental.config.ExperimentalConfig;
import com.quavolin.client.experimental.config.ExperimentalConfigManager;
import com.quavolin.client.rimlight.render.RimLightRenderer;
import com.quavolin.example.ExampleHost;
import com.quavolin.mixin.client.accessor.PostChainAccessor;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.UniformValue;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every shine post program the mod's chains run ships as a fragment source that declares
 * exactly the samplers and uniform blocks its pass binds, each block as large in std140 as the
 * Java side writes it.
 */
class ShinePostShaderSourcesTest {
	private static final Pattern SAMPLER = Pattern.compile("uniform\\s+sampler2D\\s+(\\w+)\\s*;");
	/**
	 * Group 1 is the block name; group 2 is the raw member text up to the first closing brace.
	 */
	private static final Pattern BLOCK = Pattern.compile("layout\\(std140\\)\\s*uniform\\s+(\\w+)\\s*\\{([^}]*)\\}");
	/**
	 * Only these five member types are recognised; group 2 holds the array length when one is
	 * given.
	 */
	private static final Pattern MEMBER = Pattern.compile("(float|vec2|vec3|vec4|mat4)\\s+\\w+(?:\\[(\\d+)\\])?\\s*;");

	@TempDir
	static Path gameDir;

	@Test
	void everyShinePostPassHasASourceDeclaringItsSamplersAndUniformBlocks() throws Exception {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		host.tick();
		// Every optional pass on: volumetrics, palette, history and the afterimage in the camera's biome.
		ExperimentalConfig config = ExperimentalConfigManager.get().copy();
		config.skyVolumetricRaysEnabled = true;
		config.adaptivePaletteEnabled = true;
		config.motionBlurEnabled = true;
		config.psychedelicAfterimageEnabled = true;
		// The only entry is the id of the biome at the player's block.
		config.psychedelicRefractionBiomeIds = new ArrayList<>(List.of(host.client.level.getBiome(host.client.player.blockPosition())
			.unwrapKey().orElseThrow().identifier().toString()));
		ExperimentalConfigManager.setAndSave(config);
		ExperimentalPostProcessor.onConfigSaved();
		host.frame();

		List<PostPass> passes = new ArrayList<>();
		passes.addAll(((PostChainAccessor) chainOf(ExperimentalPostProcessor.class)).bloom$getPasses());
		passes.addAll(((PostChainAccessor) chainOf(RimLightRenderer.class)).bloom$getPasses());
		Set<Identifier> checked = new TreeSet<>();
		for (PostPass pass : passes) {
			Identifier program = pass.pipeline().getFragmentShader();
			// Programs outside the shine namespace, such as the vanilla blit, have no source under
			// this path and are skipped.
			if (!program.getNamespace().equals("shine")) {
				continue;
			}
			checked.add(program);
			String path = "/assets/shine/shaders/" + program.getPath() + ".fsh";
			String source;
			try (InputStream in = ShinePostShaderSourcesTest.class.getResourceAsStream(path)) {
				assertNotNull(in, path);
				// Line comments are stripped first so commented-out declarations are not matched.
				source = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("//[^\n]*", "");
			}
			// Each input's sampler name with the Sampler suffix must equal the declared sampler2D
			// set exactly, so both extra and missing samplers fail.
			assertEquals(pass.inputs().stream().map(input -> input.samplerName() + "Sampler").collect(Collectors.toSet()),
				SAMPLER.matcher(source).results().map(match -> match.group(1)).collect(Collectors.toSet()), path);
			Matcher block = BLOCK.matcher(source);
			Set<String> declared = new TreeSet<>();
			while (block.find()) {
				declared.add(block.group(1));
				List<UniformValue> written = pass.uniforms().get(block.group(1));
				// A block the pass writes nothing for is still recorded as declared, so the
				// key-set check below fails on it.
				if (written != null) {
					ByteBuffer buffer = ByteBuffer.allocate(8192);
					Std140Builder builder = Std140Builder.intoBuffer(buffer);
					written.forEach(value -> value.writeTo(builder));
					// The written byte count is rounded up to 16 before comparing. For example,
					// one float writes 4 bytes and rounds to 16, the same as std140Size gives for
					// a single float.
					assertEquals(align(buffer.position(), 16), std140Size(block.group(2)), path + " " + block.group(1));
				}
			}
			assertEquals(pass.uniforms().keySet(), declared, path);
		}
		// Every shine post program id the two renderers hold was among the passes checked.
		for (Class<?> owner : List.of(ExperimentalPostProcessor.class, RimLightRenderer.class)) {
			for (Field field : owner.getDeclaredFields()) {
				// Only static Identifier fields are read, so get(null) needs no instance.
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == Identifier.class) {
					field.setAccessible(true);
					Identifier id = (Identifier) field.get(null);
					if (id.getNamespace().equals("shine") && id.getPath().startsWith("post/")) {
						assertTrue(checked.contains(id), id + " was not built");
					}
				}
			}
		}
	}

	private static PostChain chainOf(Class<?> owner) throws ReflectiveOperationException {
		// The field is static and read with a null owner, after the frame above has run.
		Field field = owner.getDeclaredField("runtimeChain");
		field.setAccessible(true);
		return (PostChain) field.get(null);
	}

	private static int std140Size(String members) {
		int offset = 0;
		Matcher member = MEMBER.matcher(members);
		while (member.find()) {
			// Byte sizes: float 4, vec2 8, vec3 12, mat4 64, and vec4 as the default 16.
			int size = switch (member.group(1)) {
				case "float" -> 4;
				case "vec2" -> 8;
				case "vec3" -> 12;
				case "mat4" -> 64;
				default -> 16;
			};
			// vec3 and mat4 align to 16, while float and vec2 align to their own size. A float
			// then a vec3 traces as: float ends at 4, vec3 starts at 16 and ends at 28, and the
			// block rounds to 32.
			int alignment = size == 12 || size == 64 ? 16 : size;
			if (member.group(2) != null) {
				// Array elements are padded to 16 bytes each.
				size = align(size, 16) * Integer.parseInt(member.group(2));
				alignment = 16;
			}
			offset = align(offset, alignment) + size;
		}
		return align(offset, 16);
	}

	private static int align(int value, int alignment) {
		// Rounds up with integer division, for example align(20, 16) is (35 / 16) * 16, which is
		// 32; it expects a non-negative value and a positive alignment.
		return (value + alignment - 1) / alignment * alignment;
	}
}

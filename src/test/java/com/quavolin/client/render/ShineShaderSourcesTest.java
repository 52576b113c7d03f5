/*
 * Loads every mod class whose bytecode mentions withFragmentShader, so those classes' pipelines
 * register. It then walks all registered pipelines that use a shine vertex or fragment shader. For
 * each one it reads the shader source from the classpath and checks that every sampler and uniform
 * block the pipeline's bind group layouts name is declared in the source. For a shine vertex
 * shader it also checks that the `in` attributes equal the vertex format's attribute names. The
 * declarations are found by regular expressions, so they are matched by text, not parsed.
 */
package com.quavolin.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.quavolin.client.BloomModClient;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every shine: shader a pipeline of the mod names ships, with the samplers, uniform blocks and vertex attributes the pipeline binds. */
class ShineShaderSourcesTest {
    /**
     * Matches declarations such as "uniform sampler2D InSampler;" and captures InSampler. The \w*
     * on both sides of "sampler" also admits isampler2D or samplerCube.
     */
    private static final Pattern SAMPLER = Pattern.compile("uniform\\s+\\w*sampler\\w*\\s+(\\w+)\\s*;");
    /**
     * Captures the name of a named uniform block, such as Globals in "uniform Globals {".
     */
    private static final Pattern BLOCK = Pattern.compile("uniform\\s+(\\w+)\\s*\\{");
    /**
     * Multiline mode anchors ^ at each line start. "in vec3 Position;" yields Position, but a
     * declaration with a layout qualifier or a second qualifier does not match.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(?m)^\\s*in\\s+\\w+\\s+(\\w+)\\s*;");

    @TempDir
    static Path gameDir;

    @Test
    void everyShinePipelineShaderShipsWithWhatItsPipelineBinds() throws Exception {
        System.setProperty("fabric.gameDir", gameDir.toString());
        // Load every class of the mod that builds a pipeline, so each registers its pipelines.
        Path classes = Path.of(BloomModClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> files = Files.walk(classes.resolve("com/quavolin"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                // ISO-8859-1 maps each byte to one char, so the method name stored in the constant
                // pool survives as searchable text.
                if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("withFragmentShader")) {
                    // Turns a path relative to the class root, such as com/quavolin/X.class, into
                    // com.quavolin.X.class on any file-system separator.
                    String name = classes.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                    // Initializing the class runs its static initializers.
                    Class.forName(name.substring(0, name.length() - ".class".length()), true, getClass().getClassLoader());
                }
            }
        }

        // The count keeps the test from passing when no shine pipeline was found at all.
        int checked = 0;
        for (RenderPipeline pipeline : RenderPipelines.all().values()) {
            boolean shineVertex = pipeline.getVertexShader().getNamespace().equals("shine");
            boolean shineFragment = pipeline.getFragmentShader().getNamespace().equals("shine");
            if (!shineVertex && !shineFragment) {
                continue;
            }
            // The vertex source is kept apart, since only it is checked for attributes. Samplers
            // and blocks may be declared in either stage, so both sources are searched together.
            String vertex = shineVertex ? source(pipeline.getVertexShader(), ".vsh") : "";
            String sources = vertex + (shineFragment ? source(pipeline.getFragmentShader(), ".fsh") : "");
            Set<String> samplers = names(SAMPLER, sources);
            Set<String> blocks = names(BLOCK, sources);
            for (BindGroupLayout layout : pipeline.getBindGroupLayouts()) {
                layout.samplers().forEach(s -> assertTrue(samplers.contains(s), pipeline + " binds sampler " + s));
                layout.uniforms().forEach(u -> assertTrue(blocks.contains(u.name()), pipeline + " binds uniform block " + u.name()));
            }
            if (shineVertex) {
                // Set.copyOf ignores order and duplicates, so only the set of names has to match.
                assertEquals(Set.copyOf(pipeline.getVertexFormat().getElementAttributeNames()), names(ATTRIBUTE, vertex), pipeline + " vertex attributes");
            }
            checked++;
        }
        assertFalse(checked == 0, "no shine pipeline registered");
    }

    /**
     * Maps an id such as shine:post/bloom_blur with ".fsh" to
     * /assets/shine/shaders/post/bloom_blur.fsh. The leading slash makes the lookup absolute on
     * the classpath.
     */
    private static String source(Identifier shader, String extension) throws IOException {
        String path = "/assets/" + shader.getNamespace() + "/shaders/" + shader.getPath() + extension;
        try (InputStream in = ShineShaderSourcesTest.class.getResourceAsStream(path)) {
            // getResourceAsStream yields null for a missing resource, which fails here with the
            // path in the message.
            assertNotNull(in, "missing shader source " + path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Collects group 1 of every match. Repeated declarations collapse, and a source with no match
     * gives an empty set.
     */
    private static Set<String> names(Pattern pattern, String source) {
        Set<String> names = new HashSet<>();
        Matcher matcher = pattern.matcher(source);
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        return names;
    }
}

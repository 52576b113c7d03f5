/*
 * Reads fabric.mod.json from the compiled output and requires its mixins array to name exactly one
 * config, shine.mixins.json. It merges the config's mixins, client and server lists and rejects
 * duplicates. It then scans the class files under the config's package with ASM, keeping those
 * annotated with @Mixin. The listed names and the compiled names are compared in both directions
 * in one assertion, so a single failure message shows every class that is listed but not built and
 * every one that is built but not listed.
 */
package com.quavolin.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavolin.BloomMod;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * The loader finds the mod's mixins through fabric.mod.json and the mixins JSON it names, which must
 * list exactly the compiled mixin classes.
 */
class MixinConfigTest {
	/**
	 * The annotation's type descriptor, the form in which class files record annotation types.
	 */
	private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";

	@Test
	void modJsonNamesTheMixinsJsonWhichListsExactlyTheCompiledMixins() throws Exception {
		// The root of the compiled classes, which also holds fabric.mod.json and the mixins
		// config.
		Path classes = Path.of(BloomMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		JsonObject mod = JsonParser.parseString(Files.readString(classes.resolve("fabric.mod.json"))).getAsJsonObject();
		List<String> configs = new ArrayList<>();
		for (JsonElement entry : mod.getAsJsonArray("mixins")) {
			// An entry may be a plain string or an object with a "config" key; both forms yield
			// the config file name.
			configs.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
		}
		assertEquals(List.of("shine.mixins.json"), configs);

		JsonObject config = JsonParser.parseString(Files.readString(classes.resolve(configs.get(0)))).getAsJsonObject();
		// Listed names are relative to this package, so compiled names are made relative to it as
		// well.
		String pkg = config.get("package").getAsString();
		List<String> listed = new ArrayList<>();
		// An absent array is skipped, and names from all three arrays are merged into one list.
		for (String side : new String[] {"mixins", "client", "server"}) {
			if (config.has(side)) {
				config.getAsJsonArray(side).forEach(e -> listed.add(e.getAsString()));
			}
		}
		// A TreeSet drops repeats, so a name listed twice, even across two arrays, makes the sizes
		// differ.
		assertEquals(listed.size(), new TreeSet<>(listed).size(), "a mixin is listed twice");

		Map<String, ClassNode> compiled = new TreeMap<>();
		Path root = classes.resolve(pkg.replace('.', '/'));
		try (Stream<Path> files = Files.walk(root)) {
			for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
				ClassNode node = read(file);
				// Both the visible and the invisible lists are searched, so the check holds
				// whatever retention the annotation has.
				if (annotation(node.visibleAnnotations, node.invisibleAnnotations, MIXIN) != null) {
					String name = root.relativize(file).toString().replace('/', '.');
					// Strips ".class", so client/FooMixin.class under the package becomes
					// client.FooMixin, the form the config lists.
					compiled.put(name.substring(0, name.length() - ".class".length()), node);
				}
			}
		}
		TreeSet<String> unlisted = new TreeSet<>(compiled.keySet());
		unlisted.removeAll(listed);
		TreeSet<String> notCompiled = new TreeSet<>(listed);
		notCompiled.removeAll(compiled.keySet());
		// The expected value is empty, so any mismatch fails with both differences in one message,
		// for example "not listed: [client.X] listed, not in the build: [Y]".
		assertEquals("", (unlisted.isEmpty() ? "" : "not listed: " + unlisted) + (notCompiled.isEmpty() ? "" : " listed, not in the build: " + notCompiled));

	}

	private static ClassNode read(Path file) throws IOException {
		ClassNode node = new ClassNode();
		// SKIP_CODE skips method bodies; class-level annotations are still read.
		new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
		return node;
	}

	/**
	 * ASM leaves an annotation list null when a class has none, so null is treated as empty.
	 * Returns the first annotation whose descriptor matches, or null if none does.
	 */
	private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
		for (List<AnnotationNode> annotations : List.of(visible == null ? List.<AnnotationNode>of() : visible,
				invisible == null ? List.<AnnotationNode>of() : invisible)) {
			for (AnnotationNode annotation : annotations) {
				if (annotation.desc.equals(desc)) {
					return annotation;
				}
			}
		}
		return null;
	}
}

package com.quavolin.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The loader finds the mod's mixins through fabric.mod.json and the mixins JSON it names; Mixin then
 * binds each listed class's @Shadow, @Accessor and @Invoker members to its target by name and type.
 */
class MixinConfigTest {
	private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";

	@Test
	void modJsonNamesTheMixinsJsonWhichListsExactlyTheCompiledMixins() throws Exception {
		Path classes = Path.of(BloomMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		JsonObject mod = JsonParser.parseString(Files.readString(classes.resolve("fabric.mod.json"))).getAsJsonObject();
		List<String> configs = new ArrayList<>();
		for (JsonElement entry : mod.getAsJsonArray("mixins")) {
			configs.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
		}
		assertEquals(List.of("shine.mixins.json"), configs);

		JsonObject config = JsonParser.parseString(Files.readString(classes.resolve(configs.get(0)))).getAsJsonObject();
		String pkg = config.get("package").getAsString();
		List<String> listed = new ArrayList<>();
		for (String side : new String[] {"mixins", "client", "server"}) {
			if (config.has(side)) {
				config.getAsJsonArray(side).forEach(e -> listed.add(e.getAsString()));
			}
		}
		assertEquals(listed.size(), new TreeSet<>(listed).size(), "a mixin is listed twice");

		Map<String, ClassNode> compiled = new TreeMap<>();
		Path root = classes.resolve(pkg.replace('.', '/'));
		try (Stream<Path> files = Files.walk(root)) {
			for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
				ClassNode node = read(file);
				if (annotation(node.visibleAnnotations, node.invisibleAnnotations, MIXIN) != null) {
					String name = root.relativize(file).toString().replace('/', '.');
					compiled.put(name.substring(0, name.length() - ".class".length()), node);
				}
			}
		}
		TreeSet<String> unlisted = new TreeSet<>(compiled.keySet());
		unlisted.removeAll(listed);
		TreeSet<String> notCompiled = new TreeSet<>(listed);
		notCompiled.removeAll(compiled.keySet());
		assertEquals("", (unlisted.isEmpty() ? "" : "not listed: " + unlisted) + (notCompiled.isEmpty() ? "" : " listed, not in the build: " + notCompiled));

		List<String> unbound = new ArrayList<>();
		for (ClassNode mixin : compiled.values()) {
			AnnotationNode annotation = annotation(mixin.visibleAnnotations, mixin.invisibleAnnotations, MIXIN);
			if (value(annotation, "value") instanceof List<?> types) {
				for (Object type : types) {
					String target = ((Type) type).getInternalName();
					if (load(classes, target) == null) {
						unbound.add(mixin.name + " -> target " + target);
					} else {
						unbound.addAll(unboundMembers(classes, mixin, target));
					}
				}
			}
			if (value(annotation, "targets") instanceof List<?> names) {
				for (Object name : names) {
					// Named by string: a class of an optional mod may be absent here, as in a game without it.
					String target = ((String) name).replace('.', '/');
					if (load(classes, target) != null) {
						unbound.addAll(unboundMembers(classes, mixin, target));
					}
				}
			}
		}
		assertEquals(List.of(), unbound);
	}

	/** Members Mixin could not bind: "mixin -> member" for each @Shadow/@Accessor/@Invoker without its match. */
	private static List<String> unboundMembers(Path classes, ClassNode mixin, String target) throws IOException {
		List<String> out = new ArrayList<>();
		for (FieldNode field : mixin.fields) {
			if (annotation(field.visibleAnnotations, field.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Shadow;") != null
				&& !field.desc.equals(fieldDesc(classes, target, field.name))) {
				out.add(mixin.name + " -> @Shadow " + field.name + " " + field.desc);
			}
		}
		for (MethodNode method : mixin.methods) {
			Type type = Type.getMethodType(method.desc);
			if (annotation(method.visibleAnnotations, method.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Shadow;") != null
				&& !hasMethod(classes, target, method.name.replaceFirst("^shadow\\$", ""), method.desc)) {
				out.add(mixin.name + " -> @Shadow " + method.name + method.desc);
			}
			AnnotationNode accessor = annotation(method.visibleAnnotations, method.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Accessor;");
			if (accessor != null) {
				String field = (String) value(accessor, "value");
				String desc = type.getArgumentTypes().length == 0 ? type.getReturnType().getDescriptor() : type.getArgumentTypes()[0].getDescriptor();
				if (!desc.equals(fieldDesc(classes, target, field))) {
					out.add(mixin.name + " -> @Accessor " + field + " " + desc);
				}
			}
			AnnotationNode invoker = annotation(method.visibleAnnotations, method.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Invoker;");
			if (invoker != null && !hasMethod(classes, target, (String) value(invoker, "value"), method.desc)) {
				out.add(mixin.name + " -> @Invoker " + value(invoker, "value") + method.desc);
			}
		}
		return out;
	}

	private static String fieldDesc(Path classes, String owner, String name) throws IOException {
		for (ClassNode node = load(classes, owner); node != null; node = node.superName == null ? null : load(classes, node.superName)) {
			for (FieldNode field : node.fields) {
				if (field.name.equals(name)) {
					return field.desc;
				}
			}
		}
		return null;
	}

	private static boolean hasMethod(Path classes, String owner, String name, String desc) throws IOException {
		ClassNode node = load(classes, owner);
		if (node == null) {
			return false;
		}
		for (MethodNode method : node.methods) {
			if (method.name.equals(name) && method.desc.equals(desc)) {
				return true;
			}
		}
		List<String> supers = new ArrayList<>(node.interfaces);
		if (node.superName != null) {
			supers.add(node.superName);
		}
		for (String parent : supers) {
			if (hasMethod(classes, parent, name, desc)) {
				return true;
			}
		}
		return false;
	}

	private static ClassNode load(Path classes, String internalName) throws IOException {
		Path file = classes.resolve(internalName + ".class");
		return Files.isRegularFile(file) ? read(file) : null;
	}

	private static ClassNode read(Path file) throws IOException {
		ClassNode node = new ClassNode();
		new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
		return node;
	}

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

	private static Object value(AnnotationNode annotation, String key) {
		if (annotation.values != null) {
			for (int i = 0; i < annotation.values.size(); i += 2) {
				if (annotation.values.get(i).equals(key)) {
					return annotation.values.get(i + 1);
				}
			}
		}
		return null;
	}
}

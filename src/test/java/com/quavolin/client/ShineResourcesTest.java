/*
 * Cross-checks resource references against the files under /assets/shine on the test class path.
 * References come from four sources: particle definition JSON, the post chain config built by
 * reflection, static Identifier fields found by scanning the mod's class files with ASM, and
 * translatable keys found the same way. Sound events registered in the shine namespace are also
 * checked against sounds.json. Every missing path or key is gathered into one sorted set, so a
 * single failure lists all of them. Identifiers outside the shine namespace are skipped by need.
 */
package com.quavolin.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavolin.BloomMod;
import com.quavolin.example.ExampleHost;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import net.minecraft.client.renderer.PostChainConfig;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Every texture, sound and translation key the mod names is in its own resources. */
class ShineResourcesTest {
	/**
	 * JVM type descriptor of Identifier, compared against field and instruction descriptors in the
	 * bytecode scan.
	 */
	private static final String ID = "Lnet/minecraft/resources/Identifier;";

	@TempDir
	static Path gameDir;

	@Test
	void everyTextureSoundAndTranslationKeyTheModNamesResolvesInItsResources() throws Exception {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost.boot(System.out);
		// Resolved from the test class path, so the check covers whatever resources the build
		// copied there.
		Path assets = Path.of(ShineResourcesTest.class.getResource("/assets/shine").toURI());
		Set<String> missing = new TreeSet<>();

		// Particle definitions: a sprite shine:foo is textures/particle/foo.png.
		try (Stream<Path> files = Files.list(assets.resolve("particles"))) {
			for (Path file : files.toList()) {
				for (JsonElement texture : json(file).getAsJsonArray("textures")) {
					Identifier id = Identifier.parse(texture.getAsString());
					// A sprite shine:foo maps to textures/particle/foo.png.
					need(assets, missing, id, "textures/particle/" + id.getPath() + ".png");
				}
			}
		}

		// The post chain's texture inputs load from textures/effect/<path>.png.
		Class<?> post = Class.forName("com.quavolin.client.experimental.render.ExperimentalPostProcessor");
		Class<?> topology = Class.forName(post.getName() + "$PostTopology");
		Method build = post.getDeclaredMethod("buildRuntimeConfig", int.class, int.class, topology);
		build.setAccessible(true);
		// The record's canonical constructor is located from its component types in declaration
		// order. The arguments below follow that order: true, true, true, 1, true.
		var topologyCtor = topology.getDeclaredConstructor(
			Stream.of(topology.getRecordComponents()).map(RecordComponent::getType).toArray(Class[]::new));
		topologyCtor.setAccessible(true);
		PostChainConfig config = (PostChainConfig) build.invoke(null, 1920, 1080, topologyCtor.newInstance(true, true, true, 1, true));
		// Post chain inputs are kept here so that the static field scan below skips Identifiers
		// already checked as textures/effect paths.
		Set<Identifier> effectInputs = new TreeSet<>();
		for (PostChainConfig.Pass pass : config.passes()) {
			for (PostChainConfig.Input input : pass.inputs()) {
				if (input instanceof PostChainConfig.TextureInput texture) {
					effectInputs.add(texture.location());
					need(assets, missing, texture.location(), "textures/effect/" + texture.location().getPath() + ".png");
				}
			}
		}

		// Every static Identifier of the mod's classes naming a texture file, or a sprite (atlas
		// sprite shine:foo/bar is textures/foo/bar.png). Textures the mod itself registers with the
		// TextureManager at run time are not files.
		Path classes = Path.of(BloomMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Set<String> keys = new TreeSet<>();
		Set<String> runtimeTextures = new TreeSet<>();
		List<String> withIds = new ArrayList<>();
		try (Stream<Path> walk = Files.walk(classes.resolve("com/quavolin"))) {
			// Classes under /example/ are not scanned.
			for (Path file : walk.filter(p -> p.toString().endsWith(".class") && !p.toString().contains("/example/")).toList()) {
				ClassNode node = new ClassNode();
				new ClassReader(Files.readAllBytes(file)).accept(node, 0);
				for (MethodNode method : node.methods) {
					for (AbstractInsnNode insn : method.instructions) {
						// Matches a string constant starting with "shine." whose next real
						// instruction calls Component.translatable. A key built any other way, for
						// example by concatenation, is not collected.
						if (insn instanceof LdcInsnNode ldc && ldc.cst instanceof String key && key.startsWith("shine.")
							&& next(insn) instanceof MethodInsnNode call && call.name.equals("translatable")
							&& call.owner.equals("net/minecraft/network/chat/Component")) {
							keys.add(key);
						}
						// A static Identifier read whose second real instruction after it is
						// TextureManager.register marks a texture created at run time. Such a
						// field is listed so the file check below skips it.
						if (insn instanceof FieldInsnNode get && get.desc.equals(ID) && next(next(insn)) instanceof MethodInsnNode call
							&& call.name.equals("register") && call.owner.endsWith("/TextureManager")) {
							runtimeTextures.add(get.owner.replace('/', '.') + "." + get.name);
						}
					}
				}
				// Only classes with a static Identifier field are loaded by reflection below. This
				// keeps Class.forName from initialising every class of the mod.
				if (node.fields.stream().anyMatch(f -> (f.access & Modifier.STATIC) != 0 && f.desc.endsWith(ID))) {
					withIds.add(node.name.replace('/', '.'));
				}
			}
		}
		for (String className : withIds) {
			// Class.forName initialises the class, so static fields hold their values when read.
			for (Field field : Class.forName(className).getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) || !field.getType().getName().contains("Identifier")
					|| runtimeTextures.contains(className + "." + field.getName())) continue;
				field.setAccessible(true);
				Object value = field.get(null);
				// Identifier arrays are checked element by element, while a single value is
				// wrapped in an array so that both follow one loop.
				for (Object each : value instanceof Identifier[] array ? array : new Object[] {value}) {
					if (!(each instanceof Identifier id) || effectInputs.contains(id)) continue;
					String path = id.getPath();
					// Full paths beginning with textures/ are checked as they stand. Other paths
					// are treated as sprite names only when the field name contains SPRITE or
					// TEXTURE, so shine:foo/bar becomes textures/foo/bar.png.
					if (path.startsWith("textures/")) {
						// textures/atlas/ names an atlas the game stitches, not a file.
						if (path.endsWith(".png") && !path.startsWith("textures/atlas/")) need(assets, missing, id, path);
					} else if (field.getName().contains("SPRITE") || field.getName().contains("TEXTURE")) {
						need(assets, missing, id, "textures/" + path + ".png");
					}
				}
			}
		}

		// Every sound event registered in the shine namespace has a sounds.json entry whose files exist.
		JsonObject sounds = json(assets.resolve("sounds.json"));
		int registered = 0;
		// registered counts the shine sound events, so the test cannot pass without checking any.
		for (Identifier id : BuiltInRegistries.SOUND_EVENT.keySet()) {
			if (!id.getNamespace().equals(BloomMod.MOD_ID)) continue;
			registered++;
			if (!sounds.has(id.getPath())) {
				missing.add("sounds.json entry " + id);
				continue;
			}
			for (JsonElement sound : sounds.getAsJsonObject(id.getPath()).getAsJsonArray("sounds")) {
				// A sounds.json entry is either a bare name or an object with a "name" field. Both
				// resolve to sounds/<path>.ogg.
				Identifier file = Identifier.parse(sound.isJsonObject() ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString());
				need(assets, missing, file, "sounds/" + file.getPath() + ".ogg");
			}
		}
		assertTrue(registered > 0, "no shine sound events registered");

		JsonObject lang = json(assets.resolve("lang/en_us.json"));
		for (String key : keys) {
			if (!lang.has(key)) missing.add("en_us.json key " + key);
		}
		// More than 20 keys must be found, which guards against the bytecode pattern silently
		// matching nothing.
		assertTrue(keys.size() > 20, "translation keys found: " + keys);
		assertTrue(missing.isEmpty(), missing.size() + " missing: " + String.join("\n", missing));
	}

	/**
	 * Only shine-namespace ids are checked, because vanilla or other namespaces are not in these
	 * assets.
	 */
	private static void need(Path assets, Set<String> missing, Identifier id, String path) {
		if (id.getNamespace().equals(BloomMod.MOD_ID) && !Files.isRegularFile(assets.resolve(path))) {
			missing.add(path);
		}
	}

	/**
	 * Skips nodes with a negative opcode, which in ASM are labels, line numbers and frames, so the
	 * search lands on the next executable instruction or returns null at the end.
	 */
	private static AbstractInsnNode next(AbstractInsnNode insn) {
		AbstractInsnNode next = insn.getNext();
		while (next != null && next.getOpcode() < 0) next = next.getNext();
		return next;
	}

	private static JsonObject json(Path file) throws Exception {
		return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
	}
}

package com.quavolin.client.render;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * Finds the texture a render type binds to its Sampler0, the id the entity bloom lookup is keyed
 * by. The render type keeps its texture bindings private, so they are found by walking its fields
 * for a map keyed "Sampler0", with the render type's description text as the fallback.
 */
public final class BloomRenderTypeUtil {
	private static final String SAMPLER_NAME = "Sampler0";
	/**
	 * How many object levels below the render type are searched; the binding map sits one or two
	 * levels down (render type, its setup, the texture map, the binding).
	 */
	private static final int MAX_DEPTH = 4;
	/**
	 * Render types are created once per texture and reused, so this stays small. The cap guards
	 * against a mod that makes a new render type every frame.
	 */
	private static final int MAX_CACHED = 8192;
	private static final Pattern DESCRIBED_SAMPLER = Pattern.compile(
			"Sampler0\\W+(?:[A-Za-z]+\\W+)*?([a-z0-9_.-]+:[a-z0-9_./-]+)");

	private static final Map<RenderType, Optional<Identifier>> CACHE = new ConcurrentHashMap<>();

	private BloomRenderTypeUtil() {
	}

	/**
	 * The Sampler0 texture id, or null for a null render type or one without a Sampler0 texture.
	 */
	public static Identifier sampler0Texture(RenderType renderType) {
		if (renderType == null) {
			return null;
		}
		Optional<Identifier> cached = CACHE.get(renderType);
		if (cached != null) {
			return cached.orElse(null);
		}
		Identifier found = findInFields(renderType);
		if (found == null) {
			found = findInDescription(renderType.toString());
		}
		if (CACHE.size() < MAX_CACHED) {
			CACHE.put(renderType, Optional.ofNullable(found));
		}
		return found;
	}

	private static Identifier findInFields(Object root) {
		try {
			return search(root, 0, Collections.newSetFromMap(new IdentityHashMap<>()));
		} catch (RuntimeException | LinkageError ignored) {
			// Inaccessible fields (or an unexpected layout) leave the text fallback.
			return null;
		}
	}

	private static Identifier search(Object value, int depth, Set<Object> visited) {
		if (value == null || depth > MAX_DEPTH || !visited.add(value)) {
			return null;
		}
		if (value instanceof Map<?, ?> map) {
			Object binding = map.get(SAMPLER_NAME);
			if (binding != null) {
				Identifier id = firstIdentifier(binding, 0, Collections.newSetFromMap(new IdentityHashMap<>()));
				if (id != null) {
					return id;
				}
			}
			for (Object nested : map.values()) {
				Identifier id = search(nested, depth + 1, visited);
				if (id != null) {
					return id;
				}
			}
			return null;
		}
		if (isLeaf(value)) {
			return null;
		}
		for (Class<?> type = value.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
					continue;
				}
				Identifier id = search(read(field, value), depth + 1, visited);
				if (id != null) {
					return id;
				}
			}
		}
		return null;
	}

	/**
	 * The binding for Sampler0 is an id itself, an Optional of one, or a small record holding one.
	 */
	private static Identifier firstIdentifier(Object value, int depth, Set<Object> visited) {
		if (value == null || depth > 2 || !visited.add(value)) {
			return null;
		}
		if (value instanceof Identifier id) {
			return id;
		}
		if (value instanceof Optional<?> optional) {
			return optional.map(inner -> firstIdentifier(inner, depth + 1, visited)).orElse(null);
		}
		if (isLeaf(value)) {
			return null;
		}
		for (Class<?> type = value.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
					continue;
				}
				Identifier id = firstIdentifier(read(field, value), depth + 1, visited);
				if (id != null) {
					return id;
				}
			}
		}
		return null;
	}

	private static Object read(Field field, Object owner) {
		try {
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * JDK types and GPU handles hold no texture ids worth walking into.
	 */
	private static boolean isLeaf(Object value) {
		String name = value.getClass().getName();
		return value instanceof CharSequence
				|| value instanceof Number
				|| value instanceof Boolean
				|| value instanceof Enum<?>
				|| value.getClass().isArray()
				|| name.startsWith("java.")
				|| name.startsWith("com.mojang.blaze3d.");
	}

	/**
	 * Render types describe themselves with their texture bindings, e.g.
	 * "...Sampler0=TextureBinding[location=minecraft:textures/entity/zombie/zombie.png...".
	 */
	private static Identifier findInDescription(String description) {
		if (description == null) {
			return null;
		}
		Matcher matcher = DESCRIBED_SAMPLER.matcher(description);
		if (!matcher.find()) {
			return null;
		}
		try {
			return Identifier.parse(matcher.group(1));
		} catch (RuntimeException ignored) {
			return null;
		}
	}
}

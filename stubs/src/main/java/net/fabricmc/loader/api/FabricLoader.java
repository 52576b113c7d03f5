// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader (not served): only the members this mod uses.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * The loader as the mod sees it. On first use it reads every {@code fabric.mod.json} that the
 * class loader can find (in class-path order) and keeps their ids, names, versions and
 * entrypoints. Entrypoints are created on request ({@link EntrypointContainer#getEntrypoint()}), one
 * instance per declared value and mod.
 *
 * <p>System properties: {@code fabric.gameDir} (default: the working directory),
 * {@code fabric.configDir} (default: {@code <gameDir>/config}), {@code fabric.development}
 * (default false), {@code fabric.side} ({@code client}/{@code server}, default client).
 */
public final class FabricLoader {
	private static volatile FabricLoader instance;

	private final ClassLoader classLoader;
	private final Map<String, Mod> mods = new LinkedHashMap<>();
	private final Map<String, Object> entrypointInstances = new HashMap<>();

	private FabricLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
		readMods();
	}

	public static FabricLoader getInstance() {
		FabricLoader loader = instance;
		if (loader == null) {
			synchronized (FabricLoader.class) {
				loader = instance;
				if (loader == null) {
					ClassLoader cl = Thread.currentThread().getContextClassLoader();
					if (cl == null) cl = FabricLoader.class.getClassLoader();
					loader = new FabricLoader(cl);
					instance = loader;
				}
			}
		}
		return loader;
	}

	// --- mods ---

	public boolean isModLoaded(String id) {
		return mods.containsKey(id);
	}

	public Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(mods.get(id));
	}

	// --- entrypoints ---

	public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
		List<EntrypointContainer<T>> result = new ArrayList<>();
		for (Mod mod : mods.values()) {
			List<String> values = mod.entrypoints.get(key);
			if (values == null) continue;
			for (String value : values) {
				// As the loader: each instance is created when asked for, so a missing class fails that caller alone.
				result.add(new Entry<>(() -> type.cast(create(key, mod, value, type)), mod));
			}
		}
		return result;
	}

	public <T> List<T> getEntrypoints(String key, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (EntrypointContainer<T> container : getEntrypointContainers(key, type)) {
			result.add(container.getEntrypoint());
		}
		return result;
	}

	private synchronized Object create(String key, Mod mod, String value, Class<?> type) {
		String cacheKey = mod.id + "\u0000" + value;
		Object existing = entrypointInstances.get(cacheKey);
		if (existing == null) {
			try {
				existing = instantiate(value);
			} catch (ReflectiveOperationException | LinkageError e) {
				throw new EntrypointException(key, "mod '" + mod.id + "' value '" + value + "'", e);
			}
			entrypointInstances.put(cacheKey, existing);
		}
		if (!type.isInstance(existing)) {
			throw new EntrypointException(key, "mod '" + mod.id + "' value '" + value + "' is a "
					+ existing.getClass().getName() + ", not a " + type.getName(), null);
		}
		return existing;
	}

	/** {@code a.b.C} creates a new instance; {@code a.b.C::name} reads a static field or calls a static no-arg method. */
	private Object instantiate(String value) throws ReflectiveOperationException {
		int sep = value.indexOf("::");
		String className = sep < 0 ? value : value.substring(0, sep);
		Class<?> cls = Class.forName(className, true, classLoader);
		if (sep < 0) {
			var ctor = cls.getDeclaredConstructor();
			ctor.setAccessible(true);
			return ctor.newInstance();
		}
		String member = value.substring(sep + 2);
		for (Field field : cls.getDeclaredFields()) {
			if (field.getName().equals(member) && Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				return field.get(null);
			}
		}
		Method method = cls.getDeclaredMethod(member);
		if (!Modifier.isStatic(method.getModifiers())) {
			throw new NoSuchMethodException(value + " is not static");
		}
		method.setAccessible(true);
		return method.invoke(null);
	}

	// --- environment ---

	public boolean isDevelopmentEnvironment() {
		return Boolean.getBoolean("fabric.development");
	}

	public Path getGameDir() {
		String dir = System.getProperty("fabric.gameDir");
		return (dir == null || dir.isBlank() ? Paths.get("") : Paths.get(dir)).toAbsolutePath().normalize();
	}

	/** The config folder; created if missing. */
	public Path getConfigDir() {
		String dir = System.getProperty("fabric.configDir");
		Path path = dir == null || dir.isBlank()
				? getGameDir().resolve("config")
				: Paths.get(dir).toAbsolutePath().normalize();
		try {
			Files.createDirectories(path);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not create config directory " + path, e);
		}
		return path;
	}

	// --- fabric.mod.json ---

	private void readMods() {
		Enumeration<URL> urls;
		try {
			urls = classLoader.getResources("fabric.mod.json");
		} catch (IOException e) {
			throw new UncheckedIOException("Could not list fabric.mod.json resources", e);
		}
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			JsonObject json;
			try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
				json = JsonParser.parseReader(reader).getAsJsonObject();
			} catch (IOException | RuntimeException e) {
				throw new IllegalStateException("Invalid fabric.mod.json at " + url, e);
			}
			Mod mod = Mod.parse(json, url);
			if (mods.containsKey(mod.id)) {
				throw new IllegalStateException("Duplicate mod id '" + mod.id + "' at " + url);
			}
			mods.put(mod.id, mod);
		}
	}

	private static final class Mod implements ModContainer, ModMetadata {
		final String id;
		final String name;
		final String description;
		final Version version;
		final Map<String, List<String>> entrypoints = new LinkedHashMap<>();

		private Mod(String id, String name, String description, Version version) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.version = version;
		}

		static Mod parse(JsonObject json, URL source) {
			String id = string(json, "id");
			if (id == null || id.isEmpty()) {
				throw new IllegalStateException("fabric.mod.json without \"id\" at " + source);
			}
			String version = string(json, "version");
			String name = string(json, "name");
			Mod mod = new Mod(id, name == null ? id : name, string(json, "description"),
					Version.parse(version == null ? "" : version));
			if (json.has("entrypoints") && json.get("entrypoints").isJsonObject()) {
				for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
					List<String> values = new ArrayList<>();
					JsonElement element = entry.getValue();
					if (element.isJsonArray()) {
						for (JsonElement value : element.getAsJsonArray()) {
							values.add(entrypointValue(value));
						}
					} else {
						values.add(entrypointValue(element));
					}
					mod.entrypoints.put(entry.getKey(), values);
				}
			}
			return mod;
		}

		private static String entrypointValue(JsonElement element) {
			if (element.isJsonObject()) {
				return element.getAsJsonObject().get("value").getAsString();
			}
			return element.getAsString();
		}

		private static String string(JsonObject json, String key) {
			JsonElement element = json.get(key);
			return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
		}

		@Override
		public ModMetadata getMetadata() {
			return this;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public Version getVersion() {
			return version;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDescription() {
			return description == null ? "" : description;
		}

		@Override
		public String toString() {
			return id + " " + version.getFriendlyString();
		}
	}

	private record Entry<T>(java.util.function.Supplier<T> entrypoint, ModContainer provider) implements EntrypointContainer<T> {
		@Override
		public T getEntrypoint() {
			return entrypoint.get();
		}

		@Override
		public ModContainer getProvider() {
			return provider;
		}
	}
}

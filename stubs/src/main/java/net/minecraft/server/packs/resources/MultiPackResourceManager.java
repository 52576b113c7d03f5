// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager (not served): folder packs only.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

/**
 * Packs are folders holding assets/&lt;namespace&gt;/... (or data/...); later folders win.
 * The pack id of a folder is its file name.
 */
public class MultiPackResourceManager implements ResourceManager {
	private final PackType type;
	private final List<Path> packRoots;

	/**
	 * Takes pack folders as paths, whereas Minecraft's constructor takes a list of PackResources
	 * objects, so zip packs and pack metadata are not handled here.
	 */
	public MultiPackResourceManager(PackType type, List<Path> packRoots) {
		this.type = type;
		this.packRoots = List.copyOf(packRoots);
	}

	private Path namespaceDir(Path root, String namespace) {
		return root.resolve(this.type.getDirectory()).resolve(namespace);
	}

	private static String packId(Path root) {
		Path name = root.getFileName();
		return name == null ? root.toString() : name.toString();
	}

	@Override
	public Set<String> getNamespaces() {
		Set<String> namespaces = new TreeSet<>();
		for (Path root : this.packRoots) {
			Path dir = root.resolve(this.type.getDirectory());
			if (!Files.isDirectory(dir)) {
				continue;
			}
			try (Stream<Path> children = Files.list(dir)) {
				children.filter(Files::isDirectory).map(path -> path.getFileName().toString())
					.filter(Identifier::isValidNamespace).forEach(namespaces::add);
			} catch (IOException exception) {
				throw new UncheckedIOException(exception);
			}
		}
		return namespaces;
	}

	@Override
	public List<Resource> getResourceStack(Identifier id) {
		List<Resource> stack = new ArrayList<>();
		for (Path root : this.packRoots) {
			Path file = namespaceDir(root, id.getNamespace()).resolve(id.getPath());
			if (Files.isRegularFile(file)) {
				stack.add(new Resource(packId(root), () -> Files.newInputStream(file)));
			}
		}
		return stack;
	}

	@Override
	public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
		Map<Identifier, Resource> result = new TreeMap<>();
		listResourceStacks(path, filter).forEach((id, stack) -> result.put(id, stack.get(stack.size() - 1)));
		return result;
	}

	@Override
	public Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter) {
		Map<Identifier, List<Resource>> result = new TreeMap<>();
		for (Path root : this.packRoots) {
			for (String namespace : getNamespaces()) {
				Path base = namespaceDir(root, namespace);
				Path dir = base.resolve(path);
				if (!Files.isDirectory(dir)) {
					continue;
				}
				try (Stream<Path> files = Files.walk(dir)) {
					for (Path file : files.filter(Files::isRegularFile).toList()) {
						String relative = base.relativize(file).toString().replace('\\', '/');
						Identifier id = Identifier.tryParse(namespace + ":" + relative);
						if (id != null && filter.test(id)) {
							result.computeIfAbsent(id, ignored -> new ArrayList<>()).add(new Resource(packId(root), () -> Files.newInputStream(file)));
						}
					}
				} catch (IOException exception) {
					throw new UncheckedIOException(exception);
				}
			}
		}
		return result;
	}
}

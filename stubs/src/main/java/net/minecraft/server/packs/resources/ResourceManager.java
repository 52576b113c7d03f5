// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager (not served): only the members this mod uses.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/** Looks resources up across the active packs (later packs win). */
public interface ResourceManager {
	Set<String> getNamespaces();

	/** All packs' copies of one file, lowest priority first. */
	List<Resource> getResourceStack(Identifier id);

	/** The top file under each id whose path starts with path/ and matches the filter. */
	Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);

	/** Every pack's copy under each matching id. */
	Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter);

	default Optional<Resource> getResource(Identifier id) {
		List<Resource> stack = getResourceStack(id);
		return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
	}

	default Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
		return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
	}

	/** No packs. */
	enum Empty implements ResourceManager {
		INSTANCE;

		@Override
		public Set<String> getNamespaces() {
			return Set.of();
		}

		@Override
		public List<Resource> getResourceStack(Identifier id) {
			return List.of();
		}

		@Override
		public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
			return Map.of();
		}

		@Override
		public Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter) {
			return Map.of();
		}
	}
}

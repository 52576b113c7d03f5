// Stand-in for Minecraft's net.minecraft.resources.Identifier (not served): only the members this mod uses.
package net.minecraft.resources;

import java.util.function.UnaryOperator;

import net.minecraft.IdentifierException;

/**
 * A namespaced id "namespace:path". The namespace may hold lowercase letters, digits and {@code _-.};
 * the path may also hold {@code /}. Anything else throws {@link IdentifierException}.
 */
public final class Identifier implements Comparable<Identifier> {
	public static final char NAMESPACE_SEPARATOR = ':';
	public static final String DEFAULT_NAMESPACE = "minecraft";

	private final String namespace;
	private final String path;

	private Identifier(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		return new Identifier(assertValidNamespace(namespace, path), assertValidPath(namespace, path));
	}

	public static Identifier withDefaultNamespace(String path) {
		return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
	}

	/** Parses "ns:path" or "path" (default namespace); throws on invalid characters. */
	public static Identifier parse(String text) {
		return bySeparator(text, NAMESPACE_SEPARATOR);
	}

	/** Like {@link #parse} but returns null for invalid input. */
	public static Identifier tryParse(String text) {
		if (text == null) {
			return null;
		}
		try {
			return parse(text);
		} catch (IdentifierException exception) {
			return null;
		}
	}

	public static Identifier bySeparator(String text, char separator) {
		if (text == null) {
			throw new IdentifierException("Identifier is null");
		}
		int index = text.indexOf(separator);
		if (index >= 0) {
			String path = text.substring(index + 1);
			if (index != 0) {
				return fromNamespaceAndPath(text.substring(0, index), path);
			}
			return withDefaultNamespace(path);
		}
		return withDefaultNamespace(text);
	}

	public String getNamespace() {
		return this.namespace;
	}

	public String getPath() {
		return this.path;
	}

	public Identifier withPath(String path) {
		return fromNamespaceAndPath(this.namespace, path);
	}

	public Identifier withPath(UnaryOperator<String> transform) {
		return withPath(transform.apply(this.path));
	}

	public Identifier withSuffix(String suffix) {
		return withPath(this.path + suffix);
	}

	public static boolean isValidNamespace(String namespace) {
		if (namespace == null) {
			return false;
		}
		for (int i = 0; i < namespace.length(); i++) {
			if (!validNamespaceChar(namespace.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isValidPath(String path) {
		if (path == null) {
			return false;
		}
		for (int i = 0; i < path.length(); i++) {
			if (!validPathChar(path.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean validNamespaceChar(char c) {
		return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.';
	}

	public static boolean validPathChar(char c) {
		return validNamespaceChar(c) || c == '/';
	}

	private static String assertValidNamespace(String namespace, String path) {
		if (!isValidNamespace(namespace)) {
			throw new IdentifierException("Non [a-z0-9_.-] character in namespace of identifier: " + namespace + ":" + path);
		}
		return namespace;
	}

	private static String assertValidPath(String namespace, String path) {
		if (!isValidPath(path)) {
			throw new IdentifierException("Non [a-z0-9/._-] character in path of identifier: " + namespace + ":" + path);
		}
		return path;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		return other instanceof Identifier id && this.namespace.equals(id.namespace) && this.path.equals(id.path);
	}

	@Override
	public int hashCode() {
		return 31 * this.namespace.hashCode() + this.path.hashCode();
	}

	@Override
	public String toString() {
		return this.namespace + ":" + this.path;
	}

	@Override
	public int compareTo(Identifier other) {
		int result = this.path.compareTo(other.path);
		return result != 0 ? result : this.namespace.compareTo(other.namespace);
	}
}

/*
 * Keeps the custom particle definitions and their PNG textures under the Fabric config folder's
 * shine/custom_particles directory. An in-memory State snapshot is read through copies, and a
 * version counter is raised after loads, saves, texture imports and pack imports. init loads
 * definitions.json, replaceAndSave and importTexture change the stored data, and exportPack and
 * importPack move definitions and textures through zip archives with the .shinepack extension. A
 * pack import reads the archive into a staging folder under size, count and ratio limits and
 * checks the JSON and each PNG. It then merges the pack under renamed ids and texture names, moves
 * the textures into place and writes the state, undoing the state and the moved textures if any
 * step fails. Every method that changes data is synchronized, and state and version are volatile
 * so unsynchronized readers see the latest snapshot.
 */
package com.quavolin.client.customparticles;

import com.quavolin.BloomMod;
import com.quavolin.client.config.ShineAtomicFiles;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.fabricmc.loader.api.FabricLoader;

public final class CustomParticleManager {
	/**
	 * Pretty-printing Gson is used for definitions.json on disk and for both JSON entries of
	 * exported packs.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Resolved once when the class initializes; the definitions file, texture folder and import
	 * staging folders all sit under this path.
	 */
	private static final Path ROOT = FabricLoader.getInstance().getConfigDir().resolve("shine").resolve("custom_particles");
	private static final Path CONFIG = ROOT.resolve("definitions.json");
	private static final Path TEXTURES = ROOT.resolve("textures");
	/**
	 * Enforced in three places: sanitizeDefinitions truncates, the merge loop in importPack stops,
	 * and readPack rejects a pack that lists more.
	 */
	private static final int MAX_DEFINITIONS = 64;
	/**
	 * Checked against the pack's size on disk before the archive is opened.
	 */
	private static final long MAX_PACK_FILE_BYTES = 256L * 1024L * 1024L;
	private static final int MAX_PACK_ENTRIES = 256;
	/**
	 * Running total of decompressed bytes over all entries of one pack, counting directories as
	 * nothing.
	 */
	private static final long MAX_PACK_UNCOMPRESSED_BYTES = 256L * 1024L * 1024L;
	/**
	 * Per-entry cap for textures and unrecognised entries, also reused as the size limit for a
	 * single imported texture.
	 */
	private static final int MAX_PACK_ENTRY_BYTES = 64 * 1024 * 1024;
	private static final int MAX_MANIFEST_BYTES = 64 * 1024;
	private static final int MAX_DEFINITIONS_BYTES = 4 * 1024 * 1024;
	private static final int MAX_TEXTURES = 64;
	private static final int MAX_TEXTURE_DIMENSION = 16_384;
	private static final long MAX_TEXTURE_PIXELS = 64L * 1024L * 1024L;
	/**
	 * Ratio of decompressed to compressed bytes per entry: 1000 bytes from 4 compressed is exactly
	 * 250 and passes, 1004 from 4 is 251 and fails.
	 */
	private static final double MAX_COMPRESSION_RATIO = 250.0;
	private static final int MAX_ENTRY_NAME_LENGTH = 512;

	/**
	 * Always replaced by a new State instead of being edited in place, so a reader that grabs it
	 * once sees one consistent snapshot.
	 */
	private static volatile State state = new State();
	/**
	 * Lets callers detect changes by polling; a failed load that falls back to defaults still
	 * increments it.
	 */
	private static volatile long version;

	private CustomParticleManager() {
	}

	public static synchronized void init() {
		load();
	}

	/**
	 * Returns a fresh list built from each definition's copy(), so callers never receive the live
	 * list.
	 */
	public static List<CustomParticleDefinition> definitions() {
		return copyDefinitions(state.definitions);
	}

	/**
	 * Clamped again on read because importPack can store a cap above the limit; 0 reads as 1 and
	 * 50000 reads as 20000.
	 */
	public static int sharedCap() {
		return Math.max(1, Math.min(20_000, state.sharedCap));
	}

	public static long version() {
		return version;
	}

	public static Path rootDirectory() {
		return ROOT;
	}

	/**
	 * Only the last name segment of textureFile is used, so "../x/a.png" resolves to
	 * TEXTURES/a.png; the startsWith test after normalize returns null if the result still leaves
	 * the texture folder.
	 */
	public static Path texturePath(CustomParticleDefinition definition) {
		if (definition == null || definition.textureFile == null || definition.textureFile.isBlank()) {
			return null;
		}
		Path resolved = TEXTURES.resolve(Path.of(definition.textureFile).getFileName().toString()).normalize();
		return resolved.startsWith(TEXTURES) ? resolved : null;
	}

	/**
	 * The new state is swapped in before saving, and save only logs failures, so memory holds the
	 * new definitions even when the disk write fails.
	 */
	public static synchronized void replaceAndSave(List<CustomParticleDefinition> definitions, int sharedCap) {
		State replacement = new State();
		replacement.sharedCap = Math.max(1, Math.min(20_000, sharedCap));
		replacement.definitions = sanitizeDefinitions(definitions);
		state = replacement;
		save();
		version++;
	}

	/**
	 * Extension, size and PNG header are all checked before anything is written to the texture
	 * folder.
	 */
	public static synchronized String importTexture(Path source, String definitionId) throws IOException {
		if (source == null || !Files.isRegularFile(source)) {
			throw new IOException("Texture file does not exist");
		}
		String lower = source.getFileName().toString().toLowerCase(Locale.ROOT);
		if (!lower.endsWith(".png")) {
			throw new IOException("Custom particle textures must be PNG files");
		}
		if (Files.size(source) > MAX_PACK_ENTRY_BYTES) {
			throw new IOException("Custom particle texture is too large");
		}
		validatePng(source);

		Files.createDirectories(TEXTURES);
		// Every character outside letters, digits, underscore and hyphen becomes an underscore,
		// e.g. "my spark!" gives "my_spark_.png", and a null id gives "particle.png"; an existing
		// file of that name is overwritten.
		String safeId = definitionId == null ? "particle" : definitionId.replaceAll("[^a-zA-Z0-9_-]", "_");
		String fileName = safeId + ".png";
		Path target = TEXTURES.resolve(fileName);

		// Copies to a hidden temporary file in the same folder first, so the target is only
		// replaced by a complete file through moveReplacing.
		Path temporary = Files.createTempFile(TEXTURES, "." + safeId + "-", ".png.tmp");
		try {
			Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
			moveReplacing(temporary, target);
			// Clearing the reference marks success, so the finally block deletes the temporary
			// file only when the copy or move failed.
			temporary = null;
		} finally {
			if (temporary != null) {
				Files.deleteIfExists(temporary);
			}
		}
		// Returns just the file name, which is the form texturePath expects in textureFile.
		version++;
		return fileName;
	}

	public static synchronized void exportPack(Path destination, List<CustomParticleDefinition> definitions, int sharedCap) throws IOException {
		if (destination == null) {
			throw new IOException("Missing export path");
		}
		// Appends the extension unless the name already ends with it in any case: "pack" becomes
		// "pack.shinepack" and "A.SHINEPACK" is kept.
		Path output = destination.toString().toLowerCase(Locale.ROOT).endsWith(".shinepack")
			? destination
			: destination.resolveSibling(destination.getFileName() + ".shinepack");
		if (output.getParent() != null) {
			Files.createDirectories(output.getParent());
		}
		// Exports the definitions passed in, sanitized and with a clamped cap, not the live state.
		State exported = new State();
		exported.sharedCap = Math.max(1, Math.min(20_000, sharedCap));
		exported.definitions = sanitizeDefinitions(definitions);
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(output))) {
			zip.putNextEntry(new ZipEntry("manifest.json"));
			// The writer is flushed but never closed between entries, because closing an
			// OutputStreamWriter would also close the zip stream.
			Writer writer = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
			GSON.toJson(new Manifest(), writer);
			writer.flush();
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("definitions.json"));
			GSON.toJson(exported, writer);
			writer.flush();
			zip.closeEntry();
			// When several definitions share a texture, the set makes sure it is written once;
			// definitions whose texture file is absent are exported without it.
			Set<String> copied = new HashSet<>();
			for (CustomParticleDefinition definition : exported.definitions) {
				Path texture = texturePath(definition);
				if (texture != null && Files.isRegularFile(texture) && copied.add(definition.textureFile)) {
					zip.putNextEntry(new ZipEntry("textures/" + definition.textureFile));
					Files.copy(texture, zip);
					zip.closeEntry();
				}
			}
		}
	}

	public static synchronized void importPack(Path source) throws IOException {
		if (source == null || !Files.isRegularFile(source)) {
			throw new IOException("Pack file does not exist");
		}
		if (Files.size(source) > MAX_PACK_FILE_BYTES) {
			throw new IOException("Custom particle pack is too large (maximum 256 MiB)");
		}

		Files.createDirectories(ROOT);
		// Staging lives under ROOT, beside the texture folder, which keeps the later moves on the
		// same file system in the usual setup.
		Path staging = Files.createTempDirectory(ROOT, ".import-");
		List<Path> committedTextures = new ArrayList<>();
		// Captured before any change so every failure path can restore it.
		State previousState = state;

		try {
			PackContents contents = readPack(source, staging);
			State imported = contents.state;
			List<CustomParticleDefinition> importedDefinitions = sanitizeDefinitions(imported.definitions);
			State merged = new State();
			// Takes the larger cap, e.g. 1200 current and 5000 imported gives 5000; values above
			// 20000 are clamped only when read through sharedCap().
			merged.sharedCap = Math.max(state.sharedCap, imported.sharedCap);
			merged.definitions = new ArrayList<>(state.definitions);
			Set<String> ids = new HashSet<>();
			for (CustomParticleDefinition definition : merged.definitions) {
				ids.add(definition.id);
			}

			List<CustomParticleDefinition> accepted = new ArrayList<>();
			for (CustomParticleDefinition definition : importedDefinitions) {
				// Stops once current plus accepted reaches 64: with 60 existing and 10 incoming,
				// only the first 4 are accepted.
				if (merged.definitions.size() + accepted.size() >= MAX_DEFINITIONS) {
					break;
				}
				String base = definition.id;
				int suffix = 2;
				// Imported ids that clash with existing or earlier ones get numbered suffixes: a
				// second "spark" becomes "spark_2", a third "spark_3".
				while (!ids.add(definition.id)) {
					definition.id = base + "_" + suffix++;
				}
				accepted.add(definition);
			}

			Files.createDirectories(TEXTURES);
			// Names from current definitions and from files already in the folder are both
			// reserved, so an imported texture never overwrites either.
			Set<String> usedTextureNames = existingTextureNames();
			Map<String, String> destinationNames = new HashMap<>();
			Map<String, Path> stagedByDestination = new HashMap<>();
			// A definition whose texture is not in the pack must point at a file already in the
			// folder, otherwise the whole import fails; a pack texture used by several definitions
			// is given one destination name, keyed by its lowercase name.
			for (CustomParticleDefinition definition : accepted) {
				if (definition.textureFile == null || definition.textureFile.isBlank()) {
					continue;
				}
				String originalName = safeTextureFileName(definition.textureFile);
				String lookupName = originalName.toLowerCase(Locale.ROOT);
				Path stagedTexture = contents.textures.get(lookupName);
				if (stagedTexture == null) {
					Path existing = TEXTURES.resolve(originalName);
					if (!Files.isRegularFile(existing)) {
						throw new IOException("Custom particle pack is missing texture: " + originalName);
					}
					definition.textureFile = originalName;
					continue;
				}
				String destinationName = destinationNames.get(lookupName);
				if (destinationName == null) {
					destinationName = uniqueTextureName(originalName, usedTextureNames);
					usedTextureNames.add(destinationName);
					destinationNames.put(lookupName, destinationName);
					stagedByDestination.put(destinationName, stagedTexture);
				}
				definition.textureFile = destinationName;
			}

			merged.definitions.addAll(accepted);
			// Each successful move is recorded so the catch block can delete exactly the files
			// this import added.
			for (Map.Entry<String, Path> entry : stagedByDestination.entrySet()) {
				Path destination = TEXTURES.resolve(entry.getKey());
				moveNew(entry.getValue(), destination);
				committedTextures.add(destination);
			}

			// State is swapped before writing; if the write fails, the previous state is restored
			// here and again in the outer catch, which also deletes the moved textures.
			state = merged;
			try {
				writeState(merged);
			} catch (IOException exception) {
				state = previousState;
				throw exception;
			}
			version++;
		} catch (IOException | RuntimeException exception) {
			state = previousState;
			for (Path committed : committedTextures) {
				try {
					Files.deleteIfExists(committed);
				} catch (IOException cleanupFailure) {
					exception.addSuppressed(cleanupFailure);
				}
			}
			if (exception instanceof IOException ioException) {
				throw ioException;
			}
			throw new IOException("Failed to import custom particle pack", exception);
		} finally {
			// Always removes the staging folder, including staged textures that were never moved.
			deleteTree(staging);
		}
	}

	private static PackContents readPack(Path source, Path staging) throws IOException {
		byte[] manifestBytes = null;
		byte[] definitionsBytes = null;
		Map<String, Path> textures = new HashMap<>();
		Set<String> entryNames = new HashSet<>();
		long totalBytes = 0;
		int entryCount = 0;
		int textureCount = 0;

		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(source))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Directories count toward the entry limit as well.
				if (++entryCount > MAX_PACK_ENTRIES) {
					throw new IOException("Custom particle pack contains too many entries (maximum 256)");
				}
				String name = normalizeEntryName(entry.getName());
				String lookupName = name.toLowerCase(Locale.ROOT);
				// Duplicates are detected case-insensitively, so "Manifest.json" next to
				// "manifest.json" is rejected.
				if (!entryNames.add(lookupName)) {
					throw new IOException("Custom particle pack contains a duplicate entry: " + name);
				}
				if (entry.isDirectory()) {
					zip.closeEntry();
					continue;
				}

				int maximumBytes = maximumEntryBytes(lookupName);
				// getSize returns -1 when the size is unknown; the size checks here then pass, and
				// only the bytes actually read are limited below.
				long declaredSize = entry.getSize();
				if (declaredSize > maximumBytes) {
					throw new IOException("Custom particle pack entry is too large: " + name);
				}
				if (declaredSize >= 0 && totalBytes + declaredSize > MAX_PACK_UNCOMPRESSED_BYTES) {
					throw new IOException("Custom particle pack expands beyond the 256 MiB limit");
				}

				long entryBytes;
				if ("manifest.json".equals(lookupName)) {
					manifestBytes = readBoundedEntry(zip, name, maximumBytes);
					entryBytes = manifestBytes.length;
				} else if ("definitions.json".equals(lookupName)) {
					definitionsBytes = readBoundedEntry(zip, name, maximumBytes);
					entryBytes = definitionsBytes.length;
				} else if (lookupName.startsWith("textures/") && lookupName.endsWith(".png")) {
					if (++textureCount > MAX_TEXTURES) {
						throw new IOException("Custom particle pack contains too many textures (maximum 64)");
					}
					// Textures are keyed by file name alone, so "textures/a/x.png" and
					// "textures/b/X.png" collide and the pack is rejected.
					String originalName = safeTextureFileName(Path.of(name).getFileName().toString());
					String textureKey = originalName.toLowerCase(Locale.ROOT);
					if (textures.containsKey(textureKey)) {
						throw new IOException("Custom particle pack contains duplicate texture names: " + originalName);
					}
					// Staged files use numbered names, so nothing from the archive's naming
					// reaches the staging path.
					Path stagedTexture = staging.resolve("texture-" + textureCount + ".png");
					entryBytes = copyBoundedEntry(zip, stagedTexture, name, maximumBytes);
					validatePng(stagedTexture);
					textures.put(textureKey, stagedTexture);
				} else {
					// Unrecognised entries are read and discarded, but still count toward the size
					// and ratio limits.
					entryBytes = drainBoundedEntry(zip, name, maximumBytes);
				}

				totalBytes += entryBytes;
				if (totalBytes > MAX_PACK_UNCOMPRESSED_BYTES) {
					throw new IOException("Custom particle pack expands beyond the 256 MiB limit");
				}
				long compressedSize = entry.getCompressedSize();
				// Checked after reading, once the real decompressed size is known; an unknown
				// compressed size (-1) skips the check.
				if (entryBytes > 0 && compressedSize > 0 && (double) entryBytes / (double) compressedSize > MAX_COMPRESSION_RATIO) {
					throw new IOException("Custom particle pack entry has an unsafe compression ratio: " + name);
				}
				zip.closeEntry();
			}
		}

		if (manifestBytes == null) {
			throw new IOException("This is not a valid Shine custom particle pack (manifest.json is missing)");
		}
		if (definitionsBytes == null) {
			throw new IOException("This pack has no custom particle definitions");
		}

		JsonObject manifestRoot;
		JsonObject definitionsRoot;
		State imported;
		try (
			Reader manifestReader = new InputStreamReader(new ByteArrayInputStream(manifestBytes), StandardCharsets.UTF_8);
			Reader definitionsReader = new InputStreamReader(new ByteArrayInputStream(definitionsBytes), StandardCharsets.UTF_8)
		) {
			manifestRoot = JsonParser.parseReader(manifestReader).getAsJsonObject();
			definitionsRoot = JsonParser.parseReader(definitionsReader).getAsJsonObject();
			imported = GSON.fromJson(definitionsRoot, State.class);
		} catch (RuntimeException exception) {
			throw new IOException("Custom particle pack contains invalid JSON", exception);
		}

		int manifestSchema = requiredInt(manifestRoot, "schemaVersion");
		String manifestType = requiredString(manifestRoot, "type");
		int definitionsSchema = requiredInt(definitionsRoot, "schemaVersion");
		// Only the type "shine-custom-particles" with schema 1 or 2 is accepted.
		if (!"shine-custom-particles".equals(manifestType) || manifestSchema < 1 || manifestSchema > 2) {
			throw new IOException("Custom particle pack manifest is invalid or unsupported");
		}
		if (imported == null) {
			throw new IOException("This pack has no custom particle definitions");
		}
		if (definitionsSchema < 1 || definitionsSchema > 2) {
			throw new IOException("Custom particle definition schema is unsupported");
		}
		// An oversized pack is rejected here instead of being cut down like the live list.
		if (imported.definitions != null && imported.definitions.size() > MAX_DEFINITIONS) {
			throw new IOException("Custom particle pack contains too many definitions (maximum 64)");
		}

		return new PackContents(imported, textures);
	}

	/**
	 * The IOException for a missing field is not a RuntimeException, so it passes through
	 * unwrapped; a non-numeric value such as "two" throws NumberFormatException and is wrapped.
	 */
	private static int requiredInt(JsonObject root, String key) throws IOException {
		try {
			if (root == null || !root.has(key) || !root.get(key).isJsonPrimitive()) {
				throw new IOException("Custom particle pack is missing required field: " + key);
			}
			return root.get(key).getAsInt();
		} catch (RuntimeException exception) {
			throw new IOException("Custom particle pack has an invalid field: " + key, exception);
		}
	}

	/**
	 * Any JSON primitive is accepted and turned into text, so a number or boolean becomes its
	 * string form.
	 */
	private static String requiredString(JsonObject root, String key) throws IOException {
		try {
			if (root == null || !root.has(key) || !root.get(key).isJsonPrimitive()) {
				throw new IOException("Custom particle pack is missing required field: " + key);
			}
			return root.get(key).getAsString();
		} catch (RuntimeException exception) {
			throw new IOException("Custom particle pack has an invalid field: " + key, exception);
		}
	}

	/**
	 * Expects the lowercase entry name that readPack passes in.
	 */
	private static int maximumEntryBytes(String name) {
		if ("manifest.json".equals(name)) {
			return MAX_MANIFEST_BYTES;
		}
		if ("definitions.json".equals(name)) {
			return MAX_DEFINITIONS_BYTES;
		}
		return MAX_PACK_ENTRY_BYTES;
	}

	/**
	 * Backslashes are turned into slashes before the checks, so "textures\..\x.png" is caught as a
	 * ".." segment; absolute names and names such as "C:x" are rejected too.
	 */
	private static String normalizeEntryName(String rawName) throws IOException {
		String name = rawName == null ? "" : rawName.replace('\\', '/');
		if (name.isBlank() || name.length() > MAX_ENTRY_NAME_LENGTH || name.startsWith("/") || name.matches("^[A-Za-z]:.*")) {
			throw new IOException("Custom particle pack contains an invalid entry name");
		}
		for (String segment : name.split("/")) {
			if ("..".equals(segment)) {
				throw new IOException("Custom particle pack contains an unsafe entry: " + name);
			}
		}
		return name;
	}

	private static byte[] readBoundedEntry(ZipInputStream zip, String name, int maximumBytes) throws IOException {
		// Starts with a buffer of at most 8 KiB that grows as bytes arrive.
		ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maximumBytes, 8 * 1024));
		copyBounded(zip, output, name, maximumBytes);
		return output.toByteArray();
	}

	/**
	 * A file cut short by the size limit stays in staging until deleteTree removes it.
	 */
	private static long copyBoundedEntry(ZipInputStream zip, Path target, String name, int maximumBytes) throws IOException {
		try (OutputStream output = Files.newOutputStream(target)) {
			return copyBounded(zip, output, name, maximumBytes);
		}
	}

	private static long drainBoundedEntry(ZipInputStream zip, String name, int maximumBytes) throws IOException {
		return copyBounded(zip, OutputStream.nullOutputStream(), name, maximumBytes);
	}

	/**
	 * The running total is tested before each chunk is written, so the output never exceeds
	 * maximumBytes; for the 64 KiB manifest, the chunk that crosses 65536 bytes is rejected
	 * unwritten.
	 */
	private static long copyBounded(ZipInputStream zip, OutputStream output, String name, int maximumBytes) throws IOException {
		byte[] buffer = new byte[8 * 1024];
		long total = 0;
		int read;
		while ((read = zip.read(buffer)) != -1) {
			total += read;
			if (total > maximumBytes) {
				throw new IOException("Custom particle pack entry is too large: " + name);
			}
			output.write(buffer, 0, read);
		}
		return total;
	}

	/**
	 * Strips directories and requires a ".png" ending in any case and at most 255 characters;
	 * Path.of can throw for characters the file system forbids, and that is reported as an invalid
	 * name.
	 */
	private static String safeTextureFileName(String requested) throws IOException {
		if (requested == null || requested.isBlank()) {
			throw new IOException("Custom particle texture has no file name");
		}
		String fileName;
		try {
			fileName = Path.of(requested).getFileName().toString();
		} catch (RuntimeException exception) {
			throw new IOException("Custom particle texture has an invalid file name", exception);
		}
		if (fileName.isBlank() || fileName.length() > 255 || !fileName.toLowerCase(Locale.ROOT).endsWith(".png")) {
			throw new IOException("Custom particle texture must be a valid PNG file name");
		}
		return fileName;
	}

	/**
	 * Original case is kept in the set, while uniqueTextureName compares names without regard to
	 * case.
	 */
	private static Set<String> existingTextureNames() throws IOException {
		Set<String> usedTextureNames = new HashSet<>();
		for (CustomParticleDefinition definition : state.definitions) {
			if (definition.textureFile != null && !definition.textureFile.isBlank()) {
				usedTextureNames.add(definition.textureFile);
			}
		}
		if (Files.isDirectory(TEXTURES)) {
			try (Stream<Path> stream = Files.list(TEXTURES)) {
				stream.filter(Files::isRegularFile)
					.forEach(path -> usedTextureNames.add(path.getFileName().toString()));
			}
		}
		return usedTextureNames;
	}

	/**
	 * For a taken name, "spark.png" becomes "spark_imported_2.png", then "_3" and so on until no
	 * name in the set matches ignoring case.
	 */
	private static String uniqueTextureName(String requested, Set<String> used) {
		if (!containsIgnoreCase(used, requested)) {
			return requested;
		}
		String base = requested.toLowerCase(Locale.ROOT).endsWith(".png")
			? requested.substring(0, requested.length() - 4)
			: requested;
		int suffix = 2;
		String candidate;
		do {
			candidate = base + "_imported_" + suffix++ + ".png";
		} while (containsIgnoreCase(used, candidate));
		return candidate;
	}

	private static boolean containsIgnoreCase(Set<String> names, String requested) {
		for (String name : names) {
			if (name.equalsIgnoreCase(requested)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads only the image header through an ImageReader, and the format reported by the reader
	 * must be PNG whatever the file extension says.
	 */
	private static void validatePng(Path source) throws IOException {
		try (ImageInputStream input = ImageIO.createImageInputStream(source.toFile())) {
			if (input == null) {
				throw new IOException("Unable to read custom particle PNG");
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
			if (!readers.hasNext()) {
				throw new IOException("Custom particle texture is not a valid PNG");
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(input, true, true);
				if (!"png".equalsIgnoreCase(reader.getFormatName())) {
					throw new IOException("Custom particle texture is not a valid PNG");
				}
				int width = reader.getWidth(0);
				int height = reader.getHeight(0);
				// Width times height is computed as a long: 16384 by 4096 is 67,108,864 pixels and
				// passes, while 16384 by 4097 fails.
				if (width < 1 || height < 1 || width > MAX_TEXTURE_DIMENSION || height > MAX_TEXTURE_DIMENSION
					|| (long) width * (long) height > MAX_TEXTURE_PIXELS) {
					throw new IOException("Custom particle PNG dimensions are too large (maximum 16384 px and 67 megapixels)");
				}
			} finally {
				reader.dispose();
			}
		}
	}

	/**
	 * Refuses to overwrite an existing file, and falls back to a plain move where an atomic move
	 * is unsupported.
	 */
	private static void moveNew(Path source, Path target) throws IOException {
		if (Files.exists(target)) {
			throw new IOException("Custom particle texture already exists: " + target.getFileName());
		}
		try {
			Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException exception) {
			Files.move(source, target);
		}
	}

	/**
	 * Same fallback as moveNew, but replaces the target, which importTexture relies on to
	 * overwrite a texture with the same id.
	 */
	private static void moveReplacing(Path source, Path target) throws IOException {
		try {
			Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException exception) {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Reverse path order puts children before their parents, so each directory is empty when its
	 * turn comes; failures are only logged so cleanup never hides the import's own error.
	 */
	private static void deleteTree(Path root) {
		if (root == null || !Files.exists(root)) {
			return;
		}
		try (Stream<Path> stream = Files.walk(root)) {
			stream.sorted(Comparator.reverseOrder()).forEach(path -> {
				try {
					Files.deleteIfExists(path);
				} catch (IOException exception) {
					BloomMod.LOGGER.warn("Failed to clean custom particle import staging file {}", path, exception);
				}
			});
		} catch (IOException exception) {
			BloomMod.LOGGER.warn("Failed to clean custom particle import staging directory {}", root, exception);
		}
	}

	/**
	 * A missing file writes default state; any failure falls back to defaults in memory without
	 * saving, so the existing file is left untouched.
	 */
	private static void load() {
		try {
			Files.createDirectories(TEXTURES);
			if (!Files.isRegularFile(CONFIG)) {
				state = new State();
				save();
				version++;
				return;
			}
			State parsed = ShineAtomicFiles.readUtf8WithBackup(CONFIG, reader -> GSON.fromJson(reader, State.class));
			if (parsed == null) {
				parsed = new State();
			}
			// Loaded data is clamped and sanitized just like data arriving from replaceAndSave.
			parsed.sharedCap = Math.max(1, Math.min(20_000, parsed.sharedCap));
			parsed.definitions = sanitizeDefinitions(parsed.definitions);
			state = parsed;
			version++;
		} catch (Exception exception) {
			BloomMod.LOGGER.error("Failed to load Shine custom particles", exception);
			state = new State();
			version++;
		}
	}

	/**
	 * Logs instead of throwing, unlike writeState, which importPack calls directly so it can roll
	 * back.
	 */
	private static void save() {
		try {
			writeState(state);
		} catch (IOException exception) {
			BloomMod.LOGGER.error("Failed to save Shine custom particles", exception);
		}
	}

	private static void writeState(State value) throws IOException {
		ShineAtomicFiles.writeUtf8(CONFIG, writer -> GSON.toJson(value, writer));
	}

	/**
	 * Null entries and entries past 64 are dropped, each kept entry goes through sanitized(), and
	 * clashing ids get suffixes: ids "a", "a", "a_2" become "a", "a_2", "a_2_2".
	 */
	private static List<CustomParticleDefinition> sanitizeDefinitions(List<CustomParticleDefinition> definitions) {
		List<CustomParticleDefinition> safe = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		if (definitions != null) {
			for (CustomParticleDefinition raw : definitions) {
				if (raw == null || safe.size() >= MAX_DEFINITIONS) {
					continue;
				}
				CustomParticleDefinition definition = raw.sanitized();
				String base = definition.id;
				int suffix = 2;
				while (!ids.add(definition.id)) {
					definition.id = base + "_" + suffix++;
				}
				safe.add(definition);
			}
		}
		return safe;
	}

	private static List<CustomParticleDefinition> copyDefinitions(List<CustomParticleDefinition> definitions) {
		List<CustomParticleDefinition> copies = new ArrayList<>();
		if (definitions != null) {
			for (CustomParticleDefinition definition : definitions) {
				if (definition != null) {
					copies.add(definition.copy());
				}
			}
		}
		return copies;
	}

	/**
	 * Serialized form of definitions.json and of a pack's definitions entry; the field
	 * initializers are the defaults for a fresh state.
	 */
	private static final class State {
		private int schemaVersion = 2;
		private int sharedCap = 1200;
		private List<CustomParticleDefinition> definitions = new ArrayList<>();
	}

	/**
	 * Written as manifest.json on export; readPack checks these same two fields.
	 */
	private static final class Manifest {
		private int schemaVersion = 2;
		private String type = "shine-custom-particles";
	}

	/**
	 * textures maps each lowercase texture file name to its staged file.
	 */
	private record PackContents(State state, Map<String, Path> textures) {
	}
}

package com.quavolin.client.config;

import com.quavolin.BloomMod;
import com.quavolin.client.experimental.config.ExperimentalConfigDomains;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class ShineConfigScreen extends FixedScaleScreen {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private static final Path PRESET_DIR = FabricLoader.getInstance().getConfigDir().resolve("shine_presets");

	private final List<ShinePresetLibrary.Entry> presetEntries = new ArrayList<>();
	private final List<ShinePresetLibrary.Entry> presetStack = new ArrayList<>();
	private int selectedPreset;
	private int previousPreset;
	private int applyMessageTicks;
	private String applyMessage = "Applied";
	private record PresetExportResult(Path jsonPath, Path packagePath) {
	}

	private record ZipPayload(String name, byte[] data) {
	}

	/**
	 * The list is refilled in place because presetStack is final and shared by the screen.
	 */
	private void normalizePresetStack() {
		List<ShinePresetLibrary.Entry> normalized = ShinePresetLibrary.withBasePresetAtBottom(presetStack);
		presetStack.clear();
		presetStack.addAll(normalized);
	}

	/**
	 * Drops are kept at or above the base preset's position. Without a base, the index may equal
	 * size(), which means append.
	 */
	private int clampPresetDropIndexToBase(int dropIndex) {
		for (int i = 0; i < presetStack.size(); i++) {
			if (ShinePresetLibrary.isBasePreset(presetStack.get(i))) {
				return Math.min(dropIndex, i);
			}
		}
		return Mth.clamp(dropIndex, 0, presetStack.size());
	}

	private int presetEntryIndex(String id, int fallback) {
		if (id != null && !id.isBlank()) {
			for (int i = 0; i < presetEntries.size(); i++) {
				if (id.equals(presetEntries.get(i).id())) {
					return i;
				}
			}
		}
		// An unknown or blank id falls back to the clamped index. With no entries this returns 0,
		// which is not a valid index.
		return Mth.clamp(fallback, 0, Math.max(0, presetEntries.size() - 1));
	}

	private ShinePresetLibrary.Entry selectedPresetEntry() {
		if (presetEntries.isEmpty()) {
			return null;
		}
		// Stored indices can be out of range after a reload, so they are clamped on read.
		int index = Mth.clamp(this.selectedPreset, 0, presetEntries.size() - 1);
		return presetEntries.get(index);
	}

	private ShinePresetLibrary.Entry previousPresetEntry() {
		if (presetEntries.isEmpty()) {
			return null;
		}
		int index = Mth.clamp(this.previousPreset, 0, presetEntries.size() - 1);
		return presetEntries.get(index);
	}

	private String selectedPresetName() {
		ShinePresetLibrary.Entry preset = selectedPresetEntry();
		return preset == null ? "None" : preset.name();
	}

	private void showLandingMessage(String message) {
		this.applyMessage = message;
		this.applyMessageTicks = 50;
	}

	private PresetExportResult exportPreset(String name, String author, String description,
		ExportPresetOptions options) throws IOException {
		// Null options export with defaults and no preview images.
		ExportPresetOptions exportOptions = options == null ? ExportPresetOptions.defaults(List.of()) : options;
		String presetName = name == null || name.isBlank() ? "Shine Preset" : name.trim();
		String presetAuthor = author == null ? "" : author.trim();
		String safeBaseName = safePresetBaseName(presetName);
		JsonObject exportedSections = selectedPresetOverrides(ShinePresetStateManager.currentOverridesForExport(), exportOptions);
		// This throws before any directory or file is created, so a rejected export leaves the
		// disk untouched.
		if (exportedSections.size() == 0) {
			throw new IOException("None of the selected settings differ from the preset stack below Your Edits.");
		}

		Files.createDirectories(PRESET_DIR);
		List<String> imageIds = installPresetPreviewImages(safeBaseName, exportOptions.imageFiles());
		JsonObject preset = new JsonObject();
		preset.addProperty("schema", "shine-preset-v2");
		preset.addProperty("name", presetName);
		if (!presetAuthor.isBlank()) {
			preset.addProperty("author", presetAuthor);
		}
		preset.addProperty("description", description == null ? "" : description.trim());
		addStringArray(preset, "images", imageIds);
		addStringArray(preset, "changes", exportChangeLabels(exportedSections));
		for (String section : exportedSections.keySet()) {
			preset.add(section, exportedSections.get(section).deepCopy());
		}
		Path jsonPath = PRESET_DIR.resolve(safeBaseName + ".json");
		ShineAtomicFiles.writeUtf8(jsonPath, writer -> GSON.toJson(preset, writer));
		Path packagePath = PRESET_DIR.resolve(safeBaseName + ".zip");
		writePresetPackage(packagePath, safeBaseName, preset, imageIds);
		return new PresetExportResult(jsonPath, packagePath);
	}

	private void exportPresetWithDialog(String name, String author, String description,
		ExportPresetOptions options) throws IOException {
		PresetExportResult result = exportPreset(name, author, description, options);
		// Entries are reloaded before the dialog opens, so the new preset appears and stays in
		// PRESET_DIR even if the save is cancelled.
		reloadPresetEntries();
		refreshLandingControls();
		showLandingMessage("Choose Save Location");
		NativeFileDialogs.saveFile("Export Shine Preset", result.packagePath(),
				"Shine preset package (*.zip)", "*.zip")
			.thenAccept(selection -> Minecraft.getInstance().execute(() -> {
			if (selection.isEmpty()) {
				showLandingMessage("Export Cancelled");
				return;
			}
			try {
				Path target = ensureZipExtension(selection.get());
				// toAbsolutePath makes sure a bare file name still has a parent directory.
				Files.createDirectories(target.toAbsolutePath().getParent());
				// Choosing the internal package itself as the target needs no copy.
				if (!samePath(result.packagePath(), target)) {
					Files.copy(result.packagePath(), target, StandardCopyOption.REPLACE_EXISTING);
				}
				showLandingMessage("Exported Preset");
			} catch (Exception exception) {
				BloomMod.LOGGER.error("Failed to copy exported Shine preset.", exception);
				showLandingMessage("Export Failed");
			}
			}));
	}

	private static List<String> installPresetPreviewImages(String safeBaseName, List<Path> imageFiles)
		throws IOException {
		if (imageFiles == null || imageFiles.isEmpty()) {
			return List.of();
		}
		Path imageDir = PRESET_DIR.resolve(safeBaseName + "_images");
		Files.createDirectories(imageDir);
		List<String> imageIds = new ArrayList<>();
		int index = 1;
		for (Path imageFile : imageFiles) {
			// At most 5 images are kept. Skipped files do not use up an index, so names stay
			// consecutive: preview_01.png, preview_02.jpg.
			if (imageIds.size() >= 5) {
				break;
			}
			if (imageFile == null || !Files.isRegularFile(imageFile)) {
				continue;
			}
			String extension = presetImageExtension(imageFile);
			if (extension == null) {
				continue;
			}
			// Locale.ROOT keeps ASCII digits. For example, index 3 with ".jpeg" gives
			// "preview_03.jpeg".
			String fileName = String.format(Locale.ROOT, "preview_%02d%s", index++, extension);
			Path target = imageDir.resolve(fileName);
			Files.copy(imageFile, target, StandardCopyOption.REPLACE_EXISTING);
			imageIds.add(safeBaseName + "_images/" + fileName);
		}
		return List.copyOf(imageIds);
	}

	private static String presetImageExtension(Path path) {
		if (path == null || path.getFileName() == null) {
			return null;
		}
		// The check ignores letter case, and the returned extension is always lowercase:
		// "Shot.PNG" gives ".png".
		String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
		if (fileName.endsWith(".png")) {
			return ".png";
		}
		if (fileName.endsWith(".jpg")) {
			return ".jpg";
		}
		if (fileName.endsWith(".jpeg")) {
			return ".jpeg";
		}
		return null;
	}

	private static void writePresetPackage(Path packagePath, String safeBaseName, JsonObject preset,
		List<String> imageIds) throws IOException {
		// Files.newOutputStream truncates an existing package with the same base name.
		try (OutputStream outputStream = Files.newOutputStream(packagePath);
			ZipOutputStream zip = new ZipOutputStream(outputStream)) {
			zip.putNextEntry(new ZipEntry(safeBaseName + ".json"));
			byte[] presetBytes = GSON.toJson(preset).getBytes(StandardCharsets.UTF_8);
			zip.write(presetBytes);
			zip.closeEntry();
			for (String imageId : imageIds) {
				// Each image is resolved against PRESET_DIR. Ids that point outside it, or files
				// that no longer exist, are skipped rather than failing the package.
				Path imagePath = PRESET_DIR.resolve(imageId).toAbsolutePath().normalize();
				if (!imagePath.startsWith(PRESET_DIR.toAbsolutePath().normalize())
					|| !Files.isRegularFile(imagePath)) {
					continue;
				}
				// The entry name is the same relative id stored in the preset's "images" array, so
				// the zip layout matches PRESET_DIR.
				zip.putNextEntry(new ZipEntry(imageId.replace('\\', '/')));
				Files.copy(imagePath, zip);
				zip.closeEntry();
			}
		}
	}

	private static void addStringArray(JsonObject root, String key, List<String> values) {
		// Blank values are dropped and the rest trimmed. The key is left out entirely when nothing
		// remains.
		if (values == null || values.isEmpty()) {
			return;
		}
		JsonArray array = new JsonArray();
		for (String value : values) {
			if (value != null && !value.isBlank()) {
				array.add(value.trim());
			}
		}
		if (array.size() > 0) {
			root.add(key, array);
		}
	}

	private static JsonObject selectedPresetOverrides(JsonObject localOverrides,
		ExportPresetOptions options) {
		JsonObject source = localOverrides == null ? new JsonObject() : localOverrides;
		JsonObject selected = new JsonObject();
		copySelectedPresetSection(source, selected, "bloom", options.includeBloom());
		// Bloom masks are exported whenever bloom is included, even if the masks option is off.
		copySelectedPresetSection(source, selected, "bloomMasks", options.includeBloom() || options.includeBloomMasks());
		copySelectedPresetSection(source, selected, "rimLight", options.includeRimLight());
		copySelectedPresetSection(source, selected, "shading", options.includeShading());
		copySelectedPresetSection(source, selected, "coloredLight", options.includeColoredLight());
		// A deep copy is taken because sectionObject may return the live section of the overrides
		// object. When a key appears both here and in the merged effects, the effects value
		// replaces it.
		JsonObject flatExperimental = sectionObject(source, "experimental").deepCopy();
		JsonObject effects = sectionObject(source, "effects");
		if (effects.size() > 0) {
			JsonObject domainSettings = ExperimentalConfigDomains.mergeSettings(effects);
			for (String key : domainSettings.keySet()) {
				flatExperimental.add(key, domainSettings.get(key).deepCopy());
			}
		}
		JsonObject experimental = selectedExperimentalSettings(flatExperimental, options);
		if (experimental.size() > 0) {
			// Selected settings are always written back under "effects", split by domain, never
			// under "experimental". Domains left empty are removed.
			JsonObject selectedEffects = ExperimentalConfigDomains.splitSettings(experimental);
			// The key set is copied first so domains can be removed while iterating.
			for (String domain : List.copyOf(selectedEffects.keySet())) {
				if (selectedEffects.getAsJsonObject(domain).entrySet().isEmpty()) {
					selectedEffects.remove(domain);
				}
			}
			selected.add("effects", selectedEffects);
		}
		return selected;
	}

	private static void copySelectedPresetSection(JsonObject source, JsonObject target, String section,
		boolean included) {
		if (!included || source == null || target == null) {
			return;
		}
		JsonElement value = source.get(section);
		// Only non-empty JSON objects are exported. Missing, empty or non-object sections are left
		// out.
		if (value != null && value.isJsonObject() && value.getAsJsonObject().size() > 0) {
			target.add(section, value.deepCopy());
		}
	}

	private static JsonObject sectionObject(JsonObject root, String key) {
		JsonElement value = root == null ? null : root.get(key);
		// The fallback object is detached from root, so anything added to it is not stored back.
		return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
	}

	private static List<String> exportChangeLabels(JsonObject sections) {
		List<String> changes = new ArrayList<>();
		if (sections.has("bloom")) {
			changes.add("Bloom");
		}
		if (sections.has("bloomMasks")) {
			changes.add("Bloom masks");
		}
		if (sections.has("rimLight")) {
			changes.add("Rim light");
		}
		if (sections.has("shading")) {
			changes.add("Shading");
		}
		if (sections.has("coloredLight")) {
			changes.add("Colored lighting");
		}
		// Either key produces the single "Shine effects" label.
		if (sections.has("experimental") || sections.has("effects")) {
			changes.add("Shine effects");
		}
		return List.copyOf(changes);
	}

	private static JsonObject selectedExperimentalSettings(JsonObject source, ExportPresetOptions options) {
		if (!options.includesAnyExperimental()) {
			return new JsonObject();
		}
		JsonObject selected = new JsonObject();
		// When every group is selected, keys are copied without classification.
		boolean allExperimental = options.includesAllExperimentalGroups();
		for (String key : source.keySet()) {
			if (allExperimental || experimentalKeySelected(key, options)) {
				JsonElement value = source.get(key);
				if (value != null) {
					selected.add(key, value.deepCopy());
				}
			}
		}
		return selected;
	}

	/**
	 * Keys are matched by lowercase substring, group by group in a fixed order, and the first
	 * selected group that matches exports the key. For example, with fog off and weather on,
	 * "fogFxRainDensity" is still exported through the weather group.
	 */
	private static boolean experimentalKeySelected(String key, ExportPresetOptions options) {
		String normalized = key.toLowerCase(Locale.ROOT);
		if (normalized.equals("enabled")) {
			return options.includesAnyExperimental();
		}
		// Water reflection keys are decided by world settings alone, before any later group can
		// claim them.
		if (normalized.contains("waterreflection")) {
			return options.includeWorldSettings();
		}
		boolean matchedKnownGroup = false;
		// This word list must stay in step with matchesWorldSettingsKey. The same holds for each
		// inline list below and its matches helper, or a key could be exported by one check and
		// blocked by the other.
		if (options.includeWorldSettings() && (normalized.contains("biomevisual")
			|| normalized.contains("sky")
			|| normalized.contains("cloud")
			|| normalized.contains("haze")
			|| normalized.contains("veil")
			|| normalized.contains("star")
			|| normalized.contains("moon")
			|| normalized.contains("sun")
			|| normalized.contains("godray")
			|| normalized.contains("rainbow")
			|| normalized.contains("aurora")
			|| normalized.contains("heatdistortion")
			|| normalized.contains("caustic")
			|| normalized.contains("chunksfade")
			|| normalized.contains("shorefoam")
			|| normalized.contains("foliagepixelwind"))) {
			return true;
		}
		// Matches from groups that are not selected are still recorded so the catch-all at the end
		// will not export them. With fog off, "fogFxDensity" is dropped, while an unknown key like
		// "glowTint" is kept whenever any experimental group is selected.
		matchedKnownGroup |= matchesWorldSettingsKey(normalized);
		if (options.includeFogFx() && normalized.contains("fogfx")) {
			return true;
		}
		matchedKnownGroup |= normalized.contains("fogfx");
		if (options.includeMist() && normalized.contains("mist")) {
			return true;
		}
		matchedKnownGroup |= normalized.contains("mist");
		if (options.includeLavaParticles() && (normalized.contains("lava") || normalized.contains("ember")
			|| normalized.contains("ash"))) {
			return true;
		}
		matchedKnownGroup |= normalized.contains("lava") || normalized.contains("ember") || normalized.contains("ash");
		if (options.includeWeather() && (normalized.contains("weather") || normalized.contains("rain")
			|| normalized.contains("drizzle") || normalized.contains("puddle"))) {
			return true;
		}
		matchedKnownGroup |= normalized.contains("weather") || normalized.contains("rain")
			|| normalized.contains("drizzle") || normalized.contains("puddle");
		if (options.includePassiveParticles() && (normalized.contains("leafgust")
			|| normalized.contains("fallingleaf")
			|| normalized.contains("fallingleaves")
			|| normalized.contains("pollen")
			|| normalized.contains("firefly")
			|| normalized.contains("bird")
			|| normalized.contains("butterfly")
			|| normalized.contains("goose")
			|| normalized.contains("tumbleweed")
			|| normalized.contains("cavedust")
			|| normalized.contains("worldambience"))) {
			return true;
		}
		matchedKnownGroup |= matchesPassiveParticleKey(normalized);
		if (options.includeInteractive() && (normalized.contains("interactive")
			|| normalized.contains("litter")
			|| normalized.contains("lilypad")
			|| normalized.contains("duckweed")
			|| normalized.contains("algae")
			|| normalized.contains("flower")
			|| normalized.contains("petal")
			|| normalized.contains("pebble")
			|| normalized.contains("branch")
			|| normalized.contains("stick")
			|| normalized.contains("shell"))) {
			return true;
		}
		matchedKnownGroup |= matchesInteractiveKey(normalized);
		if (options.includeBiomeOverrides() && normalized.contains("biome")) {
			return true;
		}
		matchedKnownGroup |= normalized.contains("biome");
		if (options.includeCameraEffects() && (normalized.contains("camera") || normalized.contains("film")
			|| normalized.contains("grain") || normalized.contains("vignette")
			|| normalized.contains("depthoffield") || normalized.contains("motionblur")
			|| normalized.contains("saturation"))) {
			return true;
		}
		matchedKnownGroup |= matchesCameraEffectsKey(normalized);
		// Keys outside every known group go along with any experimental selection.
		return options.includesAnyExperimental() && !matchedKnownGroup;
	}

	private static boolean matchesWorldSettingsKey(String normalized) {
		return normalized.contains("biomevisual") || normalized.contains("sky") || normalized.contains("cloud")
			|| normalized.contains("haze") || normalized.contains("veil") || normalized.contains("star")
			|| normalized.contains("moon") || normalized.contains("sun") || normalized.contains("godray")
			|| normalized.contains("rainbow") || normalized.contains("aurora")
			|| normalized.contains("heatdistortion") || normalized.contains("caustic")
			|| normalized.contains("chunksfade") || normalized.contains("shorefoam")
			|| normalized.contains("foliagepixelwind");
	}

	private static boolean matchesPassiveParticleKey(String normalized) {
		return normalized.contains("leafgust") || normalized.contains("fallingleaf")
			|| normalized.contains("fallingleaves") || normalized.contains("pollen") || normalized.contains("firefly")
			|| normalized.contains("bird") || normalized.contains("butterfly") || normalized.contains("goose")
			|| normalized.contains("tumbleweed") || normalized.contains("cavedust")
			|| normalized.contains("worldambience");
	}

	private static boolean matchesInteractiveKey(String normalized) {
		return normalized.contains("interactive") || normalized.contains("litter") || normalized.contains("lilypad")
			|| normalized.contains("duckweed") || normalized.contains("algae") || normalized.contains("flower")
			|| normalized.contains("petal") || normalized.contains("pebble") || normalized.contains("branch")
			|| normalized.contains("stick") || normalized.contains("shell");
	}

	private static boolean matchesCameraEffectsKey(String normalized) {
		return normalized.contains("camera") || normalized.contains("film") || normalized.contains("grain")
			|| normalized.contains("vignette") || normalized.contains("depthoffield")
			|| normalized.contains("motionblur") || normalized.contains("saturation");
	}

	private void openImportPresetDialog() {
		// This falls back to the config directory while the preset folder has not been created
		// yet.
		Path origin = Files.isDirectory(PRESET_DIR) ? PRESET_DIR : FabricLoader.getInstance().getConfigDir();
		showLandingMessage("Choose Preset File");
		NativeFileDialogs.openFile("Import Shine Preset", origin,
				"Shine preset (*.json, *.zip)", "*.json", "*.zip")
			.thenAccept(selection -> Minecraft.getInstance().execute(() -> {
			if (selection.isEmpty()) {
				showLandingMessage("Import Cancelled");
				return;
			}
			try {
				importPresetFromExternal(selection.get());
			} catch (Exception exception) {
				BloomMod.LOGGER.error("Failed to import Shine preset.", exception);
				showLandingMessage("Import Failed");
			}
			}));
	}

	private static String targetedBlockId() {
		Minecraft minecraft = Minecraft.getInstance();
		// The result is null when there is no world or the crosshair is not on a block. The cast
		// below relies on the type check here.
		if (minecraft.level == null || minecraft.hitResult == null
			|| minecraft.hitResult.getType() != HitResult.Type.BLOCK) {
			return null;
		}
		BlockHitResult hit = (BlockHitResult) minecraft.hitResult;
		BlockState state = minecraft.level.getBlockState(hit.getBlockPos());
		Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		return id == null ? null : id.toString();
	}

	private void importPresetFromExternal(Path selectedPath) throws IOException {
		if (isZipPath(selectedPath)) {
			importPreset(installPresetPackage(selectedPath));
			return;
		}

		Files.createDirectories(PRESET_DIR);
		// A JSON import replaces any existing preset in PRESET_DIR with the same file name.
		Path internalPath = PRESET_DIR.resolve(ensureJsonExtension(selectedPath.getFileName()).toString());
		if (!samePath(selectedPath, internalPath)) {
			Files.copy(selectedPath, internalPath, StandardCopyOption.REPLACE_EXISTING);
		}
		importPreset(internalPath);
	}

	private Path installPresetPackage(Path packagePath) throws IOException {
		Files.createDirectories(PRESET_DIR);
		List<ZipPayload> payloads = readPresetPackage(packagePath);
		ZipPayload jsonPayload = null;
		for (ZipPayload payload : payloads) {
			String name = payload.name().toLowerCase(Locale.ROOT);
			// An entry named exactly preset.json, in any letter case, wins. Otherwise the first
			// .json entry in archive order is used.
			if (name.equals("preset.json")) {
				jsonPayload = payload;
				break;
			}
			if (jsonPayload == null && name.endsWith(".json")) {
				jsonPayload = payload;
			}
		}
		if (jsonPayload == null) {
			throw new IOException("Preset package does not contain a JSON preset.");
		}

		JsonObject root = GSON.fromJson(
			new String(jsonPayload.data(), StandardCharsets.UTF_8),
			JsonObject.class
		);
		if (root == null) {
			throw new IOException("Preset package JSON is empty.");
		}

		String presetName = jsonString(root, "name");
		// The installed file is named from the preset's "name" field, or from the package file
		// name when the field is absent, not from the JSON entry's name.
		String safeBaseName = safePresetBaseName(presetName == null ? packageStem(packagePath) : presetName);
		Path internalJson = PRESET_DIR.resolve(safeBaseName + ".json");

		for (ZipPayload payload : payloads) {
			// Identity comparison skips the chosen preset entry. Any other JSON entries are
			// dropped by the image-name filter.
			if (payload == jsonPayload) {
				continue;
			}
			if (!isSupportedPresetImageName(payload.name())) {
				continue;
			}
			Path target = safePresetZipTarget(payload.name());
			Files.createDirectories(target.getParent());
			Files.write(target, payload.data());
		}

		// The preset JSON is written only after every image has been written.
		ShineAtomicFiles.writeUtf8(internalJson, writer -> GSON.toJson(root, writer));
		return internalJson;
	}

	// Reads every file entry of the package, guarding against oversized archives and zip bombs.
	private static List<ZipPayload> readPresetPackage(Path packagePath) throws IOException {
		long packageBytes = Files.size(packagePath);
		// 268435456 is 256 * 1024 * 1024, the same 256 MiB used below as the limit on total
		// expanded bytes.
		if (packageBytes > 268435456L) {
			throw new IOException("Preset package is too large (maximum 256 MiB).");
		}
		List<ZipPayload> payloads = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		long totalBytes = 0L;
		int entryCount = 0;
		try (InputStream inputStream = Files.newInputStream(packagePath);
			ZipInputStream zip = new ZipInputStream(inputStream)) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				entryCount++;
				if (entryCount > 512) {
					throw new IOException("Preset package contains too many entries (maximum 512).");
				}
				// Directory entries count toward the 512-entry limit but are not stored.
				if (entry.isDirectory()) {
					zip.closeEntry();
					continue;
				}
				// Backslashes are turned into slashes before the duplicate check, so "a\\b.png"
				// and "a/b.png" collide.
				String name = entry.getName() == null ? "" : entry.getName().replace('\\', '/');
				if (name.isBlank() || name.length() > 512) {
					throw new IOException("Preset package contains an invalid entry name.");
				}
				if (!names.add(name)) {
					throw new IOException("Preset package contains a duplicate entry: " + name);
				}
				long declaredSize = entry.getSize();
				// 67108864 is the per-entry cap (64 * 1024 * 1024, 64 MiB). getSize() returns -1
				// when the size is not declared, so the total check below runs only for declared
				// sizes.
				if (declaredSize > 67108864L) {
					throw new IOException("Preset package entry is too large: " + name);
				}
				if (declaredSize >= 0L
					&& totalBytes + declaredSize > 268435456L) {
					throw new IOException("Preset package expands beyond the 256 MiB limit.");
				}
				byte[] data = readBoundedZipEntry(zip, name, 67108864);
				// The total is checked again after reading, because the declared size may be
				// missing or differ from the bytes actually read.
				totalBytes += data.length;
				if (totalBytes > 268435456L) {
					throw new IOException("Preset package expands beyond the 256 MiB limit.");
				}
				long compressedSize = entry.getCompressedSize();
				// The ratio check is skipped when the compressed size is unknown (-1) or zero. For
				// example, a 1 KiB compressed entry that expands past 250 KiB is rejected.
				if (data.length > 0 && compressedSize > 0L
					&& (double) data.length / compressedSize > 250.0) {
					throw new IOException("Preset package entry has an unsafe compression ratio: " + name);
				}
				payloads.add(new ZipPayload(name, data));
				zip.closeEntry();
			}
		}
		return payloads;
	}

}

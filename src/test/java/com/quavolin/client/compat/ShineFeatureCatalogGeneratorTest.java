/*
 * Runs the catalog generator's main twice into a nested path in a temporary directory, then parses
 * the JSON it wrote and checks it against ShineFeatures.descriptors(). Features are indexed by id
 * so that single entries can be checked for parent, parents, aliases, category, name and group.
 */
package com.quavolin.client.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavolin.api.v2.ShineFeatures;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The feature catalog generator's main writes the catalog JSON to the one path it is given. */
class ShineFeatureCatalogGeneratorTest {
	@TempDir
	Path dir;

	@Test
	void mainWritesEveryFeatureWithItsParentsAndAliasesOverwritingTheFile() throws Exception {
		Path output = dir.resolve("build/catalog/features.json");
		// The parent folders do not exist beforehand; the second run over the same path must also
		// succeed and leave one valid catalog.
		ShineFeatureCatalogGenerator.main(new String[] {output.toString()});
		ShineFeatureCatalogGenerator.main(new String[] {output.toString()});
		JsonObject catalog = JsonParser.parseString(Files.readString(output)).getAsJsonObject();
		assertEquals("shine-feature-catalog-v2", catalog.get("schema").getAsString());
		assertEquals(2, catalog.get("apiVersion").getAsInt());
		JsonArray features = catalog.getAsJsonArray("features");
		// One catalog entry per descriptor.
		assertEquals(ShineFeatures.descriptors().size(), features.size());
		Map<String, JsonObject> byId = new HashMap<>();
		features.forEach(feature -> byId.put(feature.getAsJsonObject().get("id").getAsString(), feature.getAsJsonObject()));

		JsonObject all = byId.get("shine:all");
		// The root feature has no parent key at all, yet it still lists its aliases.
		assertFalse(all.has("parent"));
		assertEquals(JsonParser.parseString("[\"shine:master\"]"), all.get("aliases"));
		assertEquals("core", all.get("category").getAsString());
		JsonObject rim = byId.get("shine:rim_light");
		assertEquals("Rim Light", rim.get("name").getAsString());
		assertEquals("lighting", rim.get("category").getAsString());
		// parent holds the first parent and parents holds the full list; experimental_post shows a
		// feature with two parents, kept in order.
		assertEquals("shine:post_processing", rim.get("parent").getAsString());
		assertEquals(JsonParser.parseString("[\"shine:post_processing\"]"), rim.get("parents"));
		assertEquals(JsonParser.parseString("[\"shine:rimlight\"]"), rim.get("aliases"));
		assertFalse(rim.get("group").getAsBoolean());
		assertEquals(JsonParser.parseString("[\"shine:post_processing\", \"shine:camera\"]"), byId.get("shine:experimental_post").get("parents"));
	}

	@Test
	void mainNeedsExactlyOneOutputPath() {
		// Zero arguments and two arguments both fail with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ShineFeatureCatalogGenerator.main(new String[0]));
		assertThrows(IllegalArgumentException.class, () -> ShineFeatureCatalogGenerator.main(new String[] {"a.json", "b.json"}));
	}
}

// Stand-in for Minecraft's net.minecraft.util.GsonHelper (not served): only the members this mod uses.
package net.minecraft.util;

import java.io.Reader;
import java.io.StringReader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/** JSON helpers on top of Gson. */
public final class GsonHelper {
	private GsonHelper() {
	}

	/** Parses a JSON object; throws JsonParseException if the text is not one. */
	public static JsonObject parse(Reader reader) {
		var element = JsonParser.parseReader(reader);
		if (!element.isJsonObject()) {
			throw new JsonParseException("Expected a JSON object");
		}
		return element.getAsJsonObject();
	}

	public static JsonObject parse(String text) {
		return parse(new StringReader(text));
	}
}

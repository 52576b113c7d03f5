// Stand-in for Minecraft's net.minecraft.client.particle.ParticleDescription (not served): only the members this mod uses.
package net.minecraft.client.particle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

/** A particle definition file: the ordered list of its texture ids. */
public class ParticleDescription {
	private final List<Identifier> textures;

	private ParticleDescription(List<Identifier> textures) {
		this.textures = textures;
	}

	public static ParticleDescription fromJson(JsonObject json) {
		List<Identifier> textures = new ArrayList<>();
		if (json.has("textures")) {
			JsonArray array = json.getAsJsonArray("textures");
			for (JsonElement element : array) {
				textures.add(Identifier.parse(element.getAsString()));
			}
		}
		return new ParticleDescription(List.copyOf(textures));
	}

	public List<Identifier> getTextures() {
		return this.textures;
	}
}

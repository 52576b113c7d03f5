// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager (not served): only the members this mod uses.
package net.minecraft.client.sounds;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays sounds through its {@link SoundEngine} and records them: {@link #played} lists every sound
 * played, {@link #stopped} every sound asked to stop, in order. A sound event resolves through the
 * {@code sounds.json} definitions read on the last {@link #reload}; one without a definition is not
 * played, with a logged warning.
 */
/*
 * The mod's SoundManagerAccessor mixin is not applied here (no mixin runtime), so this stand-in
 * implements the accessor itself, as the applied mixin would.
 */
public class SoundManager implements com.quavolin.mixin.client.accessor.SoundManagerAccessor {
	private static final Logger LOGGER = LoggerFactory.getLogger(SoundManager.class);
	private final SoundEngine soundEngine = new SoundEngine();
	private final SoundBufferLibrary soundBuffers = new SoundBufferLibrary();
	public final List<SoundInstance> played = new ArrayList<>();
	public final List<SoundInstance> stopped = new ArrayList<>();
	private final Set<Identifier> defined = new HashSet<>();
	private final Set<Identifier> warned = new HashSet<>();

	/** What the game's sound manager does on a resource reload: reads each namespace's sounds.json in every pack. */
	public void reload(ResourceManager resources) {
		defined.clear();
		for (String namespace : resources.getNamespaces()) {
			for (Resource resource : resources.getResourceStack(Identifier.fromNamespaceAndPath(namespace, "sounds.json"))) {
				try (Reader reader = resource.openAsReader()) {
					JsonParser.parseReader(reader).getAsJsonObject().keySet().forEach(event -> defined.add(Identifier.fromNamespaceAndPath(namespace, event)));
				} catch (IOException | RuntimeException exception) {
					LOGGER.warn("Invalid sounds.json in resourcepack: '{}'", resource.sourcePackId(), exception);
				}
			}
		}
	}

	public void play(SoundInstance sound) {
		Identifier id = sound.getIdentifier();
		// The game's own sound events (minecraft namespace) are defined by the game's sounds.json, which is not here.
		if (!id.getNamespace().equals("minecraft") && !defined.contains(id)) {
			if (warned.add(id)) {
				LOGGER.warn("Unable to play unknown soundEvent: {}", id);
			}
			return;
		}
		played.add(sound);
		soundEngine.play(sound);
	}

	public void stop(SoundInstance sound) {
		stopped.add(sound);
		soundEngine.stop(sound);
	}

	public void stop() {
		soundEngine.stopAll();
	}

	public boolean isActive(SoundInstance sound) {
		return soundEngine.isActive(sound);
	}

	/** Ticks the playing sounds. */
	public void tick() {
		soundEngine.tick();
	}

	@Override
	public SoundEngine shine$getSoundEngine() {
		return soundEngine;
	}
}

// Stand-in for Fabric API's net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents (not served): only the members this mod uses.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** Client chunk load and unload events; the host fires them when it adds or drops a chunk. */
public final class ClientChunkEvents {
	private ClientChunkEvents() {
	}

	public static final Event<Load> CHUNK_LOAD = EventFactory.createArrayBacked(Load.class, listeners -> (world, chunk) -> {
		for (Load listener : listeners) listener.onChunkLoad(world, chunk);
	});

	public static final Event<Unload> CHUNK_UNLOAD = EventFactory.createArrayBacked(Unload.class, listeners -> (world, chunk) -> {
		for (Unload listener : listeners) listener.onChunkUnload(world, chunk);
	});

	@FunctionalInterface
	public interface Load {
		void onChunkLoad(ClientLevel world, LevelChunk chunk);
	}

	@FunctionalInterface
	public interface Unload {
		void onChunkUnload(ClientLevel world, LevelChunk chunk);
	}
}

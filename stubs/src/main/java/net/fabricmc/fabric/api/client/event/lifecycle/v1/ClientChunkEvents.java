// Stand-in for Fabric API: the client level fires these as it loads and unloads chunks.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientChunkEvents {

    private ClientChunkEvents() {}

    public static final Event<Load> CHUNK_LOAD =
            new Event<>(hs -> (level, chunk) -> hs.forEach(h -> h.onChunkLoad(level, chunk)));
    public static final Event<Unload> CHUNK_UNLOAD =
            new Event<>(hs -> (level, chunk) -> hs.forEach(h -> h.onChunkUnload(level, chunk)));

    public interface Load {
        void onChunkLoad(ClientLevel level, LevelChunk chunk);
    }

    public interface Unload {
        void onChunkUnload(ClientLevel level, LevelChunk chunk);
    }
}

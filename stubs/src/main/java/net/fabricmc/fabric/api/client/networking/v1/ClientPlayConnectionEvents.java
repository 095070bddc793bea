// Stand-in for Fabric API: the game fires this when it leaves a world.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {

    private ClientPlayConnectionEvents() {}

    public static final Event<Disconnect> DISCONNECT =
            new Event<>(hs -> (handler, client) -> hs.forEach(h -> h.onPlayDisconnect(handler, client)));

    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }
}

// Stand-in for Fabric API: the game fires this as it shuts down.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {

    private ClientLifecycleEvents() {}

    public static final Event<ClientStopping> CLIENT_STOPPING =
            new Event<>(hs -> client -> hs.forEach(h -> h.onClientStopping(client)));

    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }
}

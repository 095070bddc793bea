// Stand-in for Fabric API: the integrated server fires these around each of its ticks.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {

    private ServerTickEvents() {}

    public static final Event<StartTick> START_SERVER_TICK =
            new Event<>(hs -> server -> hs.forEach(h -> h.onStartTick(server)));
    public static final Event<EndTick> END_SERVER_TICK =
            new Event<>(hs -> server -> hs.forEach(h -> h.onEndTick(server)));

    public interface StartTick {
        void onStartTick(MinecraftServer server);
    }

    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}

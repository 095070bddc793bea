// Stand-in for Minecraft: the integrated server, one overworld from a seed and its players.
package net.minecraft.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.TerrainGenerator;

public class MinecraftServer {

    /** Chunks kept loaded around each player, in each direction. */
    public static final int VIEW_DISTANCE = 4;
    /** Chunks loaded around players per tick, so that loading is spread over ticks. */
    private static final int LOADS_PER_TICK = 8;

    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer(long seed) {
        this.overworld = new ServerLevel(Level.OVERWORLD, new TerrainGenerator(seed));
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** One tick: START_SERVER_TICK, chunk loading around the players, END_SERVER_TICK. */
    public void tickServer() {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (ServerPlayer p : playerList.getPlayers()) {
            if (p.level() == overworld) {
                overworld.getChunkSource().loadAround(p.getBlockX() >> 4, p.getBlockZ() >> 4, VIEW_DISTANCE, LOADS_PER_TICK);
            }
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void stop() {
        overworld.getChunkSource().close();
    }

    /** The players on the server, in joining order. */
    public static final class PlayerList {

        private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

        public List<ServerPlayer> getPlayers() {
            return players;
        }
    }
}

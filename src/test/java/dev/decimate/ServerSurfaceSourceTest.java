/*
 * Drives a new integrated server tick by tick with one player and checks which chunks reach
 * DecimateClient.CACHE. serverWithPlayerAt resets the mod, builds the server and places the player
 * at the centre of the given chunk; cachedAround counts cached chunks in a square, and tickUntil
 * ticks until a condition holds or fails. The tests show that requests start at the player's own
 * chunk, that a slow tick pauses them, that refused chunks wait before a retry, and that turning
 * server generation off requests nothing.
 */
package dev.decimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The integrated server's chunks, requested ring by ring into the cache. */
class ServerSurfaceSourceTest {

    /**
     * Read by the tick handler registered below; it is set around a single tick to make that tick
     * last at least 40 ms longer.
     */
    private static volatile boolean slowTick;
    private static boolean pauseRegistered;

    private static MinecraftServer serverWithPlayerAt(int cx, int cz) {
        TestGame.mc();
        // The handler is added once for the whole run, since each further call would add another
        // sleeping handler to the shared event.
        if (!pauseRegistered) {
            pauseRegistered = true;
            // After the mod's START_SERVER_TICK handler, so the pause counts in its tick time.
            ServerTickEvents.START_SERVER_TICK.register(s -> {
                if (slowTick) {
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
        }
        DecimateClient.reset();
        MinecraftServer server = new MinecraftServer(7);
        server.getPlayerList().getPlayers().add(new ServerPlayer(server.overworld(), cx * 16 + 8, 100, cz * 16 + 8));
        return server;
    }

    /**
     * Counts cached chunks in the (2r + 1) by (2r + 1) square around (cx, cz), so r = 1 covers 9
     * chunks.
     */
    private static int cachedAround(int cx, int cz, int r) {
        int n = 0;
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                n += DecimateClient.CACHE.contains(x, z) ? 1 : 0;
            }
        }
        return n;
    }

    private static void tickUntil(MinecraftServer server, java.util.function.BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            server.tickServer();
        }
        assertTrue(done.getAsBoolean(), "not reached in " + max + " ticks");
    }

    @Test
    void nearestChunksComeFirstAndASlowTickBacksOff() {
        MinecraftServer server = serverWithPlayerAt(40, 40);
        // The first chunk cached within 3 is the player's own and the only one; the next eight to
        // arrive fill exactly the 3 by 3 square around it.
        tickUntil(server, () -> cachedAround(40, 40, 3) > 0, 2000);
        assertTrue(DecimateClient.CACHE.contains(40, 40));
        assertEquals(1, cachedAround(40, 40, 3));
        tickUntil(server, () -> cachedAround(40, 40, 3) == 9, 2000);
        assertEquals(9, cachedAround(40, 40, 1));

        // One tick is paused 40 ms, then one normal tick runs; over the next 17 ticks no new chunk
        // within 4 is cached, yet caching resumes within 100 more.
        slowTick = true;
        server.tickServer();
        slowTick = false;
        server.tickServer();
        int before = cachedAround(40, 40, 4);
        for (int i = 0; i < 17; i++) {
            server.tickServer();
        }
        assertEquals(before, cachedAround(40, 40, 4));
        tickUntil(server, () -> cachedAround(40, 40, 4) > before, 100);
        server.stop();
    }

    @Test
    void failedRequestsWaitOutTheirThrottle() {
        int radius = DecimateConfig.lodRadiusChunks;
        DecimateConfig.lodRadiusChunks = 9;
        try {
            // Ring 9 reaches one chunk past the world's edge: 19 requests come back refused, late
            // in the ring's walk, so the last ring is done before the first of them may retry.
            MinecraftServer server = serverWithPlayerAt(0, ServerChunkCache.WORLD_EDGE_CHUNKS - 8);
            ServerChunkCache chunks = server.overworld().getChunkSource();
            // Once all 19 refusals are counted, 150 more ticks add none, so no refused chunk is
            // asked for again that soon; within 600 more ticks at least one retry is refused
            // again.
            tickUntil(server, () -> chunks.refused.get() == 19, 20000);
            for (int i = 0; i < 150; i++) {
                server.tickServer();
            }
            assertEquals(19, chunks.refused.get());
            tickUntil(server, () -> chunks.refused.get() > 19, 600);
            server.stop();
        } finally {
            DecimateConfig.lodRadiusChunks = radius;
        }
    }

    @Test
    void serverGenerationOffRequestsNothing() {
        DecimateConfig.serverGeneration = false;
        try {
            MinecraftServer server = serverWithPlayerAt(-70, 30);
            for (int i = 0; i < 300; i++) {
                server.tickServer();
            }
            assertFalse(DecimateClient.CACHE.contains(-70, 30));
            server.stop();
        } finally {
            DecimateConfig.serverGeneration = true;
        }
    }
}

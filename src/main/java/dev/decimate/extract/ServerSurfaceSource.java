package dev.decimate.extract;

import dev.decimate.DecimateClient;
import dev.decimate.DecimateConfig;
import dev.decimate.data.HeightDataChunk;
import dev.decimate.mesh.QuadtreeMesher;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Builds distant LOD directly from the integrated server's overworld,
 * independent of what the client has loaded. Chunks around the first player
 * are requested ring by ring out to
 * {@link dev.decimate.DecimateConfig#lodRadiusChunks}, one at a time, and
 * each finished chunk is written into the height cache.
 *
 * <p>The scan is {@link dev.decimate.DecimateConfig#serverGeneration gated},
 * backs off while the server's tick time is high, and waits
 * {@link dev.decimate.DecimateConfig#serverGenTicksBetween} ticks between
 * requests.</p>
 */
public final class ServerSurfaceSource {

    /** Chunk requests in flight at once. */
    private static final int MAX_INFLIGHT = 1;

    /** Ticks to wait before re-requesting a chunk whose request failed. */
    private static final int RETRY_DELAY_TICKS = 400;

    private final HeightDataChunk cache;
    private final SurfaceExtractor writer;
    /** {@link #MAX_INFLIGHT} request slots; null = free. */
    private final CompletableFuture<?>[] future = new CompletableFuture<?>[MAX_INFLIGHT];
    private final int[] futureX = new int[MAX_INFLIGHT];
    private final int[] futureZ = new int[MAX_INFLIGHT];

    /** Chunks whose request failed, mapped to the tick they may retry. */
    private final HashMap<Long, Integer> failedUntil = new HashMap<>();
    private long tickStartNanos;
    private double avgMspt;
    private long lastTickMs;
    /** Resolved on first use, see {@link #findRequestMethod}. */
    private Method requestMethod;
    private boolean lookedUp;
    private boolean disabled;
    private int cooldown;
    private int tickCounter;
    private int lastPcx = Integer.MIN_VALUE;
    private int lastPcz = Integer.MIN_VALUE;
    /** Next ring to consider: rings below this have nothing left to request. */
    private int ringStart;

    public ServerSurfaceSource(HeightDataChunk cache, QuadtreeMesher mesher) {
        this.cache = cache;
        this.writer = new SurfaceExtractor(cache, mesher);
    }

    public void register() {
        // START records the time; END turns it into this tick's duration in tick().
        ServerTickEvents.START_SERVER_TICK.register(server -> tickStartNanos = System.nanoTime());
        ServerTickEvents.END_SERVER_TICK.register(this::tick);
    }

    /**
     * Locate the async chunk-request method structurally: any method returning
     * a CompletableFuture and taking (int, int, ChunkStatus, boolean). When
     * several match, the one named "getChunkFuture" is preferred.
     */
    private static Method findRequestMethod(ServerChunkCache source) {
        Method best = null;
        // Walks superclasses too, so an inherited method is still found.
        for (Class<?> c = source.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (CompletableFuture.class.isAssignableFrom(m.getReturnType())
                        && p.length == 4 && p[0] == int.class && p[1] == int.class
                        && p[2] == ChunkStatus.class && p[3] == boolean.class) {
                    // The first match wins unless a later one is named getChunkFuture.
                    if (best == null || m.getName().equals("getChunkFuture")) {
                        best = m;
                    }
                }
            }
        }
        if (best != null) {
            // The matched method need not be public.
            best.setAccessible(true);
        }
        return best;
    }

    private void tick(MinecraftServer server) {
        tickCounter++;
        // Zero until the first START event, so no bogus duration is taken before then.
        if (tickStartNanos != 0L) {
            lastTickMs = (System.nanoTime() - tickStartNanos) / 1_000_000L;
            // Exponential average with weight 0.1: an average of 10 ms and a 30 ms tick give 12
            // ms.
            avgMspt += (lastTickMs - avgMspt) * 0.1; // ~10-tick smoothing
        }
        ServerLevel level = server.overworld();
        // harvest finished requests before any guard can skip the tick
        pollFinished(level);
        if (disabled || !DecimateConfig.serverGeneration || !DecimateConfig.enabled) {
            return;
        }
        // back off while the server is running late
        if (avgMspt > DecimateConfig.SERVER_GEN_MAX_MSPT || lastTickMs > 35) {
            // max keeps any longer cooldown already pending; a slow tick forces at least 20 ticks
            // of rest.
            cooldown = Math.max(cooldown, 20);
        }
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) {
            return;
        }
        // Only the first listed player is followed, and only while in the overworld.
        ServerPlayer player = players.get(0);
        if (player.level() != level) {
            return;
        }
        if (inflight() >= MAX_INFLIGHT) {
            return;
        }
        int pcx = player.getBlockX() >> 4;
        int pcz = player.getBlockZ() >> 4;
        if (pcx != lastPcx || pcz != lastPcz) {
            lastPcx = pcx;
            lastPcz = pcz;
            // Moving to another chunk restarts the scan at the nearest ring.
            ringStart = 0;
        }
        // wait until ring 3 around the player is loaded
        for (int i = 0; i < ringCells(3); i++) {
            if (!level.hasChunk(pcx + ringX(3, i), pcz + ringZ(3, i))) {
                cooldown = 4;
                return;
            }
        }
        if (!lookedUp) {
            // Set before the search, so a failed lookup is never repeated.
            lookedUp = true;
            requestMethod = findRequestMethod(level.getChunkSource());
            if (requestMethod == null) {
                disabled = true;
                DecimateClient.LOG.warn("Decimate: no async chunk request method found on "
                        + "ServerChunkCache; server-side LOD generation disabled (LOD will only "
                        + "cover chunks the client has loaded)");
                return;
            }
            DecimateClient.LOG.info("Decimate: server-side LOD generation uses {}",
                    requestMethod.getName());
        }
        int radius = DecimateConfig.lodRadiusChunks;
        // request the nearest chunk that is not cached, in flight or throttled
        for (int r = ringStart; r <= radius; r++) {
            boolean waiting = false;
            for (int i = 0; i < ringCells(r); i++) {
                int cx = pcx + ringX(r, i);
                int cz = pcz + ringZ(r, i);
                if (cache.contains(cx, cz)) {
                    continue;
                }
                if (isInflight(cx, cz) || isFailed(cx, cz)) {
                    // Not done: a throttled chunk is asked for again once its retry tick passes.
                    waiting = true;
                    continue;
                }
                request(level, cx, cz);
                cooldown = DecimateConfig.serverGenTicksBetween;
                return;
            }
            // The next scan starts past this ring only when it and every ring below are done.
            if (!waiting && ringStart == r) {
                ringStart = r + 1;
            }
        }
        // nothing missing in the current band: back off while it holds
        cooldown = 40;
    }

    /**
     * Request chunk {@code (cx, cz)} at FEATURES status. A result that is not
     * a future, or no free slot, puts the chunk on the retry throttle; a
     * reflective failure disables server-side generation.
     */
    private void request(ServerLevel level, int cx, int cz) {
        try {
            // The int arguments are boxed for the reflective call.
            Object f = requestMethod.invoke(level.getChunkSource(), cx, cz, ChunkStatus.FEATURES, true);
            if (f instanceof CompletableFuture<?> cf) {
                // inflight() was checked before, so with MAX_INFLIGHT 1 a free slot is always
                // found.
                for (int i = 0; i < MAX_INFLIGHT; i++) {
                    if (future[i] == null) {
                        future[i] = cf;
                        futureX[i] = cx;
                        futureZ[i] = cz;
                        return;
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            DecimateClient.LOG.warn("Decimate: chunk request failed, disabling server-side "
                    + "generation: {}", e.toString());
            disabled = true;
            return;
        }
        // nothing to track: throttle it until retry time
        failedUntil.put(HeightDataChunk.key(cx, cz), tickCounter + RETRY_DELAY_TICKS);
    }

    /**
     * Write out finished requests, free their slots, and put chunks that came
     * back empty or failed onto the retry throttle.
     */
    private void pollFinished(ServerLevel level) {
        for (int i = 0; i < MAX_INFLIGHT; i++) {
            CompletableFuture<?> f = future[i];
            if (f == null || !f.isDone()) {
                continue;
            }
            // Freed before the write, so a write that throws still releases the slot.
            future[i] = null;
            boolean ok = false;
            try {
                // On a done future, getNow returns the value or throws a RuntimeException for
                // exceptional or cancelled completion, which is caught below.
                Object result = f.getNow(null);
                if (result instanceof ChunkResult<?> cr
                        && cr.orElse(null) instanceof ChunkAccess chunk) {
                    writer.write(level, chunk, level.getMinY());
                    ok = true;
                }
            } catch (RuntimeException ignored) {
            }
            if (!ok) {
                failedUntil.put(HeightDataChunk.key(futureX[i], futureZ[i]),
                        tickCounter + RETRY_DELAY_TICKS);
            }
        }
        // sweep expired throttles every 256 ticks
        if ((tickCounter & 255) == 0) {
            // Runs every 256 ticks. An expired entry already stops blocking before the sweep,
            // because isFailed compares against tickCounter.
            failedUntil.values().removeIf(t -> t <= tickCounter);
        }
    }

    private int inflight() {
        int n = 0;
        for (CompletableFuture<?> f : future) {
            if (f != null) {
                n++;
            }
        }
        return n;
    }

    private boolean isInflight(int cx, int cz) {
        for (int i = 0; i < MAX_INFLIGHT; i++) {
            if (future[i] != null && futureX[i] == cx && futureZ[i] == cz) {
                return true;
            }
        }
        return false;
    }

    private boolean isFailed(int cx, int cz) {
        Integer until = failedUntil.get(HeightDataChunk.key(cx, cz));
        return until != null && until > tickCounter;
    }

    /** Cells on Chebyshev ring {@code r}; ring 0 is just the center. */
    private static int ringCells(int r) {
        // Ring r has 8r cells: ring 1 has 8, ring 3 has 24.
        return r == 0 ? 1 : 8 * r;
    }

    /** X offset of cell {@code i} on ring {@code r}, walking the ring's four sides. */
    private static int ringX(int r, int i) {
        if (r == 0) {
            return 0;
        }
        // Four sides of 2r cells each, each corner visited once. For r = 1, (x, z) runs (-1,-1),
        // (0,-1), (1,-1), (1,0), (1,1), (0,1), (-1,1), (-1,0).
        int side = 2 * r;
        return switch (i / side) {
            case 0 -> -r + (i % side);
            case 1 -> r;
            case 2 -> r - (i % side);
            default -> -r;
        };
    }

    /** Z offset of cell {@code i} on ring {@code r}, walking the ring's four sides. */
    private static int ringZ(int r, int i) {
        if (r == 0) {
            return 0;
        }
        int side = 2 * r;
        return switch (i / side) {
            case 0 -> -r;
            case 1 -> -r + (i % side);
            case 2 -> r;
            default -> r - (i % side);
        };
    }

}

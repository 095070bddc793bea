// Stand-in for Minecraft: the server level's chunk source. It keeps the chunks around its players
// loaded and generates any other chunk on request, off the server thread.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.TerrainGenerator;

public class ServerChunkCache {

    private final TerrainGenerator generator;
    private final Map<Long, LevelChunk> loaded = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });
    /** Chunks further than this from the origin on either axis lie outside the world. */
    public static final int WORLD_EDGE_CHUNKS = 1_875_000;

    /** Chunks handed to requests, loaded or generated, for the log. */
    public final AtomicInteger handedOut = new AtomicInteger();
    /** Requests refused, for chunks outside the world. */
    public final AtomicInteger refused = new AtomicInteger();

    public ServerChunkCache(TerrainGenerator generator) {
        this.generator = generator;
    }

    public boolean hasChunk(int x, int z) {
        return loaded.containsKey(ChunkPos.asLong(x, z));
    }

    /**
     * The chunk at (x, z): at once when loaded, else generated on the worker thread when create
     * is true, else an error result; an error too for a chunk outside the world.
     */
    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean create) {
        if (Math.abs(x) > WORLD_EDGE_CHUNKS || Math.abs(z) > WORLD_EDGE_CHUNKS) {
            refused.incrementAndGet();
            return CompletableFuture.completedFuture(ChunkResult.error("Outside the world"));
        }
        LevelChunk chunk = loaded.get(ChunkPos.asLong(x, z));
        if (chunk != null) {
            handedOut.incrementAndGet();
            return CompletableFuture.completedFuture(ChunkResult.of(chunk));
        }
        if (!create) {
            return CompletableFuture.completedFuture(ChunkResult.error("Chunk not loaded"));
        }
        return CompletableFuture.supplyAsync(() -> {
            handedOut.incrementAndGet();
            return ChunkResult.of(generator.generate(x, z));
        }, worker);
    }

    /**
     * Loads up to {@code budget} missing chunks within {@code viewDistance} of chunk (cx, cz),
     * nearest first, and unloads those beyond it.
     */
    public void loadAround(int cx, int cz, int viewDistance, int budget) {
        loaded.keySet().removeIf(k -> Math.max(Math.abs((int) (k >> 32) - cx), Math.abs((int) (long) k - cz)) > viewDistance);
        for (int r = 0; r <= viewDistance && budget > 0; r++) {
            for (int dx = -r; dx <= r && budget > 0; dx++) {
                for (int dz = -r; dz <= r && budget > 0; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == r && !hasChunk(cx + dx, cz + dz)) {
                        loaded.put(ChunkPos.asLong(cx + dx, cz + dz), generator.generate(cx + dx, cz + dz));
                        budget--;
                    }
                }
            }
        }
    }

    public void close() {
        worker.shutdownNow();
    }
}

package dev.decimate;

import dev.decimate.data.HeightDataChunk;
import dev.decimate.extract.ServerSurfaceSource;
import dev.decimate.extract.SurfaceExtractor;
import dev.decimate.mesh.QuadtreeMesher;
import dev.decimate.render.DecimateRenderer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entry point. Owns the single long-lived instances that everything
 * else touches: the off-heap {@link HeightDataChunk}, the {@link #MESHER},
 * and the {@link DecimateRenderer}.
 *
 * <p>LOD terrain comes from two sources feeding the same cache:</p>
 * <ul>
 *   <li><b>Integrated server</b>: {@link ServerSurfaceSource} requests chunks
 *       around the player from the server world, out to the LOD radius.</li>
 *   <li><b>Client</b>: {@link SurfaceExtractor} folds every chunk the client
 *       loads into the cache.</li>
 * </ul>
 */
public final class DecimateClient implements ClientModInitializer {

    public static final Logger LOG = LoggerFactory.getLogger("Decimate");

    public static volatile boolean fogPatched;

    /**
     * Static fields initialise in textual order, so CACHE must come before MESHER, and MESHER
     * before RENDERER and the two sources; reordering would pass null into their constructors.
     */
    public static final HeightDataChunk CACHE = new HeightDataChunk();
    public static final QuadtreeMesher MESHER = new QuadtreeMesher(CACHE);
    public static final DecimateRenderer RENDERER = new DecimateRenderer(MESHER);
    public static final SurfaceExtractor EXTRACTOR = new SurfaceExtractor(CACHE, MESHER);
    /**
     * Builds its own SurfaceExtractor internally, so its reused column buffers are never shared
     * with EXTRACTOR, which writes from client chunk events.
     */
    public static final ServerSurfaceSource SERVER_SOURCE = new ServerSurfaceSource(CACHE, MESHER);

    @Override
    public void onInitializeClient() {
        EXTRACTOR.register();
        SERVER_SOURCE.register();
        MESHER.start();

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Clearing lastLevel first means the first chunk load in the next world also triggers
            // a reset.
            EXTRACTOR.forgetLevel();
            reset();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            MESHER.stop();
            RENDERER.close();
        });

        // Bytes to KB: 16641 slots x 1024 bytes >> 10 = 16641 KB.
        LOG.info("Decimate initialised: {} KB off-heap height cache",
                HeightDataChunk.POOL_BYTES >> 10);
    }

    /** Drop everything terrain-related: cached heights, mesh, and GL buffers. */
    public static void reset() {
        // Same lock that writers hold, so a clear never interleaves with a half-written record.
        synchronized (CACHE) {
            CACHE.clear();
        }
        MESHER.reset();
        RENDERER.requestClear();
    }
}

package dev.decimate;

/**
 * Central tuning knobs.
 */
public final class DecimateConfig {

    /**
     * Holder of static settings only; never instantiated.
     */
    private DecimateConfig() {}

    // -- master switches --------------------------------------------------

    /** Master enable. */
    public static volatile boolean enabled = true;

    /** LOD draw radius in chunks, measured from the player. */
    public static volatile int lodRadiusChunks = 64;

    /**
     * Hard cap on the draw radius; sizes the height cache: 129^2 = 16641
     * slots at 1 KB each.
     */
    public static final int MAX_LOD_RADIUS_CHUNKS = 64;

    /** Keep cached chunks after the client unloads them. */
    public static final boolean RETAIN_ON_UNLOAD = true;

    // -- terrain features -------------------------------------------------

    /**
     * Server-side surface generation: on the integrated server, chunks around
     * the player are requested out to the LOD radius, so LOD covers more than
     * what the client has loaded.
     */
    public static volatile boolean serverGeneration = true;

    /** Average server tick time (ms) above which server generation backs off. */
    public static final double SERVER_GEN_MAX_MSPT = 18.0;

    /** Server ticks between generation requests. */
    public static volatile int serverGenTicksBetween = 8;

    public static final int FLAT_TOLERANCE = 0;
    public static final int COARSE_TOLERANCE = 1;
    public static final int COARSE_MIN_SIZE = 8;
    public static final int CANOPY_WALL_DEPTH = 7;
    public static volatile int coarseDistanceBlocks = 320;

    // -- mesher policy ----------------------------------------------------

    public static final boolean GROUND_USES_NO_LEAVES = true;  // track ground (MOTION_BLOCKING_NO_LEAVES) too

    public static final int COARSE_MIN_NODE = 4;
    public static final int COARSE_PASS_FLAT_TOLERANCE = 1;
    public static final int COARSE_PASS_COARSE_TOLERANCE = 3;
    public static final int CANOPY_MIN_RISE = 3;

    // -- worker policy ----------------------------------------------------

    /** Target busy fraction for the mesher worker. */
    public static final double WORKER_DUTY = 0.15;

    /** Streaming / load debounce: changes arriving within this window share one rebuild. */
    public static final long DEBOUNCE_NANOS = 150_000_000L;

    /** GPU uploads applied per frame. */
    public static final int MAX_UPLOADS_PER_FRAME = 2;

    // -- sky / fog tuning -------------------------------------------------

    /** Daylight for distant faces. 1 = full, 0 = off. */
    public static final float DAYLIGHT = 1f;

    /** Sky color used for the LOD terrain's fog. */
    public static final float[] FOG_COLOR = {0.75f, 0.85f, 1.0f};

    /** Fog onset as a fraction of {@link #fogEndBlocks()}. */
    public static volatile float fogStartFraction = 1f;

    public static final float CLIP_FRACTION = 0.92f;

    /** Fog wall end in blocks, derived from the LOD radius. */
    public static float fogEndBlocks() {
        // Read fresh on every call, so a change to lodRadiusChunks moves the fog at once; 64
        // chunks x 16 = 1024 blocks.
        return lodRadiusChunks * 16f;
    }

    /** Fog onset in blocks; see {@link #fogEndBlocks()}. */
    public static float fogStartBlocks() {
        // With the default fraction of 1, onset equals the end, for example 1024 blocks.
        return fogEndBlocks() * fogStartFraction;
    }
}

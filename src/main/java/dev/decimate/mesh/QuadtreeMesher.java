package dev.decimate.mesh;

import dev.decimate.DecimateClient;
import dev.decimate.DecimateConfig;
import dev.decimate.data.HeightDataChunk;
import dev.decimate.extract.SurfaceExtractor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLongArray;

import net.minecraft.world.level.material.MapColor;

import org.lwjgl.system.MemoryUtil;

/**
 * Builds terrain meshes for regions from HeightDataChunk content on a background thread.
 *
 * <p>A region is 8x8 chunks = 128x128 blocks, meshed as a quadtree: nodes whose cells share
 * one key and lie within the height tolerance are emitted as a single top quad, others are
 * split. Each top quad gets side walls down to lower neighbours.
 *
 * <p>Every pass meshes the ground surface first and then the canopy above it. The fine pass
 * recurses down to single blocks; the coarse pass stops at 4-block nodes with larger
 * tolerances. Output is a quad vertex stream (short xyz, byte flags, byte 0, short material,
 * two light bytes, rgb bytes, alpha 0xFF).
 */
public final class QuadtreeMesher implements Runnable {

    public static final int REGION_CHUNKS = 8;
    public static final int REGION_BLOCKS = REGION_CHUNKS * 16;

    /**
     * Ring width in regions. The slot map has RING*RING slots indexed by
     * (Math.floorMod(rx,RING), Math.floorMod(rz,RING)).
     */
    public static final int RING = 20;
    public static final int RING_SLOTS = RING * RING;

    /** Per-pass quad output cap; exceeding this truncates the mesh but never errors. */
    public static final int MAX_QUADS = 65536;

    public static final int VERTEX_BYTES = 16;

    public static final int ABSENT = Integer.MIN_VALUE;

    /** result published to the render thread */
    public record MeshResult(int generation, long regionKey, ByteBuffer vertices, int quadCount,
                             ByteBuffer coarseVertices, int coarseQuadCount, int minY, int maxY) {}

    public final ConcurrentLinkedQueue<MeshResult> results = new ConcurrentLinkedQueue<>();

    private final HeightDataChunk cache;

    /** dirty requests, indexed slot = floorMod(rx)*RING+floorMod(rz); tag holds the region key */
    private final AtomicLongArray tags = new AtomicLongArray(RING_SLOTS);
    private final AtomicIntegerArray dirty = new AtomicIntegerArray(RING_SLOTS);
    private final AtomicLongArray lastDirty = new AtomicLongArray(RING_SLOTS);
    private final AtomicLongArray firstDirty = new AtomicLongArray(RING_SLOTS);

    /**
     * A slot that keeps being marked dirty is meshed at the latest this long after its
     * first dirty mark, even if the debounce window keeps getting reset.
     */
    private static final long MAX_WAIT_NANOS = 2_000_000_000L;

    private volatile int camCx, camCz, generation;
    private volatile boolean running = true;
    private Thread thread;

    /** reusable copy of one cached chunk: canopy heights, ground heights, material, light (256 bytes each) */
    private final byte[] chunkScratch = new byte[HeightDataChunk.CHUNK_BYTES];

    // region grid, 128x128 with a 1-cell border:
    // canopy  = top surface height
    // ground  = surface height beneath the canopy, never above it
    // material/light = per-column material id and light
    private static final int G = REGION_BLOCKS + 2;
    private final int[] canopy = new int[G * G];
    private final int[] ground = new int[G * G];
    private final int[] material = new int[G * G];
    private final int[] light = new int[G * G];

    // per-pass scratch
    private final int[] emitH = new int[G * G];   // height fed to quadtree (ground sub-pass: ground, canopy sub-pass: canopy)
    private final int[] neighH = new int[G * G];  // height reported to wall-facing neighbours
    private final int[] emitKey = new int[G * G]; // material|light<<8, pre-resolved per pass

    /** staging buffer reused across passes, sized for MAX_QUADS quads */
    private final ByteBuffer vb = ByteBuffer.allocateDirect(MAX_QUADS * 4 * VERTEX_BYTES).order(ByteOrder.nativeOrder());

    /** quads written by the current pass */
    private int quadCount;
    private boolean overflow;

    /** wall cap that never limits a wall, yet small enough that top - cap cannot overflow */
    private static final int UNCAPPED = 1073741823;

    // per-pass quadtree parameters, set by runPass
    private int minNode = 1, tolFlat, tolCoarse, skirtCap = UNCAPPED;

    private int rMin, rMax;

    /** true while the canopy sub-pass runs */
    private boolean canopyPass;

    // quads of the current sub-pass are recorded here and flushed once every leaf exists,
    // so the edge queries see the finished heights of adjacent quads
    private static final int MAX_LIST = MAX_QUADS / 4;
    /** material id treated as leaves for canopy wall caps */
    private static final int LEAF_ID = MapColor.PLANT.id;
    private final int[] renderH = new int[G * G];
    /** canopy sub-pass: heights rendered by the ground sub-pass */
    private final int[] groundRenderH = new int[G * G];
    private final int[] quadList = new int[MAX_LIST * 5]; // x0,z0,size,y,key
    private int listCount;
    /** fallback neighbour heights for cells the current sub-pass did not render */
    private int[] baseH;

    /** Material id -> packed rgb color, taken from the map colors with a few overrides. */
    private static final int[] PALETTE = new int[128];

    /** material used for ground cells that lie below a canopy */
    private static final int DIRT_ID;

    /** extra palette slot, capped like leaves in the canopy sub-pass */
    private static final int SNOWY_LEAF_ID = SurfaceExtractor.MATERIAL_SNOWY_LEAVES;

    static {
        // Only ids 0..63 come from the map colors; higher slots stay 0 unless overridden below.
        for (int i = 0; i < 64; i++) {
            MapColor c = MapColor.byId(i);
            // An unknown id gets mid grey.
            PALETTE[i] = c == null ? 0x7F7F7F : c.col;
        }
        DIRT_ID = MapColor.DIRT.id;
        PALETTE[MapColor.GRASS.id] = 0x5C943A;
        PALETTE[MapColor.PLANT.id] = 0x2E6B1E;
        PALETTE[MapColor.WATER.id] = 0x3A68C8;
        PALETTE[SNOWY_LEAF_ID] = 0x7F9A7A;
    }

    public QuadtreeMesher(HeightDataChunk cache) {
        this.cache = cache;
        // No slot holds a region key yet.
        for (int i = 0; i < RING_SLOTS; i++) tags.set(i, Long.MIN_VALUE);
    }

    public static long regionKey(int rx, int rz) {
        // Masking rz stops a negative rz from sign-extending over rx, for example regionKey(1,-1)
        // = 0x00000001FFFFFFFF.
        return ((long) rx << 32) | (rz & 0xFFFFFFFFL);
    }

    public static int regionSlot(int rx, int rz) {
        // floorMod keeps negative coordinates in 0..RING-1, for example rx=-1 gives 19. Regions
        // RING apart share a slot, and the latest mark overwrites the tag.
        return Math.floorMod(rx, RING) * RING + Math.floorMod(rz, RING);
    }

    public void start() {
        thread = new Thread(this, "Decimate-Mesher");
        // A daemon thread does not keep the JVM alive on exit.
        thread.setDaemon(true);
        // below normal priority
        thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 2));
        thread.start();
    }

    public void stop() {
        running = false;
        // The interrupt wakes a sleeping loop, which then returns.
        if (thread != null) thread.interrupt();
    }

    public void setCamera(int cx, int cz) {
        camCx = cx;
        camCz = cz;
    }

    public int generation() {
        return generation;
    }

    public void reset() {
        generation++;
        for (int i = 0; i < RING_SLOTS; i++) {
            dirty.set(i, 0);
            tags.set(i, Long.MIN_VALUE);
        }
        // Queued results are taken and their native buffers freed, as no renderer will take them.
        MeshResult r;
        while ((r = results.poll()) != null) free(r);
    }

    /** Frees a result's native vertex buffers, which copyOut allocated. */
    public static void free(MeshResult r) {
        if (r.vertices() != null) MemoryUtil.memFree(r.vertices());
        if (r.coarseVertices() != null) MemoryUtil.memFree(r.coarseVertices());
    }

    /** marks every region overlapping a chunk (including neighbours for border cells) dirty */
    public void markDirty(int cx, int cz) {
        long now = System.nanoTime();
        // A 3x3 chunk neighbourhood is marked because fillGrid reads a 1-cell border from adjacent
        // chunks. A border chunk therefore changes up to four regions, and marking the same slot
        // twice is harmless.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                // An arithmetic shift floors toward negative infinity, so chunk -1 maps to region
                // -1, not 0.
                int rx = (cx + dx) >> 3;
                int rz = (cz + dz) >> 3;
                int i = regionSlot(rx, rz);
                tags.set(i, regionKey(rx, rz));
                lastDirty.set(i, now);
                // Only the 0-to-1 transition records firstDirty, so repeated marks cannot push
                // back the MAX_WAIT_NANOS deadline.
                if (dirty.getAndSet(i, 1) == 0) {
                    firstDirty.set(i, now); // waiting since now
                }
            }
    }

    @Override
    public void run() {
        while (running) {
            try {
                long now = System.nanoTime();
                // take dirty slots whose settle window elapsed OR whose wait hit the
                // deadline, nearest to the camera first
                int best = -1;
                long bestD = Long.MAX_VALUE;
                for (int i = 0; i < RING_SLOTS; i++) {
                    if (dirty.get(i) != 1) continue;
                    boolean settled = now - lastDirty.get(i) >= DecimateConfig.DEBOUNCE_NANOS;
                    boolean timedOut = now - firstDirty.get(i) >= MAX_WAIT_NANOS;
                    if (!settled && !timedOut) continue;
                    long t = tags.get(i);
                    // The tag's high half is rx and its low half is rz. Distance is measured from
                    // the region's centre chunk, for example rx=2 gives chunk 2*8+4 = 20.
                    long dx = (int) (t >> 32) * (long) REGION_CHUNKS + REGION_CHUNKS / 2 - camCx;
                    long dz = (int) t * (long) REGION_CHUNKS + REGION_CHUNKS / 2 - camCz;
                    long d = dx * dx + dz * dz;
                    if (d < bestD) {
                        bestD = d;
                        best = i;
                    }
                }
                if (best < 0) {
                    Thread.sleep(40);
                    continue;
                }
                // If reset() cleared the slot after the scan, this skips it. The tag is read after
                // the claim, so it holds the latest key written to the slot.
                if (!dirty.compareAndSet(best, 1, 0)) continue;
                long tag = tags.get(best);
                int gen = generation;
                long t0 = System.nanoTime();
                MeshResult r = meshRegion(gen, (int) (tag >> 32), (int) tag);
                // A result meshed before a reset() is freed rather than published.
                if (gen == generation) results.add(r);
                else free(r);
                // cap the mesh thread at ~15% wall time
                long work = System.nanoTime() - t0;
                // Sleeping 85/15 of the work time keeps work near 15% of wall time, for example 3
                // ms of meshing gives a 17 ms sleep.
                long sleepNs = (long) (work * (85.0 / 15.0));
                // The nanosecond argument stays within 0..999999 as Thread.sleep requires.
                Thread.sleep(sleepNs / 1_000_000, (int) (sleepNs % 1_000_000));
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                // Other failures are logged and the loop continues; the slot's dirty flag stays
                // cleared.
                DecimateClient.LOG.error("Mesher failure", t);
            }
        }
    }

    private MeshResult meshRegion(int gen, int rx, int rz) {
        long key = regionKey(rx, rz);
        if (!fillGrid(rx, rz)) {
            // No cached chunk inside the region gives an empty result with null buffers.
            return new MeshResult(gen, key, null, 0, null, 0, 0, 0);
        }
        // rMin/rMax collect the vertex heights of both passes.
        rMin = Integer.MAX_VALUE;
        rMax = Integer.MIN_VALUE;
        // fine pass: recursion down to single blocks, exact flatness for small nodes
        runPass(1, DecimateConfig.FLAT_TOLERANCE, DecimateConfig.COARSE_TOLERANCE);
        int fineQuads = quadCount;
        ByteBuffer fine = copyOut();
        // copyOut returns null for zero quads; the coarse pass is then skipped and an empty result
        // returned.
        if (fine == null) return new MeshResult(gen, key, null, 0, null, 0, 0, 0);
        // coarse pass: same grid, recursion stops at 4-block nodes, larger tolerances
        runPass(DecimateConfig.COARSE_MIN_NODE, DecimateConfig.COARSE_PASS_FLAT_TOLERANCE,
                DecimateConfig.COARSE_PASS_COARSE_TOLERANCE);
        int coarseQuads = quadCount;
        ByteBuffer coarse = copyOut();
        return new MeshResult(gen, key, fine, fineQuads, coarse, coarseQuads, rMin, rMax);
    }

    /**
     * @param minNodeSize recursion floor (1 fine, 4 coarse)
     * @param flatTol     max height span for merging a uniform node smaller than 8 blocks
     * @param coarseTol   max height span for merging a uniform node of 8 blocks or more
     */
    private void runPass(int minNodeSize, int flatTol, int coarseTol) {
        quadCount = 0;
        overflow = false;
        vb.clear();
        minNode = minNodeSize;
        tolFlat = flatTol;
        tolCoarse = coarseTol;
        canopyPass = false;
        skirtCap = UNCAPPED;

        for (int i = 0; i < G * G; i++) {
            int g = ground[i];
            emitH[i] = g;
            neighH[i] = g;
            if (g != ABSENT) {
                // Ground hidden under a canopy that the canopy sub-pass meshes (3 or more blocks
                // above it) is keyed as dirt; lower canopies leave the ground its own material.
                // The key packs material in the low 8 bits and light above it.
                int m = canopy[i] - g >= DecimateConfig.CANOPY_MIN_RISE ? DIRT_ID : material[i];
                emitKey[i] = m | (light[i] << 8);
            }
        }
        // ground sub-pass
        baseH = null;
        Arrays.fill(renderH, ABSENT);
        listCount = 0;
        node(0, 0, REGION_BLOCKS);
        flushQuads();
        // The ground sub-pass heights are kept so the canopy sub-pass can fall back to them in
        // edgeMin.
        System.arraycopy(renderH, 0, groundRenderH, 0, G * G);

        // canopy sub-pass: only columns whose canopy stands at least 3 blocks above the
        // ground are meshed; the others report their ground height to neighbours
        canopyPass = true;
        skirtCap = DecimateConfig.CANOPY_WALL_DEPTH;
        for (int i = 0; i < G * G; i++) {
            int c = canopy[i];
            int g = ground[i];
            // A canopy less than 3 blocks above its ground is not meshed again; neighbours see
            // that ground height instead.
            if (c == ABSENT || c - g < DecimateConfig.CANOPY_MIN_RISE) {
                emitH[i] = ABSENT;
                neighH[i] = g;
            } else {
                emitH[i] = c;
                neighH[i] = c;
                emitKey[i] = material[i] | (light[i] << 8);
            }
        }
        baseH = groundRenderH;
        Arrays.fill(renderH, ABSENT);
        listCount = 0;
        node(0, 0, REGION_BLOCKS);
        flushQuads();
        canopyPass = false;

        if (overflow) DecimateClient.LOG.warn("Mesh pass exceeded {} quads; truncated", MAX_QUADS);
    }

    private ByteBuffer copyOut() {
        if (quadCount == 0) return null;
        int bytes = quadCount * 4 * VERTEX_BYTES;
        vb.flip();
        // Each quad writes exactly 4 * VERTEX_BYTES bytes, so this limit equals the written
        // length.
        vb.limit(bytes);
        // The copy lives in LWJGL native memory, which the garbage collector does not reclaim;
        // whoever takes the MeshResult must release it with MemoryUtil.memFree.
        ByteBuffer out = MemoryUtil.memAlloc(bytes).order(ByteOrder.nativeOrder());
        out.put(vb);
        out.flip();
        return out;
    }

    /**
     * Fills the region grids with a 1-cell border taken from neighbouring cached chunks
     * where available. Returns whether any chunk inside the region itself was cached.
     */
    private boolean fillGrid(int rx, int rz) {
        // material and light are not cleared here; they are read only where a height is present.
        Arrays.fill(canopy, ABSENT);
        Arrays.fill(ground, ABSENT);
        boolean any = false;
        int cx0 = rx * REGION_CHUNKS;
        int cz0 = rz * REGION_CHUNKS;
        // A 10x10 chunk window is read, but only edge cells land in the grid. For cx = cx0-1, ox
        // is -15 and only lx=15 reaches gx=0. For cx = cx0+8, only lx=0 reaches gx=129.
        for (int cz = cz0 - 1; cz <= cz0 + REGION_CHUNKS; cz++) {
            for (int cx = cx0 - 1; cx <= cx0 + REGION_CHUNKS; cx++) {
                if (!cache.copyChunk(cx, cz, chunkScratch)) continue;
                int base = HeightDataChunk.readBase(chunkScratch);
                if (cx < cx0 || cx >= cx0 + REGION_CHUNKS || cz < cz0 || cz >= cz0 + REGION_CHUNKS) {
                    // border ring only serves neighbour edges; not enough for a drawn region
                }
                else any = true;
                int ox = (cx - cx0) * 16 + 1;
                int oz = (cz - cz0) * 16 + 1;
                for (int lz = 0; lz < 16; lz++) {
                    int gz = oz + lz;
                    if (gz < 0 || gz >= G) continue;
                    for (int lx = 0; lx < 16; lx++) {
                        int gx = ox + lx;
                        if (gx < 0 || gx >= G) continue;
                        int idx = lz * 16 + lx;
                        // Scratch layout is 256 bytes each of canopy, ground, material and light,
                        // indexed lz*16+lx.
                        int m = chunkScratch[HeightDataChunk.OFF_MATERIAL + idx] & 0xFF;
                        if (m == 0) continue; // material 0: no data, column stays ABSENT
                        int gi = gz * G + gx;
                        int c = HeightDataChunk.decodeY(chunkScratch[HeightDataChunk.OFF_CANOPY + idx], base);
                        int g = HeightDataChunk.decodeY(chunkScratch[HeightDataChunk.OFF_GROUND + idx], base);
                        canopy[gi] = c;
                        // Clamping keeps the rule that ground never lies above canopy.
                        ground[gi] = Math.min(g, c);
                        material[gi] = m & 0x7F;
                        // high nibble forced to 15, low nibble taken from the cache
                        light[gi] = 0xF0 | (chunkScratch[HeightDataChunk.OFF_LIGHT + idx] & 0xF);
                    }
                }
            }
        }
        return any;
    }

    /** top-down quadtree over the whole region; emits one quad per maximal uniform square */
    private void node(int x0, int z0, int size) {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, count = 0;
        int key0 = -1, keyMax = -1;
        long sum = 0;
        boolean uniform = true;
        for (int z = z0; z < z0 + size; z++) {
            int row = (z + 1) * G + x0 + 1;
            for (int x = 0; x < size; x++) {
                int h = emitH[row + x];
                if (h == ABSENT) continue;
                count++;
                sum += h;
                int k = emitKey[row + x];
                if (h < min) min = h;
                if (h > max) {
                    max = h;
                    keyMax = k;
                }
                if (key0 < 0) key0 = k;
                else if (k != key0) uniform = false;
            }
        }
        if (count == 0) return;

        // Nodes touching the region edge use tolerance 0 and ignore the recursion floor, so they
        // split down to single blocks if needed. Their edge heights then stay exact where adjacent
        // regions meet.
        boolean border = x0 == 0 || z0 == 0 || x0 + size == REGION_BLOCKS || z0 + size == REGION_BLOCKS;
        if (count == size * size && uniform) {
            int tol = border ? 0 : (size >= DecimateConfig.COARSE_MIN_SIZE ? tolCoarse : tolFlat);
            if (max - min <= tol) {
                // The merged quad sits at the lowest height of the node.
                recordQuad(x0, z0, size, min, key0);
                return;
            }
        }
        // Recursion floor, reached only in the coarse pass: the fine pass always records a size-1
        // node above. A mixed or partly absent node becomes one quad keyed by its tallest cell,
        // and it also covers the absent cells.
        if (size <= minNode && !border) {
            // recursion floor away from the region border: one quad for the whole node.
            // The canopy takes its highest cell, the ground the average height.
            recordQuad(x0, z0, size, canopyPass ? max : (int) (sum / count), keyMax);
            return;
        }
        // REGION_BLOCKS is a power of two, so halving always ends at 1.
        int half = size >> 1;
        node(x0, z0, half);
        node(x0 + half, z0, half);
        node(x0, z0 + half, half);
        node(x0 + half, z0 + half, half);
    }

    private void recordQuad(int x0, int z0, int s, int y, int key) {
        // Top quads beyond MAX_LIST are dropped and flagged. Each can add up to four walls, so
        // flushQuads and wall also check MAX_QUADS.
        if (listCount >= MAX_LIST) {
            overflow = true;
            return;
        }
        int b = listCount * 5;
        quadList[b] = x0;
        quadList[b + 1] = z0;
        quadList[b + 2] = s;
        quadList[b + 3] = y;
        quadList[b + 4] = key;
        listCount++;
        for (int z = z0; z < z0 + s; z++) {
            int row = (z + 1) * G + x0 + 1;
            // renderH is filled before any flush, so edge queries see the final heights of
            // adjacent quads.
            for (int x = 0; x < s; x++) renderH[row + x] = y;
        }
    }

    private void flushQuads() {
        for (int q = 0; q < listCount; q++) {
            int b = q * 5;
            int x0 = quadList[b];
            int z0 = quadList[b + 1];
            int s = quadList[b + 2];
            int y = quadList[b + 3];
            int key = quadList[b + 4];
            int top = y + 1; // top face of the block at height y
            int x1 = x0 + s;
            int z1 = z0 + s;
            // This check covers only the top quad; wall() checks again for each side.
            if (quadCount >= MAX_QUADS) {
                overflow = true;
                return;
            }
            quadCount++;

            if (top > rMax) rMax = top;
            if (top < rMin) rMin = top;

            vertex(x0, top, z0, 0, key);
            vertex(x1, top, z0, 0, key);
            vertex(x1, top, z1, 0, key);
            vertex(x0, top, z1, 0, key);
            // canopy sub-pass: leaf walls reach at most 7 blocks down; all other walls
            // drop all the way to the neighbour
            int mat = key & 0xFF;
            int cap = (canopyPass && (mat == LEAF_ID || mat == SNOWY_LEAF_ID))
                    ? DecimateConfig.CANOPY_WALL_DEPTH : UNCAPPED;
            // each side is judged independently against its lowest neighbour
            int lowN = edgeMin(x0, z0 - 1, 1, 0, s);
            // A wall runs from the top face down to the top face of the lowest neighbour along
            // that side, shortened by the leaf cap. For example, y=70 (top 71) next to a neighbour
            // at 60 gives a bottom of 61; with cap 7 it gives max(61, 64) = 64. A neighbour at or
            // above y gets no wall.
            if (lowN != ABSENT && lowN < y) wall(1, x0, z0, x1, z0, top, Math.max(lowN + 1, top - cap), key);
            int lowS = edgeMin(x0, z1, 1, 0, s);
            if (lowS != ABSENT && lowS < y) wall(2, x0, z1, x1, z1, top, Math.max(lowS + 1, top - cap), key);
            int lowW = edgeMin(x0 - 1, z0, 0, 1, s);
            if (lowW != ABSENT && lowW < y) wall(3, x0, z0, x0, z1, top, Math.max(lowW + 1, top - cap), key);
            int lowE = edgeMin(x1, z0, 0, 1, s);
            if (lowE != ABSENT && lowE < y) wall(4, x1, z0, x1, z1, top, Math.max(lowE + 1, top - cap), key);
        }
    }

    /**
     * Min height of the n neighbour cells along an edge, or ABSENT when none is known.
     * Each cell uses the height rendered in this sub-pass, else baseH, else neighH.
     */
    private int edgeMin(int lx, int lz, int dx, int dz, int n) {
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            // lx/lz may be -1 or 128; the +1 offset maps them onto the grid border.
            int idx = ((lz + i * dz) + 1) * G + (lx + i * dx) + 1;
            int h = renderH[idx];
            // Fallback order is the height rendered in this sub-pass, then the ground sub-pass
            // heights, then the raw neighbour height.
            if (h == ABSENT && baseH != null) h = baseH[idx];
            if (h == ABSENT) h = neighH[idx];
            if (h != ABSENT && h < best) best = h;
        }
        return best == Integer.MAX_VALUE ? ABSENT : best;
    }

    /** vertical quad in region-local XZ: N/S/W/E via faces 1/2/3/4, flagged with 8 */
    private void wall(int face, int xa, int za, int xb, int zb, int yTop, int yBottom, int key) {
        if (quadCount >= MAX_QUADS) {
            overflow = true;
            return;
        }
        quadCount++;
        if (yBottom < rMin) rMin = yBottom;
        // Bit 8 marks wall vertices; top quads use flags 0.
        int f = face | 8;
        vertex(xa, yTop, za, f, key);
        vertex(xb, yTop, zb, f, key);
        vertex(xb, yBottom, zb, f, key);
        vertex(xa, yBottom, za, f, key);
    }

    private void vertex(int x, int y, int z, int flags, int key) {
        int mat = key & 0xFF;
        int lt = key >> 8 & 0xFF;
        int rgb = PALETTE[mat & 0x7F];
        // Fields total 6+1+1+2+2+3+1 = 16 bytes, matching VERTEX_BYTES.
        vb.putShort((short) x).putShort((short) y).putShort((short) z)
            .put((byte) flags)
            .put((byte) 0)
            .putShort((short) mat)
            .put((byte) ((lt & 0xF) * 17))
            .put((byte) ((lt >> 4) * 17))
            .put((byte) (rgb >> 16))
            .put((byte) (rgb >> 8))
            .put((byte) rgb)
            .put((byte) 0xFF);
    }
}

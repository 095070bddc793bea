package dev.decimate.data;

import dev.decimate.DecimateConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Per-chunk terrain store for the area around the player, sized to the
 * maximum LOD radius (see
 * {@link dev.decimate.DecimateConfig#MAX_LOD_RADIUS_CHUNKS}). One off-heap
 * record per cached chunk; the mesher reads it from any thread while writers
 * fill it under the cache lock.
 *
 * <p>Indexing uses toroidal slots ({@code floorMod(cx, DIAMETER)}): two chunks
 * mapping to one slot are a multiple of {@code DIAMETER} apart, and a write
 * simply takes the slot over.</p>
 *
 * <p>Concurrency: records sit in one contiguous direct buffer. Per-slot
 * sequence numbers (seqlock) let a reader {@linkplain #copyChunk copy} a chunk
 * without holding the lock: it waits out a writer (odd seq), copies, and
 * accepts the copy only if the seq and tag did not change meanwhile.</p>
 */
public final class HeightDataChunk {

    /** Maximum chunk radius kept around the player; sizes the slot grid. */
    public static final int RADIUS = DecimateConfig.MAX_LOD_RADIUS_CHUNKS;
    /**
     * With RADIUS 64: DIAMETER = 129, SLOTS = 16641, POOL_BYTES = 17,040,384.
     */
    public static final int DIAMETER = RADIUS * 2 + 1;
    public static final int SLOTS = DIAMETER * DIAMETER;

    /** 256 columns x 4 byte planes = 1 KB per chunk. */
    public static final int CHUNK_BYTES = 16 * 16 * 4;
    /** The full pool: one record per slot. */
    public static final int POOL_BYTES = SLOTS * CHUNK_BYTES;

    // Plane offsets within a 1 KB record (idx = z * 16 + x).
    public static final int OFF_CANOPY = 0;      // WORLD_SURFACE height, 2-block quantisation
    public static final int OFF_GROUND = 256;    // MOTION_BLOCKING_NO_LEAVES height, 2-block quantisation
    public static final int OFF_MATERIAL = 512;  // vanilla MapColor id (index into the shared palette)
    public static final int OFF_LIGHT = 768;     // 4-bit block emission in the low nibble; the first four high nibbles carry the base Y

    /** Empty-slot tag. */
    private static final long EMPTY = Long.MIN_VALUE;

    private final ByteBuffer pool;
    private final AtomicLongArray tags;
    private final AtomicIntegerArray seq;

    /**
     * Volatile because writers set it under the cache lock while other threads read it without
     * that lock.
     */
    private volatile int minY = -64;

    public HeightDataChunk() {
        this.pool = ByteBuffer.allocateDirect(POOL_BYTES).order(ByteOrder.nativeOrder());
        this.tags = new AtomicLongArray(SLOTS);
        this.seq = new AtomicIntegerArray(SLOTS);
        // Every slot starts empty.
        for (int s = 0; s < SLOTS; s++) {
            // An all-zero tag array would read as key(0, 0): contains(0, 0) would be true and
            // removeOutside would treat every slot as chunk (0, 0).
            tags.set(s, EMPTY);
        }
    }

    public static long key(int cx, int cz) {
        // cz is masked so a negative value does not sign-extend over cx, e.g. key(1, -1) =
        // 0x0000_0001_FFFF_FFFF; removeOutside recovers both halves with >> 32 and an int cast.
        return ((long) cx << 32) | (cz & 0xffff_ffffL);
    }

    /** Toroidal slot index: chunks sharing a slot are a multiple of DIAMETER apart. */
    public static int slotOf(int cx, int cz) {
        // floorMod keeps negative coordinates in 0..128, e.g. cx = -1 maps to column 128, not -1.
        return Math.floorMod(cx, DIAMETER) * DIAMETER + Math.floorMod(cz, DIAMETER);
    }

    /**
     * Heights are stored as {@code (y - minY) >> 1} clamped to a byte: a
     * 2-block vertical quantisation.
     */
    public static int encodeY(int y, int minY) {
        // Example with minY -64: y 70 and y 71 both give 67. Heights below minY clamp to 0,
        // heights from minY + 510 upward clamp to 255.
        int v = (y - minY) >> 1;
        return v < 0 ? 0 : Math.min(v, 255);
    }

    public static int decodeY(byte stored, int minY) {
        // Always returns an even offset from minY: 67 decodes to 70.
        return ((stored & 0xff) << 1) + minY;
    }

    /** Offset that centres the stored base Y in an unsigned 16-bit value. */
    private static final int BASE_BIAS = 32768;

    /**
     * Write the biased, clamped base Y into the high nibbles of the slot's
     * first four light bytes. Must be called after the slot's
     * {@link #putColumn} calls, which overwrite those bytes; {@link #readBase}
     * decodes it.
     */
    public void putBase(int slot, int baseY) {
        // Bias maps -32768..32767 onto 0..65535, e.g. baseY -64 gives 0x7FC0, stored low nibble
        // first as 0, C, F, 7.
        int v = Math.max(0, Math.min(0xFFFF, baseY + BASE_BIAS));
        int b = slot * CHUNK_BYTES + OFF_LIGHT;
        for (int i = 0; i < 4; i++) {
            // Keeps the emission nibble that putColumn wrote.
            int low = pool.get(b + i) & 0xF;
            pool.put(b + i, (byte) (low | (((v >> (4 * i)) & 0xF) << 4)));
        }
    }

    /** Decode the slot base from a record {@linkplain #copyChunk copied} off-heap. */
    public static int readBase(byte[] record) {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            // Java bytes are signed, so the & 0xF after the shift drops the sign-extended bits.
            v |= ((record[OFF_LIGHT + i] >> 4) & 0xF) << (4 * i);
        }
        return v - BASE_BIAS;
    }

    public int getMinY() {
        return minY;
    }

    /** Set the world's minimum Y. */
    public void setMinY(int minY) {
        this.minY = minY;
    }

    /**
     * Begin overwriting a slot's planes for chunk {@code (cx, cz)}, taking the
     * slot over from whatever chunk held it. Leaves the slot's seq odd (busy)
     * until {@link #endWrite}: a reader {@linkplain #copyChunk copying} the
     * slot mid-write waits it out instead of reading a half-old, half-new
     * record.
     */
    public int beginWrite(int cx, int cz) {
        int slot = slotOf(cx, cz);
        // Seq goes odd before the tag changes, so a reader never sees the new tag on an even seq
        // before the planes are written. Parity stays correct across int wraparound.
        seq.incrementAndGet(slot); // -> odd, write in progress
        tags.set(slot, key(cx, cz));
        return slot;
    }

    /**
     * Store column {@code idx} (= {@code z * 16 + x}): the quantised height
     * encodings, the vanilla MapColor id as material, and the light byte.
     */
    public void putColumn(int slot, int idx, int canopyEnc, int groundEnc, int material, int light) {
        // idx must be 0..255; anything larger writes into the next plane or the next slot.
        int base = slot * CHUNK_BYTES;
        // Each value keeps only its low 8 bits.
        pool.put(base + OFF_CANOPY + idx, (byte) canopyEnc);
        pool.put(base + OFF_GROUND + idx, (byte) groundEnc);
        pool.put(base + OFF_MATERIAL + idx, (byte) material);
        pool.put(base + OFF_LIGHT + idx, (byte) light);
    }

    /** End a {@link #beginWrite}, making the slot's contents valid (even seq). */
    public void endWrite(int slot) {
        seq.incrementAndGet(slot); // -> even, contents valid
    }

    /**
     * Drop chunk {@code (cx, cz)}'s slot if and only if {@code (cx, cz)} is
     * what currently occupies it; another chunk owning the slot is left
     * untouched.
     */
    public void remove(int cx, int cz) {
        int slot = slotOf(cx, cz);
        // The slot may hold a different chunk a multiple of DIAMETER away; that one must survive.
        if (tags.get(slot) != key(cx, cz)) {
            return;
        }
        evict(slot);
    }

    /** Drop every slot (used on disconnect / world change via reset). */
    public void clear() {
        for (int s = 0; s < SLOTS; s++) {
            if (tags.get(s) != EMPTY) {
                evict(s);
            }
        }
    }

    /**
     * Drop every slot whose chunk falls outside Chebyshev {@code radius} of
     * {@code (ccx, ccz)}.
     */
    public void removeOutside(int ccx, int ccz, int radius) {
        for (int s = 0; s < SLOTS; s++) {
            long t = tags.get(s);
            if (t == EMPTY) {
                continue;
            }
            int cx = (int) (t >> 32);
            int cz = (int) t;
            // Chebyshev distance: the larger of the two axis gaps.
            if (Math.max(Math.abs(cx - ccx), Math.abs(cz - ccz)) > radius) {
                evict(s);
            }
        }
    }

    /** Free a slot. Seq taken odd before clearing the tag and back to even after, so a {@linkplain #copyChunk copy} never accepts a torn state. */
    private void evict(int slot) {
        seq.incrementAndGet(slot);
        tags.set(slot, EMPTY);
        seq.incrementAndGet(slot);
    }

    /** True if chunk {@code (cx, cz)} currently occupies its slot. */
    public boolean contains(int cx, int cz) {
        return tags.get(slotOf(cx, cz)) == key(cx, cz);
    }

    /**
     * Copy chunk {@code (cx, cz)}'s full record into {@code dst} (which must be
     * {@link #CHUNK_BYTES} long). Returns false if the chunk isn't cached.
     *
     * <p>Lock-free retry protocol: a concurrent re-target of the slot makes the
     * tag/seq checks fail, and the caller simply retries that chunk later.</p>
     */
    public boolean copyChunk(int cx, int cz, byte[] dst) {
        int slot = slotOf(cx, cz);
        long k = key(cx, cz);
        // Bounded spin: each attempt that sees a writer or a changed seq uses one of the 32 tries.
        for (int attempt = 0; attempt < 32; attempt++) {
            int s1 = seq.get(slot);
            if ((s1 & 1) != 0) {
                Thread.onSpinWait();
                continue; // write in progress
            }
            // Checked only once seq is even, so the tag read belongs to a finished write or evict.
            if (tags.get(slot) != k) {
                return false; // another chunk owns the slot
            }
            pool.get(slot * CHUNK_BYTES, dst, 0, CHUNK_BYTES);
            // A changed seq means a write or evict overlapped the copy, even if the same chunk was
            // written back.
            if (seq.get(slot) == s1 && tags.get(slot) == k) {
                return true; // stable, consistent copy
            }
        }
        return false; // kept changing: caller retries later
    }
}

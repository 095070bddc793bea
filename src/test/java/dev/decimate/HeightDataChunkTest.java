/*
 * Exercises the cache through its write order (beginWrite, putColumn for each of 256 columns,
 * putBase, endWrite) and reads it back by copying a chunk into a CHUNK_BYTES record, then reading
 * its base and light bytes. Tests cover chunks DIAMETER apart sharing a slot, clamping in the
 * height encoding, and pruning by radius with negative keys.
 */
package dev.decimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.decimate.data.HeightDataChunk;

import org.junit.jupiter.api.Test;

/** The height cache's rules: slots, ownership, encodings and keys. */
class HeightDataChunkTest {

    private final HeightDataChunk cache = new HeightDataChunk();

    private void write(int cx, int cz, int light, int base) {
        int slot = cache.beginWrite(cx, cz);
        for (int idx = 0; idx < 256; idx++) {
            cache.putColumn(slot, idx, 10, 5, 1, light);
        }
        cache.putBase(slot, base);
        cache.endWrite(slot);
    }

    @Test
    void aChunkOneDiameterAwayTakesTheSlotAndOnlyTheOwnerRemovesIt() {
        byte[] rec = new byte[HeightDataChunk.CHUNK_BYTES];
        // An empty cache copies nothing.
        assertFalse(cache.copyChunk(1, 2, rec));
        write(1, 2, 0xF0, 0);
        // Chunk x + DIAMETER takes the same slot, so the first chunk is no longer contained, and
        // removing it leaves the new owner in place.
        write(1 + HeightDataChunk.DIAMETER, 2, 0xF0, 0);
        assertFalse(cache.contains(1, 2));
        assertFalse(cache.copyChunk(1, 2, rec));
        assertTrue(cache.copyChunk(1 + HeightDataChunk.DIAMETER, 2, rec));
        cache.remove(1, 2);
        assertTrue(cache.contains(1 + HeightDataChunk.DIAMETER, 2));
        cache.remove(1 + HeightDataChunk.DIAMETER, 2);
        assertFalse(cache.contains(1 + HeightDataChunk.DIAMETER, 2));
    }

    @Test
    void heightsClampToAByteAndTheBaseSurvivesTheLightPlane() {
        // Heights below the range clamp to 0 and far above it to 255; 71 encodes to 67 but 67
        // decodes to 70, so a round trip need not return the same height.
        assertEquals(0, HeightDataChunk.encodeY(-100, -64));
        assertEquals(255, HeightDataChunk.encodeY(-64 + 600, -64));
        assertEquals(67, HeightDataChunk.encodeY(71, -64));
        assertEquals(70, HeightDataChunk.decodeY((byte) 67, -64));
        byte[] rec = new byte[HeightDataChunk.CHUNK_BYTES];
        // The base -2032 lies far below the level's -64, and after each write the light byte still
        // reads 7 in its low four bits.
        for (int base : new int[] {-64, 0, 319, -2032}) {
            write(-5, 7, 0xF7, base);
            assertTrue(cache.copyChunk(-5, 7, rec));
            assertEquals(base, HeightDataChunk.readBase(rec));
            assertEquals(7, rec[HeightDataChunk.OFF_LIGHT] & 0xF);
        }
    }

    @Test
    void negativeCoordinatesKeepTheirKeysWhenPruning() {
        write(-3, -4, 0xF0, 0);
        write(-3, -5, 0xF0, 0);
        write(6, -1, 0xF0, 0);
        // A chunk 4 away is kept and one 5 away is removed, so the radius is inclusive.
        cache.removeOutside(0, 0, 4);
        assertTrue(cache.contains(-3, -4));
        assertFalse(cache.contains(-3, -5));
        // A negative z must not spill into x: chunk (6, -1) is 6 away, not 1.
        assertFalse(cache.contains(6, -1));
    }
}

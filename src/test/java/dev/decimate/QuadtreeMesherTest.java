package dev.decimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.decimate.data.HeightDataChunk;
import dev.decimate.extract.SurfaceExtractor;
import dev.decimate.mesh.QuadtreeMesher;

import java.nio.ByteBuffer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.MapColor;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

/** Dirty regions are meshed on the mesher thread, settled ones first, nearest first. */
class QuadtreeMesherTest {

    private final HeightDataChunk cache = new HeightDataChunk();
    private final QuadtreeMesher mesher = new QuadtreeMesher(cache);

    /** True if a vertex with these flags (a mask of 8 tests walls), y and material is there. */
    private static boolean hasVertex(ByteBuffer v, int quads, boolean wall, int y, int material) {
        for (int i = 0; i < quads * 4; i++) {
            int b = i * QuadtreeMesher.VERTEX_BYTES;
            if (((v.get(b + 6) & 8) != 0) == wall && v.getShort(b + 2) == y
                    && (material < 0 || v.getShort(b + 8) == material)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void meshesAPlatformWithWallsAndACanopy() throws InterruptedException {
        LevelChunk chunk = TestGame.flat(0, 0, 70);
        for (int i = 0; i < 16; i++) {
            TestGame.column(chunk, 4 + i % 4, 4 + i / 4, 71, 80, Blocks.STONE);
            TestGame.column(chunk, 10 + i % 3, 10 + i / 3 % 3, 78, 79, Blocks.OAK_LEAVES);
        }
        new SurfaceExtractor(cache, mesher).write(new ClientLevel(Level.OVERWORLD, -64), chunk, -64);
        mesher.start();
        try {
            assertTrue(TestGame.await(() -> !mesher.results.isEmpty(), 3000));
        } finally {
            mesher.stop();
        }
        QuadtreeMesher.MeshResult r = mesher.results.poll();
        assertEquals(QuadtreeMesher.regionKey(0, 0), r.regionKey());
        assertTrue(r.quadCount() > 0 && r.coarseQuadCount() > 0);
        assertTrue(r.coarseQuadCount() < r.quadCount());
        // The platform's top face at 81, its walls from 81 down to the grass top at 71.
        assertTrue(hasVertex(r.vertices(), r.quadCount(), false, 81, MapColor.STONE.id));
        assertTrue(hasVertex(r.vertices(), r.quadCount(), true, 81, -1));
        assertTrue(hasVertex(r.vertices(), r.quadCount(), true, 71, -1));
        // The crown over the grass is meshed by the canopy pass, its top at 79.
        assertTrue(hasVertex(r.vertices(), r.quadCount(), false, 79, MapColor.PLANT.id));
        assertEquals(71, r.minY());
        assertEquals(81, r.maxY());
    }

    @Test
    void resetFreesQueuedResults() throws InterruptedException {
        // The allocator sets itself up on first use; done here, its own blocks stay off the mesher.
        MemoryUtil.memFree(MemoryUtil.memAlloc(1));
        LevelChunk chunk = TestGame.flat(0, 0, 70);
        new SurfaceExtractor(cache, mesher).write(new ClientLevel(Level.OVERWORLD, -64), chunk, -64);
        Thread thread = new Thread(mesher, "reset-test-mesher");
        thread.start();
        try {
            assertTrue(TestGame.await(() -> !mesher.results.isEmpty(), 3000));
        } finally {
            mesher.stop();
            thread.interrupt();
            thread.join();
        }
        mesher.reset();
        // The debug allocator (surefire turns it on) names the thread of each live block.
        int[] live = {0};
        MemoryUtil.memReport((address, bytes, threadId, threadName, stack) -> {
            if ("reset-test-mesher".equals(threadName)) live[0]++;
        });
        assertEquals(0, live[0]);
    }

    @Test
    void debounceWaitsForQuietButNotPastTheMaximum() throws InterruptedException {
        mesher.start();
        try {
            long start = System.currentTimeMillis();
            while (mesher.results.isEmpty() && System.currentTimeMillis() - start < 4000) {
                mesher.markDirty(0, 0);
                Thread.sleep(30);
            }
            // Marks every 30 ms hold the 150 ms debounce off; the 2 s maximum wait ends it.
            long waited = System.currentTimeMillis() - start;
            assertTrue(waited >= 1500 && waited < 4000, "meshed after " + waited + " ms of marks");
        } finally {
            mesher.stop();
        }
    }

    @Test
    void nearestSettledRegionComesFirst() throws InterruptedException {
        mesher.setCamera(40, 40);
        mesher.markDirty(-100, 4);
        mesher.markDirty(44, 36);
        Thread.sleep(200);
        mesher.start();
        try {
            assertTrue(TestGame.await(() -> !mesher.results.isEmpty(), 3000));
        } finally {
            mesher.stop();
        }
        assertEquals(QuadtreeMesher.regionKey(5, 4), mesher.results.peek().regionKey());
    }
}

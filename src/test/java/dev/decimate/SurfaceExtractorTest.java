/*
 * Feeds chunks to a client level and reads back what DecimateClient's shared CACHE and MESHER made
 * of them. Records index columns as z * 16 + x, with separate planes at OFF_GROUND, OFF_MATERIAL
 * and OFF_LIGHT, and heights decoded against the base read from the record. The first test checks
 * surface, ground, material and light for a hill, a snowy tree, leaves over grass and lava, and
 * that joining a new level drops the old chunks. The second checks that client ticks move the
 * mesher's camera to the player and prune chunks left far behind.
 */
package dev.decimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.decimate.data.HeightDataChunk;
import dev.decimate.extract.SurfaceExtractor;
import dev.decimate.mesh.QuadtreeMesher;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.MapColor;

import org.junit.jupiter.api.Test;

/** Client chunk loads fill the cache; client ticks move the mesher and prune. */
class SurfaceExtractorTest {

    private static final HeightDataChunk CACHE = DecimateClient.CACHE;

    @Test
    void chunkLoadWritesSurfaceAndANewLevelResets() {
        LocalPlayer player = TestGame.join(Level.OVERWORLD, 0, 80, 0);
        LevelChunk chunk = TestGame.flat(2, -3, 70);
        // A hill, a tree with snow on its crown, and lava.
        TestGame.column(chunk, 1, 0, 71, 101, Blocks.STONE);
        TestGame.column(chunk, 5, 5, 71, 74, Blocks.OAK_LOG);
        TestGame.column(chunk, 5, 5, 75, 76, Blocks.OAK_LEAVES);
        TestGame.column(chunk, 5, 5, 77, 77, Blocks.SNOW);
        TestGame.column(chunk, 6, 5, 75, 76, Blocks.OAK_LEAVES);
        TestGame.column(chunk, 10, 10, 71, 71, Blocks.LAVA);
        ((ClientLevel) player.level()).addChunk(chunk);

        byte[] rec = new byte[HeightDataChunk.CHUNK_BYTES];
        assertTrue(CACHE.copyChunk(2, -3, rec));
        int base = HeightDataChunk.readBase(rec);
        assertEquals(70, base);
        // Column (0, 0) is plain grass; column (1, 0), index 1, holds the stone hill whose top
        // decodes to 100.
        assertEquals(70, HeightDataChunk.decodeY(rec[0], base));
        assertEquals(MapColor.GRASS.id, rec[HeightDataChunk.OFF_MATERIAL]);
        assertEquals(100, HeightDataChunk.decodeY(rec[1], base));
        assertEquals(MapColor.STONE.id, rec[HeightDataChunk.OFF_MATERIAL + 1]);
        // Under snow on leaves the top decodes to 76, the ground plane to the log top at 74, and
        // the material is MATERIAL_SNOWY_LEAVES; the leaves beside it, over grass, keep ground 70
        // and PLANT.
        int snowy = 5 * 16 + 5;
        assertEquals(76, HeightDataChunk.decodeY(rec[snowy], base));
        assertEquals(74, HeightDataChunk.decodeY(rec[HeightDataChunk.OFF_GROUND + snowy], base));
        assertEquals(SurfaceExtractor.MATERIAL_SNOWY_LEAVES, rec[HeightDataChunk.OFF_MATERIAL + snowy]);
        int leaves = 5 * 16 + 6;
        assertEquals(76, HeightDataChunk.decodeY(rec[leaves], base));
        assertEquals(70, HeightDataChunk.decodeY(rec[HeightDataChunk.OFF_GROUND + leaves], base));
        assertEquals(MapColor.PLANT.id, rec[HeightDataChunk.OFF_MATERIAL + leaves]);
        int lava = 10 * 16 + 10;
        assertEquals(MapColor.FIRE.id, rec[HeightDataChunk.OFF_MATERIAL + lava]);
        // The lava column's light byte is 0xFF, while an open grass column, index 20 at x 4 and z
        // 1, holds 0xF0.
        assertEquals((byte) 0xFF, rec[HeightDataChunk.OFF_LIGHT + lava]);
        assertEquals((byte) 0xF0, rec[HeightDataChunk.OFF_LIGHT + 20]);

        // Joining a fresh level clears the cache: the old chunk is gone and only the new level's
        // chunk is present.
        LocalPlayer next = TestGame.join(Level.OVERWORLD, 0, 80, 0);
        ((ClientLevel) next.level()).addChunk(TestGame.flat(9, 9, 64));
        assertFalse(CACHE.contains(2, -3));
        assertTrue(CACHE.contains(9, 9));
    }

    @Test
    void clientTicksCentreTheMesherOnThePlayerAndPrune() throws InterruptedException {
        LocalPlayer player = TestGame.join(Level.OVERWORLD, 0, 80, 0);
        ClientLevel level = (ClientLevel) player.level();
        TestGame.mc().tick();
        // Moves the player to block x 3200, chunk 200, and z 100, chunk 6; the tick that follows
        // hands this position to the mesher.
        player.setPos(200 * 16, 80, 100);
        TestGame.mc().tick();
        // The far chunk's region settles first, so a mesher left at the origin would still take
        // the origin's region, the nearer one to it, once both are settled.
        level.addChunk(TestGame.flat(190, 0, 70));
        level.addChunk(TestGame.flat(0, 0, 70));
        assertTrue(TestGame.await(() -> !DecimateClient.MESHER.results.isEmpty(), 5000));
        // Regions span 8 chunks, so chunk 190 lies in region 23.
        assertEquals(QuadtreeMesher.regionKey(190 >> 3, 0), DecimateClient.MESHER.results.peek().regionKey());
        // After 40 ticks the origin chunk, 200 chunks from the player, is pruned, while chunk 190,
        // 10 away, is kept.
        for (int i = 0; i < 40; i++) {
            TestGame.mc().tick();
        }
        assertFalse(CACHE.contains(0, 0));
        assertTrue(CACHE.contains(190, 0));
    }
}

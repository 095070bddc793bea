/*
 * Renders a flat test world through the game and counts pixels that differ from the sky colour, to
 * check when the LOD pass draws: past the clip radius, not when disabled, not in the nether, not
 * under water and not after a disconnect. world() loads the terrain and keeps rendering until the
 * mesher's result queue has stayed empty for 600 ms, so each test starts from settled meshes.
 * Tests change DecimateConfig.enabled and the bobbing option, which all tests share, so restore
 * puts both back after each one.
 */
package dev.decimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL33C;

/** The LOD pass at the end of the level render, view bobbing, disconnecting. */
class DecimateRendererTest {

    private final Minecraft mc = TestGame.mc();

    /**
     * A flat world at 70 out to 12 chunks, the player 40 blocks above it looking ahead and down,
     * a render distance of 8 chunks (clip radius 117.76 blocks); frames until the mesher is done.
     */
    private LocalPlayer world(boolean waterAtEye) throws InterruptedException {
        mc.options.renderDistance = 8;
        LocalPlayer player = TestGame.join(Level.OVERWORLD, 8.5, 110, 8.5);
        player.xRot = 25f;
        TestGame.loadFlat(player, 12, 70);
        // The player stands in block column (8, 8) of chunk (0, 0) with the eye at 110 + 1.62 =
        // 111.62, so water from 71 to 115 covers it; adding this chunk replaces the flat one
        // loaded there.
        if (waterAtEye) {
            LevelChunk chunk = TestGame.flat(0, 0, 70);
            TestGame.column(chunk, 8, 8, 71, 115, Blocks.WATER);
            ((ClientLevel) player.level()).addChunk(chunk);
        }
        // The wait ends only after 600 ms in which every check found MESHER.results empty; any
        // queued result restarts the count, so it always lasts at least 600 ms.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 600) {
            if (!DecimateClient.MESHER.results.isEmpty()) {
                quietSince = System.currentTimeMillis();
            }
            mc.renderFrame();
            Thread.sleep(10);
        }
        return player;
    }

    /**
     * Renders one frame and packs each RGBA pixel into one int, so two frames can be compared
     * exactly.
     */
    private int[] frame() {
        mc.renderFrame();
        java.nio.ByteBuffer px = mc.getMainRenderTarget().readPixels();
        int[] out = new int[px.capacity() / 4];
        px.asIntBuffer().get(out);
        return out;
    }

    @AfterEach
    void restore() {
        DecimateConfig.enabled = true;
        mc.options.bobView().set(true);
    }

    @Test
    void drawsBeyondTheClipRadiusAndLeavesTheGlStateAsItWas() throws InterruptedException {
        LocalPlayer player = world(false);
        // Non-default blend, culling and depth function are set before the frame, so the asserts
        // below show that the LOD pass puts back the state it found rather than leaving its own.
        GL33C.glEnable(GL33C.GL_BLEND);
        GL33C.glEnable(GL33C.GL_CULL_FACE);
        GL33C.glDepthFunc(GL33C.GL_GREATER);
        frame();
        assertTrue(TestGame.nonSkyPixels() > 500);
        assertTrue(GL33C.glIsEnabled(GL33C.GL_BLEND) && GL33C.glIsEnabled(GL33C.GL_CULL_FACE));
        assertEquals(GL33C.GL_GREATER, GL33C.glGetInteger(GL33C.GL_DEPTH_FUNC));
        assertFalse(GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST) || GL33C.glIsEnabled(GL33C.GL_POLYGON_OFFSET_FILL));
        assertEquals(0, GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM));
        assertEquals(0, GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING));
        // Defaults back for the frames that follow.
        GL33C.glDisable(GL33C.GL_BLEND);
        GL33C.glDisable(GL33C.GL_CULL_FACE);
        GL33C.glDepthFunc(GL33C.GL_LESS);

        // Straight down, all the ground in view lies within the clip radius.
        player.xRot = 90f;
        frame();
        assertEquals(0, TestGame.nonSkyPixels());
        player.xRot = 25f;

        DecimateConfig.enabled = false;
        frame();
        assertEquals(0, TestGame.nonSkyPixels());
        DecimateConfig.enabled = true;

        ClientLevel overworld = (ClientLevel) player.level();
        // A nether level draws nothing; switching back to the same overworld level object brings
        // the LOD picture back.
        mc.setLevel(new ClientLevel(Level.NETHER, -64), player);
        frame();
        assertEquals(0, TestGame.nonSkyPixels());
        mc.setLevel(overworld, player);
        frame();
        assertTrue(TestGame.nonSkyPixels() > 500);
    }

    @Test
    void waterFogHidesTheLodAtVanillaDistances() throws InterruptedException {
        world(true);
        frame();
        assertEquals(0, TestGame.nonSkyPixels());
    }

    @Test
    void viewBobbingMovesTheLodProjection() throws InterruptedException {
        LocalPlayer player = world(false);
        int[] still = frame();
        // A non-zero bob and walk distance make bobbing move the view; with the option off, the
        // frame must match the still one exactly even though these values stay set.
        player.bob = 1f;
        player.walkDist = 0.5f;
        assertFalse(Arrays.equals(still, frame()));
        mc.options.bobView().set(false);
        assertArrayEquals(still, frame());
    }

    @Test
    void disconnectClearsCacheMesherAndMeshes() throws InterruptedException {
        LocalPlayer player = world(false);
        // A different generation after disconnect shows the mesher was reset; rejoining the old
        // level then draws nothing, with the cache no longer holding chunk (0, 0).
        int generation = DecimateClient.MESHER.generation();
        mc.disconnect();
        assertFalse(DecimateClient.CACHE.contains(0, 0));
        assertNotEquals(generation, DecimateClient.MESHER.generation());
        mc.setLevel((ClientLevel) player.level(), player);
        frame();
        assertEquals(0, TestGame.nonSkyPixels());
    }

    private static void assertArrayEquals(int[] expected, int[] actual) {
        assertTrue(Arrays.equals(expected, actual), "frames differ");
    }
}

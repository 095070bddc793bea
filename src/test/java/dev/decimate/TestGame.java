package dev.decimate;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

/** The one stand-in game the tests share, and the worlds they build in it. */
final class TestGame {

    private TestGame() {}

    /** The game, started on first use: window, main target, mixins, the mod's entrypoint. */
    static Minecraft mc() {
        if (Minecraft.getInstance() == null) {
            new Minecraft(192, 108);
        }
        return Minecraft.getInstance();
    }

    /** Joins a new level of that dimension, the player standing at (x, y, z). */
    static LocalPlayer join(String dimension, double x, double y, double z) {
        ClientLevel level = new ClientLevel(dimension, -64);
        LocalPlayer player = new LocalPlayer(level, x, y, z);
        mc().setLevel(level, player);
        return player;
    }

    /** A chunk of stone with grass on top at y. */
    static LevelChunk flat(int cx, int cz, int y) {
        LevelChunk chunk = new LevelChunk(new ChunkPos(cx, cz), -64, 384);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                column(chunk, x, z, -64, y - 1, Blocks.STONE);
                column(chunk, x, z, y, y, Blocks.GRASS_BLOCK);
            }
        }
        return chunk;
    }

    static void column(LevelChunk chunk, int x, int z, int y0, int y1, Block block) {
        for (int y = y0; y <= y1; y++) {
            chunk.setBlockState(x, y, z, block.defaultBlockState());
        }
    }

    /** Loads flat chunks from -r to r on both axes into the player's level. */
    static void loadFlat(LocalPlayer player, int r, int y) {
        for (int cz = -r; cz <= r; cz++) {
            for (int cx = -r; cx <= r; cx++) {
                ((ClientLevel) player.level()).addChunk(flat(cx, cz, y));
            }
        }
    }

    static boolean await(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** Pixels of the main target that are not the sky's colour. */
    static int nonSkyPixels() {
        Minecraft mc = mc();
        ByteBuffer px = mc.getMainRenderTarget().readPixels();
        int sky = rgb(mc.skyColor.x, mc.skyColor.y, mc.skyColor.z);
        int n = 0;
        for (int i = 0; i < px.capacity(); i += 4) {
            int c = (px.get(i) & 0xff) << 16 | (px.get(i + 1) & 0xff) << 8 | (px.get(i + 2) & 0xff);
            if (Math.abs((c >> 16) - (sky >> 16)) + Math.abs((c >> 8 & 0xff) - (sky >> 8 & 0xff))
                    + Math.abs((c & 0xff) - (sky & 0xff)) > 3) {
                n++;
            }
        }
        return n;
    }

    private static int rgb(float r, float g, float b) {
        return Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }
}

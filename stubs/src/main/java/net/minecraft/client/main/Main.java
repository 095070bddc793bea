// Stand-in for Minecraft: one game run, the README's start command. It opens the game, starts an
// integrated server and a client world from a seed, plays ticks and frames, writes a PNG of the
// main render target, then leaves the world and stops.
package net.minecraft.client.main;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.TerrainGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {

    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");

    private Main() {}

    /** Options: --seed N (1), --ticks N (800000), --out FILE (decimate.png). */
    public static void main(String[] args) throws IOException, InterruptedException {
        long seed = 1;
        int ticks = 800000;
        File out = new File("decimate.png");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--seed" -> seed = Long.parseLong(args[i + 1]);
                case "--ticks" -> ticks = Integer.parseInt(args[i + 1]);
                case "--out" -> out = new File(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Minecraft mc = new Minecraft(960, 540);
        MinecraftServer server = new MinecraftServer(seed);
        TerrainGenerator generator = new TerrainGenerator(seed);

        // Spawn on the first dry ground east of the origin.
        int x = 0;
        while (generator.surfaceY(x, 0) <= TerrainGenerator.SEA_LEVEL + 1) {
            x += 16;
        }
        int y = generator.surfaceY(x, 0) + 1;
        server.getPlayerList().getPlayers().add(new ServerPlayer(server.overworld(), x + 0.5, y + 80, 0.5));
        ClientLevel level = new ClientLevel(Level.OVERWORLD, TerrainGenerator.MIN_Y);
        LocalPlayer player = new LocalPlayer(level, x + 0.5, y + 80, 0.5);
        player.yRot = 0f;
        player.xRot = 15f;
        mc.setLevel(level, player);
        LOG.info("Joined seed {} at {} {} 0 (render distance {} chunks)", seed, x, y, mc.options.getEffectiveRenderDistance());

        int rd = mc.options.getEffectiveRenderDistance();
        int loaded = 0;
        for (int cz = -rd; cz <= rd; cz++) {
            for (int cx = -rd; cx <= rd; cx++) {
                level.addChunk(generator.generate((x >> 4) + cx, cz));
                loaded++;
            }
        }
        LOG.info("Client loaded {} chunks", loaded);

        long lastFrame = 0;
        for (int t = 0; t < ticks; t++) {
            server.tickServer();
            mc.tick();
            if (System.nanoTime() - lastFrame > 250_000_000L) {
                mc.renderFrame();
                lastFrame = System.nanoTime();
            }
        }
        LOG.info("Played {} ticks; the server handed {} chunks to requests", ticks,
                server.overworld().getChunkSource().handedOut.get());

        // The stand-in looks into the mod only to know when its meshes are all taken up: frames go
        // on until its mesher has published nothing new for 3 s (at most 3 minutes).
        long quietSince = System.nanoTime();
        long deadline = quietSince + 180_000_000_000L;
        while (System.nanoTime() - quietSince < 3_000_000_000L && System.nanoTime() < deadline) {
            if (!dev.decimate.DecimateClient.MESHER.results.isEmpty()) {
                quietSince = System.nanoTime();
            }
            mc.renderFrame();
            Thread.sleep(20);
        }
        float[] fog = mc.fogRenderer.buffer;
        LOG.info("Fog distances that reached updateBuffer: environmental {}..{}, render distance {}..{}",
                fog[0], fog[1], fog[2], fog[3]);

        writePng(mc, out);
        LOG.info("Wrote {}", out.getAbsolutePath());

        mc.disconnect();
        server.stop();
        mc.stop();
    }

    /** The main target's pixels, top row first. */
    private static void writePng(Minecraft mc, File out) throws IOException {
        int w = mc.getWindow().getWidth();
        int h = mc.getWindow().getHeight();
        ByteBuffer px = mc.getMainRenderTarget().readPixels();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int i = ((h - 1 - row) * w + col) * 4;
                img.setRGB(col, row, (px.get(i) & 0xff) << 16 | (px.get(i + 1) & 0xff) << 8 | (px.get(i + 2) & 0xff));
            }
        }
        File dir = out.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        ImageIO.write(img, "png", out);
    }
}

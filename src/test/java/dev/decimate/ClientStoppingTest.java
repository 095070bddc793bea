package dev.decimate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL33C;

/** The game stopping ends the mesher and frees the renderer's GL objects. Runs last. */
@Order(Integer.MAX_VALUE)
class ClientStoppingTest {

    /** Whether GL holds any program and vertex array; only the mod makes them. */
    private static boolean glObjectsLive() {
        boolean program = false;
        boolean vertexArray = false;
        for (int id = 1; id <= 4096; id++) {
            program |= GL33C.glIsProgram(id);
            vertexArray |= GL33C.glIsVertexArray(id);
        }
        return program && vertexArray;
    }

    @Test
    void stoppingEndsTheMesherAndDeletesGlObjects() throws InterruptedException {
        Minecraft mc = TestGame.mc();
        mc.options.renderDistance = 2;
        LocalPlayer player = TestGame.join(Level.OVERWORLD, 8, 100, 8);
        player.xRot = 30f;
        TestGame.loadFlat(player, 6, 70);
        assertTrue(TestGame.await(() -> {
            mc.renderFrame();
            return TestGame.nonSkyPixels() > 0;
        }, 5000));
        assertTrue(glObjectsLive());
        Thread mesher = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Decimate-Mesher")).findFirst().orElseThrow();

        // As the game does on shutdown, before its window closes.
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        mesher.join(2000);
        assertFalse(mesher.isAlive());
        for (int id = 1; id <= 4096; id++) {
            assertFalse(GL33C.glIsProgram(id) || GL33C.glIsVertexArray(id), "GL object " + id + " left");
        }
    }
}

/*
 * Checks that starting the game brings the mod up. After joining, a live thread named
 * Decimate-Mesher exists, and a chunk added to the client level shows up in the cache, so the load
 * handler is registered. The second test reads a camera's position through the mixin accessor and
 * expects the eye 1.62 above the feet.
 */
package dev.decimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.decimate.mixin.CameraAccessor;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The loader starts the mod from fabric.mod.json and applies its accessor. */
class LoaderTest {

    @Test
    void entrypointRegistersHandlersAndStartsTheMesher() {
        LocalPlayer player = TestGame.join(Level.OVERWORLD, 0, 80, 0);
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("Decimate-Mesher") && t.isAlive()));
        ((ClientLevel) player.level()).addChunk(TestGame.flat(3, -4, 70));
        assertTrue(DecimateClient.CACHE.contains(3, -4));
    }

    @Test
    void cameraPositionReadsThroughTheAccessor() {
        LocalPlayer player = TestGame.join(Level.OVERWORLD, 1.5, 90, -2.5);
        Camera camera = new Camera();
        camera.setup((ClientLevel) player.level(), player, 1f);
        Vec3 pos = ((CameraAccessor) camera).decimate$getPosition();
        assertEquals(90 + 1.62, pos.y, 1e-9);
        assertEquals(-2.5, pos.z, 1e-9);
    }
}

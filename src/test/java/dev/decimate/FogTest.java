/*
 * Checks where the mod raises the game's fog. fogOf positions the camera, asks the fog renderer
 * for the level's fog, then has updateBuffer write distances 10, 20, 30 and 40 and copies the four
 * floats it stores, giving eight values. In open overworld air every value becomes 1024 and
 * DecimateClient.fogPatched is set; under water, blinded or in the nether, the game's own values
 * come back unchanged. A third test feeds renderLevel camera states of each FogType and expects
 * only ATMOSPHERIC to be raised.
 */
package dev.decimate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** The game's fog raised to the LOD radius where the mod may touch it, and only there. */
class FogTest {

    private final Minecraft mc = TestGame.mc();

    /**
     * Sets all four distances to one value, so any distance that comes back different was changed
     * by the render.
     */
    private static FogData fog(float value) {
        FogData fog = new FogData();
        fog.environmentalStart = value;
        fog.environmentalEnd = value;
        fog.renderDistanceStart = value;
        fog.renderDistanceEnd = value;
        return fog;
    }

    /** The fog setupFog returns and the distances that updateBuffer writes for 10, 20, 30, 40. */
    private float[] fogOf(LocalPlayer player) {
        // The camera is set up first so that setupFog sees the player's current position.
        mc.camera.setup((ClientLevel) player.level(), player, 1f);
        FogData f = mc.fogRenderer.setupFog(mc.camera, 8, mc.getDeltaTracker(), 1f, (ClientLevel) player.level());
        float[] out = {f.environmentalStart, f.environmentalEnd, f.renderDistanceStart, f.renderDistanceEnd, 0, 0, 0, 0};
        mc.fogRenderer.updateBuffer(new FogData(), 10f, 20f, 30f, 40f);
        System.arraycopy(mc.fogRenderer.buffer, 0, out, 4, 4);
        return out;
    }

    @Test
    void openAirFogIsRaisedToTheLodRadius() {
        LocalPlayer player = TestGame.join(Level.OVERWORLD, 8, 90, 8);
        TestGame.loadFlat(player, 0, 70);
        // Cleared first so the assert shows that this call set it.
        DecimateClient.fogPatched = false;
        float[] out = fogOf(player);
        assertTrue(DecimateClient.fogPatched);
        for (float v : out) {
            assertEquals(1024f, v);
        }
    }

    @Test
    void fogStaysUnderWaterBlindedAndInOtherDimensions() {
        float[] vanilla = {128f, 256f, 112f, 128f, 10f, 20f, 30f, 40f};
        LocalPlayer player = TestGame.join(Level.OVERWORLD, 8, 72, 8);
        LevelChunk chunk = TestGame.flat(0, 0, 70);
        // The eye at 72 + 1.62 = 73.62 lies inside the water from 71 to 80.
        TestGame.column(chunk, 8, 8, 71, 80, Blocks.WATER);
        ((ClientLevel) player.level()).addChunk(chunk);
        DecimateClient.fogPatched = false;
        float[] water = fogOf(player);
        assertEquals(-8f, water[0]);
        assertEquals(40f, water[7]);
        assertFalse(DecimateClient.fogPatched);

        // Moved above the water to 90, the player is fogged by blindness alone, which the mod
        // leaves as the game has it.
        player.setPos(8, 90, 8);
        player.effects.add(MobEffects.BLINDNESS);
        assertArrayEquals(vanilla, fogOf(player));

        assertArrayEquals(vanilla, fogOf(TestGame.join(Level.NETHER, 8, 90, 8)));
    }

    @Test
    void cameraStateFogIsRaisedExceptForWaterLavaAndPowderSnow() {
        TestGame.loadFlat(TestGame.join(Level.OVERWORLD, 8, 90, 8), 0, 70);
        for (FogType type : FogType.values()) {
            CameraRenderState state = new CameraRenderState();
            state.fogType = type;
            state.fogData = fog(50f);
            mc.levelRenderer.renderLevel(state, new Matrix4f(), mc.skyColor);
            // Only ATMOSPHERIC is raised to 1024; every other type keeps the 50 it was given.
            float expected = type == FogType.ATMOSPHERIC ? 1024f : 50f;
            assertEquals(expected, state.fogData.environmentalStart, type.name());
            assertEquals(expected, state.fogData.renderDistanceEnd, type.name());
        }
    }
}

// Stand-in for Minecraft: works out each frame's fog and writes its distances to the fog buffer.
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;

public class FogRenderer {

    /** What the last updateBuffer wrote: environmental start/end, render distance start/end. */
    public final float[] buffer = new float[4];

    /**
     * The fog for the camera's surroundings: in open air the environmental fog lies beyond the
     * render distance and the render-distance fog closes its last chunk, e.g. 176..192 blocks
     * for 12 chunks; water and lava are thick.
     */
    public FogData setupFog(Camera camera, int renderDistance, DeltaTracker tracker, float partialTick, ClientLevel level) {
        FogData fog = new FogData();
        float blocks = renderDistance * 16f;
        fog.renderDistanceStart = blocks - 16f;
        fog.renderDistanceEnd = blocks;
        switch (camera.getFluidInCamera()) {
            case WATER -> {
                fog.environmentalStart = -8f;
                fog.environmentalEnd = 96f;
            }
            case LAVA -> {
                fog.environmentalStart = 0.25f;
                fog.environmentalEnd = 1f;
            }
            case POWDER_SNOW -> {
                fog.environmentalStart = 0f;
                fog.environmentalEnd = 2f;
            }
            default -> {
                fog.environmentalStart = blocks;
                fog.environmentalEnd = blocks * 2f;
            }
        }
        return fog;
    }

    public void updateBuffer(FogData data, float environmentalStart, float environmentalEnd,
                             float renderDistanceStart, float renderDistanceEnd) {
        buffer[0] = environmentalStart;
        buffer[1] = environmentalEnd;
        buffer[2] = renderDistanceStart;
        buffer[3] = renderDistanceEnd;
    }
}

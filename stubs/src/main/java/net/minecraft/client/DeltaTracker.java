// Stand-in for Minecraft: how far the current frame lies between two ticks.
package net.minecraft.client;

public class DeltaTracker {

    /** 0..1; the stand-in game draws its frames at whole ticks. */
    public float partialTick = 1f;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}

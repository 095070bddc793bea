// Stand-in for Minecraft: one frame's fog distances in blocks.
package net.minecraft.client.renderer.fog;

public class FogData {

    public float environmentalStart;
    public float environmentalEnd;
    public float renderDistanceStart;
    public float renderDistanceEnd;
}

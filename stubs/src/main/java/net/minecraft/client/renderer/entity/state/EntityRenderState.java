// Stand-in for Minecraft: what the renderer takes from the camera entity for one frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {

    public float bob;
    public float backwardsInterpolatedWalkDistance;
}

// Stand-in for Minecraft: the camera's state for one frame, as the level renderer takes it.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class CameraRenderState {

    public Matrix4f projectionMatrix = new Matrix4f();
    public Vec3 pos;
    public EntityRenderState entityRenderState;
    public FogData fogData;
    public FogType fogType = FogType.ATMOSPHERIC;
}

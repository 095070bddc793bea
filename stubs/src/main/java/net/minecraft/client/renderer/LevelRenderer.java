// Stand-in for Minecraft: the level render pass. The stand-in draws no terrain of its own: the
// game's renderer is not rebuilt, so only what mods hook in here reaches the target.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;
import org.joml.Vector4f;

public class LevelRenderer {

    /** Renders the level into the bound main target for one frame. */
    public void renderLevel(CameraRenderState cameraState, Matrix4fc viewRotation, Vector4f fogColor) {
    }
}

// Stand-in for Minecraft: the camera, placed at the camera entity's eyes each frame.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {

    private Vec3 position = new Vec3(0, 0, 0);
    private FogType fluid = FogType.ATMOSPHERIC;

    /** Moves to the entity's eyes and notes what the camera is in. */
    public void setup(ClientLevel level, Entity entity, float partialTick) {
        position = entity.getEyePosition(partialTick);
        BlockState in = level.getBlockState(new BlockPos((int) Math.floor(position.x),
                (int) Math.floor(position.y), (int) Math.floor(position.z)));
        fluid = in.is(Blocks.WATER) ? FogType.WATER : in.is(Blocks.LAVA) ? FogType.LAVA : FogType.ATMOSPHERIC;
    }

    public Vec3 getPosition() {
        return position;
    }

    public FogType getFluidInCamera() {
        return fluid;
    }
}

// Stand-in for Minecraft: the player on the client, with what fog and view bobbing read of it.
package net.minecraft.client.player;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Entity {

    /** Active status effects, e.g. MobEffects.BLINDNESS. */
    public final Set<String> effects = new HashSet<>();
    /** View bob strength and distance walked, as the walk animation leaves them. */
    public float bob;
    public float walkDist;

    public LocalPlayer(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    private boolean eyeIn(net.minecraft.world.level.block.Block block) {
        Vec3 eye = getEyePosition(1f);
        BlockPos p = new BlockPos((int) Math.floor(eye.x), (int) Math.floor(eye.y), (int) Math.floor(eye.z));
        return ((ClientLevel) level()).getBlockState(p).is(block);
    }

    public boolean isUnderWater() {
        return eyeIn(Blocks.WATER);
    }

    public boolean isInLava() {
        return eyeIn(Blocks.LAVA);
    }

    public boolean hasEffect(String effect) {
        return effects.contains(effect);
    }
}

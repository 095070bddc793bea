// Stand-in for Minecraft: a kind of block, with the few properties the mod and the world read.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public final class Block {

    /** Every block in creation order; a block's id is its index, as chunks store it. */
    static final List<Block> REGISTRY = new ArrayList<>();

    public final int id;
    public final MapColor mapColor;
    public final int lightEmission;
    /** Stops movement (or is a fluid), so it counts in the MOTION_BLOCKING heightmaps. */
    public final boolean blocksMotion;
    private final BlockState state = new BlockState(this);

    Block(MapColor mapColor, int lightEmission, boolean blocksMotion) {
        this.id = REGISTRY.size();
        this.mapColor = mapColor;
        this.lightEmission = lightEmission;
        this.blocksMotion = blocksMotion;
        REGISTRY.add(this);
    }

    public BlockState defaultBlockState() {
        return state;
    }

    public static Block byId(int id) {
        return REGISTRY.get(id);
    }
}

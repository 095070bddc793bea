// Stand-in for Minecraft: a block in the world; each stand-in block has one state.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {

    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return tag.contains(block);
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    /** The block's colour on a map; the position does not change it for any stand-in block. */
    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return block.mapColor;
    }

    public int getLightEmission() {
        return block.lightEmission;
    }
}

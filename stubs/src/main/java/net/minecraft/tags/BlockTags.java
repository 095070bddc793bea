// Stand-in for Minecraft: the block tags that the mod and the stand-in world read.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockTags {

    private BlockTags() {}

    public static final TagKey<Block> LEAVES = new TagKey<>(Blocks.OAK_LEAVES);
}

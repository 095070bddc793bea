// Stand-in for Minecraft: a 16x16 column of blocks from minY up, one byte (the block id) a block.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess {

    private final ChunkPos pos;
    private final int minY;
    private final int height;
    private final byte[] blocks;

    protected ChunkAccess(ChunkPos pos, int minY, int height) {
        this.pos = pos;
        this.minY = minY;
        this.height = height;
        this.blocks = new byte[16 * 16 * height];
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** Number of block layers, e.g. 384 from minY -64 to 319. */
    public int getHeight() {
        return height;
    }

    private int index(int x, int y, int z) {
        return ((y - minY) * 16 + (z & 15)) * 16 + (x & 15);
    }

    /** The block at a world position inside this chunk; air above and below the range. */
    public BlockState getBlockState(BlockPos p) {
        int y = p.getY();
        if (y < minY || y >= minY + height) {
            return Block.byId(0).defaultBlockState();
        }
        return Block.byId(blocks[index(p.getX(), y, p.getZ())]).defaultBlockState();
    }

    /** Sets a block by world y and chunk-local (or world) x and z. */
    public void setBlockState(int x, int y, int z, BlockState state) {
        blocks[index(x, y, z)] = (byte) state.getBlock().id;
    }

    /**
     * The Y of the column's top block of that heightmap kind at local (x, z), or minY - 1 when
     * no block counts: a column of grass at 70 under leaves at 75 gives 75 for WORLD_SURFACE and
     * 70 for MOTION_BLOCKING_NO_LEAVES.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = minY + height - 1; y >= minY; y--) {
            if (type.counts(Block.byId(blocks[index(x, y, z)]).defaultBlockState())) {
                return y;
            }
        }
        return minY - 1;
    }
}

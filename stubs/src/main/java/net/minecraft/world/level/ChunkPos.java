// Stand-in for Minecraft: a chunk's coordinates, 16 blocks a unit.
package net.minecraft.world.level;

public final class ChunkPos {

    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    /** Both coordinates in one long, x high and z low: asLong(1, -1) = 0x0000_0001_FFFF_FFFF. */
    public static long asLong(int x, int z) {
        return ((long) x << 32) | (z & 0xffff_ffffL);
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }
}

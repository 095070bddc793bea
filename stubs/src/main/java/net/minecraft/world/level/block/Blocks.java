// Stand-in for Minecraft: the blocks the stand-in world is built from. AIR must stay first (id 0).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public final class Blocks {

    private Blocks() {}

    public static final Block AIR = new Block(MapColor.NONE, 0, false);
    public static final Block STONE = new Block(MapColor.STONE, 0, true);
    public static final Block DIRT = new Block(MapColor.DIRT, 0, true);
    public static final Block GRASS_BLOCK = new Block(MapColor.GRASS, 0, true);
    public static final Block SAND = new Block(MapColor.SAND, 0, true);
    public static final Block WATER = new Block(MapColor.WATER, 0, true);
    public static final Block LAVA = new Block(MapColor.FIRE, 15, true);
    public static final Block OAK_LOG = new Block(MapColor.WOOD, 0, true);
    public static final Block OAK_LEAVES = new Block(MapColor.PLANT, 0, true);
    /** A thin snow layer: no collision, so it is not motion blocking. */
    public static final Block SNOW = new Block(MapColor.SNOW, 0, false);
    public static final Block SNOW_BLOCK = new Block(MapColor.SNOW, 0, true);
}

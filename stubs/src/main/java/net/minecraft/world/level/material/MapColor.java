// Stand-in for Minecraft: map colours, each with an id below 64 and an rgb colour.
package net.minecraft.world.level.material;

public final class MapColor {

    private static final MapColor[] BY_ID = new MapColor[64];

    /** Id 0: no colour, as air has. */
    public static final MapColor NONE = new MapColor(0, 0x000000);
    public static final MapColor GRASS = new MapColor(1, 0x7AAE3A);
    public static final MapColor SAND = new MapColor(2, 0xE8DCA0);
    public static final MapColor FIRE = new MapColor(3, 0xFF3A00);
    public static final MapColor PLANT = new MapColor(4, 0x147A14);
    public static final MapColor SNOW = new MapColor(5, 0xF4F8FF);
    public static final MapColor DIRT = new MapColor(6, 0x8C6642);
    public static final MapColor STONE = new MapColor(7, 0x737373);
    public static final MapColor WATER = new MapColor(8, 0x3F5FE0);
    public static final MapColor WOOD = new MapColor(9, 0x8A7046);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        BY_ID[id] = this;
    }

    /** The colour with that id, or null for an id that none has, e.g. byId(40). */
    public static MapColor byId(int id) {
        return id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
    }
}

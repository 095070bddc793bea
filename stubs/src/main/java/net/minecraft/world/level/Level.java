// Stand-in for Minecraft: what client and server levels share, a dimension and the lowest Y.
package net.minecraft.world.level;

public abstract class Level implements BlockGetter {

    /** Dimension keys; compared with equals. */
    public static final String OVERWORLD = "minecraft:overworld";
    public static final String NETHER = "minecraft:the_nether";

    private final String dimension;
    private final int minY;

    protected Level(String dimension, int minY) {
        this.dimension = dimension;
        this.minY = minY;
    }

    public String dimension() {
        return dimension;
    }

    public int getMinY() {
        return minY;
    }
}

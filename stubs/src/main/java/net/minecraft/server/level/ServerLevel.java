// Stand-in for Minecraft: a level of the integrated server.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.TerrainGenerator;

public class ServerLevel extends Level {

    private final ServerChunkCache chunkSource;

    public ServerLevel(String dimension, TerrainGenerator generator) {
        super(dimension, TerrainGenerator.MIN_Y);
        this.chunkSource = new ServerChunkCache(generator);
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** True while the chunk is loaded around a player. */
    public boolean hasChunk(int x, int z) {
        return chunkSource.hasChunk(x, z);
    }
}

// Stand-in for Minecraft: a finished chunk, as levels hold and hand out.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class LevelChunk extends ChunkAccess {

    public LevelChunk(ChunkPos pos, int minY, int height) {
        super(pos, minY, height);
    }
}

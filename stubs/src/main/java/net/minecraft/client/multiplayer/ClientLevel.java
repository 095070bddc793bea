// Stand-in for Minecraft: the level the client plays in, holding the chunks it has loaded.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {

    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ClientLevel(String dimension, int minY) {
        super(dimension, minY);
    }

    /** Takes a chunk in, as from the server, and fires CHUNK_LOAD. */
    public void addChunk(LevelChunk chunk) {
        chunks.put(ChunkPos.asLong(chunk.getPos().x, chunk.getPos().z), chunk);
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, chunk);
    }

    /** The block at a position, air where no chunk is loaded. */
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk c = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(pos);
    }
}

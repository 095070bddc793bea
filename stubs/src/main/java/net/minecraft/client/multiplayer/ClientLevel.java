// Stand-in for Minecraft: the level the client plays in, holding the chunks it has loaded.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.core.BlockPos;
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
        chunks.put(((long) chunk.getPos().x << 32) | (chunk.getPos().z & 0xffff_ffffL), chunk);
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, chunk);
    }

    /** The block at a position, air where no chunk is loaded. */
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk c = chunks.get(((long) (pos.getX() >> 4) << 32) | ((pos.getZ() >> 4) & 0xffff_ffffL));
        return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(pos);
    }
}
